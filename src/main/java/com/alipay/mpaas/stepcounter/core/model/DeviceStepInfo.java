/*
 * Serializable holder for one device's step record: device identity and OS strings, a daily total,
 * a start and end time with a count, two type codes and a double named calurie.
 */
package com.alipay.mpaas.stepcounter.core.model;

import java.io.Serializable;

public class DeviceStepInfo implements Serializable {

    public String deviceId;

    /**
     *  当日累计步数
     */
    public int dailyCount;

    public String deviceFactory;

    public String deviceVersion;

    public String os;

    public long endTime;

    public long startTime;

    public int count;

    public int type;

    public int stype;

    public double calurie;
}
