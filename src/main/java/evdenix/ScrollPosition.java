package evdenix;

/**
 * Scroll offset of a page in document units, with its largest values maxX and maxY.
 */
public final class ScrollPosition {
    public short maxX;
    public short maxY;
    private short x;
    private short y;
    private byte mode;

    public final short getX() {
        return x;
    }

    public final short getY() {
        return y;
    }

    /**
     * Stores without bounds checks; clampScroll brings them back into range.
     */
    public final void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public final void setMode(byte mode) {
        this.mode = mode;
    }

    /**
     * Keeps the offset within 0..maxX and 0..maxY.
     */
    public final void clampScroll() {
        // min before max, so a negative maxX yields 0: x 50 with maxX -5 gives 0.
        x = (short) Math.max(0, Math.min(x, maxX));
        y = (short) Math.max(0, Math.min(y, maxY));
    }
}
