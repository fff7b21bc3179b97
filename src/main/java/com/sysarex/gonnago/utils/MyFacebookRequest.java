/*
 * Runs a fixed FQL query on a background thread for friends' check-ins inside a small box around
 * hard-coded coordinates. It sends the query through the Facebook SDK with the active session's
 * token and logs the raw response.
 */
package com.sysarex.gonnago.utils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.android.Facebook;

import java.io.IOException;
import java.net.MalformedURLException;

public class MyFacebookRequest {
	
	public static void getVisitedPlaces( RequestCompleteListener listener ) {
		AsyncTask<Void, Void, Void> fbRequest = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				Session session = Session.getActiveSession();
				double lat = 8.0313889;
				double lon = 98.82249999999999;
				// The box extends 0.2 degrees each way, so lat 8.0313889 gives a range of
				// 7.8313889 to 8.2313889.
				double latFrom =   lat - 0.2;
				double latTo = lat + 0.2;
				double lonFrom = lon - 0.2;
				double lonTo = lon + 0.2;
				String fql = "select author_uid, coords "+
							 "from checkin where coords.longitude < '" + lonTo + "' "+
							 "and coords.latitude < '"+latTo+"' "+
							 "and coords.longitude > '"+lonFrom+"' "+
							 "and coords.latitude > '"+latFrom+"' "+
							 "and author_uid in (select uid2 from friend where uid1 = me()"+")";
				Bundle params1 = new Bundle();
				params1.putString("query", fql);
				// The query goes through the REST method fql.query, with the token also passed
				// explicitly as a parameter.
				params1.putString("method", "fql.query");
				params1.putString("access_token",session.getAccessToken());
 
				Facebook facebook = new Facebook(session.getApplicationId());
				facebook.setSession(session);
				
				try {
					// The request blocks until the response arrives, which is why it runs in
					// doInBackground; I/O errors are only printed.
					String response = facebook.request(params1);
					Log.e("", "response: "+response);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		};
		fbRequest.execute();
	}
	
	public interface RequestCompleteListener {
		public void onResult();
	}
}
