package app.sms;

/**
 * Stand-in for the SMS billing SDK that SmsSendScreen sends through. Billing is not rebuilt here:
 * this stand-in sends nothing and answers unpaid, so every send fails, the purchase screen shows
 * failureMessage and its caller grants nothing. Only a test's own call to setPaid (by reflection;
 * no game code calls it) makes sends answer paid.
 */
public final class SmsSender {
    /**
     * The payment of the current session, built by PaymentCodes from /dcn.bin.
     */
    static PaymentInfo session;
    /**
     * True when initSession's session has a description to show.
     */
    static boolean introShown;
    /**
     * Set by SmsSendScreen from introShown. A send clears it.
     */
    static boolean confirmPending;
    /**
     * Appended to the prompt while nothing has been sent yet.
     */
    static String statusMessage = "\nChưa thanh toán.";
    static String successMessage = "Gửi đi thành công!";
    static String failureMessage = "Gửi thất bại!";
    /**
     * 0 after a paid send, 1 after a failed send, -1 before any send of the session.
     */
    private static int resultCode = -1;
    /**
     * The only way sends answer paid. Only setPaid changes it.
     */
    private static boolean paid;

    /**
     * Builds the session for item code through PaymentCodes.createPayment. The action id is the
     * code as two digits, the amount is the price units of one message. The first argument is not
     * read.
     */
    static void initSession(int mode, byte code) {
        String actionId = (code < 10 ? "0" : "") + code;
        session = PaymentCodes.createPayment("000", "000", actionId, null, "" + SmsSendScreen.divisor);
        introShown = session.getDescription() != null;
        confirmPending = false;
        resultCode = -1;
    }

    /**
     * Returns 0 when the message counts as paid, otherwise 1. Nothing is sent either way.
     */
    static byte sendPayload(byte channel, byte count) {
        confirmPending = false;
        if (paid) {
            resultCode = 0;
        } else {
            resultCode = 1;
        }
        return (byte) resultCode;
    }

    static int getResultCode() {
        return resultCode;
    }

    static void resetState() {
        session = null;
        introShown = false;
        confirmPending = false;
        resultCode = -1;
    }

    /**
     * Test switch: no game code calls it.
     */
    private static void setPaid(boolean on) {
        paid = on;
    }
}
