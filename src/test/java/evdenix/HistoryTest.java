package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppController;
import unnamed.ChoiceField;
import unnamed.Label;
import unnamed.ListNode;
import unnamed.Page;
import unnamed.Scene;
import unnamed.ToggleField;

public class HistoryTest {
    private EvdeNix midlet;
    private AppController app;

    @Before
    public void setUp() throws Exception {
        midlet = Device.home();
        app = AppController.getInstance();
    }

    /** The texts of a page's labels, one a line. */
    static String texts(Scene scene) {
        // Only Label nodes count, each on its own line, so assertions can match several
        // consecutive lines at once.
        StringBuffer all = new StringBuffer();
        for (ListNode g = scene.getInner(); g != null; g = g.getSibling()) {
            for (ListNode n = g.getInner(); n != null; n = n.getSibling()) {
                if (n instanceof Label) {
                    all.append(((Label) n).text).append('\n');
                }
            }
        }
        return all.toString();
    }

    Link entry() {
        // Returns the Link at position, which callers use only after a load has made position at
        // least 0.
        return (Link) midlet.m_historyStack.entries.elementAt(midlet.m_historyStack.position);
    }

    @Test
    public void historyFlipsBackAndForwardAndReloadsAGoneScene() throws Exception {
        Device.load("www.google.com", "http://www.google.com/");
        Device.load("www.example.com", "http://www.example.com/");
        // History > Back
        Device.press(Device.SOFT1, Device.DOWN, Device.DOWN, Device.RIGHT, Device.SELECT);
        // The type is checked straight after the key, since Back first shows a page of type 8 and
        // only afterwards returns to the page view.
        assertEquals(8, app.getCurrentPage().getPageType());
        Device.waitFor(() -> app.getCurrentPage() == midlet.m_pageView);
        assertEquals("http://www.google.com/", midlet.m_pageView.scene.url);
        assertEquals("http://www.google.com/", entry().url);
        // Back is disabled at the first page: the menu item does nothing
        Device.press(Device.SOFT1, Device.DOWN, Device.DOWN, Device.RIGHT, Device.SELECT);
        // Staying on the page view shows the second Back was ignored rather than opening the type
        // 8 page again.
        assertEquals(midlet.m_pageView, app.getCurrentPage());
        // the right soft key flips; right moves forward, to a page whose scene is gone
        ((Link) midlet.m_historyStack.entries.elementAt(1)).scene = null;
        Device.press(Device.SOFT2, Device.RIGHT);
        // the flipper's timer moves the position before it builds the page it shows
        Device.waitFor(() -> midlet.m_historyStack.position == 1 && app.getCurrentPage().getPageType() == 8
                && app.getCurrentPage().scene != null && texts(app.getCurrentPage().scene).contains("Example Domain"));
        // The rebuilt page counts only once the reload ends and its scene is the one stored at the
        // history position.
        Device.loaded("http://www.example.com/");
        // a scene with no address is left out of the history
        int entries = midlet.m_historyStack.entries.size();
        // A freshly made Scene has no url, so push must skip it and the count stays the same.
        midlet.m_historyStack.push(new Scene(midlet.m_pageView), null);
        assertEquals(entries, midlet.m_historyStack.entries.size());
    }

