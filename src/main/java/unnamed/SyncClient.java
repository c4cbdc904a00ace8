/*
 * Sends a page request to the page server and feeds the answer into the page view. A request body
 * starts with a kind byte, 0 for an address and 1 for an item, followed by its fields.
 * loadResponse must run before readResponse and onFinish, since both use the scene it stores in
 * loaded. onFinish records the loaded host in the visited store unless collecting was turned off,
 * then reports the outcome.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import evdenix.EvdeNix;

/**
 * Loads a page from the page server into the page view: an address (sendUrl), or an item of a
 * page, with the page's changed form values (sendItem).
 */
public final class SyncClient extends NetworkTask {
    /**
     * The first onTick carries the total length and later ones the bytes since the last call; this
     * flag tells them apart.
     */
    private boolean started = false;
    private boolean autoCollect = true;
    private Scene loaded;

    public SyncClient() {
        super.url = "http://api.example:8080/api/page";
    }

    public final void sendUrl(String address, Scene scene) {
        try {
            DataOutputStream out = openWriter();
            out.writeByte(0);
            out.writeUTF(address);
            // Submitting comes after the body is written, so an IOException while writing leaves
            // the request unsent.
            EvdeNix.instance().m_networkController.submit(this);
        } catch (IOException e) {
        }
    }

    public final void sendItem(int id, Scene scene) {
        try {
            DataOutputStream out = openWriter();
            out.writeByte(1);
            // A scene without an address sends an empty one.
            out.writeUTF(scene.url == null ? "" : scene.url);
            out.writeInt(id);
            // The scene writes its form values after the item id.
            scene.save(out);
            EvdeNix.instance().m_networkController.submit(this);
        } catch (IOException e) {
        }
    }

    /** Whether a loaded page's host is left out of the visited hosts. */
    public final void disableAutoCollect(boolean disable) {
        autoCollect = !disable;
    }

    public final void onStart() {
        AppController.getInstance().startLoading();
    }

    public final void onTick(long bytes) {
        if (!started) {
            started = true;
            AppController.getInstance().startDownload(bytes);
        } else {
            AppController.getInstance().updateProgress((int) bytes);
        }
    }

    /** Reads the page into the page view and shows it. */
    public final void loadResponse() {
        // Without a page stream, loaded stays null, so readResponse reads nothing and onFinish
        // records no host.
        if (responseData == null) {
            return;
        }
        Owner view = EvdeNix.instance().m_pageView;
        HistoryReader reader = new HistoryReader();
        reader.bind(new DataInputStream(new ByteArrayInputStream(responseData)), view);
        reader.process();
        loaded = reader.document;
        AppController app = AppController.getInstance();
        // The page view is opened only when it is not already the current page.
        if (app.getCurrentPage() != view) {
            app.openPage(view, true);
        }
    }

    public final void readResponse(InputStream in) {
        try {
            if (loaded != null) {
                // The data after the page stream goes into the loaded scene's image cache.
                loaded.getCache().readFrom(new DataInputStream(in));
            }
        } catch (IOException e) {
        }
    }

    public final void onFinish(byte state) {
        // Only a finished load is recorded, and only while disableAutoCollect has not been called
        // with true.
        if (state == 1 && loaded != null && autoCollect) {
            EvdeNix.instance().getAutoUrl().add(loaded.url);
        }
        // Every outcome is passed on with the raw page stream, which may be null.
        AppController.getInstance().onDownloadState(state, true, responseData);
    }
}
