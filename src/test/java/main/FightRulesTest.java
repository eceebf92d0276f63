/*
 * Checks the rules the fighting game rests on by calling key, camera, stat, damage and tile
 * methods directly on statics the test builds itself, not through real frames. device starts the
 * emulator once for the class, waits for its start-up state 8, then sets state 0 so that the frame
 * loop leaves the statics to the tests. setUp runs before each test: it reloads the 22 animations,
 * enters and loads map 101, resets the camera, puts five Player slots and one fighter in slot 5,
 * and resets hero stats, equipment, shop grants and the pause and block flags. Each test changes
 * these shared statics and relies on setUp to restore them.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the hero, the fighters and the HUD rest on: keys, camera, stats, damage, tiles. */
public class FightRulesTest {
    /**
     * These are the same objects as slots 0 and 5 of GameBase.sprites, so a change made through
     * either one reaches the code under test.
     */
    private Sprite hero, enemy;

    /** The canvas class needs the device; the frame loop is ended so that it leaves the statics alone. */
    @BeforeClass
    public static void device() {
        Game.start();
        Game.waitFor(() -> GameBase.state == 8);
        GameBase.state = 0;
        // Leaves 300 ms for the loop thread to act on state 0 before setUp starts writing the
        // statics.
        Game.sleep(300);
    }

    @Before
    public void setUp() throws IOException {
        GameBase.animations = new Animation[22];
        for (int i = 0; i < 22; i++) {
            // Animation i is read from /anim/i.anim, so the array index and the file number agree,
            // 0 to 21.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/anim/" + i + ".anim"));
            (GameBase.animations[i] = new Animation()).load(in, i);
        }
        GameCanvas.animFrames = new Image[22];
        SceneRouter.enterLevel(101);
        LevelManager.loadLevel();
        // The camera is reset after the map loads; the camera test depends on the bounds of map
        // 101 (496 x 320 px).
        Camera.resetCamera();
        GameBase.sprites = new Sprite[] {hero = new Player(), new Player(), new Player(), new Player(), new Player(),
                enemy = new Sprite()};
        GameBase.spriteCount = 6;
        for (int i = 0; i < 6; i++) {
            // The first value is the type: slots 0 to 4 take their own index and the fighter takes
            // 9. The fighter's 10 is the level that the contact test reads, giving 5000 + 60 * 10
            // * 10 = 11000 hp.
            GameBase.sprites[i].init(new short[] {(short) (i == 5 ? 9 : i), 0, 8, 100, 0, (short) (i == 5 ? 10 : 0),
                    0, (short) (i == 5 ? 115 : 100), 303, 0, 0}, 0, i);
        }
        GameData.playerLevel = 1;
        GameData.experience = 0;
        GameData.currentEnergy = 100;
        GameData.defeats = 0;
        // Slot 0 is the title and slot 1 the weapon; the two -1 entries are the slots the tests
        // never read.
        GameData.equipSlots = new int[] {0, 0, -1, -1, -1};
        GameCanvas.deathPending = false;
        // With no shop grants, attack and defence stay at the base values of 235 and 1.
        Shop.grantedItem1 = Shop.grantedItem3 = Shop.grantedItem4 = false;
        GameBase.paused = GameCanvas.blocked = false;
    }

    @Test
    public void keysShareBitsWithTheirDigitsAndTestTheNewOrTheHeldWord() {
        // Each soft key sets its digit's bit plus one bit of its own (1024, 16384, 2048), so the
        // arrow key and its digit test the same.
        assertEquals(GameCanvas.keyToMask('2') | 1024, GameCanvas.keyToMask(-1));
        assertEquals(GameCanvas.keyToMask('5') | 16384, GameCanvas.keyToMask(-5));
        assertEquals(GameCanvas.keyToMask('8') | 2048, GameCanvas.keyToMask(-2));
        assertEquals(0, GameCanvas.keyToMask('a'));
        // pressedKeys is the new word and lastKeys the held word: a true argument tests the new
        // word and a false argument the held one, which is why '2' passes only with true and '8'
        // passes only with false.
        GameBase.pressedKeys = GameCanvas.keyToMask('2');
        GameBase.lastKeys = GameCanvas.keyToMask('8') | GameCanvas.keyToMask('4');
        assertTrue(GameCanvas.isUpPressed(true));
        assertFalse(GameCanvas.isUpPressed(false));
        assertTrue(GameCanvas.isDownPressed(false));
        assertFalse(GameCanvas.isDownPressed(true));
        assertTrue(GameCanvas.isLeftPressed(false));
        GameBase.pressedKeys = GameCanvas.keyToMask('1') | GameCanvas.keyToMask('3') | GameCanvas.keyToMask('7')
                | GameCanvas.keyToMask('9') | GameCanvas.keyToMask(-5);
        assertTrue(GameCanvas.isSelectPressed(true) && GameCanvas.isBackPressed(true) && GameCanvas.isStartPressed(true)
                && GameCanvas.isMenuPressed(true) && GameCanvas.isAttackPressed(true));
        // A dead hero, a pause or a camera move take every key away.
        GameData.currentEnergy = -1;
        assertFalse(GameCanvas.isAttackPressed(true));
        GameData.currentEnergy = 0;
        GameCanvas.blocked = true;
        assertFalse(GameCanvas.isAttackPressed(true) || GameCanvas.isLeftPressed(false));
        GameCanvas.blocked = false;
        GameBase.paused = true;
        assertFalse(GameCanvas.isMenuPressed(true));
        // Clears both words so that no key carries into later tests.
        GameBase.pressedKeys = GameBase.lastKeys = 0;
    }

