/*
 * Logs step SDK warning events as one "type; code; key:value" line each. The context and
 * MdapLogger arguments are ignored.
 */
package com.taobao.alijk.step.impl;

import android.content.Context;

import com.alipay.mobilesdk.sportscore.api.interfaces.WarningLoggerInterface;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.taobao.diandian.util.TaoLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class WarningLoggerImpl implements WarningLoggerInterface {
    private static final String TAG = "AlijkStepWarningLogger";
    private static final String BIZ_TYPE = "mtbiz_pedometer";

    /**
     * One day is 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * A static map filled by the constructor, shared by every instance.
     */
    private static final Map<String, Integer> UPLOAD_MAX_COUNT = new HashMap<String, Integer>();

    /**
     * Each new instance puts the same key and value again, so the map keeps one entry with a limit
     * of 5.
     */
    public WarningLoggerImpl() {
        UPLOAD_MAX_COUNT.put("deprecated_error", 5);
    }

    @Override
    public void commit(Context context, MdapLogger logger, String id, String errCode, Map<String, String> param) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("type:" + id + "; ");
        stringBuilder.append("code:" + errCode + "; ");
        for (Map.Entry<String, String> entry : param.entrySet()) {
            stringBuilder.append(entry.getKey() + ":" + entry.getValue() + "; ");
        }
        TaoLog.Logw(TAG, stringBuilder.toString());
    }
}
