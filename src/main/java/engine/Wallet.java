package engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import main.DataStore;
import payment.sms.gateway.PaymentGateway;

/**
 * The paid balance: SMS units paid and not yet spent, kept in record 1 of the "wallet" record
 * store. pay() sends the SMS on its own thread.
 */
public class Wallet implements Runnable {
    /** Units paid and not yet spent. */
    public static int balance = readBalance();
    private static volatile boolean busy;
    private static int result;

    private int count;
    private String code;
    private String text;

    /**
     * Sends amount SMS with this code and text, one unit each. isBusy() stays true until they are
     * sent.
     */
    public void pay(int amount, String code, String text) {
        count = amount;
        this.code = code;
        this.text = text;
        busy = true;
        new Thread(this).start();
    }

    /**
     * Each paid SMS adds one unit to the stored balance. The first unpaid one ends the run.
     */
    public void run() {
        result = 0;
        while (count > 0 && result == 0) {
            result = PaymentGateway.send(code, text);
            if (result == 0) {
                setBalance(balance + 1);
                count--;
            }
        }
        busy = false;
    }

    /** True while pay() is still sending. */
    public static boolean isBusy() {
        return busy;
    }

    /** The result of the last pay(): 0 when every SMS was paid. */
    public static int sendResult() {
        return result;
    }

    /** The stored balance, 0 when none is stored. */
    public static int readBalance() {
        int value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("wallet", true);
            if (store.getNumRecords() > 0) {
                value = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return value;
    }

    /** Sets the balance and stores it. */
    public static void setBalance(int value) {
        balance = value;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(value);
            DataStore.writeRecord("wallet", bytes.toByteArray());
        } catch (Exception e) {
        }
    }
}
