package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The GameData rules the menus and NPC screens rest on. */
public class ScreenRulesTest {
    /** Task records of 8 ints: status digit, linked items, category, ... */
    private static void tasks(int... statusAndCategory) {
        GameData.slotStats = new int[statusAndCategory.length / 2 * 8];
        GameData.pairData = new int[GameData.slotStats.length];
        GameData.dialogues = new String[statusAndCategory.length / 2][][];
        for (int i = 0; i < statusAndCategory.length / 2; i++) {
            GameData.slotStats[i * 8] = statusAndCategory[i * 2];
            GameData.slotStats[i * 8 + 1] = -1;
            GameData.slotStats[i * 8 + 2] = statusAndCategory[i * 2 + 1];
            GameData.dialogues[i] = new String[][] {{"T" + i}};
        }
    }

    @Test
    public void anNpcTaskListHasItsHeaderAndOnlyOpenTasksOfItsCategory() {
        tasks(1, 13, 4, 13, 3, 13, 2, 14, 0, 13);
        GameData.buildTaskMenu(13);
        assertArrayEquals(new String[] {"Danh sách nhiệm vụ", "T0", "T2"}, GameData.menuLabels);
        assertArrayEquals(new int[] {-1, 0, 2}, GameData.menuIds);
        GameData.buildTaskMenu(16);
        assertEquals(1, GameData.menuLabels.length);
    }

    @Test
    public void theQuestPageListsTasksUnderWayOrNone() {
        tasks(2, 0, 1, 0, 3, 0);
        GameData.buildQuestMenu();
        assertArrayEquals(new int[] {0, 2}, GameData.menuIds);
        tasks(1, 0, 4, 0);
        GameData.buildQuestMenu();
        assertArrayEquals(new String[] {"Vô"}, GameData.menuLabels);
    }

    @Test
    public void theTeacherListsSkillsBelowTheirMaximumAndPricesTheNextLevel() {
        byte[] levels = GameData.skillLevels.clone();
        try {
            GameData.skillLevels = new byte[] {0, 1, 2, 2, 2, 2, 2, 2, 2};
            GameData.buildLearnableSkillMenu();
            assertArrayEquals(new int[] {0, 1}, GameData.menuIds);
            assertEquals(150, GameData.getSkillUpgradeCost(0));
            assertEquals(300, GameData.getSkillUpgradeCost(1));
            assertEquals(1, GameData.getSkillRequiredLevel(0));
            assertEquals(4, GameData.getSkillRequiredLevel(1));
            GameData.skillLevels = new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2};
            GameData.buildLearnableSkillMenu();
            assertArrayEquals(new int[] {-1}, GameData.menuIds);
        } finally {
            GameData.skillLevels = levels;
        }
    }

    @Test
    public void aTitleAddsItsBonusToTheInfoPageStats() {
        GameData.itemData = new int[21 * 9];
        int[] slots = GameData.equipSlots.clone();
        try {
            GameData.equipSlots = new int[] {0, 0, -1, -1, -1};
            int speed = GameData.getSpeed(), crit = GameData.getCritRate(), life = GameData.getMaxHp();
            GameData.equipSlots[0] = 4;
            assertEquals(speed + 10, GameData.getSpeed());
            GameData.equipSlots[0] = 7;
            assertEquals(crit + 40, GameData.getCritRate());
            GameData.equipSlots[0] = 1;
            assertEquals(life + 50, GameData.getMaxHp());
        } finally {
            GameData.equipSlots = slots;
        }
    }

    @Test
    public void aPotionHealsUpToTheLifeCap() {
        GameData.itemData = new int[21 * 9];
        GameData.equipSlots = new int[] {0, 0, -1, -1, -1};
        GameData.currentEnergy = 10;
        GameData.gainEnergy(20);
        assertEquals(30, GameData.currentEnergy);
        GameData.gainEnergy(100000);
        assertEquals(GameData.getMaxHp(), GameData.currentEnergy);
    }

    @Test
    public void handingInARankOneTaskUsesUpItsItemsAndUnequipsThem() {
        tasks(13, 0);
        GameData.slotStats[1] = 500;
        GameData.pairData[1] = 2;
        GameData.itemData = new int[21 * 9];
        GameData.itemData[5 * 9 + 6] = 2;
        GameData.equipSlots = new int[] {0, 5, -1, -1, 5};
        GameData.selectedSlot = 0;
        GameData.submitTask(0);
        assertEquals(0, GameData.itemData[5 * 9 + 6]);
        assertArrayEquals(new int[] {0, -1, -1, -1, -1}, GameData.equipSlots);
    }
}
