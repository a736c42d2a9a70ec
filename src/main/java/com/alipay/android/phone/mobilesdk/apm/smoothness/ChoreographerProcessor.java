/*
 * Measures how smoothly the UI draws by chaining Choreographer frame callbacks on the main thread
 * and timing the gap between consecutive frames. Gaps of 200 ms or more are weighted into three
 * bands and reported to SmoothnessEventHandler; once a minute the weights become a 0–100 score
 * that is folded into a running average kept in SharedPreferences. A timer job runs every 250 ms,
 * watches the shared last-frame time, and reports a stalled main thread with its stack through the
 * monitor logger. In release builds, scoring stops after 10 counted minutes in each 24-hour
 * window. Callers use startCal and stopCal around visible work, and getTotalScore reads the stored
 * average and resets it.
 */
package com.alipay.android.phone.mobilesdk.apm.smoothness;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import com.alipay.android.phone.mobilesdk.apm.anr.ANRError;
import com.alipay.android.phone.mobilesdk.apm.util.APMTimer;
import com.alipay.android.phone.mobilesdk.apm.util.APMTimerJob;
import com.alipay.android.phone.mobilesdk.apm.util.APMUtil;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.logging.util.LoggingUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Used as a process-wide singleton through getInstance, which creates it once with the first
 * caller's context.
 */
@TargetApi(16)
public class ChoreographerProcessor {
    private static final String                    TAG                      = "ChoreographerProcessor";
    /**
     * Period in ms of LagTimerJob, so a stall is noticed at most about 250 ms after it passes
     * sWarnGap.
     */
    private static final long                      sTimerGap                = 250;
    private static ChoreographerProcessor          sInstance                = null;
    /**
     * Written by the frame callback on the main thread and read by LagTimerJob on the timer
     * thread; -1 means no frame has been recorded yet.
     */
    private static volatile long                   sLastFrameTimeNanos      = -1;
    /**
     * The constructor always replaces this, with 2.25 s in release builds and 0.75 s otherwise.
     */
    private static long                            sWarnGap                 = 2500000000L;  // 2.5 s
    /**
     * Holds stack strings already reported as lags, so the same stuck stack is logged once until
     * the set is cleared.
     */
    private static Set<String>                     mDeduplicateStackSet     = Collections
                                                                                                .synchronizedSet(new HashSet<String>());

    // whether this device is sampled for smoothness tracing
    public boolean                                 mCanWork                 = true;
    /**
     * Activity passed to the latest startCal, attached to each lag report.
     */
    private String                                 activityName;
    private Context                                context;
    private Handler                                mMainHandler             = null;
    private AlipayFrameCallback                    mFrameCallback           = null;
    /**
     * Non-null only while the lag job is registered with APMTimer, so startCal registers it at
     * most once.
     */
    private APMTimerJob                            mLagJob                  = null;
    private SmoothnessEventHandler                 mSmoothnessEventHandler  = null;
    private SharedPreferences                      mSP                      = null;
                                                                            /**
                                                                             * last day in ms
                                                                             */
    private long                                   lastDayTime              = -1;
                                                                            /**
                                                                             * acc minutes have already smoothness score calculate for one day
                                                                             */
    private long                                   lastDayProcessTimeMinutesToday = -1;

    /**
     * Frame time of the stall last reported, so one stall with no new frames yields one report
     * however long it lasts.
     */
    private long                                   mLastReportedLagRecordTime = 0;

    /**
     * Runs a self-reposting frame callback chain and turns frame gaps into per-minute scores and a
     * running device average.
     */
    public class AlipayFrameCallback implements Choreographer.FrameCallback {
        /**
         * last action, start or stop
         */
        private String                             mLastAction           = "stop";
        /**
         * start or stop
         */
        public volatile boolean                    mWorking              = false;
        /**
         * trace the start
         */
        public volatile boolean                    mStarting             = false;
        /**
         * trace the finish
         */
        public boolean                             mEnded                = true;
        /**
         * trace activity onCreate will happen very low duration
         */
        public boolean                             mActivityCreating     = false;
        /**
         * System.nanoTime of the last stop, or -1 when no pause is pending; processFrameTime uses
         * it to skip the paused interval.
         */
        private long                                mStopTime             = -1;
        /**
         * Frame time in ns at which the current one-minute window began; 0 means no window has
         * started.
         */
        private long                               lastMinute            = 0;
        /**
         * Weighted lag in ms for the current minute, one accumulator per band, cleared when the
         * minute is scored.
         */
        private double                             lowWeight             = 0;
        private double                              midWeight             = 0;
        private double                             highWeight            = 0;
                                                                        /**
                                                                         * save the store total score
                                                                         */
        private long                               deviceTotalScore      = Long.MAX_VALUE;
                                                                        /**
                                                                         * number of minute scores in the average
                                                                         */
        private int                                minuteScoreCount      = -1;

