/*
 * Both two-argument callbacks drop the identifier and forward to empty one-argument hooks, so
 * subclasses override only the hooks they need.
 */
package com.taltador.android.utils.thread;

public abstract class AsyncCallbackAdapter implements AsyncCallback {

	public void success(Object result) {
		
	}

	@Override
	public void success(Object result, Object identifier) {
		success(result);
	}
	
	public void error(Exception ex) {
		
	}

	@Override
	public void error(Exception ex, Object identifier) {
		error(ex);
	}

}
