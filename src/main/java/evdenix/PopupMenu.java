package evdenix;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AppController;

/**
 * A list of MenuItems drawn at its origin. Visible means drawn, shown means it takes keys. Up and
 * down move the focus; the focused item handles the other keys.
 */
public final class PopupMenu {
    /**
     * At least 60; addItem widens it to the widest label plus 34 and never narrows it.
     */
    public short menuWidth = 60;
    /**
     * Font 1 height plus 6: the step between items.
     */
    public short itemHeight;

    private Listener listener;
    private Vector items = new Vector(5);
    /**
     * -1 means no item has focus.
     */
    private int focus = -1;
    private boolean visible = false;
    private boolean shown = false;
    private int originX, originY;

    public PopupMenu(Listener listener, MenuItem parent) {
        this.listener = listener;
        this.itemHeight = (short) (AppController.getInstance().getFont(1).getHeight() + 6);
    }

    public final void addItem(MenuItem item) {
        items.addElement(item);
        menuWidth = (short) Math.max(menuWidth, AppController.getInstance().getFont(1).stringWidth(item.label) + 34);
        // Items lie 2 pixels below the top and itemHeight apart; getHeight adds 2 below, e.g. 3
        // items of 20 give 64.
        item.layout((short) 0, (short) ((items.size() - 1) * itemHeight + 2));
    }

    public final MenuItem getItem(int index) {
        return (MenuItem) items.elementAt(index);
    }

    public final int getItemCount() {
        return items.size();
    }

    public final int getHeight() {
        return items.size() * itemHeight + 4;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
        for (int i = 0; i < items.size(); i++) {
            getItem(i).layout((short) 0, (short) (i * itemHeight + 2));
        }
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    /** Opening tells the listener, which sets the items' states; closing drops the focus. */
    public final void setVisible(boolean visible) {
        // Only a change from hidden to visible tells the listener, once per opening.
        if (visible && !this.visible && listener != null) {
            listener.handleEvent(this);
        }
        // Hiding drops focus, so the next setShown(true) starts again at the first item.
        if (!visible && focus != -1) {
            getItem(focus).setFocused(false);
            focus = -1;
        }
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setShown(boolean shown) {
        this.shown = shown;
        // Focus goes to the first item only when none has it and the menu has items.
        if (shown && focus == -1 && items.size() > 0) {
            moveFocus(0);
        }
    }

    public final boolean isShown() {
        return shown;
    }

    private void moveFocus(int index) {
        if (focus != -1) {
            getItem(focus).setFocused(false);
        }
        focus = index;
        getItem(focus).setFocused(true);
    }

    public final boolean handleKey(int key) {
        if (!shown || items.isEmpty()) {
            return false;
        }
        // The focused item gets the key first; up and down move the focus only when it declines.
        if (focus != -1 && getItem(focus).handleKey(key)) {
            return true;
        }
        if (key == AppController.keyUp) {
            // Adding the size before subtracting keeps the result non-negative: from 0 of 3 items
            // up goes to 2.
            moveFocus((focus + items.size() - 1) % items.size());
            return true;
        }
        if (key == AppController.keyDown) {
            // Down from the last item wraps to 0.
            moveFocus((focus + 1) % items.size());
            return true;
        }
        return false;
    }

    /** Full screen draws the menu a quarter turned, from an image of its items. */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int height = getHeight();
        if (EvdeNix.instance().m_settings.fullScreen) {
            // A new image on every paint in full screen, drawn upright and then turned.
            Image image = Image.createImage(menuWidth, height);
            Graphics ig = image.getGraphics();
            ViewUtils.drawFramedPanel(ig, 0, 0, menuWidth, height, 2);
            for (int i = 0; i < items.size(); i++) {
                getItem(i).paintLabel(ig);
            }
            // After the quarter turn the region covers height by menuWidth on screen.
            g.drawRegion(image, 0, 0, menuWidth, height, Sprite.TRANS_ROT90, originX, originY, Graphics.TOP | Graphics.LEFT);
        } else {
            ViewUtils.drawPanel(new GraphicsWrapper(g), originX, originY, menuWidth, height, 2);
        }
        // Runs in both modes, over the panel or the turned image.
        for (int i = 0; i < items.size(); i++) {
            getItem(i).paint(g);
        }
    }
}
