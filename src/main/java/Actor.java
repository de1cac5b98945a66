/**
 * Drives the level's objects: lifts, doors, crates, buttons, springs, guards, pickups, triggers,
 * carryable items and path movers all share this one class and differ by kind. load fills an actor
 * from a spawn record plus a per-type property row read through prop. update first calls
 * syncPartHandles, then the state machine for its kind, keyed by action, and last keepSticky.
 * Movement uses 1/256 pixel fixed point in motion: applyMotion accelerates, resolveMotion and
 * computeMove clip the step against tiles and actors through shared static scratch rectangles and
 * moveState, and move applies it. Objects that act as floors write linked cells into the level
 * grid through a small pool, so the original tile can be put back later. Path movers follow nodes
 * held in linkPool, and static helpers let other code raise, lower, open, break or press an actor
 * by id.
 */
public class Actor
{
	/**
	 * Sprite parts owned by this actor, each from GameScreen.allocPage. addPart also stores the
	 * first one in sprite, and partCount counts how many slots are filled.
	 */
	protected score[] parts;
	protected int partCount;
	protected score sprite;
	protected static short[] rectTmp;
	public int slotIndex;
	/**
	 * draw skips the actor while this is above zero. reset sets it back to 3.
	 */
	public int cooldown = 3;
	public int x;
	public int y;
	/**
	 * Collision rectangle as left, top, right, bottom in pixels. move shifts it along with x and
	 * y. setSize grows it about the horizontal centre and upward from the bottom edge.
	 */
	public short[] bounds;
	/**
	 * Optional visible rectangle. When it is set, draw and getDrawBounds use it instead of bounds.
	 */
	public short[] drawBounds;
	/**
	 * Ten fixed-point slots: 0 and 1 hold acceleration, 2 and 3 velocity, 4 and 5 position in
	 * 1/256 pixels, 6 to 9 the minimum and maximum velocity on x and y. It is null for actors that
	 * move only in whole pixels.
	 */
	public int[] motion;
	/**
	 * Bits come from the spawn record and table property 10. Among them, 4 gates drawing, 0x400
	 * skips the camera offset, 0x4000000 and 0x8000000 clamp positions in move, and 0x200000
	 * records that cells are linked into the grid.
	 */
	public int flags;
	/**
	 * Holds whether the hero was inside a trigger zone on the previous frame, so updateTrigger can
	 * tell entry from exit.
	 */
	public boolean touching;
	public int id;
	public int typeId;
	public int kind;
	/**
	 * Current node index while following a route. For a lift, it holds the side (0 raise, 1 lower)
	 * recorded by setPartnerLink.
	 */
	private int targetIdx;
	public int animIndex;
	/**
	 * LRU entry returned by GameScreen.addLruEntry for animIndex, or -1 when there is none.
	 * syncPartHandles uses it to decide whether the extra parts hold entries too.
	 */
	public int handle;
	/**
	 * Per-spawn values copied from the record after its seven fixed fields. Each kind reads them
	 * with its own meaning.
	 */
	private short[] extra;
	/**
	 * State number for the kind's update. 3 and 4 idle, 5 plays an animation and then switches to
	 * nextAction, 8 and 9 follow a route.
	 */
	public int action;
	public int nextAction;
	public int countdown;
	/**
	 * Scratch value whose meaning depends on kind: a slot id, a lift step rate, a facing bit, a
	 * door step or an enter mask.
	 */
	protected int param;
	/**
	 * Bit 1 means the left edge was widened by 8 pixels and bit 2 the right edge. restoreBounds
	 * undoes exactly what widenBounds added.
	 */
	private int pushFlags;
	/**
	 * Bits set through signal and consumed by takeSignal. After each update, keepSticky drops
	 * every bit but 0x10000.
	 */
	private int signals;
	/**
	 * Whole-pixel step, in fixed point, that computeMove and resolveMotion leave for applyMotion.
	 * applyMotion zeroes both after reading them.
	 */
	protected static int pendingDx;
	protected static int pendingDy;
	/**
	 * Snapshot of bounds taken before a move. overlaps also overwrites it, which collideActors
	 * relies on to read another actor's current rectangle.
	 */
	protected short[] prevBounds;
	/**
	 * Edges that collideTiles clamps the moving rectangle to, and only when clampEnabled is set.
	 */
	protected static short[] limits;
	protected static boolean clampEnabled;
	/**
	 * Collision options. 2 and 4 enable wall and floor tile tests. 0x100 and 0x200 choose whom
	 * collideActors tests. 0x10 makes this actor visible to those scans. 0x1000000 routes
	 * applyMotion through computeMove.
	 */
	protected int moveFlags;
	/**
	 * Result bits of the last move. 4 and 8 mean a tile clipped x and y, 0x10 and 0x20 an actor
	 * clipped x and y, 1 and 2 are the ground probe, and 0x100000 marks landing on a tile while
	 * moving down.
	 */
	protected static int moveState;
	/**
	 * Id of the actor that stopped the vertical step in the current collideActors pass. That actor
	 * is then skipped for horizontal clipping.
	 */
	protected static int stopId;
	/**
	 * Depending on kind: the actor that blocked the last move, the button that drove this lift, or
	 * the holder of a carried item.
	 */
	protected Actor partner;
	/**
	 * Scratch rectangles shared by every actor. computeMove must finish before another actor
	 * moves.
	 */
	private static int[] tryBounds;
	private static int[] savedBounds;
	private static short[] tryRect;
	/**
	 * Edges (left, top, right, bottom) built by setViewBox from an x, y, width and height
	 * rectangle. move clamps to it for flag 0x8000000.
	 */
	public static short[] viewBox;
	/**
	 * True from construction. restoreState casts actors with false here to Fighter, and
	 * resolveMotion keeps partner only for non-detached ones.
	 */
	protected boolean detached;
	/**
	 * Cursor into GameScreen.actors so that nextOverlap can resume a scan across calls.
	 */
	private static int searchIdx;
	/**
	 * Indexed by rectangle edge. Left and top (0, 1) give 1, and right and bottom give 0. So a
	 * clipped edge lands on the far side of the hit tile, (col + 1) * 16, when moving left or up,
	 * and on its near side, col * 16, when moving right or down.
	 */
	private static final short[] dirSign = { 1, 1, 0, 0 };
	/**
	 * Tile-link pool. poolVals stores three shorts per entry. poolNext stores each slot's base
	 * offset, and -1 (read as 255 after masking) marks a free slot.
	 */
	static short[] poolVals;
	static byte[] poolNext;
	static int poolCount;
	private boolean enraged;
	private static boolean firstAttack = true; // the first chopper attack on level 2 plays no sound
	public static Actor focusActor = null;
	/**
	 * Five shorts per record, appended by readPath. loadPath copies fields 1 to 4 into pathOut.
	 */
	private static short[] pathPool = null;
	private static int poolHead;
	public static short[] pathOut = new short[4];
	/**
	 * Six shorts per route node: id, x, y, next node (an id until resolveLinks turns it into an
	 * index), wait mode and wait time in milliseconds.
	 */
	private static short[] linkPool = null;
	private static int poolFree;
	/**
	 * Copy of the node most recently read by loadLink. nextLink, arriveAt, headTo and the route
	 * states read from it.
	 */
	private static int[] linkRec = new int[6];
	/**
	 * Route settings from startRoute: acceleration, maximum speed, moving animation, waiting
	 * animation, final animation and final action. endRoute clears it.
	 */
	short[] linkData;
	// 12 properties per type, indexed through kindOffsets
	static final int[] actorTable;
	/**
	 * Start offset of each type's row in actorTable. Consecutive values step by 12, so prop(i)
	 * reads entry typeId * 12 + i.
	 */
	public static final int[] kindOffsets;
	
	/**
	 * Must run before any actor moves or collides, because computeMove and collideTiles write into
	 * these arrays. initPoolTables allocates the pool only once but resets its count every time.
	 */
	static final void initStatics() {
		Actor.rectTmp = new short[4];
		Actor.limits = new short[4];
		Actor.tryBounds = new int[4];
		Actor.savedBounds = new int[4];
		Actor.tryRect = new short[4];
		Actor.viewBox = new short[4];
		initPoolTables();
	}
	
	/**
	 * Gives a new actor empty rectangles, no pending action, and the detached state.
	 */
	private void resetState() {
		this.bounds = new short[4];
		this.prevBounds = new short[4];
		this.detached = true;
		this.nextAction = -1;
		this.pushFlags = 0;
	}
	
	public Actor() {
		this.resetState();
	}
	
	/**
	 * Sizes bounds from the sprite's measured width and height through setSize, so the bottom
	 * centre stays at x and y.
	 */
	private void applyHitbox() {
		GameScreen.measureSprite(this.sprite.animator, this.sprite.animId);
		this.setSize(GameScreen.rectBuffer[2], GameScreen.rectBuffer[3]);
	}
	
	static {
		actorTable = new int[] { 3, 0, 0, 120, 134, 1572864, 0, 0, 43, 44, 13770752, 14, 0, 0, 0, 120, 134, -1, -1, 14, -2, -2, 1048576, 0, 0, 0, 0, 120, 134, -1, -1, 14, -2, -2, 1048576, 0, 0, 0, 0, 120, 134, -1, -1, 10, 0, 0, 0, 0, 3, 0, 2, 120, 134, 8, -1, 5, 34, 60, 1048576, 9, 2, 1, 3, 120, 134, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 134, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 134, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 134, 12, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 134, 16, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 134, 16, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 134, 16, -1, 13, 48, 17, 1181696, 9, 2, 1, 3, 120, 134, 16, -1, 13, 48, 17, 1181696, 9, 2, 0, 3, 120, 134, 10, -1, 11, 48, 17, 1181696, 9, 1, 1, 3, 120, 134, 12, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 134, 12, -1, 8, 48, 17, 5898240, 9, 2, 1, 3, 120, 134, 12, -1, 8, 48, 17, 5898240, 9, 1, 0, 0, 120, 134, 14, -1, 1, -1, -1, 2048, 10, 1, 2, 0, 120, 134, 5, 0, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 134, 5, 1, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 134, 5, 2, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 134, 5, 3, 3, -1, -1, 22159360, 13, 1, 2, 0, 120, 134, 1572864, 1, 4, -1, -1, 22159360, 13, 3, 0, 2, 120, 134, 15, -1, 5, 34, 60, 1048576, 9, 2, 0, 0, 120, 134, 2, -1, 2, -1, -1, 4726784, 12, 1, 1, 3, 120, 134, 16, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 134, 16, -1, 8, 48, 17, 5898240, 9, 2, 0, 6, 120, 134, 11, -1, 12, 12, 60, 1050624, 15, 2, 0, 3, 120, 134, 17, 1, 15, 72, 17, 1058816, 18, 2, 0, 3, 120, 134, 17, 1, 15, 72, 17, 1058816, 18, 2, 0, 3, 120, 134, 17, 2, 15, 48, 17, 1058816, 18, 2, 0, 3, 120, 134, 17, 0, 15, 72, 17, 1058816, 18, 2, 0, 3, 120, 134, 17, 0, 15, 72, 17, 1058816, 18, 1, 1, 0, 120, 134, 6, -1, 3, -1, -1, 22159360, 13, 1, 0, 0, 120, 134, 18, -1, 1, -1, -1, 2048, 4, 2, 1, 0, 120, 134, 9, -1, 7, -1, -1, 1048576, 9, 1, 1, 0, 120, 134, 7, -1, 3, -1, -1, 22159360, 13, 1, 0, 0, 120, 134, 21, -1, 1, -1, -1, 0, 15, 2, 0, 3, 120, 134, 20, -1, 15, 48, 17, 1050624, 18, 2, 1, 3, 120, 134, 16, -1, 8, 48, 17, 5898240, 9, 1, 0, 0, 120, 134, 22, -1, 16, -1, -1, 17827840, 4, 1, 0, 0, 120, 134, 23, -1, 1, -1, -1, 2048, 13, 1, 0, 0, 120, 134, 24, -1, 1, -1, -1, 2048, 4, 1, 0, 0, 120, 134, 25, -1, 1, -1, -1, 2048, 13, 1, 0, 3, 120, 134, 13, -1, 9, 48, 17, 5898240, 9, 1, 0, 0, 120, 134, 26, 0, 6, -1, -1, 2048, 10, 1, 0, 0, 120, 134, 26, 1, 6, -1, -1, 2048, 4, 3, 0, 0, 120, 134, 15, -1, 5, 12, 60, 1048576, 9, 1, 1, 3, 120, 134, 12, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 134, 16, -1, 8, 48, 17, 5898240, 9, 1, 0, 3, 120, 134, 27, -1, 15, 48, 17, 1050624, 18, 2, 0, 1, 120, 134, 10, -1, 11, 48, 17, 1050624, 9, 1, 1, 3, 120, 134, 12, -1, 8, 48, 17, 5898240, 9, 1, 1, 3, 120, 134, 16, -1, 8, 48, 17, 5898240, 9, 3, 0, 2, 120, 134, 15, -1, 5, 34, 60, 1048576, 9, 0, 0, 0, 120, 134, -1, -1, 14, -2, -2, 1048576, 0 };
		kindOffsets = new int[] { 0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 168, 180, 192,
				204, 216, 228, 240, 252, 264, 276, 288, 300, 312, 324, 336, 348, 360, 372, 384, 396, 408,
				420, 432, 444, 456, 468, 480, 492, 504, 516, 528, 540, 552, 564, 576, 588, 600, 612, 624,
				636, 648, 660 };
	}
	
	/**
	 * Sets bounds to the frame's measured rectangle, offset by the actor's pixel position.
	 */
	private void setBoundsFromFrame(Sprite sheet, int anim, int frame) {
		GameScreen.measureFrame(sheet, anim, frame);
		this.bounds[0] = (short) (this.x + GameScreen.rectBuffer[0]);
		this.bounds[1] = (short) (this.y + GameScreen.rectBuffer[1]);
		this.bounds[2] = (short) (this.bounds[0] + GameScreen.rectBuffer[2]);
		this.bounds[3] = (short) (this.bounds[1] + GameScreen.rectBuffer[3]);
	}
	
	/**
	 * Record layout: 0 type, 1 id, 2 and 3 position, 5 animation, 6 flags, and from 7 on the
	 * extras. The order matters. motion must exist before moveTo so that the fixed-point slots get
	 * the position, and bounds must start at zero so that setSize centres them on the origin
	 * before moveTo shifts them. For example, a 48 by 17 size gives [-24,-17,24,0], then
	 * [96,117,144,134] at 120,134.
	 */
	final void load(short[] data, int length, int offset) {
		this.typeId = data[offset + 0];
		this.id = data[offset + 1];
		this.flags = 0;
		this.flags |= data[offset + 6] & 0xffff;
		// Table flags are ORed onto the record flags before GameScreen.packFlags sees them. Type 0
		// always gets bits 2 and 4.
		this.flags |= this.prop(10);
		this.flags = GameScreen.packFlags(this.id, this.flags);
		if (this.typeId == 0) {
			this.flags |= 2;
			this.flags |= 4;
		}
		this.kind = this.prop(7);
		if ((this.flags & 0x400000) != 0) {
			this.ensureMotion();
		}
		this.setSize(this.prop(8), this.prop(9));
		int px = data[offset + 2];
		int py = data[offset + 3];
		int snap;
		// Property 2 picks the snapping. Bit 1 centres x in a 48 pixel column, bit 4 does the same
		// with the column shifted by 24, and bit 2 snaps y after lifting it by 48.
		if (((snap = this.prop(2)) & 1) != 0) {
			px = snapX(px);
		} else if ((snap & 4) != 0) {
			px = snapX(px + 24) - 24;
		}
		if ((snap & 2) != 0) {
			py = snapY(py - 48);
		}
		this.moveTo(px << 8, py << 8);
		// Property 0 is the number of sprite parts. Only the first is created here, and its
		// animation comes from record field 5.
		int count = this.prop(0);
		this.allocParts(count);
		if (count > 0) {
			this.addPart();
			this.sprite.setAnimId(data[offset + 5]);
		}
		this.animIndex = this.prop(11);
		int extraCount;
		// Anything past the seven fixed fields becomes extra. A record of exactly seven leaves
		// extra null, and getExtra would then fail.
		if ((extraCount = length - 7) > 0) {
			this.extra = new short[extraCount];
			for (int k = 0; k < extraCount; k++) {
				this.extra[k] = data[offset + 7 + k];
			}
		}
		if ((this.flags & 0x1000000) != 0) {
			this.moveFlags |= 0x10;
		}
		this.action = 0;
	}
	
