/*
 * Drives the app's card payment screens under Robolectric for the three gateways selected by the
 * brand's payType: unset, "2" (TrustCommerce, one name field) and "3" (ProPay, no CVV). Each test
 * calls openAllDay, builds a one-line pickup order and reaches the checkout screen. The helpers
 * then open the new-card or edit-card screen from it, fill the fields, pick state and expiry, tap
 * save and hand the result back to checkout. The tests check the card list and the records held in
 * OrdersArea's state in server.store(). TCLink.gateway is a static shared by all tests, so any
 * test that replaces it restores it in a finally block.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.OrdersTest.cart;
import static com.taltador.android.qis.OrdersTest.line;
import static com.taltador.android.qis.OrdersTest.openAllDay;
import static com.taltador.android.qis.OrdersTest.pickup;
import static com.taltador.android.qis.OrdersTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.OrdersArea;

/** Paying an order by card: Authorize.net, TrustCommerce and ProPay. */
public class OrdersPayTest extends AppTestCase {

	/** From the pickup order screen: Check Out, and the first of the cards listed. */
	static CheckOutActivity checkoutWithCard(PlaceOrderActivity place) {
		// Waiting for a started intent before calling next means next never reads an empty list of
		// started screens.
		place.findViewById(R.id.btnPlaceOrdercheckout).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		CheckOutActivity checkout = next(place, CheckOutActivity.class);
		ListView cards = (ListView) checkout.findViewById(R.id.lsvPaymentCards);
		// The helper only goes on once exactly one card row is loaded, so callers must seed a
		// single stored card first; row 0 is then tapped to pick it.
		waitUntil(() -> cards.getAdapter().getCount() == 1);
		row(cards, 0).performClick();
		runFor(200);
		return checkout;
	}


	/** From the pickup order screen: Check Out with no card stored; the new card screen opens by itself. */
	static CheckOutActivity checkoutFirstCard(PlaceOrderActivity place) {
		place.findViewById(R.id.btnPlaceOrdercheckout).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		CheckOutActivity checkout = next(place, CheckOutActivity.class);
		// With no stored card the checkout screen starts the new-card screen by itself; peekNext
		// later reads this started intent.
		waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		return checkout;
	}

	/** The screen that the checkout screen started last, without taking it off the list of started ones. */
	static <T extends android.app.Activity> T peekNext(CheckOutActivity checkout, Class<T> type) {
		// Peeking leaves the intent in place, so back can still take the matching for-result
		// record to send the reply.
		android.content.Intent intent = shadowOf(checkout).peekNextStartedActivity();
		// Comparing the class name makes a wrong screen fail here, before it gets built.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent that was started, so it gets the same extras;
		// setup runs it through create, start and resume.
		return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Sends the result of the screen back to the checkout screen that started it. */
	static void back(android.app.Activity from, CheckOutActivity checkout) {
		// The screen must have finished with RESULT_OK; any other code fails here, before a result
		// reaches checkout.
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(from).getResultCode());
		// Passing the original request intent to receiveResult lets checkout match the reply to
		// its own request.
		shadowOf(checkout).receiveResult(shadowOf(checkout).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, shadowOf(from).getResultIntent());
	}

	/** Picks the state of the given name in the screen's state list. */
	static void pickState(android.app.Activity screen, String name) {
		screen.findViewById(R.id.tvState).performClick();
		// The state list is an AlertDialog, and it has to be showing before its rows can be read.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		android.app.AlertDialog states = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.ListAdapter rows = states.getListView().getAdapter();
		// Each row is a Map.Entry whose key is the state's shown name. The first match is clicked,
		// and the assertion error is thrown only when the loop ends without a match.
		for (int i = 0; i < rows.getCount(); i++)
			if (name.equals(((java.util.Map.Entry<?, ?>) rows.getItem(i)).getKey())) {
				shadowOf(states).clickOnItem(i);
				return;
			}
		throw new AssertionError("no state " + name);
	}

