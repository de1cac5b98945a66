/*
 * Drives the menu, result and loading screens of the game from static state, with one handler per
 * scene that is called with a phase number: 0 updates input, 1 paints, 2 enters and sets up, and 3
 * leaves and cleans up (runLevelState also takes 5). Day results build up in the stats array:
 * resetDayStats clears it, computeReward fills the reward parts and caches their sum, and
 * paintBonus reveals the tally rows one step at a time as nextBonusDay advances bonusDay.
 * switchScreen ends the menu side by calling releaseAll to free sprites, fonts and buffers, then
 * makes GameScreen the current display.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the scene handlers below share it directly; switchScreen clears instance
 * and midlet when it first creates GameScreen.
 */
final class bestScoreB extends Canvas implements Runnable
{
    static GloftPOPC midlet;
    static bestScoreB instance;
    private static Sprite[] fonts;
    private static score dialog;
    /**
     * Thirty-one sprite slots; releaseAll nulls the array itself, so nothing may index it after a
     * release until it is reassigned.
     */
    public static Sprite[] sprites = new Sprite[31];
    private static Sprite anchorSprite;
    private static Sprite cursorSprite;
    private static Sprite overlaySprite;
    private static Sprite buttonSprite;
    private static Sprite arrowSprite;
    private static Sprite barFrame;
    private static Sprite arrowFrame;
    private static Sprite bonusFrame;
    private static score currentMenu;
    public static Actor[] actors;
    static byte[][][] chunkData;
    static int[] eventArgs = new int[64];
    /**
     * Slots 0 to 5 and 7 are day counters, 6 is the time allowance clamped at 0, 8 to 12 are
     * reward parts, and 13 is the cached reward total, or -1 when it must be recomputed.
     */
    static int[] stats = new int[14];
    public static int levelIndex;
    private static int lives;
    public static int mode;
    private static int tick = 0;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static boolean menuClosed;
    private static int boxWidth;
    private static int boxX;
    private static int boxY;
    private static int labelX;
    private static int clipRight;
    private static int clipBottom;
    private static int spacing;
    static boolean screenReady = false;
    private static int pageSize;
    private static int pageStart;
    private static int lastSelection;
    public static int dirtyFlags;
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static int fadeLevel = 128;
    static int fadeStep = 0;
    static boolean paused = false;
    static score[] animations;
    static int frameIndex;
    public static int offsetX;
    public static int targetX;
    public static int targetY;
    private static int[] arrowPositions = {120, 134, 120, 134};
    static short[] stringTable;
    private static short[] offsetTable;
    private static short[] menuTable;
    private static short[] itemTable;
    static int textCount = 402;
    private static short[] iconTable;
    private static short[] frameTable;
    static byte inputMode = 0;
    /**
     * Per-row values for the bonus tally, indexed 0 to 7; nextBonusDay moves one slot into
     * currentDayTime and zeroes it.
     */
    static int[] storeXp;
    static boolean needsRepaint;
    static boolean soundEnabled;
    static long frameCount;
    static boolean vibrationEnabled;
    /**
     * Only bits 0x1, 0x2 and 0x4 are tested, in that order of precedence; the initial -1 has every
     * bit set, so 0x1 wins.
     */
    private static int resultFlags = -1;
    static int sceneId = -1;
    static int counter;
    static Graphics graphics;
    /**
     * Number of upcoming frames that runLevelState forces to a full redraw.
     */
    private static int redrawFrames;
    private static boolean loadingAllowed = true;
    private static int loadFrame;
    private static int iconId;
    private static int headerY;
    private static int cameraX;
    private static int cursorY;
    private static int topAmount;
    private static int boxTop;
    private static int boxHeight;
    private static boolean canSelect;
    private static int scrollPos;
    private static int scrollMax;
    private static short[] menuItems;
    private static int savedSelection = -1;
    private static int selectedItem;
    /**
     * Value 1 is the detail view of one item, and 0 is the list view.
     */
    private static int cursorMode;
    private static int listTop;
    private static int textPalette;
    private static int anchorY;
    /**
     * Bit 0x8 marks items while the detail view is open, and bit 0x2 is set by markPairs.
     */
    private static byte[] itemFlags = new byte[20];
    /**
     * Text lines taken by each item; drawInventory multiplies it by the font line height to get
     * row heights.
     */
    private static byte[] itemLines = new byte[20];
    private static short[] itemIcons = new short[20];
    private static score listMenu;
    /**
     * paintBonus draws nothing while this is nonzero.
     */
    private static int dialogPhase = 0;
    private static boolean forceRedraw;
    private static boolean menuActive;
    public static boolean screenDirty = true;
    private static int bonusTimer;
    /**
     * Also used by updateIntro as its step counter, 0 to 3, and by switchScreen to choose between
     * scene 5 and handing off to GameScreen.
     */
    private static int currentDayTime;
    private static boolean hasHighscore;
    /**
     * Counts revealed bonus rows, but updateIntro reuses it as a start frame and then as a
     * countdown, and other code sets it to 8238 or 8197.
     */
    private static int bonusDay;
    public static boolean alwaysRedraw;
    private static int[] frameData = new int[2];
    public static boolean exitRequested;
    public static boolean exitConfirmed;
    private static short[] keyCodes;
    private static String label;
    static byte[] overlayFlags;
    static int unlockFlags;
    static int lastIndex = -1;
    static int lastMode = -1;
    static int pendingState = -1;
    static final int[] defaultKeys = {23, 24, 0};
    static short[] collectTable;
    static short[] itemNameIds;
    static short[] itemFoundIds;
    /**
     * Four shorts per level at level*4: [0] threshold for stats[5], [1] pay rate, [2] base bonus,
     * [3] star value.
     */
    static final short[] equipBonus;
    
