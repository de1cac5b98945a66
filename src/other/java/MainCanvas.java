/*
 * Holds the game's shared state in static fields and provides three subsystems: particle emitters,
 * a queue of filled rectangles, and a scrolling camera with parallax layers. spawnBurst or
 * per-frame spawning in updateSequences writes particles into one of three slots. Each slot has a
 * 40-entry ring buffer, which drawSequences renders relative to the view. When the last slot
 * stops, all particle arrays are set to null together, so every particle method checks them before
 * use. The camera moves its centre (lastKeyA/lastKeyB) toward an anchor under the flags2 bits and
 * clamps it to bounds inset by half a screen (120 by 134). updateCells and updateSceneView then
 * derive layer positions and the 480 by 288 cell the player is in.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all callers work on one shared game state whichever instance
 * they hold.
 */
final class MainCanvas extends Canvas implements Runnable {
    static GloftPOPC midlet;
    private static Menu dialog;
    public static SpriteSheet[] sprites2 = new SpriteSheet[31];
    private static SpriteSheet anchorSprite, buttonSprite, arrowFrame, badge;
    private static Menu currentMenu;
    public static Player player;
    public static Actor[] entities;
    public static int[] slotIndex = new int[4];
    public static int entityCount;
    public static int cursorPos;
    private static int[] scratch = new int[8];
    public static int actionTimer;
    static byte[][][] mapData;
    static byte[] eventTypes = new byte[64];
    static byte eventCount, eventFlags;
    static boolean fullVersion;
    static int bloodMode = 0;
    static int difficulty;
    public static int levelIndex, mode, difficulty2;
    private static Image backBuffer;
    private static boolean exitRequested3;
    /**
     * Acts as the map's right extent: camera bounds and layer centres are clamped against it.
     */
    private static int lastSelection;
    /**
     * Acts as the map's bottom extent for the camera and layer clamps.
     */
    private static int frameCounter2;
    /**
     * When set, particle rows are mirrored through invertRow before drawing.
     */
    static boolean levelUnlocked = false;
    static int[] cellData;
    public static int score;
    static int fadeTimer = 0;
    static int coinCount2 = 0;
    static SpriteSheet iconSheet = null;
    static int cursorFlags = 0;
    public static int cameraX2;
    /**
     * Emitter settings per slot. [0..1] is the world offset and [2] the base z. The pairs [3..4],
     * [5..6], [7..8] give x, y and z ranges. [9..14] give velocity ranges, [15..16] the lifetime
     * range and [17..18] the gravity range. [19] is drag, [21] the animation and [22] an optional
     * static frame or -1. [23] packs the spawn rate, and [24] is a frame counter. [15] == -1 marks
     * a free slot.
     */
    private static int[][] animFrames = null;
    /**
     * Per slot, the bounding box of its live particles as minX, minY, maxX, maxY in 8.8 fixed
     * point, rebuilt every update.
     */
    private static int[][] cellStats = null;
    /**
     * Per slot, 40 particle records. [0..2] hold x and y in 8.8 and z, [3..5] the velocities, [6]
     * the remaining life (negative means dead), [7] the age, [8] gravity and [9] drag.
     */
    private static int[][][] animSequences = null;
    /**
     * Per slot, the ring index of the most recently written particle.
     */
    private static int[] cellCursor = null;
    /**
     * Per slot, the value handed to removeEntry when the slot is released.
     */
    private static int[] cellSlot = null;
    private static int lineCount;
    /**
     * Created on first use with four boxes of {visible flags, x, y, w, h, colour}; ids passed in
     * must be 0 to 3.
     */
    static int[][] actorSlots;
    /**
     * Per parallax layer: x numerator, x denominator, y numerator, y denominator. Layer 0 scrolls
     * at a quarter of the camera, layer 1 at a sixteenth.
     */
    static byte[][] sizeTable = {{1, 4, 1, 4}, {1, 16, 1, 16}};
    /**
     * Per parallax layer, the clamped centre x and y computed by updateCells.
     */
    static short[][] cells = new short[2][2];
    /**
     * Shake offsets, indexed by the remaining shake count; the last frame uses index 0, which is
     * offset 0.
     */
    private static final int[] colorTable2 = {0, -2, 2, -3, 3, -3, 3};
    /**
     * The actor the camera focuses on; updateCamera and centerOnTarget read its position, flags
     * and motion.
     */
    public static Actor optionsMenu;
    /**
     * Camera behaviour bits read by updateCamera. 0x10 freezes the camera, 0x1 centres on the
     * focus and 0x2 leads the player horizontally. 0x4 keeps the anchor, and 0x20 enables
     * updateSceneView.
     */
    private static int flags2;
    /**
     * Current camera centre in world pixels, always kept inside the bounds in buttonYs by
     * setCameraPos.
     */
    private static int lastKeyA;
    private static int lastKeyB;
    /**
     * Displayed centre: the camera centre plus any shake offset, used to convert world to screen
     * coordinates.
     */
    public static int viewX;
    public static int cameraY;
    /**
     * Where the camera is heading; updateCamera moves lastKeyA/lastKeyB toward it.
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Horizontal camera speed in 8.8 fixed point; after each update it holds the distance actually
     * moved.
     */
    private static int anchorW;
    /**
     * Vertical camera speed in 8.8 fixed point, handled like anchorW.
     */
    private static int dirtyRegion;
    /**
     * Camera bounds as left, top, right, bottom; the centre is clamped to them inset by 120 and
     * 134.
     */
    private static int[] buttonYs = {120, 134, 120, 134};
    /**
     * Frames of screen shake still to play; each frame consumes one.
     */
    private static int selectionFlag;
    /**
     * Current scene rectangle as x1, y1, x2, y2; it doubles as the camera bounds and the reference
     * for overlapsView.
     */
    static short[] itemIcons;
    /**
     * Index of the scene cell the player was last seen in, used to notice cell changes.
     */
    private static int selectedTile = 0;
    /**
     * Per scene cell flag bits; updateSceneView sets bit 1 on each cell the player occupies.
     */
    private static int[] bufferInts;
    /**
     * Number of scene cells per row, used to turn column and row into a flat index.
     */
    private static int mapStride;
    /**
     * Frame bits. 0x4 means the player changed cell this frame. 0x2 mirrors whether 0x1 was set
     * during the previous frame.
     */
    public static byte fadeLevel2 = 0;
    private static short[] actorBufA;
    private static short[] actorBufB;
    private static byte[] packedBytes;
    private static short[] packedShorts;
    private static short[][] charCodes;
    /**
     * Maps an index to an entity index, or -1 when none is attached.
     */
    private static byte[] dataBuffer;
    static byte[] levelBytes;
    static long lastTickTime;
    private static int tickCounter = 0;
    static int stateCounter;
    static int pendingState = -1;
    private static int lastIndex = -1;
    private static int prevIndex = -1;
    private static byte[] indexBytes;
    private static int nextIndex = -1;
    static Graphics graphics;
    private static int savedX;
    private static int savedY;
    private static byte[] primaryBytes = new byte[20];
    private static byte[] secondaryBytes = new byte[20];
    public static boolean stateFlag = false;
    private static int[] valueTable;
    static int activeIndex = -1;
    static short[] stateShorts;

