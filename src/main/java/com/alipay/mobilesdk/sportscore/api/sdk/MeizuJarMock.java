/*
 * Reads step totals from a pedometer content provider addressed by fixed content URIs. A lazily
 * created singleton keeps the first caller's context. Every getInstance call queries the setting
 * table again for the current uid and stores it in a static field that later step queries filter
 * on. Times go to the provider as hour keys built by formatCalendar. getStepCount sums the count
 * column between two such keys and returns -1 when the query cannot be run.
 */
package com.alipay.mobilesdk.sportscore.api.sdk;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

import java.util.Calendar;

public class MeizuJarMock {
    private Context context;
    /**
     * Null or empty when no setting row was found, which switches step queries to rows whose uid
     * is null.
     */
    private static String uid;
    private static final Uri baseUri = Uri.parse("content://com.meizu.net.pedometer/");
    private static final Uri stepCountUri = Uri.parse(baseUri.toString() + "stepcount");
    private static final Uri userInfoUri = Uri.parse(baseUri.toString() + "userinfo");
    private static final Uri settingInfoUri = Uri.parse(baseUri.toString() + "settinginfo");
    private static volatile MeizuJarMock instance;

    static MeizuJarMock getInstance(Context context) {
        if (MeizuJarMock.instance == null) {
            synchronized (MeizuJarMock.class) {
                if (MeizuJarMock.instance == null) {
                    MeizuJarMock.instance = new MeizuJarMock(context);
                }
            }
        }
        // Runs even when the instance already exists, so a changed uid is picked up on the next
        // call; a failed query gives a fresh SettInfo and so a null uid.
        MeizuJarMock.uid = MeizuJarMock.querySettInfo(context).getUid();
        return MeizuJarMock.instance;
    }

    private static SettInfo querySettInfo(Context context) {
        SettInfo settInfo = new SettInfo();
        Cursor cur = null;
        try {
            // Only the first row is read; with no cursor or no rows, the returned SettInfo keeps
            // its defaults of null uid and false.
            cur = context.getContentResolver().query(MeizuJarMock.settingInfoUri, new String[] { "addshutcat", "uid" },
                    null, null, null);
            if (cur != null && cur.getCount() != 0) {
                cur.moveToFirst();
                int shutcatAdd = cur.getInt(0);
                String uid = cur.getString(1);
                if (shutcatAdd == 0) {
                    settInfo.setShutcatAdd(false);
                } else {
                    settInfo.setShutcatAdd(true);
                }
                settInfo.setUid(uid);
            }
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error(IPedometer.TAG, "MeizuJarMock", t);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
        return settInfo;
    }

    private MeizuJarMock(Context context) {
        this.context = context;
    }

    /**
     * 获取当前时间的step
     *
     * @return 今日的step
     */
    public int getTodayStepCount() {

        // 获取今天0点的规范时间
        Calendar calNow_todayStart = Calendar.getInstance();
        calNow_todayStart.setTimeInMillis(System.currentTimeMillis());
        calNow_todayStart.set(Calendar.HOUR_OF_DAY, 0);
        // formatCalendar also zeroes the minutes, so todayStart is this day's key for hour 00,
        // ending in 0000; adding 2300 gives the same day's hour-23 key, so the query covers hours
        // 00 through 23.
        long todayStart = formatCalendar(calNow_todayStart);

        // 获取今天0点到23点的 step
        int todayStep = getStepCount(todayStart, todayStart + 2300L);

        return todayStep;
    }

    /**
     * 格式化calendar，目前只支持小时及以上的格式化
     *
     * @param calendar 待格式化的calendar
     * @return 具体格式为yyyymmddhh00
     */
    public long formatCalendar(Calendar calendar) {
        // 这里不要担心setTimeInMillis的calendar和getinstance的calendar的时区不同，最后生成的数字都是对应着本地的时间
        long value = -1L;
        if (calendar == null) {
            ApLogger.getTraceLogger().error(IPedometer.TAG, "MeizuJarMock.formatCalendar: calendar is null");
        } else {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int date = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            // The passed calendar is moved in place to the start of its hour;
            // MeizuPedometer.getStepCount reads it back afterwards as the hour-aligned time.
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Each part is padded to two digits, so hour 7 becomes 07, and keys of equal length
            // compare numerically in time order.
            String monthString = (month < 10 ? "0" : "") + month;
            String dateString = (date < 10 ? "0" : "") + date;
            String hourString = (hour < 10 ? "0" : "") + hour;
            // Example: a calendar at 07:45 on the 9th gives a key ending in 090700 and is reset to
            // 07:00:00.000.
            value = Long.parseLong(year + monthString + dateString + hourString + "00");
        }
        return value;
    }

    /**
     * 获取特定时间的step
     *
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return stepCount 步数
     */
    public int getStepCount(long startTime, long endTime) {
        // Stays -1 when the provider returns no cursor or the query throws; MeizuPedometer reads a
        // negative result as unsupported or failed.
        int stepCount = -1;
        Cursor cur = null;
        ApLogger.getTraceLogger().info(IPedometer.TAG, "MeizuJarMock.getStepCount: begin=" + startTime + ",end=" + endTime);
        try {
            // 没有uid时查询uid为空的记录
            if (TextUtils.isEmpty(MeizuJarMock.uid)) {
                // Both bounds are inclusive hour keys, and SUM(count) folds all matching rows into
                // one value.
                cur = this.context.getContentResolver().query(MeizuJarMock.stepCountUri,
                        new String[] { "SUM(count)" },
                        "time>= ? AND time <= ? AND uid is null",
                        new String[] { String.valueOf(startTime), String.valueOf(endTime) }, null);
            } else {
                cur = this.context.getContentResolver().query(MeizuJarMock.stepCountUri,
                        new String[] { "SUM(count)" },
                        "time>= ? AND time <= ? AND uid = ?",
                        new String[] { String.valueOf(startTime), String.valueOf(endTime), MeizuJarMock.uid },
                        null);
            }
            if (cur != null) {
                // No row at all counts as zero steps.
                if (cur.getCount() == 0) {
                    stepCount = 0;
                } else {
                    cur.moveToFirst();
                    stepCount = cur.getInt(0);
                }
            }

            // 数据总量限制
            if (stepCount > 100000) {
                // Any total above 100000 is reported as exactly 100000.
                stepCount = 100000;
            }
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error(IPedometer.TAG, "MeizuJarMock", t);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
        return stepCount;
    }

    /**
     * Holds the values read from the setting table; shutcatAdd is true for any non-zero addshutcat
     * value.
     */
    private static class SettInfo {
        private String uid;
        private boolean shutcatAdd;

        public SettInfo() {
        }

        public String getUid() {
            return this.uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public boolean isShutcatAdd() {
            return this.shutcatAdd;
        }

        public void setShutcatAdd(boolean shutcatAdd) {
            this.shutcatAdd = shutcatAdd;
        }
    }
}