	/** Turns the expiry wheels to the month (1-12) of this year plus the given years, and taps Done. */
	static void pickExpiry(NewCreditCardActivity screen, int month, int years) {
		screen.findViewById(R.id.etPayExpiration).performClick();
		// The wheels live inside the latest dialog, so the search starts at that dialog's decor
		// view.
		android.view.View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		java.util.List<com.taltador.android.qis.view.WheelView> wheels = new java.util.ArrayList<>();
		wheels(root, wheels);
		// Wheels come back in depth-first layout order: the first sets the month, the second the
		// year offset. pickExpiry(add, 12, 1) sets month item 11 and year item 1, which is
		// December of next year, the "12" plus next year's digits that the TrustCommerce test
		// expects.
		wheels.get(0).setCurrentItem(month - 1);
		wheels.get(1).setCurrentItem(years);
		OrdersTest.confirm();
	}

	/**
	 * Walks the view tree depth-first and adds every WheelView to found, in layout order.
	 */
	private static void wheels(android.view.View v, java.util.List<com.taltador.android.qis.view.WheelView> found) {
		if (v instanceof com.taltador.android.qis.view.WheelView)
			found.add((com.taltador.android.qis.view.WheelView) v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				wheels(((android.view.ViewGroup) v).getChildAt(i), found);
	}

	/** Types the card's fields: first and last name, or one name when the screen shows one. */
	static void typeCard(android.app.Activity screen, String number, String cvv, String name, String phone, String address,
			String city, String zip) {
		// Fields are named by resource id strings and looked up at run time. A field the layout
		// lacks (findViewById gives null) or a null value, such as ProPay's missing CVV, is
		// skipped.
		String[][] fields = { { "etCardNumber", number }, { "etPayCVV", cvv }, { "etPhone", phone }, { "etAddress", address },
				{ "etCity", city }, { "etZipcode", zip } };
		for (String[] f : fields) {
			android.view.View v = screen.findViewById(screen.getResources().getIdentifier(f[0], "id", screen.getPackageName()));
			if (v != null && f[1] != null)
				((android.widget.EditText) v).setText(f[1]);
		}
		// When lyName is visible the whole name goes into one field. Otherwise it is split on
		// spaces into first and last name, so the name passed here needs at least two words.
		if (screen.findViewById(R.id.lyName).getVisibility() == android.view.View.VISIBLE) {
			((android.widget.EditText) screen.findViewById(R.id.etName)).setText(name);
		} else {
			((android.widget.EditText) screen.findViewById(R.id.etFirstName)).setText(name.split(" ")[0]);
			((android.widget.EditText) screen.findViewById(R.id.etLastName)).setText(name.split(" ")[1]);
		}
	}

	/** Taps the screen's bar button (save). */
	static void save(android.app.Activity screen) {
		// On the checkout screen the same bar button switches to edit mode, which editCard relies
		// on.
		screen.findViewById(R.id.imgRight).performClick();
	}

	/** Edit mode on the checkout screen, then the card row at the position: the edit screen. */
	static ConfirmPaymentEditActivity editCard(CheckOutActivity checkout, int position) {
		// Edit mode comes first: in edit mode a tap on a card row opens the edit screen instead of
		// picking the card.
		save(checkout);
		row((ListView) checkout.findViewById(R.id.lsvPaymentCards), position).performClick();
		return next(checkout, ConfirmPaymentEditActivity.class);
	}

	@Test
	public void authorizeNetAddThenEditCard() throws Exception {
		openAllDay();
		// No card is stored yet, so the new-card screen opens by itself.
		CheckOutActivity checkout = checkoutFirstCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		NewCreditCardActivity add = peekNext(checkout, NewCreditCardActivity.class);
		typeCard(add, "4111111111111111", "123", "Dana Rivera", "5125550199", "1 Main St", "Austin", "78701");
		pickState(add, "Texas");
		pickExpiry(add, 12, 1);
		save(add);
		// Saving finishes the screen only after the server answers, so back has to wait for
		// isFinishing.
		waitUntil(() -> add.isFinishing());
		back(add, checkout);
		ListView cards = (ListView) checkout.findViewById(R.id.lsvPaymentCards);
		waitUntil(() -> cards.getAdapter().getCount() == 1);
		assertTrue(OrderMenuTest.viewTexts(row(cards, 0)).contains("XXXX1111"));
		// Reads the first card of the first Authorize.net profile straight from the server store;
		// "Texas" was picked in the list and is stored as "TX".
		JSONObject stored = OrdersArea.state(server.store()).cimProfiles.values().iterator().next().get(0);
		assertEquals("TX", stored.get("state"));
		assertEquals("4111111111111111", stored.get("cardNumber"));
		// The new card is the one picked: Pay now is enabled.
		runFor(200);
		assertTrue(checkout.findViewById(R.id.btnCheckOutPayNow).isEnabled());
		// The edit screen is filled from the stored record, with the name split back into first
		// and last.
		ConfirmPaymentEditActivity edit = editCard(checkout, 0);
		assertEquals("Dana", ((android.widget.EditText) edit.findViewById(R.id.etFirstName)).getText().toString());
		((android.widget.EditText) edit.findViewById(R.id.etAddress)).setText("9 Elm St");
		pickState(edit, "Oklahoma");
		save(edit);
		waitUntil(() -> edit.isFinishing());
		back(edit, checkout);
		// stored is the object the server holds, so reading it after the edit shows the changes
		// made in place.
		assertEquals("9 Elm St", stored.get("address"));
		assertEquals("OK", stored.get("state"));
		// The list refreshes only after the result arrives, so the test waits for the new address
		// to show in the row.
		waitUntil(() -> OrderMenuTest.viewTexts(row(cards, 0)).contains("9 Elm St"));
	}

	/** A TrustCommerce gateway that stores cards (billing id B1, B2, ...) and keeps the requests; other actions decline. */
	static com.trustcommerce.TCLink.Gateway storing(java.util.List<java.util.Properties> requests) {
		// Each request is recorded before it is answered, so requests.size() is 1 on the first
		// call and a new card gets "B1". A store request that already carries a billingid, as an
		// edit does, gets that same id back.
		return request -> {
			requests.add(request);
			java.util.Map<String, String> answer = new java.util.HashMap<String, String>();
			boolean store = "store".equals(request.getProperty("action"));
			answer.put("status", store ? "approved" : "decline");
			if (store)
				answer.put("billingid", request.getProperty("billingid", "B" + requests.size()));
			return answer;
		};
	}

	@Test
	public void trustCommerceAddThenEditCard() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("payType", "2");
		CheckOutActivity checkout = checkoutFirstCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		NewCreditCardActivity add = peekNext(checkout, NewCreditCardActivity.class);
		typeCard(add, "4111111111111111", "123", "Dana Rivera", "5125550199", "1 Main St", "Austin", "78701");
		pickState(add, "Texas");
		pickExpiry(add, 12, 1);
		// The stand-in declines storing the card too.
		save(add);
		// With the default TCLink.gateway the store is declined and this toast shows.
		waitUntil(() -> "Add Credit Card Fail!".equals(ShadowToast.getTextOfLatestToast()));
		// The current gateway is kept so finally can put it back, since TCLink.gateway is static
		// and shared.
		com.trustcommerce.TCLink.Gateway declines = com.trustcommerce.TCLink.gateway;
		java.util.List<java.util.Properties> requests = new java.util.ArrayList<java.util.Properties>();
		com.trustcommerce.TCLink.gateway = storing(requests);
		ConfirmPaymentEditActivity edit;
		try {
			// The same filled form is saved again, this time through the storing gateway.
			save(add);
			waitUntil(() -> add.isFinishing());
			back(add, checkout);
			ListView cards = (ListView) checkout.findViewById(R.id.lsvPaymentCards);
			waitUntil(() -> cards.getAdapter().getCount() == 1);
			// This gateway's row shows the number as "XXXX  1111", with two spaces, in its number
			// view.
			assertEquals("XXXX  1111", ((android.widget.TextView) cards.getAdapter().getView(0, null, cards)
					.findViewById(R.id.txtPayMentCardsNumber)).getText().toString());
			assertEquals("4111111111111111", requests.get(0).getProperty("cc"));
			// exp is MMYY: month 12, then next year modulo 100 padded to two digits.
			assertEquals(String.format("12%02d", (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1) % 100),
					requests.get(0).getProperty("exp"));
			// TrustCommerce cards are kept by user id "1"; the record holds the billing id, the
			// masked number and the full name.
			JSONObject stored = OrdersArea.state(server.store()).trustCards.get("1").get(0);
			assertEquals("B1", stored.get("billingId"));
			assertEquals("XXXX1111", stored.get("cc"));
			assertEquals("Dana Rivera", stored.get("name"));
			edit = editCard(checkout, 0);
			((android.widget.EditText) edit.findViewById(R.id.etName)).setText("Dana M Rivera");
			save(edit);
			waitUntil(() -> edit.isFinishing());
			// The edit sends a second store request that reuses billing id B1, so the card keeps
			// its id while its name changes.
			assertEquals("B1", requests.get(1).getProperty("billingid"));
			assertEquals("Dana M Rivera", stored.get("name"));
		} finally {
			com.trustcommerce.TCLink.gateway = declines;
		}
	}

