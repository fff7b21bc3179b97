/*
 * Shows a friend's profile, identified by a Facebook id taken from the launching intent. It shows
 * an avatar loaded from that id, the friend's cached trips split into upcoming and past, and a
 * total distance. The list is built in onCreate and rebuilt whenever the window regains focus, so
 * cache changes made while another screen was on top appear on return. The distance is summed on a
 * background thread and written into the km view when it finishes. Tapping a trip opens its detail
 * screen with that trip's id.
 */
package com.sysarex.gonnago.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.FriendsProfileTripsListAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.listeners.OnBackPressedListener;
import com.sysarex.gonnago.utils.DialogFactory;
import com.sysarex.gonnago.utils.text.TextFormatters;
import com.sysarex.gonnago.widgets.AppActionBar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class FriendsProfileActivity extends Activity{
	
	private FriendsProfileTripsListAdapter adapter;
	/**
	 * Facebook id of the profile owner; both the list and the distance sum match trips against it.
	 */
	private long fb_id;
	private TextView km;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_friends_profile);
		Bundle extras = getIntent().getExtras();
		// Bundle.getLong yields 0 when the key is absent, so a missing id matches only trips whose
		// owner id is 0.
		fb_id = extras.getLong("fb_id");
		
		AppActionBar ab = (AppActionBar) findViewById(R.id.action_bar);
		ab.setActivity(this);
		ab.setNotifications(OperativeCache.getNotifications().size());
		ab.setBackPressedListener(new OnBackPressedListener(){

			@Override
			public void onEvent() {
				FriendsProfileActivity.this.finish();
				
			}});

		ImageView image = (ImageView) findViewById(R.id.my_trip_avatar);
		
		URL imgUrl=null;
		try {
			imgUrl = new URL( TextFormatters.getFacebookImageUrl(fb_id));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

        km = (TextView) findViewById(R.id.my_trips_km);
        TextView kmText = (TextView) findViewById(R.id.my_trips_km_text);
        
		OperativeCache.getImageFetcher().loadImage(imgUrl.toString(), image);
		
		try {
			TextFormatters.setFont(km, R.raw.enzoot_lght, getApplicationContext());
			TextFormatters.setFont(kmText, R.raw.enzoot_bold, getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setList();
		calculateKM();
		
		super.onCreate(savedInstanceState);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same bundle, carrying trip_id -1.
		Bundle bundle = new Bundle();
		bundle.putInt("trip_id", -1);
		return DialogFactory.getDialogById(id, this, bundle);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus){
			setList();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void setList(){
				ArrayList<Trip> tripsAll = OperativeCache.getTrips();
				
				ArrayList<Trip> tripsPrev = new ArrayList<Trip>();
				ArrayList<Trip> tripsNext = new ArrayList<Trip>();
				ArrayList<Trip> tripsMy = new ArrayList<Trip>();
				
				long time = Calendar.getInstance().getTimeInMillis();
				
				for(Trip trip : tripsAll){
					if(trip.getOwner().getFacebookId() == fb_id){
						// A trip ending exactly now counts as upcoming, since only end dates
						// strictly before now count as past.
						if(trip.getMaxEndDate() < time){
							tripsPrev.add(trip);
						}else{
							tripsNext.add(trip);
						}
					}
				}
				Comparator<Trip> comparator = new Comparator<Trip>(){

		            @Override
		            public int compare(Trip lhs, Trip rhs) {

		                 return Long.compare(lhs.getMinStartDate(), rhs.getMinStartDate());
		            }}; 
				if(tripsNext.size() > 1){
					Collections.sort(tripsNext,comparator);
				}
				if(tripsPrev.size() > 1){
					Collections.sort(tripsPrev,comparator);
				}
				
				// Upcoming trips first, then past ones
				tripsMy.addAll(tripsNext);
				tripsMy.addAll(tripsPrev);
				// With no matching trips an empty adapter is set only over one shown before, so
				// trips gone from the cache leave the list.
				if(tripsMy.size() > 0 || adapter != null){
					ListView list = (ListView) findViewById(R.id.my_trips_list);
					adapter = new FriendsProfileTripsListAdapter(getApplicationContext(), tripsMy);
					list.setAdapter(adapter);
			        
					list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> arg0,View arg1, int arg2, long arg3) {
							Intent intent = new Intent(getApplicationContext(), FriendsProfileTripActivity.class);
							Bundle extras = new Bundle();
							// The adapter field is read at tap time, so the position maps into the
							// list set by the latest refresh.
							extras.putInt("trip_id", adapter.getItem(arg2).getId());
							intent.putExtras(extras);
							startActivity(intent);
						}});
					
				}	
	}
	
	private void calculateKM(){
		
		new AsyncTask<Void, Void, Integer>(){
			@Override
			protected void onPreExecute() {
				// This placeholder stays until the background sum finishes.
				km.setText(" - ");

			}
			
			@Override
			protected Integer doInBackground(Void... params) {
				// Only consecutive itineraries inside one trip are measured. No leg joins one
				// trip's end to the next trip's start, and a trip with a single itinerary adds
				// nothing.
				float metres = 0f;
				
				ArrayList<Trip> trips = OperativeCache.getTrips();
				for(Trip trip : trips){
					if(trip.getOwner().getFacebookId()==fb_id){
						ArrayList<Itinerary> its = trip.getItineraries();
						
						if(its.size() > 1){
							for(int i = 1; i<its.size(); i++){
								float distance= distance(its.get(i-1).getLat(), its.get(i-1).getLng(), its.get(i).getLat(), its.get(i).getLng());
								metres += distance; 
							}
							
						}
					}
				}
				
				// The cast and the integer division both truncate, so 1999.7 metres becomes 1999
				// and then 1 km.
				return ((int)metres)/1000;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				km.setText(TextFormatters.kmFormatter(result));
			}
		}.execute();
	}
	
	/**
     * Method returns the distance between two points, using the
     * latitude and longitude of each point.
     *
     * @param lat_a		Double variable containing the latitude of the first point.
     * @param lng_a		Double variable containing the longitude of the first point.
     * @param lat_b		Double variable containing the latitude of the second point.
     * @param lng_b		Double variable containing the longitude of the second point.
     * @return A float variable containing the distance between the two points in meters.
     */
     public static float distance(double lat_a, double lng_a, double lat_b, double lng_b ) 
    {
        // Uses the haversine formula with the earth's radius in miles, and the mile result is
        // turned into metres below. Example: two points one degree of latitude apart give c ≈
        // 0.017453 rad, about 69.09 miles, which times 1609 is about 111,170 metres.
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b-lat_a);
        double lngDiff = Math.toRadians(lng_b-lng_a);
        double a = Math.sin(latDiff/2) * Math.sin(latDiff/2) +
        Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
        Math.sin(lngDiff/2) * Math.sin(lngDiff/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance = earthRadius * c;           

        // 1609 is the whole number of metres per mile, so results come out about 0.02% short of
        // true statute miles.
        int meterConversion = 1609;

        return new Float(distance * meterConversion).floatValue();
    }	    
	
}
