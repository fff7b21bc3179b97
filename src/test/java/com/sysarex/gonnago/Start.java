package com.sysarex.gonnago;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The start command of the README (not a test: surefire runs it only when asked, -Dtest=Start).
 * Starts the replacement server on 127.0.0.1, points the app at it and launches the app from its
 * launcher intent as a phone would; with no saved token the app shows its login screen, drawn to
 * screens/login.png in the build folder (target/). With -Dgonnago.facebook_account=<id> of a
 * person who uses the app (stubs/people.json) it also taps "Connect with Facebook" and draws the
 * dashboard to screens/dashboard.png. It draws at a phone's size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

	@Test
	public void start() throws Exception {
		String account = System.getProperty("gonnago.facebook_account");
		AppHost host = new AppHost(account == null ? AppHost.ANNA : Long.parseLong(account));
		// test-classes' parent: the build folder
		File screens = new File(new File(Start.class.getResource("/").toURI()).getParentFile(), "screens");
		host.launch();
		Activity login = host.follow(LoginActivity.class);
		File loginPicture = show(host, login, new File(screens, "login.png"));
		// Robolectric's native graphics look up their JNI classes on the first picture read from a
		// file, and can abort the JVM when that is on a background thread (the app's image loader).
		BitmapFactory.decodeFile(loginPicture.getPath());
		if (account != null) {
			login.findViewById(R.id.login_connect_with_facebook).performClick();
			Activity dashboard = host.follow(DashboardActivity.class);
			TabHost tabs = (TabHost) dashboard.findViewById(android.R.id.tabhost);
			host.waitFor(() -> tabs.getCurrentTabTag() != null);
			selectFirstTab(tabs);
			show(host, dashboard, new File(screens, "dashboard.png"));
		}
	}

	/**
	 * Does what a phone's TabHost does and Robolectric's does not: the tab indicators go into the tab
	 * bar (Robolectric leaves them on the TabHost, after its content) and the first tab is selected.
	 */
	private static void selectFirstTab(TabHost tabs) {
		TabWidget bar = tabs.getTabWidget();
		while (tabs.getChildCount() > 1) {
			View indicator = tabs.getChildAt(1);
			tabs.removeViewAt(1);
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
			bar.addView(indicator);
		}
		bar.setCurrentTab(0);
		tabs.setCurrentTab(0);
	}

	/**
	 * Lets what the app has posted for the next second run (layout and drawing among it), and what
	 * its background work (pictures) posts within another two seconds, then draws the screen.
	 */
	private static File show(AppHost host, Activity activity, File png) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < 80; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("GonnaGo shows " + host.picture(activity, png));
		return png;
	}
}
