// Part of the backend replacement that stands in for the chain's server: the cart, prices, orders and their history, favourite and usual orders, payment gateways.
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Cart lines live in Store.cart(callerKey). The fields of a line this area reads: carId,
 * productId, name, additionInfo, quantity, displayPrice (the unit price with its options, "$x"),
 * storeId, source (1 menu, 2 catering; 1 when absent), minOrderQty, isEntree, orderFlow and the
 * promotion fields; it writes unitPriceAll (unit price times quantity). Data keys of orders.json:
 * "orderSettings" {taxRate, pointsOfPerDollar, slotMinutes, leadMinutes, advanceDays},
 * "loyaltyRewards" [{pts, dollarAmount}], "promoCodes" [{code, promotionId, discount, percent,
 * minTotal}], "upSellProductIds" (menu product ids the cart suggests). Coupons are the caller's saved coupons (CouponArea.savedCoupon; discount, type); an
 * order redeems its coupon.
 */
public class OrdersArea implements Area {

	private static final DateTimeFormatter SLOT = DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm a", Locale.US);
	private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MM/dd/yyyy h:mm a", Locale.US);

	/** The in-memory state of this area. */
	public static final class State {
		/** The payment gateways' answer to a charge: declined unless test code sets this. */
		public boolean gatewaysApprove;
		/** Orders by orderId, in the order placed. */
		public final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
		/** Favourite and usual orders by favoriteId. */
		public final Map<String, JSONObject> favorites = new LinkedHashMap<String, JSONObject>();
		/** Authorize.net customer profiles: customerProfileId to its payment profiles. */
		public final Map<String, List<JSONObject>> cimProfiles = new HashMap<String, List<JSONObject>>();
		/** Customer profile id of each caller. */
		public final Map<String, String> cimIds = new HashMap<String, String>();
		/** Approved gateway transactions: transId to amount. */
		public final Map<String, Double> transactions = new HashMap<String, Double>();
		/** TrustCommerce stored cards: caller to cards {billingId, cc, name, address1, city, state, zip, phone}. */
		public final Map<String, List<JSONObject>> trustCards = new HashMap<String, List<JSONObject>>();
		/** ProPay payer account id of each caller. */
		public final Map<String, String> proPayPayers = new HashMap<String, String>();
		/**
		 * ProPay payment methods by payer: {PaymentMethodID, AccountNumber, ExpirationDate,
		 * AccountName, BillingInformation {Address1, City, State, ZipCode, TelephoneNumber}}.
		 */
		public final Map<String, List<JSONObject>> proPayMethods = new HashMap<String, List<JSONObject>>();
	}

	public static State state(Store store) {
		return store.state("orders", State::new);
	}

	@Override
	public void register(Routes r) {
		r.get("/products/car/list/m2?token={token}&versionType={versionType}", this::cart);
		r.get("/products/car/delete/{carId}?token={token}", this::deleteLine);
		r.get("/products/car/update/quantity?token={token}&carId={carId}&quantity={quantity}", this::quantity);
		r.get("/products/car/detail/{carId}/m2?token={token}", this::lineDetail);
		r.post("/products/car/update/{carId}?token={token}", this::updateLine);
		r.post("/products/favorite/order/add/m2?token={token}", this::saveFavorite);
		r.post("/products/favorite/order/add?token={token}", this::saveFavorite);
		r.get("/products/favorite/order/list?token={token}&page={page}&pageSize={pageSize}", this::favorites);
		r.get("/products/favorite/order/detail/{favoriteId}?token={token}", this::favoriteDetail);
		r.delete("/products/favorite/delete/{favoriteId}?token={token}", this::deleteFavorite);
		r.delete("/products/usual/delete/{usualId}?token={token}", this::deleteFavorite);
		r.post("/products/car/addFromFavorite?token={token}", call -> addFrom(call, favorite(call, "favoriteId")));
		r.post("/products/car/addFromUsual?token={token}", call -> addFrom(call, favorite(call, "usualId")));
		r.post("/products/car/addFromOrder?token={token}", call -> addFrom(call, order(call)));
		r.get("/products/time/list?token={token}&storeId={storeId}&type={type}&source={source}&allowAdvancedOrder={allowAdvancedOrder}&isContinue={isContinue}",
				this::times);
		r.get("/promotioncode/check?token={token}&code={code}&totalPrice={totalPrice}&storeId={storeId}", this::checkPromo);
		r.get("/products/getOrderTax/m2?token={token}&codeType={codeType}&favoriteId={favoriteId}&type={type}&tip={tip}&point={point}",
				this::orderTax);
		r.get("/products/getStoreDeliveryFee?token={token}&addressId={addressId}&storeId={storeId}&subTotal={subTotal}",
				this::deliveryFee);
		r.post("/products/v2/order/add/m2?token={token}", this::addOrder);
		r.post("/products/order/paid/m2?token={token}", this::paid);
		r.get("/products/order/list?token={token}&page={page}&pageSize={pageSize}", this::orderList);
		r.get("/products/order/detail/v2/{orderId}?token={token}", this::orderDetail);
		r.get("/products/getCustomerProfileId?token={token}", this::customerProfile);
		r.get("/products/billingId/getCustId?token={token}&storeId={storeId}", this::custId);
		r.get("/products/billingId/card/list?token={token}", this::trustCards);
		r.get("/products/billingId/add?token={token}&billingId={billingId}&cc={cc}&cvv={cvv}&name={name}&address1={address1}&city={city}&state={state}&zip={zip}&phone={phone}",
				this::addTrustCard);
		r.get("/products/billingId/update?token={token}&billingId={billingId}&name={name}&address1={address1}&city={city}&state={state}&zip={zip}&phone={phone}",
				this::editTrustCard);
		r.get("/products/billingId/delete/{billingId}?token={token}", this::deleteTrustCard);
		r.post("/gateway/authorizenet", this::authorizeNet);
		String methods = PROPAY + "/ProtectPay/Payers/{payerId}/PaymentMethods/";
		r.add("GET", methods, false, this::proPayMethods);
		r.add("PUT", methods, false, this::proPaySaveMethod);
		r.add("POST", methods + "{paymentMethodId}/", false, this::proPaySaveMethod);
		r.add("DELETE", methods + "{paymentMethodId}/", false, this::proPayDeleteMethod);
		r.add("PUT", methods + "ProcessedTransactions/", false, this::proPayProcess);
	}

	// ---- money and the cart

