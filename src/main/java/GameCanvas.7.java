import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Main Game Canvas Class
 */
public class GameCanvas extends FullCanvas implements Runnable, SoundListener {

    // <editor-fold defaultstate="collapsed" desc="Globals">
    private static byte[] buffer;
    private static int[] typeBuffer;
    // System vars
    private boolean loaded = false;
    private Sound[] sounds = new Sound[8];
    public static int lastKeyState;
    public static int keyState;
    public static int queueHead;
    public static int currentTime;
    public static int clickState;
    public static int pendingKeys;
    private static GraphicsUtil graphicsUtil;
    // Graphics routines
    private static int textColor;
    private static boolean drawBackground;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static byte loadStep = -1;
    private static byte soundId;
    private static int saveState;
    private static int lastPress;
    private static int animStep;
    private static byte cardMode;
    private static byte dealMode;
    private static byte betMode;
    private static byte holdMode;
    private static int frameDelay;
    private static int[] dealerValues; // Current dealer hand values
    private static int[] dealerHand = new int[11];
    private static boolean inputLocked;
    private static int chips;
    private static int bet;
    private static int totalWin;
    private static int bonusChips;
    private static int[] userHand = new int[11];
    private static int menuOffset;
    private static MenuModel menuModel;
    private static String titleText;
    private static byte menuState;
    private static int drawMarker = -1;
    private static int[][] levelData;
    private static int currentDeck;
    private static int currentLevel;
    // Game ratings
    private static boolean showNewComputedMax;
    private static boolean nextLevelUnlocked;
    private static boolean firstLevelNew;
    private static boolean halfwayReached;
    private static byte levelCount;
    private static byte[] scores = new byte[9];
    private static int[][] levelScores = new int[8][3];  // Level -> Deck
    private static int[][] maxScores = new int[8][3];  // Level -> Deck
    private static int speedFactor = 1;
    private static int roundCounter;
    private static byte dealIndex;
    private static int cursorX;
    private static int cursorY;
    private static byte startMode = 1;
    private static byte resultState;
    private static byte scrollLine;
    private static boolean textComplete;
    private static String[] menuLabels = new String[10];
    private static byte menuCount;
    private static int selectedItem = 0;
    private static int lastSelectedItem;
    private static int savedItem = -1;
    private static byte arrowOffset;
    private static int helpPage;
    private static int lastHelpPage = -1;
    private static int helpLine = -1;
    private static int creditsLine = -1;
    private static int zoomLevel;
    private static boolean fullRedraw = true;
    // Status messages
    private static String versionText;
    private static boolean pausedGame;
    private static boolean refreshModel;
    private static int questionId;
    private static boolean recordRedraw = true;
    private static boolean onFirst;
    private static int comboStep;
    public boolean menuDirty = true;
    public Graphics g;
    public static DirectGraphics directGraphics;
    // Animation vars
    private static long frameTime;
    private static int frameDelta;
    public static int frameCount;
    private static Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static byte soundParam;
    private static byte screenState;
    // </editor-fold>

    /**
     * *****************************************************************************
     * Global Routines
     * *****************************************************************************
     */
    /**
     * Sets the flags of the first five slots in the selected rows.
     */
    private void markSlots(int which) {
        // Bit 2 marks the dealer row, bit 1 the user row; both may be set at once.
        if ((which & 2) != 0) {
            for (int t = 0; t < 5; t++) {
                dealerHand[t] = 1;
            }
        }
        if ((which & 1) != 0) {
            for (int t = 0; t < 5; t++) {
                userHand[t] = 1;
            }
        }
    }

    /**
     * Writes a marker record while the flag is not set.
     */
    private void sendStartCommand() {
        // The one-byte marker record is written only while onFirst is false.
        if (!onFirst) {
            byte[] m = new byte[1];
            m[0] = -1;
            writeRecord(1, m, m.length);
        }
    }

