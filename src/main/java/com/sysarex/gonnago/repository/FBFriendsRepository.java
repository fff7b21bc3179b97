/*
 * Caches the user's Facebook friends as FBFriend objects. The cache is filled once from the
 * database and refreshed from the Graph API when it is older than one hour. getFbFriends returns
 * the cached list at once and, when a refresh is due, calls getServerFbFriends on the UI thread
 * after a 50 ms background pause. The response is converted and merged off the UI thread, and the
 * listener is told when it ends. A closed session or any exception resets lastAccess so that the
 * next call asks again.
 */
package com.sysarex.gonnago.repository;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.listeners.OnLoadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FBFriendsRepository {
	
	/**
	 * 3600000 ms = 1 hour.
	 */
	private static final int LIVE_TIME = 3600000;
	private OnLoadListener mOnLoadListener;
	private ArrayList<FBFriend> fbFriends;	
	private long lastAccess;
	/**
	 * Makes getFbFriends read the database only once per instance.
	 */
	private boolean dbLoaded = false;	
	
	private void getServerFbFriends(){		
		try{
			Session activeSession = OperativeCache.getFacebookSession();
			// Falls back to the SDK's active session and stores it in the cache for later calls;
			// if that is also null, isOpened throws and the catch below handles it.
			if(activeSession == null){
				OperativeCache.setFacebookSession(Session.getActiveSession());
				activeSession = OperativeCache.getFacebookSession();
			}
			if(activeSession.isOpened()){				
				Request friendRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {									
						
						if(users != null){
							// Conversion and merging run in the background and reassign fbFriends
							// on that thread; the listener hears from onPostExecute on the UI
							// thread.
							new AsyncTask<List<GraphUser>, Void, Void>(){
								
								@Override
								protected Void doInBackground(List<GraphUser> ... userLists ) {
									// Every user becomes an FBFriend, installed or not.
									ArrayList<FBFriend> tmpFbFriends = new ArrayList<FBFriend>();
									for(GraphUser graphUser:userLists[0]){
										FBFriend fbf = new FBFriend(graphUser);
										tmpFbFriends.add(fbf);									
									}
									// Only a change in count triggers the merge. Missing ids are
									// appended to a copy that then replaces the list, so a list
									// already handed out never changes under its reader; existing
									// entries are kept, and the whole fetched list is written to
									// the database.
									if(fbFriends != null){
										if(fbFriends.size() != tmpFbFriends.size()){																			
											ArrayList<FBFriend> merged = new ArrayList<FBFriend>(fbFriends);
											for(FBFriend graphUser:tmpFbFriends){
												if(!isInList(graphUser.getId())){
													merged.add(graphUser);											
												}
											}
											fbFriends = merged;
											OperativeCache.getDatabase().putFBFriends(tmpFbFriends);
										}
									}else if(tmpFbFriends.size()>0){
										setFbFriends(tmpFbFriends);
										
									}									
									return null;
								}
								
								@Override
							    protected void onPostExecute(Void aVoid) { 
									if(mOnLoadListener!=null){
										mOnLoadListener.onFinish();
									}							
							    }
								
							}.execute(users);
							
						}else{						
							if(mOnLoadListener!=null){
								mOnLoadListener.onFinish();
							}						
						}						
					}
				});				

						
				Bundle params = new Bundle();
				Set<String> fields = new HashSet<String>();
				String[] requiredFields = new String[] {
					"id", 
					"name",
					"first_name",		
					"last_name",			
					"picture",	
					"installed",		
					"location",
					"birthday"
				
				};
				fields.addAll(Arrays.asList(requiredFields));
				params.putString("fields", TextUtils.join(",", fields));
				friendRequest.setParameters(params);			
				friendRequest.executeAsync();
			}else{
				// With lastAccess 0, the next call is due at once, since time > 0 + 3600000.
				lastAccess = 0;
				if(mOnLoadListener!=null){
					mOnLoadListener.onFinish();
				}
			}
		}catch(Exception ex){
			// As with a closed session: the next getFbFriends call asks again, and the listener
			// hears that the load is over.
			lastAccess = 0;
			if(mOnLoadListener!=null){
				mOnLoadListener.onFinish();
			}
		}
	}
	
	public void setFbFriends(ArrayList<FBFriend> fbf) {		
		fbFriends = fbf;		
	}
	
	/**
	 * Compares ids as longs; returns false when there is no list.
	 */
	private boolean isInList(long id){
		boolean isIn = false;
		if(fbFriends != null){
			for(FBFriend user:fbFriends){			
				if(user.getId()==id){
					isIn = true;
					break;
				}
			}
		}
		return isIn;
	}

	public void setOnLoadListener(OnLoadListener mOnLoadListener) {
		this.mOnLoadListener = mOnLoadListener;
	}
	
	/**
	 * The returned reference can go stale after a refresh, because a merge swaps in a new list
	 * rather than changing the one handed out.
	 */
	public ArrayList<FBFriend> getFbFriends(){
		long time = System.currentTimeMillis();	
		// When the database has friends, the listener hears before any server request.
		if(!dbLoaded){
			dbLoaded = true;
			fbFriends = getDBFriends();
			if(fbFriends!=null && fbFriends.size()>0){
				if(mOnLoadListener!=null){
					mOnLoadListener.onFinish();
				}
			}
		}
		// A first call with lastAccess 0 is always due.
		if(fbFriends == null || time > lastAccess + LIVE_TIME){
			if(fbFriends==null){
				fbFriends = new ArrayList<FBFriend>();
			}
			// Entries that are already held can be shown, so the listener hears before the
			// refresh.
			if(fbFriends!=null && fbFriends.size()>0){
				if(mOnLoadListener!=null){
					mOnLoadListener.onFinish();
				}
			}
			// Stamped before the request, so calls in the next hour only notify.
			lastAccess = time;
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected Void doInBackground(Void... arg0) {
					SystemClock.sleep(50);
					return null;
				}
				
				@Override
			    protected void onPostExecute(Void aVoid) { 
					getServerFbFriends();
			    }
			}.execute();			
		}else{
			if(mOnLoadListener!=null){
				mOnLoadListener.onFinish();
			}
		}
		return fbFriends;
	}
	
	/**
	 * Returns a new list holding the database rows.
	 */
	private ArrayList<FBFriend> getDBFriends(){
		ArrayList<FBFriend> fbfs = new ArrayList<FBFriend>();		
		fbfs.addAll(OperativeCache.getDatabase().getFBFriends());		
		return fbfs;
	}
}
