import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable, SoundListener
{
	// Resource loader state: 1 idle, 2 changes pending, 3 releasing, 4 loading
	public static int status;
	
	private boolean loaded = false;
	private Sound[] sounds = new Sound[8];

	public static int lastKeyState;
	public static int keyState;
	public static int queueHead;
	public static int currentTime;
	public static int clickState;
	public static int holdTimer;
	
	public static int[] keyQueue = new int[16];
	private static GraphicsUtil renderer;
	private static int textColor;
	public int[] colors = new int[4];
	private static byte phase;
	private static int counter;
	private static int introTicks;
	private static boolean drawBackground;
	
	private static Object[] imageCache;
	private static byte[] dataBuffer;
	private static int[] cardRanks;
	private static Font smallFont = Font.getFont(0, 0, 8);

	private static int currentScreen = -1;
	private static Random random;
	private static String statusText;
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
	private static int musicOnFx;
	private static int cursorIndex = -1;
	private static int count;
	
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
	private static int animTimer;
	private static byte animMode;
	private static int bulletCount;
	private static int displayedBankroll;
	private static int animTarget;
	private static byte sideBet;
	private static byte lockedFlag;
	private static byte allIn;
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
	private static boolean insured;
	private static int chips;
	private static int bet;
	private static int holdTicks;
	private static int bestScore2;
	private static int boardSeed;
	private static int[] playerCards;
	private static int[] cardCounts = new int[11];
	private static int[] cardFrames = new int[11];
	private static byte lastCursor;
	private static byte betChoice;
	private static int amount;
	private static boolean cardsDealt2;
	private static MenuModel mainMenu;
	private static MenuModel banner;
	private static String currentText = "";
	public static boolean fullScreen = false;
	private static String titleText;
	private static byte iconIndex = -1;
	private static byte dialogState;
	private static int actionDelay;
	private static String[] labels = new String[3];
	private static int[] menuValues = new int[3];
	private static boolean dirty2;
	private static int selectedEntry = -1;
	private static String[] helpLines = new String[3];
	private static byte difficulty;
	
	private static int[][] levelTable;
	private static int difficultyIndex;
	private static int levelIndex;
	private static boolean levelActive;
	
	private static boolean levelComplete;
	private static boolean atStart;
	private static boolean atMidpoint;
	private static byte cheat;
	private static byte levelCount;
	private static byte[] bestBets = new byte[9];
	private static int[][] bestScores = new int[8][3];
	private static int[][] bestTimes = new int[8][3];
	private static int roundNumber = 1;
	private static int tickCount;
	private static int frameCount;
	private static boolean pauseRequested;
	private static boolean gameOver;
	private static String promptText;
	private static int promptIndex = -1;
	private static int lastMenuItem = -1;
	private static boolean promptVisible;
	private static long clockStamp = -1L;
	private static boolean clockRunning;
	private static int selectedCard = -1;
	private static int highlightedCard = -1;
	private static int handValue;
	private static boolean handFinished;
	private static boolean forceDraw;
	private static String resultText;
	private static byte[] deck = new byte[52];
	private static int betUnit;
	private static byte lowRank;
	private static byte highRank;
	private static byte[] rankCounts = new byte[13];
	private static byte[] suitCounts = new byte[4];
	private static boolean shuffled;
	private static int aiMode;
	private static int handTotal;
	private static int cardsDealt;
	private static int lastInput;
	private static int actionsTaken;
	private static byte currentLevel = 1;
	private static byte dealer;
	private static byte pageIndex;
	private static int pageSelection = -1;
	private static boolean menuVisible;
	private static byte holdTicks2;
	private static boolean holdLocked;
	private static String messageText;
	private static String[] optionLabels = new String[3];
	private static int menuItemCount;
	private static boolean introDone;
	private static int speedLevel = 1;
	private static MenuModel popupMenu;
	private static boolean popupVisible;
	private static boolean firstFrame = true;
	private static boolean dealerStanding = false;
	private static int delayTimer;
	private static byte dealerState;
	private static byte dealerCount;
	private static boolean busted;
	private static boolean pushed;
	private static byte betLevel = 1;
	private static byte maxBetChoice;
	private byte[] handSlots = new byte[5];
	private static String[] entryNames = new String[10];
	private static byte[] entryValues = new byte[10];
	private static byte menuCount;
	private static int scrollOffset = 0;
	private static int scrollTarget;
	private static int focusedItem = -1;
	private static int itemCount;
	private static byte animFrame;
	private static byte animDirection;
	private static int animStep;
	private static int lastSubMenu = -1;
	private static int pendingScreen = -1;
	private static int creditPage = -1;
	private static int creditOffset;
	private static boolean needsMenuRefresh = true;
	private static String footerText;
	private static boolean hideCards;
	private static boolean allInFlag;
	private static int blinkTimer;
	private static boolean blinkOn = true;
	private static boolean doubledUp;
	private static int comboStep;
	public int drawOffsetY = 0;
	
	public boolean cursorVisible = true;
	
	private static boolean vibraEnabled = true;
	
	private static boolean exitRequested;
	private static boolean musicOn;
	public Graphics graphics;
	public static DirectGraphics directGraphics;
	public static Image backBuffer;
	public static Graphics backBuffer2;
	public static boolean buttonPressed;
	public static boolean buttonReleased;
	private static volatile boolean painting;
	
	private static long animTick;
	private static long lastTime;
	private static int frameDelta;
	
	public static int animTick2;
	
	private static Font titleFont = Font.getFont(32, 1, 16);
	private static boolean titleShown;
	
	private static byte drawMode = 0;
	private static byte fadeStep;
	private static byte fadeDirection;
	private static byte fadeLevel;

	
	public static byte[] getBytesResource(int id)
	{
		return (byte[]) imageCache[id];
	}

	public static Image getImage(int id)
	{
		return (Image) imageCache[id];
	}

	// The high 16 bits select the string table, the low 16 bits the entry
	public static String getString(int id)
	{
		return ((String[]) imageCache[id >>> 16])[id & 0xffff];
	}
	
	// Returns the resource file group that holds the given resource id
	private static int indexFor(int value)
	{
		int index = -1;
		do
		{
			index++;
			value -= cardRanks[index];
		}
		while (value >= 0);
		return index;
	}
	
	// Reads a big-endian variable-length integer, 7 bits per byte
	private static int readVarInt(DataInputStream stream)
	{
		// A set high bit means another byte follows: 0x81 0x05 gives 1<<7 | 5 = 133. If a read
		// fails, the bits gathered so far are returned.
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
		// 133 needs 2 bytes, and 0 still needs 1.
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
		// Writes big-endian and returns 4, so callers can add the result to their position.
		buf[pos++] = (byte) (value >>> 24);
		buf[pos++] = (byte) (value >>> 16);
		buf[pos++] = (byte) (value >>> 8);
		buf[pos] = (byte) value;
		return 4;
	}

	
	public static void initTables()
	{
		status = 1;
		// dataBuffer keeps flags per id: 1 means wanted and 2 means resident. cardRanks holds the
		// group sizes in 0–7, pending loads per group in 8–15 and pending releases per group in
		// 16–23. The sizes sum to 35, the number of ids.
		imageCache = new Object[35];
		dataBuffer = new byte[35];
		cardRanks = new int[24];
		cardRanks[0] = 7;
		cardRanks[1] = 3;
		cardRanks[2] = 2;
		cardRanks[3] = 2;
		cardRanks[4] = 2;
		cardRanks[5] = 4;
		cardRanks[6] = 2;
		cardRanks[7] = 13;
	}

	public static void loadAsset(int id)
	{
		if ((dataBuffer[id] & 1) == 0)
		{
			dataBuffer[id] |= 1;
			int slot = indexFor(id);
			// If the entry is still resident, marking it wanted cancels its pending release
			// instead of queueing a load.
			if ((dataBuffer[id] & 2) == 0)
			{
				cardRanks[slot + 8]++;
			}
			else
			{
				cardRanks[slot + 16]--;
			}
			// Status only moves from idle to pending, so marking during a flush does not overwrite
			// the releasing or loading state.
			if (status == 1)
			{
				status = 2;
			}
		}
	}

	public static void releaseAsset(int id)
	{
		if ((dataBuffer[id] & 1) != 0)
		{
			dataBuffer[id] &= ~1;
			int slot = indexFor(id);
			// A resident entry gains a pending release, while a non-resident one only loses its
			// pending load.
			if ((dataBuffer[id] & 2) != 0)
			{
				cardRanks[slot + 16]++;
			}
			else
			{
				cardRanks[slot + 8]--;
			}
			if (status == 1)
			{
				status = 2;
			}
		}
	}

	public static void flushGraphics()
	{
		// Releases run, followed by gc, before any loading, so the freed memory is available to
		// the new entries.
		status = 3;
		int slot = 0;
		for (int group = 0; group < 8; group++)
		{
			int size = cardRanks[group];
			while (cardRanks[group + 16] > 0)
			{
				// Only entries that are resident but no longer wanted (flags exactly 2) are
				// dropped.
				if ((dataBuffer[slot] & 3) == 2)
				{
					imageCache[slot] = null;
					dataBuffer[slot] &= ~2;
					cardRanks[group + 16]--;
				}
				slot++;
				size--;
			}
			// size counts the slots of this group not yet visited, so slot lands on the first id
			// of the next group.
			slot += size;
		}
		System.gc();
		status = 4;
		int group = 0;
		for (int kind = 0; kind < 8; kind++)
		{
			int remaining = cardRanks[kind];
			if (cardRanks[kind + 8] > 0)
			{
				try
				{
					// Group n is read from the resource file "/n", whose entries appear in id
					// order.
					DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(kind)).toString()));
					while (cardRanks[kind + 8] > 0)
					{
						// Each entry starts with its length as a varint, so an unwanted entry can
						// be skipped whole.
						int entryLength = readVarInt(stream);
						if ((dataBuffer[group] & 3) == 1)
						{
							int dataLength = entryLength;
							int entryType = stream.readUnsignedByte();
							dataLength--;
							switch (entryType)
							{
								case 3:
								{
									// A string table is a varint count, then for each string a
									// varint byte length and the bytes, decoded in the platform
									// default encoding.
									String[] texts = new String[readVarInt(stream)];
									for (int t = 0; t < texts.length; t++)
									{
										byte[] textBytes = new byte[readVarInt(stream)];
										stream.read(textBytes);
										texts[t] = new String(textBytes);
										Object tmp = null;
									}
									imageCache[group] = texts;
									Object tmp = null;
								} break;
								case 5:
								{
									// Rebuilds a PNG file from the packed image data
									int headerSize = readVarInt(stream);
									// headerSize is the number of bytes the rebuilt PNG needs
									// beyond the packed data, and left counts the packed bytes
									// still unread, so the array holds both.
									int left = dataLength - varIntSize(headerSize);
									byte[] png = new byte[left + headerSize];
									int start = 0;
									// PNG signature
									int afterSignature1 = start + writeInt(png, start, -1991225785);
									int afterSignature2 = afterSignature1 + writeInt(png, afterSignature1, 218765834);
									// IHDR chunk
									int afterHeaderLength = afterSignature2 + writeInt(png, afterSignature2, 13);
									int afterHeaderTag = afterHeaderLength + writeInt(png, afterHeaderLength, 1229472850);
									int width = readVarInt(stream);
									int leftAfterWidth = left - varIntSize(width);
									int afterWidth = afterHeaderTag + writeInt(png, afterHeaderTag, width);
									int height = readVarInt(stream);
									int bytesLeft = leftAfterWidth - varIntSize(height);
									int pos = afterWidth + writeInt(png, afterWidth, height);
									int format = stream.readUnsignedByte();
									bytesLeft--;
									// The high nibble of format is log2 of the bit depth; for
									// example, 0x32 gives depth 8 and colour mode 2. The low two
									// bits select the colour mode.
									png[pos++] = (byte) (1 << (format >>> 4));
									int colorMode = format & 3;
									// Mode 0 becomes PNG colour type 0 (greyscale) and any other
									// mode becomes type 3 (indexed).
									png[pos++] = (byte) (colorMode == 0 ? 0 : 3);
									// The compression, filter and interlace bytes stay zero from
									// array initialisation. The int read next from the stream
									// fills the IHDR CRC slot.
									pos += 3;
									writeInt(png, pos, stream.readInt());
									bytesLeft -= 4;
									pos += 4;
									if (colorMode == 2)
									{
										// PLTE chunk, stored as 4 bits per channel
										int paletteBytes = stream.readUnsignedByte() * 3;
										bytesLeft--;
										// A stored count of 0 means 256 entries, which is 768
										// bytes.
										if (paletteBytes == 0) paletteBytes = 768;
										int afterPaletteLength = pos + writeInt(png, pos, paletteBytes);
										pos = afterPaletteLength + writeInt(png, afterPaletteLength, 1347179589);
										for (; paletteBytes > 0;)
										{
											int rgb444 = stream.readUnsignedShort();
											bytesLeft -= 2;
											// Each 4-bit channel is widened to 8 bits: 15 gives
											// 255 and 8 gives 136.
											png[pos++] = (byte) ((rgb444 >>> 8) * 255 / 15);
											png[pos++] = (byte) ((rgb444 >>> 4 & 0xf) * 255 / 15);
											png[pos++] = (byte) ((rgb444 & 0xf) * 255 / 15);
											paletteBytes -= 3;
										}
										writeInt(png, pos, stream.readInt());
										bytesLeft -= 4;
										pos += 4;
									}
									if ((format & 4) != 0)
									{
										// tRNS chunk making palette entry 0 transparent
										int afterAlphaLength = pos + writeInt(png, pos, 1);
										pos = afterAlphaLength + writeInt(png, afterAlphaLength, 1951551059);
										// The single alpha byte is left zero, so palette entry 0
										// is fully transparent. The int after it fills the chunk's
										// CRC slot.
										pos++;
										writeInt(png, pos, 1088870502);
										pos += 4;
									}
									// IDAT chunk
									int imageDataLength = bytesLeft - 4;
									int afterDataLength = pos + writeInt(png, pos, imageDataLength);
									int afterDataTag = afterDataLength + writeInt(png, afterDataLength, 1229209940);
									int end = afterDataTag + stream.read(png, afterDataTag, imageDataLength);
									int trailing = bytesLeft - imageDataLength;
									writeInt(png, end, stream.readInt());
									trailing -= 4;
									end += 4;
									// IEND chunk
									int afterEndLength = end + writeInt(png, end, 0);
									int total = afterEndLength + writeInt(png, afterEndLength, 1229278788);
									writeInt(png, total, -1371381630);
									total += 4;
									imageCache[group] = Image.createImage(png, 0, total);
									Object tmp = null;
								} break;
								
								default:
								{
									// Any other type is kept as raw bytes, which getBytesResource
									// returns, for example for sound data.
									byte[] raw = new byte[dataLength];
									stream.read(raw);
									imageCache[group] = raw;
									Object tmp = null;
								}
							}
							// Sets the resident flag (2) together with 4, keeping the wanted flag.
							dataBuffer[group] |= 6;
							cardRanks[kind + 8]--;
							System.gc();
							Thread.yield();
						}
						else
						{
							stream.skip(entryLength);
						}
						group++;
						remaining--;
					}
					stream.close();
					Object tmp = null;
					System.gc();
				}
				catch (Exception ignored)
				{
				}
			}
			group += remaining;
		}
		status = 1;
	}

	private void clearSoundPlaying()
	{
		loaded = false;
	}

	public void soundStateChanged(Sound sound, int event)
	{
		// Nokia Sound events: 0 is playing, 1 is stopped and 3 is uninitialised.
		switch (event)
		{
			case 0:
				loaded = true;
				break;
			case 1:
				loaded = false;
				break;
			case 3:
				loaded = false;
				break;
		}
	}

	public void playSound(int key, boolean flag, int times)
	{
		if (musicOn && key != -1)
		{
			// Only one sound plays at a time. A sound is built once per key and reused afterwards,
			// and nothing plays unless its resource is loaded.
			stopSounds();
			int soundId = mapSoundKey(key);
			if (getBytesResource(soundId) != null)
			{
				if (sounds[key] == null)
				{
					sounds[key] = new Sound(getBytesResource(soundId), 1);
					sounds[key].init(getBytesResource(soundId), 1);
					sounds[key].setSoundListener(this);
				}
				sounds[key].play(1);
				loaded = true;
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

	private void markAndLoad()
	{
		// These are exactly the ids mapSoundKey can return, loaded synchronously by the flush.
		loadAsset(31);
		loadAsset(26);
		loadAsset(30);
		loadAsset(32);
		loadAsset(27);
		loadAsset(33);
		loadAsset(29);
		flushGraphics();
	}
	
	private int mapSoundKey(int key)
	{
		int soundId = -1;
		switch (key)
		{
			case 2:
				soundId = 26;
				break;
			// Keys 0 and 3 share resource 31 but each gets its own Sound.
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
		holdTimer = 0;
		if (state == 0) clickState = -1;

		// This is a 16-slot ring, with currentTime as the write index and queueHead as the read
		// index. When it is full, the queue and key state are cleared instead of overwriting
		// unread events.
		if (((currentTime + 1) & 0xf) == queueHead)
		{
			queueHead = currentTime;
			keyState = 0;
			lastKeyState = 0;
			clickState = 0;
			holdTimer = 0;
		}
		else if (key > 1 && key < 16777216)
		{
			keyQueue[currentTime] = ((state << 31) | key);
			currentTime = (currentTime + 1) & 0xf;
		}
	}

	public static void processKeys(boolean consume)
	{
		int mask = 0;
		int blocked = 0;
		int repeat = 0;
		if (keyState != 0)
		{
			// The gain per frame is capped at 127, so one long stall cannot by itself trigger a
			// repeat.
			holdTimer = holdTimer + Math.min(frameDelta, 127);
			if (holdTimer >= 400)
			{
				holdTimer = 0;
				repeat = 1;
			}
		}
		while (queueHead != currentTime && blocked == 0)
		{
			int pressed = keyQueue[queueHead] >>> 31;
			int bit = keyQueue[queueHead] & 0x7fffffff;
			if ((mask & bit) != 0 && !consume)
			{
				if (pressed == 1)
				{
					if (((keyState ^ mask) & bit) == 0) mask ^= bit;
					queueHead = (queueHead + 1) & 0xf;
					continue;
				}
				int scan;
				for (scan = queueHead; scan != currentTime && keyQueue[scan] != keyQueue[queueHead]; scan = (scan + 1) & 0xf)
				{
				}
				if (scan == currentTime)
				{
					blocked = 1;
					continue;
				}
				queueHead = (queueHead + 1) & 0xf;
				continue;
			}
			// The key is toggled only when the event's state differs from the effective state, so
			// a repeated press does not switch the key off.
			if (((keyState ^ mask) & bit) != (pressed == 1 ? bit : 0)) mask ^= bit;
			queueHead = (queueHead + 1) & 0xf;
		}
		lastKeyState = keyState;
		keyState ^= mask;
		if (repeat != 0)
		{
			// On a repeat every held key reads as newly pressed this frame.
			lastKeyState = ~keyState;
		}
	}

	public static int keyToBit(int key)
	{
		// For '0'–'9' this gives the digit, for example '7' gives 7. Other keys give values
		// outside 0–9.
		clickState = key - 48;
		switch (key)
		{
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
			// Negative codes are the FullCanvas codes for the arrows, select and soft keys.
			// Unknown keys map to 1, which queueKey ignores.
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

	/**
	 * This reads little-endian, unlike readInt, which is big-endian.
	 */
	public static int readShort(byte[] buf, int pos)
	{
		return
				((buf[pos] & 0xff) << 0)
						+ ((buf[pos + 1] & 0xff) << 8);
	}
	
	public static int readInt(byte[] buf, int pos)
	{
		return
				((buf[pos] & 0xff) << 24)
						+ ((buf[pos + 1] & 0xff) << 16)
						+ ((buf[pos + 2] & 0xff) << 8)
						+ ((buf[pos + 3] & 0xff) << 0);
	}

	private void initColors()
	{
		// phase is the line step in pixels used for '|' breaks.
		phase = 13;
		setColor(0, -16777216, -1);
		setColor(1, -16776961, -1);
	}

	private void setColor(int index, int fg, int bg)
	{
		// colors holds a foreground/background pair per index, so index 0 uses slots 0–1 and index
		// 1 uses slots 2–3.
		colors[(index << 1) + 0] = fg;
		colors[(index << 1) + 1] = bg;
	}
	
	private int countBars(String text)
	{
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
		if (counter == 0) introTicks = 0;
		if (introTicks == -1) return null;

		boolean found = false;
		byte[] bytes = text.getBytes();
		counter = introTicks;

		while (counter < bytes.length)
		{
			if (bytes[counter] == 124)
			{
				found = true;
				break;
			}
			counter++;

		}

		String token;
		if (found)
		{
			if ((counter - introTicks) == 0)
			{
				token = "";
				introTicks = counter + 1;
				counter++;
			}
			else
			{
				token = text.substring(introTicks, counter);
				introTicks = counter + 1;
			}
		}
		else
		{
			token = text.substring(introTicks, bytes.length);
			introTicks = -1;
		}
		return token;
	}

	private int maxLineWidth(String text)
	{
		int max = 0;
		counter = 0;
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
		int lines = 0;
		counter = 0;
		String token;
		while ((token = nextToken(text)) != null)
		{
			drawCentered(token, x, y, colorIndex);
			// A colour switch inside a line carries over to the following lines.
			colorIndex = textColor;
			y += phase;
			lines++;
		}
		return lines;
	}

	public int drawCentered(String text, int x, int y, int colorIndex)
	{
		int width = measureText(text);
		drawText(text, x - (width >> 1), y, colorIndex);
		return width;
	}

	// '_' followed by a digit switches the colour, '|' starts a new line
	public void drawText(String text, int x, int y, int colorIndex)
	{
		textColor = colorIndex;
		graphics.setClip(0, 0, 128, 128);
		graphics.setFont(smallFont);
		boolean running = true;
		boolean lineOpen = true;
		boolean styled = false;
		int scanPos = 0;
		int startX = x;
		String chunk = "";
		byte[] bytes = text.getBytes();
		while (running)
		{
			// x advances by the width of the chunk just drawn.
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
					// Markup first ends the current chunk, so the text collected so far is drawn
					// in the colour in effect before it.
					if (!lineOpen) break;
					scanPos++;
					if (scanPos >= bytes.length) break;
					switch (bytes[scanPos])
					{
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
					if (!lineOpen)
					{
						break;
					}
					x = startX;
					y += phase;
				}
				else
				{
					chunk = new StringBuffer().append(chunk).append(text.charAt(scanPos)).toString();
					lineOpen = false;
				}
				scanPos++;
			}

			if (scanPos >= bytes.length) running = false;

			if (!lineOpen)
			{
				// A shadow is drawn one pixel down and right in the background colour unless
				// drawBackground is set.
				if (!drawBackground)
				{
					graphics.setColor(colors[(colorIndex << 1) + 1]);
					graphics.drawString(chunk, x + 1, y + 1, 20);
				}
				// Values above 2 are used directly as an RGB colour.
				if (colorIndex > 2) 
				{
					graphics.setColor(colorIndex);
				}
				else 
				{
					graphics.setColor(colors[colorIndex << 1]);
				}
				// Anchor 20 is TOP|LEFT.
				graphics.drawString(chunk, x, y, 20);
				lineOpen = true;
			}
		}
	}
}
