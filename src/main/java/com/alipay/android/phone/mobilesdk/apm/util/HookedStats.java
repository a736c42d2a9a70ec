package com.alipay.android.phone.mobilesdk.apm.util;

/**
 * One record kept by a HookedMonitor for an id.
 */
public class HookedStats {
}
