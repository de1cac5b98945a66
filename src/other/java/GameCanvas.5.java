/*
 * A game canvas whose shared static state drives the menus, the in-level frame and an on-screen
 * message box. updateMenu reads input and, after a short confirmation delay, acts on the selected
 * item ID by opening menus, changing state or loading a level. handleGameState handles four
 * events: 0 advances one frame (input, camera, actors, timers, level change), 1 paints the scene,
 * 2 stops the game, and 5 opens the pause menu. Messages start in showMessage, which sets the type
 * and timer before calling nextMessagePage, because that call reads messageStyles[messageType];
 * updateMessage then pages the message each frame and paintMessage draws it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method here is static, so all methods share one set of menu, level and message
 * state.
 */
final class GameCanvas extends Canvas implements Runnable
{
    static GloftPOPC midlet;
    private static Sprite[] fonts;
    private static Sprite extraSprite;
    private static Sprite menuSprite;
    private static Sprite backdropSprite;
    private static Resource pendingResource;
    public static Actor player;
    public static int loadProgress;
    /**
     * Index 5 counts frames of live play and index 6 counts down the remaining time; both are
     * updated in handleGameState.
     */
    static int[] levelStats = new int[14];
    static int overlayMode;
    public static int currentLevel;
    /**
     * Checked after every world update: -1 ends the game, and any value other than currentLevel
     * loads that level.
     */
    private static int nextLevel;
    public static int gameMode;
    private static int tickCount = 0;
    private static boolean paused;
    private static int worldWidth;
    private static short[][] levelTiles;
    private static short[][] levelObjects;
    private static int worldHeight;
    private static int scrollX;
    private static int scrollY;
    private static int shakeTimer;
    public static int keyState;
    private static int keyRepeat;
    public static int redrawFlags;
    static int frameCount = 0;
    static boolean demoMode = false;
    static int[] tempBuffer;
    static boolean soundEnabled = false;
    public static int cameraX;
    private static int enemyCount;
    static int[][] enemyData;
    private static int renderFlags;
    public static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static int[] viewCenter = {120, 134, 120, 134};
    private static int cameraMode;
    private static short[] roomLinks;
    private static short[] roomFlags;
    private static short[][] roomData;
    private static byte[] levelData;
    static int mapWidth = 480;
    static int mapHeight = 402;
    static byte difficulty = 0;
    static boolean levelStarted;
    private static int transitionTimer = 0;
    private static int transitionTarget = -1;
    private static int cutsceneId = -1;
    /**
     * Stack of screen states. stateDepth is the top index, and -1 means the stack is empty;
     * paintPreviousScreen reads it from the top down.
     */
    private static int[] stateStack = new int[8];
    private static int[] stateSelections = new int[8];
    private static int[] stateCursors = new int[8];
    private static int stateDepth = -1;
    static int hintId = -1;
    static int hintTimer;
    static Graphics graphics;
    private static int menuX;
    private static int menuY;
    private static int menuTitle;
    private static int menuTitleY;
    private static int menuTextWidth;
    private static int menuItemsY;
    private static int menuWrapWidth;
    private static int menuFlags;
    private static int menuLeft;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    private static boolean menuCancelable;
    private static boolean titleOutside;
    private static int titleBoxY;
    private static int titleBoxX;
    private static int titleBoxHeight;
    private static int menuFont;
    private static short[] menuItems;
    private static int menuType = -1;
    private static int menuSelection;
    private static int menuStyle;
    private static int visibleLines;
    private static int menuPaddingX;
    private static int menuPaddingY;
    private static int menuScroll;
    private static int menuFirstItem;
    private static int menuLastItem;
    /**
     * -1 means no confirmation is running. It is set to 10 on the first confirm press and counted
     * down on each later updateMenu call.
     */
    private static int confirmDelay;
    /**
     * Per-item data, indexed like menuItems, so a menu holds at most 20 items. In itemFlags, bits
     * 0-2 block confirmation, bit 1 leaves the item out of line counts, and bit 3 is counted by
     * countMarkedItems.
     */
    private static byte[] itemFlags = new byte[20];
    private static byte[] itemLines = new byte[20];
    private static short[] itemValues = new short[20];
    /**
     * Number of stack levels below the top that are being repainted; any nonzero value suppresses
     * message text.
     */
    private static int redrawDepth = 0;
    private static boolean menuDirty;
    private static boolean gameRunning;
    public static boolean soundOn = true;
    /**
     * A null messageText means no message is showing. messageLine is the first line drawn,
     * messageLineCount the wrapped total and messageLinesShown the number drawn in the last paint.
     */
    private static byte[] messageText;
    private static int messagePage;
    private static int messageId;
    private static int messageTimer;
    private static int messageDuration;
    private static int messageType;
    private static int messageLine;
    private static int messageLineCount;
    private static int messageLinesShown;
    static int loadStep;
    private static int confirmAction;
    private static int inputDelay = 0;
    public static boolean confirmPending;
    /**
     * Fixed point with 8 fractional bits; it drops by 384 per update, which is 1.5 pixels a frame.
     */
    private static int creditsScroll;
    private static int dialogTitle;
    private static boolean gameStarted = false;
    public static boolean levelLoaded = false;
    public static Actor selectedActor;
    public static boolean actorActive;
    public static boolean fastForward;
    public static int pendingSound = -1;
    private static short[] soundQueue;
    private static boolean bossActive = false;
    private static int respawnDelay = 10;
    private static String versionText;
    static byte[] settings;
    static int pendingFlags;
    static int currentMusic = -1;
    /**
     * For each message ID, the text IDs of its pages, in order.
     */
    public static final short[][] messageTexts = {{12288}, {12290}, {12291}, {12297}, {12298}, {12292}, {8235}, {12295},
            {12296}, {12293}, {12294}, {12299}, {12300}, {0}, {1}, {2}, {12306}, {12303}, {16397}, {12305}, {16398},
            {3}};
    static final int[] fontIndices = {0, 2, 3};
    static final int[] softKeyIds = {23, 24, 0};
    static final int[] keyMasks = {12582912, 1024, 32, 2, 2129920};
    static final short[] defaultMenuItems;
    static short[] parentMenuItems;
    static short[] submenuItems;
    static short[] infoMenuItems;
    static short[] soundMenuItems;
    static short[] hintTexts;
    static short[] confirmMenuItems;

