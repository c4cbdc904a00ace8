/*
 * Shows a message panel that slides up from the bottom of the canvas, drawn from an offscreen
 * image holding wrapped text and an optional icon. slide starts a Timer that schedules a HideTask
 * with id 100 every 30 ms, and onTimeout moves bounds.top by scrollStep, doubling the step every
 * second tick, until the panel reaches its resting position or the bottom. At the end the listener
 * gets onResult, and after a slide-in with a delay set, id 101 later triggers a slide-out. Keys
 * reach the optional Menu only while a listener is set, and menu actions are passed to the
 * listener's onError. In full-screen mode the image is drawn rotated 90 degrees.
 */
package evdenix;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AppController;
import unnamed.Handler;
import unnamed.Menu;
import unnamed.Rect;

public final class Popup implements Handler, TimeoutListener {
    private Rect bounds;
    private String title;
    private ResponseListener listener;
    private short scrollStep;
    private short frame = 0;
    /**
     * Cached canvas height; bounds.top equal to this value means the panel is fully hidden.
     */
    private short height;
    private short width;
    private Timer timer;
    private Image buffer;
    private Menu menu;
    /**
     * -1 turns off auto-hide; any other value is the Timer delay in milliseconds between the end
     * of a slide-in and the start of the slide-out.
     */
    private short delay = -1;
    public boolean centered = true;
    public boolean newLinesAllowed = true;
    private Image icon = null;

    public Popup() {
        bounds = new Rect(0, 0, 0, 0);
        final Displayable d = AppController.getInstance();
        height = (short)d.getHeight();
        width = (short)d.getWidth();
        bounds.top = height;
    }

    /**
     * Shifts top by the change in height so the panel keeps its distance from the bottom, e.g.
     * height 320 to 240 with top 250 gives 170. The buffer is dropped so the next paint renders
     * again at the new size.
     */
    public final void resize(final int w, final int h) {
        bounds.top -= height - h;
        bounds.width = (short)(w - 40);
        height = (short)h;
        width = (short)w;
        buffer = null;

        if (menu != null) {
            menu.resize(w, h);
        }
    }

    /**
     * True whenever top is off the hidden position, including partway through a slide.
     */
    public final boolean isExpanded() {
        return bounds.top != height;
    }

    public final void setListener(final ResponseListener l) {
        listener = l;
    }

    public final void setContent(final String t, final Image icon) {
        title = t;
        this.icon = icon;
        render();
    }

    public final void setDelay(final short d) {
        delay = d;
    }

    /**
     * Only the centre label and action are used; the menu is built with absent left and right
     * entries.
     */
    public final void setMenu(final String leftLabel, final byte leftAction, final String centerLabel, final byte centerAction, final String rightLabel, final byte rightAction) {
        // -127 marks an absent menu entry
        if (centerAction != -127) {
            menu = new Menu(true);
            menu.setLabels(null, (byte)-127, centerLabel, centerAction, null, (byte)-127);
            menu.setListener(this);
        } else {
            menu = null;
        }
    }

