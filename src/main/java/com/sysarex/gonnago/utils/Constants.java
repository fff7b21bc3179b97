/*
 * Static constants: a GCM registration action and sender id, a server address and device endpoint
 * path, field keys, preference names, a retry count, a list of permission scope names and an
 * analytics debug flag. Nothing here is computed, so no call order matters.
 */
package com.sysarex.gonnago.utils;

public class Constants {
	public static final String ACTION_ON_REGISTERED = "com.lc.firstnationalbb.gcm.ON_REGISTERED";
	public final static String SERVER_URL = "http://www.tripserver.example";
	public final static String SERVER_SET_PUSH = "/api/account/set_device";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 
	public static final String RESULT = "result";
	public static final String TAG = "GonnaGo";
	/** How many times a failed request is sent again before the failure is shown. */
	public static final int RETRIES = 3;

	public static final String AGREED = "agreed";
	public static final String PREFERENCES = "prefs";
	public static final String TOKEN = "token";

	public static final String FIELD_EXTRA = "extra";

	public static final String FIELD_REGISTRATION_ID = "registration_id";

	public static final String FIELD_TYPE = "type";

	/**
	 * The key named FIELD_DATA holds the string "message", so lookups with it read a "message"
	 * field.
	 */
	public static final String FIELD_DATA = "message";
	
	public static final String[] SCOPES = {"email", "user_about_me", "user_birthday", "user_location", "read_friendlists", "user_status", "publish_actions"};

	//debug
	public static final Boolean GOOGLE_ANALITIC_DEBUG = true;
	
	
}
