/*
 * Runs the player actor as a two-level state machine. subState, which this class changes only
 * through setState2, picks the handler that updateState calls each frame. The handler writes
 * nextState, and update passes it to setState once the handler returns. After the handler, update
 * resolves terrain probes and obstacle pushes chosen by the bits of flags2, moves by velocity,
 * aims the camera and clears the per-frame sprite references. Shared player data lives in static
 * fields, and numbered props written with setProp carry values from a substate's setup in
 * setState2 to its handler.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite extends Actor2 {
    /**
     * Six boxes of four values, one for each findTarget2 index 0 to 5, copied from offset i << 2
     * into Actor2.boxB; index 2, for example, copies -24, -64, 24, -16. The player's box, shifted
     * to the target's anchor, must overlap the index's box for that move to be found.
     */
    static final short[] hitOffsets = {-32, -1, 32, 0, -68, -1, 68, 0, -24, -64, 24, -16, -8, -48, 8, 0, -28, -40, 28, 0,
        -40, 4, 40, 40};
    /**
     * Two boxes, for indexes 0 and 1 only, the only indexes for which findTarget2 reads this
     * table; a player box that also overlaps one of them gets the candidate bounced instead of
     * returned.
     */
    static final short[] pushOffsets = {-12, -1, 12, 1, -16, -1, 16, 1};
    static int timeLimit;
    /**
     * Per-substate bit set read by update after the handler runs: 1 and 2 zero horizontal movement
     * when Actor2.blockedAhead or blockedBehind is reported, 4 runs the spike, support and ceiling
     * checks, 8 runs the obstacle push and 0x10 moves without moveBy. setState2 resets it to 8, so
     * bits ORed in by a handler stay until the next substate change.
     */
    static int flags2;
    /**
     * Set when substate 1 is entered outside alt mode; while set, queueAction defers actions
     * through substate 13 and setState2 case 3 goes straight to state 56.
     */
    static boolean autoWalk;
    /**
     * ownerIndex of the actor last attached to in substate 25, or -1; findNearestTarget skips that
     * actor while retreatFlag is set and resets this to -1 otherwise.
     */
    static int lastTarget;
    /**
     * Actor that panCamera, chooseAnimation, substate 29 and updateTargetLine work toward;
     * setState2 drops it when substate 29 is left.
     */
    static Actor2 pendingSprite;
    /**
     * Intermediate point of panCamera in position units: tryAttack sets -1, which hides
     * updateTargetLine's line and, like 0, makes panCamera start again from the player; positive
     * values are a point still stepping toward pendingSprite.
     */
    static int lockX;
    static int lockY;
    /**
     * leftTarget, rightTarget and hitTarget are set to null at the end of every update, so a
     * non-null value seen by a handler was written after that point.
     */
    static Actor2 leftTarget;
    static Actor2 rightTarget;
    static Actor2 hitTarget;
    /**
     * Target of the move in progress; checkTargets overwrites it on every call, with null when
     * nothing qualifies.
     */
    static Actor2 currentTarget;
    /**
     * Helper actor created by reset; checkTargets, the mash states and the prompt states place it
     * 0x2000 units (32 pixels) above the player or a target and toggle its 0x40000100 flag.
     */
    static Actor2 effectSprite;
    /**
     * While non-null, checkEvents and stateThrow switch to substate 25 to attach to it; update
     * clears it at the end of every frame.
     */
    static Actor2 pendingTarget;
    /**
     * Written only by setMode, which also sets type to 0 or 8; most key handling has a separate
     * branch for each value.
     */
    static boolean inAltMode;
    static int keyWait;
    static int unusedCounter;
    /**
     * Default camera hint, 0x60d unless a setState2 case writes another; updateCamera takes its
     * low two bytes wherever pendingFlags leaves them zero.
     */
    static int hintFlags;
    /**
     * Cleared at the start of each setState2 and set again by the cases that need it; it widens
     * findNearestTarget's box, lets checkEvents end substates on any support, and makes
     * applyDamage pick state 36.
     */
    static boolean retreatFlag;
    /**
     * Frames during which applyDamage refuses damage from other actors; update counts it down. The
     * check is skipped in substate 12 and for type 28 sources.
     */
    static int waitFrames;
    /**
     * Count of 16384 presses in a mash window (substate 36, states 70 and 79); three or more picks
     * the first branch of each outcome check.
     */
    static int missCount;
    /**
     * subState before the last setState2; checkEvents compares it with counter so a substate just
     * left is not re-entered within its first frames.
     */
    static int prevState;
    /**
     * One-shot camera override ORed in by handlers and zeroed at the end of updateCamera.
     */
    static int pendingFlags;
    /**
     * -1 when no window is open; startCooldown sets 6, and a 16384 press while update counts it
     * down sets the 0x40800000 flag that lets handlers chain the state stored in prop 8200.
     */
    static int cooldown;
    /**
     * Set in setState2 case 25 when pendingTarget's prop 16395 is 1; state 51 then triggers at
     * counter 1 without waiting for keys.
     */
    static boolean isGrabbing;
    /**
     * Per-frame neighbour references, nulled at the end of update like the target fields;
     * frontSprite or backSprite being non-null is what stateIdle and stateWalk call side.
     */
    static Actor2 nearSprite;
    static Actor2 frontSprite;
    static Actor2 backSprite;
    static Actor2 overlapSprite;
    /**
     * Held actor; update's obstacle push skips it in state 19 under the conditions listed there,
     * and substates 4 and 39 follow it.
     */
    static Actor2 heldSprite;

    /**
     * Restores the player: health 60, a new effectSprite, cleared shared references, then the
     * superclass reset. Type 19 stops there; otherwise setMode picks alt mode for type 8 and
     * rewrites any other type to 0, substate 0 is entered, and setState applies its nextState at
     * once.
     */
    final void reset() {
        health = 60;
        timeLimit = 60;
        lastTarget = -1;
        // -1 marks no open combo window and no excluded attach target.
        cooldown = -1;
        effectSprite = spawnRelative(9, 6, false, 0, 0);
        pendingSprite = null;
        pendingTarget = null;
        overlapSprite = null;
        frontSprite = null;
        backSprite = null;
        pendingFlags = 0;
        super.reset();
        if (type == 19) return;
        setMode(type == 8);
        resetIdle();
        autoWalk = false;
        setState2(0);
        // setState2 only writes nextState; setState makes it current before the first update, and
        // updateCamera then aims at the new position.
        setState(nextState);
        updateCamera();
    }

    /**
     * Per-frame dispatch on subState. counter is incremented first, so it reads 1 on the first
     * frame after setState2 zeroes it. Each case calls a handler or writes nextState or a new
     * substate; update applies nextState afterwards whether the case returns or breaks.
     */
    final void updateState() {
        counter++;
        switch (subState) {
            case 0:
                stateIdle();
                return;
            case 1:
                stateWalk();
                return;
            case 2:
                stateCharge();
                return;
            case 3:
                stateHit();
                return;
            case 4:
                // States 12 and 13 poll in priority order: a combo press (0x40800000) enters
                // substate 8; key group 97, which is keys 1, 32 and 64, returns to substate 0
                // unless blockedBelow is reported; key 2 with directionKey(true) picks state 19;
                // directionKey(false) calls bounce; 16384 enters substate 15 under the same
                // blockedBelow test.
                if (state == 12 || state == 13) {
                    if (hasFlag(0x40800000)) {
                        setState2(8);
                        return;
                    }
                    flags2 |= 4;
                    if (Game.isKeyDown(97)) {
                        Game.updateFocusActor(0);
                        if (!Actor2.blockedBelow)
                            setState2(0);
                        return;
                    }
                    if (Game.isKeyDown(2 | directionKey(true))) {
                        nextState = 19;
                        flags2 |= 5;
                        return;
                    }
                    if (Game.isKeyDown(directionKey(false))) {
                        bounce();
                        return;
                    }
                    if (Game.isKeyDown(16384)) {
                        Game.updateFocusActor(0);
                        if (!Actor2.blockedBelow)
                            setState2(15);
                        return;
                    }
                } else
                if (state == 19) {
                    // When state 19 reaches flag 0x48000000, a heldSprite is aligned with,
                    // substate 15 starts and the held actor's busy flag is released; without one
                    // the state returns to 12 or 13 by autoWalk.
                    flags2 |= 5;
                    if (hasFlag(0x48000000))
                        if (heldSprite != null) {
                            alignTo(heldSprite);
                            setState2(15);
                            heldSprite.busy = false;
                        } else {
                            nextState = autoWalk ? 13 : 12;
                        }
                }
                break;

            case 5:
                // checkEvents runs first so any substate it starts replaces the state 15 and state
                // 71 checks.
                if (checkEvents())
                    return;
                if (state == 15) {
                    if (inAltMode && Game.isKeyDown(16384) && tryAttack(null))
                        return;
                } else
                if (state == 71 && hasFlag(0x48000000)) {
                    clearFlag(0x42000000);
                    nextState = 14;
                    return;
                }
                break;

            case 6:
                stateLanding();
                return;

            case 7: {
                // State 17: posX and posY are saved before the probe and put back when it reports
                // a block ahead or below, and the move ends in state 18 with 0x40008000, the flag
                // tryJumpOver reads.
                if (state == 17) {
                    int x0 = posX;
                    int y0 = posY;
                    Game.updateFocusActor(0);
                    if (Actor2.blockedAhead || Actor2.blockedBelow) {
                        posX = x0;
                        posY = y0;
                        nextState = 18;
                        setFlag(0x40008000);
                        return;
                    }
                    // trySwing(-1) hits an overlapping left or right target for
                    // Game.randomRange(2, 9) damage; an obstacle from findObstacle(16), or -16
                    // when flag 0x80000001 is set, is pushed out with collisionSide.
                    trySwing(-1);
                    Actor2 s = findObstacle(!hasFlag(0x80000001) ? 16 : -16);
                    if (s != null)
                        s.posX = s.collisionSide(this);
                    if (hasFlag(0x48000000)) {
                        setState2(0);
                        moveTo(nextState, (short)8214, (short)-1);
                        return;
                    }
                }
                else
                if (state == 18 && hasFlag(0x48000000)) {
                    // Substate 6 runs stateLanding, which decides through tryJumpOver.
                    setState2(6);
                    return;
                }
                break;
            }

            case 8:
                updateSelection();
                return;

            case 9: {
                // At flag 0x48000000 the player calls bounce and shifts by half the difference of
                // props 8214 and 8215 in pixels: with 10 and 4, dx is 3 and posX drops by 3 << 8 =
                // 768. setState2(3) finds 0x40001000 set and takes its retreat branch, then
                // nextState becomes 10 if 0x40000100 was set, else 7.
                if (hasFlag(0x48000000)) {
                    bounce();
                    int dx = (getProp((short)8214) - getProp(((short)8215))) / 2;
                    posX += (-dx << 8);
                    setFlag(0x40000400);
                    setFlag(0x40001000);
                    setState2(3);
                    clearFlag(0x41000000);
                    if (hasFlag(0x40000100)) {
                        clearFlag(0x40000100);
                        nextState = 10;
                        return;
                    }
                    nextState = 7;
                    return;
                }
                break;
            }

            case 10:
                stateHold();
                return;

            case 11:
                stateThrow();
                return;

            case 12:
                stateStand();
                return;

            case 13:
                // Mask 34 (bits 1 and 5) tries findTarget2 indexes 1 then 5 in alt mode, mask 1
                // only index 0. At flag 0x48000000 the action queueAction stored in prop 8192 is
                // started.
                if (checkTargets(inAltMode ? 34 : 1))
                    return;
                if (hasFlag(0x48000000)) {
                    autoWalk = false;
                    setState2(getProp((short)8192));
                    return;
                }
                break;

            case 14:
                // waitFrames is pinned to 5 every frame here, so damage from others is refused;
                // state 32 flips inAltMode through setMode and continues into 33, any other state
                // returns to substate 0.
                waitFrames = 5;
                if (hasFlag(0x48000000)) {
                    if (state == 32) {
                        setMode(!inAltMode);
                        nextState = 33;
                        return;
                    }
                    setState2(0);
                    waitFrames = 0;
                    setFlag(0x80000040);
                    return;
                }
                break;

            case 15:
                stateFight();
                return;

            case 16:
                stateSwing();
                return;

            case 17:
                stateCatch();
                return;

            case 18:
                stateDash();
                return;

            case 19:
                stateCarry();
                return;

            case 20:
                flags2 |= 6;
                if (!Game.isKeyHeld(directionKey(false))) {
                    setState2(1);
                    return;
                }
                break;

            case 21:
                stateIdle();
                if (hasFlag(0x48000000))
                    setState2(0);
                break;

            case 23:
                panCamera(false);
                return;

            case 24:
                // Prop 8198 is the frame count panCamera computed. An event on the way cancels and
                // drops pendingSprite; otherwise, once counter passes the count, pendingSprite
                // becomes pendingTarget and substate 25 attaches to it.
                if (checkEvents()) {
                    setFlag(0x42000000);
                    pendingSprite = null;
                    return;
                }
                if (counter > getProp((short)8198)) {
                    pendingTarget = pendingSprite;
                    pendingSprite = null;
                    setState2(25);
                    return;
                }
                break;

            case 25:
                stateLookAround();
                return;

            case 26:
                stateAim();
                return;

            case 27:
                // A pendingTarget switches to substate 25; otherwise a block ahead starts substate
                // 5 with posY raised by 0x2000, 32 pixels.
                if (pendingTarget != null) {
                    setState2(25);
                } else {
                    Game.updateFocusActor(0);
                    if (Actor2.blockedAhead) {
                        setState2(5);
                        posY += 0x2000;
                    }
                }
                // Every fifth frame, while Game.levelIndex is below 2, a type 40 actor is spawned
                // at the player.
                if (counter % 5 == 0 && Game.levelIndex < 2)
                    spawnRelative(40, 1, hasFlag(0x80000001), 0, 0);
                break;

            case 29:
                // tryGrab sets pendingSprite before entering substate 29, and setState2 clears it
                // when the substate is left; the substate ends when that actor reaches state 43 or
                // 41.
                if (pendingSprite.state == 43 || pendingSprite.state == 41) {
                    pendingSprite = null;
                    setState2(0);
                    return;
                }
                break;

            case 30:
                if (hasFlag(0x48000000)) {
                    setState2(1);
                    return;
                }
                break;

            case 31:
                // At flag 0x48000000 both target references are dropped. Before that, normal mode
                // keeps the player at snapLeft of the target (camera free except at frame 13
                // against type 1), while alt mode makes the target pendingSprite from frame 8 on.
                if (hasFlag(0x48000000)) {
                    setState2(1);
                    currentTarget = null;
                    pendingSprite = null;
                } else
                if (!inAltMode) {
                    posX = snapLeft(currentTarget);
                    if (currentTarget.type == 1)
                        Game.cameraFree = frame != 13;
                } else
                if (frame >= 8)
                    pendingSprite = currentTarget;
                break;

            case 32:
                // In state 5 the player closes in; within distance 8 a type 3 target starts
                // substate 26 at state 74 with the target's prop 8196 set to 3, and any other
                // snaps the player to it for state 59 with flags2 bit 8 cleared so the obstacle
                // push does not separate them.
                if (state == 5) {
                    if (distanceTo(currentTarget) <= 8) {
                        if (currentTarget.type == 3) {
                            setState2(26);
                            nextState = 74;
                            currentTarget.setProp((short)8196, 3);
                            currentTarget.enterState(12);
                        } else {
                            posX = snapLeft(currentTarget);
                            nextState = 59;
                            flags2 &= ~8;
                        }
                    }
                } else
                if (hasFlag(0x48000000)) {
                    setState2(1);
                    // Precedence gives ((8214 + 8215) << 8) / 2: with props 10 and 6 the player
                    // moves 2048 units, 8 pixels.
                    posX += (getProp((short)8214) + getProp(((short)8215)) << 8) / 2;
                } else
                if (frame == 5) {
                    spawnRelative(14, 14, hasFlag(0x80000001), 0, 0);
                    Game.playSound(12);
                    currentTarget.subState = 10;
                    currentTarget = null;
                }
                break;

            case 33: {
                // Props 8203 and 8204 are the x bounds and 8206 the y that checkEvents stored from
                // the overlap actor's rectangle, all in pixels; x is clamped and y pinned every
                // frame.
                int lowerBound = getProp((short)8203) << 8;
                int upperBound = getProp((short)8204) << 8;
                if (posX < lowerBound) posX = lowerBound;
                else
                if (posX > upperBound) posX = upperBound;
                posY = getProp((short)8206) << 8;
                flags2 |= 1;
                // In alt mode a 16384 press with a line-clear target leaves at once: tryAttack
                // enters substate 23 and panCamera(true) skips the stepping phase.
                if (inAltMode && Game.isKeyDown(16384) && tryAttack(null)) {
                    moveTo(nextState, (short)-1, (short)8221);
                    posY -= 0x800;
                    panCamera(true);
                    return;
                }
                // State 111 reads keys: directionKey(true) gives 112, directionKey(false) calls
                // bounce, 16384 gives 107, key 2 or a missing overlapSprite leaves into substate
                // 5, and key 1 gives 123; 107 and 123 return to 111 at flag 0x48000000.
                if (state == 111) {
                    if (Game.isKeyDown(directionKey(true)) || Game.isKeyHeld(directionKey(true)))
                        nextState = 112;
                    else
                    if (Game.isKeyDown(directionKey(false)))
                        bounce();
                    else
                    if (Game.isKeyDown(16384))
                        nextState = 107;
                    else
                    if (Game.isKeyDown(2) || overlapSprite == null) {
                        setState2(5);
                        setState(nextState);
                        // Precedence gives (8 - prop 8221) << 8, so posY moves by 8 pixels less
                        // prop 8221.
                        posY += 8 - getProp((short)8221) << 8;
                        startSearch();
                    } else
                    if (Game.isKeyDown(1))
                        nextState = 123;
                } else
                if (state == 112) {
                    // startSearch matters only for its effect: with no overlapSprite it starts
                    // substate 5.
                    startSearch();
                    if (!Game.isKeyHeld(directionKey(true)))
                        nextState = 111;
                    if (counter % 5 == 0 && Game.levelIndex < 2)
                        spawnRelative(40, 1, hasFlag(0x80000001), 0, 0);
                } else
                if (state == 107) {
                    // trySwing(99) passes 99 damage to an overlapping target.
                    trySwing(99);
                    if (hasFlag(0x48000000))
                        nextState = 111;
                } else
                if (state == 123 && hasFlag(0x48000000))
                    nextState = 111;
                break;
            }

            case 34:
                // effectSprite follows the player 32 pixels above; the substate ends in substate 1
                // once currentTarget is gone or has no health.
                flags2 |= 6;
                effectSprite.clearFlag(0x40000100);
                effectSprite.posY = posY - 0x2000;
                effectSprite.posX = posX;
                effectSprite.setState(2);
                if (currentTarget == null || currentTarget.health <= 0) {
                    setState2(1);
                    return;
                }
                if (state == 116) {
                    posX = snapRight(currentTarget);
                    if (hasFlag(0x48000000)) {
                        bounce();
                        posX += (getProp((short)8214) + getProp(((short)8215)) << 8) / 2;
                        setState2(1);
                        currentTarget = null;
                    }
                } else
                if (state == 120) {
                    // In state 120 the player stays at snapLeft of the target; a block behind
                    // moves the target instead. sideKey(true) or key 1 sets the target to state 36
                    // and the player to 116 with flags2 cleared for the rest of the move.
                    alignTo(currentTarget);
                    posX = snapLeft(currentTarget);
                    Game.updateFocusActor(0);
                    if (Actor2.blockedBehind)
                        currentTarget.posX = currentTarget.snapLeft(this);
                    if (Game.isKeyDown(sideKey(true) | 1)) {
                        Game.setBanner(66);
                        currentTarget.setState(36);
                        nextState = 116;
                        setFlag(0x44000000);
                        flags2 = 0;
                    } else
                        effectSprite.setFlag(0x40000100);
                }
                break;

            case 35:
                // A 0x40020000 flag left by state 51 becomes substate 3 with state 7; states 81
                // and 87 swing until flag 0x48000000 and return to 12, and a 16384 press starts
                // one of them by mode.
                if (hasFlag(0x40020000)) {
                    clearFlag(0x40020000);
                    setFlag(0x40001000);
                    setState2(3);
                    nextState = 7;
                    return;
                }
                if (state == 81 || state == 87) {
                    if (hasFlag(0x48000000)) {
                        nextState = 12;
                        return;
                    }
                    trySwing(-1);
                    return;
                }
                if (Game.isKeyDown(16384))
                    nextState = inAltMode ? 87 : 81;
                break;

            case 36: {
                // Mash window: the first frame places effectSprite, frames 2 to 20 count 16384
                // presses, and from frame 21 the type 52 actor from findNearest is set by the
                // outcome. Three or more presses give the player state 58; fewer give 122 with the
                // other actor in state 19, and when 122 reaches flag 0x48000000 the screen state
                // becomes 24.
                if (counter <= 1) {
                    missCount = 0;
                    effectSprite.setFlag(0x40000100);
                    effectSprite.posY = posY - 0x2000;
                    effectSprite.posX = posX;
                    effectSprite.setState(5);
                } else
                if (counter > 20) {
                    effectSprite.clearFlag(0x40000100);
                    Actor2 s = findNearest(52, 0, 0, 0, 0);
                    if (missCount >= 3) {
                        setState2(0);
                        s.setState(7);
                        s.counter = 0;
                        // setState2(38) leaves nextState untouched, so the 58 written after
                        // setState2(0) survives.
                        nextState = 58;
                        setState2(38);
                    } else {
                        nextState = 122;
                        setFlag(0x44000000);
                        s.setState(19);
                        s.setFlag(0x44000000);
                    }
                } else
                if (Game.isKeyDown(16384))
                    missCount++;
                if (state == 122 && hasFlag(0x48000000)) {
                    Game.playSound(3);
                    Game.setScreenState(24);
                    return;
                }
                break;
            }

            case 38:
                // State 131 clears flags2 and overrides the camera with 0x3000000; once posX is
                // more than 16 pixels left of Game.cameraX the screen state becomes 24.
                if (state == 131) {
                    pendingFlags |= 0x3000000;
                    flags2 = 0;
                    if (posX >> 8 < Game.cameraX - 16)
                        Game.setScreenState(24);
                } else
                if (state == 58 && hasFlag(0x48000000))
                    setState2(0);
                break;

            case 39:
                flags2 |= 6;
                // Substate 39 stays attached to heldSprite while it is in state 30, like state 120
                // of substate 34; key 2 enters substate 4.
                if (heldSprite == null || heldSprite.state != 30) {
                    if (heldSprite == null || heldSprite.state != 30) {
                        clearFlag(0x40800000);
                        setState2(0);
                    }
                    return;
                }
                alignTo(heldSprite);
                posX = snapLeft(heldSprite);
                Game.updateFocusActor(0);
                if (Actor2.blockedBehind)
                    heldSprite.posX = heldSprite.snapLeft(this);
                if (Game.isKeyDown(2))
                    setState2(4);
                break;

            case 40:
                // State 116 ends the same way as in substate 34; states 58 and 119 return to
                // substate 0 at flag 0x48000000.
                flags2 |= 2;
                if (state == 116) {
                    flags2 |= 4;
                    posX = snapRight(currentTarget);
                    if (hasFlag(0x48000000)) {
                        bounce();
                        posX += (getProp((short)8214) + getProp(((short)8215)) << 8) / 2;
                        setState2(1);
                        currentTarget = null;
                    }
                } else
                if ((state == 58 || state == 119) && hasFlag(0x48000000))
                    setState2(0);
                break;

        }
    }

    /**
     * Switches substate and runs its one-time setup. Common steps come first: unpause, drop
     * pendingSprite when leaving 29, save retreatFlag, record prevState, zero counter, reset
     * flags2 to 8 and hintFlags to 0x60d. Cases 0 and 1 can call back into this method; that stops
     * after one round, because case 1 clears autoWalk before it calls case 0.
     */
    final void setState2(int newState) {
        Game.setPaused(false);
        if (subState == 29)
            pendingSprite = null;
        // Only case 23 reads the saved value; every other case starts with retreatFlag false
        // unless it sets it.
        boolean savedRetreat = retreatFlag;
        retreatFlag = false;
        prevState = subState;
        subState = newState;
        counter = 0;
        flags2 = 8;
        setFlag(0x44000000);
        clearFlag(0x80000040);
        hintFlags = 0x60d;
        switch (newState) {
            case 0:
                Game.cameraFree = true;
                clearFlag(0x44000000);
                // With autoWalk set, substate 1 is entered in place of 0; in alt mode case 1
                // clears autoWalk and enters 0 again.
                if (autoWalk)
                    setState2(1);
                else
                    nextState = inAltMode ? 3 : 1;
                flags2 |= 6;
                return;

            case 1:
                if (inAltMode) {
                    autoWalk = false;
                    setState2(0);
                    return;
                }
                autoWalk = true;
                clearFlag(0x44000000);
                nextState = 2;
                flags2 |= 6;
                return;

            case 2:
                nextState = autoWalk ? 5 : 4;
                clearFlag(0x44000000);
                clearFlag(0x40010000);
                flags2 |= 5;
                return;

            case 3: {
                if (autoWalk) {
                    flags2 |= 2;
                    nextState = 56;
                    return;
                }
                // Start height in pixels; setState2 case 21 subtracts it from the height at
                // landing to size the damage.
                setProp((short)8194, posY >> 8);
                // A 0x40001000 flag set by the caller is consumed here, and the caller writes
                // nextState after this returns.
                if (hasFlag(0x40001000)) {
                    retreatFlag = true;
                    setFlag(0x41000000);
                    clearFlag(0x40001000);
                    return;
                }
                clearFlag(0x41000000);
                setFlag(0x40000400);
                int k;
                // scanForPartner picks the outcome: -1 or -3 give state 6, a value of 0 or more is
                // a partner's pixel x aligned to for state 138, and -2 means it already entered
                // substate 25, so nothing more is set.
                if ((k = scanForPartner()) != -1 && k != -3) {
                    if (k >= 0) {
                        // Precedence gives (k - prop 8214) << 8, placing the player prop 8214
                        // pixels before the partner's x.
                        posX = k - getProp((short)8214) << 8;
                        nextState = 138;
                        return;
                    }
                    break;
                }
                nextState = 6;
                return;
            }

            case 4:
                // Alt mode clears autoWalk; there a heldSprite for which isLeftOf holds starts
                // state 19 through startCarry, otherwise a combo window opens with 100 as the
                // follow-up.
                autoWalk = inAltMode ? false : autoWalk;
                nextState = autoWalk ? 13 : 12;
                if (inAltMode) {
                    if (heldSprite != null && isLeftOf(heldSprite)) {
                        nextState = 19;
                        startCarry();
                        return;
                    }
                    startCooldown(100);
                    return;
                }
                break;

            case 5:
                // 0x40000400 records whether velX was non-zero, which checkEvents requires before
                // substate 9; prop 8194 stores y plus prop 8223 in pixels for case 21.
                retreatFlag = true;
                flags2 = 0;
                nextState = 14;
                if (velX == 0)
                    clearFlag(0x40000400);
                else
                    setFlag(0x40000400);
                setProp((short)8194, (posY >> 8) + getProp((short)8223));
                return;

            case 6:
                retreatFlag = true;
                flags2 = 0;
                nextState = 16;
                return;

            case 7:
                waitFrames = 15;
                flags2 = 0;
                // Prop 8193 carries the state from the caller: 17 from tryJumpOver, 18 from the
                // ceiling checks; 18 also sets 0x40008000 for tryJumpOver.
                nextState = getProp((short)8193);
                setFlag(0x42000000);
                setState(nextState);
                if (nextState == 18) {
                    setFlag(0x40008000);
                    return;
                }
                break;

            case 8:
                nextState = getProp((short)8200);
                flags2 |= 1;
                clearFlag(0x40800000);
                return;

            case 10:
                // overlapSprite must be non-null here; the y of its rectangle's second value is
                // stored in prop 8203 and posY is raised to it if smaller.
                Game.readActorRect(overlapSprite.ownerIndex, Actor2.boxA);
                setProp((short)8203, Actor2.boxA[1]);
                if (posY < Actor2.boxA[1] << 8)
                    posY = Actor2.boxA[1] << 8;
                retreatFlag = true;
                flags2 = 0;
                moveTo(24, (short)-1, (short)8221);
                nextState = 24;
                hintFlags = 0x807;
                clearFlag(0x40000200);
                return;

            case 11:
                setProp((short)8194, posY >> 8);
                retreatFlag = true;
                nextState = 26;
                hintFlags |= 0x2000000;
                return;

            case 12:
                // State 28 or 29 by mode; stateStand leaves it when key 1 is released.
                nextState = inAltMode ? 29 : 28;
                clearFlag(0x44000000);
                clearFlag(0x40080000);
                waitFrames = 15;
                return;

            case 13:
                nextState = 31;
                return;

            case 14:
                waitFrames = 15;
                // setState runs here as well, so state 32 starts this frame rather than after the
                // handler.
                setState(32);
                nextState = 32;
                pendingSprite = null;
                if (inAltMode) {
                    Game.playSound(0);
                    return;
                }
                Game.playSound(1);
                return;

            case 15: {
                flags2 |= 5;
                autoWalk = !inAltMode;
                // The side sprite follows flag 0x80000001. In normal mode a type 2 neighbour not
                // in state 33 or 34 is put in state 37 and the player uses 117; otherwise 81 or 87
                // by mode. nextState + 1 becomes the combo follow-up, so a timely press turns 81
                // into 82.
                Actor2 s = hasFlag(0x80000001) ? frontSprite : backSprite;
                if (!inAltMode && s != null && s.type == 2 && s.state != 33 && s.state != 34) {
                    Game.playSound(9);
                    nextState = 117;
                    s.setState(37);
                } else {
                    nextState = inAltMode ? 87 : 81;
                }
                startCooldown(nextState + 1);
                return;
            }

            case 16:
                flags2 |= 2;
                waitFrames = 15;
                return;

            case 17:
                // Prop 8196 is the findTarget2 index that checkTargets stored; timer drops by 10
                // for each move.
                flags2 = 0;
                timer -= 10;
                switch (getProp((short)8196)) {
                    case 0:
                        if (currentTarget.type == 3)
                            nextState = 69;
                        else
                            nextState = 64;
                        break;

                    case 1:
                        nextState = 78;
                        break;

                    case 2:
                        // Index 2: velocity is a quarter of the gap, the y gap corrected by props
                        // 8221 and 8223 in pixels, so the gap closes in four frames; an x gap of
                        // 10240 gives velX 2560.
                        retreatFlag = true;
                        nextState = 61;
                        setState(nextState);
                        velX = (currentTarget.posX - posX) / 4;
                        velY = (currentTarget.posY - posY + (currentTarget.getProp((short)8221) - getProp((short)8223) << 8)) / 4;
                        break;

                    case 3:
                        nextState = 67;
                        moveTo(nextState, (short)-1, (short)8221);
                        hintFlags = 0x607;
                        if (hasFlag(0x80000001) != currentTarget.hasFlag(0x80000001))
                            bounce();
                        break;

                    case 4:
                        nextState = 66;
                        clearFlag(0x42000000);
                        break;

                    case 5:
                        // Index 5 moves over five frames toward the target's x plus its prop 8215
                        // in pixels; prop 8198 = 5 is the count stateCatch waits for in state 43.
                        currentTarget.enterState(24);
                        pendingSprite = currentTarget;
                        nextState = 43;
                        velX = (currentTarget.posX - posX + (currentTarget.getProp((short)8215) << 8)) / 5;
                        velY = (currentTarget.posY - posY) / 5;
                        setProp((short)8198, 5);
                        clearFlag(0x42000000);
                        applyPush(currentTarget.posX - posX);
                        break;

                    default:
                        break;
                }
                return;

            case 18:
                if (nearSprite == null)
                    spawnRelative(14, 0, hasFlag(0x80000001), 3072, 0);
                nextState = 40;
                flags2 |= 4;
                clearFlag(0x40000200);
                return;

            case 19:
                hintFlags = 0x60d;
                retreatFlag = true;
                // posX is placed prop 8214 pixels before Actor2.ledgeX.
                posX = Actor2.ledgeX - (getProp((short)8214) << 8);
                moveTo(27, (short)8214, (short)-1);
                return;

            case 20:
                clearFlag(0x44000000);
                flags2 |= 2;
                nextState = 41;
                return;

            case 21: {
                // landY is the height stored at the start of substate 3 or 5 and footY the current
                // height in pixels; posY's low eight bits are cleared. With landY 100, footY 170
                // (70 pixels) the player takes 15 and gets state 11, or 63 after 0x40100000; footY
                // 190 (90 pixels) takes 15, then all remaining health, ending in 42.
                short landY = getProp((short)8194);
                int footY = posY >> 8;
                posY &= 0xffff00;
                if (nearSprite == null)
                    spawnRelative(14, 1, hasFlag(0x80000001), 0, 0);
                // a long fall hurts, a very long one is fatal
                if (footY - landY > 64) {
                    applyDamage(this, 15);
                    Game.hitFlash = true;
                    Game.hud.setFlag(0x40004000);
                }
                if (footY - landY <= 80 && health > 0) {
                    if (hasFlag(0x40100000)) {
                        nextState = 63;
                        clearFlag(0x40100000);
                        return;
                    }
                    nextState = 11;
                    return;
                }
                applyDamage(this, health);
                nextState = 42;
                Game.hud.setFlag(0x40004000);
                return;
            }

            case 23:
                // savedRetreat is retreatFlag from before this call: set, the state comes from the
                // angle to pendingSprite; clear, stateFollow gives the fixed 49.
                if (savedRetreat)
                    nextState = chooseAnimation();
                else
                    nextState = stateFollow();
                clearFlag(0x42000000);
                return;

            case 24:
                retreatFlag = true;
                setProp((short)8194, posY >> 8);
                clearFlag(0x42000000);
                nextState = chooseAnimation();
                return;

            case 25:
                retreatFlag = true;
                hintFlags = 0x609;
                // pendingTarget's position is copied and its ownerIndex stored in lastTarget and
                // prop 8205. Prop 16395 = 1 sets isGrabbing and 0x40000200 when prop 16394 == 1
                // disagrees with flag 0x80000001; prop 16396 = 1 sets 0x40002000, which state 51
                // reads.
                lastTarget = pendingTarget.ownerIndex;
                clearFlag(0x44000000);
                setFlag(0x42000000);
                nextState = 51;
                posX = pendingTarget.posX;
                posY = pendingTarget.posY;
                clearFlag(0x40000200);
                clearFlag(0x40020000);
                setFlag(0x41000000);
                isGrabbing = false;
                if (pendingTarget.getProp((short)16395) == 1) {
                    if ((pendingTarget.getProp((short)16394) == 1) != hasFlag(0x80000001))
                        setFlag(0x40000200);
                    else
                        clearFlag(0x40000200);
                    isGrabbing = true;
                }
                if (pendingTarget.getProp((short)16396) == 1)
                    setFlag(0x40002000);
                else
                    clearFlag(0x40002000);
                setProp((short)8205, pendingTarget.ownerIndex);
                flags2 = 0;
                return;

            case 26:
                showAimTarget(true);
                flags2 = 0;
                return;

            case 27:
                hintFlags = 0x602;
                nextState = 54;
                setState(nextState);
                clearFlag(0x44000000);
                return;

            case 29:
                nextState = 55;
                return;

            case 30:
                nextState = 57;
                setState(nextState);
                return;

            case 31:
                Game.statValues[2]++;
                flags2 = 0;
                spawnRelative(27, 0, false, 0, 0);
                return;

            case 32:
                nextState = 5;
                return;

            case 33: {
                // posX stays at least 256 units, one pixel, inside the bounds checkEvents stored.
                int minX = getProp((short)8203) << 8;
                int maxX = getProp((short)8204) << 8;
                if (posX <= minX)
                    posX = minX + 256;
                else
                if (posX >= maxX)
                    posX = maxX - 256;
                flags2 |= 1;
                nextState = 111;
                setState(nextState);
                clearFlag(0x44000000);
                hintFlags = 0x602;
                return;
            }

            case 34:
                nextState = 120;
                setState(nextState);
                clearFlag(0x44000000);
                return;

            case 35:
                nextState = 12;
                setState(nextState);
                flags2 = 0;
                return;

            case 38:
                flags2 = 0;
                break;

            case 39:
                nextState = 120;
                setState(nextState);
                clearFlag(0x44000000);
                return;

            default:
                break;
        }
    }

    /**
     * Per-frame driver. All work is skipped while the focus actor's prop 16394 is 0 or 3. Falling
     * more than 179 pixels below Game.cameraY is fatal when a focus actor exists or pendingFlags
     * bit 31 is set. Then waitFrames and cooldown tick, the handler runs, nextState is applied,
     * collisions and movement are resolved, the camera is aimed and the per-frame references are
     * cleared.
     */
    final void update() {
        if (type == 19) {
            super.update();
            return;
        }
        if (Game.focusIndex >= 0 && (Game.focusActor.getProp((short)16394) == 0 || Game.focusActor.getProp((short)16394) == 3))
            return;
        if ((Game.focusIndex >= 0 || (pendingFlags & 0x80000000) != 0) && posY >> 8 > Game.cameraY + 179 && health > 0)
            applyDamage(this, health);
        if (waitFrames > 0)
            waitFrames--;
        if (cooldown > 0) {
            cooldown--;
            if (Game.isKeyDown(16384)) {
                cooldown = -1;
                setFlag(0x40800000);
            }
        }
        boolean wasFlipped = hasFlag(0x80000001);
        // Defaulting nextState to state means a handler that writes nothing keeps the current
        // state.
        nextState = state;
        // Key 1024 hides a shown overlay, else shows it only when keyWait is positive, zeroing
        // keyWait.
        if (Game.isKeyDown(1024)) {
            if (Game.overlayShown) {
                Game.setOverlay(false);
            } else if (keyWait > 0) {
                keyWait = 0;
                Game.setOverlay(true);
            }
        }
        updateState();
        // setState runs when the state changed, or when whether flag 0x80000001 toggled during the
        // handler differs from whether flag 0x40040000 is set.
        if (nextState != state || (wasFlipped ^ hasFlag(0x80000001)) != hasFlag(0x40040000))
            setState(nextState);
        int blocked = 0;
        if ((flags2 & 7) != 0) {
            Game.updateFocusActor(0);
            if ((flags2 & 1) != 0 && Actor2.blockedAhead)
                blocked = 1;
            if ((flags2 & 2) != 0 && Actor2.blockedBehind)
                blocked = 1;
            // Bit 4: hitSpike applies full damage and state 42; no support at all starts substate
            // 5 in state 14; a ceiling ahead without touchLeft starts substate 7 in state 18
            // through queueAction, so autoWalk defers it.
            if ((flags2 & 4) != 0) {
                if (Actor2.hitSpike) {
                    applyDamage(this, health);
                    setState(42);
                } else if (!Actor2.blockedAny) {
                    setState2(5);
                    setState(14);
                } else if (Actor2.ceilAhead && !Actor2.touchLeft) {
                    applyPush(Actor2.wallDir);
                    posX = Actor2.ceilX;
                    posY = Actor2.ceilY;
                    setProp((short)8193, 18);
                    queueAction(7);
                    setState(nextState);
                }
            }
        }
        if ((flags2 & 8) != 0) {
            // Direction is the whole-pixel part of velX, or 1 or -1 from flag 0x80000001 when that
            // part is 0.
            int dir;
            if ((dir = velX >> 8) == 0)
                dir = hasFlag(0x80000001) ? -1 : 1;
            Actor2 s;
            // The heldSprite is skipped only when it is the obstacle, the player is in state 19,
            // prevState is 39 or the held actor is in state 12, and the held actor is in subState
            // 15.
            if ((s = findObstacle(dir)) != null && (heldSprite == null || s != heldSprite || state != 19
                    || prevState != 39 && heldSprite.state != 12 || heldSprite.subState != 15)) {
                // Normally the pair is separated along x: after a blocking probe the obstacle
                // moves, else the player. In substate 10 or state 115 they are separated along y,
                // the player placed above or below by posY and velY.
                if (subState != 10 && state != 115) {
                    if (blocked != 0)
                        s.posX = s.collisionSide(this);
                    else
                        posX = collisionSide(s);
                } else if (posY < s.posY && velY >= 0) {
                    posY = s.posY - (getProp((short)8223) << 8);
                } else if (posY > s.posY && velY <= 0) {
                    posY = s.posY + (s.getProp((short)8223) << 8);
                }
                blocked = 1;
            }
        }
        // Bit 0x10 adds velocity directly; otherwise moveBy is used, with velX dropped when
        // blocked.
        if (velX != 0 || velY != 0) {
            if ((flags2 & 0x10) == 0) {
                moveBy(blocked != 0 ? 0 : velX, velY);
            } else {
                posX += velX;
                posY += velY;
            }
        }
        // Acceleration is added after the move, so a change shows in the next frame's step.
        velX += accX;
        velY += accY;
        updateCamera();
        // Cleared every frame, so any of these read later was written after this point.
        leftTarget = null;
        rightTarget = null;
        frontSprite = null;
        backSprite = null;
        hitTarget = null;
        pendingTarget = null;
        overlapSprite = null;
        nearSprite = null;
        heldSprite = null;
    }

    /**
     * Aims the camera from a 32-bit hint merged from pendingFlags and hintFlags: the top byte
     * selects modes, the low byte the vertical offset and the second byte the horizontal offset.
     * With a neighbour on one side it aims between the player and that neighbour.
     */
    final void updateCamera() {
        if (subState == 26) {
            pendingFlags = 0x3000000;
            frontSprite = null;
            backSprite = null;
        }
        // pendingFlags with an empty top byte replaces the hint whole; otherwise its top byte is
        // kept and each low byte comes from pendingFlags when non-zero, else from hintFlags.
        // pendingFlags 0x3000000 with hintFlags 0x60d gives 0x300060d.
        int high = pendingFlags & ~0xffffff;
        int i;
        if (pendingFlags != 0 && high == 0) {
            i = pendingFlags;
        } else {
            i = high | (((pendingFlags & 0xff) != 0 ? pendingFlags : hintFlags) & 0xff)
                    | (((pendingFlags & 0xff00) != 0 ? pendingFlags : hintFlags) & 0xff00);
        }
        int j;
        // Top byte exactly 0x02 uses Game.cameraMinY. Otherwise the target y is ((i & 0xff) - 8) *
        // 9 pixels less than the player's, 45 for 0x0d, and bit 31 caps it at cameraMinY.
        if ((i & ~0xffffff) == 0x2000000) {
            j = Game.cameraMinY;
        } else {
            j = (posY >> 8) - ((i & 0xff) - 8) * 9;
            if ((i & 0x80000000) != 0 && Game.cameraMinY < j)
                j = Game.cameraMinY;
        }
        if (frontSprite == null && backSprite == null || Game.forceRecalc) {
            // With bit 0x1000000, k is the offset from Game.cameraAnchorX, so the target x equals
            // cameraAnchorX. Otherwise the second byte gives ((b << 8) - 0x800 >> 8) * 8: 0x06
            // gives -16 and a target at x + 16, negated under flag 0x80000001 unless pendingFlags
            // supplied that byte.
            int k = (i & 0x1000000) != 0 ? (posX >> 8) - Game.cameraAnchorX : ((i & 0xff00) - 0x800 >> 8) * 8;
            if ((i & 0x1000000) == 0 && (pendingFlags & 0xff00) == 0 && hasFlag(0x80000001))
                k = -k;
            Game.setCameraTarget((posX >> 8) - k, j);
        } else {
            int l;
            // With one neighbour, (a + b) >> 9 is the average in pixels, 120 for the player at 100
            // and the neighbour at 140; with both, the player's own x is used.
            if (frontSprite == null)
                l = backSprite.posX + posX >> 9;
            else
            if (backSprite == null)
                l = frontSprite.posX + posX >> 9;
            else
                l = posX >> 8;
            Game.setCameraTarget(l, j);
        }
        // Overrides last for one call only.
        pendingFlags = 0;
    }

    /**
     * Handler of substate 0. Targets come first, then key 2, then the facing keys in priority
     * order; holding directionKey(true) enters substate 2. side is 1 when frontSprite or
     * backSprite was reported, and on sideKey(false) it chooses between bounce with a queued
     * substate 3 and an autoWalk substate 3.
     */
    final void stateIdle() {
        Game.updateFocusActor(0);
        int side = frontSprite != null || backSprite != null ? 1 : 0;
        if (checkTargets(inAltMode ? 34 : 1))
            return;
        if (Game.isKeyDown(2)) {
            // The ceiling move is refused only when both touchRight and touchTop are reported;
            // prop 8193 = 18 becomes the state of substate 7.
            if (Actor2.ceilAhead && (!Actor2.touchRight || !Actor2.touchTop)) {
                applyPush(Actor2.wallDir);
                posX = Actor2.ceilX;
                posY = Actor2.ceilY;
                setProp((short)8193, 18);
                setState2(7);
            } else {
                setState2(4);
            }
            return;
        }
        if (!Game.isKeyDown(directionKey(true)) && !Game.isKeyHeld(directionKey(true))) {
            if (Game.isKeyDown(directionKey(false))) {
                bounce();
                flags2 |= 1;
                return;
            }
            // Key 1 or sideKey(true): Actor2.ledgeAhead in normal, non-auto mode enters substate
            // 19, otherwise substate 3 with 0x40001000 cleared.
            if (Game.isKeyDown(1 | sideKey(true))) {
                if (!inAltMode && !autoWalk && Actor2.ledgeAhead) {
                    setState2(19);
                    return;
                } else {
                    clearFlag(0x40001000);
                    setState2(3);
                    return;
                }
            }
            if (Game.isKeyDown(sideKey(false))) {
                if (side == 0) {
                    bounce();
                    queueAction(3);
                } else {
                    autoWalk = true;
                    setState2(3);
                }
                return;
            }
            if (Game.isKeyDown(16384)) {
                // In alt mode tryGrab may take the press; if it declines, substate 15 starts.
                if (inAltMode && tryGrab())
                    return;
                setState2(15);
                return;
            }
        } else
            setState2(2);
    }

    /**
     * Handler of substate 1, entered with autoWalk set. Without a neighbour (side 0) actions go
     * through queueAction, which waits in substate 13; with one they start at once. front and back
     * are the neighbour fields, swapped by flag 0x80000001.
     */
    final void stateWalk() {
        int side = frontSprite != null || backSprite != null ? 1 : 0;
        Actor2 front = !hasFlag(0x80000001) ? frontSprite : backSprite;
        Actor2 back = !hasFlag(0x80000001) ? backSprite : frontSprite;
        if (checkTargets(1))
            return;
        if (Game.isKeyDown(directionKey(true)) || Game.isKeyHeld(directionKey(true))) {
            if (side != 0) setState2(2);
            else queueAction(2);
            return;
        }
        if ((Game.isKeyDown(sideKey(false)) || Game.isKeyTapped(directionKey(false))) && front == null) {
            if (side != 0)
                setState2(3);
            else
                queueAction(3);
            return;
        }
        // directionKey(false) with a back neighbour enters substate 20, which lasts while the key
        // is held; otherwise bounce, and substate 2 is queued only when there is no front
        // neighbour.
        if (Game.isKeyDown(directionKey(false))) {
            if (back != null) {
                setState2(20);
                return;
            }
            if (front == null) {
                bounce();
                queueAction(2);
            } else bounce();
            return;
        }
        // Key 1 enters substate 12 beside a neighbour, else queues substate 3.
        if (Game.isKeyDown(1) || Game.isKeyHeld(1)) {
            if (side != 0) {
                setState2(12);
                return;
            } else {
                queueAction(3);
                return;
            }
        }
        if (Game.isKeyDown(sideKey(true)) && side == 0)
            queueAction(3);
        if (Game.isKeyDown(16384)) {
            setState2(15);
            return;
        }
        if (Game.isKeyDown(2)) {
            if (Actor2.ceilAhead && (!Actor2.touchRight || !Actor2.touchTop)) {
                applyPush(Actor2.wallDir);
                posX = Actor2.ceilX;
                posY = Actor2.ceilY;
                setProp((short)8193, 18);
                setState2(7);
            } else {
                setState2(4);
            }
        }
        // Key 16 queues substate 0 unless a neighbour exists and it is of type 33 or 52.
        if (Game.isKeyDown(16)) {
            Actor2 s = front;
            if (s == null)
                s = back;
            if (side == 0 || s == null || s.type != 33 && s.type != 52)
                queueAction(0);
        }
    }

    /**
     * With autoWalk set, i is stored in prop 8192 and substate 13 runs it at flag 0x48000000;
     * otherwise substate i starts now.
     */
    final void queueAction(int i) {
        if (autoWalk) {
            setProp((short)8192, i);
            setState2(13);
        } else {
            autoWalk = false;
            setState2(i);
        }
    }

    /**
     * Handler of substate 12. States 28 and 29 end when key 1 is released, with waitFrames zeroed;
     * other states return to substate 1 at flag 0x48000000. waitFrames is pinned to 5, so leaving
     * by the second path leaves five frames of refusal in applyDamage.
     */
    final void stateStand() {
        waitFrames = 5;
        if (state != 28 && state != 29) {
            flags2 |= 2;
            if (hasFlag(0x48000000))
                setState2(1);
        } else
        if (!Game.isKeyHeld(1)) {
            waitFrames = 0;
            setState2(0);
        }
    }

    /**
     * Handler of substate 26. Prop 8199 holds the result: 0 waiting, 1 matching key, -1 other key,
     * -2 last stage, -3 done; prop 8195 holds the expected key. At flag 0x48000000, 1 shows a new
     * prompt and advances, -2 ends without damage and any other value ends with 4 damage to the
     * player.
     */
    final void stateAim() {
        short action;
        // A press is judged while 8199 is 0 or 1: the expected key sets 1, any other sets -1,
        // which ends judging until showAimTarget resets it.
        if ((action = getProp((short)8199)) >= 0 && Game.isKeyPressedNow()) {
            effectSprite.clearFlag(0x40000100);
            if (Game.isKeyDown(getProp((short)8195)))
                setProp((short)8199, 1);
            else
                setProp((short)8199, -1);
        }
        if (hasFlag(0x48000000)) {
            if ((action = getProp((short)8199)) == -2) {
                finishAim(false);
                Game.playSound(10);
            } else
            if (action == 1) {
                showAimTarget(false);
                advanceAim();
            } else {
                finishAim(true);
            }
            return;
        }
        if (state == 74)
            posX = collisionSide(currentTarget);
        if (state == 77 && frame == 5)
            velX = 0;
        // State 94 at frame 3: velX is (distance << 8) / 16, 640 for a distance of 40, signed
        // toward the target, and the target gets the opposite velocity.
        if (state == 94 && frame == 3) {
            velX = (distanceTo(currentTarget) << 8) / 8;
            velX /= 2;
            if (currentTarget.posX < posX)
                velX = -velX;
            currentTarget.velX = -velX;
            pendingSprite = currentTarget;
            return;
        }
        if (state == 95) {
            posX = snapLeft(currentTarget);
            return;
        }
        if (state == 96 || state == 97)
            currentTarget.posX = currentTarget.snapRight(this);
    }

    /**
     * With flag true the target gets 0x40001000 and the player takes 4 damage from it; with false
     * substate 1 starts, after a half-width shift in state 97. Both paths set screen state 10,
     * drop the references, set prop 8199 to -3 and hide the overlay.
     */
    final void finishAim(boolean flag) {
        if (flag) currentTarget.setFlag(0x40001000);
        else {
            if (state == 97) posX += (getProp((short)8214) + getProp(((short)8215)) << 8) / 2;
            Game.playSound(10);
        }
        Game.setScreenState(10);
        if (flag) {
            waitFrames = 0;
            applyDamage(currentTarget, 4);
        } else {
            setState2(1);
        }
        currentTarget = null;
        pendingSprite = null;
        setProp((short)8199, -3);
        effectSprite.clearFlag(0x40000100);
        Game.setOverlay(false);
    }

    /**
     * flag true always asks for key 16384 with effectSprite state 5; later prompts choose by
     * Game.randomRange(0, 1) between that and directionKey(true), shown as state 12 or 1 by flag
     * 0x80000001. The expected key goes to prop 8195, and 8199 is reset to 0 to start judging.
     */
    final void showAimTarget(boolean flag) {
        if (flag) {
            effectSprite.clearFlag(0x40000100);
            Game.setScreenState(15);
        } else {
            effectSprite.setFlag(0x40000100);
        }
        effectSprite.posX = posX;
        effectSprite.posY = posY - 0x2000;
        int i = flag ? 1 : Game.randomRange(0, 1);
        effectSprite.setState(i == 0 ? (hasFlag(0x80000001) ? 12 : 1) : 5);
        setProp((short)8195, i == 0 ? directionKey(true) : 16384);
        setProp((short)8199, 0);
    }

    /**
     * Steps nextState by one, applies it and repositions: 75, 76, 95 and 97 snap beside the
     * target, 96 bounces it first, and 77 sets velX to a quarter of the x gap less prop 8215
     * pixels. Reaching 77 or 97 sets prop 8199 to -2 so stateAim ends without damage.
     */
    final void advanceAim() {
        counter = 0;
        nextState++;
        setState(nextState);
        if (state == 75)
            posX = snapLeft(currentTarget);
        else
        if (state == 76)
            posX = snapLeft(currentTarget);
        else
        if (state == 77)
            velX = currentTarget.posX - posX - (getProp((short)8215) << 8) >> 2;
        else
        if (state == 95) {
            pendingSprite = null;
            posX = snapLeft(currentTarget);
        } else
        if (state == 96) {
            currentTarget.bounce();
            posX = snapLeft(currentTarget);
        } else
        if (state == 97)
            posX = snapLeft(currentTarget);
        if (nextState == 77 || nextState == 97) {
            setProp((short)8199, -2);
            effectSprite.clearFlag(0x40000100);
        }
    }

    /**
     * Handler of substate 2. Reaching flag 0x48000000 in non-auto mode sets 0x40010000, so
     * releasing directionKey(true) afterwards enters substate 18 and an earlier release returns to
     * 0; Actor2.ledgeAhead while holding the key enters 19.
     */
    final void stateCharge() {
        Game.updateFocusActor(0);
        flags2 |= 5;
        if (checkTargets(inAltMode ? 34 : 1))
            return;
        if (!inAltMode && !autoWalk && Actor2.ledgeAhead && Game.isKeyHeld(directionKey(true))) {
            setState2(19);
            return;
        }
        if (hasFlag(0x48000000) && !autoWalk)
            setFlag(0x40010000);
        if (!Game.isKeyHeld(directionKey(true))) {
            if (!autoWalk && hasFlag(0x40010000))
                setState2(18);
            else
                setState2(0);
            return;
        }
    }

    /**
     * Handler of substate 10, entered from checkEvents for an overlap actor in state 1. State 24
     * reads the keys and the other states return to it. flags2 is cleared first, so only the
     * states that set 8 get the obstacle push.
     */
    final void stateHold() {
        flags2 = 0;
        switch (state) {
            case 23:
                if (hasFlag(0x48000000)) {
                    bounce();
                    nextState = 24;
                }
                return;
            case 24:
                flags2 = 8;
                if (checkTargets(8))
                    return;
                // Key 12 is both direction keys, 4 and 8.
                if (Game.isKeyDown(12)) {
                    nextState = 23;
                    return;
                }
                // sideKey(false), or a 0x40000200 flag queued by sideKey(true), leaves through
                // substate 3 with nextState 10.
                if (Game.isKeyDown(sideKey(false)) || hasFlag(0x40000200)) {
                    clearFlag(0x40000200);
                    bounce();
                    setFlag(0x40001000);
                    setFlag(0x40000400);
                    setState2(3);
                    nextState = 10;
                    moveTo(nextState, (short)-1, (short)8221);
                    return;
                }
                if (Game.isKeyDown(sideKey(true))) {
                    nextState = 23;
                    setFlag(0x40000200);
                    return;
                }
                if (Game.isKeyDown(1)) {
                    nextState = 22;
                    clearFlag(0x44000000);
                    return;
                }
                if (Game.isKeyDown(2)) {
                    // Key 2 picks state 25 only while an overlapSprite is reported; otherwise
                    // startSearch has already started substate 5.
                    if (startSearch())
                        return;
                    nextState = 25;
                    clearFlag(0x44000000);
                    return;
                }
                if (Game.isKeyDown(16384))
                    nextState = 107;
                return;
            case 110:
                if (hasFlag(0x48000000))
                    nextState = 24;
                return;
            case 22:
                // posY is kept at least prop 8203 in pixels, the value setState2 case 10 stored.
                int i = getProp((short)8203) << 8;
                if (posY < i)
                    posY = i;
                flags2 = 8;
                if (hasFlag(0x48000000) && !Game.isKeyHeld(1))
                    nextState = 24;
                else {
                    Game.updateFocusActor(0);
                    if (Actor2.blockedBelow)
                        velY = 0;
                }
                return;
            case 25:
                flags2 = 8;
                if (counter % 5 == 0 && Game.levelIndex < 2)
                    spawnRelative(40, 1, hasFlag(0x80000001), 0, 0);
                if (startSearch())
                    return;
                if (!Game.isKeyHeld(2))
                    nextState = 24;
                return;
            case 108:
                if (Game.isKeyDown(16384)) {
                    trySwing(10);
                    effectSprite.clearFlag(0x40000100);
                    nextState = 110;
                }
                return;
            case 107:
                trySwing(-1);
                if (hasFlag(0x48000000))
                    nextState = 24;
                return;
        }
    }

    /**
     * Returns true after starting substate 5 in state 14 when no overlapSprite was reported this
     * frame, and false while one is.
     */
    final boolean startSearch() {
        if (overlapSprite == null) {
            setState2(5);
            moveTo(14, (short)8214, (short)8221);
            return true;
        }
        return false;
    }

    /**
     * Handler of substate 19. Actor2.pitAhead moves the player to the pit point and enters
     * substate 6, blockedBelow enters substate 5, and flag 0x48000000 enters substate 9 with state
     * 20.
     */
    final void stateCarry() {
        Game.updateFocusActor(0);
        if (Actor2.pitAhead) {
            posX = Actor2.pitX;
            posY = Actor2.pitY;
            setState2(6);
            return;
        }
        if (Actor2.blockedBelow) {
            setFlag(0x40000400);
            setState2(5);
            moveTo(14, (short)8214, (short)-1);
            return;
        }
        if (hasFlag(0x48000000)) {
            setState2(9);
            nextState = 20;
        }
    }

    /**
     * Handler of substate 11. counter is copied to prop 8197. For frames 1 to 11, findTarget2
     * index 4 (mask 16) is tried with 0x40004000 set, which lets checkTargets start a move without
     * a key press.
     */
    final void stateThrow() {
        if (pendingTarget != null) {
            setState2(25);
            return;
        }
        setProp((short)8197, counter);
        setFlag(0x40004000);
        if (counter < 12 && checkTargets(16))
            return;
        clearFlag(0x40004000);
        if (counter >= 12)
            effectSprite.clearFlag(0x40000100);
        if (tryStartNext())
            return;
        // Holding key 1 or sideKey(true) keeps the state until flag 0x48000000.
        if (Game.isKeyHeld(1 | sideKey(true)) && !hasFlag(0x48000000))
            return;
        // velX is halved in place and negative velY dropped; both are written back after setState
        // so they continue into substate 5.
        int i = velX >>= 1;
        int j = velY <= 0 ? 0 : velY;
        setState2(5);
        flags2 |= 8;
        setState(nextState);
        velX = i;
        velY = j;
    }

    /**
     * Returns false only when landed is reported with no blockedBelow, no touchRight and no
     * blockedAny; otherwise it enters substate 27 for an overlap actor in state 2, 21 for support,
     * or 5.
     */
    final boolean tryStartNext() {
        Game.updateFocusActor(0);
        if (overlapSprite != null && overlapSprite.state == 2) {
            posX = overlapSprite.posX;
            posY = overlapSprite.posY;
            setState2(27);
        } else if (Actor2.landed && !Actor2.blockedBelow && !Actor2.touchRight) {
            if (!Actor2.blockedAny)
                return false;
            setState2(21);
            moveTo(nextState, (short)-1, (short)8223);
        } else {
            setState2(5);
        }
        return true;
    }

    /**
     * Handler of substate 15. Each frame trySwing may hit the side target s and set 0x40080000. At
     * flag 0x48000000 the combo flag 0x40800000, a hit and the target type choose the follow-up;
     * every other ending returns to substate 1 with input reset. Breaking out of the labelled
     * block skips to the shared flag clearing.
     */
    final void stateFight() {
        Actor2 s = hasFlag(0x80000001) ? leftTarget : rightTarget;
        flags2 |= 1;
        // A miss with Actor2.attackFlag left at -1 against a type 2 target switches to state 30.
        if (trySwing(-1))
            setFlag(0x40080000);
        else
        if (Actor2.attackFlag == -1 && s != null && s.type == 2) {
            nextState = 30;
            return;
        }
        if (!inAltMode && s != null) {
            // In normal mode a side target in state 21, or in state 12 before frame 5, enters
            // substate 30; key 1 enters 12 and sideKey(false) 3.
            if (s.state == 21 || s.state == 12 && s.frame < 5) {
                setState2(30);
                return;
            }
            if (Game.isKeyDown(1)) {
                setState2(12);
                return;
            }
            if (Game.isKeyDown(sideKey(false)) || Game.isKeyTapped(directionKey(false))) {
                setState2(3);
                return;
            }
        }
        if (hasFlag(0x48000000)) {
            done: {
                if (hasFlag(0x40800000) && s != null && s.health > 0) {
                    if (!inAltMode) {
                        // 81 chains to 82 with another window.
                        if (state == 81) {
                            nextState = state + 1;
                            startCooldown(nextState);
                        } else {
                            if (hasFlag(0x40080000)) {
                                int i = -1;
                                // After a hit, type 1 and 3 targets get states 83 and 84, the
                                // target entering state 27 with next state 15 or 27 while the
                                // player waits in substate 31; type 2 steps through 117, 118 and
                                // 119 with its own states, and type 52 only plays 84.
                                if (s.type == 1) {
                                    nextState = 83;
                                    i = 15;
                                } else
                                if (s.type == 3) {
                                    nextState = 84;
                                    i = 27;
                                } else
                                if (s.type == 2) {
                                    if (state == 117) {
                                        nextState = state + 1;
                                        startCooldown(119);
                                        s.setState(38);
                                        break done;
                                    }
                                    if (state == 118) {
                                        nextState = state + 1;
                                        s.nextState = 39;
                                        s.enterState(27);
                                        break done;
                                    }
                                } else
                                if (s.type == 52) {
                                    nextState = 84;
                                    break done;
                                }
                                if (i >= 0) {
                                    currentTarget = s;
                                    currentTarget.clearFlag(0x40000100);
                                    setState2(31);
                                    Game.setBanner(64);
                                    currentTarget.nextState = i;
                                    currentTarget.enterState(27);
                                    currentTarget.setFlag(0x44000000);
                                    break done;
                                }
                            }
                            // Against type 33 the chain 82, 117, 118, 119 continues whether or not
                            // the swing hit.
                            if (s.type == 33) {
                                if (state == 82) {
                                    nextState = 117;
                                    startCooldown(118);
                                } else
                                if (nextState == 117) {
                                    nextState = 118;
                                    startCooldown(119);
                                } else
                                if (nextState == 118) {
                                    nextState = 119;
                                } else {
                                    setState2(1);
                                    moveTo(nextState, (short)8214, (short)-1);
                                    Game.resetInput();
                                }
                            } else {
                                setState2(1);
                                moveTo(nextState, (short)8214, (short)-1);
                                Game.resetInput();
                            }
                        }
                    } else
                    if (hasFlag(0x40080000)) {
                        // Alt mode chains only after a hit: 87 into 88; then type 1 or 2 gets
                        // state 89 with target next state 29 or 42, type 3 below 20 health starts
                        // substate 26 at 94, stronger type 3 and type 52 get 99.
                        if (state == 87) {
                            nextState = state + 1;
                            startCooldown(nextState);
                        } else
                        if (hasFlag(0x40080000)) {
                            int j = 0;
                            if (s.type == 1 || s.type == 2) {
                                if (s.type == 2)
                                    j = 42;
                                else
                                    j = 29;
                                nextState = 89;
                                Game.setBanner(65);
                                currentTarget = s;
                                currentTarget.clearFlag(0x40000100);
                                setState2(31);
                                currentTarget.nextState = j;
                                currentTarget.enterState(27);
                                currentTarget.setFlag(0x44000000);
                            } else
                            if (s.type == 3) {
                                currentTarget = s;
                                currentTarget.clearFlag(0x40000100);
                                if (s.health < 20) {
                                    nextState = 94;
                                    currentTarget.setProp((short)8196, 7);
                                    currentTarget.enterState(12);
                                    setState2(26);
                                } else {
                                    nextState = 99;
                                    flags2 &= ~4;
                                    currentTarget.nextState = 29;
                                    currentTarget.enterState(27);
                                }
                            } else
                            if (s.type == 52) {
                                nextState = 99;
                            } else {
                                setState2(1);
                                moveTo(nextState, (short)8214, (short)-1);
                                Game.resetInput();
                            }
                        } else {
                            setState2(1);
                            moveTo(nextState, (short)8214, (short)-1);
                            Game.resetInput();
                        }
                    } else {
                        setState2(1);
                        moveTo(nextState, (short)8214, (short)-1);
                        Game.resetInput();
                    }
                } else {
                    setState2(1);
                    moveTo(nextState, (short)8214, (short)-1);
                    Game.resetInput();
                }
            }
            // Both flags are consumed at every flag 0x48000000 of this substate.
            clearFlag(0x40080000);
            clearFlag(0x40800000);
        }
    }

    /**
     * Handler of substate 25. counter is kept modulo 10, so the counter tests below repeat every
     * ten frames. States 22, 24 and 25 follow keys relative to pendingSprite, 51 waits for a
     * direction and moves off, and 60 and 52 are its exits.
     */
    final void stateLookAround() {
        counter %= 10;
        switch (state) {
        case 22:
        case 24:
        case 25:
            Game.updateFocusActor(0);
            if (Actor2.blockedAny) {
                pendingSprite = null;
                setState2(0);
                return;
            }
            if (checkTargets(8)) {
                pendingSprite = null;
                return;
            }
            if (Game.isKeyHeld(1)) {
                nextState = 22;
                // Reaching a posY no greater than pendingSprite's makes it the new pendingTarget
                // for substate 25.
                if (posY <= pendingSprite.posY) {
                    pendingTarget = pendingSprite;
                    pendingSprite = null;
                    setState2(25);
                }
            } else
            if (Game.isKeyHeld(2))
                nextState = 25;
            else
                nextState = 24;
            return;

        case 51:
            trySwing(99);
            clearFlag(0x40040000);
            // With isGrabbing, counter 1 triggers unless 0x40000200 is queued; prop 8195 = 1
            // stands for the side given by flag 0x80000001, and a 0x40002000 target looked up
            // through prop 8205 is set to state 13.
            if (isGrabbing) {
                if (counter == 1 && !hasFlag(0x40000200)) {
                    setFlag(0x40020000);
                    setProp((short)8195, 1);
                    if (hasFlag(0x40002000)) {
                        Actor2 s = Game.actors[Game.slotLookup[getProp((short)8205)]];
                        s.setFlag(0x44000000);
                        s.setState(13);
                    }
                }
            } else {
                // Otherwise key group 97 triggers with the key read from Game.lastInput, and key
                // 12 queues 0x40000200.
                if (Game.isKeyDown(97)) {
                    setProp((short)8195, Game.lastInput);
                    setFlag(0x40020000);
                }
                if (Game.isKeyDown(12))
                    setFlag(0x40000200);
            }
            if (hasFlag(0x40020000)) {
                // After triggering, counter 3 exits to state 60 for a 0x40002000 target, and
                // counter 4 enters state 52: bounce when the key side disagrees with flag
                // 0x80000001, then posX moves -12 pixels for key 32 and +12 for any other.
                if (counter == 3 && hasFlag(0x40002000)) {
                    counter = 0;
                    clearFlag(0x44000000);
                    nextState = 60;
                }
                if (counter == 4) {
                    clearFlag(0x44000000);
                    nextState = 52;
                    counter = 0;
                    short s1 = getProp((short)8195);
                    if (s1 == 1)
                        s1 = !hasFlag(0x80000001) ? (short)64 : (short)32;
                    if ((s1 == 32) != hasFlag(0x80000001))
                        bounce();
                    posX += (s1 != 32 ? 12 : -12) << 8;
                    setFlag(0x40000400);
                }
            }
            // A queued 0x40000200 at counter 6 calls bounce, restarts state 51 and advances six
            // frames with animate.
            if (counter == 6 && hasFlag(0x40000200)) {
                clearFlag(0x40000200);
                bounce();
                setState(51);
                for (int i = 0; i < 6; i++)
                    animate();
                setFlag(0x40040000);
            }
            // Key 2 without isGrabbing: if pendingTarget's prop 16397 is 1 it becomes
            // pendingSprite for state 25, else substate 5 starts with posY moved by (8 - prop
            // 8221) pixels.
            if (Game.isKeyDown(2) && !isGrabbing) {
                if (pendingTarget.getProp((short)16397) == 1) {
                    pendingSprite = pendingTarget;
                    posY = pendingSprite.posY;
                    nextState = 25;
                    return;
                }
                clearFlag(0x40040000);
                setState2(5);
                setState(14);
                posY += 8 - getProp((short)8221) << 8;
                return;
            }
            return;

        case 60:
            // The short-circuit calls checkEvents only from counter 4; until then, or when it
            // starts nothing, an alt-mode 16384 press may start tryAttack.
            if (counter <= 3 || !checkEvents())
                if (inAltMode && Game.isKeyDown(16384) && tryAttack(null))
                    return;
            return;

        case 52:
            // The same applies from counter 5, and flag 0x48000000 then still starts substate 5
            // with state 15.
            if ((counter <= 4 || !checkEvents()) && inAltMode && Game.isKeyDown(16384))
                tryAttack(null);
            if (hasFlag(0x48000000)) {
                setState2(5);
                flags2 |= 9;
                nextState = 15;
                moveTo(nextState, (short)8214, (short)-1);
                return;
            }
            return;
        }
    }

    /**
     * Handler of substate 3. States 6 and 138 continue to 7 and 8 or take a pit; 7 to 10 and 132
     * take events, the substate 11 move and alt attacks; 56 is the autoWalk variant.
     */
    final void stateHit() {
        switch (state) {
        default:
            break;

        case 6:
            // A combo press queued before flag 0x40800000 is consumed enters substate 8.
            if (hasFlag(0x40800000)) {
                setState2(8);
                return;
            }
            // falls through to the landing check
        case 138:
            Game.updateFocusActor(0);
            if (Actor2.pitAhead) {
                posX = Actor2.pitX;
                posY = Actor2.pitY;
                setState2(6);
                return;
            }
            if (hasFlag(0x48000000)) {
                // State 6 continues to 7 and 138 to 8; counter restarts so later tests time from
                // the new state.
                nextState = state != 6 ? 8 : 7;
                flags2 |= 1;
                counter = 0;
                retreatFlag = true;
                return;
            }
            break;

        case 7:
        case 8:
        case 9:
        case 10:
        case 132:
            retreatFlag = true;
            if (checkEvents())
                return;
            if (!inAltMode) {
                // In normal mode, key 1 or sideKey(true) with Actor2.landed reported and velY not
                // positive enters substate 11.
                if (Game.isKeyHeld(1 | sideKey(true)) && Actor2.landed && velY <= 0) {
                    setState2(11);
                    return;
                }
                // Key group 97 sets 0x41000000, which checkEvents accepts in place of a key for
                // substate 9.
                if (Game.isKeyDown(97)) {
                    setFlag(0x41000000);
                    return;
                }
            } else
            if (Game.isKeyDown(16384)) {
                tryAttack(null);
                return;
            }
            break;

        case 56:
            if (state == 56)
                flags2 |= 2;
            else
                flags2 |= 1;
            // State 56 ends in substate 1 on blockedAny, else in substate 5 with autoWalk cleared.
            if (hasFlag(0x48000000)) {
                Game.updateFocusActor(0);
                if (Actor2.blockedAny) {
                    setState2(1);
                    return;
                }
                autoWalk = false;
                setState2(5);
                moveTo(14, (short)8214, (short)-1);
            }
            break;
        }
    }

    /**
     * Looks at the nearest type 25 actor from findNearest. Within 16 pixels across and 48
     * vertically (4096 and 12288 units), a 0x80000008 actor becomes pendingTarget and -2 is
     * returned, or one with the same dirSign for which isLeftOf holds returns its pixel x.
     * Farther, within 40 pixels (10240) on the side matching flag 0x80000001, -3 is returned;
     * anything else gives -1.
     */
    final int scanForPartner() {
        Actor2 s;
        if ((s = findNearest(25, 0, 128, 0, -1)) != null) {
            int i = Math.abs(s.posX - posX);
            int j = Math.abs(s.posY - posY);
            if (i < 4096 && j < 12288) {
                if (s.hasFlag(0x80000008)) {
                    pendingTarget = s;
                    setState2(25);
                    return -2;
                }
                if (s.dirSign() == dirSign() && isLeftOf(s))
                    return s.posX >> 8;
            } else
            if (hasFlag(0x80000001) == s.posX < posX && i < 10240 && j < 10240)
                return -3;
        }
        return -1;
    }

    /**
     * Handler of substate 18 in state 40: sideKey(true) or key 1 enters 19 or 3, key 2 enters 4
     * with state 19, 16384 grabs or enters 15, and flag 0x48000000 returns to 0. Holding
     * directionKey(false) queues 0x40000200, which at counter 3 calls bounce and enters substate
     * 2.
     */
    final void stateDash() {
        Game.updateFocusActor(0);
        flags2 |= 1;
        if (checkTargets(inAltMode ? 34 : 1))
            return;
        if (state == 40) {
            if (velX != 0 && Actor2.touchTop && !Actor2.touchLeft)
                velX = 0;
            if (Game.isKeyDown(sideKey(true) | 1)) {
                if (!inAltMode && !autoWalk && Actor2.ledgeAhead) {
                    setState2(19);
                    return;
                }
                setFlag(0x40001000);
                setState2(3);
                nextState = 9;
                flags2 |= 1;
                return;
            }
            if (Game.isKeyDown(2)) {
                setState2(4);
                nextState = 19;
                return;
            }
            if (Game.isKeyDown(16384)) {
                if (!inAltMode || !tryGrab())
                    setState2(15);
            } else if (hasFlag(0x48000000)) {
                setState2(0);
            }
            if (Game.isKeyHeld(directionKey(false)))
                setFlag(0x40000200);
            if (counter == 3 && hasFlag(0x40000200)) {
                bounce();
                setState2(2);
            }
        }
    }

    /**
     * Handler of substate 23 and launcher toward pendingSprite. The point lockX/lockY starts at
     * the player, prop 8217 pixels lower, and steps by Game.cosScaled and Game.sinScaled of 7680
     * at the Game.angleOf angle until a step would reach the target on either axis. The player
     * then faces the target, takes velocity from the same functions at 5120 and enters substate
     * 24; flag true launches at once.
     */
    final void panCamera(boolean flag) {
        if (hasFlag(0x48000000) || flag) {
            int i = pendingSprite.posX;
            int j = pendingSprite.posY;
            int k = posX;
            int l = posY;
            int i1 = l + (getProp((short)8217) << 8);
            if (lockX <= 0 && lockY <= 0) {
                lockX = k;
                lockY = i1;
            }
            int j1 = i - k;
            int k1 = j - i1;
            int l1 = Game.angleOf(j1, k1);
            int i2 = 0;
            int j2 = Game.cosScaled(7680, l1);
            int k2 = Game.sinScaled(7680, l1);
            if (Math.abs(j2) < Math.abs(lockX - i) && Math.abs(k2) < Math.abs(lockY - j) && !flag) {
                lockX += j2;
                lockY += k2;
                return;
            }
            lockX = 0;
            lockY = 0;
            setState2(24);
            if (hasFlag(0x80000001) != j1 < 0)
                bounce();
            velX = Game.cosScaled(5120, l1);
            velY = Game.sinScaled(5120, l1);
            // The frame count is the gap on the axis with the larger speed divided by that speed:
            // an x gap of 51200 at velX 5120 gives 10.
            setProp((short)8198, Math.abs(velX) <= Math.abs(velY) ? k1 / velY : j1 / velX);
        }
    }

    /**
     * A type 29 side target less than 32 pixels away along x and 1 to 79 pixels smaller in y is
     * taken through substate 29. A different side target closer than the nearest type 25 target
     * makes it return false; otherwise tryAttack takes that type 25 target.
     */
    final boolean tryGrab() {
        Actor2 s1 = findNearestTarget();
        Actor2 s2 = hasFlag(0x80000001) ? leftTarget : rightTarget;
        if (s2 != null) {
            if (s2.type == 29) {
                int i = posX - s2.posX >> 8;
                int j = posY - s2.posY >> 8;
                if (i < 0)
                    i = -i;
                if (i < 32 && j > 0 && j < 80) {
                    pendingSprite = s2;
                    pendingSprite.setFlag(0x40000100);
                    // A target already in state 40 is set to 40 again, any other to 42.
                    if (pendingSprite.state == 40)
                        pendingSprite.setState(40);
                    else
                        pendingSprite.setState(42);
                    setState2(29);
                    return true;
                }
            } else
            if (s1 != null) {
                int k = Game.approxDistance(posX - s2.posX, posY - s2.posY);
                if (k < Game.approxDistance(posX - s1.posX, posY - s1.posY))
                    return false;
            }
        }
        if (s1 == null)
            return false;
        return tryAttack(s1);
    }

    /**
     * Computes 360 - a * 360 / 256 from Game.angleOf's result a: 192 gives 90 and 0 gives 360.
     */
    final int angleOf(int i, int j) {
        return 360 - Game.angleOf(i, j) * 360 / 256;
    }

    /**
     * A pendingSprite whose y is less than 10 pixels above the player's, or below it, gives 47.
     * Otherwise the angle, with x mirrored by flag 0x80000001, gives 48 above 300, then 47, 46, 45
     * and 44 in steps of 10 down to 260, and 43 at 260 or less.
     */
    final int chooseAnimation() {
        int i = posX - pendingSprite.posX >> 8;
        int j;
        if ((j = posY - pendingSprite.posY >> 8) < 10)
            return 47;
        if (hasFlag(0x80000001))
            i = -i;
        int k;
        if ((k = angleOf(i, j)) > 300)
            return 48;
        if (k > 290)
            return 47;
        if (k > 280)
            return 46;
        if (k > 270)
            return 45;
        if (k > 260)
            return 44;
        return 43;
    }

    /**
     * Passes the signed pixel gap to pendingSprite to applyPush and returns the fixed state 49.
     */
    final int stateFollow() {
        applyPush(-(posX - pendingSprite.posX >> 8));
        return 49;
    }

    /**
     * Uses the nearest type 25 target when s is null. It returns false when there is no target or
     * Game.isLineClear refuses; otherwise s becomes pendingSprite, lockX and lockY are set to -1
     * and substate 23 starts.
     */
    final boolean tryAttack(Actor2 s) {
        if (s == null)
            s = findNearestTarget();
        if (s == null)
            return false;
        if (!Game.isLineClear(s.posX >> 8, s.posY >> 8, posX >> 8, posY >> 8))
            return false;
        applyPush(s.posX - posX);
        lockX = -1;
        lockY = -1;
        pendingSprite = s;
        setState2(23);
        return true;
    }

    /**
     * Walks the actor list from Game.listHead through Game.nextLink and keeps the type 25 actor
     * with the smallest Game.approxDistance; ties keep the first found. Without retreatFlag the
     * box is 80 pixels either side and only above (dy below 0), and lastTarget is reset; with it
     * the box is 60 pixels in every direction and lastTarget is skipped.
     */
    final Actor2 findNearestTarget() {
        Actor2 s1 = null;
        int i = 0x7fffffff;
        int j = !retreatFlag ? 80 : 60;
        int k = !retreatFlag ? 0 : j;
        lastTarget = !retreatFlag ? -1 : lastTarget;
        for (int i1 = Game.listHead; i1 >= 0; i1 = Game.nextLink[i1]) {
            Actor2 s = Game.actors[i1];
            if (s.type != 25 || s.ownerIndex == lastTarget)
                continue;
            int j1 = s.posX - posX >> 8;
            int k1 = s.posY - posY >> 8;
            if (j1 > -j && j1 < j && k1 > -j && k1 < k) {
                int l1;
                if ((l1 = Game.approxDistance(j1, k1)) < i) {
                    s1 = s;
                    i = l1;
                }
            }
        }

        return s1;
    }

    /**
     * Only in substates 0 and 1: returns the neighbour on the side stateWalk calls back when it is
     * in subState 27.
     */
    final Actor2 findAdjacentSprite() {
        if (subState != 0 && subState != 1)
            return null;
        Actor2 s;
        if ((s = !hasFlag(0x80000001) ? backSprite : frontSprite) != null && s.subState == 27)
            return s;
        return null;
    }

    /**
     * With flag 0x80000001 clear, true gives key 8 and false key 4; the flag swaps them.
     */
    final int directionKey(boolean flag) {
        if (flag ^ hasFlag(0x80000001))
            return 8;
        else
            return 4;
    }

    /**
     * With flag 0x80000001 clear, true gives 64 and false 32; the flag swaps them.
     */
    final int sideKey(boolean flag) {
        if (flag != hasFlag(0x80000001))
            return 64;
        else
            return 32;
    }

    /**
     * With 0x40008000 set and key 1 up, it returns false only when key 2 is up and the tile 2
     * pixels beside and 2 below (8-pixel tiles) is 10 or more; otherwise y goes to the 8-pixel
     * grid 32 pixels lower, 128 for a y of 100, and substate 5 starts. With the flag clear or key
     * 1 down it enters substate 7 with state 17.
     */
    final boolean tryJumpOver() {
        if (hasFlag(0x40008000) && !Game.isKeyDown(1)) {
            if (!Game.isKeyDown(2)
                    && Actor2.tileAt(((posX >> 8) + (hasFlag(0x80000001) ? -2 : 2)) / 8, ((posY >> 8) + 2) / 8) >= 10)
                return false;
            setState2(5);
            posY = ((posY >> 8) + 32) / 8 * 8 << 8;
            moveTo(14, (short)8214, (short)-1);
            return true;
        }
        setProp((short)8193, 17);
        setState2(7);
        return true;
    }

    /**
     * Shared event check, in order: a target (0x40004000 lets checkTargets start without a key),
     * an overlap actor (state 0 gives substate 33, 2 gives 27, 1 gives 10), a pendingTarget,
     * hitSpike, a pit, substate 9, then support. It returns true when one of these took over; the
     * prevState and counter tests stop a substate just left from being re-entered in its first
     * frames.
     */
    final boolean checkEvents() {
        setFlag(0x40004000);
        if (checkTargets(4))
            return true;
        clearFlag(0x40004000);
        if (overlapSprite != null) {
            if (overlapSprite.state == 0 && (prevState != 33 || counter > 3)) {
                posY = overlapSprite.posY;
                Game.readActorRect(overlapSprite.ownerIndex, Actor2.boxA);
                setProp((short)8203, Actor2.boxA[0]);
                setProp((short)8204, Actor2.boxA[2]);
                setProp((short)8206, overlapSprite.posY >> 8);
                if (posX < Actor2.boxA[0] << 8)
                    posX = Actor2.boxA[0] << 8;
                else
                if (posX > Actor2.boxA[2] << 8)
                    posX = Actor2.boxA[2] << 8;
                setState2(33);
            } else
            if (overlapSprite.state == 2 && (prevState != 27 || counter > 3)) {
                posX = overlapSprite.posX;
                posY = overlapSprite.posY;
                applyPush(overlapSprite.dirSign());
                setState2(27);
            } else
            if (overlapSprite.state == 1 && (prevState != 10 || counter > 3)) {
                posX = overlapSprite.posX;
                setState2(10);
                int i = overlapSprite.getProp((short)16391) << 8;
                if (posY < i)
                    posY = i;
            }
            // A reported overlapSprite ends the check even when its state starts nothing.
            return true;
        }
        if (pendingTarget != null && (subState != 24 || pendingTarget == pendingSprite)) {
            setState2(25);
            return true;
        }
        Game.updateFocusActor(0);
        if (Actor2.hitSpike) {
            applyDamage(this, health);
            nextState = 42;
            return true;
        }
        // A pit is taken only with velY below 4096 and not in the first 5 frames after leaving
        // substate 6.
        if (Actor2.pitAhead && (prevState != 6 || counter > 5) && velY < 4096) {
            effectSprite.clearFlag(0x40000100);
            posX = Actor2.pitX;
            posY = Actor2.pitY;
            setState2(6);
            return true;
        }
        if (Actor2.blockedAhead) {
            velX = 0;
            // Substate 9 needs normal mode, velY below 4096, 0x40000400, key 1 or sideKey(false)
            // or the 0x41000000 flag, and touchEdge.
            if (!inAltMode && velY < 4096 && hasFlag(0x40000400) && (Game.isKeyDown(1 | sideKey(false)) || hasFlag(0x41000000)) && Actor2.touchEdge) {
                setState2(9);
                moveTo(21, (short)8214, (short)-1);
                return true;
            }
        }
        // With retreatFlag any support ends the substate: a ceiling ahead, when touchTop is not
        // reported or neither side touch is, and with velY below 4096, enters substate 7 in state
        // 18; otherwise substate 21.
        if (retreatFlag && Actor2.blockedAny) {
            if (Actor2.ceilAhead && (!Actor2.touchRight && !Actor2.touchLeft || !Actor2.touchTop) && velY < 4096) {
                posX = Actor2.ceilX;
                posY = Actor2.ceilY;
                applyPush(Actor2.wallDir);
                setProp((short)8193, 18);
                setState2(7);
                clearFlag(0x40008000);
            } else {
                setState2(21);
            }
            return true;
        }
        // Negative velY is zeroed when blockedBelow is reported.
        if (Actor2.blockedBelow && velY < 0)
            velY = 0;
        return false;
    }

    /**
     * Handler of substate 6: when tryJumpOver declines, key group 97 enters substate 9 in state
     * 20; when it accepts, 0x40008000 is cleared.
     */
    final void stateLanding() {
        if (!tryJumpOver()) {
            if (Game.isKeyDown(97)) {
                hintFlags = 0x60d;
                setState2(9);
                moveTo(20, (short)-1, (short)8223);
                setFlag(0x40000100);
            }
        } else
            clearFlag(0x40008000);
    }

    /**
     * Applies i damage from s and picks the reaction. Actor2.attackFlag starts at 1 and becomes -1
     * when the hit is refused or ends in state 42. A player with no health, substate 17 or 26 hit
     * by anyone but currentTarget, and waitFrames immunity (skipped for type 28) refuse the hit.
     * Returns true only when an accepted hit has i above 0.
     */
    final boolean applyDamage(Actor2 s, int i) {
        Actor2.attackFlag = 1;
        if (health <= 0) {
            Actor2.attackFlag = -1;
            return false;
        }
        if ((subState == 17 || subState == 26) && s != currentTarget) {
            Actor2.attackFlag = -1;
            return false;
        }
        boolean flag = false;
        if (s.type != 28) {
            // In substate 12 a source for which isLeftOf holds is blocked: type 3 still deals 2,
            // capped to leave 1 health, so with 2 health it deals 1; any other deals 0.
            if (subState == 12) {
                if (isLeftOf(s)) {
                    if (s.type == 3) {
                        i = 2;
                        if (i >= health)
                            i = health - 1;
                    } else
                        i = 0;
                    Game.playSound(11);
                    setState(!inAltMode ? 30 : 124);
                    setFlag(0x44000000);
                    spawnRelative(14, 19, !hasFlag(0x80000001), 0, -0x2600);
                    flag = true;
                    Actor2.attackFlag = -1;
                }
            } else
            if (waitFrames > 0 && s != this) {
                return false;
            }
        }
        // Substate 21 and state 120 take the damage without a reaction state.
        if (subState == 21) {
            flag = true;
        } else
        if (state == 120) {
            flag = true;
        }
        if (s != this)
            alignTo(s);
        // A type 16 source reloads the frame and snaps the player beside it.
        if (s.type == 16) {
            loadFrame();
            posX = snapLeft(s);
        }
        if (i > 0) {
            // A positive hit sets 15 frames of immunity and the HUD flag; health is clamped at 0.
            waitFrames = 15;
            health -= i;
            if (health < 0)
                health = 0;
            Game.hitFlash = true;
            Game.hud.setFlag(0x40004000);
        }
        nextState = state;
        if (health > 0) {
            if (flag) {
                if (i > 0)
                    return true;
                else
                    return false;
            }
            // With health left: substate 10 uses 115, or 108 against a type 4 source in state 20
            // with the obstacle push disabled; substates 26 and 40 use 58, 33 uses 113, 4 uses 37,
            // retreatFlag 36, and otherwise 34 or 35 with flags2 bit 4.
            if (subState == 10) {
                if (s.type == 4) {
                    if (state == 108) {
                        clearFlag(0x44000000);
                        return true;
                    }
                    if (s.state == 20) {
                        flags2 &= ~8;
                        clearFlag(0x44000000);
                        setState(108);
                        return true;
                    }
                    nextState = 115;
                } else {
                    nextState = 115;
                }
            } else
            if (subState == 26 || subState == 40)
                nextState = 58;
            else
            if (subState == 33) {
                flags2 &= ~2;
                nextState = 113;
            } else
            if (subState == 4)
                nextState = 37;
            else
            if (retreatFlag)
                nextState = 36;
            else {
                nextState = !autoWalk | inAltMode ? 34 : 35;
                flags2 |= 4;
            }
        } else {
            // Without health the state is 122 in substate 36 or against type 48, 114 in substates
            // 10 and 33, else 42 with attackFlag -1.
            if (subState == 36)
                nextState = 122;
            else
            if (s.type == 48)
                nextState = 122;
            else
            if (subState == 10) {
                nextState = 114;
            } else
            if (subState == 33) {
                nextState = 114;
            } else {
                nextState = 42;
                Actor2.attackFlag = -1;
            }
            Game.playSound(3);
            setFlag(0x42000000);
        }
        // No health goes through moveTo with prop 8223, otherwise setState. Substate 16 then
        // starts with retreatFlag restored, since setState2 clears it.
        if (health <= 0)
            moveTo(nextState, (short)-1, (short)8223);
        else
            setState(nextState);
        pendingSprite = null;
        boolean flag1 = retreatFlag;
        setState2(16);
        retreatFlag = flag1;
        Game.cameraFree = true;
        if (i > 0)
            return true;
        else
            return false;
    }

    /**
     * Handler of substate 16. Most states return to a substate at flag 0x48000000; state 36 enters
     * 21 on support or re-checks events after frame 4. The default stops horizontal motion, sets
     * state 42 on support while moving down, overrides the camera with 0x3000000 and sets screen
     * state 24 at counter 30 with the flag.
     */
    final void stateSwing() {
        flags2 |= 2;
        boolean pressed = hasFlag(0x48000000);
        switch (state) {
            case 113:
                if (hasFlag(0x48000000))
                    setState2(33);
                break;
            case 115:
                if (hasFlag(0x48000000))
                    setState2(10);
                break;
            case 58:
                flags2 |= 4;
            case 34:
            case 35:
                if (pressed)
                    setState2(0);
                break;
            case 37:
                if (pressed)
                    setState2(4);
                break;
            case 36:
                Game.updateFocusActor(0);
                if (Actor2.blockedAny) {
                    if (health > 0)
                        setState2(21);
                    else {
                        nextState = 42;
                        Actor2.attackFlag = -1;
                    }
                    return;
                }
                if (health > 0 && counter > 4 && checkEvents())
                    return;
                break;
            default:
                accX = velX = 0;
                if (velY > 0) {
                    Game.updateFocusActor(0);
                    if (Actor2.blockedAny) {
                        velY = accY = 0;
                        nextState = 42;
                    }
                }
                if (pressed && counter == 30)
                    Game.setScreenState(24);
                pendingFlags |= 0x3000000;
        }
    }

    /**
     * Handler of substate 17, running the state setState2 case 17 chose against currentTarget.
     * Each state waits for a counter, a frame number or flag 0x48000000 in pressed, then damages
     * or releases the target; 99-damage hits add to Game.statValues[3] and several endings reset
     * timer from Game.typeTimes.
     */
    final void stateCatch() {
        boolean pressed = hasFlag(0x48000000);
        int i;
        switch (state) {
            default:
                break;
            case 43:
                if (counter >= getProp((short)8198)) {
                    posX = pendingSprite.posX;
                    posY = pendingSprite.posY;
                    pendingSprite = null;
                    nextState = 73;
                    setState(nextState);
                    currentTarget.bounce();
                    currentTarget.setProp((short)8196, 4);
                    currentTarget.enterState(12);
                    Game.playSound(12);
                }
                return;
            case 61:
                // Waits 12 frames when Game.fastTimers is set, else 4. A type 3 target is handled
                // at once as state 69 by assigning state directly and calling this method again
                // with the flag set.
                if (counter >= (Game.fastTimers ? 12 : 4)) {
                    if (currentTarget.type == 3) {
                        setFlag(0x48000000);
                        state = 69;
                        stateCatch();
                    } else {
                        nextState = 62;
                        setState(nextState);
                        posY = currentTarget.posY + (currentTarget.getProp((short)8221) << 8);
                        Game.playSound(12);
                        currentTarget.applyDamage(this, 99);
                        Game.statValues[3]++;
                    }
                }
                return;
            case 62:
                if (pressed) {
                    // scanForPartner -3 enters substate 3 with state 7, -2 has already entered
                    // substate 25, and any other result gives 63.
                    int j = scanForPartner();
                    if (j == -3) {
                        setFlag(0x40000400);
                        setFlag(0x40001000);
                        setState2(3);
                        nextState = 7;
                    } else
                    if (j != -2) {
                        nextState = 63;
                        resetIdle();
                    }
                    Game.playSound(12);
                }
                return;
            case 63:
                if (pressed) {
                    timer = Game.typeTimes[type];
                    currentTarget = null;
                    setState2(0);
                }
                return;
            case 66:
                // tryStartNext runs every frame, so a substate change may replace this state;
                // counter 4 deals 99 damage. At flag 0x48000000 with no change, substate 5 keeps
                // velX, and 0x40100000 makes setState2 case 21 pick state 63.
                boolean flag = tryStartNext();
                if (counter == 4) {
                    timer = Game.typeTimes[type];
                    Game.playSound(12);
                    currentTarget.applyDamage(this, 99);
                    Game.statValues[3]++;
                    currentTarget = null;
                }
                if (pressed && !flag) {
                    int k = velX;
                    setState2(5);
                    setState(nextState);
                    velX = k;
                    setFlag(0x40100000);
                    return;
                }
                return;
            case 64:
                // Waits for canSee(currentTarget) or the flag, then snaps beside the target and
                // sets it to state 21.
                if (canSee(currentTarget) || pressed) {
                    nextState = 65;
                    setState(nextState);
                    posX = snapLeft(currentTarget);
                    currentTarget.enterState(21);
                    Game.playSound(12);
                }
                return;
            case 65:
                if (pressed) {
                    currentTarget.applyDamage(this, 99);
                    Game.statValues[3]++;
                    currentTarget = null;
                    setState2(1);
                    moveTo(nextState, (short)8214, (short)-1);
                }
                return;
            case 67:
                if (counter == 5) {
                    Game.playSound(12);
                    currentTarget.applyDamage(this, 99);
                    Game.statValues[3]++;
                }
                if (pressed) {
                    setState2(5);
                    moveTo(14, (short)8214, (short)8223);
                }
                return;
            // States 78 to 80 and 69 to 70 count 16384 presses with effectSprite shown; three or
            // more continue the move, fewer call bounce on the target and send it to state 11 or
            // 21.
            case 78:
                if (pressed) {
                    nextState = 79;
                    currentTarget.setState(0);
                    missCount = 0;
                    effectSprite.setFlag(0x40000100);
                    effectSprite.posX = posX;
                    effectSprite.posY = posY - 0x2666;
                    effectSprite.setState(16);
                    pendingSprite = currentTarget;
                    return;
                }
                return;
            case 79:
                if (pressed) {
                    effectSprite.clearFlag(0x40000100);
                    if (missCount >= 3) {
                        nextState = 80;
                        currentTarget.enterState(20);
                        // The target's velX is a third of the gap to snapRight of the player.
                        currentTarget.velX = (currentTarget.snapRight(this) - currentTarget.posX) / 3;
                    } else {
                        setState2(1);
                        currentTarget.bounce();
                        currentTarget.nextState = 11;
                        currentTarget.enterState(6);
                        currentTarget.clearFlag(0x40000800);
                        pendingSprite = null;
                    }
                    Game.playSound(12);
                    return;
                }
                if (Game.isKeyDown(16384)) {
                    missCount++;
                    return;
                }
                return;
            case 80:
                // At frame 2 the target enters state 12 with prop 8196 28; until the flag it is
                // kept at snapRight.
                if (frame == 2) {
                    pendingSprite = null;
                    currentTarget.setProp((short)8196, 28);
                    currentTarget.enterState(12);
                }
                if (!pressed)
                    currentTarget.posX = currentTarget.snapRight(this);
                if (pressed) {
                    timer = Game.typeTimes[type];
                    autoWalk = false;
                    setState2(0);
                }
                return;
            case 69:
                if (canSee(currentTarget) || pressed) {
                    if (pressed) {
                        nextState = 70;
                        posX = currentTarget.posX;
                        posY = currentTarget.posY;
                        currentTarget.setProp((short)8196, 2);
                        currentTarget.enterState(12);
                        missCount = 0;
                        effectSprite.setFlag(0x40000100);
                        effectSprite.posY = posY - 0x3333;
                        // effectSprite x is the half-width of props 8214 and 8215 in pixels past
                        // the player.
                        effectSprite.posX = posX + (getProp((short)8214) + getProp(((short)8215)) << 8) / 2;
                        effectSprite.setState(16);
                    } else {
                        posX = snapLeft(currentTarget);
                    }
                }
                return;
            case 70:
                if (pressed) {
                    effectSprite.clearFlag(0x40000100);
                    if (missCount >= 3) {
                        // The target's health is set to -1 directly, without applyDamage.
                        currentTarget.health = -1;
                        currentTarget = null;
                        if ((i = scanForPartner()) == -3) {
                            setFlag(0x40000400);
                            setFlag(0x40001000);
                            setState2(3);
                            flags2 &= ~8;
                            nextState = 7;
                        } else
                        if (i != -2)
                            nextState = 72;
                        Game.playSound(12);
                        return;
                    }
                    setState2(5);
                    nextState = 71;
                    currentTarget.bounce();
                    currentTarget.nextState = 21;
                    currentTarget.enterState(6);
                    currentTarget.clearFlag(0x40000800);
                    currentTarget = null;
                    return;
                }
                if (Game.isKeyDown(16384))
                    missCount++;
                return;
            case 72:
                if (pressed) {
                    timer = Game.typeTimes[type];
                    queueAction(0);
                }
                return;
            case 73:
                // Targets are checked before the flag, so a new move can start before state 73
                // ends.
                if (checkTargets(inAltMode ? 34 : 1))
                    return;
                if (pressed) {
                    currentTarget = null;
                    setState2(1);
                }
                return;
        }
    }

    /**
     * Tests index i against one candidate: for 3 and 5 the nearest actor from findNearest with
     * direction 1 or -1, for the rest the side target by flag 0x80000001. It must have health, the
     * type and orientation the index needs, a clear line at prop 8221 height and an overlap with
     * the index's hitOffsets box; for 0 and 1 an overlap with pushOffsets bounces it instead.
     */
    final Actor2 findTarget2(int i) {
        Actor2 s2 = null;
        Actor2 s1;
        if (i == 3) {
            s1 = findNearest(-1, 1, 192, 0, 1);
        } else
        if (i == 5) {
            s1 = findNearest(-1, 1, 192, 0, -1);
        } else {
            s1 = hasFlag(0x80000001) ? leftTarget : rightTarget;
        }
        if (s1 == null)
            return null;
        if (s1.health <= 0)
            return null;
        if (i == 1 && s1.type != 3) {
            // Index 1 accepts type 3 only; a type 1 or 2 within distance 3 for which
            // isLeftOf(this) is false is bounced.
            if (distanceTo(s1) <= 3 && !s1.isLeftOf(this) && (s1.type == 1 || s1.type == 2))
                s1.bounce();
            return null;
        }
        if (i == 3 && s1.type == 4 && s1.state != 23 && s1.state != 16)
            return null;
        if (i == 5) {
            if (s1.type != 1 || s1.hasFlag(0x80000001) != (posX > s1.posX))
                return null;
        } else
        if (i != 3) {
            if ((s1.type != 1 && s1.type != 3 && s1.type != 2) || s1.hasFlag(0x80000001) != hasFlag(0x80000001) || s1.hasFlag(0x80000001) != posX > s1.posX)
                return null;
        }
        if (!Game.isLineClear(s1.posX >> 8, (s1.posY >> 8) + getProp((short)8221), posX >> 8, (posY >> 8) + getProp((short)8221)))
            return null;
        // boxA is the player's box 1 shifted to the candidate: minus its pixel x, and minus its
        // pixel y plus its prop 8223.
        readBox(1, Actor2.boxA);
        int k = (s1.posY >> 8) + s1.getProp((short)8223);
        Actor2.boxA[0] -= s1.posX >> 8;
        Actor2.boxA[1] -= k;
        Actor2.boxA[2] -= s1.posX >> 8;
        Actor2.boxA[3] -= k;
        System.arraycopy(hitOffsets, i << 2, Actor2.boxB, 0, 4);
        if (Game.rectsOverlap(Actor2.boxA, Actor2.boxB)) {
            if (i != 0 && i != 1)
                return s1;
            System.arraycopy(pushOffsets, i << 2, Actor2.boxB, 0, 4);
            if (!Game.rectsOverlap(Actor2.boxA, Actor2.boxB))
                return s1;
            s1.bounce();
        }
        return null;
    }

    /**
     * Tries findTarget2 for each set bit of mask from bit 0 up, the bit position being the index,
     * and keeps the first hit; mask 34 tries 1 then 5. Failing that, findAdjacentSprite gives
     * index -1. The move starts on a 16384 press or with 0x40004000: -1 enters substate 32, others
     * 17 with the index in prop 8196. Returns true only when a move started.
     */
    final boolean checkTargets(int mask) {
        int i = 0;
        while (mask != 0) {
            if ((mask & 1) != 0) {
                if ((currentTarget = findTarget2(i)) != null)
                    break;
            }
            mask >>= 1;
            i++;
        }
        if (currentTarget == null) {
            currentTarget = findAdjacentSprite();
            i = -1;
        }
        if (currentTarget == null) {
            if (!effectSprite.hasFlag(0x40000200))
                effectSprite.clearFlag(0x40000100);
            Game.setPaused(false);
            return false;
        }
        if (currentTarget == heldSprite)
            return false;
        // A type 2 target found by index is set to state 32 and aligned to the player, and nothing
        // starts.
        if (currentTarget.type == 2 && i != -1) {
            currentTarget.setState(32);
            currentTarget.alignTo(this);
            return false;
        }
        if (i == 5) {
            effectSprite.posY = posY - 0x2000;
            effectSprite.posX = posX;
        } else {
            effectSprite.posY = currentTarget.posY - 0x2000;
            effectSprite.posX = currentTarget.posX;
        }
        effectSprite.setFlag(0x40000100);
        if (effectSprite.state != 5)
            effectSprite.setState(5);
        // Without a press effectSprite stays; index 2 also pauses until setState2 or a call with
        // no target unpauses.
        if (!Game.isKeyDown(16384) && !hasFlag(0x40004000)) {
            if (i == 2)
                Game.setPaused(true);
            return false;
        }
        clearFlag(0x40004000);
        if (i == -1) {
            setState2(32);
            return true;
        } else {
            effectSprite.clearFlag(0x40000100);
            currentTarget.enterState(13);
            currentTarget.setFlag(0x40000800);
            setProp((short)8196, i);
            setState2(17);
            return true;
        }
    }

    /**
     * In alt mode draws from the player's anchor (prop 8216 or 8218 by flag 0x80000001, plus 8217)
     * to the lock point or the target's mirrored anchor, passing animSet, 50 and 5 to drawAimLine;
     * negative lockX or lockY draws nothing.
     */
    final void updateTargetLine() {
        if (inAltMode && lockX >= 0 && lockY >= 0 && pendingSprite != null) {
            int i1;
            int j1;
            // a locked point is used while panning, else the target's anchor
            if (lockX > 0 && lockY > 0) {
                i1 = lockX >> 8;
                j1 = lockY >> 8;
            } else {
                i1 = pendingSprite.getProp(hasFlag(0x80000001) ? (short)8218 : (short)8216) + (pendingSprite.posX >> 8);
                j1 = pendingSprite.getProp((short)8217) + (pendingSprite.posY >> 8);
            }
            drawAimLine(getProp(hasFlag(0x80000001) ? (short)8216 : (short)8218) + (posX >> 8), getProp((short)8217) + (posY >> 8),
                    i1, j1, animSet, 50, 5);
            return;
        }
    }

    /**
     * Draws the current frame, whose index is bits 6 to 15 of the frameData entry, with tile frame
     * set 1 in alt mode and 0 otherwise. Unless a focus actor is active and pathId is at least 0,
     * the sprite is drawn 6 pixels (0x600) higher while the HUD shows, and posY is restored
     * afterwards.
     */
    final void render(Graphics g1) {
        if (type == 19) {
            super.render(g1);
            return;
        }
        // The aim line is drawn before the sprite.
        updateTargetLine();
        boolean flag = false;
        if (Game.focusIndex >= 0 && pathId >= 0)
            flag = false;
        else
            flag = true;
        if (flag && !Game.hudHidden)
            posY -= 0x600;
        AnimSet anim = Game.animSetTable[animSet];
        int i = anim.frameData[state][frame] >> 6 & 0x3ff;
        if (inAltMode)
            setTileFrame(Game.tileFrames[0], 1);
        else
            setTileFrame(Game.tileFrames[0], 0);
        anim.drawFrame(i, (posX >> 8) - Game.cameraX, (posY >> 8) - Game.cameraY, hasFlag(0x80000001));
        if (flag && !Game.hudHidden)
            posY += 0x600;
    }

    /**
     * Sets the mode, type 0 or 8, clears autoWalk and requests garbage collection with System.gc.
     */
    final void setMode(boolean flag) {
        inAltMode = flag;
        type = !inAltMode ? 0 : 8;
        autoWalk = false;
        System.gc();
    }

    /**
     * Opens a six-frame window: update counts cooldown down, and a 16384 press inside it sets
     * 0x40800000, cleared here first; action is the state setState2 case 8 reads from prop 8200.
     */
    public final void startCooldown(int action) {
        cooldown = 6;
        clearFlag(0x40800000);
        counter = 0;
        setProp((short)8200, action);
    }

    /**
     * Handler of substate 8. It calls trySwing each frame, and in state 101 a type 1 hitTarget is
     * sent through state 27 to 30. At flag 0x48000000, 100 continues to 101 after a hit, 101 to
     * 102, and anything else returns to substate 1.
     */
    public final void updateSelection() {
        boolean flag = true;
        if (trySwing(-1))
            setFlag(0x40080000);
        if (state == 101 && hitTarget != null && hitTarget.type == 1) {
            hitTarget.nextState = 30;
            hitTarget.enterState(27);
            hitTarget.clearFlag(0x40000100);
        }
        if (!hasFlag(0x48000000))
            return;
        if (state == 100) {
            if (hasFlag(0x40080000)) {
                nextState = 101;
                Game.setBanner(67);
            } else {
                flag = false;
            }
        } else
        if (state == 101) {
            nextState = 102;
        } else {
            flag = false;
        }
        if (!flag) {
            clearFlag(0x40080000);
            setState2(1);
        }
    }

    /**
     * Tests the player's box 2 against box 1 of leftTarget, then rightTarget. The first overlap
     * whose type lacks bit 8 in Game.typeFlags, or has a clear line, becomes hitTarget and gets i
     * damage through its applyDamage, whose result is returned. A negative i draws damage from
     * Game.randomRange(2, 9).
     */
    final boolean trySwing(int i) {
        if (i < 0)
            i = Game.randomRange(2, 9);
        readBox(2, Actor2.boxA);
        if (leftTarget != null) {
            leftTarget.readBox(1, Actor2.boxB);
            if (Game.rectsOverlap(Actor2.boxA, Actor2.boxB)) {
                if (0 == (8 & Game.typeFlags[leftTarget.type]) || Game.isLineClear(leftTarget.posX >> 8, (leftTarget.posY >> 8) + leftTarget.getProp((short)8221), posX >> 8, posY >> 8)) {
                    hitTarget = leftTarget;
                    return leftTarget.applyDamage(this, i);
                }
            }
        }
        if (rightTarget != null) {
            rightTarget.readBox(1, Actor2.boxB);
            if (Game.rectsOverlap(Actor2.boxA, Actor2.boxB)) {
                if (0 == (8 & Game.typeFlags[rightTarget.type]) || Game.isLineClear(rightTarget.posX >> 8, (rightTarget.posY >> 8) + rightTarget.getProp((short)8221), posX >> 8, posY >> 8)) {
                    hitTarget = rightTarget;
                    return rightTarget.applyDamage(this, i);
                }
            }
        }
        return false;
    }

}
