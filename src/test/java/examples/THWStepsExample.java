package examples;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.taobao.windvane.jsbridge.WVResult;

import com.alipay.mobilelbs.rpc.stepcounter.server.StepCounterServer;
import com.taobao.alijk.service.SportService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the web container's part for the "THWSteps" plugin that the app registers at its start:
 * creates it with the app's context, runs its three actions and an unknown one, prints the answers.
 * Robolectric is the phone: it has a step-counter sensor, lists SportService as running and runs
 * the services the app starts.
 * Run with: mvn test -Dtest=THWStepsExample
 */
@RunWith(RobolectricTestRunner.class)
public class THWStepsExample {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone lists the app's own started SportService among its running services.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SportService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
		StepCounterServer.start();
		Map<String, ServiceController<? extends Service>> services = new HashMap<>();
		WVApiPlugin plugin = WVPluginManager.createPlugin("THWSteps", app);
		String[] actions = {"isHealthDataAvailable", "getStepsByDay", "isAuthorizationStatusDetermined", "unknownAction"};
		for (final String action : actions) {
			final String[] answer = new String[1];
			boolean handled = plugin.execute(action, "{}", new WVCallBackContext() {
				@Override
				public void success(WVResult result) {
					answer[0] = "success " + result.toJsonString();
				}

				@Override
				public void error(WVResult result) {
					answer[0] = "error " + result.toJsonString();
				}
			});
			for (int i = 0; handled && i < 200 && answer[0] == null; i++) {
				Intent started;
				while ((started = shadowOf(app).getNextStartedService()) != null) {
					String name = started.getComponent().getClassName();
					if (!services.containsKey(name)) {
						services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
					}
					services.get(name).withIntent(started).startCommand(0, 1);
				}
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
			}
			System.out.println("THWSteps." + action + " handled=" + handled + " -> " + (answer[0] == null ? "no answer" : answer[0]));
		}
		StepCounterServer.stop();
	}
}
