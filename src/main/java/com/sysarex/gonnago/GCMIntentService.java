/*
 * Receives cloud push messages. For each known message type it parses the "extra" JSON into a
 * notification item and appends it to a shared static list. It then always posts a status-bar
 * notification that opens the dashboard when a token is cached, or the login screen when none is.
 * A static counter gives each message its own notification id and pending-intent request code.
 */
package com.sysarex.gonnago;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.data.NotificaitonItem;
import com.sysarex.gonnago.login.LoginActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Matched against the "type" extra. The matched types set action codes 0 for friend_joined, 1
	 * for companion, 2 for match, 3 for hometown and 4 for friend_add_trip.
	 */
	private static final String TYPE_FRIEND = "friend_joined";
	private static final String TYPE_FRIEND_ADD_TRIP = "friend_add_trip";
	private static final String TYPE_HOMETOWN = "hometown";
	private static final String TYPE_MATCH = "match";
	private static final String TYPE_APP = "app_available";
	private static final String TYPE_COMPANION = "companion";

	/**
	 * "message", "type" and "extra" are read from the intent; the rest are keys inside the extra
	 * JSON. The date is in seconds and multiplied by 1000, so 1500 becomes 1500000 ms.
	 */
	private static final String FIELD_DATE = "date";
	private static final String FIELD_DATA = "message";
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_TRIP_ID = "trip_id";
	private static final String FIELD_FRIEND_NAME = "friend_name";
	private static final String FIELD_FB_ID = "fb_id";
	private static final String FIELD_EXTRA = "extra";
	/**
	 * Counts messages for the life of the process and starts again at 0 when the process restarts.
	 */
	private static int msgN = 0;
	/**
	 * Created lazily by onRegistered or onMessage, whichever runs first.
	 */
	public static ArrayList<NotificaitonItem> notifications;

	@Override
	protected void onRegistered(Context context, String regId) {
		Intent intent = new Intent("com.lc.firstnationalbb.gcm.ON_REGISTERED");
		// The new registration id is broadcast under "registration_id".
		intent.putExtra("registration_id", regId);
		context.sendBroadcast(intent);
		if (notifications == null)
			notifications = new ArrayList<NotificaitonItem>();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i("GonnaGo", "onUnregistered: " + regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		if (notifications == null)
			notifications = new ArrayList<NotificaitonItem>();
		Log.e("", "intent " + intent.getExtras().toString());
		String msg = intent.getStringExtra(FIELD_DATA);
		String type = intent.getStringExtra(FIELD_TYPE);
		String xtras = intent.getStringExtra(FIELD_EXTRA);
		// The counter goes up before parsing, so a message whose JSON fails still gets a fresh
		// notification id.
		msgN++;

		try {
			// A missing key throws JSONException, which is only printed. No item is added, but the
			// notification below is still shown.
			JSONObject extras = new JSONObject(xtras);
			if (type.equals(TYPE_FRIEND)) {
				NotificaitonItem item = new NotificaitonItem();
				item.setAction(0);
				item.setName(extras.getString(FIELD_FRIEND_NAME));
				item.setUserFbId(extras.getLong(FIELD_FB_ID));
				item.setDate(extras.getLong(FIELD_DATE) * 1000);
				// Only friend_joined items have their message rewritten, and they carry no trip
				// id.
				item.setMessage(msg.replace("GonnaGo", "Gonna#Go#"));
				notifications.add(item);
			} else if (type.equals(TYPE_HOMETOWN)) {
				NotificaitonItem item = new NotificaitonItem();
				item.setAction(3);
				item.setName(extras.getString(FIELD_FRIEND_NAME));
				item.setUserFbId(extras.getLong(FIELD_FB_ID));
				item.setDate(extras.getLong(FIELD_DATE) * 1000);
				item.setTripId(extras.getInt(FIELD_TRIP_ID));
				item.setMessage(msg);
				notifications.add(item);
			} else if (type.equals(TYPE_MATCH)) {
				NotificaitonItem item = new NotificaitonItem();
				item.setAction(2);
				item.setName(extras.getString(FIELD_FRIEND_NAME));
				item.setUserFbId(extras.getLong(FIELD_FB_ID));
				item.setDate(extras.getLong(FIELD_DATE) * 1000);
				item.setTripId(extras.getInt(FIELD_TRIP_ID));
				item.setMessage(msg);
				notifications.add(item);
			} else if (type.equals(TYPE_COMPANION)) {
				NotificaitonItem item = new NotificaitonItem();
				item.setAction(1);
				item.setName(extras.getString(FIELD_FRIEND_NAME));
				item.setUserFbId(extras.getLong(FIELD_FB_ID));
				item.setDate(extras.getLong(FIELD_DATE) * 1000);
				item.setTripId(extras.getInt(FIELD_TRIP_ID));
				item.setMessage(msg);
				notifications.add(item);
			} else if (type.equals(TYPE_FRIEND_ADD_TRIP)) {
				NotificaitonItem item = new NotificaitonItem();
				item.setAction(4);
				item.setName(extras.getString(FIELD_FRIEND_NAME));
				item.setUserFbId(extras.getLong(FIELD_FB_ID));
				item.setDate(extras.getLong(FIELD_DATE) * 1000);
				item.setTripId(extras.getInt(FIELD_TRIP_ID));
				item.setMessage(msg);
				notifications.add(item);				
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = prepareNotification(context, type, msg);
		notificationManager.notify(msgN, notification);
	}

	/**
	 * Builds a notification with the launcher icon that cancels itself when tapped and uses the
	 * default sound and vibration. Its one-shot pending intent uses msgN as request code, so
	 * intents from different messages do not replace each other.
	 */
	private Notification prepareNotification(Context context, String type,
			String msg) {

		long when = System.currentTimeMillis();

		Notification notification = new Notification(R.drawable.ic_launcher,
				msg, when);

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		Intent intent;

		if (OperativeCache.getToken() != null) {
			intent = new Intent(context, DashboardActivity.class);
		} else {
			intent = new Intent(context, LoginActivity.class);
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(context, msgN,
				intent, PendingIntent.FLAG_ONE_SHOT);
		String title = context.getString(R.string.app_name);
		notification.setLatestEventInfo(context, title, msg, pendingIntent);

		return notification;
	}

	@Override
	protected void onError(Context context, String errorId) {
		// The registration error id is shown to the user as a long toast.
		Toast.makeText(context, errorId, Toast.LENGTH_LONG).show();
	}
}
