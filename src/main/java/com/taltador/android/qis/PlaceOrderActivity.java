/*
 * Runs the order-confirmation screen. It reads the cart and pickup-time data from its launching
 * Intent, shows store and price details, and lets the user pick a pickup time, enter a name and
 * phone, add a tip and apply one discount kind (coupon, promo code or loyalty points). onCreate
 * reads brand switches from ServerConfig, binds views, then loadCoupon fetches coupons; its
 * callback builds the discount selector and schedules a one-time guide overlay. Each discount
 * choice is priced by the server in loadCouponPromoLoyaltyUse, stored and drawn by setSaveDollar,
 * and every discount or tip change ends in initTotalText recomputing the payable total. checkValue
 * validates the form and submits the order, after which afterLoadOrAdd goes to checkout or order
 * history.
 */
package com.taltador.android.qis;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.AccessToken;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.MathUtil;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.popupwindow.PopupWindowUtil;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.OnFinishListener;
import com.taltador.android.qis.view.TimeWheelDialog;
import com.taltador.android.qis.vo.BeUsedCouponPromoLoyaltyVO;
import com.taltador.android.qis.vo.CarVo;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.LoyaltyRewadrListVO;
import com.taltador.android.qis.vo.PickTimeVO;
import com.taltador.android.qis.vo.PromoCodeVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.ShoppingCarVO;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.List;

public class PlaceOrderActivity extends AppActivity implements View.OnClickListener {
	/**
	 * Integer flag from the launching Intent, 0 when absent, passed unchanged to the pickup-time
	 * request in loadTime.
	 */
	private int mIsContinue;
	private GuideView vGuide;

	private TextView txtTitle;
	private TextView txtPlace;
	private TextView txtPhone;
	private View vDivide;

	private TextView txtSubTotal;
	private TextView txtTotal;
	private TextView txtTax;
	
	private View linPlaceOrderPickUpTime;
	private TextView txtPickupTime;
	private Button btnPlaceOrdercheckout;
	private Button btnPlaceOrderContinue;
	private EditText etFirstName;
	private EditText etPhone;
	private CheckBox chbUpLoad;
	
	private LinearLayout layoutCouponPromotionLoyalty;
	
	private LinearLayout linchbUpload;
	private View linchbUploadMargin;
	private TextView txtCheckoutSelecCoupon;
	private LinearLayout linCheckOutCouponView;
	
	private View linInputPromo;
	private EditText etPromoCode;

	private View linCouponPromoCode;
	//Coupon优惠券
	private View linUseCoupon;
	private CheckBox cbUseCoupon;
	private LinearLayout linOrderUseCoupon;
	private View linOrderUseLoyalty;
	//Promo CODE
	private View linUsePromoCode;
	private CheckBox cbUsePromoCode;
	private LinearLayout linOrderUsePromoCode;
	//积分卡
	private View linUseLoyalty;
	private CheckBox cbUseLoyalty;
	private TextView tvCurrentPoints;
	
	private TextView txtPlaceorderDiscount;
	private TextView txtPlaceorderTip;
	private EditText etTip;
	private View linTip;
	private TextView tvTip10;
	private TextView tvTip15;
	private TextView tvTip20;
	private View relCartDiscount;
	private View relCartTip;

	
	private View linCheckOutLoyaltyView;
	private EditText etInputLoyalty;
	private TextView tvSwitchedLoyalty;
	private TextView tvLoyaltyExpand;
	private TextWatcher loyaltyWatcher;
	private ImageView imvCheckOutLoyaltyDelete;
	
	private TextView txtCheckoutLoyaltyDiscount;
	private TextView txtCheckoutLoyaltyDiscount2;
	
	/**
	 * Tip in dollars, rounded to two decimals; initTotalText adds it to whichever payment figure
	 * is active.
	 */
	private double curTip;
	/**
	 * Fraction of the subtotal used for a preset tip: 0.1, 0.15 or 0.2, or 0 when no preset is
	 * selected.
	 */
	private double curTipPercent = 0;
	/**
	 * Index of the highlighted preset tip button (0, 1 or 2), or -1 when the tip is typed or
	 * empty.
	 */
	private int curTipChooseIndex = -1;
	

	private TextView txtCheckoutPromoDiscount;
	private View linCheckOutPromoView;

	private TextView txtCheckoutLoyaltyTitle;
	private TextView txtCheckoutPromoTitle;
	
	/**
	 * Last successful server pricing for each discount kind, holding the payment, discount and tax
	 * strings that setSaveDollar and initTotalText read; null means that kind is not applied. All
	 * three are kept, so switching kinds can restore an earlier result without a new request.
	 */
	private BeUsedCouponPromoLoyaltyVO curUsedCouponVO;
	private BeUsedCouponPromoLoyaltyVO curUsedPromoVO;
	private BeUsedCouponPromoLoyaltyVO curUsedLoyaltyVO;

	/**
	 * Cart passed in by createIntent; setSaveDollar also writes the chosen coupon id, promo id and
	 * loyalty points into it, and checkValue reads them back when placing the order.
	 */
	private ShoppingCarVO mShoppingCarVo;
	private ShoppingService shopService = RESTfulClient.getInstance()
			.getClientProxy(ShoppingService.class);
	private UserService userService = RESTfulClient.getInstance()
			.getClientProxy(UserService.class);
	/**
	 * Picked pickup time as a long; 0 or less means nothing picked, which makes checkValue refuse
	 * to submit.
	 */
	private long mPickupTime;
	/**
	 * Set by loadCoupon from whether the store returned any coupons; counted by
	 * initCouponPromoLoyaltyCheckbox.
	 */
	private boolean hasCoupon = false;
	private boolean isPromoSupport;
	private boolean isReachPointArrived;
	private PopupWindowUtil mPopupWindowUtil;

	/**
	 * The user's current selection per discount kind, before server pricing;
	 * loadCouponPromoLoyaltyUse reads the id or points from these, and a null value makes it skip
	 * the request.
	 */
	private CouponVO mCouponVO;
	private PromoCodeVO mPromoCodeVO;
	private LoyaltyRewadrListVO mLoyaltyVO;
	/**
	 * Pickup-time data: first from the Intent, replaced by each successful loadTime; it also
	 * supplies the loyalty balance, reward list and points-per-dollar rate.
	 */
	private PickTimeVO mPickTimeVo;

	private SharedPreferences sp;
	private boolean isAllowAdvancedOrder;
	private View linPlaceOrderPickUpTime2;
	/**
	 * Raw ALLOW_ADVANCED_ORDER value; stays null for carts with source 2, in which case loadTime
	 * sends 0.
	 */
	private String strAllowAdvancedOrder;
	private TextView tvAdvancedPickUpDate;
	private TextView tvAdvancedPickUpTime;

	
	/**
	 * Brand-configured loyalty label, used in hints, titles, the current-points line and the
	 * discount row title.
	 */
	private String LOYALTY_NAME;

	/**
	 * Which guide steps the current overlay displays, so dismissGuide marks only those steps as
	 * seen.
	 */
	private boolean isGuidingPay;
	private boolean isGuidingTime;

	private View linApplyLoyalty;
	private Button btnApplyLoyalty;
	
	private TextView tvOrderTimeTitle;
	
	/**
	 * Largest number of points the user may type, computed in setSaveDollar; the loyalty watcher
	 * caps input at it.
	 */
	private int maxSwitchLoyalty;
	
	
	public static final int TYPE_PICK = 1;
	public static final int TYPE_DELIVERY = 2;
	public static final int TYPE_DINE_IN = 3;

	/**
	 * Discount kinds; the same values are sent as codeType to getCouponPromoLoyaltyUse.
	 */
	public static final int CODE_TYPE_NONE = 0;
	public static final int CODE_TYPE_COUPON = 1;
	public static final int CODE_TYPE_PROMO = 2;
	public static final int CODE_TYPE_LOYALTY = 3;
	/**
	 * The one discount kind in effect; it decides which priced payment initTotalText uses and
	 * which id or points checkValue submits.
	 */
	private int curCodeType = CODE_TYPE_NONE;
	
