/*
 * Plays video poker end to end through BlackjackTest's helpers: each test reaches game 2 with
 * toGame, and hand() waits for the bet, stacks the deck, picks the bet, deals, marks discards,
 * draws and waits for the pay state. The tests then read the game's fields (chips, playerScore,
 * opponentCredits) and saved records. The last test calls evaluateWildHand directly, and its
 * scores are the playerScore values the played hands expect.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Video poker (game 2): a paying hand with a deuce, a losing hand, out of chips; deuces-wild ranking. */
public class VideoPokerTest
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

	private static int card(int value, int suit)
	{
		return BlackjackTest.card(value, suit);
	}

	/** Bets, deals the first five stacked cards and draws the rest for the discarded positions (0..4). */
	private void hand(int choice, int[] cards, int... discards) throws Exception
	{
		BlackjackTest.waitForBet(phone);
		BlackjackTest.stack(phone, cards);
		// Moves right at most three times until betChoice reaches the wanted choice; if it never
		// does, the bet is placed at whatever choice is current.
		for (int i = 0; i < 3 && phone.getInt("betChoice") != choice; i++)
		{
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.SELECT);
		phone.waitFor("the hold", () -> phone.getInt("curState") == 11);
		for (int d : discards)
		{
			// During the hold betChoice serves as the cursor, and position d sits at cursor d + 1.
			// The press count is the distance from the current cursor: discarding 3 from cursor 1
			// takes three presses. Discards must therefore be given in ascending order.
			phone.press(Phone.RIGHT, d + 1 - phone.getInt("betChoice"));
			phone.press(Phone.SELECT);
			phone.waitFor("the hold", () -> phone.getInt("curState") == 11);
		}
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		// Waiting for delayTimer to reach 0 as well as state 13 lets the scores and chips settle
		// before the asserts read them.
		phone.waitFor("the pay", () -> phone.getInt("curState") == 13 && phone.getInt("delayTimer") == 0);
	}

	@Test
	public void payingHandWithADeuce() throws Exception
	{
		phone = BlackjackTest.toGame(2);
		// A deuce and a pair of sevens, two cards drawn: three of a kind pays the $10 bet times 2.
		hand(1, new int[] {card(2, 0), card(7, 2), card(7, 1), card(4, 3), card(9, 0), card(13, 3), card(5, 1)}, 3, 4);
		assertEquals(3000000, phone.getInt("playerScore"));
		assertEquals(310, phone.getInt("chips"));
		phone.press(Phone.SELECT);
		phone.waitFor("the next bet", () -> phone.getInt("curState") == 9);
	}

	@Test
	public void losingHandWithOnePair() throws Exception
	{
		phone = BlackjackTest.toGame(2);
		hand(2, new int[] {card(13, 0), card(13, 1), card(4, 2), card(7, 3), card(9, 0), card(3, 2), card(5, 1), card(11, 3)}, 2, 3, 4);
		assertEquals(0, phone.getInt("playerScore"));
		assertEquals(280, phone.getInt("chips"));
	}

	@Test
	public void outOfChipsEndsTheGame() throws Exception
	{
		phone = BlackjackTest.toGame(2);
		// With 10 chips the $10 bet of choice 1 leaves nothing once this pairless hand loses.
		phone.set("chips", 10);
		hand(1, new int[] {card(13, 0), card(12, 1), card(4, 2), card(7, 3), card(9, 0)});
		phone.press(Phone.SELECT);
		phone.waitForScreen(315);
		assertEquals(-1, phone.record(1)[0]);
		phone.waitFor("the key", () -> phone.getInt("delayTimer") == 0);
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
	}

	@Test
	public void bigWinTakesTheOpponentsCreditsAndWinsTheLevel() throws Exception
	{
		phone = BlackjackTest.toGame(2);
		// Four deuces pay 150 times the bet: each $25 won above $300 takes one of the opponent's credits.
		hand(1, new int[] {card(2, 0), card(2, 1), card(2, 2), card(2, 3), card(9, 0)});
		assertEquals(1790, phone.getInt("chips"));
		phone.press(Phone.SELECT);
		phone.waitFor("the credits cut", () -> phone.getInt("curState") == 5);
		assertEquals(0, phone.getInt("opponentCredits"));
		phone.press(Phone.SELECT);
		phone.waitForScreen(316);
		assertEquals(2, phone.record(3)[0]);
	}

	private int rank(int... cards) throws Exception
	{
		return (Integer) phone.call("evaluateWildHand", (Object) cards);
	}

	@Test
	public void deucesAreWild() throws Exception
	{
		phone = BlackjackTest.toGame(2);
		assertEquals(8750000, rank(card(2, 0), card(2, 1), card(2, 2), card(2, 3), card(9, 0)));
		// A royal with one deuce and with two deuces score alike, so the deuce count does not
		// change the category score.
		assertEquals(8500000, rank(card(2, 0), card(14, 1), card(13, 1), card(12, 1), card(11, 1)));
		assertEquals(8500000, rank(card(2, 0), card(2, 1), card(13, 1), card(12, 1), card(11, 1)));
		assertEquals(8250000, rank(card(2, 0), card(2, 1), card(9, 2), card(9, 3), card(9, 0)));
		assertEquals(8000000, rank(card(2, 0), card(5, 1), card(7, 1), card(8, 1), card(9, 1)));
		assertEquals(6000000, rank(card(2, 0), card(5, 1), card(5, 2), card(8, 1), card(8, 3)));
		// Two deuces and no pair still score above three of a kind.
		assertEquals(4000000, rank(card(2, 0), card(2, 1), card(5, 2), card(7, 1), card(9, 3)));
		assertEquals(3000000, rank(card(2, 0), card(5, 1), card(5, 2), card(8, 1), card(13, 3)));
		assertEquals(0, rank(card(3, 0), card(5, 1), card(7, 2), card(9, 1), card(13, 3)));
	}
}
