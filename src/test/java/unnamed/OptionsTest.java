/*
 * Walks through the options menu. Each entry flips its variable and its label, and leaving the
 * menu saves them for the next start. The reset entry first asks in node 21, where row 1 declines
 * and row 0 erases the records.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void optionsToggleShowTheirStateAreSavedOnLeavingAndResetAsksFirst() throws Exception {
        Phone.toMainMenu();
        Phone.select(2);
        assertEquals(8, GameController.getCurrentNode());
        assertEquals("Sound: Off", ResourceLoader.getText(2));
        Phone.select(0);
        assertEquals(1, GameController.getVar(0));
        assertEquals("Sound: On", ResourceLoader.getText(2));
        Phone.select(1);
        assertEquals(0, GameController.getVar(3));
        assertEquals("Vibration: Off", ResourceLoader.getText(14));
        // Leaving with the right soft key stores the values, and a second start reads back sound 1
        // and vibration 0.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, GameController.getCurrentNode());
        assertArrayEquals(new int[]{1, 0}, Phone.varsAtNextStart(0, 3));

        Phone.select(2);
        Phone.select(3);
        assertEquals(21, GameController.getCurrentNode());
        // Declining returns to the options with the records untouched.
        Phone.select(1);
        assertEquals(8, GameController.getCurrentNode());
        assertArrayEquals(new int[]{1, 0}, Phone.varsAtNextStart(0, 3));
        Phone.select(3);
        Phone.select(0);
        assertEquals(8, GameController.getCurrentNode());
        // The records are gone: the next start begins with the default options.
        assertArrayEquals(new int[]{0, 1}, Phone.varsAtNextStart(0, 3));
    }
}
