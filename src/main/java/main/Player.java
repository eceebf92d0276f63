package main;

/**
 * Player-side GameObject. Positions and velocities are 8.8 fixed point: the low 8 bits are a
 * fraction of a pixel, so 10 px is stored as 2560.
 */
public final class Player extends GameObject {

    /**
     * Index into comboA or comboB for the current combo chain. It is reset to 0 by any non-attack
     * input, or once subStateAHit has run out while idle.
     */
    private byte comboStep = 0;
    /**
     * Set by a fire press during an attack action and read when that attack ends, to chain the
     * next step.
     */
    private boolean
            comboQueued = false;
    /**
     * Action ids for the chain used when the equipped item's stat slot 7 equals 1, indexed by
     * comboStep.
     */
    private byte[] comboA = {35, 36, 37, 38, 39, 40, 41};
    /**
     * Action ids for the other chain. comboStep is incremented before indexing, so a fresh chain
     * starts at comboB[1].
     */
    private byte[] comboB = {26, 44, 45, 44, 43, 27, 28, 29, 44, 30, 46, 31, 32, 33, 44, 43};
    /**
     * Direction digits pressed recently, in press order. Digits follow a numeric keypad: 2 down, 8
     * up, 4 left, 6 right.
     */
    private int[] inputCombo = null;
    /**
     * Ticks left before inputCombo is dropped. Each direction press sets it back to
     * MAX_INPUT_COUNT.
     */
    private int inputCount = 0;
    private int MAX_INPUT_COUNT = 8;
    /**
     * Set to 3 when walking stops. Pressing down from standing while it is still non-zero enters
     * the crouch with blocking set.
     */
    private int afterblockCount = 0;
    private int skillstandCount = 0;
    /**
     * Static, so every Player instance shares one value.
     */
    static boolean blocking = false;
    /**
     * Grace ticks (6 after an attack) during which idle states keep comboStep, so the next fire
     * press continues the chain.
     */
    private int subStateAHit = 0;
    /**
     * False from the start of action 6 until action 11. While false, actions 9 and 10 ignore down
     * and diagonal-down dodges.
     */
    private boolean selfControl = true;

    /**
     * Reads one spawn record of 11 shorts starting at pos: type, action, packed flags, hp, one
     * skipped short, two params, then posX, posY, originX, originY in whole pixels.
     */
    public final void loadSpawnData(short[] spawnData, int pos, int playerSpawnIndex) {
        marker = new Marker();
        marker.visible = false;
        marker.ownerType = -1;

        playerIndex = playerSpawnIndex;

        type = spawnData[pos++];
        typeData = Stage.typeTable[type];
        action = spawnData[pos++];

        {
            // Bits 0 to 3 of one short become flags[0..3]. Bit 3 gates update() entirely.
            short packedFlags = spawnData[pos++];
            flags[0] = (packedFlags & 1) != 0;
            flags[1] = (packedFlags & 2) != 0;
            flags[2] = (packedFlags & 4) != 0;
            flags[3] = (packedFlags & 8) != 0;
        }

        // flags[0] means facing left, matching setFacing(true) on left presses, so the initial
        // direction is negative.
        direction = flags[0] ? -speed : speed;

        hp = spawnData[pos++];
        pos += 1;
        params[0] = spawnData[pos++];
        params[1] = spawnData[pos++];

        // Record positions are whole pixels; shifting by 8 converts to fixed point. For example,
        // 40 becomes 10240.
        posX = spawnData[pos++] << 8;
        posY = spawnData[pos++] << 8;
        originX = spawnData[pos++] << 8;
        originY = spawnData[pos] << 8;


        // Player slots 0 and 1 are set up by GameScreen; any other index just starts its spawn
        // action.
        if (playerIndex == 0) {
            GameScreen.setupPlayer(0);
        } else if (playerIndex == 1) {
            GameScreen.setupPlayer(1);
        } else {
            setAction(action, 1);
        }
        // Read after setup so it takes whatever bounds the setup left in place.
        anchorY = bounds[1];
        scriptIndex = -1;
    }

