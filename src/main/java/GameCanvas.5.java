import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener {
    public static int sharedValue;
    private static byte[] byteData;
    private static int[] intTable;
    private Sound[] sounds = new Sound[8];
    public static int previousKeys;
    public static int currentKeys;
    public static int[] sharedInts = new int[16];
    private static GameResources resources;
    private static int spareInt;
    private static int scrollOffset;
    private static boolean statusDrawing;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static Random random;
    private static byte state;
    private static byte nextState;
    private static byte previousState;
    private static int redrawFlags;
    private static int drawnFlags;
    private static int stateTimer;
    private static int lastIndex = -1;
    private static int dealTimer;
    private static byte dealtCount;
    private static boolean controlsHidden;
    private static byte menuMode;
    private static boolean betPlaced;
    private static boolean settled;
    private static int bet;
    private static int shownBet;
    private static int transferTimer;
    private static byte transferMode;
    private static int shownChips;
    private static int shownBank;
    private static int pendingTransfer;
    private static byte baseCredits;
    private static byte credits;
    private static int bank;
    private static int loanCount;
    private static int bankWagered;
    private static int dealerScore;
    private static int bankAdvances;
    private static int[] dealerCards;
    private static int[] dealerCardStates = new int[11];
    private static int[] dealerCardTargets = new int[11];
    private static byte loanFlags;
    private static boolean creditsChanged;
    private static boolean resultShown;
    private static int chips;
    private static int chipsWagered;
    private static int spareCounter;
    private static int playerScore;
    private static int chipAdvances;
    private static int[] playerCards;
    private static int[] playerCardStates = new int[11];
    private static int[] playerCardTargets = new int[11];
    private static byte drawnSelection;
    private static byte selection;
    private static int spareValue;
    private static boolean handChanged;
    private static MessageBox messageBox;
    private static String inputText = "";
    public static boolean pendingFlag = false;
    private static String resultText;
    private static byte spareByte;
    private static int dealDelay;
    private static boolean moneyChanged;
    private static String[] messageLines = new String[3];
    private static byte lineCount;
    private static int[][] difficultySettings;
    private static int layout;
    private static int difficulty;
    private static byte gameMode;
    private static int spareTotal;
    private static boolean dealerStands;
    private static int resultIcon = -1;
    private static int loanBase;
    private static boolean fullRedraw;
    private static byte[] deck = new byte[52];
    private static int cardsLeft;
    private static byte spareFlags;
    private static boolean firstDeal = true;
    private static boolean showTransfer = false;
    private static int inputDelay;
    private static byte dealerCardCount;
    private static byte playerCardCount;
    private static boolean blackjackPush;
    private static boolean sideBet;
    private static byte lastBetChoice = 1;
    private static byte maxBetChoice;
    private static int spareTimer;
    public static boolean selectionChanged;
    public static boolean playerBlackjack;
    private static int frameTime;
    private static byte statusMode;

    private void resolveRound(int i) {
        this.clearMessage();
        messageLines[0] = "";
        messageLines[1] = "";
        messageLines[2] = "";
        lineCount = 0;
        scrollOffset = 0;
        // Mode 2 fakes a 1 to 0 score so settleBet pays the player. Any other value makes it a
        // loss.
        if (i == 2) {
            this.setMessage(0, GameCanvas.getString(1441912), -1);
            messageLines[1] = GameCanvas.getString(1441923);
            messageLines[2] = GameCanvas.getString(1441924);
            dealerScore = 0;
            playerScore = 1;
        } else {
            this.setMessage(0, GameCanvas.getString(1441930), -1);
            messageLines[1] = "";
            messageLines[2] = "";
            String string = GameCanvas.getString(1441922);
            for (int line = 0; line < 3; line++) {
                String wrapped = this.nextLine(string);
                if (wrapped != null)
                    messageLines[line] = wrapped;
                // lineCount is raised even when no text is left, so it always ends at 3.
                lineCount++;
            }
            dealerScore = 1;
            playerScore = 0;
        }
        state = 15;
        // Passing true keeps the lines set above instead of picking a random result message.
        this.settleBet(true);
        this.setSoftKeys(3, true);
        resultShown = true;
        messageLines[0] = "";
        lineCount = 3;
        stateTimer = 8000;
        showTransfer = false;
        settled = true;
        // 65 is bits 0x1 and 0x40: background and controls.
        redrawFlags = 65;
    }

    private void settleBet(boolean keepMessage) {
        settled = true;
        shownBet = bet;
        shownChips = chips;
        shownBank = bank;
        creditsChanged = false;
        // A tie counts for the player: the stake goes to chips and transfer mode 1 is used.
        if (playerScore >= dealerScore) {
            if (playerScore < 2000000 || playerScore > 3000000 || bet >= 100) {
            }
            resultText = GameCanvas.getString(1441932);
            resultIcon = 6;
            chips += bet;
            transferMode = 1;
            nextState = 6;
        } else if (playerScore < dealerScore) {
            if (keepMessage || bet >= 100 || bet <= 60) {
            }
            resultText = GameCanvas.getString(1441933);
            resultIcon = 5;
            bank += bet;
            transferMode = 2;
            nextState = 7;
        }
        // The clean-up runs when either purse is empty or out of range, or when any advance was
        // granted this round. Both advance kinds are always cleared by it.
        if (chips <= 0 || bank <= 0 || chips > 300
                || bank > 100 + loanCount * 50 + loanBase || loanFlags != 0) {
            // take back the advances granted while betting
            if ((loanFlags & 0x2) != 0) {
                while (bankAdvances > 0) {
                    // Each advance is taken back at its value before bankAdvances drops, so the
                    // nth one removes 100 + (loanCount + n) * 50 + loanBase. placeBet adds that
                    // same figure after raising bankAdvances, so swapping these two lines would
                    // leave the bank off by 50 per advance.
                    bank -= 100 + (loanCount + bankAdvances) * 50 + loanBase;
                    bankAdvances--;
                }
            }
            if ((loanFlags & 0x1) != 0) {
                while (chipAdvances > 0) {
                    chips -= 300;
                    chipAdvances--;
                }
            }
            loanFlags = 0;
            if (chips <= 0)
                creditsChanged = true;
            if (gameMode == 0) {
                // Only gameMode 0 covers a negative bank. Each credit spent adds a loan, until the
                // bank is no longer negative or credits run out.
                while (bank < 0) {
                    if (credits <= 0)
                        break;
                    credits--;
                    creditsChanged = true;
                    moneyChanged = true;
                    if (credits <= 0)
                        break;
                    loanCount++;
                    // loanCount is raised first, so each new loan is 50 larger than the last.
                    bank += 100 + loanCount * 50 + loanBase;
                }
                while (bank > 100 + loanCount * 50 + loanBase
                        && credits < difficultySettings[difficulty][13]) {
                    credits++;
                    // The repayment is worked out before loanCount drops, so it equals the loan
                    // made when loanCount was raised to this value. With loanCount 1 and loanBase
                    // 20, a bank above 170 buys one credit back for 170.
                    bank -= 100 + loanCount * 50 + loanBase;
                    loanCount--;
                    if (baseCredits < difficultySettings[difficulty][13]) {
                        creditsChanged = true;
                        moneyChanged = true;
                    }
                }
            }
        }
        // keepMessage callers such as resolveRound have already filled messageLines, so the random
        // result text would overwrite them.
        if (!keepMessage)
            this.pickResultMessage();
    }

    private void pause(int i) {
        stateTimer = 3000;
        // The current state is saved in nextState so play returns to it after the 3000 ms pause.
        nextState = state;
        state = 0;
    }

    private boolean placeBet(int i, int amount) {
        boolean bool = true;
        if (i == 2) {
            if (amount > bank) {
                loanFlags |= 0x2;
                bankAdvances++;
                // The advance grows with each one granted before settlement. With loanCount 2,
                // loanBase 20 and this the first advance, the bank gains 100 + 3 * 50 + 20 = 270.
                // The bet itself is not placed and false is returned, so the caller must offer it
                // again.
                bank += 100 + (loanCount + bankAdvances) * 50 + loanBase;
                this.setMessage(0, (GameCanvas.getString(1441913) + "$"
                        + (100 + (loanCount + bankAdvances) * 50 + loanBase) + "."),
                        -1);
                bool = false;
            } else {
                bet += amount;
                bankWagered += amount;
                bank -= amount;
            }
        }
        if (i == 1) {
            if (amount > chips) {
                loanFlags |= 0x1;
                chipAdvances++;
                chips += 300;
                this.setMessage(0, GameCanvas.getString(1441931), -1);
                bool = false;
            } else {
                bet += amount;
                chipsWagered += amount;
                chips -= amount;
            }
        }
        // The first accepted bet zeroes drawnFlags, forcing a full redraw.
        if (!betPlaced && bool) {
            drawnFlags = 0;
            betPlaced = true;
        }
        if (!bool)
            moneyChanged = true;
        return bool;
    }

    private String formatMoney(int amount, boolean useThousands) {
        // Unless useThousands is set, the amount is rounded down to a whole million. So 8,250,000
        // reads as 8,000,000, and the 8,250,000, 8,500,000 and 8,750,000 cases are only reached
        // with useThousands.
        int key = useThousands ? amount : (amount / 1000000) * 1000000;

        switch (key) {
            case 0:
                return GameCanvas.getString(1441889);
            case 1000000:
                return GameCanvas.getString(1441888);
            case 2000000:
                return GameCanvas.getString(1441887);
            case 3000000:
                return GameCanvas.getString(1441886);
            case 4000000:
                return GameCanvas.getString(1441885);
            case 5000000:
                return GameCanvas.getString(1441884);
            case 6000000:
                return GameCanvas.getString(1441883);
            case 7000000:
                return GameCanvas.getString(1441882);
            case 8000000:
                return GameCanvas.getString(1441879);
            case 8250000:
                return GameCanvas.getString(1441880);
            case 8500000:
            case 9000000:
                return GameCanvas.getString(1441878);
            case 8750000:
                return GameCanvas.getString(1441881);
        }
        return "";
    }

    private void drawPokerControls() {
        if (selection != 6)
            this.drawSelectionCursor();
        if (drawnFlags == redrawFlags && !moneyChanged && !handChanged
                && !selectionChanged) {
            if (!controlsHidden)
                this.drawButton(8, 4, GameCanvas.getString(1441860), selection == 6);
        } else {
            // Layout 2 moves the hand 8 pixels lower, matching the cursor's 98 versus 90.
            if (layout == 2)
                this.drawCards(playerCards, playerCardStates, playerCardTargets, 87, 5);
            else
                this.drawCards(playerCards, playerCardStates, playerCardTargets, 79, 5);
            if (!controlsHidden)
                this.drawButton(8, 4, GameCanvas.getString(1441860), selection == 6);
        }
    }

    private void drawStatusBar() {
        if (transferMode == 0 && drawnFlags == redrawFlags && shownBet == bet)
            return;
        // A zero snapshot means no transfer is running, so the live value is shown.
        int cashValue = pendingTransfer == 0 ? bet : pendingTransfer;
        int chipsValue = shownChips == 0 ? chips : shownChips;
        int bankValue = shownBank == 0 ? bank : shownBank;
        shownBet = cashValue;
        int deduction = 15;
        // move the pot over step by step
        if (transferMode != 0 && pendingTransfer > 0) {
            transferTimer -= frameTime;
            if (transferTimer <= 0) {
                transferTimer = 25;
                // Mode 3 splits every step evenly, 5 to each side out of 10.
                if (transferMode == 3) {
                    if (cashValue >= 10) {
                        bankValue += 5;
                        chipsValue += 5;
                        cashValue -= 10;
                    } else {
                        // The last few units are halved with integer division. For example, 7 left
                        // gives 3 to each side and empties the pot.
                        bankValue += cashValue / 2;
                        chipsValue += cashValue / 2;
                        cashValue = 0;
                    }
                } else {
                    if ((transferMode & 0x1) != 0) {
                        if (cashValue >= deduction) {
                            chipsValue += deduction;
                            cashValue -= deduction;
                        } else {
                            chipsValue += cashValue;
                            cashValue = 0;
                        }
                    }
                    if ((transferMode & 0x2) != 0) {
                        if (cashValue >= deduction) {
                            bankValue += deduction;
                            cashValue -= deduction;
                        } else {
                            bankValue += cashValue;
                            cashValue = 0;
                        }
                    }
                }
            }
            if (cashValue <= 0)
                cashValue = 0;
        }
        // The interim values are written back only while a transfer is pending, so the animation
        // resumes from them on the next frame.
        if (pendingTransfer > 0) {
            pendingTransfer = cashValue;
            shownChips = chipsValue;
            shownBank = bankValue;
        }
        int displayChips = chipsValue;
        if (displayChips < 0)
            displayChips = 0;
        int displayBank = bankValue;
        if (displayBank < 0)
            displayBank = 0;
        this.clearStatusBar();
        statusDrawing = true;
        if (state != 4 && statusMode != 2) {
            String chipsText = "";
            String bankText = "";
            if (gameMode != 1 && state == 15
                    && showTransfer && ((transferMode & 0x2) != 0))
                bankText = (GameCanvas.getString(1441877) + ": $" + displayBank);
            if (state == 15 && showTransfer
                    && (transferMode & 0x1) != 0)
                bankText = (GameCanvas.getString(1441876) + ": $" + displayChips);
            String cashText = (GameCanvas.getString(1441890) + ": $" + cashValue);
            int cashWidth = this.textWidth(cashText);
            this.drawText(bankText, 2, 1, 0);
            this.drawText(cashText, 128 - cashWidth - 1, 1, 0);
        } else {
            String chipsText = (GameCanvas.getString(1441876) + ": $" + displayChips);
            int textSlots = 3;
            String bankText;
            if (gameMode == 1) {
                textSlots = 2;
                bankText = "";
            } else
                bankText = (GameCanvas.getString(1441877) + ": $" + displayBank);
            int chipsWidth = this.textWidth(chipsText);
            int bankWidth = this.textWidth(bankText);
            // The screen is 128 wide. With text widths 40 and 46 over 3 slots, the gap is 14:
            // chips at x 14 and the bank at 28 + 40 = 68.
            int spacing = ((128 - (chipsWidth + bankWidth)) / textSlots);
            statusDrawing = true;
            this.drawText(chipsText, spacing, 1, 0);
            this.drawText(bankText, (spacing << 1) + chipsWidth, 1, 0);
        }
        statusDrawing = false;
    }

    private void drawBetButtons() {
        // The buttons are redrawn only when the flags or the selection changed since the last
        // draw.
        if ((drawnFlags != redrawFlags)
                || (drawnSelection != selection)) {
            if (menuMode == 1) {
                if (!betPlaced)
                    this.drawButton(0, 0, GameCanvas.getString(1441856),
                            selection == 1);
                else
                    this.drawButton(0, 0, GameCanvas.getString(1441857),
                            selection == 1);
                this.drawButton(1, 1, GameCanvas.getString(1441858),
                        selection == 2);
                // Selections 3 to 6 map to chips of 10, 25, 50 and 100.
                this.drawButton(2, 2, "$10", selection == 3);
                this.drawButton(6, 3, "$25", selection == 4);
                this.drawButton(7, 4, "$50", selection == 5);
                this.drawButton(8, 5, "$100", selection == 6);
            }
            this.drawCards(playerCards, playerCardStates, playerCardTargets, 79, 5);
            drawnSelection = selection;
        }
    }

    private void pickResultMessage() {
        int id;
        // One of 15 consecutive string ids is picked, from the bank-side set when bit 2 is set.
        if ((transferMode & 0x2) != 0)
            id = 1572885 + Math.abs(random.nextInt()) % 15;
        else
            id = 1572901 + Math.abs(random.nextInt()) % 15;
        String string = GameCanvas.getString(id);
        messageLines[0] = "";
        messageLines[1] = "";
        messageLines[2] = "";
        lineCount = 0;
        scrollOffset = 0;
        for (int line = 0; line < 3; line++) {
            String wrapped = this.nextLine(string);
            if (wrapped != null)
                messageLines[line] = wrapped;
            lineCount++;
        }
    }

    private void drawSelectionCursor() {
        if (layout == 2)
            this.drawCursor(25 * selection - 16, 98, false);
        else
            this.drawCursor(25 * selection - 16, 90, false);
    }

    private void drawPokerScreen() {
        if ((redrawFlags & 0x1) != 0 || fullRedraw)
            this.drawBackground();
        if ((redrawFlags & 0x8) != 0)
            this.drawTopPanel();
        if ((redrawFlags & 0x4) != 0)
            this.drawMessagePanel();
        if ((redrawFlags & 0x10) != 0)
            this.drawPokerHand();
        if ((redrawFlags & 0x40) != 0)
            this.drawPokerControls();
        this.flushScreen();
        // Sub-draws compare drawnFlags with redrawFlags to find stale sections, so this copy must
        // follow them.
        drawnFlags = redrawFlags;
    }

    private void promptPokerBet() {
        // 13 is background, message panel and top panel.
        redrawFlags = 13;
        this.setMessage(0, GameCanvas.getString(1441901), -1);
        state = 9;
        selection = lastBetChoice;
    }

    private void startPoker() {
        this.setCardSpacing(9);
        this.clearMessage();
        this.setSoftKeys(3, true);
        credits = baseCredits;
        playerCardCount = 0;
        playerScore = 0;
        for (int card = 0; card < 5; card++)
            playerCardTargets[card] = 1;
        this.shuffleDeck();
        // 21 is background, message panel and hand.
        redrawFlags = 21;
        drawnFlags = 0;
        dealDelay = 150;
        dealTimer = 200;
        dealtCount = 0;
        state = 4;
        nextState = 11;
        selection = 1;
        stateTimer = 0;
        betPlaced = false;
        blackjackPush = false;
        sideBet = false;
        controlsHidden = false;
        firstDeal = true;
    }

    private void updatePokerDeal() {
        drawnFlags = 0;
        // While a message timer runs, only the message box advances and no cards are dealt.
        if (stateTimer == 0) {
            this.animateCards();
            this.clearMessage();
            if (dealTimer == 200)
                moneyChanged = true;
            if (dealTimer <= 0) {
                if (dealtCount < 5) {
                    playerCardCount++;
                    playerCards[dealtCount] = this.dealCard();
                    dealtCount++;
                    dealTimer = 200;
                    drawnFlags = 0;
                }
            } else
                dealTimer -= frameTime;
            if (handChanged) {
                moneyChanged = true;
                handChanged = false;
            }
            // wait until every card has reached its target state
            for (int card = 0; card < 5; card++) {
                if (playerCardStates[card] != playerCardTargets[card])
                    return;
            }
            previousState = state;
            state = nextState;
        } else
            messageBox.update(false);
    }

    private void payPoker() {
        controlsHidden = false;
        playerScore = this.rankPokerHand(playerCards);
        // payout multiplier for the hand rank
        int multiplier = 0;
        // Ranks not listed pay nothing. A multiplier of 1 credits exactly the bet.
        switch (playerScore) {
            case 2000000:
                multiplier = 1;
                break;
            case 3000000:
                multiplier = 2;
                break;
            case 4000000:
                multiplier = 3;
                break;
            case 5000000:
                multiplier = 3;
                break;
            case 6000000:
                multiplier = 4;
                break;
            case 7000000:
                multiplier = 5;
                break;
            case 8000000:
                multiplier = 9;
                break;
            case 8250000:
                multiplier = 15;
                break;
            case 8500000:
                multiplier = 25;
                break;
            case 8750000:
                multiplier = 150;
                break;
            case 9000000:
                multiplier = 250;
                break;
            default:
                break;
        }
        this.clearMessage();
        if (multiplier > 0) {
            // With bet 10 and rank 8,500,000, chips gain 250.
            this.setMessage(0, (GameCanvas.getString(1441863) + (multiplier * bet) + "$."), -2);
            chips += bet * multiplier;
        }
        // The stake is cleared whatever the outcome, so a hand with no multiplier returns nothing.
        bet = 0;
        this.setMessage(1, ("_1" + this.formatMoney(playerScore, true)), 113);
        redrawFlags = 21;
        moneyChanged = true;
        this.setResultMode(1);
        settled = false;
        state = 13;
        stateTimer = 3000;
        inputDelay = 500;
    }

    private void finishRound() {
        // A newly pressed key or an expired timer ends the round, but never before inputDelay has
        // run out.
        if (((currentKeys & ~previousKeys) != 0 || stateTimer <= 0) && inputDelay <= 0) {
            this.clearMessage();
            // In gameMode 0, chips above 300 are counted in loanBase units. Base credits are reset
            // from the cap and clamped at 0, then the game passes through state 5 before state 8.
            if (gameMode == 0
                    && (chips - 300) / loanBase > difficultySettings[difficulty][13] - baseCredits
                    && baseCredits > 0) {
                baseCredits = (byte) (difficultySettings[difficulty][13] - (chips - 300) / loanBase);
                if (baseCredits < 0)
                    baseCredits = 0;
                moneyChanged = true;
                creditsChanged = false;
                this.playSound(4, true, 1);
                settled = false;
                redrawFlags = 1;
                state = 5;
                nextState = 8;
                return;
            }
            this.resetRound();
            // 10 is the smallest bet handleBetInput offers, so below it the session ends.
            if (chips < 10) {
                this.endSession();
                this.changeScreen(3, 14);
                return;
            }
            state = 8;
        }
    }

    private void drawPokerHand() {
        if (drawnFlags != redrawFlags)
            this.drawCards(playerCards, playerCardStates, playerCardTargets, 87, playerCardCount);
    }

    private void drawBlackjackScreen() {
        if ((redrawFlags & 0x1) != 0 || fullRedraw)
            this.drawBackground();
        if ((redrawFlags & 0x8) != 0)
            this.drawTopPanel();
        if ((redrawFlags & 0x4) != 0)
            this.drawMessagePanel();
        if ((redrawFlags & 0x10) != 0)
            this.drawTablePanel();
        if ((redrawFlags & 0x40) != 0)
            this.drawControlPanel();
        if ((redrawFlags & 0x20) != 0) {
            this.drawInputPanel();
            // The input text is drawn once and then dropped.
            inputText = "";
        }
        this.flushScreen();
        drawnFlags = redrawFlags;
    }

    private void promptBlackjackBet() {
        redrawFlags = 13;
        this.setMessage(0, GameCanvas.getString(1441901), -1);
        this.setCardSpacing(4);
        state = 9;
        selection = lastBetChoice;
    }

    private void handleBetInput(int next) {
        this.pollInput();
        // The choices on offer shrink with the purse: 40 or more allows 3, 20 or more allows 2,
        // anything less allows only 1.
        if (chips >= 40)
            maxBetChoice = 3;
        else if (chips >= 20)
            maxBetChoice = 2;
        else
            maxBetChoice = 1;
        if (selection > maxBetChoice)
            selection = maxBetChoice;
        if ((currentKeys & ~previousKeys) != 0) {
            boolean confirmed = false;
            moneyChanged = true;
            if ((currentKeys & ~previousKeys & 0x80020 | 0x100080) != 0) {
                moneyChanged = true;
                selectionChanged = true;
            }
            // Both direction masks wrap within 1..maxBetChoice. Only newly pressed keys count, so
            // holding a key does not repeat.
            if ((currentKeys & ~previousKeys & 0x80020) != 0) {
                if (selection == 1)
                    selection = maxBetChoice;
                else
                    selection--;
            }
            if ((currentKeys & ~previousKeys & 0x100080) != 0) {
                if (selection == maxBetChoice)
                    selection = 1;
                else
                    selection++;
            }
            if ((currentKeys & ~previousKeys & 0x400040) != 0)
                confirmed = true;
            if (confirmed) {
                this.stopSound();
                this.playSound(7, true, 1);
                switch (selection) {
                    case 1:
                        chips -= 10;
                        bet = 10;
                        break;
                    case 2:
                        if (chips >= 20) {
                            chips -= 20;
                            bet = 20;
                            break;
                        }
                        confirmed = false;
                        break;
                    case 3:
                        if (chips >= 40) {
                            chips -= 40;
                            bet = 40;
                            break;
                        }
                        confirmed = false;
                        break;
                    default:
                        break;
                }
            }
            if (confirmed) {
                lastBetChoice = selection;
                state = (byte) next;
                moneyChanged = true;
                // Clearing bit 8 stops the top panel from being redrawn. Zeroing drawnFlags forces
                // the rest to redraw.
                redrawFlags &= ~8;
                drawnFlags = 0;
            }
        }
    }

    private void startBlackjack() {
        this.clearMessage();
        this.setSoftKeys(3, true);
        credits = baseCredits;
        dealerCardCount = 0;
        playerCardCount = 0;
        dealerScore = 0;
        playerScore = 0;
        playerCardTargets[0] = 1;
        playerCardTargets[1] = 1;
        // The dealer's first card stays at state 0 until checkBlackjack sets its target to 1.
        dealerCardTargets[0] = 0;
        dealerCardTargets[1] = 1;
        // The deck is reshuffled only when fewer than 20 cards are left, and a message is shown
        // for 2500 ms.
        if (cardsLeft < 20) {
            this.shuffleDeck();
            this.setMessage(0, GameCanvas.getString(1441900), -1);
            stateTimer = 2500;
        } else
            stateTimer = 0;
        // 53 adds the input panel (0x20) to 21.
        redrawFlags = 53;
        drawnFlags = 0;
        dealDelay = 250;
        dealTimer = 300;
        dealtCount = 0;
        state = 4;
        nextState = 11;
        betPlaced = false;
        blackjackPush = false;
        sideBet = false;
        dealerStands = false;
    }

    private void updateCardSpacing() {
        int max = Math.max(dealerCardCount, playerCardCount);
        if (max > 6)
            this.setCardSpacing((128 - 16 * (max + 2)) / max);
        else
            this.setCardSpacing(4);
    }

    private void checkBlackjack() {
        // 101 is background, message, input and control panels.
        redrawFlags = 101;
        dealerScore = this.handValue(dealerCards, dealerCardStates, dealerCardCount, true);
        playerScore = this.handValue(playerCards, playerCardStates, playerCardCount, false);
        this.setMessage(0, (GameCanvas.getString(1441874) + playerScore + ".|"
                + GameCanvas.getString(1441875)), -1);
        if (playerScore == 21) {
            moneyChanged = true;
            playerBlackjack = true;
            // Both hands at 21 return the stake and clear the bet, then the game waits up to 10 s
            // in state 7.
            if (dealerScore == 21) {
                blackjackPush = true;
                chips += bet;
                bet = 0;
                this.clearMessage();
                this.setMessage(0, GameCanvas.getString(1441869), 75);
                this.setMessage(1, GameCanvas.getString(1441868), 97);
                this.setMessage(2, GameCanvas.getString(1441870), -1);
                dealerCardTargets[0] = 1;
                redrawFlags = 53;
                this.drawCards(dealerCards, dealerCardStates, dealerCardTargets, 67, 1);
                inputDelay = 320;
                stateTimer = 10000;
                state = 7;
                return;
            }
            this.showPlayerBlackjack(1441868, -1);
            return;
        }
        // A dealer 21 reveals the first card and moves through state 3 to 7.
        if (dealerScore == 21) {
            dealerCardTargets[0] = 1;
            this.drawCards(dealerCards, dealerCardStates, dealerCardTargets, 67, 1);
            this.showDealerBlackjack(1441869, -1);
            dealDelay = 250;
            state = 3;
            nextState = 7;
            return;
        }
        dealerScore = this.handValue(dealerCards, dealerCardStates, dealerCardCount, true);
        // The player acts from state 12, with choice 2 preselected.
        state = 12;
        selection = 2;
    }
}
