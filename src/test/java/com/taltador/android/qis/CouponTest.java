/*
 * Drives the coupon screens end to end under Robolectric. Each test starts at the home screen,
 * opens Coupons through the More tile, and follows the app through list, details, store pickers,
 * sign-in and redemption, checking what the screens show and what the backend replacement keeps
 * between steps. Navigation runs through a chain of helpers: an activity records the intent it
 * wants started, and next, start, await or tab builds that activity from it. Screens that load
 * nearby data need locate after they are set up. Asynchronous answers are awaited with waitUntil,
 * which also drains the main looper, before any assertion reads list rows or texts.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.os.Looper;
import android.widget.EditText;
import android.content.Intent;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Map;

import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.ui.SignInAnywhereActivity;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;

/**
 * Inherits the static server and the per-test reset, so every test begins with the seeded data,
 * empty app singletons and zeroed message counts.
 */
public class CouponTest extends AppTestCase {

	/** The phone finds itself near the South Lamar store, as a screen waits for a location. */
	static void locate(Activity a) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(30.2530);
		l.setLongitude(-97.7650);
		l.setTime(System.currentTimeMillis());
		// The shadow LocationManager hands this location to the listeners already registered and
		// keeps it as the last known one, so call it only after the screen that listens has been
		// set up.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/**
	 * Starts the content activity of a tab inside its tab activity, as Android's TabHost and
	 * LocalActivityManager do (Robolectric's TabHost only records the tabs).
	 */
	static <T extends Activity> ActivityController<T> tab(TabActivity tabs, String tag, Class<T> type) {
		// The tag must be one the tab activity registered when it built its tabs; the intent read
		// back is the one given to that tab spec.
		ShadowTabHost.ShadowTabSpec spec = Shadow.extract(((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getSpecByTag(tag));
		Intent intent = spec.getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(type, intent);
		// The parent is set both in the framework field and in the shadow, so getParent returns
		// the tab activity and started-for-result requests of the child are recorded on the tab
		// activity, where the tests look for them.
		ReflectionHelpers.setField(Activity.class, c.get(), "mParent", tabs);
		shadowOf(c.get()).setParent(tabs);
		LocalActivityManager manager = tabs.getLocalActivityManager();
		// The private record class and the manager's private fields are filled as the manager
		// would after starting the activity itself, so lookups by tag and of the resumed activity
		// find this instance.
		Object record = ReflectionHelpers.callConstructor(
				ReflectionHelpers.loadClass(LocalActivityManager.class.getClassLoader(), "android.app.LocalActivityManager$LocalActivityRecord"),
				ClassParameter.from(String.class, tag), ClassParameter.from(Intent.class, intent));
		ReflectionHelpers.setField(record, "activity", c.get());
		ReflectionHelpers.<Map<String, Object>>getField(manager, "mActivities").put(tag, record);
		ReflectionHelpers.setField(manager, "mResumed", record);
		// setup runs only after the parent links exist, so the activity already sees its parent
		// while it is created and resumed.
		return c.setup();
	}

	/** As next, keeping the controller to take the activity through its life. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
		// Consumes the recorded intent as next does, so a second call sees the following one; the
		// controller is kept so a test can pause and resume the same instance later.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The screen comes back to the front after another one closed. */
	static void comeBack(ActivityController<?> c) {
		// Running onPause then onResume on the same instance stands for the return to the front;
		// tests that need fresh data follow it with locate and a wait.
		c.pause().resume();
	}

	/** Signs in on the sign-in screen the app opened. */
	static void signInThere(Activity from) {
		// Unlike signIn, it opens nothing itself: the app must already have asked for the sign-in
		// screen, and it checks the result code that screen set rather than the session.
		final SignInAnywhereActivity signIn = next(from, SignInAnywhereActivity.class);
		((EditText) signIn.findViewById(R.id.etEmail)).setText("dana@example.com");
		((EditText) signIn.findViewById(R.id.etPassword)).setText("pizza123");
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitUntil(() -> signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
	}

	/** Taps the row of the list that shows the text. */
	static void tapRow(ListView lv, String text) {
		// Each row is built fresh by the adapter without a recycled view and the click goes to
		// that new view; the first row whose joined texts contain the text wins, so a text that is
		// part of another row's text taps whichever row comes first.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (viewTexts(row).contains(text)) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Unlike texts, it keeps hidden views and empty texts and trims nothing; each TextView,
	 * buttons included, adds its text and " | ", then children follow in order.
	 */
	static String viewTexts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView)
			sb.append(((TextView) view).getText()).append(" | ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(viewTexts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	/** Presses the button of the dialog on top that shows the text. */
	static void pressDialog(String text) {
		// Only the dialog shown last is searched; it must still be showing, and the button must
		// carry exactly that label.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		Button b = button(d.getWindow().getDecorView(), text);
		if (b == null)
			throw new AssertionError("no button " + text + " in " + viewTexts(d.getWindow().getDecorView()));
		b.performClick();
	}

	/**
	 * Depth-first search that returns the first Button whose label equals the text, or null when
	 * none does.
	 */
	private static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button b = button(((ViewGroup) view).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	static ListView list(Activity a, int id) {
		// The id must belong to a PullToRefreshListView; the inner ListView that holds the adapter
		// is returned.
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The texts of all rows of the list. */
	static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Every position is built through the adapter, not just the rows on screen, so texts of
		// rows out of view count too.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(viewTexts(lv.getAdapter().getView(i, null, lv)));
		return sb.toString();
	}

	/** Waits until the list shows the text. */
	static ListView shows(Activity a, int listId, String text) {
		final ListView lv = list(a, listId);
		// The list view is looked up once and its rows rebuilt on each poll, so new adapter data
		// is seen as soon as the looper has delivered it.
		waitUntil(() -> rows(lv).contains(text));
		return lv;
	}

	/** Opens Coupons from the home's More tile: the coupon tab, loaded. */
	static ActivityController<CouponActivity> coupons(DesktopActivity home) {
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		StoresMoreTest.row((ListView) more.findViewById(R.id.lvDynamic), "Coupons").performClick();
		MyCouponTabActivity tabs = next(more, MyCouponTabActivity.class);
		// The coupon list is the tab tagged tab1; it gets a location only after setup, and the
		// call returns once a coupon from the seeded data is listed.
		ActivityController<CouponActivity> c = tab(tabs, "tab1", CouponActivity.class);
		locate(c.get());
		shows(c.get(), R.id.lvCoupon, "Two Medium Pizzas for $19.99");
		return c;
	}

	/** Opens the coupon of the list and waits for its details. */
	static ActivityController<CouponDetailsActivity> details(Activity list, int listId, String name) {
		// The row is tapped only after the list shows it; the details screen then counts as loaded
		// when its title equals the name.
		tapRow(shows(list, listId, name), name);
		final ActivityController<CouponDetailsActivity> c = start(list, CouponDetailsActivity.class);
		waitUntil(() -> text(c.get(), R.id.tvCouponTitle).equals(name));
		return c;
	}

	static void toastIs(String text) {
		// Only the latest toast is compared, so each test waits for one toast before causing the
		// next.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the app to ask for an activity, then starts it as next does. */
	static <T extends Activity> T await(Activity from, Class<T> type) {
		// Used where the next screen is requested only after a server answer or a dialog, so the
		// intent is not yet recorded when the click returns and next alone would fail its null
		// check.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, type);
	}

	static String text(Activity a, int id) {
		// The view must be a TextView, and a Button counts as one.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void browseCoupons() {
		DesktopActivity home = home();
		signIn(home);
		// Signing in makes the app fetch message counts; waiting for a positive coupon count first
		// makes the zero checked below show that opening the list cleared it.
		waitUntil(() -> NotifyHelper.COUPON_COUNT > 0);
		CouponActivity list = coupons(home).get();
		assertEquals(0, NotifyHelper.COUPON_COUNT);
		String rows = rows(list(list, R.id.lvCoupon));
		// A row joins title, discount and validity with " | "; the validity text itself begins
		// with a space, hence the two spaces before the dates.
		assertTrue(rows, rows.contains("$5 Off Any Large Pizza | $5 off a large pizza |  01/01/2024 - 12/31/2099"));
		assertTrue(rows, rows.contains("Free Garlic Knots"));
		assertFalse("expired", rows.contains("Summer Slice Deal"));
		// the server has cleared the count as well
		NotifyHelper.COUPON_COUNT = -1;
		// Setting -1 marks the count as unknown, so the wait below ends only once initMsgCount has
		// stored the value the server now reports.
		NotifyHelper.initMsgCount(home);
		waitUntil(() -> NotifyHelper.COUPON_COUNT >= 0);
		assertEquals(0, NotifyHelper.COUPON_COUNT);
	}

	@Test
	public void filterCouponsByStore() {
		ActivityController<CouponActivity> c = coupons(home());
		CouponActivity list = c.get();
		MyCouponTabActivity tabs = (MyCouponTabActivity) list.getParent();
		list.findViewById(R.id.imgRight).performClick();
		// The list is embedded, so its request for the store picker is recorded on the tab
		// activity; the intent is peeked there to deliver the result later, and the picker is
		// built from the tabs.
		Intent request = shadowOf(tabs).peekNextStartedActivityForResult().intent;
		ParticipatingStoresCouponActivity picker = next(tabs, ParticipatingStoresCouponActivity.class);
		locate(picker);
		tapRow(shows(picker, R.id.lvStores, "Hyde Park"), "Taltador Pizza Hyde Park");
		assertTrue(picker.isFinishing());
		// Results are not sent back on their own: the picker's result code and intent go to the
		// tab activity by hand, then the list is paused and resumed as if the picker had closed.
		shadowOf(tabs).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		comeBack(c);
		locate(c.get());
		final ListView lv = list(list, R.id.lvCoupon);
		// A coupon of another store disappearing shows that the filtered list has replaced the old
		// one before its contents are checked.
		waitUntil(() -> !rows(lv).contains("$5 Off"));
		assertEquals("Taltador Pizza Hyde Park", text(list, R.id.tvCategory));
		assertTrue(rows(lv).contains("Two Medium Pizzas for $19.99") && rows(lv).contains("Free Garlic Knots"));
		list.findViewById(R.id.btnAll).performClick();
		shows(list, R.id.lvCoupon, "$5 Off");
		assertEquals("All", text(list, R.id.tvCategory));
	}

	@Test
	public void couponDetailsAndStores() {
		CouponActivity list = coupons(home()).get();
		CouponDetailsActivity details = details(list, R.id.lvCoupon, "$5 Off Any Large Pizza").get();
		assertEquals("$5 off a large pizza", text(details, R.id.tvDiscount));
		assertEquals("01/01/2024 - 12/31/2099", text(details, R.id.tvOfferValid));
		assertEquals("Take $5 off any large pizza, any toppings.", text(details, R.id.tvContent));
		assertEquals("Save for later", text(details, R.id.btnUseLater));
		assertEquals("Use in store", text(details, R.id.btnRedeem));
		// The fine print and disclaimer buttons swap the text of the same content view, so each
		// check reads tvContent right after its click.
		details.findViewById(R.id.rbFinePrint).performClick();
		assertEquals("Valid on large pizzas only.", text(details, R.id.tvContent));
		details.findViewById(R.id.rbDisclaimer).performClick();
		assertEquals("One coupon per customer.", text(details, R.id.tvContent));

		details.findViewById(R.id.linCouponDetailToStore).performClick();
		CouponParticipatingStoresActivity stores = next(details, CouponParticipatingStoresActivity.class);
		locate(stores);
		ListView lv = shows(stores, R.id.lvStores, "Taltador Pizza South Lamar");
		// Comparing positions in the joined rows checks the order from the simulated location;
		// Hyde Park must not be listed for this coupon.
		assertTrue("nearest first", rows(lv).indexOf("South Lamar") < rows(lv).indexOf("Taltador Pizza Congress Ave"));
		assertFalse(rows(lv).contains("Hyde Park"));
		((EditText) stores.findViewById(R.id.etSearch)).setText("congress");
		stores.findViewById(R.id.btnSearch).performClick();
		waitUntil(() -> !rows(lv).contains("South Lamar"));
		tapRow(lv, "Taltador Pizza Congress Ave");
		// Tapping a store only records the intent for the store details screen; its target and
		// store id extra are checked without starting it.
		Intent store = shadowOf(stores).getNextStartedActivity();
		assertEquals(qisStoreDetailAct.class.getName(), store.getComponent().getClassName());
		assertEquals("1", store.getStringExtra("extra_store_id"));
		// a coupon that the server sends without button labels shows the layout's own
		CouponDetailsActivity plain = details(list, R.id.lvCoupon, "Free Garlic Knots").get();
		assertEquals("Save for later", text(plain, R.id.btnUseLater));
		assertEquals("Use in store", text(plain, R.id.btnRedeem));
	}

	@Test
	public void saveCouponForLater() {
		CouponActivity list = coupons(home()).get();
		ActivityController<CouponDetailsActivity> c = details(list, R.id.lvCoupon, "Free Garlic Knots");
		// Signed out, saving leads to the sign-in screen first; only after sign-in, the resume and
		// a location does the confirming toast appear.
		c.get().findViewById(R.id.btnUseLater).performClick();
		signInThere(c.get());
		comeBack(c);
		locate(c.get());
		toastIs("The coupon is saved in My Coupons.");
	}

	@Test
	public void refreshWithoutALocationFixStillLoads() {
		CouponActivity list = coupons(home()).get();
		// The screen's own wait for a location is over.
		runFor(10500);
		list.findViewById(R.id.btnRefresh).performClick();
		// mProgressDialog is private and read by reflection: it is set right after the tap and
		// must be cleared after the next wait, with no further location simulated.
		assertNotNull(ReflectionHelpers.getField(list, "mProgressDialog"));
		runFor(10500);
		assertNull(ReflectionHelpers.getField(list, "mProgressDialog"));
	}

	@Test
	public void redeemCouponInStore() {
		DesktopActivity home = home();
		signIn(home);
		ActivityController<CouponActivity> c = coupons(home);
		CouponDetailsActivity details = details(c.get(), R.id.lvCoupon, "$5 Off Any Large Pizza").get();
		details.findViewById(R.id.btnRedeem).performClick();
		// Each redemption step asks for confirmation in a dialog, and the next screen opens only
		// after the server answers, hence await.
		pressDialog("Yes");
		CouponStoresActivity stores = await(details, CouponStoresActivity.class);
		locate(stores);
		tapRow(shows(stores, R.id.lvStores, "Taltador Pizza South Lamar"), "Taltador Pizza South Lamar");
		pressDialog("Yes");
		RedemptionActivity redemption = await(stores, RedemptionActivity.class);
		// Redemption closes both the details and the store screen, so the user returns to the
		// list.
		assertTrue(details.isFinishing() && stores.isFinishing());
		assertEquals("$5 Off Any Large Pizza", text(redemption, R.id.tvCouponName));
		assertTrue(text(redemption, R.id.tvRedemptionCode).startsWith("2-"));
		assertEquals("Taltador Pizza South Lamar, 1500 S Lamar Blvd, Austin, TX 78704", text(redemption, R.id.tvRedeemedAt));
		assertEquals("12/31/2099", text(redemption, R.id.tvExpires));
		assertEquals("09", text(redemption, R.id.tvMinute));
		// Moving the main looper's clock ten minutes ahead runs the delayed posts due in that
		// span, by whose end the redemption screen must have closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(redemption.isFinishing());
		// the used coupon is no longer offered
		comeBack(c);
		locate(c.get());
		final ListView lv = list(c.get(), R.id.lvCoupon);
		waitUntil(() -> !rows(lv).contains("$5 Off"));
		assertTrue(rows(lv).contains("Two Medium Pizzas for $19.99"));
	}

	@Test
	public void myCouponsTabAfterSigningIn() {
		DesktopActivity home = home();
		CouponActivity list = coupons(home).get();
		MyCouponTabActivity tabs = (MyCouponTabActivity) list.getParent();
		// Signed out, the right tab asks for sign-in for a result from the tab activity; the
		// result is delivered by hand with RESULT_OK and no data, after which the tab host must be
		// on tab2.
		tabs.findViewById(R.id.rbTabRight).performClick();
		Intent request = shadowOf(tabs).peekNextStartedActivityForResult().intent;
		signInThere(tabs);
		shadowOf(tabs).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals("tab2", tabs.getTabHost().getCurrentTabTag());
		// The tab2 content is built by tab only after the switch is checked, from that tab's own
		// spec.
		MyCouponActivity mine = tab(tabs, "tab2", MyCouponActivity.class).get();
		waitUntil(() -> text(mine, R.id.tvEmpty).equals("You have no saved coupons."));
	}

	@Test
	public void myCouponsFromProfile() {
		DesktopActivity home = home();
		signIn(home);
		CouponDetailsActivity details = details(coupons(home).get(), R.id.lvCoupon, "Two Medium Pizzas for $19.99").get();
		// Signed in, saving needs no sign-in screen and confirms at once.
		details.findViewById(R.id.btnUseLater).performClick();
		toastIs("The coupon is saved in My Coupons.");

		home.findViewById(R.id.rbTabMyProfile).performClick();
		MyProfileActivity profile = await(home, MyProfileActivity.class);
		tapRow((ListView) profile.findViewById(R.id.lvMoreOther), "My Coupons");
		ActivityController<MyCouponMeActivity> c = start(profile, MyCouponMeActivity.class);
		MyCouponMeActivity mine = c.get();
		ActivityController<CouponDetailsActivity> dc = details(mine, R.id.lvMyCoupon, "Two Medium Pizzas for $19.99");
		details = dc.get();
		// Opened from My Coupons, the details hide the save button, since the coupon is already
		// saved.
		assertEquals(View.GONE, details.findViewById(R.id.btnUseLater).getVisibility());
		details.findViewById(R.id.btnRedeem).performClick();
		pressDialog("Yes");
		CouponStoresActivity stores = await(details, CouponStoresActivity.class);
		locate(stores);
		tapRow(shows(stores, R.id.lvStores, "Taltador Pizza Mueller"), "Taltador Pizza Mueller");
		pressDialog("Yes");
		await(stores, RedemptionActivity.class);
		// Resuming My Coupons after the redemption reloads it, and the redeemed coupon must be
		// gone, leaving the empty message.
		comeBack(c);
		locate(c.get());
		waitUntil(() -> text(mine, R.id.tvEmpty).equals("You have no saved coupons."));
		assertFalse(rows(list(mine, R.id.lvMyCoupon)).contains("Two Medium"));
	}

	@Test
	public void refusedSavesAndRedemptions() {
		DesktopActivity home = home();
		signIn(home);
		CouponActivity list = coupons(home).get();
		// saving twice
		CouponDetailsActivity details = details(list, R.id.lvCoupon, "20% Off Catering").get();
		details.findViewById(R.id.btnUseLater).performClick();
		toastIs("The coupon is saved in My Coupons.");
		// The second save of the same coupon is refused by the server with its own toast.
		details.findViewById(R.id.btnUseLater).performClick();
		toastIs("This coupon is already in My Coupons.");
		// redeeming twice: the list still shows the coupon it loaded before
		details.findViewById(R.id.btnRedeem).performClick();
		pressDialog("Yes");
		CouponStoresActivity stores = await(details, CouponStoresActivity.class);
		locate(stores);
		tapRow(shows(stores, R.id.lvStores, "Taltador Pizza Congress Ave"), "Taltador Pizza Congress Ave");
		pressDialog("Yes");
		await(stores, RedemptionActivity.class);
		// The list was not reloaded after the redemption, so it still offers the coupon; the
		// refusal of a second redemption comes from the server.
		details = details(list, R.id.lvCoupon, "20% Off Catering").get();
		details.findViewById(R.id.btnRedeem).performClick();
		pressDialog("Yes");
		toastIs("You have already used this coupon.");
		// After the refusal no store screen is requested.
		assertNull(shadowOf(details).peekNextStartedActivity());
	}
}
