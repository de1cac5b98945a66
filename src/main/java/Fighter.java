/**
 * Fighter actor: the player and the sword-fighting enemies. Handles input,
 * combat AI, movement and animation state.
 */
public final class Fighter extends Actor {
    /** Held control flags for the current frame. */
    int stateFlags;
    /** Control flags that are ignored while set. */
    int pendingFlags;
    /**
     * Reset to false each time setAction leaves an action, then set to true when the action being
     * left had bit 0x20 in its action flags; resetState also clears it.
     */
    boolean wasStunned;
    /**
     * Selects the row of actionMap, attackFrames and the per-role frame tables. prepareJumpTick
     * and tickRoutine set 0, tickStanding sets 1, or 2 for typeId 33, or 3 for typeId 36. Role 0
     * rows are indexed by the raw action, other rows by action minus 49.
     */
    int role;
    /**
     * AI attack plan. updateAI answers 1 and 3 with triggerAction(1) and sets 2 or 0 when it
     * starts a charge. planFlee reads 2 and 3 to pick sideMode, applyDamage sets 3 for a charging
     * fighter, and planControlled resets it to -1 after each strike.
     */
    int strategy;
    /**
     * The single player fighter, assigned when a kind 0 fighter first ticks in prepareJumpTick.
     * Most methods compare against it to read health from GameScreen stats instead of hitPoints.
     */
    public static Fighter player;
    /**
     * Action to resume after a landing (tickRise2) or after the pseudo action 81 in setAction. 83
     * means nothing is saved; both readers reset it to 83 once they use it.
     */
    int savedAction;
    /**
     * Death animations, indexed by role and then by a damage index from 0 to 3. startAttack stores
     * the chosen value in overrideAction, so it replaces the animation that action 51 would
     * normally map to.
     */
    static int[][] attackFrames;
    /**
     * Per-action substitution: setAction replaces the requested action with this entry unless the
     * entry is 83, which leaves the action unchanged.
     */
    private static int[] actionRemap;
    /**
     * Per-action bit masks. setActionInternal copies the entry into activeFlags, and hasActionFlag
     * tests it. Examples of bits used here: 0x200000 keeps facing in onPush, 0x1000 and 4096 mark
     * actions that move backwards, 0x4000000 lets moveX decay, 64 enables root motion.
     */
    private static int[] actionFlags;
    /**
     * Per-action packed opcode that handleFallAlt runs while sprite.isReady() is true, before
     * either input table is tried; -1 disables it.
     */
    private static int[] actionPriority;
    /**
     * Per-action arrays of pairs, or null: an even entry is a mask tested against stateFlags with
     * testFlags, and the following odd entry is the packed opcode to run. The first pair whose
     * mask has any bit held wins.
     */
    private static int[][] hitboxes;
    /**
     * Per-action pairs in the same layout as hitboxes, but tested with testClear, so an opcode
     * runs when none of its mask bits are held. A mask of 0 always matches.
     */
    private static int[][] grabboxes;
    /**
     * Animation id picked for the current action, taken from actionMap or from overrideAction; a
     * negative value leaves the sprite's animation unchanged.
     */
    private int frameId;
    /**
     * Packed opcode for the current action, copied from actionPriority by setActionInternal.
     */
    private int priority;
    /**
     * Input-triggered opcode pairs of the current action, copied from hitboxes; null means the
     * action reacts to no held flags.
     */
    private int[] hitTable;
    /**
     * Release-triggered opcode pairs of the current action, copied from grabboxes.
     */
    private int[] blockTable;
    /**
     * Frames spent in the current action: setAction zeroes it and tickBehaviorC adds one per
     * frame.
     */
    private int actionTicks;
    /**
     * Frames since the last onPush; tickBehaviorC adds one each frame.
     */
    public int stunTimer;
    /**
     * +1 for right and -1 for left. It is multiplied into probe offsets and speeds, and
     * updateFacing mirrors the sprite from it.
     */
    public int facing;
    /**
     * y where the current fall started. tickRise2 and the grab checks subtract it from y to get
     * the fall height.
     */
    public int fallStartY;
    /**
     * Horizontal speed in 1/256 pixel units, normally set through setSpeed as a distance shifted
     * left by 8 and divided by an action's duration. handleFallAlt copies it into motion[2] for
     * actions with action flag 128.
     */
    private int moveX;
    /**
     * Vertical counterpart of moveX, copied into motion[3] for actions with action flag 0x400000.
     */
    private int moveY;
    /**
     * Direction of a wall met by the last horizontal move, as +1 or -1. 99 means none, and several
     * resets use 99 to forget the wall before a new probe.
     */
    private int blockedDir;
    /**
     * Health of non-player fighters; the player's health is GameScreen stat 1 instead, which
     * isDead, getHp and applyDamage switch on.
     */
    private int hitPoints;
    /**
     * Health set equal to hitPoints at spawn and saved alongside it. planControlled passes it as
     * the damage amount to finish an opponent in one blow.
     */
    private int reserve;

    static {
        // Animation ids per role. setActionInternal skips setting the animation when an entry is
        // -1.
        actionMap = new int[][]{{88, 8, 92, 7, 76, 78, 43, 47, 87, 93, 12, 89, 48, 45, 91, 59, 83, 69, 56, 70, 95, 10, 5, 16,
                11, 36, 2, 6, 77, 72, 81, 82, 68, 1, 46, 40, 4, 55, 58, 9, 57, 85, 79, 80, 33, 51, 94, 73, 35, 96, 84,
                67, 66, 90, 65, 75, -1, 44, 20, 41, 42, 71, 22, 54, 52, -1, -1, -1, -1, 25, 24, 24, 14, 13, 31, 49, 26,
                3, 23, 53, 21},
                {24, 8, 15, 24, 20, 19, -1, 18, 5, 23, 3, 4, 1, 22, 2, 6, -1, -1, -1, -1, 12, 11, -1, -1, -1, 16, 7, 13,
                0, 10, 9, 17},
                {21, 17, 18, 21, 17, 17, 2, -1, 5, 14, 3, 4, 20, -1, 13, 13, 19, -1, 12, 12, 8, 8, -1, -1, -1, 16, 17,
                9, 15, 7, 6, -1},
                {14, 14, 5, 14, 4, 10, -1, -1, 9, 9, 7, 8, 13, 13, 12, 11, -1, -1, -1, -1, 2, 18, -1, -1, -1, 15, 19,
                17, 16, 0, 3, 6}};
        // Rows are roles and columns are damage indexes. applyDamage passes its own index,
        // startAttack falls back to column 1 on a blocked route, and tickRise2 uses column 3 for
        // lethal falls.
        attackFrames = new int[][]{{29, 62, 63, 60}, {15, 15, 15, 15}, {11, 11, 11, 11}, {5, 5, 5, 5}};
        // Read only through setAction, which swaps the requested action for the entry when it
        // differs from 83.
        actionRemap = new int[]{83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
                83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
                83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83, 83,
                83, 83, 83, 83, 83};
        // Signed ints are used only for their bits, so a negative entry just has bit 31 set.
        actionFlags = new int[]{-1073739328, -1073477312, -536606400, -536860344, 267, 4719040, 4456896, 11, -1878785792,
                262473, 262473, 262592, 262592, 259, 33645673, 20553, 65627, 33571931, 4456896, 33571915, 33636457, 65,
                11, 11, 11, 11, 17483, 16459, 2113883, 134217801, 75, 11, 1033, 73, 90217, 82009, -1878785792,
                -2146959104, -1073477312, -1073733312, 590168, -2147221248, -1073471424, -2147221248, -1878785792,
                262336, 262216, 1074004032, 16457, 152043531, 267, 75, 9, 67174861, 67437037, 24651, 11, 11, 11, 11, 11,
                11, 11, 11, 11, 11, 11, 11, 11, 4171, 4171, 4171, 4171, 4171, 134217739, 16777227, 25235531, 11, 86091,
                16459, 20683};
        // Entries are packed as opcode in bits 24 to 31, first argument in 16 to 23 and second in
        // 0 to 15, the same layout runOpcode unpacks.
        actionPriority = new int[]{100728833, 252182536, 84082691, 3211313, -1, 252182536, 252182536, 3211313, -1, 5308497,
                5308497, 252248073, 252248073, 184549376, 5308497, 218103808, 2031647, -1, 254083109, 1769499, 5308497,
                3211313, 436207616, 452984832, 452984832, 486539264, 252772369, 3211313, 70320177, 3211313, 262148,
                254869553, 254869553, 253362202, 5308497, 5308497, -1, 254345257, 2555943, 254869553, 5308497,
                254017572, 3211313, 254541868, -1, 254738479, 5308497, 254476331, 184549376, -1, 70320177, 137625652,
                402653184, 3538998, -1, -1, 587202560, 523960380, 523960380, 587202560, 587202560, 524222528, 524222528,
                587202560, 587202560, 524484676, 524484676, 587202560, 587202560, 587202560, 587202560, 587202560,
                4784201, -1, 4915275, -1, 587202560, 3211313, 587202560, 4915275, 3473461};
        // Each non-null row lists mask and opcode pairs in priority order, because handleFallAlt
        // stops at the first mask that matches.
        hitboxes = new int[][]{null, null, {12582912, 269156363}, null,
                {33554432, 2031647, 4, 2031647, 2, 1048592, 1, 1048592, 16, 119472178, 64, 119472178, 32, 119472178},
                {288, 336199690}, {258, 336199690}, null, {512, 369229826, 2129920, 369229826, 256, 589833}, null, null,
                null, null, {8388608, 285278209, 4, 285474820, 2, 285474820, 64, 285409283, 32, 285409283},
                {2, 319881233}, null, null, null, null,
                {12582916, 234881024, 2129920, 536870912, 48, 35389468, 1, 2293795, 256, 2293795, 2, 269549585}, null,
                null, null, null, null, null, {2, 269549585}, null, {32, 270139418, 16, 272039991}, null, null, null,
                null, {2, 269549585}, {32, 320929825}, {2, 320929825},
                {512, 369229826, 2129920, 369229826, 256, 589833},
                {256, 271056936, 1, 271056936, 2, 271056936, 4, 371589158, 512, 371589158, 2129920, 371589158}, null,
                {2, 270598177}, null, null, null, null,
                {256, 589833, 512, 371851306, 2129920, 371851306, 4, 371851306, 64, 3014702, 32, 3014702},
                {96, 271450158}, null, {512, 271188010}, {32, 271450158, 64, 271450158},
                {16, 36831282, 1, 154599479, 8388608, 302055437, 4194304, 167772160, 32, 36831282, 2, 152698906, 64,
                302186509, 4, 302252045, 256, 352321536, 2129920, 536870912, 16777216, 469762048}, null, null, null,
                {32, 385875968, 2, 320929825}, {32, 385875968, 2, 320929825, 1, 320929825}, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, {16384, 553713665}, {16384, 553713665},
                {16384, 553713665}, null, null, null,
                {8208, 4718664, 3, 156172367, 32, 156106830, 16384, 503316480, 65536, 570425344}, null, null, null,
                null, null};
        // Rows use the same mask and opcode pairs as hitboxes, but handleFallAlt scans them after
        // hitboxes, and they match on released flags.
        grabboxes = new int[][]{null, null, {12582912, 268632067}, null, null, null, null, null, null, null, null, null, null,
                null, {2, 321978417}, null, null, {2, 1245203}, null, {2, 271646769}, null, null, null, null, null,
                null, {2, 271646769}, {0, 271646769}, null, null, null, null, null, null, {32, 320864288}, null, null,
                null, null, {2, 271646769}, null, null, null, null, null, {96, 271515695}, null, {512, 271253547}, null,
                null, null, null, null, {2, 320864288}, {2, 320864288}, {1, 19988529}, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, {8208, 587202560}, {8208, 587202560},
                null, null, null, null, null, null, null};
    }

    /**
     * Fields with initializers are set before this body runs, so resetState can rely on them.
     */
    public Fighter() {
        resetState();
    }

    /**
     * Puts the fighter in the neutral state before its first tick sets the real action and role.
     */
    private void resetState() {
        // 83 stands for no previous action, so the first setAction skips the leave hook that it
        // runs for the old action.
        action = 83;
        facing = 1;
        detached = false;
        wasStunned = false;
        savedAction = 83;
        aiState = 0;
        sideMode = 0;
        wantsTaunt = false;
        skillLevel = 0;
        cooldown2 = 0;
    }

    /** Write this fighter's entry into the given buffer. */
    final void saveState(short[] ss, int i1) {
        // prop(1) picks the record layout: 1 writes three words, 2 writes four words that add
        // health and facing. Any other value writes nothing.
        int mode = prop(1);
        switch (mode) {
            default:
                break;
            case 1:
				// Layout 1 is written only while bit 8 of flags is set.
				if ((flags & 8) == 0)
					return;
				writeState(ss, i1, x, y, sprite.animId, action);
				return;
            case 2:
                writeStateEx(ss, i1, x, y, sprite.animId, action,
                        hitPoints, facing);
                return;
        }
    }

    /** Read this fighter's entry from the given buffer. */
    final void restoreState(short[] ss, int i) {
        // The layout must match the one saveState chose through prop(1); the words are read from
        // index i onward.
        int mode = prop(1);
        switch (mode) {
            default:
                break;
            case 1: {
                short word0 = ss[i + 0];
                short word1 = ss[i + 1];
                short word2 = ss[i + 2];
                // Layout 1 packs the frame in the low 10 bits and the action in the next 6. For
                // example, word2 = (5 << 10) | 37 gives frame 37 and action 5.
                int frameIdx = word2 >> 0 & 0x3ff;
                int actionId = word2 >> 10 & 0x3f;
                sprite.setAnimId(frameIdx);
                // -33 makes setActionInternal keep the animation just set and jump to its last
                // frame, so the restored pose shows at once.
                overrideAction = -33;
                // Clears bit 0x1000000, which handleFallAlt would otherwise turn into move flag
                // 0x10.
                flags &= 0xfeffffff;
                setPhase(0);
                hitPoints = 0;
                // Stored coordinates are pixels; moveTo takes fixed-point positions with 8
                // fractional bits, hence the shift.
                moveTo(word0 << 8, word1 << 8);
                setAction(actionId);
				return;
            }
            case 2:
                short word0 = ss[i + 0];
                short word1 = ss[i + 1];
                short word2 = ss[i + 2];
                // Layout 2 narrows the frame to 8 bits and the action to bits 8 to 14, freeing the
                // fourth word for health and direction.
                int frameIdx = word2 >> 0 & 0xff;
                int actionId = word2 >> 8 & 0x7f;
                short word3 = ss[i + 3];
                int hp = word3 >> 0 & 0xff;
                int dirIdx = word3 >> 8 & 0x7f;
                hitPoints = hp;
                // A stored direction of 1 faces right; any other value faces left.
                facing = dirIdx == 1 ? 1 : -1;
                updateFacing();
                // A living fighter resumes AI phase 3 and its animation comes from setAction; a
                // dead one keeps the stored frame, frozen through overrideAction -33.
                if (hitPoints != 0) {
                    setPhase(3);
                } else {
                    sprite.setAnimId(frameIdx);
                    overrideAction = -33;
                    flags &= 0xfeffffff;
                    setPhase(0);
                }
                moveTo(word0 << 8, word1 << 8);
                setAction(actionId);
                break;
        }
    }

    /** Store position, facing, phase and health into a save record. */
    public final void saveState(short[] ss) {
        // Layout: 0 x, 1 floor y minus 16, 2 facing, 3 phase, then health fields. The player needs
        // 8 slots (stats 1, 2, 6 and 0) and others need 6 (hitPoints and reserve).
        ss[0] = (short) x;
        // Saving the snapped floor rather than y puts the fighter back on the floor line at a
        // fixed offset when loadState moves it.
        ss[1] = (short) (Actor.snapY(y) - 16);
        ss[2] = (short) facing;
        ss[3] = (short) phase;
        if (this == player) {
            ss[4] = (short) GameScreen.getStat(1);
            ss[5] = (short) GameScreen.getStat(2);
            ss[6] = (short) GameScreen.getStat(6);
            ss[7] = (short) GameScreen.getStat(0);
        } else {
            ss[4] = (short) hitPoints;
            ss[5] = (short) reserve;
        }
    }

    /** Restore state written by saveState. */
    public final void loadState(short[] ss) {
        // Clears bits 0x4000000, 0x8000000 and 0x80000000 before moving. 0x4000000 is the bit
        // setAction uses to mark a busy player.
        flags &= 0xfbffffff;
        flags &= 0xf7ffffff;
        flags &= 0x7fffffff;
        moveTo(ss[0] << 8, ss[1] << 8);
        facing = ss[2];

        // The hero's facing is mirrored into GameScreen.pixelsPerStep, as onPush and the turn
        // events also do.
        if (this == GameScreen.hero) {
            GameScreen.pixelsPerStep = facing;
        }

        // The wall remembered before the load no longer applies at the new position.
        blockedDir = 99;
        updateFacing();
        setPhase(ss[3]);

        if (this == player) {
            overrideAction = -1;
            // When already in action 49, setAction would not reload the tables (it only does when
            // the action changes), so setActionInternal is called directly to refresh the
            // animation without running the hooks.
            if (action == 49) {
                setActionInternal(49);
            } else {
                setAction(49);
            }
            // Ignores no control flags any more, except 0x10000 on level 9 (see clearPending).
            clearPending(Integer.MAX_VALUE);

            // Restores the stats in the order saveState wrote them; stat 5 is zeroed instead of
            // restored.
            GameScreen.setStat(2, ss[5]);
            GameScreen.setStat(1, ss[4]);
            GameScreen.setStat(6, ss[6]);
            GameScreen.setStat(5, 0);
            GameScreen.setStat(0, ss[7]);
            partner = null;
        } else {
            reserve = ss[5];
            hitPoints = ss[4];
        }
        updateDrawBounds();
    }

