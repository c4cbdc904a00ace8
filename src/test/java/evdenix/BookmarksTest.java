/*
 * Drives the app through a simulated device to check the bookmark, feed, sync and visited-host
 * pages. Each test starts from the midlet set up in setUp, moves the cursor onto targets found by
 * their text, presses keys, then checks page types (1 bookmarks, 2 feeds, 3 visited, 6 log-in, 7
 * add-bookmark form) and the stores behind them. Steps that use the network are awaited with
 * waitFor until the expected state shows and the network controller is no longer busy.
 */
package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppController;
import unnamed.BookmarksPage;
import unnamed.FocusTarget;
import unnamed.Page;
import unnamed.ToggleField;

public class BookmarksTest {
    private EvdeNix midlet;
    private AppController app;

    @Before
    public void setUp() throws Exception {
        midlet = Device.home();
        app = AppController.getInstance();
    }

    /** Selects the home page's entry of the given text, or a page's. */
    void choose(String text) throws Exception {
        // The cursor is put on the target and select pressed, which Page.onKey routes to the item
        // under the cursor.
        Device.pointAt((FocusTarget) Device.find(app.getCurrentPage().scene, FocusTarget.class, text));
        Device.press(Device.SELECT);
    }

    @Test
    public void bookmarksPageListsTheStoreAndLoadsAnEntry() throws Exception {
        choose("[Bookmarks]");
        BookmarksPage page = (BookmarksPage) app.getCurrentPage();
        assertEquals(1, page.getPageType());
        BookmarkStore stored = new BookmarkStore("bookmarks");
        stored.load();
        // The page's list must match a fresh load of the same store, which must hold at least 13
        // entries.
        assertEquals(stored.bookmarks.size(), page.bookmarks.bookmarks.size());
        assertTrue(page.bookmarks.bookmarks.size() >= 13);
        // Selecting a bookmark must load its address into the page view.
        choose("Yahoo!");
        Device.loaded("http://www.yahoo.com/");
    }

    @Test
    public void addBookmarkFromAPageShowsOnTheHomePage() throws Exception {
        Device.load("www.example.com", "http://www.example.com/");
        // Tools > Add bookmark
        Device.press(Device.SOFT1, Device.UP, Device.UP, Device.RIGHT, Device.DOWN, Device.DOWN, Device.SELECT);
        // Saving the form must return to the page view and put the page's title and address at the
        // top of the home bookmarks.
        assertEquals(7, app.getCurrentPage().getPageType());
        Page form = app.getCurrentPage();
        Device.pointAt((ToggleField) Device.field(form.scene, "Save"));
        Device.press(Device.SELECT);
        assertEquals(midlet.m_pageView, app.getCurrentPage());
        StringPair top = (StringPair) midlet.getTopBookmarks().elementAt(0);
        assertEquals("Example Domain", top.key);
        assertEquals("http://www.example.com/", top.value);
    }

    @Test
    public void addBookmarkWithNoSceneInViewOpensABlankForm() throws Exception {
        // the page view holds no scene while a history entry whose scene was let go loads again
        Device.serially(() -> {
            // Opening the page view comes first so that clearing its scene affects the page then
            // shown; the form must still open with its empty-named field, and Cancel leaves it.
            app.openPage(midlet.m_pageView, true);
            midlet.m_pageView.setScene(null);
        });
        Device.press(Device.SOFT1, Device.UP, Device.UP, Device.RIGHT, Device.DOWN, Device.DOWN, Device.SELECT);
        assertEquals(7, app.getCurrentPage().getPageType());
        assertTrue(Device.field(app.getCurrentPage().scene, "") != null);
        Device.pointAt((ToggleField) Device.field(app.getCurrentPage().scene, "Cancel"));
        Device.press(Device.SELECT);
    }

