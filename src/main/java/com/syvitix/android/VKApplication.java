/*
 * Installs a CrashHandler as the default uncaught-exception handler when the application starts.
 */
package com.syvitix.android;

import android.app.Application;

public class VKApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}
}
