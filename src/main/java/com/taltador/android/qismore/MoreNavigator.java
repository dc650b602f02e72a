/*
 * Static shortcuts that build intents with each target's createIntent factory and hand them to
 * App. gotoSurveyStoresAct starts its screen for a result under the caller's request code, while
 * goToAboutAct starts its screen without one.
 */
package com.taltador.android.qismore;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.qisAboutAct;
import com.taltador.android.qis.qisSurveyStoresAct;

public class MoreNavigator {

	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent) {
		App.startActivity(intent);
	}

	public static void startResutlActivity(Intent intent, int enterId) {
		App.startActivityForResult(intent, enterId);
	}

	public static void gotoSurveyStoresAct(String lat, String lon,
			String localStoreId, int request) {
		startResutlActivity(
				qisSurveyStoresAct.createIntent(lat, lon, localStoreId),
				request);
	}

	public static void goToAboutAct() {
		startActivity(qisAboutAct.createIntent());
	}
}
