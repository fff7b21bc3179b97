package com.sysarex.gonnago.utils.text;

import android.text.SpannableStringBuilder;

/**
 * Fills a template key with a value without losing the spans already set on the text, so the
 * result can go through TextFormatters.setSpanBetweenTokens again.
 */
public class Replacer {

	/**
	 * Replaces every occurrence of key in text by value.
	 */
	public static CharSequence replace(CharSequence text, String key, String value) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		int index = ssb.toString().indexOf(key);
		while (index > -1) {
			ssb.replace(index, index + key.length(), value);
			index = ssb.toString().indexOf(key, index + value.length());
		}
		return ssb;
	}
}
