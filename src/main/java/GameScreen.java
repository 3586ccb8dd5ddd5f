/*
 * Runs a name-that-tune match as a four-state machine that render advances each frame. The states
 * are a two-row menu, a question where a tune plays while the player and a computer opponent race
 * to pick its title from five rows, a pause showing the right answer, and a result screen. The
 * constructor reads every sprite, table and tune from the data pack, builds the panels and
 * equalizer bars, and loads the best score. newQuestion draws a tune and decoy titles, starts the
 * tune and the sequencer that drives the bars, and schedules the opponent; answer scores or closes
 * rows, and endMatch saves the best score and returns to the menu. All state is static, and fields
 * such as openRows, doneMask, rightRow and bonusLimit are also read by the opponent's Panel
 * methods, as the tests set them before calling those.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game: a menu, then matches against a computer opponent where a tune plays and
 * both race to pick its title from the list.
 */
final class GameScreen extends GameCanvas {

    /** The pack that holds the art, the texts, the tunes and the opponent. */
    static final String dataPack = "/data";
    /**
     * Entry indexes in the data pack. The tunes take one entry each from firstTune on, so with ten
     * tunes they fill entries 9 to 18. SoundManager is sized firstTune + tuneCount so it can
     * address clips by entry index.
     */
    static final int stageSprite = 0;
    static final int listSprite = 1;
    static final int fontSprite = 2;
    static final int fontMap = 3;
    static final int gaugeSprite = 4;
    static final int playerSprite = 5;
    static final int textTable = 6;
    static final int tuneTable = 7;
    static final int opponentStats = 8;
    static final int firstTune = 9;
    /** Texts in textTable; the tunes' titles follow them. */
    static final int textPlay = 0;
    /**
     * Index 1, read as textPlay + 1 in showMenu, is the menu's second row.
     */
    static final int textBest = 2;
    static final int textBonus = 3;
    static final int textWin = 4;
    static final int textLose = 5;
    static final int firstTitle = 6;
    /** Backdrop and equalizer anims of the stage sprite. */
    static final int barLevels = 1;
    /**
     * A voice level of 0 to maxLevel scales to 0 to 8, so the level anims run from barLevels to
     * barLevels + 8; barsIdle lies past them.
     */
    static final int barsIdle = 10;
    /**
     * Record store name; the record keeps the best score in its first byte.
     */
    static final String bestRecord = "best";

    /** 0 menu, 1 question, 2 answer shown, 3 result. */
    static int state;
    static int subState;
    static int gameMode;
    static int difficulty3;
    static boolean continueFlag;
    static int focusIndex;
    static int cursorX2;
    static boolean showSettings;
    /**
     * Eight equalizer bars, one per sequencer voice, each playing the stage anim that matches its
     * voice's level.
     */
    static SoundManager[] bars = new SoundManager[8];
    static SoundManager dialogA;
    static Image listBackdrop;
    static Image activeListBackdrop;
    /**
     * Texts of the list rows. In a bonus round row 0 holds the bonus text and is not a choice, and
     * a closed row is set to the empty string.
     */
    static String[] rowTexts = new String[5];
    static char codeChar = '0';
    /**
     * Row of the right answer once someone has picked it, -1 while a question is open.
     */
    static int focusRow = -1;
    static Sprite textFont;
    static boolean textTruncated;
    static int textScroll;
    static int activeSlot;
    static SoundManager cursorIcon;
    static boolean cheatUnlocked;
    /**
     * Row that carries the playing tune's title; the other rows get decoy titles.
     */
    static int rightRow;
    static Panel[] players = new Panel[2];
    static Panel gaugeEffect;
    static long holdTimer;
    static boolean animating;
    static int[] buttonRects;
    static Panel[] slots = new Panel[4];
    static int openRows;
    static int genreIndex;
    static int decadeIndex;
    static int bonusLimit;
    /**
     * Milliseconds since the current state began, summed from frameDelta. newQuestion and the
     * moves to states 2 and 3 set it back to 0.
     */
    static int stateTime;
    /**
     * Bit r is set when row r was picked wrongly and closed; player presses on such rows are
     * ignored.
     */
    static int doneMask;
    static boolean autoPlay;
    static boolean comboMode;
    static int combo;
    static int missCount;
    static int showMessageSlot = -1;
    static int messageArg = -1;

