/*
 * Checks that the options menu opens, enters a submenu, closes and exits, judging whether it is
 * open by whether it accepts a key.
 */
package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.AppController;

public class MenuTest {

    /** Whether the menu takes a key now, which it does only while open. */
    static boolean menuTakes(int key) throws Exception {
        // The result leaves the event-thread lambda through a one-element array, because a lambda
        // cannot assign a local variable.
        boolean[] taken = new boolean[1];
        Device.serially(() -> taken[0] = AppController.getInstance().optMenu.handleKey(key));
        return taken[0];
    }

    @Test
    public void menuOpensSubmenusClosesAndExits() throws Exception {
        Device.start();
        AppController app = AppController.getInstance();
        Device.press(Device.SOFT1);
        // SOFT1 opened the menu, so it takes UP; SOFT2 then closes it and DOWN is refused.
        assertTrue(menuTakes(Device.UP));
        Device.press(Device.SOFT2);
        assertFalse(menuTakes(Device.DOWN));
        // View > Bookmarks, through the submenu
        Device.press(Device.SOFT1, Device.DOWN, Device.RIGHT, Device.DOWN, Device.SELECT);
        assertEquals(1, app.getCurrentPage().getPageType());
        assertFalse(menuTakes(Device.DOWN));
        Device.press(Device.SOFT2);
        // SOFT2 on the bookmarks page returns to type 0, the page shown before it.
        assertEquals(0, app.getCurrentPage().getPageType());
        // Exit is the last item
        Device.press(Device.SOFT1, Device.UP, Device.SELECT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof EvdeNix);
    }
}
