/**
 * Parameters of a movement, read and written by key: 0 upper bound, 1 lower bound, 3 speed in
 * whole pixels a tick (its sign is the direction), 10220220 the speed in fixed-point pixels a
 * second, 4 the end rule (7 wraps to the other bound, 9 stops at the bound, none bounces between
 * them). Other keys are taken and have no effect.
 */
public abstract class Animation {
    public static final int UPPER = 0, LOWER = 1, SPEED = 3, RULE = 4, FIXED_SPEED = 10220220;

    protected int upper, lower, speed, rule;

    public void setParam(int key, int value) {
        switch (key) {
            case UPPER: upper = value; break;
            case LOWER: lower = value; break;
            // Whole pixels a tick become fixed-point pixels a second. For example, 2 at 24 fps is
            // 2048 * 24 = 49152.
            case SPEED: speed = GameCanvas.toFixed(value) * GameCanvas.fps; break;
            case FIXED_SPEED: speed = value; break;
            case RULE: rule = value; break;
        }
    }

    public int getParam(int key) {
        switch (key) {
            case UPPER: return upper;
            case LOWER: return lower;
            // This is the inverse of the SPEED setter. Integer division and the shift drop any
            // fraction, so 49152 gives back 2.
            case SPEED: return (speed / GameCanvas.fps) >> 10;
            case FIXED_SPEED: return speed;
            case RULE: return rule;
        }
        return 0;
    }

    /** One tick of the movement. */
    public abstract void step();
}
