// Stand-in for the RPC layer's transport's HTTP header list.
package com.alipay.mobile.common.transport.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpUrlHeader {
    private final Map<String, String> heads = new LinkedHashMap<>();

    public void setHead(String name, String value) {
        heads.put(name, value);
    }

    public String getHead(String name) {
        return heads.get(name);
    }

    public Map<String, String> getHeads() {
        return heads;
    }
}
