/*
 * Exception for crypto failures, built with or without a message.
 */
package unnamed;

public final class CryptoException extends AppException {

    public CryptoException() {
    }

    public CryptoException(String s) {
        super(s);
    }
}
