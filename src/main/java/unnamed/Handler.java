package unnamed;

/**
 * Listener of a Menu: the action byte of a soft key, and the end of a slide (true when slid in).
 */
public interface Handler {
    void onAction(byte action);

    /**
     * Called once a slide ends; shown tells whether the menu is now in view.
     */
    void onSlideEnd(Menu source, boolean shown);
}
