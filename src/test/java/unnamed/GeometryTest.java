/*
 * Checks the fixed-point geometry types, where 1024 is one unit of length and, for angles, a full
 * turn: Vec3 arithmetic, Matrix rotation, look-at and composition, and Slider key-frame paths. The
 * class-level load first runs the game until its resources are loaded, so the tests can then call
 * these types alone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class GeometryTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
    }

    private static void assertVec(int x, int y, int z, Vec3 v) {
        assertEquals("x", x, v.x);
        assertEquals("y", y, v.y);
        assertEquals("z", z, v.z);
    }

    @Test
    public void vectorsWorkInFixedPoint() {
        Vec3 v = Vec3.obtainAt(300, 400, 0);
        // (300, 400, 0) has length 500, so at length 1024 it is 0.6 × 1024 = 614.4 and 0.8 × 1024
        // = 819.2, giving 614 and 819.
        v.normalize();
        assertVec(614, 819, 0, v);
        // The expected 512 is 1024 × 512 brought back to fixed point by the unit 1024.
        assertEquals(512, Vec3.obtainAt(1024, 0, 0).dot(Vec3.obtainAt(512, 512, 0)));
        v.set(-100, 50, 3);
        // A factor of 2048 is two units, so each component doubles.
        v.scale(2048);
        assertVec(-200, 100, 6, v);
        v.set(0, 0, 0);
        // A weight of 256 is a quarter of the way, so 1024 becomes 256 and 400 becomes 100.
        v.blendTo(Vec3.obtainAt(1024, -1024, 400), 256);
        assertVec(256, -256, 100, v);
        // Distances of a level's size do not overflow.
        assertEquals(80000, Vec3.distance(Vec3.ORIGIN, Vec3.obtainAt(64000, 0, 48000)));
        // A zero vector has no length to divide by; normalizing it must leave it at zero.
        v.set(0, 0, 0);
        v.normalize();
        assertVec(0, 0, 0, v);
    }

    @Test
    public void matricesTurnAndComposeInOrder() {
        Matrix quarter = Matrix.obtain();
        // 256 of 1024 is a quarter turn: the x axis swings onto y, and y onto −x.
        quarter.setRotation(256);
        assertVec(0, 1024, 0, quarter.xAxis);
        assertVec(-1024, 0, 0, quarter.yAxis);
        Vec3 v = Vec3.obtainAt(100, 0, 7);
        // The rotation turns (100, 0) into (0, 100) and leaves z as it is.
        quarter.transform(v);
        assertVec(0, 100, 7, v);

        // Looking down -z from the origin: x ahead, z to the right, y up.
        Matrix look = Matrix.obtain();
        look.lookAt(Vec3.ORIGIN, Vec3.UP, Vec3.obtainAt(0, 0, -5000));
        assertVec(0, 0, -1024, look.xAxis);
        assertVec(0, 1024, 0, look.yAxis);
        assertVec(1024, 0, 0, look.zAxis);

        // multiply applies its argument first, preMultiply after.
        Matrix after = Matrix.obtainCopy(look);
        after.multiply(quarter);
        assertVec(0, 1024, 0, after.xAxis);
        Matrix before = Matrix.obtainCopy(look);
        before.preMultiply(quarter);
        assertVec(0, 0, -1024, before.xAxis);
        assertVec(-1024, 0, 0, before.yAxis);

        Matrix turned = Matrix.obtain();
        turned.rotate(256);
        turned.rotate(256);
        assertVec(-1024, 0, 0, turned.xAxis);
        // (3, 4) is normalized like the vector above, giving x axis (614, 819) and the
        // perpendicular y axis (−819, 614).
        turned.setDirection(3, 4);
        assertVec(614, 819, 0, turned.xAxis);
        assertVec(-819, 614, 0, turned.yAxis);
    }

    @Test
    public void slidersEaseBetweenKeysAndLoop() {
        // Keys are 1024 time units apart, so key i is reached at time i × 1024.
        Slider open = new Slider(200, false);
        open.setCount(2);
        open.setDuration(0);
        open.setPoint(0, 0, 0, 0);
        open.setPoint(1, 1024, 2048, -1024);
        open.build();
        Vec3 at = new Vec3();
        // The expected 160 is 3t² − 2t³ at t = 256 / 1024 = 0.25, which is 0.15625, times 1024:
        // the path eases out of the first key.
        open.sample(256, at);
        assertVec(160, 320, -160, at);
        // Times before the first key and after the last clamp to the end points.
        open.sample(-500, at);
        assertVec(0, 0, 0, at);
        open.sample(5000, at);
        assertVec(1024, 2048, -1024, at);
        // Tangents of the whole chord make the path straight and even.
        open.setDuration(1024);
        open.build();
        open.sample(256, at);
        assertVec(256, 512, -256, at);

        Slider loop = new Slider(200, false);
        // Looping adds a segment from the last key back to the first, so one lap lasts 3 × 1024 =
        // 3072.
        loop.setLooping(true);
        loop.setCount(3);
        loop.setDuration(0);
        loop.setPoint(0, 0, 0, 0);
        loop.setPoint(1, 1024, 0, 0);
        loop.setPoint(2, 1024, 1024, 0);
        loop.build();
        loop.sample(2048, at);
        assertVec(1024, 1024, 0, at);
        // The last key leads back to the first.
        loop.sample(2048 + 512, at);
        assertVec(512, 512, 0, at);
        loop.sample(3072, at);
        assertVec(0, 0, 0, at);
        Vec3 again = new Vec3();
        // Times past 3072 wrap around, so 3772 lands where 700 does.
        loop.sample(3072 + 700, again);
        loop.sample(700, at);
        assertVec(at.x, at.y, at.z, again);
    }
}
