/*
 * Tests the frame timing of SoundManager's anim playback on a three-frame anim: a one-shot run
 * stops on its last frame, a two-pass run ends after two full cycles, and a looping run keeps
 * wrapping and never finishes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationTest {

    /** Three frames shown for 1, 2 and 1 ticks of 40 ms. */
    static SoundManager player() {
        Sprite sprite = new Sprite();
        sprite.animLengths = new byte[] {3};
        sprite.animStart = new short[] {0};
        sprite.aframeTimes = new byte[] {1, 2, 1};
        return new SoundManager(sprite, 0, 0);
    }

    @Test
    public void oneShotEndsOnItsLastFrameLoopsGoRound() {
        SoundManager once = player();
        once.startSequence(0, 1);
        // 40 ms is one tick, which uses up frame 0's single tick.
        once.advance(40);
        assertEquals(1, once.frame);
        // Frame 1 lasts two ticks, 80 ms, so 79 ms keep it and 1 more ms moves on.
        once.advance(79);
        assertEquals(1, once.frame);
        once.advance(1);
        assertEquals(2, once.frame);
        assertFalse(once.isFinished());
        once.advance(40);
        assertEquals(2, once.frame);
        assertTrue(once.isFinished());

        SoundManager twice = player();
        twice.startSequence(0, 2);
        // One cycle is four ticks, 160 ms, so the second pass starts back on frame 0.
        twice.advance(160);
        assertEquals(0, twice.frame);
        assertFalse(twice.isFinished());
        twice.advance(160);
        assertTrue(twice.isFinished());

        SoundManager loop = player();
        loop.startSequence(0, -1);
        // Five cycles plus 40 ms land on frame 1.
        loop.advance(160 * 5 + 40);
        assertEquals(1, loop.frame);
        assertFalse(loop.isFinished());
    }
}
