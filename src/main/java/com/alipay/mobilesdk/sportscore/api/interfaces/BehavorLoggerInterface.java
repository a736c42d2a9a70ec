/*
 * Sink taking a business type plus string key-value parameters; BIZ_TYPE offers one ready value.
 */
package com.alipay.mobilesdk.sportscore.api.interfaces;

import java.util.Map;

public interface BehavorLoggerInterface {
	public final static String BIZ_TYPE = "pedometer";

    public void commit(String bizType, Map<String,String> params);
}
