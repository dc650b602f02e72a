/*
 * Handle for stopping a started asynchronous task through cancel().
 */
package com.taltador.android.utils.thread;

public interface AsyncOperation {
	
	public void cancel();

}
