/*
 * Plays peg solitaire in one shared emulator, with tests in name order: jump rules on the first
 * layout, refused moves on the seven-peg layout, a jump kept across a save and continue, then play
 * to the end. cursorX and cursorY mirror the board's cursor, and every helper that moves it
 * updates them. jump looks for a cell whose pegDirections value is positive, where bit 1 jumps up,
 * 2 down, 4 left and 8 right by two cells. moveCursor reaches that cell along column 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PegBoardTest {
    private static Emulator emulator;
    private static int cursorX, cursorY;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Emulator.inNewGame(0);
    }

    private static PegBoard board() {
        return (PegBoard) emulator.menu.currentLayer;
    }

    @Test
    public void a_jumpRulesOfTheFirstLayout() {
        PegBoard board = board();
        // Layout 0: the English cross with its centre hole.
        assertEquals(-1, board.pegDirections(3, 3));
        assertEquals(-1, board.pegDirections(0, 0));
        // (3,1) jumps down over (3,2) into the centre hole, giving bit 2, and the next three lines
        // check the same jump from the other three sides.
        assertEquals(2, board.pegDirections(3, 1));
        assertEquals(1, board.pegDirections(3, 5));
        assertEquals(8, board.pegDirections(1, 3));
        assertEquals(4, board.pegDirections(5, 3));
        assertEquals(0, board.pegDirections(3, 0));
        assertEquals(0, board.pegDirections(2, 2));
    }

    @Test
    public void b_refusedMovesShakeAndPlayGoesOn() throws Exception {
        // Layout 6, a cross of seven pegs; fire starts play with the cursor on the centre.
        emulator.press(Emulator.LEFT);
        assertEquals(7, count(board().cells, 1));
        emulator.press(Emulator.FIRE);
        cursorX = 3;
        cursorY = 3;
        assertEquals(1, board().pendingAction);
        // Fire on the centre is refused with pendingAction 5, and fire on (2,3) next to it gives
        // 7; each time the test waits for 1 before going on.
        emulator.press(Emulator.FIRE);
        assertEquals(5, board().pendingAction);
        emulator.until(() -> board().pendingAction == 1);
        emulator.press(Emulator.LEFT);
        cursorX = 2;
        emulator.press(Emulator.FIRE);
        assertEquals(7, board().pendingAction);
        emulator.until(() -> board().pendingAction == 1);
    }

    @Test
    public void c_aJumpIsSavedAndContinuedAfterLeaving() throws Exception {
        jump();
        byte[][] cells = copy(board().cells);
        int score = board().getScore();
        assertEquals(100, score);
        // The score's digit sprite can be changed after setWidth, and the width follows it.
        NumberSprite digits = board().scoreDisplay;
        // After setWidth(-1), setting the same drawable again must bring the width to six digit
        // widths.
        digits.setWidth(-1);
        digits.setDrawable(digits.getDrawable());
        assertEquals(6 * digits.getDrawable().getBounds()[2], digits.getBounds()[2]);
        emulator.leaveAndContinue();
        assertEquals(score, board().getScore());
        for (int x = 0; x < 7; x++) {
            assertArrayEquals(cells[x], board().cells[x]);
        }
        // The helpers after this count on the continued game's cursor being on the centre.
        cursorX = 3;
        cursorY = 3;
    }

    @Test
    public void d_playsToTheEndAndKeepsTheHighScore() throws Exception {
        // The loop stops when no jump is left or pendingAction leaves 1.
        while (board().pendingAction == 1 && jump()) {
        }
        int score = board().getScore();
        // c's single jump made 100, so at least one more jump's worth must follow.
        assertTrue(score >= 200);
        emulator.waitFor(11);
        assertEquals(score, emulator.menu.savedScores[0]);
        // Game over clears the save, so Continue starts a new game.
        assertEquals(0, RecordStore.openRecordStore("Solitaire", true).getNumRecords());
    }

    /** Makes the first jump found with keys; false when none is left. */
    private static boolean jump() throws Exception {
        PegBoard board = board();
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++) {
                int moves = board.pegDirections(x, y);
                if (moves > 0) {
                    moveCursor(x, y);
                    emulator.press(Emulator.FIRE);
                    // A direction is pressed only when pendingAction becomes 2, in the same
                    // lowest-bit-first order as lowestOneBit below, so the tracked cursor lands
                    // where the jump went.
                    if (board.pendingAction == 2) {
                        emulator.press((moves & 1) > 0 ? Emulator.UP : (moves & 2) > 0 ? Emulator.DOWN : (moves & 4) > 0 ? Emulator.LEFT : Emulator.RIGHT);
                    }
                    int direction = Integer.lowestOneBit(moves);
                    // With moves 6, bit 2 is lowest, so DOWN is pressed and the cursor is taken to
                    // (x, y + 2).
                    cursorX = x + (direction == 4 ? -2 : direction == 8 ? 2 : 0);
                    cursorY = y + (direction == 1 ? -2 : direction == 2 ? 2 : 0);
                    return true;
                }
            }
        }
        return false;
    }

    /** Along the row to column 3, down column 3, then along the row: never onto an outside cell. */
    private static void moveCursor(int x, int y) throws Exception {
        // From (1,3) to (5,4) this presses RIGHT twice, DOWN once, then RIGHT twice, passing
        // through column 3.
        step(3 - cursorX, Emulator.RIGHT, Emulator.LEFT);
        step(y - cursorY, Emulator.DOWN, Emulator.UP);
        step(x - 3, Emulator.RIGHT, Emulator.LEFT);
        cursorX = x;
        cursorY = y;
    }

    private static void step(int distance, int forward, int back) throws Exception {
        // A distance of 0 presses nothing, since the repeat count is then 0.
        emulator.press(distance > 0 ? forward : back, Math.abs(distance));
    }

    private static int count(byte[][] cells, int value) {
        int found = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                found += cells[x][y] == value ? 1 : 0;
            }
        }
        return found;
    }

    private static byte[][] copy(byte[][] cells) {
        byte[][] copy = new byte[7][];
        for (int x = 0; x < 7; x++) {
            // Each column is cloned, because copying only the outer array would share its rows
            // with the live board.
            copy[x] = (byte[]) cells[x].clone();
        }
        return copy;
    }
}
