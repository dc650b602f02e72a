package com.taltador.android.qis.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

/**
 * Colours the first occurrence of highlight inside wholeStr, e.g.
 * new StringFormatUtil(ctx, "Join the BOGO promotion.", "BOGO", R.color.x).fillColor().getResult().
 */
public class StringFormatUtil {

	private final Context context;
	private final String wholeStr;
	private final String highlightStr;
	private final int colorRes;
	private SpannableStringBuilder result;

	public StringFormatUtil(Context context, String wholeStr, String highlightStr, int colorRes) {
		this.context = context;
		this.wholeStr = wholeStr == null ? "" : wholeStr;
		this.highlightStr = highlightStr;
		this.colorRes = colorRes;
	}

	/**
	 * Builds the result; when highlight is empty or absent the text stays uncoloured.
	 */
	public StringFormatUtil fillColor() {
		result = new SpannableStringBuilder(wholeStr);
		if (highlightStr != null && highlightStr.length() > 0) {
			int start = wholeStr.indexOf(highlightStr);
			if (start >= 0) {
				int color = ContextCompat.getColor(context, colorRes);
				result.setSpan(new ForegroundColorSpan(color), start, start + highlightStr.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return this;
	}

	/**
	 * The coloured text after fillColor, or the plain text before it.
	 */
	public CharSequence getResult() {
		return result != null ? result : wholeStr;
	}
}
