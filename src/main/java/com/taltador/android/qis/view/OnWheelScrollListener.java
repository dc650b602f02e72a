/*
 * Callbacks for the start and end of a WheelView scroll.
 */
package com.taltador.android.qis.view;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);
	void onScrollingFinished(WheelView wheel);
}
