import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item placed at its anchor, position, with a Drawable whose frames are centred on it. It is
 * ticked by its container: timers and animations count in ticks and report to its listener.
 */
public class Button {
    public int[] position = new int[2];
    public KeyHandler listener;
    public Container parent;
    /** Ticks since the item was made or last given a mode; a non-zero mode blinks with it. */
    public int elapsed;
    /** Draw order within the container; higher is drawn later, on top. */
    public int depth;
    /** Bit 1024 lets the item tick. */
    public int flags = 1024;

    private Drawable drawable;
    private boolean hidden;
    private byte mode;
    private short tag;
    private int timeout, eventDelay;
    private byte event;
    private Animation animation, secondaryAnimation;

    public Button(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    public Button(Drawable drawable) {
        this(0, 0, drawable);
    }

    public Button(int x, int y, Drawable drawable) {
        this(x, y);
        this.drawable = drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /** {left, top, width, height} in the parent's space. */
    public int[] getBounds() {
        // Without a drawable the item counts as a zero-size box at its anchor.
        int[] frame = drawable == null ? Container.EMPTY : drawable.getBounds();
        // A new array on each call, so a caller may change it.
        return new int[]{position[0] + frame[0], position[1] + frame[1], frame[2], frame[3]};
    }

    public int getLeft() {
        return getBounds()[0];
    }

    public int getTop() {
        return getBounds()[1];
    }

    public int getRight() {
        int[] bounds = getBounds();
        return bounds[0] + bounds[2];
    }

    public int getBottom() {
        int[] bounds = getBounds();
        return bounds[1] + bounds[3];
    }

    public int getHeight() {
        return getBounds()[3];
    }

    public void setX(int left) {
        // Moves the anchor by the difference, so the left edge lands on left whatever the frame's
        // offset. For example, left 10 with getLeft 4 adds 6.
        position[0] += left - getLeft();
    }

    public void setY(int top) {
        position[1] += top - getTop();
    }

    public void setRight(int right) {
        // As with setX: the right edge is left plus width, so the anchor shifts by the difference.
        position[0] += right - getRight();
    }

    public void setBottom(int bottom) {
        position[1] += bottom - getBottom();
    }

    /** Draws the item at its position moved by (dx, dy), unless hidden or blinked off. */
    public void drawAt(int dx, int dy, Graphics g) {
        // With mode 3, elapsed 0-2 draws, 3-5 hides and 6-8 draws again.
        if (!hidden && (mode == 0 || (elapsed / mode) % 2 == 0)) {
            paintAt(position[0] + dx, position[1] + dy, g);
        }
    }

    /** Draws the item with its anchor at (x, y). */
    public boolean paintAt(int x, int y, Graphics g) {
        return drawable != null && drawable.paint(g, x, y);
    }

    /** An image of the item as it is drawn. */
    public Image snapshot() {
        int[] bounds = getBounds();
        // Image.createImage rejects a zero width or height, so an empty item still gets a 1x1
        // image.
        Image image = Image.createImage(Math.max(1, bounds[2]), Math.max(1, bounds[3]));
        // Shifting by minus left and top puts the corner of the bounds at the image origin. A
        // hidden or blinked-off item gives a blank image.
        drawAt(-bounds[0], -bounds[1], image.getGraphics());
        return image;
    }

    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

    public void setTag(short tag) {
        this.tag = tag;
    }

    public short getTag() {
        return tag;
    }

    /** Sets the show mode: 0 is steady, any other value blinks with a period of that many ticks. */
    public void setMode(byte mode) {
        this.mode = mode;
        // Restarting the count makes every new blink begin in its shown half.
        elapsed = 0;
    }

    public void setFlag(int bit, boolean on) {
        flags = on ? flags | bit : flags & ~bit;
    }

    /** After ticks ticks the item is taken out and its listener's onTimeout runs. */
    public void setTimeout(short ticks) {
        // 0 means no timeout. Only values above 0 are counted down.
        timeout = ticks;
    }

    /** After delay ticks the listener's onItemEvent gets event; a later call replaces it. */
    public void scheduleEvent(short delay, byte event) {
        // A delay of 0 cancels a pending event.
        eventDelay = delay;
        this.event = event;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setSecondaryAnimation(Animation animation) {
        secondaryAnimation = animation;
    }

    /** Takes the item out of its container, or off the canvas when it is a layer. */
    public void remove() {
        // Only a Container without a parent is looked for among the canvas layers.
        if (parent != null) {
            parent.removeItem(this);
        } else if (this instanceof Container && GameCanvas.instance != null) {
            GameCanvas.instance.removeLayer((Container) this);
        }
    }

    /** Takes the item out and stops its timers, animations and listener. */
    public void release() {
        // Clearing the timers after removal means a pending timeout or event does not fire if the
        // item is added again.
        remove();
        timeout = 0;
        eventDelay = 0;
        animation = null;
        secondaryAnimation = null;
        listener = null;
    }

    /** Back to a steady, shown item with no timers running. */
    public void reset() {
        setMode((byte) 0);
        show();
        timeout = 0;
        eventDelay = 0;
    }

    /** Called on the way back to the menu; GameScreen drops its HUD images here. */
    public void refreshHud() {
    }

    /** The item's own step each tick; subclasses add to it. */
    public boolean update() {
        return true;
    }

    /** One tick of the loop: animations, the listener's per-tick call, timers, then update. */
    public void tick() {
        // With bit 1024 clear the item is frozen: elapsed stops, and no animation, timer or update
        // runs.
        if ((flags & 1024) == 0) {
            return;
        }
        elapsed++;
        if (animation != null) {
            animation.step();
        }
        if (secondaryAnimation != null) {
            secondaryAnimation.step();
        }
        if (listener != null) {
            listener.onTick(this);
        }
        // Reaching 0 takes the item out before onTimeout runs, so the listener may add it back.
        if (timeout > 0 && --timeout == 0) {
            remove();
            if (listener != null) {
                listener.onTimeout(this);
            }
        }
        // The listener is still set after a timeout, so an event due in the same tick still
        // arrives.
        if (eventDelay > 0 && --eventDelay == 0 && listener != null) {
            listener.onItemEvent(this, event);
        }
        // The result of update is not used here.
        update();
    }
}