    static Panel list;
    static Panel[] gauges = new Panel[2];
    /**
     * Three ints per tune: genre index, decade index and bonus limit, which newQuestion copies
     * into the fields above.
     */
    static int[] tunes;
    /**
     * Index of the playing tune, -1 until the first question.
     */
    static int tune = -1;
    /**
     * True while either side is one point from the winning score.
     */
    static boolean bonusRound;
    /** stateTime at which the opponent answers, -1 when it does not know. */
    static int answerAt;
    /** Eight voices whose levels reach maxLevel, rise by velocity << 3 and fall 1 a ms and 256 at a note's end. */
    static final int maxLevel = 1024;
    static MidiSequencer sequencer = new MidiSequencer(8, maxLevel, 3, 0, 256);
    /**
     * Only when the playing tune parsed does render advance the sequencer.
     */
    static boolean sequencerReady;
    /**
     * Best score from the record store, or -1 when none is stored; at -1 the menu's best-score
     * line is hidden.
     */
    static int bestScore = -1;

    GameScreen(Object owner, Object targetDisplay) {
        super(owner, targetDisplay);
        loadStringTable("/mime");
        openResource(dataPack);
        Sprite stage = loadSprite(stageSprite);
        Sprite listArt = loadSprite(listSprite);
        Sprite gaugeArt = loadSprite(gaugeSprite);
        Sprite playerArt = loadSprite(playerSprite);
        textFont = loadSprite(fontSprite);
        textFont.loadCharMap((short[]) readObject(fontMap));
        tunes = (int[]) readObject(tuneTable);
        int[] opponent = (int[]) readObject(opponentStats);
        loadChunk(dataPack, textTable);
        int tuneCount = tunes.length / 3;
        // Sized to cover every pack entry index up to the last tune, because clips are loaded and
        // later queued by entry index.
        SoundManager.initialize(firstTune + tuneCount);
        try {
            for (int i = 0; i < tuneCount; i++)
                SoundManager.loadClip(dataPack, firstTune + i);
        } catch (Exception e) {
        }
        // All pack reads are done at this point; newQuestion reopens the pack to read each tune's
        // bytes.
        closeStream();

        // Panels paint in the reverse order of their creation
        gaugeEffect = Panel.create(6, gaugeArt, null);
        gaugeEffect.active = true;
        Panel.create(9, playerArt, new int[] {2});
        for (int i = 0; i < 2; i++) {
            // Side 0 sits at x 24 and side 1 at x 152, both at y 206.
            players[i] = Panel.create(3, playerArt, new int[] {i, 24 + i * 128, 206});
            players[i].active = true;
        }
        // Only the opponent gets the pack's stats, which drive its answer times.
        players[1].loadStats(opponent);
        for (int i = 0; i < 2; i++) {
            // Each side's gauge hangs off a slot that hangs off its player, at x 4 and 164;
            // stats[0] tells each gauge its side.
            slots[i] = Panel.create(5, null, new int[] {0, players[i].posX, players[i].posY});
            slots[i].parent = players[i];
            gauges[i] = Panel.create(2, gaugeArt, new int[] {0, 4 + i * 160, 206});
            gauges[i].parent = slots[i];
            gauges[i].stats[0] = i;
        }
        list = Panel.create(1, listArt, new int[] {0, 0, 0});
        // Created last, so it paints first and serves as the backdrop.
        Panel.create(0, stage, new int[] {0, 0, 0}).active = true;
        for (int i = 0; i < 8; i++)
            bars[i] = new SoundManager(stage, 41 + i * 12, 196);
        cursorIcon = new SoundManager(listArt, 0, 0);
        cursorIcon.play(1);
        // Two 176 by 92 backdrops are prerendered once, from list frames 9 and 10.
        listBackdrop = Image.createImage(176, 92);
        listArt.drawFrameSimple(listBackdrop.getGraphics(), 9, 0, 0, 0);
        activeListBackdrop = Image.createImage(176, 92);
        listArt.drawFrameSimple(activeListBackdrop.getGraphics(), 10, 0, 0, 0);

        byte[] best = readRecord(bestRecord);
        // Only the first byte is read, matching the single byte endMatch writes.
        if (best != null)
            bestScore = best[0];
        showMenu();
    }

