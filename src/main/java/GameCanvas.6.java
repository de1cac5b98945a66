/*
 * Keeps the game's shared state in static fields and runs scene handlers that take a phase
 * argument. Phase 0 updates logic, phase 1 paints onto the shared graphics, phase 2 sets up, and
 * phase 3 tears down where a handler has one. Sprites sit in one flat sprites2 array that
 * bankStart divides into banks. keyMap records which sprites are requested. loadPendingSprites
 * then loads requested sprites and frees unrequested ones, reading each bank through a stream that
 * loadBank opens and refreshData closes. Per-sprite bits in bankFlags choose which parts get
 * placed and whether the source data is released afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable {

	static GloftPOPC midlet;
	private static Font[] fonts;
	private static score dialog;
	public static Font[] sprites2 = new Font[31];
	private static Font anchorSprite;
	private static Font cursorSprite;
	private static Font currentScreen;
	private static Font buttonSprite;
	private static Font arrowSprite;
	private static Font barFrame;
	private static Font arrowFrame;
	/**
	 * First sprites2 index of each bank. Bank i runs up to the next entry, and the last bank runs
	 * to 31: indices 0–1, then 2, then 3–30.
	 */
	static final int[] bankStart = { 0, 2, 3 };
	/**
	 * Resource ids matching bankStart. loadBank opens "/" plus the id, and bankIndexOf maps an id
	 * back to its position.
	 */
	static final int[] bankIds = { 23, 24, 0 };
	public static bestScoreA menuLayer;
	public static int cursorPos;
	private static int[] scratch = new int[8];
	static byte[][][] mapData;
	static int[] eventArgs = new int[64];
	static boolean fullVersion;
	static boolean flashToggle;
	static int difficulty;
	public static int mode;
	private static Image backBuffer;
	private static Graphics backBuffer2;

	private static boolean exitRequested3;
	private static int animTimer;

	public static int dialogMode;

	private static Font[] tileSprites;
	private static int fxX;
	private static int fxY;
	private static int cursorRow;
	private static int cursorCol;
	private static int flags;
	private static int flagTimer;
	public static int points;
	private static int animFrame;

	public static int dirtyFlags;
	static int animPhase2 = 0;
	static int fadeTimer = 0;
	static int coinCount2 = 0;
	static boolean hasSession = false;
	static int cursorFlags = 0;
	static int bonusTimer;
	public static int currentTile;
	private static int lineCount;
	public static int cameraY;
	private static int anchorY;
	static short[] itemIcons;
	private static short[] actorBufA;
	private static short[] actorBufB;
	private static short[] actorBufC;
	private static long[] entryMasks;
	static int screenHeight = 402;
	static byte inputMode = 0;
	static long lastTime;
	/**
	 * -1 means no context. Any other value makes setClipRegion shrink the clip and updateSheet
	 * fill slot 0 instead of slot 4.
	 */
	private static int activeCtx = -1;
	static int bonusState = -1;

	static int counter;
	static Graphics graphics;
	private static boolean firstRun2 = true;

	private static int frameCounter3;
	private static int cameraOffsetX;
	private static int iconId;
	private static int iconX;
	private static int titleY;
	private static int buttonWidth;
	private static int buttonHeight;
	private static int buttonHover;
	private static int actionIndex;
	private static boolean fireHeld;

	private static boolean canSelect;
	private static int boxX2;
	private static int boxY;
	private static int boxW;
	private static int boxH;
	private static int iconSlot;
	private static int fontIndex;
	private static short[] currentMenuItems;

	private static int selectedItem;
	private static int editMode;
	private static int columnCount;
	private static int pageStart;
	private static int cursorMode;
	private static byte[] itemFlags = new byte[20];
	private static short[] itemCodes = new short[20];

	private static boolean needsRedraw;
	private static byte[] dataBuffer2;

	private static int textIndex;

	private static int delayTicks;
	private static int delayReset;

	private static int boxType;

	private static int charOffset;
	private static int charTotal;

	private static int bonusTotal;

	static int coinCount;
	private static int fadeStep;
	private static boolean loadRequested;
	private static int bonusStep;

	private static int comboCount = 0;
	private static int comboFlag = 0;
	public static boolean dialogOpen;
	private static int comboStep;
	private static int maxScroll;

	/**
	 * Soft-key label chunk ids: slot 0 is drawn at the left edge and slot 1 at the right. A label
	 * is drawn only when its id is above 0. updateMenu accepts the back key only when slot 1 is
	 * not -1.
	 */
	private static int[] frameTimes = new int[2];
	private static boolean busy = false;
	public static boolean debugOn = false;
	/**
	 * Per-sprite request bits, set by setSpriteFlag. Any nonzero entry keeps the sprite loaded.
	 * When bankFlags has 0x10, the low nibble also selects which parts to place.
	 */
	static byte[] keyMap = new byte[31];

	/**
	 * Per-sprite bits: the low nibble gives the wanted parts and bits 8–11 the parts already
	 * placed. 0x10 takes the wanted parts from keyMap instead, and 0x20 releases the sprite's data
	 * once its parts are placed.
	 */
	static int[] bankFlags = new int[] { 0x30, 0x30, 0x0, 0x30, 0x30, 0x30, 0x30, 0x0, 0x0, 0x0, 0x0, 0x30, 0x30, 0x30,
			0x30, 0x30, 0x0, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x0, 0x0, 0x0, 0x0, 0x0, 0x30, 0x30, 0x0, };

	public static boolean exitRequested2;
	private static short[] keyCodes;
	private static boolean hidePanel = false;
	private static String label;
	private static short[] chunkStarts;
	private static byte[] cacheFlags = new byte[256];

	static byte[] flags3;

	static boolean isLoading;
	static int cacheSize;

	static int lastIndex = -1;
	static int lastIndex2 = -1;
	static int lastMode = -1;

	static final short[] colorTable;
	static short[] dynamicShorts;
	static final byte[] byteTable;

	// Colour channels are stepped in 8.7 fixed point; with useMidColor the gradient turns back after the middle.
	public static final void fillGradient(Graphics gfx, int x, int y, int width, int height, int startColor, int endColor,
			boolean useMidColor, boolean vertical) {
		// Equal colours need no stepping, so one rectangle is filled.
		if (startColor == endColor) {
			gfx.setColor(startColor);
			gfx.fillRect(x, y, width, height);
		} else {
			int start;
			int end;
			int turn;
			int span;
			// A vertical gradient changes colour along x and draws one-pixel columns; otherwise it
			// draws one-pixel rows down y.
			if (vertical) {
				start = x;
				end = x + width;
				// Without useMidColor the turn sits at the end, so the steps never reverse.
				turn = useMidColor ? start + (width >> 1) : end;
				span = width;
			} else {
				start = y;
				end = y + height;
				turn = useMidColor ? start + (height >> 1) : end;
				span = height;
			}

			int red = startColor >> 16 & 255;
			int green = startColor >> 8 & 255;
			int blue = startColor >> 0 & 255;

			// Each channel's change per line carries 7 fraction bits. Example: red from 0 to 255
			// over 128 lines gives (255<<7)/128 = 255, which is about 2 per line. Truncation can
			// leave the last line slightly short of endColor.
			int stepRed = (((endColor >> 16 & 255) - red << 7) / span);
			int stepGreen = (((endColor >> 8 & 255) - green << 7) / span);
			int stepBlue = (((endColor >> 0 & 255) - blue << 7) / span);

			red <<= 7;
			green <<= 7;
			blue <<= 7;

			for (int pos = start; pos < end; ++pos) {
				if (pos > turn) {
					turn = end;
					stepRed = -stepRed;
					stepGreen = -stepGreen;
					stepBlue = -stepBlue;
				}

				// The shift by 7 drops the fraction, and the top byte is forced to fully opaque.
				gfx.setColor(-16777216 | red >> 7 << 16 | green >> 7 << 8 | blue >> 7);
				if (vertical) {
					gfx.fillRect(pos, y, 1, height);
				} else {
					gfx.fillRect(x, pos, width, 1);
				}

				red += stepRed;
				green += stepGreen;
				blue += stepBlue;
			}

		}
	}

	/**
	 * fadeStep sequences this scene. Step 0 waits for counter to reach 48, then plays sound 13.
	 * Step 1 waits for lineCount to reach 0, then pops the scene and queues action 10. Step 2
	 * stays idle.
	 */
	private static void updateStage(int i) {
		if (i == 0) {
			updateState2();
			switch (fadeStep) {
			case 0:
				if (counter >= 48) {
					fadeStep = 1;
					playSound(13);
				}
				break;

			case 1:
				if (lineCount == 0) {
					fadeStep = 2;
					popScene();
					setPendingAction(10);
				}
			}

		} else if (i == 1) {
			drawBackground(false);
			byte[] text = getChunk(4191);
			graphics.setClip(0, 0, 240, 300);
			fonts[0].setColorIndex(2);
			fonts[0].drawText(graphics, text, 120, 75, 17);

		} else if (i == 2) {
			// Setup restarts the sequence at step 0 and clears both soft keys.
			hidePanel = false;
			setSoftKeys(-1, -1);
			fadeStep = 0;
			if (hasText()) {
				clearText();
			}
		}

	}

	/**
	 * coinCount is the step counter. Phase 0 advances it once per completed step: push scene 22,
	 * prepare the screen, wait, open the save menu, then wait for a key before pushing scene 8.
	 * Finally it calls resetToTitle.
	 */
	public static final void runPhase(int i) {
		switch (i) {
		case 0:
			switch (coinCount) {
			case 0:
				++coinCount;
				pushScene(22);
				break;
			case 1:
				prepareScreen(-1, false, true);
				++coinCount;
				break;
			case 2:
				// A key press counts only once counter reaches 48; past 120 the step moves on
				// without one.
				if (anyKeyDown() && counter >= 48 || counter > 120) {
					++coinCount;
				}
				break;
			case 3:
				++coinCount;
				openSaveMenu();
				break;
			case 4:
				++coinCount;
				// When levelIndex.resultWeights is false, step 5 and its key wait are skipped.
				if (!levelIndex.resultWeights) {
					++coinCount;
				}
				break;
			case 5:
				if (isKeyDown(327712)) {
					pushScene(8);
					++coinCount;
				}
				break;
			case 6:
				resetToTitle();
			}
			break;
		case 1:
			// Steps 0, 3 and 6 paint nothing.
			switch (coinCount) {
			case 1:
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 300);
				graphics.fillRect(0, 0, 240, 300);
				break;
			case 2:
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 300);
				graphics.fillRect(0, 0, 240, 300);
				fonts[0].setColorIndex(0);
				fonts[0].drawText(graphics, getChunk(8226), 120, 150, 3);
				break;
			case 4:
				paintPanels(graphics);
				break;
			case 5:
				paintPanels(graphics);
				fonts[0].setColorIndex(0);
				fonts[0].drawText(graphics, getChunk(4195), 120, 150, 4099, 240, 0, -1);
				drawSoftKeys();
				break;
			}
			break;
		case 2:
			playSound(12);
			// Teardown zeroes coinCount, so entering the scene again starts from step 0.
			coinCount = 0;
			setWorldFlag(getCurrentWorldIndex());

		}

	}

	private static void updateMenu(int i) {
		if (i == 0) {
			boolean confirmed;
			// For bonusStep 8238 confirmation comes from firstRun2, not from a key. It becomes
			// true once comboCount reaches 3.
			if (bonusStep == 8238) {
				confirmed = firstRun2;
			} else {
				confirmed = handleKeyPress();
			}

			if (confirmed) {
				// The selected index goes into fadeStep, so updateScreenState acts only when item
				// 0 was chosen.
				fadeStep = selectedItem;
				popScene();
				updateScreenState();

			} else {

				if (frameTimes[1] != -1 && isKeyDown(131072)) {
					fadeStep = 1;
					popScene();
					updateScreenState();
				} else {
					updateSelection();
					if (bonusStep == 8238) {
						if (isKeyDown(65568)) {
							// Once set, comboFlag stays on, and comboCount then grows by one every
							// cameraOffsetX calls.
							comboFlag = 1;
						}

						if (selectedItem == 0) {
							cameraOffsetX = 4;
							// frameCounter3 wraps to 0 and is then incremented, so it cycles 1, 2,
							// 3, 4.
							if (frameCounter3 >= cameraOffsetX) {
								frameCounter3 = 0;
								if (comboFlag == 1) {
									++comboCount;
								}
							}

							arrowSprite.setColorIndex(0);
							buttonSprite.setColorIndex(1);
							++frameCounter3;
							if (comboCount == 3) {
								firstRun2 = true;
								comboCount = 0;
							}
						} else {
							cameraOffsetX = 4;
							if (frameCounter3 >= cameraOffsetX) {
								frameCounter3 = 0;
								if (comboFlag == 1) {
									++comboCount;
								}
							}

							arrowSprite.setColorIndex(1);
							buttonSprite.setColorIndex(0);
							++frameCounter3;
							if (comboCount == 3) {
								firstRun2 = true;
								comboCount = 0;
							}
						}
					}
				}
			}
		} else if (i == 1) {
			updateDialog(true);
			// With cameraOffsetX 4 the window is 2 to 5, so the highlight shows on counts 2–4 and
			// blinks off on count 1.
			if (bonusStep == 8238 && frameCounter3 >= cameraOffsetX / 3 + 1 && frameCounter3 < cameraOffsetX + 2) {
				if (selectedItem == 0) {
					drawIcon(arrowSprite, 0, 120, 150);
					drawIcon(buttonSprite, 0, 120, 150);
					drawIcon(barFrame, 0, 120, 75);
					if (comboFlag == 1) {
						fonts[0].setColorIndex(2);
						fonts[0].drawText(graphics, getChunk(8241), 120, 110, 3, 220, 0, -1);
					} else {
						// Frames 2 and 3 alternate on each count; the other item uses frames 0 and
						// 1.
						drawIcon(arrowFrame, frameCounter3 % 2 + 2, 120, 150);
						fonts[0].setColorIndex(0);
						fonts[0].drawText(graphics, getChunk(8241), 120, 110, 3, 220, 0, -1);
					}
				} else {
					drawIcon(arrowSprite, 0, 120, 150);
					drawIcon(buttonSprite, 0, 120, 150);
					drawIcon(barFrame, 0, 120, 225);
					if (comboFlag == 1) {
						fonts[0].setColorIndex(2);
						fonts[0].drawText(graphics, getChunk(8241), 120, 260, 3, 220, 0, -1);
					} else {
						drawIcon(arrowFrame, frameCounter3 % 2, 120, 150);
						fonts[0].setColorIndex(0);
						fonts[0].drawText(graphics, getChunk(8241), 120, 260, 3, 220, 0, -1);
					}
				}
			}

		} else if (i == 2) {
			setupState(4);

		} else if (i == 3) {
			// Consumed by renderFrame phase 0, which then changes the loading state and the scene.
			loadRequested = true;
		} else {
			if (i == 5) {
				// In phase 5 the selection defaults to item 1 when cursorMode is -1, except on the
				// bonusStep 8238 screen.
				if (cursorMode == -1) {
					if (bonusStep != 8238) {
						selectedItem = 1;
					}

				}
			}
		}
	}

	private static void updateScreenState() {
		// Any choice other than item 0 only resets counter.
		if (fadeStep != 0) {
			counter = 0;
		} else {
			switch (bonusStep) {

			case 4194:
				// flags3[0] is saved around initSaveData so the reset keeps it. The record is then
				// written and read back.
				byte saved = flags3[0];
				initSaveData(false);
				flags3[0] = saved;
				saveRecord();
				loadRecord();
				break;
			case 8195:
				if (inputMode == 1) {
					popSceneTo(10);
					reloadGame();
					break;
				} else {
					// Scenes are popped until bonusState is no longer 21, and only then is the
					// level retried.
					while (bonusState == 21) {
						popScene();
					}

					retryLevel();
					break;
				}

			case 8196:
				setScene(12);
				break;
			case 8199:
				if (mode == 4 && menuLayer.isOpen()) {
					setLevelStars(-1, 4);
				}

				restartLevel();
				resetToTitle();
				break;
			case 8200:
				resetWorld(mode);
				saveRecord();
				startGameFromMenu();
				break;
			}

		}
	}

	public static final void runDialog(int i) {
		switch (i) {
		case 0:
			dialog.update();
			// On the key, both sprites are dropped and bank 3's stream is opened. Scene 1 loads
			// and the stream is closed before the state resets to title.
			if (isKeyDown(65568)) {
				anchorSprite = null;
				cursorSprite = null;
				loadBank(3);
				loadGameScene(1);
				refreshData();
				setState(0);
				resetToTitle();
			}
			break;
		case 1:
			// A full repaint redraws the panels and the whole dialog. Otherwise drawAt(true)
			// updates it without repainting the panels.
			if (needsRedraw) {
				paintPanels(graphics);
				dialog.drawAt(false);
				needsRedraw = false;
				cursorSprite.drawFrame(graphics, 1, 120, 150, 0, 0, 0);
			} else {
				dialog.drawAt(true);
			}

			break;
		case 2:
			loadDialogResources();
			dialog = new score();
			dialog.init(fonts[0], 2, 8192, 120, 230, 3, 0, 12);
			// The dialog gets backBuffer as an image frame, so backBuffer must exist before setup.
			dialog.addImageFrame(backBuffer, 0, 0);
			playSound(15);
			break;
		case 3:
			dialog = null;
		}

	}

	private static void renderFrame(int i) {
		if (i == 0) {
			// Without a pending load request the handler pushes scene 16. With one, it clears the
			// flag, pauses or resumes by fadeStep, then switches to scene 3.
			if (!loadRequested) {
				pushScene(16);
			} else {
				loadRequested = false;
				if (fadeStep == 0) {
					pauseLoading();
				} else {
					resumeLoading();
				}

				setScene(3);
			}
		} else {
			// The screen is blacked out when a redraw is pending. It is also blacked out when the
			// selected item can be selected, lacks flag bit 8, and editMode is not 1.
			if (i == 1 && (needsRedraw || canSelect && (itemFlags[selectedItem] & 8) == 0 && editMode != 1)) {
				if (needsRedraw) {
					graphics.setClip(0, 0, 240, 300);
				}

				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 300);
			}

		}
	}

	private static void pauseLoading() {
		isLoading = true;
	}

	private static void resumeLoading() {
		stopPlayer(-1);
		isLoading = false;
	}

	private static void toggleLoading() {
		if (isLoading) {
			resumeLoading();
		} else {
			// Sound 9 plays only when pausing, not when resuming.
			pauseLoading();
			playSound(9);
		}

	}

	private static void togglePaused() {
		fullVersion = !fullVersion;
	}

	private static void toggleMuted() {
		flashToggle = !flashToggle;
	}

	private static void handleInput(int i) {
		int lineHeight;
		if (i == 0) {
			if (dialogOpen) {
				// While dialogOpen, each call scrolls the text up by 2. The dialog closes on the
				// state's key or once the offset passes maxScroll lines. Example: maxScroll 5,
				// lineHeight 12, buttonHover 0: it closes when comboStep reaches -60, after 30
				// calls.
				lineHeight = fonts[fontIndex].lineHeight;
				if (getState(bonusState) == 13 && isKeyDown(327712) || getState(bonusState) == 7 && isKeyDown(131072)
						|| buttonHover + comboStep <= maxScroll * -lineHeight) {
					popScene();
				}

				comboStep -= 2;
				needsRedraw = true;
			} else if (isKeyDown(4112)) {
				--selectedItem;
				needsRedraw = true;
				// Moving up from item 0 wraps to the last item.
				if (selectedItem == -1) {
					selectedItem = currentMenuItems.length - 1;
				}
			} else {
				if (!isKeyDown(8256) && !isKeyDown(65568)) {
					if (isKeyDown(131072)) {
						popScene();
					}
				} else {
					++selectedItem;
					needsRedraw = true;
					// Past the last item, key 65568 closes the menu and key 8256 wraps to item 0.
					if (selectedItem == currentMenuItems.length) {
						if (isKeyDown(65568)) {
							popScene();
						} else {
							selectedItem = 0;
						}
					}
				}
			}
		} else if (i == 1) {
			updateDialog(true);
		} else if (i == 2) {
			setupState(5);
			comboStep = 0;
		} else if (i == 3) {
			dialogOpen = false;
			exitRequested3 = true;
		}

	}

	public static final void drawMenuItem(int index) {
		byte[] text = getChunk(currentMenuItems[index]);
		int textHeight = 0;
		// Height is 16 pixels of padding plus one lineHeight per wrapped line at width 228.
		textHeight = 16 + fonts[fontIndex].drawLines(text, 0,
				fonts[fontIndex].measureText(text) - 1, 228, Font.ALIGN_CENTER)
				* fonts[fontIndex].lineHeight;

		// Centres the title box and text block on y 165. Example: textHeight 64 and boxH 20 give
		// 165 - 42 = 123, so the text starts at 144.
		boxY = 165 - (textHeight + boxH + 1 >> 1);
		titleY = boxY + (boxH >> 1);
		int textTop = boxY + boxH + 1;
		drawFrame(graphics, 0, textTop, 240, textHeight, 0, 11053311, true);
		fonts[fontIndex].setColorIndex(columnCount);
		// maxScroll keeps drawText's result, which handleInput uses as the scroll limit.
		maxScroll = fonts[fontIndex].drawText(graphics, text, 120, textTop + 8 + 0, 4113, 228, 0, -1);

		if (iconId != -1) {
			fillBar(boxX2, boxY, boxW, boxH, 0, 16766976);
			fonts[iconSlot].setColorIndex(pageStart);
			fonts[iconSlot].drawText(graphics, getChunk(iconId), iconX, titleY, buttonWidth, buttonHeight, 0, -1);
		}

		// Progress slots 0 and 1 hold the 1-based position and the item count for the page
		// indicator.
		Font.setProgress(selectedItem + 1, 0);
		Font.setProgress(currentMenuItems.length, 1);
		fonts[fontIndex].setColorIndex(0);
		Font sprite;
		(sprite = getSpriteAt(0, 23)).placePart(5, 0, 92, 258, 0);
		sprite.placePart(6, 0, 145, 258, 0);

		drawTextLine(graphics, getChunk(8222), fonts[fontIndex], 120, 258, 17, 240, false);
	}

	// Index 0 writes slot 1 and index 1 writes slot 0; a change marks the soft keys dirty.
	private static void setSoftKey(int index, int value) {
		int slot = index == 0 ? 1 : 0;
		if (frameTimes[slot] != value) {
			dirtyFlags |= 16;
			frameTimes[slot] = value;
		}

	}

	private static void setSoftKeys(int left, int right) {
		setSoftKey(0, left);
		setSoftKey(1, right);
		// Setting the keys always clears the busy indicator.
		busy = false;
	}

	private static void drawSoftKeys() {
		// Clips drawing to the bottom 16 rows, 284 to 300.
		graphics.setClip(0, 284, 240, 16);
		if (busy) {
			Font sprite;
			(sprite = getSpriteAt(0, 23)).drawFrame(graphics, 4, 0, 2, 288, 0, 0, 0);
		}

		fonts[0].setColorIndex(0);
		if (frameTimes[0] > 0) {
			byte[] text = getChunk(frameTimes[0]);
			fonts[0].drawText(graphics, text, 2, 293, 6);
		}

		if (frameTimes[1] > 0) {
			byte[] text = getChunk(frameTimes[1]);
			fonts[0].drawText(graphics, text, 238, 293, 10);
		}

	}

	public static final void setClipRegion(Graphics graphics, boolean full) {
		int top = 16;
		int height = 268;

		// The full area is rows 16 to 284. With an active context and full false it narrows to
		// rows 49 to 234.
		if (!full && activeCtx != -1) {
			top += 33;
			height -= 83;
		}

		graphics.setClip(0, top, 240, height);
	}

	public static final void clearSprites(boolean clear) {
		// The loop ends only once popLayer brings cursorPos down to 0 or below.
		while (cursorPos > 0) {
			popLayer(0);
		}

		if (clear && menuLayer != null) {
			menuLayer = null;
		}

		cursorPos = 0;
	}

	// The low 16 bits hold the sprite id, the high 16 bits its bank.
	public static final Font getSprite(int id) {
		int bank;
		int spriteId;
		// Example: 0x170001 gives sprite 1 in bank 23, which is sprites2[1].
		return getSpriteAt(spriteId = id >> 0 & '\uffff', bank = id >> 16 & '\uffff');

	}

	public static final Font getSpriteAt(int id, int bank) {
		// An unknown bank falls back to bank index 0. The slot is null until loadPendingSprites
		// fills it.
		int index = id + bankStart[bankIndexOf(bank)];
		return sprites2[index];
	}

	private static void loadBootData() {
		try {
			// Opens "/1", builds font 0 from record 0, then closes the stream before building the
			// glyph tables. Any failure is ignored and can leave fonts[0] null.
			fonts = new Font[1];
			openResource("/1");

			fonts[0] = loadSprite(0, true, true, 0);

			closeStream();

			initSpriteTables(fonts[0]);
			toUpperCase(fonts[0].charWidths);
			fonts[0].load();

			fonts[0].glyphCount = -1;
			// Adds 2 pixels of line spacing.
			fonts[0].lineHeight += 2;
		} catch (Exception ignored) {
			;
		}

	}

	// Codes up to 255 map straight to a glyph index; larger codes are kept as (code, index) pairs.
	static final void initSpriteTables(Font font) {
		font.charWidths = new byte[255];
		byte[] table = getChunk(8236);
		int length = table.length;
		int pairCount = 0;

		// The first pass only counts codes above 255, so glyphPairs can be sized exactly before
		// the second pass fills it.
		for (int pos = 0; pos < length; pos = Font.nextEntry(table, pos)) {
			if (Font.readEntry(table, pos) > 255) {
				++pairCount;
			}
		}

		font.glyphPairs = new int[pairCount * 2];
		int pos = 0;
		int pair = 0;
		// A glyph's index is the entry's position in the table. Example: entries 65, 300, 66 give
		// charWidths[65]=0, the pair (300, 1), and charWidths[66]=2.
		int glyph = 0;
		while (pos < length) {
			int code;
			if ((code = Font.readEntry(table, pos)) > 255) {
				font.glyphPairs[pair * 2] = code;
				font.glyphPairs[pair * 2 + 1] = glyph;
				++pair;
			} else {
				font.charWidths[code & 255] = (byte) glyph;
			}
			pos = Font.nextEntry(table, pos);
			++glyph;
		}

	}

	static final void toUpperCase(byte[] lcASCIIbuffer) {
		// Copies the entries for 65–89 into 97–121, so those lower-case codes share the upper-case
		// glyphs.
		byte c = 97;

		while (c < 122) {
			lcASCIIbuffer[c] = lcASCIIbuffer[-32 + c++];
		}

	}

	private static Font loadSprite(int id, boolean loadADpcm, boolean isFontTable, int setup) {
		try {
			Font m = new Font();
			m.addFrame(readBytes(id), 0);
			if (loadADpcm) {
				// With debugOn, parts 0 and 2 of setup are placed once extra and the flag is then
				// cleared.
				if (debugOn) {
					m.placePart(setup, 0, -1, -1);
					m.placePart(setup, 2, -1, -1);

					debugOn = false;
				}

				m.placePart(setup, 0, -1, -1);

				// Font tables keep their data; other sprites release it once the part is placed.
				if (!isFontTable)
					m.release();
			}

			return m;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure returns null.
			return null;
		}
	}

	public static final void markSprite(int id) {
		setSpriteFlag(id, 0);
	}

	public static final void setSpriteFlag(int id, int flag) {
		// Sets bit flag of the sprite's keyMap entry. The id packs the bank in its high 16 bits,
		// as in getSprite.
		keyMap[spriteIndex(id >> 0 & '\uffff', id >> 16 & '\uffff')] |= 1 << flag;
	}

	public static final void clearSpriteFlags() {
		for (int i = 0; i < keyMap.length; keyMap[i++] = 0) {
			;
		}

	}

	public static final void unloadUnused() {
		for (int i = 0; i < sprites2.length; ++i) {
			// A sprite is freed when its placed parts differ from its wanted parts. Its placed
			// bits are cleared so a later load starts fresh.
			if (getBankCount(i) != getCacheFlags(i) && sprites2[i] != null) {
				sprites2[i].release();
				sprites2[i] = null;
				clearBankFlag(i, 3840);
			}
		}
		System.gc();
	}

	public static final void loadPendingSprites() {
		int index = 0;
		for (int bank = 0; bank < bankStart.length; ++bank) {

			boolean bankOpen;
			int end;
			if (bank < bankStart.length - 1) {
				bankOpen = false;
				end = bankStart[bank + 1];
			} else {
				bankOpen = false;
				end = 31;
			}

			while (index < end) {
				if (keyMap[index] != 0 && sprites2[index] == null) {
					try {
						// A bank's resource is opened only when one of its sprites actually needs
						// loading.
						if (!bankOpen) {
							loadBank(bankIds[bank]);
							bankOpen = true;
						}

						// Records are numbered from the bank's start. Example: sprite 5 in bank 2,
						// which starts at 3, reads record 2.
						byte[] data = readBytes(index - bankStart[bank]);
						sprites2[index] = new Font();
						sprites2[index].addFrame(data, 0);
						int spriteFlags = getBankFlags(index);
						int loadedParts = getBankCount(index);
						int wantedParts = getCacheFlags(index);
						if (spriteFlags != 0 && loadedParts != wantedParts) {
							for (int part = 0; part < 4; ++part) {
								if ((wantedParts & 1 << part) != 0) {
									sprites2[index].placePart(part, 0, -1, -1);
									// Records each placed part in bits 8–11 so later calls can
									// compare placed parts with wanted ones.
									addBankFlag(index, 1 << part << 8);
								}
							}

							if ((spriteFlags & 32) != 0) {
								sprites2[index].release();
							}
						} else if (index == spriteIndex(0, 23)) {
							sprites2[index].placePart(0, 20, 20, -1);
						}

					} catch (Exception ignored) {}
				} else if (keyMap[index] == 0 && sprites2[index] != null) {
					sprites2[index].release();
					sprites2[index] = null;
					clearBankFlag(index, 3840);
				}

				++index;
			}

			// The stream is closed after every bank, even if none was opened; a failure there is
			// ignored.
			refreshData();
		}

	}

	public static final void loadBank(int bank) {
		String path = new String(new StringBuffer().append("/").append(bank).toString());

		try {
			openResource(path);
		} catch (Exception ignored) {
			;
		}

	}

	public static final void refreshData() {
		try {
			closeStream();
		} catch (Exception ignored) {
			;
		}

	}

	public static final int bankIndexOf(int bank) {
		int fallback = 0;

		// A bank id missing from bankIds returns 0.
		for (int i = 0; i < bankIds.length; ++i) {
			if (bankIds[i] == bank) {
				return i;
			}
		}

		return fallback;
	}

	public static final int spriteIndex(int id, int bank) {
		return id + bankStart[bankIndexOf(bank)];
	}

	public static final int getBankFlags(int index) {
		// Indexes past the table report no flags.
		if (index >= bankFlags.length) {
			return 0;
		} else {
			return bankFlags[index];
		}
	}

	public static final void addBankFlag(int index, int flag) {
		bankFlags[index] |= flag;
	}

	public static final int getCacheFlags(int index) {
		int spriteFlags;
		// Example: a 0x30 sprite marked by markSprite has keyMap 1, so part 0 is wanted and
		// released after placing.
		return ((spriteFlags = getBankFlags(index)) & 16) != 0 ? keyMap[index] & 15 : bankFlags[index] & 15;
	}

	public static final int getBankCount(int index) {
		// Placed-part mask from bits 8–11.
		return bankFlags[index] >> 8 & 15;
	}

	public static final void clearBankFlag(int index, int flag) {
		bankFlags[index] &= ~flag;
	}

	private static void updateSheet(int level) {
		// Slot 0 is used while a context is active, slot 4 otherwise, and both are loaded at the
		// current difficulty.
		int rank = activeCtx != -1 ? 0 : 4;
		mapData[rank] = loadFrames(rank, difficulty);
	}

	public static final void loadSheets() {
		// The five slots are allocated on first use; this call fills slots 1 to 3.
		if (mapData == null) {
			mapData = new byte[5][][];
		}

		for (int sheet = 1; sheet <= 3; ++sheet) {
			mapData[sheet] = loadFrames(sheet, difficulty);
		}

	}
}
