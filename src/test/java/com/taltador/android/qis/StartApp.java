package com.taltador.android.qis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: the backend replacement, then the app as Android starts it (the
 * manifest's Application, then its launcher activity), running to the home screen and printing
 * each screen it reaches with the texts it shows. Left out of the test run (see the pom).
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.taltador.android.qis", SplashActivity.class.getName());
		Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		print(screen);
		for (int i = 0; i < 5 && !(screen instanceof DesktopActivity); i++) {
			runFor(2500);
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null)
				break;
			screen = next(next);
			if (screen instanceof AppIntroductionActivity) {
				runFor(1000);
				print(screen);
				screen.findViewById(R.id.buttonDismiss).performClick();
				screen = next(shadowOf(screen).getNextStartedActivity());
			}
			runFor(2500);
			print(screen);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity next(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + ": " + texts(screen));
	}
}