    /**
     * Clears the day counters and invalidates the cached reward by setting stats[13] to -1;
     * stats[8] to stats[12] are not cleared because computeReward rewrites them.
     */
    public static final void resetDayStats() {
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[7] = 0;
        stats[13] = -1;
        // Level index is capped at 12 for the total; for example, a total of 90000 gives -3600,
        // which is clamped to 0 below, and that 0 later zeroes the time bonus in computeReward.
        stats[6] = 86400 - getTotalScore(Math.min(12, levelIndex), mode);
        if (stats[6] < 0) {
            stats[6] = 0;
        }
    }
    
    // The result is cached in stats[13] until resetDayStats() clears it.
    public static final int computeReward() {
        if (stats[13] == -1) {
            // Pay rate for the current level; every part of the reward is scaled by it.
            short dayPayOut = bestScoreB.equipBonus[1 + levelIndex * 4];
            int remaining;
            // Units left under the level threshold, never below 0.
            if ((remaining = bestScoreB.equipBonus[0 + levelIndex * 4] - stats[5]) < 0) {
                remaining = 0;
            }
            // Multiplies before dividing so integer division loses less: rate 10, remaining 240
            // and base 50 give 10*240/24+50 = 150.
            stats[9] = dayPayOut * remaining / 24 + bestScoreB.equipBonus[2 + levelIndex * 4];
            if (mode == 3) {
                // Mode 3 scales the time bonus by 640/256, or 2.5 (150 becomes 375), and earns no
                // other parts.
                stats[9] = stats[9] * 640 >> 8;
                stats[8] = 0;
                stats[10] = 0;
                stats[11] = 0;
                stats[12] = 0;
            } else {
                stats[8] = dayPayOut * stats[0];
                stats[10] = dayPayOut * 100 * stats[2];
                stats[11] = dayPayOut * stats[1];
                stats[12] = dayPayOut * 4 * stats[4];
            }
            // With no time allowance left, there is no time bonus, whatever the mode.
            if (stats[6] <= 0) {
                stats[9] = 0;
            }
            stats[13] = stats[8] + stats[10] + stats[9] + stats[11] + stats[12];
            // Guards the total against negative counters or overflow.
            if (stats[13] < 0) {
                stats[13] = 0;
            }
        }
        return stats[13];
    }
    
    /**
     * Advances one tally row; only days 1 to 7 take a value, so the store must hold at least 8
     * entries, and later calls only raise the counter.
     */
    public static final void nextBonusDay() {
        bonusDay += 1;
        if (bonusDay <= 7) {
            currentDayTime = storeXp[bonusDay];
            storeXp[bonusDay] = 0;
        }
    }
    
