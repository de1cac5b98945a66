/*
 * Draws a scaled overview map of the level into the middle band of a 240-pixel-wide screen, with a
 * title strip above it and a legend panel below it, and runs three small pools that other code
 * shares. drawMap drives each frame: it turns scrollX, drawState and the per-axis scales
 * alphaLevel and volume into a world-space view rectangle in keyHeld, then drawTiles walks blocks
 * of 30 by 18 cells and paints each block's fill, edges and hero marker. Dialog pages come from a
 * fixed pool of 86, tracked through pageUsed. Pages and particle slots each hold a handle in a
 * 40-entry circular linked list packed into buttonStates, so initLru must run before the first
 * add.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends Canvas implements Runnable
{

    static GloftPOPC midlet;
    private static Sprite[] sprites2;
    private static Dialog dialog;
    public static Sprite[] sprites = new Sprite[32];
    private static Sprite activeMenu;
    private static Sprite borderSprite;
    private static Sprite bubbleSprite;
    public static Player2 hero;
    static int[] tileFlags = new int[64];
    static byte eventCount;
    static int bloodEnabled;
    public static int currentLevel;
    private static boolean dirty;
    private static short[][] tileHeaders;
    private static int camX;
    private static int camY;
    static int exitPage;
    public static int flags;
    static int scrollX;
    static int drawState;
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
    static boolean dirty2;
    /**
     * drawMap stores the visible world rectangle here as left, top, right, bottom before it passes
     * the array to drawTiles.
     */
    static int[] keyHeld;
    /**
     * Blink phase that moves between 0 and 14 and is fed to blendColor; isPaused gives the
     * direction, with true counting up and false counting down.
     */
    static int frameCounter2;
    static boolean isPaused;
    static Sprite activeAnim;
    /**
     * Bit 0 draws the indicator left of the title, bit 1 the one right of it, bit 2 the one above
     * and bit 3 the one below.
     */
    static int buttonMask;
    static Dialog[] groups;
    static int pageCount;
    /**
     * For each pool index, -1 when the page is free, otherwise the index itself, which freePage
     * reads back as the slot.
     */
    static byte[] pageUsed;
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
     * Up to three particle slots of 25 ints each; entry 15 is -1 when the slot is free.
     */
    private static int[][] entityData;
    private static int[][] entityBounds;
    /**
     * Per slot, a ring of 40 particle records of 10 ints; savedXs holds the ring's last write
     * position and savedYs the slot's list handle.
     */
    private static int[][][] layerGrid;
    private static int[] savedXs;
    private static int[] savedYs;
    public static Actor cameraTarget;
    private static int scratchA;
    private static int scratchB;
    private static int scratchC;
    private static int lastRegion;
    private static int[] cellIndex2;
    private static int cellCols;
    private static int cellRows;
    public static byte controlMode;
    private static short[] glyphX;
    private static short[] glyphY;
    private static long[] timestamps;
    private static byte[] actorSlots;
    private static short[] cellMask;
    private static short[] cellState;
    static int drawPhase;
    static int focusIndex = -1;
    static int frameNo;
    static Graphics screenGraphics;
    private static boolean canExit = true;
    private static short[] itemCounts = new short[20];
    private static int busy;
    private static boolean needsRedraw2;
    private static int blinkTimer2;
    private static int[] angleTable = new int[2];
    public static int lastRequest = -1;
    private static String currentText;
    static int pendingIndex = -1;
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
                            drawMarker(x + (hero.posX / 16 - col) * (16 * alphaLevel >> 8), y + (hero.posY / 16 - cellRowIndex) * (16 * volume >> 8), blendColor(65280, 16777215, frameCounter2, 14));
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
        final int n2 = getCellCode(index, e);
        int n3 = 0;

        // The code that matches column 6 of the current tileHeaders row counts as empty, the same
        // as -1; an odd code other than 0xFF is passed to Actor.extractValue, and an even code
        // drops its low bit.
        if (n2 != (tileHeaders[GameScreen.getLastIndex2()][6] & 0xFFFF) && n2 != -1)
        {
            if ((n2 & 0x1) != 0x0 && n2 != 0xFF)
            {
                n3 = Actor.extractValue(n2, 2);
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
            final int textW = (textSprite = sprites2[0]).textWidth(getTile(4134 + currentLevel));

            if ((buttonMask & 0x1) != 0x0)
            {
                // frameCounter2 % 4 picks the animation frame, so the indicators cycle as the
                // blink phase moves.
                activeAnim.drawFrame(screenGraphics, 5, frameCounter2 % 4, 120 - textW / 2 - 8, 31, 0, 0, 0);
            }

            if ((buttonMask & 0x2) != 0x0)
            {
                activeAnim.drawFrame(screenGraphics, 6, frameCounter2 % 4, 120 + textW / 2 + 8, 31, 0, 0, 0);
            }

            if ((buttonMask & 0x4) != 0x0)
            {
                activeAnim.drawFrame(screenGraphics, 7, frameCounter2 % 4, 116, 18, 0, 0, 0);
            }

            if ((buttonMask & 0x8) != 0x0)
            {
                activeAnim.drawFrame(screenGraphics, 8, frameCounter2 % 4, 116, 49, 0, 0, 0);
            }

            textSprite.setTextStyle(0);
            textSprite.drawString(GameScreen.screenGraphics, getTile(4134 + currentLevel), 120, 36, 3);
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
                (textSprite = GameScreen.sprites2[0]).setTextStyle(0);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16384), 21, 221, 20);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16385), 21, 235, 20);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16386), 21, 249, 20);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16387), 21, 263, 20);

                textSprite.setTextStyle(2);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16391), 236, 235, 24);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16392), 236, 249, 24);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16393), 236, 263, 24);

                // The two lower left labels end 4 pixels left of the wider of the two
                // right-aligned labels they pair with, so the columns line up whatever the text
                // length.
                int textW = textSprite.textWidth(getTile(16392));
                int textW2;
                if ((textW2 = textSprite.textWidth(getTile(16393))) > textW)
                {
                    textW = textW2;
                }
                textW += 4;

                textSprite.setTextStyle(0);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16388), 236, 221, 24);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16389), 236 - textW, 249, 24);
                textSprite.drawString(GameScreen.screenGraphics, getTile(16390), 236 - textW, 263, 24);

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

    public static final Dialog allocPage()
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
        groups[i].setIndex(i);
        pageUsed[i] = (byte) i;
        ++pageCount;
        return groups[i];
    }

    public static final void freePage(final int page)
    {
        final byte slot = pageUsed[page];
        // The page's list entry is released only if it still holds state 2 and this page index, so
        // an entry reused by other code is left alone.
        if (groups[slot].getLink() != -1)
        {
            releaseLruEntry(page, 2, groups[slot].getLink());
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
            groups = new Dialog[86];
            pageUsed = new byte[86];
            for (int i = 0; i < 86; ++i)
            {
                pageUsed[i] = -1;
            }
            for (int i = 0; i < groups.length; ++i)
            {
                groups[i] = new Dialog();
            }
        }
        pageCount = 0;
    }

    private static void releasePage(final int page)
    {
        final byte slot;
        // The slot is deactivated but stays marked as used in pageUsed.
        if ((slot = pageUsed[page]) > 0 && slot < 86)
        {
            groups[slot].setActive(false);
        }
    }

    private static void updatePages()
    {
        for (int i = 0; i < 86; ++i)
        {
            final Dialog page;
            if ((page = groups[i]) != null && page.data != null)
            {
                page.clearData();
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

    static final Dialog createPage(final int x, final int y, final int count, final int state, final boolean flagged)
    {
        final Dialog dialog = allocPage();
        if (flagged)
        {
            final Dialog dialog2 = dialog;
            // Setting bit 1 of the page's flags is the only effect of flagged.
            dialog2.flags |= 1;
        }
        dialog.data = getSpriteByPacked(0);
        dialog.setOwner(bloodEnabled);
        dialog.setId(x);
        dialog.setType(4115);
        dialog.setPosition(y, count);
        dialog.setDuration(state);
        // The page registers a state-2 entry whose count is the page's posX and whose index is its
        // posY, and keeps the returned handle as its link.
        dialog.setLink(addLruEntry(2, dialog.posX, dialog.posY));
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
}
