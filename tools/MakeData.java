import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Writes the game's data into src/main/resources: the pack /data (its chunk 1 in /data.1)
 * and the MIME table /mime, in the formats that GameCanvas and Sprite read.
 * The art is a placeholder of plain coloured modules; the font's glyphs are drawn from
 * the machine's monospaced font.
 */
public class MakeData {

    static final String OUT = "src/main/resources/";

    // ------------------- sprites (the layout that Sprite.load reads with GameConfig as set) ------------------

    static class Art {
        List<int[]> modules = new ArrayList<>();   // type, colour, w, h
        List<int[]> fmodules = new ArrayList<>();  // module, x, y
        List<int[]> frames = new ArrayList<>();    // fmodule count, first fmodule
        List<int[]> aframes = new ArrayList<>();   // frame, time, x, y
        List<int[]> anims = new ArrayList<>();     // aframe count, first aframe

        /**
         * Identical modules are shared. fmodules store the index in one byte, so at most 256
         * distinct modules can be referenced.
         */
        int module(int type, int colour, int w, int h) {
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                if (m[0] == type && m[1] == colour && m[2] == w && m[3] == h)
                    return i;
            }
            modules.add(new int[] {type, colour, w, h});
            return modules.size() - 1;
        }

        /** A filled rectangle (module type 254). */
        int[] box(int colour, int x, int y, int w, int h) {
            // x and y go out as one byte each and must fit there; a negative value is written as
            // its low byte, so -2 becomes 0xFE.
            return new int[] {module(254, colour, w, h), x, y};
        }

        /** A rectangle that draws nothing but counts in the frame's bounds (module type 253). */
        int[] blank(int x, int y, int w, int h) {
            return new int[] {module(253, 0, w, h), x, y};
        }

        int frame(int[]... parts) {
            // A frame's parts are appended together, so its fmodules are contiguous. The count is
            // one byte, so a frame holds at most 255 parts.
            frames.add(new int[] {parts.length, fmodules.size()});
            for (int[] p : parts)
                fmodules.add(p);
            return frames.size() - 1;
        }

        /** An animation through the given frames, each shown for time x 40 ms. */
        int anim(int time, int... frameList) {
            anims.add(new int[] {frameList.length, aframes.size()});
            for (int f : frameList)
                aframes.add(new int[] {f, time, 0, 0});
            return anims.size() - 1;
        }