    /**
     * Returns true only when a confirmed selection has been acted on. Items -1, -2 and -3 are
     * option toggles and respond both to left/right and to confirmation.
     */
    private static boolean updateMenu()
    {
        pollInput();
        // With the 327712 keys up and no delay running, only left/right are handled. Once
        // confirmDelay leaves -1, later calls skip this test and go on to the countdown even with
        // no key held.
        if (!isKeyPressed(327712) && confirmDelay == -1)
        {
            // left and right change option items in place
            if (isKeyPressed(4112) || isKeyPressed(8256))
            {
                switch (menuItems[menuSelection])
                {
                case -3:
                    menuDirty = true;
                    changeLanguage();
                    break;
                case -2:
                    menuDirty = true;
                    toggleVibration();
                    break;
                case -1:
                    menuDirty = true;
                    toggleSound();
                    break;
                default:
                    break;
                }
            }
            return false;
        }
        // Only items with flag bits 0-2 clear can be confirmed. Menu type 3 accepts only item
        // 4193, and menu type 6 accepts nothing while menuStyle is 1.
        if ((itemFlags[menuSelection] & 7) == 0 && (menuType != 3 || menuItems[menuSelection] == 4193)
                && (menuType != 6 || menuStyle != 1))
        {
            // the selection is confirmed only after a short delay
            if (confirmDelay == -1)
            {
                confirmDelay = 10;
                return false;
            }
            // The first press sets 10, and the action then runs on the tenth following call, when
            // the count reaches 0.
            if (--confirmDelay > 0)
                return false;
            // Choosing 8207 in the type-4 menu for action 4194 turns the menu into a
            // non-cancelable message. This writes 4244 and then 8224 into the shared
            // confirmMenuItems array itself and waits 36 calls.
            if (menuType == 4 && confirmAction == 4194 && menuItems[menuSelection] == 8207)
            {
                menuCancelable = false;
                menuItems = confirmMenuItems;
                menuItems[0] = 4244;
                for (int index = 1; index < menuItems.length; index++)
                    menuItems[index] = 8224;
                confirmDelay = 36;
                menuPaddingY = 2;
                menuPaddingX = 2;
                menuDirty = true;
                return false;
            }
            switch (menuItems[menuSelection])
            {
            case -3:
                menuDirty = true;
                changeLanguage();
                break;
            case -2:
                menuDirty = true;
                toggleVibration();
                break;
            case -1:
                menuDirty = true;
                toggleSound();
                break;
            case 4096:
            case 8198:
                confirmAction = 8199;
                openMenu(16);
                break;
            case 4097:
                setState(8);
                break;
            case 4098:
            {
                // A negative saved level means the slot is empty, so the game starts at level 0
                // and records it; higher values are clamped to 13.
                gameMode = getSelectedSlot();
                int level;
                if ((level = getSavedLevel(gameMode)) < 0)
                {
                    level = 0;
                    setSavedLevel(0, gameMode);
                }
                else if (level > 13)
                {
                    level = 13;
                }
                loadLevel(level, true, false);
                break;
            }
            case 4099:
                setState(8);
                break;
            case 4100:
                menuItems = soundMenuItems;
                openMenu(24);
                break;
            case 4101:
                setState(7);
                break;
            case 4102:
                openQuitDialog();
                break;
            case 4103:
                confirmAction = 8196;
                openMenu(16);
                break;
            case 4106:
                openMenu(8);
                break;
            case 4110:
            case 4111:
            case 4112:
            case 4113:
            {
                // Items 0-3 map to modes 1-4. When the parent menu's cursor was on 4099, menu 18
                // opens instead of starting a game. Mode 4 never asks before overwriting: it
                // clears slot 4 and saves. Other modes with an existing save ask first, with
                // action 8200.
                boolean fromContinue = parentMenuItems[stateCursors[stateDepth]] == 4099;
                gameMode = menuSelection + 1;
                if (fromContinue)
                {
                    openMenu(18);
                    break;
                }
                if (gameMode != 4 && getSavedLevel(gameMode) != -1)
                {
                    confirmAction = 8200;
                    openMenu(16);
                    break;
                }
                if (gameMode == 4)
                {
                    clearSlot(4);
                    saveSettings();
                }
                startGame();
                break;
            }
            case 4125:
                openMenu(19);
                break;
            case 4167:
                menuTitle = 4167;
                menuItems = infoMenuItems;
                openMenu(17);
                break;
            case 4168:
                menuTitle = 4168;
                menuItems = submenuItems;
                openMenu(17);
                break;
            case 4193:
                confirmAction = 4194;
                openMenu(16);
                break;
            case 8193:
                showInfoScreen(10);
                break;
            // Falls through to 8194 when gameMode is not 4 and difficulty is not 1. There,
            // difficulty 0 asks for confirmation and higher values go to state 9.
            case 8216:
                if (gameMode == 4)
                {
                    resetGame();
                    startGame();
                    break;
                }
                if (difficulty == 1)
                {
                    setNextState(10);
                    leaveGame();
                    break;
                }
                // falls through
            case 8194:
                if (difficulty <= 1)
                {
                    confirmAction = 8195;
                    openMenu(16);
                }
                else
                {
                    setState(9);
                }
                break;
            case 8217:
                confirmAction = 8195;
                openMenu(16);
                break;
            case 8218:
                setNextState(10);
                leaveGame();
                break;
            default:
                break;
            }
            // Any confirmed selection returns true, including item IDs that no case handles.
            return true;
        }
        return false;
    }

