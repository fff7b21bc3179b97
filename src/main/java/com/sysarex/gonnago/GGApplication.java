package com.sysarex.gonnago;

import android.app.Application;
import android.content.Context;

public class GGApplication extends Application {

	private static Context mContext;

	/**
	 * Returns the stored context, creating a GGApplication instance on the first call when none is
	 * set.
	 */
	public static Context getAppContext() {
		if (mContext == null) mContext = new GGApplication();
		return mContext;
	}
}
