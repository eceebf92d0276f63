package main;

import engine.MapRenderer;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * The collision grid of the current map. The file /map/(id).bin holds a short record count, the
 * spawn records of mapStride shorts, then short columns, short rows and one tile byte per cell,
 * row by row. Tiles 3 to 6 are ground, 4 a platform the hero can drop through and 7 a rope.
 */
public final class LevelManager {
    /** Tiles are 16-pixel squares. */
    public int tileWidth = 16, tileHeight = 16;
    private int cols, rows;
    private byte[] tiles;

    /** Opens the file of the current map. */
    static DataInputStream open() {
        return new DataInputStream(LevelManager.class.getResourceAsStream("/map/" + GameBase.mapId + ".bin"));
    }

    /** The grid of the current map, read with its spawn table when the map is entered. */
    private static LevelManager level;

    /** Reads the grid that follows the spawn table and fits the renderer to it. */
    static void read(DataInputStream in) throws IOException {
        level = new LevelManager();
        level.cols = MapRenderer.mapCols = in.readShort();
        level.rows = MapRenderer.mapRows = in.readShort();
        MapRenderer.tileSize = level.tileWidth;
        level.tiles = new byte[level.cols * level.rows];
        in.readFully(level.tiles);
    }

    /** Puts the grid of the current map back in GameBase.map, after the images are reloaded. */
    public static void loadLevel() {
        GameBase.map = level;
    }

    public static void unload() {
        GameBase.map = null;
    }

    /** Draws the level's foreground over the sprites; the maps have none. */
    public static void drawLevel(Graphics g, int width, int height) {
    }

    /** The tile at a cell, or -1 outside the map. */
    public byte getTile(int col, int row) {
        return col < 0 || row < 0 || col >= cols || row >= rows ? -1 : tiles[row * cols + col];
    }
}
