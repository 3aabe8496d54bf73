/*
 * Drives the title menu through Phone key presses into each way of starting play, and checks the
 * game's fields and saved records along the way. Screens are read as drawMode * 100 + screenState:
 * 202 is the title menu, 304 the opponent choice, 307 the credits choice, 309 the opponent's first
 * page, 311 the game choice and 313 play. Each test starts its own Phone through toTitle, which
 * the other helpers need first, and stop() ends it unless the MIDlet has already ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Career (level select, saved game), free play and quick game, each from the title menu into play. */
public class CareerTest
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

	/**
	 * A fresh start wipes the record store, while restart keeps it; one SELECT leaves the "press a
	 * key" screen 203 for the title menu.
	 */
	private void toTitle(boolean fresh) throws Exception
	{
		phone = fresh ? Phone.start() : Phone.restart();
		phone.waitForScreen(203);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(202);
	}

	/** The key sequence that marks every opponent beaten (record 3). */
	private void openAllLevels() throws Exception
	{
		for (int key : new int[] {'1', '9', '8', '4'})
		{
			phone.press(key);
		}
	}

	/** From the opponent's stats page through the intro pages to the game choice, then picks game `game`. */
	private void introThenGame(int game) throws Exception
	{
		phone.waitForScreen(309);
		// The loop stops as soon as the game choice shows, so it works for any number of intro
		// pages up to four presses.
		for (int i = 0; i < 4 && phone.screen() != 311; i++)
		{
			phone.press(Phone.SELECT, 1);
		}
		phone.waitForScreen(311);
		// DOWN is pressed game times from the first entry: 0 stays on poker, and 2 reaches video
		// poker when all three games are open.
		phone.press(Phone.DOWN, game);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(313);
	}

	/** Folds (second button) on the player's first betting turn of a poker round and waits for the next round. */
	private void foldFirstRound() throws Exception
	{
		// The press must land on the player's turn, before the opponent has called and while the
		// round is not finishing.
		phone.waitFor("the player's first betting turn", () -> phone.getInt("curState") == 10 && phone.getInt("actingSide") == 1
				&& !(Boolean) phone.get("opponentCalled") && !(Boolean) phone.get("finishing"));
		phone.press(Phone.RIGHT, 1);
		phone.press(Phone.SELECT, 1);
		phone.waitFor("the fold to end the round", () -> phone.getInt("curState") == 8 || phone.getInt("curState") == 4);
	}

	@Test
	public void careerWithoutSaveGoesThroughLevelSelectIntoPoker() throws Exception
	{
		toTitle(true);
		phone.choose(1);
		phone.waitForScreen(304);
		// RIGHT moves to the second opponent (currentLevel 2), which is still locked on fresh
		// data, so SELECT leaves the screen at 304.
		phone.press(Phone.RIGHT, 1);
		assertEquals(2, phone.getInt("currentLevel"));
		phone.waitForScreen(304);
		phone.press(Phone.SELECT, 1);
		assertEquals("a locked opponent cannot be chosen", 304, phone.screen());
		phone.press(Phone.LEFT, 1);
		phone.waitForScreen(304);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(309);
		assertEquals("the stats page is drawn on the opponent's table", 0, phone.getInt("opponentFrame"));
		phone.press(Phone.SELECT, 3);
		phone.waitForScreen(311);
		assertEquals("only poker is open", 1, phone.getInt("menuItemCount"));
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(313);
		assertEquals(0, phone.getInt("levelIndex"));
		assertEquals(0, phone.getInt("gameType"));
		assertEquals("opponent 1 has its 2 credits", 2, phone.getInt("opponentCredits"));
		phone.waitFor("the ante", () -> phone.getInt("chips") == 290);
	}

	@Test
	public void careerLeftForMenuContinuesAfterRestart() throws Exception
	{
		toTitle(true);
		phone.choose(1);
		phone.waitForScreen(304);
		phone.press(Phone.SELECT, 1);
		introThenGame(0);
		foldFirstRound();
		int chips = phone.getInt("chips");
		// Folding the first round loses only the ante, so the purse is 300 - 10 = 290.
		assertEquals(290, chips);
		phone.press(Phone.RIGHT_SOFT, 1);
		phone.waitForScreen(205);
		phone.choose(11);
		phone.waitForScreen(202);
		// Action 11 of the in-game menu saves the career, and stopping then restarting keeps the
		// record store.
		phone.stop();
		toTitle(false);
		phone.choose(1);
		// With a saved career, choosing it goes straight to play without the opponent pages.
		phone.waitForScreen(313);
		assertEquals(0, phone.getInt("levelIndex"));
		assertEquals(0, phone.getInt("gameType"));
		// The saved 290 less the next ante of 10 gives 280.
		phone.waitFor("the next ante from the saved chips", () -> phone.getInt("chips") == chips - 10);
	}

	@Test
	public void freePlayPicksALockedOpponentAtItsFullCredits() throws Exception
	{
		toTitle(true);
		phone.choose(2);
		phone.waitForScreen(304);
		phone.press(Phone.RIGHT, 1);
		phone.waitForScreen(304);
		phone.press(Phone.RIGHT, 1);
		phone.waitForScreen(304);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(307);
		// In free play the third opponent, locked on fresh data, starts at 4 credits, and DOWN
		// cannot take it lower.
		assertEquals(4, phone.getInt("opponentCredits"));
		phone.press(Phone.DOWN, 1);
		assertEquals("never below the floor", 4, phone.getInt("opponentCredits"));
		assertNotNull("the opponent says it cannot start with fewer", ((Object[]) phone.get("labels"))[0]);
		phone.press(Phone.SELECT, 1);
		introThenGame(0);
		assertEquals(2, phone.getInt("levelIndex"));
		assertEquals(4, phone.getInt("opponentCredits"));
		// Beaten, the last opponent unlocks nothing: blackjack waits for opponent 1, and video poker's text is
		// left over from opponent 2's first win.
		phone.set("secondBonusUnlocked", true);
		// The flag is set to true first, so the check below shows advanceLevelStep clearing it
		// rather than finding it false already.
		phone.call("advanceLevelStep");
		for (String unlock : new String[] {"levelUnlocked", "firstBonusUnlocked", "secondBonusUnlocked"})
		{
			assertEquals(unlock, false, phone.get(unlock));
		}
	}

	@Test
	public void freePlayCreditsGoDownToZeroAndUpToTheLevelsOnBeatenLevels() throws Exception
	{
		toTitle(true);
		openAllLevels();
		phone.choose(2);
		phone.waitForScreen(304);
		phone.press(Phone.RIGHT, 1);
		phone.waitForScreen(304);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(307);
		// On a beaten level four DOWNs reach 0; four UPs from 0 would give 4 but stop at 3, and
		// one more DOWN leaves 2 for the game.
		phone.press(Phone.DOWN, 4);
		assertEquals("the floor of a beaten level is 0", 0, phone.getInt("opponentCredits"));
		phone.press(Phone.UP, 4);
		assertEquals("capped at column 13", 3, phone.getInt("opponentCredits"));
		phone.press(Phone.DOWN, 1);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(309);
		phone.press(Phone.SELECT, 2);
		phone.waitForScreen(311);
		assertEquals("every game is open", 3, phone.getInt("menuItemCount"));
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(313);
		assertEquals(2, phone.getInt("gameType"));
		assertEquals("the credits chosen are kept", 2, phone.getInt("opponentCredits"));
		assertEquals(300, phone.getInt("chips"));
	}

	@Test
	public void gameChoiceOpensBlackjackOnceTheFirstOpponentIsBeaten() throws Exception
	{
		toTitle(true);
		// The first byte marks opponent 1 as beaten, so opponent 2 can be chosen and blackjack
		// opens beside poker.
		phone.set("levelProgress", new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 2});
		phone.choose(1);
		phone.waitForScreen(304);
		phone.press(Phone.RIGHT, 1);
		phone.waitForScreen(304);
		phone.press(Phone.SELECT, 1);
		phone.waitForScreen(309);
		phone.press(Phone.SELECT, 3);
		phone.waitForScreen(311);
		assertEquals(2, phone.getInt("menuItemCount"));
		phone.press(Phone.DOWN, 2);
		// With two games open, two DOWNs go from 0 to 1 and wrap back to 0.
		assertEquals("the choice wraps over the open games only", 0, phone.getInt("gameChoice"));
	}

	@Test
	public void quickGamePicksOnlyUnlockedOpponentsAndGames() throws Exception
	{
		toTitle(true);
		// Every nextInt returns 2, yet on fresh data only the first opponent and poker are open,
		// so the quick game still picks level 0 and poker.
		phone.set("random", new java.util.Random() { public int nextInt() { return 2; } });
		phone.choose(0);
		phone.waitForScreen(313);
		assertEquals(0, phone.getInt("levelIndex"));
		assertEquals(0, phone.getInt("gameType"));
		assertEquals(2, phone.getInt("opponentCredits"));
		foldFirstRound();
		// Record 1 holds the career save; it is absent, or starts with -1, when nothing is saved.
		assertTrue("a quick game is not saved", phone.record(1) == null || phone.record(1)[0] == -1);
		phone.stop();
		toTitle(false);
		openAllLevels();
		// With all levels open, the same fixed 2 now picks the third opponent and video poker.
		phone.set("random", new java.util.Random() { public int nextInt() { return 2; } });
		phone.choose(0);
		phone.waitForScreen(313);
		assertEquals(2, phone.getInt("levelIndex"));
		assertEquals(2, phone.getInt("gameType"));
	}
}
