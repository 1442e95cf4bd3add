/*
 * Loads an indexed sprite resource through GameUtils and decodes its run-length frame data into
 * 16-bit pixels with 4-bit alpha, red, green and blue fields. It draws them either by plotting
 * single pixels through Graphics or by drawing Images that it builds as in-memory PNG files. load
 * must run first: it sizes the static per-entry tables and palette offsets that every Sprite
 * shares. createFrame and its variants decode one entry. finish then turns plain sprites into
 * images, while cached sprites keep compressed data and decode it again on each draw into keyed
 * cache slots. Decoded palettes live in a static 256-slot cache with ages, shared by all sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    // Per-entry frame data, rebuilt into packed RLE form when kept in memory.
    private static byte[][] frameBytes = null;
    /**
     * Shared decode target for cached sprites that have no cache slot; it only grows, so it may be
     * longer than the frame being drawn.
     */
    private static short[] scratchBuffer = null;
    /**
     * Length of scratchBuffer; -1 before the first allocation.
     */
    private static int scratchSize = -1;
    // Extra slots reserved beyond the entries of the loaded file.
    private static int extraFrames = 0;
    // Palette sizes minus one, per palette entry.
    private static byte[] frameCodes;
    // Per-entry index remapping tables for 4-bit frames.
    private static byte[][] paletteTables;
    /**
     * True when decodeFrame allocated the entry's remap table itself; buildFrame then frees that
     * table for sprites that do not decode at draw time.
     */
    private static boolean[] paletteOwned;
    /**
     * Start of each palette's colour words in the resource, two bytes per stored colour, filled by
     * loadWithAlpha.
     */
    private static short[] frameOffsets;
    private static int alphaLevel = 128;
    /**
     * Width/height pairs: one pair when all frames share a size (flags[0]), else one pair per
     * frame, plus a trailing bounding pair when flags[12] is set.
     */
    private short[] frameSizes = null;
    // Per-entry draw offsets: 3 bytes (12-bit x/y) or 2 signed bytes per frame.
    static byte[][] alphaData = null;
    /**
     * Per entry and frame, the start of that frame's compressed pixels, relative to the entry's
     * pixel data or to frameBytes once re-packed.
     */
    private static int[][] frameRowOffsets = null;
    /**
     * Per entry, how far the pixel data starts past the entry's resource offset; used to address
     * resourceCache directly at draw time.
     */
    private static short[] frameDataOffsets = null;
    // Palette cache: 256 slots of decoded colour tables.
    static short[][] paletteCache;
    /**
     * Decoded pixels per frame for uncached sprites; finish grows it with mirrored variants and
     * then replaces it by images.
     */
    private short[][] tiles = null;
    /**
     * Draw-time cache slots: each holds the decoded pixels, then an age word, then a 10-value key
     * (see findCacheSlot).
     */
    private short[][] cacheTable = null;
    /**
     * Size that resetClip restores the clip rectangle to.
     */
    static int clipWidth = 128;
    static int clipHeight = 128;
    // Palette cache metadata: [age, c1, c2, c3, c4/flags byte, palette entry].
    static int[][] paletteAges;
    /**
     * Frame images built by finish, indexed like tiles, or per-slot images when the cache holds
     * images.
     */
    private Image[] images = null;
    /**
     * Resource entry this sprite was built from; it indexes every static per-entry table.
     */
    int frameIndex;
    /**
     * Colour arguments kept by setTransform for cached sprites and applied when palettes are
     * decoded at draw time.
     */
    private int[] transform = null;
    /**
     * Indexed slots: 0 frame count, 1 build and render mode bits, 2 repeat mode for decompressRow,
     * 3 cache mode, 4 cache slot count (negative for image slots), 5 part of the cache key, 6 and
     * 11 palette cache hints, 7 cache age clock, 8 to 10 first index of each mirrored variant
     * block.
     */
    private short[] attributes = new short[12];
    /**
     * Indexed switches: 0 shared frame size, 1 cache holds images, 2 decode at draw time, 4 build
     * images in finish, 5 finished, 6 three-byte offsets, 7 secondary-colour runs, 8 4-bit remap
     * table, 9 data re-packed in frameBytes, 10 per-frame offsets, 11 single offset, 12 bounding
     * size, 13 read pixels from resourceCache.
     */
    private boolean[] flags = new boolean[14];
    /**
     * Queued effects as short arrays whose first value is the type: 1 flip or checkerboard, 3
     * scale, 5 mirrored-variant build; for types 1 and 3 the second value names a tile, or 16384
     * for every tile.
     */
    short[][] effects = null;
    /**
     * Shared key buffer filled by fillParams and copied into the chosen slot by findCacheSlot.
     */
    static short[] paramBuffer = new short[10];
    // Clip rect (left, top, right, bottom).
    static int clipLeft = 0;
    static int clipTop = 0;
    static int clipRight = 128;
    static int clipBottom = 128;
    /**
     * Set by findCacheSlot: false only on a cache hit, which lets drawFrameFlags skip decoding.
     */
    static boolean dirty = true;
    /**
     * Palette cache slot last filled by decodeColors or found by a scan in findCached. buildTiles
     * resets it to -1, so it stays -1 after a hit on the hint; callers store it as their next
     * hint.
     */
    static int pendingIndex = -1;
    // Sequence for palette cache ages.
    static byte ageCounter = 0;
    // PNG signature, IHDR and the start of the PLTE chunk for 8-bit indexed images.
    private static final byte[] pngHeader = new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 8, 0, 0, 0, 8, 8, 3, 0,
            0, 0, -13, -47, 78, -71, 0, 0, 0, 90, 80, 76, 84, 69, -127, 0, -127
    };
    // tRNS chunk followed by the IEND chunk.
    private static final byte[] pngTrailer = new byte[] {
            0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };

    static {
        int[] rowOrder = {0, 2, 1, 3, 5, 7, 4, 6, 3, 1, 2, 0, 6, 4, 7, 5};
        int[] stepTable = {368640, 217620, 114985, 58368, 29297, 14663, 7333, 3667, 1833, 917, 458, 229};
    }

    /**
     * Loads with the alpha level left unchanged.
     */
    static void load(String name) {
        loadWithAlpha(name, -1);
    }

    /**
     * Reads the index through GameUtils, then the table of palette size bytes that follows the
     * header and the 4-byte-per-entry table, and works out where each palette's colours start.
     * Each size byte is decremented, so a size byte n means n-1 stored colours plus transparent
     * index 0. With 10 entries and 3 palettes the first palette starts at 6+40+3 = 49, and a size
     * byte of 16 moves the next start on by 30 bytes. A size byte of 0 wraps to 255 and means 256
     * colours.
     */
    private static void loadWithAlpha(String name, int alpha) {
        if (alpha >= 0) {
            alphaLevel = alpha;
        }
        GameUtils.loadIndex(name);
        // Skips the 6-byte header and the 4-byte-per-entry table.
        GameUtils.seekTo(6 + 4 * GameUtils.entryCount);
        frameCodes = new byte[GameUtils.entryFlag];
        frameOffsets = new short[GameUtils.entryFlag];
        GameUtils.readBytes(frameCodes);
        int i = 6 + (GameUtils.entryCount << 2) + GameUtils.entryFlag;
        for (int j = 0; j < GameUtils.entryFlag; j++) {
            frameCodes[j]--;
            frameOffsets[j] = (short) i;
            i += GameUtils.unsignedByte(frameCodes[j]) << 1;
        }
        // Every per-entry array gets extraFrames spare slots past the file's entries; all of them,
        // and the palette cache below, are reallocated, which discards state from any earlier
        // load.
        paletteTables = new byte[GameUtils.entryCount + extraFrames][];
        paletteOwned = new boolean[GameUtils.entryCount + extraFrames];
        frameBytes = new byte[GameUtils.entryCount + extraFrames][];
        alphaData = new byte[GameUtils.entryCount + extraFrames][];
        frameRowOffsets = new int[GameUtils.entryCount + extraFrames][];
        frameDataOffsets = new short[GameUtils.entryCount + extraFrames];
        GameUtils.finishStream();
        paletteCache = new short[256][];
        paletteAges = new int[256][];
    }

    /**
     * Drops an entry's re-packed data; cached sprites of that entry that read from frameBytes then
     * return from drawFrameFlags without drawing.
     */
    static void releaseFrame(int frameIndex) {
        frameBytes[frameIndex] = null;
        GameUtils.runGc();
    }

    /**
     * Parses the entry's header word, size table and optional offset table, then either keeps the
     * compressed pixels for draw-time decoding (flags[2]) or decodes every frame into tiles now.
     * Header bits: a low nibble below 8 selects 4-bit pixels with a remap table, 0x10 one shared
     * offset, 0x20 per-frame offsets, 0x40 three-byte offsets, 0x80 secondary-colour runs after
     * each frame, 0x300 the repeat mode, 0x400 per-frame sizes and 0x800 a bounding size. For
     * example 0x0418 gives 8-bit pixels, per-frame sizes, one offset and repeat mode 0.
     */
    private void decodeFrame() {
        int frameStart = GameUtils.offsets[frameIndex];
        GameUtils.seekTo(GameUtils.offsets[frameIndex]);
        int varWord = GameUtils.readShort();
        int bitShift = varWord & 0xf;
        boolean is8BitFrame = false;
        if ((varWord & 0x400) > 0) {
            is8BitFrame = true;
        }
        boolean useTinyFrame = false;
        if ((varWord & 0x80) > 0) {
            useTinyFrame = true;
        }
        boolean attr3 = false;
        if ((varWord & 0x20) > 0) {
            attr3 = true;
        }
        boolean attr4 = false;
        if ((varWord & 0x10) > 0) {
            attr4 = true;
        }
        boolean attr5 = false;
        if ((varWord & 0x40) > 0) {
            attr5 = true;
        }
        int specialKey = (varWord & 0x300) >> 8;
        boolean attr7 = false;
        if ((varWord & 0x800) > 0) {
            attr7 = true;
        }
        attributes[2] = (short) specialKey;
        flags[0] = !is8BitFrame;
        flags[7] = useTinyFrame;
        flags[10] = attr3;
        flags[11] = attr4;
        flags[6] = attr5;
        flags[12] = attr7;
        int bpp = 0;
        // A low nibble below 8 means pixels are 4-bit indices into a per-entry byte table that
        // maps them to palette indices; a table already present for this entry is refilled and
        // marked as not owned.
        if (bitShift < 8) {
            flags[8] = true;
            bpp = 1;
            int tableLen = GameUtils.readUnsignedByte();
            if (paletteTables[frameIndex] == null) {
                paletteTables[frameIndex] = new byte[tableLen];
                paletteOwned[frameIndex] = true;
            } else {
                paletteOwned[frameIndex] = false;
            }
            GameUtils.readBytes(paletteTables[frameIndex]);
        }
        // Number of frames in the entry.
        int count = GameUtils.readShort();
        attributes[0] = (short) count;
        int arraySize = 0;
        if (attr3) {
            arraySize = count;
        }
        if (attr4) {
            arraySize = 1;
        }
        // Offset table: one record per frame (0x20), or a single record (0x10, which wins when
        // both bits are set); each record is 3 bytes with 0x40, else 2.
        if (arraySize > 0) {
            int size;
            if (attr5) {
                size = arraySize * 3;
            } else {
                size = arraySize << 1;
            }
            alphaData[frameIndex] = new byte[size];
            GameUtils.readBytes(alphaData[frameIndex]);
        }
        byte[] bytes;
        int terminator = 0;
        frameRowOffsets[frameIndex] = new int[count];
        if (!is8BitFrame) {
            // All frames share one size; re-pack the whole strip frame by frame.
            flags[0] = true;
            frameSizes = new short[2];
            short[] temp = new short[3];
            GameUtils.readShortArray(temp);
            // Sizes are 12-bit: the first two values give the low 8 bits, and the third value's
            // low and high nibbles give the top 4 bits, so 0x40, 0x20, 0x21 give 320 by 544.
            frameSizes[0] = (short) (temp[0] + ((temp[2] & 0xf) << 8));
            frameSizes[1] = (short) (temp[1] + ((temp[2] & 0xf0) << 4));
            frameBytes[frameIndex] = null;
            byte[] runSrc = GameUtils.resourceCache;
            int runPos = GameUtils.dataPosition;
            // Outside compressed mode the entry's remaining bytes up to the next entry are copied
            // out of the stream, so decoding starts at 0.
            if (!GameUtils.compressedMode) {
                int frameLen = nextDataSize();
                runSrc = new byte[frameLen - GameUtils.dataPosition];
                GameUtils.readBytes(runSrc);
                runPos = 0;
            }
            int pixelCount = frameSizes[0] * frameSizes[1];
            // The whole strip of count frames is decoded at once; the spare byte lets
            // compressRow's look-ahead read one item past the last pixel.
            byte[] rowBuf = new byte[pixelCount * count + 1];
            int srcPos = decompressRow(runSrc, pixelCount * count, rowBuf, runPos, 0, null, bpp, attributes[2]);
            byte[] packed = new byte[(pixelCount >> 1) * 3 + 8];
            int writePos = 0;
            // Each frame is re-encoded on its own so drawFrameFlags can decode a single frame from
            // its offset in frameBytes.
            for (int i = 0; i < count; i++) {
                int header = compressRow(rowBuf, packed, pixelCount * i, 0, pixelCount, bpp);
                frameRowOffsets[frameIndex][i] = writePos;
                writePos += header;
                appendDataAll(frameIndex, packed, header);
                // The run list after the pixels is copied up to and including its -1 terminator
                // byte; its first byte is taken without testing.
                if (flags[7]) {
                    int runLen = 0;
                    do {
                        runLen++;
                    } while (runSrc[runLen + srcPos] != -1);
                    runLen++;
                    appendData(frameIndex, runSrc, srcPos, runLen);
                    srcPos += runLen;
                }
            }
            bytes = frameBytes[frameIndex];
            // Re-encoded data starts with a token and never with the raw marker, so it is decoded
            // in repeat mode 1.
            attributes[2] = 1;
            flags[9] = true;
        } else {
            int frameW = 0;
            int frameH = 0;
            // With the bounding flag, a 12-bit size pair read as three bytes comes before the
            // frame table and is stored after the per-frame pairs.
            if (attr7) {
                int wLo = GameUtils.readUnsignedByte();
                int hLo = GameUtils.readUnsignedByte();
                int hi = GameUtils.readUnsignedByte();
                frameW = wLo + ((hi & 0xf) << 8);
                frameH = hLo + ((hi & 0xf0) << 4);
                frameSizes = new short[(count << 1) + 2];
            } else {
                frameSizes = new short[count << 1];
            }
            flags[0] = false;
            short[] temp = new short[5];
            int idx = 0;
            int termAccum = 0;
            // Each frame record is five values: a 12-bit size pair and a 16-bit value added to a
            // running sum, stored after adding, so values 5 and 7 give offsets 5 and 12.
            for (int i = 0; i < count; i++) {
                GameUtils.readShortArray(temp);
                frameSizes[idx++] = (short) (temp[0] + ((temp[2] & 0xf) << 8));
                frameSizes[idx++] = (short) (temp[1] + ((temp[2] & 0xf0) << 4));
                termAccum += temp[3] + (temp[4] << 8);
                frameRowOffsets[frameIndex][i] = termAccum;
            }
            if (attr7) {
                frameSizes[idx++] = (short) frameW;
                frameSizes[idx] = (short) frameH;
            }
            // Remembered so draw-time decoding can address the pixels inside resourceCache without
            // reading this header again.
            frameDataOffsets[frameIndex] = (short) (GameUtils.dataPosition - frameStart);
            // Copy the pixel bytes out of the stream unless the resource is held in memory.
            if (!GameUtils.compressedMode || flags[9]) {
                frameBytes[frameIndex] = null;
                if (frameBytes[frameIndex] == null) {
                    int frameLen = nextDataSize();
                    bytes = new byte[frameLen - GameUtils.dataPosition];
                    GameUtils.readBytes(bytes);
                    // Cached sprites keep the copy; raw data (repeat mode 0) is first run-length
                    // encoded frame by frame into frameBytes, and the mode is switched to 1.
                    if (flags[2]) {
                        frameBytes[frameIndex] = bytes;
                        if (attributes[2] == 0) {
                            frameBytes[frameIndex] = null;
                            int writePos = 0;
                            for (int i = 0; i < count; i++) {
                                // Zero-area frames are skipped and keep the offset read from the
                                // header.
                                int pixelCount = frameSizes[i << 1] * frameSizes[1 + (i << 1)];
                                if (pixelCount == 0) {
                                    continue;
                                }
                                // Spare byte for compressRow's look-ahead, as above.
                                byte[] rowBuf = new byte[pixelCount + 1];
                                int consumed = decompressRow(bytes, pixelCount, rowBuf, frameRowOffsets[frameIndex][i],
                                        0, null, bpp, attributes[2]);
                                byte[] packed = new byte[(pixelCount >> 1) * 3 + 8];
                                int header = compressRow(rowBuf, packed, 0, 0, pixelCount, bpp);
                                frameRowOffsets[frameIndex][i] = writePos;
                                writePos += header;
                                appendDataAll(frameIndex, packed, header);
                                if (flags[7]) {
                                    int runLen = 0;
                                    do {
                                        runLen++;
                                    } while (bytes[runLen + consumed] != -1);
                                    runLen++;
                                    appendData(frameIndex, bytes, consumed, runLen);
                                }
                            }
                            bytes = frameBytes[frameIndex];
                            attributes[2] = 1;
                        }
                    }
                } else {
                    bytes = frameBytes[frameIndex];
                }
            } else {
                // In compressed mode the pixels are read in place; terminator becomes their
                // absolute start in resourceCache.
                terminator = frameDataOffsets[frameIndex] + frameStart;
                bytes = GameUtils.resourceCache;
            }
        }
        GameUtils.finishStream();
        // Cached sprites stop here and decode at draw time.
        if (flags[2]) {
            return;
        }
        // Uncached sprites decode every frame into its own array now.
        tiles = new short[count][];
        // Untransformed palette of the entry, looked up with attributes[11] as the hint; a slot
        // found by scan or newly filled is stored in attributes[6].
        short[] colors = buildTiles(false);
        if (pendingIndex >= 0) {
            attributes[6] = (short) pendingIndex;
        }
        for (int i = 0; i < count; i++) {
            int tileW = tileWidth(i);
            int tileH = tileHeight(i);
            int tileLen = tileW * tileH;
            // Frame start: its relative offset plus terminator, which is 0 for a copied buffer.
            int rowSrc = terminator + frameRowOffsets[frameIndex][i];
            int srcAfter = rowSrc;
            if (tileLen > 0) {
                tiles[i] = new short[tileLen];
                // srcAfter points past the pixels, where a secondary-colour run list starts when
                // flags[7] is set.
                srcAfter = decompressRow(bytes, tileLen, null, rowSrc, 0, tiles[i], bpp, attributes[2]);
            }
            int idx = 0;
            // 4-bit frames: map each nibble through the entry's remap table to a palette index.
            if (flags[8]) {
                for (int y = 0; y < tileH; y++) {
                    for (int x = 0; x < tileW; x++) {
                        tiles[i][idx] = GameUtils.unsignedByte(paletteTables[frameIndex][tiles[i][idx]]);
                        idx++;
                    }
                }
            }
            idx = 0;
            boolean showSecondary = true;
            int runCount = 0;
            // Replace indices by colours. With runs, the byte list gives alternating run lengths
            // starting in the primary state, and pixels in the secondary state lose the 0x1000 bit
            // that applyTransform tests. For runs 3, 2 the first three pixels keep the bit and the
            // next two lose it; a 0 length only flips the state.
            for (int y = 0; y < tileH; y++) {
                for (int x = 0; x < tileW; x++) {
                    short colorIdx = tiles[i][idx];
                    tiles[i][idx] = colors[colorIdx];
                    if (flags[7]) {
                        if (runCount != 255) {
                            while (runCount < 1) {
                                showSecondary = !showSecondary;
                                runCount = GameUtils.unsignedByte(bytes[srcAfter]);
                                srcAfter++;
                            }
                            runCount--;
                            if (showSecondary) {
                                tiles[i][idx] &= 0xefff;
                            }
                        }
                    }
                    idx++;
                }
            }
        }
    }

    /**
     * Builds a sprite for the entry with mode 0 and no cache slots.
     */
    static Sprite createFrame(int frameIndex) {
        return createFrameFull(frameIndex, 0, -1, -1);
    }

    /**
     * Builds with the given mode bits and no cache slots; mode bit 4 alone makes the sprite decode
     * on every draw into the scratch buffer.
     */
    static Sprite createFrameFlags(int frameIndex, int transMode) {
        return createFrameFull(frameIndex, transMode, -1, -1);
    }

    private static Sprite createFrameFull(int frameIndex, int tileCode, int cacheMode, int cacheSize) {
        return buildFrame(frameIndex, tileCode, cacheMode, cacheSize);
    }

    /**
     * Creates and decodes the sprite. cacheMode 0 to 79 forces draw-time decoding: 48 to 79
     * reserve cacheSize slots, and 24 to 47 reserve a quarter of that, at least one. cacheSize -1
     * means a quarter of the frame count, so 20 frames with mode 30 give 5, then 1 slot. Entries
     * whose type is -2 are left undecoded, giving a sprite with only frameIndex set. Any exception
     * is rethrown as a RuntimeException naming the entry.
     */
    private static Sprite buildFrame(int frameIndex, int tileCode, int cacheMode, int cacheSize) {
        GameUtils.runGc();
        Sprite sprite = new Sprite();
        try {
            sprite.flags[13] = false;
            sprite.attributes[3] = (short) cacheMode;
            sprite.attributes[1] = (short) tileCode;
            if ((tileCode & 4) > 0) {
                sprite.flags[2] = true;
            }
            boolean isTooLarge = GameUtils.getEntryType(frameIndex) == -2;
            sprite.frameIndex = frameIndex;
            boolean useSlot1 = false;
            boolean useSlot2 = false;
            if (cacheMode >= 0 && cacheMode < 80) {
                sprite.flags[2] = true;
                if (cacheMode >= 48) {
                    useSlot1 = true;
                } else if (cacheMode >= 24) {
                    useSlot2 = true;
                }
            }
            // Every sprite built here turns its frames into images in finish unless it decodes at
            // draw time.
            sprite.flags[4] = true;
            if (!isTooLarge) {
                sprite.decodeFrame();
                sprite.applyFlags(tileCode);
                if (cacheSize == -1) {
                    cacheSize = sprite.tileCount() >> 2;
                }
                if (useSlot1) {
                    sprite.reserveCache(cacheSize);
                }
                if (useSlot2) {
                    int slot2Size = cacheSize >> 2;
                    if (slot2Size < 1) {
                        slot2Size = 1;
                    }
                    sprite.reserveCache(slot2Size);
                }
                GameUtils.runGc();
                // Uncached sprites no longer need the remap table once tiles are built; a table
                // this sprite did not allocate is kept.
                if (!sprite.flags[2] && paletteOwned[sprite.frameIndex]) {
                    paletteTables[sprite.frameIndex] = null;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("sprite " + frameIndex + ": " + e); // not a half-built sprite
        }
        return sprite;
    }

    /**
     * Either image-backed slots or pixel slots sized for the largest frame.
     */
    private void allocCache(int size, boolean useImage) {
        if (useImage) {
            allocImages(size);
            return;
        }
        reserveCacheForMaxSize(size);
    }

    /**
     * Only sprites that decode at draw time get slots.
     */
    final void reserveCache(int size) {
        if (flags[2]) {
            allocCache(size, false);
        }
    }

    /**
     * Sizes every slot for the largest frame area so any frame fits; frames of 10x10 and 8x20 give
     * 160.
     */
    private void reserveCacheForMaxSize(int size) {
        int maxLen = 0;
        int frames = tileCount();
        for (int i = 0; i < frames; i++) {
            int w = tileWidth(i);
            int h = tileHeight(i);
            if (maxLen < w * h) {
                maxLen = w * h;
            }
        }
        setCacheSize(size, maxLen);
    }

    /**
     * Size 0 drops the cache, so findCacheSlot returns -1 and drawing uses the scratch buffer.
     */
    private void setCacheSize(int size, int maxLen) {
        if (size == 0) {
            cacheTable = null;
            attributes[4] = 0;
            images = null;
            GameUtils.runGc();
            return;
        }
        attributes[4] = (short) size;
        allocCacheTable(size, maxLen);
    }

    /**
     * Each slot holds maxLen pixels, one age word and a 10-value key; findCacheSlot takes an
     * unused slot before it evicts one.
     */
    private void allocCacheTable(int size, int maxLen) {
        cacheTable = new short[size][];
        for (int i = 0; i < size; i++) {
            cacheTable[i] = new short[maxLen + 10 + 1];
            // Mark cache slot as unused (no params yet).
            cacheTable[i][maxLen + 1] = -1;
        }
    }

    /**
     * Shares the other sprite's slot arrays and images by reference, so draws of either sprite
     * stamp and replace the same slots.
     */
    final void copyCacheFrom(Sprite other) {
        attributes[4] = other.attributes[4];
        cacheTable = other.cacheTable;
        images = other.images;
    }

    /**
     * A negative slot count marks image slots; their pixel part is empty and only the age and key
     * are kept.
     */
    private void allocImages(int size) {
        attributes[4] = (short) (0 - size);
        images = new Image[size];
        allocCacheTable(size, 0);
        flags[1] = true;
    }

    /**
     * Marks the sprite finished. For uncached sprites it sets the 0x1000 marker on every
     * non-transparent pixel. It then adds mirrored variants for mode bits 0x2000 (rows reversed),
     * 0x4000 (row order reversed) and 0x6000 (both) and runs queued type-5 effects. Finally it
     * turns every frame and variant into an Image and drops the pixel arrays.
     */
    final void finish() {
        flags[5] = true;
        if (flags[2]) {
            return;
        }
        if (!flags[2]) {
            short frameCount = attributes[0];
            for (int i = 0; i < frameCount; i++) {
                try {
                    // Zero-area frames have no array; the exception that raises is caught and the
                    // frame skipped.
                    for (int j = 0; j < tiles[i].length; j++) {
                        if (tiles[i][j] != 0) {
                            tiles[i][j] |= 0x1000;
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Variant blocks follow the base frames: with 6 frames and only 0x2000, attributes[8]
            // becomes 6 and attributes[10] becomes 12, because the 0x6000 test is met by either
            // bit, giving 18 slots.
            short mode = attributes[1];
            if (flags[4]) {
                int frameIdx = frameCount;
                if ((mode & 0x2000) > 0 || attributes[8] == -1) {
                    attributes[8] = (short) frameIdx;
                    frameIdx += frameCount;
                }
                if ((mode & 0x4000) > 0 || attributes[9] == -1) {
                    attributes[9] = (short) frameIdx;
                    frameIdx += frameCount;
                }
                if ((mode & 0x6000) > 0 || attributes[10] == -1) {
                    attributes[10] = (short) frameIdx;
                    frameIdx += frameCount;
                }
                short[][] resized = new short[frameIdx][];
                for (int i = 0; i < frameCount; i++) {
                    resized[i] = tiles[i];
                }
                tiles = resized;
                for (int i = 0; i < frameCount; i++) {
                    applyLayer(i, mode);
                }
                if (effects != null) {
                    for (int i = 0; i < effects.length; i++) {
                        // Type-5 effects build the variants of one more frame and are then
                        // removed.
                        if (effects[i] != null && effects[i][0] == 5) {
                            applyLayer(effects[i][1], effects[i][2]);
                            effects[i] = null;
                        }
                    }
                }
            }
        }
        if (flags[4]) {
            int frameCount = tileCount();
            // Slot i takes its size from frame i % frameCount; zero-area frames get a null image.
            int totalFrames = tiles.length;
            images = new Image[totalFrames];
            for (int i = 0; i < totalFrames; i++) {
                Image img = null;
                int frameIndex = i % frameCount;
                int frameH = tileHeight(frameIndex);
                int frameW = tileWidth(frameIndex);
                if (frameW > 0 && frameH > 0) {
                    img = toImage(tiles[i], frameW, frameH);
                    tiles[i] = null;
                    GameUtils.runGc();
                }
                images[i] = img;
            }
            tiles = null;
            GameUtils.runGc();
        }
    }

    /**
     * Builds the variants of one frame into its position in each block; the 0x6000 block holds the
     * frame with both reversals.
     */
    private void applyLayer(int srcIndex, int mode) {
        int w = tileWidth(srcIndex);
        int h = tileHeight(srcIndex);
        if ((mode & 0x2000) > 0) {
            tiles[attributes[8] + srcIndex] = rotateTiles(tiles[srcIndex], w, h);
        }
        if ((mode & 0x4000) > 0) {
            tiles[attributes[9] + srcIndex] = flipTiles(tiles[srcIndex], w, h);
        }
        if ((mode & 0x6000) > 0) {
            short[] rotated = rotateTiles(tiles[srcIndex], w, h);
            tiles[attributes[10] + srcIndex] = flipTiles(rotated, w, h);
        }
    }

    /**
     * Reverses each row, a left-right mirror: a 3-wide row a b c becomes c b a.
     */
    private static short[] rotateTiles(short[] src, int w, int h) {
        short[] out = new short[w * h];
        int rowStart = 0;
        for (int y = 0; y < h; y++) {
            int a = rowStart;
            int b = rowStart + w - 1;
            for (int x = 0; x < w; x++) {
                out[b--] = src[a++];
            }
            rowStart += w;
        }
        return out;
    }

    /**
     * Reverses the order of rows, an up-down mirror.
     */
    private static short[] flipTiles(short[] src, int w, int h) {
        short[] out = new short[w * h];
        int a = 0;
        int b = w * h - w;
        for (int y = 0; y < h; y++) {
            int c = a;
            int d = b;
            for (int x = 0; x < w; x++) {
                out[d++] = src[c++];
            }
            b -= w;
            a += w;
        }
        return out;
    }

    /**
     * Mode bit 0x10 switches this sprite to the colour-matrix form of blendPixel. Cached sprites
     * store the arguments for draw-time palette decoding; others recolour their tiles now.
     */
    final void setTransform(int a, int b, int c, int d, int mode) {
        if ((mode & 0x10) > 0) {
            attributes[1] |= 0x10;
        }
        if (flags[2]) {
            transform = new int[] { a, b, c, d };
            return;
        }
        applyTransform(a, b, c, d);
    }

    /**
     * Recolours only pixels carrying the 0x1000 marker, so transparent and secondary-run pixels
     * keep their values.
     */
    private void applyTransform(int a, int b, int c, int d) {
        int frameCount = tileCount();
        for (int frame = 0; frame < frameCount; frame++) {
            if (tiles[frame] != null) {
                int len = tiles[frame].length;
                for (int i = 0; i < len; i++) {
                    if ((tiles[frame][i] & 0x1000) != 0) {
                        tiles[frame][i] = blendPixel(tiles[frame][i], attributes[1], a, b, c, d);
                    }
                }
            }
        }
    }

    /**
     * Returns a pixel with 4 bits per channel and alpha in bits 12 to 15. Mode 0x80 ignores the
     * pixel and returns the constant colour a, b, c with alpha d, each shifted right by 4 and held
     * to 15, so 160 gives 10 and 256 gives 15. Otherwise the default form scales red, green and
     * blue by a, b and c over 256, and alpha by d, so 256 keeps a channel unchanged: red 10 with a
     * = 128 gives 1280 >> 8 = 5.
     */
    private static short blendPixel(short pixel, int mode, int a, int b, int c, int d) {
        int r;
        int g;
        int bb;
        int alpha;
        if ((mode & 0x80) != 0) {
            r = (byte) (a >> 4);
            g = (byte) (b >> 4);
            bb = (byte) (c >> 4);
            alpha = (byte) (d >> 4);
            if (r > 15) {
                r = 15;
            }
            if (g > 15) {
                g = 15;
            }
            if (bb > 15) {
                bb = 15;
            }
            if (alpha > 15) {
                alpha = 15;
            }
            alpha <<= 8;
        } else {
            int src = GameUtils.unsignedShort(pixel);
            int bluePart = src & 0xf;
            int greenPart = (src >> 4) & 0xf;
            int redPart = (src >> 8) & 0xf;
            int alphaPart = (src >> 12) & 0xf;
            if ((mode & 0x10) == 0) {
                int redScaled = redPart * a;
                if (redScaled > 3840) {
                    redScaled = 3840;
                }
                int greenScaled = greenPart * b;
                if (greenScaled > 3840) {
                    greenScaled = 3840;
                }
                int blueScaled = bluePart * c;
                if (blueScaled > 3840) {
                    blueScaled = 3840;
                }
                r = redScaled >> 8;
                g = greenScaled >> 8;
                bb = blueScaled >> 8;
            } else {
                // Colour matrix: each argument packs a per-row offset (bits 25..28),
                // an invert flag (bit 24) and three 8-bit weights.
                int redFactor = redPart + (a >> 25 & 0xf);
                int greenFactor = greenPart + (b >> 25 & 0xf);
                int blueFactor = bluePart + (c >> 25 & 0xf);
                // Argument a carries input red, b input green and c input blue. Their bits 16 to
                // 23 weight the output red, bits 8 to 15 the output green and bits 0 to 7 the
                // output blue, and bit 24 of a, b and c inverts output red, green and blue. A
                // factor of 15 with weight 32 reaches the cap of 480, giving 15.
                int sum = redFactor * (a >> 16 & 0xff) + greenFactor * (b >> 16 & 0xff)
                        + blueFactor * (c >> 16 & 0xff);
                if (sum > 480) {
                    sum = 480;
                }
                r = sum >> 5;
                if ((a & 0x1000000) > 0) {
                    r = 15 - r;
                }
                sum = redFactor * (a >> 8 & 0xff) + greenFactor * (b >> 8 & 0xff) + blueFactor * (c >> 8 & 0xff);
                if (sum > 480) {
                    sum = 480;
                }
                g = sum >> 5;
                if ((b & 0x1000000) > 0) {
                    g = 15 - g;
                }
                sum = redFactor * (a & 0xff) + greenFactor * (b & 0xff) + blueFactor * (c & 0xff);
                if (sum > 480) {
                    sum = 480;
                }
                bb = sum >> 5;
                if ((c & 0x1000000) > 0) {
                    bb = 15 - bb;
                }
            }
            alpha = alphaPart * d;
        }
        if (alpha > 3840) {
            alpha = 3840;
        }
        int alphaBits = alpha >> 8;
        // A visible alpha is forced odd so the 0x1000 bit that applyTransform tests stays set;
        // alpha 2 becomes 3.
        if (alphaBits > 0) {
            alphaBits |= 1;
        }
        return GameUtils.toShort((alphaBits << 12) + (r << 8) + (g << 4) + bb);
    }

    /**
     * Applies build-mode bits to all frames; 16384 stands for every tile.
     */
    private void applyFlags(int flags) {
        applyFlagsTo(flags, 16384);
    }

    /**
     * Cached sprites queue the bits as a type-1 effect for each draw; others change their tiles
     * now.
     */
    private void applyFlagsTo(int flags, int tile) {
        if (this.flags[2]) {
            short[] effect = new short[3];
            effect[0] = 1;
            effect[1] = (short) tile;
            effect[2] = (short) flags;
            addEffect(effect);
            return;
        }
        int start = tile;
        int end = tile;
        if (tile == 16384) {
            start = 0;
            end = tileCount() - 1;
        }
        for (int idx = start; idx <= end; idx++) {
            applyFlipToFrame(flags, idx, tiles[idx]);
        }
    }

    /**
     * Bit 0x100 clears pixels where x+y is odd, 0x200 mirrors each row in place and 0x400 swaps
     * rows top to bottom; with an odd width or height the middle column or row stays put.
     */
    private void applyFlipToFrame(int flags, int tileIndex, short[] pixels) {
        int h = tileHeight(tileIndex);
        int w = tileWidth(tileIndex);
        boolean flipH = false;
        boolean flipV = false;
        if ((flags & 0x200) > 0) {
            flipH = true;
        }
        if ((flags & 0x400) > 0) {
            flipV = true;
        }
        if ((flags & 0x100) > 0) {
            // Checkerboard: clear every other pixel.
            int idx = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((x + y & 1) == 1) {
                        pixels[idx] = 0;
                    }
                    idx++;
                }
            }
        }
        if (flipH) {
            int rowStart = 0;
            int half = w >> 1;
            for (int y = 0; y < h; y++) {
                int c = rowStart;
                int d = rowStart + w - 1;
                for (int x = 0; x < half; x++) {
                    short t = pixels[c];
                    pixels[c] = pixels[d];
                    pixels[d] = t;
                    c++;
                    d--;
                }
                rowStart += w;
            }
        }
        if (flipV) {
            // Row y starts at c and its partner row at baseIdx - c, so rows 0 and h-1 swap first.
            int baseIdx = w * (h - 1);
            for (int x = 0; x < w; x++) {
                int c = 0;
                for (int y = 0; y < h >> 1; y++) {
                    short t = pixels[c + x];
                    pixels[c + x] = pixels[x + baseIdx - c];
                    pixels[x + baseIdx - c] = t;
                    c += w;
                }
            }
        }
    }

    /**
     * True when frameSizes holds more than the per-frame pairs plus the bounding pair.
     */
    private boolean hasExtraSize() {
        int extra = 2;
        if (!flags[0]) {
            extra = attributes[0] << 1;
        }
        if (flags[12]) {
            extra += 2;
        }
        return frameSizes.length > extra;
    }

    /**
     * Copies the pair mirrored from the end of frameSizes, in reversed order, over the tile's
     * pair.
     */
    private void mirrorSize(int frameIndex) {
        int idx = 0;
        if (!flags[0]) {
            idx = frameIndex << 1;
        }
        frameSizes[idx] = frameSizes[frameSizes.length - 1 - idx];
        frameSizes[idx + 1] = frameSizes[frameSizes.length - 2 - idx];
    }

    /**
     * A w or h of -1 is derived as an 8.8 fixed-point scale of the tile size, so sx 512 on a
     * 10-wide tile gives 20; the pixel array is returned as given.
     */
    private short[] adjustTiles(int w, int h, int sx, int sy, int tile, short[] pixels) {
        int origH = tileHeight(tile);
        int origW = tileWidth(tile);
        if (w == -1) {
            w = sx * origW >> 8;
        }
        if (h == -1) {
            h = sy * origH >> 8;
        }
        if (w == origW && h == origH) {
            return pixels;
        }
        return pixels;
    }

    /**
     * Draws tile 0.
     */
    final void drawFrame(Graphics g, int x, int y, int flags) {
        drawFrameFlags(g, x, y, 0, flags);
    }

    /**
     * Restores the clip rectangle to the full size set by setClipSize.
     */
    static void resetClip() {
        clipLeft = 0;
        clipTop = 0;
        clipRight = clipWidth;
        clipBottom = clipHeight;
    }

    /**
     * Only records the size; resetClip applies it.
     */
    static void setClipSize(int width, int height) {
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Draws one tile with anchor, offset and orientation taken from tileCode and the sprite's own
     * mode bits. Anchor bits: 1 centres and 8 right-aligns horizontally, 2 centres and 0x20
     * bottom-aligns vertically. Bits 0x200 and 0x400 mirror, 0x800 mirrors both ways and 0x1000
     * swaps axes. The tile is skipped when it lies outside the clip rectangle unless 0x8000 is
     * set, and bit 0x40000000 ignores the stored offsets.
     */
    final void drawFrameFlags(Graphics g, int x, int y, int tile, int tileCode) {
        if (tileWidth(tile) * tileHeight(tile) == 0) {
            return;
        }
        int offsetX = x;
        int offsetY = y;
        short[] pixels = null;
        Image image = null;
        // Whether to render via a cached Image instead of plotting pixels.
        boolean useImage = false;
        // w and h are the bounding size when flags[12] is set, else the tile's own size; anchoring
        // uses them.
        int w = widthAt(tile);
        int h = heightAt(tile);
        if ((tileCode & 0x2b) > 0) {
            if ((tileCode & 1) > 0) {
                offsetX -= w >> 1;
            } else if ((tileCode & 8) > 0) {
                offsetX -= w;
            }
            if ((tileCode & 2) > 0) {
                offsetY -= h >> 1;
            } else if ((tileCode & 0x20) > 0) {
                offsetY -= h;
            }
        }
        // Offset record index: 0 for a single shared offset, or the tile number for per-frame
        // offsets, which wins.
        int effectType = -1;
        if (flags[11]) {
            effectType = 0;
        }
        if (flags[10]) {
            effectType = tile;
        }
        if ((tileCode & 0x40000000) == 0 && effectType >= 0) {
            int dx;
            int dy;
            if (flags[6]) {
                // Three-byte records hold two 12-bit values whose upper nibbles share the third
                // byte, read as signed: bytes 0xFE, 0x01, 0x0F give dx 4094 - 4096 = -2 and dy 1.
                int off = effectType * 3;
                short a = GameUtils.unsignedByte(alphaData[frameIndex][off++]);
                short b = GameUtils.unsignedByte(alphaData[frameIndex][off++]);
                short hi = GameUtils.unsignedByte(alphaData[frameIndex][off]);
                dx = a + ((hi & 0xf) << 8);
                dy = b + ((hi & 0xf0) << 4);
                if (dx > 2047) {
                    dx -= 4096;
                }
                if (dy > 2047) {
                    dy -= 4096;
                }
            } else {
                // Two-byte records are signed bytes.
                int off = effectType << 1;
                dx = alphaData[frameIndex][off++];
                dy = alphaData[frameIndex][off];
            }
            boolean flipX = false;
            boolean flipY = false;
            boolean swap = false;
            if ((tileCode & 0x1000) > 0) {
                swap = true;
            }
            if ((tileCode & 0x200) > 0) {
                flipX = true;
            }
            if ((tileCode & 0x400) > 0) {
                flipY = true;
            }
            if ((tileCode & 0x800) > 0) {
                flipX = !flipX;
                flipY = !flipY;
            }
            // The sprite's own mode bits toggle the caller's, so mirroring twice cancels.
            short renderFlags = attributes[1];
            if ((renderFlags & 0x1000) > 0) {
                swap = !swap;
            }
            if ((renderFlags & 0x200) > 0) {
                flipX = !flipX;
            }
            if ((renderFlags & 0x400) > 0) {
                flipY = !flipY;
            }
            if ((renderFlags & 0x800) > 0) {
                flipX = !flipX;
                flipY = !flipY;
            }
            // An axis swap also flips vertically before the offsets are swapped.
            if (swap) {
                flipY = !flipY;
            }
            // Mirrored offsets reflect the tile inside the bounding box, or about the anchor
            // without one: bounding width 32, tile width 10 and dx 4 give 18, while without a box
            // dx 4 becomes -14.
            if (flags[12]) {
                if (flipX) {
                    dx = w - tileWidth(tile) - dx;
                }
                if (flipY) {
                    dy = h - tileHeight(tile) - dy;
                }
            } else {
                if (flipX) {
                    dx = 0 - tileWidth(tile) - dx;
                }
                if (flipY) {
                    dy = 0 - tileHeight(tile) - dy;
                }
            }
            if (swap) {
                int t = dy;
                dy = dx;
                dx = t;
            }
            offsetX += dx;
            offsetY += dy;
        }
        // Rejects tiles lying wholly outside the clip rectangle; partial overlap is still drawn.
        if ((tileCode & 0x8000) == 0) {
            if (offsetX + w <= clipLeft) {
                return;
            }
            if (offsetY + h <= clipTop) {
                return;
            }
            if (offsetX >= clipRight) {
                return;
            }
            if (offsetY >= clipBottom) {
                return;
            }
        }
        if (flags[2]) {
            int frameLen = -1;
            // Orientation bits are taken out of the cache key, so one decoded slot serves every
            // orientation; drawPixels applies them when plotting.
            int mode = tileCode & ~0x1e00;
            // keep is -1 only when the sprite has no slots; the shared scratch buffer is then
            // decoded into.
            int keep = findCacheSlot(mode, tile);
            if (keep == -1) {
                if (hasExtraSize()) {
                    mirrorSize(tile);
                }
                dirty = true;
                pixels = ensureScratch(frameLen = tileWidth(tile) * tileHeight(tile));
            } else if (flags[1]) {
                useImage = true;
            } else {
                pixels = cacheTable[keep];
            }
            if (dirty) {
                if (hasExtraSize()) {
                    mirrorSize(tile);
                }
                if (useImage) {
                    pixels = ensureScratch(tileWidth(tile) * tileHeight(tile));
                }
                int rowBytes = 0;
                // 4-bit data needs the remap table; if it was freed, nothing is drawn.
                if (flags[8]) {
                    if (paletteTables[frameIndex] == null) {
                        return;
                    }
                    rowBytes = 1;
                }
                if (frameLen == -1) {
                    frameLen = tileWidth(tile) * tileHeight(tile);
                }
                byte[] src;
                int srcPos;
                // Source: frameBytes, except in compressed mode (or with flags[13]) without
                // flags[9], which reads in place from resourceCache at the entry offset plus data
                // offset plus frame offset. Missing frameBytes means nothing is drawn.
                if (GameUtils.compressedMode || flags[13]) {
                    if (!flags[9]) {
                        src = GameUtils.resourceCache;
                        srcPos = GameUtils.offsets[frameIndex];
                        srcPos += frameRowOffsets[frameIndex][tile] + frameDataOffsets[frameIndex];
                    } else {
                        if (frameBytes[frameIndex] == null) {
                            return;
                        }
                        src = frameBytes[frameIndex];
                        srcPos = frameRowOffsets[frameIndex][tile];
                    }
                } else {
                    if (frameBytes[frameIndex] == null) {
                        return;
                    }
                    src = frameBytes[frameIndex];
                    srcPos = frameRowOffsets[frameIndex][tile];
                }
                // srcPos now points past the pixels, at the run list used by flags[7].
                srcPos = decompressRow(src, frameLen, null, srcPos, 0, pixels, rowBytes, attributes[2]);
                // The primary palette includes the transform; with runs, a second untransformed
                // palette colours the secondary runs. Each slot found becomes the hint for the
                // next lookup.
                short[] colors = buildTiles(true);
                if (pendingIndex >= 0) {
                    attributes[6] = (short) pendingIndex;
                }
                short[] colorsSecondary = null;
                if (flags[7]) {
                    colorsSecondary = buildTiles(false);
                    if (pendingIndex >= 0) {
                        attributes[11] = (short) pendingIndex;
                    }
                }
                int tileW = tileWidth(tile);
                int tileH = tileHeight(tile);
                int idx = 0;
                int repeat = 0;
                boolean altColors = true;
                if (flags[8]) {
                    for (int yy = 0; yy < tileH; yy++) {
                        for (int xx = 0; xx < tileW; xx++) {
                            short colorIdx = pixels[idx];
                            pixels[idx] = GameUtils.unsignedByte(paletteTables[frameIndex][colorIdx]);
                            idx++;
                        }
                    }
                }
                idx = 0;
                // Same alternating run walk as in decodeFrame, but secondary pixels take the
                // untransformed colour instead of losing a marker bit.
                for (int yy = 0; yy < tileH; yy++) {
                    for (int xx = 0; xx < tileW; xx++) {
                        short colorIdx = pixels[idx];
                        pixels[idx] = colors[colorIdx];
                        if (flags[7]) {
                            if (repeat != 255) {
                                while (repeat < 1) {
                                    altColors = !altColors;
                                    repeat = GameUtils.unsignedByte(src[srcPos]);
                                    srcPos++;
                                }
                                repeat--;
                                if (altColors) {
                                    pixels[idx] = colorsSecondary[colorIdx];
                                }
                            }
                        }
                        idx++;
                    }
                }
                // Queued effects: type 1 reapplies flip bits for every tile (16384) or this tile,
                // and type 3 rescales.
                if (effects != null) {
                    for (idx = 0; idx < effects.length; idx++) {
                        short[] eff;
                        if ((eff = effects[idx]) == null) {
                            continue;
                        }
                        if (eff[0] == 1) {
                            if (eff[1] != 16384 && eff[1] != tile) {
                                continue;
                            }
                            applyFlipToFrame(eff[2], tile, pixels);
                            continue;
                        }
                        if (eff[0] != 3) {
                            continue;
                        }
                        if (eff[1] != 16384 && eff[1] != tile) {
                            continue;
                        }
                        short pixelW = eff[2];
                        short pixelH = eff[3];
                        // Scale effects reload the tile's size pair before rescaling.
                        mirrorSize(tile);
                        pixels = adjustTiles(-1, -1, pixelW, pixelH, tile, pixels);
                    }
                }
                // Only the checkerboard bit can remain in mode here, since the mirror bits were
                // masked out above.
                applyFlipToFrame(mode, tile, pixels);
                if (useImage) {
                    // A new mutable Image of the tile's size is stored in the slot.
                    images[keep] = Image.createImage(tileWidth(tile), tileHeight(tile));
                }
            }
            if (useImage) {
                image = images[keep];
            }
        } else if (flags[4] && (tileCode & 0x40000000) == 0) {
            // Finished uncached sprites draw a prebuilt image; mirror bits select a variant block
            // through getEffectOffset, falling back to the base frame when that slot is out of
            // range or empty.
            useImage = true;
            image = images[tile];
            boolean skipEffect = true;
            int effectAdd = getEffectOffset(tileCode);
            int imageIndex = effectAdd + tile;
            if (imageIndex < images.length && images[imageIndex] != null) {
                image = images[imageIndex];
                skipEffect = false;
            }
            if (skipEffect) {
                image = images[tile];
            }
        } else {
            pixels = tiles[tile];
        }
        // Images are drawn with their top-left at the offset (20 is TOP|LEFT); pixel arrays are
        // plotted one pixel at a time.
        if (useImage) {
            if (image != null) {
                g.drawImage(image, offsetX, offsetY, 20);
                return;
            }
        } else if (pixels != null) {
            int drawW = tileWidth(tile);
            drawPixels(g, pixels, 0, drawW, offsetX, offsetY, drawW, tileHeight(tile), tileCode);
        }
    }

    /**
     * Maps mirror bits to a variant block start: 0x200 to attributes[8], 0x400 to attributes[9],
     * both to attributes[10]; no mirror bits give 0.
     */
    private int getEffectOffset(int flags) {
        short effectAdd = 0;
        if ((flags & 0x600) != 0) {
            effectAdd = attributes[((flags & 0x600) >> 9) + 7];
        }
        return effectAdd;
    }

    /**
     * Returns the slot whose stored key equals this draw's fillParams key, else the first unused
     * slot, else the slot whose age word lags the clock in attributes[7] the most. The slot is
     * stamped with the clock and key, and dirty is false only on a match. A negative lag means the
     * short clock has wrapped; 65536 is added, and afterwards every age is quartered.
     */
    private int findCacheSlot(int flags, int tile) {
        int len = 0;
        if (cacheTable != null) {
            len = cacheTable[0].length - 1 - 10;
        }
        dirty = true;
        int keep = -1;
        if (attributes[4] != 0) {
            short[] params = fillParams(flags, tile);
            int cacheCount = attributes[4];
            if (cacheCount < 0) {
                cacheCount = 0 - cacheCount;
            }
            // The clock advances on every lookup, hit or miss.
            attributes[7]++;
            for (int i = 0; i < cacheCount && keep == -1; i++) {
                if (matchesCache(params, cacheTable[i], len)) {
                    keep = i;
                }
            }
            boolean aged = false;
            if (keep > -1) {
                dirty = false;
            } else {
                dirty = true;
                int oldest = 0;
                int age = 0;
                for (int i = 0; i < cacheCount && keep == -1; i++) {
                    if (keep < 0) {
                        short used = cacheTable[i][len + 1];
                        if (used == -1) {
                            keep = i;
                        } else {
                            // Age lag: clock 100 and stamp 40 give 60; stamp 32000 after the clock
                            // wrapped to -32000 gives -64000, corrected to 1536.
                            int newAge = attributes[7] - (cacheTable[i][len] & 0x7fff);
                            if (newAge < 0) {
                                aged = true;
                                newAge += 65536;
                            }
                            if (newAge > age) {
                                age = newAge;
                                oldest = i;
                            }
                        }
                    }
                }
                if (keep < 0) {
                    keep = oldest;
                }
            }
            // The chosen slot, hit or not, is stamped with the clock and this draw's key, so on a
            // miss the caller must decode into it.
            cacheTable[keep][len] = attributes[7];
            System.arraycopy(params, 0, cacheTable[keep], len + 1, 10);
            if (aged) {
                for (int i = 0; i < cacheTable.length; i++) {
                    cacheTable[i][len] = (short) (cacheTable[i][len] >> 2 & 0x3fff);
                }
            }
        }
        return keep;
    }

    /**
     * Compares the 10 key values stored after the age word; a null array never matches.
     */
    private static boolean matchesCache(short[] params, short[] entry, int len) {
        if (params != null && entry != null) {
            for (int i = 0; i < 10; i++) {
                if (entry[len + 1 + i] != params[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Key values: 0 a quarter of the fourth colour argument, 1 the low 16 bits of the tile's data
     * offset, 2 the draw flags, 3 attributes[5], 4 to 9 the colour arguments, split into two
     * halves each for the matrix form or quartered otherwise.
     */
    private short[] fillParams(int flags, int tile) {
        int offset = frameRowOffsets[frameIndex][tile];
        paramBuffer[0] = 0;
        paramBuffer[1] = (short) (offset & 0xffff);
        paramBuffer[2] = (short) flags;
        paramBuffer[3] = attributes[5];
        if (transform != null) {
            paramBuffer[0] = (short) (transform[3] >> 2 & 0x7fff);
            if ((attributes[1] & 0x10) > 0) {
                paramBuffer[4] = (short) transform[0];
                paramBuffer[5] = (short) (transform[0] >> 16);
                paramBuffer[6] = (short) transform[1];
                paramBuffer[7] = (short) (transform[1] >> 16);
                paramBuffer[8] = (short) transform[2];
                paramBuffer[9] = (short) (transform[2] >> 16);
            } else {
                paramBuffer[4] = (short) (transform[0] >> 2);
                paramBuffer[5] = (short) (transform[1] >> 2);
                paramBuffer[6] = (short) (transform[2] >> 2);
            }
        }
        return paramBuffer;
    }

    /**
     * Grows the shared buffer only when it is too short.
     */
    private static short[] ensureScratch(int len) {
        boolean needAlloc = false;
        if (scratchBuffer == null) {
            needAlloc = true;
        } else if (scratchSize < len) {
            needAlloc = true;
        }
        if (needAlloc) {
            scratchBuffer = new short[len];
            scratchSize = len;
        }
        return scratchBuffer;
    }

    final void clearEffects() {
        effects = null;
    }

    /**
     * Grows the list by one and appends, so effects run in the order added.
     */
    private void addEffect(short[] eff) {
        int count = 0;
        if (effects == null) {
            effects = new short[1][];
        } else {
            count = effects.length;
            short[][] resized = new short[count + 1][];
            System.arraycopy(effects, 0, resized, 0, count);
            effects = resized;
            GameUtils.runGc();
        }
        effects[count] = eff;
    }

    /**
     * Returns the palette named by this entry's palette number, with the stored colour arguments
     * when withTransform is set and a transform exists, else with the neutral value 256. The hint
     * is attributes[6] for the transformed lookup and attributes[11] for the plain one.
     */
    private short[] buildTiles(boolean withTransform) {
        pendingIndex = -1;
        int c1 = 256;
        int c2 = 256;
        int c3 = 256;
        int c4 = 256;
        short sourceIndex = attributes[11];
        int colorFlags = 0;
        if (withTransform) {
            sourceIndex = attributes[6];
            if (transform != null) {
                c1 = transform[0];
                c2 = transform[1];
                c3 = transform[2];
                c4 = transform[3];
                sourceIndex = attributes[6];
                colorFlags = attributes[1] & 0x10;
            }
        }
        return decodeColors(GameUtils.entryTypes[frameIndex], c1, c2, c3, c4, sourceIndex, colorFlags);
    }

    /**
     * Tries the hinted slot first, then scans all 256; a hit refreshes the slot's age. Only a scan
     * hit sets pendingIndex.
     */
    private static short[] findCached(int mode, int frameIndex, int c1, int c2, int c3, int c4,
            int colorFlags) {
        if (mode >= 0 && matchesEntry(mode, frameIndex, c1, c2, c3, c4, colorFlags)) {
            paletteAges[mode][0] = nextAge();
            return paletteCache[mode];
        }
        for (int i = 0; i < 256; i++) {
            if (matchesEntry(i, frameIndex, c1, c2, c3, c4, colorFlags)) {
                pendingIndex = i;
                paletteAges[i][0] = nextAge();
                return paletteCache[i];
            }
        }
        return null;
    }

    /**
     * Returns the cached palette for these arguments or decodes one. Index 0 is transparent 0, and
     * each stored word puts red in bits 1 to 4, green in bits 6 to 9 and blue in bits 11 to 14.
     * Subtracting 4096 from a value below 4096 sets the alpha nibble to 15 as a short, so 0x0ABC
     * becomes 0xFABC. Non-neutral arguments pass each colour through blendPixel. The new palette
     * goes to the last empty slot, or when none is empty to the first slot with the smallest age.
     */
    static short[] decodeColors(int frameIndex, int c1, int c2, int c3, int c4, int mode,
            int colorFlags) {
        short[] colors;
        if ((colors = findCached(mode, frameIndex, c1, c2, c3, c4, colorFlags)) != null) {
            return colors;
        }
        int off = 0;
        byte[] src = null;
        if (GameUtils.compressedMode) {
            // In compressed mode the colours are read in place at the palette's offset; otherwise
            // they are read from the stream.
            off = frameOffsets[frameIndex];
            src = GameUtils.resourceCache;
        }
        if (src == null) {
            src = readFrameBytes(frameIndex);
            off = 0;
        }
        int count = GameUtils.unsignedByte(frameCodes[frameIndex]) + 1;
        colors = new short[count];
        colors[0] = 0;
        // Each colour is a little-endian 16-bit word with three 4-bit channels.
        if (c1 != 256 || c2 != 256 || c3 != 256 || c4 != 256 || colorFlags > 0) {
            for (int i = 1; i < count; i++) {
                short a = GameUtils.unsignedByte(src[off++]);
                int xx = a + (GameUtils.unsignedByte(src[off++]) << 8);
                short color = (short) ((xx >> 11 & 0xf) + ((xx >> 6 & 0xf) << 4) + ((xx >> 1 & 0xf) << 8)
                        - 4096);
                colors[i] = blendPixel(color, colorFlags, c1, c2, c3, c4);
            }
        } else {
            for (int i = 1; i < count; i++) {
                short a = GameUtils.unsignedByte(src[off++]);
                int xx = a + (GameUtils.unsignedByte(src[off++]) << 8);
                short color = (short) ((xx >> 11 & 0xf) + ((xx >> 6 & 0xf) << 4) + ((xx >> 1 & 0xf) << 8)
                        - 4096);
                colors[i] = GameUtils.toShort(color);
            }
        }
        int useIdx = 0;
        int oldest = 2147483647;
        for (int i = 0; i < 256; i++) {
            boolean empty = false;
            if (paletteAges[i] == null) {
                empty = true;
                oldest = -2147483647;
            } else if (paletteAges[i][0] < oldest) {
                empty = true;
                oldest = paletteAges[i][0];
            }
            if (empty) {
                useIdx = i;
            }
        }
        if (paletteAges[useIdx] == null) {
            paletteAges[useIdx] = new int[6];
        }
        paletteAges[useIdx][0] = nextAge();
        paletteAges[useIdx][5] = frameIndex;
        paletteAges[useIdx][1] = c1;
        paletteAges[useIdx][2] = c2;
        paletteAges[useIdx][3] = c3;
        int extraFlags = 0;
        if ((colorFlags & 0x10) != 0) {
            extraFlags = -128;
        }
        // The fourth argument is kept only to 7 bits, with the matrix flag as the sign bit, so 256
        // and 259 share a slot (both give 32).
        paletteAges[useIdx][4] = (byte) (extraFlags + (c4 >> 3 & 0x7f));
        paletteCache[useIdx] = colors;
        pendingIndex = useIdx;
        return colors;
    }

    /**
     * Reads (size + 1) * 3 bytes from the palette's offset, then ends the stream read.
     */
    private static byte[] readFrameBytes(int idx) {
        GameUtils.seekTo(frameOffsets[idx]);
        byte[] buf = new byte[(GameUtils.unsignedByte(frameCodes[idx]) + 1) * 3];
        GameUtils.readBytes(buf);
        GameUtils.finishStream();
        return buf;
    }

    /**
     * A slot matches when its palette number and first three arguments are equal and its reduced
     * fourth argument with the matrix flag agrees.
     */
    private static boolean matchesEntry(int idx, int frameIndex, int c1, int c2, int c3, int c4,
            int colorFlags) {
        if (paletteCache == null) {
            return false;
        }
        if (paletteCache.length <= idx) {
            return false;
        }
        int[] ent;
        if ((ent = paletteAges[idx]) == null) {
            return false;
        }
        if (ent[5] != frameIndex) {
            return false;
        }
        if (ent[1] != c1) {
            return false;
        }
        if (ent[2] != c2) {
            return false;
        }
        if (ent[3] != c3) {
            return false;
        }
        int extraFlags = 0;
        if ((colorFlags & 0x10) != 0) {
            extraFlags = -128;
        }
        if (ent[4] != (byte) (extraFlags + (c4 >> 3 & 0x7f))) {
            return false;
        }
        return true;
    }

    /**
     * Ages fit in a byte: when the counter reaches 127, every stored age is quartered and the
     * counter restarts at 32, so entries stamped afterwards stay newer; age 127 becomes 31.
     */
    private static byte nextAge() {
        if (ageCounter >= 127) {
            for (int i = 0; i < 256; i++) {
                if (paletteAges[i] != null) {
                    paletteAges[i][0] >>= 2;
                }
            }
            ageCounter = 32;
        } else {
            ageCounter++;
        }
        return ageCounter;
    }

    /**
     * Widest frame, or 0 for a sprite with no frames.
     */
    final int maxWidth() {
        int frameCount = tileCount();
        int max = 0;
        for (int i = 0; i < frameCount; i++) {
            if (max < tileWidth(i)) {
                max = tileWidth(i);
            }
        }
        return max;
    }

    final int maxHeight() {
        int frameCount = tileCount();
        int max = 0;
        for (int i = 0; i < frameCount; i++) {
            if (max < tileHeight(i)) {
                max = tileHeight(i);
            }
        }
        return max;
    }

    private int defaultWidth() {
        return widthAt(0);
    }

    private int defaultHeight() {
        return heightAt(0);
    }

    /**
     * With a bounding size, every tile reports the bounding pair stored after the per-frame pairs.
     */
    private int widthAt(int frameIndex) {
        if (flags[12]) {
            return frameSizes[attributes[0] << 1];
        }
        return tileWidth(frameIndex);
    }

    private int heightAt(int frameIndex) {
        if (flags[12]) {
            return frameSizes[(attributes[0] << 1) + 1];
        }
        return tileHeight(frameIndex);
    }

    /**
     * Shared-size sprites hold one pair for all frames.
     */
    private int tileWidth(int frameIndex) {
        if (flags[0]) {
            return frameSizes[0];
        }
        return frameSizes[frameIndex << 1];
    }

    private int tileHeight(int frameIndex) {
        if (flags[0]) {
            return frameSizes[1];
        }
        return frameSizes[(frameIndex << 1) + 1];
    }

    private int tileCount() {
        return attributes[0];
    }

    /**
     * End of this entry's bytes: the next entry's offset, or the data length for the last entry.
     */
    private int nextDataSize() {
        if (frameIndex >= GameUtils.entryCount - 1) {
            return GameUtils.dataLength;
        }
        return GameUtils.offsets[frameIndex + 1];
    }

    // Decodes outLen values of RLE or raw data, 8-bit or packed 4-bit, into dst or dst16.
    // Returns the source position after the decoded data.
    private static int decompressRow(byte[] src, int outLen, byte[] dst, int srcPos, int dstPos,
            short[] dst16, int bpp, int repeatMode) {
        // Token format: a value above literalEnd (127, or 7 for nibbles) starts a literal run of
        // value minus literalEnd items, and any other value repeats the next item value+2 times.
        // Token 130 copies 3 bytes, token 3 then 9 gives five 9s, and in 4-bit mode token 9 copies
        // 2 nibbles. outLen is an absolute end index, and runs must end exactly on it, since the
        // loops stop on equality.
        int term = 0;
        int outPos = dstPos;
        int inPos = srcPos;
        int literalEnd = 127;
        boolean is4Bit = (bpp & 1) > 0;
        if (is4Bit) {
            // In 4-bit mode inPos counts nibbles relative to srcPos.
            inPos = 0;
            literalEnd = 7;
        }
        boolean to8Bit = dst != null;
        // In mode 1 a first token of 255 (15 for nibbles) marks the rest as raw items; mode 0 is
        // always raw.
        if (repeatMode == 1) {
            if (is4Bit) {
                if ((term = readNibble(src, srcPos, inPos++)) == 15) {
                    repeatMode = 0;
                }
            } else if ((term = GameUtils.unsignedByte(src[inPos++])) == 255) {
                repeatMode = 0;
            }
        }
        if (repeatMode == 0) {
            int rawLen = outLen;
            if (!to8Bit) {
                if (is4Bit) {
                    // Raw nibbles into dst16: after the marker nibble the data starts in a high
                    // nibble, which is taken alone before whole bytes are split low nibble first.
                    int bytePos = srcPos + (inPos >> 1);
                    if ((inPos & 1) != 0 && rawLen > 0) {
                        dst16[outPos++] = (short) (src[bytePos++] >> 4 & 0xf);
                        rawLen--;
                    }
                    for (; rawLen > 1; rawLen -= 2) {
                        int nibPos = src[bytePos++] & 0xff;
                        dst16[outPos++] = (short) (nibPos & 0xf);
                        dst16[outPos++] = (short) (nibPos >> 4);
                    }
                    if (rawLen > 0) {
                        dst16[outPos] = (short) (src[bytePos++] & 0xf);
                    }
                    return bytePos;
                }
                // Raw bytes into dst16 widen each one to 0..255.
                int end = rawLen + outPos;
                while (outPos < end) {
                    dst16[outPos++] = (short) (src[inPos++] & 0xff);
                }
            } else if (is4Bit) {
                int end = rawLen + outPos;
                while (outPos < end) {
                    dst[outPos++] = readNibble(src, srcPos, inPos++);
                }
            } else {
                System.arraycopy(src, inPos, dst, dstPos, outLen);
                inPos += outLen;
            }
            if (is4Bit) {
                // Nibble counts round up to whole bytes: 5 nibbles from srcPos 10 end at 13.
                return srcPos + (inPos + 1 >> 1);
            }
            return inPos;
        }
        decode: {
            if (!to8Bit) {
                if (is4Bit) {
                    while (true) {
                        if (term > literalEnd) {
                            int bytePos = srcPos + (inPos >> 1);
                            int count = term - literalEnd;
                            if ((inPos & 1) != 0) {
                                dst16[outPos++] = (short) (src[bytePos++] >> 4 & 0xf);
                                count--;
                                inPos++;
                            }
                            inPos += count;
                            for (; count > 1; count -= 2) {
                                int nibPos = src[bytePos++] & 0xff;
                                dst16[outPos++] = (short) (nibPos & 0xf);
                                dst16[outPos++] = (short) (nibPos >> 4);
                            }
                            if (count > 0) {
                                dst16[outPos++] = (short) (src[bytePos] & 0xf);
                            }
                        } else {
                            byte value = readNibble(src, srcPos, inPos++);
                            dst16[outPos++] = value;
                            dst16[outPos++] = value;
                            if ((term & 1) > 0) {
                                dst16[outPos++] = value;
                                term--;
                            }
                            for (; term > 0; term -= 2) {
                                dst16[outPos++] = value;
                                dst16[outPos++] = value;
                            }
                        }
                        if (outPos == outLen) {
                            break decode;
                        }
                        term = readNibble(src, srcPos, inPos++);
                    }
                }
                while (true) {
                    if (term > literalEnd) {
                        int count = term - literalEnd;
                        do {
                            dst16[outPos++] = (short) (src[inPos++] & 0xff);
                        } while (--count > 0);
                    } else {
                        int value = src[inPos++] & 0xff;
                        dst16[outPos++] = (short) value;
                        dst16[outPos++] = (short) value;
                        for (; term > 0; term--) {
                            dst16[outPos++] = (short) value;
                        }
                    }
                    if (outPos == outLen) {
                        break;
                    }
                    term = src[inPos++] & 0xff;
                }
            } else {
                while (true) {
                    if (term > literalEnd) {
                        int count = term - literalEnd;
                        if (is4Bit) {
                            do {
                                dst[outPos++] = readNibble(src, srcPos, inPos++);
                            } while (--count > 0);
                        } else {
                            System.arraycopy(src, inPos, dst, outPos, count);
                            inPos += count;
                            outPos += count;
                        }
                    } else {
                        term += 2;
                        byte value;
                        if (is4Bit) {
                            value = readNibble(src, srcPos, inPos++);
                        } else {
                            value = src[inPos++];
                        }
                        do {
                            dst[outPos++] = value;
                        } while (--term > 0);
                    }
                    if (outPos == outLen) {
                        break;
                    }
                    if (is4Bit) {
                        term = readNibble(src, srcPos, inPos++);
                        continue;
                    }
                    term = src[inPos++] & 0xff;
                }
            }
        }
        if (is4Bit) {
            return srcPos + (inPos + 1 >> 1);
        }
        return inPos;
    }

    // PackBits-style RLE encode of len bytes; 4-bit mode packs the result into nibbles.
    // Returns the end position in dst.
    private static int compressRow(byte[] src, byte[] dst, int srcPos, int dstPos, int len,
            int bpp) {
        if (len == 0) {
            return 0;
        }
        // Emits the token format decompressRow reads. Literal runs are capped at 127 items (7 for
        // nibbles) until the first one is written, so the first token never reaches 255 (15),
        // which mode 1 would read as the raw marker. For example A A B C D becomes a 2-repeat (0,
        // A) that the following literal absorbs: 132, A, A, B, C, D.
        int literalMax = 127;
        if ((bpp & 1) > 0) {
            literalMax = 7;
        }
        int repeatMax = literalMax + 2;
        int literalMax1 = literalMax;
        int srcEnd = srcPos;
        int oldPos = dstPos;
        int lastRepeat = 0;
        int count = len + srcPos;
        do {
            // With fewer than three items left, one literal token covers them.
            if (count - srcEnd < 3) {
                dst[oldPos++] = GameUtils.toByte(literalMax + count - srcEnd);
                do {
                    dst[oldPos++] = src[srcEnd++];
                } while (srcEnd < count);
                break;
            }
            if (src[srcEnd] != src[srcEnd + 1]) {
                // Literal run; a preceding 2-byte repeat is folded into it.
                int ctrlPos;
                int lit;
                if (lastRepeat == 2) {
                    ctrlPos = oldPos - 2;
                    dst[oldPos] = dst[oldPos - 1];
                    lit = 2;
                } else {
                    ctrlPos = oldPos;
                    lit = 0;
                }
                lastRepeat = 0;
                oldPos++;
                // The literal continues while the next two items differ, or while the pair after
                // them differs, so an isolated pair does not become its own repeat; these
                // look-ahead reads may touch one item past len.
                do {
                    dst[oldPos++] = src[srcEnd++];
                } while (++lit < literalMax1 && srcEnd < count && src[srcEnd] != src[srcEnd + 1]
                        || lit + 1 < literalMax1 && srcEnd + 1 < count && src[srcEnd + 1] != src[srcEnd + 2]);
                dst[ctrlPos] = GameUtils.toByte(literalMax + lit);
                literalMax1 = literalMax + 1;
            } else {
                // Repeat run
                int repeat = 1;
                // Repeat runs hold at most 128 items (token 126), or 8 items (token 6) in 4-bit
                // mode.
                while (++repeat < repeatMax && srcEnd + repeat < count && src[srcEnd] == src[srcEnd + repeat]) {
                }
                srcEnd += repeat;
                lastRepeat = repeat;
                dst[oldPos++] = GameUtils.toByte(repeat - 2);
                dst[oldPos++] = src[srcEnd - 1];
            }
        } while (srcEnd < count);
        // In 4-bit mode every token and item was written one per byte; pairs are now packed with
        // the earlier one in the low nibble, matching readNibble, and an odd count is padded with
        // 0. The returned end is dstPos plus the packed byte count.
        if ((bpp & 1) > 0) {
            dst[oldPos] = 0;
            int readPos = dstPos;
            int byteCount = oldPos - readPos + 1 >> 1;
            oldPos = readPos;
            for (int i = 0; i < byteCount; i++) {
                dst[oldPos++] = (byte) (dst[readPos + 1] << 4 | dst[readPos] & 0xf);
                readPos += 2;
            }
        }
        return oldPos;
    }

    private static void appendDataAll(int frameIndex, byte[] data, int len) {
        appendData(frameIndex, data, 0, len);
    }

    /**
     * Grows the entry's buffer by copying into a new array of the combined length on each call.
     */
    private static void appendData(int frameIndex, byte[] data, int start, int len) {
        int dst;
        if (frameBytes[frameIndex] != null) {
            dst = frameBytes[frameIndex].length;
            byte[] nb = new byte[len + dst];
            System.arraycopy(frameBytes[frameIndex], 0, nb, 0, dst);
            frameBytes[frameIndex] = nb;
        } else {
            dst = 0;
            frameBytes[frameIndex] = new byte[len];
        }
        for (int i = 0; i < len; i++) {
            frameBytes[frameIndex][dst++] = data[i + start];
        }
        GameUtils.runGc();
    }

    /**
     * Even indices read the low nibble of byte base+index/2 and odd ones the high nibble, so index
     * 3 reads the high nibble of base+1.
     */
    private static byte readNibble(byte[] data, int base, int index) {
        if ((index & 1) == 0) {
            return (byte) (data[base + (index >> 1)] & 0xf);
        }
        return (byte) (256 + data[base + (index >> 1)] >> 4 & 0xf);
    }

    /**
     * 16x16 blank image, returned when a PNG cannot be built.
     */
    private static Image errorImage() {
        GameUtils.runGc();
        return Image.createImage(16, 16);
    }

    private static Image toImage(short[] pixels, int w, int h) {
        return encodePng(pixels, w, h, 0);
    }

    /**
     * Reduces the pixels to at most 140 colours plus transparency, maps them to palette indices
     * with index 0 transparent, and hands them to buildPng. Pixels with the top bit clear (alpha
     * below 8) count as transparent. Bits 0x200 and 0x400 reverse columns and rows and 0x1000
     * swaps axes; the XOR turns 0x800 into a toggle of both mirror bits.
     */
    private static Image encodePng(short[] pixels, int w, int h, int flags) {
        if ((flags & 0x800) > 0) {
            flags ^= 0xe00;
        }
        int srcW = w;
        int srcH = h;
        int x = 0;
        int t = 0;
        short[] palette = new short[143];
        // Drop colour bits until the image fits into the palette.
        while (true) {
            quantize(pixels, palette, 142);
            if (palette[0] >= 0) {
                break;
            }
            if (t > 3) {
                return errorImage();
            }
            // Each retry clears one more bit in the order blue, green, red of bit 0, then of bit
            // 1, up to bit 3, changing the pixels in place; once twelve bits are cleared without
            // fitting, an error image is returned.
            int mask = 1 << (x << 2) + t;
            x++;
            if (x > 2) {
                x = 0;
                t++;
            }
            mask ^= 0xffff;
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] &= mask;
            }
        }
        // One palette index per pixel, in output order.
        byte[] indexed = new byte[w * h];
        int p = 0;
        short colorCount = palette[0];
        for (int yy = 0; yy < h; yy++) {
            int row = yy;
            if ((flags & 0x400) > 0) {
                row = h - 1 - yy;
            }
            for (int xx = 0; xx < w; xx++) {
                int col = xx;
                if ((flags & 0x200) > 0) {
                    col = w - 1 - xx;
                }
                if ((flags & 0x1000) > 0) {
                    srcW = h;
                    srcH = w;
                    int tmp = row;
                    row = col;
                    col = tmp;
                }
                int si = row * srcW + col;
                int j = 0;
                // Search from index 1; transparent pixels map to index 0.
                do {
                    j++;
                    if (pixels[si] >= 0) {
                        pixels[si] = 4095;
                    }
                } while (pixels[si] != palette[j] && pixels[si] != 4095);
                if (pixels[si] == 4095) {
                    j = 0;
                }
                indexed[p++] = GameUtils.toByte(j);
            }
        }
        // Palette bytes cover indices 1 upward, since index 0 is the transparent colour.
        byte[] palData = new byte[(colorCount - 1) * 3];
        p = 0;
        for (int i = 1; i < colorCount; i++) {
            int base = palette[i];
            if (base < 0) {
                base += 65536;
            }
            // Nibbles widen to bytes by multiplying by 17, so 15 becomes 255.
            palData[p++] = GameUtils.toByte(((base & 0xf00) >> 8) * 17);
            palData[p++] = GameUtils.toByte(((base & 0xf0) >> 4) * 17);
            palData[p++] = GameUtils.toByte((base & 0xf) * 17);
        }
        return buildPng(indexed, palData, srcW, srcH);
    }

    // Collects the distinct colours of in into palette[1..]; palette[0] gets the count or -1 when over limit.
    private static void quantize(short[] in, short[] palette, int limit) {
        int count = 1;
        // Slot 1 holds the transparent marker 4095, to which every pixel with the top bit clear is
        // rewritten; the closing copy removes it, leaving the colours in palette[1..count-1].
        palette[1] = 4095;
        for (int i = 0; i < in.length; i++) {
            if (in[i] >= 0) {
                in[i] = 4095;
            }
            int found = -1;
            int j = 0;
            do {
                j++;
                if (palette[j] == in[i]) {
                    found = j;
                }
            } while (j < count && found < 0);
            if (found < 0) {
                count++;
                if (count >= limit) {
                    palette[0] = -1;
                    return;
                }
                // A new colour is appended; reaching the limit stops with palette[0] = -1 so
                // encodePng can drop a bit and retry.
                palette[count] = in[i];
            }
        }
        palette[0] = (short) count;
        System.arraycopy(palette, 2, palette, 1, count - 1);
    }

    // Builds an indexed PNG with a stored/fixed-Huffman zlib stream.
    private static Image buildPng(byte[] indexed, byte[] palette, int width, int height) {
        byte[] adler = new byte[4];
        // Standard CRC-32 table with the reflected polynomial 0xEDB88320, used for each chunk CRC.
        long[] crcTable = new long[256];
        for (int b = 0; b < 256; b++) {
            long a = b;
            for (short i = 0; i < 8; i++) {
                if ((a & 1L) == 1L) {
                    a = 0xedb88320L ^ a >> 1;
                } else {
                    a >>= 1;
                }
            }
            crcTable[b] = a;
        }
        int palCount = palette.length / 3;
        // Output buffer with room to spare: each pixel and filter byte becomes one output byte.
        int tempLen = (indexed.length + palette.length * 3) * 5;
        byte[] temp = new byte[(tempLen >> 2) + 512];
        // Copies the 44-byte template; palette bytes follow it.
        for (int i = 0; i < 44; i++) {
            temp[i] = pngHeader[i];
        }
        int hdrLen = 44;
        int j = 0;
        for (int i = 1; i <= palCount; i++) {
            temp[hdrLen++] = palette[j++];
            temp[hdrLen++] = palette[j++];
            temp[hdrLen++] = palette[j++];
        }
        short pngWidth = (short) width;
        short pngHeight = (short) height;
        int plteEnd = hdrLen - 1;
        // The PLTE length is three more than the appended palette bytes, and only its two low
        // bytes are written.
        int dataLen = palCount * 3;
        dataLen += 3;
        int lenLo = dataLen & 0xff;
        int lenHi = dataLen - lenLo;
        if (lenLo > 127) {
            lenLo -= 256;
        }
        temp[36] = (byte) lenLo;
        temp[35] = (byte) (lenHi >> 8);
        // PLTE chunk CRC
        long crcVal = 4294967295L;
        for (int k = 37; k <= plteEnd; k++) {
            short m;
            if ((m = temp[k]) < 0) {
                m += 256;
            }
            // Table-driven CRC update over the chunk type and data, one byte at a time.
            crcVal = crcTable[(short) (m ^ (short) (crcVal & 0xffL))] ^ crcVal >> 8;
        }
        // Final XOR, then the CRC is stored big-endian after the palette, byte by byte with sign
        // adjustment.
        long mask = 4294967295L;
        long rest = (crcVal & mask) ^ mask;
        long part = rest & 0xffL;
        rest -= part;
        if (part > 127L) {
            part -= 256L;
        }
        rest >>= 8;
        temp[hdrLen + 3] = (byte) part;
        part = rest & 0xffL;
        rest -= part;
        if (part > 127L) {
            part -= 256L;
        }
        rest >>= 8;
        temp[hdrLen + 2] = (byte) part;
        part = rest & 0xffL;
        rest -= part;
        if (part > 127L) {
            part -= 256L;
        }
        rest >>= 8;
        temp[hdrLen + 1] = (byte) part;
        if ((part = rest & 0xffL) > 127L) {
            part -= 256L;
        }
        temp[hdrLen] = (byte) part;
        hdrLen += 4;
        // First 13 trailer bytes: the tRNS chunk.
        for (int k = 0; k < 13; k++) {
            temp[hdrLen] = pngTrailer[k];
            hdrLen++;
        }
        short idatStart = (short) hdrLen;
        try {
            // Width and height are written as 16-bit values into IHDR, then the IHDR CRC over
            // bytes 12 to 28 is stored at 29 to 32.
            temp[19] = GameUtils.toByte(pngWidth & 0xff);
            temp[18] = GameUtils.toByte(pngWidth >> 8);
            temp[23] = GameUtils.toByte(pngHeight & 0xff);
            temp[22] = GameUtils.toByte(pngHeight >> 8);
            // IHDR chunk CRC
            crcVal = 4294967295L;
            for (int k = 12; k <= 28; k++) {
                short m;
                if ((m = temp[k]) < 0) {
                    m += 256;
                }
                crcVal = crcTable[(short) (m ^ (short) (crcVal & 0xffL))] ^ crcVal >> 8;
            }
            rest = (crcVal & mask) ^ mask;
            part = rest & 0xffL;
            rest -= part;
            if (part > 127L) {
                part -= 256L;
            }
            rest >>= 8;
            temp[32] = (byte) part;
            part = rest & 0xffL;
            rest -= part;
            if (part > 127L) {
                part -= 256L;
            }
            rest >>= 8;
            temp[31] = (byte) part;
            part = rest & 0xffL;
            rest -= part;
            if (part > 127L) {
                part -= 256L;
            }
            rest >>= 8;
            temp[30] = (byte) part;
            if ((part = rest & 0xffL) > 127L) {
                part -= 256L;
            }
            temp[29] = (byte) part;
            // The IDAT length goes in 4 big-endian bytes with the top byte 0.
            int pos = idatStart;
            temp[pos] = 0;
            pos++;
            // With fixed Huffman codes every value from 0 to 143 takes exactly 8 bits, so (w+1)*h
            // codes plus 3 block-header bits and a 7-bit end code fill (w+1)*h+2 bytes; with 2
            // zlib header and 4 Adler bytes, a 10x4 image gives 52.
            int idatLen = (pngWidth + 1) * pngHeight;
            idatLen += 8;
            int mid = idatLen & 0xff00;
            int low = idatLen - mid;
            int lowByte = low & 0xff;
            int high = (low - lowByte) >> 16;
            int midByte;
            if ((midByte = mid >> 8) > 127) {
                midByte -= 256;
            }
            if (lowByte > 127) {
                lowByte -= 256;
            }
            temp[pos] = (byte) high;
            pos++;
            temp[pos] = (byte) midByte;
            pos++;
            temp[pos] = (byte) lowByte;
            pos++;
            int chunkStart = pos;
            temp[pos] = 73;
            pos++;
            temp[pos] = 68;
            pos++;
            temp[pos] = 65;
            pos++;
            temp[pos] = 84;
            pos++;
            // Four bytes past the stream start, the raw scanlines are laid out only for the
            // Adler-32 sum; the encoder then overwrites them, reading from indexed rather than
            // from temp.
            int zlibStart = pos;
            pos += 4;
            int rawStart = pos;
            int src = 0;
            // Raw scanlines, used for the Adler-32 checksum.
            for (short row = 0; row < pngHeight; row++) {
                temp[pos] = 0;
                pos++;
                for (short col = 0; col < pngWidth; col++) {
                    int v;
                    if ((v = indexed[src++]) < 0) {
                        v += 256;
                    }
                    // Indices above 143 are written as 0, here and in the encoder, since fixed
                    // Huffman literals above 143 take 9 bits.
                    if (v > 143) {
                        v = 0;
                    }
                    temp[pos++] = GameUtils.toByte(v);
                }
            }
            int rawEnd = pos;
            int sumA = 1;
            int sumB = 0;
            // Adler-32 over the raw scanlines: sum A starts at 1 and B accumulates A, both modulo
            // 65521.
            for (int k = (short) rawStart; k < rawEnd; k++) {
                int v;
                if ((v = temp[k]) < 0) {
                    v += 256;
                }
                sumA = (sumA + v) % 65521;
                sumB = (sumB + sumA) % 65521;
            }
            // Adler-32 is stored big-endian, sum B first.
            adler[0] = (byte) (sumB - sumB % 256 >> 8);
            adler[1] = (byte) (sumB % 256);
            adler[2] = (byte) (sumA - sumA % 256 >> 8);
            adler[3] = (byte) (sumA % 256);
            // zlib header and fixed-Huffman block written over the raw scanlines.
            int out = zlibStart;
            // zlib header 0x78 0xDA, then the first byte of one final fixed-Huffman block: BFINAL
            // 1 and BTYPE 01 fill bits 0 to 2, giving 3.
            temp[out] = 120;
            out++;
            temp[out] = -38;
            out++;
            temp[out] = 3;
            src = 0;
            for (short row = 0; row < pngHeight; row++) {
                // Each row's filter byte 0 is literal 0, code 00110000; reversed and shifted past
                // the 3 used bits it adds 96 to the current byte.
                temp[out] += 96;
                out++;
                temp[out] = 0;
                for (short col = 0; col < pngWidth; col++) {
                    int v = indexed[src++];
                    int rev = 0;
                    if (v < 0) {
                        v += 256;
                    }
                    if (v > 143) {
                        v = 0;
                    }
                    // Literal v has the 8-bit code v+48, sent most significant bit first;
                    // reversing it lets the low 5 bits fill the current byte above the 3 used bits
                    // while the top 3 start the next byte. Value 1 gives code 49, reversed to 140,
                    // which adds 12<<3 = 96 to this byte and 4 to the next.
                    v += 48;
                    if ((v & 1) == 1) {
                        rev = 128;
                    }
                    if ((v & 2) == 2) {
                        rev += 64;
                    }
                    if ((v & 4) == 4) {
                        rev += 32;
                    }
                    if ((v & 8) == 8) {
                        rev += 16;
                    }
                    if ((v & 0x10) == 16) {
                        rev += 8;
                    }
                    if ((v & 0x20) == 32) {
                        rev += 4;
                    }
                    if ((v & 0x40) == 64) {
                        rev += 2;
                    }
                    if ((v & 0x80) == 128) {
                        rev++;
                    }
                    int lowBits = rev & 0x1f;
                    int highBits = (rev - lowBits) >> 5;
                    int top = lowBits & 0x10;
                    temp[out] += lowBits - top << 3;
                    // Adding (lowBits-16)<<3 and then -128 gives the same byte as adding
                    // lowBits<<3.
                    if (top == 16) {
                        temp[out] -= 128;
                    }
                    out++;
                    temp[out] = (byte) highBits;
                }
            }
            // After the last code, the 7 zero bits of end code 256 fill the rest of this byte and
            // the next.
            out++;
            temp[out] = 0;
            out++;
            for (int k = 0; k < 4; k++) {
                temp[out] = adler[k];
                out++;
            }
            // IDAT chunk CRC
            int crcEnd = out - 1;
            crcVal = 4294967295L;
            for (int k = chunkStart; k <= crcEnd; k++) {
                short m;
                if ((m = temp[k]) < 0) {
                    m += 256;
                }
                crcVal = crcTable[(short) (m ^ (short) (crcVal & 0xffL))] ^ crcVal >> 8;
            }
            rest = (crcVal & mask) ^ mask;
            part = rest & 0xffL;
            rest -= part;
            if (part > 127L) {
                part -= 256L;
            }
            rest >>= 8;
            temp[out + 3] = (byte) part;
            part = rest & 0xffL;
            rest -= part;
            if (part > 127L) {
                part -= 256L;
            }
            rest >>= 8;
            temp[out + 2] = (byte) part;
            part = rest & 0xffL;
            rest -= part;
            if (part > 127L) {
                part -= 256L;
            }
            rest >>= 8;
            temp[out + 1] = (byte) part;
            if ((part = rest & 0xffL) > 127L) {
                part -= 256L;
            }
            temp[out] = (byte) part;
            out += 4;
            // Remaining 12 trailer bytes: the IEND chunk.
            for (int k = 13; k < 25; k++) {
                temp[out] = pngTrailer[k];
                out++;
            }
            return Image.createImage(temp, 0, out);
        } catch (Exception ex) {
            return errorImage();
        }
    }

    /**
     * Plots each pixel with a non-zero alpha nibble as a 1x1 rectangle, widening 4-bit channels as
     * 8+16n, so 15 gives 248. pos and stride address rows in pixels; flips reverse the destination
     * coordinates and swap transposes them. Bit 0x800 inverts both flips.
     */
    private static void drawPixels(Graphics g, short[] pixels, int pos, int stride, int x, int y,
            int w, int h, int code) {
        int rowStart = pos;
        boolean flipH = (code & 0x200) > 0;
        boolean flipV = (code & 0x400) > 0;
        boolean swap = (code & 0x1000) > 0;
        boolean transformed = swap | flipH | flipV;
        if ((code & 0x800) > 0) {
            flipH = !flipH;
            flipV = !flipV;
        }
        if (transformed) {
            for (int yy = 0; yy < h; yy++) {
                int p = rowStart;
                for (int xx = 0; xx < w; xx++) {
                    if (pixels[p] >> 12 != 0) {
                        int dx;
                        if (flipH) {
                            dx = w - 1 - xx;
                        } else {
                            dx = xx;
                        }
                        int dy;
                        if (flipV) {
                            dy = h - 1 - yy;
                        } else {
                            dy = yy;
                        }
                        g.setColor(8 + ((pixels[p] >> 8 & 0xf) << 4), 8 + ((pixels[p] >> 4 & 0xf) << 4),
                                8 + ((pixels[p] & 0xf) << 4));
                        if (swap) {
                            g.fillRect(dy + y, dx + x, 1, 1);
                        } else {
                            g.fillRect(dx + x, dy + y, 1, 1);
                        }
                    }
                    p++;
                }
                rowStart += stride;
            }
        } else {
            for (int yy = y; yy < h + y; yy++) {
                int p = rowStart;
                for (int xx = x; xx < w + x; xx++) {
                    if (pixels[p] >> 12 != 0) {
                        g.setColor(8 + ((pixels[p] >> 8 & 0xf) << 4), 8 + ((pixels[p] >> 4 & 0xf) << 4),
                                8 + ((pixels[p] & 0xf) << 4));
                        g.fillRect(xx, yy, 1, 1);
                    }
                    p++;
                }
                rowStart += stride;
            }
        }
    }

    /**
     * Same as drawFrame.
     */
    final void drawFrameSimple(Graphics g, int x, int y, int flags) {
        drawFrame(g, x, y, flags);
    }

    /**
     * Width of frame 0, or the bounding width when one is set.
     */
    final int getWidth() {
        return defaultWidth();
    }

    final int getHeight() {
        return defaultHeight();
    }
}
