/*
 * Routes each level of the step SDK's trace logging to TaoLog's error-level call, so verbose,
 * debug, info, warn and error output all appear at one severity.
 */
package com.taobao.alijk.step.impl;

import com.alipay.mobilesdk.sportscore.api.interfaces.TraceLoggerInterface;
import com.taobao.diandian.util.TaoLog;

public class TraceLogerImpl implements TraceLoggerInterface {
    @Override
    public void verbose(String TAG, String msg) {
        TaoLog.Loge(TAG, msg);
    }

    @Override
    public void debug(String TAG, String msg) {
        TaoLog.Loge(TAG, msg);
    }

    @Override
    public void info(String TAG, String msg) {
        TaoLog.Loge(TAG, msg);
    }

    @Override
    public void warn(String TAG, String msg) {
        TaoLog.Loge(TAG, msg);
    }

    /**
     * The throwable is passed with a null message.
     */
    @Override
    public void warn(String TAG, Throwable throwable) {
        TaoLog.Loge(TAG, null, throwable);
    }

    @Override
    public void warn(String TAG, String msg, Throwable throwable) {
        TaoLog.Loge(TAG, msg, throwable);
    }

    @Override
    public void error(String TAG, String msg) {
        TaoLog.Loge(TAG, msg);
    }

    /**
     * Only the throwable's toString is logged, so the stack trace is dropped; a null throwable
     * throws here.
     */
    @Override
    public void error(String TAG, Throwable throwable) {
        TaoLog.Loge(TAG, throwable.toString());
    }

    @Override
    public void error(String TAG, String msg, Throwable throwable) {
        TaoLog.Loge(TAG, msg, throwable);
    }
}
