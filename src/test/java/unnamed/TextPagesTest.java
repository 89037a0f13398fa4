/*
 * Opens the first help page from the main menu's options (node 15) and checks how its text is laid
 * out: every wrapped line fits the view width in font 5 and has its braces removed, the braced
 * ranges are drawn on the highlight colour once the page has slid in, and DOWN and UP page through
 * the text. getIndex read at the start is kept as pageRows and compared after paging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPagesTest {
    @Test
    public void helpPagesWrapToTheScreenPageAndHighlightTheirRanges() throws Exception {
        Phone.toMainMenu();
        Phone.select(3);
        Phone.select(0);
        assertEquals(15, GameController.getCurrentNode());
        int lines = ResourceLoader.getDynamicTextCount();
        int pageRows = GameController.getIndex();
        for (int i = 0; i < lines; i++) {
            String line = ResourceLoader.getDynamicText(i);
            // Each line must be no wider than the view, measured in font 5, the font the page is
            // wrapped with.
            assertTrue(line, GameLoop.getStringWidth(line, 5) <= GameController.getViewWidth());
            assertTrue(line, line.indexOf('{') < 0 && line.indexOf('}') < 0);
        }
        assertTrue(ResourceLoader.getDynamicText(0).startsWith("Guide your runner"));

        // Once the page has slid in, the ranges in braces stand on the highlight colour.
        Phone.frames(6);
        int highlight = 0;
        for (int pixel : Phone.screen()) {
            if (pixel == 0xff731018) {
                highlight++;
            }
        }
        assertTrue(highlight > 0);

        // Down shows the next page, keeping one line of the page before; up goes back.
        int visible = GameController.getTextY();
        Phone.key(Phone.DOWN);
        // DOWN moves the index past pageRows but not past the last line, and UP restores both the
        // index and the text's y.
        int top = GameController.getIndex();
        assertTrue(top > pageRows);
        assertTrue(top < lines);
        Phone.key(Phone.UP);
        assertEquals(pageRows, GameController.getIndex());
        assertEquals(visible, GameController.getTextY());
        Phone.key(Phone.SOFT_RIGHT);
        // SOFT_RIGHT leaves the page for node 16, not the main menu.
        assertEquals(16, GameController.getCurrentNode());
    }
}
