/*
 * Starts the app's main dashboard. It checks connectivity, then uses the saved token to choose one
 * of three paths: open login, reuse a Facebook session already cached in OperativeCache, or have
 * the server check the token first. Setup runs as a chain of callbacks: restoreSession prepares
 * the caches and the filter field and loads Facebook friends, that load's finish loads trips, and
 * the trips finish builds the tabs, registers for push and sets up analytics. The four tabs swap
 * fragments by tag and share one filter text field, whose text is kept per tab in keyWord,
 * location or friend. A static instance, set in onCreate and onResume, lets other code reach the
 * activity.
 */
package com.sysarex.gonnago.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.BaseFragmentActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.GGDatabaseHelper;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.User;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.FilterStringListener;
import com.sysarex.gonnago.listeners.OnLoadListener;
import com.sysarex.gonnago.login.LoginActivity;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.image.ImageCache;
import com.sysarex.gonnago.utils.image.ImageFetcher;
import com.sysarex.gonnago.widgets.AppActionBar;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the dashboard state. The loading dialog, the tab widgets and the filter field are created
 * once and reused by later callbacks.
 */
public class DashboardActivity extends BaseFragmentActivity {

	private EditText mFilterStringET;
	private FilterStringListener mFilterStringListener;
	private TabHost tabHost;
	private TabWidget tabWidget;
	private RelativeLayout filters;
	private ProgressDialog progress;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	// static reference to the current instance, reachable through
	// getInstance()
	private static DashboardActivity instance;
	/**
	 * Filter text remembered per tab by the text watcher; only keyWord is written back into the
	 * field when its tab is shown again.
	 */
	private String keyWord = "";
	private String friend = "";
	private String location = "";
	/**
	 * Kept across passes of signInWithFacebook, which rebuilds the tracker on each pass from the
	 * current session.
	 */
	SessionTracker mSessionTracker;
	Session mCurrentSession;
	public GCMReceiver mGCMReceiver;
	private IntentFilter mOnRegisteredFilter;
	private AppActionBar bar;
	/**
	 * Counts failed token checks. It is reset to zero on a success and after the last retry gives
	 * up.
	 */
	private int retries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setInstance(this);
		setContentView(R.layout.activity_main);
		bar = (AppActionBar) findViewById(R.id.action_bar);
		bar.setActivity(this);
		// Cleared on each create so that onResume registers the push receiver and the instance
		// again.
		OperativeCache.logout = false;
		startDashboard();

	}

	// Checks internet connection
	public Boolean IsInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null result for the mobile network type is skipped before its state is read; Wi-Fi is
		// tried next.
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
				return true;
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
			return true;

		return false;

	}

	private void startDashboard() {
		if (IsInternetConnected(this)) {
			// The dialog is created and shown only on the first connected pass. A later pass, such
			// as one from Retry, reuses the existing dialog.
			if (progress == null) {
				progress = new ProgressDialog(this);
				progress.setTitle("Loading");
				progress.setCancelable(false);
				if (!progress.isShowing() && !isFinishing()) {
					progress.show();
				}
			}
			SharedPreferences share = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Check shared preferences for saved token
			if (share.getString("token", null) == null) {
				// The activity finishes before login starts, so going back from login doesn't
				// return to a dashboard without a token.
				progress.cancel();
				finish();
				startActivity(new Intent(this, LoginActivity.class));
				// No session, go to login
			} else if (OperativeCache.getFacebookSession() != null
					&& OperativeCache.getFacebookUser() != null) {
				// Check for a session
				restoreSession();
				signInWithFacebook();
				/* Check if token is valid */
			} else {
				restoreSession();
				// The server checks the token. Caches are restored before the reply arrives, so
				// loading starts in parallel with the check.
				GonnaGoHttpClient.checkToken(
						share.getString("token", null),
						new AsyncHttpResponseHandler() {
							public void onSuccess(int code, String response) {
								retries = 0;
								try {
									GonnaGoAPI api = new GonnaGoAPI(response);
									// A rejected token clears every default preference (token,
									// user, device token), closes Facebook, empties the database
									// and opens login.
									if (api.hasErrors()) {
										SharedPreferences share = PreferenceManager
												.getDefaultSharedPreferences(DashboardActivity.this);
										share.edit().clear().commit();
										progress.cancel();
										finish();
										// Facebook logout
										if (Session.getActiveSession() != null) {
											Session.getActiveSession()
													.closeAndClearTokenInformation();
										}
										deleteDatabases();
										startActivity(new Intent(
												DashboardActivity.this,
												LoginActivity.class));
									} else {
										// The token is accepted; only the Facebook session is set
										// up here, because data loading was already started by
										// restoreSession.
										signInWithFacebook();

									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								super.onSuccess(code, response);
							}

							public void onFailure(Throwable e) {
								// A failed check is sent again a few times, without rerunning the
								// start sequence; then the loading dialog closes and the user is told.
								if (retries++ < Constants.RETRIES) GonnaGoHttpClient.checkToken(share.getString("token", null), this); else {
									retries = 0;
									progress.cancel();
									Toast.makeText(DashboardActivity.this, R.string.error_network_not_available, Toast.LENGTH_LONG).show();
								}
								super.onFailure(e);
							}
						});
			}
		} else {
			// No internet connection, retry
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setTitle(R.string.error_network_not_available);
			alert.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Retry reruns the whole start sequence, which checks connectivity
							// again.
							startDashboard();
						}
					});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DashboardActivity.this.finish();
						}
					});

			alert.show();
		}
	}

	/**
	 * Copies the saved token and user JSON into OperativeCache. If the user string doesn't parse,
	 * the error is printed and a null user is cached.
	 */
	private void restoreSession() {
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(this);
		OperativeCache.setToken(share.getString("token", null));
		User user = null;
		try {
			user = new User(new JSONObject(share.getString("user", null)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OperativeCache.setUser(user);
		// The background step is empty; the task only posts the setup to onPostExecute on the UI
		// thread. setFilters runs before getFBFriends because the tab listener built later uses
		// the filter field.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(Void... params) {

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				DashboardActivity.this.setImageFetcher();
				DashboardActivity.this.setDBHelper();
				DashboardActivity.this.setFilters();
				DashboardActivity.this.getFBFriends();
				// Shows the count of cached notifications on the action bar.
				bar.setNotifications(OperativeCache.getNotifications().size());
				super.onPostExecute(result);
			}

		}.execute();

	}

	/**
	 * Brings the Facebook session to the opened state by repeated passes. It builds a session if
	 * none is usable, asks for publish permissions if the session is not open, and fetches the
	 * "me" user once it is open.
	 */
	private void signInWithFacebook() {
		mSessionTracker = new SessionTracker(this,
				new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {

					}
				}, mCurrentSession, false);
		String applicationId = Utility.getMetadataApplicationId(getBaseContext());
		mCurrentSession = mSessionTracker.getSession();

		// With no session, or a closed one, a new session is built from the application id in the
		// manifest metadata and made the active session.
		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
			mSessionTracker.setSession(null);
			Session session = new Session.Builder(getBaseContext())
					.setApplicationId(applicationId).build();
			Session.setActiveSession(session);
			mCurrentSession = session;
		}

		if (!mCurrentSession.isOpened()) {
			// Log in
			if (mCurrentSession.getState() != SessionState.OPENING) {
				Session.OpenRequest openRequest = new Session.OpenRequest(this);

				if (openRequest != null) {
					openRequest.setPermissions(Arrays.asList(Constants.SCOPES));
					openRequest
							.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
					mCurrentSession.openForPublish(openRequest);

					// This waits 200 ms off the UI thread and then runs sign-in again on the UI
					// thread. Each pass rechecks the session until it is opened and the "me"
					// request is sent; while the login it asked for is still shown (OPENING) the
					// passes stop.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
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
				// Reached when a pass finds the session already OPENING. The session is closed and
				// the references are dropped, so the recursive pass finds a closed session and
				// builds a fresh one.
				mCurrentSession = null;
				mSessionTracker = null;
				Session.getActiveSession().close();
				signInWithFacebook();
			}
		} else {
			// On success, the session and user are cached, so the next startDashboard takes the
			// cached-session branch. On failure, the error message from the response is toasted.
			Request.executeMeRequestAsync(mCurrentSession,
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user,
								Response response) {
							if (user != null) {
								OperativeCache
										.setFacebookSession(Session.getActiveSession());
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

	// This method is called when friends are retrieved
	protected void getTrips() {
		// The listener is one-shot and removes itself on finish. Tabs are built only while tabHost
		// is null, so later trip loads don't rebuild them.
		OperativeCache.getTripsRepository().setOnLoadListener(
				new OnLoadListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish() {
						if (tabHost == null) {
							DashboardActivity.this.setTabs();
						}
						// The dialog is cancelled only if it is showing and the activity is not
						// finishing.
						if (progress != null && progress.isShowing()
								&& !isFinishing()) {
							progress.cancel();
						}
						OperativeCache.getTripsRepository()
								.setOnLoadListener(null);
					}
				});
		OperativeCache.getTripsRepository().getTrips();

	}

	/**
	 * Builds the tab host once. Each tab switch detaches every known fragment and then attaches or
	 * adds only the chosen one in realtabcontent. Fragments are kept by tag, so their state
	 * survives a switch.
	 */
	private void setTabs() {
		// Load Matches
		OperativeCache.getMyMatches();
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		filters = (RelativeLayout) findViewById(R.id.dashboard_filters);
		TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {

				FragmentManager fm = DashboardActivity.this
						.getSupportFragmentManager();
				DateFragment dateFragment = (DateFragment) fm
						.findFragmentByTag("date");
				KeywordFragment keywordFragment = (KeywordFragment) fm
						.findFragmentByTag("keyword");
				DestinationFragment placeFragment = (DestinationFragment) fm
						.findFragmentByTag("place");
				FriendsFragment friendsFragment = (FriendsFragment) fm
						.findFragmentByTag("friends");
				FragmentTransaction ft = fm.beginTransaction();

				if (dateFragment != null) {
					ft.detach(dateFragment);
				}
				if (keywordFragment != null) {
					ft.detach(keywordFragment);
				}
				if (placeFragment != null) {
					ft.detach(placeFragment);
				}
				if (friendsFragment != null) {
					ft.detach(friendsFragment);
				}
				// Tags are the lower-cased tab labels set in addTab. Any tag other than date,
				// keyword or place takes the friends branches below.
				if (tabId.equalsIgnoreCase("date")) {
					// A height of 1 pixel collapses the filter bar; only the keyword tab opens it,
					// to 90 pixels.
					filters.getLayoutParams().height = 1;
					mFilterStringET.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mFilterStringET
							.getWindowToken(), 0);
					filters.findViewById(R.id.dashboard_filter_string)
							.setVisibility(View.INVISIBLE);
				} else {
					filters.findViewById(R.id.dashboard_filter_string)
							.setVisibility(View.VISIBLE);
					if (tabId.equalsIgnoreCase("keyword")) {
						mFilterStringET.setHint("Filter by place, trip, friend");
						// Setting the text fires the watcher in setFilters. The listener therefore
						// gets the restored keyword here, and an empty string on the place and
						// friends tabs, where the text is cleared.
						mFilterStringET.setText(keyWord);
						filters.getLayoutParams().height = 90;
					} else if (tabId.equalsIgnoreCase("place")) {
						filters.getLayoutParams().height = 1;
						mFilterStringET.setText(null);
						mFilterStringET.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mFilterStringET
								.getWindowToken(), 0);
						mFilterStringET.setHint(null);
					} else {
						filters.getLayoutParams().height = 1;
						mFilterStringET.setText(null);
						mFilterStringET.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mFilterStringET
								.getWindowToken(), 0);
						mFilterStringET.setHint(null);
					}
				}

				if (tabId.equalsIgnoreCase("keyword")) {
					if (keywordFragment == null) {
						ft.add(R.id.realtabcontent, new KeywordFragment(),
								"keyword");
					} else {
						ft.attach(keywordFragment);
					}
				} else if (tabId.equalsIgnoreCase("date")) {
					if (dateFragment == null) {
						ft.add(R.id.realtabcontent, new DateFragment(), "date");
					} else {
						ft.attach(dateFragment);
					}
				} else if (tabId.equalsIgnoreCase("place")) {
					if (placeFragment == null) {
						ft.add(R.id.realtabcontent,
								new DestinationFragment(), "place");
					} else {
						ft.attach(placeFragment);
					}
				} else {
					if (friendsFragment == null) {
						ft.add(R.id.realtabcontent,
								new FriendsFragment(), "friends");
					} else {
						ft.attach(friendsFragment);
					}
				}
				if (ft != null)
					ft.commitAllowingStateLoss();
			}
		};

		// Setting tabchangelistener for the tab
		tabHost.setOnTabChangedListener(tabChangeListener);

		// Adding tabs; the tab tag is the lower-cased label
		addTab(R.string.date, R.drawable.date);
		addTab(R.string.keyword, R.drawable.search);
		addTab(R.string.destination, R.drawable.places);
		addTab(R.string.friends, R.drawable.friends);

		/* Register Device */
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (mGCMReceiver == null) {
			mGCMReceiver = new GCMReceiver();
		}
		if (mOnRegisteredFilter == null) {
			mOnRegisteredFilter = new IntentFilter();
			mOnRegisteredFilter
					.addAction("com.lc.firstnationalbb.gcm.ON_REGISTERED");
		}
		if (mGCMReceiver != null && mOnRegisteredFilter != null) {
			registerReceiver(mGCMReceiver, mOnRegisteredFilter);
		}
		if (!regId.equals("")) {
			sendIdToServer(regId);
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("device_token", regId).commit();
		} else {
			GCMRegistrar.register(DashboardActivity.this, "YOUR_GCM_SENDER_ID");
		}
		/* End of Register */

		if(OperativeCache.getAnalytics()==null){
		OperativeCache.setAnalytics(GoogleAnalytics
				.getInstance(DashboardActivity.this));
		// Initialize an Google Analytics Tracker
		EasyTracker.getInstance().setContext(DashboardActivity.this);
		// Get the tracker from Google Analytics
		EasyTracker.getInstance();
		OperativeCache.setGaTracker(EasyTracker.getTracker());
		}
		// The dialog is built through onCreateDialog, which passes the id to DialogFactory.
		if(OperativeCache.firstLogin)
			showDialog(DialogFactory.TUTORIAL_DLG_ID);
	}

	/**
	 * Creates one shared fetcher for 100×100 thumbnails, with a memory cache of a quarter of the
	 * available memory, backed by the "thumbs" cache directory. It is created only when
	 * OperativeCache has none.
	 */
	private void setImageFetcher() {
		if (OperativeCache.getImageFetcher() == null) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(instance,
					IMAGE_CACHE_DIR);
			cacheParams.setMemCacheSizePercent(0.25f);
			ImageFetcher mImageFetcher = new ImageFetcher(instance, 100, 100);
			mImageFetcher.setLoadingImage(R.drawable.progress_spinner);
			mImageFetcher.addImageCache(getSupportFragmentManager(),
					cacheParams);
			OperativeCache.setImageFetcher(mImageFetcher);
		}
	}

	/**
	 * Creates the database helper only when none is cached, so every screen shares one helper.
	 */
	private void setDBHelper() {
		if (OperativeCache.getDatabase() == null) {
			OperativeCache.setDatabase(new GGDatabaseHelper(this));
		}
	}

	/**
	 * The tag is the label in lower case, and tab switching matches on it. DummyTabContent fills
	 * the tab's required content, because the real views are fragments added to realtabcontent.
	 */
	private void addTab(int labelId, int labelIcon) {
		String labelText = getString(labelId);
		TabHost.TabSpec tSpec = tabHost.newTabSpec(labelText.toLowerCase());
		View tabIndicator = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.tab_indicator, null);
		ImageView tabIcon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		TextView tabTitle = (TextView) tabIndicator.findViewById(R.id.tab_title);
		tabTitle.setText(labelText);

		tabIcon.setImageResource(labelIcon);
		tSpec.setIndicator(tabIndicator);
		tSpec.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tSpec);
	}

	/**
	 * Connects the shared filter field. Its text is sent to the current FilterStringListener,
	 * stored for the current tab, and edited by hand for Enter and Delete.
	 */
	public void setFilters() {
		mFilterStringET = (EditText) findViewById(R.id.dashboard_filter_string_et);
		mFilterStringET.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (mFilterStringListener != null) {
					mFilterStringListener.onStringChanged(s.toString());
				}
				// Text typed on any tab other than keyword or place, the date tab included, is
				// stored in friend.
				if (tabHost.getCurrentTabTag().equalsIgnoreCase("keyword")) {
					keyWord = s.toString();
				} else if (tabHost.getCurrentTabTag().equalsIgnoreCase("place")) {
					location = s.toString();
				} else {
					friend = s.toString();
				}
			}
		});
		mFilterStringET.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					v.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mFilterStringET
							.getWindowToken(), 0);
				}
				// Removes the selection, or the character before the cursor. For "trip" with the
				// cursor at 4, start becomes 3, giving "tri" with the cursor at 3. With 1..3
				// selected, the result is "tp" with the cursor at 1. With the cursor at 0, nothing
				// changes.
				if (keyCode == KeyEvent.KEYCODE_DEL
						&& event.getAction() == KeyEvent.ACTION_UP) {
					int start = mFilterStringET.getSelectionStart();
					int end = mFilterStringET.getSelectionEnd();
					String currentText = mFilterStringET.getText().toString();
					if (start != end) {
						mFilterStringET.setText(currentText.substring(0, start)
								+ currentText.substring(end, currentText
										.length()));
						mFilterStringET.setSelection(start);
					} else {
						start = end - 1;
						if (start >= 0) {
							mFilterStringET.setText(currentText.substring(0,
									start)
									+ currentText.substring(end, currentText
											.length()));
							mFilterStringET.setSelection(start);
						}
					}
				}
				// Only Enter and Delete, handled by hand here, are consumed; other keys edit the
				// text as usual.
				return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DEL;
			}
		});
	}

	public FilterStringListener getFilterStringListener() {
		return mFilterStringListener;
	}

	public void setFilterStringListener(FilterStringListener filterStringListener) {
		mFilterStringListener = filterStringListener;
	}

	// Use static context to access instance
	public static DashboardActivity getInstance() {
		return instance;
	}

	/**
	 * After a logout the activity neither registers the receiver again nor becomes the static
	 * instance.
	 */
	protected void onResume() {
		super.onResume();
		if(!OperativeCache.logout){
		if (mGCMReceiver != null && mOnRegisteredFilter != null) {
			registerReceiver(mGCMReceiver, mOnRegisteredFilter);
		}
		setInstance(this);
	}
	}

	public void setInstance(DashboardActivity instance) {
		DashboardActivity.instance = instance;
	}

	/**
	 * A one-shot listener: when the friends have loaded, trips load next and the listener removes
	 * itself.
	 */
	private void getFBFriends() {
		OperativeCache.getFbFriendsRepository().setOnLoadListener(
				new OnLoadListener() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish() {
						DashboardActivity.this.getTrips();
						OperativeCache.getFbFriendsRepository()
								.setOnLoadListener(null);
					}
				});
		OperativeCache.getFbFriendsRepository().getFbFriends();
	}

	/**
	 * Does not call super, so no view or fragment state is written into the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/* Register Methods */
	private void sendIdToServer(final String regId) {
		RequestParams params = new RequestParams();
		params.put("device_type", "android");
		params.put("udid", getUDID());
		params.put("device_token", regId);
		params.put("token", OperativeCache.getToken());
		GonnaGoHttpClient.pushSet(params, new AsyncHttpResponseHandler() {
			public void onSuccess(String response) {
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * Builds a device id from three strings. When a value is null, string concatenation turns it
	 * into "null". The high 64 bits come from the Android id's hash. The low bits combine the
	 * device id's hash shifted up 32 bits with the SIM serial's hash. The same inputs always give
	 * the same id.
	 */
	public String getUDID() {

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		return deviceId;

	}

	/**
	 * unregisterReceiver throws if the receiver isn't registered; that exception is ignored here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mGCMReceiver != null && mOnRegisteredFilter != null) {
			try {
				unregisterReceiver(mGCMReceiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Every dialog id, including the tutorial shown from setTabs, is built by DialogFactory.
	 */
	protected Dialog onCreateDialog(int id) {
		return DialogFactory.getDialogById(id, this, null);
	}

	/**
	 * Clears the cached database. When none is cached, a temporary helper is used. An SQLException
	 * is only printed.
	 */
	@Override
	public void deleteDatabases() {
		if (OperativeCache.getDatabase() != null) {
			try {
				OperativeCache.getDatabase().clearDB();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				new GGDatabaseHelper(this).clearDB();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles registration broadcasts. A broadcast is acted on only if its id equals the one
	 * GCMRegistrar has stored; the id is then sent to the server and saved as device_token.
	 */
	private class GCMReceiver extends BroadcastReceiver {

		public GCMReceiver() {
			super();
		}

		public void onReceive(Context context, Intent intent) {
			String regId = intent.getStringExtra("registration_id");
			String storedRegId = GCMRegistrar.getRegistrationId(context);
			if (regId == null || !regId.equals(storedRegId)) {
				return;
			}
			sendIdToServer(regId);
			SharedPreferences shared = PreferenceManager
					.getDefaultSharedPreferences(DashboardActivity.this);
			shared.edit().putString("device_token", regId).commit();
		}
	}

}
