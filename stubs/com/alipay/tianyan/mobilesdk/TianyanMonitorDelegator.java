// Stand-in for the monitor host's delegate registry: keeps the delegates by kind and name, for the host to fire.
package com.alipay.tianyan.mobilesdk;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class TianyanMonitorDelegator {

    public interface CyclicalReportDelegate {
        Bundle onCyclicalReport(String bizType, Context context, long cost);
    }

    public interface ClientAutoEventDelegate {
        Object onMonitorForeground(String bizKey, Context context, long uptime);

        Object onMonitorBackground(String bizKey, Context context, String nextAct, long uptime);

        Object onFrameworkForeground(String bizKey, Context context, long uptime);

        Object onFrameworkBackground(String bizKey, Context context, long uptime);
    }

    public interface ProcessAliveReportDelegate {
        Bundle onProcessAliveReport(String bizType, Context context, long cost, boolean viewIdVisible);
    }

    public static final Map<String, CyclicalReportDelegate> CYCLICAL_REPORT_DELEGATES = new LinkedHashMap<String, CyclicalReportDelegate>();
    public static final Map<String, ClientAutoEventDelegate> CLIENT_AUTO_EVENT_DELEGATES = new LinkedHashMap<String, ClientAutoEventDelegate>();
    public static final Map<String, ProcessAliveReportDelegate> PROCESS_ALIVE_REPORT_DELEGATES = new LinkedHashMap<String, ProcessAliveReportDelegate>();
    /** The flag each process-alive delegate was registered with; the host passes it back as viewIdVisible. */
    public static final Map<String, Boolean> PROCESS_ALIVE_REPORT_FLAGS = new LinkedHashMap<String, Boolean>();

    public static synchronized void putCyclicalReportDelegate(String name, CyclicalReportDelegate delegate) {
        CYCLICAL_REPORT_DELEGATES.put(name, delegate);
    }

    public static synchronized void putClientAutoEventDelegate(String name, ClientAutoEventDelegate delegate) {
        CLIENT_AUTO_EVENT_DELEGATES.put(name, delegate);
    }

    public static synchronized void putProcessAliveReportDelegate(boolean flag, String name, ProcessAliveReportDelegate delegate) {
        PROCESS_ALIVE_REPORT_DELEGATES.put(name, delegate);
        PROCESS_ALIVE_REPORT_FLAGS.put(name, flag);
    }
}
