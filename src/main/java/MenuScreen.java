/*
 * Builds, drives and draws the game's menus. open loads the resources the first menu needs,
 * computes the screen layout into static fields and passes a menu number to showMenu. showMenu
 * either performs an action (a state change or a settings toggle) and returns, or fills the
 * parallel itemData and itemValues vectors from a byte template or helper calls and lays out the
 * rows. Each frame, update turns new key bits into a cursor or scroll move, or into the next menu
 * number, which goes back into showMenu. paint then draws the visible rows, the panel and the
 * scroll arrows from the same fields. Plain items become one selectable row each, while header
 * text is wrapped into several non-selectable lines and puts the menu into scrolling text mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One instance serves every menu. Most of the layout values are static so that the static helpers
 * drawFrame, wrapText and addWrappedLine can read them without an instance.
 */
public final class MenuScreen implements DictionaryConfig {

    static GameScreen screen;
    /**
     * Only drawFrame draws through this field, not the Graphics passed to paint, so it must be
     * assigned before an in-game paint.
     */
    static Graphics screenGraphics;
    /**
     * Wrap width for header text, set by computeLayout to seven eighths of the screen width, for
     * example 210 on a 240-wide screen.
     */
    int textWidth;
    boolean showPanel;
    boolean singleColumn;
    boolean wrapAround;
    boolean inGame;
    boolean isTextMode;
    boolean scrollable;
    boolean softKeyOnly;
    /**
     * Menu numbers that the left and right soft keys open; -1 means the key has no fixed target.
     */
    int leftTarget;
    int rightTarget;
    /**
     * String ids passed to setSoftLabels as the soft key labels; -1 means no label.
     */
    int leftCommand;
    int rightCommand;
    /**
     * Auto-repeat countdown shared by the up and down keys in text mode.
     */
    int repeatCounter;
    /**
     * Encoded copy of string 14, drawn under the panel sprite when branding is shown.
     */
    byte[] bannerImage;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int panelHeight;
    static int iconHeight;
    /**
     * Set in computeLayout from sprite 2's maxHeight and used as the gap reserved above and below
     * a scrolling list for the arrows.
     */
    static int padding;       // vertical padding of main menu items (top and bottom)
    static int itemHeight;
    static int itemSpacing;
    static int panelTop;
    /**
     * Also equals screenHeight / 4, and menuTop is the rest of the screen, so the default
     * available height is three quarters of the screen.
     */
    static int topMargin;      // distance from top of screen to top of menu select area
    static int menuBottom;
    static int menuTop;
    static int panelBoxHeight;
    static int panelBoxY;
    static int helpTop;
    static int helpBottom;
    static int helpHeight;
    static int listTop;
    static int listBottom;
    /**
     * Per-row lift of 1 to 3 pixels, indexed by item position, so a list menu can hold at most 12
     * items; open resets every entry to 1.
     */
    static int[] pulseTable = new int[12];
    /**
     * Overlay frames of sprite 3 for the selected row; each one is shown for two steps of
     * pulseIndex.
     */
    static int[] pulseFrames = {2, 3, 4, 5, 6, 7, 6, 5, 4, 3};
    static int pulseIndex = 0;
    /**
     * Pixel offsets that make the scroll arrows bounce; the scroll timers index into this and
     * return to 0 after the last entry.
     */
    static int[] arrowOffsets = {0, 1, 2, 3, 2, 1};
    static int scrollUpTimer = 0;
    static int scrollDownTimer = 0;
    /**
     * Encoded text of every row, both item labels and wrapped header lines, in display order.
     */
    static Vector itemData;
    /**
     * Integer value of each selectable item at the same index as its label in itemData; header
     * lines add nothing here, so in text mode this vector can be shorter than itemData.
     */
    Vector itemValues;
    int selectedItemWidth;
    /**
     * Remembered cursor position for menu types 0 to 7, written when a selection leaves such a
     * menu and read back when showMenu rebuilds it.
     */
    int[] savedIndices;
    int menuType;
    int selectedIndex;
    int itemCount;
    /**
     * Index of the first row drawn; visibleCount rows from here fit in the list area.
     */
    int firstVisible;
    int visibleCount;
    int rowSpacing;
    int scrollDirection;
    int scrollFrame;
    /**
     * When non-zero, counts up to 8 and then clears; while it is non-zero, paint hides the scroll
     * arrows and keeps the previous menu's panel.
     */
    int blinkTimer;
    /**
     * Copy of showPanel taken by resetState before it clears it, so paint can keep drawing the
     * panel from the menu being left.
     */
    boolean wasPanel;
    /**
     * Resource ids passed to GameDataLoader.markRequired when a menu opens outside a game.
     */
    static short[] menuOrder = {1, 3, 2, 5, 6, 7, 8, 9, 4, 10, 11};
    static int cursorBlink;
    /**
     * Byte programs read by parseTemplate and indexed by menu type, so template n defines menu n
     * wherever showMenu falls through to parseTemplate(menuTemplates[menuType]).
     */
    static byte[][] menuTemplates = {
            {1, 3, 13, 17, 18, 13, 18, 2, 13, 19, 4, 13, 21, 5, 13, 85, 50, 17, 22, 16, 18, 23, 14, 13, 25, 12, 11, 1, -1, 12, 2, 12, 2},
            {7, 9, 13, 10, 40, 13, 80, 49, 13, 19, 4, 13, 18, 3, 13, 20, 17, 11, 1, -1, 12, 4, 40, 2},
            {1, 7, 18, 13, 26, 6, 13, 44, 7, 13, 46, 8, 11, 1, -1, 12, 3, 0, 2},
            {1, 7, 18, 13, 26, 6, 13, 44, 7, 11, 1, -1, 12, 3, 0, 2},
            {1, 7, 19, 13, 86, 9, 13, 87, 10, 13, 90, 19, 13, 89, 39, 11, 1, -1, 12, 3, 0, 2},
            {7, 21, 5, 8, 40, 8, 41, 8, 42, 12, 3, 0, 2},
            {1, 7, 27, 13, 7, 33, 13, 8, 32, 11, 1, -1, 12, 3, 2, 2},
            {1, 7, 30, 13, 7, 35, 13, 8, 34, 11, 1, -1, 12, 3, 2, 2},
            {1, 7, 46, 8, 33, 11, 8, 36, 12, 7, 2, 4, 2},
            {7, 86, 8, 91, 12, 3, 4, 2},
            {7, 87, 8, 92, 12, 3, 4, 2},
            {7, 88, 8, 98, 12, 3, 4, 2},
            {1, 7, 24, 8, 34, 11, 8, 37, 12, 7, 0, 4, 2},
            {1, 8, 27, 11, 8, 44, 12, 7, 45, 4, 2},
            {1, 7, 23, 8, 38, 11, 6, 38, 12, 3, 0, 4, 2},
            {1, 7, 23, 8, 38, 11, 6, 38, 12, 2, 51, 4, 2},
            {1, 7, 22, 8, 37, 11, 8, 38, 12, 7, 0, 4, 2},
            {1, 7, 20, 8, 36, 11, 8, 43, 12, 7, 0, 4, 2},
            {1, 7, 54, 13, 55, 31, 13, 56, 31, 13, 57, 31, 13, 58, 31, 13, 59, 31, 11, 1, -1, 12, 3, 0, 2},
            {7, 90, 8, 93, 12, 3, 4, 2},
            {1, 7, 23, 8, 39, 12, 2, 51, 4, 2}};
    /**
     * Target vector and font index that wrapText stores for addWrappedLine; a wrap call must
     * finish before another one starts.
     */
    static Vector wrapLines;
    static int wrapFont;

