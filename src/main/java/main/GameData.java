/*
 * Holds the game's shared static state and tables: display text, skill levels, a flat item table
 * of nine ints per item, a task table of eight ints per task, and the player's money, experience,
 * life, progress and equipment. Item counts and task fields pack several decimal digits into one
 * int, and small getters unpack them. addItem, consumeItem and submitTask change item counts and
 * then recheck the current main task, moving it between status 2 and status 3, the submittable
 * one. The stat getters each add a base value, bonuses from the four item slots scaled by
 * enhancement level, allocated points and a row bonus picked by equipSlots[0]. The menu builders
 * fill the shared menuLabels, menuDetails and menuIds arrays, which clearMenus sets back to null.
 */
package main;

import engine.Dialog;
import main.GameBase;

public final class GameData {
	static String[] aboutLabels = { " GAME ", "Ky Hieu Lam", "Phiên bản 1.0", "Bản quyền", "Studio Example",
			"Phân phối độc quyền ", "Example Media", "Website ", "www.publisher.example", "Hotline", "0000 000 000" };
	static String[] controlHelp = { "Thuyết minh thao tác:", "Phím trái: Xác nhận", "Phím phải: Trở về",
			"Nút chuyển hướng sang trái /phím số 4:", "Di chuyển sang trái.", "Mút chuyển hướng sang phải /phím số 6:",
			"Di chuyển sang bên phải.", "Nút chuyển hướng lên phía trên/phím 1,2,3:", "Nhảy.", "(trong khi nhảy, click số",
			"Số 5 có thể vừa nhảy vừa đánh", "Gặp dây thừng lại ấn phím", "2 có thể leo dây thừng.)",
			"Nhấn nút giữa và phím số 5: tấn công", "Nhấn phím liên tục là xuất chiêu liên tục",
			"Nút chuyển hướng xuống/phím 8:", "Di chuyển hướng khi leo dây.", "Vừa nhảy từ trên đài xuống vừa tấn công",
			"Phím 7 và 9: Phím tắt kỹ năng.", "Phím * và #: Phím tắt đạo cụ." };
	static boolean optionEnabled = true;

	static String[] storyIntro = {
			"Đường đường một đấng tài tử võ công cái thế như Kỷ Hiểu Lam, tại làm sao phải nhảy vực tự sát, Đoạt mệnh thư sinh tại sao nhất định phải giết cho bằng được Kỷ Hiểu Lam, tất cả những điều này phải quay lại 10 tháng trước để biết được......",
			"Càn Long sau khi gặp được Mạc Sầu thì hân hoan ra mặt, đồng thời thưởng lớn cho  Kỷ Hiểu Lam. Tuy Mạc Sầu đã có thân phận mới, nhưng Càn Long sợ một khi không cẩn thận sẽ làm tiết lộ thiên cơ nên để Mạc Sầu lại Kinh thành, mỗi ngày đều do Kỷ Hiểu Lam giúp họ đưa tin liên lạc, đợi thời cơ chín muồi sẽ đưa Mạc Sầu tiến cung. Nhưng không thể lường trước được điều này sẽ đem lại những phiền toán mới cho Kỷ Hiểu Lam......",
			"Từ đó Kỷ Hiểu Lam và Hiểu Nguyệt sống cuộc sống hạnh phúc bên nhau......" };

	/**
	 * Three names, in array order.
	 */
	static String[] screenNames = { "cg", "gate", "menu" };
	/**
	 * Strings come in groups of three, giving 13 groups in all, the same count as the rows of
	 * statBonusTable and the entries of unlockedFlags.
	 */
	static String[] titleDescriptions = { "Danh hiệu trống", "Gỡ danh hiệu xuống", "", "Thư sinh",
			"Sinh mệnh + 50", "Ưu đãi nhận được: 2 lần sử dụng kỹ năng thư sinh ý khí", "Tài tử", "Sinh mệnh + 80",
			"Ưu đãi nhận được: 5 lần sử dụng kỹ năng thư sinh ý khí", "Lợi sắt răng đồng", "Lực công kích +50",
			"Ưu đãi nhận được: 3 lần sử dụng kỹ năng từ trình kinh viết", "Tiến sĩ", "Tránh đòn + 10%",
			"Ưu đãi nhận được: trả lời đúng được 1 câu.", "Thám hoa", "Tấn công như vũ bão + 15%",
			"Ưu đãi nhận được: trả lời đúng được 10 câu", "Bảng nhãn", "Tấn công như vũ bão + 30%",
			"Ưu đãi nhận được: trả lời đúng được 15 câu", "Trạng nguyên", "Tấn công mãnh liệt+40%",
			"Điều kiện đạt được: Trả lời đúng 20 câu hỏi khi thi.", "Sát thủ", "Lực tấn công+30",
			"Điều kiện đạt được: giết chết 10 kẻ địch", "Võ sỹ ", "Lực tấn công+70",
			"Điều kiện đạt được: Giết chết 100 kẻ địch", "Tịch mạc ca", "Tấn công mãnh liệt+25%",
			"Điều kiện đạt được: đạt được sau tình tiết bỏ nhà.", "Tê lợi ca", "Sinh mạng+150",
			"Điều kiện đạt được: Sử dụng 30 lần Hỏa phượng liệu nguyên.", "Truyền thuyết ca", "Lực tấn công+120",
			"Điều kiện đạt được: Giết chết 500 kẻ địch" };

	static int rank;
	static int knifePullUses;
	static int absorbTicks;
	static int knifeThrowUses;
	static int floorIndex;

	/**
	 * Six stat values per row (life, anger, attack, defence, critical, evasion), 13 rows, read by
	 * getStatBonus at stat + row * 6. Row 0 is all zero, so equipSlots[0] = 0 adds nothing.
	 * Example: row 1 holds 50 at index 6, which is life.
	 */
	private static short[] statBonusTable = { 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 0, 80, 0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, 0,
			0, 0, 0, 0, 10, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 30, 0, 0, 0, 0, 0, 40, 0, 0, 0, 30, 0, 0, 0, 0, 0, 70, 0, 0, 0,
			0, 0, 0, 0, 25, 0, 150, 0, 0, 0, 0, 0, 0, 0, 120, 0, 0, 0 };

	/**
	 * Thirteen flags, one per row of statBonusTable; only the first starts true.
	 */
	static boolean[] unlockedFlags = { true, false, false, false, false, false, false, false, false, false, false,
			false, false };

