/*
 * Robolectric tests that drive the ordering screens against the in-process test server and then
 * check both the shown texts and the records the server stored. Each test seeds the server store
 * through the static helpers here, signs in, and walks the screens by clicking views and reading
 * private popup fields. The store is shared with the server side, so every write to it holds the
 * store's monitor. Screen changes are followed through the started-activity queue of the shadowed
 * activity, and results of activities started for a result are fed back by hand.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.OrdersArea;

/** The cart, placing orders (pickup, delivery, dine-in, discounts, tip), their history, favourite and usual orders; card payments are in OrdersPayTest. */
public class OrdersTest extends AppTestCase {

	/** A cart line with the fields the cart screens read (vo.CarVo, vo.OrderVO). */
	static JSONObject line(String carId, String name, String unitPrice, int quantity) {
		// The keys and value types (quantity as a string, price as display text) mirror what the
		// cart screens parse; productId is derived as "p" plus carId, so two lines with the same
		// carId share a product id.
		JSONObject o = new JSONObject();
		o.put("carId", carId);
		o.put("productId", "p" + carId);
		o.put("storeId", "1");
		o.put("source", 1);
		o.put("name", name);
		o.put("additionInfo", "");
		o.put("quantity", String.valueOf(quantity));
		o.put("displayPrice", unitPrice);
		o.put("orderFlow", 1);
		o.put("isEntree", 0);
		o.put("minOrderQty", 0);
		return o;
	}

	/** Every store open around the clock, so that time slots exist whenever the test runs. */
	static void openAllDay() {
		// Replaces any existing hours of every store in the list, giving each weekday one range
		// whose start and end are both "00:00".
		for (Object s : server.store().list("stores")) {
			JSONObject hours = new JSONObject();
			for (String day : new String[] { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" }) {
				JSONArray range = new JSONArray();
				range.add("00:00");
				range.add("00:00");
				JSONArray ranges = new JSONArray();
				ranges.add(range);
				hours.put(day, ranges);
			}
			((JSONObject) s).put("hours", hours);
		}
	}

	/** Signs in from home, fills the cart and opens it through the left tab. */
	static ShoppingCartActivity cart(DesktopActivity home, JSONObject... lines) {
		// Signing in comes first, so the cart the server keeps for user "1" is the one the screen
		// then loads.
		signIn(home);
		// The lines are appended to the server's own cart list under the store's monitor, the same
		// lock every helper here takes before writing the store.
		List<JSONObject> cart = server.store().cart("1");
		synchronized (server.store()) {
			for (JSONObject l : lines)
				cart.add(l);
		}
		home.findViewById(R.id.rbTabCartList).performClick();
		ShoppingCartActivity activity = next(home, ShoppingCartActivity.class);
		// The cart counts as loaded once the first line's name is shown; with no lines, the check
		// looks for an empty text instead.
		waitUntil(() -> texts(activity).contains(lines.length == 0 ? "" : (String) lines[0].get("name")));
		return activity;
	}

	/** A row of a list as its adapter makes it, with its listeners. */
	static View row(ListView list, int position) {
		// Header and footer wrappers are peeled off, so position counts the adapter's own items
		// and not the list's header rows.
		android.widget.ListAdapter a = list.getAdapter();
		while (a instanceof android.widget.WrapperListAdapter)
			a = ((android.widget.WrapperListAdapter) a).getWrappedAdapter();
		// A fresh view with a null convertView carries the click listeners the adapter binds, so
		// clicking it acts as a tap on that item without the ListView's item-click handling.
		return a.getView(position, null, list);
	}

	/** Taps the confirm (last) button of the latest dialog. */
	static void confirm() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Assumes a dialog is showing; with none, getLatestDialog gives null and the call fails.
		Button last = lastButton(d.getWindow().getDecorView());
		last.performClick();
	}

