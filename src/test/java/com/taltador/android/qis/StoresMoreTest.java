/*
 * Walks the store locator, the more menu and the screens behind it, checking what they show, the
 * intents they start and the state left in the backend replacement's store. Screens started for a
 * result are finished by hand: the test builds or resumes the next screen and hands the result
 * back to the caller. The helpers at the end find a view by its type or text, read a view tree as
 * one string joined with " | ", finish the sign-in a screen asks for with a request code, and
 * fetch a page over HTTP the way a browser would. The point asserts build on the seeded user's 120
 * points.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.ui.SignInAnywhereActivity;
import com.taltador.android.qis.ui.URLActivity;
import com.taltador.android.qis.ui.WebSiteActivity;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Stores and more: store list and detail, more menu, about, feedback, pages, links, sharing, social networks, game. */
public class StoresMoreTest extends AppTestCase {

	@Test
	public void storeTileListsAndSearchesStores() {
		DesktopActivity home = home();
		tapTile(home, "store");
		qisStoreListAllAct list = next(home, qisStoreListAllAct.class);
		ListView rows = storeRows(list);
		// Four stores are seeded. Searching "duval" leaves only Hyde Park, whose row must show its
		// Duval St address.
		waitUntil(() -> rowCount(rows) == 4);
		((EditText) list.findViewById(R.id.etSearch)).setText("duval");
		list.findViewById(R.id.btnSearch).performClick();
		waitUntil(() -> rowCount(rows) == 1);
		assertTrue(texts(row(rows, "Hyde Park")).contains("4300 Duval St"));
		assertTrue(texts(list).startsWith("Store Locator"));
		// btnLeft must finish the list screen.
		list.findViewById(R.id.btnLeft).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void storeDetailShowsHoursPhoneAndMap() {
		DesktopActivity home = home();
		tapTile(home, "store");
		qisStoreListAllAct list = next(home, qisStoreListAllAct.class);
		ListView rows = storeRows(list);
		waitUntil(() -> rowCount(rows) == 4);
		row(rows, "Hyde Park").performClick();
		qisStoreDetailAct detail = next(list, qisStoreDetailAct.class);
		TextView name = (TextView) detail.findViewById(R.id.tvStoreName);
		// The store name is filled once the detail has loaded, and the test waits for it before
		// reading the other texts.
		waitUntil(() -> name.getText().length() > 0);
		String shown = texts(detail);
		assertTrue(shown, shown.contains("Taltador Pizza Hyde Park"));
		assertTrue(shown, shown.contains("Pickup orders are ready in about 20 minutes."));
		// every day shows its hours; Saturday has one range, weekdays two
		GridView days = (GridView) detail.findViewById(R.id.mgvOpenHours);
		assertEquals(7, days.getAdapter().getCount());
		days.getAdapter().getView(5, null, days).performClick();
		// Clicking a day cell shows that day's ranges in linOpenHours. Removing the separators
		// that texts() adds leaves the bare text; a weekday's two ranges come as one text joined
		// by a newline.
		assertEquals("12:00 PM -- 11:00 PM", texts(detail.findViewById(R.id.linOpenHours)).replace(" | ", ""));
		days.getAdapter().getView(0, null, days).performClick();
		assertEquals("11:00 AM -- 2:30 PM\n5:00 PM -- 10:00 PM", texts(detail.findViewById(R.id.linOpenHours)).replace(" | ", ""));

		detail.findViewById(R.id.linStorePhone).performClick();
		// The phone row starts an intent whose data is the tel: URI of the store's number.
		assertEquals("tel:5125550103", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.linStoreAddress).performClick();
		// The address row starts a chooser, so the map intent is the one wrapped in its
		// EXTRA_INTENT: a geo: query on the street address.
		Intent map = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=4300 Duval St"));
	}

	@Test
	public void storeSearchWithoutMatchAndNearestFirst() {
		DesktopActivity home = home();
		// Caching these coordinates before the list loads places the user at Mueller, so that
		// store must sort first at 0.0 mi.
		Profile.getInstance(home).setCacheLatLng("30.2989,-97.7057");
		tapTile(home, "store");
		qisStoreListAllAct list = next(home, qisStoreListAllAct.class);
		ListView rows = storeRows(list);
		waitUntil(() -> rowCount(rows) == 4);
		// Asking getView for position getHeaderViewsCount() skips the header and builds the first
		// store row.
		View first = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
		assertTrue(texts(first), texts(first).startsWith("Taltador Pizza Mueller | 1900 Aldrich St, Austin, TX 78723 | 0.0 mi"));
		((EditText) list.findViewById(R.id.etSearch)).setText("Houston");
		list.findViewById(R.id.btnSearch).performClick();
		// A search with no match empties the list, and the empty view quotes the search text.
		waitUntil(() -> rowCount(rows) == 0);
		assertEquals("No store matches \"Houston\".", ((TextView) list.findViewById(R.id.tvEmpty)).getText().toString());
	}

	@Test
	public void singleStoreBrandOpensItsStoreFromTheTile() {
		((JSONObject) server.data().get("brand")).put("busMode", "1");
		DesktopActivity home = home();
		tapTile(home, "store");
		qisStoreDetailAct detail = next(home, qisStoreDetailAct.class);
		TextView name = (TextView) detail.findViewById(R.id.tvStoreName);
		waitUntil(() -> name.length() > 0);
		assertEquals("Taltador Pizza Congress Ave", name.getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.cbFav).getVisibility());
	}