	/**
	 * Returns a pooled actor to a blank state. Its parts go back to GameScreen and it loses its
	 * slot, handle, motion and extras, but the bounds and prevBounds arrays are kept.
	 */
	final void reset() {
		this.cooldown = 3;
		this.moveFlags = 0;
		this.x = 0;
		this.y = 0;
		this.bounds[3] = 0;
		this.bounds[2] = 0;
		this.bounds[1] = 0;
		this.bounds[0] = 0;
		this.drawBounds = null;
		this.motion = null;
		this.flags = 0;
		this.extra = null;
		this.countdown = 0;
		this.param = 0;
		this.action = 0;
		this.nextAction = 0;
		this.clearSignals();
		this.slotIndex = -1;
		this.handle = -1;
		this.releaseParts();
		this.touching = false;
		this.pushFlags = 0;
	}
	
	/**
	 * Property 5, when not negative, selects the animator. A -1 size from the table is replaced by
	 * the sprite's measured size.
	 */
	final void refreshSheet() {
		int sheetId;
		if ((sheetId = this.prop(5)) >= 0) {
			this.sprite.animator = GameScreen.getSpriteByPacked(sheetId);
		}
		if (this.width() == -1 || this.height() == -1) {
			this.applyHitbox();
		}
	}
	
	/**
	 * Centres px in a 48 pixel column measured from the offset that GameScreen.snapToCellX
	 * returns. With that offset 0 and px 100, (25600 / 48) >> 8 is 2, so the result is 2 * 48 + 24
	 * = 120.
	 */
	public static final int snapX(int px) {
		int offset = GameScreen.snapToCellX(px);
		return (((px - offset << 8) / 48) >> 8) * 48 + (offset + 24);
	}
	
	/**
	 * Moves py to the next 96 pixel line below it, measured from the snapToCellY offset. With
	 * offset 0, py 100 gives (1 + 1) * 96 = 192, and py 0 gives 96.
	 */
	public static final int snapY(int py) {
		int offset = GameScreen.snapToCellY(py);
		return ((((py - offset << 8) / 96) >> 8) + 1) * 96 + offset;
	}
	
	/**
	 * Reads property index (0 to 11) from this actor's type row. An out-of-range typeId or index
	 * throws.
	 */
	final int prop(int index) {
		return Actor.actorTable[Actor.kindOffsets[this.typeId] + index];
	}
	
	static final int propOf(int type, int index) {
		return Actor.actorTable[Actor.kindOffsets[type] + index];
	}
	
	final short getExtra(int index) {
		return this.extra[index];
	}
	
	protected final void setExtra(int index, int value) {
		this.extra[index] = (short) value;
	}
	
	protected final boolean hasMotion() {
		if (this.motion != null) {
			return true;
		}
		return false;
	}
	
	private void ensureMotion() {
		if (!this.hasMotion()) {
			this.motion = new int[10];
		}
	}
	
	// dx and dy are in 1/256 pixel units
	public final void move(int dx, int dy) {
		// With motion, the position accumulates in fixed point, so small steps add up over frames.
		// Without it, each step is shifted right by 8 on its own, which floors: 128 moves nothing,
		// while -128 moves one pixel left.
		int oldX = this.x;
		int oldY = this.y;
		if (this.hasMotion()) {
			this.motion[4] += dx;
			this.motion[5] += dy;
			this.x = this.motion[4] >> 8;
			this.y = this.motion[5] >> 8;
			if ((this.flags & 0x4000000) != 0 || (this.flags & 0x8000000) != 0) {
				int half;
				// The horizontal margin is half the width but at least 16. The vertical clamp
				// keeps the top, y - height, inside the area and the bottom at most its lower
				// edge.
				int margin = (half = this.width() >> 1) < 16 ? 16 : half;
				int h = this.height();
				int nx = this.x;
				int ny = this.y;
				if ((this.flags & 0x8000000) != 0) {
					nx = GameScreen.clampInt(this.x, Actor.viewBox[0] + margin, Actor.viewBox[2] - margin);
					ny = GameScreen.clampInt(this.y, Actor.viewBox[1] + h, Actor.viewBox[3]);
				} else if ((this.flags & 0x4000000) != 0) {
					if (!this.detached && this != GameScreen.hero) {
						short[] room = GameScreen.getRegionRect(this.x, this.y);
						nx = GameScreen.clampInt(this.x, room[0] + margin, room[2] - margin);
						ny = GameScreen.clampInt(this.y, room[1] + h, room[3]);
					} else {
						nx = GameScreen.clampInt(this.x, GameScreen.getViewRect()[0] + margin, GameScreen.getViewRect()[2] - margin);
						ny = GameScreen.clampInt(this.y, GameScreen.getViewRect()[1] + h, GameScreen.getViewRect()[3]);
					}
				}
				// A clamped axis also resets its fixed-point slot to the whole pixel, so the
				// sub-pixel fraction is dropped.
				if (nx != this.x) {
					this.x = nx;
					this.motion[4] = nx << 8;
				}
				if (ny != this.y) {
					this.y = ny;
					this.motion[5] = ny << 8;
				}
			}
		} else {
			this.x += dx >> 8;
			this.y += dy >> 8;
		}
		// bounds follows only the whole-pixel change, so it stays in step with x and y.
		if (oldX != this.x || oldY != this.y) {
			offsetRect(this.bounds, this.x - oldX, this.y - oldY);
		}
	}
	
	private void clearVelocity() {
		if (this.hasMotion()) {
			this.motion[1] = 0;
			this.motion[3] = 0;
			this.motion[2] = 0;
			this.motion[0] = 0;
		}
	}
	
	/**
	 * Reaches an absolute fixed-point position by moving by minus the current position and then by
	 * the target, so bounds is carried along by move.
	 */
	protected final void moveTo(int px, int py) {
		this.move(-(this.hasMotion() ? this.motion[4] : this.x << 8), -(this.hasMotion() ? this.motion[5] : this.y << 8));
		this.move(px, py);
	}
	
	private void setXLimits(int min, int max) {
		this.motion[6] = min;
		this.motion[7] = max;
	}
	
	private void setYLimits(int min, int max) {
		this.motion[8] = min;
		this.motion[9] = max;
	}
	
	/**
	 * Adds acceleration to velocity on each axis and then clamps to the limits in slots 6 to 9.
	 * Velocity changes only through this and direct writes.
	 */
	protected final void accelerate() {
		this.motion[2] += this.motion[0];
		this.motion[2] = GameScreen.clampInt(this.motion[2], this.motion[6], this.motion[7]);
		this.motion[3] += this.motion[1];
		this.motion[3] = GameScreen.clampInt(this.motion[3], this.motion[8], this.motion[9]);
	}
	
	/**
	 * The target is in pixels. The unit vector is scaled by 256. If GameScreen.isqrt gives 50 for
	 * a target 30 right and 40 down, the unit is (153, 204), so an acceleration of 256 gives 153
	 * and 204 per frame. Each axis's speed limit is the maximum speed times its unit component. A
	 * zero distance leaves the actor stopped.
	 */
	private void aimAt(int tx, int ty, int accel, int maxSpeed) {
		int dx = tx - this.x;
		int dy = ty - this.y;
		int distSq = dx * dx + dy * dy;
		this.clearVelocity();
		if (distSq == 0) {
			return;
		}
		int dist = GameScreen.isqrt(distSq);
		int unitX = (dx << 8) / dist;
		int unitY = (dy << 8) / dist;
		this.motion[0] = accel * unitX >> 8;
		this.motion[1] = accel * unitY >> 8;
		int limitX = Math.abs(maxSpeed * unitX >> 8);
		int limitY = Math.abs(maxSpeed * unitY >> 8);
		this.setXLimits(-limitX, limitX);
		this.setYLimits(-limitY, limitY);
	}
	
	/**
	 * Predicts the next fixed-point position as position plus velocity and tests the dominant axis
	 * (x unless y is larger and moveFlags bit 1 is clear). If velocity points away from the target
	 * there, it sets velocity to target minus position minus acceleration, so the coming
	 * accelerate lands exactly on the target unless the limits cut it. It returns true only when
	 * the pixel position equals the target, which needs a target that is a whole pixel shifted by
	 * 8.
	 */
	private boolean steerTo(int tx, int ty) {
		int dx = tx - (this.motion[4] + this.motion[2]);
		int dy = ty - (this.motion[5] + this.motion[3]);
		boolean overshoot;
		if (Math.abs(dx) < Math.abs(dy) && (this.moveFlags & 1) == 0) {
			overshoot = this.motion[3] > 0 && dy < 0 || this.motion[3] < 0 && dy > 0;
		} else {
			overshoot = this.motion[2] > 0 && dx < 0 || this.motion[2] < 0 && dx > 0;
		}
		if (overshoot) {
			this.motion[2] = tx - this.motion[4] - this.motion[0];
			this.motion[3] = ty - this.motion[5] - this.motion[1];
		}
		if (this.x << 8 == tx && this.y << 8 == ty) {
			return true;
		}
		return false;
	}
	
	/**
	 * Picks one of four tile values from whether the cell below is solid and whether this is the
	 * left end.
	 */
	private static int cornerTile(boolean solidBelow, boolean leftEdge) {
		if (solidBelow) {
			if (leftEdge) {
				return 8;
			}
			return 9;
		}
		if (leftEdge) {
			return 10;
		}
		return 11;
	}
	
	/**
	 * Only actors with flag 2 block. Type 40 blocks unless the hero has action flag 33554432, and
	 * even then it blocks during action 19 when the hero's feet are not inside it. A blocking
	 * actor becomes partner.
	 */
	private int blockResponse(Actor other, short[] rect) {
		int result = 0;
		if ((other.flags & 2) != 0) {
			if (other.typeId == 40) {
				if (!GameScreen.hero.hasActionFlag(33554432)) {
					result = this.blockMask();
				} else if (GameScreen.hero.action == 19 && !standsOn(other.bounds, GameScreen.hero.x, GameScreen.hero.y, GameScreen.hero.width())) {
					result = this.blockMask();
				}
			} else {
				result = this.blockMask();
			}
		}
		if (result != 0) {
			this.partner = other;
		}
		return result;
	}
	
	private int blockMask() {
		// 1072 is 0x400 | 0x20 | 0x10, the bits that collideActors reads as blocks, may stop the
		// vertical step and may stop the horizontal step.
		return 1072;
	}
	
	/**
	 * With moveFlags 0x100, the player is checked first on every call. With 0x200, the remaining
	 * actors that have moveFlags 0x10 are scanned from searchIdx, so repeated calls with restart
	 * false return each overlapping actor once.
	 */
	private Actor nextOverlap(boolean restart, short[] rect) {
		if (restart) {
			Actor.searchIdx = 0;
		}
		if ((this.moveFlags & 0x100) != 0 && Fighter.player.overlaps(rect)) {
			return Fighter.player;
		}
		if ((this.moveFlags & 0x200) != 0) {
			while (Actor.searchIdx < GameScreen.actorCount) {
				Actor other = GameScreen.actors[Actor.searchIdx];
				Actor.searchIdx++;
				if (other != null && other != this && (other.moveFlags & 0x10) != 0 && other.overlaps(rect)) {
					return other;
				}
			}
		}
		return null;
	}
	
	private void copyBounds(short[] out) {
		out[0] = this.bounds[0];
		out[1] = this.bounds[1];
		out[2] = this.bounds[2];
		out[3] = this.bounds[3];
	}
	
	/**
	 * Only with moveFlags 0x1000000 is the clipped step computed. After that, each axis that
	 * nothing clipped falls back to the raw fixed-point velocity, so the whole-pixel result
	 * survives only on an axis that hit something. Without that flag, both pending values become
	 * the raw velocity, since applyMotion zeroes moveState first.
	 */
	protected final void resolveMotion() {
		if ((this.moveFlags & 0x1000000) != 0) {
			if (this.detached || !GameScreen.hero.hasActionFlag(134217728)) {
				this.partner = null;
			}
			Actor.pendingDx = 0;
			Actor.pendingDy = 0;
			this.copyBounds(this.prevBounds);
			this.computeMove();
		}
		if ((Actor.moveState & 4) == 0 && (Actor.moveState & 0x10) == 0) {
			Actor.pendingDx = this.motion[2];
		}
		if ((Actor.moveState & 8) == 0) {
			Actor.pendingDy = this.motion[3];
			return;
		}
		if ((Actor.moveState & 0x20) != 0) {
			Actor.pendingDy = this.motion[3];
		}
	}
	
	// clips the moved rectangle against solid tiles; xi/yi select the leading edges
	private int collideTiles(short[] from, short[] to, int xi, int yi) {
		// Returns 4 when x was clipped and 8 when y was. to is updated in place. Nothing moved
		// means nothing to test.
		int result = 0;
		if (to[xi] == from[xi] && to[yi] == from[yi]) {
			return 0;
		}
		if (Actor.clampEnabled) {
			if (to[xi] < Actor.limits[0] || to[xi] > Actor.limits[2]) {
				to[xi] = Actor.limits[xi];
				result = 4;
			}
			if (to[yi] < Actor.limits[1] || to[yi] > Actor.limits[3]) {
				to[yi] = Actor.limits[yi];
				result |= 8;
			}
		}
		// xHalf and yHalf are 1 for the right and bottom edges, which are exclusive, so one pixel
		// is taken off to stay inside. The scan runs from the trailing edge (back) to the leading
		// edge (to), stepping +1 right or down and -1 left or up.
		int xHalf = xi >> 1;
		int yHalf = yi >> 1;
		int fromY = from[yi] - yHalf;
		int backX = from[2 - xi] - 1 + xHalf;
		int backY = from[4 - yi] - 1 + yHalf;
		int toX = to[xi] - xHalf;
		int toY = to[yi] - yHalf;
		// Example: moving right from left 10 and right 30 to right 36 scans columns 0 to 2 (backX
		// 10, toX 35). A wall in column 2 puts the right edge at 32.
		int startCol = backX / 16;
		int endCol = toX / 16;
		int fromRow = fromY / 16;
		int startRow = backY / 16;
		int endRow = toY / 16;
		int stepX = xi - 1;
		int stepY = yi - 2;
		int colEnd = endCol + stepX;
		int rowEnd = endRow + stepY;
		boolean hitWall = false;
		int myCol = this.x / 16;
		for (int col = startCol; col != colEnd; col += stepX) {
			boolean leading = false;
			int row = startRow;
			// leading turns true at the first row past where the leading edge was, so only newly
			// entered rows can stop vertical motion. Rows already overlapped are tested as walls.
			while (row != rowEnd) {
				if (!leading) {
					leading = row == fromRow + stepY;
				}
				int tile = tileFlags(col, row);
				// With moveFlags 4, a newly entered row whose tile has flag 8 stops the vertical
				// step. Otherwise, with moveFlags 2, a tile with flag 4 is a wall unless it has a
				// one-sided bit for the other direction.
				if ((this.moveFlags & 4) == 0 || !leading || (tile & 8) == 0) {
					if ((this.moveFlags & 2) != 0 && (tile & 4) != 0 && ((tile & 0x6000000) == 0
							|| stepX == -1 && (tile & 0x2000000) != 0 || stepX == 1 && (tile & 0x4000000) != 0)) {
						result |= 4;
						to[xi] = (short) ((col + Actor.dirSign[xi]) * 16);
						// Tiles with flag 0x1000000 put the wall edge 6 pixels further in the
						// direction of travel.
						if ((tile & 0x1000000) != 0) {
							int nudge = Actor.dirSign[xi] == 1 ? 6 : -6;
							to[xi] += nudge;
						}
						hitWall = true;
					}
					row += stepY;
					continue;
				}
				// The y-clip bit is reported only when the hit column is the actor's own centre
				// column. to is clipped either way.
				if (myCol == col) {
					result |= 8;
				}
				to[yi] = (short) ((row + Actor.dirSign[yi]) * 16);
				// Shortening rowEnd makes the later columns stop at the same row.
				rowEnd = row + stepY;
				break;
			}
			// The first column with a wall ends the scan after that column has been checked in
			// full.
			if (hitWall) {
				return result;
			}
		}
		return result;
	}
	