    /** Place player at world coordinates in pixels */
    public static final void placePlayer(int x, int y) {
        // Converts pixels to moveTo's fixed-point units, then moves the camera at once so the view
        // follows the jump.
        player.moveTo(x << 8, y << 8);
        GameScreen.tickCamera();
    }

    public final boolean isDead() {
        // Zero or negative health counts as dead; the player's health is GameScreen stat 1, not
        // hitPoints.
        if (this == player && GameScreen.getStat(1) <= 0
                || this != player && hitPoints <= 0)
            return true;
        return false;
    }

    public final boolean canAct() {
        // Only actions 49 and 75, and only with no queued scripted moves and no target spot.
        if (action != 49 && action != 75 || hasPendingAction())
            return false;
        return true;
    }

    public final int getHp() {
        if (this == player)
            return GameScreen.getStat(1);
        return hitPoints;
    }

    public final int getReserve() {
        if (this == player)
            return GameScreen.getStat(2);
        return reserve;
    }

    /** Apply damage; kills the fighter when health runs out. */
    final void applyDamage(int dmgAmount, int dmgIdx) {
        // Marks the enemy side in GameScreen.flags, as the end of this method and startAttack also
        // do.
        if (this != player)
            GameScreen.flags |= 2;

        int newHp;
        int hp = this == player ? GameScreen.getStat(1) : hitPoints;

        // The lethal branch. For example, health 3 and damage 5 give -2, so the fighter dies with
        // death column dmgIdx of its role.
        if ((newHp = hp - dmgAmount) <= 0) {
            // A typeId 22 fighter's death also kills the player, using the player's role row.
            if (typeId == 22)
                player.startAttack(attackFrames[player.role][dmgIdx]);
            // The player's death also takes down a typeId 22 partner2 whose flags have bit 2 or 4
            // set, using the player's role row.
            if (this == player && partner2 != null
                    && partner2.typeId == 22 && (partner2.flags & 6) != 0) {
                partner2.startAttack(attackFrames[role][dmgIdx]);
            }
            startAttack(attackFrames[role][dmgIdx]);

            // A typeId 33 fighter restarts the script named by its extra 3 when it dies, if that
            // script exists.
            if (typeId == 33) {
                short frame;
                if ((frame = getExtra(3)) != -1) {
                    int slot;
                    if ((slot = GameScreen.indexOfScript(frame)) != -1)
                        GameScreen.resetScriptTimer(slot, true);
                }
            }

            if( this == player)
            {
                GameScreen.playSound(11);
            } 
            else
            if( (typeId != 22) && (role != 3) )
            {
                GameScreen.playSound(10);
            }
        } else {
            // Only dmgIdx 0 signals 131072, which the victim's AI (updateAI or dropToFloorX)
            // consumes to play the recoil action 76.
            if (dmgIdx == 0)
                signal(131072);

            if (this == player){
                GameScreen.setStat(1, newHp);
                GameScreen.playSound(8);
            }else if (typeId == 22) {
                GameScreen.setStat(1, GameScreen.getStat(1) - 1);
                if (GameScreen.getStat(1) == 0) {
                    player.startAttack(attackFrames[player.role][dmgIdx]);
                    startAttack(attackFrames[player.role][dmgIdx]);
                    newHp = 0;
                }
            } else if (isCharging()) {
                GameScreen.setEntityFlags(this, -1, 268435456);
                strategy = 3;
            } else if (isPlayerInStance() && newHp == 3) {
                short frame;
                if ((frame = getExtra(4)) != -1) {
                    int slot;
                    if ((slot = GameScreen.indexOfScript(frame)) != -1)
                        GameScreen.resetScriptTimer(slot, true);
                }
            } else if( role != 3)
            {
                GameScreen.playSound(7);
            }

            // Runs for every non-lethal hit, the player included, although the player's real
            // health is the stat already written.
            hitPoints = newHp;
        }

        Fighter lf;
        // On a dmgIdx 0 hit, spawns a hit page next to the victim from offsetTable, indexed by the
        // attacker's sideMode and mirrored by the victim's facing. Role 3 victims get none.
        if (dmgIdx == 0
                && (lf = player == this ? partner2 : player) != null
                && role != 3)
            GameScreen.createPage(12 + lf.sideMode,
                    x + GameScreen.offsetTable[lf.sideMode][0]
                            * facing, y
                            - GameScreen.offsetTable[lf.sideMode][1],
                    15, facing != 1);

        if (this == player)
            GameScreen.flags |= 1;
        else
            GameScreen.flags |= 2;
    }

    /** Start the death animation; enemies grant their score rewards. */
    final void startAttack(int deathAction) {
        // Marks the side's GameScreen flag only while the fighter still has health.
        if (getHp() > 0) {
            if (this == player)
                GameScreen.flags |= 1;
            else
                GameScreen.flags |= 2;
        }

        // Rewards and the player's fall check run only in input phase 1 or AI phase 3, and only
        // once. The player's stat 1 is zeroed here, so a second call sees isDead.
        if (( phase == 3 ||  phase == 1 ) && !isDead()) {
            if (this == player) {
                GameScreen.setStat(1, 0);
                GameScreen.setStat(5, 0);

                // With floor further down under the player, the death turns into a fall; tickRise2
                // then ends it when the player lands.
                if (Actor.findFloor(x, y, 6) > y) {
                    startFall();
                    return;
                }

                // A blocked route swaps the requested death animation for column 1 of the role's
                // row.
                if (isRouteBlocked())
                    deathAction = attackFrames[role][1];

            } else {
				// Adds the skill row's column 11 to GameScreen.stats[0].
				GameScreen.stats[0] += getStat(skillLevel, 11);
				
				int checkLevel;
				// Unless flags bit 0x40 is set, column 12 also goes to GameScreen.stats[1], and a
				// screen starts with that value times the level table entry. For example, 10 times
				// 5 gives startScreen(50, 42, 5).
				if(((flags & 0x40) == 0) && (checkLevel = getStat(skillLevel, 12)) > 0)
				{
					short addr;
					GameScreen.stats[1] += checkLevel;
					addr = GameScreen.levelTable[1+ GameScreen.currentLevel * 4];
					GameScreen.startScreen(checkLevel * addr, 42, 5);
				}

                GameScreen.flags |= 2;

				// In gameMode2 1, a role 1 fighter drops the entity named by extra 2 at its
				// position, 16 pixels up, after setting that entity's flag 0x2000.
				if(( GameScreen.gameMode2 == 1)
					&& (role == 1))
				{
					short chkFrame;
					if((chkFrame = getExtra(2)) > 0)
					{
						Actor chkActor;
						if((chkActor = GameScreen.getEntityById(chkFrame, true)) != null)
						{
							chkActor.flags |= 0x2000;
							chkActor.dropAt(x - 0, y - 16);
						}
					}
				}
				
            }
        }

        // Shared end for every path that does not fall: health zeroed, bit 0x1000000 cleared, then
        // action 51 shown with the death animation through overrideAction.
        hitPoints = 0;
        flags &= 0xfeffffff;
        overrideAction = deathAction;
        setAction(51);
    }

    /** -- Combat and directional checks -- */

    /** Check if a behavior flag is set */
    final boolean hasFlag2(int mask) {
        // Tests the current action's flags, the same test as hasActionFlag.
        if ((activeFlags & mask) != 0)
            return true;
        return false;
    }

    /** Mirror the sprite to match the facing. */
    private void updateFacing() {
        setFlipped(facing == -1);
    }

    /** Scan left to the start of the current span, then check the next five tiles for a blocking tile. */
    private boolean isRouteBlocked() {
        // Tiles are 16 pixels; the row is taken 8 pixels above the feet. For example, x = 100 and
        // y = 200 give column 6, row 12.
        int tx = x / 16;
        int ty = (y - 8) / 16;

        int tf = 0;
        // Walks left until a tile has bit 0x2000000 or column 0 is reached.
        while (tx > 0 && ((tf = Actor.tileFlags(tx, ty)) & 0x2000000) == 0) {
            tx--;
        }
        // Checks that column and the four to its right for bit 0x4000000.
        for (int i = 0; i < 5; i++) {
            if (((tf = Actor.tileFlags(tx, ty)) & 0x4000000) != 0)
                return true;
            tx++;
        }
        return false;
    }
    /**
     * Behavior phase read by tickBehaviorA: 1 reads keys, 2 plays queued scripted flags, 3 runs
     * updateAI, and 0 gathers no flags at all.
     */
    private int phase = 0;

    /** -- State machine and movement control -- */

    /** Set new behavior phase. */
    final void setPhase(int state) {
        // Bit 0x100 of flags mirrors phase 2; setAction also sets and clears this bit for
        // non-player fighters.
        phase = state;
        if (isAttackState())
            flags |= 0x100;
        else
            flags &= ~0x100;
    }
    /**
     * x in pixels to walk to under scripted control; -1 clears it, and clearEffects only acts on
     * positive values.
     */
    int targetSpot = -1;
    /**
     * Ring buffer of 12 control-flag masks with head and tail indexes. It counts as full when
     * advancing the tail would land on the head, so one slot always stays empty.
     */
    int[] moveQueue;
    int queueHead;
    int queueTail;

    /** Gather control flags for the current phase. */
    private void tickBehaviorA() {
        // Flags are rebuilt from nothing every frame, so a flag that is not added again this frame
        // is released.
        resetFlags();

        switch (phase) {
            default:
                break;
            case 3:
				updateAI(skillLevel);
				break;
            case 2:
                clearEffects();
				break;

            case 1:
                initInput();
				break;
        }
    }

    /** Drop the queued move once the focused fighter consumed it. */
    private void releasePartnerIfNeeded() {
        // The queue head is dropped only while phase 2 is active and GameScreen.activeAnimation is
        // this fighter, so scripted steps advance with that animation.
        if (GameScreen.activeAnimation == this && phase == 2)
            dequeueAction();
    }

    /** Swap the two low nibbles of the control flags (left and right input when facing left). */
    private void updateSpriteOffsetBits() {
        // Swaps bits 0 to 3 with bits 4 to 7. For example, 0x23 becomes 0x32, so flag 2 and flag
        // 32, or 1 and 16, trade places; handleFallAlt calls it for a left-facing player.
        int i1 = this.stateFlags >> 4 & 15;
        int j1 = this.stateFlags >> 0 & 15;
        this.stateFlags &= ~240;
        this.stateFlags &= ~15;
        this.stateFlags |= i1 << 0;
        this.stateFlags |= j1 << 4;
    }

    /** Translate pressed keys into control flags. */
    private void initInput() {
        // The key mask for flag 512 follows the player's facing: 8256 when facing right, 4112 when
        // facing left, each combined with 0x4004.
        int j1 = 8256;

        if (player.facing == -1)
            j1 = 4112;

        // In action 13, holding the key set that points away from the facing together with 16388
        // leaves no flags this frame.
        if (action == 13) {
            if (GameScreen.isKeyPressed(4112) && GameScreen.isKeyPressed(16388)
                    && facing == 1)
                return;

            if (GameScreen.isKeyPressed(8256) && GameScreen.isKeyPressed(16388)
                    && facing == -1)
                return;
        }

        if (GameScreen.isKeyPressed(4112))
            addFlag(32);
        if (GameScreen.isKeyPressed(8256))
            addFlag(2);
        if (GameScreen.isKeyPressed(4))
            addFlag(8388608);
        if (GameScreen.isKeyPressed(16384))
            addFlag(4194304);
        if (GameScreen.isKeyPressed(33024))
            addFlag(256);
        if (GameScreen.isKeyPressed(j1 | 0x4004))
            addFlag(512);
        if (GameScreen.isKeyPressed(16388))
            addFlag(33554432);
        if (GameScreen.isKeyPressed(128))
            addFlag(16);
        if (GameScreen.isKeyPressed(512))
            addFlag(1);
        if (GameScreen.isKeyPressed(2))
            addFlag(64);
        if (GameScreen.isKeyPressed(8))
            addFlag(4);

        // Key 65568 gives 16384 both while held and on release, but 2129920 only while held.
        if (GameScreen.isKeyDown(65568) || GameScreen.isKeyReleased(65568))
            addFlag(16384);
        if (GameScreen.isKeyDown(65568))
            addFlag(2129920);

        if (GameScreen.isKeyDown(1))
            addFlag(65536);

        if (GameScreen.isKeyDown(1024))
            addFlag(16777216);

        // Flag 8208 is added only while the player is in a busy action (56 to 81 except 77).
        if (player.isBusy() && GameScreen.isKeyPressed(49412))
            addFlag(8208);

        // Flags listed in pendingFlags are removed last, so they are ignored however the keys are
        // pressed.
        stateFlags &= ~pendingFlags;
    }

    /** Check if every control flag is being ignored */
    final boolean isBlockingAll() {
        // True only for the exact mask Integer.MAX_VALUE, which addPending(0x7fffffff) produces
        // from an empty mask.
        if (pendingFlags == Integer.MAX_VALUE)
            return true;
        return false;
    }
    /**
     * Action a script opcode will run next instead of its own argument; 83 means none.
     * setAction(49) and planFromFlag clear it.
     */
    int pendingAction = 83;
    /**
     * Planner step read by planByState: 0, 4 and 5 go to planGrab, 1 and 2 to planApproach, 3 to
     * action 34. -1 means no plan.
     */
    int subState = -1;

    /** Start ignoring the given control flags */
    final void addPending(int mask) {
        pendingFlags |= mask;
    }

    /** Stop ignoring the given control flags */
    final void clearPending(int mask) {
        // On level 9, bit 0x10000 stays ignored even when the caller asks to clear it.
        if (GameScreen.currentLevel == 9)
            mask &= ~0x10000;

        pendingFlags &= ~mask;
    }

    /** -- Input and control flag management -- */

    private void addFlag(int mask) {
        stateFlags |= mask;
    }

    public final boolean testFlags(int mask) {
        if ((stateFlags & mask) != 0)
            return true;
        return false;
    }

    /** Return true if all bits in mask are clear */
    private boolean testClear(int mask) {
        // True when no bit of mask is held. For example, mask 0x30 with flags 0x10 gives ~flags &
        // mask = 0x20, which differs from 0x30, so the result is false.
        if ((~stateFlags & mask) == mask)
            return true;
        return false;
    }

    /** Clear all control flags */
    public final void resetFlags() {
        stateFlags = 0;
    }

    /** Create the queue of scripted control flags */
    final void ensureQueue() {
        // Created lazily; queueHead and queueTail start equal, which means empty.
        if (moveQueue == null) {
            moveQueue = new int[12];
            queueHead = 0;
            queueTail = 0;
        }
    }

    /** Check if the queue holds control flags */
    final boolean hasQueued() {
        if (queueHead != queueTail)
            return true;
        return false;
    }
    private int activeFlags;

    /** Return true if queue contains moves or a target spot is set. */
    final boolean hasPendingAction() {
        // Counts as pending when the queue holds entries or targetSpot is zero or more.
        if (queueHead == queueTail && targetSpot < 0)
            return false;
        return true;
    }

    final boolean isAttackState() {
        // True only in phase 2, the scripted phase, whatever the name suggests.
        if (phase != 2)
            return false;
        return true;
    }
    /**
     * Chooses the walk flag clearEffects adds for targetSpot: 0 gives flag 1 (only from actions
     * 49, 55, 75 or 79) and 1 gives flag 2. It is reset to -1 when the walk ends.
     */
    public int lookAhead;

    final boolean isCounterReady() {
        // True in phase 2 with no target spot.
        if (phase == 2 && targetSpot == -1)
            return true;
        return false;
    }

    /** Append control flags to the ring queue unless it is full */
    final void enqueueAction(int action) {
        ensureQueue();
        int j1;
        // Drops the mask without notice when the queue is full.
        if ((j1 = GameScreen.wrapIndex(queueTail + 1, 0, 11)) != queueHead) {
            moveQueue[queueTail] = action;
            queueTail = j1;
        }
    }

    /** Remove the oldest entry from the queue */
    final void dequeueAction() {
        // Does nothing on an empty queue.
        if (hasQueued())
            queueHead = GameScreen.wrapIndex(queueHead + 1, 0, 11);
    }

