package unnamed;

// Holds its own copy of a byte array.
public final class KeyParams implements Chunked {

    private byte[] data;

    /**
     * Copies all of src. A null src throws NullPointerException at src.length.
     */
    public KeyParams(byte[] src) {
        this(src, 0, src.length);
    }

    private KeyParams(byte[] src, int offset, int length) {
        data = new byte[length];
        System.arraycopy(src, 0, data, 0, length);
    }

    public final byte[] getData() {
        return data;
    }
}
