/*
 * Drives step counting and background step uploads on top of the sports SDK. init records the mode
 * flag, computes upload timing, initializes logging and SportsCoreFactory, and registers the
 * "THWSteps" bridge plugin. When isTaobao is true, init starts counting and the alarm task;
 * otherwise it only fetches the target step count for a valid session. On a supported device with
 * a logged-in user, counting starts a Timer that registers the sensor on the day's first step and
 * uploads within the configured hours, and a login receiver restarts or cancels that timer.
 * getStepsByDay reads today's steps for a caller and uploads them, while target-step replies
 * arrive through onSuccess and onError.
 */
package com.taobao.alijk.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.jsbridge.WVPluginManager;
import android.text.TextUtils;

import com.alipay.mobile.common.logging.LoggerFactoryBinder;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.monitor.api.ClientMonitor;
import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.db.APProcessPrivateSP;
import com.alipay.mobilesdk.sportscore.api.db.MainProcessSpUtils;
import com.alipay.mobilesdk.sportscore.api.sdk.IPedometer;
import com.alipay.mobilesdk.sportscore.api.sdk.PedometerFactory;
import com.taobao.alijk.step.business.StepBusiness;
import com.taobao.alijk.step.business.out.GetLatestTargetStepsOutData;
import com.taobao.alijk.step.impl.AdapterImpl;
import com.taobao.alijk.step.impl.BehavorLoggerImpl;
import com.taobao.alijk.step.impl.LoggingImpl;
import com.taobao.alijk.step.impl.RpcImpl;
import com.taobao.alijk.step.impl.TraceLogerImpl;
import com.taobao.alijk.step.impl.WarningLoggerImpl;
import com.taobao.android.task.Coordinator;
import com.taobao.diandian.util.TaoLog;
import com.taobao.ecoupon.network.IRemoteBusinessRequestListener;
import com.taobao.ecoupon.network.business.RemoteBusiness;
import com.taobao.login4android.Login;
import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.broadcast.LoginBroadcastHelper;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import mtopsdk.mtop.domain.MtopResponse;

public class StepCounter implements IRemoteBusinessRequestListener {

    /**
     * Created eagerly. The constructor makes this object the listener of mBusiness, so every
     * getLastestTargetSteps reply lands in onSuccess or onError below.
     */
    private static StepCounter instance = new StepCounter();

    private static final String TAG = "AlijkStepCounter";

    private Timer uploadStepTimer;
    private Context loginReceiverContext;
    private Context mContext;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private StepBusiness mBusiness;

    /**
     * Set once by initConfig and read by startTimer: the delay before the first upload and the
     * repeat period, both in milliseconds.
     */
    private long mDelayMillis;
    private long mPeriodMillis;

    private StepCounter() {
        mBusiness = new StepBusiness();
        mBusiness.setRemoteBusinessRequestListener(this);
    }

    public static final StepCounter getInstance() {
        return instance;
    }

    public void init(Context context, boolean isTaobao) {
        TaoLog.Logw(TAG, "init");
        TaoLog.Logi(TAG, "pid:" + android.os.Process.myPid());
        mContext = context;
        StepConfig.getInstance().init(isTaobao);

        // Must run before startStepCounting, because startTimer reads mDelayMillis and
        // mPeriodMillis and schedules nothing while they are zero.
        initConfig();

        LoggerFactoryBinder.bind(context);
        ClientMonitor.createInstance(context);
        SportsCoreFactory.init(context, new TraceLogerImpl(), new BehavorLoggerImpl(), new WarningLoggerImpl(),
				new RpcImpl(context), null, new LoggingImpl(), new AdapterImpl(context));

        registerStepsPlugin();

        if (isTaobao) {
	        startStepCounting();

	        startAlarm(context);
        } else if (Login.checkSessionValid()) {
	        mBusiness.getLastestTargetSteps();
        }
    }

