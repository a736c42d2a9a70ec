package com.alipay.mobilesdk.sportscore.biz.model;

/**
 * One "step_blacklist" entry: a device model, and optionally the one Android release it is listed
 * for (empty means every release).
 */
public class BlackList {
    public String model;
    public String sdkVersion;
}
