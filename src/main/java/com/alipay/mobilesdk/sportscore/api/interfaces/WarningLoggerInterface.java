/*
 * Reports a typed warning with a Context, an MdapLogger, a message and string parameters;
 * TYPE_DEPRECATED_ERROR is one predefined warnType.
 */
package com.alipay.mobilesdk.sportscore.api.interfaces;

import android.content.Context;

import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;

import java.util.Map;

public interface WarningLoggerInterface {
    //----------------------commit warning msg-----------------------//
    String TYPE_DEPRECATED_ERROR	= "deprecated_error";

    void commit(Context context, MdapLogger mLogger, String warnType, String warnMsg, Map<String,String> params);
}
