/*
 * Schedules the alarms that wake the step module through AlarmManager and, from Lollipop on, a
 * periodic job. init stores the context, then arms an optional one-shot alarm whose delay comes
 * from the "alijk_step_inteval" config. It also arms a pair of alarms timed by
 * getNextExecTimeMillis: one wakes the device and one RTC alarm follows ten minutes later, both
 * delivered to StepAlarmReceiver. processAlarm re-arms both kinds, but only below Lollipop.
 * PendingIntents are built lazily from the stored context and cached, so init must run before any
 * alarm is armed.
 */
package com.taobao.alijk.step;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.taobao.diandian.util.TaoLog;

import java.util.Calendar;
import java.util.Date;

public class StepAlarmTask {
    private static final String TAG = "AlijkStepAlarmTask";

    /**
     * Created on the first getInstance call and shared by every caller, so the cached context and
     * PendingIntents carry over between init and processAlarm.
     */
    private static StepAlarmTask instance = null;

    private Context mContext = null;

    /**
     * Fixed request codes keep the three broadcast PendingIntents apart. Intent matching ignores
     * extras, so the two receiver intents, which differ only in their ALARM_TYPE extra, would
     * otherwise resolve to one PendingIntent.
     */
    public static final int REQUEST_REPEAT_CODE_RTC_WAKEUP = 111888;
    public static final int REQUEST_REPEAT_CODE_RTC = 111999;
    public static final int REQUEST_ALIJK_STEP_CODE = 111222;
    public static final String ACTION_STEP_INIT_ALARM = "com.briretec.android.step.ACTION_INIT_STEP_ALARM";

    private PendingIntent mPIRtcWakeup = null;
    private PendingIntent mPIRtc = null;

    private PendingIntent mRepeatRtcWakeup = null;

    private int first_alarm_delay = 0;
    private int alarm_period = 0;
    private int alarm_window_size = 0;

    /**
     * Passed to setWindow as the window length, so the system may deliver the alarm at any point
     * within one minute after the trigger time.
     */
    private long mAlarmWindow = Constant.TimeMillis.TIME_MILLI_ONE_MINUTE;


    public static final StepAlarmTask getInstance() {
        if (instance == null) {
            instance = new StepAlarmTask();
        }
        return instance;
    }

