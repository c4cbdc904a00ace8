package evdenix;

import unnamed.Scene;

/**
 * One history entry: title (label), address (hint), its scene while kept (style), the scroll
 * offsets of its view (width, height) and where it came from (flags -1: from the network).
 */
public final class Link {
    public String label;
    public String hint;
    public Scene style;
    public short width;
    public short height;
    public int flags;

    public Link(Source source) {
    }
}
