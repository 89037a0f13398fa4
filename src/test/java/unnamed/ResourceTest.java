/*
 * Checks ResourceLoader against the game's packed data: texts for each language, filling of text
 * templates and times, table lookups, the resource table kept after startup and the loading and
 * release of resources in their own file; GameLoop's sine table is checked here too. The expected
 * counts, such as 292 texts and 724 resources, come from that data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
    }

    @Test
    public void everyLanguageIsReadFromItsOwnPartOfTheTextFile() {
        // Languages 0 and 1 both read "Options"; each loadLanguage(i) must set languageIndex to i
        // and give 292 texts.
        String[] options = {"Options", "Options", "Opzioni", "Optionen", "Opciones"};
        for (int i = 0; i < options.length; i++) {
            ResourceLoader.loadLanguage(i);
            assertEquals(i, ResourceLoader.languageIndex);
            assertEquals(292, ResourceLoader.getTextCount());
            assertEquals(options[i], ResourceLoader.getText(27));
        }
        // Language 0 is loaded again so that the later checks, and other tests sharing this static
        // loader, read its texts.
        ResourceLoader.loadLanguage(0);
        assertEquals("Sound: %1", ResourceLoader.getText(2));
    }

    @Test
    public void templatesAreFilledFromTheirOriginalEveryTime() {
        // formatText fills %1 from the template kept by getCommonText each time, so after "On"
        // then "Off" the text is "Sound: Off", not a template already filled.
        ResourceLoader.formatText(2, "On");
        ResourceLoader.formatText(2, "Off");
        assertEquals("Sound: Off", ResourceLoader.getText(2));
        assertEquals("Sound: %1", ResourceLoader.getCommonText(2));
        // 61234 ms is 1 minute, 1 second and 234 ms, shown as minutes:seconds with hundredths, the
        // last digit dropped: "01:01.23".
        assertEquals("01:01.23", ResourceLoader.formatTime(61234));
    }

    @Test
    public void tablesAreReadByRowAndColumn() {
        // 0xffffd040 is a negative int, so table values come back signed; table 171 is 6 wide and
        // 123 high, and row 11, column 0 holds 7.
        assertEquals(0xffffd040, ResourceLoader.getTableValue(6, 3, 3));
        assertEquals(6, ResourceLoader.getWidth(171));
        assertEquals(123, ResourceLoader.getHeight(171));
        assertEquals(7, ResourceLoader.getTableValue(171, 11, 0));
        // packString turns a short string into one int so it can be matched in a table column;
        // "de" is found in row 3 of table 722, and "pt", not present, gives -1.
        assertEquals(3, ResourceLoader.findRowByValue(722, 0, ResourceLoader.packString("de")));
        assertEquals("es", ResourceLoader.unpackString(ResourceLoader.getTableValue(722, 4, 0)));
        assertEquals(-1, ResourceLoader.findRowByValue(722, 0, ResourceLoader.packString("pt")));
        // A quarter turn is 256, so a full turn is 1024, and results are scaled by 1024: sine(256)
        // is 1024, sine(768) is -1024 and cosine(256) is 0.
        assertEquals(1024, GameLoop.sine(256));
        assertEquals(-1024, GameLoop.sine(768));
        assertEquals(0, GameLoop.cosine(256));
    }

    @Test
    public void theResourceTableDeclaresEveryResourceAndKeepsTheStartupGroup() {
        // The table declares 724 resources and startup has loaded through all of them, with
        // resources 5 and 6 left loaded.
        assertEquals(724, ResourceLoader.getResourceCount());
        assertEquals(724, ResourceLoader.getLoadIndex());
        assertTrue(ResourceLoader.isLoaded(6));
        assertTrue(ResourceLoader.isLoaded(5));
        assertEquals(14, ResourceLoader.getResourceType(0));
        assertEquals(0, ResourceLoader.getResourceType(100));
    }

    @Test
    public void ownFileResourcesLoadOnUseAndAreReleased() {
        // Resource 27 is of type 1 and is not loaded at startup; preloading it makes it loaded
        // with width 150, and after unloading getImage must still give an image.
        assertFalse(ResourceLoader.isLoaded(27));
        assertEquals(1, ResourceLoader.getResourceType(27));
        ResourceLoader.preloadResource(27);
        assertTrue(ResourceLoader.isLoaded(27));
        assertEquals(150, ResourceLoader.getWidth(27));
        ResourceLoader.unloadResource(27);
        assertFalse(ResourceLoader.isLoaded(27));
        assertNotNull(ResourceLoader.getImage(27));
    }
}
