/*
 * Runs the per-tick behaviour of the hero and of the knife sprite types 20 and 21 as state
 * machines keyed on the action number. update applies shared guards, movement and gravity, and in
 * script mode only reports when the scripted action or walk target is reached. Otherwise the hero
 * reads GameCanvas keys to move between idle, walk, jump, fall, rope, block and two melee chains,
 * picked by the effect value of the item in GameData.equipSlots[1]. Combo fields and the static
 * sidewaysJump carry choices from one action into the next, and sprites 1 and 2 then copy the
 * hero. Knife types count their uses in GameData to grant titles.
 */
package main;

/**
 * The player group's Sprite: the hero (type 0), its companions and its knives (types 20 and
 * 21). Positions and velocities are 8.8 fixed point: the low 8 bits are a
 * fraction of a pixel, so 10 px is stored as 2560.
 */
public final class Player extends Sprite {

    /**
     * Index into comboA or comboB for the current combo chain. It is reset to 0 by any non-attack
     * input, or once comboGraceTicks has run out while idle.
     */
    private byte comboStep = 0;
    /**
     * Set when attack is pressed during a chain move and read when that move finishes, to choose
     * between the next chain step, the finisher (48 or 34) or idle; it is cleared whenever a step
     * is started from idle or from a queued press.
     */
    private boolean
            comboQueued = false;
    /**
     * Action numbers of the chain used when the equipped item's effect value is 1. comboStep
     * advances only while comboLengthA - 1 > comboStep + 1, so at most index comboLengthA - 2 is
     * read.
     */
    private byte[] comboA = {35, 36, 37, 38, 39, 40, 41};
    /**
     * Action numbers of the chain used for any other effect value. Every lookup increments
     * comboStep first, so a chain started from step 0 begins at comboB[1], and at most index
     * comboLengthB - 2 is read.
     */
    private byte[] comboB = {26, 44, 45, 44, 43, 27, 28, 29, 44, 30, 46, 31, 32, 33, 44, 43};
    /**
     * Direction digits pressed recently, in press order. Digits follow a numeric keypad: 2 up, 8
     * down, 4 left, 6 right.
     */
    private int[] inputCombo = null;
    /**
     * Ticks left before inputCombo is dropped. A direction press sets it to MAX_INPUT_COUNT, each
     * hero tick takes one off, and a tick that finds it at 0 clears the buffer. Example: a press
     * sets 8, the next eight ticks count down to 0, and the ninth clears the sequence unless
     * another direction arrives first.
     */
    private int inputCount = 0;
    /**
     * Length of the input window, copied into inputCount on every direction press.
     */
    private int MAX_INPUT_COUNT = 8;
    /**
     * Set to 3 when walking stops. Pressing jump (up) from standing while it is still non-zero enters
     * the crouch with sidewaysJump set.
     */
    private int walkStopTicks = 0;
    /**
     * Ticks spent in action 0. Once it passes 30 plus GameBase.nextInt(50), with the threshold
     * drawn again each tick, an idle animation (action 1 or 2) plays and the count restarts; that
     * branch is the only place it is reset.
     */
    private int idleTicks = 0;
    /**
     * Static, so one value is shared by every Player instance. When true, the current crouch, jump
     * or dodge uses its sideways variant: action 3 leads to 5 rather than 4, and action 6 to 8
     * rather than 7. A plain upward crouch from standing clears it unless walkStopTicks is still
     * running, while directions, select, back and attack during jumps set it.
     */
    static boolean sidewaysJump = false;
    /**
     * Grace period after a chain move. Chain A moves (35 to 41) set it to 6 on every tick, while
     * chain B moves set it only on the tick they finish. Actions 0, 1 and 2 count it down and
     * reset comboStep to 0 once it is used up, so an attack within those 6 ticks resumes the
     * chain.
     */
    private int comboGraceTicks = 0;
    /**
     * False from the start of action 6 until action 11. While false, actions 9 and 10 ignore the jump
     * and diagonal jump (1, 3) dodges.
     */
    private boolean canDodge = true;

