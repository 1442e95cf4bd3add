/*
 * Plays the game the way a player would, through Phone: key codes go to the canvas, each frame
 * runs update and paint, and state is read and written by reflection on GameScreen, WordGrid and
 * GameUtils. The game boots once for the whole class. Before each test the demo deadline and the
 * tutorial flags are reset, so every level starts on a fresh board outside the tutorial. Word
 * tests lay known letters with Phone.lay, select them with Phone.trace, then call settle so that
 * every animation ends before the next word.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The jobs of the game as a player runs them, through the keys of the phone.
public class GameTest {
    /**
     * Kept for the pause test, which calls pauseApp and startApp through MIDletBridge's access to
     * this MIDlet.
     */
    static MIDlet midlet;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    @Before
    public void armDemoClock() throws Exception {
        Phone.set("WordGrid", "deadline", 0L); // the demo clock starts again at the next board
        Phone.set("WordGrid", "tutorialPage", 0);
        Phone.set("WordGrid", "tutorialOnly", false);
    }

    static void settle() throws Exception {
        // Runs frames until flashTimer, dropCount, collapseTimer and shuffleState are all zero;
        // the 400-frame cap stops an animation that never ends from hanging the test.
        for (int k = 0; k < 400 && (Phone.i("WordGrid", "flashTimer") > 0 || Phone.i("WordGrid", "dropCount") > 0
                || Phone.i("WordGrid", "collapseTimer") > 0 || Phone.i("WordGrid", "shuffleState") > 0); k++) {
            Phone.frame();
        }
    }

    // job 2
    @Test
    public void mainMenuListsItsItemsAndOpensThem() throws Exception {
        Phone.mainMenu();
        assertEquals("Play\nOptions\nHelp\nAbout\nHigh Scores\nBuy Full Game\nExit\n", Phone.menuText());
        // DOWN then FIRE opens Options, the second item; menuType 2 is that submenu, and the right
        // soft key goes back to menuType 0.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(2, Phone.menuType());
        assertTrue(Phone.menuText().startsWith("Sound\nVibration\nReset Scores"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menuType());
    }

    // job 3
    @Test
    public void aRealWordScoresBurstsAndDropsANonWordIsRefused() throws Exception {
        Phone.startLevel(0);
        assertEquals(5, Phone.i("GameScreen", "state"));
        // Game 0 runs 30 minutes; after the clock moves 5000 ms, one frame shows five seconds
        // fewer left.
        assertEquals(30 * 60, Phone.i("WordGrid", "levelSeconds"));
        Phone.later(5000);
        Phone.frame();
        assertEquals(30 * 60 - 5, Phone.l("WordGrid", "secondsLeft"));
        Phone.lay("CAT");
        Phone.trace(3);
        assertEquals("CAT", Phone.get("WordGrid", "currentWord"));
        // CAT gives 15, and wordsFound of 1 shows it was taken as a word.
        assertEquals(15, Phone.i("WordGrid", "totalScore"));
        assertEquals(1, Phone.i("WordGrid", "wordsFound"));
        settle();
        assertEquals("the word burst", -1, Phone.at("WordGrid", "board", 0));
        Phone.lay("QX");
        Phone.trace(2);
        assertEquals(1, Phone.i("WordGrid", "wordsFound"));
        assertTrue(Phone.i("WordGrid", "badWordTimer") > 0);
        // QX's 36 taken from 15 would give -21; the total reads 0, so this refusal does not take
        // the score below zero.
        assertEquals("refused, it costs its 36", 0, Phone.i("WordGrid", "totalScore"));
        assertEquals(16, Phone.at("WordGrid", "board", 0)); // Q stays on the board
    }

    // job 3: '1' clears the traced word, '7' takes back the last letter
    @Test
    public void keyOneClearsTheWordKeySevenTakesBackALetter() throws Exception {
        Phone.startLevel(1);
        Phone.lay("DOGS");
        // Selects D, O and G: fire on a tile adds it, and right moves to the next tile.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(3, Phone.i("WordGrid", "selectedCount"));
        Phone.press('7');
        assertEquals(2, Phone.i("WordGrid", "selectedCount"));
        // 6 is 'G' - 'A', and the cursor goes back to column 2, where G lies.
        assertEquals("the letter is back on the board", 6, Phone.at("WordGrid", "board", 2));
        assertEquals(2, Phone.i("WordGrid", "cursorCol"));
        Phone.press('1');
        assertEquals(0, Phone.i("WordGrid", "selectedCount"));
        assertEquals(3, Phone.at("WordGrid", "board", 0));
        assertEquals(14, Phone.at("WordGrid", "board", 1));
    }

    // the score of a word: letter values times length, twice for the target word, more in a bonus period
    @Test
    public void wordScoresLengthTargetAndBonusPeriod() throws Exception {
        Phone.startLevel(2);
        Phone.set("WordGrid", "targetWord", "CAT");
        Phone.lay("CAT");
        Phone.trace(3);
        // A target word scores double: CAT's 15 becomes 30.
        assertEquals(30, Phone.i("WordGrid", "totalScore"));
        assertTrue(Phone.i("WordGrid", "targetWordTimer") > 0);
        settle();
        Phone.set("WordGrid", "targetWord", "");
        Phone.set("WordGrid", "bonusFlashUntil", Phone.l("GameScreen", "frameDelta") + 60000);
        Phone.set("WordGrid", "bonusVariant", 0);
        Phone.lay("DOG");
        Phone.trace(3);
        assertEquals("DOG scores 15, twice in the bonus", 30 + 30, Phone.i("WordGrid", "totalScore"));
        settle();
        Phone.set("WordGrid", "bonusVariant", 1);
        Phone.lay("AXE");
        Phone.trace(3);
        assertEquals("AXE scores 30, three times in the doubled bonus", 60 + 90, Phone.i("WordGrid", "totalScore"));
        settle();
        Phone.set("WordGrid", "bonusFlashUntil", 0L);
        Phone.lay("AXEQ");
        Phone.trace(4);
        // With the bonus over, AXEQ is refused and its 80 comes off 150, which leaves 70.
        assertEquals("a refused word costs its score", 150 - 80, Phone.i("WordGrid", "totalScore"));
        long now = Phone.l("GameScreen", "frameDelta");
        // Game 2 runs 15 minutes; putting its start 150 s back leaves 750 s, and a bonus that fell
        // due 1 ms ago starts on the next frame.
        Phone.set("WordGrid", "levelStartTime", now - 150000);
        Phone.set("WordGrid", "bonusDueTime", now - 1);
        Phone.frame();
        assertTrue("a bonus 150 s into the 15 minutes", Phone.l("WordGrid", "bonusFlashUntil") > now);
        long next = Phone.l("WordGrid", "bonusDueTime");
        // The next bonus comes 120 s on at the earliest and 80 s before the end at the latest: 750
        // - 80 = 670 s, hence now + 670000.
        assertTrue("the next 2 minutes on, 80 s before the end at the latest", next >= now + 120000 && next <= now + 670000);
    }

    // job 4
    @Test
    public void wildcardOpensThePickerAndPlacesTheChosenLetter() throws Exception {
        Phone.startLevel(0);
        Phone.lay("?");
        Phone.press(Phone.FIRE);
        // '?' is laid as 26; fire on it opens the picker on letter 1.
        assertEquals(1, Phone.i("WordGrid", "pickerLetter"));
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT);
        assertEquals(3, Phone.i("WordGrid", "pickerLetter"));
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.i("WordGrid", "pickerLetter"));
        assertEquals("C", Phone.get("WordGrid", "currentWord"));
        assertEquals(2, Phone.at("WordGrid", "board", 0) & 0xff);
    }

    // job 5
    @Test
    public void holdingFireSwapsTwoTilesCancelAndNoMovesLeft() throws Exception {
        Phone.startLevel(0);
        Phone.lay("AB");
        Phone.down(Phone.FIRE);
        // Fire held for 10 frames, rather than a short press, starts a swap; leftLabelId 53 is the
        // soft key label for that phase.
        Phone.frames(10);
        Phone.up(Phone.FIRE);
        assertEquals(1, Phone.i("WordGrid", "swapPhase"));
        assertEquals(53, Phone.i("GameScreen", "leftLabelId"));
        Phone.press(Phone.RIGHT, Phone.FIRE);
        // Once the neighbour on the right is chosen, 20 frames let both tiles move; A and B have
        // traded places and one of the three moves is spent.
        Phone.frames(20);
        assertEquals(0, Phone.i("WordGrid", "swapPhase"));
        assertEquals(1, Phone.at("WordGrid", "board", 0));
        assertEquals(0, Phone.at("WordGrid", "board", 1));
        assertEquals(2, Phone.i("WordGrid", "movesLeft"));

        Phone.down(Phone.FIRE);
        Phone.frames(10);
        Phone.up(Phone.FIRE);
        assertEquals(1, Phone.i("WordGrid", "swapPhase"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("cancelled", 0, Phone.i("WordGrid", "swapPhase"));
        assertEquals(5, Phone.i("GameScreen", "state"));
        assertEquals(0, Phone.at("WordGrid", "board", 1));
        assertEquals(2, Phone.i("WordGrid", "movesLeft"));

        Phone.down(Phone.FIRE);
        Phone.frames(10);
        Phone.up(Phone.FIRE);
        Phone.press(Phone.LEFT, Phone.FIRE);
        // Phase 2 begins once the second tile is chosen and both tiles are moving.
        assertEquals(2, Phone.i("WordGrid", "swapPhase"));
        Phone.press(Phone.SOFT_RIGHT);
        // A cancel while both tiles move still leaves the board and the move count as they were
        // before this swap.
        assertEquals("cancelled while both tiles move", 1, Phone.at("WordGrid", "board", 0));
        assertEquals(0, Phone.at("WordGrid", "board", 1));
        assertEquals(2, Phone.i("WordGrid", "movesLeft"));

        Phone.set("WordGrid", "movesLeft", 0);
        Phone.down(Phone.FIRE);
        Phone.frames(10);
        Phone.up(Phone.FIRE);
        // With no moves left, a held fire starts no swap and shows the no-moves notice instead.
        assertEquals(0, Phone.i("WordGrid", "swapPhase"));
        assertTrue("no moves left shows", Phone.i("WordGrid", "noMovesFrames") > 0);
    }

    // job 6
    @Test
    public void pauseMenuContinuesAndQuitsToTheMainMenu() throws Exception {
        Phone.startLevel(0);
        Phone.press(Phone.SOFT_RIGHT);
        // The right soft key in play opens the pause menu, state 6; fire on its first item,
        // Continue, resumes play.
        assertEquals(6, Phone.i("GameScreen", "state"));
        assertEquals("Continue\nEnd Level\nHelp\nOptions\nQuit to Menu\n", Phone.menuText());
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.i("GameScreen", "state"));
        // Down twice reaches Help. Each menu keeps its last selection, so after going back one
        // more down opens Options, and the next opens Quit to Menu.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.menuText().startsWith("How to Play\nMenus\nControls\n"));
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("Sound\nVibration\n", Phone.menuText());
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("Quit to the main menu?\n", Phone.menuText());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, Phone.i("GameScreen", "state"));
        assertTrue(Phone.menuText().startsWith("Play\n"));
    }

    // job 7
    @Test
    public void timeUpShowsResultsAndAHighScoreTakesAName() throws Exception {
        Phone.startLevel(4);
        assertEquals(30, Phone.i("WordGrid", "levelSeconds"));
        Phone.lay("CAT");
        Phone.trace(3);
        settle();
        Phone.set("WordGrid", "totalScore", 5000);
        Phone.later(31000);
        // 31 s passes the end of the 30 s game, and the 52 frames carry it through to the results
        // screen, state 8.
        Phone.frames(52);
        assertEquals(8, Phone.i("GameScreen", "state"));
        // The 5000 set above plus 3 for the three letters of CAT gives 5003.
        assertEquals("score and letters, no time bonus in the 30-second game", 5003, Phone.i("WordGrid", "levelScore"));
        assertEquals("CAT", Phone.get("WordGrid", "longestWord"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(9, Phone.i("GameScreen", "state"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("an empty name is not taken", 9, Phone.i("GameScreen", "state"));
        // The second '2' comes within 400 ms, so it turns A into B; '3' then adds D.
        Phone.press('2', '2', '3');
        // The keys 4 to 9, then 4 and 5, fill the ten letters. The two '3's come on a full field
        // after '5', so neither can cycle a letter and neither adds one.
        Phone.press('4', '5', '6', '7', '8', '9', '4', '5', '3', '3');
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(10, Phone.i("GameScreen", "state"));
        assertEquals("ten letters, a key twice on a full field changes none", "BDGJMPTWGJ",
                ((String[]) Phone.get("GameScreen", "highscoreNames"))[0]);
        assertEquals(5003, Phone.at("GameScreen", "highscoreScores", 0));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, Phone.i("GameScreen", "state"));
    }

    /**
     * Clears GameUtils' cached save data and record id, then reruns the two load steps of a start,
     * so the values come back from the in-memory record store.
     */
    static void nextStart() throws Exception {
        Phone.set("GameUtils", "saveSlotData", null);
        Phone.set("GameUtils", "recordId", 0x6FFFFFFF);
        Phone.call("GameScreen", "initSettings");
        Phone.call("GameScreen", "loadHighscores");
    }

    // job 8
    @Test
    public void highScoresAreReadBackAtTheNextStartAndResetFromOptions() throws Exception {
        ((String[]) Phone.get("GameScreen", "highscoreNames"))[0] = "ZED";
        Phone.put("GameScreen", "highscoreScores", 0, 9999);
        Phone.call("GameScreen", "saveHighscores");
        nextStart();
        assertEquals("ZED", ((String[]) Phone.get("GameScreen", "highscoreNames"))[0]);
        assertEquals(9999, Phone.at("GameScreen", "highscoreScores", 0));

        Phone.mainMenu();
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Reset all high scores?\n", Phone.menuText());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("High scores have been reset.\n", Phone.menuText());
        nextStart();
        assertEquals("MAX R", ((String[]) Phone.get("GameScreen", "highscoreNames"))[0]);
        assertEquals(1000, Phone.at("GameScreen", "highscoreScores", 0));
    }

    // job 9
    @Test
    public void soundAndVibrationAreSetInOptionsAndKept() throws Exception {
        Phone.mainMenu();
        // In Options, fire on Sound opens a NO/YES choice with NO first; fire takes NO.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("NO\nYES\n", Phone.menuText());
        Phone.press(Phone.FIRE);
        assertEquals("Sound is off.\n", Phone.menuText());
        assertFalse(Phone.b("GameUtils", "soundEnabled"));
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals("Vibration is off.\n", Phone.menuText());
        nextStart();
        assertFalse("sound off read back", Phone.b("GameUtils", "soundEnabled"));
        // Element 2 of scoreData reads 0 after both settings were switched off and 1 after both
        // were switched on.
        assertEquals(0, Phone.at("GameScreen", "scoreData", 2));
        Phone.mainMenu();
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("Sound is on.\n", Phone.menuText());
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("Vibration is on.\n", Phone.menuText());
        nextStart();
        assertTrue(Phone.b("GameUtils", "soundEnabled"));
        assertEquals(1, Phone.at("GameScreen", "scoreData", 2));
    }

    // job 10
    @Test
    public void helpPagesAboutAndTheTutorialPlayingAWordAndASwap() throws Exception {
        Phone.mainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("How to Play\nMenus\nControls\nTutorial\n", Phone.menuText());
        Phone.press(Phone.FIRE);
        // Help is the third item of the main menu; fire on How to Play shows its first page.
        assertTrue(Phone.menuText().startsWith("Trace words of 2 to 6\n"));
        Phone.press(Phone.FIRE);
        assertTrue("fire on a page of text keeps it", Phone.menuText().startsWith("Trace words of 2 to 6\n"));
        // The help menu keeps How to Play selected, so one down reaches Menus and the next reaches
        // Controls.
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.menuText().replace('\n', ' ').contains("BUY FULL GAME - buy the full game."));
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.menuText().startsWith("Arrows or 2, 4, 6, 8: move\n"));

        Phone.mainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.menuText().startsWith("BoxAL\nDemo v1.0.0\n"));

        Phone.mainMenu();
        // Up from the first help item, How to Play, wraps round to Tutorial.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(5, Phone.i("GameScreen", "state"));
        assertEquals(1, Phone.i("WordGrid", "tutorialPage"));
        int words = 0;
        int moves = 3;
        // Up to 5000 steps of 50 ms each. The loop presses fire when the tutorial waits at step 0
        // with no animation running, and otherwise runs one frame. words tracks the most words
        // found and moves the fewest moves left.
        for (int k = 0; k < 5000 && Phone.i("GameScreen", "state") == 5; k++) {
            Phone.later(50);
            if (Phone.i("WordGrid", "tutorialStep") == 0 && Phone.i("WordGrid", "flashTimer") == 0
                    && Phone.i("WordGrid", "dropCount") == 0 && Phone.i("WordGrid", "collapseTimer") == 0) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frame();
            }
            words = Math.max(words, Phone.i("WordGrid", "wordsFound"));
            moves = Math.min(moves, Phone.i("WordGrid", "movesLeft"));
        }
        assertEquals("STRING", Phone.get("WordGrid", "longestWord"));
        assertTrue(words >= 1);
        assertEquals("the tutorial swapped two tiles", 2, moves);
        assertEquals("back in the main menu", 2, Phone.i("GameScreen", "state"));
    }

    // job 12
    @Test
    public void hidingTheGamePausesItUntilAKey() throws Exception {
        Phone.startLevel(0);
        // Hiding the game during a level opens the pause menu, state 6.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals("the pause menu in a level", 6, Phone.i("GameScreen", "state"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.i("GameScreen", "state"));

        Phone.mainMenu();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Phone.frame();
        assertEquals("Game Suspended elsewhere", 1, Phone.i("GameScreen", "pausedState"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.i("GameScreen", "pausedState"));
        // The first key only lifts the pause, so the selection stays on item 0; the next down
        // moves it to item 1.
        assertEquals(0, ((Number) Phone.get(Phone.menu(), "selectedIndex")).intValue());
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Number) Phone.get(Phone.menu(), "selectedIndex")).intValue());
    }

    // job 13
    @Test
    public void theDemoEndsTwoMinutesAfterTheFirstBoard() throws Exception {
        assertTrue("no key for the demo", Phone.b("GameScreen", "showBranding"));
        Phone.startLevel(0);
        long deadline = Phone.l("WordGrid", "deadline");
        long now = Phone.l("GameScreen", "frameDelta");
        // The 2-minute deadline is set at the first board, between 110 s and 120 s after the
        // current time.
        assertTrue(deadline + " " + now, deadline > now + 110000 && deadline <= now + 120000);
        Phone.later(100000);
        Phone.frame();
        assertEquals(5, Phone.i("GameScreen", "state"));
        // 100 s plus 20.001 s passes the 120 s deadline, so the next frame ends the level.
        Phone.later(20001);
        Phone.frame();
        assertEquals(2, Phone.i("GameScreen", "state"));
        assertEquals(15, Phone.menuType());
        assertEquals("Buy the full game to play\nwithout a time limit.\n", Phone.menuText());
    }
}