	static double money(Object text) {
		if (text instanceof Number)
			return ((Number) text).doubleValue();
		String s = text == null ? "" : text.toString().replaceAll("[^0-9.\\-]", "");
		try {
			return s.isEmpty() ? 0 : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	static String show(double d) {
		return Stores.money(round(d));
	}

	static int qty(JSONObject line) {
		try {
			return Integer.parseInt(String.valueOf(line.get("quantity")).trim());
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	static double lineTotal(JSONObject line) {
		return round(money(line.get("displayPrice")) * qty(line));
	}

	static double subTotal(List<JSONObject> lines) {
		double sum = 0;
		for (JSONObject line : lines)
			sum += lineTotal(line);
		return round(sum);
	}

	private static JSONObject settings(Store store) {
		Object s = store.data().get("orderSettings");
		return s instanceof JSONObject ? (JSONObject) s : new JSONObject();
	}

	private static double setting(Store store, String key, double def) {
		Object v = settings(store).get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : def;
	}

	static double tax(Store store, double amount) {
		return round(Math.max(amount, 0) * setting(store, "taxRate", 0));
	}

	private static JSONObject cartStore(Call call, List<JSONObject> lines) {
		if (lines.isEmpty())
			return null;
		return call.store().find("stores", "storeId", String.valueOf(lines.get(0).get("storeId")));
	}

	private static int source(List<JSONObject> lines) {
		Object s = lines.isEmpty() ? null : lines.get(0).get("source");
		return s == null ? 1 : (int) money(s);
	}

	private static JSONObject line(Call call, String carId) {
		for (JSONObject line : call.store().cart(call.callerKey())) {
			if (String.valueOf(line.get("carId")).equals(carId))
				return line;
		}
		throw new Failure("This item is no longer in your cart.");
	}

	/** The cart with its totals (vo.ShoppingCarVO). */
	private Object cart(Call call) {
		call.user();
		List<JSONObject> lines = call.store().cart(call.callerKey());
		JSONObject o = Envelope.ok(lines.isEmpty() ? "Your cart is empty." : "");
		JSONArray results = new JSONArray();
		for (JSONObject line : lines) {
			line.put("unitPriceAll", show(lineTotal(line)));
			results.add(line);
		}
		o.put("results", results);
		o.put("allRow", lines.size());
		JSONObject store = cartStore(call, lines);
		double sub = subTotal(lines);
		double tax = tax(call.store(), sub);
		double fee = store == null ? 0 : money(store.get("deliveryFee"));
		o.put("storeId", store == null ? "" : store.get("storeId"));
		o.put("storeName", store == null ? "" : store.get("name"));
		o.put("detailAddress", store == null ? "" : Stores.detailAddress(store));
		o.put("displayPhone", store == null ? "" : phone(String.valueOf(store.get("phone"))));
		String types = store == null ? "" : String.valueOf(store.get("orderType"));
		if (store != null && !Stores.isOpen(store, ZonedDateTime.now(Stores.zone(store)))
				&& !"1".equals(String.valueOf(brand(call.store()).get("allowAdvancedOrder"))))
			types = "";
		o.put("orderType", types);
		if (types.isEmpty() && store != null)
			o.put("respDesc", store.get("name") + " is closed now.");
		o.put("source", source(lines));
		o.put("timingDelivery", 1);
		o.put("canDelivery", types.contains("Delivery"));
		o.put("deliveryInstruction", store == null ? "" : String.valueOf(store.get("deliveryInstruction")));
		o.put("deliveryFee", fee);
		o.put("displayDeliveryFee", show(fee));
		o.put("displayDeliveryTotal", show(sub + tax + fee));
		o.put("subTotal", sub);
		o.put("displaySubTotal", show(sub));
		o.put("tax", tax);
		o.put("displayTax", show(tax));
		o.put("total", round(sub + tax));
		o.put("displayTotal", show(sub + tax));
		o.put("originalPrice", sub);
		o.put("displayOriginalPrice", show(sub));
		o.put("displaySavePrice", "");
		o.put("payment", round(sub + tax));
		o.put("favoriteName", "");
		o.put("upSellProducts", upSell(call.store(), store, lines));
		return o;
	}

	/**
	 * The cart's suggestions (vo.UpSellProductsVO): the products of the data list
	 * "upSellProductIds" that the cart's store sells for the cart's source and the cart lacks.
	 */
	private static JSONArray upSell(Store data, JSONObject store, List<JSONObject> lines) {
		JSONArray out = new JSONArray();
		if (store == null)
			return out;
		for (Object id : data.list("upSellProductIds")) {
			String productId = String.valueOf(Long.parseLong(String.valueOf(store.get("storeId"))) * 1000 + Long.parseLong(String.valueOf(id)));
			JSONObject p = MenuArea.product(data, productId);
			Object sells = p == null ? null : p.get("storeIds");
			if (p == null || sells instanceof JSONArray && !((JSONArray) sells).contains(String.valueOf(store.get("storeId")))
					|| (p.get("source") == null ? 1 : (int) money(p.get("source"))) != source(lines))
				continue;
			boolean inCart = false;
			for (JSONObject line : lines)
				inCart |= productId.equals(String.valueOf(line.get("productId")));
			if (inCart)
				continue;
			Object sale = p.get("salePrice");
			JSONObject o = new JSONObject();
			o.put("productId", productId);
			o.put("storeId", String.valueOf(store.get("storeId")));
			o.put("name", p.get("name"));
			o.put("logoUrl", data.baseUrl() + "/images/product" + p.get("productId") + ".png");
			o.put("displayPrice", show(money(p.get("price"))));
			o.put("discountPrice", sale == null ? "" : show(money(sale)));
			o.put("promotionId", p.get("promotionId") == null ? "" : String.valueOf(p.get("promotionId")));
			o.put("canDirectAddToCar", p.get("options") == null && p.get("sizePrices") == null ? "1" : "0");
			o.put("orderFlow", p.get("orderFlow") == null ? 1 : (int) money(p.get("orderFlow")));
			o.put("isEntree", p.get("isEntree") == null ? 0 : (int) money(p.get("isEntree")));
			out.add(o);
		}
		return out;
	}

	static String phone(String digits) {
		return digits.length() == 10 ? digits.substring(0, 3) + "-" + digits.substring(3, 6) + "-" + digits.substring(6)
				: digits;
	}

	private static JSONObject brand(Store store) {
		return (JSONObject) store.data().get("brand");
	}

	private Object deleteLine(Call call) {
		call.user();
		JSONObject line = line(call, call.param("carId"));
		call.store().cart(call.callerKey()).remove(line);
		return Envelope.ok(line.get("name") + " was removed from your cart.");
	}

	private Object quantity(Call call) {
		call.user();
		JSONObject line = line(call, call.param("carId"));
		int q = call.intParam("quantity", 0);
		int min = Math.max(1, (int) money(line.get("minOrderQty")));
		if (q < min || q > 100)
			throw new Failure("The quantity must be between " + min + " and 100.");
		line.put("quantity", String.valueOf(q));
		return Envelope.ok();
	}

	/** The menu's option groups of a line's product (menu.json "options"), none when it has none. */
	private static JSONArray optionGroups(Store store, JSONObject line) {
		JSONObject p = MenuArea.product(store, String.valueOf(line.get("productId")));
		return p == null || !(p.get("options") instanceof JSONArray) ? new JSONArray() : (JSONArray) p.get("options");
	}

	/** The times each additionId was chosen, from the line's additions [{additionId, nums}]. */
	private static Map<String, Integer> chosen(JSONObject line) {
		Map<String, Integer> times = new HashMap<String, Integer>();
		if (line.get("additions") instanceof JSONArray)
			for (Object a : (JSONArray) line.get("additions"))
				times.merge(String.valueOf(((JSONObject) a).get("additionId")), (int) money(((JSONObject) a).get("nums")), Integer::sum);
		return times;
	}

	/**
	 * One line as the cart item screen reads it (vo.OrderVO parseMenu): the product's base price
	 * and its option groups, each detail's quantity the times the line chose it.
	 */
	private Object lineDetail(Call call) {
		call.user();
		JSONObject line = line(call, call.param("carId"));
		JSONObject p = MenuArea.product(call.store(), String.valueOf(line.get("productId")));
		JSONObject o = Envelope.ok();
		o.putAll(line);
		o.put("quantity", qty(line));
		o.put("storeId", String.valueOf(line.get("storeId")));
		if (p != null) {
			Object sale = p.get("salePrice");
			o.put("price", money(sale == null ? p.get("price") : sale));
			o.put("displayPrice", show(money(p.get("price"))));
			o.put("discountPrice", sale == null ? "" : show(money(sale)));
			o.put("description", p.get("description"));
		}
		o.put("options", MenuArea.optionGroups(optionGroups(call.store(), line), chosen(line)));
		if (p != null && p.get("sizePrices") != null)
			pizzaDetail(call.store(), p, line, o);
		return o;
	}

	/**
	 * Saves a line's quantity, instruction and, for an item with options, the chosen
	 * additionIds/additionIdNums, priced as the menu prices them (MenuArea.price sets the texts).
	 */
	private Object updateLine(Call call) {
		call.user();
		JSONObject line = line(call, call.param("carId"));
		int q = call.intParam("quantity", 0);
		int min = Math.max(1, (int) money(line.get("minOrderQty")));
		if (q < min || q > 100)
			throw new Failure("The quantity must be between " + min + " and 100.");
		JSONArray groups = optionGroups(call.store(), line);
		JSONObject p = MenuArea.product(call.store(), String.valueOf(line.get("productId")));
		String pizzaJson = call.param("additionJsonData", "").trim();
		if (p != null && p.get("sizePrices") != null && !pizzaJson.isEmpty()) {
			// A pizza: its new size, wizard choices and toppings, priced as a new pizza is.
			JSONArray additions;
			try {
				additions = (JSONArray) net.minidev.json.JSONValue.parseWithException(pizzaJson);
			} catch (Exception e) {
				throw new Failure("The pizza's choices cannot be read.");
			}
			JSONObject priced = MenuArea.pizzaChoices(call.store(), p, additions);
			line.put("unitPrice", priced.get("unitPrice"));
			line.put("additionInfo", priced.get("additionInfo"));
			line.put("orderFlow", priced.get("orderFlow"));
			line.put("additions", additions);
		} else if (p != null && !groups.isEmpty()) {
			JSONArray additions = new JSONArray();
			StringBuilder info = new StringBuilder();
			double options = MenuArea.choose(p, call.param("additionIds", ""), call.param("additionIdNums", ""), additions,
					info);
			Object sale = p.get("salePrice");
			line.put("unitPrice", round(money(sale == null ? p.get("price") : sale) + options));
			if (sale != null)
				line.put("originalUnitPrice", round(money(p.get("price")) + options));
			line.put("additions", additions);
			line.put("additionInfo", info.toString());
		}
		line.put("quantity", String.valueOf(q));
		line.put("instruction", call.param("instruction", ""));
		if (line.containsKey("unitPrice"))
			MenuArea.price(call.store(), line);
		return Envelope.ok("Your cart was updated.");
	}

	// ---- favourite and usual orders

	private Object saveFavorite(Call call) {
		JSONObject user = call.user();
		String name = call.param("favoriteName", "").trim();
		if (name.isEmpty())
			throw new Failure("Please name this order.");
		List<JSONObject> lines = new ArrayList<JSONObject>();
		String storeId;
		String orderId = call.param("orderId", "");
		if (!orderId.isEmpty()) {
			JSONObject order = ownOrder(call, orderId);
			for (Object l : (JSONArray) order.get("lines"))
				lines.add((JSONObject) l);
			storeId = String.valueOf(order.get("storeId"));
		} else {
			for (String carId : call.param("carIds", "").split(",")) {
				if (!carId.trim().isEmpty())
					lines.add(line(call, carId.trim()));
			}
			if (lines.isEmpty())
				throw new Failure("Your cart is empty.");
			storeId = String.valueOf(lines.get(0).get("storeId"));
		}
		JSONObject store = call.store().find("stores", "storeId", storeId);
		JSONObject fav = new JSONObject();
		String id = call.store().nextId();
		fav.put("favoriteId", id);
		fav.put("usualId", id);
		fav.put("name", name);
		fav.put("userId", user.get("userId"));
		fav.put("storeId", storeId);
		fav.put("storeName", store == null ? "" : store.get("name"));
		fav.put("displayTime", ZonedDateTime.now(store == null ? ZoneId.systemDefault() : Stores.zone(store)).format(SHOWN));
		JSONArray copy = new JSONArray();
		for (JSONObject l : lines)
			copy.add(copyLine(l));
		fav.put("lines", copy);
		state(call.store()).favorites.put(id, fav);
		return Envelope.ok("\"" + name + "\" was saved to your favorite orders.");
	}

	private static JSONObject copyLine(JSONObject line) {
		try {
			return (JSONObject) new net.minidev.json.parser.JSONParser(net.minidev.json.parser.JSONParser.MODE_PERMISSIVE)
					.parse(line.toJSONString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The caller's entries of the map (orders or favourites), newest first. */
	private static List<JSONObject> own(Call call, Map<String, JSONObject> all) {
		Object userId = call.user().get("userId");
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject o : all.values()) {
			if (String.valueOf(userId).equals(String.valueOf(o.get("userId"))))
				list.add(0, o);
		}
		return list;
	}

	private Object favorites(Call call) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject f : own(call, state(call.store()).favorites)) {
			JSONObject o = new JSONObject();
			for (String k : new String[] { "favoriteId", "usualId", "name", "storeName", "displayTime" })
				o.put(k, f.get(k));
			items.add(o);
		}
		if (call.param("page", "").isEmpty())
			return Envelope.list(items);
		return Envelope.page(items, call.intParam("page", 1), call.intParam("pageSize", 15));
	}

	private JSONObject favorite(Call call, String idKey) {
		String id = call.param(idKey, "");
		for (JSONObject f : own(call, state(call.store()).favorites)) {
			if (id.equals(f.get("favoriteId")))
				return f;
		}
		throw new Failure("This favorite order does not exist.");
	}

	private Object favoriteDetail(Call call) {
		JSONObject f = favorite(call, "favoriteId");
		JSONObject o = Envelope.ok();
		o.put("favoriteId", f.get("favoriteId"));
		o.put("favoriteName", f.get("name"));
		o.put("usualId", f.get("usualId"));
		o.put("usualName", f.get("name"));
		o.put("storeId", f.get("storeId"));
		JSONArray lines = (JSONArray) f.get("lines");
		o.put("productId", lines.isEmpty() ? "init" : ((JSONObject) lines.get(0)).get("productId"));
		JSONArray results = new JSONArray();
		for (Object l : lines) {
			JSONObject line = (JSONObject) l;
			JSONObject item = new JSONObject();
			item.put("productName", qty(line) + " x " + line.get("name"));
			item.put("additionInfo", line.get("additionInfo") == null ? "" : line.get("additionInfo"));
			results.add(item);
		}
		o.put("results", results);
		return o;
	}

	private Object deleteFavorite(Call call) {
		String id = call.param("favoriteId", call.param("usualId", ""));
		JSONObject f = favorite(call, call.param("favoriteId") != null ? "favoriteId" : "usualId");
		state(call.store()).favorites.remove(id);
		return Envelope.ok("\"" + f.get("name") + "\" was deleted.");
	}

	/**
	 * Puts the lines of a favourite or order into the cart under new carIds. A cart holding
	 * another store's items answers "1" (the app asks to clear it) unless clearFirst.
	 */
	private Object addFrom(Call call, JSONObject source) {
		List<JSONObject> cart = call.store().cart(call.callerKey());
		String storeId = String.valueOf(source.get("storeId"));
		boolean clear = "true".equals(call.param("clearFirst", "false"));
		if (clear)
			cart.clear();
		if (!cart.isEmpty() && !storeId.equals(String.valueOf(cart.get(0).get("storeId"))))
			throw new Failure("Your cart holds items from another store. Clear the cart and add these items?");
		for (Object l : (JSONArray) source.get("lines")) {
			JSONObject line = copyLine((JSONObject) l);
			line.put("carId", call.store().nextId());
			cart.add(line);
		}
		return Envelope.ok("The items were added to your cart.");
	}

	// ---- time slots

	/** Slots of one day in the store's hours, from the lead time on, every slotMinutes. */
	static List<ZonedDateTime> slots(Store store, JSONObject s, LocalDate day, ZonedDateTime now) {
		List<ZonedDateTime> list = new ArrayList<ZonedDateTime>();
		int step = (int) setting(store, "slotMinutes", 15);
		ZonedDateTime earliest = now.plusMinutes((long) setting(store, "leadMinutes", 20));
		ZonedDateTime start = day.atStartOfDay(Stores.zone(s));
		for (Object r : Stores.ranges(s, start)) {
			JSONArray range = (JSONArray) r;
			LocalTime from = LocalTime.parse(range.get(0).toString());
			LocalTime to = LocalTime.parse(range.get(1).toString());
			ZonedDateTime t = start.with(from);
			ZonedDateTime end = to.isAfter(from) ? start.with(to) : start.with(to).plusDays(1);
			for (; t.isBefore(end); t = t.plusMinutes(step)) {
				if (!t.isBefore(earliest))
					list.add(t);
			}
		}
		return list;
	}

	private static JSONObject slot(ZonedDateTime t) {
		JSONObject o = new JSONObject();
		o.put("milSec", String.valueOf(t.toInstant().toEpochMilli()));
		o.put("displayTime", t.format(SLOT));
		return o;
	}

	private static final String[] TYPES = { "", "Pickup", "Delivery", "Dine-in" };

	private static JSONObject offeringStore(Call call, String storeId, int type) {
		JSONObject s = call.store().find("stores", "storeId", storeId);
		if (s == null)
			throw new Failure("This store does not exist.");
		if (type < 1 || type > 3 || !String.valueOf(s.get("orderType")).contains(TYPES[type]))
			throw new Failure("This store does not take " + (type >= 1 && type <= 3 ? TYPES[type] : "such") + " orders.");
		return s;
	}

	private Object times(Call call) {
		JSONObject user = call.user();
		Store store = call.store();
		int type = call.intParam("type", 1);
		JSONObject s = offeringStore(call, call.param("storeId"), type);
		int source = call.intParam("source", 1);
		boolean advance = call.intParam("allowAdvancedOrder", 0) == 1;
		ZonedDateTime now = ZonedDateTime.now(Stores.zone(s));
		LocalDate today = now.toLocalDate();
		JSONArray results = new JSONArray();
		JSONObject o = Envelope.ok();
		if (source == 2) {
			for (int d = 0; d < 7; d++) {
				JSONArray row = new JSONArray();
				for (ZonedDateTime t : slots(store, s, today.plusDays(d + 1), now))
					row.add(slot(t));
				results.add(row);
			}
			o.put("arrayX", 0);
			o.put("arrayY", 0);
			o.put("currentWorkWeek", now.getDayOfWeek().getValue() % 7);
		} else if (advance) {
			int days = (int) setting(store, "advanceDays", 3);
			for (int d = 0; d < days; d++) {
				JSONArray row = new JSONArray();
				for (ZonedDateTime t : slots(store, s, today.plusDays(d), now))
					row.add(slot(t));
				if (!row.isEmpty())
					results.add(row);
			}
			if (results.isEmpty())
				throw new Failure("No " + TYPES[type].toLowerCase() + " times are available.");
			boolean todayOpen = !slots(store, s, today, now).isEmpty();
			if (!todayOpen && call.intParam("isContinue", 0) == 0) {
				JSONObject f = Envelope.fail(s.get("name") + " takes no more orders today. Continue to order for a later day?");
				f.put("isShowContinue", 1);
				return f;
			}
		} else {
			for (ZonedDateTime t : slots(store, s, today, now))
				results.add(slot(t));
			if (results.isEmpty()) {
				JSONObject invalid = new JSONObject();
				invalid.put("showDate", "Invalid Time.");
				results.add(invalid);
				o.put("respDesc", s.get("name") + " takes no more orders today.");
			}
		}
		o.put("results", results);
		o.put("currentTime", now.format(SLOT));
		int points = (int) money(user.get("points"));
		o.put("point", points);
		JSONArray rewards = new JSONArray();
		int fewest = Integer.MAX_VALUE;
		for (Object r : store.list("loyaltyRewards")) {
			JSONObject reward = new JSONObject();
			reward.putAll((JSONObject) r);
			reward.put("displayDollarAmount", show(money(reward.get("dollarAmount"))));
			fewest = Math.min(fewest, (int) money(reward.get("pts")));
			rewards.add(reward);
		}
		o.put("rewardList", rewards);
		o.put("isReachPointArrived", points >= fewest ? 1 : 0);
		o.put("pointsOfPerDollar", (int) setting(store, "pointsOfPerDollar", 10));
		o.put("isShowSyncBtn", 1);
		o.put("isShowASAPBtn", type == 2 && Stores.isOpen(s, now) ? 1 : 0);
		return o;
	}

	// ---- discounts

	private static JSONObject promo(Store store, String codeOrId) {
		for (Object p : store.list("promoCodes")) {
			JSONObject promo = (JSONObject) p;
			if (codeOrId.equalsIgnoreCase(String.valueOf(promo.get("code")))
					|| codeOrId.equals(String.valueOf(promo.get("promotionId"))))
				return promo;
		}
		return null;
	}

	/** The amount a promo code takes off a subtotal; a Failure when it does not apply. */
	private static double promoDiscount(JSONObject promo, double sub) {
		if (sub < money(promo.get("minTotal")))
			throw new Failure("This code needs an order of at least " + show(money(promo.get("minTotal"))) + ".");
		double d = Boolean.TRUE.equals(promo.get("percent")) ? sub * money(promo.get("discount")) / 100
				: money(promo.get("discount"));
		return round(Math.min(d, sub));
	}

	private static double couponDiscount(JSONObject coupon, double sub) {
		double d = money(coupon.get("discount"));
		if ("discount".equals(coupon.get("type")) && d < 1)
			d = sub * d;
		return round(Math.min(d, sub));
	}

	/**
	 * codeType 1 coupon (the caller's saved coupon favoriteId, redeemed when redeem), 2 promo
	 * (promotionId), 3 loyalty points; the discount of an order at storeId.
	 */
	private static double discount(Call call, int codeType, String id, int points, double sub, String storeId,
			boolean redeem) {
		Store store = call.store();
		if (codeType == 1 && !id.isEmpty())
			return couponDiscount(CouponArea.savedCoupon(call, id, storeId, redeem), sub);
		if (codeType == 2 && !id.isEmpty()) {
			JSONObject p = promo(store, id);
			if (p == null)
				throw new Failure("This promotion code is not valid.");
			return promoDiscount(p, sub);
		}
		if (codeType == 3 && points > 0) {
			if (points > (int) money(call.user().get("points")))
				throw new Failure("You do not have that many points.");
			return round(Math.min(points / setting(store, "pointsOfPerDollar", 10), sub));
		}
		return 0;
	}

	private Object checkPromo(Call call) {
		call.user();
		String code = call.param("code", "").trim();
		JSONObject p = promo(call.store(), code);
		if (p == null || code.isEmpty())
			throw new Failure("This promotion code is not valid.");
		double d = promoDiscount(p, call.doubleParam("totalPrice", 0));
		JSONObject o = Envelope.ok("The code takes " + show(d) + " off your order.");
		o.put("code", p.get("code"));
		o.put("promotionId", String.valueOf(p.get("promotionId")));
		o.put("discount", d);
		return o;
	}

	private Object orderTax(Call call) {
		call.user();
		List<JSONObject> lines = call.store().cart(call.callerKey());
		double sub = subTotal(lines);
		double d = discount(call, call.intParam("codeType", 0), call.param("favoriteId", ""), call.intParam("point", 0),
				sub, lines.isEmpty() ? "" : String.valueOf(lines.get(0).get("storeId")), false);
		double tax = tax(call.store(), sub - d);
		double tip = call.doubleParam("tip", 0);
		JSONObject o = Envelope.ok();
		o.put("discount", d);
		o.put("displayDiscount", "-" + show(d));
		o.put("displayTax", show(tax));
		o.put("payment", round(sub - d + tax));
		o.put("displayPayment", show(sub - d + tax));
		o.put("dispalyTip", show(tip));
		return o;
	}

	private Object deliveryFee(Call call) {
		call.user();
		JSONObject s = offeringStore(call, call.param("storeId"), 2);
		double sub = call.doubleParam("subTotal", 0);
		if (sub < money(s.get("minOrderForDelivery")))
			throw new Failure("Delivery orders need a subtotal of at least " + show(money(s.get("minOrderForDelivery"))) + ".");
		JSONObject o = Envelope.ok();
		o.put("deliveryFee", money(s.get("deliveryFee")));
		o.put("displayDeliveryFee", show(money(s.get("deliveryFee"))));
		return o;
	}

	// ---- orders

	private Object addOrder(Call call) {
		JSONObject user = call.user();
		Store store = call.store();
		List<JSONObject> cart = store.cart(call.callerKey());
		List<JSONObject> lines = new ArrayList<JSONObject>();
		for (String carId : call.param("carIds", "").split(",")) {
			if (!carId.trim().isEmpty())
				lines.add(line(call, carId.trim()));
		}
		if (lines.isEmpty())
			throw new Failure("Your cart is empty.");
		int type = call.intParam("type", 0);
		JSONObject s = offeringStore(call, String.valueOf(lines.get(0).get("storeId")), type);
		String name = call.param("firstName", "").trim();
		String phone = call.param("phone", "").replaceAll("\\D", "");
		if (name.isEmpty())
			throw new Failure("Please enter your name.");
		if (type == 1 && phone.isEmpty())
			throw new Failure("Please enter your phone number.");
		ZonedDateTime now = ZonedDateTime.now(Stores.zone(s));
		long time = (long) call.doubleParam("pickupTimeSec", 0);
		int deliveryType = call.intParam("deliveryType", 0);
		if (type == 2 && deliveryType == 1) {
			if (!Stores.isOpen(s, now)) {
				JSONObject f = Envelope.fail(s.get("name") + " is closed now; please schedule your delivery.");
				f.put("errorType", "1");
				return f;
			}
			time = now.toInstant().toEpochMilli();
		} else {
			ZonedDateTime at = Instant.ofEpochMilli(time).atZone(Stores.zone(s));
			if (time <= 0 || at.isBefore(now) || !Stores.isOpen(s, at)) {
				JSONObject f = Envelope.fail("This time is no longer available. Please choose another time.");
				f.put("errorType", "1");
				return f;
			}
		}
		String tableNumber = call.param("tableNumber", "");
		String addressId = call.param("addressId", "");
		if (type == 2 && addressId.isEmpty())
			throw new Failure("Please choose a delivery address.");
		double sub = subTotal(lines);
		String favoriteId = call.param("favoriteId", "");
		String promotionId = call.param("promotionId", "");
		int points = call.intParam("point", 0);
		int codeType = !favoriteId.isEmpty() ? 1 : !promotionId.isEmpty() ? 2 : points > 0 ? 3 : 0;
		double discount = discount(call, codeType, codeType == 1 ? favoriteId : promotionId, points, sub,
				String.valueOf(s.get("storeId")), false);
		double fee = 0;
		if (type == 2) {
			if (sub < money(s.get("minOrderForDelivery")))
				throw new Failure("Delivery orders need a subtotal of at least " + show(money(s.get("minOrderForDelivery"))) + ".");
			fee = money(s.get("deliveryFee"));
		}
		double tip = Math.max(0, round(call.doubleParam("tip", 0)));
		double tax = tax(store, sub - discount);
		double payment = round(sub - discount + tax + fee + tip);
		int payType = call.intParam("payType", 1);
		if (codeType == 3)
			user.put("points", (int) money(user.get("points")) - points);
		JSONObject order = new JSONObject();
		String orderId = store.nextId();
		order.put("orderId", orderId);
		order.put("orderNum", "T" + orderId);
		order.put("userId", user.get("userId"));
		order.put("storeId", s.get("storeId"));
		order.put("type", type);
		order.put("status", payType == 2 ? "2" : "1");
		order.put("createTime", now.toInstant().toEpochMilli());
		order.put("time", time);
		order.put("deliveryType", deliveryType);
		order.put("firstName", name);
		order.put("phone", phone);
		order.put("tableNumber", tableNumber);
		order.put("addressId", addressId);
		order.put("instructionToDriver", call.param("instructionToDriver", ""));
		order.put("subTotal", sub);
		order.put("discount", discount);
		order.put("isPoint", codeType == 3 ? 1 : 0);
		order.put("tax", tax);
		order.put("deliveryFee", fee);
		order.put("tip", tip);
		order.put("payment", payment);
		order.put("cardNum", "");
		JSONArray copy = new JSONArray();
		for (JSONObject l : lines)
			copy.add(copyLine(l));
		order.put("lines", copy);
		state(store).orders.put(orderId, order);
		if (codeType == 1)
			CouponArea.savedCoupon(call, favoriteId, String.valueOf(s.get("storeId")), true);
		cart.removeAll(lines);
		JSONObject o = Envelope.ok("Thank you! Your order #" + order.get("orderNum") + " was placed.");
		o.put("orderId", orderId);
		o.put("subTotal", sub);
		o.put("displaySubTotal", show(sub));
		o.put("tax", tax);
		o.put("displayTax", show(tax));
		o.put("displayTotal", show(payment));
		o.put("displayDeliveryFee", show(fee));
		o.put("payment", payment);
		return o;
	}

	private JSONObject ownOrder(Call call, String orderId) {
		JSONObject order = state(call.store()).orders.get(orderId);
		if (order == null || !String.valueOf(call.user().get("userId")).equals(String.valueOf(order.get("userId"))))
			throw new Failure("This order does not exist.");
		return order;
	}

	private JSONObject order(Call call) {
		return ownOrder(call, call.param("orderId", ""));
	}

	/**
	 * Marks an unpaid order paid: by a transaction the gateway approved for its amount, by a
	 * TrustCommerce billingId of the caller's (TCLink charges it on the phone), or "free" for
	 * nothing to pay. Paying again is a no-op.
	 */
	private Object paid(Call call) {
		JSONObject order = order(call);
		State st = state(call.store());
		if ("3".equals(order.get("status")))
			return Envelope.ok("Your order is paid.");
		if (!"2".equals(order.get("status")))
			throw new Failure("This order is not waiting for a payment.");
		String tx = call.param("transactionId", "");
		String billingId = call.param("billingId", "");
		double payment = money(order.get("payment"));
		boolean ok;
		if ("free".equals(tx))
			ok = payment == 0;
		else if (!billingId.isEmpty())
			ok = trustCard(call, billingId) != null;
		else
			ok = st.transactions.containsKey(tx) && Math.abs(st.transactions.get(tx) - payment) < 0.005;
		if (!ok)
			throw new Failure("The payment of this order was not approved.");
		st.transactions.remove(tx);
		order.put("status", "3");
		String card = call.param("cardNum", "");
		order.put("cardNum", card.length() > 4 ? "XXXX" + card.substring(card.length() - 4) : card);
		order.put("fullName", (call.param("firstName", "") + " " + call.param("lastName", "")).trim());
		return Envelope.ok("Thank you! Your payment was received.");
	}

	private static final String[] STATUS = { "", "Pay in store", "Unpaid", "Paid", "Cancelled" };

	private String shownTime(Call call, JSONObject order, String key) {
		JSONObject s = call.store().find("stores", "storeId", String.valueOf(order.get("storeId")));
		return Instant.ofEpochMilli(((Number) order.get(key)).longValue())
				.atZone(s == null ? ZoneId.systemDefault() : Stores.zone(s)).format(SHOWN);
	}

	private Object orderList(Call call) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject order : own(call, state(call.store()).orders)) {
			JSONObject o = new JSONObject();
			o.put("orderId", order.get("orderId"));
			o.put("displayTime", shownTime(call, order, "createTime"));
			o.put("displayPrice", show(money(order.get("subTotal"))));
			o.put("displayPayment", show(money(order.get("payment"))));
			o.put("status", order.get("status"));
			JSONArray details = new JSONArray();
			for (Object l : (JSONArray) order.get("lines")) {
				JSONObject line = (JSONObject) l;
				JSONObject d = new JSONObject();
				d.put("name", line.get("name"));
				d.put("additionInfo", line.get("additionInfo") == null ? "" : line.get("additionInfo"));
				d.put("quantity", String.valueOf(qty(line)));
				d.put("displayPrice", show(lineTotal(line)));
				details.add(d);
			}
			o.put("details", details);
			items.add(o);
		}
		return Envelope.page(items, call.intParam("page", 1), call.intParam("pageSize", 15));
	}

	private static final String[] TYPE_SHOWN = { "", "Pickup", "Delivery", "Dine In" };

	private Object orderDetail(Call call) {
		JSONObject order = order(call);
		JSONObject s = call.store().find("stores", "storeId", String.valueOf(order.get("storeId")));
		JSONObject o = Envelope.ok();
		int type = ((Number) order.get("type")).intValue();
		String status = String.valueOf(order.get("status"));
		o.put("orderId", order.get("orderId"));
		o.put("orderNum", order.get("orderNum"));
		o.put("displayTime", shownTime(call, order, "createTime"));
		o.put("displayContactTime", shownTime(call, order, "time"));
		o.put("status", status);
		o.put("displayStatus", STATUS[Integer.parseInt(status)]);
		o.put("orderType", TYPE_SHOWN[type]);
		o.put("type", String.valueOf(type));
		o.put("storeId", order.get("storeId"));
		JSONArray lines = (JSONArray) order.get("lines");
		o.put("productId", lines.isEmpty() ? "init" : ((JSONObject) lines.get(0)).get("productId"));
		o.put("storeName", s == null ? "" : s.get("name"));
		o.put("storeAddress", s == null ? "" : Stores.detailAddress(s));
		o.put("storePhone", s == null ? "" : phone(String.valueOf(s.get("phone"))));
		o.put("userName", order.get("firstName"));
		o.put("phone", phone(String.valueOf(order.get("phone"))));
		o.put("tableNumber", order.get("tableNumber"));
		o.put("deliveryAddress", order.get("addressId"));
		o.put("instructionToDriver", order.get("instructionToDriver"));
		o.put("displaySubTotal", show(money(order.get("subTotal"))));
		o.put("displayTax", show(money(order.get("tax"))));
		o.put("displayDeliveryFee", show(money(order.get("deliveryFee"))));
		o.put("discount", order.get("discount"));
		o.put("displayDiscount", "-" + show(money(order.get("discount"))));
		o.put("isPoint", order.get("isPoint"));
		o.put("tip", order.get("tip"));
		o.put("displayTip", show(money(order.get("tip"))));
		o.put("producedTip", "");
		o.put("payment", order.get("payment"));
		o.put("displayPayment", show(money(order.get("payment"))));
		o.put("finalPrice", show(money(order.get("payment"))));
		o.put("cardNum", order.get("cardNum"));
		o.put("fullName", order.get("fullName") == null ? "" : order.get("fullName"));
		o.put("displayPhone", phone(String.valueOf(order.get("phone"))));
		o.put("detailAddress", "");
		o.put("favoriteName", "");
		o.put("extraOrders", new JSONArray());
		JSONArray options = new JSONArray();
		for (Object l : lines) {
			JSONObject line = (JSONObject) l;
			JSONObject opt = new JSONObject();
			opt.put("name", line.get("name"));
			opt.put("displayPrice", show(lineTotal(line)));
			opt.put("quantity", String.valueOf(qty(line)));
			opt.put("instruction", line.get("instruction") == null ? "" : line.get("instruction"));
			JSONArray details = new JSONArray();
			String info = line.get("additionInfo") == null ? "" : line.get("additionInfo").toString();
			for (String part : info.split(",")) {
				if (part.trim().isEmpty())
					continue;
				JSONObject d = new JSONObject();
				d.put("name", part.trim());
				d.put("displayPrice", "");
				d.put("quantity", 1);
				d.put("additionName", "");
				d.put("additionPrice", "");
				d.put("results", "");
				details.add(d);
			}
			opt.put("details", details);
			options.add(opt);
		}
		o.put("options", options);
		return o;
	}

	/**
	 * A pizza line's customize fields (vo.PizzaVO) with its saved choices selected: the size, and
	 * for a wizard line (flow 22) each wizard group's choice and the toppings with copies and side.
	 */
	private static void pizzaDetail(Store store, JSONObject p, JSONObject line, JSONObject o) {
		MenuArea.pizzaFields(store, p, o);
		Map<String, Integer> times = chosen(line);
		Map<String, Integer> side = new HashMap<String, Integer>();
		if (line.get("additions") instanceof JSONArray)
			for (Object a : (JSONArray) line.get("additions"))
				side.put(String.valueOf(((JSONObject) a).get("additionId")), (int) money(((JSONObject) a).get("position")));
		boolean wizard = money(line.get("orderFlow")) == 22;
		for (String list : new String[] { "extraOptions", "firstWizardOptions", "secondWizardOptions", "thirdWizardOptions" }) {
			if (!wizard && !list.equals("extraOptions"))
				continue;
			for (Object g : (JSONArray) o.get(list))
				for (Object d : (JSONArray) ((JSONObject) g).get("details")) {
					JSONObject det = (JSONObject) d;
					String id = String.valueOf(det.get("additionId"));
					det.put("defaultSelect", times.containsKey(id));
					if (list.startsWith("third")) {
						det.put("quantity", times.getOrDefault(id, 0));
						if (side.getOrDefault(id, 0) != 0)
							det.put("defautlPosition", side.get(id));
					}
				}
		}
	}

	// ---- card vaults and gateways

	/**
	 * Authorize.net CIM: the caller's customer profile id (made on first use) and the gateway
	 * login; with storeId, the ProPay account of the store and the caller's payer id instead.
	 */
	private Object customerProfile(Call call) {
		call.user();
		State st = state(call.store());
		if (call.param("storeId") != null)
			return proPayAccount(call, st);
		String id = st.cimIds.get(call.callerKey());
		if (id == null) {
			id = call.store().nextId();
			st.cimIds.put(call.callerKey(), id);
			st.cimProfiles.put(id, new ArrayList<JSONObject>());
		}
		String key = call.store().config().serviceKey();
		JSONObject o = Envelope.ok();
		o.put("customerProfileId", id);
		o.put("authorizeLoginId", Des.encode(call.store().config().get("API_LOGIN_NAME"), key));
		o.put("authorizeKey", Des.encode(call.store().config().get("API_KEY"), key));
		o.put("authorizeUrl", Des.encode(call.store().config().get("API_URL"), key));
		return o;
	}

	private Object custId(Call call) {
		call.user();
		JSONObject o = Envelope.ok();
		o.put("masterCustid", "master");
		o.put("masterPassword", "master");
		o.put("custId", "store" + call.param("storeId", ""));
		o.put("password", "store" + call.param("storeId", ""));
		return o;
	}

	private List<JSONObject> trustList(Call call) {
		call.user();
		List<JSONObject> cards = state(call.store()).trustCards.get(call.callerKey());
		if (cards == null) {
			cards = new ArrayList<JSONObject>();
			state(call.store()).trustCards.put(call.callerKey(), cards);
		}
		return cards;
	}

	private JSONObject trustCard(Call call, String billingId) {
		for (JSONObject c : trustList(call)) {
			if (c.get("billingId").equals(billingId))
				return c;
		}
		return null;
	}

	/** The stored cards under the names vo.ProfilesVO.parseAllTrust reads. */
	private Object trustCards(Call call) {
		List<JSONObject> shown = new ArrayList<JSONObject>();
		for (JSONObject c : trustList(call)) {
			JSONObject o = new JSONObject();
			o.put("billingId", c.get("billingId"));
			o.put("cardNumber", c.get("cc"));
			o.put("name", c.get("name"));
			o.put("address", c.get("address1"));
			o.put("city", c.get("city"));
			o.put("state", c.get("state"));
			o.put("zip", c.get("zip"));
			o.put("phoneNumber", c.get("phone"));
			shown.add(o);
		}
		return Envelope.list(shown);
	}

	private static final String[] TRUST_FIELDS = { "name", "address1", "city", "state", "zip", "phone" };

	private Object addTrustCard(Call call) {
		String billingId = call.param("billingId", "");
		if (billingId.isEmpty())
			throw new Failure("The card was not stored.");
		JSONObject card = new JSONObject();
		card.put("billingId", billingId);
		card.put("cc", call.param("cc", ""));
		for (String k : TRUST_FIELDS)
			card.put(k, call.param(k, ""));
		trustList(call).add(card);
		return Envelope.ok("Your card was saved.");
	}

	private Object editTrustCard(Call call) {
		JSONObject card = trustCard(call, call.param("billingId", ""));
		if (card == null)
			throw new Failure("This card does not exist.");
		for (String k : TRUST_FIELDS)
			card.put(k, call.param(k, ""));
		return Envelope.ok("Your card was updated.");
	}

	private Object deleteTrustCard(Call call) {
		JSONObject card = trustCard(call, call.param("billingId", ""));
		if (card == null)
			throw new Failure("This card does not exist.");
		trustList(call).remove(card);
		return Envelope.ok("Your card was deleted.");
	}

	// ---- ProPay ProtectPay stand-in (under PROPAY; declined unless test code sets gatewaysApprove)

	static final String PROPAY = "/propay";

	/** A store's ProPay biller account and its authentication token. */
	private static String[] proPayBiller(Call call, String storeId) {
		return new String[] { "B" + storeId, Des.encode("propay" + storeId, call.store().config().serviceKey()).replaceAll("\\W", "") };
	}

	private Object proPayAccount(Call call, State st) {
		String storeId = call.param("storeId", "");
		if (call.store().find("stores", "storeId", storeId) == null)
			throw new Failure("This store does not exist.");
		String payer = st.proPayPayers.get(call.callerKey());
		if (payer == null) {
			payer = "P" + call.store().nextId();
			st.proPayPayers.put(call.callerKey(), payer);
			st.proPayMethods.put(payer, new ArrayList<JSONObject>());
		}
		String key = call.store().config().serviceKey();
		String[] biller = proPayBiller(call, storeId);
		JSONObject o = Envelope.ok();
		o.put("payerAccountId", Des.encode(payer, key));
		o.put("billerAccountId", Des.encode(biller[0], key));
		o.put("authenticationToken", Des.encode(biller[1], key));
		o.put("merchantProfileId", Des.encode(storeId, key));
		o.put("proPayUrl", Des.encode(call.store().baseUrl() + PROPAY, key));
		return o;
	}

	private static JSONObject proPayResult(boolean ok, String message) {
		JSONObject r = new JSONObject();
		r.put("ResultValue", ok ? "SUCCESS" : "FAILURE");
		r.put("ResultCode", ok ? "00" : "58");
		r.put("ResultMessage", message);
		JSONObject o = new JSONObject();
		o.put("RequestResult", r);
		return o;
	}

	/** The payer's methods when the Authorization header is a store's biller and token; null otherwise. */
	private List<JSONObject> proPayPayer(Call call) {
		String auth = call.header("Authorization");
		String pair = "";
		try {
			pair = auth == null || !auth.startsWith("Basic ") ? ""
					: new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), "US-ASCII");
		} catch (Exception e) {
			return null;
		}
		int colon = pair.indexOf(':');
		if (colon < 1 || !pair.startsWith("B"))
			return null;
		String[] biller = proPayBiller(call, pair.substring(1, colon));
		if (!pair.equals(biller[0] + ":" + biller[1]))
			return null;
		return state(call.store()).proPayMethods.get(call.param("payerId", ""));
	}

