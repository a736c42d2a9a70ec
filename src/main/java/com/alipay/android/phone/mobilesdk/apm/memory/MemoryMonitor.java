/*
 * Keeps running totals of the app's Java heap (runtime total minus free memory) and native heap,
 * plus a leak count, all under the instance lock. onUserResume registers a job on APMTimer that
 * samples at once and then every 30 s, and onUserLeave unregisters it. getHealthThenReset turns
 * the totals into a report bundle and zeroes them, so each report covers only the span since the
 * previous one.
 */
package com.alipay.android.phone.mobilesdk.apm.memory;

import android.os.Bundle;
import android.os.Debug;

import com.alipay.android.phone.mobilesdk.apm.util.APMTimer;
import com.alipay.android.phone.mobilesdk.apm.util.APMTimerJob;
import com.alipay.mobile.common.logging.api.LoggerFactory;

import java.util.Map;

/**
 * Samples the Java and native heap while the app is in the foreground, counts the leaks noted,
 * and hands both out in the cyclical report.
 */
public class MemoryMonitor {

    private static final String TAG = "MemoryMonitor";
    private static final long SAMPLE_INTERVAL = 30 * 1000;

    private static MemoryMonitor sInstance;

    /**
     * Non-null exactly while sampling is registered, so repeated resumes do not register a second
     * job.
     */
    private APMTimerJob mSampleJob;
    private int mSampleCount;
    private long mJavaHeapMax;
    private long mJavaHeapSum;
    private long mNativeHeapMax;
    private int mLeakCount;
    /**
     * The toString of the latest leak's map, or null; earlier leaks only add to the count.
     */
    private String mLastLeak;

    public static synchronized MemoryMonitor getInstance() {
        if (sInstance == null) {
            sInstance = new MemoryMonitor();
        }
        return sInstance;
    }

    /**
     * The app came to the foreground: sample now and then every 30 s.
     */
    public synchronized void onUserResume() {
        if (mSampleJob == null) {
            mSampleJob = new APMTimerJob() {
                @Override
                protected void doJob() {
                    sample();
                }
            };
            APMTimer.getInstance().register(mSampleJob, 0, SAMPLE_INTERVAL);
        }
    }

    /**
     * The app went to the background: sampling stops.
     */
    public synchronized void onUserLeave() {
        if (mSampleJob != null) {
            APMTimer.getInstance().unregister(mSampleJob);
            mSampleJob = null;
        }
    }

    public synchronized void notifyLeak(Map<String, String> info) {
        mLeakCount++;
        mLastLeak = info != null ? info.toString() : null;
        LoggerFactory.getTraceLogger().warn(TAG, "memory leak: " + mLastLeak);
        LoggerFactory.getMonitorLogger().apm("performance", "memoryLeak", null, info);
    }

    /**
     * Takes one more sample, returns what was gathered since the last report, and starts over.
     */
    public synchronized Bundle getHealthThenReset() {
        // Sampling first makes mSampleCount at least 1, so the average below never divides by
        // zero, even when no timer sample ran since the last report.
        sample();
        Bundle bundle = new Bundle();
        bundle.putString("sampleCount", String.valueOf(mSampleCount));
        bundle.putString("javaHeapMaxKB", String.valueOf(mJavaHeapMax / 1024));
        // Samples of 40960 and 61440 bytes give a sum of 102400, and 102400 / 2 / 1024 = 50 KB;
        // integer division drops any remainder.
        bundle.putString("javaHeapAvgKB", String.valueOf(mJavaHeapSum / mSampleCount / 1024));
        bundle.putString("nativeHeapMaxKB", String.valueOf(mNativeHeapMax / 1024));
        bundle.putString("leakCount", String.valueOf(mLeakCount));
        bundle.putString("lastLeak", mLastLeak);
        mSampleCount = 0;
        mJavaHeapMax = 0;
        mJavaHeapSum = 0;
        mNativeHeapMax = 0;
        mLeakCount = 0;
        mLastLeak = null;
        return bundle;
    }

    /**
     * Runs on the APMTimer thread for the periodic job and on the caller's thread for a report;
     * the lock keeps the four totals consistent.
     */
    private synchronized void sample() {
        Runtime runtime = Runtime.getRuntime();
        long javaHeap = runtime.totalMemory() - runtime.freeMemory();
        long nativeHeap = Debug.getNativeHeapAllocatedSize();
        mSampleCount++;
        mJavaHeapSum += javaHeap;
        mJavaHeapMax = Math.max(mJavaHeapMax, javaHeap);
        mNativeHeapMax = Math.max(mNativeHeapMax, nativeHeap);
    }
}
