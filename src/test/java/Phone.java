import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Boots the game in MicroEmulator inside the test JVM as org.microemu.app.Headless does (--rms memory, default
// device), stops the game loop and drives the frames itself; reads and sets the game's state through the MIDlet's
// class loader, which is the only one whose classes find the resources.
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static ClassLoader loader;
    static Object game;
    static Object canvas;
    static Image screen;

    static void boot() throws Exception {
        // Boots once per JVM. Later calls reuse the running MIDlet.
        if (loader != null) {
            return;
        }
        Headless.main(new String[] {"BoxALMidlet", "--propertiesjad", "src/main/jad/boxal.jad", "--rms", "memory"});
        // Polls every 20 ms until the MIDlet exists and has created its canvas. An interrupt ends
        // the wait only once the MIDlet exists.
        while (MIDletBridge.getCurrentMIDlet() == null
                || get("GameCanvas", "instance") == null && !Thread.interrupted()) {
            Thread.sleep(20);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        canvas = get("GameCanvas", "instance");
        game = get("GameUtils", "instance");
        set("GameCanvas", "active", false);
        // Joins the GameCanvas.run thread, which ends once active is false. From then on only the
        // tests run frames.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    t.join();
                }
            }
        }
        // Frames paint into an offscreen 176 by 220 image.
        screen = Image.createImage(176, 220);
        // Presses fire through the opening screens until the main menu (state 2) shows, at most
        // 200 times.
        for (int i = 0; i < 200 && i("GameScreen", "state") != 2; i++) {
            press(FIRE);
        }
    }

    static Class<?> type(String name) throws Exception {
        // Until boot sets loader, classes come from the current MIDlet's class loader.
        return Class.forName(name, true, loader != null ? loader : MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static long l(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).longValue();
    }

    static boolean b(String cls, String name) throws Exception {
        return ((Boolean) get(cls, name)).booleanValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static int at(String cls, String array, int index) throws Exception {
        return ((Number) Array.get(get(cls, array), index)).intValue();
    }

    static void put(String cls, String array, int index, Object value) throws Exception {
        Array.set(get(cls, array), index, value);
    }

    // calls a method by name and arguments on a class (static) or an object
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches methods by name and argument count. A method whose parameter types
                // refuse the arguments throws IllegalArgumentException, and the search goes on up
                // through the superclasses.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (IllegalArgumentException otherArgumentTypes) {
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Graphics graphics() {
        Graphics g = screen.getGraphics();
        // Resets the clip to the whole screen on every frame.
        g.setClip(0, 0, 176, 220);
        return g;
    }

    static void frame() throws Exception {
        // One frame is update then paint, as in GameCanvas.run, without the sleep.
        call(game, "update");
        call(game, "paint", graphics());
    }

    static void frames(int n) throws Exception {
        for (int k = 0; k < n; k++) {
            frame();
        }
    }

    static void down(int keyCode) throws Exception {
        call(canvas, "keyPressed", keyCode);
        // Both down and up run a frame, so each press spans two frames.
        frame();
    }

    static void up(int keyCode) throws Exception {
        call(canvas, "keyReleased", keyCode);
        frame();
    }

    static void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            down(k);
            up(k);
        }
    }

    // moves the game clock on: frameDelta is now less accumulatedTime
    static void later(long ms) throws Exception {
        set("GameScreen", "accumulatedTime", l("GameScreen", "accumulatedTime") - ms);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Object menu() throws Exception {
        return get("GameScreen", "menu");
    }

    static int menuType() throws Exception {
        return ((Number) get(menu(), "menuType")).intValue();
    }

    // the text of each line of the menu shown, as its font encodes it
    static String menuText() throws Exception {
        StringBuilder s = new StringBuilder();
        java.util.Vector<?> items = (java.util.Vector<?>) get("MenuScreen", "itemData");
        for (Object o : items) {
            byte[] b = (byte[]) o;
            // The first 4 bytes of each item are skipped. The rest reads as ISO-8859-1.
            s.append(new String(b, 4, b.length - 4, "ISO-8859-1")).append('\n');
        }
        return s.toString();
    }

    // the main menu, every menu's remembered selection back on its first item
    static void mainMenu() throws Exception {
        // Clears every remembered selection, so each test's menu moves start from the first item.
        java.util.Arrays.fill((int[]) get(menu(), "savedIndices"), 0);
        call(game, "setState", 2);
        frame();
    }

    // main menu, play, the game of that index; skips the tutorial and the target preview until the clock runs
    static void startLevel(int index) throws Exception {
        mainMenu();
        press(FIRE);
        for (int k = 0; k < index; k++) {
            press(DOWN);
        }
        press(FIRE);
        frame();
        // Some games show a start screen first, and soft right skips it.
        if (b("WordGrid", "startScreen")) {
            press(SOFT_RIGHT);
        }
        set("WordGrid", "previewUntil", 0L);
        set("WordGrid", "targetWord", "");
        // Runs up to 40 frames until the time attack clock starts, then two more.
        for (int k = 0; k < 40 && !b("WordGrid", "timeAttackStarted"); k++) {
            frame();
        }
        frames(2);
    }

    // lays letters on the top row from the left and puts the cursor on the first
    static void lay(String letters) throws Exception {
        for (int k = 0; k < letters.length(); k++) {
            char c = letters.charAt(k);
            // '?' becomes 26, the wildcard. Every other letter is c - 'A', so A is 0.
            put("WordGrid", "board", k, c == '?' ? 26 : c - 'A');
        }
        set("WordGrid", "cursorCol", 0);
        set("WordGrid", "cursorRow", 0);
        set("WordGrid", "gridDirty", false);
    }

    // traces the letters laid on the top row and fires on the last one again to have the word checked
    static void trace(int length) throws Exception {
        press(FIRE);
        for (int k = 1; k < length; k++) {
            press(RIGHT, FIRE);
        }
        press(FIRE);
    }
}
