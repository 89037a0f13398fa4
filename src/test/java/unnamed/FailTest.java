/*
 * Plays level two until its clock runs out and checks the failure screen, the record that was not
 * written and the Continue command.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FailTest {
    @Test
    public void levelTwoIsLostWhenItsClockRunsOut() throws Exception {
        Phone.toMainMenu();
        // Saves a score of 1 in record slot 0 before level two is started.
        GameController.queueRecord(0, 1, null, 0);
        GameController.saveRecords();
        Phone.play(1);
        Phone.waitUntil(() -> GameController.getCurrentNode() == 25);
        assertEquals("Time is up", ResourceLoader.getText(255));
        // A lost level writes no record to its slot.
        assertEquals(0, GameController.getRecord(1));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        // Continue is off: the lost game cannot be picked up again.
        assertEquals(0, GameController.getCurrentNode());
        assertEquals(-1, GameController.engine.commandState(5, 0));
    }
}
