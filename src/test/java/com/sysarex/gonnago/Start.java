package com.sysarex.gonnago;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TabHost;

import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The start command of the README (not a test: surefire runs it only when asked, -Dtest=Start).
 * Starts the replacement server on 127.0.0.1, points the app at it and launches the app from its
 * launcher intent as a phone would; with no saved token the app shows its login screen, drawn to
 * screens/login.png in the build folder (target/). With -Dgonnago.facebook_account=<id> of a
 * person who uses the app (stubs/people.json) it also taps "Connect with Facebook" and draws the
 * dashboard to screens/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String account = System.getProperty("gonnago.facebook_account");
		AppHost host = new AppHost(account == null ? AppHost.ANNA : Long.parseLong(account));
		// test-classes' parent: the build folder
		File screens = new File(new File(Start.class.getResource("/").toURI()).getParentFile(), "screens");
		host.launch();
		Activity login = host.follow(LoginActivity.class);
		show(host, login, new File(screens, "login.png"));
		if (account != null) {
			login.findViewById(R.id.login_connect_with_facebook).performClick();
			Activity dashboard = host.follow(DashboardActivity.class);
			host.waitFor(() -> ((TabHost) dashboard.findViewById(android.R.id.tabhost)).getCurrentTabTag() != null);
			show(host, dashboard, new File(screens, "dashboard.png"));
		}
	}

	/** Lets what the app has posted for the next second run (layout and drawing among it), then draws the screen. */
	private static void show(AppHost host, Activity activity, File png) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("GonnaGo shows " + host.picture(activity, png));
	}
}
