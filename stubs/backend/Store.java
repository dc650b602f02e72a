// Part of the backend replacement that stands in for the chain's server: its data and in-memory state.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

/**
 * The live data (seeded from /backend/data.json, where ${base} is CLIENT_DEFAULT_URL and ${KEY}
 * a config.properties value) and the in-memory state: users, sessions, carts, and each area's
 * own state. Requests are served one at a time while holding this object's lock; test code that
 * changes state while the app runs should synchronize on it too.
 */
public final class Store {

	/** The user fields vo.UserVO reads (besides name and logId, which are derived). */
	private static final String[] USER_FIELDS = { "userId", "email", "firstName", "lastName", "gender", "phone",
			"zipCode", "birthDate", "points", "type", "guideFav", "singleStoreId", "timeZone", "openSms",
			"authorityStatus", "openHbc", "isGuidingHbc", "joinHbcStatus", "host", "port" };

	private static final class Session {
		final String logId;
		final String phoneUUID;

		Session(String logId, String phoneUUID) {
			this.logId = logId;
			this.phoneUUID = phoneUUID;
		}
	}

	private final Config config;
	private final String seed;
	private JSONObject data;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final Map<String, Object> states = new HashMap<String, Object>();
	private long nextId;

	/** Each area's own seed data, beside data.json; their top-level keys are added to it. */
	private static final String[] AREA_DATA = { "account.json", "stores.json", "menu.json", "orders.json",
			"coupons.json", "rewards.json", "news.json" };

	private final List<String> areaSeeds = new ArrayList<String>();

	Store(Config config) {
		this.config = config;
		this.seed = substitute(readSeed("data.json"));
		for (String name : AREA_DATA) {
			if (Store.class.getResource("/backend/" + name) != null || new File("stubs/backend/" + name).exists())
				areaSeeds.add(substitute(readSeed(name)));
		}
		reset();
	}

	private static String readSeed(String name) {
		try (InputStream found = Store.class.getResourceAsStream("/backend/" + name);
				InputStream in = found != null ? found : new FileInputStream(new File("stubs/backend/" + name))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read backend/" + name, e);
		}
	}

	private String substitute(String text) {
		Matcher m = Pattern.compile("\\$\\{(\\w+)\\}").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String v = "base".equals(m.group(1)) ? config.baseUrl() : config.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Back to the seeded data: users from the data file, no sessions, carts or area state. */
	public synchronized void reset() {
		try {
			data = (JSONObject) new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(seed);
			for (String areaSeed : areaSeeds)
				data.putAll((JSONObject) new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE).parse(areaSeed));
		} catch (Exception e) {
			throw new IllegalStateException("backend seed data is not valid JSON", e);
		}
		users.clear();
		Object seeded = data.remove("users");
		if (seeded instanceof JSONArray) {
			for (Object u : (JSONArray) seeded) {
				JSONObject user = (JSONObject) u;
				users.put(String.valueOf(user.get("userId")), user);
			}
		}
		sessions.clear();
		states.clear();
		nextId = 1000;
	}

	public Config config() {
		return config;
	}

	/** CLIENT_DEFAULT_URL, the base of every URL this server hands out. */
	public String baseUrl() {
		return config.baseUrl();
	}

	/** The live data, as seeded from data.json (without "users"); changes show in later answers. */
	public JSONObject data() {
		return data;
	}

	/** A list of the data; an empty one is added when absent. */
	public JSONArray list(String key) {
		Object v = data.get(key);
		if (!(v instanceof JSONArray)) {
			v = new JSONArray();
			data.put(key, v);
		}
		return (JSONArray) v;
	}

	/** The object of a data list whose idKey equals id, or null. */
	public JSONObject find(String listKey, String idKey, String id) {
		for (Object o : list(listKey)) {
			JSONObject item = (JSONObject) o;
			if (id != null && id.equals(String.valueOf(item.get(idKey)))) {
				return item;
			}
		}
		return null;
	}

	/** A new id, unique within this run (ids of seeded data stay below 1000). */
	public String nextId() {
		return String.valueOf(nextId++);
	}

	// ---- users: records keyed by userId, holding email, password (Base64 as the app sends it) and profile fields

	public Map<String, JSONObject> users() {
		return users;
	}

	public JSONObject user(String userId) {
		return userId == null ? null : users.get(userId);
	}

	public JSONObject userByEmail(String email) {
		for (JSONObject u : users.values()) {
			if (email != null && email.equalsIgnoreCase(String.valueOf(u.get("email")))) {
				return u;
			}
		}
		return null;
	}

	/** Stores a new user record under a new userId and returns it. */
	public JSONObject addUser(JSONObject user) {
		String id = nextId();
		user.put("userId", id);
		users.put(id, user);
		return user;
	}

	/** The user fields of an answer (vo.UserVO): the profile without the password, plus name and logId. */
	public JSONObject userFields(JSONObject user) {
		JSONObject o = new JSONObject();
		for (String key : USER_FIELDS) {
			if (user.containsKey(key)) {
				o.put(key, user.get(key));
			}
		}
		String first = user.get("firstName") == null ? "" : user.get("firstName").toString();
		String last = user.get("lastName") == null ? "" : user.get("lastName").toString();
		o.put("name", (first + " " + last).trim());
		Session s = sessions.get(String.valueOf(user.get("userId")));
		o.put("logId", s == null ? "" : s.logId);
		return o;
	}

	// ---- sessions: one per user; signing in on another phone ends the one before

	/** Signs the user in from the phone (token phoneUUID); returns the new logId. */
	public String login(String userId, String phoneUUID) {
		String logId = nextId();
		sessions.put(userId, new Session(logId, phoneUUID));
		return logId;
	}

	public void logout(String userId) {
		sessions.remove(userId);
	}

	/** True when the user's session belongs to another phone than the caller's. */
	boolean signedInElsewhere(Token token) {
		String id = token.userId();
		Session s = id == null ? null : sessions.get(id);
		return s != null && s.phoneUUID != null && !s.phoneUUID.isEmpty()
				&& !s.phoneUUID.equals(token.get("phoneUUID"));
	}

	// ---- shared per-caller state

	/** The cart lines of a caller (Call.callerKey), in the order added. */
	public List<JSONObject> cart(String callerKey) {
		Map<String, List<JSONObject>> carts = state("carts", HashMap::new);
		List<JSONObject> lines = carts.get(callerKey);
		if (lines == null) {
			lines = new ArrayList<JSONObject>();
			carts.put(callerKey, lines);
		}
		return lines;
	}

	/** An area's own state, made by init on first use and dropped by reset. */
	@SuppressWarnings("unchecked")
	public <T> T state(String name, Supplier<T> init) {
		Object v = states.get(name);
		if (v == null) {
			v = init.get();
			states.put(name, v);
		}
		return (T) v;
	}
}
