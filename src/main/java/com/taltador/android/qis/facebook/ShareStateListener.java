/*
 * Callbacks reporting Facebook share success, cancel, or an error message.
 */
package com.taltador.android.qis.facebook;

public interface ShareStateListener {
	public void onShareSuccess();
	
	public void onShareCancel();
	
	public void onShareError(String error);
}