    /**
     * Draws either the result message (bonusDay 9) or the tally table, revealing rows up to
     * bonusDay.
     */
    public static final void paintBonus() {
        if (dialogPhase != 0) {
            return;
        }
        // Repaints only on forced frames; otherwise the previous frame stays on screen.
        if (forceRedraw || alwaysRedraw) {
            final Sprite font = fonts[0];
            if (bonusDay == 9) {
                int titleId = -1;
                int messageId = -1;
                if ((resultFlags & 0x1) != 0x0) {
                    titleId = 4117;
                    messageId = 4123;
                }
                else if ((resultFlags & 0x2) != 0x0) {
                    titleId = 4115;
                    messageId = 4121;
                }
                else if ((resultFlags & 0x4) != 0x0) {
                    titleId = 4116;
                    messageId = 4122;
                }
                // If no result bit is set, both ids stay -1.
                final byte[] title = getText(titleId);
                final int titleLines = font.countLines(title, 0, font.textLength(title) - 1, 224, Sprite.lineBreaks);
                final byte[] message = getText(messageId);
                final int messageLines = font.countLines(message, 0, font.textLength(message) - 1, 224, Sprite.lineBreaks);
                // Each line is 14 pixels plus 16 of padding; 1 title line and 3 message lines give
                // 72, so frameTop is 150-36 = 114.
                final int frameHeight = (titleLines + messageLines) * 14 + 16 + 0;
                final int frameTop = 150 - (frameHeight >> 1);
                // The subtraction binds before the shift, so 1 title line and 3 message lines give
                // 150 + (14-42 >> 1) = 136, which centres the pair on the boundary between title
                // and message.
                final int textY = 150 + (titleLines * 14 - messageLines * 14 >> 1);
                drawFrame(graphics, 0, frameTop, 240, frameHeight, 0, 11053311, true);
                font.setPalette(2);
                font.drawWrapped(graphics, title, 120, textY + 0, 4129, 224, 0, -1);
                font.setPalette(1);
                font.drawWrapped(graphics, message, 120, textY + 2, 4113, 224, 0, -1);
            }
            else {
                drawFrame(graphics, 0, 102, 240, 114, 0, 11053311, true);
                fillBar(0, 84, 240, 18, 0, 16766976);
                font.setPalette(2);
                font.drawString(graphics, getText(4233), 120, 93, 3);
                final int[] labels = { 4234, 4235, 4236, 4127, 4237, 4238, 4239, 4240 };
                // Rows shown per mode; entry 3 is never shown, entry 7 always is, and entry 6 only
                // in mode 1.
                final boolean[] shown = { mode != 3, mode != 3, mode == 3, false, mode != 3, mode != 3, mode == 1, true };
                // Starts at 1 to count the blank gap that row 7 adds.
                int rows = 1;
                for (int i = 0; i < 8; ++i) {
                    if (shown[i]) {
                        ++rows;
                    }
                }
                // Centres the rows in a seven-row area: mode 0 shows 5 rows plus the gap, 6 in
                // all, giving 110+7 = 117; mode 3 gives 3 rows and 110+28 = 138.
                final int top = 110 + ((7 - rows) * 14 >> 1);
                font.setPalette(0);
                int row = 0;
                int labelLeft = 24;
                int group;
                // Group 3 uses wider columns: labels start at 4 instead of 24, and values end at
                // 236 instead of 216.
                if ((group = getLevelGroup(levelIndex)) == 3) {
                    labelLeft = 4;
                }
                for (int i = 0; i < 8; ++i) {
                    if (shown[i]) {
                        // Leaves one blank row before the last label.
                        if (i == 7) {
                            ++row;
                        }
                        else if (i == 1) {
                            // Formats stats[5] as minutes and two second digits; 3000 gives 125
                            // seconds, so parameters 2, 0 and 5.
                            final int seconds = stats[5] / 24;
                            final int minutes = seconds / 60;
                            final int rest = seconds % 60;
                            Sprite.setParam(minutes, 0);
                            Sprite.setParam(rest / 10, 1);
                            Sprite.setParam(rest % 10, 2);
                        }
                        font.drawString(graphics, getText(labels[i]), labelLeft, top + row * 14, 20);
                        ++row;
                    }
                }
                font.setPalette(1);
                final byte[] numberText = getText(8220);
                int valueRow = 0;
                int valueRight = 216;
                if (group == 3) {
                    valueRight = 236;
                }
                // Only the rows up to the current bonus day are revealed.
                for (int i = 0; i < 8 && i <= bonusDay; ++i) {
                    if (shown[i]) {
                        if (i == 7) {
                            ++valueRow;
                        }
                        // Rows 2 and 3 are drawn through drawValue after dividing by 24; the
                        // others pass the raw value as parameter 0 of text 8220.
                        if (i != 2 && i != 3) {
                            Sprite.setParam(storeXp[i], 0);
                            font.drawString(graphics, numberText, valueRight, top + valueRow * 14, 24);
                        }
                        else {
                            font.drawValue(graphics, getText(8221), storeXp[i] / 24, valueRight, top + valueRow * 14, 24);
                        }
                        ++valueRow;
                    }
                }
                bonusFrame.paintFrame(graphics, 1, 120, 300, 0, 0, 0);
            }
        }
        // Cleared even when nothing was drawn, so a forced redraw is used up by a single call.
        bestScoreB.forceRedraw = false;
        // bonusDay 9, the message view, also passes this test, so the screen ends right after the
        // message frame.
        if (bonusDay > 7) {
            endBonusScreen();
        }
    }
    
