/*
 * Lists the most visited hosts as selectable rows and offers a Clear action. onEnter rebuilds the
 * rows from the visited store each time, so consumesKey can clear the store and call onEnter to
 * show the emptied list.
 */
package unnamed;

import java.util.Vector;

import evdenix.Domain;
import evdenix.EvdeNix;
import evdenix.MenuItem;
import evdenix.PopupMenu;
import evdenix.ViewUtils;

/**
 * The visited hosts, most visited first; select loads one. Its menu clears the list.
 */
public final class HistoryPage extends BaseForm {
    private static final int CLEAR = 44;

    public HistoryPage(short x, short y, short w, short h) {
        super(x, y, w, h, "Visited");
    }

    void buildItems() {
        // The menu holds only Clear; consumesKey returns false for every other action.
        optionsMenu = new PopupMenu(null, null);
        optionsMenu.addItem(new MenuItem("Clear", app.optMenu, optionsMenu, CLEAR));
    }

    public final void onEnter() {
        disposeItems();
        Vector hosts = ViewUtils.topAutoUrls((byte) 100);
        for (int i = 0; i < hosts.size(); i++) {
            String host = ((Domain) hosts.elementAt(i)).getDisplayHost();
            contentPanel.addItem(new FocusTarget(scene, 20, cursorY, 0x800000, 0, host, "http://" + host, null, ViewUtils.randomInt()));
            cursorY += rowHeight;
        }
        scrollToCursor();
    }

    public final void onExit() {
    }

    public final byte getPageType() {
        return 3;
    }

    public final String getTitle() {
        return "";
    }

    public final boolean consumesKey(int action) {
        if (action != CLEAR) {
            return false;
        }
        // Clearing must come before onEnter, which reads the store again.
        EvdeNix.instance().getAutoUrl().clear();
        onEnter();
        return true;
    }
}
