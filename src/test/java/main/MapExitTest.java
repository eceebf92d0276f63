package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapExitTest {
    @Test
    public void walkingIntoAnExitLoadsTheMapItNamesWithTheHeroAtItsSpawnPoint() {
        Game.toPlay();
        GameBase.skipSleep = true;
        SceneRouter.loadMap(102);
        Game.waitFor(() -> GameBase.state == 7 && GameBase.mapId == 102);
        Game.readUntil(() -> Game.getInt("gameMode") == 3 && Game.getInt("messageMode") == 0);
        // 102's left exit {0, 303, 101, 1, 480, 303} leads to 101 at (480 - 30, 303), facing left.
        Game.hold(-3, () -> GameBase.state != 7, 200);
        Game.waitFor(() -> GameBase.state == 7);
        assertEquals(101, GameBase.mapId);
        assertEquals(450, GameBase.sprites[0].posX >> 8);
        assertTrue(GameBase.sprites[0].flags[0]);
        assertEquals(100, Game.getInt("regionId"));
        assertTrue(Game.getInt("bannerTimer") > 0);
    }
}
