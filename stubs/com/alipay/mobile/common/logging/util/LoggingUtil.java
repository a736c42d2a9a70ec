// Stand-in for the logging SDK's helper: a throwable's stack trace as text.
package com.alipay.mobile.common.logging.util;

import android.util.Log;

public class LoggingUtil {
    public static String throwableToString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