    @Test
    public void theCameraCentresEasesStaysInItsBoundsAndShakes() {
        // Hero at (300, 200) centres the 320 x 240 view: 300 - 160 = 140 and 200 - 120 = 80.
        GameBase.cameraX = GameBase.cameraY = 0;
        hero.anchorX = hero.anchorY = 0;
        hero.posX = 300 << 8;
        hero.posY = 200 << 8;
        Camera.followTarget(true, hero);
        assertEquals(140, GameBase.cameraX);
        assertEquals(80, GameBase.cameraY);
        // A far target is followed 32 px a frame, a near one 1 px.
        hero.posX = 460 << 8;
        Camera.followTarget(false, hero);
        assertEquals(172, GameBase.cameraX);
        // The target is 145 from 172, a move of 4; then 165 from 168, a move of 1. The step
        // shrinks with the distance.
        hero.posX = 305 << 8;
        Camera.followTarget(false, hero);
        assertEquals(168, GameBase.cameraX);
        hero.posX = 325 << 8;
        Camera.followTarget(false, hero);
        assertEquals(167, GameBase.cameraX);
        // Map 101 is 31 x 20 tiles: the view stays inside 496 x 320.
        hero.posX = 1000 << 8;
        hero.posY = 1000 << 8;
        Camera.followTarget(true, hero);
        assertEquals(176, GameBase.cameraX);
        assertEquals(80, GameBase.cameraY);
        Camera.setBounds(-1, -1);
        // The camera stays at 176 and the hero is pushed to 188, 12 px inside the view's left
        // edge.
        hero.posX = 20 << 8;
        Camera.followTarget(true, hero);
        assertEquals(176, GameBase.cameraX);
        assertEquals(188, hero.posX >> 8);
        Camera.resetCamera();
        hero.posY = 200 << 8;
        Camera.followTarget(true, hero);
        // The shake lifts the view 3 px for one frame (77), then it returns to 80 with shakeY at
        // 0.
        Camera.queueShake(1, 3);
        Camera.followTarget(false, hero);
        assertEquals(77, GameBase.cameraY);
        Camera.followTarget(false, hero);
        assertEquals(80, GameBase.cameraY);
        assertEquals(0, GameBase.shakeY);
    }

    @Test
    public void statsFollowTheLevelTheWeaponAndTheTitle() {
        // Weapon 0 adds 30 attack.
        assertEquals(100, GameData.getMaxHp());
        assertEquals(200, GameData.getMaxMp());
        assertEquals(235, GameData.getAttack());
        assertEquals(1, GameData.getDefence());
        // Title 1 adds 50 life.
        GameData.equipSlots[0] = 1;
        assertEquals(150, GameData.getMaxHp());
        assertEquals(235, GameData.getAttack());
        // Damage is either the attack or double it: 235 or 470.
        int damage = GameData.getDamage();
        assertTrue(damage == 235 || damage == 470);
        // Together, these two grants double the attack and add 1 to defence.
        Shop.grantedItem4 = Shop.grantedItem1 = true;
        assertEquals(470, GameData.getAttack());
        assertEquals(2, GameData.getDefence());
    }

    @Test
    public void experienceLevelsUpRefillsLifeAndGivesASkillPointEveryThirdLevel() {
        int points = GameData.bonusPoints;
        GameData.currentEnergy = 5;
        // Each gainExp(10) adds 55 here; the second one passes level 1's need, leaves 8 and
        // refills life to level 2's maximum of 120.
        GameData.gainExp(10);
        assertEquals(55, GameData.experience);
        assertEquals(1, GameData.playerLevel);
        GameData.gainExp(10);
        assertEquals(2, GameData.playerLevel);
        assertEquals(8, GameData.experience);
        assertEquals(120, GameData.currentEnergy);
        // (40 + 2100) / 2 carries over three levels at once: 208, 318 and 432 for levels 2 to 4.
        GameData.experience = 0;
        GameData.gainExp(300);
        assertEquals(5, GameData.playerLevel);
        assertEquals(1070 - 208 - 318 - 432, GameData.experience);
        assertEquals(points + 1, GameData.bonusPoints);
        // At level 30, experience stops at getExpToNext instead of levelling.
        GameData.playerLevel = 30;
        GameData.gainExp(10);
        assertEquals(GameData.getExpToNext(), GameData.experience);
    }

