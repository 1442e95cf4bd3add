/*
 * Checks the key bits GameScreen keeps. Each digit, '#', '*', code -8, fire and the four
 * directions set one bit of keysHeld, and a release clears only its own bit. update or readKeys
 * turn presses into keysNew. held calls clearKeys first, then presses each code on the game object
 * and returns keysHeld, so every check starts from no keys.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// GameScreen.keyPressed / keyReleased: the key state bits that the menus and the board read
public class KeysTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    static int held(int... pressed) throws Exception {
        Phone.call("GameScreen", "clearKeys");
        for (int k : pressed) {
            // Goes to the game object itself rather than the canvas, so GameCanvas's soft-key
            // routing plays no part.
            Phone.call(Phone.game, "keyPressed", k);
        }
        return Phone.i("GameScreen", "keysHeld");
    }

    @Test
    public void pressesSetTheirBits() throws Exception {
        for (int d = 0; d <= 9; d++) {
            // Digit d sets bit 12 + d: '0' is 1 << 12 and '9' is 1 << 21.
            assertEquals(1 << (12 + d), held('0' + d));
        }
        assertEquals(1 << 22, held('#'));
        assertEquals(1 << 23, held('*'));
        assertEquals(1 << 25, held(-8));
        assertEquals(16, held(Phone.FIRE));
        assertEquals(4, held(Phone.UP));
        assertEquals(8, held(Phone.DOWN));
        assertEquals(1, held(Phone.LEFT));
        assertEquals(2, held(Phone.RIGHT));
        // Of two opposite directions, the later press is the one left in keysHeld.
        assertEquals("up cancels down", 4, held(Phone.DOWN, Phone.UP));
        assertEquals("left cancels right", 1, held(Phone.RIGHT, Phone.LEFT));
    }

    @Test
    public void releasesClearOnlyTheirBits() throws Exception {
        held(Phone.UP, Phone.LEFT, '5', '#');
        Phone.call(Phone.game, "keyReleased", Phone.LEFT);
        Phone.call(Phone.game, "keyReleased", '5');
        assertEquals(4 | (1 << 22), Phone.i("GameScreen", "keysHeld"));
        Phone.call(Phone.game, "keyReleased", '#');
        Phone.call(Phone.game, "keyReleased", Phone.UP);
        assertEquals(0, Phone.i("GameScreen", "keysHeld"));
    }

    @Test
    public void aFrameSeesNewPressesSoftKeysAndQuickRepeats() throws Exception {
        Phone.mainMenu();
        Phone.call("GameScreen", "clearKeys");
        Phone.call(Phone.canvas, "keyPressed", '2');
        Phone.frame();
        // The quick-repeat bit 0x1000000 is masked off, because it depends on how long ago '2' was
        // last pressed.
        assertEquals(1 << 14, Phone.i("GameScreen", "keysNew") & ~0x1000000);
        Phone.frame();
        assertEquals("held, not new", 0, Phone.i("GameScreen", "keysNew"));
        Phone.call(Phone.canvas, "keyReleased", '2');
        // readKeys runs alone, without update or paint, so the release and the next press of '2'
        // fall within 400 ms and the repeat bit is set.
        Phone.call("GameScreen", "readKeys");
        Phone.call(Phone.canvas, "keyPressed", '2');
        Phone.call("GameScreen", "readKeys");
        assertEquals("the same key again within 400 ms", (1 << 14) | 0x1000000, Phone.i("GameScreen", "keysNew"));
        Phone.call(Phone.canvas, "keyReleased", '2');
        Phone.call(Phone.canvas, "keyPressed", Phone.SOFT_LEFT);
        Phone.call(Phone.canvas, "keyPressed", Phone.SOFT_RIGHT);
        Phone.call("GameScreen", "readKeys");
        assertEquals(0x200 | 0x400, Phone.i("GameScreen", "keysNew"));
        assertEquals("soft keys are not held", 0, Phone.i("GameScreen", "keysHeld"));
    }
}
