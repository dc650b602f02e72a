/*
 * Rewrites a request URI through one of the two HandlerUri hooks stored statically on
 * HttpAssistant, each constant reading its own hook.
 */
package com.taltador.android.utils.restful;

import java.util.Map;

public enum HandlerMethod {

	Pretreatment() {
		@Override
		public String pretreatment(String uri, Map<String, Object> pathVariables) {
			HandlerUri handlerUri = HttpAssistant.getHandlerUri();
			// With no hook registered the URI is returned unchanged.
			return handlerUri != null ? handlerUri.handler(uri, pathVariables) : uri;
		}

	},
	Pretreatment2() {
		@Override
		public String pretreatment(String uri, Map<String, Object> pathVariables) {
			HandlerUri handlerUri = HttpAssistant.getHandlerUri2();
			return handlerUri != null ? handlerUri.handler(uri, pathVariables) : uri;
		}

	};

	public abstract String pretreatment(String uri, Map<String, Object> pathVariables);
}
