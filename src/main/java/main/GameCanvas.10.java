package main;
import ui.Background;
import ui.Dialog;
import ui.FrameDrawer;
import ui.GameListener;
import ui.NonModalDialog;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends GameScreen implements GameListener {

	public NonModalDialog skillDialog = new NonModalDialog();
	public  static Image[] animFrames;

	private static Image[] dictionaryImages = new Image[22];
	private static Image cardFormImage;
	private static Image messageDialogImage;

	private static int dataSubState;
	private static int selectedItemIndex;
	// bước hiện tại của màn hình tải
	private static int counter;
	private int dialogPage;

	private Image[] savedFrames;
	private String recordPrefix;

	static int frameCounter = 0;
	static int State = 0;

	private int selectedCategory;
	private int selectedIndex;
	private int ScrollPos;
	private int selectedMissionIndex;
	private String[] value;
	private static int selectedSaveSlot;
	private boolean[] messageFrames;
	private boolean resultState;
	private int giftY;
	private int giftW;
	private int giftH;

	private void runItemScreen() {
		String[] categories = {"Vật phẩm", "Đạo cụ"};
		Background.drawBackground(GameScreen.screenGraphics, dictionaryImages[2], 0, 0);
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 5, 256, 30);
		Dialog.drawTitle(GameScreen.screenGraphics, "Đạo cụ vật phẩm", -1, 9, 15597476, 6764371, 20);
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 55, 256, 155);
		for (int i = 0; i < 2; i++) {
			FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[7], 64, 85 + i * 60, 192, 40);
			Dialog.drawLabel(GameScreen.screenGraphics, categories[i], 160, 85 + i * 60 - 5 + 15, selectedIndex != i ? 16777215 : 16711680, 17);
			Background.drawFrame(GameScreen.screenGraphics, 59, 85 + i * 60 - 5, 59, 50, 16777215, 5244163);
			Background.drawFrame(GameScreen.screenGraphics, 60, 85 + i * 60 + 1 - 5, 57, 48, 3964440, 5244163);
			GameScreen.screenGraphics.setClip(60, 85 + i * 60 + 1 - 5 + 3, 57, 48);
			// The clip shows the 57 px wide cell i of the sheet, one icon per category.
			GameScreen.screenGraphics.drawImage(dictionaryImages[11], 65 - i * 57 - 5, 85 + i * 60 + 1 - 5 + 3, 0);
		}
		if (hasKeyBits(65536)) {
			Dialog.setActive(false);
			State = 0;
			ScrollPos = 0;
			selectedIndex = 0;
		} else if (hasKeyBits(49184)) {
			// mở danh sách của mục đã chọn
			State = 12;
			selectedCategory = selectedIndex;
			ScrollPos = 0;
			selectedIndex = 0;
		}
		// Navigation is read after confirm and back in the same frame, wrapping between the two
		// categories.
		if (hasKeyBits(5140)) {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = categories.length - 1;
				return;
			}
		} else if (hasKeyBits(10560)) {
			selectedIndex++;
			if (selectedIndex > categories.length - 1) {
				selectedIndex = 0;
			}
		}
	}

	private void runSkillTreeScreen() {
		Background.drawBackground(GameScreen.screenGraphics, dictionaryImages[2], 0, 0);
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 5, 256, 30);
		Dialog.drawTitle(GameScreen.screenGraphics, "Học tập chiêu thức", -1, 9, 15597476, 6764371, 20);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				GameScreen.screenGraphics.setClip(45 + 79 * i, 40 + 35 * j, 38, 28);
				// The sheet is shifted left by 114 so that the clip shows cell i + 3 of row j.
				// Locked tiles come from cells 3 to 5, and unlocked ones from cells 0 to 2.
				GameScreen.screenGraphics.drawImage(dictionaryImages[12], 45 + 79 * i - 38 * i - 114, 40 + 35 * j - 28 * j, 0);
			}
		}
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Skills 0 and 3 always show as unlocked, even at level 0; the rest show only once
				// they have a level.
				if (GameData.skillLevel[i + 3 * j] > 0 || i + 3 * j == 0 || i + 3 * j == 3) {
					GameScreen.screenGraphics.setClip(45 + 79 * i, 40 + 35 * j, 38, 28);
					GameScreen.screenGraphics.drawImage(dictionaryImages[12], 45 + 79 * i - 38 * i, 40 + 35 * j - 28 * j, 0);
					GameScreen.screenGraphics.setColor(16777215);
					GameScreen.screenGraphics.setFont(GameListener.font);
					GameScreen.screenGraphics.drawString("".concat(String.valueOf(String.valueOf(GameData.skillLevel[i + 3 * j]))), 45 + 79 * i + 38 - 3, 40 + 35 * j + 28 - 1, 40);
				}
			}
		}
		Graphics graphics = GameScreen.screenGraphics;
		// selectedIndex keeps the column in its tens digit and the row in its units digit, each
		// from 0 to 2. The skill index is column + 3 * row, so selectedIndex 12 is column 1, row
		// 2, skill 7, with the cursor at x 124, y 109.
		int x = 45 + (selectedIndex / 10) * 79;
		int y = 40 + (selectedIndex % 10) * 35 - 1;
		int color = 16711680;
		int y2 = 0;
		int h2 = 29;
		int w2 = 38;
		int y1 = y;
		int x1 = x;
		Graphics g = graphics;
		if (x1 == -1) {
			x1 = 141;
		}
		g.setClip(0, 0, 320, 240);
		g.setColor(y2);
		g.drawRect(x1, y1, w2, h2);
		g.setColor(color);
		g.drawRect(x1 + 1, y1 + 1, w2 - 2, h2 - 2);
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				GameScreen.screenGraphics.setClip(100 + 79 * i, 48 + 35 * j, 16, 16);
				// Only skills 0, 1, 3 and 4 get a 16x16 marker. Drawing the sheet 16 px to the
				// left shows its second cell as the default mark.
				GameScreen.screenGraphics.drawImage(dictionaryImages[13], 100 + 79 * i - 16, 48 + 35 * j, 0);
			}
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				if (GameData.skillLevel[i + 3 * j] >= GameData.skillMax[i + 3 * j]) {
					GameScreen.screenGraphics.setClip(100 + 79 * i, 48 + 35 * j, 16, 16);
					// A skill at its maximum level gets the first marker cell over the default
					// one.
					GameScreen.screenGraphics.drawImage(dictionaryImages[13], 100 + 79 * i, 48 + 35 * j, 0);
				}
			}
		}
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 165, 256, 80);
		Dialog.drawText(GameScreen.screenGraphics, GameData.skillDescriptions[(selectedIndex / 10) + ((selectedIndex % 10) * 3)], 0, 42, 173, 236, 80);
		Background.drawFrame(GameScreen.screenGraphics, 80, 281, 160, 22, 2957853, 16777215);
		Background.drawFrame(GameScreen.screenGraphics, 81, 282, 158, 20, 9937231, 16777215);
		Dialog.drawLabel(GameScreen.screenGraphics, "Điểm kỹ năng:".concat(String.valueOf(String.valueOf(GameData.skillPoints))), 160, 140, 0, 17);
		if (hasKeyBits(65536)) {
			Dialog.setActive(false);
			State = 0;
			ScrollPos = 0;
			selectedIndex = 0;
		} else if (hasKeyBits(49184)) {
			if (GameData.skillPoints > 0) {
				// Skills 0, 3, 6, 7 and 8 take the else branch and need no prerequisite; 1, 2, 4
				// and 5 need the skill at the index just below them at its maximum, so 1 needs 0,
				// 2 needs 1, 4 needs 3, and 5 needs 4.
				if (((selectedIndex / 10) + ((selectedIndex % 10) * 3) != 0 && (selectedIndex / 10) + ((selectedIndex % 10) * 3) != 3 && (selectedIndex / 10) + ((selectedIndex % 10) * 3) != 6 && (selectedIndex / 10) + ((selectedIndex % 10) * 3) != 7 && (selectedIndex / 10) + ((selectedIndex % 10) * 3) != 8)) {
					// kỹ năng cần kỹ năng đứng trước đã đạt mức tối đa
					if (((selectedIndex / 10) + ((selectedIndex % 10) * 3) - 1) >= 0 && GameData.skillLevel[(selectedIndex / 10) + ((selectedIndex % 10) * 3) - 1] >= GameData.skillMax[(selectedIndex / 10) + ((selectedIndex % 10) * 3) - 1]) {
						if (GameData.skillMax[(selectedIndex / 10) + ((selectedIndex % 10) * 3)] > GameData.skillLevel[(selectedIndex / 10) + ((selectedIndex % 10) * 3)]) {
							GameData.skillLevel[(selectedIndex / 10) + ((selectedIndex % 10) * 3)]++;
							GameData.skillPoints--;
							switch ((selectedIndex / 10) + ((selectedIndex % 10) * 3)) {
								case 1:
								case 2:
								case 0:
									GameData.boardRows += 2;
									break;

								case 4:
								case 5:
								case 3:
									GameData.boardCols += 2;
									break;

								case 7:
								case 8:
								case 6:
									break;
							}
						}
					}
				} else if (GameData.skillMax[(selectedIndex / 10) + ((selectedIndex % 10) * 3)] > GameData.skillLevel[(selectedIndex / 10) + ((selectedIndex % 10) * 3)]) {
					GameData.skillLevel[(selectedIndex / 10) + ((selectedIndex % 10) * 3)]++;
					GameData.skillPoints--;
					// From this branch, skill 0 adds 2 rows, skill 3 adds 1 column, and skills 6,
					// 7 and 8 change no board size.
					switch ((selectedIndex / 10) + ((selectedIndex % 10) * 3)) {
						case 0:
							GameData.boardRows += 2;
							break;

						case 2:
							break;

						case 1:
							break;

						case 3:
							GameData.boardCols++;
							break;
					}
				}
			}
		}
		// Up and down change only the row digit, and left and right change only the column digit,
		// each kept from 0 to 2.
		if (hasKeyBits(1028)) {
			if (selectedIndex % 10 > 0) {
				selectedIndex = selectedIndex - 1;
				Dialog.setActive(false);
			}
		} else if (hasKeyBits(2304)) {
			if (selectedIndex % 10 < 2) {
				selectedIndex = selectedIndex + 1;
				Dialog.setActive(false);
			}
		} else if (hasKeyBits(4112)) {
			if (selectedIndex / 10 > 0) {
				selectedIndex = selectedIndex - 10;
				Dialog.setActive(false);
			}
		} else if (hasKeyBits(8256) && selectedIndex / 10 < 2) {
			selectedIndex = selectedIndex + 10;
			Dialog.setActive(false);
		}
	}

	// =====================================================================
	// Nhiem vu / Muc tieu
	// =====================================================================

	private void runMissionScreen() {
		Background.drawBackground(GameScreen.screenGraphics, dictionaryImages[2], 0, 0);
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 12, 256, 30);
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 47, 256, 30);
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 82, 256, 130);
		Dialog.drawTitle(GameScreen.screenGraphics, "Mục tiêu nhiệm vụ", -1, 17, 15597476, 6764371, 20);
		// value holds pairs: mission k has its title at 2k and its text at 2k + 1, so mission 3
		// uses entries 6 and 7.
		Dialog.drawTitle(GameScreen.screenGraphics, value[selectedMissionIndex << 1], -1, 52, 15597476, 7085131, 20);
		Dialog.drawText(GameScreen.screenGraphics, value[(selectedMissionIndex << 1) + 1], 16777215, 37, 87, 246, 120);
		Dialog.drawButtons(GameScreen.screenGraphics, "", "Quay lại");
		// While an exit is pending, only the message box is drawn and the back key is ignored.
		if (GameScreen.exitRequested) {
			drawMessageBox(176, 10);
			return;
		}
		if (hasKeyBits(65536)) {
			Dialog.setActive(false);
			Dialog.clear();
			State = 0;
			ScrollPos = 0;
			selectedIndex = 0;
		}
	}

	// =====================================================================
	// Du lieu da luu
	// =====================================================================

	private void runSaveScreen() {
		Background.clear(GameScreen.screenGraphics, 0);
		GameScreen.screenGraphics.drawImage(dictionaryImages[2], 0, 0, 20);
		FrameDrawer.drawPanel(GameScreen.screenGraphics, dictionaryImages[9], 32, 12, 256, 30);
		Dialog.drawTitle(GameScreen.screenGraphics, "Dữ liệu đã lưu", -1, 17, 15597476, 6764371, 20);
		for (int i = 0; i < 3; i++) {
			// The three slots are 60 px apart: slot i is at y 60 + 240 * i / 4, so slot 2 is at
			// 180.
			Background.drawFrame(GameScreen.screenGraphics, -1, 60 + ((240 * i) / 4) - 3, 142, 46, 16777215, 6505252);
			if (selectedSaveSlot == i) {
				Background.drawFrame(GameScreen.screenGraphics, -1, 60 + ((240 * i) / 4), 136, 40, 3217276, 9207808);
				if (messageFrames[i]) {
					Dialog.drawTitle(GameScreen.screenGraphics, String.valueOf(String.valueOf(new StringBuffer("Dữ liệu đã lưu").append(i + 1))), -1, 60 + ((240 * i) / 4) + 5, 15597476, 7553536, 20);
				} else {
					Dialog.drawTitle(GameScreen.screenGraphics, "Không có dữ liệu lưu", -1, 60 + ((240 * i) / 4) + 5, 15597476, 7553536, 20);
				}
			} else if (messageFrames[i]) {
				Dialog.drawTitle(GameScreen.screenGraphics, String.valueOf(String.valueOf(new StringBuffer("Dữ liệu đã lưu").append(i + 1))), -1, 60 + ((240 * i) / 4) + 5, 16776960, 6362880, 20);
			} else {
				Dialog.drawTitle(GameScreen.screenGraphics, "Không có dữ liệu lưu", -1, 60 + ((240 * i) / 4) + 5, 16776960, 6362880, 20);
			}
		}
		Dialog.drawButtons(GameScreen.screenGraphics, "Xác nhận", "Quay lại");
		// Sub-state 0 picks a slot, 1 asks whether to view or delete it, and 2 confirms the
		// deletion.
		switch (dataSubState) {
			case 0: 
				if (hasKeyBits(49184)) {
					// messageFrames[i] marks a slot that holds saved data; an empty slot goes
					// straight to mode 4 with a state reset.
					if (messageFrames[selectedSaveSlot]) {
						Dialog.setActive(false);
						dataSubState = 1;
					} else {
						resetState(false);
						Dialog.setActive(false);
						GameScreen.mode = 4;
						frameCounter = 0;
					}
				} else if (hasKeyBits(65536)) {
					GameScreen.mode = 5;
				}
				if (hasKeyBits(5140)) {
					selectedSaveSlot--;
					if (selectedSaveSlot < 0) selectedSaveSlot = 2;
				} else if (hasKeyBits(10560)) {
					selectedSaveSlot++;
					if (selectedSaveSlot > 2) selectedSaveSlot = 0;
				}
				break;

			case 1: 
				int action;
				if ((action = showChoiceDialog(String.valueOf(String.valueOf(new StringBuffer("Dữ liệu lưu").append(selectedSaveSlot + 1))), "Đang xem", "Xóa")) == 1) {
					// The state is reset before the slot is read, so the loaded values are not
					// overwritten afterwards.
					resetState(true);
					loadGame(selectedSaveSlot);
					Dialog.setActive(false);
					GameScreen.mode = 2;
				} else if (action == 2) {
					Dialog.setActive(false);
					dataSubState = 2;
				}
				if (hasKeyBits(65536)) {
					dataSubState = 0;
				}
				break;

			case 2: 
				if ((action = showChoiceDialog(String.valueOf(String.valueOf(new StringBuffer("Xóa dữ liệu hay không?").append(selectedSaveSlot + 1).append("Số liệu?"))), "Xác nhận", "Quay lại")) == 1) {
					try {
						// The store name is recordPrefix followed by the slot number, from 0 to 2.
						RecordStore.deleteRecordStore(String.valueOf(String.valueOf(recordPrefix)).concat(String.valueOf(String.valueOf(selectedSaveSlot))));
					} catch (RecordStoreException ex) {}
					// The slot is shown as empty even when deleting the store threw an exception.
					messageFrames[selectedSaveSlot] = false;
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
		Background.clear(GameScreen.screenGraphics, 0);
		if (dictionaryImages[1] != null) {
			GameScreen.screenGraphics.drawImage(dictionaryImages[1], 0, 0, 20);
		}
		// This centres the title in a 26 px band starting at y 187; a 16 px font puts it at 192.
		Dialog.drawTitle(GameScreen.screenGraphics, "Đang tải về......", -1, 187 + ((26 - GameListener.fontHeight) >> 1), 16777215, 0, 20);
		// The bar fills over 16 steps, so counter 8 draws 320 * 8 / 16 = 160 px of the 320 px
		// bottom line.
		int i = 320 * counter / 16;
		GameScreen.screenGraphics.setColor(16711680);
		GameScreen.screenGraphics.drawLine(0, 239, 320, 239);
		GameScreen.screenGraphics.setColor(16777215);
		GameScreen.screenGraphics.drawLine(0, 239, i, 239);
		// mỗi khung hình làm một bước tải
		if (counter != 0) {
			switch (counter) {
				case 1: 
					// These two images are dropped and the collector is run before the animations
					// load in step 3.
					cardFormImage = null;
					messageDialogImage = null;
					System.gc();
					break;
				case 2: 
					break;
				case 3: 
					GameCanvas instance = this;
					try {
						GameScreen.animations = new Animation[22];
						animFrames = new Image[22];
						// Any failure stops the loop, and every slot after the failing one stays
						// null in the new arrays.
						for (int j = 0; j < 22; j++) {
							DataInputStream is = new DataInputStream(instance.getClass().getResourceAsStream(String.valueOf(String.valueOf(new StringBuffer("/anim/").append(j).append(".anim")))));
							Animation animation = new Animation();
							GameScreen.animations[j] = animation;
							animation.load(is, j);
							is.close();
						}
					} catch (Exception ex) {
						System.out.println("Anim_err");
					}
					break;
				default: 
					// Steps 4 to 14 do nothing and only let the bar advance.
					if (counter > 3 && counter <= 14) break;
					if (counter == 15) {
						for (int j = 0; j < savedFrames.length; j++) {
							try {
								// A missing picture leaves that slot unchanged and the other
								// pictures still load.
								savedFrames[j] = Image.createImage(String.valueOf(String.valueOf(new StringBuffer("/cg/cg").append(j + 1).append(".png"))));
							} catch (Exception exCg) {}
						}
						break;
					}
					// From step 16 on, the counter is not incremented again, and control passes to
					// mode 3.
					GameScreen.phase = 1;
					GameScreen.mode = 3;
					frameCounter = 0;
					return;
			}
		}
		counter++;
	}

	// =====================================================================
	// Khoi tao game
	// =====================================================================

	private void initGame() {
		GameData.itemNames = null;
		GameData.notes = null;
		GameData.itemData = null;
		GameData.textLines = null;
		GameData.pairData = null;
		GameData.slotStats = null;
		GameData.dialogues = null;
		// The data tables are cleared and the images unloaded before the splash images load again,
		// so the new images are not released.
		unloadImages(true);
		loadSplashImage(1, "/splash1.png");
		loadSplashImage(4, "/splash4.png");
		loadSplashImage(2, "/splash2.png");
		loadSplashImage(6, "/splash6.png");
		loadSplashImage(9, "/splash9.png");
		loadSplashImage(18, "/splash18.png");
		loadSplashImage(19, "/splash19.png");
		loadSplashImage(20, "/splash20.png");
		GameScreen.phase = 0;
		GameScreen.screenState = 1;
		resultState = false;
		selectedItemIndex = -1;
		dialogPage = 0;
		giftY = 0;
		giftW = 0;
		giftH = 0;
		GameScreen.mode = 5;
		if (GameScreen.menuEnabled) {
			// The menu dialog opens only when the menu is enabled; the intro action plays either
			// way.
			skillDialog.open("menu", true, 1);
		}
		ActionPlayer.play(GameData.storyIntro[2]);
		GameScreen.nextState = 5;
	}

	// =====================================================================
	// Helper: rectsIntersect (AABB collision)
	// =====================================================================

	/** AABB collision. Tham số cuối không được dùng. */
	private static boolean rectsIntersect(int x1, int y1, int w1, int h1,
	                               int x2, int y2, int w2, int h2, int tx) {
		// Edges that only touch do not count: a box at x 0 with width 10 and a box at x 10 do not
		// intersect.
		if (y2 + h2 <= y1 || y2 >= y1 + h1) return false;
		if (x2 + w2 <= x1 || x2 >= x1 + w1) return false;
		return true;
	}
}
