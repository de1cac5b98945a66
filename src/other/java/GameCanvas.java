/*
 * Keeps the game's shared state in static fields and draws a scrolling tile background through an
 * off-screen image that wraps in both directions. ensureScreenBuffer creates that image and its
 * Graphics. repaintRegion turns a pixel scroll position into a range of 16-pixel cells and has
 * drawTileMap draw only the cells that newly came into view, with drawFrame painting each tile.
 * drawScrolled then copies the wrapped image to the screen in up to four pieces. fadeCounter, read
 * through getState, records whether the image still matches the cell range stored in cursorX,
 * cursorY, clipRight and clipBottom.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends Canvas implements Runnable {
    static GloftPOPC midlet;
    static GameCanvas instance;
    private static Sprite[] spriteBank;
    private static Resource commonResource;
    public static Sprite[] loadedSprites = new Sprite[31];
    private static Sprite hudSprite;
    private static Sprite fontSprite;
    private static Sprite menuSprite;
    private static Sprite iconSprite;
    private static Sprite cursorSprite;
    private static Sprite panelSprite;
    private static Sprite arrowSprite;
    private static Sprite effectSprite;
    private static Resource levelResource;
    public static Layer player;
    public static Actor[] entities;
    public static int[] entitySlots = new int[4];
    public static int entityCount;
    public static int entityCapacity;
    private static int[] scratch = new int[8];
    public static int tickCount;
    static byte[][][] levelData;
    static byte[] flagBytes = new byte[64];
    static int[] flagValues = new int[64];
    static byte roomId;
    static byte sectionId;
    static byte zoneId;
    static boolean paused;
    static boolean loading;
    static int[] stats = new int[14];
    static int cameraX = 0;
    static int cameraY;
    public static int levelIndex;
    private static int levelTimer;
    public static int mode;
    public static int dialogMode;
    /**
     * Set to 2 by repaintRegion once the back buffer matches the stored cell range; any other
     * value makes the next repaintRegion redraw every visible cell.
     */
    private static int fadeCounter = 0;
    /**
     * Off-screen tile image treated as 17 columns by 18 rows of 16-pixel cells (272x288 pixels);
     * cell (x, y) is drawn at (x % 17, y % 18), so scrolling reuses the image instead of shifting
     * it.
     */
    private static Image backBuffer;
    private static Graphics backBuffer2;
    /**
     * When true, the next repaintRegion redraws the whole visible range instead of only the newly
     * exposed edges; repaintRegion clears it when it finishes.
     */
    private static boolean glyphCount;
    /**
     * cursorX and cursorY, with clipRight and clipBottom, hold the first and last map column and
     * row last drawn into the back buffer, so that repaintRegion can tell which cells are new.
     */
    private static int cursorX;
    private static int cursorY;
    private static int clipRight;
    private static int clipBottom;
    /**
     * Per-layer tile codes, either one byte per cell (indexedTiles) or one short per cell
     * (rowData); drawTileMap picks the array by checking whether colData[layer][6] is 255.
     */
    private static byte[][] indexedTiles;
    private static short[][] rowData;
    /**
     * Entry 6 of each layer's row serves two roles in drawTileMap: it picks byte or short tile
     * codes, and it is the code that drawFrame skips as an empty cell.
     */
    private static short[][] colData;
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    public static int difficulty;
    static int lastAction;
    /**
     * One tile Sprite per layer, indexed by the layer number given to drawTileMap.
     */
    private static Sprite[] tileSprites;
    static boolean levelUnlocked = false;
    static int[] layerOrder;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int shakeX;
    private static int shakeY;
    public static int focusX;
    private static int focusOffsetX;
    public static int focusY;
    private static int focusOffsetY;
    private static Resource hudResource;
    private static Resource menuResource;
    private static Resource fontResource;
    static int bloodMode = 0;
    static int animPhase2 = 0;
    static int alphaLimit = 128;
    static int alphaTarget = 128;
    static int fadeTimer = 0;
    static int keyState = 0;
    static boolean active = false;
    static int[] keyBuffer;
    static int keyBufferLength = 0;
    static boolean keyRepeat = false;
    static Sprite overlaySprite = null;
    static int overlayFrame = 0;
    static Resource[] resources;
    static int resourceCount;
    static byte[] resourceFlags;
    public static int[] palette;
    public static int viewportX;
    public static int viewportY;
    public static int viewportHeight;
    private static int[][] animFrames = (int[][]) null;
    private static int[][] cellStats = (int[][]) null;
    private static int[][][] animSequences = (int[][][]) null;
    private static int[] cellCursor = null;
    private static int[] cellSlot = null;
    private static int animFrame;
    static int[][] actorSlots;
    static byte[][] stepTable = {{1, 4, 1, 4}, {1, 16, 1, 16}};
    static short[][] stepOffsets = new short[2][2];
    private static final int[] shakeOffsets = {0, -2, 2, -3, 3, -3, 3};
    public static Actor focusActor;
    private static int trackingMode;
    private static int trackingTimer;
    private static int trackingSpeed;
    public static int targetX;
    public static int targetY;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    /**
     * 120 and 134 are half of the 240x268 view that repaintRegion and drawScrolled work with.
     */
    private static int[] centerPoints = {120, 134, 120, 134};
    private static int centerIndex;
    static short[] itemIcons;
    private static int iconCount = 0;
    private static int[] iconPositions;
    private static int iconX;
    private static int iconY;
    public static byte fadeLevel2 = 0;
    private static short[] textOffsets;
    private static short[] textLengths;
    private static byte[] textBytes;
    private static short[] stringIds;
    private static long[] timestamps;
    private static short[][] textTables;
    private static byte[] charWidths;
    static int screenWidth = 480;
    static int screenHeight = 402;
    private static short[] menuItems;
    private static short[] menuValues;
    private static int menuIndex;
    static int[] entrySizes = {0, 3, 4};
    static byte menuState = 0;
    static byte[] optionFlags;
    static short[] optionLabels;
    static short[] optionValues;
    static short[] optionLimits;
    static int[] optionColors;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static long startTime;
    static long lastTime;
    private static int frameDelay = 0;
    static int frameRate;
    static int selectedIndex = -1;
    static int scrollOffset;
    static int scrollLimit;
    static boolean interrupted;
    private static int pendingState = -1;
    private static int previousState = -1;
    private static byte[] saveData;
    public static int saveSlot = 0;
    private static int[] touchX = new int[8];
    private static int[] touchY = new int[8];
    private static int[] touchState = new int[8];
    private static int touchIndex = -1;
    static int loadingStep = -1;
    static int counter;
    static Graphics graphics;
    private static int paintCount;
    private static boolean needsRepaint = true;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barValue;
    private static int barMax;
    private static int barColor;
    private static int barTimer;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textScroll;
    private static int textLine;
    private static int textLineCount;
    private static boolean textVisible;
    private static boolean textFinished;
    private static boolean textWaiting;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupType;
    private static short[] popupText;
    private static int popupId = -1;
    private static int itemX;
    private static int itemY;
    private static int itemFrame;
    private static int itemTimer;
    private static int itemType;
    private static int itemCount;
    private static int itemSelected;
    private static int itemScroll;
    private static int itemMax;
    private static byte[] particleTypes = new byte[20];
    private static byte[] particleTimers = new byte[20];
    private static short[] particleData = new short[20];
    private static Resource effectResource;
    private static int busyFlag = 0;
    private static boolean effectsActive;
    public static boolean showHud = true;
    private static boolean hudDirty;
    public static boolean musicEnabled = true;
    private static byte[] inputMap;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuCursor;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTimer;
    static int transitionType;
    private static int transitionTimer;
    private static boolean transitionActive;
    private static int transitionTarget;
    private static int pausedTime = 0;
    private static int pauseCounter = 0;
    public static boolean gamePaused;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int softKeyTimer;
    private static int[] softKeyLabels = new int[2];
    private static boolean softKeysVisible = false;
    public static boolean demoMode = false;
    static byte[] spriteStates = new byte[31];
    static int[] spriteFlags = {48, 48, 0, 48, 48, 48, 48, 0, 0, 0, 0, 48, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 0, 0, 0,
            0, 0, 48, 48, 0};
    private static Actor bossActor;
    public static Layer backgroundLayer;
    public static byte[][][] mapData;
    public static short[] mapWidths;
    public static short[] mapHeights;
    public static int[][] mapLinks;
    public static boolean mapLoaded;
    public static boolean mapChanged;
    public static int[][] triggers;
    public static int activeTrigger = -1;
    static final byte[] actionLengths = {6, 1, 0, 4, 6, 6, 0, 8, 4, 4, 6, 2, 2, 2, 4, 0, 0, 4, 0, 1, 3, 3, 0, 0, 0, 2, 2, 2, 0, 0,
            4, 4, 0, 2, 0, 2, 2, 0, 2, 1, 2, 6, 6, 0, 0, 2, 8, 0, 0, 0, 6, 0, 4, 4, 0};
    private static short[] soundIds;
    private static short[] soundPriorities;
    private static int currentSound = -1;
    private static boolean hidePanel = false;
    private static int blinkPeriod = 10;
    private static int blinkTimer;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short chunkCount;
    private static int[] chunkOffsets;
    private static short chunkIndex;
    private static short[] chunkSizes;
    private static int readPosition;
    private static byte[] readBuffer = new byte[256];
    static byte[] packData;
    // sine of 0..90 degrees in one-degree steps, scaled so that 1.0 is 16384
    static int[] sineTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516,
            4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162,
            9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551,
            12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849,
            14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135,
            16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    private static int rotationAngle;
    private static int rotationX;
    private static int rotationY;
    private static int scaleX;
    private static int scaleY;
    private static int pivotX;
    private static int pivotY;
    private static int[][] speedTable = {{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
    static int soundVolume;
    private static int soundState = 0;
    private static int queuedSound = -1;
    static byte[] soundMagic = {77, 82, 35, 73};
    static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
    static boolean soundLoaded;
    static int soundCount;
    private static int[] keyMappings = {268428041, 268428042, 268427537, 268427536, 268427794, 268427539, 268427539, 268427532,
            268427533, 536862727, 268427275, 268427279, 268427267, 268427264, 268427278, 536875013, 268427522,
            268427521, 268427268, 268427272, -1, -1};
    static int lastKeyCode = -1;
    private static byte[][] soundData;
    private static Player mediaPlayer;
    static int playingSound = -1;
    static int pendingSound = -1;
    static int loopCount;
    private static int lastSound = -1;
    static int[] soundQueue = new int[4];
    public static final short[][] menuLayouts = {{12288}, {12290}, {12291}, {12297}, {12298}, {12292}, {8235}, {12295},
            {12296}, {12293}, {12294}, {12299}, {12300}, {0}, {1}, {2}, {12306}, {12303}, {16397}, {12305}, {16398},
            {3}};
    private static short[][] dialogLayouts = {{0, 0, 120, 239, 60, 232, 40, 3, 4099}, {0, 0, 120, 265, -1, 224, -1, 1, 4113},
            {0, 0, 120, 90, -1, 224, 180, 99, 4099}, {0, 0, 120, 239, 60, 232, 40, 3, 4113},
            {0, 0, 120, 259, -1, 232, 50, 3, 4099}, {0, 0, 120, 239, 60, 232, 40, 3, 4113}};
    public static final int[][] screenRects = {{0, 0, 240, 300, 0}, {0, 16, 240, 33, 0}, {0, 234, 240, 50, 0},
            {0, 49, 240, 2, 16766976}, {0, 232, 240, 2, 16766976}};
    static final short[] scoreValues = {1200, 336, 240, 48};
    static final short[] bonusValues = {576, 168, 24, 816};
    static short[][] timeRanges = {{256, 768}};
    static final short[][] jumpRanges = {{12, 35}, {10, 30}, {18, 45}};
    static final short[][] fallRanges = {{-10, 30}, {-10, 30}, {-10, 30}};
    static final short[] counterDefaults = {0, 1, 0, 0, 3, 13, 0, 1, 0, 1200, 0, 1, 0, 100, 0, 1};
    static final int[] menuSteps = {0, 2, 3};
    static final int[] menuTargets = {23, 24, 0};
    static final int[] keyMasks = {12582912, 1024, 32, 2, 2129920};
    static final int[] keyGroups = {16388, 33024, 4112, 8256, 65568};
    static final short[] mainMenu;
    static short[] pauseMenu;
    static short[] optionsMenu;
    static short[] levelMenu;
    static short[] chapterMenu;
    static short[] saveMenu;
    static short[] confirmMenu;
    static short[] levelNames;
    static short[] levelDescriptions;
    static short[] levelTitles;
    static short[] yesNoMenu;
    static short[] backLabels;
    static short[] soundLabels;
    static short[] vibrationLabels;
    static short[] languageLabels;
    static short[] difficultyLabels;
    static short[] continueLabels;
    static final short[] chapterNames;
    static final byte[] chapterLives;
    static final byte[] chapterFlags;
    static final byte[] chapterThemes;
    static final short[] chapterTimes;
    static final int[] trophyIds;
    static final int[] trophyLabels;

    static {
        (new short[1])[0] = 8227;
        mainMenu = new short[]{4};
        pauseMenu = new short[]{4098, 4097, 4099, 4106, 4125, 4100, 4101, 4102, 4103};
        optionsMenu = new short[]{8193, 8194, 4100, 4101, 4096, 4103};
        levelMenu = new short[]{4169, 4170, 4171, 4172, 4173, 4174, 4175};
        chapterMenu = new short[]{4176, 4177, 4178, 4179, 4180, 4181, 4182, 4183, 4184, 4185, 4186, 4187, 4189, 4190};
        saveMenu = new short[]{4169, 4170, 4171, 4172, 4173, 4174, 4175};
        confirmMenu = new short[]{8203, -1, 8224, 8201, -2, 8224, 8202, -3, 8224, 4193};
        levelNames = new short[]{4196, 4199, 4202, 4205, 4208, 4211, 4214, 4217, 4220, 4223, 4226, 4229};
        levelDescriptions = new short[]{4198, 4201, 4204, 4207, 4210, 4213, 4216, 4219, 4222, 4225, 4228, 4231};
        levelTitles = new short[]{4197, 4200, 4203, 4206, 4209, 4212, 4215, 4218, 4221, 4224, 4227, 4230};
        yesNoMenu = new short[]{8207, 8210};
        backLabels = new short[]{8224, 8224};
        soundLabels = new short[]{8218, 8217};
        vibrationLabels = new short[]{8216, 8198};
        languageLabels = new short[]{8239, 8240};
        difficultyLabels = new short[]{4110, 4111, 4112, 4113};
        continueLabels = new short[]{4167, 4168};
        chapterNames = new short[]{4150, 4151, 4152, 4153, 4154, 4155, 4156, 4157, 4158, 4159, 4160, 4161, 4162, 4163, 4149};
        chapterLives = new byte[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        byte[] chapterDefaults = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        chapterFlags = new byte[]{0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1};
        chapterThemes = new byte[]{3, 3, 3, 4, 5, 6, 5, 5, 6, 6, 6, 4, 6, 6, 3};
        // Holds 60 values, four for each of the fifteen entries of the other chapter arrays such
        // as chapterNames.
        chapterTimes = new short[]{14400, 60, 0, 1, 14400, 70, 0, 1, 14400, 80, 0, 1, 14400, 90, 0, 1, 14400, 115, 0, 1, 14400,
                110, 0, 0, 14400, 120, 0, 1, 14400, 160, 0, 0, 14400, 140, 0, 1, 14400, 150, 0, 1, 14400, 150, 0, 1,
                14400, 170, 0, 0, 14400, 180, 0, 0, 14400, 190, 0, 0, 0, 0, 0, 0};
        trophyIds = new int[]{43, 4232, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        trophyLabels = new int[]{4169, 4170, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    }

    /**
     * Allocates the four-entry itemIcons array and calls setupScreen with 512 and 292 before
     * setting dialogMode to 1.
     */
    static final void init() {
        itemIcons = new short[4];
        setupScreen(512, 292);
        dialogMode = 1;
    }

    private static void setFadeCounter(int a1) {
        // getState reads this value back; repaintRegion sets it to 0 while drawing and to 2 when
        // done.
        fadeCounter = a1;
    }

    private static int getState() {
        return fadeCounter;
    }

    private static void ensureScreenBuffer(int width, int height) {
        // Each object is created only while its field is null, so repeated calls keep the first
        // size given; backBuffer2 always draws into backBuffer.
        if (backBuffer == null)
            backBuffer = Image.createImage(width, height);

        if (backBuffer2 == null)
            backBuffer2 = backBuffer.getGraphics();
    }

    private static void drawSprite(Sprite sprite, int frame, int x, int y) {
        // Resets the clip to the 272x300 area first, because repaintRegion and drawTileMap leave
        // the shared back-buffer Graphics clipped to earlier regions.
        backBuffer2.setClip(0, 0, 272, 300);
        sprite.paintFrame(backBuffer2, frame, x, y, 0, 0, 0);
    }

    private static void drawScreenBuffer(Graphics graphics, int x, int y) {
        // With levelUnlocked set, the buffer is drawn through drawRegion with transform 1 (the
        // MIDP constant TRANS_MIRROR_ROT180, a vertical flip) and y negated; otherwise it is drawn
        // as is. Anchor 20 is TOP | LEFT in both cases.
        if (levelUnlocked) {
            graphics.drawRegion(backBuffer, 0, 0, 272, 300, 1, x, -y, 20);
            return;
        }
        graphics.drawImage(backBuffer, x, y, 20);
    }

    // redraws into the back buffer only the tile rows and columns that scrolled into view
    private static void repaintRegion(int firstLayer, int lastLayer, int px, int py) {
        // A state other than 2 means the buffer contents are stale, so the whole range is redrawn.
        // The clip is reset because drawTileMap relies on the caller's clip.
        if (getState() != 2) {
            glyphCount = true;
            setClipRegion(graphics, false);
            backBuffer2.setClip(0, 0, 272, 300);
        }

        // Held at 0 while drawing, so if drawing stops early the state is not 2 and the next call
        // redraws everything.
        setFadeCounter(0);
        int cellX;
        // The view is 240 pixels wide, so the last visible column is (px + 239) / 16. For example,
        // px = 40 gives cells 2 to 17, sixteen columns, which fit in the 17 columns of the buffer
        // without overlap.
        int startX = cellX = px / 16;
        int spanX;
        int endX = spanX = (px + 240 - 1) / 16;
        int cellY = py / 16;
        // The view is 268 pixels high, so it spans up to 18 rows. For example, py = 15 gives rows
        // 0 to 17, exactly the 18 rows (288 pixels) of the buffer.
        int spanY = (py + 268 - 1) / 16;

        // If the new range does not overlap the stored one at all, no old cell can be reused and a
        // full redraw is forced; the same test follows for rows.
        if (spanX < cursorX || cellX > clipRight)
            glyphCount = true;

        if (spanY < cursorY || cellY > clipBottom)
            glyphCount = true;

        // Layers are drawn in ascending order into the same buffer, so later layers paint over
        // earlier ones.
        for (int layer = firstLayer; layer <= lastLayer; ++layer) {
            if (glyphCount)
                drawTileMap(backBuffer2, layer, cellX, cellY, spanX, spanY);
            else {
                // Only one side per axis can be new, because the width of the range stays the
                // same. The columns pass draws the new columns at full height, then narrows startX
                // or endX to the old columns so the rows pass does not redraw the corner cells
                // twice.
                if (cellX != cursorX || spanX != clipRight) {
                    if (cellX < cursorX) {
                        startX = cursorX;
                        drawTileMap(backBuffer2, layer, cellX, cellY, cursorX - 1, spanY);
                    } else if (spanX > clipRight) {
                        // For example, with the old range 1 to 16 and the new range 2 to 17, only
                        // column 17 is drawn here, and endX becomes 16 for the rows pass.
                        endX = clipRight;
                        drawTileMap(backBuffer2, layer, clipRight + 1, cellY, spanX, spanY);
                    }
                }

                // New rows are drawn only across startX to endX, the columns the columns pass left
                // untouched.
                if (cellY != cursorY || spanY != clipBottom) {
                    if (cellY < cursorY)
                        drawTileMap(backBuffer2, layer, startX, cellY, endX, cursorY - 1);
                    else if (spanY > clipBottom)
                        drawTileMap(backBuffer2, layer, startX, clipBottom + 1, endX, spanY);
                }
            }
        }

        // Records the range now held in the buffer, and the state 2, for the next call to compare
        // against.
        glyphCount = false;
        cursorX = cellX;
        cursorY = cellY;
        clipRight = spanX;
        clipBottom = spanY;
        setFadeCounter(2);
    }

    // copies the wrapping 272x288 back buffer to the screen in up to four pieces
    private static void drawScrolled(int x, int y) {
        // When hidePanel is set and busyFlag is 0, the view is filled black on every counter value
        // whose remainder mod 2 is below 1 (every even value), so the view blinks. Otherwise the
        // buffer is copied out.
        if (hidePanel && busyFlag == 0 && counter % 2 < 1) {
            setClipRegion(graphics, false);
            graphics.setColor(0);
            graphics.fillRect(0, 16, 240, 268);
        } else {
            // originX and originY are where the view's top-left falls in the 272x288 wrapped
            // buffer, and mirrorX and mirrorY are where its far edge falls. If the far edge is at
            // or before the origin, the view crosses the buffer's wrap line on that axis and must
            // be split.
            int originX = x % 272;
            int originY = y % 288;
            int mirrorX = (x + 240) % 272;
            int mirrorY = (y + 268) % 288;
            if (mirrorX > originX) {
                if (mirrorY > originY) {
                    // No wrap on either axis: a single 240x268 copy to screen row 16.
                    drawClipped(originX, originY, 240, 268, 0, 16);
                } else {
                    // Wrap on the vertical axis only. For example, y = 100 gives originY 100 and
                    // mirrorY 80, so buffer rows 100 to 287 (188 rows) go to screen row 16, and
                    // rows 0 to 79 go to screen row 204 (284 - 80).
                    drawClipped(originX, originY, 240, 268 - mirrorY, 0, 16);
                    drawClipped(originX, 0, 240, mirrorY, 0, 284 - mirrorY);
                }
            } else if (mirrorY > originY) {
                // Wrap on the horizontal axis only. For example, x = 260 gives originX 260 and
                // mirrorX 228, so buffer columns 260 to 271 fill screen columns 0 to 11, and
                // buffer columns 0 to 227 fill from screen column 12.
                drawClipped(originX, originY, 240 - mirrorX, 268, 0, 16);
                drawClipped(0, originY, mirrorX, 268, 240 - mirrorX, 16);
            } else {
                // Wrap on both axes: the four corners of the buffer each go to one quadrant of the
                // view.
                drawClipped(originX, originY, 240 - mirrorX, 268 - mirrorY, 0, 16);
                drawClipped(originX, 0, 240 - mirrorX, mirrorY, 0, 284 - mirrorY);
                drawClipped(0, originY, mirrorX, 268 - mirrorY, 240 - mirrorX, 16);
                drawClipped(0, 0, mirrorX, mirrorY, 240 - mirrorX, 284 - mirrorY);
            }

        }
    }

    private static void drawClipped(int x, int y, int w, int h, int srcX, int srcY) {
        // Draws the whole buffer offset so that buffer pixel (x, y) lands on screen at (srcX,
        // srcY); only the clip set through setClipRegion limits what shows.
        setClipRegion(graphics, false);
        drawScreenBuffer(graphics, srcX - x, srcY - y);
    }

    private static void drawFrame(Graphics graphics, Sprite sprite, int posX, int posY, int frameWord, int frameLimit) {
        int zero = 0;
        int j = posY;

        int i;
        // A frameWord equal to frameLimit marks an empty cell, and nothing is drawn for it.
        if (frameWord != frameLimit) {
            // Bits 1 to 16 hold the frame or module index; bit 0 is passed on as paint flag 1.
            i = frameWord >> 1 & '\uffff';
            int cell = posX;
            int flags = 0;

            if (sprite.frames == null) {
                if ((frameWord & 1) != 0) {
                    flags = 1;
                }

                // levelUnlocked adds paint flag 2 to every tile, matching the vertical flip that
                // drawScreenBuffer applies.
                if (levelUnlocked) {
                    flags |= 2;
                }

                sprite.paintModule(graphics, i, cell, j, flags);
            } else {
                // For sprites with frames, bit 0 also moves the tile 16 pixels right, so the
                // painted frame still covers the same 16-pixel cell.
                if ((frameWord & 1) != 0) {
                    flags = 1;
                    cell += 16;
                }

                if (levelUnlocked) {
                    flags |= 2;
                }

                sprite.paintFrame(graphics, i, cell, j, flags, 0, 0);
            }

        }
    }

    // draws the tiles of one layer between the given cells; the map wraps when the range leaves it
    static final void drawTileMap(Graphics graphics, int layer, int startX, int startY, int endX, int endY) {
        // The first tile info value serves as the length of a map row in the tile index, and the
        // second as the number of rows.
        Sprite tileMap = tileSprites[layer];
        int mapWidth = getTileInfo(layer, 0);
        int mapHeight = getTileInfo(layer, 1);
        // If the range reaches the map's last column or row, each tile's index is recomputed
        // modulo the map size, so the map repeats. Otherwise one running index is stepped along
        // the rows.
        int wrap = endX < mapWidth && endY < mapHeight ? 0 : 1;
        int index = startX + startY * mapWidth;
        // After a row, index has advanced endX - startX + 1 places, and adding stride - 1 lands on
        // startX of the next row. For example, with a map width of 40 and columns 2 to 17, index
        // moves 16 places and then 24 more, for a total of 40.
        int stride = mapWidth - (endX - startX);

        for (int y = startY; y <= endY; ++y) {
            // Cells map into the 17x18 cell back buffer by modulo, so a map cell always lands on
            // the same buffer cell; drawScrolled relies on this.
            int tileY = y % 18;

            for (int x = startX; x <= endX; ++x) {
                int tileX = x % 17;
                if (wrap != 0) {
                    index = x % mapWidth + y % mapHeight * mapWidth;
                }

                // Byte codes are masked with 0xff and short codes with 0xffff, so the codes stay
                // unsigned. The empty-cell code comes from colData[layer][6], so with byte tiles
                // the value 255 is never drawn.
                drawFrame(graphics, tileMap, tileX * 16, tileY * 16,
                        colData[layer][6] == 255 ? indexedTiles[layer][index] & 0xff : rowData[layer][index] & 0xffff,
                        colData[layer][6] & 0xffff);
                Object tileRef = null;
                index++;
            }

            index += stride - 1;
        }

    }
}