	/** 技能名称 */
	private static String[] skillNames = { "Truy mệnh phiến", "Tỏa hồn phiến", "vô ảnh cước", "Phá quân sát",
			"Tuyệt mệnh sát", "Vô tình sát", "Chí khí thư sinh", "Hỏa phượng liệu nguyên", "Tự tăng kinh nhật" };
	/** 技能升级限级 */
	static int[] maxSkillLevels = { 2, 2, 2, 2, 2, 2, 2, 2, 2 };
	/** 技能等级 */
	static byte[] skillLevels = { 0, 0, 0, 0, 0, 0, 1, 1, 1 };
	static boolean loaded = false;
	/**
	 * Nine texts, indexed like skillNames, skillLevels and maxSkillLevels.
	 */
	static String[] skillDescriptions;
	static {
		skillDescriptions = new String[] {
				"Truy mệnh phiến: trong tấn công bình thường mỗi cấp Truy mệnh phiến thêm 1 lần chiêu thức tấn công, và tăng thêm 100% lực tấn công.",
				"Tỏa hồn phiến: trong tấn công bình thường mỗi cấp Tỏa hồn phiến thêm 1 lần chiêu thức tấn công, và tăng thêm 100% lực tấn công.",
				"Vô ảnh cước: trong tấn công bình thường mỗi cấp thêm 1 lần chiêu thức tấn công, và tăng thêm 100% lực tấn công.",
				"Phá quân sát: trong mỗi cấp phá quân sát tấn công phổ thông tăng thêm 1 lần tấn công chiêu thức, và tăng thêm 100% lực tấn công.",
				"Tuyệt mệnh sát: trong mỗi cấp tuyệt mệnh sát tấn công phổ thông tăng thêm 1 lần tấn công chiêu thức, và tăng thêm 100% lực tấn công.",
				"Vô tình sát: trong mỗi cấp vô tình sát tấn công phổ thông tăng thêm 1 lần tấn công chiêu thức, và tăng thêm 100% lực tấn công.",
				"Nghĩa khí thư sinh: dùng các loại biện pháp tàn nhẫn biểu hiện sự lương thiện của người có học.",
				"Hỏa phượng liệu nguyên: dùng hỏa phượng liệu nguyên đốt cháy kẻ địch.",
				"Tự tăng kinh nhật: quân tử động mồm không động tay, nho nhã giết hại kẻ địch." };
	}

	static int selectedIndex;
	static int lastSelectedIndex;
	static String[] itemNames;
	static String[] itemDescriptions;
	/** 道具数据表 */
	static int[] itemData;
	/** 选单数据 */
	static String[] menuLabels;
	static String[] menuDetails;
	static int[] menuIds;
	/**
	 * Item id n owns itemData[n * 9] through itemData[n * 9 + 8]. Field f of an item is at id *
	 * DATA_LEN + f.
	 */
	static final int DATA_LEN = 9;
	/** 数量 */
	static final int COUNT = 6;
	/**
	 * The EFFECT field of the item in equipSlots[1] chooses which skill group adds to attack in
	 * getAttack: 0 uses skills 0 to 2, 1 uses skills 3 to 5.
	 */
	static final int EFFECT = 7;
	/**
	 * The task slot that addItem, checkTaskComplete and checkRequirements test for item progress.
	 */
	static int currentMainTask;
	static int[] taskDefaults;
	/** 任务状态表 */
	static int[] taskTable;
	/**
	 * Each task slot owns eight ints at slot << 3. Field 0 packs a main-line flag in the hundreds,
	 * a rank in the tens and the status in the units, and the constants below name fields 1 to 7.
	 */
	static final int REQUIRED_ITEMS = 1;
	static final int LISTED_BY = 2;
	static final int CONDITIONS = 3;
	static final int NEXT_TASKS = 4;
	static final int REWARD_ITEM = 5;
	static final int REWARD_EXP = 6;
	static final int REWARD_MONEY = 7;

	/**
	 * Per task slot: [0][0] is the title, [1] the dialogue lines and [3] the option lines, as read
	 * by getTitle, getDialogueLines and getOptionLines.
	 */
	static String[][][] taskTexts;

	static String[][] textLines;
	static int money;
	static int cooldown;
	static int experience;
	/** 主角等级 */
	static int playerLevel;
	static int progress;
	static int pieces;
	/**
	 * Current life. gainEnergy caps it at getMaxHp, a level-up refills it, and loseEnergy clamps
	 * it at 0.
	 */
	static int currentEnergy;
	/** 属性加点 */
	static int[] statPoints;
	/**
	 * Gained by checkLevelUp on every level whose number leaves 1 after dividing by 3 (4, 7, 10,
	 * ...).
	 */
	static int bonusPoints;
	static byte comboLengthA;
	static byte comboLengthB;
	static int floor;
	static int buffTimer;
	static boolean paused;
	static int lastChoice;
	static int hits;
	/** Enemies defeated, for the kill titles. */
	static int defeats;
	/** The saved hero position, applied once when its level loads; (0, 0) is none. */
	static int savedHeroX, savedHeroY;
	private static long startTime;
	private static long lastTime;
	private static long markTime;
	private static int timeCount;
	private static int frameCount;
	private static int stepCount;
	static int maxHpBonus;
	/** 5个装备栏格 */
	static int[] equipSlots;
	static boolean dirty;
	static String[] labels;

