/*
 * Lists the user's trips with section headings worked out row by row. Each row binds its trip,
 * then compares the owner's Facebook id with the cached current user and the trip's latest end
 * date with the current time. It checks both against the row above to decide whether a heading
 * starts there. The headings fit a list ordered as the user's upcoming trips, the user's past
 * trips, then others' trips where the user is a companion.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.widgets.MyTripListItemView;

import java.util.ArrayList;
import java.util.Calendar;

public class MyTripsListAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<Trip> mData = new ArrayList<Trip>();

	public MyTripsListAdapter(Context context,
			ArrayList<Trip> data) {
		mData.addAll(data);
		mContext = context;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Trip getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position).getId();
	}
	
	public void updateData(ArrayList<Trip> data) {
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}
	
	public void remove(int position) {
		mData.remove(position);
		notifyDataSetChanged();
	}
	
	public void remove(Trip trip){
		mData.remove(trip);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Trip item = getItem(position);
		View itemView = convertView;
		MyTripListItemView fdv = null;
		if (itemView == null) {

			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.my_trip_list_item, null);

			fdv = (MyTripListItemView) itemView
					.findViewById(R.id.my_trip_list_item_view);

			itemView.setTag(fdv);

		} else {
			fdv = (MyTripListItemView) itemView.getTag();
		}
		fdv.setTrip(item);
		long maxEnd = item.getMaxEndDate();
		long time = Calendar.getInstance().getTimeInMillis();
		// The first row always gets a heading, chosen by ownership first and then by whether the
		// trip ends after now.
		if (position == 0){
			if (item.getOwner().getFacebookId() != OperativeCache.getUser().getFacebookId()){
				fdv.setTitle("I'm tagged as a companion");
			} else if (maxEnd > time){
				fdv.setTitle("Upcoming trips");
			} else {
				fdv.setTitle("Previous trips");
			}
		} else {
			// Later rows get a heading only where something changes. The owner may switch from the
			// user to someone else, or from someone else back to the user. Or, between two own
			// trips, the row above may end after now while this one has ended. E.g. own trips
			// ending tomorrow and then last week give the second row "Previous trips".
			Trip itemPrev = getItem(position - 1);
			if (item.getOwner().getFacebookId() != OperativeCache.getUser().getFacebookId() && 
					itemPrev.getOwner().getFacebookId() == OperativeCache.getUser().getFacebookId()){
				fdv.setTitle("I'm tagged as a companion");
			} else if (item.getOwner().getFacebookId() == OperativeCache.getUser().getFacebookId() && 
					itemPrev.getOwner().getFacebookId() != OperativeCache.getUser().getFacebookId()){
				fdv.setTitle("Previous trips");
			} else if (item.getOwner().getFacebookId() == OperativeCache.getUser().getFacebookId() && 
					itemPrev.getOwner().getFacebookId() == OperativeCache.getUser().getFacebookId()){
				if (maxEnd < time && itemPrev.getMaxEndDate() > time){
					fdv.setTitle("Previous trips");
				} else {
					// Null clears any heading left on a recycled row.
					fdv.setTitle(null);
				}
				
			} else {
				fdv.setTitle(null);
			}
		}
		
		return itemView;
	}
	

}
