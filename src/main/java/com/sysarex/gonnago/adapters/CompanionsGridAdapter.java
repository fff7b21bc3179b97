/*
 * Shows a grid of travelers with a fixed "Add a friend" cell at position 0. Grid position p shows
 * mData entry p - 1, and getItem, getItemId and getView all apply that offset. The list is shared
 * with the caller by reference.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.Traveler;
import com.sysarex.gonnago.widgets.CardFriendView;

import java.util.ArrayList;

public class CompanionsGridAdapter extends BaseAdapter {
    private ArrayList<Traveler> mData = new ArrayList<Traveler>();
    private Context mContext;

    public CompanionsGridAdapter(Context c, ArrayList<Traveler> data) {
        // The caller's list is kept by reference, so outside changes appear after the next notify.
        mData = data;
        mContext = c;
    }

    @Override
    public int getCount() {
        // The extra cell is for the add button, so an empty list still gives a count of 1.
        return mData.size() + 1;
    }

    @Override
    public Traveler getItem(int position) {
        // Position 0 is the add cell and returns null.
        return position > 0 ? mData.get(position - 1) : null;
    }

    /**
     * The argument is an index into the data, not a grid position: the traveler shown in grid cell
     * 3 is removed with removeItem(2).
     */
    public void removeItem(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The add cell always gets id 0.
        return position > 0 ? mData.get(position - 1).getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        CardFriendView cfv;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.companion_item, null);
            cfv = (CardFriendView) itemView.findViewById(R.id.card_friend_view);
            itemView.setTag(cfv);
        } else
            cfv = (CardFriendView) itemView.getTag();

        // Cell 0 is reset to the add button on every bind, which overwrites whatever friend a
        // recycled view last showed.
        if (position == 0) {
            cfv.setImageResource(R.drawable.add_friend_button);
            cfv.setText("Add a friend");
        } else {
            Traveler item = getItem(position);
            cfv.setFriend(item);
        }

        return itemView;
    }

}
