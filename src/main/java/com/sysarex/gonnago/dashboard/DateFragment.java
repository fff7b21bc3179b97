/*
 * Builds the date tab of the dashboard from the cached trips. It keeps trips that have at least
 * one itinerary and have not yet ended, orders them by earliest start, and hands them to a list
 * adapter. All of this runs once per view creation, so the list shows the cache as it was at that
 * moment.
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
import com.sysarex.gonnago.adapters.DashboardDatesAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class DateFragment extends Fragment {

    private ListView list;
	DashboardDatesAdapter adapter;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		View view = inflater.inflate(R.layout.fragment_date, container, false);
		
		ArrayList<Trip> data = OperativeCache.getTrips();
		ArrayList<Trip> dataFiltered= new ArrayList<Trip>();
		
		long date = Calendar.getInstance().getTimeInMillis();
		
		// A trip whose maximum end date equals the current millisecond is dropped, and the size
		// check leaves out trips without itineraries.
		for(Trip trip : data){
			if(trip.getItineraries().size()>0 && trip.getMaxEndDate() > date ){
				dataFiltered.add(trip);
			}
		}
		
		Log.e("DateFragment", dataFiltered.size()+" df");
		
		Comparator<Trip> comparator = new Comparator<Trip>(){

             @Override

             public int compare(Trip lhs, Trip rhs) {

                  // Long.compare orders ascending by earliest start without the overflow that
                  // subtracting two millisecond values could cause.
                  return Long.compare(lhs.getMinStartDate(), rhs.getMinStartDate());
             }}; 
             
         Collections.sort(dataFiltered,comparator);
		
		list = (ListView)view.findViewById(R.id.list);
		
		adapter = new DashboardDatesAdapter(getActivity(), dataFiltered);
		list.setAdapter(adapter);

		return view;
    }
}
