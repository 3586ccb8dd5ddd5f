/*
 * Runs a MIDP game on a full-screen canvas. A thread, or a chain of callSerially calls, requests
 * repaints at a fixed frame rate. Each paint takes a snapshot of key input and timing, then calls
 * the subclass's render, and the static drawing helpers that render uses share one current
 * Graphics. The same class also holds fixed-point math with table-driven sine and scale lookups,
 * an index sorter, a reader for chunked resource packs whose entries may be LZMA-compressed,
 * string tables and record-store saves. Nearly all state is static, and every pack read shares one
 * open stream whose position is counted by hand, so start must run before key events arrive in
 * counter mode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends Canvas implements Runnable {

	/**
	 * Target of every static drawing helper; renderFrame points it at the back buffer or the
	 * screen just before render, so the helpers only work during render.
	 */
	public static Graphics graphics = null;
	static boolean paused;
	/**
	 * -1 means stopped (set by the constructor, stopLoop and any exception in run or render) and 0
	 * means running; start launches the thread only from the stopped state.
	 */
	static int loopState;
	static long frameTime;
	static long lastTimer;
	static boolean needsRedraw;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	static javax.microedition.lcdui.Display display;
	/**
	 * Guards renderFrame against re-entry; it starts true, so paints arriving before run begins
	 * are ignored.
	 */
	private static boolean painting;
	static MIDlet midlet;
	/**
	 * Target milliseconds per frame, e.g. 1000 / 25 = 40; integer division truncates, so 30 fps
	 * gives 33.
	 */
	private static int frameDelay = 1000 / GameConfig.framesPerSecond;
	private long lastFrameTime;
	private Image backBuffer = null;
	private Graphics backGraphics = null;
	static int frameDelta;
	private static long lastPaintTime;
	static int gameTime;
	static int frameCount;
	/**
	 * In counter mode, one byte per action index 0..19: a positive value counts frames held
	 * (capped at 126), a negative value marks a release after that many frames, and zero is idle;
	 * prevKeyState is the per-frame snapshot that queries read.
	 */
	static byte[] prevKeyState;
	static byte[] keyState;
	static int prevKeysDown;
	static int prevKeysHeld;
	/**
	 * In bitmask mode bit n stands for action n; keysHeld tracks the current hold, keysPressed and
	 * keysReleased collect edges between frames, and the prev copies are the per-frame snapshot.
	 */
	static int keysHeld;
	static int keysPressed;
	static int keysReleased;
	/**
	 * Both map key codes to action indexes; keyMapActions is consulted first, so a code present in
	 * both uses that entry.
	 */
	private static Hashtable keyMapActions;
	private static Hashtable keyMapCodes;
	/**
	 * 1.0 in the fixed-point format of mulFixed and divFixed.
	 */
	static final int fixedOne = 1 << GameConfig.fixedShift;
	static Random random;
	private static int stride;
	private static int sortColumn;
	private static int[] sortIndex;
	private static int[] sortValues;
	private static int[] sineTable;
	private static int[] scaleTable;
	/**
	 * Angle units in a full circle; being a power of two lets sin wrap angles with a mask.
	 */
	static final int angleScale = 1 << GameConfig.angleBits;
	static final int quarterTurn = degreesToAngle(90);
	static final int halfTurn = degreesToAngle(180);
	static final int threeQuarterTurn = degreesToAngle(270);
	static final int fullTurn = degreesToAngle(360);
	static final int invSqrtBase = 1686629713 >> 29 - GameConfig.fixedShift;
	/**
	 * angleScale / 360 as a fixed-point factor, used by scaleByDegree to turn degrees into angle
	 * units.
	 */
	private static final int degreeStep = divFixed(1 << GameConfig.angleBits, 360);
	private static String currentResource;
	private static InputStream resourceStream;
	/**
	 * Byte offset in resourceStream, advanced by the read helpers themselves; seekTo uses it to
	 * choose between skipping forward and reopening.
	 */
	private static int streamPosition;
	private static short totalLength;
	/**
	 * Stream offsets of each object in the current chunk plus one end offset, so entry i spans
	 * offsetTable[i] to offsetTable[i + 1].
	 */
	private static int[] offsetTable;
	private static short chunkCount;
	private static short[] chunkStarts;
	private static int currentChunk;
	/**
	 * First byte of the last entry sought, less 127 when it flagged compression.
	 */
	static int currentByte;
	private static boolean compressedChunk;
	private static byte[] skipBuffer;
	static byte[][] stringBlobs;
	private static byte[][] cachedEntries;
	private static Hashtable entryIndex;
	private static Hashtable entrySizes;
	static byte[] inputBuffer;
	static int inputLength;
	/**
	 * Range-decoder state; both hold unsigned 32-bit values in longs.
	 */
	static long rangeRange;
	static long rangeCode;
	static byte[] outputBuffer;
	static int inputPos;
	private static short[] probs;
	private static long nextVibrateTime;
	/**
	 * Bytes consumed by the typed-object readers, which bypass streamPosition; readObject adds it
	 * back.
	 */
	private static int bytesRead = 0;
	static int stringCount;
	static String encoding = "UTF-8";
	/**
	 * string i lies in stringBytes between stringOffsets[i] and stringOffsets[i + 1]; strings
	 * holds the decoded copy when caching is on.
	 */
	private static byte[] stringBytes;
	private static int[] stringOffsets;
	private static String[] strings;
	private static String langEN = "EN";
	private static String langDE = "DE";
	private static String langFR = "FR";
	private static String langIT = "IT";
	private static String langES = "ES";
	private static String langBR = "BR";
	private static String langPT = "PT";
	private static String langJP = "JP";
	private static String langCN = "CN";
	private static String langKR = "KR";
	private static String langRU = "RU";
	private static RecordStore recordStore;
	private static byte[] recordData;
	private static String vendorName;
	private static String suiteName;

	/**
	 * Marks the loop stopped and blocks painting until run starts; owner and targetDisplay must be
	 * a MIDlet and its Display, or the casts throw.
	 */
	public GameCanvas(Object owner, Object targetDisplay) {
		loopState = -1;
		painting = true;
		midlet = (MIDlet)owner;
		display = (Display)targetDisplay;
		bindDisplay();
		initKeyMaps();
		lastPaintTime = System.currentTimeMillis();
		lastFrameTime = lastPaintTime;
	}

	protected final void start() {
		// A running loop already owns a thread, and returning here avoids starting a second one.
		if(loopState >= 0)
			return;
		screenWidth = GameConfig.screenWidth;
		screenHeight = GameConfig.screenHeight;
		if(GameConfig.keyCounters) {
			prevKeyState = new byte[20];
			keyState = new byte[20];
		}
		if(GameConfig.doubleBuffer) {
			// The back buffer takes the canvas size at this moment.
			backBuffer = Image.createImage(getWidth(), getHeight());
			backGraphics = backBuffer.getGraphics();
		}
		seedRandom(System.currentTimeMillis());
		// Set before the thread starts, because run exits at once while loopState is negative.
		loopState = 0;
		new Thread(this).start();
	}

	/**
	 * Drops the session buffers so their memory can be reclaimed; a later start allocates them
	 * again.
	 */
	protected final void stop() {
		if(GameConfig.keyCounters) {
			prevKeyState = null;
			keyState = null;
		}
		if(GameConfig.doubleBuffer) {
			backBuffer = null;
			backGraphics = null;
		}
		stringBlobs = null;
		collectGarbageIfNeeded();
	}

	protected static void pause() {
		if(GameConfig.stopSoundOnPause)
			try {
				SoundManager.flushCommands();
			} catch(Exception ignore) {
			}
		// Sound flush errors are swallowed, so the flag is set in every case.
		paused = true;
	}

	protected final void resume() {
		if(paused) {
			// Resetting every timer to now makes the next frameDelta near zero rather than the
			// whole hidden time, and restarts frame pacing.
			lastFrameTime = lastPaintTime = frameTime = System.currentTimeMillis();
			paused = false;
			bindDisplay();
			needsRedraw = true;
			GameCanvas.super.repaint();
			// Keys pressed or released while hidden would otherwise stay latched.
			clearKeys();
		}
	}

	public void hideNotify() {
		pause();
	}

	public void showNotify() {
		resume();
	}

	/**
	 * start overwrites these with the configured size.
	 */
	public void sizeChanged(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	protected final void bindDisplay() {
		if(display.getCurrent() != this)
			display.setCurrent(this);
		setFullScreenMode(true);
	}

	/**
	 * Maps codes 48..57 ('0'..'9'), 35 ('#') and 42 ('*') to fixed actions, the soft keys to 18
	 * and 19 in the configured order, and the game keys to 1..5, so fire and '5' share action 5.
	 */
	protected static void initKeyMaps() {
		initKeyTables();
		keyMapActions.put(new Integer(48), new Integer(6));
		keyMapActions.put(new Integer(49), new Integer(7));
		keyMapActions.put(new Integer(50), new Integer(1));
		keyMapActions.put(new Integer(51), new Integer(9));
		keyMapActions.put(new Integer(52), new Integer(3));
		keyMapActions.put(new Integer(53), new Integer(5));
		keyMapActions.put(new Integer(54), new Integer(4));
		keyMapActions.put(new Integer(55), new Integer(13));
		keyMapActions.put(new Integer(56), new Integer(2));
		keyMapActions.put(new Integer(57), new Integer(15));
		keyMapActions.put(new Integer(35), new Integer(17));
		keyMapActions.put(new Integer(42), new Integer(16));
		if(GameConfig.softKeysInOrder) {
			keyMapActions.put(new Integer(GameConfig.keySoftLeft), new Integer(18));
			keyMapActions.put(new Integer(GameConfig.keySoftRight), new Integer(19));
		} else {
			keyMapActions.put(new Integer(GameConfig.keySoftLeft), new Integer(19));
			keyMapActions.put(new Integer(GameConfig.keySoftRight), new Integer(18));
		}
		keyMapCodes.put(new Integer(GameConfig.keyFire), new Integer(5));
		keyMapCodes.put(new Integer(GameConfig.keyUp), new Integer(1));
		keyMapCodes.put(new Integer(GameConfig.keyDown), new Integer(2));
		keyMapCodes.put(new Integer(GameConfig.keyLeft), new Integer(3));
		keyMapCodes.put(new Integer(GameConfig.keyRight), new Integer(4));
	}

	/**
	 * The loop sees this on its next pass, then run calls stop and, outside debug mode, ends the
	 * MIDlet.
	 */
	protected static void stopLoop() {
		loopState = -1;
	}

	/**
	 * In thread mode the inner loop repeats until loopState turns negative; in callSerially mode
	 * it makes one pass and queues itself again on the display's event thread. Leaving through the
	 * labelled break or an exception reaches stop and, outside debug mode, notifyDestroyed.
	 */
	public void run() {
		gameLoop:
		do
			try {
				bindDisplay();
				painting = false;
				do {
					if(loopState < 0)
						break gameLoop;
					if(!paused) {
						GameCanvas.super.repaint();
						if(GameConfig.serviceRepaints)
							GameCanvas.super.serviceRepaints();
						long lastFrameTime = System.currentTimeMillis();
						// min keeps the reference time from lying in the future if the clock steps
						// back, which would stall pacing.
						this.lastFrameTime = Math.min(this.lastFrameTime, lastFrameTime);
						if(GameConfig.sleepBetweenFrames)
							try {
								// Sleeps for the rest of the frame budget: with frameDelay 40 and
								// 15 ms since the last frame it sleeps 25 ms, and never less than
								// 1 ms.
								Thread.sleep(Math.max(1L, frameDelay - (lastFrameTime - this.lastFrameTime)));
							} catch(Exception ignore) {
							}
						else
							while(lastFrameTime - this.lastFrameTime < frameDelay) {
								// Busy-wait alternative: yields until the budget is used up.
								Thread.yield();
								lastFrameTime = System.currentTimeMillis();
								this.lastFrameTime = Math.min(this.lastFrameTime, lastFrameTime);
							}
						// The next frame's budget is measured from here, after any wait.
						this.lastFrameTime = System.currentTimeMillis();
					} else {
						// While paused, no repaint is requested and only the reference time is
						// kept from running ahead.
						lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
						Thread.yield();
					}
				} while(!GameConfig.callSerially);
				// Queues run again behind pending paints, so each pass runs on the event thread.
				display.callSerially(this);
				return;
			} catch(Exception e) {
				// Any failure stops the loop and falls through to the shutdown below.
				loopState = -1;
			}
		while(false);
		stop();
		if(!GameConfig.debugMode)
			midlet.notifyDestroyed();
	}

	public void paint(Graphics screen) {
		renderFrame(screen);
	}

	private void renderFrame(Graphics screen) {
		if(GameConfig.resumeAfterStall) {
			long l = System.currentTimeMillis() - lastTimer;
			lastTimer = System.currentTimeMillis();
			// A gap longer than stallMs between paints is handled like a hide and show, resetting
			// timers and clearing keys so the gap never reaches frameDelta.
			if(l > GameConfig.stallMs && lastTimer != 0L) {
				pause();
				resume();
			}
		}
		// Skips paints while paused, before run has started, or when re-entered during a frame.
		if(paused || painting)
			return;
		painting = true;
		// The snapshot is taken once per frame, so render sees key state that stays stable for the
		// whole frame.
		shiftKeyState();
		frameTime = System.currentTimeMillis();
		if(GameConfig.measureFrameDelta) {
			// Clamped to 0..1000 ms: a backward clock gives 0, and a long hitch adds at most one
			// second to gameTime.
			frameDelta = (int)(frameTime - lastPaintTime);
			if(frameDelta < 0)
				frameDelta = 0;
			if(frameDelta > 1000)
				frameDelta = 1000;
			lastPaintTime = frameTime;
			gameTime += frameDelta;
		}
		frameCount++;
		try {
			if(GameConfig.doubleBuffer) {
				graphics = backGraphics;
				render();
				screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics = screen;
				render();
			}
		} catch(Exception e) {
			// A render exception stops the loop instead of reaching the platform.
			loopState = -1;
		}
		if(GameConfig.minFreeMemory > 0 && Runtime.getRuntime().freeMemory() < GameConfig.minFreeMemory)
			System.gc();
		needsRedraw = false;
		painting = false;
	}

	abstract void render();

	/**
	 * Counter mode ignores presses while the key is already counted, and a release that
	 * shiftKeyState has not yet aged (a negative value) is replaced by a fresh count of 1; bitmask
	 * mode sets both the edge bit and the held bit.
	 */
	protected void keyPressed(int keyCode) {
		if(GameConfig.keyCounters) {
			byte action = lookupKey(keyCode);
			if(keyState[action] > 0)
				return;
			if(keyState[action] < 0)
				keyState[action] = 0;
			if(keyState[action] < 126)
				keyState[action] = (byte)(keyState[action] + 1);
		} else {
			int bit = 1 << lookupKey(keyCode);
			keysPressed |= bit;
			keysHeld |= bit;
		}
	}

	/**
	 * Platform auto-repeat goes through keyPressed, which in counter mode ignores it while the key
	 * is held.
	 */
	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/**
	 * Counter mode negates a positive count, so the next frame can still see how long the key was
	 * held; bitmask mode records the edge and clears the held bit.
	 */
	protected void keyReleased(int keyCode) {
		if(GameConfig.keyCounters) {
			byte action = lookupKey(keyCode);
			if(keyState[action] > 0)
				keyState[action] = (byte)(keyState[action] * -1);
		} else {
			int bit = 1 << lookupKey(keyCode);
			keysReleased |= bit;
			keysHeld &= ~bit;
		}
	}

	/**
	 * Runs once per frame before render, copying live state into the snapshot and then aging it. A
	 * key held for three frames reads 1, 2 and 3; after release the snapshot shows -3 for one
	 * frame, then 0.
	 */
	static void shiftKeyState() {
		if(GameConfig.keyCounters) {
			for(int i = 0; i < 20; i++) {
				prevKeyState[i] = keyState[i];
				if(keyState[i] != 0)
					if(keyState[i] < 0)
						keyState[i] = 0;
					else if(keyState[i] < 126) {
						keyState[i] = (byte)(keyState[i] + 1);
						// Soft keys 18 and 19 are negated right after counting, so a soft key
						// reads as down for exactly one frame however long it is held.
						if(i >= 18)
							keyState[i] = (byte)(keyState[i] * -1);
					}
			}
		} else {
			// keysHeld stays live; only the per-frame edges are cleared.
			prevKeysDown = keysPressed;
			prevKeysHeld = keysHeld;
			keysPressed = 0;
			keysReleased = 0;
		}
	}

	public static void initKeyTables() {
		keyMapCodes = new Hashtable();
		keyMapActions = new Hashtable();
	}

	/**
	 * Sets or replaces one key code's action in the codes table or the actions table; lookups
	 * still try the actions table first.
	 */
	public static void mapKey(boolean useCodeTable, int keyCode, int action) {
		Integer existing = null;
		Integer key = new Integer(keyCode);
		Hashtable table = (useCodeTable) ? keyMapCodes: keyMapActions;
		if((existing = (Integer)table.get(key)) != null)
			table.remove(key);
		table.put(key, new Integer(action));
	}

	/**
	 * Returns 0 when neither table has the code, so unmapped keys land on action 0; with
	 * positiveKeyCodes, negative device codes are looked up by absolute value.
	 */
	private static byte lookupKey(int keyCode) {
		if(GameConfig.positiveKeyCodes && keyCode < 0)
			keyCode *= -1;
		Integer entry = null;
		entry = new Integer(keyCode);
		if((entry = (Integer)keyMapActions.get(entry)) != null) {
			return entry.byteValue();
		}
		entry = null;
		entry = new Integer(keyCode);
		if((entry = (Integer)keyMapCodes.get(entry)) != null) {
			return entry.byteValue();
		}
		return 0;
	}

	public static void clearKeys() {
		if(GameConfig.keyCounters) {
			// Covers calls made before start or after stop in counter mode.
			if(prevKeyState == null || keyState == null)
				return;
			for(int i = 0; i < 20; i++) {
				prevKeyState[i] = 0;
				keyState[i] = 0;
			}
		} else {
			prevKeysDown = 0;
			prevKeysHeld = 0;
			keysHeld = 0;
			keysPressed = 0;
			keysReleased = 0;
		}
	}

	/**
	 * Counter mode zeroes this action only; bitmask mode zeroes every key's state, and only if
	 * this key was held in the last snapshot.
	 */
	public static void clearKey(int key) {
		if(GameConfig.keyCounters) {
			prevKeyState[key] = 0;
			keyState[key] = 0;
		} else {
			if((prevKeysHeld & 1 << key) == 0)
				return;
			prevKeysDown = 0;
			prevKeysHeld = 0;
			keysHeld = 0;
			keysPressed = 0;
			keysReleased = 0;
		}
	}

	/**
	 * Reads the snapshot, so a press shows up from the next frame on.
	 */
	public static boolean isKeyDown(int key) {
		if(GameConfig.keyCounters) {
			if(prevKeyState[key] > 0)
				return true;
			return false;
		}
		if((prevKeysHeld & 1 << key) != 0)
			return true;
		return false;
	}

	/**
	 * Gives the lowest action held in the snapshot (counter mode) or newly pressed before it
	 * (bitmask mode), or -1.
	 */
	public static int firstKeyDown() {
		if(GameConfig.keyCounters) {
			for(int i = 0; i < 20; i++)
				if(prevKeyState[i] > 0)
					return i;
			return -1;
		}
		if(prevKeysDown == 0)
			return -1;
		for(int i = 0; i < 20; i++)
			if((prevKeysDown & 1 << i) != 0)
				return i;
		return -1;
	}

	/**
	 * A negative index clears that table, which leaves sin, cos or tableLookup without data.
	 */
	static void loadMap(String name, int sineIndex, int scaleIndex) {
		openResource(name);
		if(sineIndex >= 0)
			sineTable = (int[])readObject(sineIndex);
		else
			sineTable = null;
		if(scaleIndex >= 0)
			scaleTable = (int[])readObject(scaleIndex);
		else
			scaleTable = null;
		closeStream();
	}

	/**
	 * With fixedShift 8, 3 becomes 768.
	 */
	static int toFixed(int value) {
		return value << GameConfig.fixedShift;
	}

	final static void seedRandom(long seed) {
		if(random == null)
			random = new Random(seed);
		else
			random.setSeed(seed);
	}

	/**
	 * Returns a value in min..max-1: min 3, max 7 and nextInt 10 give 3 + 10 % 4 = 5; equal bounds
	 * return max.
	 */
	static int randomRange(int min, int max) {
		if(max != min) {
			int i = random.nextInt();
			if(i < 0)
				i *= -1;
			return min + i % (max - min);
		}
		return max;
	}

	/**
	 * Multiplies before dividing to keep precision: with angleBits 10, 90 * 1024 / 360 = 256.
	 */
	static int degreesToAngle(int degrees) {
		return degrees * angleScale / 360;
	}

	static int cos(int angle) {
		return sin(quarterTurn - angle);
	}

	/**
	 * Folds the angle into the first quadrant, so sineTable must cover indexes 0..quarterTurn; on
	 * a 1024-unit circle, 600 lies in the third quadrant and returns -sineTable[88].
	 */
	static int sin(int angle) {
		if(angle < 0)
			angle *= -1;
		// The mask wraps the angle because fullTurn is a power of two: 1100 & 1023 = 76.
		if((angle &= fullTurn - 1) <= quarterTurn)
			return sineTable[angle];
		if(angle < halfTurn)
			return -sineTable[halfTurn - angle];
		if(angle <= threeQuarterTurn)
			return -sineTable[angle - halfTurn];
		return sineTable[fullTurn - angle];
	}

	/**
	 * Shifts the input into table index range 64..255 (0..255 below 256). Each range step divides
	 * the input by 4 and scales the result by 2, so the output doubles when the input quadruples,
	 * as a square root does. For example, 20000 reads scaleTable[78] unscaled, 80000 reads
	 * scaleTable[78] << 1, and negative input gives 0.
	 */
	static int tableLookup(int value) {
		if(value >= 65536)
			if(value >= 16777216)
				if(value >= 268435456)
					if(value >= 1073741824)
						return scaleTable[value >> 24] << 8;
					else
						return scaleTable[value >> 22] << 7;
				else if(value >= 67108864)
					return scaleTable[value >> 20] << 6;
				else
					return scaleTable[value >> 18] << 5;
			else if(value >= 1048576)
				if(value >= 4194304)
					return scaleTable[value >> 16] << 4;
				else
					return scaleTable[value >> 14] << 3;
			else if(value >= 262144)
				return scaleTable[value >> 12] << 2;
			else
				return scaleTable[value >> 10] << 1;
		else if(value >= 256)
			if(value >= 4096)
				if(value >= 16384)
					return scaleTable[value >> 8];
				else
					return scaleTable[value >> 6] >> 1;
			else if(value >= 1024)
				return scaleTable[value >> 4] >> 2;
			else
				return scaleTable[value >> 2] >> 3;
		else if(value >= 0)
			return scaleTable[value] >> 4;
		return 0;
	}

	static int[] sortIndexes(int[] values) {
		return sortIndexesBy(values, 1, 0);
	}

	/**
	 * Treats values as rows of rowStride ints and returns row indexes by ascending column value:
	 * {5,1, 9,2, 3,7} with stride 2 and column 0 gives {2,0,1}. The array is shared and is
	 * overwritten by the next call with the same row count.
	 */
	static int[] sortIndexesBy(int[] values, int rowStride, int column) {
		stride = rowStride;
		sortColumn = column;
		sortValues = values;
		int i = sortValues.length / stride;
		if(sortIndex != null)
			if(sortIndex.length != i) {
				sortIndex = null;
				collectGarbageIfNeeded();
			}
		if(sortIndex == null)
			sortIndex = new int[i];
		for(int j = 0; j < i; j++)
			sortIndex[j] = j;
		if(i > 0)
			quickSort(0, i - 1);
		return sortIndex;
	}

	/**
	 * Takes the first entry as pivot and fills the hole it leaves alternately from the right and
	 * the left until the scans meet, puts the pivot there, then recurses on both sides; equal keys
	 * may change order.
	 */
	private static void quickSort(int low, int high) {
		int first = low;
		int last = high;
		int pivotIndex = sortIndex[low];
		int pivot = sortValues[pivotIndex * stride + sortColumn];
		int left = low;
		int right = high;
		while(left < right) {
			while(sortValues[sortIndex[right] * stride + sortColumn] >= pivot && left < right)
				right--;
			if(left != right) {
				sortIndex[left] = sortIndex[right];
				left++;
			}
			while(sortValues[sortIndex[left] * stride + sortColumn] <= pivot && left < right)
				left++;
			if(left != right) {
				sortIndex[right] = sortIndex[left];
				right--;
			}
		}
		sortIndex[left] = pivotIndex;
		int split = left;
		if(first < split)
			quickSort(first, split - 1);
		if(last > split)
			quickSort(split + 1, last);
	}

	static int addFixed(int lhs, int rhs) {
		return (int)((long)lhs + rhs);
	}

	static int subFixed(int lhs, int rhs) {
		return (int)((long)lhs - rhs);
	}

	/**
	 * The long product avoids overflow, and half is added before shifting back to round to
	 * nearest: with fixedShift 8, 384 × 640 = 245760, + 128, >> 8 = 960, so 1.5 × 2.5 = 3.75.
	 */
	static int mulFixed(int lhs, int rhs) {
		return (int)((long)lhs * rhs + (fixedOne >> 1) >> GameConfig.fixedShift);
	}

	/**
	 * Divides with one extra bit, adds 1 and drops the bit to round to nearest: with fixedShift 8,
	 * 5 << 9 = 2560, / 2 = 1280, + 1 = 1281, >> 1 = 640, which is 2.5.
	 */
	static int divFixed(int lhs, int rhs) {
		return (int)(((long)lhs << GameConfig.fixedShift << 1) / rhs + 1L) >> 1;
	}

	static int squareFixed(int value) {
		return mulFixed(value, value);
	}

	/**
	 * With angleBits 10 and fixedShift 8, degreeStep is 728, so 90 gives (90 × 728 + 128) >> 8 =
	 * 256, a quarter turn.
	 */
	static int scaleByDegree(int value) {
		return mulFixed(value, degreeStep);
	}

	final static int absInt(int value) {
		return Math.abs(value);
	}

	final static int maxInt(int first, int second) {
		return Math.max(first, second);
	}

	final static long maxLong(long first, long second) {
		return Math.max(first, second);
	}

	final static int minInt(int first, int second) {
		return Math.min(first, second);
	}

	/**
	 * Reads the pack header: the total object count, the chunk count and each chunk's first object
	 * index as 16-bit little-endian values, then chunk 0's offset table. The same name again is a
	 * no-op that keeps the stream and its position.
	 */
	static void openResource(String name) {
		if(currentResource != null && name.compareTo(currentResource) == 0)
			return;
		closeStream();
		currentResource = name;
		resourceStream = openStream(currentResource);
		totalLength = (short)readShort();
		chunkCount = (short)readShort();
		chunkStarts = new short[chunkCount];
		for(int i = 0; i < chunkCount; i++) {
			chunkStarts[i] = (short)readShort();
		}
		currentChunk = 0;
		readChunkHeader();
	}

	/**
	 * Three sources: a record store for names without a leading slash when packs live there, an
	 * in-memory cache of jar files, or the jar resource itself.
	 */
	private static InputStream openStream(String s) {
		InputStream stream = null;
		if(GameConfig.packsInRecordStore && !s.startsWith("/")) {
			stream = openRecordStream(s);
		}
		else if(GameConfig.cachePackFiles) {
			// The index is read once, and its names gain a leading slash to match the resource
			// paths callers pass.
			if(entryIndex == null) {
				entryIndex = new Hashtable();
				entrySizes = new Hashtable();
				try {
					// the pack index lists every entry's name and size
					resourceStream = "".getClass().getResourceAsStream("/999");
					int count = readInt();
					cachedEntries = new byte[count][];
					for(int k = 0; k < count; k++) {
						byte nameBytes[] = new byte[readInt()];
						new DataInputStream(resourceStream).readFully(nameBytes);
						String entryName = new String(nameBytes);
						int entrySize = readInt();
						entryIndex.put((new StringBuffer("/")).append(entryName).toString(), new Integer(k));
						entrySizes.put((new StringBuffer("/")).append(entryName).toString(), new Integer(entrySize));
					}
					closeStream();
				} catch(Exception e) {}
			}
			int entry = ((Integer)entryIndex.get(s)).intValue();
			int size;
			// Each file is read whole on first use and served from memory on later opens.
			if(cachedEntries[entry] == null) {
				size = ((Integer)entrySizes.get(s)).intValue();
				cachedEntries[entry] = new byte[size];
				try {
					resourceStream = s.getClass().getResourceAsStream(s);
					new DataInputStream(resourceStream).readFully(cachedEntries[entry]);
					resourceStream.close();
					resourceStream = null;
				} catch(Exception e) {
					StringBuffer message = new StringBuffer("   Exception while reading file to cache : ");
					message.append(s);
				}
			}
			stream = new ByteArrayInputStream(cachedEntries[entry]);
		}
		else {
			stream = s.getClass().getResourceAsStream(s);
		}
		return stream;
	}

	// Reads the offsets of every object in the current chunk.
	static void readChunkHeader() {
		// A chunk's count comes from the next chunk's start, or from the total for the last chunk:
		// with starts {0, 40, 90} and total 120, chunk 1 holds 50 objects and has 51 offsets.
		int count;
		if(currentChunk == chunkCount - 1)
			count = totalLength - chunkStarts[currentChunk];
		else
			count = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
		offsetTable = new int[count + 1];
		for(int j = 0; j < count + 1; j++)
			offsetTable[j] = readInt();
	}

	static void closeStream() {
		if(resourceStream != null) {
			try {
				resourceStream.close();
			} catch(Exception e) {
			}
			resourceStream = null;
		}
		// The tracked position is reset with the stream, which seekTo and seekChunk rely on.
		streamPosition = 0;
		if(GameConfig.packsInRecordStore)
			recordData = null;
		collectGarbageIfNeeded();
	}

	/**
	 * Positions the stream at a global object index and returns its payload length. It picks the
	 * last chunk starting at or below the index, so 57 with starts {0, 40, 90} is chunk 1, entry
	 * 17. Chunk 0 is the pack file and goes through openResource; later chunks are files named
	 * pack + "." + chunk.
	 */
	static int seekChunk(int index) {
		int chunk;
		for(chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--)
			;
		if(currentChunk != chunk) {
			currentChunk = chunk;
			closeStream();
			if(currentChunk == 0) {
				String name = currentResource;
				// Clearing the name defeats openResource's same-name shortcut, so the file really
				// reopens.
				currentResource = null;
				openResource(name);
			}
			else {
				resourceStream = openStream((new StringBuffer(String.valueOf(currentResource))).append(".").append(currentChunk).toString());
				readChunkHeader();
			}
		}
		else if(resourceStream == null) {
			if(currentChunk == 0) {
				String name = currentResource;
				currentResource = null;
				openResource(name);
			}
			else
				resourceStream = openStream((new StringBuffer(String.valueOf(currentResource))).append(".").append(currentChunk).toString());
		}
		index -= chunkStarts[currentChunk];
		int offset = offsetTable[index];
		int length = offsetTable[index + 1] - offsetTable[index];
		seekTo(offset);
		compressedChunk = false;
		// A non-empty entry begins with a header byte, where 127 or more marks LZMA when enabled;
		// the returned length excludes that byte.
		if(length > 0) {
			currentByte = readByte() & 0xff;
			if(GameConfig.lzmaEntries && currentByte >= 127) {
				currentByte -= 127;
				compressedChunk = true;
			}
			length--;
		}
		return length;
	}

	static byte[] readBytes(int index) {
		int length = seekChunk(index);
		byte data[] = null;
		if(GameConfig.lzmaEntries && compressedChunk)
			try {
				decodeStream(resourceStream, length);
				streamPosition += length;
				// outputBuffer is handed over and cleared, so the next decode writes into a new
				// array.
				data = outputBuffer;
				outputBuffer = null;
			} catch(Exception e) {
			}
		else
			readFully(data = new byte[length], 0, data.length);
		return data;
	}

	/**
	 * Streams only move forward: an earlier position means reopening the current chunk file and
	 * skipping from its start, and a later one skips the difference.
	 */
	static void seekTo(int position) {
		if(streamPosition == position)
			return;
		if(streamPosition > position) {
			closeStream();
			if(currentChunk == 0)
				resourceStream = openStream(currentResource);
			else
				resourceStream = openStream((new StringBuffer(String.valueOf(currentResource))).append(".").append(currentChunk).toString());
		}
		else
			position -= streamPosition;
		skipBytes(position);
	}

	static void skipBytes(int count) {
		if(count == 0)
			return;
		// Loops because InputStream.skip may move fewer bytes than asked; the buffered path
		// advances the position through readFully.
		if(GameConfig.skipBufferSize == 0) {
			streamPosition += count;
			try {
				for(; count > 0; count = (int)(count - resourceStream.skip(count))) {
				}
			} catch(Exception e) {
			}
			return;
		}
		if(skipBuffer == null)
			skipBuffer = new byte[GameConfig.skipBufferSize];
		for(; count > GameConfig.skipBufferSize; count -= GameConfig.skipBufferSize)
			readFully(skipBuffer, 0, GameConfig.skipBufferSize);
		if(count > 0)
			readFully(skipBuffer, 0, count);
	}

	/**
	 * Counts a byte even at end of stream, where the value is -1; read errors give 0.
	 */
	static int readByte() {
		int value = 0;
		try {
			value = resourceStream.read();
		} catch(Exception e) {
		}
		streamPosition++;
		return value;
	}

	/**
	 * Little-endian: 0x34 then 0x12 give 0x1234.
	 */
	static int readShort() {
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	static int readInt() {
		return readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24;
	}

	static int readFully(byte[] buffer, int offset, int length) {
		int pos = offset;
		int remaining = length;
		try {
			while(remaining > 0) {
				int read = resourceStream.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch(Exception e) {
		}
		streamPosition += length;
		return length;
	}

	/**
	 * Compressed entries are decoded fully and parsed from memory; plain ones parse straight from
	 * the pack stream, with bytesRead then added to the position.
	 */
	static Object readObject(int index) {
		Object result = null;
		seekChunk(index);
		bytesRead = 0;
		if(GameConfig.lzmaEntries && compressedChunk) {
			byte data[] = readBytes(index);
			ByteArrayInputStream input = null;
			input = new ByteArrayInputStream(data);
			result = readTypedObject(input);
		}
		else {
			result = readTypedObject(resourceStream);
			streamPosition += bytesRead;
		}
		return result;
	}

	/**
	 * Loads once, until stop clears it: a count byte, then for each string a length byte and its
	 * bytes, so at most 255 strings of 255 bytes each. The pack stream and its position are saved
	 * and restored, so a read in progress can go on.
	 */
	static void loadStringTable(String name) {
		if(stringBlobs != null)
			return;
		InputStream saved = resourceStream;
		int savedPosition = streamPosition;
		resourceStream = openStream(name);
		stringBlobs = new byte[readByte()][];
		for(int j = 0; j < stringBlobs.length; j++) {
			int length = readByte();
			stringBlobs[j] = new byte[length];
			readFully(stringBlobs[j], 0, length);
		}
		try {
			resourceStream.close();
		} catch(Exception e) {
		}
		resourceStream = saved;
		streamPosition = savedPosition;
	}

	/**
	 * Indexes past the end and decode failures both give an empty string.
	 */
	static String getString(int index) {
		if(index >= stringBlobs.length)
			return "";
		try {
			return new String(stringBlobs[index], "UTF-8");
		} catch(Exception e) {
			return "";
		}
	}

	/**
	 * Past the end of the input it supplies 0xff instead of failing.
	 */
	private static int nextCompressedByte() {
		if(inputPos == inputLength)
			return 255;
		return inputBuffer[inputPos++] & 0xff;
	}

	/**
	 * Starts with the full 32-bit range and preloads five bytes into the code, as LZMA range
	 * decoding does.
	 */
	private static void initRangeDecoder(byte[] data, int length) {
		inputBuffer = data;
		inputLength = length;
		inputPos = 0;
		rangeCode = 0L;
		rangeRange = 0xffffffffL;
		for(int j = 0; j < 5; j++)
			rangeCode = rangeCode << 8 | nextCompressedByte();
	}

	/**
	 * Splits the range at a bound scaled by the 11-bit probability of a zero, keeps the part that
	 * matches the bit, and moves the probability 1/32 of the way toward the outcome; at 1024 the
	 * bound is about half the range. The range gains a byte whenever it falls below 2^24.
	 */
	private static int decodeBit(int index) {
		long bound = (rangeRange >> 11) * probs[index];
		if(rangeCode < bound) {
			rangeRange = bound;
			probs[index] = (short)(probs[index] + (2048 - probs[index] >> 5));
			if(rangeRange < 0x1000000L) {
				rangeCode = rangeCode << 8 | nextCompressedByte();
				rangeRange <<= 8;
			}
			return 0;
		}
		rangeRange -= bound;
		rangeCode -= bound;
		probs[index] = (short)(probs[index] - (probs[index] >> 5));
		if(rangeRange < 0x1000000L) {
			rangeCode = rangeCode << 8 | nextCompressedByte();
			rangeRange <<= 8;
		}
		return 1;
	}

	/**
	 * While decoded bits equal the match byte's bits, it uses the 0x100 or 0x200 subtable chosen
	 * by the match bit, and after the first mismatch it continues on the plain tree; the result
	 * carries a leading 1 (256..511).
	 */
	private static int decodeLiteral(int base, byte matchByte) {
		int symbol = 1;
		do {
			int matchBit = matchByte >> 7 & 1;
			matchByte <<= 1;
			int bit = decodeBit(base + ((1 + matchBit) << 8) + symbol);
			symbol = symbol << 1 | bit;
			if(matchBit != bit) {
				for(; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {
				}

				return symbol;
			}
		} while(symbol < 256);
		return symbol;
	}

	/**
	 * The result keeps its leading 1 bit, e.g. 0x141 for byte 0x41.
	 */
	private static int decodeSymbol8(int base) {
		int symbol = 1;
		do
			symbol = symbol << 1 | decodeBit(base + symbol);
		while(symbol < 256);
		return symbol;
	}

	/**
	 * Reads the bits most significant first and removes the leading 1: with 3 bits 1, 0, 1 it
	 * gives 0b1101 − 8 = 5.
	 */
	private static int decodeBitTree(int base, int bits) {
		int symbol = 1;
		for(int n = bits; n > 0; n--)
			symbol = (symbol << 1) + decodeBit(base + symbol);

		return symbol - (1 << bits);
	}

	/**
	 * Choice bits select a 3-bit low range (0..7) per posState, a 3-bit middle range (8..15) or an
	 * 8-bit high range (16..271); the caller adds 2.
	 */
	private static int decodeLength(int base, int posState) {
		if(decodeBit(base + 0) == 0)
			return decodeBitTree(base + 2 + (posState << 3), 3);
		if(decodeBit(base + 1) == 0)
			return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
		else
			return 16 + decodeBitTree(base + 258, 8);
	}

	/**
	 * Fills the result from the least significant bit upward.
	 */
	private static int decodeReverseBits(int base, int bits) {
		int symbol = 1;
		int result = 0;
		for(int n = 0; n < bits; n++) {
			int bit = decodeBit(base + symbol);
			symbol = (symbol << 1) + bit;
			result |= bit << n;
		}

		return result;
	}

	/**
	 * Fixed-probability bits, decoded by halving the range on local copies that are stored back at
	 * the end.
	 */
	private static int decodeRawBits(int count) {
		long range = rangeRange;
		long code = rangeCode;
		int result = 0;
		for(int n = count; n > 0; n--) {
			range >>= 1;
			result <<= 1;
			if(code >= range) {
				code -= range;
				result |= 1;
			}
			if(range < 0x1000000L) {
				range <<= 8;
				code = code << 8 | nextCompressedByte();
			}
		}

		rangeRange = range;
		rangeCode = code;
		return result;
	}

	// LZMA decoder writing into outputBuffer.
	private static void decodeLzma(int probLimit, int lc, int lp, int pb, byte[] input, int outSize) {
		int inputLength = input.length;
		int probCount = 1846 + (768 << lc + lp);
		short probTable[] = probs;
		int state = 0;
		boolean afterMatch = false;
		int prevByte = 0;
		int rep0 = 1;
		int rep1 = 1;
		int rep2 = 1;
		int rep3 = 1;
		int pos = 0;
		int posMask = (1 << pb) - 1;
		int literalPosMask = (1 << lp) - 1;
		int reserved = 0;
		// probLimit is in bytes, so callers pass probCount * 2.
		if(probLimit < probCount << 1)
			return;
		// Every probability starts at 1024, which is one half.
		for(int i = 0; i < probCount; i++)
			probTable[i] = 1024;
		initRangeDecoder(input, inputLength);
		while(pos < outSize) {
			int posState = pos & posMask;
			int bitIndex = 0 + (state << 4) + posState;
			if(decodeBit(bitIndex) == 0) {
				// Context from low position bits and the top lc bits of the previous byte: with lc
				// 3 and lp 0, 0xA5 gives context 5 and base 1846 + 768 × 5 = 5686.
				int literalBase = 1846 + 768 * (((pos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
				// Steps state back toward literal history: 0..3 become 0, 4..9 drop by 3, and
				// 10..11 drop by 6.
				if(state < 4)
					state = 0;
				else if(state < 10)
					state -= 3;
				else
					state -= 6;
				// The first literal after a match is coded against the byte that rep0 points at.
				if(afterMatch) {
					prevByte = decodeLiteral(literalBase, outputBuffer[pos - rep0]) & 0xff;
					afterMatch = false;
				}
				else
					prevByte = decodeSymbol8(literalBase) & 0xff;
				outputBuffer[pos++] = (byte)prevByte;
				continue;
			}
			afterMatch = true;
			int len;
			if(decodeBit(192 + state) == 1) {
				if(decodeBit(204 + state) == 0) {
					// Short rep: one byte copied from rep0, with no length coded.
					if(decodeBit(240 + (state << 4) + posState) == 0) {
						state = state >= 7 ? 11 : 9;
						prevByte = outputBuffer[pos - rep0] & 0xff;
						outputBuffer[pos++] = (byte)prevByte;
						continue;
					}
				}
				else {
					// The rep distance used moves to the front, and the distances ahead of it
					// shift back.
					int distance;
					if(decodeBit(216 + state) == 0)
						distance = rep1;
					else {
						if(decodeBit(228 + state) == 0)
							distance = rep2;
						else {
							distance = rep3;
							rep3 = rep2;
						}
						rep2 = rep1;
					}
					rep1 = rep0;
					rep0 = distance;
				}
				len = decodeLength(1332, posState);
				state = state >= 7 ? 11 : 8;
			}
			else {
				// A new match pushes the old distances back, and rep0 is replaced below.
				rep3 = rep2;
				rep2 = rep1;
				rep1 = rep0;
				state = state >= 7 ? 10 : 7;
				len = decodeLength(818, posState);
				// Match lengths 2..5 each have their own slot tree, and longer lengths share the
				// fourth.
				int posSlot = decodeBitTree(432 + (((len < 4 ? len : 3) << 6)), 6);
				if(posSlot >= 4) {
					// Slots 0..3 are the distance itself; slot 9 has 3 extra bits on base 24,
					// giving 24..31. Below slot 14 the extra bits are context-coded; above it all
					// but the low 4 are raw, and those 4 use the alignment coder.
					int directBits = (posSlot >> 1) - 1;
					int baseDist = (2 | posSlot & 1) << directBits;
					if(posSlot < 14)
						rep0 = baseDist + decodeReverseBits(688 + baseDist - posSlot - 1, directBits);
					else {
						rep0 = baseDist + (decodeRawBits(directBits - 4) << 4);
						rep0 += decodeReverseBits(802, 4);
					}
				}
				else
					rep0 = posSlot;
				// Coded distances are zero-based, while copies read outputBuffer[pos - rep0].
				rep0++;
			}
			len += 2;
			// Copies byte by byte so overlapping sources repeat fresh output, and stops at outSize
			// even mid-match.
			do {
				prevByte = outputBuffer[pos - rep0] & 0xff;
				outputBuffer[pos++] = (byte)prevByte;
			} while(--len > 0 && pos < outSize);
		}
	}

	/**
	 * Reads a 13-byte header and then the data. Its first byte packs pb × 45 + lp × 9 + lc, so 93
	 * gives pb 2, lp 0, lc 3 and 1846 + (768 << 3) = 7990 probabilities. Bytes 5..8 are the output
	 * size little-endian, so 00 10 00 00 is 4096.
	 */
	private static void decodeStream(InputStream input, int length) {
		if(GameConfig.lzmaEntries) {
			byte header[] = new byte[13];
			byte compressed[] = new byte[length - 13];
			readFullyFrom(input, header, 0, 13);
			readFullyFrom(input, compressed, 0, length - 13);
			int properties[] = new int[5];
			for(int j = 0; j < 5; j++)
				properties[j] = header[j] & 0xff;

			int outSize = 0;
			for(int k = 0; k < 4; k++)
				outSize += (header[k + 5] & 0xff) << (k << 3);
			int props = properties[0];
			int pb = props / 45;
			props %= 45;
			int lp = props / 9;
			int lc = props % 9;
			int probCount = 1846 + (768 << lc + lp);
			outputBuffer = new byte[outSize];
			probs = new short[probCount];
			decodeLzma(probCount * 2, lc, lp, pb, compressed, outSize);
			probs = null;
			inputBuffer = null;
			collectGarbageIfNeeded();
		}
	}

	/**
	 * Decodes like decodeStream, but takes the whole entry, header included, from an array; the
	 * result stays in outputBuffer.
	 */
	public static void decodeBuffer(byte[] data) {
		if(GameConfig.lzmaEntries) {
			byte header[] = new byte[13];
			byte compressed[] = new byte[data.length - 13];
			System.arraycopy(data, 0, header, 0, 13);
			System.arraycopy(data, 13, compressed, 0, compressed.length);
			int properties[] = new int[5];
			for(int i = 0; i < 5; i++)
				properties[i] = header[i] & 0xff;

			int outSize = 0;
			for(int k = 0; k < 4; k++)
				outSize += (header[k + 5] & 0xff) << (k << 3);
			int props = properties[0];
			int pb = props / 45;
			props %= 45;
			int lp = props / 9;
			int lc = props % 9;
			int probCount = 1846 + (768 << lc + lp);
			outputBuffer = new byte[outSize];
			probs = new short[probCount];
			decodeLzma(probCount * 2, lc, lp, pb, compressed, outSize);
			probs = null;
			inputBuffer = null;
			collectGarbageIfNeeded();
		}
	}

	static final long getFrameTime() {
		return frameTime;
	}

	// ------------------- Display ------------------

	static final int getScreenWidth() {
		return screenWidth;
	}

	static final int getScreenHeight() {
		return screenHeight;
	}

	// ------------------- System ------------------

	static final void collectGarbageIfNeeded() {
		if(GameConfig.collectGarbage)
			System.gc();
	}

	// ------------------- Graphics ------------------

	static final void setColor(int color) {
		graphics.setColor(color);
	}

	static final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	static final void drawLine(int x1, int y1, int x2, int y2) {
		// Swaps the endpoints so the line is drawn top to bottom.
		if(GameConfig.orderLinePoints && y1 > y2) {
			int x = x1;
			x1 = x2;
			x2 = x;
			int y = y1;
			y1 = y2;
			y2 = y;
		}
		graphics.drawLine(x1, y1, x2, y2);
	}

	static final void fillRectOrImage(int x, int y, int width, int height) {
		// Fills a temporary image in the current color and draws it; Image.createImage needs a
		// positive width and height.
		if(GameConfig.fillRectWithImage) {
			Image img = Image.createImage(width, height);
			Graphics g = img.getGraphics();
			g.setColor(graphics.getColor());
			g.fillRect(0, 0, width, height);
			graphics.drawImage(img, x, y, 0);
		}
		else
			graphics.fillRect(x, y, width, height);
	}

	static final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	// Text cannot be anchored at VCENTER, so the baseline is used instead.
	private static final int adjustAnchor(int anchor) {
		if((anchor & Graphics.VCENTER) != 0) {
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.BASELINE;
		}
		return anchor;
	}

	static final void drawText(String s, int x, int y, int anchor) {
		anchor = adjustAnchor(anchor);
		// Platform exceptions are dropped here so they never reach renderFrame, which would stop
		// the loop.
		try {
			graphics.drawString(s, x, y, anchor);
		} catch(Exception e) {
		}
	}

	static final void drawImage(Image image, int x, int y, int anchor) {
		try {
			graphics.drawImage(image, x, y, anchor);
		} catch(Exception e) {
		}
	}

	static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	static final void drawRgb(int rgbData[], int offset, int scanlength, int x, int y, int width, int height, boolean proccesAlpha) {
		try {
			graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, proccesAlpha);
		} catch(Exception e) {
		}
	}

	// ------------------- Platform ---------------- //

	static final boolean openUrl(String url) {
		// Returns true when the MIDlet must exit before the request is served, and false when the
		// request fails.
		try {
			return GameCanvas.midlet.platformRequest(url);
		} catch(Exception e) {
			StringBuffer message = new StringBuffer("PlatformRequest.Failed with url ");
			message.append(url);
			message.append(" with exception ");
			message.append(e.getMessage());
		}
		return false;
	}

	// ------------------- Vibration ---------------- //

	public static void vibrate(int duration) {
		try {
			// Calls within 200 ms of the last accepted frame time are ignored.
			if(nextVibrateTime < frameTime) {
				if(GameConfig.flashInsteadOfVibrate)
					display.flashBacklight(duration);
				else
					display.vibrate(duration);
				nextVibrateTime = frameTime + 200L;
			}
		} catch(Exception e) {
		}
	}

	// ------------------- Misc. ---------------- //

	static void copyArray(Object src, int srcPos, Object dest, int destPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	/**
	 * The header byte holds the type in bits 0..2 (0 byte, 1 short, 2 int, 3..7 nested with
	 * element type type & 3), a 16-bit rather than 8-bit count in bit 3, and a width in bits 4..7.
	 * 0x1A is an int array with a 16-bit count and signed 16-bit elements; nested arrays are 2-D
	 * at width 2 and 3-D otherwise. A read error gives null.
	 */
	static Object readTypedObject(InputStream input) {
		Object result = null;
		try {
			int header = readUnsignedByte(input);
			int width = header >> 4;
			int type = header & 7;
			int count;
			if((header & 8) != 0)
				count = readShortLE(input);
			else
				count = readUnsignedByte(input);
			switch(type) {
				default:
					Object[] elements;
					switch(type & 3) {
						case 0:
							if(width == 2)
								elements = new byte[count][];
							else
								elements = new byte[count][][];
							break;
						case 1:
							if(width == 2)
								elements = new short[count][];
							else
								elements = new short[count][][];
							break;
						default:
							if(width == 2)
								elements = new int[count][];
							else
								elements = new int[count][][];
							break;
					}
					for(int i = 0; i < count; i++) {
						elements[i] = readTypedObject(input);
					}
					result = elements;
					break;
				case 0:
					byte bytes[] = new byte[count];
					for(int i = 0; i < count; i++)
						bytes[i] = (byte)readUnsignedByte(input);
					result = bytes;
					break;
				case 1:
					short shorts[] = new short[count];
					if(width == 0) {
						for(int i = 0; i < count; i++)
							shorts[i] = (short)(byte)readUnsignedByte(input);
					}
					else {
						for(int i = 0; i < count; i++)
							shorts[i] = (short)readShortLE(input);
					}
					result = shorts;
					break;
				case 2:
					int ints[] = new int[count];
					if(width == 0) {
						for(int i = 0; i < count; i++)
							ints[i] = (byte)readUnsignedByte(input);

					}
					else if(width == 1)
						for(int i = 0; i < count; i++)
							ints[i] = (short)readShortLE(input);

					else
						for(int i = 0; i < count; i++)
							ints[i] = readIntLE(input);

					result = ints;
					break;
			}
		} catch(Exception e) {
		}
		return result;
	}

	/**
	 * Returns -1 at end of stream without counting it; I/O errors are rethrown unchecked so the
	 * parser's catch ends the read.
	 */
	static int readUnsignedByte(InputStream input)
	{
		try {
			int value;
			if((value = input.read()) >= 0)
				bytesRead++;
			return value;
		} catch(Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T)thrown;
	}

	static int readShortLE(InputStream input) {
		return readUnsignedByte(input) & 0xff | (readUnsignedByte(input) & 0xff) << 8;
	}

	static int readIntLE(InputStream input) {
		return readUnsignedByte(input) & 0xff | (readUnsignedByte(input) & 0xff) << 8 | (readUnsignedByte(input) & 0xff) << 16 | (readUnsignedByte(input) & 0xff) << 24;
	}

	static int readFullyFrom(InputStream input, byte[] buffer, int offset, int length) {
		int pos = offset;
		int remaining = length;
		try {
			while(remaining > 0) {
				int read = input.read(buffer, pos, remaining);
				remaining -= read;
				pos += read;
			}
		} catch(Exception e) {
		}
		// Counts the full requested length toward the total that readObject adds.
		bytesRead += length;
		return length;
	}

	/**
	 * Maps 0..10 to two-letter language codes; any other index gives null.
	 */
	static String getLanguageCode(int index) {
		switch(index) {
			default:
				return null;
			case 0: // 'EN'
				return langEN;
			case 1: // 'DE'
				return langDE;
			case 2: // 'FR'
				return langFR;
			case 3: // 'IT'
				return langIT;
			case 4: // 'ES'
				return langES;
			case 5: // 'BR'
				return langBR;
			case 6: // 'PT'
				return langPT;
			case 7: // 'JP'
				return langJP;
			case 8: // 'CN'
				return langCN;
			case 9: // 'KR'
				return langKR;
			case 10: // 'RU'
				return langRU;
		}
	}

	/**
	 * A 32-bit count, then the end offsets (slot 0 stays 0), then the bytes: with offsets 5 and 9,
	 * string 0 is bytes 0..4 and string 1 is bytes 5..8, and the result is 9 + (3 << 2) = 21 bytes
	 * consumed.
	 */
	private static int readStringTable(InputStream input) {
		try {
			stringCount = readIntLE(input);
			stringOffsets = new int[stringCount + 1];
			for(int j = 1; j < stringCount + 1; j++) {
				stringOffsets[j] = readIntLE(input);
			}
			stringBytes = new byte[stringOffsets[stringCount]];
			readFullyFrom(input, stringBytes, 0, stringBytes.length);
		} catch(Exception e) {
		}
		return stringBytes.length + (stringCount + 1 << 2);
	}

	/**
	 * Replaces the loaded strings with those in the pack entry; with caching on, all are decoded
	 * now and the raw bytes are freed.
	 */
	static void loadChunk(String name, int index) {
		clearStringCache();
		openResource(name);
		seekChunk(index);
		if(GameConfig.lzmaEntries && compressedChunk) {
			byte data[] = readBytes(index);
			ByteArrayInputStream input = null;
			input = new ByteArrayInputStream(data);
			readStringTable(input);
		}
		else {
			readStringTable(resourceStream);
		}
		closeStream();
		if(GameConfig.cacheStrings)
			buildStringCache();
	}

	final static void setEncoding(String name) {
		encoding = name;
	}

	/**
	 * Handles one- to three-byte sequences, so C3 A9 gives (3 << 6) | 0x29 = 0xE9; any other lead
	 * byte, a truncated sequence or a bad continuation byte returns an empty string.
	 */
	static String decodeUtf8(byte data[], int offset, int length) {
		char chars[] = new char[length];
		int count = 0;
		for(int pos = offset; pos < offset + length;) {
			if((data[pos] & 0x80) == 0) {
				chars[count++] = (char)data[pos++];
				continue;
			}
			if((data[pos] & 0xc0) == 192 && pos + 1 < offset + length && (data[pos + 1] & 0xc0) == 128) {
				chars[count++] = (char)((data[pos] & 0x1f) << 6 | data[pos + 1] & 0x3f);
				pos += 2;
				continue;
			}
			if((data[pos] & 0xe0) == 224 && pos + 2 < offset + length && (data[pos + 1] & 0xc0) == 128 && (data[pos + 2] & 0xc0) == 128) {
				chars[count++] = (char)((data[pos] & 0xf) << 12 | (data[pos + 1] & 0x3f) << 6 | data[pos + 2] & 0x3f);
				pos += 3;
			}
			else
				return "";
		}

		return new String(chars, 0, count);
	}

	static String getStringAt(int index) {
		if(GameConfig.cacheStrings && strings != null) {
			return strings[index];
		}
		try {
			int length = stringOffsets[index + 1] - stringOffsets[index];
			// An empty string comes back as null; the hand-written decoder serves only UTF-8.
			if(length == 0)
				return null;
			if(GameConfig.ownUtf8Decoder) {
				if(!encoding.equals("UTF-8"))
					return new String(stringBytes, stringOffsets[index], length, encoding);
				else
					return decodeUtf8(stringBytes, stringOffsets[index], length);
			}
			else {
				return new String(stringBytes, stringOffsets[index], length, encoding);
			}
		} catch(Exception e) {
			return null;
		}
	}

	static void buildStringCache() {
		// Decoded into a local array first, because getStringAt switches to strings as soon as it
		// is non-null.
		String cache[] = new String[stringCount];
		for(int i = 0; i < stringCount; i++)
			cache[i] = getStringAt(i);

		strings = cache;
		stringOffsets = null;
		stringBytes = null;
		collectGarbageIfNeeded();
	}

	static void clearStringCache() {
		if(strings != null) {
			for(int i = 0; i < stringCount; i++) {
				strings[i] = null;
			}

			strings = null;
		}
		stringOffsets = null;
		stringBytes = null;
		stringCount = 0;
	}

	static void closeRecordStore() {
		if(recordStore == null)
			return;
		try {
			recordStore.closeRecordStore();
		} catch(RecordStoreException e) {
		}
		recordStore = null;
	}

	private static void openRecordStore(String name) throws RecordStoreException {
		// Opens another suite's shared store when that is configured and both names are set;
		// otherwise opens this suite's own store, creating it if needed.
		if(GameConfig.sharedRecordStore && vendorName != null && suiteName != null) {
			recordStore = RecordStore.openRecordStore(name, vendorName, suiteName);
		}
		else {
			recordStore = RecordStore.openRecordStore(name, true);
		}
	}

	/**
	 * The store holds one record, id 1; null when it is empty or cannot be opened, and the store
	 * is closed either way.
	 */
	static byte[] readRecord(String name) {
		byte data[] = null;
		try {
			openRecordStore(name);
			if(recordStore.getNumRecords() > 0)
				data = recordStore.getRecord(1);
		} catch(RecordStoreException e) {
			data = null;
		}
		closeRecordStore();
		return data;
	}

	static void writeRecord(String name, byte data[]) {
		try {
			openRecordStore(name);
			// Overwrites record 1, or adds it to an empty store.
			if(recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, data.length);
			else
				recordStore.addRecord(data, 0, data.length);
		} catch(RecordStoreException e) {
		}
		closeRecordStore();
	}

	/**
	 * recordData stays referenced until closeStream releases it; a missing record gives a null
	 * stream.
	 */
	private static InputStream openRecordStream(String name) {
		recordData = null;
		try {
			recordData = readRecord(name);
		} catch(Exception e) {
		}
		InputStream stream = null;
		if(recordData != null)
			stream = new ByteArrayInputStream(recordData);
		return stream;
	}
}
