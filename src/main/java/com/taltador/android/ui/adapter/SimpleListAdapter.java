/*
 * List adapter that shows a List in order or reversed and hands each row to a ListViewCreator.
 * getHoldView caches child views in a row's tags, so repeated lookups skip findViewById.
 */
package com.taltador.android.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SimpleListAdapter<T> extends BaseAdapter{
	// data
	private List<T> entries;
	
	// creator
	private ListViewCreator<T> creator;
	
	private boolean isReverse;

	public SimpleListAdapter(List<T> data,ListViewCreator<T> creator){
		this(data, creator, false);
	}
	
	public SimpleListAdapter(List<T> data,ListViewCreator<T> creator, boolean isReverse){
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
		return getIndex(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The creator receives the display position, not the list index, when the adapter is
		// reversed.
		return creator.createView(entries.get(getIndex(position)), convertView, position);
	}
	
	/**
	 * Maps display position to list index. Reversed with 3 entries, positions 0, 1 and 2 read
	 * indexes 2, 1 and 0.
	 */
	private int getIndex(int position){
		return isReverse?this.entries.size()-1-position:position;
	}
	
	/**
	 * convertView must be non-null. The first call for an id stores the found child in the tag
	 * keyed by that id. A null result is stored too, so the next call searches again.
	 */
	public View getHoldView(int id, View convertView){
		Object holderObject = convertView.getTag(id);
		if(holderObject==null){
			holderObject = convertView.findViewById(id);
			convertView.setTag(id, holderObject);
		}
		
		return (View)holderObject;
	}
}
