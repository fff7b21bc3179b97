/*
 * Builds a compound view that inflates its own layout and shows one matched friend: a
 * MatchingRingView with a percent label, the friend's name, an avatar and a dates line. Both
 * constructors store the context and inflate the layout before any setter can run, because
 * setPercent, setFriend and setDates write into the child views found there. tripId is only held
 * for the caller and does not affect what is shown.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.utils.text.TextFormatters;

public class ItineraryCardMatchingFriendView extends RelativeLayout {
	
	Context mContext;
	LayoutInflater mInflater;
	private RelativeLayout mFriendView;
	private MatchingRingView ring;
	private TextView percent;
	private TextView name;
	private ImageView image;
	private TextView dates;
	private int tripId;
	
	public ItineraryCardMatchingFriendView(Context context) {
		super(context);
		mContext = context;
		
		inflateLayout();
	}
	
	public ItineraryCardMatchingFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		inflateLayout();
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root's layout_ attributes are ignored; the result is
		// attached by addView below.
		mFriendView = (RelativeLayout)mInflater.inflate(R.layout.itinerary_card_matching_friend_view, null);
		setViews();
		
		addView(mFriendView);
	}
	
	private void setViews() {
		ring = ((MatchingRingView)mFriendView.findViewById(R.id.matching_ring_view));
		percent = ((TextView)mFriendView.findViewById(R.id.matching_ring_text));
		name = ((TextView)mFriendView.findViewById(R.id.matching_name));
		image = ((ImageView)mFriendView.findViewById(R.id.matching_image));		
		dates = ((TextView)mFriendView.findViewById(R.id.matching_dates));
		
		// A font that fails to load is only logged, and the views keep their default typeface.
		try {
			TextFormatters.setFont(percent, R.raw.enzoot_medi, mContext);
			TextFormatters.setFont(name, R.raw.enzoot_medi, mContext);
			TextFormatters.setFont(dates, R.raw.enzoot_bold, mContext);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the ring and its label in step: 75 sweeps three quarters of the ring and shows "75%".
	 */
	public void setPercent(int percentV) {
		ring.setPercent(percentV);
		percent.setText(percentV + "%");
	}
	
	/**
	 * traveller must be non-null; the avatar is loaded through the shared image fetcher from the
	 * traveller's image link.
	 */
	public void setFriend(Traveler traveller) {
		String data = traveller.getFacebookImageLink();
		OperativeCache.getImageFetcher().loadImage(data, image);	
		name.setText(traveller.getName());
	}
	
	public void setDates(String datesStr) {
		dates.setText(datesStr);
	}

	public int getTripId() {
		return tripId;
	}

	public void setTripId(int tripId) {
		this.tripId = tripId;
	}

}
