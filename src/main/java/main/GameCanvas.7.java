package main;
import javax.microedition.lcdui.Image;

/**
 * This class draws and handles input for the region grid, the message boxes and the shop buy and
 * sell pages. Static fields are shared by every instance.
 */
public final class GameCanvas
extends GameBase
implements engine.GameListener {
    public engine.MenuState menu = new engine.MenuState();
    private Image backdrop;
    private Image[] backdropFrames;
    private static Image headImage;
    private static Image cursorImage;
    private static Image[] images;
    // Selected region, encoded as row * 100 + column.
    static int cursor2;
    private int[][] itemIds;
    private static byte[][] levelFlags;
    private int[][] hitMap;
    private int[] dropTable;
    private int bobPhase;
    static byte difficulty;
    static boolean dialogOpen;
    private static String[] inputBuffer;
    static byte menuState;
    static int attackMode;
    private int subIndex;
    private int cursor3;
    private int scrollOffset;
    private static boolean busy2;

    static {
        images = new Image[22];
        // Seven rows with one column each. A flag of 0 marks a region that is drawn and can be
        // selected.
        levelFlags = new byte[][]
            { {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        dialogOpen = false;
        // This is a queue of up to ten messages, and null marks a free slot.
        inputBuffer = new String[]
            {null, null, null, null, null, null, null, null, null, null};
        menuState = 0;
        difficulty = 0;
        attackMode = 0;
    }

    private void drawGrid() {
        engine.Background.drawImage(graphics, this.backdrop, 0, 0);
        for (int row = 0; row < levelFlags.length; ++row) {
            for (int col = 0; col < levelFlags[row].length; ++col) {
                if (levelFlags[row][col] != 0) continue;
                // hitMap[row] holds x,y pairs per column at indices col*2 and col*2+1. The source
                // frame is 48 by 46, taken from x = row * 48 in the strip.
                engine.Background.drawImageRegion(graphics, this.backdropFrames[1], this.hitMap[row][col << 1] + 40, this.hitMap[row][(col << 1) + 1] - 40, 48, 46, 0 + row * 48, 0);
            }
        }
        int found = 0;
        // Only the first region found with flag 0, scanning from the last row upward, gets the
        // marker. The found flag stops both loops.
        for (int row = levelFlags.length - 1; row > 0; --row) {
            for (int col = 0; col < levelFlags[row].length; ++col) {
                if (levelFlags[row][col] != 0) continue;
                GameCanvas.graphics.setClip(0, 0, 320, 240);
                GameCanvas.graphics.drawImage(cursorImage, this.hitMap[row][col << 1] + 17 + 40, this.hitMap[row][(col << 1) + 1] - cursorImage.getHeight() + 25 + (this.bobPhase << 1) - 40, 0);
                found = 1;
                break;
            }
            if (found == 0) continue;
            break;
        }
        // bobPhase can reach 2 between this increment and the modulo below, and 2 takes the else
        // branch. Between frames it stays in 0..1, so the marker above moves by 0 or 2 pixels.
        if (engine.FrameDrawer.isFrameTick(5)) {
            ++this.bobPhase;
        }
        if (this.bobPhase == 0) {
            // The x offsets add up to +56 from the region's x. The y offset is -60, or -62 on the
            // alternate phase.
            engine.Background.drawImageRegion(graphics, this.backdropFrames[0], this.hitMap[cursor2 / 100][cursor2 % 100 << 1] - 8 + 24 + 40, this.hitMap[cursor2 / 100][(cursor2 % 100 << 1) + 1] - 20 - 40, 16, 18, 0, 0);
        } else {
            engine.Background.drawImageRegion(graphics, this.backdropFrames[0], this.hitMap[cursor2 / 100][cursor2 % 100 << 1] - 8 + 24 + 40, this.hitMap[cursor2 / 100][(cursor2 % 100 << 1) + 1] - 22 - 40, 16, 18, 0, 0);
        }
        this.bobPhase %= 2;
        engine.Dialog.drawSoftKeys(graphics, "X\u00e1c nh\u1eadn", null);
        engine.Dialog.drawOutlinedText(graphics, regionNames[cursor2 / 100][cursor2 % 100], -1, 30 - engine.GameListener.lineHeight >> 1, 16777165, 4923904, 20);
        // Confirm acts only on regions whose flag is 0. It records the region's item id and
        // requests state 2 through nextState.
        if (GameCanvas.hasKeyBits(49184)) {
            if (levelFlags[cursor2 / 100][cursor2 % 100] == 0) {
                pendingItemId = this.itemIds[cursor2 / 100][cursor2 % 100];
                levelFlags[cursor2 / 100][cursor2 % 100] = 0;
                nextState = 2;
            }
        } else if (GameCanvas.hasKeyBits(4112)) {
            // Each link entry holds 5 values: the region, then its four neighbours.
            for (int entry = 0; entry < this.dropTable.length / 5; ++entry) {
                // Table values are encoded regions plus one, so a stored 101 means row 1, column 0
                // (encoded 100). Only the first entry for the current region is used, because of
                // the return below.
                if (cursor2 != this.dropTable[entry * 5] - 1) continue;
                // The cursor moves only onto a region whose flag is still 0. Otherwise it stays
                // where it is. If no entry matches, the cursor does not move.
                if (levelFlags[(this.dropTable[entry * 5 + 3] - 1) / 100][(this.dropTable[entry * 5 + 3] - 1) % 100] == 0) {
                    cursor2 = this.dropTable[entry * 5 + 3] - 1;
                }
                return;
            }
        } else if (GameCanvas.hasKeyBits(8256)) {
            for (int entry = 0; entry < this.dropTable.length / 5; ++entry) {
                if (cursor2 != this.dropTable[entry * 5] - 1) continue;
                if (levelFlags[(this.dropTable[entry * 5 + 4] - 1) / 100][(this.dropTable[entry * 5 + 4] - 1) % 100] == 0) {
                    cursor2 = this.dropTable[entry * 5 + 4] - 1;
                }
                return;
            }
        } else if (GameCanvas.hasKeyBits(1028)) {
            for (int entry = 0; entry < this.dropTable.length / 5; ++entry) {
                if (cursor2 != this.dropTable[entry * 5] - 1) continue;
                if (levelFlags[(this.dropTable[entry * 5 + 1] - 1) / 100][(this.dropTable[entry * 5 + 1] - 1) % 100] == 0) {
                    cursor2 = this.dropTable[entry * 5 + 1] - 1;
                }
                return;
            }
        } else {
            if (!GameCanvas.hasKeyBits(2304)) return;
            for (int entry = 0; entry < this.dropTable.length / 5; ++entry) {
                if (cursor2 != this.dropTable[entry * 5] - 1) continue;
                if (levelFlags[(this.dropTable[entry * 5 + 2] - 1) / 100][(this.dropTable[entry * 5 + 2] - 1) % 100] == 0) {
                    cursor2 = this.dropTable[entry * 5 + 2] - 1;
                }
                return;
            }
        }
    }

    private static void drawMessageBox(int index, int top, int height, int width) {
        engine.Background.drawPanel(GameCanvas.graphics, 0, 105, 320, height, 16756737, 16354824);
        engine.Background.drawPanel(GameCanvas.graphics, 3, 108, 314, height - 6, 16354824, 9324073);
        // The precedence works out as x = (6 + linePadding) >> 1. The text height is cut down to
        // whole lines: with height 60 and lineHeight 16, (54 / 16) * 16 gives 48 pixels.
        engine.Dialog.drawWrappedText(GameCanvas.graphics, GameCanvas.inputBuffer[index], 16777215, 320 - (318 - engine.GameListener.linePadding) + 4 >> 1, 110 + (20 - engine.GameListener.lineHeight >> 1), 320 - engine.GameListener.linePadding, engine.GameListener.lineHeight * ((height - 6) / engine.GameListener.lineHeight));
        // On confirm, text still typing is finished at once. A fully shown last page clears the
        // slot, which frees it for showMessage. If another page remains, nothing changes here.
        if (!GameCanvas.hasKeyBits(49184)) return;
        if (engine.Dialog.isPageShown()) {
            if (engine.Dialog.hasNextPage()) return;
            engine.Dialog.setTyping(false);
            inputBuffer[index] = null;
            return;
        }
        engine.Dialog.skipTyping();
    }

    private static void drawMessageBoxCentered(int index, int top, int height, int width) {
        engine.Dialog.drawWrappedText(GameCanvas.graphics, GameCanvas.inputBuffer[index], 16777215, 320 - (318 - engine.GameListener.linePadding) + 4 >> 1, 110 + (20 - engine.GameListener.lineHeight >> 1), 320 - engine.GameListener.linePadding, engine.GameListener.lineHeight * ((height - 6) / engine.GameListener.lineHeight));
        engine.Background.drawPanel(GameCanvas.graphics, 0, 105, 320, height, 16756737, 16354824);
        engine.Background.drawPanel(GameCanvas.graphics, 3, 108, 314, height - 6, 16354824, 9324073);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        // Anchor 17 is HCENTER | TOP, so the line is centred on x 160.
        GameCanvas.graphics.drawString(GameCanvas.inputBuffer[index], 160, 110 + (20 - engine.GameListener.lineHeight >> 1), 17);
        if (!GameCanvas.hasKeyBits(49184)) return;
        if (engine.Dialog.isPageShown()) {
            if (engine.Dialog.hasNextPage()) return;
            engine.Dialog.setTyping(false);
            inputBuffer[index] = null;
            return;
        }
        engine.Dialog.skipTyping();
    }

    /**
     * The message goes into the first free (null) slot. If all ten slots are full, it is dropped
     * and difficulty is not changed. dialogOpen is cleared in both cases.
     */
    public static void showMessage(String message, byte mode) {
        dialogOpen = false;
        for (int i = 0; i < inputBuffer.length; ++i) {
            if (inputBuffer[i] != null) continue;
            inputBuffer[i] = message;
            difficulty = mode;
            return;
        }
    }

    private void drawShopMenu() {
        engine.Background.drawImage(GameBase.graphics, images[2], 0, 0);
        // attackMode picks the page: 0 is the buy list, 1 the sell list, 2 and 3 the screens drawn
        // by the methods named below.
        switch (attackMode) {
            case 0: {
                String title = "Mua trang thi\u1ebft b\u1ecb";
                engine.Background.drawImage(GameBase.graphics, images[2], 0, 0);
                engine.FrameDrawer.drawFrame(GameBase.graphics, images[9], 32, 5, 256, 30);
                engine.Dialog.drawOutlinedText(GameBase.graphics, title, -1, 9, 15597476, 6764371, 20);
                engine.FrameDrawer.drawFrame(GameBase.graphics, images[7], 80, 40, 160, 30);
                engine.FrameDrawer.drawFrame(GameBase.graphics, images[9], 32, 38, 256, 123);
                engine.FrameDrawer.drawFrame(GameBase.graphics, images[9], 32, 165, 256, 60);
                for (int row = 0; row < 4; ++row) {
                    engine.FrameDrawer.drawFrame(GameBase.graphics, images[6], 55, 87 + row * 23 - 37, 192, 23);
                }
                engine.FrameDrawer.drawFrame(GameBase.graphics, images[5], 55, 87 + (this.cursor3 - this.scrollOffset) * 23 - 37, 192, 23);
                int shown = 0;
                int selected = 0;
                // Item records are 9 values long: [6] owned count, [7] type, [8] price.
                for (int item = this.scrollOffset; item < GameData.itemData.length / 9; ++item) {
                    // Listed items have type 0 to 3, a nonzero price, an owned count of 0, and are
                    // not in equip slots 1 to 4.
                    if ((GameData.itemData[item * 9 + 7] != 0 && GameData.itemData[item * 9 + 7] != 1 && GameData.itemData[item * 9 + 7] != 2 && GameData.itemData[item * 9 + 7] != 3 || GameData.itemData[item * 9 + 8] == 0 || GameData.itemData[item * 9 + 6] != 0 || GameData.equipSlots[1] == item || GameData.equipSlots[2] == item || GameData.equipSlots[3] == item || GameData.equipSlots[4] == item)) continue;
                    // Only four rows are drawn, but every match is counted. shown + scrollOffset
                    // serves as the list length for cursor bounds and the scroll bar.
                    if (shown < 4) {
                        engine.Dialog.drawText(GameBase.graphics, GameData.itemNames[item], 60, 87 + shown * 23 + 2 - 37, 16711680, 20);
                        engine.Dialog.drawText(GameBase.graphics, new StringBuffer().append(GameData.itemData[item * 9 + 8]).toString(), 242, 87 + shown * 23 + 2 - 37, 16711680, 24);
                        if (shown == this.cursor3 - this.scrollOffset) {
                            selected = item;
                        }
                    }
                    ++shown;
                }
                // If no row matches the cursor, selected stays 0, so item 0's note and price are
                // the ones used.
                if (shown + this.scrollOffset > 0) {
                    engine.Dialog.drawWrappedText(GameBase.graphics, GameData.notes[selected], 0, 42, 173, 236, 60);
                }
                // The scroll range is at least 1. For example, 6 listed items give 6 - 3 = 3.
                GameCanvas.drawScrollBar(GameBase.graphics, 262, 50, 92, this.scrollOffset, shown + this.scrollOffset - 3 > 1 ? shown + this.scrollOffset - 3 : 1);
                engine.Background.drawPanel(GameBase.graphics, 80, 281, 160, 22, 2957853, 16777215);
                engine.Background.drawPanel(GameBase.graphics, 81, 282, 158, 20, 9937231, 16777215);
                engine.Dialog.drawText(GameBase.graphics, new StringBuffer().append("Ng\u00e2n l\u01b0\u1ee3ng:").append(GameData.money).toString(), 160, 283, 0, 17);
                String[] prompts = new String[]{new StringBuffer().append("X\u00e1c nh\u1eadn mua").append(GameData.itemNames[selected]).append("kh\u00f4ng?").toString(), new StringBuffer().append(GameData.itemNames[selected]).append("Mua h\u00e0ng th\u00e0nh c\u00f4ng").toString(), "Mua h\u00e0ng th\u1ea5t b\u1ea1i, ng\u00e2n l\u01b0\u1ee3ng kh\u00f4ng \u0111\u1ee7."};
                engine.Dialog.drawSoftKeys(GameBase.graphics, null, "Quay l\u1ea1i");
                // menuState 0 is the list, 1 and 2 are the prompt with yes or no highlighted, 3 is
                // the success message and 4 is the failure message.
                switch (menuState) {
                    case 0: {
                        // The back key tears the shop down: it resets the cursor and scroll,
                        // unloads images, loads the gate images, resets every subsystem, turns off
                        // map rendering and requests state 7.
                        if (GameCanvas.hasKeyBits(65536)) {
                            attackMode = 0;
                            headImage = null;
                            busy2 = false;
                            this.scrollOffset = 0;
                            this.cursor3 = 0;
                            this.subIndex = 0;
                            engine.Dialog.setTyping(false);
                            this.unloadImages(false);
                            this.loadGateImages();
                            for (int s = 0; s < subsystems.length; ++s) {
                                subsystems[s].reset();
                            }
                            engine.MapRenderer.enabled = false;
                            nextState = 7;
                            players[0].setState(0, 1);
                            break;
                        }
                        if (GameCanvas.hasKeyBits(2304)) {
                            if (shown + this.scrollOffset - 1 > 0) {
                                ++this.cursor3;
                                if (this.cursor3 > shown + this.scrollOffset - 1) {
                                    this.cursor3 = shown + this.scrollOffset - 1;
                                }
                                // The page holds four rows. Moving the cursor to index
                                // scrollOffset + 4 scrolls down by one, so from offset 0 a cursor
                                // of 4 gives offset 1.
                                if (this.cursor3 > 3 + this.scrollOffset) {
                                    ++this.scrollOffset;
                                }
                                engine.Dialog.setTyping(false);
                                engine.Dialog.resetScroll();
                            }
                            break;
                        }
                        if (GameCanvas.hasKeyBits(1028)) {
                            if (shown + this.scrollOffset - 1 > 0) {
                                --this.cursor3;
                                if (this.cursor3 < 0) {
                                    this.cursor3 = 0;
                                }
                                if (this.cursor3 < this.scrollOffset) {
                                    --this.scrollOffset;
                                }
                                engine.Dialog.setTyping(false);
                                engine.Dialog.resetScroll();
                            }
                            break;
                        }
                        // The yes/no prompt opens only when the selected item has a nonzero price.
                        if (!GameCanvas.hasKeyBits(16416) || GameData.itemData[selected * 9 + 8] == 0) break;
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
                            // Funds are checked here, but the money is only taken when the success
                            // message is dismissed.
                            if (GameData.money >= GameData.itemData[selected * 9 + 8]) {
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
                        GameData.itemData[selected * 9 + 6]++;
                        GameData.money -= GameData.itemData[selected * 9 + 8];
                        // A bought item now has a nonzero owned count and drops out of the list.
                        // When the list is scrolled and the cursor is not on the top row, both
                        // step back by one.
                        if (this.cursor3 <= this.scrollOffset || this.scrollOffset == 0) break;
                        --this.scrollOffset;
                        --this.cursor3;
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
                // This runs every frame after the switch. It keeps cursor3 within 0..shown +
                // scrollOffset - 1, and an empty list ends at 0.
                if (this.cursor3 > shown + this.scrollOffset - 1) {
                    this.cursor3 = shown + this.scrollOffset - 1;
                }
                if (this.cursor3 >= 0) return;
                this.cursor3 = 0;
                return;
            }
            case 1: {
                this.drawSellMenu();
                return;
            }
            case 2: {
                this.drawBuyScreen();
                return;
            }
            case 3: {
                this.drawSellScreen();
                return;
            }
        }
    }

    // Draws a 3-slice panel: top and bottom thirds of the image with the middle third tiled between them.
    private static void drawTiledPanel(Image image, int x, int y, int height) {
        // Each pass draws one middle slice below the top cap and one above the bottom cap, meeting
        // in the centre. With a 30-pixel image (10-pixel slices) and height 60 this gives (60 -
        // 20) / 2 / 10 + 1 = 3 passes. The image must be at least 3 pixels tall, or the slice size
        // is 0 and the division throws.
        for (int i = 0; i < (height - (image.getHeight() / 3 << 1)) / 2 / (image.getHeight() / 3) + 1; ++i) {
            GameCanvas.graphics.setClip(0, y + image.getHeight() / 3 + i * image.getHeight() / 3, image.getWidth(), image.getHeight() / 3);
            // The image is drawn one slice higher than the clip, so only its middle third shows
            // inside the clip.
            GameCanvas.graphics.drawImage(image, 0, y + image.getHeight() / 3 + i * image.getHeight() / 3 - image.getHeight() / 3, 0);
            GameCanvas.graphics.setClip(0, y + height - image.getHeight() / 3 - image.getHeight() / 3 - i * image.getHeight() / 3, image.getWidth(), image.getHeight() / 3);
            GameCanvas.graphics.drawImage(image, 0, y + height - image.getHeight() / 3 - image.getHeight() / 3 - i * image.getHeight() / 3 - image.getHeight() / 3, 0);
        }
        GameCanvas.graphics.setClip(0, y, image.getWidth(), image.getHeight() / 3);
        GameCanvas.graphics.drawImage(image, 0, y, 0);
        GameCanvas.graphics.setClip(0, y + height - image.getHeight() / 3, image.getWidth(), image.getHeight() / 3);
        // The image is drawn two slices higher, so only its bottom third lands inside the clip.
        GameCanvas.graphics.drawImage(image, 0, y + height - image.getHeight() / 3 - (image.getHeight() / 3 << 1), 0);
    }

    private void drawSellMenu() {
        String title = "B\u00e1n trang thi\u1ebft b\u1ecb";
        engine.Background.drawImage(GameBase.graphics, images[2], 0, 0);
        engine.FrameDrawer.drawFrame(GameBase.graphics, images[9], 32, 5, 256, 30);
        engine.Dialog.drawOutlinedText(GameBase.graphics, title, -1, 9, 15597476, 6764371, 20);
        engine.FrameDrawer.drawFrame(GameBase.graphics, images[7], 80, 40, 160, 30);
        engine.FrameDrawer.drawFrame(GameBase.graphics, images[9], 32, 38, 256, 123);
        engine.FrameDrawer.drawFrame(GameBase.graphics, images[9], 32, 165, 256, 60);
        for (int row = 0; row < 4; ++row) {
            engine.FrameDrawer.drawFrame(GameBase.graphics, images[6], 55, 87 + row * 23 - 37, 160, 23);
        }
        engine.FrameDrawer.drawFrame(GameBase.graphics, images[5], 55, 87 + (this.cursor3 - this.scrollOffset) * 23 - 37, 160, 23);
        int shown = 0;
        int selected = 0;
        for (int item = this.scrollOffset; item < GameData.itemData.length / 9; ++item) {
            // Only type 0 to 3 items with an owned count above 0 are listed. Equipped items are
            // not excluded here.
            if ((GameData.itemData[item * 9 + 7] != 0 && GameData.itemData[item * 9 + 7] != 1 && GameData.itemData[item * 9 + 7] != 2 && GameData.itemData[item * 9 + 7] != 3 || GameData.itemData[item * 9 + 6] <= 0)) continue;
            if (shown < 4) {
                engine.Dialog.drawText(GameCanvas.graphics, GameData.itemNames[item], 135, 87 + shown * 23 + 2 - 37, 16711680, 17);
                if (shown == this.cursor3 - this.scrollOffset) {
                    selected = item;
                }
            }
            ++shown;
        }
        if (shown + this.scrollOffset > 0) {
            engine.Dialog.drawWrappedText(GameCanvas.graphics, GameData.notes[selected], 0, 42, 173, 236, 80);
        }
        GameCanvas.drawScrollBar(GameCanvas.graphics, 230, 50, 92, this.scrollOffset, shown + this.scrollOffset - 3 > 1 ? shown + this.scrollOffset - 3 : 1);
        engine.Background.drawPanel(GameCanvas.graphics, 80, 281, 160, 22, 2957853, 16777215);
        engine.Background.drawPanel(GameCanvas.graphics, 81, 282, 158, 20, 9937231, 16777215);
        engine.Dialog.drawText(GameCanvas.graphics, new StringBuffer().append("Ng\u00e2n l\u01b0\u1ee3ng:").append(GameData.money).toString(), 160, 283, 0, 17);
        engine.Dialog.drawSoftKeys(GameCanvas.graphics, null, "Quay l\u1ea1i");
        String[] prompts = new String[]{new StringBuffer().append("X\u00e1c nh\u1eadn b\u00e1n").append(GameData.itemNames[selected]).append("kh\u00f4ng??").toString(), new StringBuffer().append(GameData.itemNames[selected]).append("\u0110\u00e3 b\u00e1n th\u00e0nh c\u00f4ng.").toString(), "B\u00e1n h\u00e0ng th\u1ea5t b\u1ea1i, kh\u00f4ng trang b\u1ecb"};
        engine.Dialog.drawSoftKeys(GameBase.graphics, null, "Quay l\u1ea1i");
        switch (menuState) {
            case 0: {
                if (GameCanvas.hasKeyBits(65536)) {
                    attackMode = 0;
                    headImage = null;
                    busy2 = false;
                    this.scrollOffset = 0;
                    this.cursor3 = 0;
                    this.subIndex = 0;
                    engine.Dialog.setTyping(false);
                    this.unloadImages(false);
                    this.loadGateImages();
                    for (int s = 0; s < subsystems.length; ++s) {
                        subsystems[s].reset();
                    }
                    engine.MapRenderer.enabled = false;
                    nextState = 7;
                    players[0].setState(0, 1);
                    return;
                }
                if (GameCanvas.hasKeyBits(2304)) {
                    if (shown + this.scrollOffset - 1 > 0) {
                        ++this.cursor3;
                        if (this.cursor3 > shown + this.scrollOffset - 1) {
                            this.cursor3 = shown + this.scrollOffset - 1;
                        }
                        if (this.cursor3 > 3 + this.scrollOffset) {
                            ++this.scrollOffset;
                        }
                        engine.Dialog.setTyping(false);
                        engine.Dialog.resetScroll();
                    }
                    return;
                }
                if (GameCanvas.hasKeyBits(1028)) {
                    if (shown + this.scrollOffset - 1 > 0) {
                        --this.cursor3;
                        if (this.cursor3 < 0) {
                            this.cursor3 = 0;
                        }
                        if (this.cursor3 < this.scrollOffset) {
                            --this.scrollOffset;
                        }
                        engine.Dialog.setTyping(false);
                        engine.Dialog.resetScroll();
                    }
                    return;
                }
                if (!GameCanvas.hasKeyBits(16416)) break;
                // Confirm goes to the prompt only while an item is owned. Otherwise it goes to the
                // failure message.
                if (GameData.itemData[selected * 9 + 6] > 0) {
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
                    // Selling has no further check once the prompt is accepted.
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
                GameData.itemData[selected * 9 + 6]--;
                // Items sell back for half their price.
                GameData.money += GameData.itemData[selected * 9 + 8] / 2;
                // An item sold down to a count of 0 leaves the list, so the cursor and scroll step
                // back as in the buy page.
                if (this.cursor3 <= this.scrollOffset || this.scrollOffset == 0) break;
                --this.scrollOffset;
                --this.cursor3;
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

}
