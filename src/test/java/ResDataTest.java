import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

// Sprite and BitmapFont decoding of the entries of /res.dat, drawn to an image
public class ResDataTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    static Object sprite(int index) throws Exception {
        return Array.get(Phone.get("GameScreen", "sprites"), index);
    }

    static Graphics blank() {
        Graphics g = Phone.graphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        return g;
    }

    @Test
    public void spritesHaveTheirFramesSizesAndColours() throws Exception {
        assertEquals(11, Phone.call(sprite(5), "getWidth"));
        assertEquals(11, Phone.call(sprite(5), "getHeight"));
        assertEquals(28, Phone.call(sprite(5), "tileCount"));
        assertEquals(4, Phone.call(sprite(2), "tileCount"));
        assertEquals(128, Phone.call(sprite(4), "getWidth"));
        assertEquals(7, Phone.call(sprite(2), "maxWidth"));
        Phone.call(sprite(5), "drawFrameFlags", blank(), 10, 20, 0, 20); // tile A
        assertEquals("edge", 0x997744, Phone.pixel(10, 20));
        assertEquals("face", 0xFFEEAA, Phone.pixel(11, 21));
        assertEquals("letter A, first column, second row", 0x221144, Phone.pixel(13, 23));
        assertEquals("face above the A", 0xFFEEAA, Phone.pixel(13, 22));
        Phone.call(sprite(5), "drawFrameFlags", blank(), 10, 20, 27, 20); // cursor outline
        assertEquals(0xFF2222, Phone.pixel(10, 20));
        assertEquals("transparent inside", 0, Phone.pixel(15, 25));
    }

    @Test
    public void fontMeasuresAndDrawsWhiteGlyphs() throws Exception {
        Object font = Array.get(Phone.get("GameScreen", "fonts"), 0);
        assertEquals(9, Phone.call(font, "getLineHeight"));
        assertEquals(5, Phone.call(font, "measureText", "A"));
        assertEquals("5 + 1 + 3 (I is three wide)", 9, Phone.call(font, "measureText", "AI"));
        Phone.call(font, "drawString", blank(), "A", 40, 50, 20, false);
        assertEquals(0xFFFFFF, Phone.pixel(40, 51));
        assertEquals(0, Phone.pixel(40, 50));
        assertEquals(0xFFFFFF, Phone.pixel(42, 50));
        Phone.call(font, "drawBytesAt", blank(), Phone.call(font, "encodeText", "A\nB"), 40, 50, 20, null, 0, 0);
        assertEquals("a line break in a menu line draws nothing", 0xFFFFFF, Phone.pixel(40, 51));
        Graphics g = blank();
        Phone.call(font, "drawString", g, "A", 88, 50, 100, 17);
        assertEquals("the clip of a text box is given back", 0, g.getClipY());
        assertEquals(176, g.getClipWidth());
        font.getClass().getField("forceLowerCase").setBoolean(font, true);
        assertEquals("no text draws nothing in lower case too", 0, Phone.call(font, "drawString", g, null, 40, 50, 20, false));
        font.getClass().getField("forceLowerCase").setBoolean(font, false);
    }
}
