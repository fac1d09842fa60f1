import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of frames, each an ActionHandler, with a current frame that is drawn centred on the
 * point it is given.
 */
public class Drawable {
    private ActionHandler[] frames = new ActionHandler[0];
    private int count;
    private int frame;

    public Drawable() {
    }

    /** Empty; frames are added later. */
    public Drawable(boolean growable) {
    }

    public Drawable(ActionHandler frame) {
        addFrame(frame);
    }

    public Drawable(Image image) {
        this(new FrameImage(image));
    }

    /** count frames of width x height, side by side from x, y. */
    public Drawable(Image image, int x, int y, int width, int height, int count) {
        for (int index = 0; index < count; index++) {
            // Frames step right by width along one row. Count 3, width 16 from x 0 gives x 0, 16
            // and 32.
            addFrame(new FrameImage(0, 0, image, new int[]{x + index * width, y, width, height}, null));
        }
    }

    public void addFrame(ActionHandler handler) {
        if (count == frames.length) {
            // The array grows to 2n+1, so from empty it goes to 1, 3 and then 7 slots.
            ActionHandler[] larger = new ActionHandler[count * 2 + 1];
            System.arraycopy(frames, 0, larger, 0, count);
            frames = larger;
        }
        frames[count++] = handler;
    }

    public void setFrames(ActionHandler[] handlers) {
        // The given array is used as it is, and its whole length counts as frames.
        frames = handlers;
        count = handlers.length;
    }

    /** The live frame array; after pack() its length is the frame count. */
    public ActionHandler[] getFrames() {
        return frames;
    }

    /** Trims the frame array to the frames held. */
    public void pack() {
        ActionHandler[] exact = new ActionHandler[count];
        System.arraycopy(frames, 0, exact, 0, count);
        frames = exact;
    }

    public void setFrame(int index) {
        // Not checked. An index at or past the count draws nothing and has zero bounds.
        frame = index;
    }

    public int getFrameIndex() {
        return frame;
    }

    public ActionHandler getCurrentFrame() {
        return frame < count ? frames[frame] : null;
    }

    /** Bounds of the current frame relative to the anchor. */
    public int[] getBounds() {
        ActionHandler current = getCurrentFrame();
        return current == null ? Container.EMPTY : current.getBounds();
    }

    /** Lays out every frame, so that its bounds are ready to be read. */
    public void prepare() {
        for (int index = 0; index < count; index++) {
            // Called only for the side effect; TextRenderer, for example, wraps its lines here.
            frames[index].getBounds();
        }
    }

    public boolean paint(Graphics g, int x, int y) {
        ActionHandler current = getCurrentFrame();
        return current != null && current.paint(g, x, y);
    }

    /** Drops the frames and the images they hold. */
    public void release() {
        // Count and index go back to 0 as well, so the drawable draws nothing until frames are
        // added.
        frames = new ActionHandler[0];
        count = 0;
        frame = 0;
    }
}
