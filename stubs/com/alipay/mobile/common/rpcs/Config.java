// Stand-in for the RPC layer's configuration: gateway URL, transport, headers and app key.
package com.alipay.mobile.common.rpcs;

import com.alipay.mobile.common.transport.Transport;
import com.alipay.mobile.common.transport.http.HttpUrlHeader;
import com.alipay.mobile.common.transport.http.HttpUrlRequest;

public interface Config {
    String getUrl();

    void addExtHeaders(HttpUrlRequest request);

    void giveResponseHeader(String fieldName, HttpUrlHeader header);

    Transport getTransport();

    boolean isCompress();

    String getAppKey();
}
