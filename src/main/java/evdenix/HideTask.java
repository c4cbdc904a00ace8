/*
 * Timer task that calls a listener's onTimeout with a fixed integer argument when its Timer fires.
 */
package evdenix;

import java.util.TimerTask;

public final class HideTask extends TimerTask {

    private TimeoutListener target;
    private int argument;

    public HideTask(TimeoutListener target, int argument) {
        super();
        this.target = target;
        this.argument = argument;
    }

    public final void run() {
        try {
            this.target.onTimeout(argument);
        } catch (OutOfMemoryError e) {
            // Catching the error keeps it from ending the Timer thread.
            EvdeNix.instance().collectMemory(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
