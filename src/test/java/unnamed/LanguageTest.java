/*
 * Opens the language menu from the options, moves to the fourth language and selects it. It then
 * checks that variable 4 holds the choice and that the texts switch, while text 0 stays the same.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void theLanguageEntrySwitchesEveryTextAtOnce() throws Exception {
        Phone.toMainMenu();
        Phone.select(2);
        Phone.select(2);
        assertEquals(24, GameController.getCurrentNode());
        // The current language is preselected and the menu title is in it.
        assertEquals(0, GameController.getIndex());
        assertEquals(61, GameController.getNodeTextId(24));
        // Each step down moves the title on by one text, from 61 to 64 after three steps.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(64, GameController.getNodeTextId(24));
        Phone.key(Phone.FIRE);
        Phone.waitUntil(() -> GameController.getCurrentNode() == 8);
        assertEquals(3, GameController.getVar(4));
        assertEquals("Optionen", ResourceLoader.getText(27));
        assertEquals("Ton: Aus", ResourceLoader.getText(2));
        assertEquals("Ton: Aus", ResourceLoader.getTruncatedText(0));
        assertEquals("UNNAMED 1.0.0", ResourceLoader.getText(0));
    }
}
