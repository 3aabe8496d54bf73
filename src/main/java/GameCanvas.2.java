import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;

public class GameCanvas extends FullCanvas
    implements Runnable,
    SoundListener {

  private static final int SCREENINIT = -1;
  private static final int SCREENPLAY = 0;
  private static final int SCREENSPLASH = 1;
  private static final int SCREENMAINMENU = 2;

  public static int bestScore;
  private static byte[] resourceBytes;
  private static int[] resourceOffsets;
  private static GameMidlet midlet;
  private static int textColor;
  private static byte lineSpacing;
  private static boolean drawBackground;
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int currentScreen = SCREENINIT;
  private static Random random;
  private static byte selectedOption = -1;
  private static int frameCount;
  private static byte gameState;
  private static byte menuSelection;
  private static int currentBet;
  private static byte dealPhase;
  private static int timer;
  private static int handcounts[] = new int[11];
  private static SoundPlayer player;
  private static int[][] levelTable;
  private static int levelIndex;
  private static int currentCredit;
  private static byte[] deck = new byte[52];
  private static int cardsLeft;
  private static byte lowestcard;
  private static byte highestcard;
  private static byte[] numberOfCards = new byte[13];
  private static byte[] numberOfSuits = new byte[4];
  private static boolean aFlag2;
  private static int aiMode;
  private static int mValue;
  private static int cardsDealt;
  private static int lastInput;
  private static int actionsTaken;

  // Width of the text with the '_' markers (and the character after each) left out
  public int measureText(String str) {
    int i;
    String str2 = "";
    byte[] ch = str.getBytes();
    int j = 0;
    int done = 0;
    while (j < ch.length && done == 0) {
      if (ch[j] == '_') {
        j++;
        // A trailing '_' ends the scan.
        if (j >= ch.length)
          done = 1;
      }
      else
        str2 += str.charAt(j);
      j++;
    }
    i = smallFont.stringWidth(str2);
    // The extra pixel is only added to a non-zero width.
    if (i != 0 && drawBackground != true)
      i++;
    return (i);
  }

  private boolean drawWrappedText(String str, int bx, int by, int sx, int sy,
                                  int maxLines) {
    int ey = by + sy;
    int numWords = 0;
    int a;
    if (str.length() == 0)
      return (true);
    String str2;
    byte[] ch;

    ch = str.getBytes();
    // This gives an upper bound for the word table. Every separator may end a word and '#' also
    // adds its own break entry. '|' becomes a space and splits words the same way.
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

    if (ch[ch.length - 1] != ' ')
      numWords++; // one more word at the end
    str2 = new String(ch);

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
          // A break entry has start -1 and no end or width.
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

    if (inWord) {
      words[pos + 1] = ch.length - 1; // really: a - 1
      wordIndex++;
    }

    for (a = 0; a < wordIndex; a++) {
      if (words[a * 3] != -1) {
        // As in measureText, an '_' and the character after it take no width.
        int startW = words[a * 3];
        int endW = words[a * 3 + 1] + 1;

        // Leave the underline markers out of the measured width
        if (ch[startW] == '_')
          startW += 2;
        if (endW - 2 >= 0)
          if (ch[endW - 2] == '_')
            endW -= 2;

        words[a * 3 + 2] = smallFont.stringWidth(str2.substring(startW, endW));
      }
    }

    int c = 0; // lines laid out so far; the first maxLines of them are skipped
    int lineLen = 0;
    String line = "";
    int numWordsInLine = 0;
    int minorSpacing = smallFont.stringWidth(" ");
    int parcount = 0;

    for (a = 0; a < wordIndex; a++) {
      if (words[a * 3] == -1) { // it's not a word at all
        parcount++; // we've finished reading a paragraph
        // Going past sx forces the next word onto a new line.
        lineLen = sx + 1;
      }
      else if (lineLen + minorSpacing * (numWordsInLine + 1) + words[a * 3 + 2] <
          sx) { // if we can fit this word-length onto the line
        lineLen += words[a * 3 + 2];
        if (numWordsInLine > 0)
          line += " ";
        else
          line = "";
        line += str2.substring(words[a * 3], words[a * 3 + 1] + 1);
        numWordsInLine++;
      }
      else { // can't fit into the line
        // Until maxLines lines have been passed, a word that does not fit is retried on the next
        // line without drawing.
        if (c >= maxLines) {
          // A word too wide for the line on its own is drawn alone and not retried, so the loop
          // always advances.
          if (numWordsInLine == 0) {
            drawText(str2.substring(words[a * 3], words[a * 3 + 1] + 1), bx,
                     by, textColor);
          } else {
            drawText(line, bx, by, textColor);
            a--;
          }
          // Each paragraph break beyond the first adds 9 pixels.
          for (; parcount > 1; parcount--) {
            by += 9;
          }
          by += lineSpacing;
          // false means some text did not fit within sy.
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
        c++;
      }
    }

    if (lineLen > 0) {
      drawText(line, bx, by, textColor);
    }

    return (true);
  }

  private void setScreen(int i) {
    int primaryColor = 0, secondaryColor = 0;

    if (currentScreen == i)
      return;
    // SCREENINIT matches no case, so the first real switch always applies. An unlisted screen gets
    // both colors 0.
    currentScreen = i;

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

    setColor(1, primaryColor, secondaryColor);
    System.gc();
  }

  private void initDeck() {
    // Cards are 0..51, with rank card % 13 and suit card / 13. For example, card 27 is rank 1 of
    // suit 2.
    cardsLeft = 52;
    for (int card = cardsLeft - 1; card >= 0; card--) {
      deck[card] = (byte) card;
    }
  }

  // Takes a random card out of the remaining deck
  private int dealCard() {
    // cardsLeft must be above 0 here, because a modulus of 0 throws ArithmeticException.
    int index = Math.abs(random.nextInt()) % cardsLeft;
    byte card = deck[index];
    // The last remaining card fills the taken slot, so deck[0..cardsLeft-1] holds exactly the
    // undealt cards.
    if (index < cardsLeft - 1) {
      deck[index] = deck[cardsLeft - 1];
    }
    cardsLeft--;
    return card;
  }

  private int rankOf(int card) {
    return card % 13;
  }

  private int suitOf(int card) {
    return card / 13;
  }

  private void sortByRank(int[] hand) {
    boolean swapped = true;
    while (swapped) {
      swapped = false;
      for (int i = 0; i < hand.length - 1; i++) {
        // The strict comparison leaves cards of equal rank in their existing order.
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
    // 100 is above every rank, so the first card always replaces it.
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
    // A straight needs five distinct consecutive ranks in one run, so rank 12 never links to rank
    // 0.
    if (straight && flush && highestcard == 12) {
      return 9000000;
    }
    if (straight && flush) {
      return 8000000 + highestcard;
    }
    if (fourOfAKind) {
      return 7000000 + fourRank;
    }
    if (threeOfAKind && pairCount == 1) {
      return 6000000 + threeRank;
    }
    if (flush) {
      return 5000000 + highCardScore(hand);
    }
    if (straight) {
      return 4000000 + highestcard;
    }
    if (threeOfAKind) {
      return 3000000 + threeRank;
    }
    if (pairCount == 2) {
      // For example, pairs of rank 9 and 4 give 2000000 + 9*13 + 4 = 2000121. Weighting the higher
      // pair by 13 makes it always outrank the lower one.
      if (pairRanks[0] > pairRanks[1]) {
        return 2000000 + pairRanks[0] * 13 + pairRanks[1];
      }
      return 2000000 + pairRanks[1] * 13 + pairRanks[0];
    }
    if (pairCount == 1) {
      return 1000000 + pairScore(hand, pairRanks[0]);
    }
    return highCardScore(hand);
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
    // Wild cards are counted here but kept out of the suit counts and the high/low ranks, so the
    // scans below see only the natural cards.
    byte wilds = numberOfCards[0];
    int gaps = 0;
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
          // Wilds may be spent on gaps anywhere in the run. For example, ranks 3, 5 and 7 plus two
          // wilds leave gaps of 1+1 = 2 and still count as a straight.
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
    for (int suit = 0; suit < 4; suit++) {
      // Since the suit counts hold only natural cards, the second test means every natural card
      // shares one suit.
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
      // For example, pairs of 4s and 7s plus one wild give 2+1 = 3: one pair becomes a triplet,
      // the other remains, and the hand scores as a full house. A single wild with no group gives
      // 2 and changes nothing.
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
    // Only four rank-0 cards exist, so there are at most four wilds. This value sits between a
    // straight flush and 9000000.
    if (wilds == 4) {
      return 8750000;
    }
    // With lowestcard 8 and a straight, all natural cards lie in ranks 8 to 12.
    if (straight && flush && (highestcard == 12 || lowestcard == 8)) {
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
    // One pair scores 0, the same as no pair.
    return 0;
  }

  // Code for determining optimal cards to throw back.
  // These rely on numberOfCards and numberOfSuits as set up by the last hand evaluation.

  // Index of the card outside a four-card flush, or -1
  private int findOddSuitCard(int[] hand) {
    for (int suit = 0; suit < 4; suit++) {
      // After the wild evaluation, rank-0 cards are not in numberOfSuits, so a wild card can be
      // the one returned here.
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
    // The lowest rank seen exactly twice is used. Some rank must occur exactly twice, or more than
    // three indices are written into three slots.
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
    // When no rank occurs once, index 0 is returned.
    return 0;
  }

  // Looks for a single card that breaks an otherwise open four-card straight
  private int findStraightDrawDiscard(int[] hand) {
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
          // One lone rank before the run may be skipped once and becomes the discard. For example,
          // ranks 2,5,6,7,8 give the rank-2 card.
          discardRank = runEnd;
          skipped = true;
          runStart = rank;
          runEnd = rank;
        } else {
          // A second break is only allowed right after a four-rank run, and the card causing it is
          // the discard. For example, 5,6,7,8,10 gives the rank-10 card.
          if (runLength != 4) {
            discardRank = -1;
            break;
          }
          discardRank = rank;
        }
      }
    }
    if (discardRank != -1 || hasDuplicate && runLength == 4) {
      // A run starting at rank 0 or ending at rank 12 can only grow at one end, so it yields no
      // card index.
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
    if (numberOfCards[0] != 0 && numberOfCards[1] != 0 && numberOfCards[2] != 0 && numberOfCards[3] != 0) {
      for (int i = 0; i < 5; i++) {
        if (rankOf(hand[i]) > 3) {
          return i;
        }
      }
      // With all of 0..3 present and no higher card, the fifth card repeats one of them, and one
      // copy of that rank is chosen.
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
      // Otherwise the lowest-rank card is chosen, unless a second empty rank is met before four
      // ranks are found. For example, 1,3,4,5,6 gives the rank-1 card.
      int firstRank = -1;
      int gaps = 0;
      int ranksFound = 0;
      boolean started = false;
      for (int rank = 0; rank < 13; rank++) {
        if (numberOfCards[rank] > 0) {
          if (!started) {
            firstRank = rank;
          }
          ranksFound++;
          started = true;
        } else if (started) {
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
    hand[index] = dealCard();
  }

  private void resetAi(int event) {
    // Only event 9 clears the mode. Every event resets aFlag2, lastInput and actionsTaken, so the
    // next decideBet recomputes its targets.
    if (event == 9) {
      aiMode = -1;
    }
    aFlag2 = false;
    lastInput = 0;
    actionsTaken = 0;
  }

  private int decideBet(int[] eval, int evalResult, boolean secondDeal,
      int roundNum, int deltaBet, int betSoFar) {

    if (betSoFar < 0)
      betSoFar = 0;

    int sweetVar = levelTable[levelIndex][17];
    int sweetVar2 = (levelTable[levelIndex][17]) >> 1;

    // Prevent arithmetic exceptions
    if (sweetVar == 0)
      sweetVar = 1;
    // A level value of 1 halves to 0, so the half needs its own guard before it is used as a
    // modulus.
    if (sweetVar2 == 0)
      sweetVar2 = 1;

    // aFlag2 measures whether it's the first time in for one AI call
    if (aFlag2 == false) {
      // This keeps only the category part of the score. For example, 2000121 gives 2000000 and a
      // deltavariable of 3, and rukBase is then 2000121*16/9000000+1 = 4.
      int handregainisation = evalResult - evalResult % 1000000;
      int deltavariable = Math.abs(handregainisation / 1000000 - 5);

      int multiplier;
      if (evalResult < 4000000)
        multiplier = 16;
      else
        multiplier = 50;

      // The product cannot overflow an int: the largest score, 9000000, times 50 is 450000000.
      int rukBase = (evalResult * multiplier) / (9000000) + 1;

      aFlag2 = true;

      int mode = -1;

      // The mode is drawn once and then kept in aiMode across calls until resetAi(9) sets it back
      // to -1.
      if (aiMode == -1) {
        if (Math.abs(random.nextInt()) % 60 <
            levelTable[levelIndex][15] + deltavariable)
          mode = 1;
        else
          mode = 0;
        aiMode = mode;
      }

      else
        mode = aiMode;

      if (mode == 1) {
        if (handregainisation < 4000000) {
          cardsDealt = (rukBase + sweetVar2 +
                        (Math.abs(random.nextInt()) % sweetVar2) +
                        deltavariable) * 20;
          lastInput = sweetVar + 1;
        }
        else {
          cardsDealt =
              (rukBase + sweetVar2 + (Math.abs(random.nextInt()) % sweetVar2) -
               deltavariable) * 20;
          if (cardsDealt < 100)
            cardsDealt = 100;
          lastInput = Math.abs(random.nextInt()) % sweetVar + 1;
        }
      }
      else {
        cardsDealt = (rukBase + sweetVar2 +
                      (Math.abs(random.nextInt()) % sweetVar2)) * 20;
        lastInput = sweetVar2 + 1;
      }

      // For example, a column-16 value of 5 and a two-pair hand give 60-20-16 = 24. mValue is used
      // below as a percentage chance out of 100.
      mValue = (60 + levelTable[levelIndex][16] * -4);

      mValue -= 8 * (int) (handregainisation / 1000000);

      if (mValue < 0)
        mValue = 0;
    }

    // cardsDealt is the total bet the AI is aiming for,
    // lastInput the number of raises it is willing to make
    int rc;
    // Each call draws a fresh amount from 10 up to sweetVar*12-1. The result is always -1, 0 or,
    // after the rounding below, one of 10, 25, 50 or 100.
    rc = Math.abs(random.nextInt()) % (sweetVar * 12);
    if (rc < 10)
      rc = 10;

    if (betSoFar >= 100) {
      // Bet already very high
      if (Math.abs(random.nextInt()) % 100 < mValue)
        rc = -1;

    }
    else if (betSoFar >= 50) {
      if (Math.abs(random.nextInt()) % 100 < (mValue >> 1))
        rc = -1;

      if (rc == -1) {
        if (betSoFar < Math.abs(random.nextInt()) % ( (currentBet) - betSoFar))
          rc = 0;
      }

    }

    if (rc > 0) {

      if (deltaBet == 0 && Math.abs(random.nextInt()) % 100 < mValue) {
        if (betSoFar == 0) {
          // The doubled value carries into later calls, because mValue is only recomputed after
          // resetAi clears aFlag2.
          mValue *= 2;
          rc = 0;
        } else
          rc = -1;
      }
      else if (actionsTaken >= lastInput)
          rc = 0;
      else if (deltaBet + betSoFar > cardsDealt)
          rc = 0;
    }

    // This counts every call, including those returning -1 or 0, and is compared with lastInput to
    // cap the raises.
    actionsTaken++;

    if (rc > 0) {
      // For example, rc 37 with betSoFar 0 rounds to 25, and rc 20 with betSoFar 30 becomes 50 and
      // stays 50.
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

}
