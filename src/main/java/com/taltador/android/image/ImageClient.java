package com.taltador.android.image;

import android.content.Context;

import com.taltador.android.utils.TaltadorUtils;

/**
 * Downloads images on the application's executor; see ImageRequest.
 */
public class ImageClient {

	private static ImageClient instance;

	public static synchronized ImageClient getInstance() {
		if (instance == null) {
			instance = new ImageClient();
		}
		return instance;
	}

	private ImageClient() {
	}

	/**
	 * The decoded bitmap is also put into ImageCache under its url.
	 */
	public void loadImage(String url, ImageRequest.ImageRequestCallback callback, Context context) {
		TaltadorUtils.getExecutor(context).execute(new ImageRequest(url, callback, context));
	}
}