    /** Scripted control: apply the next queued flags, or walk towards the target spot and clear it once reached. */
    final void clearEffects() {
        // The head entry is added again every frame until dequeueAction removes it, so one queued
        // step can last several frames.
        ensureQueue();
        if (hasQueued()) {
            addFlag(moveQueue[queueHead]);
        } else if (targetSpot > 0 && targetSpot != x && isPastTile(targetSpot)
                && !isTurnedAround()) {
            if (lookAhead == 0 && isAttackStateOrHold()) {
                addFlag(1);
            } else if (lookAhead == 1)
                addFlag(2);
        } else if (targetSpot > 0 && !isPastTile(targetSpot)
                && !isFallState() || isTurnedAround()) {
            lookAhead = -1;
            targetSpot = -1;
        }
    }

    /** Set the spot to walk to, turning first if it lies behind */
    final void setLockedTarget(int pos) {
        // A spot behind the fighter first queues flag 32 so the fighter turns before walking.
        if (!isPastTile(pos))
            enqueueAction(32);

        targetSpot = pos;
    }
    int targetTile;

    final boolean isAttackStateOrHold() {
        // True for actions 49, 55, 75 and 79, the states in which clearEffects may add the forward
        // walk flag.
        if (action != 49 && action != 55
                && action != 75 && action != 79)
            return false;
        return true;
    }
    /**
     * Last packed tile found by a findQuad probe; update hands it to spawnEffectAt to draw an
     * effect at that tile.
     */
    int lastTarget;

    final boolean isFallState() {
        // True for actions 28 and 50; while in them, clearEffects does not clear a target spot
        // that has been passed.
        if (action != 28 && action != 50)
            return false;
        return true;
    }
    /**
     * Packed tile of the last grab, compared by the fall events so the same tile is not grabbed
     * twice in a row; -1 forgets it.
     */
    int grabbedTile;

    /** -- Tile scanning and pathfinding -- */

    /** Scan a box around the fighter for a ledge tile, return its packed tile position or -1; the extents are half pixels (the 8-px-tile build's units) */
    final int findQuad(int w, int h, int offX, int offY,
                              boolean flag) {
        // Both extents are flipped by facing and doubled. The box runs from x minus 2h to x plus
        // 2w along the facing, and from y minus 2offX to y plus 2offY. For example, facing 1, x =
        // 100, y = 200, w = 16, h = 4, offX = 48, offY = -1 gives columns 5 to 8 and rows 6 to 12.
        int i2 = w * facing;
        int j2 = h * facing;

        int xl = (x - j2 * 2) / 16;
        int xr = (x + i2 * 2) / 16;
        int yt = (y - offX * 2) / 16;
        int yb = (y + offY * 2) / 16;

        if (xl == xr) {
            for (int y = yt; y <= yb; y++) {
                int tile = GameScreen.getTileValue(xl, y);
                // A tile matches if its bit is in 0xa18 when facing left or in 0x518 when facing
                // right; with flag false either mask matches. Java uses only the low 5 bits of a
                // shift count, so tile values 32 apart test the same bit.
                if ((1 << tile & 0xa18) != 0
                        && (facing == -1 || false == flag))
                    return xl != -1 ? Actor.packXY(xl, y) : -1;
                if ((1 << tile & 0x518) != 0
                        && (facing == 1 || false == flag))
                    return xl != -1 ? Actor.packXY(xl, y) : -1;
            }
            return -1;
        }

        // The scan always starts at the rear column: left to right here for a right-facing box,
        // right to left below when facing left.
        if (xl < xr) {
            for (int x = xl; x <= xr; x++) {
                for (int y = yt; y <= yb; y++) {
                    int tile = GameScreen.getTileValue(x, y);
                    if ((1 << tile & 0xa18) != 0
                            && (facing == -1 || false == flag))
                        return x != -1 ? Actor.packXY(x, y) : -1;
                    if ((1 << tile & 0x518) != 0
                            && (facing == 1 || false == flag))
                        return x != -1 ? Actor.packXY(x, y) : -1;
                }
            }
            return -1;
        }

        for (int x = xl; x >= xr; x--) {
            for (int y = yt; y <= yb; y++) {
                int tile = GameScreen.getTileValue(x, y);
                if ((1 << tile & 0xa18) != 0
                        && (facing == -1 || false == flag))
                    return x != -1 ? Actor.packXY(x, y) : -1;
                if ((1 << tile & 0x518) != 0
                        && (facing == 1 || false == flag))
                    return x != -1 ? Actor.packXY(x, y) : -1;
            }
        }
        return -1;
    }

    /** Walk tiles horizontally below the fighter, return the column of a drop edge or -1 */
    final int findLedge(int i1) {
        // Scans the row just below getBottomRow, from the own column to the column at x plus i1
        // along the facing. For example, x = 100, i1 = 96, facing 1 gives columns 6 to 12.
        int x = this.x;
        int j1 = i1 * facing;
        int xl = x / 16;
        int xr = (x + j1) / 16;
        int y = getBottomRow() + 1;

        // If both ends fall in the same column, the result is -1 without testing any tile.
        if (xl == xr)
            return -1;

        if (xl < xr) {
            for (int x2 = xl; x2 <= xr; x2++) {
                int tile = GameScreen.getTileValue(x2, y);
                // Masks 0xa40 for left-facing and 0x580 for right-facing fighters, so only an edge
                // that opens toward the facing counts.
                if ((1 << tile & 0xa40) != 0 && facing == -1)
                    return x2;
                if ((1 << tile & 0x580) != 0 && facing == 1)
                    return x2;
            }
            return -1;
        }

        for (int x2 = xl; x2 >= xr; x2--) {
            int tile = GameScreen.getTileValue(x2, y);
            if ((1 << tile & 0xa40) != 0 && facing == -1)
                return x2;
            if ((1 << tile & 0x580) != 0 && facing == 1)
                return x2;
        }
        return -1;
    }

    /** Check for a tile bound to an object within the given horizontal range */
    final boolean hasWallInRange(int i, int j) {
        // Columns from (i - j) / 16 to (i + j) / 16 on the bottom row. A raw tile value with bit 0
        // set, other than 255, is one that approachTarget resolves to an entity through
        // Actor.poolValue.
        int left = (i - j) / 16;
        int right = (i + j) / 16;
        int row = getBottomRow();

        for (int x2 = left; x2 <= right; x2++) {
            int tile = GameScreen.getTileAt(x2, row);
            if ((tile & 1) != 0 && tile != 255)
                return true;
        }
        return false;
    }

    /** Check if any tile on a horizontal span matches the tile mask */
    final boolean isSolidSpan(int i1, int j1, int k1, int l1,
                                     int i2) {
        // The span runs k1 times l1 pixels from i1, so a negative l1 reaches left; the ends are
        // then swapped into increasing order before the scan.
        int wall = k1 * l1;
        int j3 = i1 / 16;
        int k3 = (i1 + wall) / 16;
        int l3 = j1 / 16;

        if (j3 > k3) {
            j3 = (i1 + wall) / 16;
            k3 = i1 / 16;
        }

        for (int x2 = j3; x2 <= k3; x2++) {
            if ((1 << GameScreen.getTileValue(x2, l3) & i2) != 0)
                return true;
        }
        return false;
    }

    /** Walk in the given direction past matching tiles, then test the tile six rows lower */
    final boolean isBlockedBy(int i1, int j1) {
        // Steps along the row in direction j1 as long as tiles match 0xf1d, then tests the tile
        // six rows lower in the first column that does not match.
        int left = i1 / 16;
        int bx = y / 16;

        int tile = GameScreen.getTileValue(left, bx);

        while ((1 << tile & 0xf1d) != 0)
            tile = GameScreen.getTileValue(left += j1, bx);

        bx += 6;
        if ((1 << GameScreen.getTileValue(left, bx) & 0xf1d) != 0)
            return true;

        return false;
    }

    /** Return true if the target tile lies ahead of the fighter's front edge */
    final boolean isFacingAway() {
        // True when the target column is behind the column of the front edge: left of it when
        // facing right, right of it when facing left.
        int ax = getFrontX();
        int bx = ax / 16;

        if (Actor.unpackX(targetTile) < bx && facing == 1
                || Actor.unpackX(targetTile) > bx && facing == -1)
            return true;

        return false;
    }

    /** -- Main update and rendering -- */

    /** Update one frame */
    final void update() {
        // Order per frame: base update, gather flags for the phase, then the tick for the kind (0
        // is the player set up in prepareJumpTick, 3 tickStanding, 4 tickRoutine), then the base
        // post-update.
        preUpdate();
        tickBehaviorA();

        switch (kind) {
            case 0:
                prepareJumpTick();
				break;
            case 3:
                tickStanding();
				break;
            case 4:
                tickRoutine();
				break;
        }

        postUpdate();
        // Only the player draws its tile effect and clips its sprite, after postUpdate has moved
        // it.
        if (kind == 0) {
            spawnEffectAt(lastTarget, activeFlags);
            drawBoxes();
        }
        keepSticky();
    }

    /** Move by the frame's velocity (or the external push) and record a blocking wall */
    private void handleStateQueue() {
        // Chooses between the push left in Actor.pendingDx and pendingDy and the fighter's own
        // motion. The push is used when move flag 0x1000000 is set and 0x40 is clear, and both are
        // zeroed so a push applies once.
        if (hasMotion()) {
            Actor.moveState = 0;
            resolveMotion();

            int i1 = (moveFlags & 0x1000000) == 0
                    || (moveFlags & 0x40) != 0 ? 0 : 1;
            int j1 = i1 != 0 ? Actor.pendingDx : super.motion[2];
            int k1 = i1 != 0 ? Actor.pendingDy : super.motion[3];
            Actor.pendingDy = 0;
            Actor.pendingDx = 0;
            move(j1, k1);
            // After a horizontal move, moveState bit 4 without bit 0x10 records a wall on the side
            // of travel, which is -facing for actions with flag 4096.
            if (j1 != 0) {
                blockedDir = 99;
                if ((Actor.moveState & 4) != 0 && (Actor.moveState & 0x10) == 0) {
                    if (hasActionFlag(4096))
                        blockedDir = -facing;
                    else
                        blockedDir = facing;
                }
            }
        }
    }

    /** Draw the fighter sprite relative to the camera */
    final void draw() {
        // Hidden while cooldown runs or bit 4 of flags is clear.
        if (cooldown > 0 || (flags & 4) == 0)
            return;
        if (sprite.animator == null)
            return;
        if ((flags & 0x2000) != 0)
            GameScreen.markRectVisible(super.drawBounds != null ? super.drawBounds
                    : super.bounds);

        int i1 = x;
        int j1 = y;
        // Without bit 0x400 the world position becomes a screen position: x minus (anchorX - 120),
        // y minus (anchorY - 132) plus 16. For example, x = 300 with anchor 200 draws at 220.
        if ((flags & 0x400) == 0) {
            int k1 = GameScreen.getAnchorX(-1);
            int l1 = GameScreen.getAnchorY(-1);
            i1 = i1 - (k1 - 120) + 0;
            j1 = j1 - (l1 - 132) + 16;
        }

        int k;
        if ((k = prop(6)) >= 0)
            sprite.setLayer(k);

        // The player is forced onto layer 2 while stat 0 is zero, overriding prop 6.
        if (this == player && GameScreen.getStat(0) == 0)
            player.sprite.setLayer(2);

        sprite.draw(GameScreen.screenGraphics, i1, j1, false);
    }

    /** Compute the visible clip rectangle around the fighter, limited by nearby walls. */
    private short[] buildBox(int i, int j, int k) {
        // Starts from the view rectangle, 240 wide and 265 tall around viewX and viewY; for
        // example, viewX 200 gives left 80 and right 320. l is a floor-type tile beside the feet
        // and i1 a wall-type tile ahead.
        int l = findFirstTile(i, j, k);
        int i1 = findWallTile(i, j);
        int j1 = GameScreen.viewX - 120;
        int k1 = GameScreen.viewY - 132;
        int l1 = k1 + 265;
        int i2 = j1 + 240;
        int j2 = getFloorY() - 16;

        // When y sits exactly 16 above the floor and action flag 536870912 is off, the bottom edge
        // becomes y plus the frame's bottom (at least 0). It is kept no higher than that floor
        // line and no lower than the view bottom.
        if (y == j2 && !hasActionFlag(536870912)) {
            GameScreen.measureFrame(sprite.animator, sprite.animId, sprite.frame);

            int k2;
            if ((k2 = GameScreen.rectBuffer[1] + GameScreen.rectBuffer[3]) < 0)
                k2 = 0;

            if ((l1 = y + k2) < j2)
                l1 = j2;

            if (l1 > 265 + (GameScreen.viewY - 132))
                l1 = 265 + (GameScreen.viewY - 132);
        }

        // With a tile found under the box, the top moves down to the ground row, unless a wall
        // tile exists and the tile at the right bound has bit 7.
        if (l != -1) {
            boolean flag = false;
            int l2 = getGroundRow();

            if (i1 == -1)
                flag = true;
            else
            if ((1 << GameScreen.getTileValue(super.bounds[2] / 16, (l2 - 8) / 16) & 0x80) == 0)
                flag = true;
				
            if (flag)
                k1 = l2 + 0;
        }

        // A wall ahead cuts the right edge at the wall column's left pixel.
        if (i1 != -1)
            i2 = Actor.unpackX(i1) * 16 + 0;

        // Animations 38 and 86 take top and right from the bounds of the first actor with typeId
        // 35.
        if (sprite.animId == 38 || sprite.animId == 86) {
            for (int i3 = 0; i3 < GameScreen.actorCount; i3++) {
                if (GameScreen.actors[i3].typeId == 35) {
                    k1 = ((Actor) GameScreen.actors[i3]).bounds[1];
                    i2 = ((Actor) GameScreen.actors[i3]).bounds[2];
                    break;
                }
            }

        }

        // Returns the shared Actor.rectTmp, so the next call overwrites it; drawBoxes uses it
        // immediately.
        Actor.setRect(Actor.rectTmp, j1, k1, i2 - j1, l1 - k1);
        return Actor.rectTmp;
    }

    /** Apply the clip rectangle to the sprite. */
    private void drawBoxes() {
        // 135 is the tile mask findFirstTile scans with; the clip rectangle then goes to the
        // sprite.
        short[] aword0 = buildBox(0, 0, 135);
        sprite.updateFlags(64, 112);
        sprite.setBounds(aword0[0], aword0[1], aword0[2], aword0[3]);
    }

    /** -- Combat and directional checks -- */

    /** Set the AI control flags for a combat move if the current action allows it */
    final boolean triggerAction(int dir) {
        // Each AI move adds its control flags only from the matching standing action: 75 for moves
        // 0, 1, 3 and 5, and 49 for moves 2 and 4. The result tells the caller whether anything
        // was added.
        boolean flag = false;
        switch (dir) {
            default:
                break;

            case 0:
                if (action == 75) {
                    addFlag(16384);
                    flag = true;
                }
                break;

            case 1:
                if (action == 75) {
                    addFlag(16384);
                    flag = true;
                }
                break;

            case 2:
                if (action == 49) {
                    addFlag(32768);
                    flag = true;
                }
                break;

            case 3:
                if (action == 75) {
                    addFlag(65536);
                    // Also queues action 49 as pending, so the opcode that consumes flag 65536
                    // returns to 49.
                    setPendingAction(49);
                    flag = true;
                }
				break;

            case 4:
                if (action == 49) {
                    addFlag(16);
                    setPendingAction(75);
                    flag = true;
                }
				break;

            case 5:
                if (action == 75) {
                    addFlag(3);
                    flag = true;
                }
				break;
        }
        return flag;
    }

