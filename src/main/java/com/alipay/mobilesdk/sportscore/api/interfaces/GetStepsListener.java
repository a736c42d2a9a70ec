/*
 * Callback handed a step count once it has been obtained.
 */
package com.alipay.mobilesdk.sportscore.api.interfaces;

public interface GetStepsListener {
    public void onStepsGet(int steps);
}
