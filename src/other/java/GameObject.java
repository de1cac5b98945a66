/*
 * Pooled game entity: each object is filled either from a level record (activate) or at run time
 * (spawnObject), set up for its numeric type by reset, and then driven each tick by update (a
 * per-type state machine), animate (frame timing) and render. Positions, velocities and
 * accelerations are fixed point with 8 fraction bits, and the map is a byte grid of 20-pixel tiles
 * held in static fields. The collision helpers move, clipRect, scanDistance and updateTileFlags
 * pass their results through static fields and shared scratch rectangles, so a result must be read
 * before the next call that reuses them. Attributes live either in a 32-entry local table (keys
 * with bit 0x2000) or in the owner record's slice of World.recordData. Flag masks lose their two
 * top bits before use, and only the bits in 0x300000FF are written back to the record.
 */
import javax.microedition.lcdui.Graphics;

// 敌人/物体类
public class GameObject {
    /**
     * Pool slot of this object, negative while the object is free; activate refuses a non-negative
     * slot and destroy passes it to World.release.
     */
    int index;
    /**
     * Record index used with World.recordOffset; negative for run-time objects, for which getAttr
     * returns 0 on record keys and setAttr drops the write.
     */
    int ownerIndex;
    /**
     * Selects the branch taken in reset, update, render, takeDamage and die, and picks the sprite
     * set through World.typeSpriteSet.
     */
    int type; //类型
    /**
     * Fixed point with 8 fraction bits, so the pixel coordinate is posX >> 8; for example 25600 is
     * pixel 100.
     */
    int posX;
    int posY;
    /**
     * Index into World.sheets; a negative value makes setState, animate and render skip all sprite
     * work.
     */
    int spriteSetIndex;
    /**
     * Row of the sprite sheet's frames table that is playing; also written back to record key
     * 0x4003 after update for types whose typeFlags have bit 0x20, so activate can restore it.
     */
    int state; //状态
    /**
     * Bit set read through hasFlag, setFlags and clearFlags. These drop the two top bits of every
     * mask, so 0x48000000 and 0x08000000 address the same bit, and several constants that differ
     * only in those bits alias each other.
     */
    int flags;
    /**
     * Added to posX through scaleSpeed once per update, in the same 8-bit fixed-point units.
     */
    int velX; //x速度
    int velY;
    /**
     * Added to velX through scaleSpeed by the integrating update methods; loadVelocity fills it
     * from the sheet and negates it when the object faces left.
     */
    int accX; //x加速度
    int accY;
    /**
     * Column within st.frames[state]; reset to 0 by setState and advanced by animate.
     */
    int frame;
    /**
     * Accumulates getTickDelta until it reaches the low 6 bits of the current frame entry, at
     * which point animate advances the frame.
     */
    int frameTimer;
    /**
     * Local attributes, addressed by key & 0xff when the key has bit 0x2000. Entries 0x16 to 0x1F
     * hold the current frame's boxes and are rewritten by loadFrameBounds on every frame change.
     */
    short[] attributeTable = new short[32]; //属性表
    /**
     * Loaded from World.typeTimers in reset and adjusted per type; spawned effects copy it with an
     * offset of one.
     */
    int timer;
    /**
     * General tick counter, usually advanced by getTickDelta and cleared whenever the mode or
     * state changes.
     */
    int counter;
    int health;
    /**
     * State chosen during an update step; most update methods apply it with a single setState at
     * the end, so each tick changes state at most once.
     */
    int nextState;
    /**
     * Behaviour mode layered above the animation state. reset sets -1 and most update methods
     * switch on it; a change usually clears counter.
     */
    int mode;
    /**
     * Script actor index into World.scriptPaths; while it and World.scriptIndex are non-negative,
     * deactivate refuses and render skips the height offset.
     */
    int subMode;
    /**
     * Current 8-byte entry of the script path; it persists between calls so followPath resumes its
     * search from the last match.
     */
    int keyFrame = 0;
    /**
     * Shared scratch rectangles of four shorts (left, top, right, bottom). getRect, overlaps,
     * isInRange and others overwrite them, so each result must be used before the next call that
     * writes the same array.
     */
    static short[] rectA = new short[4];
    static short[] rectB = new short[4];
    static short[] rectC = new short[4];
    /**
     * Map size in pixels, taken from map layer 2 by loadTileSet and used by clipRect and
     * updateTileFlags for the edge margins.
     */
    static int mapWidth;
    static int mapHeight;
    /**
     * Row-major tile bytes, mapStride per row. A tile counts as solid when (b & 0x4f) >= 10, and
     * the 64 bit that fillTiles ORs in makes any tile pass that test.
     */
    static byte[] tileData; //地图数据
    /**
     * Tiles per map row; stepping by mapStride moves one row down.
     */
    static int mapStride;
    static int mapRows;
    /**
     * Scratch rectangles for move: the old collision box and the box after the move.
     */
    static short[] rectD = new short[4];
    static short[] rectE = new short[4];
    /**
     * Output of clipRect: the correction in fixed point (shifted by 8 at its end) that move adds
     * to the position before it rounds down to a whole pixel.
     */
    static int adjustX;
    static int adjustY;
    /**
     * Parameters that clipRect sets and scanDistance reads: the index step per sweep, the step
     * along each sweep, the number of sweeps, the sweep length and the first index.
     */
    static int stepDir;
    static int stepInc;
    static int stepCount;
    static int sweepRows;
    static int stepStart;
    /**
     * Outputs of updateTileFlags, all reset at its start; they describe the tiles found around the
     * box given to it, and the update methods read them after World.probeTiles(0).
     */
    static boolean hitWallLeft;
    static boolean hitWallRight;
    static boolean hitWallAbove;
    static boolean hitWallBelow;
    static boolean touchingSolid;
    static boolean nearEdge;
    static boolean nearLeftEdge;
    static boolean nearRightEdge;
    static boolean onGround;
    static boolean pathClear;
    /**
     * Fixed-point position written by updateTileFlags whenever it sets pathClear.
     */
    static int exitX;
    static int exitY;
    /**
     * Set with pushX, limitX and limitY when updateTileFlags meets a kind-11 tile in the row below
     * the box.
     */
    static boolean slopeRight;
    static boolean canStep;
    static int limitX;
    static int limitY;
    static int pushX;
    /**
     * Set together with firstIndex, which gets the fixed-point x of the front tile edge, when the
     * bottom-row front tile is kind 7 with a solid tile beyond it.
     */
    static boolean ledgeSeen;
    static int firstIndex;
    /**
     * Set by updateTileFlags when the bottom-row tile under the box centre has kind 1.
     */
    static boolean tileSetStride;
    /**
     * Latched in updateAi's carry state (state 6) when key 0x4000 is pressed and consumed at each
     * 30-tick check; a check that finds it clear drops the player.
     */
    boolean flagReset;
    /**
     * Counts the type 41 objects that the carry state has struck; the third strike ends the carry.
     */
    int bounceCount;
    /**
     * Static, so it is shared by every instance: set when an idle updateAi object passes 300
     * ticks, it makes the next state 8 attack spawn its two shots relative to the player, and is
     * then cleared.
     */
    static boolean bossPhase = false;
    boolean bossReady;
    /**
     * Static and shared by all spawners: updateSpawner lets only a spawner whose counter exceeds
     * this value act, and clears it after each spawn.
     */
    static int bossCounter;
    /**
     * Static counts of spawns that updateSpawner uses to choose what comes next; spawnedA counts
     * type 3 spawns and spawnedB counts every other kind.
     */
    static int spawnedA;
    static int spawnedB;
    /**
     * Outcome of the last takeDamage call: 1 when the hit landed and 0 when it was ignored. The
     * busy and mode 10 early returns leave it untouched, so callers read the previous value in
     * those cases.
     */
    public static int lastResult;
    /**
     * While true, takeDamage returns false without changing health; updateAi and updateFlyer set
     * it during their attacks.
     */
    boolean busy;
    /**
     * Four colours, chosen by counter % 4, that render uses to draw a type 20 object's target
     * outline.
     */
    static final int[] colorTable = {9966103, 7085601, 12592683, 14361899};

    // 对象激活 - 从对象池复活并初始化
    final boolean activate(int newIndex, int owner, boolean check) {
        if (this.index >= 0) //已激活
        return false;
        this.ownerIndex = owner;
        if (this.ownerIndex >= 0)
        {
              // Record field 1 holds the flags that destroy and die saved, so a reused record
              // resumes with its persistent bits.
              int crypto = getAttr((short)0x4001);
              flags = crypto;
              if (!check)
              {
                    crypto = 0x80000002;
                    if (hasFlag(crypto))
                          return false;
              }
              crypto = getAttr((short)0x4000);
              type = crypto;
              crypto = getAttr((short)0x4004);
              // The record stores whole pixels; shifting by 8 converts them to fixed point, so
              // pixel 100 becomes 25600.
              posX = crypto << 8;
              crypto = getAttr((short)0x4005);
              posY = crypto << 8;
              // The sprite set comes from the type table rather than the record, so the record
              // only needs to store the type.
              spriteSetIndex = World.typeSpriteSet[type];
              state = getAttr((short)0x4003);
        }
        else
        {
              // A run-time object starts with only bit 0x8, which spawnObject sets again after
              // reset.
              flags = 0x80000008;
        }
        index = newIndex;
        return true;
    }

    // 对象停用 - 回收到对象池待命
    final boolean deactivate() {
        if (index < 0)
        return false;
        if (World.scriptIndex >= 0 && subMode >= 0)
        return false;
        if (hasFlag(0x80000080))
        return false;
        if (Player.lockedObject == this)
        return false;
        index = -1;
        return true;
    }

    /**
     * Returns the object to the start of its type's behaviour. It clears motion, counters and all
     * 32 local attributes, sets bit 0x02000000 so that setState(state) also loads the sheet's
     * motion, and then applies the per-type setup. spawnObject sets type, position and state
     * before calling it.
     */
    void reset() {
        velX = 0;
        velY = 0;
        accX = 0;
        accY = 0;
        // Each type's base timer comes from World.typeTimers; several cases below offset it.
        timer = World.typeTimers[type];
        counter = 0; //计数
        busy = false;
        subMode = -1;
        // Clearing the table also wipes the frame boxes; the setState call right after refills
        // them from the current frame.
        for(int k = 0;k < 32;k++) {
            attributeTable[k] = 0;// 属性表
        }
        mode = -1;  //模式
        // setState only calls loadVelocity when this bit is already set, so without it the initial
        // state would start with zero motion.
        setFlags(0x42000000);
        setState(state);
        switch(type) {
            case 1:
            case 3:
                // Only run-time objects turn to face the player; a record-backed object keeps the
                // facing held in its saved flags.
                if (ownerIndex < 0)
                    faceDirection(World.player.posX - posX);
                // In arena mode, types 1 and 3 start in roaming mode 30 (state 1 for type 1, state
                // 16 for type 3); elsewhere they start in idle mode 1.
                if (World.arenaMode) {
                    mode = 30;
                    nextState = type == 1 ? 1 : 16;
                    setState(nextState);
                } else {
                    mode = 1;
                    // Run-time objects have no record, so this reads 0; updateSpawner then sets
                    // health to 60 itself.
                    health = getAttr((short)0x400B);
                    if (type == 3)
                        health = getAttr((short)0x400B);
                }
                // snapToGround moves the object down with collision, so it starts standing on the
                // first solid tile below it.
                snapToGround();
                return;

            case 2:
                health = getAttr((short)0x400A);
                snapToGround();
                return;

            case 4:
                // Type 4 has a fixed health of 15 rather than one from the record.
                health = 15;
                return;

            case 9:
                // Clears the bit that updateTrigger uses as its fired latch and that render
                // requires before drawing type 9.
                clearFlags(0x40000100);
                return;

            case 14:
                timer = 0;
                return;

            case 16: //弹簧
            {
                // Stores the pixel y of the collision top (posY >> 8 plus the top offset) as the
                // block's fixed upper limit in local 0x2001, then ORs 64 into the tiles under the
                // collision box so other objects collide with it as terrain; updateSpring moves
                // that solid area.
                setAttr((short)0x2001, (posY >> 8) + getAttr((short)0x201D));
                getRect(1, rectA);
                fillTiles(rectA, 64, true);
                mode = 0;
                return;
            }

            case 17://门
            {
                // Compares the collision box width (right minus left) with its height (bottom
                // minus top).
                int carr1 = getAttr((short)0x201E) - getAttr((short)0x201C);
                int carr2 = getAttr((short)0x201F) - getAttr((short)0x201D);
                int v = carr1 - carr2;
                if (v < 0)
                    v = -v;
                registerNearest();
                int isReset;
                // Kind 0 when width and height differ by less than 3 pixels, 1 when taller than
                // wide, else 2. For example, a 20 by 60 box gives v = 40 with width less than
                // height, so kind 1. updateDoor and takeDamage read the kind from 0x2000.
                if (v < 3) {
                    isReset = 0;
                } else if (carr1 < carr2) {
                    isReset = 1;
                } else {
                    isReset = 2;
                }
                setAttr((short)0x2000, isReset);
                return;
            }

            case 19:
                // Type 19 takes the player's timer plus one.
                timer = World.player.timer + 1;
                return;

            case 24:
                // Saves the acceleration and velocity that loadVelocity gave the start state.
                // updateProjectile restores accY from 0x2000 when it leaves the floor and uses
                // 0x2002 as the swing limit.
                setAttr((short)0x2000, accY);
                setAttr((short)0x2002, velY);
                return;

            case 25://平台移动
                // The extra bit 0x04000000 makes animate hold the last frame instead of looping,
                // which updateSlide relies on to detect the end of its fall.
                setFlags(0x44000000);
                if (state == 13) {
                    timer = 10;
                    return;
                }
                break;

            case 26://开关
            {
                // Builds the patrol range for patrol. The base is posX, or posY in states 19, 28
                // and 30, and the bounds are base + A*256 and base + B*256, sorted. For example,
                // with x at 100 px, A = -30 and B = 30, 0x2000 becomes 70, 0x2001 becomes 130 and
                // 0x2002 becomes 100.
                short carr = getAttr((short)0x400A);
                short carr4 = getAttr((short)0x400B);
                int carr0;
                if (state != 19 && state != 28 && state != 30)
                    carr0 = posX;
                else
                    carr0 = posY; //30，19，28时选 y
                int i1 = carr0 + (carr << 8);
                int i2 = carr0 + (carr4 << 8);
                if (i1 < i2) {
                    int carr3 = i2;
                    i2 = i1;
                    i1 = carr3;
                }
                setAttr((short)0x2000, i2 >> 8);
                setAttr((short)0x2001, i1 >> 8);
                setAttr((short)0x2002, carr0 >> 8);
                // Both speeds are made positive and then negated when A is negative, so the object
                // first moves toward the A bound.
                velX = Math.abs(velX);
                velY = Math.abs(velY);
                if (carr < 0) {
                    velX = -velX;
                    velY = -velY;
                    return;
                }
                break;
            }

            case 29:
                // Sentry mode 0 puts the object into state 3 and clears counter.
                setSentryMode(0);
                snapToGround();
                health = 200;
                return;

            case 38:
            {
                // Shortens the timer by the record value and ORs 11 into the tiles under the
                // collision box; updateGrow later clears and restores those bits.
                short v = getAttr((short)0x400A);
                timer -= v;
                getRect(1, rectA);
                fillTiles(rectA, 11, true);
                return;
            }

            case 41:
                // Type 41 marks its tiles with the 64 bit so they count as solid until takeDamage
                // clears them.
                getRect(1, rectA);
                fillTiles(rectA, 64, true);
                return;

            case 43:
                // Mode 2 is the slider's waiting mode; 0x2001 records the starting pixel x, which
                // updateSlider treats as the retracted position.
                if (state == 34)
                    timer += 10;
                mode = 2;
                setAttr((short)0x2001, posX >> 8);
                return;

            case 44:
                // In state 40, counter starts from the record value, which shifts when the first
                // shot of updateTick fires.
                if (state == 40) {
                    counter = getAttr((short)0x400A);
                    timer--;
                }
                break;

            case 47:
                health = getAttr((short)0x400A);
                return;

            default:
                break;
        }
    }

    /**
     * Drops this object from the player's nearest-left and nearest-right slots so no stale
     * reference remains after destroy releases it.
     */
    final void clearTargets() {
        if (Player.nearestLeft == this)
        Player.nearestLeft = null;
        if (Player.nearestRight == this)
        Player.nearestRight = null;
    }

    /**
     * Draws one sprite frame repeatedly along a segment in screen space, step pixels apart. The
     * frame is column 0 of the sheet's animIndex row, and the copies are mirrored when this object
     * faces left.
     */
    final void placeAlongLine(int x1, int y1, int x2, int y2, int sheetIdx, int animIndex, int step) {
        x1 -= World.cameraX;
        y1 -= World.cameraY;
        x2 -= World.cameraX;
        y2 -= World.cameraY;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int angle = World.angle(dx, dy);
        // Returns for a zero-length segment, before cnt divides by a step component that can be
        // zero.
        if (dx == 0 && dy == 0)
            return;
        int stepX = World.vectorX(step << 8, angle);
        int stepY = World.vectorY(step << 8, angle);
        // Divides along the longer axis so the divisor is the larger step component. If stepX is
        // 1280 (5 pixels) on a 100-pixel horizontal line, cnt is 25600 / 1280 = 20, and the loop
        // below runs cnt down to 0 and draws 21 copies.
        int cnt = Math.abs(dx) > Math.abs(dy) ? (dx << 8) / stepX : (dy << 8) / stepY;
        // Because of operator precedence this is (x1 - step / 2) << 8, which starts half a step
        // early so the copies straddle the line.
        int px = x1 - step / 2 << 8;
        int py = y1 - step / 2 << 8;
        SpriteSheet st = World.sheets[sheetIdx];
        // A frame entry keeps the sprite index in bits 6 to 15 and its duration in the low 6 bits.
        int spriteIdx = st.frames[animIndex][0] >> 6 & 0x3ff;
        for(int n = cnt;n >= 0;n--) {
            st.draw(spriteIdx, px >> 8, py >> 8, hasFlag(0x80000001));
            px += stepX;
            py += stepY;
        }
    }

    /**
     * Draws an outline centred on (x, y): a 38-pixel-radius circle with a square around it, a
     * 57-pixel circle, and a diamond whose corners lie 57 pixels out on each axis.
     */
    static final void drawTarget(Graphics g, int color, int x, int y) {
        g.setColor(color);
        g.drawArc(x - 38, y - 38, 76, 76, 0, 360);
        g.drawRect(x - 38 - 1, y - 38 - 1, 77, 77);
        g.drawArc(x - 57, y - 57, 114, 114, 0, 360);
        g.drawLine(x-57, y, x, y-57);
        g.drawLine(x-57, y, x, y+57);
        g.drawLine(x+57, y, x, y-57);
        g.drawLine(x+57, y, x, y+57);
    }

    /**
     * Draws a health bar at the object's screen position plus the given pixel offset. The fill is
     * health * 30 / maxValue + 2 pixels wide, green above 20, yellow above 10 and red otherwise;
     * for example, health 50 of 200 gives 9 pixels, which is red. A black 31 by 4 outline is drawn
     * over it.
     */
    final void drawHealthBar(Graphics g, int offsetX, int offsetY, int maxValue) {
        // Resets the clip to the 240 by 300 area, since sprite drawing may have narrowed it.
        g.setClip(0, 0, 240, 300);
        int barW = health * 30 / maxValue + 2;
        int sx = posX >> 8;
        sx -= World.cameraX;
        sx += offsetX;
        int sy = posY >> 8;
        sy -= World.cameraY;
        sy += offsetY;
        if (barW > 20)
        g.setColor(0xff00);
        else
        if (barW > 10)
        g.setColor(0xffff00);
        else
        g.setColor(0xff0000);
        g.fillRect(sx, sy, barW, 5);
        g.setColor(0);
        g.drawRect(sx, sy, 31, 4);
    }

