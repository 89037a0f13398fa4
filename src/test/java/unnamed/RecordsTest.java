/*
 * Exercises record-store persistence from two sides: store and stored write and read record 1 of a
 * named RecordStore directly, so a test can plant or inspect the bytes behind the game's back,
 * while ResourceLoader's record calls work on slots whose store names are set by setRecordNames.
 * Each test sets its names before use, since the loader's name table is static and shared.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordsTest {
    @BeforeClass
    public static void load() throws Exception {
        Phone.loaded();
    }

    private static void store(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // A new store has no records and RMS gives the first added record id 1; later calls
        // overwrite that record instead of adding a second.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    private static byte[] stored(String name) throws Exception {
        // Opening with false throws if the store does not exist, so a missing record shows as an
        // exception here.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Each value is written as a big-endian int, so length 51 gives 204 bytes; index 0 is 1,
     * indices 1 and 2 are 50 and every other index is 0.
     */
    private static byte[] options(int length) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < length; i++) {
            // sound on, vibration off, English
            out.writeInt(i == 0 ? 1 : i == 4 ? 0 : i == 1 || i == 2 ? 50 : 0);
        }
        return bytes.toByteArray();
    }

    @Test
    public void savedOptionsAreRestoredOnlyWhenTheyHoldAll51Values() throws Exception {
        // A record of 51 ints gives {1, 0} from varsAtNextStart(0, 3); one of 50 ints (200 bytes)
        // is not applied and gives {0, 1}.
        store("UNNAMED_opt", options(51));
        assertArrayEquals(new int[]{1, 0}, Phone.varsAtNextStart(0, 3));
        store("UNNAMED_opt", options(50));
        assertArrayEquals(new int[]{0, 1}, Phone.varsAtNextStart(0, 3));
    }

    @Test
    public void aRecordIsWrittenOnlyWhenItChanged() throws Exception {
        ResourceLoader.setRecordNames(new String[]{"TEST_rec"});
        ResourceLoader.deleteRecord(0);
        ResourceLoader.saveRecordInts(0, new int[]{1, 2});
        ResourceLoader.flushRecord(0);
        // Two ints flushed give an 8-byte record.
        assertEquals(8, stored("TEST_rec").length);

        // The store is changed underneath to {9}; saving the same {1, 2} again leaves {9}, so the
        // write is skipped by comparing with what ResourceLoader last held, not with the store.
        store("TEST_rec", new byte[]{9});
        ResourceLoader.saveRecordInts(0, new int[]{1, 2});
        ResourceLoader.flushRecord(0);
        assertArrayEquals(new byte[]{9}, stored("TEST_rec"));

        ResourceLoader.saveRecordInts(0, new int[]{3});
        ResourceLoader.flushRecord(0);
        // {3} differs from {1, 2}, so it is written, as the big-endian bytes 0, 0, 0, 3.
        assertArrayEquals(new byte[]{0, 0, 0, 3}, stored("TEST_rec"));
        assertArrayEquals(new int[]{3}, ResourceLoader.loadRecordAsInts(0));
        // A second load reads the store again.
        assertArrayEquals(new int[]{3}, ResourceLoader.loadRecordAsInts(0));
    }

    @Test
    public void aMissingRecordReportsItsErrorOnce() {
        // With the store deleted, loadRecord gives null and takeRecordError gives 1 once and then
        // 0, so reading the error clears it.
        ResourceLoader.setRecordNames(new String[]{"TEST_none"});
        ResourceLoader.deleteRecord(0);
        assertNull(ResourceLoader.loadRecord(0, false));
        assertEquals(1, ResourceLoader.takeRecordError());
        assertEquals(0, ResourceLoader.takeRecordError());
    }
}
