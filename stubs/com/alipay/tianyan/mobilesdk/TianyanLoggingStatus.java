// Stand-in for the monitor host's logging status: whether the host last saw the app go to the background.
package com.alipay.tianyan.mobilesdk;

public class TianyanLoggingStatus {

    private static volatile boolean sMonitorBackground = false;

    public static boolean isMonitorBackground() {
        return sMonitorBackground;
    }

    /** Set by the host when it fires the foreground and background events. */
    public static void setMonitorBackground(boolean background) {
        sMonitorBackground = background;
    }
}
