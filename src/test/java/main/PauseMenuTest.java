package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void thePauseMenuTogglesSoundShowsHelpResumesAndQuits() {
        GameBase.skipSleep = true;
        Game.toPlay();
        Game.press(-6);
        assertEquals(9, GameBase.state);
        boolean sound = GameBase.soundOn;
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals(!sound, GameBase.soundOn);
        Game.press(-2);
        Game.press(-5);
        assertEquals(11, GameBase.state);
        Game.press(-7);
        assertEquals(9, GameBase.state);
        Game.press(-1);
        Game.press(-1);
        Game.press(-1);
        Game.press(-5);
        assertEquals(7, GameBase.state);
        assertNotNull(GameBase.map);
        Game.press(-6);
        Game.press(-1);
        Game.frames(1);
        Game.key(-5, true);
        Game.waitFor(() -> GameBase.state == 0);
    }
}
