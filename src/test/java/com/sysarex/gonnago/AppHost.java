package com.sysarex.gonnago;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.server.GonnaGoServer;
import com.sysarex.gonnago.slideout.MenuActivity;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays the host phone for the job tests and the start command: it starts the replacement server,
 * grants what a pre-6.0 device grants at install, launches the app from its launcher intent and
 * starts each activity the app asks for, as the system would.
 */
public class AppHost {

	public static final long ANNA = 100001, BEN = 100002, CLARA = 100003, EVA = 100005;

	public final GonnaGoServer server;
	public final Application app;
	public Activity current;

	/** A fresh host signed in to Facebook as the given account, with the server's data reloaded. */
	public AppHost(long facebookAccount) throws java.io.IOException {
		settle();
		server = GonnaGoServer.shared();
		server.reset();
		System.setProperty("gonnago.facebook_account", String.valueOf(facebookAccount));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		restart();
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
	}

	/**
	 * A new process: nothing in memory; preferences and database stay. The database helper outlives
	 * clearOC, so a new start opens the current test's database.
	 */
	public static void restart() {
		OperativeCache.clearOC();
		OperativeCache.setDatabase(null);
	}

	/**
	 * Lets the answers and background tasks that the previous test left running arrive and run,
	 * before the state is reset under them: the main thread stays without work for a third of a
	 * second, three seconds at most.
	 */
	private static void settle() {
		for (int i = 0, quiet = 0; i < 120 && quiet < 12; i++) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs what the main thread has posted until the condition holds, for ten seconds at most. */
	public void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!done.getAsBoolean())
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts the launcher activity, as the phone's home screen does. */
	public Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity an intent names and brings it to the front. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			current = Robolectric.buildActivity(type, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return current;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the app starts an activity the predicate accepts, and gives the last such intent. */
	public Intent started(Predicate<Intent> which) {
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null)
				if (which.test(i))
					next[0] = i;
			return next[0] != null;
		});
		return next[0];
	}

	/** Waits until the app asks for an activity of the given class, and gives its intent. */
	public Intent started(Class<? extends Activity> type) {
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
	}

	/** Waits until the app asks for an activity of the given class, and starts it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T follow(Class<T> type) {
		return (T) start(started(type));
	}

	/** Logs in from the launcher as a person does: the login screen, "Connect with Facebook", the loaded dashboard. */
	public Activity logIn() {
		launch();
		Activity login = follow(com.sysarex.gonnago.login.LoginActivity.class);
		login.findViewById(R.id.login_connect_with_facebook).performClick();
		Activity dashboard = follow(com.sysarex.gonnago.dashboard.DashboardActivity.class);
		// a person waits for the loading dialog: it goes when the trips are in and the tabs are set
		waitFor(() -> ((android.widget.TabHost) dashboard.findViewById(android.R.id.tabhost)).getCurrentTabTag() != null);
		return dashboard;
	}

	/** The options button of a screen's action bar, and the slide-out menu it opens. */
	public MenuActivity menu(Activity screen) {
		screen.findViewById(R.id.options_button).performClick();
		return follow(MenuActivity.class);
	}

	/** A finger put down at (x, y) and lifted at (toX, y); then what the main thread has posted runs. */
	public static void touch(View view, float x, float y, float toX) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the TextView with that id under the view. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The trips GonnaGoAPI reads from a server reply with that "response" (JSON with ' for "). */
	public static ArrayList<Trip> serverTrips(String trips) throws JSONException {
		return new GonnaGoAPI(("{'success':true,'errors':[],'response':" + trips + "}").replace('\'', '"')).getTrips();
	}

	/** Draws what the activity shows into a PNG file. */
	public File picture(Activity activity, File file) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new android.graphics.Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
