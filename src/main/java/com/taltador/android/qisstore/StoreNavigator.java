/*
 * Static helpers that start activities through the app-wide App object, including opening the
 * store detail screen for a given store id.
 */
package com.taltador.android.qisstore;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.qisStoreDetailAct;

public class StoreNavigator {
	private static Activity currentActivity(){
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent){
		App.startActivity(intent);
	}
	
	public static void startResutlActivity(Intent intent,int requestCode){
		App.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Builds the detail intent from the store id and starts it with the plain start, not the
	 * result start.
	 */
	public static void goToStoreDetailAct(String storeId){
		Intent detailIntent = qisStoreDetailAct.createIntent(storeId);
		startActivity(detailIntent);
	}
}