    /** Another device's sync of user ann: the stand-in then holds one more entry for her. */
    static void seed(String password, String url, String title) throws Exception {
        // The server must answer 200, so a failed seed stops the test before any sync is tried.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example:8443/api/sync?t=b").openConnection();
        c.setDoOutput(true);
        new DataOutputStream(c.getOutputStream()).writeUTF("|||ann||||||" + password + "||||||" + url + "||||||" + title + "|||");
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void logInAndSyncShowsTheMergedListAndAFailureKeepsIt() throws Exception {
        seed("pw", "http://www.other.example/", "From the other phone");
        choose("[Bookmarks]");
        BookmarksPage page = (BookmarksPage) app.getCurrentPage();
        // The size is taken before syncing so the merged list can be checked to grow by exactly
        // the seeded entry.
        int before = page.bookmarks.bookmarks.size();
        // the bookmarks page's menu: Sync opens the log-in form
        Device.press(Device.SOFT1, Device.SELECT);
        Page login = app.getCurrentPage();
        assertEquals(6, login.getPageType());
        // The log-in fields are set directly inside serially rather than typed key by key.
        Device.serially(() -> {
            ((ToggleField) Device.field(login.scene, "username")).setValue("ann");
            ((ToggleField) Device.field(login.scene, "")).setValue("pw");
        });
        Device.pointAt((ToggleField) Device.field(login.scene, "Sync"));
        Device.press(Device.SELECT);
        // The sync must add the seeded entry, leave the network idle and stay on the bookmarks
        // page, which lists the new title.
        Device.waitFor(() -> page.bookmarks.bookmarks.size() == before + 1 && !midlet.m_networkController.busy);
        assertEquals(page, app.getCurrentPage());
        assertTrue(Device.find(page.scene, FocusTarget.class, "From the other phone") != null);
        // a refused sign-in keeps the list
        Device.press(Device.SOFT1, Device.SELECT);
        Page again = app.getCurrentPage();
        Device.serially(() -> ((ToggleField) Device.field(again.scene, "pw")).setValue("wrong"));
        Device.pointAt((ToggleField) Device.field(again.scene, "Sync"));
        Device.press(Device.SELECT);
        // The wrong password is still stored in settings; after it, a status message must show and
        // the list must keep its merged size.
        Device.waitFor(() -> "wrong".equals(midlet.m_settings.password) && !midlet.m_networkController.busy);
        Device.waitFor(() -> app.status.isShowing());
        assertEquals(before + 1, page.bookmarks.bookmarks.size());
    }

    @Test
    public void feedsPageAddsTheFeedsFoundAndKeepsTheHomeBookmarks() throws Exception {
        Device.load("news.google.com", "http://news.google.com/");
        // The first home bookmark is kept to check that adding feeds leaves the home bookmarks
        // untouched.
        Object homeFirst = midlet.getTopBookmarks().elementAt(0);
        // View > Feeds, then its menu's last item: Add found feeds
        Device.press(Device.SOFT2, Device.SOFT1, Device.DOWN, Device.RIGHT, Device.DOWN, Device.DOWN, Device.SELECT);
        BookmarksPage feeds = (BookmarksPage) app.getCurrentPage();
        assertEquals(2, feeds.getPageType());
        int before = feeds.bookmarks.bookmarks.size();
        Device.press(Device.SOFT1, Device.UP, Device.SELECT);
        // The loaded page must list two feeds not yet stored, so the list grows by two and one row
        // is titled Sport; selecting it loads its feed address.
        assertEquals(before + 2, feeds.bookmarks.bookmarks.size());
        assertTrue(Device.find(feeds.scene, FocusTarget.class, "Sport") != null);
        assertEquals(homeFirst, midlet.getTopBookmarks().elementAt(0));
        choose("Sport");
        Device.loaded("http://news.google.com/news?topic=s&output=rss");
    }

    @Test
    public void visitedPageListsHostsMostVisitedFirstAndClears() throws Exception {
        Device.load("www.example.com", "http://www.example.com/");
        // The same page is loaded twice so its host gains priority in the visited store.
        Device.load("www.example.com", "http://www.example.com/");
        // A view of type 0 is opened directly, and the visited page is reached through its entry.
        Device.serially(() -> app.openPage(ViewUtils.createViewByType((byte) 0), true));
        choose("[ Lich Su ]");
        Page visited = app.getCurrentPage();
        assertEquals(3, visited.getPageType());
        FocusTarget top = (FocusTarget) Device.find(visited.scene, FocusTarget.class, null);
        int most = 0;
        Domain shown = null;
        for (int i = 0; i < midlet.getAutoUrl().entries.size(); i++) {
            Domain d = (Domain) midlet.getAutoUrl().entries.elementAt(i);
            most = Math.max(most, d.priority);
            // shown ends as the store entry whose display host matches the first row's text, whose
            // priority must be the highest.
            shown = d.getDisplayHost().equals(top.text) ? d : shown;
        }
        assertEquals(most, shown.priority);
        assertTrue(most >= 3);
        choose("www.example.com");
        Device.loaded("http://www.example.com/");
        // Reopening the visited page and choosing its menu's Clear must empty the store and leave
        // no row.
        Device.serially(() -> app.openPage(ViewUtils.createViewByType((byte) 3), true));
        Device.press(Device.SOFT1, Device.SELECT);
        assertEquals(0, midlet.getAutoUrl().entries.size());
        assertEquals(null, Device.find(app.getCurrentPage().scene, FocusTarget.class, null));
    }
}
