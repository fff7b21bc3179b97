package com.sysarex.gonnago.utils.gmail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.net.URLEncoder;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Google sign-in for the Gmail contacts (OAuth 1.0a, the "anonymous" consumer): gets a request
 * token for the contacts feed, opens the authorize page in the browser, and when the browser
 * comes back to CALLBACK_URL exchanges the verifier for the access token. The token is saved in
 * the default preferences as "oauth_token" and "oauth_token_secret", which
 * InviteFriendsActivity reads; then the activity finishes. The Google address is the setting
 * gonnago.google.
 */
public class RequestTokenActivity extends Activity {

	private static final String TAG = "RequestTokenActivity";

	/** Declared in the manifest: singleTask, VIEW intent filter on scheme gonnago, host gmail. */
	private static final String CALLBACK_URL = "gonnago://gmail";

	private CommonsHttpOAuthConsumer mConsumer;
	private CommonsHttpOAuthProvider mProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConsumer = new CommonsHttpOAuthConsumer("anonymous", "anonymous");
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					String google = System.getProperty("gonnago.google", "https://www.google.com");
					String scope = URLEncoder.encode(google + "/m8/feeds/", "UTF-8");
					mProvider = new CommonsHttpOAuthProvider(
							google + "/accounts/OAuthGetRequestToken?scope=" + scope,
							google + "/accounts/OAuthGetAccessToken",
							google + "/accounts/OAuthAuthorizeToken");
					return mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
				} catch (Exception e) {
					Log.e(TAG, "Error getting request token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authorizeUrl) {
				if (authorizeUrl == null) {
					Toast.makeText(RequestTokenActivity.this, "Could not connect to Google", Toast.LENGTH_LONG).show();
					finish();
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)));
				}
			}
		}.execute();
	}

	/**
	 * The browser coming back with the verifier.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL) || mProvider == null)
			return;
		final String verifier = uri.getQueryParameter(OAuth.OAUTH_VERIFIER);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					mProvider.retrieveAccessToken(mConsumer, verifier);
					PreferenceManager.getDefaultSharedPreferences(RequestTokenActivity.this).edit()
							.putString(OAuth.OAUTH_TOKEN, mConsumer.getToken())
							.putString(OAuth.OAUTH_TOKEN_SECRET, mConsumer.getTokenSecret())
							.commit();
					return true;
				} catch (Exception e) {
					Log.e(TAG, "Error getting access token", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (!success)
					Toast.makeText(RequestTokenActivity.this, "Google sign-in failed", Toast.LENGTH_LONG).show();
				finish();
			}
		}.execute();
	}
}
