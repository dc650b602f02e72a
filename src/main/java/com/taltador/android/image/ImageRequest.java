/*
 * Downloads one image over HTTP on whatever thread runs it, decodes it, stores a decoded bitmap in
 * ImageCache under its url, and then reports on the main thread. Every run posts exactly one
 * callback. onImageRequestEnded receives a non-null bitmap. onImageRequestFailed receives a
 * non-null throwable: a non-200 status, a missing body, a failed decode, or any exception thrown
 * along the way.
 */
package com.taltador.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.taltador.android.utils.restful.RESTfulClient;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * One image download. It runs on a worker thread and reports to its callback on the main thread.
 */
public class ImageRequest implements Runnable {

	public interface ImageRequestCallback {
		void onImageRequestEnded(ImageRequest request, Bitmap image);

		void onImageRequestFailed(ImageRequest request, Throwable throwable);
	}

	/**
	 * Bound to the main looper, so it can be created and posted to from any worker thread.
	 */
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private final String url;
	private final ImageRequestCallback callback;
	private final Context context;

	ImageRequest(String url, ImageRequestCallback callback, Context context) {
		this.url = url;
		this.callback = callback;
		// Only the application context is kept, so a queued request does not hold an activity
		// alive.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		Throwable failure = null;
		HttpEntity entity = null;
		try {
			// The shared client carries the app's cookies.
			HttpResponse response = RESTfulClient.getInstance().getHttpClient()
					.execute(new HttpGet(url), RESTfulClient.getInstance().getHttpContext());
			int status = response.getStatusLine().getStatusCode();
			entity = response.getEntity();
			// Only status 200 with a body counts as success; a 304 or 206, for example, is
			// reported as a failure.
			if (status != 200 || entity == null) {
				failure = new Exception("HTTP " + status + " for " + url);
			} else {
				InputStream in = entity.getContent();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				// decodeStream returns null for bytes it cannot read as an image, rather than
				// throwing.
				if (bitmap == null) {
					failure = new Exception("Image decoding failed for " + url);
				}
			}
		} catch (Throwable t) {
			failure = t;
		} finally {
			if (entity != null) {
				try {
					// Consuming the entity releases the underlying connection back to the shared
					// client on every path, including failures. A failure here is ignored so it
					// cannot replace the outcome already recorded.
					entity.consumeContent();
				} catch (Exception ignored) {
				}
			}
		}

		// The cache is filled on the worker thread before the callback is posted, so the bitmap is
		// already cached when the callback runs.
		if (bitmap != null) {
			ImageCache.from(context).put(url, bitmap);
		}
		final Bitmap image = bitmap;
		final Throwable error = failure;
		MAIN_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				if (image != null) {
					callback.onImageRequestEnded(ImageRequest.this, image);
				} else {
					callback.onImageRequestFailed(ImageRequest.this, error);
				}
			}
		});
	}
}