    /** Enemy AI: choose control flags from the relation to the player. */
    final void updateAI(int frameHold) {
        // Flags start empty, so every return below without a triggerAction leaves the enemy idle
        // this frame.
        resetFlags();

        if (isDead()) {
            // Dead fighters other than role 3 are switched off through entity flag 8 and phase 0.
            // A dead role 3 fighter in action 52 gets up again with 2 health and aiState 3.
            if (role != 3) {
                GameScreen.setEntityFlags(this, -1, 8);
                setPhase(0);
                return;
            }
            if (action == 52) {
                setAction(49);
                aiState = 3;
                hitPoints = 2;
                flags |= 0x1000000;
            }
        }

        // computeRelation reads the previous aiState before it is overwritten, so the relation
        // depends on last frame's.
        aiState = computeRelation();

        // Bit 0x10000 is set by tickRise2 when a role 1 fighter lands. It lifts a relation of 1 to
        // 2 once, then is cleared.
        if ((flags & 0x10000) != 0) {
            if (aiState > 0 && aiState <= 1)
                aiState = 2;
            flags &= -65537;
        }
        // No relation (a different screen cell): a busy fighter drops back from 75 to 49 through
        // move 3.
        if (aiState <= 0) {
            if (isBusy())
                triggerAction(3);
            return;
        }

        // A typeId 33 fighter, the first time it reaches relation 4, starts the script named by
        // extra 2 and skips the rest of this frame if that script exists.
        if (typeId == 33 && aiState == 4 && (flags & 0x20000000) == 0) {
            flags |= 0x20000000;

            short frame;
            if ((frame = getExtra(2)) != -1) {
                int slot;
                if ((slot = GameScreen.indexOfScript(frame)) != -1) {
                    GameScreen.resetScriptTimer(slot, true);
                    return;
                }
            }
        }

        // Runs only for relation 1 or higher, so the latest such enemy to update holds partner2.
        claimPartner();

        // The player is behind: turn through move 4, with pending 75. At relation 4, if the player
        // is not busy, signal 65536 to the player, which dropToFloorX reacts to.
        if (!isPlayerInFront() && aiState > 1 && (!isBusy() || aiState == 2)
                && role != 3) {
            triggerAction(4);
            if (!player.isBusy() && aiState == 4)
                releaseSlot(65536);
            return;
        }

        if (aiState <= 1) {
            // Role 3 counts down while busy: -1 reloads 120, then it counts down each frame, and
            // at 0 it sets action 77 before wrapping to -1.
            if (isBusy())
                if (role == 3) {
                    if (countdown < 0)
						countdown = 120;
					else
                    if (countdown == 0)
                        setAction(77);

					countdown--;
                } else {
                    triggerAction(3);
                }
            return;
        }

        // At relation 4 a calm fighter engages: a player in front gets move 2 (flag 32768 from
        // 49), and a role 3 fighter with the player behind turns into action 74. A busy or hurt
        // fighter with the player behind turns into action 50 with 75 pending.
        if (aiState == 4) {
            if (false == isBusy() && !isHurtState()) {
                if (role == 3)
                    GameScreen.unlockBit(1);
                if (isPlayerInFront()) {
                    releaseSlot(65536);
                    triggerAction(2);
                    return;
                }

                if (role == 3) {
                    releaseSlot(65536);
                    onPush(74);
                    return;
                }
            } else if (!isPlayerInFront()) {
                setPendingAction(75);
                onPush(50);
                return;
            }
        }

        if (aiState <= 1)
            return;

        // hasCharged succeeds when the roll is at most the skill row's column. For example, column
        // 100 and roll 80 succeed.
        boolean nearTarget = isNearTarget();
        int achance = randomRoll();

        if (cooldown2 > 0)
            cooldown2--;

        // While wantsTaunt is set, the fighter makes no decision and waits for tryRetreatOrCombo
        // to use and clear it.
        if (wantsTaunt)
            return;

        // 262144 is what planFlee signals to the defender when an attack starts. The AI then
        // chooses to block using column 5, or column 6 while cooldown2 runs, and arms cooldown2
        // for 36 frames.
        if (takeSignal(262144)) {
            wantsTaunt = false;

            if (hasCharged(frameHold, cooldown2 == 0 ? 5 : 6, achance)
                    && aiState != 0 && isTauntReady()) {
                wantsTaunt = true;
                cooldown2 = 36;
                return;
            }
        }

        // The 131072 signal from a dmgIdx 0 hit makes a near fighter recoil with action 76, and
        // any block signal left over is discarded.
        if (takeSignal(131072) && nearTarget) {
            takeSignal(262144);
            setAction(76);
            return;
        }

        takeSignal(262144);

        // Moves are only chosen from action 75; any other action zeroes the decision delay.
        if (action != 75) {
            param = 0;
            return;
        }

        if (strategy == 1) {
            triggerAction(1);
            return;
        }

        if (strategy == 3) {
            triggerAction(1);
            return;
        }

        // param delays decisions. After reset to 2, the next frame decrements to 1 and returns,
        // the following one reaches 0 and acts, so the fighter decides every second frame;
        // planSwing sets longer delays after attacks.
        param--;
        if (param > 0) {
            return;
        }

        param = 2;
        // Relation 3 always tries move 5 (flags 3 from 75); role 3 never does.
        if (aiState == 3) {
            if (role == 3) {
                return;
            }
            triggerAction(5);
            return;
        }

        // Far away on the same floor, a role 2 fighter may charge (column 3, strategy 2, move 0)
        // or step in (column 1, move 5). At relation 4 and close, column 4 gives a plain attack,
        // strategy 0 and move 0.
        if (false == nearTarget && getFloorY() == player.getFloorY()) {
            if (isPlayerInStance() && hasCharged(frameHold, 3, achance)) {
                strategy = 2;
                triggerAction(0);
                return;
            }

            if (hasCharged(frameHold, 1, achance)) {
                triggerAction(5);
                return;
            }
        } else if (aiState == 4 && hasCharged(frameHold, 4, achance)) {
            strategy = 0;
            triggerAction(0);
            return;
        }
    }
    /**
     * Last relation from computeRelation: 0 outside the player's screen cell, 1 same cell but not
     * engaged, up to 4 fully engaged at close range.
     */
    protected int aiState;

    final boolean isBusy() {
        // Actions 56 to 81 count as busy, except 77.
        if (action >= 56 && action <= 81 && action != 77)
            return true;
        return false;
    }
    int sideMode;

    final boolean isHurtState() {
        // True for actions 53 and 54; startFall uses 53.
        if (action != 53 && action != 54)
            return false;
        return true;
    }
    /**
     * Set by updateAI when it decides to block the next strike; tryRetreatOrCombo treats it like a
     * held block input, then clears it.
     */
    boolean wantsTaunt;

    final boolean isTauntReady() {
        if (action != 75 && action != 79)
            return false;
        return true;
    }
    /**
     * Row of stats used for AI chances, read from extra 1 at spawn.
     */
    int skillLevel;
    /**
     * Frames before the AI may use its normal block chance again; while it runs, column 6 replaces
     * column 5.
     */
    short cooldown2;

    /** Return enemy awareness level based on spatial relationship */
    private int computeRelation() {
        int i1 = getFloorY();
        int j1 = player.getFloorY();
        int k1 = GameScreen.cellColumn(player.x);
        int l1 = GameScreen.cellColumn(x);
        int i2 = GameScreen.cellRow(player.y);
        int j2 = GameScreen.cellRow(y);

        // Outside the player's cell (cellColumn and cellRow) the relation is 0.
        if (l1 == k1 && i2 == j2) {
            // A role 3 fighter already at 3 only switches between 4 (within 36 pixels on the same
            // floor) and 3.
            if (role == 3 && aiState == 3) {
                if (Math.abs(x - player.x) < 36 && j1 == i1)
                    return 4;
                return 3;
            }

            // flag is the isBlockedBy probe along the facing. flag1 and flag2 are two isClearLine
            // probes between the two columns on this row that differ in their last argument.
            boolean flag = isBlockedBy(x, facing);
            boolean flag1 = GameScreen.isClearLine(x / 16, player.x / 16,
                    y / 16, 4061, true);
            boolean flag2 = GameScreen.isClearLine(x / 16, player.x / 16,
                    y / 16, 4061, false);

            // The player's floor lies up to 96 pixels further down (greater floor y), or the
            // player is in 53 or 54: an unblocked fighter drops to 1, and a clear line holds it at
            // 3.
            if (aiState >= 3
                    && ((j1 > i1 && i1 + 96 >= j1) || player.isHurtState())) {
                if (!flag) {
                    return 1;
                }
                if (flag1) {
                    return 3;
                }
            } else
            if (j1 == i1) {
                if ((aiState == 3 || aiState == 4) && isHurtState())
                    return 3;
                if (role == 3)
                    return 4;
                if (isPlayerInFront() || player.hasFlag2(1024)
                        || aiState >= 3) {
                    if (flag2) {
                        return 4;
                    }
                    if (player.isBusy() && flag1 && flag) {
                        return 4;
                    }
                }
            } else if (j1 != i1 && player.hasFlag2(1024)) {
                return 2;
            }
            return 1;
        }

        return 0;
    }

    final boolean hasCharged(int curnAlive, int index, int chance) {
        if (chance <= getStat(curnAlive, index))
            return true;
        return false;
    }
    /**
     * Shared by all fighters: the 60-frame countdown for actions with flag 0x10000000, zeroed when
     * such an action is left.
     */
    static int tickCounter;

    final int randomRoll() {
        return GameScreen.randomBelow(255);
    }

    final boolean isNearTarget() {
        // For an enemy with role 2 and strategy 2, or with strategy 3 (any role), same floor is
        // enough; otherwise it must also be within column 0 of its row. For example, 30 pixels
        // against a reach of 36 is near.
        if (this != player) {
            if (role == 2 && strategy == 2 || strategy == 3) {
                return isSameColumnAs(player);
            }
            int j1 = getStat(skillLevel, 0);

            int epad;
            if ((epad = Math.abs(player.x - x)) <= j1
                    && player.getFloorY() == getFloorY())
                return true;

            return false;
        }

        // For the player, partner2 must be alive, in front, within 36 pixels and on the same
        // floor.
        if (partner2 == null || partner2.isDead()
                || !isAheadOf(partner2))
            return false;

        int tpad;
        if ((tpad = Math.abs(x - partner2.x)) <= 36
                && isSameColumnAs(partner2))
            return true;

        return false;
    }

    final int getStat(int curnAlive, int index) {
        return stats[curnAlive][index];
    }
    /**
     * Rows are skill levels and columns are uses found in this class: 0 reach, 1 step-in, 3
     * charge, 4 close attack, 5 and 6 block, 7 strategy 1 after a block, 9 counter action 56, 11
     * score, 12 bonus.
     */
    static final short stats[][] = {
            {
                    36, 130, 200, 0, 100, 100, 50, 0, 0, 255, 0, 12, 10
            }, {
            36, 200, 200, 0, 100, 100, 100, 15, 55, 200, 0, 18, 12
    }, {
            36, 255, 200, 0, 100, 150, 100, 150, 55, 125, 0, 20, 12
    }, {
            36, 255, 200, 0, 100, 125, 150, 125, 75, 100, 0, 25, 15
    }, {
            36, 255, 255, 0, 150, 150, 125, 150, 75, 80, 0, 10, 10
    }, {
            36, 130, 65, 0, 150, 175, 175, 100, 0, -1, 0, 50, 20
    }, {
            36, 255, 75, 0, 100, 100, 75, 75, 75, -1, 0, 0, 0
    }, {
            36, 255, 50, 0, 150, 175, 175, 150, 75, 50, 0, 30, 15
    }, {
            36, 255, 200, 0, 100, 125, 100, 15, 255, 25, 0, 50, 20
    }, {
            36, 175, 175, 125, 125, 150, 100, 200, 200, -1, 0, 50, 20
    }, {
            36, 0, 0, 125, 125, 125, 125, 200, 100, -1, 0, 50, 20
    }, {
            36, 225, 50, 0, 150, 255, 1, 150, 75, -1, 0, 15, 15
    }
    };

    /**
     * partner2 is the one shared opponent slot; a fighter with relation 1 or more takes it over.
     */
    final void claimPartner() {
        if (partner2 == null)
            partner2 = this;
        else
        if (aiState >= 1)
            partner2 = this;
    }
    static Fighter partner2;

    final void releasePartner() {
        // Clears the slot only when this fighter holds it.
        if (partner2 == this)
            partner2 = null;
    }

    final void releaseSlot(int i1) {
        // Sends the signal to the player, whatever fighter calls it.
        player.signal(i1);
    }

    final boolean isPlayerInFront() {
        return isAheadOf(player);
    }

    final boolean isAheadOf(Actor ld) {
        // At equal x, a right-facing fighter counts the other as ahead but a left-facing one does
        // not.
        if (facing == 1 && x <= ld.x || facing == -1 && x > ld.x)
            return true;
        return false;
    }

    final boolean isSameColumnAs(Fighter li) {
        // Compares snapped floor y only.
        if (li.getFloorY() == getFloorY())
            return true;
        return false;
    }

    final boolean isPastTile(int i) {
        // True when position i lies strictly ahead along the facing.
        if (facing == 1 && x < i || facing == -1 && x > i)
            return true;
        return false;
    }

    final void tickStanding2() {
        // Leaves the guard actions 79 and 75 for 77 and stops the AI phase.
        if (action == 79 || action == 75) {
            setAction(77);
            setPhase(0);
        }
    }

    final boolean isPlayerInStance() {
        if (role == 2)
            return true;
        return false;
    }

    final boolean isCharging() {
        if (role == 2 && skillLevel == 9)
            return true;
        return false;
    }

    final boolean isCounterFlag() {
        if (role == 2 && sideMode == 2)
            return true;
        return false;
    }

    final boolean isDefending() {
        if (role == 2 && sideMode == 1)
            return true;
        return false;
    }

    private void tickStanding() {
        // super.action is the inherited field of the same name, which Fighter's own action field
        // hides: 0 means not yet set up, 1 means the slot is released, 4 means running.
        if (super.action == 0) {
            role = 1;
            // Health comes from levelTypes for the current level, except typeId 33 (role 2, 6
            // health) and typeId 36 (role 3, 2 health, countdown idle at -1).
            reserve = hitPoints = GameScreen.levelTypes[GameScreen.currentLevel];
            if (typeId == 33) {
                role = 2;
                hitPoints = 6;
                reserve = 6;
            } else if (typeId == 36) {
                role = 3;
                hitPoints = 2;
                reserve = 2;
                countdown = -1;
            }
            facing = getExtra(0);
            skillLevel = getExtra(1);
            updateFacing();
            setAction(49);
            super.action = 4;
            setPhase(3);
            return;
        }
        // Stage 1 gives up the partner2 slot, then still runs the tick.
        if (super.action == 1)
            releasePartner();

        tickBehaviorC();
    }

    private void tickRoutine() {
        // Role 0 enemies start in AI phase 3 with 4 health.
        if (super.action == 0) {
            role = 0;
            facing = getExtra(0);
            skillLevel = getExtra(1);
            updateFacing();
            setAction(49);
            super.action = 4;
            setPhase(3);
            hitPoints = 4;
            reserve = 4;
        } else {
            tickBehaviorC();
        }
    }

    private void tickBehaviorE() {
        short frame;
        // Bit 0x20000000 makes the extra 2 script start only once per fighter.
        if ((frame = getExtra(2)) != -1 && (flags & 0x20000000) == 0) {
            flags |= 0x20000000;
            int slot;
            if ((slot = GameScreen.indexOfScript(frame)) != -1)
                GameScreen.resetScriptTimer(slot, true);
            
        }
    }

    /** -- Movement and animation -- */

    private void prepareJumpTick() {
        // First tick of the player: the static player is set, the effect part is created, and the
        // fighter starts in phase 0 so no input is read until something changes the phase.
        if (super.action == 0) {
            player = this;
            role = 0;
            GameScreen.pixelsPerStep = facing = getExtra(0);
            updateFacing();
            beginJumpAlt();
            setPhase(0);
            setAction(49);
            super.action = 4;
            GameScreen.measureSprite(sprite.animator, -1);
            return;
        }

        if ((flags & 8) != 0)
            GameScreen.openInfoScreen(10);

        // The decision delay pauses while a script is running.
        if (param > 0 && !GameScreen.isScriptRunning())
            param--;

        if (!isDead() && phase == 1)
            dropToFloorX();

        // Phase 0 skips the action script, movement and tick hooks entirely.
        if (phase != 0)
            tickBehaviorC();

        // Input blocking by dropToFloorX is lifted once the player has left busy actions, while
        // 65536 is still signalled and the action has flag 0x100, outside scripted control.
        if (!isBusy()
                && hasSignal(65536)
                && (activeFlags & 0x100) != 0
                && !isAttackState())
            clearPending(0x7fffffff);
    }

    private void dropToFloorX() {
        // While stat 0 is nonzero, an idle player with a relation 4 opponent in front within 72
        // pixels ignores all keys and gets flag 0x8000. A busy player with no engaged opponent on
        // the same or a higher floor gets flag 65536 under the same block instead.
        if (GameScreen.getStat(0) != 0) {
            if (!isBusy()
                    && hasSignal(65536)
                    && (activeFlags & 0x100) == 0
                    && partner2 != null
                    && isAheadOf(partner2)
                    && partner2.aiState == 4
                    && Math.abs(partner2.x - x) < 72) {
                addPending(0x7fffffff);
                resetFlags();
                addFlag(0x8000);
            } else if (isBusy()) {
                if (isBlockingAll() && !isAttackState())
                    clearPending(0x7fffffff);

                takeSignal(65536);

                if (partner2 == null || partner2.isDead()
                        || partner2.aiState < 1
                        || getFloorY() < partner2.getFloorY()) {
                    if (!isAttackState()) {
                        blockedDir = 99;
                        addPending(0x7fffffff);
                        addFlag(65536);
                    }
                }
            }
        }
        // The player's hit signal: discards a pending block signal, then plays the recoil action
        // 76 facing the opponent. A counter-striking opponent also pushes the player back 42
        // pixels over action 76's duration.
        if (takeSignal(131072)) {
            takeSignal(262144);

            if (!isAheadOf(partner2))
                onPush(76);
            else
                setAction(76);

            if (partner2.isCounterFlag()) {
                activeFlags |= 0x80;
                // For example, facing 1 with a duration of 12 gives setSpeed((-42 << 8) / 12),
                // that is -896.
                setSpeed((42 * -facing << 8) / frameDuration(76));
            }
        }
    }

