/*
 * Plays the monitor host against the delegates that the started app registered in
 * TianyanMonitorDelegator's static maps, and prints what each one returns. It first lists
 * SportService as running. It then drives each auto-event delegate through a
 * foreground-then-background cycle, keeping TianyanLoggingStatus's background flag in step with
 * it. Last, it calls every cyclical-report and process-alive delegate and dumps their Bundles
 * through print. An empty map just skips its loop.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.alipay.tianyan.mobilesdk.TianyanLoggingStatus;
import com.alipay.tianyan.mobilesdk.TianyanMonitorDelegator;
import com.taobao.alijk.service.SportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * Does the monitor host's part once: the app has started (Robolectric created SportApplication,
 * which started ClientMonitor); this fires every delegate it registered and prints the answers.
 * Run with: mvn test -Dtest=MonitorHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorHostExample {

    @Test
    public void fireAllDelegates() {
        Application app = RuntimeEnvironment.getApplication();
        // the app's start bound SportService; the phone lists it as running
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SportService.class);
        // setServices replaces the shadow's whole list, so SportService is the only service a
        // delegate sees as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        for (Map.Entry<String, TianyanMonitorDelegator.ClientAutoEventDelegate> entry
                : TianyanMonitorDelegator.CLIENT_AUTO_EVENT_DELEGATES.entrySet()) {
            // The flag is set before the callbacks, so a delegate that reads TianyanLoggingStatus
            // sees the state that matches the event it is handling.
            TianyanLoggingStatus.setMonitorBackground(false);
            entry.getValue().onFrameworkForeground("FrameworkForeground", app, 0);
            entry.getValue().onMonitorForeground("MonitorForeground", app, 0);
            System.out.println("foreground -> " + entry.getKey());
            // Runs the tasks the foreground callbacks posted to the main looper, so they finish
            // before the background callbacks fire.
            shadowOf(Looper.getMainLooper()).idle();
            TianyanLoggingStatus.setMonitorBackground(true);
            // Passes null as the third argument.
            entry.getValue().onMonitorBackground("MonitorBackground", app, null, 0);
            entry.getValue().onFrameworkBackground("FrameworkBackground", app, 0);
            System.out.println("background -> " + entry.getKey());
        }
        for (Map.Entry<String, TianyanMonitorDelegator.CyclicalReportDelegate> entry
                : TianyanMonitorDelegator.CYCLICAL_REPORT_DELEGATES.entrySet()) {
            print("cyclical report " + entry.getKey(), entry.getValue().onCyclicalReport(entry.getKey(), app, 0));
        }
        for (Map.Entry<String, TianyanMonitorDelegator.ProcessAliveReportDelegate> entry
                : TianyanMonitorDelegator.PROCESS_ALIVE_REPORT_DELEGATES.entrySet()) {
            // the report's type: the name's last part, capitalised ("APMAgent.storageUsageOverview" -> "StorageUsageOverview")
            String name = entry.getKey().substring(entry.getKey().lastIndexOf('.') + 1);
            // Throws StringIndexOutOfBoundsException when the name is empty, that is, when the key
            // ends with '.'.
            String bizType = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            // Unboxing to boolean throws NullPointerException if the flags map has no entry for
            // this key.
            boolean flag = TianyanMonitorDelegator.PROCESS_ALIVE_REPORT_FLAGS.get(entry.getKey());
            print("process-alive report " + entry.getKey(), entry.getValue().onProcessAliveReport(bizType, app, 0, flag));
        }
    }

    private static void print(String what, Bundle bundle) {
        StringBuilder sb = new StringBuilder(what).append(" ->");
        // A delegate that returns no Bundle prints as "<what> -> null".
        if (bundle == null) {
            sb.append(" null");
        } else {
            for (String key : bundle.keySet()) {
                // String.valueOf turns a null value into "null". Newlines are removed so that each
                // key stays on one printed line.
                String value = String.valueOf(bundle.get(key)).replace("\n", "");
                // Values longer than 120 characters are cut. A 200-character value prints its
                // first 120 characters followed by "...".
                sb.append("\n    ").append(key).append(" = ").append(value.length() > 120 ? value.substring(0, 120) + "..." : value);
            }
        }
        System.out.println(sb);
    }
}
