/*
 * Handles the step broadcasts. registerIfFirstStep runs first on every broadcast. After that, the
 * step alarm action and the system date-change action both go to StepAlarmTask.processAlarm. Any
 * other non-null action, for example a system start-up broadcast if one is registered, initialises
 * StepAlarmTask only when the persisted step-counter flag is on. Actions are compared
 * case-insensitively.
 */
package com.taobao.alijk.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taobao.diandian.util.TaoLog;

public class StepReceiver extends BroadcastReceiver {
    private static final String TAG = "AlijkStepReceiver";

	private static final String UT_EVENT_STEP_INIT_RECEIVER = "Alijk_Event_Step_Date_changed_Receiver";
	private static final String UT_EVENT_STEP_DATE_CHANGED_RECEIVER = "Alijk_Event_Step_Date_changed_Receiver";
    
	@Override
    public void onReceive(final Context context, Intent intent) {
		final String action = intent.getAction();
		TaoLog.Logi(TAG, "StepReceiver onReceive, process: " + android.os.Process.myPid() + "，intent: " + action);
        // This runs before the null-action check, so even a broadcast that is otherwise ignored
        // triggers the first-step registration.
        StepCounter.getInstance().registerIfFirstStep();
		if (action != null) {
		    if ("com.briretec.android.step.ACTION_STEP_ALARM".equalsIgnoreCase(action)) {
                StepAlarmTask.getInstance().processAlarm(intent);
                Utils.StepUTCustomEvent(UT_EVENT_STEP_DATE_CHANGED_RECEIVER, true);
            } else if (Intent.ACTION_DATE_CHANGED.equalsIgnoreCase(action)) {
                StepAlarmTask.getInstance().processAlarm(intent);
                Utils.StepUTCustomEvent(UT_EVENT_STEP_DATE_CHANGED_RECEIVER, true);
            } else {
                // isStepCounterOn reads the process cache first and only falls back to
                // SharedPreferences while the cached value is false.
                if (StepSharePreferencesUtil.isStepCounterOn(context)) {
                    StepAlarmTask.getInstance().init(context);
                    Utils.StepUTCustomEvent(UT_EVENT_STEP_INIT_RECEIVER, true);
                } else {
                    Utils.StepUTCustomEvent(UT_EVENT_STEP_INIT_RECEIVER, false);
                }
            }

		} else {
			TaoLog.Logw(TAG, "StepAlarmReceiver onReceive, ignore null action");
		}
    }

}
