/*
 * Carries the parameters of one step counter query as public, unchecked fields with no logic;
 * implementing Serializable lets standard Java serialization write and read it.
 */
package com.alipay.mobilelbs.rpc.stepcounter;

import com.alipay.mpaas.stepcounter.core.model.StepCounterDeviceInfo;

import java.io.Serializable;
import java.util.List;

public class StepCounterQueryRequest implements Serializable {

    public boolean countQuery;

    public String  qDeviceId;
    public int     qType;

    public boolean queryByDevice;

    public String  userId;

    public String  timezone;

    public boolean statusQuery;
    
    //计步器列表
    public List<StepCounterDeviceInfo> deviceInfos;
}
