/*
 * Holds the game's shared static state and the routines that act on it. executeOp is a script
 * interpreter: it decodes little-endian operands from a byte array and sends them to hero, actor,
 * map, sound and menu actions. setState, updateState and clearState form a wait machine that holds
 * a wait until its condition is met. A chunked resource reader loads a table of entry offsets and
 * reaches entries by skipping bytes, reopening the stream to go backwards. Tile queries read a
 * byte or short layer, and a fixed-size byte array is kept in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
    static GloftPOPC midlet;
    static GameCanvas instance;
    private static Frame anchorSprite;
    private static Frame currentScreen;
    private static Frame buttonSprite;
    private static Frame arrowFrame;
    private static Frame badge;
    public static Hero player;
    public static Actor[] entities;
    public static int entityCount;
    private static int[] scratch;
    public static int actionTimer;
    static int[] eventArgs;
    static byte eventFlags;
    private static Graphics backBuffer2;
    private static int cursorY;
    private static int clipRight;
    /**
     * Tile layers are chosen by lastIndex(); colData[layer][6] holds the layer's empty-tile
     * marker, and a marker of 255 means the tiles live in indexedTiles as bytes rather than in
     * rowData as shorts.
     */
    private static byte[][] indexedTiles;
    private static short[][] rowData;
    private static short[][] colData;
    private static int lastSelection;
    private static int frameCounter2;
    /**
     * Every tile method uses animTimer as the map width in columns, both for bounds and as the row
     * stride of the tile arrays.
     */
    private static int animTimer;
    /**
     * The tile methods use fxX as the map height in rows; getTileAt treats rows at or past it as
     * below the map.
     */
    public static int fxX;
    static int[] cellData;
    private static int fxY;
    private static int cursorCol;
    private static int score;
    public static int volume;
    static int animPhase2;
    static int volume2;
    static int[] clipRect;
    static boolean hasSession;
    static Sprite[] sprites;
    static int bonusTimer;
    public static int[] highScores;
    private static int[][] animFrames;
    private static int[][][] animSequences;
    static int[][] actorSlots;
    private static int flags2;
    private static int lastKeyA;
    private static int lastKeyB;
    public static int viewX;
    public static int cameraY;
    private static int anchorX;
    private static int anchorY;
    /**
     * Row stride for the cell index built by script ops 111 and 112; column 3, row 2 and a stride
     * of 40 give cell 83.
     */
    private static int mapStride;
    public static byte fadeLevel2;
    private static short[] actorBufA;
    private static short[] actorBufB;
    private static short[] actorBufC;
    static int screenWidth;
    static int screenHeight;
    static int[] entrySizes;
    static short[] savedCounters;
    static int[] dayBonuses;
    static int pendingFade;
    static int bonusState;
    private static int listWidth;
    private static boolean isLoaded;
    private static short[] itemCodes;
    private static boolean needsRedraw;
    public static boolean firstRun;
    static int coinCount;
    private static int bonusStep;
    private static int comboCount;
    static int[] bankFlags;
    private static Actor activeTarget;
    public static Hero activeActor;
    public static int focusIndex;
    /**
     * Eight-short buffer that op 85 fills through player.saveState; op 86 hands it to
     * player.restoreState and then drops it.
     */
    private static short[] savedSelection;
    /**
     * Six-short buffer that op 88 fills through loadScripts and op 89 passes to restoreScripts
     * before dropping it.
     */
    private static short[] keyCodes;
    /**
     * Track waiting to be played; -1 means none.
     */
    private static int pendingTrack;
    private static boolean hidePanel;
    /**
     * Current wait kind: 10 means no wait, and 0 to 8 each name a condition that updateState
     * polls.
     */
    private static int delay;
    /**
     * Holds the frames left for wait kind 5, or the actor index for wait kinds 7 and 8.
     */
    private static int stateTimer;
    /**
     * Name of the open resource; it is also used as the resource path, with "." and the chunk
     * number added for chunks after the first.
     */
    private static String label;
    private static InputStream resourceStream;
    /**
     * Absolute count of bytes read from the current stream. readUnsignedByte and readFully advance
     * it, and skipBytes uses it to decide between skipping forward and reopening.
     */
    private static int streamPos;
    /**
     * Total number of entries across all chunks of the open resource.
     */
    private static short entryCount;
    /**
     * Offsets for the current chunk's entries plus one trailing offset, so the size of each entry,
     * the last one included, can be taken from the next offset.
     */
    private static int[] intBuf;
    private static short chunkCount;
    /**
     * First entry index of each chunk; seekTo scans it from the end for the last start not above
     * the entry, so it must be ascending.
     */
    private static short[] chunkStarts;
    private static int chunkIndex;
    /**
     * Discard buffer of 256 bytes that skipInput reads into when it skips forward.
     */
    private static byte[] cacheFlags;
    /**
     * Save data, written to and read from record 1 as exactly 856 bytes.
     */
    static byte[] flags3;
    /**
     * Rows of five ints that op 108 passes to setPanel; the preset byte selects the row, so only 0
     * to 4 are valid.
     */
    public static final int[][] presetTable;
    static short[] heights;

    /**
     * Runs one script op. The return value always comes from lookupTable for the opcode and is
     * produced whether or not the op runs, but the action itself runs only when phase equals
     * activePhase. Operands start at pos and are little-endian: two bytes are cast to a signed
     * short (0x34, 0x12 gives 0x1234), and four bytes form an int. The last operand is read
     * without advancing pos, because pos is local.
     */
    static final int executeOp(int opcode, byte[] data, int pos, int phase, int activePhase) {
        // Computed before the phase check so that a skipped op still returns the same value.
        final int lookupTable = lookupTable(opcode);
        if (phase != activePhase) {
            return lookupTable;
        }
        switch (opcode) {
            case 107: {
                showMenu(3, 1);
                break;
            }
            case 100: {
                startTransition((short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF), (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF), 1, 9, 1, 0);
                break;
            }
            case 124: {
                showMenu(1, 1);
                break;
            }
            case 95:
            case 96: {
                // Opcodes 95 and 96 share this action.
                Actor.trigger((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 122: {
                final short heroId = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                final short animation = (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF);
                // Hero ops look the hero up by id, and a null result means the op does nothing.
                final Hero hero = findHero(heroId, true);
                if (hero != null) {
                    hero.setAnimation(animation);
                    break;
                }
                break;
            }
            case 123: {
                final short heroId = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                final short animation = (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF);
                final Hero hero = findHero(heroId, true);
                // Plays effect 50 only when the hero is not already showing the given animation.
                if (hero != null && hero.currentAnim != animation) {
                    hero.playEffect(50);
                    break;
                }
                break;
            }
            case 91: {
                final short heroId = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                final int value = data[pos] & 0xFF;
                final Hero hero = findHero(heroId, true);
                if (hero != null) {
                    hero.behavior = value;
                    break;
                }
                break;
            }
            case 90: {
                final short heroId = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                final int value = data[pos] & 0xFF;
                final Hero hero = findHero(heroId, true);
                if (hero != null) {
                    hero.setMode(value);
                    break;
                }
                break;
            }
            case 94: {
                showMenu(0, 1);
                player.setHealth(65536);
                break;
            }
            case 93: {
                showMenu(0, 0);
                break;
            }
            case 92: {
                endScene();
                break;
            }
            case 97: {
                Actor.focus(Actor.find((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF)));
                Actor.centerOn(Actor.selected);
                break;
            }
            case 89: {
                // The buffer is released after the restore, so the next op 88 allocates a new one.
                restoreScripts(GameCanvas.keyCodes, data[pos] & 0xFF);
                GameCanvas.keyCodes = null;
                break;
            }
            case 88: {
                // An existing buffer is reused, so repeated op 88 calls overwrite the same six
                // shorts.
                if (GameCanvas.keyCodes == null) {
                    GameCanvas.keyCodes = new short[6];
                }
                loadScripts(GameCanvas.keyCodes);
                break;
            }
            case 104: {
                resetCamera();
                break;
            }
            case 102: {
                updateHud();
                break;
            }
            case 87: {
                Hero.setProperty((short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF), (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 86: {
                player.restoreState(GameCanvas.savedSelection);
                GameCanvas.savedSelection = null;
                break;
            }
            case 85: {
                if (GameCanvas.savedSelection == null) {
                    GameCanvas.savedSelection = new short[8];
                }
                player.saveState(GameCanvas.savedSelection);
                break;
            }
            case 84: {
                // the second value is in milliseconds and is turned into frames at 24 fps
                Actor.setTimer((short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF), ((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF) * 0x18 + 500) / 1000);
                break;
            }
            case 83: {
                Actor.kill((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 82: {
                Actor.disable((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 81: {
                Actor.enable((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 80: {
                final short heroId = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                // Four-byte little-endian argument; bytes 0x01, 0x00, 0x00, 0x00 give 1.
                final int value = (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24;
                final Hero hero = findHero(heroId, true);
                if (hero != null) {
                    hero.startAction(value);
                    // Recorded so that wait kind 2 can poll this hero's isActionDone.
                    GameCanvas.activeActor = hero;
                    break;
                }
                break;
            }
            case 79: {
                player.clearStatusBits((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24);
                break;
            }
            case 111: {
                // The first two bytes are a column and a row combined through mapStride, followed
                // by a 32-bit flag value.
                setCellFlags((data[pos++] & 0xFF) + (data[pos++] & 0xFF) * mapStride, (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24);
                break;
            }
            case 110: {
                Actor.reset((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 112: {
                clearCellFlags((data[pos++] & 0xFF) + (data[pos++] & 0xFF) * mapStride, (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24);
                break;
            }
            case 119: {
                // Clears only bit 31 of the player's flags and leaves the others unchanged.
                player.flags &= Integer.MAX_VALUE;
                break;
            }
            case 118: {
                // Sets only bit 31 of the player's flags.
                player.flags |= Integer.MIN_VALUE;
                break;
            }
            case 117: {
                clearKeys();
                break;
            }
            case 78: {
                player.setStatusBits((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24);
                break;
            }
            case 116: {
                final short left = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                final short top = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                final short right = (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF);
                final short bottom = (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF);
                player.setBounds(left, top, right, bottom);
                break;
            }
            case 71: {
                playSound((data[pos] & 0xFF));
                break;
            }
            case 113: {
                GameCanvas.hidePanel = true;
                break;
            }
            case 72: {
                stopSound(-1);
                break;
            }
            case 114: {
                GameCanvas.hidePanel = false;
                break;
            }
            case 74: {
                // A null actor is passed, followed by a short id and a 32-bit flag value.
                addFlags((Actor) null, (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF), (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24);
                break;
            }
            case 75: {
                removeFlags(null, (short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF), (data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF) << 16 | (data[pos] & 0xFF) << 24);
                break;
            }
            case 103: {
                unlockItem((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 105: {
                giveItem((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 106: {
                followActor(findActor((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF), true));
                break;
            }
            case 108: {
                final int panel = data[pos++] & 0xFF;
                final int preset = data[pos] & 0xFF;
                setPanel(panel, presetTable[preset]);
                break;
            }
            case 109: {
                selectTrack((data[pos] & 0xFF));
                break;
            }
            case 77: {
                int first = 0;
                int second = 0;
                int third = 0;
                int fourth = 0;
                break;
            }
            case 120: {
                int first = 0;
                int second = 0;
                break;
            }
            case 115: {
                // Uses the same millisecond-to-frame rounding as op 84; 230 ms gives (5520 + 500)
                // / 1000 = 6 frames.
                startTimer(((short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF) * 0x18 + 500) / 1000);
                break;
            }
            case 70: {
                // The middle operand is milliseconds converted to frames; the first and third are
                // passed through as shorts.
                startBox((short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF), ((short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF) * 0x18 + 500) / 1000, (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 73: {
                setState((short)((data[pos++] & 0xFF) | (data[pos++] & 0xFF) << 8 & 0xFFFF), (short)((data[pos++] & 0xFF) | (data[pos] & 0xFF) << 8 & 0xFFFF));
                break;
            }
            case 76: {
                advanceLevel();
                break;
            }
            default:
                break;
        }
        return lookupTable;
    }

    /**
     * Plays the queued track once with the flag set to true, then marks the queue empty so a
     * second call does nothing.
     */
    private static void stopPending() {
        if (GameCanvas.pendingTrack != -1) {
            playTrack(GameCanvas.pendingTrack, true);
            GameCanvas.pendingTrack = -1;
        }
    }

    /**
     * Starts a wait of the given kind after beginWait. Only kinds 5, 7 and 8 use the argument; for
     * other kinds stateTimer keeps its old value.
     */
    static final void setState(int state, int argument) {
        beginWait();
        GameCanvas.delay = state;
        if (state == 5) {
            // argument is in milliseconds, stored as frames at 24 fps
            GameCanvas.stateTimer = (argument * 24 + 500) / 1000;
        }
        else if (state == 7 || state == 8) {
            GameCanvas.stateTimer = actorIndex(argument);
        }
    }

    /**
     * Ends the current wait and returns delay to 10 before calling endWait.
     */
    public static final void clearState() {
        // Leaving wait kind 6 clears bit 2 of flags2 and sets bits 0 and 5; delay is checked here
        // before it is overwritten.
        if (GameCanvas.delay == 6) {
            GameCanvas.flags2 &= 0xFFFFFFFB;
            GameCanvas.flags2 |= 0x1;
            GameCanvas.flags2 |= 0x20;
        }
        GameCanvas.delay = 10;
        endWait();
    }

    /**
     * True while any wait kind other than 10 is pending.
     */
    public static final boolean isActive() {
        return GameCanvas.delay != 10;
    }

    /**
     * Checks the condition for the current wait kind and calls clearState once it holds; a delay
     * outside 0 to 8 leaves the wait in place.
     */
    public static final void updateState() {
        if (GameCanvas.delay == 10) {
            return;
        }
        if (GameCanvas.delay == 0) {
            if (!hasText()) {
                clearState();
            }
        }
        else if (GameCanvas.delay == 1) {
            if (!isDialogOpen()) {
                clearState();
            }
        }
        else if (GameCanvas.delay == 2) {
            // Kinds 2 and 4 also end when no hero is recorded, and they clear activeActor so that
            // a later wait starts fresh.
            if (GameCanvas.activeActor == null || GameCanvas.activeActor.isActionDone()) {
                GameCanvas.activeActor = null;
                clearState();
            }
        }
        else if (GameCanvas.delay == 3) {
            // Kind 3 reads activeTarget.sprite, so activeTarget must be set before this kind is
            // started.
            if (GameCanvas.activeTarget.sprite.isFinished()) {
                clearState();
            }
        }
        else if (GameCanvas.delay == 4) {
            if (GameCanvas.activeActor == null || GameCanvas.activeActor.isMoveDone()) {
                GameCanvas.activeActor = null;
                clearState();
            }
        }
        else if (GameCanvas.delay == 5) {
            // With stateTimer at 12, the twelfth call brings it to 0 and ends the wait.
            --GameCanvas.stateTimer;
            if (GameCanvas.stateTimer <= 0) {
                clearState();
            }
        }
        else if (GameCanvas.delay == 6) {
            // Kind 6 ends once anchorX and anchorY match lastKeyA and lastKeyB.
            if (GameCanvas.anchorX == GameCanvas.lastKeyA && GameCanvas.anchorY == GameCanvas.lastKeyB) {
                clearState();
            }
        }
        else {
            Actor actor;
            if (GameCanvas.delay == 7 || GameCanvas.delay == 8) {
                // For kinds 7 and 8, stateTimer holds the index stored by setState, and the wait
                // also ends when getActor finds no actor.
                actor = getActor(GameCanvas.stateTimer);
                if (actor == null || actor.isIdle()) {
                    clearState();
                }
            }
        }
    }

    static final int getLastIndex() {
        // Index of the last entry in the open resource, or -1 when it has no entries.
        return GameCanvas.entryCount - 1;
    }

    /**
     * Opens a resource and reads its header: a two-byte entry count, a two-byte chunk count, then
     * one two-byte start per chunk, which is 4 + 2 × chunkCount bytes in all. It then loads the
     * offset table of chunk 0. Asking for the resource that is already open returns at once.
     */
    static final void openResource(final String label) throws Exception {
        if (GameCanvas.label != null && label.compareTo(GameCanvas.label) == 0) {
            return;
        }
        // Any previous stream is closed first, which also resets streamPos to 0 for the new header
        // reads.
        if (GameCanvas.resourceStream != null) {
            closeStream();
        }
        GameCanvas.label = label;
        GameCanvas.resourceStream = GameCanvas.label.getClass().getResourceAsStream(GameCanvas.label);
        GameCanvas.streamPos = 0;
        GameCanvas.entryCount = (short)readUnsignedShort();
        GameCanvas.chunkCount = (short)readUnsignedShort();
        GameCanvas.chunkStarts = new short[GameCanvas.chunkCount];
        for (int i = 0; i < GameCanvas.chunkCount; ++i) {
            GameCanvas.chunkStarts[i] = (short)readUnsignedShort();
        }
        GameCanvas.chunkIndex = 0;
        loadChunk();
    }

    /**
     * Reads the offset table of chunkIndex from the current stream position. With starts {0, 40}
     * and 70 entries, chunk 0 has 40 entries and reads 41 ints, and chunk 1 has 30 entries and
     * reads 31.
     */
    private static void loadChunk() throws Exception {
        int entries;
        if (GameCanvas.chunkIndex == GameCanvas.chunkCount - 1) {
            entries = GameCanvas.entryCount - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
        }
        else {
            entries = GameCanvas.chunkStarts[GameCanvas.chunkIndex + 1] - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
        }
        GameCanvas.intBuf = new int[entries + 1];
        for (int i = 0; i < entries + 1; ++i) {
            GameCanvas.intBuf[i] = readInt();
        }
    }

    static final void closeStream() throws Exception {
        if (GameCanvas.resourceStream != null) {
            GameCanvas.resourceStream.close();
            GameCanvas.resourceStream = null;
        }
        // The position goes back to 0 even with no stream open, so the next stream is counted from
        // its start.
        GameCanvas.streamPos = 0;
        System.gc();
    }

    /**
     * Moves the stream to an entry and returns its size in bytes. When the entry lies in a
     * different chunk, that chunk's stream is opened and its offset table loaded. If the chunk is
     * the same but the stream is closed, the stream is only reopened and the table already in
     * memory is kept.
     */
    static final int seekTo(final int entry) throws Exception {
        int chunkIndex;
        // Stops at the last chunk whose start is at or below the entry.
        for (chunkIndex = GameCanvas.chunkCount - 1; chunkIndex >= 0 && GameCanvas.chunkStarts[chunkIndex] > entry; --chunkIndex) {}
        if (GameCanvas.chunkIndex != chunkIndex) {
            GameCanvas.chunkIndex = chunkIndex;
            closeStream();
            if (GameCanvas.chunkIndex == 0) {
                GameCanvas.resourceStream = GameCanvas.label.getClass().getResourceAsStream(GameCanvas.label);
                // skip the header of the first chunk
                skipBytes(4 + (GameCanvas.chunkCount << 1));
            }
            else {
                GameCanvas.resourceStream = GameCanvas.label.getClass().getResourceAsStream(new StringBuffer().append(GameCanvas.label).append(".").append(GameCanvas.chunkIndex).toString());
            }
            loadChunk();
        }
        else if (GameCanvas.resourceStream == null) {
            if (GameCanvas.chunkIndex == 0) {
                GameCanvas.resourceStream = GameCanvas.label.getClass().getResourceAsStream(GameCanvas.label);
            }
            else {
                GameCanvas.resourceStream = GameCanvas.label.getClass().getResourceAsStream(new StringBuffer().append(GameCanvas.label).append(".").append(GameCanvas.chunkIndex).toString());
            }
        }
        // Offsets are absolute positions within the chunk's stream, and one byte at each offset is
        // read and discarded. Offsets 120 and 150 give a skip to 120, one byte dropped and a size
        // of 29.
        final int local = entry - GameCanvas.chunkStarts[GameCanvas.chunkIndex];
        final int offset = GameCanvas.intBuf[local];
        final int size = GameCanvas.intBuf[local + 1] - GameCanvas.intBuf[local] - 1;
        skipBytes(offset);
        readUnsignedByte();
        return size;
    }

    /**
     * Reads a whole entry into a new array, or returns null when the computed size is negative, as
     * happens when two offsets are equal.
     */
    static final byte[] readBytes(final int entry) throws Exception {
        int size;
        if ((size = seekTo(entry)) < 0) {
            return null;
        }
        final byte[] buffer;
        readFully(buffer = new byte[size], 0, buffer.length);
        return buffer;
    }

    /**
     * Takes an absolute position. Moving forward skips only the difference; for example, from 500
     * a target of 200 reopens the stream and skips 200 bytes.
     */
    static final void skipBytes(final int position) throws Exception {
        if (GameCanvas.streamPos == position) {
            return;
        }
        int count;
        if (GameCanvas.streamPos > position) {
            // cannot seek backwards, so reopen the stream and skip from the start
            closeStream();
            if (GameCanvas.chunkIndex == 0) {
                GameCanvas.resourceStream = GameCanvas.label.getClass().getResourceAsStream(GameCanvas.label);
            }
            else {
                GameCanvas.resourceStream = GameCanvas.label.getClass().getResourceAsStream(new StringBuffer().append(GameCanvas.label).append(".").append(GameCanvas.chunkIndex).toString());
            }
            count = position;
        }
        else {
            count = position - GameCanvas.streamPos;
        }
        skipInput(count);
    }

    /**
     * Discards bytes in blocks of 256: 600 is read as 256, 256 and 88.
     */
    static final void skipInput(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (GameCanvas.cacheFlags == null) {
            GameCanvas.cacheFlags = new byte[256];
        }
        while (count > 256) {
            readFully(GameCanvas.cacheFlags, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(GameCanvas.cacheFlags, 0, count);
        }
    }

    /**
     * Returns -1 at end of stream without advancing streamPos.
     */
    static final int readUnsignedByte() throws Exception {
        final int read;
        if ((read = GameCanvas.resourceStream.read()) >= 0) {
            ++GameCanvas.streamPos;
        }
        return read;
    }

    static final int readUnsignedShort() throws Exception {
        // Java evaluates the left operand first, so the first byte is the low one: 0x10 then 0x02
        // give 0x0210 (528). At end of stream each missing byte becomes 0xFF.
        return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8;
    }

    static final int readInt() throws Exception {
        // Reads four bytes, lowest first, in the same order as readUnsignedShort.
        return (readUnsignedByte() & 0xFF) | (readUnsignedByte() & 0xFF) << 8 | ((readUnsignedByte() & 0xFF) << 16 | (readUnsignedByte() & 0xFF) << 24);
    }

    /**
     * Repeats reads until length bytes have arrived, then advances streamPos by the full length at
     * once.
     */
    static final int readFully(final byte[] buffer, final int offset, final int length) throws Exception {
        int position = offset;
        int remaining = length;
        int count = 0;
        while (remaining > 0) {
            final int read = GameCanvas.resourceStream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
        }
        GameCanvas.streamPos += length;
        return length;
    }

    /**
     * Returns the tile at a cell of the current layer. A column out of range or a negative row
     * gives -1. Rows at or past the height give -1 up to 48 rows below it and 0 further down; with
     * a height of 20, rows 20 to 68 give -1 and row 69 gives 0.
     */
    public static final int getTileAt(final int column, final int row) {
        if (column < 0 || column >= GameCanvas.animTimer) {
            return -1;
        }
        if (row < 0) {
            return -1;
        }
        if (row >= GameCanvas.fxX) {
            if (row - GameCanvas.fxX > 48) {
                return 0;
            }
            return -1;
        }
        else {
            int tile;
            // a layer whose empty marker is 255 stores its tiles as bytes
            if (GameCanvas.colData[lastIndex()][6] == 255) {
                tile = (GameCanvas.indexedTiles[lastIndex()][column + row * GameCanvas.animTimer] & 0xFF);
            }
            else {
                tile = (GameCanvas.rowData[lastIndex()][column + row * GameCanvas.animTimer] & 0xFFFF);
            }
            return tile;
        }
    }

    /**
     * Classifies a tile: -1 for the empty marker or an out-of-range cell, Actor.tileProperty(tile,
     * 0) for odd tiles other than 255, and tile >> 1 otherwise, so tile 10 gives 5 and tile 255
     * gives 127.
     */
    public static final int getTileType(final int column, final int row) {
        final int tileAt = getTileAt(column, row);
        int type = 0;
        if (tileAt == (GameCanvas.colData[lastIndex()][6] & 0xFFFF) || tileAt == -1) {
            type = -1;
        }
        else if ((tileAt & 0x1) != 0x0 && tileAt != 255) {
            type = Actor.tileProperty(tileAt, 0);
        }
        else {
            type = (tileAt >> 1 & 0xFFFF);
        }
        return type;
    }

    /**
     * Starts at column scrollX() / 16 and passes every odd tile other than 255 among the next 30
     * cells of the row to Actor.applyEffect with value; scrollX() of 100 scans cells 6 to 35.
     */
    public static final void applyTileEffect(final int row, final int value) {
        final int startColumn = scrollX() / 16;
        final int start = startColumn + row * GameCanvas.animTimer;
        final int end = start + 30;
        int count = 0;
        for (int index = start; index < end; ++index) {
            final int tile = (GameCanvas.colData[lastIndex()][6] == 255) ? (GameCanvas.indexedTiles[lastIndex()][index] & 0xFF) : (GameCanvas.rowData[lastIndex()][index] & 0xFFFF);
            if ((tile & 0x1) != 0x0 && tile != 255) {
                Actor.applyEffect((GameCanvas.colData[lastIndex()][6] == 255) ? (GameCanvas.indexedTiles[lastIndex()][index] & 0xFF) : (GameCanvas.rowData[lastIndex()][index] & 0xFFFF), value);
            }
        }
    }

    /**
     * Checks cells from up to but not including to on one row, swapping the ends when they are
     * reversed; 3 to 7 checks columns 3 to 6. Odd tiles other than 255 must have the bit for
     * tileProperty(tile, 2) set in the fixed mask 0xF18, whatever lenient says. When lenient is
     * false, empty-marker tiles fail, and other tiles need bit tile >> 1 set in mask, so tile 6
     * needs bit 3.
     */
    public static final boolean isAreaClear(final int from, final int to, final int row, final int mask, final boolean lenient) {
        if (to < from) {
            return isAreaClear(to, from, row, mask, lenient);
        }
        final int start = from + row * GameCanvas.animTimer;
        final int end = start + (to - from);
        for (int index = start; index < end; ++index) {
            final int tile = (GameCanvas.colData[lastIndex()][6] == 255) ? (GameCanvas.indexedTiles[lastIndex()][index] & 0xFF) : (GameCanvas.rowData[lastIndex()][index] & 0xFFFF);
            if (tile == (GameCanvas.colData[lastIndex()][6] & 0xFFFF) && !lenient) {
                return false;
            }
            if ((tile & 0x1) != 0x0 && tile != 255) {
                if ((0xF18 & 1 << Actor.tileProperty(tile, 2)) == 0x0) {
                    return false;
                }
            }
            else if ((mask & 1 << (tile >> 1 & 0xFFFF)) == 0x0 && !lenient) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a tile and ignores cells off the map; the value is cut to a byte or a short depending
     * on the layer's storage.
     */
    public static final void setTile(final int column, final int row, final int value) {
        if (column < 0 || row < 0 || column >= GameCanvas.animTimer || row >= GameCanvas.fxX) {
            return;
        }
        final int index = column + row * GameCanvas.animTimer;
        if (GameCanvas.colData[lastIndex()][6] == 255) {
            GameCanvas.indexedTiles[lastIndex()][index] = (byte)value;
        }
        else {
            GameCanvas.rowData[lastIndex()][index] = (short)value;
        }
    }

    /**
     * A store counts as valid only when record 1 exists and is exactly 856 bytes; any other size
     * is treated as missing.
     */
    private static boolean hasValidRecord(final RecordStore recordStore) throws Exception {
        if (recordStore.getNumRecords() > 0 && recordStore.getRecordSize(1) == 856) {
            return true;
        }
        return false;
    }

    /**
     * Creates the store if needed, adds the record when no valid one exists and otherwise
     * overwrites record 1. Exceptions are caught, so a failed save goes unreported.
     */
    public static final void saveRecord() {
        try {
            final RecordStore open;
            if (!hasValidRecord(open = RecordStore.openRecordStore("PopCla", true))) {
                open.addRecord(GameCanvas.flags3, 0, 856);
            }
            else {
                open.setRecord(1, GameCanvas.flags3, 0, 856);
            }
            open.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {}
    }

    /**
     * Loads the save into a new 856-byte array and then applies it with loadSettings.
     */
    public static final void loadRecord() {
        try {
            final RecordStore open;
            if (hasValidRecord(open = RecordStore.openRecordStore("PopCla", true))) {
                GameCanvas.flags3 = new byte[856];
                open.getRecord(1, GameCanvas.flags3, 0);
                open.closeRecordStore();
                System.gc();
            }
            else {
                // drop a record of the wrong size, then write and reload fresh defaults
                if (open.getNumRecords() > 0) {
                    open.getRecordSize(1);
                    open.closeRecordStore();
                    RecordStore.deleteRecordStore("PopCla");
                }
                System.gc();
                // Defaults are written and, once stored, read back through a second loadRecord
                // call, which runs loadSettings itself; the return keeps it from running twice.
                initSaveData(true);
                saveRecord();
                if (hasValidRecord(RecordStore.openRecordStore("PopCla", true))) {
                    loadRecord();
                    return;
                }
            }
        }
        catch (Exception ex) {}
        // Also reached after an exception, in which case flags3 keeps whatever it already held.
        loadSettings();
    }

    static {
        GameCanvas.scratch = new int[8];
        GameCanvas.eventArgs = new int[64];
        GameCanvas.animPhase2 = 0;
        GameCanvas.volume2 = 128;
        GameCanvas.hasSession = false;
        GameCanvas.animFrames = null;
        GameCanvas.animSequences = null;
        GameCanvas.fadeLevel2 = 0;
        GameCanvas.screenWidth = 480;
        GameCanvas.screenHeight = 402;
        GameCanvas.entrySizes = new int[] { 0, 3, 4 };
        GameCanvas.bonusState = -1;
        GameCanvas.itemCodes = new short[20];
        GameCanvas.firstRun = true;
        GameCanvas.comboCount = 0;
        GameCanvas.bankFlags = new int[] { 48, 48, 0, 48, 48, 48, 48, 0, 0, 0, 0, 48, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 0, 0, 0, 0, 0, 48, 48, 0 };
        GameCanvas.focusIndex = -1;
        GameCanvas.pendingTrack = -1;
        GameCanvas.hidePanel = false;
        // Starts with no wait pending, matching the value that isActive tests.
        GameCanvas.delay = 10;
        GameCanvas.cacheFlags = new byte[256];
        // Each preset row holds five ints for setPanel; script op 108 selects the row by index.
        presetTable = new int[][] { { 0, 0, 240, 300, 0 }, { 0, 16, 240, 33, 0 }, { 0, 234, 240, 50, 0 }, { 0, 49, 240, 2, 16766976 }, { 0, 232, 240, 2, 16766976 } };
    }
}
