/*
 * Lets callers transform a decoded bitmap before it is delivered.
 */
package com.taltador.android.image;

import android.graphics.Bitmap;

public interface ImageProcessor {
    public Bitmap processImage(Bitmap bitmap);
}
