package com.taobao.alijk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alipay.mobilelbs.rpc.stepcounter.server.StepCounterServer;
import com.taobao.alijk.service.SportService;
import com.taobao.ecoupon.network.server.HealthServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * The app's start in its host, Robolectric: `mvn test -Dtest=StartApp`. Starts the two server
 * replacements on loopback at the addresses of the app's settings, lets Robolectric create
 * SportApplication from the manifest, gives the phone a step-counter sensor, opens the launcher
 * activity, prints the texts on screen and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startServers() throws Exception {
        // The phone's zone: the screen counts its days in GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
        HealthServer.start(18081);
        StepCounterServer.start();
        // The health server already holds a few days of the signed-in user (assets/login.properties).
        Calendar day = Calendar.getInstance();
        int[] steps = {3200, 9100, 12400, 6800};
        for (int step : steps) {
            HealthServer.seed("10001", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), step, 8000);
            day.add(Calendar.DATE, -1);
        }
    }

    @AfterClass
    public static void stopServers() {
        HealthServer.stop();
        StepCounterServer.stop();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        // The phone runs the services the app started, and reports SportService as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SportService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        int startId = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> service =
                    Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("service started: " + service.getName());
            Robolectric.buildService(service, started).create().startCommand(0, ++startId);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The screen's requests are answered on other threads; their results land on the main looper.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen of " + launcher.getName() + ":");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
