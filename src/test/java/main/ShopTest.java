/*
 * Tests the SMS shop: offers from the main menu and in game, paid and unpaid purchases, and the
 * shop record that keeps what was bought. Private Shop and Dialog fields are read through
 * reflection. Shop.state is followed through the offer (1), sending (4), granted (3) and back to
 * 0. A payment gateway answering every SMS as paid is swapped in and out around purchases. The
 * restart test runs two parts in separate programs that share file-backed record stores.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import engine.Dialog;
import engine.Wallet;
import payment.sms.gateway.PaymentGateway;

public class ShopTest {
    /** A gateway, for the tests alone, whose every SMS is paid. */
    private static void payingGateway() {
        // The object is not stored. deliver returning 0 is what this gateway gives for every
        // message sent.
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
        // String.valueOf gives "null" when no text is set, so the startsWith checks stay free of
        // null errors.
        return String.valueOf(field(Dialog.class, "boxText"));
    }

    private static int[] counts() {
        return (int[]) field(Shop.class, "itemCounts");
    }

    /** Starts the game and waits for the main menu, or the game, past the music prompt. */
    private static void started() {
        Game.start();
        // A started game may stop at the music prompt, the main menu or play. Back declines the
        // prompt when it shows.
        Game.waitFor(() -> GameBase.state == 8 && Game.getInt("optionsState") == 1 || GameBase.state == 5
                || GameBase.state == 7);
        if (GameBase.state == 8) {
            Game.press(-7);
        }
        Game.waitFor(() -> GameBase.state == 5 && Game.getInt("menuInputWait") >= 7 || GameBase.state == 7);
    }

    /** Shows the whole offer text at once and waits for its choice, Chấp nhận / Không. */
    private static void toChoice() {
        // The first confirm shows the whole text; state 1 is the choice.
        Game.press(-5);
        Game.waitFor(() -> shopState() == 1);
    }

    @Test
    public void theShareOfTheMainMenuSendsFailsUnpaidAndIsLeft() {
        started();
        // Moves down until row 5, the share entry, is selected.
        while (Game.getInt("menuIndex") != 5) {
            Game.press(-2);
        }
        Game.press(-5);
        Game.waitFor(() -> GameBase.state == 200);
        // Cleared first, so the typed digits give exactly "091".
        GameCanvas.phoneNumber = "";
        Game.press('0');
        Game.press('9');
        Game.press('1');
        assertEquals("091", GameCanvas.phoneNumber);
        // Sends the share. With the unpaid gateway the text goes from "Đang gửi" to the failure
        // message and then the shop closes.
        Game.press(-6);
        Game.waitFor(() -> "Đang gửi".equals(shownText()));
        Game.waitFor(() -> shownText().startsWith("Nạp thẻ thất bại!"));
        Game.waitFor(() -> !shopOpen());
        // The stored balance must stay 0.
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
        // Declining ends the trial: the game data is gone and item 0 is still for sale with a
        // count of 1.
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
        // State 4 while sending, then back to 0 once delivery fails.
        Game.waitFor(() -> shopState() == 4);
        Game.waitFor(() -> shopState() == 0);
        assertNotEquals(0, Wallet.sendResult());
        assertEquals(0, Wallet.balance);
        assertEquals(0, Wallet.readBalance());
        assertFalse(Shop.grantedItem3);
        // Item 3 stays for sale, so toChoice shows its offer again before back closes the shop.
        assertEquals(1, counts()[3]);
        toChoice();
        Game.press(-7);
        Game.waitFor(() -> !shopOpen());
        // Closing the shop leaves the game in the state it was in before.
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
            // State 3 follows a paid send.
            Game.waitFor(() -> shopState() == 3);
            assertTrue(Shop.grantedItem4);
            assertEquals(0, counts()[4]);
            assertEquals(0, Wallet.readBalance());
            RecordStore store = RecordStore.openRecordStore("buylikeTiger_E62", false);
            // The shop's first record is 52 bytes, 12 * 4 + 4.
            assertEquals(12 * 4 + 4, store.getRecord(1).length);
            store.closeRecordStore();
            // The grant and count are undone in memory, so loadState must bring them back from the
            // record.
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
            // Item 4 is already bought, so a second startPurchase only shows that message and
            // closes by itself.
            Game.waitFor(() -> shownText().startsWith("thứ đồ này đã được mua"));
            Game.waitFor(() -> !shopOpen());
            assertEquals(0, counts()[4]);
        } finally {
            // Restores the unpaid gateway even when an assertion fails, so later tests send
            // unpaid.
            unpaidGateway();
        }
    }

    /** Runs one part of a test in a program of its own whose record stores are files under home. */
    private static void runAnew(File home, String part) throws Exception {
        // The child's output and errors go to a log. Its text is the failure message when the exit
        // value is not 0.
        File log = new File(home, part + ".log");
        Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), ShopTest.class.getName(), part)
                .redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 120 seconds fails the test.
        assertTrue(program.waitFor(120, TimeUnit.SECONDS));
        assertEquals(new String(Files.readAllBytes(log.toPath())), 0, program.exitValue());
    }

    /** The parts of the restart test: buy the unlock, or begin a new game and save it. */
    public static void main(String[] args) {
        // Stays 1 unless the part runs to its end, so any throwable exits with 1.
        int exit = 1;
        try {
            // File-backed record stores under the given user.home, so the second program sees what
            // the first wrote.
            Game.rms = "file";
            if (args[0].equals("buy")) {
                started();
                payingGateway();
                Shop.startPurchase(0);
                toChoice();
                Game.press(-6);
                Game.waitFor(() -> shopState() == 3);
            } else {
                Game.toPlay();
                // Item 0 bought in the first program is no longer for sale in this fresh game.
                assertEquals(0, counts()[0]);
                assertTrue(GameData.paused);
                Game.call("saveGame", int.class, 0);
                RecordStore store = RecordStore.openRecordStore("buylikeTiger_E62", false);
                // After saving slot 0, the first int of the shop store's first record must still
                // be 0.
                assertEquals(0, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
                store.closeRecordStore();
            }
            exit = 0;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.exit(exit);
    }

    @Test
    public void aBoughtUnlockStaysBoughtInANewGameAfterARestart() throws Exception {
        // A fresh home directory gives both programs record stores that no earlier run has
        // written.
        File home = Files.createTempDirectory("home").toFile();
        runAnew(home, "buy");
        runAnew(home, "new game");
    }
}
