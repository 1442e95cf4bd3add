/*
 * Runs the game's canvas as two linked state machines: update() advances the logic state held in
 * state, and paint() draws whatever drawState selects. setState() leaves the old state through
 * exitState and enters the new one through enterState, which resets loadStep and usually picks
 * drawState and the soft key labels. Key callbacks only set bits in keysHeld; readKeys turns them
 * into per-frame new-press and double-press bits at the start of each update. Startup and level
 * loading are split into steps spread over frames. Settings and highscores live in scoreData and
 * the name tables and are kept in numbered save slots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements DictionaryConfig so loadDictionary can read fileCount and fileSizes directly; most
 * state is static and shared with the menu, loader and grid modules.
 */
public final class GameScreen extends GameUtils implements DictionaryConfig {
    /**
     * Logic state dispatched in update(): 0 startup loading, 1 exit/buy screen, 2 and 6 menu, 4
     * level loading, 5 play, 7 open buy link and quit, 8 results, 9 name entry, 10 highscore
     * table; enterState treats 11 as an immediate quit.
     */
    static int state;
    
    /**
     * Canvas size copied from GameUtils.hudX and hudY in the constructor; every layout in paint
     * works from these, and the centers are integer halves, so a width of 176 gives centerX 88.
     */
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    /**
     * Created in startup step 1 and shared by update, paint, exitState and enterState, which open
     * and close it.
     */
    static MenuScreen menu;
    /**
     * Frame 2 of /res.dat, shown on the intro screen while loading and set to null once startup
     * loading finishes.
     */
    Sprite titleImage;
    /**
     * Reference time for the timeouts: the 4 second logo wait and the 4 second exit screen.
     */
    static long stateStartTime;

    /**
     * Snapshot of keysHeld taken by readKeys each update, plus bit 24 while a double-pressed key
     * set is still held.
     */
    static int keysCurrent;
    /**
     * Written from the key callbacks: 1 left, 2 right, 4 up, 8 down, 16 fire, bits 12 to 21 digits
     * 0 to 9, bit 22 pound or GAME_D, bit 23 star or GAME_C, bit 25 key code -8.
     */
    static int keysHeld = 0;
    /**
     * Set by softKeyPressed and consumed by the next readKeys, which turns them into 512 and 1024
     * in keysNew and clears them, so each soft key press counts for exactly one update.
     */
    static boolean softLeftPressed;
    static boolean softRightPressed;
    /**
     * When true, the soft key labels are not drawn for one paint; paint clears it at the end of
     * every call.
     */
    static boolean skipNextRender = false;

    /**
     * Together with lastKeyCode, remembers the last new-press mask and when it came, for double
     * press detection.
     */
    static long lastKeyTime;
    static int lastKeyCode;
    /**
     * Keeps bit 24 in keysCurrent after a double press until the held keys change.
     */
    static boolean repeatPending = false;

    /**
     * Encoded by setSoftLabels with fonts[0]; paint draws each label only while its id is not -1.
     */
    byte[] leftLabelBytes = null;
    byte[] rightLabelBytes = null;
    /**
     * -1 means no label on that side.
     */
    static int leftLabelId = -1;
    static int rightLabelId = -1;
    /**
     * -1 shows the labels steadily; a positive value counts down one per paint and slides them off
     * the bottom; 0 hides them.
     */
    static int labelTimer = 0;
    /**
     * Recomputed in every paint from labelTimer before the labels are drawn.
     */
    static int labelY = 0;
    /**
     * Pixel width of the right label, used to right-align it 2 pixels from the screen edge; 0 when
     * there is none.
     */
    static int labelWidth;
    static String appName;
    static String appVersion;
    /**
     * Read from the application properties and compared by string hash in loadAppProperties.
     */
    static String demoHash;
    /**
     * Stays true unless the demo property matches; while true, loadAppProperties forces
     * showMenuItem and showExitItem off.
     */
    static boolean showBranding = true;
    static String buyLabel;
    /**
     * Set from substrings of the buy setup property and cleared again by branding or by a missing
     * buy URL in setLanguage.
     */
    static boolean showMenuItem = false;
    static boolean showExitItem = false;
    /**
     * Copies of the parsed flags taken before branding clears the live ones; enterState(1) checks
     * exitItemCopy when branding is on.
     */
    static boolean menuItemCopy = false;
    static boolean exitItemCopy = false;
    /**
     * Per-language link read in setLanguage and opened by states 1 and 7.
     */
    static String buyUrl;

    /**
     * Set each unpaused update to now minus accumulatedTime, a clock that leaves out time spent
     * paused.
     */
    static long frameDelta = 1L;

    /**
     * Total paused time; update adds each pause's length when play resumes.
     */
    static long accumulatedTime;
    /**
     * 0 running; 1 paused by hideNotify outside a level, which makes paint draw only the suspended
     * screen and update wait for a key.
     */
    static int pausedState = 0;
    static int languageIndex = 0;
    static int levelTicks;

    /**
     * Persisted block of 19 ints in save slot 0: 0 sound on, 1 language, 2 vibration on, 4 to 13
     * the ten highscores.
     */
    static int[] scoreData = new int[19];

    /**
     * Loading progress scaled to 0..256, computed as items done shifted left by 8 over the total.
     */
    static int progress = 0;
    /**
     * Counters for the startup asset loading that queueMenuSprites sets up and the default startup
     * step advances.
     */
    static int loadedItems;
    static int loadTotal;

    /**
     * Built in startup step 3; painted and updated in drawState 13 and read when state 9 confirms
     * the name.
     */
    public TextInputField inputField;
    /**
     * Only fonts[0] is drawn from here, since getLabelFont returns 0.
     */
    static Sprite[] sprites = new Sprite[12];
    static BitmapFont[] fonts = new BitmapFont[1];

    /**
     * Live highscore table in descending score order, kept that way by the insertion in state 9;
     * refilled from defaults or from the save slots.
     */
    static final String[] highscoreNames = { "MAX R", "RUNE", "SAM", "PAUL", "OWEN", "NOVA", "VIC P", "ORBIT", "LUNA", "IVY" };
    static final int[] highscoreScores = { 1000, 780, 640, 500, 440, 320, 280, 240, 200, 50 };

    /**
     * Palette ids decoded by cachePalettes, which sets this to null so the decoding happens once.
     */
    static byte[] paletteIds = { 0, 2, 4, 5, 6, 7, 8, 12, 17, 31, 32 };

    /**
     * Guard so the dictionary is read only once; dictionaryStatus holds the last load error text.
     */
    static boolean dictionaryLoaded = false;
    static String dictionaryStatus = "DICT: ";

    /**
     * Loaded by loadLogo and null when the image could not be created; width and height are cached
     * for centering.
     */
    Image logoImage;

    int logoWidth;

    int logoHeight;

