/*
 * Callback contract for a Glide image load, covering start with a placeholder, failure with
 * exception and error drawable, and success.
 */
package com.taltador.android.qis.utils;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;

public interface ImageLoadingListener {
    void onLoadStarted(Drawable placeholderDrawable);
    void onLoadFailed(Exception exception, Drawable errorDrawable);
    void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation);
}
