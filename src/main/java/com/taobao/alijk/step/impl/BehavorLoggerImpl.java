/*
 * Logs step-SDK behavior events as one formatted line each, and builds a cached device descriptor
 * from the phone brand and ROM version. The two counters are static and not touched by the shown
 * methods.
 */
package com.taobao.alijk.step.impl;

import android.os.Build;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobilesdk.sportscore.api.interfaces.BehavorLoggerInterface;
import com.taobao.diandian.util.TaoLog;

import java.util.Map;

public class BehavorLoggerImpl implements BehavorLoggerInterface {
    private static final String TAG = "AlijkStepBehavorLog";
    public static final String BIZ_TYPE = "pedometer";

    private static int sCountToUpload = 0;
    private static int sCountToConfig = 0;

    private static String sDeviceInfo;

    /**
     * Built on first call and reused after, for example "brand#romVersion" with the brand
     * lowercased.
     */
    public static String getDeviceInfo() {
        if (sDeviceInfo == null) {
            String vendor = Build.BRAND.toLowerCase();
            String romVer = LoggerFactory.getDeviceProperty().getRomVersion();
            sDeviceInfo = vendor + "#" + romVer;
        }
        return sDeviceInfo;
    }

    /**
     * Writes "type:id; " followed by "key:value; " for each entry; params must not be null, and an
     * empty map logs only the type part.
     */
    @Override
    public void commit(String behaviorId, Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("type:" + behaviorId + "; ");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            stringBuilder.append(entry.getKey() + ":" + entry.getValue() + "; ");
        }
        TaoLog.Loge(TAG, stringBuilder.toString());
    }
}
