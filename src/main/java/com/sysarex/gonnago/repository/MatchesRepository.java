/*
 * Caches matched trips for one matches type and refreshes them from the GonnaGo server when the
 * list is missing or older than 30 seconds. getTrips returns the current list at once. When a
 * refresh is due and none is running, it calls getServerTrips on the UI thread after a 50 ms
 * pause. The request carries the installed friends' ids, the type, the token and the owner's
 * Facebook id. A failure is retried after 100 ms, and a success parses the reply off the UI thread
 * and replaces the list. Subclasses pick the type through TYPE.
 */
package com.sysarex.gonnago.repository;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.listeners.OnDataUpdatedListener;
import com.sysarex.gonnago.listeners.OnLoadListener;
import com.sysarex.gonnago.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class MatchesRepository {
	
	private static final int LIVE_TIME = 30000;	
	/**
	 * An instance field: subclass constructors set it through super.TYPE, and their own static
	 * TYPE only supplies the value.
	 */
	public  String TYPE = "my";
	
	protected OnLoadListener mOnLoadListener;
	protected OnDataUpdatedListener mOnDataUpdatedListener;
	protected ArrayList<Trip> trips;
	protected long lastAccess;
	protected boolean isLoading; 
	/**
	 * Failed attempts in the current chain; reset to 0 on success or when the retries run out.
	 */
	private int retries;
	
	public void setOnLoadListener(OnLoadListener mOnLoadListener) {
		this.mOnLoadListener = mOnLoadListener;
	}
	
	public void setOnDataUpdatedListener(OnDataUpdatedListener mOnDataUpdatedListener){
		this.mOnDataUpdatedListener = mOnDataUpdatedListener;
	}	
	
	public ArrayList<Trip> getTrips(){
		long time = System.currentTimeMillis();	
		if (trips == null || time > lastAccess + LIVE_TIME) {	
			
			// A stale but present list can be shown, so the listener hears at once; a null list
			// gives no notice.
			if(trips!=null && mOnLoadListener!=null){
				mOnLoadListener.onFinish();
			}

			// Only one refresh chain runs at a time. isLoading clears after a success response
			// has been handled, or when the retries of a failing request are used up.
			if (!isLoading) {
				isLoading = true;
				
				// Stamped when a chain starts, so calls in the next 30 s take the else branch and
				// only notify.
				lastAccess = time;
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... arg0) {
						SystemClock.sleep(50);
						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						getServerTrips();
					}
				}.execute();
			}
			
		} else {
			if(mOnLoadListener!=null){
				mOnLoadListener.onFinish();
			}
		}


		return trips;		
	}
	
	public void setTrips(ArrayList<Trip> t) {
		trips = t;		
	}
	
	/**
	 * Keeps the last trip whose id matches; returns null when there is no list or no match.
	 */
	public Trip getTrip(int id){
		Trip rTrip = null;
		if(trips!=null){
			for(Trip trip:trips){
				if(trip.getId()==id){
					rTrip = trip;
				}
			}
			return rTrip;			
		}else{
			return rTrip;
		}
	}
	

	public void getServerTrips(){
		
		// onStart fires on every attempt, retries included.
		if (mOnLoadListener != null) {
			mOnLoadListener.onStart();
		}
		JSONArray friends = new JSONArray();
		// Only installed friends' ids are sent, as the string form of a JSON array.
		for (FBFriend fbFriend:OperativeCache.getFbFriends()){
			if(fbFriend.isInstalled()){
				friends.put(fbFriend.getId());
			}
		}
		RequestParams params = new RequestParams();
		try {			
			params.put("friends", friends.toString());
			params.put("matches_type", TYPE);
			params.put("token", OperativeCache.getToken());
			params.put("owner_fb_id", String.valueOf(OperativeCache.getUser().getFacebookId()));			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		GonnaGoHttpClient.getMatches(params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				Log.e("getTrips", "onFailure: " + content);
				// retry after a short delay, up to Constants.RETRIES times; then the load is over,
				// as after a success
				if (retries++ < Constants.RETRIES) new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						SystemClock.sleep(100);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						getServerTrips();
					}

				}.execute();
				else {
					retries = 0;
					isLoading = false;
					if (mOnLoadListener != null) {
						mOnLoadListener.onFinish();
					}
				}

				super.onFailure(error, content);
			}
			
			@Override
			public void onSuccess(int statusCode, String content) {
				retries = 0;
				new AsyncTask<String, Void, Void>() {

					@Override
					protected Void doInBackground(String... content) {
						Log.e("getMatches", "onSuccess: " + content[0]);
						try {
							GonnaGoAPI api = new GonnaGoAPI(content[0]);
							setTrips(api.getTrips());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return null;
					}
					
					@Override
				    protected void onPostExecute(Void aVoid) {
						// Cleared on the UI thread after parsing, so a new chain can start on the
						// next stale getTrips call.
						isLoading = false; 
						if (mOnLoadListener != null) {
							mOnLoadListener.onFinish();
						}
						
				    }
					
				}.execute(content);
				
				super.onSuccess(statusCode, content);
			}
			
		});
	}
	
}