    /**
     * Spawns a burst of particles at the given position using the game's
     * particle system.
     *
     * @param x     burst origin X
     * @param y     burst origin Y
     * @param count number of spawn points on the circle
     * @param steps number of burst steps
     * @param r     spawn radius
     * @param alpha angle offset of the spawn points in degrees
     */
    final static void spawnBurst(int x, int y, int count, int steps, int r, int alpha) {
        // initSequence — creates a new particle sequence slot
        int[] init = new int[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0, 1, -1, 0, 0};
        // The template leaves [15] at 0 so the slot counts as active, sets the animation to 1 and
        // the static frame to -1, and zeroes the spawn rate so nothing spawns per frame.
        int seqIdx = allocCell(init, 8);

        // Build spawn points (circle distribution)
        int n = count;
        // Spawn points are in 8.8 fixed point, like the particle positions they seed.
        int[] px = new int[n];
        int[] py = new int[n];
        // One point sits exactly at the origin, since spreading it round a circle would only
        // offset it.
        if (n == 1) {
            px[0] = x << 8;
            py[0] = y << 8;
        } else {
            for (int i = 0; i < n; i++) {
                // Points are spaced evenly from alpha; for example count 4 and alpha 0 give angles
                // 0, 90, 180 and 270.
                int a = alpha + i * 360 / n + 0;
                px[i] = (x << 8) + ((cosDeg(a) * r) >> 6);
                py[i] = (y << 8) + ((sinDeg(a) * r) >> 6);
            }
        }

        int burstCount = steps;
        // The angle is in 8.8 degrees and sweeps from 181 across about 179 degrees. With steps =
        // 4, stepAngle is 11456 and the angles are 181, 225, 270 and 315.
        int stepAngle = 45824 / burstCount;
        int ang = 46336;
        while (burstCount-- > 0) {
            // Dropping the low byte gives whole degrees for the trig lookups.
            int fi = ang >> 8; // fixed-point to degrees
            int vx = (cosDeg(fi) * 5 >> 6);
            int vy = (sinDeg(fi) * 1 >> 6);
            int dx = (cosDeg(fi) * 2 / 1 >> 6);
            int dy = (sinDeg(fi) * 12 / 1 >> 6);
            // All particles in one step share the same random lifetime and gravity, so each ring
            // of points moves together.
            int life1 = 8 + nextRandom(4);
            int life2 = 0 + nextRandom(1);
            // Each step adds one particle per point, so count times steps particles in all. More
            // than 40 overwrite the oldest in the ring.
            for (int i = 0; i < n; i++) {
                // addSequenceEntry — adds a particle to the active sequence
                addSequenceEntry(px[i] + vx, py[i] + vy, 0,
                        dx, dy, 0, life1, life2, 0, seqIdx);
            }
            ang += stepAngle;
        }
        // Passing true marks the slot as draining: no more spawning, and updateSequences frees it
        // once every particle has died.
        stopSequence(seqIdx, true);
    }

