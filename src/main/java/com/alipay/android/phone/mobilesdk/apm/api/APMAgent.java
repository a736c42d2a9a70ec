package com.alipay.android.phone.mobilesdk.apm.api;

import android.os.Bundle;

import com.alipay.mobile.monitor.api.APMAgentInMonitor;

/**
 * The APM agent: what the monitor sees through APMAgentInMonitor, plus the smoothness events.
 */
public interface APMAgent extends APMAgentInMonitor {

    public void handleSmoothnessEvent(Bundle events);
}
