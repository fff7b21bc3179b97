/*
 * Restores the static OperativeCache for plain Activity screens, running before the superclass on
 * both create and resume. Unlike the fragment base, a missing token is stored as null and does not
 * log out. The image fetcher is built only while DashboardActivity is alive, because its fragment
 * manager holds the cache. The cached Facebook session is filled from the active session, and the
 * Graph user is then fetched when it is missing.
 */
package com.sysarex.gonnago;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.sysarex.gonnago.cache.GGDatabaseHelper;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.data.User;
import com.sysarex.gonnago.utils.image.ImageCache;
import com.sysarex.gonnago.utils.image.ImageFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRestoringActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restoring happens before the call up to Activity.onCreate, which is the opposite order
		// to BaseFragmentActivity.
		restoreOC();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		restoreOC();
		super.onResume();
	}

	private static final String IMAGE_CACHE_DIR = "thumbs";

	private void restoreOC() {
		if (OperativeCache.logout) {
			finish();
		} else {
			SharedPreferences share = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Copies the preference even when it is absent, so the token can stay null with no
			// logout.
			if (OperativeCache.getToken() == null)
				OperativeCache.setToken(share.getString("token", null));
			if (OperativeCache.getDatabase() == null) {
				OperativeCache
						.setDatabase(new GGDatabaseHelper(BaseRestoringActivity.this));
			}
			if (OperativeCache.getGaTracker() == null) {
				OperativeCache
						.setAnalytics(GoogleAnalytics.getInstance(BaseRestoringActivity.this));
				EasyTracker.getInstance().setContext(BaseRestoringActivity.this);
				OperativeCache.setGaTracker(EasyTracker.getTracker());
			}
			if (OperativeCache.getUser() == null) {
				try {
					if (share.getString("user", null) != null) {
						User user = new User(new JSONObject(share.getString("user",
								null)));
						OperativeCache.setUser(user);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (OperativeCache.getImageFetcher() == null) {
				// A plain Activity has no support fragment manager, so the dashboard's is
				// borrowed. While the dashboard is gone the fetcher stays null, and a later resume
				// tries again.
				if (DashboardActivity.getInstance() != null) {
					ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
							BaseRestoringActivity.this, IMAGE_CACHE_DIR);
					cacheParams.setMemCacheSizePercent(0.25f);
					ImageFetcher mImageFetcher = new ImageFetcher(
							BaseRestoringActivity.this, 100, 100);
					mImageFetcher.setLoadingImage(R.drawable.progress_spinner);
					mImageFetcher
							.addImageCache(DashboardActivity.getInstance()
									.getSupportFragmentManager(), cacheParams);
							OperativeCache.setImageFetcher(mImageFetcher);
				}
			}
		}
		// These Facebook steps sit outside the logout check; the Graph user is asked for only
		// while no logout is flagged and there is a Facebook session.
		if (OperativeCache.getFacebookSession() == null)
			OperativeCache.setFacebookSession(Session.getActiveSession());
		// Failure shows the response's error message as a long toast; success caches the Graph
		// user so later calls send no request.
		if (OperativeCache.getFacebookUser() == null && !OperativeCache.logout
				&& OperativeCache.getFacebookSession() != null) {
			Request.executeMeRequestAsync(OperativeCache.getFacebookSession(),
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								OperativeCache.setFacebookUser(user);
							} else {
								Toast.makeText(getApplicationContext(),
										response.getError().getErrorMessage(),
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}
}
