/*
 * Holds a step counter query reply as public Serializable fields: outcome flag, memo, error code,
 * status, the all-device daily total with its update time, and a device list.
 */
package com.alipay.mobilelbs.rpc.stepcounter;

import com.alipay.mpaas.stepcounter.core.model.StepCounterDeviceInfo;

import java.io.Serializable;
import java.util.List;

public class StepCounterQueryResponse implements Serializable {
    /**
     * 是否操作成功
     */
    public boolean     success;

    public String      memo;

    public int         errCode;

    public int         status;

    /**
     * 查询全部设备运动总量
     */
    public int         dailyCount;

    /**
     * 查询全部设备最后更新时间
     */
    public long        dailyCountUpdateTime;

    public List<StepCounterDeviceInfo> devices;
}
