/*
 * Reports whether a Calendar falls on today by comparing its year, month and day of month with a
 * fresh default-zone Calendar.
 */
package com.taltador.android.qis.utils;

import java.util.Calendar;

public class DateUtil {

	public static boolean isToday(Calendar create){
		Calendar now = Calendar.getInstance();
		return create.get(Calendar.YEAR)==now.get(Calendar.YEAR)
				&&create.get(Calendar.MONTH)==now.get(Calendar.MONTH)
				&&create.get(Calendar.DAY_OF_MONTH)==now.get(Calendar.DAY_OF_MONTH);
	}
}
