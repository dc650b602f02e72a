/*
 * Caches bitmap drawables loaded from app resources in a static LruCache keyed by resource id and
 * bounded by bitmap bytes.
 */
package com.taltador.android.qis.utils;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

public class ResourceImageUtil {
	// 大约4M
	private static final int MAX_IMAGE_SIZE = 1024 * 1024 * 4;
	/**
	 * Entry size is row bytes times height, so the 4,194,304-byte budget holds, for example, four
	 * 512 by 512 ARGB_8888 bitmaps of 1,048,576 bytes each before the least recently used entry is
	 * evicted.
	 */
	private static LruCache<Integer, BitmapDrawable> cache = new LruCache<Integer, BitmapDrawable>(
			MAX_IMAGE_SIZE) {
		@Override
		protected int sizeOf(Integer key, BitmapDrawable value) {
			return value.getBitmap().getRowBytes() * value.getBitmap().getHeight();
		}
	};

	/**
	 * On a miss, a missing resource leaves null, which is returned without caching so the next
	 * call tries again; a drawable that is not a BitmapDrawable throws ClassCastException.
	 */
	public static BitmapDrawable getFromResource(Resources res, int resId) {
		BitmapDrawable bit = cache.get(Integer.valueOf(resId));
		if (bit == null) {
			try {
				bit = (BitmapDrawable) res.getDrawable(resId);
			} catch (Resources.NotFoundException e) {
			}

			bit = ResourceImageUtil.cache(resId, bit);
		}
		return bit;
	}

	public static BitmapDrawable cache(int resId, BitmapDrawable bitmap) {
		synchronized (cache) {
			if (bitmap != null) {
				cache.put(resId, bitmap);
			}
			// LruCache rejects null values, so a missing drawable is returned without caching
			return bitmap;
		}
	}

	public static void clear() {
		synchronized (cache) {
			cache.evictAll();
		}
	}
}
