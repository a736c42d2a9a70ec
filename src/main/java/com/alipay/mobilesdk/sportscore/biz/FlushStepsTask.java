/*
 * Runnable that makes the APExtStepManager singleton for the given context flush;
 * SportsContextImpl.flushStepInfo posts it to that manager's queue, and run uses only the context.
 */
package com.alipay.mobilesdk.sportscore.biz;

import android.content.Context;

import com.alipay.mobile.healthcommon.stepcounter.APExtStepManager;

final class FlushStepsTask implements Runnable {
    final SportsContextImpl sportsContext;
    final Context context;

    FlushStepsTask(final SportsContextImpl sportsContext, Context context) {
        this.sportsContext = sportsContext;
        this.context = context;
    }

    @Override
    public final void run() {
        APExtStepManager instance = APExtStepManager.getInstance(context);
        instance.flush();
    }
}
