package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.adapter.DesktopAdapter;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Stores and more: store list and detail, more menu, about, feedback, pages, links, sharing, social networks, game. */
public class StoresMoreTest extends AppTestCase {

	@Test
	public void storeTileListsAndSearchesStores() {
		DesktopActivity home = home();
		tile(home, "store");
		qisStoreListAllAct list = next(home, qisStoreListAllAct.class);
		ListView rows = storeRows(list);
		waitUntil(() -> rowCount(rows) == 4);
		((EditText) list.findViewById(R.id.etSearch)).setText("duval");
		list.findViewById(R.id.btnSearch).performClick();
		waitUntil(() -> rowCount(rows) == 1);
		assertTrue(texts(row(rows, "Hyde Park")).contains("4300 Duval St"));
	}

	@Test
	public void storeDetailShowsHoursPhoneAndMap() {
		DesktopActivity home = home();
		tile(home, "store");
		qisStoreListAllAct list = next(home, qisStoreListAllAct.class);
		ListView rows = storeRows(list);
		waitUntil(() -> rowCount(rows) == 4);
		row(rows, "Hyde Park").performClick();
		qisStoreDetailAct detail = next(list, qisStoreDetailAct.class);
		TextView name = (TextView) detail.findViewById(R.id.tvStoreName);
		waitUntil(() -> name.getText().length() > 0);
		String shown = texts(detail);
		assertTrue(shown, shown.contains("Taltador Pizza Hyde Park"));
		assertTrue(shown, shown.contains("Pickup orders are ready in about 20 minutes."));
		// every day shows its hours; Saturday has one range, weekdays two
		GridView days = (GridView) detail.findViewById(R.id.mgvOpenHours);
		assertEquals(7, days.getAdapter().getCount());
		days.getAdapter().getView(5, null, days).performClick();
		assertEquals("12:00 PM -- 11:00 PM", texts(detail.findViewById(R.id.linOpenHours)).replace(" | ", ""));
		days.getAdapter().getView(0, null, days).performClick();
		assertEquals("11:00 AM -- 2:30 PM\n5:00 PM -- 10:00 PM", texts(detail.findViewById(R.id.linOpenHours)).replace(" | ", ""));

		detail.findViewById(R.id.linStorePhone).performClick();
		assertEquals("tel:5125550103", shadowOf(detail).getNextStartedActivity().getDataString());
		detail.findViewById(R.id.linStoreAddress).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(map.getDataString(), map.getDataString().startsWith("geo:0,0?q=4300 Duval St"));
	}

	// ---- helpers

	/** Taps the home grid tile of the module, as the user does. */
	static void tile(DesktopActivity home, String module) {
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (module.equals(((DesktopAdapter) grid.getAdapter().getItem(i)).getModule())) {
				grid.getAdapter().getView(i, null, grid).performClick();
				return;
			}
		}
		throw new AssertionError("no tile " + module);
	}

	static ListView storeRows(qisStoreListAllAct list) {
		return ((PullToRefreshListView) list.findViewById(R.id.lvPtr)).getRefreshableView();
	}

	/** Rows of a list with text (header and footer views left out). */
	static int rowCount(AdapterView<?> list) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) != null)
				n++;
		return n;
	}

	/** The row view of a list that shows the text. */
	static View row(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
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
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append(" | ");
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collectTexts(((android.view.ViewGroup) view).getChildAt(i), sb);
	}

	/** Back on an activity after the one above it closed. */
	static void backTo(Activity activity) {
		new Instrumentation().callActivityOnResume(activity);
	}

	/** What a browser or web view would get at the URL. */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType().startsWith("text/html"));
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
