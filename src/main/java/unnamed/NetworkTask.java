package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * A request that RequestWorker posts: the body written to buffer goes to url, and the hooks are
 * called as the answer arrives.
 */
public abstract class NetworkTask {
    public String url;
    /**
     * The request body. Every openWriter call writes into this same buffer.
     */
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /** The page stream of the answer. */
    public byte[] responseData;
    /** Set when the request is cancelled. */
    public boolean cancelled = false;

    /**
     * Returns a new writer on each call, all over one buffer; nothing here clears what was written
     * before.
     */
    public final DataOutputStream openWriter() {
        return new DataOutputStream(buffer);
    }

    /** The request is about to be sent. */
    public abstract void onStart();

    /** The total length once, then the bytes received since the last call. */
    public abstract void onTick(long bytes);

    /** responseData holds the page stream. */
    public abstract void loadResponse();

    /** The rest of the answer after the page stream. */
    public abstract void readResponse(InputStream in);

    /** 1 finished, 2 failed, 3 cancelled. */
    public abstract void onFinish(byte state);
}