    static Sprite loadSprite(int entry) {
        Sprite sprite = new Sprite();
        sprite.load(readBytes(entry), 0);
        return sprite;
    }

    /**
     * Advances the current state by frameDelta ms, then updates and paints every panel and draws
     * the text overlays for the menu and result states.
     */
    void render() {
        switch (state) {
            case 0:
                moveCursor(0);
                // Row 0 starts a match; row 1, the exit text, stops the loop, which MenuTest shows
                // ends the MIDlet.
                if (pressed(5)) {
                    if (list.cursor == textPlay)
                        startMatch();
                    else
                        stopLoop();
                }
                break;
            case 1:
                stateTime += frameDelta;
                // Without a parsed tune the voice levels stay where they were.
                if (sequencerReady)
                    sequencer.advanceTime(stateTime);
                // A level of 0 to maxLevel maps to anims 1 to 9. For example, 800 gives 800 * 8 /
                // 1024 = 6, so anim 7 plays.
                for (int i = 0; i < 8; i++)
                    bars[i].play(barLevels + sequencer.voiceLevels[i] * 8 / maxLevel);
                // In a bonus round the cursor stops at row 1, because row 0 holds the bonus text.
                moveCursor(bonusRound ? 1 : 0);
                // A player press beats a due opponent answer in the same frame. A press on a
                // closed row is consumed but ignored, and the opponent's check below still runs.
                if (pressed(5) && (doneMask & 1 << list.cursor) == 0)
                    answer(0, list.cursor);
                else if (answerAt >= 0 && stateTime >= answerAt)
                    answer(1, players[1].chooseTarget(1000, 9000));
                break;
            case 2:
                stateTime += frameDelta;
                // The right answer stays shown for two seconds.
                if (stateTime < 2000)
                    break;
                // gauges[0].stats[1] is the winning score for both sides; the match goes on while
                // both scores stay below it.
                if (players[0].stats[24] < gauges[0].stats[1] && players[1].stats[24] < gauges[0].stats[1]) {
                    newQuestion();
                    break;
                }
                state = 3;
                stateTime = 0;
                list.active = false;
                break;
            case 3:
                stateTime += frameDelta;
                // The result shows for four seconds or until fire is pressed.
                if (stateTime > 4000 || pressed(5))
                    endMatch();
                break;
        }
        Panel.updateAll(-1);
        Panel.paintAll(-1);
        // Overlays are drawn after paintAll so they sit on top of the panels.
        if (state == 0 && bestScore >= 0)
            drawTextFor(0, getStringAt(textBest) + " " + bestScore, 88, 120, Graphics.HCENTER | Graphics.VCENTER);
        if (state == 3) {
            // Equal scores show the lose text.
            drawUpperText(0, getStringAt(players[0].stats[24] > players[1].stats[24] ? textWin : textLose), 88, 36, Graphics.HCENTER | Graphics.VCENTER);
            drawTextFor(0, players[0].stats[24] + " - " + players[1].stats[24], 88, 56, Graphics.HCENTER | Graphics.VCENTER);
        }
        SoundManager.service();
    }

