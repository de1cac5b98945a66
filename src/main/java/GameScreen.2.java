/*
 * Draws the game screen: tile-map pages, the items and actors over them, and a heads-up display
 * (HUD) with sliding panels, plus a zoomed map-view mode. loadPages reads a range of pages into
 * per-page header, tile and sprite arrays, and every draw routine reads these. A frame is built in
 * the back buffer by renderFrame2, which then calls itself once to present it. drawScene draws the
 * pages through a per-row visibility bitmask. updateMenu runs the HUD timers once per tick, and
 * renderHud reads and rewrites the shared flags bitfield. toggleZoom and handleZoomKeys keep the
 * scroll position and edge mask of the zoom view.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends Canvas implements Runnable {
    static GloftPOPC midlet;
    static GameScreen instance;
    private static Sprite[] fontSprites;
    private static Sprite bgSprite;
    private static Sprite uiSprite;
    private static Sprite hudSprite;
    public static Player2 hero;
    public static int focusState;
    static int[] sidequest = new int[64];
    static byte statStates;
    static boolean vibrationEnabled;
    static int[] stats = new int[14];
    public static int gameMode2;
    private static Graphics backBuffer;
    private static boolean dirty;
    /**
     * Tile indices for pages whose header word 6 is 255, one unsigned byte per cell; the other
     * pages use tileData16.
     */
    private static byte[][] tileData;
    private static short[][] tileData16;
    /**
     * Eight shorts per page: [0] is the row stride in tiles, [1] a height in tiles, [5] is passed
     * to the anchor-offset helpers, [6] picks byte or short tile data, and bit 0 of [7] marks the
     * page as drawable.
     */
    private static short[][] tileHeaders;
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
    public static int frameCount;
    static int exitPage;
    private static Sprite[] loadedSprites;
    static boolean flipped = false;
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
    private static int blinkTimer;
    /**
     * HUD bitfield: 0x20 forces both bars to be cleared, 0x100 to 0x1000 record which parts were
     * drawn last frame, 0x2000 keeps the label shown, and 0x4000 set by suspend hides all parts.
     */
    public static int flags;
    private static int iconIndex;
    private static Dialog menuPanel;
    private static Dialog cursorTile;
    private static Dialog idleTile;
    static int scrollX = 0;
    static int drawState = 0;
    static int alphaLevel = 128;
    static int volume = 128;
    static int cursor = 0;
    static int offsetY = 0;
    static boolean dirty2 = false;
    static int[] keyHeld;
    static int frameCounter2 = 0;
    static boolean isPaused = false;
    static Sprite activeAnim = null;
    static int buttonMask = 0;
    static int drawCount;
    public static int cameraX;
    public static int cameraY;
    static short[][] anchorPoints = new short[2][2];
    private static int animOffset;
    private static int animSpeed;
    private static int cameraTargetY;
    public static int viewX;
    public static int viewY;
    private static int desiredX;
    private static int desiredY;
    private static int[] cellIndex2;
    private static int cellCols;
    private static int cellRows;
    private static short[] cellMask;
    private static short[] cellState;
    static byte trackIndex = 0;
    static byte[] mapData;
    static long lastTickTime;
    static int tickCount;
    static Graphics screenGraphics;
    private static boolean fullRedraw = true;
    private static int fontIndex;
    private static int busy = 0;
    private static boolean needsRedraw2;
    private static int lastPageFlag;
    private static boolean inGame = false;
    static byte[] hintFlags = new byte[32];
    public static int lastRequest = -1;
    private static String currentText;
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
        loadedSprites[index].setFrame(frame);
    }

    private static void releasePageObjects() {
        for (int i = 0; i < cursorX; i++) {
            if (loadedSprites[i] != null) {
                loadedSprites[i].release();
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
        if (currentState() == 3) {
            if (busy == 0) {
                screenGraphics.setClip(0, 0, 272, 297);
            }

            drawLayer(screenGraphics, 0, 0);
            return;
        }

        setState(1);

        Graphics tempGraphics = screenGraphics;

        // Render the whole frame into the back buffer, then present it.
        screenGraphics = backBuffer;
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
        setState(3);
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
            markEdges(startPage, endPage, anchorX, anchorY);
        }

        if (getStat(5) != 0) {
            flipped = true;
        }

        if (redraw) {
            drawTilesAt(anchorX, anchorY);
        } else {
            drawPageRange(startPage, endPage);
        }

        drawItems();

        // A set top bit in the hero's state bits resets the hero and restores the clip, which the
        // reset may have changed, but only on the partial path.
        if ((hero.stateBits & 0x80000000) != 0 && !redraw) {
            hero.reset();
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
                    releasePage(index);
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
                    if (currentState() == 1 || isVisible(col - col0, row - row0)) {
                        int y = offY + 16;
                        // When mirrored, flipY maps the cell's lower edge and 16 is taken off, so
                        // the cell covers the same 16 rows after the flip.
                        if (flipped) {
                            y = flipY(y) - 16;
                        }

                        // Byte tiles are masked to 0 to 255 and short tiles to 0 to 65535, so
                        // indices are never negative.
                        drawSpriteFrame(screenGraphics, sprite, x + 0, y,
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
                menuPanel = new Dialog();
                menuPanel.sprite = getSprite(27, 0);
                menuPanel.setBounds(0, -1, -1, -1, -1);
                menuPanel.setMode(2);
            }

            menuPanel.setFlag(16777216);

            if (cursorTile == null) {
                cursorTile = new Dialog();
                cursorTile.setBounds(0, -1, -1, -1, -1);
                cursorTile.setSpriteSlot(fontSprites[0], 0, 8222, 199, 8, 6, 0, -1);
            }

            short[] ss = { 0, 25 };
            cursorTile.setOffset(ss);
            cursorTile.setFlag(16777216);

            if (idleTile == null) {
                idleTile = new Dialog();
                idleTile.sprite = getSprite(26, 0);
                idleTile.setBounds(0, -1, -1, -1, -1);
                idleTile.setMode(0);
                idleTile.setPosition(105, 281);
            }

            idleTile.clearFlag(16777216);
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
            menuPanel.reset();
            cursorTile.reset();
            idleTile.reset();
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
                if (getStat(6) != 0 && (!hero.isMoving() || getStat(0) == 0 || Player2.target == null)) {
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
                if (getStat(6) != 0 && (!hero.isMoving() || getStat(0) == 0 || Player2.target == null)) {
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
                if (hero.isMoving() && getStat(0) != 0 && Player2.target != null && Player2.target.kind != 36) {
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
                if (hero.isMoving() && getStat(0) != 0 && Player2.target != null && Player2.target.kind != 36) {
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
        Sprite lk = getSprite(0, 23);
        boolean running = (flags & 0x4000) == 0;
        boolean interactive = allowInput & running;
        boolean showMain = running;
        boolean hasPlayerPanel = running && (frameIndex >> 0 & 0xff & 0x38) != 0;
        boolean hasItemPanel = running && gameMode2 == 1 && (frameIndex >> 0 & 0xff & 0x47) != 0;
        boolean showNav = interactive && iconIndex != -1 && !forceHide;
        boolean showMenuSlot = interactive && !showNav && fadeTarget2 != 0;
        boolean showAnim = interactive && (forceHide || !showNav && (flags & 0x2000) != 0 && (stats[6] != 0 || !showMenuSlot));
        boolean showRight = showMenuSlot && !showAnim && !hero.isBlocked();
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
            int cellX = hero.getCellX();
            int cellY = hero.getCellY();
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

                lk.drawFrame(screenGraphics, frame ? 3 : 2, slotX, slotY, 0, 0, 0);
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
            if (hero.isMoving() && getStat(0) != 0 && Player2.target != null && Player2.target.kind != 36) {
                cellX = Player2.target.getCellX();
                cellY = Player2.target.getCellY();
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
                lk.drawFrame(screenGraphics, slot <= cellX ? 1 : 0, slotX, 3 + offset, 0, 0, 0);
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
                cursorTile.setOffset(ss);
                cursorTile.setOffsetY(offsetB);
                cursorTile.setPosition(199, 8 + offset);
                // The dialogs are hidden on frames when their bar is being cleared.
                menuPanel.setVisible(!flagA);
                cursorTile.setVisible(!flagA);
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

                idleTile.setFlag(16777216);
                idleTile.setPosition(105, 281 + offset);
            } else {
                idleTile.clearFlag(16777216);
            }

            idleTile.setVisible(!flagB);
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
                fontSprites[0].setFrame(2);
            } else {
                fontSprites[0].setFrame(0);
            }

            // (stats[6] + 23) / 24 rounds up, so 25 shows 2 and 24 shows 1.
            fontSprites[0].drawLabel(screenGraphics, getTile(8221), (stats[6] + 24 - 1) / 24, 120, 289 - offset, 3);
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
            activeAnim = getSprite(0, 23);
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

        setSoftLabels(8212, -1);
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
            resetSelection();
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
}
