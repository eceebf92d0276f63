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

    /** Reads the grid of the current map into GameBase.map and fits the renderer and camera to it. */
    public static void loadLevel() throws IOException {
        DataInputStream in = open();
        in.skipBytes(in.readShort() * GameBase.mapStride * 2);
        LevelManager map = new LevelManager();
        map.cols = MapRenderer.mapCols = in.readShort();
        map.rows = MapRenderer.mapRows = in.readShort();
        MapRenderer.tileSize = map.tileWidth;
        map.tiles = new byte[map.cols * map.rows];
        in.readFully(map.tiles);
        in.close();
        GameBase.map = map;
        Camera.resetCamera();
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
