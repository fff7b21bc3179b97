package com.sysarex.gonnago.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.adapters.DashboardKeywordAdapter;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.listeners.FilterStringListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class KeywordFragment extends Fragment{
	
	private ListView list;
	DashboardKeywordAdapter adapter;
	/** The tab's own list, which the filter text narrows, the last filter text and what narrows it. */
	private ArrayList<Trip> tabTrips;
	private String filter = "";
	private FilterStringListener filterListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_keyword, container, false);
		ArrayList<Trip> data = OperativeCache.getTrips();
		ArrayList<Trip> dataFiltered = new ArrayList<Trip>();
		long date = Calendar.getInstance().getTimeInMillis();
		for (Trip trip : data) {
			// Keeps only trips that have itineraries and have not ended yet, the same rule as
			// FriendsTripActivity.
			if(trip.getItineraries().size()>0 && trip.getMaxEndDate()>date){
				dataFiltered.add(trip);
			}
		}
		Comparator<Trip> comparator = new Comparator<Trip>() {

			@Override
			public int compare(Trip lhs, Trip rhs) {
				// Sorted by owner name with case-sensitive String.compareTo.
				return lhs.getOwner().getName().compareTo(rhs.getOwner().getName());
			}
		};
		Collections.sort(dataFiltered, comparator);
		list = (ListView) view.findViewById(R.id.list);
		adapter = new DashboardKeywordAdapter(getActivity(), dataFiltered);
		list.setAdapter(adapter);
		tabTrips = dataFiltered;
		// The kept text was put back in the box before this view was built again: filter by it.
		filterListener.onStringChanged(filter);
		return view;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DashboardActivity.getInstance().setFilterStringListener(filterListener = new FilterStringListener() {
			
			@Override
			public void onStringChanged(String strNew) {
				filter = strNew;
				ArrayList<Trip> data = tabTrips;
				ArrayList<Trip> dataFiltered = new ArrayList<Trip>();
				for (Trip trip : data) {
					// A trip of the tab is kept if its name, owner name, a country or a city
					// matches, compared in lower case. An empty string matches every trip.
					if(
						!trip.getName().toLowerCase().contains(strNew.toLowerCase())			&&
						!trip.getOwner().getName().toLowerCase().contains(strNew.toLowerCase())	&&
							
							
						!trip.hasCountry(strNew.toLowerCase()) 										&&
						!trip.hasCity(strNew.toLowerCase())
					   ){
					}else{
						dataFiltered.add(trip);
					}
				}
				adapter.updateData(dataFiltered);
			}
		});
	}
}
