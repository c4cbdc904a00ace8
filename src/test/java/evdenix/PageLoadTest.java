/*
 * Drives the browser end to end with simulated key presses and checks the resulting page, history,
 * scroll, zoom and drawing state. setUp takes the midlet from Device.home() and the AppController
 * instance, whose page stack, renderer, navigator and back buffer the assertions read. Loads go
 * through Device helpers. Asynchronous effects such as image fetches, rendering and network
 * completion are awaited with waitFor before anything is asserted. Two helpers read pixels back
 * from offscreen Images, so drawing can be checked row by row or point by point.
 */
package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ImageNode;
import unnamed.LinkIndex;
import unnamed.ObstacleMap;
import unnamed.Page;
import unnamed.Rect;
import unnamed.Scene;
import unnamed.ScrollBar;

public class PageLoadTest {
    /**
     * Both fields are reassigned before every test, so each test sees the instances current at its
     * own start.
     */
    private EvdeNix midlet;
    private AppController app;

    @Before
    public void setUp() throws Exception {
        midlet = Device.home();
        app = AppController.getInstance();
    }

    @Test
    public void goToCompletesAVisitedHostAndLoadsIt() throws Exception {
        // Opens the menu with the left soft key and types only a prefix on the number keys; the
        // second SOFT1 press must then load the completed Google address.
        Device.press(Device.SOFT1, Device.SELECT, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        Device.press(Device.SOFT1);
        Device.loaded("http://www.google.com/");
        assertEquals(midlet.m_pageView, app.getCurrentPage());
        // The page stack's top byte is 4 after a load, while StartTest expects 0 for the home page
        // on a fresh start.
        assertEquals((byte) 4, ((Byte) app.pageStack.lastElement()).byteValue());
        // The length recorded by the controller must match the scene's and be positive, which
        // shows a page body actually arrived.
        assertEquals(app.m_contentLength, midlet.m_pageView.scene.contentLength);
        assertTrue(app.m_contentLength > 0);
        // visited: the host is counted, and the page is in the history
        assertEquals("www.google.com", midlet.getAutoUrl().completeUrl("www.goo"));
        // The entry at the history's current position is the page just loaded.
        Source history = midlet.m_historyStack;
        assertEquals("http://www.google.com/", ((Link) history.entries.elementAt(history.position)).url);
    }

    @Test
    public void selectFollowsLinksAndHomeEntries() throws Exception {
        // the home page's first bookmark is Google
        Device.press(Device.DOWN, Device.DOWN, Device.SELECT);
        Device.loaded("http://www.google.com/");
        // Loads a second page on top of Google, so the history holds two entries before the link
        // is followed.
        Scene example = Device.load("www.example.com", "http://www.example.com/");
        ImageNode image = (ImageNode) Device.find(example, ImageNode.class, null);
        // Waits until the image node's picture is decoded, so the link is followed only after
        // image loading has settled.
        Device.waitFor(() -> image.cachedImage.getImage() != null);
        // The null third argument of the earlier find matches any ImageNode; here the LinkIndex is
        // picked out by its label text.
        Device.pointAt((LinkIndex) Device.find(example, LinkIndex.class, "Back to Google"));
        Device.press(Device.SELECT);
        Device.loaded("http://www.google.com/");
        Source history = midlet.m_historyStack;
        assertEquals("http://www.google.com/", ((Link) history.entries.elementAt(history.position)).url);
        // Following the link pushes a new entry, so example.com sits one position below the
        // current one.
        assertEquals("http://www.example.com/", ((Link) history.entries.elementAt(history.position - 1)).url);
    }

    @Test
    public void reloadLoadsTheCurrentPageAgain() throws Exception {
        Scene first = Device.load("www.google.com", "http://www.google.com/");
        // Tools > Reload
        Device.press(Device.SOFT1, Device.UP, Device.UP, Device.RIGHT, Device.SELECT);
        // Waits for both a replaced scene and an idle network controller, so the URL check reads
        // the reloaded page rather than the old scene object.
        Device.waitFor(() -> midlet.m_pageView.scene != first && !midlet.m_networkController.busy);
        assertEquals("http://www.google.com/", midlet.m_pageView.scene.url);
    }

    @Test
    public void pageKeysScrollZoomRoamTurnAndHelp() throws Exception {
        Page view = midlet.m_pageView;
        Device.load("www.example.com", "http://www.example.com/");
        // the arrows focus the links under the cursor, then move the view
        Device.press(Device.DOWN, Device.DOWN);
        assertTrue(view.scene.getFocus() instanceof LinkIndex);
        Device.press(Device.DOWN, Device.DOWN, Device.DOWN, Device.DOWN);
        // Further DOWN presses scroll the view once no link is left under the cursor.
        Device.waitFor(() -> view.getScrollY() > 0);
        Device.waitFor(() -> app.getRenderer().isEnabled());
        // Resets the board to the origin on the serial queue before the number-key checks, so each
        // scroll assertion starts from a known position.
        Device.serially(() -> app.getNavigator().scrollBoard((short) 0, (short) 0));
        Device.press(Canvas.KEY_NUM8);
        assertTrue(view.getScrollY() > 0);
        Device.press(Canvas.KEY_NUM2);
        assertEquals(0, view.getScrollY());
        Device.press(Canvas.KEY_NUM6);
        assertTrue(view.getScrollX() > 200);
        // paging on at the right end stops where the page's right edge meets the view's
        Device.press(Canvas.KEY_NUM6);
        // Clamped at the right end: for example, with content 480 wide and a 240-wide view,
        // scrollX stops at 240.
        assertEquals(view.scene.contentWidth - view.getViewWidth(), view.getScrollX());
        Device.press(Canvas.KEY_NUM4);
        assertEquals(0, view.getScrollX());
        Device.press(Canvas.KEY_NUM5);
        assertEquals(2, app.getRenderScale());
        // From 2, two more presses return to 1, so the 5 key is not a plain two-way toggle.
        Device.press(Canvas.KEY_NUM5, Canvas.KEY_NUM5);
        assertEquals(1, app.getRenderScale());
        boolean roaming = app.getNavigator().snapEnabled;
        Device.press(Canvas.KEY_NUM3);
        // Key 3 flips snapping and shows the status indicator in the same step.
        assertTrue(roaming != app.getNavigator().snapEnabled && app.status.isShowing());
        Device.press(Canvas.KEY_NUM0);
        assertTrue(midlet.m_settings.fullScreen);
        // While full screen is on the back buffer is 320 wide; a second 0 restores 240, and # then
        // opens the dialog awaited below.
        assertEquals(320, app.getBackBuffer().getWidth());
        Device.press(Canvas.KEY_NUM0, Canvas.KEY_POUND);
        assertEquals(240, app.getBackBuffer().getWidth());
        Device.waitFor(() -> app.getDialog().isExpanded());
    }

    /** The lowest row holding text of a label of the given height drawn at zoom 2. */
    static String lowestTextRow(int height) throws Exception {
        // Returns null when no row holds a black pixel; otherwise it returns the row as a string
        // with '#' for each black pixel and '.' for every other pixel.
        Image image = Image.createImage(80, 16);
        // Drawing runs through Device.serially, like the other UI calls in these tests.
        Device.serially(() -> {
            GraphicsWrapper g = new GraphicsWrapper(image.getGraphics());
            g.setScale(2);
            g.setColor(0);
            ViewUtils.drawTextBox("Example Domain", (short) 0, (short) 0, (short) 160, (short) height, g);
        });
        String lowest = null;
        int[] row = new int[80];
        for (int y = 0; y < 16; y++) {
            image.getRGB(row, 0, 80, 0, y, 80, 1);
            String s = "";
            for (int x = 0; x < 80; x++) {
                // The mask drops alpha, so only pure black counts as text; a new mutable MIDP
                // image starts white.
                s += (row[x] & 0xffffff) == 0 ? '#' : '.';
            }
            // Each row with any '#' overwrites the previous one, so the last such row wins.
            lowest = s.indexOf('#') >= 0 ? s : lowest;
        }
        return lowest;
    }

    @Test
    public void zoomedTextInABoxTallerThan16KeepsItsLowestRow() throws Exception {
        // a label as tall as a bigger phone's large font: its rows moved to 16 and below stay drawn
        assertEquals(lowestTextRow(17), lowestTextRow(24));
    }

    @Test
    public void feedPageNoticeAndJumpList() throws Exception {
        Scene feeds = Device.load("news.google.com", "http://news.google.com/");
        // The page announces two feeds, and its notice dialog expands on arrival.
        assertEquals(2, feeds.getFeeds().size());
        Device.waitFor(() -> app.getDialog().isExpanded());
        Device.press(Canvas.KEY_STAR);
        Device.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof List);
        List jump = (List) Display.getDisplay(midlet).getCurrent();
        // Star opens a jump list as the current Displayable; it holds four entries, the first
        // being the "Markets steady" headline.
        assertEquals(4, jump.size());
        assertTrue(jump.getString(0).startsWith("Markets steady"));
    }

