/*
 * Lists a person's trips under two headers, chosen by comparing each trip's latest end date with
 * the current time. Row 0 gets "Upcoming trips" or "Previous trips", and a later row gets
 * "Previous trips" only where the list crosses from a trip that ends after now to one that has
 * already ended. This places each header once only when upcoming trips come first. Trips can be
 * removed by index or by object.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.widgets.MyTripListItemView;

import java.util.ArrayList;
import java.util.Calendar;

public class FriendsProfileTripsListAdapter extends BaseAdapter {
    private ArrayList<Trip> mData = new ArrayList<Trip>();
    private Context mContext;

    public FriendsProfileTripsListAdapter(Context c, ArrayList<Trip> data) {
        mData.addAll(data);
        mContext = c;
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

    /**
     * An int argument picks this overload, which removes by index.
     */
    public void remove(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    /**
     * This removes the first trip that is equal to the argument, and does nothing when none
     * matches.
     */
    public void remove(Trip trip) {
        mData.remove(trip);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Trip item = getItem(position);
        View itemView = convertView;
        MyTripListItemView fdv;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.my_trip_list_item, null);
            fdv = (MyTripListItemView) itemView
                    .findViewById(R.id.my_trip_list_item_view);
            itemView.setTag(fdv);
        } else
            fdv = (MyTripListItemView) itemView.getTag();

        fdv.setTrip(item);

        long maxEnd = item.getMaxEndDate();
        // The current time is read on every bind, so headers move as trips end while the list is
        // shown.
        long time = Calendar.getInstance().getTimeInMillis();

        // An end date equal to now counts as a previous trip.
        if (position == 0) {
            if (maxEnd > time)
                fdv.setTitle("Upcoming trips");
            else
                fdv.setTitle("Previous trips");
        } else {
            Trip itemPrev = getItem(position - 1);
            // For example, with end dates of tomorrow and then yesterday, row 1 gets "Previous
            // trips". An end date exactly equal to now gets no header on either side.
            if (maxEnd < time && itemPrev.getMaxEndDate() > time)
                fdv.setTitle("Previous trips");
            else
                fdv.setTitle(null);
        }

        return itemView;
    }

}
