package main;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that GameCanvas and Camera share, with the static state every screen
 * reads: the main state, the keys, the camera, the graphics of the frame and the object table.
 */
public class GameBase extends Canvas {
    /** The main screen state; the game starts with the splash screens. */
    public static int state = 1;
    /** The state applied once a story text or a map load has finished. */
    public static int nextState;
    /** A per-state step counter or flag. */
    public static int stateTimer;
    /** The graphics of the frame being drawn; only valid during renderFrame. */
    public static Graphics graphics;
    /** The current map: group * 100 + entry. */
    public static int mapId;
    public static int cameraX, cameraY;
    public static int shakeX, shakeY, shakeAmount;

    /** Keys down this frame only, keys held, and keys held last frame. */
    public static int pressedKeys, heldKeys, lastKeys;
    public static int pointerReleased;
    /** Freezes input and the frame loop. */
    public static boolean paused;
    public static boolean soundOn = true;
    /** A dialogue or message box is open. */
    public static boolean waiting;

    // The level-reset slots and the single-use flags of the screens.
    public static int sceneCounter, pendingIndex, optionIndex, introStep, subMode;
    public static String pendingText;
    public static boolean menuOpen, hudVisible, initRequested, gameOverFlag, inputReady, inputOpen;

    // Frame pacing of gameLoop.
    public static int delayCounter;
    public static long frameStart;
    public static boolean skipSleep;

    public static Animation[] animations;

    private static final Random random = new Random();

    public GameBase() {
        setFullScreenMode(true);
    }

    /** A random int in [0, n). */
    public static int nextInt(int n) {
        return random.nextInt(n);
    }

    public void renderFrame(Graphics g) {
    }

    protected void paint(Graphics g) {
        renderFrame(g);
    }

    protected void keyPressed(int keyCode) {
        heldKeys |= GameCanvas.keyToMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~GameCanvas.keyToMask(keyCode);
    }

    protected void pointerReleased(int x, int y) {
        pointerReleased = 1;
    }

    // Object table, spawn data and sprite support.
    /** The objects of the level, one per spawn record; slots 0 to 4 are the player group. */
    public static Sprite[] sprites;
    public static int spriteCount;
    /** The slot the camera follows. */
    public static int focusIndex;
    /** The level's spawn records, mapStride shorts each (see Sprite.init). */
    public static short[] mapData;
    public static final int mapStride = 11;
    /** Per slot: offset of its record, its anchor pixel {x, y}, its pool entry and whether taken. */
    public static int[] slotOffsets;
    public static int[][] slotBounds;
    public static short[] slotIds;
    public static boolean[] slotUsed;
    /** One spare sprite per slot, handed out when a slot comes into the camera's range. */
    public static Sprite[] spritePool;
    /** A sprite hidden whenever unused slots are released. */
    public static Sprite playerSlot = new Sprite();
    /** The camera changed position on its last follow. */
    public static boolean moved;
    /** A title was earned since the title list was last seen. */
    public static boolean titleEarned;
    /** A task became ready to hand in. */
    public static int taskState;
    /** A scripted sequence runs: player input is ignored and objects follow script rows. */
    public static boolean scriptMode;
    /** Script rows: [0] opcode (6 wait for the action, 7 walk to targetX), [3] 2 once done. */
    public static int[][] script;
    /**
     * Per sprite type: walking speed (8.8) and 1 if the type fights (see Sprite.updateBehavior).
     * 0 is the hero, 1 and 2 its companions, 13 a platform, 20 and 21 the hero's knives.
     */
    public static int[][] typeTable = {{0, 0}, {0, 0}, {0, 0}, {256, 1}, {256, 0}, {256, 1}, {256, 0}, {256, 1},
            {256, 1}, {256, 1}, {256, 1}, {256, 1}, {256, 1}, {0, 0}, {384, 1}, {256, 0}, {0, 0}, {256, 1},
            {0, 0}, {384, 1}, {0, 0}, {0, 0}};
    /** The level's tile map. */
    public static LevelManager map;
    /** The game's canvas: the first GameCanvas made (Shop makes a throw-away second one). */
    public static GameBase instance;
    /** Frames counted by tick(n) since it was last set to 0. */
    public int tickCount;
    private static boolean[] hintShown = new boolean[13];

    {
        // Camera is a GameBase too, and is made before the canvas.
        if (instance == null && this instanceof GameCanvas) {
            instance = this;
        }
    }

    /** Counts one frame; true while at most n frames have passed since tickCount was set to 0. */
    public boolean tick(int n) {
        return ++tickCount <= n;
    }

    /** Starts player slot 0 (the hero) or 1 in its spawn action and sizes it from its body box. */
    static void setupPlayer(int slot) {
        Sprite sprite = sprites[slot];
        sprite.setAction(sprite.action, 1);
        sprite.spriteWidth = sprite.bounds[2] - sprite.bounds[0];
        sprite.spriteHeight = sprite.bounds[3] - sprite.bounds[1];
    }

    /** Shows tip id once per run: 1 near a rope, 12 on a rope. time is unused (-1). */
    static void showHint(int id, int time) {
        if (!hintShown[id]) {
            hintShown[id] = true;
            GameCanvas.showMessage(id == 1 ? "Gặp dây thừng ấn phím 2 có thể leo dây thừng."
                    : "Phím 2 và 8: leo lên, xuống dây. Phím 1, 3, 4, 6: nhảy khỏi dây.", (byte) 1);
        }
    }
}
