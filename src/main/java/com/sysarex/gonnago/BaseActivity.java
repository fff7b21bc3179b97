/*
 * Reports whether the device currently has a connected mobile or Wi-Fi network, for activities
 * that extend this class.
 */
package com.sysarex.gonnago;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BaseActivity extends Activity {

	/**
	 * Checks mobile first, then Wi-Fi, and returns true on the first one in CONNECTED state; a
	 * network type the device lacks gives null and is skipped, so with neither present the result
	 * is false.
	 */
	public Boolean IsInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		} else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
			return true;
		} else
			return false;
	}

}
