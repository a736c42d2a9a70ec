package com.alipay.android.phone.mobilesdk.monitor.handlers;

import com.alipay.android.phone.mobilesdk.apm.util.APMTimer;
import com.alipay.mobile.common.logging.api.LoggerFactory;

/**
 * When the app's screens stay in the background for 5 s, the app log is uploaded; coming back to
 * the foreground first cancels that.
 */
public class FrameworkBackgroundHandler {

    private static final String TAG = "FrameworkBackgroundHandler";
    private static final long DELAY = 5 * 1000;

    private static FrameworkBackgroundHandler sInstance;

    private BackgroundHandlerUtil.BackgroundEventJob mJob;

    public static synchronized FrameworkBackgroundHandler getInstance() {
        if (sInstance == null) {
            sInstance = new FrameworkBackgroundHandler();
        }
        return sInstance;
    }

    public synchronized void onFrameworkForeground() {
        BackgroundHandlerUtil.cancelBackgroundEventJob(mJob);
        mJob = null;
    }

    public synchronized void onFrameworkBackground() {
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
                LoggerFactory.getTraceLogger().info(TAG, "in background, upload applog");
                LoggerFactory.getLogContext().uploadAfterSync("applog");
            }
        };
        APMTimer.getInstance().register(mJob, DELAY, 0);
    }
}
