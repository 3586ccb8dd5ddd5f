/*
 * Checks that the best score survives restarts through a file-backed record store. A won match
 * with 5 points is stored and read back by the next start, and a later lost match with 2 points
 * leaves it at 5. The temporary home is set once, so all three starts share one record but no
 * earlier run's record.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BestScoreTest {

    /** Starts the game with its record stores in files, under a home of this test's own. */
    static void start() throws Exception {
        Phone.start("--rms", "file");
    }

    /**
     * Picks the menu's exit row, then waits until the current MIDlet is no longer MainMidlet.
     */
    static void exit() throws Exception {
        Phone.press(Phone.down);
        Phone.call(Phone.screen(), "keyPressed", Phone.fire);
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"))
            Thread.sleep(10);
    }

    @Test
    public void bestScoreOfAMatchIsReadByTheNextStartALowerOneLeavesIt() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        start();
        assertEquals(-1, Phone.get("GameScreen", "bestScore"));
        // one point from winning: the right pick ends the match
        Phone.stats("GameScreen", "players", 0)[24] = 4;
        // A stat 17 this high keeps the opponent from answering first.
        Phone.stats("GameScreen", "players", 1)[17] = 100000;
        Phone.press(Phone.fire);
        int key = (Integer) Phone.get("GameScreen", "rightRow");
        // With 4 points this is a bonus round, so the cursor starts at row 1 and needs rightRow -
        // 1 moves.
        for (int row = 1; row < key; row++)
            Phone.press(Phone.down);
        Phone.press(Phone.fire);
        MatchTest.waitFor("state", 3);
        Phone.press(Phone.fire);
        assertEquals(0, Phone.get("GameScreen", "state"));
        assertEquals(false, Phone.call("GameScreen", "isBonusRound"));
        exit();

        start();
        // Read back from the record written when the first match ended.
        assertEquals(5, Phone.get("GameScreen", "bestScore"));
        // a lost match with 2 points
        Phone.stats("GameScreen", "players", 0)[24] = 2;
        Phone.stats("GameScreen", "players", 1)[24] = 5;
        // Forcing state 3 with set scores skips play; one frame later, fire ends the match.
        Phone.set("GameScreen", "state", 3);
        Phone.waitFrames(1);
        Phone.press(Phone.fire);
        assertEquals(0, Phone.get("GameScreen", "state"));
        exit();

        start();
        assertEquals(5, Phone.get("GameScreen", "bestScore"));
    }
}
