/*
 * Drives the step SDK end to end under Robolectric. A fresh StepApp resets the SDK's static
 * singletons before the app starts. setUp reports SportService as running. Each test then triggers
 * the counter and pumps work through runStartedServices and drainExtThread before checking state.
 * Readings go in through the shadow SensorManager, and stepRecord turns the stored "stepRecord"
 * JSON back into a list of step counts, so assertions compare its toString. A local
 * StepCounterServer answers uploads and the daily base; it is restarted once per class and again
 * around the Meizu test.
 */
package com.alipay.mobile.healthcommon.stepcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import com.alipay.mobilelbs.rpc.stepcounter.server.StepCounterServer;
import com.alipay.mobilesdk.sportscore.api.SportsContext;
import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.db.JsonUtils;
import com.alipay.mobilesdk.sportscore.api.interfaces.ConfigModelInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;
import com.alipay.mobilesdk.sportscore.api.sdk.IPedometer;
import com.alipay.mobilesdk.sportscore.api.sdk.MeizuJarMock;
import com.alipay.mobilesdk.sportscore.api.sdk.MeizuPedometer;
import com.alipay.mobilesdk.sportscore.api.sdk.PedometerFactory;
import com.alipay.mobilesdk.sportscore.api.sdk.SamsungPedometer;
import com.alipay.mobilesdk.sportscore.biz.SportsCoreFactoryImpl;
import com.alipay.mobilesdk.sportscore.biz.db.MultiProcessSpUtils;
import com.alipay.mobilesdk.sportscore.biz.provider.BaseSPProvider;
import com.alipay.mobilesdk.sportscore.biz.utilities.CommonUtilsInternal;
import com.taobao.alijk.SportApplication;
import com.taobao.alijk.service.SportService;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The step SDK from the app's start on a phone with a step-counter sensor and the step-counter
 * server running. Started services are driven as the system would: each intent Robolectric records
 * is taken with getNextStartedService and handed to one APExtStepService (onStartCommand, whose work
 * runs on the SDK's ext-step thread, drained here) or to APMainStepService's onHandleIntent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StepSdkTest.StepApp.class)
public class StepSdkTest {

    /** The app on a phone with a step counter; SDK singletons start fresh as in a new process. */
    public static class StepApp extends SportApplication {
        /**
         * Runs ahead of SportApplication's own startup inside super.attachBaseContext, so every
         * reset and the sensor are in place when the SDK initialises; static fields can outlive
         * one test's application in the same sandbox, which is why each is cleared here.
         */
        @Override
        protected void attachBaseContext(Context base) {
            // Each listed class keeps a static field named "instance"; nulling it lets the SDK
            // build that object anew for this test instead of reusing one bound to an earlier
            // application.
            for (Class<?> c : new Class<?>[]{APStepProcessor.class, APAlarmProcessor.class, APExtStepManager.class,
                    APMainStepManager.class, PedometerFactory.class, MeizuJarMock.class}) {
                setStatic(c, "instance", null);
            }
            // Written back to -1 so the Meizu and Samsung support checks do not reuse a value
            // cached by an earlier test.
            setStatic(MeizuPedometer.class, "cachedSupport", -1);
            setStatic(SamsungPedometer.class, "deviceSupportState", -1);
            // Cleared alongside the instances so neither manager keeps a handler from an earlier
            // test.
            setStatic(APExtStepManager.class, "handler", null);
            setStatic(APMainStepManager.class, "handler", null);
            // Reset so the factory's setup is not skipped as already done when the new application
            // starts.
            setStatic(SportsCoreFactoryImpl.class, "initialized", false);
            // Adds the TYPE_STEP_COUNTER sensor before startup so the SDK finds it on its first
            // check; sensorReading later targets the same sensor through getDefaultSensor.
            shadowOf((SensorManager) base.getSystemService(Context.SENSOR_SERVICE))
                    .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
            // Far enough from boot that readings taken now are after it.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            // Called last, so SportApplication starts with every reset and the sensor already
            // applied.
            super.attachBaseContext(base);
        }
    }

