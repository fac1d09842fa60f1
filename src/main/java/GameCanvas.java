import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the program: a loop thread ticks and paints the layers at the set
 * frame rate, and keys are handed to the hooks that the subclass writes.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    public static String resourcePath = "/";
    public static boolean configFlag;
    public static int displayWidth, displayHeight, leftSoftKey, rightSoftKey;
    public static int width, height;
    public static int[] defaultColor = {255, 255, 255};
    public static int[] panelColor = {0, 0, 64};
    /** Colour the canvas is cleared with before the layers are drawn; null clears nothing. */
    public static int[] backgroundColor;
    public static boolean soundEnabled = true;
    public static SoundPlayer sound = new SoundPlayer();
    public static GameCanvas instance;
    /** Clip of the layers' drawing as {x, y, width, height}; null draws everywhere. */
    public static int[] clipRect;
    /** Fixed point, 10 fraction bits: the menu's base slide speed is 18 times this, in pixels a second. */
    public static int speedBase = toFixed(3), speedExtra = 0;
    /** Ticks a second. */
    public static int fps = 24;
    private static Random generator = new Random();

    public int screenWidth, screenHeight;
    public boolean paused, needsRedraw;
    public int[] viewport;
    /** The Graphics of the paint in progress, for the loading Scene to draw with. */
    public Graphics graphics;

    private MIDlet midlet;
    private Vector layers = new Vector();
    private Vector keysDown = new Vector();
    private Scene loading;
    private Thread thread;
    private boolean running;

    public GameCanvas(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // A negative size takes the display size, which must be set in displayWidth and
        // displayHeight before construction.
        screenWidth = width < 0 ? displayWidth : width;
        screenHeight = height < 0 ? displayHeight : height;
        GameCanvas.width = screenWidth;
        GameCanvas.height = screenHeight;
        // The most recently constructed canvas is the one Button.remove reaches.
        instance = this;
    }

    public abstract void init();

    public abstract void handleKey(int keyCode);

    public abstract void onKeyHeld(int keyCode);

    public abstract void onResume();

    public abstract void quit();

    public abstract void onPointerEvent(int x, int y);

    public abstract Scene createLoadingScreen();

    public abstract void pauseGame();

    public static int[] rect(int x, int y, int width, int height) {
        return new int[]{x, y, width, height};
    }

    public static int[] rgb(int red, int green, int blue) {
        return new int[]{red, green, blue};
    }

    public static int pow(int base, int exponent) {
        int result = 1;
        // An exponent of 0 or less gives 1. Overflow wraps silently.
        while (exponent-- > 0) {
            result *= base;
        }
        return result;
    }

    /** A new colour: color with step added to each channel, each kept within 0..255. */
    public static int[] advance(int[] color, int[] step) {
        int[] next = new int[color.length];
        for (int index = 0; index < color.length; index++) {
            // Each channel is clamped to 0..255: 250 plus 10 gives 255, 5 minus 10 gives 0.
            next[index] = Math.max(0, Math.min(255, color[index] + step[index]));
        }
        return next;
    }

    /** A number in 0..bound-1, or 0 when bound is 0 or less. */
    public static int random(int bound) {
        // Random.nextInt can be negative; the unsigned shift clears the sign bit, so the remainder
        // falls in 0..bound-1.
        return bound > 0 ? (generator.nextInt() >>> 1) % bound : 0;
    }

    public static int toFixed(int value) {
        // 10 fraction bits, so 3 becomes 3072. Values beyond about ±2 million overflow.
        return value << 10;
    }

    public static int fixedMul(int a, int b) {
        // Widened to long so the product does not overflow before the shift. For example, 1.5 * 2
        // is 1536 * 2048 >> 10 = 3072.
        return (int) (((long) a * b) >> 10);
    }

    /** A mutable image filled with the colour 0xRRGGBB. */
    public static Image createImage(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    public static Image getImage(String name) throws Exception {
        return Image.createImage(resourcePath + name);
    }

    public void setBackground(int[] color) {
        backgroundColor = color;
    }

    public MIDlet getMidlet() {
        return midlet;
    }

    public void setFps(int fps) {
        GameCanvas.fps = fps;
    }

    public void addLayer(Container layer) {
        synchronized (layers) {
            // Removing first means adding a layer that is already present moves it to the top
            // rather than listing it twice.
            layers.removeElement(layer);
            layers.addElement(layer);
        }
    }

    public void removeLayer(Container layer) {
        synchronized (layers) {
            layers.removeElement(layer);
        }
    }

    public int getViewHeight() {
        return screenHeight;
    }

    public void start() {
        running = true;
        // Made before the thread starts, so the first paint already has the loading scene.
        loading = createLoadingScreen();
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        // Shows the loading scene once before init begins.
        repaint();
        serviceRepaints();
        // init holds the layers lock, so key and pointer callbacks wait for it. Clearing loading
        // under the lock lets the next paint draw the layers.
        synchronized (layers) {
            init();
            loading = null;
        }
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                synchronized (layers) {
                    // Ticking a copy lets a tick add or remove layers.
                    Object[] copy = new Object[layers.size()];
                    layers.copyInto(copy);
                    for (int index = 0; index < copy.length; index++) {
                        ((Button) copy[index]).tick();
                    }
                }
            }
            repaint();
            serviceRepaints();
            // Sleeps for the rest of the frame. At 24 fps a 10 ms tick sleeps 41 - 10 = 31 ms. A
            // tick that runs over still sleeps 1 ms.
            long rest = 1000 / fps - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException ignored) {
            }
        }
    }

    public void resumeGame() {
        paused = false;
        onResume();
    }

    public void shutdown() {
        // The loop ends after the pass in progress.
        running = false;
        sound.stopAll();
    }

    public void exit() {
        shutdown();
        quit();
    }

    /**
     * Left soft key is 15 and right soft key 17; a key with a MIDP action UP, DOWN, LEFT, RIGHT
     * or FIRE gives that action, and any other key its own key code.
     */
    public int getGameAction(int keyCode) {
        // The soft keys are tested before the MIDP mapping, so they win over any action the device
        // gives them.
        if (keyCode == leftSoftKey) {
            return 15;
        }
        if (keyCode == rightSoftKey) {
            return 17;
        }
        int action = 0;
        try {
            // Canvas.getGameAction throws IllegalArgumentException for a code that is not a key,
            // and that counts as no action.
            action = super.getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        switch (action) {
            case UP:
            case DOWN:
            case LEFT:
            case RIGHT:
            case FIRE:
                return action;
        }
        // Other actions, such as GAME_A, fall through to the raw key code.
        return keyCode;
    }

    /** True while a key with this code, or with this game action, is held. */
    public boolean isKeyDown(int code) {
        for (int index = 0; index < keysDown.size(); index++) {
            int keyCode = ((Integer) keysDown.elementAt(index)).intValue();
            if (keyCode == code || getGameAction(keyCode) == code) {
                return true;
            }
        }
        return false;
    }

    protected void keyPressed(int keyCode) {
        synchronized (layers) {
            // A key pressed twice without a release is listed twice, and each release removes one
            // entry.
            keysDown.addElement(new Integer(keyCode));
            handleKey(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        synchronized (layers) {
            onKeyHeld(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (layers) {
            // Integer.equals compares values, so a new Integer finds the stored entry.
            keysDown.removeElement(new Integer(keyCode));
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (layers) {
            onPointerEvent(x, y);
        }
    }

    public void paint(Graphics g) {
        graphics = g;
        // During loading the scene draws alone, without taking the layers lock that init holds in
        // run.
        if (loading != null) {
            loading.update();
            loading.paint(this, true);
            return;
        }
        synchronized (layers) {
            if (backgroundColor != null) {
                g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // The clip is set after clearing, so the background still covers the whole canvas.
            if (clipRect != null) {
                g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
            }
            // Index order means the most recently added layer is drawn on top.
            for (int index = 0; index < layers.size(); index++) {
                ((Button) layers.elementAt(index)).drawAt(0, 0, g);
            }
        }
    }
}
