package unnamed;

/**
 * A checked error of the program.
 */
public class AppException extends Exception {

    /**
     * Without a message, getMessage returns null.
     */
    public AppException() {
    }

    public AppException(String s) {
        super(s);
    }
}
