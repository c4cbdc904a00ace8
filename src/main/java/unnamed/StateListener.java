package unnamed;

/**
 * A focusable scene item. getUid is its uid, which also groups items that focus together;
 * focusGained is called when its group gains focus and focusLost when it loses it.
 */
public interface StateListener {
    int getUid();

    boolean hitTest(int x, int y);

    boolean focusGained();

    boolean focusLost();
}
