/*
 * Drives the rewards screens end to end under Robolectric against the backend replacement held in
 * server, and checks both what the screens show and what the server store holds afterwards. Most
 * tests enter through rewards(), which signs in from the home screen and waits until the catalogue
 * lists a known reward. detail() and exchange() then take a reward through its detail screen and
 * the confirmation dialog. Robolectric only records the activities the app starts, so screens
 * started for a result are built by hand from the recorded intent, and their result is handed back
 * with receiveResult. The point arithmetic in the asserts starts from the seeded user's 120
 * points.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.ui.qisDeliveryAddressAct;

import java.util.List;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountArea;

/** Rewards catalogue and filter, reward exchange, my rewards, get points. */
public class RewardsTest extends AppTestCase {

	/** Clicks the view showing the text, or its nearest clickable parent. */
	static void tapText(Activity screen, String text) {
		// Searches the activity's whole window from its decor view, which does not reach dialogs
		// in other windows. exchange() therefore passes a dialog's own decor view to the View
		// overload.
		tapText(screen.getWindow().getDecorView(), text);
	}

	static void tapText(View root, String text) {
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("no view shows " + text);
		// A label is often not clickable itself, so the loop climbs to the first clickable
		// ancestor. If no ancestor is clickable, the loop stops at the root view, whose parent is
		// not a View, and the root gets the click.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	/**
	 * Depth-first search that returns the first view whose trimmed text equals text exactly. A
	 * view that is not VISIBLE is skipped together with its whole subtree, so hidden labels never
	 * match.
	 */
	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Polls with waitUntil until the screen's joined texts contain text. On timeout the
	 * AssertionError is replaced by one that lists what the screen did show, so a failed wait
	 * reports what was actually on screen.
	 */
	static void waitForText(final Activity screen, final String text) {
		try {
			waitUntil(() -> texts(screen).contains(text));
		} catch (AssertionError e) {
			throw new AssertionError("no " + text + " in " + texts(screen));
		}
	}

	/**
	 * Reads user 1's points straight from the server store while holding the store's lock, so the
	 * value is the server's and not the app's session copy. The cast to Number accepts whichever
	 * boxed numeric type is stored.
	 */
	static int serverPoints() {
		synchronized (server.store()) {
			return ((Number) server.store().user("1").get("points")).intValue();
		}
	}

	/**
	 * Writes under the same lock as serverPoints. exchangeMerchandiseToAddress calls it before
	 * rewards(), so the whole flow runs with the new balance.
	 */
	static void setServerPoints(int points) {
		synchronized (server.store()) {
			server.store().user("1").put("points", points);
		}
	}

	/** Home, sign in, then the rewards tile. */
	static qisRewardsAct rewards() {
		// Sign-in happens before the rewards tile is tapped. The final wait makes sure the
		// catalogue has arrived before any test reads or taps it.
		DesktopActivity home = home();
		signIn(home);
		tapTile(home, "rewards");
		qisRewardsAct rewards = next(home, qisRewardsAct.class);
		waitForText(rewards, "Free Garlic Knots");
		return rewards;
	}

	/** From the catalogue, the detail of the reward shown under the name. */
	static qisRewardDetailAct detail(qisRewardsAct rewards, String name) {
		// tapText climbs from the name label to its clickable row. Waiting for the same name on
		// the detail screen confirms that the right reward was opened.
		tapText(rewards, name);
		qisRewardDetailAct detail = next(rewards, qisRewardDetailAct.class);
		waitForText(detail, name);
		return detail;
	}

	/** Taps Exchange and Yes in the confirmation. */
	static void exchange(qisRewardDetailAct detail, String cost) {
		// The confirmation is a dialog, so it is found through ShadowDialog's latest dialog rather
		// than the activity window. Its question must carry the cost passed in as text, for
		// example 80 for Free Garlic Knots.
		detail.findViewById(com.taltador.android.qis.rewards.R.id.btnExchange).performClick();
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(find(confirm, "Redeem this reward for " + cost + " points?") != null);
		tapText(confirm, "Yes");
	}

	@Test
	public void catalogueAndFilter() {
		qisRewardsAct rewards = rewards();
		String shown = texts(rewards);
		// 120 is the user's balance, 80 Points is a reward cost, and the T-Shirt is a merchandise
		// reward, so both reward types are listed before any filter.
		assertTrue(shown, shown.contains("120") && shown.contains("80 Points") && shown.contains("Taltador Pizza T-Shirt"));

		// imgRight opens the filter panel, and waiting for the Over 300 range shows that its
		// ranges have loaded. The test then picks that range plus the merchandise type, and Done
		// applies both.
		rewards.findViewById(R.id.imgRight).performClick();
		waitForText(rewards, "Over 300");
		tapText(rewards, "Over 300");
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.linTypeMerchandise).performClick();
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.btnDone).performClick();
		// The 80-point coupon disappearing shows that the filtered list has replaced the full one.
		// The T-Shirt costs 300 (see exchangeMerchandiseToAddress), which is not over 300, so it
		// must be gone too.
		waitUntil(() -> !texts(rewards).contains("Free Garlic Knots"));
		shown = texts(rewards);
		assertTrue(shown, shown.contains("Pizza Stone and Cutter Set") && !shown.contains("T-Shirt"));
	}

	@Test
	public void filterWithAnOddNumberOfRanges() {
		// Removes the range at index 3 from the seeded list before the app reads it, so the filter
		// panel is laid out from one range fewer. Choosing 151 - 300 must still filter, and Free
		// Garlic Knots, at 80 points, must drop out.
		server.store().list("rewardRanges").remove(3);
		qisRewardsAct rewards = rewards();
		rewards.findViewById(R.id.imgRight).performClick();
		waitForText(rewards, "151 - 300");
		tapText(rewards, "151 - 300");
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.btnDone).performClick();
		waitUntil(() -> !texts(rewards).contains("Free Garlic Knots"));
	}

	@Test
	public void catalogueByStore() {
		qisRewardsAct rewards = rewards();
		rewards.findViewById(R.id.imgRight).performClick();
		waitForText(rewards, "Over 300");
		// Coupon type plus a store are picked, with no price range.
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.linTypeCoupon).performClick();
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.linSelectStore).performClick();
		// Store picking runs in a separate activity started for a result. Its intent is taken from
		// the shadow and the activity is built from it; the result it sets on finishing is then
		// delivered back to the catalogue by hand.
		ShadowActivity.IntentForResult pick = shadowOf(rewards).getNextStartedActivityForResult();
		qisRewardStoresAct stores = org.robolectric.Robolectric.buildActivity(qisRewardStoresAct.class, pick.intent).setup().get();
		waitForText(stores, "Taltador Pizza South Lamar");
		tapText(stores, "Taltador Pizza South Lamar");
		// Tapping a store must both set the result and finish the picker, because the result code
		// and intent read next come from that.
		assertTrue(stores.isFinishing());
		shadowOf(rewards).receiveResult(pick.intent, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.btnDone).performClick();
		// The T-Shirt, a merchandise reward, vanishing shows that the coupon filter applied. The
		// store filter shows in Free Personal Pizza being absent while Free Garlic Knots and the
		// $5 coupon stay.
		waitUntil(() -> !texts(rewards).contains("T-Shirt"));
		String shown = texts(rewards);
		assertTrue(shown, shown.contains("Free Garlic Knots") && shown.contains("$5 Off Any Large Pizza")
				&& !shown.contains("Free Personal Pizza"));
	}

	@Test
	public void exchangeCouponReward() {
		qisRewardsAct rewards = rewards();
		qisRewardDetailAct detail = detail(rewards, "Free Garlic Knots");
		assertTrue(texts(detail).contains("One free order of garlic knots"));
		// Free Garlic Knots costs 80, so the balance must go from 120 to 40, both on the server
		// and in the app's session.
		exchange(detail, "80");
		waitUntil(() -> detail.isFinishing());
		assertEquals("You exchanged 80 points for Free Garlic Knots.", ShadowToast.getTextOfLatestToast());
		assertEquals(40, serverPoints());
		assertEquals(40, SessionManager.getInstance(detail).getPoints());
		// The exchanged coupon must then appear in the user's coupon list, checked through
		// CouponTest's helper on a freshly built coupon screen.
		MyCouponMeActivity mine = Robolectric.buildActivity(MyCouponMeActivity.class).setup().get();
		CouponTest.shows(mine, R.id.lvMyCoupon, "Free Garlic Knots");
	}

	@Test
	public void exchangeMerchandiseToAddress() {
		setServerPoints(400);
		// The addresses are added under the store lock because the list belongs to the shared
		// store. Address 501 is the default and 502 is not.
		synchronized (server.store()) {
			List<JSONObject> addresses = AccountArea.addresses(server.store(), "1");
			addresses.add(AccountTest.address("501", "Dana Rivera", "700 Lavaca St", true));
			addresses.add(AccountTest.address("502", "Dana Rivera", "1100 Congress Ave", false));
		}
		qisRewardsAct rewards = rewards();
		qisRewardDetailAct detail = detail(rewards, "Taltador Pizza T-Shirt");
		// 400 - 300 leaves 100. After Yes, a merchandise exchange does not finish at once; it asks
		// for a delivery address in another activity started for a result.
		exchange(detail, "300");
		ShadowActivity.IntentForResult chooser = shadowOf(detail).getNextStartedActivityForResult();
		qisDeliveryAddressAct list = Robolectric.buildActivity(qisDeliveryAddressAct.class, chooser.intent).setup().get();
		ListAdapter rows = AccountTest.listAdapter(list, R.id.lvPtr);
		waitUntil(() -> rows.getCount() == 3); // the two addresses and the footer
		rows.getView(1, null, null).performClick(); // the second address, not the default
		list.findViewById(R.id.btnDone).performClick();
		assertTrue(list.isFinishing());
		// Only after the chosen address comes back does the detail screen complete the exchange
		// and finish.
		shadowOf(detail).receiveResult(chooser.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitUntil(() -> detail.isFinishing());
		assertEquals("Taltador Pizza T-Shirt will be sent to your address.", ShadowToast.getTextOfLatestToast());
		assertEquals(100, serverPoints());
		synchronized (server.store()) {
			// The first exchange record must carry 502, the non-default address picked above,
			// which shows that the choice reached the server.
			assertEquals("502", ((JSONObject) server.store().list("rewardExchanges").get(0)).get("addressId"));
		}
	}

	@Test
	public void exchangeWithoutEnoughPointsIsRefused() {
		qisRewardsAct rewards = rewards();
		qisRewardDetailAct detail = detail(rewards, "$5 Off Any Large Pizza");
		// $5 Off costs 150 and the user has 120, so the app must refuse: a toast explains, the
		// detail stays open and the server balance is untouched.
		exchange(detail, "150");
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You need 150 points for this reward; you have 120.", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.isFinishing());
		assertEquals(120, serverPoints());
	}

	@Test
	public void myRewards() {
		DesktopActivity home = home();
		signIn(home);
		home.findViewById(R.id.rbTabMyProfile).performClick();
		// next() is only called once the home screen has recorded a started activity after the
		// profile tab click.
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		MyProfileActivity profile = next(home, MyProfileActivity.class);
		tapText(profile, "My Rewards");
		qisMyRewardAct mine = next(profile, qisMyRewardAct.class);
		// With no exchanges the list shows its empty text, while the screen still shows the
		// 120-point balance. rgPtsHis switches to the points history, where two seeded orders
		// earned 40 and 80 points, which add up to the 120.
		waitForText(mine, "You have not exchanged any points yet.");
		assertTrue(texts(mine).contains("120"));
		mine.findViewById(com.taltador.android.qis.rewards.R.id.rgPtsHis).performClick();
		waitForText(mine, "Earned 40 points on your order at South Lamar");
		assertTrue(texts(mine).contains("Earned 80 points on your order at Congress Ave"));
	}

	@Test
	public void getPoints() {
		qisRewardsAct rewards = rewards();
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.tvGetPoints).performClick();
		qisGetPointsAct get = next(rewards, qisGetPointsAct.class);
		// tvGetPoints opens the coin conversion screen, where the user starts with 350 game coins.
		waitForText(get, "You have 350 game coins.");
		EditText from = (EditText) get.findViewById(com.taltador.android.qis.rewards.R.id.etFromCoin);
		from.setText("25");
		// Typing 25 coins fills the points field with 2 at once, before anything is sent.
		assertEquals("2", ((TextView) get.findViewById(com.taltador.android.qis.rewards.R.id.etToCoin)).getText().toString());
		get.findViewById(com.taltador.android.qis.rewards.R.id.btnConvert).performClick();
		waitUntil(() -> "You got 2 points.".equals(ShadowToast.getTextOfLatestToast()));
		// The coins go from 350 to 330, so only 20 of the 25 typed coins are expected to be spent
		// for the 2 points, and the points go from 120 to 122.
		waitForText(get, "You have 330 game coins.");
		assertEquals(122, serverPoints());
		assertEquals(122, SessionManager.getInstance(get).getPoints());
	}

	@Test
	public void getPointsChecksTheCoins() {
		qisRewardsAct rewards = rewards();
		rewards.findViewById(com.taltador.android.qis.rewards.R.id.tvGetPoints).performClick();
		qisGetPointsAct get = next(rewards, qisGetPointsAct.class);
		waitForText(get, "You have 350 game coins.");
		EditText from = (EditText) get.findViewById(com.taltador.android.qis.rewards.R.id.etFromCoin);
		View convert = get.findViewById(com.taltador.android.qis.rewards.R.id.btnConvert);
		// Each typed value is paired by index with the message it must raise: empty input, zero,
		// and 5, an amount below what one point costs.
		String[] typed = { "", "0", "5" };
		int[] told = { com.taltador.android.qis.rewards.R.string.alertCoinsEmpty,
				com.taltador.android.qis.rewards.R.string.alertCoinsInvalid,
				com.taltador.android.qis.rewards.R.string.alertCoinsSmall };
		for (int i = 0; i < typed.length; i++) {
			from.setText(typed[i]);
			convert.performClick();
			assertEquals(get.getString(told[i]), ShadowToast.getTextOfLatestToast());
		}
		// Typing more coins than the user holds is expected to be clamped to the 350 balance in
		// the field itself.
		from.setText("999");
		assertEquals("350", from.getText().toString());
	}
}
