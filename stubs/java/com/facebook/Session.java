// Stand-in for the Facebook Android SDK 3.x class com.facebook.Session (the Facebook SDK and its
// sign-in service are not served here). Opening a session opens it at once, as if the person had
// accepted the permissions; who is signed in is the system property gonnago.facebook_account, read by
// Request when it answers. closeAndClearTokenInformation() closes the session and forgets it as the
// active one.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final SessionState getState() {
		return state;
	}

	public final void openForPublish(OpenRequest openRequest) {
		accessToken = UUID.randomUUID().toString();
		state = SessionState.OPENED;
	}

	public void close() {
		state = SessionState.CLOSED;
	}

	public void closeAndClearTokenInformation() {
		close();
		accessToken = null;
		if (activeSession == this) {
			activeSession = null;
		}
	}

	/** No login screen is ever started, so there is no result to take. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final String getApplicationId() {
		return applicationId;
	}

	public static final class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static final class OpenRequest {

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}
}
