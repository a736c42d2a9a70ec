/*
 * Lazily builds one shared SportsAdapterInterface by loading an implementation class by name
 * through reflection, guarded by double-checked locking; setAdapter replaces the instance
 * directly.
 */
package com.alipay.mobilesdk.sportscore.api;

import android.util.Log;

import com.alipay.mobilesdk.sportscore.api.interfaces.SportsAdapterInterface;

/**
 * 对外提供的adapter单例
 */
public class SportsAdapter {
    /**
     * volatile lets the unlocked first check in getAdapter see a fully built instance published by
     * another thread.
     */
    private static volatile SportsAdapterInterface adapter = null;

    public static SportsAdapterInterface getAdapter() {
        if (adapter == null) {
            synchronized (SportsAdapter.class) {
                if (adapter == null) {
                    try {
                        Class<?> cls = Class.forName("com.alipay.mobile.sportsdapter.impl.APSportsAdapterImpl");
                        adapter = (SportsAdapterInterface) cls.newInstance();
                    } catch (Throwable throwable) {
                        // On failure the error is only logged and adapter stays null, so this call
                        // returns null and the next one retries the load.
                        Log.e("PedoMeter", null, throwable);
                    }
                }
            }
        }
        return adapter;
    }

    public static void setAdapter(SportsAdapterInterface adapter) {
        SportsAdapter.adapter = adapter;
    }
}