    public final void placeAction(int i1, int j1, int k, int l) {
        // With j1 = 0, a target x behind the fighter uses sprite k and turns through action 50;
        // otherwise sprite l. With another j1, facing alone picks the sprite.
        if (j1 == 0) {
            GameScreen.setStat(5, 0);
            if (x < i1 && facing == -1 || x > i1 && facing == 1) {
                GameScreen.setActiveSprite(this, k);
                onPush(50);
            } else {
                GameScreen.setActiveSprite(this, l);
            }
        } else if (facing == -1)
            GameScreen.setActiveSprite(this, k);
        else
            GameScreen.setActiveSprite(this, l);
    }

    private void startFallPick() {
        // Does nothing when sprite pack 18 is missing. Otherwise the new part copies the main
        // sprite's clip when its flag 64 is set.
        if (GameScreen.getSpriteByPacked(18) == null) {
            return;
        } else {
            score lf = addPart();
            lf.setExtra(18);
            lf.addFlags(0x1000013);

            if (sprite.hasFlag(64)) {
                lf.updateFlags(64, 112);
                short[] aword0 = sprite.savedClip;
                lf.setBounds(aword0[0], aword0[1], aword0[2], aword0[3]);
            }
            lf.animator = GameScreen.getSpriteByPacked(18);
            lf.setAnimId(2);
            lf.setLayer(1);
            return;
        }
    }

    final void beginJumpAlt() {
        // Creates the effect part that clearEffectsLayer and drawEffect reach as parts[1], and
        // shows frame 1 of it 50 pixels above the fighter.
        score lf = addPart();
        lf.setExtra(18);
        lf.addFlags(19);
        lf.animator = GameScreen.getSpriteByPacked(3);
        clearEffectsLayer();
        drawEffect(x, y - 50, 1);
    }

    final void clearEffectsLayer() {
        // Bit 0x1000000 hides the part; drawEffect removes it again.
        score lf;
        (lf = super.parts[1]).addFlags(0x1000000);
    }

    final void drawEffect(int x, int y, int frame) {
        score lf;
        (lf = super.parts[1]).removeFlags(0x1000000);
        lf.setAnimId(frame);
        lf.setPosition(x, y);
        // Clips the effect to the fighter's draw bounds, converting right and bottom into width
        // and height.
        if (super.drawBounds != null) {
            lf.updateFlags(64, 112);
            lf.setBounds(super.drawBounds[0], super.drawBounds[1], super.drawBounds[2]
                    - super.drawBounds[0], super.drawBounds[3] - super.drawBounds[1]);
        }
    }

    final void spawnEffectAt(int i1, int j1) {
        if (this != player)
            return;
        // The effect is hidden every frame first, so it only shows on frames where the conditions
        // below hold.
        clearEffectsLayer();
        if (i1 == -1 || (flags & 0x40000) != 0)
            return;
        int effect = -1;

        // Action flag 0x40000 or 0x80000 picks the effect pair, and menuKinds for the level picks
        // which one; 0x80000 wins if both are set.
        if ((j1 & 0x40000) != 0)
            effect = GameScreen.menuKinds[GameScreen.currentLevel] == 0 ? 0 : 2;
        if ((j1 & 0x80000) != 0)
            effect = GameScreen.menuKinds[GameScreen.currentLevel] == 0 ? 1 : 3;
        if (effect == -1)
            return;
        int k1 = Actor.unpackX(i1);
        int l1 = Actor.unpackY(i1);
        int i2 = GameScreen.getTileValue(k1, l1);
        // Drawn only when the tile at the probed spot is in mask 0x518.
        if ((1 << i2 & 0x518) != 0)
            drawEffect(k1 * 16, l1 * 16, effect);
    }

    final void tickLinkFrame() {
        if (player == this)
            GameScreen.openInfoScreen(10);
    }

    /** -- Combat and directional checks -- */

    final boolean tryStrikeOrNot() {
        // Signal 4 starts action 22 and reports success to the opcode caller.
        if (hasSignal(4)) {
            setAction(22);
            return true;
        }
        return false;
    }

    final void standByCheck() {
        // If the focused actor accepts this typeId, the current action continues; otherwise the
        // fighter returns to 49.
        if (Actor.focusActor != null && Actor.focusActor.consume(typeId))
            return;

        setAction(49);
    }

    final void startPickup() {
        // Expects Actor.focusActor to be set. Types 38 and 50 are consumed and start action 24 (50
        // with animation 39); anything else is picked up through action 23.
        if (Actor.focusActor.typeId == 38) {
            Actor.focusActor.consume(typeId);
            setAction(24);
        } else if (Actor.focusActor.typeId == 50) {
            Actor.focusActor.consume(typeId);
            overrideAction = 39;
            setAction(24);
        } else {
            Actor.focusActor.pickUp(this);
            setAction(23);
        }
    }

    final boolean searchAttackOption() {
        // Every branch starts action 13; the probes only choose the subState that planByState will
        // follow when action 13's opcode calls it.
        int i1;
        if ((i1 = findQuad(16, 4, 48, -1, true)) != -1)
            return setSubAndAct(1, 13);

        int j1;
        if ((j1 = findQuad(8, 12, 48, -48, false)) != -1)
            return setSubAndAct(1, 13);

        if (hasWallInRange(x, 64))
            return setSubAndAct(1, 13);

        int k1;
        if ((k1 = findQuad(56, 0, 48, -48, true)) != -1
                && Actor.isLadderAt(k1)
                || isSolidSpan(x + facing * 144, y, 32, facing, 3869))
            return setSubAndAct(4, 13);

        return setSubAndAct(1, 13);
    }

    final boolean approachTarget() {
        if (tryStrikeOrNot())
            return true;

        // A grab tile in reach is required; otherwise action 30 starts.
        targetTile = lastTarget = findQuad(16, 16, 0, 1, false);

        if (targetTile != -1) {
            int i1 = Actor.unpackX(targetTile);
            int j1 = Actor.unpackY(targetTile);
            int k1 = GameScreen.getTileValue(i1, j1);
            int l1 = GameScreen.getTileAt(i1, j1);
            // A tile bound to an entity may refuse the approach: a low kind 5 entity, or a kind 16
            // entity with flags bit 2 or 4, leads to action 30.
            if ((l1 & 1) != 0 && l1 != 255) {
                int actorId = Actor.poolValue(l1, 1);
                Actor ld = GameScreen.getEntityAt(actorId);
                if (ld.kind == 5) {
                    if (!ld.isTall())
                        return setAction(30);
                } else if (ld.kind == 16 && (ld.flags & 6) != 0)
                    return setAction(30);
            }
            // A tile shaped for the other facing makes the fighter turn in place first
            // (onPush(83)).
            if ((1 << k1 & 0x518) != 0 && facing == -1 || (1 << k1 & 0xa18) != 0
                    && facing == 1)
                onPush(83);

            int i2;
            if (facing == -1)
                i2 = 6;
            else
                i2 = 2;
            // Sets speed so the front edge reaches the tile's x plus 12 (facing left) or 4 (facing
            // right) over action 0's duration. For example, column 10, facing right, front at 150
            // gives (14 << 8) / duration.
            setSpeed((i1 * 16 + i2 * 2 - getFrontX() << 8)
                    / frameDuration(0));

            if (!Actor.isLadderAt(targetTile))
                setPendingAction(36);
            else
                setPendingAction(8);
            return setAction(0);
        }
        return setAction(30);
    }

    final boolean attemptMove(int i1) {
        int j1 = targetTile;
        int k1 = Actor.unpackX(j1);
        int l1 = Actor.unpackY(j1);
        int i2 = GameScreen.getTileAt(k1, l1);
        // Entity-bound tiles: a tall kind 5 starts i1 directly, a low one refuses, and kind 16
        // with flags bit 2 or 4 or kind 8 refuse. Other tiles go through tryStance.
        if ((i2 & 1) != 0 && i2 != 255) {
            int actorId = Actor.poolValue(i2, 1);
            Actor ld = GameScreen.getEntityAt(actorId);
            if (ld.kind == 5) {
                if (ld.isTall())
                    return setAction(i1);
                else
                    return false;
            }
            if (ld.kind == 16 && (ld.flags & 6) != 0)
                return false;
            if (ld.kind == 8)
                return false;
        }
        return tryStance(i1);
    }

    final boolean tryFaceOther(int i1) {
        // Starts the action only once the current animation reports ready.
        if (sprite.isReady())
            return setAction(i1);
        return false;
    }

    final boolean tryTurnAway() {
        // Keeps the current animation frozen at its last frame while entering action 52.
        overrideAction = -33;
        setAction(52);
        if (player == this)
            GameScreen.openInfoScreen(10);
        return true;
    }

    final boolean isTurnedAround() {
        // True when the recorded wall lies in the direction of travel, which is -facing for
        // actions with flag 4096.
        if (hasActionFlag(4096)) {
            if (blockedDir == -facing)
                return true;
            return false;
        }
        if (blockedDir == facing)
            return true;
        return false;
    }

    final void searchDown() {
        int i1 = getFrontX();
        int j1 = i1 / 16;
        int k1 = getTop() / 16;

        blockedDir = 99;

        // Probes the front-edge column at the top row and records a wall there as lying ahead.
        if (isSolidAt(j1 + 0, k1, false))
            blockedDir = facing;
    }

    final boolean isSolidAt(int i1, int j1, boolean flag) {
        int k1 = GameScreen.getTileValue(i1, j1);
        // flag tests the tile as seen from the opposite facing.
        int l1 = flag ? -facing : facing;

        if ((1 << k1 & 0xa40) != 0 && l1 == -1 || (1 << k1 & 0x580) != 0
                && l1 == 1)
            return true;

        return false;
    }

    final boolean hasAlly() {
        // partner is the entity touched this frame, as handleFallAlt uses it; fighters are tracked
        // in partner2 instead.
        if (partner != null)
            return true;
        return false;
    }

    /** Turn around (unless the action keeps facing) and start the action; 83 only turns. */
    final void onPush(int i1) {
        stunTimer = 0;

        // Turns unless the new action has flag 0x200000. 83 only turns and starts no action.
        if (i1 != 83 && (actionFlags[i1] & 0x200000) == 0 || i1 == 83) {
            facing = -facing;
            updateFacing();
            if (this == GameScreen.hero)
                GameScreen.pixelsPerStep = facing;
        }

        if (i1 != 83)
            setAction(i1);
    }

    final boolean tryCounterRun() {
        // Starts action 21 for the player when the tile under it faces against the fighter; action
        // 21 itself is excluded so this cannot restart.
        if (this == player && action != 21) {
            int k;
            k = GameScreen.getTileValue(x / 16, y / 16);

            if ((1 << k & 0x518) != 0 && facing == -1 || (1 << k & 0xa18)
                    != 0
                    && facing == 1)
                return setAction(21);

            return false;
        }
        return false;
    }

    final boolean tryDodge(int i1) {
        // Actions with flag 0x200000 turn the fighter before the pending or given action starts.
        if ((activeFlags & 0x200000) != 0) {
            facing = -facing;
            updateFacing();
            if (this == GameScreen.hero)
                GameScreen.pixelsPerStep = facing;
        }

        if (pendingAction != 83)
            return setAction(pendingAction);

        return setAction(i1);
    }

    final boolean tryBlock(int i1) {
        if (pendingAction != 83) {
            // A pending 11 is planned through planApproach with subState 2, which makes that plan
            // use animation 50.
            if (pendingAction == 11) {
                subState = 2;
                return planApproach();
            }
            return setAction(pendingAction);
        }
        return setAction(i1);
    }

    final boolean tryStance(int i1) {
        // Facing right at a ladder tile swaps the animation for actions 2 and 1.
        if (facing == 1 && Actor.isLadderAt(targetTile))
            if (i1 == 2)
                overrideAction = 18;
            else if (i1 == 1)
                overrideAction = 19;

        return setAction(i1);
    }

    final boolean triggerTry(int i1, int j1) {
        setPendingAction(j1);
        return setAction(i1);
    }

    /** Run the pending action if one is set, else the given one; clears the pending action. */
    final boolean planFromFlag(int i1) {
        boolean flag = false;
        // A pending 42 must pass attemptMove, falling back to i1 (false is still returned then).
        // Any other pending action starts directly; pendingAction is cleared in every case.
        if (pendingAction != 83) {
            if (pendingAction == 42) {
                if (!(flag = attemptMove(pendingAction)))
                    setAction(i1);
            } else {
                flag = setAction(pendingAction);
            }
        } else if (i1 != 83) {
            flag = setAction(i1);
        }
        pendingAction = 83;
        return flag;
    }

    final void setPendingAction(int i1) {
        // A pending 47 needs a target tile; without one the request is dropped.
        if (i1 == 47 && targetTile == -1)
            return;
        else {
            pendingAction = i1;
            return;
        }
    }
    /**
     * Animation choice for the next setActionInternal: -1 uses actionMap, -33 keeps the current
     * animation frozen at its last frame, any other value is used directly. Each call consumes it.
     */
    private int overrideAction = -1;

    /** Move towards the target tile over the duration of the given action. */
    final boolean planFlee2(int i1, int j1, int k1, boolean flag) {
        // Moves the front edge, or the rear edge when flag is set, to the tile x plus 2l2, and y
        // to the tile row top plus (4 - k1) * 2, both over action i1's duration. For example, tile
        // (10, 5), facing right, front 150, y 200, k1 -35, duration 10: moveX = (14 << 8) / 10 =
        // 358 and moveY = (-42 << 8) / 10 = -1075.
        if (targetTile != -1) {
            this.grabbedTile = targetTile;
            int l1 = Actor.unpackX(targetTile);
            int k2;
            int l2;
            if (flag) {
                k2 = getEndX();
                if (facing == 1)
                    l2 = 6;
                else
                    l2 = 2;
            } else {
                k2 = getFrontX();
                if (facing == -1)
                    l2 = 6;
                else
                    l2 = 2;
            }
            int i3 = l1 * 16 + l2 * 2;
            int j3 = Actor.unpackY(targetTile) * 16 + (4 - k1) * 2;
            int k3 = y;
            setSpeed((i3 - k2 << 8) / frameDuration(i1));
            setMoveY((j3 - k3 << 8) / frameDuration(i1));
            setPendingAction(j1);
            return setAction(i1);
        }
        return false;
    }

    final boolean tryLookFlee(int i1) {
        boolean flag = false;

        int x;
        // Actions with flag 0x1000 move backwards, so the probe is placed 10 pixels behind the
        // rear edge instead of ahead of the front edge.
        if ((actionFlags[i1] & 0x1000) != 0) {
            int k1;
            k1 = getEndX();
            x = k1 + 10 * -facing;
            flag = true;
        } else {
            int l1;
            l1 = getFrontX();
            x = l1 + 10 * facing;
        }

        // A touched entity can veto: an active kind 5 far enough along starts action 16, and other
        // cases refuse depending on whether the entity is ahead.
        if (hasAlly()) {
            if (partner.kind == 5) {
                if (partner.isActive() && partner.spriteOffset() >= 17) {
                    partner.setActive(false);
                    return setAction(16);
                }
                if (isBusy() && flag && !isAheadOf(partner))
                    return false;
            }

            if (Actor.isIdleAction(partner.kind)
                    && (actionFlags[i1] & 0x1000) == 0
                    && isAheadOf(partner))
                return false;

            if (partner.kind == 12
                    && (partner.moveFlags & 0x10) != 0
                    && (isAheadOf(partner) || (actionFlags[i1] & 0x1000) != 0))
                return false;
        }

        // Solid tile at the probe on the top row, or a recorded wall in the way, refuses the
        // action.
        if (isSolidAt(x / 16, super.bounds[1] / 16, flag) || isTurnedAround())
            return false;

        return setAction(i1);
    }

    final boolean planGrab() {
        // A found grab tile is discarded when findLedge sees a drop edge between the fighter and
        // that tile.
        targetTile = -1;
        targetTile = lastTarget = findQuad(56, 0, 48, -48, true);

        if (targetTile != -1 && findLedge(Math.abs(Actor.unpackX(targetTile) * 16 - x) - 16) != -1)
            targetTile = -1;
		
        if (targetTile == -1) {
            moveX = 0;
            moveY = 0;

            // No grab tile: a ledge within 96 pixels leads to planLedge when the span behind it is
            // clear or the row above matches the facing mask. Otherwise action 20 starts (after
            // subState 4 or 5, with savedAction 32) or action 14.
            if (subState == 4 || subState == 5) {
                int j1;
                if ((j1 = findLedge(96)) != -1
                        && (false == isSolidSpan(
                        j1 * 16 + 96 * -facing, y, 64, -facing,
                        Integer.MIN_VALUE) || isSolidSpan(
                        (j1 - facing) * 16, y - 96, 96,
                        -facing, facing == -1 ? 1304 : 2584))) {
                    return planLedge(j1);
                }
                subState = -1;
                savedAction = 32;
                return setAction(20);

            }

            int i1;
            if ((i1 = findLedge(96)) != -1
                    && (false == isSolidSpan(
                    i1 * 16 + 96 * -facing, y, 64, -facing,
                    Integer.MIN_VALUE) || isSolidSpan(
                    (i1 - facing) * 16, y - 96, 96,
                    -facing, facing == -1 ? 1304 : 2584))) {
                return planLedge(i1);
            }
            subState = -1;
            return setAction(14);

        }
        // Ladder tiles more than 48 pixels away first start action 48 with subState 5, and the
        // next plan then slides over action 45 with 47 pending.
        if (Actor.isLadderAt(targetTile)) {
            int j1 = Actor.unpackX(targetTile) * 16;
            int k1 = getFrontX();

            if (Math.abs(j1 - k1) > 48 && subState != 5) {
                subState = 5;
                return setAction(48);

            }
            subState = -1;
            int i2;
            if (facing == -1)
                i2 = 16;
            else
                i2 = 0;
            setSpeed((j1 + i2 - k1 << 8) / frameDuration(45));
            setPendingAction(47);
            subState = -1;
            return setAction(45);

        }
        // With subState 4 the grab ends in action 20; otherwise planFlee2 moves to the tile over
        // action 18 with 37 pending.
        if (subState != 4)
		{
            return planFlee2(18, 37, -35, false);
		}

		subState = -1;
		savedAction = 32;
		return setAction(20);

    }

