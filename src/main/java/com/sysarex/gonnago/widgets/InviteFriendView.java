package com.sysarex.gonnago.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.PhoneItem;
import com.sysarex.gonnago.utils.image.ImageFetcherInvite;
import com.sysarex.gonnago.utils.text.TextFormatters;

/**
 * Row for one person to invite: picture, name, e-mail address and a checkbox. The picture comes
 * from the phone's contacts, the Gmail icon or the Twitter profile image.
 */
public class InviteFriendView extends CommonTripItemView {

	Context mContext;

	LayoutInflater mInflater;

	private RelativeLayout mFriendView;

	private TextView name;
	private TextView email;
	private ImageView image;

	private CheckBox checkbox;

	public InviteFriendView(Context context) {
		super(context);

		mContext = context;
		inflateLayout();
	}

	public InviteFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		inflateLayout();
	}

	private void inflateLayout() {
		// In layout preview nothing is inflated, and every field stays null.
		if(!this.isInEditMode()) {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFriendView = (RelativeLayout) mInflater.inflate(R.layout.invite_friend_view, null);

			setViews();

			addView(mFriendView);
		}
	}

	private void setViews() {
		name = (TextView)mFriendView.findViewById(R.id.friend_name);
		email = (TextView)mFriendView.findViewById(R.id.friend_name_send);
		image = (ImageView)mFriendView.findViewById(R.id.friend_image);
		checkbox = (CheckBox)mFriendView.findViewById(R.id.friend_checkbox);

		try {
			TextFormatters.setFont(name, R.raw.enzoot_medi, getContext());
			TextFormatters.setFont(email, R.raw.enzoot_lght, getContext());
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * A phone contact. Its photo field holds the id of the contact's photo row, "0" when it has
	 * none.
	 */
	public void setContact(PhoneItem contact, ContentResolver cr) {
		name.setText(contact.name);
		email.setText(contact.email);

		Bitmap photo = null;
		if (contact.photo != null && !contact.photo.equals("0")) {
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
					ContactsContract.Data._ID + " = ?", new String[] { contact.photo }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					byte[] data = cur.getBlob(0);
					if (data != null)
						photo = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				cur.close();
			}
		}
		// Rows are reused, so a contact without a photo gets the address book icon.
		if (photo != null) {
			image.setImageBitmap(photo);
		} else {
			image.setImageResource(R.drawable.invite_address_book_icon);
		}
	}

	/**
	 * A Gmail contact has no picture, so the Gmail icon stands for it.
	 */
	public void setGmailContact(PhoneItem contact, ImageFetcherInvite fetcher) {
		name.setText(contact.name);
		email.setText(contact.email);
		image.setImageResource(R.drawable.invite_gmail_icon);
	}

	/**
	 * A Twitter friend's photo field holds the address of the profile image.
	 */
	public void setTwitterFriendContact(PhoneItem contact, ImageFetcherInvite fetcher) {
		name.setText(contact.name);
		email.setText("");
		fetcher.loadImage(contact.photo, image);
	}

	public void setChecked(boolean checked) {
		checkbox.setChecked(checked);
	}

	public CheckBox getCheckbox() {
		return checkbox;
	}
}
