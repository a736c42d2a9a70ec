/*
 * Helpers shared by the step-counting code. They read today's or the latest entry from the
 * "stepRecord" JSON list stored through MultiProcessSpUtils and check that two step readings imply
 * a plausible walking speed. They also start APExtStepService with the supplied extras and split a
 * time span into per-day ranges, counted back from now using local-midnight calendars. The time
 * helpers use the device's default time zone through Calendar and SimpleDateFormat.
 */
package com.alipay.mobilesdk.sportscore.biz.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alipay.mobile.healthcommon.stepcounter.APExtStepService;
import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.db.JsonUtils;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.sdk.PedometerFactory;
import com.alipay.mobilesdk.sportscore.api.utilities.CommonUtils;
import com.alipay.mobilesdk.sportscore.biz.db.MultiProcessSpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommonUtilsInternal {
    /**
     * 获取当前系统启动的时间戳
     *
     * @return
     */
    public static long getBootTimeMillis() {
        // Wall-clock time minus time since boot; for example, now 1,000,000 ms and elapsed 400,000
        // ms gives 600,000. Changing the system clock shifts the result, while elapsedRealtime
        // keeps counting through deep sleep.
        long currentMillis = System.currentTimeMillis();
        long elapsedMillis = SystemClock.elapsedRealtime();// 系统启动至今的时长
        return currentMillis - elapsedMillis;
    }

    public static APStepInfo getTodayStepInfo(Context context) {
        // Parses the whole stored list on each call and returns the first element whose time falls
        // on the current calendar day. It returns null if the string is empty, the parsed list is
        // null, or no entry is dated today.
        String record = MultiProcessSpUtils.getString(context, "stepRecord");
        if (!TextUtils.isEmpty(record)) {
            List<APStepInfo> infoList = JsonUtils.toListObject(record, APStepInfo.class);
            if (infoList != null) {
                int size = infoList.size();
                // 获取第一条步数作为基准，今天第一次的步数记录
                APStepInfo todayInfo;
                for (int i = 0; i < size; i++) {
                    todayInfo = infoList.get(i);
                    if (CommonUtils.isSameDayOfMillis(todayInfo.getTime(), System.currentTimeMillis())) {
                        return todayInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取最后一次的走路信息
     *
     * @param context
     * @return
     */
    public static APStepInfo getLastStepInfo(Context context) {
        // Returns the element at the end of the stored list, or null when nothing is stored or the
        // list is empty.
        String record = MultiProcessSpUtils.getString(context, "stepRecord");
        if (!TextUtils.isEmpty(record)) {
            List<APStepInfo> currentStepList = JsonUtils.toListObject(
                    record, APStepInfo.class);
            if (currentStepList != null) {
                int size = currentStepList.size();
                if (size > 0) {
                    // 取列表中的最后一条记录
                    return currentStepList.get(size - 1);
                }
            }
        }
        return null;
    }

    /**
     * 启动外部进程的计步服务
     */
    public static void startServiceToExt(Context context, Bundle args) {
        ApLogger.getTraceLogger().info("PedoMeter", "startServiceToExt ! ");
        // Explicit intent to APExtStepService that carries the caller's extras; if startService
        // throws, the error is logged and ignored.
        Intent in = new Intent(context, APExtStepService.class);
        in.putExtras(args);
        try {
            context.startService(in);
        } catch (Throwable tr) {
            ApLogger.getTraceLogger().error("PedoMeter", tr);
        }
    }

    /**
     * 格式化时间戳
     */
    public static String formatTime(long timestamp) {
        // Builds a new formatter on each call; for example, 0 ms with a UTC+8 default zone formats
        // as "1970-01-01 08:00:00:000".
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss:SSS");
        String dateString = formatter.format(new Date(timestamp));
        return dateString;
    }

    public static boolean verifySpeed(APStepInfo apStepInfo1,
                                      APStepInfo apStepInfo2) {

        // apStepInfo2 is treated as the later reading. Identical timestamps would make timespan
        // zero in the speed division, so they are rejected first.
        long interval = apStepInfo2.getTime() - apStepInfo1.getTime();
        if (interval == 0) {
            String content = "步数不合法,时间完全一样 apStepInfo2="
                    + JsonUtils.toJsonString(apStepInfo2) + " apStepInfo1"
                    + JsonUtils.toJsonString(apStepInfo1);
            ApLogger.getTraceLogger().warn("PedoMeter", "CommonUtilsInternal#verifySpeed " + content);
            return false;
        }

        // 步数的间隔
        int stepInterval = apStepInfo2.getSteps() - apStepInfo1.getSteps();
        // 时间间隔
        float timespan = interval / 1000f;
        // 速度就是步数间隔除以时间间隔,表示每秒多少步
        float speed = stepInterval / timespan;

        // 时间间隔超过步数验证的时间间隔时,按每秒最快步数来验证
        if (timespan > ConfigModel.stepsVerifyTimespan) {
            // Long spans are checked against fastestStepPerSecond. For example, 600 steps over
            // 60,000 ms gives timespan 60 and speed 10, which is rejected when 60 exceeds
            // stepsVerifyTimespan and 10 exceeds fastestStepPerSecond.
            if (speed > ConfigModel.fastestStepPerSecond) {
                // 不合法
                String content = "步数不合法,每秒大于6步 apStepInfo2="
                        + JsonUtils.toJsonString(apStepInfo2) + " apStepInfo1"
                        + JsonUtils.toJsonString(apStepInfo1);
                ApLogger.getTraceLogger().warn("PedoMeter", "CommonUtilsInternal#verifySpeed " + content);
                return false;
            }
        } else if (timespan < 1) {
            // 小于1秒时，超过3000步即不合法
            if (stepInterval > 3000) {
                // Reached for spans under one second that do not exceed stepsVerifyTimespan, where
                // the raw step difference is checked instead of speed: 3,500 steps in 500 ms lands
                // here, but 2,000 steps does not.
                String content = "步数不合法,1秒内步数大于 3000步 apStepInfo2="
                        + JsonUtils.toJsonString(apStepInfo2) + " apStepInfo1"
                        + JsonUtils.toJsonString(apStepInfo1);
                ApLogger.getTraceLogger().warn("PedoMeter", "CommonUtilsInternal#verifySpeed " + content);
                return false;
            }
        }else{
            // 其余情况按较小的每秒最快步数来验证
            int fastestStepPerSecond = ConfigModel.fastestStepPerSecondLess;
            // Middle spans, from one second up to stepsVerifyTimespan, use the lower
            // fastestStepPerSecondLess limit. A negative step difference passes every branch,
            // since neither its speed nor the difference itself can exceed a positive limit.
            if(speed > fastestStepPerSecond){

                String content = "步数不合法,每秒大于 "+ fastestStepPerSecond + " 步 apStepInfo2="
                        + JsonUtils.toJsonString(apStepInfo2) + " apStepInfo1"
                        + JsonUtils.toJsonString(apStepInfo1);
                ApLogger.getTraceLogger().warn("PedoMeter", "CommonUtilsInternal#verifySpeed " + content);
                return false;
            }
        }
        // 其他情况合法
        return true;
    }

    public static boolean hasThirdpartyPedometer(Context context) {
        // True when PedometerFactory holds a third-party pedometer for this context.
        return PedometerFactory.getInstance(context)
                .getThirdpartyPedometer() != null;
    }

    /**
     * 获取今天0点的Calendar
     *
     * @return
     */
    private static Calendar getStartOfDay() {
        // Local midnight of the current day in the default time zone; each call builds a new
        // Calendar, so callers may change the one they get.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * 返回今天0点
     *
     * @return
     */
    public static long getStartOfToday() {
        return getStartOfDay().getTime().getTime();
    }

    /**
     * 按天拆分时间区间列表，从今天往前，最多8天
     *
     * @param startOfDay
     * @param todayStartLong
     * @return
     */
    public static List<long[]> splitTimeRanges(long startOfDay,
                                               long todayStartLong) {
        List<long[]> rangeList = new ArrayList<long[]>();
        // Ranges are built newest first, one day at a time, from today back to the day of
        // startOfDay; a startOfDay later than now gives an empty list.
        long nowTime = System.currentTimeMillis();
        if (nowTime < startOfDay) {// 不能小于开始时间
            return rangeList;
        }
        long startDay = CommonUtils.toDay(startOfDay);
        long endDay = CommonUtils.toDay(nowTime);

        // Runs endDay - startDay + 1 times but stops after i = 7, so at most eight days are
        // covered. Up to nine ranges can be returned because today may be split in two.
        for (int i = 0; i <= endDay - startDay; i++) {
            Calendar calStart = getStartOfDay();
            calStart.add(Calendar.DATE, -i);
            long startTime = calStart.getTimeInMillis();
            // Clamps the oldest day's start to startOfDay; earlier iterations start at their own
            // midnight.
            if (startOfDay > startTime) {
                startTime = startOfDay;
            }
            // Past days end at 23:59:59.000, and today's end is cut to the current time.
            calStart.set(Calendar.HOUR_OF_DAY, 23);
            calStart.set(Calendar.MINUTE, 59);
            calStart.set(Calendar.SECOND, 59);
            calStart.set(Calendar.MILLISECOND, 0);
            long endTime = calStart.getTimeInMillis();
            if (nowTime <= endTime) {
                endTime = nowTime;
            }

            if (i == 0) {
                // When todayStartLong lies after startOfDay and before now, today is split at it,
                // later part first. For example, startOfDay yesterday 08:00, todayStartLong today
                // 06:00 and now 10:00 give [06:00, 10:00] and [00:00, 06:00], then yesterday's
                // [08:00, 23:59:59] if toDay places the two times one day apart.
                if (nowTime > todayStartLong && todayStartLong > startOfDay) {
                    rangeList.add(new long[]{todayStartLong, nowTime});
                    rangeList.add(new long[]{startTime, todayStartLong});
                } else {
                    rangeList.add(new long[]{startTime, endTime});
                }

            } else {
                rangeList.add(new long[]{startTime, endTime});
            }
            if (i > 6) {
                break;
            }
        }
        return rangeList;
    }

    public static String getConfigValue(String key) {
        // Reads the value through the config service of the ConfigModel implementation.
        return ConfigModel.getConfigModelImpl().getValueByConfigService(key);
    }
}
