package evdenix;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.RequestWorker;

/**
 * The MIDlet: holds the program's shared state and starts the browser on its home page.
 */
public final class EvdeNix extends MIDlet {
    /**
     * Set by the constructor, so instance() is null until the MIDlet exists.
     */
    private static EvdeNix instance = null;

    public Settings m_settings;
    public unnamed.Owner m_pageView;
    public Source m_historyStack;
    public RequestWorker m_networkController;
    public Vector m_top5bookmarks;
    public Random m_random;

    private Owner m_autoUrl;
    private Image m_blankPageIcon;
    /**
     * startApp runs again after every pause; this keeps the build to the first call.
     */
    private boolean m_started = false;

    public EvdeNix() {
        instance = this;
    }

    public static EvdeNix instance() {
        return instance;
    }

    /**
     * The first call builds everything and opens the home page; later calls only show the canvas
     * again.
     */
    protected final void startApp() {
        if (m_started) {
            Display.getDisplay(this).setCurrent(AppController.getInstance());
            return;
        }
        m_started = true;
        AppContext.getInstance().initDisplay(this);
        m_settings = new Settings();
        m_settings.load();
        m_historyStack = new Source();
        m_autoUrl = new Owner();
        m_autoUrl.load();
        m_top5bookmarks = new Vector(5);
        m_networkController = new RequestWorker();
        AppController app = new AppController();
        // The page view is sized to the canvas's back buffer, so the canvas must be built first.
        Image buffer = app.getBackBuffer();
        m_pageView = new unnamed.Owner((short) 0, (short) 0, (short) buffer.getWidth(), (short) buffer.getHeight());
        m_pageView.buildLayout();
        // The canvas is made current before the home page is opened on it.
        Display.getDisplay(this).setCurrent(app);
        app.openPage(ViewUtils.createViewByType((byte) 0), true);
    }

    protected final void pauseApp() {
    }

    /** Saves the visited hosts and the settings. */
    protected final void destroyApp(boolean unconditional) {
        // Nothing is saved on pause; this is the only place both are written.
        m_autoUrl.save();
        m_settings.save();
    }

    public final Owner getAutoUrl() {
        return m_autoUrl;
    }

    /** The first five bookmarks, read from the "bookmarks" store on first use. */
    public final Vector getTopBookmarks() {
        // Empty means not yet read, so with no bookmarks stored the store is read again on every
        // call.
        if (m_top5bookmarks.isEmpty()) {
            BookmarkStore store = new BookmarkStore("bookmarks");
            store.load();
            // At most five entries, in store order.
            for (int i = 0; i < store.bookmarks.size() && i < 5; i++) {
                m_top5bookmarks.addElement(store.bookmarks.elementAt(i));
            }
        }
        return m_top5bookmarks;
    }

    public final Image getBlankPageIcon() {
        // A failed load leaves null and is tried again on the next call.
        if (m_blankPageIcon == null) {
            try {
                m_blankPageIcon = Image.createImage("/evdenix/res/blank.png");
            } catch (Exception e) {
            }
        }
        return m_blankPageIcon;
    }

    /**
     * Frees memory after an OutOfMemoryError: the decoded images of the history entries other
     * than the current one are released, then the collector runs.
     */
    public final void collectMemory(int bytes) {
        // The current entry keeps its images so the page on screen can still draw.
        for (int i = 0; i < m_historyStack.entries.size(); i++) {
            Link link = (Link) m_historyStack.entries.elementAt(i);
            if (i != m_historyStack.position && link.scene != null) {
                link.scene.getCache().releaseImages();
            }
        }
        System.gc();
    }
}
