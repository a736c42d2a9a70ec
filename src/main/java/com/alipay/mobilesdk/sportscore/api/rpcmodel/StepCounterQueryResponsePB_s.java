/*
 * Plain data holder with no behaviour; the boxed fields and the devices list stay null until
 * assigned.
 */
package com.alipay.mobilesdk.sportscore.api.rpcmodel;

import java.util.List;

public class StepCounterQueryResponsePB_s {
    /**
     * 表示服务调用是否成功
     */
    public Boolean success;
    public Integer status;
    public String memo;
    public Integer dailyCount;
    public Long dailyCountUpdateTime;
    public List<StepCounterDeviceInfoPB_s> devices;
}
