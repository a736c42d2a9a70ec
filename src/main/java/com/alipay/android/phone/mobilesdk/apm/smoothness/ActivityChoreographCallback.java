package com.alipay.android.phone.mobilesdk.apm.smoothness;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Marks the frame callback while an activity is being created, so the long first frame of
 * onCreate is shortened when it is counted.
 */
public class ActivityChoreographCallback implements Application.ActivityLifecycleCallbacks {

    private final ChoreographerProcessor.AlipayFrameCallback mFrameCallback;

    public ActivityChoreographCallback(ChoreographerProcessor.AlipayFrameCallback frameCallback) {
        mFrameCallback = frameCallback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mFrameCallback.mActivityCreating = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
