/*
 * Shows one row per trip with the trip owner's profile image, loaded through OperativeCache's
 * image fetcher. The row whose trip id equals tripId shows a background highlight, and the other
 * rows hide it. updateData swaps the list and the highlighted id together and then notifies the
 * view.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.Trip;

import java.util.ArrayList;

public class FriendsTripFriendsAdapter extends BaseAdapter {

    /**
     * The caller's list is held by reference, and updateData replaces that reference rather than
     * copying.
     */
    private ArrayList<Trip> mData = new ArrayList<Trip>();
    private Context mContext;
    /**
     * This is the id of the trip to highlight, compared against each trip's getId.
     */
    private long tripId;

    public FriendsTripFriendsAdapter(Context c, ArrayList<Trip> data, long tripId) {
        mData = data;
        mContext = c;
        this.tripId = tripId;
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

    public void updateData(ArrayList<Trip> data, long tripId) {
        this.tripId = tripId;
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Trip item = getItem(position);
        View itemView = convertView;
        LinearLayout bg;
        ImageView image;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.friends_trip_friends_list_item, null);
            bg = (LinearLayout) itemView
                    .findViewById(R.id.friends_trip_friends_list_bg);
            image = (ImageView) itemView
                    .findViewById(R.id.friends_trip_friends_list_image);
            // The views are stored under keyed tags, using resource ids as keys, so that both can
            // be cached on one row view.
            itemView.setTag(R.id.friends_trip_friends_list_bg, bg);
            itemView.setTag(R.id.friends_trip_friends_list_image, image);
        } else {
            bg = (LinearLayout) itemView
                    .getTag(R.id.friends_trip_friends_list_bg);
            image = (ImageView) itemView
                    .getTag(R.id.friends_trip_friends_list_image);
        }

        // INVISIBLE keeps the layout space, so rows don't change size when the highlight moves.
        if (item.getId() == tripId)
            bg.setVisibility(View.VISIBLE);
        else
            bg.setVisibility(View.INVISIBLE);

        String data = item.getOwner().getFacebookImageLink();
        // The recycled ImageView is passed to the fetcher again on every bind, so it is pointed at
        // this row's owner image.
        OperativeCache.getImageFetcher().loadImage(data, image);
        return itemView;
    }

}
