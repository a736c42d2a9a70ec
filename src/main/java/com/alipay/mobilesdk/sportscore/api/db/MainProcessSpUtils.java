/*
 * Reads and writes single typed values in the one preferences file named by PREFERENCE_NAME_NEW,
 * which every process opens under the same fixed name, unlike APProcessPrivateSP's per-process
 * files. Each method reopens the file with MODE_MULTI_PROCESS, which Android deprecates, hence the
 * warning suppression. It then either reads one key with the caller's default or writes one key
 * and commits synchronously. A null Context returns false, null or 0 before any file access.
 */
package com.alipay.mobilesdk.sportscore.api.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.alipay.mobilesdk.sportscore.api.constants.PedoMeterConstants;

/**
 * Configuration store in the shared preference file "NewPedoMeter", opened in multi-process mode
 */
@SuppressWarnings("deprecation")
public class MainProcessSpUtils {
    public static boolean destroySharedPreferences(Context context) {
        if (context == null) {
            return false;
        }
        // MODE_MULTI_PROCESS rereads the file when another process has changed it. Writes from two
        // processes can still overwrite each other.
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        // Clearing here removes keys for all processes sharing the file, not just for the caller's
        // process.
        editor.clear();
        return editor.commit();
    }

    public static boolean putString(Context context, String key, String value) {
        if (context == null) {
            return false;
        }
        // Opening afresh on each call, rather than caching the object, gives multi-process mode
        // its chance to notice changes made by another process.
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putString(key, value);
        // commit is synchronous and returns false if the write fails.
        return editor.commit();
    }

    public static boolean putLong(Context context, String key, long value) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean putInt(Context context, String key, int value) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        if (context == null) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        Editor editor = sp.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static String getString(Context context, String key, String defValue) {
        if (context == null) {
            // A null Context gives null, not defValue.
            return null;
        }
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        return sp.getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        if (context == null) {
            // 0 is returned for a null Context regardless of defValue, e.g. getLong(null, k, -1)
            // gives 0, so -1 cannot serve as a not-found marker then.
            return 0;
        }
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        return sp.getLong(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        if (context == null) {
            return 0;
        }
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        return sp.getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if (context == null) {
            // Likewise false for a null Context, even with defValue true.
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(PedoMeterConstants.PREFERENCE_NAME_NEW, Context.MODE_MULTI_PROCESS);
        return sp.getBoolean(key, defValue);
    }
}
