/*
 * Lists trips with no section headers. Each row binds its trip to a card, and clicking the card
 * opens FriendsDummyActivity with the trip's id. The list is a private copy, and updateData
 * replaces its contents and notifies the view.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.dashboard.FriendsDummyActivity;
import com.sysarex.gonnago.data.Trip;
import com.sysarex.gonnago.widgets.FriendDashboardView;

import java.util.ArrayList;

public class DashboardKeywordAdapter extends BaseAdapter {

    /**
     * This is a private copy, so changes to the caller's list show only after updateData.
     */
    private ArrayList<Trip> mData = new ArrayList<Trip>();
    private Context mContext;

    public DashboardKeywordAdapter(Context c, ArrayList<Trip> data) {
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

    /**
     * Clearing and refilling keeps the same list instance that the adapter reads from.
     */
    public void updateData(ArrayList<Trip> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Trip item = getItem(position);
        View itemView = convertView;
        FriendDashboardView fdv;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.dashboard_list_item, null);
            fdv = (FriendDashboardView) itemView
                    .findViewById(R.id.dashboard_list_item);
            itemView.setTag(fdv);
        } else
            fdv = (FriendDashboardView) itemView.getTag();

        // No title is set here, unlike the other dashboard adapters that share this row layout.
        fdv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        FriendsDummyActivity.class);
                Bundle b = new Bundle();
                // The trip id is sent as an int under "trip_id" and is read from the card, so it
                // matches the trip bound most recently.
                b.putInt("trip_id", ((FriendDashboardView) v).getTrip().getId());
                intent.putExtras(b);

                mContext.startActivity(intent);

            }
        });
        // This is the only per-row binding; the card shows the trip.
        fdv.setTrip(item);
        return itemView;
    }

}