	private static JSONObject proPayMethod(List<JSONObject> methods, String id) {
		for (JSONObject m : methods)
			if (m.get("PaymentMethodID").equals(id))
				return m;
		return null;
	}

	private Object proPayMethods(Call call) {
		List<JSONObject> methods = proPayPayer(call);
		if (methods == null)
			return proPayResult(false, "Authentication failed.");
		JSONObject o = proPayResult(true, "");
		JSONArray list = new JSONArray();
		for (JSONObject m : methods) {
			JSONObject shown = new JSONObject();
			shown.putAll(m);
			String number = String.valueOf(m.get("AccountNumber"));
			shown.remove("AccountNumber");
			shown.put("ObfuscatedAccountNumber", "XXXX" + number.substring(Math.max(0, number.length() - 4)));
			list.add(shown);
		}
		o.put("PaymentMethods", list);
		return o;
	}

	/** Creates (PUT, with AccountNumber) or edits (POST on its id) a payment method. */
	private Object proPaySaveMethod(Call call) {
		List<JSONObject> methods = proPayPayer(call);
		if (methods == null)
			return proPayResult(false, "Authentication failed.");
		JSONObject body = call.json() instanceof JSONObject ? (JSONObject) call.json() : new JSONObject();
		String id = call.param("paymentMethodId");
		JSONObject m;
		if (id == null) {
			String number = String.valueOf(body.get("AccountNumber"));
			if (!number.matches("\\d{13,19}"))
				return proPayResult(false, "Invalid account number.");
			m = new JSONObject();
			m.put("PaymentMethodID", call.store().nextId());
			m.put("AccountNumber", number);
			methods.add(m);
		} else if ((m = proPayMethod(methods, id)) == null) {
			return proPayResult(false, "Payment method not found.");
		}
		for (String k : new String[] { "ExpirationDate", "AccountName", "BillingInformation" })
			if (body.get(k) != null)
				m.put(k, body.get(k));
		JSONObject o = proPayResult(true, "");
		o.put("PaymentMethodId", m.get("PaymentMethodID"));
		return o;
	}

