package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuTest {
    @Test
    public void menuMovesWrapsAndSurvivesTheCanvasBeingHidden() throws Exception {
        Phone.toMainMenu();
        // Without the MG_ properties there are no offers.
        assertEquals(-1, GameController.findNodeIndex(0, 280));
        int rows = GameController.getChildCount(0);
        // Up from the first row wraps to the last.
        Phone.key(Phone.UP);
        assertEquals(rows - 1, GameController.getIndex());
        // Down from the top skips Continue, disabled while no game is in progress.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertEquals(2, GameController.getIndex());

        Display display = Display.getDisplay(AppMidlet.instance);
        Displayable canvas = display.getCurrent();
        // Covering the canvas with a Form, as a call would, hides it. On return the menu node, the
        // highlighted row and the running loop are as before.
        display.setCurrent(new Form("call"));
        Phone.waitUntil(() -> !canvas.isShown());
        display.setCurrent(canvas);
        Phone.waitUntil(canvas::isShown);
        Phone.frames(2);
        assertEquals(0, GameController.getCurrentNode());
        assertEquals(2, GameController.getIndex());
        Phone.key(Phone.DOWN);
        assertEquals(3, GameController.getIndex());
        assertTrue(GameLoop.running);

        // The left soft key selects like fire, the right one goes back.
        Phone.key(Phone.UP);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(8, GameController.getCurrentNode());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, GameController.getCurrentNode());
    }
}
