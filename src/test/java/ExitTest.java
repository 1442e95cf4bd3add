/*
 * Runs the exit path from the main menu with simulated keys. Before each test the phone is booted,
 * though Phone.boot does the work only once per JVM. A MicroEmulator message listener is added
 * that appends each shown text to messages, and the main menu is opened. GameCanvas.active is set
 * back to true, because Phone.boot clears it and the tests detect quitting by active turning
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// job 11: leaving ends the MIDlet; its objects still run the frames that the tests drive
public class ExitTest {
    static final List<String> messages = new ArrayList<>();

    @Before
    public void boot() throws Exception {
        Phone.boot();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone.mainMenu();
        Phone.set("GameCanvas", "active", true); // as before an exit; the loop itself stays stopped
    }

    @Test
    public void exitAsksThenShowsTheExitScreenThenQuits() throws Exception {
        MIDlet midlet = (MIDlet) Phone.get("BoxALMidlet", "midlet");
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key in the main menu opens the confirmation; its lines are joined with
        // spaces for the comparison.
        assertEquals("Are you sure you want to exit? ", Phone.menuText().replace('\n', ' '));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Phone.i("GameScreen", "state"));
        assertEquals("buy and exit on the exit screen of the demo", 6, Phone.i("GameScreen", "leftLabelId"));
        assertEquals(2, Phone.i("GameScreen", "rightLabelId"));
        Phone.frame();
        assertTrue("the exit screen waits", Phone.b("GameCanvas", "active"));
        // Puts the exit screen's start 4000 ms further back, so the next frame finds its wait over
        // and the game quits.
        Phone.set("GameScreen", "stateStartTime", Phone.l("GameScreen", "stateStartTime") - 4000);
        Phone.frame();
        assertFalse(Phone.b("GameCanvas", "active"));
        assertNotSame("the MIDlet has ended", midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void buyOnTheExitScreenOpensTheShopAndQuits() throws Exception {
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertEquals(1, Phone.i("GameScreen", "state"));
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(Phone.b("GameCanvas", "active"));
        // Gives the shop request 300 ms to reach the message listener before messages is read.
        Thread.sleep(300);
        assertTrue(messages.toString(), messages.toString().contains("http://localhost/buy"));
    }
}
