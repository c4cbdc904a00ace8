/*
 * Checks BufferedCipher over CbcBlockCipher against the JDK's AES/CBC/PKCS5Padding, using a
 * JDK-backed single-block AES as the underlying transform. run splits the input into arbitrary
 * update pieces before doFinal, so equal results show that the output does not depend on how input
 * arrives. The second test feeds truncated or wrongly padded ciphertexts and expects the cipher's
 * own exception types.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

public class BufferedCipherTest {

    /**
     * A 16-byte key selects AES-128, and the IV is exactly one block.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes(), IV = "fedcba9876543210".getBytes();
    /**
     * Two full blocks, so padding adds a whole third block and the ciphertext is 48 bytes.
     */
    private static final byte[] M32 = "0123456789abcdef0123456789abcdef".getBytes();

    /** JDK AES on one block, keyed from the KeyParams. */
    private static final class Aes implements BlockTransform {
        private Cipher c;
        public void init(boolean enc, Chunked p) {
            try {
                // ECB without padding on one block, because chaining and padding are left to
                // CbcBlockCipher and BufferedCipher.
                c = Cipher.getInstance("AES/ECB/NoPadding");
                c.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(((KeyParams) p).getData(), "AES"));
            } catch (Exception e) { throw new IllegalArgumentException(e); }
        }
        public int getBlockSize() { return 16; }
        public int process(byte[] in, int inOff, byte[] out, int outOff) {
            try { return c.doFinal(in, inOff, 16, out, outOff); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        public void reset() { }
    }

    /** Runs data through a BufferedCipher, feeding update the given pieces, then the rest. */
    private static byte[] run(boolean enc, byte[] data, int... pieces) throws Exception {
        BufferedCipher bc = new BufferedCipher(new CbcBlockCipher(new Aes()));
        bc.setMode(enc, new DataChunk(new KeyParams(KEY), IV));
        // Padding adds at most one block, so data length plus 16 always fits; for example, 32
        // bytes give 48.
        byte[] out = new byte[data.length + 16];
        int off = 0, n = 0;
        for (int p : pieces) {
            n += bc.update(data, off, p, out, n);
            off += p;
        }
        // For the 43-byte sentence the pieces 5+17+1+20 use up all 43 bytes, so this final update
        // gets zero bytes.
        n += bc.update(data, off, data.length - off, out, n);
        n += bc.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    private static byte[] jdk(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c.doFinal(data);
    }

    @Test
    public void matchesJdkCbcPkcs5() throws Exception {
        // Empty input still encrypts to one full pad block.
        assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, new byte[0]), run(true, new byte[0]));

        byte[] ct = run(true, M32);
        assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, M32), ct);
        assertArrayEquals(M32, run(false, ct));

        byte[] m = "The quick brown fox jumps over the lazy dog".getBytes();
        assertArrayEquals(jdk(Cipher.ENCRYPT_MODE, m), run(true, m, 5, 17, 1, 20));
    }

    @Test
    public void rejectsBadCiphertext() throws Exception {
        // Without its pad block, the last block decrypts to M32's tail, which ends in 'f' (0x66).
        final byte[] noPad = Arrays.copyOf(jdk(Cipher.ENCRYPT_MODE, M32), 32);
        assertThrows(BadPaddingException.class, () -> jdk(Cipher.DECRYPT_MODE, noPad));
        assertThrows(CryptoException.class, () -> run(false, noPad));

        // The first block of sixteen zero bytes, alone, ends in a pad length of zero.
        final byte[] zeroPad = Arrays.copyOf(jdk(Cipher.ENCRYPT_MODE, new byte[16]), 16);
        assertThrows(BadPaddingException.class, () -> jdk(Cipher.DECRYPT_MODE, zeroPad));
        assertThrows(CryptoException.class, () -> run(false, zeroPad));

        final byte[] shortEnd = Arrays.copyOf(jdk(Cipher.ENCRYPT_MODE, M32), 40);
        // 40 bytes is two and a half blocks, and decrypting it must throw the Throwable type
        // Caption.
        assertThrows(Caption.class, () -> run(false, shortEnd));
    }
}
