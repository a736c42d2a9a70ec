/*
 * Host-supplied hooks: device and user identity, a switch on background calls, start data, the top
 * activity and service lifecycle callbacks.
 */
package com.alipay.mobilesdk.sportscore.api.interfaces;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * <p>Provide environment adaptation layer between SDK-modules and non-sdk modules</p>
 */
public interface SportsAdapterInterface {
    String getDeviceId();
    String getUserId();
    boolean isRpCOnBackgroundForbidden();
    Map<String, String> getStartInfoMap();
    /**
     * The referent may already be collected, so get() can return null.
     */
    WeakReference<Activity> getTopActivity();
    void extService_onCreate(Context context);
    void extService_onDestroy(Context context);
    void stepService_onClean(Context context);
}
