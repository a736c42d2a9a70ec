/*
 * Stores simple typed values in a SharedPreferences file private to the current process, named
 * from PREFERENCE_PROCESS_PRIVATE plus the process alias reported by ApLogger.getLoggingUtils().
 * Every put opens the file through getProcessPrivateSharedPreferences, writes one key and commits
 * synchronously, returning whether the write succeeded. Getters read one key with the caller's
 * default. A null Context short-circuits every method before any file is touched.
 */
package com.alipay.mobilesdk.sportscore.api.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.alipay.mobilesdk.sportscore.api.constants.PedoMeterConstants;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

/**
 * Non-process safe database for configuration store in process-private shared preference
 */
public class APProcessPrivateSP {

    /**
     * Get process-private shared preference object.
     */
    private static SharedPreferences getProcessPrivateSharedPreferences(Context context) {
        // Processes with different aliases get different files, e.g. alias ext gives
        // PedoMeter_ProcessPrivate_ext, so values written in one process are invisible to another.
        String fileName = PedoMeterConstants.PREFERENCE_PROCESS_PRIVATE + ApLogger.getLoggingUtils().getProcessAlias();
        // Without multi-process mode, the cached values are not reloaded when another process
        // writes the file.
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
    
    /**
     * destroy the entire shared preference file
     */
    public static boolean destroySharedPreferences(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        Editor editor = sp.edit();
        // Clears every key in this process's file only; files of other aliases and the shared
        // NewPedoMeter file are untouched.
        editor.clear();
        return editor.commit();
    }

    public static boolean putString(Context context, String key, String value) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putString(key, value);
        // commit blocks the caller until the write finishes and returns false on failure, so keep
        // these calls off time-critical threads.
        return editor.commit();
    }

    public static boolean putLong(Context context, String key, long value) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean putInt(Context context, String key, int value) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        Editor editor = sp.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static String getString(Context context, String key, String defValue) {
        if (context == null) {
            // Returns null here even when defValue is non-null, so callers passing a default still
            // need a null check.
            return null;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        return sp.getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        if (context == null) {
            // A null Context yields 0 whatever defValue was; e.g. getLong(null, k, 5) returns 0.
            return 0;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        return sp.getLong(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        return sp.getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (context == null) {
            // False is returned for a null Context even when defValue is true.
            return false;
        }
        SharedPreferences sp = getProcessPrivateSharedPreferences(context);
        return sp.getBoolean(key, defValue);
    }
}
