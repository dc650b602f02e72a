/*
 * Base type for client proxies; getClient returns the owning RESTfulClient.
 */
package com.taltador.android.utils.restful;

public interface RESTfulClientProxy {
	
	public RESTfulClient getClient();

}