    MenuScreen(GameScreen screen) {
        MenuScreen.screen = screen;
        // Eight slots match the menu types below 8 that remember their cursor.
        savedIndices = new int[8];
    }

    /**
     * Derives all layout values from the HUD size and the loaded sprites and fonts.
     */
    private void computeLayout() {
        screenWidth = GameUtils.hudX;
        screenHeight = GameUtils.hudY;
        // Example: with a 240 by 320 HUD, centerX is 120.
        centerX = screenWidth >> 1;
        textWidth = (screenWidth * 7) / 8;
        // The in-game branch reuses panelTop, itemHeight and itemSpacing, which only the
        // out-of-game branch sets, so at least one out-of-game layout must run first for these to
        // be non-zero.
        if (inGame) {
            helpTop = panelTop + itemHeight;
            helpBottom = screenHeight - itemSpacing;
            helpHeight = helpBottom - helpTop;
        } else {
            // Example: a 120-pixel panel sprite on a 320-high screen gives panelTop 13, panelBoxY
            // 80, panelBoxHeight 240, topMargin 80 and menuTop 240.
            panelHeight = GameScreen.sprites[1].getHeight();
            iconHeight = GameScreen.sprites[2].maxWidth();
            padding = GameScreen.sprites[2].maxHeight();

            itemHeight = GameScreen.fonts[0].getLineHeight();

            itemSpacing = GameScreen.fonts[0].getLineHeight();

            menuBottom = screenHeight;
            panelTop = (panelHeight / 8) - 2;
            panelBoxY = (panelHeight * 2) / 3;
            panelBoxHeight = menuBottom - panelBoxY;
            topMargin = screenHeight / 4;
            menuTop = menuBottom - topMargin;
        }
    }

    /**
     * Entry point. Menu id 1 opens menu 13 after restoring the language and the saved toggles, id
     * 2 opens the in-game menu 1, and any other id opens menu 0 with the game hidden.
     */
    final void open(int menuId) {
        itemData = new Vector();
        itemValues = new Vector();
        int targetMenu = 0;
        inGame = false;
        // Every row starts with a one-pixel lift so no row appears pushed up when the menu
        // appears.
        for (int i = 0; i < pulseTable.length; i++) {
            pulseTable[i] = 1;
        }
        pulseIndex = 0;
        switch (menuId) {
            case 1:
                // Seeds the cursors of menu types 6 and 7 from the stored settings. In template 6,
                // index 0 carries value 33, which stores 0 into scoreData[0], and index 1 carries
                // value 32, which stores 1, so the cursor lands on the option that is already in
                // effect.
                savedIndices[6] = GameScreen.scoreData[0];
                savedIndices[7] = GameScreen.scoreData[2];
                screen.setLanguage(GameScreen.languageIndex);
                targetMenu = 13;
                if (GameScreen.showBranding) {
                    bannerImage = GameScreen.fonts[0].encodeText(GameUtils.getString(14));
                }
                break;
            case 2:
                inGame = true;
                targetMenu = 1;
                break;
            default:
                WordGrid.gameShown = false;
                targetMenu = 0;
                break;
        }
        // Discards keys pressed before the menu opened, so they cannot select the first row.
        GameScreen.keysNew = 0;
        if (!inGame) {
            // Menu id 3 keeps whatever resources are already marked required; other ids start from
            // an empty set.
            if (menuId != 3) {
                GameDataLoader.clearRequired();
            }

            GameDataLoader.markRequired(menuOrder, 0);
            GameDataLoader.unloadUnused();
            int pendingCount = GameDataLoader.countPending();
            // Keeps the stream open across the batch of loads, and it is closed once afterwards.
            GameUtils.keepStreamOpen = true;
            for (int i = 0; i < pendingCount;) {
                GameDataLoader.loadNextPending();
                i++;
            }
            GameUtils.keepStreamOpen = false;
            GameUtils.closeStream();
        }
        // Layout must be computed before showMenu, which reads the list area values.
        computeLayout();
        showMenu(targetMenu);
    }

