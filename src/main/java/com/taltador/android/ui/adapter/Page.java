package com.taltador.android.ui.adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging state of a list screen. Adapters hold getEntries() by reference, so the list instance
 * never changes: setEntries and addAllEntries copy into it.
 */
public class Page<T> {

	public static final int DEFAULT_PAGE_SIZE = 15;

	private final List<T> entries = new ArrayList<T>();

	private int pageNo = 1;

	private int pageSize = DEFAULT_PAGE_SIZE;

	public List<T> getEntries() {
		return entries;
	}

	/**
	 * Replaces the content of the held list; null leaves it empty.
	 */
	public void setEntries(List<T> list) {
		if (list == entries) {
			return;
		}
		entries.clear();
		if (list != null) {
			entries.addAll(list);
		}
	}

	public void addAllEntries(List<T> list) {
		if (list != null && list != entries) {
			entries.addAll(list);
		}
	}

	public void firstPage() {
		pageNo = 1;
	}

	public void nextPage() {
		pageNo++;
	}

	/**
	 * Undoes a nextPage whose request failed; never goes below 1.
	 */
	public void prevPage() {
		if (pageNo > 1) {
			pageNo--;
		}
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}
}