	private int collideActors(short[] from, short[] to, int xi, int yi) {
		// Returns 0x10 and 0x20 for horizontal and vertical clips, and 0x200 passed on from a
		// non-blocking response. With moveFlags 0x100000, the scan runs even when nothing moved.
		int result = 0;
		int dx = to[xi] - from[xi];
		int dy = to[yi] - from[yi];
		Actor.stopId = -1;
		if (dx == 0 && dy == 0 && (this.moveFlags & 0x100000) == 0) {
			return 0;
		}
		Actor other = this.nextOverlap(true, to);
		while (other != null) {
			int response;
			if (((response = this.blockResponse(other, to)) & 0x400) != 0) {
				int gapY;
				// other.prevBounds was just refreshed by overlaps. The gap runs from this actor's
				// leading edge to the other's facing edge. Falling 5 pixels with the bottom at 100
				// onto a top at 103 gives a gap of 3, so the bottom stops at 103.
				if ((response & 0x20) != 0 && dy != 0
						&& ((gapY = other.prevBounds[4 - yi] - from[yi]) <= dy && gapY >= 0 || gapY >= dy && gapY <= 0)) {
					dy = gapY;
					to[yi] = (short) (from[yi] + dy);
					result |= 0x20;
					Actor.stopId = other.id;
				}
				if (Actor.stopId != other.id && (response & 0x10) != 0 && dx != 0) {
					int gapX;
					if ((gapX = other.prevBounds[2 - xi] - from[xi]) <= dx && gapX >= 0 || gapX >= dx && gapX <= 0) {
						dx = gapX;
						to[xi] = (short) (from[xi] + dx);
						result |= 0x10;
					} else if (this.x - other.x > 0 && dx < 0 || this.x - other.x < 0 && dx > 0) {
						int nearX = other.prevBounds[xi] - from[xi];
						if (gapX >= 0 && nearX < 0 || nearX > 0 && gapX <= 0) {
							to[xi] = from[xi];
							result |= 0x10;
						}
					}
				}
			} else if ((response & 0x200) != 0) {
				result |= 0x200;
			}
			// Fighter.player is returned before any other actor. Once it has been handled the loop
			// ends, so no other actor is tested in that pass.
			if (other != Fighter.player) {
				other = this.nextOverlap(false, to);
				continue;
			}
			other = null;
		}
		return result;
	}
	
	private void computeMove() {
		// Clears moveState. A rectangle of zero width or height computes nothing.
		Actor.moveState = 0;
		if (this.prevBounds[0] != this.prevBounds[2] && this.prevBounds[1] != this.prevBounds[3]) {
			int vx = this.motion[2];
			int vy = this.motion[3];
			// At rest vertically with moveFlags bit 1, a 12 pixel drop (3072 / 256) is probed to
			// test for ground below.
			if (this.motion[3] == 0 && (this.moveFlags & 1) != 0) {
				Actor.moveState |= 1;
				vy = 3072;
			}
			int xi = vx >= 0 ? 2 : 0;
			int yi = vy >= 0 ? 3 : 1;
			// The steps are whole pixels, truncated toward zero and then given the sign of travel:
			// a vx of -300 gives a step of -1 on the left edge.
			int stepX = Math.abs(vx) >> 8;
			int stepY = Math.abs(vy) >> 8;
			if (xi == 0) {
				stepX = -stepX;
			}
			if (yi == 1) {
				stepY = -stepY;
			}
			System.arraycopy(this.prevBounds, 0, Actor.tryRect, 0, 4);
			Actor.tryRect[xi] += stepX;
			Actor.tryRect[yi] += stepY;
			if ((this.moveFlags & 6) != 0) {
				int hit = this.collideTiles(this.prevBounds, Actor.tryRect, xi, yi);
				Actor.moveState |= hit;
			}
			Actor.tryBounds[0] = Actor.tryRect[0];
			Actor.tryBounds[1] = Actor.tryRect[1];
			Actor.tryBounds[2] = Actor.tryRect[2];
			Actor.tryBounds[3] = Actor.tryRect[3];
			if ((this.moveFlags & 0x300) != 0) {
				int hit = this.collideActors(this.prevBounds, Actor.tryRect, xi, yi);
				Actor.moveState |= hit;
			}
			Actor.savedBounds[0] = this.prevBounds[0];
			Actor.savedBounds[1] = this.prevBounds[1];
			Actor.savedBounds[2] = this.prevBounds[2];
			Actor.savedBounds[3] = this.prevBounds[3];
			Actor.tryBounds[0] = Actor.tryRect[0];
			Actor.tryBounds[1] = Actor.tryRect[1];
			Actor.tryBounds[2] = Actor.tryRect[2];
			Actor.tryBounds[3] = Actor.tryRect[3];
			int movedX = Actor.tryBounds[xi] - Actor.savedBounds[xi];
			int movedY = Actor.tryBounds[yi] - Actor.savedBounds[yi];
			boolean probing = (Actor.moveState & 1) != 0;
			// When the whole probe drop was free, moveFlags 0x20 cancels it and sets state 2. When
			// something stopped the probe, bit 1 is just cleared and the clipped drop is kept.
			if (probing) {
				if (movedY == vy >> 8) {
					if ((this.moveFlags & 0x20) != 0) {
						movedY = 0;
						Actor.moveState &= ~1;
						Actor.moveState |= 2;
					}
				} else {
					Actor.moveState &= ~1;
				}
			}
			if (this.moveFlags != 0) {
				// The pending values go back to fixed point from whole pixels, so any sub-pixel
				// fraction of the velocity is lost on this path.
				Actor.pendingDx = movedX << 8;
				Actor.pendingDy = movedY << 8;
			}
			if ((Actor.moveState & 8) != 0 && vy > 0) {
				Actor.moveState |= 0x100000;
			}
		}
	}
	
	/**
	 * Scans down from the point and returns the top pixel of the first row whose tile matches
	 * mask, or GameScreen.frameCount * 16 when none does.
	 */
	public static final int findFloor(int px, int py, int mask) {
		int col = px / 16;
		int row = py / 16;
		for (; row < GameScreen.frameCount && (tileFlags(col, row) & mask) == 0; row++) {}
		return row * 16;
	}
	
	/**
	 * Scans columns leftward until a tile matches mask and returns that column's left pixel. The
	 * scan stops at column 0, which gives 0 when nothing matches.
	 */
	public static final int findWallLeft(int px, int py, int mask) {
		int col = px / 16;
		int row = py / 16;
		for (; col > 0 && (tileFlags(col, row) & mask) == 0; col--) {}
		return col * 16;
	}
	
	/**
	 * Edges are inclusive, so touching rectangles overlap. It overwrites prevBounds with bounds as
	 * a side effect.
	 */
	protected final boolean overlaps(short[] rect) {
		this.copyBounds(this.prevBounds);
		if (this.prevBounds[0] <= rect[2] && this.prevBounds[1] <= rect[3] && this.prevBounds[2] >= rect[0] && this.prevBounds[3] >= rect[1]) {
			return true;
		}
		return false;
	}
	
	public static final int tileFlags(int col, int row) {
		// Each mask is a set of tile values, with value v a member when bit v is set. Java masks
		// the shift count, so a value of -1 becomes 1 << 31, which none of these masks contain,
		// giving 0.
		int bit = 1 << GameScreen.getTileValue(col, row);
		int result = 0;
		if ((bit & 0xfdd) != 0) {
			result = 4;
		}
		// collideTiles reads the results: 4 is a wall, 8 a floor top, 0x1000000 adds the 6 pixel
		// offset, and 0x2000000 and 0x4000000 block only leftward or rightward motion.
		if ((bit & 0xfc0) != 0) {
			result |= 0x1000000;
		}
		if ((bit & 0xa40) != 0) {
			result |= 0x2000000;
		}
		if ((bit & 0x580) != 0) {
			result |= 0x4000000;
		}
		if ((bit & 0xf1d) != 0) {
			result |= 8;
		}
		return result;
	}
	
	/**
	 * Writes linked cells along the row holding the actor's bottom ((y - 8) / 16). The columns
	 * span bounds, or prop 8 centred on x when centered is set, or just x's column for kinds 12
	 * and 16. Mode 0 picks tiles from the neighbours, mode 1 keeps the current tile when it is in
	 * mask (-1 means any), and mode 2 uses tile 1.
	 */
	private void placeTiles(int mode, int mask, boolean centered) {
		int firstCol = this.bounds[0] / 16;
		int lastCol = this.bounds[2] / 16;
		if (centered) {
			if (this.kind != 12 && this.kind != 16) {
				firstCol = (this.x - this.prop(8) / 2) / 16;
				lastCol = (this.x + this.prop(8) / 2) / 16;
			} else {
				firstCol = lastCol = this.x / 16;
			}
		}
		int row = (this.y - 8) / 16;
		int tile = -1;
		for (int col = firstCol; col <= lastCol; col++) {
			boolean place = false;
			if (mode == 0) {
				tile = pickPlaceTile(col, firstCol, lastCol, row);
				place = true;
			} else if (mode == 1) {
				tile = GameScreen.getTileValue(col, row);
				if (mask == -1) {
					place = true;
				} else if ((1 << tile & mask) != 0) {
					place = true;
				} else if (this.kind != 8 && ((tile = GameScreen.getTileAt(col, row)) & 1) != 0 && tile != 255) {
					tile = poolValue(tile, 2);
					if ((1 << tile & mask) != 0) {
						this.flags |= 0x200000;
					}
				}
			} else if (mode == 2) {
				place = true;
				this.flags |= 0x200000;
				tile = 1;
			}
			// Each placed cell becomes 1 | entry << 1, with the replaced value kept in the pool.
			// controlMode bit 1 tells GameScreen the grid changed.
			if (place) {
				addTileLink(col, row, tile, this.slotIndex);
				this.flags |= 0x200000;
				GameScreen.controlMode |= 1;
			}
		}
	}
	
	/**
	 * Undoes placeTiles over the same column span. Mode 0 derives each tile from its neighbours,
	 * mode 1 rewrites the current tile value, and mode 2 reads the original stored in a link. A
	 * plain tile is written back as tile << 1, an even cell value. Then the pool entries owned by
	 * this slot are removed.
	 */
	private void removeTiles(int mode, boolean centered) {
		int firstCol = this.bounds[0] / 16;
		int lastCol = this.bounds[2] / 16;
		if (centered) {
			if (this.kind != 12 && this.kind != 16) {
				firstCol = (this.x - this.prop(8) / 2) / 16;
				lastCol = (this.x + this.prop(8) / 2) / 16;
			} else {
				firstCol = lastCol = this.x / 16;
			}
		}
		int row = (this.y - 8) / 16;
		int tile = -1;
		for (int col = firstCol; col <= lastCol; col++) {
			if (mode == 0) {
				tile = pickRestoreTile(col, firstCol, lastCol, row);
			} else if (mode == 1) {
				tile = GameScreen.getTileValue(col, row);
			} else {
				int link;
				if (mode == 2 && ((link = GameScreen.getTileAt(col, row)) & 1) != 0 && link != 255) {
					tile = poolValue(link, 2);
				}
			}
			if (tile != -1) {
				tile = (tile & 0xffff) << 1;
			}
			GameScreen.setTile(col, row, tile);
			GameScreen.controlMode |= 1;
		}
		poolRemoveAll(this.slotIndex, lastCol - firstCol, 0);
		if (mode == 0) {
			this.flags &= ~0x200000;
		}
	}
	
	/**
	 * Repeats the tile above when that tile is in the wall set. Otherwise it picks a corner piece
	 * by whether the tile below is in that set.
	 */
	private static int edgeTile(int col, int row, boolean leftEdge) {
		int above = GameScreen.getTileValue(col, row - 1);
		if ((1 << above & 0xfdd) != 0) {
			return above;
		}
		return cornerTile((1 << GameScreen.getTileValue(col, row + 1) & 0xfdd) != 0, leftEdge);
	}
	
	/**
	 * 9999 means not decided yet. End columns beside an empty (-1) cell or a cell of value 13 get
	 * an edge tile. Other columns get 0 or 2, chosen by whether the left neighbour is in the 0x309
	 * set.
	 */
	private static int pickPlaceTile(int col, int firstCol, int lastCol, int row) {
		int tile = 9999;
		int side = 0;
		if (col == firstCol) {
			side = -1;
		} else if (col == lastCol) {
			side = 1;
		}
		int neighbour;
		if (side != 0 && ((neighbour = GameScreen.getTileValue(col + side, row)) == -1 || neighbour == 13)) {
			tile = edgeTile(col, row, col == firstCol);
		}
		if (tile == 9999) {
			tile = (1 << GameScreen.getTileValue(col - 1, row) & 0x309) != 0 ? 0 : 2;
		}
		return tile;
	}
	
	/**
	 * Only the end columns get a tile. Inner columns return -1, which removeTiles writes
	 * unchanged.
	 */
	private static int pickRestoreTile(int col, int firstCol, int lastCol, int row) {
		int tile = -1;
		int side = 0;
		if (col == firstCol) {
			side = -1;
		} else if (col == lastCol) {
			side = 1;
		}
		if (side != 0) {
			if (GameScreen.getTileValue(col + side, row) != -1) {
				tile = edgeTile(col, row, col == lastCol);
			} else if ((tile = GameScreen.getTileValue(col, row - 1)) == -1) {
				tile = GameScreen.getTileValue(col, row + 1);
			}
		}
		return tile;
	}
	
	/**
	 * The cell's current value is stored as the entry's original. Entry 5 writes 11 into the cell.
	 */
	private static int addTileLink(int col, int row, int tile, int owner) {
		int entry = poolAdd(tile, owner, GameScreen.getTileValue(col, row));
		GameScreen.setTile(col, row, 1 | (entry & 0xffff) << 1);
		return entry;
	}
	
	private static void initPoolTables() {
		if (Actor.poolVals == null) {
			// 270 shorts are three per slot for 90 slots.
			Actor.poolVals = new short[270];
			Actor.poolNext = new byte[90];
		}
		Actor.poolCount = 0;
	}
	
	static final void clearPool() {
		for (int k = 0; k < 90; k++) {
			// -1 reads as 255 after masking, which the pool treats as a free slot.
			Actor.poolNext[k] = -1;
		}
		Actor.poolCount = 0;
	}
	
	// each pool entry holds three values: tile, owner slot and the original tile
	private static int poolAdd(int tile, int owner, int original) {
		// Takes the first free slot, stores the three values at slot * 3 and returns the slot,
		// which addTileLink encodes into the cell.
		int slot;
		for (slot = 0; slot < 90 && (Actor.poolNext[slot] & 0xff) != 255; slot++) {}
		int base = slot * 3;
		Actor.poolVals[base + 0] = (short) (tile & 0xffff);
		Actor.poolVals[base + 1] = (short) (owner & 0xffff);
		Actor.poolVals[base + 2] = (short) (original & 0xffff);
		Actor.poolNext[slot] = (byte) base;
		Actor.poolCount++;
		return slot;
	}
	
	/**
	 * Removes pool entries whose owner field matches, searching forward from start through
	 * poolFind.
	 */
	private static void poolRemoveAll(int owner, int count, int start) {
		int removed = 0;
		int slot = start;
		do {
			poolRemove(slot = poolFind(1, owner, slot));
			removed++;
		} while (slot != 255 && (count != -1 || removed < count));
	}
	
