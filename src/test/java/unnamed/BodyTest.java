/*
 * Checks track heights and collisions against the numbers worked out in Track, then Actor links,
 * tethers and landing impacts on the level that PhysicsTest loads. The track test builds its own
 * Track objects. The link and impact tests first call level(), place fresh actors and step them
 * with update(). Positions are world units, and one tile is 32 of them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BodyTest {
    private static PhysicsTest level;

    @BeforeClass
    public static void load() throws Exception {
        // The shared level object is made once for every test in the class; each actor test calls
        // level() on it before placing actors.
        PhysicsTest.load();
        level = new PhysicsTest();
    }

    @Test
    public void tracksGiveHeightsAndPushOutAlongTheirNormal() {
        Track ground = new Track(true);
        // Table 478 from row 0 at scale 1024 (1.0), with lengths and rises from columns 0 and 1 of
        // profile table 476, as a contiguous floor.
        ground.load(478, 0, 1024, 476, 0, 1, true, true);
        assertEquals(4, ground.segmentCount);
        // Segment 3 starts at tile 300 (9600 world units) and ends 50 tiles (1600) up.
        assertEquals(300, ground.segments[12]);
        assertEquals(50, ground.segments[15]);
        // The slope runs from (9600, 0) to (12800, 1600).
        assertEquals(0, ground.heightAt(3, 9600));
        assertEquals(800, ground.heightAt(3, 11200));
        assertEquals(1600, ground.heightAt(3, 12800));

        // The edge of segment 3 is (100, 50) tiles; normalized, that is (922, 461), so a floor's
        // normal is (-461, 922). At x 11200 the height is 1600 * 461 / 922 = 800.
        Vec2 probe = new Vec2();
        Vec2 hit = new Vec2();
        probe.set(9600, 20);
        // A probe above the line is not inside it: the depth is >= 0, so collide returns 0 and
        // leaves the probe where it was.
        assertEquals(0, ground.collide(3, probe, hit, null, 1024));
        assertEquals(20, probe.y);
        // 100 under the slope's start is 91 deep along its normal (-461, 922).
        probe.set(9600, -100);
        // Depth -100 times 922 >> 10 is -90.04, which the shift floors to -91. With strength 1024
        // the probe moves by normal * -91 >> 10: x by floor(40.97) = 40, and y by floor(-81.9) =
        // -82.
        assertEquals(-91, ground.collide(3, probe, hit, null, 1024));
        assertEquals(9560, probe.x);
        assertEquals(-18, probe.y);
        assertEquals(0, hit.y);
        // Under the flat end of a segment the probe comes straight up.
        probe.set(3199, -50);
        assertEquals(-50, ground.collide(0, probe, hit, null, 1024));
        assertEquals(0, probe.y);

        Track ceiling = new Track(true);
        ceiling.load(479, 0, 1024, 476, 0, 1, false, false);
        // The ceiling's direction is -1, so its flat normal is (0, -1024). A probe 80 above its
        // line at x 4000 (1920) is 80 deep and is pushed back down.
        probe.set(4000, 2000);
        assertEquals(-80, ceiling.collide(0, probe, hit, null, 1024));
        assertEquals(1920, probe.y);
        probe.set(4000, 2000);
        // A track that is not solid returns 0 before it reads any segment, so this one works
        // without load.
        assertEquals(0, new Track(false).collide(0, probe, hit, null, 1024));
    }

    @Test
    public void linksKeepTheirLengths() throws Exception {
        level.level();
        Actor rider = new Actor(null, 515, 0);
        rider.allocFlags(9);
        // The upward force on point 2 shows in the check after one update that point 2 is well
        // above the start height.
        rider.placeAt(1600, 8000, 0);
        rider.applyForce(2, Vec3.obtainAt(0, 300, 0));
        rider.update();
        // Links 0-2 and 1-3 of table 521 are 512 and 1024 long at rest.
        Vec3 a = new Vec3();
        Vec3 b = new Vec3();
        rider.pointPosition(0, a);
        rider.pointPosition(2, b);
        // The tolerance of 20 world units allows for the integer steps of the link solver.
        assertEquals(512, Vec3.distance(a, b), 20);
        rider.pointPosition(1, a);
        rider.pointPosition(3, b);
        assertEquals(1024, Vec3.distance(a, b), 20);
        rider.pointPosition(2, b);
        // 28 * 32 is 28 tiles in world units.
        assertTrue("the head went up", b.y > 8000 + 28 * 32);

        // A tether between two actors holds its length too, and breaks past its limit.
        Actor crate = new Actor(null, 515, 1);
        crate.allocFlags(9)[1] = 1;
        crate.placeAt(1600, 12000, 0);
        // The crate's point 0 is tied to the rider's point 2, at length 2000 and a limit of 6000.
        crate.constrain(rider, 0, 2, 2000, 1024, 6000);
        rider.update();
        crate.update();
        crate.pointPosition(0, a);
        rider.pointPosition(2, b);
        assertEquals(2000, Vec3.distance(a, b), 20);
        // Lifting the crate 8000 takes it past the 6000 limit; after the update it stays past it,
        // so the tether no longer holds.
        crate.translate(0, 8000, 0);
        crate.update();
        crate.pointPosition(0, a);
        assertTrue(Vec3.distance(a, b) > 6000);
    }

    @Test
    public void impactIsTheSpeedStoppedWeightedByContact() throws Exception {
        level.level();
        Actor crate = new Actor(null, 515, 1);
        crate.allocFlags(9)[1] = 1;
        crate.placeAt(1600, 2000, 0);
        Vec3 fall = new Vec3();
        Vec3 foot = new Vec3();
        // fall is read before each update, so when the loop stops it holds the speed that the
        // landing step stopped.
        do {
            crate.effectDirection(0, fall);
            crate.update();
            crate.pointPosition(0, foot);
        } while (crate.getImpact() == 0);
        // Both bottom points stop the speed they came down with, gravity's 40 included.
        assertEquals(0, foot.y);
        assertEquals(2 * (-fall.y + 40), crate.getImpact());

        // The rider's two wheels are strong contacts: their speed counts twice.
        Actor rider = new Actor(null, 515, 0);
        rider.allocFlags(9)[1] = 0;
        rider.placeAt(1600, 2000, 0);
        do {
            rider.effectDirection(1, fall);
            rider.update();
        } while (rider.getImpact() == 0);
        // With the same fall, twice the crate's impact here comes from the wheels counting double.
        assertEquals(2 * 2 * (-fall.y + 40), rider.getImpact());
    }
}
