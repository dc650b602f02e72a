/*
 * Callbacks reporting Facebook login success with user data, an error or cancel.
 */
package com.taltador.android.qis.facebook;

public interface LogInStateListener {
	
	public void onLoginSuccess(FacebookUser user);
	
	public void onLoginError(String message);
	
	public void onLoginCancel();
}