    /**
     * Draws the object with camera offsets after per-type adjustments. Sprite-less objects draw
     * nothing except type 46, which draws a chain.
     */
    void render(Graphics g)//渲染屏幕
    {
        // While the player is in mode 14 and sprites are hidden, only types 10, 11 and 20 still
        // draw.
        if (World.player.mode == 14 && !World.drawSprites && type != 11 && type != 10 && type != 20)
        {
            return;
        }
        if(spriteSetIndex < 0 || state < 0)
        {
            short record;
            short slot;
            // A sprite-less type 46 draws a chain only when its record value names a record that
            // has a live slot.
            if (type != 46 || (record = getAttr((short)0x400A)) < 0 || (slot = World.recordSlot[record]) < 0) {
                return;
            } else {
                GameObject sp = World.objects[slot];
                // Runs from the hit-box edge of the linked object (key 0x2018 when it faces left,
                // 0x201A otherwise, added to its pixel x) to this object's position, using frame
                // row 52 of the player's sheet with a 5-pixel spacing.
                placeAlongLine(sp.getAttr(sp.hasFlag(0x80000001) ? (short)0x2018 : (short)0x201A) + (sp.posX >> 8), sp.getAttr((short)0x2019) + (sp.posY >> 8), posX >> 8, posY >> 8, World.player.spriteSetIndex, 52, 5);
                return;
            }
        }
        GameObject self = this;
        SpriteSheet st = World.sheets[spriteSetIndex];
        switch(type) {
            case 3:
                if (World.scriptIndex < 0 && state != 27) {
                    // In the arena the bar's maximum is 0x2008, which updateSpawner sets to the
                    // spawn health of 60.
                    int maxHP = World.arenaMode ? (int)getAttr((short)0x2008) : (int)getAttr((short)0x400B);
                    drawHealthBar(g, -15, -95, maxHP);
                }
                break;

            case 9:
                // Type 9 draws only while its fired bit is set, outside state 29, and when
                // World.difficulty is not 2; otherwise it returns before drawing.
                if (hasFlag(0x40000100) && state != 29 && World.difficulty != 2)
                break;
                return;

            case 11:
                if (state != 0)
                st.palette.select(0);
                break;

            case 16:
                // Turns on clipping at the block's upper limit in screen coordinates. Nothing in
                // this method turns it off again.
                SpriteSheet.clipEnabled = true;
                SpriteSheet.clipY = getAttr((short)0x2001) - World.cameraY;
                break;

            case 19:
                // Type 19 is placed at the player's x and at the player's y plus the player's
                // collision-bottom offset, before it is drawn.
                posX = World.player.posX;
                posY = World.player.posY + (World.player.getAttr((short)0x201F) << 8);
                break;

            case 20:
            {
                // Type 20 draws 56 pixels above its position and cycles both the sheet palette and
                // the outline colour with counter % 4.
                g.setClip(0, 0, 240, 275);
                int ty = posY >> 8;
                ty -= World.cameraY;
                ty -= 56;
                setSheetPalette(counter % 4);
                drawTarget(g, colorTable[counter % 4], (posX >> 8)-World.cameraX, ty);
                break;
            }

            case 23:
                if (state == 0)
                posX = World.player.posX;
                break;

            case 24:
                // In the swinging and hanging states, a rope is drawn from the anchor stored in
                // record values A and B to the top of the collision box; it is skipped when
                // neither anchor coordinate is positive.
                if (state == 7 || state == 8 || state == 11 || state == 10 || state == 13) {
                    short crx = getAttr((short)0x400A);
                    short cry = getAttr((short)0x400B);
                    if (crx > 0 || cry > 0)
                     placeAlongLine(crx, cry, posX >> 8, getAttr((short)0x201D) + (posY >> 8), World.typeSpriteSet[24], 9, 4);
                }
                break;

            case 27:
                // The palette belongs to the sheet, so this choice also applies to later draws of
                // other objects that share the sheet.
                st.palette.select(1);
                break;

            case 29:
                st.palette.select(1);
                // The sentry boss shows a bar out of 200 unless a script is driving it or it is in
                // its finishing mode 15.
                if ((World.scriptIndex < 0 || subMode < 0) && mode != 15)
                drawHealthBar(g, -15, -90, 200);
                break;

            case 35:
                if (getAttr((short)0x400A) == 1)
                st.palette.select(0);
                else
                st.palette.select(1);
                break;

            case 47:
                if (World.scriptIndex < 0 && (state == 4 || state == 8 || state == 5))
                drawHealthBar(g, -15, -120, getAttr((short)0x400A));
                break;

            default:
                break;
        }
        // worldMap is 0 for a script-driven actor, which keeps the exact path position.
        int worldMap = 1;
        if (World.scriptIndex >= 0 && subMode >= 0)
        worldMap = 0;
        int tmp = 0;
        if (worldMap != 0) {
            // Types 1, 2, 3 and 29 are drawn 6 pixels higher (1536 = 6 << 8). posY is shifted only
            // around the draw and restored after it.
            if (type == 1 || type == 29 || type == 3 || type == 2)
                tmp = -1536;
            posY += tmp;
        }
        // Uses self.state and self.frame for the sprite index, so the animation position must be
        // valid for the current sheet.
        int spriteIdx = st.frames[self.state][self.frame] >> 6 & 0x3ff;
        if (self.type == 10)
            st.draw(spriteIdx, self.posX >> 8, self.posY >> 8, false);
        else
        if(self.type == 44)
        {}
        else
        {
            st.draw(spriteIdx, (self.posX >> 8) - World.cameraX, (self.posY >> 8) - World.cameraY, self.hasFlag(0x80000001));
        }
        if (worldMap != 0)
            posY -= tmp;
    }

    /**
     * Runs one tick of behaviour, chosen by type; larger behaviours live in the update methods
     * below and small ones are inline.
     */
    void update() {
        switch(type)
        {
            case 1:
                updateWalker();
                break;

            case 2:
                updateChase(); //追逐
                break;

            case 3:
                updateFlyer(); //飞行者
                break;

            case 4:
                updateFollow(); //跟随
                break;

            case 6:
                updateSpecial();
                break;

            case 7:
                // Type 7 pickup: the collect animation in state 26 ends with bit 0x08000000.
                // Outside the arena the pickup is destroyed and counted. In the arena the first
                // end counts it and clears bit 0x8, after which it waits 300 ticks hidden, returns
                // to its record position in state 27 and sets bit 0x8 again.
                if (state == 26) {
                    if (hasFlag(0x48000000)) {
                        if (World.arenaMode) {
                            if (!hasFlag(0x80000008)) {
                                if (++counter > 300)
                                {
                                    posX = getAttr((short)0x4004) << 8;
                                    posY = getAttr((short)0x4005) << 8;
                                    setState(27);
                                    setFlags(0x80000008);
                                    clearFlags(0x40000100);
                                }
                                return;
                            }
                            clearFlags(0x80000008);
                            counter = 0;
                        } else {
                            destroy(false);
                        }
                        Player.pickupCount++;
                        World.hudDirty = true;
                        return;
                    }
                    break;
                }
                if (state == 27) {
                    // Waits until the player's collision box meets the record bounds, then starts
                    // homing with counter 6.
                    if (isInRange()) {
                        setState(45);
                        counter = 6;
                    }
                    break;
                }
                if (state == 45) {
                    // Each tick moves 1/counter of the remaining distance toward the player's box
                    // centre ((left + right) << 7 is the centre in fixed point) while counter
                    // drops to 1. From 6 that is 1/5, 1/4, 1/3, 1/2 and then 1/1, so the pickup
                    // arrives on the fifth tick.
                    World.player.getRect(1, rectA);
                    if (--counter < 1)
                        counter = 1;
                    int latnr = ((rectA[0] + rectA[2] << 7) - posX) / counter;
                    int latnr2 = ((rectA[1] + rectA[3] << 7) - posY) / counter;
                    posX += scaleSpeed(latnr);
                    posY += scaleSpeed(latnr2);
                    if (overlaps(World.player))
                    {
                        setState(26);
                    }
                }
                break;

            case 9:
                updateTrigger(); //触发
                break;

            case 11:
                updateRelay();
                break;

            case 12:
                updateShooter();
                break;

            case 14:
                updateEvent();
                break;

            case 16:
                updateSpring(); //弹簧
                break;

            case 17:
                updateDoor(); //门
                break;

            case 18:
                // Type 18 starts its record's script once the live player enters its record
                // bounds. Any other script object is ended and destroyed, and bit 0x2 is set so
                // activate with check false will not bring this record back.
                if (isInRange() && World.player.health > 0) {
                    if (World.scriptObject != null && World.scriptObject != this) {
                        World.scriptObject.subMode = -1;
                        World.scriptObject.destroy(false);
                    }
                    setFlags(0x80000002);
                    World.scriptIndex = World.scriptFor(ownerIndex);
                    World.scriptOwner = ownerIndex;
                    World.scriptObject = this;
                    // A script frame of -1 is set before anything plays.
                    World.scriptFrame = -1;
                }
                break;

            case 19:
                if (hasFlag(0x48000000))
                destroy(false);
                break;

            case 20:
                // Type 20 lasts until counter passes 42, that is 43 updates.
                counter++;
                if (counter > 42)
                destroy(false);
                break;

            case 21:
                // Type 21 becomes the player's active zone when it overlaps the player and has bit
                // 0x8, unless it already holds that role.
                if (Player.activeZone != this && overlaps(World.player) && hasFlag(0x80000008))
                Player.activeZone = this;
                break;

            case 23:
                if (hasFlag(0x48000000)) {
                    destroy(false);
                    return;
                }
                break;

            case 24:
                updateProjectile(); //投射物
                break;

            case 25:
                updateSlide(); //平台移动
                break;

            case 26:
                updateSwitch(); //开关
                break;

            case 28:
                updateSwitchTrigger();
                break;

            case 29:
                updateSentry();
                break;

            case 30:
            {
                // Type 30 camera zone, removed when bit 0x10000000 is set. While the player's
                // pixel position is inside its record bounds, state bit 1 pins the camera x to the
                // zone's x and bit 2 pins the y; otherwise record values A (shifted 8) and B are
                // ORed into Player.cameraLock. The state itself goes into the top byte.
                if (hasFlag(0x50000000)) {
                    destroy(false);
                    break;
                }
                World.recordBounds(ownerIndex, rectA);
                if (!World.containsPoint(rectA, World.player.posX >> 8, World.player.posY >> 8))
                    break;
                if ((state & 1) != 0)
                World.setCameraTarget(posX >> 8, World.cameraTargetY);
                else
                Player.cameraLock |= getAttr((short)0x400A) << 8;
                if ((state & 2) != 0)
                World.setCameraTarget(World.cameraTargetX, posY >> 8);
                else
                Player.cameraLock |= getAttr((short)0x400B);
                Player.cameraLock |= state << 24;
                break;
            }

            case 31:
                // Type 31 never sits below the camera target, moves down by B/100 pixels per tick
                // in fixed point (B = 50 gives 128, half a pixel), never below the player, and
                // then drags the camera target y with it.
                if (World.cameraTargetY < posY >> 8)
                posY = World.cameraTargetY << 8;
                posY += (getAttr((short)0x400B) << 8) / 100;
                if (posY > World.player.posY)
                posY = World.player.posY;
                World.setCameraTarget(World.cameraTargetX, posY >> 8);
                Player.cameraLock |= 0x80000000;
                break;

            case 34:
                linkPair();
                break;

            case 35:
                // Type 35 waits in state 4 until touched, then flies under its velocity and
                // acceleration in state 5; in state 1 it is removed when its animation ends.
                if (state == 4) {
                    if (overlaps(World.player))
                    setState(5);
                    break;
                }
                if (state == 5) {
                    velX += scaleSpeed(accX);
                    velY += scaleSpeed(accY);
                    posX += scaleSpeed(velX);
                    posY += scaleSpeed(velY);
                    break;
                }
                if (state == 1 && hasFlag(0x48000000))
                destroy(false);
                break;

            case 38:
                updateGrow(); //生长
                break;

            case 40:
                updateLauncher();
                break;

            case 41:
                // Type 41 with bit 0x10000000 damages itself, which runs the breaking branch of
                // takeDamage.
                if (hasFlag(0x50000000))
                {
                    takeDamage(this, 10);
                    break;
                }
                velX += scaleSpeed(accX);
                posX += scaleSpeed(velX);
                velY += scaleSpeed(accY);
                posY += scaleSpeed(velY);
                // State 2 lives until counter passes 40 and hurts the player for 19 unless bit
                // 0x2000 is set; state 0 lives until counter passes 20.
                if (state == 2) {
                    if (++counter > 40)
                    destroy(false);
                    if (!hasFlag(0x40002000) && canReach())
                    World.player.takeDamage(this, 19);
                    break;
                }
                if (state == 0 && ++counter > 20)
                destroy(false);
                break;

            case 42:
            {
                // Type 42 exists only during slow motion. It moves by raw velX, and once it is
                // wholly past the far side of the 240-pixel view it is replaced by a new flyer
                // from spawnFlyingAttacker.
                if (!World.slowMotion) {
                    destroy(false);
                    break;
                }
                posX += velX;
                int col = (posX >> 8) + getAttr((short)0x201C);
                int col2 = (posX >> 8) + getAttr((short)0x201E);
                if (velX < 0 && col2 < World.cameraX || velX > 0 && col > World.cameraX + 240) {
                    destroy(false);
                    spawnFlyingAttacker();
                }
                break;
            }

            case 43:
                updateSlider(); //滑块
                break;

            case 44:
                updateTick();
                break;

            case 45:
                // Type 45 makes itself the player's nearby marker while the player is inside its
                // record bounds.
                if (isInRange())
                Player.nearbyMarker = this;
                break;

            case 47:
                updateAi();
                break;

            case 52:
                updateSpawner();
                break;

            default:
                break;
        }
        // Persisting the state lets activate restart the object in the same state after it leaves
        // and re-enters the pool.
        if (ownerIndex >= 0 && (World.typeFlags[type] & 0x20) != 0)
        setAttr((short)0x4003, state);
    }

    /**
     * Advances the animation. frameTimer grows by getTickDelta (3 normally), and the frame changes
     * once it reaches the entry's low 6 bits, so a duration of 6 lasts two normal ticks. Reaching
     * the frame count sets the finished bit 0x08000000 and then either holds the last frame (bit
     * 0x04000000) or loops to frame 0.
     */
    final void animate() {
        if(spriteSetIndex < 0 || state < 0)
        return;
        SpriteSheet st = World.sheets[spriteSetIndex];
        frameTimer += getTickDelta();
        if (frameTimer < (st.frames[state][frame] & 0x3f))//帧数
        return;
        // Any overshoot is discarded, so a frame lasts at least its duration.
        frameTimer = 0;
        frame++;
        if (frame < st.frameCounts[state]) {
            // The boxes change from frame to frame, so every new frame refreshes them.
            loadFrameBounds();
        } else {
            setFlags(0x48000000);
            if (hasFlag(0x44000000))
            frame--;
            else
            {
                frame = 0;
                loadFrameBounds();
            }
        }
    }

    // 按脚本关键帧移动
    final void followPath()
    {
        byte apathCommand[] = World.scriptPaths[World.scriptIndex][subMode];
        int len = apathCommand.length / 8;
        int base;
        while(true) {
            base = keyFrame * 8;
            byte commandb = apathCommand[base + 7];
            // A matching entry is applied only when World.scriptTick is a multiple of 3, the same
            // step at which the interpolation below counts its frames.
            if (World.scriptFrame == (apathCommand[base] & 0xff)) {
                if (World.scriptTick % 3 == 0) {
                    // Command bit 2 hides the actor (clears 0x8) and bit 1 makes it face left; bit
                    // 8 ends script control; bit 4 destroys an actor whose record is not the
                    // script's owner.
                    if ((commandb & 2) == 2)
                        clearFlags(0x80000008);
                    else
                        setFlags(0x80000008);
                    if ((commandb & 1) == 1)
                        setFlags(0x80000001);
                    else
                        clearFlags(0x80000001);
                    if ((commandb & 8) == 8) {
                        subMode = -1;
                        return;
                    }
                    if ((commandb & 4) == 4 && ownerIndex != World.scriptOwner) {
                        subMode = -1;
                        destroy(false);
                        return;
                    }
                    int newState = apathCommand[base + 1] & 0xff;
                    // Entry bytes 3-4 and 5-6 are pixel coordinates, read with World.readShort and
                    // shifted into fixed point.
                    posX = World.readShort(apathCommand[base + 3], apathCommand[base + 4]) << 8;
                    posY = World.readShort(apathCommand[base + 5], apathCommand[base + 6]) << 8;
                    // On the last entry, types with typeFlags bit 1 are lifted 5 pixels (1280) and
                    // dropped onto the floor; a type 1 actor ending in state 3 also switches to
                    // mode 6.
                    if (keyFrame >= len - 1 && (1 & World.typeFlags[type]) != 0) {
                        if (newState == 3 && type == 1)
                            mode = 6;
                        posY -= 1280;
                        snapToGround();
                    }
                    byte textIndex = apathCommand[base + 2];
                    // A negative text byte means the entry shows no text.
                    boolean hasText = textIndex >= 0;
                    // For the type 18 director the entry's state number is a scene command: 1 and
                    // 2 toggle the letterbox, 3 zeroes the fade level, 7 clears text, 8 selects
                    // palette 1 everywhere, 9 to 11 start fades, and 12 and 13 hide or show
                    // sprites.
                    if (type == 18) {
                        if (newState == 1) {
                            World.setLetterbox(true);
                        } else if (newState == 2) {
                            World.setLetterbox(false);
                        } else if (newState == 3) {
                            World.fadeLevel = 0;
                        } else if (newState != 6) {
                            if (newState == 7) {
                                World.currentText = null;
                            } else if (newState == 8) {
                                for (int n = 0; n < World.palettes.length; n++) {
                                    if (World.palettes[n] != null)
                                        World.palettes[n].select(1);
                                }
                                World.layersSwitched = true;
                            } else if (newState == 9) {
                                World.fadeDirection = 1;
                                World.fadeStep = 8;
                            } else if (newState == 10) {
                                World.fadeDirection = -1;
                            } else if (newState == 11) {
                                World.fadeDirection = -1;
                                World.endAfterFade = true;
                            } else if (newState == 12) {
                                World.drawSprites = false;
                            } else if (newState == 13) {
                                World.drawSprites = true;
                            } else if (state == 3) {
                                World.endScene();
                            }
                        }
                    }
                    if (hasText) {
                        World.textScroll = 0;
                        World.currentText = World.texts[textIndex];
                    }
                    setState(newState);
                }
                break;
            }
            // Stops searching when the frame is past the last entry or lies between this entry and
            // the next; base + 8 is read only after the first test fails, which cannot happen on
            // the last entry.
            if (World.scriptFrame > (apathCommand[apathCommand.length - 8] & 0xff)
                    || World.scriptFrame > (apathCommand[base] & 0xff) && World.scriptFrame < (apathCommand[base + 8] & 0xff))
                break;
            if (World.scriptFrame < (apathCommand[base] & 0xff)) {
                // Walks backward when the script frame is before this entry; passing the first
                // entry hides the actor and leaves it at entry 0.
                keyFrame--;
                if (keyFrame < 0)
                {
                    clearFlags(0x80000008);
                    keyFrame = 0;
                    return;
                }
                continue;
            }
            if (World.scriptFrame >= (apathCommand[base + 8] & 0xff))
                keyFrame++;
        }
        // With no motion set, the position is interpolated linearly over span = (next frame - this
        // frame) * 3 ticks. For example, x0 = 100 at frame 10 and x1 = 160 at frame 20 give span
        // 30, so at tick 45 elapsed is 15 and x = 100 + 60 * 15 / 30 = 130. The whole sum is then
        // shifted by 8.
        if (velX == 0 && velY == 0 && accX == 0 && accY == 0) {
            // 无速度时在两个关键帧之间插值
            if (keyFrame < len - 1) {
                short x0 = World.readShort(apathCommand[base + 3], apathCommand[base + 4]);
                short y0 = World.readShort(apathCommand[base + 5], apathCommand[base + 6]);
                short x1 = World.readShort(apathCommand[base + 11], apathCommand[base + 12]);
                short y1 = World.readShort(apathCommand[base + 13], apathCommand[base + 14]);
                int span = ((apathCommand[base + 8] & 0xff) - (apathCommand[base] & 0xff)) * 3;
                int elapsed = World.scriptTick - (apathCommand[base] & 0xff) * 3;
                posX = x0 + (x1 - x0) * elapsed / span << 8;
                posY = y0 + (y1 - y0) * elapsed / span << 8;
            }
            return;
        }
        // Otherwise the actor moves with its own velocity and acceleration, scaled for slow
        // motion.
        velX += scaleSpeed(accX);
        velY += scaleSpeed(accY);
        posX += scaleSpeed(velX);
        posY += scaleSpeed(velY);
    }

    /**
     * Without a sprite, or with a negative state, only the number is stored. Otherwise it restarts
     * the animation at frame 0, clears the finished bit and reloads the boxes. Motion is reloaded
     * when bit 0x02000000 is already set; reset sets it before its first call and this method sets
     * it again afterwards, and nothing in this class clears it.
     */
    final void setState(int i) {
        state = i;
        if(spriteSetIndex < 0 || i < 0)
        return;
        frame = 0;
        frameTimer = 0;
        clearFlags(0x48000000);
        loadFrameBounds();
        if (hasFlag(0x42000000))
        loadVelocity();
        setFlags(0x42000000);
    }

    /**
     * Reads two bytes per sprite from frameRectIndex (collision rect and hit rect), times 4, as
     * offsets into byte arrays of left, top, right, bottom relative to the position. Collision
     * goes to 0x201C to 0x201F and the hit box to 0x2018 to 0x201B. When the object faces left the
     * x values are negated and swapped, so an unflipped -5..15 becomes -15..5.
     */
    final void loadFrameBounds() {
        SpriteSheet st = World.sheets[spriteSetIndex];
        int spriteIdx = st.frames[state][frame] >> 6 & 0x3ff;
        byte acolprects[] = st.collisionRects;
        byte arectrects[] = st.hitRects;
        int colIdx = (st.frameRectIndex[spriteIdx * 2] & 0xff) << 2;
        int rectIdx = (st.frameRectIndex[spriteIdx * 2 + 1] & 0xff) << 2;
        setAttr((short)0x201D, acolprects[colIdx + 1]);
        setAttr((short)0x201F, acolprects[colIdx + 3]);
        setAttr((short)0x2019, arectrects[rectIdx + 1]);
        setAttr((short)0x201B, arectrects[rectIdx + 3]);
        // 0x2016 always receives the edge on the facing side and 0x2017 the opposite edge;
        // frontEdgeX, backEdgeX and the walkers use them as front and back.
        if (hasFlag(0x80000001)) {
            setAttr((short)0x201C, -acolprects[colIdx + 2]);
            setAttr((short)0x201E, -acolprects[colIdx]);
            setAttr((short)0x2018, -arectrects[rectIdx + 2]);
            setAttr((short)0x201A, -arectrects[rectIdx]);
            setAttr((short)0x2016, -acolprects[colIdx + 2]);
            setAttr((short)0x2017, -acolprects[colIdx]);
        } else
        {
            setAttr((short)0x201C, acolprects[colIdx]);
            setAttr((short)0x201E, acolprects[colIdx + 2]);
            setAttr((short)0x2018, arectrects[rectIdx]);
            setAttr((short)0x201A, arectrects[rectIdx + 2]);
            setAttr((short)0x2016, acolprects[colIdx + 2]);
            setAttr((short)0x2017, acolprects[colIdx]);
        }
    }

