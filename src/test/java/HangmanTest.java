/*
 * Plays one hangman game in a single shared emulator, and the fixed name order matters because
 * each test starts where the one before left off: a whole word solved, one miss kept through
 * repeats, a save and continue, then eight more misses. Game state is read from private fields by
 * reflection, and guess reaches each letter with cursor keys after waiting for pendingAction 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HangmanTest {
    private static Emulator emulator;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Emulator.inNewGame(2);
        emulator.until(() -> game().pendingAction == 1);
    }

    private static HangmanCanvas game() {
        return (HangmanCanvas) emulator.menu.currentLayer;
    }

    private static String answer() throws Exception {
        return (String) Emulator.field(game(), "answer");
    }

    @Test
    public void a_guessesAWordAndGoesOnToALongerOne() throws Exception {
        String answer = answer();
        assertEquals(4, answer.length());
        for (int i = 0; i < answer.length(); i++) {
            // Each distinct letter is guessed once, because indexOf equals i only at a letter's
            // first place: in TOOT the O at index 2 is skipped, since indexOf gives 1.
            if (answer.indexOf(answer.charAt(i)) == i) {
                guess(answer.charAt(i));
            }
        }
        assertEquals(answer, new String((char[]) Emulator.field(game(), "guessed")));
        // For a four-letter word the score must be at least 80.
        assertTrue(game().getScore() >= 2 * 10 * answer.length());
        emulator.until(() -> game().pendingAction == 1);
        assertEquals(5, answer().length());
    }

    @Test
    public void b_aMissAddsALayerAndARepeatCostsNothingAndTheShakesMoveNothing() throws Exception {
        // d takes missingLetter 1 to 8, so all nine misses are different letters.
        char miss = missingLetter(0);
        int score = game().getScore();
        Button board = (Button) Emulator.field(game(), "boardPanel"), label = (Button) Emulator.field(game(), "pictureLabel");
        // Positions are copied as plain ints before the shakes, so the last check shows both items
        // back where they started.
        int[] places = {board.position[0], board.position[1], label.position[0], label.position[1]};
        guess(miss);
        assertEquals(1, Emulator.field(game(), "wrongGuesses"));
        for (int repeat = 0; repeat < 2; repeat++) {
            guess(miss);
            // A repeated letter sets pendingAction to 8 instead of counting another miss.
            assertEquals(8, game().pendingAction);
        }
        assertEquals(1, Emulator.field(game(), "wrongGuesses"));
        assertEquals(score, game().getScore());
        emulator.until(() -> game().pendingAction == 1);
        assertArrayEquals(places, new int[]{board.position[0], board.position[1], label.position[0], label.position[1]});
    }

    @Test
    public void c_aGuessIsSavedAndContinuedAfterLeaving() throws Exception {
        String answer = answer();
        // The array is cloned so that the check after leaving compares against a snapshot,
        // whatever happens to the array the field held.
        char[] guessed = (char[]) ((char[]) Emulator.field(game(), "guessed")).clone();
        int score = game().getScore();
        emulator.leaveAndContinue();
        assertEquals(answer, answer());
        assertArrayEquals(guessed, (char[]) Emulator.field(game(), "guessed"));
        assertEquals(score, game().getScore());
        assertEquals(1, Emulator.field(game(), "wrongGuesses"));
    }

    @Test
    public void d_theNinthMissEndsTheGame() throws Exception {
        // Eight more misses on top of b's one make nine.
        for (int miss = 1; miss < 9; miss++) {
            guess(missingLetter(miss));
        }
        assertEquals(9, Emulator.field(game(), "wrongGuesses"));
        emulator.waitFor(11);
    }

    /** A letter not in the answer, the nth such from the end of the alphabet. */
    private static char missingLetter(int n) throws Exception {
        for (char c = 'Z'; ; c--) {
            // n is counted down only for absent letters, because && skips it otherwise; with the
            // answer ZEBRA, n 0 gives Y and n 1 gives X.
            if (answer().indexOf(c) < 0 && n-- == 0) {
                return c;
            }
        }
    }

    /** Moves the cursor over the letter grid, 7 letters a row, to letter and presses fire. */
    private static void guess(char letter) throws Exception {
        emulator.until(() -> game().pendingAction == 1);
        int[] cursor = (int[]) Emulator.field(game(), "cursorPos");
        // Letters are numbered from A as 0: J is 9, so column 2 of row 1, and Z is 25, so column 4
        // of row 3.
        int column = (letter - 'A') % 7, row = (letter - 'A') / 7;
        // The last row holds only V to Z, so it is reached from a column that it has.
        for (int turn = 0; turn < 2; turn++) {
            // On rows 0 to 2 the row is set first and the column second; on row 3 the order flips,
            // so the column is set before moving down.
            if ((turn == 0) == (row != 3)) {
                while (cursor[1] != row) {
                    emulator.press(Emulator.DOWN);
                }
            } else {
                while (cursor[0] != column) {
                    emulator.press(Emulator.RIGHT);
                }
            }
        }
        emulator.press(Emulator.FIRE);
    }
}
