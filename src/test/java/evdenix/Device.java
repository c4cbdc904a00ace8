package evdenix;

import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;
import org.microemu.app.Headless;

import unnamed.AppController;
import unnamed.ListNode;
import unnamed.Scene;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless device (one per test JVM), presses keys
 * on its event thread, and starts the stand-in server of stubs/ when a test needs it.
 */
public final class Device {
    /**
     * Negative codes, so they never clash with the positive Canvas.KEY_NUM codes the tests press
     * as well.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;
    /**
     * The PageServer process this JVM started; stays null when something else already answered on
     * 8080.
     */
    private static Process server;

    /**
     * Synchronized so two callers cannot boot the headless device twice. Once EvdeNix is current
     * the loop does nothing, so a later call only waits and returns the running instance.
     */
    public static synchronized EvdeNix start() throws Exception {
        // MicroEmulator's event queue can race with a repaint during the start: start again then.
        for (int i = 0; i < 3 && !(MIDletBridge.getCurrentMIDlet() instanceof EvdeNix); i++) {
            // Record stores live in memory, so what one test saves can be loaded again only within
            // this JVM; the screen is 240 by 320.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                    "evdenix.EvdeNix" });
        }
        // Ready means a current page exists, not only the controller; up to 10 s.
        waitFor(() -> AppController.getInstance() != null && AppController.getInstance().getCurrentPage() != null);
        return EvdeNix.instance();
    }

    /** Starts the server and the MIDlet, and shows the home page. */
    public static EvdeNix home() throws Exception {
        startServer();
        start();
        serially(() -> AppController.getInstance().openPage(ViewUtils.createViewByType((byte) 0), true));
        return EvdeNix.instance();
    }

    /** Presses and releases each key in turn on the device's event thread. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            // One serially call per key, so each press and release pair is fully handled on the
            // event thread before the next key and before the test looks at the result.
            serially(() -> {
                AppController.getInstance().keyPressed(key);
                AppController.getInstance().keyReleased(key);
            });
        }
    }

    /** Runs r on the device's event thread and waits for it. */
    public static void serially(Runnable r) throws Exception {
        // An array so the lambda can set it; it is also the monitor the two threads meet on.
        boolean[] done = { false };
        Display.getDisplay(EvdeNix.instance()).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            while (!done[0]) {
                // The timeout only makes the loop check again; there is no overall limit.
                done.wait(5000);
            }
        }
    }

    /** The screen shown now, once it is of the given class. */
    public static Displayable current(Class kind) throws InterruptedException {
        Display display = Display.getDisplay(EvdeNix.instance());
        waitFor(() -> kind.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    /** Chooses the command with the given label on the screen shown now. */
    public static void command(String label) throws Exception {
        // Looks only at the commands of the screen shown now and takes the first whose label
        // matches exactly.
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Vector commands = access.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                serially(() -> access.commandAction(c, access.getCurrent()));
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /**
     * Polls on the calling thread every 50 ms and fails with an AssertionError after about 10 s.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Opens an address as the address bar does, and waits for the page view to show it. */
    public static Scene load(String address, String url) throws Exception {
        EvdeNix midlet = EvdeNix.instance();
        // A load is seen to begin once the page view holds a scene other than this one.
        Scene before = midlet.m_pageView.scene;
        serially(() -> new unnamed.SyncClient().sendUrl(address, null));
        waitFor(() -> midlet.m_pageView.scene != before);
        return loaded(url);
    }

    /** Waits until the page view's page of the given address is in the history, which a load does last. */
    public static Scene loaded(String url) throws Exception {
        EvdeNix midlet = EvdeNix.instance();
        // The position check comes before elementAt, so an empty history (position -1) never
        // indexes the vector.
        waitFor(() -> midlet.m_pageView.scene != null && url.equals(midlet.m_pageView.scene.url) && midlet.m_historyStack.position >= 0 && !midlet.m_networkController.busy
                && ((Link) midlet.m_historyStack.entries.elementAt(midlet.m_historyStack.position)).scene == midlet.m_pageView.scene);
        return midlet.m_pageView.scene;
    }

    /** The first node of a scene of the given class whose text starts with the given text. */
    public static ListNode find(Scene scene, Class kind, String text) {
        for (ListNode group = scene.getInner(); group != null; group = group.getSibling()) {
            for (ListNode n = group.getInner(); n != null; n = n.getSibling()) {
                // A null text matches any node of the class; a non-null text needs kind to be
                // Label or a subclass, else the cast fails.
                if (kind.isInstance(n) && (text == null || ((unnamed.Label) n).text.startsWith(text))) {
                    return n;
                }
            }
        }
        return null;
    }

    /** The form field of a scene that holds the given value. */
    public static unnamed.ToggleField field(Scene scene, String value) {
        for (ListNode group = scene.getInner(); group != null; group = group.getSibling()) {
            for (ListNode n = group.getInner(); n != null; n = n.getSibling()) {
                // value must not be null.
                if (n instanceof unnamed.ToggleField && value.equals(((unnamed.ToggleField) n).getValue())) {
                    return (unnamed.ToggleField) n;
                }
            }
        }
        return null;
    }

    /** Scrolls to a node, puts the cursor on it and lets the cursor focus it. */
    public static void pointAt(unnamed.Control n) throws Exception {
        Device.serially(() -> {
            // Leaves the node 20 px from the left and 100 px from the top, clamped at 0: a node at
            // (10, 300) scrolls the board to (0, 200).
            AppController.getInstance().getNavigator().scrollBoard((short) Math.max(0, n.getX() - 20), (short) Math.max(0, n.getY() - 100));
            // Two pixels inside the node's top-left corner, so the point lies on the node.
            AppController.getInstance().getNavigator().setCursorPosition((short) (n.getX() + 2), (short) (n.getY() + 2));
            AppController.getInstance().getNavigator().tryMove((byte) 4);
        });
    }

    /** Starts stubs/PageServer.java on port 8080 unless a server answers there already. */
    public static synchronized void startServer() throws Exception {
        if (server == null && !listening()) {
            // The JVM running the tests launches the single-file source; its output is discarded.
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PageServer.java")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Kills the child when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
            waitFor(Device::listening);
        }
    }

    /** Stops the server this run started, and waits until nothing listens on 8080. */
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to end, then below for the port to close as well.
            server.waitFor();
            server = null;
        }
        waitFor(() -> !listening());
    }

    private static boolean listening() {
        // Any failure to connect, refused or otherwise, counts as not listening.
        try (Socket s = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
