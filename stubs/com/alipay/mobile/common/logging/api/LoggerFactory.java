// Stand-in for the host's logging SDK: trace logs go to android.util.Log, monitor logs and log
// uploads are written to the trace log.
package com.alipay.mobile.common.logging.api;

import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class LoggerFactory {

    public static class TraceLogger {
        public void debug(String tag, String msg) { Log.d(tag, msg); }
        public void info(String tag, String msg) { Log.i(tag, msg); }
        public void warn(String tag, String msg) { Log.w(tag, msg); }
        public void error(String tag, String msg) { Log.e(tag, msg); }
        public void error(String tag, Throwable t) { Log.e(tag, "", t); }
        public void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    }

    public static class MonitorLogger {
        public void apm(String type, String subType, Throwable t, Map<String, String> params) {
            Log.i("MonitorLogger", "apm " + type + "/" + subType + " " + params, t);
        }

        public void footprint(String bizType, String subType, String param1, String param2,
                              String param3, Map<String, String> extParams) {
            Log.i("MonitorLogger", "footprint " + bizType + "/" + subType);
        }
    }

    public static class LogContext {
        private final String clientId = UUID.randomUUID().toString();
        public String getClientId() { return clientId; }
        public void flush(boolean sync) { Log.i("LogContext", "flush"); }
        public void flush(String logCategory, boolean sync) { Log.i("LogContext", "flush " + logCategory); }
        public void uploadAfterSync(String logCategory) { Log.i("LogContext", "upload " + logCategory); }
    }

    public static class DeviceProperty {
        public String getRomVersion() { return Build.DISPLAY; }
    }

    public static class ProcessInfo {
        public int getUserId() { return Process.myUid(); }
    }

    private static final TraceLogger TRACE = new TraceLogger();
    private static final MonitorLogger MONITOR = new MonitorLogger();
    private static final LogContext CONTEXT = new LogContext();
    private static final DeviceProperty DEVICE = new DeviceProperty();
    private static final ProcessInfo PROCESS = new ProcessInfo();

    public static TraceLogger getTraceLogger() { return TRACE; }
    public static MonitorLogger getMonitorLogger() { return MONITOR; }
    public static LogContext getLogContext() { return CONTEXT; }
    public static DeviceProperty getDeviceProperty() { return DEVICE; }
    public static ProcessInfo getProcessInfo() { return PROCESS; }
}
