import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * All game state is static and shared; an instance only sets screen. update() takes input, and
 * renderGame(), through draw(), both draws and advances the board animations and the tutorial, so
 * both must run every frame.
 */
public final class WordGrid implements DictionaryConfig {
  static GameScreen screen; // the screen this gameplay uses
  static Graphics graphics; // scene object for drawing
  static Random random = new Random(); // stream of random numbers
  static byte[] randomBytes = new byte[256]; // buffer of random bytes
  static int screenHeight; // usable height of display
  static int screenWidth; // usable width of display
  static byte[] dictionary; // the packed dictionary of words
  static int tutorialPage = 0; // current tutorial page, 0 when the tutorial is off
  static int tutorialStep = 0; // >0 while the tutorial auto-plays
  static long nextTutorialTime = 0; // earliest time the next tutorial step runs
  static int tutorialCounter = 0; // index into the current tutorial routine
  static int tutorialKeys = 0; // pseudo key-state during the tutorial
  static boolean tutorialOnly = false; // leave to the main menu instead of starting a level

  /**
   * 256 / 8 gives 32 sparks per burst.
   */
  static int particleCount = 256; // eight bursts of thirty two sparks each
  static int[] particleX = new int[particleCount]; // x of each spark in 1/256 pixels
  static int[] particleY = new int[particleCount]; // y of each spark in 1/256 pixels
  static int[] particleActive = new int[particleCount]; // nonzero while the spark flies
  static int[] particleAngle = new int[particleCount]; // direction of each spark
  static int[] particleSpeed = new int[particleCount]; // speed of each spark

  static long deadline = 0; // time after which a branded build leaves the game
  /**
   * The last entry still feeds the bonus schedule, although that level's clock is 30 seconds.
   */
  static int[] levelMinutes = { 30, 20, 15, 10, 30 }; // length of each timed level in minutes
  static byte[] wordBuffer = new byte[20]; // the word currently being traced
  static int selectedCount; // letters laid down for the word in progress
  static int[] selectedValue = new int[20]; // the letter on each selected square
  static int[] selectedCol = new int[20]; // grid column of each selected letter
  static int[] selectedRow = new int[20]; // grid row of each selected letter
  static int[] wildcardCells = new int[64]; // the cells that hold wildcard tiles
  static int wildcardCount = 0; // how many wildcard cells are on the grid
  static int flashTimer = 0; // frames the selected word still flashes
  static int goodWordTimer = 0; // frames the accepted word message still shows
  static int badWordTimer = 0; // frames the rejected word message still shows
  static int targetWordTimer = 0; // frames the target word matched message still shows
  static long bonusDueTime = 0; // when the next bonus period is announced
  static long bonusFlashUntil = 0; // frame time until which the bonus period lasts
  static long bonusMessageUntil = 0; // frame time until which the bonus notice shows
  static int bonusVariant = 0; // 0 plain bonus, 1 doubled bonus
  static int maxSelection = 6; // the most letters allowed in one word
  static int finishCounter = 0; // frames since the time ran out
  static int dropCount = 0; // frames left to animate the dropped word
  static String currentWord = ""; // the word being traced
  static String bestWord = ""; // the highest scoring word this run
  static String longestWord = ""; // the longest word found so far
  static int levelSeconds = 600; // length of the current level in seconds
  static int lastSelection = 0; // the game chosen in the level menu
  static int levelIndex = 0; // index of the current level
  static String targetWord = ""; // the target to spell this round
  static long previewUntil = 0; // frame time until which the target word preview shows
  static int messageDivisor = 2; // scales on-screen message durations
  static int hudTop = 250; // y where the score panel starts
  static int cellSize = 11; // pixel size of one grid cell
  static boolean gridSized = false; // true once the grid size has been chosen
  static int gridCols = 11; // visible columns
  static int gridRows = 7; // visible rows
  static int boardCols = 11; // columns in the letter matrix
  static int boardRows = 7; // rows in the letter matrix
  /**
   * This is evaluated when the class loads, while screenWidth is still 0: (0 - 11 * 11) >> 1 gives
   * -61. restartLevel and renderGame set it again before it is used.
   */
  static int boardX = (screenWidth - gridCols * cellSize) >> 1; // pixel x of the left cell
  /**
   * Besides -1, a cell holds 0 to 25 for a letter with 0 as A, or 26 for a wildcard. Adding 0x100
   * marks a cell taken by the word being traced, and & 0xff recovers the letter. When a flash
   * ends, every marked cell becomes -1.
   */
  static int[] board = new int[boardCols * boardRows]; // the letter at each cell, or -1 for empty
  static int[] cellDelay = new int[boardCols * boardRows]; // frames before each cell appears
  static int[] lastDrawn = new int[boardCols * boardRows]; // letter last painted at each cell
  static boolean gridDirty = false; // false when the grid must be fully repainted
  static int gridStepX = boardCols; // grid width shown in the size menu
  static int gridStepY = boardRows; // grid height shown in the size menu
  static int gridMenuMode = 0; // 1 edits the width, 2 the height, 0 hides the size menu
  static int levelComplete = 0; // counts frames after the board has been cleared
  static int boardY = 12; // pixel y where the grid is painted
  static int scrollX = 0; // leftmost visible column
  static int scrollY = 0; // topmost visible row
  static int[] tileValue = new int[20]; // letters animating out as a word is dropped
  static int[] tileX = new int[20]; // x of each animated letter
  static int[] tileY = new int[20]; // y of each animated letter
  static int[] tileVy = new int[20]; // vertical speed of each letter
  static int[] tileVx = new int[20]; // horizontal speed of each letter
  static int fallCount = 0; // letters in the shuffle animation
  static int[] fallValue = new int[20]; // letters falling during a shuffle
  static int[] fallX = new int[20]; // x of each falling letter
  static int[] fallY = new int[20]; // y of each falling letter
  static int[] fallCell = new int[20]; // destination cell of each falling letter
  static int fallMaxY = 0; // height the shuffled letters still have to fall
  static int collapseTimer = 0; // frames left to drop letters into blank cells
  static int shuffleState = 0; // 0 idle, 1 set up, 2 dropping new letters
  static int pickerLetter = 0; // letter picked for a wildcard, 1..26, 0 when the picker is closed
  static int cursorCol = 0; // column of the keyboard cursor
  static int cursorRow = 0; // row of the keyboard cursor
  static int prevCol = 0; // column the cursor came from
  static int prevRow = 0; // row the cursor came from
  /**
   * 30 marks no anchor. It can only be told from a real column while boards stay under 31 columns.
   */
  static int anchorCol = 0; // last selected column, 30 when there is none
  static int anchorRow = 0; // last selected row
  static boolean boardGenerated = false; // true once the letters are placed
  static boolean selecting = false; // true while a word is being traced
  /**
   * The shares add up to 100; the last entry is the wildcard.
   */
  static int[] letterFrequency = { // share of the board in percent for A..Z and the wildcard
  9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6,
      8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1, 2 };
  static int[] letterTargets = { // editable copy of letterFrequency
  9, 2, 2, 4, 12, 2, 3, 2, 9, 1, 1, 4, 2, 6,
      8, 2, 1, 6, 4, 6, 4, 2, 2, 1, 2, 1, 2 };
  /**
   * There are 100 entries, and each value occurs as many times as its letterFrequency percentage,
   * so a uniform pick follows those shares. 26 is the wildcard.
   */
  static int[] letterSpread = { // weighted table of letters for random refills
  0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4,
      4, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6, 6, 7, 7, 8, 8, 8, 8,
      8, 8, 8, 8, 8, 9, 10, 11, 11, 11, 11, 12, 12, 13, 13, 13, 13, 13,
      13, 14, 14, 14, 14, 14, 14, 14, 14, 15, 15, 16, 17, 17, 17, 17, 17, 17,
      18, 18, 18, 18, 19, 19, 19, 19, 19, 19, 20, 20, 20, 20, 21, 21, 22, 22,
      23, 24, 24, 25, 26, 26 };
  /**
   * Indexed by the board letter value, with 0 for A.
   */
  static int[] letterScore = { 1, 3, 3, 2, 1, 4, 2, 4, 3, 8, 5, 5, 3, 2, 1, 3, 10, 1, 1, 1, 2, 4, 4, 8, 4, 10 }; // points per letter A..Z
  static int totalScore = 0; // points banked this run
  static int wordScore = 0; // points for the last checked word
  static int bestScore = 0; // the best single word score
  static int longestWordScore = 0; // the score of the longest word
  static int totalLetters = 0; // letters in all accepted words
  static int timeBonus = 0; // bonus for time left
  static int levelBonusPct = 0; // per level bonus percentage
  static int levelScore = 0; // total score for the level
  static int wordsFound = 0; // words banked this run
  static int pendingWordScore = 0; // score the word being traced would bank
  static int movesLeft = 3; // tile swaps remaining
  static boolean timeAttackStarted = false; // true once the board has appeared and the clock runs
  static long levelStartTime = 0; // frame time the clock last started
  static long playStartTime = 0; // frame time play began
  static long totalPlaySeconds = 0; // seconds spent playing
  static long secondsLeft = 0; // seconds remaining on the level clock
  static int swapPhase = 0; // 0 idle, 1 one tile picked, 2 animating the swap
  static int holdFrames = 0; // how long fire has been held
  static int noMovesFrames = 0; // frames to show the no moves left message
  static int[] swapValue = new int[2]; // the two letters being swapped
  static int[] swapCell = new int[2]; // grid cells of the swapped letters
  static int[] swapPixelX = new int[2]; // x of each swapping letter in 1/256 pixels
  static int[] swapPixelY = new int[2]; // y of each swapping letter in 1/256 pixels
  static int swapDx = 0; // x step of each swapping letter
  static int swapDy = 0; // y step of each swapping letter
  static int swapStep = 0; // frames of the swap animation done

  /**
   * Indexed by levelIndex. The last entry is read but not applied, because the last level skips
   * the adjustment.
   */
  static int[] levelBonusPercents = { -30, 0, 50, 100, 0 }; // level score adjustment percent
  static String timeText; // the clock as mm:ss
  static int wordsPerMinute = 0; // words found per minute, scaled by ten
  static String wpmText = ""; // wordsPerMinute as text
  static int[] tutorialLetters = { 18, 19, 17, 8, 13, 6, 26, 4, 0, 19, 24, 15, 4 }; // letters placed for the tutorial
  static int tutorialLeftSteps = 8; // steps taken in tutorial routine 7
  static int tutorialRowOffset = 0; // rows the tutorial letters are shifted up
  static int[] tutorialCols = { 3, 3, 3, 4, 5, 6, 7, 8, 9, 5, 7, 6, 8 }; // tutorial letter columns
  static int[] tutorialRows = { 3, 4, 5, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6 }; // tutorial letter rows
  static boolean startScreen = true; // true while the start menu shows
  /**
   * 131600 equals 0x20210, the same mask update tests for a press. 8 and 2 are the row and column
   * step codes used by the cursor moves.
   */
  static int[] tutorialScript = { 131600, 8, 131600, 8, 131600, 2, 131600, 2, 131600, 2, 131600, 0 }; // key presses tracing the tutorial word
  static boolean boardPending = false; // true until the first game frame after a start or preview screen
  static boolean gameShown = false; // true while the game screen is being shown
  static int sparkIndex = 0; // next dropping tile that starts a spark burst