    private Application app;
    private SportsContext sports;
    /**
     * One APExtStepService is created on the first ext intent and reused for every later one, as
     * the system keeps a single running instance.
     */
    private APExtStepService extService;
    /**
     * Pre-incremented before each onStartCommand, so start ids run 1, 2, 3 and each is distinct.
     */
    private int startId;

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh server: nothing uploaded yet today.
        StepCounterServer.stop();
        StepCounterServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the shared server once all tests in the class are done.
        StepCounterServer.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The SDK's SportsContext that every test calls into.
        sports = SportsCoreFactory.getSportsContext();
        // SportCenter started SportService at the app's start; the phone reports it running.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SportService.class);
        // The running-service list holds only SportService, so any check of whether it runs sees
        // it alive.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /**
     * Writes a static field, private ones included, through reflection; any failure, such as a
     * misspelled field name, becomes an IllegalStateException and fails the test at once.
     */
    private static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver works because the field is static.
            field.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the work posted to the ext-step thread before this call: a latch task is queued
     * behind it, so once the latch opens the earlier work has run too.
     */
    private static void drainExtThread() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        APExtStepManager.post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        // Fails the test if the thread has not reached the task within 10 seconds, instead of
        // hanging.
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** Hands every started SDK service intent to its service until none is left. */
    private void runStartedServices() throws InterruptedException {
        // Loops until Robolectric's queue of started-service intents is empty; intents started
        // while one is handled join the queue and are taken by the same loop, so chains of starts
        // run to the end.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(APExtStepService.class.getName())) {
                if (extService == null) {
                    extService = Robolectric.buildService(APExtStepService.class).create().get();
                }
                // The work runs on the ext-step thread, so that thread is drained before the next
                // intent is taken.
                extService.onStartCommand(intent, 0, ++startId);
                drainExtThread();
            } else if (name.equals(APMainStepService.class.getName())) {
                Robolectric.buildService(APMainStepService.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    private void sensorReading(int steps) throws InterruptedException {
        Thread.sleep(5); // readings are stamped with the wall clock: keep them apart
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The value is the sensor's running total, as a step counter reports it; the timestamp is
        // the current nanoTime.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
                .setValues(new float[]{steps}).setTimestamp(System.nanoTime()).build());
        // Drained so any processing of the reading on the ext-step thread is finished before the
        // caller checks records.
        drainExtThread();
    }

    /**
     * Reads "stepRecord" through MultiProcessSpUtils, parses it as a JSON list of APStepInfo and
     * keeps only the step counts in stored order; a missing value gives an empty list, shown as
     * "[]".
     */
    private List<Integer> stepRecord() {
        List<Integer> steps = new ArrayList<>();
        String record = MultiProcessSpUtils.getString(app, "stepRecord");
        if (record != null) {
            for (APStepInfo info : JsonUtils.toListObject(record, APStepInfo.class)) {
                steps.add(info.getSteps());
            }
        }
        return steps;
    }

    /**
     * Asks the SDK for today's steps, then runs the services and the ext-step thread again after
     * moving the clock 600 ms, so the query and the upload it waits on both finish.
     */
    private int currentDailySteps() throws InterruptedException {
        // A one-element array lets the anonymous listener hand back its answer; Integer.MIN_VALUE
        // stays if it never answers, which any step assert then rejects.
        final int[] answer = {Integer.MIN_VALUE};
        sports.getCurrentDailySteps(app, new GetStepsListener() {
            @Override
            public void onStepsGet(int steps) {
                answer[0] = steps;
            }
        });
        runStartedServices();
        // notifyUpload waits 500 ms on the ext-step thread when nothing is buffered.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        drainExtThread();
        runStartedServices();
        return answer[0];
    }

    @Test
    public void sensorReadingsBecomeStepRecords() throws Exception {
        // Registers the counter; the started services are run before any reading is sent.
        sports.triggerStepCounter(app, "test");
        runStartedServices();
        sensorReading(1000);
        // The day's first reading is stored at once and marks today's first step.
        assertEquals("[1000]", stepRecord().toString());
        assertEquals(1000, sports.getTodayFirstStepInfo(app).getSteps());
        sensorReading(1100);
        // 1100 is only 100 past the stored 1000, below the flush count, so it is held and nothing
        // new is stored.
        assertEquals("[1000]", stepRecord().toString());
        // 250 steps since the stored record reach step_stepCountToFlush (200).
        sensorReading(1250);
        // The held 1100 is written together with 1250, so the record keeps every reading since the
        // last flush.
        assertEquals("[1000, 1100, 1250]", stepRecord().toString());
        // 4000 steps within a second fail the speed check and stay in memory.
        sensorReading(5250);
        assertEquals("[1000, 1100, 1250]", stepRecord().toString());
    }

    @Test
    public void rebootMarkerFollowsRecordFromBeforeBoot() throws Exception {
        // An hour before today began, so the seeded record dates from before the current boot.
        long beforeBoot = CommonUtilsInternal.getStartOfToday() - 3600000L;
        // One stored record of 7000 steps, as if saved before the phone restarted.
        MultiProcessSpUtils.putString(app, "stepRecord", JsonUtils.toJsonString(new APStepInfo[]{
                new APStepInfo("alipay", 7000, beforeBoot)}));
        sports.triggerStepCounter(app, "test");
        runStartedServices();
        sensorReading(40);
        // A 0-step marker is inserted between the pre-boot 7000 and the new reading of 40.
        assertEquals("[7000, 0, 40]", stepRecord().toString());
        APStepInfo marker = JsonUtils.toListObject(MultiProcessSpUtils.getString(app, "stepRecord"), APStepInfo.class).get(1);
        // The marker's time must be boot time plus 3000 ms within a 2000 ms delta, so anything
        // from boot+1000 to boot+5000 passes.
        assertEquals(CommonUtilsInternal.getBootTimeMillis() + 3000, marker.getTime(), 2000);
    }

    @Test
    public void currentDailyStepsAreServerBasePlusCountedSteps() throws Exception {
        sports.triggerStepCounter(app, "test");
        runStartedServices();
        // The first reading of 0 is the baseline, so the reading of 300 means 300 counted steps.
        sensorReading(0);
        sensorReading(300);
        // Server has nothing today: 0 + 300 counted, uploaded.
        assertEquals(300, currentDailySteps());
        // After the upload only the latest reading remains stored.
        assertEquals("[300]", stepRecord().toString());
        sensorReading(500);
        // The server's base now holds the 300 uploaded; 200 more were counted since.
        assertEquals(500, currentDailySteps());
        assertEquals("[500]", stepRecord().toString());
    }

    @Test
    public void clearEmptiesLocalRecords() throws Exception {
        sports.triggerStepCounter(app, "test");
        runStartedServices();
        sensorReading(1000);
        assertEquals("[1000]", stepRecord().toString());
        sports.doClean(app, "logout");
        // The cleanup runs through started services, so they are run before checking.
        runStartedServices();
        assertEquals("[]", stepRecord().toString());
        // Today's first-step record is cleared as well.
        assertNull(sports.getTodayFirstStepInfo(app));
    }

    @Test
    public void permissionStateFollowsSensorEvents() throws Exception {
        // Two registrations without a reading: the delayed check reports no permission.
        sports.triggerStepCounter(app, "test");
        sports.triggerStepCounter(app, "test");
        runStartedServices();
        // Two real seconds pass before the services run again, giving the delayed check time to
        // fire and start its work.
        Thread.sleep(2000);
        runStartedServices();
        assertTrue(sports.isAlert(app));
        // A reading proves the permission.
        sensorReading(10);
        runStartedServices();
        assertFalse(sports.isAlert(app));
    }

    @Test
    public void registerSensorQuicklyStoresFirstReading() throws Exception {
        // Only the ext-step thread is drained and no started services run, so the listener here
        // comes from registerSensorQuickly alone.
        sports.registerSensorQuickly(app, "test");
        drainExtThread();
        sensorReading(800);
        // 800 is stored at once as the day's first reading.
        assertEquals("[800]", stepRecord().toString());
        // The one-shot listener is gone: a later reading is not stored.
        sensorReading(900);
        assertEquals("[800]", stepRecord().toString());
    }

    @Test
    public void blacklistedModelIsNotSupported() {
        // With no config set yet, the device counts as supported.
        assertTrue(sports.deviceSupport(app));
        // A one-element array lets the test change the blacklist text the config returns.
        final String[] blacklist = {"[{\"model\":\"" + android.os.Build.MODEL + "\",\"sdkVersion\":\"1.0\"}]"};
        ConfigModel.setConfigModelImpl(new ConfigModelInterface() {
            @Override
            public String getValueByConfigService(String key) {
                // Only step_blacklist gets a value; every other key reads as null.
                return "step_blacklist".equals(key) ? blacklist[0] : null;
            }

            @Override
            public ConfigModel.ConfigUnit findConfigUnit(String key) {
                return null;
            }
        });
        // Listed for another release only.
        assertTrue(sports.deviceSupport(app));
        // An entry naming the model with no sdkVersion matches, and it is found past a
        // non-matching first entry.
        blacklist[0] = "[{\"model\":\"other\"},{\"model\":\"" + android.os.Build.MODEL + "\"}]";
        assertFalse(sports.deviceSupport(app));
    }

    @Test
    public void oldPrefsMigrateIntoPrivateFile() {
        // The private file is emptied first so migration has nothing already there.
        app.getSharedPreferences("NewPedoMeter_private", 0).edit().clear().commit();
        // The old shared file holds one 5-step record and the registration flag.
        app.getSharedPreferences("NewPedoMeter", 0).edit().putString("stepRecord", "[{\"steps\":5,\"time\":1}]")
                .putBoolean("step_not_keep_reg", true).commit();
        // Only creating the service runs here; the migrated values must already be in place
        // afterwards.
        Robolectric.buildService(APExtStepService.class).create();
        assertEquals("[5]", stepRecord().toString());
        assertTrue(MultiProcessSpUtils.getBoolean(app, "step_not_keep_reg"));
        // A filled private file is left as it is.
        app.getSharedPreferences("NewPedoMeter", 0).edit().putString("stepRecord", "[{\"steps\":9,\"time\":2}]").commit();
        // Created again after the old record changed to 9: the private file already holds data, so
        // it keeps the 5.
        Robolectric.buildService(APExtStepService.class).create();
        assertEquals("[5]", stepRecord().toString());
    }

    /** The Meizu pedometer app's provider: its user "u1" walked 1000 steps in today's first hour. */
    public static class MeizuProvider extends BaseSPProvider {
        /**
         * A query on a path ending in settinginfo returns one row of 0 and "u1". A query with
         * exactly three args for u1 returns one row: 1000 if the range args[0]..args[1] contains
         * today's hour-0 slot, else 0. Any other query gets an empty cursor with the caller's
         * columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().endsWith("settinginfo")) {
                cursor.addRow(new Object[]{0, "u1"});
            } else if (args.length == 3 && "u1".equals(args[2])) {
                // Hour slots keyed as the SDK asks for them: year, Calendar.MONTH, date, hour, "00".
                Calendar c = Calendar.getInstance();
                // The slot for hour 0 is ((year*100 + month)*100 + date)*10000, so its last four
                // digits hold hour and minutes; for year 1, Calendar month 2 and date 3 it is
                // 10203*10000 = 102030000.
                long slot = ((c.get(Calendar.YEAR) * 100L + c.get(Calendar.MONTH)) * 100 + c.get(Calendar.DATE)) * 10000;
                // Only the hour-0 slot carries steps, so a range covering it gets 1000 and any
                // other range gets 0.
                cursor.addRow(new Object[]{Long.parseLong(args[0]) <= slot && slot <= Long.parseLong(args[1]) ? 1000 : 0});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded.
            return true;
        }
    }

    @Test
    public void meizuPedometerStepsAreTodaysSteps() throws Exception {
        // Uploads cover finished hours only: the phone's zone is one where it is past noon.
        TimeZone zone = TimeZone.getDefault();
        // The offset is 12 minus the current GMT hour, so local time falls in the noon hour; at
        // 05:xx GMT the zone is GMT+7:00, and at 20:xx it is GMT-8:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d:00",
                12 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY))));
        // Makes PedometerFactory pick MeizuPedometer as the third-party pedometer.
        ShadowBuild.setManufacturer("Meizu");
        // Registers the provider under the authority queried for the Meizu pedometer's data.
        Robolectric.setupContentProvider(MeizuProvider.class, "com.meizu.net.pedometer");
        // The factory was built at app start under the old manufacturer, so it is reset to be
        // built again.
        setStatic(PedometerFactory.class, "instance", null);
        // Restarted so no earlier upload for today adds to the base.
        StepCounterServer.stop();
        StepCounterServer.start();
        try {
            assertTrue(PedometerFactory.getInstance(app).getThirdpartyPedometer() instanceof MeizuPedometer);
            // No sensor reading: today's steps are the provider's, uploaded as the third-party device's.
            assertEquals(1000, currentDailySteps());
        } finally {
            // Restored in finally so later tests get the original zone and a fresh server even
            // when an assert fails.
            TimeZone.setDefault(zone);
            StepCounterServer.stop();
            StepCounterServer.start();
        }
    }

    @Test
    public void samsungPedometerQueryEndsItsTimerWhenItTimesOut() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        // The samsung manufacturer together with this switch makes the factory return a
        // SamsungPedometer.
        SamsungPedometer.setUserSDKEnable(app, true);
        IPedometer pedometer = PedometerFactory.getInstance(app).getThirdpartyPedometer();
        assertTrue(pedometer instanceof SamsungPedometer);
        // Threads alive before the query, so timer threads it creates can be picked out
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        long now = System.currentTimeMillis();
        // The connection's answer waits for the main thread, which the query holds: it times out.
        assertEquals(0, pedometer.getStepCount(now - 3600000, now)[0]);
        // java.util.Timer names its threads "Timer-" plus a number; each new one must end within a
        // second of the query returning.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void queryReloadsConfigIntoSp() throws Exception {
        // The flush count the config answers with, changed between queries.
        final String[] flush = {"150"};
        ConfigModel.setConfigModelImpl(new ConfigModelInterface() {
            @Override
            public String getValueByConfigService(String key) {
                return null;
            }

            @Override
            public ConfigModel.ConfigUnit findConfigUnit(String key) {
                ConfigModel.ConfigUnit unit = new ConfigModel.ConfigUnit();
                // Only STEP_COUNT_TO_FLUSH has content; every other key gets a unit whose content
                // is null.
                unit.content = ConfigModel.STEP_COUNT_TO_FLUSH.equals(key) ? flush[0] : null;
                return unit;
            }
        });
        // The file the SDK saves configs into, read here directly.
        SharedPreferences sp = app.getSharedPreferences("step_proc_shared_config", 0);
        try {
            currentDailySteps();
            // The first query reloads configs and saves 150.
            assertEquals(150, sp.getInt(ConfigModel.STEP_COUNT_TO_FLUSH, 0));
            // Keys without content keep their values and are saved too.
            assertEquals(60000L, sp.getLong(ConfigModel.FOREGROUND_UPLOAD_TIME, 0));
            // A successful query bypasses the 10-minute window; another trigger within it is skipped.
            flush[0] = "120";
            currentDailySteps();
            // The second query falls inside the 10-minute window, yet it still reloads and takes
            // 120.
            assertEquals(120, ConfigModel.stepCountToFlush);
            flush[0] = "90";
            // A reload with this trigger inside the window is skipped: neither the field nor the
            // file takes 90.
            ConfigModel.reloadAllConfigsInMainProc(ConfigModel.MAIN_TR_H5_WRITE_STEP);
            assertEquals(120, ConfigModel.stepCountToFlush);
            assertEquals(120, sp.getInt(ConfigModel.STEP_COUNT_TO_FLUSH, 0));
        } finally {
            // Put back to 200 because the static field outlives this test and other tests expect
            // that flush count.
            ConfigModel.stepCountToFlush = 200;
        }
    }
}
