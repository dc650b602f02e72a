package com.taltador.android.qis.widget;

/**
 * Supplies one title string for each view position.
 */
public interface TitleProvider {
	
	/**
	 * Get title for the specified view
	 * 
	 * @param position position of the view you want
	 * 
	 * @return title of the specified view
	 */
	public String getTitle(int position);

}
