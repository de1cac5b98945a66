/*
 * Builds, navigates and paints a text menu on a 240x300 canvas, together with the sprite backdrop
 * behind it and the dialog, hint and soft-key text around it. setupState picks a list of text ids
 * for a menu state and fills three per-entry arrays: flag bits, line counts and selection-marker x
 * positions. moveCursor uses the flag bits to skip entries as the keys move the selection.
 * paintList then reads the same arrays to draw the list, the title, the hints and the soft keys.
 * All of this lives in shared static fields, so setupState must run before the other methods and
 * sets the values they read.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so there is only ever one active menu, and every method shares
 * the same selection, flags and layout values.
 */
final class GameCanvas extends Canvas implements Runnable {
   static GloftPOPC midlet;
   private static Sprite[] fonts;
   private static Sprite anchorSprite;
   /**
    * One of the two backdrop sprites drawn centred at (120,150); null means the backdrop is not
    * loaded yet, and paintPanels loads it on demand.
    */
   private static Sprite cursorSprite;
   private static Sprite currentScreen;
   private static Sprite buttonSprite;
   private static Sprite arrowFrame;
   /**
    * Marker placed just right of entry 4106 when that entry is drawn; paintList resets its y to 0
    * before each full list repaint.
    */
   private static MenuCursor currentMenu;
   static boolean fullVersion;
   static boolean flashToggle;
   public static int mode;
   private static Graphics backBuffer2;
   private static int poolFree;
   private static int animTimer;
   static boolean levelUnlocked = false;
   public static int dirtyFlags;
   private static MenuCursor infoPopup;
   static int animPhase2 = 0;
   static int volume = 128;
   static int[] clipRect;
   static int coinCount2 = 0;
   static int bonusTimer;
   private static final int[] colorTable2 = new int[]{0, -2, 2, -3, 3, -3, 3};
   private static int[] buttonYs = new int[]{120, 134, 120, 134};
   static short[] itemIcons;
   private static int[] bufferInts;
   private static short[] actorBufA;
   private static short[] actorBufB;
   private static short[] actorBufC;
   private static short[] angleTable;
   private static short[] cellExtra;
   static byte inputMode = 0;
   static long lastTime;
   private static int[] keyHistory = new int[8];
   private static int[] pathStack = new int[8];
   /**
    * Index of the top entry in pathStack, -1 while nothing has been pushed; setupState state 8
    * reads goalX at the index stored there.
    */
   private static int stackTop = -1;
   static int bonusState = -1;
   static int counter;
   static Graphics graphics;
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
   private static boolean fireHeld;
   private static boolean canSelect;
   private static boolean isLoaded;
   private static int boxX2;
   private static int boxY;
   private static int boxW;
   private static int boxH;
   private static int iconSlot;
   private static int fontIndex;
   private static short[] currentMenuItems;
   /**
    * The last state passed to setupState, -1 before the first call; paintList picks extra drawing
    * for states 2, 3, 5 and 6 from it.
    */
   private static int loadedLevel = -1;
   private static int selectedItem;
   private static int editMode;
   /**
    * Despite its name, setupState uses this as the number of entries that get a marker x position,
    * capped at the list length; -1 means all entries.
    */
   private static int blinkTimer;
   /**
    * Palette for the selected entry when it is not blinking; columnCount is the palette for
    * ordinary entries and pageStart the palette for the title text.
    */
   private static int dimColor;
   private static int columnCount;
   private static int pageStart;
   private static int bestTime;
   private static int pageStep;
   /**
    * -1 lets moveCursor react to keys; any other value freezes the selection and makes the
    * selected line blink.
    */
   private static int cursorMode;
   /**
    * Per-entry flag bits for the current list, not saved data. Bit 1 draws an entry with palette
    * 3. Bit 2 hides it and skips its height. Bit 4 draws it with palette 2. Bits 2 and 4 both make
    * the cursor skip the entry. Bit 8 draws it with side icons.
    */
   private static byte[] saveBuffer = new byte[20];
   /**
    * Number of text lines each entry takes; setupState resets every entry to 1, and paintList
    * advances y by this count times the font line height.
    */
   private static byte[] loadBuffer = new byte[20];
   /**
    * X position of the selection marker for each entry, computed in setupState and passed to
    * hintPopup.setPosition when that entry is selected.
    */
   private static short[] itemCodes = new short[20];
   private static MenuCursor hintPopup;
   /**
    * Any non-zero value makes paintList draw nothing at all.
    */
   private static int busyFlag = 0;
   private static boolean needsRedraw;
   public static boolean firstRun = true;
   private static int bonusTotal;
   /**
    * Value 8238 stops the list from being painted by updateDialog, and it also stops cursor
    * movement when comboFlag is 1; in state 4 it picks the sub-list and the title text id.
    */
   private static int bonusStep;
   private static int comboFlag = 0;
   public static boolean dialogOpen;
   /**
    * Vertical offset added to the y of the wrapped dialog text; maxScroll keeps the value
    * drawWrapped returns for that text.
    */
   private static int comboStep;
   private static int dialogId;
   private static int maxScroll;
   public static boolean exitRequested2;
   private static String label;
   private static short[] chunkStarts;
   static boolean isLoading;
   static int lastIndex2 = -1;
   static final short[] colorTable;
   static short[] goalX;
   static short[] dynamicShorts;
   static short[] menuItems3;
   static short[] iconMap;
   static short[] subItems4;
   static short[] menuItems9;
   static short[] menuItems10;
   static short[] subItems8;
   static short[] menuItems8;
   static short[] menuItems7;
   static final short[] menuItems2;

