package main;
import engine.GameListener;
import engine.MenuState;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameBase implements GameListener {
    /**
     * Static, so every GameCanvas shares one store created when the class loads.
     */
    private static DataStore dataStore = new DataStore();
    public MenuState menu = new MenuState();
    /**
     * Also static and created at class load, shared by all instances.
     */
    public static Camera resourceLoader = new Camera();
    public static Image[] animFrames;

    private Image backdrop;
    private Image[] backdropFrames;
    private Image background;
    private Image border;
    private Image coolIcon3;
    private Image cursor;
    private Image buttonImage;
    private Image button;
    private Image badge;
    private static Image headImage;
    private Image arrow;
    private Image pendingImage;
    private Image[] effectFrames = new Image[1];
    private Image overlay;
    private static Image coinImage;
    public static Image[] digitImages = new Image[2];

    private static Image[] hitNumImages = new Image[2];
    private static Image[] statusImages = new Image[2];

    public static Image heroImage;
    private static Image frameImage;
    private static Image pointImage;
    public static Image bannerImage;
    private static Image alertImage;
    private static Image ceoImage;
    private static Image cloudImage;
    private static Image cursorImage;
    /**
     * Fixed at 22 slots; any index outside 0..21 fails.
     */
    private static Image[] images = new Image[22];
    private static Image boxImage;
    private static Image introImage2;

    private static Image dialogImage;
    private static Image coinImage2;

    public static boolean blocked = false;
    private static int dataSubState;
    /**
     * Eight key codes in a fixed order.
     */
    private static int[] keyCodes = new int[]{39, 1, 2, 3, 4, 5, 35, 36};
    private static int frameTimer;
    private static int scoreStep = 0;
    private static int scoreTimer = 0;

    private static int[] activeOrder;
    private static int selectedIndex;
    private static int itemCount;
    private static byte menuMode;
    private static int counter;

    /**
     * Each call advances frameTimer by one and restarts the score countdown at step 0 with a timer
     * of 10, so repeated calls keep resetting it rather than stacking.
     */
    public static void advance(int step) {
        frameTimer++;
        scoreStep = 0;
        scoreTimer = 10;
    }

    private static boolean busy = false;
    private static boolean inputLocked = false;
    private int frameCounter;
    private static int menuIndex = 0;
    private Image[] images2;
    private static Image frameImage2;

    private String recordPrefix;
    static boolean deathPending = false;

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
    static byte dialogState = 0;
    static byte dialogIndex = 0;
    static boolean fullScreen = false;
    static int fillR = 0, fillG = 0, fillB = 0;

    static int cursor2;
    private static boolean[] flags = new boolean[]{
            false, false, false, false, false,
    };
    /**
     * Seven rows of sub-area names. The first name in a row has no number and later ones append 2,
     * 3, and so on. The last row's base name keeps a trailing space, so its entries read "Vạn
     * Trượng Nhai 2" and so on; any exact string match must include that space.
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
    private int[][] itemIds;
    /**
     * One row per regionNames row (seven in both). Adding a region means adding a row here too, or
     * indexing by region runs past the end.
     */
    private static byte[][] levelFlags = {{0}, {0}, {0}, {0}, {0}, {0}, {0}};
    private int[][] hitMap;
    private int[] dropTable;

    private int bobPhase;

    static byte difficulty = (byte) 0;
    static boolean dialogOpen = false;
    private static String[] slotLabels = new String[]{null, null, null, null, null, null, null, null, null, null};
    static byte menuState = (byte) 0;

    private int attackPower;
    private byte attackKind;
    static int attackMode = 0;


    private int subIndex;
    private String[] menuLabels;
    private int cursorIndex;
    /**
     * Three bonus names; bonusIndex starts at the first and must stay below three.
     */
    private static String[] bonusNames = {"Nhân đôi điểm phòng ngự", "Nhân đôi kinh nghiệm", "Nhân đôi điểm tấn công"};
    private static int bonusIndex = 0;
    private int bonusLevel;
    private int[] bonusValues;
    private int cursor3;
    private int scrollOffset;

    private String[] categoryNames;
    private boolean dialogOpen2;
    private String[] itemCategories;
    private int categoryIndex;
    private String[] messages;

    private static String dialogText;
    private static int saveSlot = 0;
    private boolean[] flags2;
    private int optionsState;

    /**
     * Six labels in a fixed order, with the first one in a different style from the other five.
     * Reordering them changes which label sits at each index.
     */
    private static String[] menuLabels2 = new String[]{"Menu hệ thống", "Trở về trò chơi",
            "Trở về Menu chính", "Âm thanh", "Trợ giúp", "Thoát game"};
    private static boolean levelLoaded;
    private boolean helpShown;

    private static boolean chainingMode = false;
    private int chainIndex;
    /**
     * Indexed by region, then by sub-area. An empty array means that sub-area has no entries.
     * Non-empty arrays hold whole groups of seven ints, so one row can carry two groups (fourteen
     * values). In every group as written, the fourth value lies between the second and third; for
     * example, 393 falls within 300..540. Keep that ordering when adding groups.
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
    static boolean bossAlive = false;
    private byte bossKind;
    private int[] bossPath;
    private int[][][] bossZones;
    static boolean stepStart = true;
    private int gameMode;
    private int stepCounter;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int offsetStep = 0;
    static boolean overlayVisible = false;
    /**
     * Stored as a byte, so the fade level only holds values up to 127 before wrapping.
     */
    private static byte fadeLevel = 50;
    private static byte fadeStep = 0;
    private static int waveIndex = 0;
    /**
     * Stays null until wave data is assigned, so readers must check before indexing.
     */
    private static int[] waveData = null;
    private static int waveLimit = 9;


    private int[][] enemyPaths;
    private static int[] enemyTimers;
    private static int eventSize = 5;
    private Image cursorImage2;
    public static boolean flashActive = false;

    private byte flashFrame;
    private Image hudImage;
    public static boolean transitionActive = false;
    private static boolean headLoading = false;
    static int frameDelay = 30;


    private int bannerTimer;
    private int animFrame;
    /**
     * Four cooldown counters; cooldownIndex must stay within 0..3.
     */
    private static int[] cooldowns = new int[]{0, 0, 0, 0};
    private static int cooldownIndex = 0;
    /**
     * Ten slots of two ints each, the same count as messageTexts and slotLabels, which also hold
     * ten entries.
     */
    private static int[][] messageSlots = new int[10][2];
    private static String[] messageTexts = new String[]{null, null, null, null, null, null, null, null, null, null};
    private static int lastMessageSlot;
    private static int equipTimer;
    private String[] commandLabels;

    private int giftX;
    private int giftY;
    private int giftW;
    private int giftH;
    /**
     * Two strings: a short prompt first, then a longer description.
     */
    private static String[] menuOptions = {"Nhập SĐT nhận:",
            "Chia sẻ game này với bạn bè, làm cho bạn bè nhiều hơn với bạn chia sẻ, nhập số điện thoại của bạn bè, bạn có thể gửi địa chỉ tải về."};

    public static String phoneNumber = "";
    public static boolean shareSent = false;

    static int questId;
    static int lineIndex;
    static int questType;
    static String[] dialogLines;
    private static boolean busy2 = false;
    private static boolean bannerLeft = false;
    private int choice;

    static {
        // stat labels, built but never used
        String[] statNames = {"sinh mênh", "Tấn công", "Phòng ngự",
                "Tấn công như vũ bão"};
    }
}
