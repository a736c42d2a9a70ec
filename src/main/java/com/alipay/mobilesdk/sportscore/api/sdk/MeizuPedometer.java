/*
 * Adapts the provider reader to the IPedometer contract, turning its results into step counts or
 * the STEP_FAILURE and STEP_UNSUPPORTED codes. Support is probed once per process and cached in a
 * static field, and both step methods check it before querying. getStepCount converts millisecond
 * bounds into hour keys through formatCalendar, queries whole hours, and reports the hour-aligned
 * range it actually covered.
 */
package com.alipay.mobilesdk.sportscore.api.sdk;

import android.content.Context;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

import java.util.Calendar;

public class MeizuPedometer implements IPedometer {
    /**
     * -1 means not yet probed, 0 unsupported and 1 supported; once the field is set to 0 or 1, it
     * is never probed again.
     */
    private static int cachedSupport = -1;
    private Context context;

    MeizuPedometer(Context context) {
        this.context = context;
    }

    public static boolean isDeviceSupported(Context context) {
        /**
         * 缓存设备支持计步结果
         */
        if (MeizuPedometer.cachedSupport == -1) {
            boolean result = false;
            try {
                // A null LoggingUtils backend throws NullPointerException here, and the catch
                // below turns that into unsupported.
                if (ApLogger.getLoggingUtils().isMeizuDevice()) {
                    // The device counts as supported only if today's query succeeds, since
                    // MeizuJarMock returns -1 when it cannot run the query.
                    result = MeizuJarMock.getInstance(context).getTodayStepCount() >= 0;
                }
            } catch (Throwable t) {
                ApLogger.getTraceLogger().error(IPedometer.TAG, "SDK#isDeviceSupported", t);
                result = false;
            }
            ApLogger.getTraceLogger().info(IPedometer.TAG, "SDK#isDeviceSupported: " + result);
            MeizuPedometer.cachedSupport = result ? 1 : 0;
        }
        return MeizuPedometer.cachedSupport == 1;
    }

    @Override
    public int getTodayStepCount() {
        int result = IPedometer.STEP_UNSUPPORTED;
        if (!MeizuPedometer.isDeviceSupported(this.context)) {
            ApLogger.getTraceLogger().info(IPedometer.TAG, "SDK#getTodayStepCount: STEP_UNSUPPORTED");
        } else {
            try {
                // A -1 from the provider query passes through unchanged and equals STEP_FAILURE.
                result = MeizuJarMock.getInstance(this.context).getTodayStepCount();
                ApLogger.getTraceLogger().info(IPedometer.TAG, "SDK#getTodayStepCount: " + result);
            } catch (Throwable t) {
                ApLogger.getTraceLogger().error(IPedometer.TAG, "SDK#getTodayStepCount", t);
                result = IPedometer.STEP_FAILURE;
            }
        }
        return result;
    }

    @Override
    public void showPermissionDialog() {
        ApLogger.getTraceLogger().error(IPedometer.TAG, "SDK#showPermissionDialog: no need to implement");
    }

    @Override
    public long[] getStepCount(long startDate, long endDate) {
        long currentTime = System.currentTimeMillis();
        // End times in the future are clamped to now before any comparison.
        if (endDate > currentTime) {
            endDate = currentTime;
        }
        long[] result;
        if (startDate > endDate) {
            ApLogger.getTraceLogger().error(IPedometer.TAG, "SDK#getStepCount: STEP_FAILURE");
            result = new long[] { IPedometer.STEP_FAILURE, endDate, endDate };
            return result;
        }
        if (startDate == endDate) {
            ApLogger.getTraceLogger().warn(IPedometer.TAG, "SDK#getStepCount: startDate=endDate");
            result = new long[] { 0, startDate, endDate };
            return result;
        }
        if (!MeizuPedometer.isDeviceSupported(this.context)) {
            ApLogger.getTraceLogger().error(IPedometer.TAG, "SDK#getStepCount: STEP_UNSUPPORTED");
            result = new long[] { IPedometer.STEP_UNSUPPORTED, startDate, endDate };
            return result;
        }

        Calendar calStart_calculate = Calendar.getInstance();
        calStart_calculate.setTimeInMillis(startDate);
        long calculateStart = MeizuJarMock.getInstance(this.context).formatCalendar(
                calStart_calculate);
        Calendar calEnd_calculate = Calendar.getInstance();
        calEnd_calculate.setTimeInMillis(endDate);
        // Both query bounds are inclusive hour keys, so the end is stepped back one hour. For
        // start 09:20 and end 11:45, the keys cover hours 09 and 10, and the range returned is
        // 09:00 to 11:00.
        calEnd_calculate.add(Calendar.HOUR_OF_DAY, -1);
        long calculateEnd = MeizuJarMock.getInstance(this.context)
                .formatCalendar(calEnd_calculate);
        Calendar calCurrent = Calendar.getInstance();
        calCurrent.setTimeInMillis(System.currentTimeMillis());
        long currentTimeFormated = MeizuJarMock.getInstance(this.context)
                .formatCalendar(calCurrent);
        // A start in the current hour or later fails; for example, start 12:05 with now at 12:10
        // gives equal keys.
        if (calculateStart >= currentTimeFormated) {
            ApLogger.getTraceLogger()
                    .info(IPedometer.TAG,
                            "SDK#getStepCount: startFormat>=currentFormat, no neeed to 'getStepCount' at this time");
            result = new long[] { IPedometer.STEP_FAILURE, startDate, endDate };
            return result;
        }

        // When start and end share an hour, such as 09:20 to 09:50, the stepped-back 08 key is
        // below the 09 start. Both bounds then use the start hour, and the two calendars become
        // one object.
        if (calculateEnd < calculateStart) {
            calculateEnd = calculateStart;
            calEnd_calculate = calStart_calculate;
        }

        result = new long[3];
        result[0] = MeizuJarMock.getInstance(this.context).getStepCount(calculateStart,
                calculateEnd);
        // This is read before the hour is added back, because the end calendar may be the same
        // object; formatCalendar has already truncated it to the hour.
        result[1] = calStart_calculate.getTimeInMillis();
        // 补回之前减去的一小时，得到实际查询的结束时间
        calEnd_calculate.add(Calendar.HOUR_OF_DAY, 1);
        result[2] = calEnd_calculate.getTimeInMillis();
        return result;
    }
}
