/*
 * Adapts phone items for an invite screen. The first three rows are category headers for Contacts,
 * Gmail and Twitter, each backed by a placeholder item with id -1, and every later row is a
 * contact. mData keeps all loaded contacts. mDataFiltered holds the placeholders followed by the
 * contacts whose names match the filter field, and a TextWatcher on that field rebuilds it on each
 * edit. Categories arrive through addCategory, which records counts and shown flags. Selected
 * contact ids collect in checked, toggled per row or per category from a header checkbox.
 */
package com.sysarex.gonnago.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.PhoneItem;
import com.sysarex.gonnago.listeners.OnShowCategoryListener;
import com.sysarex.gonnago.utils.image.ImageFetcherInvite;
import com.sysarex.gonnago.widgets.InviteFriendCategoryView;
import com.sysarex.gonnago.widgets.InviteFriendView;

import java.util.ArrayList;

public class InviteFriendAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<PhoneItem> mData = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mDataFiltered = new ArrayList<PhoneItem>();
	private ContentResolver mContentResolver; 
	/**
	 * Ids chosen for invitation. Row clicks and checkCategory add and remove entries, and
	 * getChecked hands out this same list.
	 */
	private ArrayList<Long> checked = new ArrayList<Long>();
	private OnShowCategoryListener mOnShowCategoryListener;
	/**
	 * Set true by addCategory for the matching type and never reset here; decides whether a header
	 * shows its panel or its button.
	 */
	private boolean showingContacts;
	private boolean showingGmail;
	private boolean showingTwitter;
	/**
	 * Contact count per category, indexed by type minus one, so types 1, 2 and 3 fill slots 0, 1
	 * and 2, the same as the header row positions.
	 */
	int[] catCount = new int[3];
	private ImageFetcherInvite fetcher;
	private EditText filter;

	public InviteFriendAdapter(Context context,
			ArrayList<PhoneItem> users, ContentResolver cr, ImageFetcherInvite fetcher, EditText filterET) {
		mData.addAll(users);
		mDataFiltered.addAll(users);
		PhoneItem cont = new PhoneItem();
		cont.id = -1;
		PhoneItem gmail = new PhoneItem();
		gmail.id = -1;
		PhoneItem twit = new PhoneItem();
		twit.id = -1;
		// Adding each placeholder at index 0 leaves three header items at positions 0 to 2, ahead
		// of every contact, which getView relies on.
		mDataFiltered.add(0, twit);
		mDataFiltered.add(0, gmail);
		mDataFiltered.add(0, cont);
		mContext = context;
		mContentResolver = cr;
		this.fetcher = fetcher;
		this.filter = filterET;
		
		filter.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A blank filter restores every contact. Otherwise a contact stays when its
				// lowercased name contains the trimmed, lowercased text, e.g. " Ann " keeps
				// "Joanna".
				if (filter.getText().toString().trim().length() == 0){
					PhoneItem cont = new PhoneItem();
					cont.id = -1;
					PhoneItem gmail = new PhoneItem();
					gmail.id = -1;
					PhoneItem twit = new PhoneItem();
					twit.id = -1;
					// The list is rebuilt from mData on every edit, so the three headers always
					// come first.
					mDataFiltered.clear();
					mDataFiltered.add(0, twit);
					mDataFiltered.add(0, gmail);
					mDataFiltered.add(0, cont);
					mDataFiltered.addAll(mData);
					notifyDataSetChanged();
				} else {					
					PhoneItem cont = new PhoneItem();
					cont.id = -1;
					PhoneItem gmail = new PhoneItem();
					gmail.id = -1;
					PhoneItem twit = new PhoneItem();
					twit.id = -1;
					mDataFiltered.clear();
					mDataFiltered.add(0, twit);
					mDataFiltered.add(0, gmail);
					mDataFiltered.add(0, cont);
					for (PhoneItem contact : mData){
						if (contact.name.toLowerCase().contains(filter.getText().toString().trim().toLowerCase())){
							mDataFiltered.add(contact);
						}
					}
					notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public int getCount() {
		return mDataFiltered.size();
	}

	@Override
	public PhoneItem getItem(int position) {
		return mDataFiltered.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Header rows report the placeholder id -1.
		return mDataFiltered.get(position).id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		final PhoneItem item = getItem(position);
		// A recycled view of the other row kind is recognised by the class of its tag and replaced
		// by a fresh inflation.
		if (position > 2){
			InviteFriendView cfv = null;
			if (itemView == null || (itemView.getTag() instanceof InviteFriendCategoryView)) {
				itemView = LayoutInflater.from(mContext).inflate(R.layout.invite_friend_list_item,
						null);
				cfv = (InviteFriendView) itemView
						.findViewById(R.id.invite_friends_list_item);
				itemView.setTag(cfv);
			} else { 
				cfv = (InviteFriendView) itemView.getTag();
			}
			if (cfv != null) {
				// Type 1 binds through the content resolver and type 2 binds as a Gmail contact
				// with images from the fetcher. Any other type is bound as a Twitter friend.
				if (item.type == 1){
					cfv.setContact(item, mContentResolver);
				} else if (item.type == 2) {
					cfv.setGmailContact(item, fetcher);
				}else {
					cfv.setTwitterFriendContact(item, fetcher);
				} 
			}
			cfv.setChecked(checked.contains(item.id));
			// The position and the row widget ride on the checkbox, so the shared click logic
			// finds the current item and view after recycling.
			cfv.getCheckbox().setTag(position);
			cfv.getCheckbox().setTag(R.id.invite_friends_list_item, cfv);
			cfv.getCheckbox().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InviteFriendView cfv = (InviteFriendView) v.getTag(R.id.invite_friends_list_item);
					int pos = (Integer) v.getTag();
					// The toggle reads the checked list, not the checkbox state, so that list
					// stays the one record of selection.
					boolean isChecked = checked.contains(getItem(pos).id);
					cfv.setChecked(!isChecked);
					if (!isChecked){
						checked.add(getItem(pos).id);
					} else {
						checked.remove(getItem(pos).id);
					}
				}
			});
		} else {
			InviteFriendCategoryView cfv = null;
			if (itemView == null || (itemView.getTag() instanceof InviteFriendView)) {
				itemView = LayoutInflater.from(mContext).inflate(R.layout.invite_friend_category_list_item,
						null);
				cfv = (InviteFriendCategoryView) itemView
						.findViewById(R.id.invite_friends_category_list_item);
				itemView.setTag(cfv);
			} else { 
				cfv = (InviteFriendCategoryView) itemView.getTag();
			}
			// The header position picks the title, icon and showing flag: 0 Contacts, 1 Gmail,
			// anything else Twitter.
			if (position == 0){
				cfv.setTitle("Contacts");
				cfv.setImageResource(R.drawable.invite_address_book_icon);
				cfv.showPanel(showingContacts);
				cfv.showButton(!showingContacts);
			}else if (position == 1){
				cfv.setTitle("Gmail");
				cfv.setImageResource(R.drawable.invite_gmail_icon);
				cfv.showPanel(showingGmail);
				cfv.showButton(!showingGmail);
			} else{
				cfv.setTitle("Twitter");
				cfv.setImageResource(R.drawable.invite_twitter_icon);
				cfv.showPanel(showingTwitter);
				cfv.showButton(!showingTwitter);
			}
			// The count shown is the category total from addCategory, not the number left after
			// filtering.
			cfv.getCount().setText(""+catCount[position]);
			cfv.getButton().setTag(R.id.invite_friends_list_item, position);
			cfv.getButton().setTag(R.id.invite_friends_category_list_item, cfv);
			cfv.getButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag(R.id.invite_friends_list_item);
					InviteFriendCategoryView cfv = (InviteFriendCategoryView) v.getTag(R.id.invite_friends_category_list_item);
					// The listener is told first; the panel and button then follow the category's
					// showing flag as it stands after the listener returns.
					mOnShowCategoryListener.onShow(pos);
					if (pos == 2){
						cfv.showPanel(showingTwitter);
						cfv.setShowPanel(showingTwitter);
						cfv.showButton(!showingTwitter);
					} else if (pos == 1){
						cfv.showPanel(showingGmail);
						cfv.setShowPanel(showingGmail);
						cfv.showButton(!showingGmail);
					} else {
						cfv.showPanel(showingContacts);
						cfv.setShowPanel(showingContacts);
						cfv.showButton(!showingContacts);
					}
				}
			});
			cfv.getCheckbox().setTag(R.id.invite_friends_list_item, position);
			cfv.getCheckbox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int pos = (Integer) buttonView.getTag(R.id.invite_friends_list_item);
					// Header position plus one gives the item type, so checking the Gmail header
					// (position 1) selects every type 2 contact in mData, including ones the
					// filter hides.
					checkCategory(pos+1, isChecked);
					notifyDataSetChanged();
				}
			});
		}
		
		
		return itemView;
	}
	
	public ArrayList<Long> getChecked(){
		return checked;
	}
	
	public ArrayList<PhoneItem> getData(){
		return mData;
	}
	
	public void setmOnShowCategoryListener(
			OnShowCategoryListener mOnShowCategoryListener) {
		this.mOnShowCategoryListener = mOnShowCategoryListener;
	}

	public void addCategory(ArrayList<PhoneItem> category){
		// Every item enters mData, but only filter matches are appended to the visible list.
		this.mData.addAll(category);
		// Only the items that match the filter text are shown, as afterTextChanged does.
		for (PhoneItem item : category)
			if (filter.getText().toString().trim().length() == 0 || item.name.toLowerCase().contains(filter.getText().toString().trim().toLowerCase()))
				this.mDataFiltered.add(item);
		if (category.size() > 0){
			// The first item's type decides which count and flag change, so a category list should
			// hold a single type. An empty list changes no count or flag.
			int type = category.get(0).type;
			this.catCount[type - 1] = category.size();
			if (type == 1){
				showingContacts = true;
			} else if (type == 2){
				showingGmail = true;
			} else {
				showingTwitter = true;
			}
		}
		notifyDataSetChanged();
	}

	public boolean isShowingContacts() {
		return showingContacts;
	}

	public boolean isShowingTwitter() {
		return showingTwitter;
	}

	public boolean isShowingGmail() {
		return showingGmail;
	}
	
	/**
	 * Works over mData rather than the filtered list and only updates checked; the header checkbox
	 * handler refreshes the views afterwards. The contains test keeps ids from being added twice.
	 */
	public void checkCategory(int type, boolean check){
		if (check){
			for (PhoneItem contact : this.mData){
				if (contact.type == type && !this.checked.contains(contact.id)) this.checked.add(contact.id);
			}
		} else {
			for (PhoneItem contact : this.mData){
				if (contact.type == type && this.checked.contains(contact.id)) this.checked.remove(contact.id);
			}
		}
	}
	
}
