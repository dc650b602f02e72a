// Part of the backend replacement that stands in for the chain's server: menus, items, options, pizza parts, fill-it, sale items, the cart's lines.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * The menu of menu.json ("products", "pizza", "menuTimes", "promotions", "cateringTip") as each
 * store sells it, and the adds to the caller's cart (Store.cart(callerKey)).
 * <p>
 * A store's product id is storeId * 1000 + the product's id in the data (store 2, product 101:
 * "2101"), so an item names its store.
 * <p>
 * A cart line (JSONObject) holds: carId, productId (store product id), storeId, storeName,
 * source (1 menu, 2 catering), name, quantity (text), minOrderQty, isEntree, orderFlow (1 item,
 * 21 pizza from its detail screen, 22 pizza from the wizard), additionInfo (the choices as text),
 * instruction, additions ([{additionId, nums, position}], as the app sent them), unitPrice and
 * price (numbers, one item with its choices), originalUnitPrice (number before the sale, or
 * absent), linePrice (number, unit x quantity), displayPrice ("$x" unit), unitPriceAll ("$x"
 * line), disPlayOriginalPrice ("" or the line without the sale, "$x"), promotionId (int, 0
 * none), promotionName, promotionTypeId (int), promotionTypeName.
 * Use price(store, line) to reprice a line after its quantity changes.
 */
public class MenuArea implements Area {

	@Override
	public void register(Routes r) {
		r.get("/products/category/time/list?token={token}&storeId={storeId}", this::menuTimes);
		r.get("/products/v2/list?token={token}&storeId={storeId}&categoryId={categoryId}&name={name}&categoryTimeId={categoryTimeId}&orderBy={orderBy}&source={source}&page={page}&pageSize={pageSize}", this::menuList);
		r.get("/products/detail/{productId}/m2?token={token}", this::menuDetail);
		r.get("/products/customize?token={token}&storeId={storeId}&productId={productId}", this::customize);
		r.post("/products/promotionlist?token={token}", this::promotionList);
		r.post("/products/car/add/first/{productId}?token={token}", this::addFirst);
		r.post("/products/car/add/{productId}?token={token}", this::add);
		r.post("/products/car/add/general?token={token}", this::addGeneral);
		r.get("/stores/list/chooseHome?token={token}&latlng={latlng}&isMenu={isMenu}", this::chooseHome);
	}

	// ---- stores

	private Object chooseHome(Call call) {
		JSONObject o = Envelope.list(StoresMoreArea.nearestFirst(call.store().list("stores"), call.param("latlng", "")));
		o.put("tipMsg", "Choose the store you order from most.");
		return o;
	}

	// ---- menu

	private Object menuTimes(Call call) {
		store(call, call.param("storeId"));
		return Envelope.list(call.store().list("menuTimes"));
	}

