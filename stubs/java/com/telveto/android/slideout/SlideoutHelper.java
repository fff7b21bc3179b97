// Stand-in for com.telveto.android.slideout.SlideoutHelper of the slide-out menu library (not served
// here). The menu activity makes one with itself, calls activate() in onCreate (it sets the content
// view R.layout.slideout and puts the picture SlideoutActivity.prepare() took in slidedout_cover), adds
// its menu to slideout_placeholder, then calls open(): the picture moves right until only the prepared
// width of it is left on screen, and the placeholder keeps the rest of the width beside it. close(),
// or a tap on the picture, puts the picture back and finishes the menu activity.
package com.telveto.android.slideout;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SlideoutHelper {

	private final Activity activity;
	private ImageView cover;

	public SlideoutHelper(Activity activity) {
		this.activity = activity;
	}

	public void activate() {
		activity.setContentView(R.layout.slideout);
		cover = (ImageView) activity.findViewById(R.id.slidedout_cover);
		cover.setImageBitmap(SlideoutActivity.picture);
		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	public void open() {
		int shift = activity.getResources().getDisplayMetrics().widthPixels - SlideoutActivity.width;
		View placeholder = activity.findViewById(R.id.slideout_placeholder);
		ViewGroup.LayoutParams params = placeholder.getLayoutParams();
		params.width = shift;
		placeholder.setLayoutParams(params);
		cover.setTranslationX(shift);
	}

	public void close() {
		cover.setTranslationX(0);
		activity.finish();
	}
}
