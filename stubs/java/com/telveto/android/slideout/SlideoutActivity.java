// Stand-in for com.telveto.android.slideout.SlideoutActivity of the slide-out menu library (not served
// here): prepare() keeps a picture of the calling screen's view with the given id, and the width in
// pixels of the strip of it that stays visible while the menu is open. SlideoutHelper shows them.
package com.telveto.android.slideout;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class SlideoutActivity {

	static Bitmap picture;
	static int width;

	public static void prepare(Activity activity, int id, int width) {
		View view = activity.findViewById(id);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		SlideoutActivity.picture = bitmap;
		SlideoutActivity.width = width;
	}
}