	static {
		// Both selections start at -1, below any array index.
		selectedIndex = -1;
		lastSelectedIndex = -1;
		// Nine ints per item, laid out by DATA_LEN. Item 0 is 0, 0, 30, 0, 5, 0, 1, 0, 0, so its
		// field 2 reads 30, its field 4 reads 5 and its COUNT field reads 1. Fields other than 8
		// hold a growth value in the thousands and a base value below them. In the COUNT field
		// these are the enhancement level and the amount held.
		itemData = new int[] { 0, 0, 30, 0, 5, 0, 1, 0, 0, 0, 0, 100, 0, 10, 0, 0, 0, 200, 0, 0, 200, 0, 20, 0, 0, 0,
				800, 0, 0, 350, 0, 40, 0, 0, 0, 1500, 0, 0, 70, 0, 1000, 0, 0, 1, 0, 0, 0, 150, 0, 2000, 0, 0, 1, 200, 0,
				0, 300, 0, 2510, 0, 0, 1, 800, 0, 0, 500, 0, 3015, 0, 0, 1, 1500, 0, 0, 0, 10, 0, 0, 0, 2, 50, 50, 0, 0,
				25, 0, 0, 0, 2, 100, 80, 0, 0, 40, 0, 0, 0, 2, 400, 110, 0, 0, 60, 0, 0, 0, 2, 800, 0, 3080, 0, 0, 10, 0,
				0, 3, 50, 50, 2050, 0, 0, 10, 0, 0, 3, 100, 0, 1020, 0, 10, 1000, 0, 0, 3, 400, 150, 3150, 0, 0, 2000, 0,
				0, 3, 800 };
		currentMainTask = 0;
		taskTexts = new String[][][] { { { "\u65b0\u624b\u6307\u5bfc" },
				{ "\u609f\u7f18:\u5f1f\u5b50\u609f\u7f18\uff01\u89c1\u8fc7\u65b9\u4e08\uff01",
						"\u65b9\u4e08:\u6069,\u4e0d\u6127\u662f\u667a\u7a7a\u7684\u5f92\u5f1f,\u679c\u7136\u51fa\u5f69\u7684\u5f88\u90a3\uff01",
						"\u609f\u7f18:\u591a\u8c22\u65b9\u4e08\u5938\u5956\uff01\u65b9\u4e08\u5927\u5e08,\u5e08\u5085\u4ed6\u5df2\u7ecf\u8d70\u4e86\u4e00\u4e9b\u65f6\u65e5,\u4e0d\u77e5\u9053\u53ef\u6709\u6211\u5e08\u5085\u7684\u6d88\u606f\uff1f",
						"\u65b9\u4e08:\u600e\u4e48\u8bf4\u5462\uff01\u4f60\u5e08\u5085\u4ed6\u2026\u2026",
						"\u609f\u7f18:\u5e08\u5085\uff1f\u5e08\u5085\u4ed6\u8001\u4eba\u5bb6\u600e\u4e48\u4e86\uff1f",
						"\u65b9\u4e08:\u4e09\u4e2a\u6708\u524d\u6c5f\u6e56\u4e2d\u51fa\u73b0\u7684\u6f5c\u9f99\u8c37,\u4f60\u5e94\u8be5\u542c\u8bf4\u8fc7\u5427\uff1f",
						"\u609f\u7f18:\u542c\u8bf4\u8fc7,\u636e\u8bf4\u6f5c\u9f99\u8c37\u4e2d\u6709\u4ed9\u5b9d,\u8fd8\u6709\u516d\u53e5\u6b4c\u8c23\u5728\u6c5f\u6e56\u76f8\u4f20\u751a\u662f\u5e7f\u6cdb.\u5206\u522b\u662f:\u76d8\u9f99\u5c71\u4e2d\u6f5c\u9f99\u8c37,\u539f\u662f\u5929\u5730\u4e94\u884c\u7089,\u82e5\u662f\u8d70\u8fc7\u4e94\u884c\u9635,\u795e\u5175\u5229\u5668\u5f52\u541b\u5c5e,\u5982\u80fd\u95ef\u8fc7\u516b\u5366\u95e8,\u53ef\u5f97\u957f\u751f\u5165\u4ed9\u9014.\u7384\u5999\u662f\u7384\u5999\u4e86\u4e9b,\u53ef\u8fd9\u4ef6\u4e8b\u8ddf\u6211\u5e08\u5085\u6709\u4f55\u5173\u7cfb\u5462\uff1f",
						"\u65b9\u4e08:\u5176\u5b9e\u6211\u548c\u8fbe\u6469\u9662\u4e0e\u85cf\u7ecf\u9601\u7684\u7ba1\u4e8b,\u4ee5\u53ca\u5bfa\u4e2d\u957f\u8001\u5546\u91cf\u8fc7,\u90fd\u89c9\u5f97\u6b64\u65f6\u8e4a\u8df7,\u4e8e\u662f,\u6d3e\u4f60\u5e08\u5085\u524d\u53bb\u67e5\u660e\u771f\u76f8.\u53ef\u662f\u2026\u2026",
						"\u609f\u7f18:\u53ef\u662f\u4ec0\u4e48\uff1f",
						"\u65b9\u4e08:\u53ef\u662f\u5df2\u7ecf\u8fc7\u53bb\u5341\u5929\u4e86,\u4f60\u5e08\u5085\u4e00\u70b9\u6d88\u606f\u4e5f\u6ca1\u6709\uff01\u6211\u4eec\u6015\u2026\u2026",
						"\u609f\u7f18:\u4e0d\u4f1a\uff01\u5e08\u5085\u4e0d\u4f1a\u6709\u4e8b\u7684\uff01\u5e08\u5085\u6b66\u827a\u9ad8\u8d85,\u7edd\u5bf9\u4e0d\u4f1a\u6709\u4e8b\u7684\uff01",
						"\u65b9\u4e08:\u4f60\u5148\u4e0d\u8981\u6fc0\u52a8,\u6211\u4eec\u4e5f\u53ea\u662f\u731c\u6d4b,\u6211\u4eec\u601d\u524d\u60f3\u540e,\u89c9\u5f97\u5e94\u8be5\u627e\u4e2a\u4eba\u524d\u53bb\u6253\u63a2\u4e00\u4e0b,\u800c\u4f60\u5c31\u662f\u6700\u4f73\u4eba\u9009\uff01",
						"\u609f\u7f18:\u6211\u660e\u767d\u4e86,\u65b9\u4e08\u653e\u5fc3,\u6211\u4e00\u5b9a\u4f1a\u548c\u5e08\u5085\u4e00\u8d77\u56de\u6765\u7684\uff01",
						"\u65b9\u4e08:\u90a3\u597d\u5427,\u65e2\u7136\u5982\u6b64,\u4f60\u53bb\u95ee\u95ee\u82e6\u884c\u50e7\u6709\u4ec0\u4e48\u5efa\u8bae\u6ca1\u6709.",
						"\u609f\u7f18:\u5f1f\u5b50\u9075\u547d\uff01" },
				{ "\u5411\u82e6\u884c\u50e7\u6253\u542c\u6d88\u606f." },
				{ "\u82e6\u884c\u50e7:\u54a6\uff1f\u609f\u7f18\u554a\uff01", "\u609f\u7f18:\u6b63\u662f\u5f1f\u5b50.",
						"\u82e6\u884c\u50e7:\u5bf9\u4e86,\u4f60\u5e08\u7236\u53ef\u6709\u4ec0\u4e48\u6d88\u606f\uff1f",
						"\u609f\u7f18:\u54ce\uff01\u76ee\u524d\u8fd8\u6ca1\u6709\u5bb6\u5e08\u7684\u6d88\u606f,\u4e0d\u8fc7\u65b9\u4e08\u8bf4\u8ba9\u6211\u4e0b\u5c71,\u53bb\u6253\u63a2\u4e00\u4e0b\u5e08\u7236\u7684\u6d88\u606f.",
						"\u82e6\u884c\u50e7:\u4e5f\u597d,\u603b\u8fd9\u4e48\u7b49\u7740\u4e5f\u4e0d\u662f\u529e\u6cd5,\u4e0a\u6b21\u65b9\u4e08\u5e08\u5144\u4e5f\u5bf9\u6211\u8bf4\u8fc7,\u6211\u89c9\u5f97\u4e5f\u5e94\u8be5\u8ba9\u4f60\u53bb\u953b\u70bc\u4e00\u4e0b\u624d\u662f.",
						"\u609f\u7f18:\u957f\u8001,\u65b9\u4e08\u8fd9\u6b21\u8ba9\u6211\u6765\u95ee\u95ee,\u4e0b\u5c71\u524d\u60a8\u662f\u5426\u6709\u4ec0\u4e48\u4ea4\u4ee3\u7684\u4e8b\u60c5." } },
				{ { "\u5bfb\u627e\u884c\u8d70\u5546\u4eba" },
						{ "\u8fbe\u6469\u9662\u9996\u5ea7:\u636e\u5f1f\u5b50\u56de\u62a5,\u6e05\u6e90\u9547\u4e1c\u90ca\u6765\u4e86\u4e00\u540d\u884c\u8d70\u5546\u4eba,\u4ed6\u597d\u4f3c\u5bf9\u6f5c\u9f99\u8c37\u7684\u4e8b\u5f88\u662f\u4e86\u89e3.\u4f60\u53ef\u4ee5\u53bb\u627e\u4ed6\u6253\u63a2\u4e00\u4e9b\u6f5c\u9f99\u8c37\u7684\u79d8\u95fb,\u770b\u770b\u6709\u6ca1\u6709\u4f60\u5e08\u5085\u7684\u6d88\u606f,\u987a\u4fbf\u7ed9\u6211\u5e26\u4e00\u4efd\u53e4\u6a80\u9999\u56de\u6765\uff01",
								"\u609f\u7f18:\u591a\u8c22\u957f\u8001\u63d0\u793a,\u6211\u4f1a\u5c3d\u5feb\u53bb\u4e00\u8d9f\u6e05\u6e90\u9547\u7684\uff01",
								"\u8fbe\u6469\u9662\u9996\u5ea7:\u597d\u7684,\u8bb0\u5f97\u4e00\u8def\u591a\u52a0\u5c0f\u5fc3\uff01",
								"\u609f\u7f18:\u5f1f\u5b50\u9075\u547d\uff01" },
						{ "\u5230\u6e05\u6e90\u9547\u4e1c\u90ca,\u627e\u5230\u884c\u8d70\u5546\u4eba,\u4e86\u89e3\u6f5c\u9f99\u8c37\u79d8\u95fb,\u5e76\u5e26\u56de\u4e00\u4efd\u53e4\u6a80\u9999." },
						{ "\u609f\u7f18:\u60a8\u597d,\u8bf7\u95ee\u662f\u4e0d\u662f\u8d70\u5357\u95ef\u5317\u7684\u884c\u8d70\u5546\u4eba\uff1f",
								"\u884c\u8d70\u5546\u4eba:\u6ca1\u9519,\u6211\u5c31\u662f\u4f60\u8981\u627e\u7684\u884c\u8d70\u5546\u4eba,\u5c0f\u548c\u5c1a\u662f\u4e0d\u662f\u4f60\u4eec\u5c11\u6797\u5bfa\u7684\u8fbe\u6469\u9662\u9996\u5ea7\u4eba\u8ba9\u4f60\u6765\u627e\u6211\u7684\u5440\uff1f",
								"\u609f\u7f18:\u6b63\u662f\uff01\u4e0d\u77e5\u60a8\u662f\u5982\u4f55\u77e5\u6653\u7684\uff1f",
								"\u884c\u8d70\u5546\u4eba:\u54c8\u54c8\uff01\u6211\u5f53\u7136\u77e5\u9053,\u4ed6\u662f\u4e0d\u662f\u8ba9\u4f60\u5e26\u4e9b\u53e4\u6a80\u9999\u56de\u53bb\u7ed9\u4ed6\uff01",
								"\u609f\u7f18:\u6ca1\u9519,\u60a8\u8fde\u8fd9\u90fd\u77e5\u9053\uff1f",
								"\u884c\u8d70\u5546\u4eba:\u5f53\u7136\uff01\u6211\u90fd\u7ed9\u4ed6\u5e26\u4e86\u51e0\u5341\u5e74\u4e86,\u6bcf\u6b21\u90fd\u662f\u4e00\u4e9b\u50cf\u4f60\u4e00\u6837\u7684\u5c0f\u548c\u5c1a\u7ed9\u4ed6\u5e26.",
								"\u609f\u7f18:\u54e6,\u602a\u4e0d\u5f97\uff01",
								"\u884c\u8d70\u5546\u4eba:\u7ed9\uff01\u6211\u65e9\u5c31\u51c6\u5907\u597d\u4e86\uff01\u6211\u8fd8\u8bf4\u8fd9\u51e0\u5929\u600e\u4e48\u6ca1\u6709\u5c0f\u548c\u5c1a\u5462,\u8c01\u77e5\u9053\u8bf4\u66f9\u64cd\u66f9\u64cd\u5230\uff01",
								"\u609f\u7f18:\u5982\u6b64\u7684\u8bdd,\u90a3\u8d2b\u50e7\u5c31\u6536\u4e0b\u4e86.",
								"\u884c\u8d70\u5546\u4eba:\u6069,\u8d76\u5feb\u56de\u53bb\u5427,\u4e00\u4f1a\u4ed6\u7b49\u6025\u4e86\u5c11\u4e0d\u4e86\u53c8\u8981\u8bf4\u6559\u4f60\u4e00\u756a\u4e86." } } };
		// Allocated points for life, anger, attack and defence. The stat getters weigh them at 20,
		// 10, 2 and 2 per point.
		statPoints = new int[] { 0, 0, 0, 0 };
		comboLengthA = 3;
		comboLengthB = 5;
		paused = false;
		lastChoice = 0;
		hits = 0;
		startTime = 0L;
		lastTime = 0L;
		markTime = 0L;
		timeCount = 0;
		frameCount = 0;
		stepCount = 0;
		maxHpBonus = 0;
		// Slot 0 holds a row of statBonusTable, starting at row 0. Slots 1 to 4 hold item ids, and
		// -1 marks an empty slot; getItemField and getEquipBonus return 0 for -1.
		equipSlots = new int[] { 0, -1, -1, -1, -1 };
		dirty = false;
		labels = new String[] { "", "", "", "", "", "" };
	}

