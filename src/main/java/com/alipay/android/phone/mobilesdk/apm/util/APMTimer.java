/*
 * Jobs are kept in a map from each job to its current runner. A runner acts only while it is still
 * that job's entry, so unregister or a new register turns any runner already queued into a no-op.
 */
package com.alipay.android.phone.mobilesdk.apm.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * One background thread running the APM jobs: first after the delay, then every period ms
 * (once only when the period is 0 or less), until the job is unregistered.
 */
public class APMTimer {

    private static APMTimer sInstance;

    private final Handler mHandler;
    private final Map<APMTimerJob, Runnable> mJobs = new HashMap<APMTimerJob, Runnable>();

    private APMTimer() {
        HandlerThread thread = new HandlerThread("APMTimer");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public static synchronized APMTimer getInstance() {
        if (sInstance == null) {
            sInstance = new APMTimer();
        }
        return sInstance;
    }

    public synchronized void register(final APMTimerJob job, long delay, final long period) {
        // A job has at most one schedule; registering it again replaces the old one.
        unregister(job);
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                synchronized (APMTimer.this) {
                    // A runner that was replaced or unregistered after being dequeued stops here.
                    if (mJobs.get(job) != this) {
                        return;
                    }
                    if (period > 0) {
                        // Reposting before job.run() keeps run starts period ms apart as long as
                        // each run finishes in time. job.run() sits outside the lock, so register
                        // and unregister never wait for a job.
                        mHandler.postDelayed(this, period);
                    } else {
                        mJobs.remove(job);
                    }
                }
                job.run();
            }
        };
        mJobs.put(job, runner);
        // A negative delay runs the job at once.
        mHandler.postDelayed(runner, Math.max(0, delay));
    }

    public synchronized void unregister(APMTimerJob job) {
        Runnable runner = mJobs.remove(job);
        if (runner != null) {
            mHandler.removeCallbacks(runner);
        }
    }
}
