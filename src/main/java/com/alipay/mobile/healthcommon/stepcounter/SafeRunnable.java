/*
 * Wraps tasks for APExtStepManager.post and postDelayed. It runs each task and logs any Throwable
 * instead of letting it escape onto the shared handler thread.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

final class SafeRunnable implements Runnable {
    private Runnable task;

    public SafeRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            task.run();
        } catch (Throwable th) {
            ApLogger.getTraceLogger().error("PedoMeter", "ExecuteRunnable", th);
        }
    }
}
