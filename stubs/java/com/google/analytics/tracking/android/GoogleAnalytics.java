// Stand-in for com.google.analytics.tracking.android.GoogleAnalytics of Google Analytics v2 (not
// served here): one instance, which the app only keeps; nothing is sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}
}
