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
import org.robolectric.shadows.ShadowToast;

import backend.OrdersArea;

/** Paying an order by card: Authorize.net, TrustCommerce and ProPay. */
public class OrdersPayTest extends AppTestCase {

	/** From the pickup order screen: Check Out, and the first of the cards listed. */
	static CheckOutActivity checkoutWithCard(PlaceOrderActivity place) {
		place.findViewById(R.id.btnPlaceOrdercheckout).performClick();
		waitUntil(() -> shadowOf(place).peekNextStartedActivity() != null);
		CheckOutActivity checkout = next(place, CheckOutActivity.class);
		ListView cards = (ListView) checkout.findViewById(R.id.lsvPaymentCards);
		waitUntil(() -> cards.getAdapter().getCount() == 1);
		row(cards, 0).performClick();
		runFor(200);
		return checkout;
	}

	@Test
	public void cardDeclinedThenApprovedInTest() throws Exception {
		openAllDay();
		OrdersArea.State gateway = OrdersArea.state(server.store());
		JSONObject card = new JSONObject();
		for (String[] kv : new String[][] { { "customerPaymentProfileId", "9002" }, { "firstName", "Dana" },
				{ "lastName", "Rivera" }, { "address", "1 Main St" }, { "city", "Austin" }, { "state", "TX" },
				{ "zip", "78701" }, { "phoneNumber", "5125550199" }, { "cardNumber", "4111111111111111" } })
			card.put(kv[0], kv[1]);
		synchronized (server.store()) {
			gateway.cimIds.put("1", "9001");
			gateway.cimProfiles.put("9001", new java.util.ArrayList<JSONObject>(java.util.Collections.singletonList(card)));
		}
		CheckOutActivity checkout = checkoutWithCard(pickup(cart(home(), line("11", "Pepperoni Pizza", "$12.50", 1))));
		JSONObject order = gateway.orders.values().iterator().next();
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		runFor(2000);
		assertEquals("2", order.get("status"));
		assertTrue(shadowOf(checkout).peekNextStartedActivity() == null);
		synchronized (server.store()) {
			gateway.gatewaysApprove = true;
		}
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		assertEquals("3", order.get("status"));
		assertEquals("XXXX1111", order.get("cardNum"));
		next(checkout, OrderHistoryActivity.class);
	}

	@Test
	public void trustCommerceDeclinedThenApprovedInTest() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("payType", "2");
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
		waitUntil(() -> "The card was declined: no billing service is available.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", order.get("status"));
		com.trustcommerce.TCLink.Gateway declines = com.trustcommerce.TCLink.gateway;
		java.util.List<java.util.Properties> sales = new java.util.ArrayList<java.util.Properties>();
		com.trustcommerce.TCLink.gateway = request -> {
			sales.add(request);
			java.util.Map<String, String> approved = new java.util.HashMap<String, String>();
			approved.put("status", "approved");
			approved.put("transid", "TX1");
			return approved;
		};
		try {
			checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
			waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		} finally {
			com.trustcommerce.TCLink.gateway = declines;
		}
		assertEquals("3", order.get("status"));
		// $12.50, tax $1.03 and the 15 % tip $1.88, in cents, on the stored card
		assertEquals("1541", sales.get(0).getProperty("amount"));
		assertEquals("TC77", sales.get(0).getProperty("billingid"));
		next(checkout, OrderHistoryActivity.class);
	}

	@Test
	public void proPayDeclinedThenApprovedInTest() throws Exception {
		openAllDay();
		((JSONObject) server.data().get("brand")).put("payType", "3");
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
		waitUntil(() -> "The transaction was declined.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", order.get("status"));
		synchronized (server.store()) {
			gateway.gatewaysApprove = true;
		}
		checkout.findViewById(R.id.btnCheckOutPayNow).performClick();
		waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
		assertEquals("3", order.get("status"));
		assertEquals("XXXX1111", order.get("cardNum"));
		next(checkout, OrderHistoryActivity.class);
	}
}