    /**
     * resetState uses itemData and itemValues, so it has to run before they are set to null. After
     * this, showMenu cannot be called until open runs again.
     */
    final void close() {
        resetState();
        itemData = null;
        itemValues = null;
    }

    /**
     * Rebuilds the menu for menuType, or performs that number's action. Numbers that only act
     * (state changes, level starts, redirects) return early, while the others fall through to the
     * shared row layout at the end.
     */
    final void showMenu(int menuType) {
        int savedValue = 0;
        System.out.println("menusetstate");
        // Reads the value of the item under the cursor before resetState clears the vectors. Only
        // case 30 uses it, to receive the language chosen in menu 25.
        if (selectedIndex < itemValues.size()) {
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            savedValue = (Integer) itemValues.elementAt(selectedIndex);
        }

        resetState();
        this.menuType = menuType;
        switch (menuType) {
            // Inside a game, requests for menus 0 and 2 are redirected to templates 1 and 3.
            case 0:
                if (inGame) {
                    this.menuType = 1;
                }
                parseTemplate(menuTemplates[this.menuType]);
                break;
            case 2:
                if (inGame) {
                    this.menuType = 3;
                }
                parseTemplate(menuTemplates[this.menuType]);
                break;
            case 9:
                parseTemplate(menuTemplates[menuType]);
                break;
            case 10:
                setTitle(87);
                addHeader(92);
                if (GameScreen.showMenuItem) {
					addHeaderText(GameScreen.buyLabel.toUpperCase() + GameUtils.getString(94));
                }
                if (GameScreen.showBranding && GameScreen.menuItemCopy) {
                    addHeaderText(GameScreen.buyLabel.toUpperCase() + GameUtils.getString(95));
                }
                setRightCommand(3, 4);
                break;
            // Adds one row per set flag, and its value is the flag index. When no flag is set,
            // itemValues stays empty and elementAt(0) throws ArrayIndexOutOfBoundsException.
            case 25:
                // babbleLanguage holds each index while its row is built, and is then reset to the
                // first row's value so it matches the cursor at index 0.
                for (int i = 0; i < GameUtils.flagArray.length; i++) {
                    if (GameUtils.flagArray[i]) {
                        GameUtils.babbleLanguage = (byte) i;
                        addItem(0, i);
                    }
                }
                selectedIndex = 0;
                GameUtils.babbleLanguage = (byte) ((Integer) itemValues.elementAt(selectedIndex)).intValue();
                // The select key opens menu 30 with the highlighted value, which case 30 reads
                // through savedValue.
                setLeftCommand(1, 30);
                break;
            // Applies the chosen language, rebuilds the banner in the new language, and opens menu
            // 13 through a recursive call.
            case 30:
                GameScreen.languageIndex = savedValue;
                screen.setLanguage(GameScreen.languageIndex);
                if (GameScreen.showBranding) {
                    bannerImage = GameScreen.fonts[0].encodeText(GameUtils.getString(14));
                }
                showMenu(13);
                return;
            // Starts the level that was under the cursor when the selection was made. update
            // writes WordGrid.lastSelection on every list frame.
            case 31:
                WordGrid.levelIndex = WordGrid.lastSelection;
                WordGrid.restartLevel();
                screen.setState(5);
                return;
            case 32:
                // Settings cases 32 to 35 write and save only when the value actually changes,
                // then show a confirmation message.
                if (GameScreen.scoreData[0] == 0) {
                    GameScreen.scoreData[0] = 1;
                    GameScreen.enableSound(true);
                    GameScreen.saveHighscores();
                }

                showMessage(27, 28);
                break;
            case 33:
                if (GameScreen.scoreData[0] == 1) {
                    GameScreen.scoreData[0] = 0;
                    GameScreen.enableSound(false);
                    GameScreen.saveHighscores();
                }

                showMessage(27, 29);
                break;
            case 34:
                if (GameScreen.scoreData[2] == 0) {
                    GameScreen.scoreData[2] = 1;
                    GameScreen.saveHighscores();
                    GameScreen.vibrateIfOn(100);
                }
                showMessage(30, 31);
                break;
            case 35:
                if (GameScreen.scoreData[2] == 1) {
                    GameScreen.scoreData[2] = 0;
                    GameScreen.saveHighscores();
                }
                showMessage(30, 32);
                break;
            case 36:
                GameScreen.resetHighscores();
                GameScreen.saveHighscores();
                showMessage(46, 35);
                break;
            case 37:
                screen.setState(1);
                return;
            case 38:
                screen.setState(7);
                return;
            case 39:
                WordGrid.levelIndex = 0;
                WordGrid.tutorialOnly = true;
                WordGrid.tutorialPage = 1;
                WordGrid.secondsLeft = 100L;
                WordGrid.restartLevel();
                screen.setState(5);
                return;
            case 40:
                screen.setSoftLabels(1, 9);
                // Adds the time spent in the pause menu to accumulatedTime before play resumes.
                GameScreen.accumulatedTime += GameUtils.now() - GameScreen.pauseStartTime;
                GameScreen.suspendedInLevel = 0;
                screen.setState(5);
                return;
            case 41:
                WordGrid.restartLevel();
                screen.setState(5);
                return;
            case 42:
                screen.setState(3);
                return;
            case 43:
                screen.setState(2);
                return;
            case 44:
                GameScreen.scoreData[0] = 1;
                GameScreen.enableSound(true);
                parseTemplate(menuTemplates[0]);
                break;
            case 45:
                GameScreen.scoreData[0] = 0;
                GameScreen.enableSound(false);
                parseTemplate(menuTemplates[0]);
                break;
            case 46:
                showMenu(0);
                return;
            case 47:
                showMenu(0);
                return;
            case 48:
                screen.setState(3);
                return;
            case 49:
                screen.setSoftLabels(1, 9);
                GameScreen.accumulatedTime += GameUtils.now() - GameScreen.pauseStartTime;
                GameScreen.suspendedInLevel = 0;
                WordGrid.computeScore();
                screen.setState(8);
                return;
            case 50:
                screen.setState(10);
                GameScreen.nameEntered = false;
                return;
            case 51:
                screen.setState(11);
                return;
            default:
                parseTemplate(menuTemplates[menuType]);
        }
        // Shared layout for every menu that did not return. It restores the cursor and picks the
        // list area and the number of visible rows.
        itemCount = itemData.size();
        selectedIndex = 0;
        // Menus 8 and above always open on their first row.
        if (this.menuType < 8) {
            selectedIndex = savedIndices[this.menuType];
        }
        // Assumes the menu has at least one row, since elementAt(selectedIndex) throws on an empty
        // vector.
        selectedItemWidth = GameScreen.fonts[0].measureBytes((byte[]) itemData.elementAt(selectedIndex));
        // The default area is the region below the panel; the in-game help area or the panel box
        // replaces it where those apply.
        int availHeight = menuTop;
        int availTop = topMargin;
        if (inGame) {
            availHeight = helpHeight;
            availTop = helpTop;
        } else {
            if (showPanel) {
                availHeight = panelBoxHeight;
                availTop = panelBoxY;
            }
        }

        // These menu types start near the top of the screen, a tenth of the height less one and a
        // half paddings. paint anchors the same types at screenHeight / 10.
        if (this.menuType == 9 || this.menuType == 10 || this.menuType == 11 || this.menuType == 19 || this.menuType == 5) {
            availTop = (screenHeight / 10) - padding - (padding / 2);
        }
        if (isTextMode) {
            rowSpacing = itemSpacing;
            // Example: 100 pixels of height at 12 per row fits 8 lines. With 10 lines the text
            // scrolls, and with a padding of 6 the area shrinks to 88, giving 7 visible lines.
            int rows = availHeight / rowSpacing;
            if (rows >= itemCount) {
                visibleCount = itemCount;
                scrollable = false;
            } else {
                scrollable = true;
                availHeight -= 2 * padding;
                visibleCount = availHeight / rowSpacing;
            }
        } else {
            if (singleColumn) {
                visibleCount = 1;
                rowSpacing = itemHeight;
                scrollable = itemCount > 1;
            } else {
                // A multi-row list always shows up to 3 items, 8 pixels apart beyond the font
                // height, and it scrolls whenever there is more than one item.
                rowSpacing = (itemHeight + 8);
                scrollable = itemCount > 1;
                availHeight -= 2 * padding;
                visibleCount = 3;
                if (visibleCount > itemCount) {
                    visibleCount = itemCount;
                }
            }
        }
        // Centers the visible rows in the area. Example: availTop 60, 88 pixels after the padding
        // is removed, and 3 rows of 20 give listTop 60 + 14 + 6 + 8 = 88 and listBottom 88 + 60 +
        // 6 = 154.
        int totalHeight = visibleCount * rowSpacing;
        if (scrollable) {
            listTop = availTop + ((availHeight - totalHeight) / 2) + padding;
        } else {
            listTop = availTop + ((availHeight - totalHeight) / 2);
        }
        if (!isTextMode) {
            listTop += 8;
        }
        listBottom = listTop + totalHeight + padding;
        // Moves the window down until a restored cursor is inside it.
        firstVisible = 0;
        while (selectedIndex >= firstVisible + visibleCount) {
            firstVisible++;
        }

        // Clears key bits so the key that opened this menu is not also handled as input to it.
        GameScreen.keysNew = 0;
        screen.setSoftLabels(leftCommand, rightCommand);
        // Uses the requested number rather than this.menuType, so an in-game request for 0 plays
        // nothing even though it shows template 1. Effect 0 plays for every other number, and the
        // first call also needs sound or vibration to be on.
        if ((BoxALMidlet.soundEnabled || BoxALMidlet.vibrateEnabled) && menuType != 13 && menuType != 0) {
            GameScreen.playEffect(0);
        }
        if (!(menuType == 13 || menuType == 0)) {
            GameScreen.playEffect(0);
        }

        System.out.println("menu set state end");

    }

