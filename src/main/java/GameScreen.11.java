/*
 * Holds the game canvas's shared state in static fields and provides five groups of helpers: a
 * script opcode interpreter, a wait mode that pauses scripts until a condition clears, a reader
 * for indexed records spread over chunked resource files, tile-map access for the current layer,
 * and a fixed-size save record. runOpcode decodes little-endian arguments from a script byte array
 * and dispatches them to helpers. Some opcodes enter a wait through setMode, which suspends
 * scripts; updateMode must then be polled until the awaited condition holds and finishMode resumes
 * them. loadResource must run before seekRecord or readBytes, and every read goes through
 * readUnsigned8 or readFully so that streamPos stays in step with the open stream.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameScreen extends Canvas implements Runnable {
    static GloftPOPC midlet;
    private static Sprite[] sprites2;
    private static Sprite bgSprite;
    private static Sprite activeMenu;
    private static Sprite borderSprite;
    private static Sprite bubbleSprite;
    public static Player2 hero;
    public static Actor[] actors;
    static int[] stats = new int[14];
    static int bloodEnabled = 0;
    private static Graphics bufferGraphics;
    private static byte[][] tileData8;
    private static short[][] tileData16;
    private static short[][] tileHeaders;
    private static int camX;
    private static int camY;
    private static int cursorHeight;
    public static int frameCount;
    private static int fadeStep;
    private static int fadeTarget2;
    private static int fadeCount;
    private static int frameIndex;
    private static int introTimer;
    private static int iconIndex;
    static int drawState = 0;
    static int alphaLevel = 128;
    static Dialog[] groups;
    public static int[] buttonStates;
    private static int[][] entityData = (int[][])null;
    private static int[][][] layerGrid = (int[][][])null;
    static int[][] fillRects;
    private static int animOffset;
    private static int animSpeed;
    private static int cameraTargetY;
    public static int viewX;
    public static int viewY;
    private static int desiredX;
    private static int desiredY;
    private static int cellCols;
    public static byte controlMode = 0;
    private static short[] extraShorts;
    static int[] menuOrder = new int[]{0, 3, 4};
    static short[] itemIds;
    static int[] dialogValues;
    static int animPeriod;
    private static int cursorX2;
    static int pendingValue;
    private static boolean commandPending;
    private static int cacheSlot;
    private static int fadeLevel = 0;
    private static boolean chargingAttack;
    static int[] resourceMeta = new int[]{48, 48, 0, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 48, 48, 0, 48, 48, 48, 48, 48, 48, 0, 48,
            48, 48, 48, 48, 48, 48, 48, 48, 48};
    private static Actor activeSprite;
    public static Player2 activeAnimation;
    public static boolean dirty3;
    private static short[] fontExtra;
    private static short[] bgTiles;
    /**
     * Slot index waiting to be marked done; -1 means none, and flushPendingAnim restores -1 after
     * marking it.
     */
    private static int pendingAnim = -1;
    /**
     * Set by opcode 113 and cleared by opcode 114.
     */
    private static boolean exitRequested = false;
    /**
     * Holds the current wait mode despite its name: 10 means no wait, and isBusy and updateMode
     * test it against 0 to 8.
     */
    private static int charsPerFrame = 10;
    /**
     * Argument of the current wait mode: the remaining tick count for mode 5, or an object index
     * for modes 7 and 8.
     */
    private static int modeValue;
    /**
     * Path of the resource whose stream is open; loadResource does nothing when asked for the same
     * path again.
     */
    private static String currentText;
    private static InputStream resourceStream;
    /**
     * Number of bytes consumed from resourceStream; seekTo uses it to choose between skipping
     * forward and reopening the stream.
     */
    private static int streamPos;
    /**
     * Total record count across all chunk files, read from the first two header bytes.
     */
    private static short chunkCount;
    /**
     * Start offsets of the current chunk's records, with one extra entry so that each record ends
     * where the next begins.
     */
    private static int[] chunkOffsets;
    private static short indexCount;
    /**
     * First record index held by each chunk file, in ascending order, as seekRecord's backward
     * scan expects.
     */
    private static short[] chunkStarts;
    private static int currentChunk;
    /**
     * Scratch buffer that skipBytes reads discarded bytes into, 256 bytes at a time.
     */
    private static byte[] resourceLoadedMask = new byte[256];
    static byte[] saveData;
    static int cheatMatched;
    static int selectedSlot = -1;
    /**
     * Rows of five ints; opcode 108 selects a row by its second argument byte, which must be 0 to
     * 4.
     */
    public static final int[][] menuLayouts = new int[][]{{0, 0, 240, 297, 0}, {0, 16, 240, 33, 0}, {0, 232, 240, 49, 0}, {0, 49, 240, 2, 16766976}, {0, 230, 240, 2, 16766976}};

    // Executes one script opcode when from == to; always returns the opcode's argument length.
    // Time arguments are scaled by 24/1000 with rounding.
    static final int runOpcode(int opcode, byte[] code, int pos, int from, int to) {
      // The length is looked up first so that the caller can step past the arguments whether or
      // not the opcode runs.
      int opcodeLength = getOpcodeLength(opcode);

      if(from != to)
         return opcodeLength;

      // Multi-byte arguments are read low byte first, and 16-bit values are narrowed to short, so
      // bytes 0x10 0x27 give 10000 and bytes 0xFF 0xFF give -1.
      switch(opcode) {
         case 70: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sz = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            // The second short is a time value: 1000 becomes (24000 + 500) / 1000 = 24, while 20
            // rounds down to 0.
            startScreen(sx, (sy * 24 + 500) / 1000, sz);
            break;
         }
         case 71: {
            int sound;
            playSound(sound = code[pos] & 255);
            break;
         }
         case 72:
            stopPlayer(-1);
            break;
         case 73:
            setMode((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         case 74:
            // Arguments are a short id followed by a 32-bit value; opcode 75 has the same layout
            // and passes it to clearEntityFlags.
            setEntityFlags((Actor)null, (int)((int)(short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff')), ((code[pos++] & 255) | (code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 75:
            clearEntityFlags((Actor)null, (int)((int)(short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff')), ((code[pos++] & 255) | (code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 76:
            advanceLevel();
            break;
         case 77: {
            int arg1 = code[pos++] & 255;
            int arg2 = code[pos++] & 255;
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg3 = ((code[pos++] & 255) | (code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            // The first two arguments are single unsigned bytes, the third is a time value scaled
            // like the others, and the fourth is a 32-bit int.
            startFade(arg1, arg2, (sx * 24 + 500) / 1000, arg3);
            break;
         }
         case 78: {
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            hero.setDirection(arg1);
            break;
         }
         case 79: {
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            hero.setSpeed(arg1);
            break;
         }
         case 80: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;

            Player2 player;
            // When no player has this id, the opcode has no effect and activeAnimation keeps its
            // previous value.
            if((player = getPlayerById(sx, true)) != null) {
               player.setAnim(arg1);
               // Wait modes 2 and 4 in updateMode poll this player until it reports done or
               // finished.
               activeAnimation = player;
            }
            break;
         }
         case 81: {
            short sx;
            Actor.setAnimFrame(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 82: {
            short sx;
            Actor.setAnimLoop(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 83: {
            short sx;
            Actor.setAnimStop(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 84:
            Actor.setAnimSpeed((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), ((short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff') * 24 + 500) / 1000);
            break;
         case 85:
            // Opcodes 85 and 86 form a pair: 85 creates an 8-short buffer once and fills it
            // through loadFrames, and 86 hands the buffer to saveFrames and then drops it.
            if(fontExtra == null) {
               fontExtra = new short[8];
            }

            hero.loadFrames(fontExtra);
            break;
         case 86:
            hero.saveFrames(fontExtra);
            fontExtra = null;
            break;
         case 87:
            Player2.moveTo((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         case 88:
            // Opcodes 88 and 89 form a similar pair for camera state, using a 6-short buffer that
            // 89 passes back together with a byte argument and then drops.
            if(bgTiles == null) {
               bgTiles = new short[6];
            }

            saveCameraState(bgTiles);
            break;
         case 89: {
            int arg1 = code[pos] & 255;
            loadCameraState(bgTiles, arg1);
            bgTiles = null;
            break;
         }
         case 90: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = code[pos] & 255;

            Player2 player;
            if((player = getPlayerById(sx, true)) != null) {
               player.setMoveMode(arg1);
            }
            break;
         }
         case 91: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = code[pos] & 255;

            Player2 player;
            if((player = getPlayerById(sx, true)) != null) {
               // Priority comes from a single unsigned byte, so it ranges from 0 to 255.
               player.priority = arg1;
            }
            break;
         }
         case 92:
            saveSnapshot();
            break;
         case 93:
            setStat(0, 0);
            break;
         case 94:
            setStat(0, 1);
            hero.setScale(65536);
            break;
         case 95:
         // Opcodes 95 and 96 share one handler.
         case 96: {
            short sx;
            Actor.resetAnim(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 97: {
            short sx;
            Actor.setState(Actor.findActor(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff')));
            Actor.activate(Actor.sprite);
            break;
         }
         case 100:
            // Only the two shorts come from the script; the other four arguments are fixed.
            emitParticles((short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff'), (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'), 1, 9, 1, 0);
            break;
         case 102:
            releaseSlots();
            break;
         case 103: {
            short sx;
            openMenu(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 104:
            suspend();
            break;
         case 105: {
            short sx;
            unlockBit(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 106: {
            short sx;
            Actor entity;
            setCameraTarget(entity = getEntityById(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'), true));
            break;
         }
         case 107:
            setStat(3, 1);
            break;
         case 108: {
            int arg1 = code[pos++] & 255;
            int arg2 = code[pos] & 255;
            setFillRect(arg1, menuLayouts[arg2]);
            break;
         }
         case 109: {
            int arg1;
            clearFillRect(arg1 = code[pos] & 255);
            break;
         }
         case 110: {
            short sx;
            Actor.setVisible(sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff'));
            break;
         }
         case 111:
            // The cell index is column + row * cellCols, so column 3 and row 2 with cellCols 20
            // give 43; opcode 112 uses the same layout.
            setRegionFlag((code[pos++] & 255) + ((code[pos++] & 255) * cellCols), (code[pos++] & 255) | ((code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 112:
            clearRegionFlag((code[pos++] & 255) + ((code[pos++] & 255) * cellCols), (code[pos++] & 255) | ((code[pos++] & 255) << 8) | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24);
            break;
         case 113:
            exitRequested = true;
            break;
         case 114:
            exitRequested = false;
            break;
         case 115: {
            short sx;
            // The shake duration is scaled like other time values, so 500 becomes 12.
            setShake(((sx = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff')) * 24 + 500) / 1000);
            break;
         }
         case 116: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sz = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sw = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            hero.setBounds(sx, sy, sz, sw);
            break;
         }
         case 117:
            stopScript();
            break;
         case 118:
            // Opcode 118 sets the top bit of stateFlags, and opcode 119 clears that bit by masking
            // with 0x7FFFFFFF, leaving all other bits unchanged.
            hero.stateFlags |= Integer.MIN_VALUE;
            break;
         case 119:
            hero.stateFlags &= 2147483647;
            break;
         case 120: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            int arg1 = (code[pos++] & 255) | (code[pos++] & 255) << 8 | (code[pos++] & 255) << 16 | (code[pos] & 255) << 24;
            // The first short is a percentage mapped onto 0 to 255 with integer division: 100
            // gives 255 and 50 gives 12750 / 100 = 127.
            startFadeIn(sx * 255 / 100, arg1);
            break;
         }
         case 121:
            cancelTransition();
            break;
         case 122: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            Player2 player;
            if((player = getPlayerById(sx, true)) != null) {
               player.setHeroSpeed(sy);
            }
            break;
         }
         case 123: {
            short sx = (short)(((code[pos++] & 255) | (code[pos++] & 255) << 8) & '\uffff');
            short sy = (short)(((code[pos++] & 255) | (code[pos] & 255) << 8) & '\uffff');
            Player2 player;
            // The player waits 50 only when its lastValue differs from the second short.
            if((player = getPlayerById(sx, true)).lastValue != sy) {
               player.delay(50);
            }
            break;
         }
         case 124:
            setStat(1, 1);
            break;
         // Unknown opcodes do nothing, but they still return their length so the script stays
         // aligned.
         default:
      }

      return opcodeLength;
    }

    /**
     * Marks the pending slot done at most once, because the index is reset to -1 right after.
     */
    private static void flushPendingAnim() {
      if(pendingAnim != -1) {
         setSlotDone(pendingAnim, true);
         pendingAnim = -1;
      }

    }

    /**
     * Scripts are suspended before the mode is stored; any mode other than 5, 7 or 8 keeps the
     * previous modeValue.
     */
    static final void setMode(int mode, int value) {
      suspendScripts();
      charsPerFrame = mode;

      if(mode == 5) {
          // Converts the time value to ticks, so 500 gives (12000 + 500) / 1000 = 12 ticks.
          modeValue = (value * 24 + 500) / 1000;
      } else if(mode == 7 || mode == 8) {
          modeValue = findObjectIndex(value);
      }
    }

    /**
     * Leaving mode 6 clears bit 4 and sets bits 1 and 32 in animOffset; every mode then returns to
     * 10 and scripts resume.
     */
    public static final void finishMode() {
      if(charsPerFrame == 6) {
          animOffset = (animOffset & ~4) | 1;
          animOffset |= 32;
      }

      charsPerFrame = 10;
      resumeScripts();
    }

    public static final boolean isBusy() {
      return charsPerFrame != 10;
    }

    /**
     * Polled each tick, each mode checks its own condition and calls finishMode once, after which
     * charsPerFrame is 10 and later calls do nothing.
     */
    public static final void updateMode() {
      if(charsPerFrame != 10) {
          if(charsPerFrame == 0) {
              if(!isScriptRunning()) {
                  finishMode();
              }
          } else if(charsPerFrame == 1) {
              if(!isTransitionActive()) {
                  finishMode();
              }
          } else if(charsPerFrame == 2) {
              if(activeAnimation == null || activeAnimation.isDone()) {
                  activeAnimation = null;
                  finishMode();
              }
          } else if(charsPerFrame == 3) {
              // Mode 3 requires activeSprite to be set, since its dialog box is read without a
              // null check.
              if(activeSprite.dialogBox.isFinished()) {
                  finishMode();
              }
          } else if(charsPerFrame == 4) {
              if(activeAnimation == null || activeAnimation.isFinished()) {
                  activeAnimation = null;
                  finishMode();
              }
          } else if(charsPerFrame == 5) {
              // Counts down one per call: a start of 12 ends on the twelfth call, and a start of 0
              // or less ends on the first.
              --modeValue;
              if(modeValue <= 0) {
                  finishMode();
              }
          } else if(charsPerFrame == 6) {
              // Mode 6 ends when desiredX and desiredY equal animSpeed and cameraTargetY
              // respectively.
              if(desiredX == animSpeed && desiredY == cameraTargetY) {
                  finishMode();
              }
          } else {
              Actor entity;
              // Modes 7 and 8 end when the object at the stored index is missing or reports done.
              if((charsPerFrame == 7 || charsPerFrame == 8) && ((entity = getEntityAt(modeValue)) == null || entity.isDone())) {
                  finishMode();
              }
          }

      }
    }

    /**
     * Highest valid record index, one less than the total record count.
     */
    static final int getLastIndex() {
      return chunkCount - 1;
    }

    /**
     * The header holds the record count, the chunk count, one start index per chunk, and then the
     * first chunk's offset table, so it spans 4 + 2 * indexCount bytes before that table.
     */
    static final void loadResource(String path) throws Exception {
      if(currentText == null || path.compareTo(currentText) != 0) {
          if(resourceStream != null) {
              closeStream();
          }

          currentText = path;
          resourceStream = currentText.getClass().getResourceAsStream(currentText);
          streamPos = 0;
          chunkCount = (short)readUnsigned16();
          indexCount = (short)readUnsigned16();
          chunkStarts = new short[indexCount];

          for(int i1 = 0; i1 < indexCount; ++i1) {
              chunkStarts[i1] = (short)readUnsigned16();
          }

          currentChunk = 0;
          readChunkTable();
      }
    }

    /**
     * Counts the records in the current chunk: with chunkCount 50 and starts {0, 20, 40}, chunk 1
     * holds 40 - 20 = 20 records and the last chunk holds 50 - 40 = 10; count + 1 ints are then
     * read.
     */
    private static void readChunkTable() throws Exception {
      int count;
      if(currentChunk == indexCount - 1) {
          count = chunkCount - chunkStarts[currentChunk];
      } else {
          count = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
      }

      chunkOffsets = new int[count + 1];

      for(int i2 = 0; i2 < count + 1; ++i2) {
          chunkOffsets[i2] = readInt32();
      }

    }

    /**
     * Resets streamPos even when no stream was open, so the next seek starts counting from zero.
     */
    static final void closeStream() throws Exception {
      if(resourceStream != null) {
          resourceStream.close();
          resourceStream = null;
      }

      streamPos = 0;
      System.gc();
    }

    /**
     * Scans backward for the last chunk whose start is at most index, so 25 with starts {0, 20,
     * 40} selects chunk 1. Chunk 0 lives in the base file after its header, and chunk n lives in
     * the file named path + "." + n, which begins directly with its offset table.
     */
    static final int seekRecord(int index) throws Exception {
      int chunk;
      for(chunk = indexCount - 1; chunk >= 0 && chunkStarts[chunk] > index; --chunk) {
         ;
      }

      if(currentChunk != chunk) {
          currentChunk = chunk;
          closeStream();
          if(currentChunk == 0) {
              resourceStream = currentText.getClass().getResourceAsStream(currentText);
              seekTo((indexCount << 1) + 4);
          } else {
              resourceStream = currentText.getClass().getResourceAsStream(currentText + "." + currentChunk);
          }

          readChunkTable();
      } else if(resourceStream == null) {
          if(currentChunk == 0) {
              resourceStream = currentText.getClass().getResourceAsStream(currentText);
          } else {
              resourceStream = currentText.getClass().getResourceAsStream(currentText + "." + currentChunk);
          }
      }

      // The byte at the start offset is consumed by readUnsigned8 below, so it is left out of the
      // length: offsets 100 and 110 give 9 data bytes.
      int offset = index - chunkStarts[currentChunk];
      int start = chunkOffsets[offset];
      int length = chunkOffsets[offset + 1] - chunkOffsets[offset] - 1;
      seekTo(start);
      readUnsigned8();
      return length;
    }

    /**
     * Returns null when the length is negative, which happens when two neighbouring offsets are
     * equal.
     */
    static final byte[] readBytes(int index) throws Exception {
      int length;
      if((length = seekRecord(index)) < 0) {
          return null;
      } else {
          byte[] data;
          readFully(data = new byte[length], 0, data.length);
          return data;
      }
    }

    /**
     * Moving backward reopens the file and skips from 0, because the stream cannot rewind; moving
     * forward skips only the difference.
     */
    static final void seekTo(int position) throws Exception {
      if(streamPos != position) {
          if(streamPos > position) {
              closeStream();
              if(currentChunk == 0) {
                  resourceStream = currentText.getClass().getResourceAsStream(currentText);
              } else {
                  resourceStream = currentText.getClass().getResourceAsStream(currentText + "." + currentChunk);
              }
          } else {
              position -= streamPos;
          }

          skipBytes(position);
      }
    }

    /**
     * Discards bytes in steps of at most 256, so a count of 600 is read as 256, 256 and then 88.
     */
    static final void skipBytes(int count) throws Exception {
      if(count == 0) {
          return;
      }

      if(resourceLoadedMask == null) {
          resourceLoadedMask = new byte[256];
      }

      while(count > 256) {
          readFully(resourceLoadedMask, 0, 256);
          count -= 256;
      }

      if(count > 0) {
          readFully(resourceLoadedMask, 0, count);
      }

    }

    /**
     * Returns -1 at end of stream without advancing streamPos.
     */
    static final int readUnsigned8() throws Exception {
      int read;
      if((read = resourceStream.read()) >= 0) {
          ++streamPos;
      }

      return read;
    }

    static final int readUnsigned16() throws Exception {
      // Java evaluates operands left to right, so the first byte read becomes the low byte.
      return readUnsigned8() & 255 | (readUnsigned8() & 255) << 8;
    }

    static final int readInt32() throws Exception {
      return readUnsigned8() & 255 | (readUnsigned8() & 255) << 8 | ((readUnsigned8() & 255) << 16 | (readUnsigned8() & 255) << 24);
    }

    /**
     * Repeats reads until all size bytes have arrived, then advances streamPos by size once.
     */
    static final int readFully(byte[] data, int offset, int size) throws Exception {
      int position = offset;
      int remaining = size;
      int unused = 0;

      while(remaining > 0) {
          int read = resourceStream.read(data, position, remaining);
          remaining -= read;
          position += read;
      }

      streamPos += size;
      return size;
    }

    /**
     * The map is cursorHeight columns wide and frameCount rows high. Columns or rows above the map
     * give -1, and rows below give -1 for up to 48 rows past the bottom and 0 after that. With
     * frameCount 30, y 60 gives -1 and y 80 gives 0.
     */
    public static final int getTileAt(int x, int y) {
      if(x >= 0 && x < cursorHeight) {
          if(y < 0) {
              return -1;
          } else if(y >= frameCount) {
              return y - frameCount > 48 ? 0 : -1;
          } else {
              int tile;
              // Header entry 6 equal to 255 selects byte storage; any other value selects short
              // storage.
              return tile = tileHeaders[getLastIndex2()][6] == 255 ? tileData8[getLastIndex2()][x + y * cursorHeight] & 255 : tileData16[getLastIndex2()][x + y * cursorHeight] & '\uffff';
          }
      } else {
          return -1;
      }
    }

    public static final int getTileValue(int x, int y) {
      int tile = getTileAt(x, y);
      int typeBits = 0;
      // Gives -1 outside the map or on the layer's marker tile, a looked-up type for odd tiles
      // other than 255, and tile >> 1 otherwise, so tile 6 gives 3.
      return tile == (tileHeaders[getLastIndex2()][6] & '\uffff') || tile == -1?-1:((tile & 1) != 0 && tile != 255?Actor.getTileType(tile, 0):tile >> 1 & '\uffff');
    }

    public static final void markRow(int row, int flag) {
      int start;
      int end;
      // Starts at the view's left edge divided by 16 within the given row, and covers 30
      // consecutive tiles.
      int first = (end = (start = getViewLeft() / 16) + row * cursorHeight) + 30;
      int count = 0;

      for(int index = end; index < first; ++index) {
         int tile;
         // Only odd tiles other than 255 receive the flag.
         if(((tile = (tileHeaders[getLastIndex2()][6] == 255?(tileData8[getLastIndex2()][index] & 255):tileData16[getLastIndex2()][index] & '\uffff')) & 1) != 0 && tile != 255) {
            Actor.setTileFlag(tileHeaders[getLastIndex2()][6] == 255?(tileData8[getLastIndex2()][index] & 255):tileData16[getLastIndex2()][index] & '\uffff', flag);
         }
      }

    }

    /**
     * Reversed bounds are swapped, and the scan covers x1 up to but not including x2 in row y.
     */
    public static final boolean isClearLine(int x1, int x2, int y, int mask, boolean ignore) {
      if(x2 < x1) {
          return isClearLine(x2, x1, y, mask, ignore);
      } else {
          int start;
          int stop = (start = x1 + y * cursorHeight) + (x2 - x1);

          for(int index = start; index < stop; ++index) {
              int tile;
              // The layer's marker tile blocks the line unless ignore is set.
              if((tile = tileHeaders[getLastIndex2()][6] == 255?(tileData8[getLastIndex2()][index] & 255):tileData16[getLastIndex2()][index] & '\uffff') == (tileHeaders[getLastIndex2()][6] & '\uffff') && !ignore) {
                 return false;
              }

              if((tile & 1) != 0 && tile != 255) {
                 // Odd tiles are checked against a fixed mask even when ignore is set.
                 if((1 << Actor.getTileType(tile, 2) & 3864) == 0) {
                     return false;
                 }
              } else if((1 << (tile >> 1 & '\uffff') & mask) == 0 && !ignore) {
                 return false;
              }
          }

          return true;
      }
    }

    /**
     * Out-of-range coordinates are ignored without error, and the value is truncated to the
     * storage width.
     */
    public static final void setTile(int x, int y, int value) {
      if(x >= 0 && y >= 0 && x < cursorHeight && y < frameCount) {
          int index = x + y * cursorHeight;
          if(tileHeaders[getLastIndex2()][6] == 255) {
              tileData8[getLastIndex2()][index] = (byte)value;
          } else {
              tileData16[getLastIndex2()][index] = (short)value;
          }

      }
    }

    private static boolean hasSaveRecord(RecordStore store) throws Exception {
      // A save counts as present only when record 1 exists and is exactly 856 bytes long.
      return store.getNumRecords() > 0 && store.getRecordSize(1) == 856;
    }

    /**
     * Adds the record when none is valid, otherwise overwrites record 1; any exception is
     * swallowed, so a failed save goes unreported.
     */
    public static final void saveRecord() {
      try {
          RecordStore store;
          if(!hasSaveRecord(store = RecordStore.openRecordStore("PopCla", true))) {
              store.addRecord(saveData, 0, 856);
          } else {
              store.setRecord(1, saveData, 0, 856);
          }

          store.closeRecordStore();
          System.gc();
      } catch (Exception e1) {
          return;
      }
    }

    public static final void loadRecord() {
      try {
        RecordStore store;
        // A missing or wrongly sized record causes the store to be deleted and fresh defaults to
        // be written. The recursive call then reads them back and runs loadSettings, and the outer
        // call returns without running it a second time.
        if(!hasSaveRecord(store = RecordStore.openRecordStore("PopCla", true))) {
            if(store.getNumRecords() > 0) {
                store.getRecordSize(1);
                store.closeRecordStore();
                RecordStore.deleteRecordStore("PopCla");
            }

            System.gc();
            resetSaveData(true);
            saveRecord();
            loadRecord();
            return;
         } else {
            saveData = new byte[856];
            store.getRecord(1, saveData, 0);
            store.closeRecordStore();
            System.gc();
         }
      } catch (Exception e1) {
      }

      // Also reached after an exception, in which case loadSettings sees whatever saveData already
      // held.
      loadSettings();
    }
}
