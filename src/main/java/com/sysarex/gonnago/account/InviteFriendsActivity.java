/*
 * Lets the user pick people from phone contacts, GMail contacts and Twitter friends, then sends
 * them invitations. Each category loads on demand when the adapter reports it through
 * OnShowCategoryListener; a loader fills one of the lists (contacts, gmail, twitterFriends) on a
 * background thread and passes it to adapter.addCategory. GMail and Twitter fetch signed, paged
 * GET requests through makeSecuredReq, and each loader restarts itself while more pages remain,
 * keeping its paging state in the fields GMailStart, retries and nextCursor. The send button
 * splits the checked items: items with an email go in one request to
 * GonnaGoHttpClient.sendInvites, and Twitter friends get direct messages instead. GMail needs an
 * OAuth token pair in the default SharedPreferences, and Twitter needs a consumer token; without
 * them the user is sent to authorize first.
 */
package com.sysarex.gonnago.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.InviteFriendAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.PhoneItem;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.OnSendPressedListener;
import com.sysarex.gonnago.listeners.OnShowCategoryListener;
import com.sysarex.gonnago.utils.Constants;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.gmail.RequestTokenActivity;
import com.sysarex.gonnago.utils.image.ImageCache;
import com.sysarex.gonnago.utils.image.ImageFetcherInvite;
import com.sysarex.gonnago.utils.twitter.TwitterApp;
import com.sysarex.gonnago.widgets.AppActionBar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsActivity extends FragmentActivity
{

	/**
	 * Directory name for the thumbnail disk cache, passed to ImageCacheParams in onCreate.
	 */
	private static final String IMAGE_CACHE_DIR = "invite_thumbs";

	/**
	 * Static, so it is shared by all instances; it is set in onCreate from the application's
	 * resolver and handed to the adapter.
	 */
	static ContentResolver cr;
	
	private ListView list;
	private InviteFriendAdapter adapter;
	private ImageFetcherInvite  fetcher;
	
	/**
	 * Refreshed in every onResume: true only when both the OAuth token and its secret are stored.
	 */
	private boolean GMailAuthorized;
	
	/**
	 * One list per category, each filled by its loader and then handed whole to the adapter.
	 */
	ArrayList<PhoneItem> contacts = new ArrayList<PhoneItem>();
	ArrayList<PhoneItem> gmail = new ArrayList<PhoneItem>();
	ArrayList<PhoneItem> twitterFriends = new ArrayList<PhoneItem>();
	/**
	 * Email row ids seen by getNameEmailDetails, each kept once.
	 */
	ArrayList<Long> contactsIDs = new ArrayList<Long>();
	
	/**
	 * One-based start-index for the next GMail page; getGmailContacts sets it to 0 once every page
	 * has been read.
	 */
	private int GMailStart = 1;
	/**
	 * Count of consecutive failed GMail page requests; reset on success or after giving up.
	 */
	private int retries;
	/**
	 * Twitter paging cursor: -1 asks for the first page, and a response cursor of 0 ends paging.
	 */
	long nextCursor = -1;
	private String username = "";
	
	TwitterApp twitter;
	
	/**
	 * Receives the result of the Twitter login dialog and reports it in a toast.
	 */
	private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
		@Override
		public void onComplete(String value) {
			username = twitter.getUsername();
			username = (username.equals("")) ? "No Name" : username;
			Toast.makeText(InviteFriendsActivity.this, 
					"Connected to Twitter as " + username,  
					Toast.LENGTH_LONG).show();
		}
		@Override
		public void onError(String value) {
			Toast.makeText(InviteFriendsActivity.this, value, Toast.LENGTH_LONG)
			.show();
		}
	};
	
	/**
	 * Orders items by name with String.compareTo, which is case-sensitive, so "Zoe" sorts before
	 * "adam".
	 */
	Comparator comparator = new Comparator<PhoneItem>()
	{
	    @Override
	    public int compare(PhoneItem item1, PhoneItem item2)
	    {
	        return item1.name.compareTo(item2.name);
	    }
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_invite_friends);
		
		
		AppActionBar actionBar = (AppActionBar) findViewById(R.id.actionbar);
		actionBar.setActivity(this);
		actionBar.setNotifications(OperativeCache.getNotifications().size());
		// Walks the adapter's data and handles only the items whose id is in the adapter's checked
		// list.
		actionBar.setSendPressedListener(new OnSendPressedListener(){
			@Override
			public void onEvent() 
			{
				Log.w("InviteFriendsActivity", "setSendPressedListener");
				
				RequestParams params = new RequestParams();
				JSONArray emails = new JSONArray();
				
				ArrayList<Long> checked = adapter.getChecked();
				ArrayList<Long> twitterDMs = new ArrayList<Long>();
				
				ArrayList<PhoneItem> data = adapter.getData();
				for (PhoneItem phoneItem : data)
					if (checked.contains(phoneItem.id))
					{
						// Type 3 marks Twitter friends; types 1 (phone contacts) and 2 (GMail) are
						// invited by email.
						if (phoneItem.type != 3)
						{
							JSONObject tmp = new JSONObject();
							try
							{
								tmp.put("email", phoneItem.email);
								// The email address doubles as the name when a contact has none.
								if (phoneItem.name == null)
								{	
									tmp.put("name", phoneItem.email);
								}
								else
								{	
									tmp.put("name", phoneItem.name);
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
							emails.put(tmp);
						}
						else // twitter users get a direct message
						{
							twitterDMs.add(phoneItem.id);
						}
					}
				params.put("emails", emails.toString());
				params.put("token", OperativeCache.getToken());
				
				// The params are always built, but the request goes out only when at least one
				// email was collected.
				if (emails.length() > 0)
				{
					// The progress dialog appears in onStart, onSuccess shows the confirmation,
					// and onFinish cancels the dialog.
					GonnaGoHttpClient.sendInvites(params, new AsyncHttpResponseHandler(){
						ProgressDialog progress;

						@Override
						public void onStart() {
							progress = new ProgressDialog(InviteFriendsActivity.this);
							progress.setCancelable(false);
							progress.setTitle("Loading contacts");
							if (!progress.isShowing() && !isFinishing()) {
								progress.show();
							}
							super.onStart();
						}
						
						@Override
						public void onSuccess(int statusCode, String content) 
						{
							Log.e("sendInvites onSuccess", "content: "+ content);
							
							AlertDialog.Builder alert = new AlertDialog.Builder(InviteFriendsActivity.this);
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									
								}});
							alert.setTitle("Invites sent!\nYour invites are on their way.");
							alert.show();
							super.onSuccess(statusCode, content);
						}
						
						@Override
						public void onFailure(Throwable error, String content) 
						{
							Log.e("sendInvites onFailure", "content: "+ content);
							if (progress.isShowing() &&!isFinishing()) {
								progress.cancel();
							}
							super.onFailure(error, content);
						}
						
						@Override
						public void onFinish() {
							if (progress.isShowing() &&!isFinishing()) {
								progress.cancel();
							}
							super.onFinish();
						}
					});
				}
				
				// Direct messages are sent in doInBackground, off the UI thread. A failed message
				// is logged and the loop moves on to the rest, and the confirmation alert shows
				// either way.
				if (twitterDMs.size() > 0)
				{
					new AsyncTask<ArrayList<Long>, Void, Void>()
					{
						@Override
						protected Void doInBackground(ArrayList<Long>... params)
						{
							
							ArrayList<PhoneItem> data = adapter.getData();
							for (PhoneItem phoneItem : data)
							{
								// Matches each item against the id list passed to execute, which
								// holds the checked Twitter ids.
								if (params[0].contains(phoneItem.id))
								{
									try
									{
										twitter.sendDM(phoneItem.id, phoneItem.name);
									} 
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							
							return null;
						}

						@Override
						protected void onPostExecute(Void result)
						{
							AlertDialog.Builder alert = new AlertDialog.Builder(InviteFriendsActivity.this);
							alert.setPositiveButton("OK", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									
								}});
							alert.setTitle("Invites sent! Your invites are on their way.");
							alert.show();
						}
					}.execute(twitterDMs);
				}	
			}
		});
		
		list = (ListView) findViewById(R.id.invite_friends_list);
		TextView tv = new TextView(this);
		tv.setPadding(10, 10, 10, 10);
		tv.setText("Let your other friends know about GonnaGo by sending them private invitations");
		// A header view sits above the adapter rows inside the ListView.
		list.addHeaderView(tv);
		
		cr = getApplication().getContentResolver();
		
		// Each instance of this activity makes its own Twitter client, whose dialogs and listener
		// belong to it, and keeps it in OperativeCache. The login survives in the preferences.
		twitter = new TwitterApp(
				InviteFriendsActivity.this,
				"YOUR_TWITTER_CONSUMER_KEY",
				"YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setListener(mTwLoginDialogListener);
		// Kept in OperativeCache so that other code can reach this instance's client.
		OperativeCache.setTwitter(twitter);
		
		// Initialize the image cache
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
		// The ImageFetcher takes care of loading images into our ImageView children asynchronously
		fetcher = new ImageFetcherInvite(this, 100, 100);
		fetcher.setLoadingImage(R.drawable.progress_spinner);
		fetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		
		EditText searchbox = (EditText) findViewById(R.id.invite_friends_filter);
		// The adapter starts with the contacts list, which is still empty here, and uses the
		// search box for filtering.
		adapter = new InviteFriendAdapter(getApplicationContext(), contacts, cr, fetcher, searchbox);
		
		// Category 0 is phone contacts, 1 is GMail and 2 is Twitter. Contacts are skipped when
		// already shown; the GMail and Twitter show methods do their own check.
		adapter.setmOnShowCategoryListener(new OnShowCategoryListener(){
			@Override
			public void onShow(int type) {
				if (type == 0)
				{
					if (!adapter.isShowingContacts())
						showContacts(true);
				}
				else if (type == 1)
				{
					showGMailFriends(true);
				}
				else if (type == 2)
				{
					showTwitterFriends(true);
				}
			}
		});
		
		list.setAdapter(adapter);
	}
	
	/**
	 * Runs inside showContacts' doInBackground. For each contact it reads all of that contact's
	 * Email rows, keeping the first non-null email, name and photo, while the id ends up as the
	 * last row's id. For example, a contact with rows a@x then b@x gets email a@x and the id of
	 * the b@x row. Contacts without a name and an email are dropped.
	 */
	public void getNameEmailDetails() 
	{
	    ContentResolver cr = getContentResolver();
	    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
		    null, null, null, null);

	    if (cur.getCount() > 0) { 
	    	while (cur.moveToNext()) {
				String id = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts._ID));
		
				Cursor cur1 = cr.query(Email.CONTENT_URI, null,
					Email.CONTACT_ID + " = ?", new String[] { id },
					null);
		
				PhoneItem phone = new PhoneItem();
				phone.type = 1;
				
				while (cur1.moveToNext())
				{
					phone.id = cur1.getLong(cur1.getColumnIndex(Email._ID));
					String name = cur1.getString(cur1.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					String email = cur1.getString(cur1.getColumnIndex(Email.DATA));
					// String.valueOf of a long never yields null, so the photo check below always
					// takes the first row's value.
					String photo = String.valueOf(cur1.getLong(cur1.getColumnIndex(Email.PHOTO_ID)));
					
					if (phone.email == null && email != null)
						phone.email = email;
					if (phone.name == null && name != null)
						phone.name = name;
					if (phone.photo == null && photo != null)
						phone.photo = photo;
					// contains() keeps the id list free of duplicates.
					if (!contactsIDs.contains(phone.id))
						contactsIDs.add(phone.id);
			    }
				// add only contacts with emails
				if (phone.name != null && phone.email != null)
					contacts.add(phone);
				cur1.close();
	    	}
	    	
	    }
	    cur.close();
	} 
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // Every managed dialog is built by DialogFactory from its id.
        return DialogFactory.getDialogById(id, InviteFriendsActivity.this, null);
    }
	
	/**
	 * Each call loads one page of up to 250 GMail contacts on a background task; onPostExecute
	 * calls this again while pages remain or a failed page can still be retried.
	 */
	private void getGmailContacts()
	{

		new AsyncTask<Void, Void, Void>(){
			
			ProgressDialog progress;
			
			@Override
			protected void onPreExecute()
			{
				progress = new ProgressDialog(InviteFriendsActivity.this);
				progress.setCancelable(false);
				progress.setTitle("Loading GMail contacts");
				if (!progress.isShowing() && !isFinishing())
					progress.show();
			}
			
			@Override
			protected Void doInBackground(Void... arg0) 
			{
				try
				{
					// The base URL comes from the gonnago.google system property, with Google as
					// the default, and the page starts at GMailStart.
					String jsonOutput = makeSecuredReq(System.getProperty("gonnago.google", "https://www.google.com") + "/m8/feeds/contacts/default/full?alt=json&max-results=250&start-index=" + GMailStart, 
							getConsumer(PreferenceManager.getDefaultSharedPreferences(InviteFriendsActivity.this)));
					JSONObject jsonResponse = new JSONObject(jsonOutput);
					
					JSONObject tmpJsonObj = (JSONObject) jsonResponse.get("feed");
					// Paging example: total 600, start 1, limit 250 gives next start 251, then
					// 501; 501 + 250 = 751 is not below 600, so GMailStart becomes 0.
					int total = Integer.parseInt(tmpJsonObj.getJSONObject("openSearch$totalResults").getString("$t"));
					int start = Integer.parseInt(tmpJsonObj.getJSONObject("openSearch$startIndex").getString("$t"));
					int limit = Integer.parseInt(tmpJsonObj.getJSONObject("openSearch$itemsPerPage").getString("$t"));
					// Could not load all contacts at once, load the remaining
					if ((start + limit) < total)
						GMailStart = start + limit;
					else // all contacts loaded, stop paging
						GMailStart = 0;
					
					JSONArray jsonArrayFeeds = tmpJsonObj.getJSONArray("entry");
					for (int i = 0; i < jsonArrayFeeds.length(); i++)
					{
					    JSONObject obj = jsonArrayFeeds.getJSONObject(i);
		                // Entries without an email list are skipped, since an invite needs an
		                // address.
		                if( obj.has("gd$email"))
		                {
		                    PhoneItem contact = new PhoneItem();
		                    contact.type = 2;
		                    // The id is 1000 plus the contact's index among all pages loaded so far.
		                    contact.id = 1000 + gmail.size();
		                    JSONArray emailArray = obj.getJSONArray("gd$email");
		                    for(int j=0; j<emailArray.length();j++)
		                    {
		                        if(emailArray.getJSONObject(j).has("address"))
		                        {
		                            // The first address is taken, and a later one replaces it only
		                            // if it is marked primary "true".
		                            if (contact.email == null)
		                            {
		                            	contact.email = emailArray.getJSONObject(j).getString("address");
		                            }
		                            else
		                            {
		                            	if (emailArray.getJSONObject(j).has("primary") && emailArray.getJSONObject(j).getString("primary").equals("true"))
		                            		contact.email = emailArray.getJSONObject(j).getString("address");
		                            }
		                        }
		                    }
		                    JSONObject nameObj = obj.getJSONObject("title");
		                    // An empty title falls back to the chosen email address.
		                    if( nameObj.getString("$t") != null && nameObj.getString("$t").length() > 0)
		                    {
		                    	contact.name =  nameObj.getString("$t");
		                    }
		                    else
		                    {
		                    	contact.name = contact.email;
		                    } 

		                    gmail.add(contact);
		                }
					}
					retries = 0;
				}
				catch (Exception e)
				{
					Log.e("GonnaGo", "Error executing request", e);
					// GMailStart is left unchanged on failure, so the same page is asked for
					// again.
					retries++;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				if (progress.isShowing() &&!isFinishing()) {
					progress.cancel();
				}
				// A positive start index means more pages remain, or a page that failed: that one
				// is asked again Constants.RETRIES times, then the user is told and what loaded is
				// shown. Zero means all pages are in gmail.
				if (GMailStart > 0 && retries <= Constants.RETRIES)
				{
					getGmailContacts();
				}
				else
				{
					// Example with RETRIES of 3: a failing page is tried four times, and after the
					// fourth failure retries is 4, so the toast shows and the pages loaded so far
					// are used.
					if (retries > Constants.RETRIES)
					{
						retries = 0;
						Toast.makeText(InviteFriendsActivity.this, getString(R.string.error_network_not_available), Toast.LENGTH_LONG).show();
					}
					// sort contacts
					if (gmail.size() > 1)
						Collections.sort(gmail, comparator);
					
					// The list is sorted once, after the last page, and then handed to the
					// adapter.
					adapter.addCategory(gmail);
				}
			}
			
		}.execute();
	}
	
	/**
	 * Loads one page of the user's Twitter friends per task and restarts itself while next_cursor
	 * is positive.
	 */
	private void getTwitterFriends()
	{
		
		new AsyncTask<Void, Void, Boolean>(){
			
			ProgressDialog progress;
			
			@Override
			protected void onPreExecute()
			{
				progress = new ProgressDialog(InviteFriendsActivity.this);
				progress.setCancelable(false);
				progress.setTitle("Loading Twitter friends");
				if (!progress.isShowing() && !isFinishing())
					progress.show();
			}
			
			@Override
			protected Boolean doInBackground(Void... arg0) 
			{
				boolean success = false;
				try
				{
					// The base URL comes from the gonnago.google-style property gonnago.twitter,
					// and the request is signed with the Twitter client's consumer.
					String jsonOutput = makeSecuredReq(System.getProperty("gonnago.twitter", "https://api.twitter.com") + "/1.1/friends/list.json?skip_status=1&cursor=" + nextCursor, 
							twitter.getConsumer());
					JSONObject jsonResponse = new JSONObject(jsonOutput);
					Log.e("", "jsonResponse :"+jsonResponse );
					
					// The cursor is stored before the users are parsed.
					nextCursor = jsonResponse.getLong("next_cursor");
					
					JSONArray jsonArrayFeeds = jsonResponse.getJSONArray("users");
					for (int i = 0; i < jsonArrayFeeds.length(); i++)
					{
						JSONObject obj = jsonArrayFeeds.getJSONObject(i);
						PhoneItem twitterU = new PhoneItem();
						twitterU.name = obj.getString("name");
						// Backslashes are removed from the image URL.
						twitterU.photo = obj.getString("profile_image_url_https").replace("\\", "");
						// The Twitter user id is also the item id, which the send handler later
						// uses to address the direct message.
						twitterU.id = obj.getLong("id");
						twitterU.type = 3;
						
						twitterFriends.add(twitterU);
					}
					success = true;
				}
				catch (Exception e)
				{
					Log.e("GonnaGo", "Error executing request", e);
				}
				
				return success;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// Any exception in doInBackground lands here, not only a rate limit. Paging stops,
				// the friends loaded so far are shown, and nextCursor keeps its last value.
				if (!result)
				{
					// sort friends
					if (twitterFriends.size() > 1)
						Collections.sort(twitterFriends, comparator);
					
					adapter.addCategory(twitterFriends);
					
					if (progress.isShowing() && !isFinishing())
						progress.cancel();
					
					Toast.makeText(InviteFriendsActivity.this, "Requests limit exceeded", Toast.LENGTH_LONG).show();
				}
				else
				{
					if (progress.isShowing() &&!isFinishing())
						progress.cancel();
					
					// A positive cursor means another page; zero means the list is complete.
					if (nextCursor > 0)
					{
						getTwitterFriends();
					}
					else
					{
						// sort friends
						if (twitterFriends.size() > 1)
							Collections.sort(twitterFriends, comparator);
						
						adapter.addCategory(twitterFriends);
					}
				}
			}
			
		}.execute();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Runs again when the user comes back from RequestTokenActivity, so the flag reflects a
		// newly stored token.
		if (isOAuthSuccessful())
		{
			GMailAuthorized = true;
			
		}
		else
		{
			GMailAuthorized = false;
		}
	}
	
	
	/**
	 * Removes both token keys, after which isOAuthSuccessful returns false.
	 */
	private void clearCredentials()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(InviteFriendsActivity.this);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("oauth_token");
		editor.remove("oauth_token_secret");
		editor.commit();
	}
	
	/**
	 * Both the token and the secret must be stored; either one alone counts as not authorized.
	 */
	private boolean isOAuthSuccessful() 
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String token = sp.getString("oauth_token", null);
		String secret = sp.getString("oauth_token_secret", null);

		return (token != null && secret != null);
	}
	
	/**
	 * Builds a consumer with the "anonymous" key and secret and the stored token pair, which falls
	 * back to empty strings when absent.
	 */
	private OAuthConsumer getConsumer(SharedPreferences settings) 
	{

		String token = settings.getString("oauth_token", "");
		String secret = settings.getString("oauth_token_secret", "");

		OAuthConsumer consumer = new CommonsHttpOAuthConsumer("anonymous",
				"anonymous");
		consumer.setTokenWithSecret(token, secret);

		return consumer;

	}
	
	/**
	 * Blocking call, made only from doInBackground. It signs a GET with the given OAuth consumer,
	 * runs it on a fresh client, and joins the body lines with no separator. The status code is
	 * only logged, so an error body is returned and fails later in JSON parsing, where the
	 * callers' catch blocks handle it.
	 */
	private String makeSecuredReq (String URL, OAuthConsumer consumer) throws Exception {
		
		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpGet request = new HttpGet(URL);
		Log.i("GonnaGo", "Requesting URL : " + URL);

		// sign the request
		consumer.sign(request);

		HttpResponse response = httpclient.execute(request);
		Log.i("GonnaGo", "Statusline : " + response.getStatusLine());

		InputStream data = response.getEntity().getContent();

		BufferedReader in = new BufferedReader
		(new InputStreamReader(data));

		String responeLine="";
		StringBuilder responseBuilder = new StringBuilder();
		while((responeLine = in.readLine()) != null) 
		{
			responseBuilder.append(responeLine);
		}
		in.close();
		// Shutting down the connection manager releases this client's connections, since every
		// call creates a new client.
		httpclient.getConnectionManager().shutdown();
		
		Log.i("GonnaGo", "Response : " + responseBuilder.toString());
		
		return responseBuilder.toString();

	}
	
	/**
	 * Asks for confirmation first. Continue loads the device contacts on a background task and
	 * adds them sorted; Cancel does nothing.
	 */
	private void showContacts(boolean accept)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setPositiveButton("Continue", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void, Void, Void>(){
					ProgressDialog progress;
					@Override
					protected void onPreExecute()
					{
						progress = new ProgressDialog(InviteFriendsActivity.this);
						progress.setCancelable(false);
						progress.setTitle("Loading contacts");
						if (!progress.isShowing() && !isFinishing())
							progress.show();
					}
					
					@Override
					protected Void doInBackground(Void... arg0)
					{
						// The contact queries run here, off the UI thread.
						getNameEmailDetails();
						
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						// sort contacts
						if (contacts.size() > 1)
							Collections.sort(contacts, comparator);
						
						adapter.addCategory(contacts);
						if (progress.isShowing() && !isFinishing())
							progress.cancel();
					}
					
				}.execute();
			}});
		
		alert.setNegativeButton("Cancel", null);
		alert.setTitle("Access contacts");
		alert.show();
	}
	
	private void showTwitterFriends(boolean accept)
	{
		// A stored consumer token means Twitter is authorized; friends load only if the adapter
		// isn't already showing them.
		if (twitter.getConsumer().getToken() != null)
		{
			// get all user Twitter friends
			if (!adapter.isShowingTwitter())
				getTwitterFriends();
		}
		else
		{
			// Starts the Twitter login; mTwLoginDialogListener reports the outcome.
			twitter.authorize();
		}
	}
	
	private void showGMailFriends(boolean accept)
	{
		if (isOAuthSuccessful())
		{
			// get all user GMail contacts
			if (!adapter.isShowingGmail())
				getGmailContacts();
		}
		else
		{
			// Starts the OAuth flow for GMail; onResume rechecks the stored token when the user
			// returns.
			startActivity(new Intent().setClass(this, RequestTokenActivity.class));
		}
	}

	
}