    /**
     * Advances this sprite by one tick. It returns false when flags[3] is clear, spriteId is -1 or
     * the game is paused, and true otherwise, scripted ticks included. moveWithCollision uses the
     * velocity from before this tick's acceleration is added, so a change to accX or accY shows in
     * the position one tick later.
     */
    @Override
    public final boolean update() {

        if (!flags[3])
            return false;

        if (spriteId == -1)
            return false;

        if (GameBase.paused)
            return false;

        // Copies the type into marker.ownerType each tick before script mode can return, so
        // scripted ticks set it too.
        marker.ownerType = type;


        // cooldown drops by one per tick and stops at 0.
        if (cooldown > 0)
            cooldown--;


        moveWithCollision(false);
        velX += accX;
        velY += accY;
        // Only downward speed is capped: 4096 in 8.8 fixed point is 16 px per tick. Upward,
        // negative velY has no limit here.
        if (velY > 4096) // 16
            velY = 4096;

        // In script mode no sprite type reads input or runs its action logic. The sprite only
        // reports that the current script entry is complete by writing 2 to its value 3 and
        // setting scriptIndex to -1.
        if (GameBase.scriptMode) {

            if (scriptIndex < 0) {
                return true;
            }
            // Entry kind 6 completes when the current action finishes.
            if (GameBase.script[scriptIndex][0] == 6) {
                if (isActionDone()) {
                    GameBase.script[scriptIndex][3] = 2;
                    scriptIndex = -1;
                }
            } else if (GameBase.script[scriptIndex][0] == 7) {
                // Entry kind 7 waits for the walk target. targetX is in whole pixels, so it is
                // shifted into 8.8, and a tolerance of |velX| stops a sprite that moves several
                // pixels per tick from stepping past it. Example: targetX 100 and velX 512 accept
                // posX from 25088 to 26112, that is 98 to 102 px.
                if (posX >= (targetX << 8) - Math.abs(velX) && posX <= (targetX << 8) + Math.abs(velX)) {
                    setAction(0, 1);
                    GameBase.script[scriptIndex][3] = 2;
                    scriptIndex = -1;
                }
            }
            return true;
        }


        switch (type) {
            case 0:
                // skipUpdate is a static one-shot. This break leaves the type switch, so the
                // flagged tick skips input, actions and the companion sync below.
                if (Sprite.skipUpdate) {
                    Sprite.skipUpdate = false;
                    break;
                }

                GameBase.instance.tick(7);


                // The window is counted down before this tick's presses are added, so a press made
                // on this tick still survives the next eight ticks.
                if (inputCount > 0) {
                    inputCount--;
                } else {
                    inputCombo = null;
                }

                // xử lý input combo (mã hướng theo bàn phím số: 2 lên, 8 xuống, 4 trái, 6 phải)
                if (GameCanvas.isUpPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 2;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 2;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                if (GameCanvas.isDownPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 8;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 8;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                if (GameCanvas.isLeftPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 4;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 4;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                if (GameCanvas.isRightPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 6;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 6;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                // bấm a
                if (GameCanvas.isAttackPressed(true)) {
                    if (inputCombo != null) {
                        inputCombo = null;
                        inputCount = 0;
                    }
                }
                // Hero state machine keyed on action. A break inside a case leaves only this
                // switch, so the companion sync after it still runs on that tick.
                switch (action) {
                    case 0:
                        // Stays standing: comboStep survives for comboGraceTicks ticks, then the
                        // chain resets.
                        if (comboGraceTicks > 0) {
                            comboGraceTicks--;
                        } else {
                            comboStep = 0;
                        }
                        // auto đứng
                        idleTicks++;

                        // Counts down the window opened when a walk stops. It is decremented
                        // before the up check below, so after it is set to 3 only the first two
                        // standing ticks still see a non-zero value.
                        if (walkStopTicks > 0)
                            walkStopTicks--;
                        if (idleTicks > (30 + GameBase.nextInt(50))) {
                            // itemData holds 9 values per item. Value 7 of the item in
                            // equipSlots[1] decides which combo chain and which skill are used.
                            if (GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] == 1) {
                                setAction(1, 1);
                            } else {
                                setAction(2, 1);
                            }
                            idleTicks = 0;
                        }
                        // Attack from idle starts or resumes a chain at comboStep. Chain A plays
                        // comboA[comboStep] without advancing it, while chain B advances before
                        // the lookup. Past the end of either chain the finisher plays and
                        // comboStep returns to 0.
                        if (GameCanvas.isAttackPressed(true)) {
                            if (GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] == 1) {
                                // The chain continues while comboStep + 1 < comboLengthA - 1.
                                // For example, with a length of 5, steps 0 to 2 continue and step
                                // 3 ends in action 48.
                                if (GameData.comboLengthA - 1 > (comboStep + 1)) {
                                    setAction(comboA[comboStep], 1);
                                    comboQueued = false;
                                } else {
                                    setAction(48, 1); // bực -> quyền
                                    comboStep = 0;
                                }
                            } else {
                                if (GameData.comboLengthB - 1 > (comboStep + 1)) {
                                    comboStep++;
                                    setAction(comboB[comboStep], 1);
                                    comboQueued = false;
                                } else {
                                    setAction(34, 1); // sút
                                    comboStep = 0;
                                }
                            }
                        }
                        // sk phụ
                        if (GameCanvas.isStartPressed(true)) {
                            if (GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] == 1) {
                                // skill dao quạt
                                if (GameData.pieces > 0) {
                                    GameData.pieces--;
                                    setAction(58, 1);
                                }
                            } else {
                                if (GameData.pieces > 0) {
                                    GameData.pieces--;
                                    spawnObject(20, 0); // hấp phi đao
                                }
                            }
                        } else if (GameCanvas.isMenuPressed(true)) {
                            if (GameData.pieces > 0) {
                                GameData.pieces--;
                                spawnObject(21, 0); // giải phi đao
                            }
                        }

                        // block
                        if (GameCanvas.isDownPressed(true)) {
                            // đỡ
                            comboStep = 0;
                            // On tile type 4 or on another entity, tick(7) chooses between
                            // dropping through and blocking. Dropping moves the hero 16 px down
                            // and discards the sub-pixel part: posY 2600 (10.15 px) becomes (10 +
                            // 16) << 8 = 6656, which is 26 px, and action 9 then falls. Blocking
                            // resets GameBase.instance.tickCount to 0.
                            if (isOnPlatform()) {
                                if (GameBase.instance.tick(7)) {
                                    posY = (((posY >> 8) + 16) << 8);
                                    setAction(9, 1);
                                    sidewaysJump = false;
                                } else {
                                    setAction(13, 1); // đỡ
                                    GameBase.instance.tickCount = 0; // set lượt của đỡ về 0
                                }
                            } else {
                                setAction(13, 1); // đỡ
                                GameBase.instance.tickCount = 0; // set lượt của đỡ về 0
                            }
                        }

                        // combo đẩy
                        else if (GameCanvas.isLeftPressed(true)) {
                            comboStep = 0;
                            setFacing(true);
                            setAction(12, 1);
                            if (!isOnGround())
                                setAction(10, 1);
                        } else if (GameCanvas.isRightPressed(true)) {
                            comboStep = 0;
                            setFacing(false);
                            setAction(12, 1);
                            if (!isOnGround())
                                setAction(10, 1);

                        } else {
                            // nhảy
                            if (isAtRope(false)) {

                                GameBase.showHint(1, -1);
                                if (GameCanvas.isUpPressed(true)) {
                                    comboStep = 0;
                                    isAtRope(true);
                                    setAction(14, 1);
                                    break;
                                }
                            } else if (GameCanvas.isUpPressed(true)) {
                                comboStep = 0;
                                setAction(3, 1); // ngồi
                                // Crouching right after a walk stops (walkStopTicks still
                                // counting) starts the sideways jump and consumes the window.
                                if (walkStopTicks == 0) {
                                    sidewaysJump = false;
                                } else {
                                    sidewaysJump = true;
                                    walkStopTicks = 0;
                                }
                                break;
                            }
                            // combo né
                            if (GameCanvas.isSelectPressed(true)) {
                                comboStep = 0;
                                sidewaysJump = true;
                                setFacing(true);
                                setAction(3, 1); // ngồi
                            } else if (GameCanvas.isBackPressed(true)) {
                                comboStep = 0;
                                sidewaysJump = true;
                                setFacing(false);
                                setAction(3, 1); // ngồi xuống
                            }
                        }
                        break;

                    case 1:
                    case 2:


                        // Idle animations 1 and 2 keep counting down the combo grace and return to
                        // 0 when they finish. They accept the standing inputs, except that walking
                        // skips the ground check and there is no walk-stop window.
                        if (comboGraceTicks > 0) {
                            comboGraceTicks--;
                        } else {
                            comboStep = 0;
                        }
                        if (actionDone)
                            setAction(0, 1);
                        // nhảy
                        if (isAtRope(false)) {
                            GameBase.showHint(1, -1);
                            if (GameCanvas.isUpPressed(true)) {
                                isAtRope(true);
                                setAction(14, 1);
                                break;
                            }
                        } else if (GameCanvas.isUpPressed(true)) {
                            // Unlike the standing case, this crouch leaves sidewaysJump unchanged,
                            // so its earlier value chooses action 4 or 5.
                            setAction(3, 1); // ngồi
                            break;
                        }


                        if (GameCanvas.isAttackPressed(true)) {
                            if (GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] == 1) {
                                if (GameData.comboLengthA - 1 > (comboStep + 1)) {
                                    setAction(comboA[comboStep], 1);
                                    comboQueued = false;
                                } else {
                                    setAction(48, 1); // bực -> quyền
                                    comboStep = 0;
                                }
                            } else {
                                if (GameData.comboLengthB - 1 > (comboStep + 1)) {
                                    comboStep++;
                                    setAction(comboB[comboStep], 1);
                                    comboQueued = false;
                                } else {
                                    setAction(34, 1); // sút
                                    comboStep = 0;
                                }
                            }
                        }
                        // sk phụ
                        if (GameCanvas.isStartPressed(true)) {
                            if (GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] == 1) {
                                // skill dao quạt
                                if (GameData.pieces > 0) {
                                    GameData.pieces--;
                                    setAction(58, 1);
                                }
                            } else {
                                if (GameData.pieces > 0) {
                                    GameData.pieces--;
                                    spawnObject(20, 0); // hấp phi đao
                                }
                            }
                        } else if (GameCanvas.isMenuPressed(true)) {
                            if (GameData.pieces > 0) {
                                GameData.pieces--;
                                spawnObject(21, 0); // giải phi đao
                            }
                        }

                        // block
                        if (GameCanvas.isDownPressed(true)) {
                            // đỡ
                            comboStep = 0;
                            if (isOnPlatform()) {
                                // In the idle animations, tick(5) rather than tick(7) chooses
                                // between dropping through and blocking.
                                if (GameBase.instance.tick(5)) {
                                    posY = (((posY >> 8) + 16) << 8);
                                    setAction(9, 1);
                                    sidewaysJump = false;
                                } else {
                                    setAction(13, 1); // đỡ
                                    GameBase.instance.tickCount = 0; // set lượt của đỡ về 0
                                }
                            } else {
                                setAction(13, 1); // đỡ
                                GameBase.instance.tickCount = 0; // set lượt của đỡ về 0
                            }
                        }

                        // combo đẩy
                        else if (GameCanvas.isLeftPressed(true)) {
                            comboStep = 0;
                            setFacing(true);
                            setAction(12, 1);
                        } else if (GameCanvas.isRightPressed(true)) {
                            comboStep = 0;
                            setFacing(false);
                            setAction(12, 1);

                            // combo né
                        } else if (GameCanvas.isSelectPressed(true)) {
                            comboStep = 0;
                            sidewaysJump = true;
                            setFacing(true);
                            setAction(3, 1); // ngồi
                        } else if (GameCanvas.isBackPressed(true)) {
                            comboStep = 0;
                            sidewaysJump = true;
                            setFacing(false);
                            setAction(3, 1); // ngồi
                        }
                        break;


                    case 3: // ngồi
                        // Crouch resolves to 4 or 5 depending on whether a direction or dodge set
                        // sidewaysJump.
                        if (actionDone && !sidewaysJump) {
                            setAction(4, 1);
                        } else if (actionDone && sidewaysJump) {
                            setAction(5, 1);
                        }

                        break;
                    case 4:
                    case 5:

                        // When finished, actions 4 and 5 pass to 9 and 10, keeping the plain or
                        // sideways variant.
                        if (actionDone) {
                            if (action == 4)
                            {
                                setAction(9, 1);
                            } else if (action == 5) {
                                setAction(10, 1);
                            }
                        }

                        // A direction turns a plain jump into the sideways one through
                        // changeAction instead of setAction and turns the hero. Select and back
                        // dodge, and attack starts action 25.
                        if (GameCanvas.isLeftPressed(true)) {
                            sidewaysJump = true;
                            if (action == 4) {
                                changeAction(5);
                            }
                            setFacing(true);
                        } else if (GameCanvas.isRightPressed(true)) {
                            sidewaysJump = true;
                            if (action == 4) {
                                changeAction(5);
                            }
                            setFacing(false);
                        } else if (GameCanvas.isSelectPressed(true)) {
                            sidewaysJump = true;
                            setFacing(true);
                            setAction(6, 1); // né
                        } else if (GameCanvas.isBackPressed(true)) {
                            sidewaysJump = true;
                            setFacing(false);
                            setAction(6, 1); // né
                        } else if (GameCanvas.isAttackPressed(true)) {
                            sidewaysJump = true;
                            setAction(25, 0); // tấn công
                        }


                        if (isAtRope(false)) {
                            GameBase.showHint(1, -1);
                            if (GameCanvas.isUpPressed(true)) {
                                isAtRope(true);
                                setAction(14, 1);
                            }
                        } else if (GameCanvas.isUpPressed(true)) {
                            // Up in mid-jump dodges (action 6). Unlike in actions 9 and 10, this
                            // dodge does not check canDodge.
                            setAction(6, 1); // né
                        }


                        break;

                    case 6: // né
                        // Clearing canDodge here allows only one dodge from actions 9 and 10 until
                        // the hero lands. Action 11, reached on landing, is the only place that
                        // sets it again.
                        canDodge = false;
                        if (actionDone && !sidewaysJump) {
                            setAction(7, 1);
                        } else if (actionDone) {
                            setAction(8, 1);
                        }
                        break;

                    case 7:
                    case 8: // né
                        // During the dodge, left or right turns the hero and switches the plain
                        // variant 7 to the sideways 8; attack starts action 25. When the dodge
                        // ends, 7 passes to 9 and 8 to 10.
                        if (GameCanvas.isLeftPressed(true)) {
                            setFacing(true);
                            sidewaysJump = true;
                            if (action == 7) {
                                changeAction(8);
                            }
                        } else if (GameCanvas.isRightPressed(true)) {
                            setFacing(false);
                            sidewaysJump = true;
                            if (action == 7) {
                                changeAction(8);
                            }
                        } else if (GameCanvas.isAttackPressed(true)) {

                            sidewaysJump = true;
                            setAction(25, 0); // tấn công
                        }

                        if (isAtRope(false)) {
                            GameBase.showHint(1, -1);
                            if (GameCanvas.isUpPressed(true)) {
                                isAtRope(true);
                                setAction(14, 1);
                            }
                        }

                        // hết né
                        if (actionDone) {
                            if (action == 7) {
                                setAction(9, 1);
                            } else if (action == 8) {
                                setAction(10, 1);
                            }
                        }
                        break;

                    case 9:
                    case 10:
                        // While falling, left and right turn the hero and force the sideways fall
                        // 10. Attack sits in the else branch of the right test, so it is ignored
                        // on a tick where right is pressed.
                        if (GameCanvas.isLeftPressed(true)) {
                            sidewaysJump = true;
                            changeAction(10);
                            setFacing(true);
                        }
                        if (GameCanvas.isRightPressed(true)) {
                            sidewaysJump = true;
                            changeAction(10);
                            setFacing(false);
                        } else if (GameCanvas.isAttackPressed(true)) {
                            sidewaysJump = true;
                            setAction(25, 0); // tấn công
                        }
                        // né

                        if (GameCanvas.isSelectPressed(true) && canDodge) {
                            sidewaysJump = true;
                            setFacing(true);
                            setAction(6, 1);
                        }
                        if (GameCanvas.isBackPressed(true) && canDodge) {
                            sidewaysJump = true;
                            setFacing(false);
                            setAction(6, 1);
                        }

                        if (isAtRope(false)) {
                            GameBase.showHint(1, -1);
                            if (GameCanvas.isUpPressed(true)) {
                                isAtRope(true);
                                setAction(14, 1);
                            }
                        } else if (GameCanvas.isUpPressed(true) && canDodge) {
                            setAction(6, 1); // né
                        }

                        // On landing, a held direction leads straight into walking; otherwise
                        // action 11 plays. The false argument reads the held state, as in the
                        // block check.
                        if (isOnGround()) {
                            if (GameCanvas.isLeftPressed(false)) {
                                comboStep = 0;
                                setFacing(true);
                                setAction(12, 1);
                            } else if (GameCanvas.isRightPressed(false)) {
                                comboStep = 0;
                                setFacing(false);
                                setAction(12, 1);
                            } else
                                setAction(11, 1);
                        }
                        break;
                    case 11:
                        if (GameCanvas.isLeftPressed(true)) {
                            setFacing(true);
                        }
                        if (GameCanvas.isRightPressed(true)) {
                            setFacing(false);
                        }
                        // Landing restores canDodge for the next time the hero is in the air, and
                        // the facing can still be turned while action 11 plays.
                        canDodge = true;
                        if (actionDone)
                            setAction(0, 1);
                        break;


                    case 12:
                        // Walking with no ground under the hero turns into the sideways fall 10.
                        if (!isOnGround()) {
                            setAction(10, 1);
                            break;
                        }

                        if (isAtRope(false)) {

                            GameBase.showHint(1, -1);
                            if (GameCanvas.isUpPressed(true)) {
                                isAtRope(true);
                                setAction(14, 1);
                                break;
                            }
                        } else if (GameCanvas.isUpPressed(true)) {
                            // Up while walking always starts a sideways jump and closes the
                            // walk-stop window.
                            setAction(3, 1); // ngồi
                            sidewaysJump = true;
                            walkStopTicks = 0;
                            break;
                        }

                        // thả phím hướng đang giữ -> về trạng thái đứng
                        if (!flags[0] && !GameCanvas.isRightPressed(false)) {
                            setAction(0, 1);
                            walkStopTicks = 3;
                        } else if (flags[0] && !GameCanvas.isLeftPressed(false)) {
                            setAction(0, 1);
                            walkStopTicks = 3;
                        }
                        break;

                    case 13: // đỡ
                        // Block lasts only while down is held.
                        if (!GameCanvas.isDownPressed(false)) {
                            setAction(0, 1);
                        }


                        break;
                    case 14:

                        // On the rope, hint 12 is shown on each tick. Up and down enter actions 15
                        // and 16. If the hero is then off rope tiles, up ends in action 17 and
                        // down in the fall 9. Left and right leave the rope sideways in action 10,
                        // and select and back dodge without checking canDodge.
                        GameBase.showHint(12, -1);
                        // combo đá
                        if (GameCanvas.isUpPressed(true)) {
                            setAction(15, 1); // đá lên
                            if (!isAtRope(false))
                                setAction(17, 1);
                        }
                        if (GameCanvas.isDownPressed(true)) {
                            setAction(16, 1); // đá xuống
                            if (!isAtRope(false))
                                setAction(9, 1);
                        }

                        // né
                        if (GameCanvas.isLeftPressed(true)) {
                            sidewaysJump = true;
                            setFacing(true);
                            setAction(10, 1);
                        }
                        if (GameCanvas.isRightPressed(true)) {
                            sidewaysJump = true;
                            setFacing(false);
                            setAction(10, 1);
                        }
                        if (GameCanvas.isSelectPressed(true)) {
                            sidewaysJump = true;
                            setFacing(true);
                            setAction(6, 1);
                        }
                        if (GameCanvas.isBackPressed(true)) {
                            sidewaysJump = true;
                            setFacing(false);
                            setAction(6, 1);
                        }

                        break;

                    case 15: // đá lên
                        // Action 15 lasts only while up is held and then returns to 14. Once the
                        // hero's column is no longer all rope tiles, action 17 takes over, and 17
                        // passes to 7 when it ends.
                        if (!GameCanvas.isUpPressed(false)) {
                            setAction(14, 1);
                        }
                        if (!isAtRope(false))
                            setAction(17, 1);
                        break;
                    case 16: // đá xuống
                        // Action 16 works the same way for down, but leaving the rope falls into
                        // 9.
                        if (!GameCanvas.isDownPressed(false)) {
                            setAction(14, 1);
                        }
                        if (!isAtRope(false))
                            setAction(9, 1);
                        break;

                    case 17:
                        if (actionDone)
                            setAction(7, 1);
                        break;


                    case 18: // đá xoay tròn

                        // Action 18 ends standing or falling, depending on whether there is ground
                        // under the hero.
                        if (actionDone) {
                            if (isOnGround())
                                setAction(0, 1);
                            else
                                setAction(9, 1);
                        }
                        break;

                    // Actions 19 to 21 form a chain: 19 finishes into 20, 20 holds until the hero
                    // reaches ground, then 21 plays and returns to 0.
                    case 19:
                        if (actionDone)
                            setAction(20, 1);
                        break;
                    case 20:

                        if (isOnGround())
                            setAction(21, 1);
                        break;

                    case 21:
                        if (actionDone)
                            setAction(0, 1);
                        break;

                    case 25: // tấn công


                        // Air attack: when done it falls in 10, and checkHorizontal and
                        // checkVertical run on every tick. The ground test comes last and calls
                        // setAction(11, 1), so on ground that is the last action set in the tick.
                        if (actionDone)
                            setAction(10, 1);
                        checkHorizontal(1, false);
                        checkHorizontal(-1, false);
                        checkVertical(1, true);
                        if (isOnGround())
                            setAction(11, 1);

                        break;

                    case 26: // đòn k2
                    case 27: // đòn k1
                    case 28: // đòn k1
                    case 29: // đòn k2
                    case 30: // đòn k1
                    case 31: // đòn k1
                    case 32: // đòn k2
                    case 33: // đòn r2
                    case 43: // đòn r2
                    case 44: // đòn ch2
                    case 45: // đòn v
                    case 46: // đòn k3

                        if (actionDone) {
                            // Chain B follow-up. When the move ends, the next step plays if one is
                            // left and a press is queued, finisher 34 plays if the chain is used
                            // up, and idle follows when nothing was queued. Example with
                            // comboLengthB 5: step 1 (44) leads to step 2 (45) and then step 3
                            // (44); at step 3 the test 4 > 4 fails, so a queued press gives 34 and
                            // comboStep 0.
                            if (((GameData.comboLengthB - 1) > (comboStep + 1)) && comboQueued) {
                                comboStep++;
                                setAction(comboB[comboStep], 1);
                                comboQueued = false;
                            } else {
                                if (comboQueued) {
                                    setAction(34, 1); // sút
                                    comboStep = 0;
                                } else {
                                    setAction(0, 1);

                                }
                            }

                            // Grace is set only on the tick a chain B move ends, whereas chain A
                            // moves set it on every tick.
                            comboGraceTicks = 6;
                        }


                        // The press is read after the end-of-move test, so a press on the
                        // finishing tick is not used for that transition but stays queued into the
                        // next action.
                        if (GameCanvas.isAttackPressed(true)) {
                            comboQueued = true;
                        }

                        break;

                    case 34: // sút
                        // The finisher shakes the camera as it ends and moves to action 50, which
                        // returns to 0 when done.
                        if (actionDone) {
                            setAction(50, 1);
                            Camera.queueShake(3, 8);
                        }
                        break;


                    case 35: // đòn đứng 1
                    case 36: // đòn đứng 2
                    case 37: // đòn đứng 3
                    case 38: // đòn đứng 3
                    case 39: // đòn đứng 4
                    case 40: // đòn đứng 4
                    case 41: // đòn đứng 5

                        // Chain A follow-up works like chain B but uses comboA and finisher 48.
                        // Action 48 leads to 42, which waits for ground, shakes the camera and
                        // plays 49 before returning to idle.
                        if (actionDone) {
                            if (((GameData.comboLengthA - 1) > (comboStep + 1)) && comboQueued) {
                                comboStep++;  // bấm tấn công -> lên 1 bậc
                                setAction(comboA[comboStep], 1);
                                comboQueued = false;
                            } else {
                                // hết đòn đứng -> reset
                                if (comboQueued) {
                                    setAction(48, 1); // bực -> quyền
                                    comboStep = 0;
                                } else {
                                    setAction(0, 1);
                                }
                            }
                        }

                        if (GameCanvas.isAttackPressed(true)) {
                            comboQueued = true;
                        }
                        // Set on every tick of a chain A move, so the 6-tick grace counts from the
                        // moment the move is left.
                        comboGraceTicks = 6;
                        break;
                    case 42:
                        if (isOnGround()) {
                            setAction(49, 1);
                            Camera.queueShake(3, 12);
                        }
                        break;
                    case 48: // quyền
                        if (actionDone)
                            setAction(42, 1);
                        break;
                    case 49:
                        if (actionDone)
                            setAction(0, 1);
                        break;
                    case 50:
                        if (actionDone)
                            setAction(0, 1);
                        break;

                    case 57: // hút tinh
                        if (actionDone)
                            setAction(0, 1);

                        // absorbTicks counts every tick spent in action 57 and lives in GameData,
                        // so it adds up over separate uses. The title with flag 11 is granted on
                        // the tick the total is exactly 30.
                        GameData.absorbTicks++;
                        if (GameData.absorbTicks == 30) {
                            GameData.unlockedFlags[11] = true;
                            GameCanvas.showMessage("Danh xưng đạt được: tài tử", (byte) 1);
                            GameBase.titleEarned = true;
                        }
                        break;

                    case 58: // skill phụ
                        if (actionDone)
                            setAction(59, 1);
                        break;

                    case 59: // skill phụ
                        if (actionDone)
                            setAction(57, 1);
                        break;

                }

                // đồng bộ hai đối tượng đi kèm theo người chơi
                GameBase.sprites[1].flags[0] = flags[0];
                GameBase.sprites[1].flags[1] = flags[1];
                GameBase.sprites[1].posX = posX;
                GameBase.sprites[1].posY = posY;
                if (action != GameBase.sprites[1].action)
                    GameBase.sprites[1].setAction(action, 1);


                GameBase.sprites[2].flags[0] = flags[0];
                GameBase.sprites[2].flags[1] = flags[1];
                GameBase.sprites[2].posX = posX;
                GameBase.sprites[2].posY = posY;
                if (action != GameBase.sprites[2].action)
                    GameBase.sprites[2].setAction(action, 1);

                break;

            // Type 20 moves through actions 0 to 5 as each finishes. It shakes the camera on
            // entering 2 and lightly on each tick of 2 and 3. Action 5 is not changed here: every
            // tick in it calls spawnObject(0, 0) and adds one to GameData.knifePullUses, and
            // titles are granted when the count equals 2 and 5.
            case 20:
                switch (action) {

                    case 0: // hấp phi đao
                        if (isActionDone()) {
                            setAction(1, 1);
                        }
                        break;
                    case 1: // hấp phi đao
                        if (isActionDone()) {
                            setAction(2, 1);
                            Camera.queueShake(3, 8);
                        }
                        break;


                    case 2: // hấp phi đao
                        if (isActionDone())
                            setAction(3, 1);

                        Camera.queueShake(1, 1);
                        break;
                    case 3:
                        Camera.queueShake(1, 1);
                        if (isActionDone())
                            setAction(4, 1);

                        break;

                    case 4:
                        if (isActionDone())
                            setAction(5, 1);

                        break;

                    case 5:

                        spawnObject(0, 0);
                        GameData.knifePullUses++;
                        if (GameData.knifePullUses == 2) {
                            GameData.unlockedFlags[1] = true;
                            GameCanvas.showMessage("Danh xưng đạt được: thư sinh ", (byte) 1);
                            GameBase.titleEarned = true;
                        } else if (GameData.knifePullUses == 5) {

                            GameData.unlockedFlags[2] = true;
                            GameCanvas.showMessage("Danh xưng đạt được: tài tử", (byte) 1);
                            GameBase.titleEarned = true;

                        }

                        break;
                }
                break;

            // Type 21 handles only action 0. Every tick on which isActionDone() is true spawns an
            // object and adds one to GameData.knifeThrowUses, and the title with flag 3 is granted
            // when the count equals 3.
            case 21:
                switch (action) {
                    case 0: // phát phi đao
                        if (isActionDone()) {
                            spawnObject(0, 0);
                            GameData.knifeThrowUses++;
                            if (GameData.knifeThrowUses == 3) {
                                GameData.unlockedFlags[3] = true;
                                GameCanvas.showMessage("Danh xưng đạt được: thiết đồng nha", (byte) 1);
                                GameBase.titleEarned = true;
                            }
                        }

                        break;
                }
                break;
        }


