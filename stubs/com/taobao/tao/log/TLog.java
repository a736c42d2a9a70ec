// Stand-in for the host's TLog remote log: writes to android.util.Log.
package com.taobao.tao.log;

import android.util.Log;

public class TLog {
    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }
}
