/*
 * Compound button showing an icon with a count badge whose first value comes from the
 * notifications XML attribute, defaulting to 0. In the layout editor the children are not looked
 * up, so only the inflated layout is drawn there.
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

public class OptionButton extends RelativeLayout {

	private Context mContext;
	private LayoutInflater mInflater; 
	private View mOptionButtonView;
	private TextView mOptionCount;
	private ImageView mOptionButton; 
	
	public OptionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	     
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOptionButtonView = mInflater.inflate(R.layout.option_button, null);
		
		addView(mOptionButtonView);
		
		if (!isInEditMode()) {
			mOptionButton = (ImageView) mOptionButtonView.findViewById(R.id.option_button);
			mOptionCount = (TextView) mOptionButtonView.findViewById(R.id.option_count);
			prepare(attrs);
		}
	}
	
	private void prepare (AttributeSet attrs) {
		TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.OptionButton);
		
		int notificationCount = typedArray.getInt(R.styleable.OptionButton_notifications, 0);
		setNotification(notificationCount);
		
		// The TypedArray is recycled after reading so it can be reused.
		typedArray.recycle();
	}
	
	public void setNotification(int notificationCount) {
    	// Positive counts show the number; zero or negative hides the badge and resets its text to
    	// 0.
    	if (notificationCount > 0) {
    		mOptionCount.setText(String.valueOf(notificationCount));
    		mOptionCount.setVisibility(View.VISIBLE);
    	} else {
    		mOptionCount.setText(String.valueOf(0));
    		mOptionCount.setVisibility(View.GONE);
    	}
	}

}
