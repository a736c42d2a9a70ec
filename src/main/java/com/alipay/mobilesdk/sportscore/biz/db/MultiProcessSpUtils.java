/*
 * Reads and writes the "NewPedoMeter_private" preferences from any process of the app. When
 * extProcess, read once at class load, is true, each call goes straight to SharedPreferences.
 * Otherwise each call is packed into a Bundle with "key", "value" and "default_value" entries and
 * sent through ContentResolver.call to StepSPProvider, whose method names ("put_string",
 * "get_boolean" and so on) and Bundle keys must match the ones used here. Provider failures are
 * logged and reported through MdapLogger, and the caller gets false or null instead of an
 * exception, except in destroyAll.
 */
package com.alipay.mobilesdk.sportscore.biz.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;

/**
 * 多进程sp访问
 */
public class MultiProcessSpUtils {
    /**
     * Built by the first getProviderUri call and reused afterwards, so the package name is looked
     * up only once per process.
     */
    private static Uri cachedUri = null;

    /**
     * 是否运行在外部进程，是则直接访问SP，否则通过contentProvider访问
     */
    private static Boolean extProcess = ApLogger.getLoggingUtils()
        .isExtProcess();

    private static Uri getProviderUri(Context context) {
        if (cachedUri == null) {
            // Fallback used when the context reports no package name or throws; the resulting URI
            // authority is "<package>.healthcommon.StepSPProvider".
            String packageName = "com.eg.android.AlipayGphone";
            try {
                packageName = context.getPackageName();
                if (packageName == null) {
                    packageName = "com.eg.android.AlipayGphone";
                }
            } catch (Throwable tr) {
                ApLogger.getTraceLogger().error("PedoMeter", tr);
            }
            cachedUri = Uri.parse("content://" + packageName + ".healthcommon.StepSPProvider");
        }
        return cachedUri;
    }

    /**
     * Mode 0 is MODE_PRIVATE, the same file and mode StepSPProvider opens, so both paths read and
     * write the same data.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        SharedPreferences sp = context.getSharedPreferences("NewPedoMeter_private",
            0);
        return sp.edit();
    }

    public static boolean putString(Context context, String key, String value) {
        boolean ret = false;
        // In-process path: commit writes synchronously, and its boolean result is what the caller
        // gets.
        if (extProcess) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString(key, value);
            ret = editor.commit();
        } else {
            // Provider path: success is assumed unless call throws, because the provider returns
            // nothing for puts, so a failed commit on that side is not reported back.
            ret = true;
            Bundle arg = new Bundle();
            arg.putString("key", key);
            arg.putString("value", value);
            try {
                context.getContentResolver().call(getProviderUri(context), "put_string", null, arg);
            } catch (Throwable tr) {
                ApLogger.getTraceLogger().error("PedoMeter", tr);
                new MdapLogger("MultiProcessSpUtilsError").commit();
                ret = false;
            }
        }
        return ret;
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        boolean ret = false;
        if (extProcess) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putBoolean(key, value);
            ret = editor.commit();
        } else {
            ret = true;
            Bundle arg = new Bundle();
            arg.putString("key", key);
            arg.putBoolean("value", value);
            try {
                context.getContentResolver().call(getProviderUri(context), "put_boolean", null, arg);
            } catch (Throwable tr) {
                ApLogger.getTraceLogger().error("PedoMeter", tr);
                new MdapLogger("MultiProcessSpUtilsError").commit();
                ret = false;
            }
        }
        return ret;
    }

    public static String getString(Context context,
        String key) {
        // Both paths give null when the key is absent; on the provider path a thrown call or a
        // null result Bundle also gives null.
        if (extProcess) {
            return context.getSharedPreferences("NewPedoMeter_private", Context.MODE_PRIVATE).getString(key,
                null);
        } else {
            Bundle result = null;
            Bundle arg = new Bundle();
            arg.putString("key", key);
            arg.putString("default_value", null);
            try {
                result = context.getContentResolver().call(getProviderUri(context), "get_string", null, arg);
            } catch (Throwable tr) {
                ApLogger.getTraceLogger().error("PedoMeter", tr);
                new MdapLogger("MultiProcessSpUtilsError").commit();
            }
            if (result != null) {
                return result.getString("value");
            }
            return null;
        }
    }

    /**
     * Same two paths as getString; a missing key, a failed call and a null result all give false,
     * so callers cannot tell an unset flag from a stored false.
     */
    public static boolean getBoolean(Context context, String key) {
        if (extProcess) {
            return context.getSharedPreferences("NewPedoMeter_private", Context.MODE_PRIVATE).getBoolean(key,
                false);
        } else {
            Bundle result = null;
            Bundle arg = new Bundle();
            arg.putString("key", key);
            arg.putBoolean("default_value", false);
            try {
                result = context.getContentResolver().call(getProviderUri(context), "get_boolean", null, arg);
            } catch (Throwable tr) {
                ApLogger.getTraceLogger().error("PedoMeter", tr);
                new MdapLogger("MultiProcessSpUtilsError").commit();
            }
            if (result != null) {
                return result.getBoolean("value");
            }
            return false;
        }
    }

    /**
     * Always goes through the provider, even when extProcess is true, and clears every key in the
     * file. Exceptions from call are not caught here, and true is returned whenever call returns.
     */
    public static boolean destroyAll(Context context) {
        context.getContentResolver().call(getProviderUri(context), "destroy_all", null, null);
        return true;
    }
}
