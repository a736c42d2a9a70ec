/*
 * Keeps two process-wide logging backends, each either injected through its setter or created
 * lazily by loading a fixed implementation class by name and calling its no-argument constructor.
 * Both getters use double-checked locking on the class object, and the volatile fields let other
 * threads see a fully built instance. If the load fails, the error goes to the Android log and the
 * getter returns null. The field stays null, so the next call tries the load again.
 */
package com.alipay.mobilesdk.sportscore.api.log;

import android.util.Log;

import com.alipay.mobilesdk.sportscore.api.interfaces.LoggingUtilsInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.TraceLoggerInterface;

public class ApLogger {
    private static volatile TraceLoggerInterface traceLogger = null;
    private static volatile LoggingUtilsInterface loggingUtils = null;

    public static TraceLoggerInterface getTraceLogger() {
        if (ApLogger.traceLogger == null) {
            synchronized (ApLogger.class) {
                if (ApLogger.traceLogger == null) {
                    try {
                        ApLogger.traceLogger = (TraceLoggerInterface) Class.forName("com.alipay.mobile.sportsdapter.impl.APTraceLoggerImpl").newInstance();
                    } catch (Throwable t) {
                        Log.e("PedoMeter", null, t);
                    }
                }
            }
        }
        return traceLogger;
    }

    public static void setTraceLogger(TraceLoggerInterface traceLogger) {
        // Calling this before the first get skips the reflective load; passing null makes the next
        // get try loading again.
        ApLogger.traceLogger = traceLogger;
    }

    public static LoggingUtilsInterface getLoggingUtils() {
        if (ApLogger.loggingUtils == null) {
            synchronized (ApLogger.class) {
                if (ApLogger.loggingUtils == null) {
                    try {
                        ApLogger.loggingUtils = (LoggingUtilsInterface) Class.forName("com.alipay.mobile.sportsdapter.impl.APLoggingUtilsImpl").newInstance();
                    } catch (Throwable t) {
                        Log.e("PedoMeter", null, t);
                    }
                }
            }
        }
        return loggingUtils;
    }

    public static void setLoggingUtils(LoggingUtilsInterface loggingUtils) {
        ApLogger.loggingUtils = loggingUtils;
    }
}
