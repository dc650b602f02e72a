package com.taltador.android.media;

/**
 * One image in an IImageList.
 */
public interface IImage {
}
