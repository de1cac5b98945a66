/*
 * Draws a zoomable overview map of the level as a grid of blocks and keeps two fixed-size pools
 * behind the game's objects. toggleActive opens or closes the overlay, processInput pans and zooms
 * it, and updateFrame2 paints the footer, the blocks and the title bar each frame. All three share
 * the view centre, scale, arrow bits and blink counter held in static fields. A pool of 86 score
 * objects is handed out by acquireSprite and returned by releaseSprite, and pooled objects and
 * animation slots from allocCell are registered in a cost-sorted circular list packed into
 * highScores.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable
{
    static GloftPOPC midlet;
    private static Sprite[] fonts;
    private static score currentEntity;
    public static Sprite[] sprites2 = new Sprite[31];
    public static Player player;
    public static int gameState;
    static byte loadingStep;
    static int bloodMode = 0;
    public static int levelIndex;
    private static short[][] roomTable;
    public static int inputFlags;
    public static int dirtyFlags;
    public static byte displayMode = 0;
    static byte inputMode = 0;
    static byte[] rawData;
    static long timestamp;
    static int nextState = -1;
    static int tickCount;
    static Graphics graphics;
    static int selectedOption;
    static int pendingIndex = -1;
    static byte[] spriteFlags = new byte[31];
    public static int[] highScores;
    public static int entryCount;
    public static int listHead;
    public static int listTail;
    private static short[] actorBufA;
    private static short[] actorBufC;
    private static short[] actorBufB;
    private static long[] entryMasks;
    private static byte[] dataBuffer;
    private static short[] angleTable;
    private static short[] cellExtra;
    private static int bufferSize;
    private static boolean busy = false;
    static boolean active = false;
    private static int fontIndex;
    private static String label;
    private static int busyFlag = 0;
    private static Sprite currentScreen;
    private static Sprite buttonSprite;
    private static boolean needsRedraw;
    private static Sprite arrowFrame;
    private static Sprite badge;
    static int[] clipRect;
    private static int[] layerSetIds;
    static int layerCols = 0;
    private static int poolHead;
    private static int poolFree;
    private static int animTimer;
    /**
     * Arrow bits for the overlay title: 1 left, 2 right, 4 up, 8 down, as drawHeader places their
     * icons.
     */
    static int menuCursor = 0;
    private static int bonusA;
    private static int bonusB;
    private static int bonusTotal;
    private static int anchorW;
    private static int dirtyRegion;
    private static int selectionFlag;
    /**
     * Blink counter that moves between 0 and 14 and is used as the blend step for every pulsing
     * colour.
     */
    static int fontSet = 0;
    private static int selectedTile = 0;
    static int textPosA = 0;
    private static int mapStride;
    public static int dialogMode;
    static Sprite iconSheet = null;
    static int candidateKeys;
    private static int bannerTimer;
    /**
     * Direction of the blink counter: true counts up, false counts down.
     */
    static boolean hasSession = false;

    /**
     * Flips the overlay and forces the footer legend to be repainted. Opening recentres the view
     * on bonusA, bonusB at scale 16: halfViewW = 120*256/16 = 1920 and halfViewH = 81*256/16 =
     * 1296 world units, half of the 240 by 162 pixel map area. extraCols is 240/(1*30) - 1 = 7,
     * giving textPosA = 448, and layerCols = 162/18*64 = 576; both widen the upper pan limits.
     * Closing drops iconSheet and sets bit 0x20 of dirtyFlags.
     */
    private static void toggleActive()
    {
        active = !active;
        needsRedraw = true;
        if (active)
        {
            glyphDigitBase = bonusA;
            glyphUpperBase = bonusB;
            glyphLowerBase = 16;
            entryOffsets = 16;
            int halfViewW;
            int halfViewH;
            int extraCols;
            halfViewW = 120 * 256 / glyphLowerBase;
            halfViewH = 81 * 256 / entryOffsets;
            extraCols = 16 * glyphLowerBase >> 8;
            extraCols = 240 / (extraCols * 30) - 1;
            textPosA = extraCols * 64;
            layerCols = 162 / ((16 * entryOffsets >> 8) * 18) * 64;
            glyphDigitBase = clampIndex(glyphDigitBase, halfViewW, poolHead - halfViewW + textPosA);
            glyphUpperBase = clampIndex(glyphUpperBase, halfViewH, poolFree - halfViewH + layerCols);
            // All four arrow bits start set. Each is cleared when the view already sits at that
            // limit, or on both sides when animTimer/30 or dialogMode/18 does not exceed the
            // blocks that fit.
            menuCursor |= 0xF;
            if (extraCols < animTimer / 30)
            {
                if (glyphDigitBase == halfViewW)
                {
                    menuCursor &= ~0x1;
                }
                if (glyphDigitBase == poolHead - halfViewW + textPosA)
                {
                    menuCursor &= ~0x2;
                }
            }
            else
            {
                menuCursor &= ~0x1;
                menuCursor &= ~0x2;
            }
            // Block rows that fit: each is 18 cells plus a 64-unit gap, so at scale 16 this is
            // 162/(18+4) = 7 and at scale 32 it is 162/(36+8) = 3.
            int visibleRows = 162 / ((16 * entryOffsets >> 8) * 18 + (64 * entryOffsets >> 8));
            if (visibleRows < dialogMode / 18)
            {
                if (glyphUpperBase == halfViewH)
                {
                    menuCursor &= ~0x4;
                }
                if (glyphUpperBase == poolFree - halfViewH + layerCols)
                {
                    menuCursor &= ~0x8;
                }
            }
            else
            {
                menuCursor &= ~0x4;
                menuCursor &= ~0x8;
            }
            fontSet = 0;
            hasSession = true;
            // drawHeader draws the arrow icons from this sheet whenever busyFlag is 0, so it must
            // be set before the first open frame.
            iconSheet = getSpriteAt(0, 23);
        }

        else
        {
            iconSheet = null;
            dirtyFlags |= 0x20;
        }
    }

    /**
     * Handles one frame of keys while the overlay is open and returns whether it still is; when
     * closed it returns false without reading keys. The branches are exclusive, so only the first
     * matching key counts in a frame. In an open frame it must run before updateFrame2, because
     * clipRect is created here and updateFrame2 writes into it.
     */
    private static boolean processInput()
    {
        if (!active)
        {
            return false;
        }

        setSoftKeys(8212, -1);
        busy = true;
        if (clipRect == null)
        {
            clipRect = new int[4];
        }

        int zoomToggled = 0;
        int moveX = 0;
        int moveY = 0;

        if (isKeyDown(262144))
        {
            cycleFont();
        }
        else if (isKeyDown(1))
        {
            zoomToggled = 1;
            // Both scales flip together between 16 and 32, one pixel per 16 or per 8 world units,
            // and the view is then recentred rather than kept in place.
            glyphLowerBase = glyphLowerBase == 32 ? 16 : 32;
            entryOffsets = entryOffsets == 32 ? 16 : 32;
        }
        else if (isKeyJustPressed(16388))
        {
            // Each press pans the view centre by 32 world units, two cells of 16.
            moveY = -32;
        }
        else if (isKeyJustPressed(33024))
        {
            moveY = 32;
        }
        else if (isKeyJustPressed(4112))
        {
            moveX = -32;
        }
        else if (isKeyJustPressed(8256))
        {
            moveX = 32;
        }
        if (zoomToggled != 0 || moveX != 0 || moveY != 0)
        {
            int halfViewW = 120 * 256 / glyphLowerBase;
            int halfViewH = 81 * 256 / entryOffsets;
            int extraCols = 16 * glyphLowerBase >> 8;
            extraCols = 240 / (extraCols * 30) - 1;
            int extraRows = 162 / ((16 * entryOffsets >> 8) * 18);
            if (zoomToggled != 0)
            {
                glyphDigitBase = bonusA;
                glyphUpperBase = bonusB;
                // The extra pan range changes only on zoom. At scale 32, extraCols = 240/(2*30) -
                // 1 = 3 gives textPosA = 192, and extraRows = 162/36 = 4 gives layerCols = 256.
                textPosA = extraCols * 64;
                layerCols = extraRows * 64;
            }
            // These limit expressions must match the ones in the arrow checks below, which compare
            // against them exactly to decide when an arrow disappears.
            glyphDigitBase = clampIndex(glyphDigitBase + moveX, halfViewW, poolHead - halfViewW + textPosA);
            glyphUpperBase = clampIndex(glyphUpperBase + moveY, halfViewH, poolFree - halfViewH + layerCols);
            menuCursor |= 0xF;
            if (extraCols < animTimer / 30)
            {
                if (glyphDigitBase == halfViewW)
                {
                    menuCursor &= ~0x1;
                }
                if (glyphDigitBase == poolHead - halfViewW + textPosA)
                {
                    menuCursor &= ~0x2;
                }
            }
            else
            {
                menuCursor &= ~0x1;
                menuCursor &= ~0x2;
            }
            int visibleRows = 162 / ((16 * entryOffsets >> 8) * 18 + (64 * entryOffsets >> 8));
            if (visibleRows < dialogMode / 18)
            {
                if (glyphUpperBase == halfViewH)
                {
                    menuCursor &= ~0x4;
                }
                if (glyphUpperBase == poolFree - halfViewH + layerCols)
                {
                    menuCursor &= ~0x8;
                }
            }
            else
            {
                menuCursor &= ~0x4;
                menuCursor &= ~0x8;
            }
        }
        return active;
    }

    /**
     * Paints the open overlay and advances the blink counter; returns false without drawing when
     * closed. The footer goes first with its own clip. The clip is then narrowed to the map area
     * starting at y 56, which clearBackdrop and drawMapTiles rely on, and drawHeader sets the
     * title clip last.
     */
    private static boolean updateFrame2()
    {
        if (!active)
        {
            return false;
        }

        drawFooter();
        graphics.setClip(0, 56, 240, 162);
        int halfViewW = 120 * 256 / glyphLowerBase;
        int halfViewH = 81 * 256 / entryOffsets;
        // The scaled gap height is multiplied by poolFree/18 - 1. For example, poolFree 90 at
        // scale 16 gives 4*4 = 16, which extends the lower view bound and the height used for
        // centring.
        int gapHeight = (poolFree / 18 - 1) * (64 * entryOffsets >> 8);
        // clipRect holds the visible world rectangle as left, top, right, bottom, trimmed below to
        // the map bounds.
        clipRect[0] = glyphDigitBase - halfViewW;
        clipRect[1] = glyphUpperBase - halfViewH;
        clipRect[2] = glyphDigitBase + halfViewW;
        clipRect[3] = glyphUpperBase + halfViewH + gapHeight;
        if (clipRect[0] < 0)
        {
            clipRect[0] = 0;
        }
        if (clipRect[1] < 0)
        {
            clipRect[1] = 0;
        }
        if (clipRect[2] > poolHead)
        {
            clipRect[2] = poolHead;
        }
        if (clipRect[3] > poolFree + gapHeight)
        {
            clipRect[3] = poolFree + gapHeight;
        }
        int offsetX = 0;
        // When the whole width is visible, the map is centred. poolHead 1920 at scale 16 is 120
        // pixels wide, so offsetX = (240-120)/2 = 60.
        if (clipRect[0] == 0 && clipRect[2] == poolHead)
        {
            offsetX += (240 - (poolHead * glyphLowerBase >> 8) >> 1);
        }
        int offsetY = 56;
        if (clipRect[1] == 0 && clipRect[3] == poolFree + gapHeight)
        {
            offsetY += (162 - ((poolFree + gapHeight) * entryOffsets >> 8) >> 1);
        }
        clearBackdrop();
        drawMapTiles(clipRect, offsetX, offsetY);
        drawHeader();
        if (busyFlag == 0)
        {
            drawOverlay();
        }

        // fontSet climbs while hasSession is true and falls otherwise; reaching 0 or 14 below
        // flips the direction, so it ping-pongs over 0 to 14.
        if (fontSet < 14 || fontSet > 0)
        {
            if (hasSession)
            {
                fontSet++;
            }
            else
            {
                fontSet--;
            }

        }
        if (fontSet == 0)
        {
            hasSession = true;
        }
        else if (fontSet == 14)
        {
            hasSession = false;
        }
        return active;
    }

    /**
     * Draws blocks of 30 by 18 cells of 16 world units, 480 by 288 units, separated by 64-unit
     * gaps. A screen position is the world offset from the view's left or top edge times the
     * scale, shifted right by 8. At scale 16 a block is 30 by 18 pixels with 4-pixel gaps. column
     * and row are cell indexes advancing a whole block at a time, and drawing stops at the first
     * column at or past poolHead/16.
     */
    private static void drawMapTiles(int[] view, int originX, int originY)
    {
        int startX = originX + ((worldToCellX(view[0]) - view[0]) * glyphLowerBase >> 8);
        int startY = originY + ((worldToCellY(view[1]) - view[1]) * entryOffsets >> 8);
        // The far edges reach one block beyond the view, so a partly visible last block is still
        // drawn.
        int endX = originX + ((worldToCellX(view[2] + 480 - 1) - view[0]) * glyphLowerBase >> 8);
        int endY = originY + ((worldToCellY(view[3] + 288 - 1) - view[1]) * entryOffsets >> 8);
        int blockW = 480 * glyphLowerBase >> 8;
        int blockH = 288 * entryOffsets >> 8;
        int gapW = 64 * glyphLowerBase >> 8;
        int gapH = 64 * entryOffsets >> 8;
        int column = worldToCellX(view[0]) / 16;
        for (int screenX = startX; screenX <= endX; screenX += blockW + gapW)
        {
            int row = worldToCellY(view[1]) / 16;
            if (column >= poolHead / 16)
            {
                return;
            }
            for (int screenY = startY; screenY < endY - 1; screenY += blockH + gapH)
            {
                int cell = cellAt(column * 16, row * 16);
                // A block is skipped when its first cell row is empty. Otherwise it is drawn when
                // its first cell has flag 1, 2 or 4, or when getStat(7) is nonzero.
                if (!isCellEmpty(column, row) && (hasBit(cell, 1) || getStat(7) != 0 || hasBit(cell, 2) || hasBit(cell, 4)))
                {
                    // The fill pulses between the cell's dark and light tileColor as fontSet moves
                    // through 0 to 14.
                    fillBlock(screenX, screenY, blendColors(tileColor(cell, true), tileColor(cell, false), fontSet, 14), blockW, blockH);
                    if (hasBit(cell, 4))
                    {
                        // The highlight is yellow when the cell also has flag 8, white otherwise.
                        drawHighlight(screenX, screenY, blockW, blockH, hasBit(cell, 8) ? 16776960 : 16777215);
                    }
                    drawTileEdges(column, row, screenX, screenY, blockW, blockH, hasBit(cell, 1));
                    if (selectedTile == cell)
                    {
                        // marks the player's position inside the selected block
                        int cellW = 16 * glyphLowerBase >> 8;
                        int cellH = 16 * entryOffsets >> 8;
                        // player.x/16 is the player's cell column; its offset from the block's
                        // first column times the scaled cell width places the marker inside the
                        // block, and the same holds vertically.
                        cellW = screenX + (player.x / 16 - column) * cellW;
                        cellH = screenY + (player.y / 16 - row) * cellH;
                        drawCursor(cellW, cellH, blendColors(65280, 16777215, fontSet, 14));
                    }
                }
                // Next block down is 18 cells further; the outer loop moves 30 cells across.
                row += 18;
            }
            column += 30;
        }
    }

    private static void fillBlock(int x, int y, int color, int width, int height)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Paints openings into the gaps above and to the left of a block, judged from the neighbouring
     * block's first cell. The colour is 41727 when the neighbour and this block both have flag 1.
     * It is the backdrop colour 17769, so nothing shows, when the neighbour lacks flag 1 and
     * getStat(7) is zero. Otherwise it is 1765. For column 0 the left neighbour is not read and
     * keeps 1765.
     */
    private static void drawTileEdges(int column, int row, int screenX, int screenY, int width, int height, boolean solid)
    {
        int currentColumn = column;
        int currentRow = row;
        int offset = 0;
        int gapW = 64 * glyphLowerBase >> 8;
        int gapH = 64 * entryOffsets >> 8;
        int cellW = 16 * glyphLowerBase >> 8;
        int cellH = 16 * entryOffsets >> 8;
        // The left edge is split into three door segments one cell apart. At scale 16, height 18
        // and cellH 1 give doorHeight (18-2)/3 = 5, at offsets 0, 6 and 12.
        int doorHeight = (height - 2 * cellH) / 3;
        int topColor = 1765;
        int leftColor = 1765;
        int neighbour = 0;
        if (column != 0)
        {
            neighbour = cellAt((column - 1) * 16, row * 16);
            if (hasBit(neighbour, 1) && solid)
            {
                leftColor = 41727;
            }
            else if (!hasBit(neighbour, 1) && getStat(7) == 0)
            {
                leftColor = 17769;
            }
        }
        neighbour = cellAt(column * 16, (row - 1) * 16);
        if (hasBit(neighbour, 1) && solid)
        {
            topColor = 41727;
        }
        else if (!hasBit(neighbour, 1) && getStat(7) == 0)
        {
            topColor = 17769;
        }
        // Each top-row column whose cell and the cell above are both -1 gets a one-cell-wide strip
        // filling the gap above the block.
        for (; currentColumn < column + 30; currentColumn++)
        {
            int tileType = getTileType(currentColumn, row);
            if (tileType == -1)
            {
                tileType = getTileType(currentColumn, row - 1);
                if (tileType == -1)
                {
                    graphics.setColor(topColor);
                    graphics.fillRect(screenX + (currentColumn - column) * cellW, screenY - gapH, cellW, gapH);
                }
            }
        }
        for (; currentRow < row + 18; currentRow++)
        {
            int tileType = getTileType(column, currentRow);
            // A tile type of -1 never passes this mask. Java uses only the low five bits of the
            // shift count, so 1 << -1 is the sign bit, which 3869 lacks.
            if (((1 << tileType) & 3869) != 0)
            {
                tileType = getTileType(column, currentRow - 1);
                if (tileType == -1)
                {
                    tileType = getTileType(column - 1, currentRow - 1);
                    if (tileType == -1)
                    {
                        // Block rows 0-5, 6-11 and 12-17 map to the first, second and third
                        // segment; several qualifying rows in one segment redraw the same
                        // rectangle.
                        offset = (currentRow - row) / 6 * (doorHeight + cellH);
                        graphics.setColor(leftColor);
                        graphics.fillRect(screenX - gapW, screenY + offset, gapW, doorHeight);
                    }
                }
            }
        }
    }

    private static void clearBackdrop()
    {
        graphics.setColor(17769);
        graphics.fillRect(0, 56, 240, 162);
    }

    /**
     * Returns -1 for -1 and for the current room's empty tile, taken from the low 16 bits of entry
     * 6 of its roomTable row. Odd tiles other than 255 are decoded by Actor.extractBits, and any
     * other tile returns its value shifted right by one.
     */
    private static int cellValue(int column, int row)
    {
        int tile = getTileAt(column, row);
        if (tile != (roomTable[currentRoomIndex()][6] & 0xFFFF) && tile != -1)
        {
            if ((tile & 1) != 0 && tile != 255)
            {
                return Actor.extractBits(tile, 2);
            }
            return tile >> 1 & 0xFFFF;
        }
        return -1;
    }

    /**
     * Scans only the block's first cell row, the 30 cells from column; a block whose content lies
     * only in lower rows counts as empty.
     */
    private static boolean isCellEmpty(int column, int row)
    {
        for (int x = column; x < column + 30; x++)
        {
            int value = cellValue(x, row);
            if (value != -1)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The marker is 96 by 96 world units scaled, centred horizontally on x with its bottom at y;
     * at scale 16 it is 6 by 6 pixels.
     */
    private static void drawCursor(int x, int y, int color)
    {
        int width = 96 * glyphLowerBase >> 8;
        int height = 96 * entryOffsets >> 8;
        graphics.setColor(color);
        graphics.fillRect(x - (width >> 1), y - height, width, height);
    }

    /**
     * An 80 by 128 world-unit rectangle is centred in the block; at scale 32 it is 10 by 16
     * pixels.
     */
    private static void drawHighlight(int x, int y, int blockW, int blockH, int color)
    {
        int width = 80 * glyphLowerBase >> 8;
        int height = 128 * entryOffsets >> 8;
        graphics.setColor(color);
        graphics.fillRect(x + (blockW >> 1) - (width >> 1), y + (blockH >> 1) - (height >> 1), width, height);
    }

    /**
     * Picks a colour from the layerSetIds[cell] bits, tested in the order 4, 2, 1. Bits 4 and 2
     * give the same dark and light pair, bit 1 gives 41727 either way, and no bit gives 2047. cell
     * must index layerSetIds.
     */
    final static int tileColor(int cell, boolean dark)
    {
        int color = 0;
        if ((layerSetIds[cell] & 4) != 0)
        {
            if (dark)
            {
                color = 16750080;
            }
            else
            {
                color = 16765440;
            }
        }
        else if ((layerSetIds[cell] & 2) != 0)
        {
            if (dark)
            {
                color = 16750080;
            }
            else
            {
                color = 16765440;
            }
        }
        else if ((layerSetIds[cell] & 1) != 0)
        {
            if (dark)
            {
                color = 41727;
            }
            else
            {
                color = 41727;
            }
        }
        else
        {
            color = 2047;
        }
        return color;
    }

    /**
     * Repaints the 40-pixel title bar below y 16 each open frame, showing the level name from
     * getChunk(4134 + levelIndex) at x 120. Arrow icons 5 to 8 sit 8 pixels beyond each side of
     * the title, or above and below it, for the menuCursor bits still set. fontSet % 4 cycles them
     * through four frames. While busyFlag is nonzero, only the bar is drawn.
     */
    private static void drawHeader()
    {
        graphics.setClip(0, 16, 240, 40);
        graphics.setColor(10301);
        graphics.fillRect(0, 16, 240, 40);
        if (busyFlag == 0)
        {
            Sprite font = fonts[0];
            int titleWidth = font.textWidth(getChunk(4134 + levelIndex));
            if ((menuCursor & 1) != 0)
            {
                iconSheet.drawIcon(graphics, 5, fontSet % 4, 120 - titleWidth / 2 - 8, 31, 0, 0, 0);
            }
            if ((menuCursor & 2) != 0)
            {
                iconSheet.drawIcon(graphics, 6, fontSet % 4, 120 + titleWidth / 2 + 8, 31, 0, 0, 0);
            }
            if ((menuCursor & 4) != 0)
            {
                iconSheet.drawIcon(graphics, 7, fontSet % 4, 116, 18, 0, 0, 0);
            }
            if ((menuCursor & 8) != 0)
            {
                iconSheet.drawIcon(graphics, 8, fontSet % 4, 116, 49, 0, 0, 0);
            }
            font.setAlignment(0);

            font.drawText(graphics, getChunk(4134 + levelIndex), 120, 36, 3);
        }
    }

    /**
     * Draws the HUD and then the legend panel below y 218. The static legend is repainted only
     * when needsRedraw is set and busyFlag is 0. needsRedraw is cleared only after that full
     * paint, so a busy frame leaves it pending. The swatches at y 224 and 266 are repainted every
     * frame because they pulse with fontSet, matching the block fill and the player marker.
     */
    private static void drawFooter()
    {
        paintHud(true, active);
        if (needsRedraw)
        {
            graphics.setColor(0);
            graphics.setClip(0, 218, 240, 82);
            graphics.fillRect(0, 218, 240, 82);
            graphics.setColor(16766976);
            graphics.fillRect(0, 218, 240, 2);
            graphics.fillRect(0, 282, 240, 2);
            if (busyFlag == 0)
            {
                graphics.setColor(41727);
                graphics.fillRect(4, 238, 12, 12);
                graphics.setColor(2047);
                graphics.fillRect(4, 252, 12, 12);
                Sprite font = fonts[0];
                font.setAlignment(0);
                font.drawText(graphics, getChunk(16384), 21, 224, 20);
                font.drawText(graphics, getChunk(16385), 21, 238, 20);
                font.drawText(graphics, getChunk(16386), 21, 252, 20);
                font.drawText(graphics, getChunk(16387), 21, 266, 20);
                font.setAlignment(2);
                font.drawText(graphics, getChunk(16391), 236, 238, 24);
                font.drawText(graphics, getChunk(16392), 236, 252, 24);
                font.drawText(graphics, getChunk(16393), 236, 266, 24);
                int firstWidth = font.textWidth(getChunk(16392));
                int secondWidth = font.textWidth(getChunk(16393));
                // indent is the wider of the 16392 and 16393 labels plus 4 pixels. It places 16389
                // and 16390 that far left of the margin used by those labels on the same rows.
                int indent = firstWidth > secondWidth ? firstWidth : secondWidth;
                indent += 4;
                font.setAlignment(0);
                font.drawText(graphics, getChunk(16388), 236, 224, 24);
                font.drawText(graphics, getChunk(16389), 236 - indent, 252, 24);
                font.drawText(graphics, getChunk(16390), 236 - indent, 266, 24);
                needsRedraw = false;
            }
        }
        if (busyFlag == 0)
        {
            int color = blendColors(16750080, 16765440, fontSet, 14);
            graphics.setColor(color);
            graphics.fillRect(4, 224, 12, 12);
            color = blendColors(65280, 16777215, fontSet, 14);
            graphics.setColor(color);
            graphics.fillRect(4, 266, 12, 12);
        }
    }

    /**
     * View centre in world units, reset from bonusA and bonusB when the overlay opens or the zoom
     * changes.
     */
    static int glyphDigitBase = 0;
    static int glyphUpperBase = 0;
    /**
     * Horizontal and vertical scale in 1/256 steps: pixels = world units * scale >> 8, so the
     * overlay's 16 gives one pixel per cell.
     */
    static int glyphLowerBase = 128;
    static int entryOffsets = 128;

    /**
     * Pool of 86 reusable score objects; poolUsed[i] is -1 while slot i is free and i while it is
     * taken.
     */
    static score[] sprites;
    static byte[] poolUsed;
    static int entityCount;

    /**
     * Takes the first free slot, resets its object and counts it. One of the 86 slots must be
     * free; with none, the scan stops at 86 and the indexing fails.
     */
    public static final score acquireSprite()
    {
        int index;
        for (index = 0; index < 86 && poolUsed[index] != -1; index++)
        {
        }
        sprites[index].reset(index);
        poolUsed[index] = (byte) index;
        entityCount++;
        return sprites[index];
    }

    /**
     * Frees a taken slot. If its object is still linked in the cost list, removeEntry first drops
     * the kind-2 entry keyed by this index; the object is then released and the slot marked free.
     */
    public static final void releaseSprite(int index)
    {
        byte slot = poolUsed[index];
        if (sprites[slot].getListSlot() != -1)
        {
            removeEntry(index, 2, sprites[slot].getListSlot());
        }
        sprites[slot].release();
        poolUsed[index] = -1;
        entityCount--;
    }

    /**
     * Builds the pool only once. Later calls only zero entityCount and leave the slot marks as
     * they are.
     */
    private static void initPool()
    {
        if (sprites == null)
        {
            sprites = new score[86];
            poolUsed = new byte[86];
            for (int index = 0; index < 86; index++)
            {
                poolUsed[index] = -1;
            }

            for (int index = 0; index < sprites.length; index++)
            {
                sprites[index] = new score();
            }

        }
        entityCount = 0;
    }

    /**
     * Deactivates a slot's object without freeing it; poolUsed values outside 0 to 85 are ignored.
     */
    private static void hideSprite(int index)
    {
        byte slot = poolUsed[index];
        if (slot >= 0 && slot < 86)
        {
            sprites[slot].setActive(false);
        }
    }

    /**
     * Steps every pooled object that has an animator, whether or not its slot is marked taken.
     */
    private static void updatePool()
    {
        for (int index = 0; index < 86; index++)
        {
            score sprite = sprites[index];
            if (sprite != null && sprite.animator != null)
            {
                sprite.update();
            }
        }
    }

    /**
     * highScores holds 40 entries of two ints: the packed entry word, which is -1 when free, and a
     * links word. Only entry words are reset, and links are rewritten when a slot is reused.
     */
    private static void initLru()
    {
        if (highScores == null)
        {
            highScores = new int[80];
        }

        for (int i = 0; i < 40; i++)
        {
            highScores[i << 1] = -1;
        }

        entryCount = 0;
        listHead = -1;
        listTail = -1;
    }

    // kind in bits 0-3, cost in bits 4-11, key in bits 12-31
    private static int packEntry(int kind, int cost, int key)
    {
        // Example: packEntry(2, 10, 5) is 2 | 160 | 20480 = 20642.
        return (kind & 0x0F) << 0 | (cost & 0XFF) << 4 | (key & 0XFFFFF) << 12;
    }

    private static int entryCost(int index)
    {
        // The mask after the shift removes the sign bits that >> copies in from a high key.
        return highScores[index << 1] >> 4 & 0XFF;
    }

    private static int entryKind(int index)
    {
        return highScores[index << 1] >> 0 & 0x0F;
    }

    private static int entryKey(int index)
    {
        return highScores[index << 1] >> 12 & 0XFFFFF;
    }

    // links word: previous index in the low 16 bits, next index in the high 16 bits
    private static int getPrevLink(int index)
    {
        return highScores[(index << 1) + 1] >> 0 & 0XFFFF;
    }

    private static void setPrevLink(int index, int prev)
    {
        // Each setter rewrites the whole links word, so it reads the other half first to keep it.
        int next = getNextLink(index);
        highScores[(index << 1) + 1] = (prev & 0XFFFF) << 0 | (next & 0XFFFF) << 16;
    }

    private static int getNextLink(int index)
    {
        return highScores[(index << 1) + 1] >> 16 & 0XFFFF;
    }

    private static void setNextLink(int index, int next)
    {
        int prev = getPrevLink(index);
        highScores[(index << 1) + 1] = (prev & 0XFFFF) << 0 | (next & 0XFFFF) << 16;
    }

    // inserts into the circular list, kept sorted by ascending cost
    public final static int insertEntry(int kind, int cost, int key)
    {
        // Uses the first free slot, so one of the 40 must be free, and links it before the first
        // entry whose cost is greater or equal, ahead of equal costs. With costs 3 and 7,
        // inserting 5 passes 3, finds 3 is not the tail, moves on to 7 and is linked between them.
        // An empty list becomes a one-element ring. The returned slot is what callers later pass
        // to removeEntry.
        int packed = packEntry(kind, cost, key);
        int index;
        for (index = 0; index < 40 && highScores[index << 1] != -1; index++)
        {
        }

        int current = listHead;
        highScores[index << 1] = packed;
        do
        {
            if (current == -1)
            {
                listTail = index;
                listHead = index;
                setPrevLink(index, index);
                setNextLink(index, index);
                break;
            }

            if (entryCost(current) >= cost)
            {
                // A new head also becomes the tail's next, keeping the ring closed.
                if (current == listHead)
                {
                    setPrevLink(current, index);
                    setNextLink(index, current);
                    listHead = index;
                    setNextLink(listTail, listHead);
                }
                else
                {
                    setPrevLink(index, getPrevLink(current));
                    setNextLink(getPrevLink(current), index);
                    setNextLink(index, current);
                    setPrevLink(current, index);
                }
                break;
            }

            // Reaching the tail without finding a cost at least as high appends the entry and
            // closes the ring back to the head.
            if (current == listTail)
            {
                setNextLink(current, index);
                setPrevLink(index, current);
                setNextLink(index, listHead);
                setPrevLink(listHead, index);
                listTail = index;
                break;
            }
        }
        while ((current = getNextLink(current)) != listHead);
        entryCount++;
        return index;
    }

    /**
     * Unlinks slot index only when its stored kind and key both match, so a mismatched or already
     * freed slot is left alone.
     */
    public final static void removeEntry(int key, int kind, int index)
    {
        int matches = 0;
        if ((highScores[index << 1] >> 0 & 0x0F) == kind)
        {
            if ((highScores[index << 1] >> 12 & 0XFFFFF) == key)
            {
                matches = 1;
            }

        }
        if (matches != 0)
        {
            unlinkEntry(index);
        }
    }

    /**
     * Removes a linked slot. The only element empties the list; a head passes headship to its next
     * and relinks the tail; any other element joins its neighbours, and a tail hands the tail role
     * to its previous entry. Only the entry word is set to -1.
     */
    private static void unlinkEntry(int index)
    {
        if (index == listHead)
        {
            if (listHead == listTail)
            {
                highScores[index << 1] = -1;
                listHead = -1;
                listTail = -1;
                entryCount--;
            }
            else
            {
                setPrevLink(getNextLink(index), listTail);
                setNextLink(listTail, getNextLink(index));
                listHead = getNextLink(index);
                highScores[index << 1] = -1;
                entryCount--;
            }

        }
        else if (index == listTail)
        {
            setNextLink(getPrevLink(index), getNextLink(index));
            setPrevLink(getNextLink(index), getPrevLink(index));
            listTail = getPrevLink(index);
            highScores[index << 1] = -1;
            entryCount--;
        }
        else
        {
            setNextLink(getPrevLink(index), getNextLink(index));
            setPrevLink(getNextLink(index), getPrevLink(index));
            highScores[index << 1] = -1;
            entryCount--;
        }

    }

    /**
     * Same reset as initLru without allocating, so highScores must already exist.
     */
    public final static void resetLru()
    {
        for (int index = 0; index < 40; index++)
        {
            highScores[index << 1] = -1;
        }

        entryCount = 0;
        listHead = -1;
        listTail = -1;
    }

    /**
     * Drops kind-1 entries whose key indexes a dataBuffer byte of -1. Free slots hold -1, whose
     * kind field reads 15, so they are skipped.
     */
    public final static void pruneEntries()
    {
        for (int index = 0; index < 40; index++)
        {
            if (entryKind(index) == 1)
            {
                if (dataBuffer[entryKey(index)] == -1)
                {
                    unlinkEntry(index);
                }
            }
        }
    }

    /**
     * Takes a pool slot, sets flag 1 when flagged, attaches sprite 0 and fills in layer,
     * animation, position and extra. It then registers a kind-2 entry costed by sprite.extra and
     * keyed by sprite.offsetX. setExtra must come first because the insert reads extra.
     */
    final static score createSprite(int animId, int x, int y, int extra, boolean flagged)
    {
        score sprite = acquireSprite();
        if (flagged)
        {
            sprite.flags |= 1;
        }

        sprite.animator = getSprite(0);
        sprite.setLayer(bloodMode);
        sprite.setAnimId(animId);
        sprite.addFlags(4115);
        sprite.setPosition(x, y);
        sprite.setExtra(extra);
        sprite.setOffsetY(insertEntry(2, sprite.extra, sprite.offsetX));
        return sprite;
    }

    /**
     * Three animation slots of 25 ints each; a value of -1 at index 15 marks a slot free. The
     * arrays are built by the first allocCell.
     */
    private static int[][] animFrames = (int[][]) null;
    private static int[][] cellStats = (int[][]) null;
    private static int[][][] animSequences = (int[][][]) null;
    private static int[] cellCursor = null;
    /**
     * List slot returned by insertEntry for each animation slot.
     */
    private static int[] cellSlot = null;
    public static Actor optionsMenu;

    /**
     * Claims the first free of three animation slots by copying 25 values from source, and returns
     * its index, or -1 when all are taken. The slot counts as taken only if source[15] is not -1,
     * since that value lands in index 15. Each claim makes a fresh 40 by 10 step table with column
     * 6 set to -1, clears the four stats, sets frame[24] to 1 and registers a kind-3 entry with
     * the given cost.
     */
    final static int allocCell(int[] source, int cost)
    {
        if (animFrames == null)
        {
            animFrames = new int[3][25];
            cellStats = new int[3][4];
            for (int slot = 0; slot < 3; slot++)
            {
                animFrames[slot][15] = -1;
                for (int stat = 0; stat < 4; stat++)
                {
                    cellStats[slot][stat] = 0;
                }
            }
            animSequences = new int[3][][];
            cellCursor = new int[3];
            for (int slot = 0; slot < 3; slot++)
            {
                cellCursor[slot] = -1;
            }
            cellSlot = new int[3];
        }
        int freeSlot = -1;
        for (int slot = 0; slot < 3; slot++)
        {
            if (animFrames[slot][15] == -1)
            {
                freeSlot = slot;
                break;
            }
        }
        if (freeSlot == -1)
        {
            return freeSlot;
        }
        animSequences[freeSlot] = new int[40][10];
        for (int step = 0; step < 40; step++)
        {
            animSequences[freeSlot][step][6] = -1;
        }

        int[] frame = animFrames[freeSlot];
        for (int i = 0; i < 25; i++)
        {
            frame[i] = source[i];
        }

        frame[24] = 1;
        for (int i = 0; i < 4; i++)
        {
            cellStats[freeSlot][i] = 0;
        }

        // split the rate into whole units (high 16 bits) and a step divisor (low 16 bits)
        int whole = frame[23] / 24;
        int remainder = frame[23] % 24;
        if (remainder != 0)
        {
            if (remainder > 12)
            {
                // Example: 30 gives whole 1 and remainder 6, so the divisor is 24/6 = 4 and the
                // stored value is 65540. For 42 the remainder is 18, so the divisor is -24/6 = -4,
                // kept as 0xFFFC, giving 131068. A zero remainder stays 0.
                remainder = -24 / (24 - remainder);
            }
            else
            {
                remainder = 24 / remainder;
            }
        }
        frame[23] = whole << 16 | remainder & 0xFFFF;
        cellSlot[freeSlot] = insertEntry(3, cost, freeSlot);
        return freeSlot;
    }

}
