package payment.sms.gateway;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK, which is not available. It never takes a payment: no SMS is
 * sent, and every send ends unpaid after a short delay.
 */
public class PaymentGateway {
    /** The gateway that sends go through: the one made last. */
    private static PaymentGateway current;
    /** The MIDlet the gateway was made for. */
    protected final MIDlet midlet;

    public PaymentGateway(MIDlet midlet) {
        this.midlet = midlet;
        current = this;
    }

    /**
     * The price block the shop uses. Only block 0 has names and codes.
     */
    public static int nextCode() {
        return 0;
    }

    /**
     * Sends one billing SMS with this code and text and waits for its answer. Returns 0 when it
     * was paid, anything else when it was not.
     */
    public static int send(String code, String text) {
        return current.deliver(code, text);
    }

    /**
     * Sends nothing and returns 1 (unpaid) after a short delay.
     */
    protected int deliver(String code, String text) {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        return 1;
    }
}
