// Part of the backend replacement that stands in for the chain's server: accounts, profiles, SMS authorisation, HBC, favourite stores, delivery addresses.
package backend;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Users (Store.users: password kept Base64 as the app sends it), sessions per token appId,
 * profiles, SMS authorisation, HBC members, favourite and SMS-authorised stores, delivery
 * addresses. Data key "accountSettings" (account.json): openSms / openHbc of new users.
 * State: "favoriteStores" userId → favoriteId → storeId (shared with the store detail's favourite
 * toggle), "smsAuthStores" userId → storeIds,
 * "hbcMembers" userId → rows, "addresses" userId → rows, "resetEmails" e-mails sent.
 */
public class AccountArea implements Area {

	private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US);
	private static final DateTimeFormatter SHOWN_DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);

	@Override
	public void register(Routes r) {
		r.post("/users/login?token={token}", this::login);
		r.post("/users/register?token={token}", this::register);
		r.post("/users/logout/{logId}?token={token}", this::logout);
		r.post("/users/modifyInfo?token={token}", this::modifyInfo);
		r.post("/users/modifyPassword?token={token}", this::modifyPassword);
		r.put("/users/sendEmail?token={token}", this::sendEmail);
		r.get("/users/needAuthorizeSms?token={token}&phone={phone}", this::needAuthorizeSms);
		r.get("/users/authorizeSms?token={token}&accept={accept}&email={email}&phone={phone}&source={source}",
				this::authorizeSms);
		r.post("/users/hbc/add?token={token}", this::addHbc);
		r.post("/users/hbc/guide/status?token={token}", this::skipHbc);
		r.get("/users/hbc/list?token={token}", this::hbcList);
		r.get("/stores/list/my?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}",
				this::myFavoriteStores);
		r.get("/stores/list/guideFav?token={token}&latlng={latlng}&zipCode={zipCode}&page={page}&pageSize={pageSize}&keyword={keyword}",
				this::guideFavStores);
		r.post("/stores/addFav/stores?token={token}", this::addFavoriteStores);
		r.post("/stores/auth/list?token={token}", this::smsAuthStores);
		r.post("/stores/updateAuth/stores?token={token}", this::updateSmsAuthStores);
		r.get("/address/list?token={token}", this::addressList);
		r.get("/address/getDefault?token={token}", this::defaultAddress);
		r.post("/address/add?token={token}", this::addAddress);
		r.post("/address/update?token={token}", this::updateAddress);
		r.delete("/address/delete?token={token}", this::deleteAddress);
	}

	// ---- sign in, sign up, sign out, passwords

	/** E-mail and password (Base64, as the app sends it); answers the user (vo.UserVO). */
	private Object login(Call call) {
		JSONObject user = call.store().userByEmail(call.param("email", ""));
		if (user == null || !call.param("password", "").equals(user.get("password")))
			throw new Failure("The e-mail or password is incorrect.");
		String id = String.valueOf(user.get("userId"));
		call.store().login(id, call.token().get("phoneUUID"));
		return Envelope.ok(call.store().userFields(user));
	}

	/**
	 * type local: a new account for an unused e-mail. type facebook: userId is the Facebook id;
	 * signs in the account of that id or e-mail, else makes one without zip code (and so without
	 * time zone). Both answer the signed-in user.
	 */
	private Object register(Call call) {
		Store store = call.store();
		String email = call.param("email", "").trim();
		JSONObject user;
		String desc = "";
		if ("facebook".equals(call.param("type"))) {
			String fbId = call.param("userId", "");
			if (fbId.isEmpty() || email.isEmpty())
				throw new Failure("Facebook did not share your e-mail address.");
			user = userByFacebookId(store, fbId);
			if (user == null) {
				user = store.userByEmail(email);
				if (user != null) {
					user.put("facebookId", fbId);
					if ("local".equals(user.get("type")))
						desc = "This e-mail already has an account; you are signed in to it.";
				}
			}
			if (user == null) {
				user = newUser(store, email, "", "", "facebook");
				user.put("facebookId", fbId);
			}
		} else {
			if (email.isEmpty())
				throw new Failure("Please enter your e-mail address.");
			if (store.userByEmail(email) != null)
				throw new Failure("An account with this e-mail address already exists.");
			if (call.param("password", "").isEmpty())
				throw new Failure("Please enter a password.");
			user = newUser(store, email, call.param("password", ""), call.param("zipCode", ""), "local");
		}
		store.login(String.valueOf(user.get("userId")), call.token().get("phoneUUID"));
		JSONObject o = Envelope.ok(store.userFields(user));
		o.put("respDesc", desc);
		return o;
	}

	private static JSONObject newUser(Store store, String email, String password, String zipCode, String type) {
		JSONObject settings = settings(store);
		boolean openSms = Boolean.TRUE.equals(settings.get("openSms"));
		JSONObject user = new JSONObject();
		user.put("email", email);
		user.put("password", password);
		user.put("type", type);
		for (String key : new String[] { "firstName", "lastName", "gender", "phone", "birthDate", "singleStoreId" })
			user.put(key, "");
		user.put("zipCode", zipCode);
		user.put("timeZone", timeZone(store, zipCode));
		user.put("points", 0);
		user.put("guideFav", "2".equals(brand(store, "busMode")));
		user.put("openSms", openSms);
		user.put("authorityStatus", openSms ? "pending" : "");
		user.put("openHbc", Boolean.TRUE.equals(settings.get("openHbc")));
		user.put("isGuidingHbc", 0);
		user.put("joinHbcStatus", 0);
		return store.addUser(user);
	}

	private static JSONObject userByFacebookId(Store store, String fbId) {
		for (JSONObject u : store.users().values())
			if (fbId.equals(u.get("facebookId")))
				return u;
		return null;
	}

	/** The time zone of a known zip code: that of the store nearest by zip, "" without one. */
	private static String timeZone(Store store, String zipCode) {
		if (zipCode == null || zipCode.isEmpty())
			return "";
		JSONObject best = null;
		long bestGap = Long.MAX_VALUE;
		for (Object o : store.list("stores")) {
			JSONObject s = (JSONObject) o;
			try {
				long gap = Math.abs(Long.parseLong(String.valueOf(s.get("zipCode"))) - Long.parseLong(zipCode));
				if (gap < bestGap) {
					bestGap = gap;
					best = s;
				}
			} catch (NumberFormatException e) {
				// a store without a numeric zip code does not count
			}
		}
		return best == null || best.get("timeZone") == null ? "America/Chicago" : best.get("timeZone").toString();
	}

	private Object logout(Call call) {
		JSONObject user = call.user();
		String id = String.valueOf(user.get("userId"));
		JSONObject shown = call.store().userFields(user);
		if (!call.param("logId", "").equals(shown.get("logId")))
			throw new Failure("You are not signed in.");
		call.store().logout(id);
		return Envelope.ok("You are signed out.");
	}

	/**
	 * Updates the profile fields present in the form (modifyFBUser sends only zipCode and phone).
	 * A new phone while SMS is open needs a new authorisation.
	 */
	private Object modifyInfo(Call call) {
		JSONObject user = call.user();
		String userId = call.param("userId", "");
		if (!userId.equals(String.valueOf(user.get("userId"))))
			throw new Failure("You can only change your own profile.");
		String zip = call.param("zipCode");
		if (zip != null && !zip.isEmpty() && !zip.matches("\\d{5}"))
			throw new Failure("Please enter a 5-digit ZIP code.");
		String phone = call.param("phone");
		if (phone != null && !phone.isEmpty() && !phone.matches("\\d{10}"))
			throw new Failure("Please enter a 10-digit phone number.");
		String birth = call.param("birthDate");
		if (birth != null && !birth.isEmpty()) {
			try {
				LocalDate.parse(birth, US_DATE);
			} catch (DateTimeParseException e) {
				throw new Failure("Please enter your birth date as MM/dd/yyyy.");
			}
		}
		if (phone != null && !phone.equals(user.get("phone")) && Boolean.TRUE.equals(user.get("openSms"))
				&& !phone.isEmpty())
			user.put("authorityStatus", "pending");
		for (String key : new String[] { "firstName", "lastName", "zipCode", "phone", "gender", "birthDate" }) {
			String v = call.param(key);
			if (v != null)
				user.put(key, "null".equals(v) ? "" : v.trim());
		}
		if (zip != null)
			user.put("timeZone", timeZone(call.store(), call.param("zipCode", "")));
		return Envelope.ok("Your profile has been saved.");
	}

	private Object modifyPassword(Call call) {
		JSONObject user = call.user();
		if (!call.param("userId", "").equals(String.valueOf(user.get("userId"))))
			throw new Failure("You can only change your own password.");
		if (!call.param("oldPassword", "").equals(user.get("password")))
			throw new Failure("The old password is incorrect.");
		String password = call.param("newPassword", "");
		if (password.isEmpty())
			throw new Failure("Please enter a new password.");
		user.put("password", password);
		return Envelope.ok("Your password has been changed.");
	}

	/** Sends (records) a password reset e-mail to a known account. */
	private Object sendEmail(Call call) {
		String email = call.param("email", "").trim();
		JSONObject user = call.store().userByEmail(email);
		if (user == null)
			throw new Failure("No account uses this e-mail address.");
		List<String> sent = call.store().state("resetEmails", ArrayList::new);
		sent.add(String.valueOf(user.get("email")));
		return Envelope.ok("We have sent you an e-mail to reset your password.");
	}

	// ---- SMS authorisation

	/** "0" with the question when the new phone needs a new SMS authorisation, else "1". */
	private Object needAuthorizeSms(Call call) {
		JSONObject user = call.user();
		String phone = call.param("phone", "");
		if (Boolean.TRUE.equals(user.get("openSms")) && !phone.equals(user.get("phone"))
				&& "approved".equals(user.get("authorityStatus")))
			return Envelope.ok("Your phone number changes, so text messages stop until you authorise the new number. Save it?");
		return Envelope.fail("");
	}

	private Object authorizeSms(Call call) {
		JSONObject user = call.user();
		if ("1".equals(call.param("accept"))) {
			String phone = call.param("phone", "").replace("-", "");
			if (!phone.matches("\\d{10}"))
				throw new Failure("Please enter a 10-digit phone number.");
			user.put("phone", phone);
			String email = call.param("email", "");
			if (!email.isEmpty() && !email.equalsIgnoreCase(String.valueOf(user.get("email")))
					&& call.store().userByEmail(email) != null)
				throw new Failure("Another account uses this e-mail address.");
			if (!email.isEmpty())
				user.put("smsEmail", email);
			user.put("authorityStatus", "approved");
			return Envelope.ok("Thank you! You will receive text messages from us.");
		}
		user.put("authorityStatus", "refuse");
		return Envelope.ok("You will not receive text messages from us.");
	}

	// ---- HBC

	private Object addHbc(Call call) {
		JSONObject user = call.user();
		Object parsed = JSONValue.parse(call.param("hbcJsonData", "[]"));
		if (!(parsed instanceof JSONArray) || ((JSONArray) parsed).isEmpty())
			throw new Failure("Please fill in your birthday details.");
		int max = 0;
		try {
			max = Integer.parseInt(brand(call.store(), "maxNumOfFamilyMember"));
		} catch (NumberFormatException e) {
			// no family members
		}
		JSONArray rows = new JSONArray();
		int family = 0;
		for (Object o : (JSONArray) parsed) {
			JSONObject in = (JSONObject) o;
			LocalDate birthday;
			try {
				birthday = LocalDate.parse(String.valueOf(in.get("birthday")));
			} catch (DateTimeParseException e) {
				throw new Failure("Please enter a valid birth date.");
			}
			int type = "1".equals(String.valueOf(in.get("type"))) ? 1 : 2;
			if (type == 2 && ++family > max)
				throw new Failure("You can add up to " + max + " family members.");
			JSONObject row = new JSONObject();
			row.put("type", type);
			for (String key : new String[] { "firstName", "lastName", "phone", "zipCode" })
				row.put(key, in.get(key) == null ? "" : in.get(key).toString());
			row.put("birthday", birthday.toString());
			row.put("displayBirthdate", birthday.format(SHOWN_DATE));
			rows.add(row);
			if (type == 1) {
				for (String key : new String[] { "firstName", "lastName", "phone", "zipCode" })
					user.put(key, row.get(key));
				user.put("birthDate", birthday.format(US_DATE));
			}
		}
		hbcMembers(call.store()).put(String.valueOf(user.get("userId")), rows);
		user.put("joinHbcStatus", 1);
		user.put("isGuidingHbc", 1);
		return Envelope.ok("Welcome to the Birthday Club!");
	}

	private Object skipHbc(Call call) {
		call.user().put("isGuidingHbc", 1);
		return Envelope.ok("You can join the Birthday Club later from your profile.");
	}

	private Object hbcList(Call call) {
		JSONArray rows = hbcMembers(call.store()).get(String.valueOf(call.user().get("userId")));
		if (rows == null)
			throw new Failure("You have not joined the Birthday Club yet.");
		return Envelope.list(rows);
	}

	private static Map<String, JSONArray> hbcMembers(Store store) {
		return store.state("hbcMembers", HashMap::new);
	}

	// ---- favourite and SMS-authorised stores

	/** The user's favourite stores in the order added: favoriteId → storeId. */
	public static Map<String, String> favorites(Store store, String userId) {
		Map<String, Map<String, String>> all = store.state("favoriteStores", HashMap::new);
		return all.computeIfAbsent(userId, k -> new LinkedHashMap<String, String>());
	}

	/** The stores whose SMS the user authorised. */
	public static Set<String> smsAuthorised(Store store, String userId) {
		Map<String, Set<String>> all = store.state("smsAuthStores", HashMap::new);
		return all.computeIfAbsent(userId, k -> new LinkedHashSet<String>());
	}

	private Object myFavoriteStores(Call call) {
		String userId = String.valueOf(call.user().get("userId"));
		Map<String, String> favs = favorites(call.store(), userId);
		List<JSONObject> rows = storeRows(call, userId, "");
		rows.removeIf(s -> !favs.containsValue(s.get("storeId")));
		JSONObject o = Envelope.page(rows, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (rows.isEmpty())
			o.put("respDesc", "You have no favourite stores yet.");
		return o;
	}

	private Object guideFavStores(Call call) {
		List<JSONObject> rows = storeRows(call, String.valueOf(call.user().get("userId")), call.param("keyword", ""));
		JSONObject o = Envelope.page(rows, call.intParam("page", 1), call.intParam("pageSize", 30));
		if (rows.isEmpty())
			o.put("respDesc", "No stores found.");
		return o;
	}

	/** Adds the stores to the favourites (isAuth "1": also to the SMS-authorised ones); ends the guide. */
	private Object addFavoriteStores(Call call) {
		JSONObject user = call.user();
		String userId = String.valueOf(user.get("userId"));
		List<String> ids = storeIds(call, call.param("storeIds", ""));
		if (ids.isEmpty())
			throw new Failure("Please choose at least one store.");
		Map<String, String> favs = favorites(call.store(), userId);
		for (String id : ids)
			if (!favs.containsValue(id))
				favs.put(call.store().nextId(), id);
		if ("1".equals(call.param("isAuth"))) {
			Set<String> auth = smsAuthorised(call.store(), userId);
			auth.addAll(ids);
			checkAuthLimit(call.store(), auth);
		}
		user.put("guideFav", false);
		return Envelope.ok(ids.size() == 1 ? "The store is now a favourite." : ids.size() + " stores are now favourites.");
	}

	/** Every enabled store, nearest first, with auth = SMS authorised by the user; not paged. */
	private Object smsAuthStores(Call call) {
		List<JSONObject> rows = storeRows(call, String.valueOf(call.user().get("userId")), "");
		return Envelope.list(rows);
	}

	/** Replaces the user's SMS-authorised stores (at most maxAuthorzieStoreNum). */
	private Object updateSmsAuthStores(Call call) {
		String userId = String.valueOf(call.user().get("userId"));
		List<String> ids = storeIds(call, call.param("addStoreIds", ""));
		Set<String> auth = new LinkedHashSet<String>(ids);
		checkAuthLimit(call.store(), auth);
		Set<String> mine = smsAuthorised(call.store(), userId);
		mine.clear();
		mine.addAll(auth);
		return Envelope.ok(auth.isEmpty() ? "No store will send you text messages."
				: "Your text message stores have been saved.");
	}

	private static void checkAuthLimit(Store store, Set<String> auth) {
		try {
			int max = Integer.parseInt(brand(store, "maxAuthorzieStoreNum"));
			if (auth.size() > max)
				throw new Failure("You can choose up to " + max + " stores.");
		} catch (NumberFormatException e) {
			// no limit
		}
	}

	private static List<String> storeIds(Call call, String text) {
		List<String> ids = new ArrayList<String>();
		for (String id : text.split(",")) {
			id = id.trim();
			if (id.isEmpty())
				continue;
			if (call.store().find("stores", "storeId", id) == null)
				throw new Failure("This store does not exist.");
			if (!ids.contains(id))
				ids.add(id);
		}
		return ids;
	}

	/**
	 * The enabled stores as list rows (vo.StoreVO): favoriteId and auth for the user, distance in
	 * miles from latlng ("lat,lng") when given, nearest first; keyword filters name, address, city, zip.
	 */
	private static List<JSONObject> storeRows(Call call, String userId, String keyword) {
		Map<String, String> favs = favorites(call.store(), userId);
		Set<String> auth = smsAuthorised(call.store(), userId);
		double[] from = latLng(call.param("latlng", ""));
		String k = keyword.toLowerCase(Locale.US);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		Map<JSONObject, Double> miles = new HashMap<JSONObject, Double>();
		for (Object o : call.store().list("stores")) {
			JSONObject s = (JSONObject) o;
			if (!"1".equals(String.valueOf(s.get("status"))))
				continue;
			String text = (s.get("name") + " " + s.get("address") + " " + s.get("city") + " " + s.get("zipCode"))
					.toLowerCase(Locale.US);
			if (!k.isEmpty() && !text.contains(k))
				continue;
			JSONObject row = Stores.summary(s);
			String id = String.valueOf(s.get("storeId"));
			row.put("favoriteId", "");
			for (Map.Entry<String, String> f : favs.entrySet())
				if (f.getValue().equals(id))
					row.put("favoriteId", f.getKey());
			row.put("auth", auth.contains(id));
			if (from != null && s.get("lat") instanceof Number && s.get("lng") instanceof Number) {
				double d = distance(from[0], from[1], ((Number) s.get("lat")).doubleValue(),
						((Number) s.get("lng")).doubleValue());
				row.put("distance", String.format(Locale.US, "%.1f mi", d));
				miles.put(row, d);
			}
			rows.add(row);
		}
		if (!miles.isEmpty())
			Collections.sort(rows, (a, b) -> Double.compare(miles.getOrDefault(a, Double.MAX_VALUE),
					miles.getOrDefault(b, Double.MAX_VALUE)));
		return rows;
	}

	private static double[] latLng(String text) {
		String[] p = text.split(",");
		if (p.length != 2)
			return null;
		try {
			return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in miles. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---- delivery addresses

	/** The user's delivery addresses (vo.DeliveryAddressVO rows), in the order added. */
	public static List<JSONObject> addresses(Store store, String userId) {
		Map<String, List<JSONObject>> all = store.state("addresses", HashMap::new);
		return all.computeIfAbsent(userId, k -> new ArrayList<JSONObject>());
	}

	private Object addressList(Call call) {
		List<JSONObject> list = addresses(call.store(), String.valueOf(call.user().get("userId")));
		JSONObject o = Envelope.list(list);
		if (list.isEmpty())
			o.put("respDesc", "You have no delivery address yet. Please add one.");
		return o;
	}

	private Object defaultAddress(Call call) {
		for (JSONObject a : addresses(call.store(), String.valueOf(call.user().get("userId"))))
			if (Boolean.TRUE.equals(a.get("isDefault")))
				return Envelope.ok(a);
		return Envelope.fail("You have no default delivery address.");
	}

	private Object addAddress(Call call) {
		JSONObject user = call.user();
		List<JSONObject> list = addresses(call.store(), String.valueOf(user.get("userId")));
		JSONObject a = new JSONObject();
		a.put("addressId", call.store().nextId());
		fillAddress(call, a, list);
		list.add(a);
		return Envelope.ok("The delivery address has been added.");
	}

	private Object updateAddress(Call call) {
		List<JSONObject> list = addresses(call.store(), String.valueOf(call.user().get("userId")));
		fillAddress(call, address(list, call.param("addressId", "")), list);
		return Envelope.ok("The delivery address has been saved.");
	}

	private Object deleteAddress(Call call) {
		List<JSONObject> list = addresses(call.store(), String.valueOf(call.user().get("userId")));
		list.remove(address(list, call.param("addressId", "")));
		return Envelope.ok("The delivery address has been deleted.");
	}

	private static JSONObject address(List<JSONObject> list, String id) {
		for (JSONObject a : list)
			if (id.equals(a.get("addressId")))
				return a;
		throw new Failure("This delivery address does not exist.");
	}

	/** Checks and stores the form's fields; the first address, or one marked default, is the only default. */
	private static void fillAddress(Call call, JSONObject a, List<JSONObject> list) {
		String[][] required = { { "firstName", "first name" }, { "phone", "phone number" },
				{ "address", "address" }, { "city", "city" }, { "state", "state" }, { "zipCode", "ZIP code" } };
		for (String[] f : required)
			if (call.param(f[0], "").trim().isEmpty())
				throw new Failure("Please enter the " + f[1] + ".");
		if (!call.param("phone", "").matches("\\d{10}"))
			throw new Failure("Please enter a 10-digit phone number.");
		if (!call.param("zipCode", "").matches("\\d{5}"))
			throw new Failure("Please enter a 5-digit ZIP code.");
		for (String key : new String[] { "firstName", "lastName", "phone", "address", "city", "state", "zipCode" })
			a.put(key, call.param(key, "").trim());
		a.put("detailAddress", a.get("address") + ", " + a.get("city") + ", " + a.get("state") + " " + a.get("zipCode"));
		boolean isDefault = "true".equals(call.param("isDefault")) || list.isEmpty()
				|| list.size() == 1 && list.contains(a);
		if (isDefault)
			for (JSONObject other : list)
				other.put("isDefault", false);
		a.put("isDefault", isDefault);
	}

	// ---- settings

	private static JSONObject settings(Store store) {
		Object s = store.data().get("accountSettings");
		return s instanceof JSONObject ? (JSONObject) s : new JSONObject();
	}

	private static String brand(Store store, String key) {
		Object v = ((JSONObject) store.data().get("brand")).get(key);
		return v == null ? "" : v.toString();
	}
}
