/*
 * Routes the app between screens. Each goto method builds an Intent, mostly through the target
 * activity's own createIntent factory, and hands it to App as either a plain start or a start for
 * result tagged with a request code. The three codes declared here let result handlers tell which
 * screen returned. Two destinations are looked up by class name at runtime, so if that class is
 * absent a stack trace is printed and no screen opens.
 */
package com.taltador.android.qis.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.ui.AddFavoriteStoresActivity;
import com.taltador.android.qis.ui.HBCActivity;
import com.taltador.android.qis.ui.MyHBCActivity;
import com.taltador.android.qis.ui.SmsAuthActivity;
import com.taltador.android.qis.ui.SmsAuthStoresActivity;
import com.taltador.android.qis.ui.qisDeliveryAddressAct;
import com.taltador.android.qis.ui.qisModifyDeliveryAddressAct;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.UserVO;

public class ResourceNavigator {

	/**
	 * Codes 320 to 322 differ from each other so that a returned result can be matched to its
	 * screen; the SMS store screen below also reuses 320.
	 */
	public static final int REQUEST_ADD_STORE_CODE = 320;
	public static final int REQUEST_SMS_AUTH_CODE = 321;
	public static final int REQUEST_HBC_CODE = 322;

	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent) {
		App.startActivity(intent);
	}

	public static void startResutlActivity(Intent intent, final int REQUEST_CODE) {
		App.startActivityForResult(intent, REQUEST_CODE);
	}

	public static void gotoNewDeliveryAddressAct(final int REQUEST_CODE) {
		startResutlActivity(qisModifyDeliveryAddressAct.createIntent(), REQUEST_CODE);
	}

	/**
	 * Overloads without a code pass 0, so these screens still start for a result, but under code
	 * 0.
	 */
	public static void gotoNewDeliveryAddressAct() {
		gotoNewDeliveryAddressAct(0);
	}

	public static void gotoModifyDeliveryAddressAct(DeliveryAddressVO vo) {
		gotoModifyDeliveryAddressAct(vo, 0);
	}

	public static void gotoModifyDeliveryAddressAct(DeliveryAddressVO vo, int REQUEST_CODE) {
		startResutlActivity(qisModifyDeliveryAddressAct.createIntent(vo), REQUEST_CODE);
	}

	public static void gotoDeliveryAddressAct(DeliveryAddressVO vo, int REQUEST_CODE) {
		startResutlActivity(qisDeliveryAddressAct.creaIntent(vo), REQUEST_CODE);
	}

	public static void gotoAddFavoriteStoresActivity(Context mContext, int comeFrom, int favAuthType, UserVO userVO) {
		startResutlActivity(AddFavoriteStoresActivity.createIntent(mContext, comeFrom, favAuthType, userVO),
				REQUEST_ADD_STORE_CODE);
	}

	public static void gotoSmsAuthStoresActivity(Context mContext, boolean comeFromOrderType) {
		// Shares REQUEST_ADD_STORE_CODE with the favorite-stores screen, so a result with code 320
		// may come from either screen.
		startResutlActivity(SmsAuthStoresActivity.createIntent(mContext, comeFromOrderType), REQUEST_ADD_STORE_CODE);
	}

	public static void gotoParticipatingStoresActivity(Activity mContext, String coupenId) {
		try {
			// The class is resolved by name, so a ClassNotFoundException is caught and only
			// printed; the coupon id travels under the "extra_coupon_id" extra.
			Class<?> mClass = Class.forName("com.taltador.android.qis.CouponParticipatingStoresActivity");
			Intent intent = new Intent(App.getCurrentActivity(), mClass);
			intent.putExtra("extra_coupon_id", coupenId);
			startActivity(intent);
		} catch (ClassNotFoundException mE) {
			mE.printStackTrace();
		}
	}

	// 跳转点菜页面
	public static void gotoOrderMenuActivity(String storeId, String storeName) {
		try {
			String className;
			// The brand parameter ORDER_FLOW picks the menu screen: exactly "3" opens
			// MultiMenuActivity, and any other value, null included, opens GroupMenuActivity.
			// Calling equals on the literal means a null value cannot throw.
			if ("3".equals(ServerConfig.getBrandsParamValue(App.getCurrentActivity(), "ORDER_FLOW"))) {
				className = "com.taltador.android.qis.MultiMenuActivity";
			} else {
				className = "com.taltador.android.qis.GroupMenuActivity";
			}
			Intent intent = new Intent(App.getCurrentActivity(), Class.forName(className));
			intent.putExtra("storeId", storeId);
			intent.putExtra("storeName", storeName);
			startActivity(intent);
		} catch (ClassNotFoundException mE) {
			mE.printStackTrace();
		}
	}
	/**
	 * sms
	 * @param userVO
	 * @param mType
	 */
	public static void gotoSmsAuthActivity(UserVO userVO, int mType){
		startResutlActivity(SmsAuthActivity.createIntent(userVO, mType), REQUEST_SMS_AUTH_CODE);
	}
	/**
	 * goto HBCActivity
	 * @param mType
	 */
	public static void gotoHBCActivity(UserVO userVO,int mType){
		startResutlActivity(HBCActivity.createIntent(userVO, mType), REQUEST_HBC_CODE);
	}
	
	public static void gotoMyHBCActivity(){
		startActivity(MyHBCActivity.createIntent());
	}
}
