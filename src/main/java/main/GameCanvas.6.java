package main;

import engine.Background;
import engine.Dialog;
import engine.FrameDrawer;
import engine.GameListener;
import engine.MapRenderer;
import engine.MenuState;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * Screen updates for the quiz, skill, save, quest-list, CG transition and map-select screens. Most
 * of them leave by unloading images, reloading the gate images, resetting the sprites and setting
 * screenState 7.
 */
public final class GameCanvas extends GameBase implements GameListener {
    public MenuState menu = new MenuState();
    private Image backdrop;
    private Image[] backdropFrames;
    private Image arrow;
    private static Image coinImage;
    private static Image frameImage;
    private static Image cursorImage;
    private static Image[] images = new Image[22];
    private static boolean inputLocked = false;
    private String[] menuItems;
    private int[] correctAnswers;
    private int menuX;
    private int menuY;
    private int correctCount;
    private String[] optionNames;
    private static String[] saveOptions;
    private String[] labels;
    private Image[] cgImages;
    private static int cgScrollX = 0;
    private static int cgScrollY = 0;
    private static int cgDrift = 0;
    static int cgReady = 0;
    static int cgPhase = 0;
    static byte menuState = 0;
    static int attackMode = 0;
    private int subIndex;
    private int cursorIndex;
    private int bonusLevel;
    private boolean dialogOpen2;
    private static String dialogText;
    static int frameDelay;

