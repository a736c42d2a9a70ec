/*
 * Reports two notification-related facts for this app on each process-alive report. The first is
 * the mode returned by the app-ops service's checkOp for a fixed operation code. The second is the
 * list of apps registered as enabled notification listeners in secure settings. Both helpers are
 * synchronized on the instance, both fall back below KitKat, and their results go into the bundle
 * as strings.
 */
package com.alipay.android.phone.mobilesdk.monitor.manufacturer;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.tianyan.mobilesdk.TianyanMonitorDelegator;

import java.lang.reflect.Method;

public class NotificationMonitor implements TianyanMonitorDelegator.ProcessAliveReportDelegate{

    public static final String TAG = "NotificationMonitor";

    private static final int NOTIFICATION_STATE_FLAG = 11;
    private static final String NOTIFICATION_STATE = "notificationState";
    private static final String NOTIFICATION_LISTENER_APPS = "notificationApps";
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    
    private Context mContext;
    
    public NotificationMonitor(Context context) {
        mContext = context;
    }
    
    /**
     * Returns null below KitKat. Otherwise the setting is a colon-separated list of flattened
     * component names, and each one that parses and whose package resolves adds
     * label|flattenedName#. For example, a.b/.S:c.d/.T with both packages installed gives
     * LabelA|a.b/.S#LabelC|c.d/.T#. Entries that fail to resolve are logged and skipped, and an
     * empty setting gives an empty string.
     */
    private synchronized String getNotificationListenerApp(Context context){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            return null;
        }
        StringBuilder appinfo = new StringBuilder();
        String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    try{
                        PackageManager pm = context.getPackageManager();
                        String appname = pm.getApplicationLabel(pm.getApplicationInfo(cn.getPackageName(),PackageManager.GET_META_DATA)).toString();
                        appinfo.append(appname).append("|").append(names[i]).append("#");
                    }catch (Throwable t){
                        LoggerFactory.getTraceLogger().error(TAG, t);
                    }
                }
            }
        }
        return appinfo.toString();
    }
    
    /**
     * Calls checkOp(int, int, String) on the app-ops service by reflection, passing op,
     * Binder.getCallingUid() and this app's package name, and returns the integer mode. Below
     * KitKat, or when the lookup or the call throws, it returns -1.
     */
    private synchronized int checkOp(Context context,int op) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> clazz = manager.getClass();
            try {
                Class[] paramTypes = new Class[] { int.class, int.class, String.class };
                Method method = clazz.getDeclaredMethod("checkOp", paramTypes);
                int mode = (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                
                return mode;
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error(TAG, t);
            }
        }
        return -1;
    }

    @Override
    public Bundle onProcessAliveReport(String action, Context context,
            long deltaElapsed, boolean firstTimeToday) {
        LoggerFactory.getTraceLogger().info(TAG, "onProcessAliveReport");
        
        int result = checkOp(context, NOTIFICATION_STATE_FLAG);
        String apps = getNotificationListenerApp(context);
        
        Bundle bb = new Bundle();
        // Concatenation turns the mode, including -1, into a string, so this key never holds null;
        // the listener value is null below KitKat.
        bb.putString(NOTIFICATION_STATE, result +"");
        bb.putString(NOTIFICATION_LISTENER_APPS, apps);
        
        return bb;
    }
}
