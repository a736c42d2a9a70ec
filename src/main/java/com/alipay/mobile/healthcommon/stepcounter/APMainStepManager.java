/*
 * Works out today's step count and reports it to the server, on a single shared instance.
 * processStepList is the entry point. It reads cumulative step snapshots stored in multi-process
 * preferences and gets a base count from the server via queryStepsRPCNew, or from a locally stored
 * base. It then adds the valid increments between snapshots in today's window via
 * computeStepsInRange and, unless told to stay local, uploads per-range counts via uploadSteps.
 * The query stores deviceInfoList and dailyCountUpdateTime, which the upload path later reads, so
 * a successful query must come before any upload in the same process. All network calls go through
 * the RpcInterface given to setRpcCaller, and the static execute methods post work to one lazily
 * started background thread.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobilesdk.sportscore.api.SportsAdapter;
import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.db.JsonUtils;
import com.alipay.mobilesdk.sportscore.api.db.MainProcessSpUtils;
import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;
import com.alipay.mobilesdk.sportscore.api.interfaces.RpcInterface;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.api.log.WarningLogger;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.DeviceStepInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterDeviceInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterQueryResponsePB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterUploadResponsePB_s;
import com.alipay.mobilesdk.sportscore.api.sdk.IPedometer;
import com.alipay.mobilesdk.sportscore.api.sdk.PedometerFactory;
import com.alipay.mobilesdk.sportscore.api.utilities.CommonUtils;
import com.alipay.mobilesdk.sportscore.biz.db.MultiProcessSpUtils;
import com.alipay.mobilesdk.sportscore.biz.model.BlackList;
import com.alipay.mobilesdk.sportscore.biz.utilities.CommonUtilsInternal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 计步管理类:
 * 1. 上传步数
 * 2. 查询结果
 **/
public class APMainStepManager {
    /**
     * Created once by getWorkerHandler; volatile so the double-checked locking there publishes a
     * fully built Handler to other threads.
     */
    private static volatile Handler handler;
    /**
     * Server's per-device last record times, replaced on each successful query. getLastUploadTime
     * iterates it with no null check, so it must be filled before any upload is built.
     */
    private List<StepCounterDeviceInfoPB_s> deviceInfoList;
    private static volatile APMainStepManager instance;
    private Context context;
    /**
     * Starts true, set by uploadSteps to true on a successful response and false on failure or
     * exception; shared by every instance because it is static.
     */
    public static boolean isLastUploadSuccess = true;
    private RpcInterface rpcCaller;
    private boolean alert;
    /**
     * Lets motionPermissionStatus tell "never set" apart from an explicit false in alert.
     */
    private boolean alertSet;
    private GetStepsListener getStepsListener;

    /**
     * Throws instead of returning null. In uploadSteps and queryStepsRPCNew, a missing caller
     * therefore lands in their Throwable handlers and yields -1 or null.
     */
    public RpcInterface getRpcCaller() {
        if (rpcCaller == null) {
            throw new RuntimeException("You must invoke setRpcCaller first ! by Health");
        }
        return rpcCaller;
    }

    public GetStepsListener getGetStepsListener() {
        return getStepsListener;
    }

    public void setGetStepsListener(GetStepsListener getStepsListener) {
        this.getStepsListener = getStepsListener;
    }

    public void setRpcCaller(RpcInterface rpcCaller) {
        this.rpcCaller = rpcCaller;
    }

    /**
     * Server-supplied time taken from the query response; 0 until a query succeeds.
     * processStepList passes it as the end time for the ranges built for upload.
     */
    private long dailyCountUpdateTime;

    private APMainStepManager(Context context) {
        this.context = context;
    }

    /**
     * The context is stored only by the call that creates the instance; later calls return that
     * instance whatever context they pass.
     */
    public static APMainStepManager getInstance(Context context) {
        if (instance == null) {
            synchronized (APMainStepManager.class) {
                if (instance == null) {
                    instance = new APMainStepManager(context);
                }
            }
        }
        return instance;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
        this.alertSet = true;
    }

    public boolean isAlert() {
        return alert;
    }
    
    /**
     * Returns STATUS_NOT_SURE until setAlert has been called once, then STATUS_BE_SURE_YES or
     * STATUS_BE_SURE_NO depending on the last value set.
     */
    public int motionPermissionStatus() {
    	if(!alertSet) return STATUS_NOT_SURE;
    	return isAlert() ? STATUS_BE_SURE_YES : STATUS_BE_SURE_NO;
    }

