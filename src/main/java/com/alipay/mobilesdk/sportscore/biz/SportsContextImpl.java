/*
 * Implements SportsContext by forwarding each call to a step counter component: tasks posted to
 * APExtStepManager's queue, calls on the APMainStepManager singleton, or intents to
 * APExtStepService. Service intents carry a "cmd" extra of "getSteps", "upload" or "clear", except
 * triggerStepCounter, which sends only a "source" extra. Each service start is wrapped so a
 * refused start is logged rather than thrown to the caller. Current daily steps are requested by
 * storing the listener on the main manager and then starting the service with the getSteps
 * command.
 */
package com.alipay.mobilesdk.sportscore.biz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alipay.mobile.healthcommon.stepcounter.APExtStepManager;
import com.alipay.mobile.healthcommon.stepcounter.APExtStepService;
import com.alipay.mobile.healthcommon.stepcounter.APMainStepManager;
import com.alipay.mobile.healthcommon.stepcounter.APStepProcessor;
import com.alipay.mobilesdk.sportscore.api.SportsContext;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.biz.provider.StepSPProvider;
import com.alipay.mobilesdk.sportscore.biz.utilities.CommonUtilsInternal;

public class SportsContextImpl implements SportsContext {
    @Override
    public void flushStepInfo(Context context) {
        APExtStepManager.post(new FlushStepsTask(this, context));
    }

    @Override
    public void registerSensorQuickly(Context context, String reason) {
        // Old preferences are migrated synchronously on the caller's thread before the
        // registration task is queued.
        StepSPProvider.migrateOldPrefs(context);
        APExtStepManager.post(new RegisterSensorTask(this, context, reason));
    }

    @Override
    public boolean deviceSupport(Context context) {
        return APMainStepManager.getInstance(context).deviceSupport();
    }

    @Override
    public void setAlert(Context context, boolean alert) {
        APMainStepManager.getInstance(context).setAlert(alert);
    }

    @Override
    public boolean isAlert(Context context) {
        return APMainStepManager.getInstance(context).isAlert();
    }

    @Override
    public boolean isLastUploadSuccess() {
        // Reads a static flag on APMainStepManager, so the answer is process-wide and needs no
        // context.
        return APMainStepManager.isLastUploadSuccess;
    }

    @Override
    public void executeOnMainStepThread(Runnable runnable) {
        APMainStepManager.execute(runnable);
    }

    @Override
    public void getCurrentDailySteps(Context context, final GetStepsListener getStepsListener) {
        // The listener is stored on the manager before the service is started, so it is already in
        // place when the getSteps command is sent.
        APMainStepManager.getInstance(context).setGetStepsListener(getStepsListener);
        ApLogger.getTraceLogger().info("PedoMeter", "SportsContextImpl#getCurrentDailySteps catchLocalStepsWithListener startService");
        Intent serviceIntent = new Intent(context, APExtStepService.class);
        Bundle extras = new Bundle();
        extras.putString("cmd", "getSteps");
        serviceIntent.putExtras(extras);
        try {
            // startService can throw, for example when the platform refuses to start a service
            // while the app is in the background.
            context.startService(serviceIntent);
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", t);
        }
    }

    @Override
    public void uploadSteps(Context context, String fromSource) {
        ApLogger.getTraceLogger().info("PedoMeter", "SportsContextImpl#uploadSteps by source : " + fromSource);
        Intent serviceIntent = new Intent(context, APExtStepService.class);
        Bundle extras = new Bundle();
        extras.putString("cmd", "upload");
        // A null source becomes an empty string, so the uploadSource extra is always present.
        if (fromSource == null) {
            fromSource = "";
        }
        extras.putString("uploadSource", fromSource);
        serviceIntent.putExtras(extras);

        try {
            context.startService(serviceIntent);
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", t);
        }
    }

    @Override
    public APStepInfo getTodayFirstStepInfo(Context context) {
        return APStepProcessor.getTodayFirstStep(context);
    }

    @Override
    public APStepInfo getTodayLastStepInfo(Context context) {
        return CommonUtilsInternal.getLastStepInfo(context);
    }

    @Override
    public void syncUserState(final Context context) {
        APMainStepManager apMainStepManager = APMainStepManager.getInstance(context);
        // Syncing user state is delegated entirely to the main manager's query RPC.
        apMainStepManager.queryStepsRPCNew();
    }

    @Override
    public void doClean(Context context, String from) {
        // A behaviour event recording who asked for the clear is committed before the clear
        // command is sent.
        MdapLogger behavorLogger = new MdapLogger("cmdClear");
        behavorLogger.addParam("action", from);
        behavorLogger.commit();
        Intent i = new Intent(context, APExtStepService.class);
        Bundle extras = new Bundle();
        extras.putString("cmd", "clear");
        i.putExtras(extras);
        try {
            context.startService(i);
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", t);
        }
    }

    @Override
    public void triggerStepCounter(Context context, String fromSource) {
        ApLogger.getTraceLogger().info("PedoMeter", "SportsContextImpl#triggerStepCounter by source : " + fromSource);
        // No "cmd" extra is added here; the intent carries only the source.
        Intent serviceIntent = new Intent(context, APExtStepService.class);
        Bundle extras = new Bundle();
        if (fromSource == null) {
            fromSource = "";
        }
        extras.putString("source", fromSource);
        serviceIntent.putExtras(extras);
        try {
            context.startService(serviceIntent);
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", t);
        }
    }
}
