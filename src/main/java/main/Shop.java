/*
 * Runs an in-game purchase screen as a state machine that update draws and advances once per call,
 * returning whether the screen is still open. startPurchase picks the item and opens it. States 0
 * and 1 show the description and wait for a key, state 2 waits for the wallet's payment to finish,
 * state 3 reports success, state 4 reports failure and state 5 handles a decline. grantItem
 * applies the item's effect, takes the cost off the balance and calls saveState. loadState reads
 * back the same fields in the same order.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import engine.Background;
import engine.Dialog;
import engine.GameListener;
import engine.Wallet;
import payment.sms.gateway.PaymentGateway;

public final class Shop {
	private static Wallet wallet = new Wallet();
	/**
	 * Set by startPurchase and cleared when a state closes the screen; update does nothing while
	 * it is false.
	 */
	private static boolean active = false;
	static boolean purchaseMade = false;
	static boolean enabled = true;
	private static boolean directPurchase = false;
	static boolean grantedItem1 = false;
	static boolean grantedItem3 = false;
	static boolean grantedItem4 = false;

	static {
		new GameCanvas();
	}

	private static String[] itemNames = { 
		"KHO DK",
		"KHO UP1", 
		"KHO UP2", 
		"KHO UP3", 
		"KHO UP5", 
		"KH "
	};

	private static String[] itemCodes = {
		"8701", 
		"8501", 
		"8501", 
		"8501", 
		"8501", 
		"8001"
	};
	
	private static String[] itemDescriptions = { 
		// KHO DK
		"Liệu Kỷ Hiểu Lam có chiến thắng được cường địch? "
			+ "Chuyện gì sẽ xảy ra giữa anh và Hiểu Nguyệt? "
			+ "Kỷ Hiểu Lam có phá giải âm mưu thâm độc của Hòa Thân. "
			+ "Bạn chỉ cần mở khóa để theo dõi toàn bộ câu chuyện. "
			+ "Giá 15.000đ",
		// KHO UP1
		"Nhân đôi diểm phòng ngự của nhân vật. Bạn sẽ trở nên mạnh mẽ hơn "
			+ "và nhiều năng lượng hơn khi chiến đấu. Giá 5.000đ",
		
		// KHO UP2
		"Nhân vật đã chết, Bạn có muốn sống lại không? Giá 5.000đ",
		// KHO UP3
		"Nhân đôi điểm kinh nghiệm nhận được khi chiến đấu, bạn sẽ lên "
			+ "level nhanh hơn để học được các SKILL mới. Giá 5.000đ",
		
		// KHO UP5
		"Tăng uy lực tấn công của nhân vật lên gấp đôi. Bạn sẽ trở nên mạnh mẽ hơn "
			+ "và nhiều năng lượng hơn khi chiến đấu. Giá 5.000đ",
		// KH
		"",
		
		"Liệu Kỷ Hiểu Lam có chiến thắng được cường địch? "
			+ "Chuyện gì sẽ xảy ra giữa anh và Hiểu Nguyệt? "
			+ "Kỷ Hiểu Lam có phá giải âm mưu thâm độc của Hòa Thân. "
			+ "Bạn chỉ cần mở khóa để theo dõi toàn bộ câu chuyện. "
			+ "Giá 15.000đ",
		"Nhân đôi diểm phòng ngự của nhân vật. Bạn sẽ trở nên mạnh mẽ hơn "
			+ "và nhiều năng lượng hơn khi chiến đấu. Giá 5.000đ",
		"Nhân vật đã chết, Bạn có muốn sống lại không? Giá 5.000đ",
		"Nhân đôi điểm kinh nghiệm nhận được khi chiến đấu, bạn sẽ lên "
			+ "level nhanh hơn để học được các SKILL mới. Giá 5.000đ",
		"Tăng uy lực tấn công của nhân vật lên gấp đôi. Bạn sẽ trở nên mạnh mẽ hơn "
			+ "và nhiều năng lượng hơn khi chiến đấu. Giá 5.000đ",
		""
	};

	/**
	 * Costs and counts have twelve entries in two groups of six, picked by paymentCode.
	 */
	private static int[] itemCosts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * A count of 1 allows one purchase and 0 shows the already-bought message. grantItem only
	 * lowers counts above zero, so entries of -1 can be bought again and again.
	 */
	private static int[] itemCounts = { 1, 1, -1, 1, 1, -1, 1, 1, -1, 1, 1, -1 };
	private static int selectedItem = 0;
	private static int state = 0;
	private static PaymentGateway paymentGateway = new PaymentGateway(cMIDlet.instance);
	/**
	 * Set once, when the class loads, from PaymentGateway.nextCode.
	 */
	private static int paymentCode;
	private static boolean confirmArmed;
	
	static {
		paymentCode = PaymentGateway.nextCode();
		String[][] codes = {
			{ "01", "06", "02", "03", "03", "01", "06", "02", "03", "03" },
			{ "01",	"01", "01", "01", "01", "01", "01", "01", "01", "01" }
		};
		confirmArmed = false;
	}

	public static void startPurchase(int item) {
		Dialog.setActive(false);
		// Moves to paymentCode's group of six: item 2 with paymentCode 1 gives index 8.
		selectedItem = item + paymentCode * (itemCosts.length / 2);
		state = 0;
		active = true;
	}

	public static boolean update() {
		if (active) {
			Background.fillScreen(GameBase.graphics, 536648);
			switch (state) {
			case 0:
			case 1:
				if (itemCounts[selectedItem] == 0) {
					drawMessage("th\u1ee9 \u0111\u1ed3 n\u00e0y \u0111\u00e3 \u0111\u01b0\u1ee3c mua, kh\u00f4ng c\u1ea7n mua l\u1ea1i.                    ",
							320, 150, 45);

					if (Dialog.isPageDone()) {
						state = 0;
						active = false;
						Dialog.setActive(false);
					}
					break;
				}
				StringBuffer buffer = new StringBuffer();
				// Index 5 skips the confirm step: it builds its text from the name and
				// GameCanvas.phoneNumber and starts payment at once.
				if (selectedItem != 5) {
					buffer.append(itemDescriptions[selectedItem]);
					directPurchase = false;
				} else {
                    buffer.append(new StringBuffer().append("KH ").append(GameCanvas.phoneNumber).toString());
					directPurchase = true;
				}
				if (directPurchase) {
                    Object request = null;
                    Object response = null;
                    String smsText;
                    if ((smsText = new StringBuffer().append(itemNames[selectedItem]).append(GameCanvas.phoneNumber).toString()) == null) {
						state = 4;
						break;
					} else {
						String smsCode = itemCodes[selectedItem];
						wallet.pay(itemCosts[selectedItem] - Wallet.balance, smsCode, smsText);
						state = 2;
					}
					break;
				}
				// When some credit is already held, a line with the balance and the amount still
				// owed is appended.
				if (Wallet.balance > 0) {
					buffer.append(
							new StringBuffer()
								.append("B\u1ea1n \u0111\u00e3 g\u1eedi th\u00e0nh c\u00f4ng")
								.append(Wallet.balance)
								.append("Ch\u1ec9 c\u1ea7n g\u1eedi l\u1ea1i SMS")
								.append(itemCosts[selectedItem] - Wallet.balance)
								.append("SMS thanh to\u00e1n th\u00e0nh c\u00f4ng.")
								.toString()
						);
				}
				drawMessage(buffer.toString(), 320, 150, 45);
				if (Dialog.isPageDone() && !Dialog.hasNextPage()) {
					Dialog.drawSoftKeys(GameBase.graphics, "Ch\u1ea5p nh\u1eadn",
							"Kh\u00f4ng ");
					// State becomes 1 on the first call that finds the last page shown, so the
					// keys below are only read from the next call.
					if (state == 1) {
						if (GameCanvas.hasKeyBits(32768)) {
							Wallet.balance = Wallet.readBalance();
							// Balance is read again before deciding; if it covers the cost the
							// item is granted without paying, otherwise only the shortfall is
							// paid.
							if (itemCosts[selectedItem] - Wallet.balance <= 0) {
								grantItem();
								state = 3;
							} else {
								Object request = null;
								Object response = null;
								String smsText = itemNames[selectedItem];
								String smsCode = itemCodes[selectedItem];
								if (smsText == null) {
									state = 4;
									break;
								}
								wallet.pay(itemCosts[selectedItem] - Wallet.balance,
												smsCode, smsText);
								state = 2;
							}
							Dialog.setActive(false);
							break;
						}
						if (GameCanvas.hasKeyBits(65536)) {
							state = 5;
						}
						break;
					}
					state = 1;
				}
				break;

			case 2: // '\002'
				drawMessage("\u0110ang g\u1eedi", 320, 150, 45);
				// Waits until the message page is shown and the wallet is no longer busy; a send
				// result of 0 counts as success.
				if (Dialog.isPageDone() && !Wallet.isBusy()) {
					Dialog.setActive(false);
					if (Wallet.sendResult() == 0) {
						// If the payment arrived but the balance is still short, startPurchase
						// runs again and puts the state back to 0.
						if (Wallet.balance >= itemCosts[selectedItem])
							grantItem();
						else
							startPurchase(selectedItem);
					} else {
						state = 4;
					}
				}
				break;

			case 3: // '\003'
				drawMessage("N\u1ea1p th\u1ebb th\u00e0nh c\u00f4ng. Ch\u00fac b\u1ea1n ch\u01a1i vui v\u1ebb!", 320,
						150, 45);
				if (Dialog.isPageDone()) {
					// confirmArmed is set on the first call after the page is shown, so key bits
					// 49184 can only close the screen from the next call on.
					if (confirmArmed && GameCanvas.hasKeyBits(49184)) {
						state = 0;
						active = false;
						Dialog.setActive(false);
						confirmArmed = false;
						GameCanvas.setMode(0);
					} else {
						confirmArmed = true;
					}
				}
				break;

			case 4: // '\004'
				drawMessage("N\u1ea1p th\u1ebb th\u1ea5t b\u1ea1i!          ", 320, 150, 45);
				if (Dialog.isPageDone()) {
					// A failed index 5 purchase closes the screen; any other item goes back to
					// state 0 to be offered again.
					if (selectedItem == 5) {
						state = 0;
						active = false;
						Dialog.setActive(false);
						directPurchase = false;
					} else {
						state = 0;
					}
					Dialog.setActive(false);
				}
				break;

			case 5: // '\005'
				if (Dialog.isPageDone()) {
					switch (selectedItem) {
					// item 0 = KHO DK 
					case 0: 	
						cMIDlet.controller.onUnlockDeclined();
						break;
					
					}
					state = 0;
					active = false;
					Dialog.setActive(false);
					directPurchase = false;
				}
				break;
			}
		}
		return active;
	}

	private static void grantItem() {
        // The effect is chosen by index modulo 5: index 7 gives case 2, which resets energy to
        // base stat 0, sets sprite 0's action to 20 and clears the pending death. The second
        // group's index 11 gives case 1.
        switch (selectedItem % 5) {
        case 0: 
            GameData.paused = true;            
            break;
        case 1:
        	grantedItem1 = true;
			break;
        case 2: 
            GameData.currentEnergy = GameData.getBaseStat(0);
            Sprite sprite;
            (sprite = GameBase.sprites[0]).setAction(20, -1);
            GameCanvas.deathPending = false;
            GameCanvas.menuState = 0;
            break;
        case 3:
        	grantedItem3 = true;
			break;	
        case 4:
        	grantedItem4 = true;
			break;	
        }
        // The balance is lowered first and the new value is then passed to setBalance.
        Wallet.setBalance(Wallet.balance -= itemCosts[selectedItem]);
        if (itemCounts[selectedItem] > 0) {
            --itemCounts[selectedItem];
        }

        saveState();
        state = 3;
   }

	/**
	 * Writes the twelve counts as ints and then four booleans, 52 bytes in all, to the record
	 * store; loadState must read them in the same order. Errors in either step are ignored.
	 */
	public static void saveState() {
		byte data[] = null;
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(
					byteStream);
			for (int i = 0; i < itemCounts.length; i++)
				out.writeInt(itemCounts[i]);

			out.writeBoolean(GameData.paused);
			out.writeBoolean(grantedItem1);	//kho_up1
			out.writeBoolean(grantedItem3);	//kho_up3
			out.writeBoolean(grantedItem4);	//kho_up5
		
			data = byteStream.toByteArray();
			byteStream.close();
			out.close();
		} catch (Exception e) {
		}
		try {
			DataStore.writeRecord("buylikeTiger_E62", data);
		} catch (Exception e) {
		}
	}

	public static void loadState() {
		RecordStore record = null;
		try {
			record = RecordStore.openRecordStore("buylikeTiger_E62", true);
			// Only record 1 is read; if the store is empty, counts and flags keep their current
			// values.
			if (record.getNumRecords() > 0) {
				byte[] data = record.getRecord(1);
				ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteStream);
				for (int i = 0; i < itemCounts.length; i++)
					itemCounts[i] = in.readInt();

				GameData.paused = in.readBoolean();
				grantedItem1 = in.readBoolean();
				grantedItem3 = in.readBoolean();
				grantedItem4 = in.readBoolean();
				
				byteStream.close();
				in.close();
			}
			record.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	private static void drawMessage(String text, int width, int height, int top) {
		drawBox(GameBase.graphics, 0, 45, 320, 150, 4263240, 16706981);
		drawBox(GameBase.graphics, 1, 46, 318, 148, 16706981, 9207808);
		// The shift binds after the sums, so x is (6 + linePadding) >> 1: a padding of 10 gives 8.
		Dialog.drawTextBox(GameBase.graphics, text, 15597476,
				320 - (318 - GameListener.linePadding) + 4 >> 1, 51,
				320 - GameListener.linePadding, 142);
		// Key bits 51488 first finish drawing the page, and on a later press move to the next one.
		// Key bits 1028 do the same, depending on whether the page is already shown.
		if (GameCanvas.hasKeyBits(51488)) {
			if (!Dialog.isPageDone()) {
				Dialog.showPage();
				return;
			}
			if (!Dialog.nextPage()) {
				return;
			}
		} else if (GameCanvas.hasKeyBits(1028)) {
			if (Dialog.isPageDone()) {
				Dialog.nextPage();
			} else {
				Dialog.showPage();
			}
		}
	}

	/**
	 * Fills the outer rectangle with outerColor and then a 1-pixel inset with innerColor, which leaves a
	 * 1-pixel border. The clip is left set to the box.
	 */
	private static void drawBox(Graphics g, int x, int y, int w, int h,
			int outerColor, int innerColor) {
		g.setClip(x, y, w, h);
		g.setColor(outerColor);
		g.fillRect(x, y, w, h);
		g.setColor(innerColor);
		g.fillRect(x + 1, y + 1, w - 2, h - 2);
	}
}