	/**
	 * 255 is poolFind's not-found value and removes nothing. Otherwise the slot is freed and its
	 * stored tile returned.
	 */
	private static int poolRemove(int slot) {
		if (slot == 255) {
			return -1;
		}
		int base = Actor.poolNext[slot] & 0xff;
		short tile = Actor.poolVals[base + 0];
		Actor.poolNext[slot] = -1;
		Actor.poolCount--;
		return tile;
	}
	
	private static int poolFind(int field, int value, int start) {
		for (int slot = start; slot < 90; slot++) {
			int base;
			if ((base = Actor.poolNext[slot] & 0xff) != 255 && Actor.poolVals[base + field] == value) {
				return slot;
			}
		}
		return 255;
	}
	
	public static final int poolValue(int link, int field) {
		// A cell value shifted right by one gives the slot. Field 0 is the placed tile, 1 the
		// owner slot and 2 the original value.
		int base = Actor.poolNext[link >> 1 & 0xffff] & 0xff;
		return Actor.poolVals[base + field];
	}
	
	/**
	 * Sends signal bits to the actor whose slot owns the linked cell. updateCrate, for example,
	 * takes signals 1 and 2.
	 */
	public static final void signalOwner(int link, int signal) {
		Actor owner = GameScreen.getEntityAt(poolValue(link, 1));
		owner.signal(signal);
	}
	
	/**
	 * Packs each coordinate into 16 bits. Unpacking gives unsigned values, so -1 comes back as
	 * 65535.
	 */
	static final int packXY(int px, int py) {
		return (px & 0xffff) << 0 | (py & 0xffff) << 16;
	}
	
	static final int unpackX(int packed) {
		return packed >> 0 & 0xffff;
	}
	
	static final int unpackY(int packed) {
		return packed >> 16 & 0xffff;
	}
	
