package com.taltador.android.qis.widget;

/**
 * An indicator attached to a ViewFlow, told about both view switches and scroll offsets.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	
	/**
	 * Bind it to the future ViewFlow.
	 */
	public void setViewFlow(ViewFlow view);
	
	/**
	 * The method be invoked by ViewFlow, to tell indicator that the scrollbar
	 * has been scrolled.
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);
	
}
