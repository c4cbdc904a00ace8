package evdenix;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.AppController;
import unnamed.ChoiceField;
import unnamed.ToggleField;

/**
 * Edits form fields in MIDP screens: a TextBox for a text field, a List for a choice field. OK
 * sets the value; both commands return to the canvas.
 */
public final class DialogController implements CommandListener {
    /**
     * Created on the first getInstance call; all dialogs share one controller, its commands and
     * its remembered fields.
     */
    private static DialogController instance = null;

    private Command okCommand = new Command("OK", Command.OK, 0);
    private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
    private ToggleField textField;
    private ChoiceField choiceField;

    public static DialogController getInstance() {
        if (instance == null) {
            instance = new DialogController();
        }
        return instance;
    }

    /** A TextBox holding the field's value, masked for a password (kind 1). */
    public final TextBox createTextBox(ToggleField field) {
        // Kept for commandAction, which writes to whichever field was set by the last create call.
        textField = field;
        // 1024 is the TextBox's maximum size; a longer value makes the constructor throw
        // IllegalArgumentException.
        TextBox box = new TextBox("", field.getValue(), 1024, field.getKind() == 1 ? TextField.PASSWORD : TextField.ANY);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        box.setCommandListener(this);
        return box;
    }

    public final List createList(ChoiceField field) {
        choiceField = field;
        List list = new List("", Choice.EXCLUSIVE, field.getOptions(), null);
        // selectedIndex must lie within the options, or List throws IndexOutOfBoundsException.
        list.setSelectedIndex(field.selectedIndex, true);
        list.addCommand(okCommand);
        list.addCommand(cancelCommand);
        list.setCommandListener(this);
        return list;
    }

    public final void commandAction(Command c, Displayable d) {
        // The canvas comes back before the value is stored, for OK and Cancel alike.
        Display.getDisplay(EvdeNix.instance()).setCurrent(AppController.getInstance());
        if (c == okCommand) {
            // Any displayable other than a TextBox is taken to be the List.
            if (d instanceof TextBox) {
                textField.setValue(((TextBox) d).getString());
            } else {
                choiceField.setSelectedIndex(((List) d).getSelectedIndex());
            }
        }
        AppController.getInstance().repaint();
    }
}
