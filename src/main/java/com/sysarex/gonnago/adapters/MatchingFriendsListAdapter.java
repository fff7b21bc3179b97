/*
 * Lists trips as friend matches. Each row shows the trip owner, the first itinerary's date range
 * and its match value, in a view holder inflated from the matching friends row layout. The adapter
 * keeps its own copy of the trips, which updateData replaces and the remove methods shrink, each
 * refreshing the list.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.widgets.ItineraryCardMatchingFriendView;

import java.util.ArrayList;
import java.util.Date;

public class MatchingFriendsListAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<Trip> mData = new ArrayList<Trip>();

	public MatchingFriendsListAdapter(Context context,
			ArrayList<Trip> data) {
		// Copied into the adapter's own list, so the rows follow updateData rather than the
		// caller's list.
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
		ItineraryCardMatchingFriendView fdv = null;
		if (itemView == null) {

			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.matching_friends_list_item, null);

			fdv = (ItineraryCardMatchingFriendView) itemView
					.findViewById(R.id.matching_friend);

			// Tagging the row with its view lets recycled rows skip inflation.
			itemView.setTag(fdv);

		} else {
			fdv = (ItineraryCardMatchingFriendView) itemView.getTag();
		}

		
		fdv.setFriend(item.getOwner());
		// Only the first itinerary is read, so each trip needs at least one. Dates use "dd MMM",
		// giving text such as "05 Mar - 12 Mar".
		String start_date = (String) DateFormat.format("dd MMM", new Date(item.getItineraries().get(0).getDateFrom()));
		String finish_date = (String) DateFormat.format("dd MMM", new Date(item.getItineraries().get(0).getDateTo()));
		String datesStr = start_date+" - "+finish_date;
		fdv.setDates(datesStr);
		fdv.setPercent(item.getItineraries().get(0).getMatchOn());
		
		return itemView;
	}

}