    /**
     * Walks back from the selection while the items still fit in visibleLines; items with flag bit
     * 1 are passed over without counting. Example: with one-line items, visibleLines 4 and
     * selection 6, lines grow 1, 2, 3, 4 and the walk stops at 3, so items 3-6 are shown.
     */
    private static int getFirstVisibleItem()
    {
        int item = menuSelection;
        int lines = 0;
        for (; item > 0 && ((itemFlags[item] & 2) != 0
                || (lines += itemLines[item]) + itemLines[item - 1] <= visibleLines); item--)
        {
        }
        return item;
    }

    /**
     * Returns the index just past the last item that fits, counting from item. The do-while always
     * advances at least once. Example: starting at 3 with one-line items and visibleLines 4, it
     * returns 7.
     */
    private static int getLastVisibleItem(int item)
    {
        int lines = 0;
        do
        {
            if ((itemFlags[item] & 2) == 0)
                lines += itemLines[item];
            item++;
        } while (lines < visibleLines && item < menuItems.length);
        return item;
    }

    /**
     * Fills itemLines, which layoutMenu and the visible-item walks read, so it must run first. The
     * counts are cast to byte.
     */
    private static void measureMenuItems()
    {
        for (int index = 0; index < menuItems.length; index++)
        {
            byte[] text = getText(menuItems[index]);
            int length = fonts[menuFont].getTextLength(text);
            // Flag 0x1000 word-wraps each item to menuWrapWidth; otherwise only explicit '\n'
            // breaks count.
            if ((menuFlags & 0x1000) != 0)
                itemLines[index] = (byte) fonts[menuFont].countWrappedLines(text, 0, length - 1, menuWrapWidth, Sprite.charTable);
            else
                itemLines[index] = (byte) Sprite.countLines(text, 0, length - 1, '\n', Sprite.charTable);
        }
    }

