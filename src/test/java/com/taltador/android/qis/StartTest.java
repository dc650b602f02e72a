/*
 * Checks app start-up and the plumbing under it: what the splash screen loads into ServerConfig,
 * the home grid and carousel, the first-run introduction, the forced upgrade check, and the
 * encryption and response envelope shared with the server. Tests change the server's seeded data
 * through server.data() before calling home(), so the app sees the change from its first request.
 */
package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import net.minidev.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.taltador.android.qis.adapter.DesktopAdapter;
import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.Constants;
import com.taltador.android.qis.app.Des;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.ui.UpgradeActivity;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.ViewFlow;

import backend.Token;

public class StartTest extends AppTestCase {

	@Test
	public void splashLoadsBrandParametersThenHomeShowsGridAndCarousel() {
		final DesktopActivity home = home();
		// brand parameters decoded and stored
		assertEquals(2, ServerConfig.STORE_TYPE);
		// STORE_TYPE and ORDER_FLOW come from the brand parameters the splash screen fetched.
		// ORDER_FLOW is read from the spBrands preferences with an empty default, so the check
		// fails if nothing was stored.
		assertEquals("2", ServerConfig.spBrands.getString("ORDER_FLOW", ""));
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		// The grid may hold filler cells with an empty module, so only cells with a module are
		// counted. Their number must equal the comma-separated entries of HOME_MENU_NAME; for
		// example, three names give three tiles.
		int tiles = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (!((DesktopAdapter) grid.getAdapter().getItem(i)).getModule().isEmpty())
				tiles++;
		assertEquals(ServerConfig.HOME_MENU_NAME.split(",").length, tiles);
		final ViewFlow carousel = (ViewFlow) home.findViewById(R.id.viewflow);
		// The carousel fills later, so the test waits for its adapter to exist and hold three
		// pages.
		waitUntil(() -> carousel.getAdapter() != null && carousel.getAdapter().getCount() == 3);
	}

	@Test
	public void brandWithoutBusModeStillStarts() {
		((JSONObject) server.data().get("brand")).remove("busMode");
		// With busMode removed from the brand data, the test only requires home() to reach the
		// home screen without failing.
		home();
	}

	@Test
	public void firstRunShowsIntroductionOnce() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		final AppIntroductionActivity intro = next(splash, AppIntroductionActivity.class);
		final ViewFlow pages = (ViewFlow) intro.findViewById(R.id.viewflow);
		waitUntil(() -> pages.getAdapter().getCount() == 3);
		intro.findViewById(R.id.buttonDismiss).performClick();
		next(intro, DesktopActivity.class);

		// After the introduction was dismissed once, a second splash must go straight to the home
		// screen, which shows that the first run was remembered.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		next(again, DesktopActivity.class);
	}

	@Test
	public void dailyVersionCheckOpensUpgradeWhenForced() {
		JSONObject version = (JSONObject) server.data().get("version");
		// A latest version far above the app's, together with the forced flag, must make the home
		// screen open UpgradeActivity, and that screen must show the server's message.
		version.put("latest", "9.0.0");
		version.put("forced", true);
		final DesktopActivity home = home();
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		UpgradeActivity upgrade = next(home, UpgradeActivity.class);
		assertTrue(texts(upgrade).contains(String.valueOf(version.get("msg"))));
	}

	@Test
	public void tokenAndBrandCodesAreReadByTheServer() throws Exception {
		home();
		// Encrypting with one side's DES and decrypting with the other's, in both directions and
		// under the same service key, must give back the plain text.
		String key = Constants.getServiceKey();
		// the app's DES and the server's agree both ways
		assertEquals("brand", backend.Des.decrypt(Des.encryptDES("brand", key), key));
		assertEquals("brand", Des.decryptDES(backend.Des.encrypt("brand", key), key));
		// The token the app stores is decoded with the server's own code. Before any sign-in it
		// carries the anonymous app id and ServerConfig's brand id.
		Token token = Token.decode(AccessToken.getToken(RuntimeEnvironment.getApplication()), key);
		assertEquals(Token.ANONYMOUS, token.get("appId"));
		assertEquals(ServerConfig.SYSTEM_BRANDID, token.get("brandId"));
		// a token made with another key is refused
		assertNull(Token.decode(AccessToken.getToken(RuntimeEnvironment.getApplication()), "otherKey"));
	}

	@Test
	public void envelopeSuccessAndFailure() {
		JSONObject ok = new JSONObject();
		ok.put("respCode", "0");
		ok.put("points", 5L);
		// respCode "0" marks success, and getIntValue reads the stored Long 5 back as the int 5.
		assertTrue(Response.parse(ok).isSuccess());
		assertEquals(5, Response.getIntValue("points", ok));
		JSONObject fail = new JSONObject();
		fail.put("respCode", "1");
		fail.put("respDesc", "No such endpoint");
		// Any other code, here "1", is a failure that keeps its respDesc. Text that is not JSON
		// also parses to a failure instead of throwing.
		assertFalse(Response.parse(fail).isSuccess());
		assertEquals("No such endpoint", Response.parse(fail).getRespDesc());
		assertFalse(Response.parse("not json").isSuccess());
	}
}
