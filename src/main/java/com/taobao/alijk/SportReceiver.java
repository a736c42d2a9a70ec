/*
 * Reacts only to the step alarm broadcast. It asks SportCenter to read steps, then hands the
 * intent to StepAlarmTask.
 */
package com.taobao.alijk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taobao.alijk.step.StepAlarmTask;
import com.taobao.diandian.util.TaoLog;

public class SportReceiver extends BroadcastReceiver {

	private static final String TAG = "SportReceiver";
	public static final String ACTION_STEP_ALARM = "com.briretec.android.step.ACTION_ALIJK_STEP";

	@Override
	public void onReceive(Context context, Intent intent) {
		TaoLog.Logi(TAG, "onReceive|action:" + intent.getAction());
		// Calling equalsIgnoreCase on the constant tolerates a null action, which simply yields
		// false.
		if (ACTION_STEP_ALARM.equalsIgnoreCase(intent.getAction())) {
			SportCenter.getInstance().readStep();
			StepAlarmTask.getInstance().processAlarm(intent);
		}
	}
}
