package evdenix;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AppController;

/**
 * A one-line status message shown over the top of the screen for a while.
 */
public final class Toast implements TimeoutListener {
    private String message;
    private Image image;
    private Timer timer;

    public final boolean isShowing() {
        return message != null;
    }

    public final void showMessage(String text, short ms) {
        // One timer per message; cancelling the old one keeps its hide from clearing the new text.
        if (timer != null) {
            timer.cancel();
        }
        message = text;
        // Cleared so the next paint draws the new text.
        image = null;
        timer = new Timer();
        // ms is a short, so at most 32767 ms.
        timer.schedule(new HideTask(this, 0), ms);
        AppController.getInstance().repaint();
    }

    public final void onTimeout(int argument) {
        // Cancelling from inside the task ends the timer's thread after this run.
        timer.cancel();
        timer = null;
        message = null;
        image = null;
        AppController.getInstance().repaint();
    }

    /** Drops the drawn message, so the next paint fits it to the current screen. */
    public final void clearCache() {
        image = null;
    }

    public final void paint(Graphics g) {
        // Read once into a local, since onTimeout on the timer thread may clear it meanwhile.
        String text = message;
        if (text == null) {
            return;
        }
        AppController app = AppController.getInstance();
        boolean turned = EvdeNix.instance().m_settings.fullScreen;
        int screenWidth = turned ? app.getHeight() : app.getWidth();
        if (image == null) {
            Font font = app.getFont(1);
            // Width capped to the screen; a longer message is cut at the right edge.
            image = Image.createImage(Math.min(font.stringWidth(text) + 12, screenWidth), font.getHeight() + 6);
            Graphics ig = image.getGraphics();
            ViewUtils.drawFramedPanel(ig, 0, 0, image.getWidth(), image.getHeight(), 2);
            ig.setFont(font);
            ig.setColor(0x880000);
            ig.drawString(text, 6, 3, Graphics.TOP | Graphics.LEFT);
        }
        // Centred across the screen width, or across its height when turned.
        int x = screenWidth / 2 - image.getWidth() / 2;
        if (turned) {
            // Turned, the strip lies 4 pixels in from the right edge, x along its length.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90,
                    app.getWidth() - image.getHeight() - 4, x, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(image, x, 4, Graphics.TOP | Graphics.LEFT);
        }
    }
}
