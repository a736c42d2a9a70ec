package com.alipay.mobilelbs.rpc.stepcounter;

/**
 * Step-counter RPC service: today's count and each device's last record time, and the upload of
 * counted ranges.
 */
public interface StepCounterClientService {

    StepCounterQueryResponse query(StepCounterQueryRequest request);

    StepCounterUploadResponse upload(StepCounterUploadRequest request);
}
