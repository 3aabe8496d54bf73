import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener
{
    private static byte[] dataBuffer;
    private static int[] valueTable;
    private boolean soundFlag = false;
    private Sound[] sounds = new Sound[8];
    public static int lastKeyState;
    public static int keyState;
    public static int inputCode;
    private static int tickCounter;
    private static byte phase;
    private static int animCounter;
    private static boolean drawBackground;
    private static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lastSelection = -1;
    private static Random random;
    private static boolean targetFrameChanged;
    private static byte curState;
    private static byte nextState;
    private static byte prevState;
    private static int curSubState;
    private static int comboCount;
    private static int bestScore;
    private static int timer;
    private static int stateTimer;
    private static int idleTime;
    private static int cursorIndex = -1;
    private static int count;
    private static byte cardIndex;
    private static byte cardStage;
    private static int roundCounter;
    private static int creditValue;
    private static int selectionValue;
    private static byte turnState;
    private static int betAmount;
    private static int posValue;
    private static byte bet2;
    private static int[] dealerValues;
    private static int[] cellWidths = new int[11];
    private static int[] cellHeights = new int[11];
    private static byte handIndex;
    private static int handValue;
    private static int[] playerCards;
    private static int[] cardCounts = new int[11];
    private static int[] cardFrames = new int[11];
    private static byte hitRank;
    private static byte betChoice;
    private static int amount;
    private static MenuModel mainMenu;
    private static MenuModel banner;
    private static String currentText = "";
    public static boolean sharedFlag = false;
    private static byte iconIndex = -1;
    private static byte dialogState;
    private static String[] labels = new String[3];
    private static int[] menuValues = new int[3];
    private static boolean dirty2;
    private static int fillColor = -1;
    private static String[] helpLines = new String[3];
    private static int[][] levelTable;
    private static int difficultyIndex;
    private static int levelIndex;
    private static boolean recordsShown;
    private static boolean levelUnlocked;
    private static boolean firstBonusUnlocked;
    private static boolean atMidpoint;
    private static byte cheat;
    private static byte[] bestBets = new byte[9];
    private static int[][] scoreTable = new int[8][3];
    private static int selectorX;
    private static int selectorY;
    private static boolean selectorFlag;
    private static boolean selectorVisible;
    private static String hintText;
    private static int hintIndex = -1;
    private static int lastMenuItem = -1;
    private static int storedValue;
    private static boolean showRankMarker;
    private static boolean frameDrawn;
    private static String unlockText;
    private static byte[] deck = new byte[52];
    private static byte playerIndex;
    private static byte dealerIndex;
    private static byte pageIndex;
    private static byte holdTicks;
    private static int auxValue;
    private static boolean firstFrame = true;
    private static int delayTimer;
    private static byte lives;
    private static int savedValue;
    private static boolean allIn;
    private static boolean dialogRefresh = true;
    private static boolean doubledUp;
    public Graphics graphics;
    public static DirectGraphics directGraphics;
    public static Image backBuffer;
    public static Graphics backBuffer2;
    public static boolean buttonPressed;
    public static boolean redrawTopOnly;
    private static long animTick;
    private static int frameDelta;
    private static Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static boolean forceRedraw;
    private static byte drawMode;
    private static byte screenState;

    private void tick() {
        byte oldState = curState;
        dirty2 = false;

        // Edge detection: only keys down now and not on the previous tick count as new input. This
        // is sampled before the state handlers run.
        boolean hasNewInput = (keyState & ~lastKeyState) != 0;

        // Restores the state saved by enterPauseState or the menu key (prevState, with curSubState
        // kept in bestScore). If the state being left was pause, it re-enters pause from the
        // restored state.
        if (targetFrameChanged) {
            clearSelection();
            targetFrameChanged = false;
            boolean wasMainMenu = curState == 1;
            curSubState = bestScore;
            curState = prevState;
            if (wasMainMenu) {
                enterPauseState();
                dirty2 = true;
            }

            frameDrawn = true;
            dirty2 = true;
            firstFrame = true;
        }

        // difficultyIndex picks one of three state tables. The same state number can run different
        // handlers in each table.
        switch (difficultyIndex) {
            case 0:
                switch (curState) {
                    case 0:
                        applyPendingState();
                        break;
                    case 1:
                        updatePaused();
                        break;
                    case 2:
                        updateInGameMenu();
                        break;
                    case 3:
                        detectChange();
                        break;
                    case 4:
                        updateBetting();
                        break;
                    case 5:
                        updateStatusScreen();
                        break;
                    case 6:
                        updateSetupPhase();
                        break;
                    case 7:
                        updateSetupPhase();
                        break;
                    case 8:
                        tryStartGame();
                        break;
                    case 9:
                        enterDealPhase();
                        break;
                    case 10:
                        updateSelectionPhase();
                        break;
                    case 11:
                        updateResultPhase();
                        break;
                    case 12:
                        enterSettle();
                        break;
                    case 13:
                        updateEndPhase();
                        break;
                    case 14:
                        updateHelpPhase();
                        break;
                    case 15:
                        updateConfirm();
                }

                render();
                blinkHint();
                break;
            case 1:
                switch (curState) {
                    case 0:
                        applyPendingState();
                        break;
                    case 1:
                        updatePaused();
                        break;
                    case 2:
                        updateInGameMenu();
                        break;
                    case 3:
                        advanceState();
                        break;
                    case 4:
                        updateRoundStart();
                        break;
                    case 5:
                        updateMessageScreen();
                        break;
                    case 6:
                    default:
                        break;
                    case 7:
                        updateBonusRound();
                        break;
                    case 8:
                        startDealing();
                        break;
                    case 9:
                        handleBetInput(10);
                        break;
                    case 10:
                        startFirstRound();
                        break;
                    case 11:
                        finishRound();
                        break;
                    case 12:
                        evaluateTurn();
                        break;
                    case 13:
                        hitPlayer();
                        break;
                    case 14:
                        resolveRound();
                }

                processSecondaryFlags();
                blinkHint();
                break;
            case 2:
                switch (curState) {
                    case 0:
                        applyPendingState();
                        break;
                    case 1:
                        updatePaused();
                        break;
                    case 2:
                        updateInGameMenu();
                        break;
                    case 3:
                        detectChange();
                        break;
                    case 4:
                        updateDealing();
                        break;
                    case 5:
                        updateMessageScreen();
                        break;
                    case 6:
                    case 7:
                    default:
                        break;
                    case 8:
                        enterGameOver();
                        break;
                    case 9:
                        handleBetInput(10);
                        break;
                    case 10:
                        updateRoundPlay();
                        break;
                    case 11:
                        updateResultPhase();
                        break;
                    case 12:
                        settleBets();
                        break;
                    case 13:
                        updateRoundEnd();
                }

                processRequestFlags();
                blinkHint();
        }

        if ((keyState & ~lastKeyState) != 0) {
            // The pause key is ignored while already paused, so the saved return state is not
            // overwritten by pause itself. The menu key has no such guard. Both share the single
            // prevState/bestScore slot, so only one level of return is kept.
            if ((keyState & ~lastKeyState & 32768) != 0 && curState != 1) {
                enterPauseState();
            } else if ((keyState & ~lastKeyState & 65536) != 0) {
                clearSelection();
                bestScore = curSubState;
                prevState = curState;
                curState = 2;
            }
        }


        // Idle time only accrues when nothing new was pressed and curSubState still equals
        // comboCount. Any input resets idleTime, count and cursorIndex.
        if (!hasNewInput && curSubState == comboCount) {
            idleTime += frameDelta;
            updateTimers();
        } else {
            idleTime = 0;
            count = 0;
            if (cursorIndex != -1) {
                cursorIndex = -1;

                switch (dialogState) {
                    default:
                }
            }
        }

        // These two flags last for one tick only. redrawScreen reads them to choose a partial
        // clip.
        buttonPressed = false;
        redrawTopOnly = false;
    }

    private void showTitleScreen()
    {


        curSubState = 0;
        dirty2 = true;
        playSound(3, 15);
        redrawScreen();
        String title = getString(1441934);

        // Centres on the 128x128 screen. A title 40 pixels wide starts at x = 43.
        drawShadowedText(title, 64 - (titleFont.stringWidth(title) >> 1) - 1, 64 - (titleFont.getHeight() >> 1), 16776960, 16711680);

        releaseResources();
        delayTimer = 2000;
    }

    private void updateDialog() {
        // Runs once on entry: prevState is set to curState here, so later ticks skip the redraw.
        // delayTimer sets a minimum display time, and timer lets the screen end without a key.
        if (prevState != curState) {
            redrawScreen();

            drawShadowedText(getString(1441831), 64 - (titleFont.stringWidth(getString(1441831)) >> 1) - 1, 64 - (titleFont.getHeight() >> 1), 16776960, 16711680);

            prevState = curState;
            delayTimer = 2000;
            timer = 10000;
            curSubState = -1;

            drawSoftKeys(14, -1);
        }

        // While curSubState is -1 the screen waits for delayTimer to run out, then for a key or
        // for timer to reach 0.
        if (((keyState & ~lastKeyState) == 0 && timer > 0 || delayTimer > 0) && curSubState == -1) {
            return;
        }

        if (curSubState == -1) {
            redrawScreen();
            timer = -1;
        }

        if (levelUnlocked || firstBonusUnlocked || atMidpoint) {
            // The unlock text is built once and cached until the dialog ends, where it is set back
            // to null.
            if (unlockText == null) {
                unlockText = "";
                if (levelUnlocked) {
                    unlockText = unlockText + getString(1441832) + " " + getString(1441833) + " " + "_1" + getString(levelTable[levelIndex + 1][21]) + "!";
                }

                if (firstBonusUnlocked) {
                    unlockText = unlockText + ("_0# ") + getString(1441832) + (" ") + getString(1441835) + (" ") + "_1" + getString(1441843) + "!";
                }

                if (atMidpoint) {
                    unlockText = unlockText + ("_0# ") + getString(1441832) + (" ") + getString(1441835) + (" ") + "_1" + getString(1441844) + "!";
                }
            }

            // This check comes before the timer < 0 branch, so the unlock box is drawn on the next
            // tick, after the timers below have been restarted.
            if (curSubState == -2) {
                drawMessageBox(unlockText);
                curSubState = 0;
            }

            if (timer < 0) {
                delayTimer = 2000;
                timer = 10000;
                curSubState = -2;
            }

            if ((keyState & ~lastKeyState & 0xc0028) != 0 || (keyState & ~lastKeyState & 0x300280) != 0) {
                updateHoldRepeat();
                dirty2 = true;
                redrawScreen();
                drawMessageBox(unlockText);
                timer = 10000;
                return;
            }
        }

        // Same wait rule as above, now applying to the unlock box.
        if ((keyState & ~lastKeyState) == 0 && timer > 0 || delayTimer > 0) {
            return;
        }

        unlockText = null;
        System.gc();
        holdTicks = 0;
        dirty2 = true;
        showStatusMessage();
        // betChoice -1 makes the next key in updateMenu first show the choice rather than act on
        // it.
        betChoice = -1;
        hitRank = 0;
        playSound(3, 17);
    }

    private void showStatusMessage()
    {
        redrawScreen();
        int msgId;

        // Column 25 or 26 of the level row is chosen by whether bestBets for this level is 1.
        if (bestBets[levelIndex] == 1) {
            msgId = levelTable[levelIndex][25];
        } else {
            msgId = levelTable[levelIndex][26];
        }

        drawMessageBox(getString(msgId));
    }

    private void drawMessageBox(String message)
    {

        int boxY = 77;
        // The box spans y 68 to 128, i.e. the bottom 60 rows, with text wrapped to 122 pixels.
        boxY -= 9;
        int boxH = 128 - boxY;


        fillRect(0, boxY, 128, boxH);
        drawWrappedText(message, boxY, 122, boxH, 0);


        drawSoftKeys(14, -1);
    }

    private void updateMenu()
    {

        boolean updateDisplay = false;

        if (recordsShown) {
            updateRecords();
            if ((keyState & ~lastKeyState) != 0) {
                dialogRefresh = true;
                updateHoldRepeat2();
                releaseResources();
                pageIndex = 0;
                if (!doubledUp) {
                    playSound(3, 3);
                } else {
                    playSound(2, 0);
                }
            }

            return;
        }

        if ((keyState & ~lastKeyState) != 0) {
            // The first key press only reveals the two options unless updateHoldRepeat reports
            // more status text to show.
            if (betChoice == -1) {
                if (updateHoldRepeat()) {
                    showStatusMessage();
                    return;
                }

                betChoice = 0;
                updateDisplay = true;
            } else if ((keyState & ~lastKeyState & 0x240208) != 0) {
                updateDisplay = true;
                // & 1 wraps the two options, so either direction key toggles between 0 and 1.
                betChoice = (byte) (betChoice + 1 & 1);
            } else if ((keyState & ~lastKeyState & 0x418040) != 0) {
                clearSelection();
                if (betChoice == 0) {
                    cheat = 1;
                    curState = 8;
                    saveGame();
                    setScreen(2);
                    playSound(3, 13);
                } else {
                    saveScores(true, false);
                    updateHoldRepeat2();
                    if (!recordsShown) {
                        releaseResources();
                        pageIndex = 0;
                        if (!doubledUp) {
                            playSound(3, 3);
                        } else {
                            playSound(2, 0);
                        }

                        return;
                    }
                }
            }
        }

        if (updateDisplay) {
            dirty2 = true;
            redrawScreen();
            int baseY = 68;
            setColor(0, -1, -16777216);
            setColor(1, -1, -16776961);
            drawBackground = false;
            fillRect(0, baseY - 2, 128, 128 - baseY + 2);
            drawCentered(getString(1441824), 64, baseY, 0);
            drawCentered(getString(1441825), 64, baseY + 9, 0);
            String label = getString(1441827);
            int labelWidth = measureText(label);
            drawCentered(label, 64, baseY + 27, 0);
            drawCentered(getString(1441828), 64, baseY + 45, 0);
            markSelectionDrawn();
            // Row of the selector: betChoice 0 gives 68 - 9 + 9*4 = 95, the label drawn at
            // baseY+27. betChoice 1 gives 113, the row at baseY+45. Both rows use the x of the
            // first label's width.
            setSelector(64 - (labelWidth >> 1), baseY - 9 + 9 * (4 + (betChoice << 1)), false);
            drawSoftKeys(8, -1);
        }
    }

    private void applyPendingState() {
        // The pending state applies only when timer reaches exactly 0. stateTimer is moved into
        // timer and cleared, so it is used once.
        if (timer == 0) {
            prevState = curState;
            curState = nextState;
            timer = stateTimer;
            stateTimer = 0;
        }
    }

    private void enterPauseState()
    {

        // Saves the current state and sub-state for the restore at the top of tick. Any earlier
        // saved state is overwritten.
        bestScore = curSubState;
        prevState = curState;
        curState = 1;
        curSubState = 1;
        clearTextSlots();
        clearSelection();
    }

    public void redrawScreen()
    {
        byte prevIcon = iconIndex;
        if (comboCount != curSubState || dirty2 || frameDrawn) {
            forceRedraw = true;
            frameDrawn = false;
            // The background is rebuilt into backBuffer2 only when this icon index changes. A
            // plain redraw just copies backBuffer to the screen.
            iconIndex = (byte) (levelTable[levelIndex][13] - bet2);
            if (iconIndex != prevIcon) {
                System.gc();
                loadAsset(levelTable[levelIndex][0]);
                flushGraphics();
                backBuffer2.setClip(0, 0, 128, 128);
                backBuffer2.drawImage(getImage(levelTable[levelIndex][0]), 0, 0, 20);
                releaseAsset(levelTable[levelIndex][0]);
                flushGraphics();

                // Each asset is loaded, drawn and released, with flushGraphics between steps, so
                // only one level's images are held at a time. The MenuModel lives only long enough
                // to draw one frame.
                loadAsset(levelTable[levelIndex][1]);
                loadAsset(levelTable[levelIndex][2]);
                flushGraphics();

                mainMenu = new MenuModel(levelTable[levelIndex][1], levelTable[levelIndex][2]);
                mainMenu.setEnabled(true);

                mainMenu.setPosition(levelTable[levelIndex][4], levelTable[levelIndex][5]);

                mainMenu.drawFrame(iconIndex, backBuffer2);
                mainMenu.dispose();
                mainMenu = null;

                releaseAsset(levelTable[levelIndex][1]);
                releaseAsset(levelTable[levelIndex][2]);
                flushGraphics();

                // Clearing these after a rebuild forces the full-screen branch below, since the
                // partial clips would miss the new background.
                buttonPressed = false;
                redrawTopOnly = false;
            }

            int clipX = 0;
            int clipY = 0;
            int clipW = 128;
            int clipH = 128;
            dirty2 = false;

            if (buttonPressed && !redrawTopOnly) {
                // Clip to the selector cell. drawSelector places it one frame width left of
                // selectorX, and this clip matches that.
                clipX = selectorX - GraphicsUtil.getFrameWidth(1, 5);
                clipY = selectorY;
                clipW = GraphicsUtil.getFrameWidth(1, 5);
                clipH = GraphicsUtil.getFrameHeight(1, 5);
            } else if (redrawTopOnly && !buttonPressed) {
                clipH = 32;
            } else {
                // A full redraw re-marks everything dirty and resets comboCount and currentText,
                // so the HUD, slots and bubbles draw again on top.
                dirty2 = true;
                comboCount = 0;
                currentText = "";
            }

            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.drawImage(backBuffer, 0, 0, 20);
            drawHud();
        }
    }

    private void drawCharacterSlot(int index, int x, int y, boolean highlight)
    {
        int rank = rankOf(index);
        int slot;
        if (rank == 12) {
            slot = 1;
        } else {
            slot = rank + 2;
        }

        graphics.setClip(x, y, 16, 22);
        graphics.drawImage(getImage(7), x, y, 20);
        graphics.setClip(x + 5, y + 4, 5, 6);
        // The rank strip has 5-pixel cells. Shifting it left by 5*(slot-1) puts cell slot-1 under
        // the clip at x+5. Rank 12 takes slot 1 and rank r takes slot r+2, so rank 0 uses slot 2.
        graphics.drawImage(getImage(8), x - 5 * (slot - 1) + 5, y + 4, 20);
        graphics.setClip(x + 4, y + 11, 7, 7);
        // The suit strip has 7-pixel cells, picked the same way by suitOf(index).
        graphics.drawImage(getImage(9), x - 7 * suitOf(index) + 4, y + 11, 20);

        if (showRankMarker && rank == 0) {
            GraphicsUtil.drawFrame(1, 6, x + 8 - (GraphicsUtil.getFrameWidth(1, 6) >> 1), y + 11 - (GraphicsUtil.getFrameHeight(1, 6) >> 1), 0, graphics);
        }
    }

    private void drawEmptySlot(int x, int y) {
        graphics.setClip(x, y, 16, 22);
        // Image 7 is shifted 16 pixels left, so the empty slot shows its second 16x22 cell.
        // drawCharacterSlot shows the first one.
        graphics.drawImage(getImage(7), x - 16, y, 20);
    }

    private void drawSlotList(int[] values, int[] shown, int[] target, int y, int slotCount) {
        if (comboCount != curSubState || dirty2 || buttonPressed) {
            int x = amount >> 1;

            for (int idx = 0; idx < slotCount; ++idx) {
                // shown is updated before drawing, so only slots whose target changed are
                // repainted unless forceRedraw is set. A target other than 0 or 1 updates shown
                // but draws nothing.
                if (shown[idx] != target[idx] || forceRedraw) {
                    shown[idx] = target[idx];
                    if (shown[idx] == 1) {
                        this.drawCharacterSlot(values[idx], x, y, true);
                    } else if (shown[idx] == 0) {
                        this.drawEmptySlot(x, y);
                    }
                }

                // With amount 8 the slots start at 4, 28, 52, 76 and 100, so five 16-pixel cards
                // fit across the 128-pixel screen.
                x += amount + 16;
            }
        }
    }

    private void setAlpha(int value)
    {
        amount = value;
    }

    private void drawSlots() {
        graphics.setClip(0, 0, 128, 128);
        // Only the first five of the eleven entries in each array are drawn. resetCounters clears
        // the same five.
        drawSlotList(dealerValues, cellWidths, cellHeights, 75, 5);
        drawSlotList(playerCards, cardCounts, cardFrames, 101, 5);
    }

    private void setFillColor(int color)
    {
        fillColor = color;
    }

    private void fillRect(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
        int bottom = y + h;
        graphics.setClip(0, 0, 128, 128);
        int[] xs = {x, x + w, x + w, x};
        int[] ys = {y, y, y + h, y + h};
        // The clip is reset to the full screen before the polygon fill, so the rectangle is never
        // cut by an earlier clip. fillColor is an ARGB value for DirectGraphics, and -1 is opaque
        // white.
        directGraphics.fillPolygon(xs, 0, ys, 0, 4, fillColor);
    }

    private void clearDirtyArea()
    {
        if (forceRedraw) {
            fillRect(0, 0, 128, 11);
        }
    }

    private void noop()
    {
    }

    private void drawHud() {
        // Soft keys are drawn only in drawMode 3, with the pair chosen by state and screenState.
        if (drawMode != 3) {
            return;
        }

        if (curState == 1) {
            drawSoftKeys(-1, 10);
        } else if (curState == 2) {
            drawSoftKeys(8, -1);
        } else if (screenState == 15) {
            drawSoftKeys(14, -1);
        } else if (screenState != 16 && screenState != 17) {
            if (curState == 5) {
                drawSoftKeys(14, -1);
            } else if (curState != -1) {
                drawSoftKeys(16, 9);
            }
        }
    }


    private void drawDialogText(String text, int y) {
        // This compares references, not contents. redrawScreen sets currentText to "" on a full
        // redraw, so the same bubble string is drawn again after the background has been restored.
        if (text == currentText) {
            return;
        }

        currentText = text;
        graphics.setClip(0, 0, 128, 128);

        boolean defaultPosition = false;
        if (y < 0) {
            setColor(1, -16776961, -1);
            drawBackground = true;
            defaultPosition = true;
            y = levelTable[levelIndex][11];
        }

        int lineCount = countBars(text);
        lineCount += 1;
        // Bubble height is (phase - 1) per line plus 3. With phase 10 and two lines (one bar),
        // textH = 9*2 + 3 = 21.
        int textH = (phase - 1) * lineCount + 4 - 1;
        int boxW = maxLineWidth(text) + 9;
        int boxH = textH;
        int boxY = y - 2;
        int boxX = 0;

        int iconW = GraphicsUtil.getFrameWidth(1, 17);
        int iconX = levelTable[levelIndex][10] - (iconW >> 1);

        if (defaultPosition) {
            switch (levelTable[levelIndex][12]) {
                case 0:
                    if (boxW < 64) {
                        boxX = 64 - (boxW >> 2);
                    } else {
                        boxX = 128 - boxW - 3;
                    }

                    // Shifts the bubble so it spans the icon with at least 3 pixels to spare on
                    // the side where it fell short.
                    if (boxX + boxW < iconX + iconW + 3) {
                        boxX += iconX + iconW + 3 - (boxX + boxW);
                    } else if (boxX > iconX - 3) {
                        boxX -= boxX - (iconX - 3);
                    }
                    break;

                case 1:
                    boxX = levelTable[levelIndex][10];
                    boxY = levelTable[levelIndex][11] - (textH >> 1);
                    break;

                case 2:
                    boxX = levelTable[levelIndex][10] - boxW;
                    boxY = levelTable[levelIndex][11] - (textH >> 1);

                    // Impediamo che il fumetto esca dal margine sinistro dello schermo
                    if (boxX <= 1) {
                        boxX = 1;
                    }
                    break;
            }
        } else {
            // Precedence makes this (128 - boxW) >> 1, which centres the box. boxW 60 gives x =
            // 34.
            boxX = 128 - boxW >> 1; // Centrato orizzontalmente
        }

        // Disegno contorno e fondo del fumetto
        graphics.setColor(0);
        // The black rounded rect is one pixel larger on every side than the white fill drawn over
        // it, which leaves a 1-pixel outline.
        graphics.fillRoundRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxW, boxH, 5, 5);
        drawBackground = true;
        drawLines(text, boxX + (boxW >> 1), boxY + 2 + 1, 0);
        drawBackground = false;

        if (defaultPosition) {
            switch (levelTable[levelIndex][12]) {
                case 0:
                    GraphicsUtil.drawFrame(1, 17, iconX, boxY - GraphicsUtil.getFrameHeight(1, 17), 0, graphics);
                    break;
                case 1:
                    // Coda a sinistra del fumetto
                    GraphicsUtil.drawFrame(1, 18, boxX - GraphicsUtil.getFrameWidth(1, 18), levelTable[levelIndex][11] - (GraphicsUtil.getFrameHeight(1, 19) >> 1), 0, graphics);
                    break;
                case 2:
                    // Coda a destra del fumetto
                    GraphicsUtil.drawFrame(1, 19, boxX + boxW, levelTable[levelIndex][11] - (GraphicsUtil.getFrameHeight(1, 19) >> 1), 0, graphics);
                    break;
            }
        }
    }

    private void drawOptionButton(int kind, int index, String text, boolean selected) {
        // A button is redrawn while buttonPressed only if it is selected or its index is hitRank-1
        // or hitRank-2 in either row (the +3 terms); the others are skipped so a key press
        // repaints just the buttons next to the choice.
        boolean farFromChoice = this.hitRank - 1 != index && this.hitRank - 2 != index && this.hitRank - 1 + 3 != index && this.hitRank - 2 + 3 != index;
        if (selected || !this.buttonPressed || !farFromChoice) {
            int buttonH = GraphicsUtil.getFrameHeight(5, 12);
            int buttonW = GraphicsUtil.getFrameWidth(5, 12);
            // Six buttons sit in two rows of three. With buttonH 12, row 0 gets y = 100 and row 1
            // gets y = 112 + 2 = 114. With buttonW 40, the columns start at x = 2, 43 and 84, one
            // pixel apart.
            int buttonY = 124 - (buttonH << 1) + index / 3 * buttonH - 0 + 0;
            int buttonX = (128 - buttonW * 3 - 2 >> 1) + index % 3 * (buttonW + 1);
            if (index >= 3) {
                buttonY += 2;
            }

            int frame;
            if (kind < 0) {
                frame = 12;
            } else {
                if (selected) {
                    this.setHint(kind, index, text);
                    this.setSelector(buttonX + GraphicsUtil.getFrameWidth(5, 0) + 4, buttonY + 3, false);
                }

                if (kind < 2) {
                    frame = 11;
                } else {
                    frame = 10;
                }
            }

            GraphicsUtil.drawFrame(5, frame, buttonX, buttonY, 0, this.graphics);
            this.drawBackground = true;
            this.setColor(0, -16777216, -1);
            this.drawCentered(text, buttonX + (buttonW >> 1), buttonY + 1, 0);
            this.setColor(0, -1, -16777216);
            this.drawBackground = false;
        }
    }

    public void setSelector(int x, int y, boolean flag) {
        selectorX = x;
        selectorY = y;
        selectorFlag = flag;
    }

    public void markSelectionDrawn() {
        selectorVisible = true;
    }

    public void clearSelection() {
        selectorVisible = false;
        hintIndex = -1;
    }

    private void drawSelector(Graphics graphics) {
        if (selectorVisible) {
            int useTargeting = 0;
            int frame;
            // Selector blinks with a 660 period, half in frame 5 and half in frame 11, in animTick
            // units.
            if (animTick % 660L < 330L) {
                frame = 5;
            } else {
                frame = 11;
            }

            GraphicsUtil.drawFrame(1, frame, selectorX - GraphicsUtil.getFrameWidth(1, 5), selectorY, 0, graphics);
        }
    }

    private void setHint(int kind, int index, String text) {
        hintIndex = index;
        lastMenuItem = kind;
        hintText = text;
    }

    private void blinkHint() {
        if (hintIndex >= 0) {
            // Alternates each 500 of a 1000 period between the plain frame 12 (kind -1) and the
            // real button.
            if (animTick % 1000L < 500L) {
                drawOptionButton(-1, hintIndex, hintText, true);
            } else {
                drawOptionButton(lastMenuItem, hintIndex, hintText, true);
            }
        }
    }

    private void drawTextSlots()
    {
        // Up to three bubbles are drawn. They show when not in menu state 2 and drawMode is 3, or
        // whenever allIn is set. A negative stored y uses the level's anchored bubble.
        if (curState != 2 && drawMode == 3 || allIn) {
            for (int idx = 0; idx < labels.length; idx++) {
                if (labels[idx] != null) {
                    drawDialogText(labels[idx], menuValues[idx]);
                }
            }

            return;
        }
    }

    private void clearTextSlots() {
        for (int idx = 0; idx < labels.length; idx++) {
            labels[idx] = null;
        }
    }

    private void setTextSlot(int slot, String text, int value) {
        labels[slot] = text;
        menuValues[slot] = value;
    }

    private void updateTimers() {
        idleTime += frameDelta;
        cursorIndex += frameDelta;

        // Past 45000 count stays 1. Between 20000 and 45000 it is 1 for the first 2000 of every
        // 10000 of cursorIndex and 0 otherwise.
        if (idleTime > 45000) {
            count = 1;
        } else if (idleTime > 20000) {
            if (cursorIndex % 10000 < 2000) {
                count = 1;
                if (cursorIndex % 1000 < 500) {
                }
            } else {
                count = 0;
            }
        }
    }

    private void resetCounters(int mask, boolean clearAll)
    {
        int idx;
        // Bit 2 clears the row drawn at y 75 and bit 1 the row at y 101. clearAll also zeroes the
        // shown copy, so no change is detected and nothing is redrawn until forceRedraw.
        if ((mask & 2) != 0) {
            for (idx = 0; idx < 5; ++idx) {
                cellHeights[idx] = 0;
                if (clearAll) {
                    cellWidths[idx] = 0;
                }
            }
        }

        if ((mask & 1) != 0) {
            for (idx = 0; idx < 5; ++idx) {
                cardFrames[idx] = 0;
                if (clearAll) {
                    cardCounts[idx] = 0;
                }
            }
        }
    }

}