	@Test
	public void favouriteStoreOnAndOffEarnsPointsOnce() {
		DesktopActivity home = home();
		tapTile(home, "store");
		qisStoreListAllAct list = next(home, qisStoreListAllAct.class);
		ListView rows = storeRows(list);
		waitUntil(() -> rowCount(rows) == 4);
		row(rows, "Congress Ave").performClick();
		qisStoreDetailAct detail = next(list, qisStoreDetailAct.class);
		CheckBox fav = (CheckBox) detail.findViewById(R.id.cbFav);
		waitUntil(() -> fav.isEnabled() && ((TextView) detail.findViewById(R.id.tvStoreName)).length() > 0);
		// signed out: the box asks for the sign-in first, then the detail reloads
		TextView name = (TextView) detail.findViewById(R.id.tvStoreName);
		// Signed out, tapping the box starts sign-in for result 962. The name is then cleared so
		// the next wait can tell when the detail has reloaded after sign-in.
		fav.performClick();
		name.setText("");
		signInFor(detail, 962);
		waitUntil(() -> name.length() > 0);
		// The reload leaves the box unchecked: the tap made before sign-in did not mark the store.
		assertFalse(fav.isChecked());

		// Adding asks for confirmation first, and the first add earns 10 points: 120 + 10 = 130.
		fav.performClick();
		clickButton(ShadowDialog.getLatestDialog(), "Yes");
		waitUntil(() -> fav.isChecked());
		assertEquals("Taltador Pizza Congress Ave was added to your favorite stores. You earned 10 points.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(130, SessionManager.getInstance(detail).getPoints());

		// Removing a favourite needs no dialog.
		fav.performClick();
		waitUntil(() -> !fav.isChecked());
		assertEquals("Taltador Pizza Congress Ave was removed from your favorite stores.", ShadowToast.getTextOfLatestToast());

		// A second add succeeds but earns nothing, so the toast has no points sentence and the
		// balance stays at 130.
		fav.performClick();
		clickButton(ShadowDialog.getLatestDialog(), "Yes");
		waitUntil(() -> fav.isChecked());
		assertEquals("Taltador Pizza Congress Ave was added to your favorite stores.", ShadowToast.getTextOfLatestToast());
		assertEquals(130, SessionManager.getInstance(detail).getPoints());
	}

	@Test
	public void moreMenuRowsOpenStoreListAndLinks() throws Exception {
		DesktopActivity home = home();
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		ListView dynamic = (ListView) more.findViewById(R.id.lvDynamic);
		ListView statics = (ListView) more.findViewById(R.id.lvStatic);
		// The dynamic list has one row per MORE_MENU_NAME entry. The static list has five rows,
		// among them About, App Feedback, Terms of Use and Privacy Policy.
		assertEquals(ServerConfig.MORE_MENU_NAME.split(",").length, rowCount(dynamic));
		assertEquals(5, rowCount(statics));

		row(dynamic, "Store Locator").performClick();
		qisStoreListAllAct list = next(more, qisStoreListAllAct.class);
		waitUntil(() -> rowCount(storeRows(list)) == 4);

		// The opened screen is left open, so backTo resumes the more screen by hand before the
		// next row is clicked.
		backTo(more);
		row(dynamic, "Catering").performClick();
		// Catering opens inside the app in WebSiteActivity, and fetching the URL it loaded shows
		// that the server serves that page. Gift Cards instead leaves the app through an
		// ACTION_VIEW intent.
		WebView page = webView(next(more, WebSiteActivity.class));
		assertTrue(fetch(shadowOf(page).getLastLoadedUrl()).contains("<h1>Catering</h1>"));

		backTo(more);
		row(dynamic, "Gift Cards").performClick();
		Intent outside = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertTrue(fetch(outside.getDataString()).contains("<h1>Gift Cards</h1>"));
	}

	@Test
	public void aboutShowsTheChainAndCallsIt() {
		DesktopActivity home = home();
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		row((ListView) more.findViewById(R.id.lvStatic), "About").performClick();
		qisAboutAct about = next(more, qisAboutAct.class);
		waitUntil(() -> ((TextView) about.findViewById(R.id.tvContactPhone)).length() > 0);
		String shown = texts(about);
		assertTrue(shown, shown.contains("Taltador Pizza has baked pizza in Austin since 1998"));
		assertTrue(shown, shown.contains("www.taltadorpizza.example"));
		about.findViewById(R.id.tvContactPhone).performClick();
		// Tapping the phone asks first, and only Call starts the tel: intent.
		clickButton(ShadowDialog.getLatestDialog(), "Call");
		assertEquals("tel:5125550100", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void feedbackAfterSignInIsSent() {
		DesktopActivity home = home();
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		row((ListView) more.findViewById(R.id.lvStatic), "App Feedback").performClick();
		// App Feedback needs a signed-in user, so the row starts sign-in for result 12004, and the
		// feedback form opens once the user is signed in.
		signInFor(more, 12004);
		qisFeedbackAct feedback = next(more, qisFeedbackAct.class);
		// Sending with the field empty only shows the empty-feedback alert, and the form stays
		// open.
		feedback.findViewById(R.id.btnDone).performClick();
		assertEquals(feedback.getString(R.string.alertFeedbackEmpty), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.etFeedback)).setText("More garlic knots, please.");
		feedback.findViewById(R.id.btnDone).performClick();
		waitUntil(() -> feedback.isFinishing());
		assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
		// The sent message is read back from the store's feedback state, together with the seeded
		// user's id 1.
		List<JSONObject> sent = server.store().state("feedback", ArrayList::new);
		assertEquals("More garlic knots, please.", sent.get(0).get("content"));
		assertEquals("1", sent.get(0).get("userId"));
	}

	@Test
	public void termsAndPrivacyPagesAreServed() throws Exception {
		DesktopActivity home = home();
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		ListView statics = (ListView) more.findViewById(R.id.lvStatic);
		row(statics, "Terms of Use").performClick();
		WebView terms = webView(next(more, URLActivity.class));
		assertTrue(fetch(shadowOf(terms).getLastLoadedUrl()).contains("<h1>Terms of Use</h1>"));
		backTo(more);
		row(statics, "Privacy Policy").performClick();
		WebView policy = webView(next(more, URLActivity.class));
		assertTrue(fetch(shadowOf(policy).getLastLoadedUrl()).contains("<h1>Privacy Policy</h1>"));
	}

	@Test
	public void homeLinkTilesOpenTheirPagesInsideAndOutside() throws Exception {
		// a brand with link tiles on its home
		ServerConfig.HOME_MENU_NAME += ",link1,link2_blank";
		// link1 opens inside the app in WebSiteActivity, titled Nutrition. link2_blank opens
		// outside through ACTION_VIEW.
		DesktopActivity home = home();
		tapTile(home, "link1");
		WebSiteActivity inside = next(home, WebSiteActivity.class);
		assertTrue(texts(inside).startsWith("Nutrition"));
		assertTrue(fetch(shadowOf(webView(inside)).getLastLoadedUrl()).contains("290 calories"));
		backTo(home);
		tapTile(home, "link2_blank");
		Intent outside = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertTrue(fetch(outside.getDataString()).contains("<h1>Careers</h1>"));
	}

	@Test
	public void sharingTheAppEarnsPoints() {
		DesktopActivity home = home();
		signIn(home);
		backTo(home);
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		// Each share channel pays once: Facebook 10 (120 to 130), Twitter 10 (to 140) through a
		// tweet intent, and e-mail 5 (to 145), which is paid only after the mail activity, started
		// with request code 11001, returns RESULT_OK.
		more.findViewById(R.id.btnFbShare).performClick();
		waitUntil(() -> SessionManager.getInstance(more).getPoints() == 130);
		assertEquals("Thanks for sharing on Facebook! You earned 10 points.", ShadowToast.getTextOfLatestToast());

		more.findViewById(R.id.btnTwitterShare).performClick();
		assertTrue(shadowOf(more).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
		waitUntil(() -> SessionManager.getInstance(more).getPoints() == 140);

		more.findViewById(R.id.btnEmailShare).performClick();
		ShadowActivity.IntentForResult mail = lastStartedForResult(more);
		assertEquals(11001, mail.requestCode);
		shadowOf(more).receiveResult(mail.intent, Activity.RESULT_OK, null);
		waitUntil(() -> SessionManager.getInstance(more).getPoints() == 145);
		assertEquals("Thanks for sharing on e-mail! You earned 5 points.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharePointsNeedSignInAndComeOncePerChannel() {
		DesktopActivity home = home();
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		more.findViewById(R.id.btnFbShare).performClick();
		// Signed out, a share earns nothing and asks for sign-in.
		waitForToast("Please sign in first.");

		signIn(more);
		backTo(more);
		more.findViewById(R.id.btnFbShare).performClick();
		waitUntil(() -> SessionManager.getInstance(more).getPoints() == 130);
		// A second Facebook share is refused with a toast, and the balance stays at 130.
		more.findViewById(R.id.btnFbShare).performClick();
		waitForToast("You have already earned points for sharing on Facebook.");
		assertEquals(130, SessionManager.getInstance(more).getPoints());
	}

	@Test
	public void socialNetworkRowsOpenTheirPages() {
		ServerConfig.HOME_MENU_NAME += ",socialnetwork";
		DesktopActivity home = home();
		tapTile(home, "socialnetwork");
		qisSocialNetworkAct social = next(home, qisSocialNetworkAct.class);
		ListView rows = (ListView) social.findViewById(R.id.lvSocialNetwork);
		// Three networks are seeded. The Twitter row opens its profile URL in URLActivity, with
		// the network name leading the screen's texts.
		waitUntil(() -> rowCount(rows) == 3);
		row(rows, "Twitter").performClick();
		URLActivity page = next(social, URLActivity.class);
		assertTrue(texts(page).startsWith("Twitter"));
		assertEquals("https://twitter.com/taltadorpizza", shadowOf(webView(page)).getLastLoadedUrl());
	}

	@Test
	public void socialNetworkScreenClosesWhenThereAreNone() {
		// With the social network list emptied, the screen closes itself after saying so in a
		// toast.
		server.store().list("socialNetworks").clear();
		ServerConfig.HOME_MENU_NAME += ",socialnetwork";
		DesktopActivity home = home();
		tapTile(home, "socialnetwork");
		qisSocialNetworkAct social = next(home, qisSocialNetworkAct.class);
		waitUntil(() -> social.isFinishing());
		assertEquals("We are not on any social network yet.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameTileRegistersAtTheGameServerAndFindsNoGame() {
		ServerConfig.HOME_MENU_NAME += ",game";
		DesktopActivity home = home();
		tapTile(home, "game");
		// The game tile needs sign-in (request 12009). After it, the server holds a game player
		// entry for user id 1, yet no game is found, so the app does not enter game mode.
		signInFor(home, 12009);
		waitForToast(home.getString(R.string.tipNoGame));
		assertFalse(App.isInGame());
		Map<String, String> players = server.store().state("gamePlayers", HashMap::new);
		assertNotNull(players.get("1"));
	}

	@Test
	public void gameServerRefusesAnotherGameKey() {
		ServerConfig.HOME_MENU_NAME += ",game";
		DesktopActivity home = home();
		signIn(home);
		backTo(home);
		// GAME_KEY is a static shared by all tests, so it is restored in finally even when an
		// assert fails. With the other key, the game server answers with an invalid-token toast.
		String key = ServerConfig.GAME_KEY;
		ServerConfig.GAME_KEY = "another-store";
		try {
			tapTile(home, "game");
			waitForToast("Invalid game token.");
			assertFalse(App.isInGame());
		} finally {
			ServerConfig.GAME_KEY = key;
		}
	}

	// ---- helpers

	/** Signs the seeded user in on the sign-in screen that the activity asked for with the request code; back on it with the result. */
	static void signInFor(Activity from, int requestCode) {
		// The request code check ties the sign-in to the feature that asked for it. The same
		// intent is used at the end to deliver the sign-in screen's result, after backTo has
		// resumed the caller.
		ShadowActivity.IntentForResult asked = lastStartedForResult(from);
		assertEquals(requestCode, asked.requestCode);
		SignInAnywhereActivity signIn = next(from, SignInAnywhereActivity.class);
		((EditText) signIn.findViewById(R.id.etEmail)).setText("dana@example.com");
		((EditText) signIn.findViewById(R.id.etPassword)).setText("pizza123");
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitUntil(() -> signIn.isFinishing());
		backTo(from);
		shadowOf(from).receiveResult(asked.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
	}

	/** The activity started last, with its request code (the record is app-wide, newest first). */
	static ShadowActivity.IntentForResult lastStartedForResult(Activity from) {
		// getNextStartedActivityForResult removes the record it returns, so each
		// started-for-result intent can be taken only once.
		ShadowActivity.IntentForResult last = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull(last);
		return last;
	}

	/** Runs the app until it shows the toast. */
	static void waitForToast(String text) {
		try {
			waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			// When the wait times out, assertEquals fails with a message showing the expected text
			// and the latest toast, instead of a bare timeout.
			assertEquals(text, ShadowToast.getTextOfLatestToast());
		}
	}

	/** Taps the button of a dialog that shows the text. */
	static void clickButton(Dialog dialog, String text) {
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// The button is matched by its exact text, without trimming.
		Button b = find(dialog.getWindow().getDecorView(), Button.class, text);
		assertNotNull("no button " + text, b);
		b.performClick();
	}

	static WebView webView(Activity activity) {
		// With text null any WebView matches, so the first one in the tree is returned.
		return find(activity.getWindow().getDecorView(), WebView.class, null);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type, String text) {
		// When text is given, the view is cast to TextView, so type must then be a TextView kind.
		// Unlike RewardsTest.find, hidden views are searched too.
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
			return (T) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	static ListView storeRows(qisStoreListAllAct list) {
		// The store list sits inside a pull-to-refresh wrapper, so rows are read from the ListView
		// it wraps, whose adapter includes the header.
		return ((PullToRefreshListView) list.findViewById(R.id.lvPtr)).getRefreshableView();
	}

	/** Rows of a list with text (header and footer views left out). */
	static int rowCount(AdapterView<?> list) {
		int n = 0;
		// An item that is null is not counted; for example, a null header item and four stores
		// give 4.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null)
				n++;
		return n;
	}

	/** The row view of a list that shows the text. */
	static View row(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh through getView instead of taken from the laid-out children,
			// so rows off screen are found too. The first row whose texts contain text wins, even
			// when text is only part of a longer label.
			View v = list.getAdapter().getView(i, null, list);
			if (texts(v).contains(text))
				return v;
		}
		throw new AssertionError("no row " + text);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collectTexts(v, sb);
		return sb.toString();
	}

	private static void collectTexts(View view, StringBuilder sb) {
		// Every non-empty text is appended followed by " | ", visible or not, in depth-first
		// order. For example, a name label and then an address label give "Name | Address | ".
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append(" | ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), sb);
	}

	/** Back on an activity after the one above it closed. */
	static void backTo(Activity activity) {
		// Calls onResume directly through Instrumentation, and no other lifecycle step is run.
		new Instrumentation().callActivityOnResume(activity);
	}

	/** What a browser or web view would get at the URL. */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The page must answer 200 with an HTML content type before its body is read.
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads 4096-byte chunks until read returns -1 at end of stream, then decodes the
			// whole body as UTF-8.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