	/**
	 * Intent extra keys shared by createIntent and onCreate; both sides must use the same keys.
	 */
	private static final String EXTRA_CARTEGORY = "extra_cartegory";
	private static final String EXTRA_PICKUPTIMEVO = "extra_picktimevo";
	private static final String EXTRA_ISCONTINUE = "extra_iscontinue";
	/**
	 * Set on the first showGuide call so the overlay is built at most once per activity instance.
	 */
	private boolean isShowing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_order);
		QISApplication.getInstance().addActivity(this);
		// Only the exact string "1" enables promo codes; any other value, including null, leaves
		// them off.
		isPromoSupport = "1".equals(ServerConfig.getBrandsParamValue(this,
				"IS_SUPPORT_PROMOTION_CODE"));
		initActionBar();
		// Both objects must be present in the Intent, because the lines below dereference them
		// directly.
		mShoppingCarVo = (ShoppingCarVO) getIntent().getSerializableExtra(EXTRA_CARTEGORY);
		mPickTimeVo = (PickTimeVO) getIntent().getSerializableExtra(EXTRA_PICKUPTIMEVO);
		mIsContinue = getIntent().getIntExtra(EXTRA_ISCONTINUE, 0);
		// Loyalty is offered only when the brand enables ARRIVED_WITH_POINT and the pickup-time
		// data also reports it for this order.
		if (ServerConfig.getBrandsParamValue(this,
				"ARRIVED_WITH_POINT").equals("1") && mPickTimeVo.getIsReachPointArrived() == 1) {
			isReachPointArrived = true;
		} else {
			isReachPointArrived = false;
		}
		// Carts with source 2 never use advanced ordering and pick their time from the wheel
		// dialog; other sources follow the ALLOW_ADVANCED_ORDER switch.
		if(mShoppingCarVo.getSource() == 2){
			isAllowAdvancedOrder = false;
		}else{
			strAllowAdvancedOrder = ServerConfig.getBrandsParamValue(this, "ALLOW_ADVANCED_ORDER");
			if ("1".equals(strAllowAdvancedOrder)) {
				isAllowAdvancedOrder = true;
			} else {
				isAllowAdvancedOrder = false;
			}
		}
		
		// initView must run after the flags above, because it picks the pickup-time row from
		// isAllowAdvancedOrder; initData then uses the views initView found.
		initView();
		initData();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Runs last because its callback builds the discount selector, which needs the views and
		// popups set up above, and then starts the guide.
		loadCoupon();
	}

	/**
	 * Shows the first-use overlay that points at the pickup-time row and the pay area, skipping
	 * any step already recorded as seen in preferences.
	 */
	@SuppressLint("NewApi")
	private void showGuide() {
		// loadCoupon posts this call once per load, so the guard keeps a second call from building
		// the overlay again.
		if (isShowing) {
			// 正在显示
			return;
		} else {
			isShowing = true;
		}
		isGuidingTime = false;
		isGuidingPay = false;
		// Preferences file that records whether each guide step was seen; on newer SDKs it is
		// reopened with a different mode flag.
		sp = getSharedPreferences(
				getString(R.string.guide_order_preferences),
				MODE_PRIVATE);
		if (Build.VERSION.SDK_INT > 9) {
			sp = getSharedPreferences(getString(R.string.guide_order_preferences),
					0x0004);
		}
		boolean guideTime = sp.getBoolean("DinePickDeliveryTime", false);
		boolean guidePay = sp.getBoolean("DinePickDeliveryPay", false);
		
		// Nothing is shown once both steps are recorded as seen.
		if (!(guideTime && guidePay)) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Positions are measured on screen relative to the page header, so they are valid only
			// after layout; this method is reached from a 200 ms delayed post in loadCoupon.
			int[] headerLoc = new int[2];
			findViewById(R.id.pageHeader).getLocationOnScreen(headerLoc);
			int[] linPlaceOrderPickUpTimeLoc = new int[2];
			// The highlighted row depends on the ordering mode, because initView shows only one of
			// the two pickup-time rows.
			if (isAllowAdvancedOrder) {// 两处显示方式不同
				findViewById(R.id.linlinAdvancedPickUpTime2).getLocationOnScreen(linPlaceOrderPickUpTimeLoc);
			} else {
				linPlaceOrderPickUpTime.getLocationOnScreen(linPlaceOrderPickUpTimeLoc);
			}
			vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
			// The time step highlights the pickup row at its vertical offset below the header.
			if (!guideTime) {
				vGuide.initParams1(linPlaceOrderPickUpTimeLoc[1] - headerLoc[1]
						, R.drawable.guide_choose_time,
						1);
				isGuidingTime = true;
			}
			// The pay step covers the area from the header to the bottom of the screen.
			if (!guidePay) {
				vGuide.initParams2(dm.heightPixels - headerLoc[1],
						R.drawable.guide_pay, 2);
				isGuidingPay = true;
			} else {
				if (!isGuidingTime) {
					vGuide.releasePics();
					return;
				}
			}
			vGuide.setVisibility(View.VISIBLE);
			// A tap anywhere on the overlay dismisses it and records the shown steps.
			vGuide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissGuide();
				}
			});
		}
	}

	/**
	 * Hides the overlay, frees its images and records only the displayed steps as seen. Relies on
	 * sp having been set by showGuide; backKeyCallBack calls it only while the overlay is visible,
	 * which happens only after sp is set.
	 */
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();
		SharedPreferences.Editor edit = sp.edit();
		if (isGuidingTime) {
			edit.putBoolean("DinePickDeliveryTime", true);
		}
		if (isGuidingPay) {
			edit.putBoolean("DinePickDeliveryPay", true);
		}
		edit.commit();
	}

	/**
	 * Shows the wheel time picker used for source-2 carts. A selection is kept only when the
	 * dialog reports a positive time and a non-empty label; otherwise the previous pickup time and
	 * text stay.
	 */
	private void initCateringTimeDialog(PickTimeVO vo) {
		final TimeWheelDialog cateringTimeDialog = new TimeWheelDialog(this,vo);
		cateringTimeDialog.show();
		cateringTimeDialog.setOnFinishListener(new OnFinishListener() {
			@Override
			public void finish() {
				String timeDisplay = cateringTimeDialog.getSelectTimeDisplay();
				long timeLong = cateringTimeDialog.getSelectTimeLong();
				if(timeLong>0 && !StringTools.isEmpty(timeDisplay)){
					txtPickupTime.setText(timeDisplay);
					mPickupTime = timeLong;
				}
			}
		});
	}
	
	/**
	 * Counts the available discount kinds. With two or three, a checkbox row is shown for each
	 * available kind, tapping an unchecked row switches to it, and the first available kind in the
	 * order coupon, promo, loyalty is preselected. With zero or one, the selector is hidden and
	 * that single kind (or none) is shown directly. Example: no coupon, promo supported and
	 * loyalty available gives codeNum 2; promo and loyalty rows appear and promo starts selected.
	 */
	private void initCouponPromoLoyaltyCheckbox(){
		int codeNum = 0;
		codeNum += hasCoupon?1:0;
		codeNum += isPromoSupport?1:0;
		codeNum += isReachPointArrived?1:0;
		
		if (codeNum >= 2) {//显示checkbox的列表
			linCouponPromoCode.setVisibility(View.VISIBLE);
			if (hasCoupon) {
				linUseCoupon.setVisibility(View.VISIBLE);
				linUseCoupon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!cbUseCoupon.isChecked()) {
							showCouponPromoLoyalty(true, false, false);
						}
					}
				});
			}else{
				linUseCoupon.setVisibility(View.GONE);
			}
			if (isPromoSupport) {
				linUsePromoCode.setVisibility(View.VISIBLE);
				linUsePromoCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!cbUsePromoCode.isChecked()) {
							showCouponPromoLoyalty(false, true, false);
						}
					}
				});
			}else{
				linUsePromoCode.setVisibility(View.GONE);
			}
			if (isReachPointArrived) {
				linUseLoyalty.setVisibility(View.VISIBLE);
				linUseLoyalty.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!cbUseLoyalty.isChecked()) {
							showCouponPromoLoyalty(false, false, true);
						}
					}
				});
			}else{
				linUseLoyalty.setVisibility(View.GONE);
			}
			
			
			if (hasCoupon) {
				showCouponPromoLoyalty(true, false, false);
			}else if (isPromoSupport) {
				showCouponPromoLoyalty(false, true, false);
			}else{
				showCouponPromoLoyalty(false, false, true);
			}
		}else {//不显示checkbox的列表
			linCouponPromoCode.setVisibility(View.GONE);
			// At most one flag is true here, so at most one panel opens; all false sets
			// CODE_TYPE_NONE.
			showCouponPromoLoyalty(hasCoupon, isPromoSupport, isReachPointArrived);
		}
	}
	
	/**
	 * 控制选择 显示CouponPromoLoyalty界面,设置选状态
	 * @param showCoupon
	 * @param showPromo
	 * @param showLoyalty
	 */
	private void showCouponPromoLoyalty(boolean showCoupon,boolean showPromo,boolean showLoyalty){
		cbUseCoupon.setChecked(showCoupon);
		cbUsePromoCode.setChecked(showPromo);
		cbUseLoyalty.setChecked(showLoyalty);
		linOrderUseCoupon.setVisibility(showCoupon?View.VISIBLE:View.GONE);
		linOrderUsePromoCode.setVisibility(showPromo?View.VISIBLE:View.GONE);
		linOrderUseLoyalty.setVisibility(showLoyalty?View.VISIBLE:View.GONE);
		// The first true flag picks curCodeType, and setSaveDollar is replayed with that kind's
		// last priced result, so the totals switch without a new server request.
		if (showCoupon) {
			curCodeType = CODE_TYPE_COUPON;
			setSaveDollar(curCodeType, curUsedCouponVO);
		} else if (showPromo) {
			curCodeType = CODE_TYPE_PROMO;
			setSaveDollar(curCodeType, curUsedPromoVO);
		} else if (showLoyalty){
			curCodeType = CODE_TYPE_LOYALTY;
			setSaveDollar(curCodeType, curUsedLoyaltyVO);
		} else{
			curCodeType = CODE_TYPE_NONE;
			setSaveDollar(curCodeType, null);
		}
	}
	
	/**
	 * Binds the views and applies brand switches for payment buttons, loyalty, sync and tips;
	 * initData and loadCoupon depend on the fields set here.
	 */
	private void initView() {
		vGuide = (GuideView) findViewById(R.id.vGuide);
		tvOrderTimeTitle = (TextView) findViewById(R.id.tv_order_time_title);
		tvOrderTimeTitle.setText(getString(R.string.txt_place_order_pickuptime));
		relCartDiscount = findViewById(R.id.relCartDiscount);
		txtTitle = (TextView) findViewById(R.id.txtPlaceOrderTitle);
		txtPlace = (TextView) findViewById(R.id.txtPlaceOrderGps);
		txtPhone = (TextView) findViewById(R.id.txtPlaceOrderPhone);
		txtSubTotal = (TextView) findViewById(R.id.txtPlaceordersubTotal);
		txtTax = (TextView) findViewById(R.id.txtPlaceorderTax);
		txtTotal = (TextView) findViewById(R.id.txtPlaceOrderTotal);
		linPlaceOrderPickUpTime = findViewById(R.id.linPlaceOrderPickUpTime);
		linPlaceOrderPickUpTime.setOnClickListener(this);
		
		linPlaceOrderPickUpTime2 = findViewById(R.id.linAdvancedPickUpTime);
		txtPickupTime = (TextView) findViewById(R.id.txtPlaceOrderPickupTime);
		tvAdvancedPickUpDate = (TextView) findViewById(R.id.tvAdvancedPickUpDate);
		tvAdvancedPickUpTime = (TextView) findViewById(R.id.tvAdvancedPickUpTime);
		layoutCouponPromotionLoyalty = (LinearLayout) findViewById(R.id.layout_coupon_promotion_loyalty);
		
		tvAdvancedPickUpDate.setOnClickListener(this);
		tvAdvancedPickUpTime.setOnClickListener(this);
		linPlaceOrderPickUpTime2.setOnClickListener(this);
		
		
		// Only one pickup-time row is visible: the date-and-time row in advanced mode, the single
		// row otherwise.
		if (isAllowAdvancedOrder) {
			linPlaceOrderPickUpTime.setVisibility(View.GONE);
			linPlaceOrderPickUpTime2.setVisibility(View.VISIBLE);
		}else{
			linPlaceOrderPickUpTime.setVisibility(View.VISIBLE);
			linPlaceOrderPickUpTime2.setVisibility(View.GONE);
		}
		
		
		btnPlaceOrdercheckout = (Button) findViewById(R.id.btnPlaceOrdercheckout);
		btnPlaceOrdercheckout.setOnClickListener(this);
		btnPlaceOrderContinue = (Button) findViewById(R.id.btnPlaceOrderContinue);
		btnPlaceOrderContinue.setOnClickListener(this);
		vDivide = findViewById(R.id.vDivide);
		
		// PAYMENT_OPTION "3" shows both buttons, "2" only the in-store button restyled as the main
		// button, "1" only checkout; any other value keeps the layout's own visibility.
		String paymentOption = ServerConfig.getBrandsParamValue(this, "PAYMENT_OPTION");
		if ("3".equals(paymentOption)) {//同时显示
			btnPlaceOrdercheckout.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setVisibility(View.VISIBLE);
			vDivide.setVisibility(View.VISIBLE);
		} else if ("2".equals(paymentOption)) {//只显示In Store
			btnPlaceOrdercheckout.setVisibility(View.GONE);
			btnPlaceOrderContinue.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setTextAppearance(this,R.style.fonth_sgin_in_style);
			btnPlaceOrderContinue.setBackgroundResource(R.drawable.btnd_sign_in);
			vDivide.setVisibility(View.GONE);
		} else if ("1".equals(paymentOption)) {//只显示checkout
			btnPlaceOrdercheckout.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setVisibility(View.GONE);
			vDivide.setVisibility(View.GONE);
		} 
		
		findViewById(R.id.imvCheckOutDelete).setOnClickListener(this);
		findViewById(R.id.btnApplyPromo).setOnClickListener(this);
		findViewById(R.id.imvCheckOutPromoDelete).setOnClickListener(this);
		
		txtCheckoutSelecCoupon = (TextView) findViewById(R.id.txtCheckoutSelecCoupon);
		txtCheckoutSelecCoupon.setOnClickListener(this);
		linCheckOutCouponView = (LinearLayout) findViewById(R.id.linCheckOutCouponView);
		linCheckOutCouponView.setOnClickListener(this);
		linOrderUseCoupon = (LinearLayout) findViewById(R.id.linOrderUseCoupon);
		
		linCouponPromoCode = findViewById(R.id.linCouponPromoCode);
		//loyalty
		LOYALTY_NAME = ServerConfig.getBrandsParamValue(this, "loyaltyName");
		linOrderUseLoyalty = findViewById(R.id.linOrderUseLoyalty);
		linApplyLoyalty = findViewById(R.id.linApplyLoyalty);
		tvSwitchedLoyalty = (TextView) findViewById(R.id.tvSwitchedLoyalty);
		etInputLoyalty = (EditText) findViewById(R.id.etInputLoyalty);
		String txtUseLoyaltyPoint = getString(R.string.txt_use_loyalty_point, LOYALTY_NAME);
		etInputLoyalty.setHint(txtUseLoyaltyPoint);
		btnApplyLoyalty = (Button) findViewById(R.id.btnApplyLoyalty);
		btnApplyLoyalty.setOnClickListener(this);
		tvLoyaltyExpand = (TextView) findViewById(R.id.tvLoyaltyExpand);
		tvLoyaltyExpand.setText(txtUseLoyaltyPoint);
		tvLoyaltyExpand.setOnClickListener(this);
		tvCurrentPoints = (TextView) findViewById(R.id.tvCurrentPoints);
		linCheckOutLoyaltyView = findViewById(R.id.linCheckOutLoyaltyView);
		// Tapping the applied-loyalty row reopens the reward picker only when REWARD_OPTIONS is
		// "2"; with "1" the user types points instead (see setSaveDollar).
		if ("2".equals(ServerConfig.getBrandsParamValue(this, "REWARD_OPTIONS"))) {
			linCheckOutLoyaltyView.setOnClickListener(this);
		}
		imvCheckOutLoyaltyDelete = (ImageView) findViewById(R.id.imvCheckOutLoyaltyDelete);
		imvCheckOutLoyaltyDelete.setOnClickListener(this);
		txtCheckoutLoyaltyTitle = (TextView) findViewById(R.id.txtCheckoutLoyaltyTitle);
		txtCheckoutLoyaltyDiscount = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount);
		txtCheckoutLoyaltyDiscount2 = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount2);
		
		//promo
		linOrderUsePromoCode = (LinearLayout) findViewById(R.id.linOrderUsePromoCode);
		linUseCoupon = findViewById(R.id.linUseCoupon);
		linUsePromoCode = findViewById(R.id.linUsePromoCode);
		linUseLoyalty = findViewById(R.id.linUseLoyalty);
		cbUseCoupon = (CheckBox) findViewById(R.id.cbUseCoupon);
		cbUsePromoCode = (CheckBox) findViewById(R.id.cbUsePromoCode);
		cbUseLoyalty = (CheckBox) findViewById(R.id.cbUseLoyalty);
		
		linInputPromo = findViewById(R.id.linInputPromo);
		etPromoCode = (EditText) findViewById(R.id.etPromoCode);
		linCheckOutPromoView = findViewById(R.id.linCheckOutPromoView);
		txtCheckoutPromoTitle = (TextView) findViewById(R.id.txtCheckoutPromoTitle);
		txtCheckoutPromoDiscount = (TextView) findViewById(R.id.txtCheckoutPromoDiscount);
		
		txtPlaceorderDiscount = (TextView) findViewById(R.id.txtPlaceorderDiscount);
		
		
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		// Formats the phone as 3-3-rest digit groups with dashes; for example 5551234 becomes
		// 555-123-4. setText re-enters afterTextChanged, so temp keeps the last formatted text:
		// the re-entered call finds it equal and only moves the cursor to the end, which ends the
		// recursion.
		etPhone.addTextChangedListener(new TextWatcher() {
			String temp = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String last = s.toString().replaceAll("-", "");
				if (last.length() > 6) {
					last = last.substring(0, 3) + "-"
							+ last.substring(3, 6) + "-"
							+ last.substring(6, last.length());
				} else if (last.length() > 3) {
					last = last.substring(0, 3) + "-"
							+ last.substring(3, last.length());
				}
				if(!temp.equals(s.toString())){
					temp = last;
					etPhone.setText(last);
				}else{
					if(s.toString().length()>0){
						Selection.setSelection(s, s.toString().length());
					}
				}
			}
		});

		// Name and phone are prefilled from the session; the phone goes through the watcher above
		// and arrives formatted.
		String firstName = SessionManager.getInstance(this).getFirstName();
		String lastName = SessionManager.getInstance(this).getLastName();
		if (!(StringTools.isEmpty(firstName) && StringTools.isEmpty(lastName))) {
			etFirstName.setText(firstName + " " + lastName);
		}
		etPhone.setText(SessionManager.getInstance(this).getPhone());
		linchbUpload = (LinearLayout) findViewById(R.id.linchbUpload);
		linchbUploadMargin = findViewById(R.id.linchbUploadMargin);
		// The sync row is shown and clickable only when the pickup-time data allows it; otherwise
		// a spacer takes its place and chbUpLoad stays unchecked.
		if (mPickTimeVo.getIsShowSyncBtn() == 0) {
			linchbUpload.setVisibility(View.GONE);
			linchbUploadMargin.setVisibility(View.VISIBLE);
		} else {
			linchbUpload.setVisibility(View.VISIBLE);
			linchbUploadMargin.setVisibility(View.GONE);
			linchbUpload.setOnClickListener(this);
		}
		chbUpLoad = (CheckBox) findViewById(R.id.chbUploadUser);
		
		linTip = findViewById(R.id.linTip);
		etTip = (EditText) findViewById(R.id.etTip);
		tvTip10 = (TextView) findViewById(R.id.tvTip10);
		tvTip15 = (TextView) findViewById(R.id.tvTip15);
		tvTip20 = (TextView) findViewById(R.id.tvTip20);
		relCartTip = findViewById(R.id.relCartTip);
		txtPlaceorderTip = (TextView) findViewById(R.id.txtPlaceorderTip);
		// With SHOW_TIP on, the 15% preset (index 1) is selected and applied at startup.
		if ("1".equals(ServerConfig.getBrandsParamValue(this, "SHOW_TIP"))) {
			linTip.setVisibility(View.VISIBLE);
			relCartTip.setVisibility(View.VISIBLE);
			initTipChoose(1);
			initTipValue(false,false);
			etTip.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Trims input to two decimals by deleting the third digit after the dot, so
					// 3.456 becomes 3.45; the delete re-enters this watcher once. A leading dot
					// (posDot 0) is not trimmed.
					String temp = s.toString();
					int posDot = temp.indexOf(".");
					if (posDot > 0  && posDot!=temp.length()-1) {
						if(temp.length()-posDot-1>2){
							s.delete(posDot + 3, posDot + 4);
						}
					}
					etTip.setSelection(s.length());
					// Text equal to curTip formatted came from initTipValue itself, so the preset
					// stays selected; any other edit drops the preset and uses the typed amount.
					if(s.toString().equals(String.format("%.2f", curTip))){
						return;
					}
					initTipChoose(-1);
					initTipValue(true,false);
				}
			});
			tvTip10.setOnClickListener(this);
			tvTip15.setOnClickListener(this);
			tvTip20.setOnClickListener(this);
		}else{
			linTip.setVisibility(View.GONE);
			relCartTip.setVisibility(View.GONE);
		}
	}

	/**
	 * With useInput, the typed text becomes the tip, and unparsable or empty text counts as 0.
	 * Otherwise the tip is subtotal × curTipPercent rounded to cents, for example 20.00 at 0.15
	 * gives 3.00, and the field is written or cleared. Both paths refresh the tip line and the
	 * total.
	 */
	private void initTipValue(boolean useInput,boolean isClear) {
		if(useInput){
			try {
				double value = Double.parseDouble(etTip.getText().toString());
				curTip = MathUtil.round(value, 2);
			} catch (Exception e) {
				curTip = 0;
			}
		}else{
			if(mShoppingCarVo != null ){
				curTip = MathUtil.round(mShoppingCarVo.getSubTotal()*curTipPercent, 2);
			}
			if(isClear){
				etTip.setText("");
			}else{
				// curTip is set before this write so the tip watcher recognises the text as its
				// own and keeps the preset. Clearing instead makes the watcher drop the preset and
				// parse the empty text as tip 0.
				etTip.setText(String.format("%.2f", curTip));
			}
		}
		txtPlaceorderTip
				.setText("$" + String.format("%.2f", curTip));
		initTotalText();
	}

	/**
	 * Acts only when the checkout button is visible; disabling also dims its background to alpha
	 * 80 out of 255.
	 */
	private void enableBtnPlaceOrdercheckout(boolean enable) {
		if (btnPlaceOrdercheckout.getVisibility() == View.VISIBLE) {
				int alpha = 255;// 0透明，255不透明
				if (!enable) {
					alpha = 80;
				}
				btnPlaceOrdercheckout.getBackground().setAlpha(alpha);
				btnPlaceOrdercheckout.invalidate();
				btnPlaceOrdercheckout.setEnabled(enable);
		}
	}

	/**
	 * Uses the server-priced payment of the active discount kind when one exists, else the cart
	 * total, adds the tip and rounds to cents. Example: payment 18.50 plus tip 2.78 shows $21.28.
	 */
	private void initTotalText() {
		double total;
		if(curCodeType == CODE_TYPE_COUPON && curUsedCouponVO != null){
			total = MathUtil.round(curUsedCouponVO.getPayment() + curTip, 2);
		}else if(curCodeType == CODE_TYPE_PROMO && curUsedPromoVO != null){
			total = MathUtil.round(curUsedPromoVO.getPayment() + curTip, 2);
		}else if(curCodeType == CODE_TYPE_LOYALTY && curUsedLoyaltyVO != null){
			total = MathUtil.round(curUsedLoyaltyVO.getPayment() + curTip, 2);
		}else{
			total = MathUtil.round(mShoppingCarVo.getTotal() + curTip,2);
		}
		txtTotal.setText("$" + String.format("%.2f", total));
		// A total of 0 or less disables checkout; the in-store button is not affected.
		boolean enable = total > 0;
		enableBtnPlaceOrdercheckout(enable);
	}

	/**
	 * Highlights the chosen preset and sets its percentage; index -1 sets 0, and any other index
	 * leaves curTipPercent unchanged. Colours are reloaded from resources on each call.
	 */
	private void initTipChoose(int index) {
		COLOR_TIP_CHOOSE = getResources().getColor(R.color.color_tip_select_bg);
		COLOR_TIP_NOT_CHOOSE = getResources().getColor(R.color.system_round_bg_color);
		curTipChooseIndex = index;
		tvTip10.setBackgroundColor(curTipChooseIndex==0?COLOR_TIP_CHOOSE:COLOR_TIP_NOT_CHOOSE);
		tvTip15.setBackgroundColor(curTipChooseIndex==1?COLOR_TIP_CHOOSE:COLOR_TIP_NOT_CHOOSE);
		tvTip20.setBackgroundColor(curTipChooseIndex==2?COLOR_TIP_CHOOSE:COLOR_TIP_NOT_CHOOSE);
		
		if(curTipChooseIndex == 0){
			curTipPercent = 0.1;
		}else if(curTipChooseIndex == 1){
			curTipPercent = 0.15;
		}else if(curTipChooseIndex == 2){
			curTipPercent = 0.2;
		}else if(curTipChooseIndex == -1){
			curTipPercent = 0d;
		}
	}
	
	/**
	 * Fills store and price text from the cart and wires the popup pickers; each callback stores
	 * the picked time or discount selection, and discount callbacks then request server pricing.
	 */
	private void initData() {
		if(mShoppingCarVo!=null){
			String storeName = getResources()
					.getString(R.string.txt_place_order_storeName);
			String name = String.format(storeName, mShoppingCarVo.getStoreName());
			txtTitle.setText(name);
			txtPlace.setText(mShoppingCarVo.getDetailAddress());
			txtPhone.setText(mShoppingCarVo.getDisplayPhone());
			txtSubTotal.setText(mShoppingCarVo.getDisplaySubTotal());
			txtTotal.setText(mShoppingCarVo.getDisplayTotal());
			txtTax.setText(mShoppingCarVo.getDisplayTax());
			
			
			mPopupWindowUtil = new PopupWindowUtil(this);
			// In advanced mode the date picker's OK opens the time picker, so date and time are
			// chosen in sequence; only the time callback sets mPickupTime.
			if(isAllowAdvancedOrder){
				mPopupWindowUtil.initAdvancedDatePW(new PopupWindowUtil.onDateOkClickListener(){
					@Override
					public void onDateOkClick(String displayDate, int dateChooseIndex) {
						tvAdvancedPickUpDate.setText(displayDate);
						mPopupWindowUtil.showAdvancedTimePW(txtTitle);
					}
				});
				mPopupWindowUtil.initAdvancedTimePW(new PopupWindowUtil.onTimeOkClickListener(){
					@Override
					public void onTimeOkClick(String displayTime,long time, int position) {
						mPickupTime = time;
						tvAdvancedPickUpTime.setText(displayTime);
					}
				});
			}else{
				mPopupWindowUtil
					.initPickupTimePW(new PopupWindowUtil.onPickupTimeOkClickListener() {
						@Override
						public void onPickupTimeOkClick(long time, String displayTime) {

							mPickupTime = time;
							txtPickupTime.setText(displayTime);
						}
					});
			}
			
			mPopupWindowUtil.initCouponPW(new PopupWindowUtil.onCouponkClickListener() {
				@Override
				public void onCouponOkClick(CouponVO couponVO) {
					mCouponVO = couponVO;
					loadCouponPromoLoyaltyUse(CODE_TYPE_COUPON);
				}
			});
			// The loyalty picker gets the points balance and reward list from the pickup-time data
			// passed in the Intent.
			mPopupWindowUtil.setLoyaltyPoint(mPickTimeVo.getPoint());
			mPopupWindowUtil.initLoyaltyPW(LOYALTY_NAME, mPickTimeVo.getRewardList(),new PopupWindowUtil.onLoyaltyClickListener() {
						@Override
						public void onLoyaltyOkClick(LoyaltyRewadrListVO loyaltyVO) {
							mLoyaltyVO = loyaltyVO;
							loadCouponPromoLoyaltyUse(CODE_TYPE_LOYALTY);
						}
					});
			//根据优惠种类显示
			if (mShoppingCarVo.getOriginalPrice() - mShoppingCarVo.getSubTotal() > 0) {//如果有优惠
				// The whole coupon, promo and loyalty block is hidden when the cart already
				// carries a reduction, meaning the original price exceeds the subtotal; for
				// example 25.00 against 20.00 hides it.
				layoutCouponPromotionLoyalty.setVisibility(View.GONE);
			} else {
				layoutCouponPromotionLoyalty.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * Fetches pickup slots each time a picker is opened. On success it replaces mPickTimeVo,
	 * updates the loyalty balance, then shows the popup pickers for source 1 or the wheel dialog
	 * for source 2; other sources show nothing.
	 */
	private void loadTime() {
		showProgress("Loading Pickup Time");

		int allowAdvancedOrder = 0;
		// A parse failure, including the null left for source-2 carts, sends 0.
		try {
			allowAdvancedOrder = Integer.parseInt(strAllowAdvancedOrder);
		} catch (Exception e) {
		}
		addOperation(shopService.getPickupTime(mShoppingCarVo.getStoreId(),
				String.valueOf(mShoppingCarVo.getType()),
				mShoppingCarVo.getSource(),
				allowAdvancedOrder,
				mIsContinue,
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When SsoCheckUtil.isLoginOtherPhone matches the result, the callback
						// stops without touching the screen.
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						PickTimeVO vo = PickTimeVO.parseVO(result,isAllowAdvancedOrder,mShoppingCarVo.getSource());
						if (vo.isSuccess()) {
							mPickTimeVo = vo;
							mPopupWindowUtil.setLoyaltyPoint(mPickTimeVo.getPoint());
							if (mShoppingCarVo.getSource() == 1) {
								if(isAllowAdvancedOrder){
									mPopupWindowUtil.showAdvancedDatePW(txtTitle,vo);
								}else{
									mPopupWindowUtil.showPickupTimePW(txtTitle, vo);
								}
							} else if (mShoppingCarVo.getSource() == 2){
								initCateringTimeDialog(vo);
							}
						} else {
							toast(vo.getRespDesc());
						}
					}
					@Override
					public void error(Exception ex, Object id) {
						toast(getString(R.string.network_not_available));
						closeProgress();
					}
				}));
	}

	@Override
	protected void backKeyCallBack() {
		if (vGuide != null && vGuide.getVisibility() == View.VISIBLE) {
			dismissGuide();
		} else {
			finish();
		}
	}
	static final int SHOW_NO = 0;// 不显示
	static final int SHOW_YES = 1;// 显示

	private int COLOR_TIP_CHOOSE;
	private int COLOR_TIP_NOT_CHOOSE;

	/**
	 * payType is 2 from the checkout button and 1 from the in-store button. Checks run in order
	 * pickup time, name, phone, and the first failure shows a toast and stops.
	 */
	private void checkValue(final int payType) {// 点击checkout 和in store
		if(isAllowAdvancedOrder){
			String d = tvAdvancedPickUpDate.getText().toString();
			String t = tvAdvancedPickUpTime.getText().toString();
			// In advanced mode both labels must also differ from their "Date" and "Time"
			// placeholders, which the error dialog below puts back.
			if (mPickupTime <= 0 || StringUtil.isEmpty(d) ||"Date".equals(d)|| StringUtil.isEmpty(t) || "Time".equals(t)) {
				toast(getString(R.string.alertPlaceOrderPickupTime));
				return;
			}
		}else{
			if (mPickupTime<=0 || StringTools.isEmpty(txtPickupTime.getText().toString())) {
				toast(getString(R.string.alertPlaceOrderPickupTime));
				return;
			}
		}

		if (StringTools.isEmpty(String.valueOf(etFirstName.getText()))) {
			toast(getString(R.string.alertPlaceOrderPickupFirstN));
			return;
		}
		if (StringTools.isEmpty(String.valueOf(etPhone.getText()))) {
			toast(getString(R.string.alertPlaceOrderPickupPhone));
		} else {
			showProgress("Loading");
			// Joins cart ids with commas and removes the trailing comma, so ids 11 and 12 give
			// "11,12".
			String cartId = "";
			for (int i = 0; i < mShoppingCarVo.getArrCars().size(); i++) {
				CarVo ojOb = mShoppingCarVo.getArrCars().get(i);
				cartId = cartId + ojOb.getCarId() + ",";
			}
			if (!StringUtil.isEmpty(cartId)) {
				cartId = cartId.substring(0, cartId.length() - 1);
			}
			String cId = "";
			String pId = "";
			int point = 0;
			// Only the active discount kind is submitted; the other kinds go as "" or 0 even if
			// they were priced earlier.
			if(curCodeType == CODE_TYPE_COUPON){
				cId = mShoppingCarVo.getBeUseCouponId();
				if (StringTools.isEmpty(cId)) {
					cId = "";
				}
			}else if(curCodeType == CODE_TYPE_PROMO){
				pId = mShoppingCarVo.getBeUsePromoCode();
				if (StringTools.isEmpty(pId)) {
					pId = "";
				}
			}else if (curCodeType == CODE_TYPE_LOYALTY) {
				point = mShoppingCarVo.getBeUseLoyaltyPoints();
			}
			// The server gets the phone digits without dashes, while afterLoadOrAdd stores the
			// formatted text in the cart.
			String phone = etPhone.getText().toString().replace("-", "");
			addOperation(shopService.addOrder(cartId, "", mPickupTime, payType,
					etFirstName.getText().toString(), phone,
					1, "", chbUpLoad.isChecked() , 0, cId ,pId,curTip,mShoppingCarVo.getSource(),point,"",new AsyncCallback() {
						@Override
						public void success(Object result, Object id) {
							Response response = Response.parse(result);
							closeProgress();
							if (SsoCheckUtil.isLoginOtherPhone(result)) {
								return;
							}
							// On success, a checked sync box first reloads the user in loadUser,
							// which then continues to afterLoadOrAdd; otherwise it goes there
							// directly.
							if (response.isSuccess()) {
								if (chbUpLoad.isChecked()) {
									loadUser(payType, result, response.getRespDesc());
								} else {
									afterLoadOrAdd(payType, result,response.getRespDesc());
								}
							} else {
								try {
									// errorType "1" opens a dialog whose OK resets the chosen time
									// and reloads the slots; other values show the message, and
									// any exception while reading the parameter falls back to the
									// same toast.
									String errorType = response.getParam("errorType").toString();
									if("1".equals(errorType)){
										SweetAlertDialog d = App
												.buildSweetDialog()
												.setContentText(response.getRespDesc())
												.setConfirmText("OK")
												.setConfirmClickListener(new  SweetAlertDialog.OnSweetClickListener() {
													@Override
													public void onClick(SweetAlertDialog sweetAlertDialog) {
														sweetAlertDialog.dismiss();
														if (isAllowAdvancedOrder) { //预约订单
															tvAdvancedPickUpDate.setText("Date");
															tvAdvancedPickUpTime.setText("Time");
														} else {
															txtPickupTime.setText("");
														}
														mPickupTime = 0;
														loadTime();
													}
												});
										// The dialog can't be cancelled and swallows the search
										// key, so OK, with its time reset, is the only way out.
										d.setCancelable(false);
										d.setOnKeyListener(new DialogInterface.OnKeyListener() {
											@Override
											public boolean onKey(DialogInterface dialog,
													int keyCode, KeyEvent event) {
												if (keyCode == KeyEvent.KEYCODE_SEARCH) {
													return true;
												} else {
													return false;
												}
											}
										});
										d.show();
									}else{
										toast(response.getRespDesc());
									}
								} catch (Exception e) {
									toast(response.getRespDesc());
								}
							}
						}

						@Override
						public void error(Exception ex, Object id) {
							toast(getString(R.string.network_not_available));
							closeProgress();
						}
					}));
		}
	}
	/**
	 * Copies the name and phone into the cart and merges the order response into it before
	 * navigating. payType 2 opens checkout; otherwise the server message is shown,
	 * QISApplication.exit runs, order history opens and this screen finishes.
	 */
	private void afterLoadOrAdd(int payType, Object addOrderResult,
			String addOrderRespDesc) {
		mShoppingCarVo.setFirstName(etFirstName.getText().toString());
		mShoppingCarVo.setPhone(etPhone.getText().toString());
		mShoppingCarVo.updateData(addOrderResult);
		if (payType == 2) {// checkout
			OrderNavigator.gotoCheckOutActivity(mShoppingCarVo);
		} else {// in store
			toast(addOrderRespDesc);
			QISApplication.getInstance().exit();
			OrderNavigator.goToOrderHistoryActivity();
			backKeyCallBack();
		}
	}

	/**
	 * Reloads the user by device id after an order placed with sync checked, stores id and email
	 * in Profile, reinitialises the session, then continues to afterLoadOrAdd. A failed load only
	 * shows a message, so no navigation happens.
	 */
	private void loadUser(final int payType, final Object addOrderResult,
			final String addOrderRespDesc) {
		String imei = AccessToken.getDeviceId(this);
		addOperation(userService.loadUser(imei, new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				UserVO user = UserVO.parse(result);
				if (user.isSuccess()) {
					Profile.getInstance(PlaceOrderActivity.this).setUserId(
							user.getId());
					Profile.getInstance(PlaceOrderActivity.this).setEmail(
							user.getEmail());
					Profile.getInstance(PlaceOrderActivity.this).save();
					SessionManager.getInstance(PlaceOrderActivity.this).init(
							user);
					afterLoadOrAdd(payType, addOrderResult, addOrderRespDesc);
				} else {
					toast(user.getRespDesc());
				}
			}

			@Override
			public void error(Exception ex, Object id) {
				App.toastNetworkError();
			}
		}));
	}

	/**
	 * Routes all clicks registered in initView and setSaveDollar by view id.
	 */
	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.btnPlaceOrdercheckout) {
			checkValue(2);
		} else if (arg0.getId() == R.id.btnPlaceOrderContinue) { // in store
			checkValue(1);
		} else if (arg0.getId() == R.id.linPlaceOrderPickUpTime) {// 点击type后面或跳
			loadTime();
		} else if (arg0.getId() == R.id.tvAdvancedPickUpDate) {// 点击日期后面或跳
			loadTime();
		}else if (arg0.getId() == R.id.tvAdvancedPickUpTime) {// 点击时间后面或跳
			// The time button reuses the loaded slots once a date was picked; otherwise it
			// reloads, which opens the date picker first.
			if (mPopupWindowUtil.hasChoosedDate()) {
				mPopupWindowUtil.showAdvancedTimePW(txtTitle);
			} else {
				loadTime();//重新取时间
			}
		} else if (arg0.getId() == R.id.linchbUpload) { // 同步数据
			if (chbUpLoad.isChecked()) {
				chbUpLoad.setChecked(false);
			} else {
				chbUpLoad.setChecked(true);
			}
		} else if (arg0.getId() == R.id.txtCheckoutSelecCoupon || arg0.getId() == R.id.linCheckOutCouponView) { // 选择优惠券
			mPopupWindowUtil.showCouponPW(txtCheckoutSelecCoupon);
		} else if (arg0.getId() == R.id.imvCheckOutDelete) {// 删除优惠券
			// The delete buttons clear the selection and its priced result but keep curCodeType,
			// so initTotalText falls back to the cart total.
			mCouponVO = null;
			setSaveDollar(CODE_TYPE_COUPON,null);
		} else if (arg0.getId() == R.id.imvCheckOutPromoDelete) {// 删除promo code
			mPromoCodeVO = null;
			setSaveDollar(CODE_TYPE_PROMO,null);
		} else if (arg0.getId() == R.id.btnApplyPromo) {
			String code = etPromoCode.getText().toString();
			if (!StringTools.isEmpty(code)) {
				showWaitingProgress();
				// A promo code is first checked against the subtotal and store; only a successful
				// check is stored and sent for pricing.
				addOperation(shopService.checkPromotioncode(code,
								mShoppingCarVo.getSubTotal(),
								mShoppingCarVo.getStoreId(), new AsyncCallback() {
									@Override
									public void success(Object result, Object id) {
										closeProgress();
										PromoCodeVO vo = PromoCodeVO.parseAll(result);
										if (vo.isSuccess()) {
											mPromoCodeVO = vo;
											loadCouponPromoLoyaltyUse(CODE_TYPE_PROMO);
										} else {
											toast(vo.getRespDesc());
										}
									}
									@Override
									public void error(Exception ex, Object id) {
										closeProgress();
										App.toastNetworkError();
									}
								}));
			}
		} else if (arg0.getId() == R.id.btnApplyLoyalty) {// 应用积分
			// Typed points must parse to a positive int; anything else is ignored without a
			// message. The loyalty watcher has already capped the value at maxSwitchLoyalty.
			String loyStr = etInputLoyalty.getText().toString();
			try {
				int pts = Integer.parseInt(loyStr);
				if (pts > 0) {
					mLoyaltyVO = new LoyaltyRewadrListVO();
					mLoyaltyVO.setPts(pts);
					loadCouponPromoLoyaltyUse(CODE_TYPE_LOYALTY);
				}
			} catch (Exception e) {
				
			}
		} else if (arg0.getId() == R.id.tvLoyaltyExpand || arg0.getId() == R.id.linCheckOutLoyaltyView) {//选择loyaly
			mPopupWindowUtil.showLoyaltyPW(tvLoyaltyExpand);
		} else if (arg0.getId() == R.id.imvCheckOutLoyaltyDelete) {//清除loyalty
			mLoyaltyVO = null;
			setSaveDollar(CODE_TYPE_LOYALTY, null);
		} else if (arg0.getId() == R.id.tvTip10) {
			// Tapping an unselected preset applies it; tapping the selected one deselects it and
			// clears the field, which gives tip 0.
			if(curTipChooseIndex!= 0){
				initTipChoose(0);
				initTipValue(false,false);
			}else{
				initTipChoose(-1);
				initTipValue(false,true);
			}
		} else if (arg0.getId() == R.id.tvTip15) {
			if(curTipChooseIndex!= 1){
				initTipChoose(1);
				initTipValue(false,false);
			}else{
				initTipChoose(-1);
				initTipValue(false,true);
			}
		} else if (arg0.getId() == R.id.tvTip20) {
			if(curTipChooseIndex!= 2){
				initTipChoose(2);
				initTipValue(false,false);
			}else{
				initTipChoose(-1);
				initTipValue(false,true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Builds the launch Intent from the current activity; onCreate needs all three extras.
	 */
	public static Intent createIntent(
			ShoppingCarVO spco,PickTimeVO pto,int isContinue) {
		Intent intent = new Intent(App.getCurrentActivity(),
				PlaceOrderActivity.class);
		intent.putExtra(EXTRA_CARTEGORY, spco);
		intent.putExtra(EXTRA_PICKUPTIMEVO, pto);
		intent.putExtra(EXTRA_ISCONTINUE, isContinue);
		return intent;
	}

	/**
	 * Requests the store's coupons once at startup with fixed paging arguments. On success it
	 * records hasCoupon, builds the discount selector and schedules the guide 200 ms later; a
	 * non-empty list also fills the coupon picker. On failure only a message is shown, and neither
	 * the selector nor the guide is set up.
	 */
	private void loadCoupon() {
		showProgress("Loading coupon...");
		addOperation(shopService.loadCoupon(true, mShoppingCarVo.getStoreId(),
				1, 15, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						Response response = Response.parse(result);
						if (response.isSuccess()) {
							List<CouponVO> coupons = CouponVO
									.parseAll(response);
							// Both branches build the selector after hasCoupon is set, because
							// initCouponPromoLoyaltyCheckbox counts it.
							if (coupons.isEmpty()) {
								hasCoupon = false;// 判断了此店没有coupon，那就往下走
								initCouponPromoLoyaltyCheckbox();
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										showGuide();
									}
								}, 200);
							} else {
								hasCoupon = true;
								initCouponPromoLoyaltyCheckbox();
								mPopupWindowUtil.initCouponPage(coupons);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										showGuide();
									}
								}, 200);
							}
						} else {
							toast(response.getRespDesc());
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						App.toastNetworkError();
					}
				}));
	}
	
	
	/**
	 * Shows the dollar value of the typed points, points ÷ pointsOfPerDollar, capped at the
	 * subtotal. Example: 250 points at 100 per dollar shows ($2.50); with a subtotal of 2.00 it
	 * shows the cart's display subtotal instead. Empty or unparsable text shows ($0.00).
	 */
	private void initLoyaltySwitchValue(String s){
		try {
			if(StringTools.isEmpty(s)){
				tvSwitchedLoyalty.setText("($0.00)");
			}else{
				int curSwitchPoint = Integer.parseInt(s);
				double switchedValue = (double) curSwitchPoint/mPickTimeVo.getPointsOfPerDollar();
				if (switchedValue > mShoppingCarVo.getSubTotal()) {
					tvSwitchedLoyalty.setText("(" + mShoppingCarVo.getDisplaySubTotal() + ")");
				} else {
					tvSwitchedLoyalty.setText("($" + String.format("%.2f", MathUtil.round(switchedValue, 2)) + ")");
				}
				
				
			}
		} catch (Exception e) {
			tvSwitchedLoyalty.setText("($0.00)");
		}
	}

	
	
	/**
	 * Stores the priced result for one kind and redraws its panel. With a selection, the applied
	 * card appears and the id or points go into the cart; without one, the input view returns and
	 * the cart field is reset. The shared discount, tax, tip and total lines are refreshed
	 * afterwards. Called after pricing and when switching or clearing kinds, so a null result must
	 * work.
	 */
	private void setSaveDollar(int codeType,BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo) {
		//初始化当前的折扣显示
		if (codeType == CODE_TYPE_PROMO) {
			curUsedPromoVO = usedCouponPromoLoyaltyVo;
			// The promo panel shows the applied code whenever a code is selected, and the cart
			// then carries its promotion id for checkValue.
			if (mPromoCodeVO != null) {
				linCheckOutPromoView.setVisibility(View.VISIBLE);
				linInputPromo.setVisibility(View.GONE);
				txtCheckoutPromoTitle.setText(mPromoCodeVO.getCode());
				txtCheckoutPromoDiscount.setText(getString(
						R.string.txtPromoDiscount,
						mPromoCodeVO.getDiscount()));
				mShoppingCarVo.setBeUsePromoCode(mPromoCodeVO.getPromotionId());
				relCartDiscount.setVisibility(View.VISIBLE);
			} else {
				mShoppingCarVo.setBeUsePromoCode("");
				linCheckOutPromoView.setVisibility(View.GONE);
				linInputPromo.setVisibility(View.VISIBLE);
				relCartDiscount.setVisibility(View.GONE);
			}
		} else if (codeType == CODE_TYPE_COUPON) {
			curUsedCouponVO = usedCouponPromoLoyaltyVo;
			if (mCouponVO != null) {
				linCheckOutCouponView.setVisibility(View.VISIBLE);
				txtCheckoutSelecCoupon.setVisibility(View.GONE);
				((TextView) findViewById(R.id.txtCheckoutCouponTitle))
						.setText(mCouponVO.getName());
				((TextView) findViewById(R.id.txtCheckoutCoupon))
						.setText(mCouponVO.getDiscountInfo());
				relCartDiscount.setVisibility(View.VISIBLE);
				mShoppingCarVo.setBeUseCouponId(mCouponVO.getFavoriteId());
			} else {
				mShoppingCarVo.setBeUseCouponId("");
				linCheckOutCouponView.setVisibility(View.GONE);
				txtCheckoutSelecCoupon.setVisibility(View.VISIBLE);
				relCartDiscount.setVisibility(View.GONE);
			}
		} else if (codeType == CODE_TYPE_LOYALTY) {
			curUsedLoyaltyVO = usedCouponPromoLoyaltyVo;
			tvCurrentPoints.setVisibility(View.VISIBLE);
			tvCurrentPoints.setText(getString(R.string.txt_current_loyalty_point,LOYALTY_NAME,mPickTimeVo.getPoint()+""));
			//显示loyalty的积分& 赎回额
			if (mLoyaltyVO != null && usedCouponPromoLoyaltyVo != null) {
				// The applied loyalty card needs both a selection and a priced result; otherwise
				// the entry view is shown and the cart's points are reset to 0.
				linCheckOutLoyaltyView.setVisibility(View.VISIBLE);
				linApplyLoyalty.setVisibility(View.GONE);
				String title = mLoyaltyVO.getPts()+" "+LOYALTY_NAME;
				txtCheckoutLoyaltyTitle.setText(title);
				// REWARD_OPTIONS "1" uses the first discount text view; other values use the
				// second.
				if ("1".equals(ServerConfig.getBrandsParamValue(this, "REWARD_OPTIONS"))) {
					txtCheckoutLoyaltyDiscount.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount2.setVisibility(View.GONE);
					txtCheckoutLoyaltyDiscount.setText("(" + usedCouponPromoLoyaltyVo.getDisplayDiscount() + ")");
				} else {
					txtCheckoutLoyaltyDiscount2.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount.setVisibility(View.GONE);
					txtCheckoutLoyaltyDiscount2.setText("(" + usedCouponPromoLoyaltyVo.getDisplayDiscount() + ")");
				}
				
				mShoppingCarVo.setBeUseLoyaltyPoints(mLoyaltyVO.getPts());
				relCartDiscount.setVisibility(View.VISIBLE);
			} else {
				mShoppingCarVo.setBeUseLoyaltyPoints(0);
				linApplyLoyalty.setVisibility(View.VISIBLE);
				if ("1".equals(ServerConfig.getBrandsParamValue(this, "REWARD_OPTIONS"))) {
					etInputLoyalty.setVisibility(View.VISIBLE);
					tvSwitchedLoyalty.setVisibility(View.VISIBLE);
					// Largest redeemable points: subtotal × points per dollar rounded up, then
					// capped at the balance. Example: subtotal 7.50 at 3 points per dollar is
					// 22.5, rounded up to 23; a balance of 20 caps it at 20.
					double douSubPoint = mShoppingCarVo.getSubTotal()*mPickTimeVo.getPointsOfPerDollar();
					int intSubPoint = (int) douSubPoint;
					if (douSubPoint > intSubPoint) {
						intSubPoint++;
					}
					if (intSubPoint > mPickTimeVo.getPoint()) {
						intSubPoint = mPickTimeVo.getPoint();
					}
					
					maxSwitchLoyalty = intSubPoint;
					initLoyaltySwitchValue(etInputLoyalty.getText().toString());
					// The previous watcher is removed before a new one is added, so repeated calls
					// do not stack watchers on the field.
					etInputLoyalty.removeTextChangedListener(loyaltyWatcher);
					loyaltyWatcher = new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,int after) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							try {
								// A value above the cap is replaced by the cap; that setText
								// re-enters the watcher, which then finds the value in range.
								// Unparsable text, such as an empty field, only refreshes the
								// preview.
								int va = Integer.parseInt(s.toString());
								if (va > maxSwitchLoyalty) {
									etInputLoyalty.setText(maxSwitchLoyalty + "");
									initLoyaltySwitchValue(maxSwitchLoyalty + "");
								} else {
									initLoyaltySwitchValue(s.toString());
								}
								if (s.toString().length() > 0) {
									Selection.setSelection(s, s.toString().length());
								}
							} catch (Exception e) {
								initLoyaltySwitchValue(etInputLoyalty.getText().toString());

							}
						}
					};
					etInputLoyalty.addTextChangedListener(loyaltyWatcher);
					
					btnApplyLoyalty.setVisibility(View.VISIBLE);
					tvLoyaltyExpand.setVisibility(View.GONE);
				} else {
					etInputLoyalty.setVisibility(View.GONE);
					tvSwitchedLoyalty.setVisibility(View.GONE);
					btnApplyLoyalty.setVisibility(View.GONE);
					tvLoyaltyExpand.setVisibility(View.VISIBLE);
				}
				linCheckOutLoyaltyView.setVisibility(View.GONE);
				relCartDiscount.setVisibility(View.GONE);
			}
		}

		// The shared discount and tax lines follow the result passed in, or fall back to the
		// cart's tax with an empty discount.
		if (usedCouponPromoLoyaltyVo != null) {//隐藏或显示优惠总字段
			txtPlaceorderDiscount.setText("("+ usedCouponPromoLoyaltyVo.getDisplayDiscount()+ ")");
			txtTax.setText(usedCouponPromoLoyaltyVo.getDisplayTax());
		} else {
			txtPlaceorderDiscount.setText("");
			txtTax.setText(mShoppingCarVo.getDisplayTax());
		}
		
		//刷新Tip的信息
		if (curTipChooseIndex >= 0) {
			// A preset tip is recomputed from the subtotal and written back, and initTipValue also
			// refreshes the total; a typed or empty tip needs only the total refreshed.
			initTipChoose(curTipChooseIndex);
			initTipValue(false,false);
		} else {
			initTotalText();
		}
		
		TextView txtPlaceorderDiscountTitle = (TextView) findViewById(R.id.txtPlaceorderDiscountTitle);
		// The discount row title shows the loyalty name for loyalty and the generic discount label
		// for the other kinds.
		if (codeType == CODE_TYPE_LOYALTY) {
			txtPlaceorderDiscountTitle.setText(LOYALTY_NAME);
		}else{
			txtPlaceorderDiscountTitle.setText(getString(R.string.txt_shopping_cart_discount));
		}

	}
	
	/**
	 * Asks the server to price one discount kind: coupon and promo send their id, loyalty sends
	 * its points. With no selection for that kind, or an unknown kind, it returns without a
	 * request. Success makes the kind active and passes the result to setSaveDollar; failure shows
	 * the message and leaves the earlier priced state as it was.
	 */
	private void loadCouponPromoLoyaltyUse(final int codeType) {
		String id = "";
		int points = 0;
		if(codeType == CODE_TYPE_COUPON){
			if(mCouponVO == null){
				return;
			}
			id = mCouponVO.getFavoriteId();
		}else if(codeType == CODE_TYPE_PROMO){
			if(mPromoCodeVO == null){
				return;
			}
			id = mPromoCodeVO.getPromotionId();
		}else if (codeType == CODE_TYPE_LOYALTY) {
			if (mLoyaltyVO == null) {
				return;
			}
			points = mLoyaltyVO.getPts();
		}else{
			return;
		}
		showProgress("Loading");
		addOperation(shopService.getCouponPromoLoyaltyUse(codeType, id, 1, 0.0, points,"", new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo = BeUsedCouponPromoLoyaltyVO.parseAll(result);
				// curCodeType changes only after a successful pricing, so a rejected discount
				// never becomes the active kind.
				if (usedCouponPromoLoyaltyVo.isSuccess()) {
					curCodeType = codeType;
					setSaveDollar(codeType, usedCouponPromoLoyaltyVo);
				} else {
					toast(usedCouponPromoLoyaltyVo.getRespDesc());
				}
			}
			@Override
			public void error(Exception ex, Object id) {
				toast(getString(R.string.network_not_available));
				closeProgress();
			}
		}));
	}

}