    /**
     * Each state has four shorts in the sheet's motion table (velX, velY, accX, accY), found
     * through motionIndex; the x pair is negated for left-facing objects so sheet data is written
     * for facing right.
     */
    final void loadVelocity() {
        SpriteSheet st = World.sheets[spriteSetIndex];
        short motion[] = st.stateMotion;
        int i2 = st.motionIndex[state] << 2;
        velX = motion[i2];
        velY = motion[i2 + 1];
        accX = motion[i2 + 2];
        accY = motion[i2 + 3];
        if (hasFlag(0x80000001)) {
            velX = -velX;
            accX = -accX;
        }
    }

    /**
     * Kind 1 copies attributes 28 to 31 (0x201C & 0xff), the collision box, and any other kind
     * copies 24 to 27 (0x2018 & 0xff), the hit box, before World.offsetRect moves them by the
     * pixel position. The same array is returned for chaining.
     */
    final short[] getRect(int i, short arect[]) {
        System.arraycopy(attributeTable, (i != 1 ? 8216 : 8220) & 0xff, arect, 0, 4);
        World.offsetRect(arect, posX >> 8, posY >> 8);
        return arect;
    }

    /**
     * True only when every bit of the masked value is set; a mask whose only bits are the two top
     * ones becomes 0 and always tests true.
     */
    final boolean hasFlag(int i) {
        int j = i & 0x3fffffff;
        if((flags & j) == j)
        return true;
        else
            return false;
    }

    final void setFlags(int i) {
        // The two top bits of the constant are discarded before ORing.
        i &= 0x3fffffff;
        flags |= i;
    }

    final void clearFlags(int i) {
        i &= 0x3fffffff;
        flags &= ~i;//取反
    }

    // 0x2000 位: 本地属性表; 否则读取所属记录
    final short getAttr(short crx) {
        // Local keys use only the low byte, so they must stay below 32 to fit the table; record
        // keys add the low byte to the record's offset, so 0x4004 reads record field 4.
        if ((crx & 0x2000) != 0) {
            return attributeTable[crx & 0x00ff];
        } else
        if (ownerIndex < 0) {
            return (short)0;
        } else {
            return World.recordData[(crx & 0x00ff) + World.recordOffset[ownerIndex]];
        }
    }

    final void setAttr(short crx, int value) {
        if((crx & 0x2000) != 0)
        attributeTable[crx & 0x00ff] = (short)value;
        else
        if(ownerIndex >= 0)
        {
            World.recordData[(crx & 0x00ff) + World.recordOffset[ownerIndex]] = (short)value;
        }
    }

    /**
     * Returns the tile masked with 0x4f, or 15 for any cell outside the grid; 15 passes the solid
     * test, so the map border behaves like a wall.
     */
    static final int getTile(int i, int j) {
        if(i < 0 || i >= mapStride || j < 0 || j >= mapRows){
        return 15;
        }else{
        int tilesIdx = j * mapStride + i;
        int tmp = tileData[tilesIdx];
        int tmp2 = tmp & 0x4f;
        return tmp2;
        }
    }

    /**
     * Sets (flag true) or clears (flag false, by ANDing the inverted mask) bits in every tile
     * under a pixel rectangle, changing the given array. After World.offsetRect by 10 and division
     * by 20, columns run from left/20 up to but not including right/20, and rows likewise, so a
     * shifted span of 10..50 covers columns 0 and 1.
     */
    static final void fillTiles(short arect[], int i, boolean flag) {
        World.offsetRect(arect, 10, 10);
        arect[0] /= 20;
        arect[2] /= 20;
        arect[1] /= 20;
        arect[3] /= 20;
        int l = arect[1] * mapStride + arect[0];
        if(!flag)
            i ^= 0xffffffff;
        for(int row = arect[1];row < arect[3];row++) {
            int k1 = l;
            for(int col = arect[0];col < arect[2];col++) {
                if(flag)
                    tileData[k1] |= i;
                else
                    tileData[k1] &= i;
                k1++;
            }

            l += mapStride;
        }

    }

    /**
     * Turns the object around without moving its collision box. Shifting posX by left + right
     * lines up the mirrored box with the old one: a box of -5..15 at x = 100 covers 95..115, and
     * after posX += 10 the box -15..5 covers the same pixels. The edge and hit-box keys are
     * negated, and the facing bit, velX and accX are flipped.
     */
    final void reverseDirection() {
        short crx = getAttr((short)0x201C);
        short cry = getAttr((short)0x201E);
        posX += (crx + cry) << 8;
        setAttr((short)0x201C, -cry);
        setAttr((short)0x201E, -crx);
        int ary1 = getAttr((short)0x2016);
        int ary2 = getAttr((short)0x2017);
        setAttr((short)0x2016, -ary1);
        setAttr((short)0x2017, -ary2);
        int rcrx = getAttr((short)0x2018);
        int rcry = getAttr((short)0x201A);
        setAttr((short)0x2018, -rcrx);
        setAttr((short)0x201A, -rcry);
        faceDirection(-getDirection());
        velX = -velX;
        accX = -accX;
    }

    /**
     * A negative argument faces left, positive faces right, and zero keeps the current facing.
     */
    final void faceDirection(int i) {
        if(i < 0)
            setFlags(0x80000001);
        else
        if(i > 0)
            clearFlags(0x80000001);
    }

    final void faceTowards(GameObject gameobject) {
        int i = gameobject.posX - posX;
        faceDirection(i);
    }

    /**
     * -1 when the facing bit 0x1 is set, else 1; used as the sign of the forward direction.
     */
    final int getDirection() {
        if(hasFlag(0x80000001))
            return -1;
        else
            return 1;
    }

    /**
     * True when the other object is on the side this one faces: the x difference and the direction
     * have opposite signs. At equal x it is true only for a left-facing object.
     */
    final boolean isLeftOf(GameObject gameobject) {
        int i = posX - gameobject.posX;
        boolean flag = (i ^ getDirection()) < 0;
        return flag;
    }

    /**
     * Compares both collision boxes using rectA and rectB, so any earlier contents of those arrays
     * are lost.
     */
    final boolean overlaps(GameObject gameobject) {
        getRect(1, rectA);
        gameobject.getRect(1, rectB);
        return World.intersects(rectA, rectB);
    }

    /**
     * Tests the player's collision box against the rectangle that World.recordBounds gives for
     * this object's record.
     */
    final boolean isInRange() {
        World.player.getRect(1, rectA);
        World.recordBounds(ownerIndex, rectB);
        return World.intersects(rectA, rectB);
    }

    /**
     * Points the static map fields at map layer 2; collision assumes this runs before any object
     * moves.
     */
    public static final void loadTileSet() {
        mapWidth = World.mapPixelWidth[2];
        mapHeight = World.mapPixelHeight[2];
        mapStride = World.mapColumns[2];
        mapRows = World.mapRowCounts[2];
        tileData = World.mapTiles[2];
    }

    /**
     * Moves by a fixed-point offset and then pushes the collision box out of solid tiles. The old
     * box is narrowed to its centre column, so clipRect sweeps from that column to the new edges.
     * When a correction is needed the position is moved by it and rounded down to a whole pixel.
     */
    final void move(int dx, int dy) {
        getRect(1, rectD);
        posX += dx;//移动
        posY += dy;
        getRect(1, rectE);
        rectD[0] = rectD[2] = (short)((rectD[0] + rectD[2]) / 2);
        rectD[0] = rectD[2] = (short)((rectD[0] + rectD[2]) / 2);
        clipRect(rectD, rectE, true);
        if (adjustX != 0)
        posX = (posX + adjustX) & ~0xff;
        if (adjustY != 0)
        posY = (posY + adjustY) & ~0xff;
    }

    // 计算把 ai1 推出实心瓦片所需的偏移 (adjustX/adjustY)
    static final void clipRect(short ai[], short ai1[], boolean flag) {
        if (ai1 == null)
            return;
        if (ai == null) {
            ai = rectD;
            // If exactly one top corner is solid, the probe uses the other corner; otherwise it
            // uses the box centre.
            boolean flag4 = getTile(ai1[0] / 20, ai1[1] / 20) >= 10;
            boolean flag3 = getTile(ai1[2] / 20, ai1[1] / 20) >= 10;
            if(flag4 == flag3)
            {
                ai[0] = ai[2] = (short)((ai1[0] + ai1[2]) / 2);
                ai[1] = ai[3] = (short)((ai1[1] + ai1[3]) / 2);
            } else
            if(flag4)
            {
                ai[0] = ai[2] = ai1[2];
                ai[1] = ai[3] = ai1[1];
            } else
            {
                ai[0] = ai[2] = ai1[0];
                ai[1] = ai[3] = ai1[1];
            }
        }
        adjustX = 0;
        adjustY = 0;
        // Keeps the box one pixel inside the map horizontally; for example, a left edge of -3
        // gives adjustX = 4 and both x edges shift by 4.
        if (ai1[0] < 1) {
            adjustX += 1 - ai1[0];
            ai1[0] = 1;
            ai1[2] += adjustX;
        } else
        if (ai1[2] >= mapWidth - 1) {
            adjustX += mapWidth - 2 - ai1[2];
            ai1[2] = (short)(mapWidth - 2);
            ai1[0] += adjustX;
        }
        // flag6 and flag7 turn off the upward and downward sweeps when the old box reaches above
        // or below the map rows, whose rows are then clamped.
        boolean flag6 = true;
        boolean flag7 = true;
        int i2 = ai[0] / 20;
        int i3_ = ai[2] / 20;
        int j3_ = ai[1] / 20;
        int k3 = ai[3] / 20;
        if (j3_ < 0) {
            flag6 = false;
            j3_ = 0;
        }
        if (k3 >= mapRows) {
            flag7 = false;
            k3 = mapRows - 1;
        }
        // An old box with no rows inside the map needs no tile sweep.
        if (j3_ > k3)
            return;
        int l3 = ai1[0] / 20;
        int i4 = ai1[2] / 20;
        int j4 = ai1[1] / 20;
        int k4 = ai1[3] / 20;
        if (j4 < 0)
            j4 = 0;
        if (k4 >= mapRows)
            k4 = mapRows - 1;
        // Moving left: starting at the old left column, scans stepCount columns leftward across
        // the old box's rows. If a solid column is met after l4 clear ones, the new left edge
        // becomes pixel (i2 - l4) * 20. For example, with i2 = 5 and column 4 solid, l4 = 0 and
        // the edge goes to pixel 100.
        if (l3 < i2) {
            stepDir = -1;
            stepInc = mapStride;
            stepCount = i2 - l3;
            sweepRows = k3 - j3_ + 1;
            stepStart = j3_ * mapStride + i2;
            int l4;
            if ((l4 = scanDistance()) < stepCount) {
                adjustX += (i2 - l4) * 20 - ai1[0];
                // With flag set, the corrected columns feed the vertical sweeps, so those only
                // test columns the box actually reaches.
                if (flag) {
                    i4 += stepCount - l4;
                    l3 = i2 - l4;
                }
            }
        }
        // Moving right: same sweep toward higher columns, and the right edge is set to the last
        // pixel (the +19) of the last clear column.
        if (i4 > i3_) {
            stepDir = 1;
            stepInc = mapStride;
            stepCount = i4 - i3_;
            sweepRows = k3 - j3_ + 1;
            stepStart = j3_ * mapStride + i3_;
            int l4;
            if ((l4 = scanDistance()) < stepCount) {
                adjustX += (i2 + l4) * 20 + 20 - 1 - ai1[2];
                if (flag) {
                    l3 -= stepCount - l4;
                    i4 = i3_ + l4;
                }
            }
        }
        // Moving up: sweeps rows across the corrected columns and puts the top edge on the first
        // pixel of the last clear row.
        if (j4 < j3_ && flag6) {
            stepDir = -mapStride;
            stepInc = 1;
            stepCount = j3_ - j4;
            sweepRows = i4 - l3 + 1;
            stepStart = j3_ * mapStride + l3;
            int l4;
            if ((l4 = scanDistance()) < stepCount)
                adjustY += (j3_ - l4) * 20 - ai1[1];
        }
        // Moving down: puts the bottom edge on the last pixel of the last clear row, which stops a
        // falling box on top of the solid tile.
        if (k4 > k3 && flag7) {
            stepDir = mapStride;
            stepInc = 1;
            stepCount = k4 - k3;
            sweepRows = i4 - l3 + 1;
            stepStart = k3 * mapStride + l3;
            int l4;
            if ((l4 = scanDistance()) < stepCount)
                adjustY += (k3 + l4) * 20 + 20 - 1 - ai1[3];
        }
        // The pixel corrections become fixed point for move to add.
        adjustX <<= 8;
        adjustY <<= 8;
    }

    /**
     * Returns how many sweeps are clear before the first one that contains a solid tile, or
     * stepCount when all are clear. Each sweep first moves stepStart by stepDir and then tests up
     * to sweepRows tiles stepping by stepInc; for example, with stepCount 3 and a solid tile in
     * the second sweep it returns 1.
     */
    static final int scanDistance() {
        int j = stepStart;
        int i;
        for(i = 0;i < stepCount;i++) {
            int tile = j += stepDir;
            int k = 0;
            while (true) {
                k++;
                if (k > sweepRows || (tileData[tile] & 0x4f) >= 10)
                    break;
                tile += stepInc;
            }
            if(k <= sweepRows)
            return i;
        }

        return i;
    }

    /**
     * Probes the tiles around a pixel box for movement direction dir (positive is right, otherwise
     * left) and sets the static tile flags. Reading ai[1] may clamp it to 1 in the caller's array.
     */
    static final void updateTileFlags(short[] ai, int dir, int yMod) {
        hitWallLeft = false;
        hitWallRight = false;
        hitWallAbove = false;
        hitWallBelow = false;
        touchingSolid = false;
        nearEdge = false;
        nearLeftEdge = false;
        nearRightEdge = false;
        onGround = false;
        slopeRight = false;
        pathClear = false;
        ledgeSeen = false;
        tileSetStride = false;
        canStep = true;
        // A bottom edge outside the map sets only hitWallLeft and skips every other probe.
        if (ai[3] >= mapHeight - 1 || ai[3] < 1) {
        hitWallLeft = true;
        } else {
        if (ai[1] < 1)
        ai[1] = 1;
        // At the map's side margins, the margin behind sets hitWallAbove and the margin ahead sets
        // hitWallRight.
        if (ai[0] <= 1) {
        if (dir > 0)
        hitWallAbove = true;
        else
        hitWallRight = true;
        }
        if (ai[2] >= mapWidth - 2) {
        if (dir < 0)
        hitWallAbove = true;
        else
        hitWallRight = true;
        }
        int ti_left = ai[0] / 20;
        int ti_right = ai[2] / 20;
        int ti_top = ai[1] / 20;
        int ti_bot = ai[3] / 20;
        // ti_mid is the column under the box centre: (left + right) / 2 / 20.
        int ti_mid = (ai[0] + ai[2]) / 40;
        int lx = (ai[0] - 1) / 20;
        int rx = (ai[2] + 1) / 20;
        int lyi_1 = (ai[1] - 1) / 20;
        int lyi = (ai[3] + 1) / 20;
        int front;
        int back;
        int ahead;
        int behind;
        int xbias;
        // front and back are the leading and trailing columns of the box, ahead and behind the
        // columns one pixel outside it, and xbias (19 or 0) selects the pixel of a tile's edge
        // that lies on the leading side.
        if (dir > 0) {
        front = ti_right;
        back = ti_left;
        ahead = rx;
        behind = lx;
        xbias = 19;
        } else {
        front = ti_left;
        back = ti_right;
        ahead = lx;
        behind = rx;
        xbias = 0;
        }
        int rowIdx = ti_top * mapStride;
        int rowLow = ti_bot * mapStride;
        byte bMid = tileData[rowLow + ti_mid];
        if ((bMid & 0xf) == 1)
        tileSetStride = true;
        // A kind-7 tile under the front column with a solid tile just beyond it sets ledgeSeen.
        int gIdx = rowLow + front;
        if ((tileData[gIdx] & 0xf) == 7 && (tileData[gIdx + dir] & 0x4f) >= 10) {
        ledgeSeen = true;
        firstIndex = front * 20 + xbias << 8;
        }
        // Scans the column ahead from top row to bottom row. A kind-11 tile with a non-solid tile
        // above it sets pathClear and an exit point one pixel above that row; any solid tile sets
        // hitWallRight, and one in the bottom row also sets onGround.
        int tj = rowIdx + ahead;
        int yder = ti_top - 1;
        while (yder != ti_bot)
        {
        yder++;
        byte bottom = tileData[tj];
        if ((bottom & 0xf) == 11 && (tileData[tj - mapStride] & 0x4f) < 10)
        {
        pathClear = true;
        exitX = front * 20 + xbias << 8;
        exitY = yder * 20 - 1 << 8;
        }
        if ((bottom & 0x4f) >= 10)
        {
        hitWallRight = true;
        if (yder == ti_bot)
        onGround = true;
        }
        tj += mapStride;
        }
        // Uses the row under the box when the bottom edge plus one pixel crosses into it, and
        // walks that row from the front column to the back column.
        int rIdx = rowLow + front;
        if (lyi > ti_bot)
        rIdx += mapStride;
        int cIdx = front + dir;
        // A kind-11 tile under the front column stops the object stepping forward.
        if ((tileData[rIdx] & 0xf) == 11)
        canStep = false;
        while(cIdx != back)
        {
        cIdx -= dir;
        byte byteside = tileData[rIdx];
        if ((byteside & 0xf) == 11)
        {
                slopeRight = true;
                // pushX points away from a non-solid next tile (by its low nibble); limitY is the
                // last pixel row above the tiles below the box, and limitX is the near edge of the
                // slope column.
                pushX = (tileData[rIdx + dir] & 0xf) < 10 ? -dir : dir;
                limitY = lyi * 20 - 1 << 8;
                limitX = cIdx * 20 + (pushX > 0 ? -1 : 20) << 8;
        }
        if ((byteside & 0x4f) >= 10)
        {
            // A solid tile under the box sets touchingSolid, plus nearLeftEdge under the front
            // column, nearRightEdge under the back column and nearEdge under the centre column;
            // kind 14 also sets hitWallLeft.
            touchingSolid = true;
            if (cIdx == front)
            nearLeftEdge = true;
            if (cIdx == back)
            nearRightEdge = true;
            if (cIdx == ti_mid)
            nearEdge = true;
            if ((byteside & 0xf) == 14)
            hitWallLeft = true;
        }
        rIdx -= dir;
        }
        // A solid tile in any row of the column behind the box sets hitWallAbove.
        int bIdx = rowIdx + behind;
        int j2 = ti_top - 1;
        while (j2 != ti_bot)
        {
            j2++;
            if ((tileData[bIdx] & 0x4f) >= 10)
             hitWallAbove = true;
            bIdx += mapStride;
        }
        // A solid tile one column beyond the front tile in any row of the box clears canStep.
        int fIdx = rowIdx + front + dir;
        j2 = ti_top - 1;
        while (j2 != ti_bot)
        {
            j2++;
            if ((tileData[fIdx] & 0x4f) >= 10)
            {
                canStep = false;
            }
            fIdx += mapStride;
        }
        // Walks the row above the box, or the top row when the top edge minus one stays in it. A
        // kind-11 tile with a solid tile beyond it sets an exit one pixel above that row, and any
        // solid tile sets hitWallBelow.
        int topIdx = rowIdx + front;
        if(lyi_1 < ti_top)
        topIdx -= mapStride;
        int col = front + dir;
        while (col != back)
        {
            col -= dir;
            byte af = tileData[topIdx];
            if((af & 0xf) == 11 && (tileData[topIdx + dir] & 0xf) >= 10 && col != back)
            {
                pathClear = true;
                exitY = lyi_1 * 20 - 1 << 8;
                exitX = col * 20 + (dir > 0 ? -1 : 20) << 8;
            }
            if((af & 0x4f) >= 10)
                hitWallBelow = true;
            topIdx -= dir;
        }
        // An exit found overhead is withdrawn when there is a solid tile overhead and the tile
        // just past the walk is solid.
        if(hitWallBelow && pathClear && (tileData[topIdx + dir] & 0x4f) >= 10)
            pathClear = false;
        }
    }

