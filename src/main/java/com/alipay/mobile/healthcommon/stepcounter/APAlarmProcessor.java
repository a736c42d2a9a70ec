/*
 * Turns a single step-counter reading into a one-off step record. Each step-counter event is
 * handed to APExtStepManager's background thread as an AlarmProcessorTask. The listener then
 * unregisters itself from the SensorManager held in sensorManager and clears that field. The
 * self-unregistration only happens when sensorManager holds the manager the listener was
 * registered with. The reason field is read by the task for its event log.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

public class APAlarmProcessor implements SensorEventListener {

    public final Context context;
    public boolean processing = false;
    public SensorManager sensorManager;
    public String reason;


    private static volatile APAlarmProcessor instance;

    private APAlarmProcessor(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile instance: the Context from the first call is kept for
     * good, and the argument of every later call is ignored.
     */
    public static APAlarmProcessor getInstance(Context context) {
        if (instance == null) {
            synchronized (APAlarmProcessor.class) {
                if (instance == null) {
                    instance = new APAlarmProcessor(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                // The event object is passed to the task as is and read later on the background
                // thread, not copied here.
                APExtStepManager.post(new AlarmProcessorTask(this, sensorEvent));
            }
        } catch (Throwable throwable) {
            ApLogger.getTraceLogger().error("PedoMeter", throwable);
        }
        // This cleanup sits after the try, so an event of another sensor type or a failed post
        // still ends the registration.
        processing = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
            ApLogger.getTraceLogger().info("PedoMeter", "APAlarmProcessor unRegister");
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
