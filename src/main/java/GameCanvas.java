/*
 * Runs a set of card games on a full-screen Nokia canvas: a five-card draw game against a computer
 * opponent, blackjack and video poker, together with the title menu, level selection, help and
 * about pages. The constructor starts a thread that calls repaint about every 66 ms. Each paint
 * reads the queued keys, then advances the state machine chosen by drawMode (1 loading, 2 menus, 3
 * game, 6 about, 7 help) and its screenState; during play, tick also runs the curState table of
 * the current gameType, and the frame is then drawn. Resources are numbered ids packed into eight
 * resource files. loadAsset and releaseAsset only mark which ids are wanted, and flushAssets frees
 * and reads them in one pass, so getImage, getString and getBytesResource return data only after a
 * flush. Almost all state lives in static fields shared by these methods, and progress, scores,
 * the music setting and a saved game are kept in records 1, 2, 3 and 5 of one record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop started by the constructor, and SoundListener lets the Nokia
 * Sound objects report their play state back through soundStateChanged.
 */
public class GameCanvas extends FullCanvas implements Runnable, SoundListener
{
	// Resource loader state: 1 idle, 2 changes pending, 3 releasing, 4 loading
	public static int status;
	
	/**
	 * Set by playSound and soundStateChanged to follow whether a sound is currently playing.
	 */
	private boolean playingSound = false;
	/**
	 * One Sound per sound key 0–7, indexed by the key rather than the resource id, and created the
	 * first time that key is played.
	 */
	private Sound[] sounds = new Sound[8];

	/**
	 * keyState as it was before this frame's events. Every handler tests keyState & ~lastKeyState
	 * to find the keys that went down this frame.
	 */
	public static int lastKeyState;
	/**
	 * Bit set of the keys currently held, using the bits that keyToBit returns. processKeys
	 * updates it once per frame.
	 */
	public static int keyState;
	/**
	 * Read index of the 16-slot keyQueue ring; queueTail is the write index. Setting queueHead =
	 * queueTail drops every pending event, which many handlers do to swallow input.
	 */
	public static int queueHead;
	public static int queueTail;
	/**
	 * Digit value of the last key (key code minus 48), cleared to -1 on a release.
	 */
	public static int lastDigit;
	/**
	 * Milliseconds the current keys have been held; processKeys fires a repeat at 400.
	 */
	public static int holdTimer;
	
	/**
	 * Each entry holds a key bit in its low bits and the pressed flag in bit 31.
	 */
	public static int[] keyQueue = new int[16];
	private static GraphicsUtil renderer;
	private static int textColor;
	public int[] colors = new int[6];
	private static byte lineStep;
	/**
	 * Scanning cursor of nextToken. Callers set it to 0 to restart at the beginning of a text, and
	 * nextToken sets it to -1 after the last token.
	 */
	private static int tokenEnd;
	private static int tokenStart;
	/**
	 * When set, drawText draws no shadow and measureText adds no extra shadow pixel.
	 */
	private static boolean noTextShadow;
	
	private static Object[] resourceCache;
	private static byte[] resourceFlags;
	private static int[] groupCounts;
	private static Font smallFont = Font.getFont(0, 0, 8);

	/**
	 * Colour scheme last applied by setScreen, so repeated calls with the same screen do nothing.
	 */
	private static int currentScreen = GameCanvas.SCREENINIT;
	private static Random random;
	private static String statusText;
	/**
	 * Step counter shared by the loading sequences (updateLoading, updateMenuLoading,
	 * stepLoading); each frame performs one step.
	 */
	private static byte loadStage = -1;

	/**
	 * Set by openInGameMenu so that tick restores prevState and savedDrawMask when play resumes.
	 */
	private static boolean resumePending;
	/**
	 * Marks a pause started from the in-game menu, so that leaving the pause returns to the menu
	 * rather than to the game.
	 */
	private static boolean pausedFromMenu;
	
	/**
	 * State of the current game inside tick's per-game table. nextState is where the wait states 0
	 * and 3 lead, and prevState is the state play came from or will return to.
	 */
	private static byte curState;
	private static byte hoverIndex = -1;
	private static byte nextState;
	private static byte prevState;
	/**
	 * Bit mask of the panels to draw this frame, read by render and the per-game draw routines.
	 */
	private static int drawMask;
	/**
	 * Copy of drawMask after the last draw. A difference from drawMask, or 0, makes the section
	 * routines redraw.
	 */
	private static int drawnMask;
	/**
	 * drawMask saved on pause or menu entry and put back on resume.
	 */
	private static int savedDrawMask;
	/**
	 * Countdown in milliseconds, decreased by frameDelta in updateState and clamped at 0. Several
	 * states wait for it to reach 0.
	 */
	private static int timer;
	/**
	 * Value loaded into timer when applyPendingState moves on.
	 */
	private static int stateTimer;
	/**
	 * Milliseconds without input, counted by updateTimers.
	 */
	private static int idleTime;
	private static int idleHintClock = -1;
	private static int idleHintOn;
	
	/**
	 * Milliseconds until the next card is revealed or dealt.
	 */
	private static int dealDelay;
	/**
	 * Number of cards revealed or dealt so far in the current deal.
	 */
	private static byte dealIndex;
	private static boolean opponentCalled;
	private static boolean finishing;
	/**
	 * Side that opens the betting this round, 1 the player and 2 the opponent. actingSide is the
	 * side whose turn it is.
	 */
	private static byte openingSide;
	private static byte actingSide;
	
	private static boolean firstTurnDone;
	private static boolean canBet;
	
	/**
	 * The pot: everything staked this round.
	 */
	private static int currentBet;
	private static int shownBet;
	/**
	 * Milliseconds until drawStatusBar moves the next slice of the pot.
	 */
	private static int transferTimer;
	/**
	 * Where the pot goes during payout: bit 1 to chips (player), bit 2 to bank (opponent).
	 */
	private static byte transferMode;
	/**
	 * Animated copies of chips and bank while the pot moves. A value of 0 means the real figure is
	 * shown.
	 */
	private static int shownChips;
	private static int shownBank;
	private static int transferAmount;
	/**
	 * The opponent's remaining credits, capped by column 13 of the level row. The opponent's
	 * picture frame is derived from how many have been lost.
	 */
	private static byte opponentCredits;
	/**
	 * Lowest value the player may set opponentCredits to on the free-play credit screen.
	 */
	private static byte minCredits;
	/**
	 * Working copy of opponentCredits during a round; settleBet spends and regains credits here,
	 * and updateEnd copies the result back.
	 */
	private static byte livesLeft;
	/**
	 * The opponent's money. A loan adds 100 + loanCount * 50 + loanBase to it.
	 */
	private static int bank;
	/**
	 * Number of loans the opponent currently holds; raises the cost of the next loan by 50 each.
	 */
	private static int loanCount;
	/**
	 * Total the opponent has put in this round; bet is the player's total. Their difference is
	 * what one side owes the other.
	 */
	private static int opponentBet;
	/**
	 * Opponent bet waiting to be retried after a failed payment, or -1 when there is none.
	 */
	private static int pendingBid;
	private static int dealerScore;
	private static int bankAdvances;
	/**
	 * Opponent's hand in game 0 and dealer's hand in blackjack; it holds 11 entries in blackjack
	 * and 5 otherwise.
	 */
	private static int[] dealerValues;
	/**
	 * Per slot, the face state last drawn; dealerSlots holds the state wanted (1 face up, 0 empty
	 * or down). drawSlotList draws only slots whose two values differ.
	 */
	private static int[] dealerSlotsDrawn = new int[11];
	private static int[] dealerSlots = new int[11];
	
	/**
	 * Advances granted this round: bit 1 chips, bit 2 bank, bit 4 granted at the start of the
	 * round by tryStartGame. settleBet takes them back.
	 */
	private static byte advanceFlags;
	private static boolean creditsChanged;
	private static boolean roundFolded;
	/**
	 * The player's money. chips starts at 300 each game.
	 */
	private static int chips;
	/**
	 * Total the player has put in this round.
	 */
	private static int bet;
	private static int pendingPlayerBid;
	private static int playerScore;
	private static int chipAdvances;
	private static int[] playerCards;
	private static int[] playerSlotsDrawn = new int[11];
	private static int[] playerSlots = new int[11];
	/**
	 * betChoice at the last button draw; a difference makes the buttons redraw.
	 */
	private static byte drawnChoice;
	/**
	 * Selected button or card, numbered from 1. What the numbers mean depends on the current
	 * state.
	 */
	private static byte betChoice;
	/**
	 * Horizontal space between 16-pixel card slots.
	 */
	private static int cardGap;
	private static boolean redrawCards;
	private static MenuModel opponentPicture;
	private static String currentText = "";
	public static boolean fullScreen = false;
	private static String titleText;
	/**
	 * Opponent picture frame drawn into the back buffer, or -1 to force the background to be
	 * rebuilt.
	 */
	private static byte opponentFrame = -1;
	private static byte dialogState;
	private static int actionDelay;
	/**
	 * Up to three speech-bubble texts. labelYs holds their y positions, where a negative y uses
	 * the level's anchored bubble.
	 */
	private static String[] labels = new String[3];
	private static int[] labelYs = new int[3];
	private static boolean redrawPending;
	private static int fillColor = -1;
	/**
	 * Up to three result message lines drawn by render under bit 1024.
	 */
	private static String[] messageLines = new String[3];
	private static byte lineCount;
	
	/**
	 * One row of 29 int columns per level, filled by loadLevelTable.
	 */
	private static int[][] levelTable;
	private static int gameType;
	private static int levelIndex;
	private static boolean newBestScore;
	
	private static boolean levelUnlocked;
	private static boolean firstBonusUnlocked;
	private static boolean secondBonusUnlocked;
	private static byte gameMode;
	private static byte levelCount;
	/**
	 * Entries 0–7 count wins per level, stopping at 2. Entry 8 is the credit floor carried to the
	 * next unplayed level. The array is saved whole as record 3.
	 */
	private static byte[] levelProgress = new byte[9];
	/**
	 * Best result per level and game (3 games), saved in record 2.
	 */
	private static int[][] levelScores = new int[8][3];
	/**
	 * Second score per level and game, stored in record 2 next to each best result.
	 */
	private static int[][] maxScores = new int[8][3];
	private static int roundNumber = 1;
	private static int selectorX;
	private static int selectorY;
	private static boolean shuffleSoundPlayed;
	private static boolean selectorVisible;
	private static String hintText;
	private static int hintIndex = -1;
	private static int hintKind = -1;
	private static boolean promptVisible;
	private static long clockStamp = -1L;
	private static boolean clockRunning;
	private static int selectedCard = -1;
	private static int highlightedCard = -1;
	private static int loanBase;
	private static boolean showRankMarker;
	private static boolean forceDraw;
	private static String unlockText;
	/**
	 * Card ids still in the deck occupy the first cardsLeft entries.
	 */
	private static byte[] deck = new byte[52];
	private static int cardsLeft;
	private static byte lowestcard;
	private static byte highestcard;
	/**
	 * Count per rank and per suit from the last hand evaluation, read by the discard helpers.
	 */
	private static byte[] numberOfCards = new byte[13];
	private static byte[] numberOfSuits = new byte[4];
	/**
	 * AI round plan: aiPlanReady says whether the targets have been computed, aiMode is -1 (not
	 * drawn yet), 0 or 1, and actionsTaken counts calls against aiMaxRaises.
	 */
	private static boolean aiPlanReady;
	private static int aiMode;
	private static int aiFoldChance;
	private static int aiTargetBet;
	private static int aiMaxRaises;
	private static int actionsTaken;
	/**
	 * Selected level on the selection screen, 1-based; levelIndex is its 0-based index.
	 */
	private static byte currentLevel = 1;
	private static byte gameChoice;
	private static byte setupStep;
	private static int levelTextPage = -1;
	private static boolean menuVisible;
	private static byte textScrollLine;
	private static boolean textEndShown;
	private static String gameMenuTitle;
	private static String[] gameMenuLabels = new String[3];
	private static int menuItemCount;
	private static boolean introDone;
	/**
	 * 1 means no arrows. Bits 2 and 4 turn on the previous and next arrows while level selection
	 * is shown.
	 */
	private static int levelArrowFlags = 1;
	private static MenuModel levelSelectAnim;
	private static boolean clearOptionArea;
	private static boolean firstFrame = true;
	private static boolean payoutStarted = false;
	private static int delayTimer;
	private static byte dealerCardCount;
	private static byte playerCardCount;
	private static boolean blackjackPush;
	private static boolean sideBet;
	private static byte lastBetChoice = 1;
	private static byte maxBetChoice;
	private byte[] handSlots = new byte[5];
	/**
	 * Labels and action codes of the current menu, filled by addMenuItem.
	 */
	private static String[] menuLabels = new String[10];
	private static byte[] menuActions = new byte[10];
	private static byte menuCount;
	private static int selectedItem = 0;
	private static int lastMenuSelection;
	/**
	 * Item to select when the menu is next handled, or -1.
	 */
	private static int savedItem = -1;
	private static int selectedAction;
	private static byte animFrame;
	private static byte animDirection;
	private static int helpPage;
	private static int lastHelpPage = -1;
	private static int helpLine = -1;
	private static int creditsLine = -1;
	private static int zoomLevel;
	private static boolean fullRedraw = true;
	private static String versionText;
	private static boolean helpFromGame;
	private static boolean freePlay;
	private static int questionId;
	private static boolean recordRedraw = true;
	private static boolean isQuickGame;
	private static int comboStep;
	public int drawOffsetY = 0;
	
	public boolean menuDirty = true;
	
	private static boolean running = true;
	
	private static boolean started;
	private static boolean musicOn;
	public Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Image backBuffer;
	public static Graphics backBufferGraphics;
	public static boolean buttonPressed;
	public static boolean redrawTopOnly;
	/**
	 * Set during paint. The frame loop reads it from its own thread, hence volatile.
	 */
	private static volatile boolean painting;
	
	private static long frameTime;
	private static long lastFrameTime;
	/**
	 * Milliseconds between the last two paints; drives every countdown.
	 */
	private static int frameDelta;
	
	public static int frameCount;
	
	private static Font titleFont = Font.getFont(32, 1, 16);
	private static boolean forceRedraw;
	
	/**
	 * Top-level mode: 1 loading, 2 menus, 3 game, 6 about, 7 help.
	 */
	private static byte drawMode = 0;
	private static byte prevDrawMode;
	private static byte returnState;
	private static byte screenState;

	/**
	 * Screen ids for setScreen, which only picks the colour pair 1 scheme.
	 */
	private static final int SCREENINIT = -1;
	private static final int SCREENPLAY = 0;
	private static final int SCREENSPLASH = 1;
	private static final int SCREENMAINMENU = 2;

	public static final byte SOUND_ID_CLICK = 7;
	private static final byte LEVEL_STRINGS_ID = 24;
	/**
	 * Sound key played when the pot is paid out, chosen by settleBet.
	 */
	private static int resultSound = -1;

	
	/**
	 * An id that has not been loaded and flushed gives null, because the cache array starts empty.
	 */
	public static byte[] getBytesResource(int id)
	{
		return (byte[]) resourceCache[id];
	}

	public static Image getImage(int id)
	{
		return (Image) resourceCache[id];
	}

	// The high 16 bits select the string table, the low 16 bits the entry
	public static String getString(int id)
	{
		// For example, 1441801 is 22 << 16 plus 9, so it names entry 9 of string table 22, which
		// updateLoading loads first.
		return ((String[]) resourceCache[id >>> 16])[id & 0xffff];
	}
	
	// Returns the resource file group that holds the given resource id
	private static int groupOf(int value)
	{
		// Subtracts group sizes until the remainder goes negative. For id 8, 8 − 7 = 1 is still
		// non-negative and 1 − 3 = −2 stops, so the result is group 1. Ids must lie in 0–34.
		int index = -1;
		do
		{
			index++;
			value -= groupCounts[index];
		}
		while (value >= 0);
		return index;
	}
	
	// Reads a big-endian variable-length integer, 7 bits per byte
	private static int readVarInt(DataInputStream stream)
	{
		// Each byte adds its low seven bits, and a negative byte (top bit set) means another byte
		// follows. The bytes 0x81 0x05 give (1 << 7) | 5 = 133. A read failure ends the loop and
		// returns the bits gathered so far.
		int result = 0;
		try
		{
			byte readByte;
			do
			{
				readByte = stream.readByte();
				result = result << 7 | readByte & 0x7f;
			} while (readByte < 0);
		}
		catch (Exception ignored)
		{
		}
		return result;
	}
	
	private static int varIntSize(int value)
	{
		// Number of bytes readVarInt would consume for this value, so callers can subtract it from
		// an entry length: 133 needs 2, and 0 still needs 1 because the loop runs once.
		int size = 0;
		do
		{
			size++;
			value >>>= 7;
		} while (value > 0);
		return size;
	}
	
	private static int writeInt(byte[] buf, int pos, int value)
	{
		// Stores the value high byte first. The fixed return of 4 lets callers chain positions as
		// pos + writeInt(...).
		buf[pos++] = (byte) (value >>> 24);
		buf[pos++] = (byte) (value >>> 16);
		buf[pos++] = (byte) (value >>> 8);
		buf[pos] = (byte) value;
		return 4;
	}

	
	public static void initTables()
	{
		status = 1;
		// resourceFlags keeps flags per id: 1 means wanted and 2 means resident. groupCounts holds the
		// group sizes in 0–7, pending loads per group in 8–15 and pending releases per group in
		// 16–23. The sizes sum to 35, the number of ids.
		resourceCache = new Object[35];
		resourceFlags = new byte[35];
		groupCounts = new int[24];
		// Group g holds the next groupCounts[g] ids: group 0 ids 0–6, 1 ids 7–9, 2 ids 10–11, 3
		// ids 12–13, 4 ids 14–15, 5 ids 16–19, 6 ids 20–21 and 7 ids 22–34. Each group is one
		// resource file.
		groupCounts[0] = 7;
		groupCounts[1] = 3;
		groupCounts[2] = 2;
		groupCounts[3] = 2;
		groupCounts[4] = 2;
		groupCounts[5] = 4;
		groupCounts[6] = 2;
		groupCounts[7] = 13;
	}

	public static void loadAsset(int id)
	{
		// Counters change only when the wanted bit changes, so repeating the call for the same id
		// has no further effect.
		if ((resourceFlags[id] & 1) == 0)
		{
			resourceFlags[id] |= 1;
			int group = groupOf(id);
			// For an id that is already resident, this only cancels a release queued for it;
			// otherwise a load is queued for its group.
			if ((resourceFlags[id] & 2) == 0)
			{
				groupCounts[group + 8]++;
			}
			else
			{
				groupCounts[group + 16]--;
			}
			// Status 2 marks work pending for flushAssets. While a flush runs (status 3 or 4) the
			// status is left as it is.
			if (status == 1)
			{
				status = 2;
			}
		}
	}

	public static void releaseAsset(int id)
	{
		// Mirror of loadAsset: an id that is resident gets a release queued, while one only queued
		// for loading has that load cancelled, so nothing is read for it.
		if ((resourceFlags[id] & 1) != 0)
		{
			resourceFlags[id] &= ~1;
			int group = groupOf(id);
			if ((resourceFlags[id] & 2) != 0)
			{
				groupCounts[group + 16]++;
			}
			else
			{
				groupCounts[group + 8]--;
			}
			if (status == 1)
			{
				status = 2;
			}
		}
	}