    /**
     * Puts the cursor back on the first item and switches to scene 15.
     */
    private static void resetSelection() {
        bestScoreB.selectedItem = 0;
        setScene(15);
    }
    
    /**
     * Phase 0 handles input and spends forced redraws, phase 1 paints, phase 2 enters, phase 3
     * leaves, and phase 5 rebuilds the list.
     */
    private static void runLevelState(final int phase) {
        if (phase == 0) {
            if (bestScoreB.redrawFrames > 0) {
                bestScoreB.forceRedraw = true;
                bestScoreB.redrawFrames -= 1;
            }
            updateButtons();
            handleKeyPress();
            // Key mask 131072 leaves for scene 10 before any painting this frame.
            if (isKeyDown(131072)) {
                setScene(10);
                return;
            }
        }
        else if (phase == 1) {
            if (!bestScoreB.forceRedraw && !bestScoreB.alwaysRedraw) {
                // Without a forced redraw, the menu is redrawn in place only while the selected
                // item is not in the detail view.
                if (bestScoreB.canSelect && (bestScoreB.itemFlags[bestScoreB.selectedItem] & 0x8) == 0x0 && bestScoreB.cursorMode != 1) {
                    listMenu.drawAt(true);
                }
            }
            else {
                drawBackground();
            }
            paintList();
        }
        else if (phase == 2) {
            // Two full redraw frames let the new list show fully before partial redraws begin.
            bestScoreB.redrawFrames = 2;
            setupState(1);
            suspend();
            stopPlayer(-1);
        }
        else if (phase == 3) {
            // Undoes phase 2: resumes, sets dirty bit 0x20, replays the remembered sound and drops
            // the menu sprites.
            clearMenu();
            resume();
            bestScoreB.dirtyFlags |= 0x20;
            if (bestScoreB.lastIndex != -1) {
                playSound(bestScoreB.lastIndex);
            }
            bestScoreB.cursorSprite = null;
            bestScoreB.anchorSprite = null;
            bestScoreB.overlaySprite = null;
        }
        else if (phase == 5) {
            bestScoreB.redrawFrames = 2;
            // The selection is saved and restored around setupState(1), so rebuilding the list
            // keeps the cursor where it was.
            final int selected = bestScoreB.selectedItem;
            setupState(1);
            bestScoreB.selectedItem = selected;
        }
    }
    
    private static void runStateAction(final int phase) {
        // Marked dirty on every phase, so the caller always repaints this state.
        screenDirty = true;
        if (phase == 0) {
            // Snapshot taken before input so that a change to unlockFlags made during this frame's
            // input can be detected.
            final int previousFlags = bestScoreB.unlockFlags;
            Sprite.cursorIndex = -1;
            updateButtons();
            handleKeyPress();
            if (currentMenu != null) {
                currentMenu.update();
            }
            // Runs only on the frame where the flags change and bit 0x8 or 0x10 is set; it clears
            // bit 0x4, marks all 15 levels completed in modes 1 and 2 with their star values, and
            // opens level 0 in modes 3 and 4.
            if (bestScoreB.unlockFlags != previousFlags && ((bestScoreB.unlockFlags & 0x8) != 0x0 || (bestScoreB.unlockFlags & 0x10) != 0x0)) {
                bestScoreB.unlockFlags &= 0xFFFFFFFB;
                for (int i = 0; i < 15; ++i) {
                    setLevelCompleted(i, 1);
                    setLevelCompleted(i, 2);
                    setLevelStars(i, 1, bestScoreB.equipBonus[3 + i * 4]);
                    setLevelStars(i, 2, bestScoreB.equipBonus[3 + i * 4]);
                }
                setLevelCompleted(0, 3);
                setLevelCompleted(0, 4);
                setLevelRank(14, 1);
                // Persists the unlocked progress at once, so it survives even if the menu is left
                // without saving.
                saveRecord();
            }
        }
        else if (phase == 1) {
            // The result is passed on negated, so the menu draws differently when the dialog
            // consumed this frame.
            final boolean handled = updateDialog(false);
            if (currentMenu != null && currentMenu.posY != 0 && bestScoreB.overlayFlags[0] == 0 && bestScoreB.dialogPhase == 0) {
                currentMenu.drawAt(!handled);
                return;
            }
        }
        else if (phase == 2) {
            // Returns early, so the phase 3 test below runs only for phase 3.
            showPanels();
            clearMenu();
            setupState(0);
            fonts[0].freeImages();
            return;
        }
        if (phase == 3) {
            stopPlayer(15);
            bestScoreB.pendingState = -1;
            currentMenu = null;
        }
    }
    