    @Override
    public final boolean update() {

        if (!flags[3])
            return false;

        if (spriteId == -1)
            return false;

        if (Stage.paused)
            return false;

        marker.ownerType = type;


        if (cooldown > 0)
            cooldown--;


        // Moves by the velocity from the previous tick before acceleration is applied. Collisions
        // found here may already zero velY.
        moveWithCollision(false);
        velX += accX;
        velY += accY;
        // Caps falling speed at 4096 / 256 = 16 px per tick. Upward speed is not capped.
        if (velY > 4096) // 16
            velY = 4096;

        // During scripted sequences, input is ignored and only the assigned script entry is
        // advanced. Entry field 3 is set to 2 when this object has finished its part.
        if (Stage.scriptMode) {

            if (scriptIndex < 0) {
                return true;
            }
            if (Stage.script[scriptIndex][0] == 6) {
                if (isAnimationOver()) {
                    Stage.script[scriptIndex][3] = 2;
                    scriptIndex = -1;
                }
            } else if (Stage.script[scriptIndex][0] == 7) {
                // Arrival test: posX must lie within |velX| of targetX (converted to fixed point),
                // so the object cannot step over the target in one tick. For example, targetX 100
                // with velX 512 accepts 25088..26112.
                if (posX >= (targetX << 8) - Math.abs(velX) && posX <= (targetX << 8) + Math.abs(velX)) {
                    setAction(0, 1);
                    Stage.script[scriptIndex][3] = 2;
                    scriptIndex = -1;
                }
            }
            return true;
        }


        switch (type) {
            case 0:
                // One-shot flag: it skips all player logic for a single tick, including the
                // companion sync below, and clears itself.
                if (GameObject.skipUpdate) {
                    GameObject.skipUpdate = false;
                    break;
                }

                GameEngine.instance.tick(7);


                // Once the countdown reaches 0, the recorded direction sequence is discarded on
                // the following tick.
                if (inputCount > 0) {
                    inputCount--;
                } else {
                    inputCombo = null;
                }

                // xử lý input combo (mã hướng theo bàn phím số: 2 xuống, 8 lên, 4 trái, 6 phải)
                if (GameScreen.isDownPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 2;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = null;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 2;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                if (GameScreen.isUpPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 8;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = null;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 8;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                if (GameScreen.isLeftPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 4;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = null;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 4;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                if (GameScreen.isRightPressed(true)) {
                    if (inputCombo == null) {
                        inputCombo = new int[1];
                        inputCombo[0] = 6;
                    } else {
                        int[] previous = inputCombo;
                        inputCombo = null;
                        inputCombo = new int[previous.length + 1];
                        for (int i = 0; i < previous.length; i++) {
                            inputCombo[i] = previous[i];
                        }
                        inputCombo[inputCombo.length - 1] = 6;
                    }
                    inputCount = MAX_INPUT_COUNT;
                }
                // bấm a
                if (GameScreen.isFirePressed(true)) {
                    // A fire press consumes the recorded direction sequence and clears the
                    // timeout.
                    if (inputCombo != null) {
                        int val = 0;
                        for (int j = 0; j < inputCombo.length; j++) {
                            int multiplier = 1;
                            for (int x = 0; x < inputCombo.length - j - 1; x++) {
                                multiplier *= 10;
                            }
                            val += multiplier * inputCombo[j];
                        }
                        inputCombo = null;
                        inputCount = 0;
                    }
                }
                switch (action) {
                    case 0:
                        // Stays standing: comboStep survives for subStateAHit ticks, then the
                        // chain resets.
                        if (subStateAHit > 0) {
                            subStateAHit--;
                        } else {
                            comboStep = 0;
                        }
                        // auto đứng
                        skillstandCount++;

                        if (afterblockCount > 0)
                            afterblockCount--;
                        // The random part is drawn anew on every tick, so the idle wait is not a
                        // fixed count. The idle animation (1 or 2) depends on the same item stat
                        // that picks the combo chain.
                        if (skillstandCount > (30 + GameEngine.instance.random(50))) {
                            // itemStats holds 9 values per item. Value 7 of the item in
                            // equipment[1] decides which combo chain and which skill are used.
                            if (PlayerData.itemStats[PlayerData.equipment[1] * 9 + 7] == 1) {
                                setAction(1, 1);
                            } else {
                                setAction(2, 1);
                            }
                            skillstandCount = 0;
                        }
                        if (GameScreen.isFirePressed(true)) {
                            if (PlayerData.itemStats[PlayerData.equipment[1] * 9 + 7] == 1) {
                                // The chain continues while comboStep + 1 < armedComboLength - 1.
                                // For example, with a length of 5, steps 0 to 2 continue and step
                                // 3 ends in action 48.
                                if (PlayerData.armedComboLength - 1 > (comboStep + 1)) {
                                    setAction(comboA[comboStep], 1);
                                } else {
                                    setAction(48, 1); // bực -> quyền
                                    comboStep = 0;
                                }
                            } else {
                                if (PlayerData.unarmedComboLength - 1 > (comboStep + 1)) {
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
                        if (GameScreen.isSkillPressed(true)) {
                            if (PlayerData.itemStats[PlayerData.equipment[1] * 9 + 7] == 1) {
                                // skill dao quạt
                                if (PlayerData.skillCharges > 0) {
                                    PlayerData.skillCharges--;
                                    setAction(58, 1);
                                }
                            } else {
                                if (PlayerData.skillCharges > 0) {
                                    PlayerData.skillCharges--;
                                    spawnObject(20, 0); // hấp phi đao
                                }
                            }
                        } else if (GameScreen.isSecondSkillPressed(true)) {
                            if (PlayerData.skillCharges > 0) {
                                PlayerData.skillCharges--;
                                spawnObject(21, 0); // giải phi đao
                            }
                        }

                        // block
                        if (GameScreen.isUpPressed(true)) {
                            // đỡ
                            comboStep = 0;
                            // Only on tile 4 or on a supporting object can the drop branch happen.
                            // It moves the player 16 px down and drops the sub-pixel fraction. For
                            // example, 18.5 px becomes 34 px.
                            if (canPerformAction()) {
                                if (GameEngine.instance.tick(7)) {
                                    posY = (((posY >> 8) + 16) << 8);
                                    setAction(9, 1);
                                    blocking = false;
                                } else {
                                    setAction(13, 1); // đỡ
                                    GameEngine.instance.tickCount = 0; // set lượt của đỡ về 0
                                }
                            } else {
                                setAction(13, 1); // đỡ
                                GameEngine.instance.tickCount = 0; // set lượt của đỡ về 0
                            }
                        }

                        // combo đẩy
                        else if (GameScreen.isLeftPressed(true)) {
                            comboStep = 0;
                            setFacing(true);
                            setAction(12, 1);
                            // Walking starts only on ground; otherwise action 10 replaces it in
                            // the same tick.
                            if (!isOnGround())
                                setAction(10, 1);
                        } else if (GameScreen.isRightPressed(true)) {
                            comboStep = 0;
                            setFacing(false);
                            setAction(12, 1);
                            if (!isOnGround())
                                setAction(10, 1);

                        } else {
                            // nhảy
                            if (snapToFloor(false)) {

                                GameScreen.showHint(1, -1);
                                if (GameScreen.isDownPressed(true)) {
                                    comboStep = 0;
                                    snapToFloor(true);
                                    setAction(14, 1);
                                    // These breaks leave only the action switch; the companion
                                    // sync below still runs.
                                    break;
                                }
                            } else if (GameScreen.isDownPressed(true)) {
                                comboStep = 0;
                                setAction(3, 1); // ngồi
                                // Crouching right after a walk stops (afterblockCount still
                                // counting) starts the blocking variant and consumes the window.
                                if (afterblockCount == 0) {
                                    blocking = false;
                                } else {
                                    blocking = true;
                                    afterblockCount = 0;
                                }
                                break;
                            }
                            // combo né
                            if (GameScreen.isDownLeftPressed(true)) {
                                comboStep = 0;
                                blocking = true;
                                setFacing(true);
                                setAction(3, 1); // ngồi
                            } else if (GameScreen.isDownRightPressed(true)) {
                                comboStep = 0;
                                blocking = true;
                                setFacing(false);
                                setAction(3, 1); // ngồi xuống
                            }
                        }
                        break;

                    case 1:
                    case 2:


                        if (subStateAHit > 0) {
                            subStateAHit--;
                        } else {
                            comboStep = 0;
                        }
                        // Any input handled below in the same tick can override this return to
                        // standing.
                        if (actionDone)
                            setAction(0, 1);
                        // nhảy
                        if (snapToFloor(false)) {
                            GameScreen.showHint(1, -1);
                            if (GameScreen.isDownPressed(true)) {
                                snapToFloor(true);
                                setAction(14, 1);
                                break;
                            }
                        } else if (GameScreen.isDownPressed(true)) {
                            setAction(3, 1); // ngồi
                            break;
                        }


                        if (GameScreen.isFirePressed(true)) {
                            if (PlayerData.itemStats[PlayerData.equipment[1] * 9 + 7] == 1) {
                                if (PlayerData.armedComboLength - 1 > (comboStep + 1)) {
                                    setAction(comboA[comboStep], 1);
                                } else {
                                    setAction(48, 1); // bực -> quyền
                                    comboStep = 0;
                                }
                            } else {
                                if (PlayerData.unarmedComboLength - 1 > (comboStep + 1)) {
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
                        if (GameScreen.isSkillPressed(true)) {
                            if (PlayerData.itemStats[PlayerData.equipment[1] * 9 + 7] == 1) {
                                // skill dao quạt
                                if (PlayerData.skillCharges > 0) {
                                    PlayerData.skillCharges--;
                                    setAction(58, 1);
                                }
                            } else {
                                if (PlayerData.skillCharges > 0) {
                                    PlayerData.skillCharges--;
                                    spawnObject(20, 0); // hấp phi đao
                                }
                            }
                        } else if (GameScreen.isSecondSkillPressed(true)) {
                            if (PlayerData.skillCharges > 0) {
                                PlayerData.skillCharges--;
                                spawnObject(21, 0); // giải phi đao
                            }
                        }

                        // block
                        if (GameScreen.isUpPressed(true)) {
                            // đỡ
                            comboStep = 0;
                            if (canPerformAction()) {
                                // Same block logic as standing, but tick is called with 5 instead
                                // of 7.
                                if (GameEngine.instance.tick(5)) {
                                    posY = (((posY >> 8) + 16) << 8);
                                    setAction(9, 1);
                                    blocking = false;
                                } else {
                                    setAction(13, 1); // đỡ
                                    GameEngine.instance.tickCount = 0; // set lượt của đỡ về 0
                                }
                            } else {
                                setAction(13, 1); // đỡ
                                GameEngine.instance.tickCount = 0; // set lượt của đỡ về 0
                            }
                        }

                        // combo đẩy
                        else if (GameScreen.isLeftPressed(true)) {
                            comboStep = 0;
                            setFacing(true);
                            setAction(12, 1);
                        } else if (GameScreen.isRightPressed(true)) {
                            comboStep = 0;
                            setFacing(false);
                            setAction(12, 1);

                            // combo né
                        } else if (GameScreen.isDownLeftPressed(true)) {
                            comboStep = 0;
                            blocking = true;
                            setFacing(true);
                            setAction(3, 1); // ngồi
                        } else if (GameScreen.isDownRightPressed(true)) {
                            comboStep = 0;
                            blocking = true;
                            setFacing(false);
                            setAction(3, 1); // ngồi
                        }
                        break;


                    case 3: // ngồi
                        // Crouch resolves to 4 or 5 depending on whether a direction or dodge set
                        // blocking.
                        if (actionDone && !blocking) {
                            setAction(4, 1);
                        } else if (actionDone && blocking) {
                            setAction(5, 1);
                        }

                        break;
                    case 4:
                    case 5:

                        // When the animation ends, the crouch variant picks which of actions 9/10
                        // follows.
                        if (actionDone) {
                            if (action == 4)
                            {
                                setAction(9, 1);
                            } else if (action == 5) {
                                setAction(10, 1);
                            }
                        }

                        if (GameScreen.isLeftPressed(true)) {
                            blocking = true;
                            if (action == 4) {
                                changeAction(5);
                            }
                            setFacing(true);
                        } else if (GameScreen.isRightPressed(true)) {
                            blocking = true;
                            if (action == 4) {
                                changeAction(5);
                            }
                            setFacing(false);
                        } else if (GameScreen.isDownLeftPressed(true)) {
                            blocking = true;
                            setFacing(true);
                            setAction(6, 1); // né
                        } else if (GameScreen.isDownRightPressed(true)) {
                            blocking = true;
                            setFacing(false);
                            setAction(6, 1); // né
                        } else if (GameScreen.isFirePressed(true)) {
                            blocking = true;
                            setAction(25, 0); // tấn công
                        }


                        if (snapToFloor(false)) {
                            GameScreen.showHint(1, -1);
                            if (GameScreen.isDownPressed(true)) {
                                snapToFloor(true);
                                setAction(14, 1);
                            }
                        } else if (GameScreen.isDownPressed(true)) {
                            setAction(6, 1); // né
                        }


                        break;

                    // Starting a dodge takes away self control until action 11 restores it.
                    case 6: // né
                        selfControl = false;
                        if (actionDone && !blocking) {
                            setAction(7, 1);
                        } else if (actionDone) {
                            setAction(8, 1);
                        }
                        break;

                    case 7:
                    case 8: // né
                        if (GameScreen.isLeftPressed(true)) {
                            setFacing(true);
                            blocking = true;
                            if (action == 7) {
                                changeAction(8);
                            }
                        } else if (GameScreen.isRightPressed(true)) {
                            setFacing(false);
                            blocking = true;
                            if (action == 7) {
                                changeAction(8);
                            }
                        } else if (GameScreen.isFirePressed(true)) {

                            blocking = true;
                            setAction(25, 0); // tấn công
                        }

                        if (snapToFloor(false)) {
                            GameScreen.showHint(1, -1);
                            if (GameScreen.isDownPressed(true)) {
                                snapToFloor(true);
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
                        if (GameScreen.isLeftPressed(true)) {
                            blocking = true;
                            int current = this.action;
                            changeAction(10);
                            setFacing(true);
                        }
                        if (GameScreen.isRightPressed(true)) {
                            blocking = true;
                            int current = this.action;
                            changeAction(10);
                            setFacing(false);
                        } else if (GameScreen.isFirePressed(true)) {
                            blocking = true;
                            setAction(25, 0); // tấn công
                        }
                        // né

                        if (GameScreen.isDownLeftPressed(true) && selfControl) {
                            blocking = true;
                            setFacing(true);
                            setAction(6, 1);
                        }
                        if (GameScreen.isDownRightPressed(true) && selfControl) {
                            blocking = true;
                            setFacing(false);
                            setAction(6, 1);
                        }

                        if (snapToFloor(false)) {
                            GameScreen.showHint(1, -1);
                            if (GameScreen.isDownPressed(true)) {
                                snapToFloor(true);
                                setAction(14, 1);
                            }
                        } else if (GameScreen.isDownPressed(true) && selfControl) {
                            setAction(6, 1); // né
                        }

                        // Landing leaves the air states: walk if a direction is still held,
                        // otherwise action 11.
                        if (isOnGround()) {
                            if (GameScreen.isLeftPressed(false)) {
                                comboStep = 0;
                                setFacing(true);
                                setAction(12, 1);
                            } else if (GameScreen.isRightPressed(false)) {
                                comboStep = 0;
                                setFacing(false);
                                setAction(12, 1);
                            } else
                                setAction(11, 1);
                        }
                        break;
                    case 11:
                        if (GameScreen.isLeftPressed(true)) {
                            setFacing(true);
                        }
                        if (GameScreen.isRightPressed(true)) {
                            setFacing(false);
                        }
                        selfControl = true;
                        if (actionDone)
                            setAction(0, 1);
                        break;


                    case 12:
                        // Walking off an edge switches to action 10 at once.
                        if (!isOnGround()) {
                            setAction(10, 1);
                            break;
                        }

                        if (snapToFloor(false)) {

                            GameScreen.showHint(1, -1);
                            if (GameScreen.isDownPressed(true)) {
                                snapToFloor(true);
                                setAction(14, 1);
                                break;
                            }
                        } else if (GameScreen.isDownPressed(true)) {
                            setAction(3, 1); // ngồi
                            blocking = true;
                            afterblockCount = 0;
                            break;
                        }

                        // thả phím hướng đang giữ -> về trạng thái đứng
                        if (!flags[0] && !GameScreen.isRightPressed(false)) {
                            setAction(0, 1);
                            afterblockCount = 3;
                        } else if (flags[0] && !GameScreen.isLeftPressed(false)) {
                            setAction(0, 1);
                            afterblockCount = 3;
                        }
                        break;

                    case 13: // đỡ
                        // Block lasts only while up is held.
                        if (!GameScreen.isUpPressed(false)) {
                            setAction(0, 1);
                        }


                        break;
                    case 14:

                        GameScreen.showHint(12, -1);
                        // combo đá
                        if (GameScreen.isDownPressed(true)) {
                            // Leaving the tile-7 column turns the kicks into other actions on the
                            // same tick.
                            setAction(15, 1); // đá lên
                            if (!snapToFloor(false))
                                setAction(17, 1);
                        }
                        if (GameScreen.isUpPressed(true)) {
                            setAction(16, 1); // đá xuống
                            if (!snapToFloor(false))
                                setAction(9, 1);
                        }

                        // né
                        if (GameScreen.isLeftPressed(true)) {
                            blocking = true;
                            setFacing(true);
                            setAction(10, 1);
                        }
                        if (GameScreen.isRightPressed(true)) {
                            blocking = true;
                            setFacing(false);
                            setAction(10, 1);
                        }
                        if (GameScreen.isDownLeftPressed(true)) {
                            blocking = true;
                            setFacing(true);
                            setAction(6, 1);
                        }
                        if (GameScreen.isDownRightPressed(true)) {
                            blocking = true;
                            setFacing(false);
                            setAction(6, 1);
                        }

                        break;

                    case 15: // đá lên
                        if (!GameScreen.isDownPressed(false)) {
                            setAction(14, 1);
                        }
                        if (!snapToFloor(false))
                            setAction(17, 1);
                        break;
                    case 16: // đá xuống
                        if (!GameScreen.isUpPressed(false)) {
                            setAction(14, 1);
                        }
                        if (!snapToFloor(false))
                            setAction(9, 1);
                        break;

                    case 17:
                        if (actionDone)
                            setAction(7, 1);
                        break;


                    case 18: // đá xoay tròn

                        if (actionDone) {
                            if (isOnGround())
                                setAction(0, 1);
                            else
                                setAction(9, 1);
                        }
                        break;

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


                        // The end of the animation and landing are both checked. Landing comes
                        // last, so on the ground it ends in action 11.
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

                        // On the last frame, a queued press advances the chain or, past its end,
                        // ends in action 34. With no press queued, the chain returns to standing
                        // with a 6-tick grace to continue.
                        if (actionDone) {
                            if (((PlayerData.unarmedComboLength - 1) > (comboStep + 1)) && comboQueued) {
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

                            subStateAHit = 6;
                        }


                        // Checked after actionDone, so a press on the final tick queues for the
                        // next step, not the one just chained.
                        if (GameScreen.isFirePressed(true)) {
                            comboQueued = true;
                        }

                        break;

                    case 34: // sút
                        if (actionDone) {
                            setAction(50, 1);
                            effects.play(3, 8);
                        }
                        break;


                    case 35: // đòn đứng 1
                    case 36: // đòn đứng 2
                    case 37: // đòn đứng 3
                    case 38: // đòn đứng 3
                    case 39: // đòn đứng 4
                    case 40: // đòn đứng 4
                    case 41: // đòn đứng 5

                        if (actionDone) {
                            if (((PlayerData.armedComboLength - 1) > (comboStep + 1)) && comboQueued) {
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

                        if (GameScreen.isFirePressed(true)) {
                            comboQueued = true;
                        }
                        // Set every tick of these actions, not only at the end, unlike the comboB
                        // branch.
                        subStateAHit = 6;
                        break;
                    case 42:
                        if (isOnGround()) {
                            setAction(49, 1);
                            effects.play(3, 12);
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

                        // Counted once per tick spent in action 57, not once per use. The title
                        // fires only on the tick the count equals 30.
                        PlayerData.essenceCount++;
                        if (PlayerData.essenceCount == 30) {
                            PlayerData.titles[11] = true;
                            GameScreen.showMessage("Danh xưng đạt được: tài tử", (byte) 1);
                            GameScreen.titleEarned = true;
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
                Stage.objects[1].flags[0] = flags[0];
                Stage.objects[1].flags[1] = flags[1];
                Stage.objects[1].posX = posX;
                Stage.objects[1].posY = posY;
                if (action != Stage.objects[1].action)
                    Stage.objects[1].setAction(action, 1);


                Stage.objects[2].flags[0] = flags[0];
                Stage.objects[2].flags[1] = flags[1];
                Stage.objects[2].posX = posX;
                Stage.objects[2].posY = posY;
                if (action != Stage.objects[2].action)
                    Stage.objects[2].setAction(action, 1);

                break;

            case 20:
                switch (action) {

                    case 0: // hấp phi đao
                        if (isAnimationOver()) {
                            setAction(1, 1);
                        }
                        break;
                    case 1: // hấp phi đao
                        if (isAnimationOver()) {
                            setAction(2, 1);
                            effects.play(3, 8);
                        }
                        break;


                    case 2: // hấp phi đao
                        if (isAnimationOver())
                            setAction(3, 1);

                        effects.play(1, 1);
                        break;
                    case 3:
                        effects.play(1, 1);
                        if (isAnimationOver())
                            setAction(4, 1);

                        break;

                    case 4:
                        if (isAnimationOver())
                            setAction(5, 1);

                        break;

                    case 5:

                        spawnObject(0, 0);
                        PlayerData.absorbKnifeCount++;
                        // Equality checks, so each title message is shown once as the count passes
                        // 2 and 5.
                        if (PlayerData.absorbKnifeCount == 2) {
                            PlayerData.titles[1] = true;
                            GameScreen.showMessage("Danh xưng đạt được: thư sinh ", (byte) 1);
                            GameScreen.titleEarned = true;
                        } else if (PlayerData.absorbKnifeCount == 5) {

                            PlayerData.titles[2] = true;
                            GameScreen.showMessage("Danh xưng đạt được: tài tử", (byte) 1);
                            GameScreen.titleEarned = true;

                        }

                        break;
                }
                break;

            case 21:
                switch (action) {
                    case 0: // phát phi đao
                        if (isAnimationOver()) {
                            spawnObject(0, 0);
                            PlayerData.releaseKnifeCount++;
                            if (PlayerData.releaseKnifeCount == 3) {
                                PlayerData.titles[3] = true;
                                GameScreen.showMessage("Danh xưng đạt được: thiết đồng nha", (byte) 1);
                                GameScreen.titleEarned = true;
                            }
                        }

                        break;
                }
                break;
        }


        return true;

    }

    /**
     * Returns false without touching anything when not moving and bCheckDepth is false. Otherwise
     * it always returns true.
     */
    public final boolean moveWithCollision(boolean bCheckDepth) {
        if (bCheckDepth || velX != 0 || velY != 0) {
            // chia chuyển động thành các bước nhỏ hơn một ô để không xuyên qua tường
            int steps = Math.max(Math.abs(velX / GameEngine.map.tileWidth) >> 8, Math.abs(velY / GameEngine.map.tileHeight) >> 8) + 1;
            int stepX = (velX / steps);
            int stepY = velY / steps;
            // -1 means no tile was met on that side during this move. The checks after the loop
            // rely on this.
            leftTile = rightTile = topTile = bottomTile = -1;

            for (int j = 0; j < steps; j++) {

                // X is moved and resolved before Y, so a diagonal move into a corner is settled
                // horizontally first.
                posX += stepX;

                if (velX != 0) {
                    boolean hitX = false;
                    if (velX > 0) {
                        hitX = checkHorizontal(1, false);
                    } else {
                        hitX = checkHorizontal(-1, false);
                    }

                    // Once blocked, the remaining sub-steps add no more X. velX itself is kept.
                    if (hitX || pushOutOfEntity(velX, 0))
                        stepX = 0;
                }

                posY += stepY;

                if (velY != 0) {
                    boolean hitY = false;
                    if (velY > 0) {
                        hitY = checkVertical(1, false);
                    } else {
                        hitY = checkVertical(-1, false);
                    }

                    // Standing on a supporting object also stops vertical motion;
                    // checkStandingOnEntity may have snapped posY.
                    if (hitY || pushOutOfEntity(0, velY) || checkStandingOnEntity())
                        stepY = 0;
                }
            }


            // Vertical motion that ended in contact clears velY. accY is cleared only when the
            // contact came from falling.
            if (stepY == 0) {
                if (velY > 0) {
                    accY = 0;
                }

                velY = 0;
            }

            // Sides not touched during the move are probed again with the second argument true,
            // but only sides the velocity does not point away from.
            if (leftTile == -1 && velX <= 0) {
                checkHorizontal(-1, true);
            }
            if (rightTile == -1 && velX >= 0) {
                checkHorizontal(1, true);
            }
            if (topTile == -1 && velY <= 0) {
                checkVertical(-1, true);
            }
            if (bottomTile == -1 && velY >= 0) {
                checkVertical(1, true);
            }
            return true;
        }

        return false;
    }

    private boolean isOnGround() {
        // Ground means a bottom tile id in 3..6, or a supporting object under the player.
        if (bottomTile >= 3 && bottomTile <= 6 || checkStandingOnEntity()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only type 0 can stand on objects, and only when not moving up. It picks the highest-index
     * type 13 object in action 16, 11, 18 or 13 that reports supporting, and aligns posY to it.
     */
    private boolean checkStandingOnEntity() {
        if (velY >= 0) {
            if (type == 0) {
                for (int i = Stage.objectCount - 1; i >= 0; i--) {
                    GameObject t = Stage.objects[i];
                    if (t != null && t.flags[3])
                        if (t.type == 13) {
                            if (t.action == 16 || t.action == 11 || t.action == 18 || t.action == 13) {
                                t.updateSupport();
                                if (t.supporting) {
                                    posY = (t.posY + (t.bounds[1] << 8));
                                    return true;
                                }
                            }
                        }
                }

                return false;
            } else
                return false;
        }
        return false;
    }

    /**
     * Stricter than isOnGround: tile 4 only, or standing on an object.
     */
    private boolean canPerformAction() {
        if (bottomTile == 4 || checkStandingOnEntity())
            return true;
        else
            return false;
    }

    /**
     * Returns true only when every tile from the row of bounds[1] to the row of bounds[3] in the
     * player's column is 7. With snap, posX is centred on that column. For example, with tileWidth
     * 16, column 5 gives 88 px, which is 22528.
     */
    private boolean snapToFloor(boolean snap) {
        int column = (posX >> 8) / GameEngine.map.tileWidth;
        int rowTop = ((posY >> 8) + bounds[1]) / GameEngine.map.tileWidth;
        int rowBottom = ((posY >> 8) + bounds[3]) / GameEngine.map.tileWidth;

        byte tile;
        // The two bounds may be in either order, so the scan covers rows from the smaller to the
        // larger.
        if (rowTop < rowBottom) {
            for (int j = rowTop; j <= rowBottom; j++) {
                if ((tile = GameEngine.map.getTile(column, j)) != 7)
                    return false;
            }
        } else {
            for (int j = rowBottom; j <= rowTop; j++) {
                if ((tile = GameEngine.map.getTile(column, j)) != 7)
                    return false;
            }
        }
        if (snap) {
            boolean facingLeft = flags[0];
            posX = ((column * GameEngine.map.tileWidth + (GameEngine.map.tileWidth / 2)) << 8);
        }
        return true;
    }


    /**
     * Slots 0 to 4 are never checked, so the player and the objects synced to it never push each
     * other.
     */
    private boolean pushOutOfEntity(int x, int y) {
        for (int i = Stage.objectCount - 1; i >= 5; i--) {
            GameObject other = Stage.objects[i];
            if (other != null && other.flags[3] && other.solid) {
                if (intersects(other)) {
                    // x is checked first. A caller passes one non-zero axis, and the player is
                    // placed one pixel outside the other object's hit box on the side it moved
                    // into.
                    if (x != 0) {
                        if (x > 0) {
                            posX = (other.posX + ((other.getHitBox()[0]) - bounds[2] - 1 << 8));
                            return true;
                        } else {
                            posX = (other.posX + ((other.getHitBox()[2]) - bounds[0] + 1 << 8));
                            return true;
                        }
                    } else if (y != 0) {
                        if (y > 0) {
                            posY = (other.posY + ((other.getHitBox()[1]) - bounds[3] - 1 << 8));
                            return true;
                        } else {
                            posY = (other.posY + ((other.getHitBox()[3]) - bounds[1] + 1 << 8));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
