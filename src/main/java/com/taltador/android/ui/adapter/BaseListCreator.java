/*
 * Callbacks BaseListAdapter runs for each row: make a holder, build the view, then fill it.
 */
package com.taltador.android.ui.adapter;

import android.view.View;

public interface BaseListCreator<T, K> {
	K createHolder();

	View createView(T entry, View convertView, K holdViewItem);
	
	void createData(T entry, View view, K holdViewItem, int index);
	
}
