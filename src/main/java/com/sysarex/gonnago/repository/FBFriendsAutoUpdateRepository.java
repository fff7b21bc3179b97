/*
 * Polls the Facebook friends list and keeps the friends whose entries carry an installed property.
 * init stores the listener and queues the first poll on the Handler, and setRunning(false) cancels
 * any pending poll. Once a list is held, a poll whose count differs appends each friend not yet
 * held and adds a notification with action 0 to the shared notification list. A successful poll
 * tells the load listener and then drops it.
 */
package com.sysarex.gonnago.repository;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.NotificaitonItem;
import com.sysarex.gonnago.listeners.OnLoadListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FBFriendsAutoUpdateRepository {
	
	/**
	 * Delay between polls: 30000 ms = 30 s.
	 */
	private static final int LIVE_TIME = 30000;
	private OnLoadListener mOnLoadListener;
	private ArrayList<GraphUser> fbFriends;
	private long lastAccess;
	/**
	 * Read when a response arrives; while it is false, no next poll is queued.
	 */
	private boolean isRunning = false;
	
	
	
	public void init(OnLoadListener onLoadListener){
		
		mOnLoadListener = onLoadListener;
		// A queued poll is removed first, so repeated init calls do not start parallel chains.
		handler.removeCallbacks(run);
		handler.post(run);		
		setRunning(true);
		
	}
	
	private void getServerFbFriends(){
		
		Session activeSession = OperativeCache.getFacebookSession();
		// With no session stored yet this is handled as a closed one.
		if(activeSession != null && activeSession.isOpened()){
			Request friendRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() {
				
				@Override
				public void onCompleted(List<GraphUser> users, Response response) {				
					
					if(users != null){						
						ArrayList<GraphUser> tmpFbFriends = new ArrayList<GraphUser>();
						for(GraphUser graphUser:users){
							// Only users whose response carries an installed property are kept.
							if(graphUser.getProperty("installed") != null){
								tmpFbFriends.add(graphUser);
							}							
						}
						// Otherwise the fetched list replaces the held one and no notification is
						// made: on the first load, when fbFriends is null, and on any poll with an
						// unchanged count. The merge only appends.
						if(fbFriends != null && getFbFriends().size() != tmpFbFriends.size()){
							for(GraphUser graphUser:tmpFbFriends){
								if(!isInList(graphUser.getId())){
									getFbFriends().add(graphUser);
									NotificaitonItem notif = new NotificaitonItem();
									notif.setUserFbId(Long.parseLong(graphUser.getId()));
									notif.setDate(Calendar.getInstance().getTimeInMillis());
									notif.setName(graphUser.getName());
									notif.setAction(0);
									OperativeCache.getNotifications().add(notif);									
								}
							}
						}else{  
							setFbFriends(tmpFbFriends);							
						}
						if(mOnLoadListener!=null){
							mOnLoadListener.onFinish();
							// Cleared so later polls stay silent; init or setOnLoadListener sets a
							// new one.
							mOnLoadListener = null;
						}
						// Polling continues only from here, while running. A null user list or a
						// closed session ends it until init is called again. A poll that init
						// already queued is dropped, so one chain runs.
						handler.removeCallbacks(run);
						if(isRunning) handler.postDelayed(run, LIVE_TIME);
					}else{						
						// The listener is told, but it is kept here, unlike on the success path.
						if(mOnLoadListener!=null){
							mOnLoadListener.onFinish();
						}						
					}
					
				}
			});
						
			// Asks the Graph API for only these fields, joined with commas in the HashSet's order.
			Bundle params = new Bundle();
			Set<String> fields = new HashSet<String>();
			String[] requiredFields = new String[] {
				"id", 
				"name",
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
			// With no open session, no request is sent and no later poll is queued.
			if(mOnLoadListener!=null){
				mOnLoadListener.onFinish();
			}
		}
	}
	
	/**
	 * Never returns null: an empty list is created on first use.
	 */
	public ArrayList<GraphUser> getFbFriends(){
		if(fbFriends==null){
			fbFriends = new ArrayList<GraphUser>();
		}
		return fbFriends;
	}
	
	public void setFbFriends(ArrayList<GraphUser> fbf) {
		fbFriends = fbf;		
	}
	
	/**
	 * Created with the repository, so it binds to the Looper of the constructing thread, and
	 * posted polls run on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable run = new Runnable() {
	    @Override
	    public void run()
	    {
	        getServerFbFriends();
	    }
	};
	
	/**
	 * Compares ids as strings with equals.
	 */
	private boolean isInList(String id){
		boolean isIn = false;
		for(GraphUser user:getFbFriends()){
			if(user.getId().equals(id)){
				isIn = true;
				break;
			}
		}
		return isIn;
	}

	public void setOnLoadListener(OnLoadListener mOnLoadListener) {
		this.mOnLoadListener = mOnLoadListener;
	}

	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * false stops the polling, e.g. when the owning screen is closed; init starts it again.
	 */
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
		if(!isRunning) handler.removeCallbacks(run);
	}
}