    public void init(Context context) {
        TaoLog.Logw(TAG, "init");
        mContext = context;

        // Both alarm methods schedule nothing while mContext is null, so the context is stored
        // first.
        startPeriodAlarm();

        startRepeatAlarm();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StepPeriodicJobService.startJob(mContext);
        } else {
            TaoLog.Logw(TAG, "init, Job is not supported");
        }
    }

    private void startPeriodAlarm() {
        // getLongConfig yields -1 in two cases: the key has no remote value, because the default
        // table holds no entry for it, or the value is not a number. Either case turns this alarm
        // off.
        if (StepConfig.getInstance().getLongConfig("alijk_step_inteval") == -1) {
            return;
        } else if (mContext != null) {
            try {
                // 获取系统服务
                AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // Wall-clock trigger for setExact; the pre-KitKat branch applies the same delay on
                // the elapsed-realtime clock instead.
                long timeMiliExact = Calendar.getInstance().getTimeInMillis() + StepConfig.getInstance().getLongConfig("alijk_step_inteval");
                TaoLog.Logi(TAG, "api:" + Build.VERSION.SDK_INT + "|exact time:" + new Date(timeMiliExact).toString());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // setExact fires once and is not repeated here.
                    am.setExact(AlarmManager.RTC_WAKEUP, timeMiliExact, getAlijkIntentRtcWakeup());
                } else {
                    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + StepConfig.getInstance().getLongConfig("alijk_step_inteval"), getAlijkIntentRtcWakeup());
                }
                Utils.StepUTCustomEvent("Alijk_Event_Step_Repeat_Alarm", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startRepeatAlarm() {
        if (mContext != null) {
            TaoLog.LogMotuByOrangeConfig(mContext, "startRepeatAlarm|SDK version " + Build.VERSION.SDK_INT);
            // 获取系统服务
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

            long triggerTime = getNextExecTimeMillis();
            long nowTime = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TaoLog.Logw(TAG, "start window alarm trigger time:" + triggerTime + ", now: " + nowTime);
                // From KitKat these setWindow alarms fire once; processAlarm re-arms them only on
                // devices below Lollipop. The RTC alarm trails by ten minutes and does not wake
                // the device.
                am.setWindow(AlarmManager.RTC_WAKEUP, triggerTime, mAlarmWindow, getIntentRtcWakeup());
                am.setWindow(AlarmManager.RTC, triggerTime + Constant.TimeMillis.TIME_MILLI_10_MINUTE, mAlarmWindow, getIntentRtc());
            } else {
                TaoLog.Logw(TAG, "start repeat alarm trigger time:" + triggerTime + ", now: " + nowTime);
                // Before KitKat the pair repeats daily from the first trigger. A later re-arm
                // replaces these alarms rather than adding new ones, because the cached
                // PendingIntents compare equal.
                am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, AlarmManager.INTERVAL_DAY, getIntentRtcWakeup());
                am.setRepeating(AlarmManager.RTC, triggerTime + Constant.TimeMillis.TIME_MILLI_10_MINUTE, AlarmManager.INTERVAL_DAY, getIntentRtc());
            }
            Utils.StepUTCustomEvent("Alijk_Event_Step_Start_Alarm", true);
        }
    }

    private long getNextExecTimeMillis() {
        long delayStart = StepConfig.getInstance().getIntegerConfig("step_register_startup_delay");
        long delayWindow = StepConfig.getInstance().getIntegerConfig("step_register_startup_delay_windows");

        // With the defaults, delayStart is 60000 and delayWindow is 3600000. The trigger is
        // therefore Utils.getToNextDayMillis() plus one minute plus whatever getRandomMillis
        // returns for a one-hour window.
        long execTime = Utils.getToNextDayMillis() + delayStart + Utils.getRandomMillis((int) delayWindow);
        TaoLog.Logw(TAG, "getNextExecTimeMillis, execTime: " + execTime );
        return execTime;
    }

    /**
     * alijk repeat alarmmanager PendingIntent
     */
    private PendingIntent getAlijkIntentRtcWakeup() {
        // Built once and reused. It is an implicit broadcast carrying only the action, and
        // FLAG_UPDATE_CURRENT keeps any matching PendingIntent while updating its extras.
        if (mRepeatRtcWakeup == null) {
            Intent intent = new Intent();
            intent.setAction("com.briretec.android.step.ACTION_ALIJK_STEP");
            mRepeatRtcWakeup = PendingIntent.getBroadcast(mContext, REQUEST_ALIJK_STEP_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mRepeatRtcWakeup;
    }

    /**
     * RTC_WAKEUP alarm PendingIntent for StepAlarmReceiver
     */
    private PendingIntent getIntentRtcWakeup() {
        if (mPIRtcWakeup == null) {
            // Explicit broadcast to StepAlarmReceiver; the ALARM_TYPE extra tells the receiver
            // which alarm of the pair fired.
            Intent intent = new Intent(mContext, StepAlarmReceiver.class);
            intent.setAction(ACTION_STEP_INIT_ALARM);
            intent.putExtra("ALARM_TYPE", "ALARM_TYPE_RTC_WAKEUP");
            mPIRtcWakeup = PendingIntent.getBroadcast(mContext, REQUEST_REPEAT_CODE_RTC_WAKEUP, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mPIRtcWakeup;
    }

    /**
     * RTC alarm PendingIntent for StepAlarmReceiver
     */
    private PendingIntent getIntentRtc() {
        if (mPIRtc == null) {
            Intent intent = new Intent(mContext, StepAlarmReceiver.class);
            intent.setAction(ACTION_STEP_INIT_ALARM);
            intent.putExtra("ALARM_TYPE", "ALARM_TYPE_RTC");
            mPIRtc = PendingIntent.getBroadcast(mContext, REQUEST_REPEAT_CODE_RTC, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mPIRtc;
    }

    public void processAlarm(Intent intent) {
        String alarmType = null;
        if (intent != null && intent.getExtras() != null) {
            alarmType = intent.getStringExtra(StepAlarmReceiver.ALARM_TYPE);
        }

        TaoLog.Logw(TAG, "processAlarm，alarm type: " + alarmType);
        // The alarm type is only logged, so both alarms lead to the same rescheduling, and only
        // below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startPeriodAlarm();
            startRepeatAlarm();
        }
    }
}
