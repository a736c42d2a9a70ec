package com.alipay.android.phone.mobilesdk.monitor.manufacturer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.DisplayMetrics;

/**
 * Facts about the phone the monitors report on.
 */
public class ManufacturerUtils {

    /**
     * The package of the home screen app, or null when there is none or the user has not chosen
     * one (the system's chooser answers then).
     */
    public static String getLauncherPackageName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        if (res == null || res.activityInfo == null || "android".equals(res.activityInfo.packageName)) {
            return null;
        }
        return res.activityInfo.packageName;
    }

    /**
     * The resource folder qualifier of the screen density, with its dash, e.g. "-xhdpi".
     */
    public static String getScreenDensityBucket(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "-ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "-mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "-hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "-xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "-xxhdpi";
        }
        return "-xxxhdpi";
    }
}
