/*
 * Flushes the step manager's records when run; StartCommandTask posts it through
 * APExtStepManager.postDelayed for a device_shutdown_by_push command.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Context;

final class ShutdownFlushTask implements Runnable {

    final Context context;

    final StartCommandTask owner;

    ShutdownFlushTask(StartCommandTask owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        // 关机的时候的推送消息
        APExtStepManager.getInstance(context).flush();
    }

}
