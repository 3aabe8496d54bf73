import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause, the in-game menu and its entries, and the phone hiding the MIDlet, during the three games. */
public class PauseTest
{
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		if (phone != null && !phone.destroyed())
		{
			phone.stop();
		}
	}

	private void toTitle() throws Exception
	{
		phone.waitForScreen(203);
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
	}

	/** Title -> career -> story pages -> poker, until the player's turn to bet. */
	private void career() throws Exception
	{
		phone.choose(1);
		while (phone.screen() != 313)
		{
			phone.press(Phone.SELECT);
		}
		phone.waitFor("the player's turn", () -> phone.getInt("curState") == 10 && phone.getInt("actingSide") == 1);
	}

	/** Opens all levels (1, 9, 8, 4) and starts a quick game of this game (1 blackjack, 2 video poker). */
	private void quickGame(int game) throws Exception
	{
		phone = Phone.start();
		toTitle();
		for (int key : new int[] {'1', '9', '8', '4'})
		{
			phone.press(key);
		}
		phone.set("random", new java.util.Random() { public int nextInt() { return game; } });
		phone.choose(0);
		phone.set("random", new java.util.Random());
		phone.waitForScreen(313);
		assertEquals(game, phone.getInt("gameType"));
		phone.waitFor("the bet", () -> phone.getInt("curState") == 9);
	}

	/** Bets $10 and waits for this state; the press is repeated while the bet is open (a slow frame can lose a tap). */
	private void deal(int state) throws Exception
	{
		phone.waitFor("state " + state, () -> {
			if (phone.getInt("curState") == 9)
			{
				phone.press(Phone.SELECT);
			}
			return phone.getInt("curState") == state;
		});
	}

	/** Opens the in-game menu with the right soft key. */
	private void menu() throws Exception
	{
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(205);
		assertEquals(2, phone.getInt("curState"));
	}

	private byte[] actions() throws Exception
	{
		return Arrays.copyOf((byte[]) phone.get("menuActions"), phone.getInt("menuCount"));
	}

	/** On the player's poker turn, raises $10: the player's chips go down. */
	private void raise() throws Exception
	{
		phone.waitFor("the player's turn", () -> phone.getInt("curState") == 10 && phone.getInt("actingSide") == 1);
		int chips = phone.getInt("chips");
		while (phone.getInt("betChoice") != 3)
		{
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.SELECT);
		phone.waitFor("the raise", () -> phone.getInt("chips") <= chips - 10);
	}

	@Test
	public void leftSoftKeyPausesPokerAndRightSoftKeyResumes() throws Exception
	{
		phone = Phone.start();
		toTitle();
		career();
		phone.press(Phone.LEFT_SOFT);
		assertEquals(1, phone.getInt("curState"));
		phone.press(Phone.SELECT);
		assertEquals(1, phone.getInt("curState"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(10, phone.getInt("curState"));
		raise();
	}

	@Test
	public void menuResumeReturnsToTheBlackjackBet() throws Exception
	{
		quickGame(1);
		menu();
		assertArrayEquals(new byte[] {10, 3, 26, 17, 18}, actions());
		phone.choose(10);
		phone.waitForScreen(313);
		assertEquals(9, phone.getInt("curState"));
		deal(4);
		assertEquals(290, phone.getInt("chips"));
	}

	@Test
	public void musicEntryFlipsTheSettingAndStaysInTheMenu() throws Exception
	{
		phone = Phone.start();
		toTitle();
		career();
		menu();
		phone.choose(3);
		assertFalse((Boolean) phone.get("musicOn"));
		assertEquals("Music: off", ((String[]) phone.get("menuLabels"))[1]);
		assertEquals(0, phone.record(5)[0]);
		assertEquals(205, phone.screen());
		phone.choose(10);
		raise();
	}

	@Test
	public void helpEntryOpensItsPageAndComesBackToVideoPoker() throws Exception
	{
		quickGame(2);
		deal(11);
		menu();
		assertArrayEquals(new byte[] {10, 3, 24, 25, 17, 18}, actions());
		phone.choose(24);
		phone.waitFor("help", () -> phone.getInt("drawMode") == 7);
		assertEquals(5, phone.getInt("helpPage"));
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(205);
		phone.choose(10);
		phone.waitForScreen(313);
		assertEquals(11, phone.getInt("curState"));
		int[] held = ((int[]) phone.get("playerSlots")).clone();
		phone.press(Phone.SELECT);
		assertFalse(Arrays.equals(held, (int[]) phone.get("playerSlots")));
	}

	@Test
	public void pauseEntryPausesAndRightSoftKeyReopensTheMenu() throws Exception
	{
		phone = Phone.start();
		toTitle();
		career();
		menu();
		phone.choose(17);
		phone.waitForScreen(313);
		assertEquals(1, phone.getInt("curState"));
		menu();
		phone.choose(10);
		phone.waitForScreen(313);
		raise();
	}

	@Test
	public void mainMenuEntryLeavesForTheTitleAndANewCareerStartsClean() throws Exception
	{
		phone = Phone.start();
		toTitle();
		career();
		raise();
		menu();
		phone.choose(11);
		phone.waitForScreen(202);
		career();
		assertEquals(290, phone.getInt("chips"));
	}

	@Test
	public void endGameKeepsTheBestResultAndShowsANewBestOnlyWhenBeaten() throws Exception
	{
		phone = Phone.start();
		toTitle();
		career();
		menu();
		phone.choose(18);
		assertTrue((Boolean) phone.get("newBestScore"));
		assertArrayEquals(new byte[] {0, 0, 1, 34}, Arrays.copyOf(phone.record(2), 4));
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
		career();
		menu();
		assertFalse((Boolean) phone.get("newBestScore"));
		phone.choose(18);
		phone.waitForScreen(202);
		assertArrayEquals(new byte[] {0, 0, 1, 34}, Arrays.copyOf(phone.record(2), 4));
	}

	/** Whether a sound is playing (the game's Sound listener flag). */
	private boolean soundPlaying() throws Exception
	{
		Object game = MIDletBridge.getCurrentMIDlet().getClass().getField("game").get(null);
		java.lang.reflect.Field f = game.getClass().getDeclaredField("playingSound");
		f.setAccessible(true);
		return f.getBoolean(game);
	}

	/** The in-game menu is back after the phone shows the game again; resume returns to the poker turn. */
	private void resumesInTheMenu() throws Exception
	{
		phone.waitForScreen(205);
		phone.choose(10);
		phone.waitForScreen(313);
		assertEquals(10, phone.getInt("curState"));
		raise();
	}

	@Test
	public void hidingTheCanvasStopsInputSoundAndPlayAndShowingOpensTheMenu() throws Exception
	{
		phone = Phone.start();
		toTitle();
		career();
		assertTrue(soundPlaying());
		phone.display().keyPressed(Phone.RIGHT);
		phone.waitFor("the key held", () -> phone.getInt("keyState") != 0);
		phone.call("hideNotify");
		assertFalse(soundPlaying());
		assertEquals(0, phone.getInt("keyState"));
		phone.display().keyReleased(Phone.RIGHT);
		Thread.sleep(500);
		assertEquals(313, phone.screen());
		assertEquals(2, phone.getInt("curState"));
		phone.call("showNotify");
		resumesInTheMenu();
	}

	@Test
	public void pauseAppWhilePausedThenStartAppKeepsTheTurnBeforeThePause() throws Exception
	{
		phone = Phone.start();
		toTitle();
		career();
		phone.press(Phone.LEFT_SOFT);
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		access.pauseApp();
		access.startApp();
		// startApp's setCurrent of the shown canvas makes the emulator queue a hideNotify after its showNotify;
		// once that has run, the canvas is shown again as on the phone.
		javax.microedition.lcdui.Display display = phone.display().getDisplay();
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		display.callSerially(() -> display.callSerially(done::countDown));
		done.await();
		phone.call("showNotify");
		resumesInTheMenu();
	}
}
