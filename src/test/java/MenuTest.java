/*
 * Walks the menu from the mode picker in one shared emulator, with tests run in name order because
 * each begins where the last stopped: wrapping in the picker and in a game menu, Back, the
 * scrolling help text, the sound switch and exit. savedSound reads the stored sound flag straight
 * from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static Emulator emulator;
    private static GameMenu menu;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Emulator.atPicker();
        menu = emulator.menu;
    }

    @Test
    public void a_pickerAndMenuWrapAndBackReturnsToThePicker() throws Exception {
        // RIGHT from the first game wraps round to index 2.
        emulator.press(Emulator.RIGHT);
        emulator.waitFor(10);
        assertEquals(2, menu.selectedIndex);
        emulator.pickGame(0);
        // RIGHT from the menu's first entry wraps to the entry showing frame 5.
        emulator.press(Emulator.RIGHT);
        emulator.waitFor(11);
        assertTrue(menu.menuList.getCurrentFrame() == menu.menuFrames[5]);
        // Entry 4 is Back, which lands in state 10 with the first game selected again.
        emulator.choose(4);
        assertEquals(10, menu.state);
        assertEquals(0, menu.selectedIndex);
    }

    @Test
    public void b_helpShowsItsLinesAndScrollsWhileAKeyIsHeld() throws Exception {
        emulator.pickGame(1);
        emulator.choose(2);
        emulator.waitFor(4);
        Container text = null;
        Vector items = (Vector) Emulator.field(menu.currentLayer, "items");
        for (int index = 0; index < items.size(); index++) {
            // The help text is found by its tag 8, and the next check needs it taller than the
            // screen, or there would be nothing to scroll.
            if (((Button) items.elementAt(index)).getTag() == 8) {
                text = (Container) items.elementAt(index);
            }
        }
        assertTrue(text.getBounds()[3] > menu.screenHeight);
        int top = text.getTop();
        // hold keeps DOWN pressed for 10 ticks, so a lower top shows that scrolling goes on while
        // the key is held.
        emulator.hold(Emulator.DOWN, 10);
        assertTrue(text.getTop() < top);
        int scrolled = text.getTop();
        emulator.hold(Emulator.UP, 10);
        assertTrue(text.getTop() > scrolled);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(11);
    }

    @Test
    public void c_soundIsSwitchedInPlaceAndSavedAtOnce() throws Exception {
        emulator.choose(3);
        // Entry 3 turns sound off, the same place then shows frame 6, and the store already holds
        // false without leaving the menu.
        emulator.until(() -> !GameCanvas.soundEnabled);
        assertTrue(menu.menuList.getCurrentFrame() == menu.menuFrames[6]);
        assertFalse(savedSound());
        emulator.choose(6);
        emulator.until(() -> GameCanvas.soundEnabled);
        assertTrue(savedSound());
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        emulator.choose(5);
        // After exit, an elapsed count that stays the same over 10 ticks shows that the loop has
        // stopped.
        int elapsed = menu.currentLayer.elapsed;
        emulator.ticks(10);
        assertEquals(elapsed, menu.currentLayer.elapsed);
    }

    private static boolean savedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save_game", false);
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
        // The flag is the boolean that follows the first 12 bytes of the first record the
        // enumeration yields.
        data.skip(12);
        return data.readBoolean();
    }
}
