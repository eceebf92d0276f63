package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventLockTest {
    /** An active fighter stands within 40 pixels of the hero. */
    private static boolean enemyNear() {
        for (int i = 5; i < GameBase.spriteCount; i++) {
            Sprite s = GameBase.sprites[i];
            if (s != null && s.flags[3] && s.typeData[1] != 0 && Math.abs(s.posX - GameBase.sprites[0].posX) < 40 << 8) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enteringAnEventAreaLocksTheCameraUntilItsFightEnds() {
        Game.toPlay();
        GameBase.skipSleep = true;
        SceneRouter.loadMap(102);
        Game.waitFor(() -> GameBase.state == 7 && GameBase.mapId == 102);
        Game.readUntil(() -> Game.getInt("gameMode") == 3 && Game.getInt("messageMode") == 0);
        // The event of 102 is {0, 300, 540, 393, 0, 16, 352}: from x 393 the camera keeps to 300..620.
        for (int i = 0; i < 400 && !(Boolean) Game.get("chainingMode"); i++) {
            Game.hold(enemyNear() ? -5 : -4, () -> (Boolean) Game.get("chainingMode"), 3);
        }
        assertTrue((Boolean) Game.get("chainingMode"));
        assertEquals(300, Camera.minX);
        assertEquals(620, Camera.maxX);
        int[] fighters = (int[]) Game.get("bossPath");
        assertTrue(fighters != null && fighters.length == 1);
        Sprite ambusher = GameBase.sprites[fighters[0]];
        Game.frames(10);
        assertTrue((Boolean) Game.get("chainingMode"));
        for (int i = 0; i < 600 && ambusher.flags[3]; i++) {
            Game.hold(enemyNear() ? -5 : ambusher.posX > GameBase.sprites[0].posX ? -4 : -3, () -> false, 3);
        }
        Game.frames(2);
        assertTrue(!(Boolean) Game.get("chainingMode"));
    }
}
