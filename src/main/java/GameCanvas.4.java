import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener {
   private Sound[] sounds = new Sound[8];
   public static int lastKeyState;
   public static int keyState;
   public static int queueHead;
   public static int currentTime;
   public static int clickState;
   public static int holdTimer;
   public static int[] keyQueue = new int[16];
   private static int sceneIndex;
   private static byte phase;
   private static int counter;
   private static int currentScreen = -1;
   private static byte loadStage = -1;
   private static boolean fadeActive;
   private static boolean inGame;
   private static byte curState;
   private static byte hoverIndex = -1;
   private static byte nextState;
   private static byte prevState;
   private static int curSubState;
   private static int comboCount;
   private static int bestScore;
   private static int timer;
   private static int stateTimer;
   private static int selectedLevel;
   private static int dealDelay;
   private static byte dealIndex;
   private static boolean bonusReady;
   private static boolean finishing;
   private static byte menuState;
   private static byte lives;
   private static boolean firstTurnDone;
   private static boolean canBet;
   private static int currentBet;
   private static int bonusTimer;
   private static byte animMode;
   private static int bulletCount;
   private static int displayedBankroll;
   private static int animTarget;
   private static byte bet2;
   private static byte lockedFlag;
   private static byte livesLeft;
   private static int bankroll;
   private static int bonusBase;
   private static int bidCoins;
   private static int pendingBid;
   private static int alphaLevel;
   private static int attempts;
   private static int[] dealerValues;
   private static int[] cellWidths = new int[11];
   private static int[] cellHeights = new int[11];
   private static byte flags;
   private static boolean dirty;
   private static boolean flagB;
   private static int chips;
   private static int bet;
   private static int counter2;
   private static int bestScore2;
   private static int boardSeed;
   private static int[] playerCards;
   private static int[] cardCounts = new int[11];
   private static int[] cardFrames = new int[11];
   private static byte betChoice;
   private static int amount;
   private static boolean cardsDealt2;
   private static MenuModel banner;
   private static String titleText;
   private static byte dialogState;
   private static int actionDelay;
   private static String[] labels = new String[3];
   private static boolean dirty2;
   private static String[] helpLines = new String[3];
   private static byte difficulty;
   private static int[][] levelTable;
   private static int difficultyIndex;
   private static int levelIndex;
   private static byte cheat;
   private static int frameCount;
   private static boolean bFlag;
   private static boolean fFlag;
   private static int ajIndex = -1;
   private static int akValue;
   private static boolean forceDraw;
   private static byte[] deck = new byte[52];
   private static byte highRank;
   private static int cardsDealt;
   private static byte dealer;
   private static boolean firstFrame = true;
   private static boolean dealerStanding = false;
   private static int delayTimer;
   private static byte jState;
   private static boolean allIn;
   private static int aeValue;
   public Graphics graphics;
   public static boolean buttonPressed;
   private static int frameDelta;
   private static boolean dFlag2;
   private static byte drawMode;
   private static byte screenState;
 
   private void updateState() {
      // Process timers based on frame delta
      if (timer > 0) {
         // Timers are clamped at 0 because many handlers wait for exactly timer == 0 or delayTimer
         // <= 0; a negative leftover would skip the "== 0" checks.
         timer -= frameDelta;
         if (timer < 0) {
            timer = 0;
         }
      }

      if (delayTimer > 0) {
         delayTimer -= frameDelta;
         if (delayTimer < 0) {
            delayTimer = 0;
         }
      }

      // Main state dispatcher - calls appropriate handler based on screenState
      switch (screenState) {
         case 0:
            startNewGame();
            break;
         case 1:
            loadSavedGame();
            break;
         case 2:
            playCardAnimation(0);
            // The animation runs for one frame only; after that, control moves to state 12.
            screenState = 12;
            break;
         case 3:
            stepSequence();
            break;
         case 4:
            handleGameInput();
            break;
         case 5:
            confirmSelection();
            break;
         case 6:
            stepLoading();
            break;
         case 7:
            updateLevelSelect();
            render();
            break;
         case 8:
            advanceSetup();
            break;
         case 9:
            handleResultInput();
            break;
         case 10:
            showResultMenu();
            break;
         case 11:
            handleMenuInput();
            break;
         case 12:
            handleState();
            break;
         case 13:
            tick();
            break;
         case 14:
            showTitleScreen();
            break;
         case 15:
            // Only keys newly down this frame count, and only after delayTimer has run out. All
            // input state is cleared first so the same press is not seen again on the next screen.
            if ((keyState & ~lastKeyState) != 0 && delayTimer <= 0) {
               queueHead = currentTime;
               keyState = 0;
               lastKeyState = 0;
               clickState = 0;
               holdTimer = 0;
               changeScreen(2, 0);
            }
            break;
         case 16:
            updateDialog();
            break;
         case 17:
            updateMenu();
            break;
      }
   }
 
 
   /**
    * curSubState is a bit mask of layers to draw, in this order. For example 69 = 64+4+1 (chip
    * status, dealt cards up to dealIndex, full redraw), 705 = 512+128+64+1, 73 = 64+8+1.
    */
   private void render() {
      if ((curSubState & 1) != 0 || forceDraw) {
         redrawScreen();
      }

      if ((curSubState & 2) != 0) {
         drawSlotList(playerCards, cardCounts, cardFrames, 79, 5);
      }

      if ((curSubState & 4) != 0) {
         drawSlotList(playerCards, cardCounts, cardFrames, 79, dealIndex);
      }

      if ((curSubState & 16) != 0) {
         drawButtons();
      }

      if ((curSubState & 64) != 0) {
         drawChipStatus();
      }

      if ((curSubState & 128) != 0) {
         drawBetMenu2();
      }

      // Help lines start at y 86 and step 11 pixels, so three lines sit at 86, 97 and 108.
      // difficulty must not exceed helpLines.length (3).
      if ((curSubState & 1024) != 0) {
         graphics.setClip(0, 0, 128, 128);
         int y = 86;
         if (dFlag2) {
            // The backing fill spans from y 84 to the bottom edge at 128 (height 44).
            fillRect(0, y - 2, 128, 128 - y + 2);
         }

         for (int i = 0; i < difficulty; i++) {
            if (helpLines[i] != null) {
               drawCentered(helpLines[i], 64, y, 0);
            }
            y += 11;
         }
      }

      if ((curSubState & 8) != 0) {
         drawSlots();
      }

      if ((curSubState & 4096) != 0) {
         drawSoftKeys(-1, 10);
      }

      if (drawMode != 2) {
         drawTextSlots();
      }

      if (curState == 15 && dealerStanding) {
         drawTitle();
      }

      // The mask just drawn is kept in comboCount; the handlers reset it to 0 when the screen
      // content changes.
      comboCount = curSubState;
   }

 
   /**
    * Only one mismatched cell is synced per call, then it returns. The state advances only on a
    * call where all five pairs in both arrays already match.
    */
   private void detectChange() {
      for (int i = 0; i < 5; i++) {
         if (cellWidths[i] != cellHeights[i]) {
            comboCount = 0;
            cellWidths[i] = cellHeights[i];
            return;
         }
      }

      for (int i = 0; i < 5; i++) {
         if (cardCounts[i] != cardFrames[i]) {
            comboCount = 0;
            cardCounts[i] = cardFrames[i];
            return;
         }
      }

      prevState = curState;
      curState = nextState;
   }

 
   /**
    * While timer runs, the banner is hidden and sound 1 plays once (guarded by bFlag). After that,
    * one more card is revealed every 300 ms until five are shown.
    */
   private void updateBetting() {
      if (timer == 0) {
         clearTextSlots();
         // dealDelay is exactly 300 only on the frame after a new card was scheduled, so the
         // redraw flag is set once per card.
         if (dealDelay == 300) {
            dirty2 = true;
         }

         if (dealDelay <= 0) {
            if (dealIndex < 5) {
               dealIndex++;
               dealDelay = 300;
            }
         } else {
            dealDelay -= frameDelta;
         }

         if (cardsDealt2) {
            cardsDealt2 = false;
         }

         // Evaluation waits until every shown card frame matches its target.
         for (int i = 0; i < 5; i++) {
            if (cardCounts[i] != cardFrames[i]) {
               return;
            }
         }

         alphaLevel = evaluateHand(dealerValues);
         if (alphaLevel < 1000000) {
         }

         if (alphaLevel > 3000000) {
         }

         prevState = curState;
         curState = nextState;
      } else {
         banner.setActive(false);
         if (!bFlag) {
            playSound(1, true, 5);
            bFlag = true;
         }
      }
   }

 
   private void tryStartGame() {
      if (cheat == 1) {
         bankroll = 1000000;
      }

      // A round needs at least 10 in both bankroll and chips, because 10 is taken from each as the
      // opening stake. Since bet and bidCoins both start at 10, nothing is owed at first.
      if (bankroll >= 10 && chips >= 10) {
         // When bit value 4 is clear, all flags are reset; otherwise only bit 4 is cleared and the
         // rest are kept.
         if ((flags & 4) == 0) {
            flags = 0;
         }

         flags &= -5;
         if (bFlag) {
            bFlag = false;
         }

         animTarget = 0;
         bulletCount = 0;
         displayedBankroll = 0;
         animMode = 0;
         currentBet = 20;
         livesLeft = bet2;
         bankroll -= 10;
         bidCoins = 10;
         pendingBid = -1;
         chips -= 10;
         bet = 10;
         flagB = false;
         fFlag = false;
         setAlpha(9);
         initDeck();
         clearTextSlots();

         // Cards are dealt alternately, five to each hand.
         for (int i = 0; i < 5; i++) {
            dealerValues[i] = drawCard();
            playerCards[i] = drawCard();
         }

         // menuState alternates between 1 and 2 each round, and lives copies it, so which side
         // acts first alternates.
         if (menuState == 2) {
            menuState = 1;
            lives = 1;
         } else {
            menuState = 2;
            lives = 2;
         }

         bonusReady = false;
         finishing = false;
         markSlots(1);
         setTextSlot(0, getString(1441902), -1);
         curSubState = 69;
         comboCount = 0;
         timer = 2500;
         actionDelay = 250;
         dealDelay = 300;
         dealIndex = 0;
         curState = 4;
         nextState = 9;
         firstTurnDone = false;
      } else {
         flags = 0;
         if (bankroll < 10) {
            flags = (byte)(flags | 6);
            attempts++;
            // The top-up grows with each attempt. For example, bonusBase 0 and akValue 0 give 150
            // on the first attempt and 200 on the second.
            bankroll += 100 + (bonusBase + attempts) * 50 + akValue;
            setTextSlot(0,
                  new StringBuffer().append(getString(1441913)).append("$")
                        .append(100 + (bonusBase + attempts) * 50 + akValue).append(".").toString(),
                  -1);
         }

         if (chips < 10) {
            flags = (byte)(flags | 5);
            boardSeed++;
            chips += 300;
            setTextSlot(0, getString(1441931), -1);
         }

         curSubState = 69;
         comboCount = 0;
         timer = 1500;
         nextState = 8;
         curState = 0;
      }
   }
 
   private void playTurn() {
      curSubState = 705;
      if (!finishing) {
         if (lives == 1) {
            if (bonusReady) {
               if ((keyState & ~lastKeyState) != 0 || timer == 0) {
                  timer = 0;
                  finishing = true;
               }
            } else {
               boolean paid = false;
               // Captured before firstTurnDone can change below, so the message picks wording by
               // the state at the start of this turn.
               boolean wasFirst = firstTurnDone;
               int raise = -1;
               int toCall = bidCoins - bet;
               boolean addOne = false;
               boolean addTwo = false;
               markSelectionDrawn();
               // Keys are edge-triggered here and in every handler: (keyState & ~lastKeyState) is
               // the set of keys pressed since the last frame.
               if ((keyState & ~lastKeyState & 3932840) != 0 && prevState == 10) {
                  dirty2 = true;
                  buttonPressed = true;
               }

               prevState = 10;
               // Keys are read only when no payment is pending.
               if (counter2 == 0) {
                  if ((keyState & ~lastKeyState & 524320) != 0) {
                     // Horizontal keys step through 1..6 and wrap at both ends.
                     if (betChoice == 1) {
                        betChoice = 6;
                     } else {
                        betChoice--;
                     }
                  }

                  if ((keyState & ~lastKeyState & 1048704) != 0) {
                     if (betChoice == 6) {
                        betChoice = 1;
                     } else {
                        betChoice++;
                     }
                  }

                  if ((keyState & ~lastKeyState & 262152) != 0) {
                     // Both vertical keys add 3 modulo 6, so they swap rows in a 2x3 grid of
                     // choices 1..6 (9 and 3 are equal mod 6). For example 3 gives 0, which is
                     // mapped to 6, and 4 gives 1.
                     betChoice = (byte)((betChoice + 9) % 6);
                     if (betChoice == 0) {
                        betChoice = 6;
                     }
                  }

                  if ((keyState & ~lastKeyState & 2097664) != 0) {
                     betChoice = (byte)((betChoice + 3) % 6);
                     if (betChoice == 0) {
                        betChoice = 6;
                     }
                  }

                  if ((keyState & ~lastKeyState & 4194368) != 0) {
                     switch (betChoice) {
                        case 1:
                           addOne = true;
                           break;
                        case 2:
                           addTwo = true;
                           break;
                        case 3:
                           raise = 10;
                           break;
                        case 4:
                           raise = 25;
                           break;
                        case 5:
                           raise = 50;
                           break;
                        case 6:
                           raise = 100;
                     }
                  }

                  if ((keyState & ~lastKeyState & 4194368) != 0) {
                     // Clears bit 128 from the recorded draw mask.
                     comboCount &= -129;
                  }

                  if (addOne) {
                     clearTextSlots();
                     // On the first action of a round where this side acted first, choice 1 passes
                     // the turn without paying.
                     if (menuState == 1 && !firstTurnDone) {
                        setTextSlot(0,
                              new StringBuffer().append(getString(1441925)).append(getString(1441906)).toString(),
                              -1);
                        firstTurnDone = true;
                        timer = 1000;
                        lives = 2;
                        dirty2 = true;
                     } else {
                        if (!tryPayChips(1, toCall)) {
                           // A failed payment leaves a pending amount in counter2: negative means
                           // a call of toCall, positive means a raise. On the next call the branch
                           // at 529 retries it instead of reading keys.
                           counter2 = -toCall;
                           enterDelay(1);
                           return;
                        }

                        if (curState == 10) {
                           setTextSlot(0, getString(1441928), -1);
                        } else {
                           setTextSlot(0, getString(1441929), -1);
                        }

                        timer = 1000;
                        finishing = true;
                     }

                     playSound(7, true, 1);
                  }

                  if (addTwo) {
                     setupMessages(1);
                  }

                  if (raise != -1) {
                     if (!tryPayChips(1, raise + toCall)) {
                        counter2 = raise;
                        enterDelay(1);
                        return;
                     }

                     paid = true;
                  }
               } else {
                  if (counter2 > 0) {
                     raise = counter2;
                     tryPayChips(1, raise + toCall);
                     paid = true;
                  } else {
                     tryPayChips(1, -counter2);
                     if (curState == 10) {
                        setTextSlot(0, getString(1441928), -1);
                     } else {
                        setTextSlot(0, getString(1441929), -1);
                     }

                     timer = 1000;
                     finishing = true;
                     playSound(7, true, 1);
                  }

                  counter2 = 0;
                  dirty2 = true;
               }

               if (paid) {
                  counter2 = 0;
                  playSound(7, true, 1);
                  if (wasFirst) {
                     setTextSlot(0,
                           new StringBuffer().append(getString(1441927)).append(" $").append(raise).append(".")
                                 .append(getString(1441906)).toString(),
                           -1);
                  } else {
                     setTextSlot(0,
                           new StringBuffer().append(getString(1441926)).append(" $").append(raise).append(".")
                                 .append(getString(1441906)).toString(),
                           -1);
                  }

                  lives = 2;
                  timer = 1500;
               }
            }
         } else {
            // The other side decides only after the current message timer has run out.
            clearSelection();
            if (timer > 0) {
               return;
            }

            dirty2 = true;
            alphaLevel = evaluateHand(dealerValues);
            int result;
            // A decision that stalled on payment is reused once, so the retry does not ask
            // decideBet again.
            if (pendingBid == -1) {
               result = decideBet(dealerValues, alphaLevel, curState == 10, bankroll, bidCoins, bet - bidCoins);
            } else {
               result = pendingBid;
               pendingBid = -1;
            }

            if (result != -1 && !firstTurnDone) {
               if (alphaLevel < 1000000) {
               }

               if (alphaLevel > 3000000) {
               }
            }

            if (result == -1) {
               setupMessages(2);
            } else if (result > 0) {
               int total = result;
               if (firstTurnDone) {
                  setTextSlot(0,
                        new StringBuffer().append(getString(1441909)).append(" $").append(total).append(".")
                              .append(getString(1441905)).toString(),
                        -1);
               } else {
                  setTextSlot(0,
                        new StringBuffer().append(getString(1441908)).append(" $").append(total).append(".")
                              .append(getString(1441905)).toString(),
                        -1);
               }

               // What is already owed is added to the raise.
               if (bet - bidCoins > 0) {
                  total += bet - bidCoins;
               }

               if (!tryPayChips(2, total)) {
                  // Only the raise part is kept, without what was owed, because the retry adds the
                  // owed amount back at 609. For example, result 25 with 10 owed tries to pay 35
                  // and stores 25.
                  pendingBid = total - (bet - bidCoins);
                  enterDelay(2);
                  return;
               }

               lives = 1;
            } else if (!firstTurnDone && menuState == 2) {
               setTextSlot(0,
                     new StringBuffer().append(getString(1441907)).append(getString(1441905)).toString(), -1);
               firstTurnDone = true;
               lives = 1;
            } else {
               int pay = 0;
               if (bet - bidCoins > 0) {
                  pay = bet - bidCoins;
               }

               if (!tryPayChips(2, pay)) {
                  // Zero makes the retry take the result == 0 path and try the owed amount again.
                  pendingBid = 0;
                  enterDelay(2);
                  return;
               }

               if (curState == 10) {
                  setTextSlot(0, getString(1441910), -1);
               } else {
                  setTextSlot(0, getString(1441911), -1);
               }

               bonusReady = true;
               timer = 2000;
               lives = 1;
            }
         }
      }

      // Once finishing is set, the hand is resolved when timer reaches 0 and the state moves to
      // 11.
      if (timer > 0) {
         clearSelection();
      } else if (finishing && timer == 0) {
         clearTextSlots();
         clearSelection();
         if (curState == 10) {
            int score = processMatch(dealerValues);
            if (score == 0) {
               setTextSlot(0, getString(1441919), -1);
            } else if (score == 1) {
               setTextSlot(0, getString(1441916), -1);
            } else {
               setTextSlot(0, new StringBuffer().append(getString(1441917)).append(score).append(getString(1441918)).toString(), -1);
            }

            dirty2 = true;
         }

         if (curState == 10) {
         }

         curState = 11;
         betChoice = 1;
         bonusReady = false;
         finishing = false;
      }
   }
 
   private void enterDealPhase() {
      firstTurnDone = false;
      firstFrame = true;
      betChoice = 1;
      // The text is set up only on the first frame after state 4 (prevState is then cleared). With
      // menuState 2, the move to state 10 waits 2000 ms; otherwise it happens at once.
      if (prevState == 4) {
         if (menuState == 2) {
            setTextSlot(0, getString(1441903), -1);
            timer = 2000;
         } else {
            setTextSlot(0, getString(1441904), -1);
            curState = 10;
         }

         prevState = 0;
      } else if (timer == 0) {
         curState = 10;
      }

      resetAi(9);
   }
 
   private void enterSettle() {
      firstTurnDone = false;
      finishing = false;
      betChoice = 1;
      // Same entry pattern as enterDealPhase, coming from state 3 and leading to state 13.
      if (prevState == 3) {
         curSubState = 705;
         if (menuState == 2) {
            setTextSlot(0, getString(1441903), -1);
            timer = 2000;
         } else {
            setTextSlot(0, getString(1441904), -1);
            curState = 13;
         }

         prevState = 0;
      } else if (timer == 0) {
         curState = 13;
      }

      resetAi(12);
   }
 
   private void startScoring() {
      // Scoring starts only once playTurn has moved the state to 11. Both hands are sorted before
      // they are evaluated.
      playTurn();
      if (curState == 11) {
         sortByRank(playerCards);
         sortByRank(dealerValues);
         bestScore2 = evaluateHand(playerCards);
         alphaLevel = evaluateHand(dealerValues);
         clearTextSlots();
         setTextSlot(0,
               new StringBuffer().append(getString(1441897)).append(formatMoney(alphaLevel, false)).toString(), 88);
         setTextSlot(1,
               new StringBuffer().append(getString(1441898)).append(formatMoney(bestScore2, false)).toString(), 114);
         curSubState = 73;
         markSlots(3);
         canBet = false;
         timer = 1500;
         actionDelay = 250;
         curState = 3;
         nextState = 14;
      }
   }
 
   private void toggleCard(int index) {
      if (cardFrames[index] == 1) {
         cardFrames[index] = 0;
      } else {
         cardFrames[index] = 1;
      }

      playSound(2, true, 1);
      cardsDealt2 = true;
      // Both branches go from state 3 to state 11; only the delay differs, 250 ms or 150 ms.
      if (difficultyIndex == 0) {
         actionDelay = 250;
         curState = 3;
         nextState = 11;
      } else {
         actionDelay = 150;
         curState = 3;
         nextState = 11;
      }
   }
 
   private void updateSelection() {
      if (difficultyIndex == 0) {
         curSubState = 81;
      } else {
         curSubState = 69;
      }

      clearSelection();
      if (!finishing) {
         if ((keyState & ~lastKeyState) != 0) {
            if ((keyState & ~lastKeyState & 1048704) != 0) {
               if (betChoice < 6) {
                  betChoice++;
               } else {
                  betChoice = 1;
               }
            }

            if ((keyState & ~lastKeyState & 524320) != 0) {
               if (betChoice > 1) {
                  betChoice--;
               } else {
                  betChoice = 6;
               }
            }

            if ((keyState & ~lastKeyState & 2097664) != 0) {
               betChoice = 6;
            }

            if ((keyState & ~lastKeyState & 262152) != 0 && betChoice == 6) {
               betChoice = 3;
            }

            // firstFrame skips the press that may have carried over when this screen was entered.
            if ((keyState & ~lastKeyState & 3932840) != 0 && !firstFrame) {
               dirty2 = true;
               buttonPressed = true;
            }
         }

         boolean index = false;
         if ((keyState & ~lastKeyState & 4194368) != 0) {
            // Choices 1..5 toggle the card at index 0..4; choice 6 confirms the hold selection.
            if (betChoice != 6) {
               toggleCard(betChoice - 1);
            } else {
               index = true;
            }

            dirty2 = true;
         }

         if (index) {
            clearTextSlots();
            clearSelection();
            dirty2 = true;
            finishing = true;
            timer = 1000;
            playSound(7, true, 1);
         } else {
            if (difficultyIndex == 2) {
               setTextSlot(0, getString(1441864), -1);
            }

            markSelectionDrawn();
         }
      }

      if (finishing && timer == 0) {
         dirty2 = true;
         clearSelection();

         // Every card not held (frame 0) is replaced and then marked as shown.
         for (int i = 0; i < 5; i++) {
            if (cardFrames[i] == 0) {
               playerCards[i] = drawCard();
               cardFrames[i] = 1;
            }
         }

         // The side that acted first in the round acts first again after the draw.
         lives = menuState;
         if (difficultyIndex == 0) {
            actionDelay = 250;
            curState = 3;
            nextState = 12;
         } else {
            actionDelay = 150;
            curState = 3;
            nextState = 12;
         }
      }

      firstFrame = false;
   }
 
   /**
    * The current bet moves into animTarget to be animated. delayTimer blocks input for 2000 ms of
    * the 2500 ms pause.
    */
   private void beginPause() {
      clearTextSlots();
      dirty2 = true;
      animTarget = currentBet;
      currentBet = 0;
      timer = 2500;
      delayTimer = 2000;
      playSound(ajIndex, true, 1);
   }
 
   private void updateConfirm() {
      // prevState 15 marks this state as entered, so the setup runs once.
      if (prevState != 15) {
         prevState = 15;
         if (dealerStanding) {
            beginPause();
         }
      }

      curSubState = 65;
      if (((keyState & ~lastKeyState) != 0 || timer <= 0) && delayTimer <= 0) {
         if (canBet && dealerStanding) {
            // Operator precedence makes this "key pressed || (timer out && animTarget <= 0)": a
            // key press leaves at once, while a timeout also waits for animTarget to run down to
            // zero.
            if ((keyState & ~lastKeyState) != 0 || timer <= 0 && animTarget <= 0) {
               clearTextSlots();
               animTarget = 0;
               currentBet = 0;
               curState = nextState;
               canBet = false;
               dealerStanding = false;
               return;
            }
         } else {
            // The first key or timeout starts the pause and sets canBet; a later one leaves the
            // state.
            if (!dealerStanding) {
               beginPause();
               dealerStanding = true;
            } else {
               timer = 2500;
            }

            canBet = true;
         }
      }

      if (canBet) {
         curSubState |= 1024;
      } else {
         curSubState |= 8;
      }

      if (dealerStanding) {
         // Redraws continue while the amount is still animating.
         dirty2 = animTarget > 0 || bonusTimer != animTarget;
      }
   }
 
   private void enterResult() {
      // Settlement runs only on the first frame after state 3.
      if (prevState == 3) {
         settleRound(false);
         delayTimer = 2000;
         timer = 2000;
         canBet = false;
      }

      curSubState = 73;
      prevState = 14;
      if (((keyState & ~lastKeyState) != 0 || timer <= 0) && delayTimer <= 0) {
         clearTextSlots();
         curState = 15;
      }
   }
 
   private void updateEnd() {
      curSubState = 1601;
      if (dirty) {
         // With no chips left, the session ends instead of going on.
         if (chips <= 0) {
            curSubState = 0;
            sendStartCommand();
            changeScreen(3, 14);
            return;
         }

         // The comparison message shows once; the two values are then made equal so it does not
         // repeat.
         if (bestScore2 != alphaLevel) {
            if (bestScore2 > alphaLevel) {
               setTextSlot(0, getString(1441914), -1);
            } else {
               setTextSlot(0, getString(1441915), -1);
            }

            dirty2 = true;
            bestScore2 = alphaLevel;
            timer = 2000;
            delayTimer = 2000;
         }

         // Bit 1024 is cleared, so 1601 becomes 577.
         curSubState &= -1025;
      } else {
         timer = 0;
      }

      if ((keyState & ~lastKeyState) != 0 || timer <= 0) {
         if (delayTimer <= 0) {
            dirty2 = true;
            animTarget = 0;
            clearTextSlots();
            resetCounters(1, true);
            resetCounters(2, true);
            if (dirty) {
               dirty = false;
               canBet = false;
               // A sound plays only when lives dropped, with a different one when none are left.
               if (bet2 > livesLeft) {
                  if (livesLeft == 0) {
                     playSound(3, true, 1);
                  } else {
                     playSound(4, true, 1);
                  }
               }

               bet2 = livesLeft;
               curSubState = 1;
               curState = 5;
            } else {
               saveGame();
               curSubState = 69;
               dealIndex = 0;
               curState = 8;
               comboCount = 0;
            }
         }
      }
   }
 
   private void abortRound() {
      if ((keyState & ~lastKeyState) != 0) {
         queueHead = currentTime;
         keyState = 0;
         lastKeyState = 0;
         clickState = 0;
         holdTimer = 0;
         resetCounters(2, true);
         resetCounters(1, true);
         curSubState = 1;
         comboCount = 0;
         dealIndex = 0;
         curState = 8;
         // With bet2 at 0, the game leaves to another screen; otherwise progress is saved and the
         // game stays on this screen.
         if (bet2 == 0) {
            sendStartCommand();
            advanceLevelStep();
            setScreen(1);
            changeScreen(3, 16);
         } else {
            saveGame();
            saveRecord();
         }
      }
   }
 
   public void restartGame() {
      stopSounds();
      stopSounds();
      if (difficultyIndex == 0) {
         curSubState = 65;
      } else {
         curSubState = 5;
      }

      dirty2 = true;
      fadeActive = true;
      changeScreen(2, 4);
   }
 
   private void updateLevelSelect() {
      firstFrame = true;
      curSubState |= 4096;
      if (timer == -10) {
         timer = 3000;
      }

      if ((keyState & ~lastKeyState & 40418) != 0 && allIn) {
         // bet2 cannot go below lockedFlag. At that floor, a message shows for 3000 ms unless bet2
         // is already 0.
         if (bet2 > lockedFlag) {
            bet2--;
            comboCount = 0;
            // The sound plays when bet2 drops to one below the level's cap in column 13.
            if (bet2 == levelTable[levelIndex][13] - 1) {
               playSound(3, false, 1);
            }

            // Input is cleared after a step down, so the queued press is not read again.
            queueHead = currentTime;
            keyState = 0;
            lastKeyState = 0;
            clickState = 0;
            holdTimer = 0;
            clearTextSlots();
         } else if (bet2 > 0) {
            timer = 3000;
            setTextSlot(0, getString(1441830), -1);
         }

      } else {
         if ((keyState & ~lastKeyState & 20) != 0 && allIn) {
            clearTextSlots();
            bet2++;
            // bet2 is capped at the level's column 13 value.
            if (bet2 > (byte) levelTable[levelIndex][13]) {
               bet2 = (byte) levelTable[levelIndex][13];
            }
         }

         if (allIn && labels[0] != null && timer == 0) {
            clearTextSlots();
            comboCount = 0;
         } else {
            if ((keyState & ~lastKeyState & 65536) != 0) {
               processKeys(true);
               if (allIn) {
                  stopSounds();
                  releaseLevelData();
                  returnToMenu();
                  curSubState = 0;
                  dirty2 = false;
               } else {
                  // The saved draw mask is restored. A game in progress goes to state 2; otherwise
                  // the game returns to the previous state with a forced redraw.
                  curSubState = bestScore;
                  if (inGame) {
                     curState = 2;
                     inGame = false;
                     dirty2 = false;
                     curSubState = 0;
                  } else {
                     curState = prevState;
                     forceDraw = true;
                  }
               }
            }
         }
      }
   }
}
