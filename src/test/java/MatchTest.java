/*
 * Plays one question through the emulator. A wrong pick closes its row without scoring, the right
 * pick scores, the gauge fills, and the next question starts with a new tune and all rows open.
 * waitFor polls a GameScreen field for up to 100 frames before asserting it. pickRow moves the
 * cursor with up and down presses, then fires.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {

    static void waitFor(String field, Object value) throws Exception {
        for (int i = 0; i < 100 && !Phone.get("GameScreen", field).equals(value); i++)
            Phone.waitFrames(1);
        assertEquals(value, Phone.get("GameScreen", field));
    }

    static void pickRow(int row) throws Exception {
        Object list = Phone.get("GameScreen", "list");
        while ((Integer) Phone.get(list, "cursor") < row)
            Phone.press(Phone.down);
        while ((Integer) Phone.get(list, "cursor") > row)
            Phone.press(Phone.up);
        Phone.press(Phone.fire);
    }

    @Test
    public void rightPickScoresAndStartsTheNextQuestionWrongPickClosesItsRow() throws Exception {
        Phone.start();
        // an opponent this slow answers 8 s after it computes, if at all
        Phone.stats("GameScreen", "players", 1)[17] = 100000;
        Phone.press(Phone.fire);
        assertEquals(1, Phone.get("GameScreen", "state"));
        int key = (Integer) Phone.get("GameScreen", "rightRow");
        int tune = (Integer) Phone.get("GameScreen", "tune");
        String[] rows = (String[]) Phone.get("GameScreen", "rowTexts");
        // The right row holds the playing tune's title, string 6 + tune.
        assertEquals(Phone.call("GameCanvas", "getStringAt", 6 + tune), rows[key]);

        // wrong is 1 only when the right row is 0.
        int wrong = key == 0 ? 1 : 0;
        pickRow(wrong);
        assertEquals(1 << wrong, Phone.get("GameScreen", "doneMask"));
        assertEquals(4, Phone.get("GameScreen", "openRows"));
        // rows is the live rowTexts array, so it shows the blanked text.
        assertEquals("", rows[wrong]);
        assertEquals(0, Phone.stats("GameScreen", "players", 0)[24]);

        pickRow(key);
        assertEquals(1, Phone.stats("GameScreen", "players", 0)[24]);
        assertEquals(2, Phone.get("GameScreen", "state"));
        Object gauge = ((Object[]) Phone.get("GameScreen", "gauges"))[0];
        // The gauge's bar rises over several frames, so the test waits up to 40 frames for
        // barLevel 8 before checking stat 4.
        for (int i = 0; i < 40 && (Integer) Phone.get(gauge, "barLevel") < 8; i++)
            Phone.waitFrames(1);
        assertEquals(8, Phone.stats("GameScreen", "gauges", 0)[4]);
        // State 2 lasts two seconds before newQuestion sets state 1 again.
        waitFor("state", 1);
        assertTrue(tune != (Integer) Phone.get("GameScreen", "tune"));
        assertEquals(0, Phone.get("GameScreen", "doneMask"));
        assertEquals(5, Phone.get("GameScreen", "openRows"));
    }
}
