/*
 * Reports whether a notification-badge implementation is known for the current home launcher. A
 * static table maps launcher package names to the fully qualified class names of badger
 * implementations. Each process-alive report gets the launcher package from ManufacturerUtils,
 * looks it up in the table and returns a bundle keyed by that package name, holding a status code
 * as a string.
 */
package com.alipay.android.phone.mobilesdk.monitor.manufacturer;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.tianyan.mobilesdk.TianyanMonitorDelegator;

import java.util.HashMap;
import java.util.Map;

public class LauncherBadgeMonitor implements TianyanMonitorDelegator.ProcessAliveReportDelegate{

    public static final String TAG = "LauncherBadgeMonitor";

    private Context            mContext;

    /**
     * Keyed by launcher package name, valued by badger class name; filled once in the static block
     * and only read afterwards.
     */
    private static final Map<String, String> BADGERMAP = new HashMap<String, String>();  
    
    public LauncherBadgeMonitor(Context context) {
        mContext = context;
    }

    static{   
        //Adw   
        BADGERMAP.put("org.adw.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.AdwHomeBadger");   
        BADGERMAP.put("org.adwfreak.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.AdwHomeBadger");   
         
        //Android Stock android2.x   
        BADGERMAP.put("com.android.launcher2", "com.alipay.mobile.mpass.badge.shortcut.impl.Android2HomeBadger");   
        BADGERMAP.put("com.google.android.googlequicksearchbox", "com.alipay.mobile.mpass.badge.shortcut.impl.Android2HomeBadger");   
         
        //Android Stock for android 4.x above   
        BADGERMAP.put("com.android.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.AndroidHomeBadger");   
         
        //Apex   
        BADGERMAP.put("com.anddoes.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.ApexHomeBadger");   
         
        //LG   
        BADGERMAP.put("com.lge.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.LGHomeBadger");   
        BADGERMAP.put("com.lge.launcher2", "com.alipay.mobile.mpass.badge.shortcut.impl.LGHomeBadger");   
         
        //SAMSUNG   
        BADGERMAP.put("com.sec.android.app.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.LGHomeBadger");   
        BADGERMAP.put("com.sec.android.app.twlauncher", "com.alipay.mobile.mpass.badge.shortcut.impl.LGHomeBadger");   
         
        //HTC   
        BADGERMAP.put("com.htc.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.NewHtcHomeBadger");   
         
        //Nova   
        BADGERMAP.put("com.teslacoilsw.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.NovaHomeBadger");   
         
        //Solid   
        BADGERMAP.put("com.majeur.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.SolidHomeBadger");   
         
        //Sony   
        BADGERMAP.put("com.sonyericsson.home", "com.alipay.mobile.mpass.badge.shortcut.impl.SonyHomeBadger");   
        BADGERMAP.put("com.anddoes.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.SonyHomeBadger");
        BADGERMAP.put("com.cyanogenmod.trebuchet", "com.alipay.mobile.mpass.badge.shortcut.impl.SonyHomeBadger");
         
        //Vivo   
        BADGERMAP.put("com.bbk.launcher2", "com.alipay.mobile.mpass.badge.shortcut.impl.VivoHomeBadger");   
         
        //Huawei  
        BADGERMAP.put("com.huawei.android.launcher", "com.alipay.mobile.mpass.badge.shortcut.impl.HuaweiHomeBadger");  
        BADGERMAP.put("com.huawei.hwstartupguide", "com.alipay.mobile.mpass.badge.shortcut.impl.HuaweiHomeBadger");  
      
    }   

    /**
     * Ignores action, deltaElapsed and firstTimeToday, and uses the context argument rather than
     * the stored mContext; the result depends only on the current launcher package.
     */
    @Override
    public Bundle onProcessAliveReport(String action, Context context,
            long deltaElapsed, boolean firstTimeToday) {
        LoggerFactory.getTraceLogger().info(TAG, "onProcessAliveReport");
        String launcher = ManufacturerUtils.getLauncherPackageName(context);

        Bundle bb = new Bundle();
        // An empty or unknown launcher name gives null here, since the table never stores a null
        // key.
        String badger = BADGERMAP.get(launcher);
        
        // 0 when a badger is known for the launcher, 1 otherwise
        int result = 1;
        if(!TextUtils.isEmpty(badger)){
            result = 0;
        }
        
        // An empty launcher name leaves the bundle empty. For example, com.htc.launcher has a
        // badger in the table, so the bundle maps com.htc.launcher to the string 0, while a
        // package missing from the table maps to 1.
        if(!TextUtils.isEmpty(launcher)){
            bb.putString(launcher, result+"");
        }
        
        return bb;
    }
}