    private static void layoutMenu(int padding, int offsetY, int gap, int margin)
    {
        int lines = 0;
        // A style-1 menu shows a single line; otherwise lines are summed, with visibleLines as the
        // cap and -1 meaning no cap.
        if (menuStyle == 1)
        {
            lines = 1;
        }
        else
        {
            for (int index = 0; index < menuItems.length; index++)
            {
                if ((itemFlags[index] & 2) == 0)
                {
                    lines += itemLines[index];
                    if (visibleLines != -1 && lines >= visibleLines)
                    {
                        lines = visibleLines;
                        break;
                    }
                }
            }
        }
        int lineHeight = fonts[0].lineHeight;
        // The text area is the box width minus the margin on both sides.
        menuTextWidth = menuWidth - (margin << 1);
        int titleLines = 0;
        if (menuTitle != -1 && !titleOutside)
        {
            byte[] title = getText(menuTitle);
            titleLines = fonts[0].countWrappedLines(title, 0, fonts[0].getTextLength(title) - 1, menuTextWidth, Sprite.charTable);
        }
        // Half the title block height, rounded up.
        int halfTitle = lineHeight * titleLines + 1 >> 1;
        // Example: with 3 item lines, a 1-line title, lineHeight 10, padding 4 and gap 2, the
        // height is 40 - 2 + 8 + 2 + 16 = 64. With offsetY 0 the top is 150 - 32 = 118, so the box
        // is centred on the middle of the 300-pixel screen, and the title sits at 118 + 4 + 5 + 8
        // + 1 = 136.
        menuHeight = (lines + titleLines) * lineHeight - 2 + (padding << 1) + gap + 16;
        menuTop = 150 - (menuHeight >> 1) + offsetY;
        menuTitleY = menuTop + padding + halfTitle + 8 + 1;
        menuItemsY = menuTitleY + halfTitle + gap + 1;
        // a title outside the box goes into its own box above it
        if (menuTitle != -1 && titleOutside)
        {
            // The title box ends one pixel above menuTop. Because titleLines stays 0 in this case,
            // the main box keeps no title rows.
            titleBoxY = menuTop - titleBoxHeight - 1;
            menuTitleY = titleBoxY + (titleBoxHeight + 1 >> 1) + 1;
        }
    }

