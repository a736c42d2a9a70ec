/*
 * Runs the app's sport module under Robolectric with real service binding. It checks what starts
 * with the app (SportService, its notification, alarms and jobs), how alarms, jobs and broadcasts
 * reach the receivers, and how step queries, uploads, the THWSteps plugin and login/logout behave.
 * Configuration comes from a temp properties file named by a system property, so writeConfig
 * changes what the code sees on its next read. runPhone plays the system's part by running started
 * services and the main looper, and waitFor repeats it until a condition holds. Network tests
 * start local servers and point RemoteBusiness at them, and stopServers undoes this after every
 * test.
 */
package com.taobao.alijk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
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

import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.db.MainProcessSpUtils;
import com.alipay.mobilelbs.rpc.stepcounter.server.StepCounterServer;
import com.taobao.alijk.service.SportProvider.IStepProvider;
import com.taobao.alijk.service.SportService;
import com.taobao.alijk.step.StepCounter;
import com.taobao.alijk.step.StepPeriodicJobService;
import com.taobao.alijk.step.StepSharePreferencesUtil;
import com.taobao.ecoupon.network.business.RemoteBusiness;
import com.taobao.ecoupon.network.server.HealthServer;
import com.taobao.login4android.Login;
import com.taobao.orange.OrangeConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SportAppTest {

	/**
	 * Action of the repeating period alarm that SportReceiver handles.
	 */
	private static final String ALIJK_STEP = "com.briretec.android.step.ACTION_ALIJK_STEP";
	/**
	 * Action broadcast for step alarms; its ALARM_TYPE extra names the source.
	 */
	private static final String STEP_ALARM = "com.briretec.android.step.ACTION_STEP_ALARM";
	/**
	 * Temp properties file rewritten by writeConfig and read for configuration.
	 */
	private static File sConfig;
	private Application app;

	@BeforeClass
	public static void config() throws Exception {
		// Real SportService behind bindService; the config file is read by the OrangeConfig stand-in.
		System.setProperty("robolectric.bindRealServices", "true");
		sConfig = File.createTempFile("orange", ".properties");
		System.setProperty(OrangeConfig.FILE_PROPERTY, sConfig.getPath());
		// A period of 300 gives the 300000 ms alarm delay checked in the alarm test.
		writeConfig("sport_center_config.alarm_period=300");
	}

	@AfterClass
	public static void clear() {
		// Removes both properties so later test classes see the defaults.
		System.clearProperty("robolectric.bindRealServices");
		System.clearProperty(OrangeConfig.FILE_PROPERTY);
	}

	/**
	 * Replaces the whole file, so keys left out are gone on the next read.
	 */
	private static void writeConfig(String... lines) throws Exception {
		FileWriter writer = new FileWriter(sConfig);
		for (String line : lines) {
			writer.write(line + "\n");
		}
		writer.close();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The static switch outlives a test, so it is reset to off.
		StepSharePreferencesUtil.stepCounterOn = false;
		// The phone reports SportService running, as a real one would for the app's own service.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, SportService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		// Runs work the app posted to the main looper at startup before each test begins.
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The phone starts without a step counter; tests that need one add it here.
	 */
	private void addStepSensor() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Returns the first alarm whose intent has the action and, when type is non-null, that
	 * ALARM_TYPE extra; returns null if none matches.
	 */
	private ScheduledAlarm alarm(String action, String type) {
		for (ScheduledAlarm alarm : alarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && (type == null || type.equals(intent.getStringExtra("ALARM_TYPE")))) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Scans every broadcast sent so far; a later one with the same action replaces an earlier
	 * match, and null means none was sent.
	 */
	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private List<Integer> pendingJobIds() {
		List<Integer> ids = new ArrayList<>();
		for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
			ids.add(job.getId());
		}
		// Sorted so the comparison with a fixed list does not depend on the scheduler's order.
		Collections.sort(ids);
		return ids;
	}

	private int firstStepDay() {
		// -1 when the key is absent, for example after resetFirstStepDay.
		return app.getSharedPreferences("ALIJK_STEP_SP", Context.MODE_PRIVATE).getInt("KEY_STRING_IS_FIRST_STEP_DATE", -1);
	}

	private void resetFirstStepDay() {
		app.getSharedPreferences("ALIJK_STEP_SP", Context.MODE_PRIVATE).edit().remove("KEY_STRING_IS_FIRST_STEP_DATE").commit();
	}

	private static String notificationText(Notification notification) {
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}


	/**
	 * One controller per service class, so repeated starts reach the same instance, as with a
	 * running service.
	 */
	private final java.util.Map<String, ServiceController<? extends Service>> phoneServices = new java.util.HashMap<>();

	/** The phone's part: runs the services the app started (the ":ext" one included) and the main looper. */
	@SuppressWarnings("unchecked")
	private void runPhone() throws Exception {
		// Runs work already posted to the main looper before taking started intents.
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// SportService intents leave the queue without being run.
			if (name.equals(SportService.class.getName())) {
				continue;
			}
			ServiceController<? extends Service> controller = phoneServices.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				phoneServices.put(name, controller);
			}
			// The start id is the map's size, the number of distinct services seen so far, not a
			// count of intents.
			controller.withIntent(intent).startCommand(0, phoneServices.size());
			// Idles after each command so work it posted to the main looper runs before the next
			// intent.
			idle();
		}
	}

	private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// At most 300 rounds; each one runs the phone, moves the looper 100 ms and sleeps 50 ms of
		// real time for background threads. That is up to about 30 s of looper time and 15 s of
		// sleep, and it gives up without failing, so callers assert afterwards.
		for (int i = 0; i < 300 && !done.call(); i++) {
			runPhone();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private void startServers() throws Exception {
		try {
			StepCounterServer.start();
		} catch (java.net.BindException e) {
			// a step-counter server of another run already listens on its fixed port
		}
		// The value HealthServer.start(0) returns is used as the port in the mtop URL given to
		// RemoteBusiness.
		System.setProperty(RemoteBusiness.KEY_URL, "http://127.0.0.1:" + HealthServer.start(0) + "/mtop");
		// Logs in user 10001, the id HealthServer data is looked up by in these tests.
		Login.setSession("10001");
	}

	@After
	public void stopServers() throws Exception {
		// Rewrites the config file to the alarm period alone, dropping any keys a test wrote.
		writeConfig("sport_center_config.alarm_period=300");
		HealthServer.stop();
		StepCounterServer.stop();
		System.clearProperty(RemoteBusiness.KEY_URL);
	}

	/**
	 * Records "4:steps" for the local result and "5:steps" for the server's in arrival order, then
	 * waits until two answers have arrived.
	 */
	private List<String> askSteps() throws Exception {
		final List<String> answers = new ArrayList<>();
		SportCenter.getInstance().getStepProvider().getStepByDay(new IStepProvider.StepListener() {
			@Override
			public void onGetStepResult(int step) {
				answers.add("4:" + step);
			}

			@Override
			public void onServerStepReturn(int step) {
				answers.add("5:" + step);
			}
		});
		waitFor(() -> answers.size() >= 2);
		return answers;
	}

	private void walk(int sensorValue) {
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{sensorValue}).build());
		// Moves the main looper 60 s ahead so work delayed after the reading runs.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
	}

	@Test
	public void stepProvider_answersLocalThenServerSteps_andNotificationShowsSteps() throws Exception {
		addStepSensor();
		startServers();
		// These answers are dropped; only the query made after walking is checked.
		askSteps();
		walk(1000);
		walk(1150);
		List<String> answers = askSteps();
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		int steps = Integer.parseInt(answers.get(0).substring(2));
		assertTrue(answers.get(0).startsWith("4:") && steps > 0);
		// The server answer must equal the actualSteps HealthServer holds for user 10001 today.
		assertEquals("5:" + HealthServer.getDay("10001", today).actualSteps, answers.get(1));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1121);
		// Notification 1121 must show the same count as the local answer.
		assertEquals("您今天已经走了" + steps + "步!", notificationText(notification));
	}

	@Test
	public void appStart_startsAndBindsSportServiceInForeground() {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SportService.class.getName(), started.getComponent().getClassName());
		// A connection stays bound to the service after app start.
		assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1121);
		assertEquals("您的步数小助手", notificationText(notification));
	}

	@Test
	public void appStart_schedulesPeriodAlarmThatReachesSportReceiver_dailyAlarmsAndJobs() {
		// Three alarms in all: the period alarm and the two init-step alarms.
		assertEquals(3, alarms().size());
		ScheduledAlarm period = alarm(ALIJK_STEP, null);
		assertNotNull(period);
		long delay = period.triggerAtTime - System.currentTimeMillis();
		// The lower bound allows up to 10 s between scheduling and this check.
		assertTrue(delay > 290000 && delay <= 300000);
		// The period alarm's intent resolves first to SportReceiver.
		assertTrue(shadowOf(app).getReceiversForIntent(shadowOf(period.operation).getSavedIntent()).get(0) instanceof SportReceiver);
		ScheduledAlarm wakeup = alarm("com.briretec.android.step.ACTION_INIT_STEP_ALARM", "ALARM_TYPE_RTC_WAKEUP");
		ScheduledAlarm rtc = alarm("com.briretec.android.step.ACTION_INIT_STEP_ALARM", "ALARM_TYPE_RTC");
		assertEquals(AlarmManager.RTC_WAKEUP, wakeup.type);
		assertEquals(AlarmManager.RTC, rtc.type);
		// The RTC alarm is set 600000 ms after the wakeup one.
		assertEquals(600000L, rtc.triggerAtTime - wakeup.triggerAtTime);
		assertEquals(java.util.Arrays.asList(2017061808, 2017080401), pendingJobIds());
	}

	@Test
	public void stepAlarmReceiver_forwardsToStepReceiver_andDateChangeRunsStepReceiver() throws Exception {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		resetFirstStepDay();
		// Fires the wakeup init alarm; it must be rebroadcast as STEP_ALARM with the same
		// ALARM_TYPE and set today's day of year as the first-step day.
		alarm("com.briretec.android.step.ACTION_INIT_STEP_ALARM", "ALARM_TYPE_RTC_WAKEUP").operation.send();
		idle();
		assertEquals("ALARM_TYPE_RTC_WAKEUP", lastBroadcast(STEP_ALARM).getStringExtra("ALARM_TYPE"));
		assertEquals(today, firstStepDay());

		resetFirstStepDay();
		// DATE_CHANGED on its own also sets the day.
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		idle();
		assertEquals(today, firstStepDay());
	}

	@Test
	public void stepReceiver_otherActionStartsAlarmsOnlyWhenCounterOn() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Every alarm is cancelled first, so the count afterwards shows only what BOOT_COMPLETED
		// scheduled.
		for (ScheduledAlarm alarm : alarms()) {
			am.cancel(alarm.operation);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(0, alarms().size());

		StepSharePreferencesUtil.setStepCounterOn(app, true);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		// With the counter on, the same three alarms as at app start are scheduled.
		assertEquals(3, alarms().size());

		// Turned off again in the same process.
		for (ScheduledAlarm alarm : alarms()) {
			am.cancel(alarm.operation);
		}
		StepSharePreferencesUtil.setStepCounterOn(app, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(0, alarms().size());
	}

	@Test
	public void periodAlarm_withSportServiceDead_restartsItAndAsksStepsLaterOffTheMainThread() throws Exception {
		// An empty running list makes SportService look dead to the receiver.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		// Drains earlier started intents so the next one taken is the restart.
		startedCommands();
		long start = System.currentTimeMillis();
		new SportReceiver().onReceive(app, new Intent(ALIJK_STEP));
		// onReceive must return within 4 s, so the step request comes later rather than blocking
		// it.
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertEquals(SportService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The phone reports the restarted service running; its connection asks for steps at once.
		setUp();
		Field listener = SportCenter.class.getDeclaredField("stepListener");
		listener.setAccessible(true);
		// The listener before the request; a new request replaces it with another object.
		final Object asked = listener.get(SportCenter.getInstance());
		// The request after the 5 s wait comes on the main thread.
		Thread.sleep(5000);
		waitFor(() -> listener.get(SportCenter.getInstance()) != asked);
		assertTrue(listener.get(SportCenter.getInstance()) != asked);
	}

	@Test
	public void periodicJob_broadcastsStepAlarmAndReschedules() throws Exception {
		((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancelAll();
		StepPeriodicJobService service = Robolectric.buildService(StepPeriodicJobService.class).create().get();
		// JobParameters is built with Unsafe.allocateInstance, which runs no constructor and
		// leaves every field at its default.
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
		JobParameters params = (JobParameters) unsafe.allocateInstance(JobParameters.class);

		// A return of false tells the system the job is finished, with no work left running.
		assertFalse(service.onStartJob(params));
		assertEquals("ALARM_TYPE_JOB", lastBroadcast(STEP_ALARM).getStringExtra("ALARM_TYPE"));
		assertEquals(java.util.Arrays.asList(2017061808, 2017080401), pendingJobIds());
	}

	@Test
	public void uploadWindow_followsStartAndEndTimes() throws Exception {
		StepCounter counter = StepCounter.getInstance();
		writeConfig("alijk_step_config.step_allow_upload_start_time=0:0", "alijk_step_config.step_allow_upload_end_time=23:59");
		// A window from 0:0 to 23:59 allows uploads now.
		assertTrue(counter.isAllowUpload());
		// A start later than the end never allows, the range cannot span midnight.
		writeConfig("alijk_step_config.step_allow_upload_start_time=23:59", "alijk_step_config.step_allow_upload_end_time=0:0");
		assertFalse(counter.isAllowUpload());
		writeConfig("alijk_step_config.step_allow_upload_start_time=", "alijk_step_config.step_allow_upload_end_time=23:59");
		// An empty start bound disallows uploads.
		assertFalse(counter.isAllowUpload());
		// An unparseable bound allows.
		writeConfig("alijk_step_config.step_allow_upload_start_time=6", "alijk_step_config.step_allow_upload_end_time=0:0");
		assertTrue(counter.isAllowUpload());
	}

	@Test
	public void thwSteps_answersEachActionAndItsErrors() throws Exception {
		// The plugin is created by its registered name, as the web container does.
		WVApiPlugin plugin = WVPluginManager.createPlugin("THWSteps", app);
		// Without a step counter the plugin answers not available, error 1 for steps and not
		// determined.
		assertEquals("S{\"isAvailable\":false}", call(plugin, "isHealthDataAvailable"));
		assertEquals("E{\"error\":1}", call(plugin, "getStepsByDay"));
		assertEquals("S{\"isDetermined\":false}", call(plugin, "isAuthorizationStatusDetermined"));
		// An unknown action is refused with false, so no callback follows.
		assertFalse(plugin.execute("unknownAction", "{}", new WVCallBackContext()));

		addStepSensor();
		assertEquals("S{\"isAvailable\":true}", call(plugin, "isHealthDataAvailable"));
		// The answer is not checked; after this call with a sensor present, the status reads as
		// determined.
		call(plugin, "getStepsByDay");
		assertEquals("S{\"isDetermined\":true}", call(plugin, "isAuthorizationStatusDetermined"));
		// After the local data is cleared (logout) and with no step-counter server answering: no reading.
		app.sendBroadcast(new Intent("NOTIFY_LOGOUT"));
		// Runs the services the logout started so the local clearing completes.
		runPhone();
		assertEquals("E{\"error\":99}", call(plugin, "getStepsByDay"));
		startServers();
		String answer = call(plugin, "getStepsByDay");
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// One entry keyed by today's date, holding a whole number of steps.
		assertTrue(answer, answer.matches("S\\{\"steps\":\\[\\{\"" + today + "\":\\d+}]}"));
		SportsCoreFactory.getSportsContext().setAlert(app, true);
		ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_8.0");
		// With the alert set and that EMUI build property, the answer is error 105.
		assertEquals("E{\"error\":105}", call(plugin, "getStepsByDay"));
	}

	/** Runs an action as the web container would and waits for its answer: "S" or "E" and the data. */
	private String call(WVApiPlugin plugin, String action) throws Exception {
		// A one-element array lets either callback hand back the answer.
		final String[] answer = new String[1];
		// execute must return true, meaning the action was accepted.
		assertTrue(plugin.execute(action, "{}", new WVCallBackContext() {
			@Override
			public void success(WVResult result) {
				answer[0] = "S" + result.toJsonString();
			}

			@Override
			public void error(WVResult result) {
				answer[0] = "E" + result.toJsonString();
			}
		}));
		// Waits for either callback; answer stays null if none arrives within waitFor's rounds.
		waitFor(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void loginStartsTimerAndFetchesTarget_logoutStopsTimerAndClearsSteps() throws Exception {
		addStepSensor();
		startServers();
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// Seeds user 10001's day with 12345, the value the fetched target must reach.
		HealthServer.seed("10001", today, 0, 12345);
		StepCounter counter = StepCounter.getInstance();
		Field timerField = StepCounter.class.getDeclaredField("uploadStepTimer");
		timerField.setAccessible(true);
		// Cleared so its value afterwards shows whether startStepCounting created a timer.
		timerField.set(counter, null);
		Login.setSession(null);
		counter.startStepCounting();
		// With no session, no upload timer is created.
		assertEquals(null, timerField.get(counter));

		Login.setSession("10001");
		app.sendBroadcast(new Intent("NOTIFY_LOGIN_SUCCESS"));
		final IStepProvider provider = SportCenter.getInstance().getStepProvider();
		waitFor(() -> provider.getTargetSteps(app) == 12345);
		assertEquals(12345, provider.getTargetSteps(app));
		java.util.Timer timer = (java.util.Timer) timerField.get(counter);
		assertNotNull(timer);

		// A stored record, so its removal by the logout can be seen.
		MainProcessSpUtils.putString(app, "stepRecord", "[]");
		app.sendBroadcast(new Intent("NOTIFY_LOGOUT"));
		waitFor(() -> MainProcessSpUtils.getString(app, "stepRecord", null) == null);
		assertEquals(null, MainProcessSpUtils.getString(app, "stepRecord", null));
		try {
			// Scheduling on a cancelled Timer throws IllegalStateException; reaching the
			// AssertionError means the timer is still live.
			timer.schedule(new java.util.TimerTask() {
				@Override
				public void run() {
				}
			}, 1000);
			throw new AssertionError("timer still running");
		} catch (IllegalStateException cancelled) {
			// stopped by the logout
		}
	}

	/**
	 * Drains every started intent and returns their "cmd" extras in order, with null for intents
	 * that have none.
	 */
	private List<String> startedCommands() {
		List<String> commands = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			commands.add(intent.getStringExtra("cmd"));
		}
		return commands;
	}

	@Test
	public void uploadSteps_followsWindowAndSwitches() throws Exception {
		addStepSensor();
		startServers();
		String window = "alijk_step_config.step_allow_upload_start_time=0:0\nalijk_step_config.step_allow_upload_end_time=23:59";
		StepCounter counter = StepCounter.getInstance();
		// Drains earlier started intents so only this upload's commands are checked.
		startedCommands();
		// With the window open and step_background_upload_to_alipay set to upper-case TRUE, an
		// "upload" command is started.
		writeConfig(window, "alijk_step_config.step_background_upload_to_alipay=TRUE");
		counter.uploadSteps();
		assertTrue(startedCommands().contains("upload"));
		writeConfig("alijk_step_config.step_allow_upload_start_time=23:59", "alijk_step_config.step_allow_upload_end_time=0:0",
				"alijk_step_config.step_background_upload_to_alipay=true", "alijk_step_config.step_background_upload_to_briretec=true");
		// A start later than the end closes the window, so nothing starts even with both switches
		// on.
		counter.uploadSteps();
		assertTrue(startedCommands().isEmpty());

		// With only step_background_upload_to_briretec on, the upload reaches HealthServer, and a
		// day entry for user 10001 appears there.
		writeConfig(window, "alijk_step_config.step_background_upload_to_briretec=true");
		counter.uploadSteps();
		final String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		waitFor(() -> HealthServer.getDay("10001", today) != null);
		assertNotNull(HealthServer.getDay("10001", today));
	}
}
