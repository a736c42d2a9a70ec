/*
 * Stores the application in GlobalConfig and starts StepCounter while the base context attaches.
 * SportCenter then starts in onCreate, which Android calls after attachBaseContext, so
 * GlobalConfig.getApplication() is already set there.
 */
package com.taobao.alijk;

import android.app.Application;
import android.content.Context;

import com.taobao.alijk.step.StepCounter;
import com.taobao.diandian.util.TaoLog;

public class SportApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		GlobalConfig.setApplication(this);
		TaoLog.Logi("mad7", "yoyoyo check it out!");
		StepCounter.getInstance().init(this,false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SportCenter.getInstance().init(GlobalConfig.getApplication());
	}
}
