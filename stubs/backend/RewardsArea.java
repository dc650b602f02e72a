// Part of the backend replacement that stands in for the chain's server: rewards, points, loyalty card and its log.
package backend;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Rewards catalogue and exchanges, the points log, game coins and the loyalty card. A user's points
 * are the "points" of the user record (Store.user), shared with the other areas, which change them
 * through addPoints so that the log stays with the balance; game coins are its "gamePoints". Data
 * keys (rewards.json): "rewards", "rewardRanges", "pointsLog", "gameCoins", "coinsPerPoint",
 * "loyaltyCard"; exchanges are added to "rewardExchanges".
 */
public class RewardsArea implements Area {

	private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);

	@Override
	public void register(Routes r) {
		r.get("/rewards/point/range?token={token}", this::ranges);
		r.get("/rewards/list?token={token}&storeId={storeId}&minPoints={minPoints}&maxPoints={maxPoints}&rewardType={rewardType}&page={page}&pageSize={pageSize}", this::rewardList);
		r.get("/rewards/detail/{rewardId}?token={token}", this::rewardDetail);
		r.post("/rewards/exchange/{rewardId}?token={token}", this::exchange);
		r.get("/rewards/logs/list?token={token}&type={type}&page={page}&pageSize={pageSize}", this::rewardLogs);
		r.get("/stores/list/reward?token={token}&keyword={keyword}&page={page}&pageSize={pageSize}", this::rewardStores);
		r.get("/games/getPoints/?token={token}", this::coins);
		r.post("/games/exchangePoints?token={token}", this::exchangeCoins);
		r.get("/loyalty/userQrcode?token={token}", this::qrcode);
		r.get("/images/qr/{name}", call -> Reply.png(Png.qr(call.param("name").replaceFirst("\\.png$", ""))));
		r.get("/loyalty/userCardDetail/{favoriteId}?token={token}", this::cardDetail);
		r.get("/loyalty/cardLog?token={token}&page={page}&pageSize={pageSize}&type={type}", this::cardLog);
		r.get("/loyalty/help?token={token}", this::help);
	}

	// ---- points, shared with the other areas

	public static int points(JSONObject user) {
		Object p = user.get("points");
		return p instanceof Number ? ((Number) p).intValue() : 0;
	}

	/**
	 * Adds delta points (negative: spends them) to the user and writes the log line
	 * "prefix |delta| suffix": earned (type 1) or spent (type 2).
	 */
	public static void addPoints(Store store, JSONObject user, int delta, String prefix, String suffix) {
		user.put("points", points(user) + delta);
		JSONObject line = new JSONObject();
		line.put("userId", String.valueOf(user.get("userId")));
		line.put("type", delta >= 0 ? 1 : 2);
		line.put("points", Math.abs(delta));
		line.put("prefixDescription", prefix);
		line.put("suffixDescription", suffix);
		line.put("time", LocalDateTime.now(zone(user)).withNano(0).toString());
		store.list("pointsLog").add(line);
	}

	private static ZoneId zone(JSONObject user) {
		Object tz = user.get("timeZone");
		return tz == null ? ZoneId.systemDefault() : ZoneId.of(tz.toString());
	}

	/** The user's log lines of a type (1 earned, 2 spent), newest first. */
	private static List<JSONObject> log(Store store, JSONObject user, int type) {
		List<JSONObject> lines = new ArrayList<JSONObject>();
		String id = String.valueOf(user.get("userId"));
		for (Object o : store.list("pointsLog")) {
			JSONObject line = (JSONObject) o;
			if (id.equals(String.valueOf(line.get("userId"))) && type == ((Number) line.get("type")).intValue()) {
				JSONObject row = new JSONObject();
				row.put("points", line.get("points"));
				row.put("prefixDescription", line.get("prefixDescription"));
				row.put("suffixDescription", line.get("suffixDescription"));
				row.put("displayTime", LocalDateTime.parse(line.get("time").toString()).format(DISPLAY));
				row.put("time", line.get("time"));
				lines.add(row);
			}
		}
		lines.sort((a, b) -> b.get("time").toString().compareTo(a.get("time").toString()));
		return lines;
	}

	// ---- rewards

	private Object ranges(Call call) {
		return Envelope.list(call.store().list("rewardRanges"));
	}

	/** Rewards by store (coupon rewards taken there), points range (0 = no bound) and type (0 = all). */
	private Object rewardList(Call call) {
		String storeId = call.param("storeId", "");
		int min = call.intParam("minPoints", 0);
		int max = call.intParam("maxPoints", 0);
		int type = call.intParam("rewardType", 0);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : call.store().list("rewards")) {
			JSONObject reward = (JSONObject) o;
			int points = ((Number) reward.get("points")).intValue();
			int rewardType = ((Number) reward.get("type")).intValue();
			if (points < min || (max > 0 && points > max) || (type != 0 && type != rewardType)
					|| (!storeId.isEmpty() && !takenAt(reward, storeId))) {
				continue;
			}
			JSONObject row = new JSONObject();
			for (String key : new String[] { "rewardId", "rewardName", "points", "logoUrl", "couponName" }) {
				row.put(key, reward.get(key));
			}
			found.add(row);
		}
		JSONObject o = Envelope.page(found, call.intParam("page", 1), call.intParam("pageSize", 16));
		if (found.isEmpty()) {
			o.put("respDesc", "No rewards match your choice.");
		}
		JSONObject user = call.store().user(call.userId());
		if (user != null) {
			o.put("points", points(user));
		}
		return o;
	}

	private static boolean takenAt(JSONObject reward, String storeId) {
		if (((Number) reward.get("type")).intValue() != 1) {
			return false;
		}
		JSONArray stores = (JSONArray) reward.get("storeIds");
		return stores == null || stores.isEmpty() || stores.contains(storeId);
	}

	private static JSONObject reward(Call call) {
		JSONObject reward = call.store().find("rewards", "rewardId", call.param("rewardId"));
		if (reward == null) {
			throw new Failure("This reward is no longer offered.");
		}
		return reward;
	}

	private Object rewardDetail(Call call) {
		JSONObject o = Envelope.ok();
		o.putAll(reward(call));
		o.remove("storeIds");
		return o;
	}

	/**
	 * Takes the reward's points and records the exchange: a coupon reward (type 1) grants its
	 * coupon (relatedId); merchandise (type 2) is sent to the given delivery address.
	 */
	private Object exchange(Call call) {
		JSONObject user = call.user();
		JSONObject reward = reward(call);
		int cost = ((Number) reward.get("points")).intValue();
		int type = ((Number) reward.get("type")).intValue();
		String addressId = call.param("addressId", "");
		if (type == 2 && addressId.isEmpty()) {
			throw new Failure("Please choose a delivery address.");
		}
		if (points(user) < cost) {
			throw new Failure("You need " + cost + " points for this reward; you have " + points(user) + ".");
		}
		addPoints(call.store(), user, -cost, "Spent", "points on " + reward.get("rewardName"));
		JSONObject exchange = new JSONObject();
		exchange.put("exchangeId", call.store().nextId());
		exchange.put("userId", String.valueOf(user.get("userId")));
		exchange.put("rewardId", reward.get("rewardId"));
		exchange.put("type", type);
		exchange.put("relatedId", type == 1 ? reward.get("relatedId") : "");
		exchange.put("addressId", type == 2 ? addressId : "");
		exchange.put("points", cost);
		exchange.put("time", LocalDateTime.now(zone(user)).withNano(0).toString());
		call.store().list("rewardExchanges").add(exchange);
		JSONObject o = Envelope.ok(type == 1 ? "You exchanged " + cost + " points for " + reward.get("rewardName") + "."
				: reward.get("rewardName") + " will be sent to your address.");
		o.put("points", points(user));
		return o;
	}

	/** Type 1: points earned; otherwise points spent. */
	private Object rewardLogs(Call call) {
		JSONObject user = call.user();
		int type = call.intParam("type", 2) == 1 ? 1 : 2;
		List<JSONObject> lines = log(call.store(), user, type);
		JSONObject o = Envelope.page(lines, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (lines.isEmpty()) {
			o.put("respDesc", type == 1 ? "No points history yet." : "You have not exchanged any points yet.");
		}
		o.put("points", points(user));
		return o;
	}

	/** Stores that take at least one coupon reward, by keyword in name, address or city. */
	private Object rewardStores(Call call) {
		String keyword = call.param("keyword", "").toLowerCase(Locale.US);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : call.store().list("stores")) {
			JSONObject s = (JSONObject) o;
			String id = String.valueOf(s.get("storeId"));
			boolean takes = false;
			for (Object r : call.store().list("rewards")) {
				takes |= takenAt((JSONObject) r, id);
			}
			String text = (s.get("name") + " " + s.get("address") + " " + s.get("city")).toLowerCase(Locale.US);
			if (takes && text.contains(keyword)) {
				found.add(Stores.summary(s));
			}
		}
		JSONObject o = Envelope.page(found, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (found.isEmpty()) {
			o.put("respDesc", "No stores found.");
		}
		return o;
	}

	// ---- game coins

	/** The user's coins: the record's gamePoints, first taken from the seed's gameCoins. */
	public static int coins(Store store, JSONObject user) {
		if (!(user.get("gamePoints") instanceof Number)) {
			Object seeded = ((JSONObject) store.data().getOrDefault("gameCoins", new JSONObject()))
					.get(String.valueOf(user.get("userId")));
			user.put("gamePoints", seeded instanceof Number ? ((Number) seeded).intValue() : 0);
		}
		return ((Number) user.get("gamePoints")).intValue();
	}

	private static int rate(Store store) {
		return ((Number) store.data().get("coinsPerPoint")).intValue();
	}

	private static JSONObject coinFields(Store store, JSONObject user, JSONObject o) {
		o.put("points", points(user));
		o.put("gamePoints", coins(store, user));
		o.put("exchangeRate", rate(store));
		return o;
	}

	private Object coins(Call call) {
		return coinFields(call.store(), call.user(), Envelope.ok());
	}

	/** Turns whole multiples of the rate into points; the rest of the coins stay. */
	private Object exchangeCoins(Call call) {
		Store store = call.store();
		JSONObject user = call.user();
		int coins = call.intParam("gamePoints", 0);
		int rate = rate(store);
		if (coins < rate) {
			throw new Failure("At least " + rate + " game coins make one point.");
		}
		if (coins > coins(store, user)) {
			throw new Failure("You have only " + coins(store, user) + " game coins.");
		}
		int points = coins / rate;
		user.put("gamePoints", coins(store, user) - points * rate);
		addPoints(store, user, points, "Got", "points for " + points * rate + " game coins");
		return coinFields(store, user, Envelope.ok("You got " + points + " points."));
	}

	// ---- loyalty card: the user's points, shown as stamps of perCardPoint points each

	/** The user's card id (the app's favoriteId), made on first use. */
	private static String cardId(Call call, JSONObject user) {
		Map<String, String> cards = call.store().state("loyaltyCards", HashMap::new);
		String id = String.valueOf(user.get("userId"));
		String card = cards.get(id);
		if (card == null) {
			card = call.store().nextId();
			cards.put(id, card);
		}
		return card;
	}

	private static String cardNumber(String favoriteId) {
		return String.format("SC%08d", Long.parseLong(favoriteId));
	}

	private static JSONObject card(Store store) {
		return (JSONObject) store.data().get("loyaltyCard");
	}

	private static String tip(Store store, JSONObject user) {
		int max = ((Number) card(store).get("maxCardPoint")).intValue();
		int left = max - points(user);
		return left > 0 ? left + " more points fill your card." : "Your card is full: exchange your points for a reward.";
	}

	/** The card's QR code picture (a QR code of the card number), its id and the tip. */
	private Object qrcode(Call call) {
		JSONObject user = call.user();
		String favoriteId = cardId(call, user);
		JSONObject o = Envelope.ok();
		o.put("codeUrl", call.store().baseUrl() + "/images/qr/" + cardNumber(favoriteId) + ".png");
		o.put("favoriteId", favoriteId);
		o.put("tip", "Show this code at the counter to earn points.");
		return o;
	}

	private Object cardDetail(Call call) {
		JSONObject user = call.user();
		String favoriteId = cardId(call, user);
		if (!favoriteId.equals(call.param("favoriteId"))) {
			throw new Failure("This loyalty card is not yours.");
		}
		JSONObject card = card(call.store());
		JSONObject o = Envelope.ok();
		o.put("point", points(user));
		o.put("perCardPoint", card.get("perCardPoint"));
		o.put("maxCardPoint", card.get("maxCardPoint"));
		o.put("cardId", cardNumber(favoriteId));
		o.put("tip", tip(call.store(), user));
		return o;
	}

	/** Type 1: points received; otherwise points used. */
	private Object cardLog(Call call) {
		JSONObject user = call.user();
		List<JSONObject> lines = log(call.store(), user, call.intParam("type", 2) == 1 ? 1 : 2);
		JSONObject o = Envelope.page(lines, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (lines.isEmpty()) {
			o.put("respDesc", "Nothing here yet.");
		}
		return o;
	}

	/** The loyalty programme's rules, from the brand and the card. */
	private Object help(Call call) {
		JSONObject brand = (JSONObject) call.store().data().get("brand");
		JSONObject card = card(call.store());
		String name = String.valueOf(brand.get("loyaltyName"));
		return Reply.html("<html><body><h1>" + name + "</h1><p>" + brand.get("loyaltyTip") + "</p><p>Every "
				+ card.get("perCardPoint") + " points fill one stamp; " + card.get("maxCardPoint")
				+ " points fill your card.</p><p>Exchange your points for coupons and merchandise under Rewards.</p>"
				+ "</body></html>");
	}
}
