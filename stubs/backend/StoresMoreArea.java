// Part of the backend replacement that stands in for the chain's server: stores, about, feedback, pages, links, sharing points, social network, game register, geocoder.
package backend;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Store search and detail, favourite stores (state "favoriteStores": userId -> favoriteId ->
 * storeId, shared with the account part's favourite lists), about, feedback, the HTML pages
 * (terms, privacy, brand links), social networks, points for sharing the app, the game
 * server's register call and the maps host's zip code of a place. Data keys: "stores", "about",
 * "pages", "socialNetworks", "sharePoints", "favoriteStorePoints", "game".
 */
public class StoresMoreArea implements Area {

	private static final DateTimeFormatter TWELVE_HOUR = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

	@Override
	public void register(Routes r) {
		r.get("/stores/list?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&type={type}&keyword={keyword}", this::storeList);
		r.get("/stores/v2/detail?token={token}&storeId={storeId}", this::storeDetail);
		r.post("/stores/addFav?token={token}", this::addFavorite);
		r.delete("/stores/unFav/{favId}?token={token}", this::removeFavorite);
		r.get("/version/about?token={token}", this::about);
		r.post("/feedback/report/app?token={token}", this::feedback);
		r.get("/brands/terms_of_use?token={token}", call -> page(call, "terms_of_use"));
		r.get("/brands/policy?token={token}", call -> page(call, "policy"));
		r.get("/pages/{name}", call -> page(call, call.param("name")));
		r.get("/brands/socialNetwork/list?token={token}", this::socialNetworks);
		r.get("/games/getRequestId?token={token}", this::requestId);
		r.post("/games/addPoint/{channel}/{requestToken}?token={token}", this::addPoint);
		r.add("POST", "/game/users/register?token={token}", false, this::gameRegister);
		r.get("/maps/api/geocode/json?latlng={latlng}&sensor=false", this::geocode);
	}

	// ---- stores

	/** Stores matching the keyword (name, address, city, zip), nearest first when latlng is given. */
	private Object storeList(Call call) {
		String keyword = call.param("keyword", "").trim().toLowerCase(Locale.US);
		List<JSONObject> matching = new ArrayList<JSONObject>();
		for (Object o : call.store().list("stores")) {
			JSONObject s = (JSONObject) o;
			String text = (s.get("name") + " " + Stores.detailAddress(s)).toLowerCase(Locale.US);
			if (!keyword.isEmpty() && !text.contains(keyword)) {
				continue;
			}
			matching.add(s);
		}
		List<JSONObject> found = nearestFirst(matching, call.param("latlng", ""));
		JSONObject o = Envelope.page(found, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (found.isEmpty()) {
			o.put("respDesc", keyword.isEmpty() ? "No stores yet." : "No store matches \"" + call.param("keyword") + "\".");
		}
		return o;
	}

	/**
	 * The stores' summaries nearest first, each with its distance from latlng ("lat,lng"); without
	 * a location, in the given order.
	 */
	static List<JSONObject> nearestFirst(List<?> stores, String latlng) {
		double[] here = latLng(latlng);
		List<JSONObject> found = new ArrayList<JSONObject>();
		final Map<JSONObject, Double> miles = new IdentityHashMap<JSONObject, Double>();
		for (Object o : stores) {
			JSONObject s = (JSONObject) o;
			JSONObject row = Stores.summary(s);
			if (here != null) {
				double d = miles(here[0], here[1], ((Number) s.get("lat")).doubleValue(), ((Number) s.get("lng")).doubleValue());
				miles.put(row, d);
				row.put("distance", String.format(Locale.US, "%.1f mi", d));
			}
			found.add(row);
		}
		if (here != null) {
			found.sort((a, b) -> Double.compare(miles.get(a), miles.get(b)));
		}
		return found;
	}

	/**
	 * The maps host's reverse geocoding (GEOCODING_URL): the zip code of the store nearest to
	 * latlng, in the shape utils.GeoCoding reads.
	 */
	private Object geocode(Call call) {
		String latlng = call.param("latlng", "");
		List<JSONObject> nearest = nearestFirst(call.store().list("stores"), latlng);
		JSONObject o = new JSONObject();
		JSONArray results = new JSONArray();
		if (latLng(latlng) != null && !nearest.isEmpty()) {
			JSONObject zip = new JSONObject();
			zip.put("long_name", nearest.get(0).get("zipCode"));
			zip.put("types", new JSONArray().appendElement("postal_code"));
			JSONObject address = new JSONObject();
			address.put("address_components", new JSONArray().appendElement(zip));
			results.add(address);
		}
		o.put("status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		o.put("results", results);
		return o;
	}

	/** "lat,lng" as the app caches it; null when absent. */
	private static double[] latLng(String text) {
		String[] parts = text.split(",");
		try {
			return parts.length == 2 ? new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * One store: the summary fields, the week's hours as JSON text {"result":[{flag, weekDisplay,
	 * workingTimeList:[{workingFrom, workingTo}]}]} (flag 1 = Monday), today's flag, and the
	 * caller's favoriteId ("" when not a favourite or anonymous). A single-store brand (busMode 1)
	 * asks without an id for its one store.
	 */
	private Object storeDetail(Call call) {
		String id = call.param("storeId", "");
		JSONObject brand = (JSONObject) call.store().data().get("brand");
		if (id.isEmpty() && "1".equals(String.valueOf(brand.get("busMode"))) && !call.store().list("stores").isEmpty()) {
			id = String.valueOf(((JSONObject) call.store().list("stores").get(0)).get("storeId"));
		}
		JSONObject s = call.store().find("stores", "storeId", id);
		if (s == null) {
			throw new Failure("This store does not exist.");
		}
		JSONObject o = Stores.summary(s);
		ZonedDateTime now = ZonedDateTime.now(Stores.zone(s));
		JSONArray week = new JSONArray();
		for (DayOfWeek day : DayOfWeek.values()) {
			JSONArray times = new JSONArray();
			for (Object r : Stores.ranges(s, now.with(TemporalAdjusters.nextOrSame(day)))) {
				JSONArray range = (JSONArray) r;
				times.add(fromTo(LocalTime.parse(range.get(0).toString()).format(TWELVE_HOUR),
						LocalTime.parse(range.get(1).toString()).format(TWELVE_HOUR)));
			}
			if (times.isEmpty()) {
				times.add(fromTo("Closed", ""));
			}
			JSONObject d = new JSONObject();
			d.put("flag", day.getValue());
			d.put("weekDisplay", day.getDisplayName(TextStyle.SHORT, Locale.US));
			d.put("workingTimeList", times);
			week.add(d);
		}
		JSONObject hours = new JSONObject();
		hours.put("result", week);
		o.put("workingHours", hours.toJSONString());
		o.put("workingFlag", now.getDayOfWeek().getValue());
		o.put("hoursTip", Stores.hoursText(s, now));
		String favoriteId = "";
		if (call.userId() != null) {
			for (Map.Entry<String, String> f : favorites(call.store(), call.userId()).entrySet()) {
				if (f.getValue().equals(String.valueOf(s.get("storeId")))) {
					favoriteId = f.getKey();
				}
			}
		}
		o.put("favoriteId", favoriteId);
		return Envelope.ok(o);
	}

	private static JSONObject fromTo(String from, String to) {
		JSONObject t = new JSONObject();
		t.put("workingFrom", from);
		t.put("workingTo", to);
		return t;
	}

	/** The user's favourite stores in the order added: favoriteId -> storeId. */
	public static Map<String, String> favorites(Store store, String userId) {
		Map<String, Map<String, String>> all = store.state("favoriteStores", HashMap::new);
		Map<String, String> mine = all.get(userId);
		if (mine == null) {
			mine = new LinkedHashMap<String, String>();
			all.put(userId, mine);
		}
		return mine;
	}

	/**
	 * Makes the store a favourite of the signed-in user; the first time a user picks a store
	 * earns favoriteStorePoints. Answers favoriteId and the user's points.
	 */
	private Object addFavorite(Call call) {
		JSONObject user = call.user();
		Store store = call.store();
		JSONObject s = store.find("stores", "storeId", call.param("storeId"));
		if (s == null) {
			throw new Failure("This store does not exist.");
		}
		String storeId = String.valueOf(s.get("storeId"));
		Map<String, String> mine = favorites(store, call.userId());
		if (mine.containsValue(storeId)) {
			throw new Failure(s.get("name") + " is already one of your favorite stores.");
		}
		String favoriteId = store.nextId();
		mine.put(favoriteId, storeId);
		Set<String> rewarded = rewarded(store, "favoriteStoresRewarded", call.userId());
		String desc = s.get("name") + " was added to your favorite stores.";
		if (rewarded.add(storeId)) {
			int earned = ((Number) store.data().get("favoriteStorePoints")).intValue();
			addPoints(user, earned);
			desc += " You earned " + earned + " points.";
		}
		JSONObject o = Envelope.ok(desc);
		o.put("favoriteId", favoriteId);
		o.put("points", points(user));
		return o;
	}

	private Object removeFavorite(Call call) {
		call.user();
		String storeId = favorites(call.store(), call.userId()).remove(call.param("favId"));
		if (storeId == null) {
			throw new Failure("This store is not one of your favorite stores.");
		}
		JSONObject s = call.store().find("stores", "storeId", storeId);
		return Envelope.ok((s == null ? "The store" : s.get("name")) + " was removed from your favorite stores.");
	}

	// ---- about, feedback, pages, social networks

	private Object about(Call call) {
		return Envelope.ok((JSONObject) call.store().data().get("about"));
	}

	/** Keeps the signed-in user's feedback (state "feedback": list of {userId, extInfo, content}). */
	private Object feedback(Call call) {
		call.user();
		String content = call.param("content", "").trim();
		if (content.isEmpty()) {
			throw new Failure("Please enter your feedback.");
		}
		JSONObject f = new JSONObject();
		f.put("userId", call.userId());
		f.put("extInfo", call.param("extInfo", ""));
		f.put("content", content);
		List<JSONObject> all = call.store().state("feedback", ArrayList::new);
		all.add(f);
		return Envelope.ok("Thank you for your feedback!");
	}

	/** An HTML page of the data's "pages" ({title, body}); 404 when there is none. */
	private Object page(Call call, String name) {
		JSONObject p = (JSONObject) ((JSONObject) call.store().data().get("pages")).get(name);
		if (p == null) {
			return new Reply(404, "text/html; charset=UTF-8",
					"<html><body><p>This page does not exist.</p></body></html>".getBytes(StandardCharsets.UTF_8));
		}
		return Reply.html("<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + p.get("title")
				+ "</title></head><body><h1>" + p.get("title") + "</h1>" + p.get("body") + "</body></html>");
	}

	private Object socialNetworks(Call call) {
		JSONObject o = Envelope.list(call.store().list("socialNetworks"));
		if (call.store().list("socialNetworks").isEmpty()) {
			o.put("respDesc", "We are not on any social network yet.");
		}
		return o;
	}

	// ---- points for sharing the app

	/** A one-time request id for addPoint (state "shareRequests": requestId -> caller). */
	private Object requestId(Call call) {
		String id = call.store().nextId() + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		Map<String, String> requests = call.store().state("shareRequests", HashMap::new);
		requests.put(id, call.callerKey());
		JSONObject o = Envelope.ok();
		o.put("requestId", id);
		return o;
	}

	/**
	 * Points for a share on a channel of "sharePoints", once per user and channel. requestToken
	 * is Base64(DES(requestId)) as AccessToken.getBase64Des makes it.
	 */
	private Object addPoint(Call call) {
		JSONObject user = call.user();
		Store store = call.store();
		String requestId = null;
		try {
			String des = new String(Base64.getDecoder().decode(call.param("requestToken", "").replace(' ', '+')),
					StandardCharsets.UTF_8);
			requestId = Des.decrypt(des, store.config().serviceKey());
		} catch (IllegalArgumentException e) {
			// not Base64: an invalid request below
		}
		Map<String, String> requests = store.state("shareRequests", HashMap::new);
		if (requestId == null || !call.callerKey().equals(requests.remove(requestId))) {
			throw new Failure("This request is not valid.");
		}
		JSONObject channel = (JSONObject) ((JSONObject) store.data().get("sharePoints")).get(call.param("channel"));
		if (channel == null) {
			throw new Failure("No points are given for this kind of sharing.");
		}
		if (!rewarded(store, "sharePointsRewarded", call.userId()).add(call.param("channel"))) {
			throw new Failure("You have already earned points for sharing on " + channel.get("name") + ".");
		}
		int earned = ((Number) channel.get("points")).intValue();
		addPoints(user, earned);
		JSONObject o = Envelope.ok("Thanks for sharing on " + channel.get("name") + "! You earned " + earned + " points.");
		o.put("points", points(user));
		o.put("gamePoints", user.get("gamePoints") instanceof Number ? user.get("gamePoints") : 0);
		o.put("grade", 0);
		return o;
	}

	private static Set<String> rewarded(Store store, String state, String userId) {
		Map<String, Set<String>> all = store.state(state, HashMap::new);
		Set<String> mine = all.get(userId);
		if (mine == null) {
			mine = new HashSet<String>();
			all.put(userId, mine);
		}
		return mine;
	}

	private static long points(JSONObject user) {
		return user.get("points") instanceof Number ? ((Number) user.get("points")).longValue() : 0;
	}

	private static void addPoints(JSONObject user, int earned) {
		user.put("points", points(user) + earned);
	}

	// ---- the game server

	/**
	 * The game server's register: checks the game token (DES with GAME_SECRET, storeId GAME_KEY),
	 * and answers the user's player (state "gamePlayers": userId -> game appId) with the data's
	 * "game" settings.
	 */
	private Object gameRegister(Call call) {
		Config config = call.store().config();
		Token token = Token.decode(call.param("token"), config.get("GAME_SECRET"));
		if (token == null || !config.get("GAME_KEY").equals(token.get("storeId"))
				|| !config.get("GAME_KEY").equals(call.param("storeId"))) {
			throw new Failure("Invalid game token.");
		}
		JSONObject user = call.store().user(call.param("userId"));
		if (user == null) {
			throw new Failure("Please sign in first.");
		}
		Map<String, String> players = call.store().state("gamePlayers", HashMap::new);
		String appId = players.get(call.param("userId"));
		if (appId == null) {
			appId = "g" + call.store().nextId();
			players.put(call.param("userId"), appId);
		}
		JSONObject o = Envelope.ok((JSONObject) call.store().data().get("game"));
		o.put("appId", appId);
		o.put("email", user.get("email"));
		o.put("zipCode", user.get("zipCode"));
		o.put("phone", user.get("phone"));
		o.put("gamePoints", user.get("gamePoints") instanceof Number ? user.get("gamePoints") : 0);
		return o;
	}
}
