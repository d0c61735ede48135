/*
 * Stand-in for the billing SDK that act_02's ChannelInfo calls (billing.sdk.core.BillingInfo).
 * The real SDK charges the player and uploads scores over the operator's network; this one
 * charges nothing, sends nothing and answers every purchase as unpaid. It holds only the members
 * the game calls.
 */
package billing.sdk.core;

import javax.microedition.midlet.MIDlet;

public class BillingInfo {
    private final MIDlet midlet;

    public BillingInfo(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Command code of a score upload, then the partner id. */
    public static String[] uploadFields() {
        return new String[]{"UPLOAD", "PARTNER"};
    }

    /** Command code of an information message of the given kind, then the partner key. */
    public static String[] infoFields(int kind) {
        return new String[]{"INFO" + kind, "KEY" + kind};
    }

    public static String productCode() {
        return "PRODUCT";
    }

    public static String gameCode() {
        return "GAME";
    }

    public static String partnerCode() {
        return "PARTNERCODE";
    }

    public static String serviceCode() {
        return "SERVICE";
    }

    /** Number of messages sent so far: this stand-in sends none. */
    public static int count() {
        return 0;
    }

    /** The two channel fields of a channel flag and code. */
    public String[] lookup(byte flag, int code) {
        return new String[]{"CH" + flag, String.valueOf(code)};
    }

    /**
     * Hands a purchase or upload message to the operator. Nothing is sent and nothing is
     * charged, so the answer is always false (unpaid, not sent).
     */
    public boolean send(String message) {
        System.out.println("billing stand-in: not sent, nothing charged: " + message + " (" + midlet + ")");
        return false;
    }
}
