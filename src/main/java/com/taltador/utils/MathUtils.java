package com.taltador.utils;

import android.content.Context;

public class MathUtils {

	/**
	 * Converts dp to whole pixels for the screen's density, rounding to the nearest pixel.
	 */
	public static int dp2px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	private MathUtils() {
	}
}