    @Test
    public void lifeAndAngerStayInTheirBoundsAndDeathComesBelowZero() {
        // Life is capped at the maximum of 100; falling to exactly 0 is not death, but going below
        // zero sets deathPending and menuState 1 and clamps life at 0.
        GameData.gainEnergy(500);
        assertEquals(100, GameData.currentEnergy);
        GameData.loseEnergy(100);
        assertFalse(GameCanvas.deathPending);
        GameData.loseEnergy(1);
        assertTrue(GameCanvas.deathPending);
        assertEquals(1, GameCanvas.menuState);
        assertEquals(0, GameData.currentEnergy);
        // Progress past 200 becomes a piece: 190 + 20 gives 3 pieces and 0 progress; at 3 pieces,
        // progress caps at 200 instead.
        GameData.pieces = 2;
        GameData.progress = 190;
        GameData.gainProgress(20);
        assertEquals(3, GameData.pieces);
        assertEquals(0, GameData.progress);
        GameData.gainProgress(250);
        assertEquals(3, GameData.pieces);
        assertEquals(200, GameData.progress);
    }

    @Test
    public void aFighterTakesItsLevelsLifeAndHurtsOnContactUnlessTheHeroBlocksOrIsImmune() {
        assertEquals(5000 + 60 * 10 * 10, enemy.hp);
        enemy.updateBehavior();
        // Level 10 type 9 hits for 60, less the defence of 1.
        assertEquals(100 - 59, GameData.currentEnergy);
        // Action 19 with cooldown 45 is the hurt state; while the cooldown runs, the second
        // contact does no damage, and action 13 (the block) also takes none.
        assertEquals(19, hero.action);
        assertEquals(45, hero.cooldown);
        // It faces the fighter and is thrown back from it.
        assertFalse(hero.flags[0]);
        assertTrue(hero.velX < 0);
        enemy.updateBehavior();
        assertEquals(41, GameData.currentEnergy);
        hero.cooldown = 0;
        hero.setAction(13, 1);
        enemy.updateBehavior();
        assertEquals(41, GameData.currentEnergy);
        // A level-0 fighter still hurts by 1.
        enemy.params[0] = 0;
        hero.setAction(0, 1);
        enemy.updateBehavior();
        assertEquals(40, GameData.currentEnergy);
    }

    @Test
    public void theHerosAttackBoxesHurtFightersWhoPauseAndAtZeroLifeDieForExperienceAndKillTitles() {
        // Action 44 is the first blow of the combo; the fighter's 10-frame cooldown is what stops
        // a second hit and its own contact damage.
        hero.setAction(44, 1);
        enemy.updateBehavior();
        assertTrue(enemy.hp == 11000 - 235 || enemy.hp == 11000 - 470);
        assertEquals(10, enemy.cooldown);
        // Still reeling: no second hit, and it does not hurt the hero.
        int hp = enemy.hp;
        hero.setAction(0, 1);
        enemy.updateBehavior();
        assertEquals(hp, enemy.hp);
        assertEquals(100, GameData.currentEnergy);
        enemy.cooldown = 0;
        enemy.hp = 1;
        // Kill number 10 unlocks flag 8 and gives (40 + 7 * 20) / 2 = 90 experience.
        GameData.defeats = 9;
        hero.setAction(44, 1);
        enemy.updateBehavior();
        assertFalse(enemy.flags[3]);
        assertEquals((40 + 7 * 20) / 2, GameData.experience);
        assertEquals(10, GameData.defeats);
        assertTrue(GameData.unlockedFlags[8]);
        enemy.flags[3] = true;
        // Zero hp alone is enough for updateBehavior to end the fighter, with no blow needed.
        enemy.hp = enemy.cooldown = 0;
        GameData.defeats = 10;
        GameData.unlockedFlags[9] = false;
        enemy.updateBehavior();
        // The 11th kill earns no title.
        assertFalse(enemy.flags[3]);
        assertEquals(11, GameData.defeats);
        assertFalse(GameData.unlockedFlags[9]);
    }

    @Test
    public void theMapSidesAreWallsAndAFighterOffALedgeFalls() {
        hero.posX = 12 << 8;
        // A velX of -2048 is 8 px in the 8-bit fraction; from x 12, the left wall stops the hero
        // at 10.
        hero.velX = -2048;
        hero.moveWithCollision(false);
        assertEquals(10, hero.posX >> 8);
        // Map 102: a platform (tile 4) over columns 0 to 5 of row 19.
        SceneRouter.enterLevel(102);
        LevelManager.loadLevel();
        enemy.params[0] = 0;
        // The fighter walks (action 12) from x 90 past the platform's end at 96 (6 tiles of 16
        // px), falls and lands at y 351, the hero's height.
        enemy.posX = 90 << 8;
        enemy.posY = 303 << 8;
        enemy.setAction(12, 1);
        hero.posX = 300 << 8;
        hero.posY = 351 << 8;
        for (int i = 0; i < 40; i++) {
            enemy.update();
        }
        assertEquals(351, enemy.posY >> 8);
        assertTrue(enemy.posX >> 8 > 96);
    }
}
