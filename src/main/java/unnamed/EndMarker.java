package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Group-close marker. Reader pops a level off its document stack when it
// hits this node.
public final class EndMarker extends ListNode {

    public EndMarker() {
        // The reader checks flag 0x1000 to close a group. Only the size int is read.
        this.setFlags(0x1000);
    }

    public final void readFrom(DataInputStream s) throws IOException {
        s.readInt(); // ignore size field
    }
}
