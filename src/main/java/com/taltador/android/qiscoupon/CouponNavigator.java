/*
 * Static navigation helpers that build each intent with the target activity's createIntent factory
 * and start it. Plain starts and startResutlActivity go through App. startActivityForResult calls
 * the activity that App reports as current, so that activity receives the result.
 * goLoyaltyActivity resolves its target class by name at run time instead.
 */
package com.taltador.android.qiscoupon;

import android.app.Activity;
import android.content.Intent;

import com.taltador.android.qis.CouponDetailsActivity;
import com.taltador.android.qis.CouponParticipatingStoresActivity;
import com.taltador.android.qis.CouponStoresActivity;
import com.taltador.android.qis.MyCouponTabActivity;
import com.taltador.android.qis.ParticipatingStoresCouponActivity;
import com.taltador.android.qis.RedemptionActivity;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.UseCouponVO;

public class CouponNavigator {

	private static Activity currentActivity() {
		return App.getCurrentActivity();
	}

	public static void startActivity(Intent intent) {
		App.startActivity(intent);
	}

	public static void startResutlActivity(Intent intent, int enterId) {
		App.startActivityForResult(intent, enterId);
	}

	public static void goToCouponDetailActivity(String couponId, String storeid) {
		startActivity(CouponDetailsActivity.createIntent(couponId, storeid));
	}

	public static void goToSelectStoreActivity(Activity activity, String latlng,
			String zipcode, String storename) {
		// Request code 3001 is fixed here, so the receiving onActivityResult must match 3001 to
		// handle this reply; the activity argument only builds the intent.
		startActivityForResult(ParticipatingStoresCouponActivity.createIntent(
				activity, latlng, zipcode, storename), 3001);
	}

	public static void startActivityForResult(Intent intent, int requestCode) {
		currentActivity().startActivityForResult(intent, requestCode);
	}

	public static void goToCouponParticipatingStoresActivity(String couponId) {
		startActivity(CouponParticipatingStoresActivity.createIntent(couponId));
	}

	public static void goToCouponTabActivity(int index) {
		startActivity(MyCouponTabActivity.createIntent(index));
	}

	public static void goToCouponStoresActivity(CouponVO couponOperationVO,
			boolean shouldApplyByLocation, int requestCode) {
		// Unlike goToSelectStoreActivity, the caller supplies the request code here.
		startActivityForResult(
				CouponStoresActivity.createIntent(couponOperationVO,
						shouldApplyByLocation), requestCode);
	}

	/**
	 * 兑换奖励
	 */
	public static void goToCouponRedemption(UseCouponVO redeemVO,
			CouponVO couponVO) {
		startActivity(RedemptionActivity.createIntent(redeemVO, couponVO));
	}

	public static void goLoyaltyActivity() {
		try {
			// If the named class cannot be loaded, Class.forName throws, the trace is printed and
			// no activity starts.
			Intent intentloyalty = new Intent(App.getCurrentActivity(),
					Class.forName("com.taltador.android.qis.qisCardDetailAct"));
			intentloyalty.setAction("loyalty");
			startActivity(intentloyalty);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}
}
