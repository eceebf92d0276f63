package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hero as a player moves it with the keypad on a map. */
public class HeroTest {
    private static final Sprite hero() {
        return GameBase.sprites[0];
    }

    @BeforeClass
    public static void play() {
        // Frames keep their pace, so that the keys land on the frames the tests count.
        Game.toPlay();
    }

    /** Puts the hero on map id at (x, y), standing, with the texts of the way read. */
    private static void at(int id, int x, int y) {
        SceneRouter.loadMapAt(id, x, y, 0);
        Game.waitFor(() -> GameBase.state == 7 && GameBase.mapId == id);
        Game.readUntil(() -> Game.getInt("messageMode") == 0 && !GameBase.waiting && hero().action == 0
                && hero().bottomTile >= 3);
        GameData.pieces = 3;
    }

    @Test
    public void standsAndWalksWith4And6() {
        at(1, 100, 223);
        Game.frames(5);
        assertEquals(0, hero().action);
        int x = hero().posX;
        Game.hold('4', () -> false, 10);
        assertTrue(hero().flags[0]);
        assertTrue(hero().posX < x - (10 << 8));
        Game.frames(2);
        assertEquals(0, hero().action);
        x = hero().posX;
        Game.hold(-4, () -> false, 4);
        assertFalse(hero().flags[0]);
        assertTrue(hero().posX > x);
    }

    @Test
    public void itsTwoCompanionsFollowIt() {
        at(1, 100, 223);
        Game.hold(-3, () -> false, 8);
        // Read between frames: a frame moves the hero before its companions.
        Game.betweenFrames(() -> {
            for (int i = 1; i < 3; i++) {
                assertEquals(hero().posX, GameBase.sprites[i].posX);
                assertEquals(hero().action, GameBase.sprites[i].action);
                assertTrue(GameBase.sprites[i].flags[0]);
            }
        });
    }

    @Test
    public void jumpsWith2AndJumpsAgainInTheAir() {
        at(1, 100, 223);
        Game.press('2');
        Game.frames(4);
        assertTrue(hero().posY < 223 << 8 && hero().velY < 0);
        Game.press(-1);
        assertTrue(hero().action >= 6 && hero().action <= 8);
        Game.waitFor(() -> hero().velY > 0);
        // One jump rises 48 px; the second starts from where the first one was.
        assertTrue(hero().posY < 165 << 8);
        Game.waitFor(() -> hero().action == 0);
        assertEquals(223, hero().posY >> 8);
    }

    @Test
    public void crouchesWith1And3ToJumpAsideAndDodgesInTheAir() {
        at(1, 100, 223);
        Game.press('1');
        assertTrue(hero().flags[0]);
        Game.waitFor(() -> hero().action == 10);
        assertTrue(hero().posY < 223 << 8);
        Game.press('3');
        assertFalse(hero().flags[0]);
        assertTrue(hero().action >= 6 && hero().action <= 8);
        Game.waitFor(() -> hero().action == 0);
    }

    @Test
    public void blocksWhile8IsHeld() {
        at(1, 100, 223);
        Game.key('8', true);
        Game.frames(3);
        assertEquals(13, hero().action);
        Game.frames(5);
        assertEquals(13, hero().action);
        Game.key('8', false);
        Game.frames(2);
        assertEquals(0, hero().action);
    }

    @Test
    public void attacksInCombosWith5() {
        at(1, 60, 223);
        // Held until the blow starts, and released before it ends.
        Game.hold('5', () -> hero().action > 2, 5);
        assertEquals(44, hero().action);
        // Pressed again before the blow ends, the chain goes on.
        Game.hold(-5, () -> hero().action != 44, 20);
        assertEquals(45, hero().action);
        Game.waitFor(() -> hero().action == 0);
        // Alone, the chain starts again.
        Game.frames(10);
        Game.hold('5', () -> hero().action > 2, 5);
        assertEquals(44, hero().action);
    }

