/*
 * Checks how ProductScreen turns MG_ application properties into its product list and its command
 * states. offers clears the six MG_ keys, sets the given ones and builds a fresh screen through
 * init, so each call starts from only the properties it names. commandState(21, i) and
 * commandState(23, i) are read per product index and give 1 or -1, and hasPaging(2) tells whether
 * more than one product is listed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProductRulesTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
    }

    /** Sets the MG_ properties ("Key: value") and reads them as the game does at startup. */
    private static ProductScreen offers(String... properties) throws Exception {
        // Clearing all six keys first keeps a value from an earlier call or test from reaching
        // this screen.
        for (String key : new String[]{"MG_Impl", "MG_PRODUCTS", "MG_BUYURI_gm1", "MG_BUYURI_gm2",
                "MG_CATURI_gm1", "MG_CATURI_gm2"}) {
            Phone.setAppProperty(key, null);
        }
        for (String property : properties) {
            int colon = property.indexOf(':');
            Phone.setAppProperty(property.substring(0, colon), property.substring(colon + 1).trim());
        }
        ProductScreen screen = new ProductScreen();
        screen.init();
        return screen;
    }

    @Test
    public void productsFollowMgProductsWithoutDuplicatesOrUnknownIds() throws Exception {
        // From "gm2 , gm1,gm2, zz" the list is gm2 then gm1: spaces are trimmed, the second gm2
        // and the unknown zz are dropped, so index 0 (gm2, no buy URI) gives -1 and index 1 (gm1,
        // with one) gives 1.
        ProductScreen screen = offers("MG_Impl: wap", "MG_PRODUCTS: gm2 , gm1,gm2, zz", "MG_BUYURI_gm1: http://localhost/b");
        assertEquals(-1, screen.commandState(21, 0));
        assertEquals(1, screen.commandState(21, 1));
        assertTrue(screen.hasPaging(2));
        assertFalse(offers("MG_Impl: wap", "MG_PRODUCTS: gm2,gm2").hasPaging(2));

        // Unknown ids only, mode web and no MG_Impl at all must each leave the child count of node
        // 0 as it was.
        int entries = GameController.getChildCount(0);
        offers("MG_Impl: wap", "MG_PRODUCTS: zz, yy");
        offers("MG_Impl: web", "MG_PRODUCTS: gm1");
        offers("MG_PRODUCTS: gm1");
        assertEquals(entries, GameController.getChildCount(0));
    }

    @Test
    public void buyAndCatalogAreEnabledByModeAndUri() throws Exception {
        String[] uris = {"MG_PRODUCTS: gm1,gm2", "MG_BUYURI_gm1: http://localhost/b", "MG_CATURI_gm1: http://localhost/c"};
        // In wap mode gm1 (index 0) has both URIs and gm2 none, so commands 21 and 23 are each 1
        // for gm1 and -1 for gm2.
        ProductScreen wap = offers(concat("MG_Impl: wap", uris));
        assertEquals(1, wap.commandState(21, 0));
        assertEquals(-1, wap.commandState(21, 1));
        assertEquals(1, wap.commandState(23, 0));
        assertEquals(-1, wap.commandState(23, 1));

        // WapStatic differs from wap only in command 23, which is 1 for gm2 too although gm2 has
        // no catalog URI.
        ProductScreen wapStatic = offers(concat("MG_Impl: WapStatic", uris));
        assertEquals(1, wapStatic.commandState(21, 0));
        assertEquals(-1, wapStatic.commandState(21, 1));
        assertEquals(1, wapStatic.commandState(23, 1));

        ProductScreen fixed = offers(concat("MG_Impl: static", uris));
        // In static mode command 21 is -1 even for gm1, which has a buy URI, while 23 stays 1 and
        // command 2 gives 0.
        assertEquals(-1, fixed.commandState(21, 0));
        assertEquals(1, fixed.commandState(23, 1));
        assertEquals(0, fixed.commandState(2, 0));
    }

    private static String[] concat(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
