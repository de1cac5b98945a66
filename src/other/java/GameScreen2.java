/*
 * Runs one controllable character as a state machine on top of GameObject. update() is the
 * per-tick entry: it counts down timers, calls updateState(), applies the chosen animation state,
 * resolves wall, ground and neighbour contacts, moves the object and repositions the camera
 * through flushCamera(). updateState() dispatches on mode to a handler that reads keys and the
 * GameObject collision booleans refreshed by screen.pollInput(0), and either sets nextState for
 * the animation or switches mode through setState2(). setState2() resets counter, actionFlags and
 * several flags and picks the new mode's first nextState, so handlers call it rather than writing
 * mode directly. The static fields are shared scratch; update() wipes the per-tick target and
 * neighbour references at its end, and this class itself only ever clears leftNeighbour,
 * rightNeighbour, aheadFirst, aheadSecond, nearestObject, nearbyFoe and lastHitTarget.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameObject {

    /**
     * Set to 60 by reset(); nothing in this class reads it.
     */
    static int frameRate;
    /**
     * Bit mask read by update() after updateState(): bit 1 stops horizontal movement on
     * hitWallRight, bit 2 on hitWallAbove, bit 4 runs the ground checks (hitWallLeft kills, no
     * solid contact starts a fall, a slope starts mode 7), bit 8 resolves overlap with a
     * neighbour, and bit 0x10 moves by velocity without calling move(). setState2() resets it to 8
     * on every mode change.
     */
    static int actionFlags;
    /**
     * When true, requestState() detours through mode 13 and setState2() sends modes 0 and 1 into
     * their alternate branches; setPlayerMode() and alt mode force it back to false.
     */
    static boolean isSneaking;
    /**
     * ownerIndex that findClosestEnemy() skips; setState2(25) sets it, and findClosestEnemy()
     * resets it to -1 whenever isRetreating is false.
     */
    static int lockedIndex;
    /**
     * Object the character is locked onto; chase(), pickFacingPose(), pushBack() and
     * updateHighlight() dereference it, so they run only after tryEngage() or another path has set
     * it.
     */
    static GameObject focusTarget;
    /**
     * savedX and savedY hold the travelling point of chase(): tryEngage() sets both to -1, chase()
     * seeds them with the current position and advances them, and resets them to 0 when it
     * launches; updateHighlight() draws only while both are zero or more.
     */
    static int savedX;
    static int savedY;
    /**
     * The two candidates tryHit() tests, aheadFirst first; elsewhere the facing flag 0x80000001
     * picks aheadFirst when set and aheadSecond when clear.
     */
    static GameObject aheadFirst;
    static GameObject aheadSecond;
    /**
     * Object that the last successful overlap in tryHit() passed its hit to; handleSpecial() reads
     * it right after calling tryHit().
     */
    static GameObject pickedTarget;
    /**
     * Object chosen by pickAction() for a multi-tick interaction; the mode 17, 26, 31, 32 and 34
     * code dereferences it without a null check except in mode 34.
     */
    static GameObject actionTarget;
    /**
     * Marker object spawned once in reset(); its flag 0x40000100 is set or cleared to switch it on
     * and off and it is usually placed 0x5000, 80 whole units, above an anchor.
     */
    static GameObject cursorSprite;
    /**
     * Target handed to mode 25; setState2(25) copies its position and attributes, so it must be
     * non-null whenever mode 25 is entered.
     */
    static GameObject pendingTarget;
    /**
     * Mirrors the object type: setPlayerMode() keeps isAltMode true exactly when type is 8.
     */
    static boolean isAltMode;
    /**
     * Only handled by key 1024 in update(): a positive value is cleared and screen.setFollow(true)
     * is called.
     */
    static int extraTimer;
    static int idleTicks;
    /**
     * Default camera offsets; flushCamera() takes the low and second bytes from here whenever
     * dirtyFlags leaves them zero, and setState2() restores 0x60D on each mode change.
     */
    static int pendingFlags;
    /**
     * setState2() clears it on every mode change and passes the old value to case 23 as
     * wasRetreating; several modes set it again, and it narrows findClosestEnemy()'s range, picks
     * hurt state 37 in takeHit() and lets checkTargets() end a fall on solid ground.
     */
    static boolean isRetreating;
    /**
     * Counted down once per update(); while above zero, takeHit() ignores hits from any attacker
     * other than the character itself or a type 24 object, and handlers set it to 5 or 15.
     */
    static int cooldownTicks;
    /**
     * Counts 16384 key presses during the mash windows of mode 36 and states 82 and 91; three or
     * more presses take the success branch.
     */
    static int hitCount;
    /**
     * Mode in force before the last setState2() call; checkTargets() and mode 24 compare it with
     * counter so a just-left mode is not re-entered in the next few ticks.
     */
    static int previousState;
    /**
     * One-shot camera override consumed and zeroed by flushCamera() at the end of each update();
     * the top byte selects the camera rule and the low two bytes override pendingFlags.
     */
    static int dirtyFlags;
    /**
     * Press window opened by setPendingAction() with 6 ticks; a 16384 press while it runs sets
     * flag 0x40800000 and sets it to -1 so the window closes.
     */
    static int stunTimer;
    /**
     * Set by setState2(25) when pendingTarget's attribute 0x400B is 1; handleCollect() state 53
     * then advances on its own instead of waiting for keys.
     */
    static boolean isComboReady;
    /**
     * Only tested for null by setState2(21), which spawns a type 14 object when it is null.
     */
    static GameObject nearbyFoe;
    static GameObject leftNeighbour;
    static GameObject rightNeighbour;
    /**
     * Its state chooses the mode checkTargets() enters: 0 gives mode 33, 1 gives mode 10 and 2
     * gives mode 27; modes 10, 33 and ensureTarget() need it non-null.
     */
    static GameObject nearestObject;
    static GameObject lastHitTarget;

    /**
     * Puts the character back at its starting values; the marker sprite is spawned before
     * super.reset() and the alternate mode is chosen after it from the current type.
     */
    final void reset() {
        health = 60;
        frameRate = 60;
        lockedIndex = -1;
        stunTimer = -1;
        cursorSprite = spawnRelative(9, 7, false, 0, 0);
        focusTarget = null;
        pendingTarget = null;
        nearestObject = null;
        leftNeighbour = null;
        rightNeighbour = null;
        dirtyFlags = 0;
        super.reset();
        // type is read before setPlayerMode() rewrites it to 8 or 0, so an object already of type
        // 8 comes back in alt mode.
        setPlayerMode(type == 8);
        snapToGround();
        isSneaking = false;
        // isSneaking was just cleared, so setState2(0) only picks nextState (1, or 3 in alt mode);
        // setState() then applies it now instead of waiting for the next update().
        setState2(0);
        setState(nextState);
        // Places the camera immediately so the first frame is drawn around the reset position.
        flushCamera();
    }

    /**
     * Called once from update() between the timer countdown and setState(nextState); counter
     * counts ticks in the current mode because setState2() zeroes it. Nothing follows the switch,
     * so break and return end the tick the same way, and a mode with no case, such as 18, 22, 28
     * or 37, does nothing here.
     */
    final void updateState() {
        // Incremented before dispatch, so the first tick after setState2() sees counter 1, not 0.
        counter++;
        switch (mode) {
            case 0:
                handleWalking();
                return;
            case 1:
                handleRunning();
                return;
            case 2:
                handleGrab();
                return;
            case 3:
                handleHurt();
                return;
            case 4: {
                // States 13 and 14 are the two nextState values setState2(4) picks from
                // isSneaking.
                if (state == 13 || state == 14) {
                    // Flag 0x40800000 is set by a 16384 press inside the stunTimer window opened
                    // by setPendingAction(); mode 8 then takes its pose from the attribute that
                    // call stored.
                    if (hasFlag(0x40800000)) {
                        setState2(8);
                    } else {
                        actionFlags |= 4;
                        // 97 is the bitwise OR of 1, 32 and 64, the bits used singly elsewhere, so
                        // any of those keys counts.
                        if (screen.keyPressed(97)) {
                            screen.pollInput(0);
                            // A hitWallBelow result right after polling keeps the character in
                            // this mode instead of returning to mode 0.
                            if (GameObject.hitWallBelow) {
                                return;
                            }
                            setState2(0);
                            return;
                        }
                        // keyMask(true) gives 8 or 4 depending on facing, so this fires on key 2
                        // or the facing-side direction key.
                        if (screen.keyPressed(2 | keyMask(true))) {
                            nextState = 20;
                            actionFlags |= 5;
                            return;
                        }
                        // keyMask(false) is the key on the side opposite to the facing, so
                        // pressing it turns the character round.
                        if (screen.keyPressed(keyMask(false))) {
                            reverseDirection();
                            return;
                        }
                        if (screen.keyPressed(16384)) {
                            screen.pollInput(0);
                            if (GameObject.hitWallBelow) {
                                return;
                            }
                            setState2(15);
                            return;
                        }
                    }
                } else if (state == 20) {
                    // Bits 1 and 4 keep the right-wall and ground checks active in update() during
                    // state 20.
                    actionFlags |= 5;
                    // When lastHitTarget is present the character turns to it, starts mode 15 and
                    // sets its busy field to false; otherwise the pose returns to 13 or 14.
                    if (hasFlag(0x48000000)) {
                        if (lastHitTarget != null) {
                            faceTowards(lastHitTarget);
                            setState2(15);
                            lastHitTarget.busy = false;
                            return;
                        }
                        nextState = isSneaking ? 14 : 13;
                        return;
                    }
                }
                break;
            }
            case 5: {
                // checkTargets() may itself switch mode, so a true result ends the tick.
                if (checkTargets()) {
                    return;
                }
                if (state == 16) {
                    // tryEngage() is only tried in alt mode and only on a 16384 press, thanks to
                    // short-circuit evaluation.
                    if (isAltMode && screen.keyPressed(16384) && tryEngage(null)) {
                        return;
                    }
                } else if (state == 83) {
                    // Clearing 0x42000000 before returning to pose 15 leaves mode 5 as it is.
                    if (hasFlag(0x48000000)) {
                        clearFlags(0x42000000);
                        nextState = 15;
                        return;
                    }
                }
                break;
            }
            case 6:
                handleEnter();
                return;
            case 7: {
                if (state == 18) {
                    // The position is saved before pollInput(0) and put back whenever hitWallRight
                    // or hitWallBelow is set, then pose 19 starts with flag 0x40008000, which
                    // tryDash() later tests.
                    int oldX = posX;
                    int oldY = posY;
                    screen.pollInput(0);
                    if (GameObject.hitWallRight || GameObject.hitWallBelow) {
                        posX = oldX;
                        posY = oldY;
                        nextState = 19;
                        setFlags(0x40008000);
                        return;
                    }
                    // A negative damage makes tryHit() roll damage with screen.randomInt(2, 9).
                    tryHit(-1);
                    GameObject hit;
                    // The probe offset is -16 when the facing flag is set and +16 when it is
                    // clear; a neighbour found there is moved to its getApproachDelta() position.
                    if ((hit = findNeighbor(hasFlag(0x80000001) ? -16 : 16)) != null) {
                        hit.posX = hit.getApproachDelta(this);
                    }
                    // setState2(0) picks the next pose, then startState() starts it using
                    // attribute 0x2016.
                    if (hasFlag(0x48000000)) {
                        setState2(0);
                        startState(nextState, (short) 0x2016, (short) -1);
                        return;
                    }
                } else if (state == 19) {
                    if (hasFlag(0x48000000)) {
                        setState2(6);
                        return;
                    }
                }
                break;
            }
            case 8:
                handleSpecial();
                return;
            case 9:
                // Mode 9 reverses the character and re-centres it once flag 0x48000000 is set,
                // then enters mode 3 with nextState 11 or 8.
                if (hasFlag(0x48000000)) {
                    reverseDirection();
                    // offset is half the difference of attributes 0x2016 and 0x2017; for 20 and 10
                    // it is 5, and the next line shifts posX by -5 << 8, i.e. -1280, five whole
                    // units.
                    int offset = (getAttr((short) 0x2016) - getAttr((short) 0x2017)) / 2;
                    // Unary minus binds before <<, so this is (-offset) << 8, converting whole
                    // units to posX's 8-bit fraction.
                    posX += -offset << 8;
                    setFlags(0x40000400);
                    setFlags(0x40001000);
                    setState2(3);
                    clearFlags(0x41000000);
                    // Flag 0x40000100 chooses nextState 11 over 8 and is consumed here.
                    if (hasFlag(0x40000100)) {
                        clearFlags(0x40000100);
                        nextState = 11;
                        return;
                    }
                    nextState = 8;
                    return;
                }
                break;
            case 10:
                handleCutscene();
                return;
            case 11:
                handleApproach();
                return;
            case 12:
                handleStartup();
                return;
            case 13: {
                // In alt mode mask 34 has bits 1 and 5 set, so pickAction() tries directions 1
                // then 5; otherwise mask 1 tries direction 0 only.
                if (pickAction(isAltMode ? 34 : 1)) {
                    return;
                }
                if (hasFlag(0x48000000)) {
                    isSneaking = false;
                    // Enters the mode that requestState() saved in attribute 0x2000 before it
                    // detoured through mode 13.
                    setState2(getAttr((short) 0x2000));
                    return;
                }
                break;
            }
            case 14: {
                // Holding cooldownTicks at 5 while in mode 14 makes takeHit() ignore other
                // attackers for the whole mode.
                cooldownTicks = 5;
                if (!hasFlag(0x48000000)) {
                    break;
                }
                // State 33 toggles alt mode through setPlayerMode(), which also rewrites type and
                // clears isSneaking, then plays pose 34.
                if (state == 33) {
                    setPlayerMode(!isAltMode);
                    nextState = 34;
                    return;
                }
                // Any other pose ends mode 14: back to mode 0, the cooldown is dropped and flag
                // 0x80000040 is set.
                setState2(0);
                cooldownTicks = 0;
                setFlags(0x80000040);
                return;
            }
            case 15:
                handleFight();
                return;
            case 16:
                handleMoving();
                return;
            case 17:
                handleAttacks();
                return;
            case 19:
                handleIntro();
                return;
            case 20:
                // While the opposite direction key is held the character stays in mode 20 with
                // wall and ground checks on; releasing it moves to mode 1.
                actionFlags |= 6;
                if (!screen.keyHeld(keyMask(false))) {
                    setState2(1);
                    return;
                }
                break;
            case 21: {
                // Mode 21 reuses the mode 0 input handling and falls back to mode 0 once flag
                // 0x48000000 is set.
                handleWalking();
                if (hasFlag(0x48000000)) {
                    setState2(0);
                    return;
                }
                break;
            }
            case 23:
                chase(false);
                return;
            case 24: {
                // When checkTargets() reports a hit the lock on focusTarget is dropped.
                if (checkTargets()) {
                    setFlags(0x42000000);
                    focusTarget = null;
                    return;
                }
                // Attribute 0x2006 (8198) holds the flight length in ticks that chase() computed;
                // once counter passes it, focusTarget becomes pendingTarget and mode 25 takes
                // over.
                if (counter > getAttr((short) 0x2006)) {
                    pendingTarget = focusTarget;
                    focusTarget = null;
                    setState2(25);
                    return;
                }
                break;
            }
            case 25:
                handleCollect();
                return;
            case 26:
                handleTalking();
                return;
            case 27: {
                // A pendingTarget hands off to mode 25 at once; otherwise a hitWallRight result
                // drops the character into mode 5 and moves it 0x5000, 80 whole units, down in
                // posY.
                if (pendingTarget != null) {
                    setState2(25);
                } else {
                    screen.pollInput(0);
                    if (GameObject.hitWallRight) {
                        setState2(5);
                        posY += 0x5000;
                    }
                }
                // Because counter is incremented before dispatch this spawns on counter 5, 10, 15
                // and so on, and only while screen.sparkCount is under 2.
                if (counter % 5 == 0 && screen.sparkCount < 2) {
                    spawnRelative(35, 1, hasFlag(0x80000001), 0, 0);
                }
                return;
            }
            case 29: {
                // focusTarget is dereferenced without a check; tryInteract() sets it just before
                // entering mode 29.
                if (focusTarget.state == 17 || focusTarget.state == 15) {
                    focusTarget = null;
                    setState2(0);
                    return;
                }
                break;
            }
            case 30:
                if (hasFlag(0x48000000)) {
                    setState2(1);
                    return;
                }
                break;
            case 31: {
                // On flag 0x48000000 both references are dropped and the character returns to mode
                // 1.
                if (hasFlag(0x48000000)) {
                    setState2(1);
                    actionTarget = null;
                    focusTarget = null;
                    return;
                }
                // Outside alt mode the character is held against actionTarget's left snap point
                // each tick; in alt mode the lock passes to focusTarget from frame 8 onward.
                if (!isAltMode) {
                    posX = getLeftSnap(actionTarget);
                    if (actionTarget.type == 1) {
                        // For a type 1 target screen.redrawFlag is false only on frame 13.
                        screen.redrawFlag = frame != 13;
                        return;
                    }
                } else if (frame >= 8) {
                    focusTarget = actionTarget;
                    return;
                }
                break;
            }
            case 32:
                // State 5 walks toward actionTarget; within 20 units a type 3 target starts the
                // talk mode 26 at pose 86 and is put into its own mode 12, anything else is
                // snapped to and pose 61 starts.
                if (state == 5) {
                    if (distanceTo(actionTarget) <= 20) {
                        if (actionTarget.type == 3) {
                            setState2(26);
                            nextState = 86;
                            actionTarget.setAttr((short) 0x2004, 3);
                            actionTarget.setMode(12);
                        } else {
                            posX = getLeftSnap(actionTarget);
                            nextState = 61;
                            // Clearing bit 8 turns off update()'s neighbour overlap resolution
                            // until the next setState2() call.
                            actionFlags &= ~8;
                        }
                        return;
                    }
                } else if (hasFlag(0x48000000)) {
                    setState2(1);
                    // + binds tighter than <<, so this is ((a + b) << 8) / 2; with attributes 20
                    // and 10 it adds 3840, fifteen whole units.
                    posX += (getAttr((short) 0x2016)
                            + getAttr((short) 0x2017) << 8) / 2;
                    return;
                } else if (frame == 5) {
                    spawnRelative(14, 12, hasFlag(0x80000001), 0, 0);
                    screen.spawnEffect(10);
                    actionTarget.mode = 10;
                    actionTarget = null;
                    return;
                }
                break;
            case 33: {
                // Mode 33 keeps posX inside the range checkTargets() stored in attributes 0x200B
                // and 0x200C and pins posY to 0x200E, all in whole units shifted into fixed point.
                int minX = getAttr((short) 0x200B) << 8;
                int maxX = getAttr((short) 0x200C) << 8;
                if (posX < minX) {
                    posX = minX;
                } else if (posX > maxX) {
                    posX = maxX;
                }
                posY = getAttr((short) 0x200E) << 8;
                actionFlags |= 1;
                // tryEngage() has already switched to mode 23; startState() starts its pose, the
                // character rises 0x1400 (20 whole units) and chase(true) launches at once.
                if (isAltMode && screen.keyPressed(16384) && tryEngage(null)) {
                    startState(nextState, (short) -1, (short) 0x201D);
                    posY -= 0x1400;
                    chase(true);
                    return;
                }
                // State 67 reads input in priority order: forward key, back key, 16384, then key 2
                // or a missing nearestObject to let go, then key 1.
                if (state == 67) {
                    if (screen.keyPressed(keyMask(true))
                            || screen.keyHeld(keyMask(true))) {
                        nextState = 68;
                        return;
                    }
                    if (screen.keyPressed(keyMask(false))) {
                        reverseDirection();
                        return;
                    }
                    if (screen.keyPressed(16384)) {
                        nextState = 63;
                        return;
                    }
                    // Letting go applies the fall pose at once; the posY shift is (20 - attr
                    // 0x201D) << 8, so an attribute of 30 gives -2560, ten whole units up.
                    if (screen.keyPressed(2) || nearestObject == null) {
                        setState2(5);
                        setState(nextState);
                        posY += 20 - getAttr((short) 0x201D) << 8;
                        ensureTarget();
                        return;
                    }
                    if (screen.keyPressed(1)) {
                        nextState = 123;
                        return;
                    }
                } else if (state == 68) {
                    // ensureTarget() drops into a fall if nearestObject has gone; releasing the
                    // forward key returns the pose to 67 next tick.
                    ensureTarget();
                    if (!screen.keyHeld(keyMask(true))) {
                        nextState = 67;
                    }
                    // Same spawn rule as mode 27: every fifth counter tick while fewer than 2
                    // sparks exist.
                    if (counter % 5 == 0 && screen.sparkCount < 2) {
                        spawnRelative(35, 1, hasFlag(0x80000001), 0, 0);
                    }
                    return;
                } else if (state == 63) {
                    // State 63 deals a fixed 99 damage to whatever tryHit() finds and returns to
                    // 67 when flag 0x48000000 is set.
                    tryHit(99);
                    if (hasFlag(0x48000000)) {
                        nextState = 67;
                        return;
                    }
                } else if (state == 123) {
                    if (hasFlag(0x48000000)) {
                        nextState = 67;
                        return;
                    }
                }
                break;
            }
            case 34: {
                // The marker is switched off and parked 80 units above the character with state 3
                // each tick; a missing or dead actionTarget ends mode 34.
                actionFlags |= 6;
                cursorSprite.clearFlags(0x40000100);
                cursorSprite.posY = posY - 0x5000;
                cursorSprite.posX = posX;
                cursorSprite.setState(3);
                if (actionTarget == null || actionTarget.health <= 0) {
                    setState2(1);
                    return;
                }
                // State 116 keeps posX on actionTarget's right snap point, then on flag 0x48000000
                // turns round, moves half its combined width and leaves the target.
                if (state == 116) {
                    posX = getRightSnap(actionTarget);
                    if (hasFlag(0x48000000)) {
                        reverseDirection();
                        posX += (getAttr((short) 0x2016)
                                + getAttr((short) 0x2017) << 8) / 2;
                        setState2(1);
                        actionTarget = null;
                        return;
                    }
                } else if (state == 120) {
                    faceTowards(actionTarget);
                    posX = getLeftSnap(actionTarget);
                    screen.pollInput(0);
                    if (GameObject.hitWallAbove) {
                        actionTarget.posX = actionTarget.getLeftSnap(this);
                    }
                    // The forward alternate key or key 1 sets actionTarget to state 37 and starts
                    // pose 116; actionFlags 0 turns off all of update()'s wall, ground and
                    // neighbour handling.
                    if (screen.keyPressed(keyMaskAlt(true) | 1)) {
                        screen.playCue(73);
                        actionTarget.setState(37);
                        nextState = 116;
                        setFlags(0x44000000);
                        actionFlags = 0;
                        return;
                    }
                    cursorSprite.setFlags(0x40000100);
                    return;
                }
                break;
            }
            case 35:
                // Flag 0x40020000 takes priority over any pose and sends the character to mode 3
                // with nextState 8.
                if (hasFlag(0x40020000)) {
                    clearFlags(0x40020000);
                    setFlags(0x40001000);
                    setState2(3);
                    nextState = 8;
                    return;
                }
                // States 94 and 98 keep swinging with random damage until flag 0x48000000 is set,
                // then return to pose 13.
                if (state == 94 || state == 98) {
                    if (hasFlag(0x48000000)) {
                        nextState = 13;
                        return;
                    }
                    tryHit(-1);
                    return;
                } else if (screen.keyPressed(16384)) {
                    nextState = isAltMode ? 98 : 94;
                    return;
                }
                break;
            case 36: {
                // Mode 36 is a timed mash: counter 1 shows the marker, 16384 presses during
                // counter 2 to 20 increment hitCount, and from counter 21 the result is decided.
                if (counter <= 1) {
                    hitCount = 0;
                    cursorSprite.setFlags(0x40000100);
                    cursorSprite.posY = posY - 0x5000;
                    cursorSprite.posX = posX;
                    cursorSprite.setState(6);
                } else if (counter > 20) {
                    cursorSprite.clearFlags(0x40000100);
                    // findNearest(47, ...) is dereferenced below without a check, so a type 47
                    // object is required once counter passes 20.
                    GameObject spawned = findNearest(47, 0, 0, 0, 0);
                    // Three or more presses win: the type 47 object gets state 8 and the character
                    // moves to mode 38 with pose 60; fewer presses start pose 122.
                    if (hitCount >= 3) {
                        setState2(0);
                        spawned.setState(8);
                        spawned.counter = 0;
                        // setState2(0) runs first for its side effects; nextState 60 is written
                        // after it and survives because setState2(38) leaves nextState alone.
                        nextState = 60;
                        setState2(38);
                    } else {
                        nextState = 122;
                        setFlags(0x44000000);
                        spawned.setState(20);
                        spawned.setFlags(0x44000000);
                    }
                } else if (screen.keyPressed(16384)) {
                    hitCount++;
                }
                // In pose 122, flag 0x48000000 plays effect 1 and sound 24 on each tick it is
                // seen.
                if (state == 122) {
                    if (hasFlag(0x48000000)) {
                        screen.spawnEffect(1);
                        screen.playSound(24);
                        return;
                    }
                }
                break;
            }
            case 38: {
                // State 131 forces camera rule 0x03 and turns off collision handling; sound 24
                // plays on each tick the character is more than 40 units left of screen.scrollX.
                if (state == 131) {
                    dirtyFlags |= 0x03000000;
                    actionFlags = 0;
                    if ((posX >> 8) < screen.scrollX - 40) {
                        screen.playSound(24);
                        return;
                    }
                } else if (state == 60) {
                    if (hasFlag(0x48000000)) {
                        setState2(0);
                        return;
                    }
                }
                break;
            }
            case 39: {
                actionFlags |= 6;
                // Without lastHitTarget in state 30 mode 39 ends at once, clearing flag
                // 0x40800000.
                if (lastHitTarget == null || lastHitTarget.state != 30) {
                    if (lastHitTarget == null || lastHitTarget.state != 30) {
                        clearFlags(0x40800000);
                        setState2(0);
                        return;
                    }
                } else {
                    // While the target stays in state 30 the character keeps facing and touching
                    // it, pushing the target when hitWallAbove is set; key 2 moves on to mode 4.
                    faceTowards(lastHitTarget);
                    posX = getLeftSnap(lastHitTarget);
                    screen.pollInput(0);
                    if (GameObject.hitWallAbove) {
                        lastHitTarget.posX = lastHitTarget.getLeftSnap(this);
                    }
                    if (screen.keyPressed(2)) {
                        setState2(4);
                        return;
                    }
                }
                break;
            }
            case 40: {
                // Same right-snap exit as state 116 in mode 34, with ground checks added; poses 60
                // and 119 end in mode 0.
                actionFlags |= 2;
                if (state == 116) {
                    actionFlags |= 4;
                    posX = getRightSnap(actionTarget);
                    if (hasFlag(0x48000000)) {
                        reverseDirection();
                        posX += (getAttr((short) 0x2016)
                                + getAttr((short) 0x2017) << 8) / 2;
                        setState2(1);
                        actionTarget = null;
                        return;
                    }
                } else if (state == 60 || state == 119) {
                    if (hasFlag(0x48000000)) {
                        setState2(0);
                    }
                }
                break;
            }
        }
    }

    /**
     * Switches mode and prepares its entry: a common prologue resets counter, actionFlags,
     * pendingFlags and two flag groups, then the case for the new mode sets nextState and any side
     * state. Cases 0 and 1 may call back into setState2(); in alt mode a request for 1 becomes 0,
     * and a sneaking request for 0 becomes 1, which in alt mode clears isSneaking and lands in 0
     * with nextState 3, so the recursion ends after at most two extra calls. Modes without a case
     * keep whatever nextState the caller had.
     */
    final void setState2(int newState) {
        screen.setPromptVisible(false);
        // The old isRetreating is kept only for case 23, since the flag is cleared for every new
        // mode.
        boolean wasRetreating = isRetreating;
        isRetreating = false;
        // checkTargets() and mode 24 compare previousState with counter to delay re-entering a
        // mode that was just left.
        previousState = mode;
        mode = newState;
        counter = 0;
        // 8 leaves only the neighbour overlap check active; each case adds or removes bits as its
        // mode needs.
        actionFlags = 8;
        setFlags(0x44000000);
        clearFlags(0x80000040);
        // 0x60D is the default camera offset pair used by flushCamera() when dirtyFlags gives
        // none.
        pendingFlags = 0x60D;
        switch (newState) {
            case 1:
                // Mode 1 outside alt mode turns sneaking on and starts pose 2 with wall and ground
                // checks on.
                if (isAltMode) {
                    isSneaking = false;
                    setState2(0);
                    return;
                }
                isSneaking = true;
                clearFlags(0x44000000);
                nextState = 2;
                actionFlags |= 6;
                return;
            case 0:
                // Mode 0 with isSneaking set immediately becomes mode 1; otherwise it picks pose 3
                // in alt mode and 1 outside it.
                screen.redrawFlag = true;
                clearFlags(0x44000000);
                if (isSneaking) {
                    setState2(1);
                } else {
                    nextState = isAltMode ? 3 : 1;
                }
                actionFlags |= 6;
                return;
            // Mode 2 picks pose 5 when sneaking and 4 otherwise, clearing flag 0x40010000 that
            // handleGrab() sets.
            case 2:
                if (isSneaking) {
                    nextState = 5;
                } else {
                    nextState = 4;
                }
                clearFlags(0x44000000);
                clearFlags(0x40010000);
                actionFlags |= 5;
                return;
            case 3:
                // Sneaking turns mode 3 into pose 58, handled by handleHurt().
                if (isSneaking) {
                    actionFlags |= 2;
                    nextState = 58;
                    return;
                }
                // Attribute 0x2002 stores the height in whole units where the jump or fall began;
                // setState2(21) measures the drop from it.
                setAttr((short) 0x2002, posY >> 8);
                // With flag 0x40001000 the mode only marks itself retreating and returns, leaving
                // nextState as the caller set it.
                if (hasFlag(0x40001000)) {
                    isRetreating = true;
                    setFlags(0x41000000);
                    clearFlags(0x40001000);
                    return;
                }
                // findNearestTarget() answers -1 or -3 for pose 6, -2 after it has already
                // switched to mode 25 itself, and an x position otherwise.
                clearFlags(0x41000000);
                setFlags(0x40000400);
                {
                    int nearest;
                    if ((nearest = findNearestTarget()) != -1 && nearest != -3) {
                        if (nearest >= 0) {
                            // - binds before <<, so this is (x - attr 0x2016) << 8: the character
                            // lines up at the target x minus its own offset.
                            posX = nearest - getAttr((short) 0x2016)
                                    << 8;
                            nextState = 7;
                            return;
                        }
                    } else {
                        nextState = 6;
                        return;
                    }
                }
                return;
            case 4:
                // Alt mode never sneaks here; the pose is 14 when sneaking and 13 otherwise.
                isSneaking = isAltMode ? false : isSneaking;
                nextState = isSneaking ? 14 : 13;
                if (isAltMode) {
                    // In alt mode a lastHitTarget to the left changes the pose to 20 and calls
                    // releaseHook(); otherwise setPendingAction(107) prepares the mode 8
                    // follow-up.
                    if (lastHitTarget != null && isLeftOf(lastHitTarget)) {
                        nextState = 20;
                        releaseHook();
                        return;
                    }
                    setPendingAction(107);
                }
                return;
            case 5:
                // Mode 5 is a fall with pose 15 and all update() collision handling off; its
                // handlers drive landing through checkTargets().
                isRetreating = true;
                actionFlags = 0;
                nextState = 15;
                // Flag 0x40000400 mirrors whether there is horizontal speed when the fall starts;
                // checkTargets() needs it for the wall grab.
                if (velX == 0) {
                    clearFlags(0x40000400);
                } else {
                    setFlags(0x40000400);
                }
                // The fall start height is stored with attribute 0x201F added, for the landing
                // check in case 21.
                setAttr((short) 0x2002, (posY >> 8) + getAttr((short) 0x201F));
                return;
            case 6:
                isRetreating = true;
                actionFlags = 0;
                nextState = 17;
                return;
            case 7:
                // Mode 7 applies the pose stored in attribute 0x2001 at once; callers store 18 or
                // 19 there just before.
                cooldownTicks = 15;
                actionFlags = 0;
                nextState = getAttr((short) 0x2001);
                setFlags(0x42000000);
                setState(nextState);
                // Pose 19 also sets flag 0x40008000, which tryDash() checks when mode 6 is
                // handled.
                if (nextState == 19) {
                    setFlags(0x40008000);
                }
                return;
            case 8:
                // The pose comes from attribute 0x2008, which setPendingAction() writes.
                nextState = getAttr((short) 0x2008);
                actionFlags |= 1;
                clearFlags(0x40800000);
                return;
            case 10:
                // nearestObject must be non-null here; its rectangle row 1 becomes the lowest y in
                // attribute 0x200B, which handleCutscene() state 23 also enforces.
                screen.loadRect(nearestObject.ownerIndex, GameObject.rectA);
                setAttr((short) 0x200B, GameObject.rectA[1]);
                if (posY < GameObject.rectA[1] << 8) {
                    posY = GameObject.rectA[1] << 8;
                }
                isRetreating = true;
                actionFlags = 0;
                // startState() begins pose 25 using attribute 0x201D, and pendingFlags changes the
                // camera offset for this mode.
                startState(25, (short) -1, (short) 0x201D);
                nextState = 25;
                pendingFlags = 0x807;
                clearFlags(0x40000200);
                return;
            case 11:
                // Mode 11 records its start height and adds bit 0x2000000 to pendingFlags, which
                // flushCamera() reads as part of the top byte.
                setAttr((short) 0x2002, posY >> 8);
                isRetreating = true;
                nextState = 27;
                pendingFlags |= 0x2000000;
                return;
            case 12:
                // Mode 12 uses pose 30 in alt mode and 29 otherwise; handleStartup() keeps it
                // while key 1 is held.
                nextState = isAltMode ? 30 : 29;
                clearFlags(0x44000000);
                clearFlags(0x40080000);
                cooldownTicks = 15;
                return;
            case 13:
                // Mode 13 only sets pose 32; the mode requested by requestState() waits in
                // attribute 0x2000.
                nextState = 32;
                return;
            case 14:
                // Mode 14 applies pose 33 immediately and drops any focusTarget.
                cooldownTicks = 15;
                setState(33);
                nextState = 33;
                focusTarget = null;
                screen.spawnEffect(0);
                return;
            case 15: {
                // Mode 15 starts an attack; outside alt mode it sets isSneaking, and a type 2
                // neighbour on the facing side not in state 34 or 35 turns the attack into pose
                // 117 and puts that neighbour into state 38.
                actionFlags |= 5;
                isSneaking = !isAltMode;
                // The facing flag selects leftNeighbour when set and rightNeighbour when clear.
                GameObject neighbour = hasFlag(0x80000001) ? leftNeighbour : rightNeighbour;
                if (!isAltMode && neighbour != null && neighbour.type == 2 && neighbour.state != 34
                        && neighbour.state != 35) {
                    screen.spawnEffect(7);
                    nextState = 117;
                    neighbour.setState(38);
                } else {
                    nextState = isAltMode ? 98 : 94;
                }
                // Stores the pose after the chosen one for mode 8: 94 gives 95, 98 gives 99 and
                // 117 gives 118.
                setPendingAction(nextState + 1);
                return;
            }
            case 16:
                actionFlags |= 2;
                cooldownTicks = 15;
                return;
            case 17: {
                // Mode 17 is entered only from pickAction(), which stores the winning direction
                // index in attribute 0x2004; each index starts its own handleAttacks() sequence,
                // and an index without a case keeps nextState as it was.
                actionFlags = 0;
                timer -= 10;
                // timer is reduced by 10 before the case is chosen.
                switch (getAttr((short) 0x2004)) {
                    case 0:
                        // Direction 0 uses pose 81 for a type 3 target and 77 for others.
                        if (actionTarget.type == 3) {
                            nextState = 81;
                        } else {
                            nextState = 77;
                        }
                        break;
                    // Direction 4 uses pose 79 with flags 0x42000000 cleared.
                    case 4:
                        nextState = 79;
                        clearFlags(0x42000000);
                        break;
                    case 1:
                        nextState = 90;
                        break;
                    // Direction 5 flies to the target in exactly the tick count stored in
                    // attribute 8198 (5): each velocity is a fifth of the gap, with attribute
                    // 0x2017 added to the x gap.
                    case 5:
                        actionTarget.setMode(24);
                        focusTarget = actionTarget;
                        nextState = 42;
                        // With an x gap of 12800 and attribute 0x2017 of 10, velX is (12800 +
                        // 2560) / 5 = 3072, covering the gap in five ticks.
                        velX = (actionTarget.posX - posX + (actionTarget.getAttr((short) 0x2017) << 8))
                                / 5;
                        velY = (actionTarget.posY - posY) / 5;
                        setAttr((short) 8198, 5);
                        clearFlags(0x42000000);
                        faceDirection(actionTarget.posX - posX);
                        break;
                    // Direction 3 starts pose 80 at once and matches the target's facing flag.
                    case 3:
                        nextState = 80;
                        startState(nextState, (short) -1, (short) 0x201D);
                        pendingFlags = 0x607;
                        if (hasFlag(0x80000001) != actionTarget.hasFlag(0x80000001)) {
                            reverseDirection();
                        }
                        break;
                    // Direction 2 closes a quarter of the gap per tick toward the target, with the
                    // y gap adjusted by the difference of attributes 0x201D and 0x201F.
                    case 2:
                        isRetreating = true;
                        nextState = 74;
                        setState(nextState);
                        velX = (actionTarget.posX - posX) / 4;
                        velY = (actionTarget.posY - posY + (actionTarget.getAttr((short) 0x201D)
                                - getAttr((short) 0x201F) << 8)) / 4;
                        break;
                }
                return;
            }
            case 19:
                // Mode 19 starts pose 28 at GameObject.firstIndex minus attribute 0x2016 in fixed
                // point.
                pendingFlags = 0x60D;
                isRetreating = true;
                posX = GameObject.firstIndex - (getAttr((short) 0x2016) << 8);
                startState(28, (short) 0x2016, (short) -1);
                return;
            case 20:
                clearFlags(0x44000000);
                actionFlags |= 2;
                nextState = 40;
                return;
            case 21: {
                // Mode 21 handles a landing: the drop is the current whole-unit y minus the start
                // height saved in attribute 0x2002.
                short attr = getAttr((short) 0x2002);
                int tileY = posY >> 8;
                // Masking with 0x00FFFF00 drops the 8 fractional bits so the character rests on a
                // whole unit.
                posY &= 0x00FFFF00;
                if (nearbyFoe == null) {
                    spawnRelative(14, 1, hasFlag(0x80000001), 0, 0);
                }
                // A drop over 140 units costs 15 health; mode is already 21, so takeHit() counts
                // it as a requested hurt and, while health stays above zero, returns before its
                // own setState2(16).
                if (tileY - attr > 140) {
                    takeHit(this, 15);
                    screen.playerHit = true;
                    screen.player.setFlags(0x40004000);
                }
                // A drop over 200 units, or health already gone, takes all remaining health; that
                // fatal takeHit() runs setState2(16), so mode ends as 16 while nextState 41 is set
                // here. Start 100 and landing 260 costs 15; landing 310 is fatal.
                if (tileY - attr > 200 || health <= 0) {
                    takeHit(this, health);
                    nextState = 41;
                    screen.player.setFlags(0x40004000);
                } else if (hasFlag(0x40100000)) {
                    nextState = 76;
                    clearFlags(0x40100000);
                } else {
                    nextState = 12;
                }
                return;
            }
            case 23:
                // Poses for mode 23 come from pickFacingPose() when the previous mode was
                // retreating and from pushBack() otherwise; both need focusTarget.
                if (wasRetreating) {
                    nextState = pickFacingPose();
                } else {
                    nextState = pushBack();
                }
                clearFlags(0x42000000);
                return;
            case 24:
                // Mode 24 is the flight launched by chase(), with pose from pickFacingPose().
                isRetreating = true;
                setAttr((short) 0x2002, posY >> 8);
                clearFlags(0x42000000);
                nextState = pickFacingPose();
                return;
            case 25:
                // Mode 25 attaches the character to pendingTarget, which must be non-null, copying
                // its position and attribute-driven flags.
                isRetreating = true;
                pendingFlags = 0x609;
                // findClosestEnemy() skips lockedIndex while isRetreating, so the attached object
                // is never picked as the next engage target.
                lockedIndex = pendingTarget.ownerIndex;
                clearFlags(0x44000000);
                setFlags(0x42000000);
                nextState = 53;
                posX = pendingTarget.posX;
                posY = pendingTarget.posY;
                clearFlags(0x40000200);
                clearFlags(0x40020000);
                setFlags(0x41000000);
                isComboReady = false;
                // Attribute 0x400B of 1 makes the attachment self-running; flag 0x40000200 is set
                // when attribute 0x400A being 1 disagrees with the facing flag.
                if (pendingTarget.getAttr((short) 0x400B) == 1) {
                    if ((pendingTarget.getAttr((short) 0x400A) == 1)
                            != hasFlag(0x80000001)) {
                        setFlags(0x40000200);
                    } else {
                        clearFlags(0x40000200);
                    }
                    isComboReady = true;
                }
                // Flag 0x40002000 mirrors attribute 0x400C; handleCollect() uses it to act on the
                // linked slot.
                if (pendingTarget.getAttr((short) 0x400C) == 1) {
                    setFlags(0x40002000);
                } else {
                    clearFlags(0x40002000);
                }
                // The owner index is kept in attribute 0x200D so handleCollect() can look the
                // object up through screen.slotIndex.
                setAttr((short) 0x200D, pendingTarget.ownerIndex);
                actionFlags = 0;
                return;
            case 26:
                // Mode 26 opens the prompt with the fixed 16384 key and stops all collision
                // handling.
                openMenu(true);
                actionFlags = 0;
                return;
            case 27:
                pendingFlags = 0x602;
                nextState = 56;
                setState(nextState);
                clearFlags(0x44000000);
                return;
            case 29:
                nextState = 57;
                return;
            case 30:
                nextState = 59;
                setState(nextState);
                return;
            case 31:
                // Mode 31 increments screen.statCounts[2] and spawns a type 23 object on entry.
                screen.statCounts[2]++;
                actionFlags = 0;
                spawnRelative(23, 0, false, 0, 0);
                return;
            case 32:
                nextState = 5;
                return;
            case 33: {
                // Entry nudges posX one whole unit (256) inside the range, while updateState()
                // mode 33 only clamps to the edges; minX 100 and posX 25600 become 25856.
                int minX = getAttr((short) 0x200B) << 8;
                int maxX = getAttr((short) 0x200C) << 8;
                if (posX <= minX) {
                    posX = minX + 256;
                } else if (posX >= maxX) {
                    posX = maxX - 256;
                }
                actionFlags |= 1;
                nextState = 67;
                setState(nextState);
                clearFlags(0x44000000);
                pendingFlags = 0x602;
                return;
            }
            case 34:
                // Modes 34 and 39 both start pose 120, which updateState() mode 34 handles.
                nextState = 120;
                setState(nextState);
                clearFlags(0x44000000);
                return;
            case 35:
                nextState = 13;
                setState(nextState);
                actionFlags = 0;
                return;
            // Mode 38 only turns off collision handling.
            case 38:
                actionFlags = 0;
                return;
            case 39:
                nextState = 120;
                setState(nextState);
                clearFlags(0x44000000);
                return;
        }
    }

    /**
     * Per-tick driver: it runs the mode logic, applies the chosen pose, resolves contacts using
     * actionFlags, moves by velocity and then applies acceleration, places the camera, and clears
     * the per-tick references.
     */
    final void update() {
        // While screen has a focus object whose attribute 0x400A is 0 or 3, the whole tick is
        // skipped, timers included.
        if (screen.focusIndex >= 0
                && (screen.focusObject.getAttr((short) 0x400A) == 0
                || screen.focusObject.getAttr((short) 0x400A) == 3)) {
            return;
        }
        // Falling more than 355 units below screen.scrollY removes all remaining health.
        if ((screen.focusIndex >= 0 || (dirtyFlags & 0x80000000) != 0)
                && posY >> 8 > screen.scrollY + 355 && health > 0) {
            takeHit(this, health);
        }
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }
        // During the stunTimer window a 16384 press sets flag 0x40800000, which the mode handlers
        // read to chain the pending action.
        if (stunTimer > 0) {
            stunTimer--;
            if (screen.keyPressed(16384)) {
                stunTimer = -1;
                setFlags(0x40800000);
            }
        }
        // Facing is recorded before the handlers run so a turn made by them can be detected below.
        boolean wasFacing = hasFlag(0x80000001);
        // Seeding nextState with state means handlers that set nothing keep the current pose.
        nextState = state;
        if (screen.keyPressed(1024)) {
            if (screen.swapMode) {
                screen.setFollow(false);
            } else if (extraTimer > 0) {
                extraTimer = 0;
                screen.setFollow(true);
            }
        }
        updateState();
        // The pose is reapplied when nextState changed; otherwise, with flag 0x40040000 clear it
        // is reapplied after a turn, and with the flag set only when the facing did not change.
        if (nextState != state || (wasFacing ^ hasFlag(0x80000001)) != hasFlag(0x40040000)) {
            setState(nextState);
        }
        // dir becomes 1 after a blocking wall or a neighbour contact; move() then receives 0
        // horizontal speed.
        int dir = 0;
        if ((actionFlags & 7) != 0) {
            screen.pollInput(0);
            if ((actionFlags & 1) != 0) {
                if (GameObject.hitWallRight) {
                    dir = 1;
                }
            }
            if ((actionFlags & 2) != 0) {
                if (GameObject.hitWallAbove) {
                    dir = 1;
                }
            }
            // Bit 4 ground handling: hitWallLeft is fatal, no solid contact starts mode 5 with
            // pose 15, and a slope not at the edge turns it into mode 7 with pose 19.
            if ((actionFlags & 4) != 0) {
                if (GameObject.hitWallLeft) {
                    takeHit(this, health);
                    setState(41);
                } else if (!GameObject.touchingSolid) {
                    setState2(5);
                    setState(15);
                } else if (GameObject.slopeRight && !GameObject.nearEdge) {
                    faceDirection(GameObject.pushX);
                    posX = GameObject.limitX;
                    posY = GameObject.limitY;
                    setAttr((short) 0x2001, 19);
                    // requestState() may detour through mode 13 when sneaking, so nextState is
                    // applied immediately either way.
                    requestState(7);
                    setState(nextState);
                }
            }
        }
        if ((actionFlags & 8) != 0) {
            // Arithmetic shift gives -1 for any small negative velX and 0 for small positive
            // values, e.g. 100 >> 8 is 0; a zero velX uses the facing direction instead.
            int dirX = velX >> 8;
            if (velX == 0) {
                dirX = hasFlag(0x80000001) ? -1 : 1;
            }
            GameObject hit;
            // The neighbour is ignored only when it is lastHitTarget in mode 15, the pose is 20,
            // and either the previous mode was 39 or that target is in state 12.
            if ((hit = findNeighbor(dirX)) != null
                    && (lastHitTarget == null || hit != lastHitTarget || state != 20
                    || (previousState != 39 && lastHitTarget.state != 12)
                    || lastHitTarget.mode != 15)) {
                // In mode 10 or pose 72 the contact is resolved vertically: descending from above
                // puts the character on top using its own 0x201F, rising from below puts it under
                // using the neighbour's.
                if (mode == 10 || state == 72) {
                    if (posY < hit.posY && velY >= 0) {
                        posY = hit.posY - (getAttr((short) 0x201F) << 8);
                    } else if (posY > hit.posY && velY <= 0) {
                        posY = hit.posY + (hit.getAttr((short) 0x201F) << 8);
                    }
                } else {
                    // If a wall has already blocked the character, the neighbour is moved instead
                    // of the character.
                    if (dir != 0) {
                        hit.posX = hit.getApproachDelta(this);
                    } else {
                        posX = getApproachDelta(hit);
                    }
                }
                dir = 1;
            }
        }
        if (velX != 0 || velY != 0) {
            // Bit 0x10 adds velocity directly, without the collision handling in move().
            if ((actionFlags & 0x10) == 0) {
                move(dir != 0 ? 0 : velX, velY);
            } else {
                posX += velX;
                posY += velY;
            }
        }
        // Acceleration is applied after the move, so it affects the next tick's motion.
        velX += accX;
        velY += accY;
        flushCamera();
        // These references are valid for one tick only; they are cleared here, after the camera
        // has used the neighbours.
        aheadFirst = null;
        aheadSecond = null;
        leftNeighbour = null;
        rightNeighbour = null;
        pickedTarget = null;
        pendingTarget = null;
        nearestObject = null;
        nearbyFoe = null;
        lastHitTarget = null;
    }

    /**
     * Places the camera from dirtyFlags merged with pendingFlags: the top byte selects the rule
     * (0x02 keeps the current y, bit 0x01000000 uses screen.pivotX for x, bit 0x80000000 stops the
     * camera y from moving past its current value), the low byte sets the vertical offset and the
     * second byte the horizontal one. dirtyFlags is cleared at the end, so overrides last one
     * call.
     */
    final void flushCamera() {
        // Mode 26 forces rule 0x03 and drops the neighbours so the single-object path below is
        // used.
        if (mode == 26) {
            dirtyFlags = 0x03000000;
            leftNeighbour = null;
            rightNeighbour = null;
        }
        int flags = dirtyFlags & 0xFF000000;
        // A dirtyFlags with an empty top byte is taken as it is, with no fallback to pendingFlags.
        if (dirtyFlags != 0 && flags == 0) {
            flags = dirtyFlags;
        } else {
            flags |= ((dirtyFlags & 0xFF) != 0 ? dirtyFlags : pendingFlags) & 0xFF;
            flags |= ((dirtyFlags & 0xFF00) != 0 ? dirtyFlags : pendingFlags) & 0xFF00;
        }
        int camY;
        if ((flags & 0xFF000000) == 0x02000000) {
            camY = screen.cameraY;
        } else {
            // With the default low byte 0x0D (13) the offset is (13 - 8) * 17 = 85, so camY is 85
            // units above the character.
            camY = (posY >> 8) - ((flags & 0xFF) - 8) * 17;
            if ((flags & 0x80000000) != 0 && screen.cameraY < camY) {
                camY = screen.cameraY;
            }
        }
        if (leftNeighbour == null && rightNeighbour == null) {
            // With bit 0x01000000 the value passed to setCamera() works out to screen.pivotX
            // itself; otherwise the default second byte 0x06 gives ((0x600 - 0x800) >> 8) * 15 =
            // -30.
            int camX = (flags & 0x01000000) != 0 ? (posX >> 8) - screen.pivotX
                    : (((flags & 0xFF00) - 0x800) >> 8) * 15;
            // The horizontal offset is mirrored for the facing flag only when it came from
            // pendingFlags, so -30 becomes 30.
            if ((flags & 0x01000000) == 0 && (dirtyFlags & 0xFF00) == 0
                    && hasFlag(0x80000001)) {
                camX = -camX;
            }
            screen.setCamera((posX >> 8) - camX, camY);
        } else {
            int camX;
            if (leftNeighbour == null) {
                // Adding two fixed-point x values and shifting by 9 gives their midpoint in whole
                // units, e.g. 25600 and 30720 give 109.
                camX = rightNeighbour.posX + posX >> 9;
            } else if (rightNeighbour == null) {
                camX = leftNeighbour.posX + posX >> 9;
            } else {
                camX = posX >> 8;
            }
            screen.setCamera(camX, camY);
        }
        dirtyFlags = 0;
    }

    /**
     * Mode 0 and 21 input: keys are checked in a fixed priority order and the first match switches
     * mode; when nothing is pressed the mode stays.
     */
    final void handleWalking() {
        // Polling first refreshes the slope, edge and ledge flags read below.
        screen.pollInput(0);
        // Taken before pickAction(), which can call setState2() but does not touch the neighbour
        // fields.
        boolean neighbours = leftNeighbour != null || rightNeighbour != null;
        if (pickAction(isAltMode ? 34 : 1)) {
            return;
        }
        if (screen.keyPressed(2)) {
            // On a slope that is not at both edges, key 2 snaps to the slope limit and enters mode
            // 7 with pose 19; otherwise it enters mode 4.
            if (GameObject.slopeRight && (!GameObject.nearLeftEdge || !GameObject.nearRightEdge)) {
                faceDirection(GameObject.pushX);
                posX = GameObject.limitX;
                posY = GameObject.limitY;
                setAttr((short) 0x2001, 19);
                setState2(7);
                return;
            }
            setState2(4);
            return;
        }
        if (screen.keyPressed(keyMask(true)) || screen.keyHeld(keyMask(true))) {
            setState2(2);
            return;
        }
        if (screen.keyPressed(keyMask(false))) {
            reverseDirection();
            actionFlags |= 1;
            return;
        }
        // Key 1 or the forward alternate key climbs via mode 19 when a ledge was seen and the
        // character is neither sneaking nor in alt mode; otherwise it jumps with mode 3.
        if (screen.keyPressed(1 | keyMaskAlt(true))) {
            if (!isAltMode && !isSneaking && GameObject.ledgeSeen) {
                setState2(19);
                return;
            }
            clearFlags(0x40001000);
            setState2(3);
            return;
        }
        // Without neighbours the back alternate key turns round and requests mode 3; with
        // neighbours it sets isSneaking, which makes setState2(3) choose pose 58.
        if (screen.keyPressed(keyMaskAlt(false))) {
            if (!neighbours) {
                reverseDirection();
                requestState(3);
                return;
            }
            isSneaking = true;
            setState2(3);
            return;
        }
        if (screen.keyPressed(16384)) {
            // In alt mode 16384 first tries tryInteract(); only if that fails does the attack mode
            // 15 start.
            if (isAltMode && tryInteract()) {
                return;
            }
            setState2(15);
        }
    }

    /**
     * Mode 1 input: each key branch switches directly with setState2() when a neighbour is present
     * and through requestState(), which honours sneaking, when none is.
     */
    final void handleRunning() {
        boolean neighbours = leftNeighbour != null || rightNeighbour != null;
        // With the facing flag set, rightNeighbour is ahead and leftNeighbour behind, and the
        // reverse when clear.
        GameObject ahead = hasFlag(0x80000001) ? rightNeighbour : leftNeighbour;
        GameObject behind = hasFlag(0x80000001) ? leftNeighbour : rightNeighbour;
        if (pickAction(1)) {
            return;
        }
        if (screen.keyPressed(keyMask(true)) || screen.keyHeld(keyMask(true))) {
            if (neighbours) {
                setState2(2);
            } else {
                requestState(2);
            }
        } else if ((screen.keyPressed(keyMaskAlt(false))
                || screen.keyReleased(keyMask(false))) && ahead == null) {
            if (neighbours) {
                setState2(3);
            } else {
                requestState(3);
            }
        } else if (screen.keyPressed(keyMask(false))) {
            // The back key moves to mode 20 when something is behind; otherwise it turns round,
            // also requesting mode 2 when nothing is ahead.
            if (behind != null) {
                setState2(20);
            } else if (ahead != null) {
                reverseDirection();
            } else {
                reverseDirection();
                requestState(2);
            }
        } else if (screen.keyPressed(1) || screen.keyHeld(1)) {
            if (neighbours) {
                setState2(12);
            } else {
                requestState(3);
            }
        } else {
            // In this last branch several keys can act in one tick, and a later setState2() call
            // overrides an earlier request.
            if (screen.keyPressed(keyMaskAlt(true)) && !neighbours) {
                requestState(3);
            }
            if (screen.keyPressed(16384)) {
                setState2(15);
                return;
            }
            if (screen.keyPressed(2)) {
                if (GameObject.slopeRight && (!GameObject.nearLeftEdge || !GameObject.nearRightEdge)) {
                    faceDirection(GameObject.pushX);
                    posX = GameObject.limitX;
                    posY = GameObject.limitY;
                    setAttr((short) 0x2001, 19);
                    setState2(7);
                } else {
                    setState2(4);
                }
            }
            // Key 16 is ignored next to a type 29 or type 47 neighbour; otherwise it requests mode
            // 0.
            if (screen.keyPressed(16)) {
                GameObject other;
                if (neighbours && (other = ahead == null ? behind : ahead) != null
                        && (other.type == 29 || other.type == 47)) {
                    return;
                }
                requestState(0);
            }
        }
    }

    /**
     * Enters action directly, or when sneaking stores it in attribute 0x2000 and enters mode 13,
     * whose pose 32 must set flag 0x48000000 before updateState() clears isSneaking and enters the
     * stored mode.
     */
    final void requestState(int action) {
        if (isSneaking) {
            setAttr((short) 0x2000, action);
            setState2(13);
        } else {
            isSneaking = false;
            setState2(action);
        }
    }

    /**
     * Mode 12: poses 29 and 30 last while key 1 is held, and cooldownTicks is forced to 5 each
     * tick so other attackers are ignored meanwhile.
     */
    final void handleStartup() {
        cooldownTicks = 5;
        if (state == 29 || state == 30) {
            if (screen.keyHeld(1)) {
                return;
            }
            cooldownTicks = 0;
            setState2(0);
            return;
        }
        // Any other pose keeps the hitWallAbove check on and ends in mode 1.
        actionFlags |= 2;
        if (hasFlag(0x48000000)) {
            setState2(1);
        }
    }

    /**
     * Mode 26 prompt: attribute 0x2007 is 0 after openMenu(), and while it stays non-negative and
     * screen.canAct() each tick writes 1 if the key stored in 0x2003 was pressed and -1 otherwise.
     * When flag 0x48000000 is set, -2 ends through endTalk(false), 1 opens the next prompt and
     * advances, and any other value ends through endTalk(true).
     */
    final void handleTalking() {
        short attr;
        if ((attr = getAttr((short) 0x2007)) >= 0 && screen.canAct()) {
            cursorSprite.clearFlags(0x40000100);
            if (screen.keyPressed(getAttr((short) 0x2003))) {
                setAttr((short) 0x2007, 1);
            } else {
                setAttr((short) 0x2007, -1);
            }
        }
        if (!hasFlag(0x48000000)) {
            // Until flag 0x48000000 is set, several poses keep the pair positioned: 86 tracks the
            // target, 89 stops on frame 5, 102 to 104 snap one side to the other.
            if (state == 86) {
                posX = getApproachDelta(actionTarget);
            }
            if (state == 89 && frame == 5) {
                velX = 0;
            }
            // On frame 3 of pose 101 both are pushed apart: a distance of 40 gives (40 << 8) / 8 /
            // 2 = 640 per tick, signed toward the target, and the target gets the opposite speed.
            if (state == 101 && frame == 3) {
                velX = (distanceTo(actionTarget) << 8) / 8;
                velX /= 2;
                if (actionTarget.posX < posX) {
                    velX = -velX;
                }
                actionTarget.velX = -velX;
                focusTarget = actionTarget;
                return;
            }
            if (state == 102) {
                posX = getLeftSnap(actionTarget);
            } else if (state == 103 || state == 104) {
                actionTarget.posX = actionTarget.getRightSnap(this);
            }
            return;
        }
        short attr2;
        if ((attr2 = getAttr((short) 0x2007)) == -2) {
            endTalk(false);
            screen.spawnEffect(8);
        } else if (attr2 == 1) {
            openMenu(false);
            advanceDialog();
        } else {
            endTalk(true);
        }
    }

    /**
     * Closes the talk mode. With true the character itself takes 4 damage from actionTarget and
     * takeHit() moves it to mode 16; with false it steps back half its width in pose 104 and
     * returns to mode 1.
     */
    final void endTalk(boolean success) {
        if (success) {
            actionTarget.setFlags(0x40001000);
        } else {
            if (state == 104) {
                posX += (getAttr((short) 0x2016) + getAttr((short) 0x2017) << 8) / 2;
            }
            screen.spawnEffect(8);
        }
        screen.playSound(10);
        if (success) {
            // This runs before actionTarget is cleared because in mode 26 takeHit() only accepts
            // hits from actionTarget.
            takeHit(actionTarget, 4);
        } else {
            setState2(1);
        }
        actionTarget = null;
        focusTarget = null;
        // -3 stops handleTalking() from sampling keys until openMenu() resets it to 0.
        setAttr((short) 0x2007, -3);
        cursorSprite.clearFlags(0x40000100);
        screen.setFollow(false);
    }

    /**
     * Shows the key prompt: with true the choice is fixed at 1, giving marker state 6 and key
     * 16384; with false screen.randomInt(0, 1) may give 0, which uses a facing-dependent marker
     * state and the forward key.
     */
    final void openMenu(boolean open) {
        if (open) {
            cursorSprite.clearFlags(0x40000100);
            screen.playSound(15);
        } else {
            cursorSprite.setFlags(0x40000100);
        }
        cursorSprite.posX = posX;
        cursorSprite.posY = posY - 0x5000;
        int choice = open ? 1 : screen.randomInt(0, 1);
        cursorSprite.setState(choice == 0
                ? (hasFlag(0x80000001) ? 13 : 2) : 6);
        setAttr((short) 0x2003, choice == 0 ? keyMask(true) : 16384);
        setAttr((short) 0x2007, 0);
    }

    /**
     * Moves the talk sequence to the next pose, positions the pair for it and, at 89 or 104, sets
     * attribute 0x2007 to -2 so the next completion ends the talk.
     */
    final void advanceDialog() {
        counter = 0;
        nextState++;
        setState(nextState);
        if (state == 87) {
            posX = getLeftSnap(actionTarget);
        } else if (state == 88) {
            posX = getLeftSnap(actionTarget);
        } else if (state == 89) {
            // The shift binds last, so velX is a quarter of the x gap less attribute 0x2017 in
            // fixed point; a gap of 7680 with attribute 10 gives 1280.
            velX = actionTarget.posX - posX - (getAttr((short) 0x2017) << 8) >> 2;
        } else if (state == 102) {
            focusTarget = null;
            posX = getLeftSnap(actionTarget);
        } else if (state == 103) {
            actionTarget.reverseDirection();
            posX = getLeftSnap(actionTarget);
        } else if (state == 104) {
            posX = getLeftSnap(actionTarget);
        }
        if (nextState == 89 || nextState == 104) {
            setAttr((short) 0x2007, -2);
            cursorSprite.clearFlags(0x40000100);
        }
    }

    /**
     * Mode 2 holds while the forward key is held, with right-wall and ground checks on; a seen
     * ledge starts the climb mode 19.
     */
    final void handleGrab() {
        screen.pollInput(0);
        actionFlags |= 5;
        if (pickAction(isAltMode ? 34 : 1)) {
            return;
        }
        if (!isAltMode && !isSneaking) {
            if (GameObject.ledgeSeen && screen.keyHeld(keyMask(true))) {
                setState2(19);
                return;
            }
        }
        // Flag 0x40010000 is set once 0x48000000 is seen while not sneaking, and cleared again
        // when mode 2 is entered.
        if (hasFlag(0x48000000) && !isSneaking) {
            setFlags(0x40010000);
        }
        if (!screen.keyHeld(keyMask(true))) {
            setState2(0);
        }
    }

    /**
     * Mode 10 climbing: collision handling is off unless a pose turns bit 8 back on, so only
     * neighbour contacts stop movement.
     */
    final void handleCutscene() {
        actionFlags = 0;
        switch (state) {
            case 23: {
                // Pose 23 cannot go above the height setState2(10) stored in attribute 0x200B, and
                // leaves for 25 once flag 0x48000000 is set and key 1 is released.
                int minY = getAttr((short) 0x200B) << 8;
                if (posY < minY) {
                    posY = minY;
                }
                actionFlags = 8;
                if (hasFlag(0x48000000) && !screen.keyHeld(1)) {
                    nextState = 25;
                    return;
                }
                screen.pollInput(0);
                if (GameObject.hitWallBelow) {
                    velY = 0;
                }
                return;
            }
            case 24:
                if (hasFlag(0x48000000)) {
                    reverseDirection();
                    nextState = 25;
                }
                return;
            case 26:
                actionFlags = 8;
                if (counter % 5 == 0 && screen.sparkCount < 2) {
                    spawnRelative(35, 1, hasFlag(0x80000001), 0, 0);
                }
                if (ensureTarget()) {
                    return;
                }
                if (!screen.keyHeld(2)) {
                    nextState = 25;
                }
                return;
            case 25:
                actionFlags = 8;
                // Mask 8 only tries direction 3 in pickAction().
                if (pickAction(8)) {
                    return;
                }
                // 12 is the OR of the two values keyMask() returns, so either horizontal direction
                // key turns via pose 24.
                if (screen.keyPressed(12)) {
                    nextState = 24;
                    return;
                }
                // The back alternate key or flag 0x40000200 jumps off backward through mode 3 with
                // pose 11.
                if (screen.keyPressed(keyMaskAlt(false)) || hasFlag(0x40000200)) {
                    clearFlags(0x40000200);
                    reverseDirection();
                    setFlags(0x40001000);
                    setFlags(0x40000400);
                    setState2(3);
                    nextState = 11;
                    startState(nextState, (short) -1, (short) 0x201D);
                    return;
                }
                if (screen.keyPressed(keyMaskAlt(true))) {
                    nextState = 24;
                    setFlags(0x40000200);
                    return;
                }
                if (screen.keyPressed(1)) {
                    nextState = 23;
                    clearFlags(0x44000000);
                    return;
                }
                // Key 2 moves down with pose 26 only while nearestObject remains; otherwise
                // ensureTarget() already started a fall.
                if (screen.keyPressed(2)) {
                    if (ensureTarget()) {
                        return;
                    }
                    nextState = 26;
                    clearFlags(0x44000000);
                } else if (screen.keyPressed(16384)) {
                    nextState = 63;
                }
                return;
            case 63: {
                tryHit(-1);
                if (hasFlag(0x48000000)) {
                    nextState = 25;
                }
                return;
            }
            // Pose 64 waits for 16384, then deals 10 damage and plays pose 66.
            case 64:
                if (screen.keyPressed(16384)) {
                    tryHit(10);
                    cursorSprite.clearFlags(0x40000100);
                    nextState = 66;
                }
                return;
            case 66:
                if (hasFlag(0x48000000)) {
                    nextState = 25;
                }
                return;
        }
    }

    /**
     * Returns true after switching to a fall when nearestObject is gone, so callers must stop
     * handling the climb.
     */
    final boolean ensureTarget() {
        if (nearestObject == null) {
            setState2(5);
            startState(15, (short) 0x2016, (short) 0x201D);
            return true;
        }
        return false;
    }

    /**
     * Mode 19 ledge climb: a clear path ends at the exit point in mode 6, hitting a wall below
     * drops into a fall, and flag 0x48000000 moves on to mode 9 with pose 21.
     */
    final void handleIntro() {
        screen.pollInput(0);
        if (GameObject.pathClear) {
            posX = GameObject.exitX;
            posY = GameObject.exitY;
            setState2(6);
        } else if (GameObject.hitWallBelow) {
            setFlags(0x40000400);
            setState2(5);
            startState(15, (short) 0x2016, (short) -1);
        } else if (hasFlag(0x48000000)) {
            setState2(9);
            nextState = 21;
        }
    }

    /**
     * Mode 11: for the first 11 ticks flag 0x40004000 lets pickAction(16), direction 4, take a
     * target without a key press; after that the move ends unless the jump keys are still held.
     */
    final void handleApproach() {
        if (pendingTarget != null) {
            setState2(25);
            return;
        }
        // Attribute 0x2005 records how long mode 11 has run.
        setAttr((short) 0x2005, counter);
        setFlags(0x40004000);
        if (counter < 12 && pickAction(16)) {
            return;
        }
        clearFlags(0x40004000);
        if (counter >= 12) {
            cursorSprite.clearFlags(0x40000100);
        }
        if (tryAttackOrMove()) {
            return;
        }
        if (screen.keyHeld(1 | keyMaskAlt(true)) && !hasFlag(0x48000000)) {
            return;
        }
        // velX is halved in place and the copy restores it after setState2() and setState();
        // upward speed is dropped, so -300 becomes 0 and 300 stays.
        int halfX = velX >>= 1;
        int downVel = velY > 0 ? velY : 0;
        setState2(5);
        actionFlags |= 8;
        setState(nextState);
        velX = halfX;
        velY = downVel;
    }

    /**
     * Returns false only when GameObject.tileSetStride is set, no wall is below, the left edge is
     * not near and no solid is touched; every other case switches mode and returns true.
     */
    final boolean tryAttackOrMove() {
        screen.pollInput(0);
        if (nearestObject != null && nearestObject.state == 2) {
            posX = nearestObject.posX;
            posY = nearestObject.posY;
            setState2(27);
        } else if (GameObject.tileSetStride && !GameObject.hitWallBelow && !GameObject.nearLeftEdge) {
            if (!GameObject.touchingSolid) {
                return false;
            }
            setState2(21);
            startState(nextState, (short) -1, (short) 0x201F);
        } else {
            setState2(5);
        }
        return true;
    }

    /**
     * Picks a pose from the angle to focusTarget: a vertical gap under 10 units gives 46,
     * otherwise the angle from angleDegrees() selects 47 above 300 down to 42 at 260 or less, e.g.
     * 285 gives 45.
     */
    final int pickFacingPose() {
        int dx = posX - focusTarget.posX >> 8;
        int dy;
        if ((dy = posY - focusTarget.posY >> 8) < 10) {
            return 46;
        }
        if (hasFlag(0x80000001)) {
            // The x gap is mirrored for the facing flag so the thresholds work for both sides.
            dx = -dx;
        }
        int angle;
        if ((angle = angleDegrees(dx, dy)) > 300) {
            return 47;
        }
        if (angle > 290) {
            return 46;
        }
        if (angle > 280) {
            return 45;
        }
        if (angle > 270) {
            return 44;
        }
        if (angle > 260) {
            return 43;
        }
        return 42;
    }

    /**
     * Faces by the sign of focusTarget's x minus the character's x and always answers pose 50.
     */
    final int pushBack() {
        faceDirection(-(posX - focusTarget.posX >> 8));
        return 50;
    }

    /**
     * Starts a chase toward target, or toward the nearest type 21 object when target is null; it
     * needs a clear line between the two positions.
     */
    final boolean tryEngage(GameObject target) {
        if (target == null) {
            target = findClosestEnemy();
        }
        if (target == null) {
            return false;
        }
        if (!screen.lineClear(target.posX >> 8, target.posY >> 8, posX >> 8,
                posY >> 8)) {
            return false;
        }
        faceDirection(target.posX - posX);
        // -1 makes chase() seed its travelling point on its next call and hides the highlight
        // until then.
        savedX = -1;
        savedY = -1;
        focusTarget = target;
        setState2(23);
        return true;
    }

    /**
     * Walks the screen's linked object list from headIndex via linkNext until a negative index,
     * keeping the nearest type 21 object other than lockedIndex. The box is 140 units when
     * retreating and 210 otherwise; when not retreating the y gap must be below 0, so only objects
     * with a smaller y qualify.
     */
    final GameObject findClosestEnemy() {
        GameObject closest = null;
        int bestDist = Integer.MAX_VALUE;
        int rangeX = isRetreating ? 140 : 210;
        int rangeYBelow = isRetreating ? rangeX : 0;
        lockedIndex = isRetreating ? lockedIndex : -1;
        int idx = screen.headIndex;
        while (idx >= 0) {
            GameObject cand;
            if ((cand = screen.objects[idx]).type == 21 && cand.ownerIndex != lockedIndex) {
                int dx = (cand.posX - posX) >> 8;
                int dy = (cand.posY - posY) >> 8;
                if (dx > -rangeX && dx < rangeX && dy > -rangeX && dy < rangeYBelow) {
                    int d1;
                    // Strict comparison keeps the first object found among equal distances.
                    if ((d1 = screen.distance(dx, dy)) < bestDist) {
                        bestDist = d1;
                        closest = cand;
                    }
                }
            }
            idx = screen.linkNext[idx];
        }
        return closest;
    }

    /**
     * Finds the object for direction index dir (0 to 5), or null. Directions 3 and 5 search with
     * findNearest(); others take the object on the facing side. The candidate must be alive, meet
     * type and facing rules, be in line of sight, and have the character's rectangle overlap its
     * ZONE_BOUNDS_A row; for directions 0 and 1 it must also stay outside the ZONE_BOUNDS_B row.
     */
    final GameObject findTargetInDirection(int dir) {
        Object placeholder = null;
        GameObject target;
        if (dir == 3) {
            target = findNearest(-1, 1, 360, 0, 1);
        } else if (dir == 5) {
            target = findNearest(-1, 1, 360, 0, -1);
        } else {
            target = hasFlag(0x80000001) ? aheadFirst : aheadSecond;
        }
        if (target == null) {
            return null;
        }
        if (target.health <= 0) {
            return null;
        }
        // Direction 1 accepts only type 3; a type 1 or 2 object within 3 units that is not left of
        // the character is turned round, and null is returned.
        if (dir == 1) {
            if (target.type != 3) {
                if (distanceTo(target) <= 3) {
                    if (!target.isLeftOf(this)) {
                        if (target.type == 1 || target.type == 2) {
                            target.reverseDirection();
                        }
                    }
                }
                return null;
            }
        } else if (dir == 3) {
            if (target.type == 4) {
                if (target.state != 24 && target.state != 17) {
                    return null;
                }
            }
        }
        if (dir == 5) {
            if (target.type != 1
                    || target.hasFlag(0x80000001) != (posX > target.posX)) {
                return null;
            }
        } else if (dir != 3) {
            // && binds tighter than ||, so a candidate fails on a wrong type, on a facing flag
            // different from the character's, or on a facing flag that differs from whether the
            // character is to its right.
            if (target.type != 1
                    && target.type != 3
                    && target.type != 2
                    || target.hasFlag(0x80000001) != hasFlag(0x80000001)
                    || target.hasFlag(0x80000001) != posX > target.posX) {
                return null;
            }
        }
        if (!screen.lineClear(target.posX >> 8, (target.posY >> 8)
                + getAttr((short) 0x201D), posX >> 8,
                (posY >> 8) + getAttr((short) 0x201D))) {
            return null;
        }
        // The character's rectangle is made relative to the target's anchor, its x and its y plus
        // attribute 0x201F, and stored as x1, y1, x2, y2.
        getRect(1, GameObject.rectA);
        int targetY = (target.posY >> 8) + target.getAttr((short) 0x201F);
        GameObject.rectA[0] -= target.posX >> 8;
        GameObject.rectA[1] -= targetY;
        GameObject.rectA[2] -= target.posX >> 8;
        GameObject.rectA[3] -= targetY;
        // dir << 2 selects the four-value row for dir, e.g. dir 2 reads indices 8 to 11.
        System.arraycopy(ZONE_BOUNDS_A, dir << 2, GameObject.rectB, 0, 4);
        if (screen.rectsOverlap(GameObject.rectA, GameObject.rectB)) {
            if (dir == 0 || dir == 1) {
                // Too close an overlap in directions 0 and 1 turns the target round instead of
                // returning it.
                System.arraycopy(ZONE_BOUNDS_B, dir << 2, GameObject.rectB, 0, 4);
                if (!screen.rectsOverlap(GameObject.rectA, GameObject.rectB)) {
                    return target;
                }
                target.reverseDirection();
            } else {
                return target;
            }
        }
        return null;
    }

    /**
     * Key bit for a direction relative to facing: with the facing flag clear, keyMask(true) is 8
     * and keyMask(false) is 4; with it set the values swap.
     */
    final int keyMask(boolean right) {
        if (right ^ hasFlag(0x80000001)) {
            return 8;
        }
        return 4;
    }

    /**
     * Same facing rule for the alternate key pair: 64 for the requested side when it differs from
     * the facing flag, 32 otherwise.
     */
    final int keyMaskAlt(boolean right) {
        if (right != hasFlag(0x80000001)) {
            return 64;
        }
        return 32;
    }

    /**
     * Mode 6 step: returns false only when flag 0x40008000 is set, keys 1 and 2 are not pressed
     * and the tile two units ahead holds 10 or more; otherwise it either drops into a fall or
     * plays pose 18 through mode 7.
     */
    final boolean tryDash() {
        if (hasFlag(0x40008000) && !screen.keyPressed(1)) {
            if (!screen.keyPressed(2) && getTile(((posX >> 8)
                    + (hasFlag(0x80000001) ? -2 : 2)) / 20, ((posY >> 8) + 2) / 20) >= 10) {
                return false;
            }
            setState2(5);
            // The drop snaps y down to a tile boundary 80 units lower: y 105 gives (185 / 20) * 20
            // = 180.
            posY = ((posY >> 8) + 80) / 20 * 20 << 8;
            startState(15, (short) 0x2016, (short) -1);
            return true;
        }
        setAttr((short) 0x2001, 18);
        setState2(7);
        return true;
    }

    /**
     * Shared air and landing check; returns true after switching mode or pose, so callers end
     * their tick. Order matters: pickAction(4) auto-accepts through flag 0x40004000, then
     * nearestObject, pendingTarget, the kill wall, the exit path, a wall grab and finally ground
     * contact.
     */
    final boolean checkTargets() {
        setFlags(0x40004000);
        if (pickAction(4)) {
            return true;
        }
        clearFlags(0x40004000);
        if (nearestObject != null) {
            // Each branch needs either a different previous mode or more than 3 ticks in the
            // current one, so a mode just left is not re-entered at once.
            if (nearestObject.state == 0 && (previousState != 33 || counter > 3)) {
                posY = nearestObject.posY;
                screen.loadRect(nearestObject.ownerIndex, GameObject.rectA);
                // loadRect() fills rectA as x1, y1, x2, y2; the x range becomes the clamp used by
                // mode 33.
                setAttr((short) 0x200B, GameObject.rectA[0]);
                setAttr((short) 0x200C, GameObject.rectA[2]);
                setAttr((short) 0x200E, nearestObject.posY >> 8);
                if (posX < GameObject.rectA[0] << 8) {
                    posX = GameObject.rectA[0] << 8;
                } else if (posX > GameObject.rectA[2] << 8) {
                    posX = GameObject.rectA[2] << 8;
                }
                setState2(33);
            } else if (nearestObject.state == 2 && (previousState != 27 || counter > 3)) {
                posX = nearestObject.posX;
                posY = nearestObject.posY;
                faceDirection(nearestObject.getDirection());
                setState2(27);
            } else if (nearestObject.state == 1 && (previousState != 10 || counter > 3)) {
                posX = nearestObject.posX;
                setState2(10);
                int minY = nearestObject.getAttr((short) 0x4007) << 8;
                if (posY < minY) {
                    posY = minY;
                }
            }
            // Returns true whenever nearestObject is set, even if no branch changed the mode.
            return true;
        }
        // In mode 24 only the chased object itself may be handed over to mode 25.
        if (pendingTarget != null && (mode != 24 || pendingTarget == focusTarget)) {
            setState2(25);
            return true;
        }
        screen.pollInput(0);
        if (GameObject.hitWallLeft) {
            takeHit(this, health);
            nextState = 41;
            return true;
        }
        // velY under 10240 means slower than 40 units per tick; faster falls skip the exit.
        if (GameObject.pathClear && (previousState != 6 || counter > 5) && velY < 10240) {
            cursorSprite.clearFlags(0x40000100);
            posX = GameObject.exitX;
            posY = GameObject.exitY;
            setState2(6);
            return true;
        }
        if (GameObject.hitWallRight) {
            velX = 0;
            // The grab needs flag 0x40000400, slow fall, outside alt mode, a jump key or flag
            // 0x41000000, and ground under the wall.
            if (!isAltMode && velY < 10240 && hasFlag(0x40000400)) {
                if (screen.keyPressed(1 | keyMaskAlt(false)) || hasFlag(0x41000000)) {
                    if (GameObject.onGround) {
                        setState2(9);
                        startState(22, (short) 0x2016, (short) -1);
                        return true;
                    }
                }
            }
        }
        if (isRetreating && GameObject.touchingSolid) {
            // && binds tighter than ||, so the slope landing needs the near-right edge clear or
            // both the near-left edge and the edge clear.
            if (GameObject.slopeRight
                    && (!GameObject.nearLeftEdge && !GameObject.nearEdge || !GameObject.nearRightEdge)
                    && velY < 10240) {
                posX = GameObject.limitX;
                posY = GameObject.limitY;
                faceDirection(GameObject.pushX);
                setAttr((short) 0x2001, 19);
                setState2(7);
                clearFlags(0x40008000);
            } else {
                setState2(21);
            }
            return true;
        }
        if (GameObject.hitWallBelow && velY < 0) {
            velY = 0;
        }
        return false;
    }

    final void handleEnter() {
        if (tryDash()) {
            clearFlags(0x40008000);
        } else if (screen.keyPressed(97)) {
            pendingFlags = 0x60D;
            setState2(9);
            startState(21, (short) -1, (short) 0x201F);
            setFlags(0x40000100);
        }
    }

    /**
     * Applies damage from attacker and picks the hurt or defeat pose; returns true only when
     * damage above zero was taken. lastResult ends as -1 when the hit is refused, blocked in mode
     * 12, or fatal with pose 41, and 1 otherwise. Except on the early returns, it finishes with
     * setState2(16), keeping isRetreating across that call.
     */
    final boolean takeHit(GameObject attacker, int damage) {
        lastResult = 1;
        if (health <= 0) {
            lastResult = -1;
            return false;
        }
        // In modes 17 and 26 only actionTarget can hurt the character.
        if (mode == 17 || mode == 26) {
            if (attacker != actionTarget) {
                lastResult = -1;
                return false;
            }
        }
        boolean hurtRequested = false;
        // A type 24 attacker bypasses both the mode 12 block and the cooldown.
        if (attacker.type != 24) {
            if (mode == 12) {
                if (isLeftOf(attacker)) {
                    // A block from the left reduces type 3 hits to 2 damage, never below 1
                    // remaining health: health 2 takes 1, health 1 takes 0; other attackers deal
                    // 0.
                    if (attacker.type == 3) {
                        damage = 2;
                        if (2 >= health) {
                            damage = health - 1;
                        }
                    } else {
                        damage = 0;
                    }
                    screen.spawnEffect(9);
                    setState(isAltMode ? 124 : 31);
                    setFlags(0x44000000);
                    spawnRelative(14, 17, !hasFlag(0x80000001), 0, -9728);
                    hurtRequested = true;
                    lastResult = -1;
                }
            } else if (cooldownTicks > 0 && attacker != this) {
                return false;
            }
        }
        // In mode 21 and pose 120 damage is applied but the current pose is kept.
        if (mode == 21) {
            hurtRequested = true;
        } else if (state == 120) {
            hurtRequested = true;
        }
        if (attacker != this) {
            faceTowards(attacker);
        }
        if (attacker.type == 16) {
            loadFrameBounds();
            posX = getLeftSnap(attacker);
        }
        // Any real damage starts a 15-tick cooldown: 5 damage at 60 health leaves 55, and other
        // attackers are ignored for the next 15 updates.
        if (damage > 0) {
            cooldownTicks = 15;
            health -= damage;
            if (health < 0) {
                health = 0;
            }
            screen.playerHit = true;
            screen.player.setFlags(0x40004000);
        }
        nextState = state;
        // A survivor's pose depends on the mode; a requested hurt returns here without changing
        // mode.
        if (health > 0) {
            if (hurtRequested) {
                if (damage > 0) {
                    return true;
                }
                return false;
            }
            if (mode == 10) {
                // In mode 10 a type 4 attacker in its state 21 starts pose 64 and keeps the
                // character in mode 10, returning before setState2(16).
                if (attacker.type == 4) {
                    if (state == 64) {
                        clearFlags(0x44000000);
                        return true;
                    }
                    if (attacker.state == 21) {
                        actionFlags &= ~8;
                        clearFlags(0x44000000);
                        setState(64);
                        return true;
                    }
                    nextState = 72;
                } else {
                    nextState = 72;
                }
            } else if (mode == 26 || mode == 40) {
                nextState = 60;
            } else if (mode == 33) {
                actionFlags &= ~2;
                nextState = 70;
            } else {
                if (mode == 4) {
                    nextState = 38;
                } else if (isRetreating) {
                    nextState = 37;
                } else {
                    // Outside alt mode a sneaking character uses pose 36 instead of 35, and ground
                    // checks are turned on.
                    nextState = (!isSneaking | isAltMode) ? 35 : 36;
                    actionFlags |= 4;
                }
            }
        } else {
            // Defeat poses: 122 in mode 36 or from a type 43 attacker, 71 in modes 10 and 33, and
            // 41 otherwise.
            if (mode == 36) {
                nextState = 122;
            } else if (attacker.type == 43) {
                nextState = 122;
            } else if (mode == 10) {
                nextState = 71;
            } else {
                if (mode == 33) {
                    nextState = 71;
                } else {
                    nextState = 41;
                    lastResult = -1;
                }
            }
            screen.spawnEffect(1);
            setFlags(0x42000000);
        }
        // A defeat starts its pose with startState() using attribute 0x201F; a survivor only
        // changes pose.
        if (health <= 0) {
            startState(nextState, (short) -1, (short) 0x201F);
        } else {
            setState(nextState);
        }
        focusTarget = null;
        boolean wasRetreating = isRetreating;
        setState2(16);
        // setState2() clears isRetreating, so the saved value is put back for handleMoving() pose
        // 37.
        isRetreating = wasRetreating;
        screen.redrawFlag = true;
        return damage > 0;
    }

    /**
     * Mode 16 after a hit: recovery poses wait for flag 0x48000000 and return to the mode that
     * suits them; the default branch covers defeat poses, stopping horizontal motion and forcing
     * camera rule 0x03.
     */
    final void handleMoving() {
        actionFlags |= 2;
        boolean pressed = hasFlag(0x48000000);
        switch (state) {
            // Pose 60 adds the ground check and then shares the 35 and 36 exit.
            case 60:
                actionFlags |= 4;
                // falls through
            case 35:
            case 36:
                if (pressed) {
                    setState2(0);
                    return;
                }
                break;
            case 70:
                if (hasFlag(0x48000000)) {
                    setState2(33);
                    return;
                }
                break;
            // Pose 37 is a hurt fall: touching solid ends it in landing mode 21, or pose 41 when
            // health is gone; after 4 ticks checkTargets() may catch a climbable object.
            case 37:
                screen.pollInput(0);
                if (GameObject.touchingSolid) {
                    if (health > 0) {
                        setState2(21);
                        return;
                    }
                    nextState = 41;
                    lastResult = -1;
                    return;
                }
                if (health > 0 && counter > 4) {
                    if (checkTargets()) {
                        return;
                    }
                }
                break;
            case 72:
                if (hasFlag(0x48000000)) {
                    setState2(10);
                    return;
                }
                break;
            case 38:
                if (pressed) {
                    setState2(4);
                    return;
                }
                break;
            default:
                accX = 0;
                velX = 0;
                if (velY > 0) {
                    screen.pollInput(0);
                    if (GameObject.touchingSolid) {
                        velY = 0;
                        accY = 0;
                        nextState = 41;
                    }
                }
                // Sound 24 plays only if flag 0x48000000 is set on the tick counter reaches 30.
                if (pressed && counter == 30) {
                    screen.playSound(24);
                }
                dirtyFlags |= 0x03000000;
                break;
        }
    }

    /**
     * Mode 17 poses started by setState2(17): each waits for contact, a tick count or flag
     * 0x48000000, then applies damage or hands actionTarget to another mode.
     */
    final void handleAttacks() {
        boolean pressed = hasFlag(0x48000000);
        switch (state) {
            case 42: {
                // Waits for the tick count stored by setState2(17), five at the fifth-of-the-gap
                // speed, then lands on the target and puts it in mode 12.
                if (counter >= getAttr((short) 8198)) {
                    posX = focusTarget.posX;
                    posY = focusTarget.posY;
                    focusTarget = null;
                    nextState = 85;
                    setState(nextState);
                    actionTarget.reverseDirection();
                    actionTarget.setAttr((short) 0x2004, 4);
                    actionTarget.setMode(12);
                    screen.spawnEffect(10);
                }
                return;
            }
            case 74: {
                // Waits 12 ticks when screen.fastMode is set and 4 otherwise; a type 3 target sets
                // flag 0x48000000, switches to state 81 and reruns this method, so the 81 branch
                // runs at once with pressed true.
                if (counter >= (screen.fastMode ? 12 : 4)) {
                    if (actionTarget.type == 3) {
                        setFlags(0x48000000);
                        state = 81;
                        handleAttacks();
                    } else {
                        nextState = 75;
                        setState(nextState);
                        posY = actionTarget.posY
                                + (actionTarget.getAttr((short) 0x201D) << 8);
                        screen.spawnEffect(10);
                        actionTarget.takeHit(this, 99);
                        screen.statCounts[3]++;
                    }
                }
                return;
            }
            case 75: {
                if (pressed) {
                    int nearest;
                    // -3 jumps into mode 3 with pose 8; -2 means findNearestTarget() has already
                    // entered mode 25; any other answer plays pose 76 on the ground.
                    if ((nearest = findNearestTarget()) == -3) {
                        setFlags(0x40000400);
                        setFlags(0x40001000);
                        setState2(3);
                        nextState = 8;
                    } else if (nearest != -2) {
                        nextState = 76;
                        snapToGround();
                    }
                    screen.spawnEffect(10);
                }
                return;
            }
            case 76: {
                if (pressed) {
                    // timer is reloaded from screen.delayTable for this object type before
                    // returning to mode 0.
                    timer = screen.delayTable[type];
                    actionTarget = null;
                    setState2(0);
                }
                return;
            }
            case 77: {
                if (overlaps(actionTarget) || pressed) {
                    nextState = 78;
                    setState(nextState);
                    posX = getLeftSnap(actionTarget);
                    actionTarget.setMode(21);
                    screen.spawnEffect(10);
                }
                return;
            }
            case 78: {
                if (pressed) {
                    actionTarget.takeHit(this, 99);
                    screen.statCounts[3]++;
                    actionTarget = null;
                    setState2(1);
                    startState(nextState, (short) 0x2016, (short) -1);
                }
                return;
            }
            case 79: {
                // tryAttackOrMove() runs every tick and may switch mode; its answer decides below
                // whether to drop into a fall.
                boolean attacked = tryAttackOrMove();
                if (counter == 4) {
                    timer = screen.delayTable[type];
                    screen.spawnEffect(10);
                    actionTarget.takeHit(this, 99);
                    screen.statCounts[3]++;
                    actionTarget = null;
                }
                if (pressed) {
                    if (!attacked) {
                        int savedVelX = velX;
                        setState2(5);
                        setState(nextState);
                        velX = savedVelX;
                        // Flag 0x40100000 makes the later landing in setState2(21) choose pose 76.
                        setFlags(0x40100000);
                    }
                }
                return;
            }
            case 80: {
                if (counter == 5) {
                    screen.spawnEffect(10);
                    actionTarget.takeHit(this, 99);
                    screen.statCounts[3]++;
                }
                if (pressed) {
                    setState2(5);
                    startState(15, (short) 0x2016, (short) 0x201F);
                }
                return;
            }
            case 81: {
                if (overlaps(actionTarget) || pressed) {
                    // Once flag 0x48000000 is set the character moves onto the target and starts a
                    // three-press mash with the marker in state 19, 128 units up and half its
                    // width across.
                    if (pressed) {
                        nextState = 82;
                        posX = actionTarget.posX;
                        posY = actionTarget.posY;
                        actionTarget.setAttr((short) 0x2004, 2);
                        actionTarget.setMode(12);
                        hitCount = 0;
                        cursorSprite.setFlags(0x40000100);
                        cursorSprite.posY = posY - 0x8000;
                        cursorSprite.posX = posX
                                + (getAttr((short) 0x2016)
                                + getAttr((short) 0x2017) << 8) / 2;
                        cursorSprite.setState(19);
                    } else {
                        posX = getLeftSnap(actionTarget);
                    }
                }
                return;
            }
            case 82: {
                if (pressed) {
                    cursorSprite.clearFlags(0x40000100);
                    // Three presses kill the target by setting its health to -1; fewer let it go
                    // in mode 6 with nextState 21 while the character falls with pose 83.
                    if (hitCount >= 3) {
                        actionTarget.health = -1;
                        actionTarget = null;
                        int nearest;
                        if ((nearest = findNearestTarget()) == -3) {
                            setFlags(0x40000400);
                            setFlags(0x40001000);
                            setState2(3);
                            // Clearing bit 8 stops update() from resolving overlap with neighbours
                            // during the jump.
                            actionFlags &= ~8;
                            nextState = 8;
                        } else if (nearest != -2) {
                            nextState = 84;
                        }
                        screen.spawnEffect(10);
                    } else {
                        setState2(5);
                        nextState = 83;
                        actionTarget.reverseDirection();
                        actionTarget.nextState = 21;
                        actionTarget.setMode(6);
                        actionTarget.clearFlags(0x40000800);
                    }
                    actionTarget = null;
                } else if (screen.keyPressed(16384)) {
                    hitCount++;
                }
                return;
            }
            case 84: {
                if (pressed) {
                    timer = screen.delayTable[type];
                    requestState(0);
                }
                return;
            }
            case 85: {
                // pickAction() may start a new action before pose 85 ends.
                if (pickAction(isAltMode ? 34 : 1)) {
                    return;
                }
                if (pressed) {
                    actionTarget = null;
                    setState2(1);
                }
                return;
            }
            case 90: {
                if (pressed) {
                    nextState = 91;
                    actionTarget.setState(0);
                    hitCount = 0;
                    cursorSprite.setFlags(0x40000100);
                    cursorSprite.posX = posX;
                    cursorSprite.posY = posY - 0x6000;
                    cursorSprite.setState(19);
                    focusTarget = actionTarget;
                }
                return;
            }
            case 91: {
                if (pressed) {
                    cursorSprite.clearFlags(0x40000100);
                    // Three presses start pose 92 and slide the target a third of the way to its
                    // snap point each tick; fewer release it into mode 6 with nextState 11 and
                    // return to mode 1.
                    if (hitCount >= 3) {
                        nextState = 92;
                        actionTarget.setMode(20);
                        actionTarget.velX = (actionTarget.getRightSnap(this) - actionTarget.posX) / 3;
                    } else {
                        setState2(1);
                        actionTarget.reverseDirection();
                        actionTarget.nextState = 11;
                        actionTarget.setMode(6);
                        actionTarget.clearFlags(0x40000800);
                        focusTarget = null;
                    }
                    screen.spawnEffect(10);
                } else if (screen.keyPressed(16384)) {
                    hitCount++;
                }
                return;
            }
            case 92: {
                // From frame 2 the target gets attribute 0x2004 of 28 and mode 12, and it is held
                // at its snap point until flag 0x48000000 ends the move.
                if (frame == 2) {
                    focusTarget = null;
                    actionTarget.setAttr((short) 0x2004, 28);
                    actionTarget.setMode(12);
                }
                if (!pressed) {
                    actionTarget.posX = actionTarget.getRightSnap(this);
                }
                if (pressed) {
                    timer = screen.delayTable[type];
                    isSneaking = false;
                    setState2(0);
                }
                return;
            }
        }
    }

    /**
     * Scans mask from bit 0 upward, taking the first direction findTargetInDirection() answers; if
     * none, it falls back to findPendingTarget() with bit -1. It returns true only when the action
     * starts, which needs a 16384 press or flag 0x40004000; then -1 starts mode 32, while a
     * direction marks the target with mode 13, stores the bit in attribute 0x2004 and starts mode
     * 17. With mask 34, direction 1 is tried before direction 5.
     */
    final boolean pickAction(int mask) {
        int bit = 0;
        for (; mask != 0; mask >>= 1) {
            if ((mask & 1) != 0) {
                actionTarget = findTargetInDirection(bit);
                if (actionTarget != null) {
                    break;
                }
            }
            bit++;
        }
        if (actionTarget == null) {
            actionTarget = findPendingTarget();
            bit = -1;
        }
        if (actionTarget == null) {
            // The marker is hidden unless its own flag 0x40000200 is set.
            if (!cursorSprite.hasFlag(0x40000200)) {
                cursorSprite.clearFlags(0x40000100);
            }
            screen.setPromptVisible(false);
            return false;
        }
        if (actionTarget == lastHitTarget) {
            return false;
        }
        // A type 2 object found through a direction only turns to face the character and goes to
        // state 33; no action starts.
        if (actionTarget.type == 2 && bit != -1) {
            actionTarget.setState(33);
            actionTarget.faceTowards(this);
            return false;
        }
        // For direction 5 the marker stays over the character instead of the target.
        if (bit == 5) {
            cursorSprite.posY = posY - 0x5000;
            cursorSprite.posX = posX;
        } else {
            cursorSprite.posY = actionTarget.posY - 0x5000;
            cursorSprite.posX = actionTarget.posX;
        }
        cursorSprite.setFlags(0x40000100);
        if (cursorSprite.state != 6) {
            cursorSprite.setState(6);
        }
        if (!screen.keyPressed(16384) && !hasFlag(0x40004000)) {
            // Direction 2 shows the screen prompt while it waits for the key.
            if (bit == 2) {
                screen.setPromptVisible(true);
            }
            return false;
        }
        clearFlags(0x40004000);
        if (bit == -1) {
            setState2(32);
            return true;
        }
        cursorSprite.clearFlags(0x40000100);
        actionTarget.setMode(13);
        actionTarget.setFlags(0x40000800);
        setAttr((short) 0x2004, bit);
        setState2(17);
        return true;
    }

    /**
     * Only in modes 0 and 1, answers the neighbour on the facing side when it is in mode 27.
     */
    final GameObject findPendingTarget() {
        if (mode != 0 && mode != 1) {
            return null;
        }
        GameObject ll;
        if ((ll = hasFlag(0x80000001) ? leftNeighbour : rightNeighbour) != null && ll.mode == 27) {
            return ll;
        }
        return null;
    }

    /**
     * Mode 15 attack: each tick swings at the objects ahead, and when flag 0x48000000 is set
     * either chains the next attack, which needs flag 0x40800000 from the stunTimer press and a
     * live object ahead, or ends the attack. Both flags are cleared at the end so the next swing
     * starts fresh.
     */
    final void handleFight() {
        // ll is the object ahead on the facing side: aheadFirst when the facing flag is set and
        // aheadSecond when clear.
        GameObject ll = hasFlag(0x80000001) ? aheadFirst : aheadSecond;
        actionFlags |= 1;
        if (tryHit(-1)) {
            // Flag 0x40080000 records that tryHit() reported damage during this swing; the grab
            // branches below require it.
            setFlags(0x40080000);
        } else if (lastResult == -1 && ll != null && ll.type == 2) {
            nextState = 31;
            return;
        }
        if (!isAltMode && ll != null) {
            // Outside alt mode an object ahead in state 21, or in state 12 before frame 5,
            // interrupts the attack into mode 30.
            if (ll.state == 21 || (ll.state == 12 && ll.frame < 5)) {
                setState2(30);
                return;
            }
            if (screen.keyPressed(1)) {
                setState2(12);
                return;
            }
            if (screen.keyPressed(keyMaskAlt(false)) || screen.keyReleased(keyMask(false))) {
                setState2(3);
                return;
            }
        }
        if (hasFlag(0x48000000)) {
            resolve: {
                if (hasFlag(0x40800000) && ll != null && ll.health > 0) {
                    if (!isAltMode) {
                        // Pose 94 chains straight into 95 and stores 95 for mode 8.
                        if (state == 94) {
                            nextState = state + 1;
                            setPendingAction(nextState);
                        } else {
                            if (hasFlag(0x40080000)) {
                                int attackType = -1;
                                // After a damaging swing, type 1 and type 3 objects are grabbed
                                // through mode 31 with their own nextState set to 16 or 27; type 2
                                // advances the 117, 118, 119 chain, and type 47 plays pose 97.
                                if (ll.type == 1) {
                                    nextState = 96;
                                    attackType = 16;
                                } else if (ll.type == 3) {
                                    nextState = 97;
                                    attackType = 27;
                                } else if (ll.type == 2) {
                                    if (state == 117) {
                                        nextState = state + 1;
                                        setPendingAction(119);
                                        ll.setState(39);
                                        break resolve;
                                    }
                                    if (state == 118) {
                                        nextState = state + 1;
                                        ll.nextState = 40;
                                        ll.setMode(27);
                                        break resolve;
                                    }
                                } else if (ll.type == 47) {
                                    nextState = 97;
                                    break resolve;
                                }
                                if (attackType >= 0) {
                                    actionTarget = ll;
                                    actionTarget.clearFlags(0x40000100);
                                    setState2(31);
                                    screen.playCue(71);
                                    actionTarget.nextState = attackType;
                                    actionTarget.setMode(27);
                                    actionTarget.setFlags(0x44000000);
                                    break resolve;
                                }
                            }
                            // For type 29 the chain runs 95, 117, 118, 119; nextState here still
                            // equals state unless changed above, because update() seeds it that
                            // way.
                            if (ll.type == 29) {
                                if (state == 95) {
                                    nextState = 117;
                                    setPendingAction(118);
                                } else if (nextState == 117) {
                                    nextState = 118;
                                    setPendingAction(119);
                                } else if (nextState == 118) {
                                    nextState = 119;
                                } else {
                                    setState2(1);
                                    // setState2(1) has already set nextState, to 2 outside alt
                                    // mode, so startState() starts that pose with attribute
                                    // 0x2016.
                                    startState(nextState, (short) 0x2016, (short) -1);
                                    screen.spawnEffect();
                                }
                            } else {
                                setState2(1);
                                startState(nextState, (short) 0x2016, (short) -1);
                                screen.spawnEffect();
                            }
                        }
                    } else if (hasFlag(0x40080000)) {
                        // In alt mode pose 98 chains into 99; after a damaging swing type 1 and 2
                        // objects are grabbed with poses 30 or 43, and type 3 starts the talk at
                        // health under 20 or pose 106 otherwise.
                        if (state == 98) {
                            nextState = state + 1;
                            setPendingAction(nextState);
                        } else if (hasFlag(0x40080000)) {
                            if (ll.type == 1 || ll.type == 2) {
                                int attackPose;
                                if (ll.type == 2) {
                                    attackPose = 43;
                                } else {
                                    attackPose = 30;
                                }
                                nextState = 100;
                                screen.playCue(72);
                                actionTarget = ll;
                                actionTarget.clearFlags(0x40000100);
                                setState2(31);
                                actionTarget.nextState = attackPose;
                                actionTarget.setMode(27);
                                actionTarget.setFlags(0x44000000);
                            } else if (ll.type == 3) {
                                actionTarget = ll;
                                actionTarget.clearFlags(0x40000100);
                                if (ll.health < 20) {
                                    nextState = 101;
                                    actionTarget.setAttr((short) 0x2004, 7);
                                    actionTarget.setMode(12);
                                    setState2(26);
                                } else {
                                    nextState = 106;
                                    // Pose 106 runs without the ground check, which bit 4 would
                                    // otherwise apply.
                                    actionFlags &= ~4;
                                    actionTarget.nextState = 29;
                                    actionTarget.setMode(27);
                                }
                            } else if (ll.type == 47) {
                                nextState = 106;
                            } else {
                                setState2(1);
                                startState(nextState, (short) 0x2016, (short) -1);
                                screen.spawnEffect();
                            }
                        } else {
                            setState2(1);
                            startState(nextState, (short) 0x2016, (short) -1);
                            screen.spawnEffect();
                        }
                    } else {
                        setState2(1);
                        startState(nextState, (short) 0x2016, (short) -1);
                        screen.spawnEffect();
                    }
                } else {
                    setState2(1);
                    startState(nextState, (short) 0x2016, (short) -1);
                    screen.spawnEffect();
                }
            }
            clearFlags(0x40080000);
            clearFlags(0x40800000);
        }
    }

    /**
     * Hits the first object ahead whose body rectangle overlaps the character's hit rectangle;
     * when screen.typeMask for its type has bit 8 set, a clear line is also needed. aheadFirst is
     * tried first, and a hit there skips aheadSecond.
     */
    final boolean tryHit(int damage) {
        if (damage < 0) {
            damage = screen.randomInt(2, 9);
        }
        getRect(2, GameObject.rectA);
        if (aheadFirst != null) {
            aheadFirst.getRect(1, GameObject.rectB);
            if (screen.rectsOverlap(GameObject.rectA, GameObject.rectB)) {
                if ((0 == (8 & screen.typeMask[aheadFirst.type])
                        || screen.lineClear(aheadFirst.posX >> 8, (aheadFirst.posY >> 8)
                        + aheadFirst.getAttr((short) 0x201D), posX >> 8,
                        posY >> 8))) {
                    pickedTarget = aheadFirst;
                    return aheadFirst.takeHit(this, damage);
                }
            }
        }
        if (aheadSecond != null) {
            aheadSecond.getRect(1, GameObject.rectB);
            if (screen.rectsOverlap(GameObject.rectA, GameObject.rectB)) {
                if ((0 == (8 & screen.typeMask[aheadSecond.type])
                        || screen.lineClear(aheadSecond.posX >> 8, (aheadSecond.posY >> 8)
                        + aheadSecond.getAttr((short) 0x201D), posX >> 8,
                        posY >> 8))) {
                    pickedTarget = aheadSecond;
                    return aheadSecond.takeHit(this, damage);
                }
            }
        }
        return false;
    }

    /**
     * Alt mode 16384 action: a type 25 object ahead within 80 units across and 0 to 160 units of y
     * gap is highlighted and mode 29 starts; otherwise it engages the nearest type 21 object
     * unless the object ahead is closer.
     */
    final boolean tryInteract() {
        GameObject closest = findClosestEnemy();
        GameObject target;
        if ((target = (hasFlag(0x80000001) ? aheadFirst : aheadSecond)) != null) {
            if (target.type == 25) {
                int dx = (posX - target.posX) >> 8;
                int dy = (posY - target.posY) >> 8;
                if (dx < 0) {
                    dx = -dx;
                }
                if (dx < 80 && dy > 0 && dy < 160) {
                    focusTarget = target;
                    focusTarget.setFlags(0x40000100);
                    if (focusTarget.state == 14) {
                        focusTarget.setState(14);
                    } else {
                        focusTarget.setState(16);
                    }
                    setState2(29);
                    return true;
                }
            } else if (closest != null) {
                // A non-type-25 object ahead that is nearer than the closest enemy blocks the
                // engage, so the caller starts an attack instead.
                if (screen.distance(posX - target.posX, posY - target.posY)
                        < screen.distance(posX - closest.posX, posY - closest.posY)) {
                    return false;
                }
            }
        }
        if (closest == null) {
            return false;
        }
        return tryEngage(closest);
    }

    /**
     * Converts screen.angleOf(), read as 256 steps per turn, to degrees counted the other way: 64
     * gives 360 - 90 = 270.
     */
    final int angleDegrees(int dx, int dy) {
        return 360 - screen.angleOf(dx, dy) * 360 / 256;
    }

    /**
     * Looks for the nearest type 21 object and answers -2 after entering mode 25 on it, its x in
     * whole units when it is close, facing the same way and to the right, -3 when it is farther
     * away on the facing side, and -1 otherwise.
     */
    final int findNearestTarget() {
        GameObject near;
        if ((near = findNearest(21, 0, 240, 0, -1)) != null) {
            int absX = Math.abs(near.posX - posX);
            int absY = Math.abs(near.posY - posY);
            // Close means under 40 units across and 120 units vertically; the farther test uses
            // 100 units on both axes.
            if (absX < 10240 && absY < 30720) {
                if (near.hasFlag(0x80000008)) {
                    pendingTarget = near;
                    setState2(25);
                    return -2;
                }
                if (near.getDirection() == getDirection()) {
                    if (isLeftOf(near)) {
                        return near.posX >> 8;
                    }
                }
            } else if ((hasFlag(0x80000001) == near.posX < posX)
                    && absX < 25600 && absY < 25600) {
                return -3;
            }
        }
        return -1;
    }

    /**
     * Runs on flag 0x48000000 or when forced: a travelling point moves 30 units per call from the
     * aim point toward focusTarget; once one step covers the remaining x or y gap, or force is
     * set, it launches mode 24 at 20 units per tick.
     */
    final void chase(boolean force) {
        if (hasFlag(0x48000000) || force) {
            int targetX = focusTarget.posX;
            int targetY = focusTarget.posY;
            int curX = posX;
            int curY = posY;
            // The aim starts attribute 0x2019 units below posY, which gives the line its start
            // height.
            int aimY = curY + (getAttr((short) 0x2019) << 8);
            // Seeding happens only when both saved values are zero or less, as after tryEngage()
            // or a finished launch.
            if (savedX <= 0 && savedY <= 0) {
                savedX = curX;
                savedY = aimY;
            }
            int dxT = targetX - curX;
            int dyT = targetY - aimY;
            int angle = screen.angleOf(dxT, dyT);
            int zero = 0;
            int stepX = screen.cosScaled(7680, angle);
            int stepY = screen.sinScaled(7680, angle);
            if (Math.abs(stepX) >= Math.abs(savedX - targetX)
                    || Math.abs(stepY) >= Math.abs(savedY - targetY) || force) {
                savedX = 0;
                savedY = 0;
                setState2(24);
                if (hasFlag(0x80000001) != dxT < 0) {
                    reverseDirection();
                }
                velX = screen.cosScaled(5120, angle);
                velY = screen.sinScaled(5120, angle);
                // The flight length in ticks is the gap over speed on the dominant axis: a gap of
                // 25600 at velX 5120 gives 5, which mode 24 compares with counter.
                setAttr((short) 8198,
                        Math.abs(velX) > Math.abs(velY) ? dxT / velX : dyT / velY);
            } else {
                savedX += stepX;
                savedY += stepY;
            }
        }
    }

    /**
     * Mode 25 attached to pendingTarget: counter is wrapped to 0 to 9 so the timed checks below
     * repeat every ten ticks.
     */
    final void handleCollect() {
        counter %= 10;
        switch (state) {
            case 53: {
                tryHit(99);
                clearFlags(0x40040000);
                // With the combo ready the move starts itself at counter 1, and a linked slot
                // named by attribute 0x200D is put into state 11.
                if (isComboReady) {
                    if (counter == 1) {
                        if (!hasFlag(0x40000200)) {
                            setFlags(0x40020000);
                            setAttr((short) 0x2003, 1);
                            if (hasFlag(0x40002000)) {
                                GameObject hit;
                                (hit = screen.objects[screen.slotIndex[getAttr((short) 0x200D)]])
                                        .setFlags(0x44000000);
                                hit.setState(11);
                            }
                        }
                    }
                } else {
                    // Otherwise the jump keys store screen.lastInput in attribute 0x2003, and
                    // either direction key sets flag 0x40000200.
                    if (screen.keyPressed(97)) {
                        setAttr((short) 0x2003, screen.lastInput);
                        setFlags(0x40020000);
                    }
                    if (screen.keyPressed(12)) {
                        setFlags(0x40000200);
                    }
                }
                if (hasFlag(0x40020000)) {
                    if (counter == 3) {
                        if (hasFlag(0x40002000)) {
                            counter = 0;
                            clearFlags(0x44000000);
                            nextState = 62;
                        }
                    }
                    // At counter 4 the character leaves toward the stored side: 1 is replaced by
                    // the facing side's key, then it faces that way and shifts 30 units, so 32
                    // moves posX by -7680.
                    if (counter == 4) {
                        clearFlags(0x44000000);
                        nextState = 54;
                        counter = 0;
                        short attr;
                        if ((attr = getAttr((short) 0x2003)) == 1) {
                            attr = hasFlag(0x80000001) ? (short) 32 : (short) 64;
                        }
                        if (((attr == 32) != hasFlag(0x80000001))) {
                            reverseDirection();
                        }
                        posX += (attr == 32 ? -30 : 30) << 8;
                        setFlags(0x40000400);
                    }
                }
                // At counter 6 flag 0x40000200 turns the character round, restarts pose 53, calls
                // animate() six times and sets flag 0x40040000.
                if (counter == 6 && hasFlag(0x40000200)) {
                    clearFlags(0x40000200);
                    reverseDirection();
                    setState(53);
                    for (int i = 0; i < 6; i++) {
                        animate();
                    }
                    setFlags(0x40040000);
                }
                // Key 2 follows the target into pose 26 when its attribute 0x400D is 1 and drops
                // off into a fall otherwise.
                if (screen.keyPressed(2)) {
                    if (!isComboReady) {
                        if (pendingTarget.getAttr((short) 0x400D) == 1) {
                            focusTarget = pendingTarget;
                            posY = focusTarget.posY;
                            nextState = 26;
                        } else {
                            clearFlags(0x40040000);
                            setState2(5);
                            setState(15);
                            posY += 20 - getAttr((short) 0x201D) << 8;
                        }
                    }
                }
                return;
            }
            case 23:
            case 25:
            // Poses 23, 25 and 26 here leave on solid ground, take a direction 3 target, or move
            // with keys 1 and 2; key 1 reattaches once the character reaches focusTarget's height.
            case 26: {
                screen.pollInput(0);
                if (GameObject.touchingSolid) {
                    focusTarget = null;
                    setState2(0);
                } else if (pickAction(8)) {
                    focusTarget = null;
                } else if (screen.keyHeld(1)) {
                    nextState = 23;
                    if (posY <= focusTarget.posY) {
                        pendingTarget = focusTarget;
                        focusTarget = null;
                        setState2(25);
                    }
                } else if (screen.keyHeld(2)) {
                    nextState = 26;
                } else {
                    nextState = 25;
                }
                return;
            }
            case 54: {
                // checkTargets() only runs after counter 4, and a true answer from it suppresses
                // tryEngage().
                if ((counter <= 4 || !checkTargets()) && isAltMode && screen.keyPressed(16384)) {
                    tryEngage(null);
                }
                if (hasFlag(0x48000000)) {
                    setState2(5);
                    actionFlags |= 9;
                    nextState = 16;
                    startState(nextState, (short) 0x2016, (short) -1);
                }
                return;
            }
            case 62: {
                if (counter > 3 && checkTargets()) {
                    return;
                }
                if (isAltMode && screen.keyPressed(16384)) {
                    if (tryEngage(null)) {
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Mode 3 jump: poses 6 and 7 rise, 8, 9, 11 and 132 are the airborne part checked by
     * checkTargets(), and 58 is the sneaking variant.
     */
    final void handleHurt() {
        switch (state) {
            case 6:
                if (hasFlag(0x40800000)) {
                    setState2(8);
                    return;
                }
                // falls through
            case 7:
                screen.pollInput(0);
                if (GameObject.pathClear) {
                    posX = GameObject.exitX;
                    posY = GameObject.exitY;
                    setState2(6);
                    return;
                }
                if (hasFlag(0x48000000)) {
                    // Pose 6 continues with 8 and pose 7 with 9, with the right-wall check on and
                    // counter restarted.
                    nextState = state == 6 ? 8 : 9;
                    actionFlags |= 1;
                    counter = 0;
                    isRetreating = true;
                }
                return;
            case 8:
            case 9:
            case 11:
            case 132:
                isRetreating = true;
                if (checkTargets()) {
                    return;
                }
                if (!isAltMode) {
                    // Holding the jump keys while not falling and GameObject.tileSetStride is set
                    // starts mode 11; the jump keys set flag 0x41000000, which checkTargets()
                    // needs for a wall grab.
                    if (screen.keyHeld(1 | keyMaskAlt(true)) && GameObject.tileSetStride && velY <= 0) {
                        setState2(11);
                    } else if (screen.keyPressed(97)) {
                        setFlags(0x41000000);
                    }
                } else if (screen.keyPressed(16384)) {
                    tryEngage(null);
                }
                return;
            case 58:
                if (state == 58) {
                    actionFlags |= 2;
                } else {
                    actionFlags |= 1;
                }
                if (hasFlag(0x48000000)) {
                    screen.pollInput(0);
                    if (GameObject.touchingSolid) {
                        setState2(1);
                    } else {
                        isSneaking = false;
                        setState2(5);
                        startState(15, (short) 0x2016, (short) -1);
                    }
                }
                return;
        }
    }

    /**
     * Mode 8 follow-up attack: pose 107 continues into 108 only after a damaging swing, 108
     * continues into 109, and anything else returns to mode 1.
     */
    public final void handleSpecial() {
        if (tryHit(-1)) {
            setFlags(0x40080000);
        }
        // In pose 108 a type 1 object just hit is forced into mode 27 with state 31.
        if (state == 108 && pickedTarget != null && pickedTarget.type == 1) {
            pickedTarget.nextState = 31;
            pickedTarget.setMode(27);
            pickedTarget.clearFlags(0x40000100);
        }
        if (hasFlag(0x48000000)) {
            int ok = 1;
            if (state == 107) {
                if (hasFlag(0x40080000)) {
                    nextState = 108;
                    screen.playCue(74);
                } else {
                    ok = 0;
                }
            } else if (state == 108) {
                nextState = 109;
            } else {
                ok = 0;
            }
            if (ok == 0) {
                clearFlags(0x40080000);
                setState2(1);
            }
        }
    }

    /**
     * Opens the 6-tick press window checked in update() and stores action in attribute 8200
     * (0x2008), which setState2(8) uses as the pose.
     */
    public final void setPendingAction(int action) {
        stunTimer = 6;
        clearFlags(0x40800000);
        counter = 0;
        setAttr((short) 8200, action);
    }

    /**
     * Sets alt mode and the matching type, 8 or 0, and drops sneaking; System.gc() then asks the
     * runtime for a collection.
     */
    final void setPlayerMode(boolean on) {
        isAltMode = on;
        type = on ? 8 : 0;
        isSneaking = false;
        System.gc();
    }

    /**
     * Draws the current frame: the highlight line first, then the sprite part taken from bits 6 to
     * 15 of partIds[state][frame], flipped in alt mode.
     */
    final void render(Graphics graphics) {
        updateHighlight();
        int shiftFlag;
        // Unless screen has a focus object and subMode is zero or more, posY is lifted by 1536 (6
        // whole units) for drawing only and restored afterwards, so game logic never sees the
        // shift.
        if ((shiftFlag = screen.focusIndex >= 0 && subMode >= 0 ? 0 : 1) != 0) {
            posY -= 1536;
        }
        SpriteSet spriteSet;
        int frameIndex = ((spriteSet = screen.spriteSets[spriteSetIndex]).partIds[state][frame] >> 6) & 1023;
        if (isAltMode) {
            spriteSet.renderer.setFlip(1);
        } else {
            spriteSet.renderer.setFlip(0);
        }
        spriteSet.draw(frameIndex, (posX >> 8) - screen.scrollX,
                (posY >> 8) - screen.scrollY, hasFlag(0x80000001));
        if (shiftFlag != 0) {
            posY += 1536;
        }
    }

    /**
     * Draws a line from the character's anchor to focusTarget: while chase() is travelling, both
     * saved values above zero, it ends at the saved point; after a launch it ends at the target's
     * anchor, whose side attribute depends on facing.
     */
    final void updateHighlight() {
        if (savedX >= 0 && savedY >= 0 && focusTarget != null) {
            int tx;
            int ty;
            if (savedX > 0 && savedY > 0) {
                tx = savedX >> 8;
                ty = savedY >> 8;
            } else {
                tx = focusTarget.getAttr(
                        hasFlag(0x80000001) ? (short) 8218
                                : (short) 8216)
                        + (focusTarget.posX >> 8);
                ty = focusTarget.getAttr((short) 0x2019)
                        + (focusTarget.posY >> 8);
            }
            // The character's own anchor uses the opposite side attribute to the target's, so both
            // ends sit on the facing side.
            placeAlongLine(
                    getAttr(hasFlag(0x80000001) ? (short) 8216 : (short) 8218)
                            + (posX >> 8),
                    getAttr((short) 0x2019) + (posY >> 8), tx, ty,
                    spriteSetIndex, 52, 5);
        }
    }

    /**
     * Six rows of x1, y1, x2, y2, one per direction index 0 to 5, relative to the target's anchor;
     * findTargetInDirection() reads row dir at offset dir << 2.
     */
    static final short[] ZONE_BOUNDS_A = new short[] {-80, -1, 80, 0, -170, -1, 170, 0,
            -60, -160, 60, -40, -20, -120, 20, 0, -70, -100, 70, 0, -100, 10, 100, 100};
    /**
     * Two narrower rows for directions 0 and 1; an overlap with them means the target is too close
     * and gets turned round.
     */
    static final short[] ZONE_BOUNDS_B = new short[] {-30, -1, 30, 1, -40, -1, 40, 1};
}
