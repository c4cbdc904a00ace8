/*
 * Extends the bookmarks page with an action that copies the feeds of the scene shown in the page
 * view into this page's bookmark list. consumesKey handles only that action and passes every other
 * one to the bookmarks page. After adding, it saves the store, shows how many were added for two
 * seconds and calls onEnter so the list is rebuilt with the new entries.
 */
package unnamed;

import evdenix.EvdeNix;
import evdenix.MenuItem;
import evdenix.OptionEntry;
import evdenix.StringPair;

/**
 * The feeds: the bookmarks page over the "feeds" store. It can also add the feeds found on the
 * page in view.
 */
public final class FeedsPage extends BookmarksPage {
    /**
     * consumesKey checks this number before the bookmarks page sees the action, so the bookmarks
     * page never receives this action number.
     */
    private static final int ADD_FOUND = 43;

    public FeedsPage(short x, short y, short w, short h) {
        super(x, y, w, h, "Feeds", "feeds");
    }

    void buildItems() {
        super.buildItems();
        optionsMenu.addItem(new MenuItem("Add found feeds", app.optMenu, optionsMenu, ADD_FOUND));
    }

    public byte getPageType() {
        return 2;
    }

    public boolean consumesKey(int action) {
        if (action != ADD_FOUND) {
            return super.consumesKey(action);
        }
        Scene page = EvdeNix.instance().m_pageView.scene;
        OptionList found = page == null ? null : page.getFeeds();
        int added = 0;
        // The null check sits in the loop guard, so a page with no feed list adds nothing but
        // still saves and reports 0 feeds added.
        for (int i = 0; found != null && i < found.size(); i++) {
            OptionEntry feed = found.getEntry(i);
            boolean known = false;
            // The inner loop also sees entries added earlier in this loop, so a feed listed twice
            // on one page is added once.
            for (int j = 0; j < bookmarks.bookmarks.size(); j++) {
                known |= ((StringPair) bookmarks.bookmarks.elementAt(j)).value.equals(feed.url);
            }
            if (!known) {
                bookmarks.bookmarks.addElement(new StringPair(feed.title, feed.url));
                added++;
            }
        }
        bookmarks.save();
        app.status.showMessage(added + " feeds added", (short) 2000);
        onEnter();
        return true;
    }
}
