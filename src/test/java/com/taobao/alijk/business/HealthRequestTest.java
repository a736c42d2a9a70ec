/*
 * Checks the requests the app and its step classes send to the loopback HealthServer, from the
 * application's own start onward. With lazy application loading, startApp starts the server, sets
 * the request URL and session, and only then makes RuntimeEnvironment create the application, so
 * its start-up requests already reach the server. await and runPhone poll a condition while idling
 * the main looper; runPhone also creates and starts the services the app asked for. tearDown stops
 * the server and clears the URL property after each test.
 */
package com.taobao.alijk.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.alipay.mobilelbs.rpc.stepcounter.server.StepCounterServer;
import com.taobao.alijk.service.SportService;
import com.taobao.alijk.step.StepCounter;
import com.taobao.alijk.step.StepSharePreferencesUtil;
import com.taobao.alijk.step.StepUploader;
import com.taobao.alijk.step.business.StepBusiness;
import com.taobao.ecoupon.network.IRemoteBusinessRequestListener;
import com.taobao.ecoupon.network.business.RemoteBusiness;
import com.taobao.ecoupon.network.server.HealthServer;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mtopsdk.mtop.domain.MtopResponse;

/**
 * Requests to the health server stand-in, from the app's start (the application is created lazily,
 * after the server is started and seeded and the session is set).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HealthRequestTest {

    /**
     * Computed once at class load in the JVM's default zone; the server's days are seeded and read
     * by this yyyy-MM-dd text.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    /** Starts the server on a free port, signs in as userId (null: signed out) and starts the app. */
    private static Application startApp(String userId) throws Exception {
        // Port 0 lets the server pick a port; the returned port goes into the URL the app's
        // requests use.
        int port = HealthServer.start(0);
        System.setProperty(RemoteBusiness.KEY_URL, "http://127.0.0.1:" + port + "/mtop");
        // Set before the application exists, since its start-up sends requests as this user; null
        // means signed out.
        Login.setSession(userId);
        // With lazy loading the application is created by this call, after the server and session
        // are ready.
        Application app = RuntimeEnvironment.getApplication();
        // SportCenter checks that its SportService runs before it reads steps.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SportService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        return app;
    }

    /**
     * Up to 400 rounds of check, sleep 10 ms and idle, about four seconds; it returns without
     * failing, and the assertions after it report a timeout.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        HealthServer.stop();
        System.clearProperty(RemoteBusiness.KEY_URL);
    }

    @Test
    public void targetStepsAreFetchedAtStartAndSaved() throws Exception {
        // Started here so the seeds below are in place before startApp creates the application.
        HealthServer.start(0);
        // Two days with targets 6000 and 9000; the later day's 9000 is the one expected in shared
        // preferences.
        HealthServer.seed("u-target", "2020-01-01", 5000, 6000);
        HealthServer.seed("u-target", "2020-01-02", 7000, 9000);
        final Application app = startApp("u-target");
        await(() -> StepSharePreferencesUtil.getTargetSteps(app) == 9000);
        assertEquals(9000, StepSharePreferencesUtil.getTargetSteps(app));
    }

    /** Runs the services the app started (the step SDK's) as the phone would, until done. */
    private static void runPhone(Application app, Callable<Boolean> done) throws Exception {
        // Controllers by class name: each service is created once and later intents go to the same
        // instance.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        // The done check runs before each round, so finished work costs no wait; at most 400
        // rounds.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(
                            Class.forName(name).asSubclass(Service.class), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            Thread.sleep(10);
            // idleFor advances the looper clock by 100 ms each round, so delayed tasks run without
            // waiting that long in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void getStepsByDayUploadsAndServerTotalComesBack() throws Exception {
        HealthServer.start(0);
        // The server already holds more steps for today than the phone counted.
        HealthServer.seed("u-app", TODAY, 88888, 10000);
        Application app = startApp("u-app");
        try {
            StepCounterServer.start();
        } catch (java.net.BindException e) {
            // a step-counter server of another run already listens on its fixed port
        }
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        final List<Integer> steps = new ArrayList<>();
        // Expects two callbacks, the phone's own count and then the server's answer, each appended
        // in that order.
        StepCounter.getInstance().getStepsByDay(new StepCounter.GetStepsListener() {
            @Override
            public void onStepsGet(int local) {
                steps.add(local);
            }

            @Override
            public void onServerStepsReturn(int returnValue) {
                steps.add(returnValue);
            }
        });
        // Drives started services and the looper until both callbacks have come.
        runPhone(app, () -> steps.size() == 2);
        StepCounterServer.stop();
        assertEquals(2, steps.size());
        assertTrue(steps.get(0) < 88888);
        // The server keeps the larger count of the day and answers it.
        assertEquals(88888, (int) steps.get(1));
    }

    @Test
    public void uploadByDeviceIdReachesServer() throws Exception {
        startApp("u-device");
        StepUploader.getInstance().uploadStepToJk(777);
        await(() -> HealthServer.getDay("u-device", TODAY) != null);
        HealthServer.Day day = HealthServer.getDay("u-device", TODAY);
        assertNotNull(day);
        assertEquals(777, day.actualSteps);
        // The upload carries a non-empty device id along with the steps.
        assertTrue(day.deviceId.length() > 0);
    }

    @Test
    public void signedOutStartSendsNoRequest() throws Exception {
        startApp(null);
        // Gives any start-up request time to arrive and runs what was posted before counting.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, HealthServer.getRequestCount());
    }

    @Test
    public void errorReachesOnErrorWithMessageAndTypeButNotAfterDestroy() throws Exception {
        startApp("u-none");
        // The start's own target steps request fails too; it goes to StepCounter.
        await(() -> HealthServer.getRequestCount() == 1);
        final List<String> errors = new ArrayList<>();
        IRemoteBusinessRequestListener listener = new IRemoteBusinessRequestListener() {
            @Override
            public void onError(RemoteBusiness remoteBusiness, Object o, int type, MtopResponse response) {
                errors.add(type + ":" + response.getRetMsg());
            }

            @Override
            public void onSuccess(RemoteBusiness remoteBusiness, Object o, int type, Object data) {
                errors.add("success");
            }
        };
        StepBusiness business = new StepBusiness();
        business.setRemoteBusinessRequestListener(listener);
        // No target is stored for this user.
        business.getLastestTargetSteps();
        await(() -> !errors.isEmpty());
        // The error carries the request type constant and the server's message.
        assertEquals(StepBusiness.TYPE_API_GET_LATEST_TARGET_STEPS + ":no target steps for this user", errors.get(0));

        // A second request is sent and the business destroyed before its reply can arrive.
        business.getLastestTargetSteps();
        business.destroy();
        // Once three requests have reached the server, the short sleep and idle let any reply be
        // delivered before checking that no second error was recorded.
        await(() -> HealthServer.getRequestCount() == 3);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors.size());
    }
}
