/*
 * Static helpers and shared settings for building Apache HTTP requests: the server URL, two URI
 * rewrite hooks read by HandlerMethod, a debug flag, and builders that turn ParamPair lists into
 * form-encoded or multipart entities. HttpMethod calls these builders, then assemblingJSONRequest
 * to set Accept and copy header pairs. All state lives in static fields, so every caller shares
 * the same settings.
 */
package com.taltador.android.utils.restful;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.taltador.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;

public class HttpAssistant {

	public static final String TAG = HttpAssistant.class.getSimpleName();

	/**
	 * When true, header, parameter and body values are logged in full here and in HttpMethod and
	 * HttpParser.
	 */
	public static boolean DEBUG_ENABLED = false;

	public static final String HTTP_CODING = "utf-8";

	public static final String FACK_HTTP_METHOD_PARAM = "_method";

	public static final String FACK_HTTP_PUT_PARAM = "PUT";

	public static final String FACK_HTTP_DELETE_PARAM = "DELETE";

	private static String serverUrl;

	private static HandlerUri handlerUri;

	private static HandlerUri handlerUri2;

	public static HandlerUri getHandlerUri() {
		return handlerUri;
	}

	public static void setHandlerUri(HandlerUri handlerUri) {
		HttpAssistant.handlerUri = handlerUri;
	}

	public static HandlerUri getHandlerUri2() {
		return handlerUri2;
	}

	public static void setHandlerUri2(HandlerUri handlerUri2) {
		HttpAssistant.handlerUri2 = handlerUri2;
	}

	/**
	 * Returns false when there is no active network, otherwise the active network's connected
	 * state.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		ConnectivityManager mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = mConnectivity.getActiveNetworkInfo();
		if (info != null) {
			result = info.isConnected();
		}
		return result;
	}

	public static HashElement buildParams() {
		return new HashElement();
	}

	/**
	 * Fluent collector of parameter pairs; build hands back the same backing list, so adds made
	 * after build still show up in it.
	 */
	public static class HashElement {

		private List<ParamPair> params = new ArrayList<ParamPair>();

		public HashElement add(String name, Object value) {
			params.add(new ParamPair(name, value));
			return this;
		}

		public HashElement add(ParamPair p) {
			params.add(p);
			return this;
		}

		public HashElement addAll(List<ParamPair> ps) {
			params.addAll(ps);
			return this;
		}

		public List<ParamPair> build() {
			return params;
		}
	}

	public static void setServerURL(String url) {
		serverUrl = url;
	}

	public static String getServerURL() {
		return serverUrl;
	}

	public static HttpUriRequest assemblingJSONRequest(HttpUriRequest httpUriRequest, List<HeaderParamPair> headerParams) {
		// setHeader replaces any earlier Accept value, while the loop below uses addHeader, so a
		// header pair named Accept adds a second value rather than replacing it.
		httpUriRequest.setHeader("Accept", "application/json");
		if (headerParams != null) {
			for (HeaderParamPair p : headerParams) {
				httpUriRequest.addHeader(p.getName(), p.getStringValue());
				if (DEBUG_ENABLED) {
					Logger.d(TAG, "HeaderKey: " + p.getName() + ", HeaderValue: " + p.getStringValue());
				}
			}
		}
		return httpUriRequest;
	}

	public static String getUrl(String relativePath) {
		return relativePath;
	}

	/**
	 * Appends the _method=PUT pair to the passed list itself before encoding, so that list is
	 * changed and must be mutable.
	 */
	public static HttpEntity buildPUTHttpEntity(List<ParamPair> params) {
		params.add(new ParamPair(FACK_HTTP_METHOD_PARAM, FACK_HTTP_PUT_PARAM));
		return buildHttpEntity(params);
	}

	/**
	 * Same as the PUT variant but appends _method=DELETE.
	 */
	public static HttpEntity buildDELETEHttpEntity(List<ParamPair> params) {
		params.add(new ParamPair(FACK_HTTP_METHOD_PARAM, FACK_HTTP_DELETE_PARAM));
		return buildHttpEntity(params);
	}

	/**
	 * Form-encodes the pairs as UTF-8; if encoding throws, the error is logged and null is
	 * returned.
	 */
	public static HttpEntity buildHttpEntity(List<ParamPair> params) {
		HttpEntity httpEntity = null;
		try {
			httpEntity = new UrlEncodedFormEntity(transToNameValuePair(params), HTTP_CODING);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return httpEntity;
	}

	/**
	 * Each pair becomes one name/value entry in list order, so duplicate names are kept as
	 * repeated fields.
	 */
	public static List<NameValuePair> transToNameValuePair(List<ParamPair> params) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (ParamPair p : params) {
			nvps.add(new BasicNameValuePair(p.getName(), p.getStringValue()));
		}
		if (DEBUG_ENABLED) {
			for (ParamPair p : params) {
				Logger.d(TAG, "Key: " + p.getName() + ", Value: " + p.getStringValue());
			}
		}
		return nvps;
	}

	/**
	 * Every value is cast to File; a non-File value throws inside the loop, which is logged, and
	 * the returned entity holds only the parts added before it.
	 */
	public static MultipartEntity buildMultipartHttpEntity(List<ParamPair> params) {
		MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		try {
			for (ParamPair pp : params) {
				File file = (File) pp.getValue();
				ContentBody cbFile = new FileBody(file);
				mpEntity.addPart(pp.getName(), cbFile);
			}
		} catch (Exception e) {
			Log.e(TAG, "Cannot build multipart entity", e);
		}
		return mpEntity;
	}

}
