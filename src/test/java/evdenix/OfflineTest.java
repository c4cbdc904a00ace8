package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;

import unnamed.AppController;
import unnamed.SyncClient;

/** Loads that end without a page: no server, and a load cancelled with "Huy". */
public class OfflineTest {

    private static void assertStillHomeAndUsable(EvdeNix midlet) throws Exception {
        AppController app = AppController.getInstance();
        assertFalse(midlet.m_networkController.busy);
        assertEquals(0, app.getCurrentPage().getPageType());
        assertEquals(0, midlet.m_historyStack.entries.size());
        // View > Bookmarks still opens
        Device.press(Device.SOFT1, Device.DOWN, Device.RIGHT, Device.DOWN, Device.SELECT);
        assertEquals(1, app.getCurrentPage().getPageType());
    }

    @Test
    public void loadWithTheServerStoppedEndsAndTheProgramStaysUsable() throws Exception {
        Device.stopServer();
        EvdeNix midlet = Device.start();
        Device.serially(() -> new SyncClient().sendUrl("www.google.com", null));
        Device.waitFor(() -> !midlet.m_networkController.busy);
        assertStillHomeAndUsable(midlet);
    }

    @Test
    public void huyCancelsALoad() throws Exception {
        Device.stopServer();
        EvdeNix midlet = Device.start();
        Device.serially(() -> AppController.getInstance().openPage(ViewUtils.createViewByType((byte) 0), true));
        Vector held = new Vector();
        try (ServerSocket silent = new ServerSocket(8080, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        held.addElement(silent.accept());
                    }
                } catch (Exception e) {
                }
            }).start();
            Device.serially(() -> new SyncClient().sendUrl("www.google.com", null));
            Device.waitFor(() -> !held.isEmpty());
            Device.press(Device.SOFT2);
            assertStillHomeAndUsable(midlet);
        }
        for (int i = 0; i < held.size(); i++) {
            ((Socket) held.elementAt(i)).close();
        }
    }
}
