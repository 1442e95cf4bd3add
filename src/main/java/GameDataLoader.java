/*
 * Loads the graphics definition table from /tab.dat and tracks which sprites are loaded, using a
 * bit set per graphic index in flags. Indices marked as required are loaded by loadNextPending,
 * one per call, so progress can be drawn between calls from countPending. unloadUnused releases
 * entries that are neither required nor kept. For index i, gfxDefs[3i] is the resource id, 3i+1
 * the reserveCache argument and 3i+2 the sprite flags.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameDataLoader implements DictionaryConfig {
    static Graphics graphics;

    /**
     * Per graphic index: bit 1 means loaded, bit 2 required, and bit 4 kept through clearRequired
     * and unloadUnused.
     */
    static int[] flags = new int[12];

    static String[] soundFiles = new String[]{"click.mid", "explode.mid"};

    static InputStream dataStream;
    static DataInputStream dataReader;

    static short[] gfxDefs;
    static short[] gfxExtra;

    static short[] gameOrder = {2, 3, 4, 5, 6, 7, 8, 9};

    GameDataLoader(GameScreen aScreen) {
    }

    static void loadAll() {
        loadDataFile();
    }

    static void drawSuspended() {
        GameScreen.fillScreen(graphics, 0);
        BitmapFont title = GameScreen.fonts[0];
        String text = GameUtils.getString(12);
        // This is the width overload, so the message wraps to three quarters of the screen width;
        // 17 sets the centre bit.
        title.drawString(graphics, text, GameScreen.centerX, GameScreen.centerY, GameScreen.screenWidth * 3 / 4, 17);
    }

    /**
     * flag is ORed in beside bit 2; passing 4 keeps the entry through clearRequired.
     */
    static void markRequired(short[] needs, int flag) {
        for (int i = 0; i < needs.length; i++) {
            flags[needs[i]] |= 2 | flag;
        }
    }

    static void clearRequired() {
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & 4) == 0) {
                flags[i] &= -3;
            }
        }
    }

    static int countPending() {
        int total = 0;
        for (int i = 0; i < flags.length; i++) {
            // Counts entries that are required (bit 2) but not yet loaded (bit 1).
            if ((flags[i] & 3) == 2) {
                total++;
            }
        }
        return total;
    }

    static boolean loadNextPending() {
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & 3) == 2) {
                loadGfx(i);
                return true;
            }
        }
        return false;
    }

    private static void loadGfx(int index) {
        boolean loaded = false;
        int base = index * 3;
        short resId = gfxDefs[base];
        short mode = gfxDefs[base + 2];
        try {
            GameScreen.sprites[index] = Sprite.createFrameFlags(resId, mode);
            GameScreen.sprites[index].finish();
            loaded = true;
        } catch (Throwable err) {
            GameScreen.sprites[index] = null;
            System.gc();
        }
        if (loaded) {
            flags[index] |= 1;
        }
    }

    static void unloadUnused() {
        for (int i = 0; i < flags.length; i++) {
            // Entries that are neither required nor kept lose the loaded bit and have their sprite
            // released.
            if ((flags[i] & 6) == 0) {
                flags[i] &= -2;
                Sprite.releaseFrame(i);
                GameScreen.sprites[i] = null;
            }
        }
    }

    static void updateGfx() {
        for (int i = 0; i < flags.length; i++) {
            if ((flags[i] & 1) != 0) {
                int base = i * 3;
                short mode = gfxDefs[base + 2];
                if ((mode & 4) != 0) {
                    GameScreen.sprites[i].reserveCache(gfxDefs[base + 1]);
                }
            }
        }
    }

    static void drawProgress(int p) {
        clearScreen();
        drawProgressBar(graphics, p);
    }

    /**
     * pct is on a 0..256 scale. With a 240 px screen, pad is 30 and w is 180, so pct 128 fills 90
     * px at three quarters of the screen height.
     */
    static void drawProgressBar(Graphics g, int pct) {
        int pad = GameScreen.screenWidth >> 3;
        int w = GameScreen.screenWidth - (pad << 1);
        int fillW = w * pct >> 8;
        int y = 3 * GameScreen.screenHeight >> 2;
        g.setColor(16760832);
        g.fillRect(pad - 1, y, fillW + 2, 4);
        g.setColor(12615680);
        g.fillRect(pad - 1, y + 4, fillW + 2, 2);
    }

    static void initFont() {
        // full is true, so the font gets no frame cache; the negative spacings pull letters and
        // lines closer together.
        GameScreen.fonts[0] = new BitmapFont(1, 0, 16777215, 0, true);
        GameScreen.fonts[0].setLetterSpacing(-1);
        GameScreen.fonts[0].setLineSpacing(-4);
    }

    static void clearScreen() {
        graphics.setColor(123, 55, 160);
        graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Sections are read in file order: a discarded short array, gfxDefs, gfxExtra, then two
     * discarded integer tables. Any exception stops reading and leaves the later arrays
     * unassigned.
     */
    private static void loadDataFile() {
        System.out.println("loading data");
        String tabName = "/tab.dat";
        try {
            dataStream = GameUtils.openResource(tabName);
            dataReader = new DataInputStream(dataStream);
            readShortArray();
            gfxDefs = readShortArray();
            System.out.println(new StringBuffer().append("gfxdef length = ").append(gfxDefs.length).toString());
            gfxExtra = readShortArray();
            readIntTable();
            readIntTable();
            dataReader.close();
        } catch (Exception ignored) {
        }
        // The second close is wrapped so that its failure, including a reader that was never
        // created, is ignored.
        try {
            dataReader.close();
        } catch (Exception ignored) {
        }
        dataReader = null;
        dataStream = null;
    }

    /**
     * Reads little-endian values, which DataInputStream's big-endian readShort would not decode,
     * so the bytes are combined by hand.
     */
    private static short readShort() {
        try {
            int lo = dataReader.read();
            int hi = dataReader.read();
            return (short) (lo + (hi << 8));
        } catch (Exception any) {
            return 0;
        }
    }

    private static int readInt() {
        try {
            int b0 = dataReader.read();
            int b1 = dataReader.read();
            int b2 = dataReader.read();
            int b3 = dataReader.read();
            b0 += b1 << 8;
            b0 += b2 << 16;
            return b0 + (b3 << 24);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Layout: a skipped short, the length, another skipped short, then the values.
     */
    private static short[] readShortArray() {
        readShort();
        int len = readShort();
        short[] list = new short[len];
        readShort();
        for (int i = 0; i < list.length; i++) {
            list[i] = readShort();
        }
        return list;
    }

    /**
     * Layout: the row count, then for each row its length, a skipped short and that many
     * little-endian ints.
     */
    private static int[][] readIntTable() {
        int count = readShort();
        int[][] table = new int[count][];
        for (int i = 0; i < table.length; i++) {
            int len = readShort();
            table[i] = new int[len];
            readShort();
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = readInt();
            }
        }
        return table;
    }
}
