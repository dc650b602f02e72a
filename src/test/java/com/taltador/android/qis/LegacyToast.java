package com.taltador.android.qis;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's toast as Android gives it to an app that targets an SDK below 30: with a view, which
 * App.toast fills. Robolectric's own toast has none.
 */
@Implements(Toast.class)
public class LegacyToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		toast.setView(new LinearLayout(context));
		return toast;
	}
}
