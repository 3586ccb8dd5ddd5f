/*
 * Tests the pack and resource layer against the shipped resource files. It covers pack entries,
 * including one stored in a later chunk file; string tables for texts and MIME types; sprites in
 * each configured layout; and the font's measuring and truncation. raw reads an entry straight
 * from a file so it can be compared with what readBytes returns. The game is started once for all
 * tests, and its loop is paused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // the paused loop leaves the pack reader and the font to the test
        Phone.call(Phone.screen(), "hideNotify");
    }

    /** Entry index of a pack file as written, without its type byte. */
    static byte[] raw(String file, int headerSize, int index) throws Exception {
        InputStream in = DataTest.class.getResourceAsStream(file);
        byte[] data = new byte[in.available()];
        new DataInputStream(in).readFully(data);
        // Index slots sit 4 bytes apart after the header. For /data, with its 8-byte header, entry
        // 1's slot starts at byte 12, and its end is entry 2's offset at byte 16.
        int at = headerSize + 4 * index;
        // Offsets are 16-bit little-endian, and + 1 skips the type byte.
        int start = (data[at] & 0xff | (data[at + 1] & 0xff) << 8) + 1;
        int end = data[at + 4] & 0xff | (data[at + 5] & 0xff) << 8;
        return Arrays.copyOfRange(data, start, end);
    }

    @Test
    public void packEntriesReadBackPlainCompressedAndFromALaterChunk() throws Exception {
        assertArrayEquals(raw("/data", 8, 1), (byte[]) Phone.call("GameCanvas", "readBytes", 1));
        // Entry 9, the first tune, is entry 0 of the later file /data.1, which has no header.
        assertArrayEquals(raw("/data.1", 0, 0), (byte[]) Phone.call("GameCanvas", "readBytes", 9));
        byte[] table = (byte[]) Phone.call("GameCanvas", "readBytes", 6);
        // The first byte is the count of 16 strings, and the texts begin at byte 4 + 16 * 4 = 68
        // with "Play".
        assertEquals(16, table[0]);
        assertEquals("Play", new String(table, 4 + 16 * 4, 4, "UTF-8"));
        short[] charMap = (short[]) Phone.call("GameCanvas", "readObject", 3);
        // One leading short, then a pair per code 0 to 127; for 'A' the pair's first short is 'A'
        // itself.
        assertEquals(1 + 128 * 2, charMap.length);
        assertEquals('A', charMap[1 + 'A' * 2]);
        // 30 ints at three per tune means ten tunes.
        assertEquals(30, ((int[]) Phone.call("GameCanvas", "readObject", 7)).length);
    }

    @Test
    public void aStringTableLoadedBetweenTwoReadsLeavesThePackWhereItWas() throws Exception {
        // The reader is left after entry 0, and the blobs are cleared so the table is loaded
        // again; entry 2 must still read as if nothing came between.
        Phone.call("GameCanvas", "readBytes", 0);
        Phone.set("GameCanvas", "stringBlobs", null);
        Phone.call("GameCanvas", "loadStringTable", "/mime");
        assertArrayEquals(raw("/data", 8, 2), (byte[]) Phone.call("GameCanvas", "readBytes", 2));
    }

    @Test
    public void stringTablesGiveTheTextsAndTheMimeTypes() throws Exception {
        Phone.call("GameCanvas", "loadChunk", "/data", 6);
        // getString still reads the MIME table, which holds audio/midi at 0 and an empty string at
        // 1.
        assertEquals(16, Phone.get("GameCanvas", "stringCount"));
        assertEquals("Exit", Phone.call("GameCanvas", "getStringAt", 1));
        assertEquals("Twinkle Twinkle Little Star", Phone.call("GameCanvas", "getStringAt", 7));
        assertEquals("audio/midi", Phone.call("GameCanvas", "getString", 0));
        assertEquals("", Phone.call("GameCanvas", "getString", 1));
    }

    @Test
    public void spriteFramesMeasureTheirModules() throws Exception {
        // Frame 9 is the 92-pixel-high list backdrop that GameScreen prerenders.
        Object list = Phone.call("GameScreen", "loadSprite", 1);
        assertEquals(16, Phone.call(list, "getFrameHeight", 1));
        assertEquals(22, Phone.call(list, "getFrameWidth", 1));
        assertEquals(1, Phone.call(list, "getFrameWidth", 5));
        assertEquals(92, Phone.call(list, "getFrameHeight", 9));
    }

    /** One image module 7 x 5, as loadModules reads it, and nothing else. */
    static final byte[] oneModule = {(byte) 0xdf, 3, 0, 0, 0, 0, 1, 0, 0, 7, 5, 0, 0, 0, 0, 0, 0, 0, 0};

    @Test
    public void spritesLoadInEachLayoutAndAFailedLoadIsReported() {
        // The GameConfig flags are static and shared, so each one is set back after its case.
        GameConfig.typedModules = false;
        Sprite plain = new Sprite();
        plain.load(oneModule, 0);
        assertEquals(7, plain.getModuleWidth(0));
        GameConfig.typedModules = true;

        // the column layout, 16-bit frame and collision rectangles
        GameConfig.columnLayout = true;
        GameConfig.keepFrameRects = true;
        Sprite wide = new Sprite();
        wide.load(new byte[] {(byte) 0xdf, 3, 0, 0x24, 0, 0, 1, 0, 7, 5, 0, 0, 1, 0, 0, 0, 0,
            0, 0, 0, 0, 0x2c, 1, 20, 0, 0, 0, 0, 0, 0x2c, 1, 20, 0, 0, 0, 1, 0, 3, 0, 0}, 0);
        assertEquals(300, wide.getFrameWidth(0));
        assertEquals(20, wide.getFrameHeight(0));
        assertEquals(3, wide.getAnimLength(0));
        GameConfig.columnLayout = false;
        GameConfig.keepFrameRects = false;

        // A sprite cut to 8 bytes fails with a RuntimeException.
        assertThrows(RuntimeException.class, () -> new Sprite().load(Arrays.copyOf(oneModule, 8), 0));
    }

    @Test
    public void anEmptyArraySorts() {
        // sortIndexes must return an empty array for empty input rather than fail.
        assertEquals(0, GameCanvas.sortIndexes(new int[0]).length);
    }

    @Test
    public void fontMeasuresAndTruncatesTexts() throws Exception {
        Object font = Phone.get("GameScreen", "textFont");
        // "Play" at 24 and "a b" at 16 fit letters 6 wide and a space 4 wide.
        assertEquals(24, Phone.call(font, "measureText", "Play"));
        assertEquals(6 * 2 + 4, Phone.call(font, "measureText", "a b"));
        assertEquals("Ode to Joy", Phone.call("GameScreen", "truncateText", font, "Ode to Joy", 117, true));
        assertFalse((Boolean) Phone.get("GameScreen", "textTruncated"));
        String cut = (String) Phone.call("GameScreen", "truncateText", font, "Twinkle Twinkle Little Star", 117, true);
        assertTrue((Boolean) Phone.get("GameScreen", "textTruncated"));
        // The cut keeps "Twinkle Twinkle Li" plus "..", which stays within 117.
        assertEquals("Twinkle Twinkle Li..", cut);
        assertTrue((Integer) Phone.call(font, "measureText", cut) <= 117);
        // Without an ellipsis, at width 126, the cut keeps up to "Littl".
        assertEquals("Twinkle Twinkle Littl", Phone.call("GameScreen", "truncateText", font, "Twinkle Twinkle Little Star", 126, false));
    }
}