    public static final void handleInput2(final int phase) {
        if (phase == 0) {
            // Back is tested before button updates, so it leaves without the key also reaching the
            // menu.
            if (isKeyDown(131072)) {
                popScene();
                return;
            }
            updateButtons();
            handleKeyPress();
            return;
        }
        else if (phase == 1) {
            updateDialog(true);
            return;
        }
        else if (phase == 2) {
            setupState(3);
            return;
        }
        else if (phase == 3) {
            bestScoreB.dirtyFlags |= 0x20;
            saveSettings();
            // Playback is stopped only when state 9 is pending.
            if (bestScoreB.pendingState == 9) {
                stopPlayer(-1);
            }
            bestScoreB.menuClosed = true;
        }
    }
    
    public static final void markPairs() {
        // Acts only when the scene found for sceneId is 15; each item with text 4193 is flagged
        // together with the item before it.
        if (findStackValue(bestScoreB.sceneId) == 15) {
            for (int i = 0; i < menuItems.length; ++i) {
                if (menuItems[i] == 4193) {
                    itemFlags[i - 1] |= 0x2;
                    itemFlags[i] |= 0x2;
                }
            }
        }
    }
    
    private static void updateSelect(final int phase) {
        if (phase == 0) {
            updateButtons();
            // A confirm press selects the level under the cursor; the scene is popped before
            // enterLevel, so the level starts from the underlying scene.
            if (handleKeyPress()) {
                bestScoreB.levelIndex = bestScoreB.selectedItem;
                popScene();
                enterLevel(bestScoreB.levelIndex, false, false);
                return;
            }
            if (isKeyDown(131072)) {
                popScene();
                return;
            }
        }
        else if (phase == 1) {
            updateDialog(false);
            return;
        }
        else if (phase == 2) {
            setupState(2);
        }
    }
    
    public static final void drawLevelInfo(final int level) {
        final int lineHeight = fonts[0].lineHeight;
        // Score values are stored in 24ths and divided here for display.
        final int bestScore = getBestScore(level, mode) / 24;
        final int totalScore = getTotalScore(12, mode) / 24;
        final int bestTime = getBestTime(level, mode);
        final int sumBestTime = getWorldBestSum(mode);
        // -1 hides the stars row, used when the level has no star value in equipBonus.
        final int stars = bestScoreB.equipBonus[3 + level * 4] == 0 ? -1 : getLevelStars(level, mode);
        final Sprite font = fonts[0];
        font.setPalette(0);
        font.drawString(graphics, getText(4134 + level), 120, 94 + 0 * lineHeight, 17);
        final int[] labels = { 4127, 4128, 4129, 4130, 4131 };
        for (int i = 0; i < labels.length; ++i) {
            // Draws every label except the last, which is drawn only when stars apply.
            if (stars >= 0 || i != labels.length - 1) {
                font.drawString(graphics, getText(labels[i]), 24, 136 + i * 14, 20);
            }
        }
        font.setPalette(2);
        // Each value is right-aligned at 216 on the row of its label; a zero or missing value
        // shows text 8223 instead.
        if (bestScore > 0) {
            font.drawValue(graphics, getText(8221), bestScore, 216, 136, 24);
        }
        else {
            font.drawString(graphics, getText(8223), 216, 136, 24);
        }
        if (totalScore > 0) {
            font.drawValue(graphics, getText(8221), totalScore, 216, 150, 24);
        }
        else {
            font.drawString(graphics, getText(8223), 216, 150, 24);
        }
        if (bestTime > 0) {
            Sprite.setParam(bestTime, 0);
            font.drawString(graphics, getText(8220), 216, 164, 24);
        }
        else {
            font.drawString(graphics, getText(8223), 216, 164, 24);
        }
        if (sumBestTime > 0) {
            Sprite.setParam(sumBestTime, 0);
            font.drawString(graphics, getText(8220), 216, 178, 24);
        }
        else {
            font.drawString(graphics, getText(8223), 216, 178, 24);
        }
        if (stars >= 0) {
            final int starsText = (stars == 0) ? 4133 : 4132;
            font.drawString(graphics, getText(starsText), 216, 192, 24);
        }
    }
    
