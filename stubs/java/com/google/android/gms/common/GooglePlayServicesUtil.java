// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services (not
// served here): the stand-ins under com.google.android.gms are always there, so the check passes.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
