/*
 * Runs the game one frame at a time: gameLoop requests a repaint at most every 80 ms, and
 * renderFrame, given the frame's Graphics, dispatches on the shared state field to the splash,
 * loading, CG intro, main menu, gameplay, in-game menu, shop, quiz, world map and save screens.
 * Screens hand over by assigning state, usually after unloadImages and one of the loaders have
 * swapped the image set. Key input arrives as bitmasks built by keyToMask; renderFrame derives the
 * newly pressed keys each frame, and hasKeyBits and the isXxxPressed tests read them. During
 * gameplay runStep advances the story, startDialogue and showMessage open text that pauses it, and
 * saveGame and loadGame keep progress in one record store per slot.
 */
package main;

import engine.Background;
import engine.Dialog;
import engine.FrameDrawer;
import engine.GameListener;
import engine.MapRenderer;
import engine.MathUtil;
import engine.MenuState;
import engine.ResourceLoader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens are switched by assigning the shared state field, and renderFrame dispatches on it each
 * frame. Most fields here are static, so the story script, the HUD and static helpers such as
 * showMessage, addMessage and startDialogue can all reach the same state without an instance.
 */
public final class GameCanvas extends GameBase implements GameListener {
    /** Reset when a task becomes ready to hand in. */
    static int taskNoticeState, taskNoticeTimer;

    /**
     * Created once with the class; the constructor also calls DataStore.init, so the store is
     * prepared before saveGame ever reaches DataStore.writeRecord.
     */
    private static DataStore dataStore = new DataStore();

    /**
     * Plays the two tracks used here, "menu" and "gate". Every open in this class passes true and
     * 1 after the name, and close is called before screens that unload and reload many images,
     * such as the pause menu and the world map.
     */
    public MenuState musicPlayer = new MenuState();

    /**
     * Shared camera instance: gameplay calls update(true) on it while no scripted step runs, and
     * the level loader calls update(false) on every frame of the transition played over the new
     * map.
     */
    public static Camera camera = new Camera();

    /**
     * Actor images indexed by actor id. The array is created with 22 slots at loading step 3;
     * loadGateImages fills the ids the current map lists in mapData and unloadImages clears every
     * slot, so both need the array to exist first.
     */
    public static Image[] animFrames;


    /**
     * World map picture, loaded by openMapSelect and drawn full screen by updateMapSelect.
     */
    private Image backdrop;

    /**
     * Two world map strips: [0] supplies the 16x18 player marker, [1] one 48x46 frame per region
     * row, taken from x = row * 48.
     */
    private Image[] backdropFrames;

    /**
     * HUD frame from /cool.png, drawn by drawHud after the two bars so it frames them.
     */
    private Image background;

    private Image border;

    /**
     * HUD strip with one 20-pixel icon per weapon EFFECT value; drawHud picks the column from the
     * item held in equipSlots[1].
     */
    private Image weaponIcons;

    private Image cursor;

    /**
     * Button backgrounds (23x23 cells) and the small 7x7 key marks drawn under the HUD
     * quick-action row.
     */
    private Image buttonImage;

    /**
     * 17-pixel icon cells for the HUD quick-action row: x 0 and 17 for the two weapon effects, 34
     * for the first button, 51 and 68 for the two item buttons.
     */
    private Image button;

    private Image badge;

    /**
     * Portrait drawn beside the dialogue box or the shop choice box. updateDialog loads it per
     * speaker and clears it when a line is confirmed; the shop paths clear it when they close.
     */
    private static Image headImage;

    /**
     * Coin icon drawn next to the money counter on the skill screens.
     */
    private Image moneyIcon;

    private Image pendingImage;

    private Image[] effectFrames = new Image[1];

    private Image overlay;

    /**
     * Digit strip for Background.drawNumber, used for the player level in the HUD and the money on
     * the skill screens. Both image loaders load it and unloadImages clears it.
     */
    private static Image numberStrip;

    /**
     * Two digit strips from /num2.png and /num3.png; they are public and are cleared along with
     * the other gameplay images.
     */
    public static Image[] digitImages = new Image[2];


    /**
     * Combo counter digits: [0] the small 15x14 style, [1] the large 20x19 style, whose image also
     * holds the 26x29 region at x 200 that drawHud places beside the count.
     */
    private static Image[] hitNumImages = new Image[2];

    /**
     * Two full-screen overlay frames; while flashActive is set, gameplay shows [0] and then [1] on
     * consecutive frames.
     */
    private static Image[] flashFrames = new Image[2];


    public static Image numFlashImage;

    /**
     * Task status icons, 12x17 each, one column per task status beginning with status 1 at x 0.
     */
    private static Image taskStatusIcons;

    private static Image pointImage;

    public static Image bannerImage;

    /**
     * Drawn 120 pixels above sprites[keyHintSprite] for six frames after an event starts.
     */
    private static Image alertImage;

    /**
     * Marker drawn at each mapExits zone; drawExitMarkers mirrors it for zones whose flag is
     * non-zero.
     */
    private static Image exitImage;

    /**
     * Loaded lazily by drawClouds on the first group-1 map frame and released by hand at level
     * load step 5, since unloadImages keeps it.
     */
    private static Image cloudImage;

    /**
     * World map cursor, bobbing over the furthest region row that is open.
     */
    private static Image cursorImage;

    /**
     * Shared UI images, slot N loaded from /splashN.png. From their use here: [1] main menu and
     * loading background, [2] menu background, [5] highlighted and [6] plain list frame, [7]
     * header frame, [8] scroll bar cells, [9] panel frame, [16] the 3-slice yes/no panel, [18]
     * title, [20] two-frame menu animation.
     */
    private static Image[] images = new Image[22];

    /**
     * Logo images shown by state 1, one after the other, then dropped when the music prompt opens.
     */
    private static Image boxImage;

    private static Image introImage2;


    /**
     * Dialogue box drawn at y 180 under the portrait and under the shop choice text.
     */
    private static Image dialogImage;

    /**
     * Key hint icons: 15-pixel columns, with a second row 15 pixels down that is used for the
     * blink frame.
     */
    private static Image keyHelpImage;


    /**
     * While true, every isXxxPressed test and drawDialog's digit entry report no key. Level loads
     * and the world intro clear it.
     */
    public static boolean blocked = false;

    /**
     * Step of the save-slot screen: 0 picks a slot, 1 asks to load or delete, 2 confirms a delete.
     */
    private static int dataSubState;

    /**
     * Pause menu action codes. runPauseMenuAction switches on the low 16 bits: 1 and 36 resume, 2
     * main menu, 3 toggle sound, 4 help, 5 quit. Only positions 1 to 5 are selectable, so 39 and
     * 35 are never chosen; 36, the last entry, is taken when one entry or none is enabled.
     */
    private static int[] pauseActions = new int[]{39, 1, 2, 3, 4, 5, 35, 36};

    /**
     * Hits in the current combo; advance adds one per hit and drawHud shows it while it is at
     * least 1.
     */
    private static int comboCount;

    /**
     * Frames since the last combo hit, used for the pop-in size of the ones digit.
     */
    private static int comboPopStep = 0;

    /**
     * Frames left before the combo resets; drawHud counts it down and clears comboCount when it
     * reaches exactly 0.
     */
    private static int comboTimer = 0;


    /**
     * Action list of the open menu, indexed by menuIndex; openPauseMenu points it at pauseActions.
     */
    private static int[] menuActions;

    /**
     * Action picked in the pause menu, or -1 when none has been picked.
     */
    private static int chosenAction;

    /**
     * Number of enabled menuActions entries in positions 1 to length - 3.
     */
    private static int itemCount;

    /**
     * Page state 11 shows, copied from the main-menu index: 2 the sound toggle, 3 help, 4 about.
     * The pause menu's help entry also sets 3.
     */
    private static byte menuMode;

    /**
     * Progress of runLoadingScreen, one step per frame from 0 to 16; the bar width is derived from
     * it.
     */
    private static int loadingStep;


    /**
     * True after setKeyHints receives a non-negative value; gameplay then draws the keyHints
     * icons.
     */
    private static boolean keyHintsShown = false;

    /**
     * While set, gameplay draws the save yes/no prompt instead of running the level.
     */
    private static boolean savePromptOpen = false;

    /**
     * Current step of stepLevelLoad; it returns to 0 when a load finishes, so the next load starts
     * from the reset step.
     */
    private int levelLoadStep;

    /**
     * 1-based cursor: the main menu uses 1 to commandLabels.length, and the pause menu reuses it
     * with 1 to 5.
     */
    private static int menuIndex = 0;
 
    /**
     * Twelve pictures /cg/cg1.png to /cg/cg12.png, loaded at loading step 15; a picture that fails
     * leaves its slot null.
     */
    private Image[] cgPictures = new Image[12];

    /**
     * Frame drawn behind the main menu entries, loaded once in state 1 and never dropped by
     * unloadImages.
     */
    private static Image menuFrameImage;


    
    /**
     * Record store names are this prefix followed by the slot number, so slots 0, 1 and 2 use
     * three separate stores.
     */
    private String recordPrefix="JiXiaoLan";

    /**
     * While set, gameplay shows the continue prompt in place of the level until a choice is
     * confirmed.
     */
    static boolean deathPending = false;
 

    // quiz: each question is followed by its four answer choices
    private String[] quizTexts={"Hỏi: Câu tiếp theo của câu: “Sàng tiền minh nguyệt quang”, là gì?","Bích Huyết Thanh Ngân Thương",
     "Ông mày ngủ ngon thế","Nghị thị địa thượng sương","Tư mã quang tạp cang","Hỏi: Ớ, ớ, ớ, câu tiếp theo là gì?",
     "Khúc hạng hướng thiên ca","Hồng chưởng bát thanh ba","Tịch mịch tại xướng ca","Vặt lông cho vào nồi","Hỏi: Câu tiếp theo của câu: “Sừ hòa nhật đương ngọ”là gì?",
     "Hồi gia mại đậu phụ","Mồ hôi rơi xuống ruộng","Lên núi đánh lão hổ","Hoàng hà nhập hải lưu","Hỏi: Câu tiếp sau của câu :“Nhật chiếu hương lô sinh tử yên”, là gì?",
     "Thuyền nhẹ đã qua vận trùng sơn","Nhật hướng bạch hạc thượng thanh thiên","Bán dạ trung thanh đáo khách thuyền","Dao khan bộc bố quải tiền xuyên",
     "Hỏi: Vế tiếp theo của câu :“Nam triều tứ bách bát thập tự” là gì:","Đa thiếu lầu đài yên vũ trung","Nhất cá hòa thượng nhất khẩu chung","Thuỷ thôn sơn quách tửu kỳ phong",
     "Gia tế vu vong cáo nãi ông","Hỏi: Ai là tác giả của Thiên Long bát bộ?","Kim Dung","Cổ Long","Lương Vũ Sinh","Lý Bạch","Hỏi: 4 tác phẩm dưới đây tác phẩm nào không nằm trong tứ đại danh bộ",
     "Tam quốc diễn nghĩa","Thủy Hử","Kim Bình Mai","Tây Du Ký","Hỏi: Thân phụ của Càn Long là ai?","Khang Hi","Ung Chính","Đa Nhĩ Cổn","Hoàng Thái Cực ",
     "Hỏi: Ai bị người đời xưng tụng là Tây độc ?","Âu Dương Phong","Hồng Thất Công","Nhất Đăng","Hoàng Dược Sư","Hỏi: Vũ khí của Quan Vũ là gì?","Bát trượng mâu sà",
     "Kích phương thiên hoa","AK47","Thanh long yển nguyệt đao","Hỏi: Dưới đây vị nào là võ tướng?","Qúach Gia","Đỗ Phủ","Kỉ Hiểu Lam","Điền Vĩ",
     "Hỏi: Dưới đây vị nào là quan văn?","Kỷ Hiểu Lam","Úy Trì Kính Đức","Bàng Bái","Nhạc Phi","Hỏi: Tiêu thiên khuyển là vật nuôi của ai?","Nhị Lang Thần",
     "Tôn Ngộ Không","Quan âm bồ tát","Trư bát giới","Hỏi: Một Kg bông và 1 cân sắt cái nào nặng hơn?","Nặng như nhau","Bông nặng hơn","Sắt nặng hơn",
     "Đều không nặng","Hỏi: Ai bị gọi là thiên cổ đệ nhất tham quan?","Kỷ Hiểu Lam","Bao Chửng","Lưu Dung","Hòa Thân","Hỏi: Duyệt Vi Thảo Đường là thư phòng của ai?",
     "Hòa Thân","Càn Long","Lưu Dung","Kỷ Hiểu Lam","Hỏi: Hoàng đế khai quốc triều Minh là ai?","Lý Tự Thành","Trư Ngộ Năng","Chu Nguyên Chương",
     "Chu Doãn Văn","Hỏi: Tự của Gia Cát Lượng là gì?？","Khổng Minh","Công Cẩn","Thanh Vân","Vân Trường","Hỏi: Vũ khí sở trường của Kỷ Hiểu Lam?",
     "Điếu thuốc kỷ đại","Gậy răng sói","Long tuyền bảo kiếm","Phán quan bút","Hỏi: Ai chạy nhanh nhất trong lịch sử?","Kỷ Hiểu Lam","Tiểu Nguyệt","Tào Tháo","Mạc Sầu"};

    // index of the right choice for each quiz question
    private int[] correctAnswers = {2,0,1,3,0,0,2,1,0,3,3,0,0,1,3,3,2,0,0,2};

     
    /**
     * 0-based index of the question on screen; its texts start at quizTexts[quizIndex * 5].
     */
    private  int quizIndex=0;

    /**
     * Highlighted answer 0 to 3; up and down clamp at the ends rather than wrap.
     */
    private  int quizChoice=0;

    /**
     * The quiz stores 20 questions in 100 strings, matching the 20 entries of correctAnswers.
     * Question q is quizTexts[q*5], and its right choice is quizTexts[q*5+1+correctAnswers[q]].
     * For q=0 that is index 3.
     */
    private  int correctCount=0;


    /**
     * Guide NPC menu: [0] title, then the task entry (only while the NPC has tasks) and the map
     * entry.
     */
    private String[] optionNames;

    /**
     * Save NPC menu built by openSaveMenu: [0] title and one entry.
     */
    private static String[] saveOptions;


    /**
     * Skill teacher menu, laid out like optionNames: title, optional task entry, then the learning
     * entry.
     */
    private String[] labels;

    /**
     * Images for the current CG phase: [0] the sliding picture, [1] the background.
     */
    private Image[] cgImages;


    /**
     * Opening progress of a CG phase, raised by 3 per frame up to 42; the letterbox bars shrink by
     * the same amount.
     */
    private static int cgScrollX = 0;

    /**
     * Closing progress of a CG phase; it restores the bar height cgScrollX removed and also pushes
     * the picture on.
     */
    private static int cgScrollY = 0;

    /**
     * Frames the CG picture drifts one pixel at a time between opening and closing, 0 to 21.
     */
    private static int cgDrift = 0;


    /**
     * Sub-step shared by states 3 (CG intro) and 4 (world intro).
     */
    static int sceneStep = 0;

    /**
     * Which of the three CG sequences is playing, 0 to 2.
     */
    static int cgPhase = 0;

    static byte dialogState = 0;

    /**
     * Frame counter used only by story stage 23 before its camera shake.
     */
    static byte shakeWait = 0;

    /**
     * When true, state 4 covers the map with the colour fillR, fillG, fillB.
     */
    static boolean fullScreen = false;

    static int fillR = 0, fillG = 0, fillB = 0;


    /**
     * Packed like mapId, group * 100 + entry. Level loads set it to group * 100 for the region
     * banner; on the world map it is the selected region, moved along regionLinks.
     */
    static int regionId;

    /**
     * Five saved booleans; after story dialogues 13 to 17 the current main task only completes
     * once all five are true.
     */
    private static boolean[] flags = new boolean[]{
            false, false, false, false, false,
    };

    /**
     * Region name by group and entry; the banner and the world map use entry 0 of each group.
     */
    private static String[][] regionNames = new String[][]{
            {"Kỷ phủ"},
            {"Hà Gian", "Hà Gian2", "Hà Gian3", "Hà Gian4", "Hà Gian5", "Hà Gian6", "Hà Gian7", "Hà Gian8"},
            {"Phong Lâm Đạo", "Phong Lâm Đạo2", "Phong Lâm Đạo3", "Phong Lâm Đạo4", "Phong Lâm Đạo5", "Phong Lâm Đạo6", "Phong Lâm Đạo7", "Phong Lâm Đạo8", "Phong Lâm Đạo9", "Phong Lâm Đạo10", "Phong Lâm Đạo11", "Phong Lâm Đạo12", "Phong Lâm Đạo13", "Phong Lâm Đạo14"},
            {"Hoàng cung"},
            {"Thanh Phong Quan", "Thanh Phong Quan2", "Thanh Phong Quan3", "Thanh Phong Quan4", "Thanh Phong Quan5", "Thanh Phong Quan6", "Thanh Phong Quan7", "Thanh Phong Quan8", "Thanh Phong Quan9", "Thanh Phong Quan10", "Thanh Phong Quan11", "Thanh Phong Quan12", "Thanh Phong Quan13", "Thanh Phong Quan14", "Thanh Phong Quan15"},
            {"Ngọc Hư Quan", "Ngọc Hư Quan2", "Ngọc Hư Quan3", "Ngọc Hư Quan4", "Ngọc Hư Quan5", "Ngọc Hư Quan6", "Ngọc Hư Quan7", "Ngọc Hư Quan8", "Ngọc Hư Quan9", "Ngọc Hư Quan10", "Ngọc Hư Quan11", "Ngọc Hư Quan12", "Ngọc Hư Quan13", "Ngọc Hư Quan14", "Ngọc Hư Quan15", "Ngọc Hư Quan16"},
            {"Vạn Trượng Nhai ", "Vạn Trượng Nhai 2", "Vạn Trượng Nhai 3", "Vạn Trượng Nhai 4", "Vạn Trượng Nhai 5", "Vạn Trượng Nhai 6", "Vạn Trượng Nhai 7", "Vạn Trượng Nhai 8", "Vạn Trượng Nhai 9", "Vạn Trượng Nhai 10", "Vạn Trượng Nhai 11", "Vạn Trượng Nhai 12", "Vạn Trượng Nhai 13", "Vạn Trượng Nhai 14", "Vạn Trượng Nhai 15", "Vạn Trượng Nhai 16", "Vạn Trượng Nhai 17", "Vạn Trượng Nhai 18", "Vạn Trượng Nhai 19", "Vạn Trượng Nhai 20"}
    };


  /**
   * Map id loaded when a region is confirmed on the world map, indexed like regionNames; region
   * 100 loads map 101.
   */
  private int[][]regionMapIds={
      {1},
      {101,102,103,104,105,106,107,108},
      {201,202,203,202,203,204,205,206,207,208,209,210,211,212,213,214},
      {301},{401,402},{501,502},
      {601,602,603,604,605,606,607,608,609,610,611,612,613,614,615,616,617,618,619,620}};

    /**
     * One byte per region group, saved with the game; 0 means open on the world map. resetState
     * sets them all to 1 except [0][0], and the story script clears each group's byte as it is
     * reached.
     */
    private static byte[][] levelFlags = {{0}, {0}, {0}, {0}, {0}, {0}, {0}};

     /**
      * Seven coordinate pairs, the same count as the regionMapIds rows and mapExits groups.
      */
     private int regionPositions[][]={{53,200},{139,209},{42,132},{108,107},{151,143},{144,54},{48,55}};

     /**
      * Thirty-five entries. Each one is the first id of a regionMapIds row (1, 101, 201 … 601), never
      * an id from inside a row.
      */
     private int[] regionLinks={1,201,1,1,101,101,101,101,1,101,
                              201,201,1,201,301,301,301,301,201,401,
                              401,501,401,301,401,501,501,401,601,501,
                              601,601,601,601,501};


    /**
     * 0 or 1; advanced every fifth frame tick to bob the world map marker and cursor.
     */
    private int bobPhase;


    /**
     * 0 none, 1 a 30-pixel message box, 2 a 50-pixel one; gameplay shows queued messages while it
     * is non-zero.
     */
    static byte messageMode = 0;

    /**
     * Chooses drawMessageBoxCentered over drawMessageBox; showMessage clears it, so callers set it
     * after queueing.
     */
    static boolean centeredMessage = false;

    /**
     * Up to ten queued messages; null marks a free slot, and a slot is freed when its last page is
     * confirmed.
     */
    private static String[] messageQueue = new String[]{null, null, null, null, null, null, null, null, null, null};

    /**
     * Shared sub-state for the prompt screens (quiz, shops, equipment, death prompt); on the
     * two-option prompts 1 highlights the left choice and 2 the right one.
     */
    static byte menuState = 0;

    /**
     * Amount being bought or sold on the consumable pages, at least 1 while it is being chosen.
     */
    private int tradeQuantity=0;

    /**
     * 0 idle, 1 lowers and 2 raises tradeQuantity each frame while the matching direction key is
     * held.
     */
    private byte quantityStep=0;

    /**
     * Page within the current screen: the in-game menu page in state 17, the shop page 0 to 3 for
     * the shop choice and state 20, and the step of the skill and NPC screens.
     */
    static int menuPage = 0;

    /**
     * 0-based cursor over the entries after the title in drawOptionList screens; it wraps within 0
     * to length - 2.
     */
    private int subIndex=0;
    
//菜单
     private String[] menuLabels={"Nâng Cấp","Thông tin nhân vật","Học tập chiêu thức","Trang thiết bị vũ khí","Vật phẩm đạo cụ","Mục tiêu nhiệm vụ"};

    /**
     * Cursor on page 0 of the in-game menu.
     */
    private int cursorIndex=0;

    private static String[] bonusNames = {"Nhân đôi điểm phòng ngự", "Nhân đôi kinh nghiệm", "Nhân đôi điểm tấn công"};

    /**
     * Cursor over bonusNames on the upgrade page; it wraps at both ends.
     */
    private static int bonusIndex = 0;

    /**
     * Category listed by the equipment page (0 EFFECT 0 or 1, 1 EFFECT 2, 2 EFFECT 3) or the use
     * page (0 gear, 1 EFFECT 4 consumables).
     */
    private int selectedCategory=0;

    /**
     * Points held back on the upgrade page; leaving returns them to GameData.bonusPoints, key
     * 32768 moves them into statPoints.
     */
    private int[] bonusValues={0,0,0,0};

    /**
     * Absolute row in the filtered list of a list page; scrollOffset is subtracted from it to get
     * the screen row.
     */
    private int listCursor=0;

    /**
     * First filtered entry shown on list pages.
     */
    private int scrollOffset=0;

 
   
    private String[] categoryNames={"Vũ khí", "Trang bị", "Trang sức"};

     /**
      * While set, the skill screen shows dialogText in a message box instead of the skill
      * description.
      */
     private boolean skillMessageOpen=false;

    private String[] itemCategories={"Vật phẩm","Đạo cụ"};

    /**
     * Mission pair shown by runMissionScreen; the story script raises it and saves keep it.
     */
    private int missionIndex=0;
 
    private String[] missionTexts={"","","Trừ hại cho dân1","Rời Kỷ phủ đến Hà Gian diệt trừ sơn tặc !","Trừ hại cho dân2","Rời Kỷ phủ đến Hà gian diệt trừ sơn tặc !","Vào kinh ứng thí","Rời Kỷ phủ đi qua Phong Lâm đạo đến kinh thành !","Kim bảng đề danh","Kim bảng đề danh. Tiến đến kinh thành tìm kiếm Khảo Quan trả lời câu hỏi của Khảo quan.","Kim bảng đề danh","Nhận thưởng của Hoàng thượng.","Điều tra thủ phạm","Điều tra thủ phạm",
"Du thuyết Mạc Sầu","Du thuyết Mạc Sầu","Giải cứu Hiểu Nguyệt","Giải cứu Hiểu Nguyệt","",""};


    /**
     * Text for the centred message box drawn by drawMessageBox(width, lines).
     */
    private static String dialogText;

    /**
     * Save slot 0 to 2 chosen on the save screen; later saves and the continue prompt reuse it.
     */
    private static int saveSlot = 0;

    /**
     * Whether each slot's record store holds a record, refreshed when the main menu opens the save
     * screen.
     */
    private boolean[] slotHasSave={false,false,false};

    /**
     * Step of the music prompt: 0 waits one frame, 1 waits for a soft key.
     */
    private int optionsState=0;


    /**
     * Pause menu texts: [0] title, [1] to [5] the entries for actions 1 to 5; [3] is rewritten
     * each frame with the sound state.
     */
    private static String[] pauseMenuLabels = new String[]{"Menu hệ thống", "Trở về trò chơi",
            "Trở về Menu chính", "Âm thanh", "Trợ giúp", "Thoát game"};

    private static boolean levelLoaded;

    /**
     * True from the start of a level load or the world intro until reset or initGame.
     */
    private boolean gameStarted;


    /**
     * True while a locked-camera event from eventTable is running on this map.
     */
    private static boolean eventActive = false;

    /**
     * Record index of the running event in the current map's eventTable row; it keeps its value
     * after the event ends.
     */
    private int eventIndex=0;

    /**
     * Event records of seven ints per map, indexed [group][entry - 1] like mapExits: [0] fired
     * flag, [1] and [2] camera bounds, [3] to [6] trigger rectangle x, y, w, h. For
     * {0,300,540,393,0,16,352} the hero at x 393 to 408 and y 0 to 351 sets the bounds to 300 and
     * 620, since 540 - 300 is not over 320.
     */
    private static int[][][] eventTable = new int[][][]{
            {new int[0], new int[0], new int[0]},
            {new int[0],
                    new int[]{0, 300, 540, 393 , 0, 16, 352},
                    new int[]{0, 300, 540, 393 , 0, 16, 352},
                    new int[]{0, 170, 410, 250 , 0, 16, 260},
                    new int[0],
                    new int[]{0, 1, 241, 85 , 127, 16, 315},
                    new int[0],
                    new int[]{0, 150, 600, 410 , 0, 16, 315},
                    new int[]{0, 650, 890, 710 , 0, 16, 352},
            },
            {new int[0], new int[0], new int[0],
                    new int[]{0, 160, 400, 256 , 150, 22, 44, 0, 620, 820, 725 , 144, 16, 46},
                    new int[]{0, 225, 450, 346 , 83, 16, 191},
                    new int[]{0, 270, 510, 376 , 127, 16, 147, 0, 600, 830, 720 , 211, 16, 63},
                    new int[0], new int[0], new int[0],
                    new int[]{0, 100, 348, 211 , 158, 16, 51},
                    new int[0], new int[0], new int[0], new int[]{0, 60, 420, 240, 0, 16, 320}, new int[0]
            },
            {new int[0], new int[0]},
            {new int[0], new int[0],
                    new int[]{0, 230, 470, 346 , 157, 16, 52},
                    new int[0], new int[0], new int[0],
                    new int[]{0, 910, 1150, 1053 , 158, 16, 82},
                    new int[]{0, 300, 530, 391 , 799 , 16, 113},
                    new int[]{0, 30, 270, 130 , 166, 16, 107},
                    new int[]{0, 550, 790, 661 , 81, 16, 193},
                    new int[0], new int[0], new int[0], new int[]{0, 330, 570, 459 , 66, 16, 206},
                    new int[]{0, 50, 450, 332 , 95, 16, 178}
            },
            {new int[0], new int[0],
                    new int[]{0, 240, 480, 369 , 82, 16, 195},
                    new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
                    new int[0], new int[0], new int[0], new int[0], new int[0],
                    new int[]{0, 20 , 465, 309 , 129, 16, 164},
            },
            {new int[0], new int[0], new int[0], new int[0], new int[0],
                    new int[0], new int[0], new int[0], new int[0], new int[0],
                    new int[0], new int[0], new int[0], new int[0], new int[0],
                    new int[0], new int[0], new int[0], new int[0],
                    new int[]{0, 308, 548, 460 , 0, 16, 220},
                    new int[0], new int[0], new int[0],
            },
    };

    /**
     * Starts the alert icon; set when an event begins and cleared after six frames.
     */
    static boolean alertShown = false;
            
    private byte alertTimer=0;

    /**
     * Sprite indices taking part in the running event; grown by one per member and cleared when
     * the event ends.
     */
    private int[] eventFighters;


    /**
     * Seven groups, one for each regionMapIds row. Each row holds one or two six-int records. A
     * record's third int is an id from its group's hundred (group 1 uses 101–108), or 0 for none.
     * Its fourth int is always 0 or 1. Rows of 6 and 12 ints are mixed, so code reading a second
     * record has to allow for rows that stop after the first.
     */
    private int[][][] mapExits={
              {{320,208,0,0,0,0},{320,208,0,0,0,0},{320,208,0,0,0,0}},
              {{479,303,102,0,0,303,0,303,0,1,0,0},
                  {717,303,103,0,0,239,0,303,101,1,480,303},
                  {958,303,104,0,0,591,0,239,102,1,720,303},
                   {477,220,105,0,0,303,0,591,103,1,960,303},
                    {477,262,106,0,0,431,0,303,104,1,480,255},
                  {718,219,107,0,0,303,0,431,105,1,480,303},
                  {958,185,108,0,0,303,0,303,106,1,720,255}, 
                  {718,265,0,0,0,0,0,303,107,1,960,223},
                  {958,303,104,0,0,591,0,239,102,1,720,303}
              },
              {  {0,287,0,0,0,0,480,287,202,0,0,271},
                 {0,271,201,1,480,287,720,271,203,0,0,271},
                  {0,271,202,1,720,271,480,271,204,0,0,271},
                   {0,271,203,1,480,271,960,271,205,0,0,271},
                    {0,271,204,1,960,271,720,143,206,0,0,127},
                  {0,127,205,1,720,143,960,271,207,0,0,911},
                  {0,911,206,1,960,271,720,815,209,0,0,271}, 
                  {720,271,207,0,0,79},{0,271,207,1,720,815,720,271,210,0,0,271},
                  {0,271,209,1,720,271,480,271,211,0,0,527},
                  {0,527,210,1,480,271,720,207,212,0,0,95},
                  {0,95,211,1,720,207,0,911,213,1,480,175},
                  {480,175,212,0,0,911,480,591,214,0,0,271},
                  {0,271,213,1,480,591,480,271,0,0,0,0},
                   {0,271,213,1,480,591,480,271,0,0,0,0}
                  },
              {    {608,287,0,0,0,0},{608,287,0,0,0,0}},
                {     {0,271,0,0,0,0,480,271,402,0,0,271},
                   {0,271,401,1,480,271,480,271,403,0,0,271},
                    {0,271,402,1,480,271,720,271,404,0,0,271},
                     {0,271,403,1,720,271,720,175,405,0,0,175},
                      {0,175,404,1,720,175,720,271,406,0,0,911},
                    {0,911,405,1,720,271,480,447,407,0,0,239},
                   {0 ,239,406,1,480,447,1200,239,408,0,0,143},
                   {0,143,407,1,1200,239,720,911,409,0,0,271},
                    {0,271,408,1,720,911,480,175,410,0,0,271},
                     {0,271,409,1,480,175,960,271,411,0,0,271},
                  {0,271,410,1,960,271,720,271,412,0,0,255},
                  {0,255,411,1,720,271,720,255,413,0,0,287},
                  {0,287,412,1,720,255,960,287,414,0,0,271},
                  {0,271,413,1,960,287,720,271,415,0,0,271},
                  {0,271,414,1,720,271,480,271,0,0,0,0}
                  }, 
                {   {0,271,0,0,0,0,480,271,502,0,0,271},
                   {0,271,501,1,480,271,480,271,503,0,0,191},
                 {0,191,502,1,480,271,720,191,504,0,0,591},
                {0,591,503,1,720,191,320,239,505,0,0,271},
                   {0,271,504,1,320,239,720,271,506,0,0,271},
                    {0,271,505,1,720,271,960,271,507,0,0,271},
                     {0,271,506,1,960,271,720,271,508,0,0,239},
                      {0,239,507,1,720,271,480,911,510,0,0,239},
                    {480,271,508,0,0,911},
                {0,239,508,1,480,911,720,239,511,0,0,271},
                {0,271,510,1,720,239,720,271,512,0,0,239},
                {0,239,511,1,720,271,960,239,513,0,0,175},
                 {0,175,512,1,960,239,720,271,514,0,0,591},
                  {0,591,513,1,720,271,720,175,515,0,0,271},
                   {0,271,514,1,720,175,720,271,516,0,0,271},
                    {0,271,515,1,720,271,720,271,517,0,0,271},
               {0,271,516,1,720,271,480,271,0,0,0,0}},
                 {   {480,271,0,0,0,0,0,239,602,1,960,239},
                   {960,239,601,0,0,239,0,239,603,1,480,207},
                 {480,207,602,0,0,239,480,671,604,0,0,271},
                {0,271,603,1,480,671,1200,223,605,0,0,143},
                 {0,143,604,1,1200,223,0,671,606,1,1200,159},
                    {1200,159,605,0,0,671,0,239,607,1,480,207},
                     {480,207,606,0,0,239,0,671,608,1,1920,129},
                      {1920,129,607,0,0,671,0,319,609,1,480,671},
                    {480,671,608,0,0,319,0,207,610,1,1920,223},
                {1920,223,609,0,0,207,0,223,611,1,1200,175},
                {1200,175,610,0,0,223,0,271,612,1,480,911},
                {480,911,611,0,0,271,480,95,613,0,0,271},
                {0,271,612,1,480,95,1200,255,614,0,0,271},
                {0,271,613,1,1200,255,1200,271,615,0,0,1231},
                {0,1231,614,1,1200,271,0,95,617,1,720,271},
                 {0,271,615,1,240,431},
                  {720,271,615,0,0,95,0,271,618,1,480,159},
                   {480,159,617,0,0,271,0,911,619,1,720,271},
                    {720,271,618,0,0,911,0,271,620,1,1200,1231},
                 {1200,1231,620,0,0,271},{1200,1231,620,0,0,271},
                {1200,1231,620,0,0,271},{1200,1231,620,0,0,271}}
        };

    /**
     * True when runStep was entered with stepCounter 0, that is, before any step of the current
     * stage had run.
     */
    static boolean stepStart = true;

    /**
     * Story stage run by runStep, 0 to 25; saved with the game.
     */
    private int gameMode=0;

    /**
     * Step within the story stage; while it is non-zero NPC talk is off and drawHud hides the
     * quick-action buttons.
     */
    private int  stepCounter=0;

    /**
     * Cloud offsets for drawClouds, moving left by 3, 2 and 1 pixels per frame.
     */
    private static int fastCloudX = 0;

    private static int midCloudX = 0;

    private static int slowCloudX = 0;

    /**
     * Starts the level-up animation; drawLevelUpEffect clears it when the last phase ends.
     */
    static boolean levelUpEffect = false;

    /**
     * The width of the level-up beam. Stored as a byte, so it only holds values up to 127 before wrapping.
     */
    private static byte beamWidth = 50;

    /**
     * Phase 0 to 3 of the level-up animation.
     */
    private static byte levelUpPhase = 0;

    /**
     * How far the level-up splash has risen, 20 pixels per frame from phase 2 on.
     */
    private static int splashOffset = 0;

    /**
     * Floating pickup texts, floatStride ints each: x, y, x speed, y speed, direction, expired
     * flag, colour, item kind, amount.
     */
    private static int[] floatTexts = null;

    private static int floatStride = 9;

    /**
     * Preset drops: row 0 lists map ids, row i + 1 the five-int records of map mapDrops[0][i]:
     * flag (0 means still there), x, y, kind, amount. Map 104 gets a kind 1 item at 357, 591 and
     * 60 money (kind 5) at 462, 591.
     */
    private int  mapDrops[][]={
     {104,107,205,206,207,212,407, 408},
     {0,357,591,1,0,0,462,591,5,60},
     {0,95,97,0,0,0,156,97,1,0},
     {0,19,96,1,0},{0,33,271,0,0},
     {0,48,78,2,0,0,701,78,5,80},
     {0,456,205,5,80},
     {0,1169,  279-40,4,0},
     {0,696,301,5,80,0,699,173,3,0}};

