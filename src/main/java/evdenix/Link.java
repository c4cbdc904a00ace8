package evdenix;

import unnamed.Scene;

/**
 * One history entry: title (label), address, its scene while kept, the scroll offsets of its view
 * and where it came from (flags -1: from the network).
 */
public final class Link {
    public String label;
    public String url;
    /**
     * Null when the page is not kept; collectMemory skips such entries.
     */
    public Scene scene;
    public short scrollX;
    public short scrollY;
    public int flags;

    public Link(Source source) {
    }
}
