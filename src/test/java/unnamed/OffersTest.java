package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OffersTest {
    /**
     * Ids are trimmed. The duplicate gm1 and the unknown zz are dropped, leaving gm1, gm2 and gm3,
     * and gm2 has no buy URI.
     */
    static final String[] WAP = {"MG_Impl: wap", "MG_PRODUCTS: gm1, gm2,gm1, zz, gm3",
            "MG_BUYURI_gm1: http://localhost/buy/gm1", "MG_BUYURI_gm3: http://localhost/buy/gm3",
            "MG_CATURI_gm1: http://localhost/catalog/gm1", "MG_CATURI_gm2: http://localhost/catalog/gm2",
            "MG_CATURI_gm3: http://localhost/catalog/gm3"};

    /** True when the screen shows the 24 x 10 overlay image of table 719. */
    private static boolean overlayShown() {
        // Counts pixels in the overlay's colour. 240 is 24 x 10, the whole image.
        int count = 0;
        for (int pixel : Phone.screen()) {
            if (pixel == 0xffe04040) {
                count++;
            }
        }
        return count >= 240;
    }

    @Test
    public void theOffersEntryListsTheProductsOneAtATime() throws Exception {
        Phone.toMainMenu(WAP);
        // The offers row, text 280, goes in at index 3 and moves text 26 to index 4.
        assertEquals(3, GameController.findNodeIndex(0, 280));
        assertEquals(4, GameController.findNodeIndex(0, 26));
        Phone.select(3);
        assertEquals(2, GameController.getCurrentNode());
        assertEquals(0, GameController.getChildValue(2, 0));
        assertEquals(2, GameController.countEnabledNodes(2));
        // The second child's first short is its text id: 286 for gm1 here, 287 for gm2 below.
        assertEquals(286, ResourceLoader.readShortAt(GameController.nodeChildren[2][1], 0));
        Phone.frames(6);
        assertFalse(overlayShown());

        // gm2 has no buy URI, and an overlay in English.
        Phone.key(Phone.RIGHT);
        assertEquals(1, GameController.getChildValue(2, 0));
        assertEquals(1, GameController.countEnabledNodes(2));
        assertEquals(287, ResourceLoader.readShortAt(GameController.nodeChildren[2][1], 0));
        Phone.frames(6);
        assertTrue(overlayShown());

        // The duplicate and the unknown id are dropped: gm3 is the last, then gm1 again.
        Phone.key(Phone.RIGHT);
        assertEquals(2, GameController.getChildValue(2, 0));
        // Products wrap both ways: right from gm3 gives gm1, left from gm1 gives gm3.
        Phone.key(Phone.RIGHT);
        assertEquals(0, GameController.getChildValue(2, 0));
        Phone.key(Phone.LEFT);
        assertEquals(2, GameController.getChildValue(2, 0));

        // The catalog asks first, then hands its URL to the phone and ends the game.
        Phone.select(1);
        assertEquals(3, GameController.getCurrentNode());
        Phone.select(0);
        Phone.waitUntil(() -> !GameLoop.running);
        Phone.waitUntil(() -> Phone.messages.toString().contains("http://localhost/catalog/gm3"));
    }
}
