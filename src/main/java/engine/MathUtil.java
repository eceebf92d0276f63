package engine;

import java.util.Random;

/** Random numbers. */
public final class MathUtil {
    private static final Random random = new Random();

    /** A random int in [0, n). */
    public static int pickRandom(int n) {
        return random.nextInt(n);
    }
}
