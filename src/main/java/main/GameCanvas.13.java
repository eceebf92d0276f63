package main;

import engine.Background;
import engine.Dialog;
import engine.FrameDrawer;
import engine.GameListener;
import engine.MenuState;
import engine.ResourceLoader;
import javax.microedition.lcdui.Image;

/**
 * Game screen that runs the reset, scripted dialogue, message boxes and two-option choices on a
 * fixed 320x240 layout.
 */
public final class GameCanvas extends GameBase implements GameListener {

    public MenuState menu = new MenuState();
    private static Image headImage;
    private static Image dialogImage;
    private static byte menuMode;
    private static boolean busy = false;
    private int frameCounter;
    static int cursor2;
    /**
     * All five entries must be true before dialogue quests 13 to 16 finish their step.
     */
    private static boolean[] flags = {false, false, false, false, false};
    private static byte[][] levelFlags = {{0}, {0}, {0}, {0}, {0}, {0}, {0}};
    static byte difficulty = 0;
    private boolean dialogOpen2;
    private static String dialogText;
    private static boolean levelLoaded;
    private static boolean chainingMode;
    private static int[][][] eventTable;
    private int gameMode;
    private int offsetY;
    private int[][] enemyPaths;
    static int frameDelay;
    private int animFrame, choice;
    static int questId;
    static int lineIndex;
    static int questType;
    static String[] dialogLines;
    private static boolean busy2;
    private static boolean bannerLeft;
    /**
     * Puts all progress back to start values; newGame loads /res1.bin and starts on map 101,
     * otherwise /res2.bin and map 1.
     */
    private void resetState(boolean newGame) {
        graphics.setColor(16711680);
        for (int row = 0; row < eventTable.length; row++) {
            for (int col = 0; col < eventTable[row].length; col++) {
                if (eventTable[row][col] != null) {
                    // Entries are groups of seven ints; only the first of each group is zeroed,
                    // and a trailing group shorter than seven is not touched.
                    for (int slot = 0; slot < eventTable[row][col].length / 7; slot++) {
                        eventTable[row][col][slot * 7] = 0;
                    }
                }
            }
        }
        GameData.initialized = true;
        chainingMode = false;

        GameData.pairData = ResourceLoader.loadInts("/TaskDate.bin");
        GameData.itemNames = ResourceLoader.loadTexts("/resName.bin");
        GameData.notes = ResourceLoader.loadTexts("/resabout.bin");
        GameData.textLines = ResourceLoader.loadDialogs("/dalog.bin");
        GameData.dialogues = ResourceLoader.loadTaskTexts("/TaskText.bin");
        GameData.slotStats = new int[GameData.pairData.length];

        // slotStats is a working copy, so changes to it leave the loaded pairData values as they
        // were.
        System.arraycopy(GameData.pairData, 0, GameData.slotStats, 0, GameData.slotStats.length);

        GameData.money = 0;
        GameData.experience = 0;
        GameData.bonusPoints = 0;
        GameData.progress = 0;
        GameData.pieces = 3;
        GameData.dirty = false;

        for (int row = 0; row < levelFlags.length; row++) {
            for (int col = 0; col < levelFlags[row].length; col++) {
                levelFlags[row][col] = 1;
            }
        }
        // Every level flag becomes 1 except the first entry of the first row, which stays 0.
        levelFlags[0][0] = 0;

        if (newGame) {
            GameData.itemData = ResourceLoader.loadInts("/res1.bin");
            GameData.equipSlots[0] = 0;
            GameData.equipSlots[1] = 0;
            GameData.equipSlots[2] = 11;
            GameData.equipSlots[3] = 9;
            GameData.equipSlots[4] = 10;
            GameData.boardCols = 3;
            GameData.boardRows = 5;
            GameData.skillLevels[0] = 1;
            GameData.skillLevels[1] = 0;
            GameData.skillLevels[2] = 0;
            GameData.skillLevels[3] = 1;
            GameData.skillLevels[4] = 0;
            GameData.skillLevels[5] = 0;
            GameData.skillLevels[6] = 1;
            GameData.skillLevels[7] = 1;
            GameData.skillLevels[8] = 1;
            GameData.playerLevel = 1;
            GameData.defeats = 0;
            GameData.hits = 0;
            mapId = 101;
        } else {
            GameData.itemData = ResourceLoader.loadInts("/res2.bin");
            GameData.equipSlots[0] = 0;
            GameData.equipSlots[1] = 0;
            GameData.equipSlots[2] = -1;
            GameData.equipSlots[3] = -1;
            GameData.equipSlots[4] = -1;
            GameData.boardCols = 3;
            GameData.boardRows = 5;
            GameData.playerLevel = 1;
            GameData.defeats = 0;
            GameData.hits = 0;
            mapId = 1;
        }

        for (int i = 0; i < GameData.unlockedFlags.length; i++) {
            GameData.unlockedFlags[i] = false;
        }
        GameData.unlockedFlags[0] = true;
        GameData.skillLevels[0] = 0;
        GameData.skillLevels[1] = 0;
        GameData.skillLevels[2] = 0;
        GameData.skillLevels[3] = 0;
        GameData.skillLevels[4] = 0;
        GameData.skillLevels[5] = 0;
        GameData.skillLevels[6] = 1;
        GameData.skillLevels[7] = 1;
        GameData.skillLevels[8] = 1;

        // Needs at least enemyPaths[0].length + 1 rows, since row i + 1 is read for each entry of
        // row 0.
        for (int i = 0; i < enemyPaths[0].length; i++) {
            for (int j = 0; j < enemyPaths[i + 1].length / 5; j++) {
                enemyPaths[i + 1][0 + j * 5] = 0;
            }
        }
        // Row 0 lists map ids; the row after a matching id holds its events in groups of five
        for (int i = 0; i < enemyPaths[0].length; i++) {
            if (mapId == enemyPaths[0][i]) {
                for (int j = 0; j < enemyPaths[i + 1].length / 5; j++) {
                    addEvent(enemyPaths[i + 1][1 + j * 5], enemyPaths[i + 1][2 + j * 5], enemyPaths[i + 1][3 + j * 5], enemyPaths[i + 1][4 + j * 5]);
                }
                // Only the first row-0 entry equal to mapId adds its events.
                break;
            }
        }
        GameData.progress = 0;
        GameData.currentEnergy = GameData.getMaxHp();
        GameData.selectedSlot = 0;
        GameData.cooldown = 0;
        GameData.selectedIndex = -1;
        GameData.hoverIndex = -1;
        for (int j = 0; j < GameData.skillPoints.length; j++) {
            GameData.skillPoints[j] = 0;
        }
        redraw = true;
        GameData.loaded = false;
        levelLoaded = false;
        ready = false;
        cursor2 = 0;
        waiting = false;
        pendingAction = 0;
        frameCounter = 0;
        difficulty = 0;
        busy = false;
        animFrame = 0;
        gameMode = 0;
        offsetY = 0;
    }

