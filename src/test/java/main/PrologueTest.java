/*
 * Starts a fresh game, declines the music prompt and picks a new game. It then reads the prologue
 * on map 620 until the hero stands in play on map 1.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrologueTest {
    @Test
    public void aNewGamePlaysThePrologueOnItsMapAndBringsTheHeroToMap1() {
        Game.start();
        GameBase.skipSleep = true;
        Game.waitFor(() -> GameBase.state == 8 && Game.getInt("optionsState") == 1);
        Game.press(-7);
        // The main menu only takes input once menuInputWait has reached 7.
        Game.waitFor(() -> GameBase.state == 5 && Game.getInt("menuInputWait") >= 7);
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 16);
        assertEquals(620, GameBase.mapId);
        Game.readUntil(() -> GameBase.state == 4 && GameBase.waiting);
        assertEquals(0, GameCanvas.questId);
        Game.readUntil(() -> GameBase.state == 16 && GameBase.mapId == 1);
        Game.readUntil(() -> GameBase.state == 7);
        // posX is fixed point with 8 fraction bits, so a shift right by 8 gives the pixel column,
        // 120 here.
        assertEquals(120, GameBase.sprites[0].posX >> 8);
        assertTrue(GameBase.sprites[0].flags[0]);
        Game.readUntil(() -> Game.getInt("gameMode") == 1 && Game.getInt("messageMode") == 0);
        assertEquals(1, GameBase.mapId);
    }
}
