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
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "MenuMIDlet"});
        DisplayAccess access = null;
        for (int wait = 0; wait < 200 && (access == null || !(access.getCurrent() instanceof GameMenu)); wait++) {
            Thread.sleep(25);
            access = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
        }
        display = access;
        menu = (GameMenu) access.getCurrent();
        waitFor(1);
    }

    /** Presses and releases a key: a key code, or a game action given as a negative Canvas constant. */
    public void press(int key) throws Exception {
        int code = key < 0 ? menu.getKeyCode(-key) : key;
        display.keyPressed(code);
        display.keyReleased(code);
        ticks(1);
    }

    public void press(int key, int times) throws Exception {
        for (int count = 0; count < times; count++) {
            press(key);
        }
    }

    public void ticks(int count) throws Exception {
        Thread.sleep(count * 1000L / 24 + 20);
    }

    /** Waits up to five seconds for the menu to reach state. */
    public void waitFor(int state) throws Exception {
        for (int wait = 0; wait < 250 && menu.state != state; wait++) {
            Thread.sleep(20);
        }
        if (menu.state != state) {
            throw new AssertionError("state " + menu.state + ", expected " + state);
        }
    }

    public static final int UP = -Canvas.UP, DOWN = -Canvas.DOWN, LEFT = -Canvas.LEFT, RIGHT = -Canvas.RIGHT, FIRE = -Canvas.FIRE;
}