    private void onKeyPressed(int key) {
        switch (screenMode) {
            case 9:
                // Only the low 16 bits pick the action; higher bits are ignored.
                switch (key & 0xffff) {
                    case 1:
                    case 36:
                        screenMode = 7;
                        subState = 0;
                        unloadImages(false);
                        loadGateImages();

                        for (int i = 0; i < sprites.length; i++) {
                            sprites[i].reset();
                        }

                        // Maps 1, 2, 3 and 301 use the "menu" track and other maps use "gate";
                        // with gateMode off the music stops.
                        if (gateMode) {
                            if (mapId == 1 || mapId == 2 || mapId == 3 || mapId == 301) {
                                menu.play("menu", true, 1);
                            } else {
                                menu.play("gate", true, 1);
                            }
                        } else {
                            menu.stop();
                        }
                        return;
                    case 2:
                        reset();
                        return;
                    case 3:
                        // Only flips the setting; the music changes the next time action 1 or 36
                        // runs.
                        gateMode = !gateMode;
                        return;
                    case 4:
                        screenMode = 11;
                        menuMode = 3;
                        return;
                    case 5:
                        screenMode = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public static void startQuest(int questId, int type) {
        // Asking again for the quest and type already set does nothing.
        if (questId != GameCanvas.questId || questType != type) {
            // While another dialogue is running the request is dropped, not queued.
            if (waiting) {
                return;
            }
            questType = type;
            lineIndex = 0;
            GameCanvas.questId = questId;
            waiting = true;

            Dialog.reset(false);

            // A type other than 0, 1 or 2 leaves dialogLines as it was.
            switch (questType) {
                case 0:
                    dialogLines = GameData.getTexts(GameCanvas.questId);
                    break;
                case 1:
                    dialogLines = GameData.getDialogueLines(GameCanvas.questId);
                    break;
                case 2:
                    dialogLines = GameData.getOptionLines(GameCanvas.questId);
                    break;
            }
        }
    }

    private void updateDialog() {
        if (!waiting) {
            return;
        }

        int color = 2565432;

        // The speaker and portrait are worked out once per line and kept until the line advances.
        if (!busy2) {
            String speaker = "";
            int index = 0;

            // Speaker prefix: the text up to and including the first ':'
            do {
                // An empty line throws here; a line with no ':' becomes the whole speaker text and
                // matches no portrait.
                speaker = String.valueOf(String.valueOf(speaker)) + String.valueOf(String.valueOf(dialogLines[lineIndex].charAt(index)));
            } while (dialogLines[lineIndex].charAt(index++) != ':' && index < dialogLines[lineIndex].length());

            String headName = "";
            busy2 = true;
            bannerLeft = false;

            // Only this speaker's portrait sits on the left; the others are right-aligned, all
            // with their bottom edge at y 181.
            if (speaker.equals("Kỷ Hiểu Lam:")) {
                headName = "head1.png";
                bannerLeft = true;
            } else if (speaker.equals("Kỷ Mẫu:")) {
                headName = "head2.png";
            } else if (speaker.equals("Đoạt mệnh Thư sinh:")) {
                headName = "head3.png";
            } else if (speaker.equals("Hiểu Nguyệt:")) {
                headName = "head4.png";
            } else if (speaker.equals("Khảo quan:")) {
                headName = "head5.png";
            } else if (speaker.equals("Hòa Thân:")) {
                headName = "head6.png";
            } else if (speaker.equals("Bách hiểu sinh:")) {
                headName = "head5.png";
            } else {
                busy2 = false;
            }

            try {
                if (busy2) {
                    headImage = Image.createImage("/".concat(String.valueOf(String.valueOf(headName))));
                }
            } catch (Exception ex) {
                // Ignore exceptions
            }
        }

        if (busy2) {
            if (bannerLeft) {
                Background.drawImage(graphics, headImage, 0, 181 - headImage.getHeight());
            } else {
                Background.drawImage(graphics, headImage, 320 - headImage.getWidth(), 181 - headImage.getHeight());
            }
        }

        Background.drawImage(graphics, dialogImage, 0, 180);
        // Centres two text lines in the 60-pixel band from y 180; with fontHeight 16, (60 - 32) >>
        // 1 = 14, so text starts at y 194.
        Dialog.drawText(graphics, dialogLines[lineIndex], color, 50, (60 - (GameListener.fontHeight << 1) >> 1) + 240 - 60, 220, GameListener.fontHeight << 1);

        // A key press only advances once the current line is fully shown.
        if (hasKeyBits(49184) && Dialog.isLineDone()) {
            Dialog.reset(false);
            lineIndex++;
            // The portrait is dropped before the next line loads its own.
            headImage = null;
            busy2 = false;
            System.gc();

            // Dialogue state is cleared before the rewards below, so the startQuest call further
            // down can open the next dialogue instead of returning early.
            if (lineIndex >= dialogLines.length) {
                lineIndex = 0;
                waiting = false;
                dialogLines = null;

                // Quest 17 opens the shop whatever its type.
                if (questId == 17) {
                    Shop.startPurchase(0);
                } else {
                    switch (questType) {
                        case 0:
                            switch (questId) {
                                case 11:
                                    GameData.setStatus(0, 1);
                                    break;
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                    for (int i = 0; i < 5; i++) {
                                        if (!flags[i]) {
                                            // If any of the five flags is still false the method
                                            // returns and the completion step below does not run.
                                            return;
                                        }
                                    }
                                    GameData.setStatus(GameData.selectedSlot, 3);
                                    frameDelay = 0;
                                    pendingAction = 1;
                                    cursor2 = 0;
                                    break;
                            }
                            break;
                        case 1:
                            // Rank 2 moves straight to status 3; other ranks go to status 2, and
                            // rank 1 also runs checkCompletion.
                            if (GameData.getRank(questId) == 2) {
                                GameData.setStatus(questId, 3);
                            } else {
                                GameData.setStatus(questId, 2);
                                if (GameData.getRank(questId) == 1) {
                                    GameData.checkCompletion();
                                }
                            }
                            break;
                        case 2:
                            GameData.setStatus(questId, 4);
                            GameData.completeSlot(questId);
                            GameData.addItem(GameData.getGoalMain(questId), GameData.getGoalSub(questId));

                            // Each reward is granted and announced only when it is above zero.
                            if (GameData.getRewardItem(questId) > 0) {
                                GameData.addMoney(GameData.getRewardItem(questId));
                                showMessage(String.valueOf(String.valueOf(new StringBuffer("Lấy được").append(GameData.getRewardItem(questId)).append("Ngân lượng"))), (byte) 1);
                            }
                            if (GameData.getReward(questId) > 0) {
                                GameData.gainExp(GameData.getReward(questId));
                                showMessage(String.valueOf(String.valueOf(new StringBuffer("Lấy được").append(GameData.getReward(questId)).append("Giá trị kinh nghiệm"))), (byte) 1);
                            }

                            // Main quests chain: the slot from getRequiredLevel is opened and its
                            // type 1 dialogue starts at once.
                            if (GameData.isMainSkill(questId)) {
                                GameData.selectedSlot = GameData.getRequiredLevel(questId);
                                GameData.setStatus(GameData.selectedSlot, 1);
                                GameData.stripTaskFlag(GameData.selectedSlot);
                                startQuest(GameData.selectedSlot, 1);
                                if (GameData.getRequiredCount(questId) > 0) {
                                    GameData.setStatus(GameData.getRequiredCount(questId), 1);
                                }
                            } else if (GameData.getRequiredLevel(questId) > 0) {
                                GameData.setStatus(GameData.getRequiredLevel(questId), 1);
                            }
                            break;
                    }
                }
            }
        }
    }

    private void drawMessageBox(int width, int lines) {
        // -1 means the full screen width.
        if (width == -1) {
            width = 320;
        }
        // Six pixels of padding above and below; 2 lines at fontHeight 16 give 44.
        int height = lines * GameListener.fontHeight + 12;

        // Subtraction binds tighter than the shift, so this is (320 - width) / 2 and the box is
        // centred.
        Background.drawBox(graphics, 320 - width >> 1, 240 - height >> 1, width, height, 16756737, 16354824);
        // The inner box sits 1 pixel inside the outer one on every side.
        Background.drawBox(graphics, 320 - (width - 2) >> 1, 240 - (height - 2) >> 1, width - 2, height - 2, 16354824, 9324073);
        Dialog.drawText(graphics, dialogText, 16777215, 320 - (width - 2 - GameListener.textMargin) + 4 >> 1, 240 - (height - 8) + 4 >> 1, width - GameListener.textMargin, height - 8);

        // A press shows the rest of an unfinished page; on a finished page it turns the page, and
        // after the last page it closes the box and returns to mode 0.
        if (hasKeyBits(114720)) {
            if (Dialog.isPageDone()) {
                if (!Dialog.nextPage()) {
                    Dialog.reset(false);
                    waiting = false;
                    dialogOpen2 = false;
                    setMode(0);
                }
            } else {
                Dialog.showPage();
            }
        }
    }

    /**
     * Returns 0 while no choice is made, 1 for the first option and 2 for the second.
     */
    private int showChoiceDialog(String text, String option1, String option2) {
        Background.drawBox(graphics, 60, 89, 200, 62, 16756737, 16354824);
        Background.drawBox(graphics, 63, 92, 194, 56, 16354824, 9324073);
        Background.drawBox(graphics, -1, 94, 190, 24, 16354824, 9710356);
        Dialog.drawText(graphics, text, 16777215, 320 - (198 - GameListener.textMargin) + 4 >> 1, 94 + (24 - GameListener.fontHeight >> 1), 200 - GameListener.textMargin, GameListener.fontHeight);

        if (choice == 0) {
            Background.drawBox(graphics, 68, 119, 69, 25, 16354824, 9710356);
        } else if (choice == 1) {
            Background.drawBox(graphics, 199, 119, 54, 25, 16354824, 9710356);
        }

        Dialog.drawOutlined(graphics, option1, 68 + (69 - GameListener.font.stringWidth("Xác nhận") >> 1), 119 + (25 - GameListener.fontHeight >> 1), 16777215, 0, 20);
        Dialog.drawOutlined(graphics, option2, 199 + (69 - GameListener.font.stringWidth("Xác nhận") >> 1), 119 + (25 - GameListener.fontHeight >> 1), 16777215, 0, 20);

        if (Dialog.isPageDone() && FrameDrawer.hasElapsed(10)) {
            Dialog.nextPage();
        }

        if (hasKeyBits(49184)) {
            Dialog.reset(false);
            // choice goes back to 0 after confirming, so the next choice dialog starts on the
            // first option.
            if (choice == 0) {
                choice = 0;
                return 1;
            } else {
                choice = 0;
                return 2;
            }
        } else if (hasKeyBits(4112)) {
            choice = 0;
        } else if (hasKeyBits(8256)) {
            choice = 1;
        }

        return 0;
    }
}
