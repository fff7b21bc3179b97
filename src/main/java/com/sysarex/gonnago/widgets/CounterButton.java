/*
 * A compound view that shows a label and a counter side by side. The constructor inflates the
 * counter_button layout and adds it as the only child. Outside edit mode it then looks up the two
 * TextViews and fills them from the optional text and count XML attributes. After that, callers
 * change either value through the setText and setCount overloads.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;

public class CounterButton extends RelativeLayout {

	private Context mContext;
	private LayoutInflater mInflater;
	
	private RelativeLayout mCounterButtonView;
	
	private TextView mText;
	private TextView mCount;
	
	public CounterButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent and then added by hand. The result is a
		// RelativeLayout nested inside this one.
		mCounterButtonView = (RelativeLayout)mInflater.inflate(R.layout.counter_button, null);
		this.addView(mCounterButtonView);
		
		// In edit mode the TextViews are not looked up and the attributes are not applied, so the
		// setters have no views to write to there.
		if (!isInEditMode()) {
			mText = (TextView)mCounterButtonView.findViewById(R.id.counter_text);
			mCount = (TextView)mCounterButtonView.findViewById(R.id.counter_count);
			prepare(attrs);
		}
	}
	
	private void prepare(AttributeSet attrs) {
		// A missing attribute comes back as null and leaves the layout's own text in place. The
		// TypedArray is recycled once both values have been read.
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.CounterButton);
		CharSequence text = a.getString(R.styleable.CounterButton_text);
		CharSequence count = a.getString(R.styleable.CounterButton_count);
		if (text != null) {
			setText(text);
		}
		if (count != null) {
			setCount(count);
		}
		a.recycle();
	}
	
	public void setCount(CharSequence count) {
		mCount.setText(count);
	}
	
	/**
	 * The number is shown as its decimal string, so 3 becomes "3".
	 */
	public void setCount(int count) {
		mCount.setText(String.valueOf(count));
	}
	
	public void setText(int text_id) {
		mText.setText(text_id);
	}
	
	public void setText(CharSequence text) {
		mText.setText(text);
	}
}