    /** True once for each press of an action key. */
    static boolean pressed(int key) {
        if (!isKeyDown(key))
            return false;
        clearKey(key);
        return true;
    }

    /**
     * Steps the cursor one row per key press and keeps it between firstRow and rowCount - 1, with
     * no wrap. Keys 1 and 2 act as up and down, as 5 acts as fire.
     */
    static void moveCursor(int firstRow) {
        if (pressed(1) && list.cursor > firstRow)
            list.cursor--;
        if (pressed(2) && list.cursor < list.rowCount - 1)
            list.cursor++;
    }

    /**
     * Sets up the two menu rows and idle bars, and clears bonusRound so isBonusRound reports false
     * at the menu.
     */
    static void showMenu() {
        state = 0;
        bonusRound = false;
        list.active = true;
        list.highlighted = false;
        list.rowCount = 2;
        list.cursor = 0;
        for (int i = 0; i < 2; i++) {
            rowTexts[i] = getStringAt(textPlay + i);
            players[i].active = true;
        }
        for (int i = 0; i < 8; i++)
            bars[i].play(barsIdle);
    }

    /**
     * Shows both gauges, then starts the first question.
     */
    static void startMatch() {
        for (int i = 0; i < 2; i++)
            gauges[i].active = true;
        newQuestion();
    }

    /**
     * Draws a tune different from the last one, builds the rows around it, loads it into the
     * sequencer and sound slot 0, and schedules the opponent.
     */
    static void newQuestion() {
        int tuneCount = tunes.length / 3;
        int previous = tune;
        // previous equals tune on entry, so at least one draw is made, and draws repeat until the
        // tune differs.
        while (tune == previous)
            tune = randomRange(0, tuneCount);
        genreIndex = tunes[tune * 3];
        decadeIndex = tunes[tune * 3 + 1];
        bonusLimit = tunes[tune * 3 + 2];
        int lastPoint = gauges[0].stats[1] - 1;
        // With a winning score of 5, a side on 4 makes this a bonus round.
        bonusRound = players[0].stats[24] == lastPoint || players[1].stats[24] == lastPoint;
        rightRow = Panel.randomIndex();
        // Row 0 gets the bonus text first; outside a bonus round the loop below overwrites it with
        // a title.
        rowTexts[0] = getStringAt(textBonus);
        // Bit t marks tune t's title as used, starting with the right one, so decoys never repeat
        // it or each other. Four decoys therefore need at least five tunes in the table.
        int used = 1 << tune;
        for (int row = bonusRound ? 1 : 0; row < 5; row++) {
            int title = tune;
            if (row != rightRow) {
                while ((used & 1 << title) != 0)
                    title = randomRange(0, tuneCount);
                used |= 1 << title;
            }
            // Titles follow the texts, so tune 1 reads string firstTitle + 1 = 7.
            rowTexts[row] = getStringAt(firstTitle + title);
        }
        doneMask = 0;
        // A bonus round offers four choices, rows 1 to 4.
        openRows = bonusRound ? 4 : 5;
        stateTime = 0;
        textScroll = 0;
        focusRow = -1;
        list.rowCount = 5;
        list.cursor = bonusRound ? 1 : 0;
        list.highlighted = false;
        // The pack is reopened because the constructor closed it. The tune's raw bytes feed the
        // sequencer, whose parse returns 0 on success.
        openResource(dataPack);
        sequencerReady = sequencer.parse(readBytes(firstTune + tune)) == 0;
        closeStream();
        // Slot 0 holds the playing tune; answer stops it on a right pick.
        SoundManager.queueLoad(0, firstTune + tune, 0);
        SoundManager.queuePlay(0, firstTune + tune, 1, 100, 0);
        // stateTime is already 0 here, so answerAt comes out equal to the opponent's limit.
        computeOpponent();
        state = 1;
    }

