package com.alipay.android.phone.mobilesdk.apm.util;

import com.alipay.mobile.common.logging.api.LoggerFactory;

/**
 * A job run by APMTimer on its thread. A failing run is logged and does not stop later runs.
 */
public abstract class APMTimerJob implements Runnable {

    @Override
    public final void run() {
        try {
            doJob();
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error("APMTimerJob", t);
        }
    }

    protected abstract void doJob();
}