        /**
         * While mWorking is set, each frame is measured and the callback re-posts itself for the
         * next frame; once stopped, it does not re-post, and mEnded lets start know the old chain
         * is gone.
         */
        @Override
        public void doFrame(long frameTimeNanos) {
            synchronized (AlipayFrameCallback.class) {
                if (mWorking) {
                    processFrameTime(frameTimeNanos);
                    Choreographer.getInstance().postFrameCallback(this);
                    mStarting = false;
                    mEnded = false;
                } else {
                    mStarting = false;
                    mEnded = true;
                }
            }
        }

        /**
         * A second start with no stop in between changes nothing, because mLastAction is already
         * "start".
         */
        public void start() {
            synchronized (AlipayFrameCallback.class) {
                // Posts a chain only when the previous callback chain has fully ended. Otherwise a
                // second chain would run and every frame would be counted twice.
                if (!mLastAction.equalsIgnoreCase("start") && !mStarting && mEnded) {
                    mWorking = true;
                    mStarting = true;
                    // Choreographer.getInstance returns the calling thread's choreographer, so
                    // posting through the main handler attaches the chain to the main thread.
                    mMainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Choreographer.getInstance().postFrameCallback(mFrameCallback);

                        }
                    });
                    mLastAction = "start";
                } else if (!mLastAction.equalsIgnoreCase("start")) {
                    // The chain posted before the last stop has not ended yet: it carries on
                    // instead of a second one.
                    mWorking = true;
                    mLastAction = "start";
                }
            }
        }

        /**
         * The chain is not cancelled here; the next doFrame sees mWorking false and ends it.
         */
        public void stop() {
            synchronized (AlipayFrameCallback.class) {
                mWorking = false;
                mStopTime = System.nanoTime();
                mLastAction = "stop";
            }
        }

        private void processFrameTime(long frameTimeNanos) {

            /**
             * case one: first frame after a stop starts a new baseline
             * case two: no frame recorded yet
             */
            if (mStopTime > 0 || sLastFrameTimeNanos <= -1) {
                // Re-baselining after a stop keeps the paused time from being measured as one huge
                // frame gap.
                sLastFrameTimeNanos = frameTimeNanos;
            }

            /**
             * set lastMinute to current trigger frameTime
             */
            if (lastMinute <= 0) {
                // On the first measured frame, this starts the minute window and clears any
                // pending stop, so no pause is subtracted.
                lastMinute = frameTimeNanos;
                lowWeight = 0;
                midWeight = 0;
                highWeight = 0;
                mStopTime = -1;
            }

            /**
             * spend the pause time
             */
            if (mStopTime > 0) {
                // Pushing the window start forward by the pause length means only running time
                // counts toward the minute, e.g. a 20 s pause makes the minute end 20 s later.
                lastMinute += System.nanoTime() - mStopTime;
                mStopTime = -1;
            }


            // Gap in ns since the previous frame; the shared value is updated at once so
            // LagTimerJob sees progress.
            long frameGap             = frameTimeNanos - sLastFrameTimeNanos;
            sLastFrameTimeNanos = frameTimeNanos;
            long minuteGap = frameTimeNanos - lastMinute;

            /** only accumulate time bigger than 200ms**/
            if (frameGap >= 200 * 1000000) {
                // From here the gap is in ms.
                frameGap /= 1000000;
                /**
                 * a long onCreate is abnormal data, so 900 ms are subtracted
                 */
                if (mActivityCreating){
                    // A frame that covers activity creation has 900 ms removed, e.g. 1300 ms
                    // becomes 400 ms, and anything under 900 ms becomes 0, so normal creation cost
                    // is not counted as lag.
                    if (frameGap >=900){
                        frameGap = frameGap - 900;
                    } else {
                        frameGap = 0;
                    }
                    Log.i(TAG,"mActivityCreating so minus 900 to:"+frameGap);
                }

                // Longer gaps weigh more: 300 ms adds 300 to low, 600 ms adds 900 to mid, and 1200
                // ms adds 2700 to high. A reduced gap below 200 ms adds nothing and is not
                // reported.
                if (frameGap >= 200 && frameGap <= 499) {
                    lowWeight += frameGap*1.0;
                    Log.i(TAG,"frameGap:"+frameGap+" lowWeight:"+lowWeight);
                    mSmoothnessEventHandler.notifyLag(frameGap,mActivityCreating);
                } else if (frameGap >= 500 && frameGap <= 999) {
                    midWeight += frameGap*1.5;
                    Log.i(TAG,"frameGap:"+frameGap+" midWeight:"+midWeight);
                    mSmoothnessEventHandler.notifyLag(frameGap,mActivityCreating);
                } else if (frameGap >= 1000) { // waring extremely serious delay
                    highWeight += frameGap*2.25;
                    Log.i(TAG,"frameGap:"+frameGap+" highWeight:"+highWeight);
                    mSmoothnessEventHandler.notifyLag(frameGap,mActivityCreating);
                }
            }

            /**
             * only frames on onCreate cut once
             */
            mActivityCreating = false;
            /**
             * handle each minute's data
             */
            if (minuteGap >= 60 * 1000000000L) {
                /**
                 * sum acc to true lag
                 */
                double lastMinuteScore = (lowWeight + midWeight + highWeight) / 1000;
                // The weighted lag in seconds is capped at 135, which maps to a score of 0.
                if (lastMinuteScore > 135) {
                    lastMinuteScore = 135;
                }
                /**
                 * map the accumulated lag weight onto a 0-100 score
                 */
                lastMinuteScore = Math.abs(lastMinuteScore - 135);
                // With x = 135 − s, the next steps compute 100 − 100·sqrt(1 − (x/135)²), since
                // 1.8225E8 is 135²·10000. For example, s = 0 gives 100, s = 27 gives x = 108,
                // sqrt(3600) = 60 and a score of 40, and s = 135 gives 0.
                lastMinuteScore = 1.8225E8 - lastMinuteScore * lastMinuteScore * 10000;
                if (lastMinuteScore < 0) {
                    lastMinuteScore = Math.abs(lastMinuteScore);
                }
                lastMinuteScore = Math.sqrt(lastMinuteScore / 18225);
                lastMinuteScore = 100 - lastMinuteScore;

                LoggerFactory.getTraceLogger().info(TAG, "lastMinute smoothness score:" + lastMinuteScore);
                // Only scores inside 0–100 reach the average; the cast truncates, e.g. 40.9 is
                // stored as 40.
                if (0 <= lastMinuteScore && lastMinuteScore <= 100) {
                    processFinalScore((long) lastMinuteScore);
                }
                /**
                 * reset for next minute
                 */
                lastMinute = frameTimeNanos;
                // The next window starts at this frame, so any time the frame overshot the minute
                // is not carried over.
                lowWeight = 0;
                midWeight = 0;
                highWeight = 0;

                // Each scored minute counts against the daily limit of 10; once it is reached,
                // stopCal ends both the chain and the lag job.
                if (APMUtil.isRelease()) {
                    incTodayProcessTime();
                    if (!isContinueToday()) {
                        stopCal();
                    }
                }
            }
        }

        /**
         * one minute will call once
         * @param last1MinuteScore score of the last minute
         */
        private void processFinalScore(long last1MinuteScore) {
            // Folds one minute's score into deviceTotalScore and persists it under
            // SMOOTHNESS_SCORE, guarded by the same class lock as getTotalScore.
            synchronized (ChoreographerProcessor.class) {
                // minuteScoreCount of -1 means the stored score has not been loaded in this
                // process yet.
                if (minuteScoreCount == -1) { // first call, load the stored score
                    try {
                        SharedPreferences sharedPreferences = APMUtil
                                .getAPMSharedPreferences(context);
                        deviceTotalScore = sharedPreferences.getLong("SMOOTHNESS_SCORE", deviceTotalScore);
                        if (isValidScore(deviceTotalScore)) {
                            // A valid stored average counts as a single minute, whatever number of
                            // minutes produced it.
                            minuteScoreCount = 1;
                        } else { // stored score invalid
                            deviceTotalScore = Long.MAX_VALUE;
                            minuteScoreCount = 0;
                        }
                    } catch (Exception ex) {
                        deviceTotalScore = Long.MAX_VALUE;
                        minuteScoreCount = 0;
                    }
                }

                // running average
                if (deviceTotalScore == Long.MAX_VALUE) {
                    deviceTotalScore = last1MinuteScore;
                    minuteScoreCount = 1;
                } else {
                    // Running mean of n previous minutes and the new one, truncated to long, e.g.
                    // 80 with n = 1 and a new 60 gives 70 and n = 2.
                    deviceTotalScore = (long) (deviceTotalScore * (minuteScoreCount / (minuteScoreCount + 1.0)) + last1MinuteScore
                            * (1.0 / (minuteScoreCount + 1.0)));
                    minuteScoreCount++;
                }

                // store the sharedpreferences devicetotalScore
                try {
                    SharedPreferences sharedPreferences = APMUtil
                            .getAPMSharedPreferences(context);
                    // apply writes asynchronously, so a failure to persist may not throw here.
                    sharedPreferences.edit()
                            .putLong("SMOOTHNESS_SCORE", deviceTotalScore).apply();
                } catch (Exception e) {
                    LoggerFactory.getTraceLogger().error(TAG,
                            "Save deviceTotalScore Failed", e);
                }
                LoggerFactory.getTraceLogger().debug(TAG, "Device total smoothness score: " + deviceTotalScore);
            }
        }

        /**
         * Returns the stored average, or the in-memory one if prefs cannot be read, and then
         * clears both, so each call reports the minutes since the previous call.
         */
        public long getTotalScore() {
            synchronized (ChoreographerProcessor.class) {
                long deviceScore = deviceTotalScore;
                try {
                    SharedPreferences sharedPreferences = APMUtil
                            .getAPMSharedPreferences(context);
                    deviceScore = sharedPreferences.getLong("SMOOTHNESS_SCORE", deviceTotalScore);
                } catch (Exception ex) {
                    deviceScore = deviceTotalScore;
                }

                try {
                    // After this reset, the next processFinalScore starts a new average from that
                    // minute's score alone.
                    deviceTotalScore = Long.MAX_VALUE;
                    minuteScoreCount = 0;
                    SharedPreferences sharedPreferences = APMUtil
                            .getAPMSharedPreferences(context);
                    sharedPreferences.edit().remove("SMOOTHNESS_SCORE").apply();
                } catch (Exception ex) {
                    LoggerFactory.getTraceLogger().error(TAG, "reset StoredScore Failed", ex);
                }
                return deviceScore;
            }
        }

    }

    /**
     * Builds the main-thread handler and frame callback, and on an Application context registers
     * an ActivityChoreographCallback holding the frame callback. It then decides sampling and the
     * stall threshold.
     */
    public ChoreographerProcessor(Context context) {
        this.context = context;
        mMainHandler = new Handler(Looper.getMainLooper());
        mFrameCallback = new AlipayFrameCallback();
        mSmoothnessEventHandler = SmoothnessEventHandler.getInstance(context);
        if (context instanceof Application) {
            ((Application) context)
                    .registerActivityLifecycleCallbacks(new ActivityChoreographCallback(
                            mFrameCallback));
        }
        checkCanWork();
        if (APMUtil.isRelease()) {
            sWarnGap = 2250000000L;

            if (isContinueToday()) {
                // Each construction within the daily window counts as one minute toward the limit
                // of 10.
                incTodayProcessTime();
            }
        } else {
            sWarnGap = 750000000L;
        }
    }


    /**
     * Later calls ignore their context and return the first instance.
     */
    public static synchronized ChoreographerProcessor getInstance(final Context context) {
        if (null == sInstance) {
            sInstance = new ChoreographerProcessor(context);
        }
        return sInstance;
    }

    private boolean isValidScore(long score) {
        return score >= 0 && score <= 100;
    }

    /**
     * Returns null when no valid average exists, e.g. when the score was just reset and reads back
     * as Long.MAX_VALUE.
     */
    public synchronized String getTotalScore() {
        String ret = null;
        if (mFrameCallback != null) {
            long totalScore = mFrameCallback.getTotalScore();
            if (isValidScore(totalScore)) {
                ret = String.valueOf(totalScore);
            }
        }
        return ret;
    }

    private void checkCanWork() {
        // Fixed once per instance; when false, startCal, stopCal and handleEvent do nothing.
        this.mCanWork = SmoothnessUtil.sampleCanWork();
    }

    /**
     * In release builds, nothing starts once today's 10 minutes are used, but activityName is
     * still updated.
     */
    public void startCal(String activityName) {
        this.activityName = activityName;
        if ((!APMUtil.isRelease() || isContinueToday()) && mCanWork && mFrameCallback != null) {
            mFrameCallback.start();

            // lag check every 250ms
            if (null == mLagJob) {
                // Registered with no initial delay, then repeated every sTimerGap ms.
                mLagJob = new LagTimerJob();
                APMTimer.getInstance().register(mLagJob, 0, sTimerGap);
            }
        }
    }

    /**
     * Also reached from processFrameTime when the daily limit is hit.
     */
    public void stopCal() {
        if (mCanWork && mFrameCallback != null) {
            mFrameCallback.stop();
            if (null != mLagJob) {
                APMTimer.getInstance().unregister(mLagJob);
                mLagJob = null;
            }
        }
    }

    /**
     * Events are forwarded only under the same sampling and daily-limit rules as startCal.
     */
    public void handleEvent(Bundle actionParams) {
        if (mCanWork && (!APMUtil.isRelease() || isContinueToday())) {
            mSmoothnessEventHandler.handleEvent(actionParams);
        }
    }

    /**
     * Allows a stack that was already reported to be reported again.
     */
    public synchronized void clearLagDuplicateCache() {
        mDeduplicateStackSet.clear();
    }

    /**
     * Detects a main thread that stopped drawing: a stall is measured only when two checks 250 ms
     * apart see the same last frame time.
     */
    private class LagTimerJob extends APMTimerJob {
        private long lastRecordTime = -1;

        @Override
        protected void doJob() {
            long nowTime = System.nanoTime();
            boolean needReport = false;
            // Skipped until the chain is running and has drawn its first frame after start.
            if (mFrameCallback.mWorking && !mFrameCallback.mStarting) {
                synchronized (ChoreographerProcessor.class) {
                    // The first check only records a baseline.
                    if (lastRecordTime == -1) {
                        lastRecordTime = sLastFrameTimeNanos;
                        return;
                    }

                    if (sLastFrameTimeNanos == -1) {
                        lastRecordTime = -1;
                        return;
                    }
                    // Frames are still arriving, so the baseline moves and nothing is measured.
                    if (lastRecordTime != sLastFrameTimeNanos) {
                        lastRecordTime = sLastFrameTimeNanos;
                        return;
                    }

                    // no new frame since the last check: the main thread may be stuck
                    long gap = nowTime - lastRecordTime;
                    // For example, with a 2.25 s threshold, a frame 2.3 s old that has not been
                    // reported yet is reported now.
                    if (gap >= sWarnGap && lastRecordTime != mLastReportedLagRecordTime) {
                        needReport = true;
                        mLastReportedLagRecordTime = lastRecordTime;
                    }
                }

                if (needReport) {
                    // The stack is captured outside the lock, while the main thread is still
                    // stuck.
                    ANRError lagError = ANRError.NewMainOnly();
                    String stackFrame = LoggingUtil.throwableToString(lagError);
                    if (mDeduplicateStackSet.contains(stackFrame)) {
                        // A repeated stack is dropped; once 10 stacks have been seen, the set is
                        // emptied so later repeats can be reported again.
                        if (mDeduplicateStackSet.size() >= 10) { // reset the mDeduplicateStackSet
                            mDeduplicateStackSet.clear();
                        }
                    } else {
                        mDeduplicateStackSet.add(stackFrame);
                        // lagTime is the System.nanoTime of the check, not a wall-clock time.
                        Map<String, String> dataMap = new HashMap<String, String>();
                        dataMap.put("stackFrame", stackFrame);
                        dataMap.put("lagActivity", activityName);
                        dataMap.put("lagTime", String.valueOf(nowTime));
                        LoggerFactory.getMonitorLogger().apm("performance", "lag", null, dataMap);

                        if (APMUtil.isDebug()) {
                            LoggerFactory.getTraceLogger().error(TAG,
                                    activityName + " showing takes around " + (sWarnGap / 1000000)
                                            + "-" + (sWarnGap / 1000000 + sTimerGap) + " ms.",
                                    lagError);
                        }
                    }
                }
            }
        }
    }

    /**
     * Lazily loads the APM prefs from the application context; the instance is then reused.
     */
    private void initSP() {
        if (mSP == null) {
            mSP = APMUtil.getAPMSharedPreferences(context.getApplicationContext());
        }
    }

    /**
     * Tracks a 24-hour window that starts at the first run and is kept in prefs. It returns false
     * once 10 minutes have been counted in the window, or on any error.
     */
    private boolean isContinueToday() {
        boolean cont = true;
        try {
            long nowTime = System.currentTimeMillis();
            initSP();
            if (lastDayTime == -1) {
                lastDayTime = mSP.getLong("SMOOTHNESS_KEY_LAST_DAY_TIME", -1);
            }

            // With no stored start time, the window starts now and is persisted.
            if (lastDayTime == -1) { // first launch, now is last day
                lastDayTime = nowTime;
                mSP.edit().putLong("SMOOTHNESS_KEY_LAST_DAY_TIME", lastDayTime)
                        .apply();
            }

            // abs also starts a new window when the clock has moved back by more than a day; the
            // minute count is reset to 0.
            if (Math.abs(nowTime - lastDayTime) > TimeUnit.DAYS.toMillis(1)) { // new day
                lastDayTime = nowTime;
                mSP.edit().putLong("SMOOTHNESS_KEY_LAST_DAY_TIME", lastDayTime)
                        .apply();
                resetTodayProcessTime();
            } else {
                long todayTime = getTodayProcessTime();
                if (todayTime >= 10) {
                    cont = false;
                } else {
                    cont = true;
                }
            }
        } catch (Exception e) {
            LoggerFactory.getTraceLogger().error(TAG, e);
            // On failure the caller treats the day's budget as used up.
            cont = false;
        }

        return cont;
    }

    /**
     * Adds one minute to today's count, loading the stored count first if needed, and persists it.
     */
    private void incTodayProcessTime() {
        synchronized (ChoreographerProcessor.class) {
            try {
                initSP();
                if (lastDayProcessTimeMinutesToday == -1) {
                    lastDayProcessTimeMinutesToday = mSP.getLong(
                            "SMOOTHNESS_KEY_TIME_TODAY", 0l);
                }
                lastDayProcessTimeMinutesToday += 1;
                mSP.edit()
                        .putLong("SMOOTHNESS_KEY_TIME_TODAY",
                                lastDayProcessTimeMinutesToday).apply();
            } catch (Exception e) {
                LoggerFactory.getTraceLogger().error(TAG, e);
            }
        }
    }

    /**
     * Starts a new window's count at 0, both in memory and in prefs.
     */
    private void resetTodayProcessTime() {
        synchronized (ChoreographerProcessor.class) {
            try {
                initSP();
                lastDayProcessTimeMinutesToday = 0;
                mSP.edit()
                        .putLong("SMOOTHNESS_KEY_TIME_TODAY",
                                lastDayProcessTimeMinutesToday).apply();
            } catch (Exception e) {
                LoggerFactory.getTraceLogger().error(TAG, e);
            }
        }
    }

    /**
     * Returns today's counted minutes, loading them from prefs the first time.
     */
    private long getTodayProcessTime() {
        synchronized (ChoreographerProcessor.class) {
            long r = 0;
            try {
                initSP();
                if (lastDayProcessTimeMinutesToday == -1) {
                    lastDayProcessTimeMinutesToday = mSP.getLong(
                            "SMOOTHNESS_KEY_TIME_TODAY", 0);
                }
                r = lastDayProcessTimeMinutesToday;
            } catch (Exception e) {
                LoggerFactory.getTraceLogger().error(TAG, e);
                // Returning the limit of 10 on error makes isContinueToday stop the work.
                r = 10;
            }
            return r;
        }
    }
}