    /**
     * Turns the opponent's answer time, computed from the player's score, into an absolute
     * stateTime; a negative limit means it does not know. It runs for each question and again
     * after each wrong pick, so with fewer rows open the opponent may come to know.
     */
    static void computeOpponent() {
        players[1].computeAnswerTime(players[0].stats[24], false);
        answerAt = players[1].limit < 0 ? -1 : stateTime + players[1].limit;
    }

    /** A side picks a row: the right one scores and ends the question, a wrong one is closed for both. */
    static void answer(int side, int row) {
        players[side].stats[27] = 16;
        if (row == rightRow) {
            players[side].stats[24]++;
            // Stopping slot 0 ends the tune, and the bars drop to the lowest level anim.
            SoundManager.queueStop(0);
            for (int i = 0; i < 8; i++)
                bars[i].play(barLevels);
            focusRow = row;
            list.highlighted = true;
            // stateTime restarts so state 2 can time its two-second pause.
            stateTime = 0;
            state = 2;
            return;
        }
        doneMask |= 1 << row;
        openRows--;
        rowTexts[row] = "";
        // The new answer time counts from the current stateTime, not from the start of the
        // question.
        computeOpponent();
    }

    /**
     * Saves the player's score only when it beats the best, as one byte, so a lower score leaves
     * the record as it was. It then resets both players and gauges and returns to the menu.
     */
    static void endMatch() {
        int score = players[0].stats[24];
        // Since bestScore starts at -1, any score of 0 or more beats an empty record.
        if (score > bestScore) {
            bestScore = score;
            writeRecord(bestRecord, new byte[] {(byte) score});
        }
        for (int i = 0; i < 2; i++) {
            players[i].reset();
            players[i].resetEffects();
            gauges[i].reset();
        }
        showMenu();
    }

    static boolean isBonusRound() {
        return bonusRound;
    }

    /** Draws a text with the font (the game ships one, textFont) at an anchor of Graphics. */
    static void drawTextFor(int font, String text, int x, int y, int anchor) {
        // The font argument is not read; every caller draws with textFont.
        textFont.drawText(graphics, text, x, y, anchor);
    }

    static void drawTextAt(int font, String text, int x, int y, int anchor) {
        drawTextFor(font, text, x, y, anchor);
    }

    /**
     * Uppercases with the default locale before drawing; render uses it for the win or lose title.
     */
    static void drawUpperText(int font, String text, int x, int y, int anchor) {
        drawTextFor(font, text.toUpperCase(), x, y, anchor);
    }

    /** A gauge's number over its top at x, y, in the gauge's colour; centred on the gauge or from its left. */
    static void drawDigits(int x, int y, int value, int colour, boolean centred) {
        // Colour 0 selects 0xa0c0ff, and any other value selects 0xffb0a0.
        setColor(colour == 0 ? 0xa0c0ff : 0xffb0a0);
        // Centred digits anchor their centre at x + 4, other digits their left edge at x, with
        // their bottom one pixel above y.
        drawText(String.valueOf(value), centred ? x + 4 : x, y - 1, centred ? Graphics.HCENTER | Graphics.BOTTOM : Graphics.LEFT | Graphics.BOTTOM);
    }

    /** Cuts a text to a width, ending it with ".." when asked; textTruncated tells whether it was cut. */
    static String truncateText(Sprite font, String text, int width, boolean ellipsis) {
        // Set on every call, so it only describes the latest text.
        textTruncated = font.measureText(text) > width;
        if (!textTruncated)
            return text;
        String end = ellipsis ? ".." : "";
        int length = text.length();
        // Drops characters from the end until the prefix plus the ending fits. DataTest's width of
        // 117 turns the longest title into "Twinkle Twinkle Li..". At length 0 the ending alone is
        // returned, even if it is wider than the width.
        while (length > 0 && font.measureText(text.substring(0, length) + end) > width)
            length--;
        return text.substring(0, length) + end;
    }
}
