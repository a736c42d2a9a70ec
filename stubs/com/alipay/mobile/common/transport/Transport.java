// Stand-in for the RPC layer's transport interface: runs a request and hands back its response.
package com.alipay.mobile.common.transport;

import java.util.concurrent.Future;

public interface Transport {
    Future<Response> execute(Request request);
}
