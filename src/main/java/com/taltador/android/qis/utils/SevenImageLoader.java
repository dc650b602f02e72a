package com.taltador.android.qis.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Loads images through Glide, keeping both the source and the resized image in its disk cache so
 * that a later load is served locally.
 */
public class SevenImageLoader {

	private static SevenImageLoader instance;

	public static synchronized SevenImageLoader getInstance() {
		if (instance == null) {
			instance = new SevenImageLoader();
		}
		return instance;
	}

	private SevenImageLoader() {
	}

	public void loadImage(String url, ImageView imageView) {
		Glide.with(imageView.getContext())
				.load(url)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageView);
	}
}
