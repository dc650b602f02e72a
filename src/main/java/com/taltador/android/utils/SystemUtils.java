package com.taltador.android.utils;

import android.content.Context;

import com.taltador.android.qis.app.ServerConfig;

import java.io.File;

public class SystemUtils {

	/**
	 * The manifest's versionName, or "" when the package cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		return ServerConfig.getVersionName(context);
	}

	/**
	 * The app's cache folder on external storage; null when that storage is not mounted.
	 */
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

	private SystemUtils() {
	}
}
