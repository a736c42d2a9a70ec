/*
 * The same singleton wiring for the monitor's events. A background event starts the 5 s wait and a
 * foreground event cancels it. If the wait completes, the log context is flushed from the APMTimer
 * thread.
 */
package com.alipay.android.phone.mobilesdk.monitor.handlers;

import com.alipay.mobile.common.logging.api.LoggerFactory;

/**
 * When the app stays in the background for 5 s, the logs are flushed.
 */
public class MonitorBackgroundHandler extends DelayedBackgroundHandler {

    private static final String TAG = "MonitorBackgroundHandler";

    private static MonitorBackgroundHandler sInstance;

    public static synchronized MonitorBackgroundHandler getInstance() {
        if (sInstance == null) {
            sInstance = new MonitorBackgroundHandler();
        }
        return sInstance;
    }

    public void onMonitorForeground() {
        cancel();
    }

    public void onMonitorBackground() {
        schedule();
    }

    @Override
    protected void onStayedInBackground() {
        LoggerFactory.getTraceLogger().info(TAG, "in background, flush logs");
        LoggerFactory.getLogContext().flush(true);
    }
}
