package com.taobao.alijk;

import android.app.Application;

/**
 * The application object, set by SportApplication at its start.
 */
public class GlobalConfig {

	private static Application sApplication;

	public static Application getApplication() {
		return sApplication;
	}

	public static void setApplication(Application application) {
		sApplication = application;
	}
}
