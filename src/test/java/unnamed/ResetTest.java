/*
 * Plays through the phone driver to reach node 25, return and start again, leaving a game in
 * progress, then runs reset from the main menu's options. Afterwards record 0 must be 0, bit (50,
 * 1) clear, command 5 disabled and only one node of GameView.LEVELS enabled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ResetTest {
    @Test
    public void resetForgetsRecordsItemsAndTheGameInProgress() throws Exception {
        Phone.toMainMenu();
        Phone.play(0);
        // Holding right until node 25 and the FIRE and SOFT_RIGHT that follow leave the state that
        // reset must clear.
        Phone.holdUntil(Phone.RIGHT, () -> GameController.getCurrentNode() == 25);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.play(0);
        Phone.hold(Phone.RIGHT, 6);
        // Reset is offered in the main menu's options, with the game left in progress.
        Phone.key(Phone.SOFT_LEFT);
        Phone.select(3);
        // Command 5 reads 1 while the game is in progress and -1 once reset has run.
        assertEquals(1, GameController.engine.commandState(5, 0));
        Phone.select(2);
        assertEquals(8, GameController.getCurrentNode());
        Phone.select(3);
        Phone.select(0);

        assertEquals(0, GameController.getRecord(0));
        assertFalse(GameController.getBit(50, 1));
        assertEquals(-1, GameController.engine.commandState(5, 0));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.select(0);
        assertEquals(1, GameController.countEnabledNodes(GameView.LEVELS));
    }
}