  /**
   * Stores screen in the static field shared by all game code, and fills randomBytes once.
   */
  WordGrid(GameScreen screen) {
    this.screen = screen;
    WordGrid.loadScreenSize();
    for (int i = 0; i < 256; i++) {
      WordGrid.randomBytes[i] = (byte) WordGrid.random.nextInt();
    }
  }

  private static void loadScreenSize() {
    WordGrid.screenHeight = GameScreen.screenHeight;
    WordGrid.screenWidth = GameScreen.screenWidth;
  }

  static void restartLevel() {
    gridDirty = false;
    GameScreen.levelTicks = 0;
    System.out.println("restart level called");
    boardGenerated = false;
    levelComplete = 0;
    swapPhase = 0;
    if (levelIndex == (levelMinutes.length - 1)) {
      levelSeconds = 30; // the last level runs on a short clock
    } else {
      levelSeconds = levelMinutes[levelIndex] * 60;
    }
    previewUntil = GameScreen.frameDelta + 3000;
    levelStartTime = GameScreen.frameDelta;
    // The window for the first bonus is the level length less 80 s and less 2 minutes. For 30
    // minutes that is 1,800,000 - 200,000 = 1,600,000 ms, so the notice comes between 2 and about
    // 28.7 minutes in. The last level uses its table entry here, not its 30-second clock.
    bonusDueTime = (levelMinutes[levelIndex] * 60 * 1000) - 80000 - (2 * 60 * 1000);
    bonusDueTime = GameScreen.frameDelta + 2 * 60 * 1000 + Math.abs(WordGrid.random.nextInt() % bonusDueTime); // first bonus comes at least 2 mins after start
    bonusFlashUntil = 0;
    bonusMessageUntil = 0;

    finishCounter = 0;
    // Sizing happens once per run; later restarts keep the arrays built here.
    if (gridSized == false) {
      // decide the size of the grid here:
      int gsx = (GameScreen.screenWidth - 4) / 11;
      // Cells are 11 px, hence the division. 4 px are kept for the side borders, and the panel
      // image plus 16 px at the bottom. A 176 px wide screen gives (176 - 4) / 11 = 15 columns.
      int gsy = (GameScreen.screenHeight - 2 - GameScreen.sprites[4].getHeight() - 14) / 11;
      gridCols = gsx;
      gridRows = gsy;
      boardCols = gsx;
      boardRows = gsy;
      WordGrid.boardX = ((WordGrid.screenWidth - gridCols * WordGrid.cellSize) >> 1); // centre the grid
      WordGrid.board = new int[boardCols * boardRows];
      WordGrid.cellDelay = new int[boardCols * boardRows];
      WordGrid.lastDrawn = new int[boardCols * boardRows];
      gridSized = true;
    }

    // keep the visible area within the board
    if (boardCols < gridCols) {
      gridCols = boardCols;
    }
    if (boardRows < gridRows) {
      gridRows = boardRows;
    }

    // clear the last drawn entries so everything is redrawn
    for (int i = 0; i < lastDrawn.length; i++) {
      // Every filled cell differs from -1, so each one is painted on the next frame.
      lastDrawn[i] = -1;
    }

    boardX = 4; // move the grid to a fixed location
    boardY = 7;
    scrollX = 0;
    scrollY = 0;
    movesLeft = 3;
    selectedCount = 0;
    anchorCol = 30; // 30 marks no anchor cell
    anchorRow = 0;
    flashTimer = 0;
    targetWordTimer = 0;
    goodWordTimer = 0;
    badWordTimer = 0;
    wordScore = 0;
    bestScore = 0;
    longestWordScore = 0;
    dropCount = 0;
    longestWord = "";
    bestWord = "";
    wordsFound = 0;
    cursorCol = 0;
    cursorRow = 0;
    collapseTimer = 0;
    shuffleState = 0;
    pickerLetter = 0;
    totalScore = 0;
    selecting = false;
    timeAttackStarted = false;
    currentWord = "";
    totalLetters = 0;
    GameScreen.clearKeys();

    screen.setSoftLabels(-1, -1);
  }