	/**
	 * Walks the view tree depth first and lets each later visible Button replace an earlier one,
	 * so the result is the last in drawing order, or null when there is none; only the button's
	 * own visibility is checked, not its parents'.
	 */
	private static Button lastButton(View v) {
		Button found = null;
		if (v instanceof Button && v.getVisibility() == View.VISIBLE)
			found = (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = lastButton(((ViewGroup) v).getChildAt(i));
				if (b != null)
					found = b;
			}
		}
		return found;
	}

	/** From the cart: the order type, Next, and the first date and time offered. */
	static PlaceOrderActivity pickup(ShoppingCartActivity cart) throws Exception {
		// Pickup needs a time before it can be placed, so the time is chosen as part of reaching
		// the screen.
		PlaceOrderActivity place = orderType(cart, R.id.layout_pickup, PlaceOrderActivity.class);
		pickTime(place);
		return place;
	}

	/** Picks the first date and the first time that the order screen's popups offer. */
	static void pickTime(android.app.Activity screen) throws Exception {
		// The date popup has to be showing before its list is read, and the date has to be
		// confirmed with OK before a time is tapped from the time popup's grid.
		screen.findViewById(R.id.tvAdvancedPickUpDate).performClick();
		Object popups = field(screen, "mPopupWindowUtil");
		waitUntil(() -> ((android.widget.PopupWindow) field(popups, "popupDateWindow")).isShowing());
		View dates = ((android.widget.PopupWindow) field(popups, "popupDateWindow")).getContentView();
		row((ListView) dates.findViewById(R.id.lsvPopopMenuList), 0).performClick();
		dates.findViewById(R.id.btnPopuOk).performClick();
		View times = ((android.widget.PopupWindow) field(popups, "popupTimeWindow")).getContentView();
		android.widget.GridView grid = (android.widget.GridView) times.findViewById(R.id.gvPopopMenuList);
		grid.getAdapter().getView(0, null, grid).performClick();
	}

	/**
	 * Reads a private field by reflection; getDeclaredField finds only fields declared on the
	 * object's own class, so an inherited field fails with NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** From the cart: the order type (layout_pickup / layout_delivery / layout_din) and Next. */
	static <T extends android.app.Activity> T orderType(ShoppingCartActivity cart, int type, Class<T> screen) {
		// The order type has to be selected before Next, because Next decides which screen to
		// start from that selection.
		cart.findViewById(type).performClick();
		cart.findViewById(R.id.btnShoppingCartNext).performClick();
		// Waiting for a started activity first keeps next from reading an empty queue while the
		// cart is still checking the order.
		waitUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
		return next(cart, screen);
	}

	/** A delivery address of the seeded user, as the account area keeps it. */
	static JSONObject address(boolean isDefault) {
		// addressId "701" is the value the delivery test later expects on the stored order.
		JSONObject a = new JSONObject();
		for (String[] kv : new String[][] { { "addressId", "701" }, { "firstName", "Dana" }, { "lastName", "Rivera" },
				{ "phone", "5125550199" }, { "address", "5 Oak St" }, { "city", "Austin" }, { "state", "TX" },
				{ "zipCode", "78704" }, { "detailAddress", "5 Oak St, Austin, TX 78704" } })
			a.put(kv[0], kv[1]);
		a.put("isDefault", isDefault);
		synchronized (server.store()) {
			// Added under the store's monitor to the account area's address list for user "1";
			// calling it twice adds two entries with the same id.
			backend.AccountArea.addresses(server.store(), "1").add(a);
		}
		return a;
	}

	@Test
	public void deliveryOrderAsapWithFee() throws Exception {
		// Opening the stores makes the ASAP option and the time slots available.
		openAllDay();
		// A default address is chosen by the delivery screen on its own, so no address screen is
		// needed here.
		address(true);
		DeliverOrderActivity deliver = orderType(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1)),
				R.id.layout_delivery, DeliverOrderActivity.class);
		waitUntil(() -> texts(deliver).contains("5 Oak St, Austin, TX 78704"));
		assertTrue(((android.widget.RadioButton) deliver.findViewById(R.id.rbtDeliveryASAP)).isChecked());
		// $12.50, tax $1.03, fee $2.99 and the 15 % tip $1.88
		waitUntil(() -> texts(deliver).contains("$18.40"));
		deliver.findViewById(R.id.btnPlaceOrderContinue).performClick();
		waitUntil(() -> shadowOf(deliver).peekNextStartedActivity() != null);
		// With a fresh store only one order exists, so the first value is the order just placed.
		JSONObject order = OrdersArea.state(server.store()).orders.values().iterator().next();
		// Type 2 is the delivery type, the same field where dine-in gives 3 and the seeded pickup
		// orders 1.
		assertEquals(2, order.get("type"));
		assertEquals("701", order.get("addressId"));
		assertEquals(2.99, order.get("deliveryFee"));
		next(deliver, OrderHistoryActivity.class);
	}

	@Test
	public void dineInOrderWithTable() throws Exception {
		openAllDay();
		DineInOrderActivity dine = orderType(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1)), R.id.layout_din,
				DineInOrderActivity.class);
		// Dine-in asks for a time just like pickup, using the same popups.
		pickTime(dine);
		((android.widget.EditText) dine.findViewById(R.id.etTableNumber)).setText("12");
		dine.findViewById(R.id.btnPlaceOrderContinue).performClick();
		waitUntil(() -> shadowOf(dine).peekNextStartedActivity() != null);
		JSONObject order = OrdersArea.state(server.store()).orders.values().iterator().next();
		assertEquals(3, order.get("type"));
		assertEquals("12", order.get("tableNumber"));
		next(dine, OrderHistoryActivity.class);
	}

	@Test
	public void orderScreenChecks() throws Exception {
		openAllDay();
		ShoppingCartActivity cart = cart(home(), line("11", "Garlic Knots", "$4.00", 1));
		// Dine-in: a time, then a name.
		DineInOrderActivity dine = orderType(cart, R.id.layout_din, DineInOrderActivity.class);
		dine.findViewById(R.id.btnPlaceOrderContinue).performClick();
		assertEquals("Please choose a dine-in time.", ShadowToast.getTextOfLatestToast());
		pickTime(dine);
		((android.widget.EditText) dine.findViewById(R.id.etFirstName)).setText("");
		dine.findViewById(R.id.btnPlaceOrderContinue).performClick();
		assertEquals("Please enter your first name.", ShadowToast.getTextOfLatestToast());
		// Delivery: no default address, so none is chosen.
		DeliverOrderActivity deliver = orderType(cart, R.id.layout_delivery, DeliverOrderActivity.class);
		waitUntil(() -> texts(deliver).contains("Choose a delivery address"));
		deliver.findViewById(R.id.btnPlaceOrderContinue).performClick();
		assertEquals("Please choose a delivery address.", ShadowToast.getTextOfLatestToast());
		// The address screen: pick the address; the server refuses a delivery below its minimum.
		address(false);
		deliver.findViewById(R.id.txtDeliverAddress).performClick();
		com.taltador.android.qis.ui.qisDeliveryAddressAct book = next(deliver, com.taltador.android.qis.ui.qisDeliveryAddressAct.class);
		ListView rows = ((com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView) book.findViewById(R.id.lvPtr))
				.getRefreshableView();
		// More than one adapter item is waited for, since the list can show items besides the
		// seeded address.
		waitUntil(() -> rows.getAdapter().getCount() > 1);
		row(rows, 0).performClick();
		book.findViewById(R.id.btnDone).performClick();
		// Robolectric does not hand results back on its own, so the address screen's result intent
		// is passed to the delivery screen by hand.
		shadowOf(deliver).receiveResult(shadowOf(deliver).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, shadowOf(book).getResultIntent());
		// The chosen address comes back, but $4.00 is below the server's delivery minimum, so a
		// refusal toast appears while the address stays shown.
		waitUntil(() -> "Delivery orders need a subtotal of at least $10.00.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(texts(deliver).contains("5 Oak St, Austin, TX 78704"));
		// Back from the address screen before its list has come: the chosen address stays.
		deliver.findViewById(R.id.txtDeliverAddress).performClick();
		android.content.Intent again = shadowOf(deliver).getNextStartedActivityForResult().intent;
		// The address screen is only created, not resumed, so its list has not loaded when Back is
		// pressed.
		book = org.robolectric.Robolectric.buildActivity(com.taltador.android.qis.ui.qisDeliveryAddressAct.class, again).create().get();
		book.findViewById(R.id.btnLeft).performClick();
		// Whatever result code and intent Back left behind are delivered, which proves a cancelled
		// choice does not clear the earlier one.
		shadowOf(deliver).receiveResult(again, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
		// runFor gives pending work time to run before the address is checked again.
		runFor(200);
		assertTrue(texts(deliver).contains("5 Oak St, Austin, TX 78704"));
		// Scheduled delivery needs a time.
		((android.widget.RadioButton) deliver.findViewById(R.id.rbtDeliveryScheduled)).setChecked(true);
		deliver.findViewById(R.id.btnPlaceOrderContinue).performClick();
		assertEquals("Please choose a delivery time.", ShadowToast.getTextOfLatestToast());
		assertTrue(OrdersArea.state(server.store()).orders.isEmpty());
	}

	/** Saves coupon couponId for the seeded user, as a coupon reward exchanged for points does. */
	static void savedCoupon(String couponId) {
		// The exchange record links user "1" to the coupon through relatedId; the coupon itself is
		// expected to exist in the seeded data.
		JSONObject exchange = new JSONObject();
		exchange.put("exchangeId", "x" + couponId);
		exchange.put("userId", "1");
		exchange.put("relatedId", couponId);
		synchronized (server.store()) {
			// Held under the store's monitor, like every other write to the server store here.
			server.store().list("rewardExchanges").add(exchange);
		}
	}

	/** Opens the order screen's coupon popup and takes its first coupon. */
	static void chooseCoupon(android.app.Activity screen) throws Exception {
		screen.findViewById(R.id.txtCheckoutSelecCoupon).performClick();
		View popup = ((android.widget.PopupWindow) field(field(screen, "mPopupWindowUtil"), "popupCouponWindow")).getContentView();
		row((ListView) popup.findViewById(R.id.lsvPopopMenuList), 0).performClick();
		popup.findViewById(R.id.btnPopuOk).performClick();
	}

	@Test
	public void couponOnPickupOrder() throws Exception {
		openAllDay();
		savedCoupon("2");
		PlaceOrderActivity place = pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 2)));
		// The "Choose a coupon" prompt shows only after the screen has loaded the saved coupons,
		// so the popup is not opened too early.
		waitUntil(() -> texts(place).contains("Choose a coupon"));
		chooseCoupon(place);
		// $25.00 less $5.00, tax $1.65 on $20.00, the 15 % tip $3.75
		waitUntil(() -> texts(place).contains("$25.40"));
		assertTrue(texts(place).contains("$5 Off Any Large Pizza"));
		place.findViewById(R.id.btnPlaceOrderContinue).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		JSONObject order = OrdersArea.state(server.store()).orders.values().iterator().next();
		assertEquals(5.0, order.get("discount"));
		assertEquals(25.4, order.get("payment"));
		// The coupon is used: the order screens offer it no more.
		assertTrue(savedCoupons().isEmpty());
	}

	@Test
	public void couponTappedTwiceIsNotApplied() throws Exception {
		openAllDay();
		savedCoupon("2");
		PlaceOrderActivity place = pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 2)));
		waitUntil(() -> texts(place).contains("Choose a coupon"));
		// The popup is opened by hand instead of through chooseCoupon, so that its first row can
		// be tapped twice.
		place.findViewById(R.id.txtCheckoutSelecCoupon).performClick();
		View popup = ((android.widget.PopupWindow) field(field(place, "mPopupWindowUtil"), "popupCouponWindow")).getContentView();
		ListView coupons = (ListView) popup.findViewById(R.id.lsvPopopMenuList);
		// A second tap on the same row clears the choice, so OK confirms no coupon and the order
		// carries no discount.
		row(coupons, 0).performClick();
		row(coupons, 0).performClick();
		popup.findViewById(R.id.btnPopuOk).performClick();
		// A fixed wait, since no text changes here that could be waited for.
		runFor(2000);
		place.findViewById(R.id.btnPlaceOrderContinue).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		JSONObject order = OrdersArea.state(server.store()).orders.values().iterator().next();
		// Compared as a number with a tolerance, since the stored value may come back as an
		// integer or a double.
		assertEquals(0.0, ((Number) order.get("discount")).doubleValue(), 0.001);
	}

	/** The coupon list that the order screens load. */
	private static List<?> savedCoupons() throws Exception {
		// The token of the signed-in session goes in the query, so this has to run after signIn;
		// the reply's "results" array is the list given back.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl()
				+ "/coupons/list/my?token=" + com.taltador.android.qis.app.AccessToken.getToken() + "&online=true&storeId=1&page=1&pageSize=15").openConnection();
		c.setRequestProperty("Accept", "application/json");
		JSONObject o = (JSONObject) net.minidev.json.JSONValue.parse(c.getInputStream());
		return (List<?>) o.get("results");
	}

	@Test
	public void promoCodeAndTypedTip() throws Exception {
		openAllDay();
		PlaceOrderActivity place = pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 2)));
		// No saved coupon: the promo code box shows by itself.
		((android.widget.EditText) place.findViewById(R.id.etPromoCode)).setText("PIZZA5");
		place.findViewById(R.id.btnApplyPromo).performClick();
		waitUntil(() -> texts(place).contains("PIZZA5"));
		((android.widget.EditText) place.findViewById(R.id.etTip)).setText("2.5");
		// $25.00 less $5.00, tax $1.65, the typed tip $2.50
		waitUntil(() -> texts(place).contains("$24.15"));
		place.findViewById(R.id.btnPlaceOrderContinue).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		JSONObject order = OrdersArea.state(server.store()).orders.values().iterator().next();
		assertEquals(5.0, order.get("discount"));
		assertEquals(2.5, order.get("tip"));
	}

	@Test
	public void loyaltyPointsOnPickupOrder() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("arrivedWithPoint", "1");
		PlaceOrderActivity place = pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 2)));
		place.findViewById(R.id.linUseLoyalty).performClick();
		((android.widget.EditText) place.findViewById(R.id.etInputLoyalty)).setText("100");
		place.findViewById(R.id.btnApplyLoyalty).performClick();
		// 100 points at 10 a dollar: $25.00 less $10.00, tax $1.24, the 15 % tip $3.75
		waitUntil(() -> texts(place).contains("$19.99"));
		place.findViewById(R.id.btnPlaceOrderContinue).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		// Placing the order takes the points off the server's balance for user "1", which then has
		// to be 20.
		assertEquals(20, server.store().user("1").get("points"));
	}

	@Test
	public void discountChecks() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("arrivedWithPoint", "1");
		savedCoupon("2");
		JSONObject knots = line("11", "Garlic Knots", "$4.00", 1);
		// Moving the line to store 3 sets up both refusals: the coupon is not valid there, and
		// $4.00 is under the promo code's minimum.
		knots.put("storeId", "3");
		PlaceOrderActivity place = pickup(cart(home(), knots));
		waitUntil(() -> texts(place).contains("Choose a coupon"));
		// Coupon 2 is taken at stores 1 and 2 only.
		chooseCoupon(place);
		waitUntil(() -> "This coupon cannot be used at this store.".equals(ShadowToast.getTextOfLatestToast()));
		// With a saved coupon the promo box starts hidden, so its row is tapped first to show it.
		place.findViewById(R.id.linUsePromoCode).performClick();
		android.widget.EditText code = (android.widget.EditText) place.findViewById(R.id.etPromoCode);
		code.setText("NOPE");
		place.findViewById(R.id.btnApplyPromo).performClick();
		waitUntil(() -> "This promotion code is not valid.".equals(ShadowToast.getTextOfLatestToast()));
		code.setText("PIZZA5");
		place.findViewById(R.id.btnApplyPromo).performClick();
		waitUntil(() -> "This code needs an order of at least $15.00.".equals(ShadowToast.getTextOfLatestToast()));
		// Points are capped at the subtotal's worth ($4.00 at 10 a dollar).
		place.findViewById(R.id.linUseLoyalty).performClick();
		android.widget.EditText points = (android.widget.EditText) place.findViewById(R.id.etInputLoyalty);
		// $4.00 at 10 points a dollar allows at most 40 points, so the box rewrites a typed 100 to
		// 40 straight away, with no Apply needed.
		points.setText("100");
		assertEquals("40", points.getText().toString());
		assertTrue(texts(place).contains("($4.00)"));
	}

	/** A Caesar Salad (store 1) with grilled chicken, as the menu puts it in the cart. */
	static JSONObject salad() {
		// The display price is left empty and unitPrice is set first, because MenuArea.price fills
		// the line's prices from the product and its additions.
		JSONObject l = line("21", "Caesar Salad", "", 1);
		l.put("productId", "1301");
		l.put("minOrderQty", 1);
		l.put("additionInfo", "Add Protein: Grilled Chicken");
		JSONObject a = new JSONObject();
		a.put("additionId", "3011");
		a.put("nums", 1);
		a.put("position", 0);
		JSONArray additions = new JSONArray();
		additions.add(a);
		l.put("additions", additions);
		l.put("unitPrice", 9.99);
		backend.MenuArea.price(server.store(), l);
		return l;
	}

	@Test
	public void editCartLineOptionsAndQuantity() {
		ShoppingCartActivity cart = cart(home(), salad());
		row((ListView) cart.findViewById(R.id.lsvShoppingGoods), 0).performClick();
		OrderCarDetailsActivity edit = next(cart, OrderCarDetailsActivity.class);
		waitUntil(() -> texts(edit).contains("Grilled Chicken"));
		assertTrue(texts(edit).contains("$9.99"));
		// Going from chicken to shrimp and adding one more gives 2 x $10.99 = $21.98, so shrimp
		// costs $1.00 more than chicken.
		OrderMenuTest.choose(edit, "Add Protein", "Shrimp");
		edit.findViewById(R.id.btnMenuDetailAdd).performClick();
		assertTrue(texts(edit).contains("$21.98"));
		edit.findViewById(R.id.btnMenuDetailAddCart).performClick();
		waitUntil(() -> edit.isFinishing());
		// The edit screen writes back to the same server cart line, so index 0 is still the edited
		// line.
		JSONObject saved = server.store().cart("1").get(0);
		assertEquals("2", saved.get("quantity"));
		assertEquals("Add Protein: Shrimp", saved.get("additionInfo"));
		assertEquals("$21.98", saved.get("unitPriceAll"));
	}

	/** A Build a Combo (store 1) with one side, within its two free ones, opened from the cart. */
	@Test
	public void editComboLineWithinItsFreeSides() {
		JSONObject l = line("41", "Build a Combo", "", 1);
		l.put("productId", "1601");
		l.put("minOrderQty", 1);
		JSONArray additions = new JSONArray();
		// Three additions with count 1, each at position 0, priced together by MenuArea.price.
		for (String id : new String[] { "6011", "6021", "6031" }) {
			JSONObject a = new JSONObject();
			a.put("additionId", id);
			a.put("nums", 1);
			a.put("position", 0);
			additions.add(a);
		}
		l.put("additions", additions);
		l.put("unitPrice", 11.99);
		backend.MenuArea.price(server.store(), l);
		ShoppingCartActivity cart = cart(home(), l);
		row((ListView) cart.findViewById(R.id.lsvShoppingGoods), 0).performClick();
		OrderCarDetailsActivity edit = next(cart, OrderCarDetailsActivity.class);
		waitUntil(() -> texts(edit).contains("Garlic Knot"));
		// The texts are the failure message; the line must keep its $11.99 and never show the
		// $10.99 price.
		assertTrue(texts(edit), texts(edit).contains("$11.99") && !texts(edit).contains("$10.99"));
	}

	/** A medium hand-tossed Pepperoni Pizza (store 1), as the pizza screen puts it in the cart. */
	static JSONObject pizza() {
		JSONObject l = line("31", "Pepperoni Pizza", "", 1);
		l.put("productId", "1101");
		// orderFlow 21 makes the cart open the pizza screen instead of the general item screen.
		l.put("orderFlow", 21);
		l.put("minOrderQty", 1);
		JSONObject size = new JSONObject();
		size.put("additionId", "112");
		size.put("nums", 1);
		size.put("position", 0);
		JSONArray additions = new JSONArray();
		additions.add(size);
		l.put("additions", additions);
		// The pizza's derived choice fields are worked out from product 1101 and the size addition
		// and merged into the line before pricing.
		l.putAll(backend.MenuArea.pizzaChoices(server.store(), backend.MenuArea.product(server.store(), "1101"), additions));
		backend.MenuArea.price(server.store(), l);
		return l;
	}

	@Test
	public void editPizzaLineCrustAndSize() {
		ShoppingCartActivity cart = cart(home(), pizza());
		// The cart shows the price worked out by MenuArea.price for the medium hand-tossed size.
		assertTrue(texts(cart).contains("$12.99"));
		row((ListView) cart.findViewById(R.id.lsvShoppingGoods), 0).performClick();
		PizzaMenuDetailsActivity edit = next(cart, PizzaMenuDetailsActivity.class);
		waitUntil(() -> texts(edit).contains("Size: Medium 12\""));
		assertTrue(texts(edit).contains("Crust: Hand Tossed"));
		OrderMenuTest.choose(edit, "Crust", "Thin Crust");
		OrderMenuTest.choose(edit, "Size", "Large 14\"");
		edit.findViewById(R.id.btnMenuDetailAddCart).performClick();
		waitUntil(() -> edit.isFinishing());
		JSONObject saved = server.store().cart("1").get(0);
		assertEquals("Large 14\" Thin Crust", saved.get("additionInfo"));
		assertEquals("$15.99", saved.get("unitPriceAll"));
		// Changing the size replaces the first addition's id in place, so the size is still the
		// first addition.
		assertEquals("123", ((JSONObject) ((JSONArray) saved.get("additions")).get(0)).get("additionId"));
	}

	@Test
	public void editWizardPizzaLineToppings() {
		// Built in the wizard: medium hand tossed, 2x Italian Sausage on the left, Mushrooms.
		JSONArray additions = new JSONArray();
		// Each row is additionId, count, position; the one with count 2 and position 1 is the
		// doubled left-side topping.
		for (Object[] a : new Object[][] { { "112", 1, 0 }, { "21", 1, 0 }, { "31", 1, 0 }, { "41", 1, 0 }, { "52", 2, 1 }, { "61", 1, 0 } }) {
			JSONObject o = new JSONObject();
			o.put("additionId", a[0]);
			o.put("nums", a[1]);
			o.put("position", a[2]);
			additions.add(o);
		}
		JSONObject l = line("32", "Build Your Own Pizza", "", 1);
		l.put("productId", "1100");
		l.put("additions", additions);
		// The built pizza is product 1100, and its choices come from all six additions, so the
		// cart reopens it in the crust and size screen.
		l.putAll(backend.MenuArea.pizzaChoices(server.store(), backend.MenuArea.product(server.store(), "1100"), additions));
		backend.MenuArea.price(server.store(), l);
		ShoppingCartActivity cart = cart(home(), l);
		row((ListView) cart.findViewById(R.id.lsvShoppingGoods), 0).performClick();
		MenuCrustSizeActivity crust = next(cart, MenuCrustSizeActivity.class);
		waitUntil(() -> texts(crust).contains("Thin Crust"));
		// The flow crust → sauce and cheese → toppings is walked without changes, so each screen
		// keeps what the line chose.
		crust.findViewById(R.id.btnSelectSauceCheese).performClick();
		MenuSauceCheeseActivity sauce = next(crust, MenuSauceCheeseActivity.class);
		sauce.findViewById(R.id.btnSelectToppings).performClick();
		MenuToppingsActivity toppings = next(sauce, MenuToppingsActivity.class);
		// The line's toppings are chosen again: medium 11.99 + sausage 2 x 1.50 + mushrooms 1.00
		assertEquals("$15.99", ((android.widget.TextView) toppings.findViewById(R.id.tvTotalPrice)).getText().toString());
		android.widget.GridView tabs = (android.widget.GridView) toppings.findViewById(R.id.mgvToppingType);
		// The second topping tab is opened so that Onions is in the list; adding it raises $15.99
		// by $1.00 to $16.99.
		tabs.getAdapter().getView(1, null, tabs).performClick();
		OrderMenuTest.tapRow(toppings.findViewById(R.id.lvToppings), "Onions");
		assertEquals("$16.99", ((android.widget.TextView) toppings.findViewById(R.id.tvTotalPrice)).getText().toString());
		toppings.findViewById(R.id.btnAddToCart).performClick();
		waitUntil(() -> toppings.isFinishing());
		JSONObject saved = server.store().cart("1").get(0);
		assertEquals("$16.99", saved.get("unitPriceAll"));
		// additionInfo is rebuilt from every choice in wizard order, with the count and side on
		// each topping.
		assertEquals("Medium 12\" Hand Tossed; Normal Bake; Tomato Sauce; Regular Cheese; 2x Italian Sausage (Left); 1x Mushrooms; 1x Onions",
				saved.get("additionInfo"));
	}

	/** The first view of the given type under the view, or null. */
	static <T extends View> T find(View v, Class<T> type) {
		// Checks the view itself first and then its children depth first, so the result is the
		// first match in drawing order.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void upsellAddsToCart() {
		ShoppingCartActivity cart = cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1));
		ViewGroup more = (ViewGroup) cart.findViewById(R.id.lvNeedMore);
		// The suggestions are views added straight into the layout, so three children means they
		// have all loaded.
		waitUntil(() -> more.getChildCount() == 3);
		View knots = more.getChildAt(0);
		assertTrue(OrderMenuTest.viewTexts(knots).contains("Garlic Knots"));
		assertTrue(OrderMenuTest.viewTexts(knots).contains("$3.99"));
		knots.findViewById(R.id.vAddToCart).performClick();
		// The tapped suggestion leaves the list and its $3.99 is added: 12.50 + 3.99 = $16.49.
		waitUntil(() -> more.getChildCount() == 2 && texts(cart).contains("$16.49"));
		// The new line is appended after the existing one, so index 1 is the upsell item.
		assertEquals("1202", server.store().cart("1").get(1).get("productId"));
	}

	@Test
	public void saveCartAsUsual() {
		ShoppingCartActivity cart = cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1));
		// The second right-hand title button opens the naming dialog.
		cart.findViewById(R.id.imgRightSecond).performClick();
		android.widget.EditText name = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				android.widget.EditText.class);
		// An empty name must be rejected with a toast while the dialog stays open, so the same
		// EditText is used again.
		name.setText("");
		confirm();
		assertEquals("Please name your favorite order", ShadowToast.getTextOfLatestToast());
		name.setText("Friday night");
		confirm();
		waitUntil(() -> "\"Friday night\" was saved to your favorite orders.".equals(ShadowToast.getTextOfLatestToast()));
		// The saved cart is kept among the server's favourites, holding the cart's single line.
		JSONObject usual = OrdersArea.state(server.store()).favorites.values().iterator().next();
		assertEquals("Friday night", usual.get("name"));
		assertEquals(1, ((JSONArray) usual.get("lines")).size());
	}

	/** Signs in from home and opens My Profile's row of the given name. */
	static android.app.Activity profileRow(DesktopActivity home, String name, Class<? extends android.app.Activity> screen) {
		signIn(home);
		home.findViewById(R.id.rbTabMyProfile).performClick();
		// Waiting until the profile screen has started keeps next from reading an empty queue.
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		com.taltador.android.qis.me.MyProfileActivity profile = next(home, com.taltador.android.qis.me.MyProfileActivity.class);
		OrderMenuTest.tapRow(profile.findViewById(R.id.lvMoreAboutOrder), name);
		return next(profile, screen);
	}

	/** A favourite order of the seeded user holding the lines, as the server keeps it. */
	static void favorite(String id, String name, JSONObject... lines) {
		JSONObject f = new JSONObject();
		f.put("favoriteId", id);
		// The same id is stored under both key names, so screens that read either one find the
		// record.
		f.put("usualId", id);
		f.put("name", name);
		f.put("userId", "1");
		f.put("storeId", "1");
		f.put("storeName", "Taltador Pizza Congress Ave");
		f.put("displayTime", "12/01/2026 6:30 PM");
		// A new array holds the same line objects, so later changes to a line show in the
		// favourite too.
		JSONArray copy = new JSONArray();
		for (JSONObject l : lines)
			copy.add(l);
		f.put("lines", copy);
		synchronized (server.store()) {
			OrdersArea.state(server.store()).favorites.put(id, f);
		}
	}

	/** A paid-in-store pickup order of the seeded user at store 1 holding the lines. */
	static void pastOrder(String id, JSONObject... lines) {
		JSONObject o = new JSONObject();
		// The current time is used for both fields, so the order is the newest in the history
		// whenever the test runs.
		long now = System.currentTimeMillis();
		// The amounts match one $12.50 line: payment 13.53 is 12.50 plus tax 1.03, with no fee,
		// discount or tip.
		Object[][] kv = { { "orderId", id }, { "orderNum", "T" + id }, { "userId", "1" }, { "storeId", "1" }, { "type", 1 },
				{ "status", "1" }, { "createTime", now }, { "time", now }, { "firstName", "Dana" }, { "phone", "5125550199" },
				{ "tableNumber", "" }, { "addressId", "" }, { "instructionToDriver", "" }, { "subTotal", 12.5 }, { "tax", 1.03 },
				{ "deliveryFee", 0.0 }, { "discount", 0.0 }, { "isPoint", 0 }, { "tip", 0.0 }, { "payment", 13.53 }, { "cardNum", "" } };
		for (Object[] e : kv)
			o.put((String) e[0], e[1]);
		JSONArray copy = new JSONArray();
		for (JSONObject l : lines)
			copy.add(l);
		o.put("lines", copy);
		synchronized (server.store()) {
			OrdersArea.state(server.store()).orders.put(id, o);
		}
	}

	@Test
	public void favoriteOrderBackInCartFromProfile() {
		favorite("801", "Friday night", line("11", "Pepperoni Pizza", "$12.50", 2));
		DesktopActivity home = home();
		com.taltador.android.qis.me.FavoriteOrdersActivity favorites = (com.taltador.android.qis.me.FavoriteOrdersActivity) profileRow(
				home, "My Favorite Orders", com.taltador.android.qis.me.FavoriteOrdersActivity.class);
		View list = favorites.findViewById(R.id.lvPtr);
		// The list fills from the server, so a row is tapped only once any exist.
		waitUntil(() -> OrderMenuTest.count(list) > 0);
		OrderMenuTest.tapRow(list, "Friday night");
		com.taltador.android.qis.me.FavOrderDetailActivity detail = next(favorites, com.taltador.android.qis.me.FavOrderDetailActivity.class);
		waitUntil(() -> texts(detail).contains("2 x Pepperoni Pizza"));
		detail.findViewById(R.id.btnOrderLogAddTocart).performClick();
		waitUntil(() -> "The items were added to your cart.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Pepperoni Pizza", server.store().cart("1").get(0).get("name"));
		// The favourite's quantity of two is kept when its lines go back into the cart.
		assertEquals("2", server.store().cart("1").get(0).get("quantity"));
	}

	@Test
	public void saveOrderAsFavoriteFromDetails() {
		// A single seeded order, so row 0 of the history is that order.
		pastOrder("901", line("11", "Pepperoni Pizza", "$12.50", 1));
		DesktopActivity home = home();
		OrderHistoryActivity history = (OrderHistoryActivity) profileRow(home, "Order History", OrderHistoryActivity.class);
		View list = history.findViewById(R.id.lvPtr);
		waitUntil(() -> OrderMenuTest.count(list) > 0);
		row(OrderMenuTest.listOf(list), 0).performClick();
		OrderDetailsActivity details = next(history, OrderDetailsActivity.class);
		waitUntil(() -> texts(details).contains("Pepperoni Pizza"));
		details.findViewById(R.id.btnSaveAsFav).performClick();
		android.widget.EditText name = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				android.widget.EditText.class);
		name.setText("");
		// An empty name must be rejected, just as in the cart's save dialog.
		confirm();
		assertEquals("Please name your favorite order", ShadowToast.getTextOfLatestToast());
		name.setText("Lunch");
		confirm();
		waitUntil(() -> "\"Lunch\" was saved to your favorite orders.".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject fav = OrdersArea.state(server.store()).favorites.values().iterator().next();
		assertEquals("Lunch", fav.get("name"));
		assertEquals("Pepperoni Pizza", ((JSONObject) ((JSONArray) fav.get("lines")).get(0)).get("name"));
	}

	@Test
	public void pickupOrderPaidInStoreShowsInHistory() throws Exception {
		openAllDay();
		PlaceOrderActivity place = pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 2)));
		// Without a coupon, promo or points, the subtotal is the two lines at $12.50.
		assertTrue(texts(place).contains("$25.00"));
		place.findViewById(R.id.btnPlaceOrderContinue).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		// Status "1" is kept on the order, and placing it also empties the server cart.
		assertEquals("1", OrdersArea.state(server.store()).orders.values().iterator().next().get("status"));
		assertTrue(server.store().cart("1").isEmpty());
		OrderHistoryActivity history = next(place, OrderHistoryActivity.class);
		// $25.00, tax $2.06 and the default 15 % tip $3.75
		waitUntil(() -> texts(history).contains("$30.81"));
		ListView orders = (ListView) ((com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView) history
				.findViewById(R.id.lvPtr)).getRefreshableView();
		row(orders, 0).performClick();
		OrderDetailsActivity details = next(history, OrderDetailsActivity.class);
		waitUntil(() -> texts(details).contains("Pepperoni Pizza"));
		assertTrue(texts(details).contains("Pickup"));
		assertTrue(texts(details).contains("$2.06"));
		assertTrue(texts(details).contains("$3.75"));
	}

	@Test
	public void cartQuantitiesAndDelete() {
		ShoppingCartActivity cart = cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1), line("12", "Garlic Knots", "$4.00", 1));
		assertTrue(texts(cart).contains("$16.50"));
		ListView list = (ListView) cart.findViewById(R.id.lsvShoppingGoods);
		// Adding one pizza makes the subtotal 2 x 12.50 + 4.00 = $29.00, and the server line then
		// holds quantity "2".
		row(list, 0).findViewById(R.id.btnQuantityAdd).performClick();
		waitUntil(() -> texts(cart).contains("$29.00"));
		assertEquals("2", server.store().cart("1").get(0).get("quantity"));
		// At its minimum quantity, "-" offers to remove the line.
		row(list, 1).findViewById(R.id.btnQuantitySubtract).performClick();
		confirm();
		// Done when the cart has reloaded without the line: no answer is left to arrive in the next test.
		waitUntil(() -> server.store().cart("1").size() == 1 && texts(cart).contains("$25.00") && list.getAdapter().getCount() == 1);
	}
}
