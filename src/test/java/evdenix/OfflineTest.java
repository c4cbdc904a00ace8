/*
 * Checks that loads which end without a page leave the program on the home page, with empty
 * history and a menu that still answers keys. Each test frees port 8080 first. Some tests leave
 * the port empty, one opens a socket that accepts but never answers, and others run a JDK
 * HttpServer whose handler waits on a latch or sends a shortened body. Recorder acts as a page
 * request whose onFinish states the test can read. address decodes the body that Recorder and the
 * client write. Latches and short sleeps fix the order of server answer, cancel and thread end.
 */
package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import unnamed.AppController;
import unnamed.Menu;
import unnamed.NetworkTask;
import unnamed.SyncClient;

/** Loads that end without a page: no server, a cut answer, and a load cancelled with "Huy". */
public class OfflineTest {

    /** A request that records the states the worker reports to it; an empty one without an address. */
    static final class Recorder extends NetworkTask {
        /**
         * Each finished state is appended as decimal digits, so a single report of state 2 leaves
         * exactly "2" and a second report would show up.
         */
        final StringBuffer states = new StringBuffer();

        Recorder(String address) throws Exception {
            url = "http://api.example:8080/api/page";
            if (address != null) {
                // The body is one zero byte followed by the address in modified UTF-8, the layout
                // that address() reads on the server side.
                DataOutputStream out = openWriter();
                out.writeByte(0);
                out.writeUTF(address);
            }
        }

        public void onStart() {
        }

        public void onTick(long bytes) {
        }

        public void loadResponse() {
        }

        public void readResponse(InputStream in) {
        }

        public void onFinish(byte state) {
            states.append(state);
        }
    }

    /** The address of a page request. */
    private static String address(HttpExchange ex) throws IOException {
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        // Skips the leading byte that comes before the address.
        in.readByte();
        return in.readUTF();
    }

