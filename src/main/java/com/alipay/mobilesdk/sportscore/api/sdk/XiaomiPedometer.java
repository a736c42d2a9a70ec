/*
 * Reads step counts from a MIUI steps content provider and reports them through the IPedometer
 * contract. isDeviceSupported checks once per process, by reflection on a MIUI feature flag,
 * whether that provider is available, and caches the answer in a static field. getStepCount clamps
 * the range end to the current time and settles reversed or zero-length ranges without a query.
 * Otherwise it sums the step column of every provider row whose end time lies in the range.
 * getTodayStepCount runs that query from local midnight to now and returns only the count; every
 * getStepCount result is a three-element array of count, start and end.
 */
package com.alipay.mobilesdk.sportscore.api.sdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

import java.lang.reflect.Method;
import java.util.Calendar;

public class XiaomiPedometer implements IPedometer {
    /**
     * Provider URI, column names and query strings; the PROJECTION order fixes the cursor indexes
     * 0 to 3 that getStepCount reads.
     */
    public static class StepModel {

        public static final String AUTHOR = "com.miui.providers.steps";

        public static final Uri URI = Uri.parse("content://com.miui.providers.steps/item");

        public static final String ID = "_id";

        public static final String BEGIN_TIME = "_begin_time";

        public static final String END_TIME = "_end_time";

        public static final String COUNT = "_steps";

        public static final String[] PROJECTION =
                new String[]{ID, BEGIN_TIME, END_TIME, COUNT};

        /**
         * A null sort order leaves row order to the provider, which does not affect the summed
         * total.
         */
        public static final String SORT_ORDER = null;

        /**
         * Filters on end time only, with both bounds inclusive, so a row that began before
         * startDate but ended inside the range is counted whole; the bounds are bound to the ?
         * placeholders as decimal strings.
         */
        public static final String SELECTION = END_TIME + " >= ? and " + END_TIME + " <= ?";

        public static final String MODE = "_mode";

        public static final int MODE_UNSUPPORTED = 0;
        public static final int MODE_STANDING = 1;
        public static final int MODE_WALKING = 2;
        public static final int MODE_RUNNING = 3;
        public static final int MODE_BICYCLE = 11;
        public static final int MODE_TRANSPORT = 12;
    }

    // -1: not checked yet, 1: supported, 0: unsupported
    private static int supportState = -1;
    /**
     * Used only to reach the content resolver in getStepCount.
     */
    private Context context;

    public static boolean isDeviceSupported() {
        // The check runs once, and its result is cached even when it fails, so a failure is never
        // retried in this process.
        if (supportState == -1) {
            boolean isSupported = false;
            try {
                // The reflection is tried only on devices the logging utilities report as Xiaomi;
                // other devices cache unsupported without an error log.
                if (ApLogger.getLoggingUtils().isXiaomiDevice()) {
                    Class<?> parserClass = XiaomiPedometer.class.getClassLoader().loadClass("miui.util.FeatureParser");
                    Method method = parserClass.getDeclaredMethod("getBoolean", String.class, boolean.class);
                    method.setAccessible(true);
                    // FeatureParser.getBoolean is invoked statically (null receiver) with false as
                    // its default.
                    Object ret = method.invoke(null, "support_steps_provider", false);
                    // A null return would throw on unboxing; the catch below turns that, and a
                    // missing class or method, into unsupported.
                    isSupported = (Boolean) ret;
                }
            } catch (Throwable t) {
                ApLogger.getTraceLogger().error("PedoMeter", "SDK#isDeviceSupported", t);
            }
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#isDeviceSupported: " + isSupported);
            supportState = isSupported ? 1 : 0;
        }
        return supportState == 1;
    }

    XiaomiPedometer(Context context) {
        this.context = context;
    }

    @Override
    public int getTodayStepCount() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Today's range runs from local midnight to now.
        long[] stepTime = getStepCount(calendar.getTimeInMillis(), System.currentTimeMillis());

        int ret = IPedometer.STEP_FAILURE;
        if (stepTime != null && stepTime.length >= 3) {
            // The first element passes through unchanged, so the STEP_FAILURE and STEP_UNSUPPORTED
            // codes from getStepCount reach callers as they are; the long is narrowed to int.
            ret = (int) stepTime[0];
        } else {
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#getTodayStepCount: STEP_FAILURE");
        }
        return ret;
    }

    @Override
    public void showPermissionDialog() {
        ApLogger.getTraceLogger().error("PedoMeter", "SDK#showPermissionDialog: no need to implement");
    }

    @Override
    public long[] getStepCount(long startDate, long endDate) {
        // A future end is pulled back to now; for example, asking for midnight to midnight
        // tomorrow at 10:00 queries midnight to 10:00.
        long currentTime = System.currentTimeMillis();
        if (endDate > currentTime) {
            endDate = currentTime;
        }
        long[] result = {IPedometer.STEP_FAILURE, startDate, endDate};
        // A reversed range reports failure and collapses both returned bounds to endDate.
        if (startDate > endDate) {
            result[0] = IPedometer.STEP_FAILURE;
            result[1] = endDate;
            result[2] = endDate;
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount: STEP_FAILURE");
        } else if (startDate == endDate) {
            result[0] = 0;
            result[1] = startDate;
            result[2] = endDate;
            ApLogger.getTraceLogger().warn("PedoMeter", "SDK#getStepCount: startDate=endDate");
        } else if (!isDeviceSupported()) {
            result[0] = IPedometer.STEP_UNSUPPORTED;
            result[1] = startDate;
            result[2] = endDate;
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount: STEP_UNSUPPORTED");
        } else {
            Cursor cur = null;
            try {
                String[] selectionArgs =
                        new String[]{String.valueOf(startDate), String.valueOf(endDate)};

                cur = context.getContentResolver().query(StepModel.URI, StepModel.PROJECTION, StepModel.SELECTION,
                        selectionArgs, StepModel.SORT_ORDER);

                // A null cursor means the provider could not be queried, which counts as failure
                // rather than zero.
                if (cur == null) {
                    result[0] = IPedometer.STEP_FAILURE;
                    ApLogger.getTraceLogger().info("PedoMeter", "SDK#getStepCount: cursor is null");
                } else if (!cur.moveToFirst()) {
                    result[0] = 0;
                    ApLogger.getTraceLogger().info("PedoMeter", "SDK#getStepCount: cursor is empty");
                } else {
                    int steps = 0;
                    do {
                        // Each row has its own try, so one unreadable row is logged and skipped
                        // while the sum continues; rows of 120 and 80 steps give 200.
                        try {
                            int id = cur.getInt(0);
                            long beginTime = cur.getLong(1);
                            long endTime = cur.getLong(2);
                            int count = cur.getInt(3);

                            steps += count;
                        } catch (Throwable t) {
                            ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount: iterate cursor", t);
                        }
                    } while (cur.moveToNext());
                    ApLogger.getTraceLogger().info("PedoMeter", "SDK#getStepCount: " + steps);
                    result[0] = steps;
                }
            } catch (Throwable t) {
                result[0] = IPedometer.STEP_FAILURE;
                ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount", t);
            } finally {
                if (cur != null) {
                    // Closing happens on every path; errors while closing are swallowed so they
                    // cannot replace the result.
                    try {
                        cur.close();
                    } catch (Throwable t) {
                    }
                }
            }
        }
        return result;
    }
}