    /**
     * Starts at most one HandlerThread, at maximum priority, the first time work is posted. Its
     * Looper keeps running, so later posts reuse the same thread.
     */
    private static Handler getWorkerHandler() {
        if (handler == null) {
            synchronized (APMainStepManager.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("main-step-thread");// 子线程
                    thread.setPriority(Thread.MAX_PRIORITY);
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }
        return handler;
    }

    /**
     * 提交runnable给work线程执行
     *
     * @param runnable runnable
     */
    public static void execute(Runnable runnable) {
        // Runnables run one at a time on the worker thread, in the order they were posted.
        getWorkerHandler().post(runnable);
    }

    /**
     * 提交runnable给work线程延迟执行
     *
     * @param delayMillis 延迟时间
     * @param runnable    runnable
     */
    public static void execute(Runnable runnable, long delayMillis) {
        // Delay is measured from now on the Handler's uptime clock; the runnable joins the same
        // serial queue as immediate posts.
        getWorkerHandler().postDelayed(runnable, delayMillis);
    }
    
    /**
     * Values returned by motionPermissionStatus.
     */
    static final public int STATUS_NOT_SURE = 0;//do not know motion permission status
    static final public int STATUS_BE_SURE_YES = 1;//sure that allow motion permission
    static final public int STATUS_BE_SURE_NO = 2;//sure that reject motion permission

    /**
     * Reads false until queryStepsRPCNew sees server status 1 on a supported device and stores
     * true.
     */
    private boolean isStartupSuccess() {
        return MainProcessSpUtils.getBoolean(context, "startup", false);
    }
    
    /**
     *
     * @param useLocal true : use today's base step saved locally, query the server only when it is missing, no upload
     *                 false : query the server base step and upload steps
     */
    public int processStepList(boolean useLocal) {
        // Returns the day's total; 0 when skipped for background or an unsupported device, and -1
        // when a needed server query fails.
        ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#processStepList, useLocal=" + useLocal);
        
        // Exits before any storage or network access when the adapter forbids RPC while in the
        // background.
        if(SportsAdapter.getAdapter().isRpCOnBackgroundForbidden()) {
            ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#processStepList Alipay OnBackground, not rpc");
            return 0;
        }
        
       // Support is only checked before startup has succeeded once; after that the device is
       // trusted to count. An unsupported device records checkuser=true and startup=false and
       // makes no RPC.
       if (!isStartupSuccess() && !deviceSupport()) {
            MainProcessSpUtils.putBoolean(context, "checkuser", true);
            MainProcessSpUtils.putBoolean(context, "startup", false);
            return 0;//if not supported, return directly, no rpc
        }
        
        // Read once so that the local count and the upload ranges both use the same reboot
        // reference.
        long rebootStartTimemillis = CommonUtilsInternal.getBootTimeMillis();

        // local step list in sp
        List<APStepInfo> spStepList = null;
        // A missing or unparsable record string leaves spStepList null, which computeStepsInRange
        // treats as zero local steps.
        try {
            String stepRecord = MultiProcessSpUtils.getString(context, "stepRecord");
            ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#processStepList stepRecord=" + stepRecord);
            if (!TextUtils.isEmpty(stepRecord)) {
                spStepList = JsonUtils.toListObject(stepRecord, APStepInfo.class);
            }
        } catch (Throwable throwable) {
            ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#processStepList count step error", throwable);
            spStepList = null;
        }
        
        // Default window start; replaced by the stored or server base time below.
        long baseTime = CommonUtilsInternal.getStartOfToday();
        int baseSteps;
        boolean needRpc;
        
        // Local mode: accept the stored base only if its time falls on the same local day as now.
        // Otherwise baseSteps stays 0 and the server is asked.
        if(useLocal) {
            MdapLogger baseStepLogger = new MdapLogger("H5getTodayBaseStep");
            baseSteps = 0;
            String result = MainProcessSpUtils.getString(context, "baseStep", null);
            if (result != null) {
                APStepInfo stepInfo = JsonUtils.toJavaObject(result, APStepInfo.class);
                if (stepInfo != null) {
                    if (isWithinSameDay(stepInfo.getTime(), System.currentTimeMillis())) {// 同一天
                        baseSteps = stepInfo.getSteps();
                    }
                }
            }
            baseStepLogger.addParam("todayBaseSteps", baseSteps);

            // A stored base of exactly 0 is treated the same as no base, so it also triggers a
            // query.
            if (baseSteps != 0) {
                String baseStep = MainProcessSpUtils.getString(context, "baseStep", null);
                APStepInfo stepInfo = null;
                if (baseStep != null) {
                    stepInfo = JsonUtils.toJavaObject(baseStep, APStepInfo.class);
                }
                baseTime = stepInfo != null ? stepInfo.getTime() : 0L;
                needRpc = false;
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#processStepList todayBaseSteps != 0 : " + baseSteps);
            } else {
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#processStepList todayBaseSteps == 0 need getRpc !");
                needRpc = true;
                // -1 marks the base as unknown until the query replaces it.
                baseSteps = -1;
            }
            baseStepLogger.commit();
        } else {
            // Non-local mode always asks the server, so the upload has fresh device record times.
            baseSteps = -1;
            needRpc = true;
        }
        
        if(needRpc) {
            // Null covers RPC failure, a thrown exception and a device not yet allowed to start
            // up; in each case nothing is counted or uploaded.
            APStepInfo apStepInfo = queryStepsRPCNew();
            if(apStepInfo == null) {
                return -1;
            }
            // The time is the server's last record time for this device, or local midnight when
            // the server has none.
            baseSteps = apStepInfo.getSteps();
            baseTime = apStepInfo.getTime();
        }

        // base time must be today, otherwise count from the start of today
        long startTime = !isWithinSameDay(baseTime, System.currentTimeMillis()) ? CommonUtilsInternal.getStartOfToday() : baseTime;
        // The window runs from the base time to now. A base from another day falls back to
        // midnight; for example, a base at 23:00 yesterday gives a window starting at 00:00 today.
        // Only increments between snapshots inside the window are added to the base.
        long[] stepResults = computeStepsInRange(baseSteps, rebootStartTimemillis, spStepList, startTime, System.currentTimeMillis());
        // Only the count is used here; the narrowed range bounds matter only for the upload path.
        int countSteps = (int)stepResults[0];
        
        //base step from server
        int resultSteps = baseSteps + countSteps;

        String uploadTag = "uploadSteps_useLocal_" + useLocal;
        MdapLogger logger = new MdapLogger("compareSDKSteps_" + uploadTag);
        // With the third-party SDK enabled, the larger of the two totals wins. For example, 5000
        // counted here against 5200 from the SDK gives 5200.
        if (ConfigModel.useThirdpartySDK) {
            IPedometer sdk = PedometerFactory.getInstance(context).getThirdpartyPedometer();
            if (sdk != null) {
                int currentStepThirdSdk = sdk.getTodayStepCount();
                logger.addParam("deviceSteps", resultSteps);
                logger.addParam("sdkSteps", currentStepThirdSdk);
                resultSteps = Math.max(currentStepThirdSdk, resultSteps);//bigger one
            }
        } else {
            logger.addParam("useThirdpartySDK", ConfigModel.useThirdpartySDK);
        }
        logger.addParam("serverSteps", baseSteps);
        logger.addParam("countSteps", countSteps);
        logger.addParam("maxSteps", resultSteps);
        logger.commit();

        // Upload returns the server's new total, or -1 on any failure.
        if (!useLocal) {
            resultSteps = uploadSteps(resultSteps, spStepList, baseSteps, rebootStartTimemillis, dailyCountUpdateTime);
        }
        // When the upload fails, the method returns the server base without the local increments.
        // For example, base 3000 plus 400 counted, with a failed upload, returns 3000.
        if (resultSteps != -1) {
            baseSteps = resultSteps;
        }

        return baseSteps;
    }
    
    /**
     * 处理步数
     *
     * @return 真实步数
     */
    public int processStepList() {
       // Always takes the server-query-and-upload path.
       return processStepList(false);
    }
    
    /**
     * Returns {counted steps, range start, range end}. The records are cumulative sensor
     * snapshots, so a step count is the difference between two of them. The range shrinks to the
     * first and last counted record times when any pair was counted; otherwise the given bounds
     * come back unchanged.
     */
    private static long[] computeStepsInRange(int defaultSteps, long rebootTime, List<APStepInfo> localSteps, long startTime, long endTime) {
        int stepsFromLocal = 0;
        // A null list skips everything and yields {0, startTime, endTime}.
        if (localSteps != null) {
        	MdapLogger logger = new MdapLogger("handleStepList");
            APStepInfo firstCover = null;// 需要计算的第一个区间
            APStepInfo laterCover = null;// 需要计算的最后一个区间

            // A single snapshot has nothing to diff against. It is counted only when the server
            // has no steps today, with the reboot treated as a zero-step snapshot. The window
            // bounds are not applied in this branch.
            if (localSteps.size() == 1) {// 仅一条记录
            	
                if (defaultSteps == 0) {// 当天无server步数

                    APStepInfo apStepInfo2 = localSteps.get(0);// 仅一点

                    long baseTime = System.currentTimeMillis();
                    // Both the reboot and the snapshot must be on today's local day, and the
                    // snapshot must come after the reboot. For example, a reboot at 08:00 and a
                    // snapshot of 1200 at 09:00 add 1200 if verifyStep accepts it.
                    boolean apStepInfo2InCoverTime = isWithinSameDay(rebootTime, baseTime) && isWithinSameDay(apStepInfo2.getTime(), baseTime);
                    boolean apStepInfo2AfterReboot = apStepInfo2.getTime() > rebootTime;
                    boolean bootFix = apStepInfo2InCoverTime && apStepInfo2AfterReboot; // 同一天，上一条计步记录时间 > 重启时间

                    if (ConfigModel.firstRebootImprove && bootFix) {
                        APStepInfo apStepInfo1 = new APStepInfo();
                        apStepInfo1.setTime(rebootTime);
                        apStepInfo1.setSteps(0);
                        stepsFromLocal= stepsFromLocal + verifyStep(apStepInfo1, localSteps.get(0));// 计算重启后的步数
                        ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#handleStepList sp==1 bootfix : " + localSteps.get(0).getSteps());
                        logger.addParam("bootfix_sp_is_1", localSteps.get(0).getSteps());
                    } else {
                    	// With the improvement switched off, only the flag is logged and 0 local
                    	// steps are counted.
                    	logger.addParam("firstRebootImprove_sp_is_1", ConfigModel.firstRebootImprove);
                    }
                }
            } else {
                // Walks consecutive pairs; the list is assumed to be in time order, since
                // verifyStep gives 0 for a pair whose later entry has the earlier time.
                int size = localSteps.size();
                boolean isOnlyFirstRebootFix = true;
                logger.addParam("sp_size", size);//set local size

              for (int i = 0; i < size - 1; i++) {
                    APStepInfo apStepInfo1 = localSteps.get(i);
                    APStepInfo apStepInfo2 = localSteps.get(i + 1);

                    int diffSteps = apStepInfo2.getSteps() - apStepInfo1.getSteps();
                    long startTimeRec = apStepInfo1.getTime();
                    long endTimeRec = apStepInfo2.getTime();

                    // A pair counts only when both of its times lie inside [startTime, endTime].
                    if (endTimeRec <= endTime && startTimeRec >= startTime) {
                        boolean cover = startTimeRec >= startTime && startTimeRec <= endTime && endTimeRec >= startTime && endTimeRec <= endTime;
                        if (cover) {
                            // A negative difference means the counter was reset, and a pair
                            // straddling the reboot compares readings from two counter lifetimes,
                            // so neither is added.
                            if (diffSteps >= 0 
                            		// both records before the reboot or both after it
                            		&& (startTimeRec >= rebootTime || endTimeRec <= rebootTime)) {
                                // With no server steps today, the steps from the reboot up to the
                                // first record after it are counted once, treating the reboot as a
                                // record with 0 steps. isOnlyFirstRebootFix keeps this to a
                                // single pair.
                                if (defaultSteps == 0 
                                		&& i == 0 
                                		&& startTimeRec > rebootTime 
                                		&&(endTimeRec > startTimeRec) 
                                        && isWithinSameDay(rebootTime, startTimeRec)
                                        && isOnlyFirstRebootFix) {// 重启之后的第一个计步记录
                                   isOnlyFirstRebootFix = false;
                                    // With the flag off, the reboot fill is only logged; the
                                    // pair's own difference is still added below.
                                    if (ConfigModel.firstRebootImprove) {
                                        APStepInfo apStepInfo1Tmp = new APStepInfo();
                                        apStepInfo1Tmp.setTime(rebootTime);
                                        apStepInfo1Tmp.setSteps(0);
                                        
                                        // For example, a reboot at 07:00 and a first snapshot of
                                        // 800 at 07:30 add 800 here, before the 07:30→next pair's
                                        // own difference.
                                        stepsFromLocal = stepsFromLocal + verifyStep(apStepInfo1Tmp, apStepInfo1);// 计算重启后的步数
                                        ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#handleStepList sp!=1 bootfix : " + apStepInfo1.getSteps());
                                        logger.addParam("bootfix_sp_isnot_1", apStepInfo1.getSteps());
                                    } else {
                                        logger.addParam("firstRebootImprove_sp_isnot_1", ConfigModel.firstRebootImprove);
                                    }
                                }
                                // verifyStep returns 0 for an implausible pair. That pair still
                                // widens firstCover and laterCover, because they track every pair
                                // that passed the checks above.
                                stepsFromLocal = stepsFromLocal + verifyStep(apStepInfo1, apStepInfo2);
                            	if (firstCover == null) {
                                    firstCover = apStepInfo1;// 需要计算的第一个区间
                                }
                                laterCover = apStepInfo2;// 需要计算的最后一个区间
                            }
                        } else {
                            // Only pairs whose later entry has the earlier time reach here, since
                            // the outer test already places both times in the window.
                            try {
                                ApLogger.getTraceLogger()
                                        .info("PedoMeter",
                                                "APMainStepManager#handleStepList not in s&e time : "
                                                        + JsonUtils.toJsonString(apStepInfo1) + " "
                                                        + JsonUtils.toJsonString(apStepInfo2));
                            } catch (Throwable throwable) {
                                ApLogger.getTraceLogger().error("PedoMeter", throwable);
                            }
                        }
                    }
                }// end for
            }
            
            logger.addParam("startTime", CommonUtilsInternal.formatTime(startTime));
            logger.addParam("endTime", CommonUtilsInternal.formatTime(endTime));
            
            // Narrows the reported range. For example, with a 00:00–12:00 window and counted pairs
            // 06:10→06:40 and 06:40→11:55, the range becomes 06:10–11:55.
            try {
                if (firstCover != null) {
                    logger.addParam("f_p", JsonUtils.toJsonString(firstCover));
                    startTime = firstCover.getTime();
                }
                if (laterCover != null) {
                    logger.addParam("l_p", JsonUtils.toJsonString(laterCover));
                    endTime = laterCover.getTime();
                }
            } catch (Throwable throwable) {
                ApLogger.getTraceLogger().error("PedoMeter", throwable);
            }
            
            logger.addParam("countSteps", stepsFromLocal);
            logger.commit();
        }

        // The longs carry the int count and the two millisecond bounds in a single array.
        return new long[]{stepsFromLocal, startTime, endTime};
    }

    /**
     * 上传步数
     *
     * @return server总步数, 失败为 -1
     */
    private int uploadSteps(int realSteps, List<APStepInfo> localSteps, int baseSteps, long rebootTime, long baseTime) {
        // Stays -1 unless the server confirms success, so every failure path returns -1.
        int ret = -1;
        try {
            RpcInterface caller = getRpcCaller();
            if (caller == null) {
                return ret;
            }
            ApLogger.getTraceLogger().warn("PedoMeter", "APMainStepManager#uploadStepsRPCNew uploadSteps : " + realSteps);
            
            MdapLogger logger = new MdapLogger("uploadStepsRPCNewResult");
            logger.addParam("uploadSteps", realSteps);
            //上传
            StepCounterUploadResponsePB_s response = caller.upload(buildUploadStepCounters(baseSteps, rebootTime, localSteps, realSteps, baseTime), null);
            // After a successful upload, the local records are cut down to the last snapshot, so
            // the next run diffs from the point already reported.
            if (response != null && response.success) {
                isLastUploadSuccess = true;
                logger.addParam("UploadStepsRPCSuccess", response.totalStep);
                
                if (localSteps != null) {
                    ApLogger.getTraceLogger().info("PedoMeter",
                            "APMainStepManager#uploadStepsRPCNew spStepList size before rewrite to 1 : "
                                    + localSteps.size());
                }

                //post success : replace it to 1
                APStepInfo lastApStepInfo = null;    // 最后一个区间
                if (localSteps != null && localSteps.size() > 0) {
                    // 保证每次本地数据只保留最后一条
                    lastApStepInfo = localSteps.get(localSteps.size() - 1);
                    JSONArray newLocalSteps = new JSONArray();
                    newLocalSteps.add(JSONObject.toJSON(lastApStepInfo));
                    boolean isSpSaveLastSuccess = MultiProcessSpUtils.putString(context,
                            "stepRecord", newLocalSteps.toJSONString());
                    // A failed write leaves the full list in storage; it is reported through
                    // WarningLogger with the error code shown.
                    if (!isSpSaveLastSuccess) {
                        // report mdap 写文件失败
                        new WarningLogger(context, "get_step_error", "1003").commit();
                    }
                    ApLogger.getTraceLogger().info("PedoMeter",
                            "APMainStepManager#uploadStepsRPCNew count rpc success ! isSpSaveLastSuccess : "
                                    + isSpSaveLastSuccess);
                }
                
                // base step and time
                int currentSteps = response.totalStep;
                // Stores the server total as today's base, stamped with the last snapshot's time
                // or local midnight. A later local-mode call on the same day then adds only pairs
                // after that time.
                long finalTime = lastApStepInfo == null ? CommonUtilsInternal.getStartOfToday() : lastApStepInfo.getTime();
                APStepInfo todayBaseStep = new APStepInfo();
                todayBaseStep.setTime(finalTime);
                todayBaseStep.setSteps(currentSteps);
                String baseStepJson = JsonUtils.toJsonString(todayBaseStep);
                boolean isSuccess = MainProcessSpUtils.putString(context, "baseStep", baseStepJson);
                if (!isSuccess) {
                    ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#saveTodayBaseStep error : " + currentSteps);
                } else {
                    ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#saveTodayBaseStep count : " + currentSteps + " time : " + CommonUtilsInternal.formatTime(finalTime) + " " + finalTime);
                }

                // Sends the same last snapshot in a Bundle with command write_sp_after_upload
                // through CommonUtilsInternal.startServiceToExt.
                if (localSteps != null && localSteps.size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("cmd", "write_sp_after_upload");
                    String lastStepsInfo = JsonUtils.toJsonString(localSteps.get(localSteps.size() - 1));
                    bundle.putString("last_stepinfo_in_sp", lastStepsInfo);
                    ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#uploadStepsRPCNew lastStepInfo : " + lastStepsInfo);
                    CommonUtilsInternal.startServiceToExt(context, bundle);
                }

                // The server's total, not the uploaded value, becomes the result.
                ret = response.totalStep;
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#uploadStepsRPCNew count rpc success!");
                logger.commit();
            } else {
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#uploadStepsRPCNew count rpc failed!");
                isLastUploadSuccess = false;
                logger.addParam("UploadStepsRPCNewFail", realSteps);
                // Error code 1001 marks an upload failure; the raw response, possibly null, is
                // attached.
                new WarningLogger(context, "get_step_error", "1001").addParam("response", response).commit();//1001 : upload error
                logger.commit();
            }
        } catch (Throwable throwable) {
            // Also reached when no RPC caller was set, because getRpcCaller throws.
            ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#uploadStepsRPCNew count rpc error ", throwable);
            isLastUploadSuccess = false;
        }
        return ret;
    }
    

    /**
     * 校验步数
     *
     * @param lastStepInfoInSp 上一条step
     * @param currentStepInfo  当前step
     * @return 步数
     */
    private static int verifyStep(APStepInfo lastStepInfoInSp, APStepInfo currentStepInfo) {
        // Returns the accepted increment between two snapshots, or 0. Checks run in order: time
        // order, non-decreasing steps, CommonUtilsInternal.verifySpeed, the
        // ConfigModel.ceilStepsEachProcess ceiling, then same local day. For example, 1000→1300 on
        // the same day, passing the speed check with a ceiling of at least 300, returns 300.
        int ret = 0;
        try {
            if (currentStepInfo.getTime() < lastStepInfoInSp.getTime()) {
                String errorLog = "步数不合法,后一条记录的时间比前一条的小 apStepInfo2=" + currentStepInfo.getTime() + " apStepInfo1=" +
                        lastStepInfoInSp.getTime();
                ApLogger.getTraceLogger().warn("PedoMeter", "APMainStepManager#verifyStep " + errorLog);
            } else if (currentStepInfo.getSteps() < lastStepInfoInSp.getSteps()) {
                String errorLog = "步数不合法,后一条记录的步数值比前一条小 apStepInfo2" + currentStepInfo.getSteps() +
                        " apStepInfo1=" + lastStepInfoInSp.getSteps();
                ApLogger.getTraceLogger().warn("PedoMeter", "APMainStepManager#verifyStep " + errorLog);
            } else {
                int diffSteps = currentStepInfo.getSteps() - lastStepInfoInSp.getSteps();
                // When the speed check fails, 0 is returned with no log entry.
                if (CommonUtilsInternal.verifySpeed(lastStepInfoInSp, currentStepInfo)) {
                    if (diffSteps < 0 || diffSteps > ConfigModel.ceilStepsEachProcess) {
                        String errorLog = "步数不合法 步数小于0或者大于" + ConfigModel.ceilStepsEachProcess + " apStepInfo2=" +
                                JsonUtils.toJsonString(currentStepInfo) + " apStepInfo1" +
                                JsonUtils.toJsonString(lastStepInfoInSp);
                        ApLogger.getTraceLogger().warn("PedoMeter", "APMainStepManager#verifyStep " + errorLog);
                    } else if (!CommonUtils.isSameDayOfMillis(lastStepInfoInSp.getTime(), currentStepInfo.getTime())) {
                        String errorLog = "步数不合法 不是同一天 apStepInfo2=" + JsonUtils
                                .toJsonString(currentStepInfo) + " apStepInfo1" +
                                JsonUtils.toJsonString(lastStepInfoInSp);
                        ApLogger.getTraceLogger().warn("PedoMeter", "APMainStepManager#verifyStep " + errorLog);
                    } else {
                        ret = diffSteps;
                    }
                }
            }
        } catch (Throwable throwable) {
            ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#verifyStep  error ", throwable);
        }
        return ret;
    }

    /**
     * Splits the span from the server's last record time for this device up to baseTime into
     * ranges with CommonUtilsInternal.splitTimeRanges. It reports the local count per range as
     * type 0, then per-range SDK counts as type 1.
     */
    private List<DeviceStepInfoPB_s> buildUploadStepCounters(int defaultSteps, long rebootTime, List<APStepInfo> spStepList, int currentSteps, long baseTime) {
        List<DeviceStepInfoPB_s> deviceStepInfos = new ArrayList<>();
        int countSequence = 0;
        String deviceId = SportsAdapter.getAdapter().getDeviceId();

        /*
         * 0. 获取上次上传的时间，split 网络时间和系统时间
         * 1. 找到上次上传的时间段。
         * 2. 生成
         * */
        long lastRecordTime = getLastUploadTime(0, deviceId);
        // baseTime is the server's dailyCountUpdateTime passed in by processStepList.
        long netTime = baseTime;
        for (long[] timeSection : CommonUtilsInternal.splitTimeRanges(lastRecordTime, netTime)) {

            countSequence++;
            // Counting reuses the same snapshot rules as the total, restricted to each range's
            // bounds.
            long[] stepResults = computeStepsInRange(defaultSteps, rebootTime, spStepList, timeSection[0], timeSection[1]);

            DeviceStepInfoPB_s deviceStepInfo = new DeviceStepInfoPB_s();
            deviceStepInfo.startTime = stepResults[1];
            deviceStepInfo.endTime = stepResults[2];
            deviceStepInfo.deviceId = deviceId;
            deviceStepInfo.type = 0;
            deviceStepInfo.count = (int)stepResults[0];
            deviceStepInfo.os = "Android";
            // The daily total rides only on the first range, and only when that range ends today.
            if (CommonUtils.isSameDayOfMillis(deviceStepInfo.endTime, System.currentTimeMillis())
                    && countSequence == 1) {
                deviceStepInfo.dailyCount = currentSteps;
            }
            deviceStepInfos.add(deviceStepInfo);
            ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#buildUploadStepCounters " + CommonUtilsInternal.formatTime(deviceStepInfo.startTime) + "/" + CommonUtilsInternal
                    .formatTime(deviceStepInfo.endTime) + "/" + deviceStepInfo.deviceId + "/" + deviceStepInfo.type + "/" + deviceStepInfo.count);
        }

        // 三方计步
        IPedometer sdkInstance = PedometerFactory.getInstance(context).getThirdpartyPedometer();
        // SDK entries have their own last record time and sequence numbering, so countSequence
        // restarts at 0.
        if (sdkInstance != null) {
            countSequence = 0;

            lastRecordTime = getLastUploadTime(1, deviceId);
            for (long[] timeSection : CommonUtilsInternal.splitTimeRanges(lastRecordTime, netTime)) {
                countSequence++;
                // The SDK returns the same {count, start, end} layout; arrays shorter than 3 or
                // negative counts are logged and skipped.
                long[] stepResults = sdkInstance.getStepCount(timeSection[0], timeSection[1]);
                if (stepResults != null && stepResults.length >= 3) {
                    if (stepResults[0] < 0) {
                        ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#buildUploadStepCounters: error stepResults.count=" + stepResults[0]);
                        continue;
                    }
                    DeviceStepInfoPB_s deviceStepInfo = new DeviceStepInfoPB_s();
                    deviceStepInfo.startTime = stepResults[1];
                    deviceStepInfo.endTime = stepResults[2];
                    deviceStepInfo.deviceId = deviceId;
                    deviceStepInfo.type = 1;
                    deviceStepInfo.count = (int)stepResults[0];
                    deviceStepInfo.os = "Android";
                    if (CommonUtils.isSameDayOfMillis(deviceStepInfo.endTime, System.currentTimeMillis())
                            && countSequence == 1) {
                        // The SDK's own daily total goes on its first same-day range, mirroring
                        // the local case.
                        deviceStepInfo.dailyCount = sdkInstance.getTodayStepCount();
                    }
                    deviceStepInfos.add(deviceStepInfo);
                    ApLogger.getTraceLogger().info(
                            "PedoMeter",
                            "APMainStepManager#buildUploadStepCounters "
                                    + CommonUtilsInternal.formatTime(deviceStepInfo.startTime) + "/"
                                    + CommonUtilsInternal.formatTime(deviceStepInfo.endTime) + "/"
                                    + deviceStepInfo.deviceId + "/" + deviceStepInfo.type + "/"
                                    + deviceStepInfo.count);
                } else {
                    ApLogger.getTraceLogger().error("PedoMeter",
                            "APMainStepManager#buildUploadStepCounters: error stepResults");
                }
            }

        }
        return deviceStepInfos;

    }

