package main;

import ui.Background;
import ui.Dialog;
import ui.FrameDrawer;
import ui.GameListener;
import ui.MapRenderer;
import javax.microedition.lcdui.Image;

// Shop buy and sell screens, the upgrade screen and the character info screen, with their input.
public final class GameCanvas extends GameBase implements GameListener {
    private static Image headImage;
    private static Image[] images = new Image[22];
    /**
     * Shared by the buy and sell screens. In states 1 and 2 the value is also the highlighted
     * answer: 1 for yes, 2 for no.
     */
    static byte menuState = 0;
    /**
     * In the shop screens this is the quantity being bought or sold. State 5 keeps it at 1 or
     * more.
     */
    private int attackPower;
    /**
     * Quantity stepping in state 5: 0 idle, 1 counting down, 2 counting up.
     */
    private byte attackKind;
    static int attackMode = 0;
    private int subIndex;
    private static String[] bonusNames = {"Nhân đôi điểm phòng ngự",
            "Nhân đôi kinh nghiệm", "Nhân đôi điểm tấn công"};
    private static int bonusIndex = 0;
    private int[] bonusValues;
    /**
     * Selected row in list positions. scrollOffset is the first shown row, so the highlight sits
     * at visible row cursor3 - scrollOffset of four.
     */
    private int cursor3;
    private int scrollOffset;
    private static boolean busy2;

