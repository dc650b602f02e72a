/*
 * Ordering tests from store choice through menus, item details, the pizza wizard and sales to the
 * cart, each run against the test server's store. Most flows start as a guest through guestMenuAt
 * and sign in only when adding to the cart, where signInFor completes the sign-in screen and
 * returns RESULT_OK to the screen waiting for it; cart lines are then read from the server's cart
 * for user "1". Views are read as text with viewTexts (visible non-empty TextViews joined by " |
 * ") and rows (one line per adapter row), and tapRow, tapInRow and choose act on rows the adapter
 * builds fresh. Some tests change shared settings before starting: the brand's order flow,
 * ServerConfig.HOME_MENU_NAME, promotion end times.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import com.taltador.android.qis.ui.SignInAnywhereActivity;

import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;

import net.minidev.json.JSONObject;

/** Ordering, part 1: store choice, store landing, menus, item details and adding to the cart. */
public class OrderMenuTest extends AppTestCase {

	static ListView listOf(View list) {
		// Pull-to-refresh wrappers are unwrapped to their ListView; any other view must itself be
		// a ListView or the cast fails.
		return list instanceof PullToRefreshBase ? (ListView) ((PullToRefreshBase<?>) list).getRefreshableView() : (ListView) list;
	}

	/** The texts of the list's rows, as the adapter makes them. */
	static String rows(View list) {
		ListView lv = listOf(list);
		Adapter a = lv.getAdapter();
		StringBuilder sb = new StringBuilder();
		// A list with no adapter yet reads as empty text instead of failing, so polls can wait on
		// it.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			if (row != null)
				sb.append(viewTexts(row)).append('\n');
		}
		return sb.toString();
	}

	static String viewTexts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Empty texts are skipped, so blank labels add no " | " separators.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(viewTexts(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Taps the first row of the list that shows the text (its own listener, or the list's item click). */
	static void tapRow(View list, String text) {
		ListView lv = listOf(list);
		Adapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			if (row != null && viewTexts(row).contains(text)) {
				// performClick returns false when the row has no click listener; then the list's
				// item click runs with the row's position and id so its OnItemClickListener fires.
				// Only the first matching row is tapped.
				if (!row.performClick())
					lv.performItemClick(row, i, a.getItemId(i));
				return;
			}
		}
		// The failure lists every row's text to show what the list held.
		throw new AssertionError("no row " + text + " in\n" + rows(list));
	}

	static int count(View list) {
		Adapter a = listOf(list).getAdapter();
		// Zero until the list has an adapter.
		return a == null ? 0 : a.getCount();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The caller's cart lines on the server (the seeded user once signed in). */
	static List<JSONObject> cart() {
		// The server thread uses the store too, so reading the cart takes its lock.
		synchronized (server.store()) {
			return server.store().cart("1");
		}
	}


	/** As a guest, from home: the order tile, then the store of that name; its group menu, loaded. */
	static GroupMenuActivity guestMenuAt(String storeName) {
		DesktopActivity home = home();
		tapTile(home, "order");
		FindFoodActivity landing = next(home, FindFoodActivity.class);
		final ChooseAllStoresActivity choose = next(landing, ChooseAllStoresActivity.class);
		final View list = choose.findViewById(R.id.lvStores);
		// Waits for at least the four seeded stores.
		waitUntil(() -> count(list) >= 4);
		tapRow(list, storeName);
		// Done acts on the store tapped in the list.
		choose.findViewById(R.id.btnChooseStoreDone).performClick();
		GroupMenuActivity menu = next(choose, GroupMenuActivity.class);
		final View items = menu.findViewById(R.id.lvPtrPs);
		waitUntil(() -> count(items) > 0);
		return menu;
	}

	/** Taps a menu item and waits for its detail screen. */
	static MenuDetailsActivity details(GroupMenuActivity menu, String item) {
		tapRow(menu.findViewById(R.id.lvPtrPs), item);
		final MenuDetailsActivity d = next(menu, MenuDetailsActivity.class);
		// The title starts with the item's name only once its details have loaded.
		waitUntil(() -> ((TextView) d.findViewById(R.id.tvMenuTitle)).getText().toString().startsWith(item));
		return d;
	}

	/** Opens the option's popup, picks the rows (a name again adds one more), then OK. */
	static void choose(Activity details, String option, String... picks) {
		LinearLayout rows = (LinearLayout) details.findViewById(R.id.lvOptions);
		View row = null;
		for (int i = 0; i < rows.getChildCount(); i++)
			if (viewTexts(rows.getChildAt(i)).contains(option))
				row = rows.getChildAt(i);
		row.performClick();
		// The option list opens in a popup window, found as the application's latest one.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = (ListView) popup.findViewById(R.id.lsvPopopMenuList);
		List<String> done = new java.util.ArrayList<String>();
		for (String pick : picks) {
			// The first pick of a name taps its row; each repeat taps that row's quantity add
			// button, so "Ranch", "Ranch", "Blue Cheese" gives "2x Ranch, 1x Blue Cheese".
			if (!done.contains(pick)) {
				tapRow(list, pick);
			} else {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					View v = list.getAdapter().getView(i, null, list);
					if (viewTexts(v).contains(pick))
						v.findViewById(R.id.btnQuantityAdd).performClick();
				}
			}
			done.add(pick);
		}
		popup.findViewById(R.id.btnPopuOk).performClick();
	}

	/** Signs in on the sign-in screen the activity asked for, and hands it the result. */
	static void signInFor(Activity from) {
		// Peeks first so the request's intent is kept for receiveResult; next() then takes the
		// started activity off the queue.
		ShadowActivity.IntentForResult asked = shadowOf(from).peekNextStartedActivityForResult();
		final SignInAnywhereActivity signIn = next(from, SignInAnywhereActivity.class);
		((android.widget.EditText) signIn.findViewById(R.id.etEmail)).setText("dana@example.com");
		((android.widget.EditText) signIn.findViewById(R.id.etPassword)).setText("pizza123");
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitUntil(() -> signIn.isFinishing());
		// The screen gets RESULT_OK with an empty intent once sign-in has finished.
		shadowOf(from).receiveResult(asked.intent, Activity.RESULT_OK, new android.content.Intent());
	}

	@Test
	public void chooseOptionsAndAddAnItemToTheCart() {
		GroupMenuActivity menu = guestMenuAt("South Lamar");
		final MenuDetailsActivity d = details(menu, "Buffalo Wings");
		// The add-to-cart button shows for a guest; tapping it later asks for sign-in.
		assertTrue(d.findViewById(R.id.btnMenuDetailAddCart).isShown());
		assertTrue(texts(d).contains("Sauce (Required)"));
		choose(d, "Sauce", "BBQ");
		choose(d, "Dips", "Ranch", "Ranch", "Blue Cheese");
		choose(d, "Extras", "Celery");
		d.findViewById(R.id.btnMenuDetailAdd).performClick();
		((TextView) d.findViewById(R.id.edtMenuDetailspecial)).setText("Extra crispy");
		// 8.99 + dips (3, 1 free, 0.75 each extra) 1.50 + celery 1.00 = 11.49, twice
		assertEquals("Total: $22.98", ((TextView) d.findViewById(R.id.txtMenuDetailTotal)).getText().toString());

		// Adding needs a signed-in user, so the sign-in screen opens first.
		d.findViewById(R.id.btnMenuDetailAddCart).performClick();
		signInFor(d);
		waitUntil(() -> d.isFinishing());
		assertEquals("Buffalo Wings was added to your cart.", toast());
		// After adding, the details screen opens the cart.
		assertEquals(ShoppingCartActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		JSONObject line = cart().get(0);
		assertEquals("$22.98", line.get("unitPriceAll"));
		// One tap on the add button raised the quantity from 1 to 2, and the cart line keeps it.
		assertEquals("2", line.get("quantity"));
		assertEquals("Sauce: BBQ; Dips: 2x Ranch, 1x Blue Cheese; Extras: Celery", line.get("additionInfo"));
		assertEquals("Extra crispy", line.get("instruction"));
	}


	@Test
	public void itemChecksAndTheOtherStoreQuestion() {
		// A cart line from store 1 is seeded before ordering from store 2, which makes adding ask
		// whether to replace it.
		JSONObject other = new JSONObject();
		other.put("carId", "1");
		other.put("storeId", "1");
		other.put("storeName", "Taltador Pizza Congress Ave");
		other.put("source", 1);
		other.put("quantity", "1");
		synchronized (server.store()) {
			server.store().cart("1").add(other);
		}
		GroupMenuActivity menu = guestMenuAt("South Lamar");
		final MenuDetailsActivity d = details(menu, "Buffalo Wings");
		d.findViewById(R.id.btnMenuDetailAddCart).performClick();
		signInFor(d);
		// Sauce is required, so adding without it toasts that it must be chosen.
		assertEquals("Please choose Sauce.", toast());

		// The fourth Ranch goes past the option's limit and toasts the maximum message.
		choose(d, "Dips", "Ranch", "Ranch", "Ranch", "Ranch");
		assertEquals("You have chosen the maximum number of options.", toast());
		choose(d, "Sauce", "Buffalo");
		d.findViewById(R.id.btnMenuDetailAddCart).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		SweetAlertDialog ask = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(viewTexts(ask.getWindow().getDecorView()).contains("Your cart holds items from Taltador Pizza Congress Ave."));
		// Answering Yes replaces the other store's line: the cart then holds one line, from store
		// 2, priced at the wings' $8.99.
		clickButton(ask.getWindow().getDecorView(), "Yes");
		waitUntil(() -> d.isFinishing());
		assertEquals(1, cart().size());
		assertEquals("2", cart().get(0).get("storeId"));
		assertEquals("$8.99", cart().get(0).get("unitPriceAll"));
	}

	static void clickButton(View root, String text) {
		// Clicks every Button in the tree whose text matches, not only the first.
		if (root instanceof android.widget.Button && text.contentEquals(((TextView) root).getText())) {
			root.performClick();
			return;
		}
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++)
				clickButton(((android.view.ViewGroup) root).getChildAt(i), text);
	}

	@Test
	public void cateringTabAndItsMinimumQuantity() {
		final GroupMenuActivity menu = guestMenuAt("Congress");
		// The right tab shows the catering menu, which includes Party Pack and leaves out the
		// regular items.
		menu.findViewById(R.id.rbTabRight).performClick();
		final View items = menu.findViewById(R.id.lvPtrPs);
		waitUntil(() -> rows(items).contains("Party Pack"));
		assertFalse(rows(items).contains("Buffalo Wings"));
		assertTrue(texts(menu).contains("Catering orders need 24 hours' notice."));

		final MenuDetailsActivity d = details(menu, "Wing Platter");
		assertTrue(texts(d).contains("Minimum order: 2 platters."));
		// The quantity starts at the minimum of 2; subtracting to 1 makes adding fail with the
		// minimum message and leaves the cart empty.
		assertEquals("2", ((TextView) d.findViewById(R.id.txtDetailGoodsNumber)).getText().toString());
		d.findViewById(R.id.btnMenuDetailSubtract).performClick();
		d.findViewById(R.id.btnMenuDetailAddCart).performClick();
		signInFor(d);
		assertEquals("The minimum quantity for this item is 2.", toast());
		assertTrue(cart().isEmpty());
	}


	@Test
	public void pickCrustAndSizeOfAPizzaAndAddIt() {
		GroupMenuActivity menu = guestMenuAt("South Lamar");
		tapRow(menu.findViewById(R.id.lvPtrPs), "Pepperoni Pizza");
		final PizzaMenuDetailsActivity d = next(menu, PizzaMenuDetailsActivity.class);
		// The pizza opens at Medium and Hand Tossed for $12.99; Thin Crust and Large bring it to
		// $15.99.
		waitUntil(() -> texts(d).contains("Size: Medium 12\""));
		assertTrue(texts(d).contains("Crust: Hand Tossed"));
		assertEquals("Total: $12.99", ((TextView) d.findViewById(R.id.txtMenuDetailTotal)).getText().toString());
		choose(d, "Crust", "Thin Crust");
		choose(d, "Size", "Large 14\"");
		assertEquals("Total: $15.99", ((TextView) d.findViewById(R.id.txtMenuDetailTotal)).getText().toString());

		d.findViewById(R.id.btnMenuDetailAddCart).performClick();
		signInFor(d);
		waitUntil(() -> d.isFinishing());
		JSONObject line = cart().get(0);
		assertEquals("Large 14\" Thin Crust", line.get("additionInfo"));
		assertEquals("$15.99", line.get("unitPriceAll"));
		assertEquals(21, line.get("orderFlow"));
	}


	/** Taps a view with that id in the list row that shows the text. */
	static void tapInRow(View list, String text, int id) {
		// Unlike tapRow, it taps the view with that id inside the row, not the row itself.
		ListView lv = listOf(list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (viewTexts(row).contains(text)) {
				row.findViewById(id).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void buildYourOwnPizzaThroughTheWizard() {
		GroupMenuActivity menu = guestMenuAt("South Lamar");
		menu.findViewById(R.id.btnBuildOwnPizza).performClick();
		final MenuCrustSizeActivity crust = next(menu, MenuCrustSizeActivity.class);
		waitUntil(() -> texts(crust).contains("Thin Crust"));
		crust.findViewById(R.id.btnSelectSauceCheese).performClick();
		MenuSauceCheeseActivity sauce = next(crust, MenuSauceCheeseActivity.class);
		assertTrue(texts(sauce), texts(sauce).contains("Tomato Sauce"));
		sauce.findViewById(R.id.btnSelectToppings).performClick();
		final MenuToppingsActivity toppings = next(sauce, MenuToppingsActivity.class);
		View list = toppings.findViewById(R.id.lvToppings);
		// Tapping the row adds the topping, the add button makes it 2, and the left icon puts it
		// on the left half, shown as "2x Italian Sausage (Left)".
		tapRow(list, "Italian Sausage");
		tapInRow(list, "Italian Sausage", R.id.btnToppingAdd);
		tapInRow(list, "Italian Sausage", R.id.ivLeftTopping);
		GridView tabs = (GridView) toppings.findViewById(R.id.mgvToppingType);
		// Builds the second topping-type tab from the adapter and taps it to reach Mushrooms.
		tabs.getAdapter().getView(1, null, tabs).performClick();
		tapRow(list, "Mushrooms");
		// medium 11.99 + sausage 2 x 1.50 + mushrooms 1.00
		assertEquals("$15.99", ((TextView) toppings.findViewById(R.id.tvTotalPrice)).getText().toString());

		toppings.findViewById(R.id.btnAddToCart).performClick();
		signInFor(toppings);
		waitUntil(() -> toppings.isFinishing());
		JSONObject line = cart().get(0);
		assertEquals("Build Your Own Pizza", line.get("name"));
		assertEquals("$15.99", line.get("unitPriceAll"));
		assertEquals(22, line.get("orderFlow"));
		assertEquals("Medium 12\" Hand Tossed; Normal Bake; Tomato Sauce; Regular Cheese; 2x Italian Sausage (Left); 1x Mushrooms",
				line.get("additionInfo"));
	}


	@Test
	public void quantityTappedAfterTheItemFailedToLoad() {
		GroupMenuActivity menu = guestMenuAt("South Lamar");
		synchronized (server.store()) {
			// Removes product 201 after the menu has loaded, so opening Buffalo Wings fails to
			// load its details.
			server.store().list("products").remove(server.store().find("products", "productId", "201"));
		}
		tapRow(menu.findViewById(R.id.lvPtrPs), "Buffalo Wings");
		final MenuDetailsActivity d = next(menu, MenuDetailsActivity.class);
		// Waits for the load failure toast; the quantity button must still work afterwards, taking
		// 1 to 2.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		d.findViewById(R.id.btnMenuDetailAdd).performClick();
		assertEquals("2", ((TextView) d.findViewById(R.id.txtDetailGoodsNumber)).getText().toString());
	}

	@Test
	public void searchTheMenu() {
		GroupMenuActivity menu = guestMenuAt("Mueller");
		// The search icon sits in the page header.
		menu.findViewById(R.id.pageHeader).findViewById(R.id.imgRight).performClick();
		final GroupMenuSearchActivity search = next(menu, GroupMenuSearchActivity.class);
		((TextView) search.findViewById(R.id.etSearch)).setText("sushi");
		search.findViewById(R.id.btnSearch).performClick();
		// No item matches "sushi", so the empty text shows.
		waitUntil(() -> texts(search).contains("No item matches your search."));

		((TextView) search.findViewById(R.id.etSearch)).setText("pizza");
		search.findViewById(R.id.btnSearch).performClick();
		final View items = search.findViewById(R.id.lvPtrPs);
		waitUntil(() -> rows(items).contains("Cheese Pizza"));
		assertTrue(rows(items).contains("Garden Veggie Pizza"));
		assertFalse(rows(items).contains("Buffalo Wings"));
		tapRow(items, "Cheese Pizza");
		assertEquals(PizzaMenuDetailsActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuTimesFilterTheGroupMenu() {
		GroupMenuActivity menu = guestMenuAt("Congress");
		final View items = menu.findViewById(R.id.lvPtrPs);
		assertTrue(rows(items).contains("Slice & Salad Lunch"));
		android.view.ViewGroup chips = (android.view.ViewGroup) menu.findViewById(R.id.wlMenuType);
		View dinner = null;
		for (int i = 0; i < chips.getChildCount(); i++)
			if (viewTexts(chips.getChildAt(i)).contains("Dinner"))
				dinner = chips.getChildAt(i);
		// The chip's click listener may sit on an inner view, so the first view holding one is
		// clicked.
		clickFirstClickable(dinner);
		waitUntil(() -> !rows(items).contains("Slice & Salad Lunch"));
		assertTrue(rows(items).contains("Pepperoni Pizza"));
	}

	/**
	 * Depth-first, it clicks the first view that has a click listener and returns its performClick
	 * result, or false when none has one.
	 */
	static boolean clickFirstClickable(View v) {
		if (v.hasOnClickListeners())
			return v.performClick();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (clickFirstClickable(((android.view.ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}


	/** From an item on sale, its promotion banner: the sale items screen, loaded. */
	static SaleItemsActivity saleFrom(String storeName, String item) {
		MenuDetailsActivity d = details(guestMenuAt(storeName), item);
		// Only an item on sale shows this promotion text and the banner that opens the sale.
		assertTrue(texts(d).contains("This item is participating in Sale promotion."));
		d.findViewById(R.id.lv_promotion).performClick();
		final SaleItemsActivity sale = next(d, SaleItemsActivity.class);
		// Also ends when the screen finishes, which an ended sale does.
		waitUntil(() -> texts(sale).contains("Happy Hour Sides") || sale.isFinishing());
		return sale;
	}

	@Test
	public void saleItemsWithTheirCountdownGoToTheCart() {
		final SaleItemsActivity sale = saleFrom("South Lamar", "Garlic Knots");
		View list = sale.findViewById(R.id.listview_promotion);
		assertTrue(rows(list), rows(list).contains("Cheesy Bread | $4.99 | $5.99"));
		long left = ((cn.iwgang.countdownview.CountdownView) sale.findViewById(R.id.cv_countdown)).getRemainTime();
		// The countdown must be between 71 and 72 hours, in milliseconds: 72 x 3600000 =
		// 259200000.
		assertTrue(left > 71 * 3600000L && left <= 72 * 3600000L);

		tapInRow(list, "Cheesy Bread", R.id.vAddToCart);
		// As a guest, adding toasts sign-in first and puts nothing in the cart.
		waitUntil(() -> "Please sign in first.".equals(toast()));
		assertTrue(cart().isEmpty());
		// Takes the sign-in start off the queue so the later check sees the cart's start.
		shadowOf(sale).getNextStartedActivity();

		signIn(sale);
		tapInRow(list, "Cheesy Bread", R.id.vAddToCart);
		waitUntil(() -> "Cheesy Bread was added to your cart.".equals(toast()));
		assertEquals(ShoppingCartActivity.class.getName(), shadowOf(sale).getNextStartedActivity().getComponent().getClassName());
		JSONObject line = cart().get(0);
		assertEquals("$4.99", line.get("unitPriceAll"));
		assertEquals("$5.99", line.get("disPlayOriginalPrice"));
		assertEquals(1, line.get("promotionId"));
	}

	@Test
	public void anEndedSaleCloses() {
		synchronized (server.store()) {
			java.util.Map<String, Long> ends = server.store().state("promotionEnds", java.util.LinkedHashMap::new);
			// The promotion ended one second ago, so the sale screen must close with the promotion
			// toast.
			ends.put("1", System.currentTimeMillis() - 1000);
		}
		SaleItemsActivity sale = saleFrom("South Lamar", "Garlic Knots");
		assertTrue(sale.isFinishing());
		assertEquals(sale.getString(R.string.toast_promotion), toast());
	}


	@Test
	public void multiMenuAndFillIt() {
		synchronized (server.store()) {
			((JSONObject) server.data().get("brand")).put("orderFlow", "3");
		}
		DesktopActivity home = home();
		tapTile(home, "order");
		final ChooseAllStoresActivity choose = next(next(home, FindFoodActivity.class), ChooseAllStoresActivity.class);
		final View stores = choose.findViewById(R.id.lvStores);
		waitUntil(() -> count(stores) >= 4);
		tapRow(stores, "Congress");
		choose.findViewById(R.id.btnChooseStoreDone).performClick();
		MultiMenuActivity menu = next(choose, MultiMenuActivity.class);
		final View items = menu.findViewById(R.id.lvPtrPs);
		waitUntil(() -> rows(items).contains("Build a Combo"));
		tapRow(items, "Build a Combo");
		final FillItActivity fill = next(menu, FillItActivity.class);
		final View list = fill.findViewById(R.id.lvPs);
		waitUntil(() -> rows(list).contains("Pepperoni Slice"));
		tapRow(list, "Pepperoni Slice");
		tapRow(list, "Garlic Knot");
		fill.findViewById(R.id.btnAddTocart).performClick();
		// Adding without a drink toasts that at least one Drink is needed.
		assertEquals("You must choose at least one Drink.", toast());
		tapRow(list, "Cola");
		// The combo's total with a slice, a garlic knot and a cola.
		assertEquals("$12.49", ((TextView) fill.findViewById(R.id.tvTotal)).getText().toString());

		fill.findViewById(R.id.btnAddTocart).performClick();
		signInFor(fill);
		waitUntil(() -> fill.isFinishing());
		JSONObject line = cart().get(0);
		assertEquals("$12.49", line.get("unitPriceAll"));
		assertEquals("Pizza: Pepperoni Slice; Sides: 1x Garlic Knot; Drink: Cola", line.get("additionInfo"));
		assertEquals(1, line.get("isEntree"));
	}


	@Test
	public void toppingLimitAndAPizzasOwnToppings() {
		GroupMenuActivity menu = guestMenuAt("South Lamar");
		tapRow(menu.findViewById(R.id.lvPtrPs), "Pepperoni Pizza");
		final PizzaMenuDetailsActivity d = next(menu, PizzaMenuDetailsActivity.class);
		waitUntil(() -> texts(d).contains("Crust: Hand Tossed"));
		d.findViewById(R.id.pageHeader).findViewById(R.id.imgRight).performClick();
		final MenuCrustSizeActivity crust = next(d, MenuCrustSizeActivity.class);
		waitUntil(() -> texts(crust).contains("Thin Crust"));
		crust.findViewById(R.id.btnSelectSauceCheese).performClick();
		MenuSauceCheeseActivity sauce = next(crust, MenuSauceCheeseActivity.class);
		sauce.findViewById(R.id.btnSelectToppings).performClick();
		final MenuToppingsActivity toppings = next(sauce, MenuToppingsActivity.class);
		TextView total = (TextView) toppings.findViewById(R.id.tvTotalPrice);
		assertEquals("$12.99", total.getText().toString());
		View list = toppings.findViewById(R.id.lvToppings);
		tapRow(list, "Bacon");
		tapInRow(list, "Bacon", R.id.btnToppingAdd);
		tapInRow(list, "Bacon", R.id.btnToppingAdd);
		// pepperoni 1 copy + bacon 3 x 2 copies = 7 of 8
		tapInRow(list, "Bacon", R.id.btnToppingAdd);
		assertEquals("You have reached the maximum number of toppings.", toast());
		assertEquals("$21.99", total.getText().toString());
		// leaving the pizza's own pepperoni off makes its copy free for the bacon: 2 x 3.00 + 3.00 / 2
		tapInRow(list, "Pepperoni", R.id.ivCloseTopping);
		assertEquals("$20.49", total.getText().toString());

		toppings.findViewById(R.id.btnAddToCart).performClick();
		signInFor(toppings);
		waitUntil(() -> toppings.isFinishing());
		assertEquals("$20.49", cart().get(0).get("unitPriceAll"));
	}

	@Test
	public void browseOnlyMenuTile() {
		// a brand whose home has the menu tile shows its menu to browse only
		ServerConfig.HOME_MENU_NAME += ",menu";
		final DesktopActivity home = home();
		tapTile(home, "menu");
		// The tile starts the store choice asynchronously, so the test waits for the start before
		// next().
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		final ChooseAllStoresActivity choose = next(home, ChooseAllStoresActivity.class);
		final View stores = choose.findViewById(R.id.lvStores);
		waitUntil(() -> count(stores) >= 4);
		tapRow(stores, "Mueller");
		choose.findViewById(R.id.btnChooseStoreDone).performClick();
		final GroupMenuActivity menu = next(choose, GroupMenuActivity.class);
		waitUntil(() -> count(menu.findViewById(R.id.lvPtrPs)) > 0);
		MenuDetailsActivity d = details(menu, "Caesar Salad");
		assertTrue(texts(d).contains("Romaine, parmesan and croutons."));
		// Browse-only, so the total and add-to-cart bar is gone.
		assertEquals(View.GONE, d.findViewById(R.id.linTotalAddCart).getVisibility());
	}

	@Test
	public void guestPicksAStoreThenSeesItsMenu() {
		DesktopActivity home = home();
		tapTile(home, "order");
		FindFoodActivity landing = next(home, FindFoodActivity.class);
		final ChooseAllStoresActivity choose = next(landing, ChooseAllStoresActivity.class);
		final View list = choose.findViewById(R.id.lvStores);
		waitUntil(() -> count(list) >= 4);
		assertTrue(rows(list).contains("Taltador Pizza South Lamar"));

		choose.findViewById(R.id.btnChooseStoreDone).performClick();
		// Done without a chosen store toasts and stays on the list.
		assertEquals("Please choose a store.", toast());

		tapRow(list, "South Lamar");
		choose.findViewById(R.id.btnChooseStoreDone).performClick();
		// The chosen store's id, "2", is saved in shared preferences.
		assertEquals("2", SharedPreferencesUtils.getInstent(choose).getStringSP("storeId"));
		final GroupMenuActivity menu = next(choose, GroupMenuActivity.class);
		final View items = menu.findViewById(R.id.lvPtrPs);
		waitUntil(() -> rows(items).contains("Buffalo Wings"));
		String shown = rows(items);
		// Each category heading comes before its items in the row text.
		assertTrue(shown, shown.indexOf("Pizzas") < shown.indexOf("Pepperoni Pizza"));
		assertTrue(shown, shown.indexOf("Wings & Sides") < shown.indexOf("Buffalo Wings"));
		assertFalse(shown, shown.contains("Party Pack"));
	}

	/** A signed-in user without a home store taps the order tile: the home store choice. */
	static ChooseHomeStoresActivity homeStoreChoice() {
		DesktopActivity home = home();
		signIn(home);
		tapTile(home, "order");
		final FindFoodActivity landing = next(home, FindFoodActivity.class);
		// The landing screen starts the home-store choice asynchronously, since this user has no
		// home store.
		waitUntil(() -> shadowOf(landing).peekNextStartedActivity() != null);
		return next(landing, ChooseHomeStoresActivity.class);
	}

	@Test
	public void signedInUserSetsAHomeStoreAndLandsOnIt() {
		final ChooseHomeStoresActivity choose = homeStoreChoice();
		final View list = choose.findViewById(R.id.lvStores);
		waitUntil(() -> count(list) >= 4);
		tapRow(list, "Hyde Park");
		choose.findViewById(R.id.btnChooseStoreDone).performClick();
		waitUntil(() -> shadowOf(choose).peekNextStartedActivity() != null);
		final FindFoodActivity store = next(choose, FindFoodActivity.class);
		waitUntil(() -> texts(store).contains("Taltador Pizza Hyde Park"));
		String shown = texts(store);
		// This store offers pickup and dine-in but not delivery.
		assertTrue(shown, shown.contains("Pickup") && shown.contains("Dine-in"));
		assertFalse(shown, shown.contains("Delivery"));

		store.findViewById(R.id.btnFindFoodMenu).performClick();
		GroupMenuActivity menu = next(store, GroupMenuActivity.class);
		// The menu receives the home store's id, "3", in its intent.
		assertEquals("3", menu.getIntent().getStringExtra("storeId"));
	}

	@Test
	public void homeStoresNearestFirstWithTheirDistance() {
		final ChooseHomeStoresActivity choose = homeStoreChoice();
		final View list = choose.findViewById(R.id.lvStores);
		// the phone finds itself near South Lamar once the screen listens for a location
		waitUntil(() -> {
			// The location is sent on every poll, not once, so one sent before the screen listens
			// does not leave the list without distances.
			CouponTest.locate(choose);
			return rows(list).contains(" mi");
		});
		String shown = rows(list);
		assertTrue(shown, shown.startsWith("Taltador Pizza South Lamar") && shown.contains("0.1 mi"));
		// Stores are sorted nearest first, with South Lamar at 0.1 mi at the top.
		assertTrue(shown, shown.indexOf("Congress Ave") < shown.indexOf("Hyde Park") && shown.indexOf("Hyde Park") < shown.indexOf("Mueller"));
	}
}
