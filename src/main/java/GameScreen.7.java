/*
 * Drives a canvas-based game UI as a state machine of screen handlers that each take an integer
 * event: 0 for the per-frame update, 1 for painting, 2 on entering and 3 on leaving a state, with
 * switchState, pushState and popState moving between them. The handlers share static state:
 * screenGraphics for drawing, needsRedraw and forceRedraw to decide between full and partial
 * repaints, selection and menuDialog for lists, and stepValue and stepCounter as small per-screen
 * phase counters. Scoring runs in order: resetScore when a level starts, computeScore for the
 * cached total, and drawResults revealing rows as nextResultLine advances. The exit path frees
 * every sprite and buffer and hands the display to an ExitScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen
extends Canvas
implements Runnable {

	static GloftPOPC midlet;
	static GameScreen gameScreen;
	/**
	 * sprites2[0] is the font sprite used for all text drawn in this class.
	 */
	private static Sprite[] sprites2;
	private static Dialog dialog;
	/**
	 * Thirty-two sprite slots; releaseAll frees and nulls the whole array, so nothing may touch it
	 * after the exit path runs.
	 */
	public static Sprite[] sprites = new Sprite[32];
	private static Sprite sprite4;
	private static Sprite sprite0;
	private static Sprite sprite3;
	private static Sprite sprite5;
	private static Sprite sprite2;
	private static Sprite sprite1;
	private static Sprite sprite;
	private static Dialog dialog2;
	public static Player2 player2;
	public static Actor[] actors;
	private static int[] tempValues = new int[8];
	static byte[][][] tileBanks;
	static int[] valueTable = new int[64];
	/**
	 * Slots 0 to 5 hold counters from play, with slot 5 in ticks (divided by 24 to give seconds);
	 * slot 6 is a remaining-time value; slots 8 to 12 are score components; slot 13 is the cached
	 * total, or -1 when it must be recomputed.
	 */
	static int[] scoreData = new int[14];
	static int globalValue;
	public static int currentLevel;
	public static int gameMode;
	private static int workCounter = 0;
	private static Image mBufferImage;
	private static Graphics mBufferGraphics;
	private static boolean menuClosed;
	private static int workValue;
	private static int workIndex;
	private static int workCount;
	private static int workOffset;
	private static int workStep;
	private static int workState;
	private static int workFrame;
	private static int workLimit;
	private static int workPosition;
	private static int workSize;
	private static int workTotal;
	private static int workMode;
	public static int gameFlags;
	static int offsetA = 0;
	static int factorA = 128;
	static int factorB = 128;
	static int offsetB = 0;
	static boolean optionFlag = false;
	static Dialog[] dialogs;
	static int auxCounter;
	public static int auxIndex;
	private static int selectedItem = -1;
	private static int lastInput;
	private static final int[] offsetSteps = {0, -2, 2, -3, 3, -3, 3};
	static short[] textIds;
	private static byte[] byteData;
	private static short[] shortData;
	static int extentX = 480;
	static int extentY = 397;
	private static short[] primaryShorts;
	private static short[] secondaryShorts;
	static byte stateByte = 0;
	static int[] resultValues;
	static boolean backgroundReady;
	static boolean optionEnabled;
	static long gameTime;
	static boolean stateActive;
	private static int resultFlags = -1;
	static int currentItem = -1;
	static int stateTimer;
	static Graphics screenGraphics;
	private static int redrawFrames;
	private static boolean exitReady = true;
	private static int splashFrame;
	private static int returnScreen;
	private static int titleY;
	private static int textX;
	private static int listY;
	private static int textAnchor;
	private static int boxY;
	private static int panelHeight;
	private static boolean listVisible;
	private static int auxState;
	private static int auxTimer;
	private static short[] menuItems;
	private static int pendingItem = -1;
	private static int selection;
	private static int viewMode;
	private static int auxMode;
	private static int textPalette;
	private static int highlightIndex;
	private static byte[] itemFlags = new byte[20];
	private static byte[] itemLines = new byte[20];
	private static short[] itemValues = new short[20];
	private static Dialog menuDialog;
	private static int overlayState = 0;
	private static boolean needsRedraw;
	public static boolean repaintAll = true;
	private static int auxAction;
	static int queuedValue;
	private static int stepValue;
	private static boolean exitConfirmed;
	private static int stepCounter;
	private static int messageMode = 0;
	private static boolean forceRedraw;
	/**
	 * handleInfoScreen lets the back key close the screen only while choiceValues[1] is not -1.
	 */
	private static int[] choiceValues = new int[2];
	private static boolean optionToggled = false;
	public static int activeIndex = -1;
	private static String statusText;
	static byte[] statusBytes;
	static int progressFlags;
	static int resumeTrack = -1;
	static int currentTrack = -1;
	static final int[] specialStates = {23, 24, 0};
	static final int[] keyMasks = {12582912, 1024, 32, 2, 2129920};
	static final short[] constTable;
	static short[] itemTable;
	static short[] lockedTexts;
	static short[] unlockedTexts;
	static final short[] levelTable;

	/**
	 * Must run before computeScore for a new level: setting scoreData[13] to -1 makes the next
	 * computeScore rebuild the total rather than return a stale one.
	 */
	public static final void resetScore() {
		scoreData[0] = 0;
		scoreData[1] = 0;
		scoreData[2] = 0;
		scoreData[3] = 0;
		scoreData[4] = 0;
		scoreData[5] = 0;
		scoreData[7] = 0;
		scoreData[13] = -1;
		// The level is capped at 12, so level 14 reads level 12's value; a negative result is
		// clamped to 0, and that later drops the time bonus in computeScore.
		scoreData[6] = (86400 - getLevelScore(Math.min(12, currentLevel), gameMode));
		if (scoreData[6] < 0) {
			scoreData[6] = 0;
		}
	}

	// Computes the level score once and caches it in scoreData[13].
	public static final int computeScore() {
		if (scoreData[13] == -1) {
			// levelTable holds four shorts per level: entry 0 is a tick threshold, entry 1 the
			// multiplier, entry 2 a base bonus, and entry 3 a star value.
			short multiplier = levelTable[1 + currentLevel * 4];
			// Ticks left under the threshold, never negative, so a slow run earns only the base
			// bonus.
			int i = levelTable[0 + currentLevel * 4] - scoreData[5];
			if (i < 0) {
				i = 0;
			}
			// Multiplying before dividing keeps partial seconds. For example, a threshold of 2400,
			// 1200 ticks used, a multiplier of 10 and a base of 50 give 10*1200/24+50 = 550.
			scoreData[9] = multiplier * i / 24 + levelTable[2 + currentLevel * 4];
			if (gameMode == 3) {
				// Mode 3 scales the time bonus by 640/256, which is 2.5, so 550 becomes 1375; all
				// the other components are zeroed, so only time counts in this mode.
				scoreData[9] = scoreData[9] * 640 >> 8;
				scoreData[8] = 0;
				scoreData[10] = 0;
				scoreData[11] = 0;
				scoreData[12] = 0;
			} else {
				// Counters 0, 2, 1 and 4 are weighted by the multiplier times 1, 100, 1 and 4.
				scoreData[8] = multiplier * scoreData[0];
				scoreData[10] = multiplier * 100 * scoreData[2];
				scoreData[11] = multiplier * scoreData[1];
				scoreData[12] = multiplier * 4 * scoreData[4];
			}
			if (scoreData[6] <= 0) {
				scoreData[9] = 0;
			}
			scoreData[13] = scoreData[8] + scoreData[10] + scoreData[9] + scoreData[11] + scoreData[12];
			if (scoreData[13] < 0) {
				scoreData[13] = 0;
			}
		}
		return scoreData[13];
	}

	/**
	 * Advances the results reveal: for steps 1 to 7 it moves that row's value into stepValue and
	 * zeroes the slot, and past 7 it only counts up; slot 0 is never read because the counter is
	 * incremented first.
	 */
	public static final void nextResultLine() {
		stepCounter++;
		if (stepCounter <= 7) {
			stepValue = resultValues[stepCounter];
			resultValues[stepCounter] = 0;
		}
	}

	public static final void drawResults() {
		// Nothing is drawn while an overlay is up, and needsRedraw stays set so the next clear
		// frame paints.
		if (overlayState != 0) {
			return;
		}
		if (needsRedraw || forceRedraw) {
			Sprite sprite = sprites2[0];
			// Step 9 replaces the table with a verdict box; flag bit 0x1 takes priority over 0x2,
			// which takes priority over 0x4.
			if (stepCounter == 9) {
				int titleId = -1;
				int messageId = -1;
				if ((resultFlags & 0x1) != 0) {
					titleId = 4117;
					messageId = 4123;
				} else {
					if ((resultFlags & 0x2) != 0) {
						titleId = 4115;
						messageId = 4121;
					} else {
						if ((resultFlags & 0x4) != 0) {
							titleId = 4116;
							messageId = 4122;
						}
					}
				}
				byte[] title = getTile(titleId);
				int titleLines = sprite.wrapText(title, 0, sprite.textLength(title) - 1, 224, Sprite.lineBreaks);
				byte[] message = getTile(messageId);
				int messageLines = sprite.wrapText(message, 0, sprite.textLength(message) - 1, 224, Sprite.lineBreaks);
				// Each wrapped line is 14 pixels tall plus 16 of padding, and the box is centred
				// on y 148. With 2 title lines and 3 message lines, textY is 148+(28-42)/2 = 141.
				int totalHeight = (titleLines + messageLines) * 14 + 16 + 0;
				int boxTop = 148 - (totalHeight >> 1);
				int textY = 148 + (titleLines * 14 - messageLines * 14 >> 1);
				drawBox(screenGraphics, 0, boxTop, 240, totalHeight, 0, 11053311, true);
				sprite.setPalette(2);
				sprite.drawWrappedText(screenGraphics, title, 120, textY + 0, 4129, 224, 0, -1);
				sprite.setPalette(1);
				sprite.drawWrappedText(screenGraphics, message, 120, textY + 2, 4113, 224, 0, -1);
			} else {
				drawBox(screenGraphics, 0, 100, 240, 114, 0, 11053311, true);
				fillBorderedRect(0, 82, 240, 18, 0, 16766976);
				sprite.setPalette(2);
				sprite.drawText(screenGraphics, getTile(4233), 120, 82 + 9, 3);
				int[] ids = {
					4234, 4235, 4236, 4127, 4237, 4238, 4239, 4240
				};
				boolean[] bools = {
					true, true, true, false, true, true, true, true
				};
				// Row visibility by mode: mode 3 shows row 2 in place of rows 0, 1, 4 and 5; row 6
				// appears only in mode 1; row 3 is always hidden; and row 7 is always shown.
				bools[0] = gameMode != 3;
				bools[1] = gameMode != 3;
				bools[2] = gameMode == 3;
				bools[3] = false;
				bools[4] = gameMode != 3;
				bools[5] = gameMode != 3;
				bools[6] = gameMode == 1;
				bools[7] = true;
				// The count starts at 1 to reserve the blank gap inserted before row 7. In mode 1
				// there are 6 visible rows, so lineCount is 7 and startY is 108; in mode 3
				// lineCount is 3 and startY is 108+28 = 136.
				int lineCount = 1;
				for (int i = 0; i < 8; i++) {
					if (bools[i]) {
						lineCount++;
					}
				}
				int startY = 108 + ((7 - lineCount) * 14 >> 1);
				sprite.setPalette(0);
				int row = 0;
				int labelX = 24;
				// Menu kind 3 pushes labels out to x 4 and values out to x 236 instead of 24 and
				// 216.
				int kind = menuKind(currentLevel);
				if (kind == 3) {
					labelX = 4;
				}
				for (int j = 0; j < 8; j++) {
					if (bools[j]) {
						if (j == 7) {
							row++;
						} else {
							if (j == 1) {
								// Play time is formatted from ticks: 1500 ticks gives 62 seconds,
								// which is passed as the parameters 1, 0 and 2.
								int seconds = scoreData[5] / 24;
								int minutes = seconds / 60;
								int remainder = seconds % 60;
								Sprite.setTextParam(minutes, 0);
								Sprite.setTextParam(remainder / 10, 1);
								Sprite.setTextParam(remainder % 10, 2);
							}
						}
						sprite.drawText(screenGraphics, getTile(ids[j]), labelX, startY + row * 14, 20);
						row++;
					}
				}
				sprite.setPalette(1);
				byte[] bytes = getTile(8220);
				row = 0;
				int valueX = 216;
				if (kind == 3) {
					valueX = 236;
				}
				// Values are drawn only up to the current step, so each call to nextResultLine
				// uncovers one more row; rows 2 and 3 are tick counts shown as times, and the rest
				// are shown as plain numbers.
				for (int j = 0; j < (8) && j <= stepCounter; j++) {
					if (bools[j]) {
						if (j == 7) {
							row++;
						}
						if (j != 2 && j != 3) {
							Sprite.setTextParam(resultValues[j], 0);
							sprite.drawText(screenGraphics, bytes, valueX, startY + row * 14, 24);
						} else {
							sprite.drawValueText(screenGraphics, getTile(8221), resultValues[j] / 24, valueX, startY + row * 14, 24);
						}
						row++;
					}
				}
				drawTranslucentRect(screenGraphics, 1, 120, 297, 0, 0, 0);
			}
		}
		// Cleared on every call, even when nothing was repainted.
		needsRedraw = false;
		// Soft keys appear only after all eight rows have been revealed.
		if (stepCounter > 7) {
			drawSoftKeys();
		}
	}

	private static void openMenuState() {
		// Reset before the switch so the new state opens on its first item.
		selection = 0;
		switchState(15);
	}

	// State handler: 0 updates, 1 paints, 2 enters, 3 leaves, 5 re-enters keeping the selection.
	private static void handleMenuScreen(int event) {
		if (event == 0) {
			// Forces full repaints for the first two frames after entering, with the count set on
			// events 2 and 5.
			if (redrawFrames > 0) {
				needsRedraw = true;
				redrawFrames--;
			}
			updateState();
			handleKeyPress();
			// Every handler here treats key mask 131072 as leaving the screen.
			if (isKeyDown(131072)) {
				switchState((10));
				return;
			}
		} else {
			if (event == (1)) {
				if (needsRedraw || forceRedraw) {
					renderFrame2();
				} else {
					// Without a full redraw, only the menu dialog is refreshed, and only while the
					// list is visible, the current item lacks flag 8, and the detail view is off.
					if (listVisible && (itemFlags[selection] & 8) == 0 && viewMode != 1) {
						menuDialog.paint(true);
					}
				}
				paintMenu();
				return;
			} else {
				if (event == (2)) {
					redrawFrames = 2;
					setScreen(1);
					initHud();
					stopPlayer(-1);
					return;
				} else {
					if (event == (3)) {
						clearInput();
						resumeScripts();
						gameFlags |= 0x20;
						if (resumeTrack != -1) {
							playSound(resumeTrack);
							return;
						}
					} else {
						if (event == (5)) {
							redrawFrames = 2;
							// setScreen may overwrite selection, so it is saved and restored to
							// keep the cursor on re-entry.
							int savedSelection = selection;
							setScreen(1);
							selection = savedSelection;
						}
					}
				}
			}
		}
	}

	private static void handleMainMenu(int event) {
		repaintAll = true;
		if (event == 0) {
			int previousFlags = progressFlags;
			updateState();
			handleKeyPress();
			if (dialog2 != null) {
				dialog2.update();
			}
			// This fires only on the frame the flags change and gain bit 0x8 or 0x10. It clears
			// bit 0x4, resets records for all 15 levels in modes 1 and 2 and for level 0 in modes
			// 3 and 4, then saves once.
			if (progressFlags != previousFlags && ((progressFlags & 0x8) != 0 || (progressFlags & 0x10) != 0)) {
				progressFlags &= ~(0x4);
				for (int i = 0; i < 15; i++) {
					resetLevelRecord(i, 1);
					resetLevelRecord(i, 2);
					setLevelStars(i, 1, levelTable[3 + i * 4]);
					setLevelStars(i, 2, levelTable[3 + i * 4]);
				}
				resetLevelRecord(0, 3);
				resetLevelRecord(0, 4);
				setSlotCount(14, 1);
				saveRecord();
				return;
			}
		} else {
			if (event == (1)) {
				// processPending always runs first; dialog2 is painted over it only when it has
				// frames, statusBytes[0] is zero and no overlay is up.
				boolean bool = !processPending(false);
				if (dialog2 != null && dialog2.frameCount != 0 && statusBytes[0] == 0 && overlayState == 0) {
					dialog2.paint(bool);
					return;
				}
			} else {
				if (event == (2)) {
					showIdleScreen();
					clearInput();
					selectedItem = -1;
					setScreen(0);
					sprites2[0].freeImages();
					return;
				} else {
					if (event == (3)) {
						stopPlayer((15));
						currentTrack = -1;
						dialog2 = null;
					}
				}
			}
		}
	}

	public static final void handleOptionsScreen(int event) {
		if (event == 0) {
			// Back is checked before updateState, so the leaving frame does no other key handling.
			if (isKeyDown(131072)) {
				popState();
				return;
			}
			updateState();
			handleKeyPress();
		} else {
			if (event == (1)) {
				processPending(true);
				return;
			} else {
				if (event == (2)) {
					setScreen(3);
					return;
				} else {
					if (event == (3)) {
						gameFlags |= 0x20;
						stopGame();
						if (currentTrack == 9) {
							stopPlayer(-1);
						}
						menuClosed = true;
					}
				}
			}
		}
	}

	public static final void markLinkedItems() {
		// When the current item's resource level is 15, each 4193 entry and the entry just before
		// it are marked with flag 2.
		if (getResourceLevel(currentItem) == 15) {
			for (int i = 0; i < menuItems.length; i++) {
				if (menuItems[i] == (4193)) {
					itemFlags[i - 1] |= 2;
					itemFlags[i] |= 2;
				}
			}
		}
	}

	private static void handleLevelSelect(int event) {
		if (event == 0) {
			updateState();
			if (handleKeyPress()) {
				// The state is popped before enterLevel, so the level starts from the state
				// beneath the level list.
				currentLevel = selection;
				popState();
				enterLevel(currentLevel, false, false);
				return;
			} else {
				if (isKeyDown(131072)) {
					popState();
					return;
				}
			}
		} else {
			if (event == (1)) {
				processPending(false);
				return;
			} else {
				if (event == (2)) {
					setScreen(2);
				}
			}
		}
	}

	public static final void drawLevelStats(int level) {
		int lineHeight = sprites2[0].lineHeight;
		// Times are in ticks and are divided by 24 to give seconds; any stat that is zero or less
		// is drawn as tile 8223 instead of a number.
		int levelTime = getLevelTime(level, gameMode) / 24;
		int totalTime = getLevelScore(12, gameMode) / 24;
		int bonus = getLevelBonus(level, gameMode);
		int totalBonus = sumLevelBonus(gameMode);
		// A zero star entry in levelTable gives -1, which hides both the last label and the star
		// line.
		int stars = levelTable[3 + level * 4] == 0 ? -1 : getLevelStars(level, gameMode);
		Sprite sprite = sprites2[0];
		sprite.setPalette(0);
		sprite.drawText(screenGraphics, getTile(4134 + level), 120, 92 + 0 * lineHeight, 17);
		int[] labels = {
			4127, 4128, 4129, 4130, 4131
		};
		for (int i = 0; i < (5); i++) {
			if (stars >= 0 || i != labels.length - 1) {
				sprite.drawText(screenGraphics, getTile(labels[i]), 24, 134 + i * 14, 20);
			}
		}
		sprite.setPalette(2);
		if (levelTime > 0) {
			sprite.drawValueText(screenGraphics, getTile(8221), levelTime, 216, 134, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 134, 24);
		}
		if (totalTime > 0) {
			sprite.drawValueText(screenGraphics, getTile(8221), totalTime, 216, 148, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 148, 24);
		}
		if (bonus > 0) {
			Sprite.setTextParam(bonus, 0);
			sprite.drawText(screenGraphics, getTile(8220), 216, 162, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 162, 24);
		}
		if (totalBonus > 0) {
			Sprite.setTextParam(totalBonus, 0);
			sprite.drawText(screenGraphics, getTile(8220), 216, 176, 24);
		} else {
			sprite.drawText(screenGraphics, getTile(8223), 216, 176, 24);
		}
		if (stars >= 0) {
			int textId = stars == 0 ? 4133 : 4132;
			sprite.drawText(screenGraphics, getTile(textId), 216, 190, 24);
		}
	}

	private static void handleExtrasScreen(int event) {
		if (event == 0) {
			updateState();
			if (handleKeyPress()) {
				// Confirming switches to the detail view: text is centred at x 120 with anchor 17,
				// and flag 8 on every item hides list highlighting. Back from the detail view
				// restores the list layout, and back from the list pops the state.
				if (viewMode != 1) {
					viewMode = 1;
					textX = 120;
					listY += 0;
					textAnchor = 17;
					highlightIndex = -1;
					for (int i = 0; i < (menuItems.length); i++) {
						itemFlags[i] |= 8;
					}
					setSoftLabels(8212, -1);
					needsRedraw = true;
					return;
				}
			} else {
				if (isKeyDown(131072)) {
					if (viewMode == (1)) {
						viewMode = 0;
						textX = 17;
						listY -= 0;
						textAnchor = 4116;
						highlightIndex = -1;
						for (int i = 0; i < (menuItems.length); i++) {
							itemFlags[i] &= (~8);
						}
						setSoftLabels(8212, 8211);
						needsRedraw = true;
						return;
					}
					popState();
					return;
				}
			}
		} else {
			if (event == (1)) {
				processPending(false);
				return;
			} else {
				if (event == (2)) {
					setScreen(6);
				}
			}
		}
	}

	public static final void drawUnlockList() {
		// Bits 0 to 11 mark the twelve entries as unlocked; the count drawn at the bottom is how
		// many of those bits are set.
		int unlockMask = getUnlockMask();
		int unlockedCount = 0;
		for (int i = 0; i < (12); i++) {
			if ((unlockMask & (1 << i)) != 0) {
				unlockedCount++;
			}
		}
		Sprite sprite = sprites2[0];
		int lineHeight = sprite.lineHeight;
		if (viewMode == 1) {
			boolean bool = (unlockMask & (1 << selection)) != 0;
			sprite.setPalette(bool ? 1 : 2);
			sprite.drawText(screenGraphics, getTile(bool ? 8207 : 8210), 120, listY + lineHeight + 0, 17);
			sprite.setPalette(textPalette);
			// The detail text comes from unlockedTexts or lockedTexts, depending on the selected
			// entry's bit.
			sprite.drawWrappedText(screenGraphics, getTile(bool ? (int) (unlockedTexts[selection]) : (int) (lockedTexts[selection])), 120, boxY + (panelHeight >> 1) + 0, 4099, 192, 0, -1);
			setSoftLabel(1, -1);
		} else {
			sprite.setPalette(0);
			sprite.drawText(screenGraphics, getTile(4126), 223, titleY, 10);
			int firstLine = findLineStart();
			int lastLine = findLineEnd(firstLine);
			int y = listY;
			for (int i = firstLine; i < lastLine; i++) {
				// Multi-line entries are offset by about half their height: with lineHeight 14,
				// two lines give (28-2)>>1 = 13.
				int offset = itemLines[i] > (1) ? itemLines[i] * lineHeight - 2 >> 1 : 0;
				int anchor = 8 | (itemLines[i] > (1) ? 0x2 : 0x10);
				boolean bool = (unlockMask & (1 << i)) != 0;
				sprite.setPalette(bool ? 1 : 2);
				sprite.drawText(screenGraphics, getTile(bool ? 8207 : 8210), 223, y + offset, anchor);
				y += itemLines[i] * lineHeight;
			}
			sprite.setPalette(0);
			Sprite.setTextParam(unlockedCount, 0);
			Sprite.setTextParam(12, 1);
			sprite.drawText(screenGraphics, getTile(8222), 120, boxY + panelHeight + 4, 17);
		}
	}

	public static final void openInfoScreen(int screen) {
		// Stored for handleInfoScreen, which passes it to setScreen on entry.
		returnScreen = screen;
		pushState(21);
	}

	private static void handleInfoScreen(int event) {
		if (event == 0) {
			updateState();
			handleKeyPress();
			if (choiceValues[1] != -1 && isKeyDown(131072)) {
				popState();
				return;
			}
		} else {
			if (event == (1)) {
				processPending(true);
				return;
			} else {
				if (event == (2)) {
					setScreen(returnScreen);
				}
			}
		}
	}

	private static void handleLogoScreen(int event) {
		if (event == 0) {
			// After 72 state ticks the logo gives way to state 9.
			if (stateTimer > 72) {
				stopScript();
				switchState(9);
				return;
			}
		} else {
			if (event == (1)) {
				try {
					if (needsRedraw) {
						screenGraphics.setColor(0);
						screenGraphics.setClip(0, 0, 240, 297);
						screenGraphics.fillRect(0, 0, 240, 297);
						sprites[0].paintFrame(screenGraphics, 0, 0, 120, 148, 0, 0, 0);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// A paint failure resets the timer, so the logo stays up for another full
					// period.
					stateTimer = 0;
				}
				return;
			} else {
				if (event == (2)) {
					Actor.resetAll();
					try {
						// Sprite 0 is loaded from the "/3" pack on entry and dropped on leaving,
						// so the logo holds its memory only while shown.
						loadResource("/3");
						sprites[0] = loadSprite(0, true, false, 0);
						closeStream();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return;
				} else {
					if (event == (3)) {
						sprites[0] = null;
					}
				}
			}
		}
	}

	private static void handleIntroScreen(int event) {
		if (event == 0) {
			dialog.update();
			// stepValue runs phases 0 to 3. The first paint stores gameTime in stepCounter; phase
			// 1 pushes state 9; phase 2 turns the elapsed time into the frames left of 48; phase 3
			// counts them down, then switches to state 4.
			if (stepValue == (1)) {
				stepValue = 2;
				setupGameMenu();
				pushState((9));
				return;
			} else {
				if (stepValue == (2)) {
					// If the first paint was at 100 and control returns at 130, then 18 frames
					// remain; an elapsed time over 48 makes this negative, so the switch happens
					// on the next update.
					stepCounter = ((48) - (int) (gameTime - stepCounter));
					stepValue = 3;
					return;
				} else {
					if (stepValue == (3)) {
						if (stepCounter-- < 0) {
							// updateState checks this value together with messageMode 1 to skip
							// cursor movement.
							stepCounter = 8238;
							switchState(4);
							return;
						}
					}
				}
			}
		} else {
			if (event == (1)) {
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 240, 297);
				screenGraphics.fillRect(0, 0, 240, 297);
				dialog.paint(false);
				if (stepValue == (0)) {
					stepCounter = (int) (gameTime);
					stepValue = 1;
					return;
				}
			} else {
				if (event == (2)) {
					stepValue = 0;
					try {
						loadResource("/3");
						dialog = new Dialog();
						dialog.sprite = loadSprite(1, true, false, 0);
						closeStream();
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.setAnimation(0);
					dialog.setPosition(120, 148);
					return;
				} else {
					if (event == (3)) {
						dialog = null;
					}
				}
			}
		}
	}

	private static void handleExitScreen(final int event) {
		switch (event) {
		case 0: {
			// The first update pushes state 16; the exit proceeds only after exitConfirmed has
			// been set.
			if (!exitConfirmed) {
				pushState((16));
				return;
			}
			exitConfirmed = false;
			if (stepValue == (0)) {
				if (exitReady) {
					stepCounter = 8197;
					switchState(5);
					return;
				}
			}
			if (exitReady) {
				// releaseAll nulls sprites, sprites2 and the tile banks, so once it runs no
				// handler in this class may paint again; the ExitScreen is created at most once.
				releaseAll();
				if (GloftPOPC.exitScreen == null) {
					gameScreen = null;
					midlet = null;
					backgroundReady = false;
					GloftPOPC.exitScreen = new ExitScreen();
					GloftPOPC.exitScreen.start();
				}
				Display.getDisplay(GloftPOPC.instance).setCurrent(GloftPOPC.exitScreen);
			}
			return;
		}
		case 1: {
			// Paint skips entirely unless a redraw is pending or the menu list needs covering.
			if (!needsRedraw) {
				if ((!listVisible || (itemFlags[selection] & 8) != 0 || viewMode == 1) == true)
					return;
			}
			if (needsRedraw) {
				screenGraphics.setClip(0, 0, 240, 297);
			}
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 297);
			if (backgroundReady) {
				drawBackground(screenGraphics, 0, 0);
			}
			return;
		}
		case 2: {
			// exitReady stays false until something else sets it, which holds back the release on
			// the update path.
			exitReady = false;
			loadResourceFile(3);
			sprite5 = loadSprite(5, true, true, 0);
			sprite3 = loadSprite(6, true, true, 0);
			sprite2 = loadSprite(7, true, true, 0);
			sprite1 = loadSprite(8, true, true, 0);
			prepareExitScreen();
			splashFrame = 0;
			sprite5.setPalette(0);
			drawSpriteAt(sprite5, splashFrame, 120, 148);
			sprite3.setPalette(1);
			int i = 0;
			drawSpriteAt(sprite3, i, 120, 148);
			// Alternates between frames 2 and 3 as splashFrame advances; it is 2 on entry.
			i = splashFrame % 2 + 2;
			drawSpriteAt(sprite1, i, 120, 148);
			splashFrame++;
			i = 0;
			drawSpriteAt(sprite2, i, 120, 74);
			return;
		}
		case 3: {
			sprite3.freeImages();
			sprite3.dispose();
			sprite3 = null;
			sprite5.freeImages();
			sprite5.dispose();
			sprite5 = null;
			sprite2.freeImages();
			sprite2.dispose();
			sprite2 = null;
		}
		}
	}

	private static void releaseAll() {
		// Each sprite gets its images freed before it is disposed, and every reference is nulled
		// so the memory can be reclaimed.
		releaseResources();
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				sprites[i].freeImages();
				sprites[i].dispose();
			}
			sprites[i] = null;
		}
		sprites = null;
		sprite0 = null;
		if (sprites2 != null) {
			for (int i = 0; i < sprites2.length; i++) {
				if (sprites2[i] != null) {
					sprites2[i].freeImages();
					sprites2[i].dispose();
				}
				sprites2[i] = null;
			}
			sprites2 = null;
		}
		if (sprite4 != null) {
			sprite4.freeImages();
			sprite4.dispose();
			sprite4 = null;
		}
		if (sprite5 != null) {
			sprite5.freeImages();
			sprite5.dispose();
			sprite5 = null;
		}
		if (sprite3 != null) {
			sprite3.freeImages();
			sprite3.dispose();
			sprite3 = null;
		}
		if (sprite2 != null) {
			sprite2.freeImages();
			sprite2.dispose();
			sprite2 = null;
		}
		if (tileBanks != null) {
			for (int i = 0; i < tileBanks.length; i++) {
				clearTileBank(i);
			}
			tileBanks = (byte[][][]) null;
		}
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i] = null;
				}
			}
			actors = null;
		}
		if (dialogs != null) {
			for (int i = 0; i < dialogs.length; i++) {
				if (dialogs[i] != null) {
					dialogs[i] = null;
				}
			}
			dialogs = null;
		}
		if (mBufferImage != null) {
			mBufferImage = null;
		}
		if (mBufferGraphics != null) {
			mBufferGraphics = null;
		}
		if (dialog2 != null) {
			if (dialog2.sprite != null) {
				dialog2.sprite.freeImages();
				dialog2.sprite.dispose();
				dialog2.sprite = null;
			}
			dialog2.release();
			dialog2 = null;
		}
		Sprite.textCache = null;
		Sprite.lineBreaks = null;
	}

	private static void handleNoticeScreen(final int event) {
		switch (event) {
		case 0: {
			// After 60 state ticks the notice switches to state 0.
			if (stateTimer > 60) {
				switchState(0);
				return;
			}
			return;
		}
		case 1: {
			if (needsRedraw) {
				screenGraphics.setColor(0);
				screenGraphics.setClip(0, 0, 240, 297);
				screenGraphics.fillRect(0, 0, 240, 297);
				int textId = 4242;
				sprites2[0].setPalette(0);
				sprites2[0].drawWrappedText(screenGraphics, getTile(textId), 120, 148, 4099, 220, 0, -1);
				// The notice is painted once per redraw request, and this handler clears the flag
				// itself.
				needsRedraw = false;
			}
		}
		}
	}

	private static void updateState() {
		// The menu dialog is updated every frame, but cursor movement is skipped while stepCounter
		// is 8238 and messageMode is 1.
		if (menuDialog != null) {
			menuDialog.update();
		}
		if (stepCounter == 8238 && messageMode == 1) {
			return;
		}
		moveCursor();
	}
}
