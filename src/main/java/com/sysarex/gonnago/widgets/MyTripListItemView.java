/*
 * Shows one trip as a list row with its name, cities, dates and a count of distinct friends, plus
 * an optional section title. The constructors inflate the row and apply fonts; setTrip fills it,
 * relying on the inherited setCities and setDates for the cities, matches and date text. Trips
 * without itineraries swap the info block for a no-cards message, but the friend count is written
 * to both friend labels either way.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;

public class MyTripListItemView extends CommonTripItemView {

	LayoutInflater mInflater;
	private RelativeLayout mFriendView;
	private TextView title; 
	private TextView tripName;
	private TextView citiesList;
	private TextView matches;
	private TextView dates;
	private TextView friends;
	private TextView friendsNoCard;
	private TextView textNoCard;
	
	private LinearLayout info;
	
	private RelativeLayout delete;
	private RelativeLayout main;
	
	Context mContext;
	
	public MyTripListItemView(Context context) {
		super(context);
		mContext = context;
		inflateLayout();
	}
	
	public MyTripListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflateLayout();
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFriendView = (RelativeLayout) mInflater.inflate(R.layout.my_trip_list_item_view, null);
		setViews();
		addView(mFriendView);
	}
	
	private void setViews() {
		title = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_layout_title);
		tripName = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_trip_name);
		citiesList = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_cities_list);
		matches = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_matches);
		dates = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_dates);
		friends = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_friends);
		friendsNoCard = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_friends_nocards);
		textNoCard = (TextView) mFriendView.findViewById(R.id.my_trip_list_item_info_nocards);
		info = (LinearLayout) mFriendView.findViewById(R.id.my_trip_list_item_info_cards);
		delete = (RelativeLayout) mFriendView.findViewById(R.id.my_trip_list_item_delete);
		main = (RelativeLayout) mFriendView.findViewById(R.id.my_trip_list_item_layout_main);
		
		
		try {
			TextFormatters.setFont(title, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(tripName, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(citiesList, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(matches, R.raw.enzoot_bold, getContext());
			TextFormatters.setFont(dates, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(textNoCard, R.raw.enzoot_medi, getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTrip(Trip trip) {
		tripName.setText(trip.getName());
		setCities(trip);
		setDates(trip, dates);
		
		// A null or empty itinerary list switches the row to its no-cards variant.
		if (trip.getItineraries() == null || trip.getItineraries().size() <= 0) {
			friendsNoCard.setVisibility(View.VISIBLE);
			textNoCard.setVisibility(View.VISIBLE);
			info.setVisibility(View.GONE);
		} else {
			friendsNoCard.setVisibility(View.GONE);
			textNoCard.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
		} 
		
		// Friends are counted by Facebook id across the trip and all its itineraries: trip
		// companions are added as they come, itinerary companions only if their id is not yet
		// listed, so trip {A, B} plus itineraries {B, C} and {C} counts 3.
		ArrayList<Long> travsIDs = new ArrayList<Long>();
		for (Traveler tTrav : trip.getCompanions()) 
			travsIDs.add(tTrav.getFacebookId());
			
		if (trip.getItineraries() != null)
			for(Itinerary card : trip.getItineraries()) 
				for (Traveler traveler : card.getCompanions()) 
					if (!travsIDs.contains(traveler.getFacebookId())) 
						travsIDs.add(traveler.getFacebookId());	
		int friendsNum = travsIDs.size();
		friendsNoCard.setText(String.valueOf(friendsNum));
		friends.setText(String.valueOf(friendsNum));

	}	
	
	private void setCities(Trip trip) {
		// Sets the inherited mAllowedWidth to 230 before calling the inherited setCities, which
		// writes into citiesList and matches.
		mAllowedWidth = 230; 
		setCities (trip, citiesList, matches);
	}
	
	/**
	 * A non-null text shows the title at 30 dp converted to pixels with the screen density
	 * (density 2.0 gives 60 px); null collapses it to zero height and leaves the old text in
	 * place.
	 */
	public void setTitle(String titleTextParam) {
		if (titleTextParam != null) {
			title.setText(titleTextParam);
			title.getLayoutParams().height =  (int) (30 * mContext.getResources().getDisplayMetrics().density);
		} else {
			title.getLayoutParams().height =  0;
		}
	}
}
