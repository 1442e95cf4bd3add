/*
 * Tests WordGrid.findWord by reflection on the running game. found writes the word as ASCII into a
 * zero-filled 20-byte buffer, sets selectedCount to its length and empties targetWord before the
 * call. One test packs its own small dictionary into the dictionary array and puts the real array
 * back in a finally block, so a failing assertion cannot leave the small one for later tests.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// WordGrid.findWord over the dictionary that GameScreen.loadDictionary reads from /dict0.bin
public class DictionaryTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    static boolean found(String word) throws Exception {
        byte[] buffer = new byte[20];
        // Only word.length() bytes are copied, so a word must have 20 letters or fewer.
        System.arraycopy(word.getBytes("US-ASCII"), 0, buffer, 0, word.length());
        Phone.set("WordGrid", "selectedCount", word.length());
        Phone.set("WordGrid", "targetWord", "");
        return (Boolean) Phone.call("WordGrid", "findWord", buffer);
    }

    @Test
    public void entriesEndingsAndTheLastEntry() throws Exception {
        assertTrue("first entry", found("ABACI"));
        assertTrue("a first part alone, from '(('", found("CAT"));
        assertTrue("a '(' ending", found("CATS"));
        assertTrue("the last entry", found("ZYGOTE"));
        assertFalse("past the last entry", found("ZZZZ"));
        assertFalse(found("CATSS"));
        assertFalse(found("QX"));
    }

    @Test
    public void aFirstPartWithoutAnEmptyEndingIsNoWord() throws Exception {
        byte[] real = (byte[]) Phone.get("WordGrid", "dictionary");
        // Every byte after the first 12 stays zero.
        byte[] packed = new byte[116000];
        System.arraycopy("AB(CD(EF\0XY\0".getBytes("US-ASCII"), 0, packed, 0, 12);
        Phone.set("WordGrid", "dictionary", packed);
        try {
            assertFalse(found("AB"));
            assertTrue(found("ABCD"));
            assertTrue(found("ABEF"));
            assertFalse(found("ABCDEF"));
            assertTrue(found("XY"));
        } finally {
            Phone.set("WordGrid", "dictionary", real);
        }
    }

    @Test
    public void theTargetWordIsAShortDictionaryWord() throws Exception {
        // pickRandomWord is random, so twenty draws are checked, each for a length of 2 to 4 and
        // for being in the dictionary.
        for (int k = 0; k < 20; k++) {
            String target = (String) Phone.call("WordGrid", "pickRandomWord");
            assertTrue(target, target.length() >= 2 && target.length() <= 4 && found(target));
        }
    }
}
