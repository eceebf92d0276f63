package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventLockTest {
    @Test
    public void enteringAnEventAreaLocksTheCameraUntilItsFightEnds() {
        Game.toPlay();
        GameBase.skipSleep = true;
        SceneRouter.loadMap(102);
        Game.waitFor(() -> GameBase.state == 7 && GameBase.mapId == 102);
        Game.readUntil(() -> Game.getInt("gameMode") == 3 && Game.getInt("messageMode") == 0);
        // The event of 102 is {0, 300, 540, 393, 0, 16, 352}: from x 393 the camera keeps to 300..620.
        Game.hold(-4, () -> (Boolean) Game.get("chainingMode"), 400);
        assertTrue((Boolean) Game.get("chainingMode"));
        assertEquals(300, Camera.minX);
        assertEquals(620, Camera.maxX);
        int[] fighters = (int[]) Game.get("bossPath");
        assertTrue(fighters != null && fighters.length == 1);
        Sprite ambusher = GameBase.sprites[fighters[0]];
        Game.frames(10);
        assertTrue((Boolean) Game.get("chainingMode"));
        for (int i = 0; i < 600 && ambusher.flags[3]; i++) {
            Game.press(-5);
        }
        Game.frames(2);
        assertTrue(!(Boolean) Game.get("chainingMode"));
    }
}
