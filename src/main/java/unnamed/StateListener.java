package unnamed;

/**
 * A focusable scene item. getCount is its uid, which also groups items that focus together;
 * isEnabled is called when its group gains focus and isVisible when it loses it.
 */
public interface StateListener {
    int getCount();

    boolean hitTest(int x, int y);

    boolean isEnabled();

    boolean isVisible();
}
