/*
 * Plays one word-search game in a shared emulator, with tests in name order because each continues
 * from the last: words found forwards and backwards, a miss, the word list, word placement on a
 * made-up grid, save and continue, and subject drawing. findWord reads the live grid and word list
 * to locate a word still to be found, and select enters it with keys from the tracked cursor.
 * Private members are reached by reflection throughout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WordSearchTest {
    /** Steps in x and y of the direction bits 1 (east) to 128 (south-east). */
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1}, DY = {0, -1, -1, -1, 0, 1, 1, 1};
    private static Emulator emulator;
    /**
     * This is the assumed start of the grid cursor, and select keeps it current.
     */
    private static int cursorX = 5, cursorY = 5;

    @BeforeClass
    public static void start() throws Exception {
        emulator = Emulator.inNewGame(1);
        emulator.until(() -> game().pendingAction == 1);
    }

    private static WordSearchCanvas game() {
        return (WordSearchCanvas) emulator.menu.currentLayer;
    }

    @Test
    public void a_findsAWordWithKeys() throws Exception {
        int[] found = findWord(false);
        int score = game().getScore();
        select(found[1], found[2], found[3], found[4]);
        // A found word adds its length times the lives: five letters with three lives add 15.
        assertEquals(score + found[4] * game().getLives(), game().getScore());
        assertNull(((String[]) Emulator.field(game(), "words"))[found[0]]);
        // The found word's first cell gets the 0x80 mark, which findWord masks off so that marked
        // letters still read.
        assertTrue((game().grid[found[1]][found[2]] & 0x80) != 0);
        emulator.until(() -> game().pendingAction == 1);
    }

    @Test
    public void b_findsAWordReadBackwards() throws Exception {
        int[] found = findWord(true);
        int score = game().getScore();
        select(found[1], found[2], found[3], found[4]);
        assertTrue(game().getScore() > score);
        assertNull(((String[]) Emulator.field(game(), "words"))[found[0]]);
        emulator.until(() -> game().pendingAction == 1);
    }

    @Test
    public void c_aMissShakesTheGridAndPlayGoesOn() throws Exception {
        int score = game().getScore();
        // No word has three letters, so a selection of three is always a miss.
        emulator.press(Emulator.FIRE);
        emulator.press(Emulator.FIRE);
        assertEquals(11, game().pendingAction);
        assertEquals(score, game().getScore());
        emulator.until(() -> game().pendingAction == 1);
    }

    @Test
    public void d_theWordListOpensAndCloses() throws Exception {
        // Key code 49, the 1 key, opens the list with pendingAction 5, and pressing it again
        // closes it back to 1.
        emulator.press(49);
        assertEquals(5, game().pendingAction);
        emulator.press(49);
        assertEquals(1, game().pendingAction);
    }

    @Test
    public void e_wordsCrossOnASharedLetterAndABlockedPathIsLeftAlone() throws Exception {
        WordSearchCanvas game = game();
        char[][] saved = game.grid;
        Method place = WordSearchCanvas.class.getDeclaredMethod("tryPlaceWord", String.class, int.class, int.class);
        place.setAccessible(true);
        // Only the path south from (0, 0) is open, and it starts on the word's own first letter.
        game.grid = new char[10][10];
        for (int x = 0; x < 10; x++) {
            java.util.Arrays.fill(game.grid[x], 'Z');
        }
        game.grid[0][0] = 'A';
        game.grid[0][1] = game.grid[0][2] = game.grid[0][3] = ' ';
        assertTrue((Boolean) place.invoke(game, "ABCD", 0, 0));
        assertEquals("ABCD", new String(game.grid[0], 0, 4));
        game.grid[0][0] = 'Q';
        game.grid[0][1] = game.grid[0][2] = game.grid[0][3] = ' ';
        // With Q in the first cell, the word is refused and the grid is left as it was.
        assertFalse((Boolean) place.invoke(game, "ABCD", 0, 0));
        assertEquals("Q   ", new String(game.grid[0], 0, 4));
        // The real grid is put back for the tests that follow.
        game.grid = saved;
    }

    @Test
    public void f_aSelectionIsSavedAndContinuedAfterLeaving() throws Exception {
        char[][] grid = game().grid;
        int score = game().getScore();
        String[] words = (String[]) Emulator.field(game(), "words");
        emulator.leaveAndContinue();
        for (int x = 0; x < 10; x++) {
            assertArrayEquals(grid[x], game().grid[x]);
        }
        assertEquals(score, game().getScore());
        assertArrayEquals(words, (String[]) Emulator.field(game(), "words"));
    }

    @Test
    public void g_everySubjectListedCanBeDrawn() throws Exception {
        Method choose = WordSearchCanvas.class.getDeclaredMethod("chooseSubject");
        choose.setAccessible(true);
        java.util.Set<Object> drawn = new java.util.HashSet<>();
        // Sixty draws must between them reach every listed subject, counted as Subject0, Subject1
        // and on until the first missing number.
        for (int draw = 0; draw < 60; draw++) {
            choose.invoke(game());
            drawn.add(Emulator.field(game(), "subject"));
        }
        int listed = 0;
        while (game().owner.getProperty("Subject" + listed) != null) {
            listed++;
        }
        assertEquals(listed, drawn.size());
    }

    /** {word index, x, y, direction bit index, length} of a word left on the grid, from its far end when reversed. */
    private static int[] findWord(boolean reversed) throws Exception {
        String[] words = (String[]) Emulator.field(game(), "words");
        char[][] grid = game().grid;
        for (int w = 0; w < words.length; w++) {
            // Found words are null and are skipped.
            for (int x = 0; words[w] != null && x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    for (int d = 0; d < 8; d++) {
                        // ex and ey are the last letter's cell: a five-letter word running east
                        // from x 6 would end at x 10, off the grid, so that start is skipped.
                        int length = words[w].length(), ex = x + DX[d] * (length - 1), ey = y + DY[d] * (length - 1);
                        if (ex < 0 || ey < 0 || ex > 9 || ey > 9) {
                            continue;
                        }
                        StringBuffer read = new StringBuffer();
                        for (int i = 0; i < length; i++) {
                            read.append((char) (grid[x + DX[d] * i][y + DY[d] * i] & 0xff7f));
                        }
                        if (read.toString().equals(words[w])) {
                            // When reversed, the far end becomes the start and (d + 4) % 8 the
                            // opposite direction, so east 0 becomes west 4.
                            return reversed ? new int[]{w, ex, ey, (d + 4) % 8, length} : new int[]{w, x, y, d, length};
                        }
                    }
                }
            }
        }
        throw new AssertionError("no word on the grid");
    }

    /** Moves the cursor, starts a selection, turns it from north to the direction, sets its length and checks it. */
    private static void select(int x, int y, int direction, int length) throws Exception {
        emulator.press(x > cursorX ? Emulator.RIGHT : Emulator.LEFT, Math.abs(x - cursorX));
        emulator.press(y > cursorY ? Emulator.DOWN : Emulator.UP, Math.abs(y - cursorY));
        cursorX = x;
        cursorY = y;
        emulator.press(Emulator.FIRE);
        // A selection starts pointing north, index 2, and each LEFT counts as one index further:
        // east 0 needs 6 presses, west 4 needs 2.
        emulator.press(Emulator.LEFT, (direction - 2 + 8) % 8);
        // The length starts at 3 and each UP adds one, so six letters take 3 presses.
        emulator.press(Emulator.UP, length - 3);
        emulator.press(Emulator.FIRE);
    }
}