        byte[] bytes() {
            Out o = new Out();
            o.s16(0x03df);
            o.s32(0);  // flags: byte offsets, no frame extras, no collision rects, no pixel data
            o.s16(modules.size());
            for (int[] m : modules) {
                o.u8(m[0]);
                // Only filled rectangles carry a colour; a blank has type, w and h only, and both
                // w and h must fit in a byte.
                if (m[0] == 254)
                    o.s32(m[1]);
                o.u8(m[2]);
                o.u8(m[3]);
            }
            o.s16(fmodules.size());
            for (int[] f : fmodules) {
                o.u8(f[0]);
                o.u8(f[1]);
                o.u8(f[2]);
                o.u8(0);
            }
            o.s16(frames.size());
            for (int[] f : frames) {
                o.u8(f[0]);
                o.s16(f[1]);
            }
            for (int i = 0; i < frames.size(); i++)
                o.s32(0);  // bounding rectangles, skipped by the reader
            o.s16(aframes.size());
            for (int[] a : aframes) {
                o.u8(a[0]);
                o.u8(a[1]);
                o.u8(a[2]);
                o.u8(a[3]);
                o.u8(0);
            }
            o.s16(anims.size());
            for (int[] a : anims) {
                o.u8(a[0]);
                o.s16(a[1]);
            }
            return o.toByteArray();
        }
    }

    static final int white = 0xffffff;

    /** Anim 0: the backdrop; anims 1..9: an equalizer bar at level 0..8; anim 10: the bars idling. */
    static Art stage() {
        Art a = new Art();
        a.anim(1, a.frame(a.box(0x101830, 0, 0, 176, 220), a.box(0x283058, 0, 206, 176, 14)));
        int[] bars = new int[9];
        for (int level = 0; level <= 8; level++) {
            int[][] parts = new int[level + 1][];
            parts[0] = a.box(0x303860, 0, -2, 10, 2);
            for (int s = 1; s <= level; s++)
                parts[s] = a.box(s > 6 ? 0xf05050 : s > 4 ? 0xf0d040 : 0x50d070, 0, -2 - s * 6, 10, 5);
            bars[level] = a.frame(parts);
            a.anim(1, bars[level]);
        }
        // Idling steps through levels 1, 3, 2, 4, 2, each shown for 3 x 40 = 120 ms.
        a.anim(3, bars[1], bars[3], bars[2], bars[4], bars[2]);
        return a;
    }

    /**
     * The list: anim 0 holds the row pieces that Panel kind 1 draws by aframe (0 the border, 2..4 the
     * left caps of the cursor, focus and highlight bars, 6..8 their middles); frame 1 is a row's size,
     * frame 5 a middle's step, frames 9 and 10 the backgrounds, frame 11 the cursor icon (anim 1).
     */
    static Art list() {
        Art a = new Art();
        int[] colours = {0x4060c0, 0x40b040, 0xc0a030};
        // The order of these frame calls fixes the indices named above, and anim 0 lists frames
        // 0..8, so aframe n shows frame n. Reordering the calls shifts them all.
        int border = a.frame(a.box(0x8090d0, 0, 90, 172, 2));
        // The row size is 22 x 16; each cap's 20 x 14 box, offset by 2, fits inside it.
        a.frame(a.blank(0, 0, 22, 16));
        for (int c : colours)
            a.frame(a.box(c, 2, 0, 20, 14));
        a.frame(a.blank(0, 0, 1, 16));
        for (int c : colours)
            a.frame(a.box(c, 0, 0, 1, 14));
        a.frame(a.box(0x1c2850, 0, 0, 176, 92));
        a.frame(a.box(0x283c78, 0, 0, 176, 92));
        int icon = a.frame(a.box(white, 0, 0, 2, 8), a.box(white, 2, 1, 2, 6), a.box(white, 4, 2, 2, 4), a.box(white, 6, 3, 1, 2));
        a.anim(1, border, 1, 2, 3, 4, 5, 6, 7, 8);
        a.anim(1, icon);
        return a;
    }

    /** Gauge frames as Panel kind 2 draws them (5 + 4 x colour on), anims 0 and 1 the bursts of each colour. */
    static Art gauge() {
        Art a = new Art();
        a.frame(a.box(0x8090b0, -1, -2, 10, 2));
        a.frame(a.box(0x8090b0, -1, 0, 10, 3));
        a.frame(a.box(0x202840, 0, 0, 8, 1));
        a.frame(a.box(0x506080, 0, 0, 8, 1));
        a.frame(a.box(0x182034, 0, 0, 8, 1));
        int[][] colours = {{0x4080ff, 0xa0c0ff}, {0xff6040, 0xffb0a0}};
        for (int[] c : colours) {
            // Each colour adds four frames after the five shared ones: colour 0 takes 5..8 and
            // colour 1 takes 9..12.
            a.frame(a.box(c[0], 0, 0, 8, 1));
            a.frame(a.box(c[1], 0, 0, 8, 1));
            a.frame(a.box(c[1], -1, 0, 10, 3));
            a.frame(a.box(c[1], -1, -2, 10, 2));
        }
        for (int[] c : colours) {
            int small = a.frame(a.box(c[1], 2, -2, 4, 4));
            int large = a.frame(a.box(c[0], -2, -6, 12, 12), a.box(c[1], 1, -3, 6, 6));
            a.anim(2, small, large, small);
        }
        return a;
    }

    /** Anims 0 and 1: the player and the opponent; anim 2: the marker over the player. */
    static Art players() {
        Art a = new Art();
        for (int c : new int[] {0x40a0ff, 0xff6040}) {
            int stand = a.frame(a.box(0xf0c8a0, -4, -30, 8, 8), a.box(c, -6, -22, 12, 14), a.box(0x303040, -5, -8, 4, 8), a.box(0x303040, 1, -8, 4, 8), a.box(c, 6, -20, 3, 8));
            int wave = a.frame(a.box(0xf0c8a0, -4, -30, 8, 8), a.box(c, -6, -22, 12, 14), a.box(0x303040, -5, -8, 4, 8), a.box(0x303040, 1, -8, 4, 8), a.box(c, 6, -28, 3, 8));
            // The two frames differ only in the raised arm, and each is shown for 12 x 40 = 480
            // ms. The origin is at the feet, so everything is drawn at negative y.
            a.anim(12, stand, wave);
        }
        a.anim(1, a.frame(a.box(white, -3, -40, 7, 2), a.box(white, -2, -38, 5, 2), a.box(white, -1, -36, 3, 2)));
        return a;
    }

    static final int ascent = 8, descent = 2, lineSpacing = 1;

    /** Frame 0 holds the metrics, frame 1 the glyph of unknown characters, frames 2.. the characters 32..126. */
    static Art font() {
        Art a = new Art();
        // Only the y values carry meaning here: -8, 2 and 3.
        a.frame(a.blank(0, -ascent, 0, 0), a.blank(0, descent, 0, 0), a.blank(0, descent + lineSpacing, 0, 0));
        // The unknown glyph advances 6 and is a 5 x 7 outline.
        a.frame(a.blank(6, 0, 0, 0), a.box(white, 0, -7, 5, 1), a.box(white, 0, -1, 5, 1), a.box(white, 0, -6, 1, 5), a.box(white, 4, -6, 1, 5));
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // Without antialiasing every pixel is either fully lit or dark, so the threshold below
        // yields crisp runs.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        for (char c = 32; c < 127; c++) {
            g.clearRect(0, 0, 16, 16);
            // The baseline is at y = 12, which is why parts are stored at y - 12.
            g.drawString(String.valueOf(c), 0, 12);
            List<int[]> parts = new ArrayList<>();
            parts.add(a.blank(c == ' ' ? 4 : 6, 0, 0, 0));  // the first fmodule's x is the advance
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++) {
                    int run = 0;
                    // A pixel counts as lit when its lowest colour byte exceeds 128.
                    while (x + run < 16 && (img.getRGB(x + run, y) & 0xff) > 128)
                        run++;
                    if (run > 0)
                        parts.add(a.box(white, x, y - 12, run, 1));
                    // Skipping the run, together with the loop's own x++, also steps over the dark
                    // pixel that ended it. At most 8 runs fit in a 16-pixel row, so a glyph stays
                    // well under 255 parts.
                    x += run;
                }
            // Glyph frames start at 2, so character c is frame c - 30; for example, 'A' (65) is
            // frame 35.
            a.frame(parts.toArray(new int[0][]));
        }
        return a;
    }

    /** The char map that Sprite.loadCharMap reads: 128 rows of (code, frame). */
    static int[] charMap() {
        int[] map = new int[1 + 128 * 2];
        map[0] = 128;
        for (int c = 0; c < 128; c++) {
            boolean drawn = c >= 32 && c < 127;
            // Codes outside 32..126 get -1 and frame 1, the unknown glyph. The map holds the count
            // followed by 128 pairs, 257 values in all.
            map[1 + c * 2] = drawn ? c : -1;
            map[2 + c * 2] = drawn ? c - 30 : 1;
        }
        return map;
    }

    // ------------------- tunes ------------------

    /** Title, genre (0..7), decade (0..9), how soon the opponent names it (0..1000, 500 the average), then pitch/length pairs (length in eighths). */
    static final Object[][] tunes = {
        {"Ode to Joy", 0, 2, 500, new int[] {64, 2, 64, 2, 65, 2, 67, 2, 67, 2, 65, 2, 64, 2, 62, 2, 60, 2, 60, 2, 62, 2, 64, 2, 64, 3, 62, 1, 62, 4}},
        {"Twinkle Twinkle Little Star", 1, 3, 750, new int[] {60, 2, 60, 2, 67, 2, 67, 2, 69, 2, 69, 2, 67, 4, 65, 2, 65, 2, 64, 2, 64, 2, 62, 2, 62, 2, 60, 4}},
        {"Frere Jacques", 1, 1, 500, new int[] {60, 2, 62, 2, 64, 2, 60, 2, 60, 2, 62, 2, 64, 2, 60, 2, 64, 2, 65, 2, 67, 4, 64, 2, 65, 2, 67, 4}},
        {"Jingle Bells", 2, 4, 750, new int[] {64, 2, 64, 2, 64, 4, 64, 2, 64, 2, 64, 4, 64, 2, 67, 2, 60, 3, 62, 1, 64, 8}},
        {"Mary Had a Little Lamb", 1, 4, 500, new int[] {64, 3, 62, 1, 60, 2, 62, 2, 64, 2, 64, 2, 64, 4, 62, 2, 62, 2, 62, 4, 64, 2, 67, 2, 67, 4}},
        {"Happy Birthday", 2, 5, 750, new int[] {60, 1, 60, 1, 62, 2, 60, 2, 65, 2, 64, 4, 60, 1, 60, 1, 62, 2, 60, 2, 67, 2, 65, 4}},
        {"Fur Elise", 0, 2, 250, new int[] {76, 1, 75, 1, 76, 1, 75, 1, 76, 1, 71, 1, 74, 1, 72, 1, 69, 3, 60, 1, 64, 1, 69, 1, 71, 3}},
        {"Greensleeves", 3, 0, 0, new int[] {57, 2, 60, 4, 62, 2, 64, 3, 65, 1, 64, 2, 62, 4, 59, 2, 55, 3, 57, 1, 59, 2, 60, 4, 57, 2, 57, 3}},
        {"Yankee Doodle", 3, 1, 250, new int[] {60, 2, 60, 2, 62, 2, 64, 2, 60, 2, 64, 2, 62, 4, 60, 2, 60, 2, 62, 2, 64, 2, 60, 4, 59, 4}},
        {"Amazing Grace", 4, 1, 250, new int[] {55, 2, 60, 4, 64, 1, 60, 1, 64, 4, 62, 2, 60, 4, 57, 2, 55, 4}},
    };

    /**
     * A standard MIDI file of format 0: one track, 96 ticks a quarter, a music box on channel 1,
     * each note doubled two octaves down and up.
     */
    static byte[] midi(int[] melody) {
        Out t = new Out();
        t.bytes(0, 0xc1, 10);
        for (int i = 0; i < melody.length; i += 2) {
            int note = melody[i];
            // After the first status byte, the other two note-ons use running status: a zero
            // delta, then note and velocity. The melodies span 55..76, so the doubled notes stay
            // within 31..100.
            t.bytes(0, 0x91, note - 24, 100, 0, note, 100, 0, note + 24, 100);
            // An eighth is 48 ticks. Anything above 127 needs a two-byte delta; for example,
            // length 4 gives 192 ticks, written as 0x81 0x40.
            int ticks = melody[i + 1] * 48;
            if (ticks > 127)
                t.u8(0x80 | ticks >> 7);
            t.bytes(ticks & 0x7f, 0x81, note - 24, 0, 0, note, 0, 0, note + 24, 0);
        }
        t.bytes(0, 0xff, 0x2f, 0);
        byte[] track = t.toByteArray();
        Out m = new Out();
        m.raw("MThd".getBytes());
        // MIDI is big-endian, unlike the rest of the data: header length 6, format 0, one track,
        // 96 ticks per quarter.
        m.be(6, 4);
        m.be(0, 2);
        m.be(1, 2);
        m.be(96, 2);
        m.raw("MTrk".getBytes());
        m.be(track.length, 4);
        m.raw(track);
        return m.toByteArray();
    }

    // ------------------- entries ------------------

    /** An array as GameCanvas.readTypedObject reads it: header, 16-bit count, items of type 1 (short) or 2 (int). */
    static byte[] typed(int type, int[] items) {
        Out o = new Out();
        // For example, type 1 gives 0x19 and type 2 gives 0x2A. Type 1 keeps only the low 16 bits
        // of each item.
        o.u8(type << 4 | 8 | type);
        o.s16(items.length);
        for (int i : items) {
            if (type == 1)
                o.s16(i);
            else
                o.s32(i);
        }
        return o.toByteArray();
    }

    /** A string table as GameCanvas.loadChunk reads it: count, end offsets, UTF-8 bytes. */
    static byte[] strings(List<String> texts) throws IOException {
        Out body = new Out();
        Out o = new Out();
        o.s32(texts.size());
        for (String s : texts) {
            body.raw(s.getBytes("UTF-8"));
            // The offsets are cumulative byte ends in UTF-8; for example, "Play" and "Exit" give 4
            // and 8.
            o.s32(body.size());
        }
        o.raw(body.toByteArray());
        return o.toByteArray();
    }

    static byte[] entry(int type, byte[] data) {
        Out o = new Out();
        o.u8(type);
        o.raw(data);
        return o.toByteArray();
    }

    /** An entry compressed as LZMA ("alone" header with the size): its type byte + 127. */
    static byte[] lzma(int type, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A compressed entry's type byte is shifted by 127, so type 0 is written as 127.
        out.write(type + 127);
        LZMAOutputStream z = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    /** Writes a pack: chunk 0 (entries before split) in name, chunk 1 in name.1. */
    static void pack(String name, List<byte[]> entries, int split) throws IOException {
        Out head = new Out();
        head.s16(entries.size());
        head.s16(2);
        head.s16(0);
        head.s16(split);
        write(name, chunk(head, entries.subList(0, split)));
        write(name + ".1", chunk(new Out(), entries.subList(split, entries.size())));
    }

    static byte[] chunk(Out head, List<byte[]> entries) {
        // Offsets count from the start of the file and skip the header plus one int per entry and
        // a closing end offset. For chunk 0 that is 8 + 4 x 10 = 48.
        int offset = head.size() + 4 * (entries.size() + 1);
        for (byte[] e : entries) {
            head.s32(offset);
            offset += e.length;
        }
        head.s32(offset);
        for (byte[] e : entries)
            head.raw(e);
        return head.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // The path is relative to the working directory, and existing files are overwritten.
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        Out mime = new Out();
        // The table holds one entry, 0, as a length-prefixed string.
        mime.u8(1);
        mime.u8("audio/midi".length());
        mime.raw("audio/midi".getBytes());
        write("mime", mime.toByteArray());

        List<String> texts = new ArrayList<>(List.of("Play", "Exit", "Best", "Bonus round", "You win!", "You lose"));
        int[] tuneInfo = new int[tunes.length * 3];
        for (int i = 0; i < tunes.length; i++) {
            // The six fixed texts come first, so tune i's title is string 6 + i; for example, "Ode
            // to Joy" is string 6.
            texts.add((String) tunes[i][0]);
            for (int k = 0; k < 3; k++)
                tuneInfo[i * 3 + k] = (Integer) tunes[i][k + 1];
        }
        // genre skills 0..6, decade skills 7..16, rating, penalty, bonus: 500 is average
        int[] opponent = {600, 450, 500, 550, 400, 500, 500, 450, 500, 550, 500, 600, 500, 450, 500, 500, 500, 500, 0, 0};

        List<byte[]> entries = new ArrayList<>();
        entries.add(entry(0, stage().bytes()));
        entries.add(entry(0, list().bytes()));
        entries.add(entry(0, font().bytes()));
        entries.add(entry(0, typed(1, charMap())));
        entries.add(entry(0, gauge().bytes()));
        entries.add(entry(0, players().bytes()));
        entries.add(lzma(0, strings(texts)));
        entries.add(entry(0, typed(2, tuneInfo)));
        entries.add(entry(0, typed(2, opponent)));
        // Entries are indexed by position; the nine entries above fill /data and the tunes follow
        // in /data.1.
        int split = entries.size();
        for (Object[] t : tunes)
            entries.add(entry(0, midi((int[]) t[4])));  // type 0: MIME entry 0, audio/midi
        pack("data", entries, split);
    }

    /** Little-endian writer. */
    static class Out extends ByteArrayOutputStream {
        void u8(int v) { write(v); }
        /**
         * Values go out low byte first, and write keeps only the low 8 bits, so negative values
         * are written in two's complement.
         */
        void s16(int v) { write(v); write(v >> 8); }
        void s32(int v) { s16(v); s16(v >> 16); }
        void be(int v, int n) { for (int i = n - 1; i >= 0; i--) write(v >> 8 * i); }
        void raw(byte[] b) { write(b, 0, b.length); }
        void bytes(int... b) { for (int v : b) write(v); }
    }
}
