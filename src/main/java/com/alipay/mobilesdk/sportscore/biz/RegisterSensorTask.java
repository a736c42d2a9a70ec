/*
 * Registers the APAlarmProcessor singleton as the listener for the step counter sensor, guarded by
 * the processor's processing flag so repeated runs do not register again while it is set.
 * SportsContextImpl.registerSensorQuickly posts it with the caller's reason, which is stored on
 * the processor.
 */
package com.alipay.mobilesdk.sportscore.biz;

import android.content.Context;
import android.hardware.SensorManager;

import com.alipay.mobile.healthcommon.stepcounter.APAlarmProcessor;
import com.alipay.mobilesdk.sportscore.api.constants.PedoMeterConstants;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

final class RegisterSensorTask implements Runnable {
    final SportsContextImpl sportsContext;
    final Context context;
    final String source;

    RegisterSensorTask(final SportsContextImpl sportsContext, Context context, String source) {
        this.sportsContext = sportsContext;
        this.context = context;
        this.source = source;
    }

    @Override
    public final void run() {
        APAlarmProcessor instance = APAlarmProcessor.getInstance(context);
        // The flag is set before registering and even when no sensor manager is available, so
        // later runs skip until something clears it.
        if (!instance.processing) {
            instance.processing = true;
            if (instance.sensorManager == null) {
                // Looked up lazily through the sensor system service and kept on the processor
                // for reuse.
                instance.sensorManager = (SensorManager) instance.context.getSystemService(Context.SENSOR_SERVICE);
            }
            instance.reason = source;
            ApLogger.getTraceLogger().info("PedoMeter", "APAlarmProcessor register");
            if (instance.sensorManager != null) {
                // The processor itself receives the callbacks for the default step counter sensor
                // at normal delay.
                instance.sensorManager.registerListener(instance, instance.sensorManager.getDefaultSensor(PedoMeterConstants.SENSOR_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                ApLogger.getTraceLogger().info("PedoMeter", "mSensorManager == null !!!");
            }
        }
    }
}