    @Test
    public void focusOutlineAndTurnedScrollBarDrawWhereTheyBelong() throws Exception {
        Page page = app.getCurrentPage();
        Image image = Image.createImage(240, 320);
        // rectangle 0 crosses the middle of rectangle 1's top edge, which lies at y 28 once padded
        ObstacleMap map = new Scene(page).shadows;
        map.addRect(new Rect(50, 20, 20, 40));
        map.addRect(new Rect(10, 30, 100, 20));
        Device.serially(() -> map.draw(image.getGraphics()));
        // The screen position of the page origin is the page's screen offset plus the scaled,
        // negated scroll.
        int x = page.getScreenX() + page.toScreen(-page.getScrollX()), y = page.getScreenY() + page.toScreen(-page.getScrollY());
        // Columns 30 and 90 lie on rectangle 1's top edge on either side of rectangle 0's
        // crossing, so both stretches of the edge must be drawn blue.
        assertEquals(0x0000FF, pixel(image, x + 30, y + 28));
        assertEquals(0x0000FF, pixel(image, x + 90, y + 28));
        // a horizontal bar from left 20, turned: its track runs down column 0 from row 20, the thumb at its top
        ScrollBar bar = new ScrollBar(page, true, new Rect(20, app.getWidth() - 4, 200, 4));
        bar.setExtent(100, 400);
        Image turned = Image.createImage(240, 320);
        Device.serially(() -> {
            // Full screen is switched on only around the paint and restored inside the same serial
            // task, so other code sees the usual setting.
            midlet.m_settings.fullScreen = true;
            bar.paint(turned.getGraphics());
            midlet.m_settings.fullScreen = false;
        });
        // Row 10 lies above the track's start at row 20 and stays white; row 60 lies inside the
        // 200-long span and carries 0xCCCCFF.
        assertEquals(0xFFFFFF, pixel(turned, 0, 10));
        assertEquals(0xCCCCFF, pixel(turned, 0, 60));
    }

    /**
     * Reads one pixel and drops its alpha byte, so the values can be compared as plain 0xRRGGBB.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void rendererTakesAreasAgainOnceItFinished() throws Exception {
        TimerTask renderer = app.getCurrentPage().scene.getRenderer();
        // getMethod finds only public methods; setAccessible still lets them be invoked when the
        // renderer's class itself is not public.
        Method enqueue = renderer.getClass().getMethod("enqueue", Rect.class), isFinished = renderer.getClass().getMethod("isFinished");
        enqueue.setAccessible(true);
        isFinished.setAccessible(true);
        // BooleanSupplier cannot throw checked exceptions, so reflective failures are rethrown
        // unchecked.
        BooleanSupplier finished = () -> {
            try {
                return (Boolean) isFinished.invoke(renderer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        enqueue.invoke(renderer, new Rect(0, 0, 100, 50));
        Device.waitFor(finished);
        // The second area is queued only after the first has finished, which is the case the test
        // name covers.
        enqueue.invoke(renderer, new Rect(0, 50, 100, 50));
        Device.waitFor(finished);
    }
}
