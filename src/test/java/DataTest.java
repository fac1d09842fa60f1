/*
 * Starts a new word-search game and checks that named text properties and a sound load, then plays
 * that sound. It then reads the game's private word list by reflection and checks that every word
 * is capitals only and that the lengths match a fixed set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DataTest {
    @Test
    public void helpLinesSubjectWordsAndSoundsAreRead() throws Exception {
        GameMenu menu = Emulator.inNewGame(1).menu;
        assertTrue(menu.getProperty("Hangman0").length() > 0);
        assertTrue(menu.getProperty("M_LOST_LIFE").length() > 0);
        assertTrue(menu.loadSound("j_ju") >= 0);
        GameMenuScreen.playSound(menu.loadSound("j_ju"), 1);
        String[] words = (String[]) Emulator.field(menu.currentLayer, "words");
        int[] lengths = new int[words.length];
        for (int index = 0; index < words.length; index++) {
            lengths[index] = words[index].length();
            assertTrue(words[index].matches("[A-Z]+"));
        }
        Arrays.sort(lengths);
        // Sorting the lengths first makes the check independent of word order.
        assertEquals("[4, 4, 4, 5, 5, 6, 6, 7, 8, 9]", Arrays.toString(lengths));
    }
}
