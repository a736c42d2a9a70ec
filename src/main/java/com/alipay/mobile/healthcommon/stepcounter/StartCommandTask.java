/*
 * Handles one start command delivered to APExtStepService. Each non-null intent re-registers the
 * processor as the step-counter listener and increments registerAttempts. While permission is
 * unconfirmed, it also schedules a PermissionCheckTask for 1500 ms later. It then dispatches on
 * the bundle's cmd: upload and getSteps trigger notifyUpload, clear wipes stored data and stops
 * the service, write_sp_after_upload reconciles the stored stepRecord with the main process's last
 * record, and device_shutdown_by_push posts a ShutdownFlushTask. Finally it records the start
 * reason, reloads configs and flushes logs. Any Throwable is logged and not rethrown.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobilesdk.sportscore.api.SportsAdapter;
import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.db.APProcessPrivateSP;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.db.JsonUtils;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.api.log.WarningLogger;
import com.alipay.mobilesdk.sportscore.biz.db.MultiProcessSpUtils;

import java.util.List;
import java.util.Timer;

final class StartCommandTask implements Runnable {

    final Intent intent;

    final int startId;

    final APExtStepService service;

    StartCommandTask(APExtStepService service, Intent intent, int startId) {
        this.service = service;
        this.intent = intent;
        this.startId = startId;
    }

    @Override
    public final void run() {
        try {
            // A null intent skips everything below, including the config reload and the log flush.
            if (null != intent) {
                Bundle bundle = intent.getExtras();

                // Drops any existing registration before the listener is registered again below.
                APStepProcessor.getInstance(service).unregisterSensor();

                // Re-register the step counter sensor
                APStepProcessor processor = APStepProcessor.getInstance(service);
                // registerAttempts counts registration attempts. PermissionCheckTask only reports missing
                // permission once registerAttempts is at least 2.
                processor.registerAttempts++;
                // With no sensor service or no step counter sensor, nothing is registered and no
                // check is scheduled, but registerAttempts has already been incremented.
                processor.sensorManager = (SensorManager) processor.context.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = null;
                if (processor.sensorManager != null) {
                    sensor = processor.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
                }
                if (sensor != null) {
                    ApLogger.getTraceLogger().info("PedoMeter", "APStepProcessor#registerSensor");
                    processor.sensorManager.registerListener(processor, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    // While hasPermission is still false, a one-shot check runs 1500 ms later and
                    // reports no_permission if it is still false then.
                    if (!processor.hasPermission) {
                        ApLogger.getTraceLogger().info("PedoMeter",
                                "APStepProcessor#registerSensor send timer delay 1500ms");
                        // Each schedule creates its own Timer, which PermissionCheckTask cancels
                        // when it runs.
                        Timer timer = new Timer();
                        timer.schedule(new PermissionCheckTask(processor, timer), 1500L);
                    } else {
                        ApLogger.getTraceLogger().info("PedoMeter",
                                "APStepProcessor#registerSensor hasPermissionTrue no need to send timer");
                    }
                }

                if (null != bundle) {
                    String cmd = bundle.getString("cmd");

                    // 上传步数信息
                    if (TextUtils.equals(cmd, "upload")) {
                        // Passes false here, while getSteps passes true to the same call.
                        APExtStepManager.getInstance(service).notifyUpload(false);
                    } else if (TextUtils.equals(cmd, "clear")) {
                        APExtStepManager manager = APExtStepManager.getInstance(service);
                        ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#clearStepInfo");
                        // Empties the in-memory list, unregisters the sensor, deletes both
                        // preference stores, lets the adapter clean up and then stops the service.
                        // The source handling and config reload below still run in this task
                        // afterwards.
                        if (manager.stepInfoList != null) {
                            manager.stepInfoList.clear();
                        }
                        APStepProcessor.getInstance(service).unregisterSensor();
                        MultiProcessSpUtils.destroyAll(service);
                        APProcessPrivateSP.destroySharedPreferences(service);
                        SportsAdapter.getAdapter().stepService_onClean(service);
                        service.stopSelf();
                    } else if (TextUtils.equals(cmd, "getSteps")) {
                        APExtStepManager.getInstance(service).notifyUpload(true);

                    } else if (TextUtils.equals(cmd, "write_sp_after_upload")) {
                        // 主进程传过来的最后一条步数信息
                        APExtStepManager manager = APExtStepManager.getInstance(service);
                        // The main process sends its last stored record as JSON; if that doesn't
                        // parse to an APStepInfo, nothing is written.
                        String lastInfoJson = bundle.getString("last_stepinfo_in_sp");
                        APStepInfo lastInMain = JsonUtils.toJavaObject(lastInfoJson, APStepInfo.class);
                        if (lastInMain != null) {
                            ApLogger.getTraceLogger().info("PedoMeter",
                                    "APExtStepManager#writeSpAfterUpload last one to be saved in main : " + lastInfoJson);
                            // Stays false when the stored record is empty, parses to no entries,
                            // or throws, so only a real mismatch rewrites it.
                            boolean needSave = false;
                            try {
                                String record = MultiProcessSpUtils.getString(manager.context, "stepRecord");
                                ApLogger.getTraceLogger().info("PedoMeter",
                                        "APExtStepManager#writeSpAfterUpload stepRecord in ext = " + record);
                                if (!TextUtils.isEmpty(record)) {
                                    List<APStepInfo> spStepList = JsonUtils.toListObject(record, APStepInfo.class);
                                    if (spStepList != null && spStepList.size() > 0) {
                                        APStepInfo lastInExt = spStepList.get(spStepList.size() - 1);
                                        // The stored list is kept only when it holds exactly one
                                        // record whose time equals main's. For example, one record
                                        // at time T in both processes is kept, while two records,
                                        // or a different time, cause a rewrite.
                                        if (lastInExt.getTime() == lastInMain.getTime() && spStepList.size() <= 1) {
                                            ApLogger.getTraceLogger().info("PedoMeter",
                                                    "APExtStepManager#writeSpAfterUpload lastStepInfo in Main & Ext same !!!");
                                        } else {
                                            needSave = true;
                                            ApLogger.getTraceLogger().warn("PedoMeter",
                                                    "APExtStepManager#writeSpAfterUpload not same ! "
                                                            + JsonUtils.toJsonString(lastInMain)
                                                            + JsonUtils.toJsonString(lastInExt));
                                            new MdapLogger("writeSpAfterUpload")
                                                    .addParam("lastInMain", JsonUtils.toJsonString(lastInMain))
                                                    .addParam("lastInExt", JsonUtils.toJsonString(lastInExt)).commit();
                                        }
                                    } else {
                                        ApLogger.getTraceLogger().warn("PedoMeter",
                                                "APExtStepManager#writeSpAfterUpload spStepList in ext == null");
                                    }
                                } else {
                                    ApLogger.getTraceLogger().warn("PedoMeter",
                                            "APExtStepManager#writeSpAfterUpload record in ext == null");
                                }
                            } catch (Throwable t) {
                                ApLogger.getTraceLogger().error("PedoMeter", t);
                            }
                            if (needSave) {
                                // The stored list is replaced by a one-element JSON array holding
                                // main's last record; a failed write is reported with warning code
                                // 1003.
                                JSONArray array = new JSONArray();
                                array.add(JSONObject.toJSON(lastInMain));
                                String json = array.toJSONString();
                                boolean saved = MultiProcessSpUtils.putString(manager.context, "stepRecord", json);
                                if (!saved) {
                                    new WarningLogger(manager.context, "get_step_error", "1003").commit();
                                }
                                ApLogger.getTraceLogger().info("PedoMeter",
                                        "APExtStepManager#writeSpAfterUpload result isSpSaveLastSuccess in main : " + saved);
                            }
                        } else {
                            ApLogger.getTraceLogger().warn("PedoMeter",
                                    "APExtStepManager#writeSpAfterUpload lastStepInfo in main == null");
                        }
                    } else if (TextUtils.equals(cmd, "device_shutdown_by_push")) {
                        // The flush is posted through postDelayed instead of running here.
                        APExtStepManager.postDelayed(new ShutdownFlushTask(this, service));
                    }

                    // A source extra becomes the start reason and is logged with startId; without
                    // one, the reason becomes process_launch_by_self. A null bundle skips this
                    // step and leaves the previous reason in place.
                    String source = bundle.getString("source");

                    if (null != source) {
                        new MdapLogger("extStepStart").addParam("source", source)
                                .addParam("startId", startId).commit();
                        APExtStepService.setStartReason(source);
                    } else {
                        APExtStepService.setStartReason("process_launch_by_self");
                    }
                }

                // Runs for every non-null intent, including after clear has called stopSelf.
                ConfigModel.reloadAllConfigsInExtProc("time_to_trigger");

                ApLogger.getLoggingUtils().flushLog();
            }
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", t);
        }
    }

}
