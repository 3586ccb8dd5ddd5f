/**
 * Turns a Standard MIDI File into activity levels for a fixed number of voices. parse checks the
 * MThd header, copies each MTrk chunk into tracks and rewinds onto the first track. advanceTime
 * then steps that track's events up to a time in milliseconds: every level decays with elapsed
 * time, rises on note-on and drops on note-off. Notes on the channels selected by channelMask are
 * spread evenly over voiceCount slots. parse must succeed before advanceTime, because only parse
 * sets up data and tracks.
 */
public final class MidiSequencer
{

	/**
	 * A note-on raises a level by its velocity shifted left by attackShift, capped at maxLevel.
	 * Elapsed milliseconds shifted left by decayShift lower every level, and each note-off takes
	 * off decayStep.
	 */
	public MidiSequencer(int voiceCount, int maxLevel, int attackShift, int decayShift, int decayStep)
	{
		this.voiceLevels = new int[voiceCount];
        this.voiceCount= voiceCount;
        this.maxLevel = maxLevel;
        this.attackShift = attackShift;
        this.decayShift = decayShift;
        this.decayStep = decayStep;
    }

    private int peekByte()
    {
        return data[pos] & 0xff;
    }

    private int readByte()
    {
        return data[pos++] & 0xff;
    }

    private int readShort()
    {
        int value = (data[pos + 0] & 0xff) << 8 | (data[pos + 1] & 0xff) << 0;
        pos += 2;
        return value;
    }

    private int readInt()
    {
    int value = (data[pos + 0] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff) << 0;
    pos += 4;
        return value;
    }

