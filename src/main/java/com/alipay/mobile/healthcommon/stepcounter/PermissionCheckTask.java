package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Intent;
import android.os.Bundle;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot check run 1500 ms after registration. If hasPermission is still false and registerAttempts is at
 * least 2, it sends "no_permission" to the main service.
 */
final class PermissionCheckTask extends TimerTask {

    final APStepProcessor processor;
    final Timer timer;

    PermissionCheckTask(APStepProcessor processor, Timer timer) {
        this.processor = processor;
        this.timer = timer;
    }

    @Override
    public final void run() {

        // 如果没有权限 稍微延迟 手动判断一次
        if (!processor.hasPermission && processor.registerAttempts >= 2) {
            processor.registerAttempts = 0;

            ApLogger.getTraceLogger().info("PedoMeter",
                    "APStepProcessor#registerSensor send timer run !");
            Intent newIntent = new Intent(processor.context, APMainStepService.class);
            Bundle bun = new Bundle();
            bun.putString("cmd", "no_permission");
            newIntent.putExtras(bun);

            try {
                processor.context.startService(newIntent);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error("PedoMeter", e);
            }
            new MdapLogger("checkPermission").addParam("hasPermission", false).commit();
        }

        // This runs on every path, including when the check finds hasPermission true, and ends the
        // timer's thread too.
        cancel();
        timer.cancel();
    }

}
