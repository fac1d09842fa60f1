/*
 * Keeps child items in a Vector ordered by depth and draws and ticks them as one unit. Painting
 * lays down the fill, then the container's own Drawable, then each child offset by the paint
 * point. Ticking runs the container's own Button step first, then each child. Bounds are the fixed
 * area when one was given; otherwise they are the union of the Drawable's frame and the children's
 * boxes. Iteration always goes over a copy, so callbacks may add or remove items during a pass.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A Button that holds other items, drawn and ticked relative to its position in depth order. With
 * fixed bounds it may be filled with a colour; without, its bounds are those of its children.
 */
public class Container extends Button {
    public static final int[] EMPTY = {0, 0, 0, 0};

    private Vector items = new Vector();
    private int[] area;
    private int[] fill;

    /** Bounds {x, y, width, height} fixed relative to the position, which starts at 0, 0. */
    public Container(int x, int y, int width, int height) {
        super(0, 0);
        area = new int[]{x, y, width, height};
    }

    public Container() {
        super(0, 0);
    }

    public void add(Button item) {
        // Detaching first keeps an item in at most one container, or off the canvas's layer list
        // when it was a layer.
        item.remove();
        item.parent = this;
        int index = items.size();
        // Scans back from the end past deeper items only, so items of equal depth keep the order
        // they were added in. For example, adding depth 3 to depths [1, 3, 3, 5] stops at index 3,
        // after both existing 3s.
        while (index > 0 && ((Button) items.elementAt(index - 1)).depth > item.depth) {
            index--;
        }
        items.insertElementAt(item, index);
    }

    public void removeItem(Button item) {
        items.removeElement(item);
        item.parent = null;
    }

    public void setBackground(int[] color) {
        fill = color;
    }

    public void onKeyPress(int keyCode) {
    }

    public void onKeyRepeat(int keyCode) {
    }

    public int[] getBounds() {
        if (area != null) {
            return new int[]{position[0] + area[0], position[1] + area[1], area[2], area[3]};
        }
        // With a Drawable, the union starts from its frame, which already includes the position;
        // with none, the first child's box seeds it.
        int[] bounds = getDrawable() == null ? null : super.getBounds();
        for (int index = 0; index < items.size(); index++) {
            int[] child = (int[]) ((Button) items.elementAt(index)).getBounds().clone();
            // A child's box is in this container's space, so the position is added to bring it
            // into the parent's space, matching the Drawable frame.
            child[0] += position[0];
            child[1] += position[1];
            if (bounds == null) {
                bounds = child;
            } else {
                int right = Math.max(bounds[0] + bounds[2], child[0] + child[2]);
                int bottom = Math.max(bounds[1] + bounds[3], child[1] + child[3]);
                bounds[0] = Math.min(bounds[0], child[0]);
                bounds[1] = Math.min(bounds[1], child[1]);
                bounds[2] = right - bounds[0];
                bounds[3] = bottom - bounds[1];
            }
        }
        // An empty container with no Drawable reports a zero-size box at its position.
        return bounds != null ? bounds : new int[]{position[0], position[1], 0, 0};
    }

    public boolean paintAt(int x, int y, Graphics g) {
        if (fill != null && area != null) {
            g.setColor(fill[0], fill[1], fill[2]);
            g.fillRect(x + area[0], y + area[1], area[2], area[3]);
        }
        super.paintAt(x, y, g);
        Button[] copy = copyItems();
        for (int index = 0; index < copy.length; index++) {
            copy[index].drawAt(x, y, g);
        }
        return true;
    }

    public void tick() {
        // Checked here as well as in Button.tick, because otherwise a disabled container would
        // still tick its children.
        if ((flags & 1024) == 0) {
            return;
        }
        super.tick();
        Button[] copy = copyItems();
        for (int index = 0; index < copy.length; index++) {
            // Skips children that an earlier child's callback removed or moved during this same
            // pass.
            if (copy[index].parent == this) {
                copy[index].tick();
            }
        }
    }

    /** Releases the container and everything in it. */
    public void release() {
        // Each child's release removes it from this container, which is why the loop runs over a
        // copy.
        Button[] copy = copyItems();
        for (int index = 0; index < copy.length; index++) {
            copy[index].release();
        }
        super.release();
    }

    /** Puts every item back to steady and shown. */
    public void refresh() {
        Button[] copy = copyItems();
        for (int index = 0; index < copy.length; index++) {
            copy[index].reset();
        }
    }

    private Button[] copyItems() {
        Button[] copy = new Button[items.size()];
        items.copyInto(copy);
        return copy;
    }
}
