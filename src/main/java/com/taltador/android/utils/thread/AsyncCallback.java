/*
 * Receives either a result or an Exception, each with an identifier object.
 */
package com.taltador.android.utils.thread;

public interface AsyncCallback {

	public void success(Object result, Object identifier);

	public void error(Exception ex, Object identifier);

}
