// Stand-in for the host app's log utility: writes to android.util.Log.
package com.taobao.diandian.util;

import android.content.Context;
import android.util.Log;

public class TaoLog {

    private static String join(String... msgs) {
        StringBuilder sb = new StringBuilder();
        for (String m : msgs) {
            sb.append(m);
        }
        return sb.toString();
    }

    public static void Logd(String tag, String... msgs) {
        Log.d(tag, join(msgs));
    }

    public static void Logi(String tag, String... msgs) {
        Log.i(tag, join(msgs));
    }

    public static void Logw(String tag, String... msgs) {
        Log.w(tag, join(msgs));
    }

    public static void Loge(String tag, String... msgs) {
        Log.e(tag, join(msgs));
    }

    public static void Loge(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void LogMotu(String msg) {
        Log.w("Motu", msg);
    }

    public static void LogMotuByOrangeConfig(Context context, String msg) {
        Log.w("Motu", msg);
    }
}