    /**
     * Updates the amount of games passed.
     */
    private void advanceLevelStep() {
        // A level's counter stops at 2, so later passes of the same level leave the scores
        // unchanged but still rewrite record 3.
        if (scores[currentLevel] < 2) {
            // Only the first pass of a level (counter still 0) unlocks the next one, and only if a
            // next level exists.
            nextLevelUnlocked = scores[currentLevel] == 0 && currentLevel + 1 < levelCount;
            firstLevelNew = scores[0] == 0;
            if (currentLevel + 1 < levelCount) {
                // True only on the first pass of the middle level; with levelCount 8 that is level
                // 4.
                halfwayReached = currentLevel == levelCount >> 1 && scores[currentLevel] == 0;
                // Slot 8 of the 9-byte record holds column 13 of the next level's data, truncated
                // to a byte.
                scores[8] = (byte) levelData[currentLevel + 1][13];
            }
            scores[currentLevel]++;
        }
        writeRecord(3, scores, 9);
    }

    /**
     * Saves scores data.
     */
    public void saveScores(boolean chipsWon, boolean flush) {
        // The record is 8 levels times 3 decks times two ints of 4 bytes, so 192 bytes; each int
        // goes high byte first, so 300 is stored as 0, 0, 1, 44.
        byte[] data = new byte[192];
        int i = 0;

        if (chipsWon && chips > levelScores[currentLevel][currentDeck]) {
            levelScores[currentLevel][currentDeck] = chips;
            showNewComputedMax = true;
        }

        if (flush) {
            maxScores[currentLevel][currentDeck] = levelScores[currentLevel][currentDeck];
        }

        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 3; b++) {
                data[i + 0] = (byte) (levelScores[a][b] >>> 24);
                data[i + 1] = (byte) (levelScores[a][b] >>> 16);
                data[i + 2] = (byte) (levelScores[a][b] >>> 8);
                data[i + 3] = (byte) levelScores[a][b];
                i += 4;

                data[i + 0] = (byte) (maxScores[a][b] >>> 24);
                data[i + 1] = (byte) (maxScores[a][b] >>> 16);
                data[i + 2] = (byte) (maxScores[a][b] >>> 8);
                data[i + 3] = (byte) maxScores[a][b];
                i += 4;
            }
        }

        writeRecord(2, data, data.length);
    }

    /**
     * Draws a number.
     */
    private void drawNumber(int num, int x, int y, int flags) {
        int w = GraphicsUtil.getFrameWidth(5, 0);
        int a = num;
        int size = 0;
        if (num == 0) {
            size = 1;
        }
        // size is the digit count; 0 is given one digit, 305 gives 3.
        while (a > 0) {
            a = a / 10;
            size++;
        }
        // Bit 1 centres on x and bit 8 right-aligns; with digit width 6 and 3 digits, centring
        // moves x left by 9.
        if ((flags & 1) != 0) {
            x -= w * size >> 1;
        } else if ((flags & 8) != 0) {
            x -= w * size;
        }
        int temp = 1;
        for (int i = 0; i < size - 1; i++) {
            temp *= 10;
        }
        boolean display = false;
        for (int i = 0; i < size; i++) {
            a = num / temp;
            num = num % temp;
            temp = temp / 10;
            // Leading zeros are skipped; temp reaching 0 on the last digit forces it out, so 0
            // still draws a single "0".
            if (a != 0 || display || temp == 0) {
                display = true;
                GraphicsUtil.drawSprite(5, a, x, y, 0, g);
            }
            x += w;
        }
    }

    /**
     * Draws a wrapped string with scroll arrows above and below it.
     */
    private void drawWrappedText(String text, int y, int width, int height, int flags) {
        int w = GraphicsUtil.getFrameWidth(1, 13);
        int h = GraphicsUtil.getFrameHeight(1, 13);
        textColor = 0x000000;
        // The text area sits between the two arrow sprites with 2 px padding around each; x
        // centres the box on the 128 px screen, as (128 - width) >> 1 binds the subtraction first.
        textComplete = drawWrappedText(text, (128 - width >> 1) + 1, y + h + 2, width - 2, height - (h << 1) - 4, scrollLine);
        if (scrollLine > 0) {
            GraphicsUtil.drawSprite(1, 13, 64 - (w >> 1), y + 1, 0, g);
        }
        // The down arrow appears when the text overload returns false for this scroll position.
        if (!textComplete) {
            GraphicsUtil.drawSprite(1, 12, 64 - (w >> 1), y + height - h - 1, 0, g);
        }
    }

    private void drawTitle() {
        drawShadowedText(titleText, 64 - (titleFont.stringWidth(titleText) >> 1), 64 - (titleFont.getHeight() >> 1), 0xFFFF00, 0xFF0000);
    }

    /**
     * *****************************************************************************
     * Main Game Routines
     * *****************************************************************************
     */
    public void drawSoftKeys(int left, int right) {
        // -1 leaves that soft key out; each sprite is placed 1 px from its bottom corner of the
        // 128 px screen.
        if (left != -1) {
            GraphicsUtil.drawSprite(1, left, 1, 128 - GraphicsUtil.getFrameHeight(1, left) - 1, 0, g);
        }
        if (right != -1) {
            GraphicsUtil.drawSprite(1, right, 128 - GraphicsUtil.getFrameWidth(1, right) - 1, 128 - GraphicsUtil.getFrameHeight(1, right) - 1, 0, g);
        }
    }

    /**
     * Loads the menu assets.
     */
    private void showGameMenu() {
        loadAsset(0);
        loadAsset(7);
        loadAsset(8);
        loadAsset(9);
        flushGraphics();
    }

    /**
     * Performs one loading step per call.
     */
    private void updateState2() {
        switch (loadStep) {
            case 0:
                releaseResources();
                clearSelection();
                saveState = 0;
                showGameMenu();
                // falls through
            case 1:
            case 2:
                loadStep = 2;
                break;
            case 3:
                fullRedraw = true;
                setScreen(2);
                loadAsset(6);
                flushGraphics();
                break;
            case 4:
                loadCardBack();
                break;
            case 5:
                GraphicsUtil.loadSprite(loadResource(6), 21);
                // The sprite is built from resource 6 before asset 6 is released; the reverse
                // order would have nothing to read.
                releaseAsset(6);
                buildMainMenu();
                refreshModel = false;
                if (savedItem != -1) {
                    selectedItem = savedItem;
                    savedItem = -1;
                } else {
                    selectedItem = 1;
                }
                break;
            case 6:
                startMode = 1;
                loadStep = 0;
                playSound(0, true, 1);
                playSound(soundId, soundParam);
                // The reset to 0 returns before the increment, so no animation frame is played for
                // this step.
                return;
            default:
                break;
        }

        // Increase the counter
        playCardAnimation(loadStep);
        // The counter starts at -1, so the first call only animates and moves it to 0.
        loadStep++;
    }

    /**
     * Resets to menu.
     */
    private void resetToMenu() {
        fullRedraw = true;
        // A saved selection is used once and then cleared to -1.
        if (savedItem != -1) {
            selectedItem = savedItem;
            savedItem = -1;
        } else {
            selectedItem = 0;
        }
        buildBetMenu();
        screenState = 5;
    }

    /**
     * Initiates main menu.
     */
    private void initMainMenu() {
        unloadScreens(false);
        clearSelection();
        loadAsset(23);
        if (versionText == null) {
            // The version is read once and reused on later visits.
            versionText = GameMidlet.instance.getAppProperty("MIDlet-Version");
        }
        setColor(0, 0xFFFFFFFF, 0xFFFFFFFF);
        setColor(1, 0xFF0000FF, 0xFF0000FF);
        drawBackground = true;
        creditsLine = -1;
        zoomLevel = 110;
        // The selection is saved so returning to the menu restores it.
        savedItem = selectedItem;
        flushGraphics();
    }

    /**
     * Opens the help pages from a running game.
     */
    private void showHelpInGame() {
        pausedGame = true;
        showHelp();
    }

    /**
     * Opens the help pages.
     */
    private void showHelp() {
        unloadScreens(false);
        clearSelection();
        setColor(0, 0xFF0000FF, 0xFF0000FF);
        setColor(1, 0xFFFFFFFF, 0xFFFFFFFF);
        drawBackground = true;
        showGameMenu();
        loadAsset(25);
        flushGraphics();
        fullRedraw = true;
        savedItem = selectedItem;
        selectedItem = 0;
        lastHelpPage = -1;
        // Help opened from a paused game keeps the page it showed last.
        if (!pausedGame) {
            helpPage = 0;
        }
        helpLine = -1;
    }

    /**
     * Unloads screens.
     */
    private void unloadScreens(boolean destroyNewGame) {
        // Assets 7 to 9 are kept while a game is paused so it can resume without reloading them.
        if (!pausedGame) {
            releaseAsset(7);
            releaseAsset(8);
            releaseAsset(9);
        }
        releaseAsset(23);
        releaseAsset(25);
        flushGraphics();
    }

    /**
     * Draws the selector and leaves it on any key press.
     */
    private void handleInput2() {
        drawHeader();
        // Bits set now but not in the previous frame are new presses, so a held key does not
        // repeat the action.
        if ((keyState & ~lastKeyState) != 0) {
            stopSounds();
            screenState = 2;
            selectedItem = 0;
        }
    }

    /**
     * Checks the key sequence that opens all levels, then draws the selector.
     */
    private void checkKeySequence() {
        // The four steps must come as new presses in order; any other new press resets the step to
        // 0, even a repeat of the first key.
        if ((keyState & ~lastKeyState) != 0) {
            if (comboStep == 0 && (keyState & ~lastKeyState & 0x4) != 0) {
                comboStep++;
                // Each matched step returns early, so the screen is not redrawn or handled on that
                // frame.
                return;
            }
            if (comboStep == 1 && (keyState & ~lastKeyState & 0x400) != 0) {
                comboStep++;
                return;
            }
            if (comboStep == 2 && (keyState & ~lastKeyState & 0x200) != 0) {
                comboStep++;
                return;
            }
            if (comboStep == 3 && (keyState & ~lastKeyState & 0x20) != 0) {
                comboStep++;

                // Open all levels
                for (int iter = 0; iter < 8; iter++) {
                    // Only counters below 1 are raised, so levels already passed keep their
                    // counters.
                    if (scores[iter] < 1) {
                        scores[iter] = 1;
                    }
                }
                writeRecord(3, scores, 9);
                return;
            }
            comboStep = 0;
        }

        drawHeader();
        fullRedraw = false;
        handleInput();
    }

    /**
     * Displays the new record message.
     */
    private void drawIntro() {
        // The box and soft key are drawn once; only the blinking label, 330 ms on out of 660, is
        // drawn each frame.
        if (recordRedraw) {
            recordRedraw = false;
            int ty = 0;
            clearSelection();
            redrawScreen();
            fillRect(ty, 55, 128 - (ty << 1), 36);
            drawSoftKeys(14, -1);
        }
        drawLabel(getString(1441836), 64, 64, frameTime % 660L < 330L ? 0 : 1);
    }

    private void drawMenu() {
        if (showNewComputedMax) {
            drawIntro();

            // Any new press dismisses the record message and resets recordRedraw so the next
            // message draws its box again.
            if ((keyState & ~lastKeyState) != 0) {
                recordRedraw = true;
                releaseResources();
                resultState = 0;
                playSound(2, 0);
            }

            return;
        }

        if (lastSelectedItem != selectedItem) {
            menuDirty = true;
        }

        int itemHeight = smallFont.getHeight() + 1;

        setColor(0, 0xFFFFFFFF, 0xFFFFFFFF);
        drawBackground = true;

        // Draw the menu window
        int additionalOffset = 0;
        int w = 0;

        if (questionId != 0) {
            additionalOffset = 2;
            w = measureText(getString(questionId) + " ?");
        }

        // One extra item height pads the window, and a question takes two more rows; with item
        // height 12 and 3 items the window is 48 high, starting at y 40.
        int windowHeight = itemHeight * (menuCount + 1 + additionalOffset);
        int windowOffset = 64 - (windowHeight >> 1);

        // Calculate menu y coordinate
        int y = windowOffset + (itemHeight >> 1) + 1;

        if (fullRedraw || menuDirty) {
            // Firstly, calculate geometry and draw window
            for (int i = 0; i < menuCount; i++) {
                int tw = measureText(menuLabels[i]);
                if (tw > w) {
                    w = tw;
                }
            }

            // Pad menu at two sides
            int windowWidth = w + ((GraphicsUtil.getFrameWidth(1, 5) << 1) + 16);

            // The width is clamped so the window stays inside the 128 px screen.
            if (windowWidth >= 128) {
                windowWidth = 125;
            }

            int x = 64 - (windowWidth >> 1);
            g.setClip(0, 0, 128, 128);
            g.setColor(0x010082);
            g.fillRoundRect(x, windowOffset, windowWidth, windowHeight, 10, 10);
            g.setColor(0xFFFFFF);
            g.drawRoundRect(x, windowOffset, windowWidth, windowHeight, 10, 10);
        }

        if (questionId != 0) {
            // Display question
            drawCentered(getString(questionId) + " ?", 64, y, 0);
            y += itemHeight << 1;
        }

        // Draw menu
        for (int i = 0; i < menuCount; i++) {
            if (i == selectedItem) {
                int h = measureText(menuLabels[i]);

                // Blink the selected item
                if (frameTime % 1000L < 500L) {
                    drawCentered(menuLabels[i], 64, y, 0);
                } else {
                    // The off half of the blink fills the label with the window colour, so this
                    // colour must match the window fill above.
                    g.setColor(0x010082);
                    g.setClip(0, 0, 128, 128);
                    g.fillRect(64 - (h >> 1), y, h + 1, itemHeight);
                }
                drawCursorAt(64 - (h >> 1) - 5 + 4, y, false);
                updateCursor();
            } else if (fullRedraw || menuDirty) {
                drawCentered(menuLabels[i], 64, y, 0);
            }

            y += itemHeight;
        }

        menuDirty = false;
        fullRedraw = false;
        handleInput();
        setColor(0, 0xFF000000, 0xFFFFFFFF);
        drawBackground = true;
    }

    /**
     * Draws the selector line with its arrows.
     */
    private void drawHeader() {
        menuDirty = true;
        drawBackdrop();
        drawLoading(2);

        int zoom = 8;
        int y = 95;
        int i = GraphicsUtil.getFrameWidth(1, 4);
        int j = GraphicsUtil.getFrameHeight(1, 4);

        // The header sets drawMarker to Integer.MAX_VALUE on each draw.
        drawMarker = Integer.MAX_VALUE;

        fillRect(0, y - 1, 128, j + 2);

        int lx;
        if (screenState == 3) {
            lx = drawCentered(getString(1441799), 64, y, 0);
        } else {
            // The prompt blinks on a 20-frame cycle, shown for the first 10.
            if (frameCount % 20 < 10) {
                drawCentered(getString(1441800), 64, y + zoom + (zoom >> 1), 0);
            }

            g.setFont(smallFont);
            g.setColor(0x00088C);
            g.drawString(menuLabels[selectedItem], 64, y, Graphics.TOP | Graphics.HCENTER);
            lx = g.getFont().stringWidth(menuLabels[selectedItem]);
        }

        // The arrows sit outside the label width lx, pushed further out by arrowOffset.
        GraphicsUtil.drawSprite(1, 4, 64 - (lx >> 1) - (i >> 1) - i - arrowOffset, y + (zoom >> 1) - (j >> 1), 0, g);
        GraphicsUtil.drawSprite(1, 3, 64 + (lx >> 1) + (i >> 1) + arrowOffset + 1, y + (zoom >> 1) - (j >> 1), 0, g);
        menuDirty = false;
    }

    /**
     * Displays the info page with the version line.
     */
    private void drawHelp() {
        // creditsLine of -1 means this page is not drawn yet, so it is drawn once and then kept.
        if (creditsLine == -1) {
            drawFrame();
            int start = 20;
            for (int i = 1507328; i <= 1507332; i++) {
                drawCentered(getString(i), 64, start, 0);
                start += 11;
            }
            drawCentered(getString(1507333) + versionText, 64, start, 0);
        }

        // Setting lastPress to -1 and creditsLine to 0 makes the scrolling screen draw its first
        // page on its first frame.
        lastPress = -1;
        creditsLine = 0;

        if ((keyState & ~lastKeyState & 0x10000) != 0) {
            restoreMainScreen();
        }

        if ((keyState & ~lastKeyState & 0x408040) != 0) {
            screenState = 1;
        }
    }

    /**
     * Restores the main screen state.
     */
    private void restoreMainScreen() {
        unloadScreens(false);
        if (pausedGame) {
            setScreen(2);
            restartGame();
            redrawScreen();
        } else {
            playSound(2, 0);
        }
        setColor(0, 0xFF000000, 0xFFFFFFFF);
        setColor(1, 0xFF0000FF, 0xFFFFFFFF);
        drawBackground = false;
        scrollLine = 0;
        menuDirty = true;
        fullRedraw = true;
        pausedGame = false;
    }

    /**
     * Shows the scrolling text pages; a page turns after five seconds or on a key press.
     */
    private void updateScroll() {
        if ((keyState & ~lastKeyState) != 0) {
            lastPress = 1;
            if ((keyState & ~lastKeyState & 0x10000) != 0) {
                restoreMainScreen();
                return;
            }
        }

        // lastPress counts down in milliseconds; a key press sets it to 1, so the next subtraction
        // expires it and turns the page at once.
        if (lastPress > 0) {
            lastPress -= frameDelta;
            if (lastPress <= 0) {
                lastPress = 0;
                // Each page shows 9 lines, so the next page starts 9 strings further on.
                creditsLine += 9;
                // Pending and held keys are cleared so the press that turned the page is not
                // handled again.
                queueHead = currentTime;
                keyState = 0;
                lastKeyState = 0;
                clickState = 0;
                pendingKeys = 0;
            }
        }

        if (lastPress <= 0) {
            // A page stays for 5000 ms unless a key turns it sooner.
            lastPress = 5000;
            int k = 1507334 + creditsLine;
            // 1507377 is the exclusive end of the text; reaching it leaves the screen instead of
            // drawing an empty page.
            if (k >= 1507377) {
                restoreMainScreen();
                return;
            }
            drawFrame();
            drawCentered("_1" + getString(1441795), 64, 5, 0);
            for (int i = 0; i < 9 && k + i < 1507377; i++) {
                drawCentered(getString(k + i), 64, (i + 2) * 11, 0);
            }
        }
    }

    private void drawItemGroup(int kind, int y) {
        int[] itemIds = {0, 1, 2, 3, 4};
        switch (kind) {
            case 1638426:
                itemIds[0] = 8;
                itemIds[1] = 9;
                itemIds[2] = 10;
                itemIds[3] = 11;
                itemIds[4] = 12;
                break;
            case 1638427:
                itemIds[0] = 29;
                itemIds[1] = 30;
                itemIds[2] = 31;
                itemIds[3] = 32;
                itemIds[4] = 33;
                break;
            case 1638428:
                itemIds[0] = 10;
                itemIds[1] = 23;
                itemIds[2] = 36;
                itemIds[3] = 49;
                itemIds[4] = 13;
                break;
            case 1638429:
                itemIds[0] = 11;
                itemIds[1] = 37;
                itemIds[2] = 24;
                itemIds[3] = 29;
                itemIds[4] = 3;
                break;
            case 1638430:
                itemIds[0] = 27;
                itemIds[1] = 29;
                itemIds[2] = 32;
                itemIds[3] = 37;
                itemIds[4] = 38;
                break;
            case 1638431:
                itemIds[0] = 4;
                itemIds[1] = 31;
                itemIds[2] = 19;
                itemIds[3] = 20;
                itemIds[4] = 47;
                break;
            case 1638432:
                itemIds[0] = 5;
                itemIds[1] = 31;
                itemIds[2] = 18;
                itemIds[3] = 19;
                itemIds[4] = 48;
                break;
            case 1638433:
                itemIds[0] = 10;
                itemIds[1] = 36;
                itemIds[2] = 16;
                itemIds[3] = 42;
                itemIds[4] = 40;
                break;
            case 1638434:
                itemIds[0] = 12;
                itemIds[1] = 38;
                itemIds[2] = 43;
                itemIds[3] = 2;
                itemIds[4] = 34;
                break;
            // An unknown kind keeps the default items 0 to 4.
            default:
                break;
        }

        // Five sprites 19 px apart from x 18, so the last starts at 94.
        int x = 18;
        for (int i = 0; i < itemIds.length; i++) {
            drawCharacterSlot(itemIds[i], x, y, false);
            x += 19;
        }
    }

    /**
     * Handles the help pages: page 0 is the topic list, the others scroll line by line.
     */
    private void updateHelp() {
        if ((keyState & ~lastKeyState & 0x10000) != 0) {
            setColor(0, 0xFF000000, 0xFFFFFFFF);
            setColor(1, 0xFF0000FF, 0xFFFFFFFF);
            drawBackground = false;
            restoreMainScreen();
            return;
        }

        // A new press sets fullRedraw so the following frame redraws again and shows the changes
        // input makes at the end of this one.
        if (fullRedraw || (keyState & ~lastKeyState) != 0) {
            if ((keyState & ~lastKeyState) != 0) {
                fullRedraw = true;
            } else {
                fullRedraw = false;
            }

            int labelHeight = GraphicsUtil.getFrameHeight(1, 9);
            int x = 5;
            int beg = 0;
            int end = 0;
            int lineHeight = 11;
            int height = lineHeight;

            switch (helpPage) {
                case 0:
                    beg = 1638400;
                    end = 1638406;
                    x = GraphicsUtil.getFrameWidth(1, 5) + 8;
                    lineHeight = 15;
                    break;
                case 1:
                    beg = 1638407;
                    end = 1638418;
                    break;
                case 2:
                    beg = 1638419;
                    end = 1638424;
                    break;
                case 3:
                    beg = 1638425;
                    end = 1638434;
                    // Entries on page 3 are followed by a 26 px row of sprites, so the fit test
                    // needs the extra height.
                    height += 26;
                    break;
                case 4:
                    beg = 1638435;
                    end = 1638442;
                    break;
                case 5:
                    beg = 1638443;
                    end = 1638445;
                    break;
                case 6:
                    beg = 1638446;
                    end = 1638458;
                    break;
                default:
                    break;
            }

            int destW = GraphicsUtil.getFrameWidth(1, 12);
            int destH = GraphicsUtil.getFrameHeight(1, 12);

            // helpLine of -1 starts at the first line after the title string beg, which is drawn
            // separately at the top.
            if (helpLine == -1) {
                helpLine = beg + 1;
            }

            boolean canScrollUp = helpLine != beg + 1;
            boolean canScrollDown = false;

            lastHelpPage = helpPage;
            drawFrame();

            int y = 18;
            if (canScrollUp) {
                GraphicsUtil.drawSprite(1, 13, 64 - (destW >> 1), y, 0, g);
            }
            y += destH + 2;

            boolean wrapped = false;
            int iter = helpLine;
            while (iter <= end) {
                // Check if line fits display
                if (y > 0 && y + height < 128 - labelHeight && !wrapped) {
                    if (helpPage == 0) {
                        drawText(getString(iter), x, y, 0);
                    } else if (helpPage == 1) {
                        drawCentered(getString(iter), 64, y, 0);
                    } else if (helpPage == 3) {
                        drawCentered(getString(iter), 64, y, 0);
                        y += lineHeight;
                        drawItemGroup(iter, y);
                        y += 26;
                    } else if (helpPage == 6) {
                        drawText(getString(iter), x, y, 0);
                        if (iter >= beg + 2 && iter <= end) {
                            // From beg + 2 on, each line pairs with a right-aligned string; beg +
                            // 2 maps to 1638459.
                            int p = 1638459 + (iter - 1638446 - 2);
                            int w = measureText(getString(p));
                            drawText(getString(p), 128 - w - 5, y, 0);
                        }
                    } else {
                        scrollLine = 0;
                        drawWrappedText(getString(iter), y, 118, 128 - y - labelHeight, 0);
                        // Other pages show one wrapped string in the remaining height, so nothing
                        // follows it.
                        wrapped = true;
                    }

                    if (helpPage != 3) {
                        y += lineHeight;
                    }
                    iter++;
                    continue;
                }
                if (iter <= end) {
                    canScrollDown = true;
                    GraphicsUtil.drawSprite(1, 12, 64 - (destW >> 1), 128 - destH - 1, 0, g);
                }
                break;
            }

            drawCentered(getString(beg), 64, 2, 0);

            if (helpPage == 0) {
                // The cursor row uses the same start as the list: 18 + arrow height + 2, plus 15
                // px per topic.
                drawCursorAt(x, selectedItem * lineHeight + 15 + 3 + destH + 2, false);
                updateCursor();
                if ((keyState & ~lastKeyState & 0x40008) != 0) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 5;
                    }
                } else if ((keyState & ~lastKeyState & 0x200200) != 0) {
                    // Six topics wrap within 0 to 5; choosing one opens page selectedItem + 1, so
                    // pages 1 to 6.
                    selectedItem = (byte) ((selectedItem + 1) % 6);
                } else if ((keyState & ~lastKeyState & 0x400040) != 0 || (keyState & ~lastKeyState & 0x8000) != 0) {
                    helpLine = -1;
                    helpPage = (byte) (selectedItem + 1);
                }
            } else {
                clearSelection();
                if ((keyState & ~lastKeyState & 0x208240) != 0 && canScrollDown) {
                    if (helpLine < end) {
                        helpLine++;
                    }
                } else if ((keyState & ~lastKeyState & 0x40008) != 0 && canScrollUp) {
                    if (helpLine > beg + 1) {
                        helpLine--;
                    }
                } else if ((keyState & ~lastKeyState & 0x208240) != 0 && !pausedGame) {
                    advanceStep();
                }
                if ((keyState & ~lastKeyState) != 0) {
                    updateHoldRepeat();
                }
            }

            if (!pausedGame) {
                // Going back from page 0 wraps to the last page, 6.
                if ((keyState & ~lastKeyState & 0x80020) != 0) {
                    scrollLine = 0;
                    helpLine = -1;
                    if (helpPage > 0) {
                        helpPage--;
                        return;
                    }
                    helpPage = 6;
                    return;
                }
                if ((keyState & ~lastKeyState & 0x100080) != 0) {
                    advanceStep();
                    return;
                }
            }
        }
    }
}
