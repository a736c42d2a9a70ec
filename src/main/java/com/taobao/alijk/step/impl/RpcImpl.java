/*
 * Bridges the step-counting SDK's RPC interface to the mPaaS RPC client. query and upload each get
 * a StepCounterClientService proxy from a lazily built RpcFactory, copy the SDK's PB_s models into
 * request objects, add timezone, device and user data, and send the call. The response is then
 * copied back into the SDK's PB_s types. The factory's Config reads the gateway URL and app key
 * from MpaasPropertiesUtil and sends requests through one HttpManager.
 */
package com.taobao.alijk.step.impl;

import android.content.Context;
import android.util.Log;

import com.alibaba.analytics.core.device.Device;
import com.alipay.mobile.common.rpcs.Config;
import com.alipay.mobile.common.rpcs.RpcFactory;
import com.alipay.mobile.common.transport.Request;
import com.alipay.mobile.common.transport.Response;
import com.alipay.mobile.common.transport.Transport;
import com.alipay.mobile.common.transport.http.HttpManager;
import com.alipay.mobile.common.transport.http.HttpUrlHeader;
import com.alipay.mobile.common.transport.http.HttpUrlRequest;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterClientService;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterQueryRequest;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterQueryResponse;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterUploadRequest;
import com.alipay.mobilelbs.rpc.stepcounter.StepCounterUploadResponse;
import com.alipay.mobilesdk.sportscore.api.interfaces.RpcInterface;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.DeviceStepInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterDeviceInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterQueryResponsePB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterUploadResponsePB_s;
import com.alipay.mpaas.stepcounter.core.model.DeviceStepInfo;
import com.alipay.mpaas.stepcounter.core.model.StepCounterDeviceInfo;
import com.taobao.alijk.step.MpaasPropertiesUtil;
import com.taobao.login4android.Login;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Future;

public class RpcImpl implements RpcInterface {

    private Context mContext;

    /**
     * Created on the first getmRpcFactory call and reused by every later query and upload.
     */
    private RpcFactory mRpcFactory;

    public RpcImpl(Context context) {
        mContext = context;
    }

    /**
     * Builds the factory only when the field is null, then returns the same instance on each call.
     */
    public RpcFactory getmRpcFactory() {
        if (null == mRpcFactory) {
            mRpcFactory = new RpcFactory(new Config() {
                // One HttpManager per Config instance, shared by every Transport that getTransport
                // returns.
                private HttpManager mHttpManager = new HttpManager(mContext);

                @Override
                public String getUrl() {
                    // The URL is read again on each call, so a changed property takes effect
                    // without rebuilding the factory.
                    String url = MpaasPropertiesUtil.getMpaasapi(mContext);
                    Log.v("PedoMeter", "getMpaasapi : " + url);
                    return url;
                }

                @Override
                public void addExtHeaders(HttpUrlRequest request) {
                }

                @Override
                public void giveResponseHeader(String fieldName, HttpUrlHeader header) {
                }

                @Override
                public Transport getTransport() {
                    // Each call returns a new Transport, but all of them send through the same
                    // HttpManager.
                    return new Transport() {
                        @Override
                        public Future<Response> execute(Request request) {
                            return mHttpManager.execute(request);
                        }
                    };
                }

                @Override
                public boolean isCompress() {//GZIP数据压缩
                    return false;
                }

                @Override
                public String getAppKey() {
                    return MpaasPropertiesUtil.getAppKey(mContext);
                }

            });
            // The factory gets the context after it is constructed, and before any proxy is
            // requested.
            mRpcFactory.setContext(mContext);
        }
        return mRpcFactory;
    }

    @Override
    public StepCounterQueryResponsePB_s query(List<StepCounterDeviceInfoPB_s> deviceInfo, Map param) {
        // The proxy sends each StepCounterClientService method call as an RPC through the
        // factory's Config.
        StepCounterClientService countPbStepService = getmRpcFactory().getRpcProxy(StepCounterClientService.class);
        StepCounterQueryRequest request = new StepCounterQueryRequest();

        // The default timezone ID, for example "Asia/Shanghai", lets the server bucket daily
        // counts by the phone's local day.
        request.timezone = TimeZone.getDefault().getID();
        // The query asks for counts, is keyed by this device's utdid, and uses type 0.
        request.countQuery = true;
        request.deviceInfos = buildQueryParams(deviceInfo);
        request.userId = Login.getUserId();
        request.qDeviceId = Device.getDevice(mContext).getUtdid();
        request.qType = 0;
        request.queryByDevice = true;
        StepCounterQueryResponse stepCounterQueryResponsePB = countPbStepService.query(request);
        // The raw response is turned back into the SDK model before it is returned; the param map
        // is not used.
        StepCounterQueryResponsePB_s response_s = buildQueryResult(stepCounterQueryResponsePB);
        return response_s;
    }

