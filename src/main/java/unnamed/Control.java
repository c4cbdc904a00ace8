package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import evdenix.GraphicsWrapper;

// Base widget node. Default impl iterates children and dispatches to each one
// that accepts the current canvas clip rect.
public class Control extends ListNode {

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
            if (((Control) child).acceptsRect(clipX, clipY, clipW, clipH)) {
                ((Control) child).dispatch(g);
            }
            child = child.getSibling();
        }
    }

    public void readFrom(DataInputStream s) throws IOException {
        s.skipBytes(s.readInt());
    }

    public boolean acceptsRect(int left, int top, int right, int bottom) {
        return true;
    }
}