    /**
     * Frees all particle emitter data.
     */
    static final void releaseAnimData() {
        // Releases only the slots still marked active, then drops every particle array together.
        if (animFrames == null) return;
        for (int i = 0; i < 3; i++) {
            if (animFrames[i][15] != -1) {
                removeEntry(i, 3, cellSlot[i]);
            }
        }
        cellCursor = null;
        animSequences = null;
        animFrames = null;
        cellStats = null;
        cellSlot = null;
    }

    /**
     * Terminates a particle sequence, optionally stopping the emitter smoothly.
     *
     * @param i          sequence slot index
     * @param immediate  if true enters a draining state; if false stops and frees the emitter
     */
    final static void stopSequence(int i, boolean immediate) {
        int[] anim = animFrames[i];
        if (immediate) {
            // The counter at [24] doubles as the draining marker; updateSequences skips spawning
            // for such slots.
            anim[24] = Integer.MIN_VALUE; // mark as dying
            return;
        }
        // Marks the slot free before the scan below, so this slot is not counted as still active.
        anim[15] = -1;
        removeEntry(i, 3, cellSlot[i]);
        // check whether any other sequence is still active
        boolean anyActive = false;
        for (int j = 0; j < 3; j++) {
            if (animFrames[j][15] != -1) {
                anyActive = true;
                break;
            }
        }
        // While another slot is live, only this slot's particles are dropped, keeping the shared
        // arrays for the others.
        if (anyActive) {
            animSequences[i] = null;
            return;
        }
        // With no slot active, all particle storage is released; later calls see null and return
        // early.
        cellCursor = null;
        animSequences = null;
        animFrames = null;
        cellStats = null;
        cellSlot = null;
    }

    /**
     * Sets the world-space offset for a particle sequence.
     *
     * @param i sequence slot
     * @param x absolute X offset
     * @param y absolute Y offset
     */
    final static void setAnimOffset(int i, int x, int y) {
        int[] anim = animFrames[i];
        anim[0] = x;
        anim[1] = y;
    }

    /**
     * Copies the particle bounding box of a slot.
     *
     * @param i    slot index
     * @param dest target array of at least 4 ints
     */
    final static void copyCellStats(int i, int[] dest) {
        for (int j = 0; j < 4; j++) {
            // Shifting by 8 turns the 8.8 bounds into whole pixels.
            dest[j] = cellStats[i][j] >> 8;
        }
    }

    /**
     * Adds a particle to the active burst.
     *
     * @param ax position X (8.8 fixed)
     * @param ay position Y (8.8 fixed)
     * @param az initial height
     * @param vx initial velocity X
     * @param vy initial velocity Y
     * @param vz initial velocity Z
     * @param lf lifetime frames
     * @param fl gravity subtracted from the Z velocity each frame
     * @param gr horizontal drag
     * @param lv sequence slot
     */
    private static void addSequenceEntry(int ax, int ay, int az,
                                          int vx, int vy, int vz,
                                          int lf, int fl, int gr, int lv) {
        // The cursor moves before writing, so it always points at the newest particle. At 40 it
        // wraps and the oldest entry is overwritten.
        cellCursor[lv]++;
        // ring buffer of 40 particles
        if (cellCursor[lv] >= 40) {
            cellCursor[lv] = 0;
        }
        int[] pt = animSequences[lv][cellCursor[lv]];
        pt[0] = ax;
        pt[1] = ay;
        pt[2] = az;
        pt[3] = vx;
        pt[4] = vy;
        pt[5] = vz;
        pt[6] = lf;
        // Age restarts at 0 so the particle's animation begins at its first frame.
        pt[7] = 0;
        pt[8] = fl;
        pt[9] = gr;
    }