    @Test
    public void attacksArmedInAChainThatEndsInAFistAndStartsAnewAlone() {
        at(1, 60, 223);
        // Item 5 is of type 1, which strikes in the armed chain.
        GameData.equipSlots[1] = 5;
        try {
            Game.hold('5', () -> hero().action > 2, 5);
            assertEquals(35, hero().action);
            Game.hold(-5, () -> hero().action != 35, 20);
            assertEquals(36, hero().action);
            // Past the chain's end, a press queued in the last blow gives the fist.
            Game.hold(-5, () -> hero().action != 36, 20);
            assertEquals(48, hero().action);
            Game.waitFor(() -> hero().action == 0);
            Game.frames(10);
            // One press, one blow: the press queued before does not carry over.
            Game.hold('5', () -> hero().action > 2, 5);
            assertEquals(35, hero().action);
            Game.waitFor(() -> hero().action != 35);
            assertEquals(0, hero().action);
        } finally {
            GameData.equipSlots[1] = 0;
        }
    }

    @Test
    public void aFighterComesIsBeatenWith5AndGivesExperienceAndALevel() {
        // Map 102 has a level-1 fighter at x 239.
        at(102, 160, 351);
        Sprite fighter = GameBase.sprites[5];
        GameData.experience = GameData.getExpToNext() - 1;
        int level = GameData.playerLevel;
        for (int i = 0; i < 200 && fighter.flags[3]; i++) {
            if (Math.abs(fighter.posX - hero().posX) < 40 << 8) {
                Game.strike(fighter);
            } else {
                Game.frames(1);
            }
        }
        assertFalse(fighter.flags[3]);
        assertEquals(level + 1, GameData.playerLevel);
        assertTrue(java.util.Arrays.asList((String[]) Game.get("messageTexts")).contains("Chúc mừng thăng cấp"));
    }

    @Test
    public void atTheEntranceOf101ItStrikesWith5AndOpensNoSaveScreen() {
        // The first fighter of map 101 meets the hero at its entrance, and its blows carry him
        // back to x 12 to 37: there 5 still strikes and talks to no one.
        at(101, 30, 303);
        Game.hold('5', () -> hero().action > 2 || GameBase.state != 7, 5);
        assertEquals(7, GameBase.state);
        assertEquals(44, hero().action);
    }

    @Test
    public void usesTheSkillsWith7And9WhileItsAngerPiecesLast() {
        at(1, 60, 223);
        Game.press('7');
        assertEquals(2, GameData.pieces);
        Game.frames(20);
        Game.press('9');
        assertEquals(1, GameData.pieces);
        assertTrue(GameBase.sprites[3].flags[3] && GameBase.sprites[3].type == 21
                || GameBase.sprites[4].flags[3] && GameBase.sprites[4].type == 21);
        Game.frames(30);
        GameData.pieces = 0;
        Game.press('9');
        assertFalse(GameBase.sprites[3].flags[3] || GameBase.sprites[4].flags[3]);
    }

    @Test
    public void climbsARopeWith2AndDropsThroughAPlatformWith8Twice() {
        // Map 102: a platform over columns 39 to 44 of row 19 with a rope in column 39.
        at(102, 660, 303);
        Game.hold(-3, () -> hero().posX >> 8 <= 636, 40);
        Game.readUntil(() -> Game.getInt("messageMode") == 0);
        Game.press('2');
        Game.readUntil(() -> Game.getInt("messageMode") == 0);
        assertEquals(14, hero().action);
        assertEquals(632, hero().posX >> 8);
        Game.hold('2', () -> hero().posY < 280 << 8, 30);
        assertTrue(hero().posY < 280 << 8);
        at(102, 680, 303);
        // A quick double tap: the second press within 7 frames of the first (tried again should
        // a busy machine hold the test back longer).
        int down = GameCanvas.keyToMask('8');
        for (int i = 0; i < 6 && hero().posY >> 8 <= 303; i++) {
            Game.key('8', true);
            Game.waitFor(() -> (GameBase.lastKeys & down) != 0);
            Game.key('8', false);
            Game.waitFor(() -> (GameBase.lastKeys & down) == 0);
        }
        // It falls through instead of blocking.
        Game.waitFor(() -> hero().posY > 310 << 8);
    }
}
