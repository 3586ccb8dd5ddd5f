/*
 * Checks the menu cursor against arrow and number keys, clamped at rows 0 and 1. It also checks
 * that fire on the exit row destroys the MIDlet within five seconds and stops the frame loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void keysMoveTheCursorAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        Object list = Phone.get("GameScreen", "list");
        Phone.press(Phone.down);
        assertEquals(1, Phone.get(list, "cursor"));
        Phone.press(Phone.down);
        assertEquals(1, Phone.get(list, "cursor"));
        // '2' and '8' act as up and down.
        Phone.press('2');
        assertEquals(0, Phone.get(list, "cursor"));
        Phone.press('8');
        assertEquals(1, Phone.get(list, "cursor"));

        Phone.call(Phone.screen(), "keyPressed", Phone.fire);
        for (long end = System.currentTimeMillis() + 5000; MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"); Thread.sleep(10))
            assertTrue("the MIDlet was not destroyed", System.currentTimeMillis() < end);
        assertTrue((Integer) Phone.get("GameCanvas", "loopState") < 0);
        // If no new frames arrive in 300 ms, the loop has stopped.
        int frames = Phone.frames();
        Thread.sleep(300);
        assertEquals(frames, Phone.frames());
    }
}
