// Stand-in for the Facebook Android SDK 3.x class com.facebook.internal.Utility (the Facebook SDK is
// not served here): only the look-up of the application id in the manifest.
package com.facebook.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class Utility {

	/** The value of the manifest's <meta-data android:name="com.facebook.sdk.ApplicationId">, or null. */
	public static String getMetadataApplicationId(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			Object value = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
			return value instanceof Integer ? context.getString((Integer) value) : (String) value;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
