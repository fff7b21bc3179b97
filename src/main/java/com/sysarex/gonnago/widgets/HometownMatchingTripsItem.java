/*
 * Fills a list row for one matching trip: the constructor inflates the row layout and binds its
 * avatar, title, date and companion counter views, and setTrip writes the owner's picture, name,
 * date range and companion count into them.
 */
package com.sysarex.gonnago.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.Date;

public class HometownMatchingTripsItem extends LinearLayout {	
	
	

	private Context mContext;
	
	private LinearLayout mView;
	
	private LayoutInflater mInflater;
	
	private CardFriendView mCard;
	
	private TextView mTitle;
	
	private TextView mAddress;
	
	private TextView mDate;
	
	private TextView mCityCount;
	
	private TextView mUserCount;
	
	private ImageView mAvatar;

	@SuppressLint("NewApi")
	public HometownMatchingTripsItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		
		inflateLayout();
	}

	public HometownMatchingTripsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		inflateLayout();
	}

	public HometownMatchingTripsItem(Context context) {
		super(context);
		
		mContext = context;
		
		inflateLayout();
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = (LinearLayout) mInflater.inflate(R.layout.hometown_matching_trip_item, null);
		// Inflating with a null parent drops the layout's own size attributes, so full width and
		// wrapped height are set here before the view is added.
		mView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		setViews();
	
		addView(mView);
	}

	private void setViews() {
		mAvatar = (ImageView)mView.findViewById(R.id.matching_trip_item_card);
		mTitle = (TextView)mView.findViewById(R.id.matching_trip_item_name);
		mDate = (TextView)mView.findViewById(R.id.matching_trip_item_date);
		mUserCount = (TextView)mView.findViewById(R.id.matching_trip_item_user_counter);
		
		// A font failure is only logged; the date font is skipped if the title one throws.
		try {
			TextFormatters.setFont(mTitle, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(mDate, R.raw.enzoot_medi, getContext());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setTrip(Trip trip) {
		
		String data = trip.getOwner().getFacebookImageLink();
		
		// The owner's link goes to the image fetcher as it is, without being parsed first.
		OperativeCache.getImageFetcher().loadImage(data, mAvatar);
		
		mTitle.setText(trip.getOwner().getName());
		
		String start_date = (String) DateFormat.format("dd MMM", new Date(trip.getMinStartDate()));
		String finish_date = (String) DateFormat.format("dd MMM", new Date(trip.getMaxEndDate()));
		
		// Always shows a range, even when both ends print as the same day, e.g. "05 Mar - 05 Mar".
		mDate.setText(start_date + " - " + finish_date);
		// Shows the number of trip-level companions; an empty list prints "0".
		mUserCount.setText(String.valueOf(trip.getCompanions().size()));
	}
}
