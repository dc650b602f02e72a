// Part of the backend replacement that stands in for the chain's server: one request as a handler sees it.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.Headers;

import net.minidev.json.JSONObject;

/** The request: method, path variables, query, url-encoded form or JSON body, and the caller. */
public final class Call {

	private final String method;
	private final String path;
	private final Map<String, String> vars;
	private final Map<String, String> query;
	private final Map<String, String> form;
	private final Object json;
	private final byte[] body;
	private final Headers headers;
	private final Token token;
	private final Store store;

	Call(String method, String path, Map<String, String> vars, Map<String, String> query, Map<String, String> form,
			Object json, byte[] body, Headers headers, Token token, Store store) {
		this.method = method;
		this.path = path;
		this.vars = vars;
		this.query = query;
		this.form = form;
		this.json = json;
		this.body = body;
		this.headers = headers;
		this.token = token;
		this.store = store;
	}

	/** GET, POST, PUT or DELETE (after the _method override). */
	public String method() {
		return method;
	}

	/** The path under the URL prefix, e.g. /bulletins/detail/31 */
	public String path() {
		return path;
	}

	/**
	 * A path variable, query variable or form field, in that order; null when absent. Values are
	 * as the app sent them: a null argument arrives as the text "null".
	 */
	public String param(String name) {
		String v = vars.get(name);
		if (v == null) {
			v = query.get(name);
		}
		if (v == null) {
			v = form.get(name);
		}
		return v;
	}

	/** The parameter, or def when it is absent, empty or "null". */
	public String param(String name, String def) {
		String v = param(name);
		return v == null || v.isEmpty() || "null".equals(v) ? def : v;
	}

	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double doubleParam(String name, double def) {
		try {
			return Double.parseDouble(param(name, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The parsed JSON body (JSONObject or JSONArray), or null. */
	public Object json() {
		return json;
	}

	public byte[] body() {
		return body;
	}

	public String bodyText() {
		return new String(body, StandardCharsets.UTF_8);
	}

	public String header(String name) {
		return headers.getFirst(name);
	}

	/** The checked app token, or null on endpoints without token={token}. */
	public Token token() {
		return token;
	}

	/** The signed-in user's id (the token's appId), or null for an anonymous caller. */
	public String userId() {
		return token == null ? null : token.userId();
	}

	/** Key of the caller's own state: the user id, or "device:<phoneUUID>" when anonymous. */
	public String callerKey() {
		String id = userId();
		return id != null ? id : "device:" + (token == null ? "" : token.get("phoneUUID"));
	}

	/** The signed-in caller's user record; a Failure when anonymous or unknown. */
	public JSONObject user() {
		String id = userId();
		JSONObject user = id == null ? null : store.user(id);
		if (user == null) {
			throw new Failure("Please sign in first.");
		}
		return user;
	}

	public Store store() {
		return store;
	}
}
