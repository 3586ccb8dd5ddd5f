/*
 * Checks the lifecycle. hideNotify pauses the frame loop, leaving no queued sound commands and
 * sound slot 0 in a state other than 2, and showNotify resumes. pauseApp and startApp stop and
 * restart frames, and destroyApp sets loopState to -1 and stops the loop. assertStill compares the
 * frame counter across 300 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

    static void assertStill() throws Exception {
        int frames = Phone.frames();
        Thread.sleep(300);
        assertEquals(frames, Phone.frames());
    }

    @Test
    public void hidingPausesTheLoopAndTheSoundShowingResumesDestroyEnds() throws Exception {
        Phone.start();
        // Fire starts a match, so a tune is queued before the pause.
        Phone.press(Phone.fire);
        assertEquals(1, Phone.get("GameScreen", "state"));

        Phone.call(Phone.screen(), "hideNotify");
        assertEquals(true, Phone.get("GameCanvas", "paused"));
        assertStill();
        assertEquals(0, ((int[]) Phone.get("SoundManager", "commandCount"))[0]);
        assertNotEquals(2, ((int[]) Phone.get("SoundManager", "states"))[0]);
        Phone.call(Phone.screen(), "showNotify");
        // Two frames give the loop time to run after resuming.
        Phone.waitFrames(2);
        assertEquals(false, Phone.get("GameCanvas", "paused"));

        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        assertStill();
        access.startApp();
        Phone.waitFrames(2);

        access.destroyApp(true);
        assertEquals(-1, Phone.get("GameCanvas", "loopState"));
        Thread.sleep(100);
        assertStill();
    }
}
