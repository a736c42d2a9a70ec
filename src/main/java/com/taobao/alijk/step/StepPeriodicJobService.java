/*
 * Runs the step-counting job chain: every time the job fires it broadcasts the step alarm and then
 * schedules its own next runs. startJob is the entry point and is also called again from
 * doStepJob, so onStartJob, doStepJob, startNextJob and startJob form a loop that keeps a job
 * pending. Each pass can schedule up to two jobs. The first is a periodic job, scheduled only when
 * JobConfig supplies a period. The second is a one-shot job timed to fire just after the next
 * local midnight plus a random delay. scheduleJob cancels any pending job with the same id before
 * scheduling, so re-running startJob replaces jobs instead of stacking them.
 */
package com.taobao.alijk.step;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.taobao.diandian.util.TaoLog;
import com.taobao.orange.OrangeConfig;
import com.taobao.tlog.adapter.AdapterForTLog;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

@TargetApi(value = 21)
public class StepPeriodicJobService extends JobService {

    private static final String TAG = "AlijkStepPeriodicJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        TaoLog.LogMotuByOrangeConfig(this, "StepPeriodicJobService.onStartJob|JobId:" + params.getJobId());
        AdapterForTLog.loge(TAG, "onStartJob");
        doStepJob();
        // Returning false tells the system all the work finished on this call, so jobFinished is
        // never needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        TaoLog.LogMotuByOrangeConfig(this, "StepPeriodicJobService.onStopJob|JobId:" + params.getJobId());
        AdapterForTLog.loge(TAG, "onStopJob");
        // False means the system is not asked to reschedule a job it stopped; the next run depends
        // on what startJob already scheduled.
        return false;
    }

    /**
     * 若配置了周期则设置重复 job，然后设置次日零点之后（加随机延迟）触发的 job
     */
    public static void startJob(Context context) {
        AdapterForTLog.logw(TAG, "startJob");
        try {
            final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // A period of -1 means no repeating job; the next-day job below is scheduled either
            // way.
            if (JobConfig.getInstance().getStepJobPeriod() != -1) {
                TaoLog.LogMotuByOrangeConfig(context, "StepPeriodicJobService.startJob repeat|inteval:" + JobConfig.getInstance().getStepJobPeriod());
                JobInfo jobInfo = getRepeatJobInfo(context, JobConfig.getInstance().getStepJobPeriod());
                scheduleJob(context, jobScheduler, jobInfo);
            }
            TaoLog.LogMotuByOrangeConfig(context, "StepPeriodicJobService.startJob nextday");
            JobInfo jobInfoNextDay = getNextDayJobInfo(context);
            scheduleJob(context, jobScheduler, jobInfoNextDay);
        } catch (Exception e) {
            AdapterForTLog.loge(TAG, "Failed to start job, error: " + Log.getStackTraceString(e));
        }
    }

    private static void scheduleJob(Context context, JobScheduler jobScheduler, JobInfo jobInfo) {

        // Searches the pending jobs linearly for the same id; at most one can match because ids
        // are unique per scheduler.
        List<JobInfo> list = jobScheduler.getAllPendingJobs();
        JobInfo existingJob = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == jobInfo.getId()) {
                existingJob = list.get(i);
                break;
            }
        }
        if (existingJob != null) {
            AdapterForTLog.logw(TAG, "Cancel pending job: " + existingJob.getId());
            jobScheduler.cancel(existingJob.getId());
        }
        // schedule returns JobScheduler.RESULT_SUCCESS or RESULT_FAILURE; the value is only
        // logged.
        int result = jobScheduler.schedule(jobInfo);
        AdapterForTLog.logw(TAG, "schedule new job, result: " + result);
    }

    private static JobInfo getNextDayJobInfo(Context context) {
        // This fixed id differs from the repeating job's id, so both can be pending at once and
        // scheduleJob replaces only its own.
        JobInfo.Builder builder = new JobInfo.Builder(EntryConstant.Job.JOB_STEP_DAY_START_ID, new ComponentName(context.getPackageName(),
                StepPeriodicJobService.class.getName()));
        long minimumMillis = getJobMinimumLatency();
        builder.setMinimumLatency(minimumMillis);
        // The deadline is one minute after the minimum latency, so the system must run the job
        // within that one-minute window.
        builder.setOverrideDeadline(minimumMillis + EntryConstant.TimeMillis.TIME_MILLI_ONE_MINUTE);
        // A persisted job survives a reboot; the platform requires the app to hold
        // RECEIVE_BOOT_COMPLETED for this.
        builder.setPersisted(true);
        AdapterForTLog.logw(TAG, "new job nextDay: minimumMillis" + minimumMillis);
        return builder.build();
    }


    private static JobInfo getRepeatJobInfo(Context ctx, long interval) {
        JobInfo.Builder builder = new JobInfo.Builder(EntryConstant.Job.JOB_STEP_REPEAT_ID, new ComponentName(ctx.getPackageName(),
                StepPeriodicJobService.class.getName()));
        // The interval is in milliseconds, taken as is from JobConfig.
        builder.setPeriodic(interval);
        builder.setPersisted(true);
        AdapterForTLog.logw(TAG, "new job repeat: " + interval);
        return builder.build();
    }


    /**
     * Example: at 22:30 the time to midnight is 5,400,000 ms. With the default one-hour window a
     * random 0 to 3,599,999 ms is added, so the job becomes eligible between 00:00 and just before
     * 01:00.
     */
    private static long getJobMinimumLatency() {
        long latency = getToNextDayMillis() - System.currentTimeMillis();
        // Random.nextInt takes an int bound, so the long window is narrowed here.
        int window = (int) getJobDelayWindow();
        latency += getRandomMillis(window);// 加上随机延迟
        AdapterForTLog.loge(TAG, "getJobMinimumLatency: " + latency);
        return latency;
    }

    private static long getToNextDayMillis() {
        Calendar calendar = Calendar.getInstance();
        // A lenient Calendar rolls hour 24 over to 00:00 of the following day, so the result is
        // the coming midnight in local time.
        calendar.set(Calendar.HOUR_OF_DAY, 24);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long nextDay0mm = calendar.getTimeInMillis();
        return nextDay0mm;
    }

    private static int getRandomMillis(int maxMillis) {
        int result = 0;
        // A window of zero or less adds no delay; nextInt would throw for a bound that is not
        // positive.
        if (maxMillis > 0) {
            Random rand = new Random();
            result = rand.nextInt(maxMillis);
        }
        return result;
    }

    private void doStepJob() {
        AdapterForTLog.loge(TAG, "doStepJob inMainDex");
        // StepReceiver matches this action and hands the intent to StepAlarmTask.processAlarm; the
        // ALARM_TYPE extra marks the job as the source.
        Intent intent = new Intent("com.briretec.android.step.ACTION_STEP_ALARM");
        intent.putExtra("ALARM_TYPE", "ALARM_TYPE_JOB");
        sendBroadcast(intent);
        // The next-day job is one-shot, so it must be scheduled again here or the chain would end
        // after one run.
        startNextJob();
    }

    private void startNextJob() {
        startJob(this);
    }

    private static long getJobDelayWindow() {
        Long result = EntryConstant.TimeMillis.TIME_MILLI_ONE_HOUR;
        // The config value is parsed as milliseconds. A null or unparsable value keeps the
        // one-hour default.
        String config = OrangeConfig.getInstance().getConfig("alijk_step_config", "step_register_startup_delay_windows", null);
        AdapterForTLog.loge(TAG, "getJobDelayWindow config: " + config);
        if (config != null) {
            try {
                result = Long.valueOf(config);
            } catch (Exception e) {
                AdapterForTLog.loge(TAG, "failed to parse config");
            }
        }
        AdapterForTLog.loge(TAG, "getJobDelayWindow, delay window: " + result);
        return result;
    }
}
