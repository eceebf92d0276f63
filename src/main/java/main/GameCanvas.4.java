package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.Background;
import engine.Dialog;
import engine.FrameDrawer;
import engine.GameListener;
import engine.MapRenderer;
import engine.MenuState;
import engine.ResourceLoader;

public final class GameCanvas extends GameBase implements GameListener {
    public MenuState menu = new MenuState();

    public static Camera resourceLoader = new Camera();

    private Image border;

    private static Image headImage;

    private static Image[] flashFrames = new Image[2];

    private static Image alertImage;

    private static Image[] images = new Image[22];

    private static Image boxImage;

    private static Image introImage2;

    private static Image dialogImage;

    private static Image coinImage2;

    public static boolean blocked = false;

    private static int dataSubState;

    private static int frameTimer;

    private static int[] activeOrder;

    private static int selectedIndex;

    private static int itemCount;

    private static byte menuMode;

    private static boolean busy = false;

    private static boolean inputLocked = false;

    private static Image frameImage2;

    static boolean deathPending = false;

    private Image[] cgImages;

    static int cgReady = 0;

    static int cgPhase = 0;

    static byte dialogState = 0;

    static byte dialogIndex = 0;

    static boolean fullScreen = false;

    static int fillR = 0;

    static int fillG = 0;

    static int fillB = 0;

    static int regionId;

    static byte messageMode = 0;

    static boolean dialogOpen = false;

    private static String[] inputBuffer = { null, null, null, null, null, null, null, null, null, null };

    static byte menuState = 0;

    static int attackMode = 0;

    private int subIndex;

    private String[] menuLabels;

    private int cursorIndex;

    private int bonusLevel;

    private static int saveSlot;

    private boolean[] flags2;

    private int optionsState;

    private static String[] menuLabels2;

    private static boolean levelLoaded;

    private boolean helpShown;

    private static boolean chainingMode;

    private int chainIndex;

    private static int[][][] eventTable;

    static boolean bossAlive;

    private byte bossKind;

    private int[] bossPath;

    private int[][][] bossZones;

    private int gameMode;

    // Floating pickup texts, floatStride ints each
    private static int[] floatTexts;

    private static int floatStride;

    // Dropped items on the map, eventSize ints each
    private static int[] droppedItems;

    private static int eventSize;

    private Image cursorImage2;

    public static boolean flashActive;

    private byte flashFrame;

    private Image hudImage;

    public static boolean transitionActive;

    private static boolean headLoading;

    static int frameDelay;

    private int bannerTimer;

    private int animFrame;

    private static int[] cooldowns;

    private static int cooldownIndex;

    private static int cursor2;

    private String[] commandLabels;

    private int giftX;

    private int giftY;

    private int giftW;

    private int giftH;

    private static String[] menuOptions;

    static int questId;

    private static boolean headShown;

    private static boolean bannerLeft;

