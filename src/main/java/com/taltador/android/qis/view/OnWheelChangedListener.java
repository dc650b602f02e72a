/*
 * Callback receiving a WheelView with its old and new item index.
 */
package com.taltador.android.qis.view;

public interface OnWheelChangedListener {
	public void onChanged(WheelView wheel, int oldValue, int newValue);
}
