/*
 * Single callback that SimpleListAdapter uses to build each row view from its entry and position.
 */
package com.taltador.android.ui.adapter;

import android.view.View;

public interface ListViewCreator<T> {
	View createView(T entry, View convertView, int index);
}
