/*
 * Boots the game and drives it by simulated key presses from the intro, through the options screen
 * and the main menu, until it reaches state 0.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughTheIntroToTheMainMenuAndQuits() {
        Game.start();
        Game.waitFor(() -> GameBase.state == 8 && Game.getInt("optionsState") == 1);
        Game.press(-7);
        // The press during options state 1 leaves sound off for the rest of the run.
        assertFalse(GameBase.soundOn);
        Game.waitFor(() -> GameBase.state == 5 && Game.getInt("menuInputWait") >= 7);
        assertEquals(1, Game.getInt("menuIndex"));
        Game.press(-2);
        assertEquals(2, Game.getInt("menuIndex"));
        Game.press(-1);
        Game.press(-1);
        // From index 2, two presses reach 6.
        assertEquals(6, Game.getInt("menuIndex"));
        // One frame passes before the key goes down and stays held.
        Game.frames(1);
        Game.key(-5, true);
        Game.waitFor(() -> GameBase.state == 0);
    }
}
