// Stand-in for the log monitor's preference cache: string values kept in memory for the process.
package com.alipay.mobile.logmonitor.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorSPCache {

    private static final MonitorSPCache INSTANCE = new MonitorSPCache();

    private final Map<String, String> mValues = new HashMap<String, String>();

    public static MonitorSPCache getInstance() {
        return INSTANCE;
    }

    public synchronized String getString(String key, String defValue) {
        String value = mValues.get(key);
        return value != null ? value : defValue;
    }

    public synchronized void putStringCommit(String key, String value) {
        mValues.put(key, value);
    }
}
