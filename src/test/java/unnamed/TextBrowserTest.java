/*
 * Key 0 in the main menu opens the text browser, node 27, where text 19 shows the position as
 * "n/292" and text 238 holds the text being browsed. RIGHT and LEFT step through the texts,
 * skipping blank ones, and SOFT_RIGHT goes back to node 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextBrowserTest {
    @Test
    public void theTextBrowserToggleStepsThroughAllTexts() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.ZERO);
        Phone.waitUntil(() -> GameController.getCurrentNode() == 27);
        assertEquals("1/292", ResourceLoader.getText(19));
        assertEquals("%1 %2", ResourceLoader.getText(238));
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals("3/292", ResourceLoader.getText(19));
        assertEquals("Sound: %1", ResourceLoader.getText(238));
        // Blank texts are skipped: text 13 comes after text 3.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        assertEquals("14/292", ResourceLoader.getText(19));
        Phone.key(Phone.LEFT);
        // LEFT from text 14 goes back to 4, skipping the same blank texts.
        assertEquals("4/292", ResourceLoader.getText(19));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, GameController.getCurrentNode());
    }
}
