/*
 * ContentProvider that owns the "NewPedoMeter_private" preferences for the processes that reach
 * them through MultiProcessSpUtils. onCreate opens the file and runs migrateOldPrefs on each
 * provider start. call then dispatches on the method name, reading the key and value from the
 * extras Bundle and answering get requests with a Bundle that holds "value". query returns no
 * cursor, so all access goes through call.
 */
package com.alipay.mobilesdk.sportscore.biz.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;

import java.util.Map;

public class StepSPProvider extends BaseSPProvider{
    /**
     * Opened in onCreate; call reopens it if that attempt failed.
     */
    private SharedPreferences prefs;

    @Override
    public boolean onCreate() {
        try {
            prefs = getContext().getSharedPreferences("NewPedoMeter_private", Context.MODE_PRIVATE);
        } catch (Throwable tr) {
            ApLogger.getTraceLogger().error("PedoMeter", tr);
        }
        migrateOldPrefs(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Second chance to open the file if onCreate's attempt threw, because every branch of the
		// switch below uses prefs.
		if (prefs == null) {
			try {
				prefs = getContext().getSharedPreferences(
						"NewPedoMeter_private", Context.MODE_PRIVATE);
			} catch (Throwable tr) {
				ApLogger.getTraceLogger().error("PedoMeter", tr);
			}
		}

		Bundle rst = null;
		// Puts commit synchronously before returning, so a later get from any process sees the
		// value. Put requests and unknown method names return null.
		switch (method) {
			case "put_string":
				String key = extras.getString("key");
				String value = extras.getString("value");
				prefs.edit().putString(key, value).commit();
				break;
			case "get_string":
				key = extras.getString("key");
				String defaultValue = extras.getString("default_value");
				String strValue = prefs.getString(key, defaultValue);
				rst = new Bundle();
				rst.putString("value", strValue);
				break;
			case "put_boolean":
				key = extras.getString("key");
				boolean b_value = extras.getBoolean("value");
				prefs.edit().putBoolean(key, b_value).commit();
				break;
			case "get_boolean":
				key = extras.getString("key");
				// The default comes from the caller's Bundle; a missing "default_value" entry
				// reads as false.
				boolean b_defaultValue = extras.getBoolean("default_value");
				boolean boolValue = prefs.getBoolean(key, b_defaultValue);
				rst = new Bundle();
				rst.putBoolean("value", boolValue);
				break;
			// Integer entries use the same key, value and default_value layout as strings and
			// booleans.
			case "put_int":
				key = extras.getString("key");
				int intVaue = extras.getInt("value");
				prefs.edit().putInt(key, intVaue).commit();
				break;
			case "get_int":
				key = extras.getString("key");
				int intDefaultValue = extras.getInt("default_value");
				int intVaule = prefs.getInt(key, intDefaultValue);
				rst = new Bundle();
				rst.putInt("value", intVaule);
				break;
			// Removes every key in the file, including any that were migrated.
			case "destroy_all":
				prefs.edit().clear().commit();
				break;
			default:
				break;
		}
		return rst;
	}
	/**
	 * 从老版本中获取share preference，写入新的注册表中，保证老数据存在
	 * 
	 * @param context
	 */
	public static void migrateOldPrefs(Context context) {
		try {
			SharedPreferences newSp = context.getSharedPreferences(
					"NewPedoMeter_private", Context.MODE_PRIVATE);
			// Migration runs only while the new file is empty, so data already there is never
			// overwritten.
			Map<String, ?> newMap = newSp.getAll();
			// 如果新的SP的size==0或者直接为null,那么直接走初始化，其他情况不管
			if (newMap == null || newMap.size() == 0) {
				ApLogger.getTraceLogger().info("PedoMeter", "SP NewPedoMeter_private == null or size == 0 init");
				// 获取老的pref
				SharedPreferences oldSp = context.getSharedPreferences(
						"NewPedoMeter", Context.MODE_PRIVATE
								| Context.MODE_MULTI_PROCESS);
				Map<String, ?> oldMap = oldSp.getAll();
				if (oldMap != null && oldMap.size() > 0) {
					SharedPreferences.Editor newEditor = newSp.edit();
					// 取出老的 stepRecord
					String stepRecord = oldSp.getString("stepRecord", null);
					// Only three keys are copied. A missing string is written as null, which
					// SharedPreferences treats as a removal, and a missing boolean is written as
					// false.
					newEditor.putString("stepRecord", stepRecord);
					// 取出老的 firstStep
					String firstStep = oldSp.getString("firstStep", null);
					newEditor.putString("firstStep", firstStep);
					// 取出老的 step_not_keep_reg
					boolean stepNotKeepReg = oldSp.getBoolean("step_not_keep_reg", false);
					newEditor.putBoolean("step_not_keep_reg", stepNotKeepReg);
					// step_not_keep_reg is always written, so after this commit the new file is
					// non-empty and later provider starts take the "no need migrate" branch.
					newEditor.commit();
					ApLogger.getTraceLogger().info("PedoMeter", "SP migrate completed stepRecord : " + stepRecord
							+ " firstStep : " + firstStep + " step_not_keep_reg : " + stepNotKeepReg);
					new MdapLogger("migrate_sp").commit();
				} else {
					ApLogger.getTraceLogger().info("PedoMeter", "SP oldMap == null");
				}
			} else {
				ApLogger.getTraceLogger().info("PedoMeter", "SP no need migrate");
			}
		} catch (Throwable e) {
			// Any failure is only logged, so onCreate carries on and the provider still starts.
			ApLogger.getTraceLogger().error("PedoMeter", "SP migrate error", e);
		}
	}
}
