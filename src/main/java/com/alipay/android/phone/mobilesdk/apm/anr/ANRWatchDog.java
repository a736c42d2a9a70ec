/*
 * Watches the main thread for hangs from a periodic timer job. Each run either posts a ticker to
 * the main looper or, if the last ticker has not run yet, measures how long it has waited. Once
 * that wait reaches mThreshold ms, the main thread's stack is reported to the trace and monitor
 * loggers. Only the main thread's ticker and doJob touch shared state, and they share only
 * mTickPending.
 */
package com.alipay.android.phone.mobilesdk.apm.anr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alipay.android.phone.mobilesdk.apm.util.APMTimerJob;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.logging.util.LoggingUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Timer job that posts a tick to the main thread and, on a later run, reports an ANR when that
 * tick has waited at least the threshold. One report per blocked tick.
 */
public class ANRWatchDog extends APMTimerJob {

    private static final String TAG = "ANRWatchDog";

    private final Context mContext;
    private final int mThreshold;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared on the main thread when the ticker runs and read on the timer thread, hence
     * volatile.
     */
    private volatile boolean mTickPending = false;
    private long mTickPostTime;
    private boolean mReported;

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            mTickPending = false;
        }
    };

    public ANRWatchDog(Context context, int threshold) {
        mContext = context;
        mThreshold = threshold;
    }

    @Override
    protected void doJob() {
        long now = SystemClock.uptimeMillis();
        // With a threshold of 5000, a tick posted at uptime 1000 and still pending at 7000 gives
        // blocked = 6000 and one report. Later runs return without reporting until the ticker has
        // run.
        if (mTickPending) {
            long blocked = now - mTickPostTime;
            if (!mReported && blocked >= mThreshold) {
                mReported = true;
                ANRError error = ANRError.NewMainOnly();
                Map<String, String> dataMap = new HashMap<String, String>();
                dataMap.put("stackFrame", LoggingUtil.throwableToString(error));
                dataMap.put("blockTime", String.valueOf(blocked));
                dataMap.put("packageName", mContext.getPackageName());
                LoggerFactory.getTraceLogger().error(TAG, "main thread blocked " + blocked + " ms");
                LoggerFactory.getMonitorLogger().apm("performance", "anr", error, dataMap);
            }
            return;
        }
        // Reached only after the previous tick has run, so the next hang can be reported again.
        mReported = false;
        mTickPending = true;
        mTickPostTime = now;
        mMainHandler.post(mTicker);
    }
}
