package unnamed;

/**
 * Rectangle of short coordinates. A rectangle without width or height (such as -1, -1, -1, -1)
 * is empty.
 */
public final class Rect {
    public short left;
    public short top;
    public short width;
    public short height;

    /**
     * Values are cut to 16 bits: 40000 becomes -25536.
     */
    public Rect(int left, int top, int width, int height) {
        setBounds(left, top, width, height);
    }

    public final void setBounds(int left, int top, int width, int height) {
        this.left = (short) left;
        this.top = (short) top;
        this.width = (short) width;
        this.height = (short) height;
    }

    /**
     * Returns an int, so left + width past 32767 does not wrap.
     */
    public final int getRight() {
        return left + width;
    }

    public final int getBottom() {
        return top + height;
    }

    public final boolean isEmpty() {
        return width <= 0 || height <= 0;
    }

    public final boolean contains(int x, int y) {
        return x >= left && x < getRight() && y >= top && y < getBottom();
    }

    /**
     * Shrinks this rectangle to its overlap with the given one; no overlap leaves it empty.
     */
    public final void intersect(int x, int y, int w, int h) {
        // An empty rectangle keeps its position and size.
        if (isEmpty()) {
            return;
        }
        int right = Math.min(getRight(), x + w);
        int bottom = Math.min(getBottom(), y + h);
        int l = Math.max(left, x);
        int t = Math.max(top, y);
        // Example: 0, 0, 10, 10 with 5, 5, 10, 10 gives 5, 5, 5, 5. Rectangles that do not overlap
        // give width or height 0.
        setBounds(l, t, Math.max(0, right - l), Math.max(0, bottom - t));
    }

    /**
     * Grows this rectangle to cover the given one as well.
     */
    public final void union(Rect r) {
        // Both rectangles count as they are, empty or not: adding -1, -1, -1, -1 to 0, 0, 10, 10
        // gives -1, -1, 11, 11.
        int right = Math.max(getRight(), r.getRight());
        int bottom = Math.max(getBottom(), r.getBottom());
        int l = Math.min(left, r.left);
        int t = Math.min(top, r.top);
        setBounds(l, t, right - l, bottom - t);
    }
}
