package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import evdenix.CachedImage;
import evdenix.GraphicsWrapper;

/**
 * An image of the page. It joins the scene's image cache, which fills its data when the image
 * records arrive; until then its frame is drawn.
 */
public final class ImageNode extends PageRegion {

    public CachedImage cachedImage;
    private Scene scene;
    private int imageId;

    public ImageNode(Scene scene) {
        this.scene = scene;
    }

    public final void readFrom(DataInputStream s) throws IOException {
        super.readFrom(s);
        imageId = s.readInt();
        // Registered only after imageId is read, so the cache sees the node's final id.
        scene.getCache().attachImage(this);
    }

    public final int getImageId() {
        return imageId;
    }

    public final void dispatch(GraphicsWrapper g) {
        Image image = cachedImage == null ? null : cachedImage.getImage();
        // No image data yet: only the frame. Width - 1 and height - 1 keep it inside the node's
        // bounds.
        if (image == null) {
            g.setColor(color);
            g.drawRect(getX(), getY(), getWidth() - 1, getHeight() - 1);
        } else {
            int scale = g.getScale();
            // Never larger than the node: a 10 pixel image at scale 2 covers at most 20 units.
            g.drawRegion(image, getX(), getY(), Math.min(getWidth(), image.getWidth() * scale),
                    Math.min(getHeight(), image.getHeight() * scale), 0, 0, 0);
        }
    }
}
