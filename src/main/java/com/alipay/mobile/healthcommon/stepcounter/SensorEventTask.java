/*
 * Handles one step-counter reading for APStepProcessor. The first event after hasPermission is
 * false confirms permission and tells the main service. A negative reading, or one above the
 * configured ceiling, is dropped. A changed cumulative count, or the first reading of a calendar
 * day, becomes an APStepInfo that is added to APExtStepManager. The first reading of a day also
 * saves that day's first step, flushes the manager and logs start details. The task reads and
 * writes the processor's hasPermission, registerAttempts, lastStepInfo, savedSteps, firstEvent and
 * notKeepRegistered fields.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Intent;
import android.hardware.SensorEvent;
import android.os.Bundle;

import com.alipay.mobilesdk.sportscore.api.SportsAdapter;
import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.api.utilities.CommonUtils;
import com.alipay.mobilesdk.sportscore.biz.db.MultiProcessSpUtils;
import com.alipay.mobilesdk.sportscore.biz.utilities.CommonUtilsInternal;

import java.util.Map;
import java.util.Set;

final class SensorEventTask implements Runnable {

    final SensorEvent event;

    final APStepProcessor processor;

    SensorEventTask(APStepProcessor processor, SensorEvent event) {
        this.processor = processor;
        this.event = event;
    }

    @Override
    public final void run() {

        // Setting hasPermission here also stops a pending PermissionCheckTask from reporting
        // no_permission, because that task acts only while the flag is false.
        if (!processor.hasPermission) {
            // 如果第一次收到这个事件，认为一定是有权限了
            processor.hasPermission = true;
            Intent newIntent = new Intent(processor.context, APMainStepService.class);
            Bundle bun = new Bundle();
            bun.putString("cmd", "has_permission");
            newIntent.putExtras(bun);

            try {
                processor.context.startService(newIntent);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error("PedoMeter", e);
            }

            new MdapLogger("setPermission").addParam("hasPermission", true).commit();
        }

        // An out-of-range reading returns before registerAttempts is reset and before anything is
        // recorded, though permission has already been marked above.
        if (event.values[0] > ConfigModel.sensorAbsoluteSteps || event.values[0] < 0.0f) {
            ApLogger.getTraceLogger().error("PedoMeter",
                    "APStepProcessor onSensorChanged probably not a real value" + event.values[0]);
            return;
        }

        // A valid reading resets the count to 0, so a PermissionCheckTask that runs later does
        // nothing, since it needs at least 2.
        processor.registerAttempts = 0;

        // The sensor gives a cumulative float count, and intValue truncates it, e.g. 1234.0f
        // becomes 1234.
        int counter = Float.valueOf(event.values[0]).intValue();
        long nowTime = System.currentTimeMillis();

        boolean isFirstStepToday = true;
        // With a record in memory, the reading counts as the day's first only if that record's
        // time falls on another day. With no record in memory, a record already saved for today
        // marks it as not first and is saved again as today's first step.
        if (processor.lastStepInfo != null) {
            // 根据上次保存的步数时间判断是否第一次获取运动数据
            isFirstStepToday = false;
            if (!CommonUtils.isSameDayOfMillis(processor.lastStepInfo.getTime(), nowTime)) {
                isFirstStepToday = true;
            }
        } else {
            APStepInfo todaySavedSp = CommonUtilsInternal.getTodayStepInfo(processor.context);
            if (todaySavedSp != null) {
                isFirstStepToday = false;
                ApLogger.getTraceLogger().info("PedoMeter",
                        "APStepProcessor#onSensorChanged isFirstStepToday == false SP exist already !");
                processor.saveTodayFirstStep(processor.context,
                        todaySavedSp.getSteps(), todaySavedSp.getTime());
            }

        }

        // 只记录步数有变化的数据
        if (counter != processor.savedSteps) {
            // A drop to exactly 0 after a positive count is only logged, e.g. savedSteps 500 then
            // counter 0 records nothing. Other decreases, such as 500 to 300, are recorded.
            if (processor.savedSteps > 0 && counter == 0) {
                ApLogger.getTraceLogger().info("PedoMeter",
                        "APStepProcessor#onSensorChanged lastSteps > 0 counter == 0 !!!");
            } else {
                processor.savedSteps = counter;
                APStepInfo current = new APStepInfo(
                        "alipay",
                        counter,
                        nowTime);
                processor.lastStepInfo = current;
                APExtStepManager.getInstance(processor.context).addStepInfo( current);
            }
        } else if (isFirstStepToday) {
            // 如果是今天第一次记录步数，无论步数是否与上次相同都记录
            APStepInfo current = new APStepInfo(
                    "alipay",
                    counter,
                    nowTime);
            // The count equals savedSteps here, but it is recorded anyway so that today has a
            // starting record; savedSteps needs no update.
            APExtStepManager.getInstance(processor.context).addStepInfo( current);
            processor.lastStepInfo = current;
        }

        if (isFirstStepToday) {
            ApLogger.getTraceLogger().info("PedoMeter",
                    "APStepProcessor#onSensorChanged isFirstStepToday == true in Memory");
            // Saves counter and nowTime as today's first step, then flushes the manager straight
            // away.
            processor.saveTodayFirstStep(processor.context, counter, nowTime);
            APExtStepManager.getInstance(processor.context).flush();
            MdapLogger aplog = new MdapLogger("firstStart");
            aplog.addParam("reason", APExtStepService.getStartReason());
            aplog.addParam("steps", counter);
            // Adapter-supplied start details are added as extra log parameters; a null map adds
            // nothing.
            Map<String,String> infoMap = SportsAdapter.getAdapter().getStartInfoMap();
            if(infoMap != null){
            	Set<Map.Entry<String,String>> entrySet =  infoMap.entrySet();
            	for(Map.Entry<String,String> entry : entrySet)
            		aplog.addParam(entry.getKey(), entry.getValue());
            }
            aplog.commit();

        }

        // notKeepRegistered is read from step_not_keep_reg while firstEvent is set. When it is true, the
        // sensor is unregistered after the event is handled.
        if (processor.firstEvent) {
            processor.firstEvent = false;
            processor.notKeepRegistered = MultiProcessSpUtils.getBoolean(processor.context,
                    "step_not_keep_reg");
        }
        // The flag is read from preferences only while firstEvent is set, then reused from memory
        // for every later event.
        if (processor.notKeepRegistered) {
            processor.unregisterSensor();
        }
    }
}