    /**
     * Drops on the current map, dropStride ints each: x, y, kind, amount, spare; null when there
     * are none.
     */
    private static int[] droppedItems;

    private static int dropStride = 5;

    /**
     * Item strip with one 27x20 icon per drop kind.
     */
    private Image itemIcons;

    /**
     * Starts the two-frame flashFrames overlay in gameplay.
     */
    public static boolean flashActive = false;

     private  byte flashFrame=0;

    /**
     * Extra overlay from /jm.png drawn at 90, 208 with a bottom-left anchor; it is loaded only on
     * map 1 in story stages 6 and 7.
     */
    private Image hudImage;

    /**
     * While set, gameplay only plays a fade through Background.drawFade and clears the scene when
     * it finishes.
     */
    public static boolean transitionActive = false;

    /**
     * While set, gameplay shows the buy/sell choice for a shop NPC, and drawHud ignores both menu
     * keys.
     */
    private static boolean shopChoiceOpen = false;

    /**
     * Counts up to 30 after a task status change; below 30 gameplay runs with key state cleared
     * each frame and hudVisible false.
     */
    static int frameDelay = 30;
 
     /**
      * Frames left for the region name banner, set to 30 when a level loads.
      */
     private int   bannerTimer=0;

     /**
      * Frame count used to blink the key hint icons, three frames per icon row.
      */
     private int  animFrame=0;

    /**
     * Four key icons shown over the sprite keyHintSprite, each a column of keyHelpImage counted from 1;
     * 0 or less shows none.
     */
    private static int[] keyHints = new int[]{0, 0, 0, 0};

    /**
     * Sprite the key hints and the alert icon are drawn above; setKeyHints resets it to 0, the
     * hero.
     */
    private static int keyHintSprite = 0;

    /**
     * Ten slots of two ints each, the same count as messageTexts and messageQueue, which also hold
     * ten entries.
     */
    private static int[][] messageSlots = new int[10][2];

    /**
     * Text of each messageSlots entry.
     */
    private static String[] messageTexts = new String[]{null, null, null, null, null, null, null, null, null, null};

    /**
     * Slot of the last added HUD message, used to space the next one.
     */
    private static int lastMessageSlot;

    /**
     * Non-zero when the pause menu has an action to run this frame.
     */
    private static int choicePending;
 

      /**
       * Main menu entries, chosen by menuIndex 1 to 6.
       */
      private String[] commandLabels={"Bắt đầu trò chơi","Công cụ ","Trợ giúp","Về trò chơi","GỬI TẶNG GAME","Thoát game"};
  
      /**
       * Animation tick of the main menu (0 to 11) and of the in-game menu (0 to 17).
       */
      private int menuAnimTick=0;

      /**
       * Pixels the main menu title has slid down, 20 per frame.
       */
      private int titleSlide=0;

      /**
       * Frames of the title flash, up to 12.
       */
      private int titleFlash=0;

      /**
       * Frames waited after the flash before the main menu takes input, up to 7.
       */
      private int menuInputWait=0;

    /**
     * Texts of the share screen: [0] the number prompt, [1] the description.
     */
    private static String[] menuOptions = {"Nhập SĐT nhận:",
            "Chia sẻ game này với bạn bè, làm cho bạn bè nhiều hơn với bạn chia sẻ, nhập số điện thoại của bạn bè, bạn có thể gửi địa chỉ tải về."};


    /**
     * Digits typed on the share screen; drawDialog reads its length before any null check, so it
     * must stay non-null.
     */
    public static String phoneNumber = "";

    /**
     * Once set, the share screen stops accepting the digits 2, 4, 5, 6 and 8.
     */
    public static boolean shareSent = false;


    /**
     * Id of the dialogue started last, set to -1 when a level or the intro starts; a repeated
     * start with the same id and type is ignored.
     */
    static int questId;

    /**
     * Line of dialogLines on screen.
     */
    static int lineIndex;

    /**
     * Source of dialogLines: 0 GameData.getTexts, 1 getDialogueLines, 2 getOptionLines; it also
     * decides what happens when the dialogue ends.
     */
    static int questType;

    /**
     * Lines of the running dialogue; null when none.
     */
    static String[] dialogLines;

    /**
     * True once the current line's portrait has been chosen; updateDialog clears it after each
     * line.
     */
    private static boolean headShown = false;

    /**
     * Draws the portrait at the left edge instead of the right.
     */
    private static boolean headOnLeft = false;
 
      /**
       * Highlighted option of showChoiceDialog: 0 the first, 1 the second; reset to 0 after each
       * answer.
       */
      private int choice=0;


    /**
     * Each call advances comboCount by one and restarts the combo digit's pop at step 0 with a timer
     * of 10, so repeated calls keep resetting it rather than stacking.
     */
    public static void advance(int step) {
        comboCount++;
        comboPopStep = 0;
        comboTimer = 10;
    }


//</editor-fold>
  
 
   /**
     * 构造函数，初始化游戏。
     */
    public GameCanvas() {
        // The save storage is prepared first and the menu music started; the screens themselves
        // begin when gameLoop runs state 1.
        DataStore.init();
         
        musicPlayer.open("menu", true, 1);
    }


   /**
    * Loads the images the menu and shop screens draw. It starts from unloadImages(false), which
    * also drops the level's images, so each path back to gameplay reloads them with loadGateImages
    * and resets the sprite pool.
    */
   private void loadCommonImages() {
      // An exception ends loading at that image and is ignored, so the images after it in this
      // list stay null.
      try {
         // Clearing everything first means the null checks below reload every image that
         // unloadImages drops. overlay, effectFrames, weaponIcons and itemIcons are not cleared
         // there, so they are loaded once and then reused.
         this.unloadImages(false);
         if (images[10] == null) {
            images[10] = Image.createImage("/splash10.png");
         }
         if (images[2] == null) {
            images[2] = Image.createImage("/splash2.png");
         }
         if (images[3] == null) {
            images[3] = Image.createImage("/splash3.png");
         }
         if (images[5] == null) {
            images[5] = Image.createImage("/splash5.png");
         }
         if (images[4] == null) {
            images[4] = Image.createImage("/splash4.png");
         }
         if (images[6] == null) {
            images[6] = Image.createImage("/splash6.png");
         }
         if (images[7] == null) {
            images[7] = Image.createImage("/splash7.png");
         }
         if (images[8] == null) {
            images[8] = Image.createImage("/splash8.png");
         }
         if (images[9] == null) {
            images[9] = Image.createImage("/splash9.png");
         }
         if (images[11] == null) {
            images[11] = Image.createImage("/splash11.png");
         }
         if (images[12] == null) {
            images[12] = Image.createImage("/splash12.png");
         }
         if (images[13] == null) {
            images[13] = Image.createImage("/splash13.png");
         }
         if (images[14] == null) {
            images[14] = Image.createImage("/splash14.png");
         }
         if (images[15] == null) {
            images[15] = Image.createImage("/splash15.png");
         }
         if (images[16] == null) {
            images[16] = Image.createImage("/splash16.png");
         }
         if (pointImage == null) {
            pointImage = Image.createImage("/point.png");
         }
         if (numberStrip == null) {
            numberStrip = Image.createImage("/num.png");
         }
         if (moneyIcon == null) {
            moneyIcon = Image.createImage("/money.png");
         }
         if (taskStatusIcons == null) {
            taskStatusIcons = Image.createImage("/tash.png");
         }
         if (this.border == null) {
            this.border = Image.createImage("/cool2.png");
         }
         if (this.badge == null) {
            this.badge = Image.createImage("/head1.png");
         }
         if (this.effectFrames[0] == null) {
            this.effectFrames[0] = Image.createImage("/kuang1.png");
         }
         if (this.overlay == null) {
            this.overlay = Image.createImage("/sun.png");
         }
      } catch (Exception e) {
      }
   }


   /**
    * Loads everything gameplay draws for the current mapId: HUD and dialogue images, the actor
    * images listed in mapData, the tile set of the map group and the level itself. Callers run it
    * after unloadImages, and the null checks skip anything still loaded.
    */
   private void loadGateImages() {
      try {
         if (alertImage == null) {
            alertImage = Image.createImage("/tanhao.png");
         }
         if (dialogImage == null) {
            dialogImage = Image.createImage("/dalog.png");
         }
         if (exitImage == null) {
            exitImage = Image.createImage("/ceo.png");
         }
         if (this.buttonImage == null) {
            this.buttonImage = Image.createImage("/key.png");
         }
         if (this.button == null) {
            this.button = Image.createImage("/keyicon.png");
         }
         if (this.background == null) {
            this.background = Image.createImage("/cool.png");
         }
         if (this.weaponIcons == null) {
            this.weaponIcons = Image.createImage("/cool3.png");
         }
         if (this.itemIcons == null) {
            this.itemIcons = Image.createImage("/wupin.png");
         }
         if (numberStrip == null) {
            numberStrip = Image.createImage("/num.png");
         }
         if (digitImages[0] == null) {
            digitImages[0] = Image.createImage("/num2.png");
         }
         if (digitImages[1] == null) {
            digitImages[1] = Image.createImage("/num3.png");
         }
         if (hitNumImages[0] == null) {
            hitNumImages[0] = Image.createImage("/hitnum1.png");
         }
         if (hitNumImages[1] == null) {
            hitNumImages[1] = Image.createImage("/hitnum2.png");
         }
         if (numFlashImage == null) {
            numFlashImage = Image.createImage("/numflash.png");
         }
         if (keyHelpImage == null) {
            keyHelpImage = Image.createImage("/keyhelp.png");
         }
         if (flashFrames[0] == null) {
            flashFrames[0] = Image.createImage("/line1.png");
         }
         if (flashFrames[1] == null) {
            flashFrames[1] = Image.createImage("/line2.png");
         }
         if (images[16] == null) {
            images[16] = Image.createImage("/splash16.png");
         }

         // Only every mapStride-th entry of mapData is an actor id. Each entry must be a valid
         // index into animFrames.
         for(int i = 0; i < mapData.length; i += mapStride) {
            if (animFrames[mapData[i]] == null) {
               animFrames[mapData[i]] = Image.createImage("/mapActor/mapActor" + mapData[i] + ".png");
            }
         }

         // Tiles are chosen by the hundreds digit of mapId, e.g. gate 215 uses the level2 set.
         // Groups 2 and 6 share one set, as do 4 and 5. Any other group loads no tiles.
         switch(mapId / 100) {
         case 0:
            MapRenderer.loadTiles("/level0_tile.png", "/level0_0_tile.png", "/level0_0_tile_Back.png");
            break;
         case 1:
            MapRenderer.loadTiles("/level1_tile.png", "/level1_0_tile.png", "/level1_0_tile_Back.png");
            break;
         case 2:
         case 6:
            MapRenderer.loadTiles("/level2_tile.png", "/level2_0_tile.png", "/level2_0_tile_Back.png");
            break;
         case 3:
            MapRenderer.loadTiles("/level3_tile.png", "/level3_0_tile.png", "/level3_0_tile_Back.png");
            break;
         case 4:
         case 5:
            MapRenderer.loadTiles("/level4_tile.png", "/level4_0_tile.png", "/level4_0_tile_Back.png");
         }

         // The level is loaded once its actor images and tiles are in place.
         LevelManager.loadLevel();
         // hudImage is only loaded on map 1 in story stages 6 and 7; the unloadImages call that
         // precedes every load has cleared it otherwise.
         if ((this.gameMode == 6 || this.gameMode == 7) && mapId == 1) {
            this.hudImage = Image.createImage("/jm.png");
         }
      } catch (Exception e) {
         // A failure skips the rest of the load, including LevelManager.loadLevel, and only prints
         // a marker.
         System.out.println("initNewGate");
      }
   }


   /**
    * Drops the image references so the next screen can load its own, then requests garbage
    * collection. With releaseCache true AssetCache.releaseAll runs; otherwise only each pooled
    * sprite's image is dropped. menuFrameImage, headImage, cloudImage, boxImage and cgPictures are
    * not touched here.
    */
   private void unloadImages(boolean releaseCache) {
      LevelManager.unload();
      this.pendingImage = null;
      bannerImage = null;
      digitImages[0] = null;
      digitImages[1] = null;
      hitNumImages[0] = null;
      hitNumImages[1] = null;
      this.background = null;
      this.border = null;
      this.cursor = null;
      this.badge = null;
      this.moneyIcon = null;
      this.hudImage = null;
      exitImage = null;
      pointImage = null;
      flashFrames[0] = null;
      flashFrames[1] = null;

      for(int i = 0; i < animFrames.length; ++i) {
         animFrames[i] = null;
      }

      this.backdrop = null;
      this.backdropFrames = null;
      cursorImage = null;
      numberStrip = null;

      for(int i = 0; i < images.length; ++i) {
         images[i] = null;
      }

      alertImage = null;
      dialogImage = null;
      keyHelpImage = null;
      taskStatusIcons = null;
      this.buttonImage = null;
      this.button = null;
      numFlashImage = null;
      // Without a full release, each sprite keeps its entry but drops its image. This requires
      // every element of spritePool to be non-null.
      if (releaseCache) {
         AssetCache.releaseAll();
      } else {
         for(int i = 0; i < spritePool.length; ++i) {
            spritePool[i].image = null;
         }
      }

      // Tiles are released last, and System.gc runs once everything is unreferenced.
      MapRenderer.unloadTiles();
      System.gc();
   }


   /**
    * Loads one image into images[index]; on failure the slot keeps its old value and false is
    * returned, which the callers here do not check.
    */
   private static boolean loadSplashImage(int index, String path) {
      try {
         images[index] = Image.createImage(path);
         return true;
      } catch (Exception e) {
         return false;
      }
   }


   /**
    * Runs on the game thread until state becomes 0. Each pass yields and, unless paused, requests
    * a repaint, waits for it with serviceRepaints, then spins until 80 ms have passed since the
    * frame began, so the game runs at most about 12.5 frames per second.
    */
   public final void gameLoop() {
      Thread.yield();
      // The state 1 images are loaded before the loop so the first splash frames can draw them; a
      // failure is ignored and the splash then draws only the white screen.
      if (state == 1) {
         try {
            boxImage = Image.createImage("/bbox.png");
            introImage2 = Image.createImage("/king86.png");
            if (images[1] == null) {
               loadSplashImage(1, "/splash1.png");
            }

            if (menuFrameImage == null) {
               menuFrameImage = Image.createImage("/kuang.png");
            }
         } catch (Exception e) {
         }
      }

      while(state != 0) {
         Thread.yield();
         if (!paused) {
            // delayCounter falls by one per unpaused frame and stops at 0.
            if (delayCounter > 0) {
               --delayCounter;
            }

            frameStart = System.currentTimeMillis();
            cMIDlet.canvas.repaint();
            cMIDlet.canvas.serviceRepaints();
            // skipSleep drops the 80 ms wait, so frames follow as fast as painting allows.
            if (!skipSleep) {
               // wait until at least 80 ms have passed since the frame started
               long elapsed;
               do {
                  Thread.yield();
               } while((elapsed = System.currentTimeMillis() - frameStart) < 80L && elapsed >= 0L);
            }
         }
      }

      // Leaving the loop, through the quit entries that set state 0, stops the music and ends the
      // MIDlet.
      musicPlayer.close();
      cMIDlet.instance.destroyApp(true);
   }


   static {
      // Static initializers run in source order, so this array and the one in the later static
      // block replace the one from the field declaration before any method runs; all three have 22
      // slots.
      images = new Image[22];
   }