  /**
   * Runs the game logic for one frame. In the tutorial, real presses only start the next scripted
   * routine or quit, and the routine's keys then replace keysNew. Input is ignored after time runs
   * out, before the board exists, and while a word flashes, drops or collapses, or the board
   * shuffles.
   */
  static void update() {
    if (GameScreen.showBranding) {
      if (deadline > 0 && GameScreen.frameDelta > deadline) {
        screen.setState(2);
        if (GameScreen.exitItemCopy) {
          GameScreen.menu.showMenu(15);
        } else {
          GameScreen.menu.showMenu(20);
        }
        return;
      }
    }
    if (tutorialPage > 0) {
      // during the tutorial, keys come from the tutorial script
      if (((GameScreen.keysNew & 0x20210) != 0) // fire starts the next tutorial routine
          && (tutorialStep == 0)) {
        // The page number selects the routine to run, and the page moves on so the next press runs
        // the next routine.
        tutorialStep = tutorialPage;
        tutorialCounter = 0;
        tutorialKeys = 0;
        tutorialPage++;
        gridDirty = false;
      }
      if ((GameScreen.keysNew & 0x400) != 0) { // leave screen using the * key
        if (tutorialOnly) {
          tutorialOnly = false;
          tutorialPage = 0;
          gameShown = false;
          screen.setState(2);
          GameScreen.menu.showMenu(0);
        } else {
          GameScreen.pauseStartTime = GameUtils.now();
          tutorialPage = 0;
          restartLevel();
        }
      }
      // Between routines nothing else updates until the player presses again.
      if (tutorialStep == 0) {
        return;
      }
      GameScreen.keysNew = tutorialKeys; // copy tutorial keyboard input to the main routine
    }

    if (tutorialPage > 0) {
      secondsLeft = 30 * 60; // never end the level during the tutorial
    } else {
      // frameDelta is in milliseconds. 95,500 ms after levelStartTime on a 600 s level leaves 600
      // - 95 = 505 s.
      secondsLeft = GameScreen.frameDelta - levelStartTime;
      secondsLeft = secondsLeft / 1000; // convert frame delta back to seconds
      secondsLeft = levelSeconds - secondsLeft;
    }
    if (secondsLeft < 0) {
      secondsLeft = 0;
    }

    // Once time has run out, input stops; renderGame counts finishCounter to the score screen.
    if (finishCounter > 0) {
      return;
    }

    if (!boardGenerated) {
      return;
    }

    if ((flashTimer > 0) || (dropCount > 0) || (collapseTimer > 0) || (shuffleState > 0)) {
      // ignore keypresses while a word is scored or the board is moving
    } else {
      // The picker runs from 1 to 26 and wraps both ways. The stored value is one less, a plain
      // letter, so the cell stops holding 26 until a restore puts the wildcard back.
      if (pickerLetter > 0) {
        if ((GameScreen.keysNew & 2) != 0) {
          pickerLetter++;
          if (pickerLetter > 26) {
            pickerLetter = 1;
          }
        }
        if ((GameScreen.keysNew & 1) != 0) {
          pickerLetter--;
          if (pickerLetter == 0) {
            pickerLetter = 26;
          }
        }
        if ((GameScreen.keysNew & 0x20210) != 0) { // store the chosen letter in the wildcard cell
          board[cursorCol + cursorRow * boardCols] = (pickerLetter - 1);
          pickerLetter = 0;
          gridDirty = false;
        }
      }

      // A hold counts only outside the tutorial. On the 9th consecutive held frame, any traced
      // letters go back and the cursor tile is lifted as the first swap tile. Later held frames
      // skip this because swapPhase is no longer 0.
      if ((((GameScreen.keysCurrent & 0x20210) != 0) || ((GameScreen.keysCurrent & 0x20000) != 0)) && (tutorialPage == 0)) {
        holdFrames++; // fire is being held
        if (holdFrames > 8) {
          if (swapPhase == 0) { // dont do the following if choosing a tile to swap
            if (movesLeft > 0) {
              for (int i = 0; i < selectedCount; i++) {
                if (isPlacementValid(i)) {
                  board[selectedCol[i] + selectedRow[i] * boardCols] = selectedValue[i]; // put the selected letter back
                }
                selectedValue[i] = 0; // clear selected letters anyway
              }
              clearSelection();
              selectTile(cursorCol, cursorRow); // a long press picks the first tile to swap
              badWordTimer = 0;
              screen.setSoftLabels(53, 48);
            } // no moves left
          } // swapphase
          // While the key is held with no moves left, the notice is re-armed every frame, for 30
          // frames with messageDivisor 2.
          if (movesLeft == 0) {
            noMovesFrames = 60 / messageDivisor;
          }
        }
      } else {
        holdFrames = 0;
      }
      if (((GameScreen.keysNew & 0x20210) != 0) || ((GameScreen.keysNew & 0x20000) != 0)) {
        // With one tile lifted, the next press lifts the second tile, or puts the first back if it
        // is the same cell.
        if (swapPhase == 1) {
          selectTile(cursorCol, cursorRow);
        } else if (swapPhase <= 0) {
          // The wildcard is not added to the word yet. Its cell and the value 26 are recorded at
          // selectedCount, and the picker opens. Once a letter is chosen, pressing again adds the
          // cell through the branch below, which keeps selectedValue at 26 so the wildcard can be
          // restored later.
          if (board[cursorCol + cursorRow * boardCols] == 26) { // a wildcard was picked
            undoMoves();
            pickerLetter = 1;
            selectedCol[selectedCount] = cursorCol;
            selectedRow[selectedCount] = cursorRow;
            selectedValue[selectedCount] = 26;
          } else {
            // fire on the last selected cell ends the word
            if ((cursorCol == anchorCol) && (cursorRow == anchorRow)) {
              if (selectedCount == 1) { // deselect a cell if its picked again
                for (int i = 0; i < board.length; i++) {
                  if (board[i] >= 256) {
                    board[i] = board[i] & 0xff;
                  }
                }
                if (selectedValue[0] == 26) {
                  // put the wildcard back if its cell is still a wildcard cell
                  if (isPlacementValid(0)) {
                    board[selectedCol[0] + selectedRow[0] * boardCols] = 26;
                  }

                  selectedValue[0] = 0;
                }
                selectedCount = 0;
                selecting = false;
                anchorCol = 30;
              } else {
                if (findWord(wordBuffer) == true) {
                  // With selectedValue cleared, no later undo puts these letters back. Their cells
                  // keep the 0x100 mark, flash, and become -1 when flashTimer ends.
                  for (int i = 0; i < selectedValue.length; i++) {
                    selectedValue[i] = 0;
                  }

                  GameScreen.playEffect(0);
                  GameScreen.vibrateIfOn(1000);

                  flashTimer = 31 / messageDivisor; // flash the word before dropping it

                  totalScore += wordScore;

                  // During a bonus period, a found word adds its score a second time, or two more
                  // times with bonusVariant 1. 15 points become 30 or 45.
                  if (bonusFlashUntil > GameScreen.frameDelta) {
                    if (bonusVariant == 0) {
                      totalScore += wordScore; // give normal bonus
                    } else {
                      totalScore += wordScore * 2; // give 2x word score instead
                    }
                  }
                  wordsFound++;
                  totalLetters += currentWord.length();
                  if (targetWordTimer == 0) {
                    goodWordTimer = 50 / messageDivisor;
                  }
                  if (currentWord.length() > longestWord.length()) {
                    longestWord = currentWord;
                    longestWordScore = wordScore;
                  }
                  if (wordScore > bestScore) {
                    bestScore = wordScore;
                    bestWord = currentWord;
                  }
                } else {
                  GameScreen.playEffect(-1);
                  badWordTimer = 50 / messageDivisor;
                  // Only the rejected word's score is taken off, and the total never goes below 0.
                  // 40 banked minus 45 leaves 0.
                  totalScore -= wordScore; // a rejected word costs its score
                  if (totalScore < 0) {
                    totalScore = 0;
                  }
                  // clear selection
                  for (int i = 0; i < board.length; i++) {
                    if (board[i] >= 256) {
                      board[i] = board[i] & 0xff;
                    }
                  }
                  for (int i = 0; i < selectedCount; i++) {
                    if (selectedValue[i] == 26) {
                      // put the wildcard back into the grid where it was
                      if (isPlacementValid(i)) {
                        board[selectedCol[i] + selectedRow[i] * boardCols] = 26;
                      }
                    }
                  }
                  selectedCount = 0;
                  for (int i = 0; i < selectedValue.length; i++) {
                    selectedValue[i] = 0;
                  }
                  anchorCol = 30;
                }
                selecting = false;
              }
            } else {
              // A new word starts empty, so undoMoves is skipped for its first letter.
              if (selecting == false) {
                selecting = true;
                selectedCount = 0;
                anchorCol = cursorCol;
                anchorRow = cursorRow;
              }

              // A cell that does not extend the word throws the whole selection away, and this
              // cell starts a new word.
              if (selectedCount > 0) {
                undoMoves();
              }

              // Words stop at maxSelection letters; presses on further cells are ignored.
              if (selectedCount < maxSelection) {
                tileValue[selectedCount] = board[cursorCol + cursorRow * boardCols];
                tileX[selectedCount] = boardX + cursorCol * cellSize;
                tileY[selectedCount] = boardY + cursorRow * cellSize;
                // Launch speeds for the drop animation: 6 to 12 upward and 2 to 4 sideways, in
                // pixels per frame.
                tileVy[selectedCount] = Math.abs(WordGrid.random.nextInt() % 7) + 6;
                tileVx[selectedCount] = Math.abs(WordGrid.random.nextInt() % 3) + 2;
                selectedCol[selectedCount] = cursorCol; // remember previous moves for undo
                selectedRow[selectedCount] = cursorRow;
                if (selectedValue[selectedCount] != 26) {
                  selectedValue[selectedCount] = board[cursorCol + cursorRow * boardCols];
                }

                if (board[cursorCol + cursorRow * boardCols] == 26) { // a wildcard was picked
                  pickerLetter = 1;
                }
                if (board[cursorCol + cursorRow * boardCols] != 26) {
                  // Letters are stored as ASCII, with 0 becoming 'A' (65). The 0x100 mark keeps
                  // the cell from being picked twice.
                  wordBuffer[selectedCount] = (byte) (board[cursorCol + cursorRow * boardCols] + 65);
                  board[cursorCol + cursorRow * boardCols] = board[cursorCol + cursorRow * boardCols] | 0x100;
                  anchorCol = cursorCol;
                  anchorRow = cursorRow;
                  selectedCount++;
                }
                GameScreen.stopEffect(-1);
                GameScreen.playEffect(-1);
              }
            }
          }
        }
      } // fire pressed

      if (pickerLetter == 0) { // dont let the cursor move while the wildcard picker is open
        // Moves one column up, wrapping to column 0, and skips empty cells in the same row. The
        // row needs at least one filled cell for the search to stop.
        if ((GameScreen.keysNew & 0x40002) != 0) {
          prevCol = cursorCol;
          cursorCol++;
          if (cursorCol >= boardCols) {
            cursorCol -= boardCols;
          }
          while (board[cursorCol + cursorRow * boardCols] == -1) { // if next letter is blank then move to the next along
            cursorCol++;
            if (cursorCol >= boardCols) {
              cursorCol -= boardCols;
            }
          }
          // A wrap to a lower column resets the view to the left edge before it follows the
          // cursor.
          if (cursorCol < prevCol) {
            scrollX = 0;
          }
          // Scrolls until the cursor is at most half a view from the left edge, or the board edge
          // is in view. With 10 visible of 15 columns and the cursor at 12, scrollX stops at 5.
          while ((((cursorCol - scrollX) > (gridCols >> 1)) && (scrollX + gridCols) < boardCols)) {
            scrollX++;
          }
        }
        if ((GameScreen.keysNew & 0x10001) != 0) {
          prevCol = cursorCol;
          cursorCol--;
          if (cursorCol < 0) {
            cursorCol += boardCols;
          }
          while (board[cursorCol + cursorRow * boardCols] == -1) { // if next letter is blank then move to the next along
            cursorCol--;
            if (cursorCol < 0) {
              cursorCol += boardCols;
            }
          }
          // Wrapping past column 0 jumps the view to the right edge before it is pulled back
          // toward the cursor.
          if (cursorCol > prevCol) {
            scrollX = boardCols - gridCols;
          }
          while ((((cursorCol - scrollX) < (gridCols >> 1)) && scrollX > 0)) {
            scrollX--;
          }
        }
        if ((GameScreen.keysNew & 0x4004) != 0) {
          prevRow = cursorRow;
          cursorRow--;
          if (cursorRow < 0) {
            cursorRow += boardRows;
          }
          while (board[cursorCol + cursorRow * boardCols] == -1) { // if next letter is blank then move to the next along
            cursorRow--;
            if (cursorRow < 0) {
              cursorRow += boardRows;
            }
          }
          if (cursorRow > prevRow) {
            scrollY = boardRows - gridRows;
          }
          while ((((cursorRow - scrollY) < (gridRows >> 1)) && scrollY > 0)) {
            scrollY--;
          }
        }
        if ((GameScreen.keysNew & 0x100008) != 0) {
          prevRow = cursorRow;
          cursorRow++;
          if (cursorRow >= boardRows) {
            cursorRow -= boardRows;
          }
          while (board[cursorCol + cursorRow * boardCols] == -1) { // if next letter is blank then move to the next along
            cursorRow++;
            if (cursorRow >= boardRows) {
              cursorRow -= boardRows;
            }
          }
          if (cursorRow < prevRow) {
            scrollY = 0;
          }
          while ((((cursorRow - scrollY) > (gridRows >> 1)) && (scrollY + gridRows) < boardRows)) {
            scrollY++;
          }
        }
      }

      // This key cancels a swap in progress, putting the lifted tiles back without spending a
      // move; otherwise it pauses the game.
      if ((GameScreen.keysNew & 0x400) != 0) {
        if (swapPhase > 0) {
          board[swapCell[0]] = swapValue[0];
          if (swapPhase == 2) {
            board[swapCell[1]] = swapValue[1]; // the second tile was lifted too
          }
          swapPhase = 0;
          screen.setSoftLabels(1, 9);
        } else {
          GameScreen.pauseStartTime = GameUtils.now();
          screen.setState(6);
        }
      }
      if ((GameScreen.keysNew & 0x2000) != 0) { // clear the traced word
        // Letters go back from selectedValue, wildcards only onto listed cells, and a pending swap
        // is cancelled as well.
        for (int i = 0; i < selectedCount; i++) {
          if (isPlacementValid(i)) {
            board[selectedCol[i] + selectedRow[i] * boardCols] = selectedValue[i]; // put the selected letter back
          }
          selectedValue[i] = 0; // clear selected letters anyway
        }
        clearSelection();
        if (swapPhase > 0) {
          board[swapCell[0]] = swapValue[0];
          if (swapPhase == 2) {
            board[swapCell[1]] = swapValue[1]; // the second tile was lifted too
          }
          swapPhase = 0;
          screen.setSoftLabels(1, 9);
        }
      }

      if ((GameScreen.keysNew & 0x80000) != 0) { // delete the last letter
        // Closing the picker discards an unconfirmed wildcard letter. The cursor returns to the
        // removed letter and the anchor to the one before it.
        pickerLetter = 0;
        gridDirty = false;

        if (selectedCount > 0) {
          selectedCount--;
          cursorCol = selectedCol[selectedCount];
          cursorRow = selectedRow[selectedCount];
          if (selectedCount > 0) {
            anchorCol = selectedCol[selectedCount - 1];
            anchorRow = selectedRow[selectedCount - 1];
          }

          if (isPlacementValid(selectedCount)) { // may the letter go back onto the board?
            board[cursorCol + cursorRow * boardCols] = selectedValue[selectedCount];
          }
          selectedValue[selectedCount] = 0; // forget the selected value
          if (selectedCount == 0) {
            anchorCol = 30;
            selecting = false;
          }
        }
      } // delete pressed

      // Runs only on frames that take input. It compares absolute times, so a skipped frame only
      // delays the start of a bonus.
      updateBonusTimer();
      // A scripted key lasts for one update only.
      if (tutorialStep > 0) {
        tutorialKeys = 0;
      }
    }
  } // end of update()

  /**
   * Adjacency is orthogonal only. A cell more than one step away, any diagonal, or a cell already
   * marked 0x100 ends the current word. Its letters go back, wildcards only onto listed wildcard
   * cells.
   */
  private static void undoMoves() { // drop the selection if the new cell does not continue the word
    if ((cursorCol > anchorCol + 1) || (cursorCol < anchorCol - 1) || (cursorRow > anchorRow + 1) || (cursorRow < anchorRow - 1)
        || ((cursorCol == anchorCol + 1) && (cursorRow == anchorRow + 1)) || ((cursorCol == anchorCol - 1) && (cursorRow == anchorRow - 1))
        || ((cursorCol == anchorCol + 1) && (cursorRow == anchorRow - 1)) || ((cursorCol == anchorCol - 1) && (cursorRow == anchorRow + 1))
        || (board[cursorCol + cursorRow * boardCols] >= 256)) {
      System.out.println("undoing all previous moves " + selectedCount);
      // put back any things that may have been put onto the board
      for (int i = 0; i < selectedCount; i++) {
        if (isPlacementValid(i)) {
          board[selectedCol[i] + selectedRow[i] * boardCols] = selectedValue[i];
        }
        System.out.println("" + i + "  " + selectedValue[i]);
        selectedValue[i] = 0;
      }
      selectedCount = 0;
      anchorCol = 30;
      // clear all the selections that are above 0x100
      for (int i = 0; i < board.length; i++) {
        if (board[i] >= 256) {
          board[i] = board[i] & 0xff;
        }
      }
    }
  }