    final boolean planLedge(int i1) {
        // A far ledge is approached first through action 48 and subState 5, unless a wall is in
        // the way.
        if (Math.abs(i1 * 16 - getFrontX()) > 48 && subState != 5
                && !isTurnedAround()) {
            subState = 5;
            return setAction(48);

        }
        int k1;
        if (facing == -1)
            k1 = 16;
        else
            k1 = 0;
        int j1 = getFrontX();
        // Sets the speed from the front edge toward the position computed from i1 over action 45's
        // duration, then queues 46 and saves 49 for after landing.
        setSpeed((Actor.unpackX(i1) * 16 + k1 - j1 << 8)
                / frameDuration(45));
        setPendingAction(46);
        subState = -1;
        savedAction = 49;
        return setAction(45);
    }

    final boolean planApproach() {
        // Tries the wide probe first, dropping the tile if a drop edge lies between; the distance
        // is negated when the tile is behind the front edge.
        targetTile = -1;
        targetTile = lastTarget =
                findQuad(28, 12, 48, -48, true);

        if (targetTile != -1) {
            int i1 = Math.abs(Actor.unpackX(targetTile) * 16 - x);

            if (isFacingAway())
                i1 = -i1;

            if (findLedge(i1 - 16) != -1)
                targetTile = -1;
        }

        if (targetTile == -1) {
            // The narrow fallback either turns and moves to a tile facing the other way, or with
            // no usable tile starts action 11 with 9 pending and savedAction 49.
            targetTile = lastTarget =
                    findQuad(8, 12, 48, -48, false);

            if (targetTile != -1) {
                int j1 = GameScreen.getTileValue(Actor.unpackX(targetTile),
                        Actor.unpackY(targetTile));

                if ((1 << j1 & 0x518) != 0 && facing == -1 || (1 << j1 & 0xa18)
                        != 0
                        && facing == 1) {
                    onPush(83);
                    subState = -1;
                    if (!Actor.isLadderAt(targetTile))
                        return planFlee2(12, 36, -35, false);

                    return planFlee2(12, 8, -35, false);

                }
            }

            if (subState == 2)
                overrideAction = 50;

            moveX = 0;
            moveY = 0;
            setPendingAction(9);
            subState = -1;
            savedAction = 49;
            targetTile = -1;
            return setAction(11);
        }
        int k1 = getFrontX();
        int i2;
        int j2;
        if (facing == 1)
            j2 = 16;
        else
            j2 = 0;
        i2 = Actor.unpackX(targetTile) * 16 + j2;
        // A tile behind the front edge by more than 8 pixels starts action 15, or action 11 when a
        // drop edge is in between.
        if (isFacingAway() && Math.abs(k1 - i2) > 8) {
            int l2 = Math.abs(Actor.unpackX(targetTile) * 16 - x);

            if (isFacingAway())
                l2 = -l2;

            if (findLedge(l2 - 16) != -1) {
                targetTile = -1;
                return setAction(11);
            }
            return setAction(15);

        }

        if (subState == 2)
            overrideAction = 50;

        subState = -1;
        if (!Actor.isLadderAt(targetTile))
            return planFlee2(11, 36, -35, false);

        return planFlee2(11, 8, -35, false);

    }

    final boolean planByState() {
        if (subState == 0)
            return planGrab();

        if (subState == 1 || subState == 2)
            return planApproach();

        if (subState == 3) {
            // A recorded wall clears bit 0x4000 in the shared actionFlags entry for action 34, so
            // the change applies to every fighter until onFrameEvent2 sets it back during that
            // action.
            if (isTurnedAround())
                actionFlags[34] &= 0xffffbfff;
            subState = -1;
            return setAction(34);
        }
        if (subState == 4)
            return planGrab();

        if (subState == 5)
            return planGrab();
        else
            return false;
    }

    final boolean planLunge() {
        // No catch during actions with flag 0x200, or after falling more than 272 pixels.
        if ((activeFlags & 0x200) != 0
                || y - fallStartY > 272)
            return false;

        targetTile = -1;
        targetTile = lastTarget = findQuad(0, 12, 32, 1, false);
        if (targetTile != -1) {
            moveX = 0;
            moveY = 0;
            int j1;
            int k1 = GameScreen.getTileAt(Actor.unpackX(targetTile),
                    Actor.unpackY(targetTile));

            // The tile value comes from the bound entity's pool entry, or from the raw value
            // shifted right by one. A kind 8 entity in action 14 or 15 cannot be caught.
            if ((k1 & 1) != 0 && k1 != 255) {
                int l1 = Actor.poolValue(k1, 1);

                Actor ld = GameScreen.getEntityAt(l1);

                if (ld.kind == 8 && (ld.action == 14 || ld.action == 15))
                    return false;

                j1 = Actor.poolValue(k1, 2);
            } else {
                j1 = k1 >> 1 & 0xffff;
            }
			
            if ((1 << j1 & 0xa18) != 0 && facing == -1 || (1 << j1 & 0x518) !=
                    0
                    && facing == 1)
                return false;

            // Catches by moving the rear edge (flag true) over action 6.
            if (!Actor.isLadderAt(targetTile))
                return planFlee2(6, 37, -35, true);

            return planFlee2(6, 8, -35, true);

        }
        return false;
    }

    final boolean setSubAndAct(int i1, int j1) {
        subState = i1;
        return setAction(j1);
    }

    final void setSubIfNotSolid(int i1) {
        // Only queues the action when the target tile is not a ladder.
        if (!Actor.isLadderAt(targetTile))
            setPendingAction(i1);
    }

    /** Start a sword attack, choosing the attack style. */
    final boolean planFlee() {
        // The opponent is partner2 for the player and the player for enemies.
        Fighter li = player == this ? partner2 : player;

        if (this == player)
            if (strategy != 1)
                strategy = 0;

        if (li != null && !li.isDead()) {
            // Tells the defender an attack is coming; its AI reads this to decide on blocking.
            li.signal(262144);

            if (strategy == 2) {
                if (isCharging() && (flags & 0x10000000) != 0
                        && randomRoll() <= 50) {
                    sideMode = 2;
                } else {
                    sideMode = 1;
                }
				
                // Attack action is 57 + 4 * sideMode, plus 1 for strategy 1. For example, sideMode
                // 2 with strategy 1 gives 66.
                setAction(57 + sideMode * 4);
            } else if (strategy == 3) {
                sideMode = 2;
                setAction(57 + sideMode * 4);
            } else {
                // typeId 33 always uses sideMode 0; others pick 0 or 1 at random.
                sideMode = typeId == 33 ? 0 : GameScreen.randomBelow(2);

                if (strategy == 1)
                    setAction(57 + sideMode * 4 + 1);
                else
                    setAction(57 + sideMode * 4);
            }

        } else if (isAttackState()) {
            sideMode = GameScreen.randomBelow(2);
            setAction(57 + sideMode * 4);
        } else {
            setAction(77);
        }
		
        return true;
    }

    /** Resolve a sword strike against the opponent, unless it is blocked. */
    final boolean planControlled(int i1, int j1) {
        Fighter li = player == this ? partner2 : player;

        // Effects depend on the attack style: a page for sideMode 1, screen shake for sideMode 2.
        if (isDefending()) {
            GameScreen.createPage(15, x + 20 * facing, y - 30, 13,
                    facing != 1);
        } else if (isCounterFlag())
            GameScreen.setShake(5);

        // The strike lands only when the defender does not block. A defender in phase 2 is spared
        // unless it is the scripted player.
        if (li != null && !li.tryRetreatOrCombo()) {
            if (!isAttackState() && (li != player || !li.isAttackState())) {
                // Against partner2 with relation 1, the reserve is dealt as damage, enough to kill
                // in one blow. Other near targets take 1, and the player is spared while its
                // action has flag 2048.
                if (li == partner2 && li.aiState == 1 && isNearTarget()) {
                    setAction(i1);
                    li.applyDamage(li.reserve, 0);
                    GameScreen.setEntityFlags(this, -1, 64);
                } else if (li == partner2 && isNearTarget()) {
                    setAction(i1);
                    li.applyDamage(1, 0);
                    GameScreen.setEntityFlags(this, -1, 64);
                } else if (li == player && isNearTarget()
                        && !player.hasActionFlag(2048)) {
                    setAction(i1);
                    li.applyDamage(1, 0);
                    GameScreen.setEntityFlags(this, -1, 64);
                } else {
                    setAction(i1);
                }
            } else
			{
                setAction(i1);
			}
        }
		else 
		{
            // When blocked, a role 1 attacker in action 57 may counter with action 56 using column
            // 9.
            if (role == 1) {
                int roll = randomRoll();

                if (hasCharged(skillLevel, 9, roll) && action == 57) {

                    return setAction(56);
                }
            }
            setAction(j1);
        }

        // Resets the plan after every strike.
        strategy = -1;
        return true;
    }

    /** Block an incoming strike if the block input is held. */
    private boolean tryRetreatOrCombo() {
        // Blocks when flag 8240 is held or the AI armed wantsTaunt, but only from a busy action
        // and when the attacker is near. Block action is 69 plus the attacker's sideMode.
        if (testFlags(8240) || wantsTaunt) {
            Fighter li = player == this ? partner2 : player;

            if (isBusy() && li.isNearTarget()) {
                wantsTaunt = false;

                // A blocking enemy may answer next with strategy 1, using column 7.
                if (this != player
                        && hasCharged(skillLevel, 7, randomRoll()))
                    strategy = 1;

                setAction(69 + li.sideMode);

                // Blocking a counter-strike pushes the defender back 18 pixels over the block's
                // duration instead of showing sparks.
                if (li.isCounterFlag()) {
                    activeFlags |= 0x80;
                    setSpeed((18 * -facing << 8) / frameDuration(
                            69 + li.sideMode));
                } else {
                    GameScreen.createPage(
                            9
                                    + li.sideMode,
                            x
                                    + GameScreen.offsetTable2[li.sideMode][0]
                            * facing,
                            y
                                    - GameScreen.offsetTable2[li.sideMode][1],
                            15, facing != 1);

                    if (GameScreen.randomBelow(2) == 0)
                        GameScreen.playSound(5);
                    else
                        GameScreen.playSound(6);
                }
                return true;
            }
        }
		
        // wantsTaunt is used up whether or not the block happened.
        wantsTaunt = false;
        return false;
    }

    final boolean planSwingHelper() {
        // With stat 0 at zero, the player only strikes or climbs. Otherwise it first attacks an
        // unaware near opponent, steps back in scripted phase, and answers an engaged opponent
        // with action 74.
        if (this == player) {
            if (GameScreen.getStat(0) == 0) {
                if (tryStrikeOrNot())
                    return true;
                if (action == 19) {
                    return planGrab();
                }
                return searchAttackOption();
            }

            if (isNearTarget() && !partner2.isAheadOf(this)
                    && partner2.aiState == 1)
                return setAction(57);

            if (isAttackState())
                return setAction(74);

            if (hasSignal(0x10000)) {
                if (partner2 != null && isSameColumnAs(partner2)
                        && !partner2.isDead() && partner2.isPlayerInFront()
                        && partner2.aiState > 1)
                    if (!isAheadOf(partner2)) {
                        onPush(74);
                        return true;
                    } else {
                        return setAction(74);
                    }
                // Not reached when the guard holds, since both inner branches return; otherwise
                // the 65536 signal is consumed.
                takeSignal(0x10000);
            } else
            if (partner2 != null && isAheadOf(partner2)
                    && isSameColumnAs(partner2) && !partner2.isDead()
                    && partner2.isPlayerInFront() && partner2.aiState > 1) {
                if (partner2.typeId == 22)
                    partner2.setPhase(3);
                return setAction(74);
            }
            if (tryStrikeOrNot())
                return true;
            if (action == 19) {
                return planGrab();
            }
            return searchAttackOption();
        }
        // A scripted typeId 22 fighter only strikes on signal 4; other fighters take action 74.
        if (typeId == 22 && isAttackState())
            return tryStrikeOrNot();
        else
            return setAction(74);
    }

    final boolean tryPickupSword() {
        int k1;
        // Requires stat 6 to be nonzero.
        if ((k1 = GameScreen.getStat(6)) != 0) {
            return setAction(25);
        }
        return false;
    }

    final boolean tryDrinkPotion() {
        // Trades one unit of stat 6 for one unit of stat 1 and marks the player side in
        // GameScreen.flags.
        GameScreen.playSound(14);
        GameScreen.setStat(6, GameScreen.getStat(6) - 1);
        GameScreen.setStat(1, GameScreen.getStat(1) + 1);
        GameScreen.flags |= 1;
        return setAction(49);
    }

    final boolean planSwing() {
        // Stat 0 at zero returns to 49, and no opponent goes to the guard 75.
        if (GameScreen.getStat(0) == 0) {
            return setAction(49);
        }
        Fighter li;
        if ((li = player == this ? partner2 : player) == null) {
            return setAction(75);
        }
        int i1;
        // A grab-type tile in reach during an action with flag 0x10000 slides the fighter onto it
        // over action 80.
        if ((i1 = findQuad(0, facing == 1 ? 6 : 2, 0, 1, true)) != -1
                && hasActionFlag(0x10000)) {
            int j1 = Actor.unpackX(i1);
            int k1;
            int l1;
            if (facing == -1)
                l1 = 16;
            else
                l1 = 0;
            k1 = j1 * 16;
            setSpeed((k1 + (2 * -facing + l1) - x << 8) / frameDuration(80));
            return setAction(80);
        }

        if (isAheadOf(li)) {
            if (this == player && strategy == 1) {
                return planFlee();
            }

            // Enemy decision delay: 10 after attack actions 57 to 68, 24 after recoil 76.
            if (this != player)
                if (action >= 57 && action < 69)
                    param = 10;
                else
                if (action == 76)
                    param = 24;

            return setAction(75);
        }
        // With the opponent behind, the fighter turns into action 74.
        onPush(74);

        return true;
    }

    final boolean tryDrop() {
        // A typeId 22 opponent drops its guard too, and all ignored flags are released.
        if (partner2 != null && partner2.typeId == 22)
            partner2.tickStanding2();

        clearPending(0x7fffffff);
        return setAction(77);
    }

    /** Execute one script opcode with its two arguments. */
    private boolean dispatchOpcode(int op, int q3, int i2) {
        // Returns true only when an action was started. Opcodes 2, 16, 17, 19, 20, 24, 26, 27 and
        // 33 only change state and report false; unknown opcodes do nothing.
        boolean result = false;

        switch (op) {
            default:
                break;
            case 0:
                result = setAction(q3);
                break;
            case 1:
                result = tryFaceOther(q3);
                break;
            case 2:
                onPush(q3);
                result = false;
                break;
            case 3:
                result = tryCounterRun();
                break;
            case 4:
                result = tryDodge(q3);
                break;
            case 5:
                result = tryBlock(q3);
                break;
            case 6:
                result = tryStance(q3);
                break;
            case 7:
                result = triggerTry(q3, i2);
                break;
            case 35:
                result = planSwing();
                break;
            case 8:
                result = tryTurnAway();
                break;
            case 9:
                result = tryLookFlee(q3);
                break;
            case 10:
                result = searchAttackOption();
                break;
            case 11:
                result = planByState();
                break;
            case 12:
                result = planLedge(q3);
                break;
            case 30:
                result = planFlee();
                break;
            case 13:
                result = planApproach();
                break;
            case 14:
                result = planGrab();
                break;
            case 31:
                result = planControlled(q3, i2);
                break;
            case 15:
                result = planFromFlag(q3);
                break;
            case 16:
                setPendingAction(q3);
                result = false;
                break;
            case 17:
                subState = q3;
                result = false;
                break;
            case 32:
                result = planSwingHelper();
                break;
            case 18:
                result = setSubAndAct(q3, i2);
                break;
            case 19:
                savedAction = q3;
                result = false;
                break;
            case 20:
                setSubIfNotSolid(q3);
                result = false;
                break;
            case 21:
                result = approachTarget();
                break;
            case 33:
                strategy = q3;
                result = false;
                break;
            case 22:
                result = attemptMove(q3);
                break;
            case 23:
                result = planLunge();
                break;
            case 24:
                tickLinkFrame();
                result = false;
                break;
            case 34:
                result = tryDrop();
                break;
            case 25:
                result = tryStrikeOrNot();
                break;
            case 26:
                startPickup();
                result = false;
                break;
            case 27:
                standByCheck();
                result = false;
                break;
            case 28:
                result = tryPickupSword();
                break;
            case 29:
                result = tryDrinkPotion();
                break;
        }

        return result;
    }

