/*
 * Singleton that picks one pedometer for the process and keeps the context passed on the first
 * getInstance call. getThirdpartyPedometer probes XiaomiPedometer, then SamsungPedometer, then
 * MeizuPedometer. It caches the first supported one, or null when none is supported.
 */
package com.alipay.mobilesdk.sportscore.api.sdk;

import android.content.Context;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

public class PedometerFactory {
    private static volatile PedometerFactory instance;
    private Context context;
    /**
     * Volatile, so a thread that sees true also sees the assigned pedometer.
     */
    private volatile boolean initialized;
    private IPedometer thirdpartyPedometer;

    public static PedometerFactory getInstance(Context context) {
        if (PedometerFactory.instance == null) {
            synchronized (PedometerFactory.class) {
                if (PedometerFactory.instance == null) {
                    PedometerFactory.instance = new PedometerFactory(context);
                }
            }
        }
        return PedometerFactory.instance;
    }

    private PedometerFactory(Context context) {
        this.context = context;
    }

    public IPedometer getThirdpartyPedometer() {
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    ApLogger.getTraceLogger().info("PedometerFactory", "initThirdpartyPedometer");
                    this.thirdpartyPedometer = XiaomiPedometer.isDeviceSupported() ?
                            new XiaomiPedometer(this.context) :
                            (SamsungPedometer.isDeviceSupported() ? new SamsungPedometer(this.context) :
                                    (MeizuPedometer.isDeviceSupported(this.context) ? new MeizuPedometer(this.context) : null));
                    // Set even when no pedometer was found, so a null result is cached and later
                    // calls return null without probing again.
                    this.initialized = true;
                }
            }
        }
        return this.thirdpartyPedometer;
    }
}
