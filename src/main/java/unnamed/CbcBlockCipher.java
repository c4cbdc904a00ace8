package unnamed;

/**
 * CBC mode is built over any BlockTransform. Each call processes exactly one block, and feedback
 * holds the previous ciphertext block.
 */
public final class CbcBlockCipher implements BlockTransform {

    private BlockTransform cb;
    private byte[] iv, feedback, temp;
    private int blockSize;
    private boolean encrypting;

    public CbcBlockCipher(BlockTransform c) {
        this.cb = c;
        blockSize = c.getBlockSize();
        iv = new byte[blockSize];
        feedback = new byte[blockSize];
        temp = new byte[blockSize];
    }

    /**
     * Initialize the cipher and, possibly, the initialization vector (IV).
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param param the key and other data required by the cipher.
     * @exception IllegalArgumentException if the IV length differs
     * from the block size.
     */
    public final void init(final boolean forEncryption, Chunked param) {
        this.encrypting = forEncryption;
        if (param instanceof DataChunk) {
            final DataChunk vc = (DataChunk) param;
            final byte[] iv = vc.getData();
            // The IV must match the block size. It is copied into this.iv, and the underlying
            // cipher is initialised with the parent parameters.
            if (iv.length != blockSize)
                throw new IllegalArgumentException("véc tơ khởi động "
                    + "phải có có độ dài tương tự như kích cỡ khối");
            System.arraycopy(iv, 0, this.iv, 0, iv.length);
            // reset loads the IV into feedback, so init always starts a new chain.
            reset();
            cb.init(encrypting, vc.getParent());
        } else {
            reset();
            cb.init(encrypting, param);
        }
    }

    public final int getBlockSize() {
        return cb.getBlockSize();
    }

    /**
     * Do the appropriate processing for CBC mode encryption.
     *
     * @param in the array containing the data to be encrypted.
     * @param inOff offset into the in array the data starts at.
     * @param out the array the encrypted data will be copied into.
     * @param outOff the offset into the out array the output will start at.
     * @exception Caption if there isn't enough data in in.
     */
    public final int process(
            final byte[] in, int inOff,
            final byte[] out, int outOff) {
        if (encrypting) {
            // Only the input length is checked. The output must have room for blockSize bytes at
            // outOff.
            if (inOff + blockSize > in.length) {
                throw new Caption(
                        "input buffer too short");
            }
            // XOR the feedback with the input
            for (int i = 0; i < blockSize; i++) {
                // Encryption XORs the plaintext into the previous ciphertext, which is the IV for
                // the first block.
                feedback[i] ^= in[inOff + i];
            }
            // Encrypt the feedback into the output
            final int x = cb.process(feedback, 0, out, outOff);
            // Copy the ciphered output to the feedback buffer
            System.arraycopy(out, outOff, feedback, 0, feedback.length);
            return x;
        }
        else {
            if (inOff + blockSize > in.length) {
                throw new Caption(
                        "input buffer too short");
            }
            // The ciphertext is saved before decryption because in and out may be the same array,
            // and this block's ciphertext is the next block's feedback.
            System.arraycopy(in, inOff, temp, 0, blockSize);
            final int x = cb.process(in, inOff, out, outOff);
            // Unprocess the output
            for (int i = 0; i < blockSize; i++) {
                out[outOff + i] ^= feedback[i];
            }
            // Swap the feedback buffer
            final byte[] t = feedback;
            feedback = temp;
            temp = t;
            return x;
        }
    }

    public final void reset() {
        System.arraycopy(iv, 0, feedback, 0, iv.length);
        cb.reset();
    }
}
