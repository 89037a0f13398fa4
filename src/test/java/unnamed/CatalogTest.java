/*
 * With the static setting, the offers menu has buy switched off, and its one entry shows the
 * default prompt text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatalogTest {
    @Test
    public void inStaticModeBuyIsOffAndTheCatalogShowsTheDefaultPrompt() throws Exception {
        Phone.toMainMenu("MG_Impl: static", "MG_PRODUCTS: gm1,gm2", "MG_BUYURI_gm1: http://localhost/buy/gm1");
        Phone.select(3);
        assertEquals(2, GameController.getCurrentNode());
        // Only one child of node 2 is enabled, and the cursor starts on index 1, past the entry
        // that is switched off.
        assertEquals(1, GameController.countEnabledNodes(2));
        assertEquals(1, GameController.getIndex());
        Phone.key(Phone.FIRE);
        assertEquals(25, GameController.getCurrentNode());
        assertEquals("Offers", ResourceLoader.getText(255));
        // Text 256, the body of node 25, holds the same text as the default prompt, text 289.
        assertEquals(ResourceLoader.getText(289), ResourceLoader.getText(256));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, GameController.getCurrentNode());
    }
}
