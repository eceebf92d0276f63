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
}