    /** Serves every request on 8080 with the given handler, each on its own thread, instead of the stand-in. */
    private static HttpServer serve(HttpHandler handler) throws Exception {
        Device.stopServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", handler);
        // A cached pool gives each exchange its own thread, so a handler blocked on a latch does
        // not hold back the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Presses "Huy" once its bar has begun to slide in, as a user sees it first. */
    private static void pressHuy() throws Exception {
        // lockPanel is private in AppController, so reflection fetches the bar that carries Huy.
        Field field = AppController.class.getDeclaredField("lockPanel");
        field.setAccessible(true);
        Menu bar = (Menu) field.get(AppController.getInstance());
        // SOFT2 is pressed only once the bar is showing, so the key goes to Huy.
        Device.waitFor(bar::isShowing);
        Device.press(Device.SOFT2);
    }

    private static void assertStillHomeAndUsable(EvdeNix midlet) throws Exception {
        AppController app = AppController.getInstance();
        // With busy false the controller is idle, and type 0 with no history means the failed load
        // changed nothing.
        assertFalse(midlet.m_networkController.busy);
        assertEquals(0, app.getCurrentPage().getPageType());
        assertEquals(0, midlet.m_historyStack.entries.size());
        // View > Bookmarks still opens
        Device.press(Device.SOFT1, Device.DOWN, Device.RIGHT, Device.DOWN, Device.SELECT);
        assertEquals(1, app.getCurrentPage().getPageType());
    }

    @Test
    public void loadWithTheServerStoppedEndsAndTheProgramStaysUsable() throws Exception {
        // With nothing on 8080 the connection fails, and the load has to end by itself.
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
        // The home page is opened here because this test uses start, not home.
        Device.serially(() -> AppController.getInstance().openPage(ViewUtils.createViewByType((byte) 0), true));
        Vector held = new Vector();
        // A backlog of 5 lets the client connect, but the socket never answers, so the load stays
        // busy until Huy.
        try (ServerSocket silent = new ServerSocket(8080, 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    while (true) {
                        // Accepted sockets are held so they stay open; closing the server socket
                        // ends the loop with an exception, which is swallowed.
                        held.addElement(silent.accept());
                    }
                } catch (Exception e) {
                }
            }).start();
            Device.serially(() -> new SyncClient().sendUrl("www.google.com", null));
            // Huy is pressed only after the client has connected, so the cancel hits a running
            // request.
            Device.waitFor(() -> !held.isEmpty());
            pressHuy();
            assertStillHomeAndUsable(midlet);
        }
        // The held sockets are closed after the listener, so no connection outlives the test.
        for (int i = 0; i < held.size(); i++) {
            ((Socket) held.elementAt(i)).close();
        }
    }

    @Test
    public void aFailedOrEmptyRequestIsReportedOnce() throws Exception {
        Device.stopServer();
        EvdeNix midlet = Device.start();
        // One address and one null, the null Recorder sending an empty body.
        for (String address : new String[] { "www.google.com", null }) {
            Recorder r = new Recorder(address);
            Device.serially(() -> midlet.m_networkController.submit(r));
            Device.waitFor(() -> !midlet.m_networkController.busy);
            // A refused connection and an empty request must each report state 2 exactly once.
            assertEquals("2", r.states.toString());
        }
    }

    @Test
    public void aCancelAfterAnOlderRequestEndedStillReachesTheNewerOne() throws Exception {
        CountDownLatch first = new CountDownLatch(1), last = new CountDownLatch(1);
        Vector asked = new Vector();
        HttpServer server = serve(ex -> {
            String address = address(ex);
            asked.addElement(address);
            try {
                // Only the two test addresses wait on a latch; any other request gets the 500 at
                // once.
                if (address.startsWith("older") || address.startsWith("newer")) {
                    (address.startsWith("older") ? first : last).await();
                }
            } catch (InterruptedException e) {
            }
            // -1 sends the status with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        EvdeNix midlet = Device.start();
        Recorder older = new Recorder("older.example"), newer = new Recorder("newer.example");
        Device.serially(() -> midlet.m_networkController.submit(older));
        // Waiting until the server has seen each request fixes the order: older is in flight
        // before newer is submitted.
        Device.waitFor(() -> asked.contains("older.example"));
        Device.serially(() -> midlet.m_networkController.submit(newer));
        Device.waitFor(() -> asked.contains("newer.example"));
        // the older request's thread ends while the newer one runs
        first.countDown();
        // Releasing first lets older's handler answer 500, and the sleep gives older's thread time
        // to end before the cancel.
        Thread.sleep(500);
        Device.serially(() -> midlet.m_networkController.cancel((byte) 3));
        // The older request shows only 3, so its 500 reported no failure state, and the running
        // newer one gets 3 as well.
        assertEquals("3", older.states.toString());
        assertEquals("3", newer.states.toString());
        // newer's handler is freed only after the cancel, and then the server stops without delay.
        last.countDown();
        server.stop(0);
    }

    @Test
    public void aCutPageOrOneCancelledWhileItArrivesIsNotShown() throws Exception {
        // A page header in the binary form the client reads, 39 bytes: 1, then 4, then 3 for "1",
        // 2, 2, then 21 for the 19-character address, 5 for "Cut" and 1.
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(doc);
        d.writeByte(32);
        d.writeInt(0);
        d.writeUTF("1");
        d.writeShort(240);
        d.writeShort(100);
        d.writeUTF("http://cut.example/");
        d.writeUTF("Cut");
        d.writeByte(0);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer server = serve(ex -> {
            // cut.example's answer ends after the page header, slow.example's sends the rest once let
            int more = address(ex).equals("slow.example") ? 6000 : 3000;
            // The declared length is the header size plus more: 3039 for cut.example and 6039 for
            // slow.example, of which cut.example sends only 39 bytes.
            ex.getResponseHeaders().set("X-CGI-Document-length", Integer.toString(doc.size() + more));
            ex.sendResponseHeaders(200, doc.size() + more);
            doc.writeTo(ex.getResponseBody());
            ex.getResponseBody().flush();
            try {
                if (more > 3000) {
                    rest.await();
                    ex.getResponseBody().write(new byte[more]);
                }
            } catch (InterruptedException e) {
            }
            ex.close();
        });
        EvdeNix midlet = Device.start();
        AppController app = AppController.getInstance();
        Device.serially(() -> app.openPage(ViewUtils.createViewByType((byte) 0), true));
        Device.serially(() -> new SyncClient().sendUrl("slow.example", null));
        // m_contentLength reaching 6039 shows the client has read the length header, so Huy comes
        // while the body is still due.
        Device.waitFor(() -> app.m_contentLength == doc.size() + 6000);
        pressHuy();
        // The rest of the body is released after the cancel, and the second's pause gives any late
        // handling time to show a page.
        rest.countDown();
        Thread.sleep(1000);
        // Still type 0, so the cancelled page is not shown even though all its bytes arrived.
        assertEquals(0, app.getCurrentPage().getPageType());
        Device.serially(() -> new SyncClient().sendUrl("cut.example", null));
        // The short answer must end the load without showing the half page.
        Device.waitFor(() -> !midlet.m_networkController.busy);
        assertStillHomeAndUsable(midlet);
        server.stop(0);
    }
}
