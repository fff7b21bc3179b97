// Stand-in for com.google.analytics.tracking.android.EasyTracker of Google Analytics v2 (not served
// here): one instance and one Tracker, never null; nothing is sent.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance() {
		return instance;
	}

	public static Tracker getTracker() {
		return tracker;
	}

	public void setContext(Context context) {
	}
}