    /**
     * A slide-in restarts from the hidden position with fresh content, while a slide-out starts
     * from wherever top is now. Cancelling the old timer also drops any pending auto-hide.
     */
    public final synchronized void slide(final boolean slideIn, final int dur) {
        if (slideIn) {
            bounds.top = height;
            render();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        frame = 0;
        // Initial step of 4 px; onTimeout subtracts it from top, so a positive step moves the
        // panel up.
        scrollStep = (short)(slideIn ? 4 : -4);
        timer = new Timer();
        timer.schedule(new HideTask(this, 100), 0, 30);
    }

    public final boolean handleKey(final int key) {
        if (listener != null) {
            if (menu != null) {
                return menu.handleKey(key);
            }
        }

        return false;
    }

    public final void paint(final Graphics g) {
        if (!isExpanded()) {
            buffer = null;
            return;
        }

        if (buffer == null) {
            render();
        }

        final boolean fullScreen = EvdeNix.instance().m_settings.fullScreen;
        int x = bounds.left;
        short y = bounds.top;
        // Draws only the part above the bottom edge while sliding, e.g. height 320, top 300, panel
        // height 60 gives 20 rows.
        int h = Math.min(height - bounds.top, bounds.height);

        if (fullScreen) {
            // In full-screen mode the axes swap: the panel's left offset becomes y, and its
            // distance from the bottom becomes x.
            y = bounds.left;
            x = height - bounds.top - bounds.height;
            h = bounds.height;
        }

        g.drawRegion(buffer, 0, 0, buffer.getWidth(), h, fullScreen ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE, x, y, 0);

        // The menu bar is drawn only when the panel is not sliding in, that is when scrollStep is
        // zero or negative.
        if (scrollStep <= 0) {
            if (menu != null) {
                menu.paint(g);
            }
        }
    }

    /**
     * Wraps the text to the screen width less 20, minus icon space and 3, then shrinks the panel
     * to the widest line and centres it. Example: width 240 with no icon wraps at 207; a widest
     * line of 150 gives panel width min(170, 220) = 170 and left 120 - 85 = 35. The height is
     * lines × font height + 20, capped at the screen height.
     */
    private void render() {
        buffer = null;

        try {
            int w = width - 20;
            final Font f = AppController.getInstance().getFont(0);
            final int linespan = f.getHeight();
            final int iconSpace = (icon == null) ? 10 : icon.getWidth() + 20;
            Vector paragraphs = ViewUtils.wrapText(title, f, (short)(w - iconSpace - 3), newLinesAllowed);
            final int h = paragraphs.size() * linespan + 20;
            int widest = 0;

            for (int i = 0; i < paragraphs.size(); i++) {
                final int sw = f.stringWidth((String)paragraphs.elementAt(i));

                if (sw > widest) {
                    widest = sw;
                }
            }

            w = widest;
            bounds.height = (short)Math.min(h, height);
            bounds.width = (short)Math.min(w + 10 + iconSpace, (width - 20));
            bounds.left = (short)(width / 2 - bounds.width / 2);

            try {
                buffer = Image.createImage(bounds.width, bounds.height);
            } catch (OutOfMemoryError ee) {
                // On memory failure it asks for about 4 bytes per panel pixel to be freed and then
                // retries the allocation once.
                EvdeNix.instance().collectMemory(bounds.width * bounds.height << 2);
                buffer = Image.createImage(bounds.width, bounds.height);
            }

            final Graphics g = buffer.getGraphics();
            g.setFont(AppController.getInstance().getFont(0));
            ViewUtils.drawFramedPanel(g, 0, 0, buffer.getWidth(), buffer.getHeight(), 3);

            if (icon != null) {
                g.drawImage(icon, 10, 10, Graphics.LEFT | Graphics.TOP);
            }

            g.setColor(0);

            // A single line is centred both horizontally and vertically, and the per-line loop is
            // skipped.
            if (paragraphs.size() == 1) {
                g.drawString(title, ((icon != null) ? iconSpace : 0) + bounds.width / 2 - f.stringWidth(title) / 2, bounds.height / 2 - linespan / 2, Graphics.LEFT | Graphics.TOP);
                return;
            }

            for (int i = 0; i < paragraphs.size(); i++) {
                String para = (String)paragraphs.elementAt(i);
                // Centred lines are shifted right by the icon space when there is an icon;
                // otherwise lines start at iconSpace.
                int x = centered ? ((icon != null) ? iconSpace : 0) + bounds.width / 2 - f.stringWidth(para) / 2 : iconSpace;
                int idx;

                // a short "xx:" or "xxxx:" prefix is drawn bold in dark red
                if ((idx = para.indexOf(":")) == 2 || idx == 4) {
                    g.setFont(AppController.getInstance().getFont(1));
                    g.setColor(0x880000);
                    g.drawString(para.substring(0, idx + 1), x, i * linespan + 10, Graphics.LEFT | Graphics.TOP);
                    x += g.getFont().stringWidth(para.substring(0, idx + 1));
                    para = para.substring(idx + 1);
                    g.setColor(0x0);
                }

                g.setFont(AppController.getInstance().getFont(0));
                g.drawString(para, x, i * linespan + 10, Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception e) {
        }
    }

    public final synchronized void onTimeout(final int tid) {
        if (tid == 100) {
            bounds.top -= scrollStep;

            // The resting top sits flush with the bottom, or 20 px higher to leave room for the
            // menu bar, e.g. height 320, panel 60, with a menu gives 240.
            int restTop = height - bounds.height - (menu == null ? 0 : 20);

            // The growing step can overshoot the end, so top snaps to the exact resting or hidden
            // position before the timer stops.
            if ((scrollStep > 0 && bounds.top <= restTop) || (scrollStep < 0 && bounds.top >= height)) {
                bounds.top = (short)((scrollStep > 0) ? restTop : height);
                timer.cancel();
                timer = null;

                if (listener != null) {
                    // The second argument is true after a slide-in and false after a slide-out.
                    listener.onResult(this, scrollStep > 0);
                }

                if (scrollStep > 0 && delay != -1) {
                    timer = new Timer();
                    timer.schedule(new HideTask(this, 101), delay);
                }

                // After hiding, the layout flags go back to centred with newlines off for the next
                // content.
                if (scrollStep < 0) {
                    centered = true;
                    newLinesAllowed = false;
                }

                scrollStep = 0;
            }

            // Repaints from top down to the bottom while rising; while falling, top + scrollStep
            // also covers the strip just vacated; once stopped, the resting area is repainted,
            // across the full screen width when there is a menu bar.
            if (scrollStep > 0) {
                ViewUtils.repaintCanvas(bounds.left, bounds.top, bounds.width, height - bounds.top);
            } else if (scrollStep < 0) {
                ViewUtils.repaintCanvas(bounds.left, bounds.top + scrollStep, bounds.width, height - bounds.top - scrollStep + ((menu != null) ? 20 : 0));
            } else {
                int screenWidth = (EvdeNix.instance().m_settings.fullScreen) ? AppController.getInstance().getHeight() : AppController.getInstance().getWidth();
                ViewUtils.repaintCanvas((menu != null) ? 0 : bounds.left, height - bounds.height - ((menu != null) ? 20 : 0), (menu != null) ? screenWidth : bounds.width, bounds.height + ((menu != null) ? 20 : 0));
            }

            // The step doubles on every second tick, giving 4, 4, 8, 8, 16, 16, which is 56 px
            // after six ticks; once the step is 0, doubling leaves it at 0.
            if ((++frame) % 2 == 0) {
                scrollStep <<= 1;
            }
        } else if (tid == 101) {
            timer.cancel();
            timer = null;
            slide(false, 0);
        }
    }

    /**
     * Menu actions reach the listener through onError, carrying the menu's signal byte.
     */
    public final void onAction(final byte signal) {
        if (listener != null) {
            listener.onError(signal);
        }
    }

    public final void onSlideEnd(final Menu source, final boolean changed) {
    }
}
