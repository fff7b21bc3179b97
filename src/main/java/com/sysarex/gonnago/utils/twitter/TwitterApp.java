package com.sysarex.gonnago.utils.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuth;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Twitter sign-in (OAuth 1.0a) and the invitations sent as direct messages. The access token
 * and screen name are kept in the default preferences, so they go with the other data at
 * logout. The Twitter address is the setting gonnago.twitter.
 */
public class TwitterApp {

	private static final String TAG = "TwitterApp";

	/** Where the authorize page sends the browser back; caught by the sign-in dialog. */
	private static final String CALLBACK_URL = "gonnago-twitter://callback";

	private static final String TOKEN = "twitter_token";
	private static final String TOKEN_SECRET = "twitter_token_secret";
	private static final String USERNAME = "twitter_username";

	public interface TwDialogListener {
		void onComplete(String value);
		void onError(String value);
	}

	private final Context mContext;
	private final CommonsHttpOAuthConsumer mConsumer;
	private TwDialogListener mListener;

	public TwitterApp(Context context, String consumerKey, String consumerSecret) {
		mContext = context;
		mConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString(TOKEN, null);
		String secret = prefs.getString(TOKEN_SECRET, null);
		if (token != null && secret != null)
			mConsumer.setTokenWithSecret(token, secret);
	}

	private static String twitterUrl() {
		return System.getProperty("gonnago.twitter", "https://api.twitter.com");
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	/**
	 * @return the screen name signed in with, "" before that
	 */
	public String getUsername() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(USERNAME, "");
	}

	/**
	 * @return the consumer that signs requests for the signed-in user; its token is null until
	 *         authorize() has succeeded
	 */
	public CommonsHttpOAuthConsumer getConsumer() {
		return mConsumer;
	}

	/**
	 * Signs in: gets a request token, shows Twitter's authorize page in a dialog, and exchanges
	 * the verifier it hands back for the access token. The listener hears of the end.
	 */
	public void authorize() {
		// The sign-in works on a consumer of its own, so getConsumer() has no token until it ends.
		final CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(mConsumer.getConsumerKey(), mConsumer.getConsumerSecret());
		final CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(
				twitterUrl() + "/oauth/request_token",
				twitterUrl() + "/oauth/access_token",
				twitterUrl() + "/oauth/authorize");

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					return provider.retrieveRequestToken(consumer, CALLBACK_URL);
				} catch (Exception e) {
					Log.e(TAG, "Error getting request token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String authorizeUrl) {
				if (authorizeUrl == null)
					reportError("Error getting request token");
				else
					showAuthorizeDialog(authorizeUrl, consumer, provider);
			}
		}.execute();
	}

	private void showAuthorizeDialog(String authorizeUrl, final CommonsHttpOAuthConsumer consumer,
			final CommonsHttpOAuthProvider provider) {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(CALLBACK_URL))
					return false;
				dialog.dismiss();
				String verifier = Uri.parse(url).getQueryParameter(OAuth.OAUTH_VERIFIER);
				if (verifier == null)
					reportError("Twitter sign-in was refused");
				else
					retrieveAccessToken(consumer, provider, verifier);
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				reportError("Twitter sign-in was cancelled");
			}
		});
		dialog.setContentView(webView);
		webView.loadUrl(authorizeUrl);
		dialog.show();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	private void retrieveAccessToken(final CommonsHttpOAuthConsumer consumer,
			final CommonsHttpOAuthProvider provider, final String verifier) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					provider.retrieveAccessToken(consumer, verifier);
					String screenName = provider.getResponseParameters().getFirst("screen_name");
					PreferenceManager.getDefaultSharedPreferences(mContext).edit()
							.putString(TOKEN, consumer.getToken())
							.putString(TOKEN_SECRET, consumer.getTokenSecret())
							.putString(USERNAME, (screenName == null) ? "" : screenName)
							.commit();
					return true;
				} catch (Exception e) {
					Log.e(TAG, "Error getting access token", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					mConsumer.setTokenWithSecret(consumer.getToken(), consumer.getTokenSecret());
					if (mListener != null)
						mListener.onComplete(getUsername());
				} else {
					reportError("Error getting access token");
				}
			}
		}.execute();
	}

	private void reportError(String message) {
		if (mListener != null)
			mListener.onError(message);
	}

	/**
	 * Sends the friend an invitation to GonnaGo as a direct message. Runs the request on the
	 * calling thread, so call it off the main one.
	 */
	public void sendDM(long userId, String name) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		params.add(new BasicNameValuePair("text", "Hi " + name
				+ ", join me on GonnaGo and see where our trips meet! "
				+ "https://play.google.com/store/apps/details?id=com.sysarex.gonnago"));
		post("/1.1/direct_messages/new.json", params);
	}

	/**
	 * Posts status as the signed-in user. Runs on the calling thread, like sendDM.
	 */
	public void updateStatus(String status) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("status", status));
		post("/1.1/statuses/update.json", params);
	}

	private void post(String path, List<NameValuePair> params) throws Exception {
		HttpPost post = new HttpPost(twitterUrl() + path);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		mConsumer.sign(post);

		HttpResponse response = new DefaultHttpClient().execute(post);
		int status = response.getStatusLine().getStatusCode();
		if (response.getEntity() != null)
			response.getEntity().consumeContent();
		if (status != 200)
			throw new Exception(path + " failed: " + response.getStatusLine());
	}
}
