import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MenuMIDlet in MicroEmulator in-process and drives it with key presses, as a player would.
 */
public class Emulator {
    public final GameMenu menu;
    private final DisplayAccess display;

    public Emulator() throws Exception {
        // The MIDlet is loaded by the system class loader, so the cast to GameMenu below matches
        // the test's own class.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "MenuMIDlet"});
        DisplayAccess access = null;
        // Polls up to 200 times 25 ms, about five seconds, until the display shows GameMenu. If it
        // never does, the cast below fails.
        for (int wait = 0; wait < 200 && (access == null || !(access.getCurrent() instanceof GameMenu)); wait++) {
            Thread.sleep(25);
            access = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
        }
        display = access;
        menu = (GameMenu) access.getCurrent();
        waitFor(1);
    }

    /** A started emulator past both splash screens, on the mode picker. */
    public static Emulator atPicker() throws Exception {
        Emulator emulator = new Emulator();
        emulator.press(FIRE);
        emulator.press(FIRE);
        emulator.waitFor(3);
        return emulator;
    }

    /** A started emulator in a new game of index (0 solitaire, 1 word search, 2 hangman). */
    public static Emulator inNewGame(int index) throws Exception {
        Emulator emulator = atPicker();
        emulator.pickGame(index);
        emulator.choose(0);
        emulator.waitFor(7);
        return emulator;
    }

    /** Presses and releases a key: a key code, or a game action given as 1000 plus its Canvas constant. */
    public void press(int key) throws Exception {
        // A game action goes through the canvas's own key code, so tests do not depend on the
        // device's key layout. For example, FIRE minus 1000 is Canvas.FIRE; codes below 1000 are
        // sent unchanged.
        int code = key >= 1000 ? menu.getKeyCode(key - 1000) : key;
        display.keyPressed(code);
        display.keyReleased(code);
        ticks(1);
    }

    /** Holds a key down for some ticks. */
    public void hold(int key, int ticks) throws Exception {
        int code = key >= 1000 ? menu.getKeyCode(key - 1000) : key;
        display.keyPressed(code);
        ticks(ticks);
        display.keyReleased(code);
    }

    /** From the mode picker, slides to game index and opens its menu. */
    public void pickGame(int index) throws Exception {
        // The index must be one the picker has, or this loop never ends.
        while (menu.selectedIndex != index) {
            press(LEFT);
            // Each slide is awaited before the next press.
            waitFor(10);
        }
        press(FIRE);
        waitFor(11);
    }

    /** In a game's menu, slides to the entry with this menu frame (0 new game ... 6 sound off) and chooses it. */
    public void choose(int entry) throws Exception {
        // Frames are compared by identity with the entry's frame.
        while (menu.menuList.getCurrentFrame() != menu.menuFrames[entry]) {
            press(LEFT);
            waitFor(11);
        }
        press(FIRE);
        ticks(40);
    }

    /** A private field of an object, for tests that read a game's state. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Pauses the running game, leaves it with Back and continues its save from the menu. */
    public void leaveAndContinue() throws Exception {
        press(48);
        waitFor(11);
        // Entry 4 is Back to the picker. The same game stays selected, so fire reopens its menu,
        // where entry 1 continues the save.
        choose(4);
        waitFor(3);
        press(FIRE);
        waitFor(11);
        choose(1);
        waitFor(7);
    }

    public void press(int key, int times) throws Exception {
        // A count of zero presses nothing.
        for (int count = 0; count < times; count++) {
            press(key);
        }
    }

    public void ticks(int count) throws Exception {
        // A tick is 1/24 s, plus a 20 ms margin; ticks(24) sleeps 1000 + 20 = 1020 ms.
        Thread.sleep(count * 1000L / 24 + 20);
    }

    /** Waits up to fifteen seconds for the menu to reach state. */
    public void waitFor(final int state) throws Exception {
        until(() -> menu.state == state);
    }

    /** Waits up to fifteen seconds for the condition, however slowly the loop ticks. */
    public void until(BooleanSupplier condition) throws Exception {
        // 750 polls of 20 ms come to fifteen seconds.
        for (int wait = 0; wait < 750 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(20);
        }
        // Checked once more, so a condition met on the last poll still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain; menu state " + menu.state);
        }
    }

    public static final int UP = 1000 + Canvas.UP, DOWN = 1000 + Canvas.DOWN, LEFT = 1000 + Canvas.LEFT, RIGHT = 1000 + Canvas.RIGHT, FIRE = 1000 + Canvas.FIRE;
}
