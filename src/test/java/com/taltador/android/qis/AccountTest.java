package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.me.MyProfileActivity;
import com.taltador.android.qis.ui.SignInAnywhereActivity;

/** Account jobs from the home screen: sign in, sign up, profile, sign out, passwords. */
@Config(shadows = AccountTest.ShadowTextToast.class)
public class AccountTest extends AppTestCase {

	/**
	 * A text toast with the view that Toast.makeText gives an app of target SDK 22 (App.toast
	 * restyles that view); Robolectric's makes none.
	 */
	@Implements(Toast.class)
	public static class ShadowTextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = new Toast(context);
			toast.setDuration(duration);
			toast.setView(new LinearLayout(context));
			toast.setText(text);
			return toast;
		}
	}

	@Test
	public void signInFromProfileTabOpensProfile() {
		DesktopActivity home = home();
		home.findViewById(R.id.rbTabMyProfile).performClick();
		SignInAnywhereActivity signIn = next(home, SignInAnywhereActivity.class);
		type(signIn, R.id.etEmail, "dana@example.com");
		type(signIn, R.id.etPassword, "pizza123");
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitUntil(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		shadowOf(home).callOnActivityResult(12013, Activity.RESULT_OK, null);
		waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
		MyProfileActivity profile = next(home, MyProfileActivity.class);
		assertTrue(texts(profile).contains("Dana Rivera"));
		assertTrue(texts(profile).contains("dana@example.com"));
	}

	@Test
	public void signInChecksAndFailures() {
		DesktopActivity home = home();
		home.findViewById(R.id.rbTabMyProfile).performClick();
		SignInAnywhereActivity signIn = next(home, SignInAnywhereActivity.class);
		assertEquals(home.getString(R.string.alertEmailEmpty), tap(signIn, "", "pizza123"));
		assertEquals(home.getString(R.string.alertEmail), tap(signIn, "dana@", "pizza123"));
		assertEquals(home.getString(R.string.alertPasswordEmpty), tap(signIn, "dana@example.com", ""));
		assertEquals(home.getString(R.string.alertPasswordLength), tap(signIn, "dana@example.com", "pizza"));
		assertEquals("The e-mail or password is incorrect.", answer(signIn, "dana@example.com", "pizza999"));
		assertEquals("The e-mail or password is incorrect.", answer(signIn, "nobody@example.com", "pizza123"));
		assertFalse(signIn.isFinishing());
		assertFalse(SessionManager.getInstance(home).isLogin());
	}

	// ---- helpers

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the sign-in form, taps Sign In and returns the toast shown at once (input checks). */
	private static String tap(SignInAnywhereActivity signIn, String email, String password) {
		ShadowToast.reset();
		type(signIn, R.id.etEmail, email);
		type(signIn, R.id.etPassword, password);
		signIn.findViewById(R.id.btnSignIn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Fills the sign-in form, taps Sign In and returns the toast of the server's answer. */
	private static String answer(SignInAnywhereActivity signIn, String email, String password) {
		ShadowToast.reset();
		type(signIn, R.id.etEmail, email);
		type(signIn, R.id.etPassword, password);
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
