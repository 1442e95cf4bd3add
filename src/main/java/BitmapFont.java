/*
 * Renders text from a bitmap font whose glyph metrics come from a packed resource and whose glyph
 * images are frames of a Sprite. Loading reads glyph widths, vertical offsets and a table of
 * composite characters, each drawn as up to two overlaid glyphs. encodeText turns a String into
 * glyph-index bytes behind a 4-byte header, and wrapText reuses that header to cache the width it
 * last wrapped to and the resulting line count. The draw methods lay the bytes out line by line,
 * placing them with anchor bits and optionally clipping and scrolling inside a box; glyphs are
 * drawn only when the resource's mode field is 1. The clip fields are shared scratch state that
 * saveClip fills and that clipTo and the layout code read.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    /**
     * Top three bits of the resource's flags byte, set by readFontData before initImage runs.
     * Coloring and glyph drawing happen only when it equals 1; widths are still returned and
     * layout still advances for other values.
     */
    int mode = -1;
    /**
     * When set, the two drawString overloads without a width lower-case the text before encoding;
     * the width overload, measureText and encodeText ignore it.
     */
    public boolean forceLowerCase = false;

    public Sprite fontImage;

    /**
     * Holds two entries per composite character: even slots hold the code that encodeText
     * produces, and odd slots hold two glyph bytes, high byte first, that are drawn on top of each
     * other.
     */
    private char[] unicodeMap = null;

    /**
     * Number of glyphs for codes starting at 32, so an encoded byte b below 128 draws glyph b -
     * 32.
     */
    private int asciiCount;

    /**
     * Glyphs reached by bytes 0x80 + k for k below this count; in glyphWidths and glyphOffsets
     * they come right after the ASCII glyphs.
     */
    private int extraCount;

    /**
     * Equals asciiCount + extraCount; composite widths are stored in glyphWidths from this index
     * onward.
     */
    private int totalCount;

    private int letterSpacing;

    private int lineSpacing;

    /**
     * Subtracted from every stored width; glyphWidth and each drawing advance add it back.
     */
    private int widthBias;

    private int unicodeCount;

    private int baseLineHeight;

    private byte[] glyphOffsets;

    /**
     * Advance for each encoded byte value, with the bias included. readFontData fills it for
     * values 32 up to 128 + extraCount + unicodeCount - 1 by casting each value to byte. Measuring
     * and wrapping use this table, while drawing uses glyphWidths.
     */
    public byte[] charWidths;

    /**
     * Widths without the bias, in this order: ASCII glyphs, then extra glyphs, then one combined
     * width per composite character.
     */
    private byte[] glyphWidths;

    private Random random = new Random();

    /**
     * Clip rectangle captured by saveClip; clipRight and clipBottom hold its far edges, which are
     * the bounds clipTo intersects with.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipRight;
    private int clipBottom;

	private void applyColors(int baseColor, int palette) {
		applyColorsAlpha(baseColor, palette, 255);
	}

    /**
     * Non-negative values pass through unchanged and keep bit 24, which applyColorsAlpha reads as
     * a flag. Negative values keep only their low 24 bits, so -1 becomes 0xFFFFFF.
     */
    private static int toRgb(int color) {
        if (color >= 0) {
            return color;
        }
        return ((color >> 16) & 0xFF) << 16
                | ((color >> 8) & 0xFF) << 8
                | (color & 0xFF);
    }

	private void applyColorsAlpha(int colorRef, int paletteRef, int alpha) {
        int colorValue = toRgb(colorRef);
        int paletteValue = toRgb(paletteRef);
        int colorR = (colorValue >> 16) & 0xFF;
        int colorG = (colorValue >> 8) & 0xFF;
        int colorB = colorValue & 0xFF;
        int hasFlag = colorValue & 0x1000000;
        int paletteR = (paletteValue >> 16) & 0xFF;
        int paletteG = (paletteValue >> 8) & 0xFF;
        int paletteB = paletteValue & 0xFF;
		// Colors are unpacked above, but they are applied only to fonts whose mode is 1.
		if (mode != 1) {
			return;
		}
		// Each channel is scaled to the range 0..32 as (c + 1) >> 3: 255 gives 32, 127 gives 16
		// and 0 gives 0.
		int baseR = colorR + 1;
		int baseG = colorG + 1;
		int baseB = colorB + 1;
		int quantR = baseR >> 3;
		int quantG = baseG >> 3;
		int quantB = baseB >> 3;
		int palR = paletteR + 1;
		int palG = paletteG + 1;
		int palB = paletteB + 1;
		int deltaR = palR >> 3;
		int deltaG = palG >> 3;
		int deltaB = palB >> 3;
		// The base color carries its bit-24 flag into the first packed value; the palette is
		// packed without any flag.
		int flag = (hasFlag != 0) ? 0x1000000 : 0;
		int encodedA = flag + (quantR << 16) + (quantG << 8) + quantB;
		int encodedB = (deltaR << 16) + (deltaG << 8) + deltaB;
		fontImage.clearEffects();
		fontImage.setTransform(encodedA, encodedB, 0, alpha, 16);
    }

    /**
     * With full set, the sprite is built with flags 80 and no frame cache; otherwise it uses flags
     * 20 and reserves a cache with 32. A baseColor of -1 leaves the sprite uncolored.
     */
    public BitmapFont(int id, int anim, int baseColor, int palette, boolean full) {
        if (full) {
            initFromResource(id, anim, baseColor, palette, -1, null);
        } else {
            initFromResource(id, anim, baseColor, palette, 32, null);
        }
    }

    private void initFromResource(int id, int anim, int baseColor, int palette, int mode, BitmapFont copyFrom) {
        loadResource(id);
        initImage(anim, baseColor, palette, mode, copyFrom);
    }

    /**
     * The mode parameter here is the cache size or -1, and it shadows the mode field that
     * applyColors still reads. finish is called last, after any cache and color setup.
     */
    private void initImage(int anim, int baseColor, int palette, int mode, BitmapFont copyFrom) {
        int flags;
        if (mode == -1) {
            flags = 80;
            fontImage = Sprite.createFrameFlags(anim, flags);
        } else {
            flags = 20;
            fontImage = Sprite.createFrameFlags(anim, flags);
            if (copyFrom != null) {
                fontImage.copyCacheFrom(copyFrom.fontImage);
            } else {
                fontImage.reserveCache(mode);
            }
        }
        if (baseColor != -1) {
            applyColors(baseColor, palette);
        }
        fontImage.finish();
    }

    /**
     * Reads the header bytes in a fixed order: two version bytes that are read and ignored, then
     * flags, bias, line height and the counts. Then come 4 bytes per composite character, followed
     * by totalCount widths and totalCount offsets.
     */
    private void readFontData(InputStream in) throws Exception {
        int versionHigh = in.read();
        int versionLow = in.read();
        int flags = in.read();
        mode = (flags & 0xFF) >> 5;
        widthBias = in.read();
        baseLineHeight = in.read();
        asciiCount = in.read();
        extraCount = in.read();
        totalCount = asciiCount + extraCount;
        unicodeCount = in.read();
        unicodeMap = new char[unicodeCount << 1];
        byte[] unicodeData = new byte[unicodeCount << 2];
        in.read(unicodeData);
        glyphWidths = new byte[totalCount + unicodeCount];
        in.read(glyphWidths, 0, totalCount);
        glyphOffsets = new byte[totalCount];
        in.read(glyphOffsets, 0, totalCount);
        int dst = 0;
        int glyphIdx = totalCount;
        int srcIdx = 0;
        // Each 4-byte record is a big-endian code followed by two glyph bytes. The stored combined
        // width is the wider of the two glyphs minus the bias, because glyphWidth had already
        // added it: widths 5 and 3 from glyphWidth with bias 1 store 4.
        while (dst < (unicodeCount << 1)) {
            char code = (char) (((unicodeData[srcIdx++] & 0xFF) << 8) | (unicodeData[srcIdx++] & 0xFF));
            byte w1 = unicodeData[srcIdx++];
            byte w2 = unicodeData[srcIdx++];
            int widthA = glyphWidth(w1);
            int widthB = glyphWidth(w2);
            int unified = Math.max(widthA, widthB) - widthBias;
            glyphWidths[glyphIdx++] = (byte) (unified & 0xFF);
            unicodeMap[dst++] = code;
            unicodeMap[dst++] = (char) (((w1 & 0xFF) << 8) | (w2 & 0xFF));
        }
        charWidths = new byte[255];
        // Values from 128 upward become negative bytes, which glyphWidth routes to the extra and
        // composite widths; codes from 32 + asciiCount through 127 get 0.
        for (int i = 32; i < 128 + extraCount + unicodeCount; i++) {
            int width = glyphWidth((byte) i);
            charWidths[i] = (byte) (width & 0xFF);
        }
    }

    /**
     * Parses only the byte range that GameUtils exposes through entryPos and entryLength after
     * readEntry. Any failure is rethrown as a RuntimeException that names the font id.
     */
    private void loadResource(int id) {
        byte[] data = null;
        try {
            data = GameUtils.readEntry(id);
            InputStream in = new ByteArrayInputStream(data, GameUtils.entryPos, GameUtils.entryLength);
            readFontData(in);
            return;
        } catch (Exception e) {
            throw new RuntimeException("font " + id + ": " + e);
        }
    }

    /**
     * Converts a String to bytes with a prefix:
     * out[0..3] = 0
     * out[4..] = the glyph index of each character
     */
    public final byte[] encodeText(String text) {
        if (text == null) {
            return null;
        }
        int len = text.length();
        char[] chars = new char[len];
        byte[] bytes = new byte[len + 4];
        text.getChars(0, len, chars, 0);
        for (int i = 0; i < len; i++) {
            // Non-ASCII characters are rebuilt as their two-byte UTF-8 form, which holds for code
            // points below 0x800: 0xE9 gives 0xC080 | 0x300 | 0x29 = 0xC3A9. That value is then
            // searched for among the even slots of unicodeMap.
            if (chars[i] >= 0x80) {
                int v = chars[i];
                v = 0xC080 | ((v << 2) & 0x1F00) | (v & 0x3F);
                chars[i] = (char) v;
                for (int j = 0; j < (unicodeCount << 1); j += 2) {
                    if (chars[i] == unicodeMap[j]) {
                        // Composite k is encoded as 0x80 + extraCount + k, so it sorts after the
                        // extra glyphs.
                        int index = (j >> 1) + extraCount;
                        bytes[i + 4] = (byte) (0x80 + index);
                        break;
                    }
                }
            } else if (chars[i] < 32 + asciiCount) {
                bytes[i + 4] = (byte) (chars[i] & 0x7F);
            }
        }
        return bytes;
    }

    /**
     * Returns the width with bias for an encoded byte. Control bytes give 0, and bytes 32..127
     * index the ASCII widths, giving 0 past asciiCount. Bytes with bit 7 set arrive sign-extended,
     * so XOR with 0xFFFFFF80 leaves their low seven bits: 0x81 maps to glyphWidths[asciiCount +
     * 1].
     */
    private int glyphWidth(byte idx) {
        if (0 <= idx && idx < 32) {
            return 0;
        } else if ((idx & 0x80) == 0) {
            if (idx - 32 >= asciiCount) {
                return 0;
            }
            return glyphWidths[idx - 32] + widthBias;
        } else {
            return glyphWidths[(idx ^ 0xFFFFFF80) + asciiCount] + widthBias;
        }
    }

    /**
     * Measures the first line only, stopping at CR or LF. Each byte adds its charWidths entry plus
     * letter spacing, and one bias and one spacing are then removed for the trailing gap. Entries
     * 5 and 6 with bias 1 and spacing -1 give 4 + 5 - 0 = 9. An array holding only the header
     * gives 0.
     */
    public final int measureBytes(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }
        int width = 0;
        int i = 4;
        int len = bytes.length;
        if (i >= len) {
            return 0;
        }
        while ((i < len) && (bytes[i] != 0x0A) && (bytes[i] != 0x0D)) {
            width += charWidths[bytes[i] & 0xFF] + letterSpacing;
            i++;
        }
        width -= widthBias + letterSpacing;
        return width;
    }

    public final int measureText(String text) {
        return measureBytes(encodeText(text));
    }

    public final int getLineHeight() {
        return baseLineHeight + lineSpacing;
    }

    /**
     * For n lines, with CR or LF each counted as a break, the result is n * baseLineHeight + (n -
     * 1) * lineSpacing: line height 10 and spacing -4 give 16 for two lines. An array holding only
     * the header gives 0.
     */
    private int measureHeight(byte[] bytes) {
        int height = baseLineHeight + lineSpacing;
        int i = 4;
        int len = bytes.length;
        if (i >= len) {
            return 0;
        }
        while (i < len) {
            if ((bytes[i] == 0x0A) || (bytes[i] == 0x0D)) {
                height += baseLineHeight + lineSpacing;
            }
            i++;
        }
        height -= lineSpacing;
        return height;
    }

    public final int setLineSpacing(int spacing) {
        lineSpacing = spacing;
        return baseLineHeight + lineSpacing;
    }

    public final void setLetterSpacing(int spacing) {
        letterSpacing = spacing;
    }

    /**
     * Writes CR bytes over spaces so that, where a space allows, no line exceeds maxWidth. It
     * caches maxWidth in bytes 0..1 and the line count in byte 2, and a matching cached width
     * returns early without rescanning. LF bytes are kept as hard breaks.
     */
    private int wrapText(byte[] cmdText, int maxWidth) {
        if (cmdText == null || cmdText.length <= 4) {
            return 0;
        }
        // Already wrapped to this width: return the stored line count
        int storedWidth = ((cmdText[0] & 0x7F) << 8) + (cmdText[1] & 0xFF);
        if (storedWidth == maxWidth) {
            return cmdText[2] & 0xFF;
        }
        // A nonzero stored width means an earlier wrap left CRs in the text; turning them back
        // into spaces lets the text be rewrapped to the new width.
        if (storedWidth != 0) {
            // Normalizar CR a espacio
            for (int j = 4; j < cmdText.length; j++) {
                if (cmdText[j] == 0x0D) {
                    cmdText[j] = ' ';
                }
            }
        }
        int lastSpace = 0;
        int lineStart = 0;
        int lineCount = 0;
        int i = 4;
        int len = cmdText.length;
        for (; i < len; i++) {
            int accumulated = 0;
            while (accumulated < maxWidth && i < len && cmdText[i] != 0x0A) {
                accumulated += charWidths[cmdText[i] & 0xFF] + letterSpacing;
                // A space is a break candidate unless the next byte is one of !?;:@/-, so such
                // punctuation is never moved to the start of a new line.
                if (cmdText[i] == ' ') {
                    // If the line is already full at this space, it breaks here; if punctuation
                    // follows, scanning continues past the space instead.
                    if (accumulated >= maxWidth) {
                        if (i + 1 < len && "!?;:@/-".indexOf(cmdText[i + 1]) != -1) {
                            i++;
                            continue;
                        }
                        lastSpace = i;
                        break;
                    }
                    i++;
                    if (i < len) {
                        if ("!?;:@/-".indexOf(cmdText[i]) == -1) {
                            lastSpace = i - 1;
                        }
                        continue;
                    }
                }
                i++;
            }
            // On overflow, the line breaks at the last recorded space after lineStart. When there
            // is none, the overlong word is kept whole and the break goes at the next space after
            // it. The outer loop's i++ then steps past that CR or the LF.
            if (accumulated >= maxWidth) {
                if (lastSpace > lineStart) {
                    cmdText[lastSpace] = 0x0D; // CR
                    i = lastSpace;
                } else {
                    while (i < len && cmdText[i] != ' ') {
                        i++;
                    }
                    if (i < len) {
                        cmdText[i] = 0x0D;
                        lastSpace = i;
                    }
                }
            }
            lineStart = i;
            lineCount++;
        }
        // Store the width and the line count in the header
        cmdText[0] = (byte) ((maxWidth >> 8) & 0xFF);
        cmdText[1] = (byte) (maxWidth & 0xFF);
        cmdText[2] = (byte) (lineCount & 0xFF);
        return lineCount;
    }

    /**
     * Turns a random int into a vertical offset of -1, 0 or 1 from its absolute value modulo 3.
     */
    private int randomJitter() {
        int x = random.nextInt();
        if (x < 0) {
            x = -x;
        }
        return x % 3 - 1;
    }

    public final int drawString(Graphics g, String str, int x, int y, int align) {
        if (forceLowerCase && str != null) {
            str = str.toLowerCase();
        }
        return drawString(g, str, x, y, align, false);
    }

    public final int drawBytes(Graphics g, byte[] bytes, int x, int y, int align, boolean wrap) {
        if (bytes == null) {
            return 0;
        }
        if (bytes.length == 0) {
            return 0;
        }
        int packed = drawBytesInternal(g, bytes, x, y, -1, -1, 0, align, wrap);
        // Bits 10..19 of the packed result hold the widest line; the height and the clip flags are
        // dropped here.
        return (packed >> 10) & 0x3FF;
    }

    /**
     * The boolean goes to layout, where true gives each glyph a random vertical offset of -1..1
     * px. Text is not wrapped to a width on this path.
     */
    public final int drawString(Graphics g, String str, int x, int y, int align, boolean wrap) {
        if (forceLowerCase && str != null) {
            str = str.toLowerCase();
        }
        if (str == null || str.length() == 0) {
            return 0;
        }
        byte[] payload = encodeText(str);
        int packed = drawBytesInternal(g, payload, x, y, -1, -1, 0, align, wrap);
        return (packed >> 10) & 0x3FF;
    }

    /**
     * Wraps to width through wrapText, which writes CRs into the freshly encoded copy. It returns
     * the full packed value, including the height and the clip flags.
     */
    public final int drawString(Graphics g, String str, int x, int y, int width, int align) {
        return drawStringWrapped(g, str, x, y, width, align, false);
    }

    private int drawStringWrapped(Graphics g, String str, int x, int y, int width, int align, boolean wrap) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        byte[] payload = encodeText(str);
        wrapText(payload, width);
        int packed = drawBytesInternal(g, payload, x, y, width, -1, 0, align, wrap);
        return packed;
    }

    final int drawBytes(Graphics g, byte[] bytes, int x, int y, int width, int height, int scrollY, int align) {
        return drawBytesInternal(g, bytes, x, y, width, height, scrollY, align, false);
    }

    /**
     * The screen's clip is saved around layout because layoutAndDraw narrows it with setClip.
     */
    private int drawBytesInternal(Graphics g, byte[] bytes, int x, int y, int width, int height, int scrollY, int align, boolean wrap) {
        if (bytes == null) {
            return 0;
        }
        GameScreen.saveClip(g);
        int packed = layoutAndDraw(g, bytes, x, y, width, height, scrollY, align, wrap);
        GameScreen.restoreClip(g);
        return packed;
    }

    // Returns the height in the low bits, the width from bit 10 and clip flags (0x200000 top, 0x400000 bottom)
    private int layoutAndDraw(Graphics g, byte[] bytes, int x, int y, int width, int height, int scrollY, int align, boolean wrap) {
        int textColor = 0;
        int maxWidth = 0;
        int i = 4;
        int len = bytes.length;
        int startX = x;
        int startY = y;
        int pos = 4;
        int lineHeight = baseLineHeight + lineSpacing;
        if (i >= len) {
            return 0;
        }
        // As used here, bits 1 and 8 centre or right-align horizontally and bit 4 means left; bit
        // 2 centres vertically and 0x60 anchors at the bottom. A value of 0 defaults to 20,
        // meaning left and top.
        if (align == 0) {
            align = 20;
        }
        if ((align & 0x60) != 0) {
            startY -= measureHeight(bytes);
        } else if ((align & 2) != 0) {
            startY -= measureHeight(bytes) >> 1;
        }
        // textTop is the box top before scrolling, so scrollY moves only the text and not the box.
        int textTop = startY;
        startY -= scrollY;
        saveClip(g);
        // With a width, the box is shifted by the alignment and clipped, vertically to height or
        // to the current clip height. Without a width, the current clip width serves as the box.
        if (width > 0) {
            if ((align & 8) != 0) {
                startX -= width;
            } else if ((align & 1) != 0) {
                startX -= width >> 1;
            }
            if (height > 0) {
                clipTo(g, startX, textTop, width, height);
            } else {
                clipTo(g, startX, textTop, width, clipHeight);
            }
        } else {
            if ((align & 8) != 0) {
                startX -= clipWidth;
            } else if ((align & 1) != 0) {
                startX -= clipWidth >> 1;
            }
            if (height > 0) {
                clipTo(g, startX, textTop, clipWidth, height);
            }
        }
        // Read again so that the clip fields describe whichever clip is now active.
        saveClip(g);
        int extra = 0;
        // In a scrolled box, lines lying wholly above textTop are skipped by advancing past their
        // CR or LF, and 0x200000 reports that text exists above. Example: lineHeight 6, textTop 0
        // and scrollY 14 give startY -14, then -8, then -2; the loop stops there and the flag
        // stays set for the partly hidden line.
        if (height > 0) {
            if (startY >= textTop + height) {
                return extra | 0x200000;
            }
            while (true) {
                if (startY <= textTop - lineHeight) {
                    extra |= 0x200000;
                    while (true) {
                        int curr = bytes[pos++] & 0xFF;
                        if (pos >= len || curr == 0x0D || curr == 0x0A) {
                            break;
                        }
                    }
                    if (pos >= len) {
                        return extra | 0x200000;
                    }
                    startY += lineHeight;
                } else {
                    break;
                }
            }
            if (startY < textTop) {
                extra |= 0x200000;
            }
        }
        // With right or centre alignment, the first byte is visited once only to place the first
        // line and is then processed again. Later lines are placed at each CR or LF.
        boolean skipMode = (align & 9) != 0;
        while (pos < len) {
            if (wrap) {
                textColor = randomJitter();
            }
            int b = bytes[pos] & 0xFF;
            if (skipMode || b < 32) {
                if (skipMode || b == 0x0A || b == 0x0D) {
                    // For lines that are not left aligned, the following line is measured from
                    // charWidths, with the trailing gap removed as in measureBytes, and startX is
                    // set from that width: a 40 px line centred on x = 120 starts at 100.
                    if ((align & 4) == 0) {
                        int lineWidth = 0;
                        int look = pos;
                        if (b < 32) {
                            lineWidth = 0;
                        } else {
                            lineWidth = charWidths[bytes[look] & 0xFF] + letterSpacing;
                        }
                        look++;
                        while (look < len && bytes[look] != 0x0A && bytes[look] != 0x0D) {
                            lineWidth += charWidths[bytes[look] & 0xFF] + letterSpacing;
                            look++;
                        }
                        lineWidth -= widthBias + letterSpacing;
                        if (lineWidth > maxWidth) {
                            maxWidth = lineWidth;
                        }
                        if ((align & 8) != 0) {
                            startX = x - lineWidth;
                        } else if ((align & 1) != 0) {
                            startX = x - (lineWidth >> 1);
                        } else {
                            startX = x;
                        }
                    } else {
                        // Left-aligned lines are measured afterwards, from how far startX
                        // advanced.
                        int lineW = startX - x;
                        if (lineW > maxWidth) {
                            maxWidth = lineW;
                        }
                        startX = x;
                    }
                    if (skipMode) {
                        // Only the first line was being aligned: process this character again
                        skipMode = false;
                        continue;
                    } else {
                        startY += lineHeight;
                        // Stopping at the box bottom returns the box height and the width argument
                        // rather than the measured width.
                        if (height > 0 && startY >= textTop + height) {
                            return extra | 0x400000 | height | (width << 10);
                        }
                    }
                }
            } else if (b == 32) {
                // A space advances by the width of ASCII slot 0 without drawing anything.
                startX += glyphWidths[0] + (widthBias + letterSpacing);
            } else if (b < 128) {
                startX += drawGlyph(g, b - 32, startX + 0, startY + textColor) + (widthBias + letterSpacing);
            } else {
                b -= 0x80;
                if (b < extraCount) {
                    startX += drawGlyph(g, b + asciiCount, startX + 0, startY + textColor) + (widthBias + letterSpacing);
                } else {
                    // A composite draws each of its two glyph bytes that is 32 or above, mapped to
                    // glyph indices the way encoded bytes are and centred in the combined width: a
                    // combined width of 6 and a glyph of 4 shift it by 1. The jitter offset is not
                    // applied to composites.
                    int uniIndex = b - extraCount;
                    int sh = 8;
                    while (sh >= 0) {
                        int code = (unicodeMap[(uniIndex << 1) + 1] >> sh) & 0xFF;
                        sh -= 8;
                        if (code >= 32) {
                            if (code < 128) {
                                code -= 32;
                            } else {
                                code -= 128 - asciiCount;
                            }
                            if (code < totalCount) {
                                drawGlyph(g,
                                        code,
                                        startX + ((glyphWidths[totalCount + uniIndex] - glyphWidths[code]) >> 1),
                                        startY);
                            }
                        }
                    }
                    startX += glyphWidths[totalCount + uniIndex] + (widthBias + letterSpacing);
                }
            }
            pos++;
        }
        // Left-aligned text met no break after its last line, so that line's width is taken here.
        if ((align & 4) != 0) {
            int tail = startX - x;
            if (tail > maxWidth) {
                maxWidth = tail;
            }
        }
        // The height runs from textTop to the bottom of the last line; if that line crosses the
        // box, the height is capped to the box and 0x400000 is set.
        if (height > 0 && startY + lineHeight > textTop + height) {
            return extra | 0x400000 | height | (maxWidth << 10);
        }
        return extra | (startY + lineHeight - textTop) | (maxWidth << 10);
    }

    /**
     * Draws all glyphs on one row starting at x and the adjusted y. Bytes below 32, including CR
     * and LF, are skipped, so breaks are ignored. Only the first line's width is used for right or
     * centre alignment, and no clip is set.
     */
    public final void drawBytesAt(Graphics g, byte[] bytes, int x, int y, int align, int[] work, int maxWidth, int lineHeightHint) {
        int py = y;
        int len = bytes.length;
        int px = 0;
        int i = 4;
        if (i >= len) {
            return;
        }
        if (align == 0) {
            align = 20;
        }
        if ((align & 0x60) != 0) {
            py -= measureHeight(bytes);
        } else if ((align & 2) != 0) {
            py -= measureHeight(bytes) >> 1;
        }
        saveClip(g);
        boolean skipMode = (align & 9) != 0;
        px = x;
        if (skipMode) {
            if ((align & 4) == 0) {
                int look = 4;
                int lineWidth = charWidths[bytes[look] & 0xFF] + letterSpacing;
                look++;
                while (look < len && bytes[look] != 0x0A && bytes[look] != 0x0D) {
                    lineWidth += charWidths[bytes[look] & 0xFF] + letterSpacing;
                    look++;
                }
                lineWidth -= widthBias + letterSpacing;
                if ((align & 8) != 0) {
                    px = x - lineWidth;
                } else if ((align & 1) != 0) {
                    px = x - (lineWidth >> 1);
                } else {
                    px = x;
                }
            } else {
                px = x;
            }
        } else {
            px = x;
        }
        while (i < len) {
            int b = bytes[i] & 0xFF;
            if (b < 32) {
                i++;
                continue;
            }
            if (b == 32) {
                px += glyphWidths[0] + (widthBias + letterSpacing);
                i++;
                continue;
            }
            if (b < 128) {
                px += drawGlyph(g, b - 32, px, py + 0) + (widthBias + letterSpacing);
                i++;
                continue;
            }
            b -= 0x80;
            if (b < extraCount) {
                px += drawGlyph(g, b + asciiCount, px, py + 0) + (widthBias + letterSpacing);
                i++;
                continue;
            }
            int uniIndex = b - extraCount;
            int sh = 8;
            while (sh >= 0) {
                int code = (unicodeMap[(uniIndex << 1) + 1] >> sh) & 0xFF;
                sh -= 8;
                if (code >= 32) {
                    if (code < 128) {
                        code -= 32;
                    } else {
                        code -= 128 - asciiCount;
                    }
                    if (code < totalCount) {
                        drawGlyph(g,
                                code,
                                px + ((glyphWidths[totalCount + uniIndex] - glyphWidths[code]) >> 1),
                                py);
                    }
                }
            }
            px += glyphWidths[totalCount + uniIndex] + (widthBias + letterSpacing);
            i++;
        }
    }

    /**
     * Draws frame number code, moved down by its offset, and returns the width without bias
     * whether or not anything was drawn.
     */
    private int drawGlyph(Graphics g, int code, int x, int y) {
        int glyphWidth = glyphWidths[code];
        if (mode == 1) {
            fontImage.drawFrameFlags(g, x, y + glyphOffsets[code], code, 0);
        }
        return glyphWidth;
    }

    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        clipRight = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    /**
     * Intersects the rectangle with the clip captured by saveClip; if the result is empty, it
     * returns false and leaves the clip unchanged. Example: a clip from 0 to 240 with x = -10 and
     * width 50 gives x from 0 to 40.
     */
    private boolean clipTo(Graphics g, int x, int y, int width, int height) {
        int x1 = x;
        int x2 = x1 + width;
        if (x1 < clipX) {
            x1 = clipX;
        }
        if (x2 > clipRight) {
            x2 = clipRight;
        }
        if (x2 <= x1) {
            return false;
        }
        int y1 = y;
        int y2 = y1 + height;
        if (y1 < clipY) {
            y1 = clipY;
        }
        if (y2 > clipBottom) {
            y2 = clipBottom;
        }
        if (y2 <= y1) {
            return false;
        }
        g.setClip(x1, y1, x2 - x1, y2 - y1);
        return true;
    }

    static String substringOf(String s, int start, int end) {
        return s.substring(start, end);
    }
}
