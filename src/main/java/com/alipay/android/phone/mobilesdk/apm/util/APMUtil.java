package com.alipay.android.phone.mobilesdk.apm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

/**
 * Build type of the app and the APM's own preferences.
 */
public class APMUtil {

    private static final String SP_NAME = "apm_sp";

    private static boolean sDebug = false;

    /**
     * Reads whether the app is debuggable; called once when the monitor is created.
     */
    public static void init(Context context) {
        sDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static boolean isRelease() {
        return !sDebug;
    }

    public static SharedPreferences getAPMSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
