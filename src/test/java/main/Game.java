package main;

import org.microemu.app.Headless;

/**
 * Runs the game once per test JVM in MicroEmulator headless, with the record store in memory, and
 * feeds keys to the canvas the way the display hands them on.
 */
final class Game {
    private static boolean started;

    static synchronized GameCanvas start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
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

    /** Lets n frames pass. */
    static void frames(int n) {
        // gameLoop counts delayCounter down once a frame.
        GameBase.delayCounter = 100000 + n;
        waitFor(() -> GameBase.delayCounter <= 100000);
    }

    /** A key pressed for two frames and released, as the device reports it. */
    static void press(int keyCode) {
        frames(1);
        cMIDlet.canvas.keyPressed(keyCode);
        frames(2);
        cMIDlet.canvas.keyReleased(keyCode);
        frames(1);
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
}