    // opcodes above 6 carry one argument, opcodes above 10 a second one; 2 ends the template
    private void parseTemplate(byte[] template) {
        // Runs one template until opcode 2. Example: {7, 86, 8, 91, 12, 3, 4, 2} calls
        // setTitle(86) and addHeader(91), then setRightCommand(3, 4), then stops. A 2 that is read
        // as an argument, as in the 12, 2, 12 near the end of template 0, does not stop the loop.
        int pos = 0;
        byte arg1 = 0;
        byte arg2 = 0;
        byte op;
        do {
            // Arguments are read before the switch, so an opcode with no case below still consumes
            // its argument bytes and parsing stays aligned.
            if ((op = template[pos++]) > 6) {
                arg1 = template[pos++];
            }
            if (op > 10) {
                arg2 = template[pos++];
            }

            switch (op) {
                case 1:
                    showPanel = true;
                    break;
                case 3:
                    singleColumn = false;
                    wrapAround = true;
                    break;
                case 4:
                    softKeyOnly = true;
                    break;
                case 5:
                    addHeaderText(GameScreen.appName);
                    if (GameScreen.showBranding) {
                        addHeaderText("Demo " + GameScreen.appVersion + "\n\n");
                    } else {
                        addHeaderText(GameScreen.appVersion + "\n\n");
                    }
                    break;
                case 7:
                    setTitle(arg1);
                    break;
                case 8:
                    addHeader(arg1);
                    break;
                case 11:
                    setLeftCommand(arg1, arg2);
                    break;
                case 12:
                    setRightCommand(arg1, arg2);
                    break;
                case 13:
                    // Inside a game, item string 89 is left out, and without vibration item string
                    // 44 is left out. Because they are skipped rather than hidden, they also have
                    // no index in itemValues.
                    if (inGame && arg1 == 89) {
                        System.out.println("MISS OUT TUTORIAL IN GAME");
                        break;
                    }
                    if (BoxALMidlet.noVibration && arg1 == 44) {
                        break;
                    }
                    addItem(arg1, arg2);
                    break;
                // Only arg2, the item value, is used here; the label is always buyLabel, and the
                // row appears only when showMenuItem is set.
                case 17:
                    System.out.println("mi buymore");
                    if (GameScreen.showMenuItem) {
                        System.out.println("mi buymore replaced");
                        addItemText(GameScreen.buyLabel, arg2);
                    }
                    break;
                // Adds the row only when branding is shown. Item string 23 becomes a buyLabel row
                // that also needs menuItemCopy.
                case 18:
                    if (GameScreen.showBranding) {
                        if (arg1 == 23) {
                            if (GameScreen.menuItemCopy) {
                                addItemText(GameScreen.buyLabel, arg2);
                            }
                        } else {
                            addItem(arg1, arg2);
                        }
                    }
                    break;
            }
        } while (op != 2);
    }