	@Test
	public void proPayAddThenEditCard() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("payType", "3");
		CheckOutActivity checkout = checkoutFirstCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		NewCreditCardActivity add = peekNext(checkout, NewCreditCardActivity.class);
		// ProPay takes no CVV.
		assertEquals(android.view.View.GONE, add.findViewById(R.id.etPayCVV).getVisibility());
		// The number "1234567890" is typed on purpose, because ProPay refuses it below; the CVV is
		// null because the field is gone.
		typeCard(add, "1234567890", null, "Dana Rivera", "5125550199", "1 Main St", "Austin", "78701");
		pickState(add, "Texas");
		pickExpiry(add, 3, 2);
		// ProPay refuses a number that is not a card's.
		save(add);
		waitUntil(() -> "Invalid account number.".equals(ShadowToast.getTextOfLatestToast()));
		// Only the number is retyped; the other fields keep what was typed before.
		type(add, R.id.etCardNumber, "5500005555555559");
		save(add);
		waitUntil(() -> add.isFinishing());
		back(add, checkout);
		ListView cards = (ListView) checkout.findViewById(R.id.lsvPaymentCards);
		waitUntil(() -> cards.getAdapter().getCount() == 1);
		assertTrue(OrderMenuTest.viewTexts(row(cards, 0)).contains("XXXX5559"));
		// A ProPay payment method is found through the payer id stored for user "1".
		JSONObject stored = OrdersArea.state(server.store()).proPayMethods.get(OrdersArea.state(server.store()).proPayPayers.get("1")).get(0);
		// pickExpiry(add, 3, 2) stores "03" followed by the year two ahead, modulo 100.
		assertEquals(String.format("03%02d", (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 2) % 100),
				stored.get("ExpirationDate"));
		assertEquals("Dana Rivera", stored.get("AccountName"));
		ConfirmPaymentEditActivity edit = editCard(checkout, 0);
		((android.widget.EditText) edit.findViewById(R.id.etLastName)).setText("Lopez");
		((android.widget.EditText) edit.findViewById(R.id.etZipcode)).setText("78702");
		save(edit);
		waitUntil(() -> edit.isFinishing());
		back(edit, checkout);
		// AccountName is the first and last name joined by one space, so changing the last name
		// changes it.
		assertEquals("Dana Lopez", stored.get("AccountName"));
		assertEquals("78702", ((JSONObject) stored.get("BillingInformation")).get("ZipCode"));
		waitUntil(() -> OrderMenuTest.viewTexts(row(cards, 0)).contains("Dana Lopez"));
	}

	/** Taps save and expects the toast. */
	static void refused(android.app.Activity screen, String toast) {
		// The toast is read right after the tap with no wait, so validation has to show it at
		// once; a refused form leaves the screen open.
		save(screen);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(!screen.isFinishing());
	}

	static void type(android.app.Activity screen, int id, String text) {
		((android.widget.EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void newCardChecks() throws Exception {
		openAllDay();
		CheckOutActivity checkout = checkoutFirstCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		NewCreditCardActivity add = peekNext(checkout, NewCreditCardActivity.class);
		// Each step fills only the field named in the last refusal. This traces the check order:
		// number, first name, last name, CVV, phone, address, state, ZIP, city, expiry.
		refused(add, "Please enter CardNumber.");
		type(add, R.id.etCardNumber, "411111111");
		refused(add, "Please enter a valid card number.");
		type(add, R.id.etCardNumber, "4111111111111111");
		refused(add, "Please enter First Name.");
		type(add, R.id.etFirstName, "1Dana");
		refused(add, "Names may contain letters only.");
		type(add, R.id.etFirstName, "Dana");
		refused(add, "Please enter Last Name.");
		type(add, R.id.etLastName, "Rivera");
		refused(add, "Please enter the card security code.");
		type(add, R.id.etPayCVV, "12");
		refused(add, "The security code must have 3 or 4 digits.");
		type(add, R.id.etPayCVV, "123");
		refused(add, "Please enter phone.");
		type(add, R.id.etPhone, "51255");
		refused(add, "Please enter a valid phone number.");
		type(add, R.id.etPhone, "5125550199");
		refused(add, "Please enter Billing Address.");
		type(add, R.id.etAddress, "1 Main St");
		refused(add, "Please enter State.");
		// State is checked before ZIP, so it is picked here ahead of the ZIP code.
		pickState(add, "Texas");
		type(add, R.id.etZipcode, "787");
		refused(add, "Please enter 5-digit ZIP code.");
		type(add, R.id.etZipcode, "78701");
		refused(add, "Please enter City.");
		type(add, R.id.etCity, "Austin");
		refused(add, "Please enter Expiration.");
		// The wheel rejects a month already past.
		int month = java.util.Calendar.getInstance().get(java.util.Calendar.MONTH);
		if (month > 0) {
			pickExpiry(add, month, 0);
			assertEquals("The expiration date is invalid.Please try again", ShadowToast.getTextOfLatestToast());
			// A rejected expiry leaves the field empty, so the form still lacks an expiration.
			assertEquals("", ((android.widget.TextView) add.findViewById(R.id.etPayExpiration)).getText().toString());
		}
		// No refused save may store a card: the seeded user's Authorize.net profile stays empty.
		assertTrue(OrdersArea.state(server.store()).cimProfiles.values().iterator().next().isEmpty());
	}

	@Test
	public void oneNameCardChecks() throws Exception {
		openAllDay();
		// TrustCommerce takes one name.
		((JSONObject) server.data().get("brand")).put("payType", "2");
		// payType "2" makes lyName visible, so the name checks differ from the two-name form.
		CheckOutActivity trust = checkoutFirstCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		NewCreditCardActivity add = peekNext(trust, NewCreditCardActivity.class);
		type(add, R.id.etCardNumber, "4111111111111111");
		refused(add, "Please enter Name.");
		type(add, R.id.etName, "Dana O'Neil");
		// An apostrophe counts as neither a letter nor a space.
		refused(add, "The name may contain letters and spaces only.");
	}

	/** A stored Authorize.net card of the seeded user. */
	static JSONObject cimCard() {
		// Seeds an Authorize.net profile "9001" for user "1" holding one card with payment profile
		// id "9002".
		JSONObject card = new JSONObject();
		for (String[] kv : new String[][] { { "customerPaymentProfileId", "9002" }, { "firstName", "Dana" },
				{ "lastName", "Rivera" }, { "address", "1 Main St" }, { "city", "Austin" }, { "state", "TX" },
				{ "zip", "78701" }, { "phoneNumber", "5125550199" }, { "cardNumber", "4111111111111111" } })
			card.put(kv[0], kv[1]);
		// Both maps change while the store's lock is held, so the id and the profile are put in
		// together.
		synchronized (server.store()) {
			OrdersArea.state(server.store()).cimIds.put("1", "9001");
			OrdersArea.state(server.store()).cimProfiles.put("9001", new java.util.ArrayList<JSONObject>(java.util.Collections.singletonList(card)));
		}
		// Returns the object the store holds, so the caller sees any edit the server makes to it.
		return card;
	}

	@Test
	public void editCardChecks() throws Exception {
		openAllDay();
		JSONObject card = cimCard();
		// checkoutWithCard needs the single card that cimCard seeded.
		ConfirmPaymentEditActivity edit = editCard(checkoutWithCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1)))), 0);
		type(edit, R.id.etFirstName, "");
		refused(edit, "Please enter First Name.");
		type(edit, R.id.etFirstName, "Dana");
		type(edit, R.id.etLastName, "Rivera!");
		refused(edit, "Names may contain letters only.");
		type(edit, R.id.etLastName, "Rivera");
		type(edit, R.id.etAddress, "");
		refused(edit, "Please enter Billing Address.");
		type(edit, R.id.etAddress, "1 Main St");
		// Any ZIP code but an empty one passes here.
		type(edit, R.id.etZipcode, "");
		refused(edit, "Please enter 5-digit ZIP code.");
		// A 3-digit ZIP that the new-card screen refuses passes on the edit screen.
		type(edit, R.id.etZipcode, "787");
		type(edit, R.id.etCity, "");
		refused(edit, "Please enter City.");
		type(edit, R.id.etCity, "Austin");
		type(edit, R.id.etPhone, "");
		// The edit screen spells this message "Phone", unlike the new-card screen.
		refused(edit, "Please enter Phone.");
		type(edit, R.id.etPhone, "51255501");
		refused(edit, "Please enter a valid phone number.");
		// None of the refused saves has changed the stored card yet.
		assertEquals("78701", card.get("zip"));
		type(edit, R.id.etPhone, "5125550100");
		save(edit);
		waitUntil(() -> edit.isFinishing());
		assertEquals("787", card.get("zip"));
		// The stored phone is the 10 digits grouped 3-3-4 with dashes, and the 3-digit ZIP is
		// stored as typed.
		assertEquals("512-555-0100", card.get("phoneNumber"));
	}

	@Test
	public void cardDeclinedThenApprovedInTest() throws Exception {
		openAllDay();
		OrdersArea.State gateway = OrdersArea.state(server.store());
		cimCard();
		CheckOutActivity checkout = checkoutWithCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		// The checkout has already created the order; the test keeps the server's object to read
		// its status.
		JSONObject order = gateway.orders.values().iterator().next();
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		// A decline starts no screen, so the test runs 2000 ms and then checks that the order
		// stays at "2" and nothing was started.
		runFor(2000);
		assertEquals("2", order.get("status"));
		assertTrue(shadowOf(checkout).peekNextStartedActivity() == null);
		synchronized (server.store()) {
			// With gatewaysApprove set, the next Pay now is approved and the order moves to "3".
			gateway.gatewaysApprove = true;
		}
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		assertEquals("3", order.get("status"));
		assertEquals("XXXX1111", order.get("cardNum"));
		// next takes the order history screen that a paid order opens.
		next(checkout, OrderHistoryActivity.class);
	}

	@Test
	public void trustCommerceDeclinedThenApprovedInTest() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("payType", "2");
		// A total of $16.08, whose double times 100 lies just below 1608.
		((JSONObject) server.data().get("orderSettings")).put("taxRate", 0.136);
		// Seeds one TrustCommerce card for user "1" with billing id TC77.
		JSONObject card = new JSONObject();
		for (String[] kv : new String[][] { { "billingId", "TC77" }, { "cc", "XXXX1111" }, { "name", "Dana Rivera" },
				{ "address1", "1 Main St" }, { "city", "Austin" }, { "state", "TX" }, { "zip", "78701" }, { "phone", "5125550199" } })
			card.put(kv[0], kv[1]);
		synchronized (server.store()) {
			OrdersArea.state(server.store()).trustCards.put("1", new java.util.ArrayList<JSONObject>(java.util.Collections.singletonList(card)));
		}
		CheckOutActivity checkout = checkoutWithCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		JSONObject order = OrdersArea.state(server.store()).orders.values().iterator().next();
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		// The default gateway declines the sale with this toast, and the order stays at "2".
		waitUntil(() -> "The card was declined: no billing service is available.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", order.get("status"));
		com.trustcommerce.TCLink.Gateway declines = com.trustcommerce.TCLink.gateway;
		java.util.List<java.util.Properties> sales = new java.util.ArrayList<java.util.Properties>();
		// This gateway approves every request and records it, so the test can check the sale's
		// fields.
		com.trustcommerce.TCLink.gateway = request -> {
			sales.add(request);
			java.util.Map<String, String> approved = new java.util.HashMap<String, String>();
			approved.put("status", "approved");
			approved.put("transid", "TX1");
			return approved;
		};
		try {
			checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
			// The wait runs inside try, so the shared gateway is put back even if it fails.
			waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		} finally {
			com.trustcommerce.TCLink.gateway = declines;
		}
		assertEquals("3", order.get("status"));
		// $12.50, tax $1.70 and the 15 % tip $1.88, in cents, on the stored card
		assertEquals("1608", sales.get(0).getProperty("amount"));
		assertEquals("TC77", sales.get(0).getProperty("billingid"));
		next(checkout, OrderHistoryActivity.class);
	}

	@Test
	public void proPayDeclinedThenApprovedInTest() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("payType", "3");
		// $16.08 in all: the server takes the payment only if all of its cents were charged.
		((JSONObject) server.data().get("orderSettings")).put("taxRate", 0.136);
		// Seeds ProPay payer "P77" for user "1" with one method, "PM5".
		JSONObject billing = new JSONObject();
		for (String[] kv : new String[][] { { "Address1", "1 Main St" }, { "City", "Austin" }, { "State", "TX" },
				{ "ZipCode", "78701" }, { "TelephoneNumber", "5125550199" } })
			billing.put(kv[0], kv[1]);
		JSONObject method = new JSONObject();
		method.put("PaymentMethodID", "PM5");
		method.put("AccountNumber", "4111111111111111");
		method.put("ExpirationDate", "1230");
		method.put("AccountName", "Dana Rivera");
		method.put("BillingInformation", billing);
		OrdersArea.State gateway = OrdersArea.state(server.store());
		synchronized (server.store()) {
			gateway.proPayPayers.put("1", "P77");
			gateway.proPayMethods.put("P77", new java.util.ArrayList<JSONObject>(java.util.Collections.singletonList(method)));
		}
		CheckOutActivity checkout = checkoutWithCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		JSONObject order = gateway.orders.values().iterator().next();
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		// While gatewaysApprove is false the server declines the sale with this toast.
		waitUntil(() -> "The transaction was declined.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", order.get("status"));
		synchronized (server.store()) {
			gateway.gatewaysApprove = true;
		}
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		assertEquals("3", order.get("status"));
		// The paid order keeps the card number masked to its last four digits.
		assertEquals("XXXX1111", order.get("cardNum"));
		next(checkout, OrderHistoryActivity.class);
	}
}