    private int readInt24()
    {
    	int value = (data[pos + 0] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 0;
    	pos += 3;
        return value;
    }
    /**
     * Reads a MIDI variable-length quantity. Each byte with bit 7 set adds seven bits and
     * continues, and the first byte without it ends the value. For 0x81 0x00 the loop takes 1,
     * then the final byte gives (1<<7)+0 = 128.
     */
    private int readVarLength()
    {
        byte b;
        int result;
        for(result = 0; ((b = data[pos++]) & 0x80) == 128; result = (result << 7) + (b & 0x7f));
        result = (result << 7) + (b & 0x7f);
        return result;
    }

    /**
     * Returns 1 for a bad or short header, 2 for a bad or truncated track chunk, 3 for bytes left
     * after the last chunk, and 0 on success. It reads through the shared data/pos cursor before
     * pointing that cursor at the first track.
     */
    public final int parse(byte[] bytes)
    {
        pos = 0;
        data = bytes;
        if(pos + 16 > bytes.length)
            return 1;
        for(int i = 0; i < headerMagic.length; i++)
            if(headerMagic[i] != readByte())
                return 1;

        int length;
        if((length = readInt()) != 6)
            return 1;
        int format = readShort();
        trackCount = readShort();
        division = readShort();
        tracks = new byte[trackCount][];
        for(int i = 0; i < trackCount; i++)
        {
            if(pos + 8 > bytes.length)
                return 2;
            for(int i1 = 0; i1 < trackMagic.length; i1++)
                if(trackMagic[i1] != readByte())
                    return 2;

            int len = readInt();
            if(pos + len > bytes.length)
                return 2;
            tracks[i] = new byte[len];
            System.arraycopy(bytes, pos, tracks[i], 0, len);
            pos += len;
        }

        if(pos < bytes.length)
            return 3;
        // From here on the cursor walks tracks[0] alone, because rewind points data at it.
        data = null;
        rewind();
        return 0;
    }

    public final void rewind()
    {
        pos = 0;
        data = tracks[0];
        currentTime = 0L;
        eventTime = 0L;
    }
    /**
     * Advance sequence.
     *
     * @return error code
     */
    public final int advanceTime(long time)
    {
        // delta is the wall time since the previous call. With decayShift 2, 10 ms since the last
        // call and a level of 100, the level becomes 100 - 40 = 60, never below zero.
        long delta;
        delta = (time - currentTime);

        currentTime = time;

        for (int i = 0; i < voiceLevels.length; i++) {
            voiceLevels[i] -= (delta << decayShift);
            if(voiceLevels[i] < 0)
                voiceLevels[i] = 0;
        }

        if(pos < data.length)
            do
            {
                int eventStartPos = pos;
                long eventTimeStamp = ticksToMillis(readVarLength());
                // An event that is not yet due is left unread. The cursor returns to its delta
                // bytes so the next call reads them again.
                if(currentTime < eventTime + eventTimeStamp)
                {
                    pos = eventStartPos;
                    break;
                }
                eventTime += eventTimeStamp;
                // A byte with bit 7 set is a new status. Otherwise the previous status is reused
                // (running status), and this byte is already the first data byte.
                if((peekByte() & 0x80) == 128)
                    runningStatus =readByte() & 0xff;
                int channel = runningStatus & 0xf;
                switch(runningStatus & 0xf0)
                {
                case 128:
                    int offNote = readByte();
                    int offVelocity = readByte();
                    if ((channelMask & 1 << channel) != 0) {
                        // Notes 0..127 spread evenly over the voices. With 8 voices, note 60 gives
                        // 60*8/128 = 3.
                        int v = (offNote * voiceCount)/128;
                        voiceLevels[v] -= decayStep;
                        if (voiceLevels[v] < 0)
                            voiceLevels[v] = 0;
                    }
                    break;

                case 144:
                    int onNote = readByte();
                    int onVelocity = readByte();
                    // A note-on with velocity 0 counts as a note-off. The attack step below then
                    // adds nothing for it.
                    if (onVelocity == 0 && (channelMask & 1 << channel) != 0) {
                        int v = (onNote * voiceCount)/128;
                        voiceLevels[v] -= decayStep;
                        if (voiceLevels[v] < 0)
                            voiceLevels[v] = 0;
                    }

                    if ((channelMask & 1 << channel) != 0) {
                        int v = (onNote * voiceCount)/128;
                        voiceLevels[v] += onVelocity << attackShift;
                        if (voiceLevels[v] > maxLevel)
                            voiceLevels[v] = maxLevel;
                    }
                    break;

                // Other channel messages are skipped by their fixed data byte counts: two for
                // aftertouch, controller and pitch bend, one for program change and channel
                // pressure.
                case 160:
                    readByte();
                    readByte();
                    break;

                case 176:
                    readByte();
                    readByte();
                    break;

                case 192:
                    readByte();
                    break;

                case 208:
                    readByte();
                    break;

                case 224:
                    readByte();
                    readByte();
                    break;

                case 240:
                    switch(runningStatus)
                    {
                    case 0xf0:
                    case 0xf7:
                        int sysExLength = readVarLength();
                        pos += sysExLength;
                        break;
                    case 255:
                    	metaType = readByte();
                        int len = readByte();
                        switch (metaType) {
                        case 0x51: // set tempo
                        	// The tempo meta event holds three bytes of microseconds per quarter
                        	// note. ticksToMillis uses it for all later deltas, and continue jumps
                        	// straight to the loop condition.
                        	microsPerQuarter = readInt24();
                        	continue;
                        default:
                        	pos += len;

                        }
    
                        break;
                    }
                    break;

                default:
                    System.out.println("\t!!! ERROR - Unsupported m_event");
                    break;
                }
            } while(pos < data.length);
        return 0;
    }

    /**
     * Division is ticks per quarter note. At 500000 microseconds per quarter and division 480, 480
     * ticks give 480*500000/480000 = 500 ms.
     */
    private long ticksToMillis(long delta)
    {
        return delta * microsPerQuarter / (1000L * division);
    }

    
        private static final byte[] headerMagic = "MThd".getBytes();
    private static final byte[] trackMagic = "MTrk".getBytes();
    private byte tracks[][];
    private byte data[];
    private int pos;
    /**
     * Bit n enables channel n, so the default 0x0f covers channels 0 to 3.
     */
    public int channelMask = 0x0f;
    public int voiceCount;
	private int maxLevel;
	private int attackShift, decayShift;
    public int[] voiceLevels;
    private int decayStep;
    private int trackCount;
    private int division;
    private int microsPerQuarter = 500000;
    public long currentTime = 0L;
    private long eventTime = 0L;
    private int runningStatus = 0;
    private int metaType=0;

}