	private static int getStatBonus(int index, int stat, boolean flag) {
		// Keeps only the low two digits of the table value. A negative row gives 0. Example: row
		// 4, stat 5 reads index 29, which is 10.
		return index < 0 ? 0 : statBonusTable[stat + index * 6] % 100;
	}

	/** 技能升级效果说明 */
	static String getSkillEffectText(int skill, boolean flag) {
		// level is the level the next upgrade would reach. Only skills 0 to 3 produce text, and
		// every other skill returns the empty string.
		String text = "";
		int level = skillLevels[skill] + 1;
		switch (skill) {
		case 0:
			// Example at skill level 0: level 1 gives 110% and a cost of 10 + 30 + 10 = 50. Skills
			// 1 and 2 differ only in the constant, 20 or 10.
			text = new StringBuffer("Tăng sát thương").append(100 + level * 10).append("%, tiêu hao chỉ số pháp lực")
					.append(level * 10 + 30 + level * level * 10).toString();
			break;
		case 1:
			text = new StringBuffer("Tăng sát thương").append(100 + level * 10).append("%, tiêu hao chỉ số pháp lực")
					.append(level * 10 + 20 + level * level * 10).toString();
			break;
		case 2:
			text = new StringBuffer("Tăng sát thương").append(100 + level * 10).append("%, tiêu hao chỉ số pháp lực")
					.append(level * 10 + 10 + level * level * 10).toString();
			break;
		case 3:
			// Example at skill level 1: level 2 gives 140%, a cost of 32 * (40 - 20) = 640 and a
			// duration of 30. At level 4 the factor 40 - level * 10 reaches zero, so the cost is
			// 0.
			text = new StringBuffer("Tăng sát thương").append(100 + level * 20).append("%, tiêu hao chỉ số pháp lực")
					.append(level * level * level * level * level * (40 - level * 10)).append("Thời gian duy trì")
					.append(level * 10 + 10).append("giây").toString();
			break;
		default:
			break;
		}
		return text;
	}

	static int getSkillUpgradeCost(int skill) {
		// 150 for the first level, 300 for the second, and so on.
		return (skillLevels[skill] + 1) * 150;
	}