   /**
    * Step 0 waits until counter passes 60 and then switches to scene 0. Step 1 paints a black full
    * screen with one wrapped text centred on it, only once per needsRedraw.
    */
   private static void processStep(int step) {
      switch(step) {
      case 0:
         if (counter > 60) {
            setScene(0);
            return;
         }
         break;
      case 1:
         if (needsRedraw) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 300);
            graphics.fillRect(0, 0, 240, 300);
            fonts[0].setPalette(0);
            fonts[0].drawWrapped(graphics, getChunk(4242), 120, 150, 4099, 220, 0, -1);
            needsRedraw = false;
         }
      }

   }

   /**
    * Advances the hint popup even when the cursor is frozen; moveCursor is skipped only for bonus
    * step 8238 with comboFlag 1.
    */
   private static void updateSelection() {
      if (hintPopup != null) {
         hintPopup.update();
      }

      if (bonusStep != 8238 || comboFlag != 1) {
         moveCursor();
      }

   }

   /**
    * Returns true when a full repaint was requested. In that case the background is redrawn first,
    * through drawStack or paintPanels, so that paintList can draw over it. Otherwise only the
    * selection marker is refreshed. The marker is not refreshed for icon-flagged entries or in the
    * single-entry editMode 1, because those draw their own selection.
    */
   private static boolean updateDialog(boolean redrawStack) {
      boolean redrawn = needsRedraw || dialogOpen;
      if (!needsRedraw && !dialogOpen) {
         if (canSelect && (saveBuffer[selectedItem] & 8) == 0 && editMode != 1) {
            hintPopup.paint(true);
         }
      } else if (redrawStack) {
         drawStack(true);
      } else {
         paintPanels(graphics);
      }

      if (bonusStep != 8238) {
         paintList();
      }

      return redrawn;
   }

   /**
    * Runs only once the backdrop sprites exist, and only when the state is not already 4. It
    * switches to state 4, so later paintPanels calls copy the screen buffer instead of painting
    * both sprite frames again.
    */
   private static void showPanels() {
      if (cursorSprite != null) {
         if (getState() != 4) {
            setState(4);
            drawSprite(cursorSprite, 0, 120, 150);
            drawSprite(currentScreen, 0, 120, 150);
         }
      }
   }

   /**
    * In state 4 it copies the screen buffer. In state 6 it draws nothing. In any other state it
    * paints both backdrop frames, loading them first if needed.
    */
   private static void paintPanels(Graphics g) {
      int state;
      if ((state = getState()) == 4) {
         drawScreenBuffer(g, 0, 0);
      } else if (state != 6) {
         // First load: sprite group 3 is released before loading. The very first load uses variant
         // 0 and palette 0 and keeps that sprite in anchorSprite. Later loads use variant 1 and
         // palette 1.
         if (cursorSprite == null) {
            releaseSprites(3);
            if (firstRun) {
               firstRun = false;
               cursorSprite = anchorSprite = loadSprite(2, true, false, 0);
               cursorSprite.setPalette(0);
            } else {
               cursorSprite = loadSprite(2, true, false, 1);
               cursorSprite.setPalette(1);
            }

            currentScreen = loadSprite(3, true, false, 0);
            refreshData();
            // Both surfaces are blacked out before the backdrop is drawn; the back buffer is 272
            // wide, wider than the 240-pixel screen.
            backBuffer2.setColor(0);
            backBuffer2.fillRect(0, 0, 272, 300);
            g.setColor(0);
            g.fillRect(0, 0, 240, 300);
            showPanels();
            cursorSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
            currentScreen.paintFrame(g, 0, 120, 150, 0, 0, 0);
         } else {
            cursorSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
            currentScreen.paintFrame(g, 0, 120, 150, 0, 0, 0);
         }
      }
   }

   /**
    * Multiplying by 100 and then dividing by 100 keeps the world percent as it is, and Math.min
    * caps it. For example, a world value of 130 gives 100, and 45 stays 45.
    */
   private static int getProgressPercent() {
      int percent = 0;
      int worldPercent = getWorldPercent(getCurrentWorldIndex());
      percent += 100 * worldPercent / 100;
      return Math.min(percent, 100);
   }

   // negative ids stand for on/off option entries; the matching state is passed as a text parameter
   private static void drawDirectionMark(int slot, int textId) {
      // The other ids leave the text parameter untouched; the flag tested is isLoading for -1,
      // fullVersion for -2 and flashToggle for -3.
      if (textId == -1) {
         Sprite.setTextParam(isLoading ? 8205 : 8206, 0);
      } else if (textId == -2) {
         Sprite.setTextParam(fullVersion ? 8205 : 8206, 0);
      } else if (textId == -3) {
         Sprite.setTextParam(flashToggle ? 8205 : 8206, 0);
      }

   }

   /**
    * Paints the menu list, title, dialog text, hint line and soft keys, all from the state that
    * setupState left behind. It does a full paint when needsRedraw or dialogOpen is set. When only
    * the blinking selection changed, it paints just the selected line. It clears needsRedraw at
    * the end.
    */
   private static void paintList() {
      if (busyFlag == 0) {
         int lineHeight = fonts[0].lineHeight;
         // only the blinking selected line needs repainting
         boolean cursorOnly = cursorMode != -1 && !needsRedraw && !dialogOpen;

         graphics.setClip(0, 0, 240, 300);
         // The frame is drawn first so that the text drawn below lands on top of it.
         paintHighlight();
         if (needsRedraw || dialogOpen || cursorOnly) {
            // If the selected entry is hidden or disabled, the selection moves one entry forward
            // before drawing.
            if ((saveBuffer[selectedItem] & 6) != 0) {
               ++selectedItem;
            }

            // EditMode 1 shows only the selected entry, for example the level picker in state 2,
            // rather than the whole list.
            if (editMode == 1) {
               short textId;
               byte[] text = getChunk(textId = currentMenuItems[selectedItem]);
               drawDirectionMark(fontIndex, textId);
               int color = columnCount;
               // The blink uses counter modulo 4. Counter values 0 and 1 give palette 0, and
               // values 2 and 3 give the normal palette, so the line flashes every two ticks.
               if (cursorMode != -1 && counter % 4 < 2) {
                  color = 0;
               } else if ((saveBuffer[selectedItem] & 1) != 0) {
                  color = 3;
               }

               fonts[fontIndex].setPalette(color);
               // Side icons from sprite frame 23 are drawn only for an icon-flagged entry, and
               // only when countFlaggedItems reports more than one.
               if ((saveBuffer[selectedItem] & 8) != 0 && countFlaggedItems() > 1) {
                  drawTextWithIcons(graphics, text, fonts[fontIndex], listX, buttonHover, itemFlagsMask, listWidth, true, getSpriteAt(0, 23), 5, 6);
               } else {
                  drawTextLine(graphics, text, fonts[fontIndex], listX, buttonHover, itemFlagsMask, listWidth, true);
               }

               // The title is skipped when there is no title id, on a blink-only repaint, and in
               // state 5. With isLoaded set, a black band with two lines sits behind it.
               if (iconId != -1 && !cursorOnly && loadedLevel != 5) {
                  if (isLoaded) {
                     fillBar(boxX2, boxY, boxW, boxH, 0, 16766976);
                  }

                  fonts[iconSlot].setPalette(pageStart);
                  fonts[iconSlot].drawWrapped(graphics, getChunk(iconId), iconX, titleY, buttonWidth, buttonHeight, 0, -1);
               }
            } else {
               if (iconId != -1 && !cursorOnly && loadedLevel != 5) {
                  if (isLoaded) {
                     fillBar(boxX2, boxY, boxW, boxH, 0, 16766976);
                  }

                  fonts[iconSlot].setPalette(pageStart);
                  fonts[iconSlot].drawWrapped(graphics, getChunk(iconId), iconX, titleY, buttonWidth, buttonHeight, 0, -1);
               }

               if (loadedLevel != 5) {
                  int first;
                  int end = findLineEnd(first = findLineStart());
                  int y = buttonHover;
                  // Blink-only repaint: the selected line's y is found by adding the line counts
                  // of the visible entries before it. For example, visible entries of 1 and 2
                  // lines give buttonHover plus 3 line heights. Then the loop draws only that one
                  // entry.
                  if (cursorOnly) {
                     int lines = 0;

                     for(int i = first; i < selectedItem; ++i) {
                        if ((saveBuffer[i] & 2) == 0) {
                           lines += loadBuffer[i];
                        }
                     }

                     y += lines * lineHeight;
                     first = selectedItem;
                     end = selectedItem + 1;
                  } else if (currentMenu != null) {
                     currentMenu.y = 0;
                  }

                  // Only entries without bit 2 are drawn or move y. Colour priority is: bit 1
                  // gives palette 3, then bit 4 gives palette 2, then the selection (blink or
                  // dimColor), then id 4106 gives palette 2, else columnCount.
                  for(int i = first; i < end; ++i) {
                     int color = columnCount;
                     if ((saveBuffer[i] & 2) == 0) {
                        if ((saveBuffer[i] & 1) != 0) {
                           color = 3;
                        } else if ((saveBuffer[i] & 4) != 0) {
                           color = 2;
                        } else if (selectedItem == i) {
                           color = cursorMode != -1 && counter % 4 < 2 ? 0 : dimColor;
                        } else if (currentMenuItems[i] == 4106) {
                           color = 2;
                        }

                        short textId;
                        byte[] text;
                        // Negative ids are on/off options. They all share text 8225, filled in by
                        // drawDirectionMark.
                        if ((textId = currentMenuItems[i]) >= 0) {
                           text = getChunk(textId);
                        } else {
                           text = getChunk(8225);
                        }

                        drawDirectionMark(fontIndex, textId);
                        // Entry 4098 also shows the progress percent, drawn with text 8237 and
                        // anchored at its top-right corner at x 232 (anchor 24 is
                        // Graphics.TOP|Graphics.RIGHT).
                        if (textId == 4098) {
                           fonts[fontIndex].setPalette(1);
                           Sprite.setNumberParam(getProgressPercent(), 0);
                           fonts[fontIndex].drawString(graphics, getChunk(8237), 232, y + 0, 24);
                        }

                        if (textId == 4106 && currentMenu != null) {
                           // The marker sits 10 pixels right of the centred text. For example, a
                           // text width of 100 gives (240+100)/2+10 = 180. It is centred
                           // vertically against a 7-pixel height.
                           currentMenu.x = (240 + fonts[fontIndex].getTextWidth(text) >> 1) + 10;
                           currentMenu.y = y + (fonts[fontIndex].getHeight() - 7 >> 1);
                        }

                        fonts[fontIndex].setPalette(color);
                        if ((saveBuffer[i] & 8) != 0 && selectedItem == i) {
                           drawTextWithIcons(graphics, text, fonts[fontIndex], listX, y, itemFlagsMask, listWidth, selectedItem == i, getSpriteAt(0, 23), 5, 6);
                        } else {
                           drawTextLine(graphics, text, fonts[fontIndex], listX, y, itemFlagsMask, listWidth, selectedItem == i);
                           if (canSelect && selectedItem == i) {
                              int offset;
                              // Sets the marker's vertical offset from the entry's height of
                              // lines*14-2. Bit 2 fixes it at -5. Bit 32 gives -((11+height)>>1),
                              // which is -11 for one line. Otherwise it is (height-11)>>1, which
                              // is 0 for one line and 7 for two.
                              if ((itemFlagsMask & 2) != 0) {
                                 offset = -5;
                              } else if ((itemFlagsMask & 32) != 0) {
                                 offset = -(11 + (loadBuffer[i] * 14 - 2) >> 1);
                              } else {
                                 offset = loadBuffer[i] * 14 - 2 - 11 >> 1;
                              }

                              hintPopup.setPosition(itemCodes[i], y + offset);
                              hintPopup.paint(false);
                           }
                        }

                        y += loadBuffer[i] * lineHeight;
                     }
                  }
               } else if (dialogOpen) {
                  int textId;
                  byte[] text = getChunk(textId = dialogId);
                  if (textId == 4241) {
                     graphics.setClip(0, 75, 240, 209);
                     Sprite.setTextParam(-1, 0);
                  }

                  fonts[fontIndex].setPalette(columnCount);
                  maxScroll = fonts[fontIndex].drawWrapped(graphics, text, 120, buttonHover + comboStep, 4113, 218, 0, -1);
               } else {
                  drawMenuItem(selectedItem);
               }
            }

            // The hint under the list depends on the selected id. A selected entry with bit 1 (and
            // no bit 2 or 4) maps 4111 to 4113 onto one set of hints; any other entry maps 4110 to
            // 4113 onto another. Sprite.score receives the chosen id, or -1 when there is none.
            if (!cursorOnly) {
               int hintId = -1;
               if ((saveBuffer[selectedItem] & 6) == 0 && (saveBuffer[selectedItem] & 1) != 0) {
                  switch(currentMenuItems[selectedItem]) {
                  case 4111:
                     hintId = 4120;
                     break;
                  case 4112:
                     hintId = 4118;
                     break;
                  case 4113:
                     hintId = 4119;
                     break;
                  }
               } else {
                  switch(currentMenuItems[selectedItem]) {
                  case 4110:
                     hintId = 4124;
                     break;
                  case 4111:
                     hintId = 4123;
                     break;
                  case 4112:
                     hintId = 4121;
                     break;
                  case 4113:
                     hintId = 4122;
                  }
               }

               Sprite.score = hintId;
               if (hintId != -1) {
                  fonts[fontIndex].setPalette(1);
                  // The hint is centred between the frame bottom and the screen bottom. In state
                  // 2, for example, that is (300+86+128)>>1 = 257.
                  fonts[fontIndex].drawWrapped(graphics, getChunk(hintId), 120, (300 + boxX + boxHeight >> 1) + 0, 4099, 224, 0, -1);
               }

               if (loadedLevel == 2) {
                  drawLevelInfo(selectedItem);
               } else if (loadedLevel == 6) {
                  refreshMenuOptions();
               } else if (loadedLevel == 3) {
                  // In state 3 the right soft key appears only while entry 4193 is selected.
                  if (currentMenuItems[selectedItem] == 4193) {
                     setSoftKey(1, 8211);
                  } else {
                     setSoftKey(1, -1);
                  }
               }

               drawSoftKeys();
            }

            // Clearing the flag means later ticks repaint only the blinking line until something
            // asks for a full repaint again.
            needsRedraw = false;
         }
      }

   }

   private static void paintHighlight() {
      // Here actionIndex is the frame's x and boxX its y. The frame is drawn only on full
      // repaints, and only when fireHeld is set.
      if (fireHeld && (needsRedraw || dialogOpen)) {
         drawFrame(graphics, actionIndex, boxX, boxWidth, boxHeight, 0, 11053311, true);
      }

   }

   /**
    * Fills the rectangle and then draws one line just above it and one just below it; nothing is
    * drawn on the sides.
    */
   private static void fillBar(int x, int y, int width, int height, int fillColor, int lineColor) {
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(lineColor);
      graphics.drawLine(x, y - 1, x + width, y - 1);
      graphics.drawLine(x, y + height, x + width, y + height);
   }

   /**
    * Fills the rectangle and then draws its border one pixel outside the fill on every side.
    */
   private static void drawFrame(Graphics g, int x, int y, int width, int height, int fillColor, int lineColor, boolean framed) {
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
      g.setColor(lineColor);
      g.drawLine(x - 1, y - 1, x + width, y - 1);
      g.drawLine(x, y + height, x + width, y + height);
      g.drawLine(x - 1, y, x - 1, y + height);
      g.drawLine(x + width, y, x + width, y + height);
   }

   /**
    * Does nothing for an empty list or while cursorMode freezes the selection. EditMode 0 and
    * editMode 1 listen to different key masks.
    */
   private static void moveCursor() {
      int count;
      if ((count = currentMenuItems.length) > 0 && cursorMode == -1) {
         int prevKeys;
         int nextKeys;
         if (editMode == 0) {
            prevKeys = 16388;
            nextKeys = 33024;
         } else {
            prevKeys = 4112;
            nextKeys = 8256;
         }

         int backwards = 0;
         int previous = selectedItem;
         if (isKeyDown(prevKeys)) {
            // Stepping back adds count-1 and then wraps with modulo. For example, with 5 entries,
            // entry 0 goes to 4.
            selectedItem += count - 1;
            backwards = 1;
         } else if (isKeyDown(nextKeys)) {
            ++selectedItem;
         }

         selectedItem %= count;

         // skip hidden and disabled entries, stopping after one full turn
         int start = selectedItem;
         // If every entry has bit 2 or 4 set, the loop stops back at its start, so the selection
         // can land on a disabled entry.
         while ((saveBuffer[selectedItem] & 6) != 0) {
            selectedItem += backwards != 0 ? count - 1 : 1;
            selectedItem %= count;
            if (selectedItem == start) {
               break;
            }
         }

         // The right soft key is cleared when the new entry has any of bits 1, 2 or 4 set.
         if (previous != selectedItem) {
            needsRedraw = true;
            setSoftKeys(bestTime, (saveBuffer[selectedItem] & 7) != 0 ? -1 : pageStep);
         }
      }

   }

   /**
    * A negative state changes nothing. Otherwise it resets the per-entry arrays and defaults,
    * loads the list and layout for the given state, applies per-entry flags, and then computes
    * marker positions and soft keys. Note that state 5 keeps the previous currentMenuItems.
    */
   private static void setupState(int state) {
      if (state >= 0) {
         bestTime = -1;
         pageStep = -1;

         for(int i = 0; i < saveBuffer.length; ++i) {
            saveBuffer[i] = 0;
            loadBuffer[i] = 1;
         }

         blinkTimer = -1;
         cursorMode = -1;
         canSelect = true;
         iconX = 120;
         buttonWidth = 4099;
         listWidth = 240;
         switch(state) {
         case 0:
            currentMenuItems = goalX;
            iconId = -1;
            editMode = 0;
            columnCount = 0;
            dimColor = 2;
            pageStart = 2;
            bestTime = -1;
            pageStep = 8211;
            listX = 120;
            itemFlagsMask = 17;
            actionIndex = 0;
            boxWidth = 240;
            fireHeld = true;
            blinkTimer = 10;
            selectedItem = 0;
            isLoaded = false;
            boxX2 = 0;
            boxY = 0;
            boxW = 240;
            boxH = 18;
            iconSlot = 0;
            fontIndex = 0;

            // Entry 4098 is hidden while the current world has no rank, and the selection moves to
            // 1 if that entry was first. Entry 4106 is hidden unless Settings.optionAvailable is
            // set.
            for(int i = 0; i < currentMenuItems.length; ++i) {
               if (currentMenuItems[i] == 4098) {
                  if (getLevelRank(getCurrentWorldIndex()) == -1) {
                     saveBuffer[i] = (byte)(saveBuffer[i] | 2);
                     if (i == 0) {
                        selectedItem = 1;
                     }
                  }
               } else if (currentMenuItems[i] == 4106 && !Settings.optionAvailable) {
                  saveBuffer[i] = (byte)(saveBuffer[i] | 2);
               }
            }

            layoutTextBox(0, 0, 0, 0);
            break;
         case 1:
            currentMenuItems = dynamicShorts;
            iconId = -1;
            editMode = 0;
            columnCount = 0;
            dimColor = 2;
            pageStart = 2;
            bestTime = 8212;
            pageStep = 8211;
            listX = 120;
            actionIndex = 40;
            boxWidth = 160;
            fireHeld = true;
            isLoaded = false;
            boxX2 = 0;
            boxY = 0;
            boxW = 240;
            boxH = 18;
            iconSlot = 0;
            fontIndex = 0;
            selectedItem = 0;

            for(int i = 0; i < currentMenuItems.length; ++i) {
               if (currentMenuItems[i] == 8194 && mode == 4) {
                  saveBuffer[i] = (byte)(saveBuffer[i] | 2);
               }
            }

            layoutTextBox(0, 0, 5, 0);
            break;
         case 2:
            currentMenuItems = menuItems2;
            iconId = 4104;
            editMode = 1;
            columnCount = 1;
            dimColor = 2;
            pageStart = 2;
            bestTime = 8212;
            pageStep = 8211;
            titleY = 78;
            listX = 120;
            buttonHover = 108;
            itemFlagsMask = 17;
            actionIndex = 0;
            boxX = 86;
            boxWidth = 240;
            boxHeight = 128;
            blinkTimer = 1;
            fireHeld = true;
            canSelect = false;
            isLoaded = true;
            boxX2 = 0;
            boxY = 68;
            boxW = 240;
            boxH = 18;
            needsRedraw = true;
            iconSlot = 0;
            fontIndex = 0;
            selectedItem = 0;

            // The loop runs from level 14 down to 0. Level 14 and every incomplete level are
            // hidden and skipped, and completed levels are icon-flagged. The first completed level
            // met, which is the highest one, becomes the selection. In mode 3 the other completed
            // levels also get bit 1. For example, with levels 0 to 5 completed, level 5 is
            // selected and levels 0 to 4 get bit 1.
            for(int level = 14; level >= 0; --level) {
               int flags;
               if (level == 14) {
                  flags = 6;
               } else if (!isLevelCompleted(level, mode)) {
                  flags = 6;
               } else {
                  flags = 8;
                  if (level <= 13) {
                     if (selectedItem == 0) {
                        selectedItem = level;
                     } else if (mode == 3) {
                        flags |= 1;
                     }
                  }
               }

               saveBuffer[level] = (byte)flags;
            }
            break;
         case 3:
            currentMenuItems = menuItems3;
            iconId = 4100;
            editMode = 0;
            columnCount = 0;
            dimColor = 2;
            pageStart = 2;
            bestTime = 8212;
            pageStep = -1;
            listX = 120;
            itemFlagsMask = 17;
            actionIndex = 0;
            boxWidth = 240;
            blinkTimer = 13;
            fireHeld = true;
            isLoaded = true;
            boxX2 = 0;
            boxW = 240;
            boxH = 18;
            needsRedraw = true;
            iconSlot = 0;
            fontIndex = 0;
            selectedItem = 1;

            for(int i = 0; i < currentMenuItems.length; ++i) {
               // Each of these ids starts a group of three entries. The entry itself and the entry
               // two after it get bit 4, and the entry between them gets bit 8. The group must end
               // inside the 20-entry buffers.
               if (currentMenuItems[i] == 8203 || currentMenuItems[i] == 8201 || currentMenuItems[i] == 8202 || currentMenuItems[i] == 8204) {
                  saveBuffer[i + 0] = (byte)(saveBuffer[i + 0] | 4);
                  saveBuffer[i + 1] = (byte)(saveBuffer[i + 1] | 8);
                  saveBuffer[i + 2] = (byte)(saveBuffer[i + 2] | 4);
               }
            }

            buildMenuItems();
            layoutTextBox(0, 15, 0, 0);
            break;
         case 4:
            iconId = bonusStep;
            editMode = 0;
            columnCount = 0;
            dimColor = 2;
            pageStart = 0;
            bestTime = 8212;
            pageStep = 8211;
            fireHeld = true;
            itemFlagsMask = 17;
            actionIndex = 0;
            boxWidth = 240;
            listX = 120;
            // Bonus step 8197 falls through to the default list with no left soft key. Step 8238
            // uses its own list with the selection at 0.
            switch(bonusStep) {
            case 8197:
               bestTime = -1;
            default:
               selectedItem = 1;
               currentMenuItems = subItems4;
               break;
            case 8238:
               bestTime = -1;
               selectedItem = 0;
               currentMenuItems = subItems8;
            }

            isLoaded = false;
            boxX2 = 0;
            boxY = 0;
            boxW = 240;
            boxH = 18;
            iconSlot = 0;
            fontIndex = 0;
            layoutTextBox(0, 0, 10, 5);
            break;
         case 5:
            editMode = 0;
            actionIndex = 0;
            boxX = 0;
            boxWidth = 240;
            boxHeight = 300;
            fireHeld = false;
            itemFlagsMask = 17;
            canSelect = false;
            // Without a dialog, the state keeps the previous list and right key. With a dialog,
            // the text starts at y 284. For dialog 4241 it shows only the right key 8213 when
            // findStackValue gives 13, and only the left key 8212 otherwise.
            if (!dialogOpen) {
               selectedItem = 0;
               bestTime = 8212;
               isLoaded = false;
               columnCount = 0;
            } else {
               pageStep = -1;
               bestTime = -1;
               buttonHover = 284;
               isLoaded = false;
               iconId = -1;
               columnCount = 0;
               if (dialogId == 4241) {
                  if (findStackValue(bonusState) == 13) {
                     pageStep = 8213;
                  } else {
                     bestTime = 8212;
                  }
               } else {
                  bestTime = 8212;
               }
            }

            boxX2 = 0;
            boxW = 240;
            boxH = 18;
            dimColor = 2;
            pageStart = 2;
            iconSlot = 0;
            fontIndex = 0;
            break;
         case 6:
            currentMenuItems = iconMap;
            iconId = 4125;
            editMode = 0;
            columnCount = 0;
            dimColor = 2;
            pageStart = 2;
            bestTime = 8212;
            pageStep = 8211;
            // This layout uses a left-aligned column at x 17 and 144 wide. Its mask sets neither
            // bit 1 nor bit 8, so every marker x is 17-6-11 = 0.
            iconX = 17;
            buttonWidth = 4102;
            listX = 17;
            listWidth = 144;
            itemFlagsMask = 4116;
            actionIndex = 0;
            boxWidth = 240;
            blinkTimer = 12;
            fireHeld = true;
            isLoaded = true;
            boxX2 = 0;
            boxW = 240;
            boxH = 18;
            needsRedraw = true;
            iconSlot = 0;
            fontIndex = 0;
            selectedItem = 0;
            layoutItemWidths();
            layoutTextBox(0, 25, 0, 0);
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            editMode = 0;
            columnCount = 0;
            dimColor = 2;
            pageStart = 2;
            bestTime = 8212;
            pageStep = 8211;
            listX = 120;
            itemFlagsMask = 17;
            actionIndex = 0;
            boxWidth = 240;
            fireHeld = true;
            isLoaded = true;
            boxX2 = 0;
            boxW = 240;
            iconSlot = 0;
            fontIndex = 0;
            selectedItem = 0;
            switch(state) {
            case 7:
               iconId = 4101;
               currentMenuItems = menuItems7;
               break;
            case 8:
               iconId = 4109;
               currentMenuItems = menuItems8;
               // The selection starts at the current world minus one. Worlds 2 to 4 whose level 0
               // is not completed get bit 1 on their entry.
               selectedItem = getCurrentWorldIndex() - 1;

               for(int world = 2; world <= 4; ++world) {
                  if (!isLevelCompleted(0, world)) {
                     saveBuffer[world - 1] = (byte)(saveBuffer[world - 1] | 1);
                  }
               }

               boolean matchesEntry;
               // When the top of pathStack points at goalX entry 4099, entry 3 is hidden and
               // skipped, and a selection resting on it goes back to 0.
               if (matchesEntry = goalX[pathStack[stackTop]] == 4099) {
                  saveBuffer[3] = (byte)(saveBuffer[3] | 6);
                  if (selectedItem == 3) {
                     selectedItem = 0;
                  }
               }
               break;
            case 9:
               iconId = -1;
               currentMenuItems = menuItems9;
               if (inputMode <= 1) {
                  saveBuffer[0] = 1;
               }
               break;
            case 10:
               iconId = -1;
               currentMenuItems = menuItems10;
               bestTime = -1;
            }

            layoutTextBox(0, hasOpenDialog() ? 0 : 0, 0, 0);
         }

         loadedLevel = state;
         // The cap keeps the marker loop below from reading past the current list.
         if (blinkTimer == -1 || blinkTimer > currentMenuItems.length) {
            blinkTimer = currentMenuItems.length;
         }

         setSoftKeys(bestTime, (saveBuffer[selectedItem] & 7) != 0 ? -1 : pageStep);
         if (canSelect && hintPopup != null) {
            hintPopup.reset();
            boolean plain;
            if (plain = !(fireHeld && (state != 4 || bonusStep != 8197 && bonusStep != 8238))) {
               hintPopup.setAnimation(0, -1, -1, -1, -1);
            } else {
               hintPopup.setAnimation(0, -1, -1, -1, -1);
            }

            // x position of the selection marker for each entry
            for(int i = 0; i < blinkTimer; ++i) {
               if ((itemFlagsMask & 1) != 0) {
                  int width = 0;
                  if ((itemFlagsMask & 4096) != 0) {
                     width = listWidth;
                  } else {
                     byte[] text;
                     if (currentMenuItems[i] >= 0) {
                        text = getChunk(currentMenuItems[i]);
                     } else {
                        text = getChunk(8225);
                     }

                     drawDirectionMark(fontIndex, currentMenuItems[i]);
                     width = fonts[fontIndex].getTextWidth(text);
                  }

                  // Centred text puts the marker 17 pixels left of the text's left edge. For
                  // example, listX 120 and width 80 give 120-40-17 = 63. Bit 4096 uses the column
                  // width instead of measuring the text.
                  itemCodes[i] = (short)(listX - (width >> 1) - 11 - 6);
               } else if ((itemFlagsMask & 8) != 0) {
                  // Bit 8 puts the marker 6 pixels right of listX; otherwise it sits 17 pixels
                  // left of it.
                  itemCodes[i] = (short)(listX + 6);
               } else {
                  itemCodes[i] = (short)(listX - 6 - 11);
               }
            }
         }
      }

   }

}
