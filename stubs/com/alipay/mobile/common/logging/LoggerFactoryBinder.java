// Stand-in for the logging SDK's binder: the stand-in LoggerFactory needs no context.
package com.alipay.mobile.common.logging;

import android.content.Context;

public class LoggerFactoryBinder {
    public static void bind(Context context) {
    }
}
