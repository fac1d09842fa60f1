import javax.microedition.lcdui.Graphics;

/**
 * A frame of a Drawable: it paints itself around the point it is given and tells its bounds
 * relative to that point.
 */
public interface ActionHandler {
    boolean paint(Graphics g, int x, int y);

    /**
     * {left, top, width, height} relative to the point that paint is given.
     */
    int[] getBounds();
}
