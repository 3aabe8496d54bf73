import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Poker against the first opponent (game 0), reached by the title menu's career. The deal is forced: with random
 * returning 0 the deck is dealt 0, 51, 50, ..., so the opponent gets 2c K 9 7 5 of spades (it swaps the odd 2c for
 * the 4 of spades: a king-high flush) and the player A Q 10 8 6 of spades, an ace-high flush.
 */
public class PokerTest
{
	private Phone phone;

	private int chips, bank, pot;

	private String[] hands;

	@After
	public void stop() throws Exception
	{
		if (phone != null && !phone.destroyed())
		{
			phone.stop();
		}
	}

	/** Title menu, career, the first opponent's level select, intro and game choice, then play. */
	private void toPlay() throws Exception
	{
		phone = Phone.start();
		phone.waitForScreen(203);
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
		phone.choose(1);
		phone.waitForScreen(304);
		for (int i = 0; i < 8 && phone.screen() != 311; i++)
		{
			phone.press(Phone.SELECT);
		}
		phone.set("random", new java.util.Random()
		{
			public int nextInt()
			{
				return 0;
			}
		});
		phone.press(Phone.SELECT);
		phone.waitForScreen(313);
		waitState(4);
	}

	private int state() throws Exception
	{
		return phone.getInt("curState");
	}

	private void waitState(int state) throws Exception
	{
		phone.waitFor("state " + state, () -> state() == state);
	}

	private boolean myTurn(int state) throws Exception
	{
		return state() == state && phone.getInt("actingSide") == 1 && phone.getInt("timer") == 0 && phone.getInt("pendingPlayerBid") == 0
				&& !(Boolean) phone.get("finishing") && !(Boolean) phone.get("opponentCalled");
	}

	/** Checks or calls on each of the player's turns until the betting turn (state 10 or 13) is over. */
	private void callThrough(int state) throws Exception
	{
		waitState(state);
		long end = System.currentTimeMillis() + 30000;
		while ((state() == state || state() == 0 || state() == 12) && System.currentTimeMillis() < end)
		{
			if (myTurn(state))
			{
				phone.press(Phone.SELECT);
			}
			Thread.sleep(50);
		}
	}

	/** Keeps the hand or swaps its first card for card c, draws, bets the second turn and waits for the showdown. */
	private void drawAndShow(int c) throws Exception
	{
		callThrough(10);
		waitState(11);
		if (c >= 0)
		{
			phone.press(Phone.SELECT);
			waitState(11);
			((byte[]) phone.get("deck"))[0] = (byte) c;
		}
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		callThrough(13);
		phone.waitFor("the showdown", () -> state() == 3 && phone.getInt("nextState") == 14);
		chips = phone.getInt("chips");
		bank = phone.getInt("bank");
		pot = phone.getInt("currentBet");
		hands = new String[] {bubble(0), bubble(1)};
		waitState(15);
	}

	private String bubble(int slot) throws Exception
	{
		return ((String[]) phone.get("labels"))[slot];
	}

	@Test
	public void roundToAWonPot() throws Exception
	{
		toPlay();
		assertEquals(20, phone.getInt("currentBet"));
		assertEquals(290, phone.getInt("chips"));
		assertEquals(115, phone.getInt("bank"));
		drawAndShow(-1);
		assertEquals("Me: Flush", hands[0]);
		assertEquals("You: Flush", hands[1]);
		assertTrue(pot > 20);
		assertEquals(chips + pot, phone.getInt("chips"));
		assertEquals(bank, phone.getInt("bank"));
	}

	@Test
	public void roundToALostPot() throws Exception
	{
		toPlay();
		drawAndShow(1);
		assertEquals(chips, phone.getInt("chips"));
		assertEquals(bank + pot, phone.getInt("bank"));
	}

	@Test
	public void foldGivesThePotToTheOpponent() throws Exception
	{
		toPlay();
		phone.waitFor("the player's turn", () -> myTurn(10));
		int c = phone.getInt("chips"), b = phone.getInt("bank"), p = phone.getInt("currentBet");
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		waitState(15);
		assertEquals("You fold.", bubble(0));
		assertEquals(c, phone.getInt("chips"));
		assertEquals(b + p, phone.getInt("bank"));
	}

	/** Plays the forced round after the ante with the opponent's purse emptied: it must borrow to bet, and it loses. */
	private void opponentBrokeLoses() throws Exception
	{
		phone.set("bank", 0);
		drawAndShow(-1);
		assertEquals(chips + pot, phone.getInt("chips"));
	}

