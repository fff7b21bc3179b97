// Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library (gcm.jar; GCM is not
// served here). register() makes a registration id, stores it in the app's private preferences
// "gcm_stand_in" (getRegistrationId returns it, "" before) and delivers it to the app's
// <package>.GCMIntentService with a registration intent (see GCMBaseIntentService). The device and
// manifest checks pass.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "gcm_stand_in";
	private static final String REGISTRATION_ID = "registration_id";

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = "gcm-" + UUID.randomUUID();
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(REGISTRATION_ID, registrationId).commit();
		context.startService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.setClassName(context, context.getPackageName() + ".GCMIntentService")
				.putExtra(REGISTRATION_ID, registrationId));
	}
}
