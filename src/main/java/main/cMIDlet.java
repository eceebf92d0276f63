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

    protected void startApp() {
        if (canvas != null) {
            return;
        }
        controller = canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread() {
            public void run() {
                canvas.gameLoop();
            }
        }.start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
