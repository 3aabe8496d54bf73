import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Blackjack (game 1): hands to a win, a loss, a bust, a push and a blackjack; out of chips; the card rules. */
public class BlackjackTest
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

	/** Card of value 2..10, 11 jack, 12 queen, 13 king, 14 ace, in suit 0..3. */
	static int card(int value, int suit)
	{
		return suit * 13 + value - 2;
	}

	/** Title menu, all levels opened by 1, 9, 8, 4, career, the first opponent, then game (0 poker, 1 blackjack, 2 video poker). */
	static Phone toGame(int game) throws Exception
	{
		Phone phone = Phone.start();
		phone.waitForScreen(203);
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
		for (int key : new int[] {'1', '9', '8', '4'})
		{
			phone.press(key);
		}
		career(phone, game);
		return phone;
	}

	/** From the title menu: career, the first opponent, its pages, then the game. */
	static void career(Phone phone, int game) throws Exception
	{
		phone.choose(1);
		phone.waitForScreen(304);
		phone.press(Phone.SELECT);
		phone.waitForScreen(309);
		for (int i = 0; i < 6 && phone.screen() != 311; i++)
		{
			phone.press(Phone.SELECT);
		}
		phone.waitForScreen(311);
		phone.press(Phone.DOWN, game);
		phone.press(Phone.SELECT);
		waitForBet(phone);
	}

	/** Waits for the bet buttons, drawn (the first frame loads the table's pictures and may drop a key). */
	static void waitForBet(Phone phone) throws Exception
	{
		phone.waitFor("the bet", () -> phone.screen() == 313 && phone.getInt("curState") == 9 && phone.getInt("drawnMask") == 13);
	}

	/** Stacks the deck: the next cards dealt are these, in this order (then the first card left). */
	static void stack(Phone phone, int... cards) throws Exception
	{
		java.util.Deque<Integer> next = new java.util.ArrayDeque<>();
		for (int c : cards)
		{
			next.add(c);
		}
		byte[] deck = (byte[]) phone.get("deck");
		phone.set("random", new java.util.Random()
		{
			@Override
			public int nextInt()
			{
				try
				{
					for (int i = 0; !next.isEmpty() && i < phone.getInt("cardsLeft"); i++)
					{
						if (deck[i] == next.peek())
						{
							next.poll();
							return i;
						}
					}
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
				return 0;
			}
		});
	}

	/** Picks bet choice 1, 2 or 3 ($10, $20, $40) with right, confirms, and waits for the player's turn or the hand's end. */
	static void bet(Phone phone, int choice) throws Exception
	{
		for (int i = 0; i < 3 && phone.getInt("betChoice") != choice; i++)
		{
			phone.press(Phone.RIGHT);
		}
		phone.press(Phone.SELECT);
		phone.waitFor("the turn", () -> phone.getInt("curState") == 12 || phone.getInt("curState") == 7);
	}

	private void deal(int choice, int... cards) throws Exception
	{
		waitForBet(phone);
		stack(phone, cards);
		bet(phone, choice);
	}

	/** Choice 1 on the turn buttons hits, choice 2 stands. */
	private void play(int choice) throws Exception
	{
		if (phone.getInt("betChoice") != choice)
		{
			phone.press(Phone.LEFT);
		}
		phone.press(Phone.SELECT);
		phone.waitFor("the next turn", () -> phone.getInt("curState") == 12 || phone.getInt("curState") == 7);
	}

	/** Waits for the hand's end and goes on to the next bet with a key. */
	private void endHand(int chips) throws Exception
	{
		phone.waitFor("the hand's end", () -> phone.getInt("curState") == 7 && phone.getInt("delayTimer") == 0);
		assertEquals(chips, phone.getInt("chips"));
		assertEquals(0, phone.getInt("currentBet"));
		phone.press(Phone.SELECT);
	}

	@Test
	public void handsWonByStandingLostAndBust() throws Exception
	{
		phone = toGame(1);
		// 19 against 10 + 6: the dealer draws a 2 and stands on 18; the $10 bet pays 2x.
		deal(1, card(10, 0), card(10, 1), card(9, 0), card(6, 1), card(2, 1));
		play(2);
		assertEquals(3, phone.getInt("dealerCardCount"));
		endHand(310);
		// 17 against 19: the $20 bet is lost.
		deal(2, card(10, 2), card(10, 3), card(7, 2), card(9, 3));
		play(2);
		endHand(290);
		// 16 hits a king: bust, the $40 bet is lost without the dealer's turn.
		deal(3, card(11, 0), card(9, 2), card(6, 0), card(8, 2), card(13, 0));
		play(1);
		assertEquals(3, phone.getInt("playerCardCount"));
		assertEquals(2, phone.getInt("dealerCardCount"));
		endHand(250);
	}

	@Test
	public void blackjackPushAndDealerBlackjack() throws Exception
	{
		phone = toGame(1);
		// Ace and king on two cards: blackjack pays 3 to 2 at once.
		deal(1, card(14, 0), card(9, 1), card(13, 0), card(7, 1));
		endHand(315);
		// 18 against 18: a push returns the bet.
		deal(2, card(10, 2), card(12, 2), card(8, 2), card(8, 3));
		play(2);
		endHand(315);
		// The dealer's ace face down and a king: the dealer's blackjack takes the bet.
		deal(1, card(9, 0), card(14, 3), card(7, 0), card(13, 3));
		endHand(305);
	}

	@Test
	public void outOfChipsEndsTheGameAndKeepsTheBest() throws Exception
	{
		phone = toGame(1);
		deal(1, card(10, 0), card(10, 1), card(9, 0), card(8, 1));
		play(2);
		endHand(310);
		// End the game from the in-game menu: 310 is the best blackjack result against opponent 1.
		waitForBet(phone);
		phone.press(Phone.RIGHT_SOFT);
		phone.waitForScreen(205);
		phone.choose(18);
		assertEquals(310, java.nio.ByteBuffer.wrap(phone.record(2)).getInt(8));
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
		// A new career game on a purse down to $10 loses it.
		career(phone, 1);
		phone.set("chips", 10);
		deal(1, card(10, 2), card(10, 3), card(7, 2), card(9, 3));
		play(2);
		phone.waitFor("the hand's end", () -> phone.getInt("delayTimer") == 0);
		phone.press(Phone.SELECT);
		phone.waitForScreen(315);
		assertEquals(-1, phone.record(1)[0]);
		assertEquals(310, java.nio.ByteBuffer.wrap(phone.record(2)).getInt(8));
		phone.waitFor("the key", () -> phone.getInt("delayTimer") == 0);
		phone.press(Phone.SELECT);
		phone.waitForScreen(202);
	}

	@Test
	public void betChoicesFollowChipsAndTheDeckIsReshuffledBelow20Cards() throws Exception
	{
		phone = toGame(1);
		phone.set("chips", 30);
		phone.set("cardsLeft", 19);
		phone.press(Phone.RIGHT);
		assertEquals(2, phone.getInt("betChoice"));
		phone.press(Phone.RIGHT);
		assertEquals(1, phone.getInt("betChoice"));
		phone.press(Phone.LEFT);
		stack(phone, card(10, 0), card(10, 1), card(7, 0), card(9, 1));
		bet(phone, 2);
		assertEquals(10, phone.getInt("chips"));
		assertEquals(48, phone.getInt("cardsLeft"));
	}

	@Test
	public void acesCountOneOrElevenAndTheDealerStandsOn17() throws Exception
	{
		phone = toGame(1);
		// Ace and 5 hits a king (16, the ace now 1) and a 2 (18); the dealer's soft 17 stands.
		deal(1, card(14, 0), card(14, 1), card(5, 0), card(6, 1), card(13, 0), card(2, 0));
		play(1);
		assertEquals(16, phone.getInt("playerScore"));
		play(1);
		play(2);
		assertEquals(2, phone.getInt("dealerCardCount"));
		endHand(310);
		// Blackjack against the dealer's blackjack is a push.
		deal(1, card(14, 2), card(14, 3), card(12, 2), card(11, 3));
		endHand(310);
	}
}
