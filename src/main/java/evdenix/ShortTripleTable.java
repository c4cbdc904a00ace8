package evdenix;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.ListNode;
import unnamed.Scene;

/**
 * The page's columns: the left x and the vertical extent of each region, sorted by x. The cursor
 * snaps to them when it moves sideways.
 */
public final class ShortTripleTable extends ListNode {

    public Entry[] entries;

    public ShortTripleTable(Scene scene) {
        scene.setListener(this);
        setFlags(2);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // The leading int is skipped; the entry count follows it.
        in.readInt(); // size
        // Each entry is three shorts, x, top and bottom: six bytes.
        entries = new Entry[in.readInt()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Entry(in.readShort(), in.readShort(), in.readShort());
        }
    }

    public static final class Entry {
        public short x;
        private short top;
        private short bottom;

        Entry(short x, short top, short bottom) {
            this.x = x;
            this.top = top;
            this.bottom = bottom;
        }

        /** Whether x lies within left..right and the region overlaps top..bottom. */
        public final boolean intersects(int left, int top, int right, int bottom) {
            // The x bounds are inclusive, the vertical overlap strict: a region whose bottom is
            // 100 misses top 100.
            return x >= left && x <= right && this.top < bottom && this.bottom > top;
        }
    }
}
