/*
 * Single no-argument callback that TimeWheelDialog invokes when Done is pressed.
 */
package com.taltador.android.qis.view;

public interface OnFinishListener {
	
	public void finish();

}
