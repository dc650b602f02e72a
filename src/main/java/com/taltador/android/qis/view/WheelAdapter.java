/*
 * Item source for a wheel: item count, item text by index, and maximum length.
 */
package com.taltador.android.qis.view;

public interface WheelAdapter {
	public int getItemsCount();
	public String getItem(int index);
	public int getMaximumLength();
}