	/**
	 * State 5 shows the opponent with one credit less; its first frame redraws the picture, which takes long
	 * enough to swallow a short press, so the key is pressed once that frame is drawn.
	 */
	private void creditShown() throws Exception
	{
		phone.waitFor("the credit screen drawn", () -> state() == 5 && phone.getInt("drawnMask") == 1);
		phone.press(Phone.SELECT);
	}

	@Test
	public void opponentOutOfMoneySpendsACreditOnALoan() throws Exception
	{
		toPlay();
		opponentBrokeLoses();
		// The advance it took to bet (100 + 1 * 50 + 25) is taken back and a loan of the same size costs a credit.
		assertEquals(1, phone.getInt("livesLeft"));
		assertEquals(1, phone.getInt("loanCount"));
		assertEquals(bank, phone.getInt("bank"));
		phone.waitFor("the credit message", () -> "Ouch! I spend a|credit on a loan.".equals(bubble(0)));
		phone.waitFor("the opponent's credits", () -> phone.getInt("opponentCredits") == 1);
		creditShown();
		waitState(4);
		assertEquals(1, phone.record(1)[2]);
	}

	@Test
	public void opponentOutOfCreditsIsBeatenAndTheBestResultKept() throws Exception
	{
		toPlay();
		phone.set("opponentCredits", (byte) 1);
		phone.set("livesLeft", (byte) 1);
		opponentBrokeLoses();
		creditShown();
		phone.waitForScreen(316);
		assertEquals(1, phone.record(3)[0]);
		phone.waitFor("the unlock text", () -> (Integer) phone.get("delayTimer") == 0);
		phone.press(Phone.SELECT);
		Thread.sleep(2200);
		phone.press(Phone.SELECT);
		phone.waitForScreen(317);
		Thread.sleep(500);
		phone.press(Phone.SELECT);
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		byte[] best = phone.record(2);
		assertEquals(phone.getInt("chips"), java.nio.ByteBuffer.wrap(best).getInt());
		phone.press(Phone.SELECT);
		phone.waitForScreen(303);
	}

	@Test
	public void playerOutOfChipsEndsTheGame() throws Exception
	{
		toPlay();
		phone.set("chips", 0);
		drawAndShow(1);
		// The 300 advanced to pay the call is taken back.
		assertEquals(chips - 300, phone.getInt("chips"));
		phone.waitForScreen(315);
		assertEquals(-1, phone.record(1)[0]);
		Thread.sleep(2100);
		phone.press(Phone.SELECT);
		phone.waitFor("the title menu", () -> phone.getInt("drawMode") == 2);
	}

	@Test
	public void handRanksAndTieBreaks() throws Exception
	{
		phone = Phone.start();
		phone.waitForScreen(203);
		// Each hand beats the one before it (cards sorted by rank; card c is rank c % 13, suit c / 13).
		int[][] hands = {
			{0, 1, 15, 4, 25}, {0, 13, 3, 4, 12}, {0, 13, 3, 5, 12}, {1, 14, 2, 3, 4}, {0, 13, 1, 14, 2},
			{0, 9, 22, 10, 23}, {0, 13, 1, 11, 24}, {0, 13, 26, 3, 17}, {8, 9, 10, 11, 25}, {1, 2, 3, 4, 6},
			{1, 2, 3, 4, 12}, {1, 14, 27, 2, 15}, {1, 14, 27, 40, 2}, {0, 1, 2, 3, 4}};
		int last = -1;
		for (int[] hand : hands)
		{
			int score = (Integer) phone.call("evaluateHand", (Object) hand.clone());
			assertTrue(java.util.Arrays.toString(hand) + " " + score + " <= " + last, score > last);
			last = score;
		}
	}

	/** A tie pays the player; an opponent whose bank grows past its loan limit buys a credit back. */
	@Test
	public void settlementTieAndLoanRepayment() throws Exception
	{
		phone = Phone.start();
		phone.waitForScreen(203);
		phone.set("loanBase", 25);
		phone.set("loanCount", 1);
		phone.set("livesLeft", (byte) 1);
		phone.set("chips", 280);
		phone.set("bank", 100);
		phone.set("currentBet", 40);
		phone.set("playerScore", 5);
		phone.set("dealerScore", 5);
		phone.call("settleBet", true);
		assertEquals(320, phone.getInt("chips"));
		assertEquals(100, phone.getInt("bank"));
		phone.set("bank", 300);
		phone.set("playerScore", 4);
		phone.call("settleBet", true);
		assertEquals(2, phone.getInt("livesLeft"));
		assertEquals(0, phone.getInt("loanCount"));
		assertEquals(340 - 175, phone.getInt("bank"));
	}
}