    /**
     * Advances all particle sequences by one game frame.
     */
    private static void updateSequences() {
        // Update particle sequences
        if (animSequences != null) {
            for (int i = 0; i < 3; i++) {
                if (animSequences[i] == null) continue;
                int active = 0;
                int[] stats = cellStats[i];
                // The box is reset to an empty extreme so the first live particle sets all four
                // edges.
                stats[1] = Integer.MAX_VALUE;
                stats[0] = Integer.MAX_VALUE;
                stats[3] = Integer.MIN_VALUE;
                stats[2] = Integer.MIN_VALUE;

                for (int j = 0; j < 40; j++) {
                    int[] p = animSequences[i][j];
                    // A negative life marks a dead or unused entry.
                    if (p[6] < 0) continue;
                    active++;
                    // A particle with life L is moved on L+1 updates, since it is only skipped
                    // once life is already negative. It is not drawn after the last one.
                    p[6]--;
                    p[7]++;
                    p[0] += p[3];
                    p[1] += p[4];
                    p[2] += p[5];
                    // Gravity is taken off the z velocity after z moves, so height rises then
                    // falls.
                    p[5] -= p[8];

                    if (p[9] != 0) {
                        // Drag moves x velocity toward zero without crossing it. For example, vx
                        // 300 with drag 100 becomes 200, then 100, then 0; vx -50 with drag 100
                        // becomes 0.
                        p[3] = (p[3] > 0) ? ((p[9] >= p[3]) ? 0 : (p[3] - p[9])) :
                               ((p[3] < 0) ? ((-p[9] <= p[3]) ? 0 : (p[3] + p[9])) : 0);
                    }

                    int sx = p[0];
                    // Height is drawn upward on screen, so it is subtracted from y.
                    int sy = p[1] - p[2];
                    if (stats[0] > sx) stats[0] = sx;
                    if (stats[1] > sy) stats[1] = sy;
                    if (stats[2] < sx) stats[2] = sx;
                    if (stats[3] < sy) stats[3] = sy;
                }

                // A draining slot with no live particles left is freed.
                if (active == 0 && animFrames[i][24] == Integer.MIN_VALUE) {
                    stopSequence(i, false);
                    // Freeing the last slot nulls the arrays, so the loop must stop.
                    if (animSequences == null) return;
                }
            }
        }

        if (animFrames == null) return;

        // Spawn new sequence particles
        for (int i = 0; i < 3; i++) {
            int[] a = animFrames[i];
            // Free or draining slots spawn nothing.
            if (a[15] == -1 || a[24] == Integer.MIN_VALUE) continue;

            // [23] packs a base count per frame in its high 16 bits and a signed interval in its
            // low 16 bits.
            int spawnCount = (a[23] >> 16) & 0xFFFF;
            short interval = (short)(a[23] & 0xFFFF);
            // A negative interval -N adds one extra particle on every frame except when the
            // counter reaches N. For N = 3 that is two frames out of three after the first cycle.
            if (interval < 0) {
                if (a[24] >= -interval) a[24] = 0;
                else spawnCount++;
            } else if (interval > 0) {
                // A positive interval N adds one extra particle every N frames, when the counter
                // reaches N and restarts.
                if (a[24] >= interval) {
                    a[24] = 0;
                    spawnCount++;
                }
            }
            // The counter advances after the checks, so a fresh slot with interval 3 gets its
            // first extra particle on its fourth frame.
            a[24]++;

            for (int j = 0; j < spawnCount; j++) {
                // Each value is picked from its min..max pair by adding a random amount to the
                // min. Only position is converted to 8.8; drag is copied unchanged.
                addSequenceEntry(
                    (a[0] + a[3] + nextRandom(a[4] - a[3] + 1)) << 8,
                    (a[1] + a[5] + nextRandom(a[6] - a[5] + 1)) << 8,
                    a[2] + a[7] + nextRandom(a[8] - a[7] + 1),
                    a[9] + nextRandom(a[10] - a[9] + 1),
                    a[11] + nextRandom(a[12] - a[11] + 1),
                    a[13] + nextRandom(a[14] - a[13] + 1),
                    a[15] + nextRandom(a[16] - a[15] + 1),
                    a[17] + nextRandom(a[18] - a[17] + 1),
                    a[19], i);
            }
        }
    }

    /**
     * Renders a particle sequence on screen.
     *
     * @param i sequence slot index
     */
    final static void drawSequences(int i) {
        if (animSequences == null || animSequences[i] == null) return;
        int[] a = animFrames[i];
        SpriteSheet img = getSpriteAt(1, 0);

        for (int j = 0; j < 40; j++) {
            int[] p = animSequences[i][j];
            if (p[6] < 0) continue;
            // World to screen: subtract the view's left edge. The vertical form also adds the
            // 16-pixel top margin.
            int x = (p[0] >> 8) - (viewX - 120) + 0;
            int y = ((p[1] - p[2]) >> 8) - (cameraY - 134) + 16;
            // Mirrors the row vertically within the 16 to 284 range.
            if (levelUnlocked) y = invertRow(y);

            // The optional static frame is drawn first, under the animation.
            if (a[22] != -1) {
                img.drawFrame(graphics, a[22], x, y, 0, 0, 0);
            }
            // Age modulo the frame count loops the animation for as long as the particle lives.
            img.drawAnimFrame(graphics, a[21], p[7] % img.getFrameCount(a[21]), x, y, 0, 0, 0);
        }
    }

