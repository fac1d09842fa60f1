/*
 * Pauses and resumes a solitaire game in a shared emulator, with tests in name order: the right
 * soft key and Continue, then the host's pauseApp and startApp, then exit from a paused game
 * followed by destroyApp. Whether the loop runs is judged by whether the game's elapsed count
 * moves over a few ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    private static Emulator emulator;
    private static GameMenu menu;
    private static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Emulator.inNewGame(0);
        menu = emulator.menu;
        game = (GameScreen) menu.currentLayer;
    }

    @Test
    public void a_theRightSoftKeyPausesAndContinueResumes() throws Exception {
        emulator.press(GameCanvas.rightSoftKey);
        emulator.waitFor(11);
        // New game is left out over a paused game, so Continue comes first.
        assertTrue(menu.menuList.getCurrentFrame() == menu.menuFrames[1]);
        int elapsed = game.elapsed;
        emulator.ticks(10);
        assertEquals(elapsed, game.elapsed);
        emulator.press(Emulator.FIRE);
        emulator.waitFor(7);
        assertTrue(menu.currentLayer == game);
        elapsed = game.elapsed;
        emulator.ticks(5);
        assertTrue(game.elapsed > elapsed);
    }

    @Test
    public void b_theHostsPauseAndResumeGoThroughTheMenu() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // pauseApp is called directly on this thread and state and paused are checked at once, so
        // the menu must be reached before pauseApp returns.
        host.pauseApp();
        assertEquals(11, menu.state);
        assertTrue(menu.paused);
        host.startApp();
        assertFalse(menu.paused);
        // Entry 1 is Continue.
        emulator.choose(1);
        emulator.waitFor(7);
        assertTrue(menu.currentLayer == game);
    }

    @Test
    public void c_exitFromAPausedGameCountsItsScoreAndDestroyStopsTheLoop() throws Exception {
        game.addScore(300);
        // Key code 48, the 0 key, pauses the game and opens its menu.
        emulator.press(48);
        emulator.waitFor(11);
        emulator.choose(5);
        emulator.waitFor(11);
        // The 300 added before exit is stored as the first saved score.
        assertEquals(300, menu.savedScores[0]);
        MIDletBridge.getMIDletAccess().destroyApp(true);
        int elapsed = menu.currentLayer.elapsed;
        emulator.ticks(10);
        assertEquals(elapsed, menu.currentLayer.elapsed);
    }
}
