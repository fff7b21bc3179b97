/*
 * Base for fragment-hosting screens that rebuild the app's static OperativeCache from default
 * SharedPreferences each time a screen is created or resumed. The cache holds the token, database
 * helper, analytics tracker, stored user, image fetcher and the Facebook session and user. When
 * the stored user exists but no Facebook session is cached, it either adopts the active session or
 * starts a retrying sign-in. A missing token or a 401 from the API leads to a logout that wipes
 * preferences and the database, finishes screens and schedules a relaunch. Flurry sessions follow
 * the onStart/onStop pair.
 */
package com.sysarex.gonnago;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.sysarex.gonnago.cache.GGDatabaseHelper;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.data.User;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.image.ImageCache;
import com.sysarex.gonnago.utils.image.ImageFetcher;

import java.sql.SQLException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restoring runs on both create and resume. Each step only fills cache entries that are
		// still null, so repeat calls keep the objects already there.
		restoreOC();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		restoreOC();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The Flurry session is opened here and closed in onStop, with the key read from a string
		// resource.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Used only by signInWithFacebook; mCurrentSession carries the session from one retry to the
	 * next.
	 */
	SessionTracker mSessionTracker;
	Session mCurrentSession;

	private static final String IMAGE_CACHE_DIR = "thumbs";

	private void restoreOC() {
		// After a logout has set the flag, every screen based on this class finishes on create or
		// resume instead of restoring.
		if (OperativeCache.logout) {
			finish();
		} else {
			SharedPreferences share = PreferenceManager
					.getDefaultSharedPreferences(this);
			// The token comes from the "token" preference. If it is absent, any screen other than
			// DashboardActivity logs out; DashboardActivity is left running without a token.
			if (OperativeCache.getToken() == null) {
				String token = share.getString("token", null);
				if (token != null) {
					OperativeCache.setToken(token);
				} else {
					if (!(this instanceof DashboardActivity)) logoutClearData();
					
				}
			}
			if (OperativeCache.getDatabase() == null) {
				OperativeCache
						.setDatabase(new GGDatabaseHelper(BaseFragmentActivity.this));
			}
			// The tracker's null check guards the analytics instance, the EasyTracker context and
			// the tracker together, so all three are set in the same pass.
			if (OperativeCache.getGaTracker() == null) {
				OperativeCache
						.setAnalytics(GoogleAnalytics.getInstance(BaseFragmentActivity.this));
				EasyTracker.getInstance().setContext(BaseFragmentActivity.this);
				OperativeCache.setGaTracker(EasyTracker.getTracker());
			}
			// Rebuilds the user from the JSON string under "user". Malformed JSON is only printed,
			// which leaves the user null so the next resume tries again.
			if (OperativeCache.getUser() == null) {
				try {
					if (share.getString("user", null) != null) {
						User user = new User(new JSONObject(share.getString(
								"user", null)));
						OperativeCache.setUser(user);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The fetcher loads 100x100 images, shows the spinner drawable while loading and sets
			// the memory cache share to 0.25. Its cache is attached through this screen's support
			// fragment manager.
			if (OperativeCache.getImageFetcher() == null) {
				ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
						BaseFragmentActivity.this, IMAGE_CACHE_DIR);
				cacheParams.setMemCacheSizePercent(0.25f);
				ImageFetcher mImageFetcher = new ImageFetcher(
						BaseFragmentActivity.this, 100, 100);
				mImageFetcher.setLoadingImage(R.drawable.progress_spinner);
				mImageFetcher.addImageCache(
						BaseFragmentActivity.this.getSupportFragmentManager(),
						cacheParams);
				OperativeCache.setImageFetcher(mImageFetcher);
			}
			// The Facebook steps run only when a user is stored and no session is cached. With no
			// active session, sign-in starts; otherwise the active session is cached and the Graph
			// user is fetched.
			if (share.getString("user", null) != null
					&& OperativeCache.getFacebookSession() == null) {
				if (Session.getActiveSession() == null) {
					signInWithFacebook();
				} else {
					OperativeCache.setFacebookSession(Session
							.getActiveSession());
					setFacebookUser();
				}
			}
		}
	}

	/**
	 * Asks for the Graph user only when none is cached. On failure it reads the error from the
	 * response and shows its message as a long toast.
	 */
	private void setFacebookUser() {
		if (OperativeCache.getFacebookUser() == null) {
			Request.executeMeRequestAsync(OperativeCache.getFacebookSession(),
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								OperativeCache.setFacebookUser(user);
							} else {
								Log.e("", "response.getError().getErrorMessage() " + response.getError().getErrorMessage());
								Toast.makeText(getApplicationContext(),
										response.getError().getErrorMessage(),
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}

	/**
	 * Calls itself repeatedly. It creates a session when there is none or it is closed, asks to
	 * open it for publishing, then calls itself again after 200 ms until the session is opened.
	 * Once opened, it fetches the Graph user. While the login it asked for is still shown (the
	 * session is OPENING) the retry stops, and restoreOC adopts the session when this screen
	 * resumes. A session found in OPENING on another call is closed and the process starts over.
	 */
	private void signInWithFacebook() {
		mSessionTracker = new SessionTracker(BaseFragmentActivity.this,
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {

					}

				}, mCurrentSession, false);

		String applicationId = Utility.getMetadataApplicationId(getBaseContext());
		mCurrentSession = mSessionTracker.getSession();

		// When there is no session or it is closed, a new one is built with the application id
		// from the manifest metadata, made the active session, and kept in mCurrentSession.
		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
			mSessionTracker.setSession(null);
			Session session = new Session.Builder(getBaseContext())
					.setApplicationId(applicationId).build();
			Session.setActiveSession(session);
			mCurrentSession = session;
		}

		if (!mCurrentSession.isOpened()) {
			if (mCurrentSession.getState() != SessionState.OPENING) {
				Session.OpenRequest openRequest = new Session.OpenRequest(
						BaseFragmentActivity.this);

				if (openRequest != null) {

					// Asks for the permissions in Constants.SCOPES for publishing, trying single
					// sign-on first and falling back to another login dialog.
					openRequest.setPermissions(Arrays
							.asList(Constants.SCOPES));

					openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

					mCurrentSession.openForPublish(openRequest);

					// Retry shortly to pick up the opened session
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							// The sleep happens on the background thread, while onPostExecute runs
							// on the main thread, so each retry calls signInWithFacebook from the
							// UI thread.
							SystemClock.sleep(200);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (mCurrentSession.getState() != SessionState.OPENING)
								signInWithFacebook();
							super.onPostExecute(result);
						}
					}.execute();
				}
			} else {
				// The fields are cleared before the active session is closed, so the recursive
				// call finds a closed session and builds a new tracker and session.
				mCurrentSession = null;
				mSessionTracker = null;
				Session.getActiveSession().close();
				
				signInWithFacebook();				
			}
		} else {
			// After the fetch succeeds, the session and user are both cached, so the following
			// setFacebookUser call sees a user and sends no second request.
			Request.executeMeRequestAsync(mCurrentSession,
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								OperativeCache
										.setFacebookSession(Session.getActiveSession());
								OperativeCache.setFacebookUser(user);
								setFacebookUser();

							} else {
								Toast.makeText(getApplicationContext(),
										response.getError().getErrorMessage(),
										Toast.LENGTH_LONG).show();
							}
						}
					});
		}
	}

	/**
	 * Clears the database through the cached helper, or through a new helper when none is cached.
	 * An SQLException is only printed.
	 */
	public void deleteDatabases() {
		if (OperativeCache.getDatabase() != null) {
			try {
				OperativeCache.getDatabase().clearDB();
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
		} else {

			try {
				GGDatabaseHelper data = new GGDatabaseHelper(this);
				data.clearDB();
			} catch (SQLException e) {
				
				e.printStackTrace();
			}
		}
	}

	/**
	 * The Facebook token is cleared from the cached session, or else from the active one. The
	 * logout flag is set before anything finishes, so any other base screen that resumes finishes
	 * too.
	 */
	private void logoutClearData() {
		if (OperativeCache.getFacebookSession() != null) {
			OperativeCache.getFacebookSession().closeAndClearTokenInformation();
		} else if (Session.getActiveSession() != null){
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		deleteDatabases();
		OperativeCache.logout = true;
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(this);
		share.edit().clear().commit();

		finish();
		if (DashboardActivity.getInstance() != null) {
			DashboardActivity.getInstance().finish();
		}
		// The cache is cleared only after this screen and the dashboard were told to finish.
		OperativeCache.clearOC();
		// Relaunch the app shortly after logout
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 1,
				getPackageManager().getLaunchIntentForPackage(
						"com.sysarex.gonnago"),
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// RTC uses wall-clock time 1000 ms ahead and does not wake a sleeping device, so the
		// relaunch waits until it is awake.
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
				mPendingIntent);
	}

	/**
	 * Precondition: the API has at least one error, because get(0) on an empty list throws. Only a
	 * first error with code 401 logs out.
	 */
	public void onTokenErrorCheck(GonnaGoAPI api) {
		if (api.getErrors().get(0).getCode() == 401) {
			logoutClearData();
		}
	}
}