    /** Execute a packed opcode: op in bits 24-31, first argument in 16-23, second in 0-15. */
    private boolean runOpcode(int packed) {
        // For example, (9 << 24) | (5 << 16) | 2 runs opcode 9 with arguments 5 and 2; the first
        // argument holds 0 to 255, the second 0 to 65535.
        int op = packed >> 24 & 0xff;
        int p1 = packed >> 16 & 0xff;
        int p2 = packed >> 0 & 0xffff;
        return dispatchOpcode(op, p1, p2);
    }

    /** Start falling, remembering the height where the fall began. */
    public final void startFall() {
        // A dead player's start is moved 176 pixels up, so tickRise2 sees at least 176 and treats
        // the landing as a long fall.
        fallStartY = y;

        if (this == player && GameScreen.getStat(1) <= 0)
            fallStartY = y - 176;

        int ledge;
        // Near a drop edge the player keeps a third of its speed; role 1 stops dead, and others
        // keep the current motion.
        if ((ledge = findLedge(48)) != -1 && this == player)
            moveX = super.motion[2] / 3;
        else
        if (role == 1) {
            if (hasActionFlag(4096))
                setSpeed( 0 * -facing << 8);
            else
                setSpeed( 0 * facing << 8);
        } else {
            moveX = super.motion[2];
        }

        setAction(53);
    }

    /** Land after a fall; long falls hurt or kill. */
    public final void tickRise2() {
        // Nonzero stat 4 cancels the player's fall height.
        int fallDist = y - fallStartY;

        if (this == player) {
            if (GameScreen.getStat(4) != 0)
                fallDist = 0;

            if (fallDist >= 176)
                GameScreen.setShake(10);
        } else
        if (role == 1)
            flags |= 0x10000;

        // Marks the landing row in GameScreen.
        GameScreen.markRow(y / 16, 1);

        // Lethal at 272 pixels, or at 176 for non-players. For example, a 200-pixel drop kills an
        // enemy but only costs the player 1 health below.
        if (fallDist >= 272 || this != player && fallDist >= 176) {
            applyDamage(20, 3);
            startAttack(attackFrames[role][3]);

            // A role 3 fighter clears its entity flags 2 and 4 and sets them on the entity named
            // by extra 2.
            if (role == 3) {
                GameScreen.clearEntityFlags(this, -1, 6);
                short frame;
                if ((frame = getExtra(2)) > 0)
                    GameScreen.setEntityFlags((Actor) null, (int) frame, 6);
            } else
            if (this == player)
                GameScreen.playSound(19);
            return;
        }

        searchDown();

        // Enemies of kind 3 land in guard 75 or idle 49 depending on where the player is.
        if (kind == 3) {
            if (isPlayerInFront())
                setAction(75);
            else
                setAction(49);
            return;
        }

        if (fallDist >= 176) {
            applyDamage(1, 3);
            if (this == player)
                GameScreen.playSound(19);
        } else
        if (this == player)
            GameScreen.playSound(20);

        // After landing, the saved action is resumed once (then reset to 83), otherwise action 32.
        if (!isDead())
            if (isTurnedAround() || pendingAction == 83) {
                if (savedAction != 83) {
                    setAction(savedAction);
                    savedAction = 83;
                } else {
                    setAction(32);
                }
            } else if (savedAction != 83) {
                setAction(savedAction);
                savedAction = 83;
            } else {
                setAction(32);
            }
    }

    /** Per-frame movement and action script; returns true if an action was started. */
    private boolean handleFallAlt() {
        // Motion starts at zero each frame; only root motion, moveX or moveY fill it back in.
        byte byte0 = 0;
        byte byte1 = 0;
        super.motion[2] = byte0;
        super.motion[3] = byte1;

        // Decays speed by 248/256 per frame (stopped first by a wall). For example, 1000 becomes
        // 968.
        if (hasActionFlag(0x4000000)) {
            if (isTurnedAround())
                moveX = 0;
			
            moveX = moveX * 248 >> 8;
        }

        updateSpriteOffsetAndState();
        sprite.stateFlags |= 0x20;

        // Root motion fills the axes whose overrides (flags 128 and 0x400000) are off; overridden
        // axes take moveX or moveY.
        if (hasActionFlag(64)) {
            applyMove(!hasActionFlag(128), !hasActionFlag(0x400000));

            if (hasActionFlag(128))
                super.motion[2] = moveX;
				
            if (hasActionFlag(0x400000))
                super.motion[3] = moveY;
        }

        // With stat 4 active, the player's fall actions move at 2/3 horizontally and 1/4
        // vertically.
        if (this == player && GameScreen.getStat(4) > 0
                && (action == 53 || action == 54)) {
            super.motion[2] = super.motion[2] * 2 / 3;
            super.motion[3] = super.motion[3] * 1 / 4;
        }

        // Move flags are rebuilt from the action flags each frame before the move.
        moveFlags = player == this ? 512 : 768;

        if (hasActionFlag(0x800000))
            moveFlags &= -257;

        if (hasActionFlag(0x1000000))
            moveFlags |= 0x100000;

        if ((flags & 0x1000000) != 0)
            moveFlags |= 0x10;

        if (hasActionFlag(8))
            moveFlags |= 0x1000002;
		
        if (hasActionFlag(1))
            moveFlags |= 0x1000005;
			
        if (false == hasActionFlag(2))
            moveFlags |= 0x20;

        handleStateQueue();

        // Actions with flag 0x10000000 wait 60 frames, paused during scripts, then start action 9
        // and save 49.
        if ((activeFlags & 0x10000000) != 0) {
            if (tickCounter == 0)
                tickCounter = 60;
            else
            if (!GameScreen.isScriptRunning()) {
                tickCounter--;
                if (tickCounter == 0) {
                    savedAction = 49;
                    setAction(9);
                }
            }
        }

        // Leaving solid ground during an action with flag 2 starts a fall and skips the action
        // script.
        if ((activeFlags & 2) != 0 && isFalling() && !isDead()) {
            startFall();
            return true;
        }
        // The script runs unless the fighter is walking into a wall or an attacking kind 12 entity
        // while its action has flag 16384.
        if (!isTurnedAround() && (!hasAlly() || partner.kind != 12 || !partner.isAttacking()) || !hasActionFlag(16384)) {
            if (hasAlly()) {
                if (partner.kind == 5) {
                    tickRise();
                } else
                if (Actor.isIdleAction(partner.kind) && partner2 == partner) {
                    tickRelease();
                } else
                if (partner.kind == 16 && hasActionFlag(16384) && isAheadOf(partner)) {
                    blockedDir = facing;
                    return setAction(29);
                }
            }

            boolean flag = false;

            // A left-facing player's key flags are swapped, so they read relative to the facing.
            if (facing == -1 && phase == 1)
                updateSpriteOffsetBits();

            // The priority opcode runs once the animation is ready; until then, the held-flag
            // table and then the released-flag table are tried, each stopping at its first match.
            if (priority != -1 && sprite.isReady())
                flag = runOpcode(priority);
            else {
                // Action flag 4 lands the fighter through tickRise2 once it is no longer falling.
                if ((activeFlags & 4) != 0 && !isFalling())
                    tickRise2();

                if (hitTable != null) {
                    int j1 = hitTable.length;
                    for (int i2 = 0; i2 < j1; i2 += 2) {
                        int l1 = hitTable[i2 + 0];
                        int k2 = hitTable[i2 + 1];

                        if (testFlags(l1)) {
                            releasePartnerIfNeeded();
                            flag = runOpcode(k2);
                            break;
                        }
                    }
                }
				
                if (blockTable != null) {
                    int j1 = blockTable.length;
                    for (int i2 = 0; i2 < j1; i2 += 2) {
                        int l1 = blockTable[i2 + 0];
                        int j2 = blockTable[i2 + 1];

                        if (testClear(l1)) {
                            flag = runOpcode(j2);
                            break;
                        }
                    }
                }
				
                // An idle scripted fighter whose step started nothing drops that queue step, so
                // the queue keeps moving.
                if (!flag && phase == 2 && action == 49
                        && hasQueued())
                    releasePartnerIfNeeded();
            }
            return flag;

        }
        // Blocked while pushing: fall, push action 29 for the player and kind 4, or guard 75 for
        // others.
        if (isFalling())
            startFall();
        else
        if (!isBusy() && (this == player || kind == 4)) {
            if (hasAlly() && partner.kind == 12
                    && !isAheadOf(partner))
                return false;
            setAction(29);
        } else {
            setAction(75);
        }

        return true;
    }

    /** React to touching an object of kind 5. */
    private void tickRise() {
        // A kind 5 entity below offset 17 is switched off and blocks if it lies ahead.
        if (partner.spriteOffset() < 17) {
            partner.setActive(false);

            if (partner.x < x && facing == -1 ||
                    partner.x > x && facing == 1)
                blockedDir = facing;
            else
                blockedDir = 99;
        } else if (!partner.isActive())
            if (this == player || kind == 4) {
                if (action == 49 || action == 50)
                    setAction(55);
                else
                if (isBusy())
                    setAction(75);
                else
                if (!hasActionFlag(8192)) {
                    partner.setActive(true);
                    setAction(29);
                }
            } else
            if (isBusy())
                setAction(49);
    }

    /** React to touching the current opponent. */
    private void tickRelease() {
        if (isDead())
            return;

        // Contact with the opponent: a typeId 22 opponent in phase 0 runs its script; otherwise
        // the fighter stops, turns into 74, or starts 74.
        if (!isBusy()) {
            if (partner2.typeId == 22) {
                if (partner2.phase == 0)
                    partner2.tickBehaviorE();
            } else if (isAheadOf(partner2)
                    && (activeFlags & 0x10000) != 0) {
                activeFlags |= 0x80;
                setSpeed(0);
            } else if (!isAheadOf(partner2) &&
                    GameScreen.getStat(0) != 0 && !isAttackState()) {
                onPush(74);
            } else if (GameScreen.getStat(0) != 0
                    && !isAttackState()
                    && !hasActionFlag(256))
                setAction(74);
        }
    }

    /**
     * Hooks take stage 0 each tick, 1 on entering and 2 on leaving the action. Entering 49 forgets
     * the grabbed tile.
     */
    final void onFrameEvent1(int i1) {
        if (i1 == 1)
            grabbedTile = -1;
    }

    final void onFrameEvent2(int i1) {
        // Restores bit 0x4000 of action 34's shared flags, which planByState may have cleared.
        if (i1 == 0)
            actionFlags[34] |= 0x4000;

        if (i1 == 2) {
            facing = -facing;
            if (this == GameScreen.hero)
                GameScreen.pixelsPerStep = facing;
            updateFacing();
            searchDown();
        }
    }

    final void onFrameEvent3(int i1) {
        // Leaving action 11 without a target marks the row above the ground row.
        if (i1 == 2 && targetTile == -1) {
            int j1 = getGroundRow();

            j1 = (j1 - 8) / 16;
            int j = GameScreen.getTileValue(x / 16, j1);
            if (j != -1)
                GameScreen.markRow(j1, 2);
        }
    }

    final void onFrameEvent4(int i1) {
        grabbedTile = targetTile;

        if (i1 == 2)
            GameScreen.markRow(y / 16, 1);
    }

    final void onFrameEvent5(int i1) {
        grabbedTile = targetTile;

        if (i1 == 2)
            GameScreen.markRow(y / 16, 1);
    }

    final void onFrameEvent6(int i1) {
        // Each tick of action 54, only a typeId 0 fighter that is alive, not in an action with
        // flag 0x200 and not past a 272-pixel fall, looks for a new grab tile.
        if (i1 == 0) {
            if (typeId != 0 || (activeFlags & 0x200) != 0
                    || GameScreen.getStat(1) <= 0)
                return;

            if (y - fallStartY > 272)
                return;

            targetTile = -1;
            targetTile = lastTarget = findQuad(8, 0,
                    32, -24, true);

            if (targetTile != -1 && targetTile != grabbedTile) {
                if (!Actor.isLadderAt(targetTile))
                    planFlee2(5, 37, -35, false);
                else
                    planFlee2(5, 8, -35, false);
            } else if (kind == 3) {
                if ((player.activeFlags & 0x100000) != 0)
                    if (Math.abs(x - player.x) < 18
                            && getFloorY() == player.getFloorY()) {
                        int i2 = x < player.x ? 1024 : -1024;
                        player.move(i2, 0);
                    }
            } else if (this == player && partner2 != null)
                if (Math.abs(x - partner2.x) < 18
                        && getFloorY() == partner2.getFloorY()
                        && !partner2.isDead()) {
                    int i2 = x < partner2.x ? 1024 : -1024;
                    partner2.move(i2, 0);
                }
        }
    }

    final void onFrameEvent7(int i1) {
        if (i1 == 2) {
            facing = -facing;
            if (this == GameScreen.hero)
                GameScreen.pixelsPerStep = facing;
            updateFacing();
        }
    }

    final void onFrameEvent8(int i1) {
        if (i1 == 2)
            GameScreen.markRow(y / 16, 1);
    }

    final void onFrameEvent9(int i1) {
        // Same grab check as onFrameEvent6 without the fall limit. Entering refreshes lastTarget,
        // and leaving forgets the grabbed tile for typeId 0.
        if (i1 == 0) {
            if (typeId != 0 || (activeFlags & 0x200) != 0
                    || GameScreen.getStat(1) <= 0)
                return;

            targetTile = -1;
            targetTile = lastTarget = findQuad(8, 0,
                    32, -24, true);

            if (targetTile != -1 && targetTile != grabbedTile) {
                if (!Actor.isLadderAt(targetTile))
                    planFlee2(5, 37, -35, false);
                else
                    planFlee2(5, 8, -35, false);
            }
        } else if (i1 == 1)
            lastTarget = findQuad(39, 0, 32, 32,
                    true);
        else if (i1 == 2 && typeId == 0)
            grabbedTile = -1;
    }

    final void onFrameEvent10(int i1) {
        // Grabs only tiles shaped for the current facing, moving the rear edge; entering marks the
        // ground row, and leaving turns around.
        if (i1 == 0) {
            targetTile = -1;
            targetTile = lastTarget = findQuad(0, 16, 32,
                    -1, false);

            if (targetTile != -1 && targetTile != grabbedTile) {
                int j1 = GameScreen.getTileValue(Actor.unpackX(targetTile),
                        Actor.unpackY(targetTile));

                if ((1 << j1 & 0x518) != 0 && facing == -1 || (1 << j1 & 0xa18)
                        != 0
                        && facing == 1)
                    if (!Actor.isLadderAt(targetTile))
                        planFlee2(5, 37, -35, true);
                    else
                        planFlee2(5, 8, -35, true);
            }
        } else if (i1 == 1) {
            int i2 = getGroundRow();

            i2 = (i2 - 8) / 16;
            int k2 = GameScreen.getTileValue(x / 16, i2);
            if (k2 != -1)
                GameScreen.markRow(i2, 2);
        } else if (i1 == 2) {
            facing = -facing;
            if (this == GameScreen.hero)
                GameScreen.pixelsPerStep = facing;
            updateFacing();
        }
    }

    final void onFrameEvent11(int i1) {
        // A pending 50 is turned into a turn plus action 50 when action 31 ends.
        if (i1 == 2 && pendingAction == 50) {
            pendingAction = 83;
            onPush(50);
        }
    }

    /** Position, refresh or release the extra sprite layer. */
    final void drawLayer(int frameNum) {
        // Assumes the layer part is parts[2] and, on leaving, that it is the last part.
        score slot2 = parts[2];
        if (frameNum == 0) {
            int pi = sprite.frame;
            // The layer offset for frame f sits at collisionBoxes[(f + 2) * 2] and the next index.
            // For example, frame 3 reads indexes 10 and 11.
            int coordCount = pi + 2;
            int pi2 = coordCount << 1;

            int tx = collisionBoxes[pi2 + 0];
            int ty = collisionBoxes[pi2 + 1];

            // 127,127 marks a frame without the layer
            if (tx == 0x7f && ty == 0x7f) {
                slot2.addFlags(0x1000000);
                return;
            }

            slot2.removeFlags(0x1000000);

            // Mirrors the offset and the layer image for left facing.
            if (facing == -1)
                tx = -tx;

            slot2.setPosition(tx + x, ty + y);

            if (facing == -1)
                slot2.drawFlags |= 1;
            else
                slot2.drawFlags &= ~1;
        } else if (frameNum == 1) {
            // Entering creates the part if needed and restarts its animation by setting -1 and
            // then the old id.
            if (slot2 == null) {
                startFallPick();
                slot2 = parts[2];
            }

            int oldFrame = slot2.animId;
            slot2.setAnimId(-1);
            slot2.setAnimId(oldFrame);
        } else if (frameNum == 2) {
            // Leaving releases the part's cached sprite entry and removes the last part.
            GameScreen.releaseLruEntry(slot2.offsetX, 2, slot2.offsetY);
            parts[--partCount] = null;
        }
    }

