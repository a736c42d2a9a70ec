/*
 * Groups the step module's shared constants in nested classes: configuration key strings, the user
 * target-step key, millisecond time spans, and alarm and job ids. The nested classes are inner
 * classes, yet they can hold static finals because every value is a compile-time constant.
 */
package com.taobao.alijk.step;

public class Constant {

    /**
     * Key strings for configuration entries such as upload windows, alarm accuracy and delays, and
     * upload period.
     */
    public class Config {
        public static final String KEY_ALIJK_STEP_INTEVAL = "alijk_step_inteval";

        public static final String KEY_BACKGROUND_UPLOAD_TO_BRIRETEC = "step_background_upload_to_briretec";

        public static final String KEY_ALLOW_UPLOAD_START_TIME = "step_allow_upload_start_time";

        public static final String KEY_ALLOW_UPLOAD_END_TIME = "step_allow_upload_end_time";

        public static final String KEY_ALARM_ACCU_WINDOW = "step_alarm_accur_window";

        public static final String KEY_ALARM_ACCU_INTEVAL = "step_alarm_accur_inteval";

        public static final String KEY_ALARM_START_UP_DELAY = "step_register_startup_delay";

        public static final String KEY_ALARM_START_UP_DELAY_WINDOW = "step_register_startup_delay_windows";

        public static final String KEY_BACKGROUND_UPLOAD_TO_ALIPAY = "step_background_upload_to_alipay";

        public static final String KEY_UPLOAD_DELAY = "step_upload_delay";

        public static final String KEY_UPLOAD_DELAY_WINDOW = "step_upload_delay_window";

        public static final String KEY_UPLOAD_PERIOD = "step_upload_period";
    }

    public class UserConfig {
        // 用户目标步数
        public static final String KEY_ALIJK_TARGET_STEPS = "alijk_target_step";
    }

    /**
     * Spans are computed in int and then widened to long. The largest, one day, is 24*60*60*1000 =
     * 86,400,000, which is far below the int limit, so nothing overflows.
     */
    public class TimeMillis{
        //5分钟
        public static final long TIME_MILLI_5_MINUTE = 5 * 60 * 1000;
        //10分钟
        public static final long TIME_MILLI_10_MINUTE = 10 * 60 * 1000;
        //半小时
        public static final long TIME_MILLI_30_MINUTE = 30 * 60 * 1000;
        //一分钟的毫秒数
        public static final long TIME_MILLI_ONE_MINUTE = 60 * 1000;
        //一小时的毫秒数
        public static final long TIME_MILLI_ONE_HOUR = 60 * 60 * 1000;
        //一天的毫秒数
        public static final long TIME_MILLI_ONE_DAY = 24 * 60 * 60 * 1000;
    }

    /**
     * Request codes and job ids. JOB_STEP_DAY_START_ID has the same value as
     * EntryConstant.Job.JOB_STEP_DAY_START_ID, so both names refer to one job.
     */
    public class Job {
        public static final int ALARM_STEP_DAY_START_RTC_WAKEUP_ID = 111888;
        public static final int ALARM_STEP_DAY_START_CODE_RTC = 111999;

        public static final int JOB_STEP_DAY_START_ID = 2017061808;
    }
}
