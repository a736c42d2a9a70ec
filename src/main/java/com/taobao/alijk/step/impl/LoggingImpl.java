/*
 * Answers the step SDK's process questions from three names that resolveNames fills on first use:
 * the current process, the main process (the package name) and the ext process. The current name
 * comes from matching the pid in the running-process list. On API 28 and up,
 * Application.getProcessName is used when that fails, and the package name is the last fallback.
 * The device checks read only Build fields and do not depend on these names.
 */
package com.taobao.alijk.step.impl;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.healthcommon.stepcounter.APExtStepService;
import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.interfaces.LoggingUtilsInterface;
import com.taobao.alijk.GlobalConfig;

/**
 * Tells the step SDK which process it runs in: the main process carries the package name, the
 * ext process the process the manifest gives APExtStepService. Device makers come from Build.
 */
public class LoggingImpl implements LoggingUtilsInterface {
    private String processName;
    private String mainProcessName;
    private String extProcessName;

    /**
     * Prefers the step SDK's context and falls back to the stored application; null when neither
     * is set yet.
     */
    private Context getContext() {
        Context context = SportsCoreFactory.getContext();
        return context != null ? context : GlobalConfig.getApplication();
    }

    /**
     * Names are looked up once; before a context is known every check answers false.
     */
    private synchronized void resolveNames() {
        // processName doubles as the "already resolved" flag, which is why it is assigned last.
        if (processName != null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            // Nothing is stored here, so the lookup is tried again on the next call, once a
            // context may exist.
            return;
        }
        String current = null;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getRunningAppProcesses() != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        current = info.processName;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error("PedoMeter", t);
        }
        // Used when the pid was not listed or the lookup threw.
        if (current == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            current = Application.getProcessName();
        }
        String packageName = context.getPackageName();
        // Default used when the manifest lookup fails or declares no process for APExtStepService.
        String ext = packageName + ":ext";
        try {
            String declared = context.getPackageManager()
                    .getServiceInfo(new ComponentName(context, APExtStepService.class), 0).processName;
            if (!TextUtils.isEmpty(declared)) {
                // Example: package "p" with declared ":ext" gives "p:ext"; a declared "q.worker"
                // is kept whole.
                ext = declared.startsWith(":") ? packageName + declared : declared;
            }
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error("PedoMeter", t);
        }
        mainProcessName = packageName;
        extProcessName = ext;
        // An unknown current process falls back to the package name and is then reported as main.
        processName = current != null ? current : packageName;
    }

    @Override
    public boolean isMainProcess() {
        resolveNames();
        // False while no context has been found, because processName is still null.
        return processName != null && processName.equals(mainProcessName);
    }

    @Override
    public boolean isExtProcess() {
        resolveNames();
        return processName != null && processName.equals(extProcessName);
    }

    /**
     * "main" for the main process, otherwise the part after ':' ("ext"), or the whole name.
     */
    @Override
    public String getProcessAlias() {
        resolveNames();
        if (processName == null || processName.equals(mainProcessName)) {
            return "main";
        }
        // Example: "p:ext" gives "ext"; a name without ':' is returned whole.
        int index = processName.indexOf(':');
        return index >= 0 ? processName.substring(index + 1) : processName;
    }

    @Override
    public void flushLog() {
        LoggerFactory.getLogContext().flush(false);
    }

    @Override
    public boolean isMeizuDevice() {
        // Meizu matches on either the manufacturer or the brand; Samsung and Xiaomi check only the
        // manufacturer. All three comparisons ignore case.
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER) || "Meizu".equalsIgnoreCase(Build.BRAND);
    }

    @Override
    public boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Override
    public boolean isXiaomiDevice() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
