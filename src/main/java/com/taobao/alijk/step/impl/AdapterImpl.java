/*
 * Supplies the step-counting SDK with host hooks: on service creation it registers a shutdown
 * receiver, and on destroy it flushes and uploads logs, then unregisters that receiver. It also
 * hands the SDK the current top activity, the device id and the logged-in user id. When the
 * receiver gets a shutdown broadcast, it asks StepCounter to upload steps. The service hooks must
 * run in create-then-destroy order for unregistering to match registration.
 */
package com.taobao.alijk.step.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.analytics.core.device.Device;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobilesdk.sportscore.api.interfaces.SportsAdapterInterface;
import com.taobao.alijk.step.StepCounter;
import com.taobao.login4android.Login;
import com.taobao.onlinemonitor.OnLineMonitor;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AdapterImpl implements SportsAdapterInterface {
    /**
     * Kept only to look up the device utdid in getDeviceId.
     */
    private Context mContext;
    private ShutdownReceiver mShutdownReceiver;

    public AdapterImpl(Context context) {
        super();
        mContext = context;
    }

    @Override
    public void extService_onCreate(Context context) {
        // Registration failure is caught and logged so service creation still completes.
        try {
            mShutdownReceiver = new ShutdownReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
            context.registerReceiver(mShutdownReceiver, filter);
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error("PedoMeter", "registerReceiver ShutdownReceiver error", t);
        }
    }

    @Override
    public void extService_onDestroy(Context context) {
        try {
            // Both the "applog" log and the default log are flushed before the "pedometer" upload
            // runs, so the upload includes the latest entries.
            LoggerFactory.getLogContext().flush("applog", false);
            LoggerFactory.getLogContext().flush(null, false);
            LoggerFactory.getLogContext().uploadAfterSync("pedometer");
            try {
                // The receiver is null if onCreate never ran; unregister errors are logged and do
                // not stop the outer block.
                if (mShutdownReceiver != null)
                    context.unregisterReceiver(mShutdownReceiver);
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error("PedoMeter", t);
            }
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error("PedoMeter", t);
        }
    }

    @Override
    public void stepService_onClean(Context context) {

    }

    @Override
    public WeakReference<Activity> getTopActivity() {
        // A weak reference lets the SDK hold the activity without keeping it alive.
        return new WeakReference<Activity>(OnLineMonitor.getCurrentActivity());
    }

    @Override
    public Map<String, String> getStartInfoMap() {
        // No start information is supplied to the SDK.
        return null;
    }

    @Override
    public boolean isRpCOnBackgroundForbidden() {
        return false;
    }

    /**
     * Receives the shutdown broadcast and uploads the counted steps before the device powers off.
     */
    public class ShutdownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            StepCounter.getInstance().uploadSteps();
        }
    }

    @Override
    public String getDeviceId() {
        return Device.getDevice(mContext).getUtdid();
    }

    @Override
    public String getUserId() {
        return Login.getUserId();
    }
}
