package com.alipay.android.phone.mobilesdk.apm.smoothness;

import android.os.Build;

/**
 * Whether smoothness sampling can run on this device.
 */
public class SmoothnessUtil {

    /**
     * Sampling needs the Choreographer, which came with API 16.
     */
    public static boolean sampleCanWork() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
