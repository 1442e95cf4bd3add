import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

// GameUtils' save slots in the record store: an index record "HoalHd" of record ids, one record a slot
public class SaveSlotsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    static String load(int slot) throws Exception {
        byte[] data = (byte[]) Phone.call("GameUtils", "loadData", slot);
        return data == null ? null : new String(data, "US-ASCII");
    }

    static void restart() throws Exception {
        Phone.set("GameUtils", "saveSlotData", null);
        Phone.set("GameUtils", "recordId", 0x6FFFFFFF);
    }

    @Test
    public void firstSaveOverwriteAndReadBackAfterARestart() throws Exception {
        assertNull("slot 10 is still empty", load(10));
        Phone.call("GameUtils", "saveData", 10, "first".getBytes("US-ASCII"));
        assertEquals("first", load(10));
        Phone.call("GameUtils", "saveData", 10, "again".getBytes("US-ASCII"));
        assertEquals("again", load(10));
        restart();
        assertEquals(11, Phone.call("GameUtils", "getSlotCount"));
        assertEquals("again", load(10));
        assertNull("past the slots", load(11));
        Phone.call("GameUtils", "allocateSaveSlots", 12);
        restart();
        assertEquals(12, Phone.call("GameUtils", "getSlotCount"));
        assertEquals("more slots keep the saved ones", "again", load(10));
    }
}
