/*
 * Keeps a singleton step-counter listener that forwards each step-counter event to
 * APExtStepManager's background thread as a SensorEventTask. It also stores the day's first
 * reading under the multi-process preference key "firstStep". getTodayFirstStep reads that record
 * back and treats anything not from today as absent. Of the package-visible fields, this class
 * itself reads only sensorManager, in unregisterSensor.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.db.JsonUtils;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.api.utilities.CommonUtils;
import com.alipay.mobilesdk.sportscore.biz.db.MultiProcessSpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class APStepProcessor implements SensorEventListener {
    final Context context;
    SensorManager sensorManager;
    boolean hasPermission = false;
    int registerAttempts;
    int savedSteps;
    boolean firstEvent = true;
    APStepInfo lastStepInfo;
    boolean notKeepRegistered = false;

    private static volatile APStepProcessor instance;
    /**
     * The Context from the first getInstance call is kept for good, as the write in
     * saveTodayFirstStep uses this field.
     */
    private APStepProcessor(Context context) {
        this.context = context;
    }

    public static APStepProcessor getInstance(Context context) {
        if (instance == null) {
            synchronized (APStepProcessor.class) {
                if (instance == null) {
                    instance = new APStepProcessor(context);
                }
            }
        }
        return instance;
    }

    /**
     * Writes only when no record from today exists, so the first call of a day wins and later
     * calls that day do nothing. A record from an earlier day counts as absent and is overwritten.
     */
    void saveTodayFirstStep(Context context, int steps, long time) {
        if (getTodayFirstStep(context) == null) {
            APStepInfo stepInfo = new APStepInfo("alipay", steps, time);
            boolean success = MultiProcessSpUtils.putString(this.context, "firstStep", JsonUtils.toJsonString(stepInfo));
            if (success) {
                ApLogger.getTraceLogger().info("PedoMeter", "APStepProcessor#saveTodayFirstStep success time : " + time);
            } else {
                ApLogger.getTraceLogger().error("PedoMeter", "APStepProcessor#saveTodayFirstStep error time : " + time);
            }
            // A formatter is created per call and used only for the readable timestamp in the
            // event log.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            new MdapLogger("saveTodayFirstStep").addParam("success", success).addParam("step", steps).addParam("time", time)
                    .addParam("timeS", format.format(new Date(time))).commit();
        }
    }

    /**
     * sensorManager is left set after unregistering. Any Throwable from the sensor framework is
     * logged and swallowed.
     */
    public final void unregisterSensor() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
                ApLogger.getTraceLogger().info("PedoMeter", "APStepProcessor#unregisterSensor");
            }
        } catch (Throwable throwable) {
            ApLogger.getTraceLogger().error("PedoMeter", throwable);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        try {
            // Events without a sensor, and sensors of other types, are ignored.
            if (sensorEvent != null && sensorEvent.sensor != null) {
                if (sensorEvent.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                    APExtStepManager.post(new SensorEventTask(this, sensorEvent));
                }
            }
        } catch (Throwable throwable) {
            ApLogger.getTraceLogger().error("PedoMeter", throwable);
        }

    }

    /**
     * Returns null when nothing is stored, when parsing yields null, or when the stored time is
     * not on the current day. For example, a record from 23:50 read at 00:05 returns null.
     */
    public static APStepInfo getTodayFirstStep(Context context) {
        String firstStepJson = MultiProcessSpUtils.getString(context, "firstStep");
        APStepInfo stepInfo = null;
        if(firstStepJson!=null) {
            stepInfo = JsonUtils.toJavaObject(firstStepJson, APStepInfo.class);
        }

        if (stepInfo == null || !CommonUtils.isSameDayOfMillis(stepInfo.getTime(), System.currentTimeMillis())) {
            return null;
        }

        return stepInfo;
    }

}
