/*
 * Shows the app's build number and offers three account actions: logout, syncing cached Facebook
 * friends to the server, and setting the hometown through a dialog. Logout sends the stored device
 * token to the server and, on success or failure alike, runs logoutClearData. That method closes
 * the Facebook session, wipes the database, preferences and OperativeCache, finishes this screen
 * and the dashboard, then schedules a relaunch. Sync posts the cached friends as a JSON string
 * together with the cached token. Both requests show a non-cancelable progress dialog from onStart
 * until onFinish.
 */
package com.sysarex.gonnago.account;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.BaseFragmentActivity;
import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.GGDatabaseHelper;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.dashboard.DashboardActivity;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.widgets.AppActionBar;

import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoActivity extends BaseFragmentActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_account_info);
		TextView tv = (TextView)findViewById(R.id.account_info_version);
		try {
			// The version code is read from this app's own package; if the lookup fails, the
			// exception is only printed and the TextView keeps its layout text.
			int versionCode = getPackageManager()
			    .getPackageInfo(getPackageName(), 0).versionCode;
			tv.setText("GonnaGo build v" + versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			
			e.printStackTrace();
		}
		AppActionBar bar = (AppActionBar)this.findViewById(R.id.action_bar);
		bar.setActivity(this);
		Button logout = (Button)findViewById(R.id.account_info_logout);
		Button setHometown = (Button)findViewById(R.id.account_info_set_hometown);
		Button sync = (Button)findViewById(R.id.account_info_sync_friends);
		logout.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				SharedPreferences share = PreferenceManager
						.getDefaultSharedPreferences(AccountInfoActivity.this);
				// The token is null if no device_token was ever stored, and it is passed on
				// unchanged.
				String token = share.getString("device_token", null);

				GonnaGoHttpClient.logout(token, new AsyncHttpResponseHandler() {
					ProgressDialog progress;
					@Override
				public void onStart() {
					progress = new ProgressDialog(AccountInfoActivity.this);
					progress.setTitle(R.string.loading);
					progress.setCancelable(false);
					// The isFinishing check keeps the dialog from being shown on an activity that
					// is already closing.
					if(!progress.isShowing() && !isFinishing())progress.show();
					super.onStart();
				}
					@Override
					public void onFinish() {
						// The null check covers onFinish running without onStart having created
						// the dialog.
						if(progress != null && progress.isShowing())progress.cancel();
						super.onFinish();
					}
					@Override
					public void onSuccess(String content) {
						// Local data is cleared here and again in onFailure, so the user is logged
						// out on the device even when the server call fails.
						logoutClearData();
						super.onSuccess(content);
					}
					@Override
					public void onFailure(Throwable error) {
						logoutClearData();
						super.onFailure(error);
					}
				});
			
			
			}
		});
		sync.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RequestParams params = new RequestParams();
				JSONArray friends = new JSONArray();
				// The loop runs over a copy of the cached friends. Two cached friends, for
				// example, give an array of two objects, each with facebook_id, first_name and
				// last_name, sent as one string under "friends".
				ArrayList<FBFriend> fbf  = new ArrayList<FBFriend>();
				fbf.addAll(OperativeCache.getFbFriends());
				for (FBFriend graphUser : fbf) {
					JSONObject fbFriend = new JSONObject();
					try {
						fbFriend.put("facebook_id", graphUser.getId());
						fbFriend.put("first_name", graphUser.getFirst_name());
						fbFriend.put("last_name", graphUser.getLast_name());
					} catch (JSONException e) {
						
						// If a put fails, the partly filled object is still added to the array.
						e.printStackTrace();
					}
					friends.put(fbFriend);
				}
				params.put("friends", friends.toString());
				params.put("token", OperativeCache.getToken());
				GonnaGoHttpClient.syncFriends(params,new AsyncHttpResponseHandler() {
					ProgressDialog progress;
					@Override
				 public void onStart() {
					progress = new ProgressDialog(AccountInfoActivity.this);
					progress.setTitle("Retrieving friend updates from Facebook");
					progress.setCancelable(false);
					if(!progress.isShowing() && !isFinishing())progress.show();
					super.onStart();
				}
					@Override
					public void onFinish() {
						if(progress != null && progress.isShowing())progress.cancel();
						super.onFinish();
					}
					@Override
					public void onSuccess(String content) {
						// The server's reply is only logged; nothing local is updated from it.
						Log.e("syncFriends", "content: "+content);
						super.onSuccess(content);
					}
					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(getApplicationContext(),
								"Server error. Please try again.", Toast.LENGTH_LONG).show();
						super.onFailure(error, content);
					}
				});
			}
		});
		setHometown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// showDialog calls onCreateDialog below, which builds the hometown dialog through
				// DialogFactory.
				AccountInfoActivity.this.showDialog(DialogFactory.UPDATE_HOMETOWN_DLG_ID);
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return DialogFactory.getDialogById(id, this, null);
	}

	@Override
	public void deleteDatabases() {
		// The open cached database is cleared when there is one; otherwise a new GGDatabaseHelper
		// on this context does it. A SQLException is only printed, so logout continues either way.
		if(OperativeCache.getDatabase() != null)
		try {
			OperativeCache.getDatabase().clearDB();
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		else
			try {
				new GGDatabaseHelper(this).clearDB();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}

	
	private void logoutClearData(){
		// The session held in OperativeCache is closed first; the active Facebook session is used
		// only when no session is cached.
		if(OperativeCache.getFacebookSession() != null){
			OperativeCache.getFacebookSession().closeAndClearTokenInformation();
		}else{
			if(Session.getActiveSession() != null){
				Session.getActiveSession().closeAndClearTokenInformation();
			}	
			}
			deleteDatabases();
			OperativeCache.logout = true;
			SharedPreferences share = PreferenceManager
					.getDefaultSharedPreferences(AccountInfoActivity.this);
			// This clears every default preference, including the device_token read at logout.
			share.edit().clear().commit();
			AccountInfoActivity.this.finish();
			// The dashboard is finished as well, so neither screen of the ended session remains
			// open.
			if(DashboardActivity.getInstance() != null)DashboardActivity.getInstance().finish();
			OperativeCache.clearOC();
			
			// Relaunch the app one second after logout
			PendingIntent intent = PendingIntent.getActivity(AccountInfoActivity.this, 1, 
                    getPackageManager().getLaunchIntentForPackage(
                            "com.sysarex.gonnago"
                                    ), 
                    getPackageManager().getLaunchIntentForPackage(
                            "com.sysarex.gonnago"
                                    ).getFlags()
                );

            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

            // RTC counts wall-clock time and does not wake a sleeping device, so the relaunch can
            // come later than one second if the device is asleep.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
		
	}
}
