/*
 * Robolectric tests that drive a signed-in user's loyalty card against the test server's store and
 * check its texts, stamp grid, phone dialog, help page, QR code and points log. card() is the
 * shared entry: it opens home, signs in, taps the loyalty tile and waits for the seeded balance,
 * so tests that use it start from a loaded card. A test that changes seeded data, such as clearing
 * the phone, does so under a lock on the server store before the home screen starts, and reads the
 * result back under the same lock. The QR test decodes the rendered bitmap with ZXing and compares
 * it with the card number the store holds.
 */
package com.taltador.android.qis;

import static com.taltador.android.qis.RewardsTest.tapText;
import static com.taltador.android.qis.RewardsTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taltador.android.qis.ui.URLActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Loyalty card (stamps, balance, phone), its help page, loyalty QR code, card log. */
public class LoyaltyTest extends AppTestCase {

	/** Home, sign in, then the loyalty tile. */
	static qisCardDetailAct card() {
		DesktopActivity home = home();
		signIn(home);
		tapTile(home, "loyalty");
		qisCardDetailAct card = next(home, qisCardDetailAct.class);
		// Polls until the points field shows the seeded balance of 120; until then the card data
		// has not arrived and the later assertions would read placeholder text.
		waitUntil(() -> "120".equals(((TextView) card.findViewById(com.taltador.android.qis.loyalty.R.id.tvPoints)).getText().toString()));
		return card;
	}

	@Test
	public void loyaltyCard() {
		qisCardDetailAct card = card();
		String shown = texts(card);
		// The shown text is the failure message, so a failed check prints the whole screen. With
		// 120 points on a 500-point card, 500 - 120 = 380 points remain.
		assertTrue(shown, shown.contains("380 more points fill your card.")
				&& shown.contains("Your Loyalty Phone Number:") && shown.contains("555"));
		GridView stamps = (GridView) card.findViewById(com.taltador.android.qis.loyalty.R.id.gvCardPoints);
		// The grid always has ten stamp cells for this card, whatever the balance.
		assertEquals(10, stamps.getAdapter().getCount());
		// A phone is on file in the seeded user, so the edit button stays hidden; the phone test
		// clears it to make the button appear.
		assertEquals(View.GONE, card.findViewById(com.taltador.android.qis.loyalty.R.id.btnEditPhone).getVisibility());
	}

	@Test
	public void loyaltyHelpPage() throws Exception {
		qisCardDetailAct card = card();
		card.findViewById(R.id.imgRightSecond).performClick();
		URLActivity help = next(card, URLActivity.class);
		String url = help.getIntent().getStringExtra("url");
		// Fetches the help URL over a real HTTP connection, so the page must be served and answer
		// 200.
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// page as one token.
			String page = s.useDelimiter("\\A").next();
			assertTrue(page, page.contains("Slice Club") && page.contains("500 points fill your card"));
		}
	}

	@Test
	public void loyaltyPhoneMustHaveTenDigitsThenIsSaved() {
		// The server thread reads the store too, so writes take its lock; an empty phone makes the
		// card show the edit button.
		synchronized (server.store()) {
			server.store().user("1").put("phone", "");
		}
		DesktopActivity home = home();
		signIn(home);
		tapTile(home, "loyalty");
		// Opens the card without card()'s wait on the balance and taps edit right away.
		qisCardDetailAct card = next(home, qisCardDetailAct.class);
		card.findViewById(com.taltador.android.qis.loyalty.R.id.btnEditPhone).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("51255");
		// Five digits are too few: the dialog toasts the ten-digit message and stays open.
		tapText(dialog.getWindow().getDecorView(), card.getString(com.taltador.android.qis.loyalty.R.string.btnDone));
		assertEquals(card.getString(com.taltador.android.qis.loyalty.R.string.alertPhoneNumber10), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("5125550199");
		tapText(dialog.getWindow().getDecorView(), card.getString(com.taltador.android.qis.loyalty.R.string.btnDone));
		// Saving goes through the server, so the test waits for the confirmation toast before
		// reading the store.
		waitUntil(() -> "Your profile has been saved.".equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server.store()) {
			assertEquals("5125550199", server.store().user("1").get("phone"));
		}
		// Once a phone is saved the edit button hides again, as on the seeded card.
		assertEquals(View.GONE, card.findViewById(com.taltador.android.qis.loyalty.R.id.btnEditPhone).getVisibility());
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * match in child order, or null when none matches.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view))
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void loyaltyQrCodeReadsAsTheCardNumber() throws Exception {
		qisCardDetailAct card = card();
		card.findViewById(R.id.imgRight).performClick();
		qisLoyaltyAct qr = next(card, qisLoyaltyAct.class);
		waitForText(qr, "Show this code at the counter to earn points.");
		ImageView code = (ImageView) qr.findViewById(R.id.imvLoyaltyQRCode);
		// The image only holds a BitmapDrawable once the code has been drawn, so the test waits
		// for it before reading pixels.
		waitUntil(() -> code.getDrawable() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) code.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		// Copies the ARGB pixels row by row with a stride of the width, the layout
		// RGBLuminanceSource reads.
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
		synchronized (server.store()) {
			Map<String, String> cards = server.store().state("loyaltyCards", HashMap::new);
			// The expected text is "SC" plus the stored card number padded to eight digits, e.g.
			// "42" gives "SC00000042"; parseLong requires the stored value to be a decimal string.
			assertEquals(String.format("SC%08d", Long.parseLong(cards.get("1"))), read);
		}
	}

	@Test
	public void cardLog() {
		qisCardDetailAct card = card();
		card.findViewById(com.taltador.android.qis.loyalty.R.id.btnPointsHistory).performClick();
		qisMyLoyaltyAct log = next(card, qisMyLoyaltyAct.class);
		waitForText(log, "Earned 80 points on your order at Congress Ave");
		runFor(500); // RadioGroup.check runs the tab listener twice: the second first-page load lands too
		log.findViewById(com.taltador.android.qis.loyalty.R.id.rbTabRight).performClick();
		// The right tab holds no entries for this user, so it shows the empty-list text.
		waitForText(log, "Nothing here yet.");
	}
}
