// Part of the backend replacement that stands in for the chain's server: the HTTP server.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * Serves the app's REST endpoints on 127.0.0.1 at the port and path prefix of CLIENT_DEFAULT_URL.
 * One server per JVM: start() returns the running one. Tests call reset() between tests and
 * change data through store() / data().
 */
public final class BackendServer {

	/** The endpoint areas: one line per area. */
	private static Area[] areas() {
		return new Area[] {
				new StartArea(),
				new AccountArea(),
				new StoresMoreArea(),
				new MenuArea(),
				new OrdersArea(),
				new CouponArea(),
				new RewardsArea(),
				new NewsArea(),
		};
	}

	private static BackendServer running;

	private final Config config;
	private final Store store;
	private final Routes routes = new Routes();
	private final HttpServer http;
	private final ExecutorService pool;

	private BackendServer() throws IOException {
		config = new Config();
		store = new Store(config);
		routes.get("/images/{name}", call -> Reply.png(Png.solid(call.param("name").replaceFirst("\\.png$", ""))));
		for (Area area : areas()) {
			area.register(routes);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), config.port()), 0);
		http.createContext("/", this::exchange);
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.start();
	}

	public static synchronized BackendServer start() {
		if (running == null) {
			try {
				running = new BackendServer();
			} catch (IOException e) {
				throw new IllegalStateException("Backend cannot listen on 127.0.0.1", e);
			}
		}
		return running;
	}

	public void stop() {
		synchronized (BackendServer.class) {
			http.stop(0);
			pool.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	/** Back to the seeded data and empty in-memory state. */
	public void reset() {
		store.reset();
	}

	/** Data and state, shared with the areas. */
	public Store store() {
		return store;
	}

	/** The live data (the parsed data.json). */
	public JSONObject data() {
		return store.data();
	}

	/** CLIENT_DEFAULT_URL. */
	public String baseUrl() {
		return config.baseUrl();
	}

	public static void main(String[] args) {
		BackendServer server = start();
		System.out.println("Backend replacement serving " + server.baseUrl());
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			Object result;
			int status = 200;
			String rawPath = ex.getRequestURI().getRawPath();
			String prefix = config.prefix();
			if (!rawPath.startsWith(prefix + "/")) {
				result = Envelope.fail("No such endpoint: " + rawPath);
				status = 404;
			} else {
				String path = rawPath.substring(prefix.length());
				String[] segments = path.split("/", -1);
				for (int i = 0; i < segments.length; i++) {
					segments[i] = decode(segments[i]);
				}
				Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
				byte[] body = readAll(ex.getRequestBody());
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				type = type == null ? "" : type.toLowerCase();
				Map<String, String> form = type.contains("x-www-form-urlencoded")
						? parseForm(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<String, String>();
				Object json = type.contains("json") && body.length > 0
						? new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(text(body)) : null;
				String method = ex.getRequestMethod().toUpperCase();
				if ("POST".equals(method) && form.containsKey("_method")) {
					method = form.get("_method").toUpperCase();
				}
				Routes.Match match = routes.find(method, segments);
				if (match == null) {
					status = routes.hasPath(segments) ? 405 : 404;
					result = Envelope.fail((status == 405 ? "Method not allowed: " : "No such endpoint: ") + method + " "
							+ path);
				} else {
					Token token = null;
					if (match.route.appToken) {
						token = Token.decode(query.get("token"), config.serviceKey());
					}
					if (match.route.appToken && token == null) {
						result = Envelope.fail("Invalid token.");
					} else {
						Call call = new Call(method, path, match.vars, query, form, json, body, ex.getRequestHeaders(),
								token, store);
						synchronized (store) {
							if (token != null && store.signedInElsewhere(token)) {
								result = Envelope.of(Envelope.LOGIN_OTHER_PHONE,
										"Your account has been signed in on another phone.");
							} else {
								result = run(match.route.handler, call);
							}
						}
					}
				}
			}
			send(ex, status, result);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, Envelope.fail("Server error: " + e));
		} finally {
			ex.close();
		}
	}

	private static Object run(Handler handler, Call call) {
		try {
			return handler.handle(call);
		} catch (Failure f) {
			return Envelope.fail(f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return Envelope.fail("Server error: " + e);
		}
	}

	private static void send(HttpExchange ex, int status, Object result) throws IOException {
		byte[] bytes;
		String type;
		if (result instanceof Reply) {
			Reply r = (Reply) result;
			status = r.status;
			type = r.contentType;
			bytes = r.body;
		} else {
			// json-smart's compact text: no whitespace after the body, which the app's parser rejects
			type = "application/json; charset=UTF-8";
			bytes = ((JSONObject) result).toJSONString().getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	/** name=value pairs joined by '&', URL-decoded as UTF-8; the first of repeated names wins. */
	static Map<String, String> parseForm(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return map;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!name.isEmpty() && !map.containsKey(name)) {
				map.put(name, value);
			}
		}
		return map;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	/** A body as UTF-8, or ISO-8859-1 when it is not UTF-8. */
	private static String text(byte[] body) {
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
		} catch (CharacterCodingException e) {
			return new String(body, StandardCharsets.ISO_8859_1);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