	static int getSkillRequiredLevel(int skill) {
		// Required player level: 1 for the first skill level, 4 for the second, 7 for the third.
		return (skillLevels[skill] + 1) * 3 - 2;
	}

	static void upgradeSkill(int skill) {
		// No cap check is made here; callers pick skills from buildLearnableSkillMenu, which lists
		// only skills below maxSkillLevels. The message shows the new level.
		skillLevels[skill]++;
		GameCanvas.showMessage("học được " + skillLevels[skill] + "cấp " + skillNames[skill] + " kỹ năng", (byte) 1);
	}

	/** 可学习的技能选单 */
	static void buildLearnableSkillMenu() {
		// The first pass counts the entries so the arrays can be sized exactly, and the second
		// pass fills them in the same order.
		clearMenus();
		int count = 0;
		for (int i = 0; i < skillLevels.length; i++) {
			// Example: skill 6 starts at level 1 with a cap of 2, so it is listed with detail
			// "2cấp". Once it reaches 2, the next level 3 exceeds the cap and it drops out.
			if (skillLevels[i] + 1 <= maxSkillLevels[i]) {
				count++;
			}
		}
		// With nothing to learn, one "không" row with id -1 is built. menuDetails stays null from
		// clearMenus.
		if (count == 0) {
			menuLabels = new String[count + 1];
			menuIds = new int[count + 1];
			menuLabels[0] = "không";
			menuIds[0] = -1;
			return;
		}
		menuLabels = new String[count];
		menuDetails = new String[count];
		menuIds = new int[count];
		int j = 0;
		for (int k = 0; k < skillLevels.length; k++) {
			if (skillLevels[k] + 1 <= maxSkillLevels[k]) {
				menuLabels[j] = skillNames[k];
				menuDetails[j] = String.valueOf(skillLevels[k] + 1).concat("cấp");
				menuIds[j] = k;
				j++;
			}
		}
	}

	/** 已学会的技能选单 */
	static void buildLearnedSkillMenu() {
		// This builder does not call clearMenus first, so in the empty case menuDetails keeps
		// whatever array it held before.
		int count = 0;
		for (int i = 0; i < skillLevels.length; i++) {
			if (skillLevels[i] > 0) {
				count++;
			}
		}
		if (count == 0) {
			menuLabels = new String[count + 1];
			menuIds = new int[count + 1];
			menuLabels[0] = "không";
			menuIds[0] = -1;
			return;
		}
		menuLabels = new String[count];
		menuDetails = new String[count];
		menuIds = new int[count];
		int j = 0;
		for (int k = 0; k < skillLevels.length; k++) {
			if (skillLevels[k] > 0) {
				menuLabels[j] = skillNames[k];
				menuDetails[j] = String.valueOf(skillLevels[k]).concat("cấp");
				menuIds[j] = k;
				j++;
			}
		}
	}

	/** 字段 8 取原值，其余按千位拆分：high 取千位以上，否则取余数 */
	private static int getItemField(int itemId, int field, boolean high) {
		// A negative id, such as an empty slot or a task without items, reads as 0 for every
		// field. Example: a stored 3015 gives 3 with high set and 15 without.
		if (itemId < 0) {
			return 0;
		}
		if (field == 8) {
			return itemData[itemId * DATA_LEN + field];
		}
		if (high) {
			return itemData[itemId * DATA_LEN + field] / 1000;
		}
		return itemData[itemId * DATA_LEN + field] % 1000;
	}

	static void addItem(int itemId, int amount) {
		if (itemId < 0) {
			return;
		}
		// amount goes into the whole packed field, so the held amount stays apart from the
		// enhancement level only while it remains between 0 and 999.
		itemData[itemId * DATA_LEN + COUNT] += amount;
		// A gain reports progress toward the current main task and may make it submittable. A zero
		// or negative amount instead goes to checkRequirements, which may take a submittable task
		// back to status 2.
		if (amount > 0) {
			GameCanvas.showMessage("Lấy được " + itemNames[itemId], (byte) 1);
			if (getStatus(currentMainTask) == 2) {
				if (getPrimaryItem(currentMainTask) == itemId) {
					// A positive required count shows "have/need". Otherwise only the amount held
					// is shown.
					if (getPrimaryCount(currentMainTask) > 0) {
						GameCanvas.addMessage(itemNames[itemId] + ":"
								+ getItemField(getPrimaryItem(currentMainTask), COUNT, false) + "/"
								+ getPrimaryCount(currentMainTask));
					} else {
						GameCanvas.addMessage(
								itemNames[itemId] + ":" + getItemField(getPrimaryItem(currentMainTask), COUNT, false));
					}
				}
				if (getSecondaryItem(currentMainTask) == itemId) {
					if (getSecondaryCount(currentMainTask) > 0) {
						GameCanvas.addMessage(itemNames[itemId] + ":"
								+ getItemField(getSecondaryItem(currentMainTask), COUNT, false) + "/"
								+ getSecondaryCount(currentMainTask));
					} else {
						GameCanvas.addMessage(
								itemNames[itemId] + ":" + getItemField(getSecondaryItem(currentMainTask), COUNT, false));
					}
				}
			}
			checkTaskComplete();
			return;
		}
		checkRequirements(currentMainTask);
	}

	private static boolean consumeItem(int itemId, int amount) {
		if (itemId < 0) {
			return false;
		}
		// Compares only the amount held, but subtracts from the whole field, so the enhancement
		// level in the thousands is kept. A task without items passes id -1 and returns false at
		// once.
		if (itemData[itemId * DATA_LEN + COUNT] % 1000 >= amount) {
			itemData[itemId * DATA_LEN + COUNT] -= amount;
			// 用完后从装备栏中卸下
			if (!(itemId >= 0 && getItemField(itemId, COUNT, false) > 0)) {
				// Slot 0 is skipped because it holds a statBonusTable row, not an item id. Every
				// slot holding a used-up item is emptied.
				for (int i = 1; i < equipSlots.length; i++) {
					if (equipSlots[i] == itemId) {
						equipSlots[i] = -1;
					}
				}
			}
			return true;
		}
		return false;
	}

	static void clearMenus() {
		menuLabels = null;
		menuDetails = null;
		menuIds = null;
		// Frees the dialog and asks the runtime for garbage collection, which is only a request.
		Dialog.release();
		System.gc();
	}

	static boolean isMainTask(int slot) {
		// Example: a field 0 value of 112 is main-line, rank 1, status 2.
		return (taskTable[slot << 3] / 100) % 10 == 1;
	}

	static int getRank(int slot) {
		return (taskTable[slot << 3] / 10) % 10;
	}

	static int getStatus(int slot) {
		return taskTable[slot << 3] % 10;
	}

	static void setStatus(int slot, int status) {
		// Clears the units digit and adds the new status. Statuses must stay within 0 to 9 so the
		// rank and flag digits are left alone. Example: 112 with status 3 becomes 113.
		taskTable[slot << 3] -= taskTable[slot << 3] % 10;
		taskTable[slot << 3] += status;
	}

