/*
 * Holds the game's shared static state and helpers: a byte-array save record with fixed offsets
 * for settings, per-world level flags and per-level bests; key masks filled by the key callbacks
 * and advanced once per frame; a cache of sound bytes played through a single MIDP Player; and
 * small integer math helpers. Key callbacks OR bits into masks that updateKeyState later clears,
 * so game logic must read them before that call each frame. Sounds only play after setCacheSize
 * and loadSounds have filled the cache. The save accessors only edit flags3, and the update paths
 * call saveRecord after changing it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable
{

	static GloftPOPC midlet;
	private static ScreenData currentScreen;
	private static ScreenData buttonSprite;
	private static ScreenData arrowFrame;
	private static int[] textEnd = new int[8];
	static boolean fullVersion;
	static boolean flashToggle;
	/**
	 * Per-run counters; updateBestScore reads entries 2, 4 and 5 from here.
	 */
	static int[] stats = new int[14];
	static int difficulty;
	/**
	 * updateBestScore and the other save calls pass levelIndex as the level and mode as the world.
	 */
	public static int levelIndex;
	public static int mode;
	private static Graphics backBuffer2;
	private static boolean glyphCount;
	private static byte[][] indexedTiles;
	private static int animTimer;
	static boolean levelUnlocked = false;
	private static int fxX;
	private static int cursorRow;
	private static int cursorCol;
	private static int flags;
	private static int flagTimer;
	private static int animFrame;
	private static int flashTimer;
	private static Animation currentPalette;
	static int glyphLowerBase = 128;
	static int textPosA = 0;
	static boolean active = false;
	private static int[][] cellStats = null;
	private static int lineCount;
	private static int flags2;
	private static int[] bufferInts;
	private static short[] loadProgress;
	private static short[] loadIndex;
	private static short[] readPos;
	static int sidebarOffset = 480;
	static int sidebarDir = 402;
	static byte inputMode = 0;
	static byte[] saveBuffer;
	static boolean needsRepaint;
	static boolean hintShown;
	static int particleY;
	static int selectedOption = -1;
	static int keyQueue;
	static int pendingFade;
	static boolean exitRequested;
	public static int currentScene = 0;
	private static int[] sceneStack = new int[8];
	private static int[] keyHistory = new int[8];
	private static int[] pathStack = new int[8];
	private static short[] currentMenuItems;
	private static short[] itemCodes = new short[20];
	private static boolean active2;
	private static int comboFlag = 0;
	private static int comboStep;
	private static int[] frameTimes = new int[2];
	static byte[] keyMap = new byte[31];
	private static short[] savedSelection;
	private static short[] keyCodes;
	private static int[] intBuf;

	// Save record: each world takes 211 bytes from offset 10 (level flags, rank at +15,
	// then 13-byte level entries from +16); offset 854 holds the current world, 855 the world flags.
	static byte[] flags3;

	/**
	 * State of the linear congruential generator in nextRandom; it can become negative after the
	 * multiply wraps.
	 */
	private static int randomSeed;
	/**
	 * Keys pressed since the last updateKeyState; cleared at the end of each frame.
	 */
	private static int keysDown;
	/**
	 * Keys currently held, set on press and cleared on release.
	 */
	private static int keysHeldState;
	/**
	 * Also stays set while a key is held; updateKeyState copies keysHeldState into it each frame.
	 */
	private static int keysDownPrev;
	private static int holdFrames;
	private static int keysReleased;
	private static int idleFrames;
	/**
	 * Each row is a four-step key sequence of key masks; the first element starts tracking and the
	 * rest must follow on the next frames that have a press.
	 */
	private static int[][] comboTable =
	{
		{512, 128, 2, 8},
		{16, 16, 64, 64},
		{1, 1, 1, 4},
		{2, 2, 2, 8},
		{8, 8, 8, 2}
	};
	/**
	 * Bit n is set once row n of comboTable has been entered in full; nothing in this code clears
	 * it.
	 */
	static int comboDone;
	private static int comboIndex = 0;
	private static int comboTrack = -1;

	/**
	 * Parallel to mediaMimeTypes: the first byte of a cached sound is looked up here to pick the
	 * MIME type.
	 */
	static byte[] mediaTypeCodes = {77, 82, 35, 73};
	static String[] mediaMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
	/**
	 * Sound on/off setting, stored in save byte 1; when false playSound only updates lastIndex.
	 */
	static boolean isLoading;
	static int cacheSize;

	// Each entry packs the load-group mask (bits 13 and up), a flag (bit 12),
	// the priority (bits 8-11) and the resource index (bits 0-7).
	private static int[] soundTable =
	{
		268428041,
		268428042,
		268427537,
		268427536,
		268427794,
		268427539,
		268427539,
		268427532,
		268427533,
		536862727,
		268427275,
		268427279,
		268427267,
		268427264,
		268427278,
		536875013,
		268427522,
		268427521,
		268427268,
		268427272,
		-1,
		-1,
	};

	static int lastIndex = -1;
	/**
	 * Indexed by the resource index in bits 0-7 of a soundTable entry, not by the table position.
	 */
	private static byte[][] soundCache;
	private static Player activePlayer;
	static int lastIndex2 = -1;
	static int lastMode = -1;
	/**
	 * Priority of the playing sound; a higher number cannot interrupt a started player, while an
	 * equal or lower number can.
	 */
	static int playingPriority;
	/**
	 * Table index held back while hintShown is set, replayed by resumePendingSound.
	 */
	private static int pendingPlayback = -1;
	static int[] rectBuf = new int[4];
	static final short[] colorTable;
	static short[] goalX;
	static final byte[] byteTable;

	/**
	 * Settings occupy save bytes 1-4; they are copied into flags3 first so that the saveRecord
	 * call writes the current values.
	 */
	public static final void saveSettings()
	{
		flags3[1] = (byte)( isLoading ? 1 : 0);
		flags3[2] = (byte)(fullVersion ? 1 : 0);
		flags3[3] = (byte)(flashToggle ? 1 : 0);
		flags3[4] = (byte)(difficulty);
		saveRecord();
	}

	public static final void loadSettings()
	{
		isLoading = flags3[1] != 0;
		fullVersion = flags3[2] != 0;
		flashToggle = flags3[3] != 0;
		difficulty = flags3[4];
	}

	/**
	 * Builds a fresh 856-byte record: world bits clear, every rank at -1, current world 1, bytes 2
	 * and 3 set to 1, and only level 0 of world 1 completed. When keepMusic is true, byte 1 stays
	 * 0.
	 */
	public static final void initSaveData(boolean keepMusic)
	{
		flags3 = new byte[856];
		for (int index = 0; index < flags3.length; index++)
		{
			flags3[index] = 0;
		}

		if (!keepMusic)
		{
			flags3[1] = (byte)(isLoading ? 1 : 0);
		}
		flags3[2] = 1;
		flags3[3] = 1;
		flags3[854] = (byte)1;
		for (int world = 1; world <= 4; world++)
		{
			clearLevel(world);
		}
		for (int level = 0; level <= 0; level++)
		{
			setLevelCompleted(level, 1);
		}

	}

	public static final void clearLevel(int world)
	{
		clearWorldFlag(world);
		setLevelRank(-1, world);
	}

	/**
	 * Zeroes the world's 211-byte block, sets rank -1, clears its flag bit in byte 855, marks
	 * level 0 completed and levels 1-14 not completed.
	 */
	public static final void resetWorld(int world)
	{
		int start, end;
		start = 10 + (world - 1) * 211 + 0;
		end = start + 211;
		for (int offset = start; offset < end; offset++)
		{
			flags3[offset] = 0;
		}
		clearLevel(world);
		for (int level = 0; level <= 0; level++)
		{
			setLevelCompleted(level, world);
		}
		for (int level = 1; level < 15; level++)
		{
			clearLevelCompleted(level, world);
		}
	}

	/**
	 * Each field keeps its own best: stars, the +5 value and the +9 value keep the larger number,
	 * while the +1 value keeps the smaller one, with 0 meaning none recorded yet, so any first
	 * result is stored.
	 */
	public static final void updateBestScore()
	{
		int score;
		if ((score = stats[2]) > getLevelStars(levelIndex, mode))
		{
			setLevelStars(levelIndex, mode, score);
		}
		if ((score = getTotalScore()) > getBestTime(levelIndex, mode))
		{
			setBestTime(levelIndex, mode, score);
		}
		if (((score = getBestScore(levelIndex, mode)) == 0 || stats[5] < score))
		{
			setBestScore(levelIndex, mode, stats[5]);
		}
		if ((score = stats[4]) > getBestBonus(levelIndex, mode))
		{
			setBestBonus(levelIndex, mode, score);
		}
		saveRecord();
	}

	/**
	 * Sums the star bytes of levels 0..level-1 and adds 3. Example: level 2 with stored stars 3
	 * and 2 gives 8; level 0 gives 3.
	 */
	public static final int getTotalStars(int level, int world)
	{
		int offset = 10 + (world - 1) * 211 + 16 + 0 + 0;
		int total = 3;
		for (int i = 0; i < level; i++)
		{
			total += flags3[offset];
			offset += 13;
		}
		return total;
	}

	public static final int getLevelStars(int level, int world)
	{
		return flags3[10 + (world - 1) * 211 + 16 + level * 13 + 0];
	}

	public static final void setLevelStars(int level, int world, int score)
	{
		flags3[10 + (world - 1) * 211 + 16 + level * 13 + 0] = (byte)(score);
	}

	/**
	 * Sums the +1 field of the first level entries; 13 bytes separate each entry.
	 */
	public static final int getScoreSum(int level, int world)
	{
		int offset = 10 + (world - 1) * 211 + 16 + 1;
		int total = 0;
		for (int i = 0; i < level; i++)
		{
			total += readInt(offset);
			offset += 12 + 1;
		}
		return total;
	}

	public static final int getBestScore(int level, int world)
	{
		return readInt(10 + (world - 1) * 211 + 16 + 1 + level * (12 + 1));
	}

	public static final void setBestScore(int level, int world, int score)
	{

		writeInt(10 + (world - 1) * 211 + 16 + 1 + level * (12 + 1), score);
	}

	/**
	 * Adds the +5 field over all 15 level entries of the world.
	 */
	public static final int getWorldBestSum(int world)
	{
		int offset = 10 + (world - 1) * 211 + 16 + 0 + 5;
		int total = 0;
		for (int i = 0; i < 15; i++)
		{
			total += readInt(offset);
			offset += 12 + 1;
		}
		return total;
	}

	public static final int getBestTime(int level, int world)
	{
		return readInt(10 + (world - 1) * 211 + 16 + 5 + level * (12 + 1));
	}

	public static final void setBestTime(int level, int world, int value)
	{
		writeInt(10 + (world - 1) * 211 + 16 + 5 + level * (12 + 1), value);
	}

	public static final int getBestBonus(int level, int world)
	{
		return readInt(10 + (world - 1) * 211 + 16 + 9 + level * (12 + 1));
	}

	public static final void setBestBonus(int level, int world, int value)
	{
		writeInt(10 + (world - 1) * 211 + 16 + 9 + level * (12 + 1), value);
	}

	public static final boolean isLevelCompleted(int level, int world)
	{
		if ((flags3[10 + (world - 1) * 211 + 0 + level] & 0x01) != 0)
		{
			return true;
		}
		return false;
	}

	public static final void clearLevelCompleted(int level, int world)
	{
		flags3[10 + (world - 1) * 211 + 0 + level] = (byte)0x00;
	}

	public static final void setLevelCompleted(int level, int world)
	{
		flags3[10 + (world - 1) * 211 + 0 + level] = (byte)0x01;
	}

	/**
	 * Without the world bit set, the value is the highest completed level times 100 over 14.
	 * Example: level 7 gives 50; no completed level (-1) gives -7 by truncating division.
	 */
	public static final int getWorldPercent(int world)
	{
		if (isWorldFlagSet(world))
		{
			return 100;
		}
		int total = 0;
		return (100 * getHighestCompletedLevel(world)) / (12 + 2);
	}

	public static final int getHighestCompletedLevel(int world)
	{
		// Scans levels 13 down to 0, so the completed flag of level 14 is not considered.
		for (int level = 13; level >= 0; level--)
		{
			if (isLevelCompleted(level, world))
			{
				return level;
			}
		}
		return -1;
	}

	public static final void setWorldFlag(int world)
	{
		// Byte 855 holds one bit per world number; world 4 uses bit 4.
		flags3[855] |= 1 << world;
	}

	public static final void clearWorldFlag(int world)
	{
		flags3[855] &= ~(1 << world);
	}

	public static final boolean isWorldFlagSet(int world)
	{
		if ((flags3[855] & (1 << world)) != 0)
		{
			return true;
		}
		return false;
	}

	public static final void setCurrentWorldIndex(int world)
	{
		flags3[854] = (byte)(world);
	}

	public static final int getCurrentWorldIndex()
	{
		return flags3[854];
	}

	public static final int getLevelRank(int world)
	{
		return flags3[10 + (world - 1) * 211 + 15];
	}

	/**
	 * Values of 15 or more are stored as 14; -1 is kept and is what clearLevel writes.
	 */
	public static final void setLevelRank(int rank, int world)
	{
		if (rank >= 15)
		{
			rank = 14;
		}
		flags3[10 + (world - 1) * 211 + 15] = (byte)(rank);
	}

	public static final int getUnlockFlags()
	{
		return readInt(6);
	}

	/**
	 * The int at offsets 6-9 is a bitmask. Only the first unlock of a bit shows the box and saves,
	 * so repeated calls do nothing.
	 */
	public static final void unlockFlag(int bit)
	{
		int unlocked;
		if (((unlocked = getUnlockFlags()) & (1 << bit)) == 0)
		{
			startBox(bit, 144, 3);
			writeInt(6, unlocked | (1 << bit));
			saveRecord();
		}
	}

	/**
	 * Big-endian 4-byte read; masking each byte with 0xFF stops sign extension. Example: bytes
	 * 1,2,3,4 give 0x01020304.
	 */
	public static final int readInt(int offset)
	{
		return ((flags3[offset] & 0xFF) << 24) | ((flags3[offset + 1] & 0xFF) << 16) | ((flags3[offset + 2] & 0xFF) << 8) | (flags3[offset + 3] & 0xFF);
	}

	/**
	 * Stores the value as 4 big-endian bytes, the reverse of readInt.
	 */
	public static final void writeInt(int offset, int value)
	{
		flags3[offset] = (byte)((value & 0xFF000000) >> 24);
		flags3[offset + 1] = (byte)((value & 0x00FF0000) >> 16);
		flags3[offset + 2] = (byte)((value & 0x0000FF00) >> 8);
		flags3[offset + 3] = (byte)((value & 0x000000FF));
	}

	// Integer square root, bit by bit
	static final int isqrt(int n)
	{
		// Takes one result bit per pass, from bit 14 down to bit 0, and subtracts its
		// contribution. Example: 16 gives 4, 15 gives 3. A negative n fails every comparison and
		// gives 0.
		int i = 0;
		int j = 1 << 28;
		do
		{
			if (i + j <= n)
			{
				n -= i + j;
				i = (i >> 1) + j;
			}
			else
			{
				i >>= 1;
			}
			j >>= 2;
		}while (j != 0);
		return i;
	}

	/**
	 * Folds the angle into 0..90 before the table lookup. Example: 210 becomes -sinDeg(30), and
	 * 120 becomes sinDeg(60).
	 */
	static final int sinDeg(int angle)
	{
		if (angle >= 360)
		{
			return sinDeg(angle - 360);
		}
		if (angle < 0)
		{
			return sinDeg(angle + 360);
		}
		if (angle > 180)
		{
			return -sinDeg(angle - 180);
		}
		if (angle > 90)
		{
			return sinDeg(180 - angle);
		}
		return sinTable[angle];
	}

	static final int cosDeg(int angle)
	{
		return sinDeg(angle + 90);
	}

	/**
	 * A zero max returns 0 without advancing the seed. The product can wrap, making the seed
	 * negative, so the remainder is mirrored to keep the result within 0..|max|-1.
	 */
	public static final int nextRandom(int max)
	{
		if (max != 0)
		{
			randomSeed = (randomSeed * 59051 + 177149) % 14348907;
			if ((max = randomSeed % max) < 0)
			{
				max = -max;
			}
		}
		return max;
	}

	/**
	 * Negative device codes are negated first. The digit keys (48-57) map to bits 0-9, '#' to bit
	 * 10, '*' to bit 11, and codes 1, 2, 5, 6 and 20-22 to bits 12-18; anything else maps to 0.
	 */
	private static int keyCodeToMask(int keyCode)
	{
		int mask;
		if (keyCode < 0)
		{
			keyCode = -keyCode;
		}
		switch (keyCode)
		{
		case 48:
			mask = 1 << 0;
			break;
		case 49:
			mask = 1 << 1;
			break;
		case 50:
			mask = 1 << 2;
			break;
		case 51:
			mask = 1 << 3;
			break;
		case 52:
			mask = 1 << 4;
			break;
		case 53:
			mask = 1 << 5;
			break;
		case 54:
			mask = 1 << 6;
			break;
		case 55:
			mask = 1 << 7;
			break;
		case 56:
			mask = 1 << 8;
			break;
		case 57:
			mask = 1 << 9;
			break;
		case 20:
			mask = 1 << 16;
			break;
		case 21:
			mask = 1 << 18;
			break;
		case 22:
			mask = 1 << 17;
			break;
		case 6:
			mask = 1 << 15;
			break;
		case 1:
			mask = 1 << 14;
			break;
		case 2:
			mask = 1 << 12;
			break;
		case 5:
			mask = 1 << 13;
			break;
		case 42:
			mask = 1 << 11;
			break;
		case 35:
			mask = 1 << 10;
			break;
		default:
			mask = 0;
			break;
		}
		return mask;
	}

	private static void updateCombo()
	{
		// Only frames with a fresh press move the combo forward, so pausing between keys does not
		// reset it. A wrong press drops the sequence, and the first row whose opening key matches
		// wins. Example: masks 16, 16, 64, 64 on four pressing frames complete row 1.
		if (anyKeyDown())
		{
			if (comboTrack == -1)
			{
				for (int track = 0; track < comboTable.length; track++)
				{
					if (isKeyDown(comboTable[track][0]))
					{
						comboTrack = track;
						comboIndex++;
						return;
					}
				}
			}
			else
			{
				if (!isKeyDown(comboTable[comboTrack][comboIndex]))
				{
					comboIndex = 0;
					comboTrack = -1;
					return;
				}
				comboIndex++;
				if (comboTable[comboTrack].length == comboIndex)
				{
					completeCombo();
				}
			}
		}
	}

	private static void completeCombo()
	{
		comboDone |= 1 << comboTrack;
		comboIndex = 0;
		comboTrack = -1;
	}

	public static final void updateKeyState()
	{
		// A press resets the counter to 0 and the increment below makes it 1, so idleFrames counts
		// frames since the last press, starting at 1.
		if (keysDown != 0)
		{
			idleFrames = 0;
		}
		idleFrames++;
		// Changing the held set restarts holdFrames at -1, so it reads 0 on the first frame of a
		// new key combination.
		if (keysDownPrev != keysHeldState)
		{
			holdFrames = -1;
		}
		if (keysDownPrev != 0)
		{
			holdFrames++;
		}
		keysDownPrev = keysHeldState;
		keysReleased = 0;
		keysDown = 0;
	}

	/**
	 * A press sets all three masks, so isKeyDown and isKeyJustPressed both report it until the
	 * next updateKeyState.
	 */
	protected final void keyPressed(int keyCode)
	{
		keysDown |= keyCodeToMask(keyCode);
		keysDownPrev |= keysDown;
		keysHeldState |= keysDown;
	}

	protected final void keyReleased(int keyCode)
	{
		// A release clears the key from every mask at once; only keysReleased keeps it, until
		// updateKeyState.
		keysReleased |= keyCodeToMask(keyCode);
		keysHeldState &= ~keysReleased;
		keysDownPrev &= ~keysReleased;
		keysDown &= ~keysReleased;
	}

	public static final boolean isKeyJustPressed(int mask)
	{
		if ((keysDownPrev & mask) != 0)
		{
			return true;
		}
		return false;
	}

	public static final boolean isKeyDown(int mask)
	{
		if ((keysDown & mask) != 0)
		{
			return true;
		}
		return false;
	}

	public static final boolean isKeyJustReleased(int mask)
	{
		if ((keysReleased & mask) != 0)
		{
			return true;
		}
		return false;
	}

	public static final boolean anyKeyDown()
	{
		if (keysDown != 0)
		{
			return true;
		}
		return false;
	}

	public static final void clearKeys()
	{
		keysReleased = 0;
		keysDown = 0;
		keysDownPrev = 0;
		keysHeldState = 0;
	}

	static final String getMimeType(byte type) throws Exception
	{
		int i;
		for (i = 0; i < mediaTypeCodes.length && mediaTypeCodes[i] != type; i++)
		{
			;
		}
		if (i < mediaTypeCodes.length)
		{
			return mediaMimeTypes[i];
		}
		return "";
	}

	static final int bitMask(int bit)
	{
		return 1 << bit;
	}

	/**
	 * Allocates a new cache and drops any loaded bytes. The size must exceed the largest resource
	 * index in soundTable, and this must run before loadSounds or playSound.
	 */
	static final void setCacheSize(int size) throws Exception
	{
		cacheSize = size;
		soundCache = new byte[cacheSize][];
	}

	static final void loadSounds(int mask)
	{
		lastIndex = -1;
		try
		{
			byte[] bytes;
			openResource("/22");
			for (int i = 0; i < soundTable.length; i++)
			{
				if (soundTable[i] != -1)
				{
					// Bits 13 and up hold the load groups; a sound loads when any of its group
					// bits is in mask.
					int flagBits = (soundTable[i] >> 13) & 0x0007ffff;
					if ((flagBits & mask) != 0)
					{
						int soundIndex = (soundTable[i] >> 0) & 0x000000ff;
						if (soundIndex < 255)
						{
							bytes = readBytes(soundIndex);
							soundCache[soundIndex] = bytes;
						}
					}
				}
			}
			closeStream();
			System.gc();
		}
		catch (Exception exception)
		{
			// Any failure stops loading the remaining sounds.
			exception.printStackTrace();
		}
	}

	static final void playSound(int index)
	{
		// Index 21 is a -1 entry; it is redirected to 15.
		if (index == 21)
		{
			index = 15;
		}
		if (index < 0 || index >= soundTable.length)
		{
			return;
		}
		if (soundTable[index] == -1)
		{
			return;
		}
		// While hintShown is set, the request is stored for resumePendingSound instead of playing.
		if (hintShown)
		{
			lastMode = index;
			pendingPlayback = lastMode;
			return;
		}
		// loop is 0 when bit 12 is set; such sounds are remembered in lastIndex even when they
		// cannot play.
		int loop = (soundTable[index] & 0x00001000) != 0 ? 0 : 1;
		int priority = (soundTable[index] >> 8) & 0x0000000f;
		int soundIndex = (soundTable[index] >> 0) & 0x000000ff;
		try
		{
			if (soundIndex < 255)
			{
				if (loop == 0)
				{
					lastIndex = soundIndex;
				}
				if (!isLoading)
				{
					return;
				}
				if (soundCache[soundIndex] == null)
				{
					return;
				}
				if (index == 0 && currentScene == 14)
				{
					return;
				}
				// 400 is Player.STARTED: a started sound with a lower priority number blocks this
				// one.
				if (priority > playingPriority && activePlayer != null && activePlayer.getState() == 400)
				{
					return;
				}
				// Re-requesting the sound that is already started does nothing; if it has stopped,
				// the same Player is started again instead of being rebuilt.
				if (index == lastMode && activePlayer != null)
				{
					if (activePlayer.getState() == 400)
					{
						return;
					}
				}
				else
				{
					stopPlayer(-1);
					// The MIME type comes from the first byte of the cached data; realize prepares
					// the player before start.
					activePlayer = Manager.createPlayer(new ByteArrayInputStream(soundCache[soundIndex]), getMimeType(soundCache[soundIndex][0]));
					activePlayer.realize();
				}
				lastIndex2 = soundIndex;
				lastMode = index;
				playingPriority = priority;
				activePlayer.start();
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	static final void releaseSounds(int mask)
	{
		stopSound();

		for (int i = 0; i < soundTable.length; i++)
		{
			if (soundTable[i] != -1)
			{
				int flagBits = (soundTable[i] >> 13) & 0x0007ffff;
				int soundIndex = (soundTable[i] >> 0) & 0x000000ff;
				if ((flagBits & mask) != 0)
				{
					// Compares lastIndex with the table position i.
					if (lastIndex == i)
					{
						lastIndex = -1;
					}
					try
					{
						if (soundIndex < 255)
						{
							soundCache[soundIndex] = null;
						}
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
					}
				}
			}
		}
	}

	static final void resumePendingSound()
	{
		if (pendingPlayback != -1)
		{
			playSound(pendingPlayback);
		}
		pendingPlayback = -1;
	}

	static final void queuePendingSound()
	{
		// Only table index 15 survives a queue/resume cycle; any other sound is dropped.
		if (lastMode == 15)
		{
			pendingPlayback = lastMode;
		}
		else
		{
			pendingPlayback = -1;
		}
		stopPlayer(-1);
	}

	static final void stopSound()
	{
		stopPlayer(-1);
	}

	static final void stopPlayer(int soundIndex)
	{
		if (soundIndex == -1)
		{
			lastIndex = -1;
		}
		try
		{
			// Nothing to release when no player was started.
			if (lastIndex2 == -1 || activePlayer == null)
			{
				return;
			}
			activePlayer.stop();
			activePlayer.deallocate();
			activePlayer.close();

			activePlayer = null;
			lastIndex2 = -1;
			// With -1 and no player, the next sound of any priority may start.
			playingPriority = -1;

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Leaves x, y, width, height in rectBuf. With frame < 0 it takes the union of all frames of
	 * the group, or of the whole set when group is -1. The minimums and maximums start at 0, so
	 * the origin is always inside. Example: frames (-5,-10)-(20,4) and (2,3)-(30,12) give -5, -10,
	 * 35, 22.
	 */
	static final void computeBounds(ScreenData set, int group, int frame)
	{
		if (frame >= 0)
		{
			if (group < 0)
			{
				set.getBounds(rectBuf, frame, 0, 0, 0, 0, 0);
			}
			else
			{
				set.getBounds(rectBuf, group, frame, 0, 0, 0, 0, 0);
			}
			rectBuf[2] -= rectBuf[0];
			rectBuf[3] -= rectBuf[1];
			return;
		}
		int count = (group == -1 ? set.frames.length : set.frameCount(group));
		int minX = 0;
		int minY = 0;
		int maxX = 0;
		int maxY = 0;
		for (int i = 0; i < count; i++)
		{
			if (group == -1)
			{
				set.getBounds(rectBuf, i, 0, 0, 0, 0, 0);
			}
			else
			{
				set.getBounds(rectBuf, group, i, 0, 0, 0, 0, 0);
			}
			if (minX > rectBuf[0])
			{
				minX = rectBuf[0];
			}
			if (minY > rectBuf[1])
			{
				minY = rectBuf[1];
			}
			if (maxX < rectBuf[2])
			{
				maxX = rectBuf[2];
			}
			if (maxY < rectBuf[3])
			{
				maxY = rectBuf[3];
			}
		}
		rectBuf[0] = minX;
		rectBuf[1] = minY;
		rectBuf[2] = maxX - minX;
		rectBuf[3] = maxY - minY;
	}

	/**
	 * Width and height are maximised separately and may come from different frames; the position
	 * is always 0,0.
	 */
	static final void computeMaxSize(ScreenData set, int group)
	{
		int count = (group == -1 ? set.frames.length : set.frameCount(group));
		int maxW = 0;
		int maxH = 0;
		for (int i = 0; i < count; i++)
		{
			if (group == -1)
			{
				set.getBounds(rectBuf, i, 0, 0, 0, 0, 0);
			}
			else
			{
				set.getBounds(rectBuf, group, i, 0, 0, 0, 0, 0);
			}
			int w = rectBuf[2] - rectBuf[0];
			int h = rectBuf[3] - rectBuf[1];
			if (w > maxW)
			{
				maxW = w;
			}
			if (h > maxH)
			{
				maxH = h;
			}
		}
		rectBuf[0] = 0;
		rectBuf[1] = 0;
		rectBuf[2] = maxW;
		rectBuf[3] = maxH;
	}

	/**
	 * Wraps once past either end and clamps anything further. Example with 0..4: -1 gives 4, 5
	 * gives 0, 6 gives 1, -10 gives 0, 12 gives 4.
	 */
	static final int wrapIndex(int value, int min, int max)
	{
		if (value < min)
		{
			value = clampIndex(max - (min - (value + 1)), min, max);
		}
		else if (value > max)
		{
			value = clampIndex(min + ((value - 1) - max), min, max);
		}
		return value;
	}

	static final int clampIndex(int value, int min, int max)
	{
		if (value < min)
		{
			value = min;
		}
		else if (value > max)
		{
			value = max;
		}
		return value;
	}

}
