/*
 * From the main menu STAR sets GameLoop flag 3 and paints a message band across the middle of the
 * screen; after 20 frames the counter's box shows at the top left, and a second STAR clears the
 * flag without leaving node 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ToggleTest {
    @Test
    public void theFrameCounterTogglesWithItsKeyAndShowsItsMessage() throws Exception {
        Phone.toMainMenu();
        Phone.key(Phone.STAR);
        assertTrue(GameLoop.isFlagSet(3));
        int[] screen = Phone.screen();
        int width = GameLoop.getScreenWidth();
        // The message band across the middle of the screen, and the counter's box at the top left.
        assertEquals(0xff000000, screen[(GameLoop.getScreenHeight() / 2 - 1) * width + width - 1]);
        Phone.frames(20);
        assertEquals(0xff000000, Phone.screen()[20 * width + 1]);
        Phone.frames(30);
        Phone.key(Phone.STAR);
        assertFalse(GameLoop.isFlagSet(3));
        assertEquals(0, GameController.getCurrentNode());
    }
}
