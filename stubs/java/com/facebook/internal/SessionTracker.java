// Stand-in for the Facebook Android SDK 3.x class com.facebook.internal.SessionTracker (the Facebook
// SDK is not served here): it holds the session it was given, and without one it follows the active
// session. The stand-in Session changes state only when told to, so there is nothing to track.
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker {

	private Session session;

	public SessionTracker(Context context, Session.StatusCallback callback, Session session, boolean startTracking) {
		this.session = session;
	}

	public Session getSession() {
		return session != null ? session : Session.getActiveSession();
	}

	public void setSession(Session newSession) {
		session = newSession;
	}
}
