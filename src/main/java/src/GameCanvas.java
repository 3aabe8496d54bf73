import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    public static int score;
    private static Object[] imageCache;
    private static int[] cardRanks;
    private boolean loaded = false;
    private Sound[] sounds = new Sound[8];
    public static int lastKeyState;
    public static int keyState;
    public static int queueHead;
    public static int currentTime;
    public static int clickState;
    public static int holdTimer;
    private static GraphicsUtil renderer;
    private static byte loadMode;
    private static boolean gameFlag;
    private static Random random;
    private static byte loadStage = -1;
    private static boolean inGame;
    private static byte curState;
    private static byte nextState;
    private static byte prevState;
    private static int curSubState;
    private static int bestScore;
    private static int timer;
    private static int count;
    private static int dealDelay;
    private static byte dealIndex;
    private static byte menuState;
    private static int animTimer;
    private static byte animMode;
    private static byte betStep;
    private static int alphaLevel;
    private static int[] dealerValues;
    private static boolean dirty;
    private static int tickCount;
    private static boolean graphicsChanged;
    private static int[][] levelTable;
    private static int difficultyIndex;
    private static int levelIndex;
    private static boolean stayInGame;
    private static byte levelCount;
    private static byte[] bestBets = new byte[9];
    private static int betUnit = 1;
    private static int highRank = -1;
    private static int highlightIndex = -1;
    private static int lastInput;
    private static byte viewPage;
    private static boolean roundFlag;
    private static int roundCounter;
    private static byte pageIndex;
    private static byte holdTicks;
    private static String[] menuLabels = new String[10];
    private static byte[] menuActions = new byte[10];
    private static byte menuCount;
    private static int menuSelection = 0;
    private static int lastMenuSelection;
    private static int pendingSelection = -1;
    private static int selectedAction;
    private static byte animFrame;
    private static byte animDirection;
    private static int storedIndex;
    private static int scrollLine = -1;
    private static int stepCounter;
    private static boolean needsMenuRefresh = true;
    private static boolean hideCards;
    private static boolean dynamicDifficulty;
    private static int confirmTextId;
    private static boolean doubledUp;
    public int drawOffsetY = 0;
    public boolean cursorVisible = true;
    private static boolean running = true;
    private static boolean started;
    private static boolean musicOn;
    public Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    private static volatile boolean painting;
    private static long frameTime;
    private static long lastFrameTime;
    private static int frameDelta;
    public static int frameCount;
    private static Font titleFont = Font.getFont(32, 1, 16);
    private static boolean frameDone;
    private static byte drawMode;
    private static byte prevDrawMode;
    private static byte returnState;
    private static byte screenState;

    /**
     * Cycles storedIndex through 0..6. Leaving index 6 returns to the main screen instead of
     * wrapping.
     */
    private void advanceStep() {
        if (storedIndex == 6) {
            restoreMainScreen();
            return;
        }
        scrollLine = -1;
        holdTicks = 0;
        storedIndex = (storedIndex + 1) % 7;
    }

    /**
     * Moves animFrame back and forth between 0 and 5. Any nonzero animDirection counts as moving
     * down, including the -1 set by menu navigation.
     */
    private void animateBlink() {
        if (animDirection == 0) {
            animFrame++;
            if (animFrame > 5) {
                animFrame = 5;
                animDirection = 1;
            }
        } else {
            animFrame--;
            if (animFrame < 0) {
                animFrame = 0;
                animDirection = 0;
            }
        }
    }

    private boolean handleInput() {
        boolean moved = false;
        boolean changed = false;
        // A selection requested by the previous action is applied once, then cleared.
        if (pendingSelection != -1) {
            menuSelection = pendingSelection;
            pendingSelection = -1;
        }
        lastMenuSelection = menuSelection;

        // keys pressed since the previous frame
        if ((keyState & ~lastKeyState) != 0) {
            changed = true;
            // The first mask moves forward and wraps to 0. The second moves back and wraps to the
            // last item.
            if ((keyState & ~lastKeyState & 0x300280) != 0) {
                moved = true;
                animDirection = 1;
                menuSelection++;
                if (menuSelection >= menuCount) {
                    menuSelection = 0;
                }
            } else if ((keyState & ~lastKeyState & 0xc0028) != 0) {
                moved = true;
                animDirection = -1;
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = (byte) (menuCount - 1);
                }
            } else {
                if (drawMode == 5 && (keyState & ~lastKeyState & 0x10000) != 0) {
                    selectedAction = 10;
                } else {
                    selectedAction = menuActions[menuSelection];
                }

                int needsRedraw = 1;
                switch (selectedAction) {
                    case 0: {
                        doubledUp = true;
                        unloadScreens(true);
                        resetAssets();
                        System.gc();
                        // Counts the leading filled entries of bestBets, stopping at levelCount -
                        // 1. For example, bestBets {3, 2, 0, …} with levelCount 9 gives lastFilled
                        // 2, so levelIndex falls in 0..2.
                        int lastFilled;
                        for (lastFilled = 0; lastFilled + 1 < levelCount && bestBets[lastFilled] > 0; lastFilled++) {
                        }
                        // Each filled entry at the first or the middle level adds one, so
                        // difficultyIndex ranges over 0..bonus (at most 0..2).
                        int bonus = 0;
                        if (bestBets[0] > 0) {
                            bonus++;
                        }
                        if (bestBets[levelCount >> 1] > 0) {
                            bonus++;
                        }
                        levelIndex = Math.abs(random.nextInt()) % (lastFilled + 1);
                        difficultyIndex = 0 + Math.abs(random.nextInt()) % (bonus + 1);
                        setState(3, 0);
                        break;
                    }
                    case 1:
                        doubledUp = false;
                        unloadScreens(true);
                        if (hasSavedRecord(1)) {
                            setState(3, 1);
                        } else {
                            pendingSelection = 1;
                            pageIndex = 0;
                            setState(3, 3);
                            dynamicDifficulty = false;
                        }
                        break;
                    case 2:
                        unloadScreens(true);
                        pageIndex = 0;
                        setState(3, 3);
                        dynamicDifficulty = true;
                        pendingSelection = 2;
                        break;
                    // Toggles music and saves it at once. The click sound plays only when music is
                    // switched on, because changed takes the new setting. Input is then cleared so
                    // the same press is not seen again, and the menu offset is kept because
                    // needsRedraw is 0.
                    case 3:
                        cursorVisible = true;
                        musicOn = !musicOn;
                        changed = musicOn;
                        saveMusicSetting();
                        needsRedraw = 0;
                        if (musicOn) {
                            clearSoundPlaying();
                            // Relabels the entry in place instead of rebuilding the menu, so the
                            // current selection stays put.
                            setMenuLabel(getString(1441801), 3);
                        } else {
                            stopSounds();
                            stopSounds();
                            setMenuLabel(getString(1441802), 3);
                        }
                        queueHead = currentTime;
                        keyState = 0;
                        lastKeyState = 0;
                        clickState = 0;
                        holdTimer = 0;
                        break;
                    case 4:
                        setState(6, 0);
                        break;
                    case 5:
                        setState(7, 0);
                        break;
                    case 6:
                        showConfirm(1441798);
                        break;
                    case 7:
                        finishConfirm(true);
                        break;
                    case 8:
                        finishConfirm(false);
                        break;
                    case 9:
                        showConfirm(1441804);
                        break;
                    case 10:
                        setState(3, 13);
                        break;
                    case 11:
                        releaseResources();
                        setState(2, 0);
                        break;
                    case 14:
                        setState(3, 1);
                        break;
                    case 15:
                        setState(3, returnState);
                        break;
                    case 16:
                        setState(3, returnState);
                        break;
                    case 17:
                        inGame = true;
                        clearSelection();
                        setState(3, 13);
                        curState = 1;
                        break;
                    // Saves scores before deciding whether to leave the game or stay on it. The
                    // choice follows stayInGame, which showConfirm resets to false.
                    case 18:
                        saveScores(true, false);
                        sendStartCommand();
                        if (!stayInGame) {
                            releaseResources();
                            pageIndex = 0;
                            setState(2, 0);
                        } else {
                            clearSelection();
                            setScreen(1);
                        }
                        break;
                    case 22:
                        storedIndex = 2;
                        setState(7, 2);
                        break;
                    case 23:
                        storedIndex = 3;
                        setState(7, 2);
                        break;
                    case 24:
                        storedIndex = 5;
                        setState(7, 2);
                        break;
                    case 25:
                        storedIndex = 6;
                        setState(7, 2);
                        break;
                    case 26:
                        storedIndex = 4;
                        setState(7, 2);
                        break;
                    default:
                        break;
                }
                // Every action except the music toggle resets the scroll offset and forces the
                // menu to be rebuilt.
                if (needsRedraw != 0) {
                    drawOffsetY = 0;
                    needsMenuRefresh = true;
                }
            }
        }
        if (changed) {
            playSound(7, false, 1);
        }
        return moved;
    }

    /**
     * Changes every entry carrying this action, not just the first one.
     */
    private void setMenuLabel(String label, int action) {
        for (int j = 0; j < menuCount; j++) {
            if (menuActions[j] == action) {
                menuLabels[j] = label;
            }
        }
    }

    private void buildMainMenu() {
        menuCount = 0;
        addMenuItem(getString(1441792), 0);
        addMenuItem(getString(1441793), 1);
        addMenuItem(getString(1441797), 2);
        if (musicOn) {
            addMenuItem(getString(1441801), 3);
        } else {
            addMenuItem(getString(1441802), 3);
        }
        addMenuItem(getString(1441795), 4);
        addMenuItem(getString(1441796), 5);
        // The delete entry appears only when some saved data or a best bet exists.
        if (hasSavedRecord(1) || hasSavedRecord(3) || bestBets[0] != 0) {
            addMenuItem(getString(1441798), 6);
        }
        addMenuItem(getString(1441804), 9);
    }

    private void buildBetMenu() {
        menuCount = 0;
        addMenuItem(getString(1441794), 10);
        if (musicOn) {
            addMenuItem(getString(1441801), 3);
        } else {
            addMenuItem(getString(1441802), 3);
        }
        // Which extra entries appear depends on difficultyIndex. Values outside 0..2 add none.
        switch (difficultyIndex) {
            case 0:
                addMenuItem(getString(1441814), 22);
                addMenuItem(getString(1441815), 23);
                break;
            case 1:
                addMenuItem(getString(1441816), 26);
                break;
            case 2:
                addMenuItem(getString(1441817), 24);
                addMenuItem(getString(1441818), 25);
                break;
            default:
                break;
        }
        addMenuItem(getString(1441808), 17);
        if (!doubledUp) {
            addMenuItem(getString(1441803), 11);
        }
        addMenuItem(getString(1441807), 18);
    }

    /**
     * Holds at most 10 entries (the array size). The main menu adds up to 8 and the bet menu up to
     * 7.
     */
    private void addMenuItem(String label, int action) {
        menuLabels[menuCount] = label;
        menuActions[menuCount] = (byte) action;
        menuCount++;
    }

    /**
     * Draws a white 1-pixel border and a dark fill over the 128x128 screen. When hideCards is set,
     * the left soft key is hidden (-1).
     */
    private void drawFrame() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, 0, 127, 127);
        graphics.setColor(0x383838);
        graphics.fillRect(1, 1, 126, 126);
        int softKey = 14;
        if (hideCards) {
            softKey = -1;
        }
        setSoftKeys(softKey, 10);
    }

    private void idleStep() {
    }

    /**
     * Replaces the current menu with a two-item yes/no list. Selection starts on item 1 (action 8,
     * decline). The caller's selection is kept in storedIndex, which advanceStep also uses, and is
     * restored on cancel.
     */
    private void showConfirm(int confirmId) {
        confirmTextId = confirmId;
        stayInGame = false;
        storedIndex = menuSelection;
        menuSelection = 1;
        lastMenuSelection = menuSelection;
        needsMenuRefresh = true;
        menuCount = 0;
        addMenuItem(getString(1441827), 7);
        addMenuItem(getString(1441828), 8);
        setSoftKeys(8, -1);
        setState(2, 5);
    }

    private void finishConfirm(boolean confirmed) {
        switch (confirmTextId) {
            case 1441798:
                if (confirmed) {
                    byte[] flags = new byte[1];
                    flags[0] = -1;
                    writeRecord(1, flags, 1);
                    writeRecord(2, flags, 1);
                    writeRecord(3, flags, 1);
                    // After the save slots are marked cleared, the level table is reloaded so the
                    // menu reflects the empty state.
                    loadLevelTable();
                    menuSelection = 0;
                }
                break;
            case 1441804:
                // Confirming quit ends the run loop and returns before the menu is rebuilt.
                if (confirmed) {
                    running = false;
                    return;
                }
                break;
            default:
                break;
        }
        if (!confirmed) {
            menuSelection = storedIndex;
        }
        buildMainMenu();
        setState(2, 2);
        confirmTextId = 0;
        clearSelection();
    }

    private void updateIntro() {
        switch (screenState) {
            case 0:
                loadStage = 0;
                highlightIndex = -1;
                // Sets the next and return states after entering this state, since setState would
                // otherwise overwrite returnState.
                nextState = 2;
                returnState = 2;
                screenState = 1;
                break;
            case 1:
                updateMainMenu();
                break;
            case 2:
                checkKeySequence();
                break;
            case 3:
                handleSubMenuInput();
                break;
            case 4:
                resetToMenu();
                break;
            case 5:
                drawMenu();
                break;
            case 8:
                idleStep();
                break;
            default:
                break;
        }
        // Sound is silenced whenever this update leaves drawing mode 2.
        if (drawMode != 2) {
            stopSounds();
            stopSounds();
        }
    }

    private void updateShowdown() {
        switch (screenState) {
            case 0:
                initMainMenu();
                screenState = 2;
                break;
            case 1:
                updateScroll();
                break;
            case 2:
                drawHelp();
                break;
            default:
                break;
        }
    }

    private void updateRoundEnd() {
        switch (screenState) {
            case 0:
                showMenu();
                screenState = 1;
                break;
            case 1:
                updateLevelSelect();
                break;
            case 2:
                showPauseScreen();
                screenState = 1;
                break;
            default:
                break;
        }
    }

    /**
     * A slot counts as saved only if the store exists and the record's first byte is not -1.
     * Clearing writes -1 to slots 1 to 3. A record with no data reads as not saved.
     */
    private boolean hasSavedRecord(int recordId) {
        boolean found = false;
        try {
            String[] names = RecordStore.listRecordStores();
            if (names != null) {
                for (int j = 0; j < names.length; j++) {
                    if (names[j].compareTo("GLPokerSave") == 0) {
                        byte[] record = readRecord(recordId);
                        if (record != null && record[0] != -1) {
                            found = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return found;
    }

    /**
     * Pads the store with empty records until it holds at least recordId + 1 of them, so setRecord
     * always targets an existing id. Any failure returns false and leaves no error visible.
     */
    private boolean writeRecord(int recordId, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore("GLPokerSave", true);
            while (store.getNumRecords() < recordId + 1) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(recordId, data, 0, length);
            store.closeRecordStore();
            Object unused = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the store does not exist yet (opened without create), when the id is past
     * the last record, or on any exception.
     */
    private byte[] readRecord(int recordId) {
        byte[] record = null;
        try {
            RecordStore store = RecordStore.openRecordStore("GLPokerSave", false);
            if (recordId <= store.getNumRecords() - 1) {
                record = store.getRecord(recordId);
            }
            store.closeRecordStore();
            Object unused = null;
        } catch (Exception e) {
        }
        return record;
    }

    /**
     * Tables and the first state are set up before the game thread starts, because that thread
     * begins painting at once.
     */
    public GameCanvas() {
        random = new Random();
        initTables();
        clearSoundPlaying();
        setState(1, 0);
        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * The 128x128 back buffer is created once and reused after later resumes.
     */
    public void setupOffscreen() {
        if (GameMidlet.suspended) {
            Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(128, 128);
            backBufferGraphics = backBuffer.getGraphics();
        }
        GameMidlet.suspended = false;
        started = true;
        repaint();
    }

    /**
     * Game loop. It spins without sleeping while a paint is in progress, then paces frames to at
     * least 66 ms each (about 15 per second). When running turns false it leaves the loop and
     * destroys the midlet.
     */
    public void run() {
        while (running && GameMidlet.midlet != null) {
            if (painting) {
                continue;
            }
            long startMillis = System.currentTimeMillis();
            GameMidlet current = GameMidlet.midlet;
            if (!GameMidlet.suspended) {
                repaint();
                serviceRepaints();
            }
            try {
                // Busy-waits with sleep(0) until 66 ms have passed since the frame started, so a
                // slow frame gets no extra delay.
                while (System.currentTimeMillis() - startMillis < 66L) {
                    Thread.sleep(0L);
                }
            } catch (Exception e) {
            }

        }
        if (GameMidlet.midlet != null) {
            GameMidlet.midlet.destroyApp(true);
        }
    }

    public void paint(Graphics screen) {
        // Guards against a nested or overlapping paint. The painting flag is also what the run
        // loop waits on.
        if (painting || GameMidlet.suspended) {
            return;
        }
        painting = true;

        // The Graphics object can differ between paints, so the DirectGraphics wrapper is rebuilt
        // only when it changes.
        if (graphics != screen) {
            graphics = screen;
            graphicsChanged = true;
            directGraphics = DirectUtils.getDirectGraphics(screen);
        }

        MenuModel.update();
        updateFrameTime();
        updateGame();
        drawBlink(screen);
        drawCard(screen);
        MenuModel.draw(null);
        MenuModel.draw(screen);

        painting = false;
    }

    private void updateGame() {
        frameDone = false;
        processKeys(true);
        switch (drawMode) {
            case 1:
                updateLoading();
                break;
            case 2:
                updateIntro();
                break;
            case 3:
                updateState();
                break;
            case 6:
                updateShowdown();
                break;
            case 7:
                updateRoundEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Always clears returnState to -1. Callers that need a return state must set it after this
     * call.
     */
    public void setState(int mode, int state) {
        prevDrawMode = drawMode;
        drawMode = (byte) mode;
        screenState = (byte) state;
        returnState = -1;
    }

    private void updateLoading() {
        switch (screenState) {
            case 0:
                // The splash image is drawn once, then held for 2500 ms counted down by frame time
                // before moving to state 1.
                if (timer != 0) {
                    timer -= frameDelta;
                    if (timer <= 0) {
                        timer = 0;
                        screenState = 1;
                    }
                } else {
                    loadAsset(19);
                    flushGraphics();
                    drawLoading(0);
                    releaseAsset(19);
                    timer = 2500;
                }
                break;
            case 1:
                loadMusicSetting();
                screenState = 2;
                loadStage = 0;
                break;
            case 2:
                switch (loadStage) {
                    case 0:
                        loadAsset(22);
                        showGameMenu();
                        break;
                    case 1:
                        loadLevelTable();
                        initColors();
                        break;
                    case 2:
                        clearSoundPlaying();
                        markAndLoad();
                        break;
                    default:
                        break;
                }
                // Performs one load stage per frame so progress can be drawn between stages. The
                // return skips the menu setup until all three stages are done.
                if (loadStage < 3) {
                    playCardAnimation(loadStage);
                    loadStage++;
                    return;
                }
                // Runs after the last stage, and again on later frames for as long as the state
                // stays here.
                nextState = 2;
                returnState = 3;
                updateMainMenu();
                pendingSelection = 0;
                break;
            default:
                break;
        }
    }

    /**
     * frameDelta is the wall-clock time between paints. On the first paint, lastFrameTime is 0,
     * but the loading countdown does not subtract on that frame.
     */
    private void updateFrameTime() {
        frameCount++;
        lastFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        frameDelta = (int) (frameTime - lastFrameTime);
    }

    /**
     * Does nothing if the card back image is already cached.
     */
    public void loadCardBack() {
        if (imageCache[18] != null) {
            return;
        }
        loadAsset(18);
        flushGraphics();
    }

    private void resetAssets() {
        releaseAsset(18);
        flushGraphics();
    }

    private void drawLoading(int stage) {
        graphics.setClip(0, 0, 128, 128);
        // Stage 0 shows asset 19, stages 1 and 2 show asset 18, and any other stage only sets the
        // clip.
        switch (stage) {
            case 0:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(getImage(19), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 1:
            case 2:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(getImage(18), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * On suspend, input is cleared and sound stopped. During play (mode 3, state 13) the current
     * state and sub-state are stored, unless curState already excludes it for that difficulty.
     * curState is then forced to 2.
     */
    @Override
    public void hideNotify() {
        if (!GameMidlet.suspended) {
            GameMidlet.suspended = true;
            queueHead = currentTime;
            keyState = 0;
            lastKeyState = 0;
            clickState = 0;
            holdTimer = 0;
            stopSounds();
            stopSounds();
            if (drawMode == 3 && screenState == 13) {
                if (difficultyIndex == 0 && curState != 1 && curState != 2
                        || difficultyIndex == 1 && curState != 1
                        || difficultyIndex == 2 && curState != 1) {
                    clearSelection();
                    bestScore = curSubState;
                    prevState = curState;
                }
                inGame = false;
                curState = 2;
            }
        }
    }

    @Override
    public void showNotify() {
        // Resumes only after setupOffscreen has run at least once. Input is cleared so keys from
        // before the pause are ignored.
        if (started) {
            queueHead = currentTime;
            keyState = 0;
            lastKeyState = 0;
            clickState = 0;
            holdTimer = 0;
            GameMidlet.suspended = false;
        }
    }

    /**
     * Each key maps to one bit in keyState, set on press and cleared on release.
     */
    @Override
    public void keyPressed(int key) {
        setKeyBit(keyToBit(key), 1);
    }

    @Override
    public void keyReleased(int key) {
        setKeyBit(keyToBit(key), 0);
    }

    private void loadMusicSetting() {
        // Slot 5 holds one byte, nonzero meaning music on. Music defaults to on when nothing is
        // saved.
        if (hasSavedRecord(5)) {
            musicOn = readRecord(5)[0] != 0;
        } else {
            musicOn = true;
        }
    }

    private void saveMusicSetting() {
        byte[] flags = new byte[1];
        flags[0] = (byte) (musicOn ? 1 : 0);
        writeRecord(5, flags, flags.length);
    }

    /**
     * Draws the text in the outline colour at four 1-pixel offsets, then in the main colour on
     * top.
     */
    private void drawShadowedText(String text, int x, int y, int color, int outlineColor) {
        graphics.setFont(titleFont);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

}
