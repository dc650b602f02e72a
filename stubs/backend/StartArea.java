// Part of the backend replacement that stands in for the chain's server: what the app's start and home screen call.
package backend;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minidev.json.JSONObject;

/**
 * Brand parameters, home pictures, version check, user detail, message counts, cart count and
 * the caller's default store. Data keys: "brand", "pictures", "version", "stores", "news"
 * (bulletinId), "coupons" (couponId).
 */
public final class StartArea implements Area {

	@Override
	public void register(Routes r) {
		r.get("/brands/param/list?token={token}", this::brandParams);
		r.get("/brands/picture/list?token={token}", this::pictures);
		r.get("/version/detect?token={token}&curVersion={curVersion}", this::versionDetect);
		r.get("/users/detail?token={token}&macAddress={macAddress}", this::userDetail);
		r.get("/users/msgCount/{macAddress}?token={token}", this::msgCount);
		r.post("/users/initMsgCount/{macAddress}?token={token}", this::clearMsgCount);
		r.get("/products/car/list?token={token}&versionType={versionType}", this::cartCount);
		r.get("/products/v2/get/default/store?token={token}", this::defaultStore);
		r.get("/products/set/default/store/{storeId}?token={token}", this::setDefaultStore);
	}

	/** Every brand parameter, encoded as ServerConfig.getCode decodes it. */
	private Object brandParams(Call call) {
		JSONObject o = Envelope.ok();
		JSONObject brand = (JSONObject) call.store().data().get("brand");
		String key = call.store().config().serviceKey();
		for (Map.Entry<String, Object> e : brand.entrySet()) {
			o.put(e.getKey(), Des.encode(String.valueOf(e.getValue()), key));
		}
		return o;
	}

	/** The home carousel: results [{logoUrl, description}]. */
	private Object pictures(Call call) {
		return Envelope.list(call.store().list("pictures"));
	}

	/** Up to date, optional upgrade or forced upgrade, by curVersion against the data's "version". */
	private Object versionDetect(Call call) {
		JSONObject v = (JSONObject) call.store().data().get("version");
		boolean newer = compareVersions(String.valueOf(v.get("latest")), call.param("curVersion", "0")) > 0;
		boolean forced = newer && Boolean.TRUE.equals(v.get("forced"));
		JSONObject o = Envelope.ok();
		o.put("hasNewVersion", newer);
		o.put("needUpdateToLatestVersion", forced);
		o.put("msg", newer ? String.valueOf(v.get("msg")) : "");
		o.put("upgradeUrl", newer ? String.valueOf(v.get("upgradeUrl")) : "");
		return o;
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+");
		String[] y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	/** The signed-in caller's profile (vo.UserVO fields at the top level); keeps the device's push token. */
	private Object userDetail(Call call) {
		call.user().put("deviceToken", call.param("macAddress", ""));
		return Envelope.ok(call.store().userFields(call.user()));
	}

	/** News and coupons of the data the device (its push token, macAddress) has not cleared yet. */
	private Object msgCount(Call call) {
		Map<String, Set<String>> seen = seen(call);
		JSONObject o = Envelope.ok();
		o.put("newsNum", unseen(call.store(), "news", "bulletinId", seen.get("news")));
		o.put("couponNum", unseen(call.store(), "coupons", "couponId", seen.get("coupon")));
		return o;
	}

	/** Marks every current news item (type news) or coupon (type coupon) as seen by the caller. */
	private Object clearMsgCount(Call call) {
		String type = call.param("type", "");
		Map<String, Set<String>> seen = seen(call);
		if ("news".equals(type)) {
			markSeen(call.store(), "news", "bulletinId", seen.get("news"));
		} else if ("coupon".equals(type)) {
			markSeen(call.store(), "coupons", "couponId", seen.get("coupon"));
		}
		return Envelope.ok();
	}

	private static Map<String, Set<String>> seen(Call call) {
		String device = call.param("macAddress", "");
		if (device.isEmpty())
			throw new Failure("Unknown device.");
		Map<String, Map<String, Set<String>>> all = call.store().state("msgSeen", HashMap::new);
		Map<String, Set<String>> mine = all.get(device);
		if (mine == null) {
			mine = new HashMap<String, Set<String>>();
			mine.put("news", new HashSet<String>());
			mine.put("coupon", new HashSet<String>());
			all.put(device, mine);
		}
		return mine;
	}

	private static int unseen(Store store, String list, String idKey, Set<String> seen) {
		int n = 0;
		for (Object o : store.list(list)) {
			if (!seen.contains(String.valueOf(((JSONObject) o).get(idKey)))) {
				n++;
			}
		}
		return n;
	}

	private static void markSeen(Store store, String list, String idKey, Set<String> seen) {
		for (Object o : store.list(list)) {
			seen.add(String.valueOf(((JSONObject) o).get(idKey)));
		}
	}

	/** The home tab badge: allRow = number of lines in the caller's cart. */
	private Object cartCount(Call call) {
		JSONObject o = Envelope.ok();
		o.put("allRow", call.store().cart(call.callerKey()).size());
		return o;
	}

	/**
	 * The caller's default store (vo.DefaultStoreVO fields at the top level); storeId "" when none
	 * is chosen. A single-store brand (busMode 1) always has its one store.
	 */
	private Object defaultStore(Call call) {
		Store store = call.store();
		String id = defaultStores(store).get(call.callerKey());
		JSONObject brand = (JSONObject) store.data().get("brand");
		if (id == null && "1".equals(String.valueOf(brand.get("busMode"))) && !store.list("stores").isEmpty()) {
			id = String.valueOf(((JSONObject) store.list("stores").get(0)).get("storeId"));
		}
		JSONObject s = store.find("stores", "storeId", id);
		if (s == null) {
			JSONObject o = Envelope.ok();
			o.put("storeId", "");
			return o;
		}
		return Envelope.ok(Stores.summary(s));
	}

	private Object setDefaultStore(Call call) {
		JSONObject s = call.store().find("stores", "storeId", call.param("storeId"));
		if (s == null) {
			throw new Failure("This store does not exist.");
		}
		defaultStores(call.store()).put(call.callerKey(), String.valueOf(s.get("storeId")));
		return Envelope.ok(s.get("name") + " is now your home store.");
	}

	private static Map<String, String> defaultStores(Store store) {
		return store.state("defaultStores", HashMap::new);
	}
}
