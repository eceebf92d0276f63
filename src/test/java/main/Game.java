package main;

import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.app.Headless;

/**
 * Runs the game once per test JVM in MicroEmulator headless, with the record store in memory, and
 * feeds keys to the canvas the way the display hands them on.
 */
final class Game {
    private static boolean started;
    /** Where the record stores live: "memory", or "file" for stores kept between runs. */
    static String rms = "memory";

    static synchronized GameCanvas start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", rms, "--appclassloader", "system",
                    "--resizableDevice", "320", "240", "main.cMIDlet"});
        }
        waitFor(() -> cMIDlet.canvas != null);
        return cMIDlet.canvas;
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 20 s for a condition that the frame loop makes true. */
    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameBase.state);
            }
            sleep(5);
        }
    }

    /** Runs a change or a reading between frames: the frame loop is paused while it runs. */
    static void betweenFrames(Runnable work) {
        GameBase.paused = true;
        sleep(200);
        try {
            work.run();
        } finally {
            GameBase.paused = false;
        }
    }

    /** Ends every active object of the type (-1: any) from slot 5 up, as a won fight does. */
    static void defeat(int type) {
        Game.betweenFrames(() -> {
            for (int i = 5; i < GameBase.spriteCount; i++) {
                Sprite s = GameBase.sprites[i];
                if (s != null && (type < 0 || s.type == type)) {
                    s.flags[3] = false;
                }
            }
        });
    }

    /** Lets n frames pass. */
    static void frames(int n) {
        // gameLoop counts delayCounter down once a frame.
        GameBase.delayCounter = 100000 + n;
        waitFor(() -> GameBase.delayCounter <= 100000);
    }

    /**
     * Hands a key going down (or up) to the canvas on the display's event thread, as the device
     * does, so that it comes between two frames and not while one reads the keys.
     */
    static void key(int keyCode, boolean down) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(cMIDlet.instance).callSerially(() -> {
            if (down) {
                cMIDlet.canvas.keyPressed(keyCode);
            } else {
                cMIDlet.canvas.keyReleased(keyCode);
            }
            done.set(true);
        });
        waitFor(done::get);
    }

    /** A key pressed for two frames and released, as the device reports it. */
    static void press(int keyCode) {
        frames(1);
        int mask = GameCanvas.keyToMask(keyCode);
        key(keyCode, true);
        // A frame has read the key once renderFrame has copied it into lastKeys (or a mode
        // switch has dropped it); a loop turn alone does not always paint.
        waitFor(() -> (GameBase.lastKeys & mask) != 0 || (GameBase.heldKeys & mask) == 0);
        frames(1);
        key(keyCode, false);
        waitFor(() -> (GameBase.lastKeys & mask) == 0);
    }

    /** The saved game of a slot: record 1 of its store, or null when nothing is saved there. */
    static byte[] record(int slot) throws Exception {
        RecordStore store = RecordStore.openRecordStore("JiXiaoLan" + slot, true);
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data;
    }

    /** Reads a field of the canvas, private ones too. */
    static Object get(String name) {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(cMIDlet.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Into play from wherever the game is: through the music prompt, the main menu and save slot 0
     * (a new game, or the game saved there), reading the texts that follow until the hero stands
     * free.
     */
    static void toPlay() {
        start();
        waitFor(() -> GameBase.state == 8 && getInt("optionsState") == 1 || GameBase.state == 5 || GameBase.state == 7);
        if (GameBase.state == 8) {
            press(-7);
            waitFor(() -> GameBase.state == 5);
        }
        if (GameBase.state == 5) {
            waitFor(() -> getInt("menuInputWait") >= 7);
            press(-5);
            waitFor(() -> GameBase.state == 18);
            press(-5);
        }
        long end = System.currentTimeMillis() + 60000;
        while (!(GameBase.state == 7 && getInt("gameMode") >= 1 && getInt("messageMode") == 0 && !GameBase.waiting)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not in play, state " + GameBase.state);
            }
            press(-5);
        }
    }

    /** The hero turns to the fighter if it faces away, and strikes with 5. */
    static void strike(Sprite fighter) {
        Sprite hero = GameBase.sprites[0];
        if (hero.flags[0] != fighter.posX < hero.posX) {
            press(fighter.posX < hero.posX ? -3 : -4);
        }
        press('5');
    }

    /** From play on map 1 to map 102 through 101, reading the tutorial messages each shows. */
    static void to102() {
        GameBase.skipSleep = true;
        SceneRouter.loadMap(101);
        readUntil(() -> GameBase.mapId == 101 && getInt("gameMode") == 2 && getInt("messageMode") == 0);
        SceneRouter.loadMap(102);
        readUntil(() -> GameBase.mapId == 102 && getInt("gameMode") == 3 && getInt("messageMode") == 0);
    }

    /** Calls a method of the canvas that takes no arguments, private ones too. */
    static void call(String name) {
        try {
            java.lang.reflect.Method method = GameCanvas.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(cMIDlet.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the canvas that takes one argument, private ones too, and returns its result. */
    static Object call(String name, Class<?> type, Object arg) {
        try {
            java.lang.reflect.Method method = GameCanvas.class.getDeclaredMethod(name, type);
            method.setAccessible(true);
            return method.invoke(cMIDlet.canvas, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes an int field of the canvas, private ones too. */
    static void set(String name, int value) {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(cMIDlet.canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a key down until the condition holds or maxFrames frames have passed, then lets go. */
    static void hold(int keyCode, Condition until, int maxFrames) {
        key(keyCode, true);
        for (int i = 0; i < maxFrames && !until.holds(); i++) {
            frames(1);
        }
        key(keyCode, false);
        // A frame sees the key up, so that a hold right after this one is a new press.
        int mask = GameCanvas.keyToMask(keyCode);
        waitFor(() -> (GameBase.lastKeys & mask) == 0);
    }

    /** Confirms story texts, dialogues and messages until the condition holds. */
    static void readUntil(Condition until) {
        long end = System.currentTimeMillis() + 60000;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out reading in state " + GameBase.state + " gm " + getInt("gameMode") + " step " + getInt("stepCounter") + " map " + GameBase.mapId + " msg " + getInt("messageMode") + " death " + get("deathPending"));
            }
            frames(1);
            if (GameBase.state == 16 || GameBase.waiting || getInt("messageMode") != 0) {
                press(-5);
            }
        }
    }
}
