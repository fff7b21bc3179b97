// Stand-in for com.flurry.android.FlurryAgent of the Flurry analytics SDK (not served here): it takes
// the session calls and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
