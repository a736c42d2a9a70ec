/*
 * Service in which step collection runs. It forwards each start command as a StartCommandTask and
 * its destruction as a DestroyTask to APExtStepManager's background thread. The work therefore
 * runs off the main thread, in posting order. It returns START_NOT_STICKY from onStartCommand.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.alipay.mobilesdk.sportscore.api.SportsAdapter;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.biz.provider.StepSPProvider;

public class APExtStepService extends Service {
    static String startReason;

    public static String getStartReason() {
        return startReason;
    }
    /**
     * First write wins: later reasons are ignored until onCreate resets the field to null for the
     * next instance.
     */
    public static void setStartReason(String reason) {
        if (startReason == null) startReason = reason;
    }

    public APExtStepService() {
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startReason = null;
        StepSPProvider.migrateOldPrefs(this);
        SportsAdapter.getAdapter().extService_onCreate(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        ApLogger.getTraceLogger().info("PedoMeter", "APExtStepService#onStartCommand " + Process.myPid() + " " + flags + " " + startId);

        try {
            // The intent and startId are handed to the task unchanged; the task reads them later
            // on the background thread.
            APExtStepManager.post(new StartCommandTask(this, intent, startId));
        } catch (Throwable throwable) {
            ApLogger.getTraceLogger().error("PedoMeter", "error", throwable);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The task is queued before the adapter callback and super.onDestroy, so it runs on the
        // background thread after the service is already destroyed.
        APExtStepManager.post(new DestroyTask(this));
        SportsAdapter.getAdapter().extService_onDestroy(this);
        super.onDestroy();
    }

}