    /**
     * Returns the first record in deviceInfoList matching both the type and the device id, else
     * local midnight today.
     */
    private long getLastUploadTime(int type, String deviceId) {
        for (StepCounterDeviceInfoPB_s info : deviceInfoList) {
            if (info.type.intValue() == type && TextUtils.equals(info.deviceId, deviceId)) {
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#getLastUploadTime lastRecordTime : " + CommonUtilsInternal.formatTime(info.lastRecordTime.longValue()) + " / " + info.lastRecordTime + " / " + info.deviceId);
                return info.lastRecordTime;
            }
        }
        // no record for this device: start of today
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * 获取server步数
     *
     * @return 步数
     */
    public APStepInfo queryStepsRPCNew() {
        // Asks the server about this device (type 0) and, if present, the third-party pedometer
        // (type 1). On success it saves server-pushed config, gates the first startup, and stores
        // the device list and update time. It returns {time: this device's last record time,
        // steps: server daily count}.
        APStepInfo ret = null;
        try {
            RpcInterface caller = getRpcCaller();
            ArrayList<StepCounterDeviceInfoPB_s> deviceInfos = new ArrayList<StepCounterDeviceInfoPB_s>();
            String deviceId = SportsAdapter.getAdapter().getDeviceId();
            StepCounterDeviceInfoPB_s deviceInfo = new StepCounterDeviceInfoPB_s();
            deviceInfo.type = 0; // 本地
            deviceInfo.deviceId = deviceId;
            deviceInfos.add(deviceInfo);

            // 三方可能为空
            IPedometer sdkInstance = PedometerFactory.getInstance(context).getThirdpartyPedometer();
            if (sdkInstance != null) {
                deviceInfo = new StepCounterDeviceInfoPB_s();
                deviceInfo.type = 1; // 三方
                deviceInfo.deviceId = deviceId;
                deviceInfos.add(deviceInfo);
            }

            //查询步数
            StepCounterQueryResponsePB_s response = caller.query(deviceInfos, null);
            if (response != null && response.success) {
                // 数据保存。
                try {
                    // An interval of 5000 or less, or an unparsable one, leaves the stored value
                    // unchanged.
                    String rpcIntervalStr = CommonUtilsInternal.getConfigValue("step_rpc_interval");
                    if (!TextUtils.isEmpty(rpcIntervalStr)) {
                        int rpcIntervalInt = Integer.parseInt(rpcIntervalStr);
                        if (rpcIntervalInt > 5000) {
                            MainProcessSpUtils.putInt(context, "step_rpc_interval", rpcIntervalInt);
                        }
                    }
                } catch (Throwable throwable) {
                    ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#initServerConfig2Sp rpcInterval error ", throwable);
                }//end try

                // memsteps
                try {
                    String memSteps = CommonUtilsInternal.getConfigValue("step_mem_steps");
                    if (!TextUtils.isEmpty(memSteps)) {
                        int memStepsInt = Integer.parseInt(memSteps);
                        // Values of 50 or less are ignored the same way.
                        if (memStepsInt > 50) {
                            MainProcessSpUtils.putInt(context, "step_mem_steps", memStepsInt);
                        }
                    }
                } catch (Throwable throwable) {
                    ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#initServerConfig2Sp memSteps error ", throwable);
                }//end try

                // 本次不注册广播
                try {
                    String notKeepRegList = CommonUtilsInternal.getConfigValue("step_not_keep_reg");
                    if (!TextUtils.isEmpty(notKeepRegList)) {
                        // The value uses the same model/version list format as the support
                        // blacklist; a match on this device stores true.
                        boolean notKeepReg = inBlackList(notKeepRegList);
                        MultiProcessSpUtils.putBoolean(context, "step_not_keep_reg", notKeepReg);
                    }
                } catch (Throwable throwable) {
                    ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#initServerConfig2Sp memSteps error ", throwable);
                }//end try

                //重新加载配置
                ConfigModel.reloadAllConfigsInMainProc("get_rpc_success");
                MainProcessSpUtils.putBoolean(context, "checkuser", true);
                MainProcessSpUtils.putString(
                		context, 
                		"userId", 
                		SportsAdapter.getAdapter().getUserId());

                ApLogger.getTraceLogger().warn("PedoMeter", "APMainStepManager#queryStepsRPCNew get rpc serverSteps : " + response.dailyCount + " upload="+response.status);
                // Until startup is recorded, both server status 1 and local device support are
                // required. Otherwise it returns null before deviceInfoList or
                // dailyCountUpdateTime is touched.
                if (!isStartupSuccess()) {
                    boolean upload = response.status == 1;
                    boolean supported = deviceSupport();
                    if (!upload || !supported) {
                        ApLogger.getTraceLogger().info("PedoMeter",
                                "APMainStepManager#queryStepsRPCNew current device not support or not startup!");
                        return ret;
                    } else {//first rpc
                        MainProcessSpUtils.putBoolean(context, "startup", true);
                    }
                }
                // Must be set before getLastUploadTime below, which reads it.
                deviceInfoList = response.devices;
                dailyCountUpdateTime = response.dailyCountUpdateTime;
                
                //一个deviceType和Id只有一个timeRecord
                long lastTimeRecord = getLastUploadTime(0, SportsAdapter.getAdapter().getDeviceId());
                
                ApLogger
                .getTraceLogger()
                .info(
                        "PedoMeter",
                        "APMainStepManager#queryStepsRPCNew dailyCountUpdateTime : "
                                + CommonUtilsInternal.formatTime(dailyCountUpdateTime)
                                + " / " + dailyCountUpdateTime
                                + " lastUpdateTimeTodayForDevice : "
                                + CommonUtilsInternal.formatTime(lastTimeRecord)
                                + " / " + lastTimeRecord);
                
                for(StepCounterDeviceInfoPB_s info : deviceInfoList) {
                    ApLogger.getTraceLogger().info("PedoMeter","APMainStepManager#queryStepsRPCNew "+ CommonUtilsInternal.formatTime(info.lastRecordTime.longValue()) +"/"+info.deviceId+"/"+ info.type);
                }
                
                MdapLogger logger = new MdapLogger("queryStepsRPCNew");
                logger.addParam("rpcBaseStep", response.dailyCount);
                logger.commit();
                
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#queryStepsRPCNew get rpc success!");
                // Built only when every step above has passed; every other path returns null.
                ret = new APStepInfo();
                ret.setTime(lastTimeRecord);
                ret.setSteps(response.dailyCount);
            }// end response
            else {
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#queryStepsRPCNew get rpc failed!");
            }
        } catch (Throwable throwable) {
            // Any exception, including a missing RPC caller, yields null, which makes
            // processStepList return -1.
            ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#queryStepsRPCNew get rpc error", throwable);
            ret = null;
        }
        return ret;
    }

    
    /**
     * True only when both instants fall on the same local calendar day and are less than 24 hours
     * apart.
     */
    private static boolean isWithinSameDay(long one, long another) {
		return isWithinTimeGap(one, another, MILLIS_OF_ONE_DAY);
	}
    
    /**
     * 24 hours in milliseconds: 86,400,000.
     */
    private static final long MILLIS_OF_ONE_DAY = 1000 * 60 * 60 * 24;
	/**
	 * The gap check rejects instants a day or more apart before the day numbers are compared. For
	 * example, 23:30 and 00:10 the next day are only 40 minutes apart, yet their day numbers
	 * differ, so the result is false.
	 */
	private static boolean isWithinTimeGap(long one, long another, long maxGap) {
		long difference = one - another;
		if(difference >= maxGap || difference <= -maxGap) return false;
		return toEpochDay(one) == toEpochDay(another);
	}
	
	/**
	 * Shifts the instant by the default zone's offset at that moment, then divides by a day's
	 * length. For example, with UTC+8, 16:00 UTC becomes 00:00 local, which counts as the next
	 * day.
	 */
	private static long toEpochDay(long timeInMillis) {
		TimeZone timeZone = TimeZone.getDefault();
		int offset = timeZone.getOffset(timeInMillis);
		
		long dayInMillis = timeInMillis + offset;
		return dayInMillis / MILLIS_OF_ONE_DAY;
	}
	
    /**
     * 支持计步
     *
     * @return true 支持 , false 不支持
     */
    public boolean deviceSupport() {
        // Blacklisted devices are rejected first. Otherwise the device is supported if it has a
        // step counter sensor, or failing that a third-party pedometer.
        boolean support;

        String blackList = CommonUtilsInternal.getConfigValue("step_blacklist");
        boolean inBlackList = inBlackList(blackList);
        if (inBlackList) {
            ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#deviceSupport：this device is in blacklist, not support");
            return false;
        }

        //19#
        boolean has19 = hasStep19Sensor();
        if (has19) {
            ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#deviceSupport：this device support step 19#");
            support = true;
        } else {
            //SDK
            support = CommonUtilsInternal.hasThirdpartyPedometer(context);
            if (support) {
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#deviceSupport：this device support SDK");
            } else {
                ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#deviceSupport：this device not support step 19# or on SDK");
            }
        }


        return support;
    }

    /**
     * Parses a JSON list of entries with model and sdkVersion. An entry matches when its model
     * equals Build.MODEL and its sdkVersion is empty or equals Build.VERSION.RELEASE. An empty
     * string or a failed parse gives false; an entry with a model and no version matches every
     * release of that model.
     */
    public boolean inBlackList(String blackList) {
        boolean inBlackList = false;
        if (!TextUtils.isEmpty(blackList)) {
            List<BlackList> blackLists = JsonUtils.toListObject(blackList, BlackList.class);
            if (blackLists != null) {
                int size = blackLists.size();
                String model = Build.MODEL;
                String sdkVersion = Build.VERSION.RELEASE;
                for (int i = 0; i < size; i++) {
                    BlackList item = blackLists.get(i);
                    if (TextUtils.equals(model, item.model)
                            && (TextUtils.isEmpty(item.sdkVersion) || TextUtils.equals(sdkVersion, item.sdkVersion))) {
                        inBlackList = true;
                        break;
                    }
                }
            }
        }
        return inBlackList;
    }

    /**
     * True only when the SensorManager reports a default TYPE_STEP_COUNTER sensor; a missing
     * service or any exception gives false.
     */
    private boolean hasStep19Sensor() {
        try {
            ApLogger.getTraceLogger().info("PedoMeter", "APMainStepManager#isExistStep19 SensorManager check");
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor stepCounter = null;
            if (sensorManager != null)
                stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if ((stepCounter != null) && (stepCounter.getType() == Sensor.TYPE_STEP_COUNTER)) {
                return true;
            } else
                return false;
        } catch (Throwable e) {
            ApLogger.getTraceLogger().error("PedoMeter", "APMainStepManager#isExistStep19 error" + e.toString());
        }
        return false;
    }
}
