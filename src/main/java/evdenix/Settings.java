package evdenix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The user's preferences, kept as one record of the "settings" record store.
 */
public final class Settings {
    /** The display turned a quarter (key 0). */
    public boolean fullScreen = false;
    /** Shown from each page's header; "0000" until the first page arrives. */
    public String sceneInfo = "0000";
    /** Show the feeds-found notice. */
    public boolean feedsNotice = true;
    /** A new page opens zoomed out to 4. */
    public boolean zoomOutNewPages = false;
    /** Bytes sent and received. */
    public long trafficBytes = 0;
    /**
     * Parallel to searchUrls: index searchEngine picks both the name and the query prefix the term
     * is appended to.
     */
    public String[] searchEngines = { "Google", "Yahoo", "Bing" };
    public String[] searchUrls = { "http://www.google.com/search?q=", "http://search.yahoo.com/search?p=",
            "http://www.bing.com/search?q=" };
    /** The search engine in use. */
    public int searchEngine = 0;
    public String userName = "username";
    public String password = "";
    /** Keep the user name and password. */
    public boolean remember = false;

    public final void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                // Only the first record found is read.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(re.nextRecordId())));
                // Read in the order save writes; a short record throws partway, keeping the fields
                // read so far and defaults for the rest.
                fullScreen = in.readBoolean();
                feedsNotice = in.readBoolean();
                zoomOutNewPages = in.readBoolean();
                trafficBytes = in.readLong();
                searchEngine = in.readInt();
                remember = in.readBoolean();
                userName = in.readUTF();
                password = in.readUTF();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** The user name and password are kept only when remember is set. */
    public final void save() {
        // Any failure is ignored.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(fullScreen);
            out.writeBoolean(feedsNotice);
            out.writeBoolean(zoomOutNewPages);
            out.writeLong(trafficBytes);
            out.writeInt(searchEngine);
            out.writeBoolean(remember);
            // Without remember the defaults are written, so load gives back "username" and an
            // empty password.
            out.writeUTF(remember ? userName : "username");
            out.writeUTF(remember ? password : "");
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Overwrites the existing record, so the store holds just one.
            if (re.hasNextElement()) {
                rs.setRecord(re.nextRecordId(), data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
