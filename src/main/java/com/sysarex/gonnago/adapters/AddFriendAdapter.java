/*
 * Shows a checkable list of friends that is filtered as the user types into the given EditText.
 * The full list stays in initData, and mData is the visible subset: every text change rebuilds it
 * and then calls notifyDataSetChanged. The checked list is kept apart from the filter, and
 * clicking a card adds or removes that card's friend. getChecked gives callers the current
 * selection.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.FBFriend;
import com.sysarex.gonnago.widgets.CardFriendCheckView;

import java.util.ArrayList;

public class AddFriendAdapter extends BaseAdapter {
    /**
     * These are the visible rows, and getCount, getItem and getItemId all read from here, so the
     * list must be rebuilt before any notify.
     */
    private ArrayList<FBFriend> mData = new ArrayList<FBFriend>();
    /**
     * The selection outlives filtering, so a friend hidden by the filter stays selected. contains
     * and remove match friends with FBFriend's equals.
     */
    private ArrayList<FBFriend> checked = new ArrayList<FBFriend>();
    private Context mContext;
    /**
     * This is the caller's list, held by reference rather than copied. Every filter pass starts
     * from it.
     */
    private ArrayList<FBFriend> initData;

    private EditText filter;

    public AddFriendAdapter(Context c, ArrayList<FBFriend> data,
                            EditText editText) {
        initData = data;
        mData.addAll(data);
        filter = editText;
        mContext = c;
        /*************************************************************
         * add listener to edit text - filter
         */
        filter.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The filter trims the text and matches a case-insensitive substring: " an " keeps
                // "Anna" and "Dan". Text that is only whitespace counts as empty, so the else
                // branch restores the full list.
                if (filter.getText().toString().trim().length() != 0) {
                    mData.clear();
                    for (FBFriend graphUser : initData) {
                        if (graphUser
                                .getName()
                                .toLowerCase()
                                .contains(
                                        filter.getText().toString().trim()
                                                .toLowerCase()))
                            mData.add(graphUser);
                    }
                    notifyDataSetChanged();
                } else {
                    mData.clear();
                    mData.addAll(initData);
                    notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public FBFriend getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is the friend's own id, not its position in the filtered list.
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        CardFriendCheckView cfv;
        if (itemView == null) {
            itemView = LayoutInflater.from(mContext).inflate(
                    R.layout.companion_check_item, null);
            cfv = (CardFriendCheckView) itemView
                    .findViewById(R.id.card_friend_view);
            // The tag caches the card so that a recycled row can skip findViewById.
            itemView.setTag(cfv);
        } else
            cfv = (CardFriendCheckView) itemView.getTag();

        FBFriend item = getItem(position);
        cfv.setFBFriend(item);
        // The check state has to be set on every bind, because a recycled card still carries the
        // state of the row it showed before.
        if (checked.contains(item))
            cfv.setChecked(true);
        else
            cfv.setChecked(false);
        // The listener takes the friend from the clicked card rather than from a captured
        // position, so it follows whichever friend the card shows at click time.
        cfv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                CardFriendCheckView cfv = (CardFriendCheckView) clickedView;
                if (checked.contains(cfv.getFBUser())) {
                    checked.remove(cfv.getFBUser());
                    cfv.setChecked(false);
                } else {
                    checked.add(cfv.getFBUser());
                    cfv.setChecked(true);
                }

            }
        });

        return itemView;
    }

    /**
     * This returns the live list, not a copy, so changes made by the caller also change what the
     * adapter shows as checked.
     */
    public ArrayList<FBFriend> getChecked() {
        return checked;
    }
}