    /**
     * Draws one quiz question and advances by menuState: 0 answering, 1 correct, 2 wrong, 3 and 4
     * the highlighted yes or no of the continue prompt, 5 the final result. menuItems holds five
     * strings per question, the question then its four answers. correctAnswers[menuX] is the
     * 0-based index of the right answer.
     */
    private void runQuiz() {
        Background.fillScreen(GameBase.graphics, 14592599);
        FrameDrawer.drawFrame(GameBase.graphics, images[9], 0, 0, 320, 75);
        Dialog.drawWrappedText(GameBase.graphics, menuItems[menuX * 5], 0, 5, 5, 300, 48);
        FrameDrawer.drawFrame(GameBase.graphics, images[9], 5, 66, 310, 160);
        for (int i = 0; i < 4; i++) {
            // i*150/4 uses integer division, giving rows at y = 71, 108, 146 and 183.
            FrameDrawer.drawFrame(GameBase.graphics, images[6], 32, 71 + i * 150 / 4, 256, 25);
            // Anchor 17 is HCENTER|TOP, so each answer is centred on x=160; the highlighted one is
            // drawn in red.
            Dialog.drawText(GameBase.graphics, menuItems[menuX * 5 + 1 + i], 160, 71 + i * 150 / 4 + 3, menuY == i ? 0xff0000 : 0, 17);
        }
        String[] messages = {"Trả lời đúng", "Trả lời sai", "Bạn đã trả lời hết mọi câu hỏi","Có tiếp tục không" };
        Dialog.drawSoftKeys(GameBase.graphics, null, "Quay lại");
        switch (menuState) {
            case 0:
                if (hasKeyBits(1028)) {
                    menuY--;
                    // The highlight stops at the first and last answer instead of wrapping.
                    if (menuY < 0) {
                        menuY = 0;
                    }
                }
                if (hasKeyBits(2304)) {
                    menuY++;
                    if (menuY > 3 ) {
                        menuY = 3;
                    }
                }
                if (hasKeyBits(16416)) {
                    if (correctAnswers[menuX] == menuY) {
                        menuState = 1;
                        correctCount++;
                    } else {
                        menuState = 2;
                    }
                }
                break;
            case 1:
            case 2:    
                    drawTiledPanel(images[16], 0, 75, 90);
                    GameBase.graphics.setClip(0, 0, 320, 240);
                    GameBase.graphics.setColor(0);
                    if (menuState == 1) {
                        GameBase.graphics.drawString(messages[0], 160, 81, 17);
                        GameBase.graphics.drawString(("Bạn đã trả lời hết"+(menuX+1)+"đề"), 160, 111, 17);
                        GameBase.graphics.drawString(("Trả lời chính xác"+correctCount+"đề"), 160, 141, 17);
                    } else if (menuState == 2) {
                        GameBase.graphics.drawString(messages[1], 160, 81, 17);
                        GameBase.graphics.drawString(("Bạn đã trả lời hết"+(menuX+1)+"đề"), 160, 111, 17);
                        GameBase.graphics.drawString(("Trả lời chính xác"+correctCount+"đề"), 160, 141, 17);
                    }
                    if (hasKeyBits(16416)) {
                        Dialog.reset(true);
                        menuY = 0;
                        menuX++;
                        // After the last question menuX is stepped back, so it still indexes a
                        // real question and menuX+1 gives the count answered. With 10 questions,
                        // menuX ends at 9 and the screen shows 10.
                        if (menuX >= menuItems.length / 5) {
                            menuState = 5;
                            menuX--;
                            return;
                        }
                    menuState = 0;
                }
                break;
            case 3:
            case 4:
                drawTiledPanel(images[16], 0, 90, 60);
                GameBase.graphics.setClip(0, 0, 320, 240);
                GameBase.graphics.setColor(0);
                GameBase.graphics.drawString(messages[3], 160, 96, 17);
                GameBase.graphics.setColor(menuState == 3 ? 0xff0000 : 0);
                GameBase.graphics.drawString("Có",120, 121, 17);
                GameBase.graphics.setColor(menuState == 4 ? 0xff0000 : 0);
                GameBase.graphics.drawString("Không", 200, 121, 17);
                if (hasKeyBits(4112)) {
                    menuState = 3;
                }
                else if (hasKeyBits(8256)) {
                    menuState = 4;
                }
                else if (hasKeyBits(16416)) {
                    // Yes returns to answering the current question; No jumps to the result
                    // screen.
                    if (menuState == 3) {
                        menuState = 0;
                    }
                    else {
                        menuState = 5;
                    }
                }
                break;
            case 5:
                
                int titleLevel = 0;
                int titleIndex = 0;

                // Thresholds: 20 or more correct gives title 1, 15 to 19 gives 2, 10 to 14 gives
                // 3, 1 to 9 gives 4, and none leaves 0, the no-title text.
                if (correctCount >= 20) {
                    titleIndex = 1;
                } else if (correctCount >= 15) {
                    titleIndex = 2;
                } else if (correctCount >= 10) {
                    titleIndex = 3;
                } else if (correctCount >= 1) {
                    titleIndex = 4;
                }
                String[] titleNames = { "Không đạt được danh hiệu","Đạt được danh hiệu “rạng Nguyên”",
                "Đạt được danh hiệu “Bảng Nhãn”", "Đạt được danh hiệu “Thám Hoa”", "Đạt được danh xưng<tiến sỹ>"};
                drawTiledPanel(images[16], 0, 75, 90);
                GameBase.graphics.setClip(0, 0, 320, 240);
                GameBase.graphics.setColor(0);
                GameBase.graphics.drawString(messages[2], 160, 81, 17);
                GameBase.graphics.drawString(("Trả lời đúng"+correctCount+"đề"), 160, 111, 17);
                GameBase.graphics.drawString((titleNames[titleIndex]+"Danh hiệu"), 160, 141, 17);
                if (hasKeyBits(16416)) {
                    cursorIndex = 0;
                    subIndex = 0;
                    bonusLevel = 0;
                    // The flag index is 6 - titleIndex, so titles 1 to 4 set flags 5, 4, 3 and 2.
                    // A score of zero unlocks nothing.
                    if (titleIndex != 0){
                        GameData.unlockedFlags[6 - titleIndex] = true;
                    }
                    // Clearing the counters here makes the next run start at question 0 with no
                    // score.
                    correctCount = 0;
                    menuY = 0;
                    menuX = 0; 
                    Dialog.clearSelection();
                    Dialog.reset(false);
                    unloadImages(false);
                    loadGateImages();
                    // Sprite slots may be null here, so each is checked before reset.
                    for (int i = 0; i < GameBase.sprites.length; i++) {
                        if (GameBase.sprites[i] != null) {
                            GameBase.sprites[i].reset();
                        }
                    }
                    GameBase.screenState = 7;
                }
                break;
            default:
                break;
        }
    }
    
