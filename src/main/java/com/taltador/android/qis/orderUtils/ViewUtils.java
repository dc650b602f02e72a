/*
 * Sizes a ListView to the summed measured height of its first items. Each method measures up to
 * limt items from the adapter, adds divider gaps between them and writes the total into the list's
 * layout params. The methods differ only in a per-item multiplier (1, 1.5 or 2), a fixed pixel
 * padding (0, 4, 6 or 10), and whether a missing adapter is tolerated.
 */
package com.taltador.android.qis.orderUtils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ViewUtils {

	// 按前limt个条目的高度设置ListView高度，limt为负时测量全部条目
	public static void setPullLvHeight(ListView pull, int limt) {
		int totalHeight = 0;
		ListAdapter adapter = pull.getAdapter();
		if (adapter == null) {
			return;
		}

		if (limt < 0) {
			limt = adapter.getCount();
		}
		// Measures min(count, limt) items: 5 items with limt 3 measures 3. With limt 0, only
		// padding remains.
		int len = adapter.getCount() > limt ? limt : adapter.getCount();
		for (int i = 0; i < len; i++) {
			// A null convertView makes the adapter build a fresh view for each item.
			View listItem = adapter.getView(i, null, pull);
			// A spec of 0 is UNSPECIFIED, so each item reports its preferred height with no width
			// or height limit.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		// Dividers are counted only between the measured items.
		// For example, three 50px items with a 2px divider give 150 + 4 + 4 = 158.
		params.height = (totalHeight + pull.getDividerHeight() * Math.max(0, len - 1)) + 4;
		pull.setLayoutParams(params);
	}
	/**
	 * Same as setPullLvHeight but with 10 pixels of padding instead of 4.
	 */
	public static void setPullLvHeight2(ListView pull, int limt) {
		int totalHeight = 0;
		ListAdapter adapter = pull.getAdapter();
		if (adapter == null) {
			return;
		}

		if (limt < 0) {
			limt = adapter.getCount();
		}
		int len = adapter.getCount() > limt ? limt : adapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = adapter.getView(i, null, pull);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		params.height = (totalHeight + pull.getDividerHeight() * Math.max(0, len - 1)) + 10;
		pull.setLayoutParams(params);
	}

	/**
	 * No padding is added here, and the adapter must already be set, since it is read without a
	 * null check.
	 */
	public static void setFactLvHeight(ListView pull, int limt) {
		int totalHeight = 0;
		ListAdapter adapter = pull.getAdapter();

		if (limt < 0) {
			limt = adapter.getCount();
		}
		int len = adapter.getCount() > limt ? limt : adapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = adapter.getView(i, null, pull);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		params.height = (totalHeight + pull.getDividerHeight() * Math.max(0, len - 1));

		pull.setLayoutParams(params);
	}

	//把listView每个条目的高度按1.5倍计算。
	public static void setPullHalfDoubleHeight(ListView pull, int limt) {
		int totalHeight = 0;
		ListAdapter adapter = pull.getAdapter();

		if (limt < 0) {
			limt = adapter.getCount();
		}
		int len = adapter.getCount() > limt ? limt : adapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = adapter.getView(i, null, pull);
			listItem.measure(0, 0);
			// The compound assignment truncates the sum to int at each step: two 33px items give
			// 49, then (int)(49 + 49.5) = 98, not 99.
			totalHeight += listItem.getMeasuredHeight() * 1.5;
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		params.height = totalHeight + pull.getDividerHeight() * Math.max(0, len - 1) + 6;
		pull.setLayoutParams(params);
	}

	/**
	 * Doubles each item's height and adds 6 pixels; like the 1.5 version, it needs the adapter to
	 * be set.
	 */
	public static void setPullLvDoubleHeight(ListView pull, int limt) {
		int totalHeight = 0;
		ListAdapter adapter = pull.getAdapter();

		if (limt < 0) {
			limt = adapter.getCount();
		}
		int len = adapter.getCount() > limt ? limt : adapter.getCount();
		for (int i = 0; i < len; i++) {
			View listItem = adapter.getView(i, null, pull);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight() * 2;
		}

		ViewGroup.LayoutParams params = pull.getLayoutParams();
		params.height = totalHeight + pull.getDividerHeight() * Math.max(0, len - 1) + 6;
		pull.setLayoutParams(params);
	}

}
