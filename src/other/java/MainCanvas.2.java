/*
 * Runs the game loop on its own thread and manages the level's entities. loadScript parses a
 * packed byte script into flat per-entry tables, and initEntries then derives each entry's
 * bounding rectangle and map-cell bitmask. Each update, updateEntities compares those masks with
 * the current view, spawning pooled Actor objects for entries that come into range and despawning
 * far ones. The low byte of each actor's flags and its link block are written back to per-entry
 * tables, so they outlive despawning and can be checkpointed by saveState and restored by
 * restoreState. The rest keeps clamped per-index stats with change bits, and a small event queue.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all state in static fields, so only one canvas is expected; the constructor publishes
 * itself in instance.
 */
final class MainCanvas extends Canvas implements Runnable {
    static GloftPOPC midlet;
    static MainCanvas instance;
    public static Sprite[] sprites2 = new Sprite[31];
    private static Sprite anchorSprite;
    private static Sprite bestScoreB;
    private static Sprite spareSprite;
    public static Player player;
    /**
     * Pool of reusable actors; the first cursorPos elements are the active ones, kept packed by
     * removeUnit.
     */
    public static Actor[] entities;
    /**
     * Entry indices of up to four spawned player actors, with -1 marking a free place; entityCount
     * counts the occupied ones.
     */
    public static int[] slotIndex = new int[4];
    public static int entityCount;
    public static int cursorPos;
    /**
     * Current stat values by index, written only through setStat, which clamps them.
     */
    private static int[] scratch = new int[8];
    /**
     * Bit i is set when setStat changes stat i; isStatDirty reads it.
     */
    public static int actionTimer;
    static byte[][][] mapData;
    /**
     * Event queue with room for 64 entries; eventCount is the next free index and stateIndex the
     * one being processed.
     */
    static byte[] eventTypes = new byte[64];
    static int[] eventArgs = new int[64];
    static byte eventCount;
    static byte stateIndex;
    static byte eventFlags;
    static boolean fullVersion;
    /**
     * Only the first five values are copied into and out of the checkpoint by saveState and
     * restoreState.
     */
    static int[] stats = new int[14];
    public static int levelIndex;
    public static int mode;
    private static Image backBuffer;
    private static short[][] colData;
    /**
     * Used by buildCellMask as the world's right bound, while poolFree2 is its bottom bound.
     */
    private static int lastSelection;
    private static int poolFree2;
    private static int flagTimer;
    public static int score;
    private static int animFrame;
    public static int dirtyFlags;
    private static int flashTimer;
    private static Effect activeEffect;
    static int alphaLimit = 128;
    static int keyState = 0;
    static Sprite iconSheet = null;
    static Effect[] sprites;
    private static int[][] cellStats = (int[][]) null;
    private static int[][][] animSequences = (int[][][]) null;
    private static int[] cellCursor = null;
    private static int[] cellSlot = null;
    private static int lineCount;
    static int[][] actorSlots;
    static byte[][] sizeTable = {{1, 4, 1, 4}, {1, 16, 1, 16}};
    static short[][] cells = new short[2][2];
    public static int viewX;
    public static int cameraY;
    /**
     * Start of each entry in entryData, plus one extra element holding the total length, so entry
     * i spans entryOffsets[i] up to entryOffsets[i + 1].
     */
    private static short[] entryOffsets;
    /**
     * Flattened entry records: word 0 is the type code, 1 the id, 2 and 3 the anchor position, 4
     * the selection flags, 5 a frame, 6 the initial flags, and 7 and 8 an explicit size for some
     * types.
     */
    private static short[] entryData;
    /**
     * Low byte of each entry's flags, kept while the entry has no actor.
     */
    private static byte[] entryFlags;
    private static short[] entryIds;
    /**
     * Map-cell bitmask per entry, built from charCodes.
     */
    private static long[] entryMasks;
    /**
     * Bounding rectangle per entry as {left, top, right, bottom}.
     */
    private static short[][] charCodes;
    /**
     * Index into entities of each entry's actor, or -1 while the entry is not spawned.
     */
    private static byte[] dataBuffer;
    /**
     * Width and height of one map cell for buildCellMask; setCellSize replaces them.
     */
    static int screenWidth = 480;
    static int screenHeight = 402;
    /**
     * Start of each entry's block in links, or -1 when its type needs none; bufferSize is the next
     * free position during loading.
     */
    private static short[] linkStarts;
    private static short[] links;
    private static int bufferSize;
    /**
     * Block size in links, indexed by the category from Actor.attr(code, 1).
     */
    static int[] entrySizes = {0, 3, 4};
    /**
     * Incremented by every saveState and reset to 0 by clearText.
     */
    static byte inputMode = 0;
    static byte[] saveBuffer;
    static short[] savedLinks;
    static short[] savedHero;
    static short[] savedCounters;
    static int[] dayBonuses;
    /**
     * The run loop continues only while this is true.
     */
    static boolean needsRepaint;
    /**
     * True while updates are paused; run skips ticking and drawing until resumeScreen clears it.
     */
    static boolean hintShown;
    static long lastTime;
    static long frameCount;
    /**
     * Frames left after resuming before pendingSoundResume is called.
     */
    private static int choiceCount = 0;
    static int fadeLevel;
    static int pendingFade;
    /**
     * Raw level script read by loadScript.
     */
    private static byte[] imageBytes;
    /**
     * State passed to dispatchCommand; the value 10 lets run catch up on all missed ticks.
     */
    static int bonusState = -1;
    static int counter;
    static Graphics graphics;
    private static boolean firstRun2 = true;
    private static int cameraOffsetX;
    private static int iconId;
    private static int iconX;
    private static int titleY;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int listX;
    private static int buttonHover;
    private static int listWidth;
    private static int itemFlagsMask;
    private static int actionIndex;
    private static int boxX;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxX2;
    private static int boxY;
    private static boolean needsRedraw;
    public static boolean exitRequested2;
    public static int focusIndex = -1;
    private static short[] keyCodes;
    static int comboDone;
    static int lastMode = -1;
    static int[] rectBuf = new int[4];

