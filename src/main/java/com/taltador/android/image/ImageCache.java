package com.taltador.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * One in-memory bitmap cache for the app, keyed by URL and limited to an eighth of the heap.
 */
public class ImageCache {

	private static ImageCache instance;

	private final LruCache<String, Bitmap> cache;

	public static synchronized ImageCache from(Context context) {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	private ImageCache() {
		int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * A null url or bitmap is not stored.
	 */
	public void put(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}

	/**
	 * Drops every cached bitmap.
	 */
	public void flush() {
		cache.evictAll();
	}
}
