// Stand-in for com.google.analytics.tracking.android.Tracker of Google Analytics v2 (not served
// here): it takes the screen views and sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendView(String appScreen) {
	}

	public void sendView() {
	}
}
