/*
 * Scene tree node that paints its children one clip at a time and stores its bounds as four
 * shorts. dispatch reads the clip once, then dispatches each child whose acceptsRect passes,
 * recursing down the tree. readFrom consumes a length-prefixed body without parsing it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import evdenix.GraphicsWrapper;
import evdenix.ViewUtils;

// Base widget node. Default impl iterates children and dispatches to each one
// that accepts the current canvas clip rect.
public class Control extends ListNode {

    /**
     * The int setters cast down to short, so out-of-range values wrap: setX(40000) stores -25536.
     */
    private short x, y, width, height;

    public Control() {
        this.setFlags(4);
    }

    public void dispatch(GraphicsWrapper g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        ListNode child = getInner();

        while (child != null) {
            // Every child is cast to Control, so any other ListNode type here throws
            // ClassCastException.
            if (((Control) child).acceptsRect(clipX, clipY, clipW, clipH)) {
                ((Control) child).dispatch(g);
            }
            child = child.getSibling();
        }
    }

    public void readFrom(DataInputStream s) throws IOException {
        // The leading int is the body length; skipping exactly that many bytes keeps the stream
        // aligned for the next node.
        s.skipBytes(s.readInt());
    }

    // A node with geometry (flag 0x100) accepts only a rect it overlaps.
    public boolean acceptsRect(int left, int top, int w, int h) {
        return (getFlags() & 0x100) == 0 || ViewUtils.rectsOverlap(x, y, width, height, left, top, w, h);
    }

    public final short getX() {
        return x;
    }

    public final short getY() {
        return y;
    }

    public final short getWidth() {
        return width;
    }

    public final short getHeight() {
        return height;
    }

    public final void setX(int x) {
        this.x = (short) x;
    }

    public final void setY(int y) {
        this.y = (short) y;
    }

    public final void setWidth(int width) {
        this.width = (short) width;
    }

    public final void setHeight(int height) {
        this.height = (short) height;
    }
}
