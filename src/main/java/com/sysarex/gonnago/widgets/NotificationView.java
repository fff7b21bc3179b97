/*
 * Shows one notification row: the sender's Facebook picture, the message with the sender's name
 * set in bold, and how long ago it arrived. setNotification fills the row and can be called again
 * for another item, since it sets the title size each time.
 */
package com.sysarex.gonnago.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysarex.gonnago.R;
import com.sysarex.gonnago.cache.OperativeCache;
import com.sysarex.gonnago.data.NotificaitonItem;
import com.sysarex.gonnago.utils.text.CustomTypefaceSpan;
import com.sysarex.gonnago.utils.text.TextFormatters;

import java.util.Calendar;

public class NotificationView extends RelativeLayout {

	LayoutInflater mInflater;
	private RelativeLayout mFriendView;
    private ImageView image;
    private TextView title;
    private TextView time;
    private float titleSize;
	Context mContext;

	
	public NotificationView(Context context) {
		super(context);
		mContext = context;
		inflateLayout();
	}
	
	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		inflateLayout();
	}
	
	private void inflateLayout() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFriendView = (RelativeLayout) mInflater.inflate(R.layout.notification_view, null);
		setViews();
		addView(mFriendView);
	}
	
	private void setViews() {
		image = (ImageView) mFriendView.findViewById(R.id.notification_image);
		title = (TextView) mFriendView.findViewById(R.id.notification_title);
		// Keeps the layout's title size in pixels so setNotification can restore it after an
		// action 2 item has shrunk it.
		titleSize = title.getTextSize();
		time = (TextView) mFriendView.findViewById(R.id.notification_time);
	}
	
	public void setNotification(NotificaitonItem notification) {
		// Action 2 items get a 10 sp title; others go back to the stored pixel size.
		if (notification.getAction() == 2)
			title.setTextSize(10f);
		else
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);

		OperativeCache.getImageFetcher().loadImage(TextFormatters.getFacebookImageUrl(notification.getUserFbId()), image);
		Typeface tf = TextFormatters.getTypeface(R.raw.enzoot_bold, mContext);
		try {
			TextFormatters.setFont(title, R.raw.enzoot_medi, mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (notification.getMessage() != null) {
			// Every occurrence of the name is wrapped in # markers, and setSpanBetweenTokens
			// applies the bold typeface tf between them; for action 0 the same step runs once more
			// on the result.
			CharSequence titlePart1 = notification.getMessage().replace(notification.getName(), "#" + notification.getName() +"#");
			CharSequence titlePart2 = TextFormatters.setSpanBetweenTokens(titlePart1, "#", new CustomTypefaceSpan("", tf));
			if (notification.getAction() == 0) {
				CharSequence titlePart3 = TextFormatters.setSpanBetweenTokens(titlePart2, "#", new CustomTypefaceSpan("", tf));
				title.setText (titlePart3);
			} else {
				title.setText (titlePart2);
			}
		}
		
    	// Whole minutes since the notification date, truncated; by integer division 150 minutes
    	// prints "2 hours ago" and 3000 prints "2 days ago".
    	int timeInMinutes = (int) ((Calendar.getInstance().getTimeInMillis() - notification.getDate()) / (1000*60));

    	if (timeInMinutes < 60)
    		time.setText(timeInMinutes + " minutes ago");
    	else {
    		if (timeInMinutes < 1440) { 
    			time.setText(timeInMinutes/60 + " hours ago");	
    		}else{ 
    			time.setText(timeInMinutes/1440 + " days ago");	
    		}
    	}
	}
}
