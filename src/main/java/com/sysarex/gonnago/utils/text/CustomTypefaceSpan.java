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
		if (mTypeface == null)
			return;
		Typeface old = paint.getTypeface();
		int wanted = (old == null) ? 0 : old.getStyle();
		// Styles the font file lacks are faked, as Paint does for a plain Typeface.
		int missing = wanted & ~mTypeface.getStyle();
		if ((missing & Typeface.BOLD) != 0)
			paint.setFakeBoldText(true);
		if ((missing & Typeface.ITALIC) != 0)
			paint.setTextSkewX(-0.25f);
		paint.setTypeface(mTypeface);
	}
}
