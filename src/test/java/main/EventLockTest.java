package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventLockTest {
    /** Strikes a fighter within 40 pixels; false when there is none. */
    private static boolean fight() {
        Sprite hero = GameBase.sprites[0];
        for (int i = 5; i < GameBase.spriteCount; i++) {
            Sprite s = GameBase.sprites[i];
            if (s != null && s.flags[3] && s.typeData[1] != 0 && Math.abs(s.posX - hero.posX) < 40 << 8) {
                Game.strike(s);
                return true;
            }
        }
        return false;
    }

    @Test
    public void enteringAnEventAreaLocksTheCameraUntilItsFightEnds() {
        Game.toPlay();
        Game.to102();
        // The fight runs at the game's own pace, so that the keys come as fast as a player's.
        GameBase.skipSleep = false;
        // The event of 102 is {0, 300, 540, 393, 0, 16, 352}: from x 393 the camera keeps to 300..620.
        for (int i = 0; i < 1000 && !(Boolean) Game.get("eventActive"); i++) {
            if (!fight()) {
                Game.hold(-4, () -> (Boolean) Game.get("eventActive"), 3);
            }
        }
        assertTrue((Boolean) Game.get("eventActive"));
        assertEquals(300, Camera.minX);
        assertEquals(300, Camera.maxX);
        int[] fighters = (int[]) Game.get("eventFighters");
        assertTrue(fighters != null && fighters.length == 1);
        Sprite ambusher = GameBase.sprites[fighters[0]];
        Game.frames(10);
        assertTrue((Boolean) Game.get("eventActive"));
        for (int i = 0; i < 600 && ambusher.flags[3]; i++) {
            if (!fight()) {
                Game.hold(ambusher.posX > GameBase.sprites[0].posX ? -4 : -3, () -> false, 3);
            }
        }
        Game.frames(2);
        assertTrue(!(Boolean) Game.get("eventActive"));
    }
}