	public static void flushAssets()
	{
		// Releases run first, so memory is freed before any new data is read.
		status = 3;
		int slot = 0;
		for (int group = 0; group < 8; group++)
		{
			int size = groupCounts[group];
			// Walks this group's ids in order until its pending releases reach 0. Ids that are
			// resident but no longer wanted (flags 2 without 1) lose their cache entry.
			while (groupCounts[group + 16] > 0)
			{
				if ((resourceFlags[slot] & 3) == 2)
				{
					resourceCache[slot] = null;
					resourceFlags[slot] &= ~2;
					groupCounts[group + 16]--;
				}
				slot++;
				size--;
			}
			// Skips the ids of this group that were not scanned, so slot starts the next group at
			// its first id.
			slot += size;
		}
		System.gc();
		status = 4;
		// Load pass: each group with pending loads opens its file and reads the entries in id
		// order.
		int entryId = 0;
		for (int fileGroup = 0; fileGroup < 8; fileGroup++)
		{
			int remaining = groupCounts[fileGroup];
			if (groupCounts[fileGroup + 8] > 0)
			{
				DataInputStream stream = null;
				try
				{
					// The file is named by the group number, "/0" to "/7", and the leading '/'
					// makes it an absolute resource name.
					stream = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(fileGroup)).toString()));
					// Reading stops as soon as this group's pending loads are done, leaving the
					// later entries unread.
					while (groupCounts[fileGroup + 8] > 0)
					{
						// Every entry begins with its length as a varint, which lets unwanted
						// entries be skipped whole.
						int entryLength = readVarInt(stream);
						// Only ids that are wanted and not yet resident, flags & 3 == 1, are
						// decoded.
						if ((resourceFlags[entryId] & 3) == 1)
						{
							int dataLength = entryLength;
							// The first byte of an entry is its type, and dataLength is what
							// remains after it: 3 is a string table, 5 a packed image, and
							// anything else raw bytes.
							int entryType = stream.readUnsignedByte();
							dataLength--;
							switch (entryType)
							{
								case 3:
								{
									// A string table is a varint count followed by that many
									// strings, each a varint byte length and the bytes.
									String[] texts = new String[readVarInt(stream)];
									for (int t = 0; t < texts.length; t++)
									{
										byte[] textBytes = new byte[readVarInt(stream)];
										stream.read(textBytes);
										// new String(byte[]) decodes with the platform's default
										// character encoding.
										texts[t] = new String(textBytes);
									}
									resourceCache[entryId] = texts;
								} break;
								case 5:
								{
									// Rebuilds a PNG file from the packed image data
									int headerSize = readVarInt(stream);
									// The bytes of the entry after the type byte and this varint.
									// The output array adds headerSize to them, the number of
									// bytes the rebuilt file needs beyond what the entry stores.
									int left = dataLength - varIntSize(headerSize);
									byte[] png = new byte[left + headerSize];
									// PNG signature
									int afterSignature1 = writeInt(png, 0, -1991225785);
									int afterSignature2 = afterSignature1 + writeInt(png, afterSignature1, 218765834);
									// IHDR chunk
									int afterHeaderLength = afterSignature2 + writeInt(png, afterSignature2, 13);
									int afterHeaderTag = afterHeaderLength + writeInt(png, afterHeaderLength, 1229472850);
									// Width and height are stored as varints and written as the
									// 4-byte IHDR fields. bytesLeft follows how much of the entry
									// is still unread, so that the image data length can be
									// derived at the end.
									int width = readVarInt(stream);
									int afterWidth = afterHeaderTag + writeInt(png, afterHeaderTag, width);
									int height = readVarInt(stream);
									int bytesLeft = left - varIntSize(width) - varIntSize(height);
									int pos = afterWidth + writeInt(png, afterWidth, height);
									int format = stream.readUnsignedByte();
									bytesLeft--;
									// The high nibble of format is the log2 of the bit depth: a
									// nibble of 3 gives depth 8, and 1 gives 2. The colour type
									// byte becomes 0 for colorMode 0 and 3 otherwise, which are
									// PNG's greyscale and indexed-colour types.
									png[pos++] = (byte) (1 << (format >>> 4));
									int colorMode = format & 3;
									png[pos++] = (byte) (colorMode == 0 ? 0 : 3);
									// Compression, filter and interlace bytes stay 0, taken from
									// the array's initial zeros.
									pos += 3;
									// Every PNG chunk ends with four CRC bytes. They are copied
									// from the entry, not computed.
									writeInt(png, pos, stream.readInt());
									bytesLeft -= 4;
									pos += 4;
									if (colorMode == 2)
									{
										// PLTE chunk, stored as 4 bits per channel
										int paletteBytes = stream.readUnsignedByte() * 3;
										bytesLeft--;
										// A stored entry count of 0 stands for 256 palette
										// entries, which is 768 bytes.
										if (paletteBytes == 0) paletteBytes = 768;
										int afterPaletteLength = pos + writeInt(png, pos, paletteBytes);
										pos = afterPaletteLength + writeInt(png, afterPaletteLength, 1347179589);
										for (; paletteBytes > 0;)
										{
											int rgb444 = stream.readUnsignedShort();
											bytesLeft -= 2;
											// Each 4-bit channel is scaled to 8 bits by * 255 /
											// 15: 0xF gives 255, 0x8 gives 136 and 0 gives 0.
											png[pos++] = (byte) ((rgb444 >>> 8) * 255 / 15);
											png[pos++] = (byte) ((rgb444 >>> 4 & 0xf) * 255 / 15);
											png[pos++] = (byte) ((rgb444 & 0xf) * 255 / 15);
											paletteBytes -= 3;
										}
										writeInt(png, pos, stream.readInt());
										bytesLeft -= 4;
										pos += 4;
									}
									// Bit 2 of the format byte asks for this chunk.
									if ((format & 4) != 0)
									{
										// tRNS chunk making palette entry 0 transparent
										int afterAlphaLength = pos + writeInt(png, pos, 1);
										pos = afterAlphaLength + writeInt(png, afterAlphaLength, 1951551059);
										// Skipping one position leaves the single alpha byte at 0
										// from the array's initial zeros. The constant written
										// next is the chunk's fixed closing four bytes.
										pos++;
										writeInt(png, pos, 1088870502);
										pos += 4;
									}
									// IDAT chunk
									int imageDataLength = bytesLeft - 4;
									// The image data length is whatever of the entry is left,
									// minus the four CRC bytes that follow the data.
									int afterDataLength = pos + writeInt(png, pos, imageDataLength);
									int afterDataTag = afterDataLength + writeInt(png, afterDataLength, 1229209940);
									// The end position follows the count that read actually
									// returns.
									int end = afterDataTag + stream.read(png, afterDataTag, imageDataLength);
									writeInt(png, end, stream.readInt());
									end += 4;
									// IEND chunk
									int afterEndLength = end + writeInt(png, end, 0);
									// IEND carries no data, so its length is 0 and its type and
									// closing bytes are constants.
									int total = afterEndLength + writeInt(png, afterEndLength, 1229278788);
									writeInt(png, total, -1371381630);
									total += 4;
									// total is the full length of the assembled file.
									resourceCache[entryId] = Image.createImage(png, 0, total);
								} break;
								
								default:
								{
									// Any other entry type is kept as raw bytes; sounds, the level
									// table and the menu sprite data are read this way.
									byte[] raw = new byte[dataLength];
									stream.read(raw);
									resourceCache[entryId] = raw;
								}
							}
							// Marks the id resident (bit 2, together with bit 4), counts the
							// pending load as done and yields so the UI thread can run between
							// entries.
							resourceFlags[entryId] |= 6;
							groupCounts[fileGroup + 8]--;
							System.gc();
							Thread.yield();
						}
						else
						{
							// Entries that are not needed are skipped by their stored length.
							stream.skip(entryLength);
						}
						entryId++;
						remaining--;
					}
					stream.close();
					System.gc();
				}
				catch (Exception ignored)
				{
					try
					{
						if (stream != null)
						{
							stream.close();
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			// Steps entryId past this group's ids that were never reached, so it stays aligned
			// with the next group's first id.
			entryId += remaining;
		}
		// Status returns to idle even when a file failed to open, because the exception path only
		// closes the stream.
		status = 1;
	}

	private void clearSoundPlaying()
	{
		playingSound = false;
	}

	public void soundStateChanged(Sound sound, int event)
	{
		// Nokia Sound reports 0 when playing, 1 when stopped and 3 when uninitialised; the last
		// two both mean nothing is playing.
		switch (event)
		{
			case 0:
				playingSound = true;
				break;
			case 1:
				playingSound = false;
				break;
			case 3:
				playingSound = false;
				break;
		}
	}

	public void playSound(int key, boolean flag, int times)
	{
		// Nothing plays while music is off or for key -1, the starting value of resultSound. Any
		// playing sound is stopped first, so only one plays at a time.
		if (musicOn && key != -1)
		{
			stopSounds();
			int soundId = mapSoundKey(key);
			// The sound data comes from the resource cache, so loadSounds must already have run.
			// An id that is not loaded plays nothing.
			if (getBytesResource(soundId) != null)
			{
				// The Sound for a key is built once and reused on later plays.
				if (sounds[key] == null)
				{
					sounds[key] = new Sound(getBytesResource(soundId), 1);
					sounds[key].init(getBytesResource(soundId), 1);
					sounds[key].setSoundListener(this);
				}
				sounds[key].play(1);
				playingSound = true;
			}
		}
	}

	private void stopSounds()
	{
		for (int i = 0; i < 8; i++)
		{
			if (sounds[i] != null)
			{
				sounds[i].stop();
			}
		}
	}

	private void loadSounds()
	{
		// All seven sound ids fall in group 7 (ids 22–34), so this single flush reads them from
		// one file.
		loadAsset(31);
		loadAsset(26);
		loadAsset(30);
		loadAsset(32);
		loadAsset(27);
		loadAsset(33);
		loadAsset(29);
		flushAssets();
	}
	
	private int mapSoundKey(int key)
	{
		// Keys 0 and 3 share id 31, and a key outside 0–7 maps to -1.
		int soundId = -1;
		switch (key)
		{
			case 2:
				soundId = 26;
				break;
			case 0:
			case 3:
				soundId = 31;
				break;
			case 1:
				soundId = 30;
				break;
			case 4:
				soundId = 32;
				break;
			case 5:
				soundId = 27;
				break;
			case 6:
				soundId = 33;
				break;
			case 7:
				soundId = 29;
				break;
		}
		return soundId;
	}

	// Adds a key event to the ring buffer; the top bit holds the state
	public static void queueKey(int key, int state)
	{
		// Any new event restarts the repeat timer, and a release also clears lastDigit.
		holdTimer = 0;
		if (state == 0) lastDigit = -1;

		// This is a 16-slot ring, with queueTail as the write index and queueHead as the read
		// index. When it is full, the queue and key state are cleared instead of overwriting
		// unread events.
		if (((queueTail + 1) & 0xf) == queueHead)
		{
			queueHead = queueTail;
			keyState = 0;
			lastKeyState = 0;
			lastDigit = 0;
			holdTimer = 0;
		}
		else if (key > 1 && key < 16777216)
		{
			// keyToBit returns 1 for unmapped keys, which the key > 1 test drops. Valid bits lie
			// below 2^24, which leaves bit 31 free for the pressed flag.
			keyQueue[queueTail] = ((state << 31) | key);
			queueTail = (queueTail + 1) & 0xf;
		}
	}

	public static void processKeys(boolean consume)
	{
		int mask = 0;
		int blocked = 0;
		int repeat = 0;
		// While any key is held, holdTimer adds the frame time, capped at 127 ms. At 400 it sets
		// repeat, which below makes every held key look newly pressed for one frame; at the 66 ms
		// frame pace that is about every 7 frames.
		if (keyState != 0)
		{
			holdTimer = holdTimer + Math.min(frameDelta, 127);
			if (holdTimer >= 400)
			{
				holdTimer = 0;
				repeat = 1;
			}
		}
		// Applies queued events oldest first. When consume is true, as in every call here, the
		// first branch is skipped and each event flips its bit in mask whenever keyState ^ mask
		// disagrees with it, so each key ends at its last queued state.
		while (queueHead != queueTail && blocked == 0)
		{
			int pressed = keyQueue[queueHead] >>> 31;
			int bit = keyQueue[queueHead] & 0x7fffffff;
			// When consume is false, a second event for a key already changed this frame is
			// treated differently: a press only restores a key that was held before this frame,
			// and other cases may stop processing and leave the rest of the queue for the next
			// frame.
			if ((mask & bit) != 0 && !consume)
			{
				if (pressed == 1)
				{
					if (((keyState ^ mask) & bit) == 0) mask ^= bit;
					queueHead = (queueHead + 1) & 0xf;
					continue;
				}
				int scan;
				for (scan = queueHead; scan != queueTail && keyQueue[scan] != keyQueue[queueHead]; scan = (scan + 1) & 0xf)
				{
				}
				if (scan == queueTail)
				{
					blocked = 1;
					continue;
				}
				queueHead = (queueHead + 1) & 0xf;
				continue;
			}
			if (((keyState ^ mask) & bit) != (pressed == 1 ? bit : 0)) mask ^= bit;
			queueHead = (queueHead + 1) & 0xf;
		}
		// lastKeyState keeps the state from before this frame's events, so keyState &
		// ~lastKeyState is exactly the keys that went down this frame.
		lastKeyState = keyState;
		keyState ^= mask;
		// With repeat, lastKeyState = ~keyState makes keyState & ~lastKeyState equal to keyState,
		// so every held key counts as a new press.
		if (repeat != 0)
		{
			lastKeyState = ~keyState;
		}
	}

	public static int keyToBit(int key)
	{
		// Gives the digit value for '0'–'9', and other values for other keys.
		lastDigit = key - 48;
		switch (key)
		{
			// '0'–'9' take bits 2 to 1024, '#' 2048 and '*' 4096, and the negative codes take bits
			// 15–22 as the inline names show. Masks elsewhere combine these: 0x300280 is DOWN,
			// RIGHT, '8' and '6', 0xc0028 is LEFT, UP, '4' and '2', 0x408040 is SELECT, SOFT1 and
			// '5', and 0x10000 is SOFT2.
			case '0':
				return 2;
			case '1':
				return 4;
			case '2':
				return 8;
			case '3':
				return 16;
			case '4':
				return 32;
			case '5':
				return 64;
			case '6':
				return 128;
			case '7':
				return 256;
			case '8':
				return 512;
			case '9':
				return 1024;
			case '#':
				return 2048;
			case '*':
				return 4096;
			case -1:
				return 262144;  // UP
			case -2:
				return 2097152; // DOWN
			case -3:
				return 524288;  // LEFT
			case -4:
				return 1048576; // RIGHT
			case -5:
				return 4194304; // SELECT
			case -6:
				return 32768;   // SOFT1
			case -7:
				return 65536;   // SOFT2
			default:
				return 1;
		}
	}

	public static int readShort(byte[] buf, int pos)
	{
		// Low byte first, unlike readInt: the bytes 0x2C 0x01 give 300.
		return
				((buf[pos] & 0xff) << 0)
						+ ((buf[pos + 1] & 0xff) << 8);
	}
	
	public static int readInt(byte[] buf, int pos)
	{
		// High byte first, the order saveScores and saveGame write: 0, 0, 1, 44 gives 300.
		return
				((buf[pos] & 0xff) << 24)
						+ ((buf[pos + 1] & 0xff) << 16)
						+ ((buf[pos + 2] & 0xff) << 8)
						+ ((buf[pos + 3] & 0xff) << 0);
	}

	private void initColors()
	{
		// lineStep is the line step in pixels used for '|' breaks.
		lineStep = 13;
		// Pair 0 is opaque black text with a white shadow, and pair 1 opaque blue with white.
		setColor(0, -16777216, -1);
		setColor(1, -16776961, -1);
	}

	private void setColor(int index, int fg, int bg)
	{
		// colors holds a foreground/background pair per index, so index 0 uses slots 0–1, index 1
		// slots 2–3 and index 2 (markup "_2", never set, so black) slots 4–5.
		colors[(index << 1) + 0] = fg;
		colors[(index << 1) + 1] = bg;
	}
	
	private int countBars(String text)
	{
		// Counts '|' (byte 124), which is one less than the number of lines the text splits into.
		int bars = 0;
		byte[] bytes = text.getBytes();
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == 124)
			{
				bars++;
			}
		}
		return bars;
	}

	// Returns the next '|'-separated token of text, or null after the last one
	private String nextToken(String text)
	{
		// A tokenEnd of 0 is the restart signal that callers set. A tokenStart of -1 means the
		// last token has already been returned.
		if (tokenEnd == 0) tokenStart = 0;
		if (tokenStart == -1) return null;

		boolean found = false;
		byte[] bytes = text.getBytes();
		tokenEnd = tokenStart;

		while (tokenEnd < bytes.length)
		{
			if (bytes[tokenEnd] == 124)
			{
				found = true;
				break;
			}
			tokenEnd++;

		}

		String token;
		if (found)
		{
			// Two adjacent bars give an empty token. tokenEnd is moved past the bar as well, so
			// that it cannot stay 0 and restart the scan; "ab||c" yields "ab", "", "c" and then
			// null.
			if ((tokenEnd - tokenStart) == 0)
			{
				token = "";
				tokenStart = tokenEnd + 1;
				tokenEnd++;
			}
			else
			{
				token = text.substring(tokenStart, tokenEnd);
				tokenStart = tokenEnd + 1;
			}
		}
		else
		{
			// No more bars: the rest of the text is the last token.
			token = text.substring(tokenStart, bytes.length);
			tokenStart = -1;
			// Not 0, so that the next call returns null even after an empty text.
			tokenEnd = -1;
		}
		return token;
	}

	private int maxLineWidth(String text)
	{
		// Restarts the tokenizer and returns the widest '|'-separated line as measured by
		// measureText. drawDialogText uses it to size speech bubbles.
		int max = 0;
		tokenEnd = 0;
		String token;
		while ((token = nextToken(text)) != null)
		{
			int width = measureText(token);
			if (width > max)
			{
				max = width;
			}
		}
		return max;
	}

	private int drawLines(String text, int x, int y, int colorIndex)
	{
		// Draws each '|' line centred on x, lineStep apart, and returns the number of lines.
		int lines = 0;
		tokenEnd = 0;
		String token;
		while ((token = nextToken(text)) != null)
		{
			drawCentered(token, x, y, colorIndex);
			// After the first line the colour follows textColor, so a colour chosen by markup in
			// one line carries on into the next.
			colorIndex = textColor;
			y += lineStep;
			lines++;
		}
		return lines;
	}

	public int drawCentered(String text, int x, int y, int colorIndex)
	{
		// Centres by half the measured width. The width is returned so that callers can place the
		// selector or size a box.
		int width = measureText(text);
		drawText(text, x - (width >> 1), y, colorIndex);
		return width;
	}

	// '_' followed by a digit switches the colour, '|' starts a new line
	public void drawText(String text, int x, int y, int colorIndex)
	{
		// textColor records the active colour, so following lines and drawWrappedText continue in
		// it.
		textColor = colorIndex;
		// The clip is reset to the full 128x128 screen because other drawing leaves narrow clips
		// behind.
		graphics.setClip(0, 0, 128, 128);
		graphics.setFont(smallFont);
		boolean moreText = true;
		boolean chunkEmpty = true;
		boolean styled = false;
		int scanPos = 0;
		int startX = x;
		String chunk = "";
		byte[] bytes = text.getBytes();
		// Each pass of the outer loop gathers one run of plain characters up to the next marker
		// and draws it. At the top of the pass x advances by the width of the previous run.
		while (moreText)
		{
			x += measureText(chunk);
			if (styled)
			{
				styled = false;
			}
			chunk = "";
			while (scanPos < bytes.length)
			{
				if (bytes[scanPos] == 95)
				{
					// A marker found after pending characters ends the run first, so the text
					// before it is drawn in the old colour. The marker itself is read on the next
					// pass.
					if (!chunkEmpty) break;
					scanPos++;
					if (scanPos >= bytes.length) break;
					switch (bytes[scanPos])
					{
						// '_1' and '_2' pick pairs 1 and 2, and '_' followed by any other
						// character picks pair 0, so '_0' resets. The character after '_' is
						// consumed and never drawn.
						case 49:
							colorIndex = 1;
							break;
						case 50:
							colorIndex = 2;
							break;
						default:
							colorIndex = 0;
							break;
					}
					styled = true;
					textColor = colorIndex;
				}
				else if (bytes[scanPos] == 124)
				{
					if (!chunkEmpty)
					{
						break;
					}
					// '|' returns x to the starting column and moves down by one lineStep.
					x = startX;
					y += lineStep;
				}
				else
				{
					// Byte positions are used as character positions, so the text is expected to
					// be one byte per character.
					chunk = new StringBuffer().append(chunk).append(text.charAt(scanPos)).toString();
					chunkEmpty = false;
				}
				scanPos++;
			}

			if (scanPos >= bytes.length) moreText = false;

			if (!chunkEmpty)
			{
				// A shadow is drawn one pixel down and right in the background colour unless
				// noTextShadow is set.
				if (!noTextShadow)
				{
					graphics.setColor(colors[(colorIndex << 1) + 1]);
					graphics.drawString(chunk, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
				}
				// A colorIndex above 2 is used as an RGB value itself; pair indexes draw the
				// foreground of their pair.
				if (colorIndex > 2) 
				{
					graphics.setColor(colorIndex);
				}
				else 
				{
					graphics.setColor(colors[colorIndex << 1]);
				}
				graphics.drawString(chunk, x, y, Graphics.TOP | Graphics.LEFT);
				chunkEmpty = true;
			}
		}
	}

    /**
     * Cycles helpPage through 0..6. Leaving index 6 returns to the main screen instead of
     * wrapping.
     */
    private void nextHelpPage() {
        if (helpPage == 6) {
            restoreMainScreen();
            return;
        }
        // helpLine -1 makes updateHelp start the new page at its first body line.
        helpLine = -1;
        textScrollLine = 0;
        helpPage = (helpPage + 1) % 7;
    }

    private void animateBlink() {
        // A direction of 0 grows animFrame up to 5, and any other value shrinks it to 0, flipping
        // at each end. handleInput sets 1 or -1, and both count as shrinking.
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
        boolean playClick = false;
        // A savedItem set before a screen change restores the selection once and is then cleared.
        if (savedItem != -1) {
            selectedItem = savedItem;
            savedItem = -1;
        }
        // Keeps the selection from before this input; drawMenu compares against it to decide
        // whether to repaint items.
        lastMenuSelection = selectedItem;

        // keys pressed since the previous frame
        if ((keyState & ~lastKeyState) != 0) {
            playClick = true;
            // Down, right, '8' or '6' move to the next item, wrapping to 0.
            if ((keyState & ~lastKeyState & 0x300280) != 0) {
                moved = true;
                animDirection = 1;
                selectedItem++;
                if (selectedItem >= menuCount) {
                    selectedItem = 0;
                }
            } else if ((keyState & ~lastKeyState & 0xc0028) != 0) {
                // Up, left, '2' or '4' move to the previous item, wrapping to the last one.
                moved = true;
                animDirection = -1;
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = (byte) (menuCount - 1);
                }
            } else {
                // Any other newly pressed key runs the selected item's action.
                if (drawMode == 5 && (keyState & ~lastKeyState & 0x10000) != 0) {
                    selectedAction = 10;
                } else {
                    selectedAction = menuActions[selectedItem];
                }

                // After most actions the menu offset is reset and a full redraw requested; actions
                // that update the menu in place clear this flag.
                int needsRedraw = 1;
                switch (selectedAction) {
                    case 0: {
                        // Quick game: the menu art and title image are freed, then a random
                        // unlocked level and game are picked.
                        isQuickGame = true;
                        unloadScreens(true);
                        releaseTitleImage();
                        System.gc();
                        // Counts the leading filled entries of levelProgress, stopping at levelCount -
                        // 1. For example, levelProgress {3, 2, 0, …} with levelCount 9 gives lastFilled
                        // 2, so levelIndex falls in 0..2.
                        int lastFilled;
                        for (lastFilled = 0; lastFilled + 1 < levelCount && levelProgress[lastFilled] > 0; lastFilled++) {
                        }
                        // Each filled entry at the first or the middle level adds one, so
                        // gameType ranges over 0..bonus (at most 0..2).
                        int bonus = 0;
                        if (levelProgress[0] > 0) {
                            bonus++;
                        }
                        if (levelProgress[levelCount >> 1] > 0) {
                            bonus++;
                        }
                        // Math.abs(nextInt()) % n gives a value from 0 to n − 1.
                        levelIndex = Math.abs(random.nextInt()) % (lastFilled + 1);
                        gameType = 0 + Math.abs(random.nextInt()) % (bonus + 1);
                        // Mode 3, screen 0 runs startNewGame.
                        setState(3, 0);
                        break;
                    }
                    case 1:
                        // Resumes a saved career game through loadSavedGame (screen 1) when record
                        // 1 holds one. Otherwise the career starts at level selection (screen 3),
                        // with savedItem keeping this item selected on return.
                        isQuickGame = false;
                        unloadScreens(true);
                        if (hasSavedRecord(1)) {
                            setState(3, 1);
                        } else {
                            savedItem = 1;
                            setupStep = 0;
                            setState(3, 3);
                            freePlay = false;
                        }
                        break;
                    case 2:
                        // Free play goes to level selection with freePlay set, which opens every
                        // level and lets the player choose the opponent's credits.
                        unloadScreens(true);
                        setupStep = 0;
                        setState(3, 3);
                        freePlay = true;
                        savedItem = 2;
                        break;
                    // Toggles music and saves it at once. The click sound plays only when music is
                    // switched on, because playClick takes the new setting. Input is then cleared so
                    // the same press is not seen again, and the menu offset is kept because
                    // needsRedraw is 0.
                    case 3:
                        menuDirty = true;
                        musicOn = !musicOn;
                        playClick = musicOn;
                        saveMusicSetting();
                        needsRedraw = 0;
                        if (musicOn) {
                            clearSoundPlaying();
                            setMenuLabel(getString(1441801), 3);
                        } else {
                            stopSounds();
                            stopSounds();
                            setMenuLabel(getString(1441802), 3);
                        }
                        queueHead = queueTail;
                        keyState = 0;
                        lastKeyState = 0;
                        lastDigit = 0;
                        holdTimer = 0;
                        break;
                    // Action 4 opens about mode (6), and action 5 opens help mode (7).
                    case 4:
                        setState(6, 0);
                        break;
                    case 5:
                        setState(7, 0);
                        break;
                    // Actions 6 and 9 ask for confirmation first; 7 and 8 are the yes and no
                    // answers given to finishConfirm.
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
                    // Resume goes back to game screen 13, where tick restores the saved curState
                    // because resumePending is set.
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
                    // Pause chosen from the menu: curState 1 with pausedFromMenu set, so leaving
                    // the pause leads back to the menu.
                    case 17:
                        pausedFromMenu = true;
                        clearSelection();
                        setState(3, 13);
                        curState = 1;
                        break;
                    // Saves scores before deciding whether to leave the game or stay on it. The
                    // choice follows newBestScore, which showConfirm resets to false.
                    case 18:
                        saveScores(true, false);
                        clearSavedGame();
                        if (!newBestScore) {
                            releaseResources();
                            setupStep = 0;
                            setState(2, 0);
                        } else {
                            // The game stays in menu screen 5, where drawMenu shows the new-best
                            // message until a key reloads the main menu.
                            clearSelection();
                            setScreen(1);
                        }
                        break;
                    // Help topics offered for the current game type open a single help page (mode
                    // 7, screen 2, marked as opened from the game).
                    case 22:
                        helpPage = 2;
                        setState(7, 2);
                        break;
                    case 23:
                        helpPage = 3;
                        setState(7, 2);
                        break;
                    case 24:
                        helpPage = 5;
                        setState(7, 2);
                        break;
                    case 25:
                        helpPage = 6;
                        setState(7, 2);
                        break;
                    case 26:
                        helpPage = 4;
                        setState(7, 2);
                        break;
                    default:
                        break;
                }
                if (needsRedraw != 0) {
                    drawOffsetY = 0;
                    fullRedraw = true;
                }
            }
        }
        if (playClick) {
            playSound(SOUND_ID_CLICK, false, 1);
        }
        return moved;
    }

    private void setMenuLabel(String label, int action) {
        // Relabels every item bound to the action. This flips the music label without rebuilding
        // the menu or moving the selection.
        for (int j = 0; j < menuCount; j++) {
            if (menuActions[j] == action) {
                menuLabels[j] = label;
            }
        }
    }

    private void buildMainMenu() {
        // The order of items sets their indexes: the resume-or-career item is index 1, which
        // updateMenuLoading selects by default.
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
        // The reset item appears only when there is something to reset: a saved game, saved
        // progress or a first level won.
        if (hasSavedRecord(1) || hasSavedRecord(3) || levelProgress[0] != 0) {
            addMenuItem(getString(1441798), 6);
        }
        addMenuItem(getString(1441804), 9);
    }

    private void buildInGameMenu() {
        // Resume always comes first at index 0, which resetToMenu selects by default.
        menuCount = 0;
        addMenuItem(getString(1441794), 10);
        if (musicOn) {
            addMenuItem(getString(1441801), 3);
        } else {
            addMenuItem(getString(1441802), 3);
        }
        // Which extra entries appear depends on gameType. Values outside 0..2 add none.
        switch (gameType) {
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
        if (!isQuickGame) {
            addMenuItem(getString(1441803), 11);
        }
        addMenuItem(getString(1441807), 18);
    }

    private void addMenuItem(String label, int action) {
        // The arrays hold 10 entries; the longest menu built here has 8 items.
        menuLabels[menuCount] = label;
        menuActions[menuCount] = (byte) action;
        menuCount++;
    }

    /**
     * Draws a white 1-pixel border and a dark fill over the 128x128 screen. When helpFromGame is set,
     * the left soft key is hidden (-1).
     */
    private void drawFrame() {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(0, 0, 127, 127);
        graphics.setColor(0x383838);
        graphics.fillRect(1, 1, 126, 126);
        int softKey = 14;
        if (helpFromGame) {
            softKey = -1;
        }
        drawSoftKeys(softKey, 10);
    }

    private void idleStep() {
    }

    /**
     * Replaces the current menu with a two-item yes/no list. Selection starts on item 1 (action 8,
     * decline). The caller's selection is kept in helpPage, which nextHelpPage also uses, and is
     * restored on cancel.
     */
    private void showConfirm(int confirmId) {
        questionId = confirmId;
        // newBestScore is cleared so drawMenu shows the question instead of the new-best message.
        newBestScore = false;
        helpPage = selectedItem;
        selectedItem = 1;
        lastMenuSelection = selectedItem;
        fullRedraw = true;
        menuCount = 0;
        addMenuItem(getString(1441827), 7);
        addMenuItem(getString(1441828), 8);
        // setState(2, 5) makes drawMenu run each frame, drawing the question above the two items.
        drawSoftKeys(8, -1);
        setState(2, 5);
    }

    private void finishConfirm(boolean confirmed) {
        switch (questionId) {
            // Reset: a -1 marker in records 1, 2 and 3 makes hasSavedRecord report all three as
            // absent, and loadLevelTable then rebuilds empty progress and scores.
            case 1441798:
                if (confirmed) {
                    byte[] flags = new byte[1];
                    flags[0] = -1;
                    writeRecord(1, flags, 1);
                    writeRecord(2, flags, 1);
                    writeRecord(3, flags, 1);
                    loadLevelTable();
                    selectedItem = 0;
                }
                break;
            // Exit: clearing running ends the frame loop, which then calls destroyApp.
            case 1441804:
                if (confirmed) {
                    running = false;
                    return;
                }
                break;
            default:
                break;
        }
        // Declining restores the item that showConfirm saved in helpPage.
        if (!confirmed) {
            selectedItem = helpPage;
        }
        buildMainMenu();
        setState(2, 2);
        questionId = 0;
        clearSelection();
    }

    private void updateMenuMode() {
        switch (screenState) {
            // Screen 0 (re)enters the main menu: loading continues on screen 1, where
            // updateMenuLoading finally switches to mode 2, screen 2.
            case 0:
                loadStage = 0;
                hintKind = -1;
                nextState = 2;
                returnState = 2;
                screenState = 1;
                break;
            case 1:
                updateMenuLoading();
                break;
            // Screen 2 is the title carousel with the key-sequence check, 3 waits for any key, 4
            // builds the in-game menu, and 5 draws a window menu or confirmation.
            case 2:
                checkKeySequence();
                break;
            case 3:
                updatePressAnyKey();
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
        // When an action this frame left menu mode, sounds are stopped.
        if (drawMode != 2) {
            stopSounds();
            stopSounds();
        }
    }

    private void updateAboutMode() {
        switch (screenState) {
            // Screen 0 loads the about text and moves to the info page (2); screen 1 scrolls the
            // credits.
            case 0:
                initAboutScreen();
                screenState = 2;
                break;
            case 1:
                updateScroll();
                break;
            case 2:
                updateAboutPage();
                break;
            default:
                break;
        }
    }

    private void updateHelpMode() {
        switch (screenState) {
            case 0:
                showHelp();
                screenState = 1;
                break;
            case 1:
                updateHelp();
                break;
            case 2:
                showHelpInGame();
                screenState = 1;
                break;
            default:
                break;
        }
    }

    private boolean hasSavedRecord(int recordId) {
        // A record counts as saved when the store exists, the record can be read and its first
        // byte is not -1, the marker that clearSavedGame and finishConfirm write.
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

    private boolean writeRecord(int recordId, byte[] data, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("GLPokerSave", true);
            // Adds empty records until the store holds more than recordId records, so that
            // setRecord finds the id.
            while (store.getNumRecords() < recordId + 1) {
                store.addRecord(null, 0, 0);
            }
            // The store is closed after each write. Callers here do not check the returned result.
            store.setRecord(recordId, data, 0, length);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
    }

    private byte[] readRecord(int recordId) {
        byte[] record = null;
        try {
            RecordStore store = RecordStore.openRecordStore("GLPokerSave", false);
            // Gives null when the store is missing or holds too few records.
            if (recordId <= store.getNumRecords() - 1) {
                record = store.getRecord(recordId);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return record;
    }

    public GameCanvas() {
        // The resource tables must exist before setState(1, 0) selects loading mode.
        random = new Random();
        initTables();
        clearSoundPlaying();
        setState(1, 0);
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        // The frame loop starts last, once the canvas is current.
        new Thread(this).start();
    }

    public void setupOffscreen() {
        // Called on (re)start: shows the canvas again if the application was suspended and clears
        // the suspended flag.
        if (GameMidlet.suspended) {
            Display.getDisplay(GameMidlet.instance).setCurrent(this);
        }
        // The 128x128 back buffer is created once; redrawScreen renders the level background into
        // it.
        if (backBuffer == null) {
            backBuffer = Image.createImage(128, 128);
            backBufferGraphics = backBuffer.getGraphics();
        }
        GameMidlet.suspended = false;
        started = true;
        repaint();
    }

    public void run() {
        // Runs until an exit is confirmed or the application instance is gone.
        while (running && GameMidlet.instance != null) {
            // While a paint is in progress the loop goes straight round again.
            if (painting) {
                continue;
            }
            long startMillis = System.currentTimeMillis();
            if (!GameMidlet.suspended) {
                repaint();
                serviceRepaints();
            }
            try {
                // repaint followed by serviceRepaints runs paint synchronously. The loop then
                // spins with sleep(0) until 66 ms have passed since the frame began.
                while (System.currentTimeMillis() - startMillis < 66L) {
                    Thread.sleep(0L);
                }
            } catch (Exception e) {
            }

        }
        // Ends the application once the loop stops.
        if (GameMidlet.instance != null) {
            GameMidlet.instance.destroyApp(true);
        }
    }

    public void paint(Graphics screen) {
        // painting blocks re-entry, and nothing is drawn while the application is suspended.
        if (painting || GameMidlet.suspended) {
            return;
        }
        painting = true;

        // A new Graphics object forces the cards to redraw and refreshes the DirectGraphics
        // wrapper that fillRect uses.
        if (graphics != screen) {
            graphics = screen;
            redrawCards = true;
            directGraphics = DirectUtils.getDirectGraphics(screen);
        }

        // Animations advance, then the frame time, then the game logic; the overlays are drawn
        // after the logic so they sit on top: level arrows, the selector, then the MenuModel
        // sprites.
        MenuModel.update();
        updateFrameTime();
        updateGame();
        drawLevelArrows(screen);
        drawSelector(screen);
        MenuModel.paintAll(null);
        MenuModel.paintAll(screen);

        painting = false;
    }

    private void updateGame() {
        forceRedraw = false;
        // Keys are processed once per frame before any handler, so every handler sees the same
        // keyState and lastKeyState.
        processKeys(true);
        // Dispatches on drawMode: 1 loading, 2 menus, 3 game, 6 about, 7 help.
        switch (drawMode) {
            case 1:
                updateLoading();
                break;
            case 2:
                updateMenuMode();
                break;
            case 3:
                updateState();
                break;
            case 6:
                updateAboutMode();
                break;
            case 7:
                updateHelpMode();
                break;
            default:
                break;
        }
    }

    public void setState(int mode, int state) {
        // Every mode change resets returnState to -1, so a caller that needs a return target must
        // set it after calling this.
        prevDrawMode = drawMode;
        drawMode = (byte) mode;
        screenState = (byte) state;
        returnState = -1;
    }

    private void updateLoading() {
        switch (screenState) {
            // Screen 0: the first call draws the splash image (asset 19), which is loaded only
            // long enough to draw once, and starts a 2500 ms timer. The image stays on screen
            // because nothing redraws until the timer runs out.
            case 0:
                if (timer != 0) {
                    timer -= frameDelta;
                    if (timer <= 0) {
                        timer = 0;
                        screenState = 1;
                    }
                } else {
                    loadAsset(19);
                    flushAssets();
                    drawLoading(0);
                    releaseAsset(19);
                    timer = 2500;
                }
                break;
            // Screen 1 reads the music setting before anything can play.
            case 1:
                loadMusicSetting();
                screenState = 2;
                loadStage = 0;
                break;
            // Screen 2 loads one group of assets per frame and draws the progress bar after each:
            // card art and menu strings, then the level table and colours, then sounds.
            case 2:
                switch (loadStage) {
                    case 0:
                        loadAsset(22);
                        loadSpriteAndCardImages();
                        break;
                    case 1:
                        loadLevelTable();
                        initColors();
                        break;
                    case 2:
                        clearSoundPlaying();
                        loadSounds();
                        break;
                    default:
                        break;
                }
                // Stages 0–2 return here, so each frame does exactly one load.
                if (loadStage < 3) {
                    drawLoadProgress(loadStage);
                    loadStage++;
                    return;
                }
                // From loadStage 3 on, each frame calls updateMenuLoading, which continues with
                // the same counter (menu sprites, title image, menu build) and finally switches to
                // mode 2, screen 3, the press-any-key screen.
                nextState = 2;
                returnState = 3;
                updateMenuLoading();
                savedItem = 0;
                break;
            default:
                break;
        }
    }

    private void updateFrameTime() {
        // frameDelta is the real time between paints and drives every countdown.
        frameCount++;
        lastFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        frameDelta = (int) (frameTime - lastFrameTime);
    }

    public void loadTitleImage() {
        // When the title image is already cached, no flush is needed.
        if (resourceCache[18] != null) {
            return;
        }
        loadAsset(18);
        flushAssets();
    }

    private void releaseTitleImage() {
        releaseAsset(18);
        flushAssets();
    }

    private void drawLoading(int stage) {
        graphics.setClip(0, 0, 128, 128);
        // Stage 0 draws the splash image (19) and stages 1 and 2 the title image (18), each
        // centred on white.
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

    @Override
    public void hideNotify() {
        // Hiding suspends the loop, drops queued keys and silences sound.
        if (!GameMidlet.suspended) {
            GameMidlet.suspended = true;
            queueHead = queueTail;
            keyState = 0;
            lastKeyState = 0;
            lastDigit = 0;
            holdTimer = 0;
            stopSounds();
            stopSounds();
            // During play (mode 3, screen 13) the game switches to menu state 2. The current state
            // and drawMask are saved for resuming unless the game is already paused or, in game 0,
            // already in the menu.
            if (drawMode == 3 && screenState == 13) {
                if (gameType == 0 && curState != 1 && curState != 2
                        || gameType == 1 && curState != 1
                        || gameType == 2 && curState != 1) {
                    clearSelection();
                    savedDrawMask = drawMask;
                    prevState = curState;
                }
                // Cleared so that a later pause returns to the game rather than to the menu.
                pausedFromMenu = false;
                curState = 2;
            }
        }
    }

    @Override
    public void showNotify() {
        // Acts only after setupOffscreen has run. Input is cleared so keys pressed while hidden
        // are not replayed.
        if (started) {
            queueHead = queueTail;
            keyState = 0;
            lastKeyState = 0;
            lastDigit = 0;
            holdTimer = 0;
            GameMidlet.suspended = false;
        }
    }

    @Override
    public void keyPressed(int key) {
        // Key codes are turned into bit flags before queueing; processKeys applies them on the
        // next frame.
        queueKey(keyToBit(key), 1);
    }

    @Override
    public void keyReleased(int key) {
        queueKey(keyToBit(key), 0);
    }

    private void loadMusicSetting() {
        // Record 5 holds one byte, 1 for on and 0 for off. Without it, music starts on.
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

    private void drawShadowedText(String text, int x, int y, int color, int outlineColor) {
        // The outline is made by stamping the text in outlineColor one pixel left, right, up and
        // down, then drawing it in color on top, all in titleFont.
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

  // Width of the text with the '_' markers (and the character after each) left out
  public int measureText(String str) {
    int textWidth;
    String visibleText = "";
    byte[] ch = str.getBytes();
    int j = 0;
    int done = 0;
    // '_' and the character after it are skipped, and a trailing '_' ends the scan.
    while (j < ch.length && done == 0) {
      if (ch[j] == '_') {
        j++;
        if (j >= ch.length)
          done = 1;
      }
      else
        visibleText += str.charAt(j);
      j++;
    }
    textWidth = smallFont.stringWidth(visibleText);
    // One pixel is added for the shadow offset unless shadows are off, so the width covers the
    // drawn shadow.
    if (textWidth != 0 && noTextShadow != true)
      textWidth++;
    return (textWidth);
  }

  private boolean drawWrappedText(String str, int bx, int by, int sx, int sy,
                                  int skipLines) {
    // ey is the bottom edge of the box. When a finished line would push the next one to or past
    // it, the method returns false (more text below), which drawScrollableText shows as the down
    // arrow.
    int ey = by + sy;
    int numWords = 0;
    int a;
    if (str.length() == 0)
      return (true);
    String spacedText;
    byte[] ch;

    ch = str.getBytes();
    // The first pass counts word slots: each space or bar may start a word and '#' takes two (the
    // word before it and a paragraph marker). '|' becomes a space, so bars do not force breaks in
    // wrapped text.
    for (a = ch.length - 1; a >= 0; a--) {
      if (ch[a] == '|') {
        ch[a] = ' ';
        numWords++;
      }
      else if (ch[a] == ' ')
        numWords++;
      else if (ch[a] == '#')
        numWords += 2;
    }

    // A text that does not end in a space ends with one more word.
    if (ch[ch.length - 1] != ' ')
      numWords++; // one more word at the end
    spacedText = new String(ch);

    if (numWords == 0)
      return (true);

    // we now split up the string into its individual words
    // (start, end and width for each)
    int[] words = new int[numWords * 3];
    int wordIndex;
    int pos;
    boolean inWord = false;

    wordIndex = 0;
    pos = 0;
    // Each word takes three ints: start index, end index and pixel width. A paragraph marker has
    // -1 as its start.
    for (a = 0; a < ch.length; a++) {
      if (ch[a] == ' ' || ch[a] == '#') {
        // end of a word, so record this
        if (inWord) {
          words[pos + 1] = a - 1;
          pos += 3;
          wordIndex++;
          inWord = false;
        }
        // '#' marks a paragraph break
        if (ch[a] == '#') {
          words[pos] = -1;
          pos += 3;
          wordIndex++;
        }
      }
      else {
        if (!inWord) {
          words[pos] = a;
          inWord = true;
        }
      }
    }

    // A word running to the end of the text is closed here.
    if (inWord) {
      words[pos + 1] = ch.length - 1; // really: a - 1
      wordIndex++;
    }

    for (a = 0; a < wordIndex; a++) {
      if (words[a * 3] != -1) {
        int startW = words[a * 3];
        int endW = words[a * 3 + 1] + 1;

        // Leave the underline markers out of the measured width
        if (ch[startW] == '_')
          startW += 2;
        if (endW - 2 >= startW)
          if (ch[endW - 2] == '_')
            endW -= 2;

        words[a * 3 + 2] = smallFont.stringWidth(spacedText.substring(startW, endW));
      }
    }

    int linesDone = 0; // lines laid out so far; the first skipLines of them are skipped
    int lineLen = 0;
    String line = "";
    int numWordsInLine = 0;
    // minorSpacing is the width of one space. The fit test counts one space per word already in
    // the line plus one.
    int minorSpacing = smallFont.stringWidth(" ");
    int parcount = 0;

    for (a = 0; a < wordIndex; a++) {
      if (words[a * 3] == -1) { // it's not a word at all
        parcount++; // we've finished reading a paragraph
        // Setting lineLen past sx makes the next word fail the fit test, which flushes the current
        // line.
        lineLen = sx + 1;
      }
      else if (lineLen + minorSpacing * (numWordsInLine + 1) + words[a * 3 + 2] <
          sx) { // if we can fit this word-length onto the line
        // The word joins the line only if the total width, spaces included, stays strictly below
        // sx.
        lineLen += words[a * 3 + 2];
        if (numWordsInLine > 0)
          line += " ";
        else
          line = "";
        line += spacedText.substring(words[a * 3], words[a * 3 + 1] + 1);
        numWordsInLine++;
      }
      else { // can't fit into the line
        // Until skipLines lines have been passed, a word that does not fit is retried on the next
        // line without drawing.
        if (linesDone >= skipLines) {
          // A single word wider than the line is drawn on its own and not retried, so it may run
          // past the box edge.
          if (numWordsInLine == 0) {
            drawText(spacedText.substring(words[a * 3], words[a * 3 + 1] + 1), bx,
                     by, textColor);
          } else {
            // Otherwise the collected line is drawn, and a−− retries the word that did not fit at
            // the start of the next line.
            drawText(line, bx, by, textColor);
            a--;
          }
          // Each paragraph marker beyond the first in a row adds 9 pixels of extra space.
          for (; parcount > 1; parcount--) {
            by += 9;
          }
          by += lineStep;
          if (by >= ey) {
            return (false);
          }
        }
        else {
          a--;
        }
        parcount = 0;
        lineLen = 0;
        numWordsInLine = 0;
        linesDone++;
      }
    }

    // The last partial line is drawn without the height check.
    if (lineLen > 0) {
      drawText(line, bx, by, textColor);
    }

    return (true);
  }

  private void setScreen(int screen) {
    int primaryColor = 0, secondaryColor = 0;

    // Only a change of screen recolours pair 1, the highlight colour that '_1' markup uses.
    if (currentScreen == screen)
      return;
    currentScreen = screen;

    switch (currentScreen) {
      case SCREENPLAY:
        primaryColor = -16776961;
        secondaryColor = -1;
        break;
      case SCREENSPLASH:
        primaryColor = -1;
        secondaryColor = -8387323;
        break;
      case SCREENMAINMENU:
        primaryColor = -16776961;
        secondaryColor = -1;
        break;
    }

    // Pair 1 takes the chosen scheme; screens 0 and 2 give blue on white and screen 1 gives white
    // with its own shadow colour.
    setColor(1, primaryColor, secondaryColor);
    System.gc();
  }

  private void initDeck() {
    // Card ids run from 0 to 51: rank is id % 13 and suit is id / 13.
    cardsLeft = 52;
    for (int card = cardsLeft - 1; card >= 0; card--) {
      deck[card] = (byte) card;
    }
  }

  // Takes a random card out of the remaining deck
  private int dealCard() {
    // The taken card is replaced by the last remaining one: with 52 left and index 10, deck[10]
    // gets deck[51] and 51 remain. cardsLeft must be above 0.
    int index = Math.abs(random.nextInt()) % cardsLeft;
    byte card = deck[index];
    if (index < cardsLeft - 1) {
      deck[index] = deck[cardsLeft - 1];
    }
    cardsLeft--;
    return card;
  }

  private int rankOf(int card) {
    // Rank 0–12 within a suit. handValue and drawCardFace treat rank r as face value r + 2, with
    // 12 as the ace.
    return card % 13;
  }

  private int suitOf(int card) {
    // Suit 0–3; cards 0–12 are suit 0.
    return card / 13;
  }

  private void sortByRank(int[] hand) {
    // Bubble sort, ascending by rank only. encodeBests relies on this order so that the highest
    // card becomes the most significant digit.
    boolean swapped = true;
    while (swapped) {
      swapped = false;
      for (int i = 0; i < hand.length - 1; i++) {
        if (rankOf(hand[i]) - rankOf(hand[i + 1]) > 0) {
          int tmp = hand[i];
          hand[i] = hand[i + 1];
          hand[i + 1] = tmp;
          swapped = true;
        }
      }
    }
  }

  // Scores a five-card hand: the hand category times 1000000 plus a tie-break value
  private int evaluateHand(int[] hand) {
    boolean flush = false;
    boolean straight = true;
    boolean fourOfAKind = false;
    int fourRank = 0;
    boolean threeOfAKind = false;
    int threeRank = 0;
    int pairCount = 0;
    int[] pairRanks = {0, 0};
    // These counts and the rank range are left filled for the discard helpers that run after this
    // evaluation.
    lowestcard = 100;
    highestcard = 0;
    for (int i = 0; i < 13; i++) {
      numberOfCards[i] = 0;
    }
    for (int i = 0; i < 4; i++) {
      numberOfSuits[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      int rank = rankOf(hand[i]);
      int suit = suitOf(hand[i]);
      numberOfCards[rank]++;
      numberOfSuits[suit]++;
      if (rank < lowestcard) {
        lowestcard = (byte) rank;
      }
      if (rank > highestcard) {
        highestcard = (byte) rank;
      }
    }
    int lastRank = -1;
    for (int suit = 0; suit < 4; suit++) {
      if (numberOfSuits[suit] == 5) {
        flush = true;
      }
    }
    // A straight needs five single ranks, each one above the last, and any pair or larger clears
    // it. Rank 12 counts only as the top of a run.
    for (int rank = 0; rank < 13; rank++) {
      switch (numberOfCards[rank]) {
        case 1:
          if (lastRank == -1 && straight) {
            lastRank = rank;
            break;
          }
          if (rank == lastRank + 1) {
            lastRank = rank;
            break;
          }
          straight = false;
          break;
        case 2:
          straight = false;
          pairRanks[pairCount] = rank;
          pairCount++;
          break;
        case 3:
          straight = false;
          threeOfAKind = true;
          threeRank = rank;
          break;
        case 4:
          straight = false;
          fourOfAKind = true;
          fourRank = rank;
          break;
      }
    }
    // A straight flush ending on rank 12 is the top category, 9000000.
    if (straight && flush && highestcard == 12) {
      return 9000000;
    }
    if (straight && flush) {
      return 8000000 + highestcard;
    }
    if (fourOfAKind) {
      return 7000000 + fourRank;
    }
    // Three of a kind plus a pair is a full house. Only the triplet rank breaks ties.
    if (threeOfAKind && pairCount == 1) {
      return 6000000 + threeRank;
    }
    if (flush) {
      return 5000000 + encodeBests(hand);
    }
    if (straight) {
      return 4000000 + highestcard;
    }
    if (threeOfAKind) {
      return 3000000 + threeRank;
    }
    if (pairCount == 2) {
      // For example, pairs of ranks 3 and 9 score 2000000 + 9 * 13 + 3 = 2000120, so the higher
      // pair decides first.
      if (pairRanks[0] > pairRanks[1]) {
        return 2000000 + pairRanks[0] * 13 + pairRanks[1];
      }
      return 2000000 + pairRanks[1] * 13 + pairRanks[0];
    }
    if (pairCount == 1) {
      return 1000000 + encodeBestsEx(hand, pairRanks[0]);
    }
    // High card: the five ranks in base 13, for example ranks 0, 2, 5, 7, 11 give 330421, always
    // below 1000000.
    return encodeBests(hand);
  }

  // Scores a hand in which cards of rank 0 are wild; only the category is returned
  private int evaluateWildHand(int[] hand) {
    boolean flush = false;
    boolean straight = true;
    boolean fiveOfAKind = false;
    boolean fourOfAKind = false;
    boolean threeOfAKind = false;
    int pairCount = 0;
    int[] pairRanks = {0, 0};
    lowestcard = 100;
    highestcard = 0;
    for (int i = 0; i < 13; i++) {
      numberOfCards[i] = 0;
    }
    for (int i = 0; i < 4; i++) {
      numberOfSuits[i] = 0;
    }
    for (int i = 0; i < 5; i++) {
      int rank = rankOf(hand[i]);
      int suit = suitOf(hand[i]);
      numberOfCards[rank]++;
      // Wild cards (rank 0) count only in numberOfCards[0]. Suits and the low and high ranks use
      // the natural cards.
      if (rank > 0) {
        numberOfSuits[suit]++;
        if (rank < lowestcard) {
          lowestcard = (byte) rank;
        }
        if (rank > highestcard) {
          highestcard = (byte) rank;
        }
      }
    }
    int lastRank = -1;
    byte wilds = numberOfCards[0];
    int gaps = 0;
    // Ranks from 1 upward: gaps inside the run of natural cards are charged to the wilds. Naturals
    // 4, 5, 7, 8 with one wild leave one gap and stay a straight.
    for (int rank = 1; rank < 13; rank++) {
      switch (numberOfCards[rank]) {
        case 1:
          if (lastRank == -1 && straight) {
            lastRank = rank;
            break;
          }
          if (rank == lastRank + 1) {
            lastRank = rank;
            break;
          }
          // gaps in the run have to be filled by wild cards
          gaps += rank - (lastRank + 1);
          if (gaps > wilds) {
            straight = false;
            break;
          }
          lastRank = rank;
          break;
        case 2:
          straight = false;
          pairRanks[pairCount] = rank;
          pairCount++;
          break;
        case 3:
          straight = false;
          threeOfAKind = true;
          break;
        case 4:
          straight = false;
          fourOfAKind = true;
          break;
      }
    }
    // A suit whose natural cards plus every wild reach 5 makes a flush.
    for (int suit = 0; suit < 4; suit++) {
      if (numberOfSuits[suit] == 5 || numberOfSuits[suit] + wilds == 5) {
        flush = true;
      }
    }
    if (wilds > 0) {
      // the wild cards join the largest group of equal ranks
      int groupSize = 1;
      if (fourOfAKind) {
        groupSize = 4;
      } else if (threeOfAKind) {
        groupSize = 3;
      } else if (pairCount > 0) {
        groupSize = 2;
      }
      // The wilds join the largest group. For example, pairs of 5s and 9s plus one wild give 2 + 1
      // = 3, a three of a kind; pairCount drops to 1 and the result is a full house (6000000).
      switch (groupSize + wilds) {
        case 3:
          threeOfAKind = true;
          if (pairCount > 0) {
            pairCount--;
          }
          break;
        case 4:
          fourOfAKind = true;
          break;
        case 5:
          fiveOfAKind = true;
          break;
      }
    }
    if (straight && flush && highestcard == 12 && wilds == 0) {
      return 9000000;
    }
    // Four wilds score 8750000 whatever the fifth card is.
    if (wilds == 4) {
      return 8750000;
    }
    // With lowestcard 8 or above and a straight, all natural cards lie in ranks 8 to 12.
    if (straight && flush && (highestcard == 12 || lowestcard >= 8)) {
      return 8500000;
    }
    if (fiveOfAKind) {
      return 8250000;
    }
    if (straight && flush) {
      return 8000000;
    }
    if (fourOfAKind) {
      return 7000000;
    }
    if (threeOfAKind && pairCount == 1) {
      return 6000000;
    }
    if (flush) {
      return 5000000;
    }
    if (straight) {
      return 4000000;
    }
    if (threeOfAKind) {
      return 3000000;
    }
    if (pairCount == 2) {
      return 2000000;
    }
    // Below two pair the result is 0. A single pair is not scored apart, so payPoker pays nothing
    // for it.
    return 0;
  }

  // Code for determining optimal cards to throw back.
  // These rely on numberOfCards and numberOfSuits as set up by the last hand evaluation.

  // Index of the card outside a four-card flush, or -1
  private int findOddSuitCard(int[] hand) {
    for (int suit = 0; suit < 4; suit++) {
      if (numberOfSuits[suit] == 4) {
        for (int i = 0; i < 5; i++) {
          if (suitOf(hand[i]) != suit) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  // Indices of the three cards that are not part of the pair
  private int[] findCardsOutsidePair(int[] hand) {
    int[] indices = new int[3];
    int pairRank = -1;
    int count = 0;
    // Uses the first rank with a count of 2. This helper is used when the hand holds one pair.
    for (int rank = 0; rank < 13; rank++) {
      if (numberOfCards[rank] == 2) {
        pairRank = rank;
        break;
      }
    }
    for (int i = 0; i < 5; i++) {
      if (rankOf(hand[i]) != pairRank) {
        indices[count] = i;
        count++;
      }
    }
    return indices;
  }

  // Indices of the two cards that are not part of the triplet
  private int[] findCardsOutsideTriplet(int[] hand) {
    int[] indices = new int[2];
    int tripletRank = -1;
    int count = 0;
    for (int rank = 0; rank < 13; rank++) {
      if (numberOfCards[rank] == 3) {
        tripletRank = rank;
        break;
      }
    }
    for (int i = 0; i < 5; i++) {
      if (rankOf(hand[i]) != tripletRank) {
        indices[count] = i;
        count++;
      }
    }
    return indices;
  }

  // Index of the lowest card whose rank occurs only once
  private int findSingleCard(int[] hand) {
    // Used for two pair, where the kicker is the only rank with a count of 1. Falls back to index
    // 0 when none is found.
    int singleRank = -1;
    for (int rank = 0; rank < 13; rank++) {
      if (numberOfCards[rank] == 1) {
        singleRank = rank;
        break;
      }
    }
    for (int i = 0; i < 5; i++) {
      if (rankOf(hand[i]) == singleRank) {
        return i;
      }
    }
    return 0;
  }

  // Looks for a single card that breaks an otherwise open four-card straight
  private int findStraightDrawDiscard(int[] hand) {
    // Example ranks 2, 5, 6, 7, 8: the lone 2 is marked for discard, the run 5–8 reaches length
    // four, and the index of the 2 is returned. Ranks 3, 4, 5, 6, 10 mark the 10 after the run of
    // four. Runs that touch rank 0 or 12 are left to findEndStraightDiscard.
    int runStart = -1;
    int runEnd = -1;
    int runLength = 0;
    boolean skipped = false;
    boolean hasDuplicate = false;
    int discardRank = -1;
    for (int rank = 0; rank < 13; rank++) {
      if (runEnd == -1) {
        if (numberOfCards[rank] > 0) {
          if (numberOfCards[rank] > 1) {
            hasDuplicate = true;
            discardRank = rank;
          }
          runStart = rank;
          runEnd = rank;
          runLength++;
        }
      } else if (numberOfCards[rank] > 0) {
        if (numberOfCards[rank] > 1) {
          hasDuplicate = true;
          discardRank = rank;
        }
        if (rank == runEnd + 1) {
          runEnd = rank;
          runLength++;
        } else if (runLength == 1 && !skipped) {
          discardRank = runEnd;
          skipped = true;
          runStart = rank;
          runEnd = rank;
        } else {
          if (runLength != 4) {
            discardRank = -1;
            break;
          }
          discardRank = rank;
        }
      }
    }
    // A discard is kept only for a four-card run that starts above rank 0 and ends below rank 12.
    if (discardRank != -1 || hasDuplicate && runLength == 4) {
      if (runLength == 4 && runStart != 0 && runEnd != 12) {
        for (int i = 0; i < 5; i++) {
          if (rankOf(hand[i]) == discardRank) {
            return i;
          }
        }
        return discardRank;
      }
      return -1;
    }
    return discardRank;
  }

  // Looks for the card to throw back when four ranks form a run at either end of the range
  private int findEndStraightDiscard(int[] hand) {
    // Four low ranks (0–3) or four high ranks (9–12): the card outside them is thrown back, or
    // else one card of a duplicated rank among them.
    if (numberOfCards[0] != 0 && numberOfCards[1] != 0 && numberOfCards[2] != 0 && numberOfCards[3] != 0) {
      for (int i = 0; i < 5; i++) {
        if (rankOf(hand[i]) > 3) {
          return i;
        }
      }
      for (int rank = 0; rank < 4; rank++) {
        if (numberOfCards[rank] > 1) {
          for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) == rank) {
              return i;
            }
          }
        }
      }
    } else if (numberOfCards[9] != 0 && numberOfCards[10] != 0 && numberOfCards[11] != 0 && numberOfCards[12] != 0) {
      for (int i = 0; i < 5; i++) {
        if (rankOf(hand[i]) < 9) {
          return i;
        }
      }
      for (int rank = 9; rank < 13; rank++) {
        if (numberOfCards[rank] > 1) {
          for (int i = 0; i < 5; i++) {
            if (rankOf(hand[i]) == rank) {
              return i;
            }
          }
        }
      }
    } else {
      // Otherwise, when the present ranks have at most one gap before four of them are found, the
      // lowest card is thrown back.
      int firstRank = -1;
      int gaps = 0;
      int ranksFound = 0;
      boolean runStarted = false;
      for (int rank = 0; rank < 13; rank++) {
        if (numberOfCards[rank] > 0) {
          if (!runStarted) {
            firstRank = rank;
          }
          ranksFound++;
          runStarted = true;
        } else if (runStarted) {
          gaps++;
          if (gaps > 1 && ranksFound < 4) {
            return -1;
          }
        }
      }
      for (int i = 0; i < 5; i++) {
        if (rankOf(hand[i]) == firstRank) {
          return i;
        }
      }
    }
    return -1;
  }

  private void replaceCard(int[] hand, int index) {
    // The new card comes from the remaining deck, so thrown cards do not go back into it.
    hand[index] = dealCard();
  }

  private void resetAi(int event) {
    // Only event 9 clears the mode. Every event resets aiPlanReady, aiMaxRaises and actionsTaken, so the
    // next decideBet recomputes its targets.
    if (event == 9) {
      aiMode = -1;
    }
    aiPlanReady = false;
    aiMaxRaises = 0;
    actionsTaken = 0;
  }

  private int decideBet(int[] eval, int evalResult, boolean secondDeal,
      int opponentBank, int deltaBet, int betSoFar) {

    if (betSoFar < 0)
      betSoFar = 0;

    // Column 17 of the level row sets strength; a value of 6 gives strength 6 and halfStrength 3.
    int strength = levelTable[levelIndex][17];
    int halfStrength = (levelTable[levelIndex][17]) >> 1;

    // Prevent arithmetic exceptions
    if (strength == 0)
      strength = 1;
    if (halfStrength == 0)
      halfStrength = 1;

    // aiPlanReady measures whether it's the first time in for one AI call
    if (aiPlanReady == false) {
      // This keeps only the category part of the score. For example, 2000121 gives 2000000 and a
      // classDistance of 3, and baseUnits is then 2000121*16/9000000+1 = 4.
      int handClass = evalResult - evalResult % 1000000;
      int classDistance = Math.abs(handClass / 1000000 - 5);

      int multiplier;
      // Hands below a straight use 16 and stronger ones 50, so baseUnits runs from 1 to 8 for the
      // weaker hands and from 23 to 51 for the stronger.
      if (evalResult < 4000000)
        multiplier = 16;
      else
        multiplier = 50;

      int baseUnits = (evalResult * multiplier) / (9000000) + 1;

      aiPlanReady = true;

      int mode = -1;

      // The mode is drawn once per round. enterFirstBetting's resetAi(9) clears it, while
      // enterSecondBetting's resetAi(12) keeps it. Mode 1 is chosen with odds (column 15 +
      // classDistance) in 60.
      if (aiMode == -1) {
        if (Math.abs(random.nextInt()) % 60 <
            levelTable[levelIndex][15] + classDistance)
          mode = 1;
        else
          mode = 0;
        aiMode = mode;
      }

      else
        mode = aiMode;

      // Mode 1 with a hand below a straight raises its target by classDistance and allows strength
      // + 1 raises. With a stronger hand it lowers the target, floors it at 100 and allows a
      // random 1 to strength raises. For example, baseUnits 4, halfStrength 3, a random 1 and
      // classDistance 3 aim at (4 + 3 + 1 + 3) * 20 = 220.
      if (mode == 1) {
        if (handClass < 4000000) {
          aiTargetBet = (baseUnits + halfStrength +
                        (Math.abs(random.nextInt()) % halfStrength) +
                        classDistance) * 20;
          aiMaxRaises = strength + 1;
        }
        else {
          aiTargetBet =
              (baseUnits + halfStrength + (Math.abs(random.nextInt()) % halfStrength) -
               classDistance) * 20;
          if (aiTargetBet < 100)
            aiTargetBet = 100;
          aiMaxRaises = Math.abs(random.nextInt()) % strength + 1;
        }
      }
      else {
        aiTargetBet = (baseUnits + halfStrength +
                      (Math.abs(random.nextInt()) % halfStrength)) * 20;
        aiMaxRaises = halfStrength + 1;
      }

      // For example, a column-16 value of 5 and a two-pair hand give 60-20-16 = 24. aiFoldChance is used
      // below as a percentage chance out of 100.
      aiFoldChance = (60 + levelTable[levelIndex][16] * -4);

      aiFoldChance -= 8 * (handClass / 1000000);

      if (aiFoldChance < 0)
        aiFoldChance = 0;
    }

    // aiTargetBet is the total bet the AI is aiming for,
    // aiMaxRaises the number of raises it is willing to make
    int rc;
    // Each call draws a fresh amount from 10 up to strength*12-1. The result is always -1, 0 or,
    // after the rounding below, one of 10, 25, 50 or 100.
    rc = Math.abs(random.nextInt()) % (strength * 12);
    if (rc < 10)
      rc = 10;

    // Once the bet is 100 or more the AI folds with aiFoldChance percent; from 50 the chance is
    // halved.
    if (betSoFar >= 100) {
      // Bet already very high
      if (Math.abs(random.nextInt()) % 100 < aiFoldChance)
        rc = -1;

    }
    else if (betSoFar >= 50) {
      if (Math.abs(random.nextInt()) % 100 < (aiFoldChance >> 1))
        rc = -1;

      if (rc == -1) {
        // A fold at that level may be turned back into a call (0) when betSoFar is below a random
        // share of the pot.
        if (betSoFar < Math.abs(random.nextInt()) % ( (currentBet) - betSoFar))
          rc = 0;
      }

    }

    if (rc > 0) {

      // A raise becomes a check or call (0) when no bet is owed and the fold roll succeeds at
      // betSoFar 0, when the raise count is used up, or when it would pass aiTargetBet.
      if (deltaBet == 0 && Math.abs(random.nextInt()) % 100 < aiFoldChance) {
        if (betSoFar == 0) {
          // The doubled value carries into later calls, because aiFoldChance is only recomputed after
          // resetAi clears aiPlanReady.
          aiFoldChance *= 2;
          rc = 0;
        } else
          rc = -1;
      }
      else if (actionsTaken >= aiMaxRaises)
          rc = 0;
      else if (deltaBet + betSoFar > aiTargetBet)
          rc = 0;
    }

    // This counts every call, including those returning -1 or 0, and is compared with aiMaxRaises to
    // cap the raises.
    actionsTaken++;

    if (rc > 0) {
      // A raise below betSoFar first has betSoFar added; rc 30 with betSoFar 40 becomes 70 and is
      // then rounded down to 50.
      if (rc < betSoFar)
        rc += betSoFar;

      // round to one of the available bet sizes
      if (rc <= 15)
        rc = 10;
      else if (rc <= 45)
        rc = 25;
      else if (rc <= 90)
        rc = 50;
      else
        rc = 100;
    }

    return rc;
  }

	private int exchangeOpponentCards(int[] hand) {
		// Sorting and evaluating first refill the count arrays that the find helpers read. The
		// return value is the number of cards replaced.
		sortByRank(hand);
		int type = evaluateHand(hand);
		int handCategory = type - type % 1000000;
		switch (handCategory) {
		case 0: // high card
		case 1000000: // pair
		{
			int replaced = 0;
			int replaceIdx;
			// Tried in order: a four-card flush, an inner straight draw, then an end straight
			// draw. Each replaces one card.
			if ((replaceIdx = findOddSuitCard(hand)) != -1) {
				replaceCard(hand, replaceIdx);
				replaced = 1;
			} else if ((replaceIdx = findStraightDrawDiscard(hand)) != -1) {
				replaceCard(hand, replaceIdx);
				replaced = 1;
			} else if ((replaceIdx = findEndStraightDiscard(hand)) != -1) {
				replaceCard(hand, replaceIdx);
				replaced = 1;
			} else {
				// With a pair and no draw, three cards are thrown in mode 0, and a random 0–2 in
				// mode 1.
				if (handCategory == 1000000) {
					int[] pairDiscards = findCardsOutsidePair(hand);
					int tosses = 3; // default keep 2 cards
					if (aiMode == 1) {
						tosses = Math.abs(random.nextInt()) % 3;
					}
					for (int i = 0; i < tosses; i++) {
						replaceCard(hand, pairDiscards[i]);
					}
					return tosses;
				}
				// High card with no draw: mode 0 always, and mode 1 with chance column 15 in 10,
				// throws back every card below rank 9, keeping ranks 9–12.
				if (aiMode == 0
						|| Math.abs(random.nextInt()) % 10 < levelTable[levelIndex][15]) {
					for (int i = 0; i < 5; i++) {
						if (rankOf(hand[i]) < 9) {
							replaced++;
							replaceCard(hand, i);
						}
					}
				}
			}
			return replaced;
		}
		// Two pair replaces the kicker and three of a kind both other cards; straights and better
		// keep all five (0).
		case 2000000:
			replaceCard(hand, findSingleCard(hand));
			return 1;
		case 3000000: {
			int[] tripletDiscards = findCardsOutsideTriplet(hand);
			replaceCard(hand, tripletDiscards[0]);
			replaceCard(hand, tripletDiscards[1]);
			return 2;
		}
		default:
			return 0;
		}
	}

	private int encodeBests(int[] hand) {
		// Digits in base 13 with hand[0] as the lowest, so after sortByRank the highest card
		// weighs 13^4.
		int score = 0, mult = 1;
		for (int i = 0; i < hand.length; i++) {
			score += rankOf(hand[i]) * mult;
			mult *= 13;
		}
		return score;
	}

	// Base-13 encoding of the ranks with the given rank moved to the highest digit
	private int encodeBestsEx(int[] hand, int exceptRank) {
		// A pair of 5s with kickers 1, 3, 9 gives 1 + 3 * 13 + 9 * 169 = 1561, plus 5 * 2197 =
		// 12546, so the pair rank outweighs every kicker.
		int score = 0, mult = 1;
		for (int i = 0; i < hand.length; i++) {
			if (rankOf(hand[i]) != exceptRank) {
				score += rankOf(hand[i]) * mult;
				mult *= 13;
			}
		}
		return score + exceptRank * mult;
	}

	private void unloadLevelSelect(boolean keepLevelData) {
		// Leaving level selection: pair 1 returns to the blue scheme and the selection art is
		// freed; keepLevelData keeps the opponent's images marked for a game about to start.
		useBlueHighlight();
		releaseLevelSelectArt();
		if (!keepLevelData) {
			releaseLevelData();
		}
		flushAssets();
		System.gc();
	}

	private void useWhiteHighlight() {
		// Screen 1 scheme: pair 1 draws white.
		setScreen(1);
	}

	private void useBlueHighlight() {
		setScreen(2);
	}

	private void releaseLevelData() {
		if (levelTable != null) {
			// Releases each level's background image id (column 0) and drops any opponent picture
			// still held.
			for (int i = 0; i < levelCount; i++) {
				releaseAsset(levelTable[i][0]);
			}
		}
		// The flush here frees the picture's assets at once.
		if (opponentPicture != null) {
			opponentPicture.dispose();
			opponentPicture = null;
			flushAssets();
		}
		System.gc();
	}

	private void loadLayers(int mask) {
		// The cursor menu and its assets 5 and 16 are built only once while levelSelectAnim is null. Bit 0x2
		// loads asset 17, the background image.
		if ((mask & 0x1) != 0 && levelSelectAnim == null) {
			loadAsset(5);
			loadAsset(16);
			flushAssets();
			levelSelectAnim = new MenuModel(5, 16);
			levelSelectAnim.setPosition(64, 64);
			levelSelectAnim.setAnimation(2 + (currentLevel - 1) * 3);
			levelSelectAnim.setLoop(false);
			levelSelectAnim.prepare();
		}
		if ((mask & 0x2) != 0) {
			loadAsset(17);
			flushAssets();
		}
		System.gc();
	}

	private void releaseLevelSelectArt() {
		if (levelSelectAnim != null) {
			levelSelectAnim.dispose();
			levelSelectAnim = null;
			System.gc();
		}
		// Assets 5, 16 and 17 are released even when levelSelectAnim was already null.
		releaseAsset(5);
		releaseAsset(16);
		releaseAsset(17);
		flushAssets();
	}

	private void leaveLevelSelect() {
		// Back to the main menu: strings, selection art and level data are released, then mode 2,
		// screen 0 reloads the menu.
		stopSounds();
		stopSounds();
		playSound(SOUND_ID_CLICK, true, 1);
		releaseAsset(LEVEL_STRINGS_ID);
		flushAssets();
		unloadLevelSelect(false);
		setState(2, 0);
		clearSelection();
	}

	private void returnToLevelSelect() {
		// Back from the opponent's intro or the game choice to level selection. Screen 3 reloads
		// its art, and opponentFrame -1 forces the next background rebuild.
		stopSounds();
		stopSounds();
		releaseLevelData();
		resetRound();
		clearSelection();
		// The same level stays selected.
		currentLevel = (byte) (levelIndex + 1);
		opponentFrame = -1;
		screenState = 3;
	}

	private void stepLoading() {
		switch (loadStage) {
		// Free-play entry (screen 6): stage 1 sets up the level and the lowest credit count the
		// player may pick. A won level allows 0.
		case 1: {
			setScreen(2);
			levelIndex = (byte) (currentLevel - 1);
			resetLevelState();
			boolean isFirst = true;
			if (levelIndex > 0) {
				isFirst = levelProgress[levelIndex] == 0
						&& levelProgress[levelIndex - 1] > 0;
			}
			// A won level gets 0. The first unplayed level takes the value carried in levelProgress[8].
			// Others take column 13 of the level table.
			if (levelProgress[levelIndex] > 0) {
				minCredits = 0;
			} else if (isFirst) {
				minCredits = levelProgress[8];
			} else {
				minCredits = (byte) (levelTable[levelIndex][13]);
			}
			// -10 tells updateCreditChoice to start its 3000 ms message timer on first entry.
			timer = -10;
			// A floor below the level's cap shows one message and a floor at the cap another, both
			// in bubble slot 0.
			if (minCredits < levelTable[levelIndex][13]) {
				setTextSlot(0, getString(1441829), -1);
			} else {
				setTextSlot(0, getString(1441830), -1);
			}
			loadStage = 2;
			break;
		}
		case 6:
			// Stage 6 starts the opponent at full credits and hands over to the credit screen 7
			// with a full redraw (bit 1 of drawMask, drawnMask 0).
			opponentCredits = (byte) (levelTable[levelIndex][13]);
			screenState = 7;
			drawMask = 513;
			redrawPending = true;
			drawnMask = 0;
			prevState = 3;
			return;
		default:
			break;
		}
		// The other stages only draw the progress bar and advance, one per frame.
		drawLoadProgress(loadStage);
		++loadStage;
	}

	private void loadLevelSelectStep() {
		// frameCount is reset to restart the arrow blink. One step runs per frame: free the menus
		// and load card art (0), level strings (1), the selection menu model (3), the background
		// (4), recolour (5), then start the level animation (6).
		frameCount = 0;
		switch (setupStep) {
		case 0:
			releaseTitleImage();
			releaseResources();
			clearSelection();
			loadSpriteAndCardImages();
			drawLoadProgress(0);
			break;
		case 1:
			drawLoadProgress(1);
			loadAsset(LEVEL_STRINGS_ID);
			flushAssets();
			break;
		case 3:
			drawLoadProgress(2);
			loadLayers(1);
			break;
		case 4:
			drawLoadProgress(3);
			loadLayers(2);
			break;
		case 5:
			drawLoadProgress(5);
			useWhiteHighlight();
			break;
		case 6:
			isQuickGame = false;
			selectedAction = -1;
			// -2 is not 1, so drawLevelArrows treats the arrows as active until drawLevelInfo,
			// called by redrawBackground, sets the exact bits.
			levelArrowFlags = -2;
			screenState = 5;
			setupStep = 0;
			animFrame = 0;
			redrawBackground();
			break;
		default:
			break;
		}
		// Case 6 sets screenState 5 and resets setupStep, so the increment must be skipped there.
		// Page 2 has no case and only advances.
		if (screenState != 5) {
			++setupStep;
		}
	}

	private void handleLevelSelectInput() {
		// The lock hint blinks over the art while the selected level is not yet open.
		drawLockedHint();
		if ((keyState & ~lastKeyState) != 0) {
			boolean playClick = true;
			if ((keyState & ~lastKeyState & 0xc0028) != 0) {
				// previous level
				gameChoice = currentLevel;
				// The lowest level is 1; pressing past it is clamped and plays no click.
				currentLevel--;
				if (currentLevel <= 0) {
					playClick = false;
					currentLevel = 1;
				}
				if (gameChoice != currentLevel) {
					// Moving back plays animation 3 + currentLevel * 3 and moving forward 1 +
					// (currentLevel − 1) * 3: going from level 3 to 2 plays 9, and from 1 to 2
					// plays 4. loadLayers starts level 1 on animation 2.
					levelSelectAnim.setAnimation(3 + currentLevel * 3);
					screenState = 5;
				}
			} else if ((keyState & ~lastKeyState & 0x300280) != 0) {
				// next level
				gameChoice = currentLevel;
				currentLevel++;
				if (currentLevel > levelCount) {
					playClick = false;
					currentLevel = levelCount;
				}
				if (gameChoice != currentLevel) {
					levelSelectAnim.setAnimation(1 + (currentLevel - 1) * 3);
					screenState = 5;
				}
			} else if ((keyState & ~lastKeyState & 0x408040) != 0) {
				// A level can be entered in freePlay mode, as level 1, or once the level before it
				// has a nonzero best bet.
				if (freePlay || currentLevel == 1 || levelProgress[currentLevel - 2] > 0) {
					releaseLevelSelectArt();
					if (!freePlay) {
						// Career play goes straight to the opponent setup (screen 8). Free play
						// first goes through stepLoading (screen 6) and the credit choice.
						screenState = 8;
					} else {
						loadStage = 0;
						screenState = 6;
					}
					menuVisible = false;
					gameChoice = 0;
					clearSelection();
					return;
				}
			} else {
				// The right soft key returns to the main menu; any other unhandled key plays no
				// click.
				if ((keyState & ~lastKeyState & 0x10000) != 0) {
					leaveLevelSelect();
					return;
				}
				playClick = false;
			}
			if (playClick) {
				playSound(SOUND_ID_CLICK, true, 1);
			}
		} else {
			// With no new key the title bar is redrawn every frame, which also refreshes the arrow
			// flags.
			drawLevelInfo(currentLevel - 1);
		}
	}

	private void updateLevelChangeAnimation() {
		// One animation step per frame. When the animation ends, input screen 4 follows. The whole
		// background is redrawn each frame.
		levelSelectAnim.tick(false);
		MenuModel.paintAll(null);
		if (levelSelectAnim.isAnimationDone()) {
			screenState = 4;
		}
		redrawBackground();
	}

	private void advanceSetup() {
		// From setupStep 0 the frames go: progress stage 0; then fillColor set and stage 1; then
		// the jump to 5 makes the third frame finish the setup.
		levelIndex = (byte) (currentLevel - 1);
		switch (setupStep) {
		case 1:
			// Integer.MAX_VALUE is 0x7FFFFFFF, which DirectGraphics reads as ARGB with alpha 0x7F,
			// so fillRect draws a half-transparent white wash.
			setFillColor(Integer.MAX_VALUE);
			break;
		case 2:
			setupStep = 5;
			break;
		default:
			break;
		}
		++setupStep;
		// Pages 1 to 5 play animation setupStep - 1, e.g. page 1 plays animation 0.
		if (setupStep <= 5) {
			drawLoadProgress(setupStep - 1);
			return;
		}
		setupStep = 0;
		// A level never won starts with intro text page 0; a won level goes straight to page 2.
		if (levelProgress[levelIndex] == 0) {
			levelTextPage = 0;
		} else {
			levelTextPage = 2;
		}
		screenState = 9;
		introDone = false;
		drawLevelStats();
		playSound(3, true, 1);
	}

	private void handleOpponentIntroInput() {
		// The first key reveals the intro text, or goes back on the right soft key. After that,
		// left and right scroll the text, and other keys step pages: page 0 to 1, and page 1 or 2
		// on to the game choice (screen 10).
		if ((keyState & ~lastKeyState) != 0) {
			if (!introDone) {
				if ((keyState & ~lastKeyState & 0x10000) != 0) {
					returnToLevelSelect();
					return;
				}
				introDone = true;
				drawLevelStats();
				drawOpponentIntroText();
				return;
			}
			if (!scrollTextByKeys()) {
				if ((keyState & ~lastKeyState & 0x10000) != 0) {
					returnToLevelSelect();
					return;
				}
				switch (levelTextPage) {
				case 0:
					levelTextPage = 1;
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
			drawOpponentIntroText();
		}
	}

	private void showGameChoiceMenu() {
		// Game 0 is always offered. Game 1 needs level 1 won and game 2 the middle level
		// (levelCount >> 1). A locked entry shows a placeholder label and is not counted.
		boolean blackjackUnlocked = levelProgress[0] > 0;
		boolean videoPokerUnlocked = levelProgress[levelCount >> 1] > 0;

		gameMenuTitle = getString(1441813);
		levelTextPage = 2;
		gameMenuLabels[0] = getString(1441842);
		// menuItemCount bounds gameChoice in handleMenuInput.
		menuItemCount = 1;
		if (blackjackUnlocked) {
			gameMenuLabels[1] = getString(1441843);
			++menuItemCount;
		} else {
			gameMenuLabels[1] = getString(1441845);
		}
		if (videoPokerUnlocked) {
			gameMenuLabels[2] = getString(1441844);
			++menuItemCount;
		} else {
			gameMenuLabels[2] = getString(1441845);
		}
		drawLevelStats();
		drawOptionMenu();
		screenState = 11;
	}

	private void handleMenuInput() {
		if ((keyState & ~lastKeyState) != 0) {
			if ((keyState & ~lastKeyState & 0x10000) != 0) {
				returnToLevelSelect();
				return;
			}
			if ((keyState & ~lastKeyState & 0x300280) != 0) {
				// Down, right, '8' or '6' move forward with wrap.
				gameChoice = (byte) ((gameChoice + 1) % menuItemCount);
			} else if ((keyState & ~lastKeyState & 0xc0028) != 0) {
				// Adding menuItemCount - 1 steps back without going negative, e.g. count 3 and
				// gameChoice 0 gives 2.
				gameChoice = (byte) ((gameChoice + (menuItemCount - 1))
						% menuItemCount);
			} else if ((keyState & ~lastKeyState & 0x408040) != 0) {
				stopSounds();
				stopSounds();
				// gameChoice 0, 1 or 2 becomes gameType. setState(3, 0) starts the game through
				// startNewGame, and the level data stays loaded.
				gameType = gameChoice;
				unloadLevelSelect(true);
				setState(3, 0);
				return;
			}
			drawLevelStats();
		}
		drawOptionMenu();
	}

	private boolean scrollTextByKeys() {
		boolean scrollKeyPressed = false;
		// Left lowers textScrollLine to no less than 0. Right raises it unless textEndShown. Any other
		// input resets it to 0.
		if ((keyState & ~lastKeyState & 0xc0028) != 0) {
			scrollKeyPressed = true;
			if (textScrollLine > 0) {
				textScrollLine--;
			}
		} else if ((keyState & ~lastKeyState & 0x300280) != 0) {
			scrollKeyPressed = true;
			if (!textEndShown) {
				textScrollLine++;
			}
		}
		if (!scrollKeyPressed) {
			textScrollLine = 0;
		}
		return scrollKeyPressed;
	}

	private void drawLevelInfo(int index) {
		levelArrowFlags = 1;
		// Bits 2 and 4 of levelArrowFlags are read by drawLevelArrows as the previous and next arrow flags.
		if (index > 0) {
			levelArrowFlags |= 2;
		} else {
			levelArrowFlags &= 0xfffffffd;
		}
		if (index < (levelCount - 1)) {
			levelArrowFlags |= 4;
		} else {
			levelArrowFlags &= 0xfffffffb;
		}
		// The title row is a 13-pixel bar with the level name in colour pair 1, prefixed with a
		// free-play label when freePlay is set.
		String title = "_1" + getString(levelTable[index][21]);
		int lineH = 13;
		graphics.setClip(0, 0, 128, lineH);
		graphics.setColor(1648847);
		graphics.fillRect(0, 0, 128, lineH);
		graphics.setColor(2500695);
		graphics.fillRect(1, 1, 126, lineH - 2);
		if (freePlay) {
			title = "_1" + getString(1441841) + "_0 - " + title;
		}
		drawCentered(title, 64, 2, 0);
		drawSoftKeys(8, 10);
	}

	private void redrawBackground() {
		// Asset 17 is drawn below the 13-pixel title bar, then the MenuModel sprites, then the
		// title bar itself.
		graphics.setClip(0, 0, 128, 128);
		graphics.setColor(14607333);
		graphics.fillRect(0, 0, 128, 128);
		graphics.drawImage(getImage(17), 0, 13, Graphics.TOP | Graphics.LEFT);
		MenuModel.paintAll(graphics);
		drawLevelInfo(currentLevel - 1);
	}

	private void drawLockedHint() {
		if (!freePlay && currentLevel != 1
				&& levelProgress[currentLevel - 2] <= 0) {
			// The box is twice the text width, centred on x 64, and the text switches between
			// pairs 0 and 1 every 330 ms.
			int tw = measureText(getString(1441846));
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRoundRect(64 - tw - 1, 50,
					(tw << 1) + 2, 29, 6, 6);
			graphics.setColor(16777215);
			graphics.fillRoundRect(64 - tw, 51, (tw << 1), 27,
					5, 5);
			drawCentered(
					getString(1441846),
					64, 60,
					frameTime % 660L < 330L ? 0 : 1);
		}
	}

	private void drawLevelStats() {
		noTextShadow = false;
		// livesLeft holds opponentCredits while the level's column 13 value is drawn, then opponentCredits is restored.
		livesLeft = opponentCredits;
		opponentCredits = (byte) (levelTable[currentLevel - 1][13]);
		// curState -1 keeps drawHud from drawing soft keys during this redraw.
		curState = -1;
		redrawScreen();
		opponentCredits = livesLeft;
		clearOptionArea = true;
		// Left column centred on x 34: level name, the column 14 value with a label, a heading,
		// then four icons.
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
		// Of the four icons, the first column-18 use frame 6 and the rest frame 7.
		int halfRowWidth = (GraphicsUtil.getFrameWidth(1, 6) << 1);
		for (int i = 0; i < 4; ++i) {
			int icon;
			if (i < levelTable[currentLevel - 1][18]) {
				icon = 6;
			} else {
				icon = 7;
			}
			GraphicsUtil.drawFrame(1, icon, 34 - halfRowWidth + i * GraphicsUtil.getFrameWidth(1, 6), y, 0, graphics);
		}
		y += 22;
		// Until the intro text is opened, the best results of the three games for this level are
		// listed, with the values aligned after the widest label.
		if (!introDone) {
			drawText("_1" + getString(1441852), 1, y, 0);
			y += 11;
			int offsetX = 0;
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
				drawText("_1" + levelScores[currentLevel - 1][i] + "$",
						offsetX + 1, y, 0);
				y += 11;
			}
			drawSoftKeys(14, 10);
		}
	}

	private void drawOpponentIntroText() {
		int textId = 0;
		// Intro page 0 shows text column 23, page 1 column 24 and page 2 column 27 of the level
		// row.
		switch (levelTextPage) {
		case 0:
			textId = levelTable[currentLevel - 1][23];
			break;
		case 1:
			textId = levelTable[currentLevel - 1][24];
			break;
		case 2:
			textId = levelTable[currentLevel - 1][27];
			break;
		default:
			break;
		}
		int y = 66;
		graphics.setClip(0, 0, 128, 128);
		fillRect(0, y, 128, 128 - y);
		drawScrollableText(getString(textId), y, 128, 128 - y, 0);
		drawSoftKeys(14, 10);
	}

	private void drawOptionMenu() {
		int maxW = 0;
		int selectedY = 0;
		int y = 73;
		if (clearOptionArea) {
			clearOptionArea = false;
			fillRect(0, y - 2, 128, 128 - y + 2);
		}
		drawCentered(gameMenuTitle, 64, y, 0);
		y += 11;
		for (int i = 0; i < 3; ++i) {
			String str = gameMenuLabels[i];
			if (gameChoice == i) {
				// The selected label blinks by taking '_1' (pair 1) for half of every 660 ms.
				if ((frameTime % 660L) < 330L) {
					str = "_1" + gameMenuLabels[i];
				}
				selectedY = y;
			}
			int w = drawCentered(str, 64, y, 0);
			if (w > maxW) {
				maxW = w;
			}
			y += 11;
		}
		// selectedY stays 0 if gameChoice is outside 0 to 2.
		setSelector(64 - (maxW >> 1), selectedY, false);
		markSelectionDrawn();
		drawSoftKeys(8, 10);
	}

	private void drawLevelArrows(Graphics g) {
		// Arrows show only on level-selection screens 4 and 5; anywhere else the flags reset to 1,
		// meaning off.
		if (levelArrowFlags == 1 || (screenState != 4 && screenState != 5)) {
			levelArrowFlags = 1;
		} else {
			// The arrows are visible 10 frames out of every 20. In the off half their area is
			// filled with the background colour to erase them.
			boolean blink = (frameCount % 20) < 10;
			int arrowH = GraphicsUtil.getFrameHeight(1, 4);
			if ((levelArrowFlags & 2) != 0) {
				if (blink) {
					GraphicsUtil.drawFrame(1, 4, 22, 128 - arrowH - 2,
									0, g);
				}
			}
			if ((levelArrowFlags & 4) != 0) {
				if (blink) {
					GraphicsUtil.drawFrame(1, 3, 37, 128 - arrowH - 2,
									0, g);
				}
			}
			if (!blink) {
				g.setClip(0, 0, 128, 128);
				g.setColor(14607333);
				g.fillRect(22, 128 - arrowH - 2, (GraphicsUtil.getFrameWidth(1, 3) - 22) + 37, arrowH);
			}
		}
	}

	private void loadLevelTable() {
		levelTable = null;
		loadAsset(34);
		flushAssets();
		byte[] data = getBytesResource(34);
		int index = 0;
		// Layout after the count byte, per level: three ints (columns 0–2), two bytes (4, 5), two
		// ints (6, 7), eleven bytes (8–18) and two ints (19, 20), 41 bytes in all. Columns 3 and
		// 28 stay 0.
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
			// These ids are entries of string table 24 (1572864 = 24 << 16).
			levelTable[i][22] = 1572867 + i;
			levelTable[i][23] = 1572870 + i;
			levelTable[i][24] = 1572873 + i;
			levelTable[i][25] = 1572876 + i;
			levelTable[i][26] = 1572879 + i;
			levelTable[i][27] = 1572882 + i;
		}
		// The table is only marked for release; it is freed at the next flushAssets.
		releaseAsset(34);
		// Record 3 is levelProgress as saved (9 bytes). Without it, progress starts empty and the
		// first level's column 13 value becomes the credit floor.
		if (hasSavedRecord(3)) {
			levelProgress = readRecord(3);
		} else {
			for (int i = 0; i < 8; ++i) {
				levelProgress[i] = 0;
			}
			levelProgress[8] = (byte) (levelTable[0][13]);
		}
		// Record 2 holds two ints per level and game, in the layout saveScores writes.
		if (hasSavedRecord(2)) {
			byte[] scoreData = readRecord(2);
			int idx = 0;
			for (int i = 0; i < 8; ++i) {
				for (int j = 0; j < 3; ++j) {
					levelScores[i][j] = readInt(scoreData, idx);
					idx += 4;
					maxScores[i][j] = readInt(scoreData, idx);
					idx += 4;
				}
			}
		} else {
			for (int i = 0; i < 8; ++i) {
				for (int j = 0; j < 3; ++j) {
					levelScores[i][j] = 0;
					maxScores[i][j] = 0;
				}
			}
		}
	}

   private void updateState() {
      // Process timers based on frame delta
      if (timer > 0) {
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
            // Screen 2 draws one progress stage, then screen 12 prepares the table.
            drawLoadProgress(0);
            screenState = 12;
            break;
         case 3:
            loadLevelSelectStep();
            break;
         case 4:
            handleLevelSelectInput();
            break;
         case 5:
            updateLevelChangeAnimation();
            break;
         case 6:
            stepLoading();
            break;
         case 7:
            updateCreditChoice();
            render();
            break;
         case 8:
            advanceSetup();
            break;
         case 9:
            handleOpponentIntroInput();
            break;
         case 10:
            showGameChoiceMenu();
            break;
         case 11:
            handleMenuInput();
            break;
         case 12:
            prepareGameTable();
            break;
         case 13:
            tick();
            break;
         case 14:
            showGameOverScreen();
            break;
         case 15:
            // Screen 15 (game over) waits for a key after delayTimer ends, then returns to the
            // main menu with input cleared.
            if ((keyState & ~lastKeyState) != 0 && delayTimer <= 0) {
               queueHead = queueTail;
               keyState = 0;
               lastKeyState = 0;
               lastDigit = 0;
               holdTimer = 0;
               setState(2, 0);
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
    * drawMask is a bit mask of layers to draw, in this order. For example 69 = 64+4+1 (chip
    * status, dealt cards up to dealIndex, full redraw), 705 = 512+128+64+1, 73 = 64+8+1.
    */
   private void render() {
      if ((drawMask & 1) != 0 || forceDraw) {
         redrawScreen();
      }

      // Bit 2 draws all five player cards and bit 4 only up to dealIndex, so cards appear one by
      // one during the deal.
      if ((drawMask & 2) != 0) {
         drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 79, 5);
      }

      if ((drawMask & 4) != 0) {
         drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 79, dealIndex);
      }

      if ((drawMask & 16) != 0) {
         drawPokerControls();
      }

      if ((drawMask & 64) != 0) {
         drawStatusBar();
      }

      if ((drawMask & 128) != 0) {
         drawBetButtons();
      }

      // Help lines start at y 86 and step 11 pixels, so three lines sit at 86, 97 and 108.
      // lineCount must not exceed messageLines.length (3).
      if ((drawMask & 1024) != 0) {
         graphics.setClip(0, 0, 128, 128);
         int y = 86;
         if (forceRedraw) {
            fillRect(0, y - 2, 128, 128 - y + 2);
         }

         for (int i = 0; i < lineCount; i++) {
            if (messageLines[i] != null) {
               drawCentered(messageLines[i], 64, y, 0);
            }
            y += 11;
         }
      }

      if ((drawMask & 8) != 0) {
         drawSlots();
      }

      if ((drawMask & 4096) != 0) {
         drawSoftKeys(-1, 10);
      }

      // Bubbles are drawn after the cards and buttons so they sit on top.
      if (drawMode != 2) {
         drawTextSlots();
      }

      // During payout the win or loss title is drawn over everything.
      if (curState == 15 && payoutStarted) {
         drawTitle();
      }

      // The mask just drawn is kept in drawnMask; the handlers reset it to 0 when the screen
      // content changes.
      drawnMask = drawMask;
   }

 
   private void detectChange() {
      // State 3 lets changed cards show: each frame at most one changed slot, dealer first, is
      // copied and drawnMask cleared so the next render redraws. When none differ, play moves on
      // to nextState.
      for (int i = 0; i < 5; i++) {
         if (dealerSlotsDrawn[i] != dealerSlots[i]) {
            drawnMask = 0;
            dealerSlotsDrawn[i] = dealerSlots[i];
            return;
         }
      }

      for (int i = 0; i < 5; i++) {
         if (playerSlotsDrawn[i] != playerSlots[i]) {
            drawnMask = 0;
            playerSlotsDrawn[i] = playerSlots[i];
            return;
         }
      }

      prevState = curState;
      curState = nextState;
   }

 
   /**
    * While timer runs, sound 1 plays once (guarded by shuffleSoundPlayed). After that,
    * one more card is revealed every 300 ms until five are shown.
    */
   private void updateDeal() {
      if (timer == 0) {
         clearTextSlots();
         // dealDelay still equals its start value only on the first frame after the timer, which
         // forces one redraw.
         if (dealDelay == 300) {
            redrawPending = true;
         }

         if (dealDelay <= 0) {
            if (dealIndex < 5) {
               dealIndex++;
               dealDelay = 300;
            }
         } else {
            dealDelay -= frameDelta;
         }

         if (redrawCards) {
            redrawCards = false;
         }

         // The deal ends only when every player slot's drawn flag matches its target.
         for (int i = 0; i < 5; i++) {
            if (playerSlotsDrawn[i] != playerSlots[i]) {
               return;
            }
         }

         dealerScore = evaluateHand(dealerValues);
         if (dealerScore < 1000000) {
         }

         if (dealerScore > 3000000) {
         }

         prevState = curState;
         curState = nextState;
      } else {
         if (!shuffleSoundPlayed) {
            playSound(1, true, 5);
            shuffleSoundPlayed = true;
         }
      }
   }

 
   private void tryStartGame() {
      // gameMode 1 (chosen in updateMenu after beating the opponent) refills the bank to 1000000
      // every round.
      if (gameMode == 1) {
         bank = 1000000;
      }

      // A round needs at least 10 in both bank and chips, because 10 is taken from each as the
      // opening stake. Since bet and opponentBet both start at 10, nothing is owed at first.
      if (bank >= 10 && chips >= 10) {
         // Bit 4 marks advances granted by the else branch before this round started. They are
         // kept (bits 1 and 2) for settleBet to reclaim, and bit 4 itself is cleared.
         if ((advanceFlags & 4) == 0) {
            advanceFlags = 0;
         }

         advanceFlags &= -5;
         if (shuffleSoundPlayed) {
            shuffleSoundPlayed = false;
         }

         transferAmount = 0;
         shownChips = 0;
         shownBank = 0;
         transferMode = 0;
         // The pot starts at 20, the two opening stakes of 10.
         currentBet = 20;
         livesLeft = opponentCredits;
         bank -= 10;
         opponentBet = 10;
         pendingBid = -1;
         chips -= 10;
         bet = 10;
         roundFolded = false;
         selectorVisible = false;
         setCardGap(9);
         initDeck();
         clearTextSlots();

         // Both hands are dealt at once; updateDeal then reveals the player's cards one every 300
         // ms.
         for (int i = 0; i < 5; i++) {
            dealerValues[i] = dealCard();
            playerCards[i] = dealCard();
         }

         // openingSide alternates between 1 and 2 each round, and actingSide copies it, so which side
         // acts first alternates.
         if (openingSide == 2) {
            openingSide = 1;
            actingSide = 1;
         } else {
            openingSide = 2;
            actingSide = 2;
         }

         opponentCalled = false;
         finishing = false;
         // The player's five slots are set face up so updateDeal can wait for them to be drawn.
         markSlots(1);
         setTextSlot(0, getString(1441902), -1);
         drawMask = 69;
         drawnMask = 0;
         // The 2500 ms timer covers the shuffle sound before the reveal, and state 4 then leads to
         // 9, the first betting round.
         timer = 2500;
         actionDelay = 250;
         dealDelay = 300;
         dealIndex = 0;
         curState = 4;
         nextState = 9;
         firstTurnDone = false;
      } else {
         // A side with less than 10 gets an advance, and the round is tried again from state 8
         // after 1500 ms in wait state 0.
         advanceFlags = 0;
         if (bank < 10) {
            advanceFlags = (byte)(advanceFlags | 6);
            bankAdvances++;
            // The top-up grows with each attempt. For example, loanCount 0 and loanBase 0 give 150
            // on the first attempt and 200 on the second.
            bank += 100 + (loanCount + bankAdvances) * 50 + loanBase;
            setTextSlot(0,
                  new StringBuffer().append(getString(1441913)).append("$")
                        .append(100 + (loanCount + bankAdvances) * 50 + loanBase).append(".").toString(),
                  -1);
         }

         if (chips < 10) {
            // Bits 1 and 4: an advance of 300 chips.
            advanceFlags = (byte)(advanceFlags | 5);
            chipAdvances++;
            chips += 300;
            setTextSlot(0, getString(1441931), -1);
         }

         drawMask = 69;
         drawnMask = 0;
         timer = 1500;
         nextState = 8;
         curState = 0;
      }
   }
 
   private void playTurn() {
      // 705 is 512 + 128 + 64 + 1: full redraw, bet buttons and status bar.
      drawMask = 705;
      if (!finishing) {
         // actingSide 1 is the player's turn.
         if (actingSide == 1) {
            // After the opponent has called, a key or the timer ends the betting.
            if (opponentCalled) {
               if ((keyState & ~lastKeyState) != 0 || timer == 0) {
                  timer = 0;
                  finishing = true;
               }
            } else {
               boolean paid = false;
               boolean firstTurnWasDone = firstTurnDone;
               int raise = -1;
               int toCall = opponentBet - bet;
               boolean callChosen = false;
               boolean foldChosen = false;
               markSelectionDrawn();
               // Moving while already in state 10 only redraws the buttons near the choice
               // (buttonPressed).
               if ((keyState & ~lastKeyState & 3932840) != 0 && prevState == 10) {
                  redrawPending = true;
                  buttonPressed = true;
               }

               prevState = 10;
               // The six buttons are numbered 1–6 in two rows of three: call or check, fold, $10
               // on top and $25, $50, $100 below. Left and right step with wrap.
               if (pendingPlayerBid == 0) {
                  if ((keyState & ~lastKeyState & 524320) != 0) {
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

                  // Up and down move to the other row: (betChoice + 9) % 6 and (betChoice + 3) % 6
                  // with 0 read as 6 both turn 2 into 5 and 5 into 2.
                  if ((keyState & ~lastKeyState & 262152) != 0) {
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
                           callChosen = true;
                           break;
                        case 2:
                           foldChosen = true;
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

                  // Clearing bit 128 in drawnMask forces the buttons to redraw.
                  if ((keyState & ~lastKeyState & 4194368) != 0) {
                     drawnMask &= -129;
                  }

                  if (callChosen) {
                     clearTextSlots();
                     // The opening player's first call is a check: nothing is paid and the
                     // opponent acts.
                     if (openingSide == 1 && !firstTurnDone) {
                        setTextSlot(0,
                              new StringBuffer().append(getString(1441925)).append(getString(1441906)).toString(),
                              -1);
                        firstTurnDone = true;
                        timer = 1000;
                        actingSide = 2;
                        redrawPending = true;
                     } else {
                        if (!placeBet(1, toCall)) {
                           // A failed payment leaves a pending amount in pendingPlayerBid: negative means
                           // a call of toCall, positive means a raise. On the next call the
                           // pendingPlayerBid != 0 branch retries it instead of reading keys.
                           pendingPlayerBid = -toCall;
                           waitThenRetry(1);
                           return;
                        }

                        // The call message depends on whether this is the first betting round
                        // (state 10) or the second (13).
                        if (curState == 10) {
                           setTextSlot(0, getString(1441928), -1);
                        } else {
                           setTextSlot(0, getString(1441929), -1);
                        }

                        timer = 1000;
                        finishing = true;
                     }

                     playSound(SOUND_ID_CLICK, true, 1);
                  }

                  if (foldChosen) {
                     foldRound(1);
                  }

                  // A raise pays what is owed plus the raise.
                  if (raise != -1) {
                     if (!placeBet(1, raise + toCall)) {
                        pendingPlayerBid = raise;
                        waitThenRetry(1);
                        return;
                     }

                     paid = true;
                  }
               } else {
                  // Retry after an advance: positive values are a raise and negative values a call
                  // of that amount.
                  if (pendingPlayerBid > 0) {
                     raise = pendingPlayerBid;
                     placeBet(1, raise + toCall);
                     paid = true;
                  } else {
                     placeBet(1, -pendingPlayerBid);
                     if (curState == 10) {
                        setTextSlot(0, getString(1441928), -1);
                     } else {
                        setTextSlot(0, getString(1441929), -1);
                     }

                     timer = 1000;
                     finishing = true;
                     playSound(SOUND_ID_CLICK, true, 1);
                  }

                  pendingPlayerBid = 0;
                  redrawPending = true;
               }

               if (paid) {
                  pendingPlayerBid = 0;
                  playSound(SOUND_ID_CLICK, true, 1);
                  if (firstTurnWasDone) {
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

                  actingSide = 2;
                  timer = 1500;
               }
            }
         } else {
            // The opponent acts once its timer has run out.
            clearSelection();
            if (timer > 0) {
               return;
            }

            redrawPending = true;
            dealerScore = evaluateHand(dealerValues);
            int result;
            // betSoFar is bet − opponentBet, what the opponent owes.
            if (pendingBid == -1) {
               result = decideBet(dealerValues, dealerScore, curState == 10, bank, opponentBet, bet - opponentBet);
            } else {
               result = pendingBid;
               pendingBid = -1;
            }

            if (result != -1 && !firstTurnDone) {
               if (dealerScore < 1000000) {
               }

               if (dealerScore > 3000000) {
               }
            }

            // -1 folds, a positive value raises, and 0 checks or calls.
            if (result == -1) {
               foldRound(2);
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

               if (bet - opponentBet > 0) {
                  total += bet - opponentBet;
               }

               if (!placeBet(2, total)) {
                  // Only the raise part is kept, without what was owed, because the retry adds the
                  // owed amount back, as total += bet - opponentBet does above. For example, result 25
                  // with 10 owed tries to pay 35 and stores 25.
                  pendingBid = total - (bet - opponentBet);
                  waitThenRetry(2);
                  return;
               }

               actingSide = 1;
            } else if (!firstTurnDone && openingSide == 2) {
               // The opponent's opening 0 is a check that hands the turn over.
               setTextSlot(0,
                     new StringBuffer().append(getString(1441907)).append(getString(1441905)).toString(), -1);
               firstTurnDone = true;
               actingSide = 1;
            } else {
               // A call pays what the opponent owes, which may be 0.
               int pay = 0;
               if (bet - opponentBet > 0) {
                  pay = bet - opponentBet;
               }

               if (!placeBet(2, pay)) {
                  pendingBid = 0;
                  waitThenRetry(2);
                  return;
               }

               if (curState == 10) {
                  setTextSlot(0, getString(1441910), -1);
               } else {
                  setTextSlot(0, getString(1441911), -1);
               }

               opponentCalled = true;
               timer = 2000;
               actingSide = 1;
            }
         }
      }

      // Once finishing is set and the timer runs out the betting round ends. After the first round
      // (state 10) the opponent exchanges cards and the message reports how many; in the second
      // round (13) startScoring sees state 11 and scores.
      if (timer > 0) {
         clearSelection();
      } else if (finishing && timer == 0) {
         clearTextSlots();
         clearSelection();
         if (curState == 10) {
            // The opponent's exchange runs only after the first betting round.
            int replacedCount = exchangeOpponentCards(dealerValues);
            if (replacedCount == 0) {
               setTextSlot(0, getString(1441919), -1);
            } else if (replacedCount == 1) {
               setTextSlot(0, getString(1441916), -1);
            } else {
               setTextSlot(0, new StringBuffer().append(getString(1441917)).append(replacedCount).append(getString(1441918)).toString(), -1);
            }

            redrawPending = true;
         }

         if (curState == 10) {
         }

         // State 11 is the player's card selection after the first round.
         curState = 11;
         betChoice = 1;
         opponentCalled = false;
         finishing = false;
      }
   }
 
   private void enterFirstBetting() {
      firstTurnDone = false;
      firstFrame = true;
      betChoice = 1;
      // The text is set up only on the first frame after state 4 (prevState is then cleared). With
      // openingSide 2, the move to state 10 waits 2000 ms; otherwise it happens at once.
      if (prevState == 4) {
         if (openingSide == 2) {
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
 
   private void enterSecondBetting() {
      firstTurnDone = false;
      finishing = false;
      betChoice = 1;
      // Same entry pattern as enterFirstBetting, coming from state 3 and leading to state 13.
      if (prevState == 3) {
         drawMask = 705;
         if (openingSide == 2) {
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
      // Reuses playTurn for the second betting round. When it reaches state 11 the round is
      // scored.
      playTurn();
      // Both hands are sorted and rated, their names shown in bubbles at y 88 and 114, then state
      // 3 reveals the opponent's cards (markSlots 3) before state 14.
      if (curState == 11) {
         sortByRank(playerCards);
         sortByRank(dealerValues);
         playerScore = evaluateHand(playerCards);
         dealerScore = evaluateHand(dealerValues);
         clearTextSlots();
         setTextSlot(0,
               new StringBuffer().append(getString(1441897)).append(handName(dealerScore, false)).toString(), 88);
         setTextSlot(1,
               new StringBuffer().append(getString(1441898)).append(handName(playerScore, false)).toString(), 114);
         drawMask = 73;
         markSlots(3);
         canBet = false;
         timer = 1500;
         actionDelay = 250;
         curState = 3;
         nextState = 14;
      }
   }
 
   private void toggleCard(int index) {
      // Flag 1 keeps the card and 0 marks it to be replaced. State 3 then redraws the change and
      // returns to 11.
      if (playerSlots[index] == 1) {
         playerSlots[index] = 0;
      } else {
         playerSlots[index] = 1;
      }

      playSound(2, true, 1);
      redrawCards = true;
      // Both game types return to 11 through state 3; only the actionDelay differs.
      if (gameType == 0) {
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
      // 81 is 64 + 16 + 1 (status bar, card controls, table) in game 0; otherwise 69.
      if (gameType == 0) {
         drawMask = 81;
      } else {
         drawMask = 69;
      }

      clearSelection();
      if (!finishing) {
         if ((keyState & ~lastKeyState) != 0) {
            // Choices 1–5 are the cards and 6 the draw button. Right and left step with wrap.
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

            // Down jumps to the draw button, and up from it goes to card 3.
            if ((keyState & ~lastKeyState & 2097664) != 0) {
               betChoice = 6;
            }

            if ((keyState & ~lastKeyState & 262152) != 0 && betChoice == 6) {
               betChoice = 3;
            }

            if ((keyState & ~lastKeyState & 3932840) != 0 && !firstFrame) {
               redrawPending = true;
               buttonPressed = true;
            }
         }

         boolean drawConfirmed = false;
         // Select or '5' toggles the chosen card, or confirms the draw on button 6.
         if ((keyState & ~lastKeyState & 4194368) != 0) {
            if (betChoice != 6) {
               toggleCard(betChoice - 1);
            } else {
               drawConfirmed = true;
            }

            redrawPending = true;
         }

         if (drawConfirmed) {
            clearTextSlots();
            clearSelection();
            redrawPending = true;
            finishing = true;
            timer = 1000;
            playSound(SOUND_ID_CLICK, true, 1);
         } else {
            if (gameType == 2) {
               setTextSlot(0, getString(1441864), -1);
            }

            markSelectionDrawn();
         }
      }

      // After the 1000 ms confirm delay, every card flagged 0 is replaced from the deck and shown
      // again. Play goes through state 3 to 12: the second betting round in game 0, payPoker in
      // game 2.
      if (finishing && timer == 0) {
         redrawPending = true;
         clearSelection();

         for (int i = 0; i < 5; i++) {
            if (playerSlots[i] == 0) {
               playerCards[i] = dealCard();
               playerSlots[i] = 1;
            }
         }

         actingSide = openingSide;
         if (gameType == 0) {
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
    * The current bet moves into transferAmount to be animated. delayTimer blocks input for 2000 ms of
    * the 2500 ms pause.
    */
   private void startPotTransfer() {
      clearTextSlots();
      redrawPending = true;
      transferAmount = currentBet;
      currentBet = 0;
      timer = 2500;
      delayTimer = 2000;
      playSound(resultSound, true, 1);
   }
 
   private void updateConfirm() {
      // Runs once on entering state 15.
      if (prevState != 15) {
         prevState = 15;
         if (payoutStarted) {
            startPotTransfer();
         }
      }

      // 65 is 64 + 1: status bar over a full redraw.
      drawMask = 65;
      if (((keyState & ~lastKeyState) != 0 || timer <= 0) && delayTimer <= 0) {
         if (canBet && payoutStarted) {
            // Operator precedence makes this "key pressed || (timer out && transferAmount <= 0)": a
            // key press leaves at once, while a timeout also waits for transferAmount to run down to
            // zero.
            if ((keyState & ~lastKeyState) != 0 || timer <= 0 && transferAmount <= 0) {
               clearTextSlots();
               transferAmount = 0;
               currentBet = 0;
               curState = nextState;
               canBet = false;
               payoutStarted = false;
               return;
            }
         } else {
            if (!payoutStarted) {
               startPotTransfer();
               payoutStarted = true;
            } else {
               timer = 2500;
            }

            canBet = true;
         }
      }

      // While canBet is set the result message lines (bit 1024) show; before that the hands (bit
      // 8).
      if (canBet) {
         drawMask |= 1024;
      } else {
         drawMask |= 8;
      }

      if (payoutStarted) {
         redrawPending = transferAmount > 0 || shownBet != transferAmount;
      }
   }
 
   private void enterResult() {
      // Entered from state 3 after scoring, so the bet is settled exactly once.
      if (prevState == 3) {
         settleBet(false);
         delayTimer = 2000;
         timer = 2000;
         canBet = false;
      }

      drawMask = 73;
      prevState = 14;
      if (((keyState & ~lastKeyState) != 0 || timer <= 0) && delayTimer <= 0) {
         clearTextSlots();
         curState = 15;
      }
   }
 
   private void updateEnd() {
      // 1601 is 1024 + 512 + 64 + 1; the message bit is removed below while credits change.
      drawMask = 1601;
      // creditsChanged comes from settleBet when the opponent lost or regained credits or the
      // player ran out of chips.
      if (creditsChanged) {
         if (chips <= 0) {
            drawMask = 0;
            clearSavedGame();
            setState(3, 14);
            return;
         }

         // When the scores differ, a message shows for 2000 ms.
         if (playerScore != dealerScore) {
            if (playerScore > dealerScore) {
               setTextSlot(0, getString(1441914), -1);
            } else {
               setTextSlot(0, getString(1441915), -1);
            }

            redrawPending = true;
            // Making the scores equal keeps the message from being set again on later frames.
            playerScore = dealerScore;
            timer = 2000;
            delayTimer = 2000;
         }

         drawMask &= -1025;
      } else {
         timer = 0;
      }

      if ((keyState & ~lastKeyState) != 0 || timer <= 0) {
         if (delayTimer <= 0) {
            redrawPending = true;
            transferAmount = 0;
            clearTextSlots();
            unmarkSlots(1, true);
            unmarkSlots(2, true);
            // A credit change goes to state 5 to wait for a key; otherwise the round is saved and
            // the next one starts at state 8.
            if (creditsChanged) {
               creditsChanged = false;
               canBet = false;
               // A lost credit plays sound 3 when it was the last one and sound 4 otherwise.
               if (opponentCredits > livesLeft) {
                  if (livesLeft == 0) {
                     playSound(3, true, 1);
                  } else {
                     playSound(4, true, 1);
                  }
               }

               opponentCredits = livesLeft;
               drawMask = 1;
               curState = 5;
            } else {
               saveGame();
               drawMask = 69;
               dealIndex = 0;
               curState = 8;
               drawnMask = 0;
            }
         }
      }
   }
 
   private void waitForNextRound() {
      if ((keyState & ~lastKeyState) != 0) {
         queueHead = queueTail;
         keyState = 0;
         lastKeyState = 0;
         lastDigit = 0;
         holdTimer = 0;
         unmarkSlots(2, true);
         unmarkSlots(1, true);
         drawMask = 1;
         drawnMask = 0;
         dealIndex = 0;
         curState = 8;
         // With opponentCredits at 0, the game leaves to another screen; otherwise progress is saved and the
         // game stays on this screen.
         if (opponentCredits == 0) {
            clearSavedGame();
            advanceLevelStep();
            setScreen(1);
            setState(3, 16);
         } else {
            saveGame();
            saveRecord();
         }
      }
   }
 
   public void openInGameMenu() {
      stopSounds();
      stopSounds();
      // The panels redrawn on return: 65 (status bar and table) in game 0, 5 (status bar and
      // table) in the others.
      if (gameType == 0) {
         drawMask = 65;
      } else {
         drawMask = 5;
      }

      redrawPending = true;
      // On resume, tick restores prevState and savedDrawMask.
      resumePending = true;
      setState(2, 4);
   }
 
   private void updateCreditChoice() {
      // firstFrame stays set while this screen runs.
      firstFrame = true;
      // Bit 4096 draws the soft key row.
      drawMask |= 4096;
      if (timer == -10) {
         timer = 3000;
      }

      if ((keyState & ~lastKeyState & 0x200200) != 0 && freePlay) {
         // opponentCredits cannot go below minCredits. At that floor, a message shows for 3000 ms unless opponentCredits
         // is already 0.
         if (opponentCredits > minCredits) {
            opponentCredits--;
            drawnMask = 0;
            // The sound plays when opponentCredits drops to one below the level's cap in column 13.
            if (opponentCredits == levelTable[levelIndex][13] - 1) {
               playSound(3, false, 1);
            }

            queueHead = queueTail;
            keyState = 0;
            lastKeyState = 0;
            lastDigit = 0;
            holdTimer = 0;
            clearTextSlots();
         } else if (opponentCredits > 0) {
            timer = 3000;
            setTextSlot(0, getString(1441830), -1);
         }

      } else {
         if ((keyState & ~lastKeyState & 0x40008) != 0 && freePlay) {
            clearTextSlots();
            opponentCredits++;
            // opponentCredits is capped at the level's column 13 value.
            if (opponentCredits > (byte) levelTable[levelIndex][13]) {
               opponentCredits = (byte) levelTable[levelIndex][13];
            }
         } else if ((keyState & ~lastKeyState & 0x408040) != 0 && freePlay) {
            // Select keeps these credits and goes on to the opponent's stats and the game choice.
            clearTextSlots();
            screenState = 8;
            return;
         }

         // In free play the bubble clears once its timer ends.
         if (freePlay && labels[0] != null && timer == 0) {
            clearTextSlots();
            drawnMask = 0;
         } else {
            // Right soft key: free play returns to level selection, and otherwise the paused state
            // is resumed.
            if ((keyState & ~lastKeyState & 65536) != 0) {
               processKeys(true);
               if (freePlay) {
                  stopSounds();
                  releaseLevelData();
                  returnToLevelSelect();
                  drawMask = 0;
                  redrawPending = false;
               } else {
                  restorePausedState();
               }
            }
         }
      }
   }

    private void foldRound(int foldingSide) {
        this.clearTextSlots();
        messageLines[0] = "";
        messageLines[1] = "";
        messageLines[2] = "";
        lineCount = 0;
        tokenEnd = 0;
        // foldingSide 2 fakes a 1 to 0 score so settleBet pays the player. Any other value makes it a
        // loss.
        if (foldingSide == 2) {
            this.setTextSlot(0, GameCanvas.getString(1441912), -1);
            messageLines[1] = GameCanvas.getString(1441923);
            messageLines[2] = GameCanvas.getString(1441924);
            dealerScore = 0;
            playerScore = 1;
        } else {
            this.setTextSlot(0, GameCanvas.getString(1441930), -1);
            messageLines[1] = "";
            messageLines[2] = "";
            String messageText = GameCanvas.getString(1441922);
            // Up to three '|' lines of the text fill messageLines, and lineCount always reaches 3.
            for (int line = 0; line < 3; line++) {
                String wrapped = this.nextToken(messageText);
                if (wrapped != null)
                    messageLines[line] = wrapped;
                lineCount++;
            }
            dealerScore = 1;
            playerScore = 0;
        }
        curState = 15;
        // keepMessage true keeps these lines from being replaced by a random result text.
        this.settleBet(true);
        this.unmarkSlots(3, true);
        roundFolded = true;
        messageLines[0] = "";
        lineCount = 3;
        // updateConfirm moves on after 8000 ms if no key is pressed.
        timer = 8000;
        payoutStarted = false;
        canBet = true;
        drawMask = 65;
    }

    private void settleBet(boolean keepMessage) {
        // The displayed totals are snapshotted for the transfer animation before the pot goes to
        // the winner.
        canBet = true;
        shownBet = currentBet;
        shownChips = chips;
        shownBank = bank;
        creditsChanged = false;
        // A tie goes to the player.
        if (playerScore >= dealerScore) {
            if (playerScore < 2000000 || playerScore > 3000000 || currentBet >= 100) {
            }
            titleText = GameCanvas.getString(1441932);
            resultSound = 6;
            chips += currentBet;
            transferMode = 1;
            nextState = 6;
        } else if (playerScore < dealerScore) {
            if (keepMessage || currentBet >= 100 || currentBet <= 60) {
            }
            titleText = GameCanvas.getString(1441933);
            resultSound = 5;
            bank += currentBet;
            transferMode = 2;
            nextState = 7;
        }
        // The bank's cap is 100 + loanCount * 50 + loanBase, the same figure as one loan.
        if (chips <= 0 || bank <= 0 || chips > 300
                || bank > 100 + loanCount * 50 + loanBase || advanceFlags != 0) {
            // take back the advances granted while betting
            if ((advanceFlags & 0x2) != 0) {
                while (bankAdvances > 0) {
                    bank -= 100 + (loanCount + bankAdvances) * 50 + loanBase;
                    bankAdvances--;
                }
            }
            if ((advanceFlags & 0x1) != 0) {
                while (chipAdvances > 0) {
                    chips -= 300;
                    chipAdvances--;
                }
            }
            advanceFlags = 0;
            if (chips <= 0)
                creditsChanged = true;
            if (gameMode == 0) {
                // Only gameMode 0 covers a negative bank. Each credit spent adds a loan, until the
                // bank is no longer negative or livesLeft run out.
                while (bank < 0) {
                    if (livesLeft <= 0)
                        break;
                    // For example, bank −50, loanCount 0, loanBase 20 and livesLeft 3 give
                    // livesLeft 2, loanCount 1 and bank −50 + 170 = 120, and the loop stops.
                    livesLeft--;
                    creditsChanged = true;
                    redrawPending = true;
                    if (livesLeft <= 0)
                        break;
                    loanCount++;
                    bank += 100 + loanCount * 50 + loanBase;
                }
                // A surplus above the cap buys credits back one loan at a time, up to the level's
                // cap.
                while (bank > 100 + loanCount * 50 + loanBase
                        && livesLeft < levelTable[levelIndex][13]) {
                    livesLeft++;
                    bank -= 100 + loanCount * 50 + loanBase;
                    loanCount--;
                    if (opponentCredits < levelTable[levelIndex][13]) {
                        creditsChanged = true;
                        redrawPending = true;
                    }
                }
            }
        }
        // keepMessage callers such as foldRound have already filled messageLines, so the random
        // result text would overwrite them.
        if (!keepMessage)
            this.pickResultMessage();
    }

    private void waitThenRetry(int payer) {
        timer = 3000;
        // The current curState is saved in nextState so play returns to it after the 3000 ms pause.
        nextState = curState;
        curState = 0;
    }

    private boolean placeBet(int payer, int amount) {
        boolean betAccepted = true;
        // The opponent pays from bank and the player from chips. Short funds grant an advance and
        // return false without paying, and the caller retries after a pause.
        if (payer == 2) {
            if (amount > bank) {
                advanceFlags |= 0x2;
                bankAdvances++;
                // For example, loanCount 1 and loanBase 20 with the first advance give 100 + 2 *
                // 50 + 20 = 220.
                bank += 100 + (loanCount + bankAdvances) * 50 + loanBase;
                this.setTextSlot(0, (GameCanvas.getString(1441913) + "$"
                        + (100 + (loanCount + bankAdvances) * 50 + loanBase) + "."),
                        -1);
                betAccepted = false;
            } else {
                currentBet += amount;
                opponentBet += amount;
                bank -= amount;
            }
        }
        // The player's advance is always 300 chips.
        if (payer == 1) {
            if (amount > chips) {
                advanceFlags |= 0x1;
                chipAdvances++;
                chips += 300;
                this.setTextSlot(0, GameCanvas.getString(1441931), -1);
                betAccepted = false;
            } else {
                currentBet += amount;
                bet += amount;
                chips -= amount;
            }
        }
        // The first accepted bet zeroes drawnMask, forcing a full redraw.
        if (!firstTurnDone && betAccepted) {
            drawnMask = 0;
            firstTurnDone = true;
        }
        if (!betAccepted)
            redrawPending = true;
        return betAccepted;
    }

    private String handName(int score, boolean exactScore) {
        // Unless exactScore is set, the score is rounded down to a whole million. So 8,250,000
        // reads as 8,000,000, and the 8,250,000, 8,500,000 and 8,750,000 cases are only reached
        // with exactScore.
        int key = exactScore ? score : (score / 1000000) * 1000000;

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
        // The card cursor follows choices 1–5. On 6 the draw button (kind 8, index 4) is selected.
        if (betChoice != 6)
            this.placeCardCursor();
        // When nothing is stale only the button is drawn; otherwise the five cards too, at y 87 in
        // game 2 and 79 elsewhere.
        if (drawnMask == drawMask && !redrawPending && !redrawCards
                && !buttonPressed) {
            if (!finishing)
                this.drawOptionButton(8, 4, GameCanvas.getString(1441860), betChoice == 6);
        } else {
            if (gameType == 2)
                this.drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 87, 5);
            else
                this.drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 79, 5);
            if (!finishing)
                this.drawOptionButton(8, 4, GameCanvas.getString(1441860), betChoice == 6);
        }
    }

    private void drawStatusBar() {
        // Skipped when nothing is moving and the pot is unchanged.
        if (transferMode == 0 && drawnMask == drawMask && shownBet == currentBet)
            return;
        // A zero in transferAmount, shownChips or shownBank means the real value is shown.
        int cashValue = transferAmount == 0 ? currentBet : transferAmount;
        int chipsValue = shownChips == 0 ? chips : shownChips;
        int bankValue = shownBank == 0 ? bank : shownBank;
        shownBet = cashValue;
        int transferStep = 15;
        // move the pot over step by step
        if (transferMode != 0 && transferAmount > 0) {
            // The 25 ms wait always expires within a 66 ms frame, so one slice of 15 moves per
            // frame, to chips in mode 1 and to bank in mode 2; a pot of 100 takes 7 frames.
            transferTimer -= frameDelta;
            if (transferTimer <= 0) {
                transferTimer = 25;
                if (transferMode == 3) {
                    if (cashValue >= 10) {
                        bankValue += 5;
                        chipsValue += 5;
                        cashValue -= 10;
                    } else {
                        bankValue += cashValue / 2;
                        chipsValue += cashValue / 2;
                        cashValue = 0;
                    }
                } else {
                    if ((transferMode & 0x1) != 0) {
                        if (cashValue >= transferStep) {
                            chipsValue += transferStep;
                            cashValue -= transferStep;
                        } else {
                            chipsValue += cashValue;
                            cashValue = 0;
                        }
                    }
                    if ((transferMode & 0x2) != 0) {
                        if (cashValue >= transferStep) {
                            bankValue += transferStep;
                            cashValue -= transferStep;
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
        // The animated values are kept only while a transfer is under way.
        if (transferAmount > 0) {
            transferAmount = cashValue;
            shownChips = chipsValue;
            shownBank = bankValue;
        }
        int displayChips = chipsValue;
        if (displayChips < 0)
            displayChips = 0;
        int displayBank = bankValue;
        if (displayBank < 0)
            displayBank = 0;
        this.clearDirtyArea();
        noTextShadow = true;
        // During play the bar shows the pot at the right and, during payout, the receiving side's
        // total at the left. Otherwise it shows chips and bank evenly spaced, without the bank in
        // gameMode 1.
        if (curState != 4 && drawMode != 2) {
            String bankText = "";
            if (gameMode != 1 && curState == 15
                    && payoutStarted && ((transferMode & 0x2) != 0))
                bankText = (GameCanvas.getString(1441877) + ": $" + displayBank);
            if (curState == 15 && payoutStarted
                    && (transferMode & 0x1) != 0)
                bankText = (GameCanvas.getString(1441876) + ": $" + displayChips);
            String cashText = (GameCanvas.getString(1441890) + ": $" + cashValue);
            int cashWidth = this.measureText(cashText);
            this.drawText(bankText, 2, 1, 0);
            this.drawText(cashText, 128 - cashWidth - 1, 1, 0);
        } else {
            String chipsText = (GameCanvas.getString(1441876) + ": $" + displayChips);
            int gapCount = 3;
            String bankText;
            if (gameMode == 1) {
                gapCount = 2;
                bankText = "";
            } else
                bankText = (GameCanvas.getString(1441877) + ": $" + displayBank);
            int chipsWidth = this.measureText(chipsText);
            int bankWidth = this.measureText(bankText);
            // With widths 40 and 50 and three gaps, each gap is (128 − 90) / 3 = 12.
            int spacing = ((128 - (chipsWidth + bankWidth)) / gapCount);
            noTextShadow = true;
            this.drawText(chipsText, spacing, 1, 0);
            this.drawText(bankText, (spacing << 1) + chipsWidth, 1, 0);
        }
        noTextShadow = false;
    }

    private void drawBetButtons() {
        // The buttons are redrawn only when the flags or the betChoice changed since the last
        // draw.
        if ((drawnMask != drawMask)
                || (drawnChoice != betChoice)) {
            if (actingSide == 1) {
                if (!firstTurnDone)
                    this.drawOptionButton(0, 0, GameCanvas.getString(1441856),
                            betChoice == 1);
                else
                    this.drawOptionButton(0, 0, GameCanvas.getString(1441857),
                            betChoice == 1);
                this.drawOptionButton(1, 1, GameCanvas.getString(1441858),
                        betChoice == 2);
                this.drawOptionButton(2, 2, "$10", betChoice == 3);
                this.drawOptionButton(6, 3, "$25", betChoice == 4);
                this.drawOptionButton(7, 4, "$50", betChoice == 5);
                this.drawOptionButton(8, 5, "$100", betChoice == 6);
            }
            this.drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 79, 5);
            drawnChoice = betChoice;
        }
    }

    private void pickResultMessage() {
        int id;
        // A win for the opponent (pot to bank) picks one of entries 21–35 of string table 24, and
        // a player win one of entries 37–51.
        if ((transferMode & 0x2) != 0)
            id = 1572885 + Math.abs(random.nextInt()) % 15;
        else
            id = 1572901 + Math.abs(random.nextInt()) % 15;
        String messageText = GameCanvas.getString(id);
        messageLines[0] = "";
        messageLines[1] = "";
        messageLines[2] = "";
        lineCount = 0;
        tokenEnd = 0;
        for (int line = 0; line < 3; line++) {
            String wrapped = this.nextToken(messageText);
            if (wrapped != null)
                messageLines[line] = wrapped;
            lineCount++;
        }
    }

    private void placeCardCursor() {
        // Card n sits at x 25n − 16 for the cursor: 9, 34, 59, 84, 109.
        if (gameType == 2)
            this.setSelector(25 * betChoice - 16, 98, false);
        else
            this.setSelector(25 * betChoice - 16, 90, false);
    }

    private void drawPokerScreen() {
        if ((drawMask & 0x1) != 0 || forceDraw)
            this.redrawScreen();
        if ((drawMask & 0x8) != 0)
            this.drawStakeButtons();
        if ((drawMask & 0x4) != 0)
            this.drawStatusBar();
        if ((drawMask & 0x10) != 0)
            this.drawPokerHand();
        if ((drawMask & 0x40) != 0)
            this.drawPokerControls();
        this.drawTextSlots();
        // Sub-draws compare drawnMask with drawMask to find stale sections, so this copy must
        // follow them.
        drawnMask = drawMask;
    }

    private void promptPokerBet() {
        // 13 is 8 + 4 + 1: stake buttons, status bar and table. The last stake choice is selected
        // again.
        drawMask = 13;
        this.setTextSlot(0, GameCanvas.getString(1441901), -1);
        curState = 9;
        betChoice = lastBetChoice;
    }

    private void startPoker() {
        this.setCardGap(9);
        this.clearTextSlots();
        this.unmarkSlots(3, true);
        livesLeft = opponentCredits;
        playerCardCount = 0;
        playerScore = 0;
        // All five slots are flagged face up, so updatePokerDeal's wait ends once every dealt card
        // has been drawn.
        for (int card = 0; card < 5; card++)
            playerSlots[card] = 1;
        this.initDeck();
        // 21 is 16 + 4 + 1: the hand, status bar and table.
        drawMask = 21;
        drawnMask = 0;
        actionDelay = 150;
        dealDelay = 200;
        dealIndex = 0;
        curState = 4;
        nextState = 11;
        betChoice = 1;
        timer = 0;
        firstTurnDone = false;
        blackjackPush = false;
        sideBet = false;
        finishing = false;
        firstFrame = true;
    }

    private void updatePokerDeal() {
        // drawnMask 0 on every frame keeps the hand redrawing while cards arrive.
        drawnMask = 0;
        if (timer == 0) {
            this.clearSelection();
            this.clearTextSlots();
            if (dealDelay == 200)
                redrawPending = true;
            // A fresh card goes into slot dealIndex every 200 ms.
            if (dealDelay <= 0) {
                if (dealIndex < 5) {
                    playerCardCount++;
                    playerCards[dealIndex] = this.dealCard();
                    dealIndex++;
                    dealDelay = 200;
                    drawnMask = 0;
                }
            } else
                dealDelay -= frameDelta;
            if (redrawCards) {
                redrawPending = true;
                redrawCards = false;
            }
            // wait until every card has reached its target state
            for (int card = 0; card < 5; card++) {
                if (playerSlotsDrawn[card] != playerSlots[card])
                    return;
            }
            prevState = curState;
            curState = nextState;
        }
    }

    private void payPoker() {
        finishing = false;
        // Wild scoring, where rank 0 cards are wild.
        playerScore = this.evaluateWildHand(playerCards);
        // payout multiplier for the hand rank
        int multiplier = 0;
        // Ranks not listed pay nothing. A multiplier of 1 pays back exactly the bet.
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
        this.clearTextSlots();
        // With currentBet 20 and a full house (4), chips gain 80.
        if (multiplier > 0) {
            // With currentBet 10 and rank 8,500,000, chips gain 250.
            this.setTextSlot(0, (GameCanvas.getString(1441863) + (multiplier * currentBet) + "$."), -2);
            chips += currentBet * multiplier;
        }
        currentBet = 0;
        // handName with exactScore true distinguishes the wild categories.
        this.setTextSlot(1, ("_1" + this.handName(playerScore, true)), 113);
        drawMask = 21;
        redrawPending = true;
        this.markSlots(1);
        canBet = false;
        curState = 13;
        timer = 3000;
        delayTimer = 500;
    }

    private void finishRound() {
        // A newly pressed key or an expired timer ends the round, but never before delayTimer has
        // run out.
        if (((keyState & ~lastKeyState) != 0 || timer <= 0) && delayTimer <= 0) {
            this.clearTextSlots();
            // In gameMode 0, chips above 300 are counted in loanBase units. The opponent's credits
            // are reset from the cap and clamped at 0, then the game passes through state 5 before state 8.
            if (gameMode == 0
                    && (chips - 300) / loanBase > levelTable[levelIndex][13] - opponentCredits
                    && opponentCredits > 0) {
                // For example, chips 380, loanBase 20, cap 5 and opponentCredits 5 give (380 −
                // 300) / 20 = 4, which is above 0, so credits drop to 5 − 4 = 1.
                opponentCredits = (byte) (levelTable[levelIndex][13] - (chips - 300) / loanBase);
                if (opponentCredits < 0)
                    opponentCredits = 0;
                redrawPending = true;
                creditsChanged = false;
                this.playSound(4, true, 1);
                canBet = false;
                drawMask = 1;
                curState = 5;
                nextState = 8;
                return;
            }
            // Otherwise the pot is cleared, the game is saved, and the next round starts at state
            // 8.
            this.resetRound();
            this.saveGame();
            // 10 is the smallest currentBet handleBetInput offers, so below it the session ends.
            if (chips < 10) {
                this.clearSavedGame();
                this.setState(3, 14);
                return;
            }
            curState = 8;
        }
    }

    private void drawPokerHand() {
        // The hand is drawn only when something is stale.
        if (drawnMask != drawMask)
            this.drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 87, playerCardCount);
    }

    private void drawBlackjackScreen() {
        // Same layering as drawPokerScreen, with the dealer row (0x10), hit and stand buttons
        // (0x40) and player row (0x20).
        if ((drawMask & 0x1) != 0 || forceDraw)
            this.redrawScreen();
        if ((drawMask & 0x8) != 0)
            this.drawStakeButtons();
        if ((drawMask & 0x4) != 0)
            this.drawStatusBar();
        if ((drawMask & 0x10) != 0)
            this.drawDealerHand();
        if ((drawMask & 0x40) != 0)
            this.drawHitStandButtons();
        if ((drawMask & 0x20) != 0) {
            this.drawPlayerHand();
            // Clearing currentText makes drawDialogText draw its bubble again over the new cards.
            currentText = "";
        }
        this.drawTextSlots();
        drawnMask = drawMask;
    }

    private void promptBlackjackBet() {
        drawMask = 13;
        this.setTextSlot(0, GameCanvas.getString(1441901), -1);
        // Blackjack uses a 4-pixel card gap, leaving room for more cards.
        this.setCardGap(4);
        curState = 9;
        betChoice = lastBetChoice;
    }

    private void handleBetInput(int next) {
        this.markSelectionDrawn();
        // Only stakes the player can cover are offered: 40 chips or more allow all three ($10,
        // $20, $40), and 20 or more allow two.
        if (chips >= 40)
            maxBetChoice = 3;
        else if (chips >= 20)
            maxBetChoice = 2;
        else
            maxBetChoice = 1;
        if (betChoice > maxBetChoice)
            betChoice = maxBetChoice;
        if ((keyState & ~lastKeyState) != 0) {
            boolean confirmed = false;
            redrawPending = true;
            // A left or right move redraws only the buttons near the choice.
            if ((keyState & ~lastKeyState & (0x80020 | 0x100080)) != 0) {
                redrawPending = true;
                buttonPressed = true;
            }
            if ((keyState & ~lastKeyState & 0x80020) != 0) {
                if (betChoice == 1)
                    betChoice = maxBetChoice;
                else
                    betChoice--;
            }
            if ((keyState & ~lastKeyState & 0x100080) != 0) {
                if (betChoice == maxBetChoice)
                    betChoice = 1;
                else
                    betChoice++;
            }
            // Select or '5' confirms.
            if ((keyState & ~lastKeyState & 0x400040) != 0)
                confirmed = true;
            if (confirmed) {
                this.stopSounds();
                this.playSound(SOUND_ID_CLICK, true, 1);
                switch (betChoice) {
                    case 1:
                        chips -= 10;
                        currentBet = 10;
                        break;
                    case 2:
                        if (chips >= 20) {
                            chips -= 20;
                            currentBet = 20;
                            break;
                        }
                        confirmed = false;
                        break;
                    case 3:
                        if (chips >= 40) {
                            chips -= 40;
                            currentBet = 40;
                            break;
                        }
                        confirmed = false;
                        break;
                    default:
                        break;
                }
            }
            // The confirmed stake is remembered for the next round's preselection.
            if (confirmed) {
                lastBetChoice = betChoice;
                curState = (byte) next;
                redrawPending = true;
                // Clearing bit 8 stops the top panel from being redrawn. Zeroing drawnMask forces
                // the rest to redraw.
                drawMask &= ~8;
                drawnMask = 0;
            }
        }
    }

    private void startBlackjack() {
        this.clearTextSlots();
        this.unmarkSlots(3, true);
        livesLeft = opponentCredits;
        dealerCardCount = 0;
        playerCardCount = 0;
        dealerScore = 0;
        playerScore = 0;
        // The player's first two slots are face up; the dealer's first card (slot 0) stays face
        // down.
        playerSlots[0] = 1;
        playerSlots[1] = 1;
        dealerSlots[0] = 0;
        dealerSlots[1] = 1;
        // The deck is reshuffled only when fewer than 20 cards remain, with a 2500 ms message;
        // otherwise it carries over between rounds.
        if (cardsLeft < 20) {
            this.initDeck();
            this.setTextSlot(0, GameCanvas.getString(1441900), -1);
            timer = 2500;
        } else
            timer = 0;
        // 53 is 32 + 16 + 4 + 1: player row, dealer row, status bar and table.
        drawMask = 53;
        drawnMask = 0;
        actionDelay = 250;
        dealDelay = 300;
        dealIndex = 0;
        curState = 4;
        nextState = 11;
        firstTurnDone = false;
        blackjackPush = false;
        sideBet = false;
        shuffleSoundPlayed = false;
    }

    private void updateCardSpacing() {
        // Beyond six cards the gap shrinks so that all fit: 8 cards give (128 − 160) / 8 = −4, so
        // the cards overlap.
        int max = Math.max(dealerCardCount, playerCardCount);
        if (max > 6)
            this.setCardGap((128 - 16 * (max + 2)) / max);
        else
            this.setCardGap(4);
    }

    private void checkBlackjack() {
        // 101 is 64 + 32 + 4 + 1: buttons, player row, status bar and table.
        drawMask = 101;
        // The dealer's total includes the face-down card; the player's counts face-up cards only.
        dealerScore = this.handValue(dealerValues, dealerSlotsDrawn, dealerCardCount, true);
        playerScore = this.handValue(playerCards, playerSlotsDrawn, playerCardCount, false);
        this.setTextSlot(0, (GameCanvas.getString(1441874) + playerScore + ".|"
                + GameCanvas.getString(1441875)), -1);
        if (playerScore == 21) {
            redrawPending = true;
            redrawTopOnly = true;
            // Both hands at 21 return the stake and clear the currentBet, then the game waits up to 10 s
            // in curState 7.
            if (dealerScore == 21) {
                blackjackPush = true;
                chips += currentBet;
                currentBet = 0;
                this.clearTextSlots();
                this.setTextSlot(0, GameCanvas.getString(1441869), 75);
                this.setTextSlot(1, GameCanvas.getString(1441868), 97);
                this.setTextSlot(2, GameCanvas.getString(1441870), -1);
                dealerSlots[0] = 1;
                drawMask = 53;
                this.drawSlotList(dealerValues, dealerSlotsDrawn, dealerSlots, 67, 1);
                delayTimer = 320;
                timer = 10000;
                curState = 7;
                return;
            }
            this.showPlayerBlackjack(1441868, -1);
            return;
        }
        // A dealer 21 reveals the first card and moves through curState 3 to 7.
        if (dealerScore == 21) {
            dealerSlots[0] = 1;
            this.drawSlotList(dealerValues, dealerSlotsDrawn, dealerSlots, 67, 1);
            this.showDealerBlackjack(1441869, -1);
            actionDelay = 250;
            curState = 3;
            nextState = 7;
            return;
        }
        // When nobody has 21, the dealer total is recomputed and the player's turn starts.
        dealerScore = this.handValue(dealerValues, dealerSlotsDrawn, dealerCardCount, true);
        // The player acts from curState 12, with choice 2 preselected.
        curState = 12;
        betChoice = 2;
    }

    private void tick() {
        // redrawPending is cleared every frame; handlers set it again when something changed.
        redrawPending = false;

        // Captured before the state handlers run, which can clear the key state.
        boolean hasNewInput = (keyState & ~lastKeyState) != 0;

        // Restores the state saved by enterPauseState or the menu key (prevState, with drawMask
        // kept in savedDrawMask). If the state being left was pause, it re-enters pause from the
        // restored state.
        if (resumePending) {
            clearSelection();
            resumePending = false;
            boolean wasPaused = curState == 1;
            drawMask = savedDrawMask;
            curState = prevState;
            if (wasPaused) {
                enterPauseState();
                redrawPending = true;
            }

            forceDraw = true;
            redrawPending = true;
            firstFrame = true;
        }

        // gameType picks one of three state tables. The same state number can run different
        // handlers in each table.
        switch (gameType) {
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
                        updateDeal();
                        break;
                    case 5:
                        waitForNextRound();
                        break;
                    case 6:
                        updateEnd();
                        break;
                    case 7:
                        updateEnd();
                        break;
                    case 8:
                        tryStartGame();
                        break;
                    case 9:
                        enterFirstBetting();
                        break;
                    case 10:
                        playTurn();
                        break;
                    case 11:
                        updateSelection();
                        break;
                    case 12:
                        enterSecondBetting();
                        break;
                    case 13:
                        startScoring();
                        break;
                    case 14:
                        enterResult();
                        break;
                    case 15:
                        updateConfirm();
                }

                // Game 0 flow: 8 start, 4 deal, 9 and 10 first betting, 11 exchange, 12 and 13
                // second betting, 3 reveal, 14 result, 15 payout, 6 or 7 end, 5 or 8 next.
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
                        detectChange();
                        break;
                    case 4:
                        updateRoundStart();
                        break;
                    case 5:
                        waitForNextRound();
                        break;
                    case 6:
                    default:
                        break;
                    case 7:
                        finishRound();
                        break;
                    case 8:
                        promptBlackjackBet();
                        break;
                    case 9:
                        handleBetInput(10);
                        break;
                    case 10:
                        startBlackjack();
                        break;
                    case 11:
                        checkBlackjack();
                        break;
                    case 12:
                        handleHitOrStand();
                        break;
                    case 13:
                        hitPlayer();
                        break;
                    case 14:
                        resolveRound();
                }

                // Blackjack flow: 8 and 9 stake, 10 start, 4 deal, 11 check, 12 hit or stand, 13
                // hit, 14 dealer, 7 end, 8 next.
                drawBlackjackScreen();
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
                        updatePokerDeal();
                        break;
                    case 5:
                        waitForNextRound();
                        break;
                    case 6:
                    case 7:
                    default:
                        break;
                    case 8:
                        promptPokerBet();
                        break;
                    case 9:
                        handleBetInput(10);
                        break;
                    case 10:
                        startPoker();
                        break;
                    case 11:
                        updateSelection();
                        break;
                    case 12:
                        payPoker();
                        break;
                    case 13:
                        finishRound();
                }

                // Video poker flow: 8 and 9 stake, 10 start, 4 deal, 11 hold or draw, 12 pay, 13
                // end, 8 next.
                drawPokerScreen();
                blinkHint();
        }

        if ((keyState & ~lastKeyState) != 0) {
            // The pause key is ignored while already paused, so the saved return state is not
            // overwritten by pause itself. The menu key has no such guard. Both share the single
            // prevState/savedDrawMask slot, so only one level of return is kept.
            if ((keyState & ~lastKeyState & 32768) != 0 && curState != 1) {
                enterPauseState();
            } else if ((keyState & ~lastKeyState & 65536) != 0) {
                clearSelection();
                savedDrawMask = drawMask;
                prevState = curState;
                curState = 2;
            }
        }


        // Idle time only accrues when nothing new was pressed and drawMask still equals
        // drawnMask. Any input resets idleTime, idleHintOn and idleHintClock.
        if (!hasNewInput && drawMask == drawnMask) {
            // Idle time runs only on quiet frames with nothing stale.
            updateTimers();
        } else {
            idleTime = 0;
            idleHintOn = 0;
            if (idleHintClock != -1) {
                idleHintClock = -1;

                switch (dialogState) {
                    default:
                }
            }
        }

        // The partial-redraw flags last one frame only.
        buttonPressed = false;
        redrawTopOnly = false;
    }

    private void showGameOverScreen()
    {


        // drawMask 0 and the move to screen 15 stop the game from drawing over the banner.
        drawMask = 0;
        redrawPending = true;
        setState(3, 15);
        redrawScreen();
        String title = getString(1441934);

        // Centred in the title font, yellow over red.
        drawShadowedText(title, 64 - (titleFont.stringWidth(title) >> 1) - 1, 64 - (titleFont.getHeight() >> 1), 16776960, 16711680);

        // The string is read before the per-level strings are released.
        releaseResources();
        delayTimer = 2000;
    }

    private void updateDialog() {
        // Screen 16 (opponent beaten): the first frame draws a banner and uses drawMask −1 as a
        // waiting flag.
        if (prevState != curState) {
            redrawScreen();

            drawShadowedText(getString(1441831), 64 - (titleFont.stringWidth(getString(1441831)) >> 1) - 1, 64 - (titleFont.getHeight() >> 1), 16776960, 16711680);

            prevState = curState;
            delayTimer = 2000;
            timer = 10000;
            // −1 is a flag value here, not a panel mask.
            drawMask = -1;

            drawSoftKeys(14, -1);
        }

        // While drawMask is -1 the screen waits for delayTimer to run out, then for a key or
        // for timer to reach 0.
        if (((keyState & ~lastKeyState) == 0 && timer > 0 || delayTimer > 0) && drawMask == -1) {
            return;
        }

        // The banner is cleared and timer −1 marks that the unlock box is due.
        if (drawMask == -1) {
            redrawScreen();
            timer = -1;
        }

        if (levelUnlocked || firstBonusUnlocked || secondBonusUnlocked) {
            // The unlock text is built once from the flags advanceLevelStep set, with paragraphs
            // separated by '#'.
            if (unlockText == null) {
                unlockText = "";
                if (levelUnlocked) {
                    unlockText = unlockText + getString(1441832) + " " + getString(1441833) + " " + "_1" + getString(levelTable[levelIndex + 1][21]) + "!";
                }

                if (firstBonusUnlocked) {
                    unlockText = unlockText + ("_0# ") + getString(1441832) + (" ") + getString(1441835) + (" ") + "_1" + getString(1441843) + "!";
                }

                if (secondBonusUnlocked) {
                    unlockText = unlockText + ("_0# ") + getString(1441832) + (" ") + getString(1441835) + (" ") + "_1" + getString(1441844) + "!";
                }
            }

            if (drawMask == -2) {
                drawMessageBox(unlockText);
                drawMask = 0;
            }

            // After the banner, the box shows for up to 10000 ms, with input blocked for the first
            // 2000.
            if (timer < 0) {
                delayTimer = 2000;
                timer = 10000;
                drawMask = -2;
            }

            // Left and right scroll the unlock text and restart its 10 s.
            if ((keyState & ~lastKeyState & 0xc0028) != 0 || (keyState & ~lastKeyState & 0x300280) != 0) {
                scrollTextByKeys();
                redrawPending = true;
                redrawScreen();
                drawMessageBox(unlockText);
                timer = 10000;
                return;
            }
        }

        if ((keyState & ~lastKeyState) == 0 && timer > 0 || delayTimer > 0) {
            return;
        }

        // Then come the level's status text and the continue or leave choice (screen 17).
        unlockText = null;
        System.gc();
        textScrollLine = 0;
        redrawPending = true;
        showStatusMessage();
        betChoice = -1;
        drawnChoice = 0;
        // betChoice −1 means the options are not shown yet.
        setState(3, 17);
    }

    private void showStatusMessage()
    {
        redrawScreen();
        int msgId;

        // Column 25 or 26 of the level row is chosen by whether levelProgress for this level is 1.
        if (levelProgress[levelIndex] == 1) {
            msgId = levelTable[levelIndex][25];
        } else {
            msgId = levelTable[levelIndex][26];
        }

        drawMessageBox(getString(msgId));
    }

    private void drawMessageBox(String message)
    {

        // The box runs from y 68 to the bottom, and the text wraps at 122 pixels with scroll
        // arrows.
        int boxY = 68;
        int boxH = 128 - boxY;


        fillRect(0, boxY, 128, boxH);
        drawScrollableText(message, boxY, 122, boxH, 0);


        drawSoftKeys(14, -1);
    }

    private void updateMenu()
    {

        boolean updateDisplay = false;

        // After a new best, a key leaves: to level selection in the career, or to the main menu in
        // a quick game.
        if (newBestScore) {
            drawNewBestMessage();
            if ((keyState & ~lastKeyState) != 0) {
                recordRedraw = true;
                clearSavedGame();
                releaseResources();
                setupStep = 0;
                if (!isQuickGame) {
                    setState(3, 3);
                } else {
                    setState(2, 0);
                }
            }

            return;
        }

        if ((keyState & ~lastKeyState) != 0) {
            // The first key press only reveals the two options unless scrollTextByKeys reports
            // more status text to show.
            if (betChoice == -1) {
                if (scrollTextByKeys()) {
                    showStatusMessage();
                    return;
                }

                betChoice = 0;
                updateDisplay = true;
            } else if ((keyState & ~lastKeyState & 0x240208) != 0) {
                // Up, down, '2' or '8' toggle between the two options.
                updateDisplay = true;
                betChoice = (byte) (betChoice + 1 & 1);
            } else if ((keyState & ~lastKeyState & 0x418040) != 0) {
                // Select, '5' or either soft key confirms.
                clearSelection();
                // Option 0 keeps playing the level in gameMode 1 (bank refilled to 1000000 each
                // round). Option 1 records the score and leaves, showing the new-best message
                // first when there is one.
                if (betChoice == 0) {
                    gameMode = 1;
                    curState = 8;
                    saveGame();
                    setScreen(2);
                    setState(3, 13);
                } else {
                    saveScores(true, false);
                    clearSavedGame();
                    if (!newBestScore) {
                        releaseResources();
                        setupStep = 0;
                        if (!isQuickGame) {
                            setState(3, 3);
                        } else {
                            setState(2, 0);
                        }

                        return;
                    }
                }
            }
        }

        if (updateDisplay) {
            redrawPending = true;
            redrawScreen();
            int baseY = 68;
            // The option lines use white text over black or blue shadows.
            setColor(0, -1, -16777216);
            setColor(1, -1, -16776961);
            noTextShadow = false;
            fillRect(0, baseY - 2, 128, 128 - baseY + 2);
            drawCentered(getString(1441824), 64, baseY, 0);
            drawCentered(getString(1441825), 64, baseY + 9, 0);
            String label = getString(1441827);
            int labelWidth = measureText(label);
            drawCentered(label, 64, baseY + 27, 0);
            drawCentered(getString(1441828), 64, baseY + 45, 0);
            markSelectionDrawn();
            // baseY − 9 + 9 * (4 + 2 * betChoice) places the selector at baseY + 27 or baseY + 45,
            // the two option lines.
            setSelector(64 - (labelWidth >> 1), baseY - 9 + 9 * (4 + (betChoice << 1)), false);
            drawSoftKeys(8, -1);
        }
    }

    private void applyPendingState() {
        // State 0 waits for the timer, then goes to nextState and loads stateTimer (0 unless set)
        // as the next timer.
        if (timer == 0) {
            prevState = curState;
            curState = nextState;
            timer = stateTimer;
            stateTimer = 0;
        }
    }

    private void enterPauseState()
    {

        // Only one return level exists: a second pause or menu entry overwrites these.
        savedDrawMask = drawMask;
        prevState = curState;
        curState = 1;
        drawMask = 1;
        clearTextSlots();
        clearSelection();
    }

    public void redrawScreen()
    {
        // Called on most frames, but does nothing unless something is stale.
        byte prevIcon = opponentFrame;
        if (drawnMask != drawMask || redrawPending || forceDraw) {
            forceRedraw = true;
            forceDraw = false;
            // The background is rebuilt into backBufferGraphics only when this icon index changes. A
            // plain redraw just copies backBuffer to the screen.
            opponentFrame = (byte) (levelTable[levelIndex][13] - opponentCredits);
            // The rebuild touches asset memory and the opponent's MenuModel, so it is skipped
            // while the picture frame is unchanged.
            if (opponentFrame != prevIcon) {
                System.gc();
                loadAsset(levelTable[levelIndex][0]);
                flushAssets();
                backBufferGraphics.setClip(0, 0, 128, 128);
                backBufferGraphics.drawImage(getImage(levelTable[levelIndex][0]), 0, 0, Graphics.TOP | Graphics.LEFT);
                releaseAsset(levelTable[levelIndex][0]);
                flushAssets();

                // Each asset is loaded, drawn and released, with flushAssets between steps, so
                // only one level's images are held at a time. The MenuModel lives only long enough
                // to draw one frame.
                loadAsset(levelTable[levelIndex][1]);
                loadAsset(levelTable[levelIndex][2]);
                flushAssets();

                opponentPicture = new MenuModel(levelTable[levelIndex][1], levelTable[levelIndex][2]);
                opponentPicture.setEnabled(true);

                opponentPicture.setPosition(levelTable[levelIndex][4], levelTable[levelIndex][5]);

                opponentPicture.drawFrame(opponentFrame, backBufferGraphics);
                opponentPicture.dispose();
                opponentPicture = null;

                releaseAsset(levelTable[levelIndex][1]);
                releaseAsset(levelTable[levelIndex][2]);
                flushAssets();

                buttonPressed = false;
                redrawTopOnly = false;
            }

            int clipX = 0;
            int clipY = 0;
            int clipW = 128;
            int clipH = 128;
            redrawPending = false;

            // A button press restores only the selector's box from the back buffer, and a top-only
            // redraw only the top 32 rows.
            if (buttonPressed && !redrawTopOnly) {
                clipX = selectorX - GraphicsUtil.getFrameWidth(1, 5);
                clipY = selectorY;
                clipW = GraphicsUtil.getFrameWidth(1, 5);
                clipH = GraphicsUtil.getFrameHeight(1, 5);
            } else if (redrawTopOnly && !buttonPressed) {
                clipH = 32;
            } else {
                // A full redraw re-marks everything dirty and resets drawnMask and currentText,
                // so the HUD, slots and bubbles draw again on top.
                redrawPending = true;
                drawnMask = 0;
                currentText = "";
            }

            graphics.setClip(clipX, clipY, clipW, clipH);
            // The back buffer holds the level background and opponent picture; the live panels are
            // drawn over it afterwards.
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawHud();
        }
    }

    private void drawCardFace(int index, int x, int y, boolean highlight)
    {
        int rank = rankOf(index);
        int slot;
        // Rank glyphs sit in strip image 8: slot 1 is the ace and rank r otherwise uses slot r +
        // 2.
        if (rank == 12) {
            slot = 1;
        } else {
            slot = rank + 2;
        }

        // Image 7's first 16x22 cell is the card face.
        graphics.setClip(x, y, 16, 22);
        graphics.drawImage(getImage(7), x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 5, y + 4, 5, 6);
        // The clip shows one 5-pixel glyph: rank 3 (slot 5) shifts the strip 20 pixels left.
        graphics.drawImage(getImage(8), x - 5 * (slot - 1) + 5, y + 4, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + 4, y + 11, 7, 7);
        // Suits are 7-pixel cells of image 9, indexed by suit.
        graphics.drawImage(getImage(9), x - 7 * suitOf(index) + 4, y + 11, Graphics.TOP | Graphics.LEFT);

        // When showRankMarker is set, rank 0 cards get sprite frame 6 centred on them.
        if (showRankMarker && rank == 0) {
            GraphicsUtil.drawFrame(1, 6, x + 8 - (GraphicsUtil.getFrameWidth(1, 6) >> 1), y + 11 - (GraphicsUtil.getFrameHeight(1, 6) >> 1), 0, graphics);
        }
    }

    private void drawEmptySlot(int x, int y) {
        graphics.setClip(x, y, 16, 22);
        // Image 7 is shifted 16 pixels left, so the empty slot shows its second 16x22 cell.
        // drawCardFace shows the first one.
        graphics.drawImage(getImage(7), x - 16, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSlotList(int[] values, int[] shown, int[] target, int y, int slotCount) {
        if (drawnMask != drawMask || redrawPending || buttonPressed) {
            // The first slot starts at half the gap.
            int x = cardGap >> 1;

            for (int idx = 0; idx < slotCount; ++idx) {
                // A slot is drawn when its shown flag lags its target or a full redraw is under
                // way; copying the target first keeps it from drawing again.
                if (shown[idx] != target[idx] || forceRedraw) {
                    shown[idx] = target[idx];
                    if (shown[idx] == 1) {
                        this.drawCardFace(values[idx], x, y, true);
                    } else if (shown[idx] == 0) {
                        this.drawEmptySlot(x, y);
                    }
                }

                // With cardGap 8 the slots start at 4, 28, 52, 76 and 100, so five 16-pixel cards
                // fit across the 128-pixel screen.
                x += cardGap + 16;
            }
        }
    }

    private void setCardGap(int value)
    {
        cardGap = value;
    }

    private void drawSlots() {
        graphics.setClip(0, 0, 128, 128);
        // Only the first five of the eleven entries in each array are drawn. unmarkSlots clears
        // the same five.
        drawSlotList(dealerValues, dealerSlotsDrawn, dealerSlots, 75, 5);
        drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 101, 5);
    }

    private void setFillColor(int color)
    {
        fillColor = color;
    }

    private void fillRect(int x, int y, int w, int h)
    {
        // The clip ends up as the full screen before the polygon fill.
        graphics.setClip(x, y, w, h);
        graphics.setClip(0, 0, 128, 128);
        int[] xs = {x, x + w, x + w, x};
        int[] ys = {y, y, y + h, y + h};
        // Filling through DirectGraphics lets fillColor's alpha apply; graphics.fillRect would
        // ignore it.
        directGraphics.fillPolygon(xs, 0, ys, 0, 4, fillColor);
    }

    private void clearDirtyArea()
    {
        // Clears the status bar's 11 rows only on full redraws.
        if (forceRedraw) {
            fillRect(0, 0, 128, 11);
        }
    }

    private void noop()
    {
    }

    private void drawHud() {
        // Soft keys during play: pause shows only the right key, the menu only the left, game over
        // and waiting states 14, and normal play 16 and 9.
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
        // An identity comparison: the same String object is drawn only once until currentText is
        // reset (by redrawScreen or drawBlackjackScreen).
        if (text == currentText) {
            return;
        }

        currentText = text;
        graphics.setClip(0, 0, 128, 128);

        boolean defaultPosition = false;
        // A negative y anchors the bubble to the level's speaker point (columns 10 and 11), drawn
        // in blue without shadow.
        if (y < 0) {
            setColor(1, -16776961, -1);
            noTextShadow = true;
            defaultPosition = true;
            y = levelTable[levelIndex][11];
        }

        // One line per '|' plus one.
        int bubbleLines = countBars(text) + 1;
        // Bubble height is (lineStep - 1) per line plus 3. With lineStep 10 and two lines (one bar),
        // textH = 9*2 + 3 = 21.
        int textH = (lineStep - 1) * bubbleLines + 4 - 1;
        // 9 pixels of padding around the widest line.
        int boxW = maxLineWidth(text) + 9;
        int boxY = y - 2;
        int boxX = 0;

        // Frame 17 is the tail drawn above the bubble in layout 0.
        int iconW = GraphicsUtil.getFrameWidth(1, 17);
        int iconX = levelTable[levelIndex][10] - (iconW >> 1);

        if (defaultPosition) {
            // Column 12 picks the layout: 0 places the box near x 64, pushed clear of the tail,
            // with the tail above; 1 puts the box right of the speaker point and 2 to its left.
            switch (levelTable[levelIndex][12]) {
                case 0:
                    if (boxW < 64) {
                        boxX = 64 - (boxW >> 2);
                    } else {
                        boxX = 128 - boxW - 3;
                    }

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
            boxX = 128 - boxW >> 1; // Centrato orizzontalmente
        }

        // Disegno contorno e fondo del fumetto
        graphics.setColor(0);
        // A black rounded rectangle one pixel larger forms the outline around the white bubble.
        graphics.fillRoundRect(boxX - 1, boxY - 1, boxW + 2, textH + 2, 6, 6);
        graphics.setColor(16777215);
        graphics.fillRoundRect(boxX, boxY, boxW, textH, 5, 5);
        // Bubble text is drawn without shadow.
        noTextShadow = true;
        drawLines(text, boxX + (boxW >> 1), boxY + 2 + 1, 0);
        noTextShadow = false;

        // The tail sprite is drawn on the side the layout faces.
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
        // A button is redrawn while buttonPressed only if it is selected or its index is drawnChoice-1
        // or drawnChoice-2 in either row (the +3 terms); the others are skipped so a key press
        // repaints just the buttons next to the choice.
        boolean farFromChoice = this.drawnChoice - 1 != index && this.drawnChoice - 2 != index && this.drawnChoice - 1 + 3 != index && this.drawnChoice - 2 + 3 != index;
        if (selected || !this.buttonPressed || !farFromChoice) {
            // Every button uses the size of frame 12 of sprite set 5.
            int buttonH = GraphicsUtil.getFrameHeight(5, 12);
            int buttonW = GraphicsUtil.getFrameWidth(5, 12);
            // Two rows of three: index / 3 picks the row and index % 3 the column, with the group
            // centred across 128 pixels.
            int buttonY = 124 - (buttonH << 1) + index / 3 * buttonH - 0 + 0;
            int buttonX = (128 - buttonW * 3 - 2 >> 1) + index % 3 * (buttonW + 1);
            // The lower row sits 2 pixels further down.
            if (index >= 3) {
                buttonY += 2;
            }

            int frame;
            // Kind −1 draws the plain frame 12, used in blinkHint's off phase. Kinds 0–1 use frame
            // 11 and others frame 10.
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

            // The label is centred on the button in black with no shadow.
            GraphicsUtil.drawFrame(5, frame, buttonX, buttonY, 0, this.graphics);
            this.noTextShadow = true;
            this.setColor(0, -16777216, -1);
            this.drawCentered(text, buttonX + (buttonW >> 1), buttonY + 1, 0);
            this.setColor(0, -16777216, -1);
            this.noTextShadow = false;
        }
    }

    public void setSelector(int x, int y, boolean flag) {
        // Only the position is stored; drawSelector draws it on the next paint while
        // selectorVisible is set.
        selectorX = x;
        selectorY = y;
        shuffleSoundPlayed = flag;
    }

    public void markSelectionDrawn() {
        selectorVisible = true;
    }

    public void clearSelection() {
        // Also stops blinkHint.
        selectorVisible = false;
        hintIndex = -1;
    }

    private void drawSelector(Graphics graphics) {
        if (selectorVisible) {
            int frame;
            // Selector blinks with a 660 period, half in frame 5 and half in frame 11, in frameTime
            // units.
            if (frameTime % 660L < 330L) {
                frame = 5;
            } else {
                frame = 11;
            }

            GraphicsUtil.drawFrame(1, frame, selectorX - GraphicsUtil.getFrameWidth(1, 5), selectorY, 0, graphics);
        }
    }

    private void setHint(int kind, int index, String text) {
        hintIndex = index;
        hintKind = kind;
        hintText = text;
    }

    private void blinkHint() {
        // Alternates the selected button between its normal look and the plain frame every 500 ms.
        if (hintIndex >= 0) {
            if (frameTime % 1000L < 500L) {
                drawOptionButton(-1, hintIndex, hintText, true);
            } else {
                drawOptionButton(hintKind, hintIndex, hintText, true);
            }
        }
    }

    private void drawTextSlots()
    {
        // Up to three bubbles are drawn. They show when not in menu state 2 and drawMode is 3, or
        // whenever freePlay is set. A negative stored y uses the level's anchored bubble.
        if (curState != 2 && drawMode == 3 || freePlay) {
            for (int idx = 0; idx < labels.length; idx++) {
                if (labels[idx] != null) {
                    drawDialogText(labels[idx], labelYs[idx]);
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
        // A value of −1 places the bubble at the level's anchor.
        labels[slot] = text;
        labelYs[slot] = value;
    }

    private void updateTimers() {
        // idleHintClock starts at −1 and is reset on any input.
        idleTime += frameDelta;
        idleHintClock += frameDelta;

        // Past 45000 idleHintOn stays 1. Between 20000 and 45000 it is 1 for the first 2000 of every
        // 10000 of idleHintClock and 0 otherwise.
        if (idleTime > 45000) {
            idleHintOn = 1;
        } else if (idleTime > 20000) {
            if (idleHintClock % 10000 < 2000) {
                idleHintOn = 1;
                if (idleHintClock % 1000 < 500) {
                }
            } else {
                idleHintOn = 0;
            }
        }
    }

    private void unmarkSlots(int mask, boolean clearAll)
    {
        int idx;
        // Bit 2 clears the dealer row and bit 1 the player row. clearAll also resets the drawn
        // copies so nothing is drawn for them.
        if ((mask & 2) != 0) {
            for (idx = 0; idx < 5; ++idx) {
                dealerSlots[idx] = 0;
                if (clearAll) {
                    dealerSlotsDrawn[idx] = 0;
                }
            }
        }

        if ((mask & 1) != 0) {
            for (idx = 0; idx < 5; ++idx) {
                playerSlots[idx] = 0;
                if (clearAll) {
                    playerSlotsDrawn[idx] = 0;
                }
            }
        }
    }

    /**
     * *****************************************************************************
     * Global Routines
     * *****************************************************************************
     */
    /**
     * Sets the flags of the first five slots in the selected rows.
     */
    private void markSlots(int which) {
        if ((which & 2) != 0) {
            for (int t = 0; t < 5; t++) {
                dealerSlots[t] = 1;
            }
        }
        if ((which & 1) != 0) {
            for (int t = 0; t < 5; t++) {
                playerSlots[t] = 1;
            }
        }
    }

    /**
     * Writes a marker record while the flag is not set.
     */
    private void clearSavedGame() {
        // The one-byte marker record is written only while isQuickGame is false.
        if (!isQuickGame) {
            byte[] m = new byte[1];
            m[0] = -1;
            writeRecord(1, m, m.length);
        }
    }

    /**
     * Updates the amount of games passed.
     */
    private void advanceLevelStep() {
        // The unlock texts are for this pass only, not left over from an earlier one.
        levelUnlocked = firstBonusUnlocked = secondBonusUnlocked = false;
        // A level's counter stops at 2, so later passes of the same level leave the levelProgress
        // unchanged but still rewrite record 3.
        if (levelProgress[levelIndex] < 2) {
            levelUnlocked = levelProgress[levelIndex] == 0 && levelIndex + 1 < levelCount;
            // Blackjack opens with the first level's first pass (showGameChoiceMenu, quick game), which
            // free play can leave for later.
            firstBonusUnlocked = levelIndex == 0 && levelProgress[0] == 0;
            if (levelIndex + 1 < levelCount) {
                secondBonusUnlocked = levelIndex == levelCount >> 1 && levelProgress[levelIndex] == 0;
                levelProgress[8] = (byte) levelTable[levelIndex + 1][13];
            }
            levelProgress[levelIndex]++;
        }
        // Record 3 is rewritten on every pass.
        writeRecord(3, levelProgress, 9);
    }

    /**
     * Saves the best scores of each level and game (record 2).
     */
    public void saveScores(boolean chipsWon, boolean flush) {
        // The record is 8 levels times 3 games times two ints of 4 bytes, so 192 bytes; each int
        // goes high byte first, so 300 is stored as 0, 0, 1, 44.
        byte[] data = new byte[192];
        int i = 0;

        // Only a higher chips total replaces the best and raises newBestScore.
        if (chipsWon && chips > levelScores[levelIndex][gameType]) {
            levelScores[levelIndex][gameType] = chips;
            newBestScore = true;
        }

        // flush also copies the best into the second table.
        if (flush) {
            maxScores[levelIndex][gameType] = levelScores[levelIndex][gameType];
        }

        // Eight levels times three games, with each pair of ints written high byte first.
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
        // Counts the digits: 305 has 3, and 0 is treated as one digit.
        if (num == 0) {
            size = 1;
        }
        while (a > 0) {
            a = a / 10;
            size++;
        }
        // Bit 1 centres the number on x and bit 8 right-aligns it.
        if ((flags & 1) != 0) {
            x -= w * size >> 1;
        } else if ((flags & 8) != 0) {
            x -= w * size;
        }
        // divisor starts at 10^(size − 1), 100 for a three-digit number.
        int divisor = 1;
        for (int i = 0; i < size - 1; i++) {
            divisor *= 10;
        }
        boolean display = false;
        for (int i = 0; i < size; i++) {
            a = num / divisor;
            num = num % divisor;
            divisor = divisor / 10;
            // Leading zeros are skipped; divisor reaching 0 on the last digit forces it out, so 0
            // still draws a single "0".
            if (a != 0 || display || divisor == 0) {
                display = true;
                GraphicsUtil.drawFrame(5, a, x, y, 0, graphics);
            }
            x += w;
        }
    }

    /**
     * Draws a wrapped string with scroll arrows above and below it.
     */
    private void drawScrollableText(String text, int y, int width, int height, int flags) {
        // Arrow sprite size, used to leave room above and below the text.
        int w = GraphicsUtil.getFrameWidth(1, 13);
        int h = GraphicsUtil.getFrameHeight(1, 13);
        textColor = 0x000000;
        // The wrapped text starts below the up arrow and is skipped by textScrollLine lines.
        // drawWrappedText reports whether the end fitted.
        textEndShown = drawWrappedText(text, (128 - width >> 1) + 1, y + h + 2, width - 2, height - (h << 1) - 4, textScrollLine);
        // An up arrow once scrolled down from the top.
        if (textScrollLine > 0) {
            GraphicsUtil.drawFrame(1, 13, 64 - (w >> 1), y + 1, 0, graphics);
        }
        // A down arrow while more text lies below.
        if (!textEndShown) {
            GraphicsUtil.drawFrame(1, 12, 64 - (w >> 1), y + height - h - 1, 0, graphics);
        }
    }

    private void drawTitle() {
        // Centred in the title font, yellow over red.
        drawShadowedText(titleText, 64 - (titleFont.stringWidth(titleText) >> 1), 64 - (titleFont.getHeight() >> 1), 0xFFFF00, 0xFF0000);
    }

    /**
     * *****************************************************************************
     * Main Game Routines
     * *****************************************************************************
     */
    public void drawSoftKeys(int left, int right) {
        // left and right are sprite frame numbers, and −1 leaves that corner empty.
        if (left != -1) {
            GraphicsUtil.drawFrame(1, left, 1, 128 - GraphicsUtil.getFrameHeight(1, left) - 1, 0, graphics);
        }
        if (right != -1) {
            GraphicsUtil.drawFrame(1, right, 128 - GraphicsUtil.getFrameWidth(1, right) - 1, 128 - GraphicsUtil.getFrameHeight(1, right) - 1, 0, graphics);
        }
    }

    /**
     * Loads the menu assets.
     */
    private void loadSpriteAndCardImages() {
        // Sprite image 0 and card images 7–9, from groups 0 and 1.
        loadAsset(0);
        loadAsset(7);
        loadAsset(8);
        loadAsset(9);
        flushAssets();
    }

    /**
     * Performs one loading step per call.
     */
    private void updateMenuLoading() {
        // Entered from screen 0 of the menu mode with loadStage 0, or from updateLoading at stage
        // 3.
        switch (loadStage) {
            case 0:
                releaseResources();
                clearSelection();
                drawMask = 0;
                loadSpriteAndCardImages();
                // falls through
            case 1:
            case 2:
                loadStage = 2;
                break;
            case 3:
                fullRedraw = true;
                setScreen(SCREENMAINMENU);
                loadAsset(6);
                flushAssets();
                break;
            case 4:
                loadTitleImage();
                break;
            case 5:
                // The menu sprites are decoded from asset 6's bytes, and the raw asset is marked
                // for release.
                GraphicsUtil.loadSprite(getBytesResource(6), 21);
                releaseAsset(6);
                buildMainMenu();
                freePlay = false;
                // The saved item wins; otherwise item 1 is selected.
                if (savedItem != -1) {
                    selectedItem = savedItem;
                    savedItem = -1;
                } else {
                    selectedItem = 1;
                }
                break;
            case 6:
                currentLevel = 1;
                loadStage = 0;
                // setState switches to the target the caller stored in nextState and returnState.
                playSound(0, true, 1);
                setState(nextState, returnState);
                return;
            default:
                break;
        }

        drawLoadProgress(loadStage);
        // loadStage starts at -1, so the first call only draws the bar and moves it to 0.
        loadStage++;
    }

    /**
     * Resets to menu.
     */
    private void resetToMenu() {
        fullRedraw = true;
        // The in-game menu opens on Resume unless an item was saved.
        if (savedItem != -1) {
            selectedItem = savedItem;
            savedItem = -1;
        } else {
            selectedItem = 0;
        }
        buildInGameMenu();
        screenState = 5;
    }

    /**
     * Initiates main menu.
     */
    private void initAboutScreen() {
        // Frees help and about data and the card art unless help was opened from a game.
        unloadScreens(false);
        clearSelection();
        loadAsset(23);
        // The version is read once from the MIDlet attributes.
        if (versionText == null) {
            versionText = GameMidlet.instance.getAppProperty("MIDlet-Version");
        }
        setColor(0, 0xFFFFFFFF, 0xFFFFFFFF);
        setColor(1, 0xFF0000FF, 0xFF0000FF);
        noTextShadow = true;
        creditsLine = -1;
        // savedItem lets the menu return to this item.
        zoomLevel = 110;
        savedItem = selectedItem;
        flushAssets();
    }

    /**
     * Opens the help pages from a running game.
     */
    private void showHelpInGame() {
        // helpFromGame keeps the card art loaded, hides the left soft key and returns to the
        // in-game menu.
        helpFromGame = true;
        showHelp();
    }

    /**
     * Opens the help pages.
     */
    private void showHelp() {
        // Help loads card art for the example hands and help strings (asset 25).
        unloadScreens(false);
        clearSelection();
        setColor(0, 0xFF0000FF, 0xFF0000FF);
        setColor(1, 0xFFFFFFFF, 0xFFFFFFFF);
        noTextShadow = true;
        loadSpriteAndCardImages();
        loadAsset(25);
        flushAssets();
        fullRedraw = true;
        savedItem = selectedItem;
        selectedItem = 0;
        lastHelpPage = -1;
        // From the menu, help opens on the topic list (page 0); from a game, on the page the
        // caller set.
        if (!helpFromGame) {
            helpPage = 0;
        }
        helpLine = -1;
    }

    /**
     * Unloads screens.
     */
    private void unloadScreens(boolean destroyNewGame) {
        // The card art stays loaded when help was opened from a game, which still needs it.
        if (!helpFromGame) {
            releaseAsset(7);
            releaseAsset(8);
            releaseAsset(9);
        }
        releaseAsset(23);
        releaseAsset(25);
        flushAssets();
    }

    /**
     * Draws the selector and leaves it on any key press.
     */
    private void updatePressAnyKey() {
        // Any key leaves for the title menu on screen 2 with the first item selected.
        drawTitleMenuLine();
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
        if ((keyState & ~lastKeyState) != 0) {
            // Keys '1', '9', '8', '4' in a row (bits 0x4, 0x400, 0x200, 0x20) set every level's
            // progress to at least 1. Any other key resets comboStep.
            if (comboStep == 0 && (keyState & ~lastKeyState & 0x4) != 0) {
                comboStep++;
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
                    if (levelProgress[iter] < 1) {
                        levelProgress[iter] = 1;
                    }
                }
                writeRecord(3, levelProgress, 9);
                return;
            }
            // Any other key restarts the sequence and is then handled as menu input.
            comboStep = 0;
        }

        // The main menu shows one item at a time between arrows, and handleInput steps through
        // them.
        drawTitleMenuLine();
        fullRedraw = false;
        handleInput();
    }

    /**
     * Displays the new record message.
     */
    private void drawNewBestMessage() {
        // The background and box are drawn once; the message then blinks every frame.
        if (recordRedraw) {
            recordRedraw = false;
            clearSelection();
            redrawScreen();
            fillRect(0, 55, 128, 36);
            drawSoftKeys(14, -1);
        }
        // Blinks between pairs 0 and 1 every 330 ms.
        drawCentered(getString(1441836), 64, 64, frameTime % 660L < 330L ? 0 : 1);
    }

    private void drawMenu() {
        if (newBestScore) {
            drawNewBestMessage();

            if ((keyState & ~lastKeyState) != 0) {
                recordRedraw = true;
                releaseResources();
                setupStep = 0;
                setState(2, 0);
            }

            return;
        }

        // A changed selection forces every item to redraw.
        if (lastMenuSelection != selectedItem) {
            menuDirty = true;
        }

        // One item row is the font height plus 1.
        int itemHeight = smallFont.getHeight() + 1;

        setColor(0, 0xFFFFFFFF, 0xFFFFFFFF);
        noTextShadow = true;

        // Draw the menu window
        int additionalOffset = 0;
        int w = 0;

        if (questionId != 0) {
            additionalOffset = 2;
            w = measureText(getString(questionId) + " ?");
        }

        // The window is one row taller than the items and two rows more with a question, centred
        // on y 64.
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

            // Capped so the border stays on screen.
            if (windowWidth >= 128) {
                windowWidth = 125;
            }

            int x = 64 - (windowWidth >> 1);
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0x010082);
            graphics.fillRoundRect(x, windowOffset, windowWidth, windowHeight, 10, 10);
            graphics.setColor(0xFFFFFF);
            graphics.drawRoundRect(x, windowOffset, windowWidth, windowHeight, 10, 10);
        }

        if (questionId != 0) {
            // Display question
            drawCentered(getString(questionId) + " ?", 64, y, 0);
            y += itemHeight << 1;
        }

        // Draw menu
        for (int i = 0; i < menuCount; i++) {
            if (i == selectedItem) {
                int labelW = measureText(menuLabels[i]);

                // Blink the selected item
                if (frameTime % 1000L < 500L) {
                    // In the off phase the label is erased with the window colour.
                    drawCentered(menuLabels[i], 64, y, 0);
                } else {
                    graphics.setColor(0x010082);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.fillRect(64 - (labelW >> 1), y, labelW + 1, itemHeight);
                }
                // The selector sits just left of the selected label.
                setSelector(64 - (labelW >> 1) - 5 + 4, y, false);
                markSelectionDrawn();
            } else if (fullRedraw || menuDirty) {
                drawCentered(menuLabels[i], 64, y, 0);
            }

            y += itemHeight;
        }

        // The next frame redraws only the selected item unless something changes.
        menuDirty = false;
        fullRedraw = false;
        handleInput();
        // Pair 0 goes back to black on white after the menu.
        setColor(0, 0xFF000000, 0xFFFFFFFF);
        noTextShadow = true;
    }

    /**
     * Draws the selector line with its arrows.
     */
    private void drawTitleMenuLine() {
        menuDirty = true;
        // Every frame redraws the title image and the line below it.
        animateBlink();
        drawLoading(2);

        int labelH = 8;
        int y = 95;
        int arrowW = GraphicsUtil.getFrameWidth(1, 4);
        int arrowH = GraphicsUtil.getFrameHeight(1, 4);

        // The header sets fillColor to Integer.MAX_VALUE on each draw.
        fillColor = Integer.MAX_VALUE;

        // A half-transparent wash clears the label line.
        fillRect(0, y - 1, 128, arrowH + 2);

        int labelW;
        // Screen 3 shows the press-any-key text; screen 2 shows the selected item, with a hint
        // blinking below it every 10 frames.
        if (screenState == 3) {
            labelW = drawCentered(getString(1441799), 64, y, 0);
        } else {
            if (frameCount % 20 < 10) {
                drawCentered(getString(1441800), 64, y + labelH + (labelH >> 1), 0);
            }

            graphics.setFont(smallFont);
            graphics.setColor(0x00088C);
            // Drawn directly, not through drawText, so no markup applies.
            graphics.drawString(menuLabels[selectedItem], 64, y, Graphics.TOP | Graphics.HCENTER);
            labelW = graphics.getFont().stringWidth(menuLabels[selectedItem]);
        }

        // The arrows sit outside the label width labelW, pushed further out by animFrame.
        GraphicsUtil.drawFrame(1, 4, 64 - (labelW >> 1) - (arrowW >> 1) - arrowW - animFrame, y + (labelH >> 1) - (arrowH >> 1), 0, graphics);
        GraphicsUtil.drawFrame(1, 3, 64 + (labelW >> 1) + (arrowW >> 1) + animFrame + 1, y + (labelH >> 1) - (arrowH >> 1), 0, graphics);
        menuDirty = false;
    }

    /**
     * Displays the info page with the version line.
     */
    private void updateAboutPage() {
        // The page is drawn once; creditsLine is not −1 afterwards.
        if (creditsLine == -1) {
            drawFrame();
            int start = 20;
            // Five lines of string table 23 (1507328 is 23 << 16), then the version line.
            for (int i = 1507328; i <= 1507332; i++) {
                drawCentered(getString(i), 64, start, 0);
                start += 11;
            }
            drawCentered(getString(1507333) + versionText, 64, start, 0);
        }

        // Setting drawnMask to -1 and creditsLine to 0 makes the scrolling screen draw its first
        // page on its first frame.
        drawnMask = -1;
        creditsLine = 0;

        // The right soft key returns to the menu.
        if ((keyState & ~lastKeyState & 0x10000) != 0) {
            restoreMainScreen();
        }

        // Select, '5' or the left soft key opens the scrolling credits (screen 1).
        if ((keyState & ~lastKeyState & 0x408040) != 0) {
            screenState = 1;
        }
    }

    /**
     * Restores the main screen state.
     */
    private void restoreMainScreen() {
        // Frees help and about data before returning.
        unloadScreens(false);
        // Help opened from a game goes back to the in-game menu.
        if (helpFromGame) {
            setScreen(2);
            openInGameMenu();
            redrawScreen();
        } else {
            setState(2, 0);
        }
        setColor(0, 0xFF000000, 0xFFFFFFFF);
        setColor(1, 0xFF0000FF, 0xFFFFFFFF);
        noTextShadow = false;
        textScrollLine = 0;
        menuDirty = true;
        fullRedraw = true;
        helpFromGame = false;
    }

    /**
     * Shows the scrolling text pages; a page turns after five seconds or on a key press.
     */
    private void updateScroll() {
        if ((keyState & ~lastKeyState) != 0) {
            // A key sets drawnMask to 1 so that the next subtraction turns the page at once.
            drawnMask = 1;
            if ((keyState & ~lastKeyState & 0x10000) != 0) {
                restoreMainScreen();
                return;
            }
        }

        // drawnMask counts down in milliseconds; a key press sets it to 1, so the next subtraction
        // expires it and turns the page at once.
        if (drawnMask > 0) {
            drawnMask -= frameDelta;
            if (drawnMask <= 0) {
                drawnMask = 0;
                creditsLine += 9;
                queueHead = queueTail;
                keyState = 0;
                lastKeyState = 0;
                lastDigit = 0;
                holdTimer = 0;
            }
        }

        if (drawnMask <= 0) {
            drawnMask = 5000;
            // Pages of nine lines start at entry 6 of table 23 and end before entry 49; past that
            // the page returns to the menu.
            int k = 1507334 + creditsLine;
            if (k >= 1507377) {
                restoreMainScreen();
                return;
            }
            drawFrame();
            drawCentered("_1" + getString(1441795), 64, 5, 0);
            // Nine lines, 11 pixels apart from y 22.
            for (int i = 0; i < 9 && k + i < 1507377; i++) {
                drawCentered(getString(k + i), 64, (i + 2) * 11, 0);
            }
        }
    }

    private void drawExampleHand(int kind, int y) {
        // The key is a help line id (entries 26–34 of table 25), and each shows five card ids
        // 0–51. For example, ids 8–12 are ranks 8 to 12 of suit 0.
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
            default:
                break;
        }

        // Cards are drawn 19 pixels apart from x 18.
        int x = 18;
        for (int i = 0; i < itemIds.length; i++) {
            drawCardFace(itemIds[i], x, y, false);
            x += 19;
        }
    }

    /**
     * Handles the help pages: page 0 is the topic list, the others scroll line by line.
     */
    private void updateHelp() {
        // The right soft key leaves help from any page.
        if ((keyState & ~lastKeyState & 0x10000) != 0) {
            setColor(0, 0xFF000000, 0xFFFFFFFF);
            setColor(1, 0xFF0000FF, 0xFFFFFFFF);
            noTextShadow = false;
            restoreMainScreen();
            return;
        }

        // The page redraws on a key or once after a full redraw.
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

            // Each page is a range of table 25 entries: the first is the title and the rest are
            // body lines.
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

            int arrowW = GraphicsUtil.getFrameWidth(1, 12);
            int arrowH = GraphicsUtil.getFrameHeight(1, 12);

            // helpLine −1 means the first body line.
            if (helpLine == -1) {
                helpLine = beg + 1;
            }

            // An up arrow shows once scrolled past the first body line.
            boolean canScrollUp = helpLine != beg + 1;
            boolean canScrollDown = false;

            lastHelpPage = helpPage;
            drawFrame();

            int y = 18;
            if (canScrollUp) {
                GraphicsUtil.drawFrame(1, 13, 64 - (arrowW >> 1), y, 0, graphics);
            }
            y += arrowH + 2;

            boolean wrapped = false;
            int lineId = helpLine;
            while (lineId <= end) {
                // Check if line fits display
                if (y > 0 && y + height < 128 - labelHeight && !wrapped) {
                    // Page 0 lists topics, pages 1 and 3 centre lines (page 3 with a hand below
                    // each), page 6 adds a value column, and other pages wrap one line as a text
                    // block.
                    if (helpPage == 0) {
                        drawText(getString(lineId), x, y, 0);
                    } else if (helpPage == 1) {
                        drawCentered(getString(lineId), 64, y, 0);
                    } else if (helpPage == 3) {
                        drawCentered(getString(lineId), 64, y, 0);
                        y += lineHeight;
                        drawExampleHand(lineId, y);
                        y += 26;
                    } else if (helpPage == 6) {
                        drawText(getString(lineId), x, y, 0);
                        if (lineId >= beg + 2 && lineId <= end) {
                            // Page 6 pairs each body line from its second onward with a
                            // right-aligned value from entry 59 of table 25 onward.
                            int p = 1638459 + (lineId - 1638446 - 2);
                            int w = measureText(getString(p));
                            drawText(getString(p), 128 - w - 5, y, 0);
                        }
                    } else {
                        // A wrapped page shows one text block from helpLine; nothing is drawn
                        // after it.
                        textScrollLine = 0;
                        drawScrollableText(getString(lineId), y, 118, 128 - y - labelHeight, 0);
                        wrapped = true;
                    }

                    if (helpPage != 3) {
                        y += lineHeight;
                    }
                    lineId++;
                    continue;
                }
                // Lines that do not fit show the down arrow.
                if (lineId <= end) {
                    canScrollDown = true;
                    GraphicsUtil.drawFrame(1, 12, 64 - (arrowW >> 1), 128 - arrowH - 1, 0, graphics);
                }
                break;
            }

            // The page title is drawn at the top.
            drawCentered(getString(beg), 64, 2, 0);

            if (helpPage == 0) {
                // The selector follows the topic row, 15 pixels per row.
                setSelector(x, selectedItem * lineHeight + 15 + 3 + arrowH + 2, false);
                markSelectionDrawn();
                if ((keyState & ~lastKeyState & 0x40008) != 0) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 5;
                    }
                } else if ((keyState & ~lastKeyState & 0x200200) != 0) {
                    selectedItem = (selectedItem + 1) % 6;
                } else if ((keyState & ~lastKeyState & 0x400040) != 0 || (keyState & ~lastKeyState & 0x8000) != 0) {
                    helpLine = -1;
                    // Topic n of the list opens page n + 1.
                    helpPage = (byte) (selectedItem + 1);
                }
            } else {
                clearSelection();
                // Down, '8', '5' or the left soft key scroll, and past the end they turn the page.
                if ((keyState & ~lastKeyState & 0x208240) != 0 && canScrollDown) {
                    if (helpLine < end) {
                        helpLine++;
                    }
                } else if ((keyState & ~lastKeyState & 0x40008) != 0 && canScrollUp) {
                    if (helpLine > beg + 1) {
                        helpLine--;
                    }
                } else if ((keyState & ~lastKeyState & 0x208240) != 0 && !helpFromGame) {
                    nextHelpPage();
                }
                // Scrolling of the wrapped block is reset on any key.
                if ((keyState & ~lastKeyState) != 0) {
                    scrollTextByKeys();
                }
            }

            // Left and right page through help, but only when it was opened from the menu.
            if (!helpFromGame) {
                if ((keyState & ~lastKeyState & 0x80020) != 0) {
                    textScrollLine = 0;
                    helpLine = -1;
                    if (helpPage > 0) {
                        helpPage--;
                        return;
                    }
                    helpPage = 6;
                    return;
                }
                if ((keyState & ~lastKeyState & 0x100080) != 0) {
                    nextHelpPage();
                    return;
                }
            }
        }
    }

    /**
     * Draws the loading progress for one load stage (0 to 5) as a bar along the bottom of the
     * screen. Plain fills only, so it works before the sprite frames are loaded.
     */
    private void drawLoadProgress(int stage) {
        // Drawn straight to the screen, outside the back buffer.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(13, 117, 102, 8);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(14, 118, 100, 6);
        graphics.setColor(1648847);
        // Stage 0 fills 16 of 100 pixels and stage 5 the whole bar.
        graphics.fillRect(14, 118, (stage + 1) * 100 / 6, 6);
    }

    /**
     * Frees what a game holds when the screen is left: the per-level strings (asset 24), the drawn
     * opponent (opponentFrame -1 makes redrawScreen rebuild the background, redrawPending makes its next call
     * draw it, as the level's stats page needs), a pending menu return (resumePending) and the
     * new-best flag that drawMenu and updateMenu wait on.
     */
    private void releaseResources() {
        // The strings leave at once, since the flush follows.
        releaseAsset(LEVEL_STRINGS_ID);
        flushAssets();
        opponentFrame = -1;
        redrawPending = true;
        resumePending = false;
        newBestScore = false;
    }

    /**
     * Per-level game state of a new game on levelIndex: both purses full, no loans, no advances.
     * Column 14 is the opponent's loan base (a loan costs 100 + loanCount * 50 + loanBase; in video
     * poker each loanBase won above 300 takes one credit).
     */
    private void resetLevelState() {
        // Column 14 also sets the bank's starting cap: 100 + loanBase.
        loanBase = levelTable[levelIndex][14];
        loanCount = 0;
        bankAdvances = 0;
        chipAdvances = 0;
        advanceFlags = 0;
        gameMode = 0;
        chips = 300;
        // The bank starts exactly at its cap with no loans.
        bank = 100 + loanBase;
    }

    /**
     * Clears the table after a round: no pot, no messages.
     */
    private void resetRound() {
        // Clearing the bubbles also clears any round result message.
        currentBet = 0;
        clearTextSlots();
    }

    /**
     * Mode 3 screen 0: a new game on levelIndex and gameType. Free play keeps the credits
     * chosen on screen 7; career and quick game give the opponent its full credits.
     */
    private void startNewGame() {
        // The game starts at screen 2, which draws a progress stage and then prepares the table.
        resetLevelState();
        if (!freePlay) {
            opponentCredits = (byte) levelTable[levelIndex][13];
        }
        screenState = 2;
    }

    /**
     * Mode 3 screen 1: continues the game saveGame wrote to record 1.
     */
    private void loadSavedGame() {
        // The layout is the one saveGame writes: five bytes of state, the freePlay byte, then
        // chips and bank as big-endian ints.
        byte[] data = readRecord(1);
        levelIndex = data[0];
        gameType = data[1];
        resetLevelState();
        opponentCredits = data[2];
        gameMode = data[3];
        loanCount = data[4];
        // The opening side resumes its alternation from where the saved game left it.
        openingSide = data[5];
        freePlay = data[6] != 0;
        chips = readInt(data, 7);
        bank = readInt(data, 11);
        currentLevel = (byte) (levelIndex + 1);
        screenState = 2;
    }

    /**
     * Mode 3 screen 12: loads what play draws (cards 7 to 9, sprite image 0, per-level strings 24),
     * sizes the hands (five cards for the poker games, up to eleven in blackjack) and starts the
     * game at its bet state 8.
     */
    private void prepareGameTable() {
        // The title image is no longer needed during play.
        releaseAsset(18);
        loadAsset(LEVEL_STRINGS_ID);
        loadSpriteAndCardImages();
        // Blackjack can hold up to eleven cards per hand; the poker games use five.
        dealerValues = new int[gameType == 1 ? 11 : 5];
        playerCards = new int[gameType == 1 ? 11 : 5];
        drawnMask = 0;
        curState = 8;
        screenState = 13;
    }

    /**
     * Writes the game as it stands after a round to record 1 (the first byte, levelIndex, is never
     * -1). A quick game is not kept, as in clearSavedGame.
     */
    private void saveGame() {
        // A quick game is not saved.
        if (!isQuickGame) {
            byte[] data = new byte[15];
            data[0] = (byte) levelIndex;
            data[1] = (byte) gameType;
            data[2] = opponentCredits;
            data[3] = gameMode;
            data[4] = (byte) loanCount;
            data[5] = openingSide;
            data[6] = (byte) (freePlay ? 1 : 0);
            // chips and bank are stored high byte first, matching readInt.
            for (int i = 0; i < 4; i++) {
                data[7 + i] = (byte) (chips >>> (24 - 8 * i));
                data[11 + i] = (byte) (bank >>> (24 - 8 * i));
            }
            writeRecord(1, data, data.length);
        }
    }

    /**
     * Keeps in record 3 the credits the opponent of the first level not yet won is down to:
     * levelProgress[8] is the floor stepLoading gives that level in free play.
     */
    private void saveRecord() {
        // Only for the first level not yet won, and only when the opponent is lower than the
        // stored floor.
        if (levelProgress[levelIndex] == 0 && (levelIndex == 0 || levelProgress[levelIndex - 1] > 0)
                && opponentCredits < levelProgress[8]) {
            levelProgress[8] = opponentCredits;
            writeRecord(3, levelProgress, 9);
        }
    }

    /**
     * State 1 of every table (paused). The table stays drawn with only the right soft key (drawHud).
     * That key resumes the state saved by enterPauseState, or, when the in-game menu's action 17
     * opened the pause (pausedFromMenu), goes back to the menu. The press is consumed so tick's menu-key
     * check does not overwrite the saved state.
     */
    private void updatePaused() {
        // Consuming the press keeps tick's menu-key check from seeing it this frame.
        if ((keyState & ~lastKeyState & 65536) != 0) {
            processKeys(true);
            restorePausedState();
        }
    }

    private void restorePausedState() {
        // drawMask is put back before deciding where to return.
        drawMask = savedDrawMask;
        // A pause opened from the menu returns to it; otherwise play resumes with a full redraw.
        if (pausedFromMenu) {
            curState = 2;
            pausedFromMenu = false;
            redrawPending = false;
            drawMask = 0;
        } else {
            curState = prevState;
            forceDraw = true;
        }
    }

    /**
     * State 2 of every table (the menu key, hideNotify or the pause of action 17 saved prevState
     * and savedDrawMask). openInGameMenu opens the in-game menu (mode 2 screen 4, buildInGameMenu) and sets
     * resumePending, so resuming (action 10, setState(3, 13)) restores the saved state at the top of tick.
     */
    private void updateInGameMenu() {
        // Every frame in state 2 calls this; the mode switch means it runs once.
        openInGameMenu();
    }

    // Blackjack and video poker. Games 1 and 2 draw their panels by drawMask bits: 0x1 the table,
    // 0x8 bet buttons, 0x4 status bar (drawStatusBar); blackjack 0x10 dealer row, 0x20 player row, 0x40
    // hit/stand buttons (drawBlackjackScreen); video poker 0x10 the hand, 0x40 the hold/draw controls.

    private void updateRoundStart() {
        // Blackjack deal (state 4 after startBlackjack): player, dealer, player, dealer, one card every
        // 300 ms, then state = nextState (11, checkBlackjack) once every dealt card is shown.
        if (timer == 0) {
            // The deal starts after the timer; the bubbles and selection are cleared each frame.
            this.clearSelection();
            this.clearTextSlots();
            if (dealDelay == 300)
                redrawPending = true;
            if (dealDelay <= 0) {
                // Even deal steps go to the player and odd ones to the dealer.
                if (dealIndex < 4) {
                    if ((dealIndex & 1) == 0)
                        playerCards[playerCardCount++] = this.dealCard();
                    else
                        dealerValues[dealerCardCount++] = this.dealCard();
                    dealIndex++;
                    dealDelay = 300;
                    drawnMask = 0;
                }
            } else
                dealDelay -= frameDelta;
            // Waits until the first two slots of both hands are drawn as wanted.
            for (int card = 0; card < 2; card++) {
                if (playerSlotsDrawn[card] != playerSlots[card] || dealerSlotsDrawn[card] != dealerSlots[card])
                    return;
            }
            prevState = curState;
            curState = nextState;
        } else if (!shuffleSoundPlayed) {
            // The reshuffle message runs (startBlackjack set timer 2500): the shuffle sound plays once.
            this.playSound(1, true, 5);
            shuffleSoundPlayed = true;
        }
    }

    private void handleHitOrStand() {
        // The player's turn: choice 1 hits (state 13), choice 2 stands (state 14, the dealer's turn).
        drawMask = 117;
        // The selector stays visible during the player's turn.
        this.markSelectionDrawn();
        if ((keyState & ~lastKeyState & (0x80020 | 0x100080)) != 0) {
            // 3 − betChoice toggles between 1 (hit) and 2 (stand).
            betChoice = (byte) (3 - betChoice);
            redrawPending = true;
            buttonPressed = true;
        }
        if ((keyState & ~lastKeyState & 0x400040) != 0) {
            this.clearSelection();
            this.playSound(SOUND_ID_CLICK, true, 1);
            // Hit moves to state 13; stand starts the dealer with a 300 ms delay.
            if (betChoice == 1)
                curState = 13;
            else {
                dealDelay = 300;
                curState = 14;
            }
        }
    }

    private void hitPlayer() {
        this.clearSelection();
        drawMask = 53;
        // The new card is dealt face up into the next free slot.
        playerSlots[playerCardCount] = 1;
        playerCards[playerCardCount++] = this.dealCard();
        this.updateCardSpacing();
        // A full redraw puts every card at the new spacing.
        drawnMask = 0;
        // Only face-up cards count toward the player's total.
        playerScore = this.handValue(playerCards, playerSlots, playerCardCount, false);
        if (playerScore > 21) {
            // Bust: the bet is lost.
            this.setTextSlot(0, GameCanvas.getString(1441865), -1);
            currentBet = 0;
            timer = 3000;
            delayTimer = 500;
            curState = 7;
        } else if (playerScore == 21) {
            // Exactly 21 ends the player's turn automatically.
            dealDelay = 300;
            curState = 14;
        } else {
            this.setTextSlot(0, (GameCanvas.getString(1441874) + playerScore + ".|"
                    + GameCanvas.getString(1441875)), -1);
            curState = 12;
        }
    }

    private void resolveRound() {
        // The dealer's turn: the first card is turned up, then the dealer draws every 300 ms below 17
        // and stands on 17 or more; the hands are compared and the round ends in state 7.
        drawMask = 53;
        this.clearSelection();
        this.clearTextSlots();
        // Turning the first card up makes the dealer's whole hand visible.
        dealerSlots[0] = 1;
        // Waits 300 ms between the dealer's steps.
        if (dealDelay > 0) {
            dealDelay -= frameDelta;
            return;
        }
        dealerScore = this.handValue(dealerValues, dealerSlots, dealerCardCount, true);
        // The dealer draws below 17 and stands on 17 or more.
        if (dealerScore < 17) {
            dealerSlots[dealerCardCount] = 1;
            dealerValues[dealerCardCount++] = this.dealCard();
            this.updateCardSpacing();
            drawnMask = 0;
            dealDelay = 300;
            return;
        }
        // The player wins when the dealer busts or the player's total is higher.
        if (dealerScore > 21 || playerScore > dealerScore) {
            // A win returns the stake and as much again.
            chips += currentBet << 1;
            this.setTextSlot(0, (GameCanvas.getString(1441863) + (currentBet << 1) + "$."), -1);
        } else if (playerScore == dealerScore) {
            // A tie returns the stake.
            chips += currentBet;
            this.setTextSlot(0, GameCanvas.getString(1441870), -1);
        } else
            this.setTextSlot(0, GameCanvas.getString(1441867), -1);
        currentBet = 0;
        redrawPending = true;
        timer = 3000;
        delayTimer = 500;
        curState = 7;
    }

    private int handValue(int[] cards, int[] states, byte count, boolean dealer) {
        // Blackjack total of the first count cards: 2 to 10 at face value, picture cards 10, an ace 1
        // or 11. The dealer's total counts the face-down card too; otherwise only cards in state 1.
        int total = 0;
        // For example, ranks 12 and 4 (ace and 6) give 1 + 6 = 7, and the ace then adds 10 for 17.
        boolean ace = false;
        for (int card = 0; card < count; card++) {
            if (dealer || states[card] == 1) {
                int rank = this.rankOf(cards[card]);
                if (rank == 12) {
                    ace = true;
                    total++;
                } else
                    total += Math.min(rank + 2, 10);
            }
        }
        // An ace counts as 11 only while that keeps the total at 21 or below.
        if (ace && total <= 11)
            total += 10;
        return total;
    }

    private void showPlayerBlackjack(int stringId, int y) {
        // 21 on two cards pays 3 to 2; the dealer's first card is turned up through state 3, then state 7.
        this.setTextSlot(0, GameCanvas.getString(stringId), y);
        // A stake of 20 pays back 50.
        chips += currentBet * 5 / 2;
        currentBet = 0;
        dealerSlots[0] = 1;
        drawMask = 53;
        delayTimer = 320;
        timer = 10000;
        actionDelay = 250;
        curState = 3;
        nextState = 7;
    }

    private void showDealerBlackjack(int stringId, int y) {
        // The dealer's 21 takes the bet; checkBlackjack then goes through state 3 to 7.
        this.setTextSlot(0, GameCanvas.getString(stringId), y);
        // The stake is lost.
        currentBet = 0;
        redrawPending = true;
        drawMask = 53;
        delayTimer = 320;
        timer = 10000;
    }

    private void drawStakeButtons() {
        // The bet choices of handleBetInput: $10, $20 and $40 on the lower button row.
        if (drawnMask != drawMask || drawnChoice != betChoice) {
            // Stake buttons use indexes 3–5 of the lower row.
            this.drawOptionButton(2, 3, "$10", betChoice == 1);
            this.drawOptionButton(6, 4, "$20", betChoice == 2);
            this.drawOptionButton(7, 5, "$40", betChoice == 3);
            drawnChoice = betChoice;
        }
    }

    private void drawDealerHand() {
        // Only the dealt cards are drawn, at y 67.
        this.drawSlotList(dealerValues, dealerSlotsDrawn, dealerSlots, 67, dealerCardCount);
    }

    private void drawPlayerHand() {
        // The player's row sits at y 91.
        this.drawSlotList(playerCards, playerSlotsDrawn, playerSlots, 91, playerCardCount);
    }

    private void drawHitStandButtons() {
        if (drawnMask != drawMask || drawnChoice != betChoice) {
            // Hit and stand use lower-row indexes 3 and 4.
            this.drawOptionButton(0, 3, GameCanvas.getString(1441861), betChoice == 1);
            this.drawOptionButton(1, 4, GameCanvas.getString(1441862), betChoice == 2);
            drawnChoice = betChoice;
        }
    }
}
