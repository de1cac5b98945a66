/*
 * Loads packed frame data and runs timed scripts that move a cursor or actors and set animations.
 * loadScripts splits a script blob into entries and appends each entry's body offset as two
 * trailing bytes, which resetStates and refreshOffsets read back to rewind the entry. scriptStates
 * holds one tick counter per script: -1 idle, -2 stopped, 0 or more running. updateScripts
 * advances each running script by one tick, runs the lines whose start tick has come, and spreads
 * each move over the ticks left; a script stops once every entry's cursor reaches its trailing
 * bytes. useAnims pauses all of this, and flags2 bits 16 and 32 follow each script's first type-1
 * entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class bestScoreB extends Canvas implements Runnable {
   static GloftPOPC midlet;
   private static TileSet tileSet;
   private static int[] scratch = new int[8];
   /**
    * Indexed by page and then slot; getChunk reads it and releaseChunk clears one page.
    */
   static byte[][][] mapData;
   private static int pendingRow;
   private static int fadeCounter = 0;
   private static Graphics backBuffer2;
   private static int cursorX;
   private static int cursorY;
   private static int clipRight;
   private static int clipBottom;
   private static short[][] rowData;
   private static short[][] colData;
   private static int itemCount;
   private static int frameCounter2;
   static int textPosA = 0;
   static score[] sprites;
   static int flipFlag;
   public static int dialogType;
   public static int animStep;
   public static int dialogIndex;
   static int[][] actorSlots;
   /**
    * Bit 16 is set by markPending and turned into bit 32 by promoteFlags.
    */
   private static int flags2;
   public static int selectPage;
   private static short[][] pathPoints;
   static Graphics graphics;
   private static int pendingWave;
   private static boolean canSelect;
   private static boolean isLoaded;
   public static boolean firstRun = true;
   private static int bonusStep;
   private static Actor activeTarget;
   public static bestScoreA activeActor;
   /**
    * One array of entries per script; each entry ends with two bytes holding its body offset.
    */
   public static byte[][][] scripts;
   public static short[] scriptIds;
   /**
    * Per-script tick: -1 idle, -2 stopped, 0 or more is the next tick updateScripts will run.
    */
   public static short[] scriptStates;
   /**
    * Read position inside each entry; once it reaches the entry length minus two, that entry is
    * done.
    */
   public static int[][] scriptOffsets;
   public static boolean useAnims;
   public static boolean dirty;
   /**
    * Unit id read from type-2 entries, later passed to findUnit.
    */
   public static int[][] scriptParams;
   /**
    * Script queued to start by stepActive; -1 means none is queued.
    */
   public static int focusIndex = -1;
   private static int delay = 10;
   private static String label;
   static int lastIndex2 = -1;
   static int playingPriority;
   static final short[] flagsStart;

   /**
    * Returns an array of byte blocks: a 16-bit little-endian count, then one length per block,
    * then the blocks back to back. Any exception is caught, so the caller gets null or the array
    * built so far.
    */
   static final byte[][] loadFrames(int readId, int slot) {
      byte[][] unitDataB = (byte[][])null;

      try {
         loadBank(flagsStart[slot]);
         byte[] data = readBytes(readId);
         int pos = 0;
         ++pos;
         int b1 = data[0] & 255;
         ++pos;
         // The masked count is cast to short, so a count above 32767 turns negative and the array
         // allocation fails into the catch.
         short count = (short)((b1 | (data[1] & 255) << 8) & '\uffff');
         unitDataB = new byte[count][];
         int skipped = 0;

         int f;
         for(f = 0; f < count; ++f) {
            int len = data[pos++] & 255;
            // a set high bit marks a two-byte length
            if ((len & 128) != 0) {
               // Example: bytes 0x81 0x2C give 0x812C, and masking off the flag bit leaves 0x012C,
               // a length of 300.
               len = len << 8 & '\uffff' | data[pos++] & 255 & 255;
               len &= 32767;
            }

            unitDataB[f] = new byte[len];
         }

         // The block bodies follow the whole length table, in the same order as the lengths.
         for(f = 0; f < count; ++f) {
            System.arraycopy(data, pos, unitDataB[f], 0, unitDataB[f].length);
            pos += unitDataB[f].length;
         }

         refreshData();
      } catch (Exception ex) {
      }

      return unitDataB;
   }

   /**
    * Does nothing if the page is already null; otherwise drops each block and then the page.
    */
   static final void releaseChunk(int index) {
      if (mapData[index] != null) {
         for(int i = 0; i < mapData[index].length; ++i) {
            mapData[index][i] = null;
         }

         mapData[index] = (byte[][])null;
      }

   }

   /**
    * Bits 12 to 15 pick the page and bits 0 to 11 the slot, so id 0x2005 reads page 2, slot 5.
    */
   static final byte[] getChunk(int id) {
      int page = id >> 12 & 15;
      int slot = id >> 0 & 4095;

      try {
         return mapData[page][slot];
      } catch (Exception ex) {
         return null;
      }
   }

   static final void markPending() {
      preparePending();
      flags2 |= 16;
      // -33 clears bit 32, so after this call only the pending bit 16 is set.
      flags2 &= -33;
   }

   /**
    * Acts only while bit 16 is set, so each markPending leads to at most one switch to bit 32.
    */
   static final void promoteFlags() {
      if ((flags2 & 16) != 0) {
         flags2 &= -17;
         flags2 |= 32;
      }

   }

   /**
    * Moves the cursor one step of the way to the target, so that it arrives by tick to. A
    * coordinate of -1 keeps the current value.
    */
   static final void moveCursor(int targetX, int targetY, int from, int to, int mode) {
      int dX;
      int dY;
      if (mode == 11) {
         // In mode 11 the target is treated as relative, offset by 120 and 150.
         dX = targetX + 120;
         dY = targetY + 150;
         targetX = dX;
         targetY = dY;
      }

      if (targetX == -1) {
         targetX = currentCursorX();
      }

      if (targetY == -1) {
         targetY = currentCursorY();
      }

      dX = targetX - currentCursorX();
      dY = targetY - currentCursorY();
      // Step is the delta over the ticks left, to-from+1: dX 30 with from 0 and to 2 gives 7680/3
      // = 2560, and shifting right by 8 gives 10.
      moveCursorBy(((dX << 8) / (to - from + 1) >> 8) + 0, ((dY << 8) / (to - from + 1) >> 8) + 0);
   }

   /**
    * The hero lookup decides the case. Kinds 0 and 1 only act on the final tick, when the slot is
    * set and the hero becomes activeActor; kind 2, or no hero, moves the actor.
    */
   static final void applyTarget(Actor actor, int targetX, int targetY, int from, int to, int mode) {
      bestScoreA hero = null;
      if (!actor.skipLookup) {
         hero = findHero(actor.heroId, true);
      }

      if (hero != null && (hero.kind == 0 || hero.kind == 1)) {
         if (from == to) {
            hero.setSlot(targetX);
            activeActor = hero;
            return;
         }
      } else if (hero != null && hero.kind == 2 || hero == null) {
         if (targetX == -1) {
            targetX = actor.x;
         }

         if (targetY == -1) {
            targetY = actor.y;
         }

         int dX = targetX - actor.x;
         int dY = targetY - actor.y;
         // The per-tick step is shifted back left by 8, so moveBy gets it in 1/256 units: dX 30
         // over 3 ticks passes 2560.
         actor.moveBy((dX << 8) / (to - from + 1) >> 8 << 8, (dY << 8) / (to - from + 1) >> 8 << 8);
      }

   }

   static final void setActive(Actor actor, int animId) {
      // -1 leaves the current animation in place.
      if (animId != -1) {
         actor.sprite.setAnimId(animId);
      }

      activeTarget = actor;
   }

   /**
    * Format: a count byte, then per script a 16-bit id, an entry count byte and two skipped bytes.
    * Each entry has a type byte, a skipped byte, a 16-bit parameter for type 2 only, a 16-bit line
    * count, and lines made of a 16-bit start tick, a command count and commands.
    */
   public static final void loadScripts(byte[] data) {
      focusIndex = -1;
      int pos = 0;
      ++pos;
      // The count comes from one signed byte.
      short total = (short)data[0];
      scripts = new byte[total][][];
      scriptIds = new short[total];
      scriptOffsets = new int[total][];
      scriptParams = new int[total][];

      for(int s = 0; s < total; ++s) {
         scriptIds[s] = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
         pos += 2;
         byte byteCount = data[pos++];
         pos += 2;
         scripts[s] = new byte[byteCount][];
         scriptOffsets[s] = new int[byteCount];
         scriptParams[s] = new int[byteCount];

         for(int e = 0; e < byteCount; ++e) {
            int start = pos;
            byte data0 = data[pos++];
            ++pos;
            switch(data0) {
            case 2: {
               int param = (data[pos] & 255) + ((data[pos + 1] & 255) << 8);
               scriptParams[s][e] = param;
               pos += 2;
               break;
            }
            default:
               break;
            }

            short lineCount = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
            pos += 2;
            // Line data starts here; its distance from the entry start is 4 for most entries and 6
            // for type 2, because type 2 carries the extra parameter.
            int bodyStart = pos;

            // walk the commands only to find where this entry ends
            for(int li = 0; li < lineCount; ++li) {
               pos += 2;
               byte cmdCount = data[pos++];

               for(int ci = 0; ci < cmdCount; ++ci) {
                  byte cmd;
                  if ((cmd = data[pos++]) >= 70) {
                     // Commands from 70 up get their operand size from opSizes.
                     pos += lookupTable(cmd);
                  } else {
                     switch(cmd) {
                     // Operand sizes must match what updateScripts reads: two 16-bit coordinates
                     // here, five bytes for 13, one 16-bit value for 22, one 32-bit value for 23
                     // and 24.
                     case 11:
                     case 12:
                     case 21:
                        pos += 2;
                        pos += 2;
                        break;
                     case 13:
                        ++pos;
                        pos += 2;
                        pos += 2;
                        break;
                     case 22:
                        pos += 2;
                        break;
                     case 23:
                     case 24:
                        pos += 4;
                        break;
                     default:
                        break;
                     }
                  }
               }
            }

            // Example: a type-1 entry with one line holding one command 22 spans 10 bytes and has
            // offset 4, so it is stored as 12 bytes ending in 4, 0.
            int length = pos - start;
            scripts[s][e] = new byte[length + 2];
            scriptOffsets[s][e] = bodyStart - start;
            System.arraycopy(data, start, scripts[s][e], 0, length);
            // the last two bytes keep the body offset for later resets
            scripts[s][e][length] = (byte)(scriptOffsets[s][e] & 255);
            scripts[s][e][length + 1] = (byte)(scriptOffsets[s][e] >> 8 & 255);
         }
      }

      scriptStates = new short[total];
      resetStates();
   }

   /**
    * Rewinds every entry of one script to its first line, using the trailing bytes written by
    * loadScripts.
    */
   public static final void refreshOffsets(int s) {
      byte[][] script = scripts[s];
      int n = script.length;

      for(int e = 0; e < n; ++e) {
         byte[] entry = script[e];
         int ofs = (entry[entry.length - 2] & 255) + (entry[entry.length - 1] << 8 & 255);
         scriptOffsets[s][e] = ofs;
      }

   }

   /**
    * Marks every script idle, clears the pause flag and rewinds all entries; loadScripts must have
    * filled the arrays first.
    */
   public static final void resetStates() {
      useAnims = false;

      int e;
      for(e = 0; e < scriptStates.length; ++e) {
         scriptStates[e] = -1;
      }

      for(e = 0; e < scriptIds.length; ++e) {
         byte[][] script = scripts[e];
         int ns = script.length;

         for(int ix = 0; ix < ns; ++ix) {
            byte[] entry = script[ix];
            int ofs = (entry[entry.length - 2] & 255) + (entry[entry.length - 1] << 8 & 255);
            scriptOffsets[e][ix] = ofs;
         }
      }

   }

   public static final void releaseScripts() {
      scripts = (byte[][][])null;
      scriptIds = null;
      scriptStates = null;
      scriptOffsets = (int[][])null;
      scriptParams = (int[][])null;
   }

   /**
    * State 0 makes the next updateScripts run this script as tick 0.
    */
   public static final void setState(int script, boolean refresh) {
      if (refresh) {
         refreshOffsets(script);
      }

      scriptStates[script] = 0;
   }

   /**
    * Starts the queued script only when no script is running, then clears the queue; returns true
    * only if one was started.
    */
   public static final boolean stepActive() {
      if (!hasRunning() && focusIndex >= 0) {
         refreshOffsets(focusIndex);
         setState(focusIndex, false);
         focusIndex = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * -2 is kept apart from idle -1; both fail the running test of 0 or more.
    */
   public static final void stopScript(int script) {
      stopPending();
      promoteFlags();
      scriptStates[script] = -2;
   }

   public static final void suspend() {
      useAnims = true;
   }

   public static final void resume() {
      // The pause is lifted only when isActive returns false.
      if (!isActive()) {
         useAnims = false;
      }

   }

   /**
    * Linear search that returns the first index whose id matches, or -1.
    */
   public static final int findId(int id) {
      for(int i = 0; i < scriptIds.length; ++i) {
         if (scriptIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Safe to call after releaseScripts, since a null state array counts as nothing running.
    */
   public static final boolean hasRunning() {
      if (scriptStates != null) {
         int length = scriptStates.length;

         for(int i = 0; i < length; ++i) {
            if (scriptStates[i] >= 0) {
               return true;
            }
         }
      }

      return false;
   }

   public static final boolean canRun() {
      if (useAnims) {
         return false;
      } else {
         return hasRunning();
      }
   }

   /**
    * Each running script is stopped through stopScript, so stopPending and promoteFlags run once
    * per script.
    */
   public static final void stopAll() {
      if (scripts != null) {
         for(int i = 0; i < scriptIds.length; ++i) {
            if (scriptStates[i] >= 0) {
               stopScript(i);
            }
         }

         delay = 10;
         useAnims = false;
         dirty = false;
      }
   }

   public static final void updateScripts() {
      updateState();
      if (!useAnims) {
         for(int s = 0; s < scriptIds.length; ++s) {
            if (scriptStates[s] >= 0) {
               boolean completed = true;
               byte[][] script = scripts[s];
               // tick is the value before the increment, so a freshly started script runs with
               // tick 0.
               short tick = scriptStates[s]++;
               int head = 0;

               // Finds the first type-1 entry: at tick 0 it marks pending, and once that entry is
               // finished it promotes the flags.
               while(head < script.length) {
                  if (script[head][0] != 1) {
                     ++head;
                     continue;
                  }

                  if (tick == 0) {
                     markPending();
                  } else if (scriptOffsets[s][head] >= script[head].length - 2) {
                     promoteFlags();
                  }
                  break;
               }

               for(int i = 0; i < script.length; ++i) {
                  Actor actor = null;
                  int elapsed = 0;
                  byte[] ops = script[i];
                  if (scriptOffsets[s][i] < ops.length - 2) {
                     byte data0 = ops[0];
                     int reserved = 0;
                     switch(data0) {
                     case 2:
                        actor = findUnit(scriptParams[s][i], true);
                        break;
                     default:
                        break;
                     }

                     int cursor = scriptOffsets[s][i];
                     short targetX = 0;
                     short targetY = 0;
                     int duration = 0;
                     int easing = 0;
                     short endTick = -1;
                     // Start tick of the line at the entry's current read position.
                     short startTick = (short)((ops[cursor++] & 255 | (ops[cursor++] & 255) << 8) & '\uffff');
                     byte opCount = (byte)(ops[cursor++] & 255);
                     int cmd = 0;

                     for(int n = 0; n < opCount; ++n) {
                        // commands from 70 up are run by a separate handler
                        if ((cmd = ops[cursor++] & 255) >= 70) {
                           cursor += executeOp(cmd, ops, cursor, tick, startTick);
                        } else {
                           switch(cmd) {
                           case 11:
                           case 12:
                           case 21:
                              targetX = (short)((ops[cursor++] & 255 | (ops[cursor++] & 255) << 8) & '\uffff');
                              targetY = (short)((ops[cursor++] & 255 | (ops[cursor++] & 255) << 8) & '\uffff');
                              // A target counts only while its line's start tick is still ahead,
                              // so the move is spread over the ticks up to startTick.
                              if (tick <= startTick) {
                                 endTick = startTick;
                              }
                              break;
                           // Skips five operand bytes without using them.
                           case 13: {
                              ++cursor;
                              int first = 0;
                              ++cursor;
                              ++cursor;
                              int second = 0;
                              ++cursor;
                              ++cursor;
                              int third = 0;
                              break;
                           }
                           case 22: {
                              short animId = (short)((ops[cursor++] & 255 | (ops[cursor++] & 255) << 8) & '\uffff');
                              // The animation changes only once the line's start tick has come.
                              if (startTick <= tick) {
                                 setActive(actor, animId);
                              }
                              break;
                           }
                           case 23: {
                              int flag;
                              if (((flag = ops[cursor++] & 255 | (ops[cursor++] & 255) << 8
                                    | (ops[cursor++] & 255) << 16 | (ops[cursor++] & 255) << 24) & 1) != 0) {
                                 actor.setDirection(true);
                              }
                              break;
                           }
                           case 24: {
                              int flag;
                              if (((flag = ops[cursor++] & 255 | (ops[cursor++] & 255) << 8
                                    | (ops[cursor++] & 255) << 16 | (ops[cursor++] & 255) << 24) & 1) != 0) {
                                 actor.setDirection(false);
                              }
                              break;
                           }
                           default:
                              break;
                           }
                        }
                     }

                     // The cursor is saved only when the start tick has come. Before that the same
                     // line is parsed again next tick, so each entry consumes at most one line per
                     // tick.
                     if (startTick == tick) {
                        scriptOffsets[s][i] = cursor;
                     } else if (startTick < tick) {
                        scriptOffsets[s][i] = cursor;
                     }

                     // Any entry that is not finished keeps the script alive.
                     if (scriptOffsets[s][i] < ops.length - 2) {
                        completed = false;
                     }

                     // Example: tick 0, startTick 4, x going from 60 to 100 gives a step of 40/5 =
                     // 8. At tick 1 the remaining 32 over 4 ticks is again 8, so the target is
                     // reached on tick 4.
                     if (endTick >= 0) {
                        if (data0 == 1) {
                           // cmd holds the last command parsed, so the mode 11 offset applies only
                           // if that command was 11.
                           moveCursor(targetX, targetY, tick, endTick, cmd);
                        } else if (data0 == 2 && actor != null) {
                           applyTarget(actor, targetX, targetY, tick, endTick, cmd);
                        }
                     }
                  }
               }

               // A finished script is stopped, which sets its state to -2.
               if (completed && !useAnims) {
                  stopScript(s);
               }
            }
         }

      }
   }

   /**
    * The operand byte count for a command from 70 up, with opSizes indexed from command 70.
    */
   static final int lookupTable(int op) {
      return opSizes[op - 70];
   }
}
