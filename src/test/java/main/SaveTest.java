/*
 * Checks saving and loading of game slots: saving at the save NPC, loading and deleting from the
 * slots screen (state 18), reloading after death, and the record's layout. saveAtNpc jumps
 * straight to the NPC's state and answers its prompt. toMainMenu forces the death dialog and
 * declines it, returning to the main menu. Game.record reads a slot's raw bytes, and null means
 * the slot is empty.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {
    /** Leaves the game for the main menu by declining to go on at death. */
    private static void toMainMenu() {
        // Raises the death dialog directly, with menuState 2 as the declining choice, so no fight
        // is needed.
        GameCanvas.deathPending = true;
        GameCanvas.menuState = 2;
        answerDeath();
        Game.waitFor(() -> GameBase.state == 5 && Game.getInt("menuInputWait") >= 7);
    }

    /** Confirms the death dialog once the notes shown before it are closed. */
    private static void answerDeath() {
        // Each confirm closes one note before the dialog. The bound of 10 stops the loop if the
        // dialog never clears.
        for (int i = 0; i < 10 && GameCanvas.deathPending; i++) {
            Game.press(-5);
        }
    }

    /** Saves through the save NPC's menu (state 67) and the prompt that follows it. */
    private static void saveAtNpc() {
        // Setting the state by hand opens the save NPC's menu without walking to it. State 26 is
        // the screen it moves on to.
        GameBase.state = 67;
        Game.waitFor(() -> GameBase.state == 26);
        Game.press(-5);
        // The first confirm opens the save prompt and the second accepts it. The wait for the
        // prompt to close means the write has finished.
        Game.waitFor(() -> GameBase.state == 7 && (Boolean) Game.get("savePromptOpen"));
        Game.press(-5);
        Game.waitFor(() -> !(Boolean) Game.get("savePromptOpen"));
    }

    @Test
    public void savedAtTheNpcLoadsFromTheSlotsScreenAndIsDeleted() throws Exception {
        Game.toPlay();
        // Values unlikely to be defaults, so the load below can only match them by reading them
        // from the slot.
        GameData.money = 4321;
        GameData.playerLevel = 7;
        GameData.experience = 555;
        GameData.itemData[150] = 9;
        GameData.equipSlots[3] = 12;
        int x = GameBase.sprites[0].posX;
        saveAtNpc();
        assertTrue(Game.record(0) != null);

        toMainMenu();
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 18);
        assertTrue(((boolean[]) Game.get("slotHasSave"))[0]);
        // The first confirm picks slot 0, the second loads it.
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 7 && GameBase.sprites[0] != null);
        assertEquals(1, GameBase.mapId);
        // The raw fixed-point posX is compared, so the position is restored exactly and not just
        // to the pixel.
        assertEquals(x, GameBase.sprites[0].posX);
        assertEquals(4321, GameData.money);
        assertEquals(7, GameData.playerLevel);
        assertEquals(555, GameData.experience);
        assertEquals(9, GameData.itemData[150]);
        assertEquals(12, GameData.equipSlots[3]);

        toMainMenu();
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 18);
        Game.press(-5);
        // Moves from the load choice to delete on the slot's options before the two confirms.
        Game.press(-4);
        Game.press(-5);
        Game.press(-5);
        assertFalse(((boolean[]) Game.get("slotHasSave"))[0]);
        assertEquals(null, Game.record(0));
    }

    @Test
    public void continuingAfterDeathReloadsTheSlotOverTheReleasedTables() throws Exception {
        Game.toPlay();
        GameData.money = 77;
        saveAtNpc();
        // Changed after the save, so money reading 77 later shows that the slot, and not play, set
        // it.
        GameData.money = 5;
        // A fighter on 102 beats the hero below zero life, which opens the death dialog on "Có".
        SceneRouter.loadMapAt(102, 200, 351, 0);
        Game.waitFor(() -> GameBase.state == 7 && GameBase.mapId == 102);
        // One point of life makes the fighter's first hit fatal.
        GameData.currentEnergy = 1;
        Game.readUntil(() -> GameCanvas.deathPending);
        assertEquals(1, GameCanvas.menuState);
        // The paid revival is offered first; unpaid, it is declined.
        java.lang.reflect.Field shopOpen = Shop.class.getDeclaredField("active");
        shopOpen.setAccessible(true);
        for (int i = 0; i < 10 && shopOpen.getBoolean(null); i++) {
            Game.press(-7);
        }
        answerDeath();
        Game.waitFor(() -> GameBase.state == 7 && GameData.money == 77);
        // The item table is rebuilt at its full 189 entries by the reload.
        assertEquals(189, GameData.itemData.length);
    }

    @Test
    public void aSlotSavedTwiceLoadsEveryTableOfTheLaterSaveInItsOrder() throws Exception {
        Game.toPlay();
        // No frame runs while the tables are worked on
        GameBase.paused = true;
        Game.sleep(300);
        try {
            Game.call("saveGame", int.class, 2);
            // The record length is kept, so the second save of different values can be checked to
            // write the same size.
            int length = Game.record(2).length;

            // Every saved table and value set apart from its start value
            int[] mapDrops = ((int[][]) Game.get("mapDrops"))[8];
            boolean[] flags = (boolean[]) Game.get("flags");
            byte[][] levelFlags = (byte[][]) Game.get("levelFlags");
            GameBase.mapId = 204;
            GameData.money = 99999;
            GameData.comboLengthB = 4;
            GameData.cooldown = 3;
            GameData.knifeThrowUses = 6;
            GameData.optionEnabled = false;
            GameBase.sprites[0].posX = 12345;
            GameBase.sprites[0].posY = 6789;
            for (int i = 0; i < GameData.itemData.length; i++)
                GameData.itemData[i] = i * 7;
            for (int i = 0; i < GameData.taskTable.length; i += 8)
                GameData.taskTable[i + 3] = i + 1000;
            GameData.equipSlots[4] = 6;
            GameData.skillLevels[8] = 5;
            GameData.statPoints[3] = 11;
            GameData.unlockedFlags[12] = true;
            levelFlags[6][0] = 2;
            flags[flags.length - 1] = !flags[flags.length - 1];
            mapDrops[5] = 1;
            // Copies taken after every change, as the expected result of the load.
            boolean[] savedFlags = flags.clone();
            int[] items = GameData.itemData.clone();
            int[] stats = GameData.taskTable.clone();
            Game.call("saveGame", int.class, 2);

            byte[] data = Game.record(2);
            assertEquals(length, data.length);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The record starts with the map id as an int. Skipping 34 bytes reaches the int
            // holding money.
            assertEquals(204, in.readInt());
            in.skipBytes(34);
            assertEquals(99999, in.readInt());

            // Every value is reset to something else, so each assertion after loadGame proves it
            // came from the record.
            GameBase.mapId = GameData.money = GameData.cooldown = GameData.knifeThrowUses = 0;
            GameData.comboLengthB = 0;
            GameData.optionEnabled = true;
            // A fresh zeroed array of the same length, so the item table must be filled again from
            // the slot.
            GameData.itemData = new int[items.length];
            for (int i = 0; i < GameData.taskTable.length; i += 8)
                GameData.taskTable[i + 3] = 0;
            GameData.equipSlots[4] = GameData.statPoints[3] = 0;
            GameData.skillLevels[8] = 0;
            GameData.unlockedFlags[12] = false;
            levelFlags[6][0] = 0;
            flags[flags.length - 1] = !flags[flags.length - 1];
            mapDrops[5] = 0;
            assertEquals(true, Game.call("loadGame", int.class, 2));
            assertEquals(204, GameBase.mapId);
            assertEquals(99999, GameData.money);
            assertEquals(4, GameData.comboLengthB);
            assertEquals(3, GameData.cooldown);
            assertEquals(6, GameData.knifeThrowUses);
            assertFalse(GameData.optionEnabled);
            // The saved hero position comes back in savedHeroX and savedHeroY rather than on the
            // sprite.
            assertEquals(12345, GameData.savedHeroX);
            assertEquals(6789, GameData.savedHeroY);
            assertArrayEquals(items, GameData.itemData);
            assertArrayEquals(stats, GameData.taskTable);
            assertEquals(6, GameData.equipSlots[4]);
            assertEquals(5, GameData.skillLevels[8]);
            assertEquals(11, GameData.statPoints[3]);
            assertTrue(GameData.unlockedFlags[12]);
            assertEquals(2, levelFlags[6][0]);
            assertArrayEquals(savedFlags, flags);
            assertEquals(1, mapDrops[5]);
        } finally {
            // Puts the globals back so later tests do not start paused on map 204.
            GameData.savedHeroX = GameData.savedHeroY = 0;
            GameBase.mapId = 1;
            GameBase.paused = false;
        }
    }
}
