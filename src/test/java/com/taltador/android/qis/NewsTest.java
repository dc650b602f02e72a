/*
 * Tests of the news list and detail, pushed messages, the device token and the survey, all reached
 * from the home screen and run against the test server's store. Views are read as text:
 * shown/collect join the texts of visible TextViews with " | ", tile finds a home tile by its
 * content description, and rows renders every adapter row whether laid out or not. Badge checks
 * compare the More tile's text exactly, e.g. "12 | " for 4 unread news plus 8 coupons. Survey
 * helpers chain: openSurvey signs in on the screen the tile asks for and hands its result back to
 * home, then answer, pickAgeAndStore and submit act on survey rows the grid's adapter builds
 * fresh.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.push.MyIDService;
import com.taltador.android.qis.push.MyMessagingService;
import com.taltador.android.qis.ui.SignInAnywhereActivity;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** News, survey and push jobs from the home screen. */
public class NewsTest extends AppTestCase {

	/** The home tile of the module, as laid out in the grid. */
	static View tile(DesktopActivity home, String module) {
		// Scans only the grid's laid-out children, matching the module name against each content
		// description, and fails the test if no tile matches.
		final GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		for (int i = 0; i < grid.getChildCount(); i++)
			if (module.contentEquals(grid.getChildAt(i).getContentDescription()))
				return grid.getChildAt(i);
		throw new AssertionError("no tile " + module);
	}

