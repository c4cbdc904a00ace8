/*
 * A scene node with position, size and a fill colour, built directly or read from a record. draw
 * forwards to dispatch, which subclasses override to draw differently.
 */
package unnamed;

import evdenix.GraphicsWrapper;

/**
 * A drawn scene node with geometry: a rectangle filled with its colour.
 */
public class PageRegion extends Control implements Drawable {

    public int color;

    public PageRegion() {
        setFlags(0x100 | 8);
    }

    public PageRegion(int color, int x, int y, int w, int h) {
        this();
        this.color = color;
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }

    public void readFrom(java.io.DataInputStream s) throws java.io.IOException {
        // The record's leading size is read and dropped; x, y, width and height follow as shorts.
        // The colour is not part of this record.
        s.readInt(); // size
        setX(s.readShort());
        setY(s.readShort());
        setWidth(s.readShort());
        setHeight(s.readShort());
    }

    public void draw(GraphicsWrapper g) {
        dispatch(g);
    }

    public void dispatch(GraphicsWrapper g) {
        g.setColor(color);
        g.fillRect(getX(), getY(), getWidth(), getHeight());
    }
}
