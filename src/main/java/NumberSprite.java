/*
 * Draws a non-negative integer as a row of fixed-width digit frames from one Drawable, using frame
 * n for digit n. setValue brings the stored value into 0..maxValue-1, and paintAt walks the
 * decimal places from the highest down. getBounds rebuilds the box the digits cover from the
 * position, digit width and alignment.
 */
import javax.microedition.lcdui.Graphics;

public class NumberSprite extends Button {
    public int digitCount;
    public int maxValue;
    public int value;
    public int digitWidth;

    /**
     * Box of the digits as x, y, width, height; getBounds refills and returns this same array, so
     * a caller's reference changes on the next call.
     */
    public int[] digitBounds = new int[4];

    private int rawValue = 0;
    /**
     * 0 draws from x, 1 keeps room for skipped zeros when padMode is 1, and 2 centres the digits
     * on x.
     */
    private int alignMode = 0;
    /**
     * 0 draws every digit, including leading zeros.
     */
    private int padMode = 0;
    private int overflowMode = 2;

    public NumberSprite(int x, int y, int digitCount, Drawable sprite) {
        super(x, y);
        setDrawable(sprite);
        getDrawable().prepare();
        // Example: 3 digits give maxValue 1000, so values 0..999 fit.
        maxValue = GameCanvas.pow(10, digitCount);
        this.digitCount = digitCount;
        value = 0;
        getDrawable().prepare();
        // All digits share the width of one frame, so the row is digitWidth times digitCount wide.
        digitWidth = getDrawable().getBounds()[2];
        digitBounds[2] = (digitWidth * digitCount);
        digitBounds[3] = getDrawable().getBounds()[3];
        setFlag(1024, false);
    }

    public void setDrawable(Drawable sprite) {
        super.setDrawable(sprite);
        sprite.prepare();
        digitWidth = sprite.getBounds()[2];
        if (digitBounds == null) {
            digitBounds = new int[4];
        }
        digitBounds[2] = (digitWidth * digitCount);
        digitBounds[3] = sprite.getBounds()[3];
    }

    /**
     * Overflow mode 2 wraps, so 1234 shown with 3 digits becomes 234. Otherwise the value is
     * clamped to 999. A negative remainder from % is raised to 0.
     */
    public void setValue(int rawValue) {
        this.rawValue = rawValue;

        // overflowMode 2 wraps around, otherwise the value is clamped
        if (overflowMode == 2) {
            value = rawValue % maxValue;
        } else {
            value = rawValue;

            if (value >= maxValue) {
                value = (maxValue - 1);
            }
        }

        if (value < 0) {
            value = 0;
        }
    }

    /**
     * Dropping digitBounds makes getBounds rebuild it. extra widens or narrows the space
     * between digits.
     */
    public void setWidth(int extra) {
        digitBounds = null;
        digitWidth = getDrawable().getBounds()[2];
        digitWidth += extra;
    }

    public boolean paintAt(int x, int y, Graphics graphics) {
        int drawX = x;
        // The first divisor picks the highest place: with maxValue 1000 it runs 100, 10, 1, so
        // value 42 yields the digits 0, 4, 2.
        int divisor = (maxValue / 10);
        // This local copy loses each digit as it is drawn, while this.value stays whole for the
        // leading-zero test.
        int value = this.value;
        Drawable sprite = getDrawable();

        if (alignMode == 2) {
            drawX -= (getBounds()[2] / 2);
        }

        for (; divisor >= 1; divisor /= 10) {
            int digit = (value / divisor);
            value -= (digit * divisor);

            // leading zeros are skipped unless padding is off
            if (padMode != 0 && divisor != 1 && this.value < (divisor * 10) && digit <= 0) {
                // Only right-aligned padding (padMode 1, alignMode 1) still advances x for a
                // skipped zero, so 42 in three digits starts one digit width in and lines up under
                // 100.
                if (padMode == 1 && alignMode == 1) {
                    drawX += digitWidth;
                }
            } else {
                sprite.setFrame(digit);
                sprite.paint(graphics, drawX, y);
                drawX += digitWidth;
            }
        }

        return true;
    }

    public int[] getBounds() {
        if (digitBounds == null) {
            digitBounds = new int[4];
        }

        digitBounds[0] = (super.position[0] + getDrawable().getBounds()[0]);
        digitBounds[1] = (super.position[1] + getDrawable().getBounds()[1]);
        digitBounds[2] = (digitCount * digitWidth);
        digitBounds[3] = getDrawable().getBounds()[3];

        if (alignMode == 2) {
            // Centring ignores the drawable's x offset and puts half the row width to the left of
            // position x.
            digitBounds[0] = (super.position[0] - (digitBounds[2] / 2));
        }

        return digitBounds;
    }
}