    /**
     * Builds a confirmation screen: a title, a wrapped text body and a left command that opens
     * menu 2.
     */
    private void showMessage(int leftStr, int rightStr) {
        setTitle(leftStr);
        addHeader(rightStr);
        setLeftCommand(4, 2);
    }

    // Clears the menu contents and the per-menu settings
    private void resetState() {
        // Clears everything that parseTemplate and the add helpers set, so each menu starts from
        // the same defaults: no panel, list mode, wrapping on, no soft key targets.
        wasPanel = showPanel;
        showPanel = false;
        isTextMode = false;
        singleColumn = false;
        wrapAround = true;
        softKeyOnly = false;
        rightCommand = leftCommand = -1;
        rightTarget = leftTarget = -1;
        itemData.removeAllElements();
        itemValues.removeAllElements();
        selectedIndex = itemCount = 0;
        scrollFrame = scrollDirection = 0;
    }

    /**
     * String ids 22 and 23 take buyLabel instead of a table string. In both cases the text is
     * encoded with font 0.
     */
    private void setTitle(int str) {
        String s;
        if (str != 23 && str != 22) {
            s = GameUtils.getString(str);
        } else {
            s = GameScreen.buyLabel;
        }
        GameScreen.fonts[0].encodeText(s);
    }

    /**
     * Passing -1 as the target makes the select key use the highlighted item's own value instead.
     */
    private void setLeftCommand(int str, int target) {
        leftCommand = str;
        leftTarget = target;
    }

    private void setRightCommand(int str, int target) {
        rightCommand = str;
        rightTarget = target;
    }

    private void addItem(int str, int value) {
        addItemText(GameUtils.getString(str), value);
    }

    /**
     * Keeps itemData and itemValues aligned by always adding to both.
     */
    private void addItemText(String str, int value) {
        itemData.addElement(GameScreen.fonts[0].encodeText(str));
        itemValues.addElement(new Integer(value));
    }

    /**
     * Any header switches the whole menu to text mode, where rows scroll as lines and are not
     * selectable. The wrapped lines go into itemData with no values.
     */
    private void addHeader(int str) {
        isTextMode = true;
        wrapText(GameUtils.getString(str), textWidth, itemData, 0);
    }

    private void addHeaderText(String str) {
        isTextMode = true;
        wrapText(str, textWidth, itemData, 0);
    }

