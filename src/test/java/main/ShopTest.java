package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import engine.Dialog;
import engine.Wallet;
import payment.sms.gateway.PaymentGateway;

public class ShopTest {
    /** A gateway, for the tests alone, whose every SMS is paid. */
    private static void payingGateway() {
        new PaymentGateway(cMIDlet.instance) {
            protected int deliver(String code, String text) {
                return 0;
            }
        };
    }

    private static void unpaidGateway() {
        new PaymentGateway(cMIDlet.instance);
    }

    /** Reads a private static field of the class. */
    private static Object field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int shopState() {
        return (Integer) field(Shop.class, "state");
    }

    private static boolean shopOpen() {
        return (Boolean) field(Shop.class, "active");
    }

    private static String shownText() {
        return String.valueOf(field(Dialog.class, "boxText"));
    }

    private static int[] counts() {
        return (int[]) field(Shop.class, "itemCounts");
    }

    /** Starts the game and waits for the main menu, or the game, past the music prompt. */
    private static void started() {
        Game.start();
        Game.waitFor(() -> GameBase.state == 8 && Game.getInt("optionsState") == 1 || GameBase.state == 5
                || GameBase.state == 7);
        if (GameBase.state == 8) {
            Game.press(-7);
        }
        Game.waitFor(() -> GameBase.state == 5 && Game.getInt("giftH") >= 7 || GameBase.state == 7);
    }

    /** Shows the whole offer text at once and waits for its choice, Chấp nhận / Không. */
    private static void toChoice() {
        Game.press(-5);
        Game.waitFor(() -> shopState() == 1);
    }

    @Test
    public void theShareOfTheMainMenuSendsFailsUnpaidAndIsLeft() {
        started();
        while (Game.getInt("menuIndex") != 5) {
            Game.press(-2);
        }
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 200);
        GameCanvas.phoneNumber = "";
        Game.press('0');
        Game.press('9');
        Game.press('1');
        assertEquals("091", GameCanvas.phoneNumber);
        Game.press(-6);
        Game.waitFor(() -> "Đang gửi".equals(shownText()));
        Game.waitFor(() -> shownText().startsWith("Nạp thẻ thất bại!"));
        Game.waitFor(() -> !shopOpen());
        assertEquals(0, Wallet.readBalance());
        assertEquals(200, GameBase.state);
        Game.press(-7);
        Game.waitFor(() -> GameBase.state == 5);
    }

    @Test
    public void declinedTheFullStoryUnlockEndsTheTrialAtTheMainMenu() {
        started();
        Shop.startPurchase(0);
        Game.waitFor(() -> shownText().startsWith("Liệu Kỷ Hiểu Lam"));
        toChoice();
        Game.press(-7);
        Game.waitFor(() -> !shopOpen());
        Game.waitFor(() -> GameBase.state == 5);
        assertEquals(null, GameData.itemData);
        assertEquals(1, counts()[0]);
    }

    @Test
    public void anUnpaidUpgradeGrantsNothingAndKeepsTheBalance() {
        started();
        int state = GameBase.state;
        Shop.startPurchase(3);
        toChoice();
        Game.press(-6);
        Game.waitFor(() -> shopState() == 4);
        Game.waitFor(() -> shopState() == 0);
        assertNotEquals(0, Wallet.sendResult());
        assertEquals(0, Wallet.balance);
        assertEquals(0, Wallet.readBalance());
        assertFalse(Shop.grantedItem3);
        assertEquals(1, counts()[3]);
        toChoice();
        Game.press(-7);
        Game.waitFor(() -> !shopOpen());
        assertEquals(state, GameBase.state);
    }

    @Test
    public void aPaidUpgradeIsGrantedOnceSpendsTheUnitAndIsKeptInTheShopRecord() throws Exception {
        started();
        payingGateway();
        try {
            Shop.startPurchase(4);
            toChoice();
            Game.press(-6);
            Game.waitFor(() -> shopState() == 3);
            assertTrue(Shop.grantedItem4);
            assertEquals(0, counts()[4]);
            assertEquals(0, Wallet.readBalance());
            RecordStore store = RecordStore.openRecordStore("buylikeTiger_E62", false);
            assertEquals(12 * 4 + 4, store.getRecord(1).length);
            store.closeRecordStore();
            Shop.grantedItem4 = false;
            counts()[4] = 1;
            Shop.loadState();
            assertTrue(Shop.grantedItem4);
            assertEquals(0, counts()[4]);

            // The first confirmation shows the whole text, the second closes the shop
            Game.press(-5);
            if (shopOpen()) {
                Game.press(-5);
            }
            Game.waitFor(() -> !shopOpen());
            Shop.startPurchase(4);
            Game.waitFor(() -> shownText().startsWith("thứ đồ này đã được mua"));
            Game.waitFor(() -> !shopOpen());
            assertEquals(0, counts()[4]);
        } finally {
            unpaidGateway();
        }
    }

    @Test
    public void theWalletKeepsItsBalanceAndAddsOnlyPaidUnits() {
        started();
        Wallet.setBalance(3);
        Wallet.balance = 0;
        assertEquals(3, Wallet.readBalance());
        Wallet.setBalance(0);

        new Wallet().pay(2, "8501", "KHO UP1");
        assertTrue(Wallet.isBusy());
        Game.waitFor(() -> !Wallet.isBusy());
        assertNotEquals(0, Wallet.sendResult());
        assertEquals(0, Wallet.readBalance());

        payingGateway();
        try {
            new Wallet().pay(2, "8501", "KHO UP1");
            Game.waitFor(() -> !Wallet.isBusy());
            assertEquals(0, Wallet.sendResult());
            assertEquals(2, Wallet.balance);
            assertEquals(2, Wallet.readBalance());
        } finally {
            Wallet.setBalance(0);
            unpaidGateway();
        }
    }
}