    private void updateSelectMenu() {
        // the option list is never filled in on this screen
        String[] options = null;
        drawOptionList(options, subIndex, true, true, -1);
        if (hasKeyBits(49184)) {
            if (options.length == 3 && subIndex == 0) {
                Dialog.reset(false);
                openSubScreen(14);
            }else{
                SceneRouter.changeScene(701);
            }
        } else if (hasKeyBits(65536)) {
            optionNames = null;
            subIndex = 0;
            Dialog.reset(false);
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < GameBase.sprites.length; i++) {
                GameBase.sprites[i].reset();
            }
            MapRenderer.active = false;
            GameBase.screenState = 7;
        } else if (hasKeyBits(5140)) {
            subIndex--;
            if (subIndex < 0) {
                subIndex = options.length - 2;
            }
        } else if (hasKeyBits(10560)) {
            subIndex++;
            if (subIndex > options.length - 2) {
                subIndex = 0;
            }
        }
    }
    /**
     * Fills the two save-menu entries, clears attackMode and switches to screenState 26.
     */
    private void openSaveMenu(boolean isLoad) {
        (saveOptions = new String[2])[0] = "游戏存储NPC";
        saveOptions[1] = "存储游戏";
        Dialog.reset(false);
        loadCommonImages();
        attackMode = 0;
        MapRenderer.active = true;
        GameBase.screenState = 26;
    }

    /**
     * Save menu. Confirm and back both tear the screen down the same way and return to screenState
     * 7. Confirm also sets inputLocked, the same flag requestExit sets.
     */
    private void updateLoadMenu() {
        drawOptionList(saveOptions, subIndex, true, true, -1);
        if (hasKeyBits(49184)) {
            if (saveOptions.length == 3 && subIndex == 0) {
                Dialog.reset(false);
                openSubScreen(16);
                return;
            }
            inputLocked = true;
            saveOptions = null;           
            subIndex = 0;
            Dialog.reset(false);
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < GameBase.sprites.length; i++) {
                GameBase.sprites[i].reset();
            }
            MapRenderer.active = false;
            GameBase.screenState = 7;
        } 
        
        
        else if (hasKeyBits(65536)) {
            saveOptions = null;          
            subIndex = 0;
            Dialog.reset(false);
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < GameBase.sprites.length; i++) {
                 GameBase.sprites[i].reset();
             }
             MapRenderer.active = false;
             GameBase.screenState = 7;
        } else if (hasKeyBits(5140)) {
            subIndex--;
            // The cursor wraps over 0 to length-2. With the two entries openSaveMenu sets, that
            // range is only 0, so up and down keep it at 0.
            if (subIndex < 0) {
                subIndex = saveOptions.length - 2;
            }
        } else if (hasKeyBits(10560)) {
            subIndex++;
            if (subIndex > saveOptions.length - 2) {
                subIndex = 0;
            }
        }
    }
    
    public static void requestExit() {
        inputLocked = true;
    }

    /**
     * Skill screen driven by attackMode: 0 the entry options, 1 the skill list with the selected
     * skill's description, 2 the learn confirmation.
     */
    private void updateSkillMenu() {
     int choice;

		Background.drawImage(GameBase.graphics, images[2], 0, 0);
        
        switch (attackMode) {
            case 0:
                // the option list is never filled in on this screen
                String[] options = null;
                drawOptionList(options, subIndex, true, true, -1);
                if (hasKeyBits(49184)) {
                    attackMode = 1;
                    if (options.length == 3 && subIndex == 0) {
                        subIndex = 0;
                        attackMode = 0;
                        Dialog.reset(false);
                        openSubScreen(13);

                    } else {
                    	attackMode = 1;
                        GameData.buildSkillMenu();
                    }
                } else if (hasKeyBits(65536)) {

                    labels = null;
                    subIndex = 0;
                    Dialog.reset(false);
                    unloadImages(false);
                    loadGateImages();
                    for (int i = 0; i < GameBase.sprites.length; i++) {
                        GameBase.sprites[i].reset();
                    }
                    MapRenderer.active = false;
                    GameBase.screenState = 7;
                } else if (hasKeyBits(5140)) {
                    subIndex--;
                    if (subIndex < 0) {
                        subIndex = options.length - 2;
                    }
                } else if (hasKeyBits(10560)) {
                    subIndex++;
                    if (subIndex > options.length - 2) {
                        subIndex = 0;
                    }
                }
                break;
            case 1:
                Background.drawImage(GameBase.graphics, images[2], 0, 0);
                Background.drawImage(GameBase.graphics, images[9], 0, 0);
                Background.drawPanel(GameBase.graphics, 80, 290, 78, 21, 7299920, 14658680);
                Background.drawPanel(GameBase.graphics, 82, 291, 74, 19, 14658680, 16708041);
                Background.drawImage(GameBase.graphics, this.arrow, 82, 292);
                Background.drawNumber(GameBase.graphics, coinImage, GameData.money, 102, 297, 7, 7, 0);
                Dialog.drawOutlinedText(GameBase.graphics, "技能信息", -1,(30 - GameListener.lineHeight) >> 1, 15597476, 6764371, 20);
                Dialog.drawList(GameBase.graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 210, 4);
                Background.drawPanel(GameBase.graphics, 12, 198, 210, 68, 6907220, 14593146);
                Background.drawPanel(GameBase.graphics, 14, 200, 206, 64, 9600109, 8020827);
                Dialog.drawSoftKeys(GameBase.graphics, "学习", "Quay l\u1ea1i");
                if (dialogOpen2) {
                    drawMessageBox(200, 2);
                } else {
                    // A negative menu id has no description entry, so the text box is skipped for
                    // it.
                    if (GameData.menuIds[Dialog.getSelection()] >= 0) {
                        Dialog.drawTextBox(GameBase.graphics, GameData.skillDescriptions[GameData.menuIds[Dialog.getSelection()]]+GameData.describeSkill(GameData.menuIds[Dialog.getSelection()], true), 15597476, 16, 201, 206, 62);
                        // Long descriptions turn the page by themselves each time timerElapsed(40)
                        // reports true.
                        if (Dialog.hasNextPage()) {
                            if (FrameDrawer.timerElapsed(40)){
                                Dialog.nextPage();
                            }
                        }
                    }
                    if (hasKeyBits(65536)) {
                        Dialog.reset(false);
                        Dialog.clearSelection();
                        GameData.clearMenu();
                        attackMode = 0;
                    } else {
                        if (hasKeyBits(49184)) {
                            // Only skills below their maximum level go on to the cost prompt. At
                            // max level the player just gets a message and stays in mode 1.
                            if (GameData.skillLevels[GameData.menuIds[Dialog.getSelection()]] < GameData.maxSkillLevels[GameData.menuIds[Dialog.getSelection()]]) {
                            	dialogText = "学习此技能需:" + GameData.getUpgradeCost(GameData.menuIds[Dialog.getSelection()]) + "金币,并需人物等级达到" + GameData.getSkillValue(GameData.menuIds[Dialog.getSelection()]) + "级.";
                            	attackMode = 2;
                                // needLevelUp makes mode 2 show the prepared cost text in a
                                // message box before asking yes or no.
                                GameBase.needLevelUp = true;
                            } else {
                            	dialogText = "此技能已升至满级.";
                                dialogOpen2 = true;
                            }
                            Dialog.reset(false);
                        } else if (hasKeyBits(1028)) {
                            Dialog.reset(false);
                            Dialog.selectPrevious();
                        } else if (hasKeyBits(2304)) {
                            Dialog.reset(false);
                            Dialog.selectNext();
                        }
                    }
                }
                break;
            case 2:
                 Background.drawImage(GameBase.graphics, images[2], 0, 0);
                 Background.drawImage(GameBase.graphics, images[9], 0, 0);
                 Background.drawPanel(GameBase.graphics, 80, 290, 78, 21, 7299920, 14658680);
                 Background.drawPanel(GameBase.graphics, 82, 291, 74, 19, 14658680, 16708041);
                 Background.drawImage(GameBase.graphics, this.arrow, 82, 292);
                 Background.drawNumber(GameBase.graphics, coinImage, GameData.money, 102, 297, 7, 7, 0);
                 Dialog.drawOutlinedText(GameBase.graphics, "技能信息", -1,(30 - GameListener.lineHeight) >> 1, 15597476, 6764371, 20);
                 Dialog.drawList(GameBase.graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 210, 4);
                 Background.drawPanel(GameBase.graphics, 12, 198, 210, 68, 6907220, 14593146);
                 Background.drawPanel(GameBase.graphics, 14, 200, 206, 64, 9600109, 8020827);
                if (GameBase.needLevelUp) {
                	drawMessageBox(200, 4);
                } else if ((choice = showConfirm("学习此技能？", "Có", "Không")) == 1) {
                    // Money and player level are checked again at confirmation. If either fails,
                    // money and the skill are left untouched.
                    if (!GameData.hasMoney(GameData.getUpgradeCost(GameData.menuIds[Dialog.getSelection()])) || GameData.playerLevel < GameData.getSkillValue(GameData.menuIds[Dialog.getSelection()])) {
                        dialogOpen2 = true;
                        dialogText = "学习失败,不符合技能学习条件.";
                    } else {
                        dialogOpen2 = true;
                        dialogText = "学习成功";
                        // The cost is read before levelUpSkill changes the skill, the same order
                        // the earlier prompt used.
                        GameData.money -= GameData.getUpgradeCost(GameData.menuIds[Dialog.getSelection()]);
                        GameData.levelUpSkill(GameData.menuIds[Dialog.getSelection()]);
                        // Learning a skill moves status 14 from 2 to 3 and restarts frameDelay;
                        // any other value of status 14 is left alone.
                        if (GameData.getStatus(14) == 2) {
                            GameData.setStatus(14, 3);
                            frameDelay = 0;
                        }
                        GameData.buildSkillMenu();
                    }
                    attackMode = 1;
                    Dialog.reset(false);
                } else if (choice == 2) {
                    Dialog.reset(false);
                    attackMode = 1;
                }
                break;
        default:
            break;
        }
    }

    private void loadCgImages() {
            cgPhase = 0;
            cgScrollX = 0;
            cgImages = new Image[2];
           try {
                cgImages[0] = Image.createImage("/MenuCG1.png");
                cgImages[1] = Image.createImage("/level2_0_tile_Back.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
         // cgReady is set even when a load fails; the exception is only printed, so a failed slot
         // stays null.
         cgReady = 1;
    }
    private void drawCgTransition() {
        GameBase.graphics.setClip(0, 0, 320, 240);
        GameBase.graphics.setColor(0);
        GameBase.graphics.fillRect(0, 0, 320, 240);
        switch (cgPhase) {
            case 0:
                GameBase.graphics.drawImage(cgImages[1], 0, 0 - cgScrollX / 2 + cgScrollY / 2, 0);
                // Anchor 36 is LEFT|BOTTOM, so the figure's lower-left corner sits on y=160 and it
                // slides right. x goes from 0 to 84 while opening, to 105 after the drift, and to
                // 189 once closed.
                GameBase.graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
                // Black bars above and below leave a band 2*(cgScrollX - cgScrollY) tall open
                // around y=120. With cgScrollX at 42 and cgScrollY at 0, the top bar is 78 tall
                // and the bottom bar starts at 162, which leaves 84 pixels visible. When cgScrollY
                // also reaches 42, the bars meet again.
                GameBase.graphics.fillRect(0, 0, 320, 120 - cgScrollX + cgScrollY);
                GameBase.graphics.fillRect(0, 120 + cgScrollX - cgScrollY, 320, 120 - cgScrollX + cgScrollY);
                // Each phase runs in three stages. First the bars open by 3 per frame until
                // cgScrollX passes 40 (0 to 42, 15 frames). Then the figure drifts one pixel per
                // frame for 22 frames. Then the bars close by 3 per frame, and only after that
                // does the next image pair load.
                if (cgScrollX <= 40) {
                    cgScrollX += 3;
                } else if (cgDrift <= 20) {
                    GameBase.graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
                    cgDrift++;
                } else if (cgScrollY <= 40) {
                    cgScrollY += 3;
                } else {
                    cgPhase++;
                    cgScrollX = 0;
                    cgScrollY = 0;
                    cgDrift = 0;
                    cgImages = null;
                    cgImages = new Image[2];
                    try {
                        cgImages[0] = Image.createImage("/MenuCG2.png");
                        cgImages[1] = Image.createImage("/level3_0_tile_Back.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 1:
                GameBase.graphics.drawImage(cgImages[1], 0 - cgScrollX / 2 + cgScrollY / 2, 0, 0);
                // A second copy 320 pixels to the right covers the gap left as the background
                // shifts sideways.
                GameBase.graphics.drawImage(cgImages[1], 320 - cgScrollX / 2 + cgScrollY / 2, 0, 0);
                // Anchor 40 is RIGHT|BOTTOM and x counts down from 320, so in this phase the
                // figure enters from the right edge.
                GameBase.graphics.drawImage(cgImages[0], 320 - (((cgScrollX / 3) << 2) + (cgScrollY << 1)+ cgDrift), 160, 40);
                GameBase.graphics.fillRect(0, 0, 320, 120 - cgScrollX + cgScrollY);
                GameBase.graphics.fillRect(0, 120 + cgScrollX - cgScrollY, 320, 120 - cgScrollX + cgScrollY);
                if (cgScrollX <= 40) {
                    cgScrollX += 3;
                } else if (cgDrift <= 20) {
                     GameBase.graphics.drawImage(cgImages[0], 320 - (((cgScrollX / 3) << 2) + (cgScrollY << 1)+cgDrift), 160, 40);
                    cgDrift++;
                } else if (cgScrollY <= 40) {
                    cgScrollY += 3;
                } else {
                    cgPhase++;
                    cgScrollX = 0;
                    cgScrollY = 0;
                    cgDrift = 0;
                    cgImages = null;
                    cgImages = new Image[2];
                    try {
                        cgImages[0] = Image.createImage("/MenuCG3.png");
                        cgImages[1] = Image.createImage("/level4_0_tile_Back.png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 2:
                GameBase.graphics.drawImage(cgImages[1], 0, 0 - cgScrollX / 2 + cgScrollY / 2 + 110, 0);
                GameBase.graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
                GameBase.graphics.fillRect(0, 0, 320, 120 - cgScrollX + cgScrollY);
                GameBase.graphics.fillRect(0, 120 + cgScrollX - cgScrollY, 320, 120 - cgScrollX + cgScrollY);
                if (cgScrollX <= 40) {
                     cgScrollX += 3;
                } else if (cgDrift <= 20) {
                     GameBase.graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
                            cgDrift++;
                } else if (cgScrollY <= 40) {
                     cgScrollY += 3;
                } else {
                    cgPhase = cgPhase;
                    cgScrollX = 0;
                    cgScrollY = 0;
                    cgDrift = 0;
                    cgImages = null;
                    // The last phase drops its images and calls reset() instead of loading another
                    // pair, so phases 0, 1 and 2 each run once.
                    reset();
                    System.gc();
                }
                break;
            default:
                break;
        }
    }

   public final void returnToMenu(int from) {
        unloadImages(false);
    }

    /**
     * Opens the GameData menu with this id on screenState 24, with the common images loaded.
     */
    private void openSubScreen(int menuId) {
        GameData.openMenu(menuId);
        loadCommonImages();
        MapRenderer.active = true;
        GameBase.screenState = 24;
    }

    private void updateQuestList() {
        Background.drawImage(GameBase.graphics, images[2], 0, 0);
        drawOptionList(GameData.menuLabels, subIndex, true, true, -1);
        // Labels start at index 1, so cursor subIndex maps to menuIds[subIndex + 1] and wraps over
        // 0 to length-2.
        for (int i = 1; i < GameData.menuLabels.length; i++) {
            // Each label gets a 12-pixel-wide icon 28 pixels left of its centred text, cut at
            // 12*(status-1): status 1 uses x 0, 2 uses 12, 3 uses 24. Rows are 26 apart and
            // centred vertically; with 4 labels the three rows start at y 85, 111 and 137.
            Background.drawRegion(GameBase.graphics, frameImage,
                    ((320 - GameListener.font.stringWidth(GameData.menuLabels[i])) >> 1) - 28,
                    (i - 1) * 26 + 4 + ((240 - (GameData.menuLabels.length - 1) * 26) >> 1),
                    12, 17, 12 * (GameData.getStatus(GameData.menuIds[i]) - 1), 0);
        }
        if (hasKeyBits(49184)) {
            // only entries in status 1 or 3 can be picked
            if (GameData.getStatus(GameData.menuIds[subIndex + 1]) != 1 && GameData.getStatus(GameData.menuIds[subIndex + 1]) != 3) {
                return;
            }
            subIndex = 0;
            Dialog.reset(false);
            GameData.clearMenu();
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < GameBase.sprites.length; i++) {
                GameBase.sprites[i].reset();
            }
            MapRenderer.active = false;
            GameBase.screenState = 7;
        } else if (hasKeyBits(65536)) {
            subIndex = 0;
            Dialog.reset(false);
            GameData.clearMenu();
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < GameBase.sprites.length; i++) {
                GameBase.sprites[i].reset();
            }
            MapRenderer.active = false;
            GameBase.screenState = 7;
        } else if (hasKeyBits(5140)) {
            subIndex--;
            if (subIndex < 0) {
                subIndex = GameData.menuLabels.length - 2;
            }
        } else if (hasKeyBits(10560)) {
            subIndex++;
            if (subIndex > GameData.menuLabels.length - 2) {
                subIndex = 0;
            }
        }
    }

    /**
     * Existing images and the current music are released before the map images load.
     */
    private void openMapSelect() {
        unloadImages(true);
        menu.stop();
        try {
            backdrop = Image.createImage("/mapworld.png");
            backdropFrames = new Image[2];
            backdropFrames[0] = Image.createImage("/selectmap.png");
            backdropFrames[1] = Image.createImage("/selectmap1.png");
            cursorImage = Image.createImage("/xin.png");
            // Music starts only after all four images have loaded; a failed load skips it.
            if (GameBase.musicOn) {
                menu.play("menu", true, 1);
            }
        } catch (IOException e) {
            // the screen opens even if an image fails to load
        }
        MapRenderer.active = true;
        GameBase.screenState = 22;
    }
}
