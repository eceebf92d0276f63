package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu and the NPC screens, played on map 1 where the NPCs stand. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest {
    @BeforeClass
    public static void play() {
        GameBase.skipSleep = true;
        Game.toPlay();
    }

    /** Reads the messages that the last job left on the play screen. */
    private static void readMessages() {
        while (Game.getInt("messageMode") != 0 || GameBase.waiting) {
            Game.press(-5);
        }
    }

    /** Puts the hero on the NPC of this type and talks to it. */
    private static void talkTo(int type) {
        readMessages();
        for (int i = 5; i < GameBase.spriteCount; i++) {
            if (GameBase.sprites[i] != null && GameBase.sprites[i].type == type) {
                GameBase.sprites[0].posX = GameBase.sprites[i].posX;
            }
        }
        Game.frames(2);
        Game.press(-5);
    }

    private static int count(int item) {
        return GameData.itemData[item * GameData.DATA_LEN + GameData.COUNT];
    }

    /** Presses back until play resumes, and checks the map is loaded again. */
    private static void backToPlay() {
        for (int i = 0; i < 5 && GameBase.state != 7; i++) {
            Game.press(-7);
        }
        assertEquals(7, GameBase.state);
        assertNotNull(GameBase.map);
    }

    /** Opens the in-game menu on row n. */
    private static void menuRow(int n) {
        readMessages();
        Game.press(-7);
        assertEquals(17, GameBase.state);
        for (int i = 0; i < n; i++) {
            Game.press(-2);
        }
        Game.press(-5);
    }

    @Test
    public void aBoughtEquipmentIsInTheSellListAndSellsForHalf() {
        GameData.money = 1000;
        talkTo(18);
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 20);
        Game.press(-5);
        Game.press(-5);
        Game.press(-5);
        assertEquals(800, GameData.money);
        assertEquals(1, count(1));
        backToPlay();
        talkTo(18);
        Game.press(-2);
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 20 && GameCanvas.menuPage == 1);
        Game.press(-2);
        Game.press(-5);
        Game.press(-5);
        Game.press(-5);
        assertEquals(900, GameData.money);
        assertEquals(0, count(1));
        // The sold item was the last row: the cursor comes back onto the list.
        Game.frames(1);
        assertEquals(0, Game.getInt("listCursor"));
        backToPlay();
        // Below the fourth row the list scrolls: its fifth item, 6, comes after 1, 2, 3 and 5
        // (4 has no price).
        talkTo(18);
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 20);
        for (int i = 0; i < 4; i++) {
            Game.press(-2);
        }
        Game.press(-5);
        Game.press(-5);
        Game.press(-5);
        assertEquals(1, count(6));
        assertEquals(100, GameData.money);
        backToPlay();
    }

    @Test
    public void bPotionsBoughtInTwosRaiseTheHp() {
        GameData.money = 1000;
        talkTo(15);
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 20 && GameCanvas.menuPage == 2);
        Game.press(-5);
        Game.press(-4);
        Game.press(-5);
        Game.press(-5);
        Game.press(-5);
        assertTrue(count(16) > 1);
        assertEquals(1000 - 50 * count(16), GameData.money);
        backToPlay();
        GameData.currentEnergy = 10;
        menuRow(4);
        Game.press(-2);
        Game.press(-5);
        assertEquals(12, GameCanvas.menuPage);
        Game.press(-5);
        Game.press(-5);
        Game.press(-5);
        assertTrue(GameData.currentEnergy > 10);
        assertEquals((1000 - GameData.money) / 50 - 1, count(16));
        backToPlay();
    }

    @Test
    public void cEquippingChangesTheWeaponAndTheStats() {
        GameData.itemData[2 * GameData.DATA_LEN + GameData.COUNT] = 1;
        int attack = GameData.getAttack();
        menuRow(3);
        Game.press(-5);
        assertEquals(11, GameCanvas.menuPage);
        Game.press(-2);
        Game.press(-5);
        Game.press(-5);
        Game.press(-5);
        assertEquals(2, GameData.equipSlots[1]);
        assertEquals(attack + 170, GameData.getAttack());
        // Owned weapons 0, 3, 5, 6 and 7: the fifth row, past the scroll, is 7.
        for (int item : new int[] {3, 5, 7}) {
            GameData.itemData[item * GameData.DATA_LEN + GameData.COUNT] = 1;
        }
        for (int i = 0; i < 4; i++) {
            Game.press(-2);
        }
        Game.press(-5);
        Game.press(-5);
        Game.press(-5);
        assertEquals(7, GameData.equipSlots[1]);
        backToPlay();
    }

    @Test
    public void dASkillPointRaisesASkill() {
        GameData.bonusPoints = 1;
        GameData.skillLevels[0] = 0;
        menuRow(2);
        assertEquals(3, GameCanvas.menuPage);
        Game.press(-5);
        assertEquals(1, GameData.skillLevels[0]);
        assertEquals(0, GameData.bonusPoints);
        backToPlay();
    }

    /** Picks "Nhiệm vụ" on the NPC's screen and hands in the task on this row of its list. */
    private static void handInTask(int row) {
        Game.press(-5);
        assertEquals(24, GameBase.state);
        for (int i = 0; i < row; i++) {
            Game.press(-2);
        }
        Game.press(-5);
        Game.readUntil(() -> GameBase.state == 7 && !GameBase.waiting && Game.getInt("messageMode") == 0);
    }

    @Test
    public void eTheTeacherTeachesASkillForMoneyAndRewardsItsTask() {
        GameData.money = 1000;
        GameData.skillLevels[0] = 0;
        talkTo(16);
        assertEquals(25, GameBase.state);
        // "Nhiệm vụ" comes first while the teacher has a task open.
        Game.press(-2);
        Game.press(-5);
        Game.press(-5);
        Game.waitFor(() -> GameCanvas.menuPage == 2);
        while (GameBase.waiting) {
            Game.press(-5);
        }
        Game.press(-5);
        assertEquals(1, GameData.skillLevels[0]);
        assertEquals(850, GameData.money);
        assertEquals(3, GameData.getStatus(14));
        Game.press(-5);
        backToPlay();
        // Far from a level-up, the reward of 30 counts (40 + 7 * 30) / 2.
        GameData.playerLevel = 10;
        GameData.experience = 0;
        talkTo(16);
        handInTask(0);
        assertEquals(4, GameData.getStatus(14));
        assertEquals(950, GameData.money);
        assertEquals(125, GameData.experience);
    }

    @Test
    public void eWithEverySkillAtItsMostTheTeachersEmptyListTakesNoConfirm() {
        for (int i = 0; i < GameData.skillLevels.length; i++) {
            GameData.skillLevels[i] = (byte) GameData.maxSkillLevels[i];
        }
        talkTo(16);
        if (((String[]) Game.get("labels")).length == 3) {
            Game.press(-2);
        }
        Game.press(-5);
        Game.waitFor(() -> GameCanvas.menuPage == 1);
        assertEquals(-1, GameData.menuIds[0]);
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            Game.press(-5);
            Game.frames(2);
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
        assertEquals(1, GameCanvas.menuPage);
        backToPlay();
    }

    @Test
    public void fTheSaveNpcWritesNothingWhenDeclined() throws Exception {
        talkTo(4);
        Game.waitFor(() -> GameBase.state == 26);
        Game.press(-5);
        assertTrue((Boolean) Game.get("savePromptOpen"));
        Game.press(-4);
        Game.press(-5);
        assertEquals(false, Game.get("savePromptOpen"));
        assertEquals(null, Game.record(0));
    }

    @Test
    public void gAQuizResultUnlocksTheTitleTheRenamePageShows() {
        // As story stage 10 opens the examiner's quiz, at its last question
        Game.betweenFrames(() -> {
            Game.call("loadCommonImages");
            Game.set("quizIndex", 19);
            GameBase.state = 21;
        });
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals(1, Game.getInt("correctCount"));
        Game.press(-5);
        Game.press(-5);
        assertEquals(7, GameBase.state);
        assertTrue(GameData.unlockedFlags[4]);
        menuRow(1);
        Game.press(-5);
        assertEquals(8, GameCanvas.menuPage);
        for (int i = 0; i < 4; i++) {
            Game.press(-2);
        }
        Game.press(-5);
        assertEquals("Tiến sĩ", GameData.titleDescriptions[GameData.equipSlots[0] * 3]);
        backToPlay();
    }

    @Test
    public void gBTheQuizBackKeyAsksWhetherToGoOn() {
        // The quiz at its first question (the last test left its result screen's menuState)
        Game.betweenFrames(() -> {
            Game.call("loadCommonImages");
            GameCanvas.menuState = 0;
            GameBase.state = 21;
        });
        Game.press(-7);
        assertEquals(3, GameCanvas.menuState);
        // "Có" goes back to the same question
        Game.press(-5);
        assertEquals(0, GameCanvas.menuState);
        assertEquals(0, Game.getInt("quizIndex"));
        // "Không" shows the result screen
        Game.press(-7);
        Game.press(-4);
        assertEquals(4, GameCanvas.menuState);
        Game.press(-5);
        assertEquals(5, GameCanvas.menuState);
        Game.press(-5);
        assertEquals(7, GameBase.state);
    }

    @Test
    public void hTheGuideHandsInAReadyMainTaskAndOpensTheNext() {
        int money = GameData.money;
        // As the end of story quests 13 to 17 does
        GameData.setStatus(GameData.currentMainTask, 3);
        talkTo(6);
        assertEquals(27, GameBase.state);
        handInTask(0);
        assertEquals(4, GameData.getStatus(0));
        assertEquals(money + 200, GameData.money);
        assertEquals(1, GameData.currentMainTask);
        assertEquals(2, GameData.getStatus(1));
    }

    @Test
    public void iTheGuideOpensTheWorldMap() {
        talkTo(6);
        assertEquals(27, GameBase.state);
        Game.press(-2);
        Game.press(-5);
        assertEquals(22, GameBase.state);
    }

    @Test
    public void jOn101TheSaveNpcReadiesTheSaveTaskThatTheGuideRewards() throws Exception {
        SceneRouter.loadMap(101);
        // Read the map's first texts, then beat its fighters, who would come to the hero and strike
        Game.readUntil(() -> GameBase.mapId == 101 && GameBase.state == 7 && Game.getInt("gameMode") == 2
                && Game.getInt("messageMode") == 0);
        Game.defeat(10);
        Game.waitFor(() -> GameBase.sprites[0].action != 19);
        talkTo(4);
        Game.waitFor(() -> GameBase.state == 26);
        Game.press(-5);
        Game.press(-5);
        assertEquals(false, Game.get("savePromptOpen"));
        // The slot holds the game saved here: its first number is the map
        assertEquals(101, new DataInputStream(new ByteArrayInputStream(Game.record(0))).readInt());
        assertEquals(3, GameData.getStatus(15));

        SceneRouter.loadMap(1);
        Game.readUntil(() -> GameBase.mapId == 1 && GameBase.state == 7 && Game.getInt("messageMode") == 0);
        int money = GameData.money;
        GameData.playerLevel = 10;
        GameData.experience = 0;
        talkTo(6);
        // The list holds task 1, opened by the hand-in above, then task 15.
        handInTask(1);
        assertEquals(4, GameData.getStatus(15));
        assertEquals(money + 100, GameData.money);
        assertEquals(125, GameData.experience);
    }
}