    // Item records are 9 ints each: [6] amount owned, [7] kind, [8] price.
    private void drawBuyScreen() {
        // Draws the buy list and handles one frame of input. Only kind 4 records with a nonzero
        // price are listed. The purchase is applied only when the success message is dismissed.
        String title = "Mua đạo cụ";
        Background.drawBackground(graphics,images[2], 0, 0);
        FrameDrawer.drawFrame(graphics,images[9], 32, 5, 256, 30);
        Dialog.drawTitle(graphics,title, -1, 9, 0xEDFFA4, 0x673753, 20);
        FrameDrawer.drawFrame(graphics,images[7], 80, 40, 160, 30);
        FrameDrawer.drawFrame(graphics,images[9], 32, 38, 256, 123);
        FrameDrawer.drawFrame(graphics,images[9], 32, 165, 256, 60);
        for (int i = 0; i < 4; i++) {
            // Row i sits at y 50 + 23 * i, so the four rows span y 50 to 142.
            FrameDrawer.drawFrame(graphics,images[6], 55, 87 + i * 23 - 37, 192, 23);
        }
        FrameDrawer.drawFrame(graphics,images[5], 55, 87 + (cursor3 - scrollOffset) * 23 - 37, 192, 23);
        int j = 0;
        int k = 0;
        // The scan begins at record scrollOffset and j counts matches from there, so j +
        // scrollOffset serves as the list length below. k keeps the record under the cursor and
        // stays 0 if no visible row matches.
        for (int i = scrollOffset; i < GameData.itemData.length / 9; i++) {
            if (GameData.itemData[i * 9 + 7] == 4 && GameData.itemData[i * 9 + 8] != 0) {
                if (j < 4) {
                    Dialog.drawText(graphics,GameData.itemNames[i], 60, 87 + j * 23 + 2 - 37, 0xff0000, 20);
                    Dialog.drawText(graphics,"" + GameData.itemData[i * 9 + 8], 242, 87 + j * 23 + 2 - 37, 0xff0000, 24);
                    if (j == cursor3 - scrollOffset) {
                        k = i;
                    }
                }
                j++;
            }
        }
        // Skips the note box when the list is empty.
        if (j + scrollOffset > 0) {
            Dialog.drawTextBox(graphics,GameData.notes[k], 0, 42, 173, 236, 60);
        }
        // The scroll range is j + scrollOffset - 3 with a floor of 1. For 6 items it is 3.
        drawScrollBar(graphics,262, 50, 92, scrollOffset, j + scrollOffset - 3 > 1 ? j + scrollOffset - 3 : 1);
        Background.drawPanel(graphics,80, 281, 160, 22, 0x2D221D, 0xffffff);
        Background.drawPanel(graphics,81, 282, 158, 20, 0x97A14F, 0xffffff);
        Dialog.drawText(graphics,"Ngân lượng:" + GameData.money, 160, 283, 0, 17);
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        // Clamped after drawing, so a cursor left past a shrunken list is corrected on the next
        // frame. The floor check comes second so that an empty list, whose upper bound is -1, ends
        // at 0.
        if (cursor3 > j + scrollOffset - 1) {
            cursor3 = j + scrollOffset - 1;
        }
        if (cursor3 < 0) {
            cursor3 = 0;
        }
        // Built every frame from k, which is 0 on an empty list.
        String[] tips = new String[]{new StringBuffer("Xác nhận mua").append(GameData.itemNames[k]).append("kh\u00f4ng?").toString(), GameData.itemNames[k] + "Mua hàng thành công", "Mua hàng thất bại, ngân lượng không đủ."};
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        // 0: item list, 1/2: confirm yes/no, 3: done, 4: failed, 5: choose quantity
        switch (menuState) {
            case 0:
                // Back clears all shop state, releases the screen images and returns to screen 7.
                // Images are unloaded before the gate images load.
                if (hasKeyBits(65536)) {
                    attackMode = 0;
                    headImage = null;
                    busy2 = false;
                    attackPower = 0;
                    attackKind = 0;
                    scrollOffset = 0;
                    cursor3 = 0;
                    subIndex = 0;
                    Dialog.setEnabled(false);
                    unloadImages(false);
                    loadGateImages();
                    int i = 0;
                    while (i < components.length) {
                        components[i].reset();
                        i++;
                    }
                    MapRenderer.active = false;
                    screenId = 7;
                    screens[0].enter(0, 1);
                    return;
                }
                // Down moves only when the list holds more than one item. The list scrolls when
                // the cursor passes the fourth visible row.
                if (hasKeyBits(2304)) {
                    if (j + scrollOffset - 1 > 0) {
                        cursor3++;
                        if (cursor3 > j + scrollOffset - 1) {
                            cursor3 = j + scrollOffset - 1;
                        }
                        if (cursor3 > 3 + scrollOffset) {
                            scrollOffset++;
                        }
                        Dialog.setEnabled(false);
                        Dialog.refresh();
                        return;
                    }
                    break;
                }
                // Up scrolls back when the cursor moves above the first visible row.
                if (hasKeyBits(1028)) {
                    if (j + scrollOffset - 1 > 0) {
                        cursor3--;
                        if (cursor3 < 0) {
                            cursor3 = 0;
                        }
                        if (cursor3 < scrollOffset) {
                            scrollOffset--;
                        }
                        Dialog.setEnabled(false);
                        Dialog.refresh();
                        return;
                    }
                    break;
                }
                // Quantity resets to 1 either way. Only a positive price moves on to quantity
                // selection.
                if (hasKeyBits(16416)) {
                    if (GameData.itemData[k * 9 + 8] > 0) {
                        menuState = 5;
                    }
                    attackPower = 1;
                    return;
                }
                break;
            case 1:
            case 2:
                // The two answers are drawn at x 120 and x 200. 4112 picks the left one (yes) and
                // 8256 the right one.
                drawTiledPanel(images[16], 0, 90, 60);
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(0);
                graphics.drawString("" + new StringBuffer("Xác nhận mua").append(GameData.itemNames[k]).append("X").append(attackPower).append("kh\u00f4ng?"), 160, 96, 17);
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
                        // Total cost is price times quantity, so price 30 with quantity 3 needs at
                        // least 90 money. Nothing is charged at this point.
                        if (GameData.money >= GameData.itemData[k * 9 + 8] * attackPower) {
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
                    // The purchase is applied here, once, as the success message is dismissed.
                    GameData.itemData[k * 9 + 6] = GameData.itemData[k * 9 + 6] + attackPower;
                    GameData.money = GameData.money - GameData.itemData[k * 9 + 8] * attackPower;
                    // When the list is scrolled and the cursor is below its top row, both step
                    // back one so the window stays filled after the list shrinks.
                    if (cursor3 <= scrollOffset || scrollOffset == 0) {
                        return;
                    }
                    scrollOffset--;
                    cursor3--;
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
                graphics.drawString("" + new StringBuffer("<< ").append(attackPower).append(" >>"), 160, 121, 17);
                graphics.drawString("" + new StringBuffer("Tổng cộng").append(GameData.itemData[k * 9 + 8] * attackPower).append("Ngân lượng"), 160, 146, 17);
                // While a step direction is held, the quantity changes by one each frame until the
                // key check returns false.
                if (attackKind == 1) {
                    attackPower--;
                    if (attackPower <= 0) {
                        attackPower = 1;
                    }
                    if (!isRightPressed(false)) {
                        attackKind = 0;
                    }
                } else if (attackKind == 2) {
                    attackPower++;
                    // An increase that would cost more than the money held is undone. With price
                    // 30 and money 100 the quantity stops at 3, since 4 would cost 120. This also
                    // keeps price * quantity within int range.
                    if (GameData.itemData[k * 9 + 8] * attackPower > GameData.money) {
                        attackPower--;
                    }
                    if (!isUpPressed(false)) {
                        attackKind = 0;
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
                // A new press only sets the direction. Stepping starts on the next frame.
                if (isRightPressed(true)) {
                    attackKind = 1;
                    return;
                } else if (isUpPressed(true)) {
                    attackKind = 2;
                    break;
                }
                break;
            default:
                break;
        }
    }

    private void drawSellScreen() {
        // Sell list: only kind 4 records with at least one owned. Items sell for half the price,
        // rounded down.
        String title = "Bán đạo cụ";
        Background.drawBackground(graphics,images[2], 0, 0);
        FrameDrawer.drawFrame(graphics,images[9], 32, 5, 256, 30);
        Dialog.drawTitle(graphics,title, -1, 9, 0xEDFFA4, 0x673753, 20);
        FrameDrawer.drawFrame(graphics,images[7], 80, 40, 160, 30);
        FrameDrawer.drawFrame(graphics,images[9], 32, 38, 256, 123);
        FrameDrawer.drawFrame(graphics,images[9], 32, 165, 256, 60);
        for (int i = 0; i < 4; i++) {
            FrameDrawer.drawFrame(graphics,images[6], 55, 87 + i * 23 - 37, 160, 23);
        }
        FrameDrawer.drawFrame(graphics,images[5], 55, 87 + (cursor3 - scrollOffset) * 23 - 37, 160, 23);
        int j = 0;
        int k = 0;
        for (int i = scrollOffset; i < GameData.itemData.length / 9; i++) {
            if (GameData.itemData[i * 9 + 7] == 4 && GameData.itemData[i * 9 + 6] > 0 && GameData.itemData[i * 9 + 7] == 4) {
                if (j < 4) {
                    Dialog.drawText(graphics,"" + new StringBuffer(String.valueOf(GameData.itemNames[i])).append("X").append(GameData.itemData[i * 9 + 6]), 135, 87 + j * 23 + 2 - 37, 0xff0000, 17);
                    if (j == cursor3 - scrollOffset) {
                        k = i;
                    }
                }
                j++;
            }
        }
        if (j + scrollOffset > 0) {
            Dialog.drawTextBox(graphics,GameData.notes[k], 0, 42, 173, 236, 80);
        }
        drawScrollBar(graphics,230, 50, 92, scrollOffset, j + scrollOffset - 3 > 1 ? j + scrollOffset - 3 : 1);
        Background.drawPanel(graphics,80, 281, 160, 22, 0x2D221D, 0xffffff);
        Background.drawPanel(graphics,81, 282, 158, 20, 0x97A14F, 0xffffff);
        Dialog.drawText(graphics,"Ngân lượng:" + GameData.money, 160, 283, 0, 17);
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        String[] tips = new String[]{new StringBuffer("Xác nhận bán").append(GameData.itemNames[k]).append("X").append(attackPower).append("kh\u00f4ng?").toString(), GameData.itemNames[k] + "Đã bán thành công.", "Bán hàng thất bại, không trang bị"};
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        switch (menuState) {
            case 0:
                if (hasKeyBits(65536)) {
                    attackMode = 0;
                    headImage = null;
                    busy2 = false;
                    scrollOffset = 0;
                    cursor3 = 0;
                    subIndex = 0;
                    Dialog.setEnabled(false);
                    unloadImages(false);
                    loadGateImages();
                    int i = 0;
                    while (i < components.length) {
                        components[i].reset();
                        i++;
                    }
                    MapRenderer.active = false;
                    screenId = 7;
                    screens[0].enter(0, 1);
                    return;
                }
                if (hasKeyBits(2304)) {
                    if (j + scrollOffset - 1 > 0) {
                        cursor3++;
                        if (cursor3 > j + scrollOffset - 1) {
                            cursor3 = j + scrollOffset - 1;
                        }
                        if (cursor3 > 3 + scrollOffset) {
                            scrollOffset++;
                        }
                        Dialog.setEnabled(false);
                        Dialog.refresh();
                        return;
                    }
                    break;
                }
                if (hasKeyBits(1028)) {
                    if (j + scrollOffset - 1 > 0) {
                        cursor3--;
                        if (cursor3 < 0) {
                            cursor3 = 0;
                        }
                        if (cursor3 < scrollOffset) {
                            scrollOffset--;
                        }
                        Dialog.setEnabled(false);
                        Dialog.refresh();
                        return;
                    }
                    break;
                }
                if (hasKeyBits(16416)) {
                    // Rechecks the record under the cursor. With an empty list k is 0, so record 0
                    // decides between quantity selection and the failure message.
                    if (GameData.itemData[k * 9 + 6] > 0 && GameData.itemData[k * 9 + 7] == 4) {
                        menuState = 5;
                        attackPower = 1;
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
                graphics.drawString("" + new StringBuffer("Xác nhận bán").append(GameData.itemNames[k]).append("X").append(attackPower).append("kh\u00f4ng?"), 160, 96, 17);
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
                    // Selling needs no money check, so yes goes straight to the success message.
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
                    // Applied when the success message is dismissed. The quantity leaves the stock
                    // and half its value, rounded down, is paid: price 25 with quantity 3 pays 37.
                    GameData.itemData[k * 9 + 6] = GameData.itemData[k * 9 + 6] - attackPower;
                    GameData.money = GameData.money + (GameData.itemData[k * 9 + 8] * attackPower) / 2;
                    // Selling the last one drops the item from the list. Stepping back keeps the
                    // cursor and the window over the remaining items.
                    if (cursor3 <= scrollOffset || scrollOffset == 0) {
                        return;
                    }
                    scrollOffset--;
                    cursor3--;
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
                graphics.drawString("" + new StringBuffer("<< ").append(attackPower).append(" >>"), 160, 121, 17);
                graphics.drawString("" + new StringBuffer("Tổng cộng").append((GameData.itemData[k * 9 + 8] * attackPower) / 2).append("Ngân lượng"), 160, 146, 17);
                if (attackKind == 1) {
                    attackPower--;
                    if (attackPower <= 0) {
                        attackPower = 1;
                    }
                    if (!isRightPressed(false)) {
                        attackKind = 0;
                    }
                } else if (attackKind == 2) {
                    attackPower++;
                    // The quantity cannot exceed the amount owned.
                    if (attackPower > GameData.itemData[k * 9 + 6]) {
                        attackPower--;
                    }
                    if (!isUpPressed(false)) {
                        attackKind = 0;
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
                if (isRightPressed(true)) {
                    attackKind = 1;
                    return;
                } else if (isUpPressed(true)) {
                    attackKind = 2;
                    break;
                }
                break;
            default:
                break;
        }
    }

    private void drawUpgradeScreen() {
        // Upgrade menu with three entries, the selected one drawn in red. Confirm calls
        // Shop.startPurchase with the code for that entry.
        Background.drawBackground(graphics,images[2], 0, 0);
        // Shift binds looser than minus, so this is (30 - lineHeight) / 2, centring the title in a
        // 30 pixel band. A lineHeight of 20 gives y 5.
        Dialog.drawTitle(graphics,"Nâng Cấp", -1, 30 - GameListener.lineHeight >> 1, 0xEDFFA4, 0x673753, 20);
        // Entries are one line height plus 5 pixels apart, starting at y 80.
        int i = GameListener.lineHeight + 5;
        for (int j = 0; j < bonusNames.length; j++) {
            if (j == bonusIndex) {
                Dialog.drawTitle(graphics,bonusNames[j], -1, 80 + i * j, 16711680, 0, 20);
            } else {
                Dialog.drawTitle(graphics,bonusNames[j], -1, 80 + i * j, 0xffffff, 0, 20);
            }
        }
        Dialog.drawSoftKeys(graphics,"Xác nhận", "Quay lại");
        // 32768 also commits below in the same frame, after the purchase starts.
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
        // Up and down wrap around the three entries.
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
        // them to skillPoints by index, so skillPoints must be at least as long as bonusValues.
        // Either path needs bonusValues to be set.
        if (hasKeyBits(65536)) {
            attackMode = 0;
            for (int j = 0; j < bonusValues.length; j++) {
                GameData.bonusPoints += bonusValues[j];
                bonusValues[j] = 0;
            }
        } else if (hasKeyBits(32768)) {
            for (int j = 0; j < bonusValues.length; j++) {
                GameData.skillPoints[j] += bonusValues[j];
                bonusValues[j] = 0;
            }
        }
    }

    private void drawInfoScreen() {
        // Character stats and money. Confirm switches to attackMode 8.
        Background.drawBackground(graphics,images[2], 0, 0);
        FrameDrawer.drawFrame(graphics,images[9], 32, 5, 256, 30);
        Dialog.drawTitle(graphics,"Thông tin nhân vật", -1, 9, 0xEDFFA4, 0x673753, 20);
        FrameDrawer.drawFrame(graphics,images[6], 10, 117, 300, 46);
        Background.drawPanel(graphics,80, 281, 160, 22, 0x2D221D, 0xffffff);
        Background.drawPanel(graphics,81, 282, 158, 20, 0x97A14F, 0xffffff);
        Dialog.drawText(graphics,"Chỉ số sinh mênh:" + GameData.currentEnergy + "/" + GameData.getMaxHp(), 30, 40, 0, 20);
        Dialog.drawText(graphics,"Chỉ số nộ khí:" + GameData.progress + "/" + GameData.getMaxMp(), 30, 60, 0, 20);
        // Shown against a fixed maximum of 3.
        Dialog.drawText(graphics,"Điểm nộ khí:" + GameData.pieces + "/" + 3, 30, 80, 0, 20);
        Dialog.drawText(graphics,"Giá trị kinh nghiệm:" + GameData.experience + "/" + GameData.getExpToNext(), 30, 100, 0, 20);
        Dialog.drawText(graphics,"Ấn phím 5 chọn tên gọi", 160, 215, 0xffffff, 17);
        Dialog.drawText(graphics,"Tấn công:" + GameData.getAttack(), 20, 120, 0, 0);
        Dialog.drawText(graphics,"Phòng ngự:" + GameData.getDodge(), 165, 120, 0, 0);
        Dialog.drawText(graphics,"Tấn công như vũ bão:" + GameData.getCritRate(), 20, 140, 0, 0);
        Dialog.drawText(graphics,"Tránh né:" + GameData.getSpeed(), 165, 140, 0, 0);
        Dialog.drawText(graphics,"Ngân lượng:" + GameData.money, 160, 166, 0, 17);
        Dialog.drawSoftKeys(graphics,null, "Quay lại");
        // Back returns pending bonusValues to bonusPoints and resets the list cursor, as the
        // upgrade screen does.
        if (hasKeyBits(65536)) {
            attackMode = 0;
            for (int i = 0; i < bonusValues.length; i++) {
                GameData.bonusPoints += bonusValues[i];
                bonusValues[i] = 0;
            }
            scrollOffset = 0;
            cursor3 = 0;
        } else if (hasKeyBits(16416)) {
            attackMode = 8;
        }
    }
}
