/*
 * Runs the login screen, where the button starts signInWithFacebook. That method builds or reuses
 * a Facebook session, opens it for publishing and calls itself again every 200 ms until the
 * session is open, then fetches the Graph user and calls signInWithFB. signInWithFB posts the user
 * id, an encrypted copy and a device id to the GonnaGo server and retries when no reply arrives.
 * On success it stores the token and user in OperativeCache and shared preferences, then switches
 * to the dashboard. The running flag is set on create, resume and activity result and cleared on
 * pause; it gates the progress dialogs and ends the sign-in loop. While the screen is resumed, a
 * Handler cycles the background through nine transition drawables every four seconds.
 */
package com.sysarex.gonnago.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.BaseActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.MCrypt;
import com.sysarex.gonnago.utils.text.TextFormatters;

import exception.CustomExceptionHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;

@SuppressWarnings("deprecation")
public class LoginActivity extends BaseActivity
{
	public static final int TERMS_INTENT = 100;
	private Button facebookConnectButton;
	/**
	 * The session being opened or used; it is cleared when an attempt is abandoned, so the next
	 * pass builds a fresh one.
	 */
	Session mCurrentSession;
	SessionTracker mSessionTracker;
	ProgressDialog progressLogin;
	/**
	 * True between resume and pause; while false, signInWithFacebook returns at once and no
	 * progress dialog is shown.
	 */
	private boolean running = false;
	/**
	 * Counts failed server calls that arrived with no response body; it is reset to 0 on success
	 * or once the user has been told.
	 */
	private int retries;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		setContentView(R.layout.activity_login);
		running = true;

		// Reaching the login screen clears the logout flag held in OperativeCache.
		OperativeCache.logout = false;

		// Uncaught exceptions from any thread go to CustomExceptionHandler, which is given a logs
		// folder on external storage.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(Environment.getExternalStorageDirectory() + "/gonnago/logs", null));