    /**
     * Checks whether any lines are pending.
     */
    final static boolean hasPendingLines() {
        // Reports whether lineCount is non-zero.
        if (lineCount != 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the queued actor boxes.
     */
    final static void flushLines() {
        // Boxes are drawn straight to the screen with no camera offset.
        drawActorBoxes();
        if (lineCount == 0) {
            return;
        }
    }

    /**
     * Adds a coloured actor bounding box to the render queue.
     *
     * @param id       box slot index
     * @param cellData int[5]  {x, y, w, h, colour}
     */
    final static void setActorBox(int id, int[] cellData) {
        if (actorSlots == null) {
            actorSlots = new int[4][6];
        }
        // cellData[0..4] go to slots 1..5, keeping slot 0 for the flags.
        System.arraycopy(cellData, 0, actorSlots[id], 1, 5);
        // Assigning 1 also clears any other flag bits in the slot.
        actorSlots[id][0] = 1; // set visible flag
    }

    /**
     * Clears all actor bounding boxes from the render queue.
     */
    final static void clearActorBoxes() {
        if (actorSlots == null) return;
        for (int i = 0; i < actorSlots.length; i++) {
            clearActorBox(i);
        }
    }

    /**
     * Removes a single actor bounding box from the render queue.
     *
     * @param id box slot index
     */
    final static void clearActorBox(int id) {
        if (actorSlots == null) return;
        // Only the flag is cleared; the old box data stays until overwritten.
        actorSlots[id][0] = 0; // clear visible flag
    }

    /**
     * Renders all queued actor bounding boxes.
     */
    final static void drawActorBoxes() {
        if (actorSlots == null) return;
        for (int i = 0; i < actorSlots.length; i++) {
            int[] b = actorSlots[i];
            if ((b[0] & 1) != 0) { // visible flag
                graphics.setColor(b[5]);
                // Coordinates are used as stored, so boxes sit in screen space.
                graphics.fillRect(b[1], b[2], b[3], b[4]);
            }
        }
    }

    /**
     * Updates the scrolled layer positions from the camera offset,
     * scaled by each layer's ratio and clamped to the map.
     */
    static final void updateCells() {
        for (int i = 0; i < 2; i++) {
            int x = getCamOffsetX();
            int y = getCamOffsetY();
            byte xOffset = sizeTable[i][0];
            byte xOffset2 = sizeTable[i][1];
            byte yOffset = sizeTable[i][2];
            byte yOffset2 = sizeTable[i][3];
            // Scales the camera's top-left offset by the layer ratio. For example, an x offset of
            // 400 gives 100 on layer 0, a centre of 220 after adding 120.
            x = ((x * xOffset) / xOffset2);
            y = ((y * yOffset) / yOffset2);
            x += 120;
            int y2 = y;
            y2 += 134;
            // Each layer centre is kept at least half a screen inside the map.
            x = clampIndex(x, 120, lastSelection - 120);
            y = clampIndex(y2, 134, frameCounter2 - 134);
            cells[i][0] = (short) x;
            cells[i][1] = (short) y;
        }
    }

    /**
     * Index -1 selects the main view instead of a parallax layer.
     */
    final static int getCellX(int i) {
        if (i == -1) {
            return viewX;
        }
        return cells[i][0];
    }

    final static int getCellY(int i) {
        if (i == -1) {
            return cameraY;
        }
        return cells[i][1];
    }

    /**
     * Centre minus half the screen width gives the left edge.
     */
    final static int getCellOffsetX(int i) {
        return getCellX(i) - 120;
    }

    final static int getCellOffsetY(int i) {
        return getCellY(i) - 134;
    }

    private static void updateCamera() {
        int flags = flags2;
        // Bit 0x10 freezes the camera, including its speed updates; shake below still plays.
        if ((flags & 0x10) == 0) {
            int fx = lastKeyA;
            int fy = lastKeyB;
            int dx = 0;
            int dy = 0;
            // Without 0x4 the anchor is reset to the current centre, so only 0x1 or 0x2 can give
            // it a target.
            if ((flags & 0x4) == 0) {
                anchorX = lastKeyA;
                anchorY = lastKeyB;
            }
            // 0x1 wins over 0x2 when both are set.
            if ((flags & 0x1) != 0) {
                centerOnTarget();
            } else if ((flags & 0x2) != 0) {
                anchorX = getTargetX();
            }
            // The anchor is clamped like the centre, so the camera never aims at a point it cannot
            // reach.
            anchorX = clampIndex(anchorX, buttonYs[0] + 120, buttonYs[2] - 120);
            anchorY = clampIndex(anchorY, buttonYs[1] + 134, buttonYs[3] - 134);
            if (anchorX != lastKeyA || anchorY != lastKeyB) {
                int h = 0;
                // h is set when the target lies against the current horizontal speed, that is, the
                // camera must reverse.
                if (((anchorX < lastKeyA) && (anchorW > 0)) || ((anchorX > lastKeyA) && (anchorW < 0))) {
                    h = 1;
                }
                // On a reversal, 0x800000 cancels both speeds at once.
                if (((flags & 0x800000) != 0) && (h != 0)) {
                    anchorW = 0;
                    dirtyRegion = 0;
                }
                // Eased horizontal motion: speed grows by 128 (half a pixel) per frame. It is
                // capped at 4096 (16 pixels) and at the remaining distance.
                if ((flags & 0x100000) != 0) {
                    int fvx = ((anchorX - lastKeyA) << 8);
                    int maxVx = 0;
                    if (fvx < 0) {
                        maxVx = Math.max(-4096, fvx);
                        // The cap stays on the side of the target, so speed only builds toward it.
                        anchorW = clampIndex(anchorW - 128, maxVx, 0);
                    } else if (fvx > 0) {
                        maxVx = Math.min(4096, fvx);
                        anchorW = clampIndex(anchorW + 128, 0, maxVx);
                    }
                    dx = anchorW;
                    // When the remaining distance is within the cap and 0x1000000 is set, the snap
                    // flag is raised. It is raised on the local copy only, so it lasts just this
                    // frame.
                    if (((flags & 0x1000000) != 0) && (maxVx == fvx)) {
                        flags |= 0x20000;
                    }
                }
                if ((flags & 0x200000) != 0) {
                    int fvy = ((anchorY - lastKeyB) << 8);
                    int maxVy = 0;
                    if (fvy < 0) {
                        maxVy = Math.max(-4096, fvy);
                        dirtyRegion = clampIndex(dirtyRegion - 128, maxVy, 0);
                    } else if (fvy > 0) {
                        maxVy = Math.min(4096, fvy);
                        dirtyRegion = clampIndex(dirtyRegion + 128, 0, maxVy);
                    }
                    dy = dirtyRegion;
                    if (((flags & 0x1000000) != 0) && (maxVy == fvy)) {
                        flags |= 0x40000;
                    }
                }
                // 0x10000 jumps straight to the anchor, overriding any eased speed.
                if ((flags & 0x10000) != 0) {
                    dx = ((anchorX - lastKeyA) << 8);
                    dy = ((anchorY - lastKeyB) << 8);
                } else if ((flags & 0x20000) != 0 || (flags & 0x40000) != 0) {
                    if ((flags & 0x20000) != 0) {
                        int fa = (anchorX - lastKeyA) << 8;
                        dx = (fa * 256) >> 8;
                    }
                    if ((flags & 0x40000) != 0) {
                        int fa = (anchorY - lastKeyB) << 8;
                        dy = (fa * 256) >> 8;
                    }
                }
                if ((flags & 0x400000) != 0 && (h != 0)) {
                    anchorW = (anchorW * 256) >> 8;
                    if (anchorW > -256 && anchorW < 256) {
                        anchorW = 0;
                    }
                    dx = anchorW;
                }
                // With 0x80000, horizontal motion holds while the focus actor's motion[2] is zero.
                if ((flags & 0x80000) != 0 && Math.abs(((Actor) optionsMenu).motion[2]) <= 0) {
                    dx = 0;
                }
                moveCamera(dx >> 8, dy >> 8);
            }
            // Speeds are rebuilt from the distance actually moved, so clamping at the bounds also
            // reduces the speed.
            anchorW = ((lastKeyA - fx) << 8);
            dirtyRegion = ((lastKeyB - fy) << 8);
        }
        // Shake offsets are applied to the view only, leaving the camera centre as it was.
        if (selectionFlag > 0) {
            selectionFlag--;
            // The same offset is used for both axes; a shake of 3 frames uses indices 2, 1, 0,
            // that is offsets 2, -2 and 0.
            int o = colorTable2[selectionFlag % colorTable2.length];
            setViewOffset(o, o);
        }
    }

    private static void centerOnTarget() {
        int tx = getPlayerCenterX();
        int ty = getPlayerCenterY();
        // The horizontal gap is clamped to 168 and the vertical gap to plus or minus 128 before
        // scaling.
        int dx = Math.abs(tx - optionsMenu.x);
        dx = clampIndex(dx, 0, 168);
        int dy = ty - optionsMenu.y;
        if (dy > 0) {
            dy = clampIndex(dy, 0, 128);
        } else {
            dy = clampIndex(dy, -128, 0);
        }
        int fx = (dx - 0) << 8;
        int fy = (dy - 32) << 8;
        // Scales the gap to at most 136 pixels and biases y by -32. For example, a focus 168
        // pixels left of centre with equal y gives anchorX = tx - 136 and anchorY = ty + 17.
        fx = (fx * 136) / 168;
        fy = (fy * 136) / 256;
        dx = fx >> 8;
        dy = fy >> 8;
        if (optionsMenu.x < tx) {
            dx = -dx;
        }
        // The anchor is placed opposite the focus's offset from the scene centre.
        dy = -dy;
        anchorX = tx + dx;
        anchorY = ty + dy;
    }

    public final static void refreshCamera() {
        if ((flags2 & 0x10) == 0) {
            int flags = flags2;
            // Centres on the target and jumps there in one step, then puts the previous flags
            // back.
            flags2 = 0x10000 | 0x20 | 0x1;
            updateCamera();
            flags2 = flags;
        }
    }

    /**
     * data needs at least six entries: the centre followed by the four bounds.
     */
    public final static void saveCamera(short[] data) {
        data[0] = (short) lastKeyA;
        data[1] = (short) lastKeyB;
        data[2] = (short) buttonYs[0];
        data[3] = (short) buttonYs[1];
        data[4] = (short) buttonYs[2];
        data[5] = (short) buttonYs[3];
    }

    public final static void restoreCamera(short[] data, int mode) {
        // Mode 0 undoes saveCamera and drops any speed, so no easing carries over.
        if (mode == 0) {
            lastKeyA = data[0];
            lastKeyB = data[1];
            anchorX = lastKeyA;
            anchorY = lastKeyB;
            anchorW = 0;
            dirtyRegion = 0;
            setCameraBounds(data[2], data[3], data[4], data[5]);
        } else if (mode == 1) {
            if (data == null) {
                setFocusActor(player);
                centerOnTarget();
            } else {
                anchorX = data[0];
                anchorY = data[1];
            }
            resetBounds();
            flags2 |= 0x4;
            flags2 &= ~0x1;
            flags2 &= ~0x20;
            setState(6, 0);
        }
    }

    private static int getTargetX() {
        int x = player.x;
        // Leads the player horizontally by 48 pixels per unit of difficulty2.
        x += difficulty2 * 48;
        return x;
    }

    private static void setFocusActor(Actor a) {
        optionsMenu = a;
    }

    private static void resetCamera() {
        // Defaults: centring, scene tracking, eased x and y, reversal damping and snap-on-arrival.
        flags2 = 0x1700021;
        resetBounds();
        anchorW = 0;
        dirtyRegion = 0;
        selectionFlag = 0;
        setFocusActor(null);
    }

    private static void setCameraPos(int x, int y) {
        // Also resets the view to the centre, which ends any shake offset.
        lastKeyA = clampIndex(x, buttonYs[0] + 120, buttonYs[2] - 120);
        lastKeyB = clampIndex(y, buttonYs[1] + 134, buttonYs[3] - 134);
        viewX = lastKeyA;
        cameraY = lastKeyB;
    }

    private static void setViewOffset(int dx, int dy) {
        // The shake offset is clamped like the centre so the view never leaves the bounds.
        viewX = clampIndex(lastKeyA + dx, buttonYs[0] + 120, buttonYs[2] - 120);
        cameraY = clampIndex(lastKeyB + dy, buttonYs[1] + 134, buttonYs[3] - 134);
    }

    private static void moveCamera(int dx, int dy) {
        setCameraPos(lastKeyA + dx, lastKeyB + dy);
    }

    private static int getCameraTargetX() {
        return lastKeyA;
    }

    private static int getCameraTargetY() {
        return lastKeyB;
    }

    private static int getCamOffsetX() {
        return lastKeyA - 120;
    }

    private static int getCamOffsetY() {
        return lastKeyB - 134;
    }

    private static void resetBounds() {
        setCameraBounds(0, 0, lastSelection, frameCounter2);
    }

    private static void setCameraBounds(int x1, int y1, int x2, int y2) {
        // Bounds are kept inside the map; the current position is then re-clamped to them.
        buttonYs[0] = clampIndex(x1, 0, lastSelection);
        buttonYs[1] = clampIndex(y1, 0, frameCounter2);
        buttonYs[2] = clampIndex(x2, 0, lastSelection);
        buttonYs[3] = clampIndex(y2, 0, frameCounter2);
        setCameraPos(lastKeyA, lastKeyB);
    }

    private static void setBoundsFromArray(short[] bounds) {
        setCameraBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    public final static void setSelectionFlag(int v) {
        selectionFlag = v;
    }

    public final static void resetViewToAnchor() {
        selectionFlag = 0;
        viewX = lastKeyA;
        cameraY = lastKeyB;
    }

    final static int clampViewX(int x) {
        int vx = x;
        int left = viewX - (240 / 2);
        final int fieldWidth = 240;
        // Converts a world x to a screen x clamped to 0..240.
        return clampIndex(vx, left, left + fieldWidth) - (viewX - 120) + 0;
    }

    final static int clampViewY(int y) {
        int vy = y;
        int top = cameraY - (268 / 2);
        final int fieldHeight = 268;
        // Converts a world y to a screen y clamped to the 16..284 band below the top margin.
        return clampIndex(vy, top, top + fieldHeight) - (cameraY - 134) + 16;
    }

    final static int invertRow(int row) {
        // Mirrors rows within 16..284, so 16 maps to 284 and 284 to 16.
        return 16 + (284 - row);
    }

    /**
     * Updates the scene viewport and tile marks each frame.
     */
    final static void updateSceneView() {
        // Scene tracking runs only while 0x20 is set.
        if ((flags2 & 0x20) == 0) return;
        // A focus actor with 0x8000000 set skips the update after calling detachSlot.
        if ((((Actor) optionsMenu).flags & 0x8000000) != 0) {
            detachSlot(Actor.idle);
            return;
        }
        int diff = ((Actor) player).bounds[3] - ((Actor) player).bounds[1];
        int x = player.x;
        // Uses the vertical middle of the player's bounds, not its y.
        int y = ((Actor) player).bounds[1] + (diff >> 1);
        int px = alignX(x);
        int py = alignY(y) - 4;
        // The scene rectangle is the player's 480 by 288 cell, widened by 16 on each side and
        // raised 4 at the top; it also becomes the camera bounds.
        Actor.setRect(itemIcons, px - 16, py - 4, px + 480 + 16, py + 288 + 0);
        setBoundsFromArray(itemIcons);
        final int cellIdx = cellIndex(player.x, player.y);
        // Marks the player's current cell as visited.
        setBufferFlag(cellIdx, 1);
        // Bit 0x4 signals a cell change for this frame; updateActorStates clears it.
        if (selectedTile != cellIdx) {
            selectedTile = cellIdx;
            fadeLevel2 |= 0x4;
        }
    }

    final static short[] buildDrawRect(int worldX, int worldY) {
        int px = alignX(worldX);
        int py = alignY(worldY);
        short[] rect = new short[4];
        Actor.setRect(rect, px - 16, py - 4, px + 480 + 16, py + 288 + 0);
        return rect;
    }

    final static short[] getDrawRect() {
        return itemIcons;
    }

    static final int getPlayerCenterX() {
        return itemIcons[0] + ((itemIcons[2] - itemIcons[0]) >> 1);
    }

    static final int getPlayerCenterY() {
        return itemIcons[1] + ((itemIcons[3] - itemIcons[1]) >> 1);
    }

    static final int getPlayerLeft() {
        return itemIcons[0] + 16;
    }

    static final int alignX(int worldX) {
        // Snaps down to the 480-pixel grid: 1000 gives 960.
        return (worldX / 480) * 480;
    }

    static final int alignY(int worldY) {
        // The vertical grid starts at 16: 400 gives (384 / 288) * 288 + 16 = 304.
        return ((worldY - 16) / 288) * 288 + 16;
    }

    static final int cellColumn(int worldX) {
        return worldX / 480;
    }

    static final int cellRow(int worldY) {
        return (worldY - 16) / 288;
    }

    static final int cellIndex(int worldX, int worldY) {
        // Row-major flat index, mapStride cells per row.
        return cellColumn(worldX) + (cellRow(worldY) * mapStride);
    }

    static final void setBufferFlag(int i, int flag) {
        bufferInts[i] |= flag;
    }

    static final void clearBufferFlag(int i, int flag) {
        bufferInts[i] &= ~flag;
    }

    static final boolean testBufferFlag(int i, int flag) {
        if ((bufferInts[i] & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Stops flagged actors and advances the scene-view state bits.
     */
    private static void updateActorStates() {
        for (int i = 0; i < cursorPos; i++) {
            Actor a = entities[i];
            // Only the first cursorPos entries are checked.
            if ((a.flags & 0x2) != 0) {
                entities[i].stopMotion();
            }
        }
        // Carries bit 0x1 into 0x2 so the next frame can see it, then clears the per-frame bits.
        if ((fadeLevel2 & 0x1) != 0) {
            fadeLevel2 |= 0x2;
        } else {
            fadeLevel2 &= ~0x2;
        }
        fadeLevel2 &= ~0x1;
        fadeLevel2 &= ~0x4;
    }

    private static void releaseEntry(int i) {
        int idx = dataBuffer[i];
        // Entities whose top flag bit is set are left active.
        if ((idx != -1) && ((entities[idx].flags & 0x80000000) == 0)) {
            entities[idx].deactivate();
        }
    }

    /**
     * Creates an actor from the packed level data.
     */
    private static Actor spawnActor(int limit, int head) {
        final short kind = actorBufB[head + 0];
        // Offsets in actorBufA are consecutive, so the difference to the next one is used as the
        // type id.
        int typeId = actorBufA[limit + 1] - actorBufA[limit];
        Actor a = createActor(head, typeId, limit,
                Actor.isSolidKind(Actor.extractBits(kind, 7)));
        a.zone = zoneOf(charCodes[limit], kind);
        // An entity with zone 0 or below is linked into the list of the entity mapped from its
        // slot.
        if (a.zone <= 0) {
            final int idB = dataBuffer[a.slot];
            entities[idB].linkNext = insertEntry(1, entities[idB].linkHead,
                    entities[idB].slot);
        }
        return a;
    }

    private static boolean overlapsView(short[] bb) {
        boolean bl = true;
        // Bounds are x1, y1, x2, y2; only full separation on an axis fails, so touching edges
        // count as overlapping.
        if (bb[2] < itemIcons[0] || bb[0] > itemIcons[2] || bb[3] < itemIcons[1]
                || bb[1] > itemIcons[3]) {
            bl = false;
        }
        return !bl ? false : true;
    }

}
