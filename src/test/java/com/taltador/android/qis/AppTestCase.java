package com.taltador.android.qis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.taltador.android.qis.adapter.DesktopAdapter;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.ui.SignInAnywhereActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend replacement (one server per JVM, reset
 * before each test), with helpers to follow the app from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static BackendServer server;

	@BeforeClass
	public static void startServer() {
		server = BackendServer.start();
	}

	@Before
	public void resetServer() throws Exception {
		server.reset();
		// Each test is a new process: the app's singletons start empty again.
		String[][] singletons = { { "com.taltador.android.qis.app.SessionManager", "instance" },
				{ "com.taltador.android.qis.utils.Profile", "instance" },
				{ "com.taltador.android.qis.utils.ProfileVersion", "instance" },
				{ "com.taltador.android.qis.app.GpsService", "instance" },
				{ "com.taltador.android.utils.GpsService", "instance" },
				{ "com.taltador.android.qis.app.CacheHouse", "instance" },
				{ "com.taltador.android.qis.utils.SharedPreferencesUtils", "mSPU" },
				{ "com.taltador.android.qis.utils.SharedPreferencesUtils", "mSP" } };
		for (String[] singleton : singletons) {
			java.lang.reflect.Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		NotifyHelper.COUPON_COUNT = 0;
		NotifyHelper.BULLETION_COUNT = 0;
		// An installed package is signed; Robolectric's package record has no signature.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a1b2c3d") };
	}

	/** Runs the main looper until the condition holds: requests are answered on other threads. */
	public static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out waiting");
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the app after its first run (the introduction seen) and follows it to the home screen. */
	public static DesktopActivity home() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.introduction_preferences), 0).edit()
				.putBoolean(app.getString(R.string.introduction_preferences_param), true).commit();
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return next(splash, DesktopActivity.class);
	}

	/** Taps the home tile of the given module, as the user does. */
	public static void tapTile(DesktopActivity home, String module) {
		GridView grid = (GridView) home.findViewById(R.id.gvDesktop);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (module.equals(((DesktopAdapter) grid.getAdapter().getItem(i)).getModule())) {
				grid.getAdapter().getView(i, null, grid).performClick();
				return;
			}
		throw new AssertionError("no tile " + module);
	}

	/** Signs in from the given screen through the sign-in screen, as the user does; back on that screen. */
	public static void signIn(Activity from, String email, String password) {
		BaseNavigator.goToSignInActivity(1);
		final SignInAnywhereActivity signIn = next(from, SignInAnywhereActivity.class);
		((EditText) signIn.findViewById(R.id.etEmail)).setText(email);
		((EditText) signIn.findViewById(R.id.etPassword)).setText(password);
		signIn.findViewById(R.id.btnSignIn).performClick();
		waitUntil(() -> signIn.isFinishing());
		assertTrue(SessionManager.getInstance(from).isLogin());
	}

	/** Signs the seeded user in. */
	public static void signIn(Activity from) {
		signIn(from, "dana@example.com", "pizza123");
	}

	/** Lets the pending requests and delayed posts of the main looper run for the given time. */
	public static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Starts, as Android would, the activity that the given one asked for last. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts that the screen shows, in view order. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0)
				sb.append(text.toString().trim()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), sb);
		}
	}
}
