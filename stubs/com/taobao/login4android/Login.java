// Stand-in for the sign-in SDK: the session comes from assets/login.properties; tests set it with setSession.
package com.taobao.login4android;

import android.app.ActivityThread;
import android.app.Application;

import java.io.InputStream;
import java.util.Properties;

public class Login {

    public static final String SETTINGS_FILE = "login.properties";

    private static boolean sLoaded;
    private static String sUserId;

    public static synchronized boolean checkSessionValid() {
        load();
        return sUserId != null && sUserId.length() > 0;
    }

    /** The signed-in user's id, null when signed out. */
    public static synchronized String getUserId() {
        load();
        return sUserId;
    }

    /** Signs in as userId, or out with null. */
    public static synchronized void setSession(String userId) {
        sLoaded = true;
        sUserId = userId;
    }

    private static void load() {
        if (sLoaded) {
            return;
        }
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return;
        }
        sLoaded = true;
        Properties properties = new Properties();
        try {
            InputStream in = application.getAssets().open(SETTINGS_FILE);
            properties.load(in);
            in.close();
        } catch (Exception e) {
            // no settings file: signed out
        }
        if ("true".equals(properties.getProperty("session_valid"))) {
            sUserId = properties.getProperty("user_id");
        }
    }
}
