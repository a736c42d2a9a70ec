/*
 * Relays any broadcast it receives as a new ACTION_STEP_ALARM broadcast, carrying over the
 * ALARM_TYPE extra when present, and logs the incoming action and type.
 */
package com.taobao.alijk.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taobao.tlog.adapter.AdapterForTLog;

public class StepAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlijkStepAlarmReceiver";

    public static final String ACTION_STEP_ALARM = "com.briretec.android.step.ACTION_STEP_ALARM";

    public static final String ALARM_TYPE = "ALARM_TYPE";
    public static final String ALARM_TYPE_RTC = "ALARM_TYPE_RTC";
    public static final String ALARM_TYPE_RTC_WAKEUP = "ALARM_TYPE_RTC_WAKEUP";

    @Override
    public void onReceive(Context context, Intent intent) {
        AdapterForTLog.logw(TAG, "StepAlarmReceiver onReceive, intent action: " + intent.getAction());
        // The relayed intent names only an action, so every receiver registered for
        // ACTION_STEP_ALARM gets it.
        Intent proxyIntent = new Intent(ACTION_STEP_ALARM);
        String alarmType = intent.getStringExtra(ALARM_TYPE);
        AdapterForTLog.logw(TAG, "StepAlarmReceiver onReceive, alarmType: " + alarmType);
        // When the incoming intent has no ALARM_TYPE, the relayed intent carries none either, and
        // receivers read null for it.
        if (alarmType != null) {
            proxyIntent.putExtra(ALARM_TYPE, alarmType);
        }
        context.sendBroadcast(proxyIntent);
    }

}