    /**
     * 注册计步sensor
     */
    public void startStepCounting() {
        if (SportsCoreFactory.getSportsContext().deviceSupport(mContext)) {
            // With no user ID, the timer waits for a NOTIFY_LOGIN_SUCCESS broadcast.
            if (!TextUtils.isEmpty(Login.getUserId())) {
                startTimer();
            }

            //注册登录登出接收器
            BroadcastReceiver loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        TaoLog.Logw(TAG, "loginReceiver onReceive action: " + action);
                        // The action string must exactly match the name of a LoginAction constant.
                        LoginAction loginAction = LoginAction.valueOf(action);

                        if (loginAction != null) {
                            switch (loginAction) {
                                case NOTIFY_LOGIN_SUCCESS:
                                    // The target-step reply arrives later in onSuccess. startTimer
                                    // replaces any running timer, so repeated logins still leave a
                                    // single timer.
                                    mBusiness.getLastestTargetSteps();

                                    startTimer();

                                    break;
                                case NOTIFY_LOGOUT:
                                    // On logout, uploads stop first. Then both step preference
                                    // stores and the SDK's local state are wiped on the SDK step
                                    // thread, and any error there is logged and swallowed.
                                    cancelTimer();

                                    SportsCoreFactory.getSportsContext().executeOnMainStepThread(new Runnable() {
                                            @Override
                                        public void run() {
                                            try {
                                            //清空本地数据
                                            MainProcessSpUtils.destroySharedPreferences(mContext);
                                            APProcessPrivateSP.destroySharedPreferences(mContext);
                                            SportsCoreFactory.getSportsContext().doClean(mContext, "logout");
                                            } catch (Throwable e) {
                                            LoggerFactory.getTraceLogger().error("PedoMeter", e);
                                        }
                                    }
                                    });
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            };
            //注册登录登出action接收器, once for the context however often counting starts
            if (loginReceiverContext != mContext) {
                LoginBroadcastHelper.registerLoginReceiver(mContext, loginReceiver);
                loginReceiverContext = mContext;
            }
        }
    }

    /**
     * startTimer
     */
    private void startTimer() {
        //注册计时计步sensor
        Coordinator.execute(new Runnable() {
            @Override
            public void run() {
                // Passed to Coordinator.execute rather than called inline; the same check runs
                // again on every timer tick.
                registerIfFirstStep();
            }
        });

        // A cancelled Timer cannot be rescheduled, so the old one is cancelled and a new Timer is
        // created. This also keeps repeated calls from stacking timers.
        if (uploadStepTimer != null) {
            uploadStepTimer.cancel();
        }

        // If either value is zero or negative, for instance -1 from an unreadable config, no timer
        // is created. Uploads then stay off, since the old timer was already cancelled.
        if (mDelayMillis > 0 && mPeriodMillis > 0) {
            TaoLog.Loge(TAG, "start upload timer, delay: " + mDelayMillis + ", period: " + mPeriodMillis);
            uploadStepTimer = new Timer();
            // This is a fixed-delay schedule. With the defaults, the first run comes after 60000
            // ms plus the random window part, then each later run about 7200000 ms after the
            // previous one.
            uploadStepTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TaoLog.Logw(TAG, "uploadStepTimer triggered");

                    registerIfFirstStep();

                    uploadSteps();
                }
            }, mDelayMillis, mPeriodMillis);
        }
    }

    private void cancelTimer() {
        // The field keeps the cancelled Timer; cancelling it again in startTimer has no effect.
        if (uploadStepTimer != null) {
            uploadStepTimer.cancel();
        }
    }

    /**
     * 注册timer
     *
     * @param context
     */
    public void startAlarm(Context context) {
        StepAlarmTask.getInstance().init(context);
    }

    public void startAlarms(Context context) {
    }

    /**
     * 上传步数，在允许上传时间段内按配置上传到alipay和alihealth
     */
    public void uploadSteps() {
        TaoLog.Logw(TAG, "uploadSteps");
        Utils.StepUTCustomEvent("Alijk_Event_Step_Upload", true);

        // The first-step check runs even when the current time is outside the allowed upload
        // hours.
        registerIfFirstStep();

        if (isAllowUpload()) {
            String uploadToAlipay = StepConfig.getInstance().getConfig("step_background_upload_to_alipay");
            TaoLog.Logw(TAG, "uploadToAlipay config: " + uploadToAlipay);
            // Each destination is independent and needs its config value to be "true", ignoring
            // case. Both defaults are "false", so without remote config nothing is uploaded.
            if ("true".equalsIgnoreCase(uploadToAlipay)) {
                SportsCoreFactory.getSportsContext().uploadSteps(mContext, null);
            }

            String uploadToHealth = StepConfig.getInstance().getConfig("step_background_upload_to_briretec");
            TaoLog.Logw(TAG, "uploadToHealth config: " + uploadToHealth);
            if ("true".equalsIgnoreCase(uploadToHealth)) {
                StepUploader.getInstance().uploadCurentStepToJk();
            }
        }
    }

    /**
     * 是否在允许上传时间段内
     *
     * @return
     */
    public boolean isAllowUpload() {
        // default allow
        boolean isAllowed = true;

        String allowUploadStartTime = StepConfig.getInstance().getConfig("step_allow_upload_start_time");
        String allowUploadEndTime = StepConfig.getInstance().getConfig("step_allow_upload_end_time");

        Calendar nowCalendar = Calendar.getInstance();

        // A missing or empty bound blocks uploads, while a bound that fails to parse in
        // convertTime allows them.
        if (TextUtils.isEmpty(allowUploadStartTime) || TextUtils.isEmpty(allowUploadEndTime)) {
            TaoLog.Loge(TAG, "isAllowUpload, not allowed:" + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
            return false;
        }

        int[] times = convertTime(allowUploadStartTime);
        if (times == null) {
            TaoLog.Loge(TAG, "isAllowUpload, allowed allowUploadStartTime convert error:" + allowUploadStartTime);
            return isAllowed;
        }
        // Both bounds use today's date with the configured hour and minute and the current seconds
        // and milliseconds, and the check is strict at both ends. With 06:00 and 22:00, 21:30 is
        // allowed and 22:30 is not. A window such as 22:00 to 06:00 allows no time at all.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.set(Calendar.HOUR_OF_DAY, times[0]);
        startCalendar.set(Calendar.MINUTE, times[1]);

        times = convertTime(allowUploadEndTime);
        if (times == null) {
            TaoLog.Loge(TAG, "isAllowUpload, allowed allowUploadEndTime convert error:" + allowUploadEndTime);
            return isAllowed;
        }
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.set(Calendar.HOUR_OF_DAY, times[0]);
        endCalendar.set(Calendar.MINUTE, times[1]);

        if (nowCalendar.after(startCalendar)
                && nowCalendar.before(endCalendar)) {
            TaoLog.Loge(TAG, "isAllowUpload, allowed:" + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
            return isAllowed;
        } else {
            TaoLog.Loge(TAG, "isAllowUpload, not allowed:" + nowCalendar.get(Calendar.HOUR_OF_DAY) + ":" + nowCalendar.get(Calendar.MINUTE));
            isAllowed = false;
        }

        return isAllowed;
    }

    private int[] convertTime(String time) {
        int[] timeInt = null;
        if (TextUtils.isEmpty(time)) {
            TaoLog.Loge(TAG, "convertTime, time is empty");
            return timeInt;
        }

        // Needs exactly one colon: "06:00" gives {6, 0}, while "6" or "06:00:00" returns null.
        // Values are not range-checked, and Calendar's default lenient mode rolls out-of-range
        // fields over.
        String[] times = time.split(":");

        if (times == null || times.length != 2) {
            TaoLog.Loge(TAG, "convertTime, split error:" + time);
            return timeInt;
        }

        timeInt = new int[2];
        try {
            timeInt[0] = Integer.parseInt(times[0]);
            timeInt[1] = Integer.parseInt(times[1]);
        } catch (NumberFormatException e) {
            timeInt = null;
            TaoLog.Loge(TAG, "convertTime, NumberFormatException:" + time);
        }

        return timeInt;
    }

    /**
     * 每日首次调用注册计步sensor
     */
    public void registerIfFirstStep() {
        TaoLog.Logw(TAG, "try registerSensorQuickly");
        // Every caller goes through this guard. Sensor registration and the first-step event
        // happen only when StepSharePreferencesUtil reports the day's first step, and never before
        // init stores the context.
        if (mContext != null && StepSharePreferencesUtil.isFirstStepOfDay(mContext)) {
            SportsCoreFactory.getSportsContext().registerSensorQuickly(mContext, null);
            TaoLog.Logw(TAG, "first step of day: registerSensorQuickly");
            Utils.StepUTCustomEvent("Alijk_Event_Step_First_Step", true);
            TaoLog.LogMotuByOrangeConfig(mContext, "registerFirstStep");
        }
    }

    private void registerStepsPlugin() {
        // Registers THWStepsWVBridge with WVPluginManager under the name "THWSteps".
        WVPluginManager.registerPlugin("THWSteps", THWStepsWVBridge.class);
    }

    public boolean isAvailable() {
        return SportsCoreFactory.getSportsContext().deviceSupport(mContext);
    }

    public void getStepsByDay(final GetStepsListener getStepsListener) {
        // On an unsupported device the listener is never called.
        if (!SportsCoreFactory.getSportsContext().deviceSupport(mContext)) {
            return;
        }

        // The first call turns the stored step counter flag on and starts counting, which also
        // registers the login receiver.
        if (!StepSharePreferencesUtil.isStepCounterOn(mContext)) {
            StepSharePreferencesUtil.setStepCounterOn(mContext, true);
            //启动计步
            getInstance().startStepCounting();
        }

        try {
            // The permission dialog attempt is best-effort: any failure is logged and the step
            // query still runs.
            IPedometer pedoMeter = PedometerFactory.getInstance(mContext).getThirdpartyPedometer();
            if (pedoMeter != null) {
                pedoMeter.showPermissionDialog();
            } else {
                LoggerFactory.getTraceLogger().warn("PedoMeter", "H5HealthKitPlugin#handlePermissionDialog IPedometer == null");
            }
        } catch (Throwable throwable) {
            LoggerFactory.getTraceLogger().error("PedoMeter", throwable);
        }
        SportsCoreFactory.getSportsContext().getCurrentDailySteps(mContext, new com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener() {
	        @Override
	        public void onStepsGet(int stepsOfDay) {
		        TaoLog.Loge(TAG, "onStepsGet:" + stepsOfDay );

		        // The listener receives -2 when the SDK reports an alert and the emui property is
		        // set, -1 when the SDK returns -1, and otherwise the day's count. Only the last
		        // case uploads.
		        if (SportsCoreFactory.getSportsContext().isAlert(mContext) && isEMUI()) {
			        TaoLog.Loge(TAG, "onStepsGet:HUAWEI permission denied");
			        getStepsListener.onStepsGet(-2);
			        return;
		        }
		        if (stepsOfDay == -1) {
			        getStepsListener.onStepsGet(-1);
		        } else {
			        getStepsListener.onStepsGet(stepsOfDay);

			        // In isTaobao mode the count is uploaded unconditionally; otherwise only with
			        // a valid session, and the listener is passed along to the uploader.
			        if (StepConfig.getInstance().isTaobaoEnv()) {
				        //上传步数
				        StepUploader.getInstance().uploadStepToJk(stepsOfDay);
			        } else if (Login.checkSessionValid()) {
				        StepUploader.getInstance().uploadStepToJkFromJkApp(getStepsListener, stepsOfDay);
			        }
		        }
	        }
        });
    }

    private void initConfig() {
        // getIntegerConfig returns -1 for missing or malformed values, which can make mDelayMillis
        // non-positive and turn the upload timer off. With the defaults, the delay is 60000 plus
        // getRandomMillis(3600000) and the period is 7200000.
        long delayStart = StepConfig.getInstance().getIntegerConfig("step_upload_delay");
        long delayWindow = StepConfig.getInstance().getIntegerConfig("step_upload_delay_window");

        mDelayMillis = delayStart + Utils.getRandomMillis((int) delayWindow);

        mPeriodMillis = StepConfig.getInstance().getLongConfig("step_upload_period");
    }
    /**
     * 判断是否是华为的手机
     */
    public boolean isEMUI() {
        String emuiVersion = null;
        try {
            // Reads the "ro.build.version.emui" system property through the hidden
            // SystemProperties.get(String) by reflection; the first argument to invoke is ignored
            // for a static method. Any failure leaves the value null, and only a non-empty value
            // returns true.
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get", new Class<?>[]{String.class});
            emuiVersion = (String) getMethod.invoke(classType, "ro.build.version.emui");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(emuiVersion)) {
            return true;
        } else {
            return false;
        }
    }

    public interface GetStepsListener {
        /**
         * Receives -2, -1 or the day's step count, as chosen in getStepsByDay.
         */
        void onStepsGet(int steps);

        void onServerStepsReturn(int returnValue);
    }

	@Override
	public void onError(RemoteBusiness remoteBusiness, Object context, int requestType, MtopResponse mtopResponse) {
		TaoLog.Loge(TAG, "get latest target steps fail:" + mtopResponse.getRetMsg());
	}

	@Override
	public void onSuccess(RemoteBusiness remoteBusiness, Object context, int requestType, Object data) {
		TaoLog.Loge(TAG, "get latest target steps:" + data);
		// The result field must be a numeric string; otherwise Integer.valueOf throws and the
		// target is not stored.
		GetLatestTargetStepsOutData getLatestTargetStepsOutData = (GetLatestTargetStepsOutData) data;
		StepSharePreferencesUtil.setTargetSteps(mContext, Integer.valueOf(getLatestTargetStepsOutData.result));
	}
}
