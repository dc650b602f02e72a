// Part of the backend replacement that stands in for the chain's server: coupons, their stores, saved and used coupons.
package backend;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Data key "coupons": couponId, name, logoUrl, validBeginDate, validEndDate (MM/dd/yyyy, both
 * days included), discountInfo, description, finePrint, disclaimer, type, discount, saveBtnDesc,
 * redeemBtnDesc, storeIds (the stores that take it) and rewardOnly (not in the coupon list: got
 * by exchanging points). State: each user's saved coupons (favorites, which include the coupons
 * granted by coupon rewards, data list "rewardExchanges" type 1 relatedId) and redemptions; a
 * coupon is redeemed once per user, saved or not.
 */
public class CouponArea implements Area {

	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
	private static final DateTimeFormatter USED_TIME = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US);
	private static final String[] COUPON_FIELDS = { "couponId", "name", "logoUrl", "validBeginDate", "validEndDate",
			"discountInfo", "description", "finePrint", "disclaimer", "type", "discount", "saveBtnDesc",
			"redeemBtnDesc" };

	/** A coupon a user saved: favoriteId, couponId, and used once redeemed. */
	private static final class Favorite {
		final String favoriteId;
		final String couponId;
		boolean used;

		Favorite(String favoriteId, String couponId) {
			this.favoriteId = favoriteId;
			this.couponId = couponId;
		}
	}

	@Override
	public void register(Routes r) {
		r.get("/coupons/list/all?token={token}&storeId={storeId}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}",
				this::allCoupons);
		r.get("/coupons/list/my?token={token}&page={page}&pageSize={pageSize}", this::myCoupons);
		r.post("/coupons/addFav?token={token}", this::addFav);
		r.get("/coupons/detail/{couponId}?token={token}", this::detail);
		r.get("/coupons/fav/{favoriteId}?token={token}", this::favDetail);
		r.post("/coupons/unfav/use?token={token}", this::useCoupon);
		r.post("/coupons/fav/use/{favoriteId}?token={token}", this::useFav);
		r.get("/stores/list/coupon/{couponId}?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}",
				this::couponStores);
		r.get("/stores/list/coupon?token={token}&keyword={keyword}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}",
				this::storesWithCoupons);
	}

	// ---- endpoints

	/** Coupons valid today and not yet used by the caller; at one store if storeId; nearest first. */
	private Object allCoupons(Call call) {
		Store store = call.store();
		String storeId = call.param("storeId", "");
		double[] from = origin(call);
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : store.list("coupons")) {
			JSONObject c = (JSONObject) o;
			if (isValidToday(c) && !isRewardOnly(c) && !usedBy(call, id(c))
					&& (storeId.isEmpty() || storeIds(c).contains(storeId))) {
				found.add(c);
			}
		}
		if (from != null) {
			Collections.sort(found, Comparator.comparingDouble(c -> nearest(store, c, from)));
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : found) {
			rows.add(fields(c));
		}
		JSONObject o = Envelope.page(rows, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (rows.isEmpty()) {
			o.put("respDesc", storeId.isEmpty() ? "There are no coupons right now." : "This store has no coupons right now.");
		}
		return o;
	}

	/** The caller's saved coupons that are neither used nor expired, newest first. */
	private Object myCoupons(Call call) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<Favorite> favs = favorites(call);
		for (int i = favs.size() - 1; i >= 0; i--) {
			Favorite f = favs.get(i);
			JSONObject c = call.store().find("coupons", "couponId", f.couponId);
			if (!f.used && c != null && !isExpired(c)) {
				rows.add(favFields(c, f));
			}
		}
		JSONObject o = Envelope.page(rows, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (rows.isEmpty()) {
			o.put("respDesc", "You have no saved coupons.");
		}
		return o;
	}

	private Object addFav(Call call) {
		JSONObject c = coupon(call.store(), call.param("couponId"));
		List<Favorite> favs = favorites(call);
		checkUsable(call, c, null);
		for (Favorite f : favs) {
			if (f.couponId.equals(id(c))) {
				throw new Failure("This coupon is already in My Coupons.");
			}
		}
		favs.add(new Favorite(call.store().nextId(), id(c)));
		return Envelope.ok("The coupon is saved in My Coupons.");
	}

	private Object detail(Call call) {
		return Envelope.ok(fields(coupon(call.store(), call.param("couponId"))));
	}

	private Object favDetail(Call call) {
		Favorite f = favorite(call, call.param("favoriteId"));
		return Envelope.ok(favFields(coupon(call.store(), f.couponId), f));
	}

	/** status "0" checks that the coupon can be used (at storeId if given); "1" redeems it at storeId. */
	private Object useCoupon(Call call) {
		JSONObject c = coupon(call.store(), call.param("couponId"));
		Favorite saved = null;
		for (Favorite f : favorites(call)) {
			if (f.couponId.equals(id(c)) && !f.used) {
				saved = f;
			}
		}
		return use(call, c, saved);
	}

	private Object useFav(Call call) {
		Favorite f = favorite(call, call.param("favoriteId"));
		return use(call, coupon(call.store(), f.couponId), f);
	}

	/** The stores that take the coupon, matching the keyword, nearest first. */
	private Object couponStores(Call call) {
		JSONObject c = coupon(call.store(), call.param("couponId"));
		List<JSONObject> stores = new ArrayList<JSONObject>();
		for (String storeId : storeIds(c)) {
			JSONObject s = call.store().find("stores", "storeId", storeId);
			if (s != null) {
				stores.add(s);
			}
		}
		return storePage(call, stores, "No participating store matches your search.");
	}

	/** The stores that take at least one coupon valid today, matching the keyword, nearest first. */
	private Object storesWithCoupons(Call call) {
		List<JSONObject> stores = new ArrayList<JSONObject>();
		for (Object o : call.store().list("stores")) {
			JSONObject s = (JSONObject) o;
			for (Object co : call.store().list("coupons")) {
				JSONObject c = (JSONObject) co;
				if (isValidToday(c) && !isRewardOnly(c) && storeIds(c).contains(String.valueOf(s.get("storeId")))) {
					stores.add(s);
					break;
				}
			}
		}
		return storePage(call, stores, "No store with coupons matches your search.");
	}

	/**
	 * For the order screens: the coupon of the caller's saved coupon favoriteId when it can be
	 * used at storeId now (a Failure otherwise); redeem marks the saved coupon used.
	 */
	public static JSONObject savedCoupon(Call call, String favoriteId, String storeId, boolean redeem) {
		Favorite f = favorite(call, favoriteId);
		JSONObject c = coupon(call.store(), f.couponId);
		new CouponArea().checkUsable(call, c, f);
		if (!storeIds(c).contains(storeId)) {
			throw new Failure("This coupon cannot be used at this store.");
		}
		if (redeem) {
			f.used = true;
		}
		return c;
	}

	// ---- redeeming

	private Object use(Call call, JSONObject c, Favorite saved) {
		checkUsable(call, c, saved);
		String storeId = call.param("storeId", "");
		JSONObject s = null;
		if (!storeId.isEmpty()) {
			s = call.store().find("stores", "storeId", storeId);
			if (s == null || !storeIds(c).contains(storeId)) {
				throw new Failure("This coupon cannot be used at this store.");
			}
		}
		if (!"1".equals(call.param("status"))) {
			return Envelope.ok();
		}
		if (s == null) {
			throw new Failure("Choose the store where you use this coupon.");
		}
		JSONObject redemption = new JSONObject();
		String code = String.format(Locale.US, "%s-%s", id(c), call.store().nextId());
		redemption.put("code", code);
		redemption.put("couponId", id(c));
		redemption.put("storeId", storeId);
		redemption.put("storeAddress", s.get("name") + ", " + Stores.detailAddress(s));
		redemption.put("usedTime", ZonedDateTime.now(Stores.zone(s)).format(USED_TIME));
		redemptions(call).add(redemption);
		if (saved != null) {
			saved.used = true;
		}
		return Envelope.ok(redemption);
	}

	/**
	 * Fails unless the caller is signed in and the coupon is valid today and not used: the saved
	 * coupon not used, or, when none, the coupon not used by the caller.
	 */
	private void checkUsable(Call call, JSONObject c, Favorite saved) {
		call.user();
		if (isExpired(c)) {
			throw new Failure("This coupon has expired.");
		}
		if (!isValidToday(c)) {
			throw new Failure("This coupon is not valid yet.");
		}
		if (saved != null ? saved.used : usedBy(call, id(c))) {
			throw new Failure("You have already used this coupon.");
		}
	}

	// ---- state

	/** The caller's saved coupons, with the coupons that the caller's reward exchanges granted. */
	private static List<Favorite> favorites(Call call) {
		Map<String, List<Favorite>> all = call.store().state("couponFavorites", HashMap::new);
		Set<String> granted = call.store().state("couponGrantedExchanges", HashSet::new);
		String userId = String.valueOf(call.user().get("userId"));
		List<Favorite> mine = all.get(userId);
		if (mine == null) {
			mine = new ArrayList<Favorite>();
			all.put(userId, mine);
		}
		for (Object o : call.store().list("rewardExchanges")) {
			JSONObject e = (JSONObject) o;
			String relatedId = e.get("relatedId") == null ? "" : e.get("relatedId").toString();
			if (userId.equals(String.valueOf(e.get("userId"))) && !relatedId.isEmpty()
					&& granted.add(String.valueOf(e.get("exchangeId")))) {
				mine.add(new Favorite(call.store().nextId(), relatedId));
			}
		}
		return mine;
	}

	private static Favorite favorite(Call call, String favoriteId) {
		for (Favorite f : favorites(call)) {
			if (f.favoriteId.equals(favoriteId)) {
				return f;
			}
		}
		throw new Failure("This coupon is not in My Coupons.");
	}

	/** The caller's redemptions: code, couponId, storeId, storeAddress, usedTime. */
	private static List<JSONObject> redemptions(Call call) {
		Map<String, List<JSONObject>> all = call.store().state("couponRedemptions", HashMap::new);
		String userId = String.valueOf(call.user().get("userId"));
		List<JSONObject> mine = all.get(userId);
		if (mine == null) {
			mine = new ArrayList<JSONObject>();
			all.put(userId, mine);
		}
		return mine;
	}

	private static boolean usedBy(Call call, String couponId) {
		if (call.userId() == null || call.store().user(call.userId()) == null) {
			return false;
		}
		for (JSONObject r : redemptions(call)) {
			if (couponId.equals(r.get("couponId"))) {
				return true;
			}
		}
		return false;
	}

	// ---- coupons

	private static JSONObject coupon(Store store, String couponId) {
		JSONObject c = store.find("coupons", "couponId", couponId);
		if (c == null) {
			throw new Failure("This coupon does not exist.");
		}
		return c;
	}

	private static String id(JSONObject c) {
		return String.valueOf(c.get("couponId"));
	}

	private static List<String> storeIds(JSONObject c) {
		List<String> ids = new ArrayList<String>();
		Object v = c.get("storeIds");
		if (v instanceof JSONArray) {
			for (Object id : (JSONArray) v) {
				ids.add(String.valueOf(id));
			}
		}
		return ids;
	}

	private static boolean isRewardOnly(JSONObject c) {
		return Boolean.TRUE.equals(c.get("rewardOnly"));
	}

	private static boolean isValidToday(JSONObject c) {
		LocalDate today = LocalDate.now();
		return !today.isBefore(LocalDate.parse(String.valueOf(c.get("validBeginDate")), DATE)) && !isExpired(c);
	}

	private static boolean isExpired(JSONObject c) {
		return LocalDate.now().isAfter(LocalDate.parse(String.valueOf(c.get("validEndDate")), DATE));
	}

	/** The fields vo.CouponVO reads. */
	private static JSONObject fields(JSONObject c) {
		JSONObject o = new JSONObject();
		for (String key : COUPON_FIELDS) {
			o.put(key, c.get(key) == null ? "" : c.get(key));
		}
		return o;
	}

	private static JSONObject favFields(JSONObject c, Favorite f) {
		JSONObject o = fields(c);
		o.put("favoriteId", f.favoriteId);
		return o;
	}

	// ---- stores and distance

	private static Object storePage(Call call, List<JSONObject> stores, String noneFound) {
		String keyword = call.param("keyword", "").trim().toLowerCase(Locale.US);
		final double[] from = origin(call);
		List<JSONObject> matching = new ArrayList<JSONObject>();
		for (JSONObject s : stores) {
			if (keyword.isEmpty() || (s.get("name") + " " + Stores.detailAddress(s)).toLowerCase(Locale.US).contains(keyword)) {
				matching.add(s);
			}
		}
		if (from != null) {
			Collections.sort(matching, Comparator.comparingDouble(s -> miles(from, s)));
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : matching) {
			JSONObject row = Stores.summary(s);
			if (from != null) {
				row.put("distance", String.format(Locale.US, "%.1f mi", miles(from, s)));
			}
			rows.add(row);
		}
		JSONObject o = Envelope.page(rows, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (rows.isEmpty()) {
			o.put("respDesc", noneFound);
		}
		return o;
	}

	/** The caller's position: latlng "lat,lng", else the place of a store in zipCode; null when unknown. */
	private static double[] origin(Call call) {
		String[] latlng = call.param("latlng", "").split(",");
		if (latlng.length == 2) {
			try {
				return new double[] { Double.parseDouble(latlng[0].trim()), Double.parseDouble(latlng[1].trim()) };
			} catch (NumberFormatException e) {
				// no usable position: try the zip code
			}
		}
		JSONObject s = call.store().find("stores", "zipCode", call.param("zipCode", ""));
		return s == null ? null : new double[] { number(s.get("lat")), number(s.get("lng")) };
	}

	private static double nearest(Store store, JSONObject c, double[] from) {
		double best = Double.MAX_VALUE;
		for (String storeId : storeIds(c)) {
			JSONObject s = store.find("stores", "storeId", storeId);
			if (s != null) {
				best = Math.min(best, miles(from, s));
			}
		}
		return best;
	}

	/** Great-circle distance in miles. */
	private static double miles(double[] from, JSONObject s) {
		double lat1 = Math.toRadians(from[0]);
		double lat2 = Math.toRadians(number(s.get("lat")));
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(number(s.get("lng")) - from[1]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double number(Object v) {
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}
}
