package main;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import engine.Background;
import engine.Dialog;
import engine.FrameDrawer;
import engine.GameListener;
import engine.MapRenderer;
import engine.MenuState;

/**
 * Main game screen. It draws the HUD, cloud and splash effects, the pause and option menus and the
 * number-entry dialog, and it keeps the on-screen message slots. Most state is static, so every
 * instance shares it.
 */
public final class GameCanvas extends GameBase implements GameListener {

    private Image bossHpImage;
    private static Image vo;
    private Image tmpbar1;
    private Image tmpbar2;
    private Image itemIcons;
    private static Image headImage;
    private static Image tinh3;
    private static Image[] ngu = new Image[2];
    private static Image duaTinh;
    private static Image[] images = new Image[22];
    public static boolean blocked = false;
    private static int[] keyCodes = {39, 1, 2, 3, 4, 5, 35, 36};
    private static int currentDelay;
    private static int messageTimer = 0;
    private static int comboTimer = 0;
    private static int[] pendingMapOrders;
    private static int menuPage;
    private static int ePage;
    private static boolean mapTransitioning = false;
    private static boolean autoMapPlaying = false;
    static boolean deathPending = false;
    static byte gameOver = 0;
    static int subState = 0;
    private int upOffset;
    private static int cloudW;
    private static int cloudH;
    private static int cloudScX;
    static boolean invincible;
    private static byte speed;
    private static byte direction;
    private static int splashOffset;
    private static int[] enemyTimers;
    private static int eventSize;
    private static boolean headLoading;
    private static int[] cooldowns;
    private static int cooldownIndex;
    private static int[][] messageSlots;
    private static String[] messageTexts;
    private static int lastMessageSlot;
    private static int equipTimer;
    private boolean canCheck;
    private int[][][] bossZones;
    private int giftX;
    private int giftY;
    private int giftW;
    private int giftH;
    public static String tel;
    public static boolean send;
    private static boolean isDrawMSG;
    private static boolean bannerLeft;
    public MenuState menu = new MenuState();

    private void drawSpriteFrames() {
        // bossZones is indexed by map group (mapId / 100) and by map number within the group,
        // counted from 1. Map 203 uses bossZones[2][2]. Each record holds 6 ints: x, y and a flag
        // in field 3.
        for (int i = 0; i < bossZones[mapId / 100][mapId % 100 - 1].length / 6; ++i) {
            if (vo != null) {
                g.setClip(0, 0, 320, 240);
                // Flag 0 draws the image so it ends at x. Any other flag draws it at x through
                // drawImageAnchored. Either way it sits 50 px above y.
                if (bossZones[mapId / 100][mapId % 100 - 1][3 + i * 6] == 0) {
                    g.drawImage(vo, bossZones[mapId / 100][mapId % 100 - 1][0 + i * 6] - cameraX - vo.getWidth(),
                            bossZones[mapId / 100][mapId % 100 - 1][1 + i * 6] - 50 - cameraY, 0);
                    continue;
                }
                Background.drawImageAnchored(g, vo, bossZones[mapId / 100][mapId % 100 - 1][0 + i * 6] - cameraX,
                        bossZones[mapId / 100][mapId % 100 - 1][1 + i * 6] - 50 - cameraY, 0);
            }
        }
    }