    @Test
    public void findTextHighlightsStepsAndLeavesTheCursorOnTheMatch() throws Exception {
        Scene page = Device.load("www.example.com", "http://www.example.com/");
        // Tools > Find text, then "blue"
        Device.press(Device.SOFT1, Device.UP, Device.UP, Device.RIGHT, Device.DOWN, Device.SELECT);
        // Multi-tap letters: 2 twice gives b, 5 three times gives l, 8 twice gives u and 3 twice
        // gives e.
        Device.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM5, Canvas.KEY_NUM8,
                Canvas.KEY_NUM8, Canvas.KEY_NUM3, Canvas.KEY_NUM3);
        Label match = (Label) Device.find(page, Label.class, "Blue");
        // Selection bounds are inclusive, so "Blue" at the label's start spans 0 to 3.
        assertEquals(0, match.getSelectionStart());
        assertEquals(3, match.getSelectionEnd());
        // A scroll offset above zero shows that the view moved down to the match.
        assertTrue(midlet.m_pageView.getScrollY() > 0);
        // no other match: Find next says so
        Device.press(Device.SOFT1);
        // While the bar is open SOFT1 finds the next match, and with no second "blue" it shows the
        // status message.
        assertTrue(app.status.isShowing());
        // Menu > Cancel leaves with the cursor on the match
        Device.press(Device.SOFT2, Device.DOWN, Device.SELECT);
        // Leaving puts the cursor on the match's row and clears the highlight, with -1 meaning no
        // selection.
        assertEquals(match.getY(), app.getNavigator().getCursorY());
        assertEquals(-1, match.getSelectionStart());
        // "issip" is found where it begins, inside the run "issis" that fails at its last letter
        page = Device.load("mississippi.example", "http://mississippi.example/");
        Device.press(Device.SOFT1, Device.UP, Device.UP, Device.RIGHT, Device.DOWN, Device.SELECT);
        // Multi-tap spells issip: 4 three times for i, then 7 four times for s. RIGHT ends that
        // letter so the next s on the same key starts fresh, then come 7 four times, 4 three times
        // and 7 once for p.
        Device.press(Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7,
                Canvas.KEY_NUM7, Device.RIGHT, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7,
                Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM4, Canvas.KEY_NUM7);
        match = (Label) Device.find(page, Label.class, "http://mississippi");
        int start = match.getSelectionStart(), end = match.getSelectionEnd();
        // a page that arrives while the bar is open: Find next searches it, from the old match
        Device.load("www.example.com", "http://www.example.com/");
        RuntimeException[] thrown = { null };
        // The key goes to the app directly and any RuntimeException is kept, since one thrown on
        // the event thread would not reach this test thread.
        Device.serially(() -> {
            try {
                app.keyPressed(Device.SOFT1);
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        assertEquals(null, thrown[0]);
        Device.press(Device.SOFT2, Device.DOWN, Device.SELECT);
        assertEquals(11, start);
        assertEquals(15, end);
    }

    @Test
    public void pageInfoDescribesThePageInView() throws Exception {
        // Type 9, opened before this test loads anything, must report that no page is loaded.
        Device.serially(() -> app.openPage(ViewUtils.createViewByType((byte) 9), true));
        assertTrue(texts(app.getCurrentPage().scene).contains("No page loaded"));
        Device.load("news.google.com", "http://news.google.com/");
        // Tools > Page Info
        Device.press(Device.SOFT1, Device.UP, Device.UP, Device.RIGHT, Device.UP, Device.UP, Device.SELECT);
        String info = texts(app.getCurrentPage().scene);
        assertEquals(9, app.getCurrentPage().getPageType());
        // The expected size is read from app.m_contentLength, the length of the answer the client
        // received, rather than being fixed.
        assertTrue(info, info.contains("Title: Google News\nAddress: http://news.google.com/\nSize: " + app.m_contentLength + " bytes"));
        // The news page's two feeds are listed by title, each indented two spaces, and the traffic
        // line must equal the settings' running total.
        assertTrue(info, info.contains("Feeds found: 2\n  Top stories\n  Sport\nSent and received: " + midlet.m_settings.trafficBytes));
    }

    @Test
    public void preferencesAreSavedAndLoaded() throws Exception {
        // Tools > Preferences
        Device.press(Device.SOFT1, Device.UP, Device.UP, Device.RIGHT, Device.UP, Device.SELECT);
        Page prefs = app.getCurrentPage();
        assertEquals(5, prefs.getPageType());
        ChoiceField engine = (ChoiceField) FormTest.nth(prefs.scene, ChoiceField.class, 0);
        assertEquals(0, engine.getUid()); // the id the settings page gives it
        Device.pointAt(engine);
        Device.press(Device.SELECT);
        ((List) Device.current(List.class)).setSelectedIndex(1, true);
        // The chosen index 1 becomes the engine value that the stored settings must read back.
        Device.command("OK");
        Device.current(AppController.class);
        // The second toggle field of the preferences page is flipped once before saving.
        Device.pointAt((ToggleField) FormTest.nth(prefs.scene, ToggleField.class, 1));
        Device.press(Device.SELECT);
        // The Save button is found by its value rather than by position.
        Device.pointAt(Device.field(prefs.scene, "Save"));
        Device.press(Device.SELECT);
        // A new Settings reads from storage, so these values prove that Save wrote them.
        Settings stored = new Settings();
        stored.load();
        assertEquals(1, stored.searchEngine);
        assertTrue(stored.zoomOutNewPages);
        assertTrue(stored.feedsNotice);
        assertFalse(stored.fullScreen);
    }

    @Test
    public void exitSavesTheVisitedHostsAndTheSettings() throws Exception {
        Device.load("www.example.com", "http://www.example.com/");
        // Set directly with no Save, so only the exit path can put 2 into storage.
        midlet.m_settings.searchEngine = 2;
        Device.press(Device.SOFT1, Device.UP, Device.SELECT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EvdeNix);
        Owner hosts = new Owner();
        hosts.load();
        assertEquals("www.example.com", hosts.completeUrl("www.exa"));
        Settings stored = new Settings();
        stored.load();
        assertEquals(2, stored.searchEngine);
    }
}
