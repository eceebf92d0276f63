/*
 * Walks off the start map in play, picks a region on the world map and checks where the hero
 * arrives.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMapTest {
    @Test
    public void theExitWithId0OpensTheWorldMapWhereAnUnlockedRegionLoadsItsFirstMap() {
        Game.toPlay();
        GameBase.skipSleep = true;
        // The key is held until play state 7 ends, for at most 300 steps.
        Game.hold(-4, () -> GameBase.state != 7, 300);
        assertEquals(22, GameBase.state);
        // Region 2 is still locked, so the cursor stops on region 1.
        Game.press(-4);
        Game.press(-4);
        // Region 1 has id 100.
        assertEquals(100, Game.getInt("regionId"));
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 7);
        assertEquals(101, GameBase.mapId);
        // The hero starts at pixel x 60, found by shifting out the 8 fraction bits.
        assertEquals(60, GameBase.sprites[0].posX >> 8);
        assertTrue(Game.getInt("bannerTimer") > 0);
    }
}