    /**
     * Per-frame update and rendering, dispatched on the current game state.
     */
    public final void renderFrame(Graphics g) {
        // Keys down this frame but not last frame, e.g. lastKeys 0b0101 and heldKeys 0b0110 give
        // pressedKeys 0b0010. lastKeys must be stored after this, or a held key would count as a
        // new press every frame.
        pressedKeys = ~lastKeys & heldKeys;
        lastKeys = heldKeys;
        graphics = g;
        Background.fillRect(g, 0, 0, 320, 240);
        System.out.println("gate = " + gate);
        try {
            // When the shop takes the frame, nothing else runs. The same pointer cleanup as at the
            // end of the frame is done before returning.
            if (Shop.update()) {
                // After a pointer release, all held keys are dropped, so a key set from a touch
                // does not stay down.
                if (pointerReleased != 0)
                    heldKeys = 0;
                pointerReleased = 0;
                // graphics is only valid during this call.
                graphics = null;
                return;
            }
            dispatch: switch (state) {
            // Splash images
            case 1:
                stateTimer++;

                // stateTimer is bumped first, so the first splash shows for frames 1..19 and the
                // second for 20..39. Both images are released before the music prompt.
                if (stateTimer < 20) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 320, 240);
                    if (boxImage != null)
                        graphics.drawImage(boxImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                } else if (stateTimer < 40) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 320, 240);
                    if (introImage2 != null)
                        graphics.drawImage(introImage2, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    state = 8;
                    cgReady = 5;
                    cgPhase = 0;
                    stateTimer = 0;
                    dataSubState = 0;
                    boxImage = null;
                    introImage2 = null;
                }
                break;

            case 2:
                runLoadStep();
                break;

            case 3:
                switch (cgReady) {
                case 0:
                    loadCgImages();
                    break;
                case 1:
                    drawCgTransition();
                    break;
                case 2:
                    cgImages = null;
                    break;
                default:
                    break;
                }
                break;

            // World map initialisation and intro
            case 4:
                switch (cgReady) {
                case 0:
                    for (int i = 0; i < images.length; i++) {
                        images[i] = null;
                    }
                    menu.close();
                    dialogState = 0;
                    dialogIndex = 0;
                    fullScreen = false;
                    fillR = 0;
                    fillG = 0;
                    fillB = 0;
                    sceneCounter = 0;
                    blocked = false;
                    pendingText = null;
                    pendingIndex = 0;
                    menuOpen = false;
                    optionIndex = 0;
                    questId = -1;
                    helpShown = true;
                    levelLoaded = false;
                    MapRenderer.visible = false;
                    hudVisible = true;
                    GameData.loaded = false;
                    frameDelay = 30;
                    frameTimer = 0;
                    setScoreDigits(-1, -1);
                    Dialog.setActive(false);
                    Camera.queueShake(0, 0);
                    // A nonzero stateTimer is kept. Zero is raised to 1.
                    if (stateTimer == 0)
                        stateTimer = 1;
                    unloadImages(true);
                    SceneRouter.setMusic(620);
                    SceneRouter.setSound(0);
                    loadGateImages();
                    MapRenderer.loadTiles("/level2_tile.png", "/level2_0_tile.png", "/level2_0_tile_Back.png");
                    Camera.updateAll();
                    cameraX = 220;
                    cameraY = 0;
                    startQuest(0, 0);
                    // The opening script runs from the current text lines before they are replaced
                    // by the dialogue file.
                    SceneRouter.runScript(GameData.textLines[0]);
                    GameData.textLines = ResourceLoader.readBinary("/dalog.bin");
                    Camera.changeFocus(8);
                    // The camera starts at 220, the left edge of the 220..460 bounds.
                    Camera.setBounds(220, 460);
                    if (soundOn)
                        menu.open("menu", true, 1);
                    // Moving to step 1 makes this reset and load run once.
                    cgReady++;
                    break;
                case 1:
                    if (dialogRequested) {
                        MapRenderer.render(cameraX, cameraY, graphics);
                        Camera.drawAll();
                        updateDialog();
                    }

                    else {
                        resourceLoader.update(true);
                        MapRenderer.render(cameraX, cameraY, graphics);
                        Camera.drawAll();
                        if (fullScreen) {
                            graphics.setClip(0, 0, 320, 240);
                            graphics.setColor(fillR, fillG, fillB);
                            graphics.fillRect(0, 0, 320, 240);
                        }
                    }
                    break;
                case 2:
                    gate = 1;
                    stateTimer = 0;
                    MapRenderer.visible = true;
                    unloadImages(true);
                    SceneRouter.runScript(GameData.storyIntro[0]);
                    SceneRouter.spawnEffect(1, 120, 208, 1);
                    break;
                default:
                    break;
                }
                break;

            // Main menu
            case 5: {
                Background.fillColor(graphics, 0xFF0000);
                Background.fillRect(graphics, 0, 0, 320, 240);

                graphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(30, 105, 99, 164);
                // The clip is one 99-pixel frame of a two-frame strip. giftX 0..5 shows frame 0
                // and 6..11 frame 1, so giftX wraps at 12.
                graphics.drawImage(images[20], 30 - giftX / 6 % 2 * 99, 105, 0);
                graphics.setClip(0, 0, 320, 240);

                graphics.drawImage(images[18], 150, -images[18].getHeight() + giftY, 0);

                // The shift binds after the subtraction, so x = (320 - width) / 2.
                graphics.drawImage(frameImage2, 320 - frameImage2.getWidth() >> 1, 75, Graphics.TOP | Graphics.LEFT);

                giftX++;
                giftX %= 12;

                commandLabels[menuIndex - 1].length();
                commandLabels[menuIndex - 1].length();
                commandLabels[menuIndex - 1].length();

                for (int i = 0; i < commandLabels.length; i++) {
                    if (i == menuIndex - 1) {
                        Dialog.drawText(graphics, commandLabels[i], -1, 90 + i * (GameListener.lineHeight + 5), 0xFF0000, 0, 20);
                    } else {
                        Dialog.drawText(graphics, commandLabels[i], -1, 90 + i * (GameListener.lineHeight + 5), 0xFFFFFF, 0, 20);
                    }
                }

                graphics.setColor(0xFFFFFF);
                // The screen flashes white on giftW 2, 3, 6, 7, 10 and 11.
                if (giftW / 2 % 2 == 1) {
                    graphics.setClip(0, 0, 320, 240);
                    graphics.fillRect(0, 0, 320, 240);
                }

                // Slide the title bar in, flash, then wait before taking input
                if (-images[18].getHeight() + giftY < 25) {
                    giftY += 20;
                    break;
                }
                if (giftW < 12 && -images[18].getHeight() + giftY >= 25) {
                    giftW++;
                    break;
                }
                if (giftH < 7) {
                    giftH++;
                    break;
                }
                if (hasKeyBits(49184)) {
                    switch (menuIndex) {
                    case 1:
                        for (int i = 0; i < flags2.length; i++) {
                            flags2[i] = hasSave(i);
                        }
                        state = 18;
                        break;
                    case 2:
                    case 3:
                    case 4: {
                        // Entries 2..4 become menuMode 2..4: sound, help and about in state 11.
                        int sel = menuIndex + 1;
                        stateTimer = 0;
                        menuMode = (byte) (sel - 1);
                        state = 11;
                        break;
                    }
                    case 5:
                        Dialog.setActive(false);
                        state = 200;
                        break;
                    case 6:
                        state = 0;
                        break;
                    default:
                        break;
                    }
                    stateTimer = 0;
                    dataSubState = 0;
                }
                if (hasKeyBits(5140)) {
                    // menuIndex is 1-based and wraps between 1 and commandLabels.length.
                    if (--menuIndex < 1)
                        menuIndex = commandLabels.length;
                    break;
                }
                if (hasKeyBits(10560) && ++menuIndex > commandLabels.length)
                    menuIndex = 1;
                break;
            }

            case 6:
                runLoadingScreen();
                break;

            // Gameplay main loop
            case 7:
                // Gameplay sub-modes are checked in priority order and only one runs per frame.
                // Fade, then init, then the intro countdown, messages, dialog, shop choice, save
                // prompt, death dialog, and last the regular frame.
                if (transitionActive) {
                    if (Background.drawFade(graphics, true, 2, 1)) {
                        transitionActive = false;
                        SceneRouter.clearScene();
                    }
                } else if (initRequested) {
                    initGame();
                } else if (frameDelay < 30) {
                    setMode(3);
                    hudVisible = false;
                    resourceLoader.update(true);
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawSpriteFrames();
                    drawClouds();
                    if (hudImage != null)
                        graphics.drawImage(hudImage, 90, 208, 36);
                    Camera.drawAll();
                    drawMenu();
                    Background.drawImageAt(graphics, null, 61, 68);
                    if (++frameDelay == 30 && introStep == 1)
                        introStep = 2;
                } else if (messageMode != 0) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawSpriteFrames();
                    drawClouds();
                    Camera.drawAll();
                    if (hudImage != null)
                        graphics.drawImage(hudImage, 90, 208, 36);
                    drawMenu();
                    // Show the first queued message; clear the mode once none is left
                    if (dialogOpen) {
                        for (int i = 0; i < inputBuffer.length; i++) {
                            if (inputBuffer[i] != null) {
                                if (messageMode == 1) {
                                    drawMessageBoxCentered(i, 320, 30, 105);
                                } else if (messageMode == 2) {
                                    drawMessageBoxCentered(i, 320, 50, 105);
                                }
                                // The labelled break leaves the whole state switch, but the
                                // pointer cleanup after the switch still runs. Only the first
                                // non-null buffer entry is shown per frame.
                                break dispatch;
                            }
                        }
                        // Reached only when every buffer entry is null, which ends message mode.
                        messageMode = 0;
                    } else {
                        for (int i = 0; i < inputBuffer.length; i++) {
                            if (inputBuffer[i] != null) {
                                if (messageMode == 1) {
                                    drawMessageBox(i, 320, 30, 105);
                                } else if (messageMode == 2) {
                                    drawMessageBox(i, 320, 50, 105);
                                }
                                break dispatch;
                            }
                        }
                        messageMode = 0;
                    }
                }
                else if (dialogRequested) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawSpriteFrames();
                    drawClouds();
                    Camera.drawAll();
                    if (hudImage != null)
                        graphics.drawImage(hudImage, 90, 208, 36);
                    drawMenu();
                    updateDialog();
                }
                // Shop selection
                else if (headLoading) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawSpriteFrames();
                    drawClouds();
                    Camera.drawAll();
                    drawMenu();
                    String[] shopOptions = new String[] { "Mua trang thi\u1ebft b\u1ecb", "B\u00e1n trang thi\u1ebft b\u1ecb",
                            "Mua \u0111\u1ea1o c\u1ee5", "B\u00e1n \u0111\u1ea1o c\u1ee5" };
                    if (headImage != null && headShown) {
                        if (bannerLeft) {
                            Background.drawImageAt(graphics, headImage, 0, 181 - headImage.getHeight());
                        } else {
                            Background.drawImageAt(graphics, headImage, 320 - headImage.getWidth(), 181 - headImage.getHeight());
                        }
                    }
                    Background.drawImageAt(graphics, dialogImage, 0, 180);
                    graphics.drawString((attackMode == 0 || attackMode == 1) ? "Mua trang thi\u1ebft b\u1ecb" : "Mua \u0111\u1ea1o c\u1ee5", 160, 180 + 5, 17);
                    graphics.drawString((attackMode == 0 || attackMode == 1) ? "B\u00e1n trang thi\u1ebft b\u1ecb" : "B\u00e1n \u0111\u1ea1o c\u1ee5", 160, 200 + 10, 17);
                    Dialog.drawHighlight(graphics, shopOptions[attackMode], 160, (attackMode == 0 || attackMode == 2) ? 180 + 5 : 200 + 10, 16711680, 16777215, 17);
                    // Shop choices form two pairs. Modes 0 and 2 are the top row, 1 and 3 the
                    // bottom row. The 1028 mask moves from bottom to top and the 2304 mask from
                    // top to bottom, within the same pair.
                    if (hasKeyBits(1028)) {
                        if (attackMode == 1) {
                            attackMode = 0;
                        } else if (attackMode == 3) {
                            attackMode = 2;
                        }
                    } else if (hasKeyBits(2304)) {
                        if (attackMode == 0) {
                            attackMode = 1;
                        } else if (attackMode == 2) {
                            attackMode = 3;
                        }
                    } else if (hasKeyBits(49184)) {
                        // Confirming goes through state 19, which loads the common images once and
                        // then moves on to state 20.
                        state = 19;
                        headImage = null;
                        headLoading = false;
                    } else if (hasKeyBits(65536)) {
                        headShown = false;
                        attackMode = 0;
                        headImage = null;
                        headLoading = false;
                    }
                }
                // Save prompt
                else if (inputLocked) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    Camera.drawAll();
                    drawMenu();
                    int answer = showChoiceDialog("C\u00f3 l\u01b0u d\u1eef li\u1ec7u tr\u00f2 ch\u01a1i kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng");
                    // showChoiceDialog returns 1 or 2 once a choice is made. Any other value keeps
                    // the prompt open on later frames.
                    if (answer == 1) {
                        if (gate != 101) {
                            // Outside gate 101, saving needs non-negative money.
                            if (GameData.money >= 0) {
                                GameData.money = GameData.money;
                                saveGame(saveSlot);
                                showMessage("L\u01b0u th\u00e0nh c\u00f4ng.", (byte) 1);
                            } else {
                                showMessage("Ti\u1ec1n n\u1ea1p kh\u00f4ng \u0111\u1ee7, kh\u00f4ng l\u01b0u \u0111\u01b0\u1ee3c.", (byte) 1);
                            }
                        } else {
                            saveGame(saveSlot);
                            showMessage("L\u01b0u th\u00e0nh c\u00f4ng.", (byte) 1);
                            // At gate 101, status 15 moving from 2 to 3 also restarts the 30-frame
                            // intro countdown.
                            if (GameData.getStatus(15) == 2) {
                                GameData.setStatus(15, 3);
                                frameDelay = 0;
                            }
                        }
                        inputLocked = false;
                    } else if (answer == 2) {
                        inputLocked = false;
                    }
                }
                // Death dialog
                else if (deathPending) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawSpriteFrames();
                    drawClouds();
                    Camera.drawAll();
                    drawMenu();
                    drawTiledPanel(images[16], 0, 90, 60);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    graphics.drawString("B\u1ea1n \u0111\u00e3 ch\u1ebft, c\u00f3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i?", 160, 90 + 6, 17);
                    graphics.setColor(menuState == 1 ? 0xFF0000 : 0x000000);
                    graphics.drawString("C\u00f3", 120, 115 + 6, 17);
                    graphics.setColor(menuState == 2 ? 0xFF0000 : 0x000000);
                    graphics.drawString("Kh\u00f4ng", 200, 115 + 6, 17);
                    if (hasKeyBits(4112)) {
                        menuState = 1;
                    } else if (hasKeyBits(8256)) {
                        menuState = 2;
                    } else if (hasKeyBits(16416)) {
                        // With nothing selected (menuState 0), confirming takes the reset branch.
                        if (menuState == 1) {
                            // Reload the saved game
                            GameData.itemNames = null;
                            GameData.notes = null;
                            GameData.itemData = null;
                            GameData.textLines = null;
                            GameData.pairData = null;
                            GameData.slotStats = null;
                            GameData.dialogues = null;
                            unloadImages(true);
                            resetState(false);
                            loadGame(saveSlot);
                            Dialog.setActive(false);
                            state = 2;
                            deathPending = false;
                        } else {
                            reset();
                            deathPending = false;
                        }
                    }
                }
                // Regular gameplay frame
                else {
                    SceneRouter.clearScene();
                    // Boss zones touched by the hero
                    if (!chainingMode) {
                        // gate packs a group and a 1-based entry, so gate 101 reads
                        // bossZones[1][0] and gate 610 reads [6][9]. gate % 100 must be at least
                        // 1. Each zone takes 6 ints: x, y, effect id (0 means open the map
                        // screen), direction flag, spawn x, spawn y.
                        for (int temp = 0; temp < bossZones[gate / 100][gate % 100 - 1].length / 6; temp++) {
                            // The hero box starts at the sprite position plus bounds[0] and
                            // bounds[1], is 3 + |bounds[0] - bounds[2]| wide and 80 tall. The zone
                            // is a 1-wide strip covering the 50 pixels above its y.
                            if (rectsIntersect((sprites[0].posX >> 8) + sprites[0].bounds[0], (sprites[0].posY >> 8) + sprites[0].bounds[1],
                                    3 + Math.abs(sprites[0].bounds[0] - sprites[0].bounds[2]), 80, bossZones[gate / 100][gate % 100 - 1][0 + temp * 6],
                                    bossZones[gate / 100][gate % 100 - 1][1 + temp * 6] - 50, 1, 50, 0)) {
                                // Only hero kinds 12, 1 and 2 trigger a zone.
                                if (bossZones[gate / 100][gate % 100 - 1][2 + temp * 6] != 0 && (sprites[0].kind == 12 || sprites[0].kind == 1 || sprites[0].kind == 2)) {
                                    if (gameMode == 3) {
                                        // In game mode 3, effect 103 becomes 109. Direction 0
                                        // spawns 30 pixels right of the spawn x, any other value
                                        // 30 pixels left. The direction is also passed on.
                                        SceneRouter.spawnEffect(
                                                bossZones[gate / 100][gate % 100 - 1][2 + temp * 6] == 103 ? 109
                                                        : bossZones[gate / 100][gate % 100 - 1][2 + temp * 6],
                                                bossZones[gate / 100][gate % 100 - 1][3 + temp * 6] == 0
                                                        ? bossZones[gate / 100][gate % 100 - 1][4 + temp * 6] + 30
                                                        : bossZones[gate / 100][gate % 100 - 1][4 + temp * 6] - 30,
                                                bossZones[gate / 100][gate % 100 - 1][5 + temp * 6], bossZones[gate / 100][gate % 100 - 1][3 + temp * 6]);
                                    } else {
                                        SceneRouter.spawnEffect(bossZones[gate / 100][gate % 100 - 1][2 + temp * 6],
                                                bossZones[gate / 100][gate % 100 - 1][3 + temp * 6] == 0
                                                        ? bossZones[gate / 100][gate % 100 - 1][4 + temp * 6] + 30
                                                        : bossZones[gate / 100][gate % 100 - 1][4 + temp * 6] - 30,
                                                bossZones[gate / 100][gate % 100 - 1][5 + temp * 6], bossZones[gate / 100][gate % 100 - 1][3 + temp * 6]);
                                    }
                                } else if (sprites[0].kind == 12 || sprites[0].kind == 1 || sprites[0].kind == 2) {
                                    loadMapScreen();
                                }
                            }
                        }
                    }
                    // Locked-camera event: end it once no participant is active any more
                    if (chainingMode) {
                        // The event stays active while any sprite listed in bossPath still has
                        // flags[3]. When it ends, the camera bounds and bossPath are cleared.
                        boolean keepActive = false;
                        if (bossPath != null) {
                            for (int j = 0; j < bossPath.length; j++) {
                                if (sprites[bossPath[j]].flags[3]) {
                                    keepActive = true;
                                    break;
                                }
                                keepActive = false;
                            }
                        }
                        // Only the highest-index active sprite from index 5 upward is checked
                        // against the event's camera range; the scan stops at the first active
                        // one.
                        for (int t = spriteCount - 1; t >= 5; t--) {
                            if (sprites[t] != null && sprites[t].flags[3]) {
                                if (sprites[t].posX >> 8 < eventTable[gate / 100][gate % 100 - 1][chainIndex * 7 + 1]
                                        && sprites[t].posX >> 8 > eventTable[gate / 100][gate % 100 - 1][chainIndex * 7 + 2]) {
                                    keepActive = false;
                                }
                                break;
                            }
                        }
                        if (!keepActive) {
                            Camera.resetCamera();
                            bossPath = null;
                            chainingMode = false;
                        }
                    } else {
                        // Start an event when the hero enters its trigger area
                        if (eventTable[gate / 100][gate % 100 - 1] != null) {
                            // Event records take 7 ints: used flag, camera left, camera right,
                            // then the trigger rectangle x, y, w, h. Only records with flag 0 are
                            // tested, against a 1x1 box at the hero position.
                            for (int temp = 0; temp < eventTable[gate / 100][gate % 100 - 1].length / 7; temp++) {
                                if (eventTable[gate / 100][gate % 100 - 1][temp * 7] == 0 && rectsIntersect(sprites[0].posX >> 8, sprites[0].posY >> 8, 1, 1,
                                        eventTable[gate / 100][gate % 100 - 1][temp * 7 + 3], eventTable[gate / 100][gate % 100 - 1][temp * 7 + 4],
                                        eventTable[gate / 100][gate % 100 - 1][temp * 7 + 5], eventTable[gate / 100][gate % 100 - 1][temp * 7 + 6], 0)) {
                                    // Camera bounds are at least one 320-pixel screen wide. With
                                    // left 100 and right 300 the bounds are 100..420. With left
                                    // 100 and right 500 they are 100..500.
                                    Camera.setBounds(eventTable[gate / 100][gate % 100 - 1][temp * 7 + 1],
                                            eventTable[gate / 100][gate % 100 - 1][temp * 7 + 2]
                                                    - eventTable[gate / 100][gate % 100 - 1][temp * 7 + 1] > 320
                                                    ? eventTable[gate / 100][gate % 100 - 1][temp * 7 + 2]
                                                    : eventTable[gate / 100][gate % 100 - 1][temp * 7 + 1] + 320);
                                    // The flag is never reset in this method, so each event fires
                                    // once while this table stays loaded.
                                    eventTable[gate / 100][gate % 100 - 1][temp * 7] = 1;
                                    chainIndex = temp;
                                    chainingMode = true;
                                    bossAlive = true;
                                    // Every active kind-14 sprite on screen becomes part of the
                                    // event. Its index is appended to bossPath, one slot larger
                                    // each time, and it is put into state 13.
                                    for (int master = spriteCount - 1; master >= 0; master--) {
                                        if (sprites[master] != null && sprites[master].flags[3] && sprites[master].kind == 14
                                                && Camera.isOnScreen(sprites[master])) {
                                            if (bossPath != null) {
                                                int[] tmp = new int[bossPath.length];
                                                for (int i = 0; i < tmp.length; i++) {
                                                    tmp[i] = bossPath[i];
                                                }
                                                bossPath = null;
                                                bossPath = new int[tmp.length + 1];
                                                for (int i = 0; i < tmp.length; i++) {
                                                    bossPath[i] = tmp[i];
                                                }
                                                bossPath[bossPath.length - 1] = master;
                                            } else {
                                                bossPath = new int[1];
                                                bossPath[0] = master;
                                            }
                                            sprites[master].setState(13, 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (runStep() == 0) {
                        resourceLoader.update(true);
                    }
                    SceneRouter.updateScene();
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawSpriteFrames();
                    // The alert shows above the tracked sprite for 6 frames, counted by bossKind
                    // 0..5.
                    if (bossAlive) {
                        graphics.setClip(0, 0, 320, 240);
                        graphics.drawImage(alertImage, (sprites[cooldownIndex].posX >> 8) - cameraX, (sprites[cooldownIndex].posY >> 8) - cameraY - 120, 0);
                        bossKind++;
                        if (bossKind > 5) {
                            bossAlive = false;
                            bossKind = 0;
                        }
                    }
                    // Earlier steps of this frame can leave gameplay, for example through
                    // loadMapScreen. The HUD and overlays are then skipped.
                    if (state == 7) {
                        if (hudImage != null)
                            graphics.drawImage(hudImage, 90, 208, 36);
                        Camera.drawAll();
                        drawSplashTransition();
                        // Dropped items: draw them and pick up the one the hero touches
                        if (droppedItems != null) {
                            // Dropped items take eventSize ints: x, baseline y (the sprite sits 20
                            // pixels above it), kind, amount. The kind also picks the 27-pixel
                            // column of cursorImage2.
                            for (int t = 0; t < droppedItems.length / eventSize; t++) {
                                graphics.setClip(droppedItems[t * eventSize] - cameraX, droppedItems[t * eventSize + 1] - cameraY - 20, 27, 20);
                                graphics.drawImage(cursorImage2, droppedItems[t * eventSize] - droppedItems[t * eventSize + 2] * 27 - cameraX,
                                        droppedItems[t * eventSize + 1] - cameraY - 20, Graphics.TOP | Graphics.LEFT);
                                if (rectsIntersect((sprites[0].posX >> 8) + sprites[0].bounds[0], (sprites[0].posY >> 8) + sprites[0].bounds[1],
                                        3 + Math.abs(sprites[0].bounds[0] - sprites[0].bounds[2]), 80, droppedItems[t * eventSize],
                                        droppedItems[t * eventSize + 1] - 20, 27, 20, 0)) {
                                    int itemKind = droppedItems[t * eventSize + 2];
                                    {
                                        int tx = (sprites[0].posX >> 8) - cameraX;
                                        int ty = (sprites[0].posY >> 8) - cameraY - 80;
                                        int amt = droppedItems[t * eventSize + 3];
                                        int col = 0xFF0000;
                                        int ft = 0;
                                        if (floatTexts != null)
                                            ft = floatTexts.length;
                                        // A float text takes floatStride ints: x, y, x step, y
                                        // speed, direction (1 moves left), expired flag, colour,
                                        // text index, amount. floatStride must be at least 9.
                                        int[] nt = new int[ft + floatStride];
                                        for (int i = 0; i < ft; i++)
                                            nt[i] = floatTexts[i];
                                        nt[nt.length - floatStride] = tx;
                                        nt[nt.length - floatStride + 1] = ty;
                                        nt[nt.length - floatStride + 2] = 1;
                                        // The y speed starts at 3 and drops by one each frame. The
                                        // text rises 3, 2, 1, 0 and then falls back 1, 2, 3. That
                                        // is 7 frames ending at the start height, after which the
                                        // speed is -4 and the entry expires.
                                        nt[nt.length - floatStride + 3] = 3;
                                        // The drift direction follows the first player's flags[3]
                                        // at pickup time.
                                        nt[nt.length - floatStride + 4] = players[0].flags[3] ? 1 : 0;
                                        nt[nt.length - floatStride + 5] = 0;
                                        nt[nt.length - floatStride + 6] = col;
                                        nt[nt.length - floatStride + 7] = itemKind;
                                        nt[nt.length - floatStride + 8] = amt;
                                        floatTexts = null;
                                        floatTexts = nt;
                                    }
                                    // Kind 5 is money. Any other kind bumps a count in the 9-int
                                    // row at kind + 16. Kind 2 increments itemData[18 * 9 + 6] =
                                    // itemData[168] and shows itemNames[18].
                                    if (droppedItems[t * eventSize + 2] == 5) {
                                        GameData.money += droppedItems[t * eventSize + 3];
                                        addMessage("Ng\u00e2n l\u01b0\u1ee3ng:+" + droppedItems[t * eventSize + 3]);
                                    } else {
                                        GameData.itemData[(droppedItems[t * eventSize + 2] + 16) * 9 + 6]++;
                                        addMessage("L\u1ea5y \u0111\u01b0\u1ee3c:" + GameData.itemNames[droppedItems[t * eventSize + 2] + 16]);
                                    }
                                    // Remove the picked-up entry
                                    int[] temp = new int[droppedItems.length - eventSize];
                                    for (int j = t * eventSize; j < droppedItems.length - eventSize; j++) {
                                        droppedItems[j] = droppedItems[j + eventSize];
                                    }
                                    for (int j = 0; j < temp.length; j++) {
                                        temp[j] = droppedItems[j];
                                    }
                                    droppedItems = null;
                                    droppedItems = temp;
                                    // At most one pickup per frame, because the array being looped
                                    // over has just been replaced.
                                    break;
                                }
                            }
                        }
                        graphics.setClip(0, 0, 320, 240);
                        // Floating pickup texts
                        if (floatTexts != null) {
                            for (int fi = 0; fi < floatTexts.length / floatStride; fi++) {
                                // Text index 0..5 picks one of six names. Index 5 is the money
                                // line with the amount prefixed, matching kind 5 of the dropped
                                // items.
                                String msg = "L\u1ea5y \u0111\u01b0\u1ee3c" + new String[] { "Kinh sang d\u01b0\u1ee3c", "Ho\u00e0n h\u1ed3n \u0111an",
                                        "Ti\u1ec3u lan hoa y\u00ean ty", "Linh chi ng\u00e0n n\u0103m ", "Nh\u00e2n s\u00e2m",
                                        floatTexts[fi * floatStride + 8] + "Ng\u00e2n l\u01b0\u1ee3ng" }[floatTexts[fi * floatStride + 7]];
                                graphics.setColor(floatTexts[fi * floatStride + 6]);
                                graphics.drawString(msg, floatTexts[fi * floatStride], floatTexts[fi * floatStride + 1], 17);
                                floatTexts[fi * floatStride] += (floatTexts[fi * floatStride + 4] == 0) ? floatTexts[fi * floatStride + 2]
                                        : -floatTexts[fi * floatStride + 2];
                                floatTexts[fi * floatStride + 1] -= floatTexts[fi * floatStride + 3];
                                floatTexts[fi * floatStride + 3]--;
                                if (floatTexts[fi * floatStride + 3] <= -4) {
                                    floatTexts[fi * floatStride + 5] = 1;
                                }
                            }
                            // Expired entries are overwritten by the last one and the array is shortened
                            for (int fi = 0; fi < floatTexts.length / floatStride; fi++) {
                                if (floatTexts[fi * floatStride + 5] == 1) {
                                    for (int j = 0; j < floatStride; j++) {
                                        floatTexts[fi * floatStride + j] = floatTexts[floatTexts.length - floatStride + j];
                                    }
                                    int[] temp = new int[floatTexts.length - floatStride];
                                    for (int j = 0; j < temp.length; j++) {
                                        temp[j] = floatTexts[j];
                                    }
                                    floatTexts = null;
                                    floatTexts = temp;
                                }
                            }
                        }
                        LevelManager.drawLevel(graphics, 320, 240);
                        // Two flash frames, then the flash turns itself off.
                        if (flashActive) {
                            graphics.drawImage(flashFrames[flashFrame], 0, 0, 0);
                            flashFrame++;
                            if (flashFrame > 1) {
                                flashFrame = 0;
                                flashActive = false;
                            }
                        }
                        if (bannerTimer > 0) {
                            bannerTimer--;
                            // regionId uses the same group * 100 + entry packing as gate.
                            String bannerText = String.valueOf(regionNames[regionId / 100][regionId % 100]).concat("");
                            // The shift binds after the subtraction, so y = (240 - lineHeight) /
                            // 2, which centres the banner.
                            Dialog.drawText(graphics, bannerText, -1, 240 - GameListener.lineHeight >> 1, 0, 0x00FFFFFF, 20);
                        }
                        // Status icons above the tracked sprite
                        if (busy && state == 7 && gate != 610) {
                            int ix = (sprites[cooldownIndex].posX >> 8) - cameraX - 9;
                            int iy = (sprites[cooldownIndex].posY >> 8) - cameraY - 18;
                            int realX = 0;
                            int realY = 0;
                            for (int t = 0; t < cooldowns.length; t++) {
                                if (cooldowns[t] > 0) {
                                    if (cooldownIndex == 0) {
                                        switch (cooldowns[t]) {
                                        case 1:
                                            realX = ix;
                                            realY = iy - 18 + sprites[0].bounds[1];
                                            break;
                                        case 2:
                                            realX = ix;
                                            realY = iy - 14 + 18;
                                            break;
                                        case 4:
                                            realX = ix + 18;
                                            realY = iy - 14;
                                            break;
                                        default:
                                            realX = ix;
                                            realY = iy + sprites[0].bounds[1] - 8;
                                            break;
                                        }
                                    } else {
                                        realX = ix;
                                        realY = iy + sprites[cooldownIndex].bounds[1] - 8;
                                    }
                                    graphics.setClip(realX, realY, 18, 18);
                                    // Two-frame blink of the icon strip
                                    if (animFrame % 6 < 3) {
                                        // Icon values are 1-based columns of 15 pixels in
                                        // coinImage2. The source is offset so only that column
                                        // falls inside the 15x15 clip.
                                        int icon = cooldowns[t] - 1;
                                        int py = realY + 3;
                                        int px = realX + 3;
                                        graphics.setClip(px, py, 15, 15);
                                        graphics.drawImage(coinImage2, px - icon * 15, py, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        int icon = cooldowns[t] - 1;
                                        int py = realY + 3;
                                        int px = realX + 3;
                                        graphics.setClip(px, py, 15, 15);
                                        graphics.drawImage(coinImage2, px - icon * 15, py - 15, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            animFrame++;
                        }
                        drawMenu();
                        setScoreDigits(-1, -1);
                    }
                }
                break;

            // Music prompt
            case 8:
                switch (optionsState) {
                case 0:
                    optionsState++;
                    break;
                case 1:
                    Background.fillColor(graphics, 0);
                    Dialog.drawText(graphics, "T\u1eaft nh\u1ea1c \u0111\u1ec3 t\u0103ng t\u1ed1c \u0111\u1ed9 tr\u00f2 ch\u01a1i", -1, (240 - GameListener.lineHeight) - 60, 0x00FFE45F, 0, 20);
                    Dialog.drawText(graphics, "C\u00f3 b\u1eadt nh\u1ea1c kh\u00f4ng?", -1, 187 + (26 - GameListener.lineHeight >> 1), 0x00FFE45F, 0, 20);
                    Dialog.drawChoice(graphics, "C\u00f3", "Kh\u00f4ng");
                    // The first frame in this state only advances optionsState, so keys are read
                    // from the second frame on.
                    if ((pressedKeys & 0x8000) != 0) {
                        state = 6;
                        // Choosing yes turns sound on and starts the menu music before loading.
                        menu.open("menu", true, 1);
                        soundOn = true;
                        optionsState = 0;
                    } else if ((pressedKeys & 0x10000) != 0) {
                        state = 6;
                        soundOn = false;
                        optionsState = 0;
                    }
                    break;
                default:
                    break;
                }
                break;

            case 9:
                // The sound label is rebuilt every frame so it follows soundOn.
                menuLabels2[3] = soundOn ? "\u00c2m thanh: B\u1eadt" : "\u00c2m thanh: T\u1eaft";
                if (stateTimer == 0) {
                    Dialog.drawChoice(graphics, "X\u00e1c nh\u1eadn", null);
                    stateTimer++;
                }
                drawOptionList(menuLabels2, menuIndex - 1, true, false, -1);
                if (itemCount > 1) {
                    // Skip entries flagged with 0x20000
                    if ((pressedKeys & 0x1414) != 0) {
                        // Entries whose activeOrder value has bit 0x20000 set are skipped.
                        // menuIndex stays within 1..activeOrder.length - 3, so at least one entry
                        // there needs the bit clear.
                        do {
                            menuIndex--;
                            if (menuIndex <= 0)
                                menuIndex = activeOrder.length - 3;
                        } while ((activeOrder[menuIndex] & 0x20000) != 0);
                        stateTimer = 0;
                    } else if ((pressedKeys & 0x2940) != 0) {
                        do {
                            menuIndex++;
                            if (menuIndex > activeOrder.length - 3)
                                menuIndex = 1;
                        } while ((activeOrder[menuIndex] & 0x20000) != 0);
                        stateTimer = 0;
                    }
                    if (((pressedKeys & 0x4020) != 0
                            || (pressedKeys & 0x8000) != 0) && itemCount > 1) {
                        selectedIndex = activeOrder[menuIndex];
                        cursor2 = 3;
                    }
                } else {
                    // With one entry or fewer there is no list choice: the last activeOrder value
                    // is taken directly.
                    selectedIndex = activeOrder[activeOrder.length - 1];
                    cursor2 = 3;
                    if (itemCount == 0) {
                        onKeyPressed(selectedIndex);
                    }
                }
                // A pending choice is dispatched once, and then cursor2 and stateTimer are
                // cleared.
                if (cursor2 > 0) {
                    onKeyPressed(selectedIndex);
                    stateTimer = 0;
                    cursor2 = 0;
                }
                break;

            case 11:
                if ((pressedKeys & 0x10000) != 0) {
                    // helpShown is set by the world map setup, so after that, cancel returns to
                    // the in-game list (state 9) instead of the main menu.
                    if (!helpShown) {
                        state = 5;
                    } else {
                        stateTimer = 0;
                        state = 9;
                    }
                    Dialog.close();
                } else {
                    if (menuMode == 2) {
                        Background.drawImageAt(graphics, images[2], 0, 0);
                        FrameDrawer.drawFrame(graphics, images[9], (320 - 256 >> 1), 12, 256, 30);
                        Dialog.drawText(graphics, "C\u00f4ng c\u1ee5 ", -1, 17, 15597476, 6895442, 20);
                        String menuText = soundOn ? "\u00c2m thanh: B\u1eadt" : "\u00c2m thanh: T\u1eaft";
                        Dialog.drawText(graphics, menuText, (320 - GameListener.font.stringWidth(menuText)) >> 1, 120, 0, 0x00FFFFFF, 20);
                        Dialog.drawChoice(graphics, "Thay \u0111\u1ed5i", "Quay l\u1ea1i");
                        if (hasKeyBits(49184)) {
                            // The assignment toggles soundOn and then tests the new value.
                            if (soundOn = !soundOn)
                                menu.open("menu", true, 1);
                            else
                                menu.close();
                        }
                    } else if (menuMode == 4) {
                        Dialog.drawPanel(graphics, GameData.aboutLabels, 160, 47, images[2], images[9]);
                        Dialog.drawText(graphics, "V\u1ec1 tr\u00f2 ch\u01a1i", -1, 17, 15597476, 6895442, 20);
                        if (hasKeyBits(5140)) {
                            Dialog.selectPrevious();
                        }
                        if (hasKeyBits(10560)) {
                            Dialog.selectNext();
                        }
                    } else if (menuMode == 3) {
                        Dialog.drawPanel(graphics, GameData.controlHelp, 160, 47, images[2], images[9]);
                        Dialog.drawText(graphics, "Tr\u1ee3 gi\u00fap", -1, 17, 15597476, 6895442, 20);
                        if (hasKeyBits(5140)) {
                            Dialog.selectPrevious();
                        }
                        if (hasKeyBits(10560)) {
                            Dialog.selectNext();
                        }
                    }
                }
                break;

            case 16:
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 0, 320, 240);
                if (Dialog.isFinished(graphics)) {
                    // The state stays here until the dialog reports finished. The 65536 mask
                    // dismisses it early.
                    state = nextState;
                } else if (hasKeyBits(65536)) {
                    Dialog.dismiss();
                }
                break;

            // In-game menu
            case 17:
                switch (attackMode) {
                case 0: {
                    Background.drawImageAt(graphics, images[2], 0, 0);
                    if (border != null) {
                        Background.drawRegion(graphics, border, 13, 220, 15, 15, 0, 0);
                        Background.drawRegion(graphics, border, 295, 220, 15, 15, 15, 0);
                    }
                    // With the shop on there are 6 entries 30 pixels apart, otherwise 5 entries 36
                    // apart. Without the shop, labels start at index 1 and are drawn one span
                    // higher, so label 1 sits in row 0.
                    byte base = (byte) (Shop.enabled ? 6 : 5);
                    int span = 180 / (Shop.enabled ? 6 : 5);
                    graphics.drawImage(images[3], 320 - images[3].getWidth() - 20, 30 + span * 6 - (Shop.enabled ? 0 : span) + 4 - 10, 36);

                    for (int t = 0; t < base; t++) {
                        FrameDrawer.drawFrame(graphics, images[6], 40, 30 + t * span, 160, 30);
                    }
                    FrameDrawer.drawFrame(graphics, images[5], 40, 30 + cursorIndex * span, 160, 30);
                    for (int j = Shop.enabled ? 0 : 1; j < 6; j++) {
                        Dialog.drawText(graphics, menuLabels[j], 120, 30 + j * span - (Shop.enabled ? 0 : span) + 4, 12305244, 4259840,
                                17);
                    }

                    giftX++;
                    giftX %= 18;

                    // Cancel resets the menu cursors and dialog, reloads the gate images, resets
                    // every actor and returns to gameplay.
                    if (hasKeyBits(65536)) {
                        cursorIndex = 0;
                        subIndex = 0;
                        bonusLevel = 0;
                        Dialog.reset();
                        Dialog.setActive(false);
                        unloadImages(false);
                        loadGateImages();
                        for (int i = 0; i < actors.length; i++) {
                            actors[i].reset();
                        }
                        state = 7;
                    } else if (hasKeyBits(49184)) {
                        if (cursorIndex < base) {
                            // The sub-screen is the cursor row plus 1, plus one more without the
                            // shop. Row 0 opens mode 1 with the shop and mode 2 without it.
                            attackMode = cursorIndex + 1 + (Shop.enabled ? 0 : 1);
                        }
                        switch (cursorIndex) {
                        case 1:
                            GameData.buildLearnedMenu();
                            break;
                        case 4:
                            GameData.buildQuestMenu();
                            break;
                        case 6:
                            Shop.startPurchase(1);
                            break;
                        default:
                            break;
                        }
                    } else if (hasKeyBits(5140)) {
                        cursorIndex--;
                        if (cursorIndex < 0)
                            cursorIndex = base - 1;
                        giftX = 0;
                    } else if (hasKeyBits(10560)) {
                        cursorIndex++;
                        if (cursorIndex > base - 1)
                            cursorIndex = 0;
                        giftX = 0;
                    }
                    // The flag is switched back on every frame of this screen, so the five-entry
                    // layout lasts only while something clears it again before the next frame.
                    Shop.enabled = true;
                    break;
                }
                case 1:
                    menuLabelsUpgrade();
                    break;
                case 2:
                    drawInfoScreen();
                    break;
                case 3:
                    runStudyScreen();
                    break;
                case 4:
                    drawCategoryMenu();
                    break;
                case 5:
                    runItemScreen();
                    break;
                case 6:
                    runMissionScreen();
                    break;
                case 8:
                    drawRenameMenu();
                    break;
                case 11:
                    drawEquipMenu();
                    break;
                case 12:
                    drawUseMenu();
                    break;
                default:
                    break;
                }
                break;

            case 18:
                runSaveScreen();
                break;
            case 19:
                loadCommonImages();
                state = 20;
                break;
            case 20:
                runQuiz();
                break;
            case 21:
                drawGrid();
                break;
            case 22:
                updateTerrain();
                break;
            case 24:
                updateMapSelect();
                break;
            case 25:
                updateSkillMenu();
                break;
            case 26:
                updateLoadMenu();
                break;
            case 27:
                updateSelectMenu();
                break;
            case 66:
                SceneRouter.playEffect(2);
                break;
            case 67:
                openSaveMenu(false);
                break;
            case 200:
                drawDialog(menuOptions, 5, 40);
                break;
            default:
                break;
            }

            if (pointerReleased != 0)
                heldKeys = 0;
            pointerReleased = 0;
            graphics = null;
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

}