    // min/max pairs per stat index
    static final short[] limits = {0, 1, 0, 0, 3, 13, 0, 1, 0, 1200, 0, 1, 0, 100, 0, 1};

    /**
     * Walks every entry once. An unspawned entry is created when its cells overlap the view, bit
     * 0x20 of its stored flags is clear, isSelectable accepts it, and either its type lacks
     * attribute bit 0x800, its rectangle is free, or hasRunning holds. A spawned actor is either
     * removed or has its link entry added or dropped, according to its zone.
     */
    private static void updateEntities() {
        // The extra sentinel element in entryOffsets is not an entry.
        final int actorCount = entryOffsets.length - 1;

        short[] rect = currentViewRect();
        // When hasRunning holds, marks a 240 by 268 region centred on the view; with viewX 500 and
        // cameraY 300 it spans 380..620 by 166..434.
        if (hasRunning()) {
            int fx = viewX - (240 >> 1);
            int fy = cameraY - (268 >> 1);
            Actor.markRegion(rect, (int)(fx), (int)(fy),
                    (int)(fx + 240),
                    (int)(fy + 268));
        }
        // buildCellMask clamps rect in place before building the mask.
        long zoneMask = buildCellMask(rect);
        for (int slot = 0; slot < actorCount; slot++) {
            byte typeIndex;
            if ((typeIndex = dataBuffer[slot]) == -1) {
                boolean inView = (entryMasks[slot] & zoneMask) != 0;

                if (inView && (entryFlags[slot] & 0x20) == 0) {
                    short no = entryOffsets[slot];
                    short type = entryData[no + 0];

                    if (isSelectable(entryData[no + 4], type)) {

                        if ((Actor.attr(type, 10) & 0x800) == 0 ||
                                rectIsFree(charCodes[slot]) ||
                                hasRunning()
                        ) {

                            // Any exception from creation is ignored so the scan goes on with the
                            // remaining entries.
                            try {
                                createActorAt(slot, no);
                            } catch (Exception ex) {}
                        }
                    }
                }
            } else {
                // dataBuffer holds an index into entities, not a type.
                Actor actor = entities[typeIndex];
                boolean remove = false;

                // Finished actors (0x1000) are removed unless 0x100 holds them.
                if ((actor.flags & 0x1000) != 0 &&
                        (actor.flags & 0x100) == 0) {
                    remove = true;
                }

                // the player always stays active
                else if (typeIndex == 0) {
                    // A countdown of 0 makes the player count as on screen, and its link entry is
                    // restored if missing.
                    actor.countdown = 0;

                    if (actor.linkIndex == -1) {
                        entities[typeIndex].linkIndex =
                                insertEntry(1,
                                            entities[typeIndex].pathStart,
                                            entities[typeIndex].slot
                                            );
                    }
                }

                else if ((actor.flags & 0x20) != 0) {
                    remove = true;
                }
                else if ((actor.flags & 0x100) == 0 &&
                         (actor.flags & 0x800) != 0 &&
                         !rectIsFree(charCodes[slot]) &&
                         !hasRunning()) {
                    remove = true;
                }

                else {

                    // countdown takes the zone from zoneOf: 0 on screen, up to 3 far away.
                    actor.countdown = zoneOf(actor.currentRect(), actor.typeId);

                    // A far actor is removed only once its entry's cells have left the view and
                    // 0x100 is clear; otherwise it just loses its link entry.
                    if (actor.countdown > 2) {
                        if ((entryMasks[slot] &
                             zoneMask) == 0 &&
                            (actor.flags &
                             0x100) == 0) {
                            remove = true;
                        } else if (actor.
                                linkIndex != -1) {
                            removeEntry(actor.slot,
                                        1,
                                        actor.linkIndex);
                            entities[typeIndex].linkIndex =
                                    -1;
                        }
                    } else if (actor.countdown <= 0 && actor.linkIndex == -1) {
                        entities[typeIndex].linkIndex =
                                insertEntry(1,
                                            entities[typeIndex].pathStart,
                                            entities[typeIndex].slot
                                            );
                    }
                    else if (actor.countdown > 0 && actor.linkIndex != -1) {
                        removeEntry(actor.slot, 1, actor.linkIndex);
                        entities[typeIndex].linkIndex = -1;
                    }
                }

                if (remove) {
                    // The link entry goes before removeUnit, so no entry is left pointing at a
                    // released actor.
                    if (actor.linkIndex != -1) {
                        removeEntry(actor.slot, 1, actor.linkIndex);
                        entities[typeIndex].linkIndex = -1;
                    }
                    removeUnit(typeIndex);
                }
            }
        }
    }

