/*
 * Checks the GameData menu builders against the task table and texts read from the resources. Each
 * test sets task statuses with setStatus, builds a menu, and compares menuLabels and menuIds. An
 * id of -1 marks a header or the empty entry.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import engine.ResourceLoader;

/** The GameData rules the menus and NPC screens rest on, on the shipped task table. */
public class ScreenRulesTest {
    @Before
    public void tasks() {
        // Reloaded before each test, so statuses set by one test do not carry into the next.
        GameData.taskDefaults = ResourceLoader.loadInts("/TaskDate.bin");
        GameData.taskTable = GameData.taskDefaults.clone();
        GameData.taskTexts = ResourceLoader.loadTaskTexts("/TaskText.bin");
    }

    @Test
    public void anNpcTaskListHasItsHeaderAndOnlyOpenTasksOfItsCategory() {
        // Task 15 at status 4 is left out of category 14's list. Task 1 at status 1 stays, giving
        // ids -1 (header), 0 and 1.
        GameData.setStatus(15, 4);
        GameData.setStatus(1, 1);
        GameData.buildTaskMenu(14);
        assertArrayEquals(new String[] {"Danh sách nhiệm vụ", "Trừ hại cho dân", "Vào kinh ứng thí"}, GameData.menuLabels);
        assertArrayEquals(new int[] {-1, 0, 1}, GameData.menuIds);
        GameData.buildTaskMenu(16);
        // Category 16 has no open tasks, so only the header remains.
        assertEquals(1, GameData.menuLabels.length);
    }

    @Test
    public void theQuestPageListsTasksUnderWayOrNone() {
        GameData.setStatus(14, 3);
        GameData.setStatus(15, 1);
        GameData.buildQuestMenu();
        assertArrayEquals(new int[] {0, 14}, GameData.menuIds);
        assertEquals("Trừ hại cho dân(tuyến chính)", GameData.menuLabels[0]);
        GameData.setStatus(0, 4);
        GameData.setStatus(14, 4);
        GameData.buildQuestMenu();
        assertArrayEquals(new String[] {"Vô"}, GameData.menuLabels);
    }

    @Test
    public void theTeacherHasNothingLeftToLearnOnceEverySkillIsAtItsMaximum() {
        // skillLevels is shared static state, so it is copied and put back in finally.
        byte[] levels = GameData.skillLevels.clone();
        try {
            GameData.skillLevels = new byte[] {2, 2, 2, 2, 2, 2, 2, 2, 2};
            GameData.buildLearnableSkillMenu();
            assertArrayEquals(new int[] {-1}, GameData.menuIds);
        } finally {
            GameData.skillLevels = levels;
        }
    }
}
