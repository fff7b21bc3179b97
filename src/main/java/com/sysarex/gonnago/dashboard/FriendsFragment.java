/*
 * Builds the friends tab from the cached trips. It keeps those with itineraries that end after now
 * and orders them by the owner's name for the friends adapter. The filter is the same as the date
 * tab's; only the sort key differs.
 */
package com.sysarex.gonnago.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.DashboardFriendsAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class FriendsFragment extends Fragment {

	DashboardFriendsAdapter adapter;
	private ListView list;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		View view = inflater.inflate(R.layout.fragment_friends, container, false);
		
		Log.e("onCreateView", "FriendsFragment");
		
		ArrayList<Trip> data = OperativeCache.getTrips();
		ArrayList<Trip> dataFiltered= new ArrayList<Trip>();
		// The current time is read once, so every trip is compared against the same instant.
		long date = Calendar.getInstance().getTimeInMillis();
		for(Trip trip : data){
			if(trip.getItineraries().size()>0 && trip.getMaxEndDate() > date ){
				dataFiltered.add(trip);
			}
		}
		
		Comparator<Trip> comparator = new Comparator<Trip>(){

             @Override

             public int compare(Trip lhs, Trip rhs) {

                  // The name comparison is case-sensitive, so owners with a capital initial come
                  // before lowercase ones. Trips by the same owner keep their cache order, because
                  // Collections.sort is stable.
                  return lhs.getOwner().getName().compareTo(rhs.getOwner().getName());
             }}; 
             
         Collections.sort(dataFiltered,comparator);
		
		list = (ListView)view.findViewById(R.id.list);
		
		adapter = new DashboardFriendsAdapter(getActivity(), dataFiltered);
		list.setAdapter(adapter);
		
		return view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
