package evdenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import unnamed.AppController;
import unnamed.ChoiceField;
import unnamed.ListNode;
import unnamed.Scene;
import unnamed.ToggleField;

public class FormTest {
    private EvdeNix midlet;

    @Before
    public void setUp() throws Exception {
        midlet = Device.home();
    }

    /** The n-th node of the given class in a scene. */
    static ListNode nth(Scene scene, Class kind, int n) {
        for (ListNode group = scene.getInner(); group != null; group = group.getSibling()) {
            for (ListNode node = group.getInner(); node != null; node = node.getSibling()) {
                // n counts down only on nodes of the wanted class, so n = 0 gives the first match;
                // for n = 2 the matches pass with n at 2 and 1, and the third returns. Fewer than
                // n + 1 matches fall through to null.
                if (kind.isInstance(node) && n-- == 0) {
                    return node;
                }
            }
        }
        return null;
    }

    /** Selects a field with the cursor on it. */
    static void select(unnamed.Control field) throws Exception {
        // SELECT acts on the node the cursor focuses, so pointAt must scroll and move the cursor
        // onto the field before the key arrives.
        Device.pointAt(field);
        Device.press(Device.SELECT);
    }

    /** The page that lists what the stand-in received, as one text. */
    String submitted() throws Exception {
        // Waiting on loaded makes sure the answer page is in view and stored in the history before
        // its labels are read.
        Device.loaded("http://www.example.com/?submit");
        StringBuffer text = new StringBuffer();
        for (ListNode g = midlet.m_pageView.scene.getInner(); g != null; g = g.getSibling()) {
            for (ListNode n = g.getInner(); n != null; n = n.getSibling()) {
                if (n instanceof unnamed.Label) {
                    // Each label's text ends with a newline, so callers can look for one line such
                    // as "name = Ann" with contains.
                    text.append(((unnamed.Label) n).text).append('\n');
                }
            }
        }
        return text.toString();
    }

    @Test
    public void fieldsEditInDialogsAndToggle() throws Exception {
        Scene page = Device.load("www.example.com", "http://www.example.com/");
        ToggleField name = (ToggleField) nth(page, ToggleField.class, 0);
        select(name);
        // current blocks until the screen is a TextBox, since selecting the field opens the dialog
        // by way of the event thread.
        TextBox box = (TextBox) Device.current(TextBox.class);
        assertEquals(TextField.ANY, box.getConstraints());
        box.setString("Ann");
        Device.command("OK");
        assertEquals("Ann", name.getValue());
        ToggleField secret = (ToggleField) nth(page, ToggleField.class, 1);
        select(secret);
        box = (TextBox) Device.current(TextBox.class);
        // Constraints can carry modifier flags beside the base kind, so only the PASSWORD bit is
        // checked here, while the first field must be exactly ANY.
        assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.PASSWORD);
        box.setString("x");
        Device.command("Cancel");
        // Cancel drops the typed "x", and the field keeps its empty value.
        assertEquals("", secret.getValue());
        // Waits for the canvas to be current again, so that the next SELECT reaches the page and
        // not the closing dialog.
        Device.current(AppController.class);
        ChoiceField size = (ChoiceField) nth(page, ChoiceField.class, 0);
        select(size);
        ((List) Device.current(List.class)).setSelectedIndex(2, true);
        Device.command("OK");
        // OK copies the List's chosen index into the field.
        assertEquals(2, size.selectedIndex);
        ToggleField news = (ToggleField) nth(page, ToggleField.class, 2), red = (ToggleField) nth(page, ToggleField.class, 3),
                blue = (ToggleField) nth(page, ToggleField.class, 4);
        Device.current(AppController.class);
        select(news);
        assertEquals("0", news.getValue());
        // Selecting blue sets it to "1" and clears red, so the two fields act as one group in
        // which only one is set.
        select(blue);
        assertEquals("1", blue.getValue());
        assertEquals("0", red.getValue());
    }

    @Test
    public void submitSendsTheChangedValues() throws Exception {
        Scene page = Device.load("www.example.com", "http://www.example.com/");
        // setValue runs on the event thread and bypasses the dialog, so only the submit path is
        // under test.
        Device.serially(() -> ((ToggleField) nth(page, ToggleField.class, 0)).setValue("Ann"));
        // Selecting the sixth toggle field must send the form; submitted then waits for the answer
        // page.
        select((ToggleField) nth(page, ToggleField.class, 5));
        String sent = submitted();
        assertTrue(sent, sent.contains("name = Ann"));
        assertTrue(sent, sent.contains("send"));
        // a choice that submits on change
        Scene again = Device.load("www.example.com", "http://www.example.com/");
        // No key follows, so changing this choice alone must lead to the submit page.
        Device.serially(() -> ((ChoiceField) nth(again, ChoiceField.class, 1)).setSelectedIndex(2));
        sent = submitted();
        assertTrue(sent, sent.contains("lang = 2"));
    }

    @Test
    public void homeSearchFieldLoadsTheEngineAddress() throws Exception {
        // setUp left the home page current, so its scene is read without a load.
        Scene home = AppController.getInstance().getCurrentPage().scene;
        ToggleField search = (ToggleField) nth(home, ToggleField.class, 0);
        assertEquals(13, search.getKind());
        select(search);
        ((TextBox) Device.current(TextBox.class)).setString("shark");
        Device.command("OK");
        // The typed word goes after q= in the Google search address, and loaded waits for that
        // exact URL.
        Device.loaded("http://www.google.com/search?q=shark");
    }

    @Test
    public void keyOneSearchesTheWordsNearTheCursor() throws Exception {
        Scene page = Device.load("www.example.com", "http://www.example.com/");
        // The cursor is put on the label that starts with "This domain", so that KEY_NUM1 has
        // words near it to offer.
        Device.pointAt((unnamed.Label) Device.find(page, unnamed.Label.class, "This domain"));
        Device.press(Canvas.KEY_NUM1, Device.SELECT);
        List words = (List) Device.current(List.class);
        // The expected query joins the first two offered words with '+', in list order, matching
        // both being selected below.
        String query = words.getString(0) + "+" + words.getString(1);
        assertTrue(words.getString(0).length() > 3 && words.getString(1).length() > 3);
        words.setSelectedIndex(0, true);
        words.setSelectedIndex(1, true);
        Device.command("Search");
        Device.loaded("http://www.google.com/search?q=" + query);
        // nothing near the cursor
        Device.serially(() -> AppController.getInstance().getNavigator().setCursorPosition((short) 400, (short) 800));
        Device.press(Canvas.KEY_NUM1, Device.SELECT);
        Device.waitFor(() -> AppController.getInstance().getDialog().isExpanded());
    }
}