    // 0: on screen, 1: within the type's own range, 2: near, 3: far away
    private static int zoneOf(short[] rect, int typeId) {
        // Measures the gap between the rectangle's edge and the target point from targetX(-1) and
        // targetY(-1), per axis. For rect 100..140 by 200..260 the centre is 120,230 with half
        // sizes 20 and 30; a target at 400,230 gives gaps 260 and -30. With wa 100 and hb 50 the
        // limits are 160 and 117, so the result is 3. With wa 250 the gaps fit the limits but
        // exceed 120 and 250, giving 2.
        int halfW = (rect[2] - rect[0]) >> 1;
        int halfH = (rect[3] - rect[1]) >> 1;
        int centerX = rect[0] + halfW;
        int centerY = rect[1] + halfH;

        int a = targetX(-1);
        int b = targetY(-1);
        int dx =
                a - centerX;
        int dy = b - centerY;

        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int wa = Actor.attr(typeId, 3);
        int hb = ((Actor.attr(typeId, 4) * 16) / 16);

        // The outer limit adds a margin of 60 by 67 to the type's own range from attributes 3 and
        // 4.
        int limitX = wa + 60;
        int limitY = hb + 67;

        int gapX = dx - halfW;
        int gapY = dy - halfH;

        if (gapX < limitX && gapY < limitY) {
            // 120 by 134 are half of the 240 by 268 region used in updateEntities, and this test
            // runs before the type's range.
            if (gapX < 120 && gapY < 134) {
                return 0;
            } else if (gapX < wa && gapY < hb) {
                return 1;
            } else {
                return 2;
            }
        }

        return 3;
    }

    /**
     * Scans only the active actors, matching their entryCount against id. When none matches and
     * create is true, it spawns the entry with that id, which must exist among the loaded entries.
     */
    public static final Actor findUnit(int id, boolean create) {
        for (int i = 0; i < cursorPos; i++) {
            if (entities[i] != null &&
                entities[i].entryCount == id) {
                return entities[i];
            }
        }

        if (create) {
            int idx;
            return createActorAt(idx = indexOfEntry(id), entryOffsets[idx]);
        } else {
            return null;
        }
    }

    /**
     * Maps an entry index to its active actor, or null when the entry is not spawned.
     */
    public static final Actor getUnitAt(int slot) {
        byte typeIndex;
        if ((typeIndex = dataBuffer[slot]) != -1) {
            return entities[typeIndex];
        }
        else {
            return null;
        }
    }

    /**
     * The cast relies on actors with redrawNeeded false being Player objects, the same test
     * removeUnit uses to free a player place.
     */
    public static final Player findHero(int id, boolean create) {
        Actor actor;
        if ((actor = findUnit(id, create)) != null &&
            !actor.redrawNeeded) {
            return (Player) actor;
        }
        return null;
    }

    /**
     * Keeps the upper 24 bits of flags and replaces the low byte with the stored byte of the entry
     * whose id matches; flags 0x1234 with stored 0x05 gives 0x1205.
     */
    static final int computeFlags(int slot, int flags) {
        int idx = indexOfEntry(slot);
        int hi;
        int result;
        return result = (hi = flags & 0xffffff00) | (entryFlags[idx] & 0xff);
    }

