/*
 * Runs the APM agent and the manufacturer monitors under Robolectric through the delegates that
 * app start left in TianyanMonitorDelegator, calling each one by its registered name. Time is
 * driven by advancing the system clock and idling the APMTimer looper or the main looper by hand.
 * resetProcessState runs before the class and after each test. It clears the APM's static start
 * guards, singletons and delegate maps by reflection, so the next test's app start behaves like a
 * new process. markSportServiceRunning makes the phone list SportService as running before each
 * test. Small helpers invoke delegates, count ANR log lines, and feed frames to a paused
 * choreographer.
 */
package com.alipay.android.phone.mobilesdk.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.alipay.android.phone.mobilesdk.apm.api.APMAgent;
import com.alipay.android.phone.mobilesdk.apm.service.APMInnerService;
import com.alipay.android.phone.mobilesdk.apm.smoothness.SmoothnessEventHandler;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.logmonitor.util.MonitorSPCache;
import com.alipay.mobile.monitor.api.ClientMonitor;
import com.alipay.tianyan.mobilesdk.TianyanLoggingStatus;
import com.alipay.tianyan.mobilesdk.TianyanMonitorDelegator;
import com.taobao.alijk.service.SportService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApmTest {

    /**
     * The application Robolectric created for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void markSportServiceRunning() {
        // the app's start bound SportService; the phone lists it as running
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SportService.class);
        // setServices replaces the whole running-service list with this single entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @After
    public void tearDown() throws Exception {
        resetProcessState();
    }

    /** The APM keeps its state in statics, once per process; every test's app start is a new process. */
    @BeforeClass
    public static void resetProcessState() throws Exception {
        // Fields are set by name, so renaming any of them in APMAgentImpl makes this fail with
        // NoSuchFieldException.
        for (String guard : new String[]{"isStartLogicInAllProc", "isStartLogicInMainProc", "isStartLogicInPushProc"}) {
            set(APMAgentImpl.class, guard, false);
        }
        for (String cls : new String[]{"apm.util.APMTimer", "apm.smoothness.ChoreographerProcessor", "apm.smoothness.SmoothnessEventHandler",
                "apm.memory.MemoryMonitor", "monitor.handlers.MonitorBackgroundHandler", "monitor.handlers.FrameworkBackgroundHandler"}) {
            set(Class.forName("com.alipay.android.phone.mobilesdk." + cls), "sInstance", null);
        }
        set(Class.forName("com.alipay.android.phone.mobilesdk.apm.smoothness.ChoreographerProcessor"), "sLastFrameTimeNanos", -1L);
        // Emptied so the next app start registers into empty maps, which the key-order assertions
        // depend on.
        TianyanMonitorDelegator.CYCLICAL_REPORT_DELEGATES.clear();
        TianyanMonitorDelegator.CLIENT_AUTO_EVENT_DELEGATES.clear();
        TianyanMonitorDelegator.PROCESS_ALIVE_REPORT_DELEGATES.clear();
        // Empty so LauncherIconMonitor's first report in a test counts as a changed icon.
        MonitorSPCache.getInstance().putStringCommit("appIconMd5", "");
        TianyanLoggingStatus.setMonitorBackground(false);
    }

    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works only because every field set here is static.
        field.set(null, value);
    }

    private APMAgent agent() {
        return (APMAgent) ClientMonitor.getInstance().getAPMAgent();
    }

    private Bundle cyclical(String name) {
        // Throws NullPointerException if no delegate was registered under the name.
        return TianyanMonitorDelegator.CYCLICAL_REPORT_DELEGATES.get(name).onCyclicalReport(name, app, 0);
    }

    private Bundle processAlive(String name, String bizType) {
        // Passes bizType and true to the delegate; the other tests compare against what the
        // delegate returns for an empty bizType or a named one.
        return TianyanMonitorDelegator.PROCESS_ALIVE_REPORT_DELEGATES.get(name).onProcessAliveReport(bizType, app, 0, true);
    }

    /** Advances the phone's clock and runs what the APM timer has due. */
    private static void advanceTimer(long millis) {
        // Moving the clock alone runs nothing; only the APMTimer looper is idled, so main-looper
        // work stays queued.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("APMTimer".equals(looper.getThread().getName())) {
                // Runs every task on the APMTimer looper whose time has come at the new clock
                // value.
                shadowOf(looper).idle();
            }
        }
    }

    private static int anrReports() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonitorLogger")) {
            // Counts each MonitorLogger line beginning with the ANR prefix, so two reports give 2.
            count += item.msg.startsWith("apm performance/anr") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void appStartRegistersAllDelegates() {
        // Compared as lists, so both the names and the order of registration are checked.
        assertEquals(Arrays.asList("APMAgent.obtainMemoryUsage", "APMAgent.obtainFluencyUsage", "APMAgent.obtainStorageUsage"),
                Arrays.asList(TianyanMonitorDelegator.CYCLICAL_REPORT_DELEGATES.keySet().toArray()));
        assertEquals(Collections.singleton("APMAgent.ClientAutoEvent"), TianyanMonitorDelegator.CLIENT_AUTO_EVENT_DELEGATES.keySet());
        assertEquals(Arrays.asList("APMAgent.storageUsageOverview", "LauncherBadgeMonitor", "LauncherIconMonitor", "NotificationMonitor"),
                Arrays.asList(TianyanMonitorDelegator.PROCESS_ALIVE_REPORT_DELEGATES.keySet().toArray()));
        boolean screenOff = false;
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Passes if any registered receiver's filter includes the screen-off action.
            screenOff |= wrapper.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
        }
        assertTrue(screenOff);
    }

    @Test
    public void foregroundWatchesAnrAndMemoryUntilBackground() {
        TianyanMonitorDelegator.ClientAutoEventDelegate events = TianyanMonitorDelegator.CLIENT_AUTO_EVENT_DELEGATES.get("APMAgent.ClientAutoEvent");
        events.onMonitorForeground("", app, 0);
        // A zero advance runs the tasks that foreground start made due right away.
        advanceTimer(0);
        // the main thread does not run the watchdog's tick: after 5 s it is reported once
        advanceTimer(5000);
        advanceTimer(5000);
        assertEquals(1, anrReports());
        // Two memory samples exist by the time ten seconds have passed in the foreground.
        assertEquals("2", cyclical("APMAgent.obtainMemoryUsage").getString("sampleCount"));

        events.onMonitorBackground("", app, null, 0);
        // Idling the main looper lets work posted by the background event run before the clock
        // moves on.
        shadowOf(Looper.getMainLooper()).idle();
        advanceTimer(60000);
        // A minute in the background adds no ANR report, so the watch stopped.
        assertEquals(1, anrReports());
        assertEquals("1", cyclical("APMAgent.obtainMemoryUsage").getString("sampleCount"));
    }

    @Test
    public void memoryLeakNoteGoesIntoOneMemoryReport() {
        Map<String, String> leak = Collections.singletonMap("leakedActivity", "StepActivity");
        ClientMonitor.getInstance().getAPMAgent().noteMemoryLeak(leak);
        Bundle report = cyclical("APMAgent.obtainMemoryUsage");
        assertEquals("1", report.getString("leakCount"));
        assertEquals("{leakedActivity=StepActivity}", report.getString("lastLeak"));
        assertTrue(Long.parseLong(report.getString("javaHeapMaxKB")) > 0);
        // A second report right after the first shows the leak count back at 0.
        assertEquals("0", cyclical("APMAgent.obtainMemoryUsage").getString("leakCount"));
    }

    /** One frame each time the paused choreographer's main looper runs, after the given pause. */
    private static void frames(int count, long gapMillis) {
        for (int i = 0; i < count; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(gapMillis));
            // With the choreographer paused, each idle of the main looper delivers one frame at
            // the clock just set.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void smoothnessWatchScoresLagsInFluencyReport() {
        // Pausing makes frames arrive only when frames() idles the main looper, so each frame's
        // timing is set by hand.
        ShadowChoreographer.setPaused(true);
        agent().startSmoothnessWatch("StepActivity");
        Bundle event = new Bundle();
        event.putString("type", "stepPage");
        event.putString("action", "start");
        agent().handleSmoothnessEvent(event);
        // 606 frames in all: 5 at 100 ms, one after a 300 ms stall, then 600 at 100 ms, giving a
        // score of "93" for the "stepPage" type.
        frames(5, 100);
        // the main thread stalls 300 ms once, then frames run for a minute
        frames(1, 300);
        frames(600, 100);
        agent().stopSmoothnessWatch();
        assertEquals("93", SmoothnessEventHandler.getInstance(app).getSmoothnessScoreByType("stepPage"));

        Bundle report = cyclical("APMAgent.obtainFluencyUsage");
        assertEquals("93", report.getString("fluencyUsage"));
        // The fluency report carries the same score twice, once per key.
        assertEquals("93", report.getString("appFluency"));
        // both scores start over after a report
        report = cyclical("APMAgent.obtainFluencyUsage");
        assertNull(report.getString("fluencyUsage"));
    }

    @Test
    public void storageReportsMeasureTheAppFolders() throws Exception {
        File dir = new File(app.getFilesDir(), "apmtest");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "data.bin"));
        out.write(new byte[1000]);
        out.close();

        String tree = agent().obtainStorageStructure();
        // Each level indents by two spaces; a folder shows as "name/ size" and a file as "name
        // size", so the 1000-byte file gives "apmtest/ 1000" and "data.bin 1000".
        assertTrue(tree, tree.contains("\n  files/ ") && tree.contains("\n    apmtest/ 1000\n      data.bin 1000\n"));
        // At least 1000, because other files under the app's files folder count too.
        assertTrue(Long.parseLong(cyclical("APMAgent.obtainStorageUsage").getString("filesSize")) >= 1000);

        // Any biz type other than StorageUsageOverview gets no bundle.
        assertNull(processAlive("APMAgent.storageUsageOverview", "OtherReport"));
        // the overview comes one day a week, the day the client id picks
        long today = System.currentTimeMillis() / TimeUnit.DAYS.toMillis(1) % 7;
        long slot = Math.abs(LoggerFactory.getLogContext().getClientId().hashCode()) % 7;
        Bundle overview = processAlive("APMAgent.storageUsageOverview", "StorageUsageOverview");
        assertEquals(today == slot, overview != null);
        if (overview != null) {
            assertTrue(overview.getString("StorageUsageOverview").contains("data/files:1000;"));
        }
    }

    @Test
    public void extraUsagesComeFromTheInnerService() throws Exception {
        // Binding to APMInnerService is answered with the binder of a real service instance set up
        // in this process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, APMInnerService.class),
                Robolectric.setupService(APMInnerService.class).onBind(null));
        final List<?>[] result = new List<?>[1];
        // The call runs on its own thread while the loop below keeps idling the main looper, so
        // main-looper work the call waits for gets done.
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = agent().obtainExtraUsages(1000);
            }
        });
        caller.start();
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        Bundle usage = (Bundle) result[0].get(0);
        assertEquals(String.valueOf(Process.myPid()), usage.getString("pid"));
        // deltaElapsed in the result is the 1000 that was passed in.
        assertEquals("1000", usage.getString("deltaElapsed"));
        agent().disconnect();
    }

    @Test
    public void launcherBadgeIsKnownForListedLaunchersOnly() {
        // No home app can be resolved yet, so the report bundle is empty.
        assertTrue(processAlive("LauncherBadgeMonitor", "").isEmpty());
        setHomeApp("com.huawei.android.launcher");
        // A Huawei launcher gives "0" under its package name; the unknown package below gives "1".
        assertEquals("0", processAlive("LauncherBadgeMonitor", "").getString("com.huawei.android.launcher"));
        setHomeApp("com.example.home");
        assertEquals("1", processAlive("LauncherBadgeMonitor", "").getString("com.example.home"));
    }

    private void setHomeApp(String packageName) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Home";
        // Makes the HOME intent resolve to this one package only.
        shadowOf(app.getPackageManager()).setResolveInfosForIntent(home, Collections.singletonList(info));
    }

    @Test
    public void launcherIconIsSentOnlyWhenItChanged() {
        setHomeApp("com.example.home");
        Bundle first = processAlive("LauncherIconMonitor", "");
        // The stored hash was emptied in reset, so the first report counts as a change and carries
        // a 32-character hash, the icon bytes and the launcher info.
        assertEquals("false", first.getString("iconIsEqual"));
        assertEquals(32, first.getString("appIconMd5").length());
        assertNotNull(first.getString("appIconByte"));
        assertTrue(first.getString("launcherInfo").startsWith("com.example.home|"));
        Bundle second = processAlive("LauncherIconMonitor", "");
        assertEquals(first.getString("appIconMd5"), second.getString("appIconMd5"));
        // With the same hash now stored, the second report drops the icon bytes and the launcher
        // info.
        assertNull(second.getString("appIconByte"));
        assertNull(second.getString("launcherInfo"));
    }

    @Test
    public void notificationReportListsListenerApps() {
        PackageInfo listener = new PackageInfo();
        listener.packageName = "com.example.listen";
        listener.applicationInfo = new ApplicationInfo();
        listener.applicationInfo.packageName = "com.example.listen";
        listener.applicationInfo.nonLocalizedLabel = "Listen";
        shadowOf(app.getPackageManager()).installPackage(listener);
        // Two listener components separated by ':'; only com.example.listen is installed.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.example.listen/.Listener:com.example.gone/.Listener");
        Bundle report = processAlive("NotificationMonitor", "");
        // Each installed listener is listed as "label|component#"; the package that is not
        // installed does not appear.
        assertEquals("Listen|com.example.listen/.Listener#", report.getString("notificationApps"));
        assertEquals("0", report.getString("notificationState"));
    }
}
