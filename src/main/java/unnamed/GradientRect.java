/*
 * Fills a rectangle with a vertical blend from color1 at the top to color2 at the bottom, drawn as
 * horizontal bands.
 */
package unnamed;

import evdenix.GraphicsWrapper;

/**
 * A rectangle shaded from color1 at its top to color2 at its bottom.
 */
public final class GradientRect extends PageRegion {

    private int color2;

    public GradientRect(int color1, int color2, int x, int y, int w, int h) {
        super(color1, x, y, w, h);
        this.color2 = color2;
    }

    public final void dispatch(GraphicsWrapper g) {
        int h = getHeight(), scale = g.getScale();
        for (int i = 0; i < h; i += scale) {
            // Each channel is a weighted mean: with h 100, i 25, top red 200 and bottom red 0, red
            // is (200*75+0*25)/100 = 150. A height of 0 skips the loop, so nothing divides by
            // zero.
            int r = ((color >> 16 & 0xFF) * (h - i) + (color2 >> 16 & 0xFF) * i) / h;
            int gr = ((color >> 8 & 0xFF) * (h - i) + (color2 >> 8 & 0xFF) * i) / h;
            int b = ((color & 0xFF) * (h - i) + (color2 & 0xFF) * i) / h;
            g.setRgbColor(r, gr, b);
            g.fillRect(getX(), getY() + i, getWidth(), scale);
        }
    }
}
