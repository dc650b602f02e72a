/*
 * Callback fired after a Facebook logout, always passing true.
 */
package com.taltador.android.qis.facebook;

public interface LogOutStateListener {
	public void onLogOutListener(boolean isLogOut);
}
