/*
 * Formats Dates as display text or yyyy-MM-dd days and parses the day form back, using shared
 * SimpleDateFormat instances with the default locale and time zone.
 */
package com.taltador.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	public static final String FORMATE_TIME = "%H:%M";

	public static final String FORMATE_DATE = "%Y-%m-%d";

	public static final String FORMATE_DATE_TIME = "%Y-%m-%d %H:%M";

	private static final SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE, MMM d, yyyy hh:mma");

	private static final SimpleDateFormat sdfDate = new SimpleDateFormat(
			"yyyy-MM-dd");

	public static String formateTime(Date date) {
		return sdf.format(date);
	}

	public static String formateDate(Date date) {
		return sdfDate.format(date);
	}

	public static Date parseDate(String date) {
		Date parseDate = null;
		try {
			parseDate = sdfDate.parse(date);
		} catch (Exception e) {
		}
		// Returns null when parsing throws, such as for null or malformed text.
		return parseDate;
	}

}
