/*
 * Shows one invite category row with a title, an image, a count label, a checkbox and either a
 * show button or a right-hand panel. The constructor inflates the layout, and setViews binds the
 * fields and picks button or panel from the showPanel flag. Because setViews runs in the
 * constructor while the flag is still false, a new row starts with the button visible and the
 * panel gone. Callers then switch them with showPanel and showButton, which act on the views
 * directly and leave the flag unchanged.
 */
package com.sysarex.gonnago.widgets;

import android.content.ContentResolver;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.data.PhoneItem;
import com.sysarex.gonnago.utils.text.TextFormatters;

public class InviteFriendCategoryView extends CommonTripItemView {
	
	Context mContext;
	
	LayoutInflater mInflater;

	private RelativeLayout mFriendView;
	
	private TextView title;
	private TextView count;
	private ImageView image;
	
	private CheckBox checkbox;
	
	private Button show;
	
	/**
	 * Read only by setViews, so setShowPanel takes effect at the next setLayout call, not at once.
	 */
	private boolean showPanel;
	
	private LinearLayout rightPanel;

	public InviteFriendCategoryView(Context context) {
		super(context);
		
		mContext = context;
		inflateLayout();
	}
	
	public InviteFriendCategoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;

		inflateLayout();
	}
	
	/**
	 * Rebinds the fields to the given layout and reapplies the showPanel flag; the layout is not
	 * added as a child here.
	 */
	public void setLayout(RelativeLayout layout) {
		this.mFriendView = layout;
		
		setViews();
	}

	private void inflateLayout() {
		// Skipped in the layout editor, leaving every bound field null.
		if(!this.isInEditMode()) {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mFriendView = (RelativeLayout) mInflater.inflate(R.layout.invite_friend_category_view, null);
			
			setViews();
			
			addView(mFriendView);
		}
	}
	
	private void setViews() {
		title = (TextView)mFriendView.findViewById(R.id.friend_name);
		setCount((TextView)mFriendView.findViewById(R.id.friend_count));
		
		image = (ImageView)mFriendView.findViewById(R.id.friend_image);
		
		setCheckbox((CheckBox)mFriendView.findViewById(R.id.friend_checkbox));
		
		show = (Button)mFriendView.findViewById(R.id.friend_right_show_button);
		
		setRightPanel((LinearLayout)mFriendView.findViewById(R.id.friend_right_panel));
		
		try {
			TextFormatters.setFont(title, R.raw.enzoot_medi, getContext());
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if(showPanel) {
			show.setVisibility(View.GONE);
			rightPanel.setVisibility(View.VISIBLE);
		} else {
			show.setVisibility(View.VISIBLE);		
			rightPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the contact's name is shown.
	 */
	public void setContact(PhoneItem contact, ContentResolver cr) {
		
		title.setText(contact.name);
	}

	public void setTitle(String titleText) {
		title.setText(titleText);
	}

	public void setImageResource(int res) {
		image.setImageResource(res);
	}

	public Button getButton() {
		return show;
	}

	public CheckBox getCheckbox() {
		return checkbox;
	}

	/**
	 * Like setCount and setRightPanel, this only swaps the field and leaves the inflated layout
	 * untouched.
	 */
	public void setCheckbox(CheckBox checkbox) {
		this.checkbox = checkbox;
	}

	public TextView getCount() {
		return count;
	}

	public void setCount(TextView count) {
		this.count = count;
	}

	public LinearLayout getRightPanel() {
		return rightPanel;
	}

	public void setRightPanel(LinearLayout rightPanel) {
		this.rightPanel = rightPanel;
	}

	public void showPanel(boolean show) {
		rightPanel.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void showButton(boolean showButton) {
		show.setVisibility(showButton ? View.VISIBLE : View.GONE);
	}

	public boolean isShowPanel() {
		return showPanel;
	}

	public void setShowPanel(boolean showPanel) {
		this.showPanel = showPanel;
	}
}
