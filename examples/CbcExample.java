// Example: AES-CBC with PKCS#7 padding through unnamed.BufferedCipher, using the JDK's AES as the block engine.
// Run: mvn -q compile && java -cp target/classes examples/CbcExample.java
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import unnamed.*;

public class CbcExample {

    /** One AES block per call via the JDK, keyed from the KeyParams handed to init. */
    static final class Aes implements BlockTransform {
        /**
         * Set by init; process needs init to have run first.
         */
        private Cipher c;

        public void init(boolean forEncryption, Chunked params) {
            try {
                // ECB without padding makes each doFinal one raw block, leaving chaining and
                // padding to the wrappers.
                c = Cipher.getInstance("AES/ECB/NoPadding");
                // A params object that is not a KeyParams fails the cast, reported as
                // IllegalArgumentException.
                c.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                        new SecretKeySpec(((KeyParams) params).getData(), "AES"));
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }

        public int getBlockSize() {
            return 16;
        }

        public int process(byte[] in, int inOff, byte[] out, int outOff) {
            try {
                // Always exactly 16 bytes from inOff, so the result is 16.
                return c.doFinal(in, inOff, 16, out, outOff);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void reset() {
        }
    }

    public static void main(String[] args) throws Exception {
        // 16 ASCII characters give a 16-byte AES-128 key; the 16-byte iv matches the block size.
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        byte[] iv = "fedcba9876543210".getBytes("UTF-8");
        byte[] msg = "Hello from the CBC example!".getBytes("UTF-8");
        BufferedCipher bc = new BufferedCipher(new CbcBlockCipher(new Aes()));

        bc.setMode(true, new DataChunk(new KeyParams(key), iv));
        // With PKCS#7 the 27-byte message pads to 32 bytes, two blocks.
        byte[] ct = new byte[bc.paddedLength(msg.length)];
        int n = bc.update(msg, 0, msg.length, ct, 0);
        // doFinal writes the padded last block after what update wrote; n is the ciphertext
        // length.
        n += bc.doFinal(ct, n);
        System.out.println("encrypted: " + HexFormat.of().formatHex(ct, 0, n));

        bc.setMode(false, new DataChunk(new KeyParams(key), iv));
        // The plaintext is never longer than the ciphertext; m is its length once the padding is
        // dropped.
        byte[] pt = new byte[n];
        int m = bc.update(ct, 0, n, pt, 0);
        m += bc.doFinal(pt, m);
        System.out.println("decrypted: " + new String(pt, 0, m, "UTF-8"));
    }
}