    private static void updateToggle(final int phase) {
        if (phase == 0) {
            updateButtons();
            // Confirm opens the detail view: all items get bit 0x8 and the soft keys change; a
            // second confirm while it is open does nothing.
            if (handleKeyPress()) {
                if (bestScoreB.cursorMode != 1) {
                    bestScoreB.cursorMode = 1;
                    bestScoreB.cameraX = 120;
                    bestScoreB.cursorY += 0;
                    bestScoreB.topAmount = 17;
                    bestScoreB.anchorY = -1;
                    for (int i = 0; i < menuItems.length; ++i) {
                        itemFlags[i] |= 0x8;
                    }
                    setSoftKeys(8212, -1);
                    bestScoreB.forceRedraw = true;
                    return;
                }
            }
            else if (isKeyDown(131072)) {
                // Back first closes the detail view and restores the list settings; only back from
                // the list view pops the scene.
                if (bestScoreB.cursorMode == 1) {
                    bestScoreB.cursorMode = 0;
                    bestScoreB.cameraX = 17;
                    bestScoreB.cursorY -= 0;
                    bestScoreB.topAmount = 4116;
                    bestScoreB.anchorY = -1;
                    for (int i = 0; i < menuItems.length; ++i) {
                        itemFlags[i] &= 0xFFFFFFF7;
                    }
                    setSoftKeys(8212, 8211);
                    bestScoreB.forceRedraw = true;
                    return;
                }
                popScene();
                return;
            }
        }
        else if (phase == 1) {
            updateDialog(false);
            return;
        }
        else if (phase == 2) {
            setupState(6);
        }
    }
    
    public static final void drawInventory() {
        final int collected = getCollectedMask();
        int count = 0;
        // Counts the set bits among the 12 item bits; mask 0b1011 gives 3.
        for (int i = 0; i < 12; ++i) {
            if ((collected & 1 << i) != 0x0) {
                ++count;
            }
        }
        final Sprite font = fonts[0];
        final int lineHeight = font.lineHeight;
        // The detail view shows the found status and then the text of the selected item: the found
        // text if collected, otherwise its name text.
        if (bestScoreB.cursorMode == 1) {
            boolean selectedFound = (collected & 1 << bestScoreB.selectedItem) != 0x0;
            font.setPalette(selectedFound ? 1 : 2);
            font.drawString(graphics, getText(selectedFound ? 8207 : 8210), 120, cursorY + lineHeight + 0, 17);
            font.setPalette(textPalette);
            font.drawWrapped(graphics, getText(selectedFound ? (int) itemFoundIds[bestScoreB.selectedItem] : (int) itemNameIds[bestScoreB.selectedItem]), 120, boxTop + (boxHeight >> 1) + 0, 4099, 192, 0, -1);
            setSoftKey(1, -1);
            return;
        }
        font.setPalette(0);
        font.drawString(graphics, getText(4126), 223, headerY, 10);
        // Only the items in the visible window from findLineStart to findLineEnd are drawn, one
        // marker each at x 223.
        final int lineStart = findLineStart();
        final int lineEnd = findLineEnd(lineStart);
        int lineY = cursorY;
        for (int item = lineStart; item < lineEnd; ++item) {
            // Multi-line items centre their marker vertically; 2 lines of 14 pixels give (28-2)>>1
            // = 13.
            final int offset = (bestScoreB.itemLines[item] > 1) ? (bestScoreB.itemLines[item] * lineHeight - 2 >> 1) : 0;
            final int anchor = 8 | ((bestScoreB.itemLines[item] > 1) ? 2 : 16);
            final int found = (collected & 1 << item) != 0x0 ? 1 : 0;
            font.setPalette((found != 0) ? 1 : 2);
            font.drawString(graphics, getText((found != 0) ? 8207 : 8210), 223, lineY + offset, anchor);
            lineY += bestScoreB.itemLines[item] * lineHeight;
        }
        font.setPalette(0);
        // Footer shows the found count out of 12 through text 8222.
        Sprite.setParam(count, 0);
        Sprite.setParam(12, 1);
        font.drawString(graphics, getText(8222), 120, boxTop + boxHeight + 4, 17);
    }
    
    public static final void setPendingAction(final int iconId2) {
        // updateExit reads iconId when it enters and passes it to setupState.
        bestScoreB.iconId = iconId2;
        pushScene(21);
    }
    
    private static void updateExit(final int phase) {
        if (phase == 0) {
            updateButtons();
            handleKeyPress();
            // Back is ignored while frameData[1] is -1.
            if (bestScoreB.frameData[1] != -1 && isKeyDown(131072)) {
                popScene();
                return;
            }
        }
        else if (phase == 1) {
            updateDialog(true);
            return;
        }
        else if (phase == 2) {
            setupState(bestScoreB.iconId);
        }
    }
    