	/**
	 * REQUIRED_ITEMS packs both required items. Tens of millions hold the secondary item id,
	 * hundred-thousands its count and hundreds the primary item id. Example: 210503700 gives
	 * secondary item 21 ×5 and primary item 37. A negative value means no linked items, and every
	 * getter returns -1.
	 */
	private static int getPrimaryItem(int slot) {
		if (taskTable[(slot << 3) + REQUIRED_ITEMS] < 0) {
			return -1;
		}
		return (taskTable[(slot << 3) + REQUIRED_ITEMS] / 100) % 1000;
	}

	private static int getPrimaryCount(int slot) {
		if (taskTable[(slot << 3) + REQUIRED_ITEMS] < 0) {
			return -1;
		}
		// The primary count is read from taskDefaults at the same index, not from taskTable.
		return taskDefaults[(slot << 3) + REQUIRED_ITEMS] % 100;
	}

	private static int getSecondaryItem(int slot) {
		if (taskTable[(slot << 3) + REQUIRED_ITEMS] < 0) {
			return -1;
		}
		// An int tops out just above 2.1 billion, so this digit group can hold secondary ids only
		// up to 214.
		return (taskTable[(slot << 3) + REQUIRED_ITEMS] / 10000000) % 1000;
	}

	private static int getSecondaryCount(int slot) {
		if (taskTable[(slot << 3) + REQUIRED_ITEMS] < 0) {
			return -1;
		}
		return (taskTable[(slot << 3) + REQUIRED_ITEMS] / 100000) % 100;
	}

	private static int getListingNpc(int slot) {
		// The low three digits of LISTED_BY are the NPC that buildTaskMenu filters on.
		return taskTable[(slot << 3) + LISTED_BY] % 1000;
	}

	/**
	 * Keeps only the part above the thousands. Example: 5003 becomes 5, which also changes the
	 * NPC getListingNpc reports.
	 */
	static void stripTaskFlag(int slot) {
		if (taskTable[(slot << 3) + LISTED_BY] >= 1000) {
			taskTable[(slot << 3) + LISTED_BY] /= 1000;
		}
	}

	/** 收集齐任务道具后把任务标记为可提交 */
	static void checkTaskComplete() {
		// getItemField(-1) is 0, so a task without linked items passes the item checks: 0 >= -1.
		if (getStatus(currentMainTask) == 2 && (getRank(currentMainTask) == 1 || getRank(currentMainTask) == 3)
				&& getItemField(getPrimaryItem(currentMainTask), COUNT, false) >= getPrimaryCount(currentMainTask)
				&& getItemField(getSecondaryItem(currentMainTask), COUNT, false) >= getSecondaryCount(currentMainTask)) {
			// Both the low two digits and the ten-thousands pair of CONDITIONS must be zero or less
			// before the task becomes submittable (status 3).
			if (taskTable[(currentMainTask << 3) + CONDITIONS] % 100 <= 0) {
				// On this branch the task becomes status 3. The notice state and timer are reset
				// and GameBase.taskState is set to 1.
				if (taskTable[(currentMainTask << 3) + CONDITIONS] / 10000 % 100 <= 0) {
					setStatus(currentMainTask, 3);
					GameCanvas.taskNoticeState = 0;
					GameBase.taskState = 1;
					GameCanvas.taskNoticeTimer = 0;
				}
			}
		}
	}

	/**
	 * NEXT_TASKS packs a second next task * 100 + the next task, e.g. 1215 gives task 15 and task 12.
	 */
	static int getNextTask(int slot) {
		// Values are two digits each, so task slots above 99 cannot be linked here.
		return taskTable[(slot << 3) + NEXT_TASKS] % 100;
	}

	static int getExtraNextTask(int slot) {
		return taskTable[(slot << 3) + NEXT_TASKS] / 100;
	}

	/**
	 * REWARD_ITEM packs item id * 100 + count. A negative value reports -1 for both.
	 */
	static int getRewardItemId(int slot) {
		if (taskTable[(slot << 3) + REWARD_ITEM] < 0) {
			return -1;
		}
		// Example: 3702 gives item 37 and count 2.
		return taskTable[(slot << 3) + REWARD_ITEM] / 100;
	}

	static int getRewardItemCount(int slot) {
		if (taskTable[(slot << 3) + REWARD_ITEM] < 0) {
			return -1;
		}
		return taskTable[(slot << 3) + REWARD_ITEM] % 100;
	}

	static int getRewardExp(int slot) {
		return taskTable[(slot << 3) + REWARD_EXP];
	}

	static int getRewardMoney(int slot) {
		return taskTable[(slot << 3) + REWARD_MONEY];
	}

	/** 提交任务时扣除所需道具 */
	static void submitTask(int slot) {
		// Only rank-1 tasks take items on submission. Items are taken first, so the recheck sees
		// the reduced counts.
		if (getRank(slot) == 1) {
			consumeItem(getPrimaryItem(slot), getPrimaryCount(slot));
			consumeItem(getSecondaryItem(slot), getSecondaryCount(slot));
			checkRequirements(slot);
		}
	}

	private static void checkRequirements(int slot) {
		// slot is used only for the main-line test; every other check reads currentMainTask.
		if (isMainTask(slot) && getStatus(currentMainTask) == 3 && getRank(currentMainTask) == 1) {
			// A main task that is already submittable returns to status 2 as soon as either
			// required count falls short.
			if (getItemField(getPrimaryItem(currentMainTask), COUNT, false) < getPrimaryCount(currentMainTask)
					|| getItemField(getSecondaryItem(currentMainTask), COUNT,
							false) < getSecondaryCount(currentMainTask)) {
				setStatus(currentMainTask, 2);
				// Walks the sprites from last to first. Each non-null sprite of type 3 with
				// flags[3] set and an action of 5 or 9 to 21 is set to action 0.
				for (int i = GameBase.spriteCount - 1; i >= 0; i--) {
					Sprite sprite;
					if ((sprite = GameBase.sprites[i]) != null && sprite.flags[3]
							&& ((sprite.action >= 9 && sprite.action <= 21) || sprite.action == 5) && sprite.type == 3) {
						sprite.setAction(0, 1);
					}
				}
			}
		}
	}

	static void buildQuestMenu() {
		int count = 0;
		// taskTable.length / 8 is the number of task slots, since each slot owns eight ints.
		for (int i = 0; i < taskTable.length / 8; i++) {
			if (getStatus(i) == 2 || getStatus(i) == 3) {
				count++;
			}
		}
		// No task at status 2 or 3 gives a single "Vô" row with id -1. menuDetails is left as it
		// was.
		if (count == 0) {
			menuLabels = new String[1];
			menuIds = new int[1];
			menuLabels[0] = "Vô";
			menuIds[0] = -1;
			return;
		}
		menuLabels = new String[count];
		menuIds = new int[count];
		int j = 0;
		for (int k = 0; k < taskTable.length / 8; k++) {
			if (getStatus(k) == 2 || getStatus(k) == 3) {
				// Each row is the title plus a main-line or side-line suffix, decided by
				// isMainTask.
				menuLabels[j] = String.valueOf(getTitle(k))
						.concat(isMainTask(k) ? "(tuyến chính)" : "(tuyến phụ)");
				menuIds[j] = k;
				j++;
			}
		}
	}