        return true;

    }

    /**
     * Ground means a bottomTile from 3 to 6 inclusive, or checkStandingOnEntity(). isOnPlatform
     * narrows the tile test to type 4, the tile from which down drops the hero 16 px.
     */
    private boolean isOnGround() {
        if (bottomTile >= 3 && bottomTile <= 6 || checkStandingOnEntity()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True on tile type 4 or on an entity. The block code uses it to choose between dropping
     * through and blocking.
     */
    private boolean isOnPlatform() {
        if (bottomTile == 4 || checkStandingOnEntity())
            return true;
        else
            return false;
    }

    /**
     * True only when every tile in the column under posX, from the row at bounds[1] to the row at
     * bounds[3] inclusive, is type 7; a single other tile returns false. When snap is set, a true
     * result also centres posX on that column with a zero fraction.
     */
    private boolean isAtRope(boolean snap) {
        // The column comes from the sprite's origin x, not from its bounds.
        int column = (posX >> 8) / GameBase.map.tileWidth;
        int rowTop = ((posY >> 8) + bounds[1]) / GameBase.map.tileHeight;
        int rowBottom = ((posY >> 8) + bounds[3]) / GameBase.map.tileHeight;

        // The two loops cover the same rows in whichever order bounds[1] and bounds[3] give them.
        // When both rows are equal, only the second loop runs, and it checks that one tile.
        if (rowTop < rowBottom) {
            for (int j = rowTop; j <= rowBottom; j++) {
                if (GameBase.map.getTile(column, j) != 7)
                    return false;
            }
        } else {
            for (int j = rowBottom; j <= rowTop; j++) {
                if (GameBase.map.getTile(column, j) != 7)
                    return false;
            }
        }
        if (snap) {
            // Example: tileWidth 16 and posX at 37 px give column 2 and a snapped posX of (2 * 16
            // + 8) << 8 = 10240, which is 40 px.
            posX = ((column * GameBase.map.tileWidth + (GameBase.map.tileWidth / 2)) << 8);
        }
        return true;
    }


}
