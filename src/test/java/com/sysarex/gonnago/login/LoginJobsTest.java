/*
 * Runs the login, sign-up, saved-session and crash-log paths through AppHost and its
 * GonnaGoServer. Each test checks the default shared preferences, the server's records of the
 * person and the local trip cache. restart() comes between launches that should start the app
 * over. server.failing makes one API path fail so the network-error toast and the count of 1 +
 * Constants.RETRIES requests can be checked. type and answerTerms drive the sign-up screen's
 * hometown field and the terms screen.
 */
package com.sysarex.gonnago.login;

import static com.sysarex.gonnago.AppHost.restart;
import static com.sysarex.gonnago.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.sysarex.gonnago.AppHost;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.GGDatabaseHelper;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.dialogs.TutorialDialog;
import com.sysarex.gonnago.server.GonnaGoServer;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.DialogFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	@Test
	public void logInFromTheLauncherSavesTokenAndUserAndOpensTheDashboard() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		Activity dashboard = host.logIn();
		assertEquals(DashboardActivity.class, dashboard.getClass());
		android.content.SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(host.app);
		// After login the preferences hold a token and the user as JSON with the right Facebook
		// id.
		assertNotNull(share.getString("token", null));
		assertEquals(AppHost.ANNA, new JSONObject(share.getString("user", null)).getLong("facebook_id"));
		// A Facebook authorization dialog is shown for each login attempt, retries included, and
		// none may be left open.
		for (Dialog shown : ShadowDialog.getShownDialogs()) // each call's dialog, the retry's and the first
			if ("Facebook authorization".equals(shadowOf((AlertDialog) shown).getTitle()))
				assertFalse(shown.isShowing());
	}

	@Test
	public void aLoginTheServerDoesNotAnswerIsSentAFewTimesThenTheUserIsTold() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		host.launch();
		host.server.failing = "/api/login";
		host.follow(LoginActivity.class).findViewById(R.id.login_connect_with_facebook).performClick();
		// The user is told by the network error toast only after all tries fail.
		host.waitFor(() -> host.app.getString(R.string.error_network_not_available).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1 + Constants.RETRIES, (int) host.server.requests.get("/api/login"));
	}

	@Test
	public void signUpAsksHometownAndTermsRegistersAndShowsTheTutorial() throws Exception {
		// This person is not registered on the server, so connecting leads to the sign-up screen.
		AppHost host = new AppHost(AppHost.EVA);
		restart();
		host.launch();
		host.follow(LoginActivity.class).findViewById(R.id.login_connect_with_facebook).performClick();
		Activity second = host.follow(LoginSecondActivity.class);
		assertEquals("Hi Eva!", text(second, R.id.login_second_hi));
		EditText hometown = (EditText) second.findViewById(R.id.login_second_hometown);
		// The hometown field fills in some time after the screen opens, so the test waits for it.
		host.waitFor(() -> hometown.getText().toString().equals("Lisbon, Portugal"));
		type(host, hometown, "stockholm", "Stockholm, Sweden");
		type(host, hometown, "Canada", "Ottawa, Canada"); // geocoding knows no city "Canada": its capital from raw/countries

		CheckBox box = (CheckBox) second.findViewById(R.id.login_second_terms_checkbox);
		second.findViewById(R.id.login_second_get_going).performClick();
		// Pressing get going without the terms accepted puts an error on the checkbox and
		// registers nobody.
		assertNotNull(box.getError());
		assertFalse(host.server.person(AppHost.EVA).registered);
		answerTerms(host, second, R.id.terms_decline);
		// Declining leaves the box unchecked, and accepting checks it.
		assertFalse(box.isChecked());
		answerTerms(host, second, R.id.terms_accept);
		assertTrue(box.isChecked());

		host.server.failing = "/api/register"; // a sign-up the server does not answer is sent three times more, then the user is told
		second.findViewById(R.id.login_second_get_going).performClick();
		host.waitFor(() -> host.app.getString(R.string.error_network_not_available).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1 + Constants.RETRIES, (int) host.server.requests.get("/api/register"));
		host.server.failing = null;
		// Once the path answers again, registration goes through and the app goes back to the
		// login screen, where connecting leads to the dashboard.
		second.findViewById(R.id.login_second_get_going).performClick();
		host.follow(LoginActivity.class).findViewById(R.id.login_connect_with_facebook).performClick();
		Activity dashboard = host.follow(DashboardActivity.class);
		GonnaGoServer.Person eva = host.server.person(AppHost.EVA);
		assertTrue(eva.registered);
		// The hometown picked last, the name and the email reach the server.
		assertEquals("Ottawa Canada Eva Fischer eva.fischer@mail.example", eva.city + " " + eva.country + " " + eva.getName() + " " + eva.email);
		// The birthday is sent as the string of its epoch milliseconds, parsed here with the
		// MM/dd/yyyy pattern.
		assertEquals(String.valueOf(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("11/23/1993").getTime()), eva.dob);
		// The new person's friend list on the server holds only the signed-in friend.
		assertEquals("[" + AppHost.ANNA + "]", eva.friends.toString());

		host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TutorialDialog);
		Dialog tutorial = ShadowDialog.getLatestDialog();
		// The first three Next taps keep the tutorial open, and the fourth closes it.
		for (int step = 1; step < 4; step++) {
			tutorial.findViewById(R.id.tutorial_next).performClick();
			assertTrue(tutorial.isShowing());
		}
		tutorial.findViewById(R.id.tutorial_next).performClick();
		assertFalse(OperativeCache.firstLogin);
		// The tutorial dialog is removed from the activity, not only hidden.
		assertNull(shadowOf(dashboard).getDialogById(DialogFactory.TUTORIAL_DLG_ID)); // removeDialog
	}

	/** Types a place and presses Enter, as on a hardware keyboard, until the field shows the geocoded place. */
	private static void type(AppHost host, EditText field, String place, String shown) {
		// Setting the text alone is not enough: the Enter key starts the lookup.
		field.setText(place);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// The field is rewritten with the geocoded place, so the wait ends only when that text
		// appears.
		host.waitFor(() -> field.getText().toString().equals(shown));
	}

	/** Opens the terms from the sign-up screen, answers, and hands the answer back as the system does. */
	private static void answerTerms(AppHost host, Activity second, int button) {
		second.findViewById(R.id.login_second_terms).performClick();
		Activity terms = host.follow(TermsActivity.class);
		terms.findViewById(button).performClick();
		// Robolectric does not hand the result back by itself, so the terms screen's result is
		// delivered to the sign-up screen here.
		shadowOf(second).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
	}

	@Test
	public void aSavedTokenOpensTheDashboardAndARejectedOneClearsEverything() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		restart();
		host.server.addCard(host.server.addTrip(AppHost.BEN, "Spring", false), "Rome", 1900000000L, 1900300000L);
		host.logIn();
		GGDatabaseHelper db = new GGDatabaseHelper(host.app);
		// Waits until the synced trip has reached the local cache.
		host.waitFor(() -> db.getTrips().size() == 1);

		restart();
		// Forgets the activities started so far, so that the check below sees only those started
		// by the next launch.
		shadowOf(host.app).clearNextStartedActivities();
		host.launch();
		// Waits until the saved token has restored the Facebook user and the tabs are up.
		host.waitFor(() -> OperativeCache.getFacebookUser() != null
				&& ((TabHost) host.current.findViewById(android.R.id.tabhost)).getCurrentTabTag() != null);
		// The saved token keeps the app on the dashboard: no other screen is started and it is not
		// finishing.
		assertNull(shadowOf(host.app).getNextStartedActivity());
		assertFalse(host.current.isFinishing());

		host.server.reset(); // the server forgets the token
		restart();
		host.launch();
		// With the token rejected, the launch ends on the login screen.
		host.follow(LoginActivity.class);
		SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(host.app);
		// Both the preferences and the cached trips are cleared.
		assertTrue(share.getAll().isEmpty());
		assertTrue(db.getTrips().isEmpty());
	}

	@Test
	public void aTokenCheckTheServerDoesNotAnswerIsSentAFewTimesAndTheSessionIsRestoredOnce() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		host.logIn();
		restart();
		host.server.failing = "/api/check_user_token";
		DashboardActivity dashboard = (DashboardActivity) host.launch();
		// Waits for the network error toast and also for the tabs, since the session comes back
		// from the saved data even though the check fails.
		host.waitFor(() -> host.app.getString(R.string.error_network_not_available).equals(ShadowToast.getTextOfLatestToast())
				&& ((TabHost) dashboard.findViewById(android.R.id.tabhost)).getCurrentTabTag() != null);
		// The token check is tried once plus Constants.RETRIES times.
		assertEquals(1 + Constants.RETRIES, (int) host.server.requests.get("/api/check_user_token"));
		int[] heard = new int[1];
		dashboard.setFilterStringListener(filter -> heard[0]++);
		((EditText) dashboard.findViewById(R.id.dashboard_filter_string_et)).setText("rome");
		// The listener fires once for one change, so the session was restored only once.
		assertEquals(1, heard[0]); // the filter field has one watcher
	}

	@Test
	public void anUncaughtExceptionLeavesItsStackTraceAndReachesThePreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passedOn = new Throwable[1];
		// Installed before the app is launched, so whatever handler the app sets up later has this
		// one as its previous handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		try {
			AppHost host = new AppHost(AppHost.ANNA);
			host.launch();
			host.follow(LoginActivity.class);
			RuntimeException crash = new IllegalStateException("crash for the log");
			// Throws on a new thread so that the exception goes to the default handler instead of
			// to the test.
			Thread thread = new Thread(() -> {
				throw crash;
			});
			thread.start();
			thread.join();
			// The very same exception reaches the previous handler.
			assertSame(crash, passedOn[0]);
			// Exactly one log file is written under gonnago/logs on external storage, and it
			// contains the exception's name and message.
			File[] logs = new File(Environment.getExternalStorageDirectory() + "/gonnago/logs").listFiles();
			assertEquals(1, logs.length);
			assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("IllegalStateException: crash for the log"));
		} finally {
			// Puts back the handler that was in place before the test, whether the test passes or
			// fails.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
