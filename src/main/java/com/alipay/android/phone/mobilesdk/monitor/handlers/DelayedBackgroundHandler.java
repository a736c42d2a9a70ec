/*
 * Each subclass holds at most one pending one-shot job on APMTimer. schedule replaces it and
 * cancel drops it. Only a job that has waited DELAY calls the subclass callback, and it does so on
 * the APMTimer thread.
 */
package com.alipay.android.phone.mobilesdk.monitor.handlers;

import com.alipay.android.phone.mobilesdk.apm.util.APMTimer;

/**
 * Runs onStayedInBackground once the app has stayed in the background for 5 s; coming back to
 * the foreground first cancels that.
 */
abstract class DelayedBackgroundHandler {

    private static final long DELAY = 5 * 1000;

    private BackgroundHandlerUtil.BackgroundEventJob mJob;

    protected abstract void onStayedInBackground();

    synchronized void cancel() {
        BackgroundHandlerUtil.cancelBackgroundEventJob(mJob);
        mJob = null;
    }

    synchronized void schedule() {
        // Cancelling first means repeated background events restart the 5 s wait instead of
        // stacking jobs.
        BackgroundHandlerUtil.cancelBackgroundEventJob(mJob);
        mJob = new BackgroundHandlerUtil.BackgroundEventJob() {
            private volatile boolean mDone;

            @Override
            protected boolean isTerminated() {
                return mDone;
            }

            @Override
            protected void doJob() {
                // Marked done before the callback, so isTerminated reports true even if the
                // callback throws.
                mDone = true;
                onStayedInBackground();
            }
        };
        APMTimer.getInstance().register(mJob, DELAY, 0);
    }
}
