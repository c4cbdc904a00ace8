package unnamed;

import evdenix.BookmarkStore;
import evdenix.MenuItem;
import evdenix.PopupMenu;
import evdenix.StringPair;
import evdenix.ViewUtils;

/**
 * The bookmarks: select loads an entry. Its menu logs in and syncs the list with the server, and
 * adds or edits an entry.
 */
public class BookmarksPage extends BaseForm {
    /**
     * Action ids that come back through app.optMenu to consumesKey.
     */
    protected static final int SYNC = 40, ADD = 41, EDIT = 42;

    public BookmarkStore bookmarks;
    /** 2: the log-in form was confirmed, sync when the page shows again. */
    public byte pendingAction = 0;

    public BookmarksPage(short x, short y, short w, short h) {
        this(x, y, w, h, "Bookmarks", "bookmarks");
    }

    protected BookmarksPage(short x, short y, short w, short h, String title, String store) {
        super(x, y, w, h, title);
        bookmarks = new BookmarkStore(store);
        bookmarks.load();
    }

    void buildItems() {
        optionsMenu = new PopupMenu(null, null);
        optionsMenu.addItem(new MenuItem("Sync", app.optMenu, optionsMenu, SYNC));
        optionsMenu.addItem(new MenuItem("Add", app.optMenu, optionsMenu, ADD));
        optionsMenu.addItem(new MenuItem("Edit", app.optMenu, optionsMenu, EDIT));
    }

    public void onEnter() {
        disposeItems();
        for (int i = 0; i < bookmarks.bookmarks.size(); i++) {
            StringPair entry = (StringPair) bookmarks.bookmarks.elementAt(i);
            // One row per entry, showing the title and carrying the address.
            FocusTarget item = new FocusTarget(scene, 20, cursorY, 0x800000, 0, entry.key, entry.value, null, ViewUtils.randomInt());
            item.setListener(this);
            contentPanel.addItem(item);
            cursorY += rowHeight;
        }
        scrollToCursor();
        if (pendingAction == 2) {
            // Cleared before the upload so entering again during it does not start a second one.
            pendingAction = 0;
            new SyncRequest(this).uploadBookmarks();
        }
    }

    public void onExit() {
    }

    public byte getPageType() {
        return 1;
    }

    public String getTitle() {
        return "";
    }

    public boolean consumesKey(int action) {
        short w = getViewWidth(), h = getViewHeight();
        if (action == SYNC) {
            // Sync asks for the log-in first; the upload runs when this page is entered again with
            // pendingAction 2.
            LoginScreen login = new LoginScreen(this, (short) 0, (short) 0, w, h);
            login.buildLayout();
            app.openPage(login, true);
        } else if (action == ADD || (action == EDIT && activeItem != null)) {
            BookmarkEditPage edit = new BookmarkEditPage(this, (short) 0, (short) 0, w, h,
                    action == ADD ? "" : activeItem.text, action == ADD ? "http://" : activeItem.getUrl());
            edit.buildLayout();
            app.openPage(edit, true);
        } else {
            // Edit with nothing focused still counts as consumed; other actions do not.
            return action == EDIT;
        }
        return true;
    }

    /** The sync's answer: the list that came back is shown, a failure or refusal keeps the list. */
    public void onResponse(byte state, boolean push, byte[] data) {
        // State 1 is success and 3 cancelled; anything else is a failure. Success rebuilds the
        // rows from bookmarks.
        if (state == 1) {
            app.status.showMessage("Sync done", (short) 2000);
            onEnter();
        } else {
            app.status.showMessage(state == 3 ? "Sync cancelled" : "Sync failed", (short) 3000);
        }
    }
}
