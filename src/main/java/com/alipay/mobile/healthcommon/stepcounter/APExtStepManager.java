/*
 * Buffers step-counter readings in memory and persists a condensed form to the multi-process
 * preference key "stepRecord" as a JSON list. addStepInfo appends readings, folding a repeat of
 * the newest count into the newest entry. It calls flushStepInfo once the count has risen by
 * ConfigModel.stepCountToFlush over the last persisted reading and the speed check passes. A flush
 * appends at most a boot marker plus the buffer's first and last readings to the stored list, then
 * clears the buffer. notifyUpload flushes and starts APMainStepService. Work runs on one lazily
 * created "ext-step-thread" HandlerThread, reached through post and postDelayed, which wrap each
 * task in SafeRunnable.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.db.JsonUtils;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.api.utilities.CommonUtils;
import com.alipay.mobilesdk.sportscore.biz.db.MultiProcessSpUtils;
import com.alipay.mobilesdk.sportscore.biz.utilities.CommonUtilsInternal;

import java.util.ArrayList;
import java.util.List;

public class APExtStepManager {
    final Context             context;

    /**
     * save the last recorded stepinfo. to verify if the current stepinfo is valid
     */
    private APStepInfo lastSavedStepInfo   = null;
    /**
     * Readings not yet persisted, in arrival order. It is null until the first addStepInfo, and it
     * is cleared after a flush that wrote or had nothing to write.
     */
    ArrayList<APStepInfo> stepInfoList;


    private static volatile APExtStepManager instance;
    private APExtStepManager(Context context) {
        this.context = context;
    }

    public static APExtStepManager getInstance(Context context) {
        if (instance == null) {
            synchronized (APExtStepManager.class) {
                if (instance == null) {
                    instance = new APExtStepManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * A HandlerThread processes its messages one at a time, so tasks posted here run in posting
     * order and never overlap each other.
     */
    private static volatile Handler handler;
    /**
     * Re-entry guard: a flush requested while another is in progress only logs and returns,
     * without writing.
     */
    private static boolean flushing = false;

    private static Handler getHandler() {
        if (handler == null) {
            synchronized (APExtStepManager.class) {
                if (handler == null) {
                    // The thread must be started before getLooper is read, because getLooper
                    // returns null for a thread that is not alive.
                    HandlerThread handlerThread = new HandlerThread("ext-step-thread");
                    handlerThread.setPriority(Thread.MAX_PRIORITY);
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());
                }
            }
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        // The wrapper logs a task's exception instead of letting it escape into the shared looper
        // thread.
        getHandler().post(new SafeRunnable(runnable));
    }

    /**
     * Same as post, but the task runs 500 ms later.
     */
    public static void postDelayed(Runnable runnable) {
        getHandler().postDelayed(new SafeRunnable(runnable), 500);
    }

    /**
     * stepInfo must be non-null. The threshold is measured from the last persisted reading, not
     * from the previous buffered one.
     */
    public final void  addStepInfo(APStepInfo stepInfo) {
        // Only readings with an even timestamp are traced, which thins the trace log.
        if ((stepInfo.getTime() & 1) == 0 ) {
            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#add StepInfo : " + stepInfo.getBiz() +
                "|" + stepInfo.getSteps() + "|" + stepInfo.getTime());
        }

        // On the first call, the baseline is the newest stored record. If nothing is stored, the
        // incoming reading itself becomes the baseline, so its difference is 0 and it flushes only
        // if stepCountToFlush is 0 or less.
        if (lastSavedStepInfo == null) {
            APStepInfo lastStored = null;
            String stepRecord = MultiProcessSpUtils.getString(context , "stepRecord");
            if (!TextUtils.isEmpty(stepRecord)) {
                List<APStepInfo> list = JsonUtils.toListObject(stepRecord, APStepInfo.class);
                if (list != null) {
                    int size = list.size();
                    if (size > 0) {
                        lastStored = list.get(size - 1);
                    }
                }
            }
            if (lastStored != null) {
                lastSavedStepInfo = lastStored;
            } else {
                lastSavedStepInfo = stepInfo;
            }
        }

        if (stepInfoList == null) {
            stepInfoList = new ArrayList<>();
        }
        int size = stepInfoList.size();
        if ( size> 0) {
            APStepInfo lastBuffered = stepInfoList.get(size - 1);
            // Same count as the newest buffered reading: only that entry's time moves forward. The
            // buffer therefore holds one entry per run of equal counts, stamped with the latest
            // time seen.
            if (stepInfo.getSteps() == lastBuffered.getSteps()) {
                ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#addStepInfo:same steps, not add");
                lastBuffered.setTime(stepInfo.getTime());
            } else {
                stepInfoList.add(stepInfo);
                if (lastSavedStepInfo != null) {
                    // Example: with stepCountToFlush 100 and 1200 steps last saved, a reading of
                    // 1300 flushes if verifySpeed accepts the pair, while 1299 keeps waiting in
                    // the buffer.
                    if (stepInfo.getSteps() - lastSavedStepInfo.getSteps() >= ConfigModel.stepCountToFlush && CommonUtilsInternal.verifySpeed(lastSavedStepInfo, stepInfo) ) {
                        flushStepInfo(stepInfoList);
                    }
                } else {
                    ApLogger.getTraceLogger().error("PedoMeter", "APExtStepManager#addStepInfo mLastSaveStepInfo == null !!!");
                }
            }
        } else {
            // An empty buffer takes the reading unconditionally, then applies the same threshold
            // and speed test as above.
            stepInfoList.add(stepInfo);
            if (lastSavedStepInfo != null) {
                if (stepInfo.getSteps() - lastSavedStepInfo.getSteps() >= ConfigModel.stepCountToFlush && CommonUtilsInternal.verifySpeed(lastSavedStepInfo, stepInfo) ) {
                    flushStepInfo(stepInfoList);
                }
            } else {
                ApLogger.getTraceLogger().error("PedoMeter", "APExtStepManager#addStepInfo mLastSaveStepInfo == null !!!");
            }
        }
    }

    /**
     * With buffered readings the service starts now. Otherwise NotifyUploadTask starts it 500 ms
     * later, whether or not readings arrive in the meantime.
     */
    public final void notifyUpload(final boolean isGetSteps) {
        if (stepInfoList != null && !stepInfoList.isEmpty() ) {
            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#notifyUpload stepInfoList has value");
            startMainService(isGetSteps);
        } else {
            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#notifyUpload stepInfoList isEmpty");
            postDelayed(new NotifyUploadTask(this, isGetSteps));
        }
    }

    void startMainService(boolean isGetSteps) {
        // The flush comes first so the started service sees the buffered readings in stepRecord.
        flush();
        Bundle bundle = new Bundle();
        Intent intent = new Intent(context, APMainStepService.class);
        // The command is "getSteps" or "upload", matching the strings APMainStepService compares
        // against.
        bundle.putString("cmd", isGetSteps ? "getSteps" : "upload");
        intent.putExtras(bundle);
        try {
            // A failed start is only logged; the config reload and log flush below still run.
            context.startService(intent);
        } catch (Throwable e) {
            ApLogger.getTraceLogger().error("PedoMeter", e);
        }
        ConfigModel.reloadAllConfigsInExtProc("time_to_trigger");
        ApLogger.getLoggingUtils().flushLog();
    }

    public final void flush() {
        flushStepInfo(stepInfoList);
    }

    /**
     * The whole buffer collapses to at most three new stored entries: an optional boot marker, the
     * head and the tail. Readings between head and tail are discarded when the buffer is cleared.
     */
    private void flushStepInfo(ArrayList<APStepInfo> buffer) {
        if (flushing) {
            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#flushStepInfo isFlushing return");
        } else {
            try {
            flushing = true;
            // Null or empty buffer: nothing is read or written, but the finally block still runs.
            if (buffer == null || buffer.isEmpty()) {

            } else {
                boolean saveSuccess = false;
                APStepInfo memHead;
                String stepRecord = MultiProcessSpUtils.getString(context , "stepRecord");
                // saveList starts as the full stored list, so new entries are appended after
                // existing records and the whole list is rewritten.
                List<APStepInfo> saveList = new ArrayList<>();
                APStepInfo lastStepInfo = null;
                if (!TextUtils.isEmpty(stepRecord)) {
                    List<APStepInfo> list = JsonUtils.toListObject(stepRecord, APStepInfo.class);
                    if (list != null) {
                        int size = list.size();
                        if (size > 0) {
                            lastStepInfo = list.get(size - 1);
                            saveList.addAll(list);
                        }
                    }
                }
                int memSize = buffer.size();
                if (memSize > 0) {
                    memHead = buffer.get(0);
                    APStepInfo memTail = buffer.get(memSize - 1);
                    if (lastStepInfo != null) {

                        if (ConfigModel.multiRebootImprove) {

                            long bootTime = CommonUtilsInternal.getBootTimeMillis();

                            // last stored record is older than this time: insert a zero-step marker just after it
                            if (lastStepInfo.getTime() < bootTime) {
                                APStepInfo bootMarker = new APStepInfo();
                                // The marker is added before head and tail, so stored order
                                // becomes old records, marker (0 steps, boot time + 3000 ms),
                                // head, tail.
                                bootMarker.setTime(bootTime + 3000);
                                bootMarker.setSteps(0);
                                saveList.add(bootMarker);
                                saveSuccess = true;
                                String bootRecord = ("lastSpObject < shutdownTime : " + JsonUtils.toJsonString(lastStepInfo) + " " + bootTime);
                                ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#flushStepInfo bootfix : " + bootRecord);
                                new MdapLogger("flushStepInfo").addParam("bootfix", bootRecord).commit();

                            }
                        } else {
                            new MdapLogger("flushStepInfo").addParam("multiRebootImprove", ConfigModel.multiRebootImprove).commit();
                        }


                        int lastSteps = lastStepInfo.getSteps();
                        int memHeadSteps = memHead.getSteps();
                        int memTailSteps = memTail.getSteps();
                        // The head is skipped when it repeats the last stored count on the same
                        // day. The same count on a different day is still stored.
                        if (memHeadSteps == lastSteps && CommonUtils.isSameDayOfMillis(lastStepInfo.getTime(), memHead.getTime())) {
                            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#flushStepInfo append mem head steps == sp last steps, not add : " + JsonUtils.toJsonString(memHead));
                        } else {
                            saveList.add(memHead);
                            saveSuccess = true;
                            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#flushStepInfo append mem head objectinfo : " + JsonUtils.toJsonString(memHead));
                        }

                        // The tail is checked against the head. With one buffered reading, head
                        // and tail are the same object, and this check keeps it from being stored
                        // twice.
                        if (memTailSteps == memHeadSteps && CommonUtils.isSameDayOfMillis(memTail.getTime(), memHead.getTime())) {
                            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#flushStepInfo append mem tail steps == mem head steps, not add : " + JsonUtils.toJsonString(memHead) + " size : " + memSize);
                        } else {
                            saveList.add(memTail);
                            saveSuccess = true;
                            ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#flushStepInfo append mem tail objectinfo : " + JsonUtils.toJsonString(memTail));
                        }

                    } else {
                        // With no stored history, the head is stored only if its count differs
                        // from the tail's. The tail is always stored, so even a single reading is
                        // written.
                        if (memHead.getSteps() != memTail.getSteps()) {
                            saveList.add(memHead);
                            saveList.add(memTail);
                        } else {
                            saveList.add(memTail);
                        }
                        saveSuccess = true;
                    }
                }
                if (saveSuccess) {
                    // The write result decides everything after it. On success, the newest stored
                    // entry becomes the baseline for addStepInfo's threshold.
                    saveSuccess = MultiProcessSpUtils.putString(context , "stepRecord" , JsonUtils.toJsonString(saveList));
                    if (saveSuccess) {
                        lastSavedStepInfo = saveList.get(saveList.size() - 1);
                        ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#save sp stepRecord success : " + JsonUtils.toJsonString(saveList));
                    } else {
                        ApLogger.getTraceLogger().error("PedoMeter", "APExtStepManager#save sp stepRecord fail : " + JsonUtils.toJsonString(saveList));
                        // The buffer is kept, so the next flush tries these readings again.
                        return;
                    }
                } else {
                    ApLogger.getTraceLogger().info("PedoMeter", "APExtStepManager#save sp stepRecord no need : " + JsonUtils.toJsonString(saveList));
                }
                // Runs when the write succeeded or nothing needed writing.
                stepInfoList.clear();
            }
            } catch (Throwable throwable) {
                // After an exception the buffer is not cleared, because the clear comes after the
                // write. The finally block still resets flushing.
                ApLogger.getTraceLogger().error("PedoMeter", "flushStepInfo error", throwable);
            } finally {
                flushing = false;
                // Runs after every attempted flush, including empty buffers, failed writes and
                // errors, but not after the isFlushing return above.
                ConfigModel.reloadAllConfigsInExtProc("time_to_trigger");
                ApLogger.getLoggingUtils().flushLog();
            }
        }
    }
}
