/*
 * Wraps one private SharedPreferences file that holds the step state. It stores a
 * first-step-of-day marker, the counter-on flag with a static in-process cache, the last upload
 * toggle time and the target step count. The target is also mirrored into StepConfig, which
 * getTargetSteps consults first. Every write uses commit, so the call blocks until the value is on
 * disk.
 */
package com.taobao.alijk.step;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.diandian.util.TaoLog;

import java.util.Calendar;

public class StepSharePreferencesUtil {
    public static final String TAG = "StepSharePreferencesUtil";
    public static final String STEP_SP_NAME = "ALIJK_STEP_SP";
    public static final String KEY_STRING_IS_FIRST_STEP_DATE = "KEY_STRING_IS_FIRST_STEP_DATE";
    public static final String KEY_BOOLEAN_STEP_COUNTER_ON = "KEY_BOOLEAN_STEP_COUNTER_ON";
    public static final String KEY_ALIJK_APP_TARGET_STEPS = "KEY_ALIJK_APP_TARGET_STEPS";
    public static final String KEY_LONG_LAST_TOGGLE_UPLOAD_STEP_TIME = "KEY_LONG_LAST_TOGGLE_UPLOAD_STEP_TIME";

    /**
     * A process-wide cache of the preference; setStepCounterOn updates both.
     */
    public static boolean stepCounterOn = false;

    /**
     * Has a side effect: the first call on a given day stores today and returns true, and later
     * calls that day return false. Only DAY_OF_YEAR is stored, so the check compares day numbers,
     * not full dates.
     */
    public static boolean isFirstStepOfDay(Context context) {
        boolean ret = false;
        SharedPreferences sp = context.getSharedPreferences(STEP_SP_NAME,
                Context.MODE_PRIVATE);
        // The default of -1 can never equal DAY_OF_YEAR, which starts at 1, so the first call ever
        // returns true.
        int date = sp.getInt(KEY_STRING_IS_FIRST_STEP_DATE, -1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        TaoLog.Loge(TAG, "isFirstStepOfDay date:" + date + "; today:" + today);
        if (date != today) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(KEY_STRING_IS_FIRST_STEP_DATE, today);
            editor.commit();
            ret = true;
        }

        return ret;
    }

    public static boolean isStepCounterOn(Context context) {
        boolean ret = false;
        // Only a cached true skips the disk read. While the cache is false, every call re-reads
        // the preference and refreshes the cache.
        if (stepCounterOn) {
            ret = true;
        } else {
            SharedPreferences sp = context.getSharedPreferences(STEP_SP_NAME,
                    Context.MODE_PRIVATE);
            stepCounterOn = sp.getBoolean(KEY_BOOLEAN_STEP_COUNTER_ON, false);
            TaoLog.Loge(TAG, "isStepCounterOn:" + stepCounterOn);
            ret = stepCounterOn;
        }
        return ret;
    }

    public static void setStepCounterOn(Context context, boolean on) {
        SharedPreferences sp = context.getSharedPreferences(STEP_SP_NAME, Context.MODE_PRIVATE);
        TaoLog.Loge(TAG, "setStepCounterOn:" + on);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_BOOLEAN_STEP_COUNTER_ON, on);
        editor.commit();
        // The cache is updated after the commit, so readers in this process see the new value at
        // once.
        stepCounterOn = on;
    }

    public static long getLastToggleUploadStepTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(STEP_SP_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no upload time has been stored yet.
        return sp.getLong(KEY_LONG_LAST_TOGGLE_UPLOAD_STEP_TIME, 0);
    }

    public static void setLastToggleUploadStepTime(Context context, long time) {
        SharedPreferences sp = context.getSharedPreferences(STEP_SP_NAME, Context.MODE_PRIVATE);
        TaoLog.Loge(TAG, "setLastToggleUploadStepTime:" + time);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(KEY_LONG_LAST_TOGGLE_UPLOAD_STEP_TIME, time);
        editor.commit();
    }

    public static void setTargetSteps(Context context, int targetSteps) {
        SharedPreferences sp = context.getSharedPreferences(STEP_SP_NAME, Context.MODE_PRIVATE);
        TaoLog.Loge(TAG, "setTargetSteps:" + targetSteps);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_ALIJK_APP_TARGET_STEPS, targetSteps);
        editor.commit();
        // Mirroring the target into StepConfig lets getTargetSteps return it without touching
        // SharedPreferences.
        StepConfig.getInstance().setValue("alijk_target_step", String.valueOf(targetSteps));
    }

    public static int getTargetSteps(Context context) {
        // StepConfig reports -1 when it has no value. In that case the preference is used, and it
        // defaults to 0, which getUploadStepJSON treats as no target.
        if (StepConfig.getInstance().getIntegerConfig("alijk_target_step") != -1) {
            return StepConfig.getInstance().getIntegerConfig("alijk_target_step");
        } else {
            SharedPreferences sp = context.getSharedPreferences(STEP_SP_NAME, Context.MODE_PRIVATE);
            return sp.getInt(KEY_ALIJK_APP_TARGET_STEPS, 0);
        }
    }
}
