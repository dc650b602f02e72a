/*
 * List adapter that shows a List either in order or reversed, and splits each row into three
 * creator steps: make a holder, build the view, then fill it.
 */
package com.taltador.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class BaseListAdapter<T, K> extends BaseAdapter{
	// data
	private List<T> entries;
	
	// creator
	private BaseListCreator<T, K> creator;
	
	private boolean isReverse;

	public BaseListAdapter(List<T> data,BaseListCreator<T, K> creator){
		this(data, creator, false);
	}
	
	/**
	 * The list is kept by reference, so getCount and rows follow later changes to it.
	 */
	public BaseListAdapter(List<T> data,BaseListCreator<T, K> creator, boolean isReverse){
		super();
		this.entries=data;
		this.creator=creator;
		
		this.isReverse = isReverse;
	}
	
	@Override
	public int getCount() {
		return this.entries.size();
	}

	@Override
	public Object getItem(int position) {
		return this.entries.get(getIndex(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is the list index, so an entry keeps the same id whether the adapter is reversed
		// or not.
		return getIndex(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on every call, even when convertView is being reused.
		K mHolderView = creator.createHolder();
		
		View view = creator.createView(entries.get(getIndex(position)), convertView, mHolderView);
		// The entry comes from the mapped index, but createData is passed the display position.
		creator.createData(entries.get(getIndex(position)), view, mHolderView, position);
		
		return view;
	}
	
	/**
	 * Reversed with 5 entries, position 0 reads index 4 and position 4 reads index 0.
	 */
	private int getIndex(int position){
		return isReverse?this.entries.size()-1-position:position;
	}
}
