package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocaleTest {
    private final LocaleResolver resolver = new LocaleResolver();

    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
    }

    /**
     * Sets Force-Locale and the phone's microedition.locale, clearing the latter for null, then
     * resolves with no saved choice (-1).
     */
    private int resolve(String forced, String phone, String... locales) throws Exception {
        Phone.setAppProperty("Force-Locale", forced);
        if (phone != null) {
            System.setProperty("microedition.locale", phone);
        } else {
            System.clearProperty("microedition.locale");
        }
        return resolver.resolveLocale(AppMidlet.instance, locales, -1, true);
    }

    @Test
    public void aSavedChoiceOrASingleLanguageIsKept() throws Exception {
        // A single entry is index 0, and a saved choice of 2 comes back unchanged.
        assertEquals(0, resolver.resolveLocale(AppMidlet.instance, new String[]{"de"}, -1, true));
        assertEquals(2, resolver.resolveLocale(AppMidlet.instance, new String[]{"en", "fr", "it"}, 2, true));
    }

    @Test
    public void withoutForceLocaleThePhoneLocaleChoosesOrTheMenuShows() throws Exception {
        // de-DE matches de at index 3 by its root. No phone locale, or an unlisted one, gives -1,
        // which opens the menu.
        assertEquals(3, resolve(null, "de-DE", "en", "fr", "it", "de", "es"));
        assertEquals(-1, resolve(null, null, "en", "fr", "it", "de", "es"));
        assertEquals(-1, resolve(null, "pt-BR", "en", "fr", "it", "de", "es"));
        // A phone locale that is only the root of a more specific entry leaves the choice to the player.
        assertEquals(-1, resolve(null, "en", "en-gb", "en-us", "fr"));
    }

    @Test
    public void forceLocaleModes() throws Exception {
        assertEquals(1, resolve("fr", "de", "en", "fr", "de"));
        // A code that starts with an entry picks it, in list order.
        assertEquals(1, resolve("fr-CA", null, "en", "fr", "fr-ca"));
        // menu: the menu opens with the phone's language preselected, encoded as -1 - index.
        assertEquals(-3, resolve("menu", "de", "en", "fr", "de"));
        assertEquals(-1, resolve("menu", null, "en", "fr", "de"));
        // auto-xx: the phone's language first, xx when the phone's does not match.
        assertEquals(2, resolve("auto-fr", "de", "en", "fr", "de"));
        assertEquals(1, resolve("auto-fr", "pt", "en", "fr", "de"));
        // An unknown forced code falls back to the phone's language.
        assertEquals(2, resolve("xx", "de", "en", "fr", "de"));
    }

    @Test
    public void entriesAreShortenedToTheirRootWhenNoOtherSharesIt() throws Exception {
        String[] locales = {"fr-ca", "en-gb", "en-us"};
        resolve(null, null, locales);
        // resolveLocale rewrites the array in place: fr-ca becomes fr, while en-gb and en-us share
        // en and stay as they are.
        assertArrayEquals(new String[]{"fr", "en-gb", "en-us"}, locales);
    }
}
