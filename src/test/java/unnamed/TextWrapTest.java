/*
 * Checks GameController.wrapText, which appends to the given Vector the lines of a text broken to
 * fit a pixel width in font 5, as measured by GameLoop.getStringWidth. The tests cover breaks at
 * spaces, words cut when too wide, newlines, punctuation kept with its word and a joining
 * character.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextWrapTest {
    private static final int FONT = 5;

    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
    }

    private static Vector wrap(String text, int width) {
        Vector lines = new Vector();
        GameController.wrapText(lines, FONT, text, width);
        return lines;
    }

    private static int width(String text) {
        return GameLoop.getStringWidth(text, FONT);
    }

    @Test
    public void linesFitTheWidthAndKeepEveryWord() {
        String text = "Guide your runner along the track to the goal before the time runs out.";
        int max = width("Guide your runner");
        // The width is exactly that of "Guide your runner", so a line as wide as the limit is kept
        // whole; joining the lines with one space gives the text back, so each break uses up
        // exactly one space.
        Vector lines = wrap(text, max);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, width(line) <= max);
            joined.append(i > 0 ? " " : "").append(line);
        }
        assertEquals(text, joined.toString());
        assertEquals("Guide your runner", lines.elementAt(0));
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        String word = "Unbreakablewordthatisfartoolong";
        int max = width("Unbreakable");
        // A word with no space is cut inside itself, and the pieces joined with nothing between
        // them rebuild it, so the cut adds and drops no character.
        Vector lines = wrap(word, max);
        assertTrue(lines.size() > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String piece = (String) lines.elementAt(i);
            // The cut is made where the piece without its last character is narrower than the line.
            assertTrue(piece, width(piece.substring(0, piece.length() - 1)) < max);
            joined.append(piece);
        }
        assertEquals(word, joined.toString());
    }

    @Test
    public void aNewlineBreaksAndMarksStayWithTheirWord() {
        // The newline breaks the line even though both words fit in 1000.
        assertEquals(2, wrap("one\ntwo", 1000).size());
        // "?" and ":" follow a space here, yet must not begin a line: each stays with the word
        // before it.
        String text = "Quitter le jeu ? Effacer les donn\u00e9es : oui";
        int max = width("Quitter le jeu");
        Vector lines = wrap(text, max);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertFalse(line, line.startsWith("?") || line.startsWith(":"));
        }
    }

    @Test
    public void characterOneFortySevenJoinsWordsAndBecomesASpace() {
        // Character 147 keeps "bbb" and "ccc" together and shows as a space; "aaa bbb ccc" is too
        // wide, so "bbb ccc" moves to the next line as one piece.
        String text = "aaa bbb\u0093ccc ddd";
        Vector lines = wrap(text, width("aaa bbb c"));
        assertEquals("aaa", lines.elementAt(0));
        assertEquals("bbb ccc", lines.elementAt(1));
    }
}
