/*
 * Like the combined action, but act returns a value that success then receives.
 */
package com.taltador.android.utils.thread;

public interface SimpleAsyncAction2 {

	public Object act(Object... _args) throws Exception;

	public void success(Object result, Object identifier);

	public void error(Exception ex, Object identifier);

}
