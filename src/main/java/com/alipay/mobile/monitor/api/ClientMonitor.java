/*
 * Sets up monitoring for the current process when createInstance is called. The constructor
 * initialises APMUtil, creates the APM agent and runs its all-process start logic. It then finds
 * the process name by matching this process's pid in the running-process list. If that name is
 * unknown or equals the package name, it also runs the agent's main and push start logic and
 * registers three manufacturer monitors as process-alive report delegates. getInstance returns the
 * instance from the latest createInstance call, or null before the first one.
 */
package com.alipay.mobile.monitor.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.alipay.android.phone.mobilesdk.apm.APMAgentImpl;
import com.alipay.android.phone.mobilesdk.apm.util.APMUtil;
import com.alipay.android.phone.mobilesdk.monitor.manufacturer.LauncherBadgeMonitor;
import com.alipay.android.phone.mobilesdk.monitor.manufacturer.LauncherIconMonitor;
import com.alipay.android.phone.mobilesdk.monitor.manufacturer.NotificationMonitor;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.tianyan.mobilesdk.TianyanMonitorDelegator;

import java.util.List;

/**
 * Starts the monitoring of a process: the APM agent's start logic for that process and, in the
 * main process, the manufacturer monitors' reports.
 */
public class ClientMonitor {

    private static final String TAG = "ClientMonitor";

    private static ClientMonitor sInstance;

    private final APMAgentInMonitor mAPMAgent;

    private ClientMonitor(Context context) {
        APMUtil.init(context);
        APMAgentImpl agent = new APMAgentImpl(context);
        mAPMAgent = agent;
        // Runs before the process check, so every process gets the all-process logic, whatever its
        // name.
        agent.startLogicForAllProcess();
        String processName = getProcessName(context);
        LoggerFactory.getTraceLogger().info(TAG, "createInstance in " + processName);
        // The app has no push process: the push process's reports go with the main process.
        if (processName == null || processName.equals(context.getPackageName())) {
            // A null name counts as the main process: the process is treated as main when there is
            // no ActivityManager or the pid is not listed.
            agent.startLogicForMainProcess();
            agent.startLogicForPushProcess();
            // The delegates are keyed by these names, and the tests fetch them by the same names.
            TianyanMonitorDelegator.putProcessAliveReportDelegate(true, "LauncherBadgeMonitor", new LauncherBadgeMonitor(context));
            TianyanMonitorDelegator.putProcessAliveReportDelegate(true, "LauncherIconMonitor", new LauncherIconMonitor(context));
            TianyanMonitorDelegator.putProcessAliveReportDelegate(true, "NotificationMonitor", new NotificationMonitor(context));
        }
    }

    /**
     * Each call builds a new instance and runs the whole start sequence again; synchronized
     * together with getInstance so a reader sees the finished assignment.
     */
    public static synchronized ClientMonitor createInstance(Context context) {
        sInstance = new ClientMonitor(context);
        return sInstance;
    }

    public static synchronized ClientMonitor getInstance() {
        return sInstance;
    }

    public APMAgentInMonitor getAPMAgent() {
        return mAPMAgent;
    }

    /**
     * Returns null when there is no ActivityManager, when the process list is null, or when no
     * entry has this pid.
     */
    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
