/*
 * Feeds an expandable list with one group per trip and that trip's matches as its children, taking
 * every row's content from the adapter's own copy of the trips. Group and child ids are trip ids,
 * so the list can keep rows apart across refreshes. getGroupView and getChildView reuse recycled
 * rows: each inflated row keeps its trip widget as its tag, and only a new trip is set on reuse.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.widgets.MatchingTripsItem;
import com.sysarex.gonnago.widgets.MatchingTripsSubItem;

import java.util.ArrayList;

/**
 * One group per trip, with the trip's matches as its children. A child's id is the id of the
 * matching trip.
 */
public class MatchingTripsExpandableAdapter extends BaseExpandableListAdapter {

	protected Context mContext;
	/**
	 * Filled by addAll in the constructor, so adding to or removing from the caller's list later
	 * changes nothing here.
	 */
	private ArrayList<Trip> mData = new ArrayList<Trip>();

	public MatchingTripsExpandableAdapter(Context context,
			ArrayList<Trip> data) {
		mData.addAll(data);
		mContext = context;
	}

	@Override
	public int getGroupCount() {
		return mData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A trip without matches has a null list and no children.
		ArrayList<Trip> matches = getGroup(groupPosition).getMatches();
		return matches == null ? 0 : matches.size();
	}

	@Override
	public Trip getGroup(int groupPosition) {
		return mData.get(groupPosition);
	}

	@Override
	public Trip getChild(int groupPosition, int childPosition) {
		// Reached only for positions below getChildrenCount, which is 0 when the match list is
		// null.
		return getGroup(groupPosition).getMatches().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return getGroup(groupPosition).getId();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View itemView = convertView;
		MatchingTripsItem fdv = null;
		// A new row looks up its widget once and keeps it as the tag; a recycled row reads the tag
		// back and skips the lookup.
		if (itemView == null) {

			// Inflated without a parent, so the list attaches the row itself.
			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.matching_trips_list_item, null);

			fdv = (MatchingTripsItem) itemView
					.findViewById(R.id.matching_trip_item);

			itemView.setTag(fdv);

		} else {
			fdv = (MatchingTripsItem) itemView.getTag();
		}

		fdv.setTrip(getGroup(groupPosition));

		return itemView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View itemView = convertView;
		MatchingTripsSubItem fdv = null;
		if (itemView == null) {

			itemView = LayoutInflater.from(mContext).inflate(
					R.layout.matching_trips_list_subitem, null);

			fdv = (MatchingTripsSubItem) itemView
					.findViewById(R.id.matching_trip_subitem);

			itemView.setTag(fdv);

		} else {
			fdv = (MatchingTripsSubItem) itemView.getTag();
		}

		// The widget gets the matching trip, not the group's trip.
		fdv.setTrip(getChild(groupPosition, childPosition));

		return itemView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children open the match on the map.
		return true;
	}

}
