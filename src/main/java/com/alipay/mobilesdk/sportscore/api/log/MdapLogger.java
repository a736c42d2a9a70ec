/*
 * Collects string parameters for one event id and passes them on commit to a shared
 * behaviour-logging backend. That backend is loaded lazily by class name with double-checked
 * locking, or injected through the setter. Callers chain addParam calls and finish with commit.
 */
package com.alipay.mobilesdk.sportscore.api.log;

import android.util.Log;

import com.alipay.mobilesdk.sportscore.api.interfaces.BehavorLoggerInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 行为日志上报
 */
public class MdapLogger {
    /**
     * 业务埋点实现
     */
    private static volatile BehavorLoggerInterface behavorLogger;
    /**
     * 上报的事件标识
     */
    private String eventId;
    /**
     * 上报的其他字段
     */
    private Map<String, String> params;

    public static BehavorLoggerInterface getBehavorLogger() {
        if (MdapLogger.behavorLogger == null) {
            synchronized (MdapLogger.class) {
                if (MdapLogger.behavorLogger == null) {
                    try {
                        MdapLogger.behavorLogger = (BehavorLoggerInterface) Class.forName("com.alipay.mobile.sportsdapter.impl.APBehavorLoggerImpl").newInstance();
                    } catch (Throwable t) {
                        Log.e("PedoMeter", null, t);
                    }
                }
            }
        }
        return behavorLogger;
    }

    public static void setBehavorLogger(BehavorLoggerInterface behavorLogger) {
        MdapLogger.behavorLogger = behavorLogger;
    }

    public MdapLogger(String eventId) {
        this.eventId = eventId;
    }

    /**
     * 添加上报的属性
     */
    public MdapLogger addParam(String key, Object value) {
        // A null value is stored as the empty string, so the map never holds null values.
        if (value == null) {
            value = "";
        }
        String stringValue = value.toString();
        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }
        // A repeated key overwrites the earlier value.
        this.params.put(key, stringValue);
        return this;
    }

    public void commit() {
        // With no params added, an empty map is sent instead of null.
        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }
        // If the backend could not be loaded, the getter returns null and this call throws
        // NullPointerException to the caller.
        MdapLogger.getBehavorLogger().commit(this.eventId, this.params);
    }
}