	static void buildTaskMenu(int npc) {
		int count = 0;
		for (int i = 0; i < taskTable.length / 8; i++) {
			// A task is listed for the npc only while its status is 1, 2 or 3 and its LISTED_BY
			// low three digits equal npc.
			if (getStatus(i) >= 1 && getStatus(i) <= 3 && getListingNpc(i) == npc) {
				count++;
			}
		}
		// Row 0 is always a header with id -1, so the arrays have count + 1 entries and the tasks
		// start at index 1.
		menuLabels = new String[count + 1];
		menuIds = new int[count + 1];
		menuLabels[0] = "Danh sách nhiệm vụ";
		menuIds[0] = -1;
		int j = 1;
		for (int k = 0; k < taskTable.length / 8; k++) {
			if (getStatus(k) >= 1 && getStatus(k) <= 3 && getListingNpc(k) == npc) {
				menuLabels[j] = getTitle(k);
				menuIds[j] = k;
				j++;
			}
		}
	}

	private static String getTitle(int slot) {
		return taskTexts[slot][0][0];
	}

	static String[] getDialogueLines(int slot) {
		return taskTexts[slot][1];
	}

	static String[] getOptionLines(int slot) {
		return taskTexts[slot][3];
	}

	static String[] getTexts(int id) {
		return textLines[id];
	}

	static void addMoney(int amount) {
		// No bounds check: a negative amount lowers money and is still reported with a "+" prefix.
		money += amount;
		GameCanvas.addMessage("Ngân lượng:+".concat(String.valueOf(amount)));
	}

	static boolean hasMoney(int amount) {
		return money >= amount;
	}

	/**
	 * Stat indices: 0 life, 1 anger, 2 attack, 3 defence, 4 critical, 5 evasion; 6 to 8 are fixed
	 * values. Any other index gives 0. Example at level 5: life is 180 + maxHpBonus and attack is
	 * 225.
	 */
	static int getBaseStat(int stat) {
		switch (stat) {
		case 0:
			return 80 + playerLevel * 20 + maxHpBonus;
		case 1:
			return 200;
		case 2:
			return 200 + 5 * playerLevel;
		case 3:
			return playerLevel;
		case 4:
			return 5;
		case 5:
			return 2;
		case 6:
			return 70;
		case 7:
			return 5;
		case 8:
			return 10;
		default:
			return 0;
		}
	}

	/** 强化等级每升一级叠加一次成长值 */
	private static int getEquipBonus(int level, int itemId, int stat) {
		// A zero base part gives 0 even when a growth part is present.
		if (getItemField(itemId, stat, false) == 0) {
			return 0;
		}
		// The level comes from the item's COUNT thousands. Example: a field of 2050 at level 3
		// gives 2 * 2 + 50 = 54. At level 0 it gives 50 - 2 = 48.
		return (level - 1) * getItemField(itemId, stat, true) + getItemField(itemId, stat, false);
	}

	/** Maximum life (stat 0), the cap of currentEnergy. */
	static int getMaxHp() {
		// The life sum gives each allocated life point 20 and adds the equipSlots[0] row bonus for
		// stat 0.
		return getBaseStat(0) + getEquipBonus(getItemField(equipSlots[1], COUNT, true), equipSlots[1], 0)
				+ getEquipBonus(getItemField(equipSlots[2], COUNT, true), equipSlots[2], 0)
				+ getEquipBonus(getItemField(equipSlots[3], COUNT, true), equipSlots[3], 0)
				+ getEquipBonus(getItemField(equipSlots[4], COUNT, true), equipSlots[4], 0) + statPoints[0] * 20
				+ getStatBonus(equipSlots[0], 0, true);
	}

	/** Maximum anger (stat 1): progress past it gives an anger piece. */
	static int getMaxMp() {
		// Each allocated anger point adds 10.
		return getBaseStat(1) + getEquipBonus(getItemField(equipSlots[1], COUNT, true), equipSlots[1], 1)
				+ getEquipBonus(getItemField(equipSlots[2], COUNT, true), equipSlots[2], 1)
				+ getEquipBonus(getItemField(equipSlots[3], COUNT, true), equipSlots[3], 1)
				+ getEquipBonus(getItemField(equipSlots[4], COUNT, true), equipSlots[4], 1) + statPoints[1] * 10
				+ getStatBonus(equipSlots[0], 1, true);
	}

	/** Attack (stat 2). */
	static int getAttack() {
		// Equipment bonuses plus 2 per allocated attack point.
		int attack = getBaseStat(2) + getEquipBonus(getItemField(equipSlots[1], COUNT, true), equipSlots[1], 2)
				+ getEquipBonus(getItemField(equipSlots[2], COUNT, true), equipSlots[2], 2)
				+ getEquipBonus(getItemField(equipSlots[3], COUNT, true), equipSlots[3], 2)
				+ getEquipBonus(getItemField(equipSlots[4], COUNT, true), equipSlots[4], 2)
				+ (statPoints[2] << 1);
		long now = System.currentTimeMillis();
		int timeState = now < 15000 ? -1 : now == 15000 ? 0 : 1;
		// Each learned level in the chosen skill group adds one full base attack. Example at level
		// 5 with the slot 1 item's EFFECT at 0 and skills 0 to 2 at 1, 0 and 0: base 225 plus 225.
		// This line reads itemData for equipSlots[1] directly, with no check for a negative id.
		attack = attack + getStatBonus(equipSlots[0], 2, true)
				+ ((itemData[equipSlots[1] * DATA_LEN + EFFECT] == 0)
						? getBaseStat(2) * (skillLevels[0] + skillLevels[1] + skillLevels[2])
						: 0)
				+ ((itemData[equipSlots[1] * DATA_LEN + EFFECT] == 1)
						? getBaseStat(2) * (skillLevels[3] + skillLevels[4] + skillLevels[5])
						: 0);
		// Doubling comes last, so it also doubles the skill and row bonuses.
		attack = Shop.grantedItem4 ? attack << 1 : attack;
		return attack;
	}

	/** The damage of one hit: the attack, doubled on a critical roll. */
	static int getDamage() {
		// When the roll is at or below getCritRate the attack is doubled; otherwise it counts
		// once. A rate of 100 makes every roll at or below 100 double.
		return getAttack() * ((GameBase.nextInt(100) <= getCritRate()) ? 2 : 1);
	}

	/** Defence (stat 3). */
	static int getDefence() {
		// Row bonus plus 2 per allocated defence point, then doubled when Shop.grantedItem1 is
		// set.
		int defence = getBaseStat(3) + getEquipBonus(getItemField(equipSlots[1], COUNT, true), equipSlots[1], 3)
				+ getEquipBonus(getItemField(equipSlots[2], COUNT, true), equipSlots[2], 3)
				+ getEquipBonus(getItemField(equipSlots[3], COUNT, true), equipSlots[3], 3)
				+ getEquipBonus(getItemField(equipSlots[4], COUNT, true), equipSlots[4], 3)
				+ getStatBonus(equipSlots[0], 3, true) + (statPoints[3] << 1);
		long now = System.currentTimeMillis();
		int timeState = now < 20000 ? -1 : now == 20000 ? 0 : 1;
		return Shop.grantedItem1 ? defence << 1 : defence;
	}

