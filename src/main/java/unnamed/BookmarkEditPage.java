package unnamed;

import evdenix.BookmarkStore;
import evdenix.StringPair;

/**
 * The form for a bookmark's title and address. Save stores it first in the parent page's list
 * (the bookmarks when there is no parent) and goes back; Cancel goes back.
 */
public final class BookmarkEditPage extends BaseForm implements Listener {
    private BookmarksPage parent;
    private String label, url;
    private ToggleField titleField, urlField, saveButton;

    public BookmarkEditPage(BookmarksPage parent, short x, short y, short w, short h, String label, String url) {
        super(x, y, w, h, "Bookmark");
        this.parent = parent;
        // Nulls become empty strings, so the match in handle never compares against null.
        this.label = label == null ? "" : label;
        this.url = url == null ? "" : url;
    }

    /**
     * Items are built in onEnter instead, each time the page shows.
     */
    void buildItems() {
    }

    public final void onEnter() {
        // Cleared first since onEnter runs on every showing; otherwise the items would double.
        disposeItems();
        short width = (short) (getViewWidth() - 20);
        contentPanel.addItem(new Label(10, cursorY, 0xFFFFFF, 1, "Title"));
        cursorY += 4;
        titleField = new ToggleField(scene, 10, cursorY, width, rowHeight, (byte) 0, label, null);
        contentPanel.addItem(titleField);
        // Two rows down: the field's row plus a gap before the next label.
        cursorY += rowHeight * 2;
        contentPanel.addItem(new Label(10, cursorY, 0xFFFFFF, 1, "Address"));
        cursorY += 4;
        urlField = new ToggleField(scene, 10, cursorY, width, rowHeight, (byte) 0, url, null);
        contentPanel.addItem(urlField);
        cursorY += rowHeight + 10;
        // Each button is half the width less 5, 10 apart: width 156 gives 73 wide at x 10 and 93.
        saveButton = new ToggleField(scene, 10, cursorY, width / 2 - 5, rowHeight, (byte) 14, "Save", null);
        saveButton.setListener(this);
        contentPanel.addItem(saveButton);
        ToggleField cancel = new ToggleField(scene, 15 + width / 2, cursorY, width / 2 - 5, rowHeight, (byte) 14, "Cancel", null);
        cancel.setListener(this);
        contentPanel.addItem(cancel);
        cursorY += rowHeight;
        scrollToCursor();
    }

    public final void onExit() {
    }

    public final byte getPageType() {
        return 7;
    }

    public final String getTitle() {
        return "";
    }

    /** Save replaces the entry with the address the form started with, or adds one at the top. */
    public final void handle(ToggleField button) {
        if (button == saveButton) {
            // With a parent its loaded list is edited, so the change shows on return; otherwise
            // the store is loaded here.
            BookmarkStore store = parent != null ? parent.bookmarks : new BookmarkStore("bookmarks");
            if (parent == null) {
                store.load();
            }
            StringPair entry = new StringPair(titleField.getValue(), urlField.getValue());
            int i = 0;
            // Matched on the address the form opened with, not the edited one; only the first
            // match is replaced.
            while (i < store.bookmarks.size() && !((StringPair) store.bookmarks.elementAt(i)).value.equals(url)) {
                i++;
            }
            if (i < store.bookmarks.size()) {
                store.bookmarks.setElementAt(entry, i);
            } else {
                // A new entry goes to the top of the list.
                store.bookmarks.insertElementAt(entry, 0);
            }
            store.save();
        }
        // Goes back for Cancel as well as Save.
        app.goBack(true);
    }
}
