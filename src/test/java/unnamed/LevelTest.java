package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    @Test
    public void aCompletedLevelKeepsItsRecordAndOpensTheNext() throws Exception {
        Phone.toMainMenu();
        Phone.select(0);
        assertEquals(GameView.LEVELS, GameController.getCurrentNode());
        // The chosen level is shown behind the menu; level 2 waits for level 1's record.
        Phone.frames(2);
        assertEquals(0, GameController.engine.levelId);
        assertEquals(1, GameController.countEnabledNodes(GameView.LEVELS));

        Phone.select(0);
        Phone.waitUntil(() -> GameController.getMode() == 2);
        Phone.key(Phone.FIRE);
        // Driving right takes the two pickups and the item, wakes the crate and hits it in the
        // light zone's bonus mode, passes the door and reaches the goal.
        Phone.holdUntil(Phone.RIGHT, () -> GameController.getCurrentNode() == 25);
        assertEquals("Level complete!", ResourceLoader.getText(255));
        int record = GameController.getRecord(0);
        // The record is the three fixed amounts plus one HIT_SCORE for the crate.
        assertEquals(11000 + 17000 + 2000 + GameView.HIT_SCORE, record);
        assertEquals("Score: " + record, ResourceLoader.getText(256));
        // Bit 1 of option 50 keeps the item taken on the way.
        assertTrue(GameController.getBit(50, 1));

        Phone.key(Phone.FIRE);
        assertEquals(GameView.LEVELS, GameController.getCurrentNode());
        // Level 2 is now enabled, and the next start reads this score for level 1 and 0 for level
        // 2.
        assertEquals(2, GameController.countEnabledNodes(GameView.LEVELS));
        assertArrayEquals(new int[]{record, 0}, Phone.atNextStart("getRecord", 0, 1));
    }
}
