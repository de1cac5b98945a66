/*
 * Holds the whole game state in static fields and drives level loading, world drawing and the
 * heads-up display on a MIDP Canvas. loadLevel reads one resource file per layer and hands each to
 * parseTile, which fills the layer's header row in colData and its map in indexedTiles or rowData.
 * drawFrame draws into a back buffer by swapping the shared graphics field, then draws the buffer.
 * paintWorld and drawTiles draw layers around the camera, using a per-cell bitmask in cellData
 * that markRect fills and that is cleared after each paint. updateState2 advances the HUD timers
 * and slide states in flags, fxX/fxY and cursorRow/cursorCol, and paintHud reads them to decide
 * what to clear and draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {

    /**
     * Indexed by levelIndex; parseTile registers a layer through insertEntry only when its index
     * is at least the value stored here.
     */
    static byte[] tileTable;

    // Static game-wide state
    static GloftPOPC midlet;
    static GameCanvas instance;
    private static Sprite[] fonts;
    private static Sprite currentScreen;
    private static Sprite buttonSprite;
    private static Sprite arrowFrame;
    private static Sprite badge;
    public static Actor player;
    public static int currentScene = 0;
    public static int actionTimer;
    public static int mode;
    public static int levelIndex;
    public static int dialogMode;
    /**
     * Bit mask read by paintHud: 0x20 forces both bars to be cleared, 0x2000 is set while a
     * message is up, 0x4000 (set by pause) hides the HUD, and 0x100 to 0x1000 record which items
     * were drawn on the last call.
     */
    public static int dirtyFlags;

    // Game state flags
    static boolean flashToggle;
    static int bloodMode = 0;
    /**
     * stats[6] is a countdown shown in the bottom bar divided by 24 and rounded up; at or below
     * 1440 the message is kept on screen and blinks.
     */
    static int[] stats = new int[14];

    // View/camera state
    public static int viewX;
    public static int cameraY;
    static int cameraX = 0;
    static int scrollOffset = 0;
    static int fadeLevel = 128;
    static int fadeStep = 0;
    private static int offsetX;
    private static int offsetY;
    private static int targetX;
    private static int targetY;
    private static int[] bufferInts;
    static short[][] rectBuffer = new short[2][2];

    // Rendering
    static Graphics graphics;
    /**
     * Target that drawFrame swaps into the graphics field while it draws the scene.
     */
    private static Graphics backBuffer2;
    /**
     * Nesting depth of drawFrame's drawing pass; the clip is reset only when this is zero.
     */
    private static int busyFlag = 0;

    // Tile level data
    private static byte[][] indexedTiles;
    private static short[][] rowData;
    /**
     * Eight shorts per layer: [0] width and [1] height in tiles, [3] a kind value where 2 marks
     * specialIndex, [5] a packed position read by toScreenX/toScreenY, [6] the map format (255
     * means one byte per tile), and bit 0 of [7] lets drawTiles draw the layer.
     */
    private static short[][] colData;

    private static HudElement currentPalette;
    private static HudElement infoPopup;
    private static HudElement activeEffect;

    // Various state
    public static int score;
    static int coinCount;
    public static int currentTile;
    private static byte[] layerBytes;
    private static short[] entityData;
    private static short[] entityLinks;
    private static short[] entityOrder;
    static int pendingState = -1;

    /**
     * One int per screen row of tiles, one bit per column; isVisible is called with the column as
     * the bit and the row as the index.
     */
    static int[] cellData;

    private static int itemCount;
    private static int maxS;
    private static int minS;
    private static int mapStride;
    /**
     * Set by loadLevel to the tallest layer's height in tiles divided by 18, while mapStride holds
     * the widest layer divided by 30; bufferInts gets their product. For example 60 by 36 tiles
     * gives 2, 2 and 4.
     */
    private static int bannerTimer;
    private static int fxX;
    private static int fxY;
    private static int cursorRow;
    private static int cursorCol;
    /**
     * The low byte holds one state of the top-bar slide sequence (1 idle, 2 delayed, then 4, 8,
     * 16, 32, 64); bits 8 to 19 and 20 to 31 cache the opponent's health and maximum health.
     */
    private static int flags;
    private static int flagTimer;
    /**
     * -1 means nothing is selected; any other value is the frame paintHud draws in the bottom bar.
     */
    private static int flashTimer;
    /**
     * While nonzero, paintHud flashes the lives picked by score; it is decremented on every
     * paintHud call.
     */
    private static int animFrame;
    private static boolean needsRedraw;

    static int cacheSize;
    static byte[] dataBuffer;
    static long lastTime;

    // Header: seven little-endian 16-bit values, followed by the tile map
    private static void parseTile(byte data[], int idx) {
        // The header takes the first 14 bytes and the tile map follows directly, so data must hold
        // 14 bytes plus the whole map.
        int pos = 0;
        colData[idx][0] = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
        colData[idx][1] = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
        colData[idx][2] = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
        colData[idx][3] = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
        colData[idx][4] = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
        colData[idx][5] = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);
        colData[idx][6] = (short)(data[pos++] & 255 | (data[pos++] & 255) << 8);

        // Only layers at or past the level's threshold in tileTable are added to the entry list
        // that drawEntities walks.
        if(tileTable[levelIndex] <= idx)
            insertEntry(0, colData[idx][3], idx);

        // A 20 by 15 layer gives 300 tiles, read as 300 bytes in byte format or as 600 bytes in
        // the two-byte format.
        int tileCount = colData[idx][0] * colData[idx][1];
        if((colData[idx][6] & 65535) == 255) {
            indexedTiles[idx] = new byte[tileCount];
            for(int i = 0; i < tileCount; i++)
                indexedTiles[idx][i] = (byte)(data[pos++] & 255);
        } else {
            rowData[idx] = new short[tileCount];
            for(int i = 0; i < tileCount; i++)
                rowData[idx][i] = (short)((data[pos++] & 255 | (data[pos++] & 255) << 8) & 65535);
        }
    }

    /**
     * Layers come from the consecutive files level to count inclusive, so level 10 and count 13
     * load four layers from files 10, 11, 12 and 13.
     */
    private static void loadLevel(int level, int count) throws Exception {
        maxS = 0;
        minS = 0;
        itemCount = count - level + 1;

        int lastIndex = itemCount - 1;
        rowData = new short[itemCount][];
        indexedTiles = new byte[itemCount][];
        colData = new short[itemCount][8];
        tileSprites = new Sprite[itemCount];

        // Defaults are set before parsing, but parseTile overwrites fields 0 to 6; only field 7
        // keeps its default, with bit 0 set on every layer except the last.
        for(int i = 0; i < itemCount; i++) {
            colData[i][0] = 0;
            colData[i][1] = 0;
            colData[i][2] = -1;
            colData[i][3] = -1;
            colData[i][4] = 0;
            colData[i][6] = 0;
            colData[i][5] = -1;
            colData[i][7] = (short)(i == lastIndex ? 0 : 1);

            int file = level + i;
            byte[] data = readBytes(file);
            parseTile(data, i);

            // Both values take the maximum, so maxS ends as the widest layer and minS as the
            // tallest, in tiles until they are scaled to pixels below.
            maxS = Math.max(maxS, colData[i][0]);
            minS = Math.max(minS, colData[i][1]);
        }

        mapStride = maxS / 30;
        bannerTimer = minS / 18;
        bufferInts = new int[mapStride * bannerTimer];
        maxS *= 16;
        minS *= 16;
        // The last layer's width and height are kept in animTimer and dialogMode.
        animTimer = colData[lastIndex][0];
        dialogMode = colData[lastIndex][1];
        specialIndex = -1;

        // The first layer whose kind field is 2 becomes specialIndex, which drawTiles skips; it
        // stays -1 when no layer has that kind.
        for(int i = 0; i < itemCount; i++) {
            if(colData[i][3] == 2) {
                specialIndex = i;
                break;
            }
        }
    }

    /**
     * Drops only the tile maps; colData stays, and tileSprites is freed separately by
     * releaseSprites.
     */
    private static void unloadLevel() {
        for(int i = 0; i < itemCount; i++) {
            indexedTiles[i] = null;
            rowData[i] = null;
        }
        indexedTiles = null;
        rowData = null;
        itemCount = 0;
    }

    private static int penultimateIndex() {
        return itemCount - 2;
    }

    private static int levelTotal() {
        return itemCount;
    }

    private static int lastIndex() {
        return itemCount - 1;
    }

    private static int getTileInfo(int idx, int field) {
        return colData[idx][field];
    }

    /**
     * The last two layers never get a sprite, so their tileSprites entries stay null.
     */
    private static void setSprite(int file, int idx, int clut) {
        if(idx == itemCount - 1 || idx == itemCount - 2)
            return;
        tileSprites[idx] = loadSprite(file, true, false, 0);
        tileSprites[idx].setPalette(clut);
    }

    private static void releaseSprites() {
        for(int i = 0; i < itemCount; i++) {
            if(tileSprites[i] != null) {
                tileSprites[i].free();
                tileSprites[i] = null;
            }
        }
        tileSprites = null;
    }

    static boolean levelUnlocked = false;

    static int lastIndex2 = -1;
    static int lastSelection;
    private static int frameCounter2;

    private static int animTimer;
    static int specialIndex;
    private static Sprite[] tileSprites;
    private static String label;

    /**
     * In state 3 the buffer is simply copied to the screen. Otherwise the scene is drawn into
     * backBuffer2 through the shared graphics field, the field is restored, and the method calls
     * itself, so the recursion ends only if getState then reports the 3 just set.
     */
    static final void drawFrame() {
        if(getState() == 3) {
            if(busyFlag == 0)
                graphics.setClip(0, 0, 272, 300);
            drawScreenBuffer(graphics, 0, 0);
        } else {
            setState(1);
            Graphics tmp = graphics;
            graphics = backBuffer2;
            busyFlag++;
            needsRedraw = true;
            // Sets the bit that makes paintHud clear both bars, since the whole buffer is being
            // redrawn.
            dirtyFlags |= 32;
            // The scene, HUD, badge and text box are drawn only when updateFrame2 returns false.
            if(!updateFrame2()) {
                redrawScene(false);
                paintHud(false, false);
                updateBadge();
                drawTextBox();
            }
            busyFlag--;
            graphics = tmp;
            setState(3);
            drawFrame();
        }
    }

    static final void paintWorld(boolean doCamera) {
        setClipRegion(graphics, false);

        int idx = lastIndex();
        // Clears the drawable bit on the last layer, so drawTiles skips it from now on.
        colData[idx][7] &= 0xFFFFFFFE;

        int i0 = 0;
        // The camera offset comes from layer 0's packed position.
        int packed = getTileInfo(i0, 5);
        int tx = toScreenX(packed);
        int ty = toScreenY(packed);

        int bufTop = i0;
        // With six layers bufBot is 3, and drawTiles, whose end is exclusive, then draws layers 0
        // to 2.
        int bufBot = i0 + penultimateIndex();
        bufBot--;

        if(doCamera)
            repaintRegion(bufTop, bufBot, tx, ty);
        // Turns on row clamping in drawTiles for this paint only; it is reset at the end of the
        // method.
        if(getStat(5) != 0)
            levelUnlocked = true;
        if(doCamera)
            drawScrolled(tx, ty);
        else
            drawTiles(bufTop, bufBot);
        drawEntities();

        // The player's overlay is drawn only when bit 31 of stateFlags is set and the camera path
        // is not used, and the clip is set again afterwards.
        if((player.stateFlags & 0x80000000) != 0 && !doCamera) {
            player.drawOverlay();
            setClipRegion(graphics, false);
        }
        // Visibility marks last for one paint, so rectangles must be marked again before the next
        // one.
        clearVisibility();
        levelUnlocked = false;
    }

    // Walks the circular entry list and draws each entry by its kind
    static final void drawEntities() {
        // Starts at currentTile and follows the links until it comes back to it, so at least one
        // entry is visited, and the links must form a loop or this never ends.
        int seed = currentTile;
        do {
            int type = entryKind(seed);
            int val = entryKey(seed);
            // In a do-while, continue jumps to the loop condition, so a skipped entry still moves
            // on to the next link; entries costing 11 are drawn only when flashToggle is on,
            // except those of kind 1.
            if(type != 1 && !flashToggle && entryCost(seed) == 11)
                continue;

            if(type == 0)
                drawTiles(val, val + 1);
            else if(type == 1)
                drawSpriteEntry(val);
            else if(type == 2)
                stopSprite(val);
            else if(type == 3)
                drawEntry(val);
        } while((seed = getNextLink(seed)) != currentTile);
    }

    static final void drawTiles(int start, int end) {
        setClipRegion(graphics, false);
        for(int i = start; i < end; i++) {
            int mask = (colData[i][7] & 1);
            if(mask == 0 || i == specialIndex)
                continue;
            if(colData[i][6] == 255 && indexedTiles[i] == null || colData[i][6] == 65535 && rowData[i] == null)
                continue;

            int packed = getTileInfo(i, 5);
            int sx = toScreenX(packed);
            int sy = toScreenY(packed);

            // The view is 240 by 268 pixels in 16-pixel tiles, and the end columns are inclusive.
            // With sx 40, columns 2 to 17 are drawn (16 columns); with sy 0, rows 0 to 16.
            int x0t = sx / 16;
            int y0t = sy / 16;
            int x1t = (sx + 240 - 1) / 16;
            int y1t = (sy + 268 - 1) / 16;

            int stride = getTileInfo(i, 0);
            Sprite spr = tileSprites[i];

            int index = x0t + y0t * stride;
            // Together with the -1 at the end of each row, this adds up to exactly one stride per
            // row. With stride 30 and columns 2 to 17, the inner loop adds 16 and the row step
            // adds 14.
            int indexAdvance = stride - (x1t - x0t);

            // Negative when the camera is not on a tile boundary: sy 40 gives y0t 2 and dy -8.
            int dy = y0t * 16 - sy;
            int y = y0t;
            for(int row = y0t; row <= y1t; row++) {
                int dx = x0t * 16 - sx;
                int x = x0t;
                for(int col = x0t; col <= x1t; col++) {
                    // In state 1, set by drawFrame's full redraw, every cell is drawn; otherwise
                    // only cells that markRect marked are drawn.
                    if(getState() == 1 || isVisible(x - x0t, y - y0t)) {
                        // drawTile gets a y 16 pixels below the tile's top; when levelUnlocked is
                        // set, that value is clamped and the 16 is taken back off.
                        int drawY = dy + 16;
                        if(levelUnlocked)
                            drawY = clampToViewY(drawY) - 16;
                        int layer = colData[i][6] == 255 ? indexedTiles[i][index] & 0xFF : rowData[i][index] & 0xFFFF;
                        int renderMode = colData[i][6] & 0xFFFF;
                        drawTile(graphics, spr, dx + 0, drawY, layer, renderMode);
                    }
                    dx += 16;
                    index++;
                    x++;
                }
                dy += 16;
                index += indexAdvance - 1;
                y++;
            }
        }
    }

    /**
     * The first argument is ignored; size is the number of rows that cellData tracks.
     */
    static final void allocVisibility(int unused, int size) {
        cellData = new int[size];
    }

    static final void clearVisibility() {
        int length = cellData.length;
        for(int i = 0; i < length; i++)
            cellData[i] = 0;
    }

    static final void markVisible(int bit, int index) {
        cellData[index] |= 1 << bit;
    }

    static final boolean isVisible(int bit, int index) {
        return (cellData[index] & (1 << bit)) != 0;
    }

    static final void markRect(short rect[]) {
        // viewX and cameraY are the view centre; taking away half of 240 and 268 gives the
        // top-left tile. With viewX 200, rx is 5, and a rectangle from x 100 to 150 covers columns
        // 1 to 4.
        int rx = (viewX - 120) / 16;
        int ry = (cameraY - 134) / 16;

        int x0 = rect[0] / 16 - rx;
        int y0 = rect[1] / 16 - ry;
        int x1 = rect[2] / 16 - rx;
        int y1 = rect[3] / 16 - ry;

        // A rectangle lying fully outside the 17 by 18 grid is ignored; a partly visible one is
        // clamped to columns 0 to 16 and rows 0 to 17.
        if(x0 >= 17 || x1 < 0 || y0 >= 18 || y1 < 0)
            return;

        x0 = clampIndex(x0, 0, 16);
        x1 = clampIndex(x1, 0, 16);
        y0 = clampIndex(y0, 0, 17);
        y1 = clampIndex(y1, 0, 17);

        for(int x = x0; x <= x1; x++)
            for(int y = y0; y <= y1; y++)
                markVisible(x, y);
    }

    /**
     * Puts the HUD state machines back to idle and forces a full clear of both bars; in mode 1 the
     * three HUD elements are created once and reused on later resets.
     */
    private static void resetState() {
        fxX = 0;
        flags &= 0xFFFFFF00;
        flags |= 1;
        score = 0;
        dirtyFlags = 32;
        flashTimer = -1;
        if(mode == 1) {
            if(currentPalette == null) {
                currentPalette = new HudElement();
                currentPalette.animator = getSpriteAt(26, 0);
                currentPalette.addRectFrame(0, -1, -1, -1, -1);
                currentPalette.setAnimId(2);
            }
            currentPalette.removeFlags(0x1000000);
            if(infoPopup == null) {
                infoPopup = new HudElement();
                infoPopup.addRectFrame(0, -1, -1, -1, -1);
                infoPopup.init(fonts[0], 0, 8222, 199, 8, 6, 0, -1);
            }
            // Replaced on each paint by paintHud with the current stats[3] or action animation id.
            short[] scoreClip = {0, 25};
            infoPopup.setClipData(scoreClip);
            infoPopup.removeFlags(0x1000000);
            if(activeEffect == null) {
                activeEffect = new HudElement();
                activeEffect.animator = getSpriteAt(25, 0);
                activeEffect.addRectFrame(0, -1, -1, -1, -1);
                activeEffect.setAnimId(0);
                activeEffect.setPosition(105, 284);
            }
            activeEffect.addFlags(0x1000000);
        }
    }

    public static final void setSelection(int val) {
        flashTimer = val;
    }

    public static final void startAction(int delay) {
        // Works only from the idle state 1; updateState2 counts flagTimer down and returns to 1
        // when it reaches zero, so a delay of 30 lasts 30 updates.
        if((flags >> 0 & 0xFF) == 1) {
            flags &= 0xFFFFFF00;
            flags |= 2;
            flagTimer = delay;
        }
    }

    public static final void pause() {
        dirtyFlags |= 0x4000;
    }

    public static final void showMessage(int timeout) {
        // -1 selects the default 168 updates, and -2 gives a countdown that never runs out in
        // practice.
        if(timeout == -1)
            timeout = 168;
        else if(timeout == -2)
            timeout = 0x7fffffff;
        dirtyFlags |= 0x2000;
        fxX = 1;
        fxY = timeout;
        dirtyFlags |= 32;
    }

    private static void updateState2() {
        if(mode == 1) {
            currentPalette.update();
            infoPopup.update();
            activeEffect.update();
        }

        // While stats[6] is at or below 1440 the message cannot hide: a shown message has its
        // countdown reset to 10 on every update, and a hidden one starts sliding in.
        if(stats[6] <= 1440) {
            dirtyFlags |= 0x2000;
            if(fxX == 1)
                fxY = 10;
            else if(fxX == 0) {
                fxY = 18;
                fxX = 2;
            }
        }

        // The post-decrement switches state on the update where fxY was already zero. The order is
        // 2 (slide in, 18 updates), then 1 (shown, 168), then 3 (slide out, 18), then 0, which
        // also clears the message bit.
        if(fxY >= 0 && fxX != 0)
            if(fxY-- == 0)
                switch(fxX) {
                    case 1: // '\001'
                        fxY = 18;
                        fxX = 3;
                        break;

                    case 2: // '\002'
                        fxY = 168;
                        fxX = 1;
                        break;

                    case 3: // '\003'
                        fxX = 0;
                        dirtyFlags &= 0xFFFFDFFF;
                        break;
                }

        // cursorCol counts down on every update, but it matters only in states 1 and 3. States 1
        // and 3 are the 18-update slides in and out of the bottom action item, 2 keeps it shown,
        // and 0 keeps it hidden.
        cursorCol--;
        switch(cursorRow) {
            case 0: // '\0'
                if(getStat(6) != 0)
                    if(!player.isFighting() || getStat(0) == 0 || Actor.opponent == null) {
                        cursorCol = 18;
                        cursorRow = 1;
                    }
                break;

            case 1: // '\001'
                if(cursorCol == 0)
                    cursorRow = 2;
                break;

            case 2:
                if(getStat(6) != 0 && (!player.isFighting() || getStat(0) == 0 || Actor.opponent == null))
                    break;
                cursorCol = 18;
                cursorRow = 3;
                break;

            case 3:
                if(cursorCol == 0)
                    cursorRow = 0;
                break;
        }
        flagTimer--;
        // State 2 has no break, so it also runs the fight check on every update, and a fight that
        // starts ends the delay early.
        switch(flags >> 0 & 0xFF) {
            case 2: // '\002'
                if(flagTimer == 0) {
                    flags &= 0xFFFFFF00;
                    flags |= 1;
                }

            case 1: // '\001'
                // Only mode 1 has a mana item that must first slide out (state 4); other modes go
                // straight to sliding the enemy health in (state 8). Opponents of typeId 36 never
                // trigger this.
                if(player.isFighting() && getStat(0) != 0 && Actor.opponent != null && Actor.opponent.typeId != 36) {
                    flagTimer = 18;
                    if(mode == 1) {
                        flags &= 0xFFFFFF00;
                        flags |= 4;
                    } else {
                        flags &= 0xFFFFFF00;
                        flags |= 8;
                    }
                }
                break;

            case 4: // '\004'
                if(flagTimer == 0) {
                    flagTimer = 18;
                    flags &= 0xFFFFFF00;
                    flags |= 8;
                }
                break;

            case 8:
                if(flagTimer == 0) {
                    flagTimer = 18;
                    flags &= 0xFFFFFF00;
                    flags |= 0x10;
                }
                break;

            case 16:
                // Leaving the fight, or facing an opponent of typeId 36, starts the enemy health
                // sliding out (32), then mana slides back in (64), then the state returns to idle.
                if(!player.isFighting() || getStat(0) == 0 || Actor.opponent == null || Actor.opponent.typeId == 36) {
                    flagTimer = 18;
                    flags &= 0xFFFFFF00;
                    flags |= 0x20;
                }
                break;

            case 32:
                if(flagTimer == 0) {
                    flagTimer = 18;
                    flags &= 0xFFFFFF00;
                    flags |= 0x40;
                }
                break;

            case 64:
                if(flagTimer == 0) {
                    flagTimer = 18;
                    flags &= 0xFFFFFF00;
                    flags |= 1;
                }
                break;
        }
        if(mode == 1 && isStatDirty(8))
            dirtyFlags |= 8;
        actionTimer = 0;
    }

    private static void paintHud(boolean draw, boolean interacting) {
        Sprite base = getSpriteAt(0, 23);
        boolean unpaused = (dirtyFlags & 0x4000) == 0;
        boolean active = draw & unpaused;
        boolean showLives = unpaused;
        // Enemy health shows in states 8, 16 and 32 (mask 56); mana shows in states 1, 2, 4 and 64
        // (mask 71).
        int showHealth = unpaused && ((flags >> 0 & 255) & 56) != 0 ? 1 : 0;
        int showMana = unpaused && mode == 1 && ((flags >> 0 & 255) & 71) != 0 ? 1 : 0;
        int showScore = active && flashTimer != -1 && !interacting ? 1 : 0;
        int showTime = active && showScore == 0 && cursorRow != 0 ? 1 : 0;
        int showKill = active && (interacting || showScore == 0 && (dirtyFlags & 8192) != 0 && (stats[6] != 0 || showTime == 0)) ? 1 : 0;
        int showAction = showTime != 0 && showKill == 0 ? 1 : 0;
        // True while the enemy health is sliding (states 8 and 32), which forces the top bar to be
        // cleared.
        int showRetHP = showHealth != 0 && (flags >> 0 & 255 & 16) == 0 ? 1 : 0;
        // Whether the top and bottom bars must be cleared this frame
        int dirtyHP = (dirtyFlags & 32) == 0 && ((dirtyFlags & 256) == 0 || showLives)
                && ((dirtyFlags & 512) == 0 || showHealth != 0)
                && ((dirtyFlags & 1024) == 0 || showMana != 0) && showRetHP == 0 ? 0 : 1;
        int dirtyAction = (dirtyFlags & 32) == 0 && (dirtyFlags & 16) == 0 && ((dirtyFlags & 4096) == 0 || showKill != 0)
                && (dirtyFlags & 2048) == 0 && showScore == 0 && showKill == 0 ? 0 : 1;
        // Lives are redrawn when the bar was cleared, bit 1 is set, they were not drawn last time,
        // or some are flashing.
        int drawLives = showLives && (dirtyHP != 0 || (dirtyFlags & 1) != 0 || (dirtyFlags & 256) == 0 || score != 0) ? 1 : 0;
        int drawEnemyHealth = showHealth != 0
                && (dirtyHP != 0 || (dirtyFlags & 2) != 0 || (dirtyFlags & 512) == 0 || (flags >> 0 & 255 & 16) == 0) ? 1 : 0;
        int clearRow = 0;
        int showTimer = showKill;
        graphics.setClip(0, 0, 240, 300);
        graphics.setColor(0);
        if(currentScene == 14)
            dirtyAction = 1;
        if(dirtyHP != 0 || dirtyAction != 0) {
            if(dirtyHP != 0)
                graphics.fillRect(0, 0, 240, 16);
            if(dirtyAction != 0)
                graphics.fillRect(0, 284, 240, 16);
        }
        if(drawLives != 0) {
            int lifeCount = player.getHealth();
            int lifeTotal = player.getMaxHealth();
            // Flashing lives alternate on and off every two frames by animFrame mod 4; score bit
            // 16 flashes every life, and any other value flashes only that life.
            int flashState = score != 0 && animFrame % 4 >= 2 ? 0 : 1;
            int x = 2;
            int y = 3;
            for(int i = 1; i <= lifeTotal; i++) {
                int frame;
                if(animFrame != 0 && ((score & 16) != 0 || score == i))
                    frame = flashState;
                else
                    frame = i <= lifeCount ? 1 : 0;
                base.paintFrame(graphics, frame != 0 ? 3 : 2, x, y, 0, 0, 0);
                x += 7;
                // After every 13th life x returns to 2 and y moves 12 pixels up, so 15 lives give
                // 13 at y 3 and two at y -9.
                if(i % 13 == 0) {
                    x = 2;
                    y -= 12;
                }
            }
        }
        // score is cleared on the call where animFrame is zero before the decrement.
        if(animFrame-- == 0)
            score = 0;
        if(drawEnemyHealth != 0) {
            int dy = 0;
            switch(flags >> 0 & 255) {
                case 8:
                    // With flagTimer 9 this gives dy -8, halfway into view.
                    dy = -16 * flagTimer / 18;
                    break;

                case 32:
                    dy = -16 + 16 * flagTimer / 18;
                    break;
            }
            int healthCurrent;
            int healthMax;
            if(player.isFighting() && getStat(0) != 0 && Actor.opponent != null && Actor.opponent.typeId != 36) {
                healthCurrent = Actor.opponent.getHealth();
                healthMax = Actor.opponent.getMaxHealth();
                // Remember the opponent's health in the upper bits of flags
                flags = (healthCurrent & 4095) << 8 | (healthMax & 4095) << 20 | flags & 255;
            } else {
                healthCurrent = flags >> 8 & 4095;
                healthMax = flags >> 20 & 4095;
            }
            int x = 232;
            // Enemy hearts are drawn right to left from x 232, 7 pixels apart.
            for(int i = 1; i <= healthMax; i++) {
                base.paintFrame(graphics, i <= healthCurrent ? 1 : 0, x, 3 + dy, 0, 0, 0);
                x -= 7;
            }
        }
        if(mode == 1) {
            if(showMana != 0) {
                int dy = 0;
                int activeId = 0;
                short animId = (short)stats[3];
                switch(flags >> 0 & 255) {
                    case 2:
                        // While an action is delayed, the popup shows animation 25 and switches to
                        // layer 2 for 3 of every 6 updates.
                        animId = 25;
                        if(flagTimer % 6 < 3)
                            activeId = 2;
                        break;

                    case 4:
                        dy = -16 + 16 * flagTimer / 18;
                        break;

                    case 64:
                        dy = -16 * flagTimer / 18;
                        break;
                }
                currentPalette.setPosition(183, 2 + dy);
                short animData[] = {
                    animId, 25
                };
                infoPopup.setClipData(animData);
                infoPopup.setLayer(activeId);
                infoPopup.setPosition(199, 8 + dy);
                currentPalette.drawAt(dirtyHP == 0);
                infoPopup.drawAt(dirtyHP == 0);
            }
            if(showAction != 0) {
                int dy = 0;
                switch(cursorRow) {
                    case 1:
                        dy = 16 * cursorCol / 18;
                        break;

                    case 3:
                        dy = 16 - 16 * cursorCol / 18;
                        break;
                }
                activeEffect.removeFlags(0x1000000);
                activeEffect.setPosition(105, 284 + dy);
            } else {
                activeEffect.addFlags(0x1000000);
            }
            activeEffect.drawAt(dirtyAction == 0);
        }
        if(showTimer != 0) {
            int dy = 0;
            switch(fxX) {
                case 2:
                    dy = 16 * fxY / 18;
                    break;

                case 3:
                    dy = 16 - 16 * fxY / 18;
                    break;
            }
            // The timer uses palette 2 only while a message is up with stats[6] at or below 1440
            // and the blink is on, or when stats[6] is zero.
            if(stats[6] != 0 && (fxX != 1 || stats[6] > 1440 || isBlinkOn(12)))
                fonts[0].setPalette(0);
            else
                fonts[0].setPalette(2);
            graphics.setClip(0, 284, 240, 16);
            // Shown as stats[6] divided by 24 and rounded up: 25 shows 2, and 24 shows 1.
            fonts[0].drawText(graphics, getChunk(8221), (stats[6] + 24 - 1) / 24, 120, 292 - dy, 3);
            graphics.setClip(0, 0, 240, 300);
        }
        if(showScore != 0)
            drawFramedSprite(graphics, 12, 120, 292, 3, flashTimer, 0, 2);
        // Keeps only the message and pause bits, then records what was drawn so the next call can
        // tell which items disappeared and clear their bars.
        dirtyFlags &= 24576;
        if(showLives)
            dirtyFlags |= 0x100;
        if(showHealth != 0)
            dirtyFlags |= 0x200;
        if(showMana != 0)
            dirtyFlags |= 0x400;
        if(showScore != 0)
            dirtyFlags |= 0x800;
        if(showKill != 0)
            dirtyFlags |= 0x1000;
    }

}
