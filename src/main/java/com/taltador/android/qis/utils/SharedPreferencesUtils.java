/*
 * Wraps one private preferences file, "ls_sp_xml", behind a lazily created singleton. The file is
 * opened with the context from the first getInstent call and reused after that, and each write
 * commits synchronously.
 */
package com.taltador.android.qis.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	private static SharedPreferences mSP;
	private static SharedPreferencesUtils mSPU;
	private static final String LS_SP_XML = "ls_sp_xml";

	public static SharedPreferencesUtils getInstent(Context context) {
		if (mSP == null) {
			mSP = context.getSharedPreferences(LS_SP_XML, Context.MODE_PRIVATE);
		}
		if (mSPU == null) {
			mSPU = new SharedPreferencesUtils();
		}
		return mSPU;
	}

	public void setSP(String key, Object value) {
		SharedPreferences.Editor mEditor = mSP.edit();
		// Only the exact classes String, Integer and Boolean are stored; any other type commits an
		// empty edit, and a null value throws from getClass.
		if (value.getClass() == String.class) {
			mEditor.putString(key, String.valueOf(value));
		} else if (value.getClass() == Integer.class) {
			mEditor.putInt(key, (Integer) value);
		} else if (value.getClass() == Boolean.class) {
			mEditor.putBoolean(key, (Boolean) value);
		}
		mEditor.commit();
	}

	public void setBooleanSP(String key, boolean value) {
		SharedPreferences.Editor mEditor = mSP.edit();
		mEditor.putBoolean(key, value);
		mEditor.commit();
	}

	public int getSP(String key) {
		int value = mSP.getInt(key, 0);
		return value;
	}

	public String getStringSP(String key) {
		String value = mSP.getString(key, "");
		return value;
	}

	/**
	 * A missing key reads as true here, while missing ints read as 0 and missing strings as "".
	 */
	public boolean getBooleanSP(String key) {
		boolean value = mSP.getBoolean(key, true);
		return value;
	}
}
