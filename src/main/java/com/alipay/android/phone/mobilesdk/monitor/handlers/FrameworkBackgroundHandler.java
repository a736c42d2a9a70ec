/*
 * A singleton that ties the framework's events to the delayed handler. A background event starts
 * the 5 s wait and a foreground event cancels it. When the wait runs out, the app log upload is
 * requested from the APMTimer thread.
 */
package com.alipay.android.phone.mobilesdk.monitor.handlers;

import com.alipay.mobile.common.logging.api.LoggerFactory;

/**
 * When the app stays in the background for 5 s, the app log is uploaded.
 */
public class FrameworkBackgroundHandler extends DelayedBackgroundHandler {

    private static final String TAG = "FrameworkBackgroundHandler";

    private static FrameworkBackgroundHandler sInstance;

    public static synchronized FrameworkBackgroundHandler getInstance() {
        if (sInstance == null) {
            sInstance = new FrameworkBackgroundHandler();
        }
        return sInstance;
    }

    public void onFrameworkForeground() {
        cancel();
    }

    public void onFrameworkBackground() {
        schedule();
    }

    @Override
    protected void onStayedInBackground() {
        LoggerFactory.getTraceLogger().info(TAG, "in background, upload applog");
        LoggerFactory.getLogContext().uploadAfterSync("applog");
    }
}
