/*
 * Remote calls that return their response directly: query sends device descriptions and gets a
 * query response, and upload sends step records and gets an upload response. Both also take an
 * untyped Map of extra parameters.
 */
package com.alipay.mobilesdk.sportscore.api.interfaces;

import com.alipay.mobilesdk.sportscore.api.rpcmodel.DeviceStepInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterDeviceInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterQueryResponsePB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterUploadResponsePB_s;

import java.util.List;
import java.util.Map;

public interface RpcInterface {
    public StepCounterQueryResponsePB_s query(List<StepCounterDeviceInfoPB_s> deviceInfo, Map extParams);
    public StepCounterUploadResponsePB_s upload(List<DeviceStepInfoPB_s> stepInfo, Map extParams);
}
