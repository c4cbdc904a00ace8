package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import evdenix.GraphicsWrapper;
import evdenix.ViewUtils;

// Invisible scene node that holds a numeric value read from the stream.
// Registered with the scene as a StateListener; never paints and never
// responds to hit tests.
public final class ValueNode extends PageRegion implements StateListener {

    private int value;

    public ValueNode(Scene canvas) {
        canvas.addListener(this);
        // Flag 0x20 alone: without 0x100 the reader adds no repaint area, and without 0x10 it is
        // not taken as a LinkIndex.
        this.setFlags(0x20);
    }

    public final void readFrom(DataInputStream s) throws IOException {
        s.readInt(); // ignore size field
        // Body layout: size int, then x, y, width and height as shorts, then the value int.
        this.setX(s.readShort());
        this.setY(s.readShort());
        this.setWidth(s.readShort());
        this.setHeight(s.readShort());
        value = s.readInt();
    }

    public final void dispatch(GraphicsWrapper g) {}

    public final boolean hitTest(int x, int y) {
        return false;
    }

    public final boolean focusGained() {
        // A focus change only repaints this node's area, and both focus methods return false.
        ViewUtils.invalidateArea(this);
        return false;
    }

    public final boolean focusLost() {
        ViewUtils.invalidateArea(this);
        return false;
    }

    public final int getUid() {
        return value;
    }
}
