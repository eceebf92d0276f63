package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fills, images, boxes and numbers on the 320 x 240 screen.
 */
public final class Background {
    private static int fadeStep;

    /** Draws the image with its top-left corner at (x, y); a null image draws nothing. */
    public static void drawImage(Graphics g, Image img, int x, int y) {
        if (img == null)
            return;
        g.setClip(0, 0, 320, 240);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the image mirrored left to right at (x, y) with the anchor, inside the current clip. */
    public static void drawImageMirrored(Graphics g, Image img, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws the w x h area at (srcX, srcY) of the image at (x, y); a null image draws nothing. The
     * clip is left on the screen.
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        if (img == null)
            return;
        g.setClip(x, y, w, h);
        g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Fills the box with outerColor and its 1-pixel inset with innerColor, which leaves a 1-pixel
     * border. An x of -1 centres the box on the screen. The clip is left set to the box.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int outerColor, int innerColor) {
        if (x == -1)
            x = 320 - w >> 1;
        g.setClip(x, y, w, h);
        g.setColor(outerColor);
        g.fillRect(x, y, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /** Fills a bar shaded from c1 on its top row to c2 on its bottom row. */
    public static void fillBar(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        g.setClip(0, 0, 320, 240);
        for (int i = 0; i < h; i++) {
            int r = (c1 >> 16 & 0xFF) + ((c2 >> 16 & 0xFF) - (c1 >> 16 & 0xFF)) * i / h;
            int gr = (c1 >> 8 & 0xFF) + ((c2 >> 8 & 0xFF) - (c1 >> 8 & 0xFF)) * i / h;
            int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / h;
            g.setColor(r, gr, b);
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Draws value in decimal from a strip of ten digit cells, cellW x cellH each, 0 first. Flag 0
     * starts the number at x, any other flag ends it at x. A null strip draws nothing.
     */
    public static void drawNumber(Graphics g, Image strip, int value, int x, int y, int cellW, int cellH, int flag) {
        if (strip == null)
            return;
        String digits = String.valueOf(value);
        if (flag != 0)
            x -= digits.length() * cellW;
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(g, strip, x + i * cellW, y, cellW, cellH, (digits.charAt(i) - '0') * cellW, 0);
        }
    }

    /** Fills the whole screen with the colour, which stays set. */
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        fillRect(g, 0, 0, 320, 240);
    }

    /** Fills the rectangle with the current colour. */
    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 320, 240);
        g.fillRect(x, y, w, h);
    }

    /** Fills the rectangle with the colour, which stays set. */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        fillRect(g, x, y, w, h);
    }

    /**
     * One step of a fade: 16-pixel bands of the colour grow by step pixels each call, covering the
     * screen (out true) or uncovering it (out false). Returns true on the call that completes it.
     */
    public static boolean drawFade(Graphics g, boolean out, int step, int color) {
        fadeStep += step;
        int band = out ? fadeStep : 16 - fadeStep;
        g.setClip(0, 0, 320, 240);
        g.setColor(color);
        for (int y = 0; y < 240; y += 16) {
            g.fillRect(0, y, 320, band);
        }
        if (fadeStep >= 16) {
            fadeStep = 0;
            return true;
        }
        return false;
    }
}
