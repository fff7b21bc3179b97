/*
 * Shows one trip row with the owner's avatar, the trip name, its cities, its dates and the number
 * of companions. The constructor inflates the layout into the view. setTrip then fills each child
 * from a Trip. Cities and dates are handled by overloads inherited from CommonTripItemView.
 * setCities first computes mAllowedWidth from the screen width, the counter's width and a fixed
 * padding, then calls the shared city helper.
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
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.text.TextFormatters;

public class MatchingTripsItem extends CommonTripItemView {
	
	private Context mContext;
	private LayoutInflater mInflater;
	private LinearLayout mView;
	private ImageView mAvatar;
	private TextView mTitle;
	private TextView mAddress;
	private CardFriendView mCard;
	private TextView mDate;
	private TextView mCityCount;
	private TextView mUserCount;
	
	public MatchingTripsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		inflateLayout();
	}

	public MatchingTripsItem(Context context) {
		super(context);
		mContext = context;
		
		inflateLayout();	
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = (LinearLayout)mInflater.inflate(R.layout.matching_trip_item, null);
		// The inflated root gets full width and content height here, because inflating with a null
		// parent drops the XML layout params.
		mView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
		
		setViews();
		
		addView(mView);
	}
	
	 private void setViews() {
		mAvatar = ((ImageView)mView.findViewById(R.id.matching_trip_item_card));
		mTitle = ((TextView)mView.findViewById(R.id.matching_trip_item_name));
		mAddress = ((TextView)mView.findViewById(R.id.matching_trip_item_address));
		mDate = ((TextView)mView.findViewById(R.id.matching_trip_item_date));
		mCityCount = ((TextView)mView.findViewById(R.id.matching_trip_item_cities_counter));
		mUserCount = ((TextView)mView.findViewById(R.id.matching_trip_item_user_counter));
		
		try {
			TextFormatters.setFont(mTitle, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(mAddress, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(mDate, R.raw.enzoot_medi, getContext());
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	 }
	 
	 public void setTrip(Trip trip) {
		setAvatar(trip);
		mTitle.setText(trip.getName());
		setCities(trip);
		setDates(trip);
		// Shows the companion count, so getCompanions() must return a non-null list.
		mUserCount.setText(String.valueOf(trip.getCompanions().size()));
	 }
	 
	 private void setDates(Trip trip) {
		setDates(trip, mDate);
	 }
	 
	 private void setCities(Trip trip) {
		// 145 dp is converted to pixels and rounded: a density of 2.0 gives 290.
		int paddings = (int)(145 * mContext.getResources().getDisplayMetrics().density + .5f);
		// measure(0,0) uses an unspecified spec, so getMeasuredWidth returns the counter's natural
		// width before layout.
		mCityCount.measure(0,0);
	 	mAddress.measure(0,0);
	 	int citiesCountWidth = mCityCount.getMeasuredWidth();
	 	// Example: a 1080 px screen with a 60 px counter at density 2.0 gives 1080 - (60 + 290) =
	 	// 730 px. This is set before the shared setCities call below.
	 	mAllowedWidth = getScreenWidth(mContext) - (citiesCountWidth + paddings);
	 	
	 	setCities(trip, mAddress, mCityCount);
	 }
	 
	 private void setAvatar(Trip trip) {
		String data = trip.getOwner().getFacebookImageLink();
		OperativeCache.getImageFetcher().loadImage(data, mAvatar);
	 }
}