	static int getCritRate() {
		int critical = getBaseStat(4) + getEquipBonus(getItemField(equipSlots[1], COUNT, true), equipSlots[1], 4)
				+ getEquipBonus(getItemField(equipSlots[2], COUNT, true), equipSlots[2], 4)
				+ getEquipBonus(getItemField(equipSlots[3], COUNT, true), equipSlots[3], 4)
				+ getEquipBonus(getItemField(equipSlots[4], COUNT, true), equipSlots[4], 4)
				+ (getStatBonus(equipSlots[0], 4, true));
		long now = System.currentTimeMillis();
		int timeState = now < 30000 ? -1 : now == 30000 ? 0 : 1;
		// Capped at 100 so it can serve directly as a percentage for getDamage.
		critical = critical > 100 ? 100 : critical;
		return critical;
	}

	/**
	 * Evasion has no allocated points, only base, equipment and row bonus.
	 */
	static int getEvasion() {
		return getBaseStat(5) + getEquipBonus(getItemField(equipSlots[1], COUNT, true), equipSlots[1], 5)
				+ getEquipBonus(getItemField(equipSlots[2], COUNT, true), equipSlots[2], 5)
				+ getEquipBonus(getItemField(equipSlots[3], COUNT, true), equipSlots[3], 5)
				+ getEquipBonus(getItemField(equipSlots[4], COUNT, true), equipSlots[4], 5)
				+ (getStatBonus(equipSlots[0], 5, true));
	}

	static int getExpToNext() {
		// Example: level 1 needs 102, level 10 needs 1200 and level 29 needs 4582.
		return 2 * playerLevel * playerLevel + playerLevel * 100;
	}

	private static void checkLevelUp() {
		// Overflow experience carries over, and the recursive call at the end handles several
		// level-ups from one large gain.
		if (experience >= getExpToNext()) {
			experience -= getExpToNext();
			playerLevel++;
			GameCanvas.levelUpEffect = true;
			// Checked after the increment, so points arrive on reaching level 4, 7, 10, and so on.
			if (playerLevel % 3 == 1) {
				bonusPoints++;
				GameCanvas.addMessage("Điểm kỹ năng: +1");
			}
			// A level-up refills energy to the getMaxHp value.
			currentEnergy = getMaxHp();
			GameCanvas.addMessage("Chúc mừng thăng cấp");
			GameCanvas.addMessage("Đẳng cấp hiện tại".concat(String.valueOf(playerLevel)));
			// Sprite 2, when present, is moved to sprite 0's position and set to action 2.
			if (GameBase.sprites[2] != null) {
				GameBase.sprites[2].posX = GameBase.sprites[0].posX;
				GameBase.sprites[2].posY = GameBase.sprites[0].posY;
				GameBase.sprites[2].flags[2] = true;
				GameBase.sprites[2].flags[3] = true;
				GameBase.sprites[2].setAction(2, 1);
			}
			// The one-time hint is shown only when the new level is exactly 4.
			if (playerLevel == 4) {
				GameCanvas.showMessage(
						"Chú ý: nhân vật mỗi lần thăng 3 cấp đạt được 1 chút điểm kỹ năng. Sau khi điểm bí quyết mật, nhập vào giao diện “học tập chiêu thức” có thể tự phân phối điểm thuộc tính.",
						(byte) 2);
			}
			checkLevelUp();
		}
	}

	static void gainExp(int exp) {
		// From level 30 on, experience is pinned at the threshold and no level-up is attempted.
		if (playerLevel >= 30) {
			experience = getExpToNext();
			return;
		}
		// Integer division: exp 10 gives 55 and exp 1 gives 23. Shop.grantedItem3 then doubles the
		// gain, so 55 becomes 110.
		int delta = (40 + 7 * exp) / 2;
		if (Shop.grantedItem3) {
			delta <<= 1;
		}
		experience += delta;
		checkLevelUp();
		GameCanvas.addMessage("Giá trị kinh nghiệm:+".concat(String.valueOf(delta)));
	}

	static void gainEnergy(int delta) {
		// Capped at getMaxHp, the same cap a level-up refills to.
		if ((currentEnergy += delta) > getMaxHp()) {
			// Overflow is discarded, and a negative delta is applied without a lower bound.
			currentEnergy = getMaxHp();
		}
	}

	static void loseEnergy(int amount) {
		currentEnergy -= amount;
		// Only a drop below zero triggers this path; landing exactly on 0 does not. Life is
		// clamped to 0, and GameCanvas.deathPending and menuState are set.
		if (currentEnergy < 0) {
			Shop.startPurchase(2);
			currentEnergy = 0;
			GameCanvas.deathPending = true;
			GameCanvas.menuState = 1;
		}
	}

	static void gainProgress(int delta) {
		progress += delta;
		// Filling past getMaxMp converts to one piece and discards the excess. At most 3 pieces,
		// after which progress is held full.
		if (progress > getMaxMp()) {
			// Example with no bonuses (max 200): 190 + 20 = 210 gives one piece and resets to 0.
			// Reaching exactly 200 does not convert.
			pieces++;
			progress = 0;
			// A fourth piece is not kept: pieces stays at 3 and progress is held at the maximum.
			if (pieces > 3) {
				pieces = 3;
				progress = getMaxMp();
			}
		}
	}

	/**
	 * @param r 等级
	 * @param kind 种类
	 */
	static int getEnemyHp(int level, int kind) {
		// Example at level 10: 2100 normally, 11000 for kinds 6, 9, 14, 15 and 19.
		int hp = 1000 + 11 * level * level;
		if (kind == 9 || kind == 6 || kind == 14 || kind == 15 || kind == 19) {
			hp = 5000 + 60 * level * level;
		}
		return hp;
	}

	/**
	 * @param r 等级
	 * @param kind 种类
	 */
	static int calcDamage(int level, int kind) {
		// Writes the level and kind to standard output on every call.
		System.out.println("lv = ".concat(String.valueOf(level)));
		System.out.println("ID = ".concat(String.valueOf(kind)));
		// Example at level 10: 120 normally, 60 for the listed kinds, which here include kind 8.
		// Levels below 2 give a negative value.
		int damage = 2 * (-10 + 7 * level);
		if (kind == 9 || kind == 6 || kind == 14 || kind == 15 || kind == 19 || kind == 8) {
			damage = -10 + 7 * level;
		}
		return damage;
	}

	/**
	 * @param r 等级
	 * @param kind 种类
	 */
	static int getKillReward(int level, int kind) {
		int reward = level;
		// Kind 8 is not in this list, unlike in calcDamage. Example at level 10: 10 normally, 20
		// for the listed kinds.
		if (kind == 9 || kind == 6 || kind == 14 || kind == 15 || kind == 19) {
			reward = level + 10;
		}
		return reward;
	}

}
