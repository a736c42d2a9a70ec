/*
 * Runs commands sent in the "cmd" intent extra on the IntentService worker thread, one intent at a
 * time. "upload" and "getSteps" have APMainStepManager process the stored step list. "getSteps"
 * also hands the resulting count to the registered GetStepsListener. "no_permission" and
 * "has_permission" set or clear the manager's alert flag. A null intent or missing extras is
 * logged, an unknown command does nothing, and any Throwable is caught and logged.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

public class APMainStepService extends IntentService {
    public APMainStepService() {
        // IntentService uses this name for its worker thread.
        super(APMainStepService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if(intent == null) {
                ApLogger.getTraceLogger().error("PedoMeter", "APMainStepService received a null intent, ignoring.");
            } else {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    ApLogger.getTraceLogger().error("PedoMeter", "APMainStepService received a null bundle in intent, ignoring.");
                } else {
                    String cmd = bundle.getString("cmd");
                    // TextUtils.equals is case-sensitive and treats a null cmd as matching none of
                    // the commands.
                    if (TextUtils.equals(cmd, "upload")) {
                        APMainStepManager manager = APMainStepManager.getInstance(this);
                        manager.processStepList();
                    } else if (TextUtils.equals(cmd, "no_permission")) {
                        String brand = Build.MANUFACTURER;
                        if (!TextUtils.isEmpty(brand)) {
                            "HUAWEI".equalsIgnoreCase(brand);
                        }
                        APMainStepManager.getInstance(this).setAlert(true);
                        ApLogger.getTraceLogger().info("PedoMeter", "APMainStepService setAlert true !");
                    } else if (TextUtils.equals(cmd, "has_permission")) {
                        APMainStepManager.getInstance(this).setAlert(false);
                        ApLogger.getTraceLogger().info("PedoMeter", "APMainStepService setAlert false !");
                    } else if (TextUtils.equals(cmd, "getSteps")) {
                        APMainStepManager manager = APMainStepManager.getInstance(this);
                        // The count returned here is the one reported to the listener below.
                        int steps = manager.processStepList(false);
                        ApLogger.getTraceLogger().info("PedoMeter", "APMainStepService H5 GETSTEPS : " + steps);
                        GetStepsListener getStepsListener = APMainStepManager.getInstance(this).getGetStepsListener();
                        // Without a registered listener the count is only logged.
                        if(getStepsListener != null)
                            getStepsListener.onStepsGet(steps);
                    }
                }
            }

        } catch (Throwable throwable) {
            ApLogger.getTraceLogger().error("PedoMeter", "error", throwable);
        }

    }

    @Override
    public void onDestroy() {
        ApLogger.getTraceLogger().info("PedoMeter", "APMainStepService onDestroy");
        super.onDestroy();
    }
}
