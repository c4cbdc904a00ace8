package unnamed;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// Timer task that works through queued rects in slices of 120 scaled units,
// one slice per 100 ms tick.
final class DirtyRectSender extends TimerTask {

    private Page view;
    /**
     * -1 means no rect is in progress, and the next tick takes the head of the queue.
     */
    private int offset = -1;
    private Rect currentRect;
    private Vector pendingRects;
    private Timer timer = null;
    private boolean finished = false;

    DirtyRectSender(Page source, Page target) {
        this.view = target;
        this.pendingRects = new Vector();
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void enqueue(Rect r) {
        // skip if we already have this exact rect queued
        Enumeration it = pendingRects.elements();
        // Compares all four edges and drops an exact duplicate. The rect being sent has already
        // left the queue, so an equal rect can still be queued again.
        while (it.hasMoreElements()) {
            Rect existing = (Rect) it.nextElement();
            if (r.left == existing.left && r.top == existing.top
                    && r.width == existing.width && r.height == existing.height) {
                return;
            }
        }
        pendingRects.addElement(r);
        if (timer == null) {
            finished = false;
            timer = new Timer();
            // A TimerTask is scheduled once only, so each new timer runs this sender through a
            // fresh task.
            timer.schedule(new TimerTask() {
                public void run() {
                    DirtyRectSender.this.run();
                }
            }, 0L, 100L);
        }
    }

    /** Stops the slices; the next enqueue starts them again. */
    public final boolean cancel() {
        if (timer == null) {
            return false;
        }
        timer.cancel();
        timer = null;
        return true;
    }

    public final void run() {
        try {
            // Takes the next rect only when none is in progress.
            if (offset == -1 && !pendingRects.isEmpty()) {
                currentRect = (Rect) pendingRects.elementAt(0);
                offset = currentRect.top;
                pendingRects.removeElementAt(0);
            }

            int h = view.toDocument(120);
            if (offset + h > currentRect.getBottom()) {
                h = currentRect.getBottom() - offset;
            }

            try {
                if (h > 0 && Page.renderSlice(view, currentRect.left, offset, currentRect.width, h)) {
                    // offset advances only when renderSlice returns true, so a false result
                    // retries the same slice on the next tick.
                    offset += h;
                }
            } catch (Exception e) {
                // swallow - treat the slice as sent either way
                offset += h;
            }

            // A height of 0 means the rect is done. The timer stops if nothing is queued;
            // otherwise offset is reset so the next tick picks up the next rect.
            if (h == 0) {
                if (pendingRects.isEmpty()) {
                    timer.cancel();
                    timer = null;
                    finished = true;
                } else {
                    offset = -1;
                }
            }
        } catch (Exception e) {
            // Any other exception stops the ticks and marks the sender finished. Rects still
            // queued wait for the next enqueue to start a new timer.
            timer.cancel();
            timer = null;
            finished = true;
        }
    }
}
