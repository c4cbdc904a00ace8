/*
 * Checks that a fresh start leaves one page on the stack, marked 0, whose scene holds the home
 * page's field, bookmark and history entries. contents walks two levels, groups under the scene
 * and nodes under each group. It collects label texts and "field <kind>" strings, skips every
 * other node type and does not descend further.
 */
package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.AppController;
import unnamed.ListNode;
import unnamed.Scene;
import unnamed.ToggleField;

public class StartTest {

    /** The texts of the labels and the kinds of the fields in a scene's groups. */
    static Vector contents(Scene scene) {
        // Entries keep tree order, though the test only checks membership.
        Vector found = new Vector();
        for (ListNode group = scene.getInner(); group != null; group = group.getSibling()) {
            for (ListNode n = group.getInner(); n != null; n = n.getSibling()) {
                if (n instanceof unnamed.Label) {
                    found.addElement(((unnamed.Label) n).text);
                } else if (n instanceof ToggleField) {
                    found.addElement("field " + ((ToggleField) n).getKind());
                }
            }
        }
        return found;
    }

    @Test
    public void startsOnTheHomePage() throws Exception {
        Device.start();
        AppController app = AppController.getInstance();
        // Exactly one page is stacked, and its byte 0 differs from the 4 seen after a load in
        // PageLoadTest.
        assertEquals(1, app.pageStack.size());
        assertEquals((byte) 0, ((Byte) app.pageStack.elementAt(0)).byteValue());
        Vector home = contents(app.getCurrentPage().scene);
        // Matches a ToggleField whose getKind returns 13.
        assertTrue(home.contains("field 13"));
        assertTrue(home.contains("[Bookmarks]"));
        assertTrue(home.contains("Google"));
        assertTrue(home.contains("Yahoo!"));
        assertTrue(home.contains("[ Lich Su ]"));
        assertTrue(home.contains("www.bbc.co.uk"));
    }
}
