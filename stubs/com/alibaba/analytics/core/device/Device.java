// Stand-in for the analytics SDK's device info: the utdid is a random id kept per install.
package com.alibaba.analytics.core.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Device {

    private static final String SP_NAME = "analytics_device";
    private static final String KEY_UTDID = "utdid";

    private final String mUtdid;

    private Device(String utdid) {
        mUtdid = utdid;
    }

    public static synchronized Device getDevice(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String utdid = sp.getString(KEY_UTDID, null);
        if (utdid == null) {
            utdid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(KEY_UTDID, utdid).commit();
        }
        return new Device(utdid);
    }

    public String getUtdid() {
        return mUtdid;
    }
}