    /**
     * Takes the screen size, sets the sprite clip, and zeroes state, loadStep and drawState so the
     * first update runs startup step 0 and paint draws nothing before it.
     */
    public GameScreen() {

        screenWidth = GameUtils.hudX;
        screenHeight = GameUtils.hudY;
        centerX = GameUtils.hudX / 2;
        centerY = GameUtils.hudY / 2;

        Sprite.setClipSize(screenWidth, screenHeight);

        Sprite.resetClip();

        state = 0;
        loadStep = 0;
        drawState = 0;

        accumulatedTime = 0L;
    }

    /**
     * Decodes every listed palette on the first call and does nothing later, although state 4
     * calls it on every level load.
     */
    private static void cachePalettes() {
        System.out.println("cache palettes");

        if (paletteIds == null) {
            return;
        }
        // Compressed mode is switched on before the decodes run.
        GameUtils.compressedMode = true;
        
        for (int i = 0; i < paletteIds.length; ++i) {
            Sprite.decodeColors(paletteIds[i], 256, 256, 256, 256, -1, 0);
        }
        paletteIds = null;
    }

    /**
     * Called once per frame. Reads keys, handles a pending pause, then runs one slice of the
     * current logic state; most states react only to this frame's new presses in keysNew.
     */
    public final void update() {

        // Must come first so the pause check and the states below see this frame's presses.
        readKeys();

        // While paused, any new press resumes: the pause length is added to accumulatedTime so
        // frameDelta skips it, and the labels saved by hideNotify are restored.
        if (pausedState > 0) {
            if (keysNew != 0) {
                accumulatedTime += GameUtils.now() - pauseStartTime;
                pausedState = 0;

                setSoftLabels(GameScreen.savedLeftId,
                    GameScreen.savedRightId);
                
            }
            return;
        }

        frameDelta = GameUtils.now() - accumulatedTime;

        switch (GameScreen.state) {
            case 0:
                // Startup runs one step per call and the increment after this switch moves to the
                // next, so paint can show the logo or the progress bar between steps.
                switch (loadStep) {
                    case 0:
                        loadLogo();
                        drawState = 1;
                        stateStartTime = now();

                        // Compressed mode stays on for all of startup loading and is turned off
                        // when the last pending item is loaded.
                        GameUtils.compressedMode = true;
                        break;
                    case 1:
                        // Builds the menu, loader and grid, all given this screen, then loads the
                        // resource file and builds the title frame.
                        menu = new MenuScreen(this);
                        new GameDataLoader(this);
                        new WordGrid(this);

                        Sprite.load("/res.dat");
                        this.titleImage = Sprite.createFrame(2);
                        this.titleImage.finish();

                        stateStartTime = GameUtils.now();
                        break;
                    case 2:
                        long now = GameUtils.now();

                        // the logo stays for 4 seconds unless a key skips it
                        if ((now - GameScreen.stateStartTime < 4000L)
                                && ((keysNew & 0x20210) == 0)) {
                            // Cancels the increment after the switch so step 2 repeats next frame;
                            // the mask 0x20210 covers fire (16), soft left (512) and digit 5 (bit
                            // 17).
                            GameScreen.loadStep -= 1;
                            break;
                        }
                        // Drops the logo and shows the intro screen with the progress bar.
                        unloadLogo();
                        GameScreen.drawState = 2;
                        GameScreen.stateStartTime = now;
                        break;
                    // Fonts and the input field come first because setSoftLabels and paint measure
                    // and draw with fonts[0]. initSettings writes defaults before loadHighscores,
                    // so defaults stay wherever no record exists.
                    case 3:
                        System.out.println("InitFonts()");

                        GameDataLoader.initFont();

                        this.inputField = new TextInputField(this, 0, false, 10,
                            null, null, false, false);
                        this.inputField.active = true;

                        this.inputField.configure(GameScreen.screenWidth,
                            12, 0, 15790320, false);
                        this.inputField.setEnabled(true);

                        this.inputField.setText("");

                        loadAppProperties();

                        initSettings();
                        loadHighscores();
                        break;
                    case 4:
                        System.out.println("-4-");

                        GameDataLoader.loadAll();
                        break;
                    // queueMenuSprites sets loadTotal, which the default steps below use to
                    // compute progress.
                    case 5:
                        System.out.println("-5-");

                        loadSounds();
                        GameScreen.pausedState = 0;

                        MenuScreen.screen.setLanguage(0);

                        GameScreen.queueMenuSprites();
                        break;
                    default:
                        // Loads one pending item per frame; for example 3 of 12 loaded gives
                        // progress (3 shifted left by 8) / 12 = 64, a quarter of 256.
                        GameDataLoader.loadNextPending();

                        loadedItems += 1;
                        GameScreen.progress = ((loadedItems << 8) / loadTotal);
                        
                        // After the last item the dictionary is read and the title dropped.
                        // setState(2) opens the menu at index 1 because the old state is 0. It
                        // resets loadStep to 0, which the increment below raises to 1; state 2
                        // does not use it.
                        if (loadedItems >= loadTotal) {
                            closeStream();
                            
                            loadDictionary();
                            this.titleImage = null;

                            setState(2);
                            GameUtils.compressedMode = false;

                            closeStream();
                        }
                        break;
                }
                loadStep += 1;
                break;
            case 1:
                // The exit screen quits by itself after 4 seconds.
                if (GameUtils.now() - GameScreen.stateStartTime >= 4000L) {
                    GameScreen.quitGame();
                }
                // With branding or the exit item on, soft left opens the buy link before quitting
                // and soft right quits at once.
                if ((GameScreen.showBranding) || (GameScreen.showExitItem)) {
                    if ((keysNew & 0x200) != 0) {
                        GameUtils.openUrl(GameScreen.buyUrl);
                        GameScreen.quitGame();
                    }
                    if ((keysNew & 0x400) != 0) {
                        GameScreen.quitGame();
                    }
                }
                break;
            case 2:
            case 6:
                // States 2 and 6 both hand the frame to the menu; 6 is the menu opened at index 2
                // when a level is suspended.
                menu.update();
                break;
            case 4:
                switch (loadStep) {
                    case 0:
                        // Steps 0 and 1 each take one frame: clear the required set, mark the
                        // level's items, unload the rest and count what remains.
                        cachePalettes();
                        GameUtils.compressedMode = true;
                        GameDataLoader.clearRequired();
                        loadStep += 1;
                        break;
                    case 1:
                        GameDataLoader.markRequired(GameDataLoader.gameOrder, 0);
                        GameDataLoader.unloadUnused();
                        // loadTotal includes the current loadStep of 1, so with 5 items pending
                        // loadTotal is 6; slices run with loadStep 2 to 6, loading 5 items and
                        // finishing when loadStep reaches 6, with progress going from 85 up to
                        // 256.
                        loadTotal = loadStep + GameDataLoader.countPending();
                        loadStep += 1;
                        break;
                    default:
                        long sliceStart = GameUtils.now();
                        boolean loading = true;
                        // load as many items as fit into about 100 ms per frame
                        while (loading) {
                            GameDataLoader.loadNextPending();
                            GameScreen.progress = ((loadStep << 8) / loadTotal);
                            if (loadStep >= loadTotal) {
                                closeStream();
                                // setState(5) resets loadStep to 0 before the increment below
                                // makes it 1; loading is false, so the loop ends without loading
                                // another item.
                                setState(5);
                                GameUtils.compressedMode = false;
                                closeStream();
                                GameDataLoader.updateGfx();
                                loading = false;
                            }
                            loadStep += 1;
                            if (GameUtils.now() - sliceStart > 100L) {
                                loading = false;
                            }
                        }
                        break;
                }
                break;
            case 5:
                // During play the grid runs the whole frame.
                WordGrid.update();
                break;
            case 7:
                // Opens the buy link and quits in the same frame.
                GameUtils.openUrl(GameScreen.buyUrl);
                quitGame();
                break;
            case 8:
                // Soft left leaves the results. The first slot whose score the level score reaches
                // gets the new entry; a score of 450 against 1000, 780, 640, 500, 440 lands in
                // slot 4.
                if ((keysNew & 0x200) != 0) {
                    int i = 0;
                    
                    for (i = 0; i < 10; i++) {
                        if (WordGrid.levelScore >= highscoreScores[i]) {
                            highscoreSlot = i;
                            break;
                        }
                    }
                    // i stays 10 when the loop finds no slot, and then the game returns to the
                    // menu without name entry.
                    if (i < 10) {
                        setState(9);
                    }
                    else {
                        setState(2);

                        menu.open(0);
                        GameScreen.drawState = 7;
                    }
                }
                break;
            case 9:
                if ((keysNew & 0x200) != 0) {
                    // An empty name is ignored and the screen stays. Otherwise entries from
                    // highscoreSlot down move one place, dropping the last: for slot 4, entries 4
                    // to 8 move to 5 to 9.
                    if (this.inputField.getText().length() == 0)
                        return;
                    for (int i = 9; i > highscoreSlot; i--) {
                        highscoreNames[i] = highscoreNames[(i - 1)];
                        highscoreScores[i] = highscoreScores[(i - 1)];
                    }
                    highscoreNames[highscoreSlot] = this.inputField
                        .getText();
                    highscoreScores[highscoreSlot] = WordGrid.levelScore;
                    // Tells state 10 and enterState that this table view follows a new entry, so
                    // soft left, not soft right, leaves it.
                    GameScreen.nameEntered = true;
                    saveHighscores();

                    setState(10);
                }
                break;
            case 10:
                // Without a new entry soft right returns to the menu; after one, soft left returns
                // and clears nameEntered for the next time.
                if (!GameScreen.nameEntered) {
                    if ((keysNew & 0x400) != 0) {
                        setState(2);

                        menu.open(0);
                        GameScreen.drawState = 7;
                    }
                } else if ((keysNew & 0x200) != 0) {
                    setState(2);

                    menu.open(0);
                    GameScreen.drawState = 7;

                    nameEntered = false;
                }
                break;
        }
    }

