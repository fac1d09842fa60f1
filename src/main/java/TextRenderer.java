/*
 * Lays out a string as centred lines inside a padded box, and paints it with an optional
 * background fill and a one-pixel shadow. The line breaks are computed lazily and cached in lines.
 * Setters that change the layout (font, padding and wrap width) drop the cache. Colour, background
 * and shadow only affect drawing, so they keep it. Painting reads the bounds first, which fills
 * the cache before the lines are drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text frame: lines centred in a box around the point it is given, with optional background,
 * shadow and padding {top, right, bottom, left}, wrapped at word breaks to the wrap width.
 */
public class TextRenderer implements ActionHandler {
    private String text;
    private Font font = Font.getDefaultFont();
    private int[] color = {255, 255, 255};
    private int[] background, shadow;
    private int[] padding = {0, 0, 0, 0};
    private int wrapWidth;
    private Vector lines;

    public TextRenderer(String text) {
        this.text = text;
    }

    public void setColor(int[] color) {
        this.color = color;
    }

    public void setFont(Font font) {
        this.font = font;
        lines = null;
    }

    public void setBackground(int[] color) {
        background = color;
    }

    public void setShadow(int[] color) {
        shadow = color;
    }

    public void setPadding(int[] padding) {
        this.padding = padding;
        lines = null;
    }

    /** Wraps the text so that the box, padding included, is at most width wide; 0 does not wrap. */
    public void setWrapWidth(int width) {
        wrapWidth = width;
        lines = null;
    }

    private Vector getLines() {
        if (lines == null) {
            lines = new Vector();
            // Width left for text once the left and right padding are taken off the wrap width.
            int room = wrapWidth - padding[1] - padding[3];
            String line = "";
            int start = 0;
            // Runs while start is at most the length so the word after the last space is still
            // handled. For "a b", the words are "a" (start 0) and "b" (start 2); then start
            // becomes 4 and the loop ends.
            while (start <= text.length()) {
                int end = text.indexOf(' ', start);
                if (end < 0) {
                    end = text.length();
                }
                String word = text.substring(start, end);
                String joined = line.length() == 0 ? word : line + " " + word;
                // Only breaks when the line already holds a word, so a single word wider than room
                // stays whole on a line of its own.
                if (wrapWidth > 0 && line.length() > 0 && font.stringWidth(joined) > room) {
                    lines.addElement(line);
                    joined = word;
                }
                line = joined;
                start = end + 1;
            }
            lines.addElement(line);
        }
        return lines;
    }

    public int[] getBounds() {
        Vector rows = getLines();
        int width = 0;
        for (int index = 0; index < rows.size(); index++) {
            width = Math.max(width, font.stringWidth((String) rows.elementAt(index)));
        }
        width += padding[1] + padding[3];
        int height = rows.size() * font.getHeight() + padding[0] + padding[2];
        // Centred on the anchor; with an odd width such as 15, the box runs from -7 and reaches 8
        // to the right.
        return new int[]{-width / 2, -height / 2, width, height};
    }

    public boolean paint(Graphics g, int x, int y) {
        // This call also builds lines, which the loop below reads directly.
        int[] bounds = getBounds();
        if (background != null) {
            g.setColor(background[0], background[1], background[2]);
            g.fillRect(x + bounds[0], y + bounds[1], bounds[2], bounds[3]);
        }
        g.setFont(font);
        int top = y + bounds[1] + padding[0];
        // Horizontal middle of the area between the left and right padding, where each line is
        // centred.
        int centre = x + bounds[0] + padding[3] + (bounds[2] - padding[1] - padding[3]) / 2;
        for (int index = 0; index < lines.size(); index++) {
            String line = (String) lines.elementAt(index);
            if (shadow != null) {
                g.setColor(shadow[0], shadow[1], shadow[2]);
                // The shadow is drawn first, one pixel down and right, so the text is painted over
                // it.
                g.drawString(line, centre + 1, top + 1, Graphics.HCENTER | Graphics.TOP);
            }
            g.setColor(color[0], color[1], color[2]);
            g.drawString(line, centre, top, Graphics.HCENTER | Graphics.TOP);
            top += font.getHeight();
        }
        return true;
    }
}
