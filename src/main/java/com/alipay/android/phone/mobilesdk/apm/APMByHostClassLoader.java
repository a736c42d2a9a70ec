package com.alipay.android.phone.mobilesdk.apm;

/**
 * Tells whether the APM was loaded by the host after the process had started. Here the
 * application starts it itself, in attachBaseContext, so it never is.
 */
public class APMByHostClassLoader {

    public static boolean isPostInit() {
        return false;
    }
}
