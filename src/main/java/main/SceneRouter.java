package main;

import engine.Dialog;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Moves the game between maps and story texts: a map change goes through the loading state 2, a
 * story text through state 16.
 */
public final class SceneRouter {
    /** A spawn point set by loadMapAt, applied once by the next map load. */
    public static boolean hasSpawn;
    public static int spawnX, spawnY;
    public static boolean spawnFacingLeft;

    /**
     * Loads map id with the hero at the map's own spawn point. A story text on screen is shown to
     * its end first.
     */
    public static void loadMap(int id) {
        GameBase.mapId = id;
        if (GameBase.state == 16) {
            GameBase.nextState = 2;
        } else {
            GameBase.state = 2;
        }
    }

    /** Loads map id with the hero at (x, y); a nonzero facing turns the hero left. */
    public static void loadMapAt(int id, int x, int y, int facing) {
        loadMap(id);
        hasSpawn = true;
        spawnX = x;
        spawnY = y;
        spawnFacingLeft = facing != 0;
    }

    /** Shows a story text; state 16 then goes on to the nextState the caller or loadMap sets. */
    public static void showStoryText(String text) {
        Dialog.startText(new String[] {text});
        GameBase.state = 16;
    }

    /** Shows the lines of a scene; the current state resumes after them. */
    public static void showStoryText(String[] lines) {
        GameBase.nextState = GameBase.state;
        Dialog.startText(lines);
        GameBase.state = 16;
    }

    /** Makes id the current map and reads its spawn table into mapData and its grid. */
    public static void enterLevel(int id) {
        GameBase.mapId = id;
        try {
            DataInputStream in = LevelManager.open();
            GameBase.mapData = new short[in.readShort() * GameBase.mapStride];
            for (int i = 0; i < GameBase.mapData.length; i++) {
                GameBase.mapData[i] = in.readShort();
            }
            LevelManager.read(in);
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Builds the sprite slots from the spawn table of the current map; the camera takes the map's
     * bounds and follows the hero.
     */
    public static void prepareLevel(int id) {
        Camera.init(GameBase.mapData.length);
        Camera.resetCamera();
        GameBase.focusIndex = 0;
    }

    /** Called after a fade and at the start of each gameplay frame; the maps need nothing here. */
    public static void clearScene() {
    }

    /** Called each gameplay frame after the story step; the maps need nothing here. */
    public static void updateScene() {
    }

    /** Called when input is enabled again; no routing is pending then. */
    public static void reset() {
    }
}
