package com.alipay.android.phone.mobilesdk.monitor.handlers;

import com.alipay.android.phone.mobilesdk.apm.util.APMTimer;
import com.alipay.mobile.common.logging.api.LoggerFactory;

/**
 * When the monitor sees the app stay in the background for 5 s, the logs are flushed; coming back
 * to the foreground first cancels that.
 */
public class MonitorBackgroundHandler {

    private static final String TAG = "MonitorBackgroundHandler";
    private static final long DELAY = 5 * 1000;

    private static MonitorBackgroundHandler sInstance;

    private BackgroundHandlerUtil.BackgroundEventJob mJob;

    public static synchronized MonitorBackgroundHandler getInstance() {
        if (sInstance == null) {
            sInstance = new MonitorBackgroundHandler();
        }
        return sInstance;
    }

    public synchronized void onMonitorForeground() {
        BackgroundHandlerUtil.cancelBackgroundEventJob(mJob);
        mJob = null;
    }

    public synchronized void onMonitorBackground() {
        BackgroundHandlerUtil.cancelBackgroundEventJob(mJob);
        mJob = new BackgroundHandlerUtil.BackgroundEventJob() {
            private volatile boolean mDone;

            @Override
            protected boolean isTerminated() {
                return mDone;
            }

            @Override
            protected void doJob() {
                mDone = true;
                LoggerFactory.getTraceLogger().info(TAG, "in background, flush logs");
                LoggerFactory.getLogContext().flush(true);
            }
        };
        APMTimer.getInstance().register(mJob, DELAY, 0);
    }
}
