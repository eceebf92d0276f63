package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the one GameCanvas, shows it and runs its frame
 * loop on a thread of its own.
 */
public class cMIDlet extends MIDlet {
    public static cMIDlet instance;
    /** The canvas that gameLoop repaints. */
    public static GameCanvas canvas;
    /** Receives the shop's callbacks. */
    public static GameCanvas controller;

    public cMIDlet() {
        instance = this;
    }

    /** The first call starts the game; a later one resumes it after pauseApp. */
    protected void startApp() {
        if (canvas != null) {
            GameBase.paused = false;
            canvas.resume();
            return;
        }
        controller = canvas = new GameCanvas();
        // What was bought stays bought in every slot, a new game's too.
        Shop.loadState();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread() {
            public void run() {
                canvas.gameLoop();
            }
        }.start();
    }

    /** The phone interrupts the game (a call, a minimised window): no frame runs until startApp. */
    protected void pauseApp() {
        GameBase.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
