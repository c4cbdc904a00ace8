package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A group of scene nodes with the bounds that cover them.
 */
public final class Widget extends Component {

    public Widget() {
        setFlags(0x80 | 0x100);
    }

    public Widget(int x, int y, int w, int h) {
        this();
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }

    public final void readFrom(DataInputStream s) throws IOException {
        // Same record layout as PageRegion: a length that is skipped, then four shorts of bounds.
        s.readInt(); // size
        setX(s.readShort());
        setY(s.readShort());
        setWidth(s.readShort());
        setHeight(s.readShort());
    }
}
