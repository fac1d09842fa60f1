import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A region of an image, drawn centred on the point it is given plus its offset x, y.
 */
public class FrameImage implements ActionHandler {
    private Image image;
    private int[] region;
    private int x, y;

    /** region is {x, y, width, height} in the image, or null for the whole image; callers pass null last. */
    public FrameImage(int x, int y, Image image, int[] region, Object unused) {
        this.x = x;
        this.y = y;
        this.image = image;
        if (region == null && image != null) {
            region = new int[]{0, 0, image.getWidth(), image.getHeight()};
        }
        // No image and no region leave a zero box, and paint then draws nothing.
        this.region = region == null ? Container.EMPTY : region;
    }

    public FrameImage(Image image) {
        this(0, 0, image, null, null);
    }

    public int[] getBounds() {
        // Centred on the offset: a 16x10 region at 0, 0 gives {-8, -5, 16, 10}. An odd size leans
        // right and down.
        return new int[]{x - region[2] / 2, y - region[3] / 2, region[2], region[3]};
    }

    public boolean paint(Graphics g, int x, int y) {
        if (image == null) {
            return false;
        }
        int[] bounds = getBounds();
        // The bounds already include the offset x, y, so only the given point is added.
        g.drawRegion(image, region[0], region[1], region[2], region[3], Sprite.TRANS_NONE,
                x + bounds[0], y + bounds[1], Graphics.LEFT | Graphics.TOP);
        return true;
    }
}
