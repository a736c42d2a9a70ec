/*
 * Contract for getting today's step count asynchronously through StepListener, and for storing and
 * reading a per-context target step goal.
 */
package com.taobao.alijk.service.SportProvider;

import android.content.Context;

public interface IStepProvider {
    void getStepByDay(StepListener stepListener);
    boolean isStepAvaliable();
    void setTargetSteps(Context context, int stepCount);
    int getTargetSteps(Context context);

    public interface StepListener {
        void onGetStepResult(int step);
        void onServerStepReturn(int step);
    }
}
