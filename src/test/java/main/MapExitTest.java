package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapExitTest {
    @Test
    public void walkingIntoAnExitLoadsTheMapItNamesWithTheHeroAtItsSpawnPoint() {
        Game.toPlay();
        Game.to102();
        // At the game's own pace, so that the region banner is still up on arrival.
        GameBase.skipSleep = false;
        // 102's left exit {0, 303, 101, 1, 480, 303} leads to 101 at (480 - 30, 303), facing left.
        // A hit from the fighter there or the rope's hint stops the walk, so the key is pressed
        // again until it leaves.
        for (int i = 0; i < 100 && GameBase.mapId == 102; i++) {
            if (Game.getInt("messageMode") != 0) {
                Game.press(-5);
            }
            Game.hold(-3, () -> GameBase.state != 7, 10);
        }
        Game.waitFor(() -> GameBase.state == 7);
        assertEquals(101, GameBase.mapId);
        assertEquals(450, GameBase.sprites[0].posX >> 8);
        assertTrue(GameBase.sprites[0].flags[0]);
        assertEquals(100, Game.getInt("regionId"));
        assertTrue(Game.getInt("bannerTimer") > 0);
    }
}
