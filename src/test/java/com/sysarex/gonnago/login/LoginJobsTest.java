package com.sysarex.gonnago.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.sysarex.gonnago.AppHost;
import com.sysarex.gonnago.dashboard.DashboardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	@Test
	public void logInFromTheLauncherSavesTokenAndUserAndOpensTheDashboard() throws Exception {
		AppHost host = new AppHost(AppHost.ANNA);
		Activity dashboard = host.logIn();
		assertEquals(DashboardActivity.class, dashboard.getClass());
		android.content.SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertNotNull(share.getString("token", null));
		assertEquals(AppHost.ANNA, new JSONObject(share.getString("user", null)).getLong("facebook_id"));
	}
}
