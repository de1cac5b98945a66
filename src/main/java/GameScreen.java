/*
 * Holds the game's shared static state and draws scrolling tile-map layers through an off-screen
 * buffer that wraps at its edges. loadTileHeader decodes each layer's header and tile indices into
 * tileHeaders and tileData8 or tileData16. refreshRegion then paints only the tile strips that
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

final class GameScreen extends Canvas implements Runnable {
	static GloftPOPC midlet;
	static GameScreen instance;
	private static Sprite[] sprites2;
	private static Dialog dialog;
	public static Sprite[] sprites = new Sprite[32];
	private static Sprite background2;
	private static Sprite cursorSprite;
	private static Sprite bottomPanel;
	private static Sprite bgSprite;
	private static Sprite activeMenu;
	private static Sprite borderSprite;
	private static Sprite highlightSprite;
	private static Sprite bubbleSprite;
	private static Dialog currentMenu;
	public static Player2 hero;
	public static Actor[] actors;
	public static int[] slotIds = new int[4];
	public static int lastTick;
	public static int actorCount;
	private static int[] slotValues = new int[8];
	public static int focusState;
	static byte[][][] mapLayers;
	static byte[] cmdCodes = new byte[64];
	static int[] tileFlags = new int[64];
	static byte eventCount;
	static byte cmdIndex;
	static byte eventFlags;
	static boolean editMode;
	static boolean vibrationEnabled;
	static int[] stats = new int[14];
	static int soundVolume = 0;
	static int langId;
	public static int currentState;
	private static int frameTick;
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
	/**
	 * When true, refreshRegion repaints the whole visible tile range of every layer rather than
	 * only the new strips. refreshRegion sets it itself when the view jumped or lastTarget was not
	 * 2, and clears it once the repaint is done.
	 */
	private static boolean dirty;
	// tile bounds currently held in the back buffer
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int clipBottom;
	/**
	 * Per-layer tile indices, stored row by row, one entry per cell. This array is used when the
	 * layer's header field 6 equals 255; tileData16 holds the indices otherwise.
	 */
	private static byte[][] tileData8;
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
	private static Dialog menuDialog;
	private static Dialog infoDialog;
	private static Dialog textDialog;
	static int originX = 0;
	static int originY = 0;
	static int scaleX = 128;
	static int scaleY = 128;
	static int shiftX = 0;
	static int shiftY = 0;
	static boolean transitionActive = false;
	static int[] rectBuffer;
	static int fadeCounter = 0;
	static boolean fadeActive = false;
	static Sprite activeSprite = null;
	static int activeSpriteFrame = 0;
	static Dialog[] dialogs;
	static int dialogCount;
	static byte[] entityData;
	public static int[] buttonStates;
	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;
	private static int[][] entityBounds = (int[][]) null;
	private static int[][] fillRects = (int[][]) null;
	private static int[][][] layerGrid = (int[][][]) null;
	private static int[] savedXs = null;
	private static int[] savedYs = null;
	private static int[] itemCounts2;
	private static int animSpeed;
	private static int lastClicked = -1;
	private static int bonusCounter;
	private static int coins;
	private static int colorValue;
	private static int spawnCooldown;
	static int[][] keyMap;
	static byte[][] directionMasks = {{1, 4, 1, 4}, {1, 16, 1, 16}};
	static short[][] anchorPoints = new short[2][2];
	private static final int[] shakeOffsets = {0, -2, 2, -3, 3, -3, 3};
	public static Actor cameraTarget;
	private static int targetValue;
	private static int desiredX;
	private static int desiredY;
	public static int viewX;
	public static int viewY;
	private static int scratchA;
	private static int scratchB;
	private static int scratchC;
	private static int cameraTargetY;
	private static int[] buttonY = {120, 132, 120, 132};
	private static int animOffset;
	static short[] tileData;
	private static int lastRegion = 0;
	private static int[] rowOffsets;
	private static int cellWidth;
	private static int cellHeight;
	public static byte controlMode = 0;
	private static short[] glyphX;
	private static short[] glyphY;
	private static byte[] compressedData;
	private static short[] cellAnim;
	private static long[] timestamps;
	private static short[][] frameTable;
	private static byte[] actorSlots;
	static int canvasWidth = 480;
	static int canvasHeight = 397;
	private static short[] cellMask;
	private static short[] cellState;
	private static int linkCount;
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
	private static int lastTextId = -1;
	private static int lastKeyMask = -1;
	private static byte[] recordBuffer;
	private static int[] keyHistoryA = new int[8];
	private static int[] keyHistoryB = new int[8];
	private static int[] keyHistoryC = new int[8];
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
	private static int cursorX;
	private static int camX;
	private static int camY;
	private static int cursorHeight;
	private static int cursorY;
	private static boolean hasPanel;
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
	private static int choiceIndex;
	private static int animAlpha;
	private static int maxAlpha;
	private static int choiceTarget;
	private static byte[] lineFlags = new byte[20];
	private static byte[] lineWidths = new byte[20];
	private static short[] itemCounts = new short[20];
	private static Dialog currentPanel;
	private static int busy = 0;
	private static boolean needsRedraw;
	private static boolean panelDirty;
	public static boolean enabled = true;
	private static byte[] scriptLine;
	private static int lastPageFlag;
	private static int scriptId;
	private static int pauseFrames;
	private static int pauseLength;
	private static int actionCount;
	private static int lastRow;
	private static int lastCol;
	private static int blinkTimer;
	static int scriptCursor;
	private static int phase;
	private static boolean commandPending;
	private static int cacheSlot;
	private static int fadeLevel = 0;
	private static int cheatPosition = 0;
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
	public static Player2 activeAnimation;
	public static byte[][][] scriptData;
	public static short[] scriptTimers;
	public static short[] scriptValues;
	public static int[][] scriptOffsets;
	public static boolean needsRedraw2;
	public static boolean dirty2;
	public static int[][] scriptTargets;
	public static int lastRequest = -1;
	static final byte[] opcodeLengths = {6, 1, 0, 4, 6, 6, 0, 8, 4, 4, 6, 2, 2, 2, 4, 0, 0, 4, 0, 1, 3, 3, 0, 0, 0, 2, 2, 2, 0,
			0, 4, 4, 0, 2, 0, 2, 2, 0, 2, 1, 2, 6, 6, 0, 0, 2, 8, 0, 0, 0, 6, 0, 4, 4, 0};
	private static short[] fontExtra;
	private static short[] bgTiles;
	private static int pendingAnim = -1;
	private static boolean flashScreen = false;
	private static int charsPerFrame = 10;
	private static int fontHeight;
	private static String currentText;
	private static InputStream resourceStream;
	private static int streamPos;
	private static short chunkCount;
	private static int[] chunkOffsets;
	private static short indexCount;
	private static short[] indexTable;
	private static int currentChunk;
	private static byte[] resourceLoadedMask = new byte[256];
	static byte[] huffLengths;
	static int[] accumTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
			4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162,
			9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551,
			12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849,
			14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135,
			16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
	private static int stepCounter;
	public static long pressTime = -1L;
	public static long releaseTime = -1L;
	private static int keysDown;
	private static int keysHeldMask;
	private static int keysPressedMask;
	private static int pressStreak;
	private static int keysReleasedMask;
	private static int holdFrames;
	private static int[][] cheatSequences = {{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
	static int cheatMatched;
	private static int cheatStep = 0;
	private static int cheatIndex = -1;
	static byte[] soundTypeCodes = {77, 82, 35, 73};
	static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
	static boolean soundEnabled;
	static int soundChannel;
	private static int[] soundTable = {268428041, 268428042, 268427538, 268427537, 268427795, 268427540, 268427541, 268427532,
			268427533, 536862727, 268427275, 268427280, 268427267, 268427264, 268427279, 536870917, 268427522,
			268427521, 268427268, 268427272, 268428046, -1, -1};
	static int playingSound = -1;
	private static Player[] players;
	static int currentSound = -1;
	static int currentPriority = -1;
	static int soundLoop;
	private static int queuedSound = -1;
	static int[] softKeyArea = new int[4];
	public static final short[][] softKeyCodes = {{12288}, {12290}, {12291}, {12297}, {12298}, {12292}, {8235}, {12295},
			{12296}, {12293}, {12294}, {12299}, {12300}, {0}, {1}, {2}, {12306}, {12303}, {16397}, {12305}, {16398},
			{3}};
	private static short[][] layoutTable = {{0, 0, 120, 236, 60, 232, 40, 3, 4099}, {0, 0, 120, 262, -1, 224, -1, 1, 4113},
			{0, 0, 120, 88, -1, 224, 177, 99, 4099}, {0, 0, 120, 236, 60, 232, 40, 3, 4113},
			{0, 0, 120, 257, -1, 232, 49, 3, 4099}, {0, 0, 120, 236, 60, 232, 40, 3, 4113}};
	public static final int[][] menuLayouts = {{0, 0, 240, 297, 0}, {0, 16, 240, 33, 0}, {0, 232, 240, 49, 0},
			{0, 49, 240, 2, 16766976}, {0, 230, 240, 2, 16766976}};
	static final short[] barX = {360, 168, 120, 24};
	static final short[] barY = {576, 168, 24, 816};
	static short[][] pageCoords = {{256, 768}};
	static final short[][] offsetTable = {{12, 35}, {10, 30}, {18, 45}};
	static final short[][] offsetTable2 = {{-10, 30}, {-10, 30}, {-10, 30}};
	static final short[] statRanges = {0, 1, 0, 0, 3, 13, 0, 1, 0, 240, 0, 1, 0, 100, 0, 1};
	static final int[] groupStarts = {0, 2, 3};
	static final int[] groupFileIds = {23, 24, 0};
	static final int[] cellFlags = {12582912, 1024, 32, 2, 2129920};
	static final int[] groupTypeBits = {16388, 33024, 4112, 8256, 65568};
	static final short[] levelData;
	static short[] moveTable;
	static short[] attackTable;
	static short[] animFrames;
	static short[] idleFrames;
	static short[] defenseTable;
	static short[] helpMenu;
	static short[] musicTable;
	static short[] arrowFrames;
	static short[] doubleArrowFrames;
	static short[] prefixCodes;
	static short[] pauseCommands;
	static short[] saveMenu;
	static short[] loadMenu;
	static short[] exitMenu;
	static short[] levelMenu;
	static short[] resultMenu;
	static final short[] charWidths;
	static final byte[] fontWidths;
	static final byte[] layerModes;
	static final byte[] layerCounts;
	static final short[] levelTimers;
	static final int[] extraTextIds;
	static final int[] extraMenuIds;

	static {
		(new short[1])[0] = 8227;
		levelData = new short[]{4};
		moveTable = new short[]{4098, 4097, 4099, 4106, 4125, 4100, 4101, 4102, 4103};
		attackTable = new short[]{8193, 8194, 4100, 4101, 4096, 4103};
		animFrames = new short[]{4169, 4170, 4171, 4172, 4173, 4174, 4175};
		idleFrames = new short[]{4176, 4177, 4178, 4179, 4180, 4181, 4182, 4183, 4184, 4185, 4186, 4187, 4189, 4190};
		defenseTable = new short[]{4169, 4170, 4171, 4172, 4173, 4174, 4175};
		helpMenu = new short[]{8203, -1, 8224, 8201, -2, 8224, 8202, -3, 8224, 4193};
		musicTable = new short[]{4196, 4199, 4202, 4205, 4208, 4211, 4214, 4217, 4220, 4223, 4226, 4229};
		arrowFrames = new short[]{4198, 4201, 4204, 4207, 4210, 4213, 4216, 4219, 4222, 4225, 4228, 4231};
		doubleArrowFrames = new short[]{4197, 4200, 4203, 4206, 4209, 4212, 4215, 4218, 4221, 4224, 4227, 4230};
		prefixCodes = new short[]{8207, 8210};
		pauseCommands = new short[]{8224, 8224};
		saveMenu = new short[]{8218, 8217};
		loadMenu = new short[]{8216, 8198};
		exitMenu = new short[]{8239, 8240};
		levelMenu = new short[]{4110, 4111, 4112, 4113};
		resultMenu = new short[]{4167, 4168};
		charWidths = new short[]{4150, 4151, 4152, 4153, 4154, 4155, 4156, 4157, 4158, 4159, 4160, 4161, 4162, 4163, 4149};
		// Indexed by currentState in loadTileHeader. Each entry is the first layer index whose
		// header is registered through addLruEntry.
		fontWidths = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
		byte[] allOnes = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		layerModes = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1};
		layerCounts = new byte[]{3, 3, 3, 4, 5, 6, 5, 5, 6, 6, 6, 4, 6, 6, 3};
		// Fifteen records of four shorts each; the last record is all zero.
		levelTimers = new short[]{14400, 60, 0, 1, 14400, 70, 0, 1, 14400, 80, 0, 1, 14400, 90, 0, 1, 14400, 115, 0, 1, 14400,
				110, 0, 0, 14400, 120, 0, 1, 14400, 160, 0, 0, 14400, 140, 0, 1, 14400, 150, 0, 1, 14400, 150, 0, 1,
				14400, 170, 0, 0, 14400, 180, 0, 0, 14400, 190, 0, 0, 0, 0, 0, 0};
		extraTextIds = new int[]{43, 4232, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		extraMenuIds = new int[]{4169, 4170, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	}

	static final void initBuffers() {
		tileData = new short[4];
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
		sprite.drawFrame(bufferGraphics, x, y, flagsValue, 0, 0, 0);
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
			if (sprite.pivots == null) {
				if ((index & 1) != 0) {
					mode = 1;
				}
				// flipped adds transform bit 2 on top of the tile's own mirror bit.
				if (flipped) {
					mode |= 2;
				}
				sprite.drawFrame(graphics, frame, posX, baseOffset, mode);
				return;
			}
			// Sprites with pivots go through the seven-argument drawFrame, and a mirrored tile is
			// moved right by 16 pixels, one tile width.
			if ((index & 1) != 0) {
				mode = 1;
				posX += 16;
			}
			if (flipped) {
				mode |= 2;
			}
			sprite.drawFrame(graphics, frame, posX, baseOffset, mode, 0, 0);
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
				drawTileRow(graphics, sprite, px * 16, py * 16, tileHeaders[tileIndex][6] == 255 ? tileData8[tileIndex][pos] & 0xff : tileData16[tileIndex][pos] & 0xffff,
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
		// Every fontWidths entry is 3, so layers 0 to 2 are never registered here, and a
		// currentState outside 0 to 14 would index past the table.
		if (fontWidths[currentState] <= index) {
			addLruEntry(0, tileHeaders[index][3], index);
		}
		// For example, a 40 by 20 layer gives 800 cells, read as 800 bytes or as 1600 bytes.
		int count = tileHeaders[index][0] * tileHeaders[index][1];
		if ((tileHeaders[index][6] & 0xffff) == 255) {
			tileData8[index] = new byte[count];
			for (int i = 0; i < count; i++) {
				int value = header[offset++] & 0xff;
				tileData8[index][i] = (byte) value;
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
}
