/*
 * Builds a menu entry from an inflated layout holding a title, an icon and a count badge. The
 * constructor finds the children, applies fonts and attaches the layout. It then reads the
 * menu_title and menu_image XML attributes through prepare. After that, callers can change the
 * title or the badge count, or switch the title to the bold font.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.utils.text.TextFormatters;

public class MenuButton extends RelativeLayout {
	
	Context mContext;
	LayoutInflater mInflater;
	TextView mTitleView;
	ImageView mImageView;
	TextView mBadgeView;
	private RelativeLayout mMenuButtonView;
	
	public MenuButton(Context context) {
		this(context, null);
	}
	
	public MenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuButtonView = (RelativeLayout)mInflater.inflate(R.layout.menu_button, null);
		
		mTitleView = ((TextView)mMenuButtonView.findViewById(R.id.menu_button_title));
		mImageView = ((ImageView)mMenuButtonView.findViewById(R.id.menu_button_icon));
		mBadgeView = ((TextView)mMenuButtonView.findViewById(R.id.menu_button_badge));
		
		try {
			TextFormatters.setFont(mTitleView, R.raw.enzoot_medi, context);
			TextFormatters.setFont(mBadgeView, R.raw.enzoot_bold, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		addView(mMenuButtonView);
		
		prepare(attrs);
	}
	
	private void prepare(AttributeSet attrs) {
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MenuButton);
		
		CharSequence s = a.getString(R.styleable.MenuButton_menu_title);
		// R.drawable.search serves as both the default and a marker: when the attribute is missing
		// or points to search, the icon from the layout is left unchanged.
		int image = a.getResourceId(R.styleable.MenuButton_menu_image, R.drawable.search);
		
		if (s != null) {
			setTitle(s);
		}
		
		if(image != R.drawable.search) {
			mImageView.setImageResource(image);
		}
		
		// The TypedArray must be recycled once its values are read.
		a.recycle();
	}
	
	
	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
	}
	
	public void setTitle(int resid) {
		mTitleView.setText(resid);
	}
	
	public void setTitle(String title) {
		mTitleView.setText(title);
	}
	
	/**
	 * A positive count shows the badge with that number. Zero or a negative count clears the text
	 * and sets the badge to GONE so it takes no space.
	 */
	public void setBadge(int newItems) {
		if(newItems > 0) {
			if(mBadgeView.getVisibility() == View.GONE) {
				mBadgeView.setVisibility(View.VISIBLE);
			}
			mBadgeView.setText(String.valueOf(newItems));
		} else {
			mBadgeView.setText("");
			mBadgeView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Replaces the title font with the bold face; if loading fails, the error is only logged and
	 * the current font stays.
	 */
	public void setTextBold() {
		try {
			TextFormatters.setFont(mTitleView, R.raw.enzoot_bold, mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
