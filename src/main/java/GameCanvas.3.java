import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener {
	public static int score;
	private static byte[] dataBuffer;
	private static int[] cardRanks;
	private boolean started = false;
	private Sound[] soundPlayers = new Sound[8];
	public static int lastKeyState;
	public static int keyState;
	private static SpriteRenderer renderer;
	private static int boardSeed;
	private static boolean drawBackground;
	private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private static Random random;
	private static byte loadStage = -1;
	private static byte curState;
	private static byte hoverIndex = -1;
	private static byte prevState;
	private static int curSubState;
	private static int counter;
	private static int timer;
	private static int bonusBase;
	private static int attempts;
	private static boolean promptVisible;
	private static byte cols;
	private static byte highRank;
	private static byte bet2;
	private static byte lockedFlag;
	private static byte animMode;
	private static int amount;
	private static int bankroll;
	private static int level;
	private static int[] dealerValues;
	private static byte livesLeft;
	private static int timeLeft;
	private static int optionResult;
	private static int[] cardCounts = new int[10 + 1];
	private static int collapseTicks;
	private static MenuModel mainMenu;
	private static MenuModel banner;
	private static byte iconIndex = -1;
	private static boolean dirty2;
	private static byte playerIndex;
	private static int[][] levelTable;
	private static int difficultyIndex;
	private static int levelIndex;
	private static boolean gameStart;
	private static byte levelCount;
	private static byte[] bestBets = new byte[8 + 1];
	private static int[][] bestScores = new int[8][3];
	private static int[][] bestTimes = new int[8][3];
	private static int stateTimer = -1;
	private static byte flags;
	private static boolean finishing;
	private static int aiMode;
	private static byte currentLevel = (byte) 1;
	private static byte dealer;
	private static byte pageNo;
	private static int nIndex = -1;
	private static boolean menuVisible;
	private static byte holdTicks;
	private static boolean holdLocked;
	private static String eText;
	private static String[] dLabels = new String[3];
	private static int menuItemCount;
	private static boolean introDone;
	private static int aLevel = 1;
	private static MenuModel cMenu;
	private static boolean hFlag;
	private static int anIndex = -1;
	private static int alValue2;
	private static byte animFrame;
	private static boolean allIn;
	private static boolean doubledUp;
	public Graphics graphics;
	private static long animTick;
	public static int animTick2;
	private static byte screenState;

	public static final byte SOUND_ID_CLICK = 7;
	private static final byte PLAY_BUTTON_REGION_ID = 24;

	/**
	 * Returns how many cards were redealt. The category is the hand value rounded down to a
	 * multiple of 1000000, e.g. 1234567 gives 1000000 (pair).
	 */
	private int processMatch(int[] hand) {
		sortByRank(hand);
		int type = evaluateHand(hand);
		int engineCmd = type - type % 1000000;
		switch (engineCmd) {
		case 0: // high card
		case 1000000: // pair
		{
			int replaced = 0;
			int replaceIdx;
			// Tries a kicker, then a straight draw, then a single discard, each replacing one
			// card. Only if all three find nothing does it fall through to the bulk discards
			// below.
			if ((replaceIdx = findKickerIndex(hand)) != -1) {
				dealCardTo(hand, replaceIdx);
				replaced = 1;
			} else if ((replaceIdx = findStraightIndex(hand)) != -1) {
				dealCardTo(hand, replaceIdx);
				replaced = 1;
			} else if ((replaceIdx = chooseDiscard(hand)) != -1) {
				dealCardTo(hand, replaceIdx);
				replaced = 1;
			} else {
				if (engineCmd == 1000000) {
					int[] highCards = findPairDiscards(hand);
					// aiMode 1 tosses 0 to 2 of the pair discards at random instead of always 3.
					int tosses = 3; // default keep 2 cards
					if (aiMode == 1) {
						tosses = Math.abs(random.nextInt()) % 3;
					}
					for (int i = 0; i < tosses; i++) {
						dealCardTo(hand, highCards[i]);
					}
					return tosses;
				}
				if (aiMode == 0
						|| Math.abs(random.nextInt()) % 10 < levelTable[levelIndex][15]) {
					for (int i = 0; i < 5; i++) {
						// Only cards of rank below 9 are redealt, so higher cards are always kept.
						if (rankOf(hand[i]) < 9) {
							replaced++;
							dealCardTo(hand, i);
						}
					}
				}
			}
			return replaced;
		}
		case 2000000:
			dealCardTo(hand, findSingleIndex(hand));
			return 1;
		case 3000000: {
			int[] triples = findTripleDiscards(hand);
			dealCardTo(hand, triples[0]);
			dealCardTo(hand, triples[1]);
			return 2;
		}
		default:
			return 0;
		}
	}

	/**
	 * Base-13 digits with the first card lowest, e.g. ranks {2, 5} give 2 + 5 * 13 = 67.
	 */
	private int encodeBests(int[] hand) {
		int score = 0, mult = 1;
		for (int i = 0; i < hand.length; i++) {
			score += rankOf(hand[i]) * mult;
			mult *= 13;
		}
		return score;
	}

	// Base-13 encoding of the ranks with the given rank moved to the highest digit
	private int encodeBestsEx(int[] hand, int exceptRank) {
		// Example: ranks {3, 7, 3} with exceptRank 3 give 7 + 3 * 13 = 46. All cards of exceptRank
		// collapse into that one top digit.
		int score = 0, mult = 1;
		for (int i = 0; i < hand.length; i++) {
			if (rankOf(hand[i]) != exceptRank) {
				score += rankOf(hand[i]) * mult;
				mult *= 13;
			}
		}
		return score + exceptRank * mult;
	}

	private void unloadLevel(boolean keepLevelData) {
		// The screen is switched and the cursor menu released before level data, then flushed and
		// collected last.
		switchTo2();
		releaseCursor();
		if (!keepLevelData) {
			releaseLevelData();
		}
		flushGraphics();
		System.gc();
	}

	private void switchTo1() {
		setScreen(1);
	}

	private void switchTo2() {
		setScreen(2);
	}

	private void releaseLevelData() {
		if (levelTable != null) {
			for (int i = 0; i < levelCount; i++) {
				releaseAsset(levelTable[i][0]);
			}
		}
		if (mainMenu != null) {
			mainMenu.dispose();
			mainMenu = null;
			flushGraphics();
		}
		System.gc();
	}

	private void loadLayers(int mask) {
		// The cursor menu and its assets 5 and 16 are built only once while cMenu is null. Bit 0x2
		// loads asset 17, the background image.
		if ((mask & 0x1) != 0 && cMenu == null) {
			loadAsset(5);
			loadAsset(16);
			flushGraphics();
			cMenu = new MenuModel(5, 16);
			cMenu.setPosition(64, 64);
			// Start animation per level: level 1 gives 2, level 2 gives 5.
			cMenu.setAnimation(2 + (currentLevel - 1) * 3);
			cMenu.setLoop(false);
			cMenu.prepare();
		}
		if ((mask & 0x2) != 0) {
			loadAsset(17);
			flushGraphics();
		}
		System.gc();
	}

	private void releaseCursor() {
		if (cMenu != null) {
			cMenu.dispose();
			cMenu = null;
			System.gc();
		}
		// Assets 5, 16 and 17 are released even when cMenu was already null.
		releaseAsset(5);
		releaseAsset(16);
		releaseAsset(17);
		flushGraphics();
	}

	private void restartLevel() {
		stopSounds();
		stopSounds();
		playSound(SOUND_ID_CLICK, true, 1);
		releaseAsset(PLAY_BUTTON_REGION_ID);
		flushGraphics();
		unloadLevel(false);
		changeState(2, 0);
		clearSelection();
	}

	private void returnToMenu() {
		stopSounds();
		stopSounds();
		releaseLevelData();
		resetRound();
		clearSelection();
		// Puts the selection back on the level that was being played.
		currentLevel = (byte) (levelIndex + 1);
		iconIndex = -1;
		screenState = 3;
	}

	private void stepLoading() {
		switch (loadStage) {
		case 1: {
			setScreen(2);
			levelIndex = (byte) (currentLevel - 1);
			resetLevelState();
			// isFirst is true for level 1, or for the first level not yet won that follows a won
			// level.
			boolean isFirst = true;
			if (levelIndex > 0) {
				isFirst = bestBets[levelIndex] == 0
						&& bestBets[levelIndex - 1] > 0;
			}
			// A won level gets 0. The first unplayed level takes the value carried in bestBets[8].
			// Others take column 13 of the level table.
			if (bestBets[levelIndex] > 0) {
				lockedFlag = 0;
			} else if (isFirst) {
				lockedFlag = bestBets[8];
			} else {
				lockedFlag = (byte) (levelTable[levelIndex][13]);
			}
			timer = -10;
			if (lockedFlag < levelTable[levelIndex][13]) {
				setTextSlot(0, getString(1441829), -1);
			} else {
				setTextSlot(0, getString(1441830), -1);
			}
			loadStage = 2;
			break;
		}
		case 6:
			bet2 = (byte) (levelTable[levelIndex][13]);
			screenState = 7;
			curSubState = 513;
			dirty2 = true;
			counter = 0;
			prevState = 3;
			// Stage 6 returns before the animation step, so loadStage is not advanced past it.
			return;
		default:
			break;
		}
		playCardAnimation(loadStage);
		++loadStage;
	}

	private void stepSequence() {
		animTick2 = 0;
		switch (pageNo) {
		case 0:
			resetAssets();
			releaseResources();
			clearSelection();
			showGameMenu();
			playCardAnimation(0);
			break;
		case 1:
			playCardAnimation(1);
			loadAsset(PLAY_BUTTON_REGION_ID);
			flushGraphics();
			break;
		case 3:
			playCardAnimation(2);
			loadLayers(1);
			break;
		case 4:
			playCardAnimation(3);
			loadLayers(2);
			break;
		case 5:
			playCardAnimation(5);
			switchTo1();
			break;
		case 6:
			doubledUp = false;
			alValue2 = -1;
			aLevel = -2;
			screenState = 5;
			pageNo = 0;
			animFrame = 0;
			redrawBackground();
			break;
		default:
			break;
		}
		// Case 6 sets screenState 5 and resets pageNo, so the increment must be skipped there.
		// Page 2 has no case and only advances.
		if (screenState != 5) {
			++pageNo;
		}
	}

	private void handleGameInput() {
		drawLockedHint();
		// keyState & ~lastKeyState keeps only keys newly pressed this frame, so holding a key acts
		// once.
		if ((keyState & ~lastKeyState) != 0) {
			boolean isPressed = true;
			if ((keyState & ~lastKeyState & 0xc0028) != 0) {
				// previous level
				dealer = currentLevel;
				currentLevel--;
				if (currentLevel <= 0) {
					isPressed = false;
					currentLevel = 1;
				}
				if (dealer != currentLevel) {
					// Animation ids differ by direction: going back uses 3 + new level * 3, going
					// forward uses 1 + (new level - 1) * 3.
					cMenu.setAnimation(3 + currentLevel * 3);
					screenState = 5;
				}
			} else if ((keyState & ~lastKeyState & 0x300280) != 0) {
				// next level
				dealer = currentLevel;
				currentLevel++;
				if (currentLevel > levelCount) {
					isPressed = false;
					currentLevel = levelCount;
				}
				if (dealer != currentLevel) {
					cMenu.setAnimation(1 + (currentLevel - 1) * 3);
					screenState = 5;
				}
			} else if ((keyState & ~lastKeyState & 0x408040) != 0) {
				// A level can be entered in allIn mode, as level 1, or once the level before it
				// has a nonzero best bet.
				if (allIn || currentLevel == 1 || bestBets[currentLevel - 2] > 0) {
					releaseCursor();
					if (!allIn) {
						screenState = 8;
					} else {
						loadStage = 0;
						screenState = 6;
					}
					menuVisible = false;
					dealer = 0;
					clearSelection();
					return;
				}
			} else {
				if ((keyState & ~lastKeyState & 0x10000) != 0) {
					restartLevel();
					return;
				}
				isPressed = false;
			}
			// The click plays only when the level actually changed or a valid key was handled.
			if (isPressed) {
				playSound(SOUND_ID_CLICK, true, 1);
			}
		} else {
			drawLevelInfo(currentLevel - 1);
		}
	}

	private void confirmSelection() {
		cMenu.tick(false);
		MenuModel.paintAll(null);
		if (cMenu.isAnimationDone()) {
			screenState = 4;
		}
		redrawBackground();
	}

	private void advanceSetup() {
		levelIndex = (byte) (currentLevel - 1);
		switch (pageNo) {
		case 1:
			setColor(Integer.MAX_VALUE);
			break;
		case 2:
			// Page 2 jumps to 6 after the increment, so animations 2 to 4 are skipped and setup
			// finishes.
			pageNo = 5;
			break;
		default:
			break;
		}
		++pageNo;
		// Pages 1 to 5 play animation pageNo - 1, e.g. page 1 plays animation 0.
		if (pageNo <= 5) {
			playCardAnimation(pageNo - 1);
			return;
		}
		pageNo = 0;
		// Unbeaten levels start the text pager at page 0. Beaten ones go straight to page 2.
		if (bestBets[levelIndex] == 0) {
			nIndex = 0;
		} else {
			nIndex = 2;
		}
		screenState = 9;
		introDone = false;
		drawLevelStats();
		playSound(3, true, 1);
	}

	private void handleResultInput() {
		if ((keyState & ~lastKeyState) != 0) {
			// The first key after the intro only reveals the help text, unless it is the back key.
			if (!introDone) {
				if ((keyState & ~lastKeyState & 0x10000) != 0) {
					returnToMenu();
					return;
				}
				introDone = true;
				drawLevelStats();
				drawHelpText();
				return;
			}
			if (!updateHoldRepeat()) {
				if ((keyState & ~lastKeyState & 0x10000) != 0) {
					returnToMenu();
					return;
				}
				switch (nIndex) {
				case 0:
					nIndex = 1;
					break;
				case 1:
				case 2:
					screenState = 10;
					return;
				default:
					break;
				}
			}
			drawLevelStats();
			drawHelpText();
		}
	}

	private void showResultMenu() {
		boolean easy = bestBets[0] > 0;
		// The second option unlocks when the first level is won, the third when the middle level
		// is won, e.g. levelCount 8 checks index 4.
		boolean normal = bestBets[levelCount >> 1] > 0;

		eText = getString(1441813);
		nIndex = 2;
		dLabels[0] = getString(1441842);
		menuItemCount = 1;
		if (easy) {
			dLabels[1] = getString(1441843);
			++menuItemCount;
		} else {
			dLabels[1] = getString(1441845);
		}
		if (normal) {
			dLabels[2] = getString(1441844);
			++menuItemCount;
		} else {
			dLabels[2] = getString(1441845);
		}
		drawLevelStats();
		drawOptionMenu();
		screenState = 11;
	}

	private void handleMenuInput() {
		if ((keyState & ~lastKeyState) != 0) {
			if ((keyState & ~lastKeyState & 0x10000) != 0) {
				returnToMenu();
				return;
			}
			if ((keyState & ~lastKeyState & 0x300280) != 0) {
				// Selection wraps modulo menuItemCount, so only the first menuItemCount rows can
				// be chosen.
				dealer = (byte) ((dealer + 1) % menuItemCount);
			} else if ((keyState & ~lastKeyState & 0xc0028) != 0) {
				// Adding menuItemCount - 1 steps back without going negative, e.g. count 3 and
				// dealer 0 gives 2.
				dealer = (byte) ((dealer + (menuItemCount - 1))
						% menuItemCount);
			} else if ((keyState & ~lastKeyState & 0x408040) != 0) {
				stopSounds();
				stopSounds();
				difficultyIndex = (byte) (0 + dealer);
				// true keeps the level table loaded for the chosen difficulty.
				unloadLevel(true);
				changeState(3, 0);
				return;
			}
			drawLevelStats();
		}
		drawOptionMenu();
	}

	private boolean updateHoldRepeat() {
		boolean isPressed = false;
		// Left lowers holdTicks to no less than 0. Right raises it unless holdLocked. Any other
		// input resets it to 0.
		if ((keyState & ~lastKeyState & 0xc0028) != 0) {
			isPressed = true;
			if (holdTicks > 0) {
				holdTicks--;
			}
		} else if ((keyState & ~lastKeyState & 0x300280) != 0) {
			isPressed = true;
			if (!holdLocked) {
				holdTicks++;
			}
		}
		if (!isPressed) {
			holdTicks = 0;
		}
		return isPressed;
	}

	private void drawLevelInfo(int index) {
		boolean blink = (animTick2 % 20) < 10;
		aLevel = 1;
		// Bits 2 and 4 of aLevel are read by drawBlink as the previous and next arrow flags.
		if (index > 0) {
			aLevel |= 2;
		} else {
			aLevel |= 0xfffffffd;
		}
		if (index < (levelCount - 1)) {
			aLevel |= 4;
		} else {
			aLevel |= 0xfffffffb;
		}
		String title = "_1" + getString(levelTable[index][21]);
		int lineH = 13;
		graphics.setClip(0, 0, 128, lineH);
		graphics.setColor(1648847);
		graphics.fillRect(0, 0, 128, lineH);
		graphics.setColor(2500695);
		graphics.fillRect(1, 1, 126, lineH - 2);
		if (allIn) {
			title = "_1" + getString(1441841) + "_0 - " + title;
		}
		drawCentered(title, 64, 2, 0);
		drawSoftKeys(8, 10);
	}

	private void redrawBackground() {
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(14607333);
		graphics.fillRect(0, 0, 128, 128);
		graphics.drawImage(getImage(17), 0, 13, Graphics.TOP | Graphics.LEFT);
		MenuModel.paintAll(graphics);
		drawLevelInfo(currentLevel - 1);
	}

	private void drawLockedHint() {
		if (!allIn && currentLevel != 1
				&& bestBets[currentLevel - 2] <= 0) {
			int tw = measureText(getString(1441846));
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			// The outer box is 2 * tw + 2 wide, centred on x 64, with a 1 pixel border around the
			// white box.
			graphics.fillRoundRect(64 - tw - 1, 50,
					(tw << 1) + 2, 29, 6, 6);
			graphics.setColor(16777215);
			graphics.fillRoundRect(64 - tw, 51, (tw << 1), 27,
					5, 5);
			drawCentered(
					getString(1441846),
					64, 60,
					animTick % 660L < 330L ? 0 : 1);
		}
	}

	private void drawLevelStats() {
		drawBackground = false;
		// animMode holds bet2 while the level's column 13 value is drawn, then bet2 is restored.
		animMode = bet2;
		bet2 = (byte) (levelTable[currentLevel - 1][13]);
		curState = -1;
		redrawScreen();
		bet2 = animMode;
		// Makes the next drawOptionMenu clear its area first.
		hFlag = true;
		int y = 2;
		drawCentered(
				"_1" + getString(levelTable[currentLevel - 1][21]),
				34, y, 0);
		y += 11;
		drawCentered("_1" + levelTable[currentLevel - 1][14] + " "
				+ getString(1441850), 34, y, 0);
		y += 11;
		drawCentered("_1" + getString(1441851), 34, 2 + y, 0);
		y += 11;
		// Twice an icon width, so the 4 icons are centred on x 34.
		int xx = (SpriteRenderer.frameWidth(1, 6) << 1);
		for (int i = 0; i < 4; ++i) {
			int icon;
			if (i < levelTable[currentLevel - 1][18]) {
				icon = 6;
			} else {
				icon = 7;
			}
			SpriteRenderer.drawFrame(1, icon, 34 - xx + i * SpriteRenderer.frameWidth(1, 6), y, 0, graphics);
		}
		y += 22;
		if (!introDone) {
			drawText("_1" + getString(1441852), 1, y, 0);
			y += 11;
			int offsetX = 0;
			// offsetX is the widest label, so all three values line up in one column.
			for (int i = 0; i < 3; ++i) {
				int len = measureText(getString(1441847 + i)
						+ " : ");
				if (offsetX < len) {
					offsetX = len;
				}
			}
			for (int i = 0; i < 3; ++i) {
				drawText("_1" + getString(1441847 + i) + " : ", 1,
						y, 0);
				drawText("_1" + bestScores[currentLevel - 1][i] + "$",
						offsetX + 1, y, 0);
				y += 11;
			}
			drawSoftKeys(14, 10);
		}
	}

	private void drawHelpText() {
		int str = 0;
		switch (nIndex) {
		case 0:
			str = levelTable[currentLevel - 1][23];
			break;
		case 1:
			str = levelTable[currentLevel - 1][24];
			break;
		case 2:
			str = levelTable[currentLevel - 1][27];
			break;
		default:
			break;
		}
		int y = 66;
		graphics.setClip(0, 0, 128, 128);
		fillRect(0, y, 128, 128 - y);
		drawWrappedText(getString(str), y, 128, 128 - y, 0);
		drawSoftKeys(14, 10);
	}

	private void drawOptionMenu() {
		int maxW = 0;
		int sy = 0;
		int y = 73;
		if (hFlag) {
			hFlag = false;
			fillRect(0, y - 2, 128, 128 - y + 2);
		}
		drawCentered(eText, 64, y, 0);
		y += 11;
		for (int i = 0; i < 3; ++i) {
			String str = dLabels[i];
			if (dealer == i) {
				if ((animTick % 660L) < 330L) {
					str = "_1" + dLabels[i];
				}
				sy = y;
			}
			int w = drawCentered(str, 64, y, 0);
			if (w > maxW) {
				maxW = w;
			}
			y += 11;
		}
		// sy stays 0 if dealer is outside 0 to 2.
		drawSelectorAt(64 - (maxW >> 1), sy, false);
		markSelectionDrawn();
		drawSoftKeys(8, 10);
	}

	private void drawBlink(Graphics g) {
		// Outside states 4 and 5 the arrow flags are reset to 1, so no arrows draw.
		if (aLevel == 1 || (screenState != 4 && screenState != 5)) {
			aLevel = 1;
		} else {
			boolean blink = (animTick2 % 20) < 10;
			int th = SpriteRenderer.frameHeight(1, 4);
			if ((aLevel & 2) != 0) {
				if (blink) {
					SpriteRenderer.drawFrame(1, 4, 22, 128 - th - 2,
									0, g);
				}
			}
			if ((aLevel & 4) != 0) {
				if (blink) {
					SpriteRenderer.drawFrame(1, 3, 37, 128 - th - 2,
									0, g);
				}
			}
			// On the off half of the blink the arrow area is painted over with the background
			// colour.
			if (!blink) {
				g.setClip(0, 0, 128, 128);
				g.setColor(14607333);
				g.fillRect(22, 128 - th - 2, (SpriteRenderer.frameHeight(1, 3) - 22) + 37, th);
			}
		}
	}

	private void loadLevelTable() {
		levelTable = (int[][]) null;
		loadAsset(34);
		flushGraphics();
		byte[] data = getBytesResource(34);
		int index = 0;
		// Layout after the count byte, 41 bytes per level: 3 ints, 2 bytes into columns 4 and 5, 2
		// ints, 11 bytes into columns 8 to 18, then 2 ints. Column 3 is not read.
		levelCount = data[index++];
		levelTable = new int[levelCount][29];
		for (int i = 0; i < levelCount; ++i) {
			levelTable[i][0] = readInt(data, index);
			index += 4;
			levelTable[i][1] = readInt(data, index);
			index += 4;
			levelTable[i][2] = readInt(data, index);
			index += 4;
			levelTable[i][4] = data[index++] & 0xff;
			levelTable[i][5] = data[index++] & 0xff;
			levelTable[i][6] = readInt(data, index);
			index += 4;
			levelTable[i][7] = readInt(data, index);
			index += 4;
			levelTable[i][8] = data[index++] & 0xff;
			levelTable[i][9] = data[index++] & 0xff;
			levelTable[i][10] = data[index++] & 0xff;
			levelTable[i][11] = data[index++] & 0xff;
			levelTable[i][12] = data[index++] & 0xff;
			levelTable[i][13] = data[index++] & 0xff;
			levelTable[i][14] = data[index++] & 0xff;
			levelTable[i][15] = data[index++] & 0xff;
			levelTable[i][16] = data[index++] & 0xff;
			levelTable[i][17] = data[index++] & 0xff;
			levelTable[i][18] = data[index++] & 0xff;
			levelTable[i][19] = readInt(data, index);
			index += 4;
			levelTable[i][20] = readInt(data, index);
			index += 4;
			// text ids for this level
			levelTable[i][21] = 1572864 + i;
			levelTable[i][22] = 1572867 + i;
			levelTable[i][23] = 1572870 + i;
			levelTable[i][24] = 1572873 + i;
			levelTable[i][25] = 1572876 + i;
			levelTable[i][26] = 1572879 + i;
			levelTable[i][27] = 1572882 + i;
		}
		releaseAsset(34);
		if (hasSavedRecord(3)) {
			bestBets = readRecord(3);
		} else {
			for (int i = 0; i < 8; ++i) {
				bestBets[i] = 0;
			}
			// Without a saved record, no level is won, and the carried value starts at the first
			// level's column 13.
			bestBets[8] = (byte) (levelTable[0][13]);
		}
		if (hasSavedRecord(2)) {
			byte[] data1 = readRecord(2);
			int idx = 0;
			// Record 2 holds 8 levels times 3 pairs of score and time ints, 192 bytes in all.
			for (int i = 0; i < 8; ++i) {
				for (int j = 0; j < 3; ++j) {
					bestScores[i][j] = readInt(data1, idx);
					idx += 4;
					bestTimes[i][j] = readInt(data1, idx);
					idx += 4;
				}
			}
		} else {
			for (int i = 0; i < 8; ++i) {
				for (int j = 0; j < 3; ++j) {
					bestScores[i][j] = 0;
					bestTimes[i][j] = 0;
				}
			}
		}
	}
}