	static final boolean isLadderAt(int packed) {
		if ((1 << GameScreen.getTileValue(unpackX(packed), unpackY(packed)) & 0x300) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when the point (a player's feet) lies inside the rectangle vertically and a span of
	 * width w centred on it overlaps the rectangle horizontally.
	 */
	private static boolean standsOn(short[] rect, int px, int py, int w) {
		if (py >= rect[1] && py <= rect[3] && px + (w >> 1) >= rect[0] && px - (w >> 1) <= rect[2]) {
			return true;
		}
		return false;
	}
	
	/**
	 * Like standsOn, but the feet may be up to range pixels above the rectangle's bottom, and any
	 * height above its top also counts.
	 */
	private static boolean standsNear(short[] rect, int px, int py, int w, int range) {
		if (py <= rect[3] && rect[3] - py <= range && px + (w >> 1) >= rect[0] && px - (w >> 1) <= rect[2]) {
			return true;
		}
		return false;
	}
	
	public static final void setRect(short[] rect, int left, int top, int right, int bottom) {
		rect[0] = (short) left;
		rect[1] = (short) top;
		rect[2] = (short) right;
		rect[3] = (short) bottom;
	}
	
	/**
	 * Converts an x, y, width and height rectangle into edges.
	 */
	static final void setViewBox(short[] rect) {
		Actor.viewBox[0] = rect[0];
		Actor.viewBox[1] = rect[1];
		Actor.viewBox[2] = (short) (rect[0] + rect[2]);
		Actor.viewBox[3] = (short) (rect[1] + rect[3]);
	}
	
	private static void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += (short) dx;
		rect[1] += (short) dy;
		rect[2] += (short) dx;
		rect[3] += (short) dy;
	}
	
	static final boolean intersects(short[] a, short[] b) {
		if (a[0] > b[2]) {
			return false;
		}
		if (a[2] < b[0]) {
			return false;
		}
		if (a[1] > b[3]) {
			return false;
		}
		if (a[3] < b[1]) {
			return false;
		}
		return true;
	}
	
	/**
	 * True only when the whole rectangle lies within 120 pixels horizontally and 134 vertically of
	 * the view position.
	 */
	static final boolean onScreen(short[] rect) {
		if (rect[0] < GameScreen.viewX - 120) {
			return false;
		}
		if (rect[1] < GameScreen.viewY - 134) {
			return false;
		}
		if (rect[2] > GameScreen.viewX + 120) {
			return false;
		}
		if (rect[3] > GameScreen.viewY + 134) {
			return false;
		}
		return true;
	}
	
	/**
	 * Stores position and one packed short: 10 bits of animation and 6 bits of action. Larger
	 * values wrap, so animation 1024 is saved as 0.
	 */
	final void writeState(short[] out, int offset, int px, int py, int anim, int act) {
		out[offset + 0] = (short) px;
		out[offset + 1] = (short) py;
		out[offset + 2] = (short) ((anim & 0x3ff) << 0 | (act & 0x3f) << 10);
	}
	
	final void writeStateEx(short[] out, int offset, int px, int py, int lowA, int highA, int lowB, int highB) {
		out[offset + 0] = (short) px;
		out[offset + 1] = (short) py;
		out[offset + 2] = (short) ((lowA & 0xff) << 0 | (highA & 0x7f) << 8);
		out[offset + 3] = (short) ((lowB & 0xff) << 0 | (highB & 0x7f) << 8);
	}
	
	void saveState(short[] out, int offset) {
		// Only types whose property 1 is 1 save, and only when flag 8 or 0x10 is set. restoreState
		// reads the same three shorts.
		switch (this.prop(1)) {
			case 1:
				if ((this.flags & 8) == 0 && (this.flags & 0x10) == 0) {
					break;
				}
				this.writeState(out, offset, this.x, this.y, this.sprite.animId, this.action);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Only types whose prop 1 is 1 restore. A non-detached actor is cast to Fighter and gets its
	 * action through setAction; detached ones just take the action.
	 */
	void restoreState(short[] in, int offset) {
		switch (this.prop(1)) {
			case 1:
				{
					Fighter player = this.detached ? null : (Fighter) this;
					short px = in[offset + 0];
					short py = in[offset + 1];
					short packed = in[offset + 2];
					int anim = packed >> 0 & 0x3ff;
					int act = packed >> 10 & 0x3f;
					this.sprite.setAnimId(anim);
					// The animation is set before moving, and a Fighter's action goes through
					// setAction last.
					this.moveTo(px << 8, py << 8);
					if (player != null) {
						player.setAction(act);
						return;
					}
					this.action = act;
					break;
				}
			default:
				break;
		}
	}
	
	private void allocParts(int count) {
		this.parts = new score[count];
	}
	
	/**
	 * Returns each part's page, identified by offsetX, to GameScreen.
	 */
	private void releaseParts() {
		for (int k = 0; k < this.partCount; k++) {
			GameScreen.freePage(this.parts[k].offsetX);
			this.parts[k] = null;
		}
		this.sprite = null;
		this.parts = null;
		this.partCount = 0;
	}
	
	/**
	 * The part count is fixed by allocParts, which load sizes from property 0, so adding beyond it
	 * throws.
	 */
	protected final score addPart() {
		score part = GameScreen.allocPage();
		if (this.partCount == 0) {
			this.sprite = part;
		}
		this.parts[this.partCount++] = part;
		part.addFlags(16);
		return part;
	}
	
	protected final void preUpdate() {
		this.syncPartHandles();
	}
	
	protected final void postUpdate() {
		if ((this.flags & 0x20000) != 0) {
			this.updateDrawBounds();
		}
	}
	
	/**
	 * Handles are synced before the kind's logic, and draw bounds are refreshed after it when flag
	 * 0x20000 is set. keepSticky then drops all signals but 0x10000, so a signal left unused
	 * during the kind's update is lost.
	 */
	void update() {
		this.preUpdate();
		switch (this.kind) {
			case 2:
				this.updatePathMover();
				break;
			case 5:
				this.updateLift();
				break;
			case 6:
				this.updatePickup();
				break;
			case 7:
				this.updateDoor();
				break;
			case 8:
				this.updateCrate();
				break;
			case 9:
				this.updateSwitch();
				break;
			case 11:
				this.updateSpring();
				break;
			case 12:
				this.updateGuard();
				break;
			case 13:
				this.updateButton();
				break;
			case 14:
				this.updateTrigger();
				break;
			case 15:
				this.updateCarryable();
				break;
			case 16:
				this.updateBlock();
				break;
			default:
				break;
		}
		this.postUpdate();
		this.keepSticky();
	}
	
	public final void markTriggered() {
		if (this.kind == 8 && this.action == 4) {
			this.action = 17;
		}
	}
	
	/**
	 * Order matters: accelerate (flag 0x80000), resolve, then move. The clipped step is used
	 * unless moveFlags 0x40 is set. Pending values are cleared before move so the next actor
	 * starts from zero.
	 */
	private void applyMotion() {
		if (this.hasMotion()) {
			Actor.moveState = 0;
			if ((this.flags & 0x80000) != 0) {
				this.accelerate();
			}
			this.resolveMotion();
			boolean useResolved = (this.moveFlags & 0x1000000) != 0 && (this.moveFlags & 0x40) == 0;
			int dx = useResolved ? Actor.pendingDx : this.motion[2];
			int dy = useResolved ? Actor.pendingDy : this.motion[3];
			Actor.pendingDy = 0;
			Actor.pendingDx = 0;
			this.move(dx, dy);
		}
	}
	
	/**
	 * Swaps this actor's LRU entry for one tied to the new index. The sprite's offsetY is updated
	 * only when it already holds an entry.
	 */
	public final void setAnimIndex(int index) {
		if (this.animIndex == index) {
			return;
		}
		if (this.handle >= 0) {
			GameScreen.releaseLruEntry(this.slotIndex, 1, this.handle);
		}
		this.animIndex = index;
		this.handle = GameScreen.addLruEntry(1, this.animIndex, this.slotIndex);
		this.sprite.setExtra(index);
		if (this.sprite.getOffsetY() != -1) {
			this.sprite.setOffsetY(this.handle);
		}
	}
	
	void draw() {
		// A lift (kind 5) still marks its rectangle visible but is not drawn here, and type 24 is
		// drawn only in edit mode.
		if (this.cooldown <= 0 && (this.flags & 4) != 0) {
			if (this.typeId == 24 && !GameScreen.editMode) {
				return;
			}
			if (this.sprite == null || this.sprite.animator == null) {
				return;
			}
			if ((this.flags & 0x2000) != 0) {
				GameScreen.markRectVisible(this.drawBounds != null ? this.drawBounds : this.bounds);
			}
			if (this.kind == 5) {
				return;
			}
			int sx = this.x;
			int sy = this.y;
			// World to screen: the camera centre sits 120 right and 132 down on the view, plus 16
			// pixels vertically.
			if ((this.flags & 0x400) == 0) {
				int scrollX = GameScreen.getAnchorX(-1);
				int scrollY = GameScreen.getAnchorY(-1);
				// With an anchor of 300, an actor at x 310 draws at 310 - 180 = 130. With a
				// vertical anchor of 250, y 300 draws at 300 - 118 + 16 = 198.
				sx = sx - (scrollX - 120) + 0;
				sy = sy - (scrollY - 132) + 16;
			}
			int palette;
			if ((palette = this.prop(6)) >= 0) {
				this.sprite.setLayer(palette);
			}
			this.sprite.draw(GameScreen.screenGraphics, sx, sy, false);
		}
	}
	
	/**
	 * Handles the actions shared by all kinds and returns true when it did, so the caller skips
	 * its own switch. 3 and 4 idle, 5 waits for the animation, 8 steers toward targetIdx and
	 * arrives, and 9 counts down a timed wait at a node.
	 */
	private boolean runCommonAction() {
		switch (this.action) {
			case 3:
			case 4:
				return true;
			case 5:
				if (this.sprite.isReady()) {
					this.action = this.nextAction;
				}
				return true;
			case 8:
				this.moveFlags = 0;
				this.applyMotion();
				if (this.reachedNode(this.targetIdx)) {
					this.arriveAt(this.targetIdx);
				}
				return true;
			case 9:
				{
					loadLink(this.targetIdx);
					int mode = Actor.linkRec[4];
					switch (mode) {
						case 1:
							this.countdown--;
							if (this.countdown <= 0) {
								this.goToNode(nextLink(this.targetIdx));
							}
							break;
						default:
							break;
					}
					return true;
				}
			default:
				return false;
		}
	}
	
	/**
	 * Starts anim, which the sprite follows with next, and parks in action 5 until it finishes,
	 * then runs act.
	 */
	private void playThen(int anim, int next, int act) {
		this.sprite.changeAnim(anim, next);
		this.nextAction = act;
		this.action = 5;
	}
	
	private boolean touchesPlayer(Fighter player) {
		return intersects(this.bounds, ((Actor) player).bounds);
	}
	
	private boolean playerStandsOn(Fighter player) {
		return standsOn(this.bounds, player.x, player.y, player.width());
	}
	
	/**
	 * Checks the four player slots. As a side effect, a kind 13 actor unlocks its links when a
	 * dead player other than the hero stands on it.
	 */
	private Fighter findPlayerOn() {
		for (int k = 0; k < 4; k++) {
			if (GameScreen.slotIds[k] != -1) {
				Fighter player = (Fighter) GameScreen.getEntityAt(GameScreen.slotIds[k]);
				if (this.playerStandsOn(player)) {
					if (player != GameScreen.hero && player.isDead() && this.kind == 13) {
						this.unlockLinks();
					}
					return player;
				}
			}
		}
		return null;
	}
	
	/**
	 * True when the player's grabbed cell is a link owned by this actor and the player has action
	 * flag Integer.MIN_VALUE.
	 */
	private boolean playerGrabbing(Fighter player) {
		int link;
		if (player.grabbedTile != -1 && ((link = GameScreen.getTileAt(unpackX(player.grabbedTile), unpackY(player.grabbedTile))) & 1) != 0 && link != 255
				&& poolValue(link, 1) == this.slotIndex && player.hasActionFlag(Integer.MIN_VALUE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when the grabbed cell lies in this actor's bottom row and within its columns, with the
	 * same action flag as playerGrabbing.
	 */
	private boolean playerOnTop(Fighter player) {
		if (player.grabbedTile != -1) {
			int col = unpackX(player.grabbedTile);
			int row = unpackY(player.grabbedTile);
			int firstCol = this.bounds[0] / 16;
			int lastCol = this.bounds[2] / 16;
			if (row == (this.bounds[3] - 8) / 16 && firstCol <= col && lastCol >= col && player.hasActionFlag(Integer.MIN_VALUE)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean playerNear(Fighter player, int range) {
		return standsNear(this.bounds, player.x, player.y, player.width(), range);
	}
	
	/**
	 * Action 19 holds the mover until it is on screen.
	 */
	public static final void startPath(int id) {
		Actor actor = GameScreen.getEntityById(id, true);
		actor.action = 19;
		GameScreen.setEntityFlags(actor, -1, 16);
	}
	
	private void updatePathMover() {
		// While active, the slot in param follows the actor, and bounds become the slot's
		// rectangle with padding, grown to at least 4 left, 6 up, 6 right and 1 down of the
		// position.
		if (this.action != 0 && this.param >= 0) {
			GameScreen.setSlotPos(this.param, this.x, this.y);
			GameScreen.readSlotFlags(this.param, GameScreen.rectBuffer);
			this.bounds[0] = (short) (GameScreen.rectBuffer[0] - 5);
			this.bounds[1] = (short) (GameScreen.rectBuffer[1] + 0);
			this.bounds[2] = (short) (GameScreen.rectBuffer[2] + 11);
			this.bounds[3] = (short) (GameScreen.rectBuffer[3] + 15);
			if (this.bounds[0] > this.x - 4) {
				this.bounds[0] = (short) (this.x - 4);
			}
			if (this.bounds[1] > this.y - 6) {
				this.bounds[1] = (short) (this.y - 6);
			}
			if (this.bounds[2] < this.x + 6) {
				this.bounds[2] = (short) (this.x + 6);
			}
			if (this.bounds[3] < this.y + 1) {
				this.bounds[3] = (short) (this.y + 1);
			}
		}
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			case 0:
				{
					// Extra 0 arrives as a node id and is turned into an index once. Extra 2
					// chooses how the path starts, and extra 1 selects the route's speed row in
					// GameScreen.pageCoords.
					this.setExtra(0, findLink(this.getExtra(0)));
					this.beginPath();
					this.param = GameScreen.createSlot(new int[]{this.x, this.y, 0, -3, 3, -3, -6, 0, 0, -192, 192, 64, 51, 0, 0, 14, 20, 23, 32, 0, 0, 0,
							-1, 5, -1}, 11);
					return;
				}
			case 1:
				if (this.param != -1) {
					GameScreen.setSlotDone(this.param, true);
					this.param = -1;
				}
			// Action 1 ends the slot and then falls into 19, waiting to come back on screen.
			case 19:
				if (onScreen(this.bounds)) {
					this.sprite.setAnimId(4);
					this.action = 20;
					return;
				}
				break;
			case 20:
				if (this.sprite.isReady()) {
					short route = this.getExtra(1);
					short accel = GameScreen.pageCoords[route][0];
					short maxSpeed = GameScreen.pageCoords[route][1];
					// beginPath's jumpToNode loaded the start node, so nextLink gives its
					// successor. The sprite faces right when that node lies to the right.
					loadLink(nextLink(this.targetIdx));
					if (Actor.linkRec[1] != this.x) {
						if (Actor.linkRec[1] >= this.x) {
							this.sprite.drawFlags |= 1;
						} else {
							this.sprite.drawFlags &= ~1;
						}
					}
					this.startRoute(this.targetIdx, accel, maxSpeed, 1, 0, 5, 21);
					return;
				}
				break;
			case 21:
				if (this.sprite.isReady()) {
					this.beginPath();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Places the mover on its start node. Extra 2 chooses: 1 waits in action 4 unless flag 0x10 is
	 * set, in which case it falls into 0; 0 waits until on screen; 2 plays animation 4 at once.
	 */
	private void beginPath() {
		short start = this.getExtra(0);
		this.jumpToNode(start);
		this.targetIdx = start;
		switch (this.getExtra(2)) {
			case 1:
				if ((this.flags & 0x10) == 0) {
					this.action = 4;
					return;
				}
			case 0:
				this.action = 19;
				break;
			case 2:
				{
					this.sprite.setAnimId(4);
					this.action = 20;
					return;
				}
			default:
				break;
		}
	}
	
	public static final void raiseActor(int id) {
		Actor actor;
		if ((actor = GameScreen.getEntityById(id, true)) != null) {
			actor.raise();
		}
	}
	
	public static final void lowerActor(int id) {
		Actor actor;
		if ((actor = GameScreen.getEntityById(id, true)) != null) {
			actor.lower();
		}
	}
	
	private void updateLift() {
		// When GameScreen sets controlMode bit 2, linked cells are rebuilt. Clearing bit 1
		// afterwards keeps this rebuild from being reported as a grid change.
		if ((GameScreen.controlMode & 2) != 0 && (this.flags & 0x200000) != 0) {
			this.removeTiles(1, false);
			this.placeTiles(1, 3864, false);
			GameScreen.controlMode &= ~1;
		}
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			case 0:
				{
					this.flags |= 0x8000;
					this.action = 4;
					this.sprite.setAnimId(this.getExtra(1));
					this.applyHitbox();
					this.placeTiles(1, 3864, false);
					this.setSize(this.prop(8), this.height());
					this.shiftBounds(-3, -10);
					GameScreen.measureFrame(this.sprite.animator, this.getExtra(1), 0);
					int w = GameScreen.rectBuffer[2];
					int h = GameScreen.rectBuffer[3];
					int top = GameScreen.rectBuffer[1];
					int left = GameScreen.rectBuffer[0];
					this.sprite.setBounds(this.x + left, this.y + top, w, h);
					this.sprite.setExtra(10);
					this.sprite.setPosition(this.x, this.y);
					this.sprite.addFlags(3);
					score upper = this.addPart();
					upper.setAnimId(this.getExtra(2));
					upper.setExtra(10);
					upper.setPosition(this.x, this.y);
					upper.addFlags(19);
					upper.animator = this.sprite.animator;
					score lower = this.addPart();
					lower.setAnimId(this.getExtra(3));
					lower.setExtra(18);
					lower.setPosition(this.x, this.y);
					lower.addFlags(19);
					lower.animator = this.sprite.animator;
					short startRaised = this.getExtra(4);
					boolean active = (this.flags & 0x10) != 0;
					if (startRaised == 1 && !active || startRaised == 0 && active) {
						this.shiftUp();
					}
					this.computeDrawBounds();
					break;
				}
			case 1:
				{
					if ((this.flags & 0x200000) != 0) {
						this.removeTiles(1, false);
					}
					if (this.getExtra(4) == 1) {
						if (this.isRaised()) {
							GameScreen.clearEntityFlags(this, -1, 16);
							break;
						}
						GameScreen.setEntityFlags(this, -1, 16);
					}
					break;
				}
			// Every param frames the lowering sprite moves down 4 pixels (param 1) or 1 pixel, the
			// box grows to match, and the lift becomes idle and inactive once isLowered holds.
			// Raising in action 13 steps by 5 or 1 and, when done, makes the hero search down and
			// stops the lift acting as solid.
			case 12:
				this.countdown--;
				if (this.countdown == 0) {
					int step = this.param == 1 ? 4 : 1;
					this.sprite.translateY(step);
					this.setSize(this.width(), this.height() + step);
					this.shiftBounds(0, step);
					this.countdown = this.param;
					if (this.isLowered()) {
						this.flags &= ~0x100;
						this.flags |= 0x8000;
						this.action = 4;
					}
				}
				break;
			case 13:
				this.countdown--;
				if (this.countdown == 0) {
					int step = this.param == 1 ? 5 : 1;
					this.sprite.translateY(-step);
					this.setSize(this.width(), this.height() - step);
					this.shiftBounds(0, -step);
					this.countdown = this.param;
					if (this.isRaised()) {
						this.flags |= 0x8000;
						this.action = 4;
						GameScreen.hero.searchDown();
						this.moveFlags &= ~0x10;
						return;
					}
				}
				break;
			default:
				break;
		}
		// While not fully raised, the lift is solid for actor scans.
		if ((this.moveFlags & 0x10) == 0 && !this.isRaised()) {
			this.moveFlags |= 0x10;
		}
	}
	
	/**
	 * param becomes GameScreen.barY[i] divided by the frame height minus 1. A barY of 120 with a
	 * height of 25 gives 5 frames per pixel.
	 */
	private void computeLiftSpeed() {
		short index = this.getExtra(0);
		this.countdown = GameScreen.barX[index];
		GameScreen.measureFrame(this.sprite.animator, this.sprite.animId, 0);
		this.param = GameScreen.barY[index] / (GameScreen.rectBuffer[3] * 16 / 16 - 1);
	}
	
	/**
	 * Returns true when the lift is lowered or already lowering. A raised lift starts lowering at
	 * the computed speed and also returns true, while one part-way up returns false.
	 */
	private boolean liftStep() {
		if (!this.isRaised()) {
			if (!this.isLowered() && this.action != 12) {
				return false;
			}
			return true;
		}
		this.computeLiftSpeed();
		this.action = 12;
		this.flags |= 0x100;
		return true;
	}
	
	private void setPartnerLink(Actor other, int index) {
		this.partner = other;
		this.targetIdx = index;
	}
	
	/**
	 * Clamps the sprite so it never rises above y minus the clip height, then reports whether it
	 * is there. isLowered does the same against y.
	 */
	private boolean isRaised() {
		short[] clip = this.sprite.savedClip;
		if (this.sprite.posY < this.y - clip[3]) {
			this.sprite.posY = this.y - clip[3];
		}
		if (this.sprite.posY <= this.y - clip[3]) {
			return true;
		}
		return false;
	}
	
	private boolean isLowered() {
		if (this.sprite.posY > this.y) {
			this.sprite.posY = this.y;
		}
		if (this.sprite.posY >= this.y) {
			return true;
		}
		return false;
	}
	
	private void shiftUp() {
		short[] clip = this.sprite.savedClip;
		this.sprite.translateY(-clip[3]);
		this.setSize(this.width(), this.height() - clip[3]);
		this.shiftBounds(0, -clip[3]);
	}
	
	/**
	 * The sound plays only when raising was not already under way. The partner button is notified
	 * when the side recorded by setPartnerLink is 1. driveLinks records the new side after this
	 * call.
	 */
	private void raise() {
		if (this.isRaised()) {
			this.action = 4;
			return;
		}
		this.showOffscreenHint(false);
		this.param = 1;
		this.countdown = 1;
		if (this.action != 13) {
			GameScreen.playSound(0);
		}
		this.action = 13;
		this.flags |= 0x100;
		if (this.partner != null && this.targetIdx == 1) {
			this.partner.notifyLinked();
		}
	}
	
	/**
	 * A lift with flag 0x10 never lowers. Type 54 also refuses while a player stands on the actor
	 * named by extra 5.
	 */
	private void lower() {
		if (this.isLowered()) {
			this.flags |= 0x8000;
			return;
		}
		if ((this.flags & 0x10) != 0) {
			return;
		}
		if (this.typeId == 54 && GameScreen.getEntityById(this.getExtra(5), true).findPlayerOn() != null) {
			return;
		}
		this.showOffscreenHint(true);
		this.param = 1;
		this.countdown = 1;
		this.action = 12;
		this.flags |= 0x100;
		if (this.partner != null && this.targetIdx == 0) {
			this.partner.notifyLinked();
		}
	}
	
	/**
	 * For a lift that is off screen horizontally, shows a hint page at the left (0) or right (240)
	 * screen edge. The animation is 5 to 8, chosen by side and direction.
	 */
	private void showOffscreenHint(boolean lowering) {
		if (!this.isOnScreenX()) {
			int left = GameScreen.viewX - 120;
			int hintX;
			int anim;
			if (this.x < left) {
				hintX = 0;
				anim = lowering ? 8 : 6;
			} else {
				hintX = 240;
				anim = lowering ? 7 : 5;
			}
			score hint = GameScreen.createPage(anim, hintX, this.y - 48, 13, false);
			hint.removeFlags(1);
			hint.setHeight(55);
			hint.addFlags(8192);
		}
	}
	
	protected final void setActive(boolean active) {
		if (!active) {
			this.flags |= 0x8000;
			return;
		}
		this.flags &= ~0x8000;
	}
	
	protected final boolean isActive() {
		if ((this.flags & 0x8000) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * How far the sprite sits above y. isTall treats more than 30 pixels as tall.
	 */
	protected final int spriteOffset() {
		if (this.sprite == null) {
			return 0;
		}
		return this.y - this.sprite.posY;
	}
	
	public final boolean isTall() {
		if (this.spriteOffset() > 30) {
			return true;
		}
		return false;
	}
	
	private boolean isOnScreenX() {
		if (this.x >= GameScreen.viewX - 120 && this.x <= GameScreen.viewX + 120) {
			return true;
		}
		return false;
	}
	
	/**
	 * Spans from the left of the lower part's frame (extra 3) to the right of the upper part's
	 * frame (extra 2). The top is the higher of the two frame tops and the bottom is y.
	 */
	private void computeDrawBounds() {
		this.drawBounds = new short[4];
		GameScreen.measureFrame(this.sprite.animator, this.getExtra(3), 0);
		this.drawBounds[0] = (short) (this.x + GameScreen.rectBuffer[0]);
		int top = GameScreen.rectBuffer[1];
		GameScreen.measureFrame(this.sprite.animator, this.getExtra(2), 0);
		this.drawBounds[2] = (short) (this.x + GameScreen.rectBuffer[0] + GameScreen.rectBuffer[2]);
		if (top > GameScreen.rectBuffer[1]) {
			top = GameScreen.rectBuffer[1];
		}
		this.drawBounds[3] = (short) this.y;
		this.drawBounds[1] = (short) (this.y + top);
	}
	
	private void updatePickup() {
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			case 0:
				// Pads the pickup's box by 2 pixels on each side and 10 above and below, then
				// waits for the hero.
				this.bounds[0] -= 2;
				this.bounds[2] += 2;
				this.bounds[1] -= 10;
				this.bounds[3] += 10;
				this.action = 22;
				return;
			case 1:
				if ((this.flags & 0x100) != 0) {
					// Type 46 counts 5 and others 1. Each time stats[3] reaches 25, stat 6 gains
					// one and 25 is taken off: 23 plus 5 gives one, leaving 3. saveData[5] makes
					// the extra screen show only once.
					int amount = 1;
					if (this.typeId == 46) {
						amount = 5;
					}
					GameScreen.stats[3] += amount;
					GameScreen.stats[4] += amount;
					if (GameScreen.stats[3] >= 25) {
						GameScreen.setStat(6, GameScreen.getStat(6) + 1);
						GameScreen.stats[3] -= 25;
						GameScreen.startSelection(48);
						if (GameScreen.saveData[5] == 0) {
							GameScreen.startScreen(19, 144, 0);
							GameScreen.saveData[5] = 1;
							GameScreen.saveRecord();
						}
					}
					GameScreen.focusState |= 0x100;
					return;
				}
				break;
			case 21:
				// The sprite flies in screen coordinates. Flag 0x400 set on touch makes draw use x
				// and y as they are.
				this.x = this.sprite.posX;
				this.y = this.sprite.posY;
				if (!this.sprite.isMoveDone() && (GameScreen.controlMode & 4) == 0) {
					break;
				}
				GameScreen.setEntityFlags(this, -1, 32);
				break;
			case 22:
				if (this.touchesPlayer(GameScreen.hero)) {
					this.flags |= 0x100;
					this.action = 21;
					this.flags |= 0x400;
					this.sprite.removeFlags(3);
					this.sprite.setPosition(this.x - (GameScreen.viewX - 120) + 0, this.y - (GameScreen.viewY - 132) + 16);
					this.sprite.setTarget(189, 16, 12);
					this.setAnimIndex(20);
					return;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Moves position and bounds together by the same delta, marks the actor visible, and plays
	 * animation 1 before it can be collected again.
	 */
	public final void dropAt(int px, int py) {
		this.flags |= 6;
		int dx = px - this.x;
		int dy = py - this.y;
		this.x = px;
		this.y = py;
		this.bounds[0] += dx;
		this.bounds[2] += dx;
		this.bounds[1] += dy;
		this.bounds[3] += dy;
		this.playThen(1, 0, 22);
	}
	
	public static final void toggleDoor(int id) {
		Actor actor;
		if ((actor = GameScreen.getEntityById(id, true)) != null) {
			actor.startDoor();
		}
	}
	
	private void updateDoor() {
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			case 0:
				{
					// Extra 0 is the door mode. 2 removes the door at once, and 5 or flag 8 leaves
					// it done in action 3.
					short mode;
					if ((mode = this.getExtra(0)) == 2) {
						GameScreen.setEntityFlags(this, -1, 32);
						return;
					}
					GameScreen.measureFrame(this.sprite.animator, this.sprite.animId, 0);
					this.sprite.setBounds(this.x + GameScreen.rectBuffer[0], this.y + GameScreen.rectBuffer[1], GameScreen.rectBuffer[2], GameScreen.rectBuffer[3]);
					this.sprite.setPosition(this.x, this.y);
					this.sprite.addFlags(3);
					if (mode != 5 && (this.flags & 8) == 0) {
						// These modes start 80% of the frame height above y and come down in 38
						// steps. For a height of 40 that is 8192 fixed-point units, so the door
						// moves up 32 pixels and steps 215 per frame. Modes 0 and 1 without flag
						// 0x10 rise by the full height over 72 frames.
						if (mode != 0 && mode != 1) {
							this.countdown = this.y << 8;
							this.param = (GameScreen.rectBuffer[3] << 8) * 80 / 100;
							this.countdown -= this.param;
							this.param /= 38;
							this.y = this.countdown >> 8;
						} else if ((this.flags & 0x10) == 0) {
							this.countdown = this.y << 8;
							this.param = -(GameScreen.rectBuffer[3] << 8) / 72;
						}
						this.action = 4;
						if (mode != 4 && mode != 1) {
							break;
						}
						this.startDoor();
						return;
					}
					this.action = 3;
					return;
				}
			case 12:
			case 13:
				// countdown holds the fixed-point y and param the step. A door of mode 2 or below
				// leaves with flag 32 when done, and the others snap to the sprite's y and set
				// flag 8.
				this.countdown += this.param;
				this.y = this.countdown >> 8;
				if (this.doorFinished()) {
					if (this.action == 13) {
						GameScreen.setEntityFlags(this, -1, 32);
					} else {
						this.y = this.sprite.posY;
						GameScreen.setEntityFlags(this, -1, 8);
					}
					this.action = 3;
					GameScreen.setEntityFlags(this, -1, 16);
					this.flags &= ~0x100;
				}
				break;
			default:
				break;
		}
	}
	
	public final boolean isDone() {
		if (this.action == 3) {
			return true;
		}
		return false;
	}
	
	private boolean doorFinished() {
		short[] clip = this.sprite.savedClip;
		if (this.getExtra(0) <= 2) {
			if (this.sprite.posY - clip[3] >= this.y) {
				return true;
			}
			return false;
		}
		if (this.sprite.posY <= this.y) {
			return true;
		}
		return false;
	}
	
	private void startDoor() {
		if (this.getExtra(0) <= 2) {
			this.action = 13;
		} else {
			if (this.getExtra(0) <= 2) {
				return;
			}
			this.action = 12;
		}
		this.flags |= 0x100;
	}
	
	/**
	 * A delay of 0 or less drops the actor at once. Otherwise action 18 counts the frames down
	 * first.
	 */
	public static final void breakActor(int id, int delay) {
		Actor actor;
		if ((actor = GameScreen.getEntityById(id, true)) != null) {
			if (delay <= 0) {
				actor.fall();
				return;
			}
			actor.countdown = delay;
			actor.action = 18;
			actor.flags |= 0x100;
		}
	}
	
	private void updateCrate() {
		// Signals are only read while idle (countdown 0) and after the facing is known. Signal 2
		// drops the crate when the player is within 64 pixels horizontally and wobbles it
		// otherwise.
		if (this.countdown == 0 && this.param != -1) {
			if (this.takeSignal(1)) {
				this.wobble();
			}
			if (this.takeSignal(2)) {
				if (Math.abs(Fighter.player.x - this.x) <= 64) {
					this.fall();
				} else {
					this.wobble();
				}
			}
		}
		int blocked;
		// During a grid change, the facing animation moves one step up or down when blockedRight
		// changes.
		if ((GameScreen.controlMode & 3) != 0 && (this.action == 11 || this.action == 14) && this.param != -1 && (blocked = this.blockedRight() ? 1 : 0) != this.param) {
			if (blocked == 1) {
				this.sprite.animId++;
			} else {
				this.sprite.animId--;
			}
			this.param = blocked;
		}
		if (this.runCommonAction()) {
			return;
		}
		if (this.action == 11) {
			this.widenBounds();
		}
		if ((GameScreen.controlMode & 2) != 0 && (this.flags & 0x200000) != 0) {
			this.removeTiles(0, true);
			this.placeTiles(0, -1, true);
			GameScreen.controlMode &= ~1;
		}
		boolean moved = false;
		switch (this.action) {
			case 0:
				this.param = 0;
				// A crate without flag 8 becomes solid tiles, with facing unknown (-1) until
				// action 11 reads it. The box is then shifted 8 pixels right.
				if ((this.flags & 8) == 0) {
					this.flags |= 0x4000;
					this.param = -1;
					this.action = 11;
					this.placeTiles(0, -1, true);
				}
				this.shiftBounds(8, 0);
				moved = true;
				break;
			case 1:
				if ((this.flags & 0x200000) != 0) {
					this.removeTiles(0, true);
				}
				break;
			case 14:
				// Action 14 waits out the wobble or the fall delay. A wobble falls through into
				// the checks for action 11, but a pending fall (nextAction 15) does not.
				this.countdown--;
				if (this.countdown == 0) {
					this.action = this.nextAction;
				}
				if (this.nextAction == 15) {
					break;
				}
			case 11:
				{
					if (this.param == -1) {
						this.param = this.blockedRight() ? 1 : 0;
						this.sprite.setAnimId(4 + this.param);
					}
					boolean onTop = false;
					// The crate drops when a player stands on it or grips its bottom row. Gripping
					// while facing 1 also sets player flag 0x40000.
					if (this.findPlayerOn() != null || (onTop = this.playerOnTop(Fighter.player))) {
						this.fall();
						if (onTop && Fighter.player.facing == 1) {
							Fighter.player.flags |= 0x40000;
							this.setAnimIndex(15);
						}
					}
					break;
				}
			case 15:
				Fighter.player.flags &= ~0x40000;
				this.setAnimIndex(9);
				moved = true;
				this.applyMotion();
				// Damages the partner once, while flag 0x4000 is still set, when that partner is a
				// non-detached actor below the crate.
				if (this.partner != null && !this.partner.detached && (this.flags & 0x4000) != 0 && this.partner.y > this.y) {
					Fighter victim = (Fighter) this.partner;
					victim.applyDamage(1, 3);
					if (!victim.isDead()) {
						victim.setAction(victim == GameScreen.hero ? 7 : 76);
					}
					this.flags &= ~0x4000;
				}
				if (this.playerOnTop(Fighter.player)) {
					Fighter.player.startFall();
				}
				if ((this.flags & 0x200000) != 0) {
					this.sprite.setAnimId(10);
					this.removeTiles(0, true);
				}
				// isFalling reads moveState left by this crate's applyMotion just above, so it
				// must follow that call. On landing, types 15 and 26 open a linked door, 48 and 49
				// spring a linked trap, and 52 and 53 drop a linked actor.
				if (!this.isFalling()) {
					GameScreen.setEntityFlags(this, -1, 8);
					if (this.typeId != 52 && this.typeId != 53) {
						this.playThen(11, 12, 17);
						GameScreen.createPage(0, this.x, this.y, 13, false);
						if (this.typeId != 15 && this.typeId != 26) {
							if (this.typeId != 48 && this.typeId != 49) {
								break;
							}
							this.triggerLinkedTrap();
							break;
						}
						this.triggerLinkedDoor();
						break;
					}
					this.dropLinked();
				}
				break;
			case 16:
				{
					moved = true;
					this.applyMotion();
					Actor linked = GameScreen.getEntityById(this.getExtra(0), true);
					if (linked.action != 15) {
						GameScreen.clearEntityFlags(this, -1, 4);
					}
					break;
				}
			case 17:
				moved = true;
				this.action = 4;
				this.flags &= ~0x100;
				break;
			case 18:
				this.countdown--;
				if (this.countdown <= 0) {
					this.fall();
				}
				break;
			default:
				break;
		}
		// A moved crate under a rope is clipped to the rope instead of getting the default sprite
		// flags.
		if (moved && !this.attachRope()) {
			this.sprite.updateFlags(16, 112);
		}
	}
	
	private int crateSide() {
		if (this.blockedRight()) {
			return 5;
		}
		return 4;
	}
	
	/**
	 * Plays the wobble for the current facing, then settles for 34 frames before returning to
	 * action 11.
	 */
	private void wobble() {
		this.sprite.changeAnim(6 + this.param, this.crateSide());
		this.countdown = 34;
		this.action = 14;
		this.nextAction = 11;
		this.flags &= ~0x100;
		GameScreen.createPage(1, this.x, this.y, 13, false);
	}
	
	private void fall() {
		// 16777988 is 0x1000000 | 0x300 | 0x4: clipped movement, tests against the player and
		// actors, and floor tiles. Fall speed starts at 2 pixels a frame, grows by 2 and is capped
		// at 48 (12288 / 256), after a 48 frame delay in action 14.
		this.moveFlags = 16777988;
		this.motion[3] = 512;
		this.motion[1] = 512;
		this.setYLimits(0, 12288);
		this.sprite.setAnimId(8 + this.param);
		this.countdown = 48;
		this.action = 14;
		this.nextAction = 15;
		this.flags |= 0x100;
		GameScreen.createPage(2, this.x, this.y, 13, false);
		this.restoreBounds();
	}
	
	/**
	 * Same motion setup as fall, but without the delay, animation or effect page.
	 */
	private void fallQuiet() {
		this.moveFlags = 16777988;
		this.motion[3] = 512;
		this.motion[1] = 512;
		this.setYLimits(0, 12288);
		this.flags |= 0x100;
		this.restoreBounds();
		this.action = 15;
	}
	
	private void triggerLinkedDoor() {
		Actor linked = GameScreen.getEntityById(this.getExtra(0), true);
		linked.unlockLinks();
		linked.press();
		GameScreen.clearEntityFlags(linked, -1, 4);
	}
	
	private void triggerLinkedTrap() {
		Actor linked = GameScreen.getEntityById(this.getExtra(0), true);
		GameScreen.setEntityFlags(linked, -1, 16);
		linked.closeSpring();
		GameScreen.clearEntityFlags(linked, -1, 4);
	}
	
	private void dropLinked() {
		Actor linked = GameScreen.getEntityById(this.getExtra(0), true);
		linked.fallQuiet();
		this.fallQuiet();
		this.action = 16;
		this.sprite.setAnimId(13);
		this.setAnimIndex(10);
	}
	
	private void updateSwitch() {
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			case 0:
				{
					// Facing follows blockedRight. The switch becomes solid only once stat 3 is
					// non-zero, waiting in action 10 until then.
					this.sprite.setAnimId(this.blockedRight() ? 1 : 0);
					if (GameScreen.getStat(3) != 0) {
						this.placeTiles(0, -1, false);
						if ((this.flags & 4) != 0) {
							this.action = 3;
						} else {
							this.action = 11;
						}
					} else {
						this.action = 10;
					}
					this.attachRope();
					this.shiftBounds(8, 0);
					return;
				}
			case 1:
				if ((this.flags & 0x200000) != 0) {
					this.removeTiles(0, false);
					return;
				}
				break;
			case 10:
				if (GameScreen.getStat(3) != 0) {
					this.placeTiles(0, -1, false);
					this.action = 11;
					return;
				}
				break;
			case 11:
				if (this.playerStandsOn(Fighter.player)) {
					GameScreen.setEntityFlags(this, -1, 4);
					this.action = 3;
					// Pressing it also switches the adjacent type 44 actor, whose right edge meets
					// this left edge at the same bottom, to animation 1.
					for (int k = 0; k < GameScreen.actorCount; k++) {
						if (GameScreen.actors[k].typeId == 44 && GameScreen.actors[k].bounds[3] == this.bounds[3] && GameScreen.actors[k].bounds[2] == this.bounds[0]) {
							GameScreen.actors[k].sprite.setAnimId(1);
							return;
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	private void updateTrigger() {
		// A trigger is never drawn. The inside test uses the hero's mid-height point.
		this.flags &= ~4;
		if (this.action == 0) {
			this.initTrigger();
			return;
		}
		boolean fire = false;
		boolean inside = containsPoint(this.bounds, GameScreen.hero.x, GameScreen.hero.y - (GameScreen.hero.height() >> 1));
		if (this.action == 7) {
			if (--this.countdown <= 0 && !GameScreen.hasActiveScripts()) {
				GameScreen.refreshScriptOffsets(this.getExtra(3));
				this.action = 4;
				this.flags &= ~0x100;
				return;
			}
		} else {
			short mode = this.getExtra(2);
			if (inside) {
				// Fire modes: 0 on exit, 1 on entry, 2 every frame inside, 3 when inside with the
				// player in action 49 and key animIndex down. Mode 3 also registers param on entry
				// and clears it on exit.
				switch (mode) {
					case 1:
						fire = !this.touching;
						break;
					case 2:
						fire = true;
						break;
					case 3:
						if (!this.touching) {
							Fighter.player.addPending(this.param);
						}
						fire = Fighter.player.action == 49 && GameScreen.isKeyDown(this.animIndex);
						break;
					default:
						break;
				}
			} else if (mode == 0) {
				fire = this.touching;
			} else if (mode == 3 && this.touching) {
				Fighter.player.clearPending(this.param);
			}
			this.touching = inside;
			if (fire) {
				if (GameScreen.hero.isDead()) {
					return;
				}
				if (!GameScreen.editMode && GameScreen.currentLevel == 0 && this.getExtra(3) == 7) {
					return;
				}
				// Type 55 stops running scripts before starting its own. Others wait until none
				// are active.
				if (this.typeId == 55) {
					GameScreen.stopAllScripts();
				} else if (GameScreen.hasActiveScripts()) {
					return;
				}
				GameScreen.resetScriptTimer(this.getExtra(3), false);
				this.action = 7;
				short delayMs;
				int frames;
				// milliseconds to frames at 24 fps, rounded
				if ((frames = ((delayMs = this.getExtra(4)) * 24 + 500) / 1000) > 0) {
					this.countdown = frames;
					this.flags |= 0x100;
					return;
				}
				if (delayMs < 0) {
					GameScreen.setEntityFlags(this, -1, 32);
				}
			}
		}
	}
	
	/**
	 * Extras hold width, height, fire mode, dialog, delay and the zone bit set. bounds span from
	 * the spawn point, and x and y then move to the bottom centre so they match how the hero's
	 * position is tested. A trigger without a dialog (negative) keeps its spawn position and never
	 * arms.
	 */
	private void initTrigger() {
		short dialog;
		if ((dialog = this.getExtra(3)) < 0) {
			return;
		}
		if (this.getExtra(2) == 3) {
			short masks = this.getExtra(5);
			this.param = this.buildEnterMask(masks);
			this.animIndex = this.buildExitMask(masks);
		}
		short w = this.getExtra(0);
		short h = this.getExtra(1);
		setRect(this.bounds, this.x, this.y, this.x + w, this.y + h);
		this.x += w >> 1;
		this.y += h;
		int resolved = GameScreen.indexOfScript(dialog);
		this.setExtra(3, resolved);
		GameScreen.refreshScriptOffsets(resolved);
		this.action = 4;
	}
	
	/**
	 * Bits 1, 2, 4, 8 and 16 pick entries 0 to 4 of GameScreen.cellFlags. Higher bits are ignored.
	 */
	private int buildEnterMask(int bits) {
		int mask = 0;
		int index = 0;
		for (int bit = 1; bit <= 16; bit <<= 1) {
			if ((bits & bit) != 0) {
				mask |= GameScreen.cellFlags[index];
			}
			index++;
		}
		return mask;
	}
	
	/**
	 * Same bit walk as buildEnterMask, reading GameScreen.groupTypeBits instead.
	 */
	private int buildExitMask(int bits) {
		int mask = 0;
		int index = 0;
		for (int bit = 1; bit <= 16; bit <<= 1) {
			if ((bits & bit) != 0) {
				mask |= GameScreen.groupTypeBits[index];
			}
			index++;
		}
		return mask;
	}
	
	private void updateSpring() {
		// countdown is -1 while the spring is closed, so bouncing is tested only after openSpring.
		// The overlay part is added while a player stands on the open spring and freed when none
		// does.
		if (this.countdown >= 0 && this.action != 1 && (this.flags & 0x10) == 0) {
			boolean anyOn = false;
			int overlayAnim = 5;
			for (int k = 0; k < 4; k++) {
				if (GameScreen.slotIds[k] != -1) {
					boolean bounced = false;
					Fighter player = (Fighter) GameScreen.getEntityAt(GameScreen.slotIds[k]);
					boolean on = this.playerStandsOn(player);
					// A player with action flag 16 is centred on the spring before the bounce. A
					// stunned player bounces only while the spring is open or counting.
					if (this.action != 11 && on && player.hasActionFlag(16)) {
						player.moveTo(this.x << 8, player.y << 8);
						bounced = true;
					} else if (on && player.wasStunned && (this.action == 11 || this.countdown > 0)) {
						bounced = true;
					}
					if (bounced) {
						player.startAttack(Fighter.attackFrames[player.role][1]);
						this.sprite.setAnimId(1);
						overlayAnim = 6;
						if (player != Fighter.player) {
							GameScreen.unlockBit(7);
						}
					}
					if (on && this.action == 11) {
						if (player.isDead() && overlayAnim == 5) {
							overlayAnim = 6;
						}
						anyOn = true;
					}
				}
			}
			if (anyOn && this.parts != null && this.partCount <= 1) {
				score overlay = this.addPart();
				overlay.setAnimId(overlayAnim);
				overlay.setExtra(15);
				overlay.setPosition(this.x, this.y);
				overlay.addFlags(19);
				overlay.animator = this.sprite.animator;
			} else if (!anyOn && this.parts != null && this.partCount > 1) {
				GameScreen.freePage(this.parts[1].offsetX);
				this.partCount--;
			}
		}
		if (this.runCommonAction()) {
			return;
		}
		if (this.action != 0) {
			this.widenBounds();
		}
		switch (this.action) {
			case 0:
				{
					this.countdown = -1;
					this.sprite.setAnimId(2);
					this.action = 10;
					this.shiftBounds(0, 0);
					return;
				}
			case 10:
				// Players within 288 pixels above the bottom open it. After the last one leaves,
				// it closes 36 frames later.
				if (this.findPlayerNear(288) != null) {
					this.openSpring();
					return;
				}
				break;
			case 11:
				{
					if (this.findPlayerNear(288) == null) {
						this.countdown--;
						if (this.countdown == 0) {
							this.closeSpring();
							return;
						}
						break;
					}
					this.countdown = 36;
					break;
				}
			default:
				break;
		}
	}
	
	private void openSpring() {
		if ((this.flags & 0x10) != 0) {
			return;
		}
		this.countdown = 36;
		this.playThen(3, 0, 11);
		GameScreen.playSound(4);
	}
	
	private void closeSpring() {
		this.countdown = -1;
		this.playThen(4, 2, 10);
	}
	
	private Fighter findPlayerNear(int range) {
		for (int k = 0; k < 4; k++) {
			if (GameScreen.slotIds[k] != -1) {
				Fighter player = (Fighter) GameScreen.getEntityAt(GameScreen.slotIds[k]);
				if (this.playerNear(player, range)) {
					return player;
				}
			}
		}
		return null;
	}
	
	public final void updateGuard() {
		// Math.abs(player.y - y + 16) <= 5 means the player's y is within 5 of y - 16. For y 200
		// that is 179 to 189. Lining up arms the attack delay from extra 0 in milliseconds (at
		// least one frame). After 120 frames out of line, the guard retreats and disarms.
		if (Math.abs(Fighter.player.y - this.y + 16) <= 5) {
			this.param = 0;
			if (this.countdown == -1) {
				this.countdown = (this.getExtra(0) * 24 + 500) / 1000;
				if (this.countdown <= 0) {
					this.countdown = 1;
				}
			}
		} else if (this.countdown != -1) {
			this.param++;
			if (this.param > 120) {
				if (this.action == 11) {
					this.retreat();
				}
				this.countdown = -1;
			}
		}
		// Hits land only while the sprite shows animation 4 or 0. Hitting the hero snaps the hero
		// to the floor and makes the guard face the hero from then on. The first hit switches the
		// draw mode once.
		if ((this.sprite.animId == 4 || this.sprite.animId == 0) && this.action != 1) {
			for (int k = 0; k < 4; k++) {
				if (GameScreen.slotIds[k] != -1) {
					Fighter player = (Fighter) GameScreen.getEntityAt(GameScreen.slotIds[k]);
					if (this.hitsPlayer(player) && !player.isDead()) {
						player.startAttack(Fighter.attackFrames[player.role][2]);
						if (player != Fighter.player) {
							GameScreen.unlockBit(7);
							player.setAnimIndex(11);
						} else {
							int floor = findFloor(GameScreen.hero.x, GameScreen.hero.y, 6);
							GameScreen.hero.moveTo(GameScreen.hero.x << 8, floor << 8);
							this.flags |= 0x40000000;
							this.faceTarget();
						}
						if (!this.enraged) {
							this.enraged = true;
							this.sprite.drawMode = this.enraged ? 6 : 3;
						}
					}
				}
			}
		}
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			case 0:
				{
					this.moveFlags &= ~0x10;
					this.setBoundsFromFrame(this.sprite.animator, 3, 0);
					this.bounds[0] -= 5;
					this.bounds[2] += 10;
					this.countdown = -1;
					this.param = 0;
					this.enraged = false;
					this.action = 10;
					this.sprite.setAnimId(7);
					this.placeTiles(1, 3869, true);
					score overlay = this.addPart();
					overlay.setAnimId(1);
					overlay.setExtra(10);
					overlay.setPosition(this.x, this.y);
					overlay.addFlags(19);
					overlay.animator = this.sprite.animator;
					return;
				}
			case 1:
				if ((this.flags & 0x200000) != 0) {
					this.removeTiles(1, true);
					return;
				}
				break;
			case 10:
				this.setAnimIndex(9);
				if (this.countdown > 0 && --this.countdown == 0) {
					this.attack();
					return;
				}
				break;
			// Action 12 turns toward the target and falls into 11, which counts down the attack
			// before retreating.
			case 12:
				this.faceTarget();
				this.action = 11;
			case 11:
				this.countdown--;
				if (this.countdown == 0) {
					this.retreat();
				}
				break;
			default:
				break;
		}
	}
	
	public final boolean isAttacking() {
		if (this.sprite != null) {
			if (this.sprite.animId != 6 && this.sprite.animId != 3 || this.action == 1) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The guard is solid for 24 frames while attacking. The enraged state picks the animations.
	 */
	private void attack() {
		this.countdown = 24;
		this.moveFlags |= 0x10;
		this.playThen(this.enraged ? 4 : 0, this.enraged ? 6 : 3, 12);
		if (Actor.firstAttack && GameScreen.currentLevel == 2) {
			Actor.firstAttack = false;
			this.faceTarget();
			return;
		}
		GameScreen.playSound(3);
		this.faceTarget();
	}
	
	private void retreat() {
		// Converts extra 1 from milliseconds to frames, with at least one, as the pause before the
		// next attack.
		this.countdown = (this.getExtra(1) * 24 + 500) / 1000;
		if (this.countdown <= 0) {
			this.countdown = 1;
		}
		this.moveFlags &= ~0x10;
		this.playThen(this.enraged ? 5 : 2, 7, 10);
	}
	
	/**
	 * Once flag 0x40000000 is set, the guard always uses index 15.
	 */
	private void faceTarget() {
		if ((this.flags & 0x40000000) == 0 && this.x < GameScreen.hero.x) {
			this.setAnimIndex(13);
			return;
		}
		this.setAnimIndex(15);
	}
	
	/**
	 * The reach is wider in the sword stance (isBusy): 30 with the blade left of the player and 9
	 * with it right; otherwise 20 and 6. It only counts when the player's ground row equals the
	 * guard's snapped row.
	 */
	private boolean hitsPlayer(Fighter player) {
		int dx = this.x - player.x;
		int reach;
		if (player.isBusy()) {
			reach = dx <= 0 ? 30 : 9;
		} else {
			reach = dx > 0 ? 6 : 20;
		}
		if (Math.abs(dx) < reach && player.getFloorY() == snapY(this.y - 16)) {
			return true;
		}
		return false;
	}
	
	public static final void activateSwitch(int id) {
		Actor actor;
		if ((actor = GameScreen.getEntityById(id, true)) != null) {
			actor.pressButton();
		}
	}
	
	private void updateButton() {
		if (this.runCommonAction()) {
			return;
		}
		if (this.action != 0) {
			this.widenBounds();
		}
		if ((GameScreen.controlMode & 2) != 0 && (this.flags & 0x200000) != 0) {
			this.removeTiles(1, false);
			this.placeTiles(1, 3864, false);
			GameScreen.controlMode &= ~1;
		}
		switch (this.action) {
			case 0:
				{
					// Types 8 and 12 are script buttons whose extra 0 is a dialog id. The others
					// drive linkCount linked lifts named by extras 1 to 3. Flag 0x10 starts a lift
					// button pressed (param 1), and with extra 0 at 0 it raises its lifts at once.
					this.countdown = -1;
					if ((this.flags & 0x10) != 0 && this.typeId != 8 && this.typeId != 12) {
						this.param = 1;
						if (this.getExtra(0) == 0) {
							this.pressButton();
						}
						this.action = 10;
					} else {
						this.param = (this.flags & 0x10) != 0 && (this.typeId == 8 || this.typeId == 12) ? 1 : 0;
						this.sprite.setAnimId(2);
						this.action = 11;
					}
					this.shiftBounds(8, 0);
					this.placeTiles(1, 3864, false);
					if (this.param == 0) {
						score light = this.addPart();
						light.setAnimId(0);
						light.setExtra(10);
						light.setPosition(this.x, this.y);
						light.addFlags(19);
						light.animator = GameScreen.getSpriteByPacked(4);
						short style = this.typeId != 8 && this.typeId != 12 ? this.getExtra(0) : (short) 0;
						light.setLayer(style == 0 ? 0 : 1);
					}
					if ((this.typeId == 8 || this.typeId == 12) && this.param == 0) {
						int dialog = GameScreen.indexOfScript(this.getExtra(0));
						this.setExtra(0, dialog);
						GameScreen.refreshScriptOffsets(dialog);
					}
					this.attachRope();
					return;
				}
			case 1:
				if ((this.flags & 0x200000) != 0) {
					this.removeTiles(1, false);
					return;
				}
				break;
			// While pressed, the light part is hidden and the button waits for release.
			case 10:
				if (this.parts[1] != null) {
					this.parts[1].addFlags(16777216);
				}
				this.checkRelease();
				return;
			case 11:
				// After release, the light reappears once countdown runs out. A player standing on
				// the button or gripping it presses it again.
				if (this.param == 0) {
					this.countdown--;
					if (this.countdown <= 0) {
						this.parts[1].removeFlags(16777216);
					}
				}
				this.flags &= ~0x100;
				if (this.findPlayerOn() == null && !this.playerGrabbing(Fighter.player)) {
					break;
				}
				this.press();
				break;
			default:
				break;
		}
	}
	
	private void pressButton() {
		this.driveLinks(this.getExtra(0));
	}
	
	/**
	 * Types 5 and 9 link one lift, 6 and 10 two, 7 and 11 three.
	 */
	private int linkCount() {
		switch (this.typeId) {
			case 5:
			case 9:
				return 1;
			case 6:
			case 10:
				return 2;
			case 7:
			case 11:
				return 3;
			default:
				return 0;
		}
	}
	
	/**
	 * Mode 0 raises, 1 lowers, and 2 steps each lift, returning the last one's liftStep. A script
	 * button runs its script once (param 1) and refuses while the hero is dead or a script runs.
	 */
	private boolean driveLinks(int mode) {
		if (this.typeId != 8 && this.typeId != 12) {
			int count = this.linkCount();
			for (int k = 0; k < count; k++) {
				Actor linked = GameScreen.getEntityById(this.getExtra(1 + k), true);
				switch (mode) {
					case 0:
						linked.raise();
						linked.setPartnerLink(this, 0);
						break;
					case 1:
						linked.lower();
						linked.setPartnerLink(this, 1);
						break;
					case 2:
						{
							if (k == count - 1) {
								return linked.liftStep();
							}
							linked.liftStep();
							break;
						}
					default:
						break;
				}
			}
		} else {
			if (this.param != 0 || GameScreen.hero.isDead() || GameScreen.hasActiveScripts()) {
				return false;
			}
			this.param = 1;
			GameScreen.setEntityFlags(this, -1, 16);
			GameScreen.resetScriptTimer(mode, false);
			GameScreen.playSound(16);
		}
		return true;
	}
	
	/**
	 * Drives the links and plays the press animation. A button with flag 0x10 that is not a script
	 * button does not get flag 0x100.
	 */
	private void press() {
		this.pressButton();
		this.playThen(0, 3, 10);
		this.countdown = 48;
		GameScreen.createPage(this.onSoftGround() ? 4 : 3, this.x, this.y, 13, false);
		if (!((this.flags & 0x10) != 0 && this.typeId != 8 && this.typeId != 12)) {
			this.flags |= 0x100;
		}
	}
	
	private void notifyLinked() {
		if (this.action == 10) {
			this.countdown = 0;
		}
	}
	
	/**
	 * A held button releases once nobody is on it. With extra 0 at 0, it also waits until
	 * driveLinks(2) reports the last lift lowered or lowering.
	 */
	private void checkRelease() {
		if (this.findPlayerOn() == null && !this.playerGrabbing(Fighter.player) && !((this.flags & 0x10) != 0 && this.typeId != 8 && this.typeId != 12)) {
			if (this.getExtra(0) == 0) {
				if (!this.driveLinks(2)) {
					return;
				}
				this.release();
				return;
			}
			this.release();
		}
	}
	
	private void release() {
		this.playThen(1, 2, 11);
		this.countdown = 48;
	}
	
	/**
	 * Looks at the cell above the actor's bottom row at the right edge's column, against the 0x80
	 * set.
	 */
	private boolean hasRopeAbove() {
		int col = this.bounds[2] / 16;
		int row = (this.bounds[3] - 8) / 16;
		row--;
		if ((1 << GameScreen.getTileValue(col, row) & 0x80) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Clips the sprite to the rope's column: x from 0 to the column's left pixel, and y from 16
	 * over 268 rows.
	 */
	private boolean attachRope() {
		if (this.hasRopeAbove()) {
			int ropeX = this.bounds[2] / 16 * 16;
			this.sprite.updateFlags(64, 112);
			this.sprite.setBounds(0, 16, ropeX, 268);
			return true;
		}
		return false;
	}
	
	private boolean onSoftGround() {
		if ((1 << GameScreen.getTileValue(this.bounds[2] / 16, (this.bounds[3] - 8) / 16) & 0xa18) != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Any non-empty (not -1) cell right of the bottom row counts. blockedLeft tests the cell left
	 * of it.
	 */
	private boolean blockedRight() {
		if (GameScreen.getTileValue(this.bounds[2] / 16 + 1, (this.bounds[3] - 8) / 16) != -1) {
			return true;
		}
		return false;
	}
	
	private boolean blockedLeft() {
		if (GameScreen.getTileValue(this.bounds[0] / 16 - 1, (this.bounds[3] - 8) / 16) != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs only during a grid change. It first undoes the last widening, so each open side grows
	 * by 8 pixels at most.
	 */
	private void widenBounds() {
		if ((GameScreen.controlMode & 3) != 0) {
			this.restoreBounds();
			if (!this.blockedLeft()) {
				this.bounds[0] -= 8;
				this.pushFlags |= 1;
			}
			if (!this.blockedRight()) {
				this.bounds[2] += 8;
				this.pushFlags |= 2;
			}
		}
	}
	
	private void restoreBounds() {
		if ((this.pushFlags & 1) != 0) {
			this.bounds[0] += 8;
		}
		if ((this.pushFlags & 2) != 0) {
			this.bounds[2] -= 8;
		}
		this.pushFlags = 0;
	}
	
	private void unlockLinks() {
		short mode = this.getExtra(0);
		// With extra 0 at 1, only this button gets flag 16. Otherwise each linked lift does too.
		// Script buttons are left alone.
		if (this.typeId != 8 && this.typeId != 12) {
			if (mode == 1) {
				GameScreen.setEntityFlags(this, -1, 16);
				return;
			}
			GameScreen.setEntityFlags(this, -1, 16);
			int count = this.linkCount();
			for (int k = 0; k < count; k++) {
				GameScreen.setEntityFlags((Actor) null, this.getExtra(1 + k), 16);
			}
		}
	}
	
	public final void updateCarryable() {
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			case 0:
				this.action = 22;
				return;
			case 22:
				{
					Fighter player;
					// The hero is not offered the item while a script runs, while busy, or in
					// action 30 or 4. An offered player gets signal 4, and focusActor records the
					// item until nobody stands on it.
					if ((player = this.findPlayerOn()) == GameScreen.hero && (GameScreen.hasActiveScripts() || player.isBusy() || player.action == 30 || player.action == 4)) {
						player = null;
					}
					if (player != null && !player.isDead()) {
						player.signal(4);
						if (player == GameScreen.hero) {
							GameScreen.setPendingAction(8192);
						} else {
							GameScreen.setPendingAction(-1);
						}
						Actor.focusActor = this;
						return;
					}
					if (Actor.focusActor != null && Actor.focusActor == this) {
						Actor.focusActor = null;
						GameScreen.setPendingAction(-1);
					}
					break;
				}
			case 23:
				this.followHolder(this.partner, Fighter.collisionBoxes);
				return;
			default:
				break;
		}
	}
	
	/**
	 * Reads the carry point for the holder's frame as two shorts at frame * 2. It mirrors x when
	 * the holder faces -1 and hides the item while the holder is not in animation 16. Flag 0x1000
	 * is set once the holder leaves actions 22 and 23.
	 */
	public final void followHolder(Actor holder, short[] offsets) {
		Fighter player;
		if ((player = (Fighter) holder).action != 23 && player.action != 22) {
			this.flags |= 0x1000;
			return;
		}
		int base = player.sprite.frame << 1;
		int ox = offsets[base + 0];
		short oy = offsets[base + 1];
		// 127,127 marks a frame without a carry point
		boolean hidden = ox == 127 && oy == 127;
		if (player.sprite.animId != 16) {
			hidden = true;
		}
		if (player.facing == -1) {
			ox = -ox;
		}
		if (hidden) {
			this.sprite.addFlags(16777216);
			return;
		}
		this.moveTo(ox + player.x << 8, oy + player.y << 8);
		this.setFlipped(player.facing == -1);
		this.sprite.removeFlags(16777216);
	}
	
	/**
	 * Switches to the carried animation, copies the holder's clip when its sprite has flag 64, and
	 * places the item at once through updateCarryable.
	 */
	public final void pickUp(Actor holder) {
		this.partner = holder;
		this.sprite.setAnimId(this.sprite.animId + 1);
		this.setAnimIndex(13);
		if (holder.sprite.hasFlag(64)) {
			this.sprite.updateFlags(64, 112);
			short[] clip = holder.sprite.savedClip;
			this.sprite.setBounds(clip[0], clip[1], clip[2], clip[3]);
		}
		this.action = 23;
		if (holder == GameScreen.hero) {
			GameScreen.setPendingAction(-1);
		}
		this.updateCarryable();
	}
	
	/**
	 * how 0 applies the item's effect. Any other value just removes it. Either way it ends in
	 * action 3 and clears focusActor.
	 */
	public final boolean consume(int how) {
		boolean result = false;
		if (how == 0) {
			result = this.applyItem();
		}
		this.action = 3;
		GameScreen.setEntityFlags(this, -1, 32);
		Actor.focusActor = null;
		return result;
	}
	
	/**
	 * Returns true only for type 30, which damages the hero and plays no sound. Types 38 and 50
	 * also start their dialog from extra 0 when it is not negative and no script is active.
	 */
	private boolean applyItem() {
		int sound = 14;
		switch (this.typeId) {
			case 28:
				GameScreen.setStat(1, GameScreen.getStat(1) + 1);
				GameScreen.flags |= 1;
				break;
			case 29:
				{
					int count = GameScreen.getStat(2) + 1;
					GameScreen.setStat(2, count);
					GameScreen.setStat(1, count);
					GameScreen.stats[2]++;
					GameScreen.flags |= 1;
					// Unlocks bit 8 when stats[2], minus this level's stars plus the total from
					// GameScreen.sumLevelStars(14, ...), equals 8.
					if (GameScreen.stats[2] - GameScreen.getLevelStars(GameScreen.currentLevel, GameScreen.gameMode2) + GameScreen.sumLevelStars(14, GameScreen.gameMode2) == 8) {
						GameScreen.unlockBit(8);
					}
					break;
				}
			case 30:
				GameScreen.hero.applyDamage(1, 3);
				if (!GameScreen.hero.isDead()) {
					GameScreen.hero.setAction(7);
				}
				return true;
			case 31:
				if (GameScreen.getStat(5) == 1) {
					GameScreen.unlockBit(6);
				}
				GameScreen.setStat(5, GameScreen.getStat(5) == 0 ? 1 : 0);
				break;
			case 32:
				GameScreen.unlockBit(4);
				GameScreen.setStat(4, 1200);
				break;
			case 38:
				{
					sound = 16;
					this.sprite.addFlags(16777216);
					GameScreen.setStat(0, 1);
					GameScreen.hero.takeSignal(65536);
					GameScreen.setPendingAction(-1);
					short dialog;
					if ((dialog = this.getExtra(0)) < 0) {
						break;
					}
					int resolved = GameScreen.indexOfScript(dialog);
					if (GameScreen.hasActiveScripts()) {
						break;
					}
					GameScreen.resetScriptTimer(resolved, false);
					break;
				}
			case 50:
				{
					sound = 16;
					this.sprite.addFlags(16777216);
					GameScreen.setStat(7, 1);
					short dialog;
					if ((dialog = this.getExtra(0)) < 0) {
						break;
					}
					int resolved = GameScreen.indexOfScript(dialog);
					if (GameScreen.hasActiveScripts()) {
						break;
					}
					GameScreen.resetScriptTimer(resolved, false);
					break;
				}
			default:
				break;
		}
		GameScreen.playSound(sound);
		return false;
	}
	
	private void updateBlock() {
		if (this.runCommonAction()) {
			return;
		}
		switch (this.action) {
			// A visible block makes its cells solid with tile 1. Action 1 removes them.
			case 0:
				if ((this.flags & 4) != 0) {
					this.placeTiles(2, 3864, true);
				}
				this.action = 4;
				return;
			case 1:
				if ((this.flags & 0x200000) != 0) {
					this.removeTiles(2, true);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Reads the shared moveState, so it reflects whichever actor moved last and must be called
	 * right after this actor's applyMotion.
	 */
	public final boolean isFalling() {
		if ((Actor.moveState & 8) == 0) {
			return true;
		}
		return false;
	}
	
	public final short[] getDrawBounds() {
		if (this.drawBounds == null) {
			return this.bounds;
		}
		return this.drawBounds;
	}
	
	/**
	 * Keeps the bottom edge and centre. The width changes by twice half the difference, so an odd
	 * target loses a pixel: from 0, a width of 17 becomes 16.
	 */
	protected final void setSize(int w, int h) {
		int dw = w - this.width();
		int dh = h - this.height();
		this.bounds[0] -= (short) (dw >> 1);
		this.bounds[1] -= (short) dh;
		this.bounds[2] += (short) (dw >> 1);
	}
	
	private void shiftBounds(int dx, int dy) {
		this.bounds[0] += (short) dx;
		this.bounds[1] += (short) dy;
		this.bounds[2] += (short) dx;
		this.bounds[3] += (short) dy;
	}
	
	/**
	 * Offsets the measured frame by its origin. When the sprite is mirrored (drawFlags bit 1), x
	 * is reflected: a left of 5 with an origin of 10 and a width of 20 gives -(20 - 5) = -15.
	 */
	protected final void updateDrawBounds() {
		if (this.drawBounds == null) {
			this.drawBounds = new short[4];
		}
		score spr = this.sprite;
		GameScreen.measureFrame(spr.animator, spr.animId, spr.frame);
		int left = GameScreen.rectBuffer[0];
		int top = GameScreen.rectBuffer[1];
		int originX = spr.animator.offsetX(spr.animId, spr.frame);
		int originY = spr.animator.offsetY(spr.animId, spr.frame);
		int dx = left - originX;
		int dy = top - originY;
		if ((spr.drawFlags & 1) != 0) {
			dx = -(GameScreen.rectBuffer[2] + dx);
		}
		this.drawBounds[0] = (short) (dx + this.x);
		this.drawBounds[1] = (short) (dy + this.y);
		this.drawBounds[2] = (short) (this.drawBounds[0] + GameScreen.rectBuffer[2]);
		this.drawBounds[3] = (short) (this.drawBounds[1] + GameScreen.rectBuffer[3]);
	}
	
	private static boolean containsPoint(short[] rect, int px, int py) {
		if (rect[0] <= px && rect[2] >= px && rect[1] <= py && rect[3] >= py) {
			return true;
		}
		return false;
	}
	
	final int width() {
		return this.bounds[2] - this.bounds[0];
	}
	
	final int height() {
		return this.bounds[3] - this.bounds[1];
	}
	
	static final boolean isIdleAction(int act) {
		if (act != 3 && act != 4) {
			return false;
		}
		return true;
	}
	
	/**
	 * Parts from index 1 on (from 0 for lifts) hold LRU entries only while the actor itself has
	 * one. Each part's offsetX is its page and offsetY its entry, with -1 meaning none.
	 */
	final void syncPartHandles() {
		if (this.parts != null && this.parts.length > 1) {
			int k = this.kind == 5 ? 0 : 1;
			if (this.handle == -1) {
				for (; k < this.partCount; k++) {
					if (this.parts[k] != null && this.parts[k].offsetY != -1) {
						GameScreen.releaseLruEntry(this.parts[k].offsetX, 2, this.parts[k].offsetY);
					}
					this.parts[k].offsetY = -1;
				}
			} else if (this.handle != -1) {
				for (; k < this.partCount; k++) {
					if (this.parts[k] != null && this.parts[k].offsetY == -1) {
						this.parts[k].offsetY = GameScreen.addLruEntry(2, this.parts[k].extra, this.parts[k].offsetX);
					}
				}
			}
		}
	}
	
	public final void setFlipped(boolean flipped) {
		if (flipped) {
			this.sprite.drawFlags |= 1;
			return;
		}
		this.sprite.drawFlags &= ~1;
	}
	
	protected final void clearSignals() {
		this.signals = 0;
	}
	
	protected final void keepSticky() {
		this.signals &= 0x10000;
	}
	
	/**
	 * Returns whether any bit of mask was set and clears those bits.
	 */
	protected final boolean takeSignal(int mask) {
		boolean set = (this.signals & mask) != 0;
		this.signals &= ~mask;
		return set;
	}
	
	protected final boolean hasSignal(int mask) {
		if ((this.signals & mask) != 0) {
			return true;
		}
		return false;
	}
	
	protected final void signal(int mask) {
		this.signals |= mask;
	}
	
	/**
	 * Sizes the pool for count records. readPath then appends until it is full.
	 */
	static final void initPaths(int count) {
		Actor.pathPool = new short[count * 5];
		Actor.poolHead = 0;
	}
	
	static final void freePaths() {
		Actor.pathPool = null;
		Actor.poolHead = 0;
	}
	
	// reads five little-endian shorts
	static final int readPath(byte[] data, int offset, int length) {
		int base = Actor.poolHead * 5;
		for (int k = 0; k < 5; k++) {
			Actor.pathPool[base + k] = (short) ((data[offset + (k << 1)] & 0xff | (data[offset + (k << 1) + 1] & 0xff) << 8) & 0xffff);
		}
		return Actor.poolHead++;
	}
	
	static final void loadPath(int index) {
		int base = index * 5;
		for (int k = 1; k <= 4; k++) {
			Actor.pathOut[k - 1] = Actor.pathPool[base + k];
		}
	}
	
	/**
	 * Ids of 0 or less mean no path. Otherwise it does a linear search by field 0 and returns -1
	 * when nothing matches.
	 */
	static final int findPath(int id) {
		if (id <= 0) {
			return -1;
		}
		int end = Actor.poolHead * 5;
		int index = 0;
		int pos = 0;
		while (pos < end) {
			if (Actor.pathPool[pos] == id) {
				return index;
			}
			pos += 5;
			index++;
		}
		return -1;
	}
	
	/**
	 * Sizes the node pool for count records. readLink appends after it.
	 */
	static final void initLinks(int count) {
		Actor.linkPool = new short[count * 6];
		Actor.poolFree = 0;
	}
	
	static final void freeLinks() {
		Actor.linkPool = null;
		Actor.poolFree = 0;
	}
	
	// reads six little-endian shorts
	static final int readLink(byte[] data, int offset, int length) {
		int base = Actor.poolFree * 6;
		for (int k = 0; k < 6; k++) {
			Actor.linkPool[base + k] = (short) ((data[offset + (k << 1)] & 0xff | (data[offset + (k << 1) + 1] & 0xff) << 8) & 0xffff);
		}
		return Actor.poolFree++;
	}
	
	private static void loadLink(int index) {
		int base = index * 6;
		for (int k = 0; k < 6; k++) {
			Actor.linkRec[k] = Actor.linkPool[base + k];
		}
	}
	
	/**
	 * Linear search by node id. Ids of 0 or less, or no match, give -1.
	 */
	private static int findLink(int id) {
		if (id <= 0) {
			return -1;
		}
		int end = Actor.poolFree * 6;
		int index = 0;
		int pos = 0;
		while (pos < end) {
			if (Actor.linkPool[pos] == id) {
				return index;
			}
			pos += 6;
			index++;
		}
		return -1;
	}
	
	// turns the stored ids of the next nodes into indices
	public static final void resolveLinks() {
		// Runs once, after all nodes are read and before any route starts. An id with no node
		// becomes -1, which goToNode treats as the end of the route.
		int end = Actor.poolFree * 6;
		for (int pos = 3; pos < end; pos += 6) {
			Actor.linkPool[pos] = (short) findLink(Actor.linkPool[pos]);
		}
	}
	
	/**
	 * Reads field 3 from linkRec, so loadLink must have filled it with index's record first.
	 */
	private static int nextLink(int index) {
		return Actor.linkRec[3];
	}
	
	/**
	 * Stores the route settings and heads for node. A negative node ends the route at once.
	 */
	final void startRoute(int node, int accel, int maxSpeed, int moveAnim, int waitAnim, int endAnim, int endAction) {
		if (this.linkData == null) {
			this.linkData = new short[6];
		}
		this.linkData[0] = (short) accel;
		this.linkData[1] = (short) maxSpeed;
		this.linkData[2] = (short) moveAnim;
		this.linkData[3] = (short) waitAnim;
		this.linkData[4] = (short) endAnim;
		this.linkData[5] = (short) endAction;
		this.goToNode(node);
	}
	
	final void endRoute() {
		short endAnim = this.linkData[4];
		short endAction = this.linkData[5];
		this.sprite.setAnimId(endAnim);
		this.action = endAction;
		this.linkData = null;
	}
	
	/**
	 * Wait mode 1 holds at the node in action 9. 500 ms gives (12000 + 500) / 1000 = 12 frames
	 * before runCommonAction moves on. Other modes continue straight away.
	 */
	final void arriveAt(int node) {
		loadLink(node);
		int mode = Actor.linkRec[4];
		int waitMs = Actor.linkRec[5];
		switch (mode) {
			case 1:
				{
					this.sprite.setAnimId(this.linkData[3]);
					this.countdown = (waitMs * 24 + 500) / 1000;
					this.action = 9;
					return;
				}
			default:
				this.goToNode(nextLink(node));
				return;
		}
	}
	
	final void goToNode(int node) {
		if (node >= 0) {
			this.targetIdx = node;
			this.sprite.setAnimId(this.linkData[2]);
			this.headTo(this.targetIdx, this.linkData[0], this.linkData[1]);
			this.action = 8;
			return;
		}
		this.endRoute();
	}
	
	final void jumpToNode(int node) {
		loadLink(node);
		this.moveTo(Actor.linkRec[1] << 8, Actor.linkRec[2] << 8);
	}
	
	/**
	 * Faces the sprite right (drawFlags bit 1) when the node lies to the right, and keeps the
	 * current facing when it is straight above or below.
	 */
	final void headTo(int node, int accel, int maxSpeed) {
		loadLink(node);
		int tx = Actor.linkRec[1];
		int ty = Actor.linkRec[2];
		if (Actor.linkRec[1] != this.x) {
			if (Actor.linkRec[1] >= this.x) {
				this.sprite.drawFlags |= 1;
			} else {
				this.sprite.drawFlags &= ~1;
			}
		}
		this.aimAt(tx, ty, accel, maxSpeed);
	}
	
	/**
	 * Tests against the node's position scaled to fixed point, so steerTo can snap velocity onto
	 * it.
	 */
	private boolean reachedNode(int node) {
		loadLink(node);
		return this.steerTo(Actor.linkRec[1] << 8, Actor.linkRec[2] << 8);
	}
}
