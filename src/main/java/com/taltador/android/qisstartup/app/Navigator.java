/*
 * Static navigation helpers that build intents, mostly through each target activity's createIntent
 * factory, and start them through App. Two targets are reached by class name instead: the shopping
 * cart through BaseNavigator and store details through Class.forName.
 */
package com.taltador.android.qisstartup.app;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.AppIntroductionActivity;
import com.taltador.android.qis.DesktopActivity;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.me.ChangePasswordActivity;
import com.taltador.android.qis.me.EditProfileActivity;
import com.taltador.android.qis.me.MyProfileActivity;

public class Navigator {

	public static void goToSignInActivityFromLogout() {
	}

	public static void goToIntroductionActivity() {
		startActivity(AppIntroductionActivity.createIntent());
	}

	/**
	 * Starts the same DesktopActivity intent as goToDeskTopActivity().
	 */
	public static void goToHomeActivity() {
		startActivity(DesktopActivity.createIntent());
	}

	public static void goToDeskTopActivity() {
		startActivity(DesktopActivity.createIntent());
	}

	/**
	 * This overload passes refreshCheckIn on to the desktop intent factory.
	 */
	public static void goToDeskTopActivity(boolean refreshCheckIn) {
		startActivity(DesktopActivity.createIntent(refreshCheckIn));
	}

	/**
	 * Request code for the profile editor; an onActivityResult must match 0x60 to recognise its
	 * reply.
	 */
	public static final int REQUEST_EDIT_PROFILE = 0x60;

	public static void goToMyProfileActivity() {
		startActivity(MyProfileActivity.createIntent());
	}

	public static void goToEditProfileActivity() {
		startResutlActivity(EditProfileActivity.createIntent(),
				REQUEST_EDIT_PROFILE);
	}

	public static void goToChangePasswordActivity() {
		startActivity(ChangePasswordActivity.createIntent());
	}

	public static void gotoShoppingCartActivity() {
		// The target is named only by its class path, so this file does not import it.
		BaseNavigator.gotoActivityByPath("com.taltador.android.qis.ShoppingCartActivity");
	}

	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent) {
		App.startActivity(intent);
	}

	public static void startResutlActivity(Intent intent, int enterId) {
		App.startActivityForResult(intent, enterId);
	}

	public static void gotoStoreDetailsActivity(String storeId) {
		// The store id travels under the extra key "extra_store_id". If the class cannot be
		// loaded, the trace is printed and nothing starts.
		try {
			Intent intentStoreDetails = new Intent(
					App.getCurrentActivity(),
					Class.forName("com.taltador.android.qis.qisStoreDetailAct"));
			intentStoreDetails.putExtra("extra_store_id", storeId);
			startActivity(intentStoreDetails);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