    private static void updateLoad(final int phase) {
        if (phase == 0) {
            // Waits until the counter passes 72 before building the load screen and moving to
            // scene 9.
            if (bestScoreB.counter > 72) {
                setupLoadScreen();
                setScene(9);
            }
        }
        else if (phase == 1) {
            try {
                if (bestScoreB.forceRedraw) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 240, 300);
                    graphics.fillRect(0, 0, 240, 300);
                    sprites[0].paintAnimFrame(graphics, 0, 0, 120, 150, 0, 0, 0);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // A paint failure resets the counter, which restarts the wait in phase 0.
                bestScoreB.counter = 0;
            }
        }
        else if (phase == 2) {
            // Resets actors before loading sprite 0 from resource "/3"; phase 3 drops the sprite
            // again.
            Actor.resetAll();
            try {
                openResource("/3");
                bestScoreB.sprites[0] = loadSprite(0, true, false, 0);
                closeStream();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (phase == 3) {
            bestScoreB.sprites[0] = null;
        }
    }
    
    private static void updateIntro(final int phase) {
        if (phase == 0) {
            dialog.update();
            // Step 1 preloads the menu; step 2 turns the start frame into frames left of a
            // 48-frame minimum, so a preload that took 20 frames leaves 28.
            if (bestScoreB.currentDayTime == 1) {
                bestScoreB.currentDayTime = 2;
                preloadMenu();
                pushScene(9);
            }
            else if (bestScoreB.currentDayTime == 2) {
                bestScoreB.bonusDay = 48 - (int)(bestScoreB.frameCount - bestScoreB.bonusDay);
                bestScoreB.currentDayTime = 3;
            }
            else if (bestScoreB.currentDayTime == 3 && bestScoreB.bonusDay-- < 0) {
                bestScoreB.bonusDay = 8238;
                setScene(4);
            }
        }
        else if (phase == 1) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 300);
            graphics.fillRect(0, 0, 240, 300);
            dialog.drawAt(false);
            // The first painted frame records the start frame and begins the sequence.
            if (bestScoreB.currentDayTime == 0) {
                bestScoreB.bonusDay = (int)bestScoreB.frameCount;
                bestScoreB.currentDayTime = 1;
            }
        }
        else if (phase == 2) {
            bestScoreB.currentDayTime = 0;
            try {
                openResource("/3");
                (bestScoreB.dialog = new score()).animator = loadSprite(1, true, false, 0);
                closeStream();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            bestScoreB.dialog.setAnimId(0);
            bestScoreB.dialog.setPosition(120, 150);
        }
        else if (phase == 3) {
            bestScoreB.dialog = null;
        }
    }
    
    private static void switchScreen(final int phase) {
        switch (phase) {
            case 0:
                // Without a pending highscore, every update pushes scene 16; the flag is cleared
                // once it has been consumed.
                if (!bestScoreB.hasHighscore) {
                    pushScene(16);
                    return;
                }
                bestScoreB.hasHighscore = false;
                if (bestScoreB.currentDayTime == 0 && bestScoreB.loadingAllowed) {
                    bestScoreB.bonusDay = 8197;
                    setScene(5);
                }
                // Step 1 hands off to the game: it creates the world buffer, frees all menu assets
                // and creates GameScreen only once.
                if (bestScoreB.currentDayTime == 1 && bestScoreB.loadingAllowed) {
                    GameScreen.worldImage = Image.createImage(GameScreen.worldWidth, GameScreen.worldHeight);
                    GameScreen.worldGfx = GameScreen.worldImage.getGraphics();
                    if (bestScoreB.loadingAllowed) {
                        releaseAll();
                        if (GloftPOPC.game == null) {
                            bestScoreB.instance = null;
                            bestScoreB.midlet = null;
                            bestScoreB.needsRepaint = false;
                            GloftPOPC.game = new GameScreen();
                            GloftPOPC.game.init();
                        }
                        Display.getDisplay(GloftPOPC.instance).setCurrent(GloftPOPC.game);
                        return;
                    }
                }
                break;
            case 1:
                // Paints only on forced frames or when a selectable item is outside the detail
                // view.
                if (!bestScoreB.forceRedraw && (!bestScoreB.canSelect || (bestScoreB.itemFlags[bestScoreB.selectedItem] & 0x8) != 0x0 || bestScoreB.cursorMode == 1)) {
                    break;
                }
                if (bestScoreB.forceRedraw) {
                    graphics.setClip(0, 0, 240, 300);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300);
                // When a buffered screen exists it is copied in, and nothing else is drawn.
                if (bestScoreB.needsRepaint) {
                    drawScreenBuffer(bestScoreB.graphics, 0, 0);
                    return;
                }
                break;
            case 2:
                // Clears loadingAllowed, which phase 0 needs before it hands off, and drops the
                // world image before gc so the bank 3 sprites have memory.
                bestScoreB.loadingAllowed = false;
                GameScreen.worldImage = null;
                System.gc();
                loadBank(3);
                bestScoreB.arrowSprite = loadSprite(5, true, true, 0);
                bestScoreB.buttonSprite = loadSprite(6, true, true, 0);
                bestScoreB.barFrame = loadSprite(7, true, true, 0);
                bestScoreB.arrowFrame = loadSprite(8, true, true, 0);
                prepareLoading();
                bestScoreB.loadFrame = 0;
                bestScoreB.arrowSprite.setPalette(0);
                drawSprite(bestScoreB.arrowSprite, 0, 120, 150);
                bestScoreB.buttonSprite.setPalette(1);
                drawSprite(bestScoreB.buttonSprite, 0, 120, 150);
                // The loading frame alternates between frames 2 and 3 of arrowFrame as loadFrame
                // increases.
                drawSprite(bestScoreB.arrowFrame, bestScoreB.loadFrame % 2 + 2, 120, 150);
                ++bestScoreB.loadFrame;
                drawSprite(bestScoreB.barFrame, 0, 120, 75);
                return;
            case 3:
                // Frees three of the loading sprites; arrowFrame is kept.
                bestScoreB.buttonSprite.freeImages();
                bestScoreB.buttonSprite.freeData();
                bestScoreB.buttonSprite = null;
                bestScoreB.arrowSprite.freeImages();
                bestScoreB.arrowSprite.freeData();
                bestScoreB.arrowSprite = null;
                bestScoreB.barFrame.freeImages();
                bestScoreB.barFrame.freeData();
                bestScoreB.barFrame = null;
                break;
            default:
                break;
        }
    }
    
