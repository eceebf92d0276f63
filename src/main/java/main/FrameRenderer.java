package main;

import javax.microedition.lcdui.Graphics;

/** Plays the screen transition of a map load: bars that close over the screen or open from it. */
public final class FrameRenderer {
    /** The transitions: {direction (0 across, 1 down), colour, frame count, bar count}. */
    public static int[][] transitions = {{0, 0x000000, 8, 8}, {1, 0x000000, 8, 6}};
    /** The transition in use. */
    public static int index;
    /** True until the transition has drawn its last frame. */
    public static boolean playing;
    private static boolean opening;
    private static int direction, x, y, width, height, color, count, bars, step;

    /** Starts a transition over the rectangle; opening uncovers it, otherwise it is covered. */
    public static void start(boolean open, int dir, int left, int top, int w, int h, int colour, int frameCount, int barCount) {
        opening = open;
        direction = dir;
        x = left;
        y = top;
        width = w;
        height = h;
        color = colour;
        count = frameCount;
        bars = barCount;
        step = 0;
        playing = true;
    }

    /** Draws the next frame. */
    public static void draw(Graphics g) {
        int covered = opening ? count - ++step : ++step;
        g.setClip(x, y, width, height);
        g.setColor(color);
        for (int i = 0; i < bars; i++) {
            if (direction == 0) {
                g.fillRect(x + i * width / bars, y, width / bars * covered / count, height);
            } else {
                g.fillRect(x, y + i * height / bars, width, height / bars * covered / count);
            }
        }
        playing = step < count;
    }
}