    /**
     * Per-frame update and rendering, dispatched on the current game state.
     */
    public final void renderFrame(Graphics g) {
        // pressedKeys keeps only keys down now that were not down last frame. With left held and
        // fire newly pressed, heldKeys has both bits and lastKeys only left, so pressedKeys holds
        // just fire. lastKeys then holds this frame's keys, which the isXxxPressed(false) tests
        // read as held keys.
        pressedKeys = ~lastKeys & heldKeys;
        lastKeys = heldKeys;
        // graphics is set for this frame and cleared at its end, so the static draw helpers only
        // work while renderFrame runs.
        graphics = g;
        Background.fillRect(g, 0, 0, 320, 240);
        System.out.println("gate = " + mapId);
        try {
            // When Shop.update reports it handled the frame, the rest is skipped, with the same
            // input cleanup as the normal end of the frame.
            if (Shop.update()) {
                // After a pointer release the held keys are cleared, so a key produced by a touch
                // counts for one frame only.
                if (pointerReleased != 0)
                    heldKeys = 0;
                pointerReleased = 0;
                graphics = null;
                return;
            }
            dispatch: switch (state) {
            // Splash images
            case 1:
                // Two logos of about 20 frames each (roughly 1.6 s at 80 ms a frame), then state 8
                // asks about music; the logo images are dropped at the switch.
                stateTimer++;

                if (stateTimer < 20) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 320, 240);
                    if (boxImage != null)
                        graphics.drawImage(boxImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                } else if (stateTimer < 40) {
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, 320, 240);
                    if (introImage2 != null)
                        graphics.drawImage(introImage2, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    state = 8;
                    sceneStep = 5;
                    cgPhase = 0;
                    stateTimer = 0;
                    dataSubState = 0;
                    boxImage = null;
                    introImage2 = null;
                }
                break;

            case 2:
                stepLevelLoad();
                break;

            case 3:
                // CG intro: step 0 loads the first pictures, step 1 plays all three phases, whose
                // last calls reset and leaves for the main menu, and step 2 frees the pictures.
                switch (sceneStep) {
                case 0:
                    loadCgImages();
                    break;
                case 1:
                    drawCgTransition();
                    break;
                case 2:
                    cgImages = null;
                    break;
                default:
                    break;
                }
                break;

            // World map initialisation and intro
            case 4:
                // World intro for a new game: step 0 resets play state and loads map 620 with
                // camera bounds 220 to 460, step 1 runs the opening dialogue over it, step 2 moves
                // to map 1.
                switch (sceneStep) {
                case 0:
                    // The shared UI images are dropped first; unloadImages(true) below clears them
                    // again along with the rest.
                    for (int i = 0; i < images.length; i++) {
                        images[i] = null;
                    }
                    musicPlayer.close();
                    dialogState = 0;
                    shakeWait = 0;
                    fullScreen = false;
                    fillR = 0;
                    fillG = 0;
                    fillB = 0;
                    sceneCounter = 0;
                    blocked = false;
                    pendingText = null;
                    pendingIndex = 0;
                    menuOpen = false;
                    optionIndex = 0;
                    // questId -1 lets the startDialogue(0, 0) call below start even if dialogue 0
                    // ran before.
                    questId = -1;
                    gameStarted = true;
                    levelLoaded = false;
                    MapRenderer.visible = false;
                    hudVisible = true;
                    GameData.loaded = false;
                    frameDelay = 30;
                    comboCount = 0;
                    setKeyHints(-1, -1);
                    Dialog.setActive(false);
                    Camera.queueShake(0, 0);
                    if (stateTimer == 0)
                        stateTimer = 1;
                    unloadImages(true);
                    // The intro scene plays on map 620 before the story proper begins on map 1.
                    SceneRouter.enterLevel(620);
                    SceneRouter.prepareLevel(0);
                    loadGateImages();
                    MapRenderer.loadTiles("/level2_tile.png", "/level2_0_tile.png", "/level2_0_tile_Back.png");
                    Camera.updateAll();
                    cameraX = 220;
                    cameraY = 0;
                    startDialogue(0, 0);
                    // GameData.textLines[0] is read before the dialogue texts are reloaded on the
                    // next line.
                    SceneRouter.showStoryText(GameData.textLines[0]);
                    GameData.textLines = ResourceLoader.loadDialogs("/dalog.bin");
                    Camera.changeFocus(8);
                    Camera.setBounds(220, 460);
                    if (soundOn)
                        musicPlayer.open("menu", true, 1);
                    sceneStep++;
                    break;
                case 1:
                    // While the opening dialogue is open the scene is drawn but not updated, so
                    // nothing moves behind it.
                    if (waiting) {
                        MapRenderer.render(cameraX, cameraY, graphics);
                        Camera.drawAll();
                        updateDialog();
                    }

                    else {
                        camera.update(true);
                        MapRenderer.render(cameraX, cameraY, graphics);
                        Camera.drawAll();
                        if (fullScreen) {
                            graphics.setClip(0, 0, 320, 240);
                            graphics.setColor(fillR, fillG, fillB);
                            graphics.fillRect(0, 0, 320, 240);
                        }
                        // The opening dialogue is over; step 2 tells the story from the start.
                        sceneStep = 2;
                    }
                    break;
                case 2:
                    mapId = 1;
                    stateTimer = 0;
                    MapRenderer.visible = true;
                    unloadImages(true);
                    SceneRouter.showStoryText(GameData.storyIntro[0]);
                    SceneRouter.loadMapAt(1, 120, 208, 1);
                    break;
                default:
                    break;
                }
                break;

            // Main menu
            case 5: {
                // Main menu: background, the two-frame animation in a 99x164 clip, the sliding
                // title, the menu frame and entries, then input once the title has settled.
                Background.fillScreen(graphics, 0xFF0000);
                Background.fillRect(graphics, 0, 0, 320, 240);

                graphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(30, 105, 99, 164);
                // The clip is one 99-pixel frame of a two-frame strip. menuAnimTick 0..5 shows frame 0
                // and 6..11 frame 1, so menuAnimTick wraps at 12.
                graphics.drawImage(images[20], 30 - menuAnimTick / 6 % 2 * 99, 105, 0);
                graphics.setClip(0, 0, 320, 240);

                // The title starts fully above the screen (y = -height) and moves down 20 pixels
                // per frame until its top reaches 25 or below.
                graphics.drawImage(images[18], 150, -images[18].getHeight() + titleSlide, 0);

                // 320 - width >> 1 centres the frame, since the subtraction binds before the
                // shift.
                graphics.drawImage(menuFrameImage, 320 - menuFrameImage.getWidth() >> 1, 75, Graphics.TOP | Graphics.LEFT);

                menuAnimTick++;
                menuAnimTick %= 12;

                commandLabels[menuIndex - 1].length();
                commandLabels[menuIndex - 1].length();
                commandLabels[menuIndex - 1].length();

                // Entries are spaced lineHeight + 5 apart from y 90, and the selected one is drawn
                // red.
                for (int i = 0; i < commandLabels.length; i++) {
                    if (i == menuIndex - 1) {
                        Dialog.drawOutlinedText(graphics, commandLabels[i], -1, 90 + i * (GameListener.lineHeight + 5), 0xFF0000, 0, 20);
                    } else {
                        Dialog.drawOutlinedText(graphics, commandLabels[i], -1, 90 + i * (GameListener.lineHeight + 5), 0xFFFFFF, 0, 20);
                    }
                }

                graphics.setColor(0xFFFFFF);
                // The screen flashes white on titleFlash 2, 3, 6, 7, 10 and 11.
                if (titleFlash / 2 % 2 == 1) {
                    graphics.setClip(0, 0, 320, 240);
                    graphics.fillRect(0, 0, 320, 240);
                }

                // Slide the title bar in, flash, then wait before taking input
                if (-images[18].getHeight() + titleSlide < 25) {
                    titleSlide += 20;
                    break;
                }
                // Each gate breaks out of the state, so no key is read until the slide, then 12
                // flash frames, then 7 wait frames have passed.
                if (titleFlash < 12 && -images[18].getHeight() + titleSlide >= 25) {
                    titleFlash++;
                    break;
                }
                if (menuInputWait < 7) {
                    menuInputWait++;
                    break;
                }
                // Confirm acts on menuIndex: 1 the save slots, 2 to 4 the settings, help and about
                // pages, 5 the share screen, 6 quit.
                if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
                    switch (menuIndex) {
                    case 1:
                        // Each slot's record store is checked now, so the save screen can label
                        // empty slots.
                        for (int i = 0; i < slotHasSave.length; i++) {
                            slotHasSave[i] = hasSave(i);
                        }
                        state = 18;
                        break;
                    case 2:
                    case 3:
                    case 4: {
                        stateTimer = 0;
                        menuMode = (byte) menuIndex;
                        state = 11;
                        break;
                    }
                    case 5:
                        Dialog.setActive(false);
                        state = 200;
                        break;
                    case 6:
                        state = 0;
                        break;
                    default:
                        break;
                    }
                    stateTimer = 0;
                    dataSubState = 0;
                }
                // 5140 combines the up and left key bits (keys 2 and 4 included) and moves up with
                // wrap; 10560, down and right, moves down.
                if (hasKeyBits(5140)) {
                    if (--menuIndex < 1)
                        menuIndex = commandLabels.length;
                    break;
                }
                if (hasKeyBits(10560) && ++menuIndex > commandLabels.length)
                    menuIndex = 1;
                break;
            }

            case 6:
                runLoadingScreen();
                break;

            // Gameplay main loop
            case 7:
                // Gameplay runs the first matching branch: fade, init request, task countdown,
                // queued message, dialogue, shop choice, save prompt, death prompt, else a normal
                // frame. Only the last advances the level and the story, so any open message or
                // dialogue pauses both.
                if (transitionActive) {
                    if (Background.drawFade(graphics, true, 2, 1)) {
                        transitionActive = false;
                        SceneRouter.clearScene();
                    }
                } else if (initRequested) {
                    // initGame leaves for the main menu by way of the story text screen.
                    initGame();
                } else if (frameDelay < 30) {
                    // setMode(3) clears all key state on every frame of the countdown, so input
                    // has no effect until frameDelay reaches 30.
                    setMode(3);
                    hudVisible = false;
                    camera.update(true);
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawExitMarkers();
                    drawClouds();
                    if (hudImage != null)
                        graphics.drawImage(hudImage, 90, 208, 36);
                    Camera.drawAll();
                    drawHud();
                    Background.drawImage(graphics, null, 61, 68);
                    // introStep moves from 1 to 2 on the frame the countdown ends.
                    if (++frameDelay == 30 && introStep == 1)
                        introStep = 2;
                } else if (messageMode != 0) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawExitMarkers();
                    drawClouds();
                    Camera.drawAll();
                    if (hudImage != null)
                        graphics.drawImage(hudImage, 90, 208, 36);
                    drawHud();
                    // Show the first queued message; clear the mode once none is left
                    if (centeredMessage) {
                        for (int i = 0; i < messageQueue.length; i++) {
                            if (messageQueue[i] != null) {
                                if (messageMode == 1) {
                                    drawMessageBoxCentered(i, 320, 30, 105);
                                } else if (messageMode == 2) {
                                    drawMessageBoxCentered(i, 320, 50, 105);
                                }
                                break dispatch;
                            }
                        }
                        // No queued message is left, so the mode ends and the next frame runs the
                        // level again.
                        messageMode = 0;
                    } else {
                        for (int i = 0; i < messageQueue.length; i++) {
                            if (messageQueue[i] != null) {
                                if (messageMode == 1) {
                                    drawMessageBox(i, 320, 30, 105);
                                } else if (messageMode == 2) {
                                    drawMessageBox(i, 320, 50, 105);
                                }
                                break dispatch;
                            }
                        }
                        messageMode = 0;
                    }
                }
                else if (waiting) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawExitMarkers();
                    drawClouds();
                    Camera.drawAll();
                    if (hudImage != null)
                        graphics.drawImage(hudImage, 90, 208, 36);
                    drawHud();
                    updateDialog();
                }
                // Shop selection
                else if (shopChoiceOpen) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawExitMarkers();
                    drawClouds();
                    Camera.drawAll();
                    drawHud();
                    String[] shopOptions = new String[] { "Mua trang thi\u1ebft b\u1ecb", "B\u00e1n trang thi\u1ebft b\u1ecb",
                            "Mua \u0111\u1ea1o c\u1ee5", "B\u00e1n \u0111\u1ea1o c\u1ee5" };
                    if (headImage != null && headShown) {
                        if (headOnLeft) {
                            Background.drawImage(graphics, headImage, 0, 181 - headImage.getHeight());
                        } else {
                            Background.drawImage(graphics, headImage, 320 - headImage.getWidth(), 181 - headImage.getHeight());
                        }
                    }
                    Background.drawImage(graphics, dialogImage, 0, 180);
                    // The two rows show the buy and sell texts of the pair chosen by menuPage, and
                    // the current choice is drawn again in red on top of its row.
                    graphics.drawString((menuPage == 0 || menuPage == 1) ? "Mua trang thi\u1ebft b\u1ecb" : "Mua \u0111\u1ea1o c\u1ee5", 160, 180 + 5, 17);
                    graphics.drawString((menuPage == 0 || menuPage == 1) ? "B\u00e1n trang thi\u1ebft b\u1ecb" : "B\u00e1n \u0111\u1ea1o c\u1ee5", 160, 200 + 10, 17);
                    Dialog.drawOutlinedText(graphics, shopOptions[menuPage], 160, (menuPage == 0 || menuPage == 2) ? 180 + 5 : 200 + 10, 16711680, 16777215, 17);
                    // Up picks buy and down sell within the same pair: 1 back to 0 for equipment,
                    // 3 back to 2 for items, and the reverse for down.
                    if (hasKeyBits(1028)) {
                        if (menuPage == 1) {
                            menuPage = 0;
                        } else if (menuPage == 3) {
                            menuPage = 2;
                        }
                    } else if (hasKeyBits(2304)) {
                        if (menuPage == 0) {
                            menuPage = 1;
                        } else if (menuPage == 2) {
                            menuPage = 3;
                        }
                    } else if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
                        state = 19;
                        headImage = null;
                        shopChoiceOpen = false;
                    } else if (hasKeyBits(65536)) {
                        headShown = false;
                        menuPage = 0;
                        headImage = null;
                        shopChoiceOpen = false;
                    }
                }
                // Save prompt
                else if (savePromptOpen) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    Camera.drawAll();
                    drawHud();
                    // showChoiceDialog returns 0 while undecided, so the prompt stays up across
                    // frames until it returns 1 (yes) or 2 (no).
                    int answer = showChoiceDialog("C\u00f3 l\u01b0u d\u1eef li\u1ec7u tr\u00f2 ch\u01a1i kh\u00f4ng?", "C\u00f3", "Kh\u00f4ng");
                    if (answer == 1) {
                        if (mapId != 101) {
                            // Outside mapId 101, saving needs non-negative money.
                            if (GameData.money >= 0) {
                                GameData.money = GameData.money;
                                saveGame(saveSlot);
                                showMessage("L\u01b0u th\u00e0nh c\u00f4ng.", (byte) 1);
                            } else {
                                showMessage("Ti\u1ec1n n\u1ea1p kh\u00f4ng \u0111\u1ee7, kh\u00f4ng l\u01b0u \u0111\u01b0\u1ee3c.", (byte) 1);
                            }
                        } else {
                            saveGame(saveSlot);
                            showMessage("L\u01b0u th\u00e0nh c\u00f4ng.", (byte) 1);
                            // At mapId 101, status 15 moving from 2 to 3 also restarts the 30-frame
                            // intro countdown.
                            if (GameData.getStatus(15) == 2) {
                                GameData.setStatus(15, 3);
                                frameDelay = 0;
                            }
                        }
                        savePromptOpen = false;
                    } else if (answer == 2) {
                        savePromptOpen = false;
                    }
                }
                // Death dialog
                else if (deathPending) {
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawExitMarkers();
                    drawClouds();
                    Camera.drawAll();
                    drawHud();
                    drawTiledPanel(images[16], 0, 90, 60);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setColor(0x000000);
                    graphics.drawString("B\u1ea1n \u0111\u00e3 ch\u1ebft, c\u00f3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i?", 160, 90 + 6, 17);
                    graphics.setColor(menuState == 1 ? 0xFF0000 : 0x000000);
                    graphics.drawString("C\u00f3", 120, 115 + 6, 17);
                    graphics.setColor(menuState == 2 ? 0xFF0000 : 0x000000);
                    graphics.drawString("Kh\u00f4ng", 200, 115 + 6, 17);
                    // Left highlights yes, right no, and fire confirms. With anything but 1 in
                    // menuState, confirming takes the no path to the main menu.
                    if (hasKeyBits(4112)) {
                        menuState = 1;
                    } else if (hasKeyBits(8256)) {
                        menuState = 2;
                    } else if (hasKeyBits(16416)) {
                        if (menuState == 1) {
                            // Reload the saved game
                            GameData.itemNames = null;
                            GameData.itemDescriptions = null;
                            GameData.itemData = null;
                            GameData.textLines = null;
                            GameData.taskDefaults = null;
                            GameData.taskTable = null;
                            GameData.taskTexts = null;
                            unloadImages(true);
                            resetState(false);
                            loadGame(saveSlot);
                            Dialog.setActive(false);
                            state = 2;
                            deathPending = false;
                        } else {
                            reset();
                            deathPending = false;
                        }
                    }
                }
                // Regular gameplay frame
                else {
                    SceneRouter.clearScene();
                    // Boss zones touched by the hero
                    if (!eventActive) {
                        // mapId packs a group and a 1-based entry, so mapId 101 reads
                        // mapExits[1][0] and mapId 610 reads [6][9]. mapId % 100 must be at least
                        // 1. Each zone takes 6 ints: x, y, effect id (0 means open the map
                        // screen), direction flag, spawn x, spawn y.
                        for (int exitNo = 0; exitNo < mapExits[mapId / 100][mapId % 100 - 1].length / 6; exitNo++) {
                            // The hero box starts at posX >> 8 + bounds[0], is 3 pixels wider than
                            // the bounds and 80 high; a zone is the 1x50 strip ending at its y.
                            // Map 101's first zone {479,303,102,0,0,303} loads map 102 with the
                            // hero at 30, 303 when crossed; its second zone, with target 0 at x 0,
                            // opens the world map.
                            if (rectsIntersect((sprites[0].posX >> 8) + sprites[0].bounds[0], (sprites[0].posY >> 8) + sprites[0].bounds[1],
                                    3 + Math.abs(sprites[0].bounds[0] - sprites[0].bounds[2]), 80, mapExits[mapId / 100][mapId % 100 - 1][0 + exitNo * 6],
                                    mapExits[mapId / 100][mapId % 100 - 1][1 + exitNo * 6] - 50, 1, 50, 0)) {
                                // Zones only fire while the hero is in action 12, 1 or 2.
                                if (mapExits[mapId / 100][mapId % 100 - 1][2 + exitNo * 6] != 0 && (sprites[0].action == 12 || sprites[0].action == 1 || sprites[0].action == 2)) {
                                    // In story stage 3 a zone leading to 103 loads 109 instead.
                                    if (gameMode == 3) {
                                        SceneRouter.loadMapAt(
                                                mapExits[mapId / 100][mapId % 100 - 1][2 + exitNo * 6] == 103 ? 109
                                                        : mapExits[mapId / 100][mapId % 100 - 1][2 + exitNo * 6],
                                                mapExits[mapId / 100][mapId % 100 - 1][3 + exitNo * 6] == 0
                                                        ? mapExits[mapId / 100][mapId % 100 - 1][4 + exitNo * 6] + 30
                                                        : mapExits[mapId / 100][mapId % 100 - 1][4 + exitNo * 6] - 30,
                                                mapExits[mapId / 100][mapId % 100 - 1][5 + exitNo * 6], mapExits[mapId / 100][mapId % 100 - 1][3 + exitNo * 6]);
                                    } else {
                                        SceneRouter.loadMapAt(mapExits[mapId / 100][mapId % 100 - 1][2 + exitNo * 6],
                                                mapExits[mapId / 100][mapId % 100 - 1][3 + exitNo * 6] == 0
                                                        ? mapExits[mapId / 100][mapId % 100 - 1][4 + exitNo * 6] + 30
                                                        : mapExits[mapId / 100][mapId % 100 - 1][4 + exitNo * 6] - 30,
                                                mapExits[mapId / 100][mapId % 100 - 1][5 + exitNo * 6], mapExits[mapId / 100][mapId % 100 - 1][3 + exitNo * 6]);
                                    }
                                } else if (sprites[0].action == 12 || sprites[0].action == 1 || sprites[0].action == 2) {
                                    // The map and its objects are released, so the frame ends here.
                                    openMapSelect();
                                    break dispatch;
                                }
                            }
                        }
                    }
                    // Locked-camera event: end it once no participant is active any more
                    if (eventActive) {
                        // The event stays active while any sprite listed in eventFighters still has
                        // flags[3]. When it ends, the camera bounds and eventFighters are cleared.
                        boolean keepActive = false;
                        if (eventFighters != null) {
                            for (int j = 0; j < eventFighters.length; j++) {
                                if (sprites[eventFighters[j]].flags[3]) {
                                    keepActive = true;
                                    break;
                                }
                                keepActive = false;
                            }
                        }
                        for (int t = spriteCount - 1; t >= 5; t--) {
                            if (sprites[t] != null && sprites[t].flags[3]) {
                                if (sprites[t].posX >> 8 < eventTable[mapId / 100][mapId % 100 - 1][eventIndex * 7 + 1]
                                        && sprites[t].posX >> 8 > eventTable[mapId / 100][mapId % 100 - 1][eventIndex * 7 + 2]) {
                                    keepActive = false;
                                }
                                break;
                            }
                        }
                        // Ending the event restores the normal camera; eventIndex keeps its value
                        // for the story checks that compare it later.
                        if (!keepActive) {
                            Camera.resetCamera();
                            eventFighters = null;
                            eventActive = false;
                        }
                    } else {
                        // Start an event when the hero enters its trigger area
                        if (eventTable[mapId / 100][mapId % 100 - 1] != null) {
                            // Only records whose fired flag is 0 can start; the flag is set to 1
                            // here and cleared again by the next level load or resetState.
                            for (int eventNo = 0; eventNo < eventTable[mapId / 100][mapId % 100 - 1].length / 7; eventNo++) {
                                if (eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7] == 0 && rectsIntersect(sprites[0].posX >> 8, sprites[0].posY >> 8, 1, 1,
                                        eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 3], eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 4],
                                        eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 5], eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 6], 0)) {
                                    // The right bound is kept at least one screen width, 320
                                    // pixels, past the left.
                                    Camera.setBounds(eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 1],
                                            eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 2]
                                                    - eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 1] > 320
                                                    ? eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 2]
                                                    : eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7 + 1] + 320);
                                    eventTable[mapId / 100][mapId % 100 - 1][eventNo * 7] = 1;
                                    eventIndex = eventNo;
                                    eventActive = true;
                                    alertShown = true;
                                    // Every active kind-14 sprite on screen becomes part of the
                                    // event. Its index is appended to eventFighters, one slot larger
                                    // each time, and it is put into state 13.
                                    for (int member = spriteCount - 1; member >= 0; member--) {
                                        if (sprites[member] != null && sprites[member].flags[3] && sprites[member].action == 14
                                                && Camera.isOnScreen(sprites[member])) {
                                            if (eventFighters != null) {
                                                int[] oldFighters = new int[eventFighters.length];
                                                for (int i = 0; i < oldFighters.length; i++) {
                                                    oldFighters[i] = eventFighters[i];
                                                }
                                                eventFighters = new int[oldFighters.length + 1];
                                                for (int i = 0; i < oldFighters.length; i++) {
                                                    eventFighters[i] = oldFighters[i];
                                                }
                                                eventFighters[eventFighters.length - 1] = member;
                                            } else {
                                                eventFighters = new int[1];
                                                eventFighters[0] = member;
                                            }
                                            // Members are put into action 13 when the event
                                            // starts.
                                            sprites[member].setAction(13, 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // runStep returns stepCounter, so the camera follows its normal target only
                    // while no scripted step is in progress.
                    if (runStep() == 0) {
                        camera.update(true);
                    }
                    SceneRouter.updateScene();
                    MapRenderer.render(cameraX, cameraY, graphics);
                    drawExitMarkers();
                    // The alert shows above the tracked sprite for 6 frames, counted by alertTimer
                    // 0..5.
                    if (alertShown) {
                        graphics.setClip(0, 0, 320, 240);
                        graphics.drawImage(alertImage, (sprites[keyHintSprite].posX >> 8) - cameraX, (sprites[keyHintSprite].posY >> 8) - cameraY - 120, 0);
                        alertTimer++;
                        if (alertTimer > 5) {
                            alertShown = false;
                            alertTimer = 0;
                        }
                    }
                    // Earlier steps of this frame can leave gameplay, for example through
                    // openMapSelect. The HUD and overlays are then skipped.
                    if (state == 7) {
                        if (hudImage != null)
                            graphics.drawImage(hudImage, 90, 208, 36);
                        Camera.drawAll();
                        drawLevelUpEffect();
                        // Dropped items: draw them and pick up the one the hero touches
                        if (droppedItems != null) {
                            // Dropped items take dropStride ints: x, baseline y (the sprite sits 20
                            // pixels above it), kind, amount. The kind also picks the 27-pixel
                            // column of itemIcons.
                            for (int t = 0; t < droppedItems.length / dropStride; t++) {
                                // Each drop draws one 27x20 cell of itemIcons: the strip is
                                // shifted left by kind * 27 inside a clip at the drop, so kind 5
                                // shows the sixth cell.
                                graphics.setClip(droppedItems[t * dropStride] - cameraX, droppedItems[t * dropStride + 1] - cameraY - 20, 27, 20);
                                graphics.drawImage(itemIcons, droppedItems[t * dropStride] - droppedItems[t * dropStride + 2] * 27 - cameraX,
                                        droppedItems[t * dropStride + 1] - cameraY - 20, Graphics.TOP | Graphics.LEFT);
                                // The hero box is the same as for exit zones; only one drop is
                                // taken per frame, since the loop breaks after removing it.
                                if (rectsIntersect((sprites[0].posX >> 8) + sprites[0].bounds[0], (sprites[0].posY >> 8) + sprites[0].bounds[1],
                                        3 + Math.abs(sprites[0].bounds[0] - sprites[0].bounds[2]), 80, droppedItems[t * dropStride],
                                        droppedItems[t * dropStride + 1] - 20, 27, 20, 0)) {
                                    int itemKind = droppedItems[t * dropStride + 2];
                                    {
                                        int tx = (sprites[0].posX >> 8) - cameraX;
                                        int ty = (sprites[0].posY >> 8) - cameraY - 80;
                                        int amt = droppedItems[t * dropStride + 3];
                                        int col = 0xFF0000;
                                        // A floating text starts with x speed 1 and y speed 3.
                                        // Each frame y drops by the speed, which then falls by
                                        // one, so the text rises 3, 2, 1, 0 pixels and sinks 1, 2,
                                        // 3: seven frames before the speed reaches -4 and it
                                        // expires.
                                        int oldLength = 0;
                                        if (floatTexts != null)
                                            oldLength = floatTexts.length;
                                        int[] grownTexts = new int[oldLength + floatStride];
                                        for (int i = 0; i < oldLength; i++)
                                            grownTexts[i] = floatTexts[i];
                                        grownTexts[grownTexts.length - floatStride] = tx;
                                        grownTexts[grownTexts.length - floatStride + 1] = ty;
                                        grownTexts[grownTexts.length - floatStride + 2] = 1;
                                        grownTexts[grownTexts.length - floatStride + 3] = 3;
                                        // Field 4 copies the hero's flags[3]; when it is set the
                                        // text drifts left, otherwise right.
                                        grownTexts[grownTexts.length - floatStride + 4] = sprites[0].flags[3] ? 1 : 0;
                                        grownTexts[grownTexts.length - floatStride + 5] = 0;
                                        grownTexts[grownTexts.length - floatStride + 6] = col;
                                        grownTexts[grownTexts.length - floatStride + 7] = itemKind;
                                        grownTexts[grownTexts.length - floatStride + 8] = amt;
                                        floatTexts = grownTexts;
                                    }
                                    // Kind 5 is money. Any other kind bumps a count in the 9-int
                                    // row at kind + 16. Kind 2 increments the COUNT of item 18,
                                    // itemData[168], and shows itemNames[18].
                                    if (droppedItems[t * dropStride + 2] == 5) {
                                        GameData.money += droppedItems[t * dropStride + 3];
                                        addMessage("Ng\u00e2n l\u01b0\u1ee3ng:+" + droppedItems[t * dropStride + 3]);
                                    } else {
                                        GameData.itemData[(droppedItems[t * dropStride + 2] + 16) * GameData.DATA_LEN + GameData.COUNT]++;
                                        addMessage("L\u1ea5y \u0111\u01b0\u1ee3c:" + GameData.itemNames[droppedItems[t * dropStride + 2] + 16]);
                                    }
                                    // Remove the picked-up entry
                                    int[] remaining = new int[droppedItems.length - dropStride];
                                    for (int j = t * dropStride; j < droppedItems.length - dropStride; j++) {
                                        droppedItems[j] = droppedItems[j + dropStride];
                                    }
                                    for (int j = 0; j < remaining.length; j++) {
                                        remaining[j] = droppedItems[j];
                                    }
                                    droppedItems = remaining;
                                    break;
                                }
                            }
                        }
                        graphics.setClip(0, 0, 320, 240);
                        // Floating pickup texts
                        if (floatTexts != null) {
                            for (int textNo = 0; textNo < floatTexts.length / floatStride; textNo++) {
                                // The text names the kind: kinds 0 to 4 an item, kind 5 the amount
                                // followed by the money word.
                                String msg = "L\u1ea5y \u0111\u01b0\u1ee3c" + new String[] { "Kinh sang d\u01b0\u1ee3c", "Ho\u00e0n h\u1ed3n \u0111an",
                                        "Ti\u1ec3u lan hoa y\u00ean ty", "Linh chi ng\u00e0n n\u0103m ", "Nh\u00e2n s\u00e2m",
                                        floatTexts[textNo * floatStride + 8] + "Ng\u00e2n l\u01b0\u1ee3ng" }[floatTexts[textNo * floatStride + 7]];
                                graphics.setColor(floatTexts[textNo * floatStride + 6]);
                                graphics.drawString(msg, floatTexts[textNo * floatStride], floatTexts[textNo * floatStride + 1], 17);
                                floatTexts[textNo * floatStride] += (floatTexts[textNo * floatStride + 4] == 0) ? floatTexts[textNo * floatStride + 2]
                                        : -floatTexts[textNo * floatStride + 2];
                                floatTexts[textNo * floatStride + 1] -= floatTexts[textNo * floatStride + 3];
                                floatTexts[textNo * floatStride + 3]--;
                                if (floatTexts[textNo * floatStride + 3] <= -4) {
                                    floatTexts[textNo * floatStride + 5] = 1;
                                }
                            }
                            // Expired entries are overwritten by the last one and the array is shortened
                            for (int textNo = 0; textNo < floatTexts.length / floatStride; textNo++) {
                                // The last record is copied over an expired one before the array
                                // shrinks; the copied record is not re-examined in this pass, so
                                // if it has also expired it is removed on a later frame.
                                if (floatTexts[textNo * floatStride + 5] == 1) {
                                    for (int j = 0; j < floatStride; j++) {
                                        floatTexts[textNo * floatStride + j] = floatTexts[floatTexts.length - floatStride + j];
                                    }
                                    int[] shorter = new int[floatTexts.length - floatStride];
                                    for (int j = 0; j < shorter.length; j++) {
                                        shorter[j] = floatTexts[j];
                                    }
                                    floatTexts = shorter;
                                }
                            }
                        }
                        LevelManager.drawLevel(graphics, 320, 240);
                        if (flashActive) {
                            graphics.drawImage(flashFrames[flashFrame], 0, 0, 0);
                            flashFrame++;
                            if (flashFrame > 1) {
                                flashFrame = 0;
                                flashActive = false;
                            }
                        }
                        if (bannerTimer > 0) {
                            bannerTimer--;
                            // regionId uses the same group * 100 + entry packing as mapId.
                            // The shift binds after the subtraction, so y = (240 - lineHeight) /
                            // 2, which centres the banner.
                            Dialog.drawOutlinedText(graphics, regionNames[regionId / 100][regionId % 100], -1, 240 - GameListener.lineHeight >> 1, 0, 0x00FFFFFF, 20);
                        }
                        // Key hints above the sprite keyHintSprite
                        if (keyHintsShown && state == 7 && mapId != 610) {
                            // Icons are placed from a point 9 pixels left of and 18 above the
                            // sprite; each slot's position depends only on its icon value, so two
                            // slots with the same value overlap.
                            int ix = (sprites[keyHintSprite].posX >> 8) - cameraX - 9;
                            int iy = (sprites[keyHintSprite].posY >> 8) - cameraY - 18;
                            int realX = 0;
                            int realY = 0;
                            for (int t = 0; t < keyHints.length; t++) {
                                if (keyHints[t] > 0) {
                                    // For the hero, icon values 1, 2 and 4 have their own offsets
                                    // and any other value uses the default spot 8 pixels above
                                    // bounds[1]; other sprites always use that default spot.
                                    if (keyHintSprite == 0) {
                                        switch (keyHints[t]) {
                                        case 1:
                                            realX = ix;
                                            realY = iy - 18 + sprites[0].bounds[1];
                                            break;
                                        case 2:
                                            realX = ix;
                                            realY = iy - 14 + 18;
                                            break;
                                        case 4:
                                            realX = ix + 18;
                                            realY = iy - 14;
                                            break;
                                        default:
                                            realX = ix;
                                            realY = iy + sprites[0].bounds[1] - 8;
                                            break;
                                        }
                                    } else {
                                        realX = ix;
                                        realY = iy + sprites[keyHintSprite].bounds[1] - 8;
                                    }
                                    graphics.setClip(realX, realY, 18, 18);
                                    // Two-frame blink of the icon strip
                                    if (animFrame % 6 < 3) {
                                        // Icon values are 1-based columns of 15 pixels in
                                        // keyHelpImage. The source is offset so only that column
                                        // falls inside the 15x15 clip.
                                        int icon = keyHints[t] - 1;
                                        int py = realY + 3;
                                        int px = realX + 3;
                                        graphics.setClip(px, py, 15, 15);
                                        graphics.drawImage(keyHelpImage, px - icon * 15, py, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        int icon = keyHints[t] - 1;
                                        int py = realY + 3;
                                        int px = realX + 3;
                                        graphics.setClip(px, py, 15, 15);
                                        graphics.drawImage(keyHelpImage, px - icon * 15, py - 15, Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                            }
                            animFrame++;
                        }
                        drawHud();
                        // Hints are cleared after every frame is drawn, so whatever shows them has
                        // to call setKeyHints again on each frame.
                        setKeyHints(-1, -1);
                        // Talking to an NPC: fire while the hero touches it. Its type picks the
                        // screen: 18 (Hòa Thân) the equipment shop, 15 the item shop, 4 the save
                        // NPC, 16 the skill teacher and 6 the guide.
                        for (int i = spriteCount - 1; i >= 5 && state == 7 && !shopChoiceOpen && stepCounter == 0 && hasKeyBits(16416); i--) {
                            if (sprites[i] != null && sprites[i].isTriggered()) {
                                int type = sprites[i].type;
                                if (type == 18 || type == 15) {
                                    // menuPage 0 opens the shop choice on the equipment pair and 2
                                    // on the item pair.
                                    menuPage = type == 18 ? 0 : 2;
                                    loadHead(type == 18 ? 1 : 2);
                                } else if (type == 4) {
                                    state = 67;
                                } else if (type == 16 || type == 6) {
                                    // Title, the task entry while the NPC has tasks, its service
                                    GameData.buildTaskMenu(type == 16 ? 13 : 14);
                                    String[] options = { type == 16 ? "Th\u1ea7y d\u1ea1y v\u00f5" : "Ng\u01b0\u1eddi d\u1eabn \u0111\u01b0\u1eddng", "Nhi\u1ec7m v\u1ee5",
                                            type == 16 ? "H\u1ecdc t\u1eadp chi\u00eau th\u1ee9c" : "Ch\u1ecdn b\u1ea3n \u0111\u1ed3" };
                                    // A task menu of length 1 holds only its title, so the NPC has
                                    // no task to offer; the task entry is dropped and the list
                                    // keeps the title and the service.
                                    if (GameData.menuLabels.length == 1) {
                                        options = new String[] { options[0], options[2] };
                                    }
                                    GameData.clearMenus();
                                    if (type == 16) {
                                        labels = options;
                                    } else {
                                        optionNames = options;
                                    }
                                    Dialog.reset(false);
                                    loadCommonImages();
                                    menuPage = 0;
                                    MapRenderer.active = true;
                                    state = type == 16 ? 25 : 27;
                                }
                            }
                        }
                    }
                }
                break;

            // Music prompt
            case 8:
                switch (optionsState) {
                case 0:
                    optionsState++;
                    break;
                case 1:
                    Background.fillScreen(graphics, 0);
                    Dialog.drawOutlinedText(graphics, "T\u1eaft nh\u1ea1c \u0111\u1ec3 t\u0103ng t\u1ed1c \u0111\u1ed9 tr\u00f2 ch\u01a1i", -1, (240 - GameListener.lineHeight) - 60, 0x00FFE45F, 0, 20);
                    Dialog.drawOutlinedText(graphics, "C\u00f3 b\u1eadt nh\u1ea1c kh\u00f4ng?", -1, 187 + (26 - GameListener.lineHeight >> 1), 0x00FFE45F, 0, 20);
                    Dialog.drawSoftKeys(graphics, "C\u00f3", "Kh\u00f4ng");
                    // Key 32768 (0x8000) answers yes and 65536 no; both go on to the loading
                    // screen, state 6.
                    if ((pressedKeys & 0x8000) != 0) {
                        state = 6;
                        musicPlayer.open("menu", true, 1);
                        soundOn = true;
                        optionsState = 0;
                    } else if ((pressedKeys & 0x10000) != 0) {
                        state = 6;
                        soundOn = false;
                        optionsState = 0;
                    }
                    break;
                default:
                    break;
                }
                break;

            case 9:
                pauseMenuLabels[3] = soundOn ? "\u00c2m thanh: B\u1eadt" : "\u00c2m thanh: T\u1eaft";
                // The soft key label is drawn only on the first frame after stateTimer is cleared.
                if (stateTimer == 0) {
                    Dialog.drawSoftKeys(graphics, "X\u00e1c nh\u1eadn", null);
                    stateTimer++;
                }
                drawOptionList(pauseMenuLabels, menuIndex - 1, true, false, -1);
                if (itemCount > 1) {
                    // Skip entries flagged with 0x20000
                    if ((pressedKeys & 0x1414) != 0) {
                        // Entries whose menuActions value has bit 0x20000 set are skipped.
                        // menuIndex stays within 1..menuActions.length - 3, so at least one entry
                        // there needs the bit clear.
                        do {
                            menuIndex--;
                            if (menuIndex <= 0)
                                menuIndex = menuActions.length - 3;
                        } while ((menuActions[menuIndex] & 0x20000) != 0);
                        stateTimer = 0;
                    } else if ((pressedKeys & 0x2940) != 0) {
                        do {
                            menuIndex++;
                            if (menuIndex > menuActions.length - 3)
                                menuIndex = 1;
                        } while ((menuActions[menuIndex] & 0x20000) != 0);
                        stateTimer = 0;
                    }
                    if (((pressedKeys & 0x4020) != 0
                            || (pressedKeys & 0x8000) != 0) && itemCount > 1) {
                        // Fire (0x4020) and key 0x8000 both pick the highlighted entry.
                        chosenAction = menuActions[menuIndex];
                        choicePending = 3;
                    }
                } else {
                    // With one entry or fewer there is no list choice: the last menuActions value
                    // is taken directly.
                    chosenAction = menuActions[menuActions.length - 1];
                    choicePending = 3;
                }
                // A pending choice is dispatched once, and then choicePending and stateTimer are
                // cleared.
                if (choicePending > 0) {
                    runPauseMenuAction(chosenAction);
                    stateTimer = 0;
                    choicePending = 0;
                }
                break;

            case 11:
                if ((pressedKeys & 0x10000) != 0) {
                    // gameStarted is set by the world map setup, so after that, cancel returns to
                    // the in-game list (state 9) instead of the main menu.
                    if (!gameStarted) {
                        state = 5;
                    } else {
                        stateTimer = 0;
                        state = 9;
                    }
                    Dialog.close();
                } else {
                    if (menuMode == 2) {
                        Background.drawImage(graphics, images[2], 0, 0);
                        // (320 - 256 >> 1) is 32, because the subtraction binds before the shift.
                        FrameDrawer.drawFrame(graphics, images[9], (320 - 256 >> 1), 12, 256, 30);
                        Dialog.drawOutlinedText(graphics, "C\u00f4ng c\u1ee5 ", -1, 17, 15597476, 6895442, 20);
                        String menuText = soundOn ? "\u00c2m thanh: B\u1eadt" : "\u00c2m thanh: T\u1eaft";
                        Dialog.drawOutlinedText(graphics, menuText, (320 - GameListener.font.stringWidth(menuText)) >> 1, 120, 0, 0x00FFFFFF, 20);
                        Dialog.drawSoftKeys(graphics, "Thay \u0111\u1ed5i", "Quay l\u1ea1i");
                        if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
                            // The assignment inside the condition toggles soundOn and tests the
                            // new value: on starts the menu track, off stops playback.
                            if (soundOn = !soundOn)
                                musicPlayer.open("menu", true, 1);
                            else
                                musicPlayer.close();
                        }
                    } else if (menuMode == 4) {
                        // About and help are paged text; up or left and down or right move through
                        // the pages.
                        Dialog.drawTextPage(graphics, GameData.aboutLabels, 160, 47, images[2], images[9]);
                        Dialog.drawOutlinedText(graphics, "V\u1ec1 tr\u00f2 ch\u01a1i", -1, 17, 15597476, 6895442, 20);
                        if (hasKeyBits(5140)) {
                            Dialog.selectPrevious();
                        }
                        if (hasKeyBits(10560)) {
                            Dialog.selectNext();
                        }
                    } else if (menuMode == 3) {
                        Dialog.drawTextPage(graphics, GameData.controlHelp, 160, 47, images[2], images[9]);
                        Dialog.drawOutlinedText(graphics, "Tr\u1ee3 gi\u00fap", -1, 17, 15597476, 6895442, 20);
                        if (hasKeyBits(5140)) {
                            Dialog.selectPrevious();
                        }
                        if (hasKeyBits(10560)) {
                            Dialog.selectNext();
                        }
                    }
                }
                break;

            case 16:
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 0, 320, 240);
                // State 16 shows story text and goes to nextState once Dialog.drawStoryText
                // reports it done; key 65536 is passed to Dialog.dismiss.
                if (Dialog.drawStoryText(graphics)) {
                    state = nextState;
                } else if (hasKeyBits(65536)) {
                    Dialog.dismiss();
                }
                break;

            // In-game menu
            case 17:
                switch (menuPage) {
                case 0: {
                    Background.drawImage(graphics, images[2], 0, 0);
                    if (border != null) {
                        Background.drawRegion(graphics, border, 13, 220, 15, 15, 0, 0);
                        Background.drawRegion(graphics, border, 295, 220, 15, 15, 15, 0);
                    }
                    // With Shop.enabled false the menu lists five entries starting at
                    // menuLabels[1], 36 pixels apart, otherwise six, 30 apart. Shop.enabled is set
                    // back to true at the end of every frame.
                    byte entryCount = (byte) (Shop.enabled ? 6 : 5);
                    int span = 180 / (Shop.enabled ? 6 : 5);
                    graphics.drawImage(images[3], 320 - images[3].getWidth() - 20, 30 + span * 6 - (Shop.enabled ? 0 : span) + 4 - 10, 36);

                    for (int t = 0; t < entryCount; t++) {
                        FrameDrawer.drawFrame(graphics, images[6], 40, 30 + t * span, 160, 30);
                    }
                    FrameDrawer.drawFrame(graphics, images[5], 40, 30 + cursorIndex * span, 160, 30);
                    for (int j = Shop.enabled ? 0 : 1; j < 6; j++) {
                        Dialog.drawOutlinedText(graphics, menuLabels[j], 120, 30 + j * span - (Shop.enabled ? 0 : span) + 4, 12305244, 4259840,
                                17);
                    }

                    menuAnimTick++;
                    menuAnimTick %= 18;

                    // Cancel resets the menu cursors and dialog, reloads the mapId images, resets
                    // every actor and returns to gameplay.
                    if (hasKeyBits(65536)) {
                        cursorIndex = 0;
                        subIndex = 0;
                        selectedCategory = 0;
                        Dialog.showPage();
                        Dialog.setActive(false);
                        unloadImages(false);
                        loadGateImages();
                        for (int i = 0; i < spritePool.length; i++) {
                            spritePool[i].reset();
                        }
                        state = 7;
                    } else if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
                        // menuPage is cursorIndex + 1, plus one more when the first entry is
                        // hidden, so with five entries cursor 0 opens page 2, the info screen. The
                        // extra calls below key on the raw cursorIndex.
                        if (cursorIndex < entryCount) {
                            menuPage = cursorIndex + 1 + (Shop.enabled ? 0 : 1);
                        }
                        switch (cursorIndex) {
                        case 1:
                            GameData.buildLearnedSkillMenu();
                            break;
                        case 4:
                            GameData.buildQuestMenu();
                            break;
                        case 6:
                            Shop.startPurchase(1);
                            break;
                        default:
                            break;
                        }
                    } else if (hasKeyBits(5140)) {
                        cursorIndex--;
                        if (cursorIndex < 0)
                            cursorIndex = entryCount - 1;
                        menuAnimTick = 0;
                    } else if (hasKeyBits(10560)) {
                        cursorIndex++;
                        if (cursorIndex > entryCount - 1)
                            cursorIndex = 0;
                        menuAnimTick = 0;
                    }
                    Shop.enabled = true;
                    break;
                }
                case 1:
                    drawUpgradeScreen();
                    break;
                case 2:
                    drawInfoScreen();
                    break;
                case 3:
                    runSkillTreeScreen();
                    break;
                case 4:
                    drawCategoryMenu();
                    break;
                case 5:
                    runItemScreen();
                    break;
                case 6:
                    runMissionScreen();
                    break;
                // Pages 8, 11 and 12 are reached from the info, equipment and item pages rather
                // than from page 0.
                case 8:
                    drawTitleMenu();
                    break;
                case 11:
                    drawEquipMenu();
                    break;
                case 12:
                    drawUseMenu();
                    break;
                default:
                    break;
                }
                break;

            case 18:
                runSaveScreen();
                break;
            case 19:
                loadCommonImages();
                state = 20;
                break;
            case 20:
                drawShopMenu();
                break;
            case 21:
                runQuiz();
                break;
            case 22:
                updateMapSelect();
                break;
            case 24:
                updateQuestList();
                break;
            case 25:
                updateSkillMenu();
                break;
            case 26:
                updateSaveMenu();
                break;
            case 27:
                updateSelectMenu();
                break;
            case 66:
                SceneRouter.loadMap(2);
                break;
            case 67:
                openSaveMenu(false);
                break;
            case 200:
                drawDialog(menuOptions, 5, 40);
                break;
            default:
                break;
            }

            if (pointerReleased != 0)
                heldKeys = 0;
            pointerReleased = 0;
            graphics = null;
        } catch (Exception e) {
            // An exception ends the frame after printing its trace; the input cleanup above is
            // then skipped for that frame.
            e.printStackTrace();
        }
    }



// Steps through level loading, one step per call.
private void stepLevelLoad() 
{
		// One step per frame: 0 resets play state, 1 starts a random transition, 2 plays it, 3
		// shows the loading text, 5 loads the map, 6 waits a frame, 7 plays the transition again
		// over the new map, 8 shows the banner, picks the music and enters gameplay. There is no
		// step 4.
		switch (levelLoadStep) 
        {
            case 0:
            	musicPlayer.close();
                sceneCounter = 0;
                blocked = false;
                pendingText = null;
                pendingIndex = 0;
                menuOpen = false;
                optionIndex = 0;
                questId = -1;
                gameStarted = true;
                levelLoaded = false;
                MapRenderer.visible = false;
                hudVisible = true;
                GameData.loaded = false;
                frameDelay = 30;
                comboCount = 0;

                setKeyHints(-1, -1);

                Dialog.setActive(false);

                Camera.queueShake(0, 0);

                if (stateTimer == 0) {
                    stateTimer = 1;
                }

                // stateTimer is only raised from 0, so a stage already in progress is kept.
                levelLoadStep = 1;

                break;
            case 1:
            	
            	// The transition is picked at random from FrameRenderer.transitions; each row
            	// supplies the effect and three further arguments.
            	FrameRenderer.index = MathUtil.pickRandom(FrameRenderer.transitions.length);
            	FrameRenderer.start(false, FrameRenderer.transitions[FrameRenderer.index][0], 0, 0, 320, 240, FrameRenderer.transitions[FrameRenderer.index][1], FrameRenderer.transitions[FrameRenderer.index][2], FrameRenderer.transitions[FrameRenderer.index][3]);
            	levelLoadStep = 2;
            	break;
            case 2:
            	FrameRenderer.draw(graphics);
            	if(!FrameRenderer.playing) 
            	{
            		levelLoadStep = 3;
            		// The same transition is restarted with true, and step 7 plays it over the new
            		// map.
            		FrameRenderer.start(true, FrameRenderer.transitions[FrameRenderer.index][0], 0, 0, 320, 240, FrameRenderer.transitions[FrameRenderer.index][1], FrameRenderer.transitions[FrameRenderer.index][2], FrameRenderer.transitions[FrameRenderer.index][3]);
            	}
            	break;
            case 3:
            	
            	Background.fillScreen(graphics, 0);
				Dialog.drawOutlinedText(graphics,"\u0110ang t\u1ea3i v\u1ec1 ......",-1,195,0xFFFFFF,0,20);
            	
            	// The loading text gets one drawn frame before the heavy work of step 5.
            	levelLoadStep = 5;
            	
            	break;
            case 5:
            	
            	cloudImage = null;
            	// cloudImage is dropped by hand, since unloadImages keeps it.
            	unloadImages(true);
            	SceneRouter.enterLevel(mapId);
            	SceneRouter.prepareLevel(mapId);

                loadGateImages();
            	
            	Camera.updateAll();

                // A spawn from SceneRouter places the hero and sets its facing; mirrorOffset is
                // the sprite width, negated when facing left.
                if (SceneRouter.hasSpawn) {
                    sprites[0].posX = (SceneRouter.spawnX << 8);
                    sprites[0].posY = (SceneRouter.spawnY << 8);
                    sprites[0].flags[0] = SceneRouter.spawnFacingLeft;
                    sprites[0].mirrorOffset = (sprites[0].flags[0]) ? -sprites[0].spriteWidth : sprites[0].spriteWidth;
                    SceneRouter.hasSpawn = false;
                }

                // A position restored by loadGame is applied after the spawn, so it wins, and is
                // then cleared so it is used once.
                if (GameData.savedHeroX != 0 || GameData.savedHeroY != 0) {
                    sprites[0].posX = (GameData.savedHeroX);
                    sprites[0].posY = (GameData.savedHeroY);
                    GameData.savedHeroX = 0;
                    GameData.savedHeroY = 0;
                }

                if (sprites[0].flags[0]) {
                    // Centres the camera on a 320x240 view. For example, posX 25600 gives 100 px,
                    // so cameraX = 100 - spriteWidth - 160.
                    cameraX = (sprites[0].posX >> 8) - sprites[0].spriteWidth - 160;
                } else {
                    cameraX = (sprites[0].posX >> 8) - sprites[0].mirrorOffset - 160;
                }

                // The vertical centre uses the sprite height: a hero at pixel 500 with height 60
                // gives cameraY 440.
                cameraY = (sprites[0].posY >> 8) + sprites[0].spriteHeight - 120;

                droppedItems = null;

                // Only the first row whose id matches mapId is used. Records whose first field
                // is 0 are queued through addDroppedItem with their other four ints.
                for(int entry = 0; entry < mapDrops[0].length; entry++) 
		         {
		            if(mapId != mapDrops[0][entry])
		            {
		                  continue;
		            }
		            
		            // Records are five ints long, so map 104's row yields two drops.
		            for(int k = 0; k < mapDrops[entry + 1].length / 5; k++) 
		            {
		               if(mapDrops[entry + 1][0 + k * 5] == 0) 
		               {
		                  	addDroppedItem(mapDrops[entry + 1][1 + k * 5],mapDrops[entry + 1][2 + k * 5],mapDrops[entry + 1][3 + k * 5],mapDrops[entry + 1][4 + k * 5]);
		               }
		            }
		            break;
		         }
            	
            	// Clears field 0 of every seven-int event record so each level starts with all
            	// eventTable reset.
            	for(int i = 0; i < eventTable.length; ++i) {
 	               for(int area = 0; area < eventTable[i].length; ++area) {
 	                  if(eventTable[i][area] != null) {
 	                     for(int record = 0; record < eventTable[i][area].length / 7; ++record) {
 	                        eventTable[i][area][record * 7] = 0;
 	                     }
 	                  }
 	               }
 	            }
            	
            	levelLoadStep = 6;
            	
				break;
            case 6:
            	levelLoadStep = 7;
            	break;
            case 7:

	            camera.update(false);
                MapRenderer.render(cameraX, cameraY, graphics);
                Camera.drawAll();

                drawHud();
	            
	            FrameRenderer.draw(graphics);
	            if (!FrameRenderer.playing) {
                	levelLoadStep = 8;
                }
            	
            	break;
            case 8:

            	levelLoadStep = 0;
	            stateTimer = 0;
	            // The new map shows the name of its region for 30 gameplay frames.
	            regionId = mapId / 100 * 100;
	            bannerTimer = 30;
	            
	            if (soundOn) 
	            {
	                // Maps 1, 2, 3 and 301 play the menu track and every other map the gate track,
	                // the same split the pause menu's resume uses.
	                if ((mapId != 0x3)
	                    && (mapId != 0x2)
	                    && (mapId != 0x1)
	                    && (mapId != 301))
	                {
	                    musicPlayer.open("gate", true, 1);
	                }
	                else
	                {
	                    musicPlayer.open("menu", true, 1);
	                }
	            }
            	state = 7;
            	break;
            default:
                break;
        }
}


/**
 * Clears SceneRouter and marks input ready and open again; resume calls it when gameplay comes
 * back.
 */
public static void enableInput() 
{
	SceneRouter.reset();
	inputReady = true;
	inputOpen = true;
}


/**
 * Runs when the application resumes. Input is closed first; gameplay reopens it and sets input
 * mode 2, and the in-game menu restarts its music when sound is on. Shop.purchaseMade is cleared
 * in every case.
 */
public final void resume()
{
	inputOpen = false;
	inputReady = false;
	if (state == 7) {
		enableInput();
		setMode(2);
	} else if (state == 17 && soundOn) {
	if (mapId == 101) {
	musicPlayer.open("menu", true, 1);
	} else {
	musicPlayer.open("gate", true, 1);
	}
	}
	Shop.purchaseMade = false;
}


/**
 * Changes subMode and clears all key state, so a key held across the change does not count as a
 * new press.
 */
public static void setMode(int mode) 
{
	subMode = mode;
	lastKeys = 0;
	pressedKeys = 0;
	heldKeys = 0;
}


// Maps a key code to its input bit; the directions and fire share a bit with a keypad digit.
public static int keyToMask(int key)
{
    // Soft and direction codes are negative; letter codes 98 to 121 give the same bits as keypad
    // digits, for example 'r' (114) like '1' and 'm' (109) like '0', with 'u' like '*' and 'j'
    // like '#'. Unknown codes give 0.
    switch (key)
    {
    // -7 and -6 get bits of their own, 65536 and 32768. 65536 is the key screens treat as back,
    // next to their right-hand "Quay lại" label. Direction keys also carry a digit bit, so up
    // satisfies tests for '2'.
    case -7:
        return 65536;
    case -6:
        return 32768;
    case -5:
        // fire, same as '5'
        return 16416;
    case -4:
        // right, same as '6'
        return 8256;
    case -3:
        // left, same as '4'
        return 4112;
    case -2:
        // down, same as '8'
        return 2304;
    case -1:
        // up, same as '2'
        return 1028;
    case 98:
        return 256;
    case 102:
        return 16;
    case 103:
        return 32;
    case 104:
        return 64;
    case 106:
        return 524288;
    case 109:
        return 1;
    case 110:
        return 512;
    case 114:
        return 2;
    case 116:
        return 4;
    case 117:
        return 262144;
    case 118:
        return 128;
    case 121:
        return 8;
    default:
        switch (key)
        {
        case 35:
            return 524288;
        case 42:
            return 262144;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        default:
            return 0;
        }
    }
}


