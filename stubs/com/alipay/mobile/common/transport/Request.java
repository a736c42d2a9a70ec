// Stand-in for the mPaaS transport's request base class.
package com.alipay.mobile.common.transport;

public abstract class Request {
}
