package evdenix;

/**
 * Listener of a Popup: told when it has slid in (true) or out (false), and of a soft-key signal.
 */
public interface ResponseListener {
    /**
     * Called once the slide has ended; shown gives its direction.
     */
    void onResult(Popup source, boolean shown);

    void onError(byte signal);
}
