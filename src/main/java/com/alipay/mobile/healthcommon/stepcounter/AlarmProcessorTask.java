/*
 * Handles the single reading caught by APAlarmProcessor on the background thread. Values outside
 * range are dropped with an error log. When no step record exists for today, the reading becomes a
 * new step entry, is flushed to storage at once, and a firstStart event is logged. Every in-range
 * reading ends with an APAlarmProcessor event tagged with the processor's reason.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.hardware.SensorEvent;

import com.alipay.mobilesdk.sportscore.api.SportsAdapter;
import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.biz.utilities.CommonUtilsInternal;

import java.util.Map;

final class AlarmProcessorTask implements Runnable {
    final APAlarmProcessor processor;
    final SensorEvent event;
    AlarmProcessorTask(APAlarmProcessor processor, SensorEvent event) {
        this.processor = processor;
        this.event = event;
    }

    @Override
    public final void run() {
        ApLogger.getTraceLogger().info("PedoMeter", "APAlarmProcessor onSensorChanged : " + event.values[0]);
        // The accepted range is 0 to ConfigModel.sensorAbsoluteSteps inclusive, compared as float.
        // A reading of 12345.0 passes whenever the ceiling is at least that.
        if (event.values[0] > ConfigModel.sensorAbsoluteSteps || event.values[0] < 0) {
            ApLogger.getTraceLogger().error("PedoMeter", "APAlarmProcessor onSensorChanged probably not a real value" + event.values[0]);
        } else {
            MdapLogger alarmlog = new MdapLogger("APAlarmProcessor");
            APStepInfo todayStepInfo = CommonUtilsInternal.getTodayStepInfo(processor.context);
            if (todayStepInfo == null) {
                // The float cast truncates, so 12345.9 becomes 12345 steps.
                int steps = (int) event.values[0];
                long currentTime = System.currentTimeMillis();
                APStepInfo stepInfo = new APStepInfo("alipay", steps, currentTime);
                APExtStepManager.getInstance(processor.context).addStepInfo(stepInfo);
                // Flushed at once because addStepInfo alone writes only after the count rises by
                // stepCountToFlush over its baseline.
                APExtStepManager.getInstance(processor.context).flush();
                MdapLogger firstStartLog = new MdapLogger("firstStart");
                firstStartLog.addParam("steps", steps);
                firstStartLog.addParam("reason", processor.reason);
                Map<String, String> startInfoMap = SportsAdapter.getAdapter().getStartInfoMap();
                // The adapter's start info is added to the alarm event, not to firstStart. The map
                // must be non-null for this loop.
                for (Map.Entry<String, String> entry : startInfoMap.entrySet()) {
                    alarmlog.addParam(entry.getKey(), entry.getValue());
                }
                firstStartLog.commit();
                alarmlog.addParam("time", currentTime).addParam("SensorSteps", steps);
            }
            // Added on every in-range reading, whether or not today already had a record.
            alarmlog.addParam("type", processor.reason);
            alarmlog.commit();
        }
    }
}
