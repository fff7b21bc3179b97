/*
 * Builds the destination tab from the cached trips. Each trip that has not yet ended yields one
 * entry per distinct country among its itineraries. The entries are sorted by country name and
 * handed to the place adapter. The duplicate check scans every entry built so far, so the work
 * grows with the square of the entry count.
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
import com.sysarex.gonnago.adapters.DashboardPlaceAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class DestinationFragment extends Fragment {

	DashboardPlaceAdapter adapter;
	private ListView list;
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		View view = inflater.inflate(R.layout.fragment_destination, container, false);
		Log.e("onCreateView", "FriendsFragment");
		ArrayList<Trip> data = OperativeCache.getTrips();
		ArrayList<DestinationTrip> dataFiltered = new ArrayList<DestinationTrip>();
		long date = Calendar.getInstance().getTimeInMillis();
		for( Trip trip : data){
			for(Itinerary card : trip.getItineraries()){
				// Trips with no itineraries add nothing, because the inner loop never runs for
				// them.
				if(trip.getMaxEndDate() > date &&  !checkDTIn(dataFiltered, card)){
					DestinationTrip dt = new DestinationTrip();
					dt.setTrip(trip);
					dt.setCountry(card.getCountry());
					dataFiltered.add(dt);
				}
			}
		}
		
		Comparator<DestinationTrip> comparator = new Comparator<DestinationTrip>(){

             @Override

             public int compare(DestinationTrip lhs, DestinationTrip rhs) {

            	 // String.compareTo is case-sensitive, so capitalised country names sort before
            	 // lowercase ones.
            	 return lhs.getCountry().compareTo(rhs.getCountry());
             }}; 
             
             
	     Collections.sort(dataFiltered,comparator);
		
		list = (ListView)view.findViewById(R.id.list);
		
		adapter = new DashboardPlaceAdapter(getActivity(), dataFiltered);
		list.setAdapter(adapter);
		
		return view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns true when an entry already exists whose trip holds an itinerary with this card's id
	 * and whose country matches the card's. Example: a trip has itineraries A and B in Italy and C
	 * in France. A gives an Italy entry, B then matches it and is skipped, and C adds a France
	 * entry.
	 */
	private boolean checkDTIn(ArrayList<DestinationTrip> data, Itinerary card){
		boolean isIn = false;
		for(DestinationTrip dt : data){
			if(dt.getTrip().getItineraryById(card.getId()) != null){
				if(dt.getCountry().equals(card.getCountry())){
					isIn = true;
					break;
				}
			}
		}
		
		return isIn;
	}
}
