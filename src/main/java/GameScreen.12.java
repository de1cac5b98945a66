/*
 * Keeps the game's persistent and per-frame support state in static fields that every caller
 * shares. An 856-byte save buffer holds the settings, an unlock mask and four slots of per-level
 * records. The Canvas key callbacks fill the key masks, endInputFrame resets them once per frame,
 * and cheat-sequence matching runs on them. MMAPI Players are managed with priorities and deferred
 * playback. saveData must exist (from resetSaveData or a loaded record) before any accessor runs,
 * and initPlayers must size the player array before preloadSounds or playSound touch it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameScreen extends Canvas implements Runnable {

    private static Sprite activeMenu;
    private static Sprite borderSprite;
    private static Sprite bubbleSprite;
    private static Sprite overlaySprite;

    static GloftPOPC midlet;
    private static int[] bankValues = new int[8];
    static boolean editMode, vibrationEnabled;
    /**
     * Per-play counters; updateBestScores reads index 2 as a star count, 4 as a time and 5 as a
     * value where a lower number beats the saved one.
     */
    static int[] stats = new int[14];
    static int frameTick;
    public static int currentLevel;
    public static int gameMode2;
    private static Graphics bufferGraphics;
    private static byte[][] tileData;
    static boolean dirty = false;
    private static int fadeCount;
    private static int frameIndex;
    private static int blinkTimer;
    private static int iconIndex;
    private static Dialog menuPanel;
    static int volume = 128;
    static int cursor = 0;
    static boolean dirty2 = false;
    static int frameCounter2 = 0;
    private static int[][] entityBounds = null;
    private static int animTimer;
    private static int lastClicked = -1;
    private static int bonusCounter;
    private static int lives;
    private static int coins;
    private static int colorValue;
    private static int[] buttonY = {120, 132, 120, 132};
    private static int[] cellIndex2;
    private static short[] glyphX;
    private static short[] glyphY;
    private static short[] cellAnim;
    static int cellWidth = 480;
    static int maxY = 397;
    static byte gameMode = 0;
    static byte[] mapData;
    static boolean fireHeld;
    static boolean assetsLoaded;
    static long frameCounter;
    static int drawPhase;
    static int focusIndex = -1;
    static int animTick;
    static int animPeriod;
    static boolean active;
    private static int[] keyHistoryA = new int[8];
    private static int[] keyHistoryB = new int[8];
    private static int[] keyHistoryC = new int[8];

    static int currentState = -1;
    private static short[] cellTypes;
    static int stateParam;
    private static int cheatPosition = 0;
    private static int cheatLength = 0;
    private static int[] angleTable = new int[2];
    private static boolean inGame = false;
    static byte[] keyTable = new byte[32];
    private static short[] fontExtra;
    /**
     * Save record laid out as: bytes 1–4 settings, 6–9 the unlock mask, 10–853 four 211-byte
     * slots, 854 the current slot and 855 one flag bit per slot number.
     */
    static byte[] saveData;
    /**
     * State of randomBelow; every call with a nonzero limit advances it.
     */
    private static int randomSeed;
    /**
     * Values of frameCounter at the last key press and release; equal values mean a key went down
     * and up within one frame.
     */
    public static long pressTime = -1L;
    public static long releaseTime = -1L;
    /**
     * Keys whose press arrived since the last endInputFrame; cleared there each frame, so
     * isKeyDown reports new presses only.
     */
    private static int keysDown;
    /**
     * Keys currently held: set on press, cleared on release, and never cleared by endInputFrame.
     */
    private static int keysHeldMask;
    /**
     * Both callbacks and endInputFrame keep this equal to keysHeldMask; isKeyPressed reads it as
     * "currently held".
     */
    private static int keysPressedMask;
    /**
     * Grows by one on each frame where any key is held; see endInputFrame.
     */
    private static int pressStreak;
    /**
     * Keys released since the last endInputFrame.
     */
    private static int keysReleasedMask;
    /**
     * Frames since the last new key press, counting that frame as 1.
     */
    private static int holdFrames;
    /**
     * Each row is a key sequence written as keyCodeToMask masks; the first row is keys 9, 7, 1, 3.
     * Completing row i sets bit i of cheatMatched.
     */
    private static int[][] cheatSequences = {{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}};
    static int cheatMatched;
    /**
     * Progress through the row at cheatIndex; cheatIndex -1 means no sequence is in progress.
     */
    private static int cheatStep = 0;
    private static int cheatIndex = -1;
    /**
     * Parallel to mimeTypes: a resource whose first byte equals entry i is played with MIME type
     * i.
     */
    static byte[] soundTypeCodes = {77, 82, 35, 73};
    static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
    static boolean soundEnabled;
    static int pendingLevel;
    // Each entry packs: bits 13+ = group mask, bits 8-11 = priority, bit 12 = one-shot flag, bits 0-7 = player index
    private static int[] soundTable = {268428041, 268428042, 268427538, 268427537, 268427795, 268427540, 268427541, 268427532, 268427533, 536862727, 268427275, 268427280, 268427267, 268427264, 268427279, 536870917, 268427522, 268427521, 268427268, 268427272, 268428046, -1, -1};
    /**
     * Player index of the last looping sound requested; stopPlayer(-1) clears it.
     */
    static int loopingSound = -1;
    private static Player[] players;
    /**
     * Player index now used for playback, or -1; currentSound and currentPriority describe the
     * sound started on it.
     */
    static int currentPlayer = -1;
    static int currentSound = -1;
    static int currentPriority;
    /**
     * Sound id held back by playSound while assetsLoaded is set, or by pauseSoundPlayback, until
     * flushDeferredSound.
     */
    private static int queuedSound = -1;
    /**
     * Shared output of measureFrame and measureSprite as x, y, width, height; each call overwrites
     * it.
     */
    static int[] rectBuffer = new int[4];

    static final short[] levelCostTable;
    static short[] levelData;
    static short[] moveTable;
    static final byte[] baseData;

    /**
     * Writes the four settings into bytes 1–4, then persists the whole buffer through saveRecord.
     * frameTick is stored as one signed byte, so only values -128..127 survive loadSettings.
     */
    public static final void saveSettings() {
        saveData[1] = (byte) (soundEnabled ? 1 : 0);
        saveData[2] = (byte) (editMode ? 1 : 0);
        saveData[3] = (byte) (vibrationEnabled ? 1 : 0);
        saveData[4] = (byte) frameTick;
        saveRecord();
    }

    /**
     * Reverse of saveSettings, reading the current buffer without reloading it; any nonzero byte
     * counts as true.
     */
    public static final void loadSettings() {
        soundEnabled = saveData[1] != 0;
        editMode = saveData[2] != 0;
        vibrationEnabled = saveData[3] != 0;
        frameTick = saveData[4];
    }

    /**
     * Builds a fresh buffer with edit mode and vibration on, current slot 1, every slot flag
     * cleared, slot counts at -1, and level 0 of slot 1 unlocked. With keepFlag true the sound
     * byte stays 0; otherwise it takes the current soundEnabled. Nothing is persisted here.
     */
    public static final void resetSaveData(boolean keepFlag) {
        saveData = new byte[856];

        for (int i = 0; i < saveData.length; i++)
            saveData[i] = 0;

        if (!keepFlag)
            saveData[1] = (byte) (soundEnabled ? 1 : 0);

        saveData[2] = 1;
        saveData[3] = 1;
        saveData[854] = 1;

        for (int level = 1; level <= 4; level++)
            clearLevelSlot(level);

        for (int i = 0; i <= 0; i++)
            unlockLevel(i, 1);

    }

    /**
     * Marks a slot as not finished by clearing its bit in byte 855, and sets its count byte to -1.
     */
    public static final void clearLevelSlot(int slot) {
        clearFlagBit(slot);
        setSlotCount(-1, slot);
    }

    // Each slot occupies 211 bytes starting at offset 10
    public static final void initLevelSlot(int level) {
        int start;
        int end = (start = 10 + (level - 1) * 211 + 0) + 211;
        for (int i = start; i < end; i++)
            saveData[i] = 0;


        clearLevelSlot(level);
        for (int i = 0; i <= 0; i++)
            unlockLevel(i, level);

        for (int i = 1; i < 15; i++)
            lockLevel(i, level);

    }

    /**
     * Merges the finished play of currentLevel into the slot numbered gameMode2 and persists it.
     * Stars, the total from getTotalScore and the time keep the larger value. The score field
     * keeps the smaller one, with 0 treated as no record yet, so a saved 90 is replaced by 75 but
     * not by 120.
     */
    public static final void updateBestScores() {
        int stars;
        if ((stars = stats[2]) > getLevelStars(currentLevel, gameMode2))
            setLevelStars(currentLevel, gameMode2, stars);

        int score;
        if ((score = getTotalScore()) > getLevelBonus(currentLevel, gameMode2))
            setLevelBonus(currentLevel, gameMode2, score);

        int savedScore;
        if ((savedScore = getLevelScore(currentLevel, gameMode2)) == 0 || stats[5] < savedScore)
            setLevelScore(currentLevel, gameMode2, stats[5]);

        int time;
        if ((time = stats[4]) > getLevelTime(currentLevel, gameMode2))
            setLevelTime(currentLevel, gameMode2, time);

        saveRecord();
    }

    // Per-level records are 13 bytes each, starting 16 bytes into the slot
    public static final int sumLevelStars(int levelCount, int slot) {
        // Adds byte 0 of each of the first levelCount records to a sum that starts at 3; two
        // levels with 2 and 1 stars give 6.
        int offset = 10 + (slot - 1) * 211 + 16 + 0 + 0;
        int sum = 3;

        for (int i = 0; i < levelCount; i++) {
            sum += saveData[offset];
            offset += 13;
        }

        return sum;
    }

    /**
     * Record byte 0; for level 2 of slot 1 that is offset 10 + 16 + 26 = 52.
     */
    public static final int getLevelStars(int levelIndex, int slot) {
        return saveData[10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 0];
    }

    public static final void setLevelStars(int levelIndex, int slot, int stars) {
        saveData[10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 0] = (byte) stars;
    }

    /**
     * Sums the four-byte field at record offset 1 over the first levelCount levels.
     */
    public static final int sumLevelScores(int levelCount, int slot) {
        int offset = 10 + (slot - 1) * 211 + 16 + 0 + 1;
        int sum = 0;

        for (int i = 0; i < levelCount; i++) {
            sum += readInt(offset);
            offset += 13;
        }

        return sum;
    }

    /**
     * Record bytes 1–4, read big-endian.
     */
    public static final int getLevelScore(int levelIndex, int slot) {
        return readInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 1);
    }

    public static final void setLevelScore(int levelIndex, int slot, int score) {
        writeInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 1, score);
    }

    /**
     * Always sums the field at record offset 5 over all 15 records, however many are unlocked.
     */
    public static final int sumLevelBonus(int slot) {
        int offset = 10 + (slot - 1) * 211 + 16 + 0 + 5;
        int sum = 0;

        for (int i = 0; i < 15; i++) {
            sum += readInt(offset);
            offset += 13;
        }

        return sum;
    }

    public static final int getLevelBonus(int levelIndex, int slot) {
        return readInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 5);
    }

    public static final void setLevelBonus(int levelIndex, int slot, int bonus) {
        writeInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 5, bonus);
    }

    /**
     * Record bytes 9–12, the last field of the 13-byte record.
     */
    public static final int getLevelTime(int levelIndex, int slot) {
        return readInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 9);
    }

    public static final void setLevelTime(int levelIndex, int slot, int time) {
        writeInt(10 + (slot - 1) * 211 + 16 + levelIndex * 13 + 9, time);
    }

    /**
     * Slot bytes 0–14 hold one unlock byte per level; only bit 0 is tested, so any odd value
     * counts as unlocked.
     */
    public static final boolean isLevelUnlocked(int levelIndex, int slot) {
        if ((saveData[10 + (slot - 1) * 211 + 0 + levelIndex] & 1) != 0)
            return true;

        return false;
    }

    public static final void lockLevel(int levelIndex, int slot) {
        saveData[10 + (slot - 1) * 211 + 0 + levelIndex] = 0;
    }

    public static final void unlockLevel(int levelIndex, int slot) {
        saveData[10 + (slot - 1) * 211 + 0 + levelIndex] = 1;
    }

    /**
     * A set slot flag gives 100; otherwise the highest unlocked index is taken over 14 and
     * truncated, so index 7 gives 50 and index 13 gives 92.
     */
    public static final int getCompletionPercent(int slot) {
        if (isFlagSet(slot))
            return 100;

        int unused = 0;
        return 100 * getHighestLevel(slot) / 14;
    }

    /**
     * Scans downward from 13, so the unlock byte of level 14 never counts; returns -1 when no
     * level from 0 to 13 is unlocked.
     */
    public static final int getHighestLevel(int slot) {
        for (int i = 13; i >= 0; i--) {
            if (isLevelUnlocked(i, slot))
                return i;
        }

        return -1;
    }

    /**
     * Byte 855 keeps one flag per slot, indexed by slot number 1–4 in the callers shown.
     */
    public static final void setFlagBit(int bit) {
        saveData[855] |= 1 << bit;
    }

    public static final void clearFlagBit(int bit) {
        saveData[855] &= ~(1 << bit);
    }

    public static final boolean isFlagSet(int bit) {
        if ((saveData[855] & 1 << bit) != 0)
            return true;

        return false;
    }

    /**
     * Byte 854 holds the selected slot number; resetSaveData starts it at 1.
     */
    public static final void setCurrentSlot(int slot) {
        saveData[854] = (byte) slot;
    }

    public static final int getCurrentSlot() {
        return saveData[854];
    }

    /**
     * Slot byte 15, read as a signed byte so the -1 from clearLevelSlot survives.
     */
    public static final int getSlotCount(int slot) {
        return saveData[10 + (slot - 1) * 211 + 15];
    }

    /**
     * Values of 15 and above are stored as 14; negative values pass through unchanged.
     */
    public static final void setSlotCount(int count, int slot) {
        if (count >= 15)
            count = 14;

        saveData[10 + (slot - 1) * 211 + 15] = (byte) count;
    }

    /**
     * Four-byte mask at bytes 6–9, separate from the slots.
     */
    public static final int getUnlockMask() {
        return readInt(6);
    }

    /**
     * startScreen runs and the record is persisted only the first time a bit is set; calls for a
     * bit that is already set do nothing.
     */
    public static final void unlockBit(int bit) {
        int mask;
        if (((mask = getUnlockMask()) & 1 << bit) == 0) {
            startScreen(bit, 96, 3);
            writeInt(6, mask | 1 << bit);
            saveRecord();
        }
    }

    // Big-endian 32-bit value stored in the save buffer
    public static final int readInt(int offset) {
        // Each byte is masked with 0xff so its sign does not spread into the higher bits.
        return (saveData[offset] & 0xff) << 24 | (saveData[offset + 1] & 0xff) << 16 | (saveData[offset + 2] & 0xff) << 8 | saveData[offset + 3] & 0xff;
    }

    public static final void writeInt(int offset, int value) {
        // Masking isolates the top byte before the shift, and the byte cast keeps only the low 8
        // bits, so sign extension from the arithmetic shift does not matter.
        saveData[offset] = (byte) ((value & ~0xffffff) >> 24);
        saveData[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        saveData[offset + 2] = (byte) ((value & 0xff00) >> 8);
        saveData[offset + 3] = (byte) (value & 0xff);
    }

    // Integer square root, bit by bit
    static final int isqrt(int n) {
        // Starts at 2^28, the highest even power of two below 2^31, and moves two bits lower each
        // round. For n = 10 the rounds for 4 and 1 both succeed and the result is 3. A negative n
        // gives 0.
        int result = 0;

        for (int bit = 268435456; bit != 0; bit >>= 2) {
            int candidate = result + bit;
            result >>= 1;

            if (candidate <= n) {
                n -= candidate;
                result += bit;
            }
        }

        return result;
    }

    /**
     * Folds any angle into 0–90 before the table lookup: 270 becomes -sin(90), 135 becomes
     * sin(45), and -30 becomes sin(330), then -sin(30). Each call removes only one 360, so a large
     * angle recurses once per turn.
     */
    static final int sinDegrees(int deg) {
        if (deg >= 360)
            return sinDegrees(deg - 360);

        if (deg < 0)
            return sinDegrees(deg + 360);

        if (deg > 180)
            return -sinDegrees(deg - 180);

        if (deg > 90)
            return sinDegrees(180 - deg);

        return sineTable[deg];
    }

    /**
     * cos(x) = sin(x + 90), so it uses the same table and scale as sinDegrees.
     */
    static final int cosDegrees(int deg) {
        return sinDegrees(deg + 90);
    }

    // Linear congruential generator
    public static final int randomBelow(int limit) {
        {
            // A zero limit returns 0 without advancing the seed.
            if (limit == 0)
                return limit;

            randomSeed = (randomSeed * 59051 + 177149) % 14348907;

            limit = randomSeed % limit;

            // Java's % keeps the dividend's sign, so a negative seed can give a negative
            // remainder; negating it returns a value from 0 to |limit| - 1.
            if (limit < 0)
                limit = -limit;
        }

        return limit;
    }


    /**
     * Maps a key code to one bit of the input masks. Canvas digit codes 48–57 give bits 0–9, pound
     * (35) gives 1024 and star (42) gives 2048. Negative codes are made positive first, so -1..-7
     * share masks with 1..7; unknown codes give 0 and are ignored.
     */
    private static int keyCodeToMask(int keyCode) {
        if (keyCode < 0)
            keyCode = -keyCode;

        switch (keyCode) {
            case 1:
                return 16384;

            case 2:
                return 32768;

            case 3:
                return 4096;

            case 4:
                return 8192;

            case 5:
                return 65536;

            case 6:
                return 262144;

            case 7:
                return 131072;

            case 35:
                return 1024;

            case 42:
                return 2048;

            case 48:
                return 1;

            case 49:
                return 2;

            case 50:
                return 4;

            case 51:
                return 8;

            case 52:
                return 16;

            case 53:
                return 32;

            case 54:
                return 64;

            case 55:
                return 128;

            case 56:
                return 256;

            case 57:
                return 512;
        }

        return 0;
    }


    /**
     * Acts only on frames where a new key went down. With no sequence in progress it picks the
     * first row that starts with that key; otherwise the new key must be the next entry or
     * progress is dropped. A press that breaks a sequence does not start a new one, and frames
     * without a new press never reset progress.
     */
    private static void updateCheatSequence() {
        if (anyKeyDown()) {
            if (cheatIndex == -1) {
                for (int i = 0; i < cheatSequences.length; i++) {
                    if (isKeyDown(cheatSequences[i][0])) {
                        cheatIndex = i;
                        cheatStep++;
                        return;
                    }
                }
            } else {
                if (!isKeyDown(cheatSequences[cheatIndex][cheatStep])) {
                    cheatStep = 0;
                    cheatIndex = -1;
                    return;
                }

                cheatStep++;
                if (cheatSequences[cheatIndex].length == cheatStep)
                    completeCheat();
            }
        }
    }

    /**
     * Records row cheatIndex as matched in cheatMatched and resets progress, so the same row can
     * be entered again.
     */
    private static void completeCheat() {
        cheatMatched |= 1 << cheatIndex;
        cheatStep = 0;
        cheatIndex = -1;
    }

    /**
     * Must run once per frame, after game logic has read the masks. holdFrames becomes 1 on a
     * frame with a new press and grows by one each frame after that. Clearing keysDown and
     * keysReleasedMask makes them one-frame edges.
     */
    public static final void endInputFrame() {
        if (keysDown != 0)
            holdFrames = 0;

        holdFrames++;

        if (keysPressedMask != keysHeldMask)
            pressStreak = -1;

        if (keysPressedMask != 0)
            pressStreak++;

        keysPressedMask = keysHeldMask;
        keysReleasedMask = 0;
        keysDown = 0;
    }

    /**
     * Adds the key to the new-press, held and pressed masks and stamps the frame of the press.
     */
    protected final void keyPressed(int keyCode) {
        keysDown |= keyCodeToMask(keyCode);

        keysPressedMask |= keysDown;
        keysHeldMask |= keysDown;

        pressTime = frameCounter;
    }

    /**
     * Removes the key from every mask.
     */
    protected final void keyReleased(int keyCode) {
        releaseTime = frameCounter;

        keysReleasedMask |= keyCodeToMask(keyCode);
        keysHeldMask &= ~keysReleasedMask;
        keysPressedMask &= ~keysReleasedMask;
        keysDown &= ~keysReleasedMask;

        // Keep a press that was released within the same frame
        if (releaseTime == pressTime) {
            keysDown |= keyCodeToMask(keyCode);
        }
    }

    /**
     * True while the key is held, from its press until its release.
     */
    public static final boolean isKeyPressed(int key) {
        if ((keysPressedMask & key) != 0)
            return true;

        return false;
    }

    /**
     * True only from the key's press until the next endInputFrame.
     */
    public static final boolean isKeyDown(int key) {
        if ((keysDown & key) != 0)
            return true;

        return false;
    }

    /**
     * True only from the key's release until the next endInputFrame.
     */
    public static final boolean isKeyReleased(int key) {
        if ((keysReleasedMask & key) != 0)
            return true;

        return false;
    }

    public static final boolean anyKeyDown() {
        if (keysDown != 0)
            return true;

        return false;
    }

    /**
     * Drops all held and edge state, so nothing held before the call is reported again until it is
     * pressed anew.
     */
    public static final void clearInput() {
        keysReleasedMask = 0;
        keysDown = 0;
        keysPressedMask = 0;
        keysHeldMask = 0;
    }

    /**
     * Searches soundTypeCodes linearly for the resource's leading byte; the matching position
     * selects the MIME type, and no match yields an empty string.
     */
    static final String mimeTypeFor(byte type) throws Exception {
        int index;

        for (index = 0; index < soundTypeCodes.length && soundTypeCodes[index] != type; index++) {
        }

        if (index < soundTypeCodes.length)
            return mimeTypes[index];

        return "";
    }

    static final int bitMask(int bit) {
        return 1 << bit;
    }

    /**
     * Must run before preloadSounds or playSound. It sizes the player array, which bits 0–7 of
     * soundTable entries index, and also records the count in pendingLevel.
     */
    static final void initPlayers(int count) throws Exception {
        pendingLevel = count;
        players = new Player[pendingLevel];
    }

    /**
     * Clears loopingSound first. For every table entry whose group bits share a bit with mask, it
     * reads that sound's bytes by player index from resource /22, then creates and realizes a
     * Player. Any exception stops the loop, so later entries stay unloaded.
     */
    static final void preloadSounds(int mask) {
        loopingSound = -1;

        try {
            {
                loadResource("/22");

                for (int i = 0; i < soundTable.length; i++) {
                    int type;
                    int index;

                    if (soundTable[i] != -1 && ((type = soundTable[i] >> 13 & 0x7ffff) & mask) != 0 && (index = soundTable[i] >> 0 & 0xff) < 255) {
                        {
                            byte[] bytes = readBytes(index);
                            players[index] = Manager.createPlayer(new ByteArrayInputStream(bytes), mimeTypeFor(bytes[0]));
                            players[index].realize();
                        }
                    }
                }
                closeStream();
                System.gc();
                return;
            }
        } catch (Exception e) {
            Exception error = e;

            e.printStackTrace();
        }
    }

    static final void playSound(int soundId) {
        // Id 21 is played as id 15, so the two share one sound and its deferral in
        // pauseSoundPlayback.
        if (soundId == 21)
            soundId = 15;


        if (soundId >= 0 && soundId < soundTable.length) {
            if (soundTable[soundId] == -1)
                return;


            // While assetsLoaded is set nothing plays; the id is kept for flushDeferredSound
            // instead.
            if (assetsLoaded) {
                currentSound = soundId;
                queuedSound = currentSound;
                return;
            }

            // Setting bit 12 gives loopFlag 0, which makes the sound loop without end and records
            // it in loopingSound. Bits 8–11 are the priority, where a smaller number is stronger.
            int loopFlag = (soundTable[soundId] & 0x1000) != 0 ? 0 : 1;
            int priority = soundTable[soundId] >> 8 & 0xf;
            int index = soundTable[soundId] >> 0 & 0xff;

            try {
                if (index >= 255)
                    return;


                if (loopFlag == 0)
                    loopingSound = index;


                // The looping choice is recorded above even when sound is off, before this return.
                if (!soundEnabled)
                    return;


                int busy = 0;

                if (players[index] == null)
                    return;


                // 400 is Player.STARTED
                if (currentPlayer != -1 && players[currentPlayer].getState() == 400)
                    busy = 1;


                // Starts the sound if nothing is playing, or replaces a different sound when the
                // new priority number is not larger. With priority 5 playing, a priority 3 or 5
                // request replaces it and a priority 7 request is dropped. A repeat request for
                // the sound already playing is dropped.
                if (busy == 0 || priority <= currentPriority && currentSound != soundId) {
                    // A real index is passed here rather than -1, so loopingSound is kept.
                    stopPlayer(currentPlayer);
                    currentPlayer = index;
                    currentSound = soundId;
                    currentPriority = priority;

                    if (loopFlag == 0)
                        players[index].setLoopCount(-1);


                    players[index].start();
                    return;
                }


                return;
            } catch (Exception e) {
                Exception error = e;

                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * Stops whatever is playing, then closes and forgets the players of every entry whose group
     * bits share a bit with mask, so preloadSounds with the same mask can rebuild them.
     */
    static final void releaseSoundsMatching(int mask) {
        stopCurrentSound();


        for (int i = 0; i < soundTable.length; i++) {
            if (soundTable[i] != -1) {
                int type = soundTable[i] >> 13 & 0x7ffff;
                int index = soundTable[i] >> 0 & 0xff;

                if ((type & mask) != 0) {
                    if (loopingSound == i)
                        loopingSound = -1;


                    try {
                        if (index < 255) {
                            if (players[index] != null)
                                players[index].close();

                            players[index] = null;
                        }
                    } catch (Exception e) {
                        Exception error = e;

                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Plays only when assetsLoaded is clear; otherwise playSound queues the id again and the next
     * line drops it.
     */
    static final void flushDeferredSound() {
        if (queuedSound != -1) {
            playSound(queuedSound);
        }


        queuedSound = -1;
    }

    /**
     * Only sound 15 (and 21, which maps to it) is kept for resuming through flushDeferredSound;
     * any other queued id is discarded before playback stops.
     */
    static final void pauseSoundPlayback() {
        if (currentSound == 15) {
            queuedSound = currentSound;
        } else {
            queuedSound = -1;
        }


        stopPlayer(-1);
    }

    static final void stopCurrentSound() {
        stopPlayer(-1);
    }

    /**
     * Stops the current player whatever index is passed; the argument only decides whether
     * loopingSound is cleared, which -1 does. Once a player exists, currentPlayer becomes -1 even
     * if that player was not running.
     */
    static final void stopPlayer(int index) {
        if (index == -1)
            loopingSound = -1;


        try {
            if (currentPlayer == -1 || players == null || players[currentPlayer] == null)
                return;

            if (players[currentPlayer].getState() == 400)
                players[currentPlayer].stop();

            currentPlayer = -1;
            return;

        } catch (Exception e) {
            Exception error = e;

            e.printStackTrace();
        }
    }

    /**
     * Writes x, y, width and height into rectBuffer, turning the corner pairs from the frame calls
     * into sizes. A negative frame measures the union of all frames, or of all sprite frames when
     * anim is -1. The union starts at the origin, so frames (-5,-10)-(5,0) and (2,3)-(8,6) give
     * -5, -10, 13, 16.
     */
    static final void measureFrame(Sprite sprite, int anim, int frame) {
        if (frame >= 0) {
            if (anim < 0) {
                sprite.getFrameRect(rectBuffer, frame, 0, 0, 0, 0, 0);
            } else {
                sprite.getAnimFrameRect(rectBuffer, anim, frame, 0, 0, 0, 0, 0);
            }

            rectBuffer[2] -= rectBuffer[0];
            rectBuffer[3] -= rectBuffer[1];
            return;
        }


        int count = anim == -1 ? sprite.frames.length : sprite.getAnimFrameCount(anim);
        int minX = 0;
        int minY = 0;
        int maxRight = 0;
        int maxBottom = 0;

        for (int i = 0; i < count; i++) {
            if (anim == -1) {
                sprite.getFrameRect(rectBuffer, i, 0, 0, 0, 0, 0);
            } else {
                sprite.getAnimFrameRect(rectBuffer, anim, i, 0, 0, 0, 0, 0);
            }


            if (minX > rectBuffer[0])
                minX = rectBuffer[0];


            if (minY > rectBuffer[1])
                minY = rectBuffer[1];


            if (maxRight < rectBuffer[2])
                maxRight = rectBuffer[2];


            if (maxBottom < rectBuffer[3])
                maxBottom = rectBuffer[3];

        }


        rectBuffer[0] = minX;
        rectBuffer[1] = minY;
        rectBuffer[2] = maxRight - minX;
        rectBuffer[3] = maxBottom - minY;
    }

    /**
     * Unlike measureFrame, takes the widest and the tallest frame separately, which may be
     * different frames, and always reports the origin as 0, 0.
     */
    static final void measureSprite(Sprite sprite, int anim) {
        int count = anim == -1 ? sprite.frames.length : sprite.getAnimFrameCount(anim);
        int maxWidth = 0;
        int maxHeight = 0;

        for (int frame = 0; frame < count; frame++) {
            if (anim == -1) {
                sprite.getFrameRect(rectBuffer, frame, 0, 0, 0, 0, 0);
            } else {
                sprite.getAnimFrameRect(rectBuffer, anim, frame, 0, 0, 0, 0, 0);
            }


            int width = rectBuffer[2] - rectBuffer[0];
            int height = rectBuffer[3] - rectBuffer[1];


            if (width > maxWidth)
                maxWidth = width;


            if (height > maxHeight)
                maxHeight = height;

        }


        rectBuffer[0] = 0;
        rectBuffer[1] = 0;
        rectBuffer[2] = maxWidth;
        rectBuffer[3] = maxHeight;
    }

    /**
     * Wraps an index one step past either end to the other end; with min 0 and max 4, -1 gives 4,
     * -2 gives 3, 5 gives 0 and 6 gives 1. Overshoots longer than the range are clamped, so -7
     * gives 0.
     */
    static final int wrapIndex(int index, int min, int max) {
        if (index < min) {
            index = clampInt(max - (min - (index + 1)), min, max);
        } else if (index > max) {
            index = clampInt(min + (index - 1 - max), min, max);
        }

        return index;
    }

    /**
     * Keeps the value within min..max inclusive; 7 with 0..4 gives 4 and -3 gives 0.
     */
    static final int clampInt(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }



}
