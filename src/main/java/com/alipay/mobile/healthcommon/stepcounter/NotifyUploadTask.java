/*
 * Delayed step queued by APExtStepManager.notifyUpload when its buffer was empty. When it runs, it
 * starts the main service with the saved flag, whether or not readings arrived during the delay.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

final class NotifyUploadTask implements Runnable {
    final APExtStepManager manager;
    final boolean getSteps;
    NotifyUploadTask(APExtStepManager manager, boolean getSteps) {
        this.manager = manager;
        this.getSteps = getSteps;
    }

    @Override
    public final void run() {
        ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#notifyUpload stepInfoList isEmpty then startAPMainStepService");
        manager.startMainService(getSteps);
    }
}
