/*
 * Tests the opponent Panel's answer timing and row picks against GameScreen's shared question
 * fields. The random generator is seeded so runs repeat. setUp builds an opponent with its first
 * 18 stats at 500, and a plain five-row question with every row open and the right answer in row
 * 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class OpponentTest {

    Panel opponent;

    @Before
    public void setUp() {
        GameCanvas.seedRandom(1);
        Sprite art = new Sprite();
        art.animLengths = new byte[] {1, 1};
        art.animStart = new short[] {0, 1};
        art.aframeTimes = new byte[] {1, 1};
        opponent = Panel.create(3, art, new int[] {1, 152, 206});
        int[] stats = new int[20];
        // Stats 0 to 17 are set to 500; the other two of the 20 stay 0.
        Arrays.fill(stats, 0, 18, 500);
        opponent.loadStats(stats);
        GameScreen.openRows = 5;
        GameScreen.genreIndex = 0;
        GameScreen.decadeIndex = 0;
        GameScreen.bonusLimit = 0;
        GameScreen.stateTime = 0;
        GameScreen.doneMask = 0;
        GameScreen.rightRow = 2;
        GameScreen.bonusRound = false;
    }

    @Test
    public void answerTimeFollowsTheStatsWithinItsClamps() {
        // With these stats the answer time is 3500 ms.
        opponent.computeAnswerTime(0, true);
        assertEquals(3500, opponent.limit);
        // A bonus limit of 500 lowers the time to 1000 ms.
        GameScreen.bonusLimit = 500;
        opponent.computeAnswerTime(0, true);
        assertEquals(1000, opponent.limit);
        // A large stat 17 is clamped at 8000 ms.
        opponent.stats[17] = 5000;
        opponent.computeAnswerTime(0, true);
        assertEquals(8000, opponent.limit);
        opponent.stats[17] = 500;
        // A large negative stat 22 is clamped at 500 ms.
        opponent.stats[22] = -100000;
        opponent.computeAnswerTime(0, true);
        assertEquals(500, opponent.limit);
    }

    @Test
    public void aWeakOpponentOftenDoesNotKnowUnlessTwoRowsAreLeft() {
        // All stats at 0 and a player score of -10 make a weak opponent: more than 80 of 100 draws
        // should not know, and any known time stays within 500 to 8000 ms.
        Arrays.fill(opponent.stats, 0, 18, 0);
        int unknown = 0;
        for (int i = 0; i < 100; i++) {
            opponent.computeAnswerTime(-10, false);
            if (opponent.limit < 0)
                unknown++;
            else
                assertTrue(opponent.limit >= 500 && opponent.limit <= 8000);
        }
        assertTrue(unknown > 80);
        // With two rows open, the test expects every draw to know.
        GameScreen.openRows = 2;
        for (int i = 0; i < 100; i++) {
            opponent.computeAnswerTime(-10, false);
            assertTrue(opponent.limit >= 500);
        }
    }

    @Test
    public void picksAreOpenRowsAndTheLastOneIsTheRightOne() {
        // With rows 0 and 1 closed, only rows 2, 3 and 4 remain open.
        GameScreen.doneMask = 1 << 0 | 1 << 1;
        GameScreen.openRows = 3;
        for (int i = 0; i < 100; i++) {
            int row = opponent.chooseTarget(10000, 0);  // a bound over the other is clamped to it
            assertTrue(row == 3 || row == 4 || row == GameScreen.rightRow);
        }
        // With both bounds at 10000, the pick is the right row every time.
        for (int i = 0; i < 20; i++)
            assertEquals(2, opponent.chooseTarget(10000, 10000));
        GameScreen.doneMask = 0;
        // In a bonus round, row 0 is never picked.
        GameScreen.bonusRound = true;
        GameScreen.openRows = 4;
        for (int i = 0; i < 100; i++)
            assertTrue(opponent.chooseTarget(0, 0) > 0);
        // With one row open, the pick is the right row.
        GameScreen.openRows = 1;
        assertEquals(2, opponent.chooseTarget(0, 0));
    }
}
