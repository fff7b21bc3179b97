/*
 * Shows another user's trip together with how closely it matches. The view holds the owner's
 * avatar and name, the trip name, its cities, and a MatchingRingView with its percent label.
 * setTrip fills every child and sets the ring to the itinerary match values averaged over all
 * itineraries. setCities measures the counter and the red pin to compute mAllowedWidth, then
 * passes the address and counter views to the inherited city helper.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Itinerary;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.ArrayList;

public class MatchingTripsSubItem extends CommonTripItemView {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private LinearLayout mView;
	private ImageView mAvatar;
	private TextView mOwner;
	private TextView mTitle;
	private TextView mAddress;
	private CardFriendView mCard;
	private TextView mDate;
	private TextView mCityCount;
	private TextView mUserCount;
	private MatchingRingView mRingView;
	private TextView mRingText;
	private ImageView mRedPin;
	
	public MatchingTripsSubItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		inflateLayout();
	}

	public MatchingTripsSubItem(Context context) {
		super(context);
		mContext = context;
		
		inflateLayout();	
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = (LinearLayout)mInflater.inflate(R.layout.matching_trip_subitem, null);
		// Both dimensions match the parent, unlike MatchingTripsItem, which uses content height.
		mView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
		
		setViews();
		
		addView(mView);
	}
	
	 private void setViews() {
		mAvatar = ((ImageView)mView.findViewById(R.id.matching_trip_subitem_card));
		mOwner = ((TextView)mView.findViewById(R.id.matching_trip_subitem_name));
		mTitle = ((TextView)mView.findViewById(R.id.matching_trip_subitem_trip_name));
		mAddress = ((TextView)mView.findViewById(R.id.matching_trip_subitem_address));
		mCityCount = ((TextView)mView.findViewById(R.id.matching_trip_subitem_cities_counter));
		mRedPin = ((ImageView)mView.findViewById(R.id.matching_trip_subitem_red_pin));
		mRingView = ((MatchingRingView)mView.findViewById(R.id.matching_ring_view));
		mRingText = ((TextView)mView.findViewById(R.id.matching_ring_text));
		
		try {
			TextFormatters.setFont(mOwner, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(mTitle, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(mAddress, R.raw.enzoot_medi, getContext());
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	 }
	 
	 public void setTrip(Trip trip) {
		setAvatar(trip);
		// trip.getOwner() must be non-null, since it also supplies the avatar.
		mOwner.setText(trip.getOwner().getName());
		mTitle.setText(trip.getName());
		setCities(trip);
		
		// Non-matching itineraries add nothing but still count in the divisor: matches of 80 and
		// 40 among 3 itineraries give 120 / 3 = 40, truncated by integer division.
		int overallPercent = 0;
		ArrayList<Itinerary> itineries = trip.getItineraries();
		for(Itinerary it : itineries) {
			if(it.hasMatch()) {
				overallPercent += it.getMatchOn();
			}
		}
		
		// Guards against division by zero, so a trip with no itineraries shows 0%.
		if(itineries.size() > 0) {
			overallPercent /= itineries.size();
		}
		mRingView.setPercent(overallPercent);
		mRingText.setText(String.valueOf(overallPercent) + "%");
	 }
	 
	 private void setCities(Trip trip) {
		// Reserves 180 dp, more than the 145 dp in MatchingTripsItem, plus the red pin's natural
		// width.
		int paddings = (int)(180 * mContext.getResources().getDisplayMetrics().density + .5f);
		mCityCount.measure(0,0);
	 	mAddress.measure(0,0);
	 	mRedPin.measure(0,0);
	 	int citiesCountWidth = mCityCount.getMeasuredWidth();
	 	int redPin = mRedPin.getMeasuredWidth();
	 	// Example: a 1080 px screen at density 2.0 (360 px) with a 60 px counter and a 30 px pin
	 	// gives 1080 - 450 = 630 px. This is set before the shared setCities call.
	 	mAllowedWidth = getScreenWidth(mContext) - (citiesCountWidth + paddings + redPin);

	 	setCities(trip, mAddress, mCityCount);
	 }
	 
	 private void setAvatar(Trip trip) {
		String data = trip.getOwner().getFacebookImageLink();
		OperativeCache.getImageFetcher().loadImage(data, mAvatar);
	 }
}
