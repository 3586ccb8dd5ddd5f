/*
 * Tests the error codes of MidiSequencer.parse and the voice levels it produces as time advances.
 * midi builds a one-track file whose header magic, header length, track magic and track length can
 * each be broken on its own.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MidiSequencerTest {

    static byte[] midi(String header, int headerLength, String trackMagic, int trackLength, int... track) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.getBytes(), 0, 4);
        // The header length as a big-endian 32-bit value, then format 0, one track and 96 ticks
        // per quarter note.
        for (int v : new int[] {0, 0, 0, headerLength, 0, 0, 0, 1, 0, 96})
            out.write(v);
        out.write(trackMagic.getBytes(), 0, 4);
        // Track length big-endian, highest byte first.
        for (int i = 3; i >= 0; i--)
            out.write(trackLength >> 8 * i);
        for (int v : track)
            out.write(v);
        return out.toByteArray();
    }

    static final int[] track = {0, 0x91, 64, 100, 0x60, 0x81, 64, 0, 0, 0xff, 0x2f, 0};

    @Test
    public void parseTellsEachFault() {
        MidiSequencer sequencer = new MidiSequencer(8, 1024, 3, 0, 256);
        assertEquals(0, sequencer.parse(midi("MThd", 6, "MTrk", track.length, track)));
        // Code 1 is a bad or short header, code 2 a bad track magic or a track length past the
        // end, and code 3 a declared track one byte short of its events.
        assertEquals(1, sequencer.parse(new byte[15]));
        assertEquals(1, sequencer.parse(midi("MThx", 6, "MTrk", track.length, track)));
        assertEquals(1, sequencer.parse(midi("MThd", 7, "MTrk", track.length, track)));
        assertEquals(2, sequencer.parse(midi("MThd", 6, "MTrx", track.length, track)));
        assertEquals(2, sequencer.parse(midi("MThd", 6, "MTrk", track.length + 1, track)));
        assertEquals(3, sequencer.parse(midi("MThd", 6, "MTrk", track.length - 1, track)));
    }

    @Test
    public void levelsRiseOnNoteOnAndFallAfter() {
        MidiSequencer sequencer = new MidiSequencer(8, 1024, 3, 0, 256);
        sequencer.parse(midi("MThd", 6, "MTrk", track.length, track));
        sequencer.advanceTime(0);
        // 800 is 100 << 3, the rise for a velocity of 100.
        assertEquals(800, sequencer.voiceLevels[4]);
        assertEquals(0, sequencer.voiceLevels[3]);
        sequencer.advanceTime(300);
        // The level falls 1 per ms, so 800 - 300 = 500.
        assertEquals(500, sequencer.voiceLevels[4]);
        // the note ends at 500 ms: 300 ms less, then its release
        sequencer.advanceTime(600);
        assertEquals(0, sequencer.voiceLevels[4]);
    }

    @Test
    public void notesOnChannelZeroAndAfterASysExCount() {
        // A note on channel 0, and a note after a SysEx message, must each still reach voice 4 at
        // level 800.
        int[][] tracks = {
            {0, 0x90, 64, 100, 0, 0xff, 0x2f, 0},
            {0, 0xf0, 3, 0x43, 0x12, 0xf7, 0, 0x91, 64, 100, 0, 0xff, 0x2f, 0}};
        for (int[] t : tracks) {
            MidiSequencer sequencer = new MidiSequencer(8, 1024, 3, 0, 256);
            assertEquals(0, sequencer.parse(midi("MThd", 6, "MTrk", t.length, t)));
            sequencer.advanceTime(0);
            assertEquals(800, sequencer.voiceLevels[4]);
        }
    }
}
