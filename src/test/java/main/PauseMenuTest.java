/*
 * Drives the running game through the Game helper and its shared static state. One test pauses the
 * MIDlet through MicroEmulator's MIDletAccess and checks that no frame advances until startApp.
 * The other steps through the pause menu, toggling sound, opening and closing state 11, resuming
 * play and quitting to state 0.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Tests run in name order, and both act on the same static game state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    @Test
    public void aPauseFromThePhoneStopsTheFramesUntilItResumesPlay() throws Exception {
        GameBase.skipSleep = true;
        Game.toPlay();
        // As MicroEmulator does when its window is minimised and restored
        MIDletAccess host = MIDletBridge.getMIDletAccess(cMIDlet.instance);
        // The app stays paused while the key is held below, so nothing should move.
        host.pauseApp();
        Game.sleep(100);
        // A known value, so the check after the wait shows whether any frame touched the counter.
        GameBase.delayCounter = 5;
        int x = GameBase.sprites[0].posX;
        Game.key(-4, true);
        Game.sleep(300);
        assertEquals(5, GameBase.delayCounter);
        assertEquals(x, GameBase.sprites[0].posX);
        Game.key(-4, false);
        host.startApp();
        // Holds the key for up to 20 tries until the hero has moved right of x, which shows frames
        // run again.
        Game.hold(-4, () -> GameBase.sprites[0].posX > x, 20);
        assertTrue(GameBase.sprites[0].posX > x);
    }

    @Test
    public void thePauseMenuTogglesSoundShowsHelpResumesAndQuits() {
        GameBase.skipSleep = true;
        Game.toPlay();
        Game.press(-6);
        assertEquals(9, GameBase.state);
        boolean sound = GameBase.soundOn;
        // Two rows down from the top of the pause menu is the sound row; confirming it flips
        // soundOn.
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals(!sound, GameBase.soundOn);
        Game.press(-2);
        Game.press(-5);
        assertEquals(11, GameBase.state);
        Game.press(-7);
        assertEquals(9, GameBase.state);
        // Three rows up from that row lands on the resume row, and confirming it brings back state
        // 7 with the map still loaded.
        Game.press(-1);
        Game.press(-1);
        Game.press(-1);
        Game.press(-5);
        assertEquals(7, GameBase.state);
        assertNotNull(GameBase.map);
        Game.press(-6);
        Game.press(-1);
        Game.frames(1);
        // The key is held down rather than pressed, and the wait ends once the quit reaches state
        // 0.
        Game.key(-5, true);
        Game.waitFor(() -> GameBase.state == 0);
    }
}
