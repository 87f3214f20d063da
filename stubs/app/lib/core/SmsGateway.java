/*
 * STAND-IN: the operator's SMS billing SDK, which can't be had here. It sends nothing, opens
 * nothing, and every purchase answers unpaid.
 */
package app.lib.core;

public class SmsGateway {
    /** 0 sending, -1 failed, 1 sent. */
    public static int status = 0;
    public static int resultCode = 0;
    public static int resultAction = 0;

    public static void start() {
        status = 0;
    }

    public static void sendSms(String number, String text, int type) {
        unpaid();
    }

    public static void sendRequest(int type, int flag, String code, String item) {
        unpaid();
    }

    private static void unpaid() {
        status = -1;
        resultCode = -1;
    }

    public static void openUrl(String url) {
        System.out.println("SmsGateway stand-in: asked to open " + url);
    }
}
