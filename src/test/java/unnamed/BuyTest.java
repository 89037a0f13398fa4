/*
 * Walks the buy flow through the menus: the prompt can be cancelled, and confirming it stops the
 * game loop and opens the buy entry of product gm1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuyTest {
    @Test
    public void buyAsksFirstThenOpensTheBuyUrlAndEndsTheGame() throws Exception {
        Phone.toMainMenu(OffersTest.WAP);
        Phone.select(3);
        Phone.select(0);
        assertEquals(3, GameController.getCurrentNode());
        // Option 1 at the prompt (node 3) goes back to node 2 with the game still running.
        Phone.select(1);
        assertEquals(2, GameController.getCurrentNode());
        assertEquals(0, GameController.getChildValue(2, 0));
        assertTrue(GameLoop.running);

        // Confirming twice ends the loop. The phone's messages then show the buy location that the
        // WAP setup gives gm1.
        Phone.select(0);
        Phone.select(0);
        Phone.waitUntil(() -> !GameLoop.running);
        Phone.waitUntil(() -> Phone.messages.toString().contains("http://localhost/buy/gm1"));
    }
}
