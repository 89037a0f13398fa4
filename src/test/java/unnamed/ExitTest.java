package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void backOnTheMainMenuAsksAndYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        // Back on the main menu opens the exit prompt at node 22, and its second row returns to
        // the menu.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(22, GameController.getCurrentNode());
        Phone.select(1);
        assertEquals(0, GameController.getCurrentNode());
        Phone.key(Phone.SOFT_RIGHT);
        // The first row answers yes: the loop stops and the emulator no longer holds this MIDlet
        // as current.
        Phone.select(0);
        Phone.waitUntil(() -> !GameLoop.running);
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != AppMidlet.instance);
        assertNotSame(AppMidlet.instance, MIDletBridge.getCurrentMIDlet());
        assertFalse(GameLoop.running);
        // A frame painted after the loop has stopped is the splash: its blank image on white.
        Image frame = Image.createImage(GameLoop.getScreenWidth(), GameLoop.getScreenHeight());
        GameLoop.render(frame.getGraphics());
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        for (int pixel : pixels) {
            assertEquals(0xffffffff, pixel);
        }
        // Sound was turned off at the prompt; the next start finds it so.
        assertArrayEquals(new int[]{0, 1}, Phone.varsAtNextStart(0, 3));
    }
}
