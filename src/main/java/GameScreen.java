/*
 * Holds the game's shared static state and draws scrolling tile-map layers through an off-screen
 * buffer that wraps at its edges. loadTileHeader decodes each layer's header and tile indices into
 * tileHeaders and tileData or tileData16. refreshRegion then paints only the tile strips that
 * have newly come into the 240 by 265 view, using drawTileArea and drawTileRow. drawScrolled
 * copies the buffer to the screen in up to four blocks. The clip bounds, the dirty flag and
 * lastTarget carry over between refreshRegion calls, and each refresh repaints everything unless
 * lastTarget is still 2 from the previous one. The buffer must exist, via ensureBufferImage,
 * before any of these draw into it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameScreen extends Canvas implements Runnable {
	/**
	 * Used for the BLOOD application property and passed to Config.init during loading.
	 */
	static GloftPOPC midlet;
	static GameScreen instance;
	/**
	 * sprites2[0] is the font sprite used for all text drawn in this class.
	 */
	private static Sprite[] sprites2;
	private static score dialog;
    /**
     * Fixed pool of 32 sprite references.
     */
	public static Sprite[] sprites = new Sprite[32];
	private static Sprite background2;
	private static Sprite cursorSprite;
	private static Sprite bottomPanel;
	private static Sprite bgSprite;
	private static Sprite activeMenu;
	private static Sprite borderSprite;
	private static Sprite highlightSprite;
	private static Sprite bubbleSprite;
	private static score currentMenu;
	public static Fighter hero;
    /**
     * Actor pool; the first actorCount entries are live, and removeEntity keeps that prefix dense
     * by swapping.
     */
	public static Actor[] actors;
    /**
     * Object indices of up to four live non-NPC actors; -1 marks a free entry, and lastTick counts
     * the filled ones.
     */
	public static int[] slotIds = new int[4];
	public static int lastTick;
	public static int actorCount;
    /**
     * Current value of each stat, set only through setStat, which clamps it to its pair in
     * statRanges.
     */
	private static int[] slotValues = new int[8];
    /**
     * One bit per stat index, set by setStat whenever that stat's value changes.
     */
	public static int focusState;
	static byte[][][] mapLayers;
    /**
     * cmdCodes and tileFlags form a queue of up to 64 (code, value) pairs, filled by pushEvent and
     * counted by eventCount.
     */
	static byte[] cmdCodes = new byte[64];
	static int[] tileFlags = new int[64];
	/**
	 * Cleared when the loading state exits; drawScreen uses eventCount - 1 as the progress bar's
	 * maximum.
	 */
	static byte eventCount;
	static byte cmdIndex;
	/**
	 * Bits read by runStep and drawScreen: 1 blacks out the top 269 rows, 2 fills a gradient, 4
	 * paints the layout, 8 skips the entry prerender, 0x10 creates the dialog, 0x20 shows tip text
	 * and 0x40 draws the progress bar. For example, 116 is 0x40|0x20|0x10|4.
	 */
	static byte eventFlags;
	static boolean editMode;
	static boolean vibrationEnabled;
    /**
     * Counters read and written directly. onEvent adds one to stats[5] on each update frame with
     * no active scripts, and counts stats[6] down to zero on levels up to 11.
	 * Slots 0 to 5 hold counters from play, with slot 5 in ticks (divided by 24 to give seconds);
	 * slot 6 is a remaining-time value; slots 8 to 12 are score components; slot 13 is the cached
	 * total, or -1 when it must be recomputed.
	 */
	static int[] stats = new int[14];
	static int soundVolume = 0;
	static int langId;
	public static int gameMode2;
	public static int pixelsPerStep;
	/**
	 * refreshRegion sets this to 0 on entry and to 2 once it has finished. Any other value seen on
	 * entry means the buffer contents can't be reused.
	 */
	private static int lastTarget = 0;
	/**
	 * Off-screen back buffer, created once by ensureBufferImage. The tile code treats it as 17 by
	 * 18 tiles of 16 pixels (272 by 288) that wrap around, while the clips set on it cover 272 by
	 * 297.
	 */
	private static Image bufferImage;
	/**
	 * Graphics for bufferImage, obtained once. Each draw into it sets its own clip first, because
	 * the last clip set on it stays in effect.
	 */
	private static Graphics bufferGraphics;
	// tile bounds currently held in the back buffer
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int clipBottom;
	private static short[][] tileData16;
	/**
	 * Seven decoded header shorts per layer. Fields 0 and 1 multiply to give the tile count. Field
	 * 3 goes to addLruEntry. Field 6 selects byte or short storage and is also the value
	 * drawTileRow treats as an empty cell.
	 */
	private static short[][] tileHeaders;
	private static int itemWidth;
	private static int itemHeight;
	private static int moveWidth;
	private static int moveHeight;
	public static int currentLevel;
	static int mapWidth;
	/**
	 * Tile sprite for each layer, indexed the same way as tileHeaders; drawTileArea draws layer i
	 * with loadedSprites[i].
	 */
	private static Sprite[] loadedSprites;
	/**
	 * When set, every tile is drawn with transform bit 2 added, and drawBuffer copies the buffer
	 * through drawRegion with transform 1 and a negated y.
	 */
	static boolean flipped = false;
	static int[] xorBuffer;
	private static int itemCell;
	private static int moveCell;
	private static int pixelOffset;
	private static int moveOffset;
	private static int mapBase;
	private static int dataOffset;
	public static int levelIndex;
	private static int nextFlag;
	public static int stageIndex;
	private static int entityStride;
	private static score infoDialog;
	private static score textDialog;
	static int originX = 0;
	static int originY = 0;
	static int scaleX = 128;
	static int scaleY = 128;
	static int shiftX = 0;
	static int shiftY = 0;
	static boolean transitionActive = false;
	static int fadeCounter = 0;
	static boolean fadeActive = false;
	static int activeSpriteFrame = 0;
	static score[] dialogs;
	static int dialogCount;
    /**
     * 40 entries of two ints each: the even int packs state, count and index, or is -1 when the
     * entry is free; the odd int packs the next link in its low 16 bits and the prev link in its
     * high 16 bits.
     */
	public static int[] buttonStates;
    /**
     * Number of live entries in buttonStates; cameraY and cameraZ are the two ends of the circular
     * list, and both are -1 while it is empty.
     */
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
  /**
   * Per-layer minX, minY, maxX, maxY of the live particles, in fixed-point world units, rebuilt on
   * every updateParticles call.
   */
	private static int[][] entityBounds = (int[][]) null;
    /**
     * Per slot, a ring of 40 particle records of 10 ints; savedXs holds the ring's last write
     * position and savedYs the slot's list handle.
     */
	private static int[][][] layerGrid = (int[][][]) null;
	private static int[] savedXs = null;
	private static int[] savedYs = null;
  // ARGB buffer for translucent fills, drawn in 74x37 tiles
	private static int[] itemCounts2;
  /**
   * Camera x before shake; cameraTargetY is its y partner.
   */
	private static int animSpeed;
	private static int lastClicked = -1;
	private static int bonusCounter;
	private static int coins;
	// ARGB value; its alpha byte drives the panel fade
	private static int colorValue;
	private static int spawnCooldown;
	static int[][] keyMap;
	static byte[][] directionMasks = {{1, 4, 1, 4}, {1, 16, 1, 16}};
  /**
   * Parallax camera positions for the two directionMasks layers, filled by updateScaledAnchors.
   */
	static short[][] anchorPoints = new short[2][2];
	private static final int[] shakeOffsets = {0, -2, 2, -3, 3, -3, 3};
	public static Actor cameraTarget;
	private static int targetValue;
	private static int desiredX;
	private static int desiredY;
	public static int viewX;
	public static int viewY;
  /**
   * Camera velocity in x, 8.8 fixed point; scratchB is the y velocity.
   */
	private static int scratchA;
	private static int scratchB;
  /**
   * Frames of shake remaining; zero means no shake.
   */
	private static int scratchC;
	private static int cameraTargetY;
  /**
   * Camera limits as x1, y1, x2, y2; the camera centre is kept 120 and 132 pixels inside them.
   */
	private static int[] buttonY = {120, 132, 120, 132};
  /**
   * Camera behaviour bits read by updateCamera, tickCamera and drawHud; bit 0x10 freezes the
   * follow logic.
   */
	private static int animOffset;
	private static int lastRegion = 0;
	private static int cellHeight;
	public static byte controlMode = 0;
    /**
     * Start offset of each object's record in glyphY, plus one trailing entry holding the end of
     * the last record, so record i spans glyphX[i] to glyphX[i+1].
     */
	private static short[] glyphX;
	private static short[] glyphY;
    /**
     * Per-object flag byte, first taken from record field 6; it outlives the actor, so bits set
     * through setEntityFlags persist after removal.
     */
	private static byte[] objectFlags;
    /**
     * Id of each object, copied from the second short of its record; findObjectIndex searches
     * this.
     */
	private static short[] cellAnim;
    /**
     * Grid-cell mask of each object's bounds, as built by computeMask.
     */
	private static long[] timestamps;
    /**
     * Bounds of each object as {left, top, right, bottom}.
     */
	private static short[][] frameTable;
    /**
     * Actor slot holding each object's live actor, or -1 when none is spawned.
     */
	private static byte[] actorSlots;
	static int canvasWidth = 480;
	static int canvasHeight = 397;
	private static short[] cellMask;
	private static short[] cellState;
    /**
     * Number of link entries an object reserves, indexed by its type's field 1, so that field must
     * be 0 to 2.
     */
	static int[] menuOrder = {0, 3, 4};
	static byte gameMode = 0;
	static byte[] mapData;
	static short[] snapshotLinks;
	static short[] snapshotHero;
	static short[] itemIds;
	static int[] dialogValues;
	static boolean fireHeld;
	static boolean assetsLoaded;
	static long lastFrameTime;
	static long frameCounter;
	static int drawPhase;
	static int focusIndex = -1;
	static int animTick;
	static int animPeriod;
	static boolean active;
	/**
	 * Paired with lastKeyMask: enterLevel stores the requested level here when it sends the player
	 * to a different level, and advanceLevel copies it to pendingLevel2.
	 */
	private static int lastTextId = -1;
	/**
	 * Is -1 when enterLevel made no redirect. The summary state later reuses it as a bit set of
	 * unlock notices, with bits 1, 2 and 4.
	 */
	private static int lastKeyMask = -1;
	private static byte[] recordBuffer;
	// State stack: previous state, its cell index and its command position
	private static int[] keyHistoryA = new int[8];
	private static int[] keyHistoryB = new int[8];
	private static int[] keyHistoryC = new int[8];
	/**
	 * Index of the top saved entry; -1 means the stack is empty. The arrays hold 8 entries, so at
	 * most 8 states can sit underneath the current one.
	 */
	private static int lineIndex = -1;
	static int targetId = -1;
	/**
	 * While flashScreen is on and busy is 0, drawScrolled shows a black view on every frame where
	 * frameNo % 2 is below 1.
	 */
	static int frameNo;
	/**
	 * Target of drawScrolled and drawBufferBlock; it is dereferenced there, so it must be set
	 * before either method runs.
	 */
	static Graphics screenGraphics;
	public static long lastPaintTime;
	private static int paintCount;
	private static boolean canExit = true;
	private static int animIndex;
	private static int fadeAlpha;
	private static int fadeTarget;
	private static int idleFrame;
	private static int iconLevel;
	private static int defaultIcon;
	private static int iconX;
	private static int anchor;
	private static int centerX;
	private static int baseY;
    /**
     * Number of loaded pages, despite the name; every per-page loop and the index getters use it.
     */
	private static int cursorX;
    /**
     * The widest page width found by loadPages, first in tiles and then multiplied by 16; camY is
     * the same for height.
     */
	private static int camX;
	private static int camY;
	private static int cursorHeight;
	private static int cursorY;
	private static boolean cursorVisible;
	private static boolean hasSubtitle;
	private static int panelX;
	private static int boxTop;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxX;
	private static int boxY;
	private static short[] cellTypes;
	private static int cellIndex = -1;
	private static int commandPos;
	private static int spaceWidth;
	private static int cursorCol;
	private static int defaultColorIdx;
	private static int bodyColorIndex;
	private static int animAlpha;
	private static int maxAlpha;
	private static int choiceTarget;
	private static byte[] lineFlags = new byte[20];
	private static byte[] lineWidths = new byte[20];
	// cursor x position for each item
	private static short[] itemCounts = new short[20];
	private static score currentPanel;
    /**
     * The nesting depth of drawLine calls. Bars and script text are drawn only at depth 0, except
     * that mode 2 also draws its bar when nested.
     */
	private static int busy = 0;
	private static boolean panelDirty;
	public static boolean enabled = true;
    /**
     * Holds the text of the current page, or null when no script text is showing. isScriptRunning
     * and updateScroll test exactly this.
     */
	private static byte[] scriptLine;
	private static int lastPageFlag;
	private static int scriptId;
    /**
     * pauseFrames counts down the frames left on a page, and pauseLength is the value it is reset
     * to after each advance.
     */
	private static int pauseFrames;
	private static int pauseLength;
    /**
     * Selects the row of menuItems used for script text and how it is shown. Mode 1 scrolls
     * upward, 2 blacks the screen, 3 and 5 add a heading and 4 fades. stopScript sets it to 7,
     * which matches none of these checks.
     */
	private static int actionCount;
    /**
     * lastRow is the first visible line of the page, lastCol the page's total line count and
     * blinkTimer2 the number of lines the last draw returned.
     */
	private static int lastRow;
	private static int lastCol;
	private static int blinkTimer;
	static int scriptCursor;
	private static boolean commandPending;
	private static int cacheSlot;
	private static int fadeLevel = 0;
	private static int cheatLength = 0;
	private static boolean chargingAttack;
	private static int dialogOffsetX;
	private static int dialogId;
	private static int dialogResult;
	private static int[] dialogPosition = new int[2];
	private static boolean introFlag = false;
	static byte[] scriptFlags = new byte[32];
	static int[] glyphOffsets = {48, 48, 0, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 0, 48,
			48, 48, 48, 48, 48, 48, 48, 48, 48};
	private static Actor activeActor;
	public static Fighter activeAnimation;
	/* ---- script */
	public static byte[][][] scriptData;
	/**
	 * Per-script state: -1 after a reset, -2 once stopped, and 0 or more while running, counting
	 * ticks; only values of 0 or more count as active.
	 */
	public static short[] scriptTimers;
	public static short[] scriptValues;
	/**
	 * For each script and block, the byte position inside the stored block of the next entry to
	 * run; a block is finished once this reaches its length minus the two trailing offset bytes.
	 */
	public static int[][] scriptOffsets;
	public static boolean needsRedraw2;
	public static boolean dirty2;
	/**
	 * Actor ids for type 2 blocks; other blocks keep the array default of zero.
	 */
	public static int[][] scriptTargets;
	/* ---- script waiting to be started */
	public static int lastRequest = -1;
	static final byte[] opcodeLengths = {6, 1, 0, 4, 6, 6, 0, 8, 4, 4, 6, 2, 2, 2, 4, 0, 0, 4, 0, 1, 3, 3, 0, 0, 0, 2, 2, 2, 0,
			0, 4, 4, 0, 2, 0, 2, 2, 0, 2, 1, 2, 6, 6, 0, 0, 2, 8, 0, 0, 0, 6, 0, 4, 4, 0};
	private static short[] fontExtra;
	private static short[] bgTiles;
    /**
     * Slot index waiting to be marked done; -1 means none, and flushPendingAnim restores -1 after
     * marking it.
     */
	private static int pendingAnim = -1;
	private static boolean flashScreen = false;
	/**
	 * stopAllScripts restores this starting value.
	 */
	private static int charsPerFrame = 10;
	private static int fontHeight;
	/* ---- current message */
	private static String currentText;
	private static InputStream resourceStream;
    /**
     * Number of bytes consumed from resourceStream; seekTo uses it to choose between skipping
     * forward and reopening the stream.
     */
	private static int streamPos;
    /**
     * Total record count across all chunk files, read from the first two header bytes.
     */
	private static short chunkCount;
    /**
     * Start offsets of the current chunk's records, with one extra entry so that each record ends
     * where the next begins.
     */
	private static int[] chunkOffsets;
	private static short indexCount;
	private static short[] indexTable;
	private static int currentChunk;
    /**
     * Scratch buffer that skipBytes reads discarded bytes into, 256 bytes at a time.
     */
	private static byte[] resourceLoadedMask = new byte[256];
	static byte[] huffLengths;
	static int[] accumTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
			4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162,
			9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551,
			12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849,
			14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135,
			16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    /**
     * Values of frameCounter at the last key press and release; equal values mean a key went down
     * and up within one frame.
     */
	public static long pressTime = -1L;
	public static long releaseTime = -1L;
    /**
     * Keys whose press arrived since the last endInputFrame; cleared there each frame, so
     * isKeyDown reports new presses only.
     */
	private static int keysDown;
    /**
     * Keys currently held: set on press, cleared on release, and never cleared by endInputFrame.
     */
	private static int keysHeldMask;
    /**
     * Both callbacks and endInputFrame keep this equal to keysHeldMask; isKeyPressed reads it as
     * "currently held".
     */
	private static int keysPressedMask;
    /**
     * Grows by one on each frame where any key is held; see endInputFrame.
     */
	private static int pressStreak;
    /**
     * Keys released since the last endInputFrame.
     */
	private static int keysReleasedMask;
    /**
     * Frames since the last new key press, counting that frame as 1.
     */
	private static int holdFrames;
    /**
     * Each row is a key sequence written as keyCodeToMask masks; the first row is keys 9, 7, 1, 3.
     * Completing row i sets bit i of cheatMatched.
     */
	private static int[][] cheatSequences = {{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
	static int cheatMatched;
    /**
     * Progress through the row at cheatIndex; cheatIndex -1 means no sequence is in progress.
     */
	private static int cheatStep = 0;
	private static int cheatIndex = -1;
    /**
     * Parallel to mimeTypes: a resource whose first byte equals entry i is played with MIME type
     * i.
     */
	static byte[] soundTypeCodes = {77, 82, 35, 73};
	static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
	static boolean soundEnabled;
	static int soundChannel;
    // Each entry packs: bits 13+ = group mask, bits 8-11 = priority, bit 12 = one-shot flag, bits 0-7 = player index
	private static int[] soundTable = {268428041, 268428042, 268427538, 268427537, 268427795, 268427540, 268427541, 268427532,
			268427533, 536862727, 268427275, 268427280, 268427267, 268427264, 268427279, 536870917, 268427522,
			268427521, 268427268, 268427272, 268428046, -1, -1};
	static int playingSound = -1;
	private static Player[] players;
	static int currentSound = -1;
	static int currentPriority = -1;
	static int soundLoop;
    /**
     * Sound id held back by playSound while assetsLoaded is set, or by pauseSoundPlayback, until
     * flushDeferredSound.
     */
	private static int queuedSound = -1;
	static int[] softKeyArea = new int[4];
	public static final short[][] softKeyCodes = {{12288}, {12290}, {12291}, {12297}, {12298}, {12292}, {8235}, {12295},
			{12296}, {12293}, {12294}, {12299}, {12300}, {0}, {1}, {2}, {12306}, {12303}, {16397}, {12305}, {16398},
			{3}};
	private static short[][] layoutTable = {{0, 0, 120, 236, 60, 232, 40, 3, 4099}, {0, 0, 120, 262, -1, 224, -1, 1, 4113},
			{0, 0, 120, 88, -1, 224, 177, 99, 4099}, {0, 0, 120, 236, 60, 232, 40, 3, 4113},
			{0, 0, 120, 257, -1, 232, 49, 3, 4099}, {0, 0, 120, 236, 60, 232, 40, 3, 4113}};
    /**
     * Rows of five ints; opcode 108 selects a row by its second argument byte, which must be 0 to
     * 4.
     */
	public static final int[][] menuLayouts = {{0, 0, 240, 297, 0}, {0, 16, 240, 33, 0}, {0, 232, 240, 49, 0},
			{0, 49, 240, 2, 16766976}, {0, 230, 240, 2, 16766976}};
	static final short[] barX = {360, 168, 120, 24};
	static final short[] barY = {576, 168, 24, 816};
	static short[][] pageCoords = {{256, 768}};
	static final short[][] offsetTable = {{12, 35}, {10, 30}, {18, 45}};
	static final short[][] offsetTable2 = {{-10, 30}, {-10, 30}, {-10, 30}};
    /**
     * Min/max pairs per stat index; setStat(2, v) overwrites entry 3, so stat 2 sets the upper
     * bound of stat 1.
     */
	static final short[] statRanges = {0, 1, 0, 0, 3, 13, 0, 1, 0, 240, 0, 1, 0, 100, 0, 1};
	static final int[] groupStarts = {0, 2, 3};
	static final int[] groupFileIds = {23, 24, 0};
	static final int[] cellFlags = {12582912, 1024, 32, 2, 2129920};
	static final int[] groupTypeBits = {16388, 33024, 4112, 8256, 65568};
	static final short[] levelData;
	static short[] moveTable;
	static short[] attackTable;
	static short[] defenseTable;
	static short[] helpMenu;
	static short[] pauseCommands;
	static short[] saveMenu;
	static short[] loadMenu;
	static short[] exitMenu;
	static short[] levelMenu;
	static short[] resultMenu;
	static final byte[] fontWidths;

	static {
		levelOrder = new short[]{8227};
		levelCostTable = new short[]{4};
		levelData = new short[]{4098, 4097, 4099, 4106, 4125, 4100, 4101, 4102, 4103};
		moveTable = new short[]{8193, 8194, 4100, 4101, 4096, 4103};
		attackTable = new short[]{4169, 4170, 4171, 4172, 4173, 4174, 4175};
		secondSubmenu = new short[]{4176, 4177, 4178, 4179, 4180, 4181, 4182, 4183, 4184, 4185, 4186, 4187, 4189, 4190};
		firstSubmenu = new short[]{4169, 4170, 4171, 4172, 4173, 4174, 4175};
		defenseTable = new short[]{8203, -1, 8224, 8201, -2, 8224, 8202, -3, 8224, 4193};
		helpMenu = new short[]{4196, 4199, 4202, 4205, 4208, 4211, 4214, 4217, 4220, 4223, 4226, 4229};
		lockedTexts = new short[]{4198, 4201, 4204, 4207, 4210, 4213, 4216, 4219, 4222, 4225, 4228, 4231};
		unlockedTexts = new short[]{4197, 4200, 4203, 4206, 4209, 4212, 4215, 4218, 4221, 4224, 4227, 4230};
		pauseMenu = new short[]{8207, 8210};
		pauseCommands = new short[]{8224, 8224};
		saveMenu = new short[]{8218, 8217};
		loadMenu = new short[]{8216, 8198};
		exitMenu = new short[]{8239, 8240};
		levelMenu = new short[]{4110, 4111, 4112, 4113};
		resultMenu = new short[]{4167, 4168};
		introMenu = new short[]{4150, 4151, 4152, 4153, 4154, 4155, 4156, 4157, 4158, 4159, 4160, 4161, 4162, 4163, 4149};
		// Indexed by currentState in loadTileHeader. Each entry is the first layer index whose
		// header is registered through addLruEntry.
		fontWidths = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
		byte[] allOnes = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		menuKinds = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1};
		levelTypes = new byte[]{3, 3, 3, 4, 5, 6, 5, 5, 6, 6, 6, 4, 6, 6, 3};
		// Fifteen records of four shorts each; the last record is all zero.
		levelTable = new short[]{14400, 60, 0, 1, 14400, 70, 0, 1, 14400, 80, 0, 1, 14400, 90, 0, 1, 14400, 115, 0, 1, 14400,
				110, 0, 0, 14400, 120, 0, 1, 14400, 160, 0, 0, 14400, 140, 0, 1, 14400, 150, 0, 1, 14400, 150, 0, 1,
				14400, 170, 0, 0, 14400, 180, 0, 0, 14400, 190, 0, 0, 0, 0, 0, 0};
		stateTable = new int[]{43, 4232, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		musicTable = new int[]{4169, 4170, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	}

	static final void initBuffers() {
		viewRect = new short[4];
		setViewCell(512, 292);
		pixelsPerStep = 1;
		itemCounts2 = new int[2738];
	}

	private static void setLastTarget(int value) {
		lastTarget = value;
	}

	private static int getLastTarget() {
		return lastTarget;
	}

	/**
	 * Creates the buffer and its Graphics only on the first call, so later sizes are ignored. The
	 * first caller therefore fixes the size, and the clips used elsewhere assume at least 272 by
	 * 297.
	 */
	private static void ensureBufferImage(int width, int height) {
		if (bufferImage == null) {
			bufferImage = Image.createImage(width, height);
		}
		if (bufferGraphics == null) {
			bufferGraphics = bufferImage.getGraphics();
		}
	}

	/**
	 * Resets the buffer clip to the full 272 by 297 area first, so that a clip left by an earlier
	 * draw can't cut the sprite off.
	 */
	private static void drawSpriteAt(Sprite sprite, int x, int y, int flagsValue) {
		bufferGraphics.setClip(0, 0, 272, 297);
		sprite.paintFrame(bufferGraphics, x, y, flagsValue, 0, 0, 0);
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the buffer's top-left corner.
	 */
	private static void drawBuffer(Graphics graphics, int x, int y) {
		if (flipped) {
			// Transform 1 is the MIDP TRANS_MIRROR_ROT180 value, which mirrors the image
			// vertically; in this mode the destination y is negated.
			graphics.drawRegion(bufferImage, 0, 0, 272, 297, 1, x, -y, 20);
			return;
		}
		graphics.drawImage(bufferImage, x, y, 20);
	}

	// Redraws only the tile columns/rows that scrolled into view since the last call,
	// or the whole view when the buffer is dirty or the view jumped.
	private static void refreshRegion(int left, int right, int top, int bottom) {
		// A lastTarget other than 2 means the buffer may no longer hold the last refresh. The
		// whole range is then repainted, with the buffer clip reset to full size.
		if (getLastTarget() != 2) {
			dirty = true;
			setClipRegion(screenGraphics, false);
			bufferGraphics.setClip(0, 0, 272, 297);
		}
		setLastTarget(0);
		int newLeft;
		// Despite their names, left and right are the first and last layer indices, while top and
		// bottom are the view's pixel x and y. The view spans columns top/16 to (top+239)/16; for
		// example, top=100 gives columns 6 to 21.
		int leftTileX = newLeft = top / 16;
		int newRight;
		int rightTileX = newRight = (top + 240 - 1) / 16;
		int topTileY = bottom / 16;
		int bottomTileY = (bottom + 265 - 1) / 16;
		// If the new range has no overlap with the tiles already buffered on either axis, nothing
		// can be reused.
		if (newRight < clipLeft || newLeft > clipRight) {
			dirty = true;
		}
		if (bottomTileY < clipTop || topTileY > clipBottom) {
			dirty = true;
		}
		// Layers are painted in order from left to right, each over the ones before it.
		for (int row = left; row <= right; row++) {
			if (dirty) {
				drawTileArea(bufferGraphics, row, newLeft, topTileY, newRight, bottomTileY);
			} else {
				// At most one side's new columns are drawn, checking the left side first. The
				// narrowed leftTileX or rightTileX then keeps the row strip from painting that
				// corner a second time. Example: buffered 6..21 and top=116 gives 7..22, so only
				// column 22 is drawn and any new rows use columns 7 to 21.
				if (newLeft != clipLeft || newRight != clipRight) {
					if (newLeft < clipLeft) {
						leftTileX = clipLeft;
						drawTileArea(bufferGraphics, row, newLeft, topTileY, clipLeft - 1, bottomTileY);
					} else if (newRight > clipRight) {
						rightTileX = clipRight;
						drawTileArea(bufferGraphics, row, clipRight + 1, topTileY, newRight, bottomTileY);
					}
				}
				if (topTileY != clipTop || bottomTileY != clipBottom) {
					if (topTileY < clipTop) {
						drawTileArea(bufferGraphics, row, leftTileX, topTileY, rightTileX, clipTop - 1);
					} else if (bottomTileY > clipBottom) {
						drawTileArea(bufferGraphics, row, leftTileX, clipBottom + 1, rightTileX, bottomTileY);
					}
				}
			}
		}
		// Records what the buffer now holds, so the next call only has to draw the difference.
		dirty = false;
		clipLeft = newLeft;
		clipTop = topTileY;
		clipRight = newRight;
		clipBottom = bottomTileY;
		setLastTarget(2);
	}

	// Copies the wrapping back buffer to the screen, splitting it where the view crosses the buffer edges.
	private static void drawScrolled(int x, int y) {
		// The view is 240 by 265 pixels, placed at screen y 16; during a flash it is filled black
		// instead of showing the map.
		if (flashScreen && busy == 0 && frameNo % 2 < 1) {
			setClipRegion(screenGraphics, false);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 16, 240, 265);
			return;
		}
		// The buffer wraps every 272 pixels across and every 288 down, matching the modulo in
		// drawTileArea. srcX and srcY give where the view starts in the buffer, and endX and endY
		// where it ends.
		int srcX = x % 272;
		int srcY = y % 288;
		int endX = (x + 240) % 272;
		int endY = (y + 265) % 288;
		// When endX is greater than srcX, the view does not cross the buffer's right edge.
		if (endX > srcX) {
			if (endY > srcY) {
				drawBufferBlock(srcX, srcY, 240, 265, 0, 16);
				return;
			}
			// Only the vertical axis wraps. Example: y=30 gives srcY=30 and endY=7, so 258 rows go
			// to screen y 16 and 7 rows from buffer row 0 go to screen y 274.
			drawBufferBlock(srcX, srcY, 240, 265 - endY, 0, 16);
			drawBufferBlock(srcX, 0, 240, endY, 0, 281 - endY);
			return;
		}
		// Only the horizontal axis wraps. Example: x=50 gives srcX=50 and endX=18, so 222 columns
		// go to screen x 0 and 18 columns from buffer x 0 go to screen x 222.
		if (endY > srcY) {
			drawBufferBlock(srcX, srcY, 240 - endX, 265, 0, 16);
			drawBufferBlock(0, srcY, endX, 265, 240 - endX, 16);
			return;
		}
		// Both axes wrap, so the view is assembled from the four corner pieces of the buffer.
		drawBufferBlock(srcX, srcY, 240 - endX, 265 - endY, 0, 16);
		drawBufferBlock(srcX, 0, 240 - endX, endY, 0, 281 - endY);
		drawBufferBlock(0, srcY, endX, 265 - endY, 240 - endX, 16);
		drawBufferBlock(0, 0, endX, endY, 240 - endX, 281 - endY);
	}

	/**
	 * Offsets the whole buffer so that buffer point (srcX, srcY) lands on screen point (dstX,
	 * dstY); for example, srcX=50 and dstX=0 draws it at x=-50. How much of it shows depends on
	 * the clip set by setClipRegion.
	 */
	private static void drawBufferBlock(int srcX, int srcY, int width, int height, int dstX, int dstY) {
		setClipRegion(screenGraphics, false);
		drawBuffer(screenGraphics, dstX - srcX, dstY - srcY);
	}

	// Draws one tile; bit 0 of the tile value selects a mirrored frame, the rest is the frame index.
	private static void drawTileRow(Graphics graphics, Sprite sprite, int x, int y, int index, int stride) {
		int zero = 0;
		int baseOffset = y;
		// A tile value equal to stride (the layer's header field 6) marks an empty cell, and
		// nothing is drawn for it.
		if (index != stride) {
			int frame = index >> 1 & 0xffff;
			int posX = x;
			int mode = 0;
			if (sprite.frames == null) {
				if ((index & 1) != 0) {
					mode = 1;
				}
				// flipped adds transform bit 2 on top of the tile's own mirror bit.
				if (flipped) {
					mode |= 2;
				}
				sprite.paintModule(graphics, frame, posX, baseOffset, mode);
				return;
			}
			// Sprites with frames go through the seven-argument paintFrame, and a mirrored tile is
			// moved right by 16 pixels, one tile width.
			if ((index & 1) != 0) {
				mode = 1;
				posX += 16;
			}
			if (flipped) {
				mode |= 2;
			}
			sprite.paintFrame(graphics, frame, posX, baseOffset, mode, 0, 0);
		}
	}

	/**
	 * Paints one layer's tiles for the inclusive column range left..right and row range
	 * top..bottom. Column c lands at x (c % 17) * 16 and row r at y (r % 18) * 16 in the wrapping
	 * buffer.
	 */
	static final void drawTileArea(Graphics graphics, int tileIndex, int left, int top, int right, int bottom) {
		Sprite sprite = loadedSprites[tileIndex];
		int tileW = getTileInfo(tileIndex, 0);
		int tileH = getTileInfo(tileIndex, 1);
		// If the range lies inside the map, pos walks the tile array in order; otherwise each
		// cell's index is recomputed modulo the map size, so the map repeats. Example: tileW=40
		// with columns 6..21 gives rowSkip=25, so after 16 steps, pos += 24 moves exactly one row
		// down.
		int linear = right < tileW && bottom < tileH ? 0 : 1;
		int pos = left + top * tileW;
		int rowSkip = tileW - (right - left);
		for (int row = top; row <= bottom; row++) {
			int py = row % 18;
			for (int col = left; col <= right; col++) {
				int px = col % 17;
				if (linear != 0) {
					pos = col % tileW + row % tileH * tileW;
				}
				// Field 6 equal to 255 selects byte tile data. Any other value selects short data
				// and is also passed as stride, the empty-tile value.
				drawTileRow(graphics, sprite, px * 16, py * 16, tileHeaders[tileIndex][6] == 255 ? tileData[tileIndex][pos] & 0xff : tileData16[tileIndex][pos] & 0xffff,
						tileHeaders[tileIndex][6] & 0xffff);
				Object placeholder = null;
				pos++;
			}
			pos += rowSkip - 1;
		}
	}

	// Reads seven little-endian header shorts, then the layer's tiles as bytes or shorts.
	private static void loadTileHeader(byte[] header, int index) {
		// offset counts the 14 header bytes used up, so the tile loops start reading at
		// header[14].
		int offset = 0;
		short[] hdr = tileHeaders[index];
		offset++;
		int v0 = header[0] & 0xff;
		offset++;
		// Each field is read low byte first. Fields of 32768 or more read back negative because
		// they are stored as shorts, which is why the comparisons mask with 0xffff.
		hdr[0] = (short) ((v0 | (header[1] & 0xff) << 8) & 0xffff);
		short[] hdr1 = tileHeaders[index];
		offset++;
		int v1 = header[2] & 0xff;
		offset++;
		hdr1[1] = (short) ((v1 | (header[3] & 0xff) << 8) & 0xffff);
		short[] hdr2 = tileHeaders[index];
		offset++;
		int v2 = header[4] & 0xff;
		offset++;
		hdr2[2] = (short) ((v2 | (header[5] & 0xff) << 8) & 0xffff);
		short[] hdr3 = tileHeaders[index];
		offset++;
		int v3 = header[6] & 0xff;
		offset++;
		hdr3[3] = (short) ((v3 | (header[7] & 0xff) << 8) & 0xffff);
		short[] hdr4 = tileHeaders[index];
		offset++;
		int v4 = header[8] & 0xff;
		offset++;
		hdr4[4] = (short) ((v4 | (header[9] & 0xff) << 8) & 0xffff);
		short[] hdr5 = tileHeaders[index];
		offset++;
		int v5 = header[10] & 0xff;
		offset++;
		hdr5[5] = (short) ((v5 | (header[11] & 0xff) << 8) & 0xffff);
		short[] hdr6 = tileHeaders[index];
		offset++;
		int v6 = header[12] & 0xff;
		offset++;
		hdr6[6] = (short) ((v6 | (header[13] & 0xff) << 8) & 0xffff);
		// Every fontWidths entry is 3, so layers 0 to 2 are never registered here.
		if (fontWidths[currentLevel] <= index) {
			addLruEntry(0, tileHeaders[index][3], index);
		}
		// For example, a 40 by 20 layer gives 800 cells, read as 800 bytes or as 1600 bytes.
		int count = tileHeaders[index][0] * tileHeaders[index][1];
		if ((tileHeaders[index][6] & 0xffff) == 255) {
			tileData[index] = new byte[count];
			for (int i = 0; i < count; i++) {
				int value = header[offset++] & 0xff;
				tileData[index][i] = (byte) value;
			}
		} else {
			tileData16[index] = new short[count];
			for (int i = 0; i < count; i++) {
				// Java evaluates the left operand first, so the first byte read is the low half of
				// each little-endian short.
				tileData16[index][i] = (short) ((header[offset++] & 0xff | (header[offset++] & 0xff) << 8) & 0xffff);
			}
		}
	}

/*
 * Draws the game screen: tile-map pages, the items and actors over them, and a heads-up display
 * (HUD) with sliding panels, plus a zoomed map-view mode. loadPages reads a range of pages into
 * per-page header, tile and sprite arrays, and every draw routine reads these. A frame is built in
 * the back buffer by renderFrame2, which then calls itself once to present it. drawScene draws the
 * pages through a per-row visibility bitmask. updateMenu runs the HUD timers once per tick, and
 * renderHud reads and rewrites the shared flags bitfield. toggleZoom and handleZoomKeys keep the
 * scroll position and edge mask of the zoom view.
 */
    private static Sprite uiSprite;
    private static Sprite hudSprite;
    static int[] sidequest = new int[64];
    static byte statStates;
    /**
     * Tile indices for pages whose header word 6 is 255, one unsigned byte per cell; the other
     * pages use tileData16.
     */
    private static byte[][] tileData;
    public static int frameCount;
    static int exitPage;
    /**
     * One bit mask per screen tile row; bit n set means column n is redrawn when the state is not
     * full redraw.
     */
    static int[] rowOffsets;
    private static int menuIndex;
    private static int fade;
    private static int fadeTarget2;
    private static int fadeCount;
    /**
     * The low byte holds one HUD slide state (1, 2, 4, 8, 16, 32 or 64). Bits 8 to 19 and 20 to 31
     * cache the target's two cell counts so the panel can still be drawn after the target is gone.
     */
    private static int frameIndex;
    private static int introTimer;
    public static int highlightItem;
    /**
     * HUD bitfield: 0x20 forces both bars to be cleared, 0x100 to 0x1000 record which parts were
     * drawn last frame, 0x2000 keeps the label shown, and 0x4000 set by suspend hides all parts.
     */
    public static int flags;
    private static int iconIndex;
    private static score menuPanel;
    private static score cursorTile;
    private static score idleTile;
    static int scrollX = 0;
    static int drawState = 0;
    /**
     * Horizontal map scale in 1/256 units: 256 draws world units one to one, and the default 128
     * draws them at half size.
     */
    static int alphaLevel = 128;
    /**
     * Vertical map scale in 1/256 units, applied to y sizes the same way alphaLevel is applied to
     * x sizes.
     */
    static int volume = 128;
    static int cursor = 0;
    static int offsetY = 0;
    /**
     * drawMap stores the visible world rectangle here as left, top, right, bottom before it passes
     * the array to drawTiles.
     */
    static int[] keyHeld;
    /**
     * Blink phase that moves between 0 and 14 and is fed to blendColor; isPaused gives the
     * direction, with true counting up and false counting down.
     */
    static int frameCounter2 = 0;
    static boolean isPaused = false;
    static Sprite activeAnim = null;
    /**
     * Bit 0 draws the indicator left of the title, bit 1 the one right of it, bit 2 the one above
     * and bit 3 the one below.
     */
    static int buttonMask = 0;
    static int drawCount;
    private static int[] cellIndex2;
    private static int cellCols;
    private static int cellRows;
    static byte trackIndex = 0;
    static long lastTickTime;
    static int tickCount;
    private static boolean fullRedraw = true;
    private static int fontIndex;
    static byte[] hintFlags = new byte[32];
    private static short[] vertices;
    static int pendingIndex = -1;
    static int pendingValue = -1;

    /**
     * Resets the extents, then fills one header row per page and keeps the largest width and
     * height. Only the last page gets 0 in header word 7, so its drawable bit starts cleared. With
     * a widest page of 60 tiles and a tallest of 36, cellCols and cellRows are both 2 and camX and
     * camY become 960 and 576. exitPage is the first page whose header word 3 is 2, or -1 if there
     * is none.
     */
    private static void loadPages(int first, int last) throws Exception {
        camX = 0;
        camY = 0;
        cursorX = last - first + 1;
        int lastPage = cursorX - 1;

        tileData16 = new short[cursorX][];
        tileData = new byte[cursorX][];
        tileHeaders = new short[cursorX][8];
        loadedSprites = new Sprite[cursorX];

        for (int page = 0; page < cursorX; page++) {
            // Header defaults are written before loadTileHeader reads this page's data.
            tileHeaders[page][0] = 0;
            tileHeaders[page][1] = 0;
            tileHeaders[page][2] = -1;
            tileHeaders[page][3] = -1;
            tileHeaders[page][4] = 0;
            tileHeaders[page][6] = 0;
            tileHeaders[page][5] = -1;
            tileHeaders[page][7] = page == lastPage ? (short) 0 : (short) 1;
            byte[] pageData;
            loadTileHeader(pageData = readBytes(first + page), page);
            camX = Math.max(camX, tileHeaders[page][0]);
            camY = Math.max(camY, tileHeaders[page][1]);
        }

        // Cell counts must be taken while the extents are still in tiles; the multiplication by 16
        // below turns them into pixels.
        cellCols = camX / 30;
        cellRows = camY / 18;
        cellIndex2 = new int[cellCols * cellRows];
        camX *= 16;
        camY *= 16;
        // The last page's own size is kept as well, for the zoom limits in toggleZoom and
        // handleZoomKeys.
        cursorHeight = tileHeaders[lastPage][0];
        frameCount = tileHeaders[lastPage][1];
        exitPage = -1;

        for (int page = 0; page < cursorX; page++) {
            if (tileHeaders[page][3] == 2) {
                exitPage = page;
                // The return leaves the method at the first match, so a later page with word 3
                // equal to 2 is ignored.
                return;
            }
        }
    }

    /**
     * Both loops run up to cursorX, which is set to 0 here. releasePageObjects must therefore run
     * before this call, or its sprites are not released. tileHeaders and loadedSprites are left in
     * place.
     */
    private static void releasePages() {
        for (int page = 0; page < cursorX; page++) {
            tileData[page] = null;
            tileData16[page] = null;
        }

        tileData16 = (short[][]) null;
        tileData = (byte[][]) null;
        cursorX = 0;
    }

    private static int getPenultimateIndex() {
        return cursorX - 2;
    }

    private static int getPageCount() {
        return cursorX;
    }

    private static int getLastIndex2() {
        return cursorX - 1;
    }

    private static int getTileInfo(int row, int col) {
        return tileHeaders[row][col];
    }

    /**
     * Loads the sprite for the given page, stores it in the slot numbered index and sets it to the
     * given frame.
     */
    private static void createPageSprite(int page, int index, int frame) {
        loadedSprites[index] = loadSprite(page, true, true, 0);
        loadedSprites[index].setPalette(frame);
    }

    private static void releasePageObjects() {
        for (int i = 0; i < cursorX; i++) {
            if (loadedSprites[i] != null) {
                loadedSprites[i].freeData();
                loadedSprites[i] = null;
            }
        }

        loadedSprites = null;
    }

    /**
     * In state 3 this only copies the finished layer to the screen, setting the clip only when no
     * nested render is running. In any other state it switches to state 1 and swaps screenGraphics
     * for the back buffer. It draws the map, or else the scene, HUD, transition and script text,
     * and then restores the target. Finally it sets state 3 and calls itself, so that second call
     * takes the copy branch.
     */
    static final void renderFrame2() {
        if (getLastTarget() == 3) {
            if (busy == 0) {
                screenGraphics.setClip(0, 0, 272, 297);
            }

            drawBuffer(screenGraphics, 0, 0);
            return;
        }

        setLastTarget(1);

        Graphics tempGraphics = screenGraphics;

        // Render the whole frame into the back buffer, then present it.
        screenGraphics = bufferGraphics;
        // busy counts nested renders so the present step leaves the clip alone while one is
        // active.
        busy++;
        needsRedraw2 = true;
        // Forces renderHud to clear both bars, because the whole back buffer is being redrawn.
        flags |= 0x20;

        if (!drawMap()) {
            redrawScreen(false);
            renderHud(false, false);
            drawTransition();
            drawScriptText();
        }

        busy--;
        screenGraphics = tempGraphics;
        setLastTarget(3);
        renderFrame2();
    }

    /**
     * Clears the last page's drawable bit so the range draw skips it, and takes the scroll anchor
     * from page 0. endPage is cursorX minus 3 and drawPageRange excludes its end. With 5 pages it
     * is 2, so pages 0 and 1 are drawn. A redraw marks edges and draws at the anchor; otherwise
     * only visible cells are drawn.
     */
    static final void drawScene(boolean redraw) {
        setClipRegion(screenGraphics, false);
        tileHeaders[getLastIndex2()][7] &= ~1;

        int startPage;

        int tileValue;
        int anchorX = getAnchorOffsetX(tileValue = getTileInfo(startPage = 0, 5));
        int anchorY = getAnchorOffsetY(tileValue);

        int unusedIndex = startPage;
        int endPage = startPage + getPenultimateIndex() - 1;

        if (redraw) {
            refreshRegion(startPage, endPage, anchorX, anchorY);
        }

        if (getStat(5) != 0) {
            flipped = true;
        }

        if (redraw) {
            drawScrolled(anchorX, anchorY);
        } else {
            drawPageRange(startPage, endPage);
        }

        drawItems();

        // A set top bit in the hero's flags draws the hero over the scene and restores the clip,
        // which the draw may have changed, but only on the partial path.
        if ((hero.flags & 0x80000000) != 0 && !redraw) {
            hero.draw();
            setClipRegion(screenGraphics, false);
        }

        // The visibility marks last for one frame; flipped is cleared too, so the next draw starts
        // unmirrored unless stat 5 sets it again.
        clearVisibility();
        flipped = false;
    }

    /**
     * Walks a circular list from cameraY through getLruPrev until it comes back to cameraY, so
     * each node is handled once. State 1 nodes always run; the other states are skipped when
     * vibrationEnabled is false and the node's count is 11.
     */
    static final void drawItems() {
        int node = cameraY;

        do {
            int state = getLruState(node);
            int index = getLruIndex(node);
            if (state == 1 || vibrationEnabled || getLruCount(node) != 11) {
                if (state == 0) {
                    drawPageRange(index, index + 1);
                } else if (state == 1) {
                    tickActor(index);
                } else if (state == 2) {
                    drawPage(index);
                } else if (state == 3) {
                    drawParticles(index);
                }
            }
        } while ((node = getLruPrev(node)) != cameraY);
    }

    /**
     * Skips pages without the drawable bit, the exit page, and pages missing the tile array their
     * header word 6 asks for. For the others it draws every 16-pixel cell that touches a 240 by
     * 265 window at the page's anchor offset.
     */
    static final void drawPageRange(int start, int end) {
        setClipRegion(screenGraphics, false);

        for (int page = start; page < end; page++) {
            if ((tileHeaders[page][7] & 1) == 0 || page == exitPage
                    || tileHeaders[page][6] == 255 && tileData[page] == null
                    || tileHeaders[page][6] == 65535 && tileData16[page] == null) {
                continue;
            }

            int tileValue;
            int posX = getAnchorOffsetX(tileValue = getTileInfo(page, 5));
            int posY = getAnchorOffsetY(tileValue);

            // Example: posX 40 gives col0 2, col1 (40+239)/16 = 17 and offX 32-40 = -8, so the
            // first column starts 8 pixels left of the edge.
            int col0 = posX / 16;
            int row0 = posY / 16;
            int col1 = (posX + 240 - 1) / 16;
            int row1 = (posY + 265 - 1) / 16;
            int cellsPerRow = getTileInfo(page, 0);
            Sprite sprite = loadedSprites[page];
            int index = col0 + row0 * cellsPerRow;
            // The inner loop moves index forward by col1-col0+1. Adding rowSkip-1 then makes the
            // total step per row exactly cellsPerRow.
            int rowSkip = cellsPerRow - (col1 - col0);
            int offX = col0 * 16 - posX;
            int offY = row0 * 16 - posY;

            for (int row = row0; row <= row1; row++) {
                int x = offX;
                for (int col = col0; col <= col1; col++) {
                    // State 1 is the full back-buffer render and draws every cell; otherwise only
                    // cells marked in rowOffsets are drawn.
                    if (getLastTarget() == 1 || isVisible(col - col0, row - row0)) {
                        int y = offY + 16;
                        // When mirrored, flipY maps the cell's lower edge and 16 is taken off, so
                        // the cell covers the same 16 rows after the flip.
                        if (flipped) {
                            y = flipY(y) - 16;
                        }

                        // Byte tiles are masked to 0 to 255 and short tiles to 0 to 65535, so
                        // indices are never negative.
                        drawTileRow(screenGraphics, sprite, x + 0, y,
                                tileHeaders[page][6] == 255 ? tileData[page][index] & 0xff : tileData16[page][index] & 0xffff,
                                tileHeaders[page][6] & 0xffff);
                    }

                    x += 16;
                    index++;
                }

                offY += 16;
                index += rowSkip - 1;
            }
        }
    }

    /**
     * Only the row count is used; each row's int holds its column bits.
     */
    static final void allocateVisibility(int unused, int rows) {
        rowOffsets = new int[rows];
    }

    static final void clearVisibility() {
        int length = rowOffsets.length;

        for (int i = 0; i < length; i++) {
            rowOffsets[i] = 0;
        }
    }

    /**
     * Shifts in an int allow bit indices of 0 to 31; markRectVisible only passes columns 0 to 16.
     */
    static final void markVisible(int bit, int row) {
        rowOffsets[row] |= 1 << bit;
    }

    static final boolean isVisible(int bit, int row) {
        if ((rowOffsets[row] & 1 << bit) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Turns a pixel rectangle (left, top, right, bottom) into tile cells relative to the view's
     * top-left, 120 and 132 pixels from viewX and viewY. Rectangles wholly outside the 17 by 18
     * cell grid are ignored. Example: viewX 200 gives originX 5, so rect[0] = 100 gives left = 6-5
     * = 1.
     */
    static final void markRectVisible(short[] rect) {
        int originX = (viewX - 120) / 16;
        int originY = (viewY - 132) / 16;
        int left = rect[0] / 16 - originX;
        int top = rect[1] / 16 - originY;
        int right = rect[2] / 16 - originX;
        int bottom = rect[3] / 16 - originY;

        if (left < 17 && right >= 0 && top < 18 && bottom >= 0) {
            // Clamping keeps partly visible rectangles inside the grid's columns 0 to 16 and rows
            // 0 to 17.
            int cLeft = clampInt(left, 0, 16);
            int cRight = clampInt(right, 0, 16);
            int cTop = clampInt(top, 0, 17);
            int cBottom = clampInt(bottom, 0, 17);

            for (int cx = cLeft; cx <= cRight; cx++) {
                for (int cy = cTop; cy <= cBottom; cy++) {
                    markVisible(cx, cy);
                }
            }

            return;
        }
    }

    /**
     * Puts every HUD state machine back to its idle state and sets flags to 0x20 alone, so the
     * next HUD draw clears both bars. In mode 1 the three dialogs are created only the first time
     * and reused after that.
     */
    private static void initMenu() {
        menuIndex = 0;
        frameIndex &= ~0xff;
        frameIndex |= 1;
        highlightItem = 0;
        flags = 32;
        iconIndex = -1;

        if (gameMode2 == 1) {
            if (menuPanel == null) {
                menuPanel = new score();
                menuPanel.animator = getSpriteAt(27, 0);
                menuPanel.addRectFrame(0, -1, -1, -1, -1);
                menuPanel.setAnimId(2);
            }

            menuPanel.removeFlags(16777216);

            if (cursorTile == null) {
                cursorTile = new score();
                cursorTile.addRectFrame(0, -1, -1, -1, -1);
                cursorTile.init(sprites2[0], 0, 8222, 199, 8, 6, 0, -1);
            }

            short[] ss = { 0, 25 };
            cursorTile.setClipData(ss);
            cursorTile.removeFlags(16777216);

            if (idleTile == null) {
                idleTile = new score();
                idleTile.animator = getSpriteAt(26, 0);
                idleTile.addRectFrame(0, -1, -1, -1, -1);
                idleTile.setAnimId(0);
                idleTile.setPosition(105, 281);
            }

            idleTile.addFlags(16777216);
        }
    }

    /**
     * Sets the icon for the nav prompt; -1 hides the prompt in renderHud.
     */
    public static final void setPendingAction(int value) {
        iconIndex = value;
    }

    /**
     * Takes effect only in slide state 1. State 2 holds until introTimer, counted down in
     * updateMenu, reaches 0.
     */
    public static final void startSelection(int value) {
        if ((frameIndex >> 0 & 0xff) == 1) {
            frameIndex &= ~0xff;
            frameIndex |= 2;
            introTimer = value;
        }
    }

    public static final void suspend() {
        flags |= 0x4000;
    }

    /**
     * The given value is the number of updateMenu ticks the label stays in shown state 1 before it
     * slides out.
     */
    public static final void openMenu(int value) {
        // -1 selects the default duration, -2 keeps it open indefinitely
        if (value == -1) {
            value = 168;
        } else if (value == -2) {
            // Integer.MAX_VALUE counts down one per tick, so in practice it never reaches 0.
            value = Integer.MAX_VALUE;
        }

        flags |= 0x2000;
        menuIndex = 1;
        fade = value;
        flags |= 0x20;
    }

    /**
     * Advances the HUD timers once per tick: the label (menuIndex 0 hidden, 2 sliding in, 1 shown,
     * 3 sliding out), the lower-centre panel in fadeTarget2, and the slide ladder in frameIndex's
     * low byte. Each slide lasts 18 ticks.
     */
    private static void updateMenu() {
        if (gameMode2 == 1) {
            menuPanel.update();
            cursorTile.update();
            idleTile.update();
        }

        // While stats[6] is 1440 or less the label is forced on. If it is already shown, fade is
        // reset to 10 each tick so it cannot time out. If it is hidden, it starts sliding in.
        if (stats[6] <= 1440) {
            flags |= 0x2000;

            if (menuIndex == 1) {
                fade = 10;
            } else if (menuIndex == 0) {
                fade = 18;
                menuIndex = 2;
            }
        }

        // The post-decrement means the change happens on the tick that sees 0, after which fade is
        // -1. A negative fade stops further changes until a new value is set.
        if (fade >= 0 && menuIndex != 0 && fade-- == 0) {
            switch (menuIndex) {
                case 1:
                    fade = 18;
                    menuIndex = 3;
                    break;
                case 2:
                    fade = 168;
                    menuIndex = 1;
                    break;
                case 3:
                    menuIndex = 0;
                    flags &= ~0x2000;
                    break;
                default:
                    break;
            }
        }

        // fadeCount is decremented before the switch, so a slide set to 18 finishes on the
        // eighteenth tick after it starts.
        fadeCount--;
        switch (fadeTarget2) {
            case 0:
                // The panel shows when stat 6 is non-zero and the hero is not moving with a target
                // set, and stat 0 is non-zero. The same test, inverted, starts the slide out in
                // state 2.
                if (getStat(6) != 0 && (!hero.isBusy() || getStat(0) == 0 || Fighter.partner2 == null)) {
                    fadeCount = 18;
                    fadeTarget2 = 1;
                }
                break;
            case 1:
                if (fadeCount == 0) {
                    fadeTarget2 = 2;
                }
                break;
            case 2:
                if (getStat(6) != 0 && (!hero.isBusy() || getStat(0) == 0 || Fighter.partner2 == null)) {
                    break;
                }
                fadeCount = 18;
                fadeTarget2 = 3;
                break;
            case 3:
                if (fadeCount == 0) {
                    fadeTarget2 = 0;
                }
                break;
            default:
                break;
        }

        // The ladder runs 1 → 4 → 8 → 16 → 32 → 64 → 1, with 18 ticks per step. Mode 1 enters at
        // 4; other modes skip to 8. State 16 holds while the hero is engaged with a target whose
        // kind is not 36.
        --introTimer;
        switch (frameIndex >> 0 & 0xff) {
            // State 2 has no break and falls into case 1, so once its timer has run out the same
            // tick can already start the engage slide.
            case 2:
                if (introTimer == 0) {
                    frameIndex &= ~0xff;
                    frameIndex |= 1;
                }
            case 1:
                if (hero.isBusy() && getStat(0) != 0 && Fighter.partner2 != null && Fighter.partner2.typeId != 36) {
                    introTimer = 18;
                    if (gameMode2 == 1) {
                        frameIndex &= ~0xff;
                        frameIndex |= 4;
                    } else {
                        frameIndex &= ~0xff;
                        frameIndex |= 8;
                    }
                }
                break;
            case 4:
                if (introTimer == 0) {
                    introTimer = 18;
                    frameIndex &= ~0xff;
                    frameIndex |= 8;
                }
                break;
            case 8:
                if (introTimer == 0) {
                    introTimer = 18;
                    frameIndex &= ~0xff;
                    frameIndex |= 0x10;
                }
                break;
            case 16:
                if (hero.isBusy() && getStat(0) != 0 && Fighter.partner2 != null && Fighter.partner2.typeId != 36) {
                    break;
                }
                introTimer = 18;
                frameIndex &= ~0xff;
                frameIndex |= 0x20;
                break;
            case 32:
                if (introTimer == 0) {
                    introTimer = 18;
                    frameIndex &= ~0xff;
                    frameIndex |= 0x40;
                }
                break;
            case 64:
                if (introTimer == 0) {
                    introTimer = 18;
                    frameIndex &= ~0xff;
                    frameIndex |= 1;
                }
                break;
            default:
                break;
        }

        if (gameMode2 == 1 && isStatChanged(8)) {
            flags |= 8;
        }

        focusState = 0;
    }

    /**
     * Works out which HUD parts are visible and clears a bar where a part drawn last frame has
     * gone. It draws the top row of slots, the right-aligned target panel, the dialogs and the
     * label, and then records what it drew in flags for the next call.
     */
    private static void renderHud(boolean allowInput, boolean forceHide) {
        Sprite lk = getSpriteAt(0, 23);
        boolean running = (flags & 0x4000) == 0;
        boolean interactive = allowInput & running;
        boolean showMain = running;
        boolean hasPlayerPanel = running && (frameIndex >> 0 & 0xff & 0x38) != 0;
        boolean hasItemPanel = running && gameMode2 == 1 && (frameIndex >> 0 & 0xff & 0x47) != 0;
        boolean showNav = interactive && iconIndex != -1 && !forceHide;
        boolean showMenuSlot = interactive && !showNav && fadeTarget2 != 0;
        boolean showAnim = interactive && (forceHide || !showNav && (flags & 0x2000) != 0 && (stats[6] != 0 || !showMenuSlot));
        boolean showRight = showMenuSlot && !showAnim && !hero.isBlockingAll();
        boolean flagDirty = hasPlayerPanel && (frameIndex >> 0 & 0xff & 0x10) == 0;
        // Top bar must be cleared when a part drawn last frame is gone now
        boolean flagA = (flags & 0x20) != 0
                || (flags & 0x100) != 0 && !showMain
                || (flags & 0x200) != 0 && !hasPlayerPanel
                || (flags & 0x400) != 0 && !hasItemPanel
                || flagDirty;
        // Same for the bottom bar
        boolean flagB = (flags & 0x20) != 0
                || (flags & 0x10) != 0
                || (flags & 0x1000) != 0 && !showAnim
                || (flags & 0x800) != 0
                || showNav
                || showAnim;
        // Each part is drawn again only when its bar was cleared, it was not drawn last frame, or
        // it is animating.
        boolean drawTop = showMain && (flagA || (flags & 1) != 0 || (flags & 0x100) == 0 || highlightItem != 0);
        boolean drawBottom = hasPlayerPanel && (flagA || (flags & 2) != 0 || (flags & 0x200) == 0 || (frameIndex >> 0 & 0xff & 0x10) == 0);
        int unusedOffset = 0;
        boolean drawLabel = showAnim;

        screenGraphics.setClip(0, 0, 240, 297);
        screenGraphics.setColor(0);

        if (flagA || flagB) {
            if (flagA) {
                screenGraphics.fillRect(0, 0, 240, 16);
            }

            if (flagB) {
                screenGraphics.fillRect(0, 281, 240, 16);
            }
        }

        if (drawTop) {
            // Draws cellY slot icons, filled for slot numbers up to cellX, 7 pixels apart. After
            // each 13 slots the row starts again at x 2 and moves 12 pixels up. Example: 15 slots
            // put slot 14 at x 2, y -9.
            int cellX = hero.getHp();
            int cellY = hero.getReserve();
            // With highlightItem bit 0x10 set, every slot blinks; otherwise only the slot whose
            // number equals highlightItem blinks, on for 2 ticks and off for 2.
            boolean blinkOn = highlightItem == 0 || blinkTimer % 4 < 2;
            int slotX = 2;
            int slotY = 3;

            for (int slot = 1; slot <= cellY; ++slot) {
                boolean frame;
                if (blinkTimer != 0 && ((highlightItem & 0x10) != 0 || highlightItem == slot)) {
                    frame = blinkOn;
                } else {
                    frame = slot <= cellX;
                }

                lk.paintFrame(screenGraphics, frame ? 3 : 2, slotX, slotY, 0, 0, 0);
                slotX += 7;
                if (slot % 13 == 0) {
                    slotX = 2;
                    slotY -= 12;
                }
            }
        }

        // The post-decrement clears the highlight on the call that sees 0; after that blinkTimer
        // goes negative.
        if (blinkTimer-- == 0) {
            highlightItem = 0;
        }

        if (drawBottom) {
            int offset = 0;
            switch (frameIndex >> 0 & 0xff) {
                case 8:
                    // State 8 slides the panel in from -16 at timer 18 to 0 at timer 0, and state
                    // 32 slides it back out. Example: timer 9 gives -8 in both states.
                    offset = -16 * introTimer / 18;
                    break;
                case 32:
                    offset = -16 + 16 * introTimer / 18;
                    break;
                default:
                    break;
            }

            int cellX, cellY;
            if (hero.isBusy() && getStat(0) != 0 && Fighter.partner2 != null && Fighter.partner2.typeId != 36) {
                cellX = Fighter.partner2.getHp();
                cellY = Fighter.partner2.getReserve();
                // The target's counts are packed into frameIndex, 12 bits each, so they survive
                // once there is no target; the low byte is kept.
                frameIndex = (cellX & 0xfff) << 8 | (cellY & 0xfff) << 20 | frameIndex & 0xff;
            } else {
                cellX = frameIndex >> 8 & 0xfff;
                cellY = frameIndex >> 20 & 0xfff;
            }

            // Target slots are right-aligned: the first is at x 232 and each next one 7 pixels to
            // the left.
            int slotX = 232;
            for (int slot = 1; slot <= cellY; ++slot) {
                lk.paintFrame(screenGraphics, slot <= cellX ? 1 : 0, slotX, 3 + offset, 0, 0, 0);
                slotX -= 7;
            }
        }

        if (gameMode2 == 1) {
            int offset;
            if (hasItemPanel) {
                offset = 0;
                int offsetB = 0;
                short s1 = (short) stats[3];
                switch (frameIndex >> 0 & 0xff) {
                    case 2:
                        s1 = 25;
                        if (introTimer % 6 < 3) {
                            offsetB = 2;
                        }
                        break;
                    case 4:
                        offset = -16 + 16 * introTimer / 18;
                        break;
                    case 64:
                        offset = -16 * introTimer / 18;
                        break;
                    default:
                        break;
                }

                menuPanel.setPosition(183, 2 + offset);

                short[] ss = { s1, 25 };
                cursorTile.setClipData(ss);
                cursorTile.setLayer(offsetB);
                cursorTile.setPosition(199, 8 + offset);
                // Drawn in full when their bar was just cleared, otherwise only if they changed.
                menuPanel.drawAt(!flagA);
                cursorTile.drawAt(!flagA);
            }

            if (showRight) {
                offset = 0;
                switch (fadeTarget2) {
                    case 1:
                        offset = 16 * fadeCount / 18;
                        break;
                    case 3:
                        offset = 16 - 16 * fadeCount / 18;
                        break;
                    default:
                        break;
                }

                idleTile.removeFlags(16777216);
                idleTile.setPosition(105, 281 + offset);
            } else {
                idleTile.addFlags(16777216);
            }

            idleTile.drawAt(!flagB);
        }

        if (drawLabel) {
            int offset = 0;
            switch (menuIndex) {
                case 2:
                    offset = 16 * fade / 18;
                    break;
                case 3:
                    offset = 16 - 16 * fade / 18;
                    break;
                default:
                    break;
            }

            if (stats[6] == 0 || menuIndex == 1 && stats[6] <= 1440 && !isBlinkOn(12)) {
                sprites2[0].setPalette(2);
            } else {
                sprites2[0].setPalette(0);
            }

            // (stats[6] + 23) / 24 rounds up, so 25 shows 2 and 24 shows 1.
            sprites2[0].drawTimeText(screenGraphics, getTile(8221), (stats[6] + 24 - 1) / 24, 120, 289 - offset, 3);
        }

        if (showNav) {
            drawBlinking(screenGraphics, 12, 120, 289, 3, iconIndex, 0, 2);
        }

        // Remember which HUD parts were drawn this frame
        flags &= 0x6000;
        if (showMain) {
            flags |= 0x100;
        }

        if (hasPlayerPanel) {
            flags |= 0x200;
        }

        if (hasItemPanel) {
            flags |= 0x400;
        }

        if (showNav) {
            flags |= 0x800;
        }

        if (showAnim) {
            flags |= 0x1000;
        }
    }

    /**
     * Toggles the zoom view. On entry it starts at animSpeed and cameraTargetY and uses scale 16
     * out of 256 on both axes. At scale 16, stepX is 1920, stepY 1264, zoomX 240/30-1 = 7, cursor
     * 448 and offsetY 64*8 = 512. The scroll is clamped to the map, and edge bits are cleared
     * where it can't move further. On exit it forces a full HUD clear.
     */
    private static void toggleZoom() {
        dirty2 = !dirty2;
        needsRedraw2 = true;
        if (dirty2) {
            scrollX = animSpeed;
            drawState = cameraTargetY;
            alphaLevel = 16;
            volume = 16;
            int stepX = 30720 / alphaLevel;
            int stepY = 20224 / volume;
            int zoomX = 240 / ((16 * alphaLevel >> 8) * 30) - 1;
            cursor = 64 * zoomX;
            offsetY = 64 * (159 / ((16 * volume >> 8) * 18));
            scrollX = clampInt(scrollX, stepX, camX - stepX + cursor);
            drawState = clampInt(drawState, stepY, camY - stepY + offsetY);
            // Bits 1 and 2 allow horizontal scrolling and bits 4 and 8 vertical scrolling. Bits at
            // a clamp limit are cleared; both bits of an axis are cleared when the view is as
            // large as the last page on that axis.
            buttonMask |= 0xf;

            if (zoomX < cursorHeight / 30) {
                if (scrollX == stepX) {
                    buttonMask &= ~1;
                }

                if (scrollX == camX - stepX + cursor) {
                    buttonMask &= ~2;
                }
            } else {
                buttonMask &= ~1;
                buttonMask &= ~2;
            }

            int zoomY;
            if ((zoomY = 159 / ((16 * volume >> 8) * 18 + (64 * volume >> 8))) < frameCount / 18) {
                if (drawState == stepY) {
                    buttonMask &= ~4;
                }

                if (drawState == camY - stepY + offsetY) {
                    buttonMask &= ~8;
                }
            } else {
                buttonMask &= ~4;
                buttonMask &= ~8;
            }

            frameCounter2 = 0;
            isPaused = true;
            activeAnim = getSpriteAt(0, 23);
            return;
        }

        activeAnim = null;
        flags |= 0x20;
    }

    /**
     * Returns false outside the zoom view. Otherwise it shows the zoom soft labels and handles one
     * key action per call, in priority order: reset, scale toggle, then up, down, left and right
     * moves of 32 units.
     */
    private static boolean handleZoomKeys() {
        if (!dirty2) {
            return false;
        }

        setSoftKeys(8212, -1);
        inGame = true;

        if (keyHeld == null) {
            keyHeld = new int[4];
        }

        int dx = 0;
        int dy = 0;
        boolean toggle = false;
        int moveX = 0;
        int moveY = 0;

        if (isKeyDown(262144)) {
            openMenuState();
        } else if (isKeyDown(1)) {
            toggle = true;
            // The scale switches between 16 and 32 on both axes. At 32, zoomX becomes 240/60-1 = 3
            // and stepX 960.
            alphaLevel = alphaLevel == 32 ? 16 : 32;
            volume = volume == 32 ? 16 : 32;
        } else if (isKeyPressed(16388)) {
            moveY = -32;
        } else if (isKeyPressed(33024)) {
            moveY = 32;
        } else if (isKeyPressed(4112)) {
            moveX = -32;
        } else if (isKeyPressed(8256)) {
            moveX = 32;
        }

        if (toggle || moveX != 0 || moveY != 0) {
            int stepX = 30720 / alphaLevel;
            int stepY = 20224 / volume;
            int zoomX = 240 / ((16 * alphaLevel >> 8) * 30) - 1;
            int zoomY = 159 / ((16 * volume >> 8) * 18);
            // A scale change re-centres on the stored camera target and recomputes the edge
            // margins before the clamp.
            if (toggle) {
                scrollX = animSpeed;
                drawState = cameraTargetY;
                cursor = 64 * zoomX;
                offsetY = 64 * zoomY;
            }

            // Same clamping and edge-bit rules as toggleZoom, applied after the move.
            scrollX = clampInt(scrollX + moveX, stepX, camX - stepX + cursor);
            drawState = clampInt(drawState + moveY, stepY, camY - stepY + offsetY);
            buttonMask |= 0xf;

            if (zoomX < cursorHeight / 30) {
                if (scrollX == stepX) {
                    buttonMask &= ~1;
                }

                if (scrollX == camX - stepX + cursor) {
                    buttonMask &= ~2;
                }
            } else {
                buttonMask &= ~1;
                buttonMask &= ~2;
            }

            int zoomCheck;
            if ((zoomCheck = 159 / ((16 * volume >> 8) * 18 + (64 * volume >> 8))) < frameCount / 18) {
                if (drawState == stepY) {
                    buttonMask &= ~4;
                }

                if (drawState == camY - stepY + offsetY) {
                    buttonMask &= ~8;
                }
            } else {
                buttonMask &= ~4;
                buttonMask &= ~8;
            }
        }

        return dirty2;
    }

/*
 * Draws a scaled overview map of the level into the middle band of a 240-pixel-wide screen, with a
 * title strip above it and a legend panel below it, and runs three small pools that other code
 * shares. drawMap drives each frame: it turns scrollX, drawState and the per-axis scales
 * alphaLevel and volume into a world-space view rectangle in keyHeld, then drawTiles walks blocks
 * of 30 by 18 cells and paints each block's fill, edges and hero marker. score pages come from a
 * fixed pool of 86, tracked through pageUsed. Pages and particle slots each hold a handle in a
 * 40-entry circular linked list packed into buttonStates, so initLru must run before the first
 * add.
 */

	/**
	 * Set to 1 by command 6 only when the BLOOD property is exactly "0"; initHudA passes it to
	 * setResourceFlag(0, ...).
	 */
    static int bloodEnabled;
    static score[] groups;
    static int pageCount;
    /**
     * For each pool index, -1 when the page is free, otherwise the index itself, which freePage
     * reads back as the slot.
     */
    static byte[] pageUsed;
    /**
     * Up to three particle slots of 25 ints each; entry 15 is -1 when the slot is free.
     */
    private static int[][] entityData;
    private static int blinkTimer2;
    private static int[] angleTable = new int[2];
    /**
     * Player index now used for playback, or -1; currentSound and currentPriority describe the
     * sound started on it.
     */
    static int currentPlayer = -1;

    private static boolean drawMap()
    {
        // Nothing is drawn and false is returned unless dirty2 is set, so a caller can skip the
        // frame.
        if (!dirty2)
        {
            return false;
        }
        drawBottomPanel();
        screenGraphics.setClip(0, 56, 240, 159);
        // Half the view width in world units: 30720 is 120 * 256, so at alphaLevel 128 this is
        // 240, and 240 screen pixels cover 480 world units.
        final int zoomedHalfW = 30720 / alphaLevel;
        final int zoomedHalfH = 20224 / volume;
        // Extra height added below the map grows with each 18-unit step of camY and is scaled by
        // volume like the 64-unit gaps between blocks.
        final int extraHeight = camY / 18 - 1;
        final int offsetUpKey6 = extraHeight * (64 * volume >> 8);

        keyHeld[0] = scrollX - zoomedHalfW;
        keyHeld[1] = drawState - zoomedHalfH;
        keyHeld[2] = scrollX + zoomedHalfW;
        keyHeld[3] = drawState + zoomedHalfH + offsetUpKey6;

        // The rectangle is clamped to the map, which runs from 0 to camX wide and from 0 to camY
        // plus the extra height tall.
        if (keyHeld[0] < 0) keyHeld[0] = 0;
        if (keyHeld[1] < 0) keyHeld[1] = 0;
        if (keyHeld[2] > camX) keyHeld[2] = camX;
        if (keyHeld[3] > camY + offsetUpKey6) keyHeld[3] = camY + offsetUpKey6;

        int offsetX = 0;
        int offsetY = 56;

        // center the map when it fits entirely in the view
        if (keyHeld[0] == 0 && keyHeld[2] == camX)
        {
            // Example: camX 320 at alphaLevel 128 draws 160 pixels wide, so offsetX becomes (240 -
            // 160) / 2 = 40.
            offsetX = 240 - (camX * alphaLevel >> 8);
            offsetX >>= 1;
        }

        if (keyHeld[1] == 0 && keyHeld[3] == camY + offsetUpKey6)
        {
            // The vertical case does the same inside the 159-pixel band that starts at y 56.
            offsetY = 159 - ((camY + offsetUpKey6) * volume >> 8);
            offsetY = 56 + (offsetY >> 1);
        }

        // The backdrop is filled before the tiles so that blocks and gaps with nothing drawn keep
        // the base colour.
        clearBackdrop();

        drawTiles(keyHeld, offsetX, offsetY);
        drawTopBar();

        if (busy == 0)
        {
            drawSoftKeys();
        }

        // Moves frameCounter2 one step per drawn frame, and the checks below reverse direction at
        // each end, so the blend phase runs back and forth between 0 and 14.
        if (frameCounter2 < 14 || frameCounter2 > 0)
        {
            if (isPaused)
            {
                ++frameCounter2;
            }
            else
            {
                --frameCounter2;
            }
        }

        if (frameCounter2 == 0)
        {
            isPaused = true;
        }
        else if (frameCounter2 == 14)
        {
            isPaused = false;
        }

        return dirty2;
    }

    private static void drawTiles(final int[] array, final int offsetX, final int offsetY)
    {
        // The first block's screen corner is the distance from the snapped cell start to the
        // view's left or top edge, scaled and shifted by the centring offset.
        int i = offsetX + ((snapToCellX(array[0]) - array[0]) * alphaLevel >> 8);
        int j = offsetY + ((snapToCellY(array[1]) - array[1]) * volume >> 8);

        // Loop limits: one full block (480 by 288 world units) is added to the far edge so that a
        // partly visible last block is still visited.
        final int k = offsetX + ((snapToCellX(array[2] + 480 - 1) - array[0]) * alphaLevel >> 8);
        final int l = offsetY + ((snapToCellY(array[3] + 288 - 1) - array[1]) * volume >> 8);

        // Each block covers 30 by 18 cells of 16 world units, which is 480 by 288, and the blocks
        // are drawn with a scaled 64-unit gap between them.
        final int cellW = 480 * alphaLevel >> 8;
        final int cellH = 288 * volume >> 8;
        final int stepW = 64 * alphaLevel >> 8;
        final int stepH = 64 * volume >> 8;
        int col = snapToCellX(array[0]) / 16;

        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        for (int x = i; x <= k; x += cellW + stepW)
        {
            int row = 0;
            int cellRowIndex = snapToCellY(array[1]) / 16;

            // Columns at or beyond camX / 16 lie outside the map, so the walk ends there.
            if (col >= camX / 16)
            {
                return;
            }

            for (int y = j; y < l - 1; y += cellH + stepH)
            {
                final int tileId = regionIndex(col * 16, cellRowIndex * 16);

                // A block is painted only if its first cell row has a tile and the block is
                // flagged 1, 2 or 4 in cellIndex2, or getStat(7) is non-zero.
                if (!isTileEmpty(col, cellRowIndex))
                {
                    if (hasRegionFlag(tileId, 1) || getStat(7) != 0 || hasRegionFlag(tileId, 2) || hasRegionFlag(tileId, 4))
                    {
                        // The fill blinks between the two colours that tileColor returns for the
                        // block, following the shared frameCounter2 phase.
                        fillColorRect(x, y, blendColor(tileColor(tileId, true), tileColor(tileId, false), frameCounter2, 14), cellW, cellH);

                        if (hasRegionFlag(tileId, 4))
                        {
                            drawHighlight(x, y, cellW, cellH, hasRegionFlag(tileId, 8) ? 16776960 : 16777215);
                        }

                        drawTileEdges(col, cellRowIndex, x, y, cellW, cellH, hasRegionFlag(tileId, 1));

                        // The block containing the hero gets a marker placed at the hero's cell
                        // offset inside the block, each cell being 16 world units scaled to
                        // pixels.
                        if (lastRegion == tileId)
                        {
                            final int spare5 = 0;
                            drawMarker(x + (hero.x / 16 - col) * (16 * alphaLevel >> 8), y + (hero.y / 16 - cellRowIndex) * (16 * volume >> 8), blendColor(65280, 16777215, frameCounter2, 14));
                        }
                    }
                }
                // Block coordinates advance in whole blocks, 18 rows down and 30 columns across,
                // matching the pixel step of block size plus gap.
                cellRowIndex += 18;
            }
            col += 30;
        }
    }
    private static void fillColorRect(final int x, final int y, final int color, final int w, final int h)
    {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x, y, w, h);
    }

    private static void drawTileEdges(final int cellX, final int cellY, final int px, final int py, final int w, final int h, final boolean solid)
    {
        int cx = cellX;
        int cy = cellY;
        int spare = 0;

        final int stepW = 64 * alphaLevel >> 8;
        final int stepH = 64 * volume >> 8;
        final int cellPxW = 16 * alphaLevel >> 8;
        final int cellPxH = 16 * volume >> 8;
        final int segH = (h - 2 * cellPxH) / 3;
        // The top and left connector colours start at a default and change when the neighbouring
        // block is flagged 1 and this block is solid, or when the neighbour is unflagged and
        // getStat(7) is 0.
        int topColor = 1765;
        int leftColor = 1765;
        int spare4 = 0;

        if (cellX != 0)
        {
            int leftTile;
            // The left neighbour is looked up only when cellX is non-zero, because column 0 has no
            // block to its left.
            if (hasRegionFlag(leftTile = regionIndex((cellX - 1) * 16, cellY * 16), 1) && solid)
            {
                leftColor = 41727;
            }
            else if (!hasRegionFlag(leftTile, 1) && getStat(7) == 0)
            {
                leftColor = 17769;
            }
        }

        int tileId;
        if (hasRegionFlag(tileId = regionIndex(cellX * 16, (cellY - 1) * 16), 1) && solid)
        {
            topColor = 41727;
        }
        else if (!hasRegionFlag(tileId, 1) && getStat(7) == 0)
        {
            topColor = 17769;
        }

        for (; cx < cellX + 30; ++cx)
        {
            int entityHere;
            int entityAbove;
            // A strip is drawn in the gap above each column whose cell and the cell above both
            // read -1; the second lookup runs only when the first one is -1.
            if ((entityHere = getTileValue(cx, cellY)) == -1 && (entityAbove = getTileValue(cx, cellY - 1)) == -1)
            {
                screenGraphics.setColor(topColor);
                screenGraphics.fillRect(px + (cx - cellX) * cellPxW, py - stepH, cellPxW, stepH);
            }
        }

        for (; cy < cellY + 18; ++cy)
        {
            int entityHere;
            int entityAbove;
            // A value of -1 shifts to bit 31, which the 0xF1D mask excludes, so only tile values
            // 0, 2, 3, 4 or 8 to 11 can draw a left segment.
            if ((1 << getTileValue(cellX, cy) & 0xF1D) != 0 && (entityHere = getTileValue(cellX, cy - 1)) == -1 && (entityAbove = getTileValue(cellX - 1, cy - 1)) == -1)
            {
                // Rows are grouped six at a time into three segments: segH is the block height
                // minus two cell heights, divided by 3, and each group starts segH plus one cell
                // lower.
                final int rowOffset = (cy - cellY) / 6 * (segH + cellPxH);
                screenGraphics.setColor(leftColor);
                screenGraphics.fillRect(px - stepW, py + rowOffset, stepW, segH);
            }
        }
    }

    private static void clearBackdrop()
    {
        screenGraphics.setColor(17769);
        screenGraphics.fillRect(0, 56, 240, 159);
    }

    // decoded tile id at a cell, or -1 when the cell is empty
    private static int getTileId(final int index, final int e)
    {
        final int n2 = getTileAt(index, e);
        int n3 = 0;

        // The code that matches column 6 of the current tileHeaders row counts as empty, the same
        // as -1; an odd code other than 0xFF is passed to Actor.poolValue, and an even code
        // drops its low bit.
        if (n2 != (tileHeaders[GameScreen.getLastIndex2()][6] & 0xFFFF) && n2 != -1)
        {
            if ((n2 & 0x1) != 0x0 && n2 != 0xFF)
            {
                n3 = Actor.poolValue(n2, 2);
            }
            else
            {
                n3 = (n2 >> 1 & 0xFFFF);
            }
        }
        else
        {
            n3 = -1;
        }
        return n3;
    }

    private static boolean isTileEmpty(final int n, final int n2)
    {
        // Only the 30 cells of row n2, starting at column n, are checked, so a block whose first
        // row is empty is reported empty whatever its lower rows hold.
        int n3 = 0;
        for (int i = n; i < n + 30; ++i)
        {
            if (getTileId(i, n2) != -1)
            {
                return false;
            }
        }
        return true;
    }

    private static void drawMarker(final int x, final int y, final int color)
    {
        // The marker is a scaled 96 by 96 box centred on x, with its bottom edge at y.
        final int w = 96 * alphaLevel >> 8;
        final int h = 96 * volume >> 8;
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x - (w >> 1), y - h, w, h);
    }

    private static void drawHighlight(final int x, final int y, final int w, final int h, final int color)
    {
        // The highlight is a scaled 80 by 128 box centred in the block.
        final int boxW = 80 * alphaLevel >> 8;
        final int boxH = 128 * volume >> 8;
        screenGraphics.setColor(color);
        screenGraphics.fillRect(x + (w >> 1) - (boxW >> 1), y + (h >> 1) - (boxH >> 1), boxW, boxH);
    }

    static final int tileColor(final int tileId, final boolean first)
    {
        // Bits are tested in order 4, then 2, then 1. Flags 4 and 2 give the same colour pair,
        // flag 1 gives one colour for both, and an unflagged block always gets the same single
        // colour.
        if ((GameScreen.cellIndex2[tileId] & 0x4) != 0x0)
        {
            if (first)
            {
                return 16750080;
            }
            return 16765440;
        }
        else if ((GameScreen.cellIndex2[tileId] & 0x2) != 0x0)
        {
            if (first)
            {
                return 16750080;
            }
            return 16765440;
        }
        else if ((GameScreen.cellIndex2[tileId] & 0x1) != 0x0)
        {
            if (first)
            {
                return 41727;
            }
            return 41727;
        }
        else
        {
            return 2047;
        }
    }

    private static void drawTopBar()
    {
        // The clip is limited to the title strip, y 16 to 56, so the indicator frames can't bleed
        // into the map band.
        screenGraphics.setClip(0, 16, 240, 40);
        screenGraphics.setColor(10301);
        screenGraphics.fillRect(0, 16, 240, 40);

        if (busy == 0)
        {
            final Sprite textSprite;
            // The title width sets how far the left and right indicators sit from the centre, 8
            // pixels beyond each side of the text.
            final int textW = (textSprite = sprites2[0]).getTextWidth(getTile(4134 + currentLevel));

            if ((buttonMask & 0x1) != 0x0)
            {
                // frameCounter2 % 4 picks the animation frame, so the indicators cycle as the
                // blink phase moves.
                activeAnim.paintAnimFrame(screenGraphics, 5, frameCounter2 % 4, 120 - textW / 2 - 8, 31, 0, 0, 0);
            }

            if ((buttonMask & 0x2) != 0x0)
            {
                activeAnim.paintAnimFrame(screenGraphics, 6, frameCounter2 % 4, 120 + textW / 2 + 8, 31, 0, 0, 0);
            }

            if ((buttonMask & 0x4) != 0x0)
            {
                activeAnim.paintAnimFrame(screenGraphics, 7, frameCounter2 % 4, 116, 18, 0, 0, 0);
            }

            if ((buttonMask & 0x8) != 0x0)
            {
                activeAnim.paintAnimFrame(screenGraphics, 8, frameCounter2 % 4, 116, 49, 0, 0, 0);
            }

            textSprite.setPalette(0);
            textSprite.drawText(GameScreen.screenGraphics, getTile(4134 + currentLevel), 120, 36, 3);
        }
    }

    private static void drawBottomPanel()
    {
        // renderHud runs on every call; the static legend below is drawn again only while
        // needsRedraw2 is set.
        GameScreen.renderHud(true, dirty2);

        if (needsRedraw2)
        {
            GameScreen.screenGraphics.setColor(0);
            GameScreen.screenGraphics.setClip(0, 215, 240, 82);
            GameScreen.screenGraphics.fillRect(0, 215, 240, 82);
            GameScreen.screenGraphics.setColor(16766976);
            GameScreen.screenGraphics.fillRect(0, 215, 240, 2);
            GameScreen.screenGraphics.fillRect(0, 279, 240, 2);

            // needsRedraw2 is cleared only inside the not-busy branch, so a busy frame leaves it
            // set and the full legend is drawn again on a later frame.
            if (GameScreen.busy == 0)
            {
                final int n2 = 12;
                GameScreen.screenGraphics.setColor(41727);
                GameScreen.screenGraphics.fillRect(4, 235, 12, n2);
                GameScreen.screenGraphics.setColor(2047);
                GameScreen.screenGraphics.fillRect(4, 249, 12, n2);

                Sprite textSprite;
                (textSprite = GameScreen.sprites2[0]).setPalette(0);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16384), 21, 221, 20);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16385), 21, 235, 20);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16386), 21, 249, 20);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16387), 21, 263, 20);

                textSprite.setPalette(2);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16391), 236, 235, 24);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16392), 236, 249, 24);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16393), 236, 263, 24);

                // The two lower left labels end 4 pixels left of the wider of the two
                // right-aligned labels they pair with, so the columns line up whatever the text
                // length.
                int textW = textSprite.getTextWidth(getTile(16392));
                int textW2;
                if ((textW2 = textSprite.getTextWidth(getTile(16393))) > textW)
                {
                    textW = textW2;
                }
                textW += 4;

                textSprite.setPalette(0);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16388), 236, 221, 24);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16389), 236 - textW, 249, 24);
                textSprite.drawText(GameScreen.screenGraphics, getTile(16390), 236 - textW, 263, 24);

                needsRedraw2 = false;
            }
        }

        // blinking legend markers, drawn only when not busy
        if (GameScreen.busy == 0)
        {
            // These swatches use the same blend pairs and phase as the flagged block fill and the
            // hero marker, so the legend blinks in step with the map.
            final int blendA = blendColor(16750080, 16765440, frameCounter2, 14);
            screenGraphics.setColor(blendA);
            screenGraphics.fillRect(4, 221, 12, 12);

            final int blendB = blendColor(65280, 16777215, frameCounter2, 14);
            screenGraphics.setColor(blendB);
            screenGraphics.fillRect(4, 263, 12, 12);
        }
    }

    public static final score allocPage()
    {
        int i;
        // The scan takes the first free index; the index is then written into pageUsed, and
        // freePage reads it back from there.
        for (i = 0; i < 86; ++i)
        {
            if (pageUsed[i] == -1)
            {
                break;
            }
        }
        groups[i].setOffsetX(i);
        pageUsed[i] = (byte) i;
        ++pageCount;
        return groups[i];
    }

    public static final void freePage(final int page)
    {
        final byte slot = pageUsed[page];
        // The page's list entry is released only if it still holds state 2 and this page index, so
        // an entry reused by other code is left alone.
        if (groups[slot].getOffsetY() != -1)
        {
            releaseLruEntry(page, 2, groups[slot].getOffsetY());
        }
        groups[slot].reset();
        pageUsed[page] = -1;
        --pageCount;
    }

    private static void initPages()
    {
        // The pool is allocated only on the first call; later calls only set pageCount back to 0.
        if (groups == null)
        {
            groups = new score[86];
            pageUsed = new byte[86];
            for (int i = 0; i < 86; ++i)
            {
                pageUsed[i] = -1;
            }
            for (int i = 0; i < groups.length; ++i)
            {
                groups[i] = new score();
            }
        }
        pageCount = 0;
    }

    private static void drawPage(final int page)
    {
        final byte slot;
        // The slot's element is drawn but stays marked as used in pageUsed.
        if ((slot = pageUsed[page]) >= 0 && slot < 86)
        {
            groups[slot].drawAt(false);
        }
    }

    private static void updatePages()
    {
        for (int i = 0; i < 86; ++i)
        {
            final score page;
            if ((page = groups[i]) != null && page.animator != null)
            {
                page.update();
            }
        }
    }

    private static void initLru()
    {
        if (buttonStates == null)
        {
            // Two ints are kept per entry, so 80 ints give 40 entries; only the even ints are set
            // to -1, which is enough to mark every entry free.
            buttonStates = new int[80];
        }
        for (int i = 0; i < 40; ++i)
        {
            buttonStates[i << 1] = -1;
        }
        cameraX = 0;
        cameraY = -1;
        cameraZ = -1;
    }

    private static int packLruEntry(final int state, final int count, final int index)
    {
        // Packs a 4-bit state, an 8-bit count and a 20-bit index; for example, state 2, count 5
        // and index 7 give 2 | 80 | 28672 = 28754.
        return (state & 0xF) << 0 | (count & 0xFF) << 4 | (index & 0xFFFFF) << 12;
    }

    private static int getLruCount(final int n)
    {
        return buttonStates[n << 1] >> 4 & 0xFF;
    }

    private static int getLruState(final int n)
    {
        return buttonStates[n << 1] >> 0 & 0xF;
    }

    private static int getLruIndex(final int n)
    {
        return buttonStates[n << 1] >> 12 & 0xFFFFF;
    }

    private static int getLruNext(final int n)
    {
        return buttonStates[(n << 1) + 1] >> 0 & 0xFFFF;
    }

    private static void setLruNext(final int n, final int n2)
    {
        // Each link setter reads the other half first, so setting next keeps prev and setting prev
        // keeps next.
        final int prev = getLruPrev(n);
        buttonStates[(n << 1) + 1] = (n2 & 0xFFFF) << 0 | (prev & 0xFFFF) << 16;
    }

    private static int getLruPrev(final int n)
    {
        return buttonStates[(n << 1) + 1] >> 16 & 0xFFFF;
    }

    private static void setLruPrev(final int n, final int n2)
    {
        final int next = getLruNext(n);
        buttonStates[(n << 1) + 1] = (next & 0xFFFF) << 0 | (n2 & 0xFFFF) << 16;
    }

    // inserts an entry into the circular list, kept ordered by count
    public static final int addLruEntry(final int state, final int count, final int index)
    {
        final int packed = packLruEntry(state, count, index);
        int slot;
        // The first entry whose even int is -1 is used; if all 40 are in use the search stops at
        // 40.
        for (slot = 0; slot < 40 && buttonStates[slot << 1] != -1; ++slot)
        {
        }
        // The walk starts at cameraY and follows prev links until it returns to cameraY.
        int head = cameraY;
        buttonStates[slot << 1] = packed;
        do
        {
            // In an empty list the new entry becomes both ends and links to itself.
            if (head == -1)
            {
                cameraZ = slot;
                cameraY = slot;
                setLruNext(slot, slot);
                setLruPrev(slot, slot);
                break;
            }
            // The first entry met with a count at least as large gets the new entry beside it;
            // when that entry is cameraY, the new entry becomes the new cameraY.
            if (getLruCount(head) >= count)
            {
                if (head == cameraY)
                {
                    setLruNext(head, slot);
                    setLruPrev(slot, head);
                    cameraY = slot;
                    setLruPrev(cameraZ, cameraY);
                }
                else
                {
                    setLruNext(slot, getLruNext(head));
                    setLruPrev(getLruNext(head), slot);
                    setLruPrev(slot, head);
                    setLruNext(head, slot);
                }
                break;
            }
            // Reaching cameraZ without a match means every count met was smaller, so the new entry
            // is linked in as the new cameraZ.
            if (head == cameraZ)
            {
                setLruPrev(head, slot);
                setLruNext(slot, head);
                setLruPrev(slot, cameraY);
                setLruNext(cameraY, slot);
                cameraZ = slot;
                break;
            }
        }
        while ((head = getLruPrev(head)) != cameraY);
        ++cameraX;
        return slot;
    }

    public static final void releaseLruEntry(final int n, final int n2, final int n3)
    {
        // Unlinks an entry only when its state and index both match, so a stale handle that now
        // points at someone else's entry does nothing.
        if ((buttonStates[n3 << 1] >> 0 & 0xF) == n2 && (buttonStates[n3 << 1] >> 12 & 0xFFFFF) == n)
        {
            removeLruEntry(n3);
        }
    }

    private static void removeLruEntry(final int n)
    {
        // Removing the last remaining entry only frees it; the ends are left as they were, while
        // cameraX drops to 0.
        if (n == cameraY)
        {
            if (cameraY == cameraZ)
            {
                buttonStates[n << 1] = -1;
                --cameraX;
            }
            else
            {
                // When cameraY is removed, its prev neighbour becomes the new cameraY and is
                // linked straight to cameraZ.
                setLruNext(getLruPrev(n), cameraZ);
                setLruPrev(cameraZ, getLruPrev(n));
                cameraY = getLruPrev(n);
                buttonStates[n << 1] = -1;
                --cameraX;
            }
        }
        else if (n == cameraZ)
        {
            // When cameraZ is removed, its next neighbour takes over as cameraZ after the two
            // neighbours are linked together.
            setLruPrev(getLruNext(n), getLruPrev(n));
            setLruNext(getLruPrev(n), getLruNext(n));
            cameraZ = getLruNext(n);
            buttonStates[n << 1] = -1;
            --cameraX;
        }
        else
        {
            setLruPrev(getLruNext(n), getLruPrev(n));
            setLruNext(getLruPrev(n), getLruNext(n));
            buttonStates[n << 1] = -1;
            --cameraX;
        }
    }

    public static final void resetLru()
    {
        // Unlike initLru, this expects buttonStates to exist already.
        for (int i = 0; i < 40; ++i)
        {
            buttonStates[i << 1] = -1;
        }
        cameraX = 0;
        cameraY = -1;
        cameraZ = -1;
    }

    public static final void purgeLru()
    {
        for (int i = 0; i < 40; ++i)
        {
            // State-1 entries index actorSlots; those whose actor slot reads -1 are dropped.
            if (getLruState(i) == 1 && actorSlots[getLruIndex(i)] == -1)
            {
                removeLruEntry(i);
            }
        }
    }

    static final score createPage(final int x, final int y, final int count, final int state, final boolean flagged)
    {
        final score dialog = allocPage();
        if (flagged)
        {
            // Setting bit 1 of the page's flags is the only effect of flagged.
            dialog.stateFlags |= 1;
        }
        dialog.animator = getSpriteByPacked(0);
        dialog.setLayer(bloodEnabled);
        dialog.setAnimId(x);
        dialog.addFlags(4115);
        dialog.setPosition(y, count);
        dialog.setExtra(state);
        // The page registers a state-2 entry whose count is the page's layer (extra) and whose index
        // is its pool index (offsetX), and keeps the returned handle as its link.
        dialog.setOffsetY(addLruEntry(2, dialog.extra, dialog.offsetX));
        return dialog;
    }

    static final int createSlot(final int[] values, final int count)
    {
        if (GameScreen.entityData == null)
        {
            // The slot arrays are created lazily on first use; setSlotDone or releaseSlots sets
            // them back to null, and the next call builds them again.
            entityData = new int[3][25];
            entityBounds = new int[3][4];

            for (int i = 0; i < 3; ++i)
            {
                entityData[i][15] = -1;
                for (int j = 0; j < 4; ++j)
                {
                    entityBounds[i][j] = 0;
                }
            }

            layerGrid = new int[3][][];
            savedXs = new int[3];
            for (int i = 0; i < 3; ++i)
            {
                // The write position starts at -1 so that the first pushSlotEvent writes record 0.
                savedXs[i] = -1;
            }

            savedYs = new int[3];
        }
        int slot = -1;
        for (int i = 0; i < 3; ++i)
        {
            if (GameScreen.entityData[i][15] == -1)
            {
                slot = i;
                break;
            }
        }
        // All three slots are in use: -1 is returned and nothing is changed.
        if (slot == -1)
        {
            return slot;
        }

        layerGrid[slot] = new int[40][10];
        for (int i = 0; i < 40; ++i)
        {
            // Field 6 of a record is the life value written by pushSlotEvent; -1 marks the record
            // as never written.
            layerGrid[slot][i][6] = -1;
        }

        int[] entry = entityData[slot];
        for (int i = 0; i < 25; ++i)
        {
            entry[i] = values[i];
        }
        final int[] array2 = entry;
        // Entry 24 starts at 1; setSlotDone(slot, true) later replaces it with Integer.MIN_VALUE.
        array2[24] = 1;

        for (int i = 0; i < 4; ++i)
        {
            entityBounds[slot][i] = 0;
        }

        // pack entry 23 as whole units of 24 in the high half and a step divisor in the low half
        int i = entry[23] / 24;
        int shift;

        // The remainder becomes a signed divisor: 30 gives 1 and 24/6 = 4, packed as 65540; 44
        // gives 1 and a remainder of 20, which is over 12, so -24/4 = -6 is stored as its low 16
        // bits.
        if ((shift = entry[23] % 24) != 0)
        {
            if (shift > 12)
            {
                shift = -24 / (24 - shift);
            }
            else
            {
                shift = 24 / shift;
            }
        }
        entry[23] = (i << 16 | (shift & 0xFFFF));

        // The slot is registered as a state-3 list entry whose index is the slot, and the handle
        // is kept for release.
        savedYs[slot] = addLruEntry(3, count, slot);

        return slot;
    }

    static final void emitParticles(final int x, final int y, final int count, final int steps, final int radius, final int angleStart)
    {
        // Template for the 25 slot values: all zero except entry 21 = 1 and entry 22 = -1.
        final int[] offsets = new int[]{
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 0, 0
        };
        final int slot = createSlot(offsets, 8);

        // spawn position
        final int[] startX;
        startX = new int[count];
        final int[] startY;
        startY = new int[count];
        // Positions are in 8.8 fixed point. With more than one spawn point they are spread evenly
        // around a circle, for example count 4 with angleStart 0 gives angles 0, 90, 180 and 270.
        if (count == 1)
        {
            startX[0] = x << 8;
            startY[0] = y << 8;
        }
        else
        {
            for (int i = 0; i < count; ++i)
            {
                final int angle = i * 360 / count + angleStart;
                startX[i] = (x << 8) + (cosDegrees(angle) * radius >> 6);
                startY[i] = (y << 8) + (sinDegrees(angle) * radius >> 6);
            }
        }

        // The sweep angle is in 8.8 fixed-point degrees: it starts at 181 and covers about 179 in
        // total, so steps 4 gives integer angles 181, 225, 270 and 315.
        final int i = 45824 / steps;
        int angle = 46336;

        // sweep the angle and emit one particle per spawn point at each step
        for (int step = 0; step < steps; ++step)
        {
            final int a;
            final int vx = cosDegrees(a = angle >> 8) * 5 >> 6;
            final int vy = sinDegrees(a) * 1 >> 6;
            final int vx2 = cosDegrees(a) * 2 / 1 >> 6;
            final int vy2 = sinDegrees(a) * 12 / 1 >> 6;
            // Each step picks one random life of 8 plus randomBelow(4), which every spawn point in
            // that step shares.
            final int life = 8 + GameScreen.randomBelow(4);
            final int frame = 0 + GameScreen.randomBelow(1);

            for (int p = 0; p < count; ++p)
            {
                pushSlotEvent(startX[p] + vx, startY[p] + vy, 0, vx2, vy2, 0, life, frame, 0, slot);
            }

            angle += i;
        }

        // Emission is complete, so entry 24 is set to Integer.MIN_VALUE; the slot itself stays
        // allocated.
        setSlotDone(slot, true);
    }

    static final void releaseSlots()
    {

        if (entityData == null)
        {
            return;
        }

        // Only slots still in use hold a list handle, so only those are released before every slot
        // array is dropped.
        for (int i = 0; i < 3; ++i)
        {
            if (entityData[i][15] != -1)
            {
                releaseLruEntry(i, 3, savedYs[i]);
            }
        }
        savedXs = null;
        layerGrid = null;
        entityData = null;
        entityBounds = null;
        savedYs = null;
    }

    static final void setSlotDone(final int slot, final boolean done)
    {
        final int[] entry = entityData[slot];
        if (done)
        {
            entry[24] = Integer.MIN_VALUE;
        }
        else
        {
            // Freeing a slot marks entry 15 free and releases its state-3 list entry; the arrays
            // are dropped only when no slot is left in use.
            entry[15] = -1;
            releaseLruEntry(slot, 3, savedYs[slot]);
            boolean anyLeft = false;
            for (int i = 0; i < 3; ++i)
            {
                if (entityData[i][15] != -1)
                {
                    anyLeft = true;
                    break;
                }
            }
            if (anyLeft)
            {
                layerGrid[slot] = null;
            }
            else
            {
                savedXs = null;
                layerGrid = null;
                entityData = null;
                entityBounds = null;
                savedYs = null;
            }
        }
    }

    static final void setSlotPos(final int slot, final int px, final int py)
    {
        final int[] array2;
        (array2 = entityData[slot])[0] = px;
        array2[1] = py;
    }

    static final void readSlotFlags(final int n, final int[] array)
    {
        for (int i = 0; i < 4; ++i)
        {
            // Shifts out the low 8 bits of each bound, turning the stored 8.8 values into whole
            // units.
            array[i] = entityBounds[n][i] >> 8;
        }
    }

    private static void pushSlotEvent(final int a, final int b, final int c, final int d, final int e, final int f, final int g, final int h, final int i, final int slot)
    {
        // The write position wraps at 40, so once the ring is full each new particle overwrites
        // the oldest record.
        ++savedXs[slot];
        if (savedXs[slot] >= 40)
        {
            savedXs[slot] = 0;
        }
        final int[] array2;
        (array2 = layerGrid[slot][savedXs[slot]])[0] = a;
        array2[1] = b;
        array2[2] = c;
        array2[3] = d;
        array2[4] = e;
        array2[5] = f;
        array2[6] = g;
        // Field 7 starts each record at 0; fields 0 to 6, 8 and 9 come from the arguments.
        array2[7] = 0;
        array2[8] = h;
        array2[9] = i;
    }

/*
 * Holds the game's shared screen state as static fields and runs several per-frame systems on it:
 * particle emitters and their particles, full-screen fades drawn as translucent overlays, solid
 * fill rectangles, a camera with eased motion and shake, and a grid of 480x288 regions with
 * per-region flags. The camera's own position is animSpeed/cameraTargetY, while viewX/viewY is the
 * drawn position after shake. World-to-screen conversion subtracts the view centre (120,132) and
 * adds a 16-pixel top offset. updateTransition advances fades and drawTransition paints them, both
 * through screenGraphics, which must be set before any drawing method runs.
 */









	/* ---- tile banks */
  static byte[][][] tileMap = (byte[][][])null;




  static int frameTick = 0;






























  private static int lives;

  static int[][] fillRects;
  // camera shake offsets
  private static final int[] rowOffsets2 = {0, -2, 2, -3, 3, -3, 3};
  /**
   * Current region rectangle as x1, y1, x2, y2; followHero and the view-centre getters read it.
   */
  static short[] viewRect;
  private static short[] glyphExtra;
    /**
     * Grid cell width and height used by computeMask; setViewCell changes both.
     */
  static int cellWidth = 480;
  private static int loadState;
  static byte[] dataBuffer;
  static long lastTime;
  static int pendingId = -1;
  private static int previousId = -1;
  private static int nextId = -1;
  private static byte[] idTable;
  private static int currentId = -1;


  private static int eventCode;
	// item flag bits: 1 = greyed out, 2 = hidden, 4 = not selectable, 8 = drawn with arrows
  private static byte[] flagsA = new byte[20];
  static int activeSlot = -1;

  /**
   * Moves every live particle one tick, rebuilds its layer's bounding box, stops finished layers,
   * then lets each running emitter spawn new particles.
   */
  private static final void updateParticles() {

    if (layerGrid != null) {
      for (int layer = 0; layer < 3; ++layer) {
        if (layerGrid[layer] == null) {
          continue;
        }
        int count = 0;

        int[] bounds = entityBounds[layer];
        // Bounds start at extreme values, so a layer with no live particles keeps MAX_VALUE
        // minimums and MIN_VALUE maximums.
        bounds[1] = Integer.MAX_VALUE;
        bounds[0] = Integer.MAX_VALUE;
        bounds[3] = Integer.MIN_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        for (int i = 0; i < 40; ++i) {
          int[] a = layerGrid[layer][i];
          if (a[6] >= 0) {
            ++count;
            // Life counts down after the aliveness test, so a particle with life 2 updates three
            // times (2, 1, 0) before reaching -1.
            a[6] = a[6] - 1;
            a[7] = a[7] + 1;

            a[0] += a[3];
            a[1] += a[4];
            a[2] += a[5];
            // a[8] is subtracted from the z velocity every tick, like gravity.
            a[5] -= a[8];

            if (a[9] != 0) {
              // Friction moves x velocity toward zero by a[9] without crossing it: with a[3]=5 and
              // a[9]=2 it goes 3, 1, 0.
              a[3] = a[3] > 0 ? (a[9] >= a[3] ? 0 : a[3] - a[9]) : (a[3] < 0 ? (-a[9] <= a[3] ? 0 : a[3] + a[9]) : 0);
            }


            // Screen-space height subtracts z, so the box covers where the particle is drawn, not
            // its ground position.
            int y = a[1] - a[2];
            if (bounds[0] > a[0])
              bounds[0] = a[0];
            if (bounds[1] > y)
              bounds[1] = y;
            if (bounds[2] < a[0])
              bounds[2] = a[0];
            if (bounds[3] < y) {
              bounds[3] = y;
            }
          }
        }

        if (count != 0) continue;

        // A layer is released only when it has no live particles and its emitter is already
        // stopped.
        if (entityData[layer][24] != Integer.MIN_VALUE)
          continue;
        setSlotDone(layer, false);
        // setSlotDone may drop the whole particle grid, so the loop cannot go on indexing it.
        if (layerGrid == null) {
          return;
        }
      }

    }

    if (entityData == null) {
      return;
    }

    for (int layer = 0; layer < 3; ++layer) {
      int[] a = entityData[layer];
      if ((a[15] != -1) && (a[24] != Integer.MIN_VALUE)) {
        // The high 16 bits of a[23] give the particles spawned per tick; the low 16 bits are a
        // signed interval.
        int countdown = a[23] >> 16 & 0xFFFF;
        short interval = (short)(a[23] & 0xFFFF);
        // With a negative interval -n, one extra particle is added on each tick while the counter
        // is below n, and the counter wraps to 0 on reaching n.
        if (interval < 0) {
          if (a[24] >= -interval) {
            a[24] = 0;
          }
          else {
            ++countdown;
          }
        }
        else if ((interval > 0) && 
          (a[24] >= interval)) {
          ++countdown;
          a[24] = 0;
        }

        ++a[24];

        for (int i = 0; i < countdown; ++i) {
          // Each value is its base plus a random offset from its min..max range; the +1 makes the
          // max inclusive if randomBelow returns values below its argument. Only x and y are
          // shifted into 8.8 fixed point here.
          pushSlotEvent((
            a[0] + 
            a[3] + 
            randomBelow(
            a[4] - 
            a[3] + 1)) << 
            8, (
            a[1] + 
            a[5] + 
            randomBelow(
            a[6] - 
            a[5] + 1)) << 8, 
            a[2] + 
            a[7] + 
            randomBelow(
            a[8] - 
            a[7] + 1), 
            a[9] + 
            randomBelow(
            a[10] - 
            a[9] + 1), 
            a[11] + 
            randomBelow(
            a[12] - 
            a[11] + 1), 
            a[13] + 
            randomBelow(
            a[14] - 
            a[13] + 1), 
            a[15] + 
            randomBelow(
            a[16] - 
            a[15] + 1), 
            a[17] + 
            randomBelow(
            a[18] - 
            a[17] + 1), 
            a[19], layer);
        }
      }
    }
  }

  /**
   * Draws the live particles of one layer with sprite bank (1,0), converting fixed-point world
   * positions to screen pixels with z lifting the particle upward.
   */
  static final void drawParticles(int slot) {

    if ((layerGrid == null) || 
      (layerGrid[slot] == null)) {
      return;
    }
    int[] a = entityData[slot];

    Object img = null;
    Sprite activeAnim = GameScreen.getSpriteAt(1, 0);

    for (int i = 0; i < 40; ++i) {
      int[] b = layerGrid[slot][i];

      if (b[6] < 0) continue;
      int x = (b[0] >> 8) - (viewX - 
        120) + 0;
      int y = (b[1] - b[2] >> 8) - (viewY - 
        132) + 16;

      if (flipped) {
        y = flipY(y);
      }

      // An optional fixed frame is drawn first, underneath the animated one.
      if (a[22] != -1)
      {
        activeAnim.paintFrame(screenGraphics, a[22], x, 
          y, 
          0, 
          0, 
          0);
      }

      // The animation frame comes from the particle's age, wrapping around the animation's frame
      // count.
      activeAnim.paintAnimFrame(screenGraphics, a[21], b[7] % 
        activeAnim.getAnimFrameCount(
        a[21]), x, 
        y, 
        0, 0, 0);
    }
  }

  /**
   * Packs alpha into the top byte of rgb and writes that ARGB value into every element, from last
   * to first.
   */
  private static final void fillBuffer(int[] color, int rgb, int alpha)
  {
    rgb = rgb & 0xFFFFFF | (alpha & 0xFF) << 24;
    int size = color.length;
    while (--size >= 0)
      color[size] = rgb;
  }

  /**
   * Opaque and fully transparent alphas take shortcuts. Any other alpha is drawn by tiling the
   * 74x37 ARGB buffer with alpha processing on. For 240x297, columns are 74, 74, 74, 18 wide and
   * rows are eight of 37 plus one of 1.
   */
  public static final void drawTranslucentRect(Graphics g, int x, int y, int width, int height, int color, int alpha)
  {
    if (alpha >= 255) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
      return;
    }
    if (alpha <= 0) {
      return;
    }

    // The buffer holds one 74x37 block; it is drawn as an image, which the emulator blends and
    // clips (its drawRGB does neither).
    fillBuffer(
      itemCounts2, 
      color, 
      alpha);
    Image block = Image.createRGBImage(itemCounts2, 74, 37, true);
    int a1 = 0;
    int b = 0;
    int c1 = x; for (int c2 = width; c2 > 0; c2 -= 74) {
      a1 = y; for (int b1 = height; b1 > 0; b1 -= 37) {
        g.drawRegion(block, 0, 0, c2 < 74 ? c2 : 74, b1 < 37 ? b1 : 37, 0, c1, a1, 0);

        a1 += 37;
      }

      c1 += 74;
    }
  }

  static final boolean isTransitionActive()
  {
    if (animTimer != 0)
      return true;
    return false;
  }

  /**
   * Mode 2 steps a fade toward its end alpha and ends when the steps run out. Mode 3 keeps a fixed
   * alpha and, in the code shown, ends only after cancelTransition. Bit 32 of flags is set on
   * every active frame.
   */
  static final void updateTransition() {
    if (animTimer == 0) {
      return;
    }

    if (animTimer == 2) {
      flags |= 32;
      // The step runs before the check, so the final step and the mode reset happen in the same
      // tick.
      stepFadeOut();
      if (!isFadingOut()) {
        animTimer = 0;
      }

    }

    if (animTimer == 3) {
      flags |= 32;
      if (!isFadingIn())
        animTimer = 0;
    }
  }

  /**
   * Fill rectangles are drawn first so the fade overlay covers them; the clip set by fillClipRect
   * stays in effect afterward.
   */
  static final void drawTransition()
  {
    drawFillRects();
    if (animTimer == 0) {
      return;
    }

    if (animTimer == 2) {
      fillClipRect(0, 0, 240, 297);
    }

    if (animTimer != 3) {
      return;
    }

    fillClipRect(0, 0, 240, 297);
  }

  /**
   * Fade from alpha1 to alpha2 over duration steps; lastClicked is the step counter, with -1
   * meaning idle.
   */
  static final void startFade(int alpha1, int alpha2, int duration, int color)
  {
    animTimer = 2;

    bonusCounter = alpha1 & 0xFF;
    lives = alpha2 & 0xFF;
    coins = duration;

    colorValue = (color & 0xFFFFFF | (bonusCounter & 0xFF) << 24);
    lastClicked = 0;
  }

  static final boolean isFadingOut() {
    if ((lastClicked != -1) && (animTimer == 2)) {
      return true;
    }
    return false;
  }

  /**
   * The low byte of duration becomes the overlay alpha, and no step method changes it afterward.
   */
  static final void startFadeIn(int duration, int color) {
    animTimer = 3;

    colorValue = (color & 0xFFFFFF | (duration & 0xFF) << 24);
    lastClicked = 0;
  }

  static final void cancelTransition() {

    lastClicked = -1;
  }

  static final boolean isFadingIn() {
    if ((lastClicked != -1) && (animTimer == 3)) {
      return true;
    }
    return false;
  }

  /**
   * Alpha is interpolated linearly: start 255, end 0 and 10 steps give 255 at step 0,
   * 255-1275/10=128 at step 5, 0 at step 10, then the counter goes to -1. coins is the divisor, so
   * it must be nonzero.
   */
  static final void stepFadeOut() {
    if (!isFadingOut()) {
      return;
    }

    int a = bonusCounter - lives;


    int c = bonusCounter - a * lastClicked / coins;

    colorValue &= 16777215;
    colorValue |= (c & 0xFF) << 24;

    ++lastClicked;
    if (lastClicked > coins)
      lastClicked = -1;
  }

  static final void fillClipRect(int x, int y, int width, int height)
  {
    screenGraphics.setClip(x, y, width, height);

    drawTranslucentRect(
      screenGraphics, 
      x, 
      y, 
      width, 
      height, 
      colorValue & 
      16777215, 
      colorValue >> 
      24 & 
      0xFF);
  }

  /**
   * Slot layout is enabled flag, x, y, width, height, color; values supplies the last five. id
   * must be 0..3, since there are four slots.
   */
  static final void setFillRect(int id, int[] values) {
    if (fillRects == null) {
      fillRects = new int[4][6];
    }
    System.arraycopy(values, 0, 
      fillRects[id], 
      1, 
      5);
    fillRects[id][0] = 1;
  }

  static final void clearAllFillRects() {
    if (fillRects == null) {
      return;
    }
    for (int i = 0; i < fillRects.length; ++i)
      clearFillRect(i);
  }

  /**
   * Only the enable bit is cleared; the stored rectangle stays for a later setFillRect.
   */
  static final void clearFillRect(int id) {
    if (fillRects == null) {
      return;
    }
    fillRects[id][0] = 0;
  }

  static final void drawFillRects() {
    if (fillRects == null) {
      return;
    }

    for (int i = 0; i < fillRects.length; ++i) {
      int[] a = fillRects[i];

      if ((a[0] & 0x1) == 0) continue;
      screenGraphics.setColor(a[5]);
      screenGraphics.fillRect(a[1], a[2], a[3], a[4]);
    }
  }

  /**
   * Scales the camera offset by each layer's numerator/denominator pair: 1/4 for layer 0 and 1/16
   * for layer 1. A camera offset x of 400 gives 400*1/4+120=220 for layer 0, then clamps it to the
   * screen.
   */
  static final void updateScaledAnchors() {
    for (int i = 0; i < 2; ++i) {
      int x = getCameraOffsetX();
      int y = getCameraOffsetY();

      byte xn = directionMasks[i][0];
      byte xd = directionMasks[i][1];
      byte yn = directionMasks[i][2];
      byte yd = directionMasks[i][3];

      int a = x * xn / xd;
      int b = y * yn / yd;

      int c = a + 120;
      int d = b + 132;

      c = clampInt(c, 
        120, camX - 
        120);
      d = clampInt(d, 
        132, camY - 
        132);

      anchorPoints[i][0] = (short)c;
      anchorPoints[i][1] = (short)d;
    }
  }

  /**
   * Id -1 means the main shaken view; 0 and 1 are the parallax anchors.
   */
  static final int getAnchorX(int id) {
    if (id == -1) {
      return viewX;
    }
    return anchorPoints[id][0];
  }

  static final int getAnchorY(int id) {
    if (id == -1) {
      return viewY;
    }
    return anchorPoints[id][1];
  }

  static final int getAnchorOffsetX(int id) {
    return getAnchorX(id) - 120;
  }

  static final int getAnchorOffsetY(int id) {
    return getAnchorY(id) - 132;
  }

  /**
   * Moves the camera toward desiredX/Y according to the animOffset bits, then applies any shake to
   * viewX/viewY only. len is a copy, so bits added below affect this frame only.
   */
  private static final void updateCamera() {
    int len = animOffset;

    if ((len & 0x10) == 0) {
      int a = animSpeed;
      int b = cameraTargetY;

      // Without bit 4, the target resets to the current position each frame unless follow or
      // lookahead sets it.
      if ((len & 0x4) == 0) {
        desiredX = animSpeed;
        desiredY = cameraTargetY;
      }

      if ((len & 0x1) != 0) {
        followHero();
      }
      else if ((len & 0x2) != 0) {
        desiredX = getHeroTargetX();
      }

      // The target is clamped so a 240x264 view around it stays inside buttonY.
      desiredX = clampInt(desiredX, buttonY[0] + 
        120, buttonY[2] - 
        120);
      desiredY = clampInt(desiredY, buttonY[1] + 
        132, buttonY[3] - 
        132);

      int c = 0;
      int d = 0;

      if ((desiredX != animSpeed) || (desiredY != cameraTargetY))
      {
        // True when the target lies opposite to the current x velocity, meaning a reversal.
        boolean f = ((desiredX < animSpeed) && (scratchA > 0)) || (
          (desiredX > animSpeed) && (scratchA < 0));

        if (((len & 0x800000) != 0) && (f)) {
          scratchA = (scratchB = 0);
        }

        // Acceleration mode adds 128 (half a pixel in 8.8) per frame, capped at the remaining
        // distance or 4096 (16 pixels).
        if ((len & 0x100000) != 0) {
          int g = desiredX - animSpeed << 8;

          int h = 0;

          if (g < 0) {
            h = Math.max(-4096, g);
            scratchA = clampInt(scratchA - 
              128, h, 
              0);
          }
          else if (g > 0) {
            h = Math.min(4096, g);
            scratchA = clampInt(scratchA + 
              128, 0, h);
          }

          c = scratchA;

          // When the remaining distance fits under the cap, bit 0x1000000 turns on snapping for
          // that axis this frame.
          if (((len & 0x1000000) != 0) && (h == g)) {
            len |= 131072;
          }
        }

        if ((len & 0x200000) != 0) {
          int g = desiredY - cameraTargetY << 8;

          int h = 0;

          if (g < 0) {
            h = Math.max(-4096, g);
            scratchB = clampInt(scratchB - 
              128, h, 
              0);
          }
          else if (g > 0) {
            h = Math.min(4096, g);
            scratchB = clampInt(scratchB + 
              128, 0, h);
          }

          d = scratchB;

          if (((len & 0x1000000) != 0) && (h == g)) {
            len |= 262144;
          }
        }

        if ((len & 0x10000) != 0) {
          c = desiredX - animSpeed << 8;
          d = desiredY - cameraTargetY << 8;
        } else if (((len & 0x20000) != 0) || ((len & 0x40000) != 0)) {
          int g;
          if ((len & 0x20000) != 0) {
            g = desiredX - animSpeed << 8;
            // Multiplying by 256 and shifting by 8 leaves g unchanged, so this moves the full
            // remaining distance.
            c = g * 256 >> 8;
          }
          if ((len & 0x40000) != 0) {
            g = desiredY - cameraTargetY << 8;
            d = g * 256 >> 8;
          }
        }

        if (((len & 0x400000) != 0) && (f))
        {
          scratchA = scratchA * 256 >> 8;
          if (scratchA > -256 && scratchA < 256) {
            scratchA = 0;
          }

          c = scratchA;
        }

        if (((len & 0x80000) != 0) && 
          (Math.abs(cameraTarget.motion[2]) <= 0)) {
          c = 0;
        }

        // Only whole pixels move; setCameraPosition clamps the result to the bounds.
        shiftCamera(c >> 8, d >> 
          8);
      }

      // Velocities are reset to the whole-pixel distance actually moved, in 8.8, so hitting a
      // bound also cancels velocity.
      scratchA = animSpeed - a << 8;
      scratchB = cameraTargetY - b << 8;
    }

    if (scratchC > 0) {
      --scratchC;
      // Example: scratchC going from 5 to 4 picks rowOffsets2[4]=3, shifting both axes by 3.
      int a = rowOffsets2[(scratchC % rowOffsets2.length)];
      nudgeCamera(a, a);
    }
  }

  /**
   * Places the target relative to the region centre, scaling horizontal distance (capped at 168)
   * by 136/168 and vertical distance minus 32 by 136/256. With the target at the centre, f is
   * -8192, h is -4352, j is -17 and then 17, so desiredY is 17 below centre.
   */
  private static final void followHero()
  {
    int a = getViewCenterX();
    int b = getViewCenterY();

    int c = clampInt(Math.abs(a - cameraTarget.x), 0, 
      168);
    int d;
    // d is positive when the target is above the centre; it is capped at 128 either way.
    if ((d = b - cameraTarget.y) > 0)
      d = clampInt(d, 0, 
        128);
    else {
      d = clampInt(d, -128, 0);
    }

    int e = c - 0 << 8;
    int f = d - 32 << 8;

    int g = e * 136 / 168;
    int h = f * 136 / 256;

    int i = g >> 8;
    int j = h >> 8;

    if (cameraTarget.x < a) {
      i = -i;
    }

    j = -j;

    desiredX = a + i;
    desiredY = b + j;
  }

  /**
   * Runs one camera update with 65569 (snap 0x10000, bit 0x20 and follow bit 1), jumping straight
   * to the follow position, then restores the real bits.
   */
  public static final void tickCamera() {
    if ((animOffset & 0x10) != 0) {
      return;
    }

    int a = animOffset;
    animOffset = 65569;
    updateCamera();
    animOffset = a;
  }

  /**
   * state needs six shorts: position then x1, y1, x2, y2 bounds; values outside the short range
   * wrap.
   */
  public static final void saveCameraState(short[] state) {
    state[0] = (short)animSpeed;
    state[1] = (short)cameraTargetY;
    state[2] = (short)buttonY[0];
    state[3] = (short)buttonY[1];
    state[4] = (short)buttonY[2];
    state[5] = (short)buttonY[3];
  }

  /**
   * Mode 0 restores a saved position and bounds with zero velocity; setViewBounds re-clamps that
   * position to the restored bounds. Mode 1 sets a new target, either from the hero or from state,
   * widens the bounds to the full area, keeps the target (bit 4), and clears follow (bit 1) and
   * region tracking (bit 0x20).
   */
  public static final void loadCameraState(short[] state, int mode) {
    if (mode == 0) {
      animSpeed = state[0];
      cameraTargetY = state[1];

      desiredX = animSpeed;
      desiredY = cameraTargetY;
      scratchA = 
        (scratchB = 0);

      setViewBounds(state[2], 
        state[3], state[4], state[5]);
    }
    else if (mode == 1) {
      if (state == null) {
        setCameraTarget(hero);
        followHero();
      }
      else
      {
        desiredX = state[0];
        desiredY = state[1];
      }

      resetViewBounds();
      animOffset |= 4;
      animOffset &= -2;
      animOffset &= -33;
      setMode(6, 0);
    }
  }

  private static final int getHeroTargetX() {
    return hero.x + 
      48 * pixelsPerStep;
  }
  private static final void setCameraTarget(Actor target) {
    cameraTarget = target;
  }
  /**
   * 24117281 is 0x1700021: follow, bit 0x20, acceleration on both axes, reversal damping and
   * snap-on-arrival.
   */
  private static final void resetCamera() {
    animOffset = 24117281;
    resetViewBounds();
    scratchA = (scratchB = 0);
    scratchC = 0;
    cameraTarget = null;
  }

  /**
   * Setting viewX/viewY here also drops any shake offset until the next shake frame.
   */
  private static final void setCameraPosition(int x, int y) {
    animSpeed = clampInt(x, buttonY[0] + 
      120, buttonY[2] - 
      120);
    cameraTargetY = clampInt(y, buttonY[1] + 
      132, buttonY[3] - 
      132);
    viewX = animSpeed;
    viewY = cameraTargetY;
  }
  private static final void nudgeCamera(int x, int y) {
    viewX = clampInt(animSpeed + x, buttonY[0] + 
      120, buttonY[2] - 
      120);
    viewY = clampInt(cameraTargetY + y, buttonY[1] + 
      132, buttonY[3] - 
      132);
  }
  private static final void shiftCamera(int x, int y) {
    setCameraPosition(animSpeed + x, cameraTargetY + y);
  }

  private static final int getCameraX() {
    return animSpeed;
  }
  private static final int getCameraY() {
    return cameraTargetY;
  }

  private static final int getCameraOffsetX() {
    return animSpeed - 120;
  }
  private static final int getCameraOffsetY() {
    return cameraTargetY - 132;
  }

  private static final void resetViewBounds() {
    setViewBounds(0, 0, camX, camY);
  }
  /**
   * Each edge is clamped to 0..camX or 0..camY before the current position is
   * re-clamped to the new limits.
   */
  private static final void setViewBounds(int x1, int y1, int x2, int y2) {
    buttonY[0] = clampInt(x1, 0, camX);
    buttonY[1] = clampInt(y1, 0, camY);
    buttonY[2] = clampInt(x2, 0, camX);
    buttonY[3] = clampInt(y2, 0, camY);
    setCameraPosition(animSpeed, cameraTargetY);
  }

  private static final void setViewBoundsFrom(short[] bounds) {
    setViewBounds(bounds[0], bounds[1], bounds[2], 
      bounds[3]);
  }

  public static final void setShake(int duration) {
    scratchC = duration;
  }
  public static final void stopShake() {
    scratchC = 0;
    viewX = animSpeed;
    viewY = cameraTargetY;
  }

  /**
   * Clamps a world x to the visible 240 columns and returns it in screen pixels. With viewX 500
   * the range is 380..620, so 700 becomes 620 and returns 240.
   */
  static final int clampToViewX(int x) {
    int a = viewX - 
      120;
    x = clampInt(x, a, a + 240);

    return x - (viewX - 120) + 0;
  }

  static final int clampToViewY(int y) {
    int a = viewY - 
      132;
    y = clampInt(y, a, a + 265);

    return y - (viewY - 
      132) + 16;
  }

  /**
   * Works out to 297 - y, so 16 maps to 281 and 281 maps to 16.
   */
  static final int flipY(int y) {
    int a = 0;

    return 16 + (
      297 - 
      16 - y);
  }

  /**
   * When region tracking is on, sets the camera limits to the region holding the hero's vertical
   * middle, marks that region visited, and raises controlMode bit 4 on a region change.
   */
  static final void drawHud()
  {
    boolean a = (animOffset & 0x20) != 0;

    if (!a) {
      return;
    }
    if ((cameraTarget.flags & 0x8000000) != 0) {
      setViewBoundsFrom(Actor.viewBox);
      return;
    }

    int b = hero.bounds[3] - 
      hero.bounds[1];

    int c = hero.x;
    int d = hero.bounds[1] + (b >> 1);

    // With hero x 1000 and middle y 400, the cell is 960,304, so scaledY is 296. The bounds are
    // 944..1456 and 292..584, extending 16 pixels past the cell sides.
    int scaledX = snapToCellX(c);
    int scaledY = snapToCellY(d) - 8;

    Actor.setRect(viewRect, scaledX - 
      16, scaledY - 4, scaledX + 
      480 + 
      16, scaledY + 
      288 + 
      0);

    setViewBoundsFrom(viewRect);

    int i = regionIndex(hero.x, hero.y);
    setRegionFlag(i, 1);

    if (lastRegion != i) {
      // updateActors clears bit 4 again at the end of its pass.
      controlMode |= 4;
      lastRegion = i;
    }
  }

  static final short[] getRegionRect(int x, int y) {
    int scaledX = snapToCellX(x);
    int scaledY = snapToCellY(y);

    short[] bounds = new short[4];
    Actor.setRect(bounds, scaledX - 
      16, scaledY - 4, scaledX + 
      480 + 
      16, scaledY + 
      288 + 
      0);

    return bounds;
  }

  /**
   * Returns the shared array itself, so a caller that changes it changes the camera limits source.
   */
  static final short[] getViewRect() {
    return viewRect;
  }
  static final int getViewCenterX() {
    return viewRect[0] + (viewRect[2] - viewRect[0] >> 1);
  }

  static final int getViewCenterY() {
    return viewRect[1] + (viewRect[3] - viewRect[1] >> 1);
  }

  static final int getViewLeft() {
    return viewRect[0] + 16;
  }

  static final int snapToCellX(int x) {
    return x / 480 * 480;
  }

  static final int snapToCellY(int y) {
    // The grid starts 16 pixels down. y=600 gives (584/288)*288+16=592, and truncation maps every
    // y from -271 to 15 to row 0.
    return (y - 16) / 288 * 288 + 16;
  }

  static final int cellColumn(int x) {
    return x / 480;
  }

  static final int cellRow(int y) {
    return (y - 16) / 288;
  }

  /**
   * Row-major index: with cellCols 3, x=1000 (column 2) and y=600 (row 2) give 8.
   */
  static final int regionIndex(int x, int y) {
    return cellColumn(x) + cellRow(y) * cellCols;
  }

  static final void setRegionFlag(int id, int flag) {
    int[] cellIndex1 = cellIndex2;
    cellIndex1[id] |= flag;
  }

  static final void clearRegionFlag(int id, int flag) {
    int[] cellIndex1 = cellIndex2;
    cellIndex1[id] &= (flag ^ 0xFFFFFFFF);
  }

  static final boolean hasRegionFlag(int id, int flag) {
    if ((cellIndex2[id] & flag) != 0) {
      return true;
    }
    return false;
  }

  private static final void updateActors()
  {
    // Only actors with bit 2 set advance a frame.
    for (int i = 0; i < actorCount; ++i) {
      Actor a;
      if (((a = actors[i]).flags & 0x2) != 0) {
        actors[i].update();
      }
    }

    // Bit 2 of controlMode latches whether bit 1 was set this frame. Bits 1 and 4 are then
    // cleared, so they last one pass.
    if ((controlMode & 0x1) != 0)
      controlMode |= 2;
    else {
      controlMode &= -3;
    }
    controlMode &= -2;
    controlMode &= -5;
  }

  private static final void tickActor(int flag)
  {
    byte b;
    // The slot is skipped when empty (-1) or when the actor has its top bit set.
    if (((b = actorSlots[flag]) != -1) && (
      (actors[b].flags & 0x80000000) == 0))
      actors[b].draw();
  }

  private static Actor spawnActor(int frame, int flag)
  {
    short y = glyphY[(flag + 0)];Actor a = spawnEntity(flag, glyphX[(frame + 1)] - 
      glyphX[frame], frame, Actor.isIdleAction(Actor.propOf(y, 7)));

    a.cooldown = classifyPosition(frameTable[frame], y);

    // When classifyPosition gives zero or less, the actor in the new actor's slot gets its
    // nextFrame from a second addLruEntry call.
    if (a.cooldown <= 0)
    {
      byte b = actorSlots[a.slotIndex];

      int c = addLruEntry(1, actors[b].animIndex, actors[b].slotIndex);
      actors[b].handle = c;
    }

    return a;
  }

  // Returns true when the bounds overlap the current view rectangle.
  private static boolean overlapsView(short[] bounds)
  {
    short[] a;
    // Edges are inclusive, so bounds that only touch the view edge still count as overlapping.
    boolean b = (bounds[2] >= (a = viewRect)[0]) && (bounds[0] <= a[2]) && (bounds[3] >= a[1]) && (bounds[1] <= a[3]);

    if (b) {
      return true;
    }
    return false;
  }

/*
 * Keeps a world of level objects and a pool of live actors in step, and runs the fixed-rate frame
 * loop that drives them. loadLevel parses the level bytes into flat per-object records (glyphX
 * offsets into glyphY), and initObjects derives each object's bounds and grid-cell mask from those
 * records. Each pass of updateObjects spawns actors for objects whose cells meet the view and
 * removes or re-ranks actors by distance band, with actorSlots mapping object to actor slot and
 * each Actor.slotIndex mapping back. Object flag bytes, link data, hero state and stats can be copied
 * to a snapshot and restored. The run thread ticks logic every 41 ms through dispatchCommand while
 * the canvas is shown.
 */
    static int frameSkip;
    static int maxY = 397;
    private static byte[] levelData2;
	/**
	 * Stays negative until the first switch, so switchState sends no exit event the first time.
	 */
    static int currentState = -1;
    private static int iconY;
    private static int anchorOffset;
    private static int cursorX2;
    static int pendingLevel;
    /**
     * Shared output of measureFrame and measureSprite as x, y, width, height; each call overwrites
     * it.
     */
    static int[] rectBuffer = new int[4];

    /**
     * Spawns or removes actors for every object in one pass; the loop runs over object indices via
     * actorSlots, which removeEntity updates, so the swap it makes never skips an object.
     */
    private static void updateObjects() {
        // glyphX carries a trailing end entry, so the object count is one less.
        int count = glyphX.length - 1;
        short[] ss = getViewRect();
        // While scripts run, the view rectangle is passed to Actor.setRect together with a 240 by
        // 265 box starting at (viewX - 120, viewY - 132).
        if (hasActiveScripts()) {
            int x0 = viewX - 120;
            int y0 = viewY - 132;
            Actor.setRect(ss, x0, y0, x0 + 240, y0 + 265);
        }
        // Cells the view covers; an object is a spawn candidate only when its own mask shares one
        // of them.
        long mask = computeMask(ss);
        for (int i2 = 0; i2 < count; i2++) {
            byte slot;
            if ((slot = actorSlots[i2]) == -1) {
                // Bit 0x20 in the object's persistent flag byte keeps it from spawning.
                if (((timestamps[i2] & mask) != 0L ? 1 : 0) != 0
                        && (objectFlags[i2] & 0x20) == 0) {
                    short s1 = glyphX[i2];
                    short s2 = glyphY[s1 + 0];
                    int c1;
                    // A type whose field 10 has bit 0x800 spawns only while overlapsView is true
                    // for its bounds or scripts are active.
                    if (canInteract(glyphY[s1 + 4], s2)
                            && (((c1 = Actor.propOf(s2, 10)) & 0x800) == 0
                                    || overlapsView(frameTable[i2]) || hasActiveScripts())) {
                        // A failure while spawning one object is swallowed so the rest of the pass
                        // still runs.
                        try {
                            spawnActor(i2, s1);
                        } catch (Exception ex) {
                        }
                    }
                }
            } else {
                Actor ld = actors[slot];
                int remove = 0;
                // Removal rules in priority order: flag 0x1000 without 0x100 removes; slot 0 is
                // never removed and is kept in the LRU at zone 0; flag 0x20 removes; a 0x800 actor
                // without 0x100 is removed once overlapsView is false and no scripts run.
                if ((ld.flags & 0x1000) != 0 && (ld.flags & 0x100) == 0) {
                    remove = 1;
                } else if (slot == 0) {
                    ld.cooldown = 0;
                    if (ld.handle == -1) {
                        actors[slot].handle = addLruEntry(1, actors[slot].animIndex, actors[slot].slotIndex);
                    }
                } else if ((ld.flags & 0x20) != 0) {
                    remove = 1;
                } else if (((ld.flags & 0x100) != 0 ? 1 : 0) == 0 && (ld.flags & 0x800) != 0
                        && !overlapsView(frameTable[i2]) && !hasActiveScripts()) {
                    remove = 1;
                } else {
                    // Otherwise the distance band decides: band 3 removes the actor unless its
                    // cells still meet the view or it has 0x100; band 0 gains an LRU entry and
                    // bands 1 and 2 lose it.
                    ld.cooldown = classifyPosition(ld.getDrawBounds(), ld.typeId);
                    if (ld.cooldown > 2) {
                        if (((timestamps[i2] & mask) != 0L ? 1 : 0) == 0
                                && ((ld.flags & 0x100) != 0 ? 1 : 0) == 0) {
                            remove = 1;
                        } else if (ld.handle != -1) {
                            releaseLruEntry(ld.slotIndex, 1, ld.handle);
                            actors[slot].handle = -1;
                        }
                    } else if (ld.cooldown <= 0 && ld.handle == -1) {
                        actors[slot].handle = addLruEntry(1, actors[slot].animIndex, actors[slot].slotIndex);
                    } else if (ld.cooldown > 0 && ld.handle != -1) {
                        releaseLruEntry(ld.slotIndex, 1, ld.handle);
                        actors[slot].handle = -1;
                    }
                }
                if (remove != 0) {
                    // The LRU entry is released before removeEntity, which may swap another actor
                    // into this slot.
                    if (ld.handle != -1) {
                        releaseLruEntry(ld.slotIndex, 1, ld.handle);
                        actors[slot].handle = -1;
                    }
                    removeEntity(slot);
                }
            }
        }
    }

    // Distance band of a rectangle from the anchor point: 0 nearest, 3 out of range.
    private static int classifyPosition(short[] ss, int arg) {
        int halfW = ss[2] - ss[0] >> 1;
        int halfH = ss[3] - ss[1] >> 1;
        int midX = ss[0] + halfW;
        int midY = ss[1] + halfH;
        int anchorX = getAnchorX(-1);
        int anchorY = getAnchorY(-1);
        int dx = anchorX - midX;
        int dy = anchorY - midY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int c1 = Actor.propOf(arg, 3);
        // Multiplying by 16 and dividing by 16 leaves the field value unchanged for ordinary
        // ranges.
        int h1 = Actor.propOf(arg, 4) * 16 / 16;
        int limitX = c1 + 60;
        int limitY = h1 + 66;
        int rx = dx - halfW;
        int ry = dy - halfH;
        if (rx < limitX && ry < limitY) {
            if (rx < 120 && ry < 132) {
                return 0;
            }
            if (rx < c1 && ry < h1) {
                return 1;
            }
            return 2;
        }
        return 3;
    }

    /**
     * Searches live actors by spriteId first. With create set, it spawns from the object whose
     * cellAnim id matches; an unknown id gives index -1, which glyphX rejects with an
     * ArrayIndexOutOfBoundsException.
     */
    public static final Actor getEntityById(int id, boolean create) {
        for (int i2 = 0; i2 < actorCount; i2++) {
            if (actors[i2] != null && actors[i2].id == id) {
                return actors[i2];
            }
        }
        if (create) {
            int i2;
            return spawnActor(i2 = findObjectIndex(id), glyphX[i2]);
        }
        return null;
    }

    /**
     * Looks up by object index rather than id; returns null when that object has no live actor.
     */
    public static final Actor getEntityAt(int index) {
        byte slot;
        if ((slot = actorSlots[index]) != -1) {
            return actors[slot];
        }
        return null;
    }

    /**
     * Returns the actor only if it is not an NPC, so an NPC match yields null even when create is
     * set.
     */
    public static final Fighter getPlayerById(int id, boolean create) {
        Actor ld;
        if ((ld = getEntityById(id, create)) != null && !ld.detached) {
            return (Fighter) ld;
        } else {
            return null;
        }
    }

    /**
     * Keeps the upper 24 bits of flagsIn and ORs in the object's flag byte.
     */
    static final int packFlags(int id, int flagsIn) {
        int index = findObjectIndex(id);
        return (flagsIn & 0xffffff00) | (objectFlags[index] & 0xff);
    }

    /**
     * Sets bits on the live actor, if any, and their low 8 bits on the object's persistent byte;
     * with ld null the object is found by id.
     */
    static final void setEntityFlags(Actor ld, int id, int bits) {
        int index;
        if (ld != null) {
            index = ld.slotIndex;
        } else {
            ld = getEntityById(id, false);
            index = findObjectIndex(id);
        }
        if (ld != null) {
            ld.flags |= bits;
        }
        objectFlags[index] |= bits & 0xff;
    }

    /**
     * Mirror of setEntityFlags that clears the bits in both places.
     */
    static final void clearEntityFlags(Actor ld, int id, int bits) {
        int index;
        if (ld != null) {
            index = ld.slotIndex;
        } else {
            ld = getEntityById(id, false);
            index = findObjectIndex(id);
        }
        if (ld != null) {
            ld.flags &= ~bits;
        }
        objectFlags[index] &= ~(bits & 0xff);
    }

    private static Actor spawnEntity(int id, int pos, int index, boolean player) {
        return spawnEntityFrom(glyphY, pos, id, index, player);
    }

    /**
     * Reuses the pool entry at actorCount, replacing it only when its kind does not match the
     * request; a player request always gets a fresh Fighter. The pool holds 48 actors, so
     * actorCount must be below that on entry.
     */
    private static Actor spawnEntityFrom(short[] ss, int pos, int id, int index, boolean player) {
        if (player) {
            actors[actorCount] = new Fighter();
        }
        if (actors[actorCount].detached && player) {
            actors[actorCount] = new Fighter();
        } else if (!actors[actorCount].detached && !player) {
            actors[actorCount] = new Actor();
        }
        actors[actorCount].load(ss, pos, id);
        actors[actorCount].refreshSheet();
        actors[actorCount].slotIndex = index;
        // Links object and actor both ways; removeEntity relies on this to undo the spawn.
        actorSlots[index] = (byte) actorCount;
        if (player) {
            // A player takes the first free entry of slotIds; with all four full it is still
            // spawned, just not listed.
            for (int i4 = 0; i4 < 4; i4++) {
                if (slotIds[i4] == -1) {
                    slotIds[i4] = actors[actorCount].slotIndex;
                    lastTick++;
                    break;
                }
            }
        }
        actorCount++;
        actors[actorCount - 1].action = 0;
        actors[actorCount - 1].update();
        // Runs after actorCount is incremented, so the new actor is inside the live prefix when
        // refreshed and unlinked.
        unlinkEntity(actors[actorCount - 1]);
        return actors[actorCount - 1];
    }

    private static void removeEntity(int slot) {
        actors[slot].syncPartHandles();
        int index = actors[slot].slotIndex;
        int i3 = 0;
        // Link data is handed to the actor before actorSlots is cleared, while ld.slotIndex still
        // names its object.
        applyLinks(actors[slot]);
        actorSlots[actors[slot].slotIndex] = -1;
        if (!actors[slot].detached) {
            for (int i4 = 0; i4 < 4; i4++) {
                if (slotIds[i4] == index) {
                    slotIds[i4] = -1;
                    lastTick--;
                    break;
                }
            }
        }
        actors[slot].action = 1;
        actors[slot].update();
        actors[slot].reset();
        // Swaps the removed actor with the last live one so live actors stay contiguous, then
        // repoints the moved actor's object to its new slot.
        if (slot != actorCount - 1) {
            Actor ld = actors[actorCount - 1];
            actors[actorCount - 1] = actors[slot];
            actors[slot] = ld;
            actorSlots[ld.slotIndex] = (byte) slot;
        }
        actorCount--;
    }

    /**
     * Linear search returning the first matching object index, or -1.
     */
    private static int findObjectIndex(int id) {
        int result = -1;
        int i3 = 0;
        for (int i4 = 0; i4 < cellAnim.length; i4++) {
            if (cellAnim[i4] == id) {
                result = i4;
                break;
            }
        }
        return result;
    }

    /**
     * Allocates the 48-actor pool once; later calls only empty it, so actor objects are reused.
     */
    private static void initEntities() {
        if (actors == null) {
            actors = new Actor[48];
            for (int i1 = 0; i1 < actors.length; i1++) {
                actors[i1] = new Actor();
            }
        }
        actorCount = 0;
    }

    /**
     * Removes from the top down but stops at slot 0, which stays live; purgeLru follows.
     */
    private static void clearEntities() {
        while (actorCount > 1) {
            removeEntity(actorCount - 1);
        }
        purgeLru();
    }

    private static void removeAllEntities() {
        while (actorCount > 0) {
            removeEntity(actorCount - 1);
        }
    }

    // Level records: a length byte, a little-endian type, then length - 1 little-endian
    // shorts. Types 1000 and 1001 are special blocks handed to Actor.
    private static void loadLevel() {
        int count = 0;
        int slotTotal = 0;
        int[] is = new int[58];
        int i3 = 0;
        byte b1;
        // After the header is read, the step skips the remaining b1 - 1 shorts.
        for (int i4 = 0; i4 < levelData2.length; i4 += b1 - 1 << 1) {
            b1 = levelData2[i4++];
            short s1;
            // Histogram by type, with types 1000 and 1001 counted at indices 0 and 1, so is[0] and
            // is[1] mix those blocks with records of type 0 and 1.
            is[(s1 = (short) ((levelData2[i4++] & 0xff) + (levelData2[i4++] << 8))) != 1001
                    && s1 != 1000 ? (int) s1 : s1 - 1000]++;
            if (s1 != 1001 && s1 != 1000) {
                count++;
                slotTotal += b1;
                i3 += slotSize(s1);
            }
        }
        objectFlags = new byte[count];
        glyphX = new short[count + 1];
        glyphY = new short[slotTotal];
        cellAnim = new short[count];
        actorSlots = new byte[count];
        allocLinks(count, i3);
        Actor.initLinks(is[1]);
        Actor.initPaths(is[0]);
        for (int i4 = 0; i4 < 4; i4++) {
            slotIds[i4] = -1;
        }
        lastTick = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        while (i4 < levelData2.length) {
            byte b2 = levelData2[i4++];
            short s1;
            if ((s1 = (short) ((levelData2[i4++] & 0xff) + (levelData2[i4++] << 8))) != 1001
                    && s1 != 1000) {
                assignLink(s1, i5);
                actorSlots[i5] = -1;
                glyphX[i5] = (short) i6;
                glyphY[i6++] = (short) s1;
                for (int i7 = 1; i7 < b2; i7++) {
                    glyphY[i6++] = (short) ((levelData2[i4++] & 0xff) + (levelData2[i4++] << 8));
                }
                // An object's id is the first short after its type.
                cellAnim[i5] = glyphY[glyphX[i5] + 1];
                int c1 = Actor.propOf(s1, 5);
                int c2;
                if ((c2 = Actor.propOf(s1, 6)) < 0) {
                    c2 = 0;
                }
                if (c1 >= 0) {
                    setSpriteFlag(c1, c2);
                }
                // A type 0 record spawns the hero straight away and gives it an LRU entry.
                if (s1 == 0) {
                    hero = (Fighter) spawnEntity(glyphX[i5], b2, i5, true);
                    byte b3 = actorSlots[hero.slotIndex];
                    actors[b3].handle = addLruEntry(
                            1, actors[b3].animIndex, actors[b3].slotIndex);
                }
                i5++;
            } else {
                if (s1 == 1001) {
                    Actor.readLink(levelData2, i4, b2);
                } else if (s1 == 1000) {
                    Actor.readPath(levelData2, i4, b2);
                }
                // Special blocks are parsed by Actor in place and skipped here, so they never take
                // an object index.
                i4 += b2 - 1 << 1;
            }
        }
        // Writes the end entry that lets record i's length be found as glyphX[i+1] - glyphX[i].
        glyphX[i5] = (short) i6;
    }

    /**
     * Must run after loadLevel, since it sizes everything from glyphX and reads record fields 2,
     * 3, 5 and 6.
     */
    private static void initObjects() {
        int count;
        frameTable = new short[count = glyphX.length - 1][4];
        timestamps = new long[count];
        Actor.resolveLinks();
        for (int i2 = 0; i2 < count; i2++) {
            short s1 = glyphX[i2];
            int i3 = glyphX[i2 + 1] - glyphX[i2];
            int i4 = 0;
            int i5 = 0;
            computeBounds(frameTable[i2], s1, i3);
            timestamps[i2] = computeMask(frameTable[i2]);
            objectFlags[i2] = (byte) (glyphY[s1 + 6] & 0xff);
        }
    }

    /**
     * Rectangles are anchored at bottom centre. Width and height come from type fields 8 and 9 (x
     * = 100, y = 200, width 32, height 40 gives {84,160,116,200}). Width -2 takes the size from
     * record shorts 7 and 8, anchored at the top left. Width -1 measures the sprite frame in
     * record short 5. Any other negative width leaves ss as it was.
     */
    private static void computeBounds(short[] ss, int pos, int count) {
        short s1 = glyphY[pos + 0];
        int x = glyphY[pos + 2];
        int y = glyphY[pos + 3];
        int c1 = Actor.propOf(s1, 8);
        int c2 = Actor.propOf(s1, 9);
        int c3;
        // Type field 2 selects position adjustment: bit 1 adjusts x, bit 4 adjusts x offset by 24
        // pixels, and bit 2 adjusts y after moving it up 48.
        if (((c3 = Actor.propOf(s1, 2)) & 1) != 0) {
            x = Actor.snapX(x);
        } else if ((c3 & 4) != 0) {
            x = Actor.snapX(x + 24) - 24;
        }
        if ((c3 & 2) != 0) {
            y = Actor.snapY(y - 48);
        }
        if (c1 < 0) {
            if (c1 == -2) {
                short s2 = glyphY[pos + 7];
                short s3 = glyphY[pos + 8];
                ss[0] = (short) x;
                ss[1] = (short) y;
                ss[2] = (short) (x + s2);
                ss[3] = (short) (y + s3);
                return;
            }
            if (c1 == -1) {
                int c4 = Actor.propOf(s1, 5);
                short s2 = glyphY[pos + 5];
                measureSprite(getSpriteByPacked(c4), s2);
                int w1 = rectBuffer[2];
                int h1 = rectBuffer[3];
                ss[0] = (short) (x - (w1 >> 1));
                ss[1] = (short) (y - h1);
                ss[2] = (short) (x + (w1 >> 1));
                ss[3] = (short) y;
                return;
            }
        } else {
            ss[0] = (short) (x - (c1 >> 1));
            ss[1] = (short) (y - c2);
            ss[2] = (short) (x + (c1 >> 1));
            ss[3] = (short) y;
        }
    }

    /**
     * Bit 8 hides an object outside edit mode and bit 0x10 hides it unless gameMode2 is 1; flagsB
     * plays no part.
     */
    private static boolean canInteract(int flagsA, int flagsB) {
        if (!editMode && (flagsA & 8) != 0 || (flagsA & 0x10) != 0 && gameMode2 != 1) {
            return false;
        }
        return true;
    }

    static final void setViewCell(int cellW, int cellH) {
        cellWidth = cellW;
        maxY = cellH;
    }

    // Bitmask of the grid cells covered by the rectangle, which is clamped in place.
    static final long computeMask(short[] ss) {
        if (ss[0] < 0) {
            ss[0] = 0;
        }
        if (ss[1] < 0) {
            ss[1] = 0;
        }
        if (ss[2] > camX) {
            ss[2] = (short) camX;
        }
        if (ss[3] > camY) {
            ss[3] = (short) camY;
        }
        long result = 0L;
        int cols = (camX - 1) / cellWidth;
        int i2 = 0;
        int c3 = ss[2] / cellWidth;
        int c0 = ss[0] / cellWidth;
        int r0 = ss[1] / maxY;
        int r1 = ss[3] / maxY;
        int stride = cols + 1;
        long bit = 1L << r0 * stride;
        for (; r0 <= r1; r0++) {
            for (int i8 = c0; i8 <= c3; i8++) {
                result |= bit << i8;
            }
            bit <<= stride;
        }
        return result;
    }

    private static int slotSize(int id) {
        int c1 = Actor.propOf(id, 1);
        return menuOrder[c1];
    }

    private static void allocLinks(int count, int linkTotal) {
        cellMask = new short[count];
        cellState = new short[linkTotal];
        linkCount = 0;
    }

    private static void freeLinks() {
        cellMask = null;
        cellState = null;
        linkCount = 0;
    }

    /**
     * Reserves a contiguous run of slotSize(id) link entries per object, marking an empty run's
     * start with -1; objects reserving none get -1 in cellMask.
     */
    private static void assignLink(int id, int index) {
        int first = linkCount;
        int n;
        if ((n = slotSize(id)) == 0) {
            cellMask[index] = -1;
        } else {
            cellMask[index] = (short) first;
            cellState[first] = -1;
        }
        linkCount += n;
    }

    private static void applyLinks(Actor ld) {
        int index = ld.slotIndex;
        short s1;
        if ((s1 = cellMask[index]) != -1) {
            ld.saveState(cellState, s1);
        }
    }

    private static void unlinkEntity(Actor ld) {
        int index = ld.slotIndex;
        short s1;
        // Only runs when the first entry of the object's range is not -1.
        if ((s1 = cellMask[index]) != -1 && cellState[s1] != -1) {
            ld.restoreState(cellState, s1);
        }
    }

    private static void clearSnapshot() {
        snapshotLinks = null;
        gameMode = 0;
    }

    /**
     * unlinkAll runs first so every live actor's link data is in cellState before it is copied.
     * Object flag bytes, links, eight shorts of hero state, six of camera state and stats 0 to 4
     * are all captured.
     */
    private static void saveSnapshot() {
        gameMode++;
        unlinkAll();
        int length = objectFlags.length;
        // Buffers are reused between saves and the flag copy is reallocated only when the object
        // count changes.
        if (mapData == null || length != mapData.length) {
            mapData = new byte[length];
        }
        System.arraycopy(objectFlags, 0, mapData, 0, length);
        int length1 = cellState.length;
        if (snapshotLinks == null) {
            snapshotLinks = new short[length1];
        }
        System.arraycopy(cellState, 0, snapshotLinks, 0, length1);
        if (snapshotHero == null) {
            snapshotHero = new short[8];
        }
        hero.saveState(snapshotHero);
        if (itemIds == null) {
            itemIds = new short[6];
        }
        saveCameraState(itemIds);
        if (dialogValues == null) {
            dialogValues = new int[5];
        }
        System.arraycopy(stats, 0, dialogValues, 0, 5);
    }

    /**
     * Does nothing if no snapshot was ever saved. resetGame runs first, and the saved arrays
     * overwrite whatever it set up; stats[7] is then incremented.
     */
    private static void restoreSnapshot() {
        if (mapData == null) {
            return;
        }
        resetGame(true);
        int length = objectFlags.length;
        System.arraycopy(mapData, 0, objectFlags, 0, length);
        int length1 = cellState.length;
        System.arraycopy(snapshotLinks, 0, cellState, 0, length1);
        hero.flags &= ~8;
        hero.loadState(snapshotHero);
        loadCameraState(itemIds, 0);
        System.arraycopy(dialogValues, 0, stats, 0, 5);
        stats[7]++;
    }

    /**
     * clearEntities keeps slot 0, so the hero survives into restoreSnapshot, which then rewrites
     * its state.
     */
    private static void resetToSnapshot() {
        clearEntities();
        restoreSnapshot();
        setEntityFlags(hero, -1, 6);
        startFade(255, 0, 24, 0);
    }

    private static void unlinkAll() {
        for (int i1 = 0; i1 < actorCount; i1++) {
            if (actors[i1] != null) {
                applyLinks(actors[i1]);
            }
        }
    }

    /**
     * Sets up the pause flag and fireHeld before the thread starts, so run does not exit at once
     * and ticks nothing until showNotify or resumeGame2 clears assetsLoaded.
     */
    GameScreen() {
        instance = this;
        assetsLoaded = true;
        initTiming();
        setFullScreenMode(true);
        switchState(1);
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
        initBuffers();
    }

    public final void resumeGame2() {
        fireHeld = true;
        startGame();
    }

    /**
     * assetsLoaded doubles as the pause flag, so only the first call after a resume pauses sound
     * and sends command 4.
     */
    public final void pauseGame2() {
        if (!assetsLoaded) {
            assetsLoaded = true;
            pauseSoundPlayback();
            dispatchCommand(currentState, 4);
        }
    }

    /**
     * Clearing fireHeld ends the run loop, which then destroys the MIDlet.
     */
    public final void stopGame() {
        stopPlayer(-1);
        fireHeld = false;
    }

    protected final void hideNotify() {
        if (instance != null) {
            instance.pauseGame2();
        }
        assetsLoaded = true;
    }

    protected final void showNotify() {
        startGame();
    }

    /**
     * Sends command 5 only when coming out of the paused state; input is cleared either way.
     */
    private void startGame() {
        if (assetsLoaded) {
            assetsLoaded = false;
            flags |= 0x20;
            needsRedraw2 = true;
            dispatchCommand(currentState, 5);
            flushDeferredSound();
        }
        clearInput();
    }

    public final void initTiming() {
        fireHeld = true;
        lastFrameTime = System.currentTimeMillis();
        frameCounter = 0L;
    }

    /**
     * Counts 41 ms boundaries crossed since the last frame: from 1000 ms to 1100 ms is buckets 24
     * to 26, so two. Only state 10 runs the missed logic ticks, and a gap above 83 drops back to
     * one; every frame then repaints once.
     */
    public final void run() {
        while (fireHeld) {
            long currentTimeMillis;
            long l1;
            if ((l1 = (currentTimeMillis = System.currentTimeMillis())
                    / 41L - lastFrameTime / 41L) > 0L) {
                lastFrameTime = currentTimeMillis;
                if (!assetsLoaded) {
                    screenGraphics = null;
                    if (currentState != 10) {
                        l1 = 1L;
                    } else if (l1 > 83L) {
                        l1 = 1L;
                    }
                    for (int i1 = 0; i1 < l1; i1++) {
                        frameCounter += 1L;
                        tickLogic();
                        endInputFrame();
                    }
                    renderFrame();
                }
            }
            Thread.yield();
            if (Config.pendingUrl != null) {
                try {
                    // The pending URL is cleared before platformRequest, so each one is tried once
                    // even if the request throws.
                    String pendingUrl = Config.pendingUrl;
                    Config.pendingUrl = null;
                    ((MIDlet) midlet).platformRequest(pendingUrl);
                } catch (Exception ex) {
                }
            }
        }
        if (midlet != null) {
            midlet.destroyApp(true);
        }
    }

    private void tickLogic() {
        dispatchCommand(currentState, 0);
        frameNo++;
    }

    private void renderFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Stat 2 is set before stat 1 because it raises stat 1's upper bound; it also sets bit 0x10 in
     * highlightItem, so that first stat 1 change leaves highlightItem alone.
     */
    private static void initStats() {
        int fieldValue = sumLevelStars(currentLevel, gameMode2);
        setStat(2, fieldValue);
        setStat(1, fieldValue);
        setStat(0, 1);
        setStat(6, 0);
        setStat(5, 0);
        setStat(7, 0);
    }

    /**
     * Clamps against the index's pair: with stat 2 at 3, setStat(1, 5) stores 3. A drop in stat 1
     * sets highlightItem to the new value plus one and the timer to 29, a rise sets it to the
     * value and the timer to 34, and zero clears it.
     */
    static final void setStat(int index, int value) {
        int i3 = index << 1;
        int clamped = clampInt(value, statRanges[i3], statRanges[i3 + 1]);
        if (index == 2) {
            statRanges[3] = (short) clamped;
            highlightItem |= 0x10;
            blinkTimer = 29;
        }
        if (clamped != slotValues[index]) {
            if (index == 1) {
                if (clamped == 0) {
                    highlightItem = 0;
                } else if ((highlightItem & 0x10) == 0) {
                    if (clamped < slotValues[index]) {
                        highlightItem = clamped + 1;
                        blinkTimer = 29;
                    } else {
                        highlightItem = clamped;
                        blinkTimer = 34;
                    }
                }
            }
            // Marks the stat as changed only when the stored value actually differs.
            focusState |= 1 << index;
            slotValues[index] = clamped;
        }
    }

    static final int getStat(int index) {
        return slotValues[index];
    }

    static final boolean isStatChanged(int index) {
        if ((focusState & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    static final void pushEvent(int code, int value) {
        cmdCodes[eventCount] = (byte) code;
        tileFlags[eventCount] = value;
        eventCount++;
    }

    /**
     * True when flag 0x10 is set and the current command is the last one queued.
     */
    static final boolean hasPendingEvent() {
        if ((eventFlags & 0x10) != 0 && cmdIndex + 1 == eventCount) {
            return true;
        }
        return false;
    }

    /**
     * Advances cmdIndex once animTick reaches animPeriod, then resets the period to 1, so later
     * calls advance on every call until animPeriod is set again.
     */
    static final void advanceAnim() {
        animTick++;
        if (animTick >= animPeriod) {
            cmdIndex++;
            animTick = 0;
            animPeriod = 1;
        }
    }

/*
 * Drives the game through numbered states. Each state number goes through dispatchCommand to a
 * handler that receives 0 to update, 1 to paint, 2 on entry and 3 on exit. Entered states are kept
 * on a small stack of three parallel arrays, managed by pushState, popState, unwindTo and
 * switchState. State 9 is a loading screen: on each update, runStep performs one queued command
 * code with its argument, and eventFlags decides what the loading screen draws. setupIntro,
 * setupGameMenu and setupLevelScreen queue those codes through pushEvent before state 9 starts.
 * The queue often ends with code 25, which switches to the next state. paint keeps the Canvas
 * Graphics in screenGraphics only while the paint event is dispatched.
 */







	private static int pendingLevel2;
	private static int screenTimer = 0;
	private static boolean dirty4;

	private static int menuX, menuY, menuWidth, menuHeight;
	private static short itemTable[][];
	/**
	 * When true, refreshRegion repaints the whole visible tile range of every layer rather than
	 * only the new strips. refreshRegion sets it itself when the view jumped or lastTarget was not
	 * 2, and clears it once the repaint is done.
	 */
	static boolean dirty = false;






	private static final int UNDEF = -1;

	static final int START = 327712;






	private static int fadeValue;


	private static int boxW, boxH;



	private static int listOffset;

	private static boolean updatePending;

	static int statusFlags;




	private static short fontLayout[];
	private static int loadStartTime;


	static boolean stateFlag;

	static int currentTrack = UNDEF;


	static short levelOrder[];

	/**
	 * menuKinds gives a 0/1 menu kind per level below 11. stateTable is read four entries per
	 * level: the first is a redirect value, where negative means none, and the second is a
	 * focusIndex. musicTable, indexed by level, replaces focusIndex unless its entry is -1.
	 */
	static final byte menuKinds[];
	static final byte levelTypes[];
	static final int[] stateTable;
	static final int[] musicTable;

	/**
	 * The loading state's handler. Event 0 performs one queued command, event 1 paints, event 2
	 * prepares the screen and event 3 tears it down.
	 */
	static final void runStep(int state) {
		if (state == 0) {
			// active is set only by the paint event, so no command runs before the loading screen
			// has been painted once.
			if (!active) {
				return;
			}
			if (cmdIndex == 0) {
				System.gc();
			}
			if (dialog != null) {
				dialog.update();
			}
			byte cmd = cmdCodes[cmdIndex];
			int arg = tileFlags[cmdIndex];
			// While an event is pending, the queue waits until the START mask reads as down.
			if ( hasPendingEvent() && !isKeyDown(START)) {
				return;
			}
			// Any exception from a loading command is swallowed, so advanceAnim still runs and the
			// queue keeps moving.
			try {
				switch (cmd) {
				case 0:
					ensureBufferImage(272, 297);
					allocateVisibility(17, 18);
					break;
				case 1:
					loadBank(arg);
					break;
				case 2:
					sprites2[0].prepare();
					sprites2[0].buildCache(0, 0, -1, -1);
					break;
				case 3:
					int offsetX = 0;
					int offsetY = 0;
					break;
				case 4:
					loadBootData();
					break;
				case 6:
					loadStartTime = (int) lastFrameTime;
					initEntities();
					initLru();
					initPages();
					String appProperty;
					if ((appProperty = ((MIDlet) midlet).getAppProperty("BLOOD")) != null && appProperty.compareTo("0") == 0) {
						bloodEnabled = 1;
					}
					break;
				case 7:
					Config.init(midlet);
					break;
				case 8:
					updateSheet(currentLevel);
					break;
				case 9:
					resetCamera();
					clearAllFillRects();
					setCameraTarget(hero);
					setSoftKeys(-1, -1);
					resetGame(false);
					dirty4 = true;
					restoreScene();
					break;
				case 10:
					initObjects();
					break;
				case 11:
					levelData2 = readBytes(0);
					loadLevel();
					levelData2 = null;
					break;
				case 12:
					loadScripts(readBytes(1));
					break;
				case 13:
					Fighter.loadTables(9);
					break;
				case 14:
					preloadSounds(arg);
					break;
				case 15:
					unloadUnused();
					loadPendingSprites();
					clearSpriteFlags();
					break;
				case 16:
					// Menu kind 0 is used when states are stacked beneath this one, and kind 1
					// when the stack is empty.
					initMenu((lineIndex != UNDEF) ? 0 : 1);
					if (currentPanel == null) {
						currentPanel = new score();
						currentPanel.animator = getSpriteAt(1, 23);
						currentPanel.setAnimId(0);
					}
					break;
				case 17:
					loadPages(2, getLastIndex());
					break;
				case 18:
					animPeriod = getPageCount();
					// Sized once, to one more than the page count, and indexed by animTick.
					if (loadedSprites == null) {
						loadedSprites = new Sprite[animPeriod + 1];
					}
					int index, first = getTileInfo(index = animTick, 2), second = getTileInfo(index, 4);
					if (loadedSprites[index] == null && first != -1) {
						createPageSprite(first, index, second);
					}
					break;
				case 19:
					loadRecord();
					gameMode2 = getCurrentSlot();
					break;
				case 21:
					stopPlayer(-1);
					currentTrack = -1;
					playSound(15);
					break;
				case 22:
					popState();
					break;
				case 23:
					initPlayers(23);
					break;
				case 24:
					loadSheets();
					break;
				case 25:
					switchState(arg);
					break;
				case 26:
					refreshData();
					break;
				}
			} catch (Exception ex) {
			}
			// A pending event sets drawPhase to 3 so the next paint redraws both the main area and
			// the bottom strip.
			advanceAnim();
			if (hasPendingEvent()) {
				drawPhase = 3;
				return;
			}
		} else if (state == 1) {
			active = true;
			// Bit 4 asks for a view refresh before painting, and is cleared once that refresh is
			// done.
			if ((drawPhase & 4) != 0) {
				redrawScreen(false);
				drawPhase &= ~4;
			}
			if (getLastTarget() == 6 && drawPhase == 3) {
				screenGraphics.setClip(0, 0, 240, 297);
				drawBuffer(screenGraphics, 0, 0);
				drawPhase = 0;
			}
			drawScreen(screenGraphics);
			drawPhase = 0;
			return;
		} else if (state == 2) {
			active = false;
			cmdIndex = 0;
			animTick = 0;
			animPeriod = 1;
			if (focusIndex == -1) {
				// With no tip chosen, one is picked at random from levelOrder.
				focusIndex = levelOrder[randomBelow(levelOrder.length)];
			}
			if (lastKeyMask == -1 && (eventFlags & 0x20) != 0) {
				loadPopup(menuKind(currentLevel));
			}
			if ((eventFlags & 0x10) != 0) {
				dialog = new score();
				dialog.init(sprites2[0], 2, 8192, 120, 283, 3, 0, 12);
				dialog.addImageFrame(bufferImage, 0, 0);
			}
			drawPhase = 3;
			// Without flag 8, the screen is drawn once into bufferGraphics with the dialog and
			// progress-bar bits turned off. Afterwards only those two bits are kept, so 116
			// becomes 0x50.
			if ((eventFlags & 8) == 0) {
				if (getLastTarget() != 4) {
					showIdleScreen();
				}
				byte eventFlagsSaved = eventFlags;
				eventFlags &= ~(0x40 | 0x10);
				setLastTarget(6);
				drawScreen(bufferGraphics);
				eventFlags = eventFlagsSaved;
				eventFlags &= 0x40 | 0x10;
				bufferGraphics.setClip(0, 0, 272, 297);
				bubbleSprite = null;
				return;
			}
		} else if (state == 3) {
			eventCount = 0;
			focusIndex = -1;
			drawPhase = 0;
			if ((eventFlags & 0x10) != 0) {
				dialog = null;

			}
			bubbleSprite = null;
			return;
		} else if (state == 5) {
			// All three drawPhase bits (7) ask for a full repaint.
			drawPhase = 7;
			return;
		}
	}

	/**
	 * Paints the loading screen inside a 240x297 clip. drawPhase bit 1 repaints the upper area and
	 * bit 2 repaints the 28-row strip at y 269; eventFlags picks the content.
	 */
	static final void drawScreen(Graphics g) {
		g.setClip(0, 0, 240, 297);

		if ((eventFlags & 1) != 0) {
			if ((drawPhase & 1) != 0) {
				g.setColor(0);
				g.setClip(0, 0, 240, 269);
				g.fillRect(0, 0, 240, 269);
			}
		} else if ((eventFlags & 2) != 0) {
			if ((drawPhase & 1) != 0) {
				fillGradient(g, 0, 0, 240, 297, 0xff000000, 0xff000000, false, false);
			}
		} else if ((eventFlags & 4) != 0 && (drawPhase & 1) != 0) {
			paintLayout(g);
			if ((eventFlags & 0x20) != 0) {
				if (lastKeyMask == -1) {
					bubbleSprite.paintFrame(g, 1, 120, 297, 0, 0, 0);
				}
				byte tile[] = getTile(focusIndex);
				// The tip box is 14 pixels per wrapped line plus 16. It is centred on the 297-row
				// screen, then raised by 25. For 3 lines: height 58, top 148 - 29 - 25 = 94.
				int i2 = 0, width, height = (width = sprites2[0].countWrappedLines(tile, 0, sprites2[0].getTextLength(tile) - 1, 192, Sprite.lineBreaks)) * 14 + 16;
				i2 += ((297 >> 1) - (height >> 1));
				i2 -= 25;
				drawBorderedBox(g, 0, i2, 240, height, 0, 11053311, true);
			}
		}
		g.setClip(0, 0, 240, 297);
		if ((eventFlags & 0x20) != 0) {
			if ((drawPhase & 1) != 0) {
				sprites2[0].setPalette(0);
				sprites2[0].drawWrappedText(g, getTile(focusIndex), 120, 123, 4099, 192, 0, -1);
			}
		}
		boolean reset;
		if (reset = ((drawPhase & 2) != 0)) {
			if ((eventFlags & 0x20) != 0) {
				drawBorderedBox(g, 0, 269, 240, 28, 0, 11053311, true);
			} else {
				g.setColor(0);
				g.setClip(0, 269, 240, 28);
				g.fillRect(0, 269, 240, 28);
			}
		}
		// When an event is pending, the dialog is painted in place of the progress bar. It is told
		// whether the strip was just cleared.
		if (hasPendingEvent()) {
			dialog.drawAt(!reset);
			return;
		}
		if ((eventFlags & 0x40) != 0) {
			drawProgressBar(g, 60, 280 + 9, 120, 3, eventCount - 1, cmdIndex, 0xff0000, 0xffffff);
		}
	}

	/**
	 * Loads the menu sprites. kind selects both the sprite and its palette. The extra panel score
	 * is made once, and only when Config.menuPanelEnabled is set.
	 */
	static final void initMenu(int kind) {
		cursorSprite = background2 = loadSprite(2, true, false, kind);
		cursorSprite.setPalette(kind);
		bottomPanel = loadSprite(3, true, false, 0);
		if (currentMenu == null && Config.menuPanelEnabled) {
			currentMenu = new score();
			currentMenu.animator = loadSprite(4, true, false, 0);
			currentMenu.setAnimId(0);
			currentMenu.setPosition(0, 0);
			currentMenu.addImageFrame(bufferImage, 0, 0);
			currentMenu.addRectFrame(0, 153, -1, -1, -1, -1);
		}
	}

	static final int menuKind(int index) {
		// Levels 11 and above always get kind 3. Lower levels get 0 or 1 from menuKinds.
		return (index >= 11) ? 3 : menuKinds[index] == 0 ? 0 : 1;
	}

	/**
	 * Loads the popup sprite from resource "/21". If that fails, the trace is printed and
	 * bubbleSprite is not assigned.
	 */
	static final void loadPopup(int index) {
		try {
			loadResource("/21");
			bubbleSprite = loadSprite(index, true, false, 0);
			closeStream();
		} catch (Exception ex) {
			Exception error = ex;
			ex.printStackTrace();
		}
	}

	static final boolean isBlinkOn(int period) {
		// True for the first period frames of each 2*period cycle. With period 5, frames 0-4 are
		// on and 5-9 are off.
		return ((frameNo % (period << 1)) < period);
	}

	/**
	 * Draws the text only in the visible half of the blink, and returns whether it drew.
	 */
	static final boolean drawBlinking(Graphics graphics, int period, int x, int y, int anchorY, int textId, int spriteSlot, int frame) {
		if (isBlinkOn(period)) {
			sprites2[spriteSlot].setPalette(frame);
			sprites2[spriteSlot].drawText(graphics, getTile(textId), x, y, anchorY);
			return true;
		}
		return false;
	}

	/**
	 * Clamps value to 0..max, then fills a rounded bar inside an outline that is width+2 by
	 * height+2.
	 */
	static final void drawProgressBar(Graphics g, int x0, int y0, int width, int height, int max, int value, int color0, int color1) {
		if (value > max) {
			value = max;
		} else if (value < 0) {
			value = 0;
		}
		// Uses 8 fractional bits, dividing before multiplying. With width 120 and max 10, value 4
		// gives 30720/10*4 >> 8 = 48 pixels. With max 7 a full bar is 119 pixels.
		int drawWidth = (width << 8) / max * value;
		g.setClip(x0, y0, width + 2, height + 2);
		g.setColor(color0);
		g.fillRoundRect(x0 + 1, y0, drawWidth >> 8, height, 2, 2);
		g.setColor(color1);
		g.drawRoundRect(x0, y0, width, height, 2, 2);
	}

	/**
	 * Mixes each RGB channel linearly by ratio/base, using 12-bit fixed point, and drops the alpha
	 * bits. Blending 0 toward 0xFF0000 at 1/2 gives red (255<<12)/2 >> 12 = 127.
	 */
	static final int blendColor(int color1, int color2, int ratio, int base) {
		if (color1 == color2) {
			return color1;
		} else {
			int r1 = (color1 >> 16) & 0xff, g1 = (color1 >> 8) & 0xff, b1 = color1 & 0xff;
			int r2 = (color2 >> 16) & 0xff, g2 = (color2 >> 8) & 0xff, b2 = color2 & 0xff;
			return ((r1 + (((r2 - r1) << 12) * ratio / base >> 12)) << 16) | ((g1 + (((g2 - g1) << 12) * ratio / base >> 12)) << 8) | (b1 + (((b2 - b1) << 12) * ratio / base >> 12));
		}
	}

	static final void initHudA() {
		markSprite(1507328);
		markSprite(1507329);
		markSprite(1572864);
		markSprite(3);
		setSpriteFlag(0, bloodEnabled);
	}

	/**
	 * Play mode 1 requests two extra resources and sets resource flag 18.
	 */
	static final void initHudB() {
		markSprite(4);
		if (gameMode2 == 1) {
			markSprite(27);
			markSprite(26);
			setSpriteFlag(18, 1);
		}
		markSprite(1);
	}

	/**
	 * Pops until the current state has nothing stacked below it. If the start menu still needs
	 * loading, it queues that load, plus code 21 and a final code 25 that goes to state 7, and
	 * runs state 9. Otherwise it goes straight to state 7.
	 */
	static final void finishLoad() {
		while (previousStateOf(currentState) != UNDEF) {
			popState();
		}
		eventFlags = 72;
		if (initStartMenu()) {
			pushEvent(21, UNDEF);
			pushEvent(25, 7);
			switchState(9);
		} else {
			switchState(7);
		}
	}

	/**
	 * Returns true only when it queued the start-menu loads, which happens when background2 has
	 * not been loaded.
	 */
	static final boolean initStartMenu() {
		if (background2 == null) {
			pushEvent(1, 3);
			pushEvent(16, UNDEF);
			pushEvent(26, UNDEF);
			pushEvent(14, 32768);
			return true;
		}
		return false;
	}

	/**
	 * Queues the game-menu load. The last queued command is code 22, which pops the loading state
	 * and returns to the state that pushed it.
	 */
	static final void setupGameMenu() {
		initHudA();
		eventFlags = 72;
		pushEvent(23, -1);
		pushEvent(14, 65536);
		pushEvent(0, UNDEF);
		pushEvent(15, UNDEF);
		pushEvent(7, UNDEF);
		pushEvent(6, UNDEF);
		pushEvent(1, 2);
		pushEvent(13, UNDEF);
		pushEvent(26, UNDEF);
		initStartMenu();
		pushEvent(22, UNDEF);
	}

	/**
	 * Queues the intro load. It uses flag 8 only, so state 2 skips the prerender, and the final
	 * command switches to state 2.
	 */
	static final void setupIntro() {
		eventFlags = 8;
		pushEvent(24, UNDEF);
		pushEvent(4, UNDEF);
		markSprite(1507328);
		markSprite(1507329);
		pushEvent(15, UNDEF);
		pushEvent(19, UNDEF);
		pushEvent(25, 2);
	}

	/**
	 * Requests both HUD resource groups and queues the level load with flags 116. The final code
	 * 25 switches to state 10 once the queue finishes.
	 */
	static final void setupLevelScreen(int index, boolean flag) {
		initHudA();
		initHudB();
		eventFlags = 116;
		pushEvent(1, index + 6);
		pushEvent(17, UNDEF);
		pushEvent(11, UNDEF);
		pushEvent(12, UNDEF);
		pushEvent(26, UNDEF);
		pushEvent(1, 5);
		pushEvent(18, UNDEF);
		pushEvent(26, UNDEF);
		pushEvent(14, bitMask(index));
		pushEvent(15, UNDEF);
		pushEvent(10, UNDEF);
		pushEvent(8, UNDEF);
		pushEvent(5, UNDEF);
		pushEvent(9, UNDEF);
		cellIndex = UNDEF;
		int step = 0;
		pushEvent(25, 10);
	}

	/**
	 * Adds two steps to clearLevelState: it releases sounds marked with the current level's bit
	 * and releases page objects.
	 */
	private static void resetLevel() {
		clearLevelState();
		releaseSoundsMatching(bitMask(currentLevel));
		releasePageObjects();
		System.gc();
	}

	/**
	 * Stops scripts, sound and actors, and drops the per-level arrays, so a fresh level load can
	 * start.
	 */
	private static void clearLevelState() {
		currentTrack = UNDEF;
		stopScript();
		stopAllScripts();
		stopPlayer(UNDEF);
		clearSnapshot();
		clearSprites(true);
		Actor.freeLinks();
		Actor.freePaths();
		Actor.clearPool();
		freeLinks();
		removeAllEntities();
		resetLru();
		pixelsPerStep = 1;
		resetCamera();
		objectFlags = null;
		glyphX = glyphY = null;
		cellAnim = null;
		timestamps = null;
		releaseScripts();
		releasePages();
		System.gc();
	}

	public static final void restartGame() {
		setCurrentSlot(gameMode2);
		enterLevel(0, true, false);
	}

	/**
	 * Frees the start-menu sounds if they were loaded, clears the old level, picks the level to
	 * load and any redirect, queues the level screen, then enters state 9. With pushOnly it pushes
	 * state 9; otherwise it unwinds to state 9.
	 */
	private static void enterLevel(int level, boolean fromTable, boolean pushOnly) {
		if (background2 != null) {
			releaseSoundsMatching(32768);
			background2 = null;
			System.gc();
		}
		pendingLevel2 = level;
		resetLevel();
		dirty4 = true;
		currentLevel = level;
		lastKeyMask = lastTextId = UNDEF;
		if (pushOnly) {
			// Taken when sumLevelScores(12, gameMode2) is below 86400: level 14 is loaded with
			// redirect 14. Otherwise level 1 is loaded with redirect 171.
			if (!(!((86400 - sumLevelScores(12, gameMode2)) > 0))) {
				currentLevel = 14;
				pendingLevel2 = 14;
				lastKeyMask = 14;
			} else {
				currentLevel = 1;
				pendingLevel2 = 1;
				lastKeyMask = 171;
			}
			lastTextId = level;
			focusIndex = 4243;
		} else {
			int base;
			// Each level owns four stateTable entries, so level 3 reads entries 12 and 13. A
			// non-negative first entry sends the player to level 14 and remembers the requested
			// level.
			if (fromTable && (stateTable[base = level * 4 + 0] >= 0)) {
				currentLevel = 14;
				pendingLevel2 = 14;
				lastKeyMask = stateTable[base];
				lastTextId = level;
				focusIndex = stateTable[base + 1];
			}
			if (musicTable[currentLevel] != -1) {
				focusIndex = musicTable[currentLevel];
			}
		}
		setupLevelScreen(currentLevel, false);
		if (pushOnly) {
			pushState(9);
		} else {
			unwindTo(9);
		}
	}

	/**
	 * With a redirect set, it only stores the remembered level in pendingLevel2. Otherwise: cheat
	 * bit 4 goes to state 22 below level 13; a level below 13 with a script matching hero property 4 resets that
	 * script and goes to state 10; levels without one go to state 22; level 13 goes to state 13.
	 */
	public static final void advanceLevel() {
		if (lastKeyMask == -1) {
			playSound(12);
		}
		if (lastKeyMask != -1) {
			pendingLevel2 = lastTextId;
			return;
		} else if ((cheatMatched & 4) != 0 && currentLevel + 1 <= 13) {
			switchState(22);
			return;
		} else if (currentLevel + 1 <= 13) {
			short characterData = hero.getExtra(4);
			int i;
			if ((i = indexOfScript(characterData)) != -1) {
				resetScriptTimer(i, false);
				switchState(10);
				return;
			} else {
				switchState(22);
				return;
			}
		} else {
			switchState(13);
			return;
		}
	}

	/**
	 * Rebuilds the current level from scratch through the loading state.
	 */
	private static void reloadLevel() {
		clearLevelState();
		setupLevelScreen(currentLevel, true);
		switchState(9);
	}

	// Event 1 paints the state, 2 enters it and 3 leaves it
	public static final void dispatchCommand(int state, int event) {
		// Event 0 is the per-tick update, as runStep treats it. States without a case, such as 6,
		// 11 and 20, ignore every event. Exceptions in states 9 and 10 are printed rather than
		// passed on.
		switch (state) {
		case 0:
			renderFrame(event);
			break;
		case 1:
			handleLogoScreen(event);
			break;
		case 2:
			handleIntroScreen(event);
			break;
		case 3:
			runDialog(event);
			break;
		case 4:
			handleExitScreen(event);
			break;
		case 5:
			handleNoticeScreen(event);
			break;
		case 7:
			handleMainMenu(event);
			break;
		case 8:
			runCommand(event);
			break;
		case 9:
			try {
				runStep(event);
			} catch (Exception ex) {
				Exception error = ex;
				ex.printStackTrace();
			}
			break;
		case 10:
			try {
				onEvent(event);
			} catch (Exception ex) {
				Exception error = ex;
				ex.printStackTrace();
			}
			break;
		case 12:
			fireHeld = false;
			break;
		case 13:
			runPhase(event);
			break;
		case 14:
			updateStage(event);
			break;
		case 15:
			handleMenuScreen(event);
			break;
		case 16:
			updateMenu(event);
			break;
		case 17:
			handleInput(event);
			break;
		case 18:
			handleLevelSelect(event);
			break;
		case 19:
			handleExtrasScreen(event);
			break;
		case 21:
			handleInfoScreen(event);
			break;
		case 22:
			runState(event);
			break;
		case 24:
			handleOptionsScreen(event);
			break;
		}
		// Any entry forces the next paint to redraw the whole screen.
		if (event == 2) {
			needsRedraw2 = true;
		}
	}

	public static final boolean hasPendingDialog() {
		// Scans from one slot above the top down to slot 0, and reports whether state 10 or 15 is
		// stored there.
		for (int dialogIndex = lineIndex + 1; dialogIndex >= 0; --dialogIndex) {
			if ((keyHistoryA[dialogIndex] == 10) || keyHistoryA[dialogIndex] == 15) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the state beneath the given one. With a saved stack of [7, 9] and current state 10:
	 * 10 gives 9, 9 gives 7, and 7 gives -1 because slot 0 has nothing below it.
	 */
	public static final int previousStateOf(int state) {
		if (currentState == state) {
			return (lineIndex != -1) ? keyHistoryA[lineIndex] : -1;
		}
		for (int index = 1; index <= lineIndex; ++index) {
			if (keyHistoryA[index] == state) {
				return keyHistoryA[index - 1];
			}
		}
		return -1;
	}

	/**
	 * Saves the current state with its cell index and command position, then enters the new one.
	 * The covered state gets no exit event.
	 */
	public static final void pushState(int state) {
		lineIndex++;
		keyHistoryA[lineIndex] = currentState;
		keyHistoryB[lineIndex] = cellIndex;
		keyHistoryC[lineIndex] = commandPos;

		currentState = state;
		frameNo = 0;
		dispatchCommand(currentState, 2);
	}

	/**
	 * The popped state gets its exit event. The state underneath is restored without an entry
	 * event. commandPos is set after setScreen, so the saved value is the one that remains.
	 */
	public static final void popState() {
		dispatchCommand(currentState, 3);
		currentState = keyHistoryA[lineIndex];
		cellIndex = keyHistoryB[lineIndex];
		int prev = keyHistoryC[lineIndex];
		lineIndex--;
		frameNo = 0;
		setScreen(cellIndex);
		commandPos = prev;
		needsRedraw2 = true;
	}

	/**
	 * Leaves the current state, then discards stacked states one by one, sending each an exit
	 * event. Only the bottom slot can match the target. For a stack [7] with current state 9,
	 * unwindTo(7) leaves 9 and restores 7 without entering it again.
	 */
	public static final void unwindTo(int state) {
		if (lineIndex == UNDEF && currentState == state) {
			return;
		}
		dispatchCommand(currentState, 3);
		for (int dialogIndex = lineIndex; dialogIndex >= 0; --dialogIndex) {
			--lineIndex;
			if (lineIndex == UNDEF && keyHistoryA[0] == state) {
				currentState = state;
				cellIndex = keyHistoryB[0];
				commandPos = keyHistoryC[0];
				needsRedraw2 = true;
				return;
			}
			dispatchCommand(keyHistoryA[dialogIndex], 3);
		}
		// currentState is set to UNDEF first so switchState does not send a second exit event.
		currentState = UNDEF;
		switchState(state);
		needsRedraw2 = true;
	}

	/**
	 * Sends exit to the old state, resets frameNo, then sends entry to the new state; state 9's
	 * entry rewinds its command queue.
	 */
	public static final void switchState(int state) {
		if (currentState >= 0) {
			dispatchCommand(currentState, 3);
		}
		currentState = state;
		frameNo = 0;
		dispatchCommand(currentState, 2);
	}

	/**
	 * After a gap of 2000 ms or more between paints outside state 9, it runs hideNotify then
	 * showNotify before painting.
	 */
	public final void paint(Graphics graphics) {
		if (lastPaintTime != 0 && currentState != 9) {
			long elapsed;
			if ((elapsed = System.currentTimeMillis() - lastPaintTime) >= 2000) {
				hideNotify();
				showNotify();
			}
		}
		lastPaintTime = System.currentTimeMillis();
		screenGraphics = graphics;
		busy = 0;
		dispatchCommand(currentState, 1);
		screenGraphics = null;
	}

	/**
	 * Level summary, state 22. Entry unlocks, saves and fills dialogValues. Updates count each
	 * value up to phase and then show unlock notices. Exit drops the popup and the values.
	 */
	private static void runState(int event) {
		if (event == 0) {

			// Slots 0-7 count up by 1000 per update and are clamped to phase: with phase 2500 the
			// value goes 1000, 2000, 2500, and the next update calls nextResultLine. START jumps
			// straight to the final value.
			if (cacheSlot <= 7) {
				needsRedraw2 = true;
				if (isKeyDown(START)) {
					dialogValues[cacheSlot] = stepValue;
					cacheSlot = 8;

				} else {
					if (dialogValues[cacheSlot] == stepValue) {
						nextResultLine();
					} else {
						dialogValues[cacheSlot] += 1000;
						if (dialogValues[cacheSlot] >= stepValue) {
							dialogValues[cacheSlot] = stepValue;
						}
					}
				}
			} else {

				if (angleTable[0] != 8214 || angleTable[1] != 8211) {
					setSoftKeys(8214, 8211);
					needsRedraw2 = true;
				}
				if ((isKeyDown(START))) {
					// The first START only sets cacheSlot to 9. Each later press clears the lowest
					// remaining notice bit. With mask 5, the third press clears bit 4, and the
					// cleared mask then loads the next level, or pops after level 13.
					if (cacheSlot == 9) {
						if ((lastKeyMask & 1) != 0x0) {
							lastKeyMask &= ~1;
						} else if ((lastKeyMask & 2) != 0x0) {
							lastKeyMask &= ~2;
						} else if ((lastKeyMask & 4) != 0x0) {
							lastKeyMask &= ~4;
						}
					}
					cacheSlot = 9;
					if (lastKeyMask == 0) {
						resetLevel();
						if ((currentLevel + 1) <= 13) {
							enterLevel(currentLevel + 1, true, false);
							return;
						} else {
							commandPos = 0;
							popState();
							return;
						}
					} else {
						needsRedraw2 = true;
					}
				} else if ((isKeyDown(131072))) {
					cacheSlot = 8199;
					pushState(16);
					return;
				}
			}

		} else if (event == 1) {
			if (needsRedraw2 || chargingAttack) {
				paintLayout(screenGraphics);
			}
			drawResults();
		} else if (event == 2) {
			computeScore();
			showIdleScreen();
			clearInput();
			setSoftKeys(8214, 8211);
			loadPopup(menuKind(currentLevel));
			lastKeyMask = 0;
			// Each first-time unlock of slots 2, 3 and 4 in row 0 adds notice bit 1, 2 or 4.
			if (currentLevel == 0 && gameMode2 == 1 && !isLevelUnlocked(0, 2)) {
				lastKeyMask |= 0x00000001;
				unlockLevel(0, 2);
			}
			if ((currentLevel == 2) && ((gameMode2 == 1) || (gameMode2 == 2)) && !isLevelUnlocked(0, 3)) {
				lastKeyMask |= 0x00000002;
				editMode = false;
				unlockLevel(0, 3);
			}
			if (currentLevel == 13) {
				if (gameMode2 == 4) {
					unlockBit(11);
				}
				if (!isLevelUnlocked(0, 4)) {
					lastKeyMask |= 0x00000004;
					unlockLevel(0, 4);
				}
			}
			// Level 14 has no following level to unlock.
			if ((currentLevel + 1) < 15) {
				unlockLevel(currentLevel + 1, gameMode2);
				setSlotCount(currentLevel + 1, gameMode2);
			}
			setCurrentSlot(gameMode2);
			updateBestScores();
			saveRecord();
			dialogValues = new int[8];
			dialogValues[0] = stats[8];

			// Mode 3 shows stats[5] in slot 2; other modes show stats[9] in slot 1.
			if (gameMode2 == 3) {
				dialogValues[2] = stats[5];
			} else {
				dialogValues[1] = stats[9];
			}
			dialogValues[4] = stats[10];
			dialogValues[5] = stats[11];
			dialogValues[6] = stats[12];
			dialogValues[7] = stats[13];
			cacheSlot = -1;
			nextResultLine();
		} else if (event == 3) {
			bubbleSprite = null;
			dialogValues = null;
		}
	}

/*
 * Drives a canvas-based game UI as a state machine of screen handlers that each take an integer
 * event: 0 for the per-frame update, 1 for painting, 2 on entering and 3 on leaving a state, with
 * switchState, pushState and popState moving between them. The handlers share static state:
 * screenGraphics for drawing, needsRedraw2 and chargingAttack to decide between full and partial
 * repaints, commandPos and currentPanel for lists, and stepValue and cacheSlot as small per-screen
 * phase counters. Scoring runs in order: resetScore when a level starts, computeScore for the
 * cached total, and drawResults revealing rows as nextResultLine advances. The exit path frees
 * every sprite and buffer and hands the display to an ExitScreen.
 */

	private static Sprite sprite4;
	private static Sprite sprite0;
	private static Sprite sprite3;
	private static Sprite sprite5;
	private static Sprite sprite2;
	private static Sprite sprite1;
	private static Sprite sprite;
	public static Fighter player2;
	private static int[] tempValues = new int[8];
	static byte[][][] tileBanks;
	static int[] valueTable = new int[64];
	static int globalValue;
	private static int workCounter = 0;
	private static Image mBufferImage;
	private static Graphics mBufferGraphics;
	private static boolean menuClosed;
	private static int workValue;
	private static int workIndex;
	private static int workCount;
	private static int workOffset;
	private static int workStep;
	private static int workState;
	private static int workFrame;
	private static int workLimit;
	private static int workPosition;
	private static int workSize;
	private static int workTotal;
	private static int workMode;
	public static int gameFlags;
	static int offsetA = 0;
	static int factorA = 128;
	static int factorB = 128;
	static int offsetB = 0;
	static boolean optionFlag = false;
	static int auxCounter;
	public static int auxIndex;
	private static int selectedItem = -1;
	private static int lastInput;
	private static final int[] offsetSteps = {0, -2, 2, -3, 3, -3, 3};
	static short[] textIds;
	private static byte[] byteData;
	private static short[] shortData;
	static int extentX = 480;
	static int extentY = 397;
	private static short[] primaryShorts;
	private static short[] secondaryShorts;
	static byte stateByte = 0;
	static boolean optionEnabled;
	static boolean stateActive;
	private static int redrawFrames;
	private static int splashFrame;
	private static int returnScreen;
	private static int titleY;
	private static int auxState;
	private static int auxTimer;
	private static int pendingItem = -1;
	private static int auxMode;
	private static int textPalette;
	private static short[] itemValues = new short[20];
	private static int overlayState = 0;
	public static boolean repaintAll = true;
	private static int auxAction;
	static int queuedValue;
	private static int stepValue;
	private static int messageMode = 0;
	/**
	 * handleInfoScreen lets the back key close the screen only while choiceValues[1] is not -1.
	 */
	private static int[] choiceValues = new int[2];
	private static boolean optionToggled = false;
	public static int activeIndex = -1;
	private static String statusText;
	static final int[] specialStates = {23, 24, 0};
	static final int[] keyMasks = {12582912, 1024, 32, 2, 2129920};
	static short[] lockedTexts;
	static short[] unlockedTexts;
	static final short[] levelTable;

	/**
	 * Must run before computeScore for a new level: setting stats[13] to -1 makes the next
	 * computeScore rebuild the total rather than return a stale one.
	 */
	public static final void resetScore() {
		stats[0] = 0;
		stats[1] = 0;
		stats[2] = 0;
		stats[3] = 0;
		stats[4] = 0;
		stats[5] = 0;
		stats[7] = 0;
		stats[13] = -1;
		// The recorded times of the levels before this one are taken from one budget; the count
		// is capped at 12. A negative result is clamped to 0, and that later drops the time bonus
		// in computeScore.
		stats[6] = (86400 - sumLevelScores(Math.min(12, currentLevel), gameMode2));
		if (stats[6] < 0) {
			stats[6] = 0;
		}
	}

	// Computes the level score once and caches it in stats[13].
	public static final int computeScore() {
		if (stats[13] == -1) {
			// levelTable holds four shorts per level: entry 0 is a tick threshold, entry 1 the
			// multiplier, entry 2 a base bonus, and entry 3 a star value.
			short multiplier = levelTable[1 + currentLevel * 4];
			// Ticks left under the threshold, never negative, so a slow run earns only the base
			// bonus.
			int i = levelTable[0 + currentLevel * 4] - stats[5];
			if (i < 0) {
				i = 0;
			}
			// Multiplying before dividing keeps partial seconds. For example, a threshold of 2400,
			// 1200 ticks used, a multiplier of 10 and a base of 50 give 10*1200/24+50 = 550.
			stats[9] = multiplier * i / 24 + levelTable[2 + currentLevel * 4];
			if (gameMode2 == 3) {
				// Mode 3 scales the time bonus by 640/256, which is 2.5, so 550 becomes 1375; all
				// the other components are zeroed, so only time counts in this mode.
				stats[9] = stats[9] * 640 >> 8;
				stats[8] = 0;
				stats[10] = 0;
				stats[11] = 0;
				stats[12] = 0;
			} else {
				// Counters 0, 2, 1 and 4 are weighted by the multiplier times 1, 100, 1 and 4.
				stats[8] = multiplier * stats[0];
				stats[10] = multiplier * 100 * stats[2];
				stats[11] = multiplier * stats[1];
				stats[12] = multiplier * 4 * stats[4];
			}
			if (stats[6] <= 0) {
				stats[9] = 0;
			}
			stats[13] = stats[8] + stats[10] + stats[9] + stats[11] + stats[12];
			if (stats[13] < 0) {
				stats[13] = 0;
			}
		}
		return stats[13];
	}

	/**
	 * Advances the results reveal: for steps 1 to 7 it moves that row's value into stepValue and
	 * zeroes the slot, and past 7 it only counts up; slot 0 is never read because the counter is
	 * incremented first.
	 */
	public static final void nextResultLine() {
		cacheSlot++;
		if (cacheSlot <= 7) {
			stepValue = dialogValues[cacheSlot];
			dialogValues[cacheSlot] = 0;
		}
	}

	public static final void drawResults() {
		// Nothing is drawn while an overlay is up, and needsRedraw stays set so the next clear
		// frame paints.
		if (overlayState != 0) {
			return;
		}
		if (needsRedraw2 || chargingAttack) {
			Sprite sprite = sprites2[0];
			// Step 9 replaces the table with a verdict box; flag bit 0x1 takes priority over 0x2,
			// which takes priority over 0x4.
			if (cacheSlot == 9) {
				int titleId = -1;
				int messageId = -1;
				if ((lastKeyMask & 0x1) != 0) {
					titleId = 4117;
					messageId = 4123;
				} else {
					if ((lastKeyMask & 0x2) != 0) {
						titleId = 4115;
						messageId = 4121;
					} else {
						if ((lastKeyMask & 0x4) != 0) {
							titleId = 4116;
							messageId = 4122;
						}
					}
				}
				byte[] title = getTile(titleId);
				int titleLines = sprite.countWrappedLines(title, 0, sprite.getTextLength(title) - 1, 224, Sprite.lineBreaks);
				byte[] message = getTile(messageId);
				int messageLines = sprite.countWrappedLines(message, 0, sprite.getTextLength(message) - 1, 224, Sprite.lineBreaks);
				// Each wrapped line is 14 pixels tall plus 16 of padding, and the box is centred
				// on y 148. With 2 title lines and 3 message lines, textY is 148+(28-42)/2 = 141.
				int totalHeight = (titleLines + messageLines) * 14 + 16 + 0;
				int boxTop = 148 - (totalHeight >> 1);
				int textY = 148 + (titleLines * 14 - messageLines * 14 >> 1);
				drawBorderedBox(screenGraphics, 0, boxTop, 240, totalHeight, 0, 11053311, true);
				sprite.setPalette(2);
				sprite.drawWrappedText(screenGraphics, title, 120, textY + 0, 4129, 224, 0, -1);
				sprite.setPalette(1);
				sprite.drawWrappedText(screenGraphics, message, 120, textY + 2, 4113, 224, 0, -1);
			} else {
				drawBorderedBox(screenGraphics, 0, 100, 240, 114, 0, 11053311, true);
				fillBorderedRect(0, 82, 240, 18, 0, 16766976);
				sprite.setPalette(2);
				sprite.drawText(screenGraphics, getTile(4233), 120, 82 + 9, 3);
				int[] ids = {
					4234, 4235, 4236, 4127, 4237, 4238, 4239, 4240
				};
				boolean[] bools = {
					true, true, true, false, true, true, true, true
				};
				// Row visibility by mode: mode 3 shows row 2 in place of rows 0, 1, 4 and 5; row 6
				// appears only in mode 1; row 3 is always hidden; and row 7 is always shown.
				bools[0] = gameMode2 != 3;
				bools[1] = gameMode2 != 3;
				bools[2] = gameMode2 == 3;
				bools[3] = false;
				bools[4] = gameMode2 != 3;
				bools[5] = gameMode2 != 3;
				bools[6] = gameMode2 == 1;
				bools[7] = true;
				// The count starts at 1 to reserve the blank gap inserted before row 7. In mode 1
				// there are 6 visible rows, so lineCount is 7 and startY is 108; in mode 3
				// lineCount is 3 and startY is 108+28 = 136.
				int lineCount = 1;
				for (int i = 0; i < 8; i++) {
					if (bools[i]) {
						lineCount++;
					}
				}
				int startY = 108 + ((7 - lineCount) * 14 >> 1);
				sprite.setPalette(0);
				int row = 0;
				int labelX = 24;
				// Menu kind 3 pushes labels out to x 4 and values out to x 236 instead of 24 and
				// 216.
				int kind = menuKind(currentLevel);
				if (kind == 3) {
					labelX = 4;
				}
				for (int j = 0; j < 8; j++) {
					if (bools[j]) {
						if (j == 7) {
							row++;
						} else {
							if (j == 1) {
								// Play time is formatted from ticks: 1500 ticks gives 62 seconds,
								// which is passed as the parameters 1, 0 and 2.
								int seconds = stats[5] / 24;
								int minutes = seconds / 60;
								int remainder = seconds % 60;
								Sprite.setParam(minutes, 0);
								Sprite.setParam(remainder / 10, 1);
								Sprite.setParam(remainder % 10, 2);
							}
						}
						sprite.drawText(screenGraphics, getTile(ids[j]), labelX, startY + row * 14, 20);
						row++;
					}
				}
				sprite.setPalette(1);
				byte[] bytes = getTile(8220);
				row = 0;
				int valueX = 216;
				if (kind == 3) {
					valueX = 236;
				}
				// Values are drawn only up to the current step, so each call to nextResultLine
				// uncovers one more row; rows 2 and 3 are tick counts shown as times, and the rest
				// are shown as plain numbers.
				for (int j = 0; j < (8) && j <= cacheSlot; j++) {
					if (bools[j]) {
						if (j == 7) {
							row++;
						}
						if (j != 2 && j != 3) {
							Sprite.setParam(dialogValues[j], 0);
							sprite.drawText(screenGraphics, bytes, valueX, startY + row * 14, 24);
						} else {
							sprite.drawTimeText(screenGraphics, getTile(8221), dialogValues[j] / 24, valueX, startY + row * 14, 24);
						}
						row++;
					}
				}
				drawTranslucentRect(screenGraphics, 1, 120, 297, 0, 0, 0);
			}
		}
		// Cleared on every call, even when nothing was repainted.
		needsRedraw2 = false;
		// Soft keys appear only after all eight rows have been revealed.
		if (cacheSlot > 7) {
			drawSoftKeys();
		}
	}

	private static void openMenuState() {
		// Reset before the switch so the new state opens on its first item.
		commandPos = 0;
		switchState(15);
	}

	// State handler: 0 updates, 1 paints, 2 enters, 3 leaves, 5 re-enters keeping the selection.
	private static void handleMenuScreen(int event) {
		if (event == 0) {
			// Forces full repaints for the first two frames after entering, with the count set on
			// events 2 and 5.
			if (redrawFrames > 0) {
				needsRedraw2 = true;
				redrawFrames--;
			}
			updateState();
			handleKeyPress();
			// Every handler here treats key mask 131072 as leaving the screen.
			if (isKeyDown(131072)) {
				switchState((10));
				return;
			}
		} else {
			if (event == (1)) {
				if (needsRedraw2 || chargingAttack) {
					renderFrame2();
				} else {
					// Without a full redraw, only the menu dialog is refreshed, and only while the
					// list is visible, the current item lacks flag 8, and the detail view is off.
					if (cursorVisible && (flagsA[commandPos] & 8) == 0 && menuLayout != 1) {
						currentPanel.drawAt(true);
					}
				}
				paintMenu();
				return;
			} else {
				if (event == (2)) {
					redrawFrames = 2;
					setScreen(1);
					suspendScripts();
					stopPlayer(-1);
					return;
				} else {
					if (event == (3)) {
						clearInput();
						resumeScripts();
						gameFlags |= 0x20;
						if (loopingSound != -1) {
							playSound(loopingSound);
							return;
						}
					} else {
						if (event == (5)) {
							redrawFrames = 2;
							// setScreen may overwrite selection, so it is saved and restored to
							// keep the cursor on re-entry.
							int savedSelection = commandPos;
							setScreen(1);
							commandPos = savedSelection;
						}
					}
				}
			}
		}
	}

	private static void handleMainMenu(int event) {
		repaintAll = true;
		if (event == 0) {
			int previousFlags = cheatMatched;
			updateState();
			handleKeyPress();
			if (currentMenu != null) {
				currentMenu.update();
			}
			// This fires only on the frame the flags change and gain bit 0x8 or 0x10. It clears
			// bit 0x4, resets records for all 15 levels in modes 1 and 2 and for level 0 in modes
			// 3 and 4, then saves once.
			if (cheatMatched != previousFlags && ((cheatMatched & 0x8) != 0 || (cheatMatched & 0x10) != 0)) {
				cheatMatched &= ~(0x4);
				for (int i = 0; i < 15; i++) {
					unlockLevel(i, 1);
					unlockLevel(i, 2);
					setLevelStars(i, 1, levelTable[3 + i * 4]);
					setLevelStars(i, 2, levelTable[3 + i * 4]);
				}
				unlockLevel(0, 3);
				unlockLevel(0, 4);
				setSlotCount(14, 1);
				saveRecord();
				return;
			}
		} else {
			if (event == (1)) {
				// processPending always runs first; currentMenu is painted over it only when it has
				// frames, saveData[0] is zero and no overlay is up.
				boolean bool = !processPending(false);
				if (currentMenu != null && currentMenu.posY != 0 && saveData[0] == 0 && overlayState == 0) {
					currentMenu.drawAt(bool);
					return;
				}
			} else {
				if (event == (2)) {
					showIdleScreen();
					clearInput();
					selectedItem = -1;
					setScreen(0);
					sprites2[0].freeImages();
					return;
				} else {
					if (event == (3)) {
						stopPlayer((15));
						currentTrack = -1;
						currentMenu = null;
					}
				}
			}
		}
	}

	public static final void handleOptionsScreen(int event) {
		if (event == 0) {
			// Back is checked before updateState, so the leaving frame does no other key handling.
			if (isKeyDown(131072)) {
				popState();
				return;
			}
			updateState();
			handleKeyPress();
		} else {
			if (event == (1)) {
				processPending(true);
				return;
			} else {
				if (event == (2)) {
					setScreen(3);
					return;
				} else {
					if (event == (3)) {
						gameFlags |= 0x20;
						saveSettings();
						if (currentTrack == 9) {
							stopPlayer(-1);
						}
						menuClosed = true;
					}
				}
			}
		}
	}

	public static final void markLinkedItems() {
		// When the current item's resource level is 15, each 4193 entry and the entry just before
		// it are marked with flag 2.
		if (previousStateOf(currentState) == 15) {
			for (int i = 0; i < cellTypes.length; i++) {
				if (cellTypes[i] == (4193)) {
					flagsA[i - 1] |= 2;
					flagsA[i] |= 2;
				}
			}
		}
	}

	private static void handleLevelSelect(int event) {
		if (event == 0) {
			updateState();
			if (handleKeyPress()) {
				// The state is popped before enterLevel, so the level starts from the state
				// beneath the level list.
				currentLevel = commandPos;
				popState();
				enterLevel(currentLevel, false, false);
				return;
			} else {
				if (isKeyDown(131072)) {
					popState();
					return;
				}
			}
		} else {
			if (event == (1)) {
				processPending(false);
				return;
			} else {
				if (event == (2)) {
					setScreen(2);
				}
			}
		}
	}

	public static final void drawLevelStats(int level) {
		int lineHeight = sprites2[0].lineHeight;
		// Times are in ticks and are divided by 24 to give seconds; any stat that is zero or less
		// is drawn as tile 8223 instead of a number.
		int levelTime = getLevelScore(level, gameMode2) / 24;
		int totalTime = sumLevelScores(12, gameMode2) / 24;
		int bonus = getLevelBonus(level, gameMode2);
		int totalBonus = sumLevelBonus(gameMode2);
		// A zero star entry in levelTable gives -1, which hides both the last label and the star
		// line.
		int stars = levelTable[3 + level * 4] == 0 ? -1 : getLevelStars(level, gameMode2);
		Sprite sprite = sprites2[0];
		sprite.setPalette(0);
		sprite.drawText(screenGraphics, getTile(4134 + level), 120, 92 + 0 * lineHeight, 17);
		int[] labels = {
			4127, 4128, 4129, 4130, 4131
		};
		for (int i = 0; i < (5); i++) {
			if (stars >= 0 || i != labels.length - 1) {
				sprite.drawText(screenGraphics, getTile(labels[i]), 24, 134 + i * 14, 20);
			}
		}
		sprite.setPalette(2);
		if (levelTime > 0) {
			sprite.drawTimeText(screenGraphics, getTile(8221), levelTime, 216, 134, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 134, 24);
		}
		if (totalTime > 0) {
			sprite.drawTimeText(screenGraphics, getTile(8221), totalTime, 216, 148, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 148, 24);
		}
		if (bonus > 0) {
			Sprite.setParam(bonus, 0);
			sprite.drawText(screenGraphics, getTile(8220), 216, 162, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 162, 24);
		}
		if (totalBonus > 0) {
			Sprite.setParam(totalBonus, 0);
			sprite.drawText(screenGraphics, getTile(8220), 216, 176, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 176, 24);
		}
		if (stars >= 0) {
			int textId = stars == 0 ? 4133 : 4132;
			sprite.drawText(screenGraphics, getTile(textId), 216, 190, 24);
		}
	}

	private static void handleExtrasScreen(int event) {
		if (event == 0) {
			updateState();
			if (handleKeyPress()) {
				// Confirming switches to the detail view: text is centred at x 120 with anchor 17,
				// and flag 8 on every item hides list highlighting. Back from the detail view
				// restores the list layout, and back from the list pops the state.
				if (menuLayout != 1) {
					menuLayout = 1;
					centerX = 120;
					baseY += 0;
					cursorY = 17;
					blinkState = -1;
					for (int i = 0; i < (cellTypes.length); i++) {
						flagsA[i] |= 8;
					}
					setSoftKeys(8212, -1);
					needsRedraw2 = true;
					return;
				}
			} else {
				if (isKeyDown(131072)) {
					if (menuLayout == (1)) {
						menuLayout = 0;
						centerX = 17;
						baseY -= 0;
						cursorY = 4116;
						blinkState = -1;
						for (int i = 0; i < (cellTypes.length); i++) {
							flagsA[i] &= (~8);
						}
						setSoftKeys(8212, 8211);
						needsRedraw2 = true;
						return;
					}
					popState();
					return;
				}
			}
		} else {
			if (event == (1)) {
				processPending(false);
				return;
			} else {
				if (event == (2)) {
					setScreen(6);
				}
			}
		}
	}

	public static final void drawUnlockList() {
		// Bits 0 to 11 mark the twelve entries as unlocked; the count drawn at the bottom is how
		// many of those bits are set.
		int unlockMask = getUnlockMask();
		int unlockedCount = 0;
		for (int i = 0; i < (12); i++) {
			if ((unlockMask & (1 << i)) != 0) {
				unlockedCount++;
			}
		}
		Sprite sprite = sprites2[0];
		int lineHeight = sprite.lineHeight;
		if (menuLayout == 1) {
			boolean bool = (unlockMask & (1 << commandPos)) != 0;
			sprite.setPalette(bool ? 1 : 2);
			sprite.drawText(screenGraphics, getTile(bool ? 8207 : 8210), 120, baseY + lineHeight + 0, 17);
			sprite.setPalette(textPalette);
			// The detail text comes from unlockedTexts or lockedTexts, depending on the selected
			// entry's bit.
			sprite.drawWrappedText(screenGraphics, getTile(bool ? (int) (unlockedTexts[commandPos]) : (int) (lockedTexts[commandPos])), 120, boxTop + (boxHeight >> 1) + 0, 4099, 192, 0, -1);
			setSoftKey(1, -1);
		} else {
			sprite.setPalette(0);
			sprite.drawText(screenGraphics, getTile(4126), 223, titleY, 10);
			int firstLine = findLineStart();
			int lastLine = findLineEnd(firstLine);
			int y = baseY;
			for (int i = firstLine; i < lastLine; i++) {
				// Multi-line entries are offset by about half their height: with lineHeight 14,
				// two lines give (28-2)>>1 = 13.
				int offset = flagsC2[i] > (1) ? flagsC2[i] * lineHeight - 2 >> 1 : 0;
				int anchor = 8 | (flagsC2[i] > (1) ? 0x2 : 0x10);
				boolean bool = (unlockMask & (1 << i)) != 0;
				sprite.setPalette(bool ? 1 : 2);
				sprite.drawText(screenGraphics, getTile(bool ? 8207 : 8210), 223, y + offset, anchor);
				y += flagsC2[i] * lineHeight;
			}
			sprite.setPalette(0);
			Sprite.setParam(unlockedCount, 0);
			Sprite.setParam(12, 1);
			sprite.drawText(screenGraphics, getTile(8222), 120, boxTop + boxHeight + 4, 17);
		}
	}

	public static final void openInfoScreen(int screen) {
		// Stored for handleInfoScreen, which passes it to setScreen on entry.
		returnScreen = screen;
		pushState(21);
	}

	private static void handleInfoScreen(int event) {
		if (event == 0) {
			updateState();
			handleKeyPress();
			if (choiceValues[1] != -1 && isKeyDown(131072)) {
				popState();
				return;
			}
		} else {
			if (event == (1)) {
				processPending(true);
				return;
			} else {
				if (event == (2)) {
					setScreen(returnScreen);
				}
			}
		}
	}

	private static void handleLogoScreen(int event) {
		if (event == 0) {
			// After 72 state ticks the logo gives way to state 9.
			if (frameNo > 72) {
				setupIntro();
				switchState(9);
				return;
			}
		} else {
			if (event == (1)) {
				try {
					if (needsRedraw2) {
						screenGraphics.setColor(0);
						screenGraphics.setClip(0, 0, 240, 297);
						screenGraphics.fillRect(0, 0, 240, 297);
						sprites[0].paintAnimFrame(screenGraphics, 0, 0, 120, 148, 0, 0, 0);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// A paint failure resets the timer, so the logo stays up for another full
					// period.
					frameNo = 0;
				}
				return;
			} else {
				if (event == (2)) {
					Actor.initStatics();
					try {
						// Sprite 0 is loaded from the "/3" pack on entry and dropped on leaving,
						// so the logo holds its memory only while shown.
						loadResource("/3");
						sprites[0] = loadSprite(0, true, false, 0);
						closeStream();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				} else {
					if (event == (3)) {
						sprites[0] = null;
					}
				}
			}
		}
	}

	private static void handleIntroScreen(int event) {
		if (event == 0) {
			dialog.update();
			// stepValue runs phases 0 to 3. The first paint stores frameCounter in cacheSlot; phase
			// 1 pushes state 9; phase 2 turns the elapsed time into the frames left of 48; phase 3
			// counts them down, then switches to state 4.
			if (stepValue == (1)) {
				stepValue = 2;
				setupGameMenu();
				pushState((9));
				return;
			} else {
				if (stepValue == (2)) {
					// If the first paint was at 100 and control returns at 130, then 18 frames
					// remain; an elapsed time over 48 makes this negative, so the switch happens
					// on the next update.
					cacheSlot = ((48) - (int) (frameCounter - cacheSlot));
					stepValue = 3;
					return;
				} else {
					if (stepValue == (3)) {
						if (cacheSlot-- < 0) {
							// updateState checks this value together with messageMode 1 to skip
							// cursor movement.
							cacheSlot = 8238;
							switchState(4);
							return;
						}
					}
				}
			}
		} else {
			if (event == (1)) {
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 240, 297);
				screenGraphics.fillRect(0, 0, 240, 297);
				dialog.drawAt(false);
				if (stepValue == (0)) {
					cacheSlot = (int) (frameCounter);
					stepValue = 1;
					return;
				}
			} else {
				if (event == (2)) {
					stepValue = 0;
					try {
						loadResource("/3");
						dialog = new score();
						dialog.animator = loadSprite(1, true, false, 0);
						closeStream();
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.setAnimId(0);
					dialog.setPosition(120, 148);
					return;
				} else {
					if (event == (3)) {
						dialog = null;
					}
				}
			}
		}
	}

	private static void handleExitScreen(final int event) {
		switch (event) {
		case 0: {
			// The first update pushes state 16; the exit proceeds only after loadRequested has
			// been set.
			if (!loadRequested) {
				pushState((16));
				return;
			}
			loadRequested = false;
			if (stepValue == (0)) {
				if (firstRun2) {
					cacheSlot = 8197;
					switchState(5);
					return;
				}
			}
			if (firstRun2) {
				// releaseAll nulls sprites, sprites2 and the tile banks, so once it runs no
				// handler in this class may paint again; the ExitScreen is created at most once.
				releaseAll();
				if (GloftPOPC.screen == null) {
					instance = null;
					midlet = null;
					fireHeld = false;
					GloftPOPC.screen = new StreamReader();
					GloftPOPC.screen.init();
				}
				Display.getDisplay(GloftPOPC.instance).setCurrent(GloftPOPC.screen);
			}
			return;
		}
		case 1: {
			// Paint skips entirely unless a redraw is pending or the menu list needs covering.
			if (!needsRedraw2) {
				if ((!cursorVisible || (flagsA[commandPos] & 8) != 0 || menuLayout == 1) == true)
					return;
			}
			if (needsRedraw2) {
				screenGraphics.setClip(0, 0, 240, 297);
			}
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 297);
			if (fireHeld) {
				drawBuffer(screenGraphics, 0, 0);
			}
			return;
		}
		case 2: {
			// firstRun2 stays false until the 8238 choice is confirmed in state 16, which holds back
			// both branches of the update path.
			firstRun2 = false;
			loadBank(3);
			sprite5 = loadSprite(5, true, true, 0);
			sprite3 = loadSprite(6, true, true, 0);
			sprite2 = loadSprite(7, true, true, 0);
			sprite1 = loadSprite(8, true, true, 0);
			refreshData();
			splashFrame = 0;
			sprite5.setPalette(0);
			drawSpriteAt(sprite5, splashFrame, 120, 148);
			sprite3.setPalette(1);
			int i = 0;
			drawSpriteAt(sprite3, i, 120, 148);
			// Alternates between frames 2 and 3 as splashFrame advances; it is 2 on entry.
			i = splashFrame % 2 + 2;
			drawSpriteAt(sprite1, i, 120, 148);
			splashFrame++;
			i = 0;
			drawSpriteAt(sprite2, i, 120, 74);
			return;
		}
		case 3: {
			sprite3.freeImages();
			sprite3.freeData();
			sprite3 = null;
			sprite5.freeImages();
			sprite5.freeData();
			sprite5 = null;
			sprite2.freeImages();
			sprite2.freeData();
			sprite2 = null;
		}
		}
	}

	private static void releaseAll() {
		// Each sprite gets its images freed before it is disposed, and every reference is nulled
		// so the memory can be reclaimed.
		releaseScripts();
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].freeImages();
				sprites[i].freeData();
			}
			sprites[i] = null;
		}
		sprites = null;
		sprite0 = null;
		if (sprites2 != null) {
			for (int i = 0; i < sprites2.length; i++) {
				if (sprites2[i] != null) {
					sprites2[i].freeImages();
					sprites2[i].freeData();
				}
				sprites2[i] = null;
			}
			sprites2 = null;
		}
		if (sprite4 != null) {
			sprite4.freeImages();
			sprite4.freeData();
			sprite4 = null;
		}
		if (sprite5 != null) {
			sprite5.freeImages();
			sprite5.freeData();
			sprite5 = null;
		}
		if (sprite3 != null) {
			sprite3.freeImages();
			sprite3.freeData();
			sprite3 = null;
		}
		if (sprite2 != null) {
			sprite2.freeImages();
			sprite2.freeData();
			sprite2 = null;
		}
		if (tileBanks != null) {
			for (int i = 0; i < tileBanks.length; i++) {
				clearTileBank(i);
			}
			tileBanks = (byte[][][]) null;
		}
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i] = null;
				}
			}
			actors = null;
		}
		if (dialogs != null) {
			for (int i = 0; i < dialogs.length; i++) {
				if (dialogs[i] != null) {
					dialogs[i] = null;
				}
			}
			dialogs = null;
		}
		if (mBufferImage != null) {
			mBufferImage = null;
		}
		if (mBufferGraphics != null) {
			mBufferGraphics = null;
		}
		if (currentMenu != null) {
			if (currentMenu.animator != null) {
				currentMenu.animator.freeImages();
				currentMenu.animator.freeData();
				currentMenu.animator = null;
			}
			currentMenu.reset();
			currentMenu = null;
		}
		Sprite.textCache = null;
		Sprite.lineBreaks = null;
	}

	private static void handleNoticeScreen(final int event) {
		switch (event) {
		case 0: {
			// After 60 state ticks the notice switches to state 0.
			if (frameNo > 60) {
				switchState(0);
				return;
			}
			return;
		}
		case 1: {
			if (needsRedraw2) {
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 240, 297);
				screenGraphics.fillRect(0, 0, 240, 297);
				int textId = 4242;
				sprites2[0].setPalette(0);
				sprites2[0].drawWrappedText(screenGraphics, getTile(textId), 120, 148, 4099, 220, 0, -1);
				// The notice is painted once per redraw request, and this handler clears the flag
				// itself.
				needsRedraw2 = false;
			}
		}
		}
	}

	private static void updateState() {
		// The menu dialog is updated every frame, but cursor movement is skipped while cacheSlot
		// is 8238 and messageMode is 1.
		if (currentPanel != null) {
			currentPanel.update();
		}
		if (cacheSlot == 8238 && messageMode == 1) {
			return;
		}
		moveCursor();
	}

/*
 * Builds and draws the game's menu screens on a 240x297 canvas, using static state that every
 * method here reads and writes. setScreen loads one screen's item list into cellTypes and fills
 * the flag bytes, line counts, colours, box geometry and cursor x positions. It must run before
 * moveCursor or paintMenu, because both index flagsA, flagsC2 and itemCounts by commandPos.
 * moveCursor moves commandPos and sets needsRedraw. processPending and paintMenu then draw from
 * that state, and paintMenu clears needsRedraw once a full repaint is done.
 */







	private static int screenParam;







	private static final int[] jitterOffsets = {0, -2, 2, -3, 3, -3, 3};
	private static int[] anchorPositions = {120, 132, 120, 132};








	private static int titleWidth;

	private static int menuLayout;
	private static int pendingChoice;
	private static int blinkState;

	// number of lines each item takes
	private static byte[] flagsC2 = new byte[20];
	private static int menuCounter;
	public static int selectedOption = -1;
	private static String messageText;
	private static short[] lineBreaks;

	static short[] pauseMenu;
	static final short[] introMenu;

	/**
	 * Captures whether a redraw or a dialog (chargingAttack) is pending before paintMenu clears
	 * needsRedraw, so the return value reports the state on entry. With nothing pending, only the
	 * cursor panel is refreshed, and only when the cursor is visible, the item is not drawn with
	 * arrows and the layout is not 1. A pending redraw calls drawLine(true) if redraw is set,
	 * otherwise it repaints the background layout. When cacheSlot is 8238 the menu is never
	 * painted from here.
	 */
	private static boolean processPending(boolean redraw) {
		boolean result = needsRedraw2 || chargingAttack;
		if(!needsRedraw2 && !chargingAttack) {
			if(cursorVisible && (flagsA[commandPos] & 8) == 0 && menuLayout != 1) {
				currentPanel.drawAt(true);
			}
		} else if(redraw) {
			drawLine(true);
		} else {
			paintLayout(screenGraphics);
		}

		if(cacheSlot != 8238) {
			paintMenu();
		}

		return result;
	}

	/**
	 * Mode 4 is set only on the first call, so repeated calls while already in mode 4 do not
	 * restart the two sprite animations at (120,148).
	 */
	private static void showIdleScreen() {
		if(getLastTarget() != 4) {
			setLastTarget(4);
			drawSpriteAt(cursorSprite, 0, 120, 148);
			drawSpriteAt(bottomPanel, 0, 120, 148);
		}
	}

	/**
	 * Mode 4 paints the whole background at the origin, mode 6 paints nothing, and every other
	 * mode paints frame 0 of the cursor and bottom panel sprites at (120,148).
	 */
	private static void paintLayout(Graphics g) {
		int state = getLastTarget();
		if(state == 4) {
			drawBuffer(g, 0, 0);
			return;
		}

		if(state != 6) {
			cursorSprite.paintFrame(g, 0, 120, 148, 0, 0, 0);
			bottomPanel.paintFrame(g, 0, 120, 148, 0, 0, 0);
		}
	}

	/**
	 * Clamps the slot's completion value to at most 100, so a value of 130 is shown as 100.
	 */
	private static int computeProgress() {
		return Math.min(0 + 100 * getCompletionPercent(getCurrentSlot()) / 100, 100);
	}

	/**
	 * Negative item ids stand for toggle entries; for -1, -2 and -3 string parameter 0 is set to
	 * 8205 or 8206 from soundEnabled, editMode or vibrationEnabled. Any other id leaves the
	 * parameter as it was.
	 */
	private static void drawRtlMark(int fontIdx, int item) {
		if(item == -1) {
			Sprite.setParam(soundEnabled ? 8205 : 8206, 0);
		} else if(item == -2) {
			Sprite.setParam(editMode ? 8205 : 8206, 0);
		} else if(item == -3) {
			Sprite.setParam(vibrationEnabled ? 8205 : 8206, 0);
		}
	}

	/**
	 * Repaints when a redraw or dialog is pending, or in blink mode (markDirty): while blinkState
	 * is set and nothing else is pending, only the selected row is redrawn, so it can flash
	 * without repainting the whole list.
	 */
	private static void paintMenu() {
		if(busy != 0) {
			return;
		}

		// Rows are counted in lines; this height turns a line count into pixels.
		int itemHeight = sprites2[0].lineHeight;
		boolean markDirty = blinkState != -1 && !needsRedraw2 && !chargingAttack;

		// Resets the clip to the full screen, because the dialog path below may narrow it.
		screenGraphics.setClip(0, 0, 240, 297);
		paintPanel();

		if(needsRedraw2 || chargingAttack || markDirty) {
			// Moves the selection one item forward when the selected item is hidden or not
			// selectable.
			if((flagsA[commandPos] & 0x6) != 0) {
				commandPos++;
			}

			// Layout 1 draws only the selected item at baseY.
			if(menuLayout == 1) {
				int tileIdx;
				byte[] textBytes = getTile(tileIdx = cellTypes[commandPos]);
				drawRtlMark(fontIndex, tileIdx);

				int fontColor = bodyColorIndex;
				// In blink mode colour 0 is used for two frames out of every four: frames 0 and 1
				// get colour 0, frames 2 and 3 the normal colour.
				if(blinkState != -1 && ((frameNo % 4) < 2)) {
					fontColor = 0;
				} else if((flagsA[commandPos] & 1) != 0) {
					fontColor = 3;
				}
				sprites2[fontIndex].setPalette(fontColor);

				// Arrows appear only when the item has flag 8 and there is more than one option to
				// cycle.
				if((flagsA[commandPos] & 8) != 0 && countFlaggedLines() > 1) {
					drawTextWithIcons(screenGraphics, textBytes, sprites2[fontIndex], centerX, baseY, cursorY, cursorX2, true, getSpriteAt(0, 23), 5, 6);
				} else {
					drawText(screenGraphics, textBytes, sprites2[fontIndex], centerX, baseY, cursorY, cursorX2, true);
				}

				// The title box is drawn only on full repaints, never during a blink repaint and
				// never on screen 5.
				if(fadeTarget != -1 && !markDirty && cellIndex != 5) {
					if(hasSubtitle) {
						fillBorderedRect(boxX, boxY, boxW, boxH, 0, 0xffd800);
					}
					sprites2[activeIndex].setPalette(choiceIndex);
					sprites2[activeIndex].drawWrappedText(screenGraphics, getTile(fadeTarget), iconX, titleY, anchor, titleWidth, 0, -1);
				}
			} else {
				if(fadeTarget != -1 && !markDirty && cellIndex != 5) {
					if(hasSubtitle) {
						fillBorderedRect(boxX, boxY, boxW, boxH, 0, 0xffd800);
					}

					sprites2[activeIndex].setPalette(choiceIndex);
					sprites2[activeIndex].drawWrappedText(screenGraphics, getTile(fadeTarget), iconX, titleY, anchor, titleWidth, 0, -1);
				}

				if(cellIndex != 5) {
					// Only rows from start up to end are drawn.
					int start = findLineStart();
					int end = findLineEnd(start);
					int y = baseY;

					// In a blink repaint the y of the selected row is rebuilt from the line counts
					// of the visible rows above it. For example, rows 0 and 1 with 1 and 2 lines,
					// commandPos 2 and itemHeight 14 give y = baseY + 42.
					if(markDirty) {
						int offset = 0;
						for(int i = start; i < commandPos; i++) {
							if((flagsA[i] & 0x2) == 0) {
								offset += flagsC2[i];
							}
						}
						y += offset * itemHeight;
						start = commandPos;
						end = commandPos + 1;
					} else if(currentMenu != null) {
						currentMenu.posY = 0;
					}

					int index = start;
					while(index < end) {
						int fontColor = bodyColorIndex;
						// Hidden items are skipped completely and take no vertical space.
						if((flagsA[index] & 0x2) == 0) {
							// Colour priority is greyed 3, then not selectable 2, then the
							// selected row (blinking or default colour), then item 4106 in colour
							// 2, then the body colour.
							if((flagsA[index] & 0x1) != 0) {
								fontColor = 3;
							} else if((flagsA[index] & 0x4) != 0) {
								fontColor = 2;
							} else if(commandPos == index) {
								if(blinkState != -1 && ((frameNo % 4) < 2)) {
									fontColor = 0;
								} else {
									fontColor = defaultColorIdx;
								}
							} else if(cellTypes[index] == 4106) {
								fontColor = 2;
							}

							byte[] textBytes;
							int tileIdx2;
							// Negative ids share text tile 8225, whose content comes from the
							// parameter set by drawRtlMark.
							if((tileIdx2 = cellTypes[index]) >= 0) {
								textBytes = getTile(tileIdx2);
							} else {
								textBytes = getTile(8225);
							}

							drawRtlMark(fontIndex, tileIdx2);
							// Item 4098 also draws the progress value at x 232 with anchor 24,
							// which is RIGHT|TOP in MIDP Graphics, so it sits right-aligned on the
							// row.
							if(tileIdx2 == 4098) {
								sprites2[fontIndex].setPalette(1);
								Sprite.setParam(computeProgress(), 0);
								sprites2[fontIndex].drawText(screenGraphics, getTile(8237), 232, y + 0, 24);
							}

							if((tileIdx2 == 4106) && currentMenu != null) {
								// The + is applied before >>, so text 100 pixels wide gives posX =
								// (340>>1)+10 = 180, just right of the centred text. posY centres
								// a 7-pixel-high mark within the font height.
								currentMenu.posX = ((240 + sprites2[fontIndex].getTextWidth(textBytes) >> 1) + 10);
								currentMenu.posY = y + ((sprites2[fontIndex].getFontHeight() - 7) >> 1);
							}

							sprites2[fontIndex].setPalette(fontColor);

							if((flagsA[index] & 0x8) != 0 && commandPos == index) {
								drawTextWithIcons(screenGraphics, textBytes, sprites2[fontIndex], centerX, y, cursorY, cursorX2, commandPos == index, getSpriteAt(0, 23), 5, 6);
							} else {
								drawText(screenGraphics, textBytes, sprites2[fontIndex], centerX, y, cursorY, cursorX2, commandPos == index);

								if(cursorVisible && commandPos == index) {
									// Vertical offset of the cursor panel for this row: cursorY
									// bit 2 gives -5. Bit 32 gives -((9 + lines*14) >> 1), which
									// is -11 for one line. Otherwise the offset is (lines*14 - 13)
									// >> 1, which is 0 for one line and 7 for two.
									int boxMarginX;
									if((cursorY & 2) != 0) {
										boxMarginX = -5;
									} else if((cursorY & 32) != 0) {
										boxMarginX = -(11 + (flagsC2[index] * 14 - 2) >> 1);
									} else {
										boxMarginX = (flagsC2[index] * 14 - 2 - 11 >> 1);
									}
									// The x values come from itemCounts, which setScreen fills.
									currentPanel.setPosition(itemCounts[index], y + boxMarginX);
									currentPanel.drawAt(false);
								}
							}

							y += flagsC2[index] * itemHeight;
						}
						index++;
					}
				} else if(chargingAttack) {
					int id;
					byte[] textBytes = getTile(id = dialogId);

					if(id == 4241) {
						// For dialog 4241 the clip is limited to y 74 through 280, and string
						// parameter 0 is set to -1.
						screenGraphics.setClip(0, 74, 240, 207);
						Sprite.setParam(-1, 0);
					}

					sprites2[fontIndex].setPalette(bodyColorIndex);
					dialogResult = sprites2[fontIndex].drawWrappedText(screenGraphics, textBytes, 120, baseY + dialogOffsetX, 4113, 218, 0, -1);
				} else {
					drawMenuItem(commandPos);
				}
			}

			// The icon, extras and soft keys are skipped during blink repaints, because only the
			// selected row changes.
			if(!markDirty) {
				int icon = -1;

				// Greyed items that are still visible and selectable map three item types to one
				// set of icon tiles; every other item maps four types to another set. Any
				// unmatched type leaves the icon at -1, and nothing is drawn.
				if((flagsA[commandPos] & 0x6) == 0 && (flagsA[commandPos] & 0x1) != 0) {
					switch(cellTypes[commandPos]) {
						case 4113:
							icon = 4119;
							break;
						case 4111:
							icon = 4120;
							break;
						case 4112:
							icon = 4118;
							break;
					}
				} else {
					switch(cellTypes[commandPos]) {
						case 4113:
							icon = 4122;
							break;
						case 4110:
							icon = 4124;
							break;
						case 4111:
							icon = 4123;
							break;
						case 4112:
							icon = 4121;
							break;
					}
				}

				if(icon != -1) {
					sprites2[fontIndex].setPalette(1);
					// The icon is centred at x 120 and halfway between the bottom of the box and
					// the screen bottom. With boxTop 84 and boxHeight 128 it sits at (212+297)>>1
					// = 254.
					sprites2[fontIndex].drawWrappedText(screenGraphics, getTile(icon), 120, (boxTop + boxHeight + 297 >> 1) + 0, 4099, 224, 0, -1);
				}

				if(cellIndex == 2) {
					drawLevelStats(commandPos);
				} else if(cellIndex == 6) {
					drawUnlockList();
				} else if(cellIndex == 3) {
					if(cellTypes[commandPos] == 4193) {
						setSoftKey(1, 8211);
					} else {
						setSoftKey(1, -1);
					}
				}

				drawSoftKeys();
			}

			// Cleared only after a full or blink repaint, so a later processPending with no new
			// input draws nothing unless chargingAttack is set.
			needsRedraw2 = false;
		}
	}

	private static void paintPanel() {
		// The panel is redrawn only on full repaints; blink repaints leave it in place.
		if(hasPanel && (needsRedraw2 || chargingAttack)) {
			drawBorderedBox(screenGraphics, panelX, boxTop, boxWidth, boxHeight, 0, 11053311, true);
		}
	}

	/**
	 * The border is only two one-pixel lines, one just above and one just below the fill; the
	 * sides are not drawn.
	 */
	private static void fillBorderedRect(int x, int y, int width, int height, int color, int borderColor) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, width, height);
		screenGraphics.setColor(borderColor);
		screenGraphics.drawLine(x, y - 1, x + width, y - 1);
		screenGraphics.drawLine(x, y + height, x + width, y + height);
	}

	/**
	 * Draws a one-pixel outline just outside the filled area on all four sides.
	 */
	private static void drawBorderedBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor, boolean shaded) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawLine(x - 1, y - 1, x + width, y - 1);
		g.drawLine(x, y + height, x + width, y + height);
		g.drawLine(x - 1, y, x - 1, y + height);
		g.drawLine(x + width, y, x + width, y + height);
	}

	/**
	 * Input is ignored while blinking or when the list is empty. Layout 0 reads one pair of key
	 * masks and the other layouts read another.
	 */
	private static void moveCursor() {
		int count = cellTypes.length;
		if(count <= 0 || blinkState != -1) {
			return;
		}

		int upKey, downKey;
		if(menuLayout == 0) {
			upKey = 16384 | 4;
			downKey = 32768 | (512 >> 1);
		} else {
			upKey = 4096 | 16;
			downKey = 8192 | 64;
		}

		boolean movingUp = false;
		int oldIndex = commandPos;
		if(isKeyDown(upKey)) {
			// Adding count-1 and then taking the modulo steps back with wrap-around: with count 5,
			// position 0 becomes 4.
			commandPos += count - 1;
			movingUp = true;
		} else if(isKeyDown(downKey)) {
			commandPos++;
		}

		commandPos %= count;

		// skip hidden and unselectable items
		int scan = commandPos;
		// The skip keeps the direction of the key press, and goes forward when no key was pressed.
		// It stops after a full cycle, so a list with every item hidden cannot loop forever.
		while((flagsA[commandPos] & 0x6) != 0) {
			commandPos += movingUp ? (count - 1) : 1;
			commandPos %= count;
			if(commandPos == scan) {
				break;
			}
		}

		// Only a real change triggers a repaint and a soft-key update. The second label is cleared
		// when the new item has any of flags 1, 2 or 4.
		if(oldIndex != commandPos) {
			needsRedraw2 = true;
			setSoftKeys(choiceTarget, (flagsA[commandPos] & 0x7) != 0 ? -1 : pendingChoice);
		}
	}

	/**
	 * Every call first resets all 20 flag slots and sets each line count to 1, so a menu can hold
	 * at most 20 items. Negative screen numbers are ignored and leave the state unchanged.
	 */
	private static void setScreen(int screen) {
		if(screen < 0) {
			return;
		}

		choiceTarget = -1;
		pendingChoice = -1;

		for(int i = 0; i < flagsA.length; i++) {
			flagsA[i] = 0;
			flagsC2[i] = 1;
		}

		// A cursorCol of -1 means cursor positions are computed for every item.
		cursorCol = -1;
		blinkState = -1;
		cursorVisible = true;

		iconX = 120;
		anchor = 4099;
		cursorX2 = 240;

		int i, pos;
		switch(screen) {
			case 0:
				cellTypes = levelData;

				fadeTarget = -1;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				choiceTarget = -1;
				pendingChoice = 0x2013;
				centerX = 120;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				hasPanel = true;
				cursorCol = 10;
				pos = 0;
				commandPos = 0;

				hasSubtitle = false;
				boxX = 0;
				boxY = 0;
				boxW = 240;
				boxH = 18;

				activeIndex = 0;
				fontIndex = 0;

				// Item 4098 is hidden when the current slot has no saved level, and the selection
				// moves to item 1 if 4098 was first. Item 4106 is hidden unless
				// Config.showExtraItem is set.
				for(i = 0; i < cellTypes.length; i++) {
					if(cellTypes[i] == 4098) {
						if(getSlotCount(getCurrentSlot()) == -1) {
							flagsA[i] |= 0x2;
							if(i == pos) {
								commandPos = pos + 1;
							}
						}
					} else if(cellTypes[i] == 4106) {
						if(!Config.showExtraItem) {
							flagsA[i] |= 0x2;
						}
					}
				}
				layoutBox(0, 0, 0, 0);
				break;

			case 1:
				cellTypes = moveTable;

				fadeTarget = -1;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				centerX = 120;
				panelX = 40;
				boxWidth = 160;
				hasPanel = true;
				hasSubtitle = false;
				boxX = 0;
				boxY = 0;
				boxW = 240;
				boxH = 18;
				activeIndex = 0;
				fontIndex = 0;

				pos = 0;
				commandPos = pos;

				for(i = 0; i < cellTypes.length; i++) {
					if(cellTypes[i] == 8194 && gameMode2 == 4) {
						flagsA[i] |= 0x2;
					}

				}
				layoutBox(0, 0, 5, 0);
				break;

			case 2:
				cellTypes = introMenu;

				fadeTarget = 4104;
				menuLayout = 1;
				bodyColorIndex = 1;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				titleY = 76;
				centerX = 120;
				baseY = 106;
				cursorY = 0x11;
				panelX = 0;
				boxTop = 84;
				boxWidth = 240;
				boxHeight = 128;
				cursorCol = 1;
				hasPanel = true;
				cursorVisible = false;
				hasSubtitle = true;
				boxX = 0;
				boxY = 66;
				boxW = 240;
				boxH = 18;
				needsRedraw2 = true;
				activeIndex = 0;
				fontIndex = 0;

				commandPos = 0;
				// Items are scanned from 14 down to 0, and item 14 is always hidden and not
				// selectable. The first unlocked level found becomes the selection, so levels 0 to
				// 5 unlocked give commandPos 5. In gameMode2 3 every lower unlocked level is
				// greyed, leaving only the highest one normal.
				for(i = 14; i >= 0; i--) {
					if(i == 14) {
						flagsA[i] = 6;
					} else if(!isLevelUnlocked(i, gameMode2)) {
						flagsA[i] = 6;
					} else {
						flagsA[i] = 8;
						if(i <= 13) {
							if(commandPos == 0) {
								commandPos = i;
							} else if(gameMode2 == 3) {
								flagsA[i] |= 0x1;
							}
						}
					}
				}
				break;

			case 3:
				cellTypes = defenseTable;

				fadeTarget = 4100;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = -1;
				choiceTarget = 0x2014;
				centerX = 120;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				cursorCol = 13;
				hasPanel = true;
				hasSubtitle = true;
				boxX = 0;
				boxW = 240;
				boxH = 18;
				needsRedraw2 = true;
				activeIndex = 0;
				fontIndex = 0;

				pos = 0;
				commandPos = pos + 1;
				for(i = 0; i < cellTypes.length; i++) {
					// For each of these four types, the item and the one two places after it
					// become not selectable, and the item between them gets arrows. This needs two
					// more entries after each such type.
					if(cellTypes[i] == 8203 || cellTypes[i] == 8201 || cellTypes[i] == 8202 || cellTypes[i] == 8204) {
						flagsA[i + 0] |= 0x4;
						flagsA[i + 1] |= 0x8;
						flagsA[i + 2] |= 0x4;
					}
				}

				markLinkedItems();
				layoutBox(0, 15, 0, 0);
				break;

			case 4:
				// The title comes from cacheSlot. The pause list starts on its second item, and
				// 8238 uses the exit list instead.
				fadeTarget = cacheSlot;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 0;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				hasPanel = true;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				centerX = 120;

				switch(cacheSlot) {
					default:
						cellTypes = pauseMenu;
						commandPos = 1;
						break;
					case 8238:
						cellTypes = exitMenu;
						commandPos = 0;
						choiceTarget = -1;
						break;
					case 8197:
						cellTypes = pauseMenu;
						commandPos = 1;
						choiceTarget = -1;
						break;
				}

				hasSubtitle = false;
				boxX = 0;
				boxY = 0;
				boxW = 240;
				boxH = 18;
				activeIndex = 0;
				fontIndex = 0;
				layoutBox(0, 0, 10, 5);
				break;

			case 5:
				menuLayout = 0;
				panelX = 0;
				boxTop = 0;
				boxWidth = 240;
				boxHeight = 297;
				hasPanel = false;
				cursorY = 0x11;
				cursorVisible = false;

				// Screen 5 is either a plain page (no dialog) or a dialog box whose text starts 16
				// pixels above the bottom of the screen.
				if(chargingAttack == false) {
					commandPos = 0;
					choiceTarget = 0x2014;
					hasSubtitle = false;
					bodyColorIndex = 0;
				} else {
					pendingChoice = -1;
					choiceTarget = -1;
					baseY = 297 - 16;
					hasSubtitle = false;
					fadeTarget = -1;
					bodyColorIndex = 0;

					// Dialog 4241 offers pendingChoice 0x2015 only when the previous state is 13;
					// otherwise it uses the 0x2014 target.
					if(dialogId == 4241) {
						if(previousStateOf(currentState) == 13) {
							pendingChoice = 0x2015;
						} else {
							choiceTarget = 0x2014;
						}
					} else {
						choiceTarget = 0x2014;
					}
				}

				boxX = 0;
				boxW = 240;
				boxH = 18;
				defaultColorIdx = 2;
				choiceIndex = 2;
				activeIndex = 0;
				fontIndex = 0;
				break;

			case 6:
				cellTypes = helpMenu;

				fadeTarget = 4125;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				iconX = 17;
				anchor = 4102;
				centerX = 17;
				// The help screen is left-aligned at x 17, and cursorY bit 4096 gives every cursor
				// a fixed width of 144 instead of the text width.
				cursorX2 = 240 - 96;
				cursorY = 0x1014;
				panelX = 0;
				boxWidth = 240;
				cursorCol = 12;
				hasPanel = true;
				hasSubtitle = true;
				boxX = 0;
				boxW = 240;
				boxH = 18;
				needsRedraw2 = true;
				activeIndex = 0;
				fontIndex = 0;

				commandPos = 0;
				measureLines();
				layoutBox(0, 83 - 58, 0, 0);
				break;

			case 7:
			case 8:
			case 9:
			case 10:

				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				choiceTarget = 0x2014;
				pendingChoice = 0x2013;
				centerX = 120;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				hasPanel = true;
				hasSubtitle = true;
				boxX = 0;
				boxW = 240;
				activeIndex = 0;
				fontIndex = 0;

				commandPos = 0;
				switch(screen) {
					case 7:
						cellTypes = resultMenu;
						fadeTarget = 4101;
						break;
					case 8:
						cellTypes = levelMenu;
						// The selection starts at the slot number minus one. Items 1 to 3 are
						// greyed when level 0 is not unlocked in modes 2 to 4.
						commandPos = getCurrentSlot() - 1;
						fadeTarget = 4109;
						for(i = 2; i <= 4; i++) {
							if(isLevelUnlocked(0, i) == false) {
								flagsA[i - 1] |= 0x1;
							}
						}

						// Reads keyHistoryC at lineIndex, so lineIndex must already hold a valid
						// index here. When the result is 4099, item 3 is hidden and the selection
						// moves away from it.
						boolean canSave = levelData[keyHistoryC[lineIndex]] == 4099;
						if(canSave) {
							flagsA[3] |= 0x6;
							if(commandPos == 3) {
								commandPos = 0;
							}
						}
						break;

					case 9:
						cellTypes = saveMenu;
						fadeTarget = -1;
						// A gameMode of 0 or 1 greys the first save entry.
						if(gameMode <= 1) {
							flagsA[0] = 1;
						}
						break;

					case 10:
						cellTypes = loadMenu;
						fadeTarget = -1;
						choiceTarget = -1;
						break;
				}
				layoutBox(0, hasPendingDialog() ? 0 : 0, 0, 0);
				break;
		}

		cellIndex = screen;

		// Limits how many items get a cursor x position, and never more than the list holds.
		if(cursorCol == -1 || cursorCol > cellTypes.length) {
			cursorCol = cellTypes.length;
		}
		setSoftKeys(choiceTarget, (flagsA[commandPos] & 0x7) != 0 ? -1 : pendingChoice);

		if(cursorVisible && currentPanel != null) {
			currentPanel.clearFrames();
			// Pause screens 8197 and 8238 clear the panel layer instead of showing the buffer
			// image.
			boolean skip = screen == 4 && (cacheSlot == 8197 || cacheSlot == 8238);
			if(skip) {
				currentPanel.addRectFrame(0, -1, -1, -1, -1);
			} else {
				currentPanel.addImageFrame(bufferImage, 0, 0);
				if(hasPanel) {
					// Default alpha is 0x99. While fading in, it blends toward 255: a fade alpha
					// of 0 gives 153, 128 gives 204 and 255 gives 255.
					int alpha = 0x99;
					if(isFadingIn()) {
						int fadeAlpha = colorValue >> 24 & 0xff;
						alpha = fadeAlpha + ((255 - fadeAlpha) * 0x99 / 255);
					}
					currentPanel.addRectFrame(0, alpha, -1, -1, -1, -1);
				}
			}

			// With cursorY bit 1 the cursor sits 17 pixels left of the centred text, so centerX
			// 120 and text 80 wide give x 63. Bit 8 puts it 6 pixels right of centerX; otherwise
			// it goes at centerX-17.
			for(int i2 = 0; i2 < cursorCol; i2++) {
				if((cursorY & 0x1) != 0) {
					int textWidth;

					if((cursorY & 4096) != 0) {
						textWidth = cursorX2;
					} else {
						byte[] textBytes;
						if(cellTypes[i2] >= 0) {
							textBytes = getTile(cellTypes[i2]);
						} else {
							textBytes = getTile(8225);
						}

						drawRtlMark(fontIndex, cellTypes[i2]);
						textWidth = sprites2[fontIndex].getTextWidth(textBytes);
					}

					itemCounts[i2] = (short) (centerX - (textWidth >> 1) - 11 - 6);
				} else if((cursorY & 8) != 0) {
					itemCounts[i2] = (short) (centerX + 6);
				} else {
					itemCounts[i2] = (short) (centerX - 6 - 11);
				}
			}
		}

	}


/*
 * A static-state Canvas that drives menus, paged script text and the in-game frame. handleKeyPress
 * acts on the menu entry at commandPos in the cellTypes table. It pushes, pops or replaces states,
 * or enters a level. Before layoutBox, findLineStart or findLineEnd read flagsC2 and flagsA,
 * measureLines must have filled flagsC2 for the current cellTypes. Script text starts with
 * startScreen, which loads its first page through advanceScript. onEvent(0) then advances it
 * through updateScroll, and onEvent(1) draws it through drawScriptText. All of these share
 * scriptLine, lastRow, lastCol, blinkTimer2 and the display mode held in actionCount.
 */
    private static Sprite iconSprite;
    private static int[] savedSlots = new int[8];
    static int linkCount;
    private static int highlightColor;
    static int animTimer = 0;
    static int choiceIndex = 0;
    static boolean loading = false;
    private static int maxSlot;
    private static short[][] cellFrames;
    static boolean hasPanel;
    private static int spriteFrame2 = -1;
    private static boolean showPanel = true;
    private static int boxLeft;
    private static boolean titleAbove;
    private static int maxX;
    private static int menuScroll;
    private static int menuTop;
    private static boolean sceneActive;
	/**
	 * While true, tickScripts returns early and canAdvance reports false.
	 */
    public static boolean needsRedraw = true;
    private static boolean sceneUpdated = false;
    public static boolean inGame;
    public static boolean dirty3;
    private static short[] glyphWidths;
    /**
     * Set by opcode 113 and cleared by opcode 114.
     */
    private static boolean exitRequested = false;
    /**
     * Save record laid out as: bytes 1–4 settings, 6–9 the unlock mask, 10–853 four 211-byte
     * slots, 854 the current slot and 855 one flag bit per slot number.
     */
    static byte[] saveData;
    static int previousSound = -1;
    static int nextSound = -1;
    /**
     * One row per script id, each listing the text tile ids advanceScript shows page by page.
     * lastPageFlag indexes into the row, and every row here has a single page.
     */
    public static final short[][] sceneSprites = {
        {12288},
        {12290},
        {12291},
        {12297},
        {12298},
        {12292},
        {8235},
        {12295},
        {12296},
        {12293},
        {12294},
        {12299},
        {12300},
        {0},
        {1},
        {2},
        {12306},
        {12303},
        {16397},
        {12305},
        {16398},
        {3}
    };
    static short[] secondSubmenu;
    static short[] firstSubmenu;

    /**
     * Returns true only on the frame an entry's action is actually carried out. Toggle entries -3,
     * -2 and -1 also react at once on the fast path below, which still returns false.
     */
    private static boolean handleKeyPress() {
        updateCheatSequence();
        // With START not held and no countdown pending, only the three toggle entries
        // respond, to mask 4112 or 8256. Nothing else is selected.
        if (!isKeyDown(START) && blinkState == -1) {
            if (isKeyDown(4112) || isKeyDown(8256)) {
                switch (cellTypes[commandPos]) {
                    case -3:
                        needsRedraw2 = true;
                        toggleMuted();
                        break;
                    case -2:
                        needsRedraw2 = true;
                        togglePaused();
                        break;
                    case -1:
                        needsRedraw2 = true;
                        toggleLoading();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        // An entry can act only when the low three bits of its flagsA are clear. When cellIndex is
        // 3, only entry 4193 acts, and when cellIndex is 6 with single-line layout (menuLayout 1),
        // no entry acts.
        if ((flagsA[commandPos] & 7) == 0 && (cellIndex != 3 || cellTypes[commandPos] == 4193)
                && (cellIndex != 6 || menuLayout != 1)) {
            // short delay before the selected entry is acted on
            if (blinkState == -1) {
                // The countdown runs across calls. The starting call sets 10, the next nine calls
                // bring it down to 1 and return, and the eleventh call reaches 0 and performs the
                // action.
                blinkState = 10;
                return false;
            }
            if (--blinkState > 0) {
                return false;
            }
            // This rewrites the pauseCommands array itself, not a copy, so later uses of
            // pauseCommands see 4244 followed by 8224s. The 36-call countdown then delays the next
            // action in the same way.
            if (cellIndex == 4 && cacheSlot == 4194 && cellTypes[commandPos] == 8207) {
                cursorVisible = false;
                cellTypes = pauseCommands;
                cellTypes[0] = 4244;
                for (int i = 1; i < cellTypes.length; i++) {
                    cellTypes[i] = 8224;
                }
                blinkState = 36;
                bodyColorIndex = 2;
                defaultColorIdx = 2;
                needsRedraw2 = true;
                return false;
            }
            switch (cellTypes[commandPos]) {
                case -3:
                    needsRedraw2 = true;
                    toggleMuted();
                    break;
                case -2:
                    needsRedraw2 = true;
                    togglePaused();
                    break;
                case -1:
                    needsRedraw2 = true;
                    toggleLoading();
                    break;
                case 4096:
                case 8198:
                    cacheSlot = 8199;
                    pushState(16);
                    break;
                case 4097:
                    openInfoScreen(8);
                    break;
                case 4098: {
                    // The stored slot count is clamped into 0..13. A negative value such as -1 is
                    // written back as 0 and starts level 0, while 15 enters level 13 with the
                    // stored value left unchanged.
                    gameMode2 = getCurrentSlot();
                    int level;
                    if ((level = getSlotCount(gameMode2)) < 0) {
                        level = 0;
                        setSlotCount(0, gameMode2);
                    } else if (level > 13) {
                        level = 13;
                    }
                    enterLevel(level, true, false);
                    break;
                }
                case 4099:
                    openInfoScreen(8);
                    break;
                case 4100:
                    cellTypes = defenseTable;
                    pushState(24);
                    break;
                case 4101:
                    openInfoScreen(7);
                    break;
                case 4102:
                    openMainMenu();
                    break;
                case 4103:
                    cacheSlot = 8196;
                    pushState(16);
                    break;
                case 4106:
                    pushState(8);
                    break;
                case 4110:
                case 4111:
                case 4112:
                case 4113: {
                    // Entries 0 to 3 map to players 1 to 4. The levelData entry named by the top
                    // of keyHistoryC decides between loading and starting a game.
                    boolean isLoad = levelData[keyHistoryC[lineIndex]] == 4099;
                    gameMode2 = commandPos + 1;
                    if (isLoad) {
                        pushState(18);
                        break;
                    }
                    // Players 1 to 3 with a used slot (count not -1) go to state 16 with cacheSlot
                    // 8200. Player 4 never does; its slot is reset and saved before the restart.
                    if (gameMode2 != 4 && getSlotCount(gameMode2) != -1) {
                        cacheSlot = 8200;
                        pushState(16);
                        break;
                    }
                    if (gameMode2 == 4) {
                        initLevelSlot(4);
                        saveRecord();
                    }
                    restartGame();
                    break;
                }
                case 4125:
                    pushState(19);
                    break;
                case 4167:
                    fadeTarget = 4167;
                    cellTypes = firstSubmenu;
                    pushState(17);
                    break;
                case 4168:
                    fadeTarget = 4168;
                    cellTypes = secondSubmenu;
                    pushState(17);
                    break;
                case 4193:
                    cacheSlot = 4194;
                    pushState(16);
                    break;
                case 8193:
                    switchState(10);
                    break;
                case 8216:
                    // Player 4 leaves and restarts, and gameMode 1 unwinds to state 10 and
                    // restores the snapshot. Any other mode continues into the 8194 handling, so
                    // it arrives there with gameMode 0 or 2 and above.
                    if (gameMode2 == 4) {
                        popState();
                        restartGame();
                        break;
                    }
                    if (gameMode == 1) {
                        unwindTo(10);
                        resetToSnapshot();
                        break;
                    }
                    // falls through
                case 8194:
                    // Modes 0 and 1 push state 16 with cacheSlot 8195, and higher modes schedule
                    // state 9 instead.
                    if (gameMode <= 1) {
                        cacheSlot = 8195;
                        pushState(16);
                    } else {
                        openInfoScreen(9);
                    }
                    break;
                case 8217:
                    cacheSlot = 8195;
                    pushState(16);
                    break;
                case 8218:
                    unwindTo(10);
                    resetToSnapshot();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Walks back from commandPos to the first entry of a window whose line counts fit in cursorCol
     * lines. Entries with flag bit 2 are passed over without counting. For example, with cursorCol
     * 4, widths {2,2,1} and commandPos 2, the sum is 1+2=3, which fits, then 3+2=5, which does
     * not, so the result is 1.
     */
    private static int findLineStart() {
        int i = commandPos;
        int textLen = 0;
        while (i > 0 && ((flagsA[i] & 2) != 0 || (textLen += flagsC2[i]) + flagsC2[i - 1] <= cursorCol)) {
            i--;
        }
        return i;
    }

    /**
     * Returns the exclusive end index of the window that starts at i, summing non-hidden line
     * counts until cursorCol is reached or the table ends. It always moves at least one entry. For
     * example, widths {2,2,1} from 0 with cursorCol 4 give 2+2=4 and return 2.
     */
    private static int findLineEnd(int i) {
        int textLen = 0;
        do {
            if ((flagsA[i] & 2) == 0) {
                textLen += flagsC2[i];
            }
            i++;
        } while (textLen < cursorCol && i < cellTypes.length);
        return i;
    }

    /**
     * Fills flagsC2 with each entry's line count, so cellTypes may hold at most 20 entries.
     * When bit 0x1000 of cursorY is set, text wraps to width cursorX2; otherwise it breaks
     * only at newline characters.
     */
    private static void measureLines() {
        for (int i = 0; i < cellTypes.length; i++) {
            byte[] tile = getTile(cellTypes[i]);
            int textLen = sprites2[fontIndex].getTextLength(tile);
            if ((cursorY & 0x1000) != 0) {
                flagsC2[i] = (byte) sprites2[fontIndex].countWrappedLines(tile, 0, textLen - 1, cursorX2, Sprite.lineBreaks);
            } else {
                flagsC2[i] = (byte) Sprite.countLines(tile, 0, textLen - 1, '\n', Sprite.lineBreaks);
            }
        }
    }

    /**
     * Computes the box height and top, plus the title and text baselines, from the line counts.
     * Example: with lineHeight 10, 3 text lines, 1 title line, padding 4, gap 2 and shiftY 0, sy
     * is 5 and boxHeight is 40-2+8+2+16=64. boxTop is then 148-32=116, titleY 134 and baseY 142.
     */
    private static void layoutBox(int padding, int shiftY, int gap, int margin) {
        int textLines = 0;
        // Single-line layout always reserves one line. Otherwise the visible lines are summed and
        // capped at cursorCol, where -1 means no cap.
        if (menuLayout == 1) {
            textLines = 1;
        } else {
            for (int i = 0; i < cellTypes.length; i++) {
                if ((flagsA[i] & 2) == 0) {
                    textLines += flagsC2[i];
                    if (cursorCol != -1 && textLines >= cursorCol) {
                        textLines = cursorCol;
                        break;
                    }
                }
            }
        }
        int lineHeight = sprites2[0].lineHeight;
        titleWidth = boxWidth - (margin << 1);
        int titleLines = 0;
        // Title lines add to the box height only when the title sits inside the box.
        if (fadeTarget != -1 && !titleAbove) {
            byte[] bytes = getTile(fadeTarget);
            titleLines = sprites2[0].countWrappedLines(bytes, 0, sprites2[0].getTextLength(bytes) - 1, titleWidth, Sprite.lineBreaks);
        }
        int sy = lineHeight * titleLines + 1 >> 1;
        boxHeight = (textLines + titleLines) * lineHeight - 2 + (padding << 1) + gap + 16;
        boxTop = 148 - (boxHeight >> 1) + shiftY;
        titleY = boxTop + padding + sy + 8 + 1;
        baseY = titleY + sy + gap + 1;
        // When the title sits above the box, the title strip of height boxH is placed just above
        // boxTop, and the title is centred in that strip.
        if (fadeTarget != -1 && titleAbove) {
            boxY = boxTop - boxH - 1;
            titleY = boxY + (boxH + 1 >> 1) + 1;
        }
    }

    /**
     * Draws the state at stack position lineIndex - busy. busy is raised during the call, so each
     * nested call reaches one entry lower, and busy and needsRedraw2 are restored afterwards. For
     * example, with lineIndex 1, successive nesting draws entries 1, then 0, then clears to black
     * at -1.
     */
    private static void drawLine(boolean clip) {
        boolean savedNeedsRedraw2 = needsRedraw2;
        int code;
        if ((code = lineIndex - busy++) <= -1) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 240, 297);
            screenGraphics.fillRect(0, 0, 240, 297);
        } else if (clip && keyHistoryA[code] == 10) {
            renderFrame2();
        } else {
            dispatchCommand(keyHistoryA[code], 1);
        }
        busy--;
        needsRedraw2 = savedNeedsRedraw2;
    }

    public static final void openMainMenu() {
        chargingAttack = true;
        dialogId = 4241;
        pushState(17);
    }

    public static final int drawText(Graphics graphics, byte[] text, Sprite font, int x, int y, int anchor, int width, boolean drawOnLastLine) {
        return font.drawWrappedText(graphics, text, x, y, anchor, width, 0, -1);
    }

    public static final int drawTextWithIcons(Graphics graphics, byte[] text, Sprite font, int x, int y, int anchor, int width, boolean drawOnLastLine, Sprite iconFont, int iconLeft, int iconRight) {
        // The icons sit symmetrically at half the text width plus 10 on each side of x. For text
        // 60 pixels wide, they land at x-40 and x+40. A negative icon index draws no icon.
        int padding = (font.getTextWidth(text) >> 1) + 10;// used to inset the icons from the text
        int iconY = y;
        int lines = drawText(graphics, text, font, x, y, anchor, width, drawOnLastLine);
        // Bit 2 is the MIDP Graphics.VCENTER anchor, so the icon y is moved up by half the font
        // height to match the centred text.
        if ((anchor & 2) != 0) {
            iconY -= font.getFontHeight() >> 1;
        }
        if (iconLeft >= 0) {
            iconFont.paintAnimFrame(graphics, iconLeft, 0, x - padding, iconY, 0, 0, 0);
        }
        if (iconRight >= 0) {
            iconFont.paintAnimFrame(graphics, iconRight, 0, x + padding, iconY, 0, 0, 0);
        }
        return lines;
    }

    /**
     * Counts the entries of the current cellTypes whose flagsA has bit 8 set.
     */
    public static final int countFlaggedLines() {
        int count = 0;
        for (int i = 0; i < cellTypes.length; i++) {
            if ((flagsA[i] & 8) != 0) {
                count++;
            }
        }
        return count;
    }

    private static void runCommand(int args) {
        switch (args) {
            case 0:
                int i = 0;
                // Among masks 1 to 512, each later test overwrites the earlier one, so the highest
                // held bit wins. Masks 4 and 16 held together give 5. Outside that group the
                // else-if order sets the priority, and with nothing matched the code is 0.
                if (isKeyDown(1023)) {
                    if (isKeyDown(1)) {
                        i = 1;
                    }
                    if (isKeyDown(2)) {
                        i = 2;
                    }
                    if (isKeyDown(4)) {
                        i = 3;
                    }
                    if (isKeyDown(8)) {
                        i = 4;
                    }
                    if (isKeyDown(16)) {
                        i = 5;
                    }
                    if (isKeyDown(32)) {
                        i = 6;
                    }
                    if (isKeyDown(64)) {
                        i = 7;
                    }
                    if (isKeyDown(128)) {
                        i = 8;
                    }
                    if (isKeyDown(256)) {
                        i = 9;
                    }
                    if (isKeyDown(512)) {
                        i = 10;
                    }
                } else if (isKeyDown(START)) {
                    i = 25;
                } else if (isKeyDown(131072)) {
                    i = 26;
                } else if (isKeyDown(16388)) {
                    i = 21;
                } else if (isKeyDown(33024)) {
                    i = 32;
                } else if (isKeyDown(4112)) {
                    i = 23;
                } else if (isKeyDown(8256)) {
                    i = 24;
                } else if (isKeyDown(1024)) {
                    i = 11;
                }
                // A true result from Config.handleCode closes this state.
                if (Config.handleCode(i)) {
                    popState();
                    return;
                }
                break;
            case 1:
                Config.paint(screenGraphics);
                return;
            case 2:
                // On this message, sound is stopped and the settings are stored with tile 4107's
                // text and frameTick. saveData[0] is marked 1 before the record is written.
                stopPlayer(-1);
                currentSound = -1;
                Config.store(new String(getTile(4107)), frameTick);
                saveData[0] = 1;
                saveRecord();
                currentMenu = null;
                break;
            case 3:
                return;
            default:
                break;
        }
    }

    public static final void showTimeUp() {
        pushState(14);
    }

    private static void resetGame(boolean stopScripts) {
        // A false argument resets stats and timers. A true argument stops the scripts and their
        // text instead. Both paths then clear the per-run fields and reopen the menu.
        if (!stopScripts) {
            initStats();
            resetScore();
        } else {
            stopScript();
            stopAllScripts();
            resetScripts();
        }
        inGame = false;
        Fighter.partner2 = null;
        activeAnimation = null;
        charsPerFrame = 10;
        offsetY = 0;
        fillRects = (int[][]) null;
        fadeTarget2 = 0;
        exitRequested = false;
        dirty2 = false;
        stopShake();
        releaseSlots();
        initMenu();
        openMenu(240);
    }

    private static void restoreScene() {
        int textId;
        // The text id comes from lastKeyMask when set, else from hero property 1. A script with
        // that id has its timer reset; without one, a fade runs from 255 to 0.
        if (lastKeyMask != -1) {
            textId = lastKeyMask;
        } else {
            textId = hero.getExtra(1);
        }
        int scriptIndex;
        if ((scriptIndex = indexOfScript(textId)) != -1) {
            resetScriptTimer(scriptIndex, false);
        } else {
            startFade(255, 0, 24, 0);
        }
        short x = hero.getExtra(2);
        short y = hero.getExtra(3);
        // A stored camera position needs both properties to be other than -1, and using it returns
        // early. Only the fallback to the hero's own position draws the HUD and runs updateCamera
        // with animOffset temporarily set to 65569, after which the old value is restored.
        if (x != -1 && y != -1) {
            setCameraPosition(x, y);
            return;
        }
        setCameraPosition(hero.x, hero.y);
        drawHud();
        int saved_animOffset = animOffset;
        animOffset = 65569;
        updateCamera();
        animOffset = saved_animOffset;
    }

    private static void refreshScene() {
        updateActors();
    }

    private static void onEvent(int i) {
        // Message 0 runs the frame update and 1 draws. 5 resets the selection unless mode 2 script
        // text is running, and 2 marks the scene inactive so drawing stops.
        if (i == 0) {
            sceneActive = true;
            boolean hasActiveScripts = hasActiveScripts();
            boolean isFirstPlayer = gameMode2 == 1;
            // Only player 1 can toggle zoom: with mask 131072 while no scripts are active, or when
            // dirty2 is set and mask 32 is released.
            if (isFirstPlayer && (isKeyDown(131072) && !hasActiveScripts || dirty2 && isKeyReleased(32))) {
                toggleZoom();
            }
            updateMenu();
            if (isFirstPlayer && handleZoomKeys()) {
                return;
            }
            // Player 1 gets soft label 8215 and other players none. A set lastKeyMask switches it
            // to 8209, while active scripts hide it. With lastKeyMask set, 131072 either advances
            // the level or, during mode 2 text, stops the text.
            int softLabel1 = isFirstPlayer ? 8215 : -1;
            if (lastKeyMask != -1) {
                if (isKeyDown(131072)) {
                    if (!isScriptRunning() || actionCount != 2) {
                        advanceLevel();
                        return;
                    }
                    stopScript();
                }
                softLabel1 = 8209;
            } else if (hasActiveScripts) {
                softLabel1 = -1;
            }
            setSoftKeys(softLabel1, -1);
            if (isKeyDown(262144)) {
                openMenuState();
                return;
            }
            sceneUpdated = true;
            drawHud();
            updateCamera();
            updateParticles();
            updateScaledAnchors();
            updateObjects();
            updateTransition();
            // updateScroll always returns false, so this early return never happens.
            if (updateScroll()) {
                return;
            }
            // Bit 4 of cheatMatched advances the level once, after all scripts have finished, and
            // is then cleared.
            if ((cheatMatched & 4) != 0 && !hasActiveScripts()) {
                advanceLevel();
                cheatMatched &= ~4;
                return;
            }
            updatePages();
            if (hasActiveScripts) {
                // When dirty3 is set, scripts are ticked until canAdvance fails. If no pending
                // script then starts, dirty3 is cleared and the script text is stopped.
                if (dirty3) {
                    while (canAdvance()) {
                        tickScripts();
                    }
                    if (!startPendingScript()) {
                        dirty3 = false;
                        stopScript();
                    }
                } else {
                    tickScripts();
                    startPendingScript();
                }
            } else {
                stats[5]++;
                // The countdown in stats[6] ends the run when it reaches zero. For example, at
                // level 5 with stats[6] 1, this frame brings it to 0. Mode 4 then shows the
                // time-up screen (state 14), and other modes see script 20 for 144 frames in mode 0.
                if (currentLevel <= 11 && stats[6] > 0) {
                    stats[6]--;
                    if (stats[6] == 0) {
                        if (gameMode2 == 4) {
                            showTimeUp();
                        } else {
                            startScreen(20, 144, 0);
                        }
                    }
                }
                int power;
                // Stat 4 counts down by one per frame. The frame it reaches zero (it was 1),
                // hero.fallStartY snaps to the hero's current y.
                if ((power = getStat(4)) > 0) {
                    setStat(4, power - 1);
                    if (power == 1) {
                        hero.fallStartY = hero.y;
                    }
                }
            }
            refreshScene();
            // The level change is checked after refreshScene. A value of -1 resets and leaves the
            // state, and any other value that differs from currentLevel enters that level.
            if (pendingLevel2 == -1) {
                resetLevel();
                popState();
                return;
            }
            if (pendingLevel2 != currentLevel) {
                enterLevel(pendingLevel2, false, false);
                return;
            }
        } else if (i == 1) {
            // Drawing waits until an update frame has set sceneActive.
            if (!sceneActive) {
                return;
            }
            if (drawMap()) {
                return;
            }
            // Modes 1 and 2 paint their own black background in drawMenuBar, so the scene and the
            // transition are not drawn under them.
            boolean fullScreen = actionCount == 1 || actionCount == 2;
            if (!fullScreen) {
                redrawScreen(true);
            }
            renderHud(true, dirty2);
            if (!fullScreen) {
                drawTransition();
            }
            if ((hero.flags & 0x80000000) != 0) {
                hero.draw();
                setClipRegion(screenGraphics, false);
            }
            drawScriptText();
            drawSoftKeys();
        } else if (i == 5) {
            if (!isScriptRunning() || actionCount != 2) {
                openMenuState();
            }
        } else if (i == 2) {
            sceneActive = false;
        }
    }

    static final void redrawScreen(boolean includePlayer) {
        drawScene(includePlayer);
        setClipRegion(screenGraphics, true);
    }

    /**
     * Fills the rectangle with color, then draws one-pixel lines in topColor along the top edge
     * and bottomColor along the bottom edge.
     */
    private static void drawBorderedBox(int left, int top, int width, int height, int color, int alpha, int topColor, int bottomColor) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(left, top, width, height);
        screenGraphics.setColor(topColor);
        screenGraphics.fillRect(left, top + 0, width, 1);
        screenGraphics.setColor(bottomColor);
        screenGraphics.fillRect(left, top + height - 0 - 1, width, 1);
    }

    private static void drawMenuBar() {
        // Modes 1 and 2 black out the 240x297 play area. Mode 2 adds the bubble image only for the
        // top-level draw when lastKeyMask is set. Other modes outside 0, 3 and 5 draw no bar.
        if (actionCount != 0 && actionCount != 3 && actionCount != 5) {
            if (actionCount == 1 || actionCount == 2) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 297);
                if (actionCount == 2 && lastKeyMask != -1 && busy == 0) {
                    bubbleSprite.paintFrame(screenGraphics, 2, 240, 310, 0, 0, 0);
                }
            }
            return;
        }
        // the bar sits at one of two heights, chosen so it does not cover the hero
        drawBorderedBox(0, (layoutTable[actionCount][4] == -1 ? layoutTable[actionCount][3]
                : hero.y - (viewY - 132) + 16 < layoutTable[actionCount][3] - 30 - 2
                        ? getStat(5) == 0 ? layoutTable[actionCount][3] : layoutTable[actionCount][4]
                        : getStat(5) == 0 ? layoutTable[actionCount][4] : layoutTable[actionCount][3]) - 30,
                240, 60, 0, 153, 0xF7C627, 0xF7C627);
    }

    private static void drawMenuItem() {
        short[] items = layoutTable[actionCount];
        Sprite font = sprites2[items[0]];
        short x = items[2];
        int lineCount;
        int y;
        if (actionCount == 1) {// bubble dialog
            lineCount = lastCol;
            y = baseY + (menuScroll >> 8);
        } else if (actionCount != 3 && actionCount != 5) {
            int remaining = lastCol - lastRow;
            // Example: with 5 lines left and a page limit items[7] of 4, the 4 would leave one
            // line alone. It is cut to 3, so the next page holds 2.
            lineCount = items[7] < remaining ? items[7] : remaining;
            if (remaining - lineCount == 1) {// prevent a final line on its own page
                lineCount--;
            }
            y = items[4] == -1 ? items[3]
                    : hero.y - (viewY - 132) + 16 < items[3] - 30 - 2 ? getStat(5) == 0 ? items[3] : items[4]
                    : getStat(5) == 0 ? items[4] : items[3];
        } else {
            // Modes 3 and 5 draw a heading in palette 2 one font height above the chosen y, and
            // mode 5 also passes scriptId to Sprite as argument 0.
            int top = (items[4] == -1 ? items[3]
                    : hero.y - (viewY - 132) + 16 < items[3] - 30 - 2 ? getStat(5) == 0 ? items[3] : items[4]
                    : getStat(5) == 0 ? items[4] : items[3])
                    - font.getFontHeight();
            int topic = 16394;
            if (actionCount == 5) {
                topic = 16395;
            }
            font.setPalette(2);
            font.drawText(screenGraphics, getTile(topic), x, top, items[8]);
            y = top + font.lineHeight;// skip over the heading line
            lineCount = lastCol - lastRow;
            if (actionCount == 5) {
                Sprite.setParam(scriptId, 0);
            }
        }
        if (actionCount == 1) {
            // set the clip region for the scrolling bubble dialog
            screenGraphics.setClip(0, 35, 240, 227);
        } else if (actionCount == 4) {// fade the text in and out
            // Example: on a 100-frame page, 8 frames in the alpha is 255*8/16=127. It is full in
            // the middle and falls back to 0 over the last 16 frames.
            if (pauseLength - pauseFrames < 16) {
                font.alpha = (short) (255 * (pauseLength - pauseFrames) / 16);
            } else if (pauseFrames < 16) {
                font.alpha = (short) (255 * pauseFrames / 16);
            }
        }
        font.setPalette(items[1]);
        // The line count drawWrappedText returns goes into blinkTimer2, which advanceScript uses as
        // the scroll step. Alpha is reset afterwards so later text is not faded.
        blinkTimer2 = font.drawWrappedText(screenGraphics, scriptLine, x, y, items[8], items[5], lastRow, lineCount);
        font.alpha = 255;
    }

    private static void drawScriptText() {
        if (scriptLine == null) {
            return;
        }
        // The bar is drawn at the top level, or nested in mode 2. The text is drawn only at the
        // top level.
        if (busy == 0 || actionCount == 2) {
            drawMenuBar();
        }
        if (busy == 0) {
            drawMenuItem();
        }
    }

    private static boolean updateScroll() {
        if (scriptLine == null) {
            return false;
        }
        // START advances the script and restarts the page timer only while the hero is idle
        // and unlocked and no lastKeyMask is set.
        if (isKeyDown(START) && hero.canAct() && !hero.isBusy() && lastKeyMask == -1) {
            advanceScript();
            pauseFrames = pauseLength;
            clearInput();
        }
        if (actionCount == 1) {
            // The page advances once its bottom passes the clip top at 35. Example: with baseY
            // 262, 10 drawn lines of height 12, menuScroll>>8 must reach -347, that is menuScroll
            // -88832, which at 384 per frame takes 232 frames.
            menuScroll -= 384;
            int h = sprites2[layoutTable[1][0]].lineHeight;
            if (baseY + (menuScroll >> 8) <= blinkTimer2 * -h + 35) {
                advanceScript();
                pauseFrames = pauseLength;
            }
        } else if (pauseFrames > 0) {
            pauseFrames--;
            if (pauseFrames == 0) {
                advanceScript();
                pauseFrames = pauseLength;
            }
        } else if (isKeyDown(START)) {
            advanceScript();
            clearInput();
        }
        // Advancing past the last page leaves scriptLine null, which ends the script text.
        if (scriptLine == null) {
            stopScript();
        }
        return false;
    }

    public static final void startScreen(int line, int displayMS, int menuId) {
        // Tile 8235 in mode 0 is skipped for player 4 and while mode 3 text runs; otherwise it
        // plays sound 14.
        boolean isTutorial1 = line == 8235 && menuId == 0;
        if (isTutorial1 && (gameMode2 == 4 || isScriptRunning() && actionCount == 3)) {
            return;
        }
        if (isTutorial1) {
            playSound(14);
        }
        scriptId = line;
        actionCount = menuId;
        // Mode 4 gets 32 extra frames to cover its 16-frame fade in and 16-frame fade out, so 100
        // becomes 132.
        if (actionCount == 4) {
            displayMS += 32;
        }
        pauseFrames = displayMS;
        pauseLength = displayMS;
        actionCount = menuId;
        // lastPageFlag starts at -1 and lastCol at 0, so the advanceScript call below always loads
        // page 0, not a scroll.
        lastPageFlag = -1;
        lastRow = 0;
        lastCol = 0;
        blinkTimer2 = 0;
        // Mode 1 text starts at y 262, the bottom edge of its 35..262 clip, so it scrolls into
        // view from below.
        if (menuId == 1) {
            baseY = 262;
            menuScroll = 0;
            sprites2[0].freeImages();
            sprites2[0].buildCache(0, 0, -1, -1);
        }
        advanceScript();
        if (displayMS <= 0) {
            setPendingAction(8192);
        }
        if (lastKeyMask != -1 && actionCount == 2) {
            loadPopup(3);
        }
    }

    public static final boolean isScriptRunning() {
        if (scriptLine != null) {
            return true;
        }
        return false;
    }

    public static final void stopScript() {
        // Mode 1 sets bit 0x20 of flags and clears the font cache. Mode 2 with lastKeyMask set
        // drops bubbleSprite.
        if (actionCount == 1) {
            flags |= 0x20;
            sprites2[0].freeImages();
        } else if (actionCount == 2 && lastKeyMask != -1) {
            bubbleSprite = null;
        }
        scriptLine = null;
        setPendingAction(-1);
        actionCount = 7;
    }

    public static final void advanceScript() {
        // Scrolls within the page while lines remain past the visible window. Example: with
        // lastCol 7 and 3 lines drawn, lastRow goes 0, then 3, then 6; at 6, 6+3 is not below 7,
        // so the next page loads. Right after a load blinkTimer2 is 0, so an advance before the
        // first draw changes nothing.
        if (lastRow + blinkTimer2 < lastCol) {
            lastRow += blinkTimer2;// scroll the visible region for the current page
            return;
        }
        lastPageFlag++;
        scriptLine = null;
        // Modes 3 and 5 have a single page each, from helpMenu[scriptId] or tile 16396. Other
        // modes take the next entry of the sceneSprites row for scriptId.
        if (actionCount == 3) {
            if (lastPageFlag == 0) {
                scriptLine = getTile(helpMenu[scriptId]);
            }
        } else if (actionCount == 5) {
            if (lastPageFlag == 0) {
                scriptLine = getTile(16396);
            }
        } else if (lastPageFlag < sceneSprites[scriptId].length) {
            scriptLine = getTile(sceneSprites[scriptId][lastPageFlag + 0]);
        }
        if (scriptLine != null) {
            short[] items = layoutTable[actionCount];
            Sprite font = sprites2[items[0]];
            // The new page's line count is measured at the mode's wrap width items[5], and
            // scrolling restarts at its first line.
            lastCol = font.countWrappedLines(scriptLine, 0, font.getTextLength(scriptLine) - 1, items[5], Sprite.lineBreaks);
            lastRow = 0;
            blinkTimer2 = 0;
        }
    }

/*
 * Loads resource entries into byte chunks, looks up tile data in banks, and runs a tick-driven
 * script interpreter that moves the camera and actors. loadScripts parses script data into
 * per-block byte arrays, and three parallel arrays track each script: scriptTimers, scriptOffsets
 * and scriptTargets. tickScripts advances every script whose timer is non-negative by one tick,
 * runs the entry at each block's offset, and hands movement to scrollToward or moveSprite. Scripts
 * are started through resetScriptTimer or startPendingScript, and end through stopScript once
 * every block is finished. The dirty and clean bits in animOffset are set when a camera block
 * starts and swapped when it finishes.
 */


	private static Sprite imgText;


	private static int loadCount = 0;
	private static Graphics graphics;















	/* ---- sprite */
	private static Actor activeSprite;

	/**
	 * Script ids as read from the data; indexOfScript maps an id to the array index that every
	 * other script array uses.
	 */
	public static short[] scriptIds;




	/* ---- resource file ids, see readFrames */
	static final short[] levelCostTable;

	/**
	 * Loads entry {@code tabIdx} of a resource file and splits it into its chunks.
	 * 
	 * @param tabIdx       entry index
	 * @param levelCostIdx index into {@code levelCostTable} of the resource file
	 * 
	 * @return the chunks, or {@code null} if loading failed
	 */
	static final byte[][] readFrames(int tabIdx, int levelCostIdx) {
		// Exceptions are swallowed, so a failure before allocation returns null, while one during
		// the loops returns the array with some chunks unset or unfilled.
		byte[][] frameTable;

		frameTable = null;

		try {
			/* ---- locate the to-be-read resource */
			loadBank(levelCostTable[levelCostIdx]);

			/* ---- read the raw entry */
			byte[] compressedData;

			// Entry layout: a little-endian chunk count, then one size per chunk, then the chunk
			// bytes back to back in the same order.
			compressedData = readBytes(tabIdx);

			/* ---- frameTable index */
			int off;
			off = 0;

			/* ---- chunk count */
			int nbFrames;

			nbFrames = compressedData[off++] & 0xFF | (compressedData[off++] & 0xFF) << 8;
			// The cast to short makes counts of 0x8000 or more negative, so the allocation throws
			// and null is returned.
			nbFrames = (short) (nbFrames & 0xFFFF);

			/* ---- initialize frameTable array */
			frameTable = new byte[nbFrames][];

			/* ---- allocate memory required to read */
			int i;
			int sizeR;
			i = 0;

			/* ---- read a chunk size (one byte, or two if the high bit is set) */
			for (; i < nbFrames; i++) {
				// Example: bytes 0x81 0x2C give 0x812C, masked to 0x012C, which is 300; a single
				// byte 0x40 gives 64.
				sizeR = (compressedData[off++] & 0xFF);
				if ((sizeR & 0x80) != 0) {
					sizeR <<= 8;
					sizeR &= 0xFFFF;
					sizeR |= (compressedData[off++] & 0xFF) & 0xFF;
					sizeR &= 0x7FFF;
				}

				frameTable[i] = new byte[sizeR];
			}

			/* ---- copy the chunks */
			for (i = 0; i < nbFrames; i++) {
				// Starts right after the size table, because the first loop left off just past the
				// last size.
				System.arraycopy(compressedData, off, frameTable[i], 0, frameTable[i].length);
				off += frameTable[i].length;
			}

			/* ---- discard loaded resource */
			refreshData();
		}
		catch (Exception ex) {
		}

		return frameTable;
	}

	/**
	 * Unload block {@code bank} from tile memory.
	 * 
	 * @param bank bank index
	 */
	static final void clearTileBank(int bank) {
		// Clearing a bank that is already cleared does nothing.
		if (tileMap[bank] == null) {
			return;
		}

		/* ---- clear all used blocks from that bank */
		for (int i = 0; i < tileMap[bank].length; i++) {
			tileMap[bank][i] = null;
		}

		/* ---- dispose of block memory for this bank */
		tileMap[bank] = null;
	}

	/**
	 * Gets the tile at {@code blockIdx}.
	 * 
	 * @param blockIdx block index (bank in bits 12-15, index in bits 0-11)
	 * 
	 * @return tile data or {@code null} if none
	 */
	static final byte[] getTile(int blockIdx) {
		int bank;
		int index;

		// Example: 0x3005 gives bank 3 and index 5.
		bank = blockIdx >> 12 & 0xF;
		index = blockIdx >> 0 & 0xFFF;

		// A null bank or an index past the bank's end throws here and yields null, so callers only
		// need to test for null.
		try {
			/* ---- return cached block (if any) */
			return tileMap[bank][index];
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Resets the view bounds, then sets the dirty bit and clears the clean bit.
	 */
	static final void markDirty() {
		resetViewBounds();

		// Both methods keep the two bits exclusive: setting one always clears the other.
		animOffset |= 0x10; /* ---- mark dirty */
		animOffset &= ~0x20; /* ---- unmark clean */
	}

	/**
	 * Clears the dirty bit and sets the clean bit, if the dirty bit is set.
	 */
	static final void consumeDirty() {
		// Without the dirty bit nothing changes, so the clean bit is only ever set after a
		// markDirty.
		if ((animOffset & 0x10) == 0) {
			return;
		}

		animOffset &= ~0x10; /* ---- unmark dirty */
		animOffset |= 0x20; /* ---- mark clean */
	}

	/**
	 * Shifts the camera toward a point.
	 * 
	 * @param x      x to move to ({@code -1} keeps the current one)
	 * @param y      y to move to ({@code -1} keeps the current one)
	 * @param offset current script time
	 * @param off    time at which the point is reached
	 * @param fx     last opcode read
	 */
	static final void scrollToward(int x, int y, int offset, int off, int fx) {
		int newX, newY;

		/* ---- opcode 11 coordinates are offset */
		if (fx == 11) {
			// The shift is added before the -1 test below.
			x += 120;
			y += 148;
		}

		newX = x;
		newY = y;

		/* ---- keep the current position */
		if (x == -1) {
			newX = getCameraX();
		}

		if (y == -1) {
			newY = getCameraY();
		}

		/* ---- velocity */
		int dx;
		int dy;

		// Example: camera at 100, target 160, time 10, entry time 19 gives (60<<8)/10 = 1536, so a
		// step of 6; it is recomputed each tick from the new position, so the camera arrives at
		// the entry time.
		dx = ((newX - getCameraX()) << 8) / (off - offset + 1);
		dy = ((newY - getCameraY()) << 8) / (off - offset + 1);

		// Dropping the 8 fraction bits leaves a whole-unit step.
		dx >>= 8;
		dy >>= 8;

		/* ---- adjust the background shift */
		shiftCamera(dx, dy);
	}

	/**
	 * Moves {@code actor} toward a point, or plays its animation.
	 * 
	 * @param actor  actor
	 * @param x      destination
	 * @param y      destination
	 * @param offset current script time
	 * @param off    time at which the destination is reached
	 * @param fx     last opcode read
	 */
	static final void moveSprite(Actor actor, int x, int y, int offset, int off, int fx) {
		Fighter pic;

		pic = null;

		// Idle actors skip the lookup and so always take the movement branch.
		if (!actor.detached) {
			pic = getPlayerById(actor.id, true);
		}

		/* ---- mobile sprite */
		if ((pic != null) && (pic.lookAhead == 0 || pic.lookAhead == 1)) {
			// Players with lookAhead 0 or 1 act only on the tick equal to the entry time, walking
			// to x and recording it as activeAnimation; earlier ticks do nothing.
			if (offset == off) {
				pic.setLockedTarget(x);
				activeAnimation = pic;
				return;
			}
		}
		/* ---- non-mobile sprite */
		else {
			if (((pic != null) && (pic.lookAhead == 2)) || (pic == null)) {
				if (x == -1) {
					x = actor.x;
				}

				if (y == -1) {
					y = actor.y;
				}

				int dx;
				int dy;

				// Example: 25 units left with 4 ticks remaining gives (25<<8)/5 = 1280; 26 units
				// gives 1331.
				dx = ((x - actor.x) << 8) / (off - offset + 1);
				dy = ((y - actor.y) << 8) / (off - offset + 1);

				dx >>= 8;
				dy >>= 8;

				// Shifting back up passes the velocity in 8-bit fixed point with a zero fraction,
				// so 1331 becomes 1280, a whole 5 per tick.
				dx <<= 8;
				dy <<= 8;

				actor.move(dx, dy);
			}
		}
	}

	/**
	 * Sets the active sprite to {@code actor} with given {@code frame}.
	 * 
	 * @param actor actor
	 * @param frame frame id (optional)
	 */
	static final void setActiveSprite(Actor actor, int frame) {
		// A frame of -1 leaves the current frame unchanged.
		if (frame != -1) {
			actor.sprite.setAnimId(frame);
		}

		activeSprite = actor;
	}

	/**
	 * Loads in the scripts code contained in {@code data}.
	 * 
	 * @param data script data
	 */
	public static final void loadScripts(byte[] data) {
		// A pending index from earlier data would not match the new arrays.
		lastRequest = -1;

		int off;
		int length;
		int blockCount;
		int blockStart;

		/* ---- script offset */
		off = 0;

		/* ---- script count */
		length = data[off++];
		// The script count is a single byte read as signed.
		scriptData = new byte[length][][];
		scriptIds = new short[length];

		scriptOffsets = new int[length][];
		scriptTargets = new int[length][];

		// Script header: a little-endian id, a block count byte, then two bytes that are not used.
		for (int i = 0; i < length; i++) {
			/* ---- script ID */
			scriptIds[i] = (short) (data[off] & 0xFF);
			scriptIds[i] += (data[off + 1] & 0xFF) << 8;
			off += 2;

			/* ---- code block count */
			blockCount = data[off++];

			/* ---- two bytes skipped */
			off += 2;

			/* ---- prepare */
			scriptData[i] = new byte[blockCount][];
			scriptOffsets[i] = new int[blockCount];
			scriptTargets[i] = new int[blockCount];

			for (int m = 0; m < blockCount; m++) {
				// The stored copy begins at the block header, so tickScripts can read the block
				// type at byte 0.
				blockStart = off;

				/* ---- block type, followed by one skipped byte */
				int tileIndex;

				// Type 1 is the camera block and type 2 an actor block, as tickScripts uses them.
				tileIndex = data[off++];
				off++;

				switch (tileIndex) {
				case 2:
					scriptTargets[i][m] = (data[off] & 0xFF);
					scriptTargets[i][m] += (data[off + 1] & 0xFF) << 8;
					off += 2;

					break;
				}

				/* ---- timed entry count */
				int nbFrames;

				nbFrames = (short) ((data[off] & 0xFF) + ((data[off + 1] & 0xFF) << 8));

				off += 2;

				int codeStart;

				// The first entry starts after the header: 4 bytes into a type 1 block, 6 into a
				// type 2 block.
				codeStart = off;

				// Entries are walked only to find the block's end; each skip length must equal
				// what tickScripts consumes for that opcode, or every later block is parsed from
				// the wrong position.
				for (int i2 = 0; i2 < nbFrames; i2++) {
					/* ---- skip the time code */
					off += 2;

					/* ---- opcode count */
					int nbOps;

					nbOps = data[off++];

					for (int i3 = 0; i3 < nbOps; i3++) {
						/* ---- opcode id */
						int tag;

						// Opcodes of 70 and up take their length from getOpcodeLength; codes below
						// 70 that are not listed have no argument bytes.
						if ((tag = data[off++]) >= 70) {
							off += getOpcodeLength(tag);
							continue;
						}

						switch (tag) {

						/* ---- five argument bytes */
						case 13: {
							off += 1;
							off += 2;
							off += 2;
							break;
						}

						/* ---- 4-byte flags */
						case 23:
						case 24: {
							off += 4;
							break;
						}

						/* ---- frame (2 bytes) */
						case 22: {
							off += 2;
							break;
						}

						/* ---- x */
						/* ---- y */
						case 21:
						case 12:
						case 11: {
							off += 2;
							off += 2;
							break;
						}
						}
					}
				}

				/* ---- size of this code */
				int codeLength;

				codeLength = off - blockStart;

				/* ---- store the script code & offset */
				scriptData[i][m] = new byte[codeLength + 2 /* ---- offset of the first entry
															* relative to the block start
															*/];
				// Stored with the block and also appended to it, so a reset can rewind from the
				// block alone.
				scriptOffsets[i][m] = codeStart - blockStart;

				System.arraycopy(data, blockStart, scriptData[i][m], 0, codeLength);

				/* ---- append the offset to the end of the array */
				scriptData[i][m][codeLength] = (byte) (scriptOffsets[i][m] & 0xFF);
				scriptData[i][m][codeLength + 1] = (byte) (scriptOffsets[i][m] >> 8 & 0xFF);
			}
		}

		/* ---- timers */
		scriptTimers = new short[length];
		// Every timer starts at -1, so no script runs until one is started.
		resetScripts();
	}

	/**
	 * Resets the code offsets of the {@code id} script.
	 * 
	 * @param id script index
	 */
	public static final void refreshScriptOffsets(int id) {
		byte[][] group;

		// Rewinds every block of one script to its first entry, using the offset stored in each
		// block's last two bytes.
		group = scriptData[id];

		for (int i = 0; i < group.length; i++) {
			byte[] script;
			int offset;

			/* ---- script code */
			script = group[i];
			/* ---- first code block offset */
			offset = (script[script.length - 2] & 0xFF);
			offset += (int) ((script[script.length - 1] << 8) & 0xFF);

			scriptOffsets[id][i] = offset;
		}
	}

	/**
	 * Stops all scripts and resets their code offsets.
	 */
	public static final void resetScripts() {
		// Clears any suspension as well.
		needsRedraw = false;

		for (int i = 0; i < scriptTimers.length; i++) {
			scriptTimers[i] = -1;
		}

		// Applies the same rewind as refreshScriptOffsets to every script.
		for (int m = 0; m < scriptIds.length; m++) {
			byte[][] group;

			group = scriptData[m];

			for (int i = 0; i < group.length; i++) {
				byte[] script;
				int offset;

				/* ---- script code */
				script = group[i];
				/* ---- first code block offset */
				offset = (script[script.length - 2] & 0xFF);
				offset += (int) ((script[script.length - 1] << 8) & 0xFF);

				scriptOffsets[m][i] = offset;
			}
		}
	}

	/**
	 * Dispose of all loaded script data.
	 */
	public static final void releaseScripts() {
		// After this, loadScripts must run again before other script methods are used;
		// hasActiveScripts then reports false.
		scriptData = null;
		scriptIds = null;
		scriptTimers = null;
		scriptOffsets = null;
		scriptTargets = null;
	}

	/**
	 * Resets the timer of the {@code id} script.
	 * 
	 * {@code update} is called to update code offsets.
	 * 
	 * @param id     script index
	 * @param update resets code offsets
	 */
	public static final void resetScriptTimer(int id, boolean update) {
		if (update) {
			refreshScriptOffsets(id);
		}

		// Zero makes the script active, and its first tick runs with time 0.
		scriptTimers[id] = 0;
	}

	/**
	 * Starts the requested script if no script is running.
	 * 
	 * @return {@code true} if a script was started
	 */
	public static final boolean startPendingScript() {
		// Only one request is held; while any script runs it waits and is retried on the next
		// call.
		if (!hasActiveScripts() && (lastRequest >= 0)) {
			refreshScriptOffsets(lastRequest);
			// Passes false because the offsets were just refreshed above.
			resetScriptTimer(lastRequest, false);

			lastRequest = -1;

			return true;
		}

		return false;
	}

	/**
	 * Stops the {@code script}.
	 * 
	 * @param script script index
	 */
	public static final void stopScript(int script) {
		flushPendingAnim();
		consumeDirty();

		// -2 marks the script as stopped, not merely reset; both values count as inactive.
		scriptTimers[script] = -2;
	}

	/**
	 * Suspends script processing.
	 */
	public static final void suspendScripts() {
		needsRedraw = true;
	}

	/**
	 * Resumes script processing.
	 */
	public static final void resumeScripts() {
		// Scripts stay suspended while isBusy reports true.
		if (!isBusy()) {
			needsRedraw = false;
		}
	}

	/**
	 * Gets index of a given script id.
	 * 
	 * @param id script id
	 * 
	 * @return index or -1 if not found
	 */
	public static final int indexOfScript(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			// With duplicate ids, the first match wins.
			if (scriptIds[i] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Checks whether there are scripts being executed.
	 * 
	 * @return {@code true} if active, {@code false} otherwise
	 */
	public static final boolean hasActiveScripts() {
		/* ---- no timers means no scripts loaded */
		if (scriptTimers != null) {
			int i;
			int length;

			i = 0;
			length = scriptTimers.length;

			for (; i < length; i++) {
				/* ---- script is still active */
				if (scriptTimers[i] >= 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether scripts are running and not suspended.
	 * 
	 * @return {@code true} if so, {@code false} otherwise
	 */
	public static final boolean canAdvance() {
		if (needsRedraw) {
			return false;
		}

		return hasActiveScripts();
	}

	/**
	 * Stops all loaded scripts.
	 */
	public static final void stopAllScripts() {
		if (scriptData == null) {
			return;
		}

		for (int i = 0; i < scriptIds.length; i++) {
			// Only running scripts are stopped, so idle or already stopped ones trigger no flush.
			if (scriptTimers[i] >= 0) {
				stopScript(i);
			}
		}

		charsPerFrame = 10;

		/* ---- misc flags */
		needsRedraw = false;
		dirty3 = false;
	}

	/**
	 * Executes all active scripts.
	 */
	public static final void tickScripts() {
		short timer;
		boolean done;

		// Called on every tick, even while suspended.
		updateMode();

		/* ---- scripts are halted */
		if (needsRedraw) {
			return;
		}

		/* ---- for every script, execute it */

		for (int i = 0; i < scriptIds.length; i++) {
			/* ---- query active scripts only */
			if (scriptTimers[i] < 0) {
				continue;
			}

			done = true;

			byte[][] code;
			byte[] codeBytes;

			code = scriptData[i];
			// Post-increment: this tick uses the old value, so the first tick sees 0.
			timer = scriptTimers[i]++;

			/* ---- check for dirty/clean */
			for (int j = 0; j < code.length; j++) {
				codeBytes = code[j];

				/* ---- only the camera block */
				if (codeBytes[0] != 1) {
					continue;
				}

				if (timer == 0) {
					markDirty();
					break;
				}

				if (scriptOffsets[i][j] < codeBytes.length - 2) {
					break;
				}

				consumeDirty();
				break;
			}

			int j;

			for (j = 0; j < code.length; j++) {
				Actor actor;

				actor = null;
				codeBytes = code[j];

				/* ---- finished code */
				if (scriptOffsets[i][j] >= codeBytes.length - 2) {
					continue;
				}

				/* ---- block type */
				byte kind;

				kind = codeBytes[0];

				switch (kind) {
				/* ---- get the actor associated with this code */
				case 2:
					// Actor blocks resolve their target each tick; other blocks leave actor null.
					actor = getEntityById(scriptTargets[i][j], true);
					break;
				}

				int off;
				short time2;
				short x;
				short y;
				int off2;
				int ang;
				short timeline;

				timeline = -1;

				off = 0;
				x = 0;
				y = 0;
				off2 = scriptOffsets[i][j];

				// Entry header: a little-endian time, then an opcode count byte.
				time2 = (short) (codeBytes[off2++] & 0xFF);
				time2 |= (codeBytes[off2++] & 0xFF) << 8;
				time2 &= 0xFFFF;

				ang = (byte) (codeBytes[off2++] & 0xFF);

				/* ---- for all its codes */
				for (int h = 0; h < ang; h++) {
					off = (codeBytes[off2++] & 0xFF);

					/* ---- extended opcode */
					if (off >= 70) {
						// runOpcode returns the number of argument bytes it consumed.
						off2 += runOpcode(off, codeBytes, off2, timer, time2);
						continue;
					}

					switch (off) {

					/* ---- five argument bytes, unused here */
					case 13: {
						off2 += 5;
						break;
					}

					/* ---- x (2 bytes) */
					/* ---- y (2 bytes) */
					case 11:
					case 12:
					case 21: {
						x = (short) (codeBytes[off2++] & 0xFF);
						x |= (short) ((codeBytes[off2++] & 0xFF) << 8);
						x &= 0xFFFF;

						y = (short) (codeBytes[off2++] & 0xFF);
						y |= (short) ((codeBytes[off2++] & 0xFF) << 8);
						y &= 0xFFFF;

						/* ---- move until the entry time is reached */
						if (timer <= time2) {
							timeline = time2;
						}

						break;
					}

					/* ---- frame (2 bytes) */
					case 22: {
						int frame;

						frame = (codeBytes[off2++] & 0xFF);
						frame |= (codeBytes[off2++] & 0xFF) << 8;
						frame = (short) (frame & 0xFFFF);

						/* ---- set the active sprite */
						if (time2 <= timer) {
							setActiveSprite(actor, frame);
						}
						break;
					}

					/* ---- flags (4 bytes) */
					case 23: {
						int flags;
						flags = 0;

						flags = (codeBytes[off2++] & 0xFF);
						flags |= (codeBytes[off2++] & 0xFF) << 8;
						flags |= (codeBytes[off2++] & 0xFF) << 16;
						flags |= (codeBytes[off2++] & 0xFF) << 24;

						/* ---- show this actor */
						if ((flags & 1) != 0) {
							actor.setFlipped(true);
						}

						break;
					}

					/* ---- flags (4 bytes) */
					case 24: {
						int flags;
						flags = 0;

						flags = (codeBytes[off2++] & 0xFF);
						flags |= (codeBytes[off2++] & 0xFF) << 8;
						flags |= (codeBytes[off2++] & 0xFF) << 16;
						flags |= (codeBytes[off2++] & 0xFF) << 24;

						/* ---- hide this actor */
						if ((flags & 1) != 0) {
							actor.setFlipped(false);
						}

						break;
					}
					}
				}

				/* ---- prepare for the next series of code */
				if (time2 == timer) {
					scriptOffsets[i][j] = off2;
				}
				/* ---- entry time passed */
				else if (time2 < timer) {
					scriptOffsets[i][j] = off2;
				}

				/* ---- update progress tracker */
				if (scriptOffsets[i][j] < codeBytes.length - 2) {
					done = false;
				}

				/* ---- used to move the camera or a sprite */
				if (timeline >= 0) {
					if (kind == 1) {
						scrollToward(x, y, timer, timeline, off);
					} else if (kind == 2 && actor != null) {
						moveSprite(actor, x, y, timer, timeline, off);
					}
				}
			}

			/* ---- all code of this script is done */
			if (done && !needsRedraw) {
				/* ---- stop this finished script set */
				stopScript(i);
			}
		}
	}

	/**
	 * Gets the argument length of an extended opcode.
	 * 
	 * @param id opcode id (70 or above)
	 * 
	 * @return opcode length
	 */
	final static int getOpcodeLength(int id) {
		// The table is indexed from 70, so opcode 70 uses entry 0.
		return opcodeLengths[id - 70];
	}

/*
 * Holds the game canvas's shared state in static fields and provides five groups of helpers: a
 * script opcode interpreter, a wait mode that pauses scripts until a condition clears, a reader
 * for indexed records spread over chunked resource files, tile-map access for the current layer,
 * and a fixed-size save record. runOpcode decodes little-endian arguments from a script byte array
 * and dispatches them to helpers. Some opcodes enter a wait through setMode, which suspends
 * scripts; updateMode must then be polled until the awaited condition holds and finishMode resumes
 * them. loadResource must run before seekRecord or readBytes, and every read goes through
 * readUnsigned8 or readFully so that streamPos stays in step with the open stream.
 */
    private static short[] extraShorts;
    static int[] resourceMeta = new int[]{48, 48, 0, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 0, 48,
            48, 48, 48, 48, 48, 48, 48, 48, 48};
    /**
     * Argument of the current wait mode: the remaining tick count for mode 5, or an object index
     * for modes 7 and 8.
     */
    private static int modeValue;
    /**
     * First record index held by each chunk file, in ascending order, as seekRecord's backward
     * scan expects.
     */
    private static short[] chunkStarts;
    static int selectedSlot = -1;

    // Executes one script opcode when from == to; always returns the opcode's argument length.
    // Time arguments are scaled by 24/1000 with rounding.
    static final int runOpcode(int opcode, byte[] code, int pos, int from, int to) {
      // The length is looked up first so that the caller can step past the arguments whether or
      // not the opcode runs.
      int opcodeLength = getOpcodeLength(opcode);

      if(from != to)
         return opcodeLength;

      // Multi-byte arguments are read low byte first, and 16-bit values are narrowed to short, so
      // bytes 0x10 0x27 give 10000 and bytes 0xFF 0xFF give -1.
      switch(opcode) {
         case 70: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sz = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            // The second short is a time value: 1000 becomes (24000 + 500) / 1000 = 24, while 20
            // rounds down to 0.
            startScreen(sx, (sy * 24 + 500) / 1000, sz);
            break;
         }
         case 71: {
            int sound;
            playSound(sound = code[pos] & 255);
            break;
         }
         case 72:
            stopPlayer(-1);
            break;
         case 73:
            setMode((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         case 74:
            // Arguments are a short id followed by a 32-bit value; opcode 75 has the same layout
            // and passes it to clearEntityFlags.
            setEntityFlags(null, (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), ((code[pos++] & 255) | (code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 75:
            clearEntityFlags(null, (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), ((code[pos++] & 255) | (code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 76:
            advanceLevel();
            break;
         case 77: {
            int arg1 = code[pos++] & 255;
            int arg2 = code[pos++] & 255;
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg3 = ((code[pos++] & 255) | (code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            // The first two arguments are single unsigned bytes, the third is a time value scaled
            // like the others, and the fourth is a 32-bit int.
            startFade(arg1, arg2, (sx * 24 + 500) / 1000, arg3);
            break;
         }
         case 78: {
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            hero.addPending(arg1);
            break;
         }
         case 79: {
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            hero.clearPending(arg1);
            break;
         }
         case 80: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;

            Fighter player;
            // When no player has this id, the opcode has no effect and activeAnimation keeps its
            // previous value.
            if((player = getPlayerById(sx, true)) != null) {
               player.enqueueAction(arg1);
               // Wait modes 2 and 4 in updateMode poll this player until it reports done or
               // finished.
               activeAnimation = player;
            }
            break;
         }
         case 81: {
            short sx;
            Actor.raiseActor(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 82: {
            short sx;
            Actor.lowerActor(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 83: {
            short sx;
            Actor.toggleDoor(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 84:
            Actor.breakActor((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), ((short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff') * 24 + 500) / 1000);
            break;
         case 85:
            // Opcodes 85 and 86 form a pair: 85 creates an 8-short buffer once and fills it
            // through loadFrames, and 86 hands the buffer to saveFrames and then drops it.
            if(fontExtra == null) {
               fontExtra = new short[8];
            }

            hero.saveState(fontExtra);
            break;
         case 86:
            hero.loadState(fontExtra);
            fontExtra = null;
            break;
         case 87:
            Fighter.placePlayer((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         case 88:
            // Opcodes 88 and 89 form a similar pair for camera state, using a 6-short buffer that
            // 89 passes back together with a byte argument and then drops.
            if(bgTiles == null) {
               bgTiles = new short[6];
            }

            saveCameraState(bgTiles);
            break;
         case 89: {
            int arg1 = code[pos] & 255;
            loadCameraState(bgTiles, arg1);
            bgTiles = null;
            break;
         }
         case 90: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = code[pos] & 255;

            Fighter player;
            if((player = getPlayerById(sx, true)) != null) {
               player.setPhase(arg1);
            }
            break;
         }
         case 91: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = code[pos] & 255;

            Fighter player;
            if((player = getPlayerById(sx, true)) != null) {
               // Priority comes from a single unsigned byte, so it ranges from 0 to 255.
               player.lookAhead = arg1;
            }
            break;
         }
         case 92:
            saveSnapshot();
            break;
         case 93:
            setStat(0, 0);
            break;
         case 94:
            setStat(0, 1);
            hero.takeSignal(65536);
            break;
         case 95:
         // Opcodes 95 and 96 share one handler.
         case 96: {
            short sx;
            Actor.activateSwitch(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 97: {
            short sx;
            Actor.focusActor = getEntityById(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'), true);
            break;
         }
         case 100:
            // Only the two shorts come from the script; the other four arguments are fixed.
            emitParticles((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'), 1, 9, 1, 0);
            break;
         case 102:
            releaseSlots();
            break;
         case 103: {
            short sx;
            openMenu(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 104:
            suspend();
            break;
         case 105: {
            short sx;
            unlockBit(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 106: {
            short sx;
            Actor entity;
            setCameraTarget(entity = getEntityById(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'), true));
            break;
         }
         case 107:
            setStat(3, 1);
            break;
         case 108: {
            int arg1 = code[pos++] & 255;
            int arg2 = code[pos] & 255;
            setFillRect(arg1, menuLayouts[arg2]);
            break;
         }
         case 109: {
            int arg1;
            clearFillRect(arg1 = code[pos] & 255);
            break;
         }
         case 110: {
            short sx;
            Actor.startPath(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 111:
            // The cell index is column + row * cellCols, so column 3 and row 2 with cellCols 20
            // give 43; opcode 112 uses the same layout.
            setRegionFlag((code[pos++] & 255) + ((code[pos++] & 255) * cellCols), (code[pos++] & 255) | ((code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 112:
            clearRegionFlag((code[pos++] & 255) + ((code[pos++] & 255) * cellCols), (code[pos++] & 255) | ((code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 113:
            exitRequested = true;
            break;
         case 114:
            exitRequested = false;
            break;
         case 115: {
            short sx;
            // The shake duration is scaled like other time values, so 500 becomes 12.
            setShake(((sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff')) * 24 + 500) / 1000);
            break;
         }
         case 116: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sz = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sw = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            hero.placeAction(sx, sy, sz, sw);
            break;
         }
         case 117:
            stopScript();
            break;
         case 118:
            // Opcode 118 sets the top bit of the hero's flags, and opcode 119 clears that bit by
            // masking with 0x7FFFFFFF, leaving all other bits unchanged.
            hero.flags |= Integer.MIN_VALUE;
            break;
         case 119:
            hero.flags &= 2147483647;
            break;
         case 120: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            // The first short is a percentage mapped onto 0 to 255 with integer division: 100
            // gives 255 and 50 gives 12750 / 100 = 127.
            startFadeIn(sx * 255 / 100, arg1);
            break;
         }
         case 121:
            cancelTransition();
            break;
         case 122: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            Fighter player;
            if((player = getPlayerById(sx, true)) != null) {
               player.setAction(sy);
            }
            break;
         }
         case 123: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            Fighter player;
            // The player turns (action 50) only when its facing differs from the second short.
            if((player = getPlayerById(sx, true)) != null && player.facing != sy) {
               player.onPush(50);
            }
            break;
         }
         case 124:
            setStat(1, 1);
            break;
         // Unknown opcodes do nothing, but they still return their length so the script stays
         // aligned.
         default:
      }

      return opcodeLength;
    }

    /**
     * Marks the pending slot done at most once, because the index is reset to -1 right after.
     */
    private static void flushPendingAnim() {
      if(pendingAnim != -1) {
         setSlotDone(pendingAnim, true);
         pendingAnim = -1;
      }

    }

    /**
     * Scripts are suspended before the mode is stored; any mode other than 5, 7 or 8 keeps the
     * previous modeValue.
     */
    static final void setMode(int mode, int value) {
      suspendScripts();
      charsPerFrame = mode;

      if(mode == 5) {
          // Converts the time value to ticks, so 500 gives (12000 + 500) / 1000 = 12 ticks.
          modeValue = (value * 24 + 500) / 1000;
      } else if(mode == 7 || mode == 8) {
          modeValue = findObjectIndex(value);
      }
    }

    /**
     * Leaving mode 6 clears bit 4 and sets bits 1 and 32 in animOffset; every mode then returns to
     * 10 and scripts resume.
     */
    public static final void finishMode() {
      if(charsPerFrame == 6) {
          animOffset = (animOffset & ~4) | 1;
          animOffset |= 32;
      }

      charsPerFrame = 10;
      resumeScripts();
    }

    public static final boolean isBusy() {
      return charsPerFrame != 10;
    }

    /**
     * Polled each tick, each mode checks its own condition and calls finishMode once, after which
     * charsPerFrame is 10 and later calls do nothing.
     */
    public static final void updateMode() {
      if(charsPerFrame != 10) {
          if(charsPerFrame == 0) {
              if(!isScriptRunning()) {
                  finishMode();
              }
          } else if(charsPerFrame == 1) {
              if(!isTransitionActive()) {
                  finishMode();
              }
          } else if(charsPerFrame == 2) {
              if(activeAnimation == null || activeAnimation.canAct()) {
                  activeAnimation = null;
                  finishMode();
              }
          } else if(charsPerFrame == 3) {
              // Mode 3 requires activeSprite to be set, since its dialog box is read without a
              // null check.
              if(activeSprite.sprite.isReady()) {
                  finishMode();
              }
          } else if(charsPerFrame == 4) {
              if(activeAnimation == null || activeAnimation.isCounterReady()) {
                  activeAnimation = null;
                  finishMode();
              }
          } else if(charsPerFrame == 5) {
              // Counts down one per call: a start of 12 ends on the twelfth call, and a start of 0
              // or less ends on the first.
              --modeValue;
              if(modeValue <= 0) {
                  finishMode();
              }
          } else if(charsPerFrame == 6) {
              // Mode 6 ends when desiredX and desiredY equal animSpeed and cameraTargetY
              // respectively.
              if(desiredX == animSpeed && desiredY == cameraTargetY) {
                  finishMode();
              }
          } else {
              Actor entity;
              // Modes 7 and 8 end when the object at the stored index is missing or reports done.
              if((charsPerFrame == 7 || charsPerFrame == 8) && ((entity = getEntityAt(modeValue)) == null || entity.isDone())) {
                  finishMode();
              }
          }

      }
    }

    /**
     * Highest valid record index, one less than the total record count.
     */
    static final int getLastIndex() {
      return chunkCount - 1;
    }

    /**
     * The header holds the record count, the chunk count, one start index per chunk, and then the
     * first chunk's offset table, so it spans 4 + 2 * indexCount bytes before that table.
     */
    static final void loadResource(String path) throws Exception {
      if(currentText == null || path.compareTo(currentText) != 0) {
          if(resourceStream != null) {
              closeStream();
          }

          currentText = path;
          resourceStream = GameScreen.class.getResourceAsStream(currentText);
          streamPos = 0;
          chunkCount = (short)readUnsigned16();
          indexCount = (short)readUnsigned16();
          chunkStarts = new short[indexCount];

          for(int i1 = 0; i1 < indexCount; ++i1) {
              chunkStarts[i1] = (short)readUnsigned16();
          }

          currentChunk = 0;
          readChunkTable();
      }
    }

    /**
     * Counts the records in the current chunk: with chunkCount 50 and starts {0, 20, 40}, chunk 1
     * holds 40 - 20 = 20 records and the last chunk holds 50 - 40 = 10; count + 1 ints are then
     * read.
     */
    private static void readChunkTable() throws Exception {
      int count;
      if(currentChunk == indexCount - 1) {
          count = chunkCount - chunkStarts[currentChunk];
      } else {
          count = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }

      chunkOffsets = new int[count + 1];

      for(int i2 = 0; i2 < count + 1; ++i2) {
          chunkOffsets[i2] = readInt32();
      }

    }

    /**
     * Resets streamPos even when no stream was open, so the next seek starts counting from zero.
     */
    static final void closeStream() throws Exception {
      if(resourceStream != null) {
          resourceStream.close();
          resourceStream = null;
      }

      streamPos = 0;
      System.gc();
    }

    /**
     * Scans backward for the last chunk whose start is at most index, so 25 with starts {0, 20,
     * 40} selects chunk 1. Chunk 0 lives in the base file after its header, and chunk n lives in
     * the file named path + "." + n, which begins directly with its offset table.
     */
    static final int seekRecord(int index) throws Exception {
      int chunk;
      for(chunk = indexCount - 1; chunk >= 0 && chunkStarts[chunk] > index; --chunk) {
         ;
      }

      if(currentChunk != chunk) {
          currentChunk = chunk;
          closeStream();
          if(currentChunk == 0) {
              resourceStream = GameScreen.class.getResourceAsStream(currentText);
              seekTo((indexCount << 1) + 4);
          } else {
              resourceStream = GameScreen.class.getResourceAsStream(currentText + "." + currentChunk);
          }

          readChunkTable();
      } else if(resourceStream == null) {
          if(currentChunk == 0) {
              resourceStream = GameScreen.class.getResourceAsStream(currentText);
          } else {
              resourceStream = GameScreen.class.getResourceAsStream(currentText + "." + currentChunk);
          }
      }

      // The byte at the start offset is consumed by readUnsigned8 below, so it is left out of the
      // length: offsets 100 and 110 give 9 data bytes.
      int offset = index - chunkStarts[currentChunk];
      int start = chunkOffsets[offset];
      int length = chunkOffsets[offset + 1] - chunkOffsets[offset] - 1;
      seekTo(start);
      readUnsigned8();
      return length;
    }

    /**
     * Returns null when the length is negative, which happens when two neighbouring offsets are
     * equal.
     */
    static final byte[] readBytes(int index) throws Exception {
      int length;
      if((length = seekRecord(index)) < 0) {
          return null;
      } else {
          byte[] data;
          readFully(data = new byte[length], 0, data.length);
          return data;
      }
    }

    /**
     * Moving backward reopens the file and skips from 0, because the stream cannot rewind; moving
     * forward skips only the difference.
     */
    static final void seekTo(int position) throws Exception {
      if(streamPos != position) {
          if(streamPos > position) {
              closeStream();
              if(currentChunk == 0) {
                  resourceStream = GameScreen.class.getResourceAsStream(currentText);
              } else {
                  resourceStream = GameScreen.class.getResourceAsStream(currentText + "." + currentChunk);
              }
          } else {
              position -= streamPos;
          }

          skipBytes(position);
      }
    }

    /**
     * Discards bytes in steps of at most 256, so a count of 600 is read as 256, 256 and then 88.
     */
    static final void skipBytes(int count) throws Exception {
      if(count == 0) {
          return;
      }

      if(resourceLoadedMask == null) {
          resourceLoadedMask = new byte[256];
      }

      while(count > 256) {
          readFully(resourceLoadedMask, 0, 256);
          count -= 256;
      }

      if(count > 0) {
          readFully(resourceLoadedMask, 0, count);
      }

    }

    /**
     * Returns -1 at end of stream without advancing streamPos.
     */
    static final int readUnsigned8() throws Exception {
      int read;
      if((read = resourceStream.read()) >= 0) {
          ++streamPos;
      }

      return read;
    }

    static final int readUnsigned16() throws Exception {
      // Java evaluates operands left to right, so the first byte read becomes the low byte.
      return readUnsigned8() & 255 | (readUnsigned8() & 255) << 8;
    }

    static final int readInt32() throws Exception {
      return readUnsigned8() & 255 | (readUnsigned8() & 255) << 8 | ((readUnsigned8() & 255) << 16 | (readUnsigned8() & 255) << 24);
    }

    /**
     * Repeats reads until all size bytes have arrived, then advances streamPos by size once.
     */
    static final int readFully(byte[] data, int offset, int size) throws Exception {
      int position = offset;
      int remaining = size;
      int unused = 0;

      while(remaining > 0) {
          int read = resourceStream.read(data, position, remaining);
          remaining -= read;
          position += read;
      }

      streamPos += size;
      return size;
    }

    /**
     * The map is cursorHeight columns wide and frameCount rows high. Columns or rows above the map
     * give -1, and rows below give -1 for up to 48 rows past the bottom and 0 after that. With
     * frameCount 30, y 60 gives -1 and y 80 gives 0.
     */
    public static final int getTileAt(int x, int y) {
      if(x >= 0 && x < cursorHeight) {
          if(y < 0) {
              return -1;
          } else if(y >= frameCount) {
              return y - frameCount > 48 ? 0 : -1;
          } else {
              int tile;
              // Header entry 6 equal to 255 selects byte storage; any other value selects short
              // storage.
              return tile = tileHeaders[getLastIndex2()][6] == 255 ? tileData[getLastIndex2()][x + y * cursorHeight] & 255 : tileData16[getLastIndex2()][x + y * cursorHeight] & '\uffff';
          }
      } else {
          return -1;
      }
    }

    public static final int getTileValue(int x, int y) {
      int tile = getTileAt(x, y);
      int typeBits = 0;
      // Gives -1 outside the map or on the layer's marker tile, a looked-up type for odd tiles
      // other than 255, and tile >> 1 otherwise, so tile 6 gives 3.
      return tile == (tileHeaders[getLastIndex2()][6] & '\uffff') || tile == -1?-1:((tile & 1) != 0 && tile != 255?Actor.poolValue(tile, 0):tile >> 1 & '\uffff');
    }

    public static final void markRow(int row, int flag) {
      int start;
      int end;
      // Starts at the view's left edge divided by 16 within the given row, and covers 30
      // consecutive tiles.
      int first = (end = (start = getViewLeft() / 16) + row * cursorHeight) + 30;
      int count = 0;

      for(int index = end; index < first; ++index) {
         int tile;
         // Only odd tiles other than 255 receive the flag.
         if(((tile = (tileHeaders[getLastIndex2()][6] == 255?(tileData[getLastIndex2()][index] & 255):tileData16[getLastIndex2()][index] & '\uffff')) & 1) != 0 && tile != 255) {
            Actor.signalOwner(tileHeaders[getLastIndex2()][6] == 255?(tileData[getLastIndex2()][index] & 255):tileData16[getLastIndex2()][index] & '\uffff', flag);
         }
      }

    }

    /**
     * Reversed bounds are swapped, and the scan covers x1 up to but not including x2 in row y.
     */
    public static final boolean isClearLine(int x1, int x2, int y, int mask, boolean ignore) {
      if(x2 < x1) {
          return isClearLine(x2, x1, y, mask, ignore);
      } else {
          int start;
          int stop = (start = x1 + y * cursorHeight) + (x2 - x1);

          for(int index = start; index < stop; ++index) {
              int tile;
              // The layer's marker tile blocks the line unless ignore is set.
              if((tile = tileHeaders[getLastIndex2()][6] == 255?(tileData[getLastIndex2()][index] & 255):tileData16[getLastIndex2()][index] & '\uffff') == (tileHeaders[getLastIndex2()][6] & '\uffff') && !ignore) {
                 return false;
              }

              if((tile & 1) != 0 && tile != 255) {
                 // Odd tiles are checked against a fixed mask even when ignore is set.
                 if((1 << Actor.poolValue(tile, 2) & 3864) == 0) {
                     return false;
                 }
              } else if((1 << (tile >> 1 & '\uffff') & mask) == 0 && !ignore) {
                 return false;
              }
          }

          return true;
      }
    }

    /**
     * Out-of-range coordinates are ignored without error, and the value is truncated to the
     * storage width.
     */
    public static final void setTile(int x, int y, int value) {
      if(x >= 0 && y >= 0 && x < cursorHeight && y < frameCount) {
          int index = x + y * cursorHeight;
          if(tileHeaders[getLastIndex2()][6] == 255) {
              tileData[getLastIndex2()][index] = (byte)value;
          } else {
              tileData16[getLastIndex2()][index] = (short)value;
          }

      }
    }

    private static boolean hasSaveRecord(RecordStore store) throws Exception {
      // A save counts as present only when record 1 exists and is exactly 856 bytes long.
      return store.getNumRecords() > 0 && store.getRecordSize(1) == 856;
    }

    /**
     * Adds the record when none is valid, otherwise overwrites record 1; any exception is
     * swallowed, so a failed save goes unreported.
     */
    public static final void saveRecord() {
      try {
          RecordStore store;
          if(!hasSaveRecord(store = RecordStore.openRecordStore("PopCla", true))) {
              store.addRecord(saveData, 0, 856);
          } else {
              store.setRecord(1, saveData, 0, 856);
          }

          store.closeRecordStore();
          System.gc();
      } catch (Exception e1) {
          return;
      }
    }

    public static final void loadRecord() {
      try {
        RecordStore store;
        // A missing or wrongly sized record causes the store to be deleted and fresh defaults to
        // be written. Once they are stored, the recursive call reads them back and runs
        // loadSettings, and the outer call returns without running it a second time; a save that
        // failed leaves them to the loadSettings below.
        if(!hasSaveRecord(store = RecordStore.openRecordStore("PopCla", true))) {
            if(store.getNumRecords() > 0) {
                store.getRecordSize(1);
                store.closeRecordStore();
                RecordStore.deleteRecordStore("PopCla");
            }

            System.gc();
            resetSaveData(true);
            saveRecord();
            if(hasSaveRecord(RecordStore.openRecordStore("PopCla", true))) {
               loadRecord();
               return;
            }
         } else {
            saveData = new byte[856];
            store.getRecord(1, saveData, 0);
            store.closeRecordStore();
            System.gc();
         }
      } catch (Exception e1) {
      }

      // Also reached after an exception, in which case loadSettings sees whatever saveData already
      // held.
      loadSettings();
    }

/*
 * Keeps the game's persistent and per-frame support state in static fields that every caller
 * shares. An 856-byte save buffer holds the settings, an unlock mask and four slots of per-level
 * records. The Canvas key callbacks fill the key masks, endInputFrame resets them once per frame,
 * and cheat-sequence matching runs on them. MMAPI Players are managed with priorities and deferred
 * playback. saveData must exist (from resetSaveData or a loaded record) before any accessor runs,
 * and initPlayers must size the player array before preloadSounds or playSound touch it.
 */

    private static Sprite overlaySprite;

    private static int[] bankValues = new int[8];

    static int stateParam;
    static byte[] keyTable = new byte[32];
    /**
     * State of randomBelow; every call with a nonzero limit advances it.
     */
    private static int randomSeed;
    /**
     * Player index of the last looping sound requested; stopPlayer(-1) clears it.
     */
    static int loopingSound = -1;


    /**
     * Writes the four settings into bytes 1–4, then persists the whole buffer through saveRecord.
     * frameTick is stored as one signed byte, so only values -128..127 survive loadSettings.
     */
    public static final void saveSettings() {
        saveData[1] = (byte) (soundEnabled ? 1 : 0);
        saveData[2] = (byte) (editMode ? 1 : 0);
        saveData[3] = (byte) (vibrationEnabled ? 1 : 0);
        saveData[4] = (byte) frameTick;
        saveRecord();
    }

    /**
     * Reverse of saveSettings, reading the current buffer without reloading it; any nonzero byte
     * counts as true.
     */
    public static final void loadSettings() {
        soundEnabled = saveData[1] != 0;
        editMode = saveData[2] != 0;
        vibrationEnabled = saveData[3] != 0;
        frameTick = saveData[4];
    }

    /**
     * Builds a fresh buffer with edit mode and vibration on, current slot 1, every slot flag
     * cleared, slot counts at -1, and level 0 of slot 1 unlocked. With keepFlag true the sound
     * byte stays 0; otherwise it takes the current soundEnabled. Nothing is persisted here.
     */
    public static final void resetSaveData(boolean keepFlag) {
        saveData = new byte[856];

        for (int i = 0; i < saveData.length; i++)
            saveData[i] = 0;

        if (!keepFlag)
            saveData[1] = (byte) (soundEnabled ? 1 : 0);

        saveData[2] = 1;
        saveData[3] = 1;
        saveData[854] = 1;

        for (int level = 1; level <= 4; level++)
            clearLevelSlot(level);

        for (int i = 0; i <= 0; i++)
            unlockLevel(i, 1);

    }

    /**
     * Marks a slot as not finished by clearing its bit in byte 855, and sets its count byte to -1.
     */
    public static final void clearLevelSlot(int slot) {
        clearFlagBit(slot);
        setSlotCount(-1, slot);
    }

    // Each slot occupies 211 bytes starting at offset 10
    public static final void initLevelSlot(int level) {
        int start;
        int end = (start = 10 + (level - 1) * 211 + 0) + 211;
        for (int i = start; i < end; i++)
            saveData[i] = 0;


        clearLevelSlot(level);
        for (int i = 0; i <= 0; i++)
            unlockLevel(i, level);

        for (int i = 1; i < 15; i++)
            lockLevel(i, level);

    }

    /**
     * Merges the finished play of currentLevel into the slot numbered gameMode2 and persists it.
     * Stars, the total from computeScore and the time keep the larger value. The score field
     * keeps the smaller one, with 0 treated as no record yet, so a saved 90 is replaced by 75 but
     * not by 120.
     */
    public static final void updateBestScores() {
        int stars;
        if ((stars = stats[2]) > getLevelStars(currentLevel, gameMode2))
            setLevelStars(currentLevel, gameMode2, stars);

        int score;
        if ((score = computeScore()) > getLevelBonus(currentLevel, gameMode2))
            setLevelBonus(currentLevel, gameMode2, score);

        int savedScore;
        if ((savedScore = getLevelScore(currentLevel, gameMode2)) == 0 || stats[5] < savedScore)
            setLevelScore(currentLevel, gameMode2, stats[5]);

        int time;
        if ((time = stats[4]) > getLevelTime(currentLevel, gameMode2))
            setLevelTime(currentLevel, gameMode2, time);

        saveRecord();
    }

    // Per-level records are 13 bytes each, starting 16 bytes into the slot
    public static final int sumLevelStars(int levelCount, int slot) {
        // Adds byte 0 of each of the first levelCount records to a sum that starts at 3; two
        // levels with 2 and 1 stars give 6.
        int offset = 10 + (slot - 1) * 211 + 16 + 0 + 0;
        int sum = 3;

        for (int i = 0; i < levelCount; i++) {
            sum += saveData[offset];
            offset += 13;
        }

        return sum;
    }

    /**
     * Record byte 0; for level 2 of slot 1 that is offset 10 + 16 + 26 = 52.
     */
    public static final int getLevelStars(int levelIndex, int slot) {
        return saveData[10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 0];
    }

    public static final void setLevelStars(int levelIndex, int slot, int stars) {
        saveData[10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 0] = (byte) stars;
    }

    /**
     * Sums the four-byte field at record offset 1 over the first levelCount levels.
     */
    public static final int sumLevelScores(int levelCount, int slot) {
        int offset = 10 + (slot - 1) * 211 + 16 + 0 + 1;
        int sum = 0;

        for (int i = 0; i < levelCount; i++) {
            sum += readInt(offset);
            offset += 13;
        }

        return sum;
    }

    /**
     * Record bytes 1–4, read big-endian.
     */
    public static final int getLevelScore(int levelIndex, int slot) {
        return readInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 1);
    }

    public static final void setLevelScore(int levelIndex, int slot, int score) {
        writeInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 1, score);
    }

    /**
     * Always sums the field at record offset 5 over all 15 records, however many are unlocked.
     */
    public static final int sumLevelBonus(int slot) {
        int offset = 10 + (slot - 1) * 211 + 16 + 0 + 5;
        int sum = 0;

        for (int i = 0; i < 15; i++) {
            sum += readInt(offset);
            offset += 13;
        }

        return sum;
    }

    public static final int getLevelBonus(int levelIndex, int slot) {
        return readInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 5);
    }

    public static final void setLevelBonus(int levelIndex, int slot, int bonus) {
        writeInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 5, bonus);
    }

    /**
     * Record bytes 9–12, the last field of the 13-byte record.
     */
    public static final int getLevelTime(int levelIndex, int slot) {
        return readInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 9);
    }

    public static final void setLevelTime(int levelIndex, int slot, int time) {
        writeInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 9, time);
    }

    /**
     * Slot bytes 0–14 hold one unlock byte per level; only bit 0 is tested, so any odd value
     * counts as unlocked.
     */
    public static final boolean isLevelUnlocked(int levelIndex, int slot) {
        if ((saveData[10 + (slot - 1) * 211 + 0 + levelIndex] & 1) != 0)
            return true;

        return false;
    }

    public static final void lockLevel(int levelIndex, int slot) {
        saveData[10 + (slot - 1) * 211 + 0 + levelIndex] = 0;
    }

    public static final void unlockLevel(int levelIndex, int slot) {
        saveData[10 + (slot - 1) * 211 + 0 + levelIndex] = 1;
    }

    /**
     * A set slot flag gives 100; otherwise the highest unlocked index is taken over 14 and
     * truncated, so index 7 gives 50 and index 13 gives 92.
     */
    public static final int getCompletionPercent(int slot) {
        if (isFlagSet(slot))
            return 100;

        int unused = 0;
        return 100 * getHighestLevel(slot) / 14;
    }

    /**
     * Scans downward from 13, so the unlock byte of level 14 never counts; returns -1 when no
     * level from 0 to 13 is unlocked.
     */
    public static final int getHighestLevel(int slot) {
        for (int i = 13; i >= 0; i--) {
            if (isLevelUnlocked(i, slot))
                return i;
        }

        return -1;
    }

    /**
     * Byte 855 keeps one flag per slot, indexed by slot number 1–4 in the callers shown.
     */
    public static final void setFlagBit(int bit) {
        saveData[855] |= 1 << bit;
    }

    public static final void clearFlagBit(int bit) {
        saveData[855] &= ~(1 << bit);
    }

    public static final boolean isFlagSet(int bit) {
        if ((saveData[855] & 1 << bit) != 0)
            return true;

        return false;
    }

    /**
     * Byte 854 holds the selected slot number; resetSaveData starts it at 1.
     */
    public static final void setCurrentSlot(int slot) {
        saveData[854] = (byte) slot;
    }

    public static final int getCurrentSlot() {
        return saveData[854];
    }

    /**
     * Slot byte 15, read as a signed byte so the -1 from clearLevelSlot survives.
     */
    public static final int getSlotCount(int slot) {
        return saveData[10 + (slot - 1) * 211 + 15];
    }

    /**
     * Values of 15 and above are stored as 14; negative values pass through unchanged.
     */
    public static final void setSlotCount(int count, int slot) {
        if (count >= 15)
            count = 14;

        saveData[10 + (slot - 1) * 211 + 15] = (byte) count;
    }

    /**
     * Four-byte mask at bytes 6–9, separate from the slots.
     */
    public static final int getUnlockMask() {
        return readInt(6);
    }

    /**
     * startScreen runs and the record is persisted only the first time a bit is set; calls for a
     * bit that is already set do nothing.
     */
    public static final void unlockBit(int bit) {
        int mask;
        if (((mask = getUnlockMask()) & 1 << bit) == 0) {
            startScreen(bit, 96, 3);
            writeInt(6, mask | 1 << bit);
            saveRecord();
        }
    }

    // Big-endian 32-bit value stored in the save buffer
    public static final int readInt(int offset) {
        // Each byte is masked with 0xff so its sign does not spread into the higher bits.
        return (saveData[offset] & 0xff) << 24 | (saveData[offset + 1] & 0xff) << 16 | (saveData[offset + 2] & 0xff) << 8 | saveData[offset + 3] & 0xff;
    }

    public static final void writeInt(int offset, int value) {
        // Masking isolates the top byte before the shift, and the byte cast keeps only the low 8
        // bits, so sign extension from the arithmetic shift does not matter.
        saveData[offset] = (byte) ((value & ~0xffffff) >> 24);
        saveData[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        saveData[offset + 2] = (byte) ((value & 0xff00) >> 8);
        saveData[offset + 3] = (byte) (value & 0xff);
    }

    // Integer square root, bit by bit
    static final int isqrt(int n) {
        // Starts at 2^28, the highest even power of two below 2^31, and moves two bits lower each
        // round. For n = 10 the rounds for 4 and 1 both succeed and the result is 3. A negative n
        // gives 0.
        int result = 0;

        for (int bit = 268435456; bit != 0; bit >>= 2) {
            int candidate = result + bit;
            result >>= 1;

            if (candidate <= n) {
                n -= candidate;
                result += bit;
            }
        }

        return result;
    }

    /**
     * Folds any angle into 0–90 before the table lookup: 270 becomes -sin(90), 135 becomes
     * sin(45), and -30 becomes sin(330), then -sin(30). Each call removes only one 360, so a large
     * angle recurses once per turn.
     */
    static final int sinDegrees(int deg) {
        if (deg >= 360)
            return sinDegrees(deg - 360);

        if (deg < 0)
            return sinDegrees(deg + 360);

        if (deg > 180)
            return -sinDegrees(deg - 180);

        if (deg > 90)
            return sinDegrees(180 - deg);

        return accumTable[deg];
    }

    /**
     * cos(x) = sin(x + 90), so it uses the same table and scale as sinDegrees.
     */
    static final int cosDegrees(int deg) {
        return sinDegrees(deg + 90);
    }

    // Linear congruential generator
    public static final int randomBelow(int limit) {
        {
            // A zero limit returns 0 without advancing the seed.
            if (limit == 0)
                return limit;

            randomSeed = (randomSeed * 59051 + 177149) % 14348907;

            limit = randomSeed % limit;

            // Java's % keeps the dividend's sign, so a negative seed can give a negative
            // remainder; negating it returns a value from 0 to |limit| - 1.
            if (limit < 0)
                limit = -limit;
        }

        return limit;
    }


    /**
     * Maps a key code to one bit of the input masks. Canvas digit codes 48–57 give bits 0–9, pound
     * (35) gives 1024 and star (42) gives 2048. Negative codes are made positive first, so -1..-7
     * share masks with 1..7; unknown codes give 0 and are ignored.
     */
    private static int keyCodeToMask(int keyCode) {
        if (keyCode < 0)
            keyCode = -keyCode;

        switch (keyCode) {
            case 1:
                return 16384;

            case 2:
                return 32768;

            case 3:
                return 4096;

            case 4:
                return 8192;

            case 5:
                return 65536;

            case 6:
                return 262144;

            case 7:
                return 131072;

            case 35:
                return 1024;

            case 42:
                return 2048;

            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;
        }

        return 0;
    }


    /**
     * Acts only on frames where a new key went down. With no sequence in progress it picks the
     * first row that starts with that key; otherwise the new key must be the next entry or
     * progress is dropped. A press that breaks a sequence does not start a new one, and frames
     * without a new press never reset progress.
     */
    private static void updateCheatSequence() {
        if (anyKeyDown()) {
            if (cheatIndex == -1) {
                for (int i = 0; i < cheatSequences.length; i++) {
                    if (isKeyDown(cheatSequences[i][0])) {
                        cheatIndex = i;
                        cheatStep++;
                        return;
                    }
                }
            } else {
                if (!isKeyDown(cheatSequences[cheatIndex][cheatStep])) {
                    cheatStep = 0;
                    cheatIndex = -1;
                    return;
                }

                cheatStep++;
                if (cheatSequences[cheatIndex].length == cheatStep)
                    completeCheat();
            }
        }
    }

    /**
     * Records row cheatIndex as matched in cheatMatched and resets progress, so the same row can
     * be entered again.
     */
    private static void completeCheat() {
        cheatMatched |= 1 << cheatIndex;
        cheatStep = 0;
        cheatIndex = -1;
    }

    /**
     * Must run once per frame, after game logic has read the masks. holdFrames becomes 1 on a
     * frame with a new press and grows by one each frame after that. Clearing keysDown and
     * keysReleasedMask makes them one-frame edges.
     */
    public static final void endInputFrame() {
        if (keysDown != 0)
            holdFrames = 0;

        holdFrames++;

        if (keysPressedMask != keysHeldMask)
            pressStreak = -1;

        if (keysPressedMask != 0)
            pressStreak++;

        keysPressedMask = keysHeldMask;
        keysReleasedMask = 0;
        keysDown = 0;
    }

    /**
     * Adds the key to the new-press, held and pressed masks and stamps the frame of the press.
     */
    protected final void keyPressed(int keyCode) {
        keysDown |= keyCodeToMask(keyCode);

        keysPressedMask |= keysDown;
        keysHeldMask |= keysDown;

        pressTime = frameCounter;
    }

    /**
     * Removes the key from every mask.
     */
    protected final void keyReleased(int keyCode) {
        releaseTime = frameCounter;

        keysReleasedMask |= keyCodeToMask(keyCode);
        keysHeldMask &= ~keysReleasedMask;
        keysPressedMask &= ~keysReleasedMask;
        keysDown &= ~keysReleasedMask;

        // Keep a press that was released within the same frame
        if (releaseTime == pressTime) {
            keysDown |= keyCodeToMask(keyCode);
        }
    }

    /**
     * True while the key is held, from its press until its release.
     */
    public static final boolean isKeyPressed(int key) {
        if ((keysPressedMask & key) != 0)
            return true;

        return false;
    }

    /**
     * True only from the key's press until the next endInputFrame.
     */
    public static final boolean isKeyDown(int key) {
        if ((keysDown & key) != 0)
            return true;

        return false;
    }

    /**
     * True only from the key's release until the next endInputFrame.
     */
    public static final boolean isKeyReleased(int key) {
        if ((keysReleasedMask & key) != 0)
            return true;

        return false;
    }

    public static final boolean anyKeyDown() {
        if (keysDown != 0)
            return true;

        return false;
    }

    /**
     * Drops all held and edge state, so nothing held before the call is reported again until it is
     * pressed anew.
     */
    public static final void clearInput() {
        keysReleasedMask = 0;
        keysDown = 0;
        keysPressedMask = 0;
        keysHeldMask = 0;
    }

    /**
     * Searches soundTypeCodes linearly for the resource's leading byte; the matching position
     * selects the MIME type, and no match yields an empty string.
     */
    static final String mimeTypeFor(byte type) throws Exception {
        int index;

        for (index = 0; index < soundTypeCodes.length && soundTypeCodes[index] != type; index++) {
        }

        if (index < soundTypeCodes.length)
            return mimeTypes[index];

        return "";
    }

    static final int bitMask(int bit) {
        return 1 << bit;
    }

    /**
     * Must run before preloadSounds or playSound. It sizes the player array, which bits 0–7 of
     * soundTable entries index, and also records the count in pendingLevel.
     */
    static final void initPlayers(int count) throws Exception {
        pendingLevel = count;
        players = new Player[pendingLevel];
    }

    /**
     * Clears loopingSound first. For every table entry whose group bits share a bit with mask, it
     * reads that sound's bytes by player index from resource /22, then creates and realizes a
     * Player. Any exception stops the loop, so later entries stay unloaded.
     */
    static final void preloadSounds(int mask) {
        loopingSound = -1;

        try {
            {
                loadResource("/22");

                for (int i = 0; i < soundTable.length; i++) {
                    int type;
                    int index;

                    if (soundTable[i] != -1 && ((type = soundTable[i] >> 13 & 0x7ffff) & mask) != 0 && (index = soundTable[i] >> 0 & 0xff) < 255) {
                        {
                            byte[] bytes = readBytes(index);
                            players[index] = Manager.createPlayer(new ByteArrayInputStream(bytes), mimeTypeFor(bytes[0]));
                            players[index].realize();
                        }
                    }
                }
                closeStream();
                System.gc();
                return;
            }
        } catch (Exception e) {
            Exception error = e;

            e.printStackTrace();
        }
    }

    static final void playSound(int soundId) {
        // Id 21 is played as id 15, so the two share one sound and its deferral in
        // pauseSoundPlayback.
        if (soundId == 21)
            soundId = 15;


        if (soundId >= 0 && soundId < soundTable.length) {
            if (soundTable[soundId] == -1)
                return;


            // While assetsLoaded is set nothing plays; the id is kept for flushDeferredSound
            // instead.
            if (assetsLoaded) {
                currentSound = soundId;
                queuedSound = currentSound;
                return;
            }

            // Setting bit 12 gives loopFlag 0, which makes the sound loop without end and records
            // it in loopingSound. Bits 8–11 are the priority, where a smaller number is stronger.
            int loopFlag = (soundTable[soundId] & 0x1000) != 0 ? 0 : 1;
            int priority = soundTable[soundId] >> 8 & 0xf;
            int index = soundTable[soundId] >> 0 & 0xff;

            try {
                if (index >= 255)
                    return;


                if (loopFlag == 0)
                    loopingSound = index;


                // The looping choice is recorded above even when sound is off, before this return.
                if (!soundEnabled)
                    return;


                int busy = 0;

                if (players[index] == null)
                    return;


                // 400 is Player.STARTED
                if (currentPlayer != -1 && players[currentPlayer].getState() == 400)
                    busy = 1;


                // Starts the sound if nothing is playing, or replaces a different sound when the
                // new priority number is not larger. With priority 5 playing, a priority 3 or 5
                // request replaces it and a priority 7 request is dropped. A repeat request for
                // the sound already playing is dropped.
                if (busy == 0 || priority <= currentPriority && currentSound != soundId) {
                    // A real index is passed here rather than -1, so loopingSound is kept.
                    stopPlayer(currentPlayer);
                    currentPlayer = index;
                    currentSound = soundId;
                    currentPriority = priority;

                    if (loopFlag == 0)
                        players[index].setLoopCount(-1);


                    players[index].start();
                    return;
                }


                return;
            } catch (Exception e) {
                Exception error = e;

                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * Stops whatever is playing, then closes and forgets the players of every entry whose group
     * bits share a bit with mask, so preloadSounds with the same mask can rebuild them.
     */
    static final void releaseSoundsMatching(int mask) {
        stopCurrentSound();


        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i] != -1) {
                int type = soundTable[i] >> 13 & 0x7ffff;
                int index = soundTable[i] >> 0 & 0xff;

                if ((type & mask) != 0) {
                    if (loopingSound == i)
                        loopingSound = -1;


                    try {
                        if (index < 255) {
                            if (players[index] != null)
                                players[index].close();

                            players[index] = null;
                        }
                    } catch (Exception e) {
                        Exception error = e;

                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Plays only when assetsLoaded is clear; otherwise playSound queues the id again and the next
     * line drops it.
     */
    static final void flushDeferredSound() {
        if (queuedSound != -1) {
            playSound(queuedSound);
        }


        queuedSound = -1;
    }

    /**
     * Only sound 15 (and 21, which maps to it) is kept for resuming through flushDeferredSound;
     * any other queued id is discarded before playback stops.
     */
    static final void pauseSoundPlayback() {
        if (currentSound == 15) {
            queuedSound = currentSound;
        } else {
            queuedSound = -1;
        }


        stopPlayer(-1);
    }

    static final void stopCurrentSound() {
        stopPlayer(-1);
    }

    /**
     * Stops the current player whatever index is passed; the argument only decides whether
     * loopingSound is cleared, which -1 does. Once a player exists, currentPlayer becomes -1 even
     * if that player was not running.
     */
    static final void stopPlayer(int index) {
        if (index == -1)
            loopingSound = -1;


        try {
            if (currentPlayer == -1 || players == null || players[currentPlayer] == null)
                return;

            if (players[currentPlayer].getState() == 400)
                players[currentPlayer].stop();

            currentPlayer = -1;
            return;

        } catch (Exception e) {
            Exception error = e;

            e.printStackTrace();
        }
    }

    /**
     * Writes x, y, width and height into rectBuffer, turning the corner pairs from the frame calls
     * into sizes. A negative frame measures the union of all frames, or of all sprite frames when
     * anim is -1. The union starts at the origin, so frames (-5,-10)-(5,0) and (2,3)-(8,6) give
     * -5, -10, 13, 16.
     */
    static final void measureFrame(Sprite sprite, int anim, int frame) {
        if (frame >= 0) {
            if (anim < 0) {
                sprite.getFrameRect(rectBuffer, frame, 0, 0, 0, 0, 0);
            } else {
                sprite.getAnimFrameRect(rectBuffer, anim, frame, 0, 0, 0, 0, 0);
            }

            rectBuffer[2] -= rectBuffer[0];
            rectBuffer[3] -= rectBuffer[1];
            return;
        }


        int count = anim == -1 ? sprite.frames.length : sprite.getAnimFrameCount(anim);
        int minX = 0;
        int minY = 0;
        int maxRight = 0;
        int maxBottom = 0;

        for (int i = 0; i < count; i++) {
            if (anim == -1) {
                sprite.getFrameRect(rectBuffer, i, 0, 0, 0, 0, 0);
            } else {
                sprite.getAnimFrameRect(rectBuffer, anim, i, 0, 0, 0, 0, 0);
            }


            if (minX > rectBuffer[0])
                minX = rectBuffer[0];


            if (minY > rectBuffer[1])
                minY = rectBuffer[1];


            if (maxRight < rectBuffer[2])
                maxRight = rectBuffer[2];


            if (maxBottom < rectBuffer[3])
                maxBottom = rectBuffer[3];

        }


        rectBuffer[0] = minX;
        rectBuffer[1] = minY;
        rectBuffer[2] = maxRight - minX;
        rectBuffer[3] = maxBottom - minY;
    }

    /**
     * Unlike measureFrame, takes the widest and the tallest frame separately, which may be
     * different frames, and always reports the origin as 0, 0.
     */
    static final void measureSprite(Sprite sprite, int anim) {
        int count = anim == -1 ? sprite.frames.length : sprite.getAnimFrameCount(anim);
        int maxWidth = 0;
        int maxHeight = 0;

        for (int frame = 0; frame < count; frame++) {
            if (anim == -1) {
                sprite.getFrameRect(rectBuffer, frame, 0, 0, 0, 0, 0);
            } else {
                sprite.getAnimFrameRect(rectBuffer, anim, frame, 0, 0, 0, 0, 0);
            }


            int width = rectBuffer[2] - rectBuffer[0];
            int height = rectBuffer[3] - rectBuffer[1];


            if (width > maxWidth)
                maxWidth = width;


            if (height > maxHeight)
                maxHeight = height;

        }


        rectBuffer[0] = 0;
        rectBuffer[1] = 0;
        rectBuffer[2] = maxWidth;
        rectBuffer[3] = maxHeight;
    }

    /**
     * Wraps an index one step past either end to the other end; with min 0 and max 4, -1 gives 4,
     * -2 gives 3, 5 gives 0 and 6 gives 1. Overshoots longer than the range are clamped, so -7
     * gives 0.
     */
    static final int wrapIndex(int index, int min, int max) {
        if (index < min) {
            index = clampInt(max - (min - (index + 1)), min, max);
        } else if (index > max) {
            index = clampInt(min + (index - 1 - max), min, max);
        }

        return index;
    }

    /**
     * Keeps the value within min..max inclusive; 7 with 0..4 gives 4 and -3 gives 0.
     */
    static final int clampInt(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }




/*
 * Keeps the game's shared state in static fields and runs scene handlers that take a phase
 * argument. Phase 0 updates logic, phase 1 paints onto the shared graphics, phase 2 sets up, and
 * phase 3 tears down where a handler has one. Sprites sit in one flat sprites array that
 * groupStarts divides into banks. scriptFlags records which sprites are requested. loadPendingSprites
 * then loads requested sprites and frees unrequested ones, reading each bank through a stream that
 * loadBank opens and refreshData closes. Per-sprite bits in glyphOffsets choose which parts get
 * placed and whether the source data is released afterwards.
 */

	private static boolean exitRequested3;
	private static int lineCount;
	private static boolean firstRun2 = true;
	private static int frameCounter3;
	private static int cameraOffsetX;
	static int coinCount;
	private static boolean loadRequested;
	private static int comboCount = 0;
	public static boolean debugOn = false;

	// Colour channels are stepped in 8.7 fixed point; with useMidColor the gradient turns back after the middle.
	public static final void fillGradient(Graphics gfx, int x, int y, int width, int height, int startColor, int endColor,
			boolean useMidColor, boolean vertical) {
		// Equal colours need no stepping, so one rectangle is filled.
		if (startColor == endColor) {
			gfx.setColor(startColor);
			gfx.fillRect(x, y, width, height);
		} else {
			int start;
			int end;
			int turn;
			int span;
			// A vertical gradient changes colour along x and draws one-pixel columns; otherwise it
			// draws one-pixel rows down y.
			if (vertical) {
				start = x;
				end = x + width;
				// Without useMidColor the turn sits at the end, so the steps never reverse.
				turn = useMidColor ? start + (width >> 1) : end;
				span = width;
			} else {
				start = y;
				end = y + height;
				turn = useMidColor ? start + (height >> 1) : end;
				span = height;
			}

			int red = startColor >> 16 & 255;
			int green = startColor >> 8 & 255;
			int blue = startColor >> 0 & 255;

			// Each channel's change per line carries 7 fraction bits. Example: red from 0 to 255
			// over 128 lines gives (255<<7)/128 = 255, which is about 2 per line. Truncation can
			// leave the last line slightly short of endColor.
			int stepRed = (((endColor >> 16 & 255) - red << 7) / span);
			int stepGreen = (((endColor >> 8 & 255) - green << 7) / span);
			int stepBlue = (((endColor >> 0 & 255) - blue << 7) / span);

			red <<= 7;
			green <<= 7;
			blue <<= 7;

			for (int pos = start; pos < end; ++pos) {
				if (pos > turn) {
					turn = end;
					stepRed = -stepRed;
					stepGreen = -stepGreen;
					stepBlue = -stepBlue;
				}

				// The shift by 7 drops the fraction, and the top byte is forced to fully opaque.
				gfx.setColor(-16777216 | red >> 7 << 16 | green >> 7 << 8 | blue >> 7);
				if (vertical) {
					gfx.fillRect(pos, y, 1, height);
				} else {
					gfx.fillRect(x, pos, width, 1);
				}

				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}

		}
	}

	/**
	 * stepValue sequences this scene. Step 0 waits for frameNo to reach 48, then plays sound 13.
	 * Step 1 waits for lineCount to reach 0, then pops the scene and queues action 10. Step 2
	 * stays idle.
	 */
	private static void updateStage(int i) {
		if (i == 0) {
			updateMenu();
			switch (stepValue) {
			case 0:
				if (frameNo >= 48) {
					stepValue = 1;
					playSound(13);
				}
				break;

			case 1:
				if (lineCount == 0) {
					stepValue = 2;
					popState();
					openInfoScreen(10);
				}
			}

		} else if (i == 1) {
			drawLine(false);
			byte[] text = getTile(4191);
			screenGraphics.setClip(0, 0, 240, 300);
			sprites2[0].setPalette(2);
			sprites2[0].drawText(screenGraphics, text, 120, 75, 17);

		} else if (i == 2) {
			// Setup restarts the sequence at step 0 and clears both soft keys.
			flashScreen = false;
			setSoftKeys(-1, -1);
			stepValue = 0;
			if (isScriptRunning()) {
				stopScript();
			}
		}

	}

	/**
	 * coinCount is the step counter. Phase 0 advances it once per completed step: push scene 22,
	 * prepare the screen, wait, open the save menu, then wait for a key before pushing scene 8.
	 * Finally it calls resetToTitle.
	 */
	public static final void runPhase(int i) {
		switch (i) {
		case 0:
			switch (coinCount) {
			case 0:
				++coinCount;
				pushState(22);
				break;
			case 1:
				enterLevel(-1, false, true);
				++coinCount;
				break;
			case 2:
				// A key press counts only once frameNo reaches 48; past 120 the step moves on
				// without one.
				if (anyKeyDown() && frameNo >= 48 || frameNo > 120) {
					++coinCount;
				}
				break;
			case 3:
				++coinCount;
				openMainMenu();
				break;
			case 4:
				++coinCount;
				// When Config.showExtraItem is false, step 5 and its key wait are skipped.
				if (!Config.showExtraItem) {
					++coinCount;
				}
				break;
			case 5:
				if (isKeyDown(START)) {
					pushState(8);
					++coinCount;
				}
				break;
			case 6:
				finishLoad();
			}
			break;
		case 1:
			// Steps 0, 3 and 6 paint nothing.
			switch (coinCount) {
			case 1:
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 240, 300);
				screenGraphics.fillRect(0, 0, 240, 300);
				break;
			case 2:
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 240, 300);
				screenGraphics.fillRect(0, 0, 240, 300);
				sprites2[0].setPalette(0);
				sprites2[0].drawText(screenGraphics, getTile(8226), 120, 150, 3);
				break;
			case 4:
				paintLayout(screenGraphics);
				break;
			case 5:
				paintLayout(screenGraphics);
				sprites2[0].setPalette(0);
				sprites2[0].drawWrappedText(screenGraphics, getTile(4195), 120, 150, 4099, 240, 0, -1);
				drawSoftKeys();
				break;
			}
			break;
		case 2:
			playSound(12);
			// Teardown zeroes coinCount, so entering the scene again starts from step 0.
			coinCount = 0;
			setFlagBit(getCurrentSlot());

		}

	}

	private static void updateMenu(int i) {
		if (i == 0) {
			boolean confirmed;
			// For cacheSlot 8238 confirmation comes from firstRun2, not from a key. It becomes
			// true once comboCount reaches 3.
			if (cacheSlot == 8238) {
				confirmed = firstRun2;
			} else {
				confirmed = handleKeyPress();
			}

			if (confirmed) {
				// The selected index goes into stepValue, so updateScreenState acts only when item
				// 0 was chosen.
				stepValue = commandPos;
				popState();
				updateScreenState();

			} else {

				if (choiceValues[1] != -1 && isKeyDown(131072)) {
					stepValue = 1;
					popState();
					updateScreenState();
				} else {
					updateState();
					if (cacheSlot == 8238) {
						if (isKeyDown(65568)) {
							// Once set, messageMode stays on, and comboCount then grows by one every
							// cameraOffsetX calls.
							messageMode = 1;
						}

						if (commandPos == 0) {
							cameraOffsetX = 4;
							// frameCounter3 wraps to 0 and is then incremented, so it cycles 1, 2,
							// 3, 4.
							if (frameCounter3 >= cameraOffsetX) {
								frameCounter3 = 0;
								if (messageMode == 1) {
									++comboCount;
								}
							}

							sprite5.setPalette(0);
							sprite3.setPalette(1);
							++frameCounter3;
							if (comboCount == 3) {
								firstRun2 = true;
								comboCount = 0;
							}
						} else {
							cameraOffsetX = 4;
							if (frameCounter3 >= cameraOffsetX) {
								frameCounter3 = 0;
								if (messageMode == 1) {
									++comboCount;
								}
							}

							sprite5.setPalette(1);
							sprite3.setPalette(0);
							++frameCounter3;
							if (comboCount == 3) {
								firstRun2 = true;
								comboCount = 0;
							}
						}
					}
				}
			}
		} else if (i == 1) {
			processPending(true);
			// With cameraOffsetX 4 the window is 2 to 5, so the highlight shows on counts 2–4 and
			// blinks off on count 1.
			if (cacheSlot == 8238 && frameCounter3 >= cameraOffsetX / 3 + 1 && frameCounter3 < cameraOffsetX + 2) {
				if (commandPos == 0) {
					drawSpriteAt(sprite5, 0, 120, 148);
					drawSpriteAt(sprite3, 0, 120, 148);
					drawSpriteAt(sprite2, 0, 120, 74);
					if (messageMode == 1) {
						sprites2[0].setPalette(2);
						sprites2[0].drawWrappedText(screenGraphics, getTile(8241), 120, 110, 3, 220, 0, -1);
					} else {
						// Frames 2 and 3 alternate on each count; the other item uses frames 0 and
						// 1.
						drawSpriteAt(sprite1, frameCounter3 % 2 + 2, 120, 148);
						sprites2[0].setPalette(0);
						sprites2[0].drawWrappedText(screenGraphics, getTile(8241), 120, 110, 3, 220, 0, -1);
					}
				} else {
					drawSpriteAt(sprite5, 0, 120, 148);
					drawSpriteAt(sprite3, 0, 120, 148);
					drawSpriteAt(sprite2, 0, 120, 222);
					if (messageMode == 1) {
						sprites2[0].setPalette(2);
						sprites2[0].drawWrappedText(screenGraphics, getTile(8241), 120, 260, 3, 220, 0, -1);
					} else {
						drawSpriteAt(sprite1, frameCounter3 % 2, 120, 148);
						sprites2[0].setPalette(0);
						sprites2[0].drawWrappedText(screenGraphics, getTile(8241), 120, 260, 3, 220, 0, -1);
					}
				}
			}

		} else if (i == 2) {
			setScreen(4);

		} else if (i == 3) {
			// Consumed by renderFrame phase 0, which then changes the loading state and the scene.
			loadRequested = true;
		} else {
			if (i == 5) {
				// In phase 5 the selection defaults to item 1 when blinkState is -1, except on the
				// cacheSlot 8238 screen.
				if (blinkState == -1) {
					if (cacheSlot != 8238) {
						commandPos = 1;
					}

				}
			}
		}
	}

	private static void updateScreenState() {
		// Any choice other than item 0 only resets frameNo.
		if (stepValue != 0) {
			frameNo = 0;
		} else {
			switch (cacheSlot) {

			case 4194:
				// saveData[0] is saved around initSaveData so the reset keeps it. The record is then
				// written and read back.
				byte saved = saveData[0];
				resetSaveData(false);
				saveData[0] = saved;
				saveRecord();
				loadRecord();
				break;
			case 8195:
				if (gameMode == 1) {
					unwindTo(10);
					resetToSnapshot();
					break;
				} else {
					// Scenes are popped until currentState is no longer 21, and only then is the
					// level retried.
					while (currentState == 21) {
						popState();
					}

					reloadLevel();
					break;
				}

			case 8196:
				switchState(12);
				break;
			case 8199:
				if (gameMode2 == 4 && hero.isDead()) {
					setSlotCount(-1, 4);
				}

				resetLevel();
				finishLoad();
				break;
			case 8200:
				initLevelSlot(gameMode2);
				saveRecord();
				restartGame();
				break;
			}

		}
	}

	public static final void runDialog(int i) {
		switch (i) {
		case 0:
			dialog.update();
			// On the key, both sprites are dropped and bank 3's stream is opened. Scene 1 loads
			// and the stream is closed before the state resets to title.
			if (isKeyDown(65568)) {
				bottomPanel = null;
				cursorSprite = null;
				loadBank(3);
				initMenu(1);
				refreshData();
				setLastTarget(0);
				finishLoad();
			}
			break;
		case 1:
			// A full repaint redraws the panels and the whole dialog. Otherwise drawAt(true)
			// updates it without repainting the panels.
			if (needsRedraw2) {
				paintLayout(screenGraphics);
				dialog.drawAt(false);
				needsRedraw2 = false;
				cursorSprite.paintFrame(screenGraphics, 1, 120, 148, 0, 0, 0);
			} else {
				dialog.drawAt(true);
			}

			break;
		case 2:
			showIdleScreen();
			dialog = new score();
			dialog.init(sprites2[0], 2, 8192, 120, 230, 3, 0, 12);
			// The dialog gets bufferImage as an image frame, so bufferImage must exist before setup.
			dialog.addImageFrame(bufferImage, 0, 0);
			playSound(15);
			break;
		case 3:
			dialog = null;
		}

	}

	private static void renderFrame(int i) {
		if (i == 0) {
			// Without a pending load request the handler pushes scene 16. With one, it clears the
			// flag, pauses or resumes by stepValue, then switches to scene 3.
			if (!loadRequested) {
				pushState(16);
			} else {
				loadRequested = false;
				if (stepValue == 0) {
					pauseLoading();
				} else {
					resumeLoading();
				}

				switchState(3);
			}
		} else {
			// The screen is blacked out when a redraw is pending. It is also blacked out when the
			// selected item can be selected, lacks flag bit 8, and menuLayout is not 1.
			if (i == 1 && (needsRedraw2 || cursorVisible && (flagsA[commandPos] & 8) == 0 && menuLayout != 1)) {
				if (needsRedraw2) {
					screenGraphics.setClip(0, 0, 240, 300);
				}

				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 300);
			}

		}
	}

	private static void pauseLoading() {
		soundEnabled = true;
	}

	private static void resumeLoading() {
		stopPlayer(-1);
		soundEnabled = false;
	}

	private static void toggleLoading() {
		if (soundEnabled) {
			resumeLoading();
		} else {
			// Sound 9 plays only when pausing, not when resuming.
			pauseLoading();
			playSound(9);
		}

	}

	private static void togglePaused() {
		editMode = !editMode;
	}

	private static void toggleMuted() {
		vibrationEnabled = !vibrationEnabled;
	}

	private static void handleInput(int i) {
		int lineHeight;
		if (i == 0) {
			if (chargingAttack) {
				// While chargingAttack, each call scrolls the text up by 2. The dialog closes on the
				// state's key or once the offset passes dialogResult lines. Example: dialogResult 5,
				// lineHeight 12, baseY 0: it closes when dialogOffsetX reaches -60, after 30
				// calls.
				lineHeight = sprites2[fontIndex].lineHeight;
				if (previousStateOf(currentState) == 13 && isKeyDown(START) || previousStateOf(currentState) == 7 && isKeyDown(131072)
						|| baseY + dialogOffsetX <= dialogResult * -lineHeight) {
					popState();
				}

				dialogOffsetX -= 2;
				needsRedraw2 = true;
			} else if (isKeyDown(4112)) {
				--commandPos;
				needsRedraw2 = true;
				// Moving up from item 0 wraps to the last item.
				if (commandPos == -1) {
					commandPos = cellTypes.length - 1;
				}
			} else {
				if (!isKeyDown(8256) && !isKeyDown(65568)) {
					if (isKeyDown(131072)) {
						popState();
					}
				} else {
					++commandPos;
					needsRedraw2 = true;
					// Past the last item, key 65568 closes the menu and key 8256 wraps to item 0.
					if (commandPos == cellTypes.length) {
						if (isKeyDown(65568)) {
							popState();
						} else {
							commandPos = 0;
						}
					}
				}
			}
		} else if (i == 1) {
			processPending(true);
		} else if (i == 2) {
			setScreen(5);
			dialogOffsetX = 0;
		} else if (i == 3) {
			chargingAttack = false;
			exitRequested3 = true;
		}

	}

	public static final void drawMenuItem(int index) {
		byte[] text = getTile(cellTypes[index]);
		int textHeight = 0;
		// Height is 16 pixels of padding plus one lineHeight per wrapped line at width 228.
		textHeight = 16 + sprites2[fontIndex].countWrappedLines(text, 0,
				sprites2[fontIndex].getTextLength(text) - 1, 228, Sprite.lineBreaks)
				* sprites2[fontIndex].lineHeight;

		// Centres the title box and text block on y 165. Example: textHeight 64 and boxH 20 give
		// 165 - 42 = 123, so the text starts at 144.
		boxY = 165 - (textHeight + boxH + 1 >> 1);
		titleY = boxY + (boxH >> 1);
		int textTop = boxY + boxH + 1;
		drawBorderedBox(screenGraphics, 0, textTop, 240, textHeight, 0, 11053311, true);
		sprites2[fontIndex].setPalette(bodyColorIndex);
		// dialogResult keeps drawText's result, which handleInput uses as the scroll limit.
		dialogResult = sprites2[fontIndex].drawWrappedText(screenGraphics, text, 120, textTop + 8 + 0, 4113, 228, 0, -1);

		if (fadeTarget != -1) {
			fillBorderedRect(boxX, boxY, boxW, boxH, 0, 16766976);
			sprites2[activeIndex].setPalette(choiceIndex);
			sprites2[activeIndex].drawWrappedText(screenGraphics, getTile(fadeTarget), iconX, titleY, anchor, titleWidth, 0, -1);
		}

		// Progress slots 0 and 1 hold the 1-based position and the item count for the page
		// indicator.
		Sprite.setParam(commandPos + 1, 0);
		Sprite.setParam(cellTypes.length, 1);
		sprites2[fontIndex].setPalette(0);
		Sprite sprite;
		(sprite = getSpriteAt(0, 23)).paintAnimFrame(screenGraphics, 5, 0, 92, 258, 0, 0, 0);
		sprite.paintAnimFrame(screenGraphics, 6, 0, 145, 258, 0, 0, 0);

		drawText(screenGraphics, getTile(8222), sprites2[fontIndex], 120, 258, 17, 240, false);
	}

	// Index 0 writes slot 1 and index 1 writes slot 0; a change marks the soft keys dirty.
	private static void setSoftKey(int index, int value) {
		int slot = index == 0 ? 1 : 0;
		if (choiceValues[slot] != value) {
			flags |= 16;
			choiceValues[slot] = value;
		}

	}

	private static void setSoftKeys(int left, int right) {
		setSoftKey(0, left);
		setSoftKey(1, right);
		// Setting the keys always clears the busy indicator.
		inGame = false;
	}

	private static void drawSoftKeys() {
		// Clips drawing to the bottom 16 rows, 281 to 297.
		screenGraphics.setClip(0, 281, 240, 16);
		if (inGame) {
			Sprite sprite;
			(sprite = getSpriteAt(0, 23)).paintAnimFrame(screenGraphics, 4, 0, 2, 285, 0, 0, 0);
		}

		sprites2[0].setPalette(0);
		if (choiceValues[0] > 0) {
			byte[] text = getTile(choiceValues[0]);
			sprites2[0].drawText(screenGraphics, text, 2, 290, 6);
		}

		if (choiceValues[1] > 0) {
			byte[] text = getTile(choiceValues[1]);
			sprites2[0].drawText(screenGraphics, text, 238, 290, 10);
		}

	}

	public static final void setClipRegion(Graphics graphics, boolean full) {
		int top = 16;
		int height = 265;

		// The full area is rows 16 to 281. With lastKeyMask set (a redirected level) and full false
		// it narrows to rows 49 to 232.
		if (!full && lastKeyMask != -1) {
			top += 33;
			height -= 82;
		}

		graphics.setClip(0, top, 240, height);
	}

	public static final void clearSprites(boolean clear) {
		// The loop ends only once removeEntity brings actorCount down to 0 or below.
		while (actorCount > 0) {
			removeEntity(0);
		}

		if (clear && hero != null) {
			hero = null;
		}

		actorCount = 0;
	}

	// The low 16 bits hold the sprite id, the high 16 bits its bank.
	public static final Sprite getSpriteByPacked(int id) {
		// Example: 0x170001 gives sprite 1 in bank 23, which is sprites[1].
		return getSpriteAt(id & 0xffff, id >> 16 & 0xffff);

	}

	public static final Sprite getSpriteAt(int id, int bank) {
		// An unknown bank falls back to bank index 0. The slot is null until loadPendingSprites
		// fills it.
		int index = id + groupStarts[bankIndexOf(bank)];
		return sprites[index];
	}

	private static void loadBootData() {
		try {
			// Opens "/1", builds font 0 from record 0, then closes the stream before building the
			// glyph tables. Any failure is ignored and can leave sprites2[0] null.
			sprites2 = new Sprite[1];
			loadResource("/1");

			sprites2[0] = loadSprite(0, true, true, 0);

			closeStream();

			initSpriteTables(sprites2[0]);
			toUpperCase(sprites2[0].charWidths);
			sprites2[0].prepare();

			sprites2[0].glyphCount = -1;
			// Adds 2 pixels of line spacing.
			sprites2[0].lineHeight += 2;
		} catch (Exception ignored) {
			;
		}

	}

	// Codes up to 255 map straight to a glyph index; larger codes are kept as (code, index) pairs.
	static final void initSpriteTables(Sprite font) {
		font.charWidths = new byte[255];
		byte[] table = getTile(8236);
		int length = table.length;
		int pairCount = 0;

		// The first pass only counts codes above 255, so glyphPairs can be sized exactly before
		// the second pass fills it.
		for (int pos = 0; pos < length; pos = Sprite.nextEntry(table, pos)) {
			if (Sprite.readEntry(table, pos) > 255) {
				++pairCount;
			}
		}

		font.glyphPairs = new int[pairCount * 2];
		int pos = 0;
		int pair = 0;
		// A glyph's index is the entry's position in the table. Example: entries 65, 300, 66 give
		// charWidths[65]=0, the pair (300, 1), and charWidths[66]=2.
		int glyph = 0;
		while (pos < length) {
			int code;
			if ((code = Sprite.readEntry(table, pos)) > 255) {
				font.glyphPairs[pair * 2] = code;
				font.glyphPairs[pair * 2 + 1] = glyph;
				++pair;
			} else {
				font.charWidths[code & 255] = (byte) glyph;
			}
			pos = Sprite.nextEntry(table, pos);
			++glyph;
		}

	}

	static final void toUpperCase(byte[] lcASCIIbuffer) {
		// Copies the entries for 65–89 into 97–121, so those lower-case codes share the upper-case
		// glyphs.
		byte c = 97;

		while (c < 122) {
			lcASCIIbuffer[c] = lcASCIIbuffer[-32 + c++];
		}

	}

	private static Sprite loadSprite(int id, boolean loadADpcm, boolean isFontTable, int setup) {
		try {
			Sprite m = new Sprite();
			m.load(readBytes(id), 0);
			if (loadADpcm) {
				// With debugOn, parts 0 and 2 of setup are placed once extra and the flag is then
				// cleared.
				if (debugOn) {
					m.buildCache(setup, 0, -1, -1);
					m.buildCache(setup, 2, -1, -1);

					debugOn = false;
				}

				m.buildCache(setup, 0, -1, -1);

				// Font tables keep their data; other sprites release it once the part is placed.
				if (!isFontTable)
					m.freeData();
			}

			return m;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure returns null.
			return null;
		}
	}

	public static final void markSprite(int id) {
		setSpriteFlag(id, 0);
	}

	public static final void setSpriteFlag(int id, int flag) {
		// Sets bit flag of the sprite's scriptFlags entry. The id packs the bank in its high 16 bits,
		// as in getSprite.
		scriptFlags[spriteIndex(id >> 0 & '\uffff', id >> 16 & '\uffff')] |= 1 << flag;
	}

	public static final void clearSpriteFlags() {
		for (int i = 0; i < scriptFlags.length; scriptFlags[i++] = 0) {
			;
		}

	}

	public static final void unloadUnused() {
		for (int i = 0; i < sprites.length; ++i) {
			// A sprite is freed when its placed parts differ from its wanted parts. Its placed
			// bits are cleared so a later load starts fresh.
			if (getBankCount(i) != getCacheFlags(i) && sprites[i] != null) {
				sprites[i].freeData();
				sprites[i] = null;
				clearBankFlag(i, 3840);
			}
		}
		System.gc();
	}

	public static final void loadPendingSprites() {
		int index = 0;
		for (int bank = 0; bank < groupStarts.length; ++bank) {

			boolean bankOpen;
			int end;
			if (bank < groupStarts.length - 1) {
				bankOpen = false;
				end = groupStarts[bank + 1];
			} else {
				bankOpen = false;
				end = 31;
			}

			while (index < end) {
				if (scriptFlags[index] != 0 && sprites[index] == null) {
					try {
						// A bank's resource is opened only when one of its sprites actually needs
						// loading.
						if (!bankOpen) {
							loadBank(groupFileIds[bank]);
							bankOpen = true;
						}

						// Records are numbered from the bank's start. Example: sprite 5 in bank 2,
						// which starts at 3, reads record 2.
						byte[] data = readBytes(index - groupStarts[bank]);
						sprites[index] = new Sprite();
						sprites[index].load(data, 0);
						int spriteFlags = getBankFlags(index);
						int loadedParts = getBankCount(index);
						int wantedParts = getCacheFlags(index);
						if (spriteFlags != 0 && loadedParts != wantedParts) {
							for (int part = 0; part < 4; ++part) {
								if ((wantedParts & 1 << part) != 0) {
									sprites[index].buildCache(part, 0, -1, -1);
									// Records each placed part in bits 8–11 so later calls can
									// compare placed parts with wanted ones.
									addBankFlag(index, 1 << part << 8);
								}
							}

							if ((spriteFlags & 32) != 0) {
								sprites[index].freeData();
							}
						} else if (index == spriteIndex(0, 23)) {
							sprites[index].buildCache(0, 20, 20, -1);
						}

					} catch (Exception ignored) {}
				} else if (scriptFlags[index] == 0 && sprites[index] != null) {
					sprites[index].freeData();
					sprites[index] = null;
					clearBankFlag(index, 3840);
				}

				++index;
			}

			// The stream is closed after every bank, even if none was opened; a failure there is
			// ignored.
			refreshData();
		}

	}

	public static final void loadBank(int bank) {
		String path = new String(new StringBuffer().append("/").append(bank).toString());

		try {
			loadResource(path);
		} catch (Exception ignored) {
			;
		}

	}

	public static final void refreshData() {
		try {
			closeStream();
		} catch (Exception ignored) {
			;
		}

	}

	public static final int bankIndexOf(int bank) {
		int fallback = 0;

		// A bank id missing from groupFileIds returns 0.
		for (int i = 0; i < groupFileIds.length; ++i) {
			if (groupFileIds[i] == bank) {
				return i;
			}
		}

		return fallback;
	}

	public static final int spriteIndex(int id, int bank) {
		return id + groupStarts[bankIndexOf(bank)];
	}

	public static final int getBankFlags(int index) {
		// Indexes past the table report no flags.
		if (index >= glyphOffsets.length) {
			return 0;
		} else {
			return glyphOffsets[index];
		}
	}

	public static final void addBankFlag(int index, int flag) {
		glyphOffsets[index] |= flag;
	}

	public static final int getCacheFlags(int index) {
		int spriteFlags;
		// Example: a 0x30 sprite marked by markSprite has scriptFlags 1, so part 0 is wanted and
		// released after placing.
		return ((spriteFlags = getBankFlags(index)) & 16) != 0 ? scriptFlags[index] & 15 : glyphOffsets[index] & 15;
	}

	public static final int getBankCount(int index) {
		// Placed-part mask from bits 8–11.
		return glyphOffsets[index] >> 8 & 15;
	}

	public static final void clearBankFlag(int index, int flag) {
		glyphOffsets[index] &= ~flag;
	}

	private static void updateSheet(int level) {
		// Slot 0 is used while lastKeyMask is set, slot 4 otherwise, and both are loaded at the
		// current frameTick.
		int rank = lastKeyMask != -1 ? 0 : 4;
		tileMap[rank] = readFrames(rank, frameTick);
	}

	public static final void loadSheets() {
		// The five slots are allocated on first use; this call fills slots 1 to 3.
		if (tileMap == null) {
			tileMap = new byte[5][][];
		}

		for (int sheet = 1; sheet <= 3; ++sheet) {
			tileMap[sheet] = readFrames(sheet, frameTick);
		}

	}
}
