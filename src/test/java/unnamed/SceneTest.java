/*
 * Checks the 3D side against the M3G classes: the mesh vertex buffers loaded at startup, the
 * appearances Renderer2 builds, the camera's projection, and particles of the effect pool as Arena
 * steps them and the renderer draws them. field reads private fields of the shared Arena,
 * GameController.engine, by reflection, so the tests work on state that stays between them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest {
    private static Arena arena;

    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
        arena = (Arena) GameController.engine;
    }

    private static Object field(String name) throws Exception {
        Field field = Arena.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(arena);
    }

    @Test
    public void meshesWithAFileAreLoadedAtStartup() {
        // There are 123 mesh slots; slot 3 has a vertex buffer after startup and slot 8 has none.
        assertEquals(123, Renderer2.vertexBuffers.length);
        assertNotNull(Renderer2.vertexBuffers[3]);
        assertNull(Renderer2.vertexBuffers[8]);
        Renderer2 renderer = new Renderer2();
        // With 0x000 and true the colour 0x123456 gets alpha 0xff and REPLACE blending; with 0x302
        // and false it gets alpha 0xcc and ALPHA blending, and the last argument becomes the
        // layer.
        Appearance solid = renderer.createAppearance(0x123456, 0x000, true, 3);
        assertEquals(0xff123456, solid.getMaterial().getColor(Material.DIFFUSE));
        assertEquals(CompositingMode.REPLACE, solid.getCompositingMode().getBlending());
        Appearance seeThrough = renderer.createAppearance(0x123456, 0x302, false, 1);
        assertEquals(0xcc123456, seeThrough.getMaterial().getColor(Material.DIFFUSE));
        assertEquals(CompositingMode.ALPHA, seeThrough.getCompositingMode().getBlending());
        assertEquals(1, seeThrough.getLayer());
    }

    @Test
    public void theCameraProjectsPointsOntoTheScreen() {
        Renderer2 renderer = new Renderer2();
        renderer.setViewport(0, 0, 176, 220);
        renderer.farClip = 2500;
        // The viewport's centre is (88, 110) and the camera stands 1000 from the origin; project
        // gives x and y in pixels shifted left by 10, with y growing downwards, and z as the
        // depth.
        renderer.setCamera(Vec3.obtainAt(0, 0, 1000), Vec3.ORIGIN);
        Vec3 at = Vec3.obtain();
        renderer.view.setPose(Vec3.ORIGIN, Matrix.IDENTITY);
        // The focal length is 190 pixels: 100 across at depth 1000 is 19 pixels from the centre.
        renderer.view.project(Vec3.obtainAt(100, 100, 0), at);
        assertEquals(107, at.x >> 10);
        assertEquals(91, at.y >> 10);
        assertEquals(1000, at.z);
        // The pose moves the point before it is seen.
        renderer.view.setPose(Vec3.obtainAt(-100, 0, 0), Matrix.IDENTITY);
        // The pose at x -100 moves the point at x 100 to x 0, so it lands on the centre column,
        // 88.
        renderer.view.project(Vec3.obtainAt(100, 100, 0), at);
        assertEquals(88, at.x >> 10);
        renderer.view.setPose(Vec3.ORIGIN, Matrix.IDENTITY);
        // A point at z 2000 lies behind the camera at z 1000, and its depth comes out zero or
        // less.
        renderer.view.project(Vec3.obtainAt(0, 0, 2000), at);
        assertTrue(at.z <= 0);
    }

    @Test
    public void particlesRiseSlowFallAndEndWithTheirLifetime() throws Exception {
        EffectPool pool = (EffectPool) field("effects");
        Field actors = Arena.class.getDeclaredField("actors");
        actors.setAccessible(true);
        actors.set(arena, new Actor[0]);
        // With no actors, updateActors steps only the effects, one time step of 1024 each call.
        arena.setTimeStep(1024);
        // Effect 1: six particles at speed 96, damping 900, gravity -8, twelve steps.
        pool.spawn(1, Vec3.obtainAt(100, 200, 0), Vec3.obtainAt(0, 5, 0));
        // Effect 99 must add no particles, since the count after the step is the six of effect 1.
        pool.spawn(99, Vec3.ORIGIN, Vec3.UP);
        arena.updateActors();
        assertEquals(6, pool.activeCount);
        assertEquals(11, pool.lifetimes[0]);
        // One step of the first y speed 96: damping gives 96 * 900 >> 10 = 84, gravity makes it
        // 76, so y goes from 200 to 276.
        assertEquals(276, pool.positions[0].y);
        arena.updateActors();
        // The second step damps 76 to 66 and gravity makes it 58, so y reaches 334.
        assertEquals(276 + (76 * 900 >> 10) - 8, pool.positions[0].y);

        Renderer2 renderer = (Renderer2) field("renderer");
        renderer.effectPool = pool;
        // Rendering places particle node 0 at the particle's position with its colour, and the
        // seventh node stays hidden since only six particles are active.
        renderer.render(Image.createImage(176, 220).getGraphics(), 1);
        renderer.endFrame();
        Mesh particle = (Mesh) Renderer2.particleNodes[0];
        assertTrue(particle.isRenderingEnabled());
        float[] xyz = new float[3];
        particle.getTranslation(xyz);
        assertEquals(pool.positions[0].y, (int) xyz[1]);
        assertEquals(0xffc0a080, particle.getVertexBuffer().getDefaultColor());
        assertFalse(Renderer2.particleNodes[6].isRenderingEnabled());

        // A step counts the particles it moves: the twelfth is the last.
        for (int i = 0; i < 10; i++) {
            arena.updateActors();
        }
        assertEquals(6, pool.activeCount);
        arena.updateActors();
        // After twelve updates all six are still counted; the thirteenth leaves none, and the next
        // render hides node 0.
        assertEquals(0, pool.activeCount);
        renderer.render(Image.createImage(176, 220).getGraphics(), 1);
        renderer.endFrame();
        assertFalse(particle.isRenderingEnabled());
    }
}
