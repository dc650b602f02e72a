/*
 * Single-method callback that hands a Bitmap to the implementer through action.
 */
package com.taltador.android.qis.app;

import android.graphics.Bitmap;

public interface LoadImageCallBack {

    public void action(Bitmap bitmap);
}