    @Override
    public StepCounterUploadResponsePB_s upload(List<DeviceStepInfoPB_s> steps, Map loginInfo) {
        StepCounterClientService countStepService = getmRpcFactory().getRpcProxy(StepCounterClientService.class);
        StepCounterUploadRequest request = new StepCounterUploadRequest();
        // Same timezone, device and user data as query, with upload-side field names and
        // count-by-device set.
        request.timezone = TimeZone.getDefault().getID();
        // The loginInfo map is not read; the user id comes from Login instead.
        request.steps = buildUploadParams(steps);
        request.cDeviceId = Device.getDevice(mContext).getUtdid();
        request.cType = 0;
        request.countByDevice = true;
        request.userId = Login.getUserId();
        StepCounterUploadResponse stepCounterUploadResponsePB = countStepService.upload(request);
        StepCounterUploadResponsePB_s response_s = buildUploadResult(stepCounterUploadResponsePB);
        return response_s;
    }

    /**
     * Copies only deviceId and type per entry; lastRecordTime is not sent, and a null list throws.
     */
    private List<StepCounterDeviceInfo> buildQueryParams(List<StepCounterDeviceInfoPB_s> deviceInfo) {
        ArrayList<StepCounterDeviceInfo> arrayList = new ArrayList<>();
        StepCounterDeviceInfo deviceInfoPB;
        for (StepCounterDeviceInfoPB_s pbInfo : deviceInfo) {
            deviceInfoPB = new StepCounterDeviceInfo();
            deviceInfoPB.deviceId = pbInfo.deviceId;
            deviceInfoPB.type = pbInfo.type;
            arrayList.add(deviceInfoPB);
        }
        return arrayList;
    }

    /**
     * query response pb -> pojo
     */
    private StepCounterQueryResponsePB_s buildQueryResult(StepCounterQueryResponse stepCounterQueryResponsePB) {
        StepCounterQueryResponsePB_s stepCounterQueryResponsePB_s = new StepCounterQueryResponsePB_s();
        stepCounterQueryResponsePB_s.dailyCount = stepCounterQueryResponsePB.dailyCount;
        stepCounterQueryResponsePB_s.dailyCountUpdateTime = stepCounterQueryResponsePB.dailyCountUpdateTime;
        stepCounterQueryResponsePB_s.memo = stepCounterQueryResponsePB.memo;
        stepCounterQueryResponsePB_s.status = stepCounterQueryResponsePB.status;
        stepCounterQueryResponsePB_s.success = stepCounterQueryResponsePB.success;

        ArrayList<StepCounterDeviceInfoPB_s> arrayList = new ArrayList<>();
        StepCounterDeviceInfoPB_s deviceInfoPB_s;
        if (null != stepCounterQueryResponsePB.devices) {
            for (StepCounterDeviceInfo pojo : stepCounterQueryResponsePB.devices) {
                deviceInfoPB_s = new StepCounterDeviceInfoPB_s();
                deviceInfoPB_s.deviceId = pojo.deviceId;
                deviceInfoPB_s.lastRecordTime = pojo.lastRecordTime;
                deviceInfoPB_s.type = pojo.type;
                arrayList.add(deviceInfoPB_s);
            }
        }
        stepCounterQueryResponsePB_s.devices = arrayList;
        return stepCounterQueryResponsePB_s;
    }

    /**
     * upload parameter pojo -> pb
     */
    private List<DeviceStepInfo> buildUploadParams(List<DeviceStepInfoPB_s> stepsPB_s) {
        ArrayList<DeviceStepInfo> arrayList = new ArrayList<>();
        DeviceStepInfo stepInfo;
        for (DeviceStepInfoPB_s pbStep : stepsPB_s) {
            stepInfo = new DeviceStepInfo();
            stepInfo.startTime = pbStep.startTime;
            stepInfo.endTime = pbStep.endTime;
            stepInfo.type = pbStep.type;
            stepInfo.deviceId = pbStep.deviceId;
            stepInfo.deviceFactory = pbStep.deviceFactory;
            stepInfo.deviceVersion = pbStep.deviceVersion;
            stepInfo.os = pbStep.os;
            stepInfo.count = pbStep.count;
            // The three nullable fields default to 0, for example a null calurie is sent as 0
            // rather than failing on unboxing.
            stepInfo.calurie = null == pbStep.calurie ? 0 : pbStep.calurie;
            stepInfo.stype = null == pbStep.stype ? 0 : pbStep.stype;
            stepInfo.dailyCount = null == pbStep.dailyCount ? 0 : pbStep.dailyCount;

            arrayList.add(stepInfo);
        }
        return arrayList;
    }

    /**
     * upload response pb -> pojo
     */
    private StepCounterUploadResponsePB_s buildUploadResult(StepCounterUploadResponse stepCounterUploadResponsePB) {
        StepCounterUploadResponsePB_s responsePB_s = new StepCounterUploadResponsePB_s();
        responsePB_s.memo = stepCounterUploadResponsePB.memo;
        responsePB_s.serverTime = stepCounterUploadResponsePB.serverTime;
        responsePB_s.success = stepCounterUploadResponsePB.success;
        responsePB_s.totalStep = stepCounterUploadResponsePB.totalStep;
        return responsePB_s;
    }
}
