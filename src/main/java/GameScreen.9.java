/*
 * A static-state Canvas that drives menus, paged script text and the in-game frame. handleKeyPress
 * acts on the menu entry at commandPos in the cellTypes table. It pushes, pops or replaces states,
 * or enters a level. Before layoutBox, findLineStart or findLineEnd read charWidths2 and flagsA,
 * measureLines must have filled charWidths2 for the current cellTypes. Script text starts with
 * startScreen, which loads its first page through advanceScript. onEvent(0) then advances it
 * through updateScroll, and onEvent(1) draws it through drawScriptText. All of these share
 * scriptLine, lastRow, lastCol, blinkTimer2 and the display mode held in actionCount.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends Canvas implements Runnable {
    static GloftPOPC midlet;
    private static Sprite[] sprites2;
    private static Sprite cursorSprite;
    private static Sprite iconSprite;
    private static Sprite bubbleSprite;
    private static Dialog currentMenu;
    public static Player2 hero;
    private static int[] savedSlots = new int[8];
    /**
     * Counters read and written directly. onEvent adds one to stats[5] on each update frame with
     * no active scripts, and counts stats[6] down to zero on levels up to 11.
     */
    static int[] stats = new int[14];
    static int frameTick;
    public static int currentLevel;
    private static int pendingLevel2;
    public static int currentPlayer;
    private static int frameIndex;
    private static short[][] frameTable;
    private static int exitPage;
    static int linkCount;
    private static int cursorY;
    private static int cellCols;
    private static int fadeTarget2;
    private static int highlightColor;
    public static int flags;
    static int animTimer = 0;
    static int fadeStep = 128;
    static int choiceIndex = 0;
    static boolean dirty2 = false;
    static boolean loading = false;
    public static int gameMode2;
    private static int offsetY;
    private static int choiceTarget;
    static int[][] fillRects;
    private static final int[] jitterOffsets = {0, -2, 2, -3, 3, -3, 3};
    private static int animOffset;
    private static int pendingChoice;
    public static int viewX;
    public static int viewY;
    private static int maxSlot;
    private static int menuIndex;
    private static int animIndex;
    private static short[] glyphX;
    private static short[] glyphY;
    private static byte[] compressedData;
    private static short[] cellAnim;
    private static short[][] cellFrames;
    static int maxY = 397;
    private static short[] cellMask;
    private static int panelX;
    static byte gameMode = 0;
    static boolean hasPanel;
    private static int spriteFrame2 = -1;
    /**
     * A value of -1 means none is set. Otherwise restoreScene uses it as the text id in place of
     * hero property 1, and onEvent switches the soft label and lets the 131072 mask end the scene.
     */
    private static int lastKeyMask = -1;
    /**
     * keyHistoryA and keyHistoryC are stacks whose top index is lineIndex, with -1 meaning empty.
     * drawLine reads keyHistoryA at lineIndex - busy, and handleKeyPress reads keyHistoryC at
     * lineIndex.
     */
    private static int[] keyHistoryA = new int[8];
    private static int[] keyHistoryC = new int[8];
    private static int lineIndex = -1;
    static Graphics screenGraphics;
    private static boolean showPanel = true;
    private static int dialogOffsetX;
    private static int currentState;
    private static int fadeTarget;
    private static int titleY;
    private static int titleWidth;
    private static int textTop;
    private static int cursorX2;
    private static int cheatPosition;
    private static int boxLeft;
    private static int boxTop;
    private static int boxWidth;
    private static int boxH;
    private static boolean chargingAttack;
    private static boolean cursorVisible;
    private static boolean titleAbove;
    private static int boxY;
    private static int maxX;
    private static int boxW;
    private static int fontIndex;
    private static short[] cellTypes;
    private static int cellIndex = -1;
    private static int commandPos;
    private static int menuLayout;
    private static int cursorCol;
    private static int defaultColorIdx;
    private static int bodyColorIndex;
    private static int menuScroll;
    private static int menuTop;
    private static int menuHeight;
    private static int delayCounter;
    private static byte[] flagsA = new byte[20];
    private static byte[] charWidths2 = new byte[20];
    /**
     * The nesting depth of drawLine calls. Bars and script text are drawn only at depth 0, except
     * that mode 2 also draws its bar when nested.
     */
    private static int busy = 0;
    private static boolean needsRedraw2;
    private static boolean sceneActive;
    public static boolean needsRedraw = true;
    /**
     * Holds the text of the current page, or null when no script text is showing. isScriptRunning
     * and updateScroll test exactly this.
     */
    private static byte[] scriptLine;
    private static int lastPageFlag;
    private static int scriptId;
    /**
     * pauseFrames counts down the frames left on a page, and pauseLength is the value it is reset
     * to after each advance.
     */
    private static int pauseFrames;
    private static int pauseLength;
    /**
     * Selects the row of menuItems used for script text and how it is shown. Mode 1 scrolls
     * upward, 2 blacks the screen, 3 and 5 add a heading and 4 fades. stopScript sets it to 7,
     * which matches none of these checks.
     */
    private static int actionCount;
    /**
     * lastRow is the first visible line of the page, lastCol the page's total line count and
     * blinkTimer2 the number of lines the last draw returned.
     */
    private static int lastRow;
    private static int lastCol;
    private static int blinkTimer2;
    static int pageCount;
    private static int cacheSlot;
    private static int frameCounter = 0;
    private static boolean hasSubtitle;
    /**
     * The mode 1 scroll offset in 1/256 pixel units. updateScroll subtracts 384 each frame, which
     * is 1.5 pixels.
     */
    private static int cameraX;
    private static int dialogId;
    private static boolean sceneUpdated = false;
    public static Player2 activeAnimation;
    public static boolean inGame;
    public static boolean dirty3;
    private static short[] glyphWidths;
    private static boolean exitRequested = false;
    private static int charsPerFrame = 10;
    private static String currentText;
    private static short[] cellFlags;
    static byte[] saveData;
    static int cheatMatched;
    static boolean optionFlag;
    static int previousSound = -1;
    static int nextSound = -1;
    static int currentSound = -1;
    /**
     * One row per script id, each listing the text tile ids advanceScript shows page by page.
     * lastPageFlag indexes into the row, and every row here has a single page.
     */
    public static final short[][] sceneSprites = {
        {12288},
        {12290},
        {12291},
        {12297},
        {12298},
        {12292},
        {8235},
        {12295},
        {12296},
        {12293},
        {12294},
        {12299},
        {12300},
        {0},
        {1},
        {2},
        {12306},
        {12303},
        {16397},
        {12305},
        {16398},
        {3}
    };
    static final int[] groupFileIds = {23, 24, 0};
    static short[] levelData;
    static short[] secondSubmenu;
    static short[] firstSubmenu;
    static short[] defenseTable;
    static short[] helpMenu;
    static short[] pauseCommands;
    static final byte[] baseData;

    /**
     * Returns true only on the frame an entry's action is actually carried out. Toggle entries -3,
     * -2 and -1 also react at once on the fast path below, which still returns false.
     */
    private static boolean handleKeyPress() {
        updateCheatSequence();
        // With mask 327712 not held and no countdown pending, only the three toggle entries
        // respond, to mask 4112 or 8256. Nothing else is selected.
        if (!isKeyDown(327712) && delayCounter == -1) {
            if (isKeyDown(4112) || isKeyDown(8256)) {
                switch (cellTypes[commandPos]) {
                    case -3:
                        needsRedraw2 = true;
                        toggleVibration();
                        break;
                    case -2:
                        needsRedraw2 = true;
                        toggleSound();
                        break;
                    case -1:
                        needsRedraw2 = true;
                        togglePause();
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
        // An entry can act only when the low three bits of its flagsA are clear. When cellIndex is
        // 3, only entry 4193 acts, and when cellIndex is 6 with single-line layout (menuLayout 1),
        // no entry acts.
        if ((flagsA[commandPos] & 7) == 0 && (cellIndex != 3 || cellTypes[commandPos] == 4193)
                && (cellIndex != 6 || menuLayout != 1)) {
            // short delay before the selected entry is acted on
            if (delayCounter == -1) {
                // The countdown runs across calls. The starting call sets 10, the next nine calls
                // bring it down to 1 and return, and the eleventh call reaches 0 and performs the
                // action.
                delayCounter = 10;
                return false;
            }
            if (--delayCounter > 0) {
                return false;
            }
            // This rewrites the pauseCommands array itself, not a copy, so later uses of
            // pauseCommands see 4244 followed by 8224s. The 36-call countdown then delays the next
            // action in the same way.
            if (cellIndex == 4 && cacheSlot == 4194 && cellTypes[commandPos] == 8207) {
                cursorVisible = false;
                cellTypes = pauseCommands;
                cellTypes[0] = 4244;
                for (int i = 1; i < cellTypes.length; i++) {
                    cellTypes[i] = 8224;
                }
                delayCounter = 36;
                bodyColorIndex = 2;
                defaultColorIdx = 2;
                needsRedraw2 = true;
                return false;
            }
            switch (cellTypes[commandPos]) {
                case -3:
                    needsRedraw2 = true;
                    toggleVibration();
                    break;
                case -2:
                    needsRedraw2 = true;
                    toggleSound();
                    break;
                case -1:
                    needsRedraw2 = true;
                    togglePause();
                    break;
                case 4096:
                case 8198:
                    cacheSlot = 8199;
                    pushState(16);
                    break;
                case 4097:
                    setPendingState(8);
                    break;
                case 4098: {
                    // The stored slot count is clamped into 0..13. A negative value such as -1 is
                    // written back as 0 and starts level 0, while 15 enters level 13 with the
                    // stored value left unchanged.
                    currentPlayer = loadLastPlayer();
                    int level;
                    if ((level = getSlotCount(currentPlayer)) < 0) {
                        level = 0;
                        setSlotCount(0, currentPlayer);
                    } else if (level > 13) {
                        level = 13;
                    }
                    enterLevel(level, true, false);
                    break;
                }
                case 4099:
                    setPendingState(8);
                    break;
                case 4100:
                    cellTypes = defenseTable;
                    pushState(24);
                    break;
                case 4101:
                    setPendingState(7);
                    break;
                case 4102:
                    openMainMenu();
                    break;
                case 4103:
                    cacheSlot = 8196;
                    pushState(16);
                    break;
                case 4106:
                    pushState(8);
                    break;
                case 4110:
                case 4111:
                case 4112:
                case 4113: {
                    // Entries 0 to 3 map to players 1 to 4. The levelData entry named by the top
                    // of keyHistoryC decides between loading and starting a game.
                    boolean isLoad = levelData[keyHistoryC[lineIndex]] == 4099;
                    currentPlayer = commandPos + 1;
                    if (isLoad) {
                        pushState(18);
                        break;
                    }
                    // Players 1 to 3 with a used slot (count not -1) go to state 16 with cacheSlot
                    // 8200. Player 4 never does; its slot is reset and saved before the restart.
                    if (currentPlayer != 4 && getSlotCount(currentPlayer) != -1) {
                        cacheSlot = 8200;
                        pushState(16);
                        break;
                    }
                    if (currentPlayer == 4) {
                        resetSlot(4);
                        saveRecord();
                    }
                    restartGame();
                    break;
                }
                case 4125:
                    pushState(19);
                    break;
                case 4167:
                    fadeTarget = 4167;
                    cellTypes = firstSubmenu;
                    pushState(17);
                    break;
                case 4168:
                    fadeTarget = 4168;
                    cellTypes = secondSubmenu;
                    pushState(17);
                    break;
                case 4193:
                    cacheSlot = 4194;
                    pushState(16);
                    break;
                case 8193:
                    replaceState(10);
                    break;
                case 8216:
                    // Player 4 leaves and restarts, and gameMode 1 unwinds to state 10 and
                    // restores the snapshot. Any other mode continues into the 8194 handling, so
                    // it arrives there with gameMode 0 or 2 and above.
                    if (currentPlayer == 4) {
                        popState();
                        restartGame();
                        break;
                    }
                    if (gameMode == 1) {
                        unwindTo(10);
                        resetToSnapshot();
                        break;
                    }
                    // falls through
                case 8194:
                    // Modes 0 and 1 push state 16 with cacheSlot 8195, and higher modes schedule
                    // state 9 instead.
                    if (gameMode <= 1) {
                        cacheSlot = 8195;
                        pushState(16);
                    } else {
                        setPendingState(9);
                    }
                    break;
                case 8217:
                    cacheSlot = 8195;
                    pushState(16);
                    break;
                case 8218:
                    unwindTo(10);
                    resetToSnapshot();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Walks back from commandPos to the first entry of a window whose line counts fit in cursorCol
     * lines. Entries with flag bit 2 are passed over without counting. For example, with cursorCol
     * 4, widths {2,2,1} and commandPos 2, the sum is 1+2=3, which fits, then 3+2=5, which does
     * not, so the result is 1.
     */
    private static int findLineStart() {
        int i = commandPos;
        int textLen = 0;
        while (i > 0 && ((flagsA[i] & 2) != 0 || (textLen += charWidths2[i]) + charWidths2[i - 1] <= cursorCol)) {
            i--;
        }
        return i;
    }

    /**
     * Returns the exclusive end index of the window that starts at i, summing non-hidden line
     * counts until cursorCol is reached or the table ends. It always moves at least one entry. For
     * example, widths {2,2,1} from 0 with cursorCol 4 give 2+2=4 and return 2.
     */
    private static int findLineEnd(int i) {
        int textLen = 0;
        do {
            if ((flagsA[i] & 2) == 0) {
                textLen += charWidths2[i];
            }
            i++;
        } while (textLen < cursorCol && i < cellTypes.length);
        return i;
    }

    /**
     * Fills charWidths2 with each entry's line count, so cellTypes may hold at most 20 entries.
     * When bit 0x1000 of cheatPosition is set, text wraps to width cursorX2; otherwise it breaks
     * only at newline characters.
     */
    private static void measureLines() {
        for (int i = 0; i < cellTypes.length; i++) {
            byte[] tile = getTile(cellTypes[i]);
            int textLen = sprites2[fontIndex].getLength(tile);
            if ((cheatPosition & 0x1000) != 0) {
                charWidths2[i] = (byte) sprites2[fontIndex].countLines(tile, 0, textLen - 1, cursorX2, Sprite.lineBuffer);
            } else {
                charWidths2[i] = (byte) Sprite.countLinesSplit(tile, 0, textLen - 1, '\n', Sprite.lineBuffer);
            }
        }
    }

    /**
     * Computes the box height and top, plus the title and text baselines, from the line counts.
     * Example: with lineHeight 10, 3 text lines, 1 title line, padding 4, gap 2 and shiftY 0, sy
     * is 5 and boxH is 40-2+8+2+16=64. boxTop is then 148-32=116, titleY 134 and textTop 142.
     */
    private static void layoutBox(int padding, int shiftY, int gap, int margin) {
        int textLines = 0;
        // Single-line layout always reserves one line. Otherwise the visible lines are summed and
        // capped at cursorCol, where -1 means no cap.
        if (menuLayout == 1) {
            textLines = 1;
        } else {
            for (int i = 0; i < cellTypes.length; i++) {
                if ((flagsA[i] & 2) == 0) {
                    textLines += charWidths2[i];
                    if (cursorCol != -1 && textLines >= cursorCol) {
                        textLines = cursorCol;
                        break;
                    }
                }
            }
        }
        int lineHeight = sprites2[0].lineHeight;
        titleWidth = boxWidth - (margin << 1);
        int titleLines = 0;
        // Title lines add to the box height only when the title sits inside the box.
        if (fadeTarget != -1 && !titleAbove) {
            byte[] bytes = getTile(fadeTarget);
            titleLines = sprites2[0].countLines(bytes, 0, sprites2[0].getLength(bytes) - 1, titleWidth, Sprite.lineBuffer);
        }
        int sy = lineHeight * titleLines + 1 >> 1;
        boxH = (textLines + titleLines) * lineHeight - 2 + (padding << 1) + gap + 16;
        boxTop = 148 - (boxH >> 1) + shiftY;
        titleY = boxTop + padding + sy + 8 + 1;
        textTop = titleY + sy + gap + 1;
        // When the title sits above the box, boxW acts as the height of a strip placed just above
        // boxTop, and the title is centred in that strip.
        if (fadeTarget != -1 && titleAbove) {
            boxY = boxTop - boxW - 1;
            titleY = boxY + (boxW + 1 >> 1) + 1;
        }
    }

    /**
     * Draws the state at stack position lineIndex - busy. busy is raised during the call, so each
     * nested call reaches one entry lower, and busy and needsRedraw2 are restored afterwards. For
     * example, with lineIndex 1, successive nesting draws entries 1, then 0, then clears to black
     * at -1.
     */
    private static void drawLine(boolean clip) {
        boolean savedNeedsRedraw2 = needsRedraw2;
        int code;
        if ((code = lineIndex - busy++) <= -1) {
            screenGraphics.setColor(0);
            screenGraphics.setClip(0, 0, 240, 297);
            screenGraphics.fillRect(0, 0, 240, 297);
        } else if (clip && keyHistoryA[code] == 10) {
            renderFrame2();
        } else {
            dispatchCommand(keyHistoryA[code], 1);
        }
        busy--;
        needsRedraw2 = savedNeedsRedraw2;
    }

    public static final void openMainMenu() {
        hasSubtitle = true;
        dialogId = 4241;
        pushState(17);
    }

    public static final int drawText(Graphics graphics, byte[] text, Sprite font, int x, int y, int anchor, int width, boolean drawOnLastLine) {
        return font.drawWrapped(graphics, text, x, y, anchor, width, 0, -1);
    }

    public static final int drawTextWithIcons(Graphics graphics, byte[] text, Sprite font, int x, int y, int anchor, int width, boolean drawOnLastLine, Sprite iconFont, int iconLeft, int iconRight) {
        // The icons sit symmetrically at half the text width plus 10 on each side of x. For text
        // 60 pixels wide, they land at x-40 and x+40. A negative icon index draws no icon.
        int padding = (font.getTextWidth(text) >> 1) + 10;// used to inset the icons from the text
        int iconY = y;
        int lines = drawText(graphics, text, font, x, y, anchor, width, drawOnLastLine);
        // Bit 2 is the MIDP Graphics.VCENTER anchor, so the icon y is moved up by half the font
        // height to match the centred text.
        if ((anchor & 2) != 0) {
            iconY -= font.getHeight() >> 1;
        }
        if (iconLeft >= 0) {
            iconFont.drawFrame(iconLeft, 0, x - padding, iconY, 0);
        }
        if (iconRight >= 0) {
            iconFont.drawFrame(iconRight, 0, x + padding, iconY, 0);
        }
        return lines;
    }

    /**
     * Counts the entries of the current cellTypes whose flagsA has bit 8 set.
     */
    public static final int countFlaggedLines() {
        int count = 0;
        for (int i = 0; i < cellTypes.length; i++) {
            if ((flagsA[i] & 8) != 0) {
                count++;
            }
        }
        return count;
    }

    private static void runCommand(int args) {
        switch (args) {
            case 0:
                int i = 0;
                // Among masks 1 to 512, each later test overwrites the earlier one, so the highest
                // held bit wins. Masks 4 and 16 held together give 5. Outside that group the
                // else-if order sets the priority, and with nothing matched the code is 0.
                if (isKeyDown(1023)) {
                    if (isKeyDown(1)) {
                        i = 1;
                    }
                    if (isKeyDown(2)) {
                        i = 2;
                    }
                    if (isKeyDown(4)) {
                        i = 3;
                    }
                    if (isKeyDown(8)) {
                        i = 4;
                    }
                    if (isKeyDown(16)) {
                        i = 5;
                    }
                    if (isKeyDown(32)) {
                        i = 6;
                    }
                    if (isKeyDown(64)) {
                        i = 7;
                    }
                    if (isKeyDown(128)) {
                        i = 8;
                    }
                    if (isKeyDown(256)) {
                        i = 9;
                    }
                    if (isKeyDown(512)) {
                        i = 10;
                    }
                } else if (isKeyDown(327712)) {
                    i = 25;
                } else if (isKeyDown(131072)) {
                    i = 26;
                } else if (isKeyDown(16388)) {
                    i = 21;
                } else if (isKeyDown(33024)) {
                    i = 32;
                } else if (isKeyDown(4112)) {
                    i = 23;
                } else if (isKeyDown(8256)) {
                    i = 24;
                } else if (isKeyDown(1024)) {
                    i = 11;
                }
                // A true result from Config.handleCode closes this state.
                if (Config.handleCode(i)) {
                    popState();
                    return;
                }
                break;
            case 1:
                Config.paint(screenGraphics);
                return;
            case 2:
                // On this message, sound is stopped and the settings are stored with tile 4107's
                // text and frameTick. saveData[0] is marked 1 before the record is written.
                stopPlayer(-1);
                currentSound = -1;
                Config.store(new String(getTile(4107)), frameTick);
                saveData[0] = 1;
                saveRecord();
                currentMenu = null;
                break;
            case 3:
                return;
            default:
                break;
        }
    }

    public static final void goToMainMenu() {
        pushState(14);
    }

    private static void resetGame(boolean stopScripts) {
        // A false argument resets stats and timers. A true argument stops the scripts and their
        // text instead. Both paths then clear the per-run fields and reopen the menu.
        if (!stopScripts) {
            initStats();
            resetTimers();
        } else {
            stopScript();
            stopAllScripts();
            resetScripts();
        }
        inGame = false;
        Player2.activeInstance = null;
        activeAnimation = null;
        charsPerFrame = 10;
        offsetY = 0;
        fillRects = (int[][]) null;
        fadeTarget2 = 0;
        exitRequested = false;
        dirty2 = false;
        stopShake();
        releaseSlots();
        initMenu();
        openMenu(240);
    }

    private static void restoreScene() {
        int textId;
        // The text id comes from lastKeyMask when set, else from hero property 1. A script with
        // that id has its timer reset; without one, a fade runs from 255 to 0.
        if (lastKeyMask != -1) {
            textId = lastKeyMask;
        } else {
            textId = hero.getProperty(1);
        }
        int scriptIndex;
        if ((scriptIndex = indexOfScript(textId)) != -1) {
            resetScriptTimer(scriptIndex, false);
        } else {
            startFade(255, 0, 24, 0);
        }
        short x = hero.getProperty(2);
        short y = hero.getProperty(3);
        // A stored camera position needs both properties to be other than -1, and using it returns
        // early. Only the fallback to the hero's own position draws the HUD and runs updateCamera
        // with animOffset temporarily set to 65569, after which the old value is restored.
        if (x != -1 && y != -1) {
            setCameraPosition(x, y);
            return;
        }
        setCameraPosition(hero.x, hero.y);
        drawHud();
        int saved_animOffset = animOffset;
        animOffset = 65569;
        updateCamera();
        animOffset = saved_animOffset;
    }

    private static void refreshScene() {
        updateActors();
    }

    private static void onEvent(int i) {
        // Message 0 runs the frame update and 1 draws. 5 resets the selection unless mode 2 script
        // text is running, and 2 marks the scene inactive so drawing stops.
        if (i == 0) {
            sceneActive = true;
            boolean hasActiveScripts = hasActiveScripts();
            boolean isFirstPlayer = currentPlayer == 1;
            // Only player 1 can toggle zoom: with mask 131072 while no scripts are active, or when
            // dirty2 is set and mask 32 is released.
            if (isFirstPlayer && (isKeyDown(131072) && !hasActiveScripts || dirty2 && isKeyReleased(32))) {
                toggleZoom();
            }
            updateMenu();
            if (isFirstPlayer && handleZoomKeys()) {
                return;
            }
            // Player 1 gets soft label 8215 and other players none. A set lastKeyMask switches it
            // to 8209, while active scripts hide it. With lastKeyMask set, 131072 either advances
            // the level or, during mode 2 text, stops the text.
            int softLabel1 = isFirstPlayer ? 8215 : -1;
            if (lastKeyMask != -1) {
                if (isKeyDown(131072)) {
                    if (!isScriptRunning() || actionCount != 2) {
                        advanceLevel();
                        return;
                    }
                    stopScript();
                }
                softLabel1 = 8209;
            } else if (hasActiveScripts) {
                softLabel1 = -1;
            }
            setSoftLabels(softLabel1, -1);
            if (isKeyDown(262144)) {
                resetSelection();
                return;
            }
            sceneUpdated = true;
            drawHud();
            updateCamera();
            updateParticles();
            updateScaledAnchors();
            updateObjects();
            updateTransition();
            // updateScroll always returns false, so this early return never happens.
            if (updateScroll()) {
                return;
            }
            // Bit 4 of cheatMatched advances the level once, after all scripts have finished, and
            // is then cleared.
            if ((cheatMatched & 4) != 0 && !hasActiveScripts()) {
                advanceLevel();
                cheatMatched &= ~4;
                return;
            }
            updatePages();
            if (hasActiveScripts) {
                // When dirty3 is set, scripts are ticked until canAdvance fails. If no pending
                // script then starts, dirty3 is cleared and the script text is stopped.
                if (dirty3) {
                    while (canAdvance()) {
                        tickScripts();
                    }
                    if (!startPendingScript()) {
                        dirty3 = false;
                        stopScript();
                    }
                } else {
                    tickScripts();
                    startPendingScript();
                }
            } else {
                stats[5]++;
                // The countdown in stats[6] ends the run when it reaches zero. For example, at
                // level 5 with stats[6] 1, this frame brings it to 0. Player 4 then goes to the
                // main menu, and other players see script 20 for 144 frames in mode 0.
                if (currentLevel <= 11 && stats[6] > 0) {
                    stats[6]--;
                    if (stats[6] == 0) {
                        if (currentPlayer == 4) {
                            goToMainMenu();
                        } else {
                            startScreen(20, 144, 0);
                        }
                    }
                }
                int power;
                // Stat 4 counts down by one per frame. The frame it reaches zero (it was 1),
                // hero.restY snaps to the hero's current y.
                if ((power = getStat(4)) > 0) {
                    setStat(4, power - 1);
                    if (power == 1) {
                        hero.restY = hero.y;
                    }
                }
            }
            refreshScene();
            // The level change is checked after refreshScene. A value of -1 resets and leaves the
            // state, and any other value that differs from currentLevel enters that level.
            if (pendingLevel2 == -1) {
                resetLevel();
                popState();
                return;
            }
            if (pendingLevel2 != currentLevel) {
                enterLevel(pendingLevel2, false, false);
                return;
            }
        } else if (i == 1) {
            // Drawing waits until an update frame has set sceneActive.
            if (!sceneActive) {
                return;
            }
            if (drawMap()) {
                return;
            }
            // Modes 1 and 2 paint their own black background in drawMenuBar, so the scene and the
            // transition are not drawn under them.
            boolean fullScreen = actionCount == 1 || actionCount == 2;
            if (!fullScreen) {
                redrawScreen(true);
            }
            drawWorld(true, dirty2);
            if (!fullScreen) {
                drawTransition();
            }
            if ((hero.flags & 0x80000000) != 0) {
                hero.applyPending();
                setClipRegion(screenGraphics, false);
            }
            drawScriptText();
            drawSoftKeys();
        } else if (i == 5) {
            if (!isScriptRunning() || actionCount != 2) {
                resetSelection();
            }
        } else if (i == 2) {
            sceneActive = false;
        }
    }

    static final void redrawScreen(boolean includePlayer) {
        drawScene(includePlayer);
        setClipRegion(screenGraphics, true);
    }

    /**
     * Fills the rectangle with color, then draws one-pixel lines in topColor along the top edge
     * and bottomColor along the bottom edge.
     */
    private static void drawBorderedBox(int left, int top, int width, int height, int color, int alpha, int topColor, int bottomColor) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(left, top, width, height);
        screenGraphics.setColor(topColor);
        screenGraphics.fillRect(left, top + 0, width, 1);
        screenGraphics.setColor(bottomColor);
        screenGraphics.fillRect(left, top + height - 0 - 1, width, 1);
    }

    private static void drawMenuBar() {
        // Modes 1 and 2 black out the 240x297 play area. Mode 2 adds the bubble image only for the
        // top-level draw when lastKeyMask is set. Other modes outside 0, 3 and 5 draw no bar.
        if (actionCount != 0 && actionCount != 3 && actionCount != 5) {
            if (actionCount == 1 || actionCount == 2) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 297);
                if (actionCount == 2 && lastKeyMask != -1 && busy == 0) {
                    bubbleSprite.drawImage(screenGraphics, 2, 240, 310, 0, 0, 0);
                }
            }
            return;
        }
        // the bar sits at one of two heights, chosen so it does not cover the hero
        drawBorderedBox(0, (menuItems[actionCount][4] == -1 ? menuItems[actionCount][3]
                : hero.y - (viewY - 132) + 16 < menuItems[actionCount][3] - 30 - 2
                        ? getStat(5) == 0 ? menuItems[actionCount][3] : menuItems[actionCount][4]
                        : getStat(5) == 0 ? menuItems[actionCount][4] : menuItems[actionCount][3]) - 30,
                240, 60, 0, 153, 0xF7C627, 0xF7C627);
    }

    private static void drawMenuItem() {
        short[] items = menuItems[actionCount];
        Sprite font = sprites2[items[0]];
        short x = items[2];
        int lineCount;
        int y;
        if (actionCount == 1) {// bubble dialog
            lineCount = lastCol;
            y = textTop + (cameraX >> 8);
        } else if (actionCount != 3 && actionCount != 5) {
            int remaining = lastCol - lastRow;
            // Example: with 5 lines left and a page limit items[7] of 4, the 4 would leave one
            // line alone. It is cut to 3, so the next page holds 2.
            lineCount = items[7] < remaining ? items[7] : remaining;
            if (remaining - lineCount == 1) {// prevent a final line on its own page
                lineCount--;
            }
            y = items[4] == -1 ? items[3]
                    : hero.y - (viewY - 132) + 16 < items[3] - 30 - 2 ? getStat(5) == 0 ? items[3] : items[4]
                    : getStat(5) == 0 ? items[4] : items[3];
        } else {
            // Modes 3 and 5 draw a heading in palette 2 one font height above the chosen y, and
            // mode 5 also passes scriptId to Sprite as argument 0.
            int top = (items[4] == -1 ? items[3]
                    : hero.y - (viewY - 132) + 16 < items[3] - 30 - 2 ? getStat(5) == 0 ? items[3] : items[4]
                    : getStat(5) == 0 ? items[4] : items[3])
                    - font.getHeight();
            int topic = 16394;
            if (actionCount == 5) {
                topic = 16395;
            }
            font.setPalette(2);
            font.drawString(screenGraphics, getTile(topic), x, top, items[8]);
            y = top + font.lineHeight;// skip over the heading line
            lineCount = lastCol - lastRow;
            if (actionCount == 5) {
                Sprite.setArgument(scriptId, 0);
            }
        }
        if (actionCount == 1) {
            // set the clip region for the scrolling bubble dialog
            screenGraphics.setClip(0, 35, 240, 227);
        } else if (actionCount == 4) {// fade the text in and out
            // Example: on a 100-frame page, 8 frames in the alpha is 255*8/16=127. It is full in
            // the middle and falls back to 0 over the last 16 frames.
            if (pauseLength - pauseFrames < 16) {
                font.alpha = (short) (255 * (pauseLength - pauseFrames) / 16);
            } else if (pauseFrames < 16) {
                font.alpha = (short) (255 * pauseFrames / 16);
            }
        }
        font.setPalette(items[1]);
        // The line count drawWrapped returns goes into blinkTimer2, which advanceScript uses as
        // the scroll step. Alpha is reset afterwards so later text is not faded.
        blinkTimer2 = font.drawWrapped(screenGraphics, scriptLine, x, y, items[8], items[5], lastRow, lineCount);
        font.alpha = 255;
    }

    private static void drawScriptText() {
        if (scriptLine == null) {
            return;
        }
        // The bar is drawn at the top level, or nested in mode 2. The text is drawn only at the
        // top level.
        if (busy == 0 || actionCount == 2) {
            drawMenuBar();
        }
        if (busy == 0) {
            drawMenuItem();
        }
    }

    private static boolean updateScroll() {
        if (scriptLine == null) {
            return false;
        }
        // Mask 327712 advances the script and restarts the page timer only while the hero is idle
        // and unlocked and no lastKeyMask is set.
        if (isKeyDown(327712) && hero.isIdle() && !hero.isLocked() && lastKeyMask == -1) {
            advanceScript();
            pauseFrames = pauseLength;
            clearInput();
        }
        if (actionCount == 1) {
            // The page advances once its bottom passes the clip top at 35. Example: with textTop
            // 262, 10 drawn lines of height 12, cameraX>>8 must reach -347, that is cameraX
            // -88832, which at 384 per frame takes 232 frames.
            cameraX -= 384;
            int h = sprites2[menuItems[1][0]].lineHeight;
            if (textTop + (cameraX >> 8) <= blinkTimer2 * -h + 35) {
                advanceScript();
                pauseFrames = pauseLength;
            }
        } else if (pauseFrames > 0) {
            pauseFrames--;
            if (pauseFrames == 0) {
                advanceScript();
                pauseFrames = pauseLength;
            }
        } else if (isKeyDown(327712)) {
            advanceScript();
            clearInput();
        }
        // Advancing past the last page leaves scriptLine null, which ends the script text.
        if (scriptLine == null) {
            stopScript();
        }
        return false;
    }

    public static final void startScreen(int line, int displayMS, int menuId) {
        // Tile 8235 in mode 0 is skipped for player 4 and while mode 3 text runs; otherwise it
        // plays sound 14.
        boolean isTutorial1 = line == 8235 && menuId == 0;
        if (isTutorial1 && (currentPlayer == 4 || isScriptRunning() && actionCount == 3)) {
            return;
        }
        if (isTutorial1) {
            playSound(14);
        }
        scriptId = line;
        actionCount = menuId;
        // Mode 4 gets 32 extra frames to cover its 16-frame fade in and 16-frame fade out, so 100
        // becomes 132.
        if (actionCount == 4) {
            displayMS += 32;
        }
        pauseFrames = displayMS;
        pauseLength = displayMS;
        actionCount = menuId;
        // lastPageFlag starts at -1 and lastCol at 0, so the advanceScript call below always loads
        // page 0, not a scroll.
        lastPageFlag = -1;
        lastRow = 0;
        lastCol = 0;
        blinkTimer2 = 0;
        // Mode 1 text starts at y 262, the bottom edge of its 35..262 clip, so it scrolls into
        // view from below.
        if (menuId == 1) {
            textTop = 262;
            cameraX = 0;
            sprites2[0].clearCache();
            sprites2[0].setClipRange(0, 0, -1, -1);
        }
        advanceScript();
        if (displayMS <= 0) {
            setPendingAction(8192);
        }
        if (lastKeyMask != -1 && actionCount == 2) {
            loadPopup(3);
        }
    }

    public static final boolean isScriptRunning() {
        if (scriptLine != null) {
            return true;
        }
        return false;
    }

    public static final void stopScript() {
        // Mode 1 sets bit 0x20 of flags and clears the font cache. Mode 2 with lastKeyMask set
        // drops bubbleSprite.
        if (actionCount == 1) {
            flags |= 0x20;
            sprites2[0].clearCache();
        } else if (actionCount == 2 && lastKeyMask != -1) {
            bubbleSprite = null;
        }
        scriptLine = null;
        setPendingAction(-1);
        actionCount = 7;
    }

    public static final void advanceScript() {
        // Scrolls within the page while lines remain past the visible window. Example: with
        // lastCol 7 and 3 lines drawn, lastRow goes 0, then 3, then 6; at 6, 6+3 is not below 7,
        // so the next page loads. Right after a load blinkTimer2 is 0, so an advance before the
        // first draw changes nothing.
        if (lastRow + blinkTimer2 < lastCol) {
            lastRow += blinkTimer2;// scroll the visible region for the current page
            return;
        }
        lastPageFlag++;
        scriptLine = null;
        // Modes 3 and 5 have a single page each, from helpMenu[scriptId] or tile 16396. Other
        // modes take the next entry of the sceneSprites row for scriptId.
        if (actionCount == 3) {
            if (lastPageFlag == 0) {
                scriptLine = getTile(helpMenu[scriptId]);
            }
        } else if (actionCount == 5) {
            if (lastPageFlag == 0) {
                scriptLine = getTile(16396);
            }
        } else if (lastPageFlag < sceneSprites[scriptId].length) {
            scriptLine = getTile(sceneSprites[scriptId][lastPageFlag + 0]);
        }
        if (scriptLine != null) {
            short[] items = menuItems[actionCount];
            Sprite font = sprites2[items[0]];
            // The new page's line count is measured at the mode's wrap width items[5], and
            // scrolling restarts at its first line.
            lastCol = font.countLines(scriptLine, 0, font.getLength(scriptLine) - 1, items[5], Sprite.lineBuffer);
            lastRow = 0;
            blinkTimer2 = 0;
        }
    }
}
