/*
 * Callback that turns a URL and its path variables into the final URL.
 */
package com.taltador.android.utils.restful;

import java.util.Map;

public interface HandlerUri {

	public String handler(String url, Map<String, Object> pathVariables);
}
