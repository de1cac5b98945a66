/*
 * Builds and draws the game's menu screens on a 240x297 canvas, using static state that every
 * method here reads and writes. setScreen loads one screen's item list into cellTypes and fills
 * the flag bytes, line counts, colours, box geometry and cursor x positions. It must run before
 * moveCursor or paintMenu, because both index flagsA, flagsC2 and itemCounts by commandPos.
 * moveCursor moves commandPos and sets needsRedraw. processPending and paintMenu then draw from
 * that state, and paintMenu clears needsRedraw once a full repaint is done.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends Canvas implements Runnable
{
	static GloftPOPC midlet;

	private static Sprite[] sprites2;
	private static Sprite cursorSprite, bottomPanel, bgSprite, bubbleSprite;
	private static Dialog currentMenu;

	public static int focusState;

	static boolean editMode, vibrationEnabled;
	public static int gameMode2;

	private static Image bufferImage;

	private static short[][] tileData16;

	static boolean flipped = false;

	private static int screenParam;

	public static int flags;

	static int drawState = 0;

	static int alphaLevel = 0x80, frameCounter2 = 0;

	static boolean isPaused = false;

	private static int[] itemCounts2;

	// ARGB value; its alpha byte drives the panel fade
	private static int fadeColor;

	private static final int[] jitterOffsets = {0, -2, 2, -3, 3, -3, 3};
	private static int[] anchorPositions = {120, 132, 120, 132};

	static short[] charWidths;

	private static short[] glyphY;

	private static short[] cellAnim, cellMask;

	static byte gameMode = 0;

	static long lastFrameTime;
	private static int[] keyHistoryA = new int[8], keyHistoryC = new int[8];

	private static int lineIndex = -1;

	static int currentState = -1;
	static int frameCount;
	static Graphics screenGraphics;

	private static int fadeTarget, iconX, titleY, anchor, titleWidth, centerX, baseY, cursorX2, cursorY, panelX, boxTop,
			boxWidth, boxHeight;
	private static boolean hasPanel, cursorVisible, hasSubtitle;
	private static int boxX, boxY, boxW, boxH, activeIndex, fontIndex;
	private static short[] cellTypes;

	private static int menuIndex = -1, commandPos, menuLayout, cursorCol, defaultColorIdx, bodyColorIndex;
	private static int choiceIndex, choiceTarget, pendingChoice;
	private static int blinkState;

	// item flag bits: 1 = greyed out, 2 = hidden, 4 = not selectable, 8 = drawn with arrows
	private static byte[] flagsA = new byte[20];
	// number of lines each item takes
	private static byte[] flagsC2 = new byte[20];
	// cursor x position for each item
	private static short[] itemCounts = new short[20];
	private static Dialog currentPanel;
	private static int suspendPaint = 0;
	private static boolean needsRedraw;
	private static int menuCounter;
	private static int cacheSlot;
	private static boolean chargingAttack;
	private static int dialogOffsetX, dialogId, dialogResult;
	public static int selectedOption = -1;
	private static String messageText;
	private static short[] lineBreaks;

	static boolean primaryToggle;
	static short[] levelData;
	static short[] moveTable;
	static short[] defenseTable;
	static short[] helpMenu;
	static short[] pauseMenu;
	static short[] saveMenu;
	static short[] loadMenu;
	static short[] exitMenu;
	static short[] levelMenu;
	static short[] resultMenu;
	static final short[] introMenu;
	static final byte[] baseData;

	/**
	 * Captures whether a redraw or a dialog (chargingAttack) is pending before paintMenu clears
	 * needsRedraw, so the return value reports the state on entry. With nothing pending, only the
	 * cursor panel is refreshed, and only when the cursor is visible, the item is not drawn with
	 * arrows and the layout is not 1. A pending redraw calls drawLine(true) if redraw is set,
	 * otherwise it repaints the background layout. When cacheSlot is 8238 the menu is never
	 * painted from here.
	 */
	private static boolean processPending(boolean redraw) {
		boolean result = needsRedraw || chargingAttack;
		if(!needsRedraw && !chargingAttack) {
			if(cursorVisible && (flagsA[commandPos] & 8) == 0 && menuLayout != 1) {
				currentPanel.refresh(true);
			}
		} else if(redraw) {
			drawLine(true);
		} else {
			paintLayout(screenGraphics);
		}

		if(cacheSlot != 8238) {
			paintMenu();
		}

		return result;
	}

	/**
	 * Mode 4 is set only on the first call, so repeated calls while already in mode 4 do not
	 * restart the two sprite animations at (120,148).
	 */
	private static void showIdleScreen() {
		if(getBackgroundMode() != 4) {
			setBackgroundMode(4);
			setSpriteAnim(cursorSprite, 0, 120, 148);
			setSpriteAnim(bottomPanel, 0, 120, 148);
		}
	}

	/**
	 * Mode 4 paints the whole background at the origin, mode 6 paints nothing, and every other
	 * mode paints frame 0 of the cursor and bottom panel sprites at (120,148).
	 */
	private static void paintLayout(Graphics g) {
		int state = getBackgroundMode();
		if(state == 4) {
			paintBackground(g, 0, 0);
			return;
		}

		if(state != 6) {
			cursorSprite.paintFrame(g, 0, 120, 148, 0, 0, 0);
			bottomPanel.paintFrame(g, 0, 120, 148, 0, 0, 0);
		}
	}

	/**
	 * Clamps the slot's completion value to at most 100, so a value of 130 is shown as 100.
	 */
	private static int computeProgress() {
		return Math.min(0 + 100 * getCompletionPercent(getCurrentSlot()) / 100, 100);
	}

	/**
	 * Negative item ids stand for toggle entries; for -1, -2 and -3 string parameter 0 is set to
	 * 8205 or 8206 from primaryToggle, editMode or vibrationEnabled. Any other id leaves the
	 * parameter as it was.
	 */
	private static void drawRtlMark(int fontIdx, int item) {
		if(item == -1) {
			Sprite.setParamString(primaryToggle ? 8205 : 8206, 0);
		} else if(item == -2) {
			Sprite.setParamString(editMode ? 8205 : 8206, 0);
		} else if(item == -3) {
			Sprite.setParamString(vibrationEnabled ? 8205 : 8206, 0);
		}
	}

	/**
	 * Repaints when a redraw or dialog is pending, or in blink mode (markDirty): while blinkState
	 * is set and nothing else is pending, only the selected row is redrawn, so it can flash
	 * without repainting the whole list.
	 */
	private static void paintMenu() {
		if(suspendPaint != 0) {
			return;
		}

		// Rows are counted in lines; this height turns a line count into pixels.
		int itemHeight = sprites2[0].lineHeight;
		boolean markDirty = blinkState != -1 && !needsRedraw && !chargingAttack;

		// Resets the clip to the full screen, because the dialog path below may narrow it.
		screenGraphics.setClip(0, 0, 240, 297);
		paintPanel();

		if(needsRedraw || chargingAttack || markDirty) {
			// Moves the selection one item forward when the selected item is hidden or not
			// selectable.
			if((flagsA[commandPos] & 0x6) != 0) {
				commandPos++;
			}

			// Layout 1 draws only the selected item at baseY.
			if(menuLayout == 1) {
				int tileIdx;
				byte[] textBytes = getTile(tileIdx = cellTypes[commandPos]);
				drawRtlMark(fontIndex, tileIdx);

				int fontColor = bodyColorIndex;
				// In blink mode colour 0 is used for two frames out of every four: frames 0 and 1
				// get colour 0, frames 2 and 3 the normal colour.
				if(blinkState != -1 && ((frameCount % 4) < 2)) {
					fontColor = 0;
				} else if((flagsA[commandPos] & 1) != 0) {
					fontColor = 3;
				}
				sprites2[fontIndex].setPalette(fontColor);

				// Arrows appear only when the item has flag 8 and there is more than one option to
				// cycle.
				if((flagsA[commandPos] & 8) != 0 && getOptionCount() > 1) {
					drawMenuItemWithArrows(screenGraphics, textBytes, sprites2[fontIndex], centerX, baseY, cursorY, cursorX2, true, getSprite(0, 23), 5, 6);
				} else {
					drawMenuItem(screenGraphics, textBytes, sprites2[fontIndex], centerX, baseY, cursorY, cursorX2, true);
				}

				// The title box is drawn only on full repaints, never during a blink repaint and
				// never on screen 5.
				if(fadeTarget != -1 && !markDirty && menuIndex != 5) {
					if(hasSubtitle) {
						fillBorderedRect(boxX, boxY, boxW, boxH, 0, 0xffd800);
					}
					sprites2[activeIndex].setPalette(choiceIndex);
					sprites2[activeIndex].drawTextBox(screenGraphics, getTile(fadeTarget), iconX, titleY, anchor, titleWidth, 0, -1);
				}
			} else {
				if(fadeTarget != -1 && !markDirty && menuIndex != 5) {
					if(hasSubtitle) {
						fillBorderedRect(boxX, boxY, boxW, boxH, 0, 0xffd800);
					}

					sprites2[activeIndex].setPalette(choiceIndex);
					sprites2[activeIndex].drawTextBox(screenGraphics, getTile(fadeTarget), iconX, titleY, anchor, titleWidth, 0, -1);
				}

				if(menuIndex != 5) {
					// Only rows from start up to end are drawn.
					int start = rowOffsets();
					int end = findLineStart(start);
					int y = baseY;

					// In a blink repaint the y of the selected row is rebuilt from the line counts
					// of the visible rows above it. For example, rows 0 and 1 with 1 and 2 lines,
					// commandPos 2 and itemHeight 14 give y = baseY + 42.
					if(markDirty) {
						int offset = 0;
						for(int i = start; i < commandPos; i++) {
							if((flagsA[i] & 0x2) == 0) {
								offset += flagsC2[i];
							}
						}
						y += offset * itemHeight;
						start = commandPos;
						end = commandPos + 1;
					} else if(currentMenu != null) {
						currentMenu.posY = 0;
					}

					int index = start;
					while(index < end) {
						int fontColor = bodyColorIndex;
						// Hidden items are skipped completely and take no vertical space.
						if((flagsA[index] & 0x2) == 0) {
							// Colour priority is greyed 3, then not selectable 2, then the
							// selected row (blinking or default colour), then item 4106 in colour
							// 2, then the body colour.
							if((flagsA[index] & 0x1) != 0) {
								fontColor = 3;
							} else if((flagsA[index] & 0x4) != 0) {
								fontColor = 2;
							} else if(commandPos == index) {
								if(blinkState != -1 && ((frameCount % 4) < 2)) {
									fontColor = 0;
								} else {
									fontColor = defaultColorIdx;
								}
							} else if(cellTypes[index] == 4106) {
								fontColor = 2;
							}

							byte[] textBytes;
							int tileIdx2;
							// Negative ids share text tile 8225, whose content comes from the
							// parameter set by drawRtlMark.
							if((tileIdx2 = cellTypes[index]) >= 0) {
								textBytes = getTile(tileIdx2);
							} else {
								textBytes = getTile(8225);
							}

							drawRtlMark(fontIndex, tileIdx2);
							// Item 4098 also draws the progress value at x 232 with anchor 24,
							// which is RIGHT|TOP in MIDP Graphics, so it sits right-aligned on the
							// row.
							if(tileIdx2 == 4098) {
								sprites2[fontIndex].setPalette(1);
								Sprite.setParamNumber(computeProgress(), 0);
								sprites2[fontIndex].drawText(screenGraphics, getTile(8237), 232, y + 0, 24);
							}

							if((tileIdx2 == 4106) && currentMenu != null) {
								// The + is applied before >>, so text 100 pixels wide gives posX =
								// (340>>1)+10 = 180, just right of the centred text. posY centres
								// a 7-pixel-high mark within the font height.
								currentMenu.posX = ((240 + sprites2[fontIndex].getTextWidth(textBytes) >> 1) + 10);
								currentMenu.posY = y + ((sprites2[fontIndex].getHeight() - 7) >> 1);
							}

							sprites2[fontIndex].setPalette(fontColor);

							if((flagsA[index] & 0x8) != 0 && commandPos == index) {
								drawMenuItemWithArrows(screenGraphics, textBytes, sprites2[fontIndex], centerX, y, cursorY, cursorX2, commandPos == index, getSprite(0, 23), 5, 6);
							} else {
								drawMenuItem(screenGraphics, textBytes, sprites2[fontIndex], centerX, y, cursorY, cursorX2, commandPos == index);

								if(cursorVisible && commandPos == index) {
									// Vertical offset of the cursor panel for this row: cursorY
									// bit 2 gives -5. Bit 32 gives -((9 + lines*14) >> 1), which
									// is -11 for one line. Otherwise the offset is (lines*14 - 13)
									// >> 1, which is 0 for one line and 7 for two.
									int boxMarginX;
									if((cursorY & 2) != 0) {
										boxMarginX = -5;
									} else if((cursorY & 32) != 0) {
										boxMarginX = -(11 + (flagsC2[index] * 14 - 2) >> 1);
									} else {
										boxMarginX = (flagsC2[index] * 14 - 2 - 11 >> 1);
									}
									// The x values come from itemCounts, which setScreen fills.
									currentPanel.setPosition(itemCounts[index], y + boxMarginX);
									currentPanel.refresh(false);
								}
							}

							y += flagsC2[index] * itemHeight;
						}
						index++;
					}
				} else if(chargingAttack) {
					int id;
					byte[] textBytes = getTile(id = dialogId);

					if(id == 4241) {
						// For dialog 4241 the clip is limited to y 74 through 280, and string
						// parameter 0 is set to -1.
						screenGraphics.setClip(0, 74, 240, 207);
						Sprite.setParamString(-1, 0);
					}

					sprites2[fontIndex].setPalette(bodyColorIndex);
					dialogResult = sprites2[fontIndex].drawTextBox(screenGraphics, textBytes, 120, baseY + dialogOffsetX, 4113, 218, 0, -1);
				} else {
					paintPage(commandPos);
				}
			}

			// The icon, extras and soft keys are skipped during blink repaints, because only the
			// selected row changes.
			if(!markDirty) {
				int icon = -1;

				// Greyed items that are still visible and selectable map three item types to one
				// set of icon tiles; every other item maps four types to another set. Any
				// unmatched type leaves the icon at -1, and nothing is drawn.
				if((flagsA[commandPos] & 0x6) == 0 && (flagsA[commandPos] & 0x1) != 0) {
					switch(cellTypes[commandPos]) {
						case 4113:
							icon = 4119;
							break;
						case 4111:
							icon = 4120;
							break;
						case 4112:
							icon = 4118;
							break;
					}
				} else {
					switch(cellTypes[commandPos]) {
						case 4113:
							icon = 4122;
							break;
						case 4110:
							icon = 4124;
							break;
						case 4111:
							icon = 4123;
							break;
						case 4112:
							icon = 4121;
							break;
					}
				}

				if(icon != -1) {
					sprites2[fontIndex].setPalette(1);
					// The icon is centred at x 120 and halfway between the bottom of the box and
					// the screen bottom. With boxTop 84 and boxHeight 128 it sits at (212+297)>>1
					// = 254.
					sprites2[fontIndex].drawTextBox(screenGraphics, getTile(icon), 120, (boxTop + boxHeight + 297 >> 1) + 0, 4099, 224, 0, -1);
				}

				if(menuIndex == 2) {
					paintLevelInfo(commandPos);
				} else if(menuIndex == 6) {
					paintLevelGrid();
				} else if(menuIndex == 3) {
					if(cellTypes[commandPos] == 4193) {
						paintHint(1, 8211);
					} else {
						paintHint(1, -1);
					}
				}

				drawSoftKeys();
			}

			// Cleared only after a full or blink repaint, so a later processPending with no new
			// input draws nothing unless chargingAttack is set.
			needsRedraw = false;
		}
	}

	private static void paintPanel() {
		// The panel is redrawn only on full repaints; blink repaints leave it in place.
		if(hasPanel && (needsRedraw || chargingAttack)) {
			drawBorderedBox(screenGraphics, panelX, boxTop, boxWidth, boxHeight, 0, 11053311, true);
		}
	}

	/**
	 * The border is only two one-pixel lines, one just above and one just below the fill; the
	 * sides are not drawn.
	 */
	private static void fillBorderedRect(int x, int y, int width, int height, int color, int borderColor) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, width, height);
		screenGraphics.setColor(borderColor);
		screenGraphics.drawLine(x, y - 1, x + width, y - 1);
		screenGraphics.drawLine(x, y + height, x + width, y + height);
	}

	/**
	 * Draws a one-pixel outline just outside the filled area on all four sides.
	 */
	private static void drawBorderedBox(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor, boolean shaded) {
		g.setColor(fillColor);
		g.fillRect(x, y, width, height);
		g.setColor(borderColor);
		g.drawLine(x - 1, y - 1, x + width, y - 1);
		g.drawLine(x, y + height, x + width, y + height);
		g.drawLine(x - 1, y, x - 1, y + height);
		g.drawLine(x + width, y, x + width, y + height);
	}

	/**
	 * Input is ignored while blinking or when the list is empty. Layout 0 reads one pair of key
	 * masks and the other layouts read another.
	 */
	private static void moveCursor() {
		int count = cellTypes.length;
		if(count <= 0 || blinkState != -1) {
			return;
		}

		int upKey, downKey;
		if(menuLayout == 0) {
			upKey = 16384 | 4;
			downKey = 32768 | (512 >> 1);
		} else {
			upKey = 4096 | 16;
			downKey = 8192 | 64;
		}

		boolean movingUp = false;
		int oldIndex = commandPos;
		if(isKeyDown(upKey)) {
			// Adding count-1 and then taking the modulo steps back with wrap-around: with count 5,
			// position 0 becomes 4.
			commandPos += count - 1;
			movingUp = true;
		} else if(isKeyDown(downKey)) {
			commandPos++;
		}

		commandPos %= count;

		// skip hidden and unselectable items
		int scan = commandPos;
		// The skip keeps the direction of the key press, and goes forward when no key was pressed.
		// It stops after a full cycle, so a list with every item hidden cannot loop forever.
		while((flagsA[commandPos] & 0x6) != 0) {
			commandPos += movingUp ? (count - 1) : 1;
			commandPos %= count;
			if(commandPos == scan) {
				break;
			}
		}

		// Only a real change triggers a repaint and a soft-key update. The second label is cleared
		// when the new item has any of flags 1, 2 or 4.
		if(oldIndex != commandPos) {
			needsRedraw = true;
			setSoftLabels(choiceTarget, (flagsA[commandPos] & 0x7) != 0 ? -1 : pendingChoice);
		}
	}

	/**
	 * Every call first resets all 20 flag slots and sets each line count to 1, so a menu can hold
	 * at most 20 items. Negative screen numbers are ignored and leave the state unchanged.
	 */
	private static void setScreen(int screen) {
		if(screen < 0) {
			return;
		}

		choiceTarget = -1;
		pendingChoice = -1;

		for(int i = 0; i < flagsA.length; i++) {
			flagsA[i] = 0;
			flagsC2[i] = 1;
		}

		// A cursorCol of -1 means cursor positions are computed for every item.
		cursorCol = -1;
		blinkState = -1;
		cursorVisible = true;

		iconX = 120;
		anchor = 4099;
		cursorX2 = 240;

		int i, pos;
		switch(screen) {
			case 0:
				cellTypes = levelData;

				fadeTarget = -1;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				choiceTarget = -1;
				pendingChoice = 0x2013;
				centerX = 120;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				hasPanel = true;
				cursorCol = 10;
				pos = 0;
				commandPos = 0;

				hasSubtitle = false;
				boxX = 0;
				boxY = 0;
				boxW = 240;
				boxH = 18;

				activeIndex = 0;
				fontIndex = 0;

				// Item 4098 is hidden when the current slot has no saved level, and the selection
				// moves to item 1 if 4098 was first. Item 4106 is hidden unless
				// Config.showExtraItem is set.
				for(i = 0; i < cellTypes.length; i++) {
					if(cellTypes[i] == 4098) {
						if(getSavedLevel(getCurrentSlot()) == -1) {
							flagsA[i] |= 0x2;
							if(i == pos) {
								commandPos = pos + 1;
							}
						}
					} else if(cellTypes[i] == 4106) {
						if(!Config.showExtraItem) {
							flagsA[i] |= 0x2;
						}
					}
				}
				layoutBox(0, 0, 0, 0);
				break;

			case 1:
				cellTypes = moveTable;

				fadeTarget = -1;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				centerX = 120;
				panelX = 40;
				boxWidth = 160;
				hasPanel = true;
				hasSubtitle = false;
				boxX = 0;
				boxY = 0;
				boxW = 240;
				boxH = 18;
				activeIndex = 0;
				fontIndex = 0;

				pos = 0;
				commandPos = pos;

				for(i = 0; i < cellTypes.length; i++) {
					if(cellTypes[i] == 8194 && gameMode2 == 4) {
						flagsA[i] |= 0x2;
					}

				}
				layoutBox(0, 0, 5, 0);
				break;

			case 2:
				cellTypes = introMenu;

				fadeTarget = 4104;
				menuLayout = 1;
				bodyColorIndex = 1;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				titleY = 76;
				centerX = 120;
				baseY = 106;
				cursorY = 0x11;
				panelX = 0;
				boxTop = 84;
				boxWidth = 240;
				boxHeight = 128;
				cursorCol = 1;
				hasPanel = true;
				cursorVisible = false;
				hasSubtitle = true;
				boxX = 0;
				boxY = 66;
				boxW = 240;
				boxH = 18;
				needsRedraw = true;
				activeIndex = 0;
				fontIndex = 0;

				commandPos = 0;
				// Items are scanned from 14 down to 0, and item 14 is always hidden and not
				// selectable. The first unlocked level found becomes the selection, so levels 0 to
				// 5 unlocked give commandPos 5. In gameMode2 3 every lower unlocked level is
				// greyed, leaving only the highest one normal.
				for(i = 14; i >= 0; i--) {
					if(i == 14) {
						flagsA[i] = 6;
					} else if(!isLevelUnlocked(i, gameMode2)) {
						flagsA[i] = 6;
					} else {
						flagsA[i] = 8;
						if(i <= 13) {
							if(commandPos == 0) {
								commandPos = i;
							} else if(gameMode2 == 3) {
								flagsA[i] |= 0x1;
							}
						}
					}
				}
				break;

			case 3:
				cellTypes = defenseTable;

				fadeTarget = 4100;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = -1;
				choiceTarget = 0x2014;
				centerX = 120;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				cursorCol = 13;
				hasPanel = true;
				hasSubtitle = true;
				boxX = 0;
				boxW = 240;
				boxH = 18;
				needsRedraw = true;
				activeIndex = 0;
				fontIndex = 0;

				pos = 0;
				commandPos = pos + 1;
				for(i = 0; i < cellTypes.length; i++) {
					// For each of these four types, the item and the one two places after it
					// become not selectable, and the item between them gets arrows. This needs two
					// more entries after each such type.
					if(cellTypes[i] == 8203 || cellTypes[i] == 8201 || cellTypes[i] == 8202 || cellTypes[i] == 8204) {
						flagsA[i + 0] |= 0x4;
						flagsA[i + 1] |= 0x8;
						flagsA[i + 2] |= 0x4;
					}
				}

				markSpecialCells();
				layoutBox(0, 15, 0, 0);
				break;

			case 4:
				// The title comes from cacheSlot. The pause list starts on its second item, and
				// 8238 uses the exit list instead.
				fadeTarget = cacheSlot;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 0;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				hasPanel = true;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				centerX = 120;

				switch(cacheSlot) {
					default:
						cellTypes = pauseMenu;
						commandPos = 1;
						break;
					case 8238:
						cellTypes = exitMenu;
						commandPos = 0;
						choiceTarget = -1;
						break;
					case 8197:
						cellTypes = pauseMenu;
						commandPos = 1;
						choiceTarget = -1;
						break;
				}

				hasSubtitle = false;
				boxX = 0;
				boxY = 0;
				boxW = 240;
				boxH = 18;
				activeIndex = 0;
				fontIndex = 0;
				layoutBox(0, 0, 10, 5);
				break;

			case 5:
				menuLayout = 0;
				panelX = 0;
				boxTop = 0;
				boxWidth = 240;
				boxHeight = 297;
				hasPanel = false;
				cursorY = 0x11;
				cursorVisible = false;

				// Screen 5 is either a plain page (no dialog) or a dialog box whose text starts 16
				// pixels above the bottom of the screen.
				if(chargingAttack == false) {
					commandPos = 0;
					choiceTarget = 0x2014;
					hasSubtitle = false;
					bodyColorIndex = 0;
				} else {
					pendingChoice = -1;
					choiceTarget = -1;
					baseY = 297 - 16;
					hasSubtitle = false;
					fadeTarget = -1;
					bodyColorIndex = 0;

					// Dialog 4241 offers pendingChoice 0x2015 only when the previous state is 13;
					// otherwise it uses the 0x2014 target.
					if(dialogId == 4241) {
						if(previousStateOf(currentState) == 13) {
							pendingChoice = 0x2015;
						} else {
							choiceTarget = 0x2014;
						}
					} else {
						choiceTarget = 0x2014;
					}
				}

				boxX = 0;
				boxW = 240;
				boxH = 18;
				defaultColorIdx = 2;
				choiceIndex = 2;
				activeIndex = 0;
				fontIndex = 0;
				break;

			case 6:
				cellTypes = helpMenu;

				fadeTarget = 4125;
				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				pendingChoice = 0x2013;
				choiceTarget = 0x2014;
				iconX = 17;
				anchor = 4102;
				centerX = 17;
				// The help screen is left-aligned at x 17, and cursorY bit 4096 gives every cursor
				// a fixed width of 144 instead of the text width.
				cursorX2 = 240 - 96;
				cursorY = 0x1014;
				panelX = 0;
				boxWidth = 240;
				cursorCol = 12;
				hasPanel = true;
				hasSubtitle = true;
				boxX = 0;
				boxW = 240;
				boxH = 18;
				needsRedraw = true;
				activeIndex = 0;
				fontIndex = 0;

				commandPos = 0;
				measureLines();
				layoutBox(0, 83 - 58, 0, 0);
				break;

			case 7:
			case 8:
			case 9:
			case 10:

				menuLayout = 0;
				bodyColorIndex = 0;
				defaultColorIdx = 2;
				choiceIndex = 2;
				choiceTarget = 0x2014;
				pendingChoice = 0x2013;
				centerX = 120;
				cursorY = 0x11;
				panelX = 0;
				boxWidth = 240;
				hasPanel = true;
				hasSubtitle = true;
				boxX = 0;
				boxW = 240;
				activeIndex = 0;
				fontIndex = 0;

				commandPos = 0;
				switch(screen) {
					case 7:
						cellTypes = resultMenu;
						fadeTarget = 4101;
						break;
					case 8:
						cellTypes = levelMenu;
						// The selection starts at the slot number minus one. Items 1 to 3 are
						// greyed when level 0 is not unlocked in modes 2 to 4.
						commandPos = getCurrentSlot() - 1;
						fadeTarget = 4109;
						for(i = 2; i <= 4; i++) {
							if(isLevelUnlocked(0, i) == false) {
								flagsA[i - 1] |= 0x1;
							}
						}

						// Reads keyHistoryC at lineIndex, so lineIndex must already hold a valid
						// index here. When the result is 4099, item 3 is hidden and the selection
						// moves away from it.
						boolean canSave = levelData[keyHistoryC[lineIndex]] == 4099;
						if(canSave) {
							flagsA[3] |= 0x6;
							if(commandPos == 3) {
								commandPos = 0;
							}
						}
						break;

					case 9:
						cellTypes = saveMenu;
						fadeTarget = -1;
						// A gameMode of 0 or 1 greys the first save entry.
						if(gameMode <= 1) {
							flagsA[0] = 1;
						}
						break;

					case 10:
						cellTypes = loadMenu;
						fadeTarget = -1;
						choiceTarget = -1;
						break;
				}
				layoutBox(0, hasPendingDialog() ? 0 : 0, 0, 0);
				break;
		}

		menuIndex = screen;

		// Limits how many items get a cursor x position, and never more than the list holds.
		if(cursorCol == -1 || cursorCol > cellTypes.length) {
			cursorCol = cellTypes.length;
		}
		setSoftLabels(choiceTarget, (flagsA[commandPos] & 0x7) != 0 ? -1 : pendingChoice);

		if(cursorVisible && currentPanel != null) {
			currentPanel.reset();
			// Pause screens 8197 and 8238 clear the panel layer instead of showing the buffer
			// image.
			boolean skip = screen == 4 && (cacheSlot == 8197 || cacheSlot == 8238);
			if(skip) {
				currentPanel.setLayer(0, -1, -1, -1, -1);
			} else {
				currentPanel.setImage(bufferImage, 0, 0);
				if(hasPanel) {
					// Default alpha is 0x99. While fading in, it blends toward 255: a fade alpha
					// of 0 gives 153, 128 gives 204 and 255 gives 255.
					int alpha = 0x99;
					if(isFadingIn()) {
						int fadeAlpha = fadeColor >> 24 & 0xff;
						alpha = fadeAlpha + ((255 - fadeAlpha) * 0x99 / 255);
					}
					currentPanel.setLayerAlpha(0, alpha, -1, -1, -1, -1);
				}
			}

			// With cursorY bit 1 the cursor sits 17 pixels left of the centred text, so centerX
			// 120 and text 80 wide give x 63. Bit 8 puts it 6 pixels right of centerX; otherwise
			// it goes at centerX-17.
			for(int i2 = 0; i2 < cursorCol; i2++) {
				if((cursorY & 0x1) != 0) {
					int textWidth;

					if((cursorY & 4096) != 0) {
						textWidth = cursorX2;
					} else {
						byte[] textBytes;
						if(cellTypes[i2] >= 0) {
							textBytes = getTile(cellTypes[i2]);
						} else {
							textBytes = getTile(8225);
						}

						drawRtlMark(fontIndex, cellTypes[i2]);
						textWidth = sprites2[fontIndex].getTextWidth(textBytes);
					}

					itemCounts[i2] = (short) (centerX - (textWidth >> 1) - 11 - 6);
				} else if((cursorY & 8) != 0) {
					itemCounts[i2] = (short) (centerX + 6);
				} else {
					itemCounts[i2] = (short) (centerX - 6 - 11);
				}
			}
		}

	}

}
