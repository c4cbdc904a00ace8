/*
 * Defines one entry of a PopupMenu, holding a label, its index in the owner and an optional
 * submenu; the owner supplies the origin, width and item height used for layout and drawing. Focus
 * controls the submenu: losing focus hides it, and keys decide whether it opens. handleKey offers
 * each key to the submenu first, then uses right and left to open and close it; on a leaf item,
 * select passes the item's index to the filter. layout positions the submenu next to the owner,
 * using rotated coordinates in full-screen mode.
 */
package evdenix;

import javax.microedition.lcdui.Graphics;

import unnamed.AppController;

public final class MenuItem {
    private PopupMenu submenu = null;
    private boolean disabled = false;
    private boolean focused = false;
    private short x;
    private short y;

    public String label;
    private int index;
    /**
     * Receives this item's index through accepts when a leaf item is selected.
     */
    private Filter filter;
    private PopupMenu owner = null;

    public MenuItem(final String l, final Filter f, final PopupMenu o, final int i) {
        label = l;
        index = i;
        filter = f;
        owner = o;
    }

    public final void setSubmenu(final PopupMenu sub) {
        submenu = sub;
    }

    public final void setDisabled(final boolean dis) {
        if (dis == disabled) {
            return;
        }

        disabled = dis;
    }

    public final boolean isDisabled() {
        return disabled;
    }

    /**
     * Losing focus both hides and makes the submenu invisible; gaining focus only makes it
     * visible, and it is opened later by keyRight in handleKey.
     */
    public final void setFocused(final boolean foc) {
        if (foc == focused) {
            return;
        }

        focused = foc;

        if (submenu != null) {
            if (!foc) {
                submenu.setShown(foc);
            }

            submenu.setVisible(foc);
        }
    }

    /**
     * Only y is taken from the arguments, and the item's x stays 0, so the label is drawn relative
     * to the owner's origin.
     */
    public final void layout(final short x, final short y) {
        this.x = (short)0;
        this.y = y;

        if (submenu != null) {
            final short subHeight = (short)submenu.getHeight();
            short subY, subX;

            if (EvdeNix.instance().m_settings.fullScreen) {
                // Full-screen layout is rotated, so the item's height offset becomes an x.
                // Example: owner origin x 0, height 100, y 20, itemHeight 16 gives preferredX 100
                // - 20 - 16 - 10 = 54, which is then kept no lower than the owner's origin.
                short preferredX = (short)(owner.getOriginX() + owner.getHeight() - this.y - owner.itemHeight - 10);
                subX = (short)Math.max(owner.getOriginX(), preferredX);
                subY = (short)(owner.getOriginY() + owner.menuWidth - 5);
                short ymtch;

                // Shifts the submenu up by the overflow when its far edge, estimated with the
                // owner's width, runs past the display height.
                if ((ymtch = (short)(AppController.getInstance().getHeight() - (subY + owner.menuWidth - 5))) < 0) {
                    subY += ymtch;
                }
            } else {
                // Aligns the submenu's bottom 10 px below the item's bottom. Example: owner origin
                // y 100, item y 20, itemHeight 16, submenu height 80 gives subY 66, so the submenu
                // bottom sits at 146; it is moved up if that passes the screen height.
                subY = (short)(owner.getOriginY() + this.y + owner.itemHeight + 10 - subHeight);
                short ymtch;

                if ((ymtch = (short)(AppController.getInstance().getHeight() - (subY + subHeight))) < 0) {
                    subY += ymtch;
                }

                // Opens to the right of the owner, overlapping it by 5 px, and is pulled left by
                // any overflow past the display width; the owner's width stands in for the
                // submenu's width.
                subX = (short)(owner.getOriginX() + owner.menuWidth - 5);
                short xmtch;

                if ((xmtch = (short)(AppController.getInstance().getWidth() - (subX + owner.menuWidth - 5))) < 0) {
                    subX += xmtch;
                }
            }

            submenu.setOrigin(subX, subY);
        }
    }

    public final boolean handleKey(final int key) {
        if (disabled || !focused) {
            return false;
        }

        if (submenu != null) {
            // The submenu gets the key first, so keys reach the deepest open level before this
            // item reacts.
            if (submenu.handleKey(key)) {
                return true;
            }

            if ((key == AppController.keyRight) || (key == AppController.keyLeft)) {
                // Consumed only when the key changes state: keyRight opens a hidden submenu,
                // keyLeft closes a shown one.
                boolean handled = (submenu.isShown() && key == AppController.keyLeft) || (!submenu.isShown() && key == AppController.keyRight);

                if (handled) {
                    submenu.setShown(key == AppController.keyRight);
                    submenu.setVisible(key == AppController.keyRight);
                }

                return handled;
            }
        } else {
            if (key == AppController.keySelect) {
                filter.accepts(index);
            }
        }

        // keySelect is always reported as consumed here, including after a leaf item calls
        // accepts().
        if (key == AppController.keySelect) {
            return true;
        }

        return false;
    }

    public final void paintLabel(final Graphics g) {
        boolean f = EvdeNix.instance().m_settings.fullScreen;
        g.setFont(AppController.getInstance().getFont((focused) ? 1 : 0));
        int left = (f ? x : owner.getOriginX() + x + 1);
        int top = f ? y : owner.getOriginY() + y;
        int right = left + owner.menuWidth - 3;

        if (focused) {
            int r = 0x88;
            int gg = 0;
            int b = 0;

            // Fills the focus band from the top and bottom edges toward the middle with
            // itemHeight/2+1 rows from each edge. The colour starts at 0x880000 and grows lighter
            // each row, so the band is brightest at its centre.
            for (int i = 0; i < owner.itemHeight / 2 + 1; i++) {
                g.setColor(r, gg, b);
                r++;
                gg += 5;
                b += 5;
                g.drawLine(left, top + i, right, top + i);
                g.drawLine(left, top + owner.itemHeight - i, right, top + owner.itemHeight - i);
            }
        }

        // Disabled items are grey whether focused or not; enabled ones are white on the focus band
        // and black otherwise.
        g.setColor((!disabled) ? (focused) ? 0xffffff : 0x0 : 0x999999);
        // With a BOTTOM anchor, a baseline at mid-item plus half the font height centres the text
        // vertically in the item.
        int yy = top + (owner.itemHeight / 2 + g.getFont().getHeight() / 2);
        g.drawString(label, left + 10, yy, Graphics.BOTTOM | Graphics.LEFT);

        if (submenu != null) {
            g.setColor((!disabled) ? (focused) ? 0xffffff : 0x0 : 0x999999);
            int yt = top + owner.itemHeight / 2 - 4;
            // A small right-pointing triangle, 4 px wide and 8 px tall near the right edge, marks
            // items that have a submenu.
            g.fillTriangle(right - 10, yt, right - 6, yt + 4, right - 10, yt + 8);
        }
    }

    /**
     * In full-screen mode the label is not painted here; the submenu is painted in both modes.
     */
    public final void paint(final Graphics g) {
        if (!EvdeNix.instance().m_settings.fullScreen) {
            paintLabel(g);
        }

        if (submenu != null) {
            submenu.paint(g);
        }
    }
}
