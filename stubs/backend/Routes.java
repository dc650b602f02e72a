// Part of the backend replacement that stands in for the chain's server: endpoint registration and matching.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints by method and URI template, written exactly as the app's service interfaces declare
 * them relative to CLIENT_DEFAULT_URL, e.g. get("/version/detect?token={token}&curVersion={curVersion}", h).
 * Path variables match whole segments; a literal segment wins over a variable. Query variables
 * are not matched: the handler reads them with Call.param. A template whose query has
 * token={token} gets the app token checked before the handler runs.
 */
public final class Routes {

	static final class Route {
		final String method;
		final String template;
		final String[] segments;
		final boolean appToken;
		final Handler handler;

		Route(String method, String template, boolean appToken, Handler handler) {
			this.method = method;
			this.template = template;
			int q = template.indexOf('?');
			this.segments = (q < 0 ? template : template.substring(0, q)).split("/", -1);
			this.appToken = appToken;
			this.handler = handler;
		}

		boolean isVar(int i) {
			String s = segments[i];
			return s.length() > 2 && s.startsWith("{") && s.endsWith("}");
		}

		/** The path variables, or null when the path does not fit. */
		Map<String, String> match(String[] path) {
			if (path.length != segments.length) {
				return null;
			}
			Map<String, String> vars = new LinkedHashMap<String, String>();
			for (int i = 0; i < path.length; i++) {
				if (isVar(i)) {
					vars.put(segments[i].substring(1, segments[i].length() - 1), path[i]);
				} else if (!segments[i].equals(path[i])) {
					return null;
				}
			}
			return vars;
		}

		/** Positive when this route has a literal where the other has a variable first. */
		int moreSpecificThan(Route other) {
			for (int i = 0; i < segments.length; i++) {
				boolean a = isVar(i);
				boolean b = other.isVar(i);
				if (a != b) {
					return a ? -1 : 1;
				}
			}
			return 0;
		}

		boolean sameShape(Route other) {
			if (!method.equals(other.method) || segments.length != other.segments.length) {
				return false;
			}
			for (int i = 0; i < segments.length; i++) {
				if (isVar(i) != other.isVar(i) || (!isVar(i) && !segments[i].equals(other.segments[i]))) {
					return false;
				}
			}
			return true;
		}
	}

	static final class Match {
		final Route route;
		final Map<String, String> vars;

		Match(Route route, Map<String, String> vars) {
			this.route = route;
			this.vars = vars;
		}
	}

	private final List<Route> routes = new ArrayList<Route>();

	public void get(String template, Handler handler) {
		add("GET", template, handler);
	}

	public void post(String template, Handler handler) {
		add("POST", template, handler);
	}

	/** PUT, also when sent as POST with the form field _method=PUT. */
	public void put(String template, Handler handler) {
		add("PUT", template, handler);
	}

	/** DELETE, also when sent as POST with the form field _method=DELETE. */
	public void delete(String template, Handler handler) {
		add("DELETE", template, handler);
	}

	public void add(String method, String template, Handler handler) {
		int q = template.indexOf('?');
		boolean appToken = q >= 0 && ("&" + template.substring(q + 1) + "&").contains("&token={token}&");
		add(method, template, appToken, handler);
	}

	/** appToken false: the handler checks any token itself (e.g. the game token). */
	public void add(String method, String template, boolean appToken, Handler handler) {
		Route route = new Route(method.toUpperCase(), template, appToken, handler);
		for (Route r : routes) {
			if (r.sameShape(route)) {
				throw new IllegalStateException("Endpoint registered twice: " + r.template + " and " + template);
			}
		}
		routes.add(route);
	}

	Match find(String method, String[] path) {
		Match best = null;
		for (Route r : routes) {
			if (!r.method.equals(method)) {
				continue;
			}
			Map<String, String> vars = r.match(path);
			if (vars != null && (best == null || r.moreSpecificThan(best.route) > 0)) {
				best = new Match(r, vars);
			}
		}
		return best;
	}

	boolean hasPath(String[] path) {
		for (Route r : routes) {
			if (r.match(path) != null) {
				return true;
			}
		}
		return false;
	}
}