    /**
     * Returns the closest active object that has targetType or a type with typeFlags matching
     * typeMask. It skips itself and dead type 4 objects, and for a non-zero dirX or dirY only
     * looks on that side. The distance is World.distance in pixels, and a maxDist of 0 or less
     * means no limit.
     */
    final GameObject findNearest(int targetType, int typeMask, int maxDist, int dirX, int dirY) {
        GameObject best = null;
        int bestDist = maxDist > 0 ? maxDist : 0x7fffffff;
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        // dirX > 0 keeps dx > 0, dirX < 0 keeps dx < 0, and 0 keeps every dx except the two int
        // extremes; dirY works the same way.
        if (dirX >= 0)
        maxX = 0x7fffffff;
        if (dirX <= 0)
        minX = 0x80000000;
        if (dirY >= 0)
        maxY = 0x7fffffff;
        if (dirY <= 0)
        minY = 0x80000000;
        for(int n = World.firstActive;n >= 0;n = World.nextActive[n])
        {
            GameObject gameobject = World.objects[n];
            if  ((gameobject.type == targetType || (typeMask & World.typeFlags[gameobject.type]) != 0) && gameobject.index != index && (gameobject.health > 0 || gameobject.type != 4))
            {
                int dx = gameobject.posX - posX;
                int dy = gameobject.posY - posY;
                if(dx > minX && dx < maxX && dy > minY && dy < maxY)
                {
                    int dist;
                    // Comparison is strict, so on equal distances the object met first in the
                    // active list wins, and it must be strictly nearer than maxDist.
                    if((dist = World.distance(dx >> 8, dy >> 8)) < bestDist)
                    {
                        best = gameobject;
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns the first active object with typeFlags bit 8 and bit 0x8 that lies on the side given
     * by the sign of reach and whose collision box meets this box stretched by reach pixels on
     * that side. Returns null for a reach of 0 or when nothing matches.
     */
    final GameObject findNeighbor(int reach)//横向碰撞
    {
        if(reach == 0)
        return null;
        for(int j = World.firstActive;j >= 0;j = World.nextActive[j])
        {
            GameObject gameobject = World.objects[j];
            if(0 != (8 & World.typeFlags[gameobject.type]) &&
                gameobject != this &&
                (reach ^ gameobject.posX - posX) >= 0 &&
                gameobject.hasFlag(0x80000008))
            {
                getRect(1, rectA);
                gameobject.getRect(1, rectB);
                if(reach > 0)
                    rectA[2] += reach;
                else
                    rectA[0] += reach;
                if(World.intersects(rectA, rectB))
                    return gameobject;
            }
        }

        return null;
    }

    /**
     * Removes the object: sets bit 0x2 (and 0x10 when flag), clears 0x80, stops x motion and
     * writes the persistent flag bits (0x300000FF) back to the record. The slot goes back through
     * World.release; if that returns non-null, the player's target slots are cleared.
     */
    final void destroy(boolean flag) {
        if(index < 0)
        return;
        clearFlags(0x80000080);
        setFlags(0x80000002);
        if(flag)
            setFlags(0x80000010);
        velX = 0;
        if(ownerIndex >= 0)
        setAttr((short)0x4001, flags & 0x300000FF);
        int slot = index;
        // The next link is read before the release call, so when the update loop's cursor points
        // at this slot it can move on to the following object.
        int next = World.nextActive[slot];
        if(World.release(index) != null)
        {
            clearTargets();
            if(World.updateCursor == slot)
                World.updateCursor = next;
        }
    }

    /**
     * Places the shared hint icon 80 pixels (20480) above the player plus the given fixed-point
     * offsets, shows it with bits 0x200 and 0x100, and sets its state.
     */
    final void spawnAt(int offsetX, int offsetY, int iconState) {
        Player.hintIcon.posY = World.player.posY - 20480 + offsetY;
        Player.hintIcon.posX = World.player.posX + offsetX;
        Player.hintIcon.setFlags(0x40000200);
        Player.hintIcon.setFlags(0x40000100);
        Player.hintIcon.setState(iconState);
    }

    /**
     * Hides the shared hint icon by clearing the two bits that spawnAt sets.
     */
    final void releaseHook() {
        Player.hintIcon.clearFlags(0x40000200);
        Player.hintIcon.clearFlags(0x40000100);
    }

    /**
     * Type 47 behaviour, chosen by record value B: 1 and 3 run a grab-and-carry sequence, 0 and 2
     * run the second block further down, and any other value does nothing. busy is cleared each
     * tick and set again by the attack states, so takeDamage only ignores hits during them.
     */
    final void updateAi() {
        busy = false;
        GameObject gameobject = World.player;
        short crx;
        if ((crx = getAttr((short)0x400B)) != 0 && crx != 2) {
            if (crx == 1 || crx == 3) {
                counter += getTickDelta();
                registerNearest();
                switch(state) {
                    case 0:
                        // After about 34 normal updates (counter 100 at 3 per tick) without a
                        // grab, it gives up, starts attack state 8 with half its record health and
                        // hides the hint.
                        if (counter > 100 && World.player.state != 127) {
                            setState(8);
                            releaseHook();
                            health = getAttr((short)0x400A) >> 1;
                            return;
                        }
                        // Pressing key 0x4000 starts the grab: the player is turned to face this
                        // object and put in state 127.
                        if (World.keyPressed(0x4000) && World.player.health > 0 && World.player.state != 127) {
                            if (World.player.hasFlag(0x80000001) == hasFlag(0x80000001))
                                World.player.reverseDirection();
                            World.player.setAction(38);
                            gameobject.setState(127);
                            releaseHook();
                            Player.cueId = 1549;
                        }
                        // When the player's grab animation ends, the player is turned back to this
                        // object's facing and both move to the carry set-up states, with the
                        // player placed on this object.
                        if (World.player.state == 127 && World.player.hasFlag(0x48000000)) {
                            if (World.player.hasFlag(0x80000001) != hasFlag(0x80000001))
                                World.player.reverseDirection();
                            setState(14);
                            gameobject.setState(128);
                            gameobject.posX = posX;
                            gameobject.posY = posY;
                            return;
                        }
                        return;

                    case 4:
                        busy = true;
                        // busy makes the object ignore damage while the attack plays; the hint is
                        // hidden after 30 counter units.
                        if (counter >= 30)
                            releaseHook();
                        if (isAdjacent())
                            registerSide();
                        if (hasFlag(0x48000000)) {
                            setState(8);
                            counter = 0;
                        }
                        // A landed contact hit of 10 that leaves the player alive knocks the
                        // player into state 60.
                        if (canReach() && World.player.takeDamage(this, 10) && World.player.health > 0) {
                            World.player.setState(60);
                            World.player.setAction(38);
                            return;
                        }
                        return;

                    case 5:
                        if (isAdjacent())
                            registerSide();
                        if (hasFlag(0x48000000)) {
                            setState(8);
                            return;
                        }
                        return;

                    case 6:
                    {
                        // Carry: moves by raw velX with the player pinned to it and the hint icon
                        // 115 pixels up and 75 pixels ahead (29440 and 19200).
                        posX += velX;
                        World.player.posX = posX;
                        World.player.posY = posY;
                        Player.hintIcon.posY = World.player.posY - 29440;
                        Player.hintIcon.posX = World.player.posX + 19200;
                        if (World.keyPressed(0x4000))
                        flagReset = true;
                        // Checks once per 30-unit window (counter % 30 < 3 matches one value when
                        // counter steps by 3); a window with no key press since the last check
                        // drops the player into state 130.
                        if(counter > 30 && (counter % 30) < 3)
                        {
                            if(!flagReset)
                            {
                                setState(17);
                                World.player.setState(130);
                                releaseHook();
                                return;
                            }
                            flagReset = false;
                        }
                        GameObject gameobject1;
                        // A carried strike on a type 41 object within 240 pixels breaks it;
                        // bounceCount is checked before it is increased, so the third strike ends
                        // the carry with the player released into state 132.
                        if((gameobject1 = findNearest(41, 0, 240, 0, 0)) != null)
                        {
                            getRect(2, rectA);
                            gameobject1.getRect(1, rectB);
                            if (World.intersects(rectA, rectB))
                            {
                                gameobject1.faceDirection(velX > 0 ? -1 : 1);
                                gameobject1.takeDamage(this, 99);
                                if (bounceCount >= 2)
                                {
                                    setState(7);
                                    bounceCount = 0;
                                    World.player.setFlags(0x40001000);
                                    World.player.setAction(3);
                                    World.player.nextState = 132;
                                    // Anchoring at 0x2016 and 0x201D keeps the player's front edge
                                    // and top in place while its boxes change.
                                    World.player.setStateAnchored(132, (short)0x2016, (short)0x201D);
                                    Player.hintEnabled = false;
                                    releaseHook();
                                    return;
                                }
                                bounceCount++;
                                return;
                            }
                        }
                        return;
                    }

                    case 7:
                        if(hasFlag(0x48000000))
                            die((short)0x400B);
                        return;

                    case 8:
                        if (isAdjacent())
                            registerSide();
                        // Attacks when the player is in sight, counter passes 70, and the player
                        // is not partway through state 97.
                        if (isAdjacent() && counter > 70 && (World.player.state != 97 || World.player.hasFlag(0x48000000))) {
                            counter = 0;
                            setState(4);
                            // Spawns an effect 45 pixels ahead (11520) and two shots, 100 and 120
                            // pixels up, the second 60 pixels ahead; bit 0x2000 on the shots stops
                            // them hurting the player.
                            spawnRelative(23, 1, hasFlag(0x80000001), 11520, 0);
                            if (Player.hintEnabled && !Player.altMode)
                                spawnAt(0, 0, 3);
                            GameObject shot1 = spawnRelative(41, 2, hasFlag(0x80000001), 0, -25600);
                            shot1.setFlags(0x40002000);
                            GameObject shot2 = spawnRelative(41, 2, hasFlag(0x80000001), 15360, -30720);
                            shot2.setFlags(0x40002000);
                            World.shaking = true;
                            World.shakeTime = 4;
                            return;
                        }
                        return;

                    case 10:
                        if (hasFlag(0x48000000)) {
                            setState(0);
                            counter = 0;
                            spawnAt(0, 0, 6);
                            return;
                        }
                        return;

                    case 11:
                        break;

                    case 12:
                        // The hint appears when counter equals 3 exactly, which happens once while
                        // counter steps by 3 from 0.
                        if (counter == 3)
                            spawnAt(0, 0, 5);
                        break;

                    case 14:
                        if (hasFlag(0x48000000)) {
                            setState(16);
                            gameobject.setState(129);
                            return;
                        }
                        return;

                    case 15:
                        if (hasFlag(0x48000000)) {
                            gameobject.takeDamage(this, 1000);
                            return;
                        }
                        return;

                    case 16:
                        if (hasFlag(0x48000000)) {
                            if (World.player.hasFlag(0x80000001) != hasFlag(0x80000001))
                                World.player.reverseDirection();
                            World.player.setState(126);
                            World.player.nextState = 126;
                            bounceCount = 0;
                            World.player.clearFlags(0x44000000);
                            setState(6);
                            loadVelocity();
                            Player.cueId = 13;
                            counter = 0;
                            spawnAt(75, -50, 19);
                            return;
                        }
                        return;

                    case 17:
                        if (hasFlag(0x48000000)) {
                            setState(8);
                            World.player.setState(131);
                            World.player.nextState = 131;
                            World.player.clearFlags(0x44000000);
                            World.player.posY = posY - 20480;
                            return;
                        }
                        return;

                    default:
                        return;
                }
                // Shared tail for states 11 and 12: immune, kills the player on contact with 1000
                // damage, then dies at the end of state 12 or returns to idle state 0.
                busy = true;
                if (canReach()) {
                    gameobject.takeDamage(this, 1000);
                    World.playSound(1);
                }
                if (hasFlag(0x48000000)) {
                    if (state == 12) {
                        die((short)0x400B);
                        return;
                    }
                    setState(0);
                    counter = 0;
                    spawnAt(0, 0, 6);
                    return;
                }
            }
            return;
        }
        // Modes 0 and 2 keep registering as a target; mode 2 stays out of the visible-left and
        // visible-right slots.
        counter += getTickDelta();
        if (health >= 0)
            registerNearest();
        if (isAdjacent())
            registerSide();
        if (crx != 2) {
            if (posX < World.player.posX)
                Player.visibleLeft = this;
            else
                Player.visibleRight = this;
        }
        switch(state) {
            case 0:
                // After 300 counter units idle it starts boss phase: bossReady lets it attack
                // without seeing the player, and the shared bossPhase changes the next volley.
                // Health is set to half the record value.
                if (counter > 300) {
                    bossReady = true;
                    bossPhase = true;
                    setState(8);
                    counter = 0;
                    health = getAttr((short)0x400A) >> 1;
                }
                break;

            case 1:
                if (hasFlag(0x48000000))
                    die((short)0x400B);
                break;

            case 4:
                busy = true;
                if (counter >= 30)
                    releaseHook();
                if (hasFlag(0x48000000)) {
                    setState(8);
                    counter = 0;
                }
                if (canReach() && World.player.takeDamage(this, 10) && World.player.health > 0) {
                    World.player.setState(60);
                    World.player.setAction(38);
                }
                break;

            case 5:
                if (hasFlag(0x48000000))
                    setState(8);
                break;

            case 8:
            {
                // Attacks only when it sees the player or bossReady is set, counter is above 70,
                // and the player is not partway through state 97.
                if (!isAdjacent() && !bossReady || counter <= 70 || World.player.state == 97 && !World.player.hasFlag(0x48000000))
                    break;
                counter = 0;
                setState(4);
                spawnRelative(23, 1, hasFlag(0x80000001), 11520, 0);
                // The hint is shown only when the player is within 120 pixels (30720).
                if (Math.abs(posX - World.player.posX) < 30720 && Player.hintEnabled && !Player.altMode)
                    spawnAt(0, 0, 3);
                // In boss phase the two shots are spawned relative to the player, 10 pixels either
                // side and 100 and 120 pixels up, without the 0x2000 bit; bossPhase is static, so
                // one volley uses it up for all instances.
                if (bossPhase) {
                    World.player.spawnRelative(41, 2, hasFlag(0x80000001), 2560, -25600);
                    World.player.spawnRelative(41, 2, hasFlag(0x80000001), -2560, -30720);
                    bossPhase = false;
                } else {
                    GameObject shot1 = spawnRelative(41, 2, hasFlag(0x80000001), 0, -25600);
                    shot1.setFlags(0x40002000);
                    GameObject shot2 = spawnRelative(41, 2, hasFlag(0x80000001), 15360, -30720);
                    shot2.setFlags(0x40002000);
                }
                World.shaking = true;
                World.shakeTime = 4;
                break;
            }

            case 9:
                if (hasFlag(0x48000000))
                    die((short)0x400B);
                break;

            case 10:
                if (hasFlag(0x48000000)) {
                    setState(0);
                    counter = 0;
                }
                break;

            default:
                break;
        }
    }

    // 在 0x2000..0x2001 的范围内往返移动
    final void patrol()
    {
        int crx = getAttr((short)0x2000) << 8;
        int cry = getAttr((short)0x2001) << 8;
        boolean flag = velY != 0;
        int k = flag ? posY + scaleSpeed(velY) : posX + scaleSpeed(velX);
        boolean flag1 = k >= crx && k <= cry;
        if (!flag1)
        {
            velX = -velX;
            velY = -velY;
        }
        if (flag)
        {
            posY += scaleSpeed(velY);
            return;
        }
        posX += scaleSpeed(velX);
    }

    /**
     * Type 26. Bit 0x10000000 (set by linkPair) toggles record value C between 1 and 0 and costs
     * the tick; while C is 1 it patrols. Every tick it hurts the player for 19 on contact and hits
     * the nearest typeFlags-bit-1 object with its hit box for 99.
     */
    final void updateSwitch() {
        if (hasFlag(0x50000000))
        {
            clearFlags(0x50000000);
            if (getAttr((short)0x400C) == 1)
                setAttr((short)0x400C, 0);
            else{
                setAttr((short)0x400C, 1);
            }
            return;
        }
        if (getAttr((short)0x400C) == 1)
            patrol();
        if(canReach())
            World.player.takeDamage(this, 19);
        GameObject gameobject;
        if ((gameobject = findNearest(-1, 1, -1, 0, 0)) != null)
        {
            getRect(2, rectA);
            gameobject.getRect(1, rectB);
            if (World.intersects(rectA, rectB))
            {
                gameobject.takeDamage(this, 99);
            }
        }
    }

    /**
     * Spawns relative to this object with fixed-point offsets; the x offset is mirrored when flag
     * (facing left) is set, so a positive k is always ahead.
     */
    final GameObject spawnRelative(int i, int j, boolean flag, int k, int l) {
        return spawnObject(i, j, posX + (flag ? -k : k), posY + l, flag);
    }

    /**
     * Takes a pooled object from World.allocate and sets type, position, state and sprite set
     * before reset, so reset's type setup sees them. A state of -1 keeps whatever state the object
     * already held.
     */
    static final GameObject spawnObject(int i, int j, int k, int l, boolean flag) {
        GameObject gameobject = World.allocate(-1, true);
        gameobject.posX = k;
        gameobject.posY = l;
        gameobject.type = i;
        if(j != -1)
            gameobject.state = j;
        gameobject.spriteSetIndex = i < 0 ? -1 : World.typeSpriteSet[gameobject.type];
        gameobject.reset();
        // Facing is set after reset, so the second setState reloads boxes and motion mirrored for
        // that facing; with j = -1 the boxes keep reset's facing.
        gameobject.faceDirection(!flag ? 1 : -1);
        if(j != -1)
            gameobject.setState(j);
        gameobject.setFlags(0x80000008);
        return gameobject;
    }

    /**
     * Type 2 grabber: mode 27 is the thrown or knocked sequence and the other modes run states 33
     * to 41 (approach, close in, hold, hit, turn). A state change is applied once at the end and
     * clears counter, and only x motion is applied.
     */
    final void updateChase()
    {
        Player player = World.player;
        nextState = state;
        counter += getTickDelta();
        // The finished bit is read once here, so every branch tests the animation as it was at the
        // start of the tick.
        boolean isOnGround = hasFlag(0x48000000);
        // The result is discarded; the call only refills rectA and rectB.
        overlaps(player);
        if (health > 0)
        {
            registerNearest();
            if (isAdjacent())
                registerSide();
        }
        if (mode == 27)
        {
            // While in state 43 and overlapping the player, it is set flush against the player.
            if (state == 43 && overlaps(player))
                posX = frontEdgeX(player);
            getRect(1, rectC);
            updateTileFlags(rectC, getDirection(), 0);
            // hitWallLeft from updateTileFlags means the bottom edge has left the map, so it kills
            // itself and, if it was holding the player, marks the player's animation finished to
            // free them.
            if (hitWallLeft)
            {
                takeDamage(this, 99);
                if (Player.grabber == this)
                    World.player.setFlags(0x48000000);
            }
            if (isOnGround)
            {
                if (state != 43 && state != 40)
                {
                    if (state == 19 && counter > 80 && player.mode != 32)
                    {
                        mode = -1;
                        nextState = 33;
                        faceDirection(player.posX - posX);
                    }
                } else
                {
                    // After landing from state 43 or 40 it lies in state 19 with health 1, shifted
                    // by its front-edge offset.
                    clearFlags(0x44000000);
                    nextState = 19;
                    health = 1;
                    counter = 0;
                    posX += getAttr((short)0x2016) << 8;
                }
            } else
            if (state == 19)
            {
                // While lying in state 19 it slides with collision, and an overlapping player is
                // pushed to its front or back edge depending on which side the player was on.
                boolean flag7 = player.isLeftOf(this);
                move(velX, velY);
                if (overlaps(player))
                    if (flag7)
                        player.posX = player.frontEdgeX(this);
                    else
                        player.posX = player.backEdgeX(this);
            }
        }
        else
        {
            if (mode == 10)
            {
                die((short)0x400B);
                return;
            }
            if (mode == 12)
            {
                if (hasFlag(0x48000000))
                {
                    die((short)0x400B);
                    return;
                }
            }
            else
            switch(state)
            {
                case 33:
                    if (hasFlag(0x40000100) && !isAdjacent())
                    {
                        nextState = 37;
                        clearFlags(0x40000100);
                        break;
                    }
                    // Within 1 pixel and facing the same way as the player, it turns toward the
                    // player.
                    if (gapTo(player) <= 1 && hasFlag(0x80000001) == player.hasFlag(0x80000001))
                        faceDirection(player.posX - posX);
                    // Closes in (state 34) only after its animation ends, with the player in sight
                    // and at exactly the same y.
                    if (isOnGround && isAdjacent() && posY == player.posY)
                        nextState = 34;
                    break;
                case 34:
                    if (!isAdjacent())
                    {
                        nextState = 33;
                        break;
                    }
                    if (player.health > 0 && gapTo(player) <= 1)
                    {
                        // Grabs (state 35) only at equal y: the player is turned to face it, set
                        // to action 34, and Player.grabber is set to this object.
                        if (posY == player.posY)
                        {
                            nextState = 35;
                            player.faceDirection(hasFlag(0x80000001) ? 1 : -1);
                            player.setAction(34);
                            Player.grabber = this;
                            break;
                        }
                        nextState = 33;
                    }
                    break;
                case 35:
                    if (isOnGround)
                    {
                        // The finished bit is cleared after each hit of 3 to 4, so it hits once
                        // per completed animation; after counter passes 40 it lets go.
                        player.takeDamage(this, World.random(3, 4));
                        clearFlags(0x48000000);
                        if (counter > 40)
                        {
                            nextState = 36;
                            Player.grabber = null;
                        }
                    }
                    if (!isAdjacent())
                    {
                        nextState = 33;
                        Player.grabber = null;
                    }
                    break;
                case 36:
                    if (canReach())
                        World.player.takeDamage(this, 15);
                    if (!isOnGround && isAdjacent())
                        break;
                    nextState = 33;
                    break;
                case 37:
                    if (isOnGround)
                    {
                        reverseDirection();
                        nextState = 41;
                    }
                    break;
                case 38:
                case 39:
                    if (isOnGround)
                    {
                        faceDirection(player.posX - posX);
                        nextState = 34;
                    }
                    break;
                case 41:
                    if (counter > 50)
                        nextState = 33;
                    break;
                default:
                    break;
            }
        }
        // A dead player stops it and sends it back to approaching.
        if (player.health <= 0)
        {
            velX = 0;
            nextState = 33;
        } else
        if (nextState == 34 || nextState == 35)
        {
            // Before walking or holding, it needs floor under its front column and no wall or
            // off-map bottom; another typeFlags-bit-8 object within 20 pixels ahead whose index is
            // not 0 also stops it.
            World.probeTiles(0);
            if (!hitWallRight && !hitWallAbove && nearLeftEdge && !hitWallLeft)
            {
                GameObject gameobject;
                if ((gameobject = findNeighbor(velX > 0 ? 20 : -20)) != null && gameobject.index != 0)
                {
                    accX = 0;
                    velX = 0;
                    nextState = 33;
                }
            } else
            {
                nextState = 33;
            }
            if (velX != 0)
            {
                // While any type 12 object's hit box touches the player it stops, and it strikes
                // (state 36) if within 1 pixel of the player.
                for (int n = World.firstActive; n >= 0; n = World.nextActive[n])
                {
                    GameObject gameobject1;
                    if ((gameobject1 = World.objects[n]).type == 12 && gameobject1.canReach())
                    {
                        velX = 0;
                        if (gapTo(player) <= 1)
                        {
                            nextState = 36;
                            if (player.state == 120)
                                player.state = 2;
                            break;
                        }
                        nextState = 33;
                        break;
                    }
                }
            }
        }
        if (nextState != state)
        {
            setState(nextState);
            counter = 0;
        }
        posX += scaleSpeed(velX);
    }

    /**
     * Type 4 latcher: drops away when hit (state 28) or when the player throws it off (22); drops
     * onto a player below it (17); lunges (23 to 25) and clings (21); and walks and attacks in 26,
     * 27 and 29. Both axes move by the state's velocity.
     */
    final void updateFollow()
    {
        Player gameobject = World.player;
        nextState = state;
        boolean flag = hasFlag(0x48000000);

        if (health > 0)
        {
            registerNearest();
            if (World.player.mode == 10)
            {
                registerSide();
            }
        }

        if (hasFlag(0x40000100))
        {
            setState(28);
            clearFlags(0x40000100);
            World.playSound(10);
            return;
        }

        // While the player holds it with bit 0x800 and the player's animation reaches frame 5, it
        // is thrown off.
        if (Player.grabber == this && hasFlag(0x40000800) && gameobject.frame == 5)
        {
            setState(22);
            clearFlags(0x40000800);
            World.playSound(10);
            return;
        }

        // underPlayer means within 80 pixels below a player in mode 10 and within 10 pixels
        // horizontally; canAttack means within 40 pixels vertically and 160 horizontally, with the
        // player in sight and in mode 10.
        boolean underPlayer = posY - gameobject.posY < 20480 && gameobject.mode == 10 && Math.abs(posX - gameobject.posX) < 2560 && posY > gameobject.posY;
        boolean canAttack = Math.abs(posY - gameobject.posY) < 10240 && gameobject.mode == 10 && Math.abs(posX - gameobject.posX) < 40960 && isAdjacent();

        switch(state)
        {
            case 17:
                if (canReach())
                {
                    gameobject.takeDamage(this, 15);
                }
                if (!underPlayer && flag)
                {
                    nextState = 24;
                }
                break;
            case 21:
                // While clinging it stays at the player's y and hits for 3 to 4 at each animation
                // end; once its health is gone or the player leaves mode 10 it drops off.
                posY = gameobject.posY;
                if (health >= 0 && gameobject.mode == 10)
                {
                    if (flag)
                    {
                        gameobject.takeDamage(this, World.random(3, 4));
                    }
                    break;
                }
                nextState = 22;
                clearFlags(0x40000100);
                break;
            case 22:
            case 28:
                // A dropping latcher 300 pixels (76800) above or below the player is removed.
                if (Math.abs(posY - gameobject.posY) > 76800)
                {
                    destroy(false);
                    return;
                }
                break;
            case 23:
                if(flag)
                    nextState = 25;
                break;
            case 24:
                if (flag)
                {
                    if (underPlayer)
                    {
                        nextState = 17;
                        break;
                    }
                    if (canAttack)
                    {
                        faceDirection(gameobject.posX - posX);
                        nextState = 23;
                    }
                    break;
                }
                nextState = 24;
                break;
            case 25:
                // Within 20 pixels the lunge latches onto the player; a player in state 11 shakes
                // it off instead, taking one hit and leaving it at health -1.
                if (Math.abs(posX - gameobject.posX) < 5120)
                {
                    nextState = 21;
                    if(gameobject.state == 11)
                    {
                        gameobject.takeDamage(this, World.random(3, 4));
                        nextState = 22;
                        clearFlags(0x48000000);
                        health = -1;
                        break;
                    }
                    posY = gameobject.posY;
                    posX = gameobject.posX;
                    break;
                }
                if(hasFlag(0x40000100))
                {
                    clearFlags(0x40000100);
                    nextState = 22;
                    health = -1;
                }
                break;
            case 26:
                if (isAdjacent() && flag && gameobject.mode == 33)
                {
                    nextState = 27;
                }
                break;
            case 27:
                // 88 pixels (22528) is the switch distance between walking (26) and attacking (29)
                // in both directions.
                if (Math.abs(posX - gameobject.posX) < 22528)
                {
                    nextState = 29;
                    break;
                }
                if (flag && (!isAdjacent() || gameobject.mode == 33))
                {
                    nextState = 26;
                }
                break;
            case 29:
                if (canReach())
                {
                    gameobject.takeDamage(this, 15);
                    break;
                }
                if (Math.abs(posX - gameobject.posX) > 22528)
                {
                    nextState = 26;
                }
                break;
            default:
                break;
        }

        if (nextState != state)
        {
            setState(nextState);
        }

        posX += scaleSpeed(velX);
        posY += scaleSpeed(velY);
    }

    /**
     * Type 52 arena spawner. The shared bossCounter lets only a spawner whose counter passes it
     * act, and is cleared when it exceeds World.arenaTime. At most 3 enemies are alive at once,
     * and with 1 or 2 alive it waits for World.spawnTimer.
     */
    final void updateSpawner() {
        if (bossCounter > World.arenaTime)
            bossCounter = 0;
        counter++;
        if (counter > bossCounter) {
            bossCounter = counter;
            if (World.arenaEnemies >= 3)
                return;
            if (World.arenaEnemies >= 1) {
                // The wait is 80 before arena time 300, 30 after 1500, and linear in between; for
                // example, time 900 gives 30 + 50 * 600 / 1200 = 55.
                int delay;
                if (World.arenaTime < 300) {
                    delay = 80;
                } else if (World.arenaTime > 1500) {
                    delay = 30;
                } else {
                    delay = 30 + 50 * (1500 - World.arenaTime) / 1200;
                }
                if (World.spawnTimer < delay)
                    return;
                int spare = 0;
            }
            int total;
            // Every fifth spawn (total a multiple of 5 above 0) is a type 14 state 47 pickup.
            // Otherwise, when the total is a multiple of 3 and at least 4 type 3 enemies have
            // come, it is a type 14 state 46 hazard.
            if ((total = spawnedA + spawnedB) % 5 == 0 && total > 0) {
                spawnRelative(14, 47, hasFlag(0x80000001), 0, 0);
                World.arenaEnemies++;
                spawnedB++;
            } else if (total % 3 == 0 && spawnedA >= 4) {
                spawnRelative(14, 46, hasFlag(0x80000001), 0, 0);
                World.arenaEnemies++;
                spawnedB++;
            } else {
                int chance;
                // The chance of a type 3 flyer grows as 80 * (600 + time) / 1800, capped at 80: 26
                // at time 0 and 80 from time 1200. It applies only after six other spawns;
                // otherwise a type 1 walker is spawned.
                if ((chance = 80 * (600 + World.arenaTime) / 1800) > 80)
                    chance = 80;
                int roll;
                GameObject spawned;
                if ((roll = World.random(0, 100)) < chance && spawnedB >= 6) {
                    spawned = spawnRelative(3, 16, hasFlag(0x80000001), 0, 0);
                    spawnedA++;
                } else {
                    spawned = spawnRelative(1, 1, hasFlag(0x80000001), 0, 0);
                    spawnedB++;
                }
                // The spawn's health and its 0x2008 copy, which render and updateFlyer use as the
                // maximum, are both set to 60.
                spawned.health = 60;
                spawned.setAttr((short)0x2008, spawned.health);
                World.arenaEnemies++;
            }
            counter = 0;
            World.spawnTimer = 0;
            bossCounter = 0;
        }
    }

    /**
     * Type 1 walker. Modes: 1 idle, 3 alert, 4 chase, 6 attack, 7 hurt, 10 and 12 dying, 22
     * stunned, 25 lost, 27 thrown, 30 arena roaming. Movement is checked against floor tiles, and
     * position is integrated before velocity.
     */
    final void updateWalker() {
        counter += getTickDelta();
        nextState = state;
        Player player = World.player;
        int prevMode = mode;
        if (health > 0)
        {
            registerNearest();
            if (isAdjacent())
                registerSide();
        }
        boolean touching = overlaps(player);
        short hitFlag = 0;
        // A hit reported by takeDamage (bit 0x100) switches to hurt mode 7 unless the object is
        // roaming in state 15. It keeps the damage from 0x2009 and either turns around (bit 0x800)
        // or faces the player.
        if (hasFlag(0x40000100)) {
            clearFlags(0x40000100);
            if (mode != 30 || state != 15) {
                hitFlag = getAttr((short)0x2009);
                if (hasFlag(0x40000800))
                    reverseDirection();
                else
                    faceDirection(player.posX - posX);
                mode = 7;
                if (state != 6)
                    clearFlags(0x48000000);
            }
        }
        // col is the tile column of its x, and row is the tile row after the one containing its y.
        int col = (posX >> 8) / 20;
        int row = (posY >> 8) / 20 + 1;
        switch (mode) {
            case 1:
                if (!isAdjacent() && !touching) {
                    nextState = 0;
                    break;
                }
                mode = 3;
                break;
            case 3:
                // At counter 3 an alert effect is spawned 80 pixels up (-20480), and after 6 it
                // starts chasing.
                if (counter == 3)
                    spawnRelative(14, 8, false, 0, -20480);
                if (counter >= 6) {
                    mode = 4;
                    nextState = 0;
                }
                faceTowards(player);
                break;
            case 4:
            {
                if (!isAdjacent()) {
                    if (World.arenaMode) {
                        mode = 30;
                        nextState = 1;
                        break;
                    }
                    mode = 25;
                    break;
                }
                GameObject blocker;
                // When record value D is set, a type 12 object within 20 pixels ahead makes it
                // stand still.
                if (getAttr((short)0x400D) != 0 && (blocker = findNearest(12, 0, 20, hasFlag(0x80000001) ? -1 : 1, 0)) != null) {
                    nextState = 0;
                    break;
                }
                // More than 32 pixels away it walks (state 1) only when the tile below is kind 10
                // or 11, nothing blocks ahead and canStep is set; otherwise it stands and resets
                // canStep.
                if (gapTo(player) > 32) {
                    int tile = getTile(col, row);
                    nextState = 1;
                    World.probeTiles(0);
                    if (!hitWallRight && (tile == 10 || tile == 11) && canStep)
                        break;
                    nextState = 0;
                    canStep = true;
                    break;
                }
                // Close for more than 20 counter units, it attacks (mode 6). State 3 is used
                // unless its top is level with or below the player's y while the player is not in
                // mode 6, in which case the state is left unchanged.
                if (counter > 20) {
                    mode = 6;
                    if ((posY >> 8) + getAttr((short)0x201D) >= player.posY >> 8 && player.mode != 6)
                        break;
                    nextState = 3;
                    break;
                }
                nextState = 0;
                break;
            }
            case 6:
                // A player in mode 26 that this object is not holding makes it give up the attack.
                if (Player.grabber != this && player.mode == 26) {
                    mode = 4;
                    break;
                }
                // At the end of the attack animation it returns to chasing in state 0; the earlier
                // nextState of 3 is overwritten.
                if (hasFlag(0x48000000)) {
                    nextState = 3;
                    busy = false;
                    mode = 4;
                    nextState = 0;
                    break;
                }
                if (canReach())
                    player.takeDamage(this, 15);
                break;
            case 7:
                if (!hasFlag(0x48000000) && !hasFlag(0x40000800)) {
                    // While the hurt reaction plays, a non-zero hit amount selects the flinch
                    // state 6.
                    if (hitFlag != 0)
                        nextState = 6;
                    break;
                }
                mode = 4;
                nextState = 0;
                // At zero health it enters mode 10 with death state 8 (bit 0x800) or 7 (with a
                // sound); bit 0x4000 stuns it in mode 22.
                if (health <= 0) {
                    if (hasFlag(0x40000800)) {
                        nextState = 8;
                    } else {
                        World.playSound(10);
                        nextState = 7;
                    }
                    mode = 10;
                    break;
                }
                if (hasFlag(0x40004000)) {
                    clearFlags(0x40004000);
                    mode = 22;
                    nextState = 9;
                }
                break;
            case 10:
            case 12:
                // Dying and thrown states move with collision and call die when the animation
                // ends, using record key 0xC for the drop.
                move(velX, velY);
                if (hasFlag(0x48000000)) {
                    die((short)0x400C);
                    return;
                }
                break;
            case 22:
                if (counter > 120)
                    mode = 1;
                break;
            case 25:
                if (counter > 10)
                    mode = 1;
                break;
            case 27:
            {
                // The frame checks match one frame of states 30 and 16 to spawn an impact effect
                // 20 pixels ahead or behind, with the timer offset by one.
                if (state == 30 && frame == 12 || state == 16 && frame == 15) {
                    int offset = -5120;
                    if (state == 30)
                        offset = 5120;
                    GameObject effect = spawnRelative(14, 1, hasFlag(0x80000001), offset, 0);
                    effect.timer = timer + 1;
                } else if (state == 31) {
                    // Bit 0x2000 skips the floor-edge check at the end of this update; landing
                    // while falling in state 31 kills it through state 32.
                    setFlags(0x40002000);
                    if (velY > 0) {
                        World.probeTiles(0);
                        if (touchingSolid) {
                            nextState = 32;
                            mode = 10;
                            health = 0;
                        }
                    }
                    break;
                }
                if (state == 30 && overlaps(player))
                    posX = frontEdgeX(player);
                getRect(1, rectC);
                updateTileFlags(rectC, getDirection(), 0);
                if (hitWallLeft) {
                    takeDamage(this, 99);
                    if (Player.grabber == this)
                        World.player.setFlags(0x48000000);
                }
                if (hasFlag(0x48000000)) {
                    if (state != 30 && state != 16) {
                        // Lying in state 19 for more than 100 counter units, it gets up (state 18)
                        // unless the player is in mode 32.
                        if (state == 19 && counter > 100 && player.mode != 32) {
                            nextState = 18;
                            mode = 4;
                        }
                        break;
                    }
                    clearFlags(0x44000000);
                    nextState = 19;
                    health = 1;
                    counter = 0;
                    posX += getAttr((short)0x2016) << 8;
                    break;
                }
                if (state == 19) {
                    boolean ahead = player.isLeftOf(this);
                    move(velX, velY);
                    if (overlaps(player)) {
                        if (ahead) {
                            player.posX = player.frontEdgeX(this);
                            break;
                        }
                        player.posX = player.backEdgeX(this);
                    }
                }
                break;
            }
            case 30:
            {
                GameObject blocker;
                // Touching a type 53 blocker kills a roaming walker, with the drop taken from key
                // 0xC.
                if ((blocker = findNearest(53, 0, -1, 0, 0)) != null && World.intersects(getRect(1, rectA), blocker.getRect(1, rectB))) {
                    die((short)0x400C);
                    return;
                }
                // Seeing or touching the player at the same y ends roaming and switches to alert
                // mode 3.
                if (state == 1 && (isAdjacent() || touching) && posY == World.player.posY) {
                    mode = 3;
                    break;
                }
                World.probeTiles(0);
                if (state == 1) {
                    if (hasFlag(0x48000000))
                        setState(1);
                    // A wall ahead or a neighbour within velX pixels turns it around; when the
                    // middle column below has no solid tile, x is set from limitX minus the
                    // back-edge offset and state 15 begins.
                    GameObject neighbor = findNeighbor(velX >> 8);
                    if (!hitWallRight && neighbor == null) {
                        if (!nearEdge) {
                            posX = limitX - (getAttr((short)0x2017) << 8);
                            nextState = 15;
                        }
                        break;
                    }
                    reverseDirection();
                    setState(1);
                    break;
                }
                if (state == 15) {
                    if (canReach())
                        player.takeDamage(this, 15);
                    if (nearEdge)
                        nextState = 1;
                }
                break;
            }
            default:
                break;
        }
        if (prevMode != mode)
            counter = 0;
        if (nextState != state)
            setState(nextState);
        // After the state change, a walker moving horizontally (not mode 30 and without bit
        // 0x2000) stops at walls and at floor edges, and is set to state 0 when it stops outside
        // hurt and dying modes.
        if (velX != 0 && !hasFlag(0x40002000) && mode != 30) {
            World.probeTiles(0);
            if (!hitWallRight && !hitWallAbove) {
                // With solid tiles under both the front and back columns, only a neighbour within
                // 20 pixels ahead whose index is not 0 stops it; otherwise the floor tile must be
                // kind 10 or 11.
                if (nearRightEdge && nearLeftEdge) {
                    GameObject other;
                    if ((other = findNeighbor(velX > 0 ? 20 : -20)) != null && other.index != 0) {
                        accX = 0;
                        velX = 0;
                    }
                } else {
                    if (mode == 7)
                        col += hasFlag(0x80000001) ? 1 : -1;
                    int tile;
                    if ((tile = getTile(col, row)) != 10 && tile != 11)
                        velX = 0;
                }
            } else {
                velX = 0;
            }
            if (velX == 0 && mode != 7 && mode != 10)
                setState(0);
        }
        // Bit 0x2000 lasts for a single update.
        clearFlags(0x40002000);
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Finishes off a defeated enemy: a type 14 state 15 effect, arena scoring or a drop, and the
     * persistent defeated bit 0x20 that linkPair reads through the record.
     */
    final void die(short dropKey) {
        boolean flipped = hasFlag(0x80000001);
        if (mode != 30) {
            int spare = 0;
            // Type 3 in states 2, 10 and 28 gets its effect mirrored.
            spawnRelative(14, 15, type == 3 && (state == 28 || state == 28 || state == 2 || state == 10) ? !flipped : flipped, 0, 0);
        }
        if (World.arenaMode) {
            // Arena kills outside roaming mode add 150 (type 1), 225 (type 2) or 300 (type 3) to
            // World.arenaPower, capped at 300, and count by type; a type 3 also drops a type 6
            // state 22 health item. Every arena death lowers the enemy count.
            if (mode != 30) {
                if (type == 2) {
                    World.arenaPower += 225;
                    World.killsType2++;
                } else if (type == 3) {
                    World.arenaPower += 300;
                    World.killsType3++;
                    spawnRelative(6, 22, flipped, 0, 0);
                } else {
                    World.arenaPower += 150;
                    World.killsType1++;
                }
            }
            if (World.arenaPower > 300)
                World.arenaPower = 300;
            World.arenaEnemies--;
            destroy(false);
        } else {
            if (type == 3 && getAttr((short)0x400D) != 0)
                spawnRelative(6, 22, flipped, 0, 0);
            setFlags(0x80000020);
            // Outside the arena, the record value at dropKey decides whether destroy sets the 0x10
            // bit, and bit 0x20 is written back to the record again at the end.
            destroy(getAttr(dropKey) != 0);
        }
        setAttr((short)0x4001, flags & 0x300000ff);
    }

    /**
     * Type 3 flyer: the same structure as updateWalker, with the modes of updateWalker plus 15
     * (holding the player), 26 (counterattack) and an extended hurt reaction. Forward motion stops
     * at walls, floor edges and neighbours.
     */
    final void updateFlyer() {
        counter += getTickDelta();
        nextState = state;
        Player player = World.player;
        boolean flipped = hasFlag(0x80000001);
        int prevMode = mode;
        if (health > 0) {
            registerNearest();
            if (isAdjacent())
                registerSide();
        }
        boolean touching = overlaps(player);
        short hitFlag = 0;
        if (hasFlag(0x40000100)) {
            clearFlags(0x40000100);
            if (mode != 30 || state != 26) {
                hitFlag = getAttr((short)0x2009);
                if (hasFlag(0x40000800))
                    reverseDirection();
                else
                    faceDirection(player.posX - posX);
                mode = 7;
                clearFlags(0x48000000);
            }
        }
        int spareX = 0;
        int spareY = 0;
        switch (mode) {
            case 1:
                if (!isAdjacent() && !touching) {
                    nextState = 11;
                    break;
                }
                mode = 3;
                break;
            case 3:
                if (counter == 3) {
                    // The alert effect is placed 20 pixels above the collision top.
                    GameObject effect = spawnRelative(14, 8, false, 0, 0);
                    effect.posY = posY + (getAttr((short)0x201D) - 20 << 8);
                }
                if (counter >= 6) {
                    // From level 4 on, the attack that follows starts with busy set, so the first
                    // hits are ignored.
                    if (World.level >= 4)
                        busy = true;
                    mode = 6;
                    nextState = 12;
                }
                faceDirection(player.posX - posX);
                break;
            case 4:
            {
                if (!isAdjacent()) {
                    if (World.arenaMode) {
                        mode = 30;
                        nextState = 16;
                        break;
                    }
                    mode = 25;
                    break;
                }
                int gap = gapTo(player);
                // It approaches while the player is at least 60 pixels away (37 once bit 0x80000
                // is set) and not in mode 25, or more than 80 pixels away horizontally when the
                // player is in mode 25.
                if (gap >= (hasFlag(0x40080000) ? 37 : 60) && player.mode != 25
                        || Math.abs(player.posX - posX >> 8) > 80 && player.mode == 25) {
                    World.probeTiles(0);
                    if (hitWallRight) {
                        nextState = 11;
                        break;
                    }
                    // After frame 3 of the approach animation it stops sliding, and at the end of
                    // each cycle it alternates between states 16 and 17.
                    if (frame > 3) {
                        velX = 0;
                        break;
                    }
                    if (hasFlag(0x48000000)) {
                        nextState = 16;
                        if (state == 16)
                            nextState = 17;
                    }
                    break;
                }
                if (hasFlag(0x48000000)) {
                    mode = 6;
                    nextState = 12;
                    // A strike started from 38 to 60 pixels away sets bit 0x80000, which lowers
                    // the approach threshold to 37 so later strikes start closer.
                    if (gap > 37 && gap <= 60)
                        setFlags(0x40080000);
                    break;
                }
                nextState = 11;
                break;
            }
            case 6:
                if (Player.grabber != this && player.mode == 26) {
                    mode = 4;
                    busy = false;
                    break;
                }
                // Frame 7 of state 12 and frame 11 of state 23 shake the screen and end the immune
                // window.
                if (state == 12 && frame == 7 || state == 23 && frame == 11) {
                    World.shaking = true;
                    World.shakeTime = 4;
                    busy = false;
                }
                if (hasFlag(0x48000000)) {
                    if (state == 21) {
                        nextState = 23;
                        // In the alternate mode the first finished lunge (state 21) becomes a
                        // capture, mode 15; bit 0x40400000 makes that happen only once per flyer.
                        if (Player.altMode && !hasFlag(0x40400000)) {
                            mode = 15;
                            nextState = 30;
                            setFlags(0x40400000);
                            break;
                        }
                    } else if (state == 23) {
                        nextState = 12;
                    } else {
                        clearFlags(0x48000000);
                    }
                    // It retreats to approach mode when it loses sight or is 37 or more pixels
                    // away, except during the lunge.
                    if ((!isAdjacent() || gapTo(player) >= 37) && state != 21) {
                        mode = 4;
                        nextState = 11;
                    }
                } else if (canReach()) {
                    player.takeDamage(this, 15);
                }
                if (mode != 6)
                    busy = false;
                break;
            case 7:
            {
                // lost is its maximum (0x2008 in the arena, record value B otherwise) minus
                // current health; 0x2006 counts counterattacks already made.
                int roll = World.random(0, 10);
                int lost;
                if (World.arenaMode) {
                    lost = getAttr((short)0x2008) - health;
                } else {
                    lost = getAttr((short)0x400B) - health;
                }
                int counterAttacks = getAttr((short)0x2006);
                if (!hasFlag(0x48000000) && !hasFlag(0x40000800)) {
                    if (hitFlag != 0 && !hasFlag(0x40000800))
                        nextState = 13;
                    break;
                }
                nextState = 11;
                mode = 4;
                if (health <= 0) {
                    if (hasFlag(0x40000800)) {
                        nextState = 19;
                    } else {
                        World.playSound(10);
                        nextState = 15;
                    }
                    mode = 10;
                    break;
                }
                if (hasFlag(0x40004000)) {
                    clearFlags(0x40004000);
                    mode = 22;
                    nextState = 18;
                    break;
                }
                // It counterattacks after losing 21 to 39 health when the roll is under 5 and it
                // has made fewer than two counterattacks, or after losing more than 40 with none
                // made yet.
                if (lost > 20 && lost < 40 && roll < 5 && counterAttacks < 2 || counterAttacks == 0 && lost > 40) {
                    counterAttacks++;
                    setAttr((short)0x2006, counterAttacks);
                    nextState = 21;
                    mode = 26;
                    busy = true;
                }
                break;
            }
            case 12:
                setFlags(0x40002000);
                // In mode 12, states 3 to 5 and 7 to 9 step to the next state when each animation
                // ends, unless bit 0x1000 turns the step into a counterattack.
                if ((state >= 3 && state < 6 || state >= 7 && state < 10) && hasFlag(0x48000000)) {
                    if (hasFlag(0x40001000)) {
                        clearFlags(0x40001000);
                        faceDirection(player.posX - posX);
                        nextState = 21;
                        mode = 26;
                        busy = true;
                        break;
                    }
                    nextState = state + 1;
                    clearFlags(0x48000000);
                }
                // 继续执行 case 10
            case 10:
                if (hasFlag(0x48000000)) {
                    die((short)0x400C);
                    return;
                }
                break;
            case 15:
                // While holding the player, the hint icon sits 128 pixels (32768) above the player
                // and is hidden unless the player struggles; Player.captor is set to this object.
                Player.hintIcon.posY = player.posY - 32768;
                Player.hintIcon.posX = player.posX;
                Player.hintIcon.clearFlags(0x40000100);
                Player.hintIcon.clearFlags(0x40000200);
                if (Player.hintIcon.state != 5)
                    Player.hintIcon.setState(5);
                Player.captor = this;
                if (player.health > 0 && state == 30) {
                    if (player.state == 120) {
                        Player.hintIcon.setFlags(0x40000100);
                        Player.hintIcon.setFlags(0x40000200);
                        // The struggling player (state 120) is hurt once their counter passes 6,
                        // and is let go into state 12 once both counters pass their limits.
                        if (player.counter > 6)
                            player.takeDamage(this, World.random(3, 4));
                        if (player.counter > 10 && counter > 20) {
                            nextState = 12;
                            counter = 0;
                        }
                    } else if (gapTo(player) <= 1 && Player.actionState != 39) {
                        if (posY == player.posY) {
                            player.setAction(39);
                            Player.grabber = this;
                        }
                    } else if (!isLeftOf(player) && player.isLeftOf(this) && counter > 44) {
                        reverseDirection();
                        mode = 4;
                        nextState = 11;
                    }
                } else if (hasFlag(0x48000000)) {
                    mode = 4;
                    nextState = 11;
                } else if (state == 12) {
                    if (isLeftOf(player) && player.isLeftOf(this) && gapTo(player) < 40) {
                        Player.hintIcon.setFlags(0x40000100);
                        Player.hintIcon.setFlags(0x40000200);
                    }
                    if (canReach())
                        player.takeDamage(this, 15);
                }
                if (mode != 15)
                    busy = false;
                break;
            case 22:
                if (counter > 120)
                    mode = 1;
                break;
            case 25:
                if (counter > 10)
                    mode = 1;
                break;
            case 26:
                mode = 6;
                // The counterattack spawns a type 11 flash object with a timer one less than this
                // object's, then continues as a normal attack.
                spawnRelative(11, 1, hasFlag(0x80000001), 0, 0).timer = timer - 1;
                break;
            case 27:
                if (hasFlag(0x48000000)) {
                    if (state != 27 && state != 29) {
                        if (state == 18 && counter > 100 && player.mode != 32) {
                            nextState = 11;
                            mode = 4;
                        }
                        break;
                    }
                    // Landing after being thrown costs 20 health but never goes below 1; state 27
                    // also moves it 60 pixels against its facing.
                    health -= 20;
                    if (health < 1)
                        health = 1;
                    if (state == 27)
                        posX += (hasFlag(0x80000001) ? 60 : -60) << 8;
                    counter = 0;
                    clearFlags(0x44000000);
                    // Below 20 health it stays down (state 18); otherwise it gets up straight into
                    // a counterattack.
                    if (health < 20) {
                        nextState = 18;
                        break;
                    }
                    faceDirection(player.posX - posX);
                    nextState = 21;
                    mode = 26;
                    busy = true;
                }
                break;
            case 30:
            {
                GameObject blocker;
                if ((blocker = findNearest(53, 0, -1, 0, 0)) != null && World.intersects(getRect(1, rectA), blocker.getRect(1, rectB))) {
                    die((short)0x400C);
                    return;
                }
                if (state != 26 && (isAdjacent() || touching) && posY == World.player.posY) {
                    mode = 3;
                    break;
                }
                World.probeTiles(0);
                if (state != 16 && state != 17) {
                    if (state == 26) {
                        if (canReach())
                            player.takeDamage(this, 15);
                        if (nearEdge)
                            nextState = 16;
                    }
                    break;
                }
                // While roaming, states 16 and 17 alternate at each animation end.
                if (hasFlag(0x48000000))
                    nextState = state == 16 ? 17 : 16;
                GameObject neighbor = findNeighbor(velX >> 8);
                if (!hitWallRight && neighbor == null) {
                    if (!nearEdge) {
                        posX = limitX - (getAttr((short)0x2017) << 8);
                        nextState = 26;
                    }
                    break;
                }
                reverseDirection();
                setState(16);
                break;
            }
            default:
                break;
        }
        // Leaving mode 15 hides the hint icon that the hold showed.
        if (prevMode != mode) {
            if (prevMode == 15)
                releaseHook();
            counter = 0;
        }
        if (nextState != state)
            setState(nextState);
        if (velX != 0 && !hasFlag(0x40002000) && mode != 30) {
            // forward is true when the flyer moves in its facing direction: moving left while
            // facing left, or right while facing right.
            boolean forward = velX < 0 == flipped;
            World.probeTiles(0);
            if (!hitWallRight && !hitWallAbove) {
                // It stops when the leading side has no floor (the front column going forward, the
                // back column going backward) or the bottom has left the map.
                if (!nearLeftEdge && forward || !nearRightEdge && !forward || hitWallLeft) {
                    velX = 0;
                } else {
                    GameObject other;
                    // A neighbour whose index is not 0 stops it in state 11. For index 0 the tiles
                    // are probed around that neighbour, and the flyer stops if the neighbour is
                    // against a wall; the probe target is then set back to this flyer.
                    if ((other = findNeighbor(velX > 0 ? 20 : -20)) != null) {
                        if (other.index != 0) {
                            accX = 0;
                            velX = 0;
                            setState(11);
                        } else {
                            World.setProbeTarget(other);
                            World.probeTiles(0);
                            if (hitWallRight || hitWallAbove) {
                                accX = 0;
                                velX = 0;
                            }
                            World.setProbeTarget(this);
                        }
                    }
                }
            } else {
                velX = 0;
            }
            // A stopped flyer outside hurt mode idles in state 11; one holding the player releases
            // the hint and attacks with state 23.
            if (velX == 0 && mode != 7) {
                if (mode != 15) {
                    setState(11);
                } else {
                    if (mode == 15)
                        releaseHook();
                    setState(23);
                    mode = 6;
                }
            }
        }
        // In state 27, while there is no floor under the back column, it slides 6 pixels per tick
        // in its facing direction.
        if (state == 27) {
            World.probeTiles(0);
            if (!nearRightEdge)
                posX += (hasFlag(0x80000001) ? -6 : 6) << 8;
        }
        clearFlags(0x40002000);
        posX += scaleSpeed(velX);
        velX += scaleSpeed(accX);
        posY += scaleSpeed(velY);
        velY += scaleSpeed(accY);
    }

    /**
     * Subtracts amount from health and runs the type's reaction, then returns whether the hit
     * counted. Types with no case, and the cases that reach the end, keep the reduced health and
     * return false with lastResult 0; busy and dying objects (mode 10) ignore the call.
     */
    boolean takeDamage(GameObject source, int amount) {
        if (busy)
            return false;
        if (mode == 10)
            return false;
        lastResult = 1;
        health -= amount;
        switch (type) {
            case 1:
                World.playSound(7);
                // A walker roaming in state 15 is immune; the amount is stored in 0x2009 and bit
                // 0x100 tells updateWalker a hit happened.
                if (state == 15) {
                    health += amount;
                    lastResult = 0;
                    return false;
                }
                setAttr((short)0x2009, amount);
                if (state == 10)
                    return true;
                setFlags(0x40000100);
                return true;
            case 2:
                // A grabber holding the player (states 34 and 35) cannot be hurt by the player;
                // any other hit may kill it, and unless thrown it flinches into state 39.
                if (state != 34 && state != 35 || source != World.player) {
                    World.playSound(7);
                    if (health <= 0)
                        die((short)0x400B);
                    if (state != 39 && mode != 27)
                        setState(39);
                    return true;
                }
                lastResult = -1;
                health += amount;
                break;
            case 3:
                World.playSound(7);
                // Hitting a flyer that is holding the player hides the hint; state 26 is immune.
                if (mode == 15)
                    releaseHook();
                if (state == 26) {
                    health += amount;
                    lastResult = 0;
                    return false;
                }
                setAttr((short)0x2009, amount);
                setFlags(0x40000100);
                return true;
            case 4:
                World.playSound(10);
                setFlags(0x40000100);
                return true;
            case 6:
                if (state == 29) {
                    setFlags(0x40000100);
                    return true;
                }
                break;
            case 17:
            {
                short doorKind;
                // Door kind 1 opens when hit, through bit 0x200 which updateDoor reads on its next
                // update.
                if ((doorKind = getAttr((short)0x2000)) == 1) {
                    setFlags(0x40000200);
                    return true;
                }
                break;
            }
            case 28:
                // Type 28 in state 23 plays state 22, after which updateSwitchTrigger releases the
                // swing. In state 37 it is removed with its record marked defeated, and the
                // nearest type 24 within 240 pixels is set to state 6.
                if (state == 23) {
                    setState(22);
                    break;
                }
                if (state == 37) {
                    destroy(false);
                    setFlags(0x80000020);
                    setAttr((short)0x4001, flags & 0x300000ff);
                    GameObject platform;
                    if ((platform = findNearest(24, 0, 240, 0, 0)) != null)
                        platform.setState(6);
                }
                break;
            case 29:
                // The sentry takes no health here; unless it is in a mode from the excluded list,
                // the amount goes to 0x2001 and setSentryMode(3) subtracts it.
                health += amount;
                if (mode != 11 && mode != 8 && mode != 12 && mode != 13 && mode != 5 && mode != 14) {
                    setAttr((short)0x2001, amount);
                    setSentryMode(3);
                    return true;
                }
                return false;
            case 41:
            {
                // A type 41 block breaks: it leaves debris and a falling type 41 piece, clears the
                // 64 bit from its tiles so they are no longer solid, persists as defeated and
                // shakes the screen.
                spawnObject(14, 16, posX, posY, false);
                spawnObject(41, 0, posX, posY, false);
                getRect(1, rectA);
                fillTiles(rectA, 64, false);
                destroy(false);
                setFlags(0x80000020);
                setAttr((short)0x4001, flags & 0x300000ff);
                World.shaking = true;
                World.shakeTime = 4;
                break;
            }
            case 47:
                // Type 47 ignores hits in state 10 and in state 0 unless record value B is 2;
                // state 4 absorbs the hit but still reports it.
                if (state == 0 && getAttr((short)0x400B) != 2 || state == 10) {
                    health += amount;
                    return false;
                }
                if (state == 4) {
                    health += amount;
                    return true;
                }
                // At zero health, B = 3 goes to state 10; B = 2 goes to state 10 with bit 0x40
                // when the player dealt the blow, else to state 9; other values go to death state
                // 1.
                if (health <= 0) {
                    if (getAttr((short)0x400B) == 3) {
                        setState(10);
                        break;
                    }
                    if (getAttr((short)0x400B) == 2) {
                        if (source == World.player) {
                            setState(10);
                            setFlags(0x80000040);
                            break;
                        }
                        setState(9);
                        clearFlags(0x44000000);
                        break;
                    }
                    if (state != 1)
                        setState(1);
                    break;
                }
                setState(5);
                World.playSound(7);
                return true;
            default:
                break;
        }
        lastResult = 0;
        return false;
    }

    // 记录玩家左右两侧最近的对象
    final void registerNearest() {
        GameObject player = World.player;
        boolean onLeft = posX + (getAttr((short)0x201E) + getAttr((short)0x201C) << 7)
                < player.posX + (player.getAttr((short)0x201E) + player.getAttr((short)0x201C) << 7);
        GameObject current;
        if (onLeft) {
            current = Player.nearestLeft;
        } else {
            current = Player.nearestRight;
        }
        if (current != null && World.distance(player.posX - current.posX, player.posY - current.posY) <= World.distance(player.posX - posX, player.posY - posY))
            return;
        if (onLeft) {
            Player.nearestLeft = this;
            return;
        }
        Player.nearestRight = this;
    }

    /**
     * Like registerNearest but only for objects whose pixel position is inside World.viewRect,
     * with the side decided by raw posX, and filling the visible-left and visible-right slots.
     */
    final void registerSide() {
        int x = posX >> 8;
        int y = posY >> 8;
        if (x >= World.viewRect[0] && x <= World.viewRect[2] && y >= World.viewRect[1] && y <= World.viewRect[3]) {
            GameObject player = World.player;
            GameObject current;
            if (posX < World.player.posX) {
                current = Player.visibleLeft;
            } else {
                current = Player.visibleRight;
            }
            if (current != null && World.distance(player.posX - current.posX, player.posY - current.posY) <= World.distance(player.posX - posX, player.posY - posY))
                return;
            if (posX < World.player.posX) {
                Player.visibleLeft = this;
                return;
            }
            Player.visibleRight = this;
        }
    }

    /**
     * Type 6 items and switches: state 29 falls once hit, state 23 is an arena item that waits,
     * state 41 hides and returns with the switch state, and the touch states react when the player
     * overlaps.
     */
    final void updateSpecial() {
        if (state == 29) {
            registerNearest();
            if (hasFlag(0x40000100)) {
                // The fall adds accY and velY unscaled, so slow motion does not slow it; landing
                // on a type 6 object in state 23 within 240 pixels sets that object to state 24
                // and removes this one.
                velY += accY;
                posY += velY;
                GameObject target;
                if ((target = findNearest(6, 0, 240, 0, 0)) != null && target.state == 23 && overlaps(target)) {
                    target.setState(24);
                    destroy(false);
                }
            }
            return;
        }
        if (state == 23) {
            // In the arena, state 23 turns into 24, or 25 in the alternate mode, after counter
            // passes 1000.
            if (World.arenaMode && ++counter > 1000) {
                setState(Player.altMode ? 25 : 24);
                return;
            }
        } else if (state == 41) {
            // State 41 hides once its animation ends, and comes back in state 40 when
            // Player.switchState is 0 outside slow motion.
            if (hasFlag(0x80000008)) {
                if (hasFlag(0x48000000)) {
                    clearFlags(0x80000008);
                    return;
                }
            } else if (Player.switchState == 0 && !World.slowMotion) {
                setState(40);
                setFlags(0x80000008);
                return;
            }
        } else if (overlaps(World.player)) {
            switch (state) {
                case 22:
                {
                    World.playSound(4);
                    if (World.arenaMode) {
                        // The health item refills a third of the maximum in the arena (capped at
                        // the maximum) and fully elsewhere, spawns a type 19 effect on the player
                        // and sets bit 0x4000 on World.partner.
                        World.player.health += Player.maxHealth / 3;
                        if (World.player.health > Player.maxHealth)
                            World.player.health = Player.maxHealth;
                    } else {
                        World.player.health = Player.maxHealth;
                    }
                    destroy(false);
                    World.player.spawnRelative(19, 0, false, 0, 0);
                    World.partner.setFlags(0x40004000);
                    break;
                }
                case 24:
                case 25:
                    // (state == 25) == altMode: only state 25 reacts in the alternate mode and
                    // only state 24 otherwise, and only while the player is alive and not moving
                    // vertically.
                    if (World.player.health > 0 && World.player.velY == 0 && state == 25 == Player.altMode) {
                        World.player.spawnRelative(20, 0, true, 0, 0);
                        World.player.spawnRelative(11, 0, World.player.hasFlag(0x80000001), 0, 0).setSheetPalette(Player.altMode ? 1 : 0);
                        counter = 0;
                        World.player.setAction(14);
                        setState(23);
                        setFlags(0x80000040);
                    }
                    break;
                case 28:
                    // The level ends on touch unless the player is in state 41.
                    if (World.player.state != 41) {
                        World.playSound(3);
                        destroy(false);
                        World.levelDone = true;
                    }
                    break;
                case 40:
                    if (overlaps(World.player)) {
                        World.flashTimer = 100;
                        Player.switchState = 1;
                        setState(41);
                    }
                    break;
                default:
                    break;
            }
            // Any touch in the branch above marks the HUD for redraw.
            World.hudDirty = true;
        }
    }

    /**
     * Type 9 text and checkpoint trigger for the mode matching record value A (1 means the
     * alternate mode). It fires once when the player enters its bounds, with bit 0x100 as the
     * latch and 0x80 keeping it out of the pool. After three full plays of its animation it clears
     * both bits and its text.
     */
    final void updateTrigger() {
        if (ownerIndex < 0)
            return;
        GameObject player = World.player;
        boolean forAlt = getAttr((short)0x400A) == 1;
        if (Player.altMode != forAlt) {
            clearFlags(0x40000100);
            return;
        }
        short textIndex = getAttr((short)0x400C);
        if (hasFlag(0x48000000)) {
            counter++;
            // Restarting the state clears the finished bit, so counter counts completed plays.
            setState(state);
            if (counter >= 3) {
                clearFlags(0x80000080);
                clearFlags(0x40000100);
                if (textIndex >= 0) {
                    World.textActive = false;
                    World.currentText = null;
                }
            }
        }
        if (!hasFlag(0x40000100) && isInRange()) {
            setFlags(0x40000100);
            if (textIndex >= 0) {
                World.textActive = true;
                World.currentText = World.texts[textIndex];
            }
            // State 29 is a checkpoint: it writes the player's pixel position, persistent flags
            // and type into the player's record, removes itself and calls World.saveCheckpoint.
            if (state == 29) {
                player.setAttr((short)0x4004, posX >> 8);
                player.setAttr((short)0x4005, posY >> 8);
                player.setAttr((short)0x4001, player.flags & 0x300000ff);
                player.setAttr((short)0x4000, player.type);
                destroy(false);
                World.saveCheckpoint();
            }
            counter = 0;
            setState(state);
            setFlags(0x80000080);
        }
    }

    /**
     * Type 24 swinging and thrown object. States 0, 5, 6 and 14 fly under gravity; 8 and 10 hang
     * until the player grabs them; 7, 11 and 13 swing once bit 0x1000 is set, which happens after
     * counter passes record value D.
     */
    final void updateProjectile() {
        if (state != 0 && state != 5 && state != 6 && state != 14) {
            if (state != 8 && state != 10) {
                if (state == 7 || state == 11 || state == 13) {
                    if (hasFlag(0x40001000)) {
                        boolean swingType = state == 11 || state == 13;
                        boolean carrying = hasFlag(0x40000800);
                        // The swing is a vertical oscillation: velY builds with accY until it
                        // reaches minus the saved limit in 0x2002, then both velocities reverse,
                        // so it sweeps back and forth.
                        velY += scaleSpeed(accY);
                        if (carrying)
                            World.player.faceDirection(velX < 0 ? -1 : 1);
                        boolean sameSide = (getAttr((short)0x400C) == 1) == (velX > 0);
                        // In swing states 11 and 13, with the swing moving toward the side set by
                        // record value C and past a third of the limit, key 97 marks the player to
                        // jump off (bit 0x400); the release happens at the next turn.
                        if (swingType && sameSide && carrying && velY <= -(getAttr((short)0x2002) / 3) && World.keyPressed(97))
                            setFlags(0x40000400);
                        if (velY <= -getAttr((short)0x2002)) {
                            velY = -velY;
                            if (hasFlag(0x40000400) && carrying && sameSide) {
                                World.player.setFlags(0x40020000);
                                clearFlags(0x40000800);
                                clearFlags(0x40000400);
                            }
                            velX = -velX;
                        } else {
                            posX += scaleSpeed(velX);
                            posY += scaleSpeed(velY);
                        }
                        int bottom = (getAttr((short)0x201D) << 8) + posY;
                        // A free swing catches a live player within 40 pixels below its bottom and
                        // 10 above it, and within 80 pixels horizontally.
                        if (swingType && !carrying && World.player.health > 0 && World.player.posY < bottom + 10240 && World.player.posY > bottom - 2560
                                && World.player.posX < posX + 20480 && World.player.posX > posX - 20480) {
                            World.player.setAction(35);
                            World.player.clearFlags(0x40020000);
                            setFlags(0x40000800);
                            clearFlags(0x40000400);
                        }
                        if (carrying) {
                            // The carried player hangs 6 pixels (1536) below the object's bottom.
                            World.player.posX = posX;
                            World.player.posY = bottom + 1536;
                        }
                        GameObject target;
                        if ((target = findNearest(-1, 2, 240, 0, 0)) != null) {
                            getRect(2, rectA);
                            target.getRect(1, rectB);
                            if (World.intersects(rectA, rectB)) {
                                if (target.type != 0 && target.type != 8)
                                    target.faceDirection(velX > 0 ? -1 : 1);
                                target.takeDamage(this, 99);
                                return;
                            }
                        }
                    } else if (++counter > getAttr((short)0x400D)) {
                        setFlags(0x40001000);
                    }
                }
            } else {
                int bottom = (getAttr((short)0x201D) << 8) + posY;
                // A hanging object grabs an overlapping player whose y is less than 20 pixels
                // below its bottom; bit 0x200 makes it happen only once.
                if (!hasFlag(0x40000200) && overlaps(World.player) && World.player.posY < bottom + 5120) {
                    World.player.posX = posX;
                    World.player.posY = bottom + 1536;
                    if (World.player.hasFlag(0x80000001) == hasFlag(0x80000001))
                        World.player.reverseDirection();
                    World.player.setAction(35);
                    setFlags(0x40000800);
                    World.player.clearFlags(0x40020000);
                    setFlags(0x40000200);
                    return;
                }
            }
        } else {
            posX += scaleSpeed(velX);
            velY += scaleSpeed(accY);
            posY += scaleSpeed(velY);
            // In state 6 the carried player rides along, and key 97 lets go.
            if (state == 6 && hasFlag(0x40000800)) {
                World.player.posX = posX;
                World.player.posY = (getAttr((short)0x201D) << 8) + posY + 1536;
                if (World.keyPressed(97)) {
                    World.player.setFlags(0x40020000);
                    clearFlags(0x40000800);
                }
            }
            GameObject target;
            if ((target = findNearest(-1, 2, 240, 0, 0)) != null) {
                getRect(2, rectA);
                target.getRect(1, rectB);
                // It strikes the nearest typeFlags-bit-2 object (other than type 24) whose
                // collision box meets its hit box; striking a type 12 destroys it, hurts a rider
                // for 100 and leaves debris.
                if (World.intersects(rectA, rectB) && target.type != 24) {
                    target.faceDirection(hasFlag(0x80000001) ? 1 : -1);
                    target.takeDamage(this, 99);
                    if (target.type == 12) {
                        destroy(false);
                        if (state == 6 && hasFlag(0x40000800))
                            World.player.takeDamage(this, 100);
                        spawnObject(14, 16, posX, posY, false);
                        World.shakeTime = 4;
                        World.shaking = true;
                        return;
                    }
                }
            }
            World.probeTiles(0);
            // On solid ground state 6 explodes. Others save their gravity in 0x2000 and stop
            // falling, and are destroyed if hitWallRight is set.
            if (touchingSolid) {
                if (state == 6) {
                    if (hasFlag(0x40000800))
                        World.player.takeDamage(this, 100);
                    destroy(false);
                    spawnObject(14, 16, posX, posY, false);
                    World.shakeTime = 4;
                    World.shaking = true;
                    return;
                }
                if (accY != 0)
                    setAttr((short)0x2000, accY);
                accY = 0;
                velY = 0;
                if (hitWallRight) {
                    destroy(false);
                    spawnObject(14, 16, posX, posY, false);
                    World.shakeTime = 4;
                    World.shaking = true;
                    return;
                }
            } else if (accY == 0) {
                accY = getAttr((short)0x2000);
                return;
            }
        }
    }

    /**
     * Type 40 launcher, active while the player is inside its record bounds. After record value A
     * ticks it arms (bit 0x100) with counter preset to B, so it fires at once; after that it fires
     * every B + 1 ticks, with a warning marker when counter reaches B - 20. For example, B = 60
     * gives the marker at 40 and the shot at 61.
     */
    final void updateLauncher() {
        if (isInRange()) {
            if (!hasFlag(0x40000100)) {
                if (++counter >= getAttr((short)0x400A)) {
                    setFlags(0x40000100);
                    counter = getAttr((short)0x400B);
                    return;
                }
            } else {
                if (++counter == getAttr((short)0x400B) - 20) {
                    // The marker (type 14 state 30) sits 20 pixels below the camera top, and its
                    // 0x2000 lifetime of 20 makes it disappear as the shot comes.
                    GameObject marker = spawnObject(14, 30, posX, World.cameraY + 20 << 8, false);
                    marker.setAttr((short)0x2000, 20);
                    return;
                }
                if (counter > getAttr((short)0x400B)) {
                    counter = 0;
                    spawnObject(41, 2, posX, posY, false);
                }
            }
        }
    }

    /**
     * Type 11 flash: in state 0 the global sprite visibility toggles every tick, except that
     * counter values 17 to 23 keep sprites hidden. At the end of the animation visibility is
     * restored and the object removed; other states just end with their animation.
     */
    final void updateRelay() {
        if (state == 0) {
            counter++;
            if (counter <= 23 && counter >= 17) {
                World.drawSprites = false;
            } else {
                World.drawSprites = !World.drawSprites;
            }
            if (hasFlag(0x48000000)) {
                World.drawSprites = true;
                destroy(false);
                return;
            }
        } else if (hasFlag(0x48000000)) {
            destroy(false);
        }
    }

    /**
     * Type 25 falling platform. While the player in mode 19 overlaps it outside the alternate
     * mode, it starts falling in state 14 or 16. It falls by velY until the held last frame, then
     * moves to 15 or 17 with bit 0x40, returns to its record y and sets its linked record's object
     * to state 24 or 25 according to that object's value A.
     */
    final void updateSlide() {
        if (state != 15 && state != 17 && state != 13) {
            if (!hasFlag(0x40000100)) {
                if (World.player.posY > posY)
                    registerNearest();
                if (overlaps(World.player) && !Player.altMode && World.player.mode == 19) {
                    if (state == 14) {
                        setState(14);
                    } else {
                        setState(16);
                    }
                    setFlags(0x40000100);
                    return;
                }
            } else {
                posY += scaleSpeed(velY);
                if (hasFlag(0x48000000)) {
                    setFlags(0x80000040);
                    if (state == 14) {
                        setState(15);
                    } else {
                        setState(17);
                    }
                    posY = getAttr((short)0x4005) << 8;
                    short linked;
                    if ((linked = getAttr((short)0x400A)) >= 0) {
                        GameObject target = objectForRecord(linked);
                        int newState = target.getAttr((short)0x400A) == 0 ? 24 : 25;
                        target.setState(newState);
                    }
                }
            }
        }
    }

    /**
     * Reads a record's saved flags (field 1) without spawning it, testing only the persistent
     * bits; for example, 0x80000020 tests 0x20, the bit die sets.
     */
    final boolean recordHasFlag(int record, int mask) {
        if ((World.recordData[1 + World.recordOffset[record]] & (mask & 0x300000ff)) == (mask & 0x300000ff))
            return true;
        return false;
    }

    /**
     * Type 34 link: when both source records are defeated (saved bit 0x20) or their objects carry
     * bit 0x40, it sets bit 0x10000000 on one or two output objects, removes itself and clears the
     * sources' 0x40 bits. A negative second source counts as ready, and live objects are spawned
     * on demand through objectForRecord.
     */
    final void linkPair() {
        short first = getAttr((short)0x400A);
        short second = getAttr((short)0x400B);
        short output = getAttr((short)0x400C);
        short output2 = getAttr((short)0x400D);
        boolean firstDone = recordHasFlag(first, 0x80000020);
        boolean secondDone = second < 0 || recordHasFlag(second, 0x80000020);
        boolean firstReady = firstDone ? true : objectForRecord(first).hasFlag(0x80000040);
        boolean secondReady = secondDone ? true : objectForRecord(second).hasFlag(0x80000040);
        if (firstReady && secondReady) {
            objectForRecord(output).setFlags(0x50000000);
            if (output2 >= 0)
                objectForRecord(output2).setFlags(0x50000000);
            destroy(false);
            if (!firstDone)
                objectForRecord(first).clearFlags(0x80000040);
            if (!secondDone)
                objectForRecord(second).clearFlags(0x80000040);
        }
    }

    /**
     * Type 12 cycles states 0, 3, 1 and 2, moving on from 0 and 1 after 90 counter units (45 when
     * record value B is set) only while value A is non-zero, and from 3 and 2 when the animation
     * ends. Bit 0x10000000 forces state 3 at once.
     */
    final void updateShooter() {
        if (hasFlag(0x50000000)) {
            clearFlags(0x50000000);
            setState(3);
            return;
        }
        counter += getTickDelta();
        boolean active = getAttr((short)0x400A) != 0;
        int speed = getAttr((short)0x400B) != 0 ? 2 : 1;
        switch (state) {
            case 0:
                if (active && counter > 90 / speed)
                    setState(3);
                break;
            case 1:
                if (active && counter > 90 / speed)
                    setState(2);
                break;
            case 2:
                if (hasFlag(0x48000000)) {
                    setState(0);
                    counter = 0;
                }
                break;
            case 3:
                if (hasFlag(0x48000000)) {
                    setState(1);
                    counter = 0;
                }
                break;
            default:
                break;
        }
        // Every tick it hurts the player for 19 on contact and hits typeFlags-bit-1 objects with
        // its hit box for 99.
        if (canReach())
            World.player.takeDamage(this, 19);
        GameObject target;
        if ((target = findNearest(-1, 1, -1, 0, 0)) != null) {
            getRect(2, rectA);
            target.getRect(1, rectB);
            if (World.intersects(rectA, rectB))
                target.takeDamage(this, 99);
        }
    }

    /**
     * Type 28: states 23 and 37 only register as a target. In state 22, at the end of the
     * animation, the nearest type 24 (a max distance of 0 means no limit) starts swinging in state
     * 7 if it was in 8, else 11. Its velY becomes the swing limit and it gets bit 0x400, and this
     * object is removed.
     */
    final void updateSwitchTrigger() {
        if (state != 23 && state != 37) {
            if (state == 22 && hasFlag(0x48000000)) {
                GameObject platform;
                if ((platform = findNearest(24, 0, 0, 0, 0)).state != 8) {
                    platform.setState(11);
                } else {
                    platform.setState(7);
                }
                platform.setAttr((short)0x2002, platform.velY);
                platform.clearFlags(0x40000200);
                platform.setFlags(0x40000400);
                destroy(false);
            }
            return;
        }
        registerNearest();
    }

    /**
     * Type 17 door or plate. Kind 0 opens while the player in mode 11 overlaps it; kind 1 opens
     * when hit (bit 0x200) or when the player overlaps in mode 19, 3 or 9; kind 2 opens while the
     * nearest typeFlags-bit-8 object overlaps. States come in pairs, closed n and open n + 1.
     */
    final void updateDoor() {
        boolean open = false;
        short doorKind = getAttr((short)0x2000);
        if (hasFlag(0x40000200)) {
            clearFlags(0x40000200);
            open = true;
        } else if (doorKind == 0 && World.player.mode == 11 || doorKind == 1 && (World.player.mode == 19 || World.player.mode == 3 || World.player.mode == 9)) {
            open = overlaps(World.player);
        } else {
            GameObject other;
            if (doorKind == 2 && (other = findNearest(-1, 8, -1, 0, 0)) != null)
                open = overlaps(other);
        }
        if (open) {
            short linked;
            // Opening also sets the linked record's object to mode 1.
            if ((linked = getAttr((short)0x400A)) >= 0)
                objectForRecord(linked).mode = 1;
            if (!hasFlag(0x40000100)) {
                // Bits 0x40 (read by linkPair), 0x100 (latch) and 0x80 (keeps it out of the pool)
                // are set only on the first open tick, together with the open state.
                setFlags(0x80000040);
                setFlags(0x40000100);
                setState(state + 1);
                setFlags(0x80000080);
                return;
            }
        } else {
            if (hasFlag(0x40000100)) {
                clearFlags(0x80000040);
                clearFlags(0x40000100);
                clearFlags(0x80000080);
                setState(state - 1);
            }
            // A closed kind 1 door offers itself as the player's nearest target.
            if (doorKind == 1)
                registerNearest();
        }
    }

    // 取记录对应的对象, 未生成时先生成
    final GameObject objectForRecord(int record) {
        // A record with no live slot is spawned first, and the rectangle World.relativeRect
        // derives from the two records' bounds is stored in the new object's record fields 6 to 9
        // and in World.recordRects.
        if (World.recordSlot[record] < 0) {
            GameObject obj = World.spawnRecord(record);
            World.recordBounds(record, rectA);
            World.recordBounds(ownerIndex, rectB);
            World.relativeRect(rectA, rectB);
            obj.storeBounds(rectA);
            World.recordRects[obj.ownerIndex] = World.packRect(rectA);
        }
        return World.objects[World.recordSlot[record]];
    }

    final void storeBounds(short[] rect) {
        setAttr((short)0x4006, rect[0]);
        setAttr((short)0x4007, rect[1]);
        setAttr((short)0x4008, rect[2]);
        setAttr((short)0x4009, rect[3]);
    }

    /**
     * Type 4 ignores mode changes. Leaving the flyer's hold mode hides the hint. Each mode picks a
     * state, and modes without a case keep the previous nextState, so setState runs only when that
     * differs from the current state.
     */
    final void setMode(int newMode) {
        if (type == 4)
            return;
        counter = 0;
        if (type == 3 && mode == 15)
            releaseHook();
        mode = newMode;
        switch (newMode) {
            // Mode 12 keeps the object alive with at least 1 health and plays the state stored in
            // 0x2004.
            case 12:
                if (health < 1)
                    health = 1;
                nextState = getAttr((short)0x2004);
                break;
            case 13:
                if (type == 1) {
                    nextState = 0;
                    break;
                }
                nextState = 11;
                break;
            case 20:
                if (type == 1) {
                    nextState = 0;
                } else {
                    nextState = 20;
                }
                // Mode 20 turns away from the player.
                faceDirection(posX - World.player.posX);
                break;
            case 21:
                nextState = 10;
                mode = 10;
                break;
            case 24:
                nextState = 0;
                break;
            default:
                break;
        }
        if (nextState != state)
            setState(nextState);
    }

    /**
     * Type 16 moving block between its fixed upper limit and a rest top one box-height above it.
     * Modes: 0 waits (heavy states 26 and 32 start by themselves after A*3 ticks), 1 rises, 2
     * waits A*3 ticks (a negative A removes it), and 3 drops back and hurts the player below. Bit
     * 0x10000000 forces mode 1.
     */
    final void updateSpring() {
        if (hasFlag(0x50000000))
            mode = 1;
        short topLimit = getAttr((short)0x2001);
        // restTop = limit - (bottom - top); for example, a limit of 200 and a 40-pixel box give
        // 160.
        int restTop = topLimit - (getAttr((short)0x201F) - getAttr((short)0x201D));
        int top = (posY >> 8) + getAttr((short)0x201D);
        // step is in whole pixels; mode 1 takes it from velY and mode 3 sets its own.
        int step = scaleSpeed(velY >> 8);
        boolean heavy = state == 26 || state == 32;
        switch (mode) {
            case 0:
                if (heavy) {
                    if (counter > getAttr((short)0x400A) * 3) {
                        mode = 1;
                        counter = 0;
                        break;
                    }
                    counter += getTickDelta();
                }
                break;
            case 1:
                // A hit (bit 0x100) pauses the rise for 24 counter units.
                if (hasFlag(0x40000100)) {
                    if (counter > 24) {
                        counter = 0;
                        clearFlags(0x40000100);
                        return;
                    }
                    counter += getTickDelta();
                    return;
                }
                setFlags(0x80000080);
                // Rising steps are made negative and clamped so the top stops exactly at restTop,
                // after which the wait begins.
                if (top > restTop) {
                    if (step > 0)
                        step = -step;
                    if (step < restTop - top)
                        step = restTop - top;
                    break;
                }
                counter = 0;
                mode = 2;
                break;
            case 2:
            {
                short wait;
                if ((wait = getAttr((short)0x400A)) < 0) {
                    destroy(false);
                    return;
                }
                if (counter > wait * 3) {
                    mode = 3;
                    counter = 0;
                    break;
                }
                counter += getTickDelta();
                break;
            }
            case 3:
                if (top < topLimit) {
                    // Drops 30 pixels per tick when heavy, 3 otherwise, clamped so the top lands
                    // exactly on the limit.
                    if ((step = scaleSpeed(heavy ? 30 : 3)) > topLimit - top)
                        step = topLimit - top;
                    // The block is moved by step only for the overlap test and moved back; the
                    // real move happens in the tile update at the end.
                    posY += step << 8;
                    if (overlaps(World.player) && World.player.posY >> 8 > getAttr((short)0x2001)) {
                        // A player below the limit in mode 6 is pushed 20 pixels backward and
                        // re-anchored; any other player takes 6 damage.
                        if (World.player.mode == 6) {
                            World.player.posX += (World.player.hasFlag(0x80000001) ? 20 : -20) << 8;
                            World.player.setAction(5);
                            World.player.setStateAnchored(World.player.nextState, (short)0x2016, (short)0x201D);
                        } else {
                            World.player.takeDamage(this, 6);
                        }
                    }
                    posY -= step << 8;
                    break;
                }
                clearFlags(0x80000080);
                mode = 0;
                // A heavy block raises dust at its bottom when it lands.
                if (heavy) {
                    short bottom = getAttr((short)0x201F);
                    spawnObject(14, 1, posX, posY + (bottom << 8), false);
                }
                break;
            default:
                break;
        }
        // Moves the solid area with the block: clear the 64 bit under the old box, move, set it
        // under the new box. The area runs from the fixed limit line down to the box bottom, so it
        // is empty while the block is fully raised.
        if (step != 0 && (mode == 1 || mode == 3)) {
            getRect(1, rectA);
            rectA[1] = topLimit;
            fillTiles(rectA, 64, false);
            posY += step << 8;
            getRect(1, rectA);
            rectA[1] = topLimit;
            fillTiles(rectA, 64, true);
        }
    }

    /**
     * Type 43 slider, idle in states 41 to 43. After record value A ticks it cycles: wait (mode 2,
     * B*3 ticks), strike (mode 3, C/6 pixels per tick until x reaches start + C), pause (mode 0,
     * 12 units) and return (mode 1, C/18 pixels per tick back to start). For example, C = 60
     * strikes in 6 ticks and returns in 20.
     */
    final void updateSlider() {
        if (state != 41 && state != 42 && state != 43) {
            if (!hasFlag(0x40000100)) {
                if (++counter >= getAttr((short)0x400A)) {
                    setFlags(0x40000100);
                    mode = 2;
                    return;
                }
            } else {
                boolean leftward = state == 34 || state == 38;
                switch (mode) {
                    case 0:
                        counter += getTickDelta();
                        if (counter >= 12) {
                            mode = 1;
                            counter = 0;
                        }
                        break;
                    case 1:
                        // Which comparison ends each move depends on the state pair: 34 and 38 use
                        // the first form, others the second.
                        if (leftward ? posX <= getAttr((short)0x2001) << 8 : posX >= getAttr((short)0x2001) << 8) {
                            mode = 2;
                            setState(leftward ? 38 : 39);
                            break;
                        }
                        posX -= scaleSpeed(getAttr((short)0x400C) / 18 << 8);
                        break;
                    case 2:
                        if (hasFlag(0x48000000))
                            setState(leftward ? 38 : 39);
                        counter += getTickDelta();
                        if (counter >= getAttr((short)0x400B) * 3) {
                            mode = 3;
                            setState(leftward ? 34 : 35);
                            counter = 0;
                        }
                        break;
                    case 3:
                        if (leftward ? posX >= getAttr((short)0x2001) + getAttr((short)0x400C) << 8
                                : posX <= getAttr((short)0x2001) + getAttr((short)0x400C) << 8) {
                            World.shakeTime = 4;
                            World.shaking = true;
                            mode = 0;
                            counter = 0;
                            break;
                        }
                        posX += scaleSpeed(getAttr((short)0x400C) / 6 << 8);
                        break;
                    default:
                        break;
                }
                // Contact during a strike or pause does 101 damage, otherwise 19. The player is
                // then pushed to the slider's back or front edge when dead or during those two
                // modes.
                if (canReach()) {
                    if (mode != 0 && mode != 3) {
                        World.player.takeDamage(this, 19);
                    } else {
                        World.player.takeDamage(this, 101);
                    }
                    if (World.player.health <= 0 || mode == 0 || mode == 3)
                        World.player.posX = leftward != World.player.hasFlag(0x80000001) ? World.player.backEdgeX(this) : World.player.frontEdgeX(this);
                }
            }
        }
    }

    /**
     * Type 44 spawns a type 24 projectile in state 14 with this object's facing whenever counter
     * reaches record value A; a value of 1 or less fires every tick.
     */
    final void updateTick() {
        short interval = getAttr((short)0x400A);
        if (++counter >= interval) {
            counter = 0;
            spawnObject(24, 14, posX, posY, hasFlag(0x80000001));
        }
    }

    /**
     * Type 14 effects and small hazards: most states just vanish when their animation ends, and
     * others are pinned to the screen, spawn repeatedly, or roam the arena.
     */
    final void updateEvent() {
        Object spare = null;
        switch (state) {
            case 0:
            case 1:
            case 7:
            case 15:
            case 16:
            case 17:
                if (hasFlag(0x48000000)) {
                    destroy(false);
                    return;
                }
                break;
            case 8:
            case 9:
            case 12:
                if (hasFlag(0x48000000)) {
                    destroy(false);
                    return;
                }
                break;
            case 21:
                // State 21 is pinned 275 pixels below the camera top and kills the player on
                // contact.
                posY = World.cameraY + 275 << 8;
                if (canReach()) {
                    World.player.takeDamage(this, 1000);
                    return;
                }
                break;
            case 30:
                // The warning marker stays 20 pixels below the camera top and lives for its 0x2000
                // value in updates.
                posY = World.cameraY + 20 << 8;
                if (++counter >= getAttr((short)0x2000)) {
                    destroy(false);
                    return;
                }
                break;
            case 31:
                // While the player is in mode 2 inside its bounds, it becomes the player's focus
                // object and spawns a type 14 state 7 effect on the player every third update.
                if (World.player.mode == 2 && isInRange()) {
                    Player.focusObject = this;
                    if (++counter >= 3) {
                        counter = 0;
                        World.player.spawnRelative(14, 7, World.player.hasFlag(0x80000001), 0, 0);
                        return;
                    }
                }
                break;
            case 34:
                posX += scaleSpeed(velX);
                return;
            case 46:
            case 47:
            {
                // Arena hazard 46 hurts the player for 20 and pickup 47 is collected on overlap;
                // each removal, including by a type 53 blocker, lowers the arena enemy count.
                if (state == 46 && canReach()) {
                    World.player.takeDamage(this, 20);
                    destroy(false);
                    World.arenaEnemies--;
                    return;
                }
                if (state == 47 && overlaps(World.player)) {
                    Player.pickupCount++;
                    destroy(false);
                    World.arenaEnemies--;
                    return;
                }
                World.setProbeTarget(this);
                World.probeTiles(0);
                // On ground it moves horizontally, otherwise it falls, one axis per tick; a wall
                // ahead turns it around.
                if (touchingSolid) {
                    posX += scaleSpeed(velX);
                } else {
                    posY += scaleSpeed(velY);
                }
                if (hitWallRight)
                    reverseDirection();
                GameObject blocker;
                if ((blocker = findNearest(53, 0, -1, 0, 0)) != null && World.intersects(getRect(1, rectA), blocker.getRect(1, rectB))) {
                    destroy(false);
                    World.arenaEnemies--;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    final void setSheetPalette(int paletteIndex) {
        SpriteSheet st = World.sheets[spriteSetIndex];
        // The palette is held by the sheet, so every object that uses the sheet is affected.
        st.palette.select(paletteIndex);
    }

    // 玩家是否在前方视线内
    final boolean isAdjacent() {
        GameObject player = World.player;
        int x = posX >> 8;
        int y = posY >> 8;
        int px = player.posX >> 8;
        int py = player.posY >> 8;
        y -= 38;
        // At equal x only a right-facing object passes this test.
        if (x > px != hasFlag(0x80000001))
            return false;
        if (player.state == 17) {
            if (type == 3)
                return false;
            if (type == 2)
                return false;
        }
        if (Math.abs(py - y) >= 99)
            return false;
        if (World.distance(x - px, y - py) > 250)
            return false;
        if (!World.lineClear(x, y, px, py + player.getAttr((short)0x201F)) && !World.lineClear(x, y, px, py + player.getAttr((short)0x201D)))
            return false;
        return true;
    }

    /**
     * Tests this object's hit box against the player's collision box, overwriting rectA and rectB.
     */
    final boolean canReach() {
        getRect(2, rectA);
        World.player.getRect(1, rectB);
        return World.intersects(rectA, rectB);
    }

    /**
     * Pixel gap between the two collision boxes along x, negative when they overlap; for example,
     * a right edge at 120 and the other's left edge at 125 give 5.
     */
    final int gapTo(GameObject other) {
        int gap;
        if (posX < other.posX) {
            gap = (other.posX >> 8) + other.getAttr((short)0x201C) - ((posX >> 8) + getAttr((short)0x201E));
        } else {
            gap = (posX >> 8) + getAttr((short)0x201C) - ((other.posX >> 8) + other.getAttr((short)0x201E));
        }
        return gap;
    }

    /**
     * Sets World's probe target and moves down by 64 pixels (16384) with collision, so the object
     * rests on the first solid tile within that distance.
     */
    final void snapToGround() {
        World.setProbeTarget(this);
        move(0, 16384);
    }

    /**
     * Spawns a type 42 flyer from the player at a random height within the top 275 pixels, moving
     * 10 to 15 pixels per tick. It enters from the right edge of the 240-pixel view moving left,
     * or from the left moving right.
     */
    public static final void spawnFlyingAttacker() {
        boolean fromRight = World.random(0, 1) == 0;
        GameObject flyer = World.player.spawnRelative(42, World.random(0, 1), fromRight, 0, 0);
        flyer.posY = World.cameraY + World.random(0, 275) << 8;
        flyer.velX = World.random(10, 15) << 8;
        if (fromRight) {
            flyer.velX = -flyer.velX;
            flyer.posX = World.cameraX + 240 << 8;
            return;
        }
        flyer.posX = World.cameraX - flyer.getAttr((short)0x4008) << 8;
    }

    /**
     * Tick size for counters and animation: 3 normally, 1 in fast mode, and 1 in slow motion
     * except for types 0 and 8. Type 11 always uses 3, so the flash keeps its timing; a counter
     * limit of 90 is about 30 normal updates.
     */
    public final int getTickDelta() {
        if (type == 11)
            return 3;
        if (World.fastMode)
            return 1;
        if (World.slowMotion && type != 0 && type != 8)
            return 1;
        return 3;
    }

    // 慢动作时速度减为三分之一
    public final int scaleSpeed(int value) {
        // Integer division truncates toward zero, so in slow motion 5 becomes 1 and -5 becomes -1.
        if (World.slowMotion)
            return value / 3;
        return value;
    }

    /**
     * Aligns the edges that face each other, choosing each object's front or back edge by which
     * side the other object is on.
     */
    final int contactX(GameObject other) {
        return alignedX(isLeftOf(other) ? (short)0x2016 : (short)0x2017, other, other.isLeftOf(this) ? (short)0x2016 : (short)0x2017);
    }

    final int alignedX(short ownKey, GameObject other, short otherKey) {
        // Returns the x this object needs so its ownKey edge lands on the other's otherKey edge;
        // for example, the other at 100 px with edge +15 and own edge -5 give 120 px in fixed
        // point.
        return other.posX + (other.getAttr(otherKey) - getAttr(ownKey) << 8);
    }

    final int frontEdgeX(GameObject other) {
        // Puts this object's front edge against the other's back edge when both face the same way,
        // or against its front edge when they face each other.
        return alignedX((short)0x2016, other, getDirection() == other.getDirection() ? (short)0x2017 : (short)0x2016);
    }

    final int backEdgeX(GameObject other) {
        return alignedX((short)0x2017, other, getDirection() != other.getDirection() ? (short)0x2017 : (short)0x2016);
    }

    /**
     * Changes state while keeping the point at the given keys fixed: the position is moved onto
     * the anchor, the new state's boxes load, and the new offsets are subtracted. An old front
     * edge of 15 and a new one of 25 move posX back 10 pixels; a key of -1 leaves that axis alone.
     */
    final void setStateAnchored(int newState, short xKey, short yKey) {
        if (xKey != -1)
            posX += getAttr(xKey) << 8;
        if (yKey != -1)
            posY += getAttr(yKey) << 8;
        nextState = newState;
        setState(newState);
        if (xKey != -1)
            posX -= getAttr(xKey) << 8;
        if (yKey != -1)
            posY -= getAttr(yKey) << 8;
    }

    /**
     * Type 29 boss, driven by modes set through setSentryMode (which clears counter and picks the
     * state). It idles, approaches, attacks, reacts to hits, charges, grabs, is finished off in
     * mode 15, and is removed for good after that. Record value A selects how a hit reaction ends.
     */
    final void updateSentry() {
        short kind = getAttr((short)0x400A);
        counter++;
        registerNearest();
        if (isAdjacent() && mode != 15)
            registerSide();
        if (mode != 15) {
            if (posX < World.player.posX) {
                Player.visibleLeft = this;
            } else {
                Player.visibleRight = this;
            }
        }
        switch (mode) {
            case 0:
                // Mode 0 attacks (mode 4) when bit 0x200 is set, otherwise approaches; mode 1 sets
                // that bit once the player is within 60 pixels (15360).
                if (hasFlag(0x40000200)) {
                    setSentryMode(4);
                    clearFlags(0x40000400);
                    break;
                }
                setSentryMode(1);
                break;
            case 1:
                if (Math.abs(World.player.posX - posX) < 15360) {
                    setSentryMode(0);
                    setFlags(0x40000200);
                }
                break;
            case 3:
                if (hasFlag(0x48000000)) {
                    // When the hit animation ends, kind 0 below 100 health dies (mode 5), kind 1
                    // at zero health collapses (mode 12), and a player in state 119 resets the hit
                    // count.
                    if (health < 100 && kind == 0) {
                        setSentryMode(5);
                        return;
                    }
                    if (health <= 0 && kind == 1) {
                        setSentryMode(12);
                        World.player.setAction(0);
                        return;
                    }
                    if (World.player.state == 119) {
                        setAttr((short)0x2000, 0);
                        setSentryMode(12);
                        break;
                    }
                    clearFlags(0x40000800);
                    setSentryMode(0);
                }
                break;
            case 4:
                if (canReach()) {
                    World.player.takeDamage(this, World.random(1, 3));
                    // A landed hit sets bit 0x400, which chains state 98 into 99; a player in mode
                    // 12 sets bit 0x1000 instead, which leads to a charge (mode 8).
                    if (lastResult > 0) {
                        setFlags(0x40000400);
                    } else if (World.player.mode == 12) {
                        setFlags(0x40001000);
                    }
                }
                if (hasFlag(0x48000000)) {
                    if (hasFlag(0x40001000)) {
                        setSentryMode(8);
                        break;
                    }
                    if (state == 98) {
                        if (hasFlag(0x40000400)) {
                            setState(99);
                        } else {
                            setSentryMode(0);
                            clearFlags(0x40000200);
                        }
                    } else {
                        setSentryMode(0);
                    }
                    clearFlags(0x40000400);
                }
                break;
            case 5:
                if (hasFlag(0x48000000)) {
                    destroy(false);
                    setFlags(0x80000020);
                    setAttr((short)0x4001, flags & 0x300000ff);
                    return;
                }
                break;
            case 8:
                if (state == 115) {
                    // The charge (state 115) starts after 5 counter units. Bit 0x2000 stays set
                    // unless a player in mode 12 clears it; if it is still set at the end, the
                    // charge fails back to mode 0, otherwise a grab follows in mode 13.
                    setFlags(0x40002000);
                    if (canReach()) {
                        World.player.takeDamage(this, World.random(1, 3));
                        if (lastResult > 0) {
                            World.player.setState(60);
                            World.player.setAction(40);
                        } else if (World.player.mode == 12) {
                            clearFlags(0x40002000);
                        }
                    }
                    if (hasFlag(0x48000000)) {
                        if (hasFlag(0x40002000)) {
                            setSentryMode(0);
                            break;
                        }
                        setSentryMode(13);
                        spawnAt(0, 0, 3);
                    }
                    break;
                }
                if (counter > 5)
                    setState(115);
                break;
            case 9:
                if (state == 3) {
                    if (!World.player.hasFlag(0x48000000) && counter <= 5)
                        break;
                    setState(133);
                    counter = 0;
                    break;
                }
                if (state == 133 && counter > 5)
                    setSentryMode(0);
                break;
            case 10:
                if (hasFlag(0x48000000))
                    setSentryMode(11);
                break;
            case 11:
            {
                if (hasFlag(0x48000000)) {
                    // Mode 11 plays states 107, 108 and 109 in turn, then charges; contact does 10
                    // damage unless a player in mode 12 is mid-animation.
                    if (state == 107) {
                        setState(108);
                    } else if (state == 108) {
                        setState(109);
                    } else {
                        setSentryMode(8);
                    }
                }
                if (World.player.mode == 12 && !World.player.hasFlag(0x48000000) || !canReach())
                    break;
                World.player.takeDamage(this, 10);
                if (lastResult > 0 && World.player.health > 0) {
                    World.player.setState(60);
                    World.player.setAction(40);
                }
                break;
            }
            case 12:
                if (hasFlag(0x48000000)) {
                    if (health <= 0) {
                        setSentryMode(14);
                        break;
                    }
                    setSentryMode(10);
                }
                break;
            case 13:
                if (state == 115) {
                    // During the grab, key 1 lets the player break free (player state 116,
                    // struggle count reset, sentry mode 9); after 10 units the throw in state 87
                    // starts and hurts the player for 5 at counter 4.
                    if (World.keyPressed(1)) {
                        World.player.setState(116);
                        World.player.setFlags(0x44000000);
                        Player.struggleCount = 0;
                        Player.grabber = this;
                        World.player.setAction(40);
                        setSentryMode(9);
                        clearFlags(0x40001000);
                        releaseHook();
                    }
                    if (counter > 10) {
                        setState(87);
                        counter = 0;
                        releaseHook();
                    }
                    break;
                }
                if (state == 87) {
                    if (counter == 4) {
                        World.player.setAction(40);
                        Player.comboCount = 0;
                        World.player.takeDamage(this, 5);
                        World.hudDirty = true;
                    }
                    if (hasFlag(0x48000000)) {
                        setSentryMode(10);
                        clearFlags(0x40001000);
                    }
                }
                break;
            case 14:
                // Collapsed, it can be finished with key 0x4000 within 50 pixels (12800); after 30
                // units it recovers into mode 10.
                if (World.keyPressed(0x4000) && Math.abs(World.player.posX - posX) < 12800) {
                    World.player.setAction(40);
                    World.player.setState(136);
                    releaseHook();
                    setSentryMode(15);
                }
                if (counter > 30) {
                    World.player.setAction(1);
                    setSentryMode(10);
                }
                break;
            case 15:
                // During the finish the camera is locked on it, sprites flicker with the player's
                // frame, and at frame 2 it enters state 135 and an effect spawns.
                Player.cameraLock = 0x03000000;
                World.setCameraTarget(posX >> 8, posY >> 8);
                if (World.player.state == 136) {
                    World.drawSprites = World.player.frame != 0;
                    if (World.player.frame == 2) {
                        setState(135);
                        World.player.spawnRelative(23, 1, World.player.hasFlag(0x80000001), 12800, 7680);
                        World.setLetterbox(true);
                    }
                    if (World.player.hasFlag(0x48000000))
                        World.player.setState(1);
                }
                if (state == 135) {
                    GameObject shot;
                    // In state 135 it breaks type 41 shots with its hit box, and contact with a
                    // type 43 slider starts the 40-unit final state 122, after which it is removed
                    // with its record marked defeated.
                    if ((shot = findNearest(41, 0, 240, 0, 0)) != null) {
                        getRect(2, rectA);
                        shot.getRect(1, rectB);
                        if (World.intersects(rectA, rectB)) {
                            shot.faceDirection(velX > 0 ? -1 : 1);
                            shot.takeDamage(this, 99);
                        }
                    }
                    GameObject slider;
                    if ((slider = findNearest(43, 0, 240, 0, 0)) != null) {
                        getRect(2, rectA);
                        slider.getRect(1, rectB);
                        if (World.intersects(rectA, rectB)) {
                            setState(122);
                            setFlags(0x44000000);
                            counter = 0;
                        }
                    }
                    break;
                }
                if (state == 122) {
                    velY = 0;
                    velX = 0;
                    if (counter >= 40) {
                        destroy(false);
                        setFlags(0x80000020);
                        setAttr((short)0x4001, flags & 0x300000ff);
                        return;
                    }
                }
                break;
            default:
                break;
        }
        World.probeTiles(0);
        // x motion stops at a wall ahead (hitWallRight while moving forward) or behind
        // (hitWallAbove while moving backward).
        if (hitWallRight && velX * getDirection() >= 0 || hitWallAbove && velX * getDirection() <= 0)
            velX = 0;
        posX += scaleSpeed(velX);
        posY += scaleSpeed(velY);
    }

    /**
     * counter is cleared first and mode is stored last, so a state set here starts counting from
     * zero.
     */
    final void setSentryMode(int newMode) {
        counter = 0;
        switch (newMode) {
            case 0:
                setState(3);
                break;
            case 1:
                // A player more than 30 pixels (7680) away vertically gets state 3 through
                // setSentryMode(0) instead of the approach, which faces the player and walks in
                // state 4.
                if (Math.abs(World.player.posY - posY) > 7680) {
                    setSentryMode(0);
                    break;
                }
                if (World.player.posX < posX) {
                    setFlags(0x80000001);
                } else {
                    clearFlags(0x80000001);
                }
                setState(4);
                break;
            case 3:
            {
                // Applies the damage that takeDamage stored in 0x2001 and counts hits in 0x2000.
                health -= getAttr((short)0x2001);
                setFlags(0x40000800);
                int hits = getAttr((short)0x2000);
                hits++;
                setAttr((short)0x2000, hits);
                faceDirection(World.player.posX - posX);
                setState(35);
                break;
            }
            case 4:
                faceDirection(World.player.posX - posX);
                setState(98);
                break;
            case 5:
                setState(3);
                World.player.setAction(1);
                break;
            case 8:
                if (World.player.posX < posX) {
                    setFlags(0x80000001);
                } else {
                    clearFlags(0x80000001);
                }
                setState(3);
                break;
            case 9:
                setState(3);
                break;
            case 10:
                setState(33);
                // Spawns a type 11 flash with palette 1 in the alternate mode, else 0.
                spawnRelative(11, 0, hasFlag(0x80000001), 0, 0).setSheetPalette(Player.altMode ? 1 : 0);
                break;
            case 11:
                setState(107);
                break;
            case 12:
                setState(60);
                break;
            case 13:
                setState(115);
                World.player.setAction(40);
                World.player.setState(29);
                // The charge's x speed is halved by an arithmetic shift.
                velX >>= 1;
                break;
            case 14:
                setState(134);
                World.player.setAction(1);
                spawnAt(0, 0, 6);
                break;
            default:
                break;
        }
        mode = newMode;
    }

    /**
     * Type 38 tile-growing object cycling through groups of states. In 2, 6 and 10 it waits for
     * the player in its bounds. In 3, 7 and 11 it clears its tile bits after 10 units. In 4, 8 and
     * 12 it hides at the animation end and, after 100 units, steps back two states, restores the
     * tile bits and shows again.
     */
    final void updateGrow() {
        if (state != 2 && state != 6 && state != 10) {
            if (state != 3 && state != 7 && state != 11) {
                if (state == 4 || state == 8 || state == 12) {
                    if (hasFlag(0x48000000)) {
                        clearFlags(0x80000008);
                        clearFlags(0x80000080);
                    }
                    if (++counter >= 100) {
                        counter = 0;
                        setState(state - 2);
                        getRect(1, rectA);
                        fillTiles(rectA, 11, true);
                        setFlags(0x80000008);
                    }
                }
            } else {
                // Bit 0x80 keeps it in the pool while its tiles are cleared.
                setFlags(0x80000080);
                if (++counter >= 10) {
                    counter = 0;
                    getRect(1, rectA);
                    fillTiles(rectA, 11, false);
                    setState(state + 1);
                    return;
                }
            }
        } else {
            World.player.getRect(1, rectA);
            World.recordBounds(ownerIndex, rectB);
            if (World.intersects(rectA, rectB)) {
                setState(state + 1);
                return;
            }
        }
    }
}
