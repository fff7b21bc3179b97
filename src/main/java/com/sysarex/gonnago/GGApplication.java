package com.sysarex.gonnago;

import android.app.Application;
import android.content.Context;

public class GGApplication extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
	}

	/**
	 * Returns this application as the platform created it, stored in onCreate.
	 */
	public static Context getAppContext() {
		return mContext;
	}
}
