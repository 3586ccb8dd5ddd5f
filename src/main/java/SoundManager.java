/*
 * Combines two jobs. Each instance steps a sprite animation sequence frame by frame and draws it.
 * The static side drives MIDP media Players over a fixed number of sound channels. Callers enqueue
 * load, play, stop and close commands into a small ring per channel. processCommands, run either
 * by a worker thread or from service on the caller's thread, drains each ring in order and applies
 * the commands to that channel's Player. Clip bytes and their format indexes are stored per slot
 * by setClip or loadClip. initialize must run first, since it creates the static arrays that
 * release later drops.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements Runnable
{
    SoundManager()
    {
        reset();
    }

    SoundManager(Sprite sprite, int x, int y)
    {
        reset();
        this.x = x;
        this.y = y;
        setSprite(sprite);
    }

    private void reset()
    {
        x = 0;
        y = 0;
        seqIndex = -1;
        frame = 0;
        sprite = null;
        transform = 0;
        tick = 0;
        repeatsLeft = 1;
        stopped = true;
    }

    final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    final void setSprite(Sprite sprite)
    {
        this.sprite = sprite;
        startSequence(-1, -1);
    }

    final void play(int seqIndex)
    {
        startSequence(seqIndex, -1);
    }

    /**
     * Restarting the sequence that is already running does nothing, so play can be called
     * repeatedly without resetting it. repeats counts passes: 1 gives repeatsLeft 0, which stops
     * after one pass, and 3 gives 2 further passes. -1, which play passes, gives -2, and any
     * negative value loops forever because advance only decrements positive counts.
     */
    final void startSequence(int seqIndex, int repeats)
    {
        if(!stopped && seqIndex == this.seqIndex)
            return;
        this.seqIndex = seqIndex;
        seekTo(0);
        repeatsLeft = repeats - 1;

        stopped = false;
    }

    /**
     * Wraps a frame past the end by subtracting the sequence length. With 5 frames, 12 becomes 7
     * and then 2, while a value equal to the length is kept. It also clears the tick carry, and
     * returns -1 when there is no sequence.
     */
    final int seekTo(int frame)
    {
        if(seqIndex < 0)
            return -1;
        int lim = getTrackLength();
        while(frame > lim) 
        {
            frame -= lim;
        }
        this.frame = frame;
        tick = 0;
        return frame;
    }

	/**
	 * Maps an input code 0..7 onto the value passed to drawFrameFlipped, swapping 1 with 2, 4 with
	 * 5 and 6 with 7. Codes outside 0..7 leave transform unchanged.
	 */
	final void setTransform(int type)
	{
		switch(type) {
		case 0:
			transform = 0;
			break;
		case 1:
			transform = 2;
			break;
		case 2:
			transform = 1;
			break;
		case 3:
			transform = 3;
			break;
		case 4:
			transform = 5;
			break;
		case 5:
			transform = 4;
			break;
		case 6:
			transform = 7;
			break;
		case 7:
			transform = 6;
			break;
		}
	}
	
    final int getLength()
    {
        return sprite.animLengths.length;
    }

    final int getTrackLength()
    {
    if(seqIndex >= 0)
        {
        return sprite.getAnimLength(seqIndex);
        }
        else
        {
            return -1;
        }
    }

    /**
     * The sprite gives frame time in animation ticks, and multiplying by tickMs converts it to
     * milliseconds. For example, 3 ticks at 50 ms each is 150 ms.
     */
    int getFrameDuration()
    {
     if(seqIndex >= 0)
     {
        return sprite.getAFrameTime(seqIndex, frame) *tickMs;
     } else       
     {
        return 0;
     }
     
    }

    /**
     * A negative repeatsLeft means endless looping, so this never reports finished in that case.
     * With no sequence it always reports finished.
     */
    final boolean isFinished()
    {
        if(seqIndex < 0)
            return true;
        if(repeatsLeft < 0)
            return false;
        return stopped;
    }

    final void render()
    {
        if(seqIndex < 0)
            return;
        sprite.drawFrameFlipped(GameCanvas.graphics, seqIndex, frame, x, y, transform, 0, 0);
    }

    /**
     * tick carries leftover milliseconds between calls. The loop consumes as many whole frame
     * durations as tick holds, so a long delta can skip several frames in one call. On the last
     * frame it either stops or wraps to frame 0.
     */
    final void advance(int deltaTime)
    {
        if(stopped || seqIndex < 0)
            return;
        tick += deltaTime;
        for(int frameDur = getFrameDuration(); tick >= frameDur; frameDur = getFrameDuration())
        {
            tick -= frameDur;
            if(frame < sprite.getAnimLength(seqIndex) - 1)
            {
                frame++;
                continue;
            }
            // When stopping, the last frame stays shown and the leftover tick is kept.
            if(repeatsLeft == 0)
            {
                stopped = true;
                break;
            }
            if(repeatsLeft > 0)
                repeatsLeft--;
            frame = 0;
        }

    }
    
    /**
     * Reduces any int to 0..6, the slot range of a channel's ring. For example, 9 gives 2 and -1
     * gives 6.
     */
    private static int wrapIndex(int i)
    {
        for(; i >= 7; i -= 7);
        for(; i < 0; i += 7);
        return i;
    }

    /**
     * Each channel owns 7 slots of 5 ints: type, clip, priority, level and loop count. Channel 2
     * slot 3 therefore starts at 2*35 + 3*5 = 85.
     */
    private static int cellIndex(int i, int j)
    {
        return i * 7 * 5 + j * 5;
    }

    /**
     * Reads field j of the command at the head of channel i's ring, which is the command
     * processCommands is executing.
     */
    private static int getCommandField(int i, int j)
    {
        return 
        	commands[cellIndex(i, commandHead[i]) + j];
    }

    /**
     * Appends a command of type j at the tail of channel i's ring. It is synchronized with
     * processCommands, so the worker thread never sees a half-written slot.
     */
    private static synchronized void enqueueCommand(int i, int j, int k, int l, int i1, int j1)
    {
        if(!initialized)
            return;
        
        int k1 = commandHead[i];
        int l1 = commandCount[i];
        int i2 = wrapIndex(k1 + l1);
        // Before appending, earlier queued commands of the same type are cancelled by setting
        // their type to 0, which processCommands pops without acting on. Load and play entries are
        // cancelled only when their priority field is at least the new one's, so a queued entry
        // with a smaller value survives.
        for(int j2 = 0; j2 < l1; j2++)
        {
            int k2 = cellIndex(i, wrapIndex((i2 - j2) - 1));
            if(commands[k2 + 0] != j)
                continue;
            if(j == 3 || j == 1)
            {
                if(commands[k2 + 2] >= l)
                    commands[k2 + 0] = 0;
                continue;
            } 
            commands[k2 + 0] = 0;
        }

        int l2 = cellIndex(i, i2);
        commands[l2 + 0] = j;
        commands[l2 + 1] = k;
        commands[l2 + 2] = l;
        commands[l2 + 3] = i1;
        commands[l2 + 4] = j1;
        commandCount[i]++;
    }

    private static void enqueueSimple(int i, int j)
    {
        enqueueCommand(i, j, -1, -1, -1, -1);
    }

    /**
     * Runs after each head command is handled, whatever its outcome, and moves the head forward
     * with wraparound.
     */
    private static void popCommand(int i)
    {
        commandHead[i] = wrapIndex(commandHead[i] + 1);
        commandCount[i]--;
    }

    /**
     * i is the number of clip slots, while per-channel arrays are sized by
     * GameConfig.soundChannels. Every channel starts with no clip (-1), an empty ring and state 0,
     * meaning no player.
     */
    static void initialize(int i)
    {
        if(!GameConfig.soundEnabled)
            return;
        
        SoundManager.players = new Player[maxChannels];
        
        if(GameConfig.preloadSounds)
        {
            SoundManager.preloadedPlayers = new Player[i];
        }

        
        SoundManager.loadedClip = new int[maxChannels];
        SoundManager.priority = new int[maxChannels];
        SoundManager.states = new int[maxChannels];
        SoundManager.levels = new int[maxChannels];
        SoundManager.loopCounts = new int[maxChannels];
        SoundManager.commands = new int[maxChannels * 7 * 5];
        SoundManager.commandHead = new int[maxChannels];
        SoundManager.commandCount = new int[maxChannels];
        for(int j = 0; j < maxChannels; j++)
        {
            SoundManager.loadedClip[j] = -1;
            SoundManager.commandHead[j] = 0;
            SoundManager.commandCount[j] = 0;
        }

        slotCount = i;
        SoundManager.clipData = new byte[slotCount][];
        SoundManager.clipFormats = new int[slotCount];
        
        if(GameConfig.timeSoundsByClock)
        {
            SoundManager.clipDurations = new int[slotCount];
            SoundManager.startTimes = new long[maxChannels];
        }
        
        SoundManager.masterVolume = 100;
        SoundManager.initialized = true;
        
        // In thread mode the worker is an instance whose run drains the queues until release
        // clears worker.
        if(GameConfig.soundThread)
        {
            SoundManager.workerTask = new SoundManager();
            SoundManager.worker = new Thread(workerTask);
            SoundManager.worker.start();
        }
    }

    /**
     * flushCommands first queues a stop on every channel. Then every player is closed directly and
     * the static arrays are dropped. Clearing worker ends the worker loop after its current pass.
     */
    static void release() throws MediaException
    {
        if(!GameConfig.soundEnabled)
            return;
        flushCommands();
        
        for(int i = 0; i < maxChannels; i++)
        {
            closePlayer(i);
        }

        SoundManager.players = null;
        SoundManager.initialized = false;
        for(int i = 0; i < slotCount; i++)
        {
            SoundManager.clipData[i] = null;
        }

        SoundManager.clipData = null;
        SoundManager.clipFormats = null;
        
        if(GameConfig.timeSoundsByClock)
        {
            SoundManager.clipDurations = null;
            SoundManager.startTimes = null;
        }
        
        if(GameConfig.preloadSounds)
        {
            for(int i = 0; i < slotCount; i++)
            {
                SoundManager.preloadedPlayers[i] = null;
            }

        }
        
        SoundManager.loadedClip = null;
        SoundManager.priority = null;
        SoundManager.states = null;
        SoundManager.levels = null;
        SoundManager.loopCounts = null;
        SoundManager.worker = null;
        SoundManager.commands = null;
        SoundManager.commandHead = null;
        SoundManager.commandCount = null;
        GameCanvas.collectGarbageIfNeeded();
    }

    static void loadClip(String s, int i) throws IOException, MediaException
    {
        loadClipChecked(s, i, true);
    }

    private static void loadClipChecked(String s, int i, boolean flag) throws IOException, MediaException
    {
        if(!GameConfig.soundEnabled)
            return;
        if(!SoundManager.initialized)
            return;
        if(i < 0)
            return;
        GameCanvas.openResource(s);
        byte abyte0[] = GameCanvas.readBytes(i);
        setClipData(abyte0, GameCanvas.currentByte, i, flag);
    }

    static void setClip(byte abyte0[], int i, int j) throws IOException, MediaException
    {
        setClipData(abyte0, i, j, true);
    }

    /**
     * Stores the clip bytes and a format index for slot j. The index goes through
     * GameCanvas.getString to give the content type argument of Manager.createPlayer. With
     * preloading, a Player is built here and optionally realized and prefetched, so playback can
     * skip that work.
     */
    private static void setClipData(byte abyte0[], int i, int j, boolean flag) throws IOException, MediaException
    {
        if(!GameConfig.soundEnabled)
            return;
        if(!SoundManager.initialized)
            return;
        SoundManager.clipData[j] = abyte0;
        SoundManager.clipFormats[j] = i;
        if(GameConfig.preloadSounds && flag)
        {
            SoundManager.preloadedPlayers[j] = Manager.createPlayer(new ByteArrayInputStream(SoundManager.clipData[j]), GameCanvas.getString(SoundManager.clipFormats[j]));
            if(GameConfig.realizeOnPreload)
            {
                SoundManager.preloadedPlayers[j].realize();
                if(GameConfig.prefetchOnPreload)
                {
                    SoundManager.preloadedPlayers[j].prefetch();
                    
                }

            }
        }

    }

    static void unloadClip(int i)
    {
        if(!GameConfig.soundEnabled)
            return;
        if(!SoundManager.initialized)
            return;
        if(i < 0)
            return;
        SoundManager.clipData[i] = null;
        if(GameConfig.preloadSounds)
            SoundManager.preloadedPlayers[i] = null;
        GameCanvas.collectGarbageIfNeeded();
    }

    static final void queueClose(int i)
    {
        if(!GameConfig.soundEnabled)
            return;
        enqueueCommand(i, 2, -1, -1, -1, -1);
    }

    /**
     * Stores the clip in field 1 and the priority in field 2, which loadPlayer reads back.
     */
    static void queueLoad(int i, int j, int k)
    {
        if(!GameConfig.soundEnabled)
            return;
        if(j < 0)
            return;
        enqueueCommand(i, 1, j, k, -1, -1);
    }

    /**
     * Arguments arrive as (channel, clip, loops, level, priority) and are stored as clip,
     * priority, level, loops. A negative clip or a level of 0 queues nothing, and loops of 0 means
     * endless play in startPlayer.
     */
    static void queuePlay(int i, int j, int k, int l, int i1)
    {
        if(!GameConfig.soundEnabled)
            return;
        if(j < 0 || l == 0)
            return;
        enqueueCommand(i, 3, j, i1, l, k);
    }

    static final void queueStop(int i)
    {
        if(!GameConfig.soundEnabled)
            return;
        enqueueSimple(i, 4);
    }

    /**
     * Executes the head command's clip and priority fields. If the channel already holds that clip
     * in any open state, its player is reused. Otherwise the old player is closed and a new one
     * comes from preloadedPlayers or from the stored bytes, leaving state 1.
     */
    private static void loadPlayer(int i) throws IOException, MediaException
    {
        if(!GameConfig.soundEnabled)
            return;
        int j = getCommandField(i, 1);
        int k = getCommandField(i, 2);
        // A playing channel is not replaced by a command whose priority value is larger than the
        // value it started with, so smaller values take precedence.
        if(SoundManager.states[i] == 2 && SoundManager.priority[i] < k)
            return;
        if(SoundManager.loadedClip[i] == j && SoundManager.states[i] != 0)
            return;
        closePlayer(i);
        if(GameConfig.preloadSounds)
        {
            SoundManager.players[i] = SoundManager.preloadedPlayers[j];
            if(SoundManager.players[i] == null)
                SoundManager.players[i] = Manager.createPlayer(new ByteArrayInputStream(SoundManager.clipData[j]), GameCanvas.getString(SoundManager.clipFormats[j]));
        } else
        {
            SoundManager.players[i] = Manager.createPlayer(new ByteArrayInputStream(SoundManager.clipData[j]), GameCanvas.getString(SoundManager.clipFormats[j]));
        }
        if(SoundManager.players[i] == null)
            return;
        // Each step is skipped when its OnPreload flag is set, which are the flags under which
        // setClipData performs that step for preloaded players.
        if(!GameConfig.realizeOnPreload)
            SoundManager.players[i].realize();
        if(!GameConfig.prefetchOnPreload)
        {
            SoundManager.players[i].prefetch();
            
        }
        SoundManager.states[i] = 1;
        SoundManager.loadedClip[i] = j;
    }

    /**
     * loadPlayer runs first and may refuse or fail. Playback starts only when the channel ends in
     * state 1 with a player.
     */
    private static void startPlayer(int i) throws IOException, MediaException
    {
    if(!GameConfig.soundEnabled)
            return;
        loadPlayer(i);
        if(SoundManager.states[i] != 1 || SoundManager.players[i] == null)
            return;
        int j = getCommandField(i, 1);
        int k = getCommandField(i, 2);
        int l = getCommandField(i, 4);
        int i1 = getCommandField(i, 3);
        // A loop count of 0 becomes -1, the Player value for endless looping. It is set before
        // start because a started Player rejects setLoopCount.
        if(l == 0)
            SoundManager.players[i].setLoopCount(-1);
        else
            SoundManager.players[i].setLoopCount(l);
        VolumeControl volumecontrol = (VolumeControl) SoundManager.players[i].getControl("VolumeControl");
        // The volume is the level times masterVolume over 100. A level of 80 with master 50 gives
        // 80*50*100/10000 = 40.
        volumecontrol.setLevel(i1 * SoundManager.masterVolume * 100 / 10000);
        if(GameConfig.rewindOnStart)
            SoundManager.players[i].setMediaTime(0L);
        SoundManager.players[i].start();
        SoundManager.states[i] = 2;
        SoundManager.levels[i] = i1;
        SoundManager.loopCounts[i] = l;
        SoundManager.priority[i] = k;
        SoundManager.loadedClip[i] = j;
        
        // The start time and the clip's duration in milliseconds (getDuration reports
        // microseconds) feed the clock-based end check in isPlaying.
        if(GameConfig.timeSoundsByClock)
        {
            SoundManager.startTimes[i] = System.currentTimeMillis();
            SoundManager.clipDurations[j] = (int)(SoundManager.players[i].getDuration() / 1000L);
        }
    }

    /**
     * Reapplies each open player's stored level with the new master value, and any exception is
     * swallowed.
     */
    static void setMasterVolume(int i)
    {
      if(!GameConfig.soundEnabled)
            return;
        if(!SoundManager.initialized)
            return;
        SoundManager.masterVolume = i;
        try
        {
            for(int j = 0; j < maxChannels; j++)
                if(SoundManager.players[j] != null)
                {
                    VolumeControl volumecontrol = (VolumeControl) SoundManager.players[j].getControl("VolumeControl");
               
                    if(SoundManager.players[j] != null)
                        volumecontrol.setLevel(SoundManager.levels[j] * SoundManager.masterVolume * 100 / 10000);
                }

        }
        catch(Exception exception) { }
    }

    /**
     * Leaves state 1 so a later play can reuse the same player, unless closeOnStop closes it and
     * sets state 0.
     */
    private static void stopPlayer(int i) throws MediaException
    {
        if(SoundManager.players[i] == null)
            return;
        SoundManager.players[i].stop();
        SoundManager.states[i] = 1;
        if(GameConfig.closeOnStop)
            closePlayer(i);
        
        if(GameConfig.timeSoundsByClock)
            SoundManager.startTimes[i] = 0L;
    }

    /**
     * Only a playing channel (state 2) pauses, moving to state 3, and resumePlayer acts only on
     * state 3.
     */
    private static void pausePlayer(int i) throws MediaException
    {
        if(SoundManager.states[i] != 2)
            return;
        if(SoundManager.players[i] == null)
        {
            return;
        } else
        {
            SoundManager.players[i].stop();
            SoundManager.states[i] = 3;
            return;
        }
    }

    private static void resumePlayer(int i) throws MediaException
    {
        if(SoundManager.states[i] != 3)
            return;
        if(SoundManager.players[i] == null)
        {
            return;
        } else
        {
            SoundManager.players[i].start();
            SoundManager.states[i] = 2;
            return;
        }
    }

    /**
     * Without a worker thread, queued commands run only here, so this must be called regularly for
     * them to take effect.
     */
    static void service()
    {
    if(GameConfig.soundThread)
    {
        	if(SoundManager.worker != null && !SoundManager.worker.isAlive())
        		SoundManager.worker.start();
        } else
        {
            processCommands();
        }
    }

    /**
     * Drains every channel's ring in order. Exceptions from a command are swallowed and the
     * command is still popped, so one failing clip cannot block the queue.
     */
    private static synchronized void processCommands()
    {
        if(!GameConfig.soundEnabled)
            return;
        if(!SoundManager.initialized)
            return;
        for(int i = 0; i < maxChannels; i++)
        {
            // A channel recorded as playing is rechecked before its commands run. If playback has
            // ended it drops to state 1, so loadPlayer's priority guard no longer protects a
            // finished sound.
            if(SoundManager.commandCount[i] > 0 && SoundManager.states[i] == 2)
            {
                boolean flag = false;
                try
                {
                    flag = isPlaying(i);
                }
                catch(Exception exception2) { }
                if(!flag)
                    SoundManager.states[i] = 1;
            }
            while(SoundManager.commandCount[i] > 0)
            {
                try
                {
                    int j;
                    switch(j = getCommandField(i, 0))
                    {
                    case 1:
                        loadPlayer(i);
                        break;

                    case 3:
                        startPlayer(i);
                        break;

                    case 2:
                        closePlayer(i);
                        break;

                    case 4:
                        stopPlayer(i);
                        break;

                    case 5:
                        pausePlayer(i);
                        break;

                    case 6:
                        resumePlayer(i);
                        break;
                    }
                }
                catch(Exception exception1) { }
                popCommand(i);
            }
        }

    }

    /**
     * Polls the queues once per game frame, so at 20 frames per second it sleeps 50 ms between
     * passes.
     */
    public final void run()
    {
        while(SoundManager.worker != null) 
            {
            processCommands();
            try
            {
                Thread.sleep(1000 / (GameConfig.framesPerSecond));
            } catch(Exception exception) { }
            }
    }

    protected static boolean isPlaying(int i)
    {
        if(!GameConfig.soundEnabled)
            return false;
         if(!SoundManager.initialized)
            return false;
        if(SoundManager.players[i] == null)
            return false;
        // Clock mode judges playback from elapsed wall time instead of Player state. A 2000 ms
        // clip with 3 loops ends after 6000 ms, and a loop count of 0 never ends by time.
        if(GameConfig.timeSoundsByClock)
        {
            int j;
            if((j = getLoadedClip(i)) < 0)
                return false;
            long dt = System.currentTimeMillis() - SoundManager.startTimes[i];
            if(SoundManager.loopCounts[i] != 0 && dt > SoundManager.clipDurations[j] * SoundManager.loopCounts[i])
                return false;
        } else if(SoundManager.players[i].getState() != Player.STARTED)
        {
            return false;
        }
        return true;
    }

    private static void closePlayer(int i) throws MediaException
    {
      if(!GameConfig.soundEnabled)
            return;
        if(!SoundManager.initialized)
            return;
        if(SoundManager.players[i] != null)
        {
            SoundManager.players[i].stop();
            // deallocate is skipped when prefetchOnPreload keeps resources. A player that came
            // from preloadedPlayers is not closed, so that slot can reuse it later, and the state
            // returns to 0 either way.
            if(!GameConfig.prefetchOnPreload)
                SoundManager.players[i].deallocate();
            int j;
            if(!GameConfig.preloadSounds || (j = SoundManager.loadedClip[i]) < 0 || SoundManager.preloadedPlayers[j] == null)
                SoundManager.players[i].close();
            SoundManager.players[i] = null;
            GameCanvas.collectGarbageIfNeeded();
        }
        SoundManager.states[i] = 0;
    }

    /**
     * Queues a stop on every channel. Without a worker thread they run at once through service.
     */
    static void flushCommands()
    {
        for(int i = 0; i < maxChannels; i++)
            queueStop(i);

        if(!GameConfig.soundThread)
            service();
    }

    static int getLoadedClip(int i)
    {
        if(!SoundManager.initialized)
            return -1;
        if(SoundManager.loadedClip != null)
            return SoundManager.loadedClip[i];
        else
            return -1;
    }

    /**
     * Any failure, including a channel without a player, yields -1.
     */
    static long getMediaTime(int i)
    {
        if(!SoundManager.initialized)
            return -1L;
        try
        {
            long l = SoundManager.players[i].getMediaTime();
            return l;
        }
        catch(Exception exception)
        {
            return -1L;
        }
    }

    static long setMediaTime(int i, long newPlayerTime)
    {
        if(!SoundManager.initialized)
            return -1L;
        try
        {
            long l = SoundManager.players[i].setMediaTime(newPlayerTime);
            return l;
        }
        catch(Exception exception)
        {
            return -1L;
        }
    }

    int x;

    int y;

    int seqIndex;

    int frame;

    Sprite sprite;

    int transform;

    /**
     * Milliseconds accumulated toward the current frame's duration.
     */
    public int tick;

    private int repeatsLeft;

    private boolean stopped;

    /**
     * Milliseconds per animation tick, fixed when the class loads.
     */
    private static int tickMs = 1000 / GameConfig.animTicksPerSecond;

    private static final int maxChannels = GameConfig.soundChannels;

    static int masterVolume;

    static int slotCount;

    private static boolean initialized;

    private static byte clipData[][];

    private static int clipFormats[];

    private static int clipDurations[];

    private static Player players[];

    private static Player preloadedPlayers[];

    private static long startTimes[];

    private static int loadedClip[];

    /**
     * The priority value of what each channel is playing, which loadPlayer compares new commands
     * against.
     */
    private static int priority[];

    /**
     * Per-channel state: 0 means no player, 1 loaded or stopped, 2 playing, 3 paused.
     */
    private static int states[];

    private static int levels[];

    private static int loopCounts[];

    private static Thread worker;

    private static SoundManager workerTask;

    /**
     * Ring storage for all channels, laid out as at cellIndex. commandHead holds each ring's
     * oldest slot and commandCount its entries, cancelled ones included.
     */
    private static int commands[];

    private static int commandHead[];

    private static int commandCount[];

}
