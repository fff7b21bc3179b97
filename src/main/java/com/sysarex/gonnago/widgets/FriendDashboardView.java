/*
 * Shows one friend's trip as a dashboard row. The constructor inflates a RelativeLayout from XML,
 * setViews binds its child views and fonts, and setTrip fills the name, trip name, cities, date
 * range and owner's avatar. Binding has to happen before setTrip or setTitle, because both write
 * to the bound views; setLayout can later rebind them to a different layout. setCities measures
 * the fixed parts of the row and stores the width left for the cities text in the inherited
 * mAllowedWidth. It then passes the text views to the inherited setCities overload.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class FriendDashboardView extends CommonTripItemView {
	
	Context mContext;
	
	LayoutInflater mInflater;

	private RelativeLayout mFriendView;

	private ImageView image;

	private TextView name;

	private TextView citiesList;

	private TextView matches;

	private TextView dateFrom;

	private TextView dateTo;

	private TextView dateToText;

	private ImageView type;

	private TextView tripName;

	/**
	 * Last trip passed to setTrip and returned by getTrip; it is null until setTrip runs.
	 */
	private Trip trip;

	private TextView title;

	public FriendDashboardView(Context context) {
		super(context);
		
		mContext = context;
		inflateLayout();
	}
	
	public FriendDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;

		inflateLayout();
	}
	
	/**
	 * Rebinds every field to the given layout but does not add it as a child, so the caller must
	 * attach it.
	 */
	public void setLayout(RelativeLayout layout) {
		this.mFriendView = layout;
		
		setViews();
	}

	private void inflateLayout() {
		// In the layout editor nothing is inflated, so the bound fields stay null there.
		if(!this.isInEditMode()) {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFriendView = (RelativeLayout) mInflater.inflate(R.layout.friend_dashboard_view, null);
			
			setViews();
			
			addView(mFriendView);
		}
	}
	
	private void setViews() {
		title = (TextView)mFriendView.findViewById(R.id.friends_dashboard_layout_title);
		image = (ImageView)mFriendView.findViewById(R.id.friends_dashboard_image);
		type = (ImageView)mFriendView.findViewById(R.id.friends_dashboard_type);
		
		name = (TextView)mFriendView.findViewById(R.id.friends_dashboard_name);
		tripName = (TextView)mFriendView.findViewById(R.id.friends_dashboard_trip_name);
		citiesList = (TextView)mFriendView.findViewById(R.id.friends_dashboard_cities_list);
		matches = (TextView)mFriendView.findViewById(R.id.friends_dashboard_matches);
		dateFrom = (TextView)mFriendView.findViewById(R.id.friends_dashboard_dates_from);
		dateTo = (TextView)mFriendView.findViewById(R.id.friends_dashboard_dates_to);
		dateToText = (TextView)mFriendView.findViewById(R.id.friends_dashboard_dates_to_text);
		
		// Any exception from setFont is only logged, and it skips the setFont calls after it in
		// this block.
		try {
			TextFormatters.setFont(title, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(name, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(tripName, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(citiesList, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(matches, R.raw.enzoot_bold, getContext());
			TextFormatters.setFont(dateFrom, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(dateTo, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(dateToText, R.raw.enzoot_bold, getContext());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
		
		name.setText(trip.getOwner().getName());
		tripName.setText(trip.getName());
		
		this.setCities(trip);
		
		// Both dates print as day and short month, for example "05 Mar", so equality below means
		// start and end fall on the same shown day.
		String start_date = (String) DateFormat.format("dd MMM", new Date(trip.getMinStartDate()));
		String finish_date = (String) DateFormat.format("dd MMM", new Date(trip.getMaxEndDate()));
		
		dateFrom.setText(start_date);
		dateTo.setText(finish_date);
		
		// For a one-day trip only the start date stays; the end date and its separator layout are
		// hidden. They are made visible again otherwise, so a view earlier filled with a one-day
		// trip gets them back.
		if(start_date.equals(finish_date)) {
			dateTo.setVisibility(View.GONE);
			this.findViewById(R.id.friends_dashboard_dates_to_text_layout).setVisibility(View.GONE);
		} else {
			dateTo.setVisibility(View.VISIBLE);
			this.findViewById(R.id.friends_dashboard_dates_to_text_layout).setVisibility(View.VISIBLE);
		}
		
		// The type icon is hidden for every trip shown here.
		type.setVisibility(View.GONE);
		
		// The owner's link is parsed only to check it is a well-formed URL; if it is not, the
		// error is logged, no load starts and the current image stays.
		URL imgUrl = null;
		try {
			imgUrl = new URL(trip.getOwner().getFacebookImageLink());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		
		if(imgUrl != null) {
			OperativeCache.getImageFetcher().loadImage(imgUrl.toString(), image);
		}
	}

	public void setTitle(String text) {
		if(text != null) {
			title.setText(text);
			
			// The title height is fixed at 30dp converted to pixels, e.g. 45 px at density 1.5; a
			// null text collapses the title to zero height instead.
			title.getLayoutParams().height = (int) (30 * mContext.getResources().getDisplayMetrics().density);			
		} else {
			title.getLayoutParams().height = 0;
		}
	}

	public Trip getTrip() {
		return trip;
	}
	
	private void setCities(Trip trip) {
        // Rounds 10dp to pixels: at density 2, 10 * 2 + 0.5 = 20.5 truncates to 20.
        int paddings = (int) (10 * mContext.getResources().getDisplayMetrics().density + 0.5f);
        
        RelativeLayout image = (RelativeLayout) mFriendView.findViewById(R.id.friends_dashboard_layout_image); 
        RelativeLayout dates = (RelativeLayout) mFriendView.findViewById(R.id.friends_dashboard_layout_dates); 
        ImageView red_pin = (ImageView) mFriendView.findViewById(R.id.friends_dashboard_red_pin);
        
        // measure(0, 0) passes an unspecified size spec, so each view reports the width it wants
        // regardless of the screen.
        image.measure(0,0);
        dates.measure(0,0);
        matches.measure(0,0);
        red_pin.measure(0,0);
        
        // Width left for the cities text, e.g. a 720 px screen minus image 120, padding 20, dates
        // 100, matches 40 and pin 20 leaves 420 px.
        mAllowedWidth = getScreenWidth(mContext) - 
        		(image.getMeasuredWidth() + paddings + dates.getMeasuredWidth() + matches.getMeasuredWidth() + red_pin.getMeasuredWidth());
        
		setCities(trip, citiesList, matches);
	}
}
