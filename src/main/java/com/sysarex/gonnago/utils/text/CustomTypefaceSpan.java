package com.sysarex.gonnago.utils.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the spanned text in a Typeface loaded from a file (TextFormatters.getTypeface). A null
 * Typeface (failed load) leaves the text as it is.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface mTypeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		mTypeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		apply(ds);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		if (mTypeface != null)
			paint.setTypeface(mTypeface);
	}
}
