/**
 * Moves its target along one axis, id 15 horizontally and 16 vertically, and reports reaching a
 * bound to the target's listener as event 7 (wrapped) or 9 (stopped), with its id.
 */
public class FlashAnimation extends Animation {
    private Button target;
    private int id;
    private int fraction;

    public FlashAnimation(Button target, int id) {
        this.target = target;
        this.id = id;
    }

    public void step() {
        if (speed == 0) {
            return;
        }
        // Any id other than 16 moves horizontally.
        int axis = id == 16 ? 1 : 0;
        // The position is carried in fixed point with the fraction kept between ticks. A speed of
        // 49152 at 24 fps adds 2048, which is two pixels.
        int moved = (target.position[axis] << 10) + fraction + speed / GameCanvas.fps;
        int position = moved >> 10;
        // For a negative sum too, the shift and the mask split it so that position plus
        // fraction/1024 equals the sum.
        fraction = moved & 1023;
        int event = 0;
        // Only the bound in the direction of travel is tested.
        if (speed < 0 ? position < lower : position > upper) {
            int bound = speed < 0 ? lower : upper;
            // The leftover fraction is dropped at a bound, so the next pass starts exactly there.
            fraction = 0;
            if (rule == 7) {
                position = speed < 0 ? upper : lower;
                event = 7;
            } else if (rule == 9) {
                position = bound;
                speed = 0;
                event = 9;
            } else {
                position = bound;
                speed = -speed;
            }
        }
        target.position[axis] = position;
        if (event != 0 && target.listener != null) {
            target.listener.onAnimationEvent(target, id, event);
        }
    }
}
