/*
 * Shows a redeemed coupon's details with a ten-minute countdown and closes itself when the time
 * runs out. onCreate reads a UseCouponVO and a CouponVO from the extras written by createIntent,
 * fills the text views, builds two confirmation dialogs and starts the timer, which onDestroy
 * cancels. Back asks before leaving. When "loyalty" is among the configured home menu names, a
 * toolbar icon offers a jump to the loyalty screen after a confirmation.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.UseCouponVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qiscoupon.CouponNavigator;

import java.util.Calendar;
import java.util.TimeZone;

public class RedemptionActivity extends AppActivity {

	private TextView tvCouponName, tvRedemptionCode, tvDiscount, tvRedeemedAt,
			tvRedeemedOn, tvExpire;

	private TextView tvTimeMinute, tvTimeSecs, tvTimeMills;
	private SweetAlertDialog finishDialog;
	private SweetAlertDialog gotoLoylayDilaog;
	private UseCouponVO redeem;
	private CouponVO coupon;
	// UTC so the remaining time is not shifted by the device's zone offset
	private Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	private static final String EXTRA_REDEEM = "extra_redeem";
	private static final String EXTRA_COUPON = "extra_coupon";
	/**
	 * Set in initActionBar when the comma-separated menu list contains "loyalty"; it controls both
	 * the right-bar icon and what tapping it does.
	 */
	private boolean isHadLoyalty = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_redemption);
		redeem = (UseCouponVO) getIntent().getSerializableExtra(
				EXTRA_REDEEM);
		coupon = (CouponVO) getIntent().getSerializableExtra(
				EXTRA_COUPON);
		initActionBar();
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops later ticks from writing to views and stops onFinish from calling
		// finish after the screen is gone.
		cTimer.cancel();
	}

	private void initView() {
		tvCouponName = (TextView) findViewById(R.id.tvCouponName);
		tvRedemptionCode = (TextView) findViewById(R.id.tvRedemptionCode);
		tvDiscount = (TextView) findViewById(R.id.tvDiscount);
		tvExpire = (TextView) findViewById(R.id.tvExpires);
		tvRedeemedAt = (TextView) findViewById(R.id.tvRedeemedAt);
		tvRedeemedOn = (TextView) findViewById(R.id.tvRedeemedOn);

		tvTimeMinute = (TextView) findViewById(R.id.tvMinute);
		tvTimeSecs = (TextView) findViewById(R.id.tvSeconds);
		tvTimeMills = (TextView) findViewById(R.id.tvMillSecs);

		tvCouponName.setText(coupon.getName());
		tvDiscount.setText(coupon.getDiscountInfo());
		tvRedemptionCode.setText(redeem.getCode());
		tvRedeemedAt.setText(redeem.getStoreAddress());
		tvRedeemedOn.setText(redeem.getUsedTime());
		tvExpire.setText(coupon.getValidEndDate());
		finishDialog = App
				.buildSweetDialog()
				.setContentText(getString(R.string.alertExitCoupon))
				.setCancelText(getString(R.string.btnNo))
				.showCancelButton(true)
				.setConfirmText(getString(R.string.btnYes))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						finish();
					}
				});
		
		// Uses the same prompt text as finishDialog, but on confirm it cancels the timer and opens
		// the loyalty screen before closing this one.
		gotoLoylayDilaog = App.buildSweetDialog()
				.setContentText(getString(R.string.alertExitCoupon))
				.setCancelText(getString(R.string.btnNo)).showCancelButton(true)
				.setConfirmText(getString(R.string.btnYes))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						if (cTimer != null) {
							cTimer.cancel();
						}
						CouponNavigator.goLoyaltyActivity();
						finish();
					}
				});
		
		// The timer starts only after the views and dialogs exist, because onTick writes to the
		// time views and onFinish dismisses both dialogs.
		cTimer.start();
		
	}

	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});

		// Each comma-separated name must equal "loyalty" exactly; e.g. "home,loyalty" sets the
		// flag, but a name with surrounding spaces does not.
		String[] goPageName = ServerConfig.HOME_MENU_NAME.split(",");
		for (int i = 0; i < goPageName.length; i++) {
			if (goPageName[i].equals("loyalty")) {
				isHadLoyalty = true;
			}
		}
		// 显示前判断是否有loyalty功能
		if (isHadLoyalty) {
			setRightBarDrawable(R.drawable.icon_title_loyalty);
		}
		
		setBarHomeOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isHadLoyalty && gotoLoylayDilaog != null) {
					gotoLoylayDilaog.show();
					return;
				}
			}
		});
	}

	/**
	 * Counts down 600000 ms, which is ten minutes, ticking every 100 ms.
	 */
	private CountDownTimer cTimer = new CountDownTimer(600000, 100) {
		@Override
		public void onTick(long millisUntilFinished) {
			// The remaining milliseconds are read as a UTC time of day; e.g. 125300 gives minute
			// 02, second 05 and tenths digit 3.
			cal.setTimeInMillis(millisUntilFinished);
			tvTimeMinute.setText(String.format("%02d",
					cal.get(Calendar.MINUTE)));
			tvTimeSecs.setText(String.format("%02d", cal.get(Calendar.SECOND)));
			tvTimeMills.setText(Integer.toString(cal.get(Calendar.MILLISECOND) / 100));

		}

		@Override
		public void onFinish() {
			// Any open dialog is dismissed before finishing, so none is left showing over a
			// closing activity.
			if (finishDialog != null) {
				finishDialog.dismiss();
			}
			if (gotoLoylayDilaog != null) {
				gotoLoylayDilaog.dismiss();
			}
			finish();
		}
	};

	@Override
	protected void backKeyCallBack() {
		// Back does not close the screen directly; it opens the exit confirmation instead.
		alertBack();
	}

	private void alertBack() {
		if (finishDialog != null) {
			finishDialog.show();
		}
	}

	/**
	 * Uses App.getCurrentActivity() as the context, so an activity must be current; onCreate reads
	 * both objects back as serializable extras.
	 */
	public static Intent createIntent(UseCouponVO redeem,CouponVO coupon) {
		Intent intent = new Intent(App.getCurrentActivity(),
				RedemptionActivity.class);
		intent.putExtra(EXTRA_REDEEM, redeem);
		intent.putExtra(EXTRA_COUPON, coupon);
		return intent;
	}
}
