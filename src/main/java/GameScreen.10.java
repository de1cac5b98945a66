/*
 * Loads resource entries into byte chunks, looks up tile data in banks, and runs a tick-driven
 * script interpreter that moves the camera and actors. loadScripts parses script data into
 * per-block byte arrays, and three parallel arrays track each script: scriptTimers, scriptOffsets
 * and scriptTargets. tickScripts advances every script whose timer is non-negative by one tick,
 * runs the entry at each block's offset, and hands movement to scrollToward or moveSprite. Scripts
 * are started through resetScriptTimer or startPendingScript, and end through stopScript once
 * every block is finished. The dirty and clean bits in animOffset are set when a camera block
 * starts and swapped when it finishes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameScreen extends Canvas implements Runnable {

	static GloftPOPC midlet;

	/* ---- graphics */
	private static Sprite[] sprites2;
	private static Sprite imgText;

	private static int[] slotValues = new int[8];

	/* ---- tile banks */
	static byte[][][] tileMap;
	private static int loadCount = 0;
	private static Graphics graphics;

	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int cursorX;
	private static int camX;
	private static int camY;
	private static int cursorHeight;

	private static int menuIndex;
	private static int fadeTarget2;

	static int cursor = 0;
	static Dialog[] groups;
	static int frameSkip;

	public static int cameraX;
	public static int cameraY;
	public static int cameraZ;

	static int[][] fillRects;

	/* ---- state flags (0x10 dirty, 0x20 clean) */
	private static int animOffset;

	private static short[][] frameTable;

	static int cellWidth = 480;

	static Graphics screenGraphics;

	private static int eventCode;

	private static boolean stateFlag;

	public static boolean enabled = true;

	private static boolean commandPending;

	private static int cacheSlot;

	/* ---- sprite */
	private static Actor activeSprite;
	public static Player2 activeAnimation;

	/* ---- script */
	public static byte[][][] scriptData;
	/**
	 * Script ids as read from the data; indexOfScript maps an id to the array index that every
	 * other script array uses.
	 */
	public static short[] scriptIds;
	/**
	 * Per-script state: -1 after a reset, -2 once stopped, and 0 or more while running, counting
	 * ticks; only values of 0 or more count as active.
	 */
	public static short[] scriptTimers;
	/**
	 * For each script and block, the byte position inside the stored block of the next entry to
	 * run; a block is finished once this reaches its length minus the two trailing offset bytes.
	 */
	public static int[][] scriptOffsets;
	/**
	 * While true, tickScripts returns early and canAdvance reports false.
	 */
	public static boolean needsRedraw;
	public static boolean dirty3;
	/**
	 * Actor ids for type 2 blocks; other blocks keep the array default of zero.
	 */
	public static int[][] scriptTargets;

	/* ---- script waiting to be started */
	public static int lastRequest = -1;

	/**
	 * stopAllScripts restores this starting value.
	 */
	private static int charsPerFrame = 10;

	/* ---- current message */
	private static String currentText;

	/* ---- resource file ids, see readFrames */
	static final short[] levelCostTable;

	/**
	 * Loads entry {@code tabIdx} of a resource file and splits it into its chunks.
	 * 
	 * @param tabIdx       entry index
	 * @param levelCostIdx index into {@code levelCostTable} of the resource file
	 * 
	 * @return the chunks, or {@code null} if loading failed
	 */
	static final byte[][] readFrames(int tabIdx, int levelCostIdx) {
		// Exceptions are swallowed, so a failure before allocation returns null, while one during
		// the loops returns the array with some chunks unset or unfilled.
		byte[][] frameTable;

		frameTable = null;

		try {
			/* ---- locate the to-be-read resource */
			loadResourceFile(levelCostTable[levelCostIdx]);

			/* ---- read the raw entry */
			byte[] compressedData;

			// Entry layout: a little-endian chunk count, then one size per chunk, then the chunk
			// bytes back to back in the same order.
			compressedData = readBytes(tabIdx);

			/* ---- frameTable index */
			int off;
			off = 0;

			/* ---- chunk count */
			int nbFrames;

			nbFrames = compressedData[off++] & 0xFF | (compressedData[off++] & 0xFF) << 8;
			// The cast to short makes counts of 0x8000 or more negative, so the allocation throws
			// and null is returned.
			nbFrames = (short) (nbFrames & 0xFFFF);

			/* ---- initialize frameTable array */
			frameTable = new byte[nbFrames][];

			/* ---- allocate memory required to read */
			int i;
			int sizeR;
			i = 0;

			/* ---- read a chunk size (one byte, or two if the high bit is set) */
			for (; i < nbFrames; i++) {
				// Example: bytes 0x81 0x2C give 0x812C, masked to 0x012C, which is 300; a single
				// byte 0x40 gives 64.
				sizeR = (compressedData[off++] & 0xFF);
				if ((sizeR & 0x80) != 0) {
					sizeR <<= 8;
					sizeR &= 0xFFFF;
					sizeR |= (compressedData[off++] & 0xFF) & 0xFF;
					sizeR &= 0x7FFF;
				}

				frameTable[i] = new byte[sizeR];
			}

			/* ---- copy the chunks */
			for (i = 0; i < nbFrames; i++) {
				// Starts right after the size table, because the first loop left off just past the
				// last size.
				System.arraycopy(compressedData, off, frameTable[i], 0, frameTable[i].length);
				off += frameTable[i].length;
			}

			/* ---- discard loaded resource */
			flushLoad();
		}
		catch (Exception ex) {
		}

		return frameTable;
	}

	/**
	 * Unload block {@code bank} from tile memory.
	 * 
	 * @param bank bank index
	 */
	static final void clearTileBank(int bank) {
		// Clearing a bank that is already cleared does nothing.
		if (tileMap[bank] == null) {
			return;
		}

		/* ---- clear all used blocks from that bank */
		for (int i = 0; i < tileMap[bank].length; i++) {
			tileMap[bank][i] = null;
		}

		/* ---- dispose of block memory for this bank */
		tileMap[bank] = null;
	}

	/**
	 * Gets the tile at {@code blockIdx}.
	 * 
	 * @param blockIdx block index (bank in bits 12-15, index in bits 0-11)
	 * 
	 * @return tile data or {@code null} if none
	 */
	static final byte[] getTile(int blockIdx) {
		int bank;
		int index;

		// Example: 0x3005 gives bank 3 and index 5.
		bank = blockIdx >> 12 & 0xF;
		index = blockIdx >> 0 & 0xFFF;

		// A null bank or an index past the bank's end throws here and yields null, so callers only
		// need to test for null.
		try {
			/* ---- return cached block (if any) */
			return tileMap[bank][index];
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Resets the view bounds, then sets the dirty bit and clears the clean bit.
	 */
	static final void markDirty() {
		resetViewBounds();

		// Both methods keep the two bits exclusive: setting one always clears the other.
		animOffset |= 0x10; /* ---- mark dirty */
		animOffset &= ~0x20; /* ---- unmark clean */
	}

	/**
	 * Clears the dirty bit and sets the clean bit, if the dirty bit is set.
	 */
	static final void consumeDirty() {
		// Without the dirty bit nothing changes, so the clean bit is only ever set after a
		// markDirty.
		if ((animOffset & 0x10) == 0) {
			return;
		}

		animOffset &= ~0x10; /* ---- unmark dirty */
		animOffset |= 0x20; /* ---- mark clean */
	}

	/**
	 * Shifts the camera toward a point.
	 * 
	 * @param x      x to move to ({@code -1} keeps the current one)
	 * @param y      y to move to ({@code -1} keeps the current one)
	 * @param offset current script time
	 * @param off    time at which the point is reached
	 * @param fx     last opcode read
	 */
	static final void scrollToward(int x, int y, int offset, int off, int fx) {
		int newX, newY;

		/* ---- opcode 11 coordinates are offset */
		if (fx == 11) {
			// The shift is added before the -1 test below.
			x += 120;
			y += 148;
		}

		newX = x;
		newY = y;

		/* ---- keep the current position */
		if (x == -1) {
			newX = getCameraX();
		}

		if (y == -1) {
			newY = getCameraY();
		}

		/* ---- velocity */
		int dx;
		int dy;

		// Example: camera at 100, target 160, time 10, entry time 19 gives (60<<8)/10 = 1536, so a
		// step of 6; it is recomputed each tick from the new position, so the camera arrives at
		// the entry time.
		dx = ((newX - getCameraX()) << 8) / (off - offset + 1);
		dy = ((newY - getCameraY()) << 8) / (off - offset + 1);

		// Dropping the 8 fraction bits leaves a whole-unit step.
		dx >>= 8;
		dy >>= 8;

		/* ---- adjust the background shift */
		shiftCamera(dx, dy);
	}

	/**
	 * Moves {@code actor} toward a point, or plays its animation.
	 * 
	 * @param actor  actor
	 * @param x      destination
	 * @param y      destination
	 * @param offset current script time
	 * @param off    time at which the destination is reached
	 * @param fx     last opcode read
	 */
	static final void moveSprite(Actor actor, int x, int y, int offset, int off, int fx) {
		Player2 pic;

		pic = null;

		// Idle actors skip the lookup and so always take the movement branch.
		if (!actor.idle) {
			pic = getPlayerById(actor.spriteId, true);
		}

		/* ---- mobile sprite */
		if ((pic != null) && (pic.kind == 0 || pic.kind == 1)) {
			// Players of kind 0 or 1 act only on the tick equal to the entry time, playing
			// animation x and recording it as activeAnimation; earlier ticks do nothing.
			if (offset == off) {
				pic.play(x);
				activeAnimation = pic;
				return;
			}
		}
		/* ---- non-mobile sprite */
		else {
			if (((pic != null) && (pic.kind == 2)) || (pic == null)) {
				if (x == -1) {
					x = actor.posX;
				}

				if (y == -1) {
					y = actor.posY;
				}

				int dx;
				int dy;

				// Example: 25 units left with 4 ticks remaining gives (25<<8)/5 = 1280; 26 units
				// gives 1331.
				dx = ((x - actor.posX) << 8) / (off - offset + 1);
				dy = ((y - actor.posY) << 8) / (off - offset + 1);

				dx >>= 8;
				dy >>= 8;

				// Shifting back up passes the velocity in 8-bit fixed point with a zero fraction,
				// so 1331 becomes 1280, a whole 5 per tick.
				dx <<= 8;
				dy <<= 8;

				actor.setVelocity(dx, dy);
			}
		}
	}

	/**
	 * Sets the active sprite to {@code actor} with given {@code frame}.
	 * 
	 * @param actor actor
	 * @param frame frame id (optional)
	 */
	static final void setActiveSprite(Actor actor, int frame) {
		// A frame of -1 leaves the current frame unchanged.
		if (frame != -1) {
			actor.body.setFrame(frame);
		}

		activeSprite = actor;
	}

	/**
	 * Loads in the scripts code contained in {@code data}.
	 * 
	 * @param data script data
	 */
	public static final void loadScripts(byte[] data) {
		// A pending index from earlier data would not match the new arrays.
		lastRequest = -1;

		int off;
		int length;
		int blockCount;
		int blockStart;

		/* ---- script offset */
		off = 0;

		/* ---- script count */
		length = data[off++];
		// The script count is a single byte read as signed.
		scriptData = new byte[length][][];
		scriptIds = new short[length];

		scriptOffsets = new int[length][];
		scriptTargets = new int[length][];

		// Script header: a little-endian id, a block count byte, then two bytes that are not used.
		for (int i = 0; i < length; i++) {
			/* ---- script ID */
			scriptIds[i] = (short) (data[off] & 0xFF);
			scriptIds[i] += (data[off + 1] & 0xFF) << 8;
			off += 2;

			/* ---- code block count */
			blockCount = data[off++];

			/* ---- two bytes skipped */
			off += 2;

			/* ---- prepare */
			scriptData[i] = new byte[blockCount][];
			scriptOffsets[i] = new int[blockCount];
			scriptTargets[i] = new int[blockCount];

			for (int m = 0; m < blockCount; m++) {
				// The stored copy begins at the block header, so tickScripts can read the block
				// type at byte 0.
				blockStart = off;

				/* ---- block type, followed by one skipped byte */
				int tileIndex;

				// Type 1 is the camera block and type 2 an actor block, as tickScripts uses them.
				tileIndex = data[off++];
				off++;

				switch (tileIndex) {
				case 2:
					scriptTargets[i][m] = (data[off] & 0xFF);
					scriptTargets[i][m] += (data[off + 1] & 0xFF) << 8;
					off += 2;

					break;
				}

				/* ---- timed entry count */
				int nbFrames;

				nbFrames = (short) ((data[off] & 0xFF) + ((data[off + 1] & 0xFF) << 8));

				off += 2;

				int codeStart;

				// The first entry starts after the header: 4 bytes into a type 1 block, 6 into a
				// type 2 block.
				codeStart = off;

				// Entries are walked only to find the block's end; each skip length must equal
				// what tickScripts consumes for that opcode, or every later block is parsed from
				// the wrong position.
				for (int i2 = 0; i2 < nbFrames; i2++) {
					/* ---- skip the time code */
					off += 2;

					/* ---- opcode count */
					int nbOps;

					nbOps = data[off++];

					for (int i3 = 0; i3 < nbOps; i3++) {
						/* ---- opcode id */
						int tag;

						// Opcodes of 70 and up take their length from getOpcodeLength; codes below
						// 70 that are not listed have no argument bytes.
						if ((tag = data[off++]) >= 70) {
							off += getOpcodeLength(tag);
							continue;
						}

						switch (tag) {

						/* ---- five argument bytes */
						case 13: {
							off += 1;
							off += 2;
							off += 2;
							break;
						}

						/* ---- 4-byte flags */
						case 23:
						case 24: {
							off += 4;
							break;
						}

						/* ---- frame (2 bytes) */
						case 22: {
							off += 2;
							break;
						}

						/* ---- x */
						/* ---- y */
						case 21:
						case 12:
						case 11: {
							off += 2;
							off += 2;
							break;
						}
						}
					}
				}

				/* ---- size of this code */
				int codeLength;

				codeLength = off - blockStart;

				/* ---- store the script code & offset */
				scriptData[i][m] = new byte[codeLength + 2 /* ---- offset of the first entry
															* relative to the block start
															*/];
				// Stored with the block and also appended to it, so a reset can rewind from the
				// block alone.
				scriptOffsets[i][m] = codeStart - blockStart;

				System.arraycopy(data, blockStart, scriptData[i][m], 0, codeLength);

				/* ---- append the offset to the end of the array */
				scriptData[i][m][codeLength] = (byte) (scriptOffsets[i][m] & 0xFF);
				scriptData[i][m][codeLength + 1] = (byte) (scriptOffsets[i][m] >> 8 & 0xFF);
			}
		}

		/* ---- timers */
		scriptTimers = new short[length];
		// Every timer starts at -1, so no script runs until one is started.
		resetScripts();
	}

	/**
	 * Resets the code offsets of the {@code id} script.
	 * 
	 * @param id script index
	 */
	public static final void refreshScriptOffsets(int id) {
		byte[][] group;

		// Rewinds every block of one script to its first entry, using the offset stored in each
		// block's last two bytes.
		group = scriptData[id];

		for (int i = 0; i < group.length; i++) {
			byte[] script;
			int offset;

			/* ---- script code */
			script = group[i];
			/* ---- first code block offset */
			offset = (script[script.length - 2] & 0xFF);
			offset += (int) ((script[script.length - 1] << 8) & 0xFF);

			scriptOffsets[id][i] = offset;
		}
	}

	/**
	 * Stops all scripts and resets their code offsets.
	 */
	public static final void resetScripts() {
		// Clears any suspension as well.
		needsRedraw = false;

		for (int i = 0; i < scriptTimers.length; i++) {
			scriptTimers[i] = -1;
		}

		// Applies the same rewind as refreshScriptOffsets to every script.
		for (int m = 0; m < scriptIds.length; m++) {
			byte[][] group;

			group = scriptData[m];

			for (int i = 0; i < group.length; i++) {
				byte[] script;
				int offset;

				/* ---- script code */
				script = group[i];
				/* ---- first code block offset */
				offset = (script[script.length - 2] & 0xFF);
				offset += (int) ((script[script.length - 1] << 8) & 0xFF);

				scriptOffsets[m][i] = offset;
			}
		}
	}

	/**
	 * Dispose of all loaded script data.
	 */
	public static final void releaseScripts() {
		// After this, loadScripts must run again before other script methods are used;
		// hasActiveScripts then reports false.
		scriptData = null;
		scriptIds = null;
		scriptTimers = null;
		scriptOffsets = null;
		scriptTargets = null;
	}

	/**
	 * Resets the timer of the {@code id} script.
	 * 
	 * {@code update} is called to update code offsets.
	 * 
	 * @param id     script index
	 * @param update resets code offsets
	 */
	public static final void resetScriptTimer(int id, boolean update) {
		if (update) {
			refreshScriptOffsets(id);
		}

		// Zero makes the script active, and its first tick runs with time 0.
		scriptTimers[id] = 0;
	}

	/**
	 * Starts the requested script if no script is running.
	 * 
	 * @return {@code true} if a script was started
	 */
	public static final boolean startPendingScript() {
		// Only one request is held; while any script runs it waits and is retried on the next
		// call.
		if (!hasActiveScripts() && (lastRequest >= 0)) {
			refreshScriptOffsets(lastRequest);
			// Passes false because the offsets were just refreshed above.
			resetScriptTimer(lastRequest, false);

			lastRequest = -1;

			return true;
		}

		return false;
	}

	/**
	 * Stops the {@code script}.
	 * 
	 * @param script script index
	 */
	public static final void stopScript(int script) {
		flushPendingAnim();
		consumeDirty();

		// -2 marks the script as stopped, not merely reset; both values count as inactive.
		scriptTimers[script] = -2;
	}

	/**
	 * Suspends script processing.
	 */
	public static final void suspendScripts() {
		needsRedraw = true;
	}

	/**
	 * Resumes script processing.
	 */
	public static final void resumeScripts() {
		// Scripts stay suspended while isBusy reports true.
		if (!isBusy()) {
			needsRedraw = false;
		}
	}

	/**
	 * Gets index of a given script id.
	 * 
	 * @param id script id
	 * 
	 * @return index or -1 if not found
	 */
	public static final int indexOfScript(int id) {
		for (int i = 0; i < scriptIds.length; i++) {
			// With duplicate ids, the first match wins.
			if (scriptIds[i] == id) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Checks whether there are scripts being executed.
	 * 
	 * @return {@code true} if active, {@code false} otherwise
	 */
	public static final boolean hasActiveScripts() {
		/* ---- no timers means no scripts loaded */
		if (scriptTimers != null) {
			int i;
			int length;

			i = 0;
			length = scriptTimers.length;

			for (; i < length; i++) {
				/* ---- script is still active */
				if (scriptTimers[i] >= 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Checks whether scripts are running and not suspended.
	 * 
	 * @return {@code true} if so, {@code false} otherwise
	 */
	public static final boolean canAdvance() {
		if (needsRedraw) {
			return false;
		}

		return hasActiveScripts();
	}

	/**
	 * Stops all loaded scripts.
	 */
	public static final void stopAllScripts() {
		if (scriptData == null) {
			return;
		}

		for (int i = 0; i < scriptIds.length; i++) {
			// Only running scripts are stopped, so idle or already stopped ones trigger no flush.
			if (scriptTimers[i] >= 0) {
				stopScript(i);
			}
		}

		charsPerFrame = 10;

		/* ---- misc flags */
		needsRedraw = false;
		dirty3 = false;
	}

	/**
	 * Executes all active scripts.
	 */
	public static final void tickScripts() {
		short timer;
		boolean done;

		// Called on every tick, even while suspended.
		updateMode();

		/* ---- scripts are halted */
		if (needsRedraw) {
			return;
		}

		/* ---- for every script, execute it */

		for (int i = 0; i < scriptIds.length; i++) {
			/* ---- query active scripts only */
			if (scriptTimers[i] < 0) {
				continue;
			}

			done = true;

			byte[][] code;
			byte[] codeBytes;

			code = scriptData[i];
			// Post-increment: this tick uses the old value, so the first tick sees 0.
			timer = scriptTimers[i]++;

			/* ---- check for dirty/clean */
			for (int j = 0; j < code.length; j++) {
				codeBytes = code[j];

				/* ---- only the camera block */
				if (codeBytes[0] != 1) {
					continue;
				}

				if (timer == 0) {
					markDirty();
					break;
				}

				if (scriptOffsets[i][j] < codeBytes.length - 2) {
					break;
				}

				consumeDirty();
				break;
			}

			int j;

			for (j = 0; j < code.length; j++) {
				Actor actor;

				actor = null;
				codeBytes = code[j];

				/* ---- finished code */
				if (scriptOffsets[i][j] >= codeBytes.length - 2) {
					continue;
				}

				/* ---- block type */
				byte kind;

				kind = codeBytes[0];

				switch (kind) {
				/* ---- get the actor associated with this code */
				case 2:
					// Actor blocks resolve their target each tick; other blocks leave actor null.
					actor = getEntityById(scriptTargets[i][j], true);
					break;
				}

				int off;
				short time2;
				short x;
				short y;
				int off2;
				int ang;
				short timeline;

				timeline = -1;

				off = 0;
				x = 0;
				y = 0;
				off2 = scriptOffsets[i][j];

				// Entry header: a little-endian time, then an opcode count byte.
				time2 = (short) (codeBytes[off2++] & 0xFF);
				time2 |= (codeBytes[off2++] & 0xFF) << 8;
				time2 &= 0xFFFF;

				ang = (byte) (codeBytes[off2++] & 0xFF);

				/* ---- for all its codes */
				for (int h = 0; h < ang; h++) {
					off = (codeBytes[off2++] & 0xFF);

					/* ---- extended opcode */
					if (off >= 70) {
						// executeOpcode returns the number of argument bytes it consumed.
						off2 += executeOpcode(off, codeBytes, off2, timer, time2);
						continue;
					}

					switch (off) {

					/* ---- five argument bytes, unused here */
					case 13: {
						off2 += 5;
						break;
					}

					/* ---- x (2 bytes) */
					/* ---- y (2 bytes) */
					case 11:
					case 12:
					case 21: {
						x = (short) (codeBytes[off2++] & 0xFF);
						x |= (short) ((codeBytes[off2++] & 0xFF) << 8);
						x &= 0xFFFF;

						y = (short) (codeBytes[off2++] & 0xFF);
						y |= (short) ((codeBytes[off2++] & 0xFF) << 8);
						y &= 0xFFFF;

						/* ---- move until the entry time is reached */
						if (timer <= time2) {
							timeline = time2;
						}

						break;
					}

					/* ---- frame (2 bytes) */
					case 22: {
						int frame;

						frame = (codeBytes[off2++] & 0xFF);
						frame |= (codeBytes[off2++] & 0xFF) << 8;
						frame = (short) (frame & 0xFFFF);

						/* ---- set the active sprite */
						if (time2 <= timer) {
							setActiveSprite(actor, frame);
						}
						break;
					}

					/* ---- flags (4 bytes) */
					case 23: {
						int flags;
						flags = 0;

						flags = (codeBytes[off2++] & 0xFF);
						flags |= (codeBytes[off2++] & 0xFF) << 8;
						flags |= (codeBytes[off2++] & 0xFF) << 16;
						flags |= (codeBytes[off2++] & 0xFF) << 24;

						/* ---- show this actor */
						if ((flags & 1) != 0) {
							actor.setActive(true);
						}

						break;
					}

					/* ---- flags (4 bytes) */
					case 24: {
						int flags;
						flags = 0;

						flags = (codeBytes[off2++] & 0xFF);
						flags |= (codeBytes[off2++] & 0xFF) << 8;
						flags |= (codeBytes[off2++] & 0xFF) << 16;
						flags |= (codeBytes[off2++] & 0xFF) << 24;

						/* ---- hide this actor */
						if ((flags & 1) != 0) {
							actor.setActive(false);
						}

						break;
					}
					}
				}

				/* ---- prepare for the next series of code */
				if (time2 == timer) {
					scriptOffsets[i][j] = off2;
				}
				/* ---- entry time passed */
				else if (time2 < timer) {
					scriptOffsets[i][j] = off2;
				}

				/* ---- update progress tracker */
				if (scriptOffsets[i][j] < codeBytes.length - 2) {
					done = false;
				}

				/* ---- used to move the camera or a sprite */
				if (timeline >= 0) {
					if (kind == 1) {
						scrollToward(x, y, timer, timeline, off);
					} else if (kind == 2 && actor != null) {
						moveSprite(actor, x, y, timer, timeline, off);
					}
				}
			}

			/* ---- all code of this script is done */
			if (done && !needsRedraw) {
				/* ---- stop this finished script set */
				stopScript(i);
			}
		}
	}

	/**
	 * Gets the argument length of an extended opcode.
	 * 
	 * @param id opcode id (70 or above)
	 * 
	 * @return opcode length
	 */
	final static int getOpcodeLength(int id) {
		// The table is indexed from 70, so opcode 70 uses entry 0.
		return opcodeLengths[id - 70];
	}
}
