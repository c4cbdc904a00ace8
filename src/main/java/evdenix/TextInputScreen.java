package evdenix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AppController;

/**
 * A one-line text editor over the bottom of the screen, typed with the number keys: a key pressed
 * again within a second steps through its letters, # deletes, left and right move the cursor. The
 * left soft key (and select) runs the menu-label action; the right soft key opens a menu with the
 * extra action and Cancel.
 */
public abstract class TextInputScreen implements Filter {
    /**
     * Indexed by key - KEY_NUM0, 0 to 9; each string is the cycle of characters for that key,
     * digit last.
     */
    private static final String[] KEYS = { " 0", ".:/-_?=&1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7",
            "tuv8", "wxyz9" };

    protected String text = "";
    protected short cursorPos = 0;
    /** Shown after the text in grey, e.g. a completion. */
    protected String hint = null;
    protected PopupMenu popupMenu;

    /**
     * Reset to 0 by any other key, so the next digit inserts rather than cycles.
     */
    private int lastKey = 0;
    private long lastTime = 0;
    /**
     * Index into the key's letters of the character before the cursor.
     */
    private int tapCount = 0;

    protected TextInputScreen() {
        popupMenu = new PopupMenu(null, null);
        // Called before the subclass constructor runs, so getExtraLabel must not rely on subclass
        // fields.
        if (getExtraLabel() != null) {
            // Action 0 is the extra entry and 1 is Cancel; accepts maps them back.
            popupMenu.addItem(new MenuItem(getExtraLabel(), this, popupMenu, 0));
        }
        popupMenu.addItem(new MenuItem("Cancel", this, popupMenu, 1));
    }

    protected abstract String getMenuLabel();

    protected abstract String getExtraLabel();

    protected abstract void onTextChanged();

    protected abstract void onTextEdited();

    /** The menu-label action. */
    protected abstract void onMainAction();

    protected abstract boolean onExtraAction();

    public final void setText(String text) {
        this.text = text;
        cursorPos = (short) text.length();
        // Only onTextChanged is told; onTextEdited runs for typed changes only.
        onTextChanged();
    }

    /** Leaves edit mode. */
    protected void cancelEdit() {
        AppController.getInstance().setKeyHandler(null);
        AppController.getInstance().repaint();
    }

    public final boolean accepts(int action) {
        // Every action other than 0 cancels; the result of onExtraAction is ignored.
        if (action == 0) {
            onExtraAction();
        } else {
            cancelEdit();
        }
        return true;
    }

    public boolean keyPressed(int key) {
        AppController app = AppController.getInstance();
        if (popupMenu.isVisible()) {
            // With the menu open every key goes to it; select closes it only when an item took the
            // key.
            if (key == AppController.keySoft2 || (popupMenu.handleKey(key) && key == AppController.keySelect)) {
                popupMenu.setShown(false);
                popupMenu.setVisible(false);
            }
            app.repaint();
            // Keys -101 and -102 are reported as not consumed even while the menu is open.
            return key != -101 && key != -102;
        }
        if (key == AppController.keySoft1 || key == AppController.keySelect) {
            onMainAction();
        } else if (key == AppController.keySoft2) {
            popupMenu.setVisible(true);
            popupMenu.setShown(true);
        } else if (key == AppController.keyLeft) {
            // Moving the cursor ends a multi-tap run.
            cursorPos = (short) Math.max(0, cursorPos - 1);
            lastKey = 0;
        } else if (key == AppController.keyRight) {
            cursorPos = (short) Math.min(text.length(), cursorPos + 1);
            lastKey = 0;
        } else if (key == Canvas.KEY_POUND) {
            if (cursorPos > 0) {
                // Deletes the character before the cursor; at position 0 nothing changes.
                text = text.substring(0, cursorPos - 1) + text.substring(cursorPos);
                cursorPos--;
                edited();
            }
            lastKey = 0;
        } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            String letters = KEYS[key - Canvas.KEY_NUM0];
            long now = System.currentTimeMillis();
            // The same key within 1000 ms replaces the character before the cursor: 2 pressed five
            // times gives a, b, c, 2, a.
            if (key == lastKey && now - lastTime < 1000 && cursorPos > 0) {
                tapCount = (tapCount + 1) % letters.length();
                text = text.substring(0, cursorPos - 1) + letters.charAt(tapCount) + text.substring(cursorPos);
            } else {
                tapCount = 0;
                // Otherwise the key's first character is inserted at the cursor, which moves past
                // it.
                text = text.substring(0, cursorPos) + letters.charAt(0) + text.substring(cursorPos);
                cursorPos++;
            }
            lastKey = key;
            lastTime = now;
            edited();
        } else {
            // Other keys are left to the caller, without a repaint.
            return false;
        }
        app.repaint();
        return true;
    }

    private void edited() {
        onTextChanged();
        onTextEdited();
    }

    /** The text box and its soft keys, a quarter turned in full screen. */
    public void paint(Graphics g) {
        AppController app = AppController.getInstance();
        boolean turned = EvdeNix.instance().m_settings.fullScreen;
        // In full screen the box is laid out for the turned screen, width and height swapped.
        int width = turned ? app.getHeight() : app.getWidth();
        int height = turned ? app.getWidth() : app.getHeight();
        Font font = app.getFont(0);
        int boxHeight = font.getHeight() + 8;
        // 20 extra pixels for the soft-key bar under the box.
        Image image = Image.createImage(width, boxHeight + 20);
        Graphics ig = image.getGraphics();
        ViewUtils.drawFramedPanel(ig, 0, 0, width, boxHeight, 2);
        ig.setFont(font);
        ig.setColor(0xFFFFFF);
        ig.fillRect(4, 3, width - 10, boxHeight - 7);
        // Shifts the text left once it plus 20 exceeds width - 12: width 176 and text 180 give x =
        // 6 - 36 = -30.
        int x = 6 - Math.max(0, font.stringWidth(text) + 20 - (width - 12));
        ig.setColor(0);
        ig.drawString(text, x, 4, Graphics.TOP | Graphics.LEFT);
        if (hint != null) {
            ig.setColor(0x999999);
            // The hint starts right after the text.
            ig.drawString(hint, x + font.stringWidth(text), 4, Graphics.TOP | Graphics.LEFT);
        }
        // The caret uses the same shifted x as the text.
        int cx = x + font.stringWidth(text.substring(0, cursorPos));
        ig.setColor(0x0000FF);
        ig.drawLine(cx, 4, cx, boxHeight - 5);
        ig.setColor(0x8989B7);
        ig.fillRect(0, boxHeight, width, 20);
        ig.setColor(0xFFFFFF);
        ig.setFont(app.getFont(1));
        // Labels centred vertically in the 20-pixel bar.
        ig.drawString(getMenuLabel(), 10, boxHeight + 10 - ig.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        ig.drawString("Menu", width - 10, boxHeight + 10 - ig.getFont().getHeight() / 2, Graphics.TOP | Graphics.RIGHT);
        if (turned) {
            // Turned, the strip is drawn rotated at the top-left corner; otherwise along the
            // bottom.
            g.drawRegion(image, 0, 0, width, boxHeight + 20, Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, 0, height - boxHeight - 20, Graphics.TOP | Graphics.LEFT);
        }
        // The menu sits right-aligned just above the strip.
        popupMenu.setOrigin(width - popupMenu.menuWidth, height - boxHeight - 20 - popupMenu.getHeight());
        popupMenu.paint(g);
    }
}