    /**
     * Frees every menu resource before the game takes over: images and data first, then the
     * references.
     */
    private static void releaseAll() {
        releaseScripts();
        for (int i = 0; i < bestScoreB.sprites.length; ++i) {
            if (bestScoreB.sprites[i] != null) {
                bestScoreB.sprites[i].freeImages();
                bestScoreB.sprites[i].freeData();
            }
            bestScoreB.sprites[i] = null;
        }
        bestScoreB.sprites = null;
        bestScoreB.overlaySprite = null;
        if (bestScoreB.fonts != null) {
            for (int i = 0; i < bestScoreB.fonts.length; ++i) {
                if (bestScoreB.fonts[i] != null) {
                    bestScoreB.fonts[i].freeImages();
                    bestScoreB.fonts[i].freeData();
                }
                bestScoreB.fonts[i] = null;
            }
            bestScoreB.fonts = null;
        }
        if (bestScoreB.anchorSprite != null) {
            bestScoreB.anchorSprite.freeImages();
            bestScoreB.anchorSprite.freeData();
            bestScoreB.anchorSprite = null;
        }
        if (bestScoreB.arrowSprite != null) {
            bestScoreB.arrowSprite.freeImages();
            bestScoreB.arrowSprite.freeData();
            bestScoreB.arrowSprite = null;
        }
        if (bestScoreB.buttonSprite != null) {
            bestScoreB.buttonSprite.freeImages();
            bestScoreB.buttonSprite.freeData();
            bestScoreB.buttonSprite = null;
        }
        if (bestScoreB.barFrame != null) {
            bestScoreB.barFrame.freeImages();
            bestScoreB.barFrame.freeData();
            bestScoreB.barFrame = null;
        }
        // Each chunk is released through releaseChunk before the table is dropped.
        if (bestScoreB.chunkData != null) {
            for (int i = 0; i < bestScoreB.chunkData.length; ++i) {
                releaseChunk(i);
            }
            bestScoreB.chunkData = null;
        }
        if (bestScoreB.actors != null) {
            for (int i = 0; i < bestScoreB.actors.length; ++i) {
                if (bestScoreB.actors[i] != null) {
                    bestScoreB.actors[i] = null;
                }
            }
            bestScoreB.actors = null;
        }
        if (bestScoreB.animations != null) {
            for (int i = 0; i < bestScoreB.animations.length; ++i) {
                if (bestScoreB.animations[i] != null) {
                    bestScoreB.animations[i] = null;
                }
            }
            bestScoreB.animations = null;
        }
        if (bestScoreB.bufferImage != null) {
            bestScoreB.bufferImage = null;
        }
        if (bestScoreB.bufferGraphics != null) {
            bestScoreB.bufferGraphics = null;
        }
        if (bestScoreB.currentMenu != null) {
            if (bestScoreB.currentMenu.animator != null) {
                bestScoreB.currentMenu.animator.freeImages();
                bestScoreB.currentMenu.animator.freeData();
                bestScoreB.currentMenu.animator = null;
            }
            bestScoreB.currentMenu.reset();
            bestScoreB.currentMenu = null;
        }
        // These shared Sprite buffers are needed by text wrapping in paintBonus, so no menu text
        // may be drawn after this call.
        Sprite.sharedBuffer = null;
        Sprite.lineBreaks = null;
    }
}