/**
 * True if any bit of mask was newly pressed this frame; combined masks such as 16416 (fire or '5')
 * accept any of their keys.
 */
public static boolean hasKeyBits(int mask) 
{
	return (pressedKeys & mask) != 0;
}

/**
 * Tests pressedKeys only, the keys newly pressed this frame: fire or '5' (16384 | 32).
 */
static boolean isAttackPressed(boolean justPressed) 
{
	// Every input test returns false while currentEnergy is negative or input is paused or
	// blocked.
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		if ((pressedKeys & (16384 | 32)) != 0) {
			return true;
		}
	}
	return false;
}


static boolean isDownPressed(boolean justPressed) 
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		int bits;
		if (justPressed) {
			bits = pressedKeys;
		} else {
			bits = lastKeys;
		}

		// Matches keypad '8' (256) or the down key (2048). justPressed picks the keys pressed
		// this frame, otherwise the keys held.
		if ((bits & (256 | 2048)) != 0) {
			return true;
		}
	}
	return false;
}


/**
 * Up key or '2', with the same rules as isDownPressed.
 */
static boolean isUpPressed(boolean justPressed) 
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		int bits;
		if (justPressed) {
			bits = pressedKeys;
		} else {
			bits = lastKeys;
		}

		if ((bits & (4 | 1024)) != 0) {
			return true;
		}
	}
	return false;
}


/**
 * Left key or '4'; the quantity pickers call it with false to keep stepping while the key is held.
 */
static boolean isLeftPressed(boolean justPressed) 
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		int bits;
		if (justPressed) {
			bits = pressedKeys;
		} else {
			bits = lastKeys;
		}

		if ((bits & (16 | 4096)) != 0) {
			return true;
		}
	}
	return false;
}


/**
 * Right key or '6'; the quantity pickers call it with false to keep stepping while the key is
 * held.
 */
static boolean isRightPressed(boolean justPressed) 
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		int bits;
		if (justPressed) {
			bits = pressedKeys;
		} else {
			bits = lastKeys;
		}

		if ((bits & (64 | 8192)) != 0) {
			return true;
		}
	}
	return false;
}



/**
 * Keypad '1' (bit 2), newly pressed; drawDialog uses it to type the digit 1.
 */
static boolean isSelectPressed(boolean justPressed)
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		if ((pressedKeys & 2) != 0) {
			return true;
		}
	}
	return false;
}


/**
 * Keypad '3' (bit 8), newly pressed; drawDialog uses it to type the digit 3.
 */
static boolean isBackPressed(boolean justPressed) 
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		if ((pressedKeys & 8) != 0) {
			return true;
		}
	}
	return false;
}

/**
 * Keypad '7' (bit 128), newly pressed; drawDialog uses it to type the digit 7.
 */
static boolean isStartPressed(boolean justPressed) 
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		if ((pressedKeys & 128) != 0) {
			return true;
		}
	}
	return false;
}


/**
 * Keypad '9' (bit 512), newly pressed; drawDialog uses it to type the digit 9.
 */
static boolean isMenuPressed(boolean justPressed) 
{
	if (GameData.currentEnergy >= 0 && !paused && !blocked) {
		if ((pressedKeys & 512) != 0) {
			return true;
		}
	}
	return false;
}

/**
 * Writes the game to the slot's record store. The field order is the record format: loadGame reads
 * the same values in the same order, so any field added or moved here must be matched there, and
 * records written in the old order no longer read back correctly.
 */
private void saveGame(int slot) 
{
	byte[] data = null;
	try 
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dataOut;
		(dataOut = new DataOutputStream(bytes)).writeInt(mapId);
		dataOut.writeInt(GameData.playerLevel);
		dataOut.writeInt(GameData.currentEnergy);
		dataOut.writeInt(GameData.progress);
		dataOut.writeInt(GameData.experience);
		dataOut.writeInt(GameData.pieces);
		// Combo lengths are written as single bytes, so only their low 8 bits survive, and they
		// read back as signed bytes.
		dataOut.writeByte(GameData.comboLengthA);
		dataOut.writeByte(GameData.comboLengthB);
		dataOut.writeInt(gameMode);
		dataOut.writeInt(stepCounter);
		dataOut.writeInt(missionIndex);
		dataOut.writeInt(GameData.money);
		
		int j;
		int i;
		for(i = 0; i < GameData.equipSlots.length; ++i) {
			dataOut.writeInt(GameData.equipSlots[i]);
		}

		for(i = 0; i < levelFlags.length; ++i) {
			for(j = 0; j < levelFlags[i].length; ++j) {
				dataOut.writeByte(levelFlags[i][j]);
			}
		}

		for(i = 0; i < GameData.skillLevels.length; ++i) {
			dataOut.writeByte(GameData.skillLevels[i]);
		}

		// Only the first four ints of each eight-int task record are saved; on load the other four
		// keep the values resetState copied from taskDefaults.
		for(i = 0; i < GameData.taskTable.length; i += 8) {
			dataOut.writeInt(GameData.taskTable[i]);
			dataOut.writeInt(GameData.taskTable[i + 1]);
			dataOut.writeInt(GameData.taskTable[i + 2]);
			dataOut.writeInt(GameData.taskTable[i + 3]);
		}

		dataOut.writeInt(GameData.currentMainTask);

		for(i = 0; i < GameData.itemData.length; ++i) {
			dataOut.writeInt(GameData.itemData[i]);
		}

		dataOut.writeByte(GameData.cooldown);
		// The hero position is stored in raw fixed-point units (pixels << 8), the same units level
		// load step 5 writes back into posX.
		dataOut.writeInt(sprites[0].posX);
		dataOut.writeInt(sprites[0].posY);
		dataOut.writeInt(GameData.selectedIndex);
		dataOut.writeInt(GameData.lastSelectedIndex);
		dataOut.writeInt(regionId);

		for(i = 0; i < GameData.statPoints.length; ++i) {
			dataOut.writeInt(GameData.statPoints[i]);
		}

		for(i = 0; i < flags.length; ++i) {
			dataOut.writeBoolean(flags[i]);
		}

		dataOut.writeInt(GameData.maxHpBonus);
		dataOut.writeInt(GameData.hits);
		dataOut.writeInt(GameData.bonusPoints);
		dataOut.writeBoolean(GameData.dirty);
		dataOut.writeInt(GameData.floorIndex);
		dataOut.writeInt(GameData.rank);
		dataOut.writeInt(GameData.knifePullUses);
		dataOut.writeInt(GameData.absorbTicks);
		dataOut.writeInt(GameData.knifeThrowUses);

		for(i = 0; i < GameData.unlockedFlags.length; ++i) {
			dataOut.writeBoolean(GameData.unlockedFlags[i]);
		}

		dataOut.writeBoolean(GameData.optionEnabled);

		// Row 0 of mapDrops lists level ids, and row i + 1 holds that level's five-int records.
		// Only field 0 of each record is saved, the one stepLevelLoad tests for zero.
		for(i = 0; i < this.mapDrops[0].length; ++i) {
			for(j = 0; j < this.mapDrops[i + 1].length / 5; ++j) {
				dataOut.writeInt(this.mapDrops[i + 1][0 + j * 5]);
			}
		}

		data = bytes.toByteArray();
		bytes.close();
		dataOut.close();
	} catch (Exception e) {
	}

	try {
		// A write failure is only reported on the console; Shop state is saved either way.
		DataStore.writeRecord(String.valueOf(recordPrefix).concat(String.valueOf(slot)), data);
	} catch (Exception e) {
		System.out.println("\u5b58\u6863\u5931\u8d25");
	}

	Shop.saveState();
}


/**
 * Opening with true creates the store when it does not exist, so checking an unused slot leaves an
 * empty store behind; it still reports false because that store has no records. Any exception also
 * gives false.
 */
private boolean hasSave(int slot) 
{
	try {
		RecordStore store;
		if ((store = RecordStore.openRecordStore(String.valueOf(recordPrefix).concat(String.valueOf(slot)), true)).getNumRecords() > 0) {
			store.closeRecordStore();
			return true;
		}

		store.closeRecordStore();
	} catch (Exception e) {
	}

	return false;
}

/**
 * Restores the fields written by saveGame, in the same order, from record id 1 of the slot's
 * store. Returns false for an empty store or on any read error; values read before an error stay
 * applied.
 */
