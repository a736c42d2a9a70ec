package com.alipay.android.phone.mobilesdk.monitor.handlers;

import com.alipay.android.phone.mobilesdk.apm.util.APMTimer;
import com.alipay.android.phone.mobilesdk.apm.util.APMTimerJob;

/**
 * Background handler util.
 */
public class BackgroundHandlerUtil {

    private static final String TAG = "BackgroundHandlerUtil";

    /**
     * Cancel background onEvent job.
     * 
     * @param backgroundEventJob the job to unregister from the timer
     */
    public static void cancelBackgroundEventJob(BackgroundEventJob backgroundEventJob) {
        // Null jobs and jobs reporting isTerminated() are left alone. Only live jobs are
        // unregistered from the shared timer.
        if (backgroundEventJob != null && !backgroundEventJob.isTerminated()) {
            APMTimer.getInstance().unregister(backgroundEventJob);
        }
    }

    /**
     * Background onEvent job.
     */
    public abstract static class BackgroundEventJob extends APMTimerJob {

        /**
         * Tells cancelBackgroundEventJob whether the job still needs unregistering.
         */
        protected abstract boolean isTerminated();
    }

}
