/*
 * Plain data holder with no behaviour; every field is a public reference, so each stays null until
 * assigned.
 */
package com.alipay.mobilesdk.sportscore.api.rpcmodel;

public class DeviceStepInfoPB_s {
    public String deviceId;
    public String deviceFactory;
    public String deviceVersion;
    public String os;
    public Integer type;
    public Integer stype;
    public Integer count;
    public Long startTime;
    public Long endTime;
    public Double calurie;
    public Integer dailyCount;
}
