/*
 * Keeps a world of level objects and a pool of live actors in step, and runs the fixed-rate frame
 * loop that drives them. loadLevel parses the level bytes into flat per-object records (glyphX
 * offsets into glyphY), and initObjects derives each object's bounds and grid-cell mask from those
 * records. Each pass of updateObjects spawns actors for objects whose cells meet the view and
 * removes or re-ranks actors by distance band, with actorSlots mapping object to actor slot and
 * each Actor.index mapping back. Object flag bytes, link data, hero state and stats can be copied
 * to a snapshot and restored. The run thread ticks logic every 41 ms through dispatchCommand while
 * the canvas is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Full-screen game canvas; runs the frame loop on its own thread.
final class GameScreen extends Canvas implements Runnable {
    static GloftPOPC midlet;
    static GameScreen instance;
    private static Sprite[] sprites2;
    /**
     * Fixed pool of 32 sprite references.
     */
    public static Sprite[] sprites = new Sprite[32];
    private static Sprite activeMenu;
    private static Sprite borderSprite;
    private static Sprite bubbleSprite;
    private static Dialog currentMenu;
    public static Player2 hero;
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
    static byte[][][] tileMap;
    /**
     * cmdCodes and tileFlags form a queue of up to 64 (code, value) pairs, filled by pushEvent and
     * counted by eventCount.
     */
    static byte[] cmdCodes = new byte[64];
    static int[] tileFlags = new int[64];
    static byte eventCount;
    static byte cmdIndex;
    static byte eventFlags;
    static boolean editMode;
    static int[] stats = new int[14];
    public static int currentLevel;
    public static int gameMode2;
    private static Image background;
    private static int camX;
    private static int camY;
    static int exitPage;
    public static int highlightItem;
    private static int blinkTimer;
    public static int flags;
    private static Dialog cursorTile;
    private static Dialog idleTile;
    static Sprite activeAnim = null;
    static Dialog[] groups;
    static int frameSkip;
    public static int cameraX;
    public static int cameraY;
    private static int[][] entityBounds = (int[][]) null;
    private static int[][][] layerGrid = (int[][][]) null;
    private static int[] savedXs = null;
    private static int[] savedYs = null;
    private static int lastClicked = -1;
    private static int bonusCounter;
    private static int lives;
    private static int coins;
    static int[][] fillRects;
    static byte[][] directionMasks = {{1, 4, 1, 4}, {1, 16, 1, 16}};
    static short[][] anchorPoints = new short[2][2];
    public static int viewX;
    public static int viewY;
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
    private static byte[] compressedData;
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
    /**
     * Grid cell width and height used by computeMask; setViewCell changes both.
     */
    static int cellWidth = 480;
    static int maxY = 397;
    private static short[] cellMask;
    private static short[] cellState;
    private static int linkCount;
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
    static int animTick;
    static int animPeriod;
    private static byte[] levelData2;
    static int currentState = -1;
    static int frameNo;
    static Graphics screenGraphics;
    private static int fadeAlpha;
    private static int fadeTarget;
    private static int iconX;
    private static int iconY;
    private static int anchor;
    private static int anchorOffset;
    private static int centerX;
    private static int baseY;
    private static int cursorX2;
    private static int cursorY;
    private static int panelX;
    private static int boxTop;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX;
    private static int boxY;
    private static boolean needsRedraw2;
    public static boolean enabled = true;
    private static short[] bgTiles;
    static int cheatMatched;
    static int pendingLevel;
    static int currentPriority;
    static int[] rectBuffer = new int[4];
    /**
     * Min/max pairs per stat index; setStat(2, v) overwrites entry 3, so stat 2 sets the upper
     * bound of stat 1.
     */
    static final short[] statRanges = {0, 1, 0, 0, 3, 13, 0, 1, 0, 240, 0, 1, 0, 100, 0, 1};
    static final int[] groupFileIds = {23, 24, 0};

    /**
     * Spawns or removes actors for every object in one pass; the loop runs over object indices via
     * actorSlots, which removeEntity updates, so the swap it makes never skips an object.
     */
    private static void updateObjects() {
        // glyphX carries a trailing end entry, so the object count is one less.
        int count = glyphX.length - 1;
        short[] ss = getViewRect();
        // While scripts run, the view rectangle is passed to Actor.clipRect together with a 240 by
        // 265 box starting at (viewX - 120, viewY - 132).
        if (hasActiveScripts()) {
            int x0 = viewX - 120;
            int y0 = viewY - 132;
            Actor.clipRect(ss, x0, y0, x0 + 240, y0 + 265);
        }
        // Cells the view covers; an object is a spawn candidate only when its own mask shares one
        // of them.
        long mask = computeMask(ss);
        for (int i2 = 0; i2 < count; i2++) {
            byte slot;
            if ((slot = actorSlots[i2]) == -1) {
                // Bit 0x20 in the object's persistent flag byte keeps it from spawning.
                if (((timestamps[i2] & mask) != 0L ? 1 : 0) != 0
                        && (compressedData[i2] & 0x20) == 0) {
                    short s1 = glyphX[i2];
                    short s2 = glyphY[s1 + 0];
                    int c1;
                    // A type whose field 10 has bit 0x800 spawns only while isOutsideView is true
                    // for its bounds or scripts are active.
                    if (canInteract(glyphY[s1 + 4], s2)
                            && (((c1 = Actor.getField(s2, 10)) & 0x800) == 0
                                    || isOutsideView(frameTable[i2]) || hasActiveScripts())) {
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
                // without 0x100 is removed once isOutsideView is false and no scripts run.
                if ((ld.flags & 0x1000) != 0 && (ld.flags & 0x100) == 0) {
                    remove = 1;
                } else if (slot == 0) {
                    ld.zone = 0;
                    if (ld.lruEntry == -1) {
                        actors[slot].lruEntry = addLruEntry(1, actors[slot].timer, actors[slot].index);
                    }
                } else if ((ld.flags & 0x20) != 0) {
                    remove = 1;
                } else if (((ld.flags & 0x100) != 0 ? 1 : 0) == 0 && (ld.flags & 0x800) != 0
                        && !isOutsideView(frameTable[i2]) && !hasActiveScripts()) {
                    remove = 1;
                } else {
                    // Otherwise the distance band decides: band 3 removes the actor unless its
                    // cells still meet the view or it has 0x100; band 0 gains an LRU entry and
                    // bands 1 and 2 lose it.
                    ld.zone = classifyPosition(ld.getBounds(), ld.arg);
                    if (ld.zone > 2) {
                        if (((timestamps[i2] & mask) != 0L ? 1 : 0) == 0
                                && ((ld.flags & 0x100) != 0 ? 1 : 0) == 0) {
                            remove = 1;
                        } else if (ld.lruEntry != -1) {
                            releaseLruEntry(ld.index, 1, ld.lruEntry);
                            actors[slot].lruEntry = -1;
                        }
                    } else if (ld.zone <= 0 && ld.lruEntry == -1) {
                        actors[slot].lruEntry = addLruEntry(1, actors[slot].timer, actors[slot].index);
                    } else if (ld.zone > 0 && ld.lruEntry != -1) {
                        releaseLruEntry(ld.index, 1, ld.lruEntry);
                        actors[slot].lruEntry = -1;
                    }
                }
                if (remove != 0) {
                    // The LRU entry is released before removeEntity, which may swap another actor
                    // into this slot.
                    if (ld.lruEntry != -1) {
                        releaseLruEntry(ld.index, 1, ld.lruEntry);
                        actors[slot].lruEntry = -1;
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
        int c1 = Actor.getField(arg, 3);
        // Multiplying by 16 and dividing by 16 leaves the field value unchanged for ordinary
        // ranges.
        int h1 = Actor.getField(arg, 4) * 16 / 16;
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
            if (actors[i2] != null && actors[i2].spriteId == id) {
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
    public static final Player2 getPlayerById(int id, boolean create) {
        Actor ld;
        if ((ld = getEntityById(id, create)) != null && !ld.isNpc) {
            return (Player2) ld;
        } else {
            return null;
        }
    }

    /**
     * Keeps the upper 24 bits of flagsIn and ORs in the object's flag byte. The byte is
     * sign-extended, so a stored byte of 0x85 makes the result's upper bits all ones.
     */
    static final int packFlags(int id, int flagsIn) {
        int index = findObjectIndex(id);
        int hi;
        int result;
        return result = (hi = flagsIn & 0xffffff00) | compressedData[index];
    }

    /**
     * Sets bits on the live actor, if any, and their low 8 bits on the object's persistent byte;
     * with ld null the object is found by id.
     */
    static final void setEntityFlags(Actor ld, int id, int bits) {
        int index;
        if (ld != null) {
            index = ld.index;
        } else {
            ld = getEntityById(id, false);
            index = findObjectIndex(id);
        }
        if (ld != null) {
            ld.flags |= bits;
        }
        compressedData[index] |= bits & 0xff;
    }

    /**
     * Mirror of setEntityFlags that clears the bits in both places.
     */
    static final void clearEntityFlags(Actor ld, int id, int bits) {
        int index;
        if (ld != null) {
            index = ld.index;
        } else {
            ld = getEntityById(id, false);
            index = findObjectIndex(id);
        }
        if (ld != null) {
            ld.flags &= ~bits;
        }
        compressedData[index] &= ~(bits & 0xff);
    }

    private static Actor spawnEntity(int id, int pos, int index, boolean player) {
        return spawnEntityFrom(glyphY, pos, id, index, player);
    }

    /**
     * Reuses the pool entry at actorCount, replacing it only when its kind does not match the
     * request; a player request always gets a fresh Player2. The pool holds 48 actors, so
     * actorCount must be below that on entry.
     */
    private static Actor spawnEntityFrom(short[] ss, int pos, int id, int index, boolean player) {
        if (player) {
            actors[actorCount] = new Player2();
        }
        if (actors[actorCount].isNpc && player) {
            actors[actorCount] = new Player2();
        } else if (!actors[actorCount].isNpc && !player) {
            actors[actorCount] = new Actor();
        }
        actors[actorCount].init(ss, pos, id);
        actors[actorCount].reset();
        actors[actorCount].index = index;
        // Links object and actor both ways; removeEntity relies on this to undo the spawn.
        actorSlots[index] = (byte) actorCount;
        if (player) {
            // A player takes the first free entry of slotIds; with all four full it is still
            // spawned, just not listed.
            for (int i4 = 0; i4 < 4; i4++) {
                if (slotIds[i4] == -1) {
                    slotIds[i4] = actors[actorCount].index;
                    lastTick++;
                    break;
                }
            }
        }
        actorCount++;
        actors[actorCount - 1].removed = 0;
        actors[actorCount - 1].refresh();
        // Runs after actorCount is incremented, so the new actor is inside the live prefix when
        // refreshed and unlinked.
        unlinkEntity(actors[actorCount - 1]);
        return actors[actorCount - 1];
    }

    private static void removeEntity(int slot) {
        actors[slot].beforeRemove();
        int index = actors[slot].index;
        int i3 = 0;
        // Link data is handed to the actor before actorSlots is cleared, while ld.index still
        // names its object.
        applyLinks(actors[slot]);
        actorSlots[actors[slot].index] = -1;
        if (!actors[slot].isNpc) {
            for (int i4 = 0; i4 < 4; i4++) {
                if (slotIds[i4] == index) {
                    slotIds[i4] = -1;
                    lastTick--;
                    break;
                }
            }
        }
        actors[slot].removed = 1;
        actors[slot].refresh();
        actors[slot].afterRemove();
        // Swaps the removed actor with the last live one so live actors stay contiguous, then
        // repoints the moved actor's object to its new slot.
        if (slot != actorCount - 1) {
            Actor ld = actors[actorCount - 1];
            actors[actorCount - 1] = actors[slot];
            actors[slot] = ld;
            actorSlots[ld.index] = (byte) slot;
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
        compressedData = new byte[count];
        glyphX = new short[count + 1];
        glyphY = new short[slotTotal];
        cellAnim = new short[count];
        actorSlots = new byte[count];
        allocLinks(count, i3);
        Actor.setMaxTiles(is[1]);
        Actor.setMaxSprites(is[0]);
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
                int c1 = Actor.getField(s1, 5);
                int c2;
                if ((c2 = Actor.getField(s1, 6)) < 0) {
                    c2 = 0;
                }
                if (c1 >= 0) {
                    setResourceFlag(c1, c2);
                }
                // A type 0 record spawns the hero straight away and gives it an LRU entry.
                if (s1 == 0) {
                    hero = (Player2) spawnEntity(glyphX[i5], b2, i5, true);
                    byte b3 = actorSlots[hero.index];
                    actors[b3].lruEntry = addLruEntry(
                            1, actors[b3].timer, actors[b3].index);
                }
                i5++;
            } else {
                if (s1 == 1001) {
                    Actor.loadEvents(levelData2, i4, b2);
                } else if (s1 == 1000) {
                    Actor.parseEvents(levelData2, i4, b2);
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
        Actor.initPool();
        for (int i2 = 0; i2 < count; i2++) {
            short s1 = glyphX[i2];
            int i3 = glyphX[i2 + 1] - glyphX[i2];
            int i4 = 0;
            int i5 = 0;
            computeBounds(frameTable[i2], s1, i3);
            timestamps[i2] = computeMask(frameTable[i2]);
            compressedData[i2] = (byte) (glyphY[s1 + 6] & 0xff);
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
        int c1 = Actor.getField(s1, 8);
        int c2 = Actor.getField(s1, 9);
        int c3;
        // Type field 2 selects position adjustment: bit 1 adjusts x, bit 4 adjusts x offset by 24
        // pixels, and bit 2 adjusts y after moving it up 48.
        if (((c3 = Actor.getField(s1, 2)) & 1) != 0) {
            x = Actor.adjustX(x);
        } else if ((c3 & 4) != 0) {
            x = Actor.adjustX(x + 24) - 24;
        }
        if ((c3 & 2) != 0) {
            y = Actor.adjustY(y - 48);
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
                int c4 = Actor.getField(s1, 5);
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
        int c1 = Actor.getField(id, 1);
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
        int index = ld.index;
        short s1;
        if ((s1 = cellMask[index]) != -1) {
            ld.linkTo(cellState, s1);
        }
    }

    private static void unlinkEntity(Actor ld) {
        int index = ld.index;
        short s1;
        // Only runs when the first entry of the object's range is not -1.
        if ((s1 = cellMask[index]) != -1 && cellState[s1] != -1) {
            ld.unlinkFrom(cellState, s1);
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
        int length = compressedData.length;
        // Buffers are reused between saves and the flag copy is reallocated only when the object
        // count changes.
        if (mapData == null || length != mapData.length) {
            mapData = new byte[length];
        }
        System.arraycopy(compressedData, 0, mapData, 0, length);
        int length1 = cellState.length;
        if (snapshotLinks == null) {
            snapshotLinks = new short[length1];
        }
        System.arraycopy(cellState, 0, snapshotLinks, 0, length1);
        if (snapshotHero == null) {
            snapshotHero = new short[8];
        }
        hero.writeState(snapshotHero);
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
        int length = compressedData.length;
        System.arraycopy(mapData, 0, compressedData, 0, length);
        int length1 = cellState.length;
        System.arraycopy(snapshotLinks, 0, cellState, 0, length1);
        hero.flags &= ~8;
        hero.readState(snapshotHero);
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
        setClipRegion(255, 0, 24, 0);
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
        ((Canvas) this).setFullScreenMode(true);
        switchState(1);
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
        launch();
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
        ((Canvas) this).repaint();
        ((Canvas) this).serviceRepaints();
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
}