    /**
     * Sets bits on the actor when there is one, and always sets the low byte on the entry, so
     * those bits persist after despawning. With no actor given, the entry is found by id.
     */
    static final void addFlags(Actor actor, int id, int flags) {
        int idx;
        if (actor != null) {
            idx = actor.slot;
        } else {
            actor = findUnit(id, false);
            idx = indexOfEntry(id);
        }
        if (actor != null) {
            actor.flags |= flags;
        }
        entryFlags[idx] |= flags & 0x000000ff;
    }

    /**
     * Mirror of addFlags: clears the bits on the actor if present and the low byte on the entry.
     */
    static final void removeFlags(Actor actor, int id, int flags) {
        int idx;
        if (actor != null) {
            idx = actor.slot;
        } else {
            actor = findUnit(id, false);
            idx = indexOfEntry(id);
        }
        if (actor != null) {
            actor.flags &= ~flags;
        }
        entryFlags[idx] &= ~(flags & 0x000000ff);
    }

    private static Actor spawnUnit(int offset, int length, int index, boolean isPlayer) {
        return spawnUnitAt(entryData, length, offset, index, isPlayer);
    }

    /**
     * Fills the pool element at cursorPos, reusing the existing object when its kind fits. It
     * loads and resets it, links entry and actor both ways, and records players in a free place of
     * slotIndex. It then advances cursorPos and hands back the entry's stored link block through
     * detachSlot.
     */
    private static Actor spawnUnitAt(short[] data, int length, int offset, int index, boolean isPlayer) {
        if (isPlayer) {
            // A player always gets a fresh Player, so the following check never keeps a reused
            // object for a player.
            entities[cursorPos] = new Player();
        }

        if (entities[cursorPos].redrawNeeded && isPlayer) {
            entities[cursorPos] = new Player();
        }

        else if (!entities[cursorPos].redrawNeeded && !isPlayer) {
            entities[cursorPos] = new Actor();
        }
        entities[cursorPos].readFrom(data, length, offset);
        entities[cursorPos].reset();
        entities[cursorPos].slot = index;
        dataBuffer[index] = (byte) cursorPos;
        if (isPlayer) {
            // If all four places are taken, the player is spawned but not recorded and entityCount
            // is unchanged.
            for (int i = 0; i < 4; i++) {
                if (slotIndex[i] == -1) {
                    slotIndex[i] = entities[cursorPos].slot;
                    entityCount++;
                    break;
                }
            }
        }

        cursorPos++;
        entities[cursorPos - 1].action = 0;
        entities[cursorPos - 1].resetFrame();
        // Only happens when the entry's block holds data, that is, when its first word is not -1.
        detachSlot(entities[cursorPos - 1]);
        return entities[cursorPos - 1];
    }

    /**
     * Writes the actor's links back to its entry, unmaps the entry, frees a player place, and
     * releases the actor. It then swaps the actor with the last active one. For example, with
     * cursorPos 5, removing 2 moves the actor at 4 to 2 and updates its entry's dataBuffer to 2,
     * leaving the released object at 4 for reuse.
     */
    private static void removeUnit(int index) {
        entities[index].markDone();
        int slot = entities[index].slot;
        int unused = 0;
        attachSlot(entities[index]);
        dataBuffer[entities[index].slot] = -1;
        if (!entities[index].redrawNeeded) {
            for (int i = 0; i < 4; i++) {
                if (slotIndex[i] == slot) {
                    slotIndex[i] = -1;
                    entityCount--;
                    break;
                }
            }
        }

        entities[index].action = 1;
        entities[index].resetFrame();
        entities[index].release();
        // keep active units packed at the front of the array
        if (index != cursorPos - 1) {
            Actor tmp = entities[cursorPos - 1];
            entities[cursorPos - 1] = entities[index];
            entities[index] = tmp;
            dataBuffer[tmp.slot] = (byte) index;
        }
        cursorPos--;
    }

