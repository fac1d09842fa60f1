import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void passesBothSplashScreensToTheModePicker() throws Exception {
        Emulator emulator = new Emulator();
        GameMenu menu = emulator.menu;
        // The first splash goes on by itself after 60 ticks, the second after a key.
        emulator.waitFor(2);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(3);
        assertTrue(menu.titleItem != null && menu.subtitleItem != null);
        assertEquals(menu.screenWidth / 2, menu.titleItem.position[0]);
        // A slide to the left ends on the next game with the picture back in the middle.
        emulator.press(Emulator.LEFT);
        emulator.waitFor(10);
        assertEquals(1, menu.selectedIndex);
        assertEquals(menu.screenWidth / 2, menu.titleItem.position[0]);
    }
}
