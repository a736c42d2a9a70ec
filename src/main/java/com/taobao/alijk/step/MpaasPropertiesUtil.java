/*
 * Loads the properties file on the first getter call and keeps it in a static field, and both
 * getters read from it. The loader is synchronized, so only one thread reads the asset. Read
 * errors are logged and do not stop the Properties object from being cached.
 */
package com.taobao.alijk.step;

import android.content.Context;

import com.taobao.diandian.util.TaoLog;

import java.io.InputStream;
import java.util.Properties;

/**
 * Address and app key of the step-counter RPC server, read from the settings file that ships in
 * the app's assets.
 */
public class MpaasPropertiesUtil {

    private static final String TAG = "MpaasPropertiesUtil";

    private static final String FILE_NAME = "stepcounter_server.properties";

    private static Properties sProperties;

    private static synchronized Properties getProperties(Context context) {
        if (sProperties == null) {
            Properties properties = new Properties();
            InputStream in = null;
            try {
                in = context.getAssets().open(FILE_NAME);
                // If load fails partway, the entries already read stay in the object that gets
                // cached.
                properties.load(in);
            } catch (Throwable t) {
                TaoLog.Loge(TAG, "read " + FILE_NAME + " error: " + t);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Cached even after a failed read, so later calls never retry and return null for
            // missing keys.
            sProperties = properties;
        }
        return sProperties;
    }

    public static String getMpaasapi(Context context) {
        return getProperties(context).getProperty("mpaasapi");
    }

    public static String getAppKey(Context context) {
        return getProperties(context).getProperty("appkey");
    }
}
