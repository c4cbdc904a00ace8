package unnamed;

import evdenix.GraphicsWrapper;

/**
 * A scene node that draws itself in document units.
 */
public interface Drawable {
    /**
     * Coordinates are document units; the wrapper maps them to view pixels by its scale.
     */
    void draw(GraphicsWrapper g);
}
