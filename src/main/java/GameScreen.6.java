/*
 * Drives the game through numbered states. Each state number goes through dispatchCommand to a
 * handler that receives 0 to update, 1 to paint, 2 on entry and 3 on exit. Entered states are kept
 * on a small stack of three parallel arrays, managed by pushState, popState, unwindTo and
 * switchState. State 9 is a loading screen: on each update, runStep performs one queued command
 * code with its argument, and eventFlags decides what the loading screen draws. setupIntro,
 * setupGameMenu and setupLevelScreen queue those codes through pushEvent before state 9 starts.
 * The queue often ends with code 25, which switches to the next state. paint keeps the Canvas
 * Graphics in screenGraphics only while the paint event is dispatched.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameScreen extends Canvas implements Runnable {
	/**
	 * Used for the BLOOD application property and passed to Config.init during loading.
	 */
	static GloftPOPC midlet;

	private static Sprite sprites2[];

	private static Dialog dialog;
	public static Sprite sprites[] = new Sprite[32];

	private static Sprite background2, cursorSprite, bottomPanel, bgSprite;
	private static Sprite activeMenu, bubbleSprite;

	private static Dialog currentMenu;

	public static Player2 hero;
	private static int slotValues[] = new int[8];

	/**
	 * Command codes and their integer arguments sit side by side: runStep reads both at cmdIndex,
	 * with room for 64 entries.
	 */
	static byte cmdCodes[] = new byte[64];
	static int tileFlags[] = new int[64];
	/**
	 * Cleared when the loading state exits; drawScreen uses eventCount - 1 as the progress bar's
	 * maximum.
	 */
	static byte eventCount;
	static byte cmdIndex;
	/**
	 * Bits read by runStep and drawScreen: 1 blacks out the top 269 rows, 2 fills a gradient, 4
	 * paints the layout, 8 skips the entry prerender, 0x10 creates the dialog, 0x20 shows tip text
	 * and 0x40 draws the progress bar. For example, 116 is 0x40|0x20|0x10|4.
	 */
	static byte eventFlags;
	static boolean editMode, vibrationEnabled;
	static int stats[] = new int[14];
	/**
	 * Set to 1 by command 6 only when the BLOOD property is exactly "0"; initHudA passes it to
	 * setResourceFlag(0, ...).
	 */
	static int bloodEnabled = 0;

	public static int currentLevel;
	private static int pendingLevel2;
	public static int gameMode2;
	public static int pixelsPerStep;
	private static int screenTimer = 0;
	private static Image background;
	private static Graphics backBuffer;
	private static boolean dirty4;

	private static int menuX, menuY, menuWidth, menuHeight;
	private static short itemTable[][];
	private static int cursorX;
	private static int camX, camY, cursorHeight;
	public static int frameCount;
	static int exitPage;
	private static Sprite loadedSprites[];
	static boolean dirty = false;
	private static int menuIndex;
	private static int fadeStep;
	private static int fadeTarget2, fadeCount;
	private static int frameIndex;
	private static int introTimer;
	private static int blinkTimer;

	public static int flags;

	private static int iconIndex;
	private static Dialog cursorTile;

	static int drawState = 0;
	static int cursor = 0;
	static boolean dirty2 = false;
	static int keyHeld[];

	static int buttonMask = 0;

	static int frameSkip;

	public static int buttonStates[];
	public static int cameraX, cameraY, cameraZ;
	private static int animTimer, bonusCounter;
	public static Actor cameraTarget;
	private static int animOffset, animSpeed;
	public static int viewX, viewY;
	private static int lastRegion = 0;
	private static int cellRows;
	private static short glyphX[], glyphY[];
	private static byte compressedData[];
	private static short cellAnim[];
	private static long timestamps[];
	static int cellWidth = 480;
	static int maxY = 397;
	private static short cellMask[], cellState[];
	static byte gameMode = 0;
	static int dialogValues[];
	static boolean fireHeld;
	static long lastFrameTime;
	static int drawPhase;
	static int focusIndex = -1;
	static int animTick, animPeriod;
	private static final int UNDEF = -1;
	static boolean active;

	static final int START = 327712;

	/**
	 * Paired with lastKeyMask: enterLevel stores the requested level here when it sends the player
	 * to a different level, and advanceLevel copies it to pendingLevel2.
	 */
	private static int lastTextId = UNDEF;
	/**
	 * Is -1 when enterLevel made no redirect. The summary state later reuses it as a bit set of
	 * unlock notices, with bits 1, 2 and 4.
	 */
	private static int lastKeyMask = UNDEF;
	private static byte levelData2[];

	// State stack: previous state, its cell index and its command position
	private static int keyHistoryA[] = new int[8];
	private static int keyHistoryB[] = new int[8];
	private static int keyHistoryC[] = new int[8];
	/**
	 * Index of the top saved entry; -1 means the stack is empty. The arrays hold 8 entries, so at
	 * most 8 states can sit underneath the current one.
	 */
	private static int lineIndex = UNDEF;
	/**
	 * Stays negative until the first switch, so switchState sends no exit event the first time.
	 */
	static int currentState = UNDEF;

	static int frameNo;

	static Graphics screenGraphics;

	public static long lastPaintTime;

	private static int fadeTarget;
	private static int fadeValue;

	private static int anchor;

	private static int boxX, centerX, baseY, boxW, boxH;
	private static int activeIndex;

	private static short cellTypes[];

	private static int cellIndex = UNDEF;
	private static int commandPos;

	private static int listOffset;

	private static int choiceTarget;
	private static Dialog currentPanel;
	private static int busy = 0;
	private static boolean needsRedraw2;
	private static boolean updatePending;

	static int statusFlags;

	private static int phase;

	private static int cacheSlot;

	private static boolean chargingAttack;
	private static int angleTable[] = new int[2];
	public static boolean needsRedraw;
	private static short fontExtra[];
	private static String currentText;

	private static short fontLayout[];
	private static int loadStartTime;

	static int cheatMatched;

	static boolean stateFlag;

	static int currentTrack = UNDEF, currentSound = UNDEF, currentPriority;

	static final int groupFileIds[] = { 23, 24, 0 };
	static final int cellFlags[] = { 12582912, 1024, 32, 2, 2129920 };

	static short levelOrder[];

	/**
	 * menuKinds gives a 0/1 menu kind per level below 11. stateTable is read four entries per
	 * level: the first is a redirect value, where negative means none, and the second is a
	 * focusIndex. musicTable, indexed by level, replaces focusIndex unless its entry is -1.
	 */
	static final byte menuKinds[];
	static final byte levelTypes[];
	static final int[] stateTable;
	static final int[] musicTable;

	/**
	 * The loading state's handler. Event 0 performs one queued command, event 1 paints, event 2
	 * prepares the screen and event 3 tears it down.
	 */
	static final void runStep(int state) {
		if (state == 0) {
			// active is set only by the paint event, so no command runs before the loading screen
			// has been painted once.
			if (!active) {
				return;
			}
			if (cmdIndex == 0) {
				System.gc();
			}
			if (dialog != null) {
				dialog.update();
			}
			byte cmd = cmdCodes[cmdIndex];
			int arg = tileFlags[cmdIndex];
			// While an event is pending, the queue waits until the START mask reads as down.
			if ( hasPendingEvent() && !isKeyDown(START)) {
				return;
			}
			// Any exception from a loading command is swallowed, so advanceAnim still runs and the
			// queue keeps moving.
			try {
				switch (cmd) {
				case 0:
					setViewport(272, 297);
					allocateVisibility(17, 18);
					break;
				case 1:
					loadResourceFile(arg);
					break;
				case 2:
					sprites2[0].prepare();
					sprites2[0].buildFrames(0, 0, -1, -1);
					break;
				case 3:
					int offsetX = 0;
					int offsetY = 0;
					break;
				case 4:
					loadMainResources();
					break;
				case 6:
					loadStartTime = (int) lastFrameTime;
					initEntities();
					initLru();
					initPages();
					String appProperty;
					if ((appProperty = ((MIDlet) midlet).getAppProperty("BLOOD")) != null && appProperty.compareTo("0") == 0) {
						bloodEnabled = 1;
					}
					break;
				case 7:
					Config.init(midlet);
					break;
				case 8:
					updateSpriteSheet(currentLevel);
					break;
				case 9:
					resetCamera();
					clearAllFillRects();
					hero.resetState();
					hero.initPosition();
					setCameraTarget(hero);
					setSoftLabels(-1, -1);
					resetGame(false);
					dirty4 = true;
					restoreScene();
					Sprite bar;
					(bar = getSprite(0, 23)).setAnimation(0, 4);
					break;
				case 10:
					initObjects();
					break;
				case 11:
					levelData2 = readBytes(0);
					loadLevel();
					levelData2 = null;
					break;
				case 12:
					loadScripts(readBytes(1));
					break;
				case 13:
					Player2.preload(9);
					break;
				case 14:
					preloadSounds(arg);
					break;
				case 15:
					releaseUnused();
					loadRequestedResources();
					clearResourceFlags();
					break;
				case 16:
					// Menu kind 0 is used when states are stacked beneath this one, and kind 1
					// when the stack is empty.
					initMenu((lineIndex != UNDEF) ? 0 : 1);
					if (currentPanel == null) {
						currentPanel = new Dialog();
						currentPanel.sprite = getSprite(1, 23);
						currentPanel.setState(0);
					}
					break;
				case 17:
					loadPages(2, getLastIndex());
					break;
				case 18:
					animPeriod = getPageCount();
					// Sized once, to one more than the page count, and indexed by animTick.
					if (loadedSprites == null) {
						loadedSprites = new Sprite[animPeriod + 1];
					}
					int index, first = getTileInfo(index = animTick, 2), second = getTileInfo(index, 4);
					if (loadedSprites[index] == null && first != -1) {
						createPageSprite(first, index, second);
					}
					break;
				case 19:
					loadRecord();
					gameMode2 = getCurrentSlot();
					break;
				case 21:
					stopPlayer(-1);
					currentTrack = -1;
					playSound(15);
					break;
				case 22:
					popState();
					break;
				case 23:
					initPlayers(23);
					break;
				case 24:
					initSpriteSheets();
					break;
				case 25:
					switchState(arg);
					break;
				case 26:
					applyLoadedData();
					break;
				}
			} catch (Exception ex) {
			}
			// A pending event sets drawPhase to 3 so the next paint redraws both the main area and
			// the bottom strip.
			advanceAnim();
			if (hasPendingEvent()) {
				drawPhase = 3;
				return;
			}
		} else if (state == 1) {
			active = true;
			// Bit 4 asks for a view refresh before painting, and is cleared once that refresh is
			// done.
			if ((drawPhase & 4) != 0) {
				refreshView(false);
				drawPhase &= ~4;
			}
			if (getLoadMode() == 6 && drawPhase == 3) {
				screenGraphics.setClip(0, 0, 240, 297);
				drawLoadingBackground(screenGraphics, 0, 0);
				drawPhase = 0;
			}
			drawScreen(screenGraphics);
			drawPhase = 0;
			return;
		} else if (state == 2) {
			active = false;
			cmdIndex = 0;
			animTick = 0;
			animPeriod = 1;
			if (focusIndex == -1) {
				// With no tip chosen, one is picked at random from levelOrder.
				focusIndex = levelOrder[randomBelow(levelOrder.length)];
			}
			if (lastKeyMask == -1 && (eventFlags & 0x20) != 0) {
				loadPopup(menuKind(currentLevel));
			}
			if ((eventFlags & 0x10) != 0) {
				dialog = new Dialog();
				dialog.init(sprites2[0], 2, 8192, 120, 283, 3, 0, 12);
				dialog.setBackground(background, 0, 0);
			}
			drawPhase = 3;
			// Without flag 8, the screen is drawn once into backBuffer with the dialog and
			// progress-bar bits turned off. Afterwards only those two bits are kept, so 116
			// becomes 0x50.
			if ((eventFlags & 8) == 0) {
				if (getLoadMode() != 4) {
					showIdleScreen();
				}
				byte eventFlagsSaved = eventFlags;
				eventFlags &= ~(0x40 | 0x10);
				prepareLoadingScreen(6);
				drawScreen(backBuffer);
				eventFlags = eventFlagsSaved;
				eventFlags &= 0x40 | 0x10;
				backBuffer.setClip(0, 0, 272, 297);
				bubbleSprite = null;
				return;
			}
		} else if (state == 3) {
			eventCount = 0;
			focusIndex = -1;
			drawPhase = 0;
			if ((eventFlags & 0x10) != 0) {
				dialog = null;

			}
			bubbleSprite = null;
			return;
		} else if (state == 5) {
			// All three drawPhase bits (7) ask for a full repaint.
			drawPhase = 7;
			return;
		}
	}

	/**
	 * Paints the loading screen inside a 240x297 clip. drawPhase bit 1 repaints the upper area and
	 * bit 2 repaints the 28-row strip at y 269; eventFlags picks the content.
	 */
	static final void drawScreen(Graphics g) {
		g.setClip(0, 0, 240, 297);

		if ((eventFlags & 1) != 0) {
			if ((drawPhase & 1) != 0) {
				g.setColor(0);
				g.setClip(0, 0, 240, 269);
				g.fillRect(0, 0, 240, 269);
			}
		} else if ((eventFlags & 2) != 0) {
			if ((drawPhase & 1) != 0) {
				fillGradientRect(g, 0, 0, 240, 297, 0xff000000, 0xff000000, false, false);
			}
		} else if ((eventFlags & 4) != 0 && (drawPhase & 1) != 0) {
			paintLayout(g);
			if ((eventFlags & 0x20) != 0) {
				if (lastKeyMask == -1) {
					drawTranslucentRect(g, 1, 120, 297, 0, 0, 0);
				}
				byte tile[] = getTile(focusIndex);
				// The tip box is 14 pixels per wrapped line plus 16. It is centred on the 297-row
				// screen, then raised by 25. For 3 lines: height 58, top 148 - 29 - 25 = 94.
				int i2 = 0, width, height = (width = sprites2[0].countLines(tile, 0, sprites2[0].textLength(tile) - 1, 192, Sprite.wrapOffsets)) * 14 + 16;
				i2 += ((297 >> 1) - (height >> 1));
				i2 -= 25;
				drawBox(g, 0, i2, 240, height, 0, 11053311, true);
			}
		}
		g.setClip(0, 0, 240, 297);
		if ((eventFlags & 0x20) != 0) {
			if ((drawPhase & 1) != 0) {
				sprites2[0].setPalette(0);
				sprites2[0].drawWrappedText(g, getTile(focusIndex), 120, 123, 4099, 192, 0, -1);
			}
		}
		boolean reset;
		if (reset = ((drawPhase & 2) != 0)) {
			if ((eventFlags & 0x20) != 0) {
				drawBox(g, 0, 269, 240, 28, 0, 11053311, true);
			} else {
				g.setColor(0);
				g.setClip(0, 269, 240, 28);
				g.fillRect(0, 269, 240, 28);
			}
		}
		// When an event is pending, the dialog is painted in place of the progress bar. It is told
		// whether the strip was just cleared.
		if (hasPendingEvent()) {
			dialog.paint(!reset);
			return;
		}
		if ((eventFlags & 0x40) != 0) {
			drawProgressBar(g, 60, 280 + 9, 120, 3, eventCount - 1, cmdIndex, 0xff0000, 0xffffff);
		}
	}

	/**
	 * Loads the menu sprites. kind selects both the sprite and its palette. The extra panel Dialog
	 * is made once, and only when Config.menuPanelEnabled is set.
	 */
	static final void initMenu(int kind) {
		cursorSprite = background2 = loadSprite(2, true, false, kind);
		cursorSprite.setPalette(kind);
		bottomPanel = loadSprite(3, true, false, 0);
		if (currentMenu == null && Config.menuPanelEnabled) {
			currentMenu = new Dialog();
			currentMenu.sprite = loadSprite(4, true, false, 0);
			currentMenu.setState(0);
			currentMenu.setPosition(0, 0);
			currentMenu.setBackground(background, 0, 0);
			currentMenu.setBounds(0, 153, -1, -1, -1, -1);
		}
	}

	static final int menuKind(int index) {
		// Levels 11 and above always get kind 3. Lower levels get 0 or 1 from menuKinds.
		return (index >= 11) ? 3 : menuKinds[index] == 0 ? 0 : 1;
	}

	/**
	 * Loads the popup sprite from resource "/21". If that fails, the trace is printed and
	 * bubbleSprite is not assigned.
	 */
	static final void loadPopup(int index) {
		try {
			loadResource("/21");
			bubbleSprite = loadSprite(index, true, false, 0);
			closeStream();
		} catch (Exception ex) {
			Exception error = ex;
			ex.printStackTrace();
		}
	}

	static final boolean isBlinkOn(int period) {
		// True for the first period frames of each 2*period cycle. With period 5, frames 0-4 are
		// on and 5-9 are off.
		return ((frameNo % (period << 1)) < period);
	}

	/**
	 * Draws the text only in the visible half of the blink, and returns whether it drew.
	 */
	static final boolean drawBlinking(Graphics graphics, int period, int x, int y, int anchorY, int textId, int spriteSlot, int frame) {
		if (isBlinkOn(period)) {
			sprites2[spriteSlot].setPalette(frame);
			sprites2[spriteSlot].drawText(graphics, getTile(textId), x, y, anchorY);
			return true;
		}
		return false;
	}

	/**
	 * Clamps value to 0..max, then fills a rounded bar inside an outline that is width+2 by
	 * height+2.
	 */
	static final void drawProgressBar(Graphics g, int x0, int y0, int width, int height, int max, int value, int color0, int color1) {
		if (value > max) {
			value = max;
		} else if (value < 0) {
			value = 0;
		}
		// Uses 8 fractional bits, dividing before multiplying. With width 120 and max 10, value 4
		// gives 30720/10*4 >> 8 = 48 pixels. With max 7 a full bar is 119 pixels.
		int drawWidth = (width << 8) / max * value;
		g.setClip(x0, y0, width + 2, height + 2);
		g.setColor(color0);
		g.fillRoundRect(x0 + 1, y0, drawWidth >> 8, height, 2, 2);
		g.setColor(color1);
		g.drawRoundRect(x0, y0, width, height, 2, 2);
	}

	/**
	 * Mixes each RGB channel linearly by ratio/base, using 12-bit fixed point, and drops the alpha
	 * bits. Blending 0 toward 0xFF0000 at 1/2 gives red (255<<12)/2 >> 12 = 127.
	 */
	static final int blendColor(int color1, int color2, int ratio, int base) {
		if (color1 == color2) {
			return color1;
		} else {
			int r1 = (color1 >> 16) & 0xff, g1 = (color1 >> 8) & 0xff, b1 = color1 & 0xff;
			int r2 = (color2 >> 16) & 0xff, g2 = (color2 >> 8) & 0xff, b2 = color2 & 0xff;
			return ((r1 + (((r2 - r1) << 12) * ratio / base >> 12)) << 16) | ((g1 + (((g2 - g1) << 12) * ratio / base >> 12)) << 8) | (b1 + (((b2 - b1) << 12) * ratio / base >> 12));
		}
	}

	static final void initHudA() {
		requestResource(1507328);
		requestResource(1507329);
		requestResource(1572864);
		requestResource(3);
		setResourceFlag(0, bloodEnabled);
	}

	/**
	 * Play mode 1 requests two extra resources and sets resource flag 18.
	 */
	static final void initHudB() {
		requestResource(4);
		if (gameMode2 == 1) {
			requestResource(27);
			requestResource(26);
			setResourceFlag(18, 1);
		}
		requestResource(1);
	}

	/**
	 * Pops until the current state has nothing stacked below it. If the start menu still needs
	 * loading, it queues that load, plus code 21 and a final code 25 that goes to state 7, and
	 * runs state 9. Otherwise it goes straight to state 7.
	 */
	static final void finishLoad() {
		while (previousStateOf(currentState) != UNDEF) {
			popState();
		}
		eventFlags = 72;
		if (initStartMenu()) {
			pushEvent(21, UNDEF);
			pushEvent(25, 7);
			switchState(9);
		} else {
			switchState(7);
		}
	}

	/**
	 * Returns true only when it queued the start-menu loads, which happens when background2 has
	 * not been loaded.
	 */
	static final boolean initStartMenu() {
		if (background2 == null) {
			pushEvent(1, 3);
			pushEvent(16, UNDEF);
			pushEvent(26, UNDEF);
			pushEvent(14, 32768);
			return true;
		}
		return false;
	}

	/**
	 * Queues the game-menu load. The last queued command is code 22, which pops the loading state
	 * and returns to the state that pushed it.
	 */
	static final void setupGameMenu() {
		initHudA();
		eventFlags = 72;
		pushEvent(23, -1);
		pushEvent(14, 65536);
		pushEvent(0, UNDEF);
		pushEvent(15, UNDEF);
		pushEvent(7, UNDEF);
		pushEvent(6, UNDEF);
		pushEvent(1, 2);
		pushEvent(13, UNDEF);
		pushEvent(26, UNDEF);
		initStartMenu();
		pushEvent(22, UNDEF);
	}

	/**
	 * Queues the intro load. It uses flag 8 only, so state 2 skips the prerender, and the final
	 * command switches to state 2.
	 */
	static final void setupIntro() {
		eventFlags = 8;
		pushEvent(24, UNDEF);
		pushEvent(4, UNDEF);
		requestResource(1507328);
		requestResource(1507329);
		pushEvent(15, UNDEF);
		pushEvent(19, UNDEF);
		pushEvent(25, 2);
	}

	/**
	 * Requests both HUD resource groups and queues the level load with flags 116. The final code
	 * 25 switches to state 10 once the queue finishes.
	 */
	static final void setupLevelScreen(int index, boolean flag) {
		initHudA();
		initHudB();
		eventFlags = 116;
		pushEvent(1, index + 6);
		pushEvent(17, UNDEF);
		pushEvent(11, UNDEF);
		pushEvent(12, UNDEF);
		pushEvent(26, UNDEF);
		pushEvent(1, 5);
		pushEvent(18, UNDEF);
		pushEvent(26, UNDEF);
		pushEvent(14, bitMask(index));
		pushEvent(15, UNDEF);
		pushEvent(10, UNDEF);
		pushEvent(8, UNDEF);
		pushEvent(5, UNDEF);
		pushEvent(9, UNDEF);
		cellIndex = UNDEF;
		int step = 0;
		pushEvent(25, 10);
	}

	/**
	 * Adds two steps to clearLevelState: it releases sounds marked with the current level's bit
	 * and releases page objects.
	 */
	private static void resetLevel() {
		clearLevelState();
		releaseSoundsMatching(bitMask(currentLevel));
		releasePageObjects();
		System.gc();
	}

	/**
	 * Stops scripts, sound and actors, and drops the per-level arrays, so a fresh level load can
	 * start.
	 */
	private static void clearLevelState() {
		currentTrack = UNDEF;
		stopScript();
		stopAllScripts();
		stopPlayer(UNDEF);
		clearSnapshot();
		clearSession(true);
		Actor.clearActors();
		Actor.clearEffects();
		Actor.clearPool();
		freeLinks();
		removeAllEntities();
		resetLru();
		pixelsPerStep = 1;
		resetCamera();
		compressedData = null;
		glyphX = glyphY = null;
		cellAnim = null;
		timestamps = null;
		releaseScripts();
		releasePages();
		System.gc();
	}

	public static final void restartGame() {
		setCurrentSlot(gameMode2);
		enterLevel(0, true, false);
	}

	/**
	 * Frees the start-menu sounds if they were loaded, clears the old level, picks the level to
	 * load and any redirect, queues the level screen, then enters state 9. With pushOnly it pushes
	 * state 9; otherwise it unwinds to state 9.
	 */
	private static void enterLevel(int level, boolean fromTable, boolean pushOnly) {
		if (background2 != null) {
			releaseSoundsMatching(32768);
			background2 = null;
			System.gc();
		}
		pendingLevel2 = level;
		resetLevel();
		dirty4 = true;
		currentLevel = level;
		lastKeyMask = lastTextId = UNDEF;
		if (pushOnly) {
			// Taken when sumLevelScores(12, gameMode2) is below 86400: level 14 is loaded with
			// redirect 14. Otherwise level 1 is loaded with redirect 171.
			if (!(!((86400 - sumLevelScores(12, gameMode2)) > 0))) {
				currentLevel = 14;
				pendingLevel2 = 14;
				lastKeyMask = 14;
			} else {
				currentLevel = 1;
				pendingLevel2 = 1;
				lastKeyMask = 171;
			}
			lastTextId = level;
			focusIndex = 4243;
		} else {
			int base;
			// Each level owns four stateTable entries, so level 3 reads entries 12 and 13. A
			// non-negative first entry sends the player to level 14 and remembers the requested
			// level.
			if (fromTable && (stateTable[base = level * 4 + 0] >= 0)) {
				currentLevel = 14;
				pendingLevel2 = 14;
				lastKeyMask = stateTable[base];
				lastTextId = level;
				focusIndex = stateTable[base + 1];
			}
			if (musicTable[currentLevel] != -1) {
				focusIndex = musicTable[currentLevel];
			}
		}
		setupLevelScreen(currentLevel, false);
		if (pushOnly) {
			pushState(9);
		} else {
			unwindTo(9);
		}
	}

	/**
	 * With a redirect set, it only stores the remembered level in pendingLevel2. Otherwise: cheat
	 * bit 4 goes to state 22; a level below 13 with a script matching hero property 4 resets that
	 * script and goes to state 10; levels without one go to state 22; level 13 goes to state 13.
	 */
	public static final void advanceLevel() {
		if (lastKeyMask == -1) {
			playSound(12);
		}
		if (lastKeyMask != -1) {
			pendingLevel2 = lastTextId;
			return;
		} else if ((cheatMatched & 4) != 0) {
			switchState(22);
			return;
		} else if (currentLevel + 1 <= 13) {
			short characterData = hero.getProperty(4);
			int i;
			if ((i = indexOfScript(characterData)) != -1) {
				resetScriptTimer(i, false);
				switchState(10);
				return;
			} else {
				switchState(22);
				return;
			}
		} else {
			switchState(13);
			return;
		}
	}

	/**
	 * Rebuilds the current level from scratch through the loading state.
	 */
	private static void reloadLevel() {
		clearLevelState();
		setupLevelScreen(currentLevel, true);
		switchState(9);
	}

	// Event 1 paints the state, 2 enters it and 3 leaves it
	public static final void dispatchCommand(int state, int event) {
		// Event 0 is the per-tick update, as runStep treats it. States without a case, such as 6,
		// 11 and 20, ignore every event. Exceptions in states 9 and 10 are printed rather than
		// passed on.
		switch (state) {
		case 0:
			updateTransition(event);
			break;
		case 1:
			runLogoState(event);
			break;
		case 2:
			runSplashState(event);
			break;
		case 3:
			handleDialogCommand(event);
			break;
		case 4:
			runOptionsState(event);
			break;
		case 5:
			runHelpState(event);
			break;
		case 7:
			runMainMenuState(event);
			break;
		case 8:
			runCommand(event);
			break;
		case 9:
			try {
				runStep(event);
			} catch (Exception ex) {
				Exception error = ex;
				ex.printStackTrace();
			}
			break;
		case 10:
			try {
				onEvent(event);
			} catch (Exception ex) {
				Exception error = ex;
				ex.printStackTrace();
			}
			break;
		case 12:
			fireHeld = false;
			break;
		case 13:
			runIntroState(event);
			break;
		case 14:
			runTitleState(event);
			break;
		case 15:
			runConfirmState(event);
			break;
		case 16:
			runMenuState(event);
			break;
		case 17:
			handleNavigation(event);
			break;
		case 18:
			runLevelSelectState(event);
			break;
		case 19:
			runPauseState(event);
			break;
		case 21:
			runGameOverState(event);
			break;
		case 22:
			runState(event);
			break;
		case 24:
			handleCommand(event);
			break;
		}
		// Any entry forces the next paint to redraw the whole screen.
		if (event == 2) {
			needsRedraw2 = true;
		}
	}

	public static final boolean hasPendingDialog() {
		// Scans from one slot above the top down to slot 0, and reports whether state 10 or 15 is
		// stored there.
		for (int dialogIndex = lineIndex + 1; dialogIndex >= 0; --dialogIndex) {
			if ((keyHistoryA[dialogIndex] == 10) || keyHistoryA[dialogIndex] == 15) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the state beneath the given one. With a saved stack of [7, 9] and current state 10:
	 * 10 gives 9, 9 gives 7, and 7 gives -1 because slot 0 has nothing below it.
	 */
	public static final int previousStateOf(int state) {
		if (currentState == state) {
			return (lineIndex != -1) ? keyHistoryA[lineIndex] : -1;
		}
		for (int index = 1; index <= lineIndex; ++index) {
			if (keyHistoryA[index] == state) {
				return keyHistoryA[index - 1];
			}
		}
		return -1;
	}

	/**
	 * Saves the current state with its cell index and command position, then enters the new one.
	 * The covered state gets no exit event.
	 */
	public static final void pushState(int state) {
		lineIndex++;
		keyHistoryA[lineIndex] = currentState;
		keyHistoryB[lineIndex] = cellIndex;
		keyHistoryC[lineIndex] = commandPos;

		currentState = state;
		frameNo = 0;
		dispatchCommand(currentState, 2);
	}

	/**
	 * The popped state gets its exit event. The state underneath is restored without an entry
	 * event. commandPos is set after setScreen, so the saved value is the one that remains.
	 */
	public static final void popState() {
		dispatchCommand(currentState, 3);
		currentState = keyHistoryA[lineIndex];
		cellIndex = keyHistoryB[lineIndex];
		int prev = keyHistoryC[lineIndex];
		lineIndex--;
		frameNo = 0;
		setScreen(cellIndex);
		commandPos = prev;
		needsRedraw2 = true;
	}

	/**
	 * Leaves the current state, then discards stacked states one by one, sending each an exit
	 * event. Only the bottom slot can match the target. For a stack [7] with current state 9,
	 * unwindTo(7) leaves 9 and restores 7 without entering it again.
	 */
	public static final void unwindTo(int state) {
		if (lineIndex == UNDEF && currentState == state) {
			return;
		}
		dispatchCommand(currentState, 3);
		for (int dialogIndex = lineIndex; dialogIndex >= 0; --dialogIndex) {
			--lineIndex;
			if (lineIndex == UNDEF && keyHistoryA[0] == state) {
				currentState = state;
				cellIndex = keyHistoryB[0];
				commandPos = keyHistoryC[0];
				needsRedraw2 = true;
				return;
			}
			dispatchCommand(keyHistoryA[dialogIndex], 3);
		}
		// currentState is set to UNDEF first so switchState does not send a second exit event.
		currentState = UNDEF;
		switchState(state);
		needsRedraw2 = true;
	}

	/**
	 * Sends exit to the old state, resets frameNo, then sends entry to the new state; state 9's
	 * entry rewinds its command queue.
	 */
	public static final void switchState(int state) {
		if (currentState >= 0) {
			dispatchCommand(currentState, 3);
		}
		currentState = state;
		frameNo = 0;
		dispatchCommand(currentState, 2);
	}

	/**
	 * After a gap of 2000 ms or more between paints outside state 9, it runs hideNotify then
	 * showNotify before painting.
	 */
	public final void paint(Graphics graphics) {
		if (lastPaintTime != 0 && currentState != 9) {
			long elapsed;
			if ((elapsed = System.currentTimeMillis() - lastPaintTime) >= 2000) {
				hideNotify();
				showNotify();
			}
		}
		lastPaintTime = System.currentTimeMillis();
		screenGraphics = graphics;
		busy = 0;
		dispatchCommand(currentState, 1);
		screenGraphics = null;
	}

	/**
	 * Level summary, state 22. Entry unlocks, saves and fills dialogValues. Updates count each
	 * value up to phase and then show unlock notices. Exit drops the popup and the values.
	 */
	private static void runState(int event) {
		if (event == 0) {

			// Slots 0-7 count up by 1000 per update and are clamped to phase: with phase 2500 the
			// value goes 1000, 2000, 2500, and the next update calls advanceSummary. START jumps
			// straight to the final value.
			if (cacheSlot <= 7) {
				needsRedraw2 = true;
				if (isKeyDown(START)) {
					dialogValues[cacheSlot] = phase;
					cacheSlot = 8;

				} else {
					if (dialogValues[cacheSlot] == phase) {
						advanceSummary();
					} else {
						dialogValues[cacheSlot] += 1000;
						if (dialogValues[cacheSlot] >= phase) {
							dialogValues[cacheSlot] = phase;
						}
					}
				}
			} else {

				if (angleTable[0] != 8214 || angleTable[1] != 8211) {
					setSoftLabels(8214, 8211);
					needsRedraw2 = true;
				}
				if ((isKeyDown(START))) {
					// The first START only sets cacheSlot to 9. Each later press clears the lowest
					// remaining notice bit. With mask 5, the third press clears bit 4, and the
					// cleared mask then loads the next level, or pops after level 13.
					if (cacheSlot == 9) {
						if ((lastKeyMask & 1) != 0x0) {
							lastKeyMask &= ~1;
						} else if ((lastKeyMask & 2) != 0x0) {
							lastKeyMask &= ~2;
						} else if ((lastKeyMask & 4) != 0x0) {
							lastKeyMask &= ~4;
						}
					}
					cacheSlot = 9;
					if (lastKeyMask == 0) {
						resetLevel();
						if ((currentLevel + 1) <= 13) {
							enterLevel(currentLevel + 1, true, false);
							return;
						} else {
							commandPos = 0;
							popState();
							return;
						}
					} else {
						needsRedraw2 = true;
					}
				} else if ((isKeyDown(131072))) {
					cacheSlot = 8199;
					pushState(16);
					return;
				}
			}

		} else if (event == 1) {
			if (needsRedraw2 || chargingAttack) {
				paintLayout(screenGraphics);
			}
			paintSummary();
		} else if (event == 2) {
			getTotalScore();
			showIdleScreen();
			clearInput();
			setSoftLabels(8214, 8211);
			loadPopup(menuKind(currentLevel));
			lastKeyMask = 0;
			// Each first-time unlock of slots 2, 3 and 4 in row 0 adds notice bit 1, 2 or 4.
			if (currentLevel == 0 && gameMode2 == 1 && !isLevelUnlocked(0, 2)) {
				lastKeyMask |= 0x00000001;
				unlockLevel(0, 2);
			}
			if ((currentLevel == 2) && ((gameMode2 == 1) || (gameMode2 == 2)) && !isLevelUnlocked(0, 3)) {
				lastKeyMask |= 0x00000002;
				editMode = false;
				unlockLevel(0, 3);
			}
			if (currentLevel == 13) {
				if (gameMode2 == 4) {
					unlockBit(11);
				}
				if (!isLevelUnlocked(0, 4)) {
					lastKeyMask |= 0x00000004;
					unlockLevel(0, 4);
				}
			}
			// Level 14 has no following level to unlock.
			if ((currentLevel + 1) < 15) {
				unlockLevel(currentLevel + 1, gameMode2);
				setSlotCount(currentLevel + 1, gameMode2);
			}
			setCurrentSlot(gameMode2);
			updateBestScores();
			saveRecord();
			dialogValues = new int[8];
			dialogValues[0] = stats[8];

			// Mode 3 shows stats[5] in slot 2; other modes show stats[9] in slot 1.
			if (gameMode2 == 3) {
				dialogValues[2] = stats[5];
			} else {
				dialogValues[1] = stats[9];
			}
			dialogValues[4] = stats[10];
			dialogValues[5] = stats[11];
			dialogValues[6] = stats[12];
			dialogValues[7] = stats[13];
			cacheSlot = -1;
			advanceSummary();
		} else if (event == 3) {
			bubbleSprite = null;
			dialogValues = null;
		}
	}
}