  /**
   * A due notice starts a bonus period. The next notice is scheduled from the previous due time,
   * not from now, with its window taken from the time left. With 10 minutes left, 600,000 -
   * 200,000 = 400,000 ms, so the next notice comes 2 to about 8.7 minutes after the last was due.
   * With 200 s or less left, bonuses stop.
   */
  private static void updateBonusTimer() {
    long tx = 0;
    if ((GameScreen.frameDelta > bonusDueTime) && (bonusDueTime > 0)) {
      // start a bonus period and show its notice
      bonusFlashUntil = GameScreen.frameDelta + 60000; // the bonus period lasts a minute
      bonusMessageUntil = GameScreen.frameDelta + 3000; // the notice shows for 3 seconds
      // decide next bonus time
      if ((tx = secondsLeft * 1000 - 80000 - (2 * 60 * 1000)) > 0) { // from the time left, as the first bonus
        bonusDueTime = bonusDueTime + (2 * 60 * 1000) + Math.abs(WordGrid.random.nextInt() % tx); // next bonus comes at least 2 mins later
      } else {
        bonusDueTime = 0; // stop any more bonuses from appearing
      }
      bonusVariant = 0; // 0 plain bonus, 1 doubled bonus
      // Math.abs of nextInt() % 100 lies in 0 to 99, so values below 30 give close to a 30%
      // chance.
      if (Math.abs(WordGrid.random.nextInt() % 100) < 30) {
        bonusVariant = 1; // 30% chance of the doubled bonus
      }
    }
  }

  /**
   * Unmarks every cell but puts no lifted letter back. Callers restore cells from selectedValue
   * first where that is needed.
   */
  private static void clearSelection() {
    for (int i = 0; i < board.length; i++) {
      if (board[i] >= 256) {
        board[i] = board[i] & 0xff;
      }
    }

    selectedCount = 0;
    pickerLetter = 0;
    selecting = false;
    anchorCol = 30;
    anchorRow = cursorRow;
    gridDirty = false;
  }

  static void computeScore() {
    // called when the level ends and the screen is about to show the final score
    gameShown = false;
    // One point per 5 seconds left, so 100 s gives 20.
    timeBonus = (int) (secondsLeft / 5);

    levelBonusPct = levelBonusPercents[levelIndex];

    if (levelIndex == (levelMinutes.length - 1)) {
      levelScore = totalScore + totalLetters; // no time bonus in the last level
    } else {
      levelScore = totalScore + totalLetters + timeBonus;
      // Integer division truncates toward zero. 260 on the first level at -30% loses 78, giving
      // 182.
      levelScore += (levelScore * levelBonusPct) / 100; // take or give the level bias bonus
    }

    if (levelComplete > 0) {
      // This is added after the percentage, so the 300 is never scaled.
      levelScore += 300; // bonus for clearing the board
    }
    // playStartTime is set when the clock starts. At least one second must have passed, or the
    // words-per-minute division below throws ArithmeticException.
    totalPlaySeconds = (GameScreen.frameDelta - playStartTime) / 1000; // seconds played
    System.out.println("totalplaytime = " + totalPlaySeconds);
    // calc word per minute
    wordsPerMinute = wordsFound * 10 * 60 / (int) totalPlaySeconds;
    // Words per minute are kept times ten and split into whole and tenth. 12 words in 480 s gives
    // 12 * 600 / 480 = 15, shown as 1.5.
    int tx = wordsPerMinute / 10;
    wordsPerMinute = wordsPerMinute - tx * 10;
    wpmText = tx + "." + wordsPerMinute;
  }

  /**
   * Lifts the tile under the cursor into swapValue[swapPhase] and leaves -1 in its cell, so the
   * cursor skips it while the second tile is chosen. Picking the same cell again cancels the swap
   * without spending a move.
   */
  private static void selectTile(int cursorCol, int cursorRow) { // pick a tile to swap
    swapCell[swapPhase] = cursorCol + cursorRow * boardCols;
    if (swapPhase == 1 && swapCell[0] == swapCell[1]) { // bail out if the same cell is selected
      board[cursorCol + cursorRow * boardCols] = swapValue[0]; // put the letter back into the cell
      swapPhase = 0;
      screen.setSoftLabels(1, 9);
      return;
    }

    swapValue[swapPhase] = board[cursorCol + cursorRow * boardCols];
    swapPixelX[swapPhase] = ((boardX + cursorCol * cellSize) << 8);
    swapPixelY[swapPhase] = ((boardY + cursorRow * cellSize) << 8);
    board[cursorCol + cursorRow * boardCols] = -1; // remove it from the grid
    swapPhase++;
    if (swapPhase == 2) {
      // Each frame covers 1/16 of the distance in 1/256 pixels. Cells 33 px apart give (33 << 8)
      // >> 4 = 528, about 2.06 px a frame, so the tiles meet the opposite cells after 16 frames.
      swapDx = (swapPixelX[0] - swapPixelX[1]) >> 4;
      swapDy = (swapPixelY[0] - swapPixelY[1]) >> 4;
      swapStep = 0;
      GameScreen.playEffect(0);
    }
  }

  /**
   * In phase 1 the lifted tile blinks, shown for 256 ms of every 512. In phase 2 both tiles travel
   * for 16 frames, are then written into each other's cells, and one move is spent.
   */
  private static void animateSwap() {
    if (swapPhase == 0) {
      return;
    }

    gridDirty = false;

    if (swapPhase < 2) {
      if ((GameScreen.frameDelta & 0x1ff) < 256) {
        GameScreen.sprites[5].drawFrameFlags(graphics, (swapPixelX[0] >> 8) - (scrollX * cellSize), (swapPixelY[0] >> 8) - (scrollY * cellSize), swapValue[0], 0);
      }
      return;
    }
    GameScreen.sprites[5].drawFrameFlags(graphics, ((swapPixelX[0] + 0) >> 8) - (scrollX * cellSize), ((swapPixelY[0] + 0) >> 8) - (scrollY * cellSize), swapValue[0], 0);
    GameScreen.sprites[5].drawFrameFlags(graphics, (swapPixelX[1] >> 8) - (scrollX * cellSize), (swapPixelY[1] >> 8) - (scrollY * cellSize), swapValue[1], 0);

    // move each letter towards the other one
    swapPixelX[0] -= swapDx;
    swapPixelY[0] -= swapDy;
    swapPixelX[1] += swapDx;
    swapPixelY[1] += swapDy;

    swapStep++;
    if (swapStep == 16) {
      swapPhase = 0;
      screen.setSoftLabels(1, 9);
      // put the letters into their respective cells
      board[swapCell[0]] = swapValue[1];
      board[swapCell[1]] = swapValue[0];
      movesLeft--;
      // clear all previously selected letters.
      for (int i = 0; i < selectedValue.length; i++) {
        selectedValue[i] = 0;
      }
      // scan for wildcards again
      wildcardCount = 0;
      // Wildcards may have changed cells, and isPlacementValid only trusts this list.
      for (int i = 0; i < board.length; i++) {
        if (board[i] == 26) {
          wildcardCells[wildcardCount] = i;
          wildcardCount++;
        }
      }
    }
  }

  private static boolean isPlacementValid(int i) {
    // a wildcard may only go back to a known wildcard cell, other letters always may
    int address = selectedCol[i] + selectedRow[i] * boardCols;
    if (selectedValue[i] == 26) { // its a wildcard
      for (int hh = 0; hh < wildcardCount; hh++) {
        if (wildcardCells[hh] == address) {
          return true;
        }
      }
      return false;
    }
    return true;
  }