    /**
     * Called once per frame. It advances the timers, handles a selection or a move, and then
     * counts down the cursor blink.
     */
    final void update() {
        if (blinkTimer != 0) {
            if (++blinkTimer == 8) {
                blinkTimer = 0;
            }

        }
        // The single-column slide animation lasts 8 frames and then clears its direction.
        if (scrollDirection != 0) {
            if (++scrollFrame == 8) {
                scrollDirection = scrollFrame = 0;
            }

        }
        // showMenu(31) sets menuType to 31 before it returns, so each later update on this menu
        // starts the level again, this time setting the state before restartLevel.
        if (menuType == 31) {
            WordGrid.levelIndex = WordGrid.lastSelection;
            screen.setState(5);
            WordGrid.restartLevel();
            return;
        }
        // A right soft key press takes the right target. A select press is checked after it, so
        // when both arrive in the same frame, the left target or item value wins.
        int selectedState = -1;
        if ((GameScreen.keysNew & 0x400) != 0) {
            selectedState = rightTarget;
        }
        // 131600 is 0x20210, which includes the 512 bit, so a soft-key-only menu accepts just part
        // of the usual select keys.
        int mask = softKeyOnly ? 512 : 131600;
        if ((GameScreen.keysNew & mask) != 0) {
            selectedState = leftTarget;
            // In text mode, selectedIndex can be past the end of itemValues, and then nothing is
            // selected.
            if (selectedState == -1 && selectedIndex < itemValues.size()) {
                selectedState = ((Integer) (itemValues.elementAt(selectedIndex))).intValue();
            }
        }
        if (selectedState != -1) {
            GameScreen.keysNew = 0;
            // Stores the cursor of menus 0 to 7 so that returning to them puts it back on the same
            // row.
            if (menuType < 8) {
                savedIndices[menuType] = selectedIndex;
            }
            blinkTimer = 0;
            showMenu(selectedState);
            return;
        }
        int keys = GameScreen.keysNew;
        boolean down;
        boolean up;
        boolean held_down;
        boolean held_up;
        // Single-column menus read a different pair of key masks for up and down than stacked
        // lists do.
        if (singleColumn) {
            down = (keys & 0x40002) != 0;
            up = (keys & 0x10001) != 0;
            held_down = (GameScreen.keysCurrent & 0x40002) != 0;
            held_up = (GameScreen.keysCurrent & 0x10001) != 0;
        } else {
            down = (keys & 0x100008) != 0;
            up = (keys & 0x4004) != 0;
            held_down = (GameScreen.keysCurrent & 0x100008) != 0;
            held_up = (GameScreen.keysCurrent & 0x4004) != 0;
        }
        if (!isTextMode) {
            int prevSelected = selectedIndex;
            // Example: 5 items, 3 visible, window at 0 and cursor on 2. Pressing down moves the
            // cursor to 3 and the window to 1. Pressing up from row 0 with wrapping moves the
            // cursor to 4 and the window to 2.
            if (down) {
                scrollDownTimer = 1;
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                    if (selectedIndex > (firstVisible + visibleCount) - 1) {
                        firstVisible = selectedIndex - visibleCount + 1;
                    }
                } else if (wrapAround) {
                    selectedIndex = 0;
                    firstVisible = 0;
                }

            }
            if (up) {
                scrollUpTimer = 1;
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < firstVisible) {
                        firstVisible = selectedIndex;
                    }
                } else if (wrapAround) {
                    selectedIndex = itemCount - 1;
                    if (firstVisible < itemCount - visibleCount) {
                        firstVisible = itemCount - visibleCount;
                    }
                }
            }
            // Published every frame, so case 31 and this class's menuType 31 branch read the row
            // under the cursor.
            WordGrid.lastSelection = selectedIndex;
            // A new row restarts the blink cycle, recomputes the label width and, for
            // single-column menus, starts the slide in the direction of the move.
            if (selectedIndex != prevSelected) {
                cursorBlink = 0;
                if (singleColumn) {
                    scrollDirection = down ? +1 : -1;
                    scrollFrame = 1;
                }
                selectedItemWidth = GameScreen.fonts[0].measureBytes((byte[]) itemData.elementAt(selectedIndex));
                // In the language menu, the highlighted language is applied as soon as the cursor
                // moves, and the right label is cleared.
                if (menuType == 25) {
                    int language = ((Integer) itemValues.elementAt(selectedIndex));
                    GameUtils.babbleLanguage = (byte) language;
                    screen.setSoftLabels(leftCommand, -1);
                }
            }
        } else {
            // Text mode scrolls the window only. A fresh press sets the counter to 5, and then
            // holding the key triggers a move on the fifth held frame and every second frame after
            // that. Up and down share one counter.
            if (down) {
                repeatCounter = 5;
            } else if (held_down) {
                if (--repeatCounter <= 0) {
                    down = true;
                    repeatCounter = 2;
                }
            }
            if (up) {
                repeatCounter = 5;
            } else if (held_up && --repeatCounter <= 0) {
                up = true;
                repeatCounter = 2;
            }

            // The window stops at both ends: from 0 up to itemCount - visibleCount.
            if (down && firstVisible < itemCount - visibleCount) {
                firstVisible++;
            }
            if (up && firstVisible > 0) {
                firstVisible--;
            }
        }
        // Cycles 23 down to 0. After a reset to 0, the next frame lands on 23, so each new row
        // starts a full cycle.
        if (--cursorBlink < 0) {
            cursorBlink = 23;
        }

    }

    /**
     * Draws the current menu from the state that showMenu and update left behind, without changing
     * any of it except the pulse offsets and the arrow timers.
     */
    final void paint(Graphics graphics) {
        if (!inGame) {
            GameDataLoader.clearScreen();
        }
        // Local copy of the padding, added to listTop when placing the first row.
        int pad = padding;
        if (inGame) {
            int top = listTop;
            int bottom = listBottom;
            if (menuType == 9 || menuType == 10 || menuType == 11 || menuType == 19 || menuType == 5) {
                top = screenHeight / 10;
                bottom -= listTop - top;
            }
            // In-game menus get a backing frame around the rows. For the top-anchored menu types,
            // its top moves up to a tenth of the screen and its bottom moves with it.
            drawFrame(top - padding, (screenWidth * 7) >> 3, bottom - top + (padding << 1));
            // The heading is skipped for these four types but still drawn for type 5.
            if (menuType != 9 && menuType != 10 && menuType != 11 && menuType != 19) {
                GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(13), screenWidth >> 1, screenHeight / 10, Graphics.TOP | Graphics.HCENTER, false);
            }
        }
        boolean panelShown;
        // The panel is drawn when this menu has one, or while blinkTimer is running after leaving
        // a menu that had one.
        if (!(panelShown = showPanel) && (!wasPanel || blinkTimer <= 0)) {
            panelShown = false;
        } else {
            panelShown = true;
        }
        if (panelShown && !inGame) {
            int panelY = panelTop;
            if (GameScreen.sprites[1] != null) {
                GameScreen.sprites[1].drawFrameFlags(graphics, centerX, panelY, 0, Graphics.TOP | Graphics.HCENTER);
            }
            // The banner sits 4 pixels below the panel sprite, except in menus 15 and 20.
            if (menuType != 15 && menuType != 20 && GameScreen.showBranding && bannerImage != null) {
                GameScreen.fonts[0].drawBytesAt(graphics, bannerImage, centerX, panelY + panelHeight + 4, Graphics.VCENTER | Graphics.LEFT, null, 0, 0);
            }
        }
        int listY;
        // The first row sits 4 pixels above listTop plus padding. Top-anchored types use a fixed
        // start at a tenth of the screen instead.
        if (menuType != 9 && menuType != 10 && menuType != 11 && menuType != 19 && menuType != 5) {
            listY = listTop + pad - 4;
        } else {
            listY = screenHeight / 10 - 4;
        }
        // Left edge of item labels; menu type 4 uses 24 instead of 40.
        int itemX = 40;
        if (menuType == 4) {
            itemX = 24;
        }
        if (!isTextMode) {
            // The clip limits drawing to the visible rows, so labels lifted by the pulse cannot
            // bleed past the list area.
            graphics.setClip(0, listY - 4, screenWidth, visibleCount * rowSpacing);
            for (int position = firstVisible; (position < firstVisible + visibleCount) && (position < itemCount); position++) {
                byte[] text;
                if (position == selectedIndex) {
                    // The selected row's lift grows by one per paint up to 3, and other rows sink
                    // back to 1, which gives a short rise when the cursor moves.
                    if (pulseTable[position] < 3) {
                        pulseTable[position]++;
                    }
                } else {
                    if (pulseTable[position] > 1) {
                        pulseTable[position]--;
                    }

                }
                text = (byte[]) itemData.elementAt(position);

                // Sprite 3 frame 0 is drawn fixed beside each row, and a second frame is drawn
                // over it, offset up and right by the row's lift.
                GameScreen.sprites[3].drawFrameFlags(graphics, itemX + 4, listY + 7, 0, Graphics.TOP | Graphics.LEFT);
                if (position == selectedIndex) {
                    // The selected row cycles through pulseFrames, while other rows show frame 1.
                    GameScreen.sprites[3].drawFrameFlags(graphics, itemX + 4 + pulseTable[position], listY + 7 - pulseTable[position], pulseFrames[pulseIndex >> 1], Graphics.TOP | Graphics.LEFT);
                } else {
                    GameScreen.sprites[3].drawFrameFlags(graphics, itemX + 4 + pulseTable[position], listY + 7 - pulseTable[position], 1, Graphics.TOP | Graphics.LEFT);
                }

                drawText(graphics, 0, text, itemX + pulseTable[position], listY - pulseTable[position], Graphics.TOP | Graphics.LEFT);
                // Advances once per drawn row, not once per paint, so the pulse speed depends on
                // how many rows are visible. It wraps after 20 steps, two for each of the 10
                // frames.
                pulseIndex++;
                if ((pulseIndex >> 1) >= pulseFrames.length) {
                    pulseIndex = 0;
                }
                listY += rowSpacing;
            }
        } else {
            // Text lines are centered and drawn in order with no cursor.
            itemX = centerX;
            graphics.setClip(0, listY - 4, screenWidth, visibleCount * rowSpacing + 4);
            for (int i = firstVisible; i < firstVisible + visibleCount && i < itemCount; i++) {
                byte[] text = (byte[]) itemData.elementAt(i);
                if (menuType == 9 && i < 15) {// replaces the first '1' on these lines with "6 "
                    for (int inner = 0; inner < text.length; inner++) {
                        if (text[inner] == '1') {
                            text[inner] = '6';
                            text[inner + 1] = ' ';
                            break;
                        }
                    }
                }
                drawText(graphics, 0, text, itemX, listY, Graphics.TOP | Graphics.HCENTER);
                listY += rowSpacing;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Arrows appear only for scrollable menus and never while blinkTimer runs. A wrapping list
        // can always move both ways, so it shows both arrows.
        if (scrollable && blinkTimer == 0) {
            boolean canScrollUp = isTextMode ? firstVisible > 0 : selectedIndex > 0 || wrapAround;
            boolean canScrollDown = isTextMode ? firstVisible + visibleCount < itemCount : selectedIndex < itemCount - 1 || wrapAround;
            // Single-column menus draw both arrow frames at the middle of the list, and only when
            // no slide is in progress.
            if (singleColumn) {
                if (scrollDirection == 0) {
                    int icon = 0;
                    int y = (listTop + listBottom) >> 1;
                    if (canScrollUp) {
                        GameScreen.sprites[2].drawFrameFlags(graphics, itemX, y, 2, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (canScrollDown) {
                        GameScreen.sprites[2].drawFrameFlags(graphics, itemX, y, 3, Graphics.TOP | Graphics.HCENTER);

                    }
                }
            } else {
                // Stacked lists center the arrows on the item icon column, 16 pixels further left
                // for menu type 4. Text mode centers them on the screen.
                int x = 40 + (GameScreen.sprites[3].getWidth() >> 1);
                int offsetY = 4;
                if (isTextMode) {
                    x = screenWidth >> 1;
                    offsetY = 6;
                } else if (menuType == 4) {
                    x -= 16;
                }
                if (canScrollUp) {
                    // update sets a scroll timer to 1 on a key press. While it runs, the arrow
                    // uses its highlighted frame, 2 or 3, and is moved away from the list by
                    // arrowOffsets.
                    if (scrollUpTimer > 0) {
                        GameScreen.sprites[2].drawFrameFlags(graphics, x + offsetY, listTop - (padding >> 1) - arrowOffsets[scrollUpTimer], 2, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameScreen.sprites[2].drawFrameFlags(graphics, x + offsetY, listTop - (padding >> 1) - arrowOffsets[scrollUpTimer], 0, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                if (canScrollDown) {
                    if (scrollDownTimer > 0) {
                        GameScreen.sprites[2].drawFrameFlags(graphics, x + offsetY, listBottom + (padding >> 1) + arrowOffsets[scrollDownTimer], 3, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameScreen.sprites[2].drawFrameFlags(graphics, x + offsetY, listBottom + (padding >> 1) + arrowOffsets[scrollDownTimer], 1, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                // Steps each running timer once per paint through the 6 bounce offsets, then sets
                // it back to 0.
                if (scrollUpTimer > 0) {
                    scrollUpTimer++;
                    if (scrollUpTimer >= arrowOffsets.length) {
                        scrollUpTimer = 0;
                    }
                }
                if (scrollDownTimer > 0) {
                    scrollDownTimer++;
                    if (scrollDownTimer >= arrowOffsets.length) {
                        scrollDownTimer = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws pre-encoded bytes with font id, so the text must have been encoded with a matching
     * font.
     */
    private static void drawText(Graphics graphics, int id, byte[] text, int x, int y, int anchor) {
        GameScreen.fonts[id].drawBytesAt(graphics, text, x, y, anchor, null, 0, 0);
    }

    // Splits text into lines no wider than width; '|' and control characters force a line break
    private static void wrapText(String text, int width, Vector vec, int id) {
        // Splits text into lines. temp holds the last break candidate and start the beginning of
        // the current line. Example, with room for five equal-width characters: "ab cd ef" records
        // breaks at 2 and 5, then at the end measures all eight characters, emits "ab cd", moves
        // start to 6 and emits "ef".
        wrapLines = vec;
        wrapFont = id;
        int start = 0;
        int temp = 0;

        boolean tmpPresent = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Spaces and anything below them are break candidates, and control characters and '|'
            // also force a break after the text so far.
            if (c <= 32 || c == '|') {
                if (c < 32 || c == '|') {
                    tmpPresent = true;
                } else if (i == start) {
                    i++;
                    temp = i;
                    start = i;
                    continue;
                }
                // Saves the current position, because the inner loop changes temp while emitting
                // lines.
                int tmpIdx = i;
                int diff = measureWrap(id, text, start, i);
                // While the text since start is too wide, lines are cut at the last candidate. A
                // single word wider than the limit has no earlier candidate, so it is cut at the
                // current position.
                while (diff > width) {
                    if (start == temp) {
                        temp = i;
                    }
                    addWrappedLine(text, start, temp);
                    start = temp;
                    if (text.charAt(start) == ' ') {
                        start++;
                    }
                    temp = i;
                    if (i > start) {
                        diff = measureWrap(id, text, start, i);
                    } else {
                        diff = 0;
                    }
                    if (diff == 0) {
                        tmpPresent = false;
                    }
                }
                temp = tmpIdx;
                // A forced break emits the rest of the current line, and the next line starts
                // after the break character.
                if (tmpPresent) {
                    addWrappedLine(text, start, i);
                    temp = i + 1;
                    start = i + 1;
                    tmpPresent = false;

                }
            }
            i++;
        }
        // Handles the text after the last break character, cutting once more at the last candidate
        // if it is too wide.
        if (i > start) {
            int diff = measureWrap(id, text, start, i);
            if (diff > width && start < temp) {
                addWrappedLine(text, start, temp);
                start = temp + 1;
            }
            if (start < i) {
                addWrappedLine(text, start, i);
            }

        }
    }

    /**
     * Measures the width, in pixels, of the characters from begin up to end, using the given font.
     */
    private static int measureWrap(int font, String text, int begin, int end) {
        String s = BitmapFont.substringOf(text, begin, end);
        int w = GameScreen.fonts[font].measureText(s);
        return w;
    }

    /**
     * Trims the slice and appends it, encoded with the font stored by wrapText, to the vector that
     * wrapText stored.
     */
    private static void addWrappedLine(String text, int begin, int end) {
        String line = BitmapFont.substringOf(text, begin, end);
        wrapLines.addElement(GameScreen.fonts[wrapFont].encodeText(line.trim()));
    }

    /**
     * The y and h arguments are used, but the width is always recomputed from the screen. The
     * frame is 8 pixels narrower than the screen, centered, starts 8 pixels above y and is 16
     * pixels taller than h.
     */
    private static void drawFrame(int y, int width, int h) {
        // filled panel with a 2px light top/right edge and a 2px dark left/bottom edge
        width = screenWidth - 8;
        int x = centerX - (width >> 1);
        h = h + (4 << 2);
        y = y - 8;
        screenGraphics.setColor(111, 45, 141);
        screenGraphics.fillRect(x, y, width, h);
        // light
        screenGraphics.setColor(141, 65, 161);
        screenGraphics.fillRect(x, y - 2, width, 2);

        screenGraphics.fillRect(x + width, y, 2, h);

        screenGraphics.fillRect(x - 1, y - 1, 1, 1);
        screenGraphics.fillRect(x + width, y - 1, 1, 1);

        // shadow
        screenGraphics.setColor(81, 31, 111);

        screenGraphics.fillRect(x - 2, y, 2, h);
        screenGraphics.fillRect(x, y + h, width, 2);

        screenGraphics.fillRect(x - 1, y + h, 1, 1);
        screenGraphics.fillRect(x + width, y + h, 1, 1);
    }


}
