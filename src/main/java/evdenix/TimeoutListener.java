package evdenix;

/**
 * Target of a HideTask: receives the argument the task was built with when its timer fires.
 */
public interface TimeoutListener {
    /**
     * Runs on the Timer's background thread, not the display thread.
     */
    void onTimeout(int argument);
}
