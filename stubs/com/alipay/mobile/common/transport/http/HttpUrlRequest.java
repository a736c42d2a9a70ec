// Stand-in for the RPC layer's transport's HTTP request: POST of a body to a URL with headers.
package com.alipay.mobile.common.transport.http;

import com.alipay.mobile.common.transport.Request;

public class HttpUrlRequest extends Request {
    private final String url;
    private final byte[] reqData;
    private final HttpUrlHeader headers = new HttpUrlHeader();

    public HttpUrlRequest(String url, byte[] reqData) {
        this.url = url;
        this.reqData = reqData;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getReqData() {
        return reqData;
    }

    public HttpUrlHeader getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.setHead(name, value);
    }
}