	private Object menuList(Call call) {
		Store store = call.store();
		JSONObject st = store(call, call.param("storeId"));
		int source = call.intParam("source", 1);
		String time = call.param("categoryTimeId", "");
		String category = call.param("categoryId", "");
		String name = call.param("name", "").toLowerCase(Locale.US);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Object o : store.list("products")) {
			JSONObject p = (JSONObject) o;
			if (Boolean.TRUE.equals(p.get("buildYourOwn")) || num(p.get("source"), 1) != source || !sells(p, st))
				continue;
			if (!time.isEmpty() && !((JSONArray) p.get("categoryTimeIds")).contains(time))
				continue;
			if (!category.isEmpty() && !category.equals(p.get("categoryId")))
				continue;
			if (!name.isEmpty() && !String.valueOf(p.get("name")).toLowerCase(Locale.US).contains(name))
				continue;
			items.add(item(store, p, st));
		}
		JSONObject o = Envelope.page(items, call.intParam("page", 1), call.intParam("pageSize", 15));
		if (items.isEmpty())
			o.put("respDesc", name.isEmpty() ? "Nothing on this menu right now." : "No item matches your search.");
		if (source == 2)
			o.put("tip", String.valueOf(store.data().get("cateringTip")));
		return o;
	}

	private Object menuDetail(Call call) {
		Store store = call.store();
		String id = call.param("productId");
		JSONObject st = storeOfProduct(store, id);
		JSONObject p = product(store, id);
		if (st == null || p == null || !sells(p, st))
			throw new Failure("This item is not on the menu.");
		return Envelope.ok(detail(store, p, st));
	}

	/** The pizza of the product, or the store's build-your-own pizza when productId is empty. */
	private Object customize(Call call) {
		Store store = call.store();
		JSONObject st = store(call, call.param("storeId"));
		String id = call.param("productId", "");
		JSONObject p = null;
		if (id.isEmpty()) {
			for (Object o : store.list("products"))
				if (Boolean.TRUE.equals(((JSONObject) o).get("buildYourOwn")))
					p = (JSONObject) o;
		} else {
			p = product(store, id);
		}
		if (p == null || p.get("sizePrices") == null || !sells(p, st))
			throw new Failure("This pizza cannot be customized here.");
		return Envelope.ok(detail(store, p, st));
	}

	/** The list fields of an item (vo.OrderVO parseAll). */
	private static JSONObject item(Store store, JSONObject p, JSONObject st) {
		JSONObject o = new JSONObject();
		String id = storeProductId(st, p);
		o.put("productId", id);
		o.put("menuId", id);
		o.put("name", p.get("name"));
		o.put("description", p.get("description"));
		o.put("logoUrl", store.baseUrl() + "/images/product" + p.get("productId") + ".png");
		o.put("isTop", 0);
		o.put("categoryId", p.get("categoryId"));
		o.put("categoryName", p.get("categoryName"));
		o.put("categoryTimeName", timeName(store, p));
		o.put("source", num(p.get("source"), 1));
		o.put("isEntree", num(p.get("isEntree"), 0));
		o.put("isRecommended", num(p.get("isRecommended"), 0));
		o.put("orderFlow", num(p.get("orderFlow"), 1));
		o.put("minOrderQty", num(p.get("minOrderQty"), 1));
		o.put("minOrderQtyTip", p.get("minOrderQtyTip") == null ? "" : p.get("minOrderQtyTip"));
		o.put("isRequiredPrice", 1);
		double list = listPrice(store, p);
		Object sale = p.get("salePrice");
		o.put("price", sale == null ? list : dbl(sale));
		o.put("displayPrice", Stores.money(list));
		o.put("discountPrice", sale == null ? "" : Stores.money(sale));
		JSONObject promo = store.find("promotions", "promotionId", (String) p.get("promotionId"));
		o.put("promotionId", promo == null ? "" : promo.get("promotionId"));
		o.put("promotionName", promo == null ? "" : promo.get("promotionName"));
		o.put("promotionTypeId", promo == null ? "" : promo.get("promotionTypeId"));
		o.put("promotionTypeName", promo == null ? "" : promo.get("promotionTypeName"));
		return o;
	}

	/** The detail fields (vo.OrderVO parseMenu, and vo.PizzaVO for a pizza). */
	private static JSONObject detail(Store store, JSONObject p, JSONObject st) {
		JSONObject o = item(store, p, st);
		o.put("logoUrl2", o.get("logoUrl"));
		o.put("storeId", String.valueOf(st.get("storeId")));
		o.put("storeName", st.get("name"));
		o.put("instruction", "");
		o.put("quantity", 1);
		o.put("carId", "");
		o.put("options", optionGroups(p.get("options") == null ? new JSONArray() : (JSONArray) p.get("options"),
				new HashMap<String, Integer>()));
		if (p.get("sizePrices") != null)
			pizzaFields(store, p, o);
		return o;
	}

	/** An item's option groups as the app reads them, with the chosen counts (additionId to times) checked. */
	public static JSONArray optionGroups(JSONArray groups, Map<String, Integer> chosen) {
		JSONArray options = new JSONArray();
		for (Object g : groups) {
			JSONObject group = (JSONObject) g;
			JSONObject og = new JSONObject();
			og.put("name", group.get("name"));
			og.put("title", group.get("title"));
			og.put("additionId", "");
			og.put("additionInfo", "");
			og.put("additionIds", "");
			og.put("price", 0);
			og.put("displayPrice", "");
			for (String k : new String[] { "isMultiple", "isNeedChoice", "maxChoice", "freeOfSelections",
					"allowAllocateQuantities", "isShowOptionImage" })
				og.put(k, num(group.get(k), 0));
			og.put("extraPrice", dbl(group.get("extraPrice")));
			JSONArray details = new JSONArray();
			for (Object d : (JSONArray) group.get("details")) {
				JSONObject det = (JSONObject) d;
				double price = dbl(det.get("price"));
				int times = chosen.getOrDefault(String.valueOf(det.get("additionId")), 0);
				JSONObject od = new JSONObject();
				od.put("additionId", det.get("additionId"));
				od.put("name", det.get("name"));
				od.put("price", price);
				od.put("displayPrice", price > 0 ? "+" + Stores.money(price) : "");
				od.put("check", times > 0);
				od.put("logoUrl", "");
				od.put("quantity", times);
				od.put("isUniquePrice", price > 0 ? 1 : 0);
				details.add(od);
			}
			og.put("details", details);
			options.add(og);
		}
		return options;
	}

	public static void pizzaFields(Store store, JSONObject p, JSONObject o) {
		JSONObject pizza = (JSONObject) store.data().get("pizza");
		JSONObject prices = (JSONObject) p.get("sizePrices");
		o.put("productToppingType", num(p.get("productToppingType"), 1));
		o.put("productToppingSize", 1);
		o.put("maxTopping", num(pizza.get("maxTopping"), 0));
		o.put("freeTopping", num(pizza.get("freeTopping"), 0));
		o.put("isShowImageExtraOptions", 0);
		JSONArray crusts = new JSONArray();
		for (Object c : (JSONArray) pizza.get("crusts")) {
			JSONObject crust = (JSONObject) c;
			JSONObject oc = new JSONObject();
			oc.put("name", crust.get("name"));
			oc.put("additionId", crust.get("additionId"));
			oc.put("logoUrl", "");
			oc.put("allowAllocateQuantities", 0);
			JSONArray sizes = new JSONArray();
			boolean first = crusts.isEmpty();
			for (Object s : (JSONArray) pizza.get("sizes")) {
				JSONObject size = (JSONObject) s;
				JSONObject os = new JSONObject();
				os.put("additionId", crust.get("additionId") + "" + size.get("extraSizeId"));
				os.put("name", size.get("name"));
				double price = dbl(prices.get(size.get("key")));
				os.put("price", price);
				os.put("displayPrice", Stores.money(price));
				os.put("discountPrice", -1);
				os.put("displayDiscountPrice", "");
				os.put("extraSizeId", size.get("extraSizeId"));
				os.put("defaultSelect", first && Boolean.TRUE.equals(size.get("default")));
				os.put("logoUrl", "");
				os.put("quantity", 1);
				sizes.add(os);
			}
			oc.put("details", sizes);
			crusts.add(oc);
		}
		o.put("extraOptions", crusts);
		o.put("firstWizardOptions", wizardGroups((JSONArray) pizza.get("first")));
		o.put("secondWizardOptions", wizardGroups((JSONArray) pizza.get("second")));
		JSONArray own = (JSONArray) p.get("toppings");
		JSONArray groups = new JSONArray();
		for (Object g : (JSONArray) pizza.get("toppingGroups")) {
			JSONObject group = (JSONObject) g;
			JSONObject og = new JSONObject();
			og.put("name", group.get("name"));
			og.put("allowAllocateQuantities", 1);
			JSONArray details = new JSONArray();
			for (Object t : (JSONArray) group.get("toppings")) {
				JSONObject top = (JSONObject) t;
				boolean mine = own.contains(top.get("additionId"));
				JSONObject od = new JSONObject();
				od.put("additionId", top.get("additionId"));
				od.put("name", top.get("name"));
				JSONObject bySize = (JSONObject) top.get("prices");
				od.put("price", dbl(bySize.get("2")));
				od.put("displayPrice", Stores.money(bySize.get("2")));
				od.put("defaultSelect", mine);
				od.put("quantity", mine ? 1 : 0);
				od.put("logoUrl", "");
				od.put("defautlCopiesNums", num(top.get("copies"), 1));
				od.put("defautlPosition", 2);
				od.put("defautlProduct", mine);
				JSONArray sizeJson = new JSONArray();
				for (Map.Entry<String, Object> e : bySize.entrySet()) {
					JSONObject sj = new JSONObject();
					sj.put("sizeDetailId", e.getKey());
					sj.put("price", dbl(e.getValue()));
					sizeJson.add(sj);
				}
				od.put("extraSizeJson", sizeJson.toJSONString());
				details.add(od);
			}
			og.put("details", details);
			groups.add(og);
		}
		o.put("thirdWizardOptions", groups);
	}

	private static JSONArray wizardGroups(JSONArray groups) {
		JSONArray out = new JSONArray();
		for (Object g : groups) {
			JSONObject group = (JSONObject) g;
			JSONObject og = new JSONObject();
			og.put("name", group.get("name"));
			og.put("allowAllocateQuantities", 0);
			JSONArray details = new JSONArray();
			for (Object d : (JSONArray) group.get("details")) {
				JSONObject det = (JSONObject) d;
				JSONObject od = new JSONObject();
				od.put("additionId", det.get("additionId"));
				od.put("name", det.get("name"));
				od.put("price", 0.0);
				od.put("displayPrice", "");
				od.put("defaultSelect", Boolean.TRUE.equals(det.get("default")));
				od.put("quantity", 1);
				od.put("logoUrl", "");
				details.add(od);
			}
			og.put("details", details);
			out.add(og);
		}
		return out;
	}

	// ---- sale items

	private Object promotionList(Call call) {
		Store store = call.store();
		JSONObject promo = store.find("promotions", "promotionId", call.param("promotionId"));
		JSONObject st = store(call, call.param("storeId"));
		if (promo == null)
			throw new Failure("This promotion has ended.");
		JSONObject o = Envelope.ok();
		long end = promotionEnd(store, promo);
		o.put("promotionName", promo.get("promotionName"));
		o.put("promotionTypeName", promo.get("promotionTypeName"));
		o.put("promotionTime", "Ends " + new java.text.SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US).format(new java.util.Date(end)));
		o.put("promotionEndTime", end);
		o.put("tip", promo.get("tip"));
		o.put("orderFlow", 1);
		JSONArray results = new JSONArray();
		for (Object x : store.list("products")) {
			JSONObject p = (JSONObject) x;
			if (promo.get("promotionId").equals(p.get("promotionId")) && sells(p, st)) {
				JSONObject it = item(store, p, st);
				it.put("canDirectAddToCar", p.get("options") == null && p.get("sizePrices") == null ? 1 : 0);
				results.add(it);
			}
		}
		o.put("allRow", results.size());
		o.put("results", results);
		return o;
	}

	/** A promotion ends endsInHours after the data was loaded. */
	private static long promotionEnd(Store store, JSONObject promo) {
		Map<String, Long> ends = store.state("promotionEnds", LinkedHashMap::new);
		String id = String.valueOf(promo.get("promotionId"));
		if (!ends.containsKey(id))
			ends.put(id, System.currentTimeMillis() + num(promo.get("endsInHours"), 24) * 3600000L);
		return ends.get(id);
	}

	// ---- adding to the cart

	/** "0" when the item may join the cart; otherwise the question whether to clear it first. */
	private Object addFirst(Call call) {
		Store store = call.store();
		String storeId = call.param("storeId", "");
		String id = call.param("productId", "");
		JSONObject p = id.isEmpty() || "init".equals(id) ? null : product(store, id);
		String conflict = conflict(store, call.callerKey(), storeId, p == null ? 0 : num(p.get("source"), 1));
		return conflict == null ? Envelope.ok() : Envelope.fail(conflict);
	}

	/** Why the cart cannot take an item of this store and source (0: any), or null. */
	private static String conflict(Store store, String caller, String storeId, int source) {
		List<JSONObject> cart = store.cart(caller);
		if (cart.isEmpty())
			return null;
		JSONObject line = cart.get(0);
		if (!String.valueOf(line.get("storeId")).equals(storeId))
			return "Your cart holds items from " + line.get("storeName") + ". Clear the cart and add this item?";
		if (source != 0 && num(line.get("source"), 1) != source)
			return source == 2 ? "Catering items are ordered apart from menu items. Clear the cart and add this item?"
					: "Your cart holds catering items. Clear the cart and add this item?";
		return null;
	}

	/** An item with options: additionIds and additionIdNums are parallel lists. */
	private Object add(Call call) {
		call.user();
		Store store = call.store();
		String id = call.param("productId");
		JSONObject st = storeOfProduct(store, id);
		JSONObject p = product(store, id);
		if (st == null || p == null || !sells(p, st))
			throw new Failure("This item is not on the menu.");
		if (p.get("sizePrices") != null)
			throw new Failure("Please choose the crust and size of your pizza.");
		int qty = quantity(call, p);
		JSONArray additions = new JSONArray();
		StringBuilder info = new StringBuilder();
		double options = choose(p, call.param("additionIds", ""), call.param("additionIdNums", ""), additions, info);
		Object sale = p.get("salePrice");
		double base = sale == null ? dbl(p.get("price")) : dbl(sale);
		JSONObject line = newLine(call, st, p, qty, 1, info.toString(), additions);
		line.put("unitPrice", round(base + options));
		if (sale != null)
			line.put("originalUnitPrice", round(dbl(p.get("price")) + options));
		return addLine(call, st, p, line);
	}

	/** A pizza: additionJsonData holds the size, the wizard's choices and the toppings. */
	private Object addGeneral(Call call) {
		call.user();
		Store store = call.store();
		String id = call.param("productId", "");
		JSONObject st = store(call, call.param("storeId"));
		JSONObject p = product(store, id);
		if (p == null || p.get("sizePrices") == null || !sells(p, st) || !st.equals(storeOfProduct(store, id)))
			throw new Failure("This pizza is not on the menu.");
		int qty = quantity(call, p);
		JSONArray additions;
		try {
			additions = (JSONArray) JSONValue.parseWithException(call.param("additionJsonData", "[]"));
		} catch (Exception e) {
			throw new Failure("The pizza's choices cannot be read.");
		}
		JSONObject priced = pizzaChoices(store, p, additions);
		JSONObject line = newLine(call, st, p, qty, (Integer) priced.get("orderFlow"), (String) priced.get("additionInfo"), additions);
		line.put("unitPrice", priced.get("unitPrice"));
		return addLine(call, st, p, line);
	}

	/**
	 * A pizza's choices (additionJsonData: size, wizard choices, toppings) as a line has them:
	 * unitPrice, additionInfo and orderFlow (21 size only, 22 from the wizard).
	 */
	public static JSONObject pizzaChoices(Store store, JSONObject p, JSONArray additions) {
		JSONObject pizza = (JSONObject) store.data().get("pizza");
		JSONObject prices = (JSONObject) p.get("sizePrices");
		JSONObject size = null;
		String crustName = null;
		Map<String, String> choices = new LinkedHashMap<String, String>();
		List<Object[]> toppings = new ArrayList<Object[]>();
		for (Object a : additions) {
			JSONObject add = (JSONObject) a;
			String aid = String.valueOf(add.get("additionId"));
			int n = num(add.get("nums"), 1);
			int pos = num(add.get("position"), 0);
			boolean found = false;
			for (Object c : (JSONArray) pizza.get("crusts"))
				for (Object s : (JSONArray) pizza.get("sizes")) {
					if (aid.equals(((JSONObject) c).get("additionId") + "" + ((JSONObject) s).get("extraSizeId"))) {
						size = (JSONObject) s;
						crustName = String.valueOf(((JSONObject) c).get("name"));
						found = true;
					}
				}
			for (String list : new String[] { "first", "second" })
				for (Object g : (JSONArray) pizza.get(list))
					for (Object d : (JSONArray) ((JSONObject) g).get("details"))
						if (aid.equals(((JSONObject) d).get("additionId"))) {
							choices.put(String.valueOf(((JSONObject) g).get("name")), String.valueOf(((JSONObject) d).get("name")));
							found = true;
						}
			for (Object g : (JSONArray) pizza.get("toppingGroups"))
				for (Object t : (JSONArray) ((JSONObject) g).get("toppings"))
					if (aid.equals(((JSONObject) t).get("additionId"))) {
						toppings.add(new Object[] { t, n, pos });
						found = true;
					}
			if (!found)
				throw new Failure("This choice is not offered with " + p.get("name") + ".");
		}
		if (size == null)
			throw new Failure("Please choose the crust and size of your pizza.");
		int copies = 0;
		for (Object[] t : toppings)
			copies += (Integer) t[1] * num(((JSONObject) t[0]).get("copies"), 1);
		if (copies > num(pizza.get("maxTopping"), 0))
			throw new Failure("A pizza takes at most " + pizza.get("maxTopping") + " toppings.");
		double unit = round(dbl(prices.get(size.get("key"))) + toppingPrice(pizza, p, size, toppings));
		StringBuilder info = new StringBuilder(size.get("name") + " " + crustName);
		for (Map.Entry<String, String> e : choices.entrySet())
			info.append("; ").append(e.getValue());
		String[] sides = { "Whole", "Left", "Whole", "Right" };
		for (Object[] t : toppings)
			info.append("; ").append(t[1]).append("x ").append(((JSONObject) t[0]).get("name"))
					.append((Integer) t[2] == 1 || (Integer) t[2] == 3 ? " (" + sides[(Integer) t[2]] + ")" : "");
		int flow = additions.size() > 1 ? 22 : 21;
		JSONObject o = new JSONObject();
		o.put("unitPrice", unit);
		o.put("additionInfo", info.toString());
		o.put("orderFlow", flow);
		return o;
	}

	/**
	 * The toppings' price as the toppings screen counts it: a product's own toppings are in the
	 * price once; for topping type 1 the copies of its own toppings left off are free for others,
	 * the cheapest (per copy) first; type 2 bills every topping beyond its own.
	 */
	private static double toppingPrice(JSONObject pizza, JSONObject p, JSONObject size, List<Object[]> toppings) {
		JSONArray own = (JSONArray) p.get("toppings");
		int free = 0;
		for (Object g : (JSONArray) pizza.get("toppingGroups"))
			for (Object t : (JSONArray) ((JSONObject) g).get("toppings"))
				if (own.contains(((JSONObject) t).get("additionId")))
					free += num(((JSONObject) t).get("copies"), 1);
		List<double[]> billed = new ArrayList<double[]>(); // price, quantity, copies
		for (Object[] t : toppings) {
			JSONObject top = (JSONObject) t[0];
			int n = (Integer) t[1];
			int c = num(top.get("copies"), 1);
			double price = dbl(((JSONObject) top.get("prices")).get(size.get("extraSizeId")));
			if (own.contains(top.get("additionId"))) {
				free -= c;
				n--;
			}
			if (n > 0)
				billed.add(new double[] { price, n, c });
		}
		double total = 0;
		if (num(p.get("productToppingType"), 1) == 2) {
			for (double[] b : billed)
				total += b[0] * b[1];
			return total;
		}
		billed.sort(Comparator.comparingDouble(b -> b[0] / b[2]));
		for (double[] b : billed) {
			int copies = (int) (b[1] * b[2]);
			if (free <= 0) {
				total += b[0] * b[1];
			} else if (free >= copies) {
				free -= copies;
			} else {
				total += b[0] * (copies - free) / b[2];
				free = 0;
			}
		}
		return total;
	}

	private static int quantity(Call call, JSONObject p) {
		int qty = call.intParam("quantity", 1);
		int min = num(p.get("minOrderQty"), 1);
		if (qty < 1 || qty < min)
			throw new Failure("Please order at least " + Math.max(min, 1) + " of " + p.get("name") + ".");
		return qty;
	}

	private static JSONObject newLine(Call call, JSONObject st, JSONObject p, int qty, int flow, String info, JSONArray additions) {
		Store store = call.store();
		JSONObject line = new JSONObject();
		line.put("carId", store.nextId());
		line.put("productId", storeProductId(st, p));
		line.put("storeId", String.valueOf(st.get("storeId")));
		line.put("storeName", st.get("name"));
		line.put("source", num(p.get("source"), 1));
		line.put("name", p.get("name"));
		line.put("quantity", String.valueOf(qty));
		line.put("minOrderQty", num(p.get("minOrderQty"), 1));
		line.put("isEntree", num(p.get("isEntree"), 0));
		line.put("orderFlow", flow);
		line.put("additionInfo", info);
		line.put("instruction", call.param("instruction", ""));
		line.put("additions", additions);
		JSONObject promo = store.find("promotions", "promotionId", (String) p.get("promotionId"));
		line.put("promotionId", promo == null ? 0 : num(promo.get("promotionId"), 0));
		line.put("promotionName", promo == null ? "" : promo.get("promotionName"));
		line.put("promotionTypeId", promo == null ? 0 : num(promo.get("promotionTypeId"), 0));
		line.put("promotionTypeName", promo == null ? "" : promo.get("promotionTypeName"));
		return line;
	}

	/** Clears the cart when asked, refuses another store's or source's item otherwise, then adds the line. */
	private static Object addLine(Call call, JSONObject st, JSONObject p, JSONObject line) {
		List<JSONObject> cart = call.store().cart(call.callerKey());
		if ("true".equals(call.param("clearFirst", "false")))
			cart.clear();
		String conflict = conflict(call.store(), call.callerKey(), String.valueOf(st.get("storeId")), num(p.get("source"), 1));
		if (conflict != null)
			throw new Failure(conflict);
		price(call.store(), line);
		cart.add(line);
		return Envelope.ok(p.get("name") + " was added to your cart.");
	}

	/** Sets a line's price and display texts from its unitPrice and quantity. */
	public static void price(Store store, JSONObject line) {
		int qty = Integer.parseInt(String.valueOf(line.get("quantity")));
		double unit = dbl(line.get("unitPrice"));
		line.put("price", unit);
		line.put("linePrice", round(unit * qty));
		line.put("displayPrice", Stores.money(unit));
		line.put("unitPriceAll", Stores.money(round(unit * qty)));
		Object original = line.get("originalUnitPrice");
		line.put("disPlayOriginalPrice", original == null ? "" : Stores.money(round(dbl(original) * qty)));
	}

	// ---- helpers

	private static JSONObject store(Call call, String storeId) {
		JSONObject st = call.store().find("stores", "storeId", storeId);
		if (st == null)
			throw new Failure("Please choose a store.");
		return st;
	}

	private static String storeProductId(JSONObject st, JSONObject p) {
		return String.valueOf(Long.parseLong(String.valueOf(st.get("storeId"))) * 1000 + Long.parseLong(String.valueOf(p.get("productId"))));
	}

	/** The store of a store product id, or null. */
	public static JSONObject storeOfProduct(Store store, String id) {
		try {
			return store.find("stores", "storeId", String.valueOf(Long.parseLong(id) / 1000));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The menu product of a store product id, or null. */
	public static JSONObject product(Store store, String id) {
		try {
			return store.find("products", "productId", String.valueOf(Long.parseLong(id) % 1000));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean sells(JSONObject p, JSONObject st) {
		Object ids = p.get("storeIds");
		return ids == null || ((JSONArray) ids).contains(String.valueOf(st.get("storeId")));
	}

	/** A pizza's list price is its price of the default size. */
	private static double listPrice(Store store, JSONObject p) {
		if (p.get("sizePrices") == null)
			return dbl(p.get("price"));
		for (Object s : (JSONArray) ((JSONObject) store.data().get("pizza")).get("sizes"))
			if (Boolean.TRUE.equals(((JSONObject) s).get("default")))
				return dbl(((JSONObject) p.get("sizePrices")).get(((JSONObject) s).get("key")));
		return 0;
	}

	/** The name of the one menu time an item is limited to, "" when served at all times. */
	private static String timeName(Store store, JSONObject p) {
		JSONArray times = (JSONArray) p.get("categoryTimeIds");
		if (times == null || times.size() != 1)
			return "";
		JSONObject t = store.find("menuTimes", "categoryTimeId", String.valueOf(times.get(0)));
		return t == null ? "" : String.valueOf(t.get("name"));
	}

	/**
	 * The options chosen for an item (additionIds and additionIdNums are parallel lists): checks
	 * them against its option groups, adds them to additions and their names to info, and gives
	 * their price.
	 */
	public static double choose(JSONObject p, String additionIds, String additionIdNums, JSONArray additions,
			StringBuilder info) {
		String[] ids = split(additionIds);
		String[] nums = split(additionIdNums);
		double options = 0;
		JSONArray groups = p.get("options") == null ? new JSONArray() : (JSONArray) p.get("options");
		List<String> known = new ArrayList<String>();
		for (Object g : groups) {
			JSONObject group = (JSONObject) g;
			boolean allocate = num(group.get("allowAllocateQuantities"), 0) == 1;
			double price = 0;
			int chosen = 0;
			int extra = 0;
			List<String> names = new ArrayList<String>();
			for (Object d : (JSONArray) group.get("details")) {
				JSONObject det = (JSONObject) d;
				known.add(String.valueOf(det.get("additionId")));
				int n = 0;
				for (int i = 0; i < ids.length; i++)
					if (ids[i].equals(det.get("additionId")))
						n += i < nums.length ? Integer.parseInt(nums[i]) : 1;
				if (n <= 0)
					continue;
				double each = dbl(det.get("price"));
				if (!allocate)
					price += each;
				else if (each > 0)
					price += n * each;
				else
					extra += n;
				chosen += n;
				names.add(allocate ? n + "x " + det.get("name") : String.valueOf(det.get("name")));
				JSONObject a = new JSONObject();
				a.put("additionId", det.get("additionId"));
				a.put("nums", n);
				a.put("position", 0);
				additions.add(a);
			}
			price += Math.max(0, extra - num(group.get("freeOfSelections"), 0)) * dbl(group.get("extraPrice"));
			if (chosen == 0 && num(group.get("isNeedChoice"), 0) == 1)
				throw new Failure("Please choose " + group.get("name") + ".");
			int max = num(group.get("maxChoice"), 0);
			if (max > 0 && chosen > max)
				throw new Failure("Choose at most " + max + " " + group.get("name") + ".");
			if (!names.isEmpty())
				info.append(info.length() == 0 ? "" : "; ").append(group.get("name")).append(": ").append(String.join(", ", names));
			options += round(price);
		}
		for (String a : ids)
			if (!known.contains(a))
				throw new Failure("This choice is not offered with " + p.get("name") + ".");
		return options;
	}

	private static String[] split(String csv) {
		return csv.trim().isEmpty() ? new String[0] : csv.trim().split("\\s*,\\s*");
	}

	static int num(Object v, int def) {
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return Integer.parseInt(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static double dbl(Object v) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		try {
			return Double.parseDouble(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}
}