    /**
     * Clouds are drawn only on maps 100 to 199. Three pieces of one sheet scroll left at 3, 2 and
     * 1 px per call. Each offset starts at screen x 320, just past the right edge, and snaps back
     * to 0 once below -480. cloudW does so after 161 calls.
     */
    public static void drawClouds() {
        if (mapId / 100 == 1) {
            if (duaTinh == null) {
                try {
                    duaTinh = Image.createImage("/yun.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            g.setClip(cloudW + 320, 70, 85, 24);
            g.drawImage(duaTinh, cloudW + 320, 70, 0);
            g.setClip(cloudH + 320, 30, 31, 10);
            // The image is drawn 54 px left of the clip and at y 1. That shows sheet area x 54 to
            // 85, y 29 to 39.
            g.drawImage(duaTinh, cloudH + 320 - 54, 1, 0);
            g.setClip(cloudScX + 320 - 30, 50, 52, 13);
            // Drawn at y 25 under a clip at y 50, this shows sheet rows 25 to 38.
            g.drawImage(duaTinh, cloudScX + 320 - 30, 25, 0);
            cloudW -= 3;
            if (cloudW < -480) {
                cloudW = 0;
            }
            cloudH -= 2;
            if (cloudH < -480) {
                cloudH = 0;
            }
            --cloudScX;
            if (cloudScX < -480) {
                cloudScX = 0;
            }
        }
    }

    /**
     * A four-phase effect stepped once per call by direction. Phase 0 draws both halves at the
     * sprite. Phase 1 adds a beam speed px wide. Phase 2 shrinks the beam and starts the splash
     * rising. Phase 3 only raises the splash. Sprite coordinates carry 8 fraction bits, hence >>
     * 8.
     */
    private static void drawSplashTransition() {
        if (invincible) {
            if (images[21] == null) {
               try {
                    images[21] = Image.createImage("/splash21.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Sprite spr = sprites[0];
            if (direction == 0) {
                // Anchor 40 is BOTTOM|RIGHT and anchor 36 is BOTTOM|LEFT. Each half is clipped to
                // a 45x66 box on its own side of the sprite.
                g.setClip((spr.x >> 8) - cameraX - 45, (spr.y >> 8) - cameraY - 66, 45, 66);
                g.drawImage(images[21], (spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY, 40);
                g.setClip((spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY - 66, 45, 66);
                Background.drawImageAnchored(g, images[21], (spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY, 36);
                ++direction;
                return;
            }
            if (direction == 1) {
                g.setClip(0, 0, 320, 240);
                g.setColor(16306264);
                g.fillRect((spr.x >> 8) - cameraX - speed / 2 - 4, (spr.y >> 8) - cameraY - 271, speed + 8, 271);
                g.setColor(16316664);
                g.fillRect((spr.x >> 8) - cameraX - speed / 2, (spr.y >> 8) - cameraY - 271, speed, 271);
                g.setClip((spr.x >> 8) - cameraX - 45, (spr.y >> 8) - cameraY - 66, 45, 66);
                g.drawImage(images[21], (spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY, 40);
                g.setClip((spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY - 66, 45, 66);
                Background.drawImageAnchored(g, images[21], (spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY, 36);
                ++direction;
                // With speed 50, phase 1 leaves 40. Phase 2 then takes four calls (40, 30, 20, 10)
                // before speed reaches 0.
                speed -= 10;
                return;
            }
            if (direction == 2) {
                g.setClip(0, 0, 320, 240);
                g.setColor(16306264);
                g.fillRect((spr.x >> 8) - cameraX - speed / 2 - 4, (spr.y >> 8) - cameraY - 271, speed + 8, 271);
                g.setColor(16316664);
                g.fillRect((spr.x >> 8) - cameraX - speed / 2, (spr.y >> 8) - cameraY - 271, speed, 271);
                g.setClip((spr.x >> 8) - cameraX - 29, (spr.y >> 8) - cameraY - 33 - splashOffset, 58, 33);
                // Anchor 17 is HCENTER|TOP. The splash rises 20 px per call.
                g.drawImage(images[21], (spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY - 9 - 33 - splashOffset, 17);
                splashOffset += 20;
                speed -= 10;
                if (speed <= 0) {
                    ++direction;
                    speed = 50;
                    return;
                }
                return;
            }
            g.setClip((spr.x >> 8) - cameraX - 29, (spr.y >> 8) - cameraY - 33 - splashOffset, 58, 33);
            g.drawImage(images[21], (spr.x >> 8) - cameraX, (spr.y >> 8) - cameraY - 9 - 33 - splashOffset, 17);
            splashOffset += 20;
            // After 12 calls at 20 px the splash has cleared the 240 px screen. Then every field
            // returns to its starting value so the effect can run again.
            if (splashOffset >= 240) {
                invincible = false;
                speed = 50;
                direction = 0;
                splashOffset = 0;
            }
        }
    }

    // Appends one record of eventSize ints; its fifth value starts at zero.
    public static void addEvent(int first, int second, int third, int fourth) {
        // eventSize must be at least 5 because the fifth slot of the new record is written. Every
        // call copies the whole array.
        int count = 0;
        if (enemyTimers != null) {
            count = enemyTimers.length;
        }
        int[] grown = new int[count + eventSize];

        for (int i = 0; i < count; ++i) {
            grown[i] = enemyTimers[i];
        }

        grown[grown.length - eventSize] = first;
        grown[grown.length - eventSize + 1] = second;
        grown[grown.length - eventSize + 2] = third;
        grown[grown.length - eventSize + 3] = fourth;
        grown[grown.length - eventSize + 4] = 0;
        enemyTimers = null;
        enemyTimers = grown;
    }

    private void openPauseMenu() {
        screenState = 9;
        cursor = 1;
        // The same array object as keyCodes, not a copy. Usable cursor positions are 1 to length -
        // 3, which is 1 to 5 for 8 entries.
        pendingMapOrders = keyCodes;
        ePage = 0;

        // Entries with bit 0x20000 set are disabled and skipped by the cursor.
        for (int i = 1; i <= pendingMapOrders.length - 3; ++i) {
            if ((pendingMapOrders[i] & 131072) == 0) {
                ++ePage;
            }
        }

        // The search runs only when at least one entry is enabled. With none enabled the loop
        // could never stop.
        if (ePage > 0) {
            while ((pendingMapOrders[cursor] & 131072) != 0) {
                ++cursor;
                if (cursor > pendingMapOrders.length - 3) {
                    cursor = 1;
                }
            }
        }

        equipTimer = 0;
        menuPage = -1;
        param = 0;
        menu.clear();
        unloadImages(false);

        // Any failed load is ignored and leaves its slot null. drawOptionList later draws images
        // 2, 5, 6 and 9.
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

        if (reloadMenu) {
            menu.open("menu", true, 1);
        }
    }

    public static void loadHead(int id) {
        // Set for every id, but only id 1 loads an image. While it is set, drawMenu ignores both
        // soft keys.
        headLoading = true;

        try {
            switch (id) {
                case 1:
                    headImage = Image.createImage("/head6.png");
                    bannerLeft = true;
                    isDrawMSG = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void drawMenu() {
        if (MapRenderer.busy) {
            return;
        }

        // Messages climb 2 px per frame, right-aligned to the 320 px edge. A slot is freed once
        // its y drops below -20.
        for (int i = 0; i < messageSlots.length; ++i) {
            if (messageSlots[i][0] == 1) {
                g.setClip(0, 0, 320, 60);
                g.setColor(16777215);
                g.setFont(GameListener.font);
                g.drawString(messageTexts[i],
                        320 - GameListener.font.stringWidth(messageTexts[i]),
                        messageSlots[i][1], 20);
                messageSlots[i][1] -= 2;
                if (messageSlots[i][1] < -20) {
                    messageSlots[i][0] = 0;
                }
            }
        }

        int hudX = 40;
        int hudY = 120;
        if (currentDelay >= 1) {
            Background.drawRegion(g, ngu[1], 140, 33, 26, 29, 200, 0);
            if (currentDelay / 10 > 0) {
                Background.drawDigit(g, ngu[0], currentDelay / 10, 120, 40, 15, 14, 1);
            }

            // The ones digit is drawn in the large style for the first two frames after
            // messageTimer reaches 0, then in the small style.
            switch (messageTimer) {
                case 0:
                case 1:
                    Background.drawDigit(g, ngu[1], currentDelay % 10, 120, 36, 20, 19, 0);
                    ++messageTimer;
                    break;
                default:
                    Background.drawDigit(g, ngu[0], currentDelay % 10, 120, 40, 15, 14, 0);
            }

            // The combo display clears when comboTimer counts down to exactly 0.
            --comboTimer;
            if (comboTimer == 0) {
                currentDelay = 0;
            }
        }

        Background.fillBar(g, 51, 22, 68, 6, 1312512, 1312512);
        Background.fillBar(g, 51, 32, 63, 6, 1312512, 1312512);
        // Bar widths scale to 68 and 63 px with integer division. 50 energy of 200 max gives 17
        // px. getMaxHp() and getMaxMp() must be nonzero.
        Background.fillBar(g, 51, 22, 68 * GameData.currentEnergy / GameData.getMaxHp(), 6, 16635190, 16635190);
        Background.fillBar(g, 51, 24, 68 * GameData.currentEnergy / GameData.getMaxHp(), 4, 13998851, 13998851);
        Background.fillBar(g, 51, 32, 63 * GameData.progress / GameData.getMaxMp(), 6, 4564203, 4564203);
        Background.fillBar(g, 51, 34, 63 * GameData.progress / GameData.getMaxMp(), 4, 1599133, 1599133);
        Background.drawImage(g, this.tmpbar1, 0, 0);
        // itemData holds 9 ints per item. Field 7 of the item in equipSlots[1] picks a 20 px
        // column.
        Background.drawRegion(g, this.tmpbar2, 19, 39, 20, 20, GameData.itemData[GameData.equipSlots[1] * 9 + 7] * 20, 0);
        g.setClip(0, 0, 320, 240);
        // Levels 0 to 9 are drawn at x 9 with a 0 added at x 2.
        Background.drawDigit(g, tinh3, GameData.playerLevel, GameData.playerLevel / 10 == 0 ? 9 : 2, 37, 7, 7, 0);
        if (GameData.playerLevel / 10 == 0) {
            Background.drawDigit(g, tinh3, 0, 2, 37, 7, 7, 0);
        }

        g.setColor(16645954);

        for (int i = 0; i < GameData.pieces; ++i) {
            // One dot per piece, spaced 8 px apart.
            g.fillArc(52 + (i << 3), 41, 5, 5, 0, 360);
        }

        if (!paused && gameOver == 0 && !autoMapPlaying && this.upOffset == 0) {
            Background.drawRegion(g, this.bossHpImage, 135, 216, 23, 23, 0, 0);
            Background.drawRegion(g, this.bossHpImage, 110, 216, 23, 23, 0, 0);
            Background.drawRegion(g, this.bossHpImage, 160, 216, 23, 23, 0, 0);
            Background.drawRegion(g, this.bossHpImage, 185, 216, 23, 23, 0, 0);
            Background.drawRegion(g, this.itemIcons, 113, 219, 17, 17, 34, 0);
            if (GameData.itemData[GameData.equipSlots[1] * 9 + 7] == 0) {
                Background.drawRegion(g, this.itemIcons, 138, 219, 17, 17, 0, 0);
            } else if (GameData.itemData[GameData.equipSlots[1] * 9 + 7] == 1) {
                Background.drawRegion(g, this.itemIcons, 138, 219, 17, 17, 17, 0);
            }

            if (GameData.itemData[150] > 0) {
                Background.drawRegion(g, this.itemIcons, 163, 219, 17, 17, 51, 0);
            } else if (GameData.itemData[159] > 0) {
                Background.drawRegion(g, this.itemIcons, 163, 219, 17, 17, 51, 0);
            }

            if (GameData.itemData[168] > 0) {
                Background.drawRegion(g, this.itemIcons, 188, 219, 17, 17, 68, 0);
            }

            Background.drawRegion(g, this.bossHpImage, 152, 233, 7, 7, 32, 0);
            Background.drawRegion(g, this.bossHpImage, 127, 233, 7, 7, 24, 16);
            Background.drawRegion(g, this.bossHpImage, 177, 233, 7, 7, 24, 8);
            Background.drawRegion(g, this.bossHpImage, 202, 233, 7, 7, 24, 0);
            if (GameData.selectedIndex >= 0) {
                Background.drawRegion(g, null, 144, 222, 12, 12,
                        (GameData.selectedIndex - (GameData.selectedIndex >= 37 ? 37 : 18)) * 12, 0);
            }

            if (GameData.hoverIndex >= 0) {
                Background.drawRegion(g, null, 164, 222, 12, 12,
                        (GameData.hoverIndex - (GameData.hoverIndex >= 37 ? 37 : 18)) * 12, 0);
            }

            // Item 150 restores a flat 150. When it is gone, item 159 restores half of max HP.
            // Items are used only while energy is above 0.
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

            Dialog.drawButtons(g, "Menu", "M\u1eadt k\u00edp");
            if (!gameOverFlag && screenState == 7 && !deathPending) {
                if (hasKeyBits(65536) && GameData.currentEnergy > 0) {
                    Dialog.setActive(false);
                    // Returns before the pause-key check, so nothing else is handled this frame.
                    if (headLoading) {
                        return;
                    }

                    this.loadCommonImages();
                    subState = 0;
                    screenState = 17;
                } else if (hasKeyBits(32768) && !headLoading) {
                    this.openPauseMenu();
                }
            }
        }

    }

    public static void setScoreDigits(int score, int extra) {
        // A negative score is written into all four slots as is and stops the transition.
        if (score < 0) {
            cooldowns[0] = score;
            cooldowns[1] = score;
            cooldowns[2] = score;
            cooldowns[3] = score;
            mapTransitioning = false;
        } else {
            cooldownIndex = 0;
            // Stored ones first. 1234 gives [4, 3, 2, 1]. The last slot is not capped: 12345
            // stores 12 there.
            cooldowns[0] = score % 10;
            cooldowns[1] = score / 10 % 10;
            cooldowns[2] = score / 100 % 10;
            cooldowns[3] = score / 1000;
            mapTransitioning = true;
        }
    }

    public static void addMessage(String text) {
        // When every slot is busy the text is dropped.
        for (int slot = 0; slot < messageSlots.length; ++slot) {
            if (messageSlots[slot][0] == 0) {
                messageTexts[slot] = text;
                messageSlots[slot][0] = 1;
                messageSlots[slot][1] = 60;
                // If the previous message has risen less than 20 px, the new one starts 20 px
                // below it. Previous at y 50 means new at y 70. A freed previous slot sits below
                // -20, so it never triggers this.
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
        GameData.notes = null;
        GameData.itemData = null;
        GameData.textLines = null;
        GameData.pairData = null;
        GameData.slotStats = null;
        GameData.dialogues = null;
        // The data tables are released before the images are unloaded and the title images
        // reloaded. The screen then returns to state 5.
        this.unloadImages(true);
        loadSplashImage(1, "/splash1.png");
        loadSplashImage(4, "/splash4.png");
        loadSplashImage(2, "/splash2.png");
        loadSplashImage(6, "/splash6.png");
        loadSplashImage(9, "/splash9.png");
        loadSplashImage(18, "/splash18.png");
        loadSplashImage(19, "/splash19.png");
        loadSplashImage(20, "/splash20.png");
        param = 0;
        cursor = 1;
        this.canCheck = false;
        menuPage = -1;
        this.giftX = 0;
        this.giftY = 0;
        this.giftW = 0;
        this.giftH = 0;
        if (reloadMenu) {
            menu.open("menu", true, 1);
        }

        screenState = 5;
    }

    private static void drawDialog(String[] texts, int selection, int page) {
        // About the number of characters across 560 px, less 8. A charWidth of 8 gives 62.
        int maxLength = 560 / GameListener.charWidth - 8;
        if (texts == null) {
            return;
        }

        Background.fillScreen(g, 536648);
        Dialog.drawText(g, "T\u1eb7ng game Free", -1, 0, 16777215, 0, 20);
        Dialog.drawText(g, texts[0], 5, 40, 16777215, 0, 0);
        Background.fillRect(g, 5, 40 + GameListener.cellWidth + 5, 280, GameListener.cellWidth + 5, 16777215);
        Dialog.drawButtons(g, "\u0110\u1ed3ng \u00fd", "B\u1ecf qua");
        if (hasKeyBits(32768)) {
            // tel must be non-null here, since its length is read before any check.
            if (tel.length() > 0) {
                Shop.startPurchase(5);
            }
        } else if (hasKeyBits(65536)) {
            Dialog.setActive(false);
            screenState = 5;
        }

        boolean key0Pressed;
        if (GameData.currentEnergy >= 0 && !paused && !blocked) {
            key0Pressed = (keyState & 1) != 0;
        } else {
            key0Pressed = false;
        }

        // At most one digit is added per call, taken from the first key that matches. While send
        // is set, digits 2, 4, 5, 6 and 8 are refused, but 0, 1, 3, 7 and 9 are still accepted.
        if (key0Pressed) {
            if (tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("0");
            }
        } else if (isSelectPressed(true)) {
            if (tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("1");
            }
        } else if ((keyState & 4) != 0) {
            if (!send && tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("2");
            }
        } else if (isBackPressed(true)) {
            if (tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("3");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (keyState & 16) != 0) {
            if (!send && tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("4");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (keyState & 32) != 0) {
            if (!send && tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("5");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (keyState & 64) != 0) {
            if (!send && tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("6");
            }
        } else if (isStartPressed(true)) {
            if (tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("7");
            }
        } else if ((GameData.currentEnergy < 0 || paused || blocked) ? false : (keyState & 256) != 0) {
            if (!send && tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("8");
            }
        } else if (isMenuPressed(true)) {
            if (tel.length() < maxLength) {
                tel = String.valueOf(String.valueOf(tel)).concat("9");
            }
        }

        // Deleting a character also sets send, and returns before tel is drawn this frame.
        if (hasKeyBits(4096)) {
        	 if (tel.length() != 0) {
                 send = true;
                 tel = tel.substring(0, tel.length() - 1);
                 return;
             }
             if (tel.length() < 0) {
                 send = false;
             }
        }

        if (tel != null) {
            Dialog.drawText(g, tel, 7, 40 + GameListener.cellWidth + 5, 0, 16777215, 20);
        }

    }

    private static void drawOptionList(String[] options, int selected, boolean flag, boolean canGoBack, int value) {
        Background.drawImage(g, images[2], 0, 0);
        FrameDrawer.drawFrame(g, images[9], 32, 12, 256, 30);
        // options[0] is the title. Each following entry is a 30 px row at a 31 px pitch from y 62,
        // so the third row sits at y 124. A selected value outside the rows highlights nothing.
        Dialog.drawText(g, options[0], -1, 16, 15597476, 6764371, 20);

        for (int i = 0; i < options.length - 1; ++i) {
            if (selected == i) {
                FrameDrawer.drawFrame(g, images[5], 54, 62 + i * 31, 212, 30);
                Dialog.drawText(g, options[i + 1], -1, 62 + i * 31 + 4, 15597476, 4259840, 20);
            } else {
                FrameDrawer.drawFrame(g, images[6], 54, 62 + i * 31, 212, 30);
                Dialog.drawText(g, options[i + 1], -1, 62 + i * 31 + 4, 12305244, 4259840, 20);
            }
        }

        Dialog.drawButtons(g, "X\u00e1c nh\u1eadn", null);
        if (canGoBack) {
            Dialog.drawButtons(g, null, "Quay l\u1ea1i");
        }

    }
}