    /**
     * Linear search returning the first entry whose id matches, or -1.
     */
    private static int indexOfEntry(int id) {
        int result = -1;
        int unused = 0;
        for (int i = 0; i < entryIds.length; i++) {
            if (entryIds[i] == id) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * The 48 actors are created once and reused by every level; only cursorPos is reset.
     */
    private static void initUnits() {
        if (entities == null) {
            entities =
                    new Actor[48];
            for (int i = 0; i < entities.length; i++) {
                entities[i] = new Actor();
            }
        }

        cursorPos = 0;
    }

    /**
     * Keeps entity 0, the player spawned first by loadScript, and removes the others from the end,
     * so removeUnit never needs to swap.
     */
    private static void resetAllUnits() {
        while (cursorPos > 1) {
            removeUnit(cursorPos - 1);
        }
        resetScene();
    }

    private static void removeAllUnits() {
        while (cursorPos > 0) {
            removeUnit(cursorPos - 1);
        }
    }

    /**
     * Each record is a length byte counting 16-bit words including the code, then a little-endian
     * signed 16-bit code, then length-1 little-endian words. A first pass sizes every table; a
     * second pass fills them, hands codes 1001 and 1000 to Actor as spawn and effect blocks, and
     * spawns the player when it meets code 0. For length 3 the read position advances by 1 + 2 + 4
     * = 7 bytes.
     */
    private static void loadScript() {
        int unitCount = 0;
        int totalLen = 0;
        int[] typeCounts = new int[58];
        int totalSlots = 0;
        byte len;

        // first pass: count entries and sizes; records 1000 and 1001 are data blocks, not units
        for (int pos = 0; pos < imageBytes.length; pos += ((int)(len - 1)) << 1) {

            len = imageBytes[pos++];
            short code;
            // Units are counted by their code and blocks by code - 1000, so indices 0 and 1 mix
            // unit codes 0 and 1 with blocks 1000 and 1001.
            typeCounts[((code = (short)((imageBytes[pos++] & 255) + (imageBytes[pos++] << 8))) != 1001 &&
                                                       code != 1000) ? (int) code : (int)(code - 1000)]++;

            if (code != 1001 && code != 1000) {
                unitCount++;
                totalLen += len;
                totalSlots += getSlotSize(code);
            }
        }

        entryFlags = new byte[unitCount];
        // One extra element is reserved for the end sentinel written after the second pass.
        entryOffsets = new short[unitCount + 1];
        entryData = new short[totalLen];
        entryIds = new short[unitCount];
        dataBuffer = new byte[unitCount];
        allocSlots(unitCount, totalSlots);
        Actor.allocLinkPool(typeCounts[1]);
        Actor.allocPathPool(typeCounts[0]);
        for (int i = 0; i < 4; i++) {
            slotIndex[i] = -1;
        }

        entityCount = 0;
        int pos = 0;
        int entryIdx = 0;
        int dataPos = 0;
        while (pos < imageBytes.length) {
            byte len2 = imageBytes[pos++];
            short code;
            if ((code = (short)((imageBytes[pos++] & 0xff) +
                              (imageBytes[pos++] << 8))) !=
                1001 &&
                code != 1000) {

                // Blocks in links are handed out in entry order.
                assignSlot(code, entryIdx);
                dataBuffer[entryIdx] = -1;
                entryOffsets[entryIdx] = (short) dataPos;
                entryData[dataPos++] = (short) code;
                for (int k = 1; k < len2; k++) {
                    entryData[dataPos++] = (short)((imageBytes[pos++] & 0xff) +
                                                  (imageBytes[pos++] << 8));
                }

                // The id is the record's second word.
                entryIds[entryIdx] = entryData[entryOffsets[entryIdx] + 1];

                int c1 = Actor.attr(code, 5);
                int c2;
                // Attribute 5 gives a sprite to preload when not negative, and attribute 6 a
                // variant, raised to 0 if negative.
                if ((c2 = Actor.attr(code, 6)) < 0) {
                    c2 = 0;
                }
                if (c1 >= 0) {
                    loadSprite(c1, c2);
                }
                // The player is spawned during loading, so it takes pool element 0 and is linked
                // at once.
                if (code == 0) {

                    player =
                            (Player) spawnUnit(entryOffsets[entryIdx],
                                                  len2, entryIdx, true);

                    byte idx = dataBuffer[player.slot];
                    entities[idx].linkIndex =
                            insertEntry(1, entities[idx].pathStart, entities[idx].slot);

                }
                entryIdx++;
                continue;
            }
            if (code == 1001) {
                Actor.loadSpawns(imageBytes, pos, len2);
            }
            else if (code == 1000) {
                Actor.loadEffects(imageBytes, pos, len2);
            }
            // Block payloads are skipped here, since only the unit branch reads its words inline.
            pos += ((int)(len2 - 1)) << 1;
        }

        entryOffsets[entryIdx] = (short) dataPos;
    }


    /**
     * Needs loadScript to have filled the entry tables first. It builds each entry's rectangle and
     * cell mask, and resets entryFlags to the low byte of word 6.
     */
    private static void initEntries() {
        int count;
        charCodes = new short[count = entryOffsets.length - 1][4];
        entryMasks = new long[count];
        Actor.relinkAll();
        for (int i = 0; i < count; i++) {
            short start = entryOffsets[i];
            int len = entryOffsets[i + 1] - entryOffsets[i];
            int unusedA = 0;
            int unusedB = 0;
            computeRect(charCodes[i], start, len);
            entryMasks[i] = buildCellMask(charCodes[i]);
            entryFlags[i] = (byte)(entryData[start + 6] & 0xff);
        }
    }

    /**
     * Builds a rectangle from the anchor at words 2 and 3, which attribute 2 may convert: bit 0
     * maps x through worldX, bit 2 does the same offset by 24, and bit 1 maps y - 48 through
     * worldY. With a size of at least 0 the anchor is the bottom centre: x 100, y 200, w 32, h 40
     * gives 84,160,116,200.
     */
    private static void computeRect(short[] rect, int start, int len) {
        short code = entryData[start + 0];
        int x = entryData[start + 2];
        int y = entryData[start + 3];
        int w = Actor.attr(code, 8);
        int h = Actor.attr(code, 9);
        int flags;
        if (((flags = Actor.attr(code, 2)) & 0x1) != 0) {
            x = Actor.worldX(x);
        }
        else if ((flags & 0x4) != 0) {
            x = Actor.worldX(x + (24)) -
                (24);
        }
        if ((flags & 0x2) != 0) {
            y = Actor.worldY(y - (48));
        }
        // Widths below -2 leave rect as it was.
        if (w < 0) {
            // -2: explicit size stored in the entry, -1: size taken from the sprite frame
            if (w == -2) {
                // An explicit size puts the anchor at the top-left corner.
                short rw = entryData[start + 7];
                short rh = entryData[start + 8];
                rect[0] = (short) x;
                rect[1] = (short) y;
                rect[2] = (short)(x + rw);
                rect[3] = (short)(y + rh);
                return;
            } else if (w == -1) {
                int c4 = Actor.attr(code, 5);
                short s2 = entryData[start + 5];
                addRectFrame(getSprite(c4), s2);
                // The frame's width and height come from rectBuf[2] and rectBuf[3], filled by
                // addRectFrame.
                int sw = rectBuf[1 + 1];
                int sh = rectBuf[1 + 2];
                rect[0] = (short)(x - (sw >> 1));
                rect[1] = (short)(y - sh);
                rect[2] = (short)(x + (sw >> 1));
                rect[3] = (short) y;
                return;
            }

        } else {
            rect[0] = (short)(x - (w >> 1));
            rect[1] = (short)(y - h);
            rect[2] = (short)(x + (w >> 1));
            rect[3] = (short) y;
            return;
        }
    }

    /**
     * By operator precedence this rejects when flag 8 is set outside the full version, or when
     * flag 16 is set and mode is not 1.
     */
    private static boolean isSelectable(int flags, int id) {
        if (!fullVersion &&
            (flags & 8) != 0 ||
            (flags & 16) != 0 &&
            mode != 1) {

            return
                    false;
        }
        else {
            return true;
        }
    }

    static final void setCellSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    // one bit per map cell the rectangle touches
    static final long buildCellMask(short[] rect) {

        // The clamp writes into the caller's array, so stored rectangles in charCodes end up
        // bounded by the world.
        if (rect[0] < 0) {
            rect[0] = 0;
        }

        if (rect[1] < 0) {
            rect[1] = 0;
        }

        if (rect[2] > lastSelection) {
            rect[2] = (short) lastSelection;
        }

        if (rect[3] > poolFree2) {
            rect[3] = (short) poolFree2;
        }

        long mask = 0;
        // stride is the number of cell columns, and a cell's bit is row * stride + col. A world
        // 1440 wide with 480-wide cells gives stride 3. Then rect 500..1000 by 0..500, with cells
        // 402 high, covers columns 1..2 and rows 0..1, setting bits 1, 2, 4 and 5, so the mask is
        // 0x36.
        int rowsPerCol = (lastSelection - 1) / screenWidth;
        int unusedCol = 0;
        int maxCol = rect[2] / screenWidth;
        int minCol = rect[0] / screenWidth;
        int minRow = rect[1] / screenHeight;
        int maxRow = rect[3] / screenHeight;
        int stride = rowsPerCol + 1;
        long rowBit = 1L << minRow * stride;
        for (; minRow <= maxRow; minRow++) {
            for (int col = minCol; col <= maxCol; col++) {
                mask |= rowBit << col;
            }

            rowBit <<= stride;
        }

        return mask;
    }

    /**
     * Category from attribute 1 selects 0, 3 or 4 words.
     */
    private static int getSlotSize(int code) {
        int cat = Actor.attr(code, 1);
        return entrySizes[cat];
    }

    private static void allocSlots(int count, int total) {
        linkStarts = new short[count];
        links = new short[total];
        bufferSize = 0;
    }

    private static void freeSlots() {
        linkStarts = null;
        links = null;
        bufferSize = 0;
    }

    private static void assignSlot(int code, int idx) {
        // A first word of -1 marks the block as holding nothing, which detachSlot checks; size 0
        // gets start -1 and no block.
        int base = bufferSize;
        int size;
        if ((size = getSlotSize(code)) == 0) {
            linkStarts[idx] = -1;
        } else {
            linkStarts[idx] = (short) base;
            links[base] = -1;
        }

        bufferSize += size;
    }

    /**
     * Hands the entry's block to the actor when its type has one; removeUnit and flushUnits use
     * it.
     */
    private static void attachSlot(Actor actor) {
        int idx = actor.slot;
        short link;
        if ((link = linkStarts[idx]) != -1) {
            actor.attachLinks(links, link);
        }
    }

    private static void detachSlot(Actor actor) {
        int idx = actor.slot;
        short link;
        if ((link = linkStarts[idx]) != -1 &&
                links[link] != -1) {
            actor.detachLinks(links, link);
        }
    }

    /**
     * Drops the saved links and resets the save counter.
     */
    private static void clearText() {
        savedLinks = null;
        inputMode = 0;
    }

    /**
     * flushUnits runs first so every active actor writes its links into the shared pool before the
     * copy. Buffers are allocated on first use; only saveBuffer is reallocated when the entry
     * count changes.
     */
    private static void saveState() {
        inputMode++;
        flushUnits();
        int len = entryFlags.length;
        if (saveBuffer == null || len != saveBuffer.length) {
            saveBuffer = new byte[len];
        }

        System.arraycopy(entryFlags, 0, saveBuffer, 0, len);

        int len1 = links.length;
        if (savedLinks == null) {
            savedLinks = new short[len1];
        }

        System.arraycopy(links, 0, savedLinks, 0, len1);

        if (savedHero == null) {
            savedHero = new short[8];
        }

        player.saveHeroState(savedHero);
        if (savedCounters == null) {
            savedCounters = new short[6];
        }

        setTile(savedCounters);
        if (dayBonuses == null) {
            dayBonuses = new int[5];
        }

        System.arraycopy(stats, 0, dayBonuses, 0, 5);
    }

    /**
     * Does nothing when no checkpoint exists. The level is reset before the copies so they
     * overwrite whatever the reset wrote. stats[7] goes up by one on each restore.
     */
    private static void restoreState() {
        if (saveBuffer == null) {
            return;
        }
        resetLevel(true);
        int len = entryFlags.length;
        System.arraycopy(saveBuffer, 0, entryFlags, 0, len);
        int len1 = links.length;
        System.arraycopy(savedLinks, 0, links, 0, len1);
        player.flags &= ~8;
        player.restoreHeroState(savedHero);
        drawCursorSet(savedCounters, 0);
        System.arraycopy(dayBonuses, 0, stats, 0, 5);
        stats[7]++;
    }

    /**
     * Units are removed before restoring, because removeUnit writes links back, and that would
     * otherwise overwrite the restored copy. Bits 2 and 1 are then set on the player and its
     * entry.
     */
    private static void reloadGame() {
        resetAllUnits();
        restoreState();
        addFlags(player, -1, 6);
    }

    /**
     * Copies the link state of every active actor into the shared pool.
     */
    private static void flushUnits() {
        for (int i = 0; i < cursorPos; i++) {
            if (entities[i] != null) {
                attachSlot(entities[i]);
            }
        }
    }


    MainCanvas() {

        instance = this;
        // The loop thread starts paused and only ticks once showNotify reaches resumeScreen.
        hintShown = true;
        initTimer();

        setFullScreenMode(true);
        setScene(1);
        Display.getDisplay(midlet).setCurrent(this);
        // The thread is started before init() runs, but it does no updates while hintShown is
        // true.
        new Thread(this).start();
        init();

    }

    /**
     * Re-enables the loop flag and unpauses through resumeScreen.
     */
    public final void pauseGame() {
        needsRepaint = true;
        resumeScreen();
    }


    /**
     * Pauses if not yet paused, queuing a pending sound and sending command 4 for the current
     * state.
     */
    public final void resumeGame() {

        if (!hintShown) {
            hintShown = true;
            queuePendingSound();
            dispatchCommand(bonusState, 4);
        }

    }


    /**
     * Clearing needsRepaint ends the run loop, which then calls destroyApp.
     */
    public final void stopInput() {
        stopPlayer(-1);
        needsRepaint = false;
    }


    protected final void hideNotify() {
        if (instance != null) {
            instance.resumeGame();
        }
        hintShown = true;
    }

    protected final void showNotify() {
        resumeScreen();
    }

    /**
     * Unpausing happens only once per pause. It sends command 5 and waits 18 frames before
     * pendingSoundResume. Keys are cleared even if already running.
     */
    private void resumeScreen() {
        if (hintShown) {
            hintShown = false;
            dirtyFlags |= 0x20;
            needsRedraw = true;
            dispatchCommand(bonusState, 5);
            choiceCount = 18;
        }
        clearKeys();
    }

    public final void initTimer() {
        needsRepaint = true;
        lastTime = System.currentTimeMillis();
        frameCount = 0L;
    }

    public final void run() {
        while (needsRepaint) {
            long now;
            // one tick every 41 ms
            long ticks = (now = System.currentTimeMillis()) / 41L - lastTime / 41L;

            // A clock that goes backwards also resets lastTime, so the loop does not stall.
            if (now < lastTime || ticks > 0L) {
                lastTime = now;
                if (!hintShown) {
                    graphics = null;
                    // Outside state 10 at most one update runs per pass; missed ticks are dropped
                    // rather than caught up.
                    if (bonusState != 10) {
                        ticks = 1L;
                    }
                    for (int tickIndex = 0; tickIndex < ticks; tickIndex++) {
                        frameCount += 1L;
                        updateFrame();
                        updateKeyState();
                    }
                    repaintScreen();
                }
            }

            Thread.yield();
            // The loop also stops once GameData.cellFlags is set, and then the app is destroyed.
            if (GameData.cellFlags != null) {

                break;
            }
        }
        if (midlet != null) {
            midlet.destroyApp(true);
        }
    }

    private void updateFrame() {
        // Counts down the frames set by resumeScreen and fires once when it reaches zero.
        if (choiceCount > 0 && --choiceCount == 0) {
            pendingSoundResume();
        }

        dispatchCommand(bonusState, 0);
        counter++;
    }


    private void repaintScreen() {
        repaint();
        // serviceRepaints blocks until paint is done, so each frame is drawn before the next
        // update.
        serviceRepaints();
    }

    private static void initDefaults() {
        // Stat 2 is set before stat 1 because setStat(2) writes limits[3], the maximum stat 1 is
        // clamped against.
        int totalStars = getTotalStars(levelIndex, mode);
        setStat(2, totalStars);
        setStat(1, totalStars);
        setStat(0, 1);
        setStat(6, 0);
        setStat(5, 0);
        setStat(7, 0);
    }

    /**
     * Clamps value into limits[2*idx]..limits[2*idx + 1], so idx must lie in 0..7. Setting stat 2
     * raises score bit 0x10, which stops later changes of stat 1 from rewriting score unless the
     * value is 0. Otherwise a drop of stat 1 from 3 to 2 sets score 3 and animFrame 29, and a rise
     * to 4 sets score 4 and animFrame 34.
     */
    static final void setStat(int idx, int value) {
        int baseIdx = idx << 1;
        int clampedValue = clampIndex(value, limits[baseIdx], limits[baseIdx + 1]);

        if (idx == 2) {
            limits[3] = (short) clampedValue;
            score |= 0x10;
            animFrame = 29;
        }

        if (clampedValue != scratch[idx]) {
            if (idx == 1) {
                if (clampedValue == 0) {
                    score = 0;
                } else if ((score & 0x10) == 0) {
                    if (clampedValue < scratch[idx]) {
                        score = clampedValue + 1;
                        animFrame = 29;
                    } else {
                        score = clampedValue;
                        animFrame = 34;
                    }
                }
            }

            // The change bit and stored value are updated only when the clamped value differs.
            actionTimer |= 1 << idx;
            scratch[idx] = clampedValue;
        }
    }

    static final int getStat(int idx) {
        return scratch[idx];
    }

    static final boolean isStatDirty(int idx) {
        if ((actionTimer & 1 << idx) != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Appends at eventCount without wrapping.
     */
    static final void pushEvent(int type, int arg) {
        eventTypes[eventCount] = (byte) type;
        eventArgs[eventCount] = arg;
        eventCount++;
    }

    static final boolean isLastEvent() {
        // True only when flag 0x10 is set and stateIndex points at the last queued event.
        if ((eventFlags & 0x10) != 0 && stateIndex + 1 == eventCount) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Counts calls in fadeLevel; after pendingFade calls it moves to the next event and resets the
     * wait to one call. With pendingFade 3, the third call advances stateIndex.
     */
    static final void advanceSpin() {
        fadeLevel++;
        if (fadeLevel >= pendingFade) {
            stateIndex++;
            fadeLevel = 0;
            pendingFade = 1;
        }
    }
}
