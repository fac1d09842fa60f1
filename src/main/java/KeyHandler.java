/**
 * Listener of a Button: the item's timeout, its per-tick call, its scheduled events and the
 * events of its animations arrive here.
 */
public interface KeyHandler {
    void onTimeout(Button item);

    /**
     * Called each tick before the timers; Button.tick ignores the result.
     */
    boolean onTick(Button item);

    void onItemEvent(Button item, int event);

    boolean onAnimationEvent(Button item, int animationId, int event);
}