private boolean loadGame(int slot) 
{
	
	// Shop state is restored even when the slot turns out to be empty.
	Shop.loadState();
	
	try {
		RecordStore store;
		if ((store = RecordStore.openRecordStore(String.valueOf(recordPrefix).concat(String.valueOf(slot)), true)).getNumRecords() > 0) {
			byte[] data = store.getRecord(1);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream dataIn;
			mapId = (dataIn = new DataInputStream(input)).readInt();
			GameData.playerLevel = dataIn.readInt();
			GameData.currentEnergy = dataIn.readInt();
			GameData.progress = dataIn.readInt();
			GameData.experience = dataIn.readInt();
			GameData.pieces = dataIn.readInt();
			GameData.comboLengthA = dataIn.readByte();
			GameData.comboLengthB = dataIn.readByte();
			gameMode = dataIn.readInt();
			stepCounter = dataIn.readInt();
			missionIndex = dataIn.readInt();
			GameData.money = dataIn.readInt();
			
			int j;
			int i;
			for(i = 0; i < GameData.equipSlots.length; ++i) {
				GameData.equipSlots[i] = dataIn.readInt();
			}

			for(i = 0; i < levelFlags.length; ++i) {
				for(j = 0; j < levelFlags[i].length; ++j) {
					levelFlags[i][j] = dataIn.readByte();
				}
			}

			for(i = 0; i < GameData.skillLevels.length; ++i) {
				GameData.skillLevels[i] = dataIn.readByte();
			}

			for(i = 0; i < GameData.taskTable.length; i += 8) {
				GameData.taskTable[i] = dataIn.readInt();
				GameData.taskTable[i + 1] = dataIn.readInt();
				GameData.taskTable[i + 2] = dataIn.readInt();
				GameData.taskTable[i + 3] = dataIn.readInt();
			}

			GameData.currentMainTask = dataIn.readInt();

			for(i = 0; i < GameData.itemData.length; ++i) {
				GameData.itemData[i] = dataIn.readInt();
			}

			GameData.cooldown = dataIn.readByte();
			// The saved player position goes into savedHeroX/savedHeroY, and step 5 of stepLevelLoad
			// applies it. A saved position of exactly (0, 0) is treated there as "none", and the spawn
			// point stands.
			GameData.savedHeroX = dataIn.readInt();
			GameData.savedHeroY = dataIn.readInt();
			GameData.selectedIndex = dataIn.readInt();
			GameData.lastSelectedIndex = dataIn.readInt();
			regionId = dataIn.readInt();

			for(i = 0; i < GameData.statPoints.length; ++i) {
				GameData.statPoints[i] = dataIn.readInt();
			}

			for(i = 0; i < flags.length; ++i) {
				flags[i] = dataIn.readBoolean();
			}

			GameData.maxHpBonus = dataIn.readInt();
			GameData.hits = dataIn.readInt();
			GameData.bonusPoints = dataIn.readInt();
			GameData.dirty = dataIn.readBoolean();
			GameData.floorIndex = dataIn.readInt();
			GameData.rank = dataIn.readInt();
			GameData.knifePullUses = dataIn.readInt();
			GameData.absorbTicks = dataIn.readInt();
			GameData.knifeThrowUses = dataIn.readInt();

			for(i = 0; i < GameData.unlockedFlags.length; ++i) {
				GameData.unlockedFlags[i] = dataIn.readBoolean();
			}

			GameData.optionEnabled = dataIn.readBoolean();

			// Only field 0 of each mapDrops record is restored, matching what saveGame wrote.
			for(i = 0; i < this.mapDrops[0].length; ++i) {
				for(j = 0; j < this.mapDrops[i + 1].length / 5; ++j) {
					this.mapDrops[i + 1][0 + j * 5] = dataIn.readInt();
				}
			}
			
			input.close();
			dataIn.close();
			store.closeRecordStore();
			return true;
		}

		store.closeRecordStore();
	} catch (Exception e) {
	}

	return false;
}


    /**
     * Draws one quiz question and advances by menuState: 0 answering, 1 correct, 2 wrong, 3 and 4
     * the highlighted yes or no of the continue prompt, 5 the final result. quizTexts holds five
     * strings per question, the question then its four answers. correctAnswers[quizIndex] is the
     * 0-based index of the right answer.
     */
    private void runQuiz() {
        Background.fillScreen(graphics, 14592599);
        FrameDrawer.drawFrame(graphics, images[9], 0, 0, 320, 75);
        Dialog.drawTextBox(graphics, quizTexts[quizIndex * 5], 0, 5, 5, 300, 48);
        FrameDrawer.drawFrame(graphics, images[9], 5, 66, 310, 160);
        // Answer rows start at y 71 and step by i * 150 / 4, giving 0, 37, 75 and 112, so the gaps
        // are 37, 38 and 37.
        for (int i = 0; i < 4; i++) {
            FrameDrawer.drawFrame(graphics, images[6], 32, 71 + i * 150 / 4, 256, 25);
            Dialog.drawText(graphics, quizTexts[quizIndex * 5 + 1 + i], 160, 71 + i * 150 / 4 + 3, quizChoice == i ? 0xff0000 : 0, 17);
        }
        String[] messages = {"Trả lời đúng", "Trả lời sai", "Bạn đã trả lời hết mọi câu hỏi","Có tiếp tục không" };
        Dialog.drawSoftKeys(graphics, null, "Quay lại");
        switch (menuState) {
            case 0:
                if (hasKeyBits(1028)) {
                    quizChoice--;
                    if (quizChoice < 0) {
                        quizChoice = 0;
                    }
                }
                if (hasKeyBits(2304)) {
                    quizChoice++;
                    if (quizChoice > 3 ) {
                        quizChoice = 3;
                    }
                }
                if (hasKeyBits(16416)) {
                    // A right answer raises correctCount; either way menuState shows the result
                    // page until fire is pressed.
                    if (correctAnswers[quizIndex] == quizChoice) {
                        menuState = 1;
                        correctCount++;
                    } else {
                        menuState = 2;
                    }
                } else if (hasKeyBits(65536)) {
                    menuState = 3;
                }
                break;
            case 1:
            case 2:    
                    drawTiledPanel(images[16], 0, 75, 90);
                    graphics.setClip(0, 0, 320, 240);
                    graphics.setColor(0);
                    if (menuState == 1) {
                        graphics.drawString(messages[0], 160, 81, 17);
                        graphics.drawString(("Bạn đã trả lời hết"+(quizIndex+1)+"đề"), 160, 111, 17);
                        graphics.drawString(("Trả lời chính xác"+correctCount+"đề"), 160, 141, 17);
                    } else if (menuState == 2) {
                        graphics.drawString(messages[1], 160, 81, 17);
                        graphics.drawString(("Bạn đã trả lời hết"+(quizIndex+1)+"đề"), 160, 111, 17);
                        graphics.drawString(("Trả lời chính xác"+correctCount+"đề"), 160, 141, 17);
                    }
                    if (hasKeyBits(16416)) {
                        Dialog.reset(true);
                        quizChoice = 0;
                        quizIndex++;
                        // After the last question quizIndex is stepped back, so it still indexes a
                        // real question and quizIndex+1 gives the count answered. With 10 questions,
                        // quizIndex ends at 9 and the screen shows 10.
                        if (quizIndex >= quizTexts.length / 5) {
                            menuState = 5;
                            quizIndex--;
                            return;
                        }
                    menuState = 0;
                }
                break;
            case 3:
            case 4:
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString(messages[3], 160, 96, 17);
                graphics.setColor(menuState == 3 ? 0xff0000 : 0);
                graphics.drawString("Có",120, 121, 17);
                graphics.setColor(menuState == 4 ? 0xff0000 : 0);
                graphics.drawString("Không", 200, 121, 17);
                // Left highlights yes and right no; fire with yes returns to the same question,
                // with no it jumps to the final result.
                if (hasKeyBits(4112)) {
                    menuState = 3;
                }
                else if (hasKeyBits(8256)) {
                    menuState = 4;
                }
                else if (hasKeyBits(16416)) {
                    if (menuState == 3) {
                        menuState = 0;
                    }
                    else {
                        menuState = 5;
                    }
                }
                break;
            case 5:
                
                // Titles by score: 20 correct gives 1, 15 to 19 gives 2, 10 to 14 gives 3, 1 to 9
                // gives 4, none gives 0. A score of 12 therefore shows titleNames[3].
                int titleIndex = 0;

                if (correctCount >= 20) {
                    titleIndex = 1;
                } else if (correctCount >= 15) {
                    titleIndex = 2;
                } else if (correctCount >= 10) {
                    titleIndex = 3;
                } else if (correctCount >= 1) {
                    titleIndex = 4;
                }
                String[] titleNames = { "Không đạt được danh hiệu","Đạt được danh hiệu “Trạng Nguyên”",
                "Đạt được danh hiệu “Bảng Nhãn”", "Đạt được danh hiệu “Thám Hoa”", "Đạt được danh xưng<tiến sỹ>"};
                drawTiledPanel(images[16], 0, 75, 90);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString(messages[2], 160, 81, 17);
                graphics.drawString(("Trả lời đúng"+correctCount+"đề"), 160, 111, 17);
                graphics.drawString((titleNames[titleIndex]+"Danh hiệu"), 160, 141, 17);
                if (hasKeyBits(16416)) {
                    cursorIndex = 0;
                    subIndex = 0;
                    selectedCategory = 0;
                    // The flag index is 8 - titleIndex, so results 1 to 4 unlock titles 7, 6, 5
                    // and 4 (Trạng nguyên, Bảng nhãn, Thám hoa, Tiến sĩ). A score of zero unlocks
                    // nothing.
                    if (titleIndex != 0){
                        GameData.unlockedFlags[8 - titleIndex] = true;
                    }
                    // The quiz state is reset so the next visit starts from question 0 with no
                    // score, then the level's images are reloaded and gameplay resumes.
                    correctCount = 0;
                    quizChoice = 0;
                    quizIndex = 0; 
                    Dialog.clearSelection();
                    Dialog.reset(false);
                    unloadImages(false);
                    loadGateImages();
                    for (int i = 0; i < sprites.length; i++) {
                        if (sprites[i] != null) {
                            sprites[i].reset();
                        }
                    }
                    state = 7;
                }
                break;
            default:
                break;
        }
    }

    
    /**
     * Guide NPC menu. With three entries, entry 0 opens the NPC's task list; every other confirm
     * opens the world map.
     */
    private void updateSelectMenu() {
        drawOptionList(optionNames, subIndex, true, true, -1);
        if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
            if (optionNames.length == 3 && subIndex == 0) {
                Dialog.reset(false);
                openQuestList(14);
            }else{
                // the guide changes the scene through the world map
                openMapSelect();
            }
        } else if (hasKeyBits(65536)) {
            // Cancel frees the list, reloads the level images that loadCommonImages dropped and
            // returns to gameplay.
            optionNames = null;
            subIndex = 0;
            Dialog.reset(false);
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < spritePool.length; i++) {
                spritePool[i].reset();
            }
            MapRenderer.active = false;
            state = 7;
        } else if (hasKeyBits(5140)) {
            subIndex--;
            if (subIndex < 0) {
                subIndex = optionNames.length - 2;
            }
        } else if (hasKeyBits(10560)) {
            subIndex++;
            if (subIndex > optionNames.length - 2) {
                subIndex = 0;
            }
        }
    }

    /**
     * Fills the two save-menu entries, clears menuPage and switches to state 26.
     */
    private void openSaveMenu(boolean isLoad) {
        (saveOptions = new String[2])[0] = "Lưu dữ liệu trò chơi";
        saveOptions[1] = "Lưu trò chơi";
        Dialog.reset(false);
        loadCommonImages();
        menuPage = 0;
        MapRenderer.active = true;
        state = 26;
    }


    /**
     * Save menu. Confirm and back both tear the screen down the same way and return to state
     * 7. Confirm also sets savePromptOpen, the same flag openSavePrompt sets.
     */
    private void updateSaveMenu() {
        drawOptionList(saveOptions, subIndex, true, true, -1);
        if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
            if (saveOptions.length == 3 && subIndex == 0) {
                Dialog.reset(false);
                openQuestList(16);
                return;
            }
            // The prompt itself appears once gameplay resumes, drawn there through
            // showChoiceDialog.
            savePromptOpen = true;
            saveOptions = null;           
            subIndex = 0;
            Dialog.reset(false);
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < spritePool.length; i++) {
                spritePool[i].reset();
            }
            MapRenderer.active = false;
            state = 7;
        } 
        
        
        else if (hasKeyBits(65536)) {
            saveOptions = null;          
            subIndex = 0;
            Dialog.reset(false);
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < spritePool.length; i++) {
                 spritePool[i].reset();
             }
             MapRenderer.active = false;
             state = 7;
        } else if (hasKeyBits(5140)) {
            subIndex--;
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

    
    /**
     * Lets other classes raise the save prompt; gameplay shows it on its next frame unless a
     * message or dialogue comes first.
     */
    public static void openSavePrompt() {
        savePromptOpen = true;
    }


    /**
     * Skill screen driven by menuPage: 0 the entry options, 1 the skill list with the selected
     * skill's description, 2 the learn confirmation.
     */
    private void updateSkillMenu() {
     int choice;

		Background.drawImage(graphics, images[2], 0, 0);
        
        switch (menuPage) {
            case 0:
                drawOptionList(labels, subIndex, true, true, -1);
                if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
                    // menuPage is set to 1 first; the task branch below puts it back to 0 before
                    // leaving for the task list.
                    menuPage = 1;
                    if (labels.length == 3 && subIndex == 0) {
                        subIndex = 0;
                        menuPage = 0;
                        Dialog.reset(false);
                        openQuestList(13);

                    } else {
                    	menuPage = 1;
                        GameData.buildLearnableSkillMenu();
                    }
                } else if (hasKeyBits(65536)) {

                    labels = null;
                    subIndex = 0;
                    Dialog.reset(false);
                    unloadImages(false);
                    loadGateImages();
                    for (int i = 0; i < spritePool.length; i++) {
                        spritePool[i].reset();
                    }
                    MapRenderer.active = false;
                    state = 7;
                } else if (hasKeyBits(5140)) {
                    subIndex--;
                    if (subIndex < 0) {
                        subIndex = labels.length - 2;
                    }
                } else if (hasKeyBits(10560)) {
                    subIndex++;
                    if (subIndex > labels.length - 2) {
                        subIndex = 0;
                    }
                }
                break;
            case 1:
                Background.drawImage(graphics, images[2], 0, 0);
                Background.drawImage(graphics, images[9], 0, 0);
                Background.drawPanel(graphics, 80, 290, 78, 21, 7299920, 14658680);
                Background.drawPanel(graphics, 82, 291, 74, 19, 14658680, 16708041);
                Background.drawImage(graphics, this.moneyIcon, 82, 292);
                Background.drawNumber(graphics, numberStrip, GameData.money, 102, 297, 7, 7, 0);
                Dialog.drawOutlinedText(graphics, "Th\u00f4ng tin k\u1ef9 n\u0103ng", -1,(30 - GameListener.lineHeight) >> 1, 15597476, 6764371, 20);
                Dialog.drawList(graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 210, 4);
                Background.drawPanel(graphics, 12, 198, 210, 68, 6907220, 14593146);
                Background.drawPanel(graphics, 14, 200, 206, 64, 9600109, 8020827);
                Dialog.drawSoftKeys(graphics, "H\u1ecdc", "Quay l\u1ea1i");
                if (skillMessageOpen) {
                    drawMessageBox(200, 2);
                } else {
                    // menuIds maps the list selection to a skill index; a negative id has no
                    // description to show.
                    if (GameData.menuIds[Dialog.getSelection()] >= 0) {
                        Dialog.drawTextBox(graphics, GameData.skillDescriptions[GameData.menuIds[Dialog.getSelection()]]+GameData.getSkillEffectText(GameData.menuIds[Dialog.getSelection()], true), 15597476, 16, 201, 206, 62);
                        // Long descriptions turn the page by themselves each time
                        // FrameDrawer.isFrameTick(40) reports true.
                        if (Dialog.hasNextPage()) {
                            if (FrameDrawer.isFrameTick(40)){
                                Dialog.nextPage();
                            }
                        }
                    }
                    if (hasKeyBits(65536)) {
                        Dialog.reset(false);
                        Dialog.clearSelection();
                        GameData.clearMenus();
                        menuPage = 0;
                    } else {
                        // The "không" entry (id -1) of an empty list has no skill to learn.
                        if (hasKeyBits(Dialog.CONFIRM_KEYS) && GameData.menuIds[Dialog.getSelection()] >= 0) {
                            if (GameData.skillLevels[GameData.menuIds[Dialog.getSelection()]] < GameData.maxSkillLevels[GameData.menuIds[Dialog.getSelection()]]) {
                            	dialogText = "H\u1ecdc k\u1ef9 n\u0103ng n\u00e0y c\u1ea7n " + GameData.getSkillUpgradeCost(GameData.menuIds[Dialog.getSelection()]) + " ng\u00e2n l\u01b0\u1ee3ng v\u00e0 nh\u00e2n v\u1eadt \u0111\u1ea1t c\u1ea5p " + GameData.getSkillRequiredLevel(GameData.menuIds[Dialog.getSelection()]) + ".";
                            	menuPage = 2;
                                // waiting makes mode 2 show the prepared cost text in a
                                // message box before asking yes or no.
                                waiting = true;
                            } else {
                            	dialogText = "K\u1ef9 n\u0103ng n\u00e0y \u0111\u00e3 \u0111\u1ea1t c\u1ea5p t\u1ed1i \u0111a.";
                                skillMessageOpen = true;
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
                 Background.drawImage(graphics, images[2], 0, 0);
                 Background.drawImage(graphics, images[9], 0, 0);
                 Background.drawPanel(graphics, 80, 290, 78, 21, 7299920, 14658680);
                 Background.drawPanel(graphics, 82, 291, 74, 19, 14658680, 16708041);
                 Background.drawImage(graphics, this.moneyIcon, 82, 292);
                 Background.drawNumber(graphics, numberStrip, GameData.money, 102, 297, 7, 7, 0);
                 Dialog.drawOutlinedText(graphics, "Th\u00f4ng tin k\u1ef9 n\u0103ng", -1,(30 - GameListener.lineHeight) >> 1, 15597476, 6764371, 20);
                 Dialog.drawList(graphics, GameData.menuLabels, null, GameData.menuDetails, 12, 56, 210, 4);
                 Background.drawPanel(graphics, 12, 198, 210, 68, 6907220, 14593146);
                 Background.drawPanel(graphics, 14, 200, 206, 64, 9600109, 8020827);
                if (waiting) {
                	drawMessageBox(200, 4);
                } else if ((choice = showChoiceDialog("H\u1ecdc k\u1ef9 n\u0103ng n\u00e0y?", "Có", "Không")) == 1) {
                    // Learning fails when the money is short or the player level is below the
                    // skill's requirement; either way the result text shows through
                    // skillMessageOpen back on page 1.
                    if (!GameData.hasMoney(GameData.getSkillUpgradeCost(GameData.menuIds[Dialog.getSelection()])) || GameData.playerLevel < GameData.getSkillRequiredLevel(GameData.menuIds[Dialog.getSelection()])) {
                        skillMessageOpen = true;
                        dialogText = "H\u1ecdc th\u1ea5t b\u1ea1i, ch\u01b0a \u0111\u1ee7 \u0111i\u1ec1u ki\u1ec7n.";
                    } else {
                        skillMessageOpen = true;
                        dialogText = "H\u1ecdc th\u00e0nh c\u00f4ng";
                        // The cost is read before upgradeSkill changes the skill, the same order
                        // the earlier prompt used.
                        GameData.money -= GameData.getSkillUpgradeCost(GameData.menuIds[Dialog.getSelection()]);
                        GameData.upgradeSkill(GameData.menuIds[Dialog.getSelection()]);
                        if (GameData.getStatus(14) == 2) {
                            GameData.setStatus(14, 3);
                            frameDelay = 0;
                        }
                        // The learnable list is rebuilt after an upgrade so it reflects the
                        // skill's new level.
                        GameData.buildLearnableSkillMenu();
                    }
                    menuPage = 1;
                    Dialog.reset(false);
                } else if (choice == 2) {
                    Dialog.reset(false);
                    menuPage = 1;
                }
                break;
        default:
            break;
        }
    }


    /**
     * First CG phase: a foreground picture and the level 2 background.
     */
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
         // sceneStep is set even when a load fails; the exception is only printed, so a failed slot
         // stays null.
         sceneStep = 1;
    }

    /**
     * Plays three CG phases. Each opens two black bars from the middle (cgScrollX 0 to 42, 15
     * frames), drifts the picture for 22 frames, then closes the bars (cgScrollY 0 to 42, 15
     * frames) and loads the next pair. The top bar is 120 - cgScrollX + cgScrollY high, so at
     * cgScrollX 42 the middle 84 rows show.
     */
    private void drawCgTransition() {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        switch (cgPhase) {
            case 0:
                graphics.drawImage(cgImages[1], 0, 0 - cgScrollX / 2 + cgScrollY / 2, 0);
                // The picture's x grows by 2 per opening step, 1 per drift frame and 2 per closing
                // step; anchor 36 puts its bottom-left corner at y 160.
                graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
                graphics.fillRect(0, 0, 320, 120 - cgScrollX + cgScrollY);
                graphics.fillRect(0, 120 + cgScrollX - cgScrollY, 320, 120 - cgScrollX + cgScrollY);
                if (cgScrollX <= 40) {
                    cgScrollX += 3;
                } else if (cgDrift <= 20) {
                    graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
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
                graphics.drawImage(cgImages[1], 0 - cgScrollX / 2 + cgScrollY / 2, 0, 0);
                graphics.drawImage(cgImages[1], 320 - cgScrollX / 2 + cgScrollY / 2, 0, 0);
                // Phase 1 scrolls the background with a second copy 320 pixels to its right and
                // brings the picture in from the right edge, anchor 40 placing its bottom-right
                // corner.
                graphics.drawImage(cgImages[0], 320 - (((cgScrollX / 3) << 2) + (cgScrollY << 1)+ cgDrift), 160, 40);
                graphics.fillRect(0, 0, 320, 120 - cgScrollX + cgScrollY);
                graphics.fillRect(0, 120 + cgScrollX - cgScrollY, 320, 120 - cgScrollX + cgScrollY);
                if (cgScrollX <= 40) {
                    cgScrollX += 3;
                } else if (cgDrift <= 20) {
                     graphics.drawImage(cgImages[0], 320 - (((cgScrollX / 3) << 2) + (cgScrollY << 1)+cgDrift), 160, 40);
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
                graphics.drawImage(cgImages[1], 0, 0 - cgScrollX / 2 + cgScrollY / 2 + 110, 0);
                graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
                graphics.fillRect(0, 0, 320, 120 - cgScrollX + cgScrollY);
                graphics.fillRect(0, 120 + cgScrollX - cgScrollY, 320, 120 - cgScrollX + cgScrollY);
                if (cgScrollX <= 40) {
                     cgScrollX += 3;
                } else if (cgDrift <= 20) {
                     graphics.drawImage(cgImages[0], (cgScrollX << 1) + (cgScrollY << 1) + cgDrift, 160, 36);
                            cgDrift++;
                } else if (cgScrollY <= 40) {
                     cgScrollY += 3;
                } else {
                    cgScrollX = 0;
                    cgScrollY = 0;
                    cgDrift = 0;
                    cgImages = null;
                    // After the third phase reset returns to the main menu.
                    reset();
                    System.gc();
                }
                break;
            default:
                break;
        }
    }


   /**
    * Drops the images and changes nothing else.
    */
   public final void returnToMenu(int from) {
        unloadImages(false);
    }


    /**
     * Opens the list of the tasks that NPC npc hands out on state 24, with the common images loaded.
     */
    private void openQuestList(int npc) {
        GameData.buildTaskMenu(npc);
        loadCommonImages();
        MapRenderer.active = true;
        state = 24;
    }


    /**
     * Lists the NPC's tasks with a status icon left of each centred entry. Rows are 26 pixels
     * apart and the block is centred vertically: with three tasks it starts at (240 - 78) / 2 =
     * 81.
     */
    private void updateQuestList() {
        Background.drawImage(graphics, images[2], 0, 0);
        drawOptionList(GameData.menuLabels, subIndex, true, true, -1);
        for (int i = 1; i < GameData.menuLabels.length; i++) {
            Background.drawRegion(graphics, taskStatusIcons,
                    ((320 - GameListener.font.stringWidth(GameData.menuLabels[i])) >> 1) - 28,
                    (i - 1) * 26 + 4 + ((240 - (GameData.menuLabels.length - 1) * 26) >> 1),
                    12, 17, 12 * (GameData.getStatus(GameData.menuIds[i]) - 1), 0);
        }
        if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
            // only entries in status 1 or 3 can be picked: 1 starts the task's dialogue, 3 hands
            // it in
            int task = GameData.menuIds[subIndex + 1];
            if (GameData.getStatus(task) != 1 && GameData.getStatus(task) != 3) {
                return;
            }
            subIndex = 0;
            Dialog.reset(false);
            GameData.clearMenus();
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < spritePool.length; i++) {
                spritePool[i].reset();
            }
            MapRenderer.active = false;
            state = 7;
            // The dialogue starts once gameplay's images are back: status 1 opens the task's type
            // 1 dialogue, status 3 its hand-in dialogue of type 2.
            startDialogue(task, GameData.getStatus(task) == 1 ? 1 : 2);
        } else if (hasKeyBits(65536)) {
            subIndex = 0;
            Dialog.reset(false);
            GameData.clearMenus();
            unloadImages(false);
            loadGateImages();
            for (int i = 0; i < spritePool.length; i++) {
                spritePool[i].reset();
            }
            MapRenderer.active = false;
            state = 7;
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
     * Switches to the world map (state 22): everything is unloaded, including the cache, and the
     * map, its marker strip and the cursor are loaded.
     */
    private void openMapSelect() {
        unloadImages(true);
        musicPlayer.close();
        try {
            backdrop = Image.createImage("/mapworld.png");
            backdropFrames = new Image[2];
            backdropFrames[0] = Image.createImage("/selectmap.png");
            backdropFrames[1] = Image.createImage("/selectmap1.png");
            cursorImage = Image.createImage("/xin.png");
            if (soundOn) {
                musicPlayer.open("menu", true, 1);
            }
        } catch (IOException e) {
            // the screen opens even if an image fails to load
        }
        MapRenderer.active = true;
        state = 22;
    }


    static {
        // Runs after the first static block and gives these fields the same values their
        // declarations already give.
        images = new Image[22];
        levelFlags = new byte[][]
            { {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        centeredMessage = false;
        messageQueue = new String[]
            {null, null, null, null, null, null, null, null, null, null};
        menuState = 0;
        messageMode = 0;
        menuPage = 0;
    }


    /**
     * World map. Every open region row gets its frame, and the cursor bobs over the furthest open
     * row. regionLinks entries are five ids stored plus one: the region, then its neighbours for
     * up, down, left and right. From region 0, entry {1,201,1,1,101} leads up to 200 and right to
     * 100, each only if that group's levelFlags byte is 0.
     */
    private void updateMapSelect() {
        engine.Background.drawImage(graphics, this.backdrop, 0, 0);
        for (int row = 0; row < levelFlags.length; ++row) {
            for (int col = 0; col < levelFlags[row].length; ++col) {
                if (levelFlags[row][col] != 0) continue;
                // regionPositions[row] holds x,y pairs per column at indices col*2 and col*2+1. The source
                // frame is 48 by 46, taken from x = row * 48 in the strip.
                engine.Background.drawRegion(graphics, this.backdropFrames[1], this.regionPositions[row][col << 1] + 40, this.regionPositions[row][(col << 1) + 1] - 40, 48, 46, 0 + row * 48, 0);
            }
        }
        int found = 0;
        // Rows are scanned from the last down to 1 and only the first open one gets the cursor, so
        // it marks the furthest group unlocked; row 0 never gets it.
        for (int row = levelFlags.length - 1; row > 0; --row) {
            for (int col = 0; col < levelFlags[row].length; ++col) {
                if (levelFlags[row][col] != 0) continue;
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.drawImage(cursorImage, this.regionPositions[row][col << 1] + 17 + 40, this.regionPositions[row][(col << 1) + 1] - cursorImage.getHeight() + 25 + (this.bobPhase << 1) - 40, 0);
                found = 1;
                break;
            }
            if (found == 0) continue;
            break;
        }
        if (engine.FrameDrawer.isFrameTick(5)) {
            ++this.bobPhase;
        }
        // The player marker is drawn 2 pixels higher while bobPhase is 1.
        if (this.bobPhase == 0) {
            engine.Background.drawRegion(graphics, this.backdropFrames[0], this.regionPositions[regionId / 100][regionId % 100 << 1] - 8 + 24 + 40, this.regionPositions[regionId / 100][(regionId % 100 << 1) + 1] - 20 - 40, 16, 18, 0, 0);
        } else {
            engine.Background.drawRegion(graphics, this.backdropFrames[0], this.regionPositions[regionId / 100][regionId % 100 << 1] - 8 + 24 + 40, this.regionPositions[regionId / 100][(regionId % 100 << 1) + 1] - 22 - 40, 16, 18, 0, 0);
        }
        this.bobPhase %= 2;
        engine.Dialog.drawSoftKeys(graphics, "X\u00e1c nh\u1eadn", null);
        engine.Dialog.drawOutlinedText(graphics, regionNames[regionId / 100][regionId % 100], -1, 30 - engine.GameListener.lineHeight >> 1, 16777165, 4923904, 20);
        // Confirm acts only on regions whose flag is 0. It records the region's map id and
        // requests state 2 through state.
        if (GameCanvas.hasKeyBits(Dialog.CONFIRM_KEYS)) {
            if (levelFlags[regionId / 100][regionId % 100] == 0) {
                mapId = this.regionMapIds[regionId / 100][regionId % 100];
                levelFlags[regionId / 100][regionId % 100] = 0;
                state = 2;
            }
        } else if (GameCanvas.hasKeyBits(4112)) {
            // Each link entry holds 5 values: the region, then its four neighbours.
            for (int entry = 0; entry < this.regionLinks.length / 5; ++entry) {
                if (regionId != this.regionLinks[entry * 5] - 1) continue;
                if (levelFlags[(this.regionLinks[entry * 5 + 3] - 1) / 100][(this.regionLinks[entry * 5 + 3] - 1) % 100] == 0) {
                    regionId = this.regionLinks[entry * 5 + 3] - 1;
                }
                return;
            }
        } else if (GameCanvas.hasKeyBits(8256)) {
            for (int entry = 0; entry < this.regionLinks.length / 5; ++entry) {
                if (regionId != this.regionLinks[entry * 5] - 1) continue;
                if (levelFlags[(this.regionLinks[entry * 5 + 4] - 1) / 100][(this.regionLinks[entry * 5 + 4] - 1) % 100] == 0) {
                    regionId = this.regionLinks[entry * 5 + 4] - 1;
                }
                return;
            }
        } else if (GameCanvas.hasKeyBits(1028)) {
            for (int entry = 0; entry < this.regionLinks.length / 5; ++entry) {
                if (regionId != this.regionLinks[entry * 5] - 1) continue;
                if (levelFlags[(this.regionLinks[entry * 5 + 1] - 1) / 100][(this.regionLinks[entry * 5 + 1] - 1) % 100] == 0) {
                    regionId = this.regionLinks[entry * 5 + 1] - 1;
                }
                return;
            }
        } else {
            if (!GameCanvas.hasKeyBits(2304)) return;
            for (int entry = 0; entry < this.regionLinks.length / 5; ++entry) {
                if (regionId != this.regionLinks[entry * 5] - 1) continue;
                if (levelFlags[(this.regionLinks[entry * 5 + 2] - 1) / 100][(this.regionLinks[entry * 5 + 2] - 1) % 100] == 0) {
                    regionId = this.regionLinks[entry * 5 + 2] - 1;
                }
                return;
            }
        }
    }


    /**
     * Draws queued message index in the gameplay box at y 105. The text area height is rounded
     * down to whole lines: for height 50 and a lineHeight of 14 it is 14 * (44 / 14) = 42, three
     * lines.
     */
    private static void drawMessageBox(int index, int width, int height, int top) {
        engine.Background.drawPanel(GameCanvas.graphics, 0, 105, 320, height, 16756737, 16354824);
        engine.Background.drawPanel(GameCanvas.graphics, 3, 108, 314, height - 6, 16354824, 9324073);
        engine.Dialog.drawTextBox(GameCanvas.graphics, GameCanvas.messageQueue[index], 16777215, 320 - (318 - engine.GameListener.linePadding) + 4 >> 1, 110 + (20 - engine.GameListener.lineHeight >> 1), 320 - engine.GameListener.linePadding, engine.GameListener.lineHeight * ((height - 6) / engine.GameListener.lineHeight));
        // On confirm, text still typing is finished at once. A fully shown last page clears the
        // slot, which frees it for showMessage; otherwise the next page is shown.
        if (!GameCanvas.hasKeyBits(Dialog.CONFIRM_KEYS)) return;
        if (engine.Dialog.isPageDone()) {
            if (engine.Dialog.nextPage()) return;
            engine.Dialog.setActive(false);
            messageQueue[index] = null;
            return;
        }
        engine.Dialog.showPage();
    }


    /**
     * Pages like drawMessageBox. The Dialog text box is drawn first and then covered by the
     * panels, so what shows is the message as one centred drawString line, while Dialog still
     * keeps the page state that confirm tests.
     */
    private static void drawMessageBoxCentered(int index, int width, int height, int top) {
        engine.Dialog.drawTextBox(GameCanvas.graphics, GameCanvas.messageQueue[index], 16777215, 320 - (318 - engine.GameListener.linePadding) + 4 >> 1, 110 + (20 - engine.GameListener.lineHeight >> 1), 320 - engine.GameListener.linePadding, engine.GameListener.lineHeight * ((height - 6) / engine.GameListener.lineHeight));
        engine.Background.drawPanel(GameCanvas.graphics, 0, 105, 320, height, 16756737, 16354824);
        engine.Background.drawPanel(GameCanvas.graphics, 3, 108, 314, height - 6, 16354824, 9324073);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        GameCanvas.graphics.drawString(GameCanvas.messageQueue[index], 160, 110 + (20 - engine.GameListener.lineHeight >> 1), 17);
        if (!GameCanvas.hasKeyBits(Dialog.CONFIRM_KEYS)) return;
        if (engine.Dialog.isPageDone()) {
            if (engine.Dialog.nextPage()) return;
            engine.Dialog.setActive(false);
            messageQueue[index] = null;
            return;
        }
        engine.Dialog.showPage();
    }


    /**
     * The message goes into the first free (null) slot. If all ten slots are full, it is dropped
     * and messageMode is not changed. centeredMessage is cleared in both cases.
     */
    public static void showMessage(String message, byte mode) {
        centeredMessage = false;
        for (int i = 0; i < messageQueue.length; ++i) {
            if (messageQueue[i] != null) continue;
            messageQueue[i] = message;
            messageMode = mode;
            return;
        }
    }


    /**
     * Shop screen for state 20; page 0 is drawn here and the other pages by their own methods.
     */
    private void drawShopMenu() {
        engine.Background.drawImage(graphics, images[2], 0, 0);
        // menuPage picks the page: 0 is the buy list, 1 the sell list, 2 and 3 the screens drawn
        // by the methods named below.
        switch (menuPage) {
            case 0: {
                String title = "Mua trang thi\u1ebft b\u1ecb";
                engine.Background.drawImage(graphics, images[2], 0, 0);
                engine.FrameDrawer.drawFrame(graphics, images[9], 32, 5, 256, 30);
                engine.Dialog.drawOutlinedText(graphics, title, -1, 9, 15597476, 6764371, 20);
                engine.FrameDrawer.drawFrame(graphics, images[7], 80, 40, 160, 30);
                engine.FrameDrawer.drawFrame(graphics, images[9], 32, 38, 256, 123);
                engine.FrameDrawer.drawFrame(graphics, images[9], 32, 165, 256, 60);
                for (int row = 0; row < 4; ++row) {
                    engine.FrameDrawer.drawFrame(graphics, images[6], 55, 87 + row * 23 - 37, 192, 23);
                }
                engine.FrameDrawer.drawFrame(graphics, images[5], 55, 87 + (this.listCursor - this.scrollOffset) * 23 - 37, 192, 23);
                int shown = -this.scrollOffset;
                int selected = 0;
                // Item records are 9 values long: [6] owned count, [7] type, [8] price.
                for (int item = 0; item < GameData.itemData.length / 9; ++item) {
                    // Page 0 lists items whose EFFECT is 0 to 3, whose price is non-zero, which
                    // are not owned (COUNT 0) and not held in equipSlots 1 to 4.
                    if ((GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 0 && GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 1 && GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 2 && GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 3 || GameData.itemData[item * GameData.DATA_LEN + 8] == 0 || GameData.itemData[item * GameData.DATA_LEN + GameData.COUNT] != 0 || GameData.equipSlots[1] == item || GameData.equipSlots[2] == item || GameData.equipSlots[3] == item || GameData.equipSlots[4] == item)) continue;
                    // Only the four rows from scrollOffset on are drawn, but every match is
                    // counted. shown + scrollOffset serves as the list length for cursor bounds
                    // and the scroll bar.
                    if (shown >= 0 && shown < 4) {
                        engine.Dialog.drawText(graphics, GameData.itemNames[item], 60, 87 + shown * 23 + 2 - 37, 16711680, 20);
                        engine.Dialog.drawText(graphics, new StringBuffer().append(GameData.itemData[item * GameData.DATA_LEN + 8]).toString(), 242, 87 + shown * 23 + 2 - 37, 16711680, 24);
                        if (shown == this.listCursor - this.scrollOffset) {
                            selected = item;
                        }
                    }
                    ++shown;
                }
                if (shown + this.scrollOffset > 0) {
                    engine.Dialog.drawTextBox(graphics, GameData.itemDescriptions[selected], 0, 42, 173, 236, 60);
                }
                // The scroll range is shown + scrollOffset - 3, at least 1.
                GameCanvas.drawScrollBar(graphics, 262, 50, 92, this.scrollOffset, shown + this.scrollOffset - 3 > 1 ? shown + this.scrollOffset - 3 : 1);
                engine.Background.drawPanel(graphics, 80, 281, 160, 22, 2957853, 16777215);
                engine.Background.drawPanel(graphics, 81, 282, 158, 20, 9937231, 16777215);
                engine.Dialog.drawText(graphics, new StringBuffer().append("Ng\u00e2n l\u01b0\u1ee3ng:").append(GameData.money).toString(), 160, 283, 0, 17);
                String[] prompts = new String[]{new StringBuffer().append("X\u00e1c nh\u1eadn mua").append(GameData.itemNames[selected]).append("kh\u00f4ng?").toString(), new StringBuffer().append(GameData.itemNames[selected]).append("Mua h\u00e0ng th\u00e0nh c\u00f4ng").toString(), "Mua h\u00e0ng th\u1ea5t b\u1ea1i, ng\u00e2n l\u01b0\u1ee3ng kh\u00f4ng \u0111\u1ee7."};
                engine.Dialog.drawSoftKeys(graphics, null, "Quay l\u1ea1i");
                switch (menuState) {
                    case 0: {
                        if (GameCanvas.hasKeyBits(65536)) {
                            menuPage = 0;
                            headImage = null;
                            headShown = false;
                            this.scrollOffset = 0;
                            this.listCursor = 0;
                            this.subIndex = 0;
                            engine.Dialog.setActive(false);
                            this.unloadImages(false);
                            this.loadGateImages();
                            for (int s = 0; s < spritePool.length; ++s) {
                                spritePool[s].reset();
                            }
                            engine.MapRenderer.active = false;
                            state = 7;
                            sprites[0].setAction(0, 1);
                            break;
                        }
                        // Down moves the cursor and scrolls once it passes the fourth visible row;
                        // it needs at least two entries.
                        if (GameCanvas.hasKeyBits(2304)) {
                            if (shown + this.scrollOffset - 1 > 0) {
                                ++this.listCursor;
                                if (this.listCursor > shown + this.scrollOffset - 1) {
                                    this.listCursor = shown + this.scrollOffset - 1;
                                }
                                if (this.listCursor > 3 + this.scrollOffset) {
                                    ++this.scrollOffset;
                                }
                                engine.Dialog.setActive(false);
                                engine.Dialog.resetScroll();
                            }
                            break;
                        }
                        if (GameCanvas.hasKeyBits(1028)) {
                            if (shown + this.scrollOffset - 1 > 0) {
                                --this.listCursor;
                                if (this.listCursor < 0) {
                                    this.listCursor = 0;
                                }
                                if (this.listCursor < this.scrollOffset) {
                                    --this.scrollOffset;
                                }
                                engine.Dialog.setActive(false);
                                engine.Dialog.resetScroll();
                            }
                            break;
                        }
                        // Fire opens the confirmation unless the selected price is 0.
                        if (!GameCanvas.hasKeyBits(16416) || GameData.itemData[selected * GameData.DATA_LEN + 8] == 0) break;
                        menuState = 1;
                        break;
                    }
                    case 1: 
                    case 2: {
                        GameCanvas.drawTiledPanel(images[16], 0, 90, 60);
                        GameCanvas.graphics.setClip(0, 0, 320, 240);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString(prompts[0], 160, 96, 17);
                        GameCanvas.graphics.setColor(menuState == 1 ? 16711680 : 0);
                        GameCanvas.graphics.drawString("C\u00f3", 120, 121, 17);
                        GameCanvas.graphics.setColor(menuState == 2 ? 16711680 : 0);
                        GameCanvas.graphics.drawString("Kh\u00f4ng", 200, 121, 17);
                        if (GameCanvas.hasKeyBits(4112)) {
                            menuState = 1;
                            break;
                        }
                        if (GameCanvas.hasKeyBits(8256)) {
                            menuState = 2;
                            break;
                        }
                        if (!GameCanvas.hasKeyBits(16416)) break;
                        if (menuState == 1) {
                            // Yes checks the money against the price: enough gives the success
                            // page, too little the failure page.
                            if (GameData.money >= GameData.itemData[selected * GameData.DATA_LEN + 8]) {
                                menuState = 3;
                                break;
                            }
                            menuState = 4;
                            break;
                        }
                        menuState = 0;
                        break;
                    }
                    case 3: {
                        GameCanvas.drawTiledPanel(images[16], 0, 90, 60);
                        GameCanvas.graphics.setClip(0, 0, 320, 240);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString(prompts[1], 160, 96, 17);
                        if (!GameCanvas.hasKeyBits(16416)) break;
                        menuState = 0;
                        // The purchase is applied when the success page is dismissed; the item is
                        // then owned and drops out of this list, so a scrolled list steps back one
                        // row.
                        GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT]++;
                        GameData.money -= GameData.itemData[selected * GameData.DATA_LEN + 8];
                        if (this.listCursor <= this.scrollOffset || this.scrollOffset == 0) break;
                        --this.scrollOffset;
                        --this.listCursor;
                        break;
                    }
                    case 4: {
                        GameCanvas.drawTiledPanel(images[16], 0, 90, 60);
                        GameCanvas.graphics.setClip(0, 0, 320, 240);
                        GameCanvas.graphics.setColor(0);
                        GameCanvas.graphics.drawString(prompts[2], 160, 96, 17);
                        if (!GameCanvas.hasKeyBits(16416)) break;
                        menuState = 0;
                    }
                }
                // This runs every frame after the switch. It keeps listCursor within 0..shown +
                // scrollOffset - 1, and an empty list ends at 0.
                if (this.listCursor > shown + this.scrollOffset - 1) {
                    this.listCursor = shown + this.scrollOffset - 1;
                }
                if (this.listCursor >= 0) return;
                this.listCursor = 0;
                return;
            }
            case 1: {
                this.drawSellEquipmentScreen();
                return;
            }
            case 2: {
                this.drawBuyConsumableScreen();
                return;
            }
            case 3: {
                this.drawSellConsumableScreen();
                return;
            }
        }
    }


    // Draws a 3-slice panel: top and bottom thirds of the image with the middle third tiled between them.
    private static void drawTiledPanel(Image image, int x, int y, int height) {
        // Middle slices are drawn inward from both ends, (height - 2 * slice) / 2 / slice + 1
        // pairs. For a 30-pixel image (10-pixel slices) and height 60 that is 3 pairs, covering y
        // + 10 to y + 50.
        for (int i = 0; i < (height - (image.getHeight() / 3 << 1)) / 2 / (image.getHeight() / 3) + 1; ++i) {
            GameCanvas.graphics.setClip(0, y + image.getHeight() / 3 + i * image.getHeight() / 3, image.getWidth(), image.getHeight() / 3);
            GameCanvas.graphics.drawImage(image, 0, y + image.getHeight() / 3 + i * image.getHeight() / 3 - image.getHeight() / 3, 0);
            GameCanvas.graphics.setClip(0, y + height - image.getHeight() / 3 - image.getHeight() / 3 - i * image.getHeight() / 3, image.getWidth(), image.getHeight() / 3);
            GameCanvas.graphics.drawImage(image, 0, y + height - image.getHeight() / 3 - image.getHeight() / 3 - i * image.getHeight() / 3 - image.getHeight() / 3, 0);
        }
        // Then the first slice is drawn at y and the last slice in the final third of the height.
        GameCanvas.graphics.setClip(0, y, image.getWidth(), image.getHeight() / 3);
        GameCanvas.graphics.drawImage(image, 0, y, 0);
        GameCanvas.graphics.setClip(0, y + height - image.getHeight() / 3, image.getWidth(), image.getHeight() / 3);
        GameCanvas.graphics.drawImage(image, 0, y + height - image.getHeight() / 3 - (image.getHeight() / 3 << 1), 0);
    }


    /**
     * Sell page for gear: lists owned items (COUNT above 0) with EFFECT 0 to 3.
     */
    private void drawSellEquipmentScreen() {
        String title = "B\u00e1n trang thi\u1ebft b\u1ecb";
        engine.Background.drawImage(graphics, images[2], 0, 0);
        engine.FrameDrawer.drawFrame(graphics, images[9], 32, 5, 256, 30);
        engine.Dialog.drawOutlinedText(graphics, title, -1, 9, 15597476, 6764371, 20);
        engine.FrameDrawer.drawFrame(graphics, images[7], 80, 40, 160, 30);
        engine.FrameDrawer.drawFrame(graphics, images[9], 32, 38, 256, 123);
        engine.FrameDrawer.drawFrame(graphics, images[9], 32, 165, 256, 60);
        for (int row = 0; row < 4; ++row) {
            engine.FrameDrawer.drawFrame(graphics, images[6], 55, 87 + row * 23 - 37, 160, 23);
        }
        engine.FrameDrawer.drawFrame(graphics, images[5], 55, 87 + (this.listCursor - this.scrollOffset) * 23 - 37, 160, 23);
        int shown = -this.scrollOffset;
        int selected = 0;
        for (int item = 0; item < GameData.itemData.length / 9; ++item) {
            if ((GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 0 && GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 1 && GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 2 && GameData.itemData[item * GameData.DATA_LEN + GameData.EFFECT] != 3 || GameData.itemData[item * GameData.DATA_LEN + GameData.COUNT] <= 0)) continue;
            if (shown >= 0 && shown < 4) {
                engine.Dialog.drawText(GameCanvas.graphics, GameData.itemNames[item], 135, 87 + shown * 23 + 2 - 37, 16711680, 17);
                if (shown == this.listCursor - this.scrollOffset) {
                    selected = item;
                }
            }
            ++shown;
        }
        if (shown + this.scrollOffset > 0) {
            engine.Dialog.drawTextBox(GameCanvas.graphics, GameData.itemDescriptions[selected], 0, 42, 173, 236, 80);
        }
        GameCanvas.drawScrollBar(GameCanvas.graphics, 230, 50, 92, this.scrollOffset, shown + this.scrollOffset - 3 > 1 ? shown + this.scrollOffset - 3 : 1);
        engine.Background.drawPanel(GameCanvas.graphics, 80, 281, 160, 22, 2957853, 16777215);
        engine.Background.drawPanel(GameCanvas.graphics, 81, 282, 158, 20, 9937231, 16777215);
        engine.Dialog.drawText(GameCanvas.graphics, new StringBuffer().append("Ng\u00e2n l\u01b0\u1ee3ng:").append(GameData.money).toString(), 160, 283, 0, 17);
        engine.Dialog.drawSoftKeys(GameCanvas.graphics, null, "Quay l\u1ea1i");
        // As in the buy pages, a cursor left past a list shrunk by a sale is pulled back.
        if (this.listCursor > shown + this.scrollOffset - 1) {
            this.listCursor = shown + this.scrollOffset - 1;
        }
        if (this.listCursor < 0) {
            this.listCursor = 0;
        }
        String[] prompts = new String[]{new StringBuffer().append("X\u00e1c nh\u1eadn b\u00e1n").append(GameData.itemNames[selected]).append("kh\u00f4ng??").toString(), new StringBuffer().append(GameData.itemNames[selected]).append("\u0110\u00e3 b\u00e1n th\u00e0nh c\u00f4ng.").toString(), "B\u00e1n h\u00e0ng th\u1ea5t b\u1ea1i, kh\u00f4ng trang b\u1ecb"};
        engine.Dialog.drawSoftKeys(graphics, null, "Quay l\u1ea1i");
        switch (menuState) {
            case 0: {
                if (GameCanvas.hasKeyBits(65536)) {
                    menuPage = 0;
                    headImage = null;
                    headShown = false;
                    this.scrollOffset = 0;
                    this.listCursor = 0;
                    this.subIndex = 0;
                    engine.Dialog.setActive(false);
                    this.unloadImages(false);
                    this.loadGateImages();
                    for (int s = 0; s < spritePool.length; ++s) {
                        spritePool[s].reset();
                    }
                    engine.MapRenderer.active = false;
                    state = 7;
                    sprites[0].setAction(0, 1);
                    return;
                }
                if (GameCanvas.hasKeyBits(2304)) {
                    if (shown + this.scrollOffset - 1 > 0) {
                        ++this.listCursor;
                        if (this.listCursor > shown + this.scrollOffset - 1) {
                            this.listCursor = shown + this.scrollOffset - 1;
                        }
                        if (this.listCursor > 3 + this.scrollOffset) {
                            ++this.scrollOffset;
                        }
                        engine.Dialog.setActive(false);
                        engine.Dialog.resetScroll();
                    }
                    return;
                }
                if (GameCanvas.hasKeyBits(1028)) {
                    if (shown + this.scrollOffset - 1 > 0) {
                        --this.listCursor;
                        if (this.listCursor < 0) {
                            this.listCursor = 0;
                        }
                        if (this.listCursor < this.scrollOffset) {
                            --this.scrollOffset;
                        }
                        engine.Dialog.setActive(false);
                        engine.Dialog.resetScroll();
                    }
                    return;
                }
                if (!GameCanvas.hasKeyBits(16416)) break;
                // Confirm only opens the prompt while the item is still owned; otherwise the
                // failure page shows.
                if (GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] > 0) {
                    menuState = 1;
                    return;
                }
                menuState = 4;
                return;
            }
            case 1: 
            case 2: {
                GameCanvas.drawTiledPanel(images[16], 0, 90, 60);
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawString(prompts[0], 160, 96, 17);
                GameCanvas.graphics.setColor(menuState == 1 ? 16711680 : 0);
                GameCanvas.graphics.drawString("C\u00f3", 120, 121, 17);
                GameCanvas.graphics.setColor(menuState == 2 ? 16711680 : 0);
                GameCanvas.graphics.drawString("Kh\u00f4ng", 200, 121, 17);
                if (GameCanvas.hasKeyBits(4112)) {
                    menuState = 1;
                    return;
                }
                if (GameCanvas.hasKeyBits(8256)) {
                    menuState = 2;
                    return;
                }
                if (!GameCanvas.hasKeyBits(16416)) return;
                if (menuState == 1) {
                    menuState = 3;
                    return;
                }
                menuState = 0;
                return;
            }
            case 3: {
                GameCanvas.drawTiledPanel(images[16], 0, 90, 60);
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawString(prompts[1], 160, 96, 17);
                if (!GameCanvas.hasKeyBits(16416)) break;
                menuState = 0;
                GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT]--;
                // Items sell back for half their price.
                GameData.money += GameData.itemData[selected * GameData.DATA_LEN + 8] / 2;
                // When the last copy is sold the entry leaves the list, so a scrolled list steps
                // back one row.
                if (GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] > 0 || this.listCursor <= this.scrollOffset || this.scrollOffset == 0) break;
                --this.scrollOffset;
                --this.listCursor;
                return;
            }
            case 4: {
                GameCanvas.drawTiledPanel(images[16], 0, 90, 60);
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawString(prompts[2], 160, 96, 17);
                if (!GameCanvas.hasKeyBits(16416)) break;
                menuState = 0;
            }
        }
    }


    // Item records are 9 ints each: [6] amount owned, [7] kind, [8] price.
    private void drawBuyConsumableScreen() {
        // Buy page for consumables (EFFECT 4 with a price), with an amount picker before the
        // confirmation.
        String title = "Mua đạo cụ";
        Background.drawImage(graphics,images[2], 0, 0);
        FrameDrawer.drawFrame(graphics,images[9], 32, 5, 256, 30);
        Dialog.drawOutlinedText(graphics,title, -1, 9, 0xEDFFA4, 0x673753, 20);
        FrameDrawer.drawFrame(graphics,images[7], 80, 40, 160, 30);
        FrameDrawer.drawFrame(graphics,images[9], 32, 38, 256, 123);
        FrameDrawer.drawFrame(graphics,images[9], 32, 165, 256, 60);
        for (int i = 0; i < 4; i++) {
            FrameDrawer.drawFrame(graphics,images[6], 55, 87 + i * 23 - 37, 192, 23);
        }
        FrameDrawer.drawFrame(graphics,images[5], 55, 87 + (listCursor - scrollOffset) * 23 - 37, 192, 23);
        int shown = -scrollOffset;
        int selected = 0;
        // shown counts matches from -scrollOffset, so rows start at match scrollOffset and shown +
        // scrollOffset serves as the list length below. selected keeps the record under the cursor and
        // stays 0 if no visible row matches.
        for (int i = 0; i < GameData.itemData.length / 9; i++) {
            if (GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 4 && GameData.itemData[i * GameData.DATA_LEN + 8] != 0) {
                if (shown >= 0 && shown < 4) {
                    Dialog.drawText(graphics,GameData.itemNames[i], 60, 87 + shown * 23 + 2 - 37, 0xff0000, 20);
                    Dialog.drawText(graphics,"" + GameData.itemData[i * GameData.DATA_LEN + 8], 242, 87 + shown * 23 + 2 - 37, 0xff0000, 24);
                    if (shown == listCursor - scrollOffset) {
                        selected = i;
                    }
                }
                shown++;
            }
        }
        if (shown + scrollOffset > 0) {
            Dialog.drawTextBox(graphics,GameData.itemDescriptions[selected], 0, 42, 173, 236, 60);
        }
        // The scroll range is shown + scrollOffset - 3 with a floor of 1. For 6 items it is 3.
        drawScrollBar(graphics,262, 50, 92, scrollOffset, shown + scrollOffset - 3 > 1 ? shown + scrollOffset - 3 : 1);
        Background.drawPanel(graphics,80, 281, 160, 22, 0x2D221D, 0xffffff);
        Background.drawPanel(graphics,81, 282, 158, 20, 0x97A14F, 0xffffff);
        Dialog.drawText(graphics,"Ngân lượng:" + GameData.money, 160, 283, 0, 17);
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        if (listCursor > shown + scrollOffset - 1) {
            listCursor = shown + scrollOffset - 1;
        }
        if (listCursor < 0) {
            listCursor = 0;
        }
        // Built every frame from selected, which is 0 on an empty list.
        String[] tips = new String[]{new StringBuffer("Xác nhận mua").append(GameData.itemNames[selected]).append("kh\u00f4ng?").toString(), GameData.itemNames[selected] + "Mua hàng thành công", "Mua hàng thất bại, ngân lượng không đủ."};
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        // 0: item list, 1/2: confirm yes/no, 3: done, 4: failed, 5: choose quantity
        switch (menuState) {
            case 0:
                if (hasKeyBits(65536)) {
                    menuPage = 0;
                    headImage = null;
                    headShown = false;
                    tradeQuantity = 0;
                    quantityStep = 0;
                    scrollOffset = 0;
                    listCursor = 0;
                    subIndex = 0;
                    Dialog.setActive(false);
                    unloadImages(false);
                    loadGateImages();
                    int i = 0;
                    while (i < spritePool.length) {
                        spritePool[i].reset();
                        i++;
                    }
                    MapRenderer.active = false;
                    state = 7;
                    sprites[0].setAction(0, 1);
                    return;
                }
                if (hasKeyBits(2304)) {
                    if (shown + scrollOffset - 1 > 0) {
                        listCursor++;
                        if (listCursor > shown + scrollOffset - 1) {
                            listCursor = shown + scrollOffset - 1;
                        }
                        if (listCursor > 3 + scrollOffset) {
                            scrollOffset++;
                        }
                        Dialog.setActive(false);
                        Dialog.resetScroll();
                        return;
                    }
                    break;
                }
                if (hasKeyBits(1028)) {
                    if (shown + scrollOffset - 1 > 0) {
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                        }
                        if (listCursor < scrollOffset) {
                            scrollOffset--;
                        }
                        Dialog.setActive(false);
                        Dialog.resetScroll();
                        return;
                    }
                    break;
                }
                if (hasKeyBits(16416)) {
                    // A priced item opens the amount picker; tradeQuantity starts at 1 either way.
                    if (GameData.itemData[selected * GameData.DATA_LEN + 8] > 0) {
                        menuState = 5;
                    }
                    tradeQuantity = 1;
                    return;
                }
                break;
            case 1:
            case 2:
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString("" + new StringBuffer("Xác nhận mua").append(GameData.itemNames[selected]).append("X").append(tradeQuantity).append("kh\u00f4ng?"), 160, 96, 17);
                graphics.setColor(menuState == 1 ? 16711680 : 0);
                graphics.drawString("Có", 120, 121, 17);
                graphics.setColor(menuState == 2 ? 16711680 : 0);
                graphics.drawString("Không", 200, 121, 17);
                if (hasKeyBits(4112)) {
                    menuState = 1;
                    return;
                }
                if (hasKeyBits(8256)) {
                    menuState = 2;
                    return;
                }
                if (hasKeyBits(16416)) {
                    if (menuState == 1) {
                        // The total cost is price * tradeQuantity, so 3 at 30 needs 90.
                        if (GameData.money >= GameData.itemData[selected * GameData.DATA_LEN + 8] * tradeQuantity) {
                            menuState = 3;
                            return;
                        }
                        menuState = 4;
                        return;
                    }
                    menuState = 0;
                    return;
                }
                break;
            case 3:
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString(tips[1], 160, 96, 17);
                if (hasKeyBits(16416)) {
                    menuState = 0;
                    GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] = GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] + tradeQuantity;
                    GameData.money = GameData.money - GameData.itemData[selected * GameData.DATA_LEN + 8] * tradeQuantity;
                    // A bought item stays listed, so the cursor and the window stay where they are.
                    return;
                }
                break;
            case 4:
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString(tips[2], 160, 96, 17);
                if (hasKeyBits(16416)) {
                    menuState = 0;
                    return;
                }
                break;
            case 5:
                drawTiledPanel(images[16], 0, 90, 85);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString("Chọn số lượng mua", 160, 96, 17);
                graphics.drawString("" + new StringBuffer("<< ").append(tradeQuantity).append(" >>"), 160, 121, 17);
                graphics.drawString("" + new StringBuffer("Tổng cộng").append(GameData.itemData[selected * GameData.DATA_LEN + 8] * tradeQuantity).append("Ngân lượng"), 160, 146, 17);
                // A press sets quantityStep, and following frames keep stepping while the key
                // stays held, since isLeftPressed(false) reads the held keys; holding left or
                // right changes the amount by one per frame.
                if (quantityStep == 1) {
                    tradeQuantity--;
                    if (tradeQuantity <= 0) {
                        tradeQuantity = 1;
                    }
                    if (!isLeftPressed(false)) {
                        quantityStep = 0;
                    }
                } else if (quantityStep == 2) {
                    tradeQuantity++;
                    // Raising stops at the most the money covers: price 30 and money 100 cap the
                    // amount at 3.
                    if (GameData.itemData[selected * GameData.DATA_LEN + 8] * tradeQuantity > GameData.money) {
                        tradeQuantity--;
                    }
                    if (!isRightPressed(false)) {
                        quantityStep = 0;
                    }
                }
                // Back returns to the list; fire goes to the yes/no confirmation for the chosen
                // amount.
                if (hasKeyBits(65536)) {
                    menuState = 0;
                    return;
                }
                if (hasKeyBits(16416)) {
                    menuState = 1;
                    return;
                }
                if (isLeftPressed(true)) {
                    quantityStep = 1;
                    return;
                } else if (isRightPressed(true)) {
                    quantityStep = 2;
                    break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Sell page for owned consumables, each shown with its count; the amount picker is capped at
     * the owned count.
     */
    private void drawSellConsumableScreen() {
        String title = "Bán đạo cụ";
        Background.drawImage(graphics,images[2], 0, 0);
        FrameDrawer.drawFrame(graphics,images[9], 32, 5, 256, 30);
        Dialog.drawOutlinedText(graphics,title, -1, 9, 0xEDFFA4, 0x673753, 20);
        FrameDrawer.drawFrame(graphics,images[7], 80, 40, 160, 30);
        FrameDrawer.drawFrame(graphics,images[9], 32, 38, 256, 123);
        FrameDrawer.drawFrame(graphics,images[9], 32, 165, 256, 60);
        for (int i = 0; i < 4; i++) {
            FrameDrawer.drawFrame(graphics,images[6], 55, 87 + i * 23 - 37, 160, 23);
        }
        FrameDrawer.drawFrame(graphics,images[5], 55, 87 + (listCursor - scrollOffset) * 23 - 37, 160, 23);
        int shown = -scrollOffset;
        int selected = 0;
        for (int i = 0; i < GameData.itemData.length / 9; i++) {
            if (GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 4 && GameData.itemData[i * GameData.DATA_LEN + GameData.COUNT] > 0 && GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 4) {
                if (shown >= 0 && shown < 4) {
                    Dialog.drawText(graphics,"" + new StringBuffer(String.valueOf(GameData.itemNames[i])).append("X").append(GameData.itemData[i * GameData.DATA_LEN + GameData.COUNT]), 135, 87 + shown * 23 + 2 - 37, 0xff0000, 17);
                    if (shown == listCursor - scrollOffset) {
                        selected = i;
                    }
                }
                shown++;
            }
        }
        if (shown + scrollOffset > 0) {
            Dialog.drawTextBox(graphics,GameData.itemDescriptions[selected], 0, 42, 173, 236, 80);
        }
        drawScrollBar(graphics,230, 50, 92, scrollOffset, shown + scrollOffset - 3 > 1 ? shown + scrollOffset - 3 : 1);
        Background.drawPanel(graphics,80, 281, 160, 22, 0x2D221D, 0xffffff);
        Background.drawPanel(graphics,81, 282, 158, 20, 0x97A14F, 0xffffff);
        Dialog.drawText(graphics,"Ngân lượng:" + GameData.money, 160, 283, 0, 17);
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        if (listCursor > shown + scrollOffset - 1) {
            listCursor = shown + scrollOffset - 1;
        }
        if (listCursor < 0) {
            listCursor = 0;
        }
        String[] tips = new String[]{new StringBuffer("Xác nhận bán").append(GameData.itemNames[selected]).append("X").append(tradeQuantity).append("kh\u00f4ng?").toString(), GameData.itemNames[selected] + "Đã bán thành công.", "Bán hàng thất bại, không trang bị"};
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        switch (menuState) {
            case 0:
                if (hasKeyBits(65536)) {
                    menuPage = 0;
                    headImage = null;
                    headShown = false;
                    scrollOffset = 0;
                    listCursor = 0;
                    subIndex = 0;
                    Dialog.setActive(false);
                    unloadImages(false);
                    loadGateImages();
                    int i = 0;
                    while (i < spritePool.length) {
                        spritePool[i].reset();
                        i++;
                    }
                    MapRenderer.active = false;
                    state = 7;
                    sprites[0].setAction(0, 1);
                    return;
                }
                if (hasKeyBits(2304)) {
                    if (shown + scrollOffset - 1 > 0) {
                        listCursor++;
                        if (listCursor > shown + scrollOffset - 1) {
                            listCursor = shown + scrollOffset - 1;
                        }
                        if (listCursor > 3 + scrollOffset) {
                            scrollOffset++;
                        }
                        Dialog.setActive(false);
                        Dialog.resetScroll();
                        return;
                    }
                    break;
                }
                if (hasKeyBits(1028)) {
                    if (shown + scrollOffset - 1 > 0) {
                        listCursor--;
                        if (listCursor < 0) {
                            listCursor = 0;
                        }
                        if (listCursor < scrollOffset) {
                            scrollOffset--;
                        }
                        Dialog.setActive(false);
                        Dialog.resetScroll();
                        return;
                    }
                    break;
                }
                if (hasKeyBits(16416)) {
                    // Rechecks the record under the cursor. With an empty list selected is 0, so record 0
                    // decides between quantity selection and the failure message.
                    if (GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] > 0 && GameData.itemData[selected * GameData.DATA_LEN + GameData.EFFECT] == 4) {
                        menuState = 5;
                        tradeQuantity = 1;
                        return;
                    }
                    menuState = 4;
                    return;
                }
                break;
            case 1:
            case 2:
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString("" + new StringBuffer("Xác nhận bán").append(GameData.itemNames[selected]).append("X").append(tradeQuantity).append("kh\u00f4ng?"), 160, 96, 17);
                graphics.setColor(menuState == 1 ? 16711680 : 0);
                graphics.drawString("Có", 120, 121, 17);
                graphics.setColor(menuState == 2 ? 16711680 : 0);
                graphics.drawString("Không", 200, 121, 17);
                if (hasKeyBits(4112)) {
                    menuState = 1;
                    return;
                }
                if (hasKeyBits(8256)) {
                    menuState = 2;
                    return;
                }
                if (hasKeyBits(16416)) {
                    if (menuState == 1) {
                        menuState = 3;
                        return;
                    }
                    menuState = 0;
                    return;
                }
                break;
            case 3:
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString(tips[1], 160, 96, 17);
                if (hasKeyBits(16416)) {
                    menuState = 0;
                    GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] = GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] - tradeQuantity;
                    // Sales return half the total with integer division: 3 at 25 gives 75 / 2 =
                    // 37.
                    GameData.money = GameData.money + (GameData.itemData[selected * GameData.DATA_LEN + 8] * tradeQuantity) / 2;
                    if (GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT] > 0 || listCursor <= scrollOffset || scrollOffset == 0) {
                        return;
                    }
                    scrollOffset--;
                    listCursor--;
                    return;
                }
                break;
            case 4:
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString(tips[2], 160, 96, 17);
                if (hasKeyBits(16416)) {
                    menuState = 0;
                    return;
                }
                break;
            case 5:
                drawTiledPanel(images[16], 0, 90, 85);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString("Chọn số lượng bán", 160, 96, 17);
                graphics.drawString("" + new StringBuffer("<< ").append(tradeQuantity).append(" >>"), 160, 121, 17);
                graphics.drawString("" + new StringBuffer("Tổng cộng").append((GameData.itemData[selected * GameData.DATA_LEN + 8] * tradeQuantity) / 2).append("Ngân lượng"), 160, 146, 17);
                if (quantityStep == 1) {
                    tradeQuantity--;
                    if (tradeQuantity <= 0) {
                        tradeQuantity = 1;
                    }
                    if (!isLeftPressed(false)) {
                        quantityStep = 0;
                    }
                } else if (quantityStep == 2) {
                    tradeQuantity++;
                    if (tradeQuantity > GameData.itemData[selected * GameData.DATA_LEN + GameData.COUNT]) {
                        tradeQuantity--;
                    }
                    if (!isRightPressed(false)) {
                        quantityStep = 0;
                    }
                }
                if (hasKeyBits(65536)) {
                    menuState = 0;
                    return;
                }
                if (hasKeyBits(16416)) {
                    menuState = 1;
                    return;
                }
                if (isLeftPressed(true)) {
                    quantityStep = 1;
                    return;
                } else if (isRightPressed(true)) {
                    quantityStep = 2;
                    break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Upgrade page: three bonuses, each bought through Shop.startPurchase with code 1, 3 or 4.
     */
    private void drawUpgradeScreen() {
        Background.drawImage(graphics,images[2], 0, 0);
        Dialog.drawOutlinedText(graphics,"Nâng Cấp", -1, 30 - GameListener.lineHeight >> 1, 0xEDFFA4, 0x673753, 20);
        int i = GameListener.lineHeight + 5;
        for (int j = 0; j < bonusNames.length; j++) {
            if (j == bonusIndex) {
                Dialog.drawOutlinedText(graphics,bonusNames[j], -1, 80 + i * j, 16711680, 0, 20);
            } else {
                Dialog.drawOutlinedText(graphics,bonusNames[j], -1, 80 + i * j, 0xffffff, 0, 20);
            }
        }
        Dialog.drawSoftKeys(graphics,"Xác nhận", "Quay lại");
        // Fire, '5' or key 32768 starts the purchase for the highlighted bonus.
        if (hasKeyBits(32) || hasKeyBits(16416) || hasKeyBits(32768)) {
            switch (bonusIndex) {
                case 0:
                    Shop.startPurchase(1);
                    break;
                case 1:
                    Shop.startPurchase(3);
                    break;
                case 2:
                    Shop.startPurchase(4);
                    break;
                default:
                    break;
            }
        }
        if (hasKeyBits(1028)) {
            bonusIndex--;
            if (bonusIndex < 0) {
                bonusIndex = bonusNames.length - 1;
            }
        } else if (hasKeyBits(2304)) {
            bonusIndex++;
            if (bonusIndex > bonusNames.length - 1) {
                bonusIndex = 0;
            }
        }
        // Back hands pending bonusValues back to bonusPoints and zeroes them. 32768 instead adds
        // them to statPoints by index, so statPoints must be at least as long as bonusValues.
        // Either path needs bonusValues to be set.
        if (hasKeyBits(65536)) {
            menuPage = 0;
            for (int j = 0; j < bonusValues.length; j++) {
                GameData.bonusPoints += bonusValues[j];
                bonusValues[j] = 0;
            }
        } else if (hasKeyBits(32768)) {
            for (int j = 0; j < bonusValues.length; j++) {
                GameData.statPoints[j] += bonusValues[j];
                bonusValues[j] = 0;
            }
        }
    }


    private void drawInfoScreen() {
        // Character stats and money. Confirm switches to menuPage 8.
        Background.drawImage(graphics,images[2], 0, 0);
        FrameDrawer.drawFrame(graphics,images[9], 32, 5, 256, 30);
        Dialog.drawOutlinedText(graphics,"Thông tin nhân vật", -1, 9, 0xEDFFA4, 0x673753, 20);
        FrameDrawer.drawFrame(graphics,images[6], 10, 117, 300, 46);
        Background.drawPanel(graphics,80, 281, 160, 22, 0x2D221D, 0xffffff);
        Background.drawPanel(graphics,81, 282, 158, 20, 0x97A14F, 0xffffff);
        // Each stat is shown as the current value over its maximum from GameData.
        Dialog.drawText(graphics,"Chỉ số sinh mênh:" + GameData.currentEnergy + "/" + GameData.getMaxHp(), 30, 40, 0, 20);
        Dialog.drawText(graphics,"Chỉ số nộ khí:" + GameData.progress + "/" + GameData.getMaxMp(), 30, 60, 0, 20);
        // pieces is shown out of a fixed 3, the value resetState starts it at.
        Dialog.drawText(graphics,"Điểm nộ khí:" + GameData.pieces + "/" + 3, 30, 80, 0, 20);
        Dialog.drawText(graphics,"Giá trị kinh nghiệm:" + GameData.experience + "/" + GameData.getExpToNext(), 30, 100, 0, 20);
        Dialog.drawText(graphics,"Ấn phím 5 chọn tên gọi", 160, 215, 0xffffff, 17);
        Dialog.drawText(graphics,"Tấn công:" + GameData.getAttack(), 20, 120, 0, 0);
        Dialog.drawText(graphics,"Phòng ngự:" + GameData.getDefence(), 165, 120, 0, 0);
        Dialog.drawText(graphics,"Tấn công như vũ bão:" + GameData.getCritRate(), 20, 140, 0, 0);
        Dialog.drawText(graphics,"Tránh né:" + GameData.getEvasion(), 165, 140, 0, 0);
        Dialog.drawText(graphics,"Ngân lượng:" + GameData.money, 160, 166, 0, 17);
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        // Back also returns any pending bonusValues to bonusPoints, as the upgrade page does.
        if (hasKeyBits(65536)) {
            menuPage = 0;
            for (int i = 0; i < bonusValues.length; i++) {
                GameData.bonusPoints += bonusValues[i];
                bonusValues[i] = 0;
            }
            scrollOffset = 0;
            listCursor = 0;
        } else if (hasKeyBits(16416)) {
            menuPage = 8;
        }
    }


   /**
    * Title page: two rows of titles and the description of the highlighted one; titleDescriptions
    * holds three strings per title, and the current title comes from equipSlots[0].
    */
   private void drawTitleMenu(){
      Graphics g = graphics;
      
      // Vẽ background
      Background.drawImage(g, images[2], 0, 0);
      
      FrameDrawer.drawFrame(g, images[9], 32, 5, 256, 30);
      Dialog.drawOutlinedText(g, "Thay đổi tên gọi", -1, 9, 0xedffa4, 0x673753, 20);
      
      FrameDrawer.drawFrame(g, images[7], 80, 40, 160, 30);
      // Mỗi danh hiệu gồm 3 chuỗi: tên, mô tả khi đã mở, mô tả khi chưa mở
      Dialog.drawText(g, "Tên gọi:" + GameData.titleDescriptions[GameData.equipSlots[0] * 3], 160, 43, 0xffffff, 17);
      
      // Vẽ border
      FrameDrawer.drawFrame(g, images[9], 32, 80, 256, 80);
      FrameDrawer.drawFrame(g, images[9], 32, 165, 256, 80);

      // Unlocked titles show their string [1], locked ones their string [2].
      Dialog.drawTextBox(g, GameData.unlockedFlags[listCursor]? GameData.titleDescriptions[listCursor * 3 + 1] : GameData.titleDescriptions[listCursor * 3 + 2], 0, 42, 173, 236, 80);
      
      for(int i = 0; i < 2; ++i){
         FrameDrawer.drawFrame(g, images[6], 55, 87 + i * 23, 160, 23);
      }
      FrameDrawer.drawFrame(g, images[5], 55, 87 + (listCursor - scrollOffset) * 23, 160, 23);
      for(int i = 0; i < 2; ++i){
         // Unlocked titles are drawn red, locked ones in a darker colour.
         Dialog.drawText(g, GameData.titleDescriptions[(scrollOffset + i) * 3], 135, (87 + i * 23) + 2, GameData.unlockedFlags[scrollOffset + i]? 0xff0000 : 0x514d16, 17);
      }
      
      // Vẽ scroll bar
      drawScrollBar(g, 230, 87, 50, scrollOffset, GameData.titleDescriptions.length / 3 - 3);
            
      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      if(hasKeyBits(65536)){ // Quay lại
         menuPage = 2;
         listCursor = 0;
         scrollOffset = 0;
         Dialog.setActive(false);
         Dialog.resetScroll();
         return;
      }
      
      if(hasKeyBits(2304)){ // Phím xuống
         ++listCursor;
         if(listCursor >= GameData.titleDescriptions.length / 3 ){
            listCursor = GameData.titleDescriptions.length / 3 - 1;
         }
         // Only two rows are visible, so the list scrolls once the cursor passes the second.
         if(listCursor > scrollOffset + 1 ){
            ++scrollOffset;
         }
         Dialog.setActive(false);
         Dialog.resetScroll();
         return;
      }
      if(hasKeyBits(1028)){ // Phim lên
         --listCursor;
         if(listCursor < 0){
            listCursor = 0;
         }
         if(listCursor < scrollOffset){
            --scrollOffset;
         }
         Dialog.setActive(false);
         Dialog.resetScroll();
         return;
      }

      if(hasKeyBits(16416)){
         // Locked titles cannot be picked, and equipSlots[0] keeps its old value.
         if(GameData.unlockedFlags[listCursor]){
            GameData.equipSlots[0] = listCursor;
         }
      }
      
   }


   /**
    * Draws a bar h pixels high from 15-pixel cells of images[8]: caps from its second column, the
    * track from the first cell, the thumb from the cell below it. The thumb moves (h - 15) / (max
    * - 1) pixels per position, the divisor at least 1: with h 92 and max 3, 38 pixels.
    */
   private static void drawScrollBar(Graphics g, int x, int y, int h, int position, int max){
      g.setClip(x, y, 15, 15);
      g.drawImage(images[8], x - 15, y, 0);
      g.setClip(x, (y + h) - 15, 15, 15);
      g.drawImage(images[8], x - 15, (y + h) - 15 - 15, 0);
      // The track is filled from both ends inward, h / 15 / 2 cells each, which is 3 per end for h
      // 92.
      for(int i = 0; i < h / 15 / 2; ++i){
         g.setClip(x, y + 15 + i * 15, 15, 15);
         g.drawImage(images[8], x, y + 15 + i * 15, 0);
         g.setClip(x, ((y + h) - 15 - 15) - i * 15, 15, 15);
         g.drawImage(images[8], x, ((y + h) - 15 - 15) - i * 15, 0);
      }
      g.setClip(x, ((y + 15 / 2) + position * ((h - 15) / ((max - 1 >= 1? max - 1 : 1))) ), 15, 15);
      g.drawImage(images[8], x, ((y - 15) + 15 / 2) + position * ((h - 15) / ((max - 1 >= 1? max - 1 : 1))), 0);
   }


   /**
    * Equipment page for selectedCategory: owned items of that category, the equipped one in the
    * header, and a swap confirmation.
    */
   private void drawEquipMenu(){
      Graphics g = graphics;
      
      // Vẽ background
      Background.drawImage(g, images[2], 0, 0);
      
      FrameDrawer.drawFrame(g, images[9], 32, 5, 256, 30);
      Dialog.drawOutlinedText(g, categoryNames[selectedCategory], -1, 9, 0xedffa4, 0x673753, 20);
      
      FrameDrawer.drawFrame(g, images[7], 80, 40, 160, 30);

      // Vẽ border
      FrameDrawer.drawFrame(g, images[9], 32, 80, 256, 80);
      FrameDrawer.drawFrame(g, images[9], 32, 165, 256, 80);
     
      for(int i = 0; i < 3; ++i){
         FrameDrawer.drawFrame(g, images[6], 55, 87 + i * 23, 160, 23);
      }
      FrameDrawer.drawFrame(g, images[5], 55, 87 + (listCursor - scrollOffset) * 23, 160, 23);

      int shown = -scrollOffset;
      int current = 0;
      // Mỗi vật phẩm gồm 9 số: [6] là số lượng, [7] là loại
      for(int i = 0; i < GameData.itemData.length / 9; ++i){
         if(GameData.itemData[i * GameData.DATA_LEN + GameData.COUNT]  <= 0) continue; // so luong = 0
         switch(selectedCategory){
            case 0: // vu khi
            if(GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 0 || GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 1){
               if(shown >= 0 && shown < 4){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + shown * 23) + 2, 0xff0000, 17);
                  if(shown == (listCursor - scrollOffset) ){
                     current = i;
                  }
               }
               ++shown;
            } 
            break;
            case 1: // trang bi
            if(GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 2){
               if(shown >= 0 && shown < 4){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + shown * 23) + 2, 0xff0000, 17);
                  if(shown == (listCursor - scrollOffset) ){
                     current = i;
                  }
               }
               ++shown;
            } 
            break;
            case 2: // trang suc
            if(GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 3){
               if(shown >= 0 && shown < 4){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + shown * 23) + 2, 0xff0000, 17);
                  if(shown == (listCursor - scrollOffset) ){
                     current = i;
                  }
               }
               ++shown;
            } 
            break;
         }
      }
         
      // A value of equipSlots[1 + selectedCategory] below 0 means nothing is equipped in that slot, and
      // "Vô" is shown.
      if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
         // render tên đang trang bị
         Dialog.drawText(g, categoryNames[selectedCategory] + ":" + 
            (GameData.equipSlots[1 + selectedCategory] >= 0? GameData.itemNames[GameData.equipSlots[1 + selectedCategory]] : "Vô"), 160, 43, 0xffffff, 17);
         
         // Mô tả
         Dialog.drawTextBox(g, GameData.itemDescriptions[current], 0, 42, 173, 236, 80);
         
      } else {
         Dialog.drawText(g, "Vô" + categoryNames[selectedCategory], 160, 43, 0xffffff, 17);
      }
      
      // Vẽ scroll bar
      drawScrollBar(g, 230, 87, 69, scrollOffset, shown + scrollOffset - 3 > 1? shown + scrollOffset - 3 : 1);

      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      String[] text = {
         "Có trang bị hay không?" + GameData.itemNames[current] + "?",
         GameData.itemNames[current] + "Trang bị thành công",
         "Trang bị thất bại, không có trang bị"
      };
      
      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      switch(menuState){
         case 0: // chọn item
            if(hasKeyBits(65536)){ // Quay lại
               menuPage = 4;
               scrollOffset = listCursor = subIndex = 0;
               Dialog.setActive(false);
               Dialog.resetScroll();
               return;
            }
            
            if(hasKeyBits(2304)){ // Phím xuống
               if(shown + scrollOffset - 1 > 0){
                  ++listCursor;
                  if(listCursor > (shown + scrollOffset) - 1){
                     listCursor = (shown + scrollOffset) - 1;
                  }
                  // Three rows are framed, so the list scrolls once the cursor passes the third.
                  if(listCursor > scrollOffset + 2 ){
                     ++scrollOffset;
                  }
                  Dialog.setActive(false);
                  Dialog.resetScroll();
               }
               return;
            }
            if(hasKeyBits(1028)){ // Phim lên
               if(shown + scrollOffset - 1 > 0){
                  --listCursor;
                  if(listCursor < 0){
                     listCursor = 0;
                  }
                  if(listCursor < scrollOffset){
                     --scrollOffset;
                  }
                  Dialog.setActive(false);
                  Dialog.resetScroll();
               }
               return;
            }
            if(hasKeyBits(16416)){
               // The category test repeats the listing filter; a mismatch or a missing copy shows
               // the failure page.
               switch(selectedCategory){
                  case 0:
                     if(GameData.itemData[current * GameData.DATA_LEN + GameData.EFFECT] == 0 || GameData.itemData[current * GameData.DATA_LEN + GameData.EFFECT] == 1){
                        if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
                           menuState = 1;
                        } else {
                           menuState = 4;
                        }
                     } else {
                        menuState = 4;
                     }
                     break;
                  case 1:
                     if(GameData.itemData[current * GameData.DATA_LEN + GameData.EFFECT] == 2){
                        if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
                           menuState = 1;
                        } else {
                           menuState = 4;
                        }
                     } else {
                        menuState = 4;
                     }
                     break;
                  case 2:
                     if(GameData.itemData[current * GameData.DATA_LEN + GameData.EFFECT] == 3){
                        if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
                           menuState = 1;
                        } else {
                           menuState = 4;
                        }
                     } else {
                        menuState = 4;
                     }
                     break;
               }
               
               Dialog.setActive(false);
                  Dialog.resetScroll();
               return;
            }
            break;
         case 1: case 2:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[0], 160, 96, 17);
            g.setColor(menuState == 1? 0xff0000 : 0); g.drawString("Có", 120, 121, 17);
            g.setColor(menuState == 2? 0xff0000 : 0); g.drawString("Không", 200, 121, 17);

            if(hasKeyBits(4112)){
               menuState = 1;
               return;
            }
            if(hasKeyBits(8256)){
               menuState = 2;
               return;
            }

            if(hasKeyBits(16416)){
               if(menuState == 1){
                  if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
                     menuState = 3;
                  }
               } else {
                  menuState = 0;
               }
               return;
            }
            break;
         case 3:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[1], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
               // Equipping swaps: the new item's count drops by one and the previous one, unless
               // the slot held -1, gets its copy back. Equipping item 7 over item 5 leaves 7 one
               // lower and 5 one higher.
               int previousItem = GameData.equipSlots[1 + selectedCategory];
               --GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT];
               GameData.equipSlots[1 + selectedCategory] = current;
               if(previousItem != -1){
                  ++GameData.itemData[previousItem * GameData.DATA_LEN + GameData.COUNT];
               }
               
               if(listCursor > scrollOffset){
                  if(scrollOffset != 0){
                     --scrollOffset;
                     --listCursor;
                  }
               }
               
               Dialog.setActive(false);
               return;
            }
            break;
         case 4:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[2], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
            }
            break;
      }
   }

   
   public static void useSlot(int index){
      // Reads the type of the item in slot equipSlots[1]. If that slot is -1 the index is negative
      // and the array access throws. Types other than 0 and 1 set no action.
      switch(GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT]){
         case 0:
            sprites[index].setAction(index, 0);
            break;
         case 1:
            sprites[index].setAction(index, 0);
            break;
      }
   }

   
   /**
    * Item page: category 0 lists owned gear of any kind to equip directly, category 1 owned
    * consumables with their counts. Five rows are drawn, and the list scrolls once the cursor
    * passes the fourth.
    */
   private void drawUseMenu(){
      Graphics g = graphics;
      
      // Vẽ background
      Background.drawImage(g, images[2], 0, 0);
      
      FrameDrawer.drawFrame(g, images[9], 32, 5, 256, 30);
      Dialog.drawOutlinedText(g, itemCategories[selectedCategory], -1, 9, 0xedffa4, 0x673753, 20);
      
      FrameDrawer.drawFrame(g, images[7], 80, 40, 160, 30);

      // Vẽ border
      FrameDrawer.drawFrame(g, images[9], 32, 80 - 42, 256, 80 + 43);
      FrameDrawer.drawFrame(g, images[9], 32, 165, 256, 80);
     
      for(int i = 0; i < 4; ++i){
         FrameDrawer.drawFrame(g, images[6], 55, 87 + i * 23 - 37, 160, 23);
      }
      FrameDrawer.drawFrame(g, images[5], 55, 87 + (listCursor - scrollOffset) * 23 - 37, 160, 23);

      int shown = -scrollOffset;
      int current = 0;
      for(int i = 0; i < GameData.itemData.length / 9; ++i){
         if(GameData.itemData[i * GameData.DATA_LEN + GameData.COUNT]  <= 0) continue; // so luong = 0
         switch(selectedCategory){
            case 0: // do trang bi
            if(GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 0 || GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 1
            || GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 2 || GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 3){
               if(shown >= 0 && shown < 5){
                  Dialog.drawText(g, GameData.itemNames[i], 135, (87 + shown * 23) + 2 - 37, 0xff0000, 17);
                  if(shown == (listCursor - scrollOffset) ){
                     current = i;
                  }
               }
               ++shown;
            } 
            break;
            case 1: // vat pham tieu hao
            if(GameData.itemData[i * GameData.DATA_LEN + GameData.EFFECT] == 4){
               if(shown >= 0 && shown < 5){
                  Dialog.drawText(g, GameData.itemNames[i] + "X" + GameData.itemData[i * GameData.DATA_LEN + GameData.COUNT], 135, (87 + shown * 23) + 2 - 37, 0xff0000, 17);
                  if(shown == (listCursor - scrollOffset) ){
                     current = i;
                  }
               }
               ++shown;
            } 
            break;
         }
      }
         
      if(shown + scrollOffset > 0){
         // Mô tả
         Dialog.drawTextBox(g, GameData.itemDescriptions[current], 0, 42, 173, 236, 80);
      }
      
      // Vẽ scroll bar
      drawScrollBar(g, 230, 50, 92, scrollOffset, shown + scrollOffset - 3 > 1? shown + scrollOffset - 3 : 1);

      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      String[] text = {
         "Có sử dụng hay không?" + GameData.itemNames[current] + "?",
         "Dùng" + GameData.itemNames[current] + "Thành công",
         "Sử dụng vật phẩm thất bại" + "Không có vật phẩm"
      };
      
      Dialog.drawSoftKeys(g, null, "Quay lại");
      
      switch(menuState){
         case 0: // chọn item
            if(hasKeyBits(65536)){ // Quay lại
               scrollOffset = listCursor = subIndex = 0;
               menuPage = 5;
               Dialog.setActive(false);
               Dialog.resetScroll();
               return;
            }
            
            if(hasKeyBits(2304)){ // Phím xuống
               if(shown + scrollOffset - 1 > 0){
                  ++listCursor;
                  if(listCursor > (shown + scrollOffset) - 1){
                     listCursor = (shown + scrollOffset) - 1;
                  }
                  if(listCursor > scrollOffset + 3 ){
                     ++scrollOffset;
                  }
                  Dialog.setActive(false);
                  Dialog.resetScroll();
               }
               return;
            }
            if(hasKeyBits(1028)){ // Phim lên
               if(shown + scrollOffset - 1 > 0){
                  --listCursor;
                  if(listCursor < 0){
                     listCursor = 0;
                  }
                  if(listCursor < scrollOffset){
                     --scrollOffset;
                  }
                  Dialog.setActive(false);
                  Dialog.resetScroll();
               }
               return;
            }
            if(hasKeyBits(16416)){
               // Fire needs a non-empty list and a copy of the selected item; otherwise the
               // failure page shows.
               if(shown + scrollOffset > 0 && GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
                  menuState = 1;
               } else {
                  menuState = 4;
               }
               return;
            }
            break;
         case 1: case 2:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[0], 160, 96, 17);
            g.setColor(menuState == 1? 0xff0000 : 0); g.drawString("Có", 120, 121, 17);
            g.setColor(menuState == 2? 0xff0000 : 0); g.drawString("Không", 200, 121, 17);
            
            if(hasKeyBits(4112)){
               menuState = 1;
               return;
            }
            if(hasKeyBits(8256)){
               menuState = 2;
               return;
            }

            if(hasKeyBits(16416)){
               if(menuState == 1){
                  if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
                     menuState = 3;
                  }
               } else {
                  menuState = 0;
               }
               return;
            }
            break;
         case 3:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[1], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
               switch(selectedCategory){
               case 0:
                  if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] > 0){
                     int slot = 0;
                     // Item types map to equipment slots as follows: 0 or 1 go to slot 0, 2 to
                     // slot 1, 3 to slot 2. The slot is stored at equipSlots[1 + slot], while
                     // equipSlots[0] holds the title.
                     switch(GameData.itemData[current * GameData.DATA_LEN + GameData.EFFECT]){
                        case 0:
                        case 1:
                           slot = 0; break;
                        case 2:
                           slot = 1; break;
                        case 3:
                           slot = 2; break;
                     }
                     int previousItem = GameData.equipSlots[1 + slot];
                     --GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT];
                     GameData.equipSlots[1 + slot] = current;
                     if(previousItem != -1){
                        ++GameData.itemData[previousItem * GameData.DATA_LEN + GameData.COUNT];
                     }
                     Dialog.setActive(false);
                  }
                  break;
               case 1: // dùng đồ
                  // Consumable effects are keyed on the item's index in GameData.itemData, 16 to 20.
                  // Any other index has no effect and is not used up.
                  if(current == 16){
                     // Items 16 to 20 are the drop kinds 0 to 4 (kind + 16), and the HUD item keys
                     // use the counts of 16, 17 and 18.
                     GameData.gainEnergy(150);
                     --GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT];
                  } else if(current == 17){
                     GameData.gainEnergy(GameData.getMaxHp() / 2);
                     --GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT];
                  } else if(current == 18){
                     GameData.gainProgress(50);
                     --GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT];
                  } else if(current == 19){
                     GameData.gainProgress(GameData.getMaxMp());
                     --GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT];
                  } else if(current == 20){
                     GameData.maxHpBonus += 20;
                     --GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT];
                  }
                  break;
               }
               
               // When the last copy is used or equipped the row vanishes, so the cursor steps back
               // one row, and the window too if it was scrolled.
               if(GameData.itemData[current * GameData.DATA_LEN + GameData.COUNT] <= 0){ // hết vật phẩm
                  if(listCursor > scrollOffset){
                     if(scrollOffset != 0){
                        --scrollOffset;
                        --listCursor;
                     } else if(listCursor != 0){
                        --listCursor;
                     }
                  }
                  Dialog.setActive(false);
                  return;
               }
            }
            break;
         case 4:
            drawTiledPanel(images[16], 0, 90, 60);
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.drawString(text[2], 160, 96, 17);
            if(hasKeyBits(16416)){
               menuState = 0;
            }
            break;
      }
   }

   
   /**
    * Equipment category chooser; confirm opens page 11 with the picked category.
    */
   private void drawCategoryMenu(){
      String[] entries = {
         "Vũ khí", "Trang bị", "Trang sức"
      };
      
      Graphics g = graphics;
      
      // Vẽ background
      Background.drawImage(g, images[2], 0, 0);
      
      FrameDrawer.drawFrame(g, images[9], 32, 5, 256, 30);
      Dialog.drawOutlinedText(g, "Trang bị vũ khí", -1, 9, 0xedffa4, 0x673753, 20);
      
      // Vẽ border
      FrameDrawer.drawFrame(g, images[9], 32, 55, 256, 155);
      
      for(int i = 0; i < 3; ++i){
         // Rows step by i * 145 / 3: 0, 48 and 96.
         FrameDrawer.drawFrame(g, images[7], 64, 60 + i * 145 / 3, 192, 39);
         Dialog.drawText(g, entries[i], 160, 60 + i * 145 / 3 + 3, listCursor != i? 0xffffff : 0xff0000, 17);
      }
      
      if(hasKeyBits(65536)){ // Quay lại
         Dialog.setActive(false);
         menuPage = 0;
         scrollOffset = listCursor = 0;
      } else
      if(hasKeyBits(Dialog.CONFIRM_KEYS)){ // OK
         menuPage = 11;
         // Copy the cursor into selectedCategory before it is reset to 0, because it chooses which
         // category the next screen lists.
         selectedCategory = listCursor;
         scrollOffset = listCursor = 0;
      }
      if(hasKeyBits(5140)){ // phim len
         --listCursor;
         if(listCursor < 0){
            listCursor = entries.length - 1;
         }
      } else if(hasKeyBits(10560)){ // phim xuong
         ++listCursor;
         if(listCursor > entries.length - 1){
            listCursor = 0;
         }
      }
   }


	/**
	 * Item category chooser with a 57-pixel icon per category from images[11]; confirm opens page
	 * 12.
	 */
	private void runItemScreen() {
		String[] categories = {"Vật phẩm", "Đạo cụ"};
		Background.drawImage(graphics, images[2], 0, 0);
		FrameDrawer.drawFrame(graphics, images[9], 32, 5, 256, 30);
		Dialog.drawOutlinedText(graphics, "Đạo cụ vật phẩm", -1, 9, 15597476, 6764371, 20);
		FrameDrawer.drawFrame(graphics, images[9], 32, 55, 256, 155);
		for (int i = 0; i < 2; i++) {
			FrameDrawer.drawFrame(graphics, images[7], 64, 85 + i * 60, 192, 40);
			Dialog.drawText(graphics, categories[i], 160, 85 + i * 60 - 5 + 15, listCursor != i ? 16777215 : 16711680, 17);
			Background.drawPanel(graphics, 59, 85 + i * 60 - 5, 59, 50, 16777215, 5244163);
			Background.drawPanel(graphics, 60, 85 + i * 60 + 1 - 5, 57, 48, 3964440, 5244163);
			graphics.setClip(60, 85 + i * 60 + 1 - 5 + 3, 57, 48);
			// The strip is shifted left 57 pixels per row, so row 1 shows the second icon.
			graphics.drawImage(images[11], 65 - i * 57 - 5, 85 + i * 60 + 1 - 5 + 3, 0);
		}
		if (hasKeyBits(65536)) {
			Dialog.setActive(false);
			menuPage = 0;
			scrollOffset = 0;
			listCursor = 0;
		} else if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
			// mở danh sách của mục đã chọn
			menuPage = 12;
			selectedCategory = listCursor;
			scrollOffset = 0;
			listCursor = 0;
		}
		if (hasKeyBits(5140)) {
			listCursor--;
			if (listCursor < 0) {
				listCursor = categories.length - 1;
				return;
			}
		} else if (hasKeyBits(10560)) {
			listCursor++;
			if (listCursor > categories.length - 1) {
				listCursor = 0;
			}
		}
	}


	private void runSkillTreeScreen() {
		Background.drawImage(graphics, images[2], 0, 0);
		FrameDrawer.drawFrame(graphics, images[9], 32, 5, 256, 30);
		Dialog.drawOutlinedText(graphics, "Học tập chiêu thức", -1, 9, 15597476, 6764371, 20);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				graphics.setClip(45 + 79 * i, 40 + 35 * j, 38, 28);
				graphics.drawImage(images[12], 45 + 79 * i - 38 * i - 114, 40 + 35 * j - 28 * j, 0);
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (GameData.skillLevels[i + 3 * j] > 0 || i + 3 * j == 0 || i + 3 * j == 3) {
					graphics.setClip(45 + 79 * i, 40 + 35 * j, 38, 28);
					graphics.drawImage(images[12], 45 + 79 * i - 38 * i, 40 + 35 * j - 28 * j, 0);
					graphics.setColor(16777215);
					graphics.setFont(GameListener.font);
					graphics.drawString(String.valueOf(GameData.skillLevels[i + 3 * j]), 45 + 79 * i + 38 - 3, 40 + 35 * j + 28 - 1, 40);
				}
			}
		}
		// listCursor keeps the column in its tens digit and the row in its units digit, each
		// from 0 to 2. The skill index is column + 3 * row, so listCursor 12 is column 1, row
		// 2, skill 7, with the cursor at x 124, y 109.
		int x = 45 + (listCursor / 10) * 79;
		int y = 40 + (listCursor % 10) * 35 - 1;
		int h = 29;
		int w = 38;
		if (x == -1) {
			x = 141;
		}
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(0);
		graphics.drawRect(x, y, w, h);
		graphics.setColor(16711680);
		graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				graphics.setClip(100 + 79 * i, 48 + 35 * j, 16, 16);
				graphics.drawImage(images[13], 100 + 79 * i - 16, 48 + 35 * j, 0);
			}
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				if (GameData.skillLevels[i + 3 * j] >= GameData.maxSkillLevels[i + 3 * j]) {
					graphics.setClip(100 + 79 * i, 48 + 35 * j, 16, 16);
					graphics.drawImage(images[13], 100 + 79 * i, 48 + 35 * j, 0);
				}
			}
		}
		FrameDrawer.drawFrame(graphics, images[9], 32, 165, 256, 80);
		Dialog.drawTextBox(graphics, GameData.skillDescriptions[(listCursor / 10) + ((listCursor % 10) * 3)], 0, 42, 173, 236, 80);
		Background.drawPanel(graphics, 80, 281, 160, 22, 2957853, 16777215);
		Background.drawPanel(graphics, 81, 282, 158, 20, 9937231, 16777215);
		Dialog.drawText(graphics, "Điểm kỹ năng:".concat(String.valueOf(GameData.bonusPoints)), 160, 140, 0, 17);
		if (hasKeyBits(65536)) {
			Dialog.setActive(false);
			menuPage = 0;
			scrollOffset = 0;
			listCursor = 0;
		} else if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
			if (GameData.bonusPoints > 0) {
				if (((listCursor / 10) + ((listCursor % 10) * 3) != 0 && (listCursor / 10) + ((listCursor % 10) * 3) != 3 && (listCursor / 10) + ((listCursor % 10) * 3) != 6 && (listCursor / 10) + ((listCursor % 10) * 3) != 7 && (listCursor / 10) + ((listCursor % 10) * 3) != 8)) {
					// kỹ năng cần kỹ năng đứng trước đã đạt mức tối đa
					if (((listCursor / 10) + ((listCursor % 10) * 3) - 1) >= 0 && GameData.skillLevels[(listCursor / 10) + ((listCursor % 10) * 3) - 1] >= GameData.maxSkillLevels[(listCursor / 10) + ((listCursor % 10) * 3) - 1]) {
						if (GameData.maxSkillLevels[(listCursor / 10) + ((listCursor % 10) * 3)] > GameData.skillLevels[(listCursor / 10) + ((listCursor % 10) * 3)]) {
							GameData.skillLevels[(listCursor / 10) + ((listCursor % 10) * 3)]++;
							GameData.bonusPoints--;
							switch ((listCursor / 10) + ((listCursor % 10) * 3)) {
								case 1:
								case 2:
								case 0:
									GameData.comboLengthB += 2;
									break;

								case 4:
								case 5:
								case 3:
									GameData.comboLengthA += 2;
									break;

								case 7:
								case 8:
								case 6:
									break;
							}
						}
					}
				} else if (GameData.maxSkillLevels[(listCursor / 10) + ((listCursor % 10) * 3)] > GameData.skillLevels[(listCursor / 10) + ((listCursor % 10) * 3)]) {
					GameData.skillLevels[(listCursor / 10) + ((listCursor % 10) * 3)]++;
					GameData.bonusPoints--;
					switch ((listCursor / 10) + ((listCursor % 10) * 3)) {
						case 0:
							GameData.comboLengthB += 2;
							break;

						case 2:
							break;

						case 1:
							break;

						case 3:
							GameData.comboLengthA++;
							break;
					}
				}
			}
		}
		if (hasKeyBits(1028)) {
			if (listCursor % 10 > 0) {
				listCursor = listCursor - 1;
				Dialog.setActive(false);
			}
		} else if (hasKeyBits(2304)) {
			if (listCursor % 10 < 2) {
				listCursor = listCursor + 1;
				Dialog.setActive(false);
			}
		} else if (hasKeyBits(4112)) {
			if (listCursor / 10 > 0) {
				listCursor = listCursor - 10;
				Dialog.setActive(false);
			}
		} else if (hasKeyBits(8256) && listCursor / 10 < 2) {
			listCursor = listCursor + 10;
			Dialog.setActive(false);
		}
	}


	// =====================================================================
	// Nhiem vu / Muc tieu
	// =====================================================================

	private void runMissionScreen() {
		Background.drawImage(graphics, images[2], 0, 0);
		FrameDrawer.drawFrame(graphics, images[9], 32, 12, 256, 30);
		FrameDrawer.drawFrame(graphics, images[9], 32, 47, 256, 30);
		FrameDrawer.drawFrame(graphics, images[9], 32, 82, 256, 130);
		Dialog.drawOutlinedText(graphics, "Mục tiêu nhiệm vụ", -1, 17, 15597476, 6764371, 20);
		// missionTexts holds pairs: mission k has its title at 2k and its text at 2k + 1, so mission 3
		// uses entries 6 and 7.
		Dialog.drawOutlinedText(graphics, missionTexts[missionIndex << 1], -1, 52, 15597476, 7085131, 20);
		Dialog.drawTextBox(graphics, missionTexts[(missionIndex << 1) + 1], 16777215, 37, 87, 246, 120);
		Dialog.drawSoftKeys(graphics, "", "Quay lại");
		if (waiting) {
			drawMessageBox(176, 10);
			return;
		}
		if (hasKeyBits(65536)) {
			Dialog.setActive(false);
			Dialog.clear();
			menuPage = 0;
			scrollOffset = 0;
			listCursor = 0;
		}
	}


	// =====================================================================
	// Du lieu da luu
	// =====================================================================

	private void runSaveScreen() {
		Background.fillScreen(graphics, 0);
		graphics.drawImage(images[2], 0, 0, 20);
		FrameDrawer.drawFrame(graphics, images[9], 32, 12, 256, 30);
		Dialog.drawOutlinedText(graphics, "Dữ liệu đã lưu", -1, 17, 15597476, 6764371, 20);
		for (int i = 0; i < 3; i++) {
			Background.drawPanel(graphics, -1, 60 + ((240 * i) / 4) - 3, 142, 46, 16777215, 6505252);
			if (saveSlot == i) {
				Background.drawPanel(graphics, -1, 60 + ((240 * i) / 4), 136, 40, 3217276, 9207808);
				if (slotHasSave[i]) {
					Dialog.drawOutlinedText(graphics, String.valueOf(new StringBuffer("Dữ liệu đã lưu").append(i + 1)), -1, 60 + ((240 * i) / 4) + 5, 15597476, 7553536, 20);
				} else {
					Dialog.drawOutlinedText(graphics, "Không có dữ liệu lưu", -1, 60 + ((240 * i) / 4) + 5, 15597476, 7553536, 20);
				}
			} else if (slotHasSave[i]) {
				Dialog.drawOutlinedText(graphics, String.valueOf(new StringBuffer("Dữ liệu đã lưu").append(i + 1)), -1, 60 + ((240 * i) / 4) + 5, 16776960, 6362880, 20);
			} else {
				Dialog.drawOutlinedText(graphics, "Không có dữ liệu lưu", -1, 60 + ((240 * i) / 4) + 5, 16776960, 6362880, 20);
			}
		}
		Dialog.drawSoftKeys(graphics, "Xác nhận", "Quay lại");
		switch (dataSubState) {
			case 0: 
				if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
					// slotHasSave[i] marks a slot that holds saved data; an empty slot goes
					// straight to state 4 with a state reset.
					if (slotHasSave[saveSlot]) {
						Dialog.setActive(false);
						dataSubState = 1;
					} else {
						resetState(false);
						Dialog.setActive(false);
						state = 4;
						sceneStep = 0;
					}
				} else if (hasKeyBits(65536)) {
					state = 5;
				}
				if (hasKeyBits(5140)) {
					saveSlot--;
					if (saveSlot < 0) saveSlot = 2;
				} else if (hasKeyBits(10560)) {
					saveSlot++;
					if (saveSlot > 2) saveSlot = 0;
				}
				break;

			case 1: 
				int action;
				if ((action = showChoiceDialog(String.valueOf(new StringBuffer("Dữ liệu lưu").append(saveSlot + 1)), "Đang xem", "Xóa")) == 1) {
					resetState(true);
					loadGame(saveSlot);
					Dialog.setActive(false);
					state = 2;
				} else if (action == 2) {
					Dialog.setActive(false);
					dataSubState = 2;
				}
				if (hasKeyBits(65536)) {
					dataSubState = 0;
				}
				break;

			case 2: 
				if ((action = showChoiceDialog(String.valueOf(new StringBuffer("Xóa dữ liệu hay không?").append(saveSlot + 1).append("Số liệu?")), "Xác nhận", "Quay lại")) == 1) {
					try {
						RecordStore.deleteRecordStore(String.valueOf(recordPrefix).concat(String.valueOf(saveSlot)));
					} catch (RecordStoreException ex) {}
					slotHasSave[saveSlot] = false;
					Dialog.setActive(false);
					dataSubState = 0;
				} else if (action == 2) {
					dataSubState = 0;
					Dialog.setActive(false);
				}
				if (hasKeyBits(65536)) {
					dataSubState = 0;
				}
				break;
		}
	}


	// =====================================================================
	// Man hinh load
	// =====================================================================

	private void runLoadingScreen() {
		Background.fillScreen(graphics, 0);
		if (images[1] != null) {
			graphics.drawImage(images[1], 0, 0, 20);
		}
		Dialog.drawOutlinedText(graphics, "Đang tải về......", -1, 187 + ((26 - GameListener.lineHeight) >> 1), 16777215, 0, 20);
		// The bar fills over 16 steps, so loadingStep 8 draws 320 * 8 / 16 = 160 px of the 320 px
		// bottom line.
		int barWidth = 320 * loadingStep / 16;
		graphics.setColor(16711680);
		graphics.drawLine(0, 239, 320, 239);
		graphics.setColor(16777215);
		graphics.drawLine(0, 239, barWidth, 239);
		// mỗi khung hình làm một bước tải
		if (loadingStep != 0) {
			switch (loadingStep) {
				case 1: 
					boxImage = null;
					introImage2 = null;
					System.gc();
					break;
				case 2: 
					break;
				case 3: 
					try {
						animations = new Animation[22];
						animFrames = new Image[22];
						for (int j = 0; j < 22; j++) {
							DataInputStream is = new DataInputStream(getClass().getResourceAsStream(String.valueOf(new StringBuffer("/anim/").append(j).append(".anim"))));
							Animation animation = new Animation();
							animations[j] = animation;
							animation.load(is, j);
							is.close();
						}
					} catch (Exception ex) {
						System.out.println("Anim_err");
					}
					break;
				default: 
					if (loadingStep > 3 && loadingStep <= 14) break;
					if (loadingStep == 15) {
						for (int j = 0; j < cgPictures.length; j++) {
							try {
								cgPictures[j] = Image.createImage(String.valueOf(new StringBuffer("/cg/cg").append(j + 1).append(".png")));
							} catch (Exception exCg) {}
						}
						break;
					}
					// From step 16 on, loadingStep is not incremented again, and control passes to
					// state 3.
					stateTimer = 1;
					state = 3;
					sceneStep = 0;
					return;
			}
		}
		loadingStep++;
	}


	// =====================================================================
	// Khoi tao game
	// =====================================================================

	private void initGame() {
		GameData.itemNames = null;
		GameData.itemDescriptions = null;
		GameData.itemData = null;
		GameData.textLines = null;
		GameData.taskDefaults = null;
		GameData.taskTable = null;
		GameData.taskTexts = null;
		unloadImages(true);
		loadSplashImage(1, "/splash1.png");
		loadSplashImage(4, "/splash4.png");
		loadSplashImage(2, "/splash2.png");
		loadSplashImage(6, "/splash6.png");
		loadSplashImage(9, "/splash9.png");
		loadSplashImage(18, "/splash18.png");
		loadSplashImage(19, "/splash19.png");
		loadSplashImage(20, "/splash20.png");
		stateTimer = 0;
		menuIndex = 1;
		gameStarted = false;
		chosenAction = -1;
		menuAnimTick = 0;
		titleSlide = 0;
		titleFlash = 0;
		menuInputWait = 0;
		state = 5;
		if (soundOn) {
			musicPlayer.open("menu", true, 1);
		}
		SceneRouter.showStoryText(GameData.storyIntro[2]);
		nextState = 5;
	}


	// =====================================================================
	// Helper: rectsIntersect (AABB collision)
	// =====================================================================

	/** AABB collision. Tham số cuối không được dùng. */
	private static boolean rectsIntersect(int x1, int y1, int w1, int h1,
	                               int x2, int y2, int w2, int h2, int tx) {
		if (y2 + h2 <= y1 || y2 >= y1 + h1) return false;
		if (x2 + w2 <= x1 || x2 >= x1 + w1) return false;
		return true;
	}


	// Advances the scripted story by one step; gameMode is the stage, stepCounter the step within it.
	// Entity positions are fixed point, so they are shifted right by 8 before comparing.
	private int runStep() {
		// Captured before the switch, because several branches change stepCounter.
		stepStart = (stepCounter == 0);
		switch (gameMode) {
		case 0:
			if (stepCounter == 0) {
				showMessage("10 th\u00E1ng tr\u01B0\u1EDBc", (byte) 1);
				centeredMessage = true;

				stepCounter++;
			} else if (stepCounter == 1) {
				showMessage("K\u1EF7 Ph\u1EE7", (byte) 1);
				centeredMessage = true;

				stepCounter++;
			} else if (stepCounter == 2) {
				startDialogue(13, 0);

				stepCounter++;
			} else if (stepCounter == 3) {
				showMessage(
						"K\u1EF7 Hi\u1EC3u Lam r\u00FAt ra 1 quy\u1EC3n s\u00E1ch c\u1ED5. Th\u1EA5p tho\u00E1ng "
								+ "nh\u00ECn th\u1EA5y 3 ch\u1EEF \u201CKim B\u00ECnh Mai\u201D......", (byte) 2);

				stepCounter++;
			} else if (stepCounter == 4) {
				startDialogue(14, 0);

				stepCounter++;
			} else if (stepCounter == 5) {
				showMessage("Nh\u1EADn \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: V\u00EC d\u00E2n tr\u1EEB h\u1EA1i.", (byte) 1);
				levelFlags[1][0] = 0;
				missionIndex++;

				stepCounter++;
			} else if (stepCounter == 6) {
				showMessage("R\u1EDDi kh\u1ECFi K\u1EF7 Ph\u1EE7 \u0111\u1EBFn H\u00E0 Gian di\u1EC7t tr\u1EEB s\u01A1n t\u1EB7c \u0111ang c\u01B0\u1EDBp b\u00F3c! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 \u0111\u1ECDc thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 2);

				stepCounter++;
			} else if (stepCounter == 7) {
				showMessage("Ph\u00EDm 4, 6 ki\u1EC3m so\u00E1t h\u01B0\u1EDBng di chuy\u1EC3n tr\u00E1i ph\u1EA3i c\u1EE7a nh\u00E2n v\u1EADt.", (byte) 2);

				gameMode++;
				stepCounter = 0;
			}
			break;

		case 1:
			if (stepCounter == 0) {
				if (mapId == 101) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(15, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				showMessage("Ph\u00EDm 5 t\u1EA5n c\u00F4ng.", (byte) 2);

				stepCounter++;
			} else if (stepCounter == 3) {
				showMessage(
						"Nh\u1EA5n ph\u00EDm 7 ho\u1EB7c 9 \u0111\u1EC3 d\u00F9ng k\u1EF9 n\u0103ng t\u1EA5n c\u00F4ng, d\u00F9ng k\u1EF9 n\u0103ng t\u1EA5n c\u00F4ng s\u1EBD l\u00E0m ti\u00EAu hao \u0111i\u1EC3m n\u1ED9 kh\u00ED.", (byte) 2);

				gameMode++;
				stepCounter = 0;
			}
			break;

		case 2:
			if (stepCounter == 0) {
				if (mapId == 102) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				showMessage("Ph\u00EDm 1, 2, 3 ki\u1EC3m so\u00E1t b\u01B0\u1EDBc nh\u1EA3y c\u1EE7a nh\u00E2n v\u1EADy, nh\u1EA5n \u0111\u00FAp c\u00F3 th\u1EC3 nh\u1EA3y 2 \u0111o\u1EA1n.", (byte) 2);

				gameMode++;
				stepCounter = 0;
			}
			break;

		case 3:
			if (stepCounter == 0) {
				if (mapId == 109 && eventActive && eventIndex == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(16, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 9) {
						sprites[i].setAction(1, 1);
						sprites[i].setFacing(true);
					}
				}
				stepCounter++;
			} else if (stepCounter == 3) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 9) {
						sprites[i].step(false);
						if (sprites[i].phase == 3) {
							sprites[i].flags[3] = false;

							gameMode++;
							stepCounter = 0;
						}
					}
				}
			}
			break;

		case 4:
			if (stepCounter == 0) {
				if (mapId == 108 && eventActive && eventIndex == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(17, 0);
				gameMode++;
				stepCounter = 0;
			}
			break;

		case 5:
			if (stepCounter == 0) {
				int found = 0;
				int i = spriteCount;
				while (--i >= 5) {

					if (sprites[i] != null) {
						if (sprites[i].flags[3]) {
							if (sprites[i].type == 9 && sprites[i].action != 18) {
								found = 1;
								break;
							}
						}
					}
				}
				if (found == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(18, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				showMessage("Ho\u00E0n th\u00E0nh nhi\u1EC7m v\u1EE5: v\u00EC d\u00E2n tr\u1EEB h\u1EA1i.", (byte) 2);

				stepCounter++;
				missionIndex++;
			} else if (stepCounter == 3) {
				SceneRouter.loadMap(1);

				gameMode++;
				stepCounter = 0;
			}
			break;

		case 6:
			if (stepCounter == 0) {
				stepCounter++;
				sprites[0].setAction(12, 1);
			} else if (stepCounter == 1) {
				if (sprites[0] != null) {
					sprites[0].step(false);
					if ((sprites[0].posX >> 8) <= 140) {
						sprites[0].setAction(0, 1);
						stepCounter++;
					}
				}
			} else if (stepCounter == 2) {
				startDialogue(19, 0);

				stepCounter++;
			} else if (stepCounter == 3) {
				showMessage("K\u1EF7 M\u1EABu giao \u1ED1ng \u0111i\u1EBFu l\u1EDBn cho K\u1EF7 Hi\u1EC3u Lam.", (byte) 1);

				stepCounter++;
			} else if (stepCounter == 4) {
				addMessage("C\u00F3 \u0111\u01B0\u1EE3c: Thi\u1EBFt Y\u00EAn \u0110\u1EA1i");
				showMessage("C\u00F3 \u0111\u01B0\u1EE3c Thi\u1EBFt Y\u00EAn \u0110\u1EA1i, nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n trang b\u1ECB v\u0169 kh\u00ED, c\u00F3 th\u1EC3 \u0111\u1ED5i v\u0169 kh\u00ED.", (byte) 2);
				GameData.itemData[42]++;

				stepCounter++;
			} else if (stepCounter == 5) {
				startDialogue(20, 0);

				stepCounter++;
			} else if (stepCounter == 6) {
				showMessage(
						"C\u00F3 \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: v\u00E0o cung thi c\u1EED. R\u1EDDi kh\u1ECFi K\u1EF7 Ph\u1EE7, \u0111i qua Phong Lam h\u01B0\u1EDBng \u0111\u1EBFn Kinh Th\u00E0nh! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 c\u00F3 th\u1EC3 t\u00ECm th\u1EA5y thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 2);

				levelFlags[2][0] = 0;
				stepCounter++;
				missionIndex++;
			} else if (stepCounter == 7) {
				gameMode++;
				stepCounter = 0;
			}
			break;

		case 7:
			if (stepCounter == 0) {
				if (mapId == 214 && eventActive && eventIndex == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(21, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 14) {
						sprites[i].setAction(20, 1);
					}
				}
				stepCounter++;
			} else if (stepCounter == 3) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 14) {
						// stepCounter advances once per finished type-14 entity, so this step expects
						// exactly one of them.
						if (sprites[i].isActionDone()) {
							stepCounter++;
						}
					}
				}
			} else if (stepCounter == 4) {
				startDialogue(22, 0);

				stepCounter++;
			} else if (stepCounter == 5) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 14) {
						sprites[i].setAction(0, 1);
					}
				}
				gameMode++;
				stepCounter = 0;
			}
			break;

		case 8:
			if (stepCounter == 0) {
				int found = 0;
				int i = spriteCount;
				while (--i >= 5) {
					if (sprites[i] != null) {
						if (sprites[i].flags[3]) {
							if (sprites[i].type == 14) {
								found = 1;
								break;
							}
						}
					}
				}
				if (found == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {

				SceneRouter.loadMap(215);

				gameMode++;
				stepCounter = 0;
			}
			break;

		case 9:
			if (stepCounter == 0) {
				stepCounter++;
			} else if (stepCounter == 1) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 4) {
						sprites[i].setAction(18, 1);
					}
					if (sprites[i] != null && sprites[i].type == 14) {
						sprites[i].setAction(21, 1);
					}
				}
				stepCounter++;
			} else if (stepCounter == 2) {
				int i = spriteCount;
				while (--i >= 0) {
					// Only type-4 sprites still in action 18 are watched. Each one that finishes
					// switches to action 15 and advances the step.
					if (sprites[i] != null && sprites[i].type == 4 && sprites[i].action == 18) {
						if (sprites[i].isActionDone()) {
							sprites[i].setAction(15, 1);
							stepCounter++;
						}
					}
				}
			} else if (stepCounter == 3) {
				startDialogue(23, 0);

				stepCounter++;
			} else if (stepCounter == 4) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 15) {
						sprites[i].step(false);
						// Every type-15 entity advances stepCounter here, so exactly one is expected.
						sprites[i].setAction(1, 1);
						stepCounter++;
					}
				}
			} else if (stepCounter == 5) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 15) {
						sprites[i].step(false);
						if ((sprites[i].posX >> 8) <= 300) {
							sprites[i].setAction(17, 1);
							sprites[i].setLocked(true);
							stepCounter++;
						}
					}
				}
			} else if (stepCounter == 6) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 15) {
						if (sprites[i].isActionDone()) {
							sprites[i].setAction(0, 1);
							stepCounter++;
						}
					}
				}
			} else if (stepCounter == 7) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 14) {
						sprites[i].setAction(9, 1);
						stepCounter++;
					}
				}
			} else if (stepCounter == 8) {
				boolean found = false;
				int i = spriteCount;
				while (--i >= 0) {
					switch (sprites[i].type) {
					case 3:
						sprites[i].updateBehavior();
						// updateBehavior runs for type-3 sprites on every call. startDialogue(24, 0)
						// waits until none of them is visible.
						if (sprites[i].flags[3]) {
							found = true;
						}
						break;
					}
				}
				if (!found) {
					startDialogue(24, 0);

					stepCounter++;
				}
			} else if (stepCounter == 9) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 15) {
						sprites[i].step(false);
						sprites[i].setAction(1, 1);
						sprites[i].setFacing(true);
						stepCounter++;
					}
				}
			} else if (stepCounter == 10) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null && sprites[i].type == 15) {
						sprites[i].step(false);
						if (sprites[i].phase == 3) {
							sprites[i].flags[3] = false;
							stepCounter++;
						}
					}
				}
			} else if (stepCounter == 11) {
				startDialogue(25, 0);

				stepCounter++;
			} else if (stepCounter == 12) {
				showMessage("K\u1EF7 Hi\u1EC3u Lam, nh\u1EB7t kh\u0103n l\u1EE5a d\u01B0\u1EDBi \u0111\u1EA5t, tr\u00EAn kh\u0103n c\u00F3 th\u00EAu 2 ch\u1EEF Hi\u1EC3u Nguy\u1EC7t.", (byte) 2);

				stepCounter++;
			} else if (stepCounter == 13) {
				startDialogue(26, 0);

				stepCounter++;
			} else if (stepCounter == 14) {
				// missionIndex advances twice in this step, once before the message and once
				// after.
				missionIndex++;
				showMessage("Ch\u00FA \u00FD: Nh\u1EADn \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: Kim B\u1EA3ng \u0110\u1EC1 Danh. \u0110\u1EBFn Kinh Th\u00E0nh t\u00ECm Kh\u1EA3o Quan tr\u1EA3 l\u1EDDi c\u00E2u h\u1ECFi, sau \u0111\u00F3 t\u00ECm C\u00E0n long! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 c\u00F3 th\u1EC3 t\u00ECm th\u1EA5y thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 2);

				levelFlags[3][0] = 0;
				stepCounter++;
				missionIndex++;
			} else if (stepCounter == 15) {
				stepCounter = 0;
				gameMode++;
				SceneRouter.loadMap(301);
			}
			break;

		case 10:
			if (stepCounter == 0) {
				if (mapId == 301) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				sprites[0].step(false);
				sprites[0].setAction(12, 1);

				stepCounter++;
			} else if (stepCounter == 2) {
				sprites[0].step(false);
				if ((sprites[0].posX >> 8) <= 463) {
					sprites[0].setAction(0, 1);
					startDialogue(27, 0);
					stepCounter++;
				}
			} else if (stepCounter == 3) {
				loadCommonImages();
				// Common images are loaded before state changes.
				state = 21;
				stepCounter = 0;
				gameMode++;
			}
			break;

		case 11:
			if (stepCounter == 0) {
				stepCounter++;
			} else if (stepCounter == 1) {

				startDialogue(28, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				stepCounter = 0;
				gameMode++;
			}
			break;

		case 12:
			if (stepCounter == 0) {
				if (mapId == 301) {
					int i = spriteCount;
					while (--i >= 0) {
						if (sprites[i] != null && sprites[i].type == 16) {
							if (sprites[i].isTriggered()) {
								stepCounter++;
							}
						}
					}
				}
			} else if (stepCounter == 1) {

				startDialogue(29, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				showMessage("Ho\u00E0n th\u00E0nh nhi\u1EC7m v\u1EE5: Kim B\u1EA3ng \u0110\u1EC1 Danh", (byte) 1);

				stepCounter++;
			} else if (stepCounter == 3) {
				startDialogue(30, 0);

				stepCounter++;
			} else if (stepCounter == 4) {
				showMessage("Nh\u1EADn \u0111\u01B0\u1EE3c nhi\u1EC7m v\u1EE5 m\u1EDBi: \u0110i\u1EC1u tra th\u1EE7 ph\u1EA1m th\u1EADt s\u1EF1. \u0110\u1EBFn Thanh Phong Quan \u0111i\u1EC1u tra v\u1EE5 \u00E1n k\u1EBB h\u00E0nh th\u00EDch Ho\u00E0ng Th\u01B0\u1EE3ng! Nh\u1EA5n ph\u00EDm ph\u1EA3i \u0111\u1EC3 v\u00E0o giao di\u1EC7n nhi\u1EC7m v\u1EE5 c\u00F3 th\u1EC3 t\u00ECm th\u1EA5y thuy\u1EBFt minh nhi\u1EC7m v\u1EE5.", (byte) 1);

				levelFlags[4][0] = 0;

				stepCounter++;
				missionIndex++;
			} else if (stepCounter == 5) {
				stepCounter = 0;
				gameMode++;
			}
			break;

		case 13:
			if (stepCounter == 0) {
				if (mapId == 415 && eventActive && eventIndex == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(31, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				stepCounter = 0;
				gameMode++;
			}
			break;

		case 14:
			if (stepCounter == 0) {
				int isBattling = 0;
				for (int i = spriteCount - 1; i >= 5; i--) {
					if (sprites[i] != null) {
						if (sprites[i].flags[3]) {
							// Only the highest-index visible entity from slot 5 up is tested,
							// because the loop breaks on it wherever it stands. Fields 1 and 2 of
							// the chain entry are exclusive pixel bounds. For map 415 with
							// eventIndex 0 they are eventTable[4][14][1] and [2]. An entity at raw
							// posX 51200 sits at pixel 200.
							if ((sprites[i].posX >> 8) > eventTable[mapId
									/ 100][(mapId % 100) - 1][eventIndex * 7 + 1]
									&& (sprites[i].posX >> 8) < eventTable[mapId
											/ 100][(mapId
													% 100) - 1][eventIndex * 7 + 2]) {
								isBattling = 1;
							}
							break;
						}
					}
				}
				if (isBattling == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				stepCounter = 0;
				gameMode++;
			}
			break;

		case 15:
			if (stepCounter == 0) {
				int found = 0;
				for (int i = spriteCount - 1; i >= 5; i--) {
					if (sprites[i] != null) {
						if (sprites[i].flags[3]) {
							if ((sprites[i].posX >> 8) > eventTable[mapId
									/ 100][(mapId % 100) - 1][eventIndex * 7 + 1]
									&& (sprites[i].posX >> 8) < eventTable[mapId
											/ 100][(mapId
													% 100) - 1][eventIndex * 7 + 2]) {
								found = 1;
							}
							break;
						}
					}
				}
				if (found == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {

				showMessage("Nhi\u1EC7m v\u1EE5 ho\u00E0n th\u00E0nh: \u0110i\u1EC1u tra th\u1EE7 ph\u1EA1m th\u1EADt s\u1EF1", (byte) 1);

				stepCounter++;
			} else if (stepCounter == 2) {
				startDialogue(32, 0);

				stepCounter++;
			} else if (stepCounter == 3) {
				showMessage("Nhi\u1EC7m v\u1EE5 m\u1EDBi: du thuy\u1EBFt M\u1EA1c S\u1EA7u. "
						+ "Ti\u1EBFn \u0111\u1EBFn kinh th\u00E0nh t\u00ECm H\u00F2a Th\u00E2n l\u00E0m m\u1ED9t t\u1EA5m th\u1EBB ch\u1EE9ng minh M\u00E3n t\u1ED9c, sau \u0111\u00F3 \u0111\u1EBFn Ng\u1ECDc H\u01B0 Quan t\u00ECm M\u1EA1c S\u1EA7u ! B\u1EA5m ph\u00EDm ph\u1EA3i \u0111\u1EC3 \u0111\u1ECDc k\u1EF9 ph\u1EA7n gi\u1EA3i th\u00EDch nhi\u1EC7m v\u1EE5", (byte) 2);

				stepCounter++;
				missionIndex++;
			} else if (stepCounter == 4) {
				stepCounter = 0;
				gameMode++;

				SceneRouter.loadMap(301);
			}
			break;

		case 16:
			// This is an if, not an else if. The trigger and step 1 below run in the same call, so
			// startDialogue(33, 0) follows at once.
			if (stepCounter == 0 && mapId == 301) {
				int i = spriteCount;
				while (--i >= 0) {
					if (sprites[i] != null) {
						if (sprites[i].type == 18) {
							if (sprites[i].isTriggered()) {
								stepCounter++;
							}
						}
					}
				}
			}
			if (stepCounter == 1) {
				startDialogue(33, 0);
				levelFlags[5][0] = 0;

				stepCounter = 0;
				gameMode++;
			}
			break;

		case 17:
			if (stepCounter == 0) {
				if (mapId == 517 && eventActive && eventIndex == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(34, 0);

				stepCounter++;
			} else if (stepCounter == 2) {

				stepCounter = 0;
				gameMode++;
			}
			break;

		case 18:
			if (stepCounter == 0) {
				if (mapId == 517 && !eventActive && eventIndex == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(35, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				showMessage("Nhi\u1EC7m v\u1EE5 ho\u00E0n th\u00E0nh: du thuy\u1EBFt M\u1EA1c S\u1EA7u", (byte) 1);

				stepCounter++;
			} else if (stepCounter == 3) {
				nextState = 66;
				SceneRouter.showStoryText(GameData.storyIntro[1]);

				stepCounter = 0;
				gameMode++;
			}
			break;

		case 19:
			if (stepCounter == 0) {
				if (mapId == 2) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {

				startDialogue(36, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				for (int i = spriteCount - 1; i >= 5; i--) {
					if (sprites[i] != null) {
						if (sprites[i].type == 15) {
							sprites[i].setFacing(true);
							sprites[i].setAction(1, 1);
							stepCounter++;
							break;
						}
					}
				}
			} else if (stepCounter == 3) {
				for (int i = spriteCount - 1; i >= 0; i--) {
					if (sprites[i] != null) {
						if (sprites[i].type == 15) {
							sprites[i].step(false);
							if (sprites[i].phase == 3) {
								sprites[i].flags[3] = false;
								stepCounter++;
							}
						}
					}
				}
			} else if (stepCounter == 4) {
				startDialogue(37, 0);

				stepCounter++;
			} else if (stepCounter == 5) {
				SceneRouter.loadMap(302);

				stepCounter = 0;
				gameMode++;
			}
			break;

		case 20:
			if (stepCounter == 0) {

				startDialogue(38, 0);

				stepCounter++;
			} else if (stepCounter == 1) {
				for (int i = spriteCount - 1; i >= 5; i--) {
					if (sprites[i] != null) {
						if (sprites[i].type == 6) {
							sprites[i].setFacing(false);
							sprites[i].setAction(1, 1);

							stepCounter++;
							break;
						}
					}
				}
			} else if (stepCounter == 2) {
				for (int i = spriteCount - 1; i >= 0; i--) {
					if (sprites[i] != null) {
						if (sprites[i].type == 6) {
							sprites[i].step(false);
							// Walks until pixel 365 or less. startDialogue(39, 0) is issued in the
							// same call as the stop.
							if ((sprites[i].posX >> 8) <= 365) {
								sprites[i].setAction(0, 1);
								startDialogue(39, 0);
								stepCounter++;
							}
						}
					}
				}
			} else if (stepCounter == 3) {
				SceneRouter.loadMap(3);

				stepCounter = 0;
				gameMode++;
			}
			break;

		case 21:
			if (stepCounter == 0) {
				stepCounter++;
			} else if (stepCounter == 1) {
				for (int i = spriteCount - 1; i >= 0; i--) {
					if (sprites[i] != null) {
						if (sprites[i].type == 18) {
							sprites[i].step(false);
							if ((sprites[i].posX >> 8) <= 130) {
								sprites[i].setAction(0, 1);
								startDialogue(40, 0);
								stepCounter++;
							}
						}
					}
				}
			} else if (stepCounter == 2) {
				GameData.unlockedFlags[10] = true;

				showMessage("Danh hi\u1EC7u \u0111\u1EA1t \u0111\u01B0\u1EE3c: T\u1ECBch M\u1ECBch Ca", (byte) 1);
				centeredMessage = true;

				stepCounter++;
			} else if (stepCounter == 3) {
				showMessage(
						"Nhi\u1EC7m v\u1EE5 m\u1EDBi: Gi\u1EA3i c\u1EE9u Hi\u1EC3u Nguy\u1EC7t. Ti\u1EBFn v\u1EC1 v\u1EF1c s\u00E2u v\u1EA1n th\u01B0\u1EDBc t\u00ECm Hi\u1EC3u Nguy\u1EC7t! Nh\u1EA5n ph\u00EDm tr\u00E1i \u0111\u1EC3 xem ph\u1EA7n gi\u1EA3i th\u00EDch nhi\u1EC7m v\u1EE5", (byte) 2);

				stepCounter++;
				missionIndex++;
				levelFlags[6][0] = 0;
			} else if (stepCounter == 4) {
				stepCounter = 0;
				gameMode++;
			}
			break;

		case 22:
			if (stepCounter == 0) {
				if (mapId == 620 && eventTable[6][19][0] == 1 && !eventActive) {
					stepCounter = 0;
					gameMode++;

					Dialog.setActive(false);

					SceneRouter.loadMapAt(621, 500, 191, 1);

					eventTable[6][19][0] = 0;
					eventActive = false;
				}
			}
			break;

		case 23:
			if (stepCounter != 0) {
				Camera.followTarget(false, sprites[focusIndex]);
			}
			if (stepCounter == 0) {
				stepCounter++;
			} else if (stepCounter == 1) {
				startDialogue(41, 0);
				stepCounter++;
			} else if (stepCounter == 2) {
				sprites[24].setFacing(false);
				sprites[24].setAction(20, 1);

				stepCounter++;
			} else if (stepCounter == 3) {
				if (sprites[24].isActionDone()) {
					sprites[24].setFacing(true);
					sprites[24].setAction(0, 1);

					sprites[23].setAction(5, 1);
					stepCounter++;
				}
			} else if (stepCounter == 4) {
				if (sprites[23].isActionDone()) {
					sprites[23].setAction(6, 1);

					stepCounter++;
				}
			} else if (stepCounter == 5) {
				sprites[23].step(false);
				if (sprites[23].isActionDone()) {
					sprites[23].setAction(7, 1);

					stepCounter++;
				}
			} else if (stepCounter == 6) {
				sprites[23].step(false);
				if (!Camera.isOnScreen(sprites[23])) {
					sprites[23].flags[3] = false;

					startDialogue(42, 0);
					stepCounter++;
				}
			} else if (stepCounter == 7) {
				sprites[24].step(false);
				sprites[24].setAction(1, 1);

				stepCounter++;
			} else if (stepCounter == 8) {
				sprites[24].step(false);
				if (!Camera.isOnScreen(sprites[24])) {
					sprites[23].flags[3] = false;

					sprites[0].setAction(12, 1);
					stepCounter++;
				}
			} else if (stepCounter == 9) {
				sprites[0].step(false);
				if (sprites[0].posX <= 99840) {
					sprites[0].flags[3] = false;
					sprites[11].flags[3] = true;
					sprites[12].flags[3] = true;

					cameraX = 220;
					cameraY = 0;

					startDialogue(0, 0);

					SceneRouter.showStoryText(GameData.textLines[0]);
					Camera.changeFocus(8);
					Camera.setBounds(220, 460);

					sprites[12].flags[3] = true;
					stepCounter++;
				}
			} else if (stepCounter == 10) {
				sprites[12].step(false);
				if ((sprites[12].posY >> 8) <= 250) {
					sprites[12].actionDone = false;
					sprites[12].setAction(2, 1);
					stepCounter++;
				}
			} else if (stepCounter == 11) {
				startDialogue(1, 0);

				// startDialogue(1, 0) is called again on every call until entity 12 finishes its
				// action.
				if (sprites[12].isActionDone()) {
					stepCounter++;
					sprites[12].actionDone = false;
				}
			} else if (stepCounter == 12) {
				// As in step 11, startDialogue(2, 0) repeats while waiting.
				startDialogue(2, 0);

				if (sprites[12].isActionDone()) {
					sprites[12].setAction(3, 1);
					stepCounter++;
					sprites[12].actionDone = false;
				}
			} else if (stepCounter == 13) {
				if (sprites[11].isActionDone()) {
					sprites[11].setAction(4, 1);
					stepCounter++;
					sprites[11].actionDone = false;
				}
			} else if (stepCounter == 14) {
				if (sprites[11].isActionDone()) {
					sprites[11].setAction(5, 1);
					stepCounter++;
					sprites[11].actionDone = false;
					sprites[11].flags[3] = false;
				}
			} else if (stepCounter == 15) {
				if (sprites[12].isActionDone()) {
					sprites[12].setAction(6, 1);
					stepCounter++;
					sprites[12].actionDone = false;
				}
			} else if (stepCounter == 16) {
				sprites[12].step(false);
				if (!Camera.isOnScreen(sprites[12])) {
					sprites[12].flags[3] = false;
					stepCounter++;
					sprites[12].actionDone = false;
				}
			} else if (stepCounter == 17) {
				if (Camera.changeFocus(9)) {
					stepCounter++;
					sprites[9].actionDone = false;
					startDialogue(3, 0);
				}
			} else if (stepCounter == 18) {
				sprites[12].step(false);
				if (sprites[13].isActionDone()) {
					sprites[13].setAction(9, 1);
					stepCounter++;
					sprites[13].actionDone = false;
				}
			} else if (stepCounter == 19) {
				sprites[13].step(false);
				if (sprites[13].isActionDone()) {
					sprites[13].setAction(10, 1);
					stepCounter++;
				}
			} else if (stepCounter == 20) {
				sprites[13].step(false);
				// shakeWait is a static byte that this method never resets. Counting up from 0,
				// the shake is queued on the 21st call.
				shakeWait++;
				if (shakeWait > 20) {
					Camera.queueShake(4, 12);
					sprites[13].flags[3] = false;
					stepCounter++;
				}
			} else if (stepCounter == 20) {
				if (shakeY == 0 && shakeX == 0) {
					stepCounter++;
				}
			} else if (stepCounter == 21) {
				Camera.changeFocus(10);
				stepCounter++;
			} else if (stepCounter == 22) {
				// Waits for cameraY to equal exactly 960.
				if (cameraY == 960) {
					startDialogue(4, 0);
					stepCounter++;
				}
			} else if (stepCounter == 23) {
				sprites[14].setAction(13, 1);
				stepCounter++;
			} else if (stepCounter == 24) {
				if (sprites[14].isActionDone()) {
					sprites[14].flags[3] = false;
					stepCounter++;
				}
			} else if (stepCounter == 25) {
				sprites[15].setAction(14, 1);
				stepCounter++;

				sprites[16].setAction(16, 1);
			} else if (stepCounter == 26) {
				sprites[15].setAction(20, 1);
				startDialogue(43, 0);
				stepCounter++;

				sprites[16].setAction(20, 1);

				sprites[17].setAction(0, 1);

				sprites[25].setAction(0, 1);
			} else if (stepCounter == 27) {
				SceneRouter.loadMapAt(622, 260, 1231, 0);
				stepCounter = 0;
				gameMode++;
			}
			break;

		case 24:
			if (stepCounter == 0) {
				boolean found = false;
				for (int i = spriteCount - 1; i >= 5; i--) {
					if (sprites[i] != null) {
						if (sprites[i].flags[3]) {
							if (sprites[i].type == 6) {
								found = true;
								break;
							}
						}
					}
				}
				if (!found) {
					stepCounter = 0;
					gameMode++;
					SceneRouter.loadMap(623);
				}
			}
			break;

		case 25:
			if (stepCounter == 0) {
				if (mapId == 623) {
					stepCounter++;
				}
			} else if (stepCounter == 1) {
				startDialogue(44, 0);

				stepCounter++;
			} else if (stepCounter == 2) {
				for (int i = spriteCount - 1; i >= 0; i--) {
					if (sprites[i] != null) {
						if (sprites[i].type == 15) {
							sprites[i].step(false);
							if ((sprites[i].posX >> 8) >= 195) {
								sprites[i].setAction(0, 1);
								startDialogue(45, 0);
								stepCounter++;
							}
						}
					}
				}
			} else if (stepCounter == 3) {
				// Neither this step nor the next advances stepCounter here, so gameMode and stepCounter
				// are left unchanged.
				initGame();
			} else if (stepCounter == 4) {
				reset();
			}
			break;
		}
		return stepCounter;
	}


    private void drawExitMarkers() {
        // mapExits is indexed by map group (mapId / 100) and by map number within the group,
        // counted from 1. Map 203 uses mapExits[2][2]. Each record holds 6 ints: x, y and a flag
        // in field 3.
        for (int i = 0; i < mapExits[mapId / 100][mapId % 100 - 1].length / 6; ++i) {
            if (exitImage != null) {
                graphics.setClip(0, 0, 320, 240);
                // Flag 0 draws the image so it ends at x. Any other flag draws it at x through
                // drawImageMirrored. Either way it sits 50 px above y.
                if (mapExits[mapId / 100][mapId % 100 - 1][3 + i * 6] == 0) {
                    graphics.drawImage(exitImage, mapExits[mapId / 100][mapId % 100 - 1][0 + i * 6] - cameraX - exitImage.getWidth(),
                            mapExits[mapId / 100][mapId % 100 - 1][1 + i * 6] - 50 - cameraY, 0);
                    continue;
                }
                Background.drawImageMirrored(graphics, exitImage, mapExits[mapId / 100][mapId % 100 - 1][0 + i * 6] - cameraX,
                        mapExits[mapId / 100][mapId % 100 - 1][1 + i * 6] - 50 - cameraY, 0);
            }
        }
    }


    /**
     * Clouds are drawn only on maps 100 to 199. Three pieces of one sheet scroll left at 3, 2 and
     * 1 px per call. Each offset starts at screen x 320, just past the right edge, and snaps back
     * to 0 once below -480. fastCloudX does so after 161 calls.
     */
    public static void drawClouds() {
        if (mapId / 100 == 1) {
            if (cloudImage == null) {
                try {
                    cloudImage = Image.createImage("/yun.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            graphics.setClip(fastCloudX + 320, 70, 85, 24);
            graphics.drawImage(cloudImage, fastCloudX + 320, 70, 0);
            graphics.setClip(midCloudX + 320, 30, 31, 10);
            graphics.drawImage(cloudImage, midCloudX + 320 - 54, 1, 0);
            graphics.setClip(slowCloudX + 320 - 30, 50, 52, 13);
            graphics.drawImage(cloudImage, slowCloudX + 320 - 30, 25, 0);
            fastCloudX -= 3;
            if (fastCloudX < -480) {
                fastCloudX = 0;
            }
            midCloudX -= 2;
            if (midCloudX < -480) {
                midCloudX = 0;
            }
            --slowCloudX;
            if (slowCloudX < -480) {
                slowCloudX = 0;
            }
        }
    }


    /**
     * A four-phase effect stepped once per call by levelUpPhase. Phase 0 draws both halves at the
     * sprite. Phase 1 adds a beam beamWidth px wide. Phase 2 shrinks the beam and starts the splash
     * rising. Phase 3 only raises the splash. Sprite coordinates carry 8 fraction bits, hence >>
     * 8.
     */
    private static void drawLevelUpEffect() {
        if (levelUpEffect) {
            if (images[21] == null) {
               try {
                    images[21] = Image.createImage("/splash21.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Sprite spr = sprites[0];
            if (levelUpPhase == 0) {
                graphics.setClip((spr.posX >> 8) - cameraX - 45, (spr.posY >> 8) - cameraY - 66, 45, 66);
                graphics.drawImage(images[21], (spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY, 40);
                graphics.setClip((spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY - 66, 45, 66);
                Background.drawImageMirrored(graphics, images[21], (spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY, 36);
                ++levelUpPhase;
                return;
            }
            if (levelUpPhase == 1) {
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(16306264);
                graphics.fillRect((spr.posX >> 8) - cameraX - beamWidth / 2 - 4, (spr.posY >> 8) - cameraY - 271, beamWidth + 8, 271);
                graphics.setColor(16316664);
                graphics.fillRect((spr.posX >> 8) - cameraX - beamWidth / 2, (spr.posY >> 8) - cameraY - 271, beamWidth, 271);
                graphics.setClip((spr.posX >> 8) - cameraX - 45, (spr.posY >> 8) - cameraY - 66, 45, 66);
                graphics.drawImage(images[21], (spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY, 40);
                graphics.setClip((spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY - 66, 45, 66);
                Background.drawImageMirrored(graphics, images[21], (spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY, 36);
                ++levelUpPhase;
                // With beamWidth 50, phase 1 leaves 40. Phase 2 then takes four calls (40, 30, 20, 10)
                // before beamWidth reaches 0.
                beamWidth -= 10;
                return;
            }
            if (levelUpPhase == 2) {
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(16306264);
                graphics.fillRect((spr.posX >> 8) - cameraX - beamWidth / 2 - 4, (spr.posY >> 8) - cameraY - 271, beamWidth + 8, 271);
                graphics.setColor(16316664);
                graphics.fillRect((spr.posX >> 8) - cameraX - beamWidth / 2, (spr.posY >> 8) - cameraY - 271, beamWidth, 271);
                graphics.setClip((spr.posX >> 8) - cameraX - 29, (spr.posY >> 8) - cameraY - 33 - splashOffset, 58, 33);
                graphics.drawImage(images[21], (spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY - 9 - 33 - splashOffset, 17);
                splashOffset += 20;
                beamWidth -= 10;
                if (beamWidth <= 0) {
                    ++levelUpPhase;
                    beamWidth = 50;
                    return;
                }
                return;
            }
            graphics.setClip((spr.posX >> 8) - cameraX - 29, (spr.posY >> 8) - cameraY - 33 - splashOffset, 58, 33);
            graphics.drawImage(images[21], (spr.posX >> 8) - cameraX, (spr.posY >> 8) - cameraY - 9 - 33 - splashOffset, 17);
            splashOffset += 20;
            if (splashOffset >= 240) {
                levelUpEffect = false;
                beamWidth = 50;
                levelUpPhase = 0;
                splashOffset = 0;
            }
        }
    }


    // Appends one record of dropStride ints; its fifth value starts at zero.
    public static void addDroppedItem(int x, int y, int kind, int amount) {
        // dropStride must be at least 5 because the fifth slot of the new record is written. Every
        // call copies the whole array.
        int count = 0;
        if (droppedItems != null) {
            count = droppedItems.length;
        }
        int[] grown = new int[count + dropStride];

        for (int i = 0; i < count; ++i) {
            grown[i] = droppedItems[i];
        }

        grown[grown.length - dropStride] = x;
        grown[grown.length - dropStride + 1] = y;
        grown[grown.length - dropStride + 2] = kind;
        grown[grown.length - dropStride + 3] = amount;
        grown[grown.length - dropStride + 4] = 0;
        droppedItems = null;
        droppedItems = grown;
    }


    private void openPauseMenu() {
        state = 9;
        menuIndex = 1;
        // The same array object as pauseActions, not a copy. Usable menuIndex positions are 1 to length -
        // 3, which is 1 to 5 for 8 entries.
        menuActions = pauseActions;
        itemCount = 0;

        // Entries with bit 0x20000 set are disabled and skipped by the menuIndex.
        for (int i = 1; i <= menuActions.length - 3; ++i) {
            if ((menuActions[i] & 131072) == 0) {
                ++itemCount;
            }
        }

        if (itemCount > 0) {
            while ((menuActions[menuIndex] & 131072) != 0) {
                ++menuIndex;
                if (menuIndex > menuActions.length - 3) {
                    menuIndex = 1;
                }
            }
        }

        choicePending = 0;
        chosenAction = -1;
        stateTimer = 0;
        musicPlayer.close();
        unloadImages(false);

        try {
            if (images[2] == null) {
                images[2] = Image.createImage("/splash2.png");
            }

            if (images[5] == null) {
                images[5] = Image.createImage("/splash5.png");
            }

            if (images[6] == null) {
                images[6] = Image.createImage("/splash6.png");
            }

            if (images[9] == null) {
                images[9] = Image.createImage("/splash9.png");
            }
        } catch (Exception e) {
        }

        if (soundOn) {
            musicPlayer.open("menu", true, 1);
        }
    }


    public static void loadHead(int id) {
        // Set for every id, but only id 1 loads an image. While it is set, drawHud ignores both
        // soft keys.
        shopChoiceOpen = true;

        try {
            switch (id) {
                case 1:
                    headImage = Image.createImage("/head6.png");
                    headOnLeft = true;
                    headShown = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private void drawHud() {
        if (MapRenderer.busy) {
            return;
        }

        for (int i = 0; i < messageSlots.length; ++i) {
            if (messageSlots[i][0] == 1) {
                graphics.setClip(0, 0, 320, 60);
                graphics.setColor(16777215);
                graphics.setFont(GameListener.font);
                graphics.drawString(messageTexts[i],
                        320 - GameListener.font.stringWidth(messageTexts[i]),
                        messageSlots[i][1], 20);
                messageSlots[i][1] -= 2;
                if (messageSlots[i][1] < -20) {
                    messageSlots[i][0] = 0;
                }
            }
        }

        if (comboCount >= 1) {
            Background.drawRegion(graphics, hitNumImages[1], 140, 33, 26, 29, 200, 0);
            if (comboCount / 10 > 0) {
                Background.drawNumber(graphics, hitNumImages[0], comboCount / 10, 120, 40, 15, 14, 1);
            }

            // The ones digit is drawn in the large style for the first two frames after
            // comboPopStep reaches 0, then in the small style.
            switch (comboPopStep) {
                case 0:
                case 1:
                    Background.drawNumber(graphics, hitNumImages[1], comboCount % 10, 120, 36, 20, 19, 0);
                    ++comboPopStep;
                    break;
                default:
                    Background.drawNumber(graphics, hitNumImages[0], comboCount % 10, 120, 40, 15, 14, 0);
            }

            --comboTimer;
            if (comboTimer == 0) {
                comboCount = 0;
            }
        }

        Background.fillBar(graphics, 51, 22, 68, 6, 1312512, 1312512);
        Background.fillBar(graphics, 51, 32, 63, 6, 1312512, 1312512);
        Background.fillBar(graphics, 51, 22, 68 * GameData.currentEnergy / GameData.getMaxHp(), 6, 16635190, 16635190);
        Background.fillBar(graphics, 51, 24, 68 * GameData.currentEnergy / GameData.getMaxHp(), 4, 13998851, 13998851);
        Background.fillBar(graphics, 51, 32, 63 * GameData.progress / GameData.getMaxMp(), 6, 4564203, 4564203);
        Background.fillBar(graphics, 51, 34, 63 * GameData.progress / GameData.getMaxMp(), 4, 1599133, 1599133);
        Background.drawImage(graphics, this.background, 0, 0);
        Background.drawRegion(graphics, this.weaponIcons, 19, 39, 20, 20, GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] * 20, 0);
        graphics.setClip(0, 0, 320, 240);
        Background.drawNumber(graphics, numberStrip, GameData.playerLevel, GameData.playerLevel / 10 == 0 ? 9 : 2, 37, 7, 7, 0);
        if (GameData.playerLevel / 10 == 0) {
            Background.drawNumber(graphics, numberStrip, 0, 2, 37, 7, 7, 0);
        }

        graphics.setColor(16645954);

        for (int i = 0; i < GameData.pieces; ++i) {
            graphics.fillArc(52 + (i << 3), 41, 5, 5, 0, 360);
        }

        if (!paused && messageMode == 0 && !savePromptOpen && this.stepCounter == 0) {
            Background.drawRegion(graphics, this.buttonImage, 135, 216, 23, 23, 0, 0);
            Background.drawRegion(graphics, this.buttonImage, 110, 216, 23, 23, 0, 0);
            Background.drawRegion(graphics, this.buttonImage, 160, 216, 23, 23, 0, 0);
            Background.drawRegion(graphics, this.buttonImage, 185, 216, 23, 23, 0, 0);
            Background.drawRegion(graphics, this.button, 113, 219, 17, 17, 34, 0);
            if (GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] == 0) {
                Background.drawRegion(graphics, this.button, 138, 219, 17, 17, 0, 0);
            } else if (GameData.itemData[GameData.equipSlots[1] * GameData.DATA_LEN + GameData.EFFECT] == 1) {
                Background.drawRegion(graphics, this.button, 138, 219, 17, 17, 17, 0);
            }

            if (GameData.itemData[150] > 0) {
                Background.drawRegion(graphics, this.button, 163, 219, 17, 17, 51, 0);
            } else if (GameData.itemData[159] > 0) {
                Background.drawRegion(graphics, this.button, 163, 219, 17, 17, 51, 0);
            }

            if (GameData.itemData[168] > 0) {
                Background.drawRegion(graphics, this.button, 188, 219, 17, 17, 68, 0);
            }

            Background.drawRegion(graphics, this.buttonImage, 152, 233, 7, 7, 32, 0);
            Background.drawRegion(graphics, this.buttonImage, 127, 233, 7, 7, 24, 16);
            Background.drawRegion(graphics, this.buttonImage, 177, 233, 7, 7, 24, 8);
            Background.drawRegion(graphics, this.buttonImage, 202, 233, 7, 7, 24, 0);
            if (GameData.selectedIndex >= 0) {
                Background.drawRegion(graphics, null, 144, 222, 12, 12,
                        (GameData.selectedIndex - (GameData.selectedIndex >= 37 ? 37 : 18)) * 12, 0);
            }

            if (GameData.lastSelectedIndex >= 0) {
                Background.drawRegion(graphics, null, 164, 222, 12, 12,
                        (GameData.lastSelectedIndex - (GameData.lastSelectedIndex >= 37 ? 37 : 18)) * 12, 0);
            }

            if (hasKeyBits(262144) && GameData.currentEnergy > 0) {
                if (GameData.itemData[150] > 0) {
                    GameData.gainEnergy(150);
                    --GameData.itemData[150];
                } else if (GameData.itemData[159] > 0) {
                    GameData.gainEnergy(GameData.getMaxHp() / 2);
                    --GameData.itemData[159];
                }
            } else if (hasKeyBits(524288) && GameData.currentEnergy > 0
                    && GameData.itemData[168] > 0) {
                GameData.gainProgress(50);
                --GameData.itemData[168];
            }

            Dialog.drawSoftKeys(graphics, "Menu", "M\u1eadt k\u00edp");
            if (!gameOverFlag && state == 7 && !deathPending) {
                if (hasKeyBits(65536) && GameData.currentEnergy > 0) {
                    Dialog.setActive(false);
                    if (shopChoiceOpen) {
                        return;
                    }

                    this.loadCommonImages();
                    menuPage = 0;
                    state = 17;
                } else if (hasKeyBits(32768) && !shopChoiceOpen) {
                    this.openPauseMenu();
                }
            }
        }

    }


    public static void setKeyHints(int hints, int extra) {
        // A negative value is written into all four slots as is and hides the hints.
        if (hints < 0) {
            keyHints[0] = hints;
            keyHints[1] = hints;
            keyHints[2] = hints;
            keyHints[3] = hints;
            keyHintsShown = false;
        } else {
            keyHintSprite = 0;
            keyHints[0] = hints % 10;
            keyHints[1] = hints / 10 % 10;
            keyHints[2] = hints / 100 % 10;
            keyHints[3] = hints / 1000;
            keyHintsShown = true;
        }
    }


    public static void addMessage(String text) {
        for (int slot = 0; slot < messageSlots.length; ++slot) {
            if (messageSlots[slot][0] == 0) {
                messageTexts[slot] = text;
                messageSlots[slot][0] = 1;
                messageSlots[slot][1] = 60;
                if (60 - messageSlots[lastMessageSlot][1] <= 20) {
                    messageSlots[slot][1] = 80 - (60 - messageSlots[lastMessageSlot][1]);
                }

                lastMessageSlot = slot;
                break;
            }
        }

    }


    public final void reset() {
        GameData.itemNames = null;
        GameData.itemDescriptions = null;
        GameData.itemData = null;
        GameData.textLines = null;
        GameData.taskDefaults = null;
        GameData.taskTable = null;
        GameData.taskTexts = null;
        this.unloadImages(true);
        loadSplashImage(1, "/splash1.png");
        loadSplashImage(4, "/splash4.png");
        loadSplashImage(2, "/splash2.png");
        loadSplashImage(6, "/splash6.png");
        loadSplashImage(9, "/splash9.png");
        loadSplashImage(18, "/splash18.png");
        loadSplashImage(19, "/splash19.png");
        loadSplashImage(20, "/splash20.png");
        stateTimer = 0;
        menuIndex = 1;
        this.gameStarted = false;
        chosenAction = -1;
        this.menuAnimTick = 0;
        this.titleSlide = 0;
        this.titleFlash = 0;
        this.menuInputWait = 0;
        if (soundOn) {
            musicPlayer.open("menu", true, 1);
        }

        state = 5;
    }


    private static void drawDialog(String[] texts, int selection, int page) {
        int maxLength = 560 / GameListener.charWidth - 8;
        if (texts == null) {
            return;
        }

        Background.fillScreen(graphics, 536648);
        Dialog.drawOutlinedText(graphics, "T\u1eb7ng game Free", -1, 0, 16777215, 0, 20);
        Dialog.drawOutlinedText(graphics, texts[0], 5, 40, 16777215, 0, 0);
        Background.fillRect(graphics, 5, 40 + GameListener.cellWidth + 5, 280, GameListener.cellWidth + 5, 16777215);
        Dialog.drawSoftKeys(graphics, "\u0110\u1ed3ng \u00fd", "B\u1ecf qua");
        if (hasKeyBits(32768)) {
            // phoneNumber must be non-null here, since its length is read before any check.
            if (phoneNumber.length() > 0) {
                Shop.startPurchase(5);
            }
        } else if (hasKeyBits(65536)) {
            Dialog.setActive(false);
            state = 5;
        }

        boolean key0Pressed;
        if (GameData.currentEnergy >= 0 && !paused && !blocked) {
            key0Pressed = (pressedKeys & 1) != 0;
        } else {
            key0Pressed = false;
        }

        // At most one digit is added per call, taken from the first key that matches. While shareSent
        // is set, digits 2, 4, 5, 6 and 8 are refused, but 0, 1, 3, 7 and 9 are still accepted.
        if (key0Pressed) {
            if (phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("0");
            }
        } else if (isSelectPressed(true)) {
            if (phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("1");
            }
        } else if ((pressedKeys & 4) != 0) {
            if (!shareSent && phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("2");
            }
        } else if (isBackPressed(true)) {
            if (phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("3");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (pressedKeys & 16) != 0) {
            if (!shareSent && phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("4");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (pressedKeys & 32) != 0) {
            if (!shareSent && phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("5");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (pressedKeys & 64) != 0) {
            if (!shareSent && phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("6");
            }
        } else if (isStartPressed(true)) {
            if (phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("7");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (pressedKeys & 256) != 0) {
            if (!shareSent && phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("8");
            }
        } else if (isMenuPressed(true)) {
            if (phoneNumber.length() < maxLength) {
                phoneNumber = String.valueOf(String.valueOf(phoneNumber)).concat("9");
            }
        }

        // Deleting a character also sets shareSent, and returns before phoneNumber is drawn this frame.
        if (hasKeyBits(4096)) {
        	 if (phoneNumber.length() != 0) {
                 shareSent = true;
                 phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                 return;
             }
             if (phoneNumber.length() < 0) {
                 shareSent = false;
             }
        }

        if (phoneNumber != null) {
            Dialog.drawOutlinedText(graphics, phoneNumber, 7, 40 + GameListener.cellWidth + 5, 0, 16777215, 20);
        }

    }


    private static void drawOptionList(String[] options, int selected, boolean flag, boolean canGoBack, int value) {
        Background.drawImage(graphics, images[2], 0, 0);
        FrameDrawer.drawFrame(graphics, images[9], 32, 12, 256, 30);
        Dialog.drawOutlinedText(graphics, options[0], -1, 16, 15597476, 6764371, 20);

        for (int i = 0; i < options.length - 1; ++i) {
            if (selected == i) {
                FrameDrawer.drawFrame(graphics, images[5], 54, 62 + i * 31, 212, 30);
                Dialog.drawOutlinedText(graphics, options[i + 1], -1, 62 + i * 31 + 4, 15597476, 4259840, 20);
            } else {
                FrameDrawer.drawFrame(graphics, images[6], 54, 62 + i * 31, 212, 30);
                Dialog.drawOutlinedText(graphics, options[i + 1], -1, 62 + i * 31 + 4, 12305244, 4259840, 20);
            }
        }

        Dialog.drawSoftKeys(graphics, "X\u00e1c nh\u1eadn", null);
        if (canGoBack) {
            Dialog.drawSoftKeys(graphics, null, "Quay l\u1ea1i");
        }

    }

    private void resetState(boolean newGame) {
        graphics.setColor(16711680);
        for (int row = 0; row < eventTable.length; row++) {
            for (int col = 0; col < eventTable[row].length; col++) {
                if (eventTable[row][col] != null) {
                    for (int slot = 0; slot < eventTable[row][col].length / 7; slot++) {
                        eventTable[row][col][slot * 7] = 0;
                    }
                }
            }
        }
        GameData.optionEnabled = true;
        eventActive = false;

        GameData.taskDefaults = ResourceLoader.loadInts("/TaskDate.bin");
        GameData.itemNames = ResourceLoader.loadTexts("/resName.bin");
        GameData.itemDescriptions = ResourceLoader.loadTexts("/resabout.bin");
        GameData.textLines = ResourceLoader.loadDialogs("/dalog.bin");
        GameData.taskTexts = ResourceLoader.loadTaskTexts("/TaskText.bin");
        GameData.taskTable = new int[GameData.taskDefaults.length];

        // taskTable is a working copy, so changes to it leave the loaded taskDefaults values as they
        // were.
        System.arraycopy(GameData.taskDefaults, 0, GameData.taskTable, 0, GameData.taskTable.length);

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
        levelFlags[0][0] = 0;

        if (newGame) {
            GameData.itemData = ResourceLoader.loadInts("/res1.bin");
            GameData.equipSlots[0] = 0;
            GameData.equipSlots[1] = 0;
            GameData.equipSlots[2] = 11;
            GameData.equipSlots[3] = 9;
            GameData.equipSlots[4] = 10;
            GameData.comboLengthA = 3;
            GameData.comboLengthB = 5;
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
            GameData.comboLengthA = 3;
            GameData.comboLengthB = 5;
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

        // Needs at least mapDrops[0].length + 1 rows, since row i + 1 is read for each entry of
        // row 0.
        for (int i = 0; i < mapDrops[0].length; i++) {
            for (int j = 0; j < mapDrops[i + 1].length / 5; j++) {
                mapDrops[i + 1][0 + j * 5] = 0;
            }
        }
        // Row 0 lists map ids; the row after a matching id holds its events in groups of five
        for (int i = 0; i < mapDrops[0].length; i++) {
            if (mapId == mapDrops[0][i]) {
                for (int j = 0; j < mapDrops[i + 1].length / 5; j++) {
                    addDroppedItem(mapDrops[i + 1][1 + j * 5], mapDrops[i + 1][2 + j * 5], mapDrops[i + 1][3 + j * 5], mapDrops[i + 1][4 + j * 5]);
                }
                break;
            }
        }
        GameData.progress = 0;
        GameData.currentEnergy = GameData.getMaxHp();
        GameData.currentMainTask = 0;
        GameData.cooldown = 0;
        GameData.selectedIndex = -1;
        GameData.lastSelectedIndex = -1;
        for (int j = 0; j < GameData.statPoints.length; j++) {
            GameData.statPoints[j] = 0;
        }
        hudVisible = true;
        GameData.loaded = false;
        levelLoaded = false;
        menuOpen = false;
        regionId = 0;
        waiting = false;
        introStep = 0;
        levelLoadStep = 0;
        messageMode = 0;
        keyHintsShown = false;
        animFrame = 0;
        gameMode = 0;
        stepCounter = 0;
    }


    private void runPauseMenuAction(int action) {
        switch (state) {
            case 9:
                switch (action & 0xffff) {
                    case 1:
                    case 36:
                        state = 7;
                        menuPage = 0;
                        unloadImages(false);
                        loadGateImages();

                        for (int i = 0; i < spritePool.length; i++) {
                            spritePool[i].reset();
                        }

                        // Maps 1, 2, 3 and 301 use the "menu" track and other maps use "gate";
                        // with soundOn off the music stops.
                        if (soundOn) {
                            if (mapId == 1 || mapId == 2 || mapId == 3 || mapId == 301) {
                                musicPlayer.open("menu", true, 1);
                            } else {
                                musicPlayer.open("gate", true, 1);
                            }
                        } else {
                            musicPlayer.close();
                        }
                        return;
                    case 2:
                        reset();
                        return;
                    case 3:
                        soundOn = !soundOn;
                        return;
                    case 4:
                        state = 11;
                        menuMode = 3;
                        return;
                    case 5:
                        state = 0;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }


    public static void startDialogue(int questId, int type) {
        if (questId != GameCanvas.questId || questType != type) {
            if (waiting) {
                return;
            }
            questType = type;
            lineIndex = 0;
            GameCanvas.questId = questId;
            waiting = true;

            Dialog.reset(false);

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

        if (!headShown) {
            String speaker = "";
            int index = 0;

            // Speaker prefix: the text up to and including the first ':'
            do {
                speaker = String.valueOf(speaker) + String.valueOf(dialogLines[lineIndex].charAt(index));
            } while (dialogLines[lineIndex].charAt(index++) != ':' && index < dialogLines[lineIndex].length());

            String headName = "";
            headShown = true;
            headOnLeft = false;

            if (speaker.equals("Kỷ Hiểu Lam:")) {
                headName = "head1.png";
                headOnLeft = true;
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
                headShown = false;
            }

            try {
                if (headShown) {
                    headImage = Image.createImage("/".concat(String.valueOf(headName)));
                }
            } catch (Exception ex) {
                // Ignore exceptions
            }
        }

        if (headShown) {
            if (headOnLeft) {
                Background.drawImage(graphics, headImage, 0, 181 - headImage.getHeight());
            } else {
                Background.drawImage(graphics, headImage, 320 - headImage.getWidth(), 181 - headImage.getHeight());
            }
        }

        Background.drawImage(graphics, dialogImage, 0, 180);
        Dialog.drawTextBox(graphics, dialogLines[lineIndex], color, 50, (60 - (GameListener.lineHeight << 1) >> 1) + 240 - 60, 220, GameListener.lineHeight << 1);

        if (hasKeyBits(Dialog.CONFIRM_KEYS) && Dialog.isLineDone()) {
            Dialog.reset(false);
            lineIndex++;
            headImage = null;
            headShown = false;
            System.gc();

            // Dialogue state is cleared before the rewards below, so the startDialogue call further
            // down can open the next dialogue instead of returning early.
            if (lineIndex >= dialogLines.length) {
                lineIndex = 0;
                waiting = false;
                dialogLines = null;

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
                                            return;
                                        }
                                    }
                                    GameData.setStatus(GameData.currentMainTask, 3);
                                    frameDelay = 0;
                                    introStep = 1;
                                    regionId = 0;
                                    break;
                            }
                            break;
                        case 1:
                            if (GameData.getRank(questId) == 2) {
                                GameData.setStatus(questId, 3);
                            } else {
                                GameData.setStatus(questId, 2);
                                if (GameData.getRank(questId) == 1) {
                                    GameData.checkTaskComplete();
                                }
                            }
                            break;
                        case 2:
                            GameData.setStatus(questId, 4);
                            GameData.submitTask(questId);
                            GameData.addItem(GameData.getRewardItemId(questId), GameData.getRewardItemCount(questId));

                            if (GameData.getRewardMoney(questId) > 0) {
                                GameData.addMoney(GameData.getRewardMoney(questId));
                                showMessage(String.valueOf(new StringBuffer("Lấy được").append(GameData.getRewardMoney(questId)).append("Ngân lượng")), (byte) 1);
                            }
                            if (GameData.getRewardExp(questId) > 0) {
                                GameData.gainExp(GameData.getRewardExp(questId));
                                showMessage(String.valueOf(new StringBuffer("Lấy được").append(GameData.getRewardExp(questId)).append("Giá trị kinh nghiệm")), (byte) 1);
                            }

                            // Main quests chain: the slot from getNextTask is opened and its
                            // type 1 dialogue starts at once.
                            if (GameData.isMainTask(questId)) {
                                GameData.currentMainTask = GameData.getNextTask(questId);
                                GameData.setStatus(GameData.currentMainTask, 1);
                                GameData.stripTaskFlag(GameData.currentMainTask);
                                startDialogue(GameData.currentMainTask, 1);
                                if (GameData.getExtraNextTask(questId) > 0) {
                                    GameData.setStatus(GameData.getExtraNextTask(questId), 1);
                                }
                            } else if (GameData.getNextTask(questId) > 0) {
                                GameData.setStatus(GameData.getNextTask(questId), 1);
                            }
                            break;
                    }
                }
            }
        }
    }


    private void drawMessageBox(int width, int lines) {
        if (width == -1) {
            width = 320;
        }
        int height = lines * GameListener.lineHeight + 12;

        Background.drawPanel(graphics, 320 - width >> 1, 240 - height >> 1, width, height, 16756737, 16354824);
        Background.drawPanel(graphics, 320 - (width - 2) >> 1, 240 - (height - 2) >> 1, width - 2, height - 2, 16354824, 9324073);
        Dialog.drawTextBox(graphics, dialogText, 16777215, 320 - (width - 2 - GameListener.linePadding) + 4 >> 1, 240 - (height - 8) + 4 >> 1, width - GameListener.linePadding, height - 8);

        if (hasKeyBits(114720)) {
            if (Dialog.isPageDone()) {
                if (!Dialog.nextPage()) {
                    Dialog.reset(false);
                    waiting = false;
                    skillMessageOpen = false;
                    setMode(0);
                }
            } else {
                Dialog.showPage();
            }
        }
    }


    private int showChoiceDialog(String text, String option1, String option2) {
        Background.drawPanel(graphics, 60, 89, 200, 62, 16756737, 16354824);
        Background.drawPanel(graphics, 63, 92, 194, 56, 16354824, 9324073);
        Background.drawPanel(graphics, -1, 94, 190, 24, 16354824, 9710356);
        Dialog.drawTextBox(graphics, text, 16777215, 320 - (198 - GameListener.linePadding) + 4 >> 1, 94 + (24 - GameListener.lineHeight >> 1), 200 - GameListener.linePadding, GameListener.lineHeight);

        if (choice == 0) {
            Background.drawPanel(graphics, 68, 119, 69, 25, 16354824, 9710356);
        } else if (choice == 1) {
            Background.drawPanel(graphics, 199, 119, 54, 25, 16354824, 9710356);
        }

        Dialog.drawOutlinedText(graphics, option1, 68 + (69 - GameListener.font.stringWidth("Xác nhận") >> 1), 119 + (25 - GameListener.lineHeight >> 1), 16777215, 0, 20);
        Dialog.drawOutlinedText(graphics, option2, 199 + (69 - GameListener.font.stringWidth("Xác nhận") >> 1), 119 + (25 - GameListener.lineHeight >> 1), 16777215, 0, 20);

        if (Dialog.isPageDone() && FrameDrawer.isFrameTick(10)) {
            Dialog.nextPage();
        }

        if (hasKeyBits(Dialog.CONFIRM_KEYS)) {
            Dialog.reset(false);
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

    /**
     * The player declined the full-story unlock offered after quest 17: the trial ends there and
     * the game goes back to the main menu.
     */
    public final void onUnlockDeclined() {
        reset();
    }
}
