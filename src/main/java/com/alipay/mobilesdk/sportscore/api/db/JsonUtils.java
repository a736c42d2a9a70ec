/*
 * Wraps fastjson conversions so that any exception is logged under the tag PedoMeter and turned
 * into a null result instead of being thrown.
 */
package com.alipay.mobilesdk.sportscore.api.db;

import com.alibaba.fastjson.JSON;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

import java.util.List;

public class JsonUtils {
    public static String toJsonString(Object obj) {
        String s = null;
        try {
            s = JSON.toJSON(obj).toString();
        } catch (Exception ex) {
            ApLogger.getTraceLogger().error("PedoMeter", ex);
        }
        return s;
    }

    public static <T> T toJavaObject(String json, Class<T> cls) {
        T result = null;
        try {
            result = JSON.parseObject(json, cls);
        } catch (Exception ex) {
            ApLogger.getTraceLogger().error("PedoMeter", ex);
        }
        return result;
    }

    public static <T> List<T> toListObject(String json, Class<T> cls) {
        List<T> result = null;
        // Any parse error yields null, not an empty list, so callers iterating the result need a
        // null check.
        try {
            result = JSON.parseArray(json, cls);
        } catch (Exception ex) {
            ApLogger.getTraceLogger().error("PedoMeter", ex);
        }
        return result;
    }
}