	/** The texts a view shows (a tile: its badge count, if shown). */
	static String shown(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden or gone view skips its whole subtree, so a tile whose badge is hidden adds no
		// badge text.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Every TextView adds its text and " | ", so a badge showing 12 gives "12 | ", the exact
		// form the badge checks compare with.
		if (view instanceof android.widget.TextView)
			sb.append(((android.widget.TextView) view).getText()).append(" | ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	static ListView list(qisNewsAct news) {
		// The list sits inside a pull-to-refresh wrapper; the real ListView is its refreshable
		// view.
		return ((PullToRefreshListView) news.findViewById(R.id.lvPtr)).getRefreshableView();
	}

	/** The texts of every row of the news list, laid out or not. */
	static String rows(qisNewsAct news) {
		ListView lv = list(news);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(shown(lv.getAdapter().getView(i, null, lv)));
		return sb.toString();
	}

	/** Opens News from the home's More tile. */
	static qisNewsAct openNews(DesktopActivity home) {
		tapTile(home, "more");
		qisMoreAct more = next(home, qisMoreAct.class);
		// Finds the row titled News in the More screen's list by its text and taps it.
		StoresMoreTest.row((ListView) more.findViewById(R.id.lvDynamic), "News").performClick();
		return next(more, qisNewsAct.class);
	}

	@Test
	public void readNewsFromMoreClearsItsPartOfTheMoreBadge() {
		DesktopActivity home = home();
		signIn(home);
		// the More tile counts the unread news (4) and coupons (8) of the modules it holds
		waitUntil(() -> shown(tile(home, "more")).equals("12 | "));

		// Opening the list marks its news read: the badge then falls from 12 to 8, leaving only
		// the coupons.
		final qisNewsAct news = openNews(home);
		waitUntil(() -> rows(news).contains("Holiday hours"));
		waitUntil(() -> shown(tile(home, "more")).equals("8 | "));
		String rows = rows(news);
		assertTrue(rows, rows.contains("December 14, 2026 | Holiday hours"));
		assertTrue(rows, rows.contains("New drive-up window | Taltador Pizza South Lamar"));
		assertTrue(rows, rows.contains("December 10, 2026 | Double points weekend"));

		ListView lv = list(news);
		// Child indexes count header rows first, so adding the header count reaches the first news
		// row.
		lv.getChildAt(lv.getHeaderViewsCount()).findViewById(com.taltador.android.qis.news.R.id.llGoDetails).performClick();
		final qisNewsDetailAct detail = next(news, qisNewsDetailAct.class);
		final WebView web = (WebView) detail.findViewById(com.taltador.android.qis.news.R.id.webView_news);
		// The detail screen fills its WebView through loadDataWithBaseURL; the shadow records the
		// call, so the test waits until one is recorded.
		waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>6 PM on December 24</b>"));
	}

	@Test
	public void signedOutNewsLeaveOutMembersNewsAndGoneNewsFail() {
		// No sign-in here, so the list is the guest's and must leave out the members-only item.
		final qisNewsAct news = openNews(home());
		waitUntil(() -> rows(news).contains("Holiday hours"));
		assertFalse(rows(news).contains("Double points weekend"));

		// Starts the detail screen straight for id "99", which the store does not hold, so loading
		// it must end in the no-longer-available toast.
		news.startActivity(qisNewsDetailAct.createIntent(news, "99", null));
		next(news, qisNewsDetailAct.class);
		waitUntil(() -> "This news item is no longer available.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pushedNewsBecomesANotificationThatOpensItAndTheBadgesFollow() {
		DesktopActivity home = home();
		signIn(home);
		waitUntil(() -> shown(tile(home, "more")).equals("12 | "));
		// The item goes into the store's news list first so that the detail screen opened from the
		// notification can load id 35.
		synchronized (server.store()) {
			JSONObject item = new JSONObject();
			item.put("bulletinId", "35");
			item.put("time", "2026-12-15 10:00");
			item.put("title", "Pizza for a penny");
			item.put("content", "Buy one large pizza, get the second for a penny.");
			item.put("html", "<p>Buy one large pizza, get <i>the second for a penny</i>.</p>");
			server.store().list("news").add(item);
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("title", "Pizza for a penny");
		data.put("msgId", "35");
		data.put("msgType", "news");
		data.put("content", "Buy one large pizza, get the second for a penny.");
		data.put("allMsg", "1");
		data.put("sound", "true");
		data.put("vibration", "false");
		// Calls the messaging service directly with the data a push carries; a news message raises
		// the More badge from 12 to 13.
		Robolectric.setupService(MyMessagingService.class).onMessageReceived(new RemoteMessage(data));
		waitUntil(() -> shown(tile(home, "more")).equals("13 | "));

		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		// Exactly one notification is posted for the one message.
		assertEquals(1, posted.size());
		assertEquals("Pizza for a penny", shadowOf(posted.get(0)).getContentTitle());
		// The notification's pending intent keeps the intent it launches; building the detail
		// activity from it stands in for the user tapping the notification.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(qisNewsDetailAct.class.getName(), open.getComponent().getClassName());
		qisNewsDetailAct detail = Robolectric.buildActivity(qisNewsDetailAct.class, open).setup().get();
		final WebView web = (WebView) detail.findViewById(com.taltador.android.qis.news.R.id.webView_news);
		waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<i>the second for a penny</i>"));
		// After the pushed item is opened the badge drops back to 8.
		waitUntil(() -> shown(tile(home, "more")).equals("8 | "));
	}

	@Test
	public void pushedCouponGetsANotificationOfItsOwn() {
		DesktopActivity home = home();
		signIn(home);
		// Sends one news and one coupon message, each through a freshly set up service instance.
		for (String[] message : new String[][] { { "news", "31" }, { "coupon", "1" } }) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("title", message[0]);
			data.put("msgId", message[1]);
			data.put("msgType", message[0]);
			data.put("content", message[0]);
			Robolectric.setupService(MyMessagingService.class).onMessageReceived(new RemoteMessage(data));
		}
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		// Two notifications means the coupon's did not replace the news one; at least one must
		// open the coupon details screen.
		assertEquals(2, posted.size());
		List<String> opens = new ArrayList<String>();
		for (Notification n : posted)
			opens.add(shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(opens.contains(CouponDetailsActivity.class.getName()));
	}

	@Test
	public void refreshedDeviceTokenReachesTheServer() throws Exception {
		DesktopActivity home = home();
		signIn(home);
		// Deleting the instance id before getToken yields a new token for onTokenRefresh to send.
		FirebaseInstanceId.getInstance().deleteInstanceId();
		final String token = FirebaseInstanceId.getInstance().getToken();
		Robolectric.setupService(MyIDService.class).onTokenRefresh();
		// Polls until the server has recorded that token as user 1's device token.
		waitUntil(() -> token.equals(server.store().user("1").get("deviceToken")));
	}

	/** Taps the survey tile signed out, signs in on the screen it asks for; the survey opens. */
	static qisSurveyAct openSurvey(DesktopActivity home) {
		tile(home, "survey").performClick();
		// Signed out, the survey tile starts the sign-in screen; the test takes that intent and
		// builds the screen itself.
		Intent ask = shadowOf(home).getNextStartedActivity();
		final SignInAnywhereActivity signIn = Robolectric.buildActivity(SignInAnywhereActivity.class, ask).setup().get();
		((EditText) signIn.findViewById(R.id.etEmail)).setText("dana@example.com");
		((EditText) signIn.findViewById(R.id.etPassword)).setText("pizza123");
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitUntil(signIn::isFinishing);
		// Hands the sign-in result back to home as onActivityResult would; home then starts the
		// survey.
		shadowOf(home).receiveResult(ask, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		final qisSurveyAct survey = next(home, qisSurveyAct.class);
		// Five rows: the tip at 0, questions at 1 to 3 and the submit button at 4, which submit()
		// uses.
		waitUntil(() -> grid(survey).getAdapter().getCount() == 5);
		return survey;
	}

	static GridView grid(qisSurveyAct survey) {
		return (GridView) survey.findViewById(com.taltador.android.qis.more.R.id.lvQuestions);
	}

	/** A row of the survey as the grid builds it: tip, the questions, the submit button. */
	static View row(qisSurveyAct survey, int position) {
		// Each call builds a new row from the adapter, so clicks act through the listeners the
		// adapter set, not on the laid-out row.
		return grid(survey).getAdapter().getView(position, null, grid(survey));
	}

	static void answer(qisSurveyAct survey, int position, int button) {
		row(survey, position).findViewById(button).performClick();
	}

	/** Submits and returns the toast it gives. */
	static String submit(qisSurveyAct survey) {
		// Clearing the toasts first keeps an earlier toast from ending the wait at once.
		ShadowToast.reset();
		row(survey, 4).findViewById(com.taltador.android.qis.more.R.id.btnDone).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Picks the age range and, on the store screen the survey asks for, the store at that row. */
	static void pickAgeAndStore(qisSurveyAct survey, int age, int store) {
		survey.findViewById(com.taltador.android.qis.more.R.id.btnAge).performClick();
		// Picks the age range by its index in the dialog's list; index 2 shows "25 - 34".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(age);
		survey.findViewById(com.taltador.android.qis.more.R.id.btnChosseStore).performClick();
		Intent ask = shadowOf(survey).getNextStartedActivity();
		final qisSurveyStoresAct stores = Robolectric.buildActivity(qisSurveyStoresAct.class, ask).setup().get();
		final ListView lv = ((PullToRefreshListView) stores.findViewById(com.taltador.android.qis.more.R.id.lvStores)).getRefreshableView();
		// Waits until the row at that position below the headers is laid out; tapping it must
		// finish the store screen with a result.
		waitUntil(() -> lv.getChildCount() > lv.getHeaderViewsCount() + store);
		lv.getChildAt(lv.getHeaderViewsCount() + store).performClick();
		assertTrue(stores.isFinishing());
		shadowOf(survey).receiveResult(ask, shadowOf(stores).getResultCode(), shadowOf(stores).getResultIntent());
	}

	@Test
	public void takeTheSurveyFromTheHomeTile() {
		DesktopActivity home = home();
		qisSurveyAct survey = openSurvey(home);
		// Question 1 lists its four answer labels in order.
		assertTrue(shown(row(survey, 1)).startsWith("1. How was the taste of your food? | Excellent | Good | Fair | Poor | "));
		((RadioButton) survey.findViewById(com.taltador.android.qis.more.R.id.rgGenderFemale)).performClick();
		pickAgeAndStore(survey, 2, 1);
		assertEquals("25 - 34", ((Button) survey.findViewById(com.taltador.android.qis.more.R.id.btnAge)).getText().toString());
		assertEquals("Taltador Pizza South Lamar", ((Button) survey.findViewById(com.taltador.android.qis.more.R.id.btnChosseStore)).getText().toString());
		answer(survey, 1, com.taltador.android.qis.more.R.id.btnA1);
		answer(survey, 2, com.taltador.android.qis.more.R.id.btnA3);
		((EditText) row(survey, 3).findViewById(com.taltador.android.qis.more.R.id.tvSurveyWrite)).setText("Great crust");

		assertEquals("Thank you for your feedback! You earned 10 points.", submit(survey));
		assertTrue(survey.isFinishing());
		// 120 seeded points plus the 10 the survey earns give 130.
		assertEquals(130, SessionManager.getInstance(survey).getPoints());
		List<JSONObject> taken = server.store().state("surveys", ArrayList::new);
		// The server stores each answer under its question number; the written answer is kept as
		// typed.
		assertEquals("{\"1\":\"5\",\"2\":\"1\",\"3\":\"Great crust\"}", taken.get(0).get("answers").toString());
		assertEquals("2", taken.get(0).get("storeId"));
		assertEquals("female", taken.get(0).get("gender"));
		assertEquals("25-34", taken.get(0).get("ageRange"));
	}

	@Test
	public void surveyChecksGenderAgeStoreAndUnansweredQuestionsAndTakesOneSurveyPerStore() {
		DesktopActivity home = home();
		qisSurveyAct survey = openSurvey(home);
		// The checks run in order (gender, age range, store, unanswered questions) and each submit
		// toasts only the first one that fails.
		assertEquals("Please choose your gender.", submit(survey));
		((RadioButton) survey.findViewById(com.taltador.android.qis.more.R.id.rgGenderMale)).performClick();
		assertEquals("Please choose your age range.", submit(survey));
		survey.findViewById(com.taltador.android.qis.more.R.id.btnAge).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Please choose the store you visited.", submit(survey));
		pickAgeAndStore(survey, 0, 0);
		answer(survey, 2, com.taltador.android.qis.more.R.id.btnA1);
		assertEquals("Please answer every question.", submit(survey));
		answer(survey, 1, com.taltador.android.qis.more.R.id.btnA2);
		assertEquals("Thank you for your feedback! You earned 10 points.", submit(survey));

		// A second survey for the same store, row 0, is refused and the survey stays open.
		survey = openSurveySignedIn(home);
		((RadioButton) survey.findViewById(com.taltador.android.qis.more.R.id.rgGenderMale)).performClick();
		pickAgeAndStore(survey, 0, 0);
		answer(survey, 1, com.taltador.android.qis.more.R.id.btnA2);
		answer(survey, 2, com.taltador.android.qis.more.R.id.btnA1);
		assertEquals("You have already taken the survey for this store.", submit(survey));
		assertFalse(survey.isFinishing());
	}

	static qisSurveyAct openSurveySignedIn(DesktopActivity home) {
		// Signed in, the tile opens the survey without asking for sign-in.
		tile(home, "survey").performClick();
		final qisSurveyAct survey = next(home, qisSurveyAct.class);
		waitUntil(() -> grid(survey).getAdapter().getCount() == 5);
		return survey;
	}
}
