/*
 * Stops step tracking when the service is destroyed: it unregisters the step sensor listener and
 * then flushes the manager's step records. A failure in either call is logged, not thrown.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

final class DestroyTask implements Runnable {

    final APExtStepService service;

    DestroyTask(APExtStepService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            APStepProcessor.getInstance(service).unregisterSensor();
            APExtStepManager.getInstance(service).flush();
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", "onDestroy error", t);
        }

        ApLogger.getTraceLogger().info("PedoMeter", "APExtStepService#onDestroy");

        // Cleared on every path, even after a logged failure, so the next start sets a fresh
        // reason.
        APExtStepService.startReason = null;
    }

}
