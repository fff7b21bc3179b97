/*
 * Lists destination entries, each wrapping a trip and its country, under country headers. A row
 * shows its country as a header when it differs from the previous row's country, so entries need
 * to be grouped by country for each header to appear once. The card shows the wrapped trip, and
 * clicking it opens FriendsDummyActivity with that trip's id.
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
import com.sysarex.gonnago.dashboard.DestinationTrip;
import com.sysarex.gonnago.dashboard.FriendsDummyActivity;
import com.sysarex.gonnago.widgets.FriendDashboardView;

import java.util.ArrayList;

public class DashboardPlaceAdapter extends BaseAdapter {
    /**
     * This is a private copy, so changes to the caller's list show only after updateData.
     */
    private ArrayList<DestinationTrip> mData = new ArrayList<DestinationTrip>();
    private Context mContext;

    public DashboardPlaceAdapter(Context c, ArrayList<DestinationTrip> data) {
        mData.addAll(data);
        mContext = c;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public DestinationTrip getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the wrapped trip, so two destinations of the same trip share an id.
        return mData.get(position).getTrip().getId();
    }

    public void updateData(ArrayList<DestinationTrip> data) {
        mData.clear();
        mData.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DestinationTrip item = getItem(position);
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

        // The first row always shows its country.
        if (position == 0)
            fdv.setTitle(item.getCountry());
        else {
            DestinationTrip itemPrev = getItem(position - 1);
            // Countries are compared with a case-sensitive equals, so "Italy" and "italy" start
            // separate sections.
            if (!(item.getCountry().equals(itemPrev.getCountry())))
                fdv.setTitle(item.getCountry());
            else
                fdv.setTitle(null);
        }

        fdv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext,
                        FriendsDummyActivity.class);
                Bundle b = new Bundle();
                // The view holds the Trip bound below, not the DestinationTrip, so the id here is
                // the trip's.
                b.putInt("trip_id", ((FriendDashboardView) v).getTrip().getId());
                intent.putExtras(b);

                mContext.startActivity(intent);

            }
        });
        // Only the wrapped trip goes to the card, and the country appears only through the header.
        fdv.setTrip(item.getTrip());
        return itemView;
    }
}
