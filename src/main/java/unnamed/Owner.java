/*
 * Displays a loaded Scene and adds key shortcuts, zoom control and movement between "#ts" link
 * entries. When a load completes with state 0x01, onResponse may show a feeds notice, and
 * collectTimestampItems builds feedItems, a list of Hint entries. A non-null list switches keys 2
 * and 8 from page scrolling to entry-to-entry moves and enables the '*' jump list, whose choice
 * comes back through commandAction. The scroll position is written into the history entry from
 * navigate(0) when the page is deactivated or its scene is replaced.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

import evdenix.Link;
import evdenix.Popup;
import evdenix.ResponseListener;
import evdenix.Source;
import evdenix.CursorTool;
import evdenix.EvdeNix;
import evdenix.ViewUtils;

// Page that shows a loaded scene, with key shortcuts and a jump list of
// "#ts" feed entries.
public final class Owner extends Page implements CommandListener {

    private Image feedsIcon;
    private Vector feedItems;
    private Command jumpCommand;
    private Command cancelCommand;

    public Owner(short x, short y, short w, short h) {
        // The x and y arguments are not used; the page is always placed at 0,0 with the given
        // size.
        super((short) 0, (short) 0, w, h);
        feedsIcon = null;
        // Null feedItems means no "#ts" entries were collected, so keys 2 and 8 scroll by page.
        feedItems = null;
    }

    public final void buildLayout() {
        // Starts with an empty Scene scrolled to the origin, so paint shows the placeholder until
        // content arrives.
        super.scene = new Scene(this);
        this.scrollTo((short) 0, (short) 0);
    }

    public final byte getPageType() {
        return 0x04;
    }

    public final void paint(Graphics g) {
        super.paint(g);

        // With no scene or an empty one, the canvas gets a fixed background with the icon centered
        // on it: a 64-wide icon on a 240-wide canvas starts at x 88.
        if (super.scene == null || super.scene.getInner() == null) {
            AppController canvas = AppController.getInstance();
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            g.setColor(15658751);
            g.fillRect(0, 0, w, h);

            Image icon = null;
            try {
                // A missing or unreadable icon leaves only the background fill.
                icon = Image.createImage("/evdenix/res/shark.png");
            } catch (Exception e) {
            }

            if (icon != null) {
                // The full-screen setting draws the icon rotated by 90 degrees; anchor 0 is
                // treated as top-left by drawRegion.
                int flip = EvdeNix.instance().m_settings.fullScreen ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
                g.drawRegion(icon, 0, 0, icon.getWidth(), icon.getHeight(), flip,
                        w / 2 - icon.getWidth() / 2, h / 2 - icon.getHeight() / 2,
                        0);
            }
        }
    }

    public final String getTitle() {
        // The help text lists the RSS-mode keys whenever entries were collected, and the
        // page-scrolling keys otherwise.
        if (this.feedItems != null) {
            return "2 / 8: trước, tiếp theo rss nhập \n 3: con trỏ chuyển vùng \n 5: phóng to \n *: danh sách các mục rss \n";
        }

        return "2 / 8: Trang xuống \n 4 / 6: chụp trái / phải \n 3: con trỏ chuyển vùng \n 5: phóng to \n";
    }

    protected final boolean handleKeyPress(int key) {
        // Handled keys return true; the default case returns false so the key goes on to other
        // handling.
        switch (key) {
            case '*':
                this.showJumpMenu();
                return true;

            case '3':
                super.app.getNavigator().snapEnabled = !super.app.getNavigator().snapEnabled;
                // The message reads "on" when snapEnabled has just become true, and shows for 2000
                // ms.
                super.app.status.showMessage(new StringBuffer().append("Free roaming ").append(super.app.getNavigator().snapEnabled ? "on" : "off").toString(), (short) 2000);
                return true;

            case '5':
                this.setZoomLevel(-1);
                return true;

            case '4':
                // Sideways steps act only at render scale 1; at other scales the key is still
                // consumed, with no effect.
                if (AppController.getInstance().getRenderScale() == 1) {
                    super.app.getNavigator().scrollStep((byte) 0x02);
                }
                return true;

            case '6':
                if (AppController.getInstance().getRenderScale() == 1) {
                    super.app.getNavigator().scrollStep((byte) 0x03);
                }
                return true;

            case '2':
                if (AppController.getInstance().getRenderScale() > 1) {
                    return true;
                }

                if (this.feedItems != null) {
                    // RSS mode: jump between "#ts" entries
                    if (!this.scrollToNextItem(true)) {
                        return true;
                    }
                } else {
                    // default: scroll one viewport up
                    CursorTool nav = super.app.getNavigator();
                    nav.scrollBoard(super.getScrollX(), (short) (super.getScrollY() - this.toDocument(this.getViewHeight())));
                }

                // Every successful move resets the scene and recenters the cursor on the new view.
                super.scene.reset();
                super.app.getNavigator().centerCursor();
                return true;

            case '8':
                if (AppController.getInstance().getRenderScale() > 1) {
                    return true;
                }

                if (this.feedItems != null) {
                    if (!this.scrollToNextItem(false)) {
                        return true;
                    }
                } else {
                    // Clamped to the last full view: scrollY 900, view 300 and content 1000 give
                    // min(1200, 700) = 700.
                    short viewH = (short) this.toDocument(this.getViewHeight());
                    CursorTool nav2 = super.app.getNavigator();
                    // clamp so we don't scroll past the end
                    nav2.scrollBoard(super.getScrollX(),
                            (short) Math.min(super.getScrollY() + viewH, super.scene.contentHeight - viewH));
                }

                super.scene.reset();
                super.app.getNavigator().centerCursor();
                return true;

            default:
                return false;
        }
    }

    public final boolean onKey(int key) {
        // this key while zoomed in resets the zoom to 1
        if (key == AppController.keySelect && super.app.getRenderScale() > 1) {
            this.setZoomLevel(1);
            return true;
        }

        return super.onKey(key);
    }

    public final void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            // Leaving the page records in history where it was scrolled.
            this.saveHistoryPosition();
        }
    }

    public final void setScene(Scene document) {
        // Entries belong to the old scene; onResponse rebuilds them for the new one.
        this.feedItems = null;

        if (super.scene != null) {
            // The setting zooms new pages to level 4, skipped when the render scale is already 4.
            if (EvdeNix.instance().m_settings.zoomOutNewPages && AppController.getInstance().getRenderScale() != 4) {
                this.setZoomLevel(4);
            }

            super.scene.reset();
            // Saved before super.setScene so the history entry gets the scroll position of the
            // scene being replaced.
            this.saveHistoryPosition();
        }

        super.setScene(document);
        this.relayout();
    }

    public final void onReceiveProgress(long total) {
        super.onReceiveProgress(total);
        if ("0000".equals(EvdeNix.instance().m_settings.sceneInfo)) {
            super.app.status.showMessage("hit # key for shortcuts", (short) 4000);
        }
    }

    public final void onResponse(byte state, boolean push, byte[] data) {
        if (super.scene != null) {
            // Copied from the controller into the scene before the base handling runs.
            super.scene.contentLength = AppController.getInstance().m_contentLength;
        }

        super.onResponse(state, push, data);

        if (push) {
            // Pushes only when asked, after the base handling, storing the scene together with the
            // raw response bytes.
            EvdeNix.instance().m_historyStack.push(super.scene, data);
        }

        if (state == 0x01) {
            // The notice needs state 0x01, a scene with feeds or with its enabled flag set, and
            // the feedsNotice setting turned on.
            if ((super.scene.getFeeds() != null || super.scene.enabled) && EvdeNix.instance().m_settings.feedsNotice) {
                Popup dialog = AppController.getInstance().getDialog();
                dialog.setListener((ResponseListener) null);
                dialog.setMenu(null, (byte) -127, null, (byte) -127, null, (byte) -127);

                Object iconObj = null;
                String labelText;

                if (super.scene.getFeeds() != null) {
                    String n = new Integer(super.scene.getFeeds().size()).toString();
                    labelText = new StringBuffer().append(n).append("nguồn cấp dữ liệu được tìm thấy! Sử dụng Menu-> Xem-> Feeds để xem chi tiết.").toString();
                } else {
                    labelText = "Sử dụng Menu-> Xem-> Feeds để Theo dõi tin này.";
                }

                try {
                    // Loaded once and cached; a failed load leaves it null, so the next response
                    // tries again.
                    if (this.feedsIcon == null) {
                        this.feedsIcon = Image.createImage("/evdenix/res/feeds_icon.png");
                    }
                } catch (Exception e) {
                }

                dialog.centered = false;
                dialog.newLinesAllowed = true;
                dialog.setContent(labelText, this.feedsIcon);
                dialog.setDelay((short) 3500);
                dialog.slide(true, 0);
            }

            // Runs for every state 0x01 response, whether or not the notice was shown.
            this.collectTimestampItems();
        }
    }

    private void saveHistoryPosition() {
        Source history = EvdeNix.instance().m_historyStack;
        // Acts only when history has entries and this page is the one on screen; the entry from
        // navigate(0) gets the current scroll.
        if (history.entries.size() > 0 && AppController.getInstance().getCurrentPage() == this) {
            Link entry = EvdeNix.instance().m_historyStack.navigate(0);
            entry.scrollX = this.getScrollX();
            entry.scrollY = this.getScrollY();
        }
    }

    private void setZoomLevel(int scale) {
        // Applies the zoom, repaints the whole page, returns to the default scroll and redoes
        // layout, in that order.
        super.app.setZoom(scale);
        this.repaintAll();
        this.scrollTo(this.getDefaultScroll());
        this.relayout();
    }

    // collects LinkIndex nodes whose name ends in "#ts"; consecutive nodes with
    // the same value are joined into one feed item.
    private void collectTimestampItems() {
        boolean enabled = super.scene.enabled;

        // feedItems becomes non-null only here, and only with a name table present, which
        // scrollToNextItem relies on.
        if (enabled && super.scene.getNameTable() != null) {
            // initial capacity - bigger feeds grow this as needed
            this.feedItems = new Vector(10);
            int lastValue = -1;

            for (ListNode outerNode = super.scene.getInner(); outerNode != null; outerNode = outerNode.getSibling()) {
                for (ListNode n = outerNode.getInner(); n != null; n = n.getSibling()) {
                    // Only children of top-level nodes are scanned; a node with both 0x30 bits set
                    // is treated as a LinkIndex.
                    if ((n.getFlags() & 0x30) == 0x30) {
                        LinkIndex link = (LinkIndex) n;

                        // A link counts when its name ends in "#ts" and findDuplicateSibling
                        // returns null for it.
                        if (super.scene.getNameTable().lookupName(link.value).endsWith("#ts") && ViewUtils.findDuplicateSibling(link) == null) {
                            // Links with values 7, 7, 9 and texts A, B, C give two items, "A B" at
                            // 7 and "C" at 9; only adjacent repeats merge.
                            if (lastValue != link.value) {
                                lastValue = link.value;
                                Hint feed = new Hint(this);
                                feed.label = link.text;
                                feed.position = link.value;
                                this.feedItems.addElement(feed);
                            } else {
                                Hint feed2 = (Hint) this.feedItems.lastElement();
                                feed2.label = new StringBuffer().append(feed2.label).append(" ").append(link.text).toString();
                            }
                        }
                    }
                }
            }
        }
    }

    private void showJumpMenu() {
        // An empty or missing list opens nothing.
        if (this.feedItems != null && this.feedItems.size() != 0) {
            List picker = new List("jump to:", Choice.IMPLICIT);

            for (int ix = 0; ix < this.feedItems.size(); ix++) {
                picker.append(((Hint) this.feedItems.elementAt(ix)).label, (Image) null);
            }

            super.app.lastKeyCode = AppController.keySelect;
            this.jumpCommand = new Command("Jump to", Command.OK, 0);
            this.cancelCommand = new Command("Cancel", Command.CANCEL, 0);
            picker.addCommand(this.jumpCommand);
            picker.addCommand(this.cancelCommand);
            picker.setCommandListener(this);
            // Replaces the canvas with the picker; commandAction puts the canvas back.
            Display.getDisplay(EvdeNix.instance()).setCurrent(picker);
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // Anything but Cancel jumps, including the select command an IMPLICIT list fires when an
        // item is chosen.
        if (cmd.getCommandType() != Command.CANCEL) {
            int index = ((List) displayable).getSelectedIndex();

            // An out-of-range index, such as -1 when nothing is selected, jumps nowhere.
            if (index > -1 && index < this.feedItems.size()) {
                int target = ((Hint) this.feedItems.elementAt(index)).position;

                search:
                for (ListNode outerNode = super.scene.getInner(); outerNode != null; outerNode = outerNode.getSibling()) {
                    for (ListNode n = outerNode.getInner(); n != null; n = n.getSibling()) {
                        if ((n.getFlags() & 0x30) == 0x30 && ((LinkIndex) n).value == target) {
                            CursorTool nav = super.app.getNavigator();
                            // Scrolls to x 0 and to 20 units above the first matching node.
                            nav.scrollBoard((short) 0, (short) (((PageRegion) n).getY() - 20));
                            super.scene.reset();
                            super.app.getNavigator().centerCursor();
                            // the entry starts at its first node
                            break search;
                        }
                    }
                }
            }
        }

        // Runs for every command, Cancel included, to bring the canvas back on screen.
        Display.getDisplay(EvdeNix.instance()).setCurrent(AppController.getInstance());
        AppController.getInstance().repaint();
    }

    // walks the scene tree to find the next "#ts" link before/after the current
    // scroll position. Returns true if it moved, false if there's no more in that direction.
    private boolean scrollToNextItem(boolean forward) {
        // The reference line is the top of the view for an upward search, or the top plus half a
        // view height for a downward one.
        short scrollCenterX = this.getScrollX();
        int scrollCenterY = this.getScrollY();
        if (!forward) {
            scrollCenterY += this.toDocument(this.getViewHeight() / 2);
        }

        // With forward set, the walk starts at getOuter() and steps with getPrevious(), looking
        // for an entry above the reference; otherwise it starts at getInner() and steps with
        // getSibling(), looking for one below.
        ListNode outerNode = forward ? super.scene.getOuter() : super.scene.getInner();

        while (outerNode != null) {
            for (ListNode n = forward ? outerNode.getOuter() : outerNode.getInner(); n != null; n = forward ? n.getPrevious() : n.getSibling()) {
                if ((n.getFlags() & 0x30) == 0x30) {
                    LinkIndex link = (LinkIndex) n;
                    short nodeY = link.getY();

                    // Downward example: scrollY 400 plus a half view of 160 gives 560, so a "#ts"
                    // node at y 600 is chosen and the view scrolls to 580.
                    if (super.scene.getNameTable().lookupName(link.value).endsWith("#ts")
                            && (forward && nodeY < scrollCenterY || !forward && nodeY > scrollCenterY)) {
                        CursorTool nav = super.app.getNavigator();
                        nav.scrollBoard(scrollCenterX, (short) (nodeY - 20));
                        super.scene.reset();
                        super.app.getNavigator().centerCursor();
                        return true;
                    }
                }
            }

            outerNode = forward ? outerNode.getPrevious() : outerNode.getSibling();
        }

        // A false result means there is no entry in that direction; the caller then skips the
        // reset and recentering.
        return false;
    }
}
