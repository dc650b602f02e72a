/*
 * Wraps each android.util.Log level so that while DEBUG_ENABLED is false a call costs only a flag
 * check; String.valueOf turns a null message into the text null before it reaches Log.
 */
package com.taltador.android.utils;

import android.util.Log;

/**
 * android.util.Log, silent unless DEBUG_ENABLED is set.
 */
public class Logger {

	/**
	 * Checked on every call, so a change takes effect at once.
	 */
	public static boolean DEBUG_ENABLED = false;

	public static void v(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (DEBUG_ENABLED) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (DEBUG_ENABLED) {
			Log.e(tag, String.valueOf(msg), tr);
		}
	}

	private Logger() {
	}
}
