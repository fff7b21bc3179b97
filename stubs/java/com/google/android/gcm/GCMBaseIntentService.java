// Stand-in for com.google.android.gcm.GCMBaseIntentService of the GCM client library (gcm.jar; GCM is
// not served here). It is an IntentService that hands each intent to the app's subclass:
// - registration: action "com.google.android.c2dm.intent.REGISTRATION" with the String extra
//   "registration_id" (onRegistered), or "unregistered" (onUnregistered, with that id), or "error"
//   (onError, with that error id). GCMRegistrar.register sends it.
// - message: action "com.google.android.c2dm.intent.RECEIVE" whose extras are the message's data
//   as the push server sent it (for this app "message", "type", "extra"); the intent goes to
//   onMessage as it is. A test plays the push server by starting <package>.GCMIntentService with
//   such an intent, or by calling onHandleIntent(intent) on a created service.
// Any other intent is ignored.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	public final void onHandleIntent(Intent intent) {
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else {
				onError(this, intent.getStringExtra("error"));
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
