/*
 * Process-wide singleton that starts and binds SportService, then relays step requests and replies
 * over Messengers. init starts the service and binds it, stores the configured alarm period and
 * starts the step alarm. When the binding connects, the service Messenger is saved and readStep
 * fires a request. Each request carries a reply Messenger backed by ClientHandler, and
 * ClientHandler passes arg1 to whichever listener was stored last. The service connection and
 * getStepByDay share the fields sportMessenger and stepListener.
 */
package com.taobao.alijk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.taobao.alijk.service.SportProvider.IStepProvider;
import com.taobao.alijk.service.SportService;
import com.taobao.alijk.step.JobConfig;
import com.taobao.alijk.step.StepConfig;
import com.taobao.alijk.step.StepCounter;
import com.taobao.alijk.step.StepSharePreferencesUtil;
import com.taobao.alijk.utils.JKOrangeConfigCenterUtil;
import com.taobao.diandian.util.TaoLog;
import com.taobao.tao.log.TLog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SportCenter {

	private static final String TAG = "SportCenter";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static SportCenter instance = new SportCenter();
	private Context mContext;
	/**
	 * Stays null until onServiceConnected runs. Until then getStepByDay sends nothing.
	 */
	private Messenger sportMessenger;
	/**
	 * Only the most recent listener is kept. A newer getStepByDay call replaces it, so replies to
	 * earlier requests go to the newer listener.
	 */
	private IStepProvider.StepListener stepListener;

	private SportCenter() {
		TaoLog.Logi(TAG, "create SportCenter|pid:" + android.os.Process.myPid());
	}

	public static SportCenter getInstance() {
		return instance;
	}

	/**
	 * 启动并绑定SportService，读取闹钟周期配置并启动计步闹钟
	 */
	public void init(Context context) {
		TaoLog.Logi(TAG, "SportCenter init");
		this.mContext = context;
		// Holds -1 unless the config value parses. A value of "300" becomes 300000 after the
		// multiplication.
		long alarmPeriod = -1;
		try {
			Intent intent = new Intent(context, SportService.class);
			context.startService(intent);
			context.bindService(intent, serviceConnection,Context.BIND_AUTO_CREATE);
			String alarmPeriodStr = JKOrangeConfigCenterUtil.getInstance().getConfig("sport_center_config","alarm_period");
			if (!TextUtils.isEmpty(alarmPeriodStr)) {
				alarmPeriod = Long.parseLong(alarmPeriodStr)*1000;
			}
		}catch (Exception e){
			e.printStackTrace();
			alarmPeriod = -1;
		}
		TaoLog.Logi(TAG, "alarmPeriod:"+alarmPeriod);
		// Even -1 is stored, as the string "-1", and passed to JobConfig.
		StepConfig.getInstance().setValue("alijk_step_inteval", String.valueOf(alarmPeriod));
		JobConfig.getInstance().setStepJobPeriod(alarmPeriod);
		StepCounter.getInstance().startAlarm(context);
	}
	
	/**
	 * 获取步数服务接口
	 */
	public IStepProvider getStepProvider() {
		TaoLog.Logi(TAG, "getStepProvider");
		return iStepProvider;
	}

	private IStepProvider iStepProvider = new IStepProvider() {

		@Override
		public void getStepByDay(IStepProvider.StepListener stepListener) {
			SportCenter.this.stepListener = stepListener;
			// When not yet bound, the listener is stored but never called for this request.
			if (sportMessenger != null) {
				// 向SportService请求步数，结果由ClientHandler回调
				Message message = Message.obtain();
				message.what = SportService.TYPE_GET_STEP;
				// Handler's no-argument constructor binds to the calling thread's Looper, so this
				// must run on a thread that has one.
				message.replyTo = new Messenger(new ClientHandler());
				try {
					sportMessenger.send(message);
				} catch (Exception e) {
					TaoLog.Loge(TAG, "send step request error:" + e);
					if (stepListener != null) {
						// Here the parameter is used, which is the same object just stored in the
						// field.
						stepListener.onGetStepResult(-1);
					}
				}
			}
		}
		
		@Override
		public int getTargetSteps(Context context) {
			return StepSharePreferencesUtil.getTargetSteps(context);
		}
		@Override
		public void setTargetSteps(Context context, int targetSteps) {
			StepSharePreferencesUtil.setTargetSteps(context, targetSteps);
		}
		@Override
		public boolean isStepAvaliable() {
			return SportsCoreFactory.getSportsContext().deviceSupport(GlobalConfig.getApplication());
		}
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			TaoLog.Logi(TAG, "onServiceDisconnected");
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			TLog.logi(TAG, "onServiceConnected");
			// readStep runs on every (re)connection, so each bind triggers one step request.
			sportMessenger = new Messenger(service);
			readStep();
		}
	};

	/**
	 * Scans every running service by class name. Returns false when the service isn't found or the
	 * query throws.
	 */
	public boolean checkSportService(Class<?> serviceClass) {
		boolean result = false;
		try {
			ActivityManager am = (ActivityManager) GlobalConfig.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
			for(ActivityManager.RunningServiceInfo service : serviceList){
				if(serviceClass.getName().equals(service.service.getClassName())){
					result = true;
					break;
				}
			}

		}catch (Exception e){
			TaoLog.Loge(TAG, "check service error:"+e.getMessage());
		}

		return result;
	}

	void readStep() {
		// If the service is not running, init starts and rebinds it, then steps are read after a 5
		// s wait on a background thread.
		if (!checkSportService(SportService.class)) {
			TaoLog.Logi(TAG, "Service is dead,start service");
			init(GlobalConfig.getApplication());
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
						// ClientHandler needs a Looper, so the request is sent from the main thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								runStepTask();
							}
						});
					} catch (Exception e) {
						TaoLog.Logi(TAG, "run step exception:", e.toString());
					}
				}
			}).start();
		} else {
			TaoLog.Logi(TAG, "Service is alive,get step");
			runStepTask();

		}
	}

	/**
	 * The listener only logs the results; nothing is returned to the caller.
	 */
	private void runStepTask() {
		getInstance().getStepProvider().getStepByDay(new IStepProvider.StepListener() {

			@Override
			public void onGetStepResult(int step) {
				TaoLog.Logi(TAG, "getStepByDay|time:" + new Date().toString()
						+ "|step:" + step);
			}

			@Override
			public void onServerStepReturn(int step) {
				TaoLog.Logi(TAG, "getStepServerReturn|time:"
						+ new Date().toString() + "|step:" + step);
			}
		});
	}
	
	/**
	 * Logs only from 13:00 on, since HOUR_OF_DAY must exceed 12. At 12:59 the hour is 12 and
	 * nothing is logged.
	 */
	private void checkStepError(int step) {
		if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 12 && step == -1) {
			TaoLog.LogMotu("Error step: after noon step is -1");
		}
	}

	/**
	 * Created per request, with the Looper of the thread that sent it. arg1 carries the step value
	 * for both reply types, and other message types go straight to super.
	 */
	class ClientHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SportService.TYPE_GET_STEP) {
				TaoLog.Logi(TAG, "clientHandler msg,get step:",
						String.valueOf(msg.arg1));
				if (stepListener != null) { 
					stepListener.onGetStepResult(msg.arg1);
				}
			}else if(msg.what == SportService.TYPE_SERVER_STEP_RETURN){
				TaoLog.Logi(TAG, "clientHandler msg,get step return by server:",String.valueOf(msg.arg1));
				if (stepListener != null) {
					stepListener.onServerStepReturn(msg.arg1);
				}
			}

			super.handleMessage(msg);
		}
	}

}
