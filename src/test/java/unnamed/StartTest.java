/*
 * Starts the game from nothing and follows its first screens: the language menu (node 24, five
 * entries), where item 3 is chosen, loading of all 724 resources, node 23, where item 0 sets var 0
 * to 1, then the mode 0 screens, which FIRE skips until the main menu, node 0, shows text 27 in
 * the chosen language.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLanguageLoadingSoundPromptAndSplashesToTheMainMenu() throws Exception {
        Phone.start();
        // No Force-Locale and no matching phone locale: the language menu comes first.
        Phone.waitUntil(() -> GameController.getMode() == 1 && GameController.getCurrentNode() == 24);
        assertEquals(5, GameController.getChildCount(24));
        Phone.select(3);
        Phone.waitUntil(() -> ResourceLoader.getLoadIndex() == 724);
        Phone.waitUntil(() -> GameController.getMode() == 1 && GameController.getCurrentNode() == 23);
        Phone.select(0);
        assertEquals(1, GameController.getVar(0));
        Phone.waitUntil(() -> GameController.getMode() == 0);
        // FIRE is pressed again until the mode leaves 0, however many of these screens there are.
        while (GameController.getMode() == 0) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(0, GameController.getCurrentNode());
        assertEquals("Optionen", ResourceLoader.getText(27));
    }
}
