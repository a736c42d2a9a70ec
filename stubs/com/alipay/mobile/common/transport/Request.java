// Stand-in for the RPC layer's transport's request base class.
package com.alipay.mobile.common.transport;

public abstract class Request {
}
