/*
 * Plain data holder; its three public reference fields default to null.
 */
package com.alipay.mobilesdk.sportscore.api.rpcmodel;

public class StepCounterDeviceInfoPB_s {
    public String deviceId;
    public Integer type;
    public Long lastRecordTime;
}
