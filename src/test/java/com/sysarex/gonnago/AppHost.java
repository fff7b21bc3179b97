package com.sysarex.gonnago;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.facebook.Session;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.server.GonnaGoServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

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
		server = GonnaGoServer.shared();
		server.reset();
		System.setProperty("gonnago.facebook_account", String.valueOf(facebookAccount));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		OperativeCache.clearOC();
		// the database helper outlives clearOC: a new start opens the new test's database
		OperativeCache.setDatabase(null);
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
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

	/** Waits until the app asks for an activity of the given class, and starts it. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T follow(Class<T> type) {
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					next[0] = i;
			return next[0] != null;
		});
		return (T) start(next[0]);
	}

	/** Logs in from the launcher as a person does: the login screen, "Connect with Facebook", the dashboard. */
	public Activity logIn() {
		launch();
		Activity login = follow(com.sysarex.gonnago.login.LoginActivity.class);
		login.findViewById(R.id.login_connect_with_facebook).performClick();
		return follow(com.sysarex.gonnago.dashboard.DashboardActivity.class);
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
