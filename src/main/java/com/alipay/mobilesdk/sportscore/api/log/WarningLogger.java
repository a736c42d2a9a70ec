/*
 * Builds one warning report from a code, a type and string parameters, and passes it on commit to
 * a shared warning backend. That backend is loaded lazily by class name or injected through the
 * setter. Each instance also owns an MdapLogger keyed by the warning code, and every addParam call
 * is copied into it. The backend therefore receives both the plain parameter map and a behaviour
 * logger already filled with the same values.
 */
package com.alipay.mobilesdk.sportscore.api.log;

import android.content.Context;
import android.util.Log;

import com.alipay.mobilesdk.sportscore.api.interfaces.WarningLoggerInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * 警告类型的告警日志上报
 */
public class WarningLogger {
    /** 告警码 */
    public static final String CODE_RPC_UPLOAD = "1001";
    public static final String CODE_H5_QUERY = "1002";
    public static final String CODE_SAVE_LAST_SP = "1003";

    /**
     * 告警类型描述
     */
    /** 获取计步过程出现了一个不期望的错 */
    public static final String TYPE_GET_STEP_ERROR = "get_step_error";
    /** 调用了废弃的方法 */
    public static final String TYPE_DEPRECATED_ERROR = "deprecated_error";
    /** 计步周期限制 */
    public static final String TYPE_LIMIT_TIME_STEP = "limit_time_step";
    /**
     * 告警回调类
     */
    private static volatile WarningLoggerInterface warningLogger;

    private Context context;
    private String code, type;
    private MdapLogger mdapLogger;
    /**
     * 上报的其他字段
     */
    private Map<String, String> params;

    public static WarningLoggerInterface getWarningLogger() {
        if (WarningLogger.warningLogger == null) {
            synchronized (WarningLogger.class) {
                if (WarningLogger.warningLogger == null) {
                    try {
                        WarningLogger.warningLogger = (WarningLoggerInterface) Class.forName("com.alipay.mobile.sportsdapter.impl.APWarningLoggerImpl").newInstance();
                    } catch (Throwable t) {
                        Log.e("PedoMeter", null, t);
                    }
                }
            }
        }
        return warningLogger;
    }

    public static void setWarningLogger(WarningLoggerInterface warningLogger) {
        WarningLogger.warningLogger = warningLogger;
    }

    public WarningLogger(Context context, String code, String type) {
        this.context = context;
        this.code = code;
        this.type = type;
        // The warning code also serves as the event id of the paired MdapLogger.
        this.mdapLogger = new MdapLogger(code);
    }

    /**
     * 添加上报的属性
     */
    public WarningLogger addParam(String key, Object value) {
        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }
        String stringValue = value == null ? "" : value.toString();
        this.params.put(key, stringValue);

        // The raw value is forwarded here; MdapLogger turns null into the empty string itself,
        // which matches the map entry stored above.
        this.mdapLogger.addParam(key, value);
        return this;
    }

    public void commit() {
        // Unlike MdapLogger.commit, this passes params as null when addParam was never called, and
        // a null backend makes this line throw NullPointerException.
        WarningLogger.getWarningLogger().commit(this.context, this.mdapLogger, this.code, this.type,
                this.params);
    }
}
