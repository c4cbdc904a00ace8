/*
 * Holds one lazily created shared instance: getInstance builds it on the first call and returns
 * that same object afterwards, and initDisplay looks up the Display bound to the given MIDlet.
 */
package evdenix;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AppContext {
    private static AppContext instance = null;

    public AppContext() {
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Hashtable();
    }

    public static AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }

        return instance;
    }

    public final void initDisplay(final MIDlet midlet) {
        Display.getDisplay(midlet);
    }
}
