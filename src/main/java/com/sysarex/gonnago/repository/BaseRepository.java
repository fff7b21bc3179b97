/*
 * Keeps an in-memory list of trips that is filled once from a storage hook and refreshed from a
 * server hook when the list is missing or older than 30 seconds. getTrips returns the current list
 * at once, and any refresh runs later on the UI thread. Subclasses supply getDBTrips and
 * getServerTrips.
 */
package com.sysarex.gonnago.repository;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.listeners.OnDataUpdatedListener;
import com.sysarex.gonnago.listeners.OnLoadListener;

import java.util.ArrayList;

public abstract  class BaseRepository {
	
	private static final int LIVE_TIME = 30000;
	
	protected OnLoadListener mOnLoadListener;
	protected OnDataUpdatedListener mOnDataUpdatedListener;
	protected ArrayList<Trip> trips;
	/**
	 * Start time in ms of the last scheduled refresh; it starts at 0, so the first call with a
	 * list present still refreshes.
	 */
	protected long lastAccess;
	protected boolean dbLoaded;
	
	public void setOnLoadListener(OnLoadListener mOnLoadListener) {
		this.mOnLoadListener = mOnLoadListener;
	}
	
	public void setOnDataUpdatedListener(OnDataUpdatedListener mOnDataUpdatedListener){
		this.mOnDataUpdatedListener = mOnDataUpdatedListener;
	}	
	
	public ArrayList<Trip> getTrips(){
		long time = System.currentTimeMillis();
		if(!dbLoaded){
			dbLoaded = true;
			trips = getDBTrips();
			if(trips!=null && trips.size()>0){
				if(mOnLoadListener!=null){
					mOnLoadListener.onFinish();
				}
			}
		}

		// For example, with lastAccess 60000 and time 95000: 95000 > 90000, so a refresh is
		// scheduled.
		if(trips == null || time > lastAccess+LIVE_TIME){

			if(trips!=null && trips.size()>0){
				if(mOnLoadListener!=null){
					mOnLoadListener.onFinish();
				}
			}
			// Stamped before the request is sent, so calls in the next 30 s schedule no second
			// refresh.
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
			
		}else{
			if(mOnLoadListener!=null){
				mOnLoadListener.onFinish();
			}
		}
		
		return trips;		
	}
	
	public void setTrips(ArrayList<Trip> t) {
		trips = t;		
	}
	
	public void getServerTrips(){}
	
	/**
	 * Scans every trip and keeps the last id match; returns null when there is no list or no
	 * match.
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
	
	public ArrayList<Trip> getDBTrips(){
		return null;
	}
	
}
