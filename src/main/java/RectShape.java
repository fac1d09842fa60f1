/*
 * A coloured rectangle that paints itself, filled or outlined, with its stored bounds shifted by
 * the x and y it is given.
 */
import javax.microedition.lcdui.Graphics;

public class RectShape implements ActionHandler {
    public int[] bounds;
    /**
     * Starts as the shared GameCanvas.defaultColor array, and setColor stores the caller's array
     * itself.
     */
    public int[] color = GameCanvas.defaultColor;

    public boolean filled = true;

    public RectShape(int x, int y, int width, int height) {
        bounds = GameCanvas.rect(x, y, width, height);
    }

    public RectShape() {
        this(0, 0, 0, 0);
    }

    public boolean paint(Graphics graphics, int x, int y) {
        graphics.setColor(color[0], color[1], color[2]);

        if (isFilled()) {
            graphics.fillRect(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3]);
        } else {
            // In MIDP, drawRect outlines width + 1 by height + 1 pixels, one more each way than
            // fillRect covers.
            graphics.drawRect(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3]);
        }

        return true;
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
    }

    public int[] getBounds() {
        if (bounds != null) {
            return bounds;
        }

        // A null bounds array yields Container.EMPTY instead of null.
        return Container.EMPTY;
    }

    public void setColor(int[] color) {
        this.color = color;
    }

    public boolean isFilled() {
        return filled;
    }
}
