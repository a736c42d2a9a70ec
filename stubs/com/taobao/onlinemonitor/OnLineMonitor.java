// Stand-in for the host's online monitor: reports the resumed activity known to ActivityThread.
package com.taobao.onlinemonitor;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

public class OnLineMonitor {

    public static Activity getCurrentActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = threadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(thread);
            // The first activity record not marked paused wins, in the map's iteration order. Any
            // reflection failure gives null.
            for (Object record : activities.values()) {
                Field pausedField = record.getClass().getDeclaredField("paused");
                pausedField.setAccessible(true);
                Field activityField = record.getClass().getDeclaredField("activity");
                activityField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Throwable t) {
            // no activity known
        }
        return null;
    }
}
