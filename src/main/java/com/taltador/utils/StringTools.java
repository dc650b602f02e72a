package com.taltador.utils;

import java.util.regex.Pattern;

public class StringTools {

	private static final Pattern PHONE_PATTERN = Pattern.compile("^[0-9]{10}$");
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final String ELLIPSIS = "...";

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Exactly ten digits, no separators, e.g. "5551234567".
	 */
	public static boolean isPhoneNumber(String s) {
		return s != null && PHONE_PATTERN.matcher(s).matches();
	}

	/**
	 * A plain address such as "name@example.com"; surrounding spaces fail.
	 */
	public static boolean isEmail(String s) {
		return s != null && EMAIL_PATTERN.matcher(s).matches();
	}

	/**
	 * Cuts text longer than maxLength to its first maxLength characters plus "..."; null gives "".
	 */
	public static String toShortTitle(String s, int maxLength) {
		if (s == null) {
			return "";
		}
		if (s.length() <= maxLength) {
			return s;
		}
		return s.substring(0, maxLength) + ELLIPSIS;
	}

	private StringTools() {
	}
}