    /** Push the fighter out of a wall above. */
    final void adjustCamera(int i) {
        // Each tick of action 51, pushes the fighter right until its draw bounds start 4 pixels
        // past the wall found on its left. For example, wall 100 and left edge 98 give a shift of
        // 6.
        if (i == 0) {
            int j1 = Actor.findWallLeft(x, y - 4, 33554432);
            int i2 = super.drawBounds[0];
            int k1 = j1 + 4;
            int l1;

            if ((l1 = i2 - k1) < 0)
                moveTo(x - l1 << 8, y << 8);
        }
    }

    /** X of the box edge in the facing direction */
    final int getFrontX() {
        // bounds holds left, top, right and bottom in indexes 0 to 3.
        if (facing == -1)
            return super.bounds[0];
        else
            return super.bounds[2];
    }

    /** X of the box edge behind the fighter */
    final int getEndX() {
        if (facing == -1)
            return super.bounds[2];
        else
            return super.bounds[0];
    }

    final int getFloorY() {
        return Actor.snapY(y);
    }

    /** Find the first tile between two x positions on one row matching the mask; returns the packed position or -1 */
    static final int placeBoxAt(int x0, int x1, int y, int mask) {
        // Reversed ends are swapped by one recursive call, so the scan always goes left to right.
        if (x1 < x0) {
            return placeBoxAt(x1, x0, y, mask);
        }

        int left = x0 / 16;
        int right = x1 / 16;
        int row = y / 16;
        int x;
        for (x = left; x <= right; x++) {
            if ((1 << GameScreen.getTileValue(x, row) & mask) != 0) {
                break;
            }
        }
        // The loop leaves x past the right column when nothing matched.
        if (x <= right) return Actor.packXY(x, row);
        return -1;
    }

    final int findFirstTile(int dx, int dy, int maskType) {
        // Scans the body width on the row 4 pixels above the ground row.
        int x0 = super.bounds[0] + dx;
        int x1 = super.bounds[2] + dx;
        int y = getGroundRow() - 4 + dy;
        return placeBoxAt(x0, x1, y, maskType);
    }

    final int findWallTile(int dx, int dy) {
        int x0 = x;
        // Scans from x rightward to the measured right draw bound at mid-body height, with mask
        // 128, whatever the facing.
        GameScreen.measureFrame(sprite.animator, sprite.animId, sprite.frame);
        int x1 = super.drawBounds[2] + dx;
        int y = super.bounds[1] + (super.bounds[3] - super.bounds[1] >> 1) + dy;
        return placeBoxAt(x0 + dx, x1, y, 128);
    }

    final int getGroundRow() {
        // 96 pixels above the snapped floor.
        return getFloorY() - 96;
    }

    final int getTop() {
        return super.bounds[1];
    }

    final boolean hasActionFlag(int mask) {
        if ((activeFlags & mask) != 0)
            return true;
        return false;
    }

    final int getBottomRow() {
        // Six tile rows above the row of the bottom edge.
        return super.bounds[3] / 16 - 6;
    }

    /** Run the per-action hook; stage 0 is each tick, 1 on start, 2 on leave. */
    private void setActionAlt(int overrideFrame, int transitionType) {
        // Actions without a hook are ignored.
        switch (overrideFrame) {
            case 14:
                onFrameEvent8(transitionType);
                break;

            case 54:
                onFrameEvent6(transitionType);
                break;

            case 10:
                onFrameEvent5(transitionType);
                break;

            case 11:
                onFrameEvent3(transitionType);
                break;

            case 34:
                onFrameEvent2(transitionType);
                break;

            case 49:
                onFrameEvent1(transitionType);
                break;

            case 25:
                drawLayer(transitionType);
                break;

            case 6:
                onFrameEvent7(transitionType);
                break;

            case 9:
                onFrameEvent4(transitionType);
                break;

            case 46:
                onFrameEvent10(transitionType);
                break;

            case 53:
                onFrameEvent9(transitionType);
                break;

            case 51:
                adjustCamera(transitionType);
                break;

            case 31:
                onFrameEvent11(transitionType);
                break;
        }
    }

    private void setSpeed(int i) {
        // Multiplying and dividing by 24 leaves the value unchanged while the product fits in an
        // int.
        moveX = i * 24 / 24;
    }

    private void setMoveY(int i) {
        moveY = i * 24 / 24;
    }

    /** Map an action to the animation index of the fighter's role */
    private int frameIndexOf(int Action) {
        // Role 0 rows list every action; other rows start at action 49. For example, role 1 action
        // 57 reads index 8, so these roles must only use actions from 49 on.
        int idx = Action;
        if (role != 0)
            idx = Action - 49;
        return actionMap[role][idx];
    }
    private static int actionMap[][];

    private void setActionInternal(int Action) {
        // Loads the role's frame tables before anything reads them.
        loadFrames(role);

        frameId = frameIndexOf(Action);
        priority = actionPriority[Action];

        hitTable = hitboxes[Action];
        blockTable = grabboxes[Action];
        activeFlags = actionFlags[Action];

        // overrideAction replaces the mapped animation and is consumed below.
        if (overrideAction != -1)
            frameId = overrideAction == -33 ? sprite.animId : overrideAction;

        if (frameId >= 0) {
            // A negative id keeps the current animation.
            sprite.removeFlags(28672);
            sprite.setAnimId(frameId);
            if (overrideAction == -33) {
                sprite.setLastFrame();
                sprite.addFlags(8192);
            }
        }

        overrideAction = -1;
        updateDrawBounds();
    }

    public final boolean setAction(int Action) {
        // 81 is a return step: fall if airborne, resume a saved action (kind 3 goes to 75), try
        // action 21, else go idle.
        if (Action == 81) {
            if (isFalling())
                startFall();
            else if (savedAction != 83 && savedAction != 49) {
                if (kind == 3)
                    setAction(75);
                else {
                    setAction(savedAction);
                    savedAction = 83;
                }
            } else {
                if (tryCounterRun())
                    return true;
                else
                    setAction(49);
            }

            return true;
        }

        // Entering idle forgets any pending action and may switch straight to action 21.
        if (Action == 49)
            pendingAction = 83;

        if (Action == 49 && tryCounterRun())
            return true;

        // The old action's leave hook runs before the new tables load; 83 has no hook.
        if (action != 83) {
            if ((activeFlags & 0x10000000) != 0)
                tickCounter = 0;

            wasStunned = false;

            if ((activeFlags & 0x20) != 0)
                wasStunned = true;

            setActionAlt(action, 2);
        }

        if (actionRemap[Action] != 83)
            Action = actionRemap[Action];

        boolean flag = false;

        // A fall started from a busy action, or action 54 under flag 0x200, keeps bit 0x200 after
        // the new flags load.
        if (Action == 53 && isBusy() || Action == 54
                && (activeFlags & 0x200) != 0) {
            flag = true;
        }
        // Tables only reload on a real change; repeating the action keeps its animation but resets
        // actionTicks and runs the enter hook again.
        if (action != Action)
            setActionInternal(Action);

        if (flag)
            activeFlags |= 0x200;

        action = Action;
        actionTicks = 0;

        if (this == player) {
            // Bit 0x4000000 marks a busy player and is shared with partner2 only while it is busy
            // too.
            if (isBusy()) {
                flags |= 0x4000000;
                if (partner2 != null)
                    if (partner2.isBusy())
                        partner2.flags |= 0x4000000;
                    else
						partner2.flags &= 0xfbffffff;
            } else {
                flags &= 0xfbffffff;
                if (partner2 != null)
					partner2.flags &= 0xfbffffff;
            }
			
            // Action 11 without a target: a clear path removes flags 0x80 and 0x400000 for this
            // run, and flag 8 is always added.
            if (action == 11 && targetTile == -1) {
                int i1;
                i1 = getFrontX();
                i1 = i1 + 10 * facing;
                int j1 = i1 / 16;
                int k1 = super.bounds[1] / 16;

                if (!isSolidAt(j1, k1, false) && !isTurnedAround()) {
                    activeFlags &= -129;
                    activeFlags &= 0xffbfffff;
                }
				
                activeFlags |= 8;
            }

            if (action == 9 && !Actor.isLadderAt(targetTile)) {
                activeFlags |= 0x80;
                setSpeed(0);
            }
        } else if (!isBusy() && !isHurtState()) {
            flags &= -257;
        } else {
            if (isHurtState() && partner2 != null)
			{
				partner2.flags &= 0xfbffffff;
			}

            flags |= 256;
        }

        setActionAlt(action, 1);
        return true;
    }
    public int action;

    /** Run the action script, then the per-tick hook, and remember the animation position. */
    private void tickBehaviorC() {
        // Frames where the script started an action skip the tick hook.
        if (handleFallAlt())
			return;
					
        setActionAlt(action, 0);
        actionTicks++;
        stunTimer++;
        // Saves the animation id, frame index and frame time for applyMove's next call.
        lastFrame = sprite.animId;
        lastX = sprite.frame;
        lastY = sprite.frameTime;
    }

    /** Total duration of an action's animation */
    private int frameDuration(int i) {
        // Duration of the role's animation for the action; it is the divisor for every setSpeed
        // computed over an action.
        int j = frameIndexOf(i);
        return sprite.animator.duration(j);
    }
    /**
     * One table per role: frameData holds triples of x, y and offset id, and frameOffsets holds x
     * and y pairs.
     */
    static short[] frameData[];
    static short[] frameOffsets[];
    static short[] collisionBoxes;
    short[] frameIds;
    short[] frameOffs;
    /**
     * Animation id, frame index and frame time at the end of the last tick.
     */
    int lastFrame;
    int lastX;
    int lastY;

    /** Load the per-role frame tables and the layer offsets. */
    public static final void loadTables(int count) {
        // Resources come in pairs per role (frames, then offsets), and resource 8 holds the layer
        // offsets. For example, count 9 gives 4 roles from resources 0 to 7.
        int hookBase = count - 1;
        int hookCountHalf = hookBase >> 1;
        frameData = new short[hookCountHalf][];
        frameOffsets = new short[hookCountHalf][];
        try {
            for (int i = 0; i < hookBase; i += 2) {
                int hookIdx = i >> 1;

                byte abs[] = GameScreen.readBytes(i);
                frameData[hookIdx] = decodeFrameTable(abs);

                byte bbs[] = GameScreen.readBytes(i + 1);
                frameOffsets[hookIdx] = decodeOffsetTable(bbs);
            }

            byte cbs[] = GameScreen.readBytes(8);
            collisionBoxes = decodeShortArray(cbs);
        } catch (Exception e) {
            // A read failure is only printed, leaving the tables partly loaded.
            e.printStackTrace();
        }
    }

    /** Decode a little-endian row count followed by three shorts per row */
    private static short[] decodeFrameTable(byte abyte0[]) {
        int i = 0;

        // The row count is two little-endian bytes, for example 0x02 0x00 gives 2 rows, that is 6
        // shorts.
        int rows = abyte0[i++] & 255;
        rows |= (abyte0[i++] & 255) << 8;
        rows &= 0xffff;

        short tbl[] = new short[rows * 3];

        for (int entry = 0; entry < rows * 3; entry++) {
            int word = abyte0[i++] & 255;
            word |= (abyte0[i++] & 255) << 8;
            // The cast makes 0xffff read back as -1.
            tbl[entry] = (short) (word & 0xffff);
        }

        return tbl;
    }

    /** Decode little-endian shorts */
    private static short[] decodeShortArray(byte abyte0[]) {
        int i = 0;
        // Expects an even byte count; the loop reads two bytes per entry.
        short out[] = new short[abyte0.length >> 1];

        for (int entry = 0; i < abyte0.length; entry++) {
            int word = abyte0[i++] & 255;
            word |= (abyte0[i++] & 255) << 8;
            out[entry] = (short) (word & 0xffff);
        }

        return out;
    }

    /** Decode a little-endian row count followed by two shorts per row */
    private static short[] decodeOffsetTable(byte abyte0[]) {
        int i = 0;

        int rows = abyte0[i++] & 255;
        rows |= (abyte0[i++] & 255) << 8;
        rows &= 0xffff;

        short tbl[] = new short[rows * 2];

        for (int entry = 0; entry < rows * 2; entry++) {
            int word = abyte0[i++] & 255;
            word |= (abyte0[i++] & 255) << 8;
            tbl[entry] = (short) (word & 0xffff);
        }

        return tbl;
    }

    private void loadFrames(int table) {
        frameIds = frameData[table];
        frameOffs = frameOffsets[table];
    }

    private int frameIndexOf2(int i) {
        // Entry index of a frame's triple in frameIds.
        return i * 3;
    }

    private int frameValue(int frame, int type) {
        return frameIds[frame + type];
    }

    private int frameX(int frame) {
        return frameValue(frame, 0);
    }

    private int frameY(int frame) {
        return frameValue(frame, 1);
    }

    private int frameOffsetY(int frame) {
        int id = frameValue(frame, 2);
        // The third value of a triple indexes an x and y pair in frameOffs.
        return frameOffs[id * 2 + 1];
    }

    private int frameOffsetX(int frame) {
        int id = frameValue(frame, 2);
        return frameOffs[id * 2];
    }

    /** Apply the current frame's sprite offset while the animation runs */
    private void updateSpriteOffsetAndState() {
        Sprite aa41 = sprite.animator;
        int dd51 = sprite.frame;

        int tableId = aa41.frameDataIndex(sprite.animId, dd51);
        int jj6 = frameIndexOf2(tableId);

        // The frame's size from offsets is applied only while the animation is still running.
        if (!sprite.isReady())
            setSize(frameOffsetX(jj6), frameOffsetY(jj6));
    }

    /** Compute the velocity from the root motion of the frames played since the last tick. */
    private void applyMove(boolean flag, boolean flag2) {
        // Returns with motion left at zero when neither axis uses root motion.
        if (!flag && !flag2)
            return;

        Sprite a41 = sprite.animator;
        int j1 = sprite.animId;
        int k1 = sprite.frame;
        int l1 = sprite.frameTime;

        int i2 = 0;
        int j2 = 0;
        int k2 = 0;
        int l2 = 0;
        int i3 = 0;
        int j3 = 0;

        // Motion is only computed when the animation is the same as last tick; on a change, the
        // frame adds nothing.
        if (lastFrame == j1) {
            int k3 = 0;
            int i4;
            int k4;
            // The frame went back: run to the last frame, then wrap to the start.
            if (k1 < lastX) {
                i4 = lastX;
                k4 = a41.getAnimFrameCount(j1) - 1;
                k3 = 1;
            } else {
                i4 = lastX;
                k4 = k1;
            }

            for (int j5 = i4; j5 <= k4; j5++) {
                // Frame time for frame j5.
                int l5 = (a41.getFrameTime(j1, j5) * 24 << 8) / 24 >> 8;
                int j4 = j5;
                int l4 = j5 == 0 ? j5 : j5 - 1;
                int i5;
                // Elapsed part of frame j5: only the new time if the frame did not change, the
                // time so far for the current frame, the rest of the last frame, or the full time
                // otherwise.
                if (k1 == lastX)
                    i5 = l1 - lastY;
                else if (j5 == k1)
                    i5 = l1;
                else if (j5 == lastX)
                    i5 = l5 - lastY;
                else
                    i5 = l5;

                int j6 = frameIndexOf2(a41.frameDataIndex(j1, j4));
                int j61 = frameIndexOf2(a41.frameDataIndex(j1, l4));
                int i62;
                int j62;

                // Displacement is the change in the animation's offset plus the change in the
                // frame table's x or y between frame j5 and the frame before it.
                if (flag) {
                    i62 = j5 != 0 ? a41.offsetX(j1, l4) : 0;
                    j2 = a41.offsetX(j1, j4) - i62;
                    i2 = frameX(j6) - frameX(j61);
                }

                if (flag2) {
                    j62 = j5 != 0 ? a41.offsetY(j1, l4) : 0;
                    l2 = a41.offsetY(j1, j4) - j62;
                    k2 = frameY(j6) - frameY(j61);
                }

                i62 = j2 + i2 << 8;
                j62 = l2 + k2 << 8;

                // Scaled by the elapsed fraction in 8-bit fixed point. For example, 6 pixels over
                // a frame time of 4 with 2 elapsed gives (6 << 8) * 2 / 4 = 768, which is 3
                // pixels.
                j2 = i62 * i5 / l5;

                // Flag 0x40000000 takes the full vertical step on every frame after the first,
                // without scaling.
                if (hasActionFlag(0x40000000))
                    l2 = j5 != lastX ? j62 : 0;
                else
                    l2 = j62 * i5 / l5;

                i3 += j2;
                j3 += l2;

                // wrapped past the last frame: continue from the start
                if (k3 != 0 && j5 + 1 > k4) {
                    j5 = -1;
                    k4 = k1;
                    k3 = 0;
                }
            }

            // Horizontal motion is mirrored by facing.
            super.motion[2] = i3 * facing;
            super.motion[3] = j3;
        }
    }
}
