package com.taltador.android.image;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Decodes a saved image file into a bitmap; null when it cannot.
 */
public abstract class ImageBitmapProcessor {

	public abstract Bitmap createBitmap(File imageFile);
}
