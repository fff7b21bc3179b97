/*
 * Supplies group rows for an expandable list of trips, reusing the parent adapter's data and group
 * lookup. Each trip is bound into a HometownMatchingTripsItem widget inflated from the hometown
 * row layout.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.widgets.HometownMatchingTripsItem;

import java.util.ArrayList;

public class HometownMatchingTripsExpandableAdapter extends MatchingTripsExpandableAdapter{

	public HometownMatchingTripsExpandableAdapter(Context context,
			ArrayList<Trip> data) {
		super(context, data);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View itemView = convertView;
		final Trip item = getGroup(groupPosition);
		HometownMatchingTripsItem fdv = null;
		if (itemView == null) {

			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.hometown_matching_trips_list_item, null);

			fdv = (HometownMatchingTripsItem) itemView
					.findViewById(R.id.matching_trip_item);

			// The widget is kept as the row's tag, so a recycled row skips both inflation and the
			// findViewById lookup.
			itemView.setTag(fdv);

		} else {
			fdv = (HometownMatchingTripsItem) itemView.getTag();
		}

		fdv.setTrip(item);

		return itemView;
	}

}
