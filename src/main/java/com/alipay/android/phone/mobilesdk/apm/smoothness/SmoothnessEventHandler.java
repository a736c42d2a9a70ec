package com.alipay.android.phone.mobilesdk.apm.smoothness;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alipay.android.phone.mobilesdk.apm.util.APMUtil;
import com.alipay.mobile.common.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Adds up the lags ChoreographerProcessor notes, per type: "APP" for the whole app and one type
 * per scene the events start and end. A type's score maps its lag per watched minute onto 0..100
 * with the same curve as the device score.
 */
public class SmoothnessEventHandler {

    private static final String TAG = "SmoothnessEventHandler";
    private static final String TYPE_APP = "APP";
    private static final String SP_KEY_STATE = "SMOOTHNESS_EVENT_STATE";

    private static SmoothnessEventHandler sInstance;

    private final Context mContext;
    /**
     * per type: lag ms, watched ms, uptime the current watch started at (-1 when not watched)
     */
    private final Map<String, long[]> mStats = new HashMap<String, long[]>();

    private SmoothnessEventHandler(Context context) {
        mContext = context;
        loadState();
        start(TYPE_APP);
    }

    public static synchronized SmoothnessEventHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SmoothnessEventHandler(context);
        }
        return sInstance;
    }

    /**
     * "type" names a scene (a page or a business), "action" is "start" or "end" of watching it.
     */
    public synchronized void handleEvent(Bundle events) {
        if (events == null) {
            return;
        }
        String type = events.getString("type");
        String action = events.getString("action");
        if (TextUtils.isEmpty(type) || TYPE_APP.equals(type)) {
            return;
        }
        if ("start".equals(action)) {
            start(type);
        } else if ("end".equals(action)) {
            long[] stat = mStats.get(type);
            if (stat != null && stat[2] >= 0) {
                stat[1] += SystemClock.uptimeMillis() - stat[2];
                stat[2] = -1;
            }
        }
    }

    /**
     * Adds a lag to every type being watched. A lag during activity creation comes already
     * shortened by the caller and may be 0.
     */
    public synchronized void notifyLag(long lagMs, boolean activityCreating) {
        if (lagMs <= 0) {
            return;
        }
        for (long[] stat : mStats.values()) {
            if (stat[2] >= 0) {
                stat[0] += lagMs;
            }
        }
    }

    /**
     * Returns null for an unknown type or one not watched yet.
     */
    public synchronized String getSmoothnessScoreByType(String type) {
        long[] stat = mStats.get(type);
        if (stat == null) {
            return null;
        }
        long watched = stat[1] + (stat[2] >= 0 ? SystemClock.uptimeMillis() - stat[2] : 0);
        if (watched <= 0) {
            return null;
        }
        // seconds of lag per watched minute, capped at 135, as in ChoreographerProcessor
        double weight = Math.min(135, (stat[0] / 1000.0) / (watched / 60000.0));
        double x = 1 - weight / 135;
        long score = Math.round(100 - 100 * Math.sqrt(1 - x * x));
        return String.valueOf(score);
    }

    /**
     * With all set, every type starts over and the ended ones are dropped; else only the given
     * type is dropped.
     */
    public synchronized void reset(String type, boolean all) {
        if (all) {
            long now = SystemClock.uptimeMillis();
            Iterator<long[]> it = mStats.values().iterator();
            while (it.hasNext()) {
                long[] stat = it.next();
                if (stat[2] < 0) {
                    it.remove();
                } else {
                    stat[0] = 0;
                    stat[1] = 0;
                    stat[2] = now;
                }
            }
        } else if (type != null) {
            mStats.remove(type);
        }
        saveState();
    }

    /**
     * Stores lag and watched time of every type, so a new process goes on from them.
     */
    public synchronized void saveState() {
        long now = SystemClock.uptimeMillis();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, long[]> entry : mStats.entrySet()) {
            long[] stat = entry.getValue();
            if (stat[2] >= 0) {
                stat[1] += now - stat[2];
                stat[2] = now;
            }
            sb.append(entry.getKey()).append(',').append(stat[0]).append(',').append(stat[1]).append(';');
        }
        try {
            APMUtil.getAPMSharedPreferences(mContext).edit().putString(SP_KEY_STATE, sb.toString()).apply();
        } catch (Exception e) {
            LoggerFactory.getTraceLogger().error(TAG, "saveState failed", e);
        }
    }

    private void loadState() {
        try {
            String state = APMUtil.getAPMSharedPreferences(mContext).getString(SP_KEY_STATE, "");
            for (String item : state.split(";")) {
                String[] parts = item.split(",");
                if (parts.length == 3) {
                    mStats.put(parts[0], new long[]{Long.parseLong(parts[1]), Long.parseLong(parts[2]), -1});
                }
            }
        } catch (Exception e) {
            LoggerFactory.getTraceLogger().error(TAG, "loadState failed", e);
        }
    }

    private void start(String type) {
        long[] stat = mStats.get(type);
        if (stat == null) {
            stat = new long[]{0, 0, -1};
            mStats.put(type, stat);
        }
        if (stat[2] < 0) {
            stat[2] = SystemClock.uptimeMillis();
        }
    }
}