  private static void renderGame() {
    int yspace = (gridCols * cellSize);
    int hudy = (gridRows * cellSize) + 4; // grid height plus its border
    int yfont = GameScreen.fonts[0].getLineHeight();
    int canDrawWord = 1; // cleared while cells are still appearing
    int ts = 0;
    int iconoffset = GameScreen.sprites[4].getWidth(); // width of the score panel image
    int px = (screenWidth - iconoffset) >> 1;
    // Recomputed on every frame to centre the grid, so the fixed position set in restartLevel does
    // not survive the first draw.
    boardX = (screenWidth - yspace) >> 1;

    if ((GameScreen.state != 5)) {
      gridDirty = false; // redraw the grid if in some menu
    }

    // While gridDirty is false the whole background is repainted. It becomes true after the grid
    // is drawn, so later frames repaint only changed cells.
    if (!gridDirty) {
      graphics.setColor(123, 55, 160);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    gameShown = true;

    if ((startScreen == true) && (tutorialOnly == false)) {
      // paint the start screen
      GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(114),
          (screenWidth >> 1), (screenHeight >> 1) - yfont, WordGrid.screenWidth - 16, Graphics.TOP | Graphics.HCENTER);

      screen.setSoftLabels(8, 7);

      if ((GameScreen.keysNew & 0x20210) != 0) {
        tutorialPage = 1; // start with the tutorial
        startScreen = false;
        boardPending = true;
        restartLevel(); // start the level
        return;
      }

      if ((GameScreen.keysNew & 0x400) != 0) {
        tutorialPage = 0; // skip the tutorial
        startScreen = false;
        boardPending = true;
        restartLevel(); // start the level
        screen.setSoftLabels(-1, -1);
      }
      return;
    }
    // Shows the target word for the 3 s set in restartLevel; the tutorial skips this.
    if ((previewUntil > GameScreen.frameDelta) && (tutorialPage == 0)) {
      GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(66), (screenWidth >> 1), (screenHeight >> 2) - yfont, Graphics.TOP | Graphics.HCENTER, false);
      GameScreen.fonts[0].drawString(graphics, targetWord, (screenWidth >> 1), (screenHeight >> 2) + yfont + yfont, Graphics.TOP | Graphics.HCENTER, false);
      GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(67), (screenWidth >> 1), (screenHeight >> 1) + yfont, screenWidth - 16, Graphics.TOP | Graphics.HCENTER);
      screen.setSoftLabels(-1, -1);
      boardPending = true;
      return;
    }

    // Runs once, when the board first appears after the start or preview screen.
    if (boardPending == true) {
      GameScreen.playEffect(0);
      boardPending = false;
      screen.setSoftLabels(1, 9);
    }

    if (GameScreen.state != 5) {
      return;
    }

    // draw grid background
    if (!gridDirty) {

      // draw a white border around the cell first
      graphics.setColor(0xffffff);
      graphics.fillRect(boardX - 2, boardY - 2, gridCols * cellSize + 4, gridRows * cellSize + 4);
      // draw the inside black background
      graphics.setColor(0x000000);
      graphics.fillRect(boardX - 1, boardY - 1, gridCols * cellSize + 2, gridRows * cellSize + 2);
    }

    // Ten rows give 110 + 4 + 2 + 4 = 120.
    hudTop = 2 + hudy; // y where the score panel starts
    hudTop += 4;
    graphics.setColor(63, 41, 81);
    graphics.fillRect(0, hudTop, screenWidth, screenHeight - hudTop + 1);
    GameScreen.sprites[4].drawFrameFlags(graphics, px, hudTop, 0, 0);

    // Sizes stay between 8 and 20. Key 1 lowers and key 2 raises the value, while keys 4 and 8
    // switch between the width line (mode 1) and the height line (mode 2).
    if (gridMenuMode > 0) {
      // menu to choose the grid size
      int linespacing = GameScreen.fonts[0].getLineHeight();
      graphics.setColor(0x8000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0x800000);

      graphics.fillRect(0, (screenHeight >> 1) - linespacing + (gridMenuMode - 1) * (linespacing * 2) - 1, screenWidth, linespacing);
      GameScreen.fonts[0].drawString(graphics, "X GRID SIZE = " + gridStepX, screenWidth >> 1, (screenHeight >> 1) - linespacing, Graphics.TOP | Graphics.HCENTER, false);
      GameScreen.fonts[0].drawString(graphics, "Y GRID SIZE = " + gridStepY, screenWidth >> 1, (screenHeight >> 1) + linespacing, Graphics.TOP | Graphics.HCENTER, false);

      if (gridMenuMode == 1) {
        if (((GameScreen.keysNew & 1) != 0) && (gridStepX > 8)) {
          gridStepX--;
        }
        if (((GameScreen.keysNew & 2) != 0) && (gridStepX < 20)) {
          gridStepX++;
        }
      } else {
        if (((GameScreen.keysNew & 1) != 0) && (gridStepY > 8)) {
          gridStepY--;
        }
        if (((GameScreen.keysNew & 2) != 0) && (gridStepY < 20)) {
          gridStepY++;
        }
      }
      if ((GameScreen.keysNew & 4) != 0) {
        if (gridMenuMode > 1) {
          gridMenuMode--;
        }
      }
      if ((GameScreen.keysNew & 8) != 0) {
        if (gridMenuMode < 2) {
          gridMenuMode++;
        }
      }
      return;
    }

    // The board needs at least 27 cells: every letter and the wildcard are placed once, and the
    // probing loops stop only at a free cell.
    if (!boardGenerated) {
      if (deadline == 0) {
        deadline = (GameScreen.frameDelta + (2 * 60 * 1000)); // branded builds stop two minutes after the first board
      }
      int dumb = 0;
      int lx = board.length;

      for (int i = 0; i < lx; i++) {
        board[i] = -1;
        cellDelay[i] = (Math.abs(WordGrid.random.nextInt() % letterSpread.length) & 0x0f) + 10; // between 10 and 25 frames
      }
      // Each of the 27 symbols goes in once first, so every letter exists on the board. A taken
      // cell is skipped forward with wrap-around.
      for (int i = 0; i < 26 + 1; i++) {
        dumb = Math.abs(WordGrid.random.nextInt() % lx);
        while (board[dumb] != -1) {
          dumb++;
          if (dumb >= lx) {
            dumb = 0;
          }
        }
        board[dumb] = i; // put the alphabet letter in the grid.
      } // put every letter and a wildcard into the grid.
      // work out how many eaches should go into the grid
      for (int i = 0; i < letterFrequency.length; i++) {
        letterTargets[i] = letterFrequency[i]; // fetch target count for each letter
        // Each letter gets its percentage of the board, rounded. 150 cells with E at 12 gives
        // (1800 + 50) / 100 = 18, so 17 more after the copy already placed.
        letterTargets[i] = ((letterTargets[i] * lx) + 50) / 100; // work out how many of each letter
        letterTargets[i]--; // account for 1 already being in the grid
      }
      // add the wildcards
      for (int i = 0; i < letterTargets[26]; i++) {
        dumb = Math.abs(WordGrid.random.nextInt() % lx);
        while (board[dumb] != -1) {
          dumb++;
          if (dumb >= lx) {
            dumb = 0;
          }
        }
        board[dumb] = 26; // put the wildcard in the grid.
      }

      // put a few more standard letters in to fill the grid
      int tilesleft = 0;
      for (int i = 0; i < 27; i++) {
        tilesleft += letterTargets[i] + 1; // 1 for the preplaced grid letter
      }
      while (tilesleft < lx) {
        letterTargets[4]++;
        letterTargets[0]++;
        letterTargets[8]++;
        tilesleft += 3;
      }

      // A copy that finds no free cell within lx probes is dropped, which absorbs any overshoot.
      // The neighbour test uses the flat index plus or minus 1, so it also looks across row ends.
      // It is skipped for the first copy and for the two end cells. A clash retries the same copy
      // elsewhere up to five times, then places it anyway.
      int lst = 0, rcount = 0;
      // avoid placing copies of a letter side by side, giving in after five retries
      for (int i = 0; i < 27; i++) {
        rcount = 0;
        for (int cc = 0; cc < letterTargets[i]; cc++) {
          // repeat for each copy of the letter
          dumb = Math.abs(WordGrid.random.nextInt() % lx); // pick a random cell
          lst = 0;
          while (board[dumb] != -1) { // skip taken cells until a free one is found
            dumb++;
            lst++;
            if (dumb >= lx) {
              dumb = 0;
            }
            if (lst >= lx) {
              break;
            }
          }
          if (lst < lx) {
            if ((cc > 0) && (dumb > 0) && (dumb < (lx - 1))) {
              if (((board[dumb - 1] == i) || (board[dumb + 1] == i)) && (rcount < 5)) {
                rcount++;
                cc--;
              } else {
                board[dumb] = i; // put the letter in the cell
                rcount = 0;
              }
            } else {
              board[dumb] = i; // put the letter in the cell as its the first one
              rcount = 0;
            }
          } // if lst < lx
        } // one letter copy
      } // each letter type

      wildcardCount = 0;
      for (int i = 0; i < board.length; i++) {
        if (board[i] == 26) {
          wildcardCells[wildcardCount] = i;
          wildcardCount++;
        }
      }

      // Tutorial letters overwrite fixed cells. The board needs at least 10 columns and 7 -
      // tutorialRowOffset rows.
      if (tutorialPage > 0) {
        int letterCount = 0;
        // put the tutorial letters in place
        for (int i = 0; i < tutorialLetters.length; i++) {
          letterCount = tutorialLetters[i];
          board[tutorialCols[i] + (tutorialRows[i] - tutorialRowOffset) * boardCols] = letterCount;
        }
      }
      boardGenerated = true;
    }

    if (GameScreen.state == 5) {
      for (int cx = scrollX; cx < scrollX + gridCols; cx++) {
        for (int cy = scrollY; cy < scrollY + gridRows; cy++) { // for each grid cell
          // Values 0 to 26 are drawn, with or without the 0x100 mark; -1 is not.
          if ((board[cx + cy * boardCols] >= 0) && ((board[cx + cy * boardCols] & 0xff) <= 26)) { // for each grid cell filled with a letter.
            if (board[cx + cy * boardCols] >= 256) {
              if (flashTimer > 0) {
                // During the flash, marked letters switch between the two sprites every two
                // frames.
                if ((flashTimer & 3) < 2) { // draw this one as an inverse
                  GameScreen.sprites[6].drawFrameFlags(graphics, (boardX + cx * cellSize) - (scrollX * cellSize), (boardY + cy * cellSize) - (scrollY * cellSize),
                      board[cx + cy * boardCols] & 0xff, 0);
                } else {
                  GameScreen.sprites[5].drawFrameFlags(graphics, (boardX + cx * cellSize) - (scrollX * cellSize), (boardY + cy * cellSize) - (scrollY * cellSize),
                      board[cx + cy * boardCols] & 0xff, 0);
                }
              } else {
                GameScreen.sprites[6].drawFrameFlags(graphics, (boardX + cx * cellSize) - (scrollX * cellSize), (boardY + cy * cellSize) - (scrollY * cellSize),
                    board[cx + cy * boardCols] & 0xff, 0);
              }
            } else {
              // A cell counts down its delay only while visible. Any visible cell still waiting
              // keeps canDrawWord at 0.
              if (cellDelay[cx + cy * boardCols] > 0) {
                cellDelay[cx + cy * boardCols]--;
                canDrawWord = 0;
              } else {
                // draw the cell if it has a different letter to last time, or the grid has been moved
                if ((board[cx + cy * boardCols] != lastDrawn[cx + cy * boardCols]) || (gridDirty == false)) {
                  GameScreen.sprites[5].drawFrameFlags(graphics, (boardX + cx * cellSize) - (scrollX * cellSize), (boardY + cy * cellSize) - (scrollY * cellSize),
                      board[cx + cy * boardCols] & 0xff, 0);
                  lastDrawn[cx + cy * boardCols] = board[cx + cy * boardCols]; // mark this one drawn
                }
              }
            }
          }
        }
      }
      gridDirty = true;

      int sx = cursorCol;
      int sy = cursorRow;
      // The cursor is drawn over this cell, so the cell is repainted on the next frame in case the
      // cursor has moved.
      lastDrawn[sx + sy * boardCols] = -1; // force the cursor cell to be redrawn next frame

      // The clock starts only when every visible cell is shown. All delays are then zeroed, so
      // cells scrolled into view later appear at once.
      if (canDrawWord == 1) {
        if (timeAttackStarted == false) {
          // all cells are shown, so start the clock
          for (int i = 0; i < cellDelay.length; i++) {
            cellDelay[i] = 0;
          }
          timeAttackStarted = true;
          levelStartTime = GameScreen.frameDelta;
          playStartTime = GameScreen.frameDelta;
          secondsLeft = levelSeconds;
        }
      }

      if (pickerLetter > 0) {
        int x = boardX + (gridCols * cellSize) / 2;
        x -= GameScreen.sprites[7].getWidth() / 2; // centre the letter picker under the grid
        int y = boardY + gridRows * cellSize - 1;
        GameScreen.sprites[7].drawFrame(graphics, x, y, 0);
        GameScreen.sprites[6].drawFrameFlags(graphics, x + 12, y + 2, pickerLetter - 1, 0);
      } else if ((canDrawWord == 1) && (flashTimer == 0) && (dropCount == 0) && (collapseTimer == 0) && (levelComplete == 0)) {
        if (selecting) { // mark the cells next to the last letter
          if (selectedCount < maxSelection) { // only while the word can still grow
            // Below 255 excludes marked cells, so only orthogonal neighbours that can still join
            // the word are marked.
            if ((anchorCol > 0) && (board[anchorCol - 1 + anchorRow * boardCols] < 255) && (board[anchorCol - 1 + anchorRow * boardCols] != -1)) {
              GameScreen.sprites[6].drawFrameFlags(graphics, (boardX + (anchorCol - 1) * cellSize) - (scrollX * cellSize), (boardY + anchorRow * cellSize) - (scrollY * cellSize),
                  26, 0); //left
              lastDrawn[(anchorCol - 1) + anchorRow * boardCols] = -1; // force another redraw to hide the marker
            }
            if ((anchorCol < boardCols - 1) && (board[anchorCol + 1 + anchorRow * boardCols] < 255) && (board[anchorCol + 1 + anchorRow * boardCols] != -1)) {
              GameScreen.sprites[6].drawFrameFlags(graphics, (boardX + (anchorCol + 1) * cellSize) - (scrollX * cellSize), (boardY + anchorRow * cellSize) - (scrollY * cellSize),
                  26, 0); //right
              lastDrawn[(anchorCol + 1) + anchorRow * boardCols] = -1; // force another redraw to hide the marker
            }
            if ((anchorRow > 0) && (board[anchorCol + (anchorRow - 1) * boardCols] < 255) && (board[anchorCol + (anchorRow - 1) * boardCols] != -1)) {
              GameScreen.sprites[6].drawFrameFlags(graphics, (boardX + anchorCol * cellSize) - (scrollX * cellSize), (boardY + (anchorRow - 1) * cellSize) - (scrollY * cellSize),
                  26, 0); //top
              lastDrawn[anchorCol + (anchorRow - 1) * boardCols] = -1; // force another redraw to hide the marker
            }
            if ((anchorRow < boardRows - 1) && (board[anchorCol + (anchorRow + 1) * boardCols] < 255) && (board[anchorCol + (anchorRow + 1) * boardCols] != -1)) {
              GameScreen.sprites[6].drawFrameFlags(graphics, (boardX + anchorCol * cellSize) - (scrollX * cellSize), (boardY + (anchorRow + 1) * cellSize) - (scrollY * cellSize),
                  26, 0); //bottom
              lastDrawn[anchorCol + (anchorRow + 1) * boardCols] = -1; // force another redraw to hide the marker
            }
          }
        }
        GameScreen.sprites[5].drawFrameFlags(graphics, (boardX + sx * cellSize) - (scrollX * cellSize), (boardY + sy * cellSize) - (scrollY * cellSize), 27, 0);
      }

      // The notice blinks, shown for 128 ms of every 256.
      if (bonusMessageUntil > GameScreen.frameDelta) {
        // blink the bonus notice
        if ((GameScreen.frameDelta & 0xff) < 128) {
          GameScreen.sprites[8 + bonusVariant].drawFrame(graphics, screenWidth >> 1, boardY + (hudy >> 1), 1);
        }
        bonusFlashUntil = GameScreen.frameDelta + 60000; // the bonus period starts once the notice ends
        gridDirty = false;
      }

      // advanceCursor sets levelComplete when no filled cell is left. It then counts up each
      // frame, and at 100 the score screen follows.
      if (levelComplete > 0) {
        // the board has been cleared
        int linespacing = GameScreen.fonts[0].getLineHeight();
        int boxWidth = screenWidth - screenWidth / 2;
        int boxHeight = screenHeight / 2;
        drawRoundBox(graphics, (screenWidth - boxWidth) >> 1, (screenHeight - boxHeight) >> 1, boxWidth, boxHeight);
        int y = (screenHeight >> 1) - linespacing - linespacing;
        GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(81), screenWidth >> 1, y, Graphics.HCENTER, false);
        y += linespacing * 2;
        GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(82), screenWidth >> 1, y, Graphics.HCENTER, false);
        GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(83), screenWidth >> 1, y + linespacing * 2, Graphics.HCENTER, false);
        levelComplete++;
        if (levelComplete == 100) {
          try {
            computeScore();
            screen.setState(8);
            GameScreen.playEffect(0);
            return;
          } catch (Exception ex) {
            return;
          }
        }
        return;
      }

      if (flashTimer > 0) {
        flashTimer--;
        if (flashTimer == 0) {
          // start dropping the accepted word
          dropCount = 1;
          sparkIndex = 0;
          GameScreen.playEffect(0);
          // Every marked cell becomes empty; >= 255 catches every value carrying the 0x100 mark.
          for (int i = 0; i < board.length; i++) {
            if (board[i] >= 255) {
              board[i] = -1;
            }
          }
        }
      }

      // Shuffling only starts after a collapse on the last level. State 1 picks a new letter for
      // every empty or still-marked cell; a value above 0x40 can only be a cell carrying the 0x100
      // mark. The picks come from letterSpread, so refills keep the board's letter mix, wildcards
      // included.
      if (shuffleState > 0) {
        if (shuffleState == 1) {
          fallCount = 0;
          fallMaxY = 0;
          for (int cx = 0; cx < boardCols; cx++) {
            for (int cy = 0; cy < boardRows; cy++) {
              if ((board[cx + cy * boardCols] == -1) || (board[cx + cy * boardCols] > 0x40)) {
                fallValue[fallCount] = letterSpread[Math.abs(WordGrid.random.nextInt() % letterSpread.length)];
                fallX[fallCount] = boardX + cx * cellSize;
                fallY[fallCount] = boardY + cy * cellSize;
                fallCell[fallCount] = cx + cy * boardCols; // store destination board cell for this letter
                if (fallY[fallCount] > fallMaxY) {
                  fallMaxY = fallY[fallCount];
                }
                fallCount++;
              }
            }
          }
          shuffleState++;
        } else {
          // drop new letters into the empty cells
          graphics.setClip(0, boardY, screenWidth, screenHeight);
          for (int i = 0; i < fallCount; i++) {
            GameScreen.sprites[5].drawFrameFlags(graphics, fallX[i] - (scrollX * cellSize), fallY[i] - (scrollY * cellSize) - fallMaxY, fallValue[i], 0);
          }
          graphics.setClip(0, 0, screenWidth, screenHeight);
          // All new letters are drawn raised by fallMaxY, behind a clip at the grid top, and come
          // down 2 px a frame together. They land at once when fallMaxY reaches 0.
          fallMaxY -= 2;
          if (fallMaxY <= 0) {
            shuffleState = 0;
            for (int i = 0; i < fallCount; i++) {
              board[fallCell[i]] = fallValue[i];
            }
            wildcardCount = 0;
            for (int i = 0; i < board.length; i++) {
              if (board[i] == 26) {
                wildcardCells[wildcardCount] = i;
                wildcardCount++;
              }
            }
          }
        }
        // Restarting the clock on every shuffle frame holds it at 30 s. On the last level, whose
        // clock is 30 s, every accepted word therefore refills the clock.
        levelStartTime = GameScreen.frameDelta;
        secondsLeft = 30; // keep 30 seconds on the clock while shuffling
        gridDirty = false;
      } else if (collapseTimer > 0) {
        // Working backward from the last cell, each gap pulls the cell above it down and passes
        // its own gap one row up. One pass therefore lowers everything above a gap by one row, and
        // the ten collapse frames close gaps up to ten rows tall.
        for (int i = board.length - 1; i >= 0; i--) {
          int temp = 0;
          if ((board[i] == -1) && (i >= boardCols)) {
            temp = i - boardCols;
            if (temp >= 0) {
              board[i] = board[temp];
              board[temp] = -1;
            }
          }
        }
        collapseTimer--;
        if (collapseTimer == 0) { // no more letters will drop
          // Empty columns are closed next, the cursor is moved onto a filled cell, and the
          // wildcard list is rebuilt because letters moved.
          collapseColumns();
          advanceCursor();
          if (levelIndex == (levelMinutes.length - 1)) {
            shuffleState = 1; // play the shuffle animation
          }

          //rebuild special cell list here because the board has changed
          wildcardCount = 0;
          for (int i = 0; i < board.length; i++) {
            if (board[i] == 26) {
              wildcardCells[wildcardCount] = i;
              wildcardCount++;
            }
          }
        } // no more drops
        gridDirty = false; // force grid to be redrawn as the letters move down
      }

      // Swap animation also advances here, once per drawn frame.
      animateSwap();

      if ((canDrawWord == 1) && (flashTimer == 0) && (dropCount == 0) && (collapseTimer == 0) && levelComplete == 0) {
        if (scrollY > 0) { // more grid is above the scroll area
          GameScreen.sprites[2].drawFrameFlags(graphics, (screenWidth >> 1) + (GameScreen.sprites[2].getWidth() >> 1), boardY - GameScreen.sprites[2].getHeight(), 0,
              1);
        }
        if (scrollY + gridRows < boardRows) { // more grid is below the scroll area
          GameScreen.sprites[2].drawFrameFlags(graphics, (screenWidth >> 1) + (GameScreen.sprites[2].getWidth() >> 1), boardY + gridRows * cellSize + (GameScreen.sprites[2].getHeight() - 1), 1,
              1);
        }
        if (scrollX > 0) { // more grid is on the left of the scroll area
          GameScreen.sprites[2].drawFrameFlags(graphics, boardX, boardY + ((gridRows * cellSize) >> 1), 2, 8);
        }
        if (scrollX + gridCols < boardCols) { // more grid is on the right of the scroll area
          GameScreen.sprites[2].drawFrameFlags(graphics, boardX + gridCols * cellSize + (GameScreen.sprites[2].getWidth() >> 1) - 1, boardY + ((gridRows * cellSize) >> 1), 3,
              0);
        }
      }

      if ((tutorialPage > 0) && (canDrawWord == 1) && (tutorialStep == 0)) {
        screen.setSoftLabels(4, 2);
        int tx = WordGrid.screenWidth - 4; // width of the text box
        int ty;
        int l = 0;
        int topy = 4;
        // Drawn at y -500, so this pass only measures; the low nine bits of the result give the
        // text height.
        ty = GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(90 + 8 + tutorialPage), screenWidth >> 1, -500, tx - 16, Graphics.TOP | Graphics.HCENTER);
        ty = (ty & 0x1ff) + 8; // get the height used from the return value
        l = (screenWidth - tx) >> 1; // draw at left x position
        // draw the message box
        drawRoundBox(graphics, l, topy, tx, ty);
        GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(90 + 8 + tutorialPage), screenWidth >> 1, 8, tx - 16, Graphics.TOP | Graphics.HCENTER);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      if (tutorialStep > 0) {
        // the tutorial is running so, auto play stuff onto the grid to show how the game works
        tutorialKeys = 0; // clear keyboard
        // One scripted step runs every 250 ms. tutorialCounter counts steps within a routine, and
        // a routine ends by setting tutorialStep back to 0.
        if (GameScreen.frameDelta > nextTutorialTime) {
          switch (tutorialStep) {
            case 1:
              // Walks the cursor to the first tutorial cell, selects it and steps down, leaving
              // case 2 to go on from the script's third entry.
              if (tutorialCounter == 0) {
                if (cursorCol < tutorialCols[0]) {
                  tutorialKeys = 2;
                } else {
                  tutorialCounter++;
                }
              } else if (tutorialCounter == 1) {
                if (cursorRow < tutorialRows[0] - tutorialRowOffset) {
                  tutorialKeys = 8;
                } else {
                  tutorialCounter++;
                }
              } else if (tutorialCounter == 2) {
                // 131600 is 0x20210, the press mask update tests.
                tutorialKeys = 131600; // select the first letter
                tutorialCounter++;
              } else if (tutorialCounter == 3) {
                tutorialKeys = 8; // then step down
                tutorialCounter++;
              } else {
                tutorialStep = 0;
              }
              break;
            case 2:
              // trace the tutorial word
              if (tutorialCounter == 0) {
                tutorialCounter = 2; // skip the first two script entries
              }
              // The script selects the first six tutorial cells in order, which is maxSelection
              // letters, and ends with 0 as no key.
              tutorialKeys = tutorialScript[tutorialCounter];
              tutorialCounter++;
              if (tutorialCounter == tutorialScript.length) {
                tutorialStep = 0;
              }
              break;
            case 3:
              // accept the word, then wait until the board settles
              if (tutorialCounter == 0) {
                // Pressing again on the anchor submits the traced word.
                tutorialKeys = 131600;
                tutorialCounter++;
              } else if (tutorialCounter == 1) {
                if ((canDrawWord == 1) && (flashTimer == 0) && (dropCount == 0) && (collapseTimer == 0) && levelComplete == 0) {
                  tutorialStep = 0; // bail out once the word has dropped
                }
              }
              break;
            case 4:
              if (tutorialCounter == 0) {
                tutorialCounter++;
              } else {
                tutorialStep = 0;
              }
              break;

            case 5:
              // short pause
              if (tutorialCounter == 0) {
                tutorialCounter++;
              } else {
                tutorialStep = 0;
              }
              break;

            case 6:
              // step right, then fire
              if (tutorialCounter == 0) {
                tutorialKeys = 2;
                tutorialCounter++;
              } else if (tutorialCounter == 1) {
                tutorialKeys = 131600;
                tutorialCounter++;
              } else if (tutorialCounter < 5) {
                tutorialCounter++;
              } else {
                tutorialStep = 0;
              }
              break;
            case 7:
              // step left a few times
              if (tutorialCounter < tutorialLeftSteps) {
                tutorialKeys = 1;
                tutorialCounter++;
              } else {
                tutorialStep = 0;
              }
              break;
            case 8:
              // fire, then pause
              if (tutorialCounter == 0) {
                tutorialKeys = 131600;
                tutorialCounter++;
              } else if (tutorialCounter < 4) {
                tutorialCounter++;
              } else {
                tutorialStep = 0;
              }
              break;
            case 9:
              // step right and fire twice, then fire again
              if (tutorialCounter == 0) {
                tutorialKeys = 2;
              }
              if (tutorialCounter == 1) {
                tutorialKeys = 131600;
              }
              if (tutorialCounter == 2) {
                tutorialKeys = 2;
              }
              if (tutorialCounter == 3) {
                tutorialKeys = 131600;
              }
              if (tutorialCounter == 4) {
                tutorialKeys = 131600;
              }
              if (tutorialCounter == 25) {
                tutorialStep = 0;
              }
              tutorialCounter++;
              break;
            case 10:
              // step left three times, then down
              if (tutorialCounter < 3) {
                tutorialKeys = 1;
              }
              if (tutorialCounter == 3) {
                tutorialKeys = 8;
              }
              if (tutorialCounter == 6) {
                tutorialStep = 0;
              } else {
                tutorialCounter++;
              }

              break;
            case 11:
              // short pause
              if (tutorialCounter == 0) {
                tutorialCounter = 1;
              } else {
                tutorialStep = 0;
              }
              break;
            case 12:
              // pick the first tile to swap
              if (tutorialCounter == 0) {
                // The swap code is called directly because update takes no long press during the
                // tutorial.
                clearSelection();
                selectTile(cursorCol, cursorRow);
              } else if (tutorialCounter == 5) {
                tutorialStep = 0;
              }
              tutorialCounter++;
              break;
            case 13:
              // step right, then pick the second tile
              if (tutorialCounter == 5) {
                tutorialKeys = 2;
              } else if (tutorialCounter == 10) {
                tutorialKeys = 131600;
              } else if (tutorialCounter == 20) {
                tutorialStep = 0;
              }
              tutorialCounter++;
              break;
            case 14:
              // pause for letters to swap
              if (tutorialCounter == 0) {
                tutorialCounter = 1;
              } else {
                tutorialStep = 0;
              }
              break;

            case 15:
              // final pause, then start the real game or leave
              if (tutorialCounter == 0) {
                tutorialCounter = 1;
              } else {
                tutorialStep = 0;
                tutorialPage = 0;
                if (tutorialOnly) {
                  tutorialOnly = false;
                  screen.setState(2);
                  GameScreen.menu.showMenu(0);
                } else {
                  // tutorialPage is already 0 here, so the restart builds a normal board.
                  restartLevel();
                }
              }
              break;
          }
          nextTutorialTime = GameScreen.frameDelta + 250;
        }
      }
    }

    // refresh timer and head up display
    long ttx = secondsLeft / 60;
    long tty = (secondsLeft % 60);
    String tts;
    String ttr;
    // The clock shows as mm:ss, so 754 s gives 12:34.
    if (tty < 10) {
      tts = "0" + tty;
    } else {
      tts = "" + tty;
    }
    if (ttx < 10) {
      ttr = "0" + ttx;
    } else {
      ttr = "" + ttx;
    }

    // On the last level, the shown time freezes while a word is animating, and secondsLeft stays
    // at 30.
    if (levelIndex == (levelMinutes.length - 1)) {
      if ((flashTimer > 0) || (dropCount > 0) || (collapseTimer > 0) || (shuffleState > 0)) { // if word dropping then maintain 30 seconds on clock
        secondsLeft = 30;
      } else {
        timeText = ttr + ":" + tts;
      }
    } else {
      timeText = ttr + ":" + tts;
    }

    currentWord = new String(wordBuffer, 0, selectedCount);

    int tx = px + 2;
    if (tx < 2) {
      tx = 2;
    }

    int ty = hudTop - 1;
    // finishCounter counts 50 frames before the score screen; update ignores input meanwhile.
    if ((secondsLeft == 0)) { // time has run out
      int l = WordGrid.screenWidth >> 1;
      int h = WordGrid.screenHeight / 10;
      int x = WordGrid.screenWidth - l >> 1;
      int y = WordGrid.screenHeight - h >> 1;
      drawRoundBox(graphics, x, y, l, h);
      GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(79), WordGrid.screenWidth >> 1, WordGrid.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, false);
      finishCounter++;
      if (finishCounter == 50) {
        computeScore();
        screen.setState(8);
        GameScreen.playEffect(0);
      }
    } else {
      if (noMovesFrames > 0) { // no moves left
        ts = GameScreen.fonts[0].measureText(GameUtils.lookupString(62)) + 8;
        int h = WordGrid.screenHeight / 10;
        int x = WordGrid.screenWidth - ts >> 1;
        int y = WordGrid.screenHeight - h >> 1;
        drawRoundBox(graphics, x, y, ts, h);
        GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(62), WordGrid.screenWidth >> 1, WordGrid.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, false);
        noMovesFrames--;
      } else if (targetWordTimer > 0) {
        GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(68), tx, ty, Graphics.TOP | Graphics.LEFT, false); // target word matched
        targetWordTimer--;
      } else {
        if (goodWordTimer > 0) {
          ts = 0;
          // Message 50 is for a score under 10, 51 for 10 to 49 and 52 for 50 and up. The score
          // used is the one computed while the word was last shown.
          if ((pendingWordScore > 9) && (pendingWordScore < 50)) {
            ts = 1;
          }
          if (pendingWordScore >= 50) {
            ts = 2;
          }
          GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(50 + ts), tx, ty, Graphics.TOP | Graphics.LEFT, false);
          goodWordTimer--;
        } else {
          if (badWordTimer > 0) {
            GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(49), tx, ty, Graphics.TOP | Graphics.LEFT, false);
            badWordTimer--;
          } else {
            GameScreen.fonts[0].drawString(graphics, currentWord, tx, ty, Graphics.TOP | Graphics.LEFT, false);

            // calculate word score here
            pendingWordScore = 0;
            // Same formula as findWord: letter values summed, then multiplied by the length.
            for (int i = 0; i < selectedCount; i++) {
              pendingWordScore += letterScore[wordBuffer[i] - 65 + 0];
            }
            pendingWordScore *= selectedCount; // times score value by the num letters in the word
            if ((pendingWordScore > 0) && (pickerLetter == 0)) {
              GameScreen.fonts[0].drawString(graphics, "" + pendingWordScore, px + 114, ty, Graphics.TOP | Graphics.HCENTER, false);
            }
          }
        }
      }
    }

    GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(63).toLowerCase(), px + 20, hudTop + 8, Graphics.TOP | Graphics.HCENTER, false);
    GameScreen.fonts[0].drawString(graphics, "" + totalScore, px + 20, hudTop + 17, Graphics.TOP | Graphics.HCENTER, false); // score

    if (swapPhase == 0) {
      GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(77).toLowerCase(), px + 106, hudTop + 8, Graphics.TOP | Graphics.HCENTER, false);
      GameScreen.fonts[0].drawString(graphics, "" + wordsFound, px + 106, hudTop + 17, Graphics.TOP | Graphics.HCENTER, false);
    } else {
      GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(61), tx, ty, Graphics.TOP | Graphics.LEFT, false);
      GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(60).toLowerCase(), px + 106, hudTop + 8, Graphics.TOP | Graphics.HCENTER, false);
      GameScreen.fonts[0].drawString(graphics, "" + movesLeft, px + 106, hudTop + 17, Graphics.TOP | Graphics.HCENTER, false); // moves left
    }

    GameScreen.fonts[0].drawString(graphics, GameUtils.lookupString(65).toLowerCase(), px + 64, hudTop + 8, Graphics.TOP | Graphics.HCENTER, false);
    if (canDrawWord == 1) {
      // The bonus countdown replaces the clock, blinking in its last 10 seconds.
      if (bonusFlashUntil > GameScreen.frameDelta) {
        long tv = (bonusFlashUntil - GameScreen.frameDelta) / 1000;
        if (tv < 10) {
          if ((GameScreen.frameDelta & 0x1ff) < 256) {
            GameScreen.fonts[0].drawString(graphics, "" + tv, px + 64, hudTop + 17, Graphics.TOP | Graphics.HCENTER, false);
          }
        } else {
          GameScreen.fonts[0].drawString(graphics, "" + tv, px + 64, hudTop + 17, Graphics.TOP | Graphics.HCENTER, false);
        }
      } else {
        // The last level is left out because its clock is always under a minute.
        if ((secondsLeft < 60) && levelIndex < (levelMinutes.length - 1)) {
          if ((GameScreen.frameDelta & 0x1ff) < 256) {
            GameScreen.fonts[0].drawString(graphics, timeText, px + 64, hudTop + 17, Graphics.TOP | Graphics.HCENTER, false);
          }
        } else {
          GameScreen.fonts[0].drawString(graphics, timeText, px + 64, hudTop + 17, Graphics.TOP | Graphics.HCENTER, false);
        }
      }
    }

    // Tile i starts moving once dropCount reaches 4 * (i + 1), so letters leave four frames apart.
    // Their upward speed falls by 8 each frame, so each rises briefly and then falls. The drop
    // ends when the last letter passes the bottom of the screen, and a 10-frame collapse follows.
    if (dropCount > 0) {
      gridDirty = false;
      for (int i = 0; i < selectedCount; i++) {
        GameScreen.sprites[6].drawFrameFlags(graphics, tileX[i] - (scrollX * cellSize), tileY[i] - (scrollY * cellSize), tileValue[i] & 0xff, 0);
      }

      for (int i = 0; i < dropCount >> 2; i++) {
        tileX[i] -= tileVx[i];
        tileY[i] -= tileVy[i];
        tileVy[i] -= 8;

        if ((tileY[selectedCount - 1] - (scrollY * cellSize)) > screenHeight) {
          dropCount = 0;
          collapseTimer = 10;
          selectedCount = 0;
          anchorCol = 30;
          GameScreen.playEffect(-1);
        }
      }

      if (dropCount < selectedCount << 2) {
        dropCount++;
        int qq = dropCount >> 2;
        // One spark burst starts per letter, as that letter leaves.
        if (qq == sparkIndex && tileX[qq] > 0) { // time to start a new burst of sparks
          spawnParticles(tileX[qq], tileY[qq], cellSize);
          sparkIndex++;
        }
      }
    }
  }

  /**
   * The purple box is drawn last and covers all but a 1 px highlight at the top left and a 1 px
   * shadow at the bottom right.
   */
  private static void drawRoundBox(Graphics graphics, int x, int y, int width, int height) {
    // draw a purple rounded box ready for text to be drawn into
    graphics.setColor(203, 115, 250); // light purple
    graphics.fillRoundRect(x - 1, y - 1, width, height, 4, 4); // highlight border
    graphics.setColor(0x000000); // black
    graphics.fillRoundRect(x + 1, y + 1, width, height, 4, 4); // shadow
    graphics.setColor(123, 55, 160); // purple
    graphics.fillRoundRect(x, y, width, height, 4, 4); // purple frame to draw the text into
  }

  /**
   * A fully empty column takes the contents of the column to its right, which empties that one in
   * turn. One pass shifts a run of columns left by one, so ten passes close up to ten empty
   * columns in a row. The last column is never itself tested for being empty.
   */
  private static void collapseColumns() {
    for (int hj = 0; hj < 10; hj++) {
      for (int x = 0; x < boardCols - 1; x++) {
        // count the empty cells in this column
        int numEmpty = 0;
        for (int y = 0; y < boardRows; y++) {
          if (board[x + y * boardCols] < 0) {
            numEmpty++;
          }
        } // column check

        // drag everything from the next column to the right over to this one
        if (numEmpty == boardRows) {
          for (int y = 0; y < boardRows; y++) {
            board[x + y * boardCols] = board[x + 1 + y * boardCols];
            board[x + 1 + y * boardCols] = -1;
          }
        } // empty column
      } // each column
    } // repeat the compaction 10 times
  }

  /**
   * Scans down the cursor's column with wrap-around, then moves on to the next column, visiting
   * each cell once. If no filled cell is found, the board is clear and levelComplete starts
   * counting.
   */
  private static void advanceCursor() {
    // keep moving the cursor forward until it comes to a filled cell
    int x = 0;
    int total = 0;
    while ((board[cursorCol + cursorRow * boardCols] < 0) && (total < board.length)) {
      cursorRow++;
      if (cursorRow >= boardRows) {
        cursorRow -= boardRows;
      }
      x++;
      total++;
      if (x == boardRows) {
        x = 0;
        cursorCol++;
        if (cursorCol >= boardCols) {
          cursorCol -= boardCols;
        }
      }
    }
    if (total == board.length) {
      levelComplete = 1;
    }
  }

  /**
   * Looks up the first selectedCount bytes of bufferNew in the packed dictionary. Entries are
   * separated by a 0 byte. An entry is a shared start, optionally followed by endings that each
   * begin with byte 40, and each ending is tested as start plus ending. For example, the bytes C A
   * T 40 S 40 T L E 0 are tested as CATS and then CATTLE. The bare start is tested on its own only
   * when the entry holds no 40. Every entry, the last included, must end in 0, or the skip loop
   * below runs past the array. wordScore, currentWord and the target timer are set whether or not
   * the word is found.
   */
  private static boolean findWord(byte[] bufferNew) { // look the traced word up in the dictionary
    byte[] buffer = bufferNew;
    // An expanded word must stay under 20 bytes, leaving room for the 0 written after it.
    byte[] wordBuffer = new byte[20]; // up to 20 letters per word
    int pos = 0, len = 0, mlen = 0;
    boolean matchfound = false;
    int matchlen = 0;
    int entry = 0; // offset of the current dictionary entry

    len = selectedCount;
    currentWord = new String(bufferNew, 0, len); // build the word
    System.out.println("Word to find = " + currentWord);

    // The score is the letter values summed and then multiplied by the length. C, A, T gives (3 +
    // 1 + 1) * 3 = 15.
    wordScore = 0;
    for (int i = 0; i < len; i++) {
      wordScore += letterScore[buffer[i] - 65 + 0];
    }
    wordScore *= len; // times score value by the num letters in the word

    // extra score for target word matched
    if (currentWord.compareTo(targetWord) == 0) {
      // A word equal to targetWord counts double, so 15 becomes 30. This happens before the
      // lookup, so a rejected target spelling also costs the doubled amount.
      wordScore *= 2;
      targetWordTimer = 50 / messageDivisor;
    }
    System.out.println("wordscore = " + wordScore);
    // The scan is capped at 14500 entries. Reaching the end of the array stops it sooner by
    // pushing i past the cap.
    for (int i = 0; i < 14500; i++) {
      mlen = 0;
      // Only entries whose first byte matches the traced word's first letter are expanded; the
      // rest are skipped to their 0.
      if (dictionary[entry] == buffer[0]) {
        pos = entry;
        while ((dictionary[pos] != 0) && (dictionary[pos] != 40)) { // 40 starts an alternative ending
          wordBuffer[mlen] = dictionary[pos];
          mlen++;
          pos++;
        }
        matchlen = mlen;
        int lenstart = matchlen;
        boolean ended = false;
        while (ended == false) {
          if (dictionary[pos] == 40) {
            pos++;
            // append the alternative ending to the shared start
            while ((dictionary[pos] != 40) && (dictionary[pos] != 0)) {
              wordBuffer[mlen] = dictionary[pos];
              mlen++;
              pos++;
              matchlen++;
            }
            wordBuffer[mlen] = 0;
          } else {
            if (dictionary[pos] == 0) {
              wordBuffer[mlen] = 0;
            }
          }
          int ix = 0;
          while ((ix < len) && (wordBuffer[ix] == buffer[ix])) {
            ix++;
          }
          // Both lengths must agree. A dictionary word that only begins with the traced letters,
          // or is shorter than them, does not count.
          if ((ix == len) && (ix == matchlen)) {
            System.out.println("same start at word " + i);
            matchfound = true;
            return matchfound;
          } else {
            if (dictionary[pos] == 0) {
              ended = true;
            }
            // Rewinds to the shared start, so the next ending is appended to it rather than to the
            // previous ending.
            mlen = lenstart;
            matchlen = lenstart;
          }
        } // end of this matching cycle
      } //matches first

      // scan for next zero in dictionary to find first char of next entry
      while (dictionary[entry] != 0) {
        entry++;
      }
      entry++; // step to first char of next entry

      if (entry >= dictionary.length) {
        i = 99999;
      }
    } // each word entry

    return matchfound;
  }

  /**
   * Skips entries 0 to rword, where rword is 1 to 10999 after a 0 is bumped to 1. It then takes
   * the first later entry that expands to a 2 to 4 letter word. The inner loop still finishes that
   * entry, so a later short ending of the same entry replaces an earlier one. If the array ends
   * first, "WORD" is returned.
   */
  static String pickRandomWord() {
    int pos = 0;
    int entry = 0; // offset of the current dictionary entry
    Random rand = new Random();
    String s = "WORD";
    int i = 0, lenstart = 0, rword = Math.abs(rand.nextInt()) % 11000; // entry to start looking from
    byte[] wordBuffer = new byte[20];

    if (rword == 0) {
      rword = 1;
    }

    for (i = 0; i < 11000; i++) {
      int mlen = 0;
      if (i > rword) {
        pos = entry;
        while ((dictionary[pos] != 0) && (dictionary[pos] != 40)) { // 40 starts an alternative ending
          wordBuffer[mlen] = dictionary[pos];
          mlen++;
          pos++;
        }
        lenstart = mlen;
        boolean ended = false;
        while (ended == false) {
          if (dictionary[pos] == 40) {
            pos++;
            while ((dictionary[pos] != 40) && (dictionary[pos] != 0)) {
              wordBuffer[mlen] = dictionary[pos];
              mlen++;
              pos++;
            }
            wordBuffer[mlen] = 0;
          } else {
            if (dictionary[pos] == 0) {
              wordBuffer[mlen] = 0;
            }
          }

          if ((mlen >= 2) && (mlen <= 4)) {
            s = new String(wordBuffer, 0, mlen); // take the first short word found
            i = 80000;
          }

          if (dictionary[pos] == 0) {
            ended = true;
          }
          mlen = lenstart;
        } // end of this matching cycle
      }

      // seek next zero
      while (dictionary[entry] != 0) {
        entry++;
      } // entry scanned
      entry++; // next entry
      if (entry >= dictionary.length) {
        i = 80000;
      }
    } // each word
    return s;
  }

  static void draw() {
    WordGrid.renderGame();
  }

  /**
   * Activates up to particleCount / 8 = 32 idle sparks, or fewer if not enough are idle. Start
   * points spread over a len-wide square: with len and cellSize both 11, x + 5 - dx + 5 for dx 0
   * to 10 gives x to x + 10.
   */
  private static void spawnParticles(int x, int y, int len) {
    // start a burst of sparks around a tile
    int sz = particleCount / 8, px, py;
    int dx, dy, count = 0;
    Random rr = new Random();
    for (int i = 0; i < particleCount; i++) {
      if (particleActive[i] == 0) { // reuse an idle particle
        dx = Math.abs(rr.nextInt()) % len;
        dy = Math.abs(rr.nextInt()) % len;
        // start position for the particle, scattered around the tile centre
        px = x + (len >> 1) - dx + (cellSize >> 1);
        py = y + (len >> 1) - dy + (cellSize >> 1);
        particleX[i] = px << 8; // get subpixel x position
        particleY[i] = py << 8; // get subpixel y position
        particleAngle[i] = Math.abs(rr.nextInt()) % 256; // random direction
        // Speeds are 2 to 5 and angles 0 to 255.
        particleSpeed[i] = Math.abs(rr.nextInt()) % 4 + 2; // random speed
        particleActive[i] = 1; // mark it as active
        count++;
        if (count == sz) {
          return;
        }
      }
    } // for particles
  }
}