	private Object proPayDeleteMethod(Call call) {
		List<JSONObject> methods = proPayPayer(call);
		if (methods == null)
			return proPayResult(false, "Authentication failed.");
		JSONObject m = proPayMethod(methods, call.param("paymentMethodId", ""));
		if (m == null)
			return proPayResult(false, "Payment method not found.");
		methods.remove(m);
		return proPayResult(true, "");
	}

	/** Charges a payment method (Amount in cents): declined unless test code approves. */
	private Object proPayProcess(Call call) {
		List<JSONObject> methods = proPayPayer(call);
		if (methods == null)
			return proPayResult(false, "Authentication failed.");
		JSONObject body = call.json() instanceof JSONObject ? (JSONObject) call.json() : new JSONObject();
		if (proPayMethod(methods, String.valueOf(body.get("PaymentMethodID"))) == null)
			return proPayResult(false, "Payment method not found.");
		State st = state(call.store());
		// Every ProcessedTransactions charge is declined unless test code sets gatewaysApprove,
		// whatever the payment method or amount; ProPay itself approves or declines a charge by
		// the card and account behind it.
		if (!st.gatewaysApprove)
			return proPayResult(false, "The transaction was declined.");
		String tx = call.store().nextId();
		st.transactions.put(tx, money(body.get("Amount")) / 100);
		JSONObject o = proPayResult(true, "");
		JSONObject t = new JSONObject();
		t.put("TransactionId", tx);
		t.put("ResultCode", "00");
		o.put("Transaction", t);
		return o;
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static Reply xml(String root, String result, String code, String text, String body) {
		String x = "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + " xmlns=\"AnetApi/xml/v1/schema/AnetApiSchema.xsd\">"
				+ "<messages><resultCode>" + result + "</resultCode><message><code>" + code + "</code><text>" + text
				+ "</text></message></messages>" + body + "</" + root + ">";
		return new Reply(200, "text/xml; charset=utf-8", x.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private static Reply xmlError(String root, String text) {
		return xml(root, "Error", "E00027", text, "");
	}

	/**
	 * The Authorize.net XML API (CIM): customer profiles with their payment profiles, and charges,
	 * which are declined unless test code approves them (State.gatewaysApprove).
	 */
	private Object authorizeNet(Call call) {
		String x = call.bodyText();
		Matcher m = Pattern.compile("<(\\w+)Request[ >]").matcher(x);
		String op = m.find() ? m.group(1) : "";
		String root = op + "Response";
		Config c = call.store().config();
		// The login and key are read from the first name and transactionKey elements anywhere in
		// the request, while Authorize.net reads them from the merchantAuthentication element.
		if (!tag(x, "name").equals(c.get("API_LOGIN_NAME")) || !tag(x, "transactionKey").equals(c.get("API_KEY")))
			return xml(root, "Error", "E00007", "User authentication failed due to invalid authentication values.", "");
		State st = state(call.store());
		String profileId = tag(x, "customerProfileId");
		List<JSONObject> cards = st.cimProfiles.get(profileId);
		if (cards == null)
			return xml(root, "Error", "E00040", "The record cannot be found.", "");
		String paymentId = tag(x, "customerPaymentProfileId");
		JSONObject card = null;
		for (JSONObject each : cards) {
			if (each.get("customerPaymentProfileId").equals(paymentId))
				card = each;
		}
		switch (op) {
		case "getCustomerProfile": {
			StringBuilder sb = new StringBuilder("<profile><merchantCustomerId>" + profileId
					+ "</merchantCustomerId><customerProfileId>" + profileId + "</customerProfileId>");
			for (JSONObject each : cards) {
				sb.append("<paymentProfiles><billTo>");
				for (String k : new String[] { "firstName", "lastName", "address", "city", "state", "zip", "phoneNumber" })
					sb.append("<").append(k).append(">").append(each.get(k)).append("</").append(k).append(">");
				String number = String.valueOf(each.get("cardNumber"));
				sb.append("</billTo><customerPaymentProfileId>").append(each.get("customerPaymentProfileId"))
						.append("</customerPaymentProfileId><payment><creditCard><cardNumber>XXXX")
						.append(number.substring(Math.max(0, number.length() - 4)))
						.append("</cardNumber><expirationDate>XXXX</expirationDate></creditCard></payment></paymentProfiles>");
			}
			sb.append("</profile>");
			return xml(root, "Ok", "I00001", "Successful.", sb.toString());
		}
		case "createCustomerPaymentProfile":
		case "updateCustomerPaymentProfile": {
			String number = tag(x, "cardNumber");
			if (op.startsWith("create") && (!number.matches("\\d{13,19}") || !tag(x, "expirationDate").matches("\\d{4}-\\d{2}")))
				return xmlError(root, "The credit card number or expiration date is invalid.");
			if (op.startsWith("update") && card == null)
				return xml(root, "Error", "E00040", "The record cannot be found.", "");
			if (card == null) {
				card = new JSONObject();
				card.put("customerPaymentProfileId", call.store().nextId());
				cards.add(card);
			}
			for (String k : new String[] { "firstName", "lastName", "address", "city", "state", "zip", "phoneNumber" })
				card.put(k, tag(x, k));
			if (number.matches("\\d+"))
				card.put("cardNumber", number);
			return xml(root, "Ok", "I00001", "Successful.",
					"<customerPaymentProfileId>" + card.get("customerPaymentProfileId") + "</customerPaymentProfileId>");
		}
		case "deleteCustomerPaymentProfile":
			if (card == null)
				return xml(root, "Error", "E00040", "The record cannot be found.", "");
			cards.remove(card);
			return xml(root, "Ok", "I00001", "Successful.", "");
		case "createCustomerProfileTransaction": {
			if (card == null)
				return xml(root, "Error", "E00040", "The record cannot be found.", "");
			// Every charge is declined unless test code sets gatewaysApprove, whatever the card or
			// amount; Authorize.net itself approves or declines by the card and the merchant
			// account.
			if (!st.gatewaysApprove)
				return xmlError(root, "This transaction has been declined.");
			String tx = call.store().nextId();
			st.transactions.put(tx, money(tag(x, "amount")));
			// This directResponse holds only twelve comma-separated fields and always names
			// auth_capture as the type, whatever transaction type the request asked for;
			// Authorize.net returns many more fields and echoes the requested type.
			return xml(root, "Ok", "I00001", "Successful.",
					"<directResponse>1,1,1,This transaction has been approved.,AUTH01,Y," + tx + ",,,"
							+ tag(x, "amount") + ",CC,auth_capture</directResponse>");
		}
		default:
			return xmlError(root, "Unknown request.");
		}
	}
}
