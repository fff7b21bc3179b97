/*
 * Robolectric tests that drive the app end to end through AppHost, which holds a fake
 * GonnaGoServer, logs in, opens the slide-out menu and follows the activities the app starts. The
 * first test walks the menu from screen to screen, the second plays GCM pushes and works the
 * notification list, and the third uses the account screen to sync friends, set a hometown and log
 * out. The register, deliver and swipe helpers stand in for GCM and for a finger. OperativeCache
 * is static app state, so the tests check through it what the screens loaded.
 */
package com.sysarex.gonnago.slideout;

import static com.sysarex.gonnago.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMBaseIntentService;
import com.sysarex.gonnago.AppHost;
import com.sysarex.gonnago.GCMIntentService;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.account.AccountInfoActivity;
import com.sysarex.gonnago.account.InviteFriendsActivity;
import com.sysarex.gonnago.cache.GGDatabaseHelper;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.dashboard.FriendsProfileTripActivity;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.login.LoginActivity;
import com.sysarex.gonnago.matching.MatchingTripsActivity;
import com.sysarex.gonnago.my.MyTripsActivity;
import com.sysarex.gonnago.server.GonnaGoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The slide-out menu, push notifications and the account screen (jobs 13-15). */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/**
	 * Trip times are in seconds, so JUNE + 6 * DAY is six days after JUNE; DAY is 86400 and fits
	 * in an int before it is widened.
	 */
	static final long DAY = 24 * 60 * 60, JUNE = 1780000000L;

	@Test
	public void menuOpensEachScreenMarksTheCurrentOneAndCountsMyMatches() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip mine = host.server.addTrip(AppHost.ANNA, "Paris week", false);
		host.server.addCard(mine, "Paris", JUNE, JUNE + 6 * DAY);
		// Ben's days one to two and Clara's days five to nine both overlap Anna's days zero to
		// six, so Anna has two matches and the badge must read "2".
		host.server.addCard(host.server.addTrip(AppHost.BEN, "Ben in Paris", false), "Paris", JUNE + DAY, JUNE + 2 * DAY);
		host.server.addCard(host.server.addTrip(AppHost.CLARA, "Clara in Paris", false), "Paris", JUNE + 5 * DAY, JUNE + 9 * DAY);
		Activity screen = host.logIn();
		host.waitFor(() -> OperativeCache.getMyMatches() != null);

		// Screen i has buttons[i] selected, and clicking buttons[i + 1] opens next[i], so the loop
		// goes dashboard, my trips, matching trips, account info.
		int[] buttons = { R.id.menu_dashboard, R.id.menu_my_trips, R.id.menu_matching_trips, R.id.menu_account_info };
		Class<?>[] next = { MyTripsActivity.class, MatchingTripsActivity.class, AccountInfoActivity.class };
		for (int i = 0; i < 3; i++) {
			MenuActivity menu = host.menu(screen);
			for (int b = 0; b < 4; b++)
				assertEquals(b == i, menu.findViewById(buttons[b]).isSelected());
			if (i == 0) {
				ImageView picture = (ImageView) menu.findViewById(R.id.slidedout_cover);
				assertNotNull(picture.getDrawable());
				// A positive translation means the cover has been moved sideways off its resting
				// place.
				assertTrue(picture.getTranslationX() > 0);
				TextView badge = (TextView) menu.findViewById(R.id.menu_matching_trips).findViewById(R.id.menu_button_badge);
				// Matches load in the background, so the badge is polled rather than read once.
				host.waitFor(() -> "2".equals(badge.getText().toString()));
			}
			menu.findViewById(buttons[i + 1]).performClick();
			// The menu finishes itself once a button has started a screen.
			assertTrue(menu.isFinishing());
			screen = host.follow(next[i].asSubclass(Activity.class));
		}
		MenuActivity menu = host.menu(screen);
		assertTrue(menu.findViewById(R.id.menu_account_info).isSelected());
		// Back only closes the menu, so a fresh menu on the same screen is needed to get to the
		// dashboard.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.isFinishing());
		host.menu(screen).findViewById(R.id.menu_dashboard).performClick();
		host.follow(DashboardActivity.class);
	}

	@Test
	public void pushesAreNotifiedListedSwipedAwayAndOpenTheirTrip() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip bens = host.server.addTrip(AppHost.BEN, "Ben in Rome", false);
		host.server.addCard(bens, "Rome", JUNE, JUNE + 3 * DAY);
		Activity dashboard = host.logIn();
		// The app must send the GCM id to the server and also keep it in the preferences for a
		// later logout.
		String regId = register(host);
		host.waitFor(() -> host.server.person(AppHost.ANNA).devices.containsValue(regId));
		assertEquals(regId, PreferenceManager.getDefaultSharedPreferences(host.app).getString("device_token", null));

		String[] types = { "friend_joined", "companion", "match", "hometown", "friend_add_trip" };
		// Each push carries the same extra JSON, with the time in seconds, so only the type and
		// message differ.
		for (String type : types)
			deliver(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("type", type)
					.putExtra("message", "Ben Cole: " + type).putExtra("extra", "{\"friend_name\":\"Ben Cole\",\"fb_id\":"
							+ AppHost.BEN + ",\"date\":" + (System.currentTimeMillis() / 1000) + ",\"trip_id\":" + bens.id + "}"));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification for each of the five pushes; the last, friend_add_trip, must carry an
		// intent that opens the app.
		assertEquals(5, shadowOf(nm).getAllNotifications().size());
		android.app.Notification last = shadowOf(nm).getAllNotifications().get(4);
		assertEquals("GonnaGo: Ben Cole: friend_add_trip, opens " + true, shadowOf(last).getContentTitle() + ": "
				+ shadowOf(last).getContentText() + ", opens " + (last.contentIntent != null));

		MenuActivity menu = host.menu(dashboard);
		ListView list = (ListView) menu.findViewById(R.id.menu_list);
		// The list has six rows for five pushes; more than two laid-out children make sure
		// getChildAt(1) exists before the swipe.
		host.waitFor(() -> list.getAdapter().getCount() == 6 && list.getChildCount() > 2);
		swipe(list, list.getChildAt(1));
		host.waitFor(() -> {
			// Each poll moves the main looper clock on 50 ms, so the swipe's timed removal can
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return list.getAdapter().getCount() == 5;
		});
		// Swiping row 1 removes one push from the cache as well, leaving four.
		assertEquals(4, OperativeCache.getNotifications().size());
		assertEquals(1, OperativeCache.getNotifications().get(0).getAction());

		((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.notification_view)).getChildAt(0).performClick();
		Activity invite = host.follow(InviteFriendsActivity.class);
		assertEquals("4", text(invite, R.id.option_count));

		menu = host.menu(invite);
		ListView list2 = (ListView) menu.findViewById(R.id.menu_list);
		host.waitFor(() -> list2.getAdapter().getCount() == 5 && list2.getChildCount() > 2);
		// Row 1 now holds a push for Ben's trip, so clicking it must open that trip by id.
		list2.performItemClick(list2.getChildAt(1), 1, 0);
		Activity trip = host.follow(FriendsProfileTripActivity.class);
		assertEquals(bens.id, trip.getIntent().getIntExtra("trip_id", 0));
		host.waitFor(() -> trip.findViewById(R.id.friends_trip_trip_name) != null
				&& "Ben in Rome".equals(((TextView) trip.findViewById(R.id.friends_trip_trip_name)).getText().toString()));
	}

	@Test
	public void accountSyncsFriendsSetsHometownAndLogsOut() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		GonnaGoServer.Trip claras = host.server.addTrip(AppHost.CLARA, "Clara in Rome", false);
		host.server.addCard(claras, "Rome", JUNE, JUNE + 3 * DAY);
		Activity dashboard = host.logIn();
		String regId = register(host);
		host.waitFor(() -> host.server.person(AppHost.ANNA).devices.containsValue(regId));
		host.menu(dashboard).findViewById(R.id.menu_account_info).performClick();
		AccountInfoActivity account = host.follow(AccountInfoActivity.class);
		assertEquals("GonnaGo build v1", text(account, R.id.account_info_version));

		GonnaGoServer.Person anna = host.server.person(AppHost.ANNA);
		// With the server list emptied, the check below passes only if the sync sends all the
		// cached friend ids again.
		anna.friends.clear();
		account.findViewById(R.id.account_info_sync_friends).performClick();
		Set<Long> cached = new HashSet<Long>();
		for (FBFriend f : OperativeCache.getFbFriends())
			cached.add(f.getId());
		assertEquals(4, cached.size());
		host.waitFor(() -> cached.equals(anna.friends));

		account.findViewById(R.id.account_info_set_hometown).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText input = (EditText) dialog.findViewById(R.id.update_hometown_input);
		// The dialog fills in the current hometown on its own; typing and ENTER must replace it
		// with a completion that starts "Rome,".
		host.waitFor(() -> input.getText().toString().startsWith("Paris"));
		input.setText("Rome");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.waitFor(() -> input.getText().toString().startsWith("Rome,"));
		dialog.findViewById(R.id.update_hometown_update).performClick();
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		host.waitFor(() -> "Rome".equals(anna.city) && shadowOf(account).getDialogById(27) == null);
		host.waitFor(() -> OperativeCache.getHometownMatches() != null);
		// Clara's Rome trip is the only trip in Anna's new hometown.
		assertEquals(1, OperativeCache.getHometownMatches().size());
		assertEquals(claras.id, OperativeCache.getHometownMatches().get(0).getId());

		// The session is kept here because closeAndClearTokenInformation stops it being the active
		// session.
		Session facebook = Session.getActiveSession();
		account.findViewById(R.id.account_info_logout).performClick();
		host.waitFor(() -> account.isFinishing());
		// Logout must unregister the device and clear the preferences, the cached friends, the
		// Facebook session and the screens still open.
		assertTrue(anna.devices.isEmpty());
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertTrue(share.getAll().isEmpty());
		assertTrue(new GGDatabaseHelper(host.app).getFBFriends().isEmpty());
		assertFalse(facebook.isOpened());
		assertNull(facebook.getAccessToken());
		assertTrue(dashboard.isFinishing());
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Logout leaves an alarm whose saved intent restarts the app; starting it by hand brings
		// up the login screen.
		host.start(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
		host.follow(LoginActivity.class).findViewById(R.id.login_connect_with_facebook).performClick();
		host.follow(DashboardActivity.class);
		// The device stays registered with GCM, so the id is sent again at once and kept for the next logout.
		host.waitFor(() -> anna.devices.containsValue(regId));
		assertEquals(regId, share.getString("device_token", null));
	}

	/** Plays GCM: hands the registration the app asked for to its GCMIntentService; returns the id. */
	static String register(AppHost host) {
		// A one-element array lets the lambda store the intent it finds.
		final Intent[] registration = new Intent[1];
		host.waitFor(() -> {
			Intent i;
			// Every started service is drained, and a registration intent is kept when one shows
			// up.
			while ((i = shadowOf(host.app).getNextStartedService()) != null)
				if (GCMBaseIntentService.ACTION_REGISTRATION.equals(i.getAction()))
					registration[0] = i;
			return registration[0] != null;
		});
		deliver(registration[0]);
		// The app's GCMIntentService reads the id from this extra, as it would from GCM.
		return registration[0].getStringExtra("registration_id");
	}

	/** Starts GCMIntentService with an intent, as GCM does. */
	static void deliver(Intent intent) {
		// onHandleIntent runs at once on the test thread instead of on the service's worker
		// thread.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
		// Running the main looper lets the work the service posted there finish before the caller
		// checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger dragging a row of the list across most of its width. */
	static void swipe(ListView list, View row) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down 10 px from the left edge, at the middle of the row's height.
		float y = row.getTop() + row.getHeight() / 2f, x = 10;
		// These are offsets from x; with a 480 px list the last move reaches x = 10 + 460 = 470.
		int[] steps = { 0, 20, 60, list.getWidth() - 20 };
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i < steps.length; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x + steps[i], y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + steps[steps.length - 1], y, 0));
	}
}
