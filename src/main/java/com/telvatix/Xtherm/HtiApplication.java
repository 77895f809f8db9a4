/*
 * Starts the Bugly crash reporter while the application is being created, handing it the
 * application context and the app ID kept in UVCConfig.
 */
package com.telvatix.Xtherm;

import android.app.Application;

import com.telvatix.Xtherm.tools.UVCConfig;
import com.tencent.bugly.crashreport.CrashReport;

public class HtiApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CrashReport.initCrashReport(
				getApplicationContext(),
				UVCConfig.BUGLY_APPID,
				false);
	}
}
