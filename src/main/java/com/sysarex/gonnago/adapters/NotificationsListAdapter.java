/*
 * Shows notifications in a list where row 0 is always an invite-friends button. Rows from 1 on
 * bind the notification at their position through NotificationView, so the item at index 0 gets no
 * row of its own. Pressing the button calls the registered invite listener when one is set. The
 * constructor keeps the caller's list itself, so updateData and remove change that list in place.
 */
package com.sysarex.gonnago.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.NotificaitonItem;
import com.sysarex.gonnago.listeners.OnInviteFriendsPressedListener;
import com.sysarex.gonnago.widgets.NotificationView;

import java.util.ArrayList;

public class NotificationsListAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<NotificaitonItem> mData = new ArrayList<NotificaitonItem>();
	private OnInviteFriendsPressedListener mOnInviteFriendsPressedListener;

	public NotificationsListAdapter(Context context,
			ArrayList<NotificaitonItem> data) {
		mData = data;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public NotificaitonItem getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		return mData.size() > position ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return mData.get(position).getId();
	}
	
	public void updateData(ArrayList<NotificaitonItem> data) {
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}
	
	public void remove(NotificaitonItem item){
		mData.remove(item);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (position == 0){
			NotificationView fdv = null;
			if (itemView == null) {
	
				itemView = LayoutInflater.from(mContext).inflate(
						R.layout.notifications_list_item, null);
	
				fdv = (NotificationView) itemView
						.findViewById(R.id.notification_view);
	
				itemView.setTag(fdv);
	
			} else {
				fdv = (NotificationView) itemView.getTag();
			}
			
			// Cleared on every bind, so a recycled header row holds exactly one button rather than
			// gaining another each time.
			fdv.removeAllViews();
			
			Button addFriends = new Button(mContext);
			addFriends.setText(R.string.invite_your_friends);
			addFriends.setBackgroundResource(R.drawable.blue_button_bg);
			addFriends.setTextColor(Color.WHITE);
			// 60 dip converted to pixels for the current screen, e.g. 120 px at a density of 2; it
			// is added to the right padding below.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics());
			fdv.addView(addFriends);
			addFriends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnInviteFriendsPressedListener != null) mOnInviteFriendsPressedListener.onEvent();
				}
			});
			// The layout params exist only once addView has attached the button, so the width can
			// be stretched only after that call.
			addFriends.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			// The padding values are raw pixels: 15 on each side, plus the converted width on the
			// right.
			fdv.setPadding(15, 15, 15 + width, 15);
		} else {
			NotificaitonItem item = getItem(position);
			NotificationView fdv = null;
			if (itemView == null) {
	
				itemView = LayoutInflater.from(mContext).inflate(
						R.layout.notifications_list_item, null);
	
				fdv = (NotificationView) itemView
						.findViewById(R.id.notification_view);
	
				itemView.setTag(fdv);
	
			} else {
				fdv = (NotificationView) itemView.getTag();
			}
	
			// Non-header rows reuse the same layout and simply rebind the notification for their
			// position.
			fdv.setNotification(item);
		}
		
		return itemView;
	}

	public void setmOnInviteFriendsPressedListener(
			OnInviteFriendsPressedListener mOnInviteFriendsPressedListener) {
		this.mOnInviteFriendsPressedListener = mOnInviteFriendsPressedListener;
	}
	
}
