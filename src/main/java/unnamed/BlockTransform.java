package unnamed;

/**
 * A cipher that processes one block at a time.
 */
public interface BlockTransform {

    /**
     * Initialise for encryption (true) or decryption (false) with the given parameters.
     */
    void init(boolean forEncryption, Chunked params);

    /**
     * Bytes per block; each process call reads and writes exactly this many.
     */
    int getBlockSize();

    /**
     * Process one block from in at inOff into out at outOff; returns the bytes written.
     */
    int process(byte[] in, int inOff, byte[] out, int outOff);

    void reset();
}
