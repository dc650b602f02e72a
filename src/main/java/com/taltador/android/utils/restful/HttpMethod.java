/*
 * Builds an Apache request for a URL from a mixed ParamPair list, one enum constant per request
 * style. Each constant sorts pairs by type: header pairs become headers, a body pair becomes a
 * UTF-8 string entity, and the rest become a form or multipart entity only when no body pair was
 * given. PUT and DELETE send a POST with a _method form field naming the verb, while NormalPUT and
 * NormalDELETE use the real verbs. Every constant finishes through
 * HttpAssistant.assemblingJSONRequest, which adds Accept and the header pairs.
 */
package com.taltador.android.utils.restful;

import com.taltador.android.utils.Logger;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public enum HttpMethod {

	/**
	 * Only header pairs are used; any other pair, body pairs included, is dropped, so query values
	 * have to be in the URL already.
	 */
	GET {
		@Override
		public HttpUriRequest newRequest(String urlStr, List<ParamPair> params) {
			HttpGet method = new HttpGet(urlStr);
			List<HeaderParamPair> headerParams = new ArrayList<HeaderParamPair>();
			for (ParamPair p : params) {
				if (p instanceof HeaderParamPair) {
					headerParams.add((HeaderParamPair) p);
				}
			}
			return HttpAssistant.assemblingJSONRequest(method, headerParams);
		}

	},
	POST {
		@Override
		public HttpUriRequest newRequest(String urlStr, List<ParamPair> params) {
			HttpPost method = new HttpPost(urlStr);
			List<HeaderParamPair> headerParams = new ArrayList<HeaderParamPair>();
			List<ParamPair> contentParams = new ArrayList<ParamPair>();
			// Set once any body pair is seen; it then suppresses the form entity so the body
			// pair's string is the only payload.
			boolean hasBody = false;
			for (ParamPair p : params) {
				if (p instanceof HeaderParamPair) {
					headerParams.add((HeaderParamPair) p);
				} else if (p instanceof BodyParamPair) {
					// If several body pairs are given, each one replaces the previous entity, so
					// the last one wins.
					hasBody = true;
					try {
						// Encodes the body as UTF-8.
						StringEntity entity = new StringEntity(p.getStringValue(), HttpAssistant.HTTP_CODING);
						method.setEntity(entity);

						// Content-type is set only for JSON bodies; an xml body gets no explicit
						// Content-type from this code.
						if (BodyParamPair.BODY_TYPE_JSON.equals(((BodyParamPair) p).getType())) {
							method.setHeader("Content-type", "application/json");
						}

						if (HttpAssistant.DEBUG_ENABLED) {
							Logger.d(HttpAssistant.TAG, "Body: " + p.getStringValue());
						}
					} catch (UnsupportedCharsetException e) {

						e.printStackTrace();
					}

				} else {
					// Anything that is neither header nor body, including plain ParamPair and any
					// other subclass, is form-encoded.
					contentParams.add(p);
				}
			}
			if (!hasBody) {
				// buildHttpEntity returns null when encoding fails, which leaves the request
				// without an entity.
				method.setEntity(HttpAssistant.buildHttpEntity(contentParams));
			}

			return HttpAssistant.assemblingJSONRequest(method, headerParams);
		}

	},
	/**
	 * Same sorting as POST, but the remaining pairs must hold File values and are sent as
	 * multipart file parts.
	 */
	MultipartPOST {
		@Override
		public HttpUriRequest newRequest(String urlStr, List<ParamPair> params) {
			HttpPost method = new HttpPost(urlStr);
			List<HeaderParamPair> headerParams = new ArrayList<HeaderParamPair>();
			List<ParamPair> contentParams = new ArrayList<ParamPair>();
			boolean hasBody = false;
			for (ParamPair p : params) {
				if (p instanceof HeaderParamPair) {
					headerParams.add((HeaderParamPair) p);
				} else if (p instanceof BodyParamPair) {
					hasBody = true;
					try {
						StringEntity entity = new StringEntity(p.getStringValue(), HttpAssistant.HTTP_CODING);
						method.setEntity(entity);

						if (BodyParamPair.BODY_TYPE_JSON.equals(((BodyParamPair) p).getType())) {
							method.setHeader("Content-type", "application/json");
						}

						if (HttpAssistant.DEBUG_ENABLED) {
							Logger.d(HttpAssistant.TAG, "Body: " + p.getStringValue());
						}
					} catch (UnsupportedCharsetException e) {

						e.printStackTrace();
					}

				} else {
					contentParams.add(p);
				}
			}
			if (!hasBody) {
				method.setEntity(HttpAssistant.buildMultipartHttpEntity(contentParams));
			}

			return HttpAssistant.assemblingJSONRequest(method, headerParams);
		}

	},
	/**
	 * A true HTTP PUT, yet its form entity still goes through buildPUTHttpEntity, so the
	 * _method=PUT field is included as well.
	 */
	NormalPUT {
		@Override
		public HttpUriRequest newRequest(String urlStr, List<ParamPair> params) {
			HttpPut method = new HttpPut(urlStr);
			List<HeaderParamPair> headerParams = new ArrayList<HeaderParamPair>();
			List<ParamPair> contentParams = new ArrayList<ParamPair>();
			boolean hasBody = false;
			for (ParamPair p : params) {
				if (p instanceof HeaderParamPair) {
					headerParams.add((HeaderParamPair) p);
				} else if (p instanceof BodyParamPair) {
					hasBody = true;
					try {
						StringEntity entity = new StringEntity(p.getStringValue(), HttpAssistant.HTTP_CODING);
						method.setEntity(entity);

						if (BodyParamPair.BODY_TYPE_JSON.equals(((BodyParamPair) p).getType())) {
							method.setHeader("Content-type", "application/json");
						}

						if (HttpAssistant.DEBUG_ENABLED) {
							Logger.d(HttpAssistant.TAG, "Body: " + p.getStringValue());
						}
					} catch (UnsupportedCharsetException e) {

						e.printStackTrace();
					}

				} else {
					contentParams.add(p);
				}
			}
			if (!hasBody) {
				method.setEntity(HttpAssistant.buildPUTHttpEntity(contentParams));
			}

			return HttpAssistant.assemblingJSONRequest(method, headerParams);
		}

	},
	/**
	 * Sends an HTTP POST; the verb travels in the form body as _method=PUT, so a body pair, which
	 * skips the form entity, also drops that field.
	 */
	PUT {
		@Override
		public HttpUriRequest newRequest(String urlStr, List<ParamPair> params) {
			HttpPost method = new HttpPost(urlStr);
			List<HeaderParamPair> headerParams = new ArrayList<HeaderParamPair>();
			List<ParamPair> contentParams = new ArrayList<ParamPair>();
			boolean hasBody = false;
			for (ParamPair p : params) {
				if (p instanceof HeaderParamPair) {
					headerParams.add((HeaderParamPair) p);
				} else if (p instanceof BodyParamPair) {
					hasBody = true;
					try {
						StringEntity entity = new StringEntity(p.getStringValue(), HttpAssistant.HTTP_CODING);
						method.setEntity(entity);

						if (BodyParamPair.BODY_TYPE_JSON.equals(((BodyParamPair) p).getType())) {
							method.setHeader("Content-type", "application/json");
						}

						if (HttpAssistant.DEBUG_ENABLED) {
							Logger.d(HttpAssistant.TAG, "Body: " + p.getStringValue());
						}
					} catch (UnsupportedCharsetException e) {

						e.printStackTrace();
					}

				} else {
					contentParams.add(p);
				}
			}
			if (!hasBody) {
				// contentParams is a fresh local list, so the _method pair appended here never
				// reaches the caller's list.
				method.setEntity(HttpAssistant.buildPUTHttpEntity(contentParams));
			}

			return HttpAssistant.assemblingJSONRequest(method, headerParams);
		}

	},
	/**
	 * A true HTTP DELETE with no entity; only header pairs are used and all other pairs are
	 * dropped.
	 */
	NormalDELETE {
		@Override
		public HttpUriRequest newRequest(String urlStr, List<ParamPair> params) {

			HttpDelete method = new HttpDelete(urlStr);
			List<HeaderParamPair> headerParams = new ArrayList<HeaderParamPair>();
			for (ParamPair p : params) {
				if (p instanceof HeaderParamPair) {
					headerParams.add((HeaderParamPair) p);
				}
			}
			return HttpAssistant.assemblingJSONRequest(method, headerParams);
		}

	},
	/**
	 * A POST carrying _method=DELETE in its form body, built the same way as PUT.
	 */
	DELETE {
		@Override
		public HttpUriRequest newRequest(String urlStr, List<ParamPair> params) {

			HttpPost method = new HttpPost(urlStr);
			List<HeaderParamPair> headerParams = new ArrayList<HeaderParamPair>();
			List<ParamPair> contentParams = new ArrayList<ParamPair>();
			boolean hasBody = false;
			for (ParamPair p : params) {
				if (p instanceof HeaderParamPair) {
					headerParams.add((HeaderParamPair) p);
				} else if (p instanceof BodyParamPair) {
					hasBody = true;
					try {
						StringEntity entity = new StringEntity(p.getStringValue(), HttpAssistant.HTTP_CODING);
						method.setEntity(entity);

						if (BodyParamPair.BODY_TYPE_JSON.equals(((BodyParamPair) p).getType())) {
							method.setHeader("Content-type", "application/json");
						}

						if (HttpAssistant.DEBUG_ENABLED) {
							Logger.d(HttpAssistant.TAG, "Body: " + p.getStringValue());
						}
					} catch (UnsupportedCharsetException e) {

						e.printStackTrace();
					}

				} else {
					contentParams.add(p);
				}
			}
			if (!hasBody) {
				method.setEntity(HttpAssistant.buildDELETEHttpEntity(contentParams));
			}
			return HttpAssistant.assemblingJSONRequest(method, headerParams);
		}

	};

	/**
	 * Takes the final URL; params must be non-null since every constant iterates it.
	 */
	public abstract HttpUriRequest newRequest(String urlStr, List<ParamPair> params);

}
