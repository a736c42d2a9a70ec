/*
 * Bundles one step data upload as public Serializable fields: the sending device's id and type,
 * user, timezone, a counting flag and the step entries.
 */
package com.alipay.mobilelbs.rpc.stepcounter;

import com.alipay.mpaas.stepcounter.core.model.DeviceStepInfo;

import java.io.Serializable;
import java.util.List;

public class StepCounterUploadRequest implements Serializable {
    public String  cDeviceId; // 移动设备唯一标志
    public int     cType; // 移动设备类型

    public boolean countByDevice;

    public String  userId;

    public String  timezone;

    // 当期运动量数据
    public List<DeviceStepInfo> steps;

}