		// Shows the first background at once; the first tick of run loads this same drawable
		// again, because bgID goes from 0 to 1.
		TransitionDrawable transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition1);

		findViewById(R.id.inner_content).setBackgroundDrawable(transition);

		// The alert does not block, so the rest of onCreate still runs whether or not Play
		// Services is present.
		boolean googlePlayServiceOK = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
		if (!googlePlayServiceOK)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("This application requires Google Play Services to be installed.");
			alert.setPositiveButton("Install", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// The market: scheme needs a store app; without one,
						// ActivityNotFoundException is thrown and the web page opens instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
					}
					catch (ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
					}
				}

			});
			alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();

				}
			});

			alert.show();
		}

		facebookConnectButton = (Button) findViewById(R.id.login_connect_with_facebook);
		TextView text1 = (TextView) findViewById(R.id.login_text1);
		facebookConnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				// The button stays disabled during an attempt so repeated taps cannot start
				// parallel logins; the failing branches enable it again.
				facebookConnectButton.setClickable(false);
				signInWithFacebook();
			}
		});

		try
		{
			TextFormatters.setFont(text1, R.raw.enzoot_medi, this.getApplicationContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The base class onCreate runs last here, after the layout and the button listener are in
		// place.
		super.onCreate(savedInstanceState);
	}

	private void signInWithFacebook()
	{
		if ((!IsInternetConnected(this)) || (!running))
		{
			// When paused, the attempt is dropped silently; only a resumed screen shows the
			// network toast.
			if (running)
			{
				Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
			}
			facebookConnectButton.setClickable(true);
			return;
		}
		// Called again (the retry, or back from Facebook): the earlier call's dialog closes first
		if (progressLogin != null)
		{
			progressLogin.cancel();
		}
		progressLogin = new ProgressDialog(this);
		progressLogin.setTitle("Facebook authorization");
		progressLogin.setCancelable(false);
		// No dialog is shown on an activity that is paused or finishing.
		if ((!progressLogin.isShowing()) && (running) && (!isFinishing()))
		{
			progressLogin.show();
		}

		// The tracker's status callback is empty; state changes are picked up by the 200 ms
		// re-entry below instead.
		mSessionTracker = new SessionTracker(this, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception)
			{}
		}, mCurrentSession, false);

		String applicationId = Utility.getMetadataApplicationId(getBaseContext());
		mCurrentSession = mSessionTracker.getSession();

		// A missing or closed session is replaced by one built with the manifest's application id
		// and made the active session, so the later getActiveSession calls return it.
		if ((mCurrentSession == null) || (mCurrentSession.getState().isClosed()))
		{
			mSessionTracker.setSession(null);

			Session.Builder builder = new Session.Builder(getBaseContext()).setApplicationId(applicationId);

			Session session = builder.build();
			Session.setActiveSession(session);
			mCurrentSession = session;
		}

		// Three outcomes: a session that is neither open nor opening starts opening, one stuck in
		// OPENING is closed and restarted, and an open one moves on to fetching the user.
		if (!mCurrentSession.isOpened())
		{
			if (mCurrentSession.getState() != SessionState.OPENING)
			{
				Session.OpenRequest openRequest = new Session.OpenRequest(this);
				if (openRequest != null)
				{
					openRequest.setPermissions(Arrays.asList(Constants.SCOPES));
					openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
					// SSO_WITH_FALLBACK tries the Facebook app first and a web dialog otherwise;
					// the result comes back through onActivityResult.
					mCurrentSession.openForPublish(openRequest);
					facebookConnectButton.setClickable(true);
					// Schedules another pass after 200 ms: the sleep runs off the main thread and
					// signInWithFacebook runs back on it in onPostExecute. The loop stops once
					// running is false or the network is down.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params)
						{
							SystemClock.sleep(200);
							return null;
						}

						protected void onPostExecute(Void result)
						{
							signInWithFacebook();
							super.onPostExecute(result);
						}

					}.execute();
				}
			}
			else
			{
				// A session left in OPENING is discarded: both references are cleared, the active
				// session is closed and sign-in restarts from a new session.
				mCurrentSession = null;
				mSessionTracker = null;
				Session.getActiveSession().close();
				signInWithFacebook();
			}

		}
		else if ((IsInternetConnected(this)) && (running))
		{
			if ((progressLogin != null) && (progressLogin.isShowing()) && (running))
			{
				progressLogin.cancel();
			}

			// A second dialog covers the Graph request; the authorization dialog is closed first.
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setTitle("Getting Facebook user data");
			progress.setCancelable(false);
			if ((!progress.isShowing()) && (running) && (!isFinishing()))
			{
				progress.show();
			}

			// On success the session and user are cached, because signInWithFB reads the user id
			// from OperativeCache rather than taking parameters.
			Request.executeMeRequestAsync(mCurrentSession, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response)
				{
					Log.e("LA", "response" + response);
					if ((progress != null) && (progress.isShowing()) && (running))
					{
						progress.cancel();
					}

					if (user != null)
					{
						OperativeCache.setFacebookSession(Session.getActiveSession());
						OperativeCache.setFacebookUser(user);

						signInWithFB();
					}
					else
					{
						// A null user means the request failed, so the message comes from
						// response.getError().
						Toast.makeText(getApplicationContext(), response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
						facebookConnectButton.setClickable(true);
					}
				}
			});
		}
		else
		{
			// Reached only if the network dropped between the check at the top and this one,
			// because a paused screen has already returned.
			if ((progressLogin != null) && (progressLogin.isShowing()) && (running))
			{
				progressLogin.cancel();
			}
			Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
			facebookConnectButton.setClickable(true);
		}
	}

	private void signInWithFB()
	{
		OperativeCache.getFbFriendsRepository().setOnLoadListener(null);
		RequestParams params = new RequestParams();
		params.put("user_id", OperativeCache.getFacebookUser().getId());
		MCrypt mcrypt = new MCrypt();

		/* Encrypt */
		String encrypted;
		try
		{
			// If encryption throws, crypted_id is left out and the request is still sent with
			// user_id and udid.
			encrypted = mcrypt.encrypt(OperativeCache.getFacebookUser().getId());
			params.put("crypted_id", encrypted);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		params.put("udid", getUDID());

		GonnaGoHttpClient.loginWithFacebook(params, new AsyncHttpResponseHandler() {
			// Each request, including each retry, gets its own handler, so onFinish closes the
			// dialog that this handler opened.
			ProgressDialog progress;

			@Override
			public void onStart()
			{
				progress = new ProgressDialog(LoginActivity.this);
				progress.setTitle("GonnaGo authorization");
				progress.setCancelable(false);
				if ((!progress.isShowing()) && (running) && (!isFinishing()))
				{
					progress.show();
				}
				super.onStart();
			}

			@Override
			public void onFinish()
			{
				if ((progress != null) && (progress.isShowing()) && (running))
				{
					progress.cancel();
				}

				super.onFinish();
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				Log.e("loginWithFacebook", "onFailure content: " + content);
				// Only a failure with no body counts as an unreachable server; a failure that
				// carries a body is only logged.
				if (content == null)
				{
					// An unreachable server is asked again Constants.RETRIES times, then the user is told
					if (retries++ < Constants.RETRIES)
					{
						// retries is compared before it is incremented, so with RETRIES at 3 the
						// failures seen at counts 0, 1 and 2 retry, and the fourth failure shows
						// the toast and resets the counter.
						signInWithFB();
					}
					else
					{
						retries = 0;
						Toast.makeText(LoginActivity.this, getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
					}
				}
				super.onFailure(error, content);
			}

			@Override
			public void onSuccess(int statusCode, String content)
			{
				// The response carries the session token, so only the status is logged
				Log.e("loginWithFacebook", "onSuccess status: " + statusCode);
				retries = 0;
				try
				{
					// GonnaGoAPI parses the body; when it reports errors, the user goes to
					// LoginSecondActivity instead of the dashboard.
					GonnaGoAPI api = new GonnaGoAPI(content);
					if (api.hasErrors())
					{
						finish();
						startActivity(new Intent(getApplicationContext(), LoginSecondActivity.class));
					}
					else
					{
						OperativeCache.setToken(api.getToken());
						OperativeCache.setUser(api.getUser());
						// Token, user JSON and terms_accepted=true go into the default shared
						// preferences, each through its own synchronous commit.
						SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
						share.edit().putString("token", api.getToken()).commit();
						share.edit().putString("user", api.getUser().toJSON().toString()).commit();
						share.edit().putBoolean("terms_accepted", true).commit();

						// Finishing first removes the login screen from the back stack, so Back
						// from the dashboard does not return here.
						finish();
						startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// A body that fails to parse is reported with the same network-error message.
					Toast.makeText(LoginActivity.this, getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
				}

				super.onSuccess(statusCode, content);
			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult runs before onResume, so running is set here to let the sign-in pass
		// continue.
		running = true;
		if (data != null)
		{
			try
			{
				// Any exception here, including a missing active session, ends the attempt with a
				// toast and re-enables the button.
				Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
				signInWithFacebook();
			}
			catch (Exception e)
			{
				Toast.makeText(this, "Facebook application error", Toast.LENGTH_LONG).show();
				facebookConnectButton.setClickable(true);
			}
		}
		else
		{
			// No result data ends the attempt: the dialog closes, the session references are
			// cleared and the active session is closed, so the next tap starts fresh.
			if ((progressLogin != null) && (progressLogin.isShowing()) && (running))
			{
				progressLogin.cancel();
			}
			Toast.makeText(this, "Facebook authentication error", Toast.LENGTH_LONG).show();
			mCurrentSession = null;
			mSessionTracker = null;
			Session.getActiveSession().close();
			facebookConnectButton.setClickable(true);
		}
	}

	void getFBHash()
	{
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo("com.lc.gonnago", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String something = new String(Base64.encode(md.digest(), 0));
				Log.e("Hash key", something);
			}
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			Log.e("Name not found", e1.toString());
		}
		catch (NoSuchAlgorithmException e)
		{
			Log.e("No such an algorithm", e.toString());
		}
		catch (Exception e)
		{
			Log.e("Exception", e.toString());
		}
	}

	/**
	 * Builds a device id from the Android id, the device id and the SIM serial. Each is prefixed
	 * with "", so a null value becomes the text "null" instead of throwing. The same three values
	 * always give the same id.
	 */
	public String getUDID()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// The high 64 bits are the Android id's hash; the low 64 bits hold the device hash in the
		// upper half and the serial hash in the lower half. For example, hashes 0x1 and 0x2 give
		// low bits 0x0000000100000002.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();
		return deviceId;
	}

	/**
	 * Index of the last background shown, from 1 to 9; case 9 sets it back to 0, so the tick after
	 * it loads background 1.
	 */
	private int bgID = 0;
	Handler handler = new Handler();
	/**
	 * Each tick loads the next transition, starts a 700 ms crossfade and posts itself again 4000
	 * ms later; onPause removes the pending tick.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run()
		{
			TransitionDrawable transition = null;
			bgID++;
			switch (bgID)
			{
			case 1:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition1);
				break;
			case 2:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition2);
				break;
			case 3:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition3);
				break;
			case 4:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition4);
				break;
			case 5:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition5);
				break;
			case 6:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition6);
				break;
			case 7:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition7);
				break;
			case 8:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition8);
				break;
			case 9:
				transition = (TransitionDrawable) getResources().getDrawable(R.drawable.login_bg_transition9);
				bgID = 0;
				break;
			}

			findViewById(R.id.inner_content).setBackgroundDrawable(transition);
			transition.startTransition(700);

			handler.postDelayed(run, 4000);
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		running = true;
		// onPause removes the tick, so after a resume only one background loop is pending.
		handler.postDelayed(run, 4000);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Clearing running stops the sign-in loop and the dialogs while another activity, such as
		// the Facebook login, is in front.
		running = false;
		handler.removeCallbacks(run);
	}
}
