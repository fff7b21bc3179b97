// Stand-in for the Facebook Android SDK 3.x class com.facebook.SessionState (the Facebook SDK is not
// served here): the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
