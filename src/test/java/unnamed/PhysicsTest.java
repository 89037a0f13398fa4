package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Actors stepped over the small level of tables 478-480: ground from x 0 to 9600 at height 0, a
 * one-way track from 3200 to 6400 at height 1920, set into Arena as loadLevel sets it.
 */
public class PhysicsTest {
    private static Arena arena;
    private static Actor[] actors;

    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
        arena = (Arena) GameController.engine;
        // A fixed step, so every update advances the actors by the same amount and the counts
        // below are repeatable.
        Actor.setTimeStep(1024);
    }

    /**
     * Fields that Arena does not declare itself are looked up in GameView.
     */
    private static void set(String name, Object value) throws Exception {
        Field field;
        try {
            field = Arena.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            field = GameView.class.getDeclaredField(name);
        }
        field.setAccessible(true);
        field.set(arena, value);
    }

    private static Track[] tracks() throws Exception {
        Field field = Arena.class.getDeclaredField("tracks");
        field.setAccessible(true);
        return (Track[]) field.get(arena);
    }

    // Slot 0 is the player's rider, slots 1 and 2 are crates.
    @Before
    public void level() throws Exception {
        // Both tracks are loaded again before every test, so a test that edits a track, as the
        // drop test does, leaves the plain level for the next.
        tracks()[0].load(478, 0, 1024, 476, 0, 1, true, true);
        tracks()[1].load(479, 0, 1024, 476, 0, 1, true, false);
        set("minX", -6400);
        set("maxX", 9000);
        set("zoneCount", -1);
        // Flag 1 holds the actor's own slot. Flag 0 is 0 for the rider and -1 for the crates; a
        // test sets it to 1 to mark an actor as spawned.
        actors = new Actor[3];
        for (int slot = 0; slot < 3; slot++) {
            actors[slot] = new Actor(null, 515, slot == 0 ? 0 : 1);
            actors[slot].allocFlags(9)[1] = (byte) slot;
            actors[slot].flags()[0] = (byte) (slot == 0 ? 0 : -1);
        }
        set("actors", actors);
        set("actorTable", new int[3][3]);
        set("tempTable", new int[12]);
        set("playerIndex", 2);
        Unit unit = new Unit(arena);
        set("unit", unit);
    }

    private static void run(Actor actor, int steps) {
        for (int i = 0; i < steps; i++) {
            actor.update();
        }
    }

    /**
     * Returns Integer.MAX_VALUE for an actor with no points.
     */
    private static int lowest(Actor actor) {
        int lowest = Integer.MAX_VALUE;
        Vec3 at = new Vec3();
        for (int i = 0; i < actor.pointCount(); i++) {
            actor.pointPosition(i, at);
            lowest = Math.min(lowest, at.y);
        }
        return lowest;
    }

    private static int rightmost(Actor actor) {
        int right = Integer.MIN_VALUE;
        Vec3 at = new Vec3();
        for (int i = 0; i < actor.pointCount(); i++) {
            actor.pointPosition(i, at);
            right = Math.max(right, at.x);
        }
        return right;
    }

    @Test
    public void aDroppedActorLandsRestsSlidesToTheLimitOrIsLost() {
        Actor crate = actors[1];
        crate.placeAt(1600, 3000, 0);
        run(crate, 40);
        assertEquals(0, lowest(crate));
        assertTrue(crate.isResting());

        crate.push(400, 0, 0);
        int right = 0;
        for (int i = 0; i < 100; i++) {
            crate.update();
            right = Math.max(right, rightmost(crate));
        }
        // 9000 is maxX: the crate slides to the limit and stops there instead of reaching the
        // ground's end at 9600.
        assertEquals(9000, right);
        assertTrue(crate.isResting());

        // Off the ground's left end a spawned actor falls out of the level, and Arena puts it
        // back where it was placed.
        Actor spawned = actors[2];
        spawned.flags()[0] = 1;
        spawned.placeAt(-3200, 1000, 0);
        int deepest = Integer.MAX_VALUE;
        // Loops while the lowest point keeps falling, and stops on the first step that raises it,
        // which is the step that puts the actor back.
        while (lowest(spawned) <= deepest) {
            deepest = lowest(spawned);
            spawned.update();
        }
        // The actor fell more than 30000 below the ground before it was put back.
        assertTrue(deepest < -30000);
        assertEquals(1000, lowest(spawned));
    }

    @Test
    public void theUpperTrackHoldsFromAboveAndLetsThroughFromBelow() {
        Actor crate = actors[1];
        crate.placeAt(4800, 3000, 0);
        run(crate, 40);
        // 4800 lies within the track's 3200..6400, so the crate rests at the track's height
        // instead of the ground's.
        assertEquals(1920, lowest(crate));

        Actor riser = actors[2];
        riser.placeAt(4000, 100, 0);
        riser.push(0, 500, 0);
        int highest = 0;
        for (int i = 0; i < 30; i++) {
            riser.update();
            highest = Math.max(highest, lowest(riser));
        }
        // The highest point reached shows the riser went above 1920 from below instead of being
        // stopped under the track.
        assertTrue("passed up through it", highest > 1920);
        run(riser, 60);
        assertEquals(1920, lowest(riser));
    }

    @Test
    public void obstaclesPushPointsOut() throws Exception {
        // A box from x 3200 to 3840, sunk into the ground up to 1280, and a round one of radius
        // 320 at (6400, 320).
        set("zoneCount", 480);
        set("zoneBounds", new int[]{0, 3200, -320, 3840, 1280, 1, 6080, 0, 6720, 640});
        Actor crate = actors[1];
        // The crate's right side stops at the box's left edge.
        assertEquals(3200, slideRight(crate));

        // The crate's bottom left corner comes down on the round obstacle and stays outside it.
        crate.placeAt(6684, 1300, 0);
        long nearest = Long.MAX_VALUE;
        Vec3 at = new Vec3();
        for (int step = 0; step < 40; step++) {
            crate.update();
            for (int i = 0; i < crate.pointCount(); i++) {
                crate.pointPosition(i, at);
                long dx = at.x - 6400;
                long dy = at.y - 320;
                // Squares are taken in long, since a distance above 46340 would overflow int.
                nearest = Math.min(nearest, (long) Math.sqrt((double) (dx * dx + dy * dy)));
            }
        }
        // Allows one unit of rounding inside the radius of 320 and up to 19 units above it.
        assertTrue("touched at " + nearest, nearest >= 319 && nearest < 340);

        // Eleven boxes in one place, more than the eight candidate slots Arena starts with (table
        // 473 stands for an obstacle table of eleven rows: only its row count is read here).
        int[] boxes = new int[11 * 5];
        for (int i = 0; i < boxes.length; i += 5) {
            System.arraycopy(new int[]{0, 3200, -320, 3840, 1280}, 0, boxes, i, 5);
        }
        set("zoneCount", 473);
        set("zoneBounds", boxes);
        // With more boxes than the starting slots, the crate still stops at 3200.
        assertEquals(3200, slideRight(crate));
    }

    // Pushes the crate to the right from x 2400 on the ground and returns the rightmost x it
    // reaches.
    private static int slideRight(Actor crate) {
        crate.placeAt(2400, 0, 0);
        // Two steps let the crate settle on the ground before the push.
        run(crate, 2);
        crate.push(150, 0, 0);
        int right = 0;
        for (int i = 0; i < 30; i++) {
            crate.update();
            right = Math.max(right, rightmost(crate));
        }
        return right;
    }

    @Test
    public void aDroppedActorIsLiftedAboveTheHighestUpperSegmentBelowTheSearch() throws Exception {
        // Two one-way segments over x 3200..6400, at 1920 and 3200. The search, 8192 above the
        // crate on the ground, finds both below it and takes the nearer, higher one; the crate is
        // lifted 8192 above that.
        Track upper = tracks()[1];
        upper.segmentCount = 2;
        upper.segments = new int[]{100, 60, 200, 60, 100, 100, 200, 100};
        // Segments as x, y pairs: (3200, 1920) to (6400, 1920), and (3200, 3200) to (6400, 3200).
        upper.vertices = new int[]{3200, 1920, 6400, 1920, 3200, 3200, 6400, 3200};
        // For each segment, a direction along x and then an upward normal, each of length 1024.
        upper.edges = new int[]{1024, 0, 1024, 0};
        upper.normals = new int[]{0, 1024, 0, 1024};
        Actor crate = actors[1];
        crate.placeAt(4800, 0, 0);
        arena.dropToTrack(1, 0, 0);
        // 3200 + 8192 = 11392: it is lifted from the higher segment, not the lower one.
        assertEquals(3200 + 8192, lowest(crate));
    }

    @Test
    public void propsThatOverlapSeparate() {
        Actor a = actors[1];
        Actor b = actors[2];
        a.placeAt(1600, 0, 0);
        b.placeAt(1700, 0, 0);
        // Centres 100 apart overlap; collide reports true while they do.
        assertTrue(a.collide(b, 512, 2));
        for (int i = 0; i < 30; i++) {
            a.collide(b, 512, 2);
            a.update();
            b.update();
        }
        assertFalse(a.collide(b, 512, 2));
        Vec3 left = new Vec3();
        Vec3 right = new Vec3();
        a.getCenter(left);
        b.getCenter(right);
        // One unit below the sum of the radii is allowed for rounding.
        assertTrue(right.x - left.x >= a.getRadius() + b.getRadius() - 1);
    }

    @Test
    public void aHardLandingHitsHarderThanASoftOne() {
        Actor rider = actors[0];
        rider.placeAt(1600, 200, 0);
        int soft = 0;
        for (int i = 0; i < 20; i++) {
            rider.update();
            soft = Math.max(soft, rider.getImpact());
        }
        rider.placeAt(1600, 20000, 0);
        int hard = 0;
        for (int i = 0; i < 60; i++) {
            rider.update();
            hard = Math.max(hard, rider.getImpact());
        }
        // A drop from 200 and a drop from 20000; the hard impact must be more than three times the
        // soft one.
        assertTrue(soft + " then " + hard, hard > 3 * soft);
        assertTrue(hard > 3800);
    }
}
