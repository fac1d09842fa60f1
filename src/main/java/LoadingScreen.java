import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Scene the canvas shows while the menu loads: a dark screen with a moving bar, and in style
 * 1 the word "Loading" above it.
 */
public class LoadingScreen implements Scene {
    private GameMenuScreen owner;
    private int style;
    private int frame;

    public LoadingScreen(GameMenuScreen owner) {
        this.owner = owner;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void update() {
        frame++;
    }

    public int read(byte[] bytes, int offset) {
        return 0;
    }

    public void pressAt(int x, int y) {
    }

    public void reset() {
        frame = 0;
    }

    public void paint(Canvas canvas, boolean forced) {
        // Draws with the Graphics that the canvas stores at the start of each paint.
        Graphics g = owner.graphics;
        int width = owner.screenWidth, height = owner.screenHeight;
        g.setColor(0, 0, 24);
        g.fillRect(0, 0, width, height);
        g.setColor(132, 152, 255);
        if (style == 1) {
            g.drawString("Loading", width / 2, height / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        }
        g.drawRect(width / 4, height / 2, width / 2, 6);
        // The bar grows 8 pixels a frame and wraps at half the width. On a 240-wide screen it
        // restarts every 15 frames.
        g.fillRect(width / 4, height / 2, (frame * 8) % (width / 2), 6);
    }
}
