/*
 * Reads stored trips from the database and asks the GonnaGo server for changes. getServerTrips
 * sends each installed friend as a user entry, then the owner with the installed friends' ids, and
 * each stored trip's id and last update. The reply is saved to the database and merged into the
 * in-memory list off the UI thread. Failures are sent again at once. The timing of getTrips comes
 * from BaseRepository.
 */
package com.sysarex.gonnago.repository;

import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.data.TripStatus;
import com.sysarex.gonnago.http.GonnaGoAPI;
import com.sysarex.gonnago.http.GonnaGoHttpClient;
import com.sysarex.gonnago.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripRepository extends BaseRepository {
	
	public String TYPE = "all";
	private int retries;
	
	@Override
	public void getServerTrips(){
		JSONArray users = new JSONArray();
		ArrayList<FBFriend> fbFriendsOC = new ArrayList<FBFriend>();
		// Both loops read this one copy of the cached friends.
		fbFriendsOC.addAll(OperativeCache.getFbFriends());
		for(FBFriend userF:fbFriendsOC){
			try {
				if(userF.isInstalled()){
					// Each installed friend is sent as an object of the form user_id: id.
					JSONObject tmpUser = new JSONObject().put("user_id", userF.getId());
					users.put(tmpUser);	
				}
						
			} catch (JSONException e) {
				e.printStackTrace();
			}				
		}
		try{ 
			// The owner entry goes last, holding user_id and a friends array of the same installed
			// ids.
			JSONObject usr = new JSONObject();
			usr.put("user_id", OperativeCache.getUser().getFacebookId());
			JSONArray frnds = new JSONArray();
			for(FBFriend userF:fbFriendsOC){					
					if(userF.isInstalled()){
						frnds.put(userF.getId());	
					}						
				}
			usr.put("friends", frnds);
			users.put(usr);
		}catch(NumberFormatException e){
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONArray tarr = new JSONArray();
		// Each stored trip goes into caches with its id as a string and its last update.
		ArrayList<Trip> dbTrips = getDBTrips();
		for(Trip trip :dbTrips){
			JSONObject tobj = new JSONObject();
			try {
				tobj.put("trip_id", String.valueOf(trip.getId()));
				tobj.put("last_update", trip.getLastUpdate());
				tarr.put(tobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		RequestParams params = new RequestParams();
		params.put("users", users.toString());
		params.put("caches", tarr.toString());
		params.put("token", OperativeCache.getToken());
		GonnaGoHttpClient.getTrips(params, new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				// Here the listener hears onStart for every attempt, retries included.
				if(mOnLoadListener!=null){
					mOnLoadListener.onStart();
				}				
				super.onStart();
			}
			@Override
			public void onFailure(Throwable error, String content) {
				Log.e("getTrips", "onFailure: "+content);
				// A failure is sent again at once, up to Constants.RETRIES times; then the listener
				// is told the load is over, as after a success.
				if (retries++ < Constants.RETRIES) TripRepository.this.getServerTrips();
				else {
					// Reset so that the next refresh starts a fresh count; by this point RETRIES+1
					// requests have failed.
					retries = 0;
					if(mOnLoadListener!=null){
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
						GonnaGoAPI api = null;
						try {
							api = new GonnaGoAPI(content[0]);
							ArrayList<Trip> serverTrips = api.getTrips();
							// Every server trip is saved, deleted ones included, before the merge.
							OperativeCache.getDatabase().putTrips(serverTrips);
							// The merge changes the list that getTrips returned, in place. A new
							// trip is added unless it is deleted, and an existing trip is removed
							// if it is deleted. Otherwise only companions and itineraries are
							// replaced, each one only when its size differs. For example, 2 held
							// companions against 3 sent replaces them, while 2 against 2 keeps the
							// held ones even if they differ.
							if(trips!=null){
								// merge server changes into the loaded trips
								for(Trip trip:serverTrips){
									Trip tmp = getTrip(trip.getId());								
									if(tmp==null){
										if(trip.getStatus()!=TripStatus.deleted){
											trips.add(trip);
										}									
									}else{
										if(trip.getStatus()==TripStatus.deleted){
											trips.remove(tmp);										
										}else{
											if(getTrip(trip.getId()).getCompanions().size()!=trip.getCompanions().size()){
												getTrip(trip.getId()).setCompanions(trip.getCompanions());
											}
											if(getTrip(trip.getId()).getItineraries().size()!=trip.getItineraries().size()){												
												getTrip(trip.getId()).setItineraries(trip.getItineraries());
											}											
										}
									}

								}
							}else{
								// With no loaded list, the server trips are taken as they are,
								// deleted ones included.
								setTrips(serverTrips);
							}
							
						} catch (JSONException e) {
							// On a parse failure the database and the list are left unchanged, and
							// the listener still hears onFinish.
							e.printStackTrace();
						}	
						return null;
					}
					
					@Override
				    protected void onPostExecute(Void aVoid) { 
						if(mOnLoadListener!=null){
							mOnLoadListener.onFinish();
						}
				    }					
				}.execute(content);
				
				super.onSuccess(statusCode, content);
			}

		});			
	}
	
	@Override
	public ArrayList<Trip> getDBTrips(){		
		ArrayList<Trip> trips = new ArrayList<Trip>();		
		trips.addAll(OperativeCache.getDatabase().getTrips());		
		return trips;
	}

}
