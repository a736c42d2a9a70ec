/*
 * Job ids and millisecond spans used by the step entry. JOB_STEP_DAY_START_ID matches
 * Constant.Job, so the two classes agree on that job.
 */
package com.taobao.alijk.step;

public class EntryConstant {
    public class Job {
        public static final int JOB_STEP_REPEAT_ID = 2017080401;

        public static final int JOB_STEP_DAY_START_ID = 2017061808;
    }

    public class TimeMillis{
        //半小时
        public static final long TIME_MILLI_30_MINUTE = 30 * 60 * 1000;

        //一分钟的毫秒数
        public static final long TIME_MILLI_ONE_MINUTE = 60 * 1000;
        //一小时的毫秒数
        public static final long TIME_MILLI_ONE_HOUR = 60 * 60 * 1000;
    }
}
