/*
 * Date helpers on epoch milliseconds that work in the device's default time zone.
 */
package com.alipay.mobilesdk.sportscore.api.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CommonUtils {
    /**
     * 判断毫秒数是否在同一天
     */
    public static boolean isSameDayOfMillis(long dateA, long dateB) {
        long diff = dateA - dateB;
        final long MILLISECOND_ONE_DAY = 24 * 60 * 60 * 1000;
        //大于一天怎么可能是同一天呢，好，请问如果小于-一天呢？
        if (diff >= MILLISECOND_ONE_DAY || diff <= -MILLISECOND_ONE_DAY) return false;
        return toDay(dateA) == toDay(dateB);

    }

    public static long toDay(long date) {
        final long MILLISECOND_ONE_DAY = 24 * 60 * 60 * 1000;
        // Shifts the UTC instant by the zone offset in force at that instant, then integer-divides
        // by the day length; at UTC+8, date 0 gives 28,800,000 / 86,400,000 = day 0.
        return (date + TimeZone.getDefault().getOffset(date)) / MILLISECOND_ONE_DAY;
    }

    public static String formatDate(long date) {
        // A new formatter per call, using the default zone and locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return simpleDateFormat.format(new Date(date));
    }
}
