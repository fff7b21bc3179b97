/*
 * Shows one card per traveler in a grid, with no extra add cell. The list is copied at
 * construction, and since no update method exists the contents stay fixed for the adapter's
 * lifetime.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.widgets.CardFriendView;

import java.util.ArrayList;

public class FriendsCompanionsGridAdapter extends BaseAdapter {
    private ArrayList<Traveler> mData = new ArrayList<Traveler>();
    private Context mContext;

    public FriendsCompanionsGridAdapter(Context c, ArrayList<Traveler> data) {
        // The caller's list is copied, so later changes to it don't reach this grid.
        mData.addAll(data);
        mContext = c;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Traveler getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A cell's id is the traveler's id, not its grid position.
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        CardFriendView cfv;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.companion_item, null);
            cfv = (CardFriendView) itemView.findViewById(R.id.card_friend_view);
            // The tag caches the card so that a recycled cell can skip findViewById.
            itemView.setTag(cfv);
        } else
            cfv = (CardFriendView) itemView.getTag();

        Traveler item = getItem(position);
        Log.e("", "item " + item);
        Log.e("", "item.getFacebookId() " + item.getFacebookId());
        // The card is bound on every call, which overwrites whatever traveler a recycled view
        // showed.
        cfv.setFriend(item);

        return itemView;
    }

}
