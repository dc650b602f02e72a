package com.taltador.android.qis.utils;

import android.content.Context;

import com.taltador.android.qis.R;

/**
 * String checks and formatting. isZipcode, isValidName and isValidPhone come from StringFormat.
 *
 * Texts passed to replaceAppName mark the app's name with the token {app_name}, e.g.
 * "Share {app_name} with friends". The 3-argument form first formats the resource with its
 * argument (%s, %1$s), then puts in the name.
 */
public class StringUtil extends StringFormat {

	public static final String APP_NAME_TOKEN = "{app_name}";

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Shows a 10-digit number as 555-123-4567; anything else is returned unchanged, null as "".
	 */
	public static String foramtTelephone(String phone) {
		if (phone == null) {
			return "";
		}
		if (PATTERN_PHONE.matcher(phone).matches()) {
			return phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6);
		}
		return phone;
	}

	public static String replaceAppName(Context context, String text) {
		if (text == null) {
			return "";
		}
		return text.replace(APP_NAME_TOKEN, context.getString(R.string.app_name));
	}

	public static String replaceAppName(Context context, int resId) {
		return replaceAppName(context, context.getString(resId));
	}

	public static String replaceAppName(Context context, int resId, String arg) {
		return replaceAppName(context, context.getString(resId, arg));
	}
}
