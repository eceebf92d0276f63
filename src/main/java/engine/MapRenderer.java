package engine;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.GameBase;

/** Draws the current map: the backdrop, a far layer and the tiles of the grid in view. */
public final class MapRenderer {
    /** The map size in tiles and the tile size in pixels. */
    public static int mapCols, mapRows, tileSize;
    /** False while a level is reset, true once gameplay starts. */
    public static boolean visible;
    /** True while a full-screen menu covers the map. */
    public static boolean active;
    /** While true, drawHud draws no HUD. */
    public static boolean busy;
    /** While true, Camera.drawAll draws no sprites. */
    public static boolean skipDraw;
    /** Set when the camera jumps. */
    public static boolean redraw;
    private static Image tiles, layer, background;

    /** Loads a tile set: the tile strip (column n is tile n), the far layer and the backdrop. */
    public static void loadTiles(String tileSheet, String layerSheet, String backgroundImage) throws IOException {
        tiles = Image.createImage(tileSheet);
        layer = Image.createImage(layerSheet);
        background = Image.createImage(backgroundImage);
    }

    public static void unloadTiles() {
        tiles = layer = background = null;
    }

    /**
     * Draws the map for a camera at (camX, camY); the far layer scrolls at half speed. Nothing is
     * drawn once the tiles are unloaded.
     */
    public static void render(int camX, int camY, Graphics g) {
        if (tiles == null) {
            return;
        }
        g.setClip(0, 0, 320, 240);
        g.drawImage(background, 0, 0, 0);
        for (int x = -(camX / 2 % layer.getWidth()); x < 320; x += layer.getWidth()) {
            g.drawImage(layer, x, 240 - layer.getHeight(), 0);
        }
        for (int row = camY / tileSize; row <= (camY + 239) / tileSize; row++) {
            for (int col = camX / tileSize; col <= (camX + 319) / tileSize; col++) {
                int id = GameBase.map.getTile(col, row);
                if (id > 0) {
                    int x = col * tileSize - camX;
                    int y = row * tileSize - camY;
                    g.setClip(x, y, tileSize, tileSize);
                    g.drawImage(tiles, x - id * tileSize, y, 0);
                }
            }
        }
        g.setClip(0, 0, 320, 240);
    }
}
