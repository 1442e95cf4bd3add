import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    // job 1: logo, loading screen with its bar, the sound question, then the main menu
    @Test
    public void startShowsLogoLoadingSoundQuestionThenMainMenu() throws Exception {
        Phone.set("GameScreen", "state", 0);
        Phone.set("GameScreen", "loadStep", 0);
        Phone.set("GameDataLoader", "flags", new int[12]);
        Phone.frame();
        assertEquals(1, Phone.i("GameScreen", "drawState"));
        assertEquals(0xC0C0C0, Phone.pixel(88, 110)); // the logo in the middle
        Phone.frames(3);
        assertEquals("the logo waits for a key", 1, Phone.i("GameScreen", "drawState"));
        Phone.press(Phone.FIRE);
        assertEquals(2, Phone.i("GameScreen", "drawState"));
        Phone.frames(4);
        assertEquals(16760832 & 0xFFFFFF, Phone.pixel(22, 165)); // the progress bar
        for (int k = 0; k < 30 && Phone.i("GameScreen", "state") == 0; k++) {
            Phone.frame();
        }
        assertEquals(2, Phone.i("GameScreen", "state"));
        assertEquals(13, Phone.menuType());
        assertTrue(Phone.menuText().contains("Enable sound?"));
        for (int k = 1; k <= 11; k++) {
            assertNotNull("sprite " + k, java.lang.reflect.Array.get(Phone.get("GameScreen", "sprites"), k));
        }
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.menuText().startsWith("Play\n"));
        assertEquals("sound on", 1, Phone.at("GameScreen", "scoreData", 0));
    }
}
