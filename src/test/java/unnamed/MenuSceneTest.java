/*
 * Checks the main menu's 3D background: the arena camera follows an intro track, then loops on
 * track 698, and the scene keeps rendering after a screen-size change. Private Arena fields are
 * read by reflection, and the camera position is read from its M3G transform.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

import org.junit.Test;

public class MenuSceneTest {
    private static int arena(String name) throws Exception {
        // Reads a private int field of the running engine, which must be an Arena.
        Field field = Arena.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(GameController.engine);
    }

    // The eye of the camera that M3G renders the menu background through.
    private static float[] eye() {
        float[] matrix = new float[16];
        Transform transform = new Transform();
        ((World) Renderer2.sceneRoot).getActiveCamera().getTransform(transform);
        transform.get(matrix);
        // Elements 3, 7 and 11 of the row-major 4 × 4 matrix hold its translation, which is the
        // camera's position.
        return new float[]{matrix[3], matrix[7], matrix[11]};
    }

    @Test
    public void theCameraFollowsTheIntroTrackThenLoopsOnTheSecond() throws Exception {
        Phone.toMainMenu();
        float[] before = eye();
        Phone.frames(2);
        // A delta of 0 lets any change of x pass, so this asks only that the camera moved.
        assertNotEquals(before[0], eye()[0], 0);
        // Each frame is cleared to the background colour of table 703.
        assertEquals(0xff30405a, Phone.screen()[20 * GameLoop.getScreenWidth() + 150]);
        assertEquals(GameLoop.getScreenWidth(), Graphics3D.getInstance().getViewportWidth());

        Phone.waitUntil(() -> {
            try {
                return arena("trackId") == 698;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Track 698 passes its three points and comes back to the first one.
        Phone.waitUntil(() -> {
            try {
                return arena("trackIndex") == 3;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Seeing index 1 again after 3 shows that the track starts over instead of ending.
        Phone.waitUntil(() -> {
            try {
                return arena("trackIndex") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(698, arena("trackId"));

        // After a resize, the viewport follows the new height and the camera keeps moving.
        GameLoop.applyScreenSize(176, 160);
        Phone.frames(2);
        assertEquals(160, Graphics3D.getInstance().getViewportHeight());
        before = eye();
        Phone.frames(2);
        assertNotEquals(before[0], eye()[0], 0);
    }
}