    static int keysPrev;

    static int keysNew;

    static long pauseStartTime;

    static int savedLabelTimer;

    static int savedLeftId;

    static int savedRightId;

    /**
     * Draws the screen chosen by drawState, then the soft key labels unless startup is still
     * running. Both the grid and the menu screens rely on the Graphics handed over at the top.
     */
    final void paint(Graphics g) {
        // From state 1 onward the loader, grid and menu draw through static Graphics fields,
        // refreshed here each paint.
        if (GameScreen.state > 0) {
            GameDataLoader.graphics = g;

            WordGrid.graphics = g;

            MenuScreen.screenGraphics = g;
        }

        // Any pause skips the normal screen and the labels; only pausedState 1 draws the suspended
        // screen.
        if (GameScreen.pausedState > 0) {
            if (GameScreen.pausedState == 1) {
                GameDataLoader.drawSuspended();
            }
            return;
        }

        // drawState values: 1 logo, 2 intro with progress bar, 6 level progress, 7 menu, 8 and 9
        // grid, 10 grid with menu on top, 11 logo on exit, 12 results, 13 name entry, 14 highscore
        // table.
        switch (GameScreen.drawState) {
            case 1:
                drawLogoScreen(g, false);
                break;
            case 2:
                drawIntroScreen(g);

                GameDataLoader.drawProgressBar(g, progress);
                break;
            case 6:
                GameDataLoader.drawProgress(progress);
                break;
            case 7:
                menu.paint(g);
                break;
            case 8:
                WordGrid.draw();
                break;
            case 9:
                WordGrid.draw();
                break;
            case 10:
                WordGrid.draw();
              
                menu.paint(g);
                break;
            case 11:
                drawLogoScreen(g, true);
                break;
            // Results sheet: rows of a label column and a value column wide enough for six digits,
            // each row a frame with lighter and darker edges.
            case 12: {
                fillScreen(g, 8075168);
                int lineHeight = GameScreen.fonts[0].getLineHeight();
                int rowHeight = lineHeight;
                int valueWidth = GameScreen.fonts[0].measureText("888888");
                int totalPadding = screenWidth - valueWidth;
                // Shifting binds looser than subtraction, and totalPadding plus valueWidth equals
                // screenWidth, so midX is always 0 and x2 is screenWidth. With width 176 and
                // valueWidth 48, totalPadding is 128 and labelX is 64.
                int midX = screenWidth - (totalPadding + valueWidth) >> 1;
                int x2 = screenWidth - midX;
                int labelX = midX + (totalPadding >> 1);
                String bonusText = "" + WordGrid.levelBonusPct + "%";
                if (WordGrid.levelBonusPct > 0) {
                    bonusText = "+" + bonusText;
                }
                // Center of the value column: in the same example 127 + ((178 - 128) >> 1) = 152.
                int valueX = midX - 1 + totalPadding
                        + (screenWidth - midX - midX + 2 - totalPadding >> 1);
                // fonts[0] is shared, so lower-case mode is turned off again at the end of this
                // case.
                GameScreen.fonts[0].forceLowerCase = true;

                drawFrame(g, midX - 1, 0, screenWidth - midX - midX + 2,
                    lineHeight - 1, 8860842);
                drawFrame(g, midX - 1 + totalPadding, 0, screenWidth - midX - midX + 2
                    - totalPadding, lineHeight - 1, 11360712);
                GameScreen.fonts[0].drawString(g, lookupString(69), labelX, -1, 1, false);
                GameScreen.fonts[0].drawString(g, "" + WordGrid.totalScore, valueX, -1, 1, false);

                int lettersY = 1 + rowHeight;
                drawFrame(g, midX - 1, lettersY - 1, screenWidth - midX - midX + 2,
                    lineHeight - 1, 8860842);
                drawFrame(g, midX - 1 + totalPadding, lettersY - 1,
                    screenWidth - midX - midX + 2 - totalPadding, lineHeight - 1, 11360712);
                GameScreen.fonts[0].drawString(g, lookupString(70), labelX, lettersY - 2, 1, false);
                GameScreen.fonts[0].drawString(g, "" + WordGrid.totalLetters, valueX, lettersY - 2, 1,
                    false);
                int rowY = lettersY + rowHeight;
                // Level index 4 leaves out the time bonus and percentage rows.
                if (WordGrid.levelIndex != 4) {
                    drawFrame(g, midX - 1, rowY - 1, screenWidth - midX - midX
                        + 2, lineHeight - 1, 8860842);
                    drawFrame(g, midX - 1 + totalPadding, rowY - 1,
                        screenWidth - midX - midX + 2 - totalPadding, lineHeight - 1, 11360712);
                    GameScreen.fonts[0].drawString(g, lookupString(71), labelX, rowY - 2,
                        1, false);
                    GameScreen.fonts[0].drawString(g, "" + WordGrid.timeBonus, valueX, rowY - 2, 1,
                        false);
                    rowY += rowHeight;
                    drawFrame(g, midX - 1, rowY - 1, screenWidth - midX - midX
                        + 2, lineHeight - 1, 8860842);
                    drawFrame(g, midX - 1 + totalPadding, rowY - 1,
                        screenWidth - midX - midX + 2 - totalPadding, lineHeight - 1, 11360712);
                    GameScreen.fonts[0].drawString(g, lookupString(72), labelX, rowY - 2,
                        1, false);
                    GameScreen.fonts[0].drawString(g, bonusText, valueX, rowY - 2, 1, false);
                    rowY += rowHeight;
                    // A completed level adds a row with a fixed 300.
                    if (WordGrid.levelComplete > 0) {
                        drawFrame(g, midX - 1, rowY - 1, screenWidth - midX
                            - midX + 2, lineHeight - 1, 8860842);
                        drawFrame(g, midX - 1 + totalPadding, rowY - 1,
                            screenWidth - midX - midX + 2 - totalPadding, lineHeight - 1, 11360712);
                        GameScreen.fonts[0].drawString(g, lookupString(73), labelX,
                            rowY - 2, 1, false);
                        GameScreen.fonts[0].drawString(g, "300", valueX, rowY - 2, 1, false);
                        rowY += lineHeight;
                    }
                    
                }
                rowY += 4;
                drawFrame(g, midX - 1, rowY - 1, screenWidth - midX - midX + 2,
                    lineHeight - 1, 3051725);
                drawFrame(g, midX - 1 + totalPadding, rowY - 1,
                    screenWidth - midX - midX + 2 - totalPadding, lineHeight - 1, 3055840);
                GameScreen.fonts[0].drawString(g, lookupString(74), labelX, rowY - 2, 1,
                    false);
                GameScreen.fonts[0].drawString(g, "" + WordGrid.levelScore, valueX, rowY - 2,
                    1, false);
                // Without the 300 row an extra gap is added here, so the rows below the total land
                // at the same y either way.
                if (WordGrid.levelComplete == 0)
                    rowY += rowHeight;
                rowY += rowHeight;
                
                rowY += 2;
                drawFrame(g, midX - 1, rowY - 1, screenWidth - midX - midX + 2,
                    lineHeight - 1, 3238547);
                GameScreen.fonts[0].drawString(g, lookupString(75), screenWidth >> 1,
                    rowY - 2, 1, false);
                rowY += rowHeight;
                drawFrame(g, midX - 1, rowY - 1, screenWidth - midX - midX + 2,
                    lineHeight - 1, 535118);
                
                // The longest word row is filled only when the word has at least two letters; the
                // frame is drawn anyway.
                if (WordGrid.longestWord.length() >= 2)
                    GameScreen.fonts[0].drawString(g, WordGrid.longestWord 
                        + "      " + WordGrid.longestWordScore, screenWidth >> 1, rowY - 2, 1, false);
                rowY += rowHeight;
                
                rowY += 2;
                drawFrame(g, midX - 1, rowY - 1, screenWidth - midX - midX + 2,
                    lineHeight - 1, 3238547);
                GameScreen.fonts[0].drawString(g, lookupString(76), screenWidth >> 1,
                    rowY - 2, 1, false);
                rowY += rowHeight;
                drawFrame(g, midX - 1, rowY - 1, screenWidth - midX - midX + 2,
                    lineHeight - 1, 535118);
                
                if (WordGrid.bestWord.length() >= 2)
                    GameScreen.fonts[0].drawString(g, WordGrid.bestWord + "      " + WordGrid.bestScore,
                        screenWidth >> 1, rowY - 2, 1, false);
                rowY += rowHeight;
                
                rowY += 2;
                // The last two rows split into a left and a right box, each as wide as string 77
                // plus 2; the left starts at midX and the right ends at x2.
                drawFrame(g, midX - 1, rowY - 1,
                    GameScreen.fonts[0].measureText(lookupString(77)) + 2, lineHeight - 1,
                    3238547);
                GameScreen.fonts[0].drawString(g, lookupString(77), midX, rowY - 2, 0,
                    false);
                drawFrame(g, x2 - 1
                    - GameScreen.fonts[0].measureText(lookupString(77)), rowY - 1,
                    GameScreen.fonts[0].measureText(lookupString(77)) + 2, lineHeight - 1, 3238547);
                // The right header shows string 78, centered in the right box.
                GameScreen.fonts[0]
                    .drawString(g, lookupString(78), x2
                        - (GameScreen.fonts[0].measureText(lookupString(77)) >> 1), rowY - 2, 1,
                        false);
                rowY += rowHeight;
                drawFrame(g, midX - 1, rowY - 1,
                    GameScreen.fonts[0].measureText(lookupString(77)) + 2, lineHeight - 1,
                    535118);
                drawFrame(g, x2 - 1
                        - GameScreen.fonts[0].measureText(lookupString(77)), rowY - 1,
                    GameScreen.fonts[0].measureText(lookupString(77)) + 2, lineHeight - 1, 535118);
                // Words found are centered in the left box and the words-per-minute text in the
                // right one.
                GameScreen.fonts[0].drawString(g, "" + WordGrid.wordsFound, midX
                        + (GameScreen.fonts[0].measureText(lookupString(77)) >> 1), rowY - 2, 1,
                    false);
                GameScreen.fonts[0].drawString(g, WordGrid.wpmText, x2
                        - (GameScreen.fonts[0].measureText(lookupString(77)) >> 1), rowY - 2, 1,
                    false);
                
                GameScreen.fonts[0].forceLowerCase = false;
                break;
            }
            case 13: {
                // Prompt starts a tenth of the way down; the input field sits 12 pixels below the
                // middle and is updated here as well as painted.
                int promptY = GameScreen.screenHeight / 10;
                
                fillScreen(g, 8075168);

                GameScreen.fonts[0].drawString(g, getString(84),
                    GameScreen.centerX, promptY, GameScreen.screenWidth * 3 / 4, 17);

                this.inputField.paint(g, 0,
                    (GameScreen.screenHeight >> 1) + 12);
                
                this.inputField.update();
                break;
            }
            case 14: {
                // Names use anchor 20 (top and left) at a 10% margin and scores anchor 24 (top and
                // right) at the other margin. Row 0 gets a lighter full-width band; after it, only
                // even rows get a band, and the band color steps up after each one.
                int rowY = MenuScreen.panelTop;
                int j = GameScreen.screenWidth / 10;
                int k = GameScreen.screenWidth - j;
                int rowHeight = GameScreen.fonts[0].getLineHeight() + 2;
                int rowColor = 8997289;

                fillScreen(g, 8075168);

                GameScreen.fonts[0]
                    .drawString(g, GameUtils.lookupString(85), GameScreen.screenWidth >> 1,
                        rowY, 1, false);

                rowY += rowHeight * 2;

                GameScreen.fonts[0].forceLowerCase = true;
                
                for (int i = 0; i < 10; i++) {
                    if (i == 0) {
                        g.setColor(rowColor + 3158064);
                        g.fillRect(0, rowY, GameScreen.screenWidth,
                            rowHeight);
                        GameScreen.fonts[0].drawString(g, highscoreNames[i], j, rowY,
                            20, false);
                        GameScreen.fonts[0].drawString(g, "" + highscoreScores[i], k, rowY,
                            24, false);
                        
                        // Rows advance by rowHeight - 2 while bands are rowHeight tall, so
                        // neighbouring bands overlap by 2 pixels.
                        rowY += rowHeight - 2;
                    } else {
                        g.setColor(rowColor);
                        if ((i & 0x1) == 0) {
                            g.fillRect(0, rowY, GameScreen.screenWidth,
                                rowHeight);
                            rowColor += 655370;
                            
                        }
                        GameScreen.fonts[0].drawString(g, highscoreNames[i], j, rowY,
                            20, false);
                        GameScreen.fonts[0].drawString(g, "" + highscoreScores[i], k, rowY,
                            24, false);
                        rowY += rowHeight - 2;
                    }
                }
                
                GameScreen.fonts[0].forceLowerCase = false;
                break;
            }
            case 3:
            case 4:
            case 5:
            default:
                break;
        }
        // No soft key labels during startup.
        if (GameScreen.state == 0) {
            return;
        }

        int fontIndex = getLabelFont();

        // Labels sit 10 pixels above the bottom edge, since the label font is always 0.
        int labelHeight = 2;
        if (fontIndex == 0) {
            labelHeight = 10;
        }
        // soft key labels slide in from the bottom edge while the timer counts down
        if ((GameScreen.labelTimer == -1) || (GameScreen.labelTimer > 3)) {
            GameScreen.labelY = (GameScreen.screenHeight - labelHeight);
        } else if (GameScreen.labelTimer != 0) {
            GameScreen.labelY = (GameScreen.screenHeight - labelHeight + ((4 - GameScreen.labelTimer) << 2));
        } else {
            GameScreen.labelY = GameScreen.screenHeight;
        }
        // The decrement comes after the position is set, so a timer of 1 drops to 0 here and is
        // not drawn; the last visible frame is at timer 2.
        if (GameScreen.labelTimer > 0) {
            GameScreen.labelTimer -= 1;
        }

        boolean drawLabels = false;

        if ((!GameScreen.skipNextRender) && (GameScreen.labelTimer != 0)) {
            if (GameScreen.labelY <= GameScreen.screenHeight) {
                drawLabels = true;
            }
        }
        if (drawLabels) {
            // The clip is reset to the whole screen because the screens above may leave it
            // narrowed.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            if (GameScreen.leftLabelId != -1) {
                drawLabel(g, this.leftLabelBytes, 2, GameScreen.labelY, fontIndex, 20);
            }
            if (GameScreen.rightLabelId != -1) {
                // The right label is placed by its measured width so it ends 2 pixels from the
                // right edge.
                drawLabel(g, this.rightLabelBytes, GameScreen.screenWidth - 2
                    - GameScreen.labelWidth, GameScreen.labelY, fontIndex, 20);
            }
        }
        GameScreen.skipNextRender = false;
    }

    /**
     * Reads dict0.bin, dict1.bin and so on, up to fileCount files, into one 116000-byte buffer,
     * one after another, then picks the target word. Errors are recorded in dictionaryStatus and
     * do not stop the later files.
     */
    private static void loadDictionary() {
        int i = 0;
        int j = 0;
        int k = 0;
        
        System.out.println("loading dictionary");
        if (GameScreen.dictionaryLoaded) {
            return;
        }
        GameScreen.dictionaryLoaded = true;
        
        // i is the write position across all files and k counts bytes within the current file, up
        // to its entry in fileSizes.
        WordGrid.dictionary = new byte[116000];
        int fileCount = DictionaryConfig.fileCount;
        int m = 0;
        
        for (int n = 0; n < fileCount; n++) {
            k = 0;

            InputStream is = null;
            // A missing file sets the status and leaves i where it was, so the next file starts at
            // that same offset.
            if ((is = Runtime.getRuntime().getClass()
                .getResourceAsStream("/dict" + n + ".bin")) == null) {
                System.out.println("is is null!");
                GameScreen.dictionaryStatus = "IS IS NULL ";
            } else {
                DataInputStream dis = new DataInputStream(is);
                try {
                    int size = DictionaryConfig.fileSizes[n];
                    while (k < size) {
                        WordGrid.dictionary[i] = dis.readByte();
                        i++;
                        k++;
                    }
                    is.close();
                    dis.close();
                }
                catch (Exception e) {
                    try {
                        is.close();
                        dis.close();
                    }
                    catch (Exception localException1) {
                    }
                    GameScreen.dictionaryStatus = ("Error in dictionary load: " + e.toString() + "j=" + n + "i=" + i);

                    System.out.println(GameScreen.dictionaryStatus);
                }
            }
        }
        System.out.println("Dictionary loaded");
        // The target word is picked only after every file has been tried.
        WordGrid.targetWord = WordGrid.pickRandomWord();
        System.gc();
    }

    /**
     * Fills a w by h box in color, then draws a one-pixel top edge in color + 2105376 and a bottom
     * edge just below the box in color - 2105376.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h,
            int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(color + 2105376);

        g.fillRect(x, y, w, 1);
        // Clamped at 0 so a dark color never gives a negative color value.
        int s = color - 2105376;
        if (s < 0) {
            s = 0;
        }
        g.setColor(s);

        g.fillRect(x, y + h, w, 1);
    }

    /**
     * Label font index; always 0, which paint uses to pick a label height of 10.
     */
    private static int getLabelFont() {
        return 0;
    }

    /**
     * Reads the name and version, then the buy setup and demo properties. Any exception in either
     * block leaves the flags it would set unchanged, and the branding check runs last so it
     * overrides the buy setup.
     */
    private static void loadAppProperties() {
        getAppProperty2("MIDlet-Vendor");

        GameScreen.appName = getAppProperty2("MIDlet-Name");
        GameScreen.appVersion = ("v" + getAppProperty2("MIDlet-Version"));
        try {
            // Lowercased so "menu" and "exit" match in any case; each flag is on when its word
            // appears anywhere in the value.
            String t = getAppProperty2("C2M-BuySetup");
            String buy = t.toLowerCase();
            
            if( buy.indexOf("menu") != -1) {
                GameScreen.showMenuItem = true;
            } else {
                GameScreen.showMenuItem = false;
            }
            
            if( buy.indexOf("exit") != -1) {
                GameScreen.showExitItem = true;
            } else {
                GameScreen.showExitItem = false;
            }
            
            GameScreen.menuItemCopy = GameScreen.showMenuItem;
            GameScreen.exitItemCopy = GameScreen.showExitItem;
        } catch(Exception e){
        }
        
        try {
            GameScreen.demoHash = getAppProperty2("C2M-Demo");
            
            System.out.println("Hash Code for "+ GameScreen.demoHash + " = "+ GameScreen.demoHash.trim().hashCode());
            
            // A trimmed demo value with this exact hash turns branding off; otherwise it stays on.
            if(GameScreen.demoHash.trim().hashCode() == 843349561) {
                GameScreen.showBranding = false;
            }
        } catch(Exception e){
        }

        // Branding switches off both live buy items, while menuItemCopy and exitItemCopy keep the
        // parsed values.
        if (GameScreen.showBranding) {
            GameScreen.showMenuItem = false;
            GameScreen.showExitItem = false;
        }
    }

    /**
     * If the image cannot be created, logoImage stays null and drawLogoScreen only clears the
     * screen.
     */
    private void loadLogo() {
        String logoImage = "/C2M_logo.png";
        try {
            this.logoImage = Image.createImage(logoImage);
            this.logoWidth = this.logoImage.getWidth();
            this.logoHeight = this.logoImage.getHeight();
        } catch(Exception e){
            this.logoImage = null;
        }
    }

    private void unloadLogo() {
        this.logoImage = null;
    }

    /**
     * Clears the screen, then centers the logo with anchor 20 (top and left) at half the leftover
     * space: a 100-pixel logo on 176 pixels starts at x 38.
     */
    private void drawLogoScreen(Graphics g, boolean flag) {
        fillScreen(g, 16316664);
        if (this.logoImage != null) {
            g.drawImage(this.logoImage, GameScreen.screenWidth - this.logoWidth >> 1,
                GameScreen.screenHeight - this.logoHeight >> 1, 20);
        }
    }

    /**
     * Draws only while titleImage is set: a solid fill, then the title frame centered horizontally
     * near the top, at an eighth of its height minus 2.
     */
    private void drawIntroScreen(Graphics g) {
        if (this.titleImage != null) {
            fillScreen(g, 0);
            g.setColor(123, 55, 160);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            this.titleImage.drawFrameSimple(g,
                GameScreen.centerX,
                this.titleImage.getHeight() / 8 - 2, 1);
        }
    }

    /**
     * The exit hook sees the state being left, and enterState is given that state too.
     */
    final void setState(int newState) {
        exitState(GameScreen.state);
        enterState(newState, GameScreen.state);
    }

    /**
     * Leaving startup drops the logo; leaving the menu closes it.
     */
    private void exitState(int i) {
        switch (i) {
            case 0:
                unloadLogo();
                break;
            case 2:
                menu.close();
                break;
        }
    }

    /**
     * Sets the new state and, for most states, the drawState and soft key labels that go with it.
     */
    private void enterState(int newState, int oldState) {
        state = newState;
        
        // Loading states 0 and 4 start again from step 0 on every entry.
        GameScreen.loadStep = 0;

        switch (newState) {
            case 1:
                loadLogo();

                // Exit screen labels: with the exit item, ids 22 and 2; with branding and the
                // copied exit item, 6 and 2; otherwise none.
                if (GameScreen.showExitItem) {
                    setSoftLabels(22, 2);
                } else if ((GameScreen.showBranding) && (GameScreen.exitItemCopy)) {
                    setSoftLabels(6, 2);
                } else {
                    setSoftLabels(-1, -1);
                }
                GameScreen.stateStartTime = GameUtils.now();
                GameScreen.drawState = 11;
                break;
            case 2:
                // Menu entry index: 1 when coming from startup, 3 when coming from state 3,
                // otherwise 0.
                int minIndex = 0;

                if (oldState == 0)
                    minIndex = 1;
                if (oldState == 3) {
                    minIndex = 3;
                }
                menu.open(minIndex);
                GameScreen.drawState = 7;
                break;
            case 4:
                setSoftLabels(-1, -1);
                GameScreen.progress = 0;
                GameScreen.drawState = 6;
                break;
            case 5:
                
                menu.savedIndices[1] = 0;
                setSoftLabels(1, 9);
                GameScreen.drawState = 9;
                break;
            case 6:
                menu.open(2);
                GameScreen.drawState = 10;
                break;
            case 8:
                GameScreen.drawState = 12;
                setSoftLabels(4, -1);
                break;
            case 9:
                GameScreen.drawState = 13;
                setSoftLabels(4, 16);
                break;
            case 10:
                GameScreen.drawState = 14;
                // The labels match the key update() accepts in state 10: soft right when no name
                // was entered, soft left after an entry.
                if (!GameScreen.nameEntered) {
                    setSoftLabels(-1, 3);
                } else
                    setSoftLabels(4, -1);
                break;
            case 11:
                quitGame();
                break;
        }
    }

    /**
     * Sets state 1 first, then asks the midlet to shut down and exits.
     */
    private static void quitGame() {
        state = 1;
        BoxALMidlet.midlet.destroyApp(false);
        GameUtils.exitApp();
    }

    /**
     * Called at the start of each update. It derives this frame's new presses, adds the soft key
     * presses and marks double presses.
     */
    private static void readKeys() {
        keysCurrent = keysHeld;

        // Keys held now but not last frame: held 10001 with previous 10000 gives a new press mask
        // of 1.
        int pressed = (keysHeld & (keysPrev ^ 0xFFFFFFFF));
        keysNew = pressed;
        keysPrev = keysHeld;

        // Soft key presses go only into keysNew, never into keysCurrent.
        if (GameScreen.softLeftPressed) {
            keysNew |= 512;
        }
        if (GameScreen.softRightPressed) {
            keysNew |= 1024;
        }
        GameScreen.softLeftPressed = false;
        GameScreen.softRightPressed = false;

        // the same keys pressed again within 400 ms count as a double press
        if (pressed != 0) {
            if ((pressed == lastKeyCode)
                    && (GameUtils.now() - lastKeyTime < 400L)) {
                // Bit 24 marks the second press of the same mask within 400 ms, and repeatPending
                // keeps it in keysCurrent while that set stays held.
                keysNew |= 0x1000000;

                GameScreen.repeatPending = true;
            } else {
                lastKeyCode = pressed;
            }
            // The time is updated on every new press, so each further press within 400 ms of the
            // last also counts as a double press.
            lastKeyTime = GameUtils.now();
        }

        // repeatPending ends as soon as the held set differs from the double-pressed mask.
        if ((GameScreen.repeatPending) && (GameScreen.keysCurrent == lastKeyCode)) {
            
            keysCurrent |= 0x1000000;
          
        } else
            GameScreen.repeatPending = false;
    }

    /**
     * Clears only the held mask, so the next readKeys sees no keys held.
     */
    static void clearKeys() {
        keysHeld = 0;
    }

    /**
     * Sets the bit for the key, using the layout listed at keysHeld; KEY_NUM3 sets bit 15.
     */
    public final void keyPressed(int keyCode) {
        if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            keysHeld |= 1 << keyCode - Canvas.KEY_NUM0 + 12;
            return;
        }
        switch (keyCode) {
            case -8:
                keysHeld |= 1 << 25;
                return;
            case Canvas.KEY_POUND:
                keysHeld |= 1 << 22;
                return;
            case Canvas.KEY_STAR:
                keysHeld |= 1 << 23;
                return;
        }
        // Pressing a direction clears its opposite first (-9 clears 8, -5 clears 4, -3 clears 2,
        // -2 clears 1), so up and down, or left and right, are never held together.
        switch (GameUtils.getGameAction(keyCode)) {
            case Canvas.UP:
                keysHeld &= -9;
                keysHeld |= 4;
                break;
            case Canvas.DOWN:
                keysHeld &= -5;
                keysHeld |= 8;
                break;
            case Canvas.LEFT:
                keysHeld &= -3;
                keysHeld |= 1;
                break;
            case Canvas.RIGHT:
                keysHeld &= -2;
                keysHeld |= 2;
                break;
            case Canvas.FIRE:
                keysHeld |= 16;
                break;
            case Canvas.GAME_D:
                keysHeld |= 1 << 22;
                break;
            case Canvas.GAME_C:
                keysHeld |= 1 << 23;
        }
    }

    /**
     * Clears the same bits keyPressed sets for each key.
     */
    protected final void keyReleased(int keyCode) {
        if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
            keysHeld &= (1 << keyCode - Canvas.KEY_NUM0 + 12 ^ 0xFFFFFFFF);
            return;
        }
        switch (keyCode) {
            case -8:
                keysHeld &= (1 << 25 ^ 0xFFFFFFFF);
                return;
            case Canvas.KEY_POUND:
                keysHeld &= (1 << 22 ^ 0xFFFFFFFF);
                return;
            case Canvas.KEY_STAR:
                keysHeld &= (1 << 23 ^ 0xFFFFFFFF);
                return;
        }
        switch (GameUtils.getGameAction(keyCode)) {
            case Canvas.UP:
                keysHeld &= -5;
                break;
            case Canvas.DOWN:
                keysHeld &= -9;
                break;
            case Canvas.LEFT:
                keysHeld &= -2;
                break;
            case Canvas.RIGHT:
                keysHeld &= -3;
                break;
            case Canvas.FIRE:
                keysHeld &= -17;
                break;
            case Canvas.GAME_D:
                keysHeld &= (1 << 22 ^ 0xFFFFFFFF);
                break;
            case Canvas.GAME_C:
                keysHeld &= (1 << 23 ^ 0xFFFFFFFF);
        }
    }

    /**
     * Only sets a flag; readKeys turns it into bit 512 or 1024 on the next update.
     */
    final void softKeyPressed(boolean rightKey) {
        if (rightKey)
            GameScreen.softRightPressed = true;
        else
            GameScreen.softLeftPressed = true;
    }

    /**
     * Stores the ids, encodes both labels with the label font and shows them steadily by setting
     * the timer to -1. An id of -1 leaves that side empty.
     */
    final void setSoftLabels(int leftId, int rightId) {
        leftLabelId = leftId;
        rightLabelId = rightId;
        
        GameScreen.labelTimer = -1;
        this.leftLabelBytes = null;
        this.rightLabelBytes = null;
        GameScreen.labelWidth = 0;
        BitmapFont currentFont = GameScreen.fonts[getLabelFont()];
        if (leftId != -1) {
            String label = GameUtils.getString(leftId);
            // Label 22 is kept in upper case; every other label is lower-cased before encoding.
            if (leftId == 22) {
                label = label.toUpperCase();
            }
            this.leftLabelBytes = currentFont.encodeText(leftId == 22 ? label : label
                .toLowerCase());
        }
        if (rightId != -1) {
            String label = GameUtils.getString(rightId);
            this.rightLabelBytes = currentFont.encodeText(label
                .toLowerCase());
            // Only the right label is measured, because only it is aligned by its width.
            GameScreen.labelWidth = currentFont
                .measureBytes(this.rightLabelBytes);
        }
    }

    static int suspendedInLevel = 0;

    /**
     * Handles the canvas being hidden, from state 2 on and only when not already paused. During a
     * level it switches to the menu state 6, and suspendedInLevel then blocks further handling
     * here. Elsewhere it pauses and saves the labels for update to restore.
     */
    final void hideNotify() {
        if ((GameScreen.pausedState == 0) && (GameScreen.state >= 2)) {
            if (suspendedInLevel == 0) {
                GameUtils.closeStream();
                GameScreen.pauseStartTime = GameUtils.now();

                // Inside a level the menu opens at index 2, drawn over the grid, with labels 1 and
                // 4.
                if (WordGrid.gameShown) {
                    setState(6);
                    setSoftLabels(1, 4);
                    
                    suspendedInLevel = 1;
                } else {
                    // Outside a level the current labels are saved so the resume path in update
                    // can restore them.
                    GameScreen.pausedState = 1;
                    GameScreen.savedLeftId = GameScreen.leftLabelId;
                    GameScreen.savedRightId = GameScreen.rightLabelId;
                    GameScreen.savedLabelTimer = GameScreen.labelTimer;

                    setSoftLabels(-1, -1);
                }

                // Clears all key state so keys held while hidden do not act after the screen
                // returns.
                keysHeld = 0;
                keysNew = 0;
                keysCurrent = 0;
            }
        }
    }

    /**
     * loadStep counts steps within loading states 0 and 4; drawState selects what paint draws and
     * is set by update and enterState.
     */
    static int loadStep;
    static int drawState;

    /**
     * A single saved clip rectangle; saving again overwrites it, so saves cannot be nested.
     */
    static int clipX;

    static int clipY;

    static int clipWidth;

    static int clipHeight;

    public static void saveClip(Graphics g) {
        GameScreen.clipX = g.getClipX();
        GameScreen.clipY = g.getClipY();
        GameScreen.clipWidth = g.getClipWidth();
        GameScreen.clipHeight = g.getClipHeight();
    }

    public static void restoreClip(Graphics g) {
        g.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.clipWidth, GameScreen.clipHeight);
    }

    /**
     * Also resets the clip to the whole screen, which later drawing in the same paint relies on.
     */
    static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Marks the menu's items as required and sets the counters so the default startup step loads
     * them one per frame.
     */
    private static void queueMenuSprites() {
        GameDataLoader.markRequired(MenuScreen.menuOrder, 0);
        GameScreen.progress = 0;
        loadedItems = 0;
        loadTotal = GameDataLoader.countPending();
    }

    /**
     * Draws pre-encoded label bytes with the chosen font and anchor.
     */
    private static void drawLabel(Graphics g, byte[] label, int x, int y,
            int fontIndex, int anchor) {
        fonts[fontIndex].drawBytes(g, label, x, y, anchor, false);
    }

    /**
     * Set by state 8 to the slot the new score takes and used by state 9 for the insertion.
     */
    static int highscoreSlot = 0;

    static boolean nameEntered = false;

    /**
     * Defaults copied into the live tables by resetHighscores and used for any name slot with no
     * record.
     */
    static final String[] defaultNames = { "MAX R", "RUNE", "SAM", "PAUL",
            "OWEN", "NOVA", "VIC P", "ORBIT", "LUNA", "IVY"

    };

    static final int[] defaultScores = { 1000, 780, 640, 500, 440, 320, 280,
            240, 200, 50 };

    /**
     * Sets up 11 save slots, slot 0 for scoreData and 1 to 10 for the names, then default
     * settings: sound on, language 0, vibration on, and the default table.
     */
    private static void initSettings() {
        allocateSaveSlots(11);

        scoreData[0] = 1;

        enableSound(true);
        scoreData[1] = 0;

        scoreData[2] = 1;

        resetHighscores();
    }

    /**
     * Copies the defaults into the live tables and into scoreData[4..13], so a later save writes
     * the defaults too.
     */
    static void resetHighscores() {
        for (int i = 0; i < 10; i++) {
            highscoreNames[i] = defaultNames[i];
            highscoreScores[i] = defaultScores[i];
            scoreData[(4 + i)] = highscoreScores[i];
        }
    }

    /**
     * Reads scoreData from slot 0, then the language, the scores and the names. A missing or
     * unreadable slot 0 keeps the values already in scoreData.
     */
    private static void loadHighscores() {
        byte[] recordData = null;

        try {
            if ((recordData = loadData(0)) != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
                DataInputStream dis = new DataInputStream(bais);

                // scoreData is filled in place, so if reading fails partway the ints read before
                // the failure stay.
                for (int i = 0; i < 19; i++) {
                    scoreData[i] = dis.readInt();
                }
                try {
                    dis.close();
                }
                catch (Exception localException1) {
                }
            }
        } catch (Exception localException2) {
        }

        GameUtils.babbleLanguage = (byte) scoreData[1];

        for (int i = 0; i < 10; i++) {
            highscoreScores[i] = scoreData[(4 + i)];

            // Each name comes from slots 1 to 10 and is decoded with the platform's default
            // charset; a missing slot falls back to the default name.
            if ((recordData = loadData(i + 1)) != null)
                highscoreNames[i] = new String(loadData(i + 1));
            else
                highscoreNames[i] = defaultNames[i];
        }
        // Sound is switched on or off from the stored flag.
        enableSound(scoreData[0] > 0);
    }

    /**
     * Copies the scores into scoreData[4..13], writes all 19 ints to slot 0, then writes each
     * name's default-charset bytes to slots 1 to 10.
     */
    static void saveHighscores() {
        for (int i = 0; i < 10; i++) {
            scoreData[(4 + i)] = highscoreScores[i];
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 19; i++) {
                dos.writeInt(scoreData[i]);
            }
            saveData(0, baos.toByteArray());
        } catch (Throwable localThrowable1) {
            // A failure while writing slot 0 returns before any name is saved.
            return;
        }
        try {
            dos.close();
        } catch (Exception e) {
        }
        System.out.println("saving highscore names");

        for (int i = 0; i < 10; i++)
            saveData(i + 1, highscoreNames[i].getBytes());
    }

    private static void loadSounds() {
        // Hands the loader's sound file list to the sound player.
        setSoundNames(GameDataLoader.soundFiles);
    }

    static void playEffect(int soundIdx) {
        // A negative index means no sound and is ignored, as in stopEffect.
        if (soundIdx < 0)
            return;
        playSound(soundIdx);
    }

    static void stopEffect(int soundIdx) {
        if (soundIdx < 0)
            return;
        stopSound(soundIdx);
    }

    static void enableSound(boolean enabled) {
        setSoundEnabled(enabled);
    }

    /**
     * Vibrates only when the midlet is not paused and setting 2 is on.
     */
    static void vibrateIfOn(int duration) {
        if (BoxALMidlet.paused) {
            return;
        }
        if (GameScreen.scoreData[2] == 1)
            GameUtils.vibrate(duration);
    }

    /**
     * Loads the language strings, then reads that locale's buy URL and label from the application
     * properties.
     */
    final void setLanguage(int languageIndex) {
        GameUtils.loadBabble("/language", languageIndex);

        GameScreen.buyUrl = getAppProperty2("C2M-URL-" + GameUtils.localeNames[languageIndex]);
        
        // A missing URL, or one shorter than 3 characters, turns off every buy item flag,
        // including the copies.
        if ((GameScreen.buyUrl == null) || (GameScreen.buyUrl.length() < 3)) {
            GameScreen.showMenuItem = false;
            GameScreen.showExitItem = false;
            GameScreen.menuItemCopy = false;
            GameScreen.exitItemCopy = false;
            System.out.println("buymore set to false");
        }
        
        GameScreen.buyLabel = readLocalizedString("C2M-Label-" + GameUtils.localeNames[languageIndex]);
        
        // Without a localized label, string 23 is used while branding is on and string 22
        // otherwise.
        if (GameScreen.buyLabel == null) {
            GameScreen.buyLabel = getString(GameScreen.showBranding ? 23 : 22);
        }
    }

    /**
     * Returns null for a missing or empty property. Otherwise it replaces each backslash-u escape
     * with the character given by the next four hex digits and cuts the result to 16 characters.
     */
    private static String readLocalizedString(String key) {
        String src = getAppProperty2(key);
        if ((src == null) || (src.length() <= 0)) {
            return null;
        }
        String text = src;
        // decode \\uXXXX escapes written in the application properties
        if (src.indexOf("\\u") >= 0) {
            StringBuffer buf = new StringBuffer(text);
            int pos = 0;
            char[] hexBuf = new char[4];
            do {
                if ((buf.charAt(pos++) == '\\') && (buf.charAt(pos) == 'u')) {
                    buf.getChars(pos + 1, pos + 5, hexBuf, 0);
                    buf.setCharAt(pos - 1, (char) Integer.parseInt(new String(hexBuf), 16));
                    buf.delete(pos, pos + 5);
                }
                if (pos >= buf.length())
                    break;
            } while (true);
            text = buf.toString();
        }
        // Labels longer than 16 characters keep only their first 16.
        if (text.length() > 16) {
            text = text.substring(0, 16);
        }
        return text;
    }
}
