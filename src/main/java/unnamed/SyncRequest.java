package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import evdenix.BookmarkStore;
import evdenix.Settings;
import evdenix.StringPair;
import evdenix.EvdeNix;

// Sends the settings credentials and the bookmark entries to the sync URL
// and passes the response text to the bookmark store.
public final class SyncRequest extends NetworkTask {

    private boolean syncedOk = false;
    private BookmarksPage owner;

    public SyncRequest(BookmarksPage page) {
        this.owner = page;
        // A page of type 1 syncs with t=b, and any other page with t=f.
        super.url = new StringBuffer().append("https://api.example:8443/api/sync?t=").append(this.owner.getPageType() == 1 ? "b" : "f").toString();
    }

    public final void onStart() {
    }

    public final void onTick(long bytes) {
        this.owner.onReceiveProgress(bytes);
    }

    public final void handleKey(int code) {
    }

    public final void loadResponse() {
    }

    public final void onFinish(byte state) {
        // a success whose response was not accepted is reported as code 6
        if (state == 0x01 && !this.syncedOk) {
            state = 0x06;
        }

        this.owner.onResponse(state, false, this.responseData);
    }

    public final void readResponse(InputStream inputStream) {
        try {
            // The buffer is sized by available() at this moment. The bytes are decoded with the
            // platform's default charset.
            byte[] buf = new byte[inputStream.available()];
            inputStream.read(buf, 0, inputStream.available());
            // response text is parsed into the bookmark store
            this.syncedOk = this.owner.bookmarks.importBookmarks(new String(buf));
        } catch (Exception e) {
        }
    }

    public final void uploadBookmarks() {
        try {
            DataOutputStream writer = this.openWriter();
            BookmarkStore store = this.owner.bookmarks;
            // Each field is wrapped as |||field|||, so user "a" and password "b" give
            // |||a||||||b|||. Each bookmark then adds its value and key the same way.
            Settings settings = EvdeNix.instance().m_settings;
            // credentials block: user name and password between "|||" separators
            String body = new StringBuffer().append("|||").append(settings.userName).append("|||").append("|||").append(settings.password).append("|||").toString();

            for (int i = 0; i < store.bookmarks.size(); i++) {
                StringPair p = (StringPair) store.bookmarks.elementAt(i);
                // append each entry's value and key the same way
                body = new StringBuffer().append(body).append("|||").append(p.value).append("|||").append("|||").append(p.key).append("|||").toString();
            }

            // writeUTF adds a two-byte length. A body over 65535 encoded bytes throws
            // UTFDataFormatException and is reported as code 2.
            writer.writeUTF(body);
            writer.flush();
            EvdeNix.instance().m_networkController.submit(this);
        } catch (IOException e) {
            // the page is told the sync failed
            this.onFinish((byte) 0x02);
        }
    }
}
