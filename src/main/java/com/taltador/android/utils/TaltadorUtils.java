/*
 * Gives static shortcuts to the application's shared image cache, async query handler and
 * executor. Each one works from any Context by going through the application object.
 */
package com.taltador.android.utils;

import android.content.Context;

import com.taltador.android.db.DBAsyncQueryHandler;
import com.taltador.android.image.ImageCache;
import com.taltador.android.qisstartup.TaltadorApplication;

import java.util.concurrent.ExecutorService;

/**
 * Every accessor casts the application context, so it throws ClassCastException unless the app's
 * Application is a TaltadorApplication.
 */
public class TaltadorUtils {
	/**
	 * Going through the application context means every Activity or Service context yields the
	 * same application instance.
	 */
	public static TaltadorApplication getTaltadorApplication(Context context) {
		return (TaltadorApplication) context.getApplicationContext();
	}

	public static ImageCache getImageCache(Context context) {
		return getTaltadorApplication(context).getImageCache();
	}

	public static DBAsyncQueryHandler getAsyncQueryHandler(Context context) {
		return getTaltadorApplication(context).getAsyncQueryHandler();
	}

	/**
	 * Returns a handler obtained from getAsyncQueryHandler back to the application that handed it
	 * out.
	 */
	public static void freeAsyncQueryHandler(Context context, DBAsyncQueryHandler asyncQueryHandler) {
		getTaltadorApplication(context).freeAsyncQueryHandler(asyncQueryHandler);
	}

	public static ExecutorService getExecutor(Context context) {
		return getTaltadorApplication(context).getExecutor();
	}
}
