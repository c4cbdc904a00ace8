/*
 * Builds a scene tree from a byte stream and repaints the parts of it that become visible. After
 * bind supplies the stream and the page, process checks a one-byte header and installs a new
 * Scene. It then reads one type byte per node until a read throws, moving a parent pointer down
 * into group nodes and back up at end markers. Bounds of drawable nodes are merged into
 * pendingRect. scheduleRepaint clips that to the view, merges it into dirtyRect and arms a 50 ms
 * one-shot timer with a HideTask given this reader; onTimeout repaints the merged area and clears
 * it.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;

import evdenix.HideTask;
import evdenix.ShortTripleTable;
import evdenix.EvdeNix;
import evdenix.TimeoutListener;

// Reads a stream of typed nodes into a Scene tree and schedules repaints of the area they cover on its Page.
public final class HistoryReader implements TimeoutListener {

    private DataInputStream input;
    /**
     * The scene built by the last accepted header; a header whose first byte is not 32 leaves the
     * previous value in place.
     */
    public Scene document = null;
    private ListNode currentNode = null;
    /**
     * Group that receives new nodes: it starts as the document, moves into each group node, and
     * moves back to its owner at each end marker.
     */
    private Component parentNode = null;
    /**
     * Second int of the latest 0x68 packet, copied into the color of every later region node;
     * reset to 0 by each header.
     */
    private int lastMarker = 0;
    /**
     * Repaint throttle: once the count passes sleepInterval, a repaint is scheduled and the
     * interval doubles, so repaints come after 33 nodes, then 65 more, then 129 more.
     */
    private short nodesSinceRepaint = 0;
    private short sleepInterval;
    private Timer repaintTimer = null;
    private byte parseState = 0;
    private Page view;
    /**
     * Area waiting to be repainted, and also the lock shared by the reader and timer threads; zero
     * size means nothing is pending.
     */
    private Rect dirtyRect = new Rect(0, 0, 0, 0);
    /**
     * Bounding box of drawable nodes read since the last scheduleRepaint; left == -1 marks that no
     * node has arrived yet.
     */
    private Rect pendingRect = new Rect(-1, -1, -1, -1);

    public HistoryReader() {
    }

    /**
     * Must run before process, which dereferences both the stream and the page.
     */
    public final void bind(DataInputStream in, Page v) {
        this.input = in;
        this.view = v;
    }

    public final void process() {
        if (readHeader()) {
            readLoop();
        }
        scheduleRepaint();
    }

    private boolean readHeader() {
        try {
            parseState = 0;
            sleepInterval = 32;
            lastMarker = 0;
            // Any first byte other than 32 rejects the stream before a Scene is created; an
            // exception while loading also counts as rejection.
            if (input.readUnsignedByte() != 32) {
                return false;
            }
            this.document = new Scene(view);
            this.document.load(this.input);
            // Installed before the node loop, and used as both the current node and the root
            // parent for the first nodes.
            view.setScene(this.document);
            this.currentNode = document;
            this.parentNode = document;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Exits only when something throws, normally at end of stream, because every Exception is
     * caught at the bottom.
     */
    private synchronized void readLoop() {
        if (document == null) {
            return;
        }

        Graphics g = AppController.getInstance().getBackBuffer().getGraphics();

        g.setColor(0xFFFFFF);
        // Clears the whole back buffer to white before any node arrives.
        g.fillRect(0, 0, AppController.getInstance().getWidth(), AppController.getInstance().getHeight());

        try {
            while (true) {
                int code = input.readUnsignedByte();

                try {
                    currentNode = createPacket(code);
                } catch (OutOfMemoryError oomExcept) {
                    // Frees memory and retries once; a second OutOfMemoryError is an Error, not an
                    // Exception, so it escapes the outer catch and leaves this method.
                    EvdeNix.instance().collectMemory(256);
                    currentNode = createPacket(code);
                }

                if (currentNode == null) {
                    // Handle packets that need special handling
                    switch (code) {
                        case 0x68: // marker value applied to the following text regions
                            input.readInt(); // ignored
                            this.lastMarker = input.readInt();
                            break;
                        default:
                            break;
                    }
                } else if ((currentNode.getFlags() & 0x1000) == 4096) {
                    // End marker - pop from group stack
                    parentNode = ((ListNode) parentNode).owner;
                } else if ((currentNode.getFlags() & 0x800) == 2048) {
                    // Group node - add to current parent and descend
                    parentNode.addItem(currentNode);
                    // Later nodes go into this group until its EndMarker moves the parent back to
                    // the group's owner.
                    parentNode = (Component) currentNode;
                } else {
                    // Regular node - add to current parent
                    parentNode.addItem(currentNode);
                    // Region nodes take the marker in force when they are read; one that arrives
                    // before any 0x68 packet gets 0.
                    if ((currentNode.getFlags() & 0x100) == 256) {
                        ((PageRegion) currentNode).color = this.lastMarker;
                    }
                }

                // Read packet data
                try {
                    if (currentNode != null) {
                        currentNode.readFrom(input);
                    }
                } catch (OutOfMemoryError e) {
                    // The node is already in the tree; continue skips its dirty-rect merge and the
                    // throttle count.
                    EvdeNix.instance().collectMemory(512);
                    continue;
                }

                // Mark dirty rect for visual elements
                if (currentNode != null) {
                    short flags = (short) currentNode.getFlags();

                    // Only nodes with flag 0x100 set and flags 0x80 and 8 clear add to the repaint
                    // area; negative positions or non-positive sizes are ignored.
                    if ((flags & 0x100) == 256 && (flags & 0x80) != 128 && (flags & 8) != 8) {
                        short nodeX = ((PageRegion) currentNode).getX();
                        short nodeY = ((PageRegion) currentNode).getY();
                        short nodeWidth = ((PageRegion) currentNode).getWidth();
                        short nodeHeight = ((PageRegion) currentNode).getHeight();

                        if (nodeX >= 0 && nodeY >= 0 && nodeWidth > 0 && nodeHeight > 0) {
                            // The -1 marker means this is the first node since the last flush, so
                            // its own bounds seed the box before the growth checks below.
                            if (pendingRect.left == -1) {
                                pendingRect.left = nodeX;
                                pendingRect.top = nodeY;
                                pendingRect.width = nodeWidth;
                                pendingRect.height = nodeHeight;
                            }

                            if (nodeX < pendingRect.left) {
                                pendingRect.left = nodeX;
                            }

                            if (nodeY < pendingRect.top) {
                                pendingRect.top = nodeY;
                            }

                            // Widens by how far the node's right edge passes getRight(): a right
                            // edge at 35 against a getRight() of 30 adds 5.
                            if (nodeX + nodeWidth > pendingRect.getRight()) {
                                pendingRect.width += nodeX + nodeWidth - pendingRect.getRight();
                            }

                            if (nodeY + nodeHeight > pendingRect.getBottom()) {
                                pendingRect.height += nodeY + nodeHeight - pendingRect.getBottom();
                            }
                        }
                    }
                }

                currentNode = null;
                ++nodesSinceRepaint;

                // Sleeping 100 ms after each scheduled repaint gives the timer thread room to
                // paint; an interrupt ends the loop through the catch below.
                if (nodesSinceRepaint > sleepInterval) {
                    sleepInterval = (short) (sleepInterval << 1);
                    nodesSinceRepaint = 0;
                    scheduleRepaint();
                    Thread.sleep(100L);
                }
            }
        } catch (Exception e) {
        }
    }

    // Packet type factory
    private ListNode createPacket(int type) {
        // Unknown codes become plain Controls, whose readFrom skips the length-prefixed body, so
        // unrecognized node types keep the stream aligned.
        switch (type) {
            case 0x21:
                return new Widget();
            case 0x24:
                return new ShortTripleTable(document);
            case 0x25:
                return new NameTable(document);
            case 0x26:
                return new OptionList(document);
            case 0x65:
                return new Label();
            case 0x67:
                return new PageRegion();
            case 0x68: // handled in readLoop
                return null;
            case 0x6A:
                return new ImageNode(document);
            case 0x6B:
                // Returns the scene's existing cache object rather than a new node, so the packet
                // body is read into that same object.
                return document.getCache();
            case 0x6C:
                return new LinkIndex(document);
            case 0x6D:
                return new ValueNode(document);
            case 0x6F:
                return new ChoiceField(document);
            case 0x70:
                return new ToggleField(document);
            case 0x7F: // end marker
                return new EndMarker();
            default:
                return new Control();
        }
    }

    // Runs on the timer's thread: the dirty rectangle and the timer field are shared with the
    // reader thread under the dirty rectangle's lock.
    public final void onTimeout(int i) {
        // Repaints the merged area, then zeroes it so the next scheduleRepaint uses setBounds
        // instead of union, and drops the timer so a new one can be armed.
        synchronized (dirtyRect) {
            this.view.repaint(this.dirtyRect.left, this.dirtyRect.top, this.dirtyRect.width, this.dirtyRect.height);
            this.dirtyRect.setBounds(0, 0, 0, 0);
            this.repaintTimer.cancel();
            this.repaintTimer = null;
        }
    }

    private void scheduleRepaint() {
        // Clips the gathered box to the visible area: the scroll position plus the view size
        // converted to document units.
        pendingRect.intersect(this.view.getScrollX(), this.view.getScrollY(), this.view.toDocument(this.view.getViewWidth()), this.view.toDocument(this.view.getViewHeight()));
        if (!pendingRect.isEmpty()) {
            synchronized (dirtyRect) {
                // An area from an earlier call whose timer has not fired yet is widened rather
                // than replaced.
                if (!this.dirtyRect.isEmpty()) {
                    dirtyRect.union(pendingRect);
                } else {
                    dirtyRect.setBounds(pendingRect.left, pendingRect.top, pendingRect.width, pendingRect.height);
                }

                // Only one timer runs at a time; further calls within the 50 ms just widen
                // dirtyRect.
                if (this.repaintTimer == null) {
                    this.repaintTimer = new Timer();
                    this.repaintTimer.schedule(new HideTask(this, 0), 50L);
                }
            }
        }
        // Restores the no-node marker so the next drawable node seeds a fresh box.
        this.pendingRect.setBounds(-1, -1, -1, -1);
    }
}
