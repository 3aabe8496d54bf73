/*
 * Starts the MIDlet through Phone and walks the title menu by action codes, checking the screens,
 * the saved records and that settings outlive a restart. Each test starts on an empty record
 * store, and a restart keeps the last run's store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start, title menu, music, about, help, delete data, quit and the key sequence that opens all levels. */
public class MenuTest
{
	private Phone phone;

	@After
	public void stop() throws Exception
	{
		if (!phone.destroyed())
		{
			phone.stop();
		}
	}

	/** Splash, loading, "press a key", then the title menu on its first entries. */
	private void toTitle() throws Exception
	{
		// Screen 203 waits for a key, and one SELECT opens the title menu, 202.
		phone.waitForScreen(203);
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
	}

	@Test
	public void startShowsSplashLoadingAndTitleMenu() throws Exception
	{
		phone = Phone.start();
		// Right after start, the splash screen 100 is showing.
		assertEquals(100, phone.screen());
		toTitle();
		int first = phone.getInt("selectedItem");
		phone.press(Phone.RIGHT);
		assertNotEquals(first, phone.getInt("selectedItem"));
	}

	@Test
	public void musicSettingFlipsAndIsKeptAcrossRestarts() throws Exception
	{
		phone = Phone.start();
		toTitle();
		boolean before = (Boolean) phone.get("musicOn");
		phone.choose(3);
		assertEquals(!before, phone.get("musicOn"));
		phone.stop();
		phone = Phone.restart();
		// The value is read at 203, before the title menu, so it comes from the record store kept
		// across the restart.
		phone.waitForScreen(203);
		assertEquals(!before, phone.get("musicOn"));
	}

	@Test
	public void aboutShowsVersionAndCreditPagesThenReturns() throws Exception
	{
		phone = Phone.start();
		toTitle();
		phone.choose(4);
		phone.waitFor("the about page", () -> phone.getInt("drawMode") == 6);
		assertEquals("1.0.0", phone.get("versionText"));
		phone.press(Phone.SELECT);
		// SELECT turns from the about page to the credits page 601, and the right soft key returns
		// to the title menu.
		phone.waitForScreen(601);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(202);
	}

	@Test
	public void helpOpensATopicScrollsAndReturns() throws Exception
	{
		phone = Phone.start();
		toTitle();
		phone.choose(5);
		phone.waitFor("the help topics", () -> phone.getInt("drawMode") == 7);
		phone.press(Phone.SELECT);
		int line = phone.getInt("helpLine");
		phone.press(Phone.DOWN);
		assertTrue(phone.getInt("helpLine") > line);
		// A word that is only a colour switch, and the third colour, draw like any other text.
		assertTrue((Boolean) phone.call("drawWrappedText", "_1 Good luck", 5, 5, 118, 100, 0));
		phone.call("drawText", "_2Good luck", 1, 1, 0);
		phone.press(Phone.RIGHT_SOFT);
		// Two right soft keys back out of the topic and the help to the title menu.
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(202);
	}

	@Test
	public void keySequenceOpensAllLevelsAndDeleteClearsThem() throws Exception
	{
		phone = Phone.start();
		toTitle();
		for (int key : new int[] {'1', '9', '8', '4'})
		{
			phone.press(key);
		}
		assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1, 1}, java.util.Arrays.copyOf(phone.record(3), 8));
		phone.stop();
		phone = Phone.restart();
		toTitle();
		phone.choose(6);
		phone.waitForScreen(205);
		// Action 6 asks for a confirmation on 205, and action 7 confirms it; deleting leaves -1 as
		// the first byte of both record 3 (levels) and record 1 (career).
		phone.choose(7);
		assertEquals(-1, phone.record(3)[0]);
		assertEquals(-1, phone.record(1)[0]);
	}

	@Test
	public void quitAsksAndEndsTheMidlet() throws Exception
	{
		phone = Phone.start();
		toTitle();
		phone.choose(9);
		phone.waitForScreen(205);
		// Action 7 confirms the quit, and the wait ends once the emulator has no context left for
		// the MIDlet.
		phone.choose(7);
		phone.waitFor("the MIDlet to end", phone::destroyed);
	}
}
