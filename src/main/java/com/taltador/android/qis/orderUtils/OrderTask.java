/*
 * Starts a background upload of stored orders when none is running. All callers share one
 * DatabaseHelper and one upload thread through static fields.
 */
package com.taltador.android.qis.orderUtils;

import android.content.Context;

import com.taltador.android.qis.service.OrderService;
import com.taltador.android.utils.Logger;
import com.taltador.utils.StringTools;

public class OrderTask {
	private static String key = "KEY_PLACEHOLDER";
	/**
	 * Last upload thread started; init checks isAlive on it so a new upload begins only after the
	 * previous one has ended.
	 */
	private static Thread mThread;

	private static DatabaseHelper dbHelper;

	public static void setKey(String key) {
		OrderTask.key = key;
	}

	public static String getKey() {
		return key;
	}

	public static void onResume(Context context) {
		init(context, "");
	}

	public static void init(Context context, String userId) {

		// Created once from the first context passed in; later calls reuse it and ignore their
		// context.
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
		}

		// 仅在上传线程未运行时启动新的上传
		if (mThread == null || !mThread.isAlive()) {

			Logger.d("OrderTask", "Thread is not running.");
			// The highest stored order id bounds the upload; when it is empty, no thread is
			// started.
			String maxId = OrderEntry.getMaxId(dbHelper);
			if (!StringTools.isEmpty(maxId)) {
				postData(dbHelper, maxId);
			} else {
				Logger.d("OrderTask", "No datas to upload.");
			}
		}

	}

	private static void postData(final DatabaseHelper dbHelper, final String maxId) {
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Any exception is logged and the thread simply ends, so a later init can start a
				// fresh upload.
				try {
					OrderService.postData(dbHelper, maxId);
				} catch (Exception e) {
					Logger.e("OrderTask", "", e);
				}
			}

		});

		mThread.start();
	}
}
