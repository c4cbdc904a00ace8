package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Table of (index, name) entries read from the stream; names are looked up by index.
public final class NameTable extends ListNode {

    private Viewport[] entries;

    public NameTable(Scene document) {
        // Registers with the scene on construction, before any entries are read.
        document.setNameTable(this);
        setFlags(2);
    }

    public final void readFrom(DataInputStream s) throws IOException {
        s.readInt(); // total size in bytes
        int n = s.readInt();
        // The count comes from the stream; a negative value throws NegativeArraySizeException.
        entries = new Viewport[n];

        for (int ix = 0; ix < n; ix++) {
            entries[ix] = new Viewport(this, s.readInt(), s.readUTF());
        }
    }

    // linear scan; returns null when no entry has the given index
    public final String lookupName(int index) {
        // Must follow readFrom, because entries is null until then.
        int count = entries.length;

        for (int i = 0; i < count; i++) {
            if (entries[i].index == index) {
                return entries[i].label;
            }
        }
        return null;
    }
}