    /**
     * Paints the screen under the current one. The post-increment makes index stateDepth minus the
     * old redrawDepth, so nested paint calls reach one level deeper each time; an empty stack
     * gives a black screen.
     */
    private static void paintPreviousScreen(boolean playScreen)
    {
        boolean dirty = menuDirty;
        int index;
        if ((index = stateDepth - redrawDepth++) <= -1)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 300);
            graphics.fillRect(0, 0, 240, 300);
        }
        else if (playScreen && stateStack[index] == 10)
        {
            paintPlayScreen();
        }
        else
        {
            paintState(stateStack[index], 1);
        }
        redrawDepth--;
        // Restoring menuDirty keeps the repaint of lower screens from changing the top menu's
        // dirty state.
        menuDirty = dirty;
    }

    /**
     * Clears the text highlight range so the dialog text is drawn without it.
     */
    public static final void openQuitDialog()
    {
        confirmPending = true;
        Sprite.highlightStart = -1;
        Sprite.highlightEnd = -1;
        dialogTitle = 4241;
        openMenu(17);
    }

    public static final int drawText(Graphics g, byte[] text, Sprite font, int x, int y, int anchor, int width, boolean wrap)
    {
        return font.drawText(g, text, x, y, anchor, width, 0, -1);
    }

    public static final int drawTextWithArrows(Graphics g, byte[] text, Sprite font, int x, int y, int anchor, int width,
            boolean wrap, Sprite arrows, int leftFrame, int rightFrame)
    {
        // The arrows sit 10 pixels beyond each end of text centred on x. For example, text 60
        // pixels wide puts them at x-40 and x+40.
        int offset = (font.getTextWidth(text) >> 1) + 10;
        int arrowY = y;
        int result = drawText(g, text, font, x, y, anchor, width, wrap);
        // Anchor bit 2 shifts the arrows up by half the font height; a negative frame skips that
        // arrow.
        if ((anchor & 2) != 0)
            arrowY -= font.getFontHeight() >> 1;
        if (leftFrame >= 0)
            arrows.paintFrame(leftFrame, 0, x - offset, arrowY, 0);
        if (rightFrame >= 0)
            arrows.paintFrame(rightFrame, 0, x + offset, arrowY, 0);
        return result;
    }

    public static final int countMarkedItems()
    {
        int count = 0;
        for (int index = 0; index < menuItems.length; index++)
        {
            if ((itemFlags[index] & 8) != 0)
                count++;
        }
        return count;
    }

    /**
     * Events: 0 reads keys, 1 paints, 2 launches the overlay and 3 does nothing.
     */
    private static void handleOverlay(int event)
    {
        switch (event)
        {
        case 0:
        {
            // translate the pressed key into the overlay's key code
            int key = 0;
            // Each later test overrides the earlier ones, so the highest of bits 1..512 sets the
            // code; for example, 1|4 gives 3. Outside that mask, the first matching test in the
            // chain wins.
            if (isKeyPressed(1023))
            {
                if (isKeyPressed(1))
                    key = 1;
                if (isKeyPressed(2))
                    key = 2;
                if (isKeyPressed(4))
                    key = 3;
                if (isKeyPressed(8))
                    key = 4;
                if (isKeyPressed(16))
                    key = 5;
                if (isKeyPressed(32))
                    key = 6;
                if (isKeyPressed(64))
                    key = 7;
                if (isKeyPressed(128))
                    key = 8;
                if (isKeyPressed(256))
                    key = 9;
                if (isKeyPressed(512))
                    key = 10;
            }
            else if (isKeyPressed(327712))
            {
                key = 25;
            }
            else if (isKeyPressed(131072))
            {
                key = 26;
            }
            else if (isKeyPressed(16388))
            {
                key = 21;
            }
            else if (isKeyPressed(33024))
            {
                key = 32;
            }
            else if (isKeyPressed(4112))
            {
                key = 23;
            }
            else if (isKeyPressed(8256))
            {
                key = 24;
            }
            else if (isKeyPressed(1024))
            {
                key = 11;
            }
            // A true result from the overlay resets the game and skips the rest of the event.
            if (Overlay.handleKey(key))
            {
                resetGame();
                return;
            }
            break;
        }
        case 1:
            Overlay.paint(graphics);
            return;
        case 2:
            // Music stops before launch, settings[0] is set and saved, and the pending resource is
            // released.
            playMusic(-1);
            currentMusic = -1;
            Overlay.launch(new String(getText(4107)), overlayMode);
            settings[0] = 1;
            saveSettings();
            pendingResource = null;
            break;
        case 3:
            return;
        default:
            break;
        }
    }

    public static final void openTimeUpMenu()
    {
        openMenu(14);
    }

    /**
     * false saves progress and unloads the level. true keeps the level but closes the message and
     * clears effects and sounds. Both paths then reset actors, camera, timers and brightness.
     */
    private static void cleanupLevel(boolean keepLevel)
    {
        if (!keepLevel)
        {
            saveProgress();
            unloadLevel();
        }
        else
        {
            closeMessage();
            clearEffects();
            clearSounds();
        }
        actorActive = false;
        Actor.activeTarget = null;
        selectedActor = null;
        respawnDelay = 10;
        enemyCount = 0;
        enemyData = null;
        shakeTimer = 0;
        bossActive = false;
        demoMode = false;
        resetActors();
        resetCamera();
        resetTimers();
        setBrightness(240);
    }

    private static void initPlayerView()
    {
        int count = 0;
        int source;
        // A running cutscene chooses the animation; otherwise player property 1 does.
        if (cutsceneId != -1)
            source = cutsceneId;
        else
            source = player.getProperty(1);
        int animation;
        if ((animation = findAnimation(source)) != -1)
            setAnimation(animation, false);
        short targetX = player.getProperty(2);
        short targetY = player.getProperty(3);
        // When properties 2 and 3 give a fixed target, the camera centres there and the camera and
        // visibility updates are skipped.
        if (targetX != -1 && targetY != -1)
        {
            centerCamera(targetX, targetY);
            return;
        }
        centerCamera(player.posX, player.posY);
        updateCamera();
        // Visibility is computed once with flags 65569, and the caller's flags are then restored.
        int savedFlags = renderFlags;
        renderFlags = 65569;
        updateVisibility();
        renderFlags = savedFlags;
    }

    private static void updateWorld()
    {
        updateActors();
    }

    private static void handleGameState(int event)
    {
        if (event == 0)
        {
            gameRunning = true;
            boolean demo = isDemoPlaying();
            boolean tutorial = gameMode == 1;
            // In mode 1, key 131072 outside a demo, or demo flag 32 during one, skips the demo.
            if (tutorial && (isKeyPressed(131072) && !demo || demoMode && testDemoFlag(32)))
                skipDemo();
            updateTime();
            if (tutorial && handleTutorial())
                return;
            // Left soft key: 8215 in mode 1 and 8209 in a cutscene. A replay shows none.
            int leftKey = tutorial ? 8215 : -1;
            int extra = 0;
            if (cutsceneId != -1)
            {
                // During a cutscene this key restarts the level, unless a type-2 message is up,
                // which it closes instead.
                if (isKeyPressed(131072))
                {
                    if (!hasMessage() || messageType != 2)
                    {
                        restartLevel();
                        return;
                    }
                    closeMessage();
                }
                leftKey = 8209;
            }
            else if (demo)
            {
                leftKey = -1;
            }
            setSoftKeys(leftKey, -1);
            // Pausing is checked before any world update, so a paused frame moves nothing.
            if (isKeyPressed(262144))
            {
                openPauseMenu();
                return;
            }
            gameStarted = true;
            updateCamera();
            updateVisibility();
            updateDoors();
            updateTraps();
            updatePlayer();
            if (updateMessage())
                return;
            // Flag bit 4 asks for a level restart. It is ignored during a replay and cleared once
            // handled.
            if ((pendingFlags & 4) != 0 && !isDemoPlaying())
            {
                restartLevel();
                pendingFlags &= ~4;
                return;
            }
            updateEnemies();
            if (demo)
            {
                // Fast-forward runs replay steps until stepReplay returns false; when
                // advanceReplay then fails, fast-forward ends and the message closes.
                if (fastForward)
                {
                    while (stepReplay())
                        updateFrame();
                    if (!advanceReplay())
                    {
                        fastForward = false;
                        closeMessage();
                    }
                }
                else
                {
                    updateFrame();
                    advanceReplay();
                }
            }
            else
            {
                levelStats[5]++;
                // count down the remaining time on the timed levels
                if (currentLevel <= 11 && levelStats[6] > 0)
                {
                    levelStats[6]--;
                    if (levelStats[6] == 0)
                    {
                        if (gameMode == 4)
                            openTimeUpMenu();
                        else
                            showMessage(20, 144, 0);
                    }
                }
                int counter;
                // When variable 4 steps from 1 to 0, the player's current y becomes checkpointY.
                if ((counter = getVariable(4)) > 0)
                {
                    setVariable(4, counter - 1);
                    if (counter == 1)
                        player.checkpointY = player.posY;
                }
            }
            updateWorld();
            if (nextLevel == -1)
            {
                finishGame();
                resetGame();
                return;
            }
            if (nextLevel != currentLevel)
            {
                loadLevel(nextLevel, false, false);
                return;
            }
        }
        else
        {
            if (event == 1)
            {
                // Nothing is painted until an update has set gameRunning.
                if (!gameRunning)
                    return;
                if (paintOverlay())
                    return;
                // Message types 1 and 2 cover the whole screen, so the scene and HUD are skipped.
                boolean fullScreen = messageType == 1 || messageType == 2;
                if (!fullScreen)
                    paintScene(true);
                paintWorld(true, demoMode);
                if (!fullScreen)
                    paintHud();
                // A set sign bit in the player flags repaints the foreground after the player
                // sprite update, over the world. Messages and soft keys come last so they stay on
                // top.
                if ((player.flags & 0x80000000) != 0)
                {
                    player.updateSprite();
                    paintForeground(graphics, false);
                }
                paintMessage();
                paintSoftKeys();
                return;
            }
            // Pauses unless a type-2 message is showing.
            if (event == 5)
            {
                if (!hasMessage() || messageType != 2)
                {
                    openPauseMenu();
                    return;
                }
            }
            else if (event == 2)
            {
                // Stops painting until the next update sets gameRunning again.
                gameRunning = false;
            }
        }
    }

    static final void paintScene(boolean full)
    {
        prepareFrame(full);
        paintForeground(graphics, true);
    }

    /**
     * A solid rectangle with one-pixel lines in topColor and bottomColor along its top and bottom
     * edges.
     */
    private static void fillBar(int x, int y, int width, int height, int fillColor, int alpha, int topColor,
            int bottomColor)
    {
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(topColor);
        graphics.fillRect(x, y, width, 1);
        graphics.setColor(bottomColor);
        graphics.fillRect(x, y + height - 1, width, 1);
    }

    private static void paintMessageBackground()
    {
        if (messageType != 0 && messageType != 3 && messageType != 5)
        {
            // Types 1 and 2 blank the screen; a cutscene type 2 adds the backdrop only at the top
            // redraw level.
            if (messageType == 1 || messageType == 2)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 300);
                if (messageType == 2 && cutsceneId != -1 && redrawDepth == 0)
                    backdropSprite.paintImage(graphics, 2, 240, 300, 0, 0, 0);
            }
            return;
        }
        // the box moves to the other position when the player would be hidden behind it
        fillBar(0, (messageStyles[messageType][4] == -1 ? messageStyles[messageType][3]
                : player.posY - (cameraY - 134) + 16 < messageStyles[messageType][3] - 30 - 2
                        ? getVariable(5) == 0 ? messageStyles[messageType][3] : messageStyles[messageType][4]
                : getVariable(5) == 0 ? messageStyles[messageType][4] : messageStyles[messageType][3]) - 30,
                240, 60, 0, 153, 16238119, 16238119);
    }

    private static void paintMessageText()
    {
        short[] style = messageStyles[messageType];
        Sprite font = fonts[style[0]];
        short x = style[2];
        int lineCount;
        int y;
        // Scrolling text draws every line at the scrolled y, clipped to rows 35-265.
        if (messageType == 1)
        {
            lineCount = messageLineCount;
            y = menuItemsY + (creditsScroll >> 8);
        }
        else if (messageType != 3 && messageType != 5)
        {
            int remaining = messageLineCount - messageLine;
            // At most style[7] lines per page, drawing one fewer when exactly one line would be
            // left over. Example: a limit of 3 with 4 lines remaining gives pages of 2 and 2.
            lineCount = style[7] < remaining ? (int) style[7] : remaining;
            if (remaining - lineCount == 1)
                lineCount--;
            y = style[4] == -1 ? (int) style[3]
                    : player.posY - (cameraY - 134) + 16 < style[3] - 30 - 2
                            ? getVariable(5) == 0 ? (int) style[3] : (int) style[4]
                    : getVariable(5) == 0 ? (int) style[4] : (int) style[3];
        }
        else
        {
            // Types 3 and 5 draw a title one font height above the box y, in palette 2, and then
            // all remaining lines below it.
            int titleY = (style[4] == -1 ? style[3]
                    : player.posY - (cameraY - 134) + 16 < style[3] - 30 - 2
                            ? getVariable(5) == 0 ? style[3] : style[4]
                    : getVariable(5) == 0 ? style[4] : style[3])
                    - font.getFontHeight();
            int offset = 0;
            int titleId = 16394;
            if (messageType == 5)
                titleId = 16395;
            font.setPalette(2);
            font.drawString(graphics, getText(titleId), x, titleY, style[8]);
            y = titleY + font.lineHeight;
            lineCount = messageLineCount - messageLine;
            if (messageType == 5)
                Sprite.setTextParam(messageId, 0);
        }
        if (messageType == 1)
            graphics.setClip(0, 35, 240, 230);
        font.setPalette(style[1]);
        // The number of lines drawn is kept so that nextMessagePage knows how far to advance.
        messageLinesShown = font.drawText(graphics, messageText, x, y, style[8], style[5], messageLine, lineCount);
    }

    private static void paintMessage()
    {
        if (messageText == null)
            return;
        // A type-2 background is also drawn under stacked screens, while text only appears at the
        // top level.
        if (redrawDepth == 0 || messageType == 2)
            paintMessageBackground();
        if (redrawDepth == 0)
            paintMessageText();
    }

    private static boolean updateMessage()
    {
        if (messageText == null)
            return false;
        // Paging by key is allowed only while the player is idle and not busy, and never in a
        // cutscene; the timer restarts.
        if (isKeyPressed(327712) && player.isIdle() && !player.isBusy() && cutsceneId == -1)
        {
            nextMessagePage();
            messageTimer = messageDuration;
            resetKeys();
        }
        if (messageType == 1)
        {
            // scrolling text moves on once its last line has left the screen
            creditsScroll -= 384;
            int lineHeight = fonts[messageStyles[1][0]].lineHeight;
            if (menuItemsY + (creditsScroll >> 8) <= messageLinesShown * -lineHeight + 35)
            {
                nextMessagePage();
                messageTimer = messageDuration;
            }
        }
        else if (messageTimer > 0)
        {
            messageTimer--;
            if (messageTimer == 0)
            {
                nextMessagePage();
                messageTimer = messageDuration;
            }
        }
        else if (isKeyPressed(327712))
        {
            nextMessagePage();
            resetKeys();
        }
        // Paging past the last page leaves messageText null, which closes the message.
        if (messageText == null)
            closeMessage();
        return false;
    }

    public static final void showMessage(int id, int duration, int type)
    {
        boolean hint;
        // Hint 8235 as type 0 is dropped in mode 4 or while a type-3 message shows; otherwise it
        // plays sound 14.
        if ((hint = id == 8235 && type == 0) && (gameMode == 4 || hasMessage() && messageType == 3))
            return;
        if (hint)
            playSound(14);
        messageId = id;
        messageType = type;
        // Type 4 adds 32 frames to the duration.
        if (messageType == 4)
            duration += 32;
        messageTimer = duration;
        messageDuration = duration;
        messageType = type;
        // Page -1 makes the following nextMessagePage call load page 0.
        messagePage = -1;
        messageLine = 0;
        messageLineCount = 0;
        messageLinesShown = 0;
        if (type == 1)
        {
            // Scrolling text starts at row 265, the bottom of its clip window.
            menuItemsY = 265;
            creditsScroll = 0;
            fonts[0].clearTextCache();
            fonts[0].setTextWindow(0, 0, -1, -1);
        }
        nextMessagePage();
        // An untimed message applies key mask 8192 until closeMessage restores -1.
        if (duration <= 0)
            setKeyMask(8192);
        if (cutsceneId != -1 && messageType == 2)
            setViewMode(3);
    }

    public static final boolean hasMessage()
    {
        if (messageText != null)
            return true;
        return false;
    }

    public static final void closeMessage()
    {
        if (messageType == 1)
        {
            redrawFlags |= 0x20;
            fonts[0].clearTextCache();
        }
        else if (messageType == 2 && cutsceneId != -1)
        {
            backdropSprite = null;
        }
        messageText = null;
        setKeyMask(-1);
        // 7 matches none of the types the paint and update code test.
        messageType = 7;
    }

    public static final void nextMessagePage()
    {
        if (messageLine + messageLinesShown < messageLineCount)
        {
            messageLine += messageLinesShown;
            return;
        }
        messagePage++;
        messageText = null;
        // Types 3 and 5 have only page 0; other types page through messageTexts[messageId].
        if (messageType == 3)
        {
            if (messagePage == 0)
                messageText = getText(hintTexts[messageId]);
        }
        else if (messageType == 5)
        {
            if (messagePage == 0)
                messageText = getText(16396);
        }
        else if (messagePage < messageTexts[messageId].length)
        {
            messageText = getText(messageTexts[messageId][messagePage]);
        }
        if (messageText != null)
        {
            short[] style = messageStyles[messageType];
            Sprite font = fonts[style[0]];
            // The new page is wrapped to the style's width, style[5].
            messageLineCount = font.countWrappedLines(messageText, 0, font.getTextLength(messageText) - 1, style[5], Sprite.charTable);
            messageLine = 0;
            messageLinesShown = 0;
        }
    }
}
