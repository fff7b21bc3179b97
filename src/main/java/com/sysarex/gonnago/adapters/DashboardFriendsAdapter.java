/*
 * Lists trips grouped by owner. A row shows the owner's name as a header when it differs from the
 * previous row's owner name, so each group shows once only when trips from the same owner are
 * adjacent. Clicking a row opens FriendsDummyActivity with that trip's id. updateData replaces the
 * adapter's own copy of the list.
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

public class DashboardFriendsAdapter extends BaseAdapter {
    /**
     * This is a private copy that the constructor and updateData fill, so later changes to the
     * caller's list don't show here.
     */
    private ArrayList<Trip> mData = new ArrayList<Trip>();
    private Context mContext;

    public DashboardFriendsAdapter(Context c, ArrayList<Trip> data) {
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

        // The first row always shows its owner's name.
        if (position == 0)
            fdv.setTitle(item.getOwner().getName());
        else {
            Trip itemPrev = getItem(position - 1);
            // Names are compared with a case-sensitive equals, so adjacent trips by different
            // owners who share the same name fall under one header.
            if (!(item.getOwner().getName().equals(itemPrev.getOwner()
                    .getName())))
                fdv.setTitle(item.getOwner().getName());
            else
                fdv.setTitle(null);
        }

        fdv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        FriendsDummyActivity.class);
                Bundle b = new Bundle();
                // The trip id is sent as an int under the key "trip_id", read from the trip the
                // view holds at click time.
                b.putInt("trip_id", ((FriendDashboardView) v).getTrip().getId());
                intent.putExtras(b);

                mContext.startActivity(intent);

            }
        });
        // The trip is bound after the listener, and the listener reads it from the view only when
        // clicked.
        fdv.setTrip(item);
        return itemView;
    }

}
