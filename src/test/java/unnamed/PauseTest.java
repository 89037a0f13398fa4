/*
 * Plays level 0 and pauses it with the left soft key. It checks that game time stands still in
 * pause node 7 and moves again after Resume. Hiding the canvas opens the pause menu too, and after
 * Quit the main menu's Continue resumes the same game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    /**
     * Reads the player's x from the engine, which the cast requires to be an Arena.
     */
    private static int playerX() {
        Vec2 at = new Vec2();
        ((Arena) GameController.engine).getPlayerPosition(at);
        return at.x;
    }

    @Test
    public void thePauseMenuStopsTheGameAndResumeAndContinueGoBack() throws Exception {
        Phone.toMainMenu();
        Phone.play(0);
        Phone.hold(Phone.RIGHT, 6);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(7, GameController.getCurrentNode());
        int time = GameController.engine.gameTime;
        int x = playerX();
        Phone.frames(10);
        assertEquals(time, GameController.engine.gameTime);

        Phone.select(0);
        assertEquals(2, GameController.getMode());
        Phone.frames(4);
        assertTrue(GameController.engine.gameTime > time);

        // Hiding the canvas pauses too; quitting keeps the game, which Continue picks up again.
        Display display = Display.getDisplay(AppMidlet.instance);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        Phone.waitUntil(() -> !canvas.isShown());
        display.setCurrent(canvas);
        Phone.waitUntil(() -> GameController.getCurrentNode() == 7);
        x = playerX();
        Phone.select(3);
        assertEquals(0, GameController.getCurrentNode());
        assertEquals(1, GameController.engine.commandState(5, 0));
        Phone.select(1);
        assertEquals(2, GameController.getMode());
        // Continue puts the player back within 64 units of where the game was left.
        assertEquals(x, playerX(), 64);
    }
}
