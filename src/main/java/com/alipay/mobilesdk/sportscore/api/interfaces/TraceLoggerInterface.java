/*
 * Tagged log sink with five levels; error and warn also take a Throwable with or without a
 * message, as JsonUtils uses.
 */
package com.alipay.mobilesdk.sportscore.api.interfaces;

public interface TraceLoggerInterface {
    void verbose(String tag, String msg);
    void info(String tag, String msg);
    void debug(String tag, String msg);

    void error(String tag, String msg);
    void error(String tag, String msg, Throwable tr);
    void error(String tag, Throwable tr);

    void warn(String tag, String msg);
    void warn(String tag, String msg, Throwable tr);
    void warn(String tag, Throwable tr);
}
