/*
 * Boots the game headlessly through Phone, lets a few frames run, then reads its static fields to
 * check that it sits in state 0 with an active two-row list labelled Play and Exit and a loaded
 * text font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesTheMenuWithItsRowsFromTheData() throws Exception {
        Phone.start();
        Phone.waitFrames(3);
        assertEquals(0, Phone.get("GameScreen", "state"));
        Object list = Phone.get("GameScreen", "list");
        assertEquals(true, Phone.get(list, "active"));
        assertEquals(2, Phone.get(list, "rowCount"));
        String[] rows = (String[]) Phone.get("GameScreen", "rowTexts");
        // Only the first two entries are compared, matching rowCount 2; any further entries in
        // rowTexts go unchecked.
        assertArrayEquals(new String[] {"Play", "Exit"}, new String[] {rows[0], rows[1]});
        assertTrue(Phone.get("GameScreen", "textFont") != null);
    }
}
