/*
 * Runs the rules of Arena, the engine GameController holds once the phone has loaded. Each test
 * starts from a new game on level 1. The score is read by reflection from GameView's private
 * field, because it moves there from the unit's pendingScore only when updateScene runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, on level 1 loaded as a new game starts it. */
public class GameRulesTest {
    private static Arena arena;

    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
        arena = (Arena) GameController.engine;
    }

    @Before
    public void newGame() {
        // enter(true) starts a new game before each test, so flags and positions left by one test
        // do not reach the next.
        arena.enter(true);
    }

    private static int score() throws Exception {
        Field field = GameView.class.getDeclaredField("score");
        field.setAccessible(true);
        return field.getInt(arena);
    }

    @Test
    public void pointsAndItemsCountThroughTheUnit() throws Exception {
        // Points go to the unit's pendingScore first and reach the score on the next updateScene.
        arena.spawnScore(null, 500, 1);
        assertEquals(500, arena.currentUnit().pendingScore);
        arena.updateScene();
        assertEquals(500, score());
        assertEquals(0, arena.currentUnit().pendingScore);

        // Items count for this game; those not back in every game are kept in option 50.
        arena.activatePickup(0, 3, 200, false);
        // The last argument marks an item that comes back in every game. So only item 3 sets bit 3
        // of option 50, and the next new game clears the collected flags.
        arena.activatePickup(0, 4, 200, true);
        assertTrue(arena.isCollected(3) && arena.isCollected(4));
        assertTrue(GameController.getBit(50, 3));
        assertFalse(GameController.getBit(50, 4));
        arena.enter(true);
        assertFalse(arena.isCollected(3));
    }

    @Test
    public void crashesNeedTheCharactersImpactAndHandOverToTheStandIn() {
        // Character 0 crashes at 2500, at half of it from the side; the stand-in at twice.
        assertFalse(arena.shouldCrash(2499, 0, false, true));
        assertTrue(arena.shouldCrash(2500, 0, false, true));
        assertTrue(arena.shouldCrash(1250, 0, true, false));
        assertFalse(arena.isFatal(4999));
        assertTrue(arena.isFatal(5000));

        Unit unit = arena.currentUnit();
        arena.moveUnit(unit, 100, 0, true);
        assertEquals(arena.playerIndex, unit.actorIndex);
        assertTrue(unit.isStunned() && arena.isLocked());
        for (int i = 0; i < Unit.STUN_FRAMES; i++) {
            arena.updateUnit(unit);
        }
        assertFalse(unit.isStunned());
        assertEquals(0, unit.actorIndex);
        assertTrue(arena.isActorVisible(0) && !arena.isActorVisible(arena.playerIndex));
    }

    @Test
    public void aUnitThatFallsOutComesBackToItsStartOrTheLastDoor() {
        // Level 2's left limit lies past the ground's end.
        arena.loadLevel(1);
        Vec2 at = new Vec2();
        // 20 << 5 is tile 20 in world units, level 2's start. The tolerance of 64 allows for the
        // steps it takes to fall and settle.
        assertEquals(20 << 5, fallFrom(-2000, at).x, 64);

        at.set(5000, 100);
        arena.setPlayerPosition(at);
        // Event 9 passes a door (passDoor), so from then on the unit comes back at 5000.
        arena.currentUnit().signal(9, false);
        assertEquals(5000, fallFrom(-2000, at).x, 64);
    }

    // Drops the unit off the ground's left end until it is put back, and says where.
    private static Vec2 fallFrom(int x, Vec2 at) {
        at.set(x, 100);
        arena.setPlayerPosition(at);
        // The loop runs until the unit's x is no longer below 0, that is, until the unit has been
        // put back.
        do {
            arena.updateScene();
            arena.getPlayerPosition(at);
        } while (at.x < 0);
        return at;
    }

    @Test
    public void aHitOutsideBonusModeCostsHealthAndNoHealthLosesTheLevel() {
        Unit unit = arena.currentUnit();
        unit.signal(11, false);
        // Level 1's character starts with 100 health.
        assertEquals(100 - Unit.HIT_DAMAGE, unit.health);
        arena.onZoneChange(0, 5, 1);
        assertTrue(arena.isBonusMode());
        arena.onZoneChange(1, 5, 1);
        assertFalse(arena.isBonusMode());
        // Command 5 (Continue) is 1 while the level can go on; the fatal damage makes it -1.
        assertEquals(1, arena.commandState(5, 0));
        unit.takeDamage(unit.health);
        assertEquals(-1, arena.commandState(5, 0));
    }

    @Test
    public void theClockRunsDownOverTheLevelsTimeLimit() {
        // Level 2's character has 240 frames: after 120 of them half the clock is left.
        arena.gameTime = 0;
        arena.loadLevel(1);
        arena.gameTime = 121;
        arena.updateScene();
        assertEquals(512, arena.currentUnit().timerProgress);
    }

    @Test
    public void theGoalBoxLiesAroundPathMarkerFour() {
        Vec2 at = new Vec2();
        at.set(8800 - 480, 0);
        arena.setActorPosition(0, at);
        // 480 left of the marker is inside the goal box, while 600 to the left or 2500 above it is
        // not. enter(true) clears atGoal between the checks.
        assertEquals(1, arena.checkGoal(0));
        assertTrue(arena.currentUnit().atGoal);
        arena.enter(true);
        at.set(8800 - 600, 0);
        arena.setActorPosition(0, at);
        assertEquals(0, arena.checkGoal(0));
        at.set(8800, 2500);
        arena.setActorPosition(0, at);
        assertEquals(0, arena.checkGoal(0));
    }

    @Test
    public void aLevelLoadsWithAPropRowWithoutABodyAndAFlyOverFromTheSpawnPoint() {
        // Level 1's crate row without a body, and its fly-over marker (zone 29) on its spawn row.
        short[] props = ResourceLoader.getShortArray(546);
        short[] zones = ResourceLoader.getShortArray(541);
        // These are the shared resource arrays themselves, so the finally block puts their values
        // back for the later tests.
        props[0] = -1;
        zones[1] = 20;
        zones[2] = 4;
        try {
            arena.enter(true);
            arena.updateScene();
            // With a prop row that has no body, the level still loads, and the actors start right
            // after the paths.
            assertEquals(arena.getActorBase(), arena.paths.length);
        } finally {
            props[0] = 1;
            zones[1] = 1000;
            zones[2] = 2000;
        }
    }

    @Test
    public void aRecordSlotKeepsTheBestScore() {
        assertTrue(GameController.queueRecord(5, 100, null, 0));
        GameController.saveRecords();
        // A score below the saved 100 is not queued; a higher one is, and replaces it once saved.
        assertFalse(GameController.queueRecord(5, 50, null, 0));
        assertTrue(GameController.queueRecord(5, 200, null, 0));
        GameController.saveRecords();
        assertEquals(200, GameController.getRecord(5));
    }
}
