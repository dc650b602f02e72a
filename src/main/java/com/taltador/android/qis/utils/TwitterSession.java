package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sugree.twitter.Twitter;

/**
 * Remembers in SharedPreferences whether a Twitter session exists on this device.
 */
public class TwitterSession {

	private static final String PREFS = "twitter_session";
	private static final String KEY_ACTIVE = "active";

	/**
	 * True when a Twitter session is stored. The Twitter client needs nothing restored into it.
	 */
	public static boolean restore(Twitter twitter, Context context) {
		return prefs(context).getBoolean(KEY_ACTIVE, false);
	}

	/**
	 * Forgets the stored session.
	 */
	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private TwitterSession() {
	}
}
