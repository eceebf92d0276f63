package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Skinned frames of any size, and a frame counter.
 */
public final class FrameDrawer {
    private static int ticks;

    /**
     * Draws the skin stretched to w x h: the skin is cut into thirds each way, the corners are
     * drawn once and the edges and centre are tiled between them. The clip is left on the screen.
     */
    public static void drawFrame(Graphics g, Image skin, int x, int y, int w, int h) {
        int sw = skin.getWidth() / 3;
        int sh = skin.getHeight() / 3;
        int mw = skin.getWidth() - 2 * sw;
        int mh = skin.getHeight() - 2 * sh;
        int rx = skin.getWidth() - sw;
        int by = skin.getHeight() - sh;
        tile(g, skin, 0, 0, sw, sh, x, y, sw, sh);
        tile(g, skin, sw, 0, mw, sh, x + sw, y, w - 2 * sw, sh);
        tile(g, skin, rx, 0, sw, sh, x + w - sw, y, sw, sh);
        tile(g, skin, 0, sh, sw, mh, x, y + sh, sw, h - 2 * sh);
        tile(g, skin, sw, sh, mw, mh, x + sw, y + sh, w - 2 * sw, h - 2 * sh);
        tile(g, skin, rx, sh, sw, mh, x + w - sw, y + sh, sw, h - 2 * sh);
        tile(g, skin, 0, by, sw, sh, x, y + h - sh, sw, sh);
        tile(g, skin, sw, by, mw, sh, x + sw, y + h - sh, w - 2 * sw, sh);
        tile(g, skin, rx, by, sw, sh, x + w - sw, y + h - sh, sw, sh);
        g.setClip(0, 0, 320, 240);
    }

    /** Repeats the skin cell (sx, sy, sw, sh) over the area (x, y, w, h). */
    private static void tile(Graphics g, Image skin, int sx, int sy, int sw, int sh, int x, int y, int w, int h) {
        if (sw <= 0 || sh <= 0)
            return;
        for (int ty = y; ty < y + h; ty += sh) {
            for (int tx = x; tx < x + w; tx += sw) {
                g.setClip(tx, ty, Math.min(sw, x + w - tx), Math.min(sh, y + h - ty));
                g.drawImage(skin, tx - sx, ty - sy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** True once every n calls; called once a frame, that is once every n frames. */
    public static boolean isFrameTick(int n) {
        if (++ticks >= n) {
            ticks = 0;
            return true;
        }
        return false;
    }
}
