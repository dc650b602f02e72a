/*
 * Runs the checkout screen for a dine-in order. It takes the cart and time data passed in the
 * intent, lets the user pick a dine-in time, enter name, phone, table number and tip, and apply
 * one of coupon, promotion code or loyalty points, then places the order. onCreate reads brand
 * parameters, initView wires views and listeners, initData fills the cart text and builds the
 * popup pickers, and loadCoupon fetches coupons before deciding which discount sections appear and
 * showing the first-run guide. Each discount choice is priced by the server in
 * loadCouponPromoLoyaltyUse, and setSaveDollar stores that result per type and refreshes discount,
 * tax and total, with curCodeType choosing which stored result counts. checkValue validates and
 * submits the order, and afterLoadOrAdd then routes to checkout or order history.
 */
package com.taltador.android.qis;

import android.content.Context;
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
import android.view.View.OnClickListener;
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

/**
 * Implements OnClickListener so that a single onClick switch handles every view that initView
 * registers with this activity.
 */
public class DineInOrderActivity extends AppActivity implements OnClickListener {

	/**
	 * Intent extra keys written by createIntent and read back in onCreate, so both sides must keep
	 * using these same constants.
	 */
	private static final String EXTRA_CARTEGORY = "extra_cartegory";
	private static final String EXTRA_PICKUPTIMEVO = "extra_picktimevo";
	private static final String EXTRA_ISCONTINUE = "extra_iscontinue";
	
	/**
	 * Also carries the chosen coupon id, promotion id and loyalty points, which setSaveDollar
	 * writes and checkValue reads when sending the order.
	 */
	private ShoppingCarVO mShoppingCarVo; // shopping car
	private TextView txtTitle;
	private TextView txtPlace;
	private TextView txtPhone;
	private TextView txtSubTotal;
	private TextView txtTax;
	private TextView txtDineInTime;
	private TextView txtTotal;
	private Button btnPlaceOrdercheckout;
	private Button btnPlaceOrderContinue;
	private EditText etNumber;
	/**
	 * REST client proxies created at field initialisation and used for every request this screen
	 * makes.
	 */
	private ShoppingService shopService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);
	private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

	// pickUp datePage
	private PopupWindowUtil mPopupWindowUtil;
	/**
	 * Starts as the intent extra and is replaced by each successful loadTime response; supplies
	 * the user's points, reward list and points-per-dollar rate for the loyalty math.
	 */
	private PickTimeVO mPickTimeVo; // responsed
	/**
	 * Selected dine-in time from whichever picker is active; 0 means nothing chosen, which
	 * checkValue rejects, and the time-error dialog resets it to 0.
	 */
	private long mDineInTime;

	// user init
	private EditText etFirstName, etPhone;
	private CheckBox chbUpLoad;
	private LinearLayout linchbUpload;
	private View linchbUploadMargin;
	/**
	 * Passed unchanged to getPickupTime on every time request.
	 */
	private int mIsContinue;

	// coupon
	private TextView txtCheckoutSelecCoupon;
	private CouponVO mCouponVO;
	private LinearLayout linCheckOutCouponView;
	/**
	 * Set only when loadCoupon succeeds; until then the discount selector is not built.
	 */
	private boolean hasCoupon = false;

	private View relCartDiscount;
	private View vDivide;
	
	// promo
	private EditText etPromoCode;
	private View linInputPromo;
	private View linCheckOutPromoView;
	
	private TextView txtCheckoutPromoTitle;
	private TextView txtCheckoutPromoDiscount;
	private TextView txtPlaceorderDiscount;
	/**
	 * True only when the brand parameter IS_SUPPORT_PROMOTION_CODE equals "1".
	 */
	private boolean isPromoSupport;
	private PromoCodeVO mPromoCodeVO;
	
	// tip
	private EditText etTip;
	private View relCartTip;
	private TextView tvTip10;
	private TextView tvTip15;
	private TextView tvTip20;
	/**
	 * Fraction of the subtotal used for a preset tip: 0.1, 0.15 or 0.2, and 0 when no preset is
	 * chosen.
	 */
	private double curTipPercent = 0D;
	private TextView txtPlaceorderTip;
	private View linTip;
	/**
	 * 0, 1 and 2 mark the 10, 15 and 20 percent presets; -1 means a typed custom tip or no tip.
	 */
	private int curTipChooseIndex = -1;
	private int COLOR_TIP_CHOOSE;
	private int COLOR_TIP_NOT_CHOOSE;
	
	// loyalty
	private LoyaltyRewadrListVO mLoyaltyVO;
	private String LOYALTY_NAME;
	private TextView txtCheckoutLoyaltyTitle;
	private TextView txtCheckoutLoyaltyDiscount;
	private TextView txtCheckoutLoyaltyDiscount2;
	private TextView tvLoyaltyExpand;
	private View linOrderUseLoyalty;
	private TextView tvCurrentPoints;
	private View linCheckOutLoyaltyView;
	private ImageView imvCheckOutLoyaltyDelete;
	private View linApplyLoyalty;
	private EditText etInputLoyalty;
	private TextView tvSwitchedLoyalty;
	private Button btnApplyLoyalty;
	/**
	 * Upper bound for typed loyalty points: the points needed to cover the subtotal, capped at the
	 * user's balance.
	 */
	private int maxSwitchLoyalty;
	/**
	 * Kept so the previous watcher can be removed before a new one is added; otherwise each
	 * loyalty refresh would stack another watcher on the same field.
	 */
	private TextWatcher loyaltyWatcher;

	/**
	 * When true, separate date and time pickers replace the single time row; always false for
	 * delivery carts.
	 */
	private boolean isAllowAdvancedOrder;
	private View linAdvancedPickUpTime;
	private View linPlaceOrderPickUpTime;
	private String strAllowAdvancedOrder;
	private TextView tvAdvancedPickUpDate;
	private TextView tvAdvancedPickUpTime;

	private LinearLayout layoutCouponPromotionLoyalty;

	// show discount info
	private LinearLayout linOrderUseCoupon;
	private LinearLayout linOrderUsePromoCode;

	private CheckBox cbUseCoupon;
	private CheckBox cbUsePromoCode;
	private CheckBox cbUseLoyalty;

	private View linCouponPromoCode;
	
	private View linUseCoupon;
	private View linUsePromoCode;

	private View linUseLoyalty;
	
	// 0-None,1-coupon,2-promo,3-loyalty
	private int curCodeType = CODE_TYPE_NONE;
	/**
	 * Values held in curCodeType and also sent as the type to getCouponPromoLoyaltyUse.
	 */
	public static final int CODE_TYPE_NONE = 0;
	public static final int CODE_TYPE_COUPON = 1;
	public static final int CODE_TYPE_PROMO = 2;
	public static final int CODE_TYPE_LOYALTY = 3;
	
	/**
	 * One priced result per discount type, kept so switching between checkboxes restores an
	 * earlier result without a new request.
	 */
	private BeUsedCouponPromoLoyaltyVO curUsedCouponVO;
	private BeUsedCouponPromoLoyaltyVO curUsedPromoVO;
	private BeUsedCouponPromoLoyaltyVO curUsedLoyaltyVO;
	/**
	 * Tip in dollars, rounded to two decimals and added to whichever total initTotalText picks.
	 */
	private double curTip;
	
	/**
	 * Loyalty is offered only when the brand parameter ARRIVED_WITH_POINT is "1" and the time data
	 * flags it.
	 */
	private boolean isReachPointArrived;
	
	private GuideView vGuide;
	private SharedPreferences sp;
	static final int SHOW_NO = 0, SHOW_YES = 1;
	/**
	 * isGuidingTime and isGuidingPay record which guide steps are on screen so dismissGuide marks
	 * only those as seen; isShowing stops showGuide from running a second time.
	 */
	private boolean isGuidingTime, isGuidingPay, isShowing;
	
	/**
	 * Cart source values compared with mShoppingCarVo.getSource(); TYPE_DINE_IN is also sent as
	 * the order type in addOrder.
	 */
	public static final int TYPE_PICK  = 1;//1 : pick
	public static final int TYPE_DELIVERY = 2;//2 : delivery
	public static final int TYPE_DINE_IN = 3;//3 : DineIN
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_order);
		
		QISApplication.getInstance().addActivity(this);
		initActionBar();
		
		// The promotion code input is offered only when this brand parameter is exactly "1".
		String SUPPORT_PROMOTION_CODE = ServerConfig.getBrandsParamValue(this, "IS_SUPPORT_PROMOTION_CODE");
		isPromoSupport = "1".equals(SUPPORT_PROMOTION_CODE);
		
		// Both extras are expected to be present, since the code below calls methods on each of
		// them directly.
		mShoppingCarVo = (ShoppingCarVO) (getIntent().getSerializableExtra(EXTRA_CARTEGORY));

		mPickTimeVo  = (PickTimeVO) (getIntent().getSerializableExtra(EXTRA_PICKUPTIMEVO));
		mIsContinue = getIntent().getIntExtra(EXTRA_ISCONTINUE, 0);

		String ARRIVED_WITH_POINT = ServerConfig.getBrandsParamValue(this, "ARRIVED_WITH_POINT");
		// Loyalty needs both the brand switch and the per-visit flag from the time data; either
		// one missing turns it off.
		if (ARRIVED_WITH_POINT.equals("1") && mPickTimeVo.getIsReachPointArrived() == 1) {
			isReachPointArrived = true;
		}else{
			isReachPointArrived = false;
		}
		
		
		//============ ALLOW_ADVANCED_ORDER ==================
		if (mShoppingCarVo.getSource() == TYPE_DELIVERY) {// 2 : delivery
			// Delivery carts never get advanced ordering, whatever the brand setting says.
			isAllowAdvancedOrder = false;
		} else {
			// Set only on this branch, so it stays null for delivery carts, and loadTime then
			// falls back to 0 when parsing it.
			strAllowAdvancedOrder = ServerConfig.getBrandsParamValue(this,
					"ALLOW_ADVANCED_ORDER");
			if ("1".equals(strAllowAdvancedOrder)) {
				isAllowAdvancedOrder = true;
			} else {
				isAllowAdvancedOrder = false;
			}
		}

		// The order matters: initView reads isAllowAdvancedOrder to choose which time row is
		// visible, initData needs the views and creates mPopupWindowUtil, and loadCoupon's
		// callback uses both.
		initView();
		initData();
		loadCoupon();
		
		// Keeps the soft keyboard hidden when the screen opens, even though several text fields
		// are present.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	/**
	 * user guide 
	 */
	private void showGuide() {
		// The guide is built at most once per activity instance.
		if (isShowing) return;
		isShowing = true;

		isGuidingTime = false;
		isGuidingPay = false;
		sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_PRIVATE);
		// On API levels above 9 the preferences are reopened in multi-process mode so that values
		// written by another process are read again.
		if (Build.VERSION.SDK_INT > 9) {
			sp = getSharedPreferences(getString(R.string.guide_order_preferences), Context.MODE_MULTI_PROCESS);
		}
		// One flag per guide step, each set to true once that step has been seen and dismissed.
		boolean guideTime = sp.getBoolean("DinePickDeliveryTime", false);
		boolean guidePay = sp.getBoolean("DinePickDeliveryPay", false);
		// Nothing to show when both steps have already been seen.
		if (guideTime && guidePay) return;
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// Guide positions are offsets from the header's top, so both locations are read on screen
		// and then subtracted.
		int[] headerLoc = new int[2];
		findViewById(R.id.pageHeader).getLocationOnScreen(headerLoc);// (x,y)
		int[] linPlaceOrderPickUpTimeLoc = new int[2];
		// Measures whichever time row initView made visible, so the highlight lands on the control
		// the user actually sees.
		if (isAllowAdvancedOrder) {
			findViewById(R.id.linlinAdvancedPickUpTime2).getLocationOnScreen(linPlaceOrderPickUpTimeLoc);
		} else {
			linPlaceOrderPickUpTime.getLocationOnScreen(linPlaceOrderPickUpTimeLoc);
		}
		
		vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
		 
		 // Time step is placed at the row's height below the header; for example, a row at y 600
		 // with the header at y 75 gives an offset of 525.
		 if (!guideTime) {
			isGuidingTime = true;
			vGuide.initParams1(
					// select time
					linPlaceOrderPickUpTimeLoc[1]-headerLoc[1], 
					R.drawable.guide_choose_time,
					1
				);
		 }
		 // Pay step spans from the header down to the bottom of the screen.
		 if (!guidePay) {
			 isGuidingPay = true;
			 vGuide.initParams2(
					 // payment
					dm.heightPixels-headerLoc[1],
					R.drawable.guide_pay,
					2
					);
		 } else if(!isGuidingTime){
			// both seen
			 vGuide.releasePics();
			 return;
		 }
		 
			// Tapping anywhere on the guide dismisses it and saves the seen flags.
			vGuide.setVisibility(View.VISIBLE);
			vGuide.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismissGuide();
				}
			});
	}
	
	/**
	 * Relies on sp, which showGuide assigns; this is reached only after the guide was made visible
	 * there, by a guide tap or by backKeyCallBack.
	 */
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();
		// save saw preferences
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
	 * 1.只有commission时，则只显示commission;<br><br>
	 * 2.只有Promotion时，则只显示Promotion;<br><br>
	 * 3.只有Loyalty时，则只显示Loyalty;<br><br>
	 * 4.
	 * commission 和 promotion, <br>
	 * commission 和 loyalty, <br>
	 * promotion 和 loyalty, <br>
	 * 至少2个以上同时存在的话，在CheckOut页显示选择框<br><br>
	 */
	private void initCouponPromoLoyaltyCheckbox() {
		
		// Counts the available discount kinds; for example, coupon and promo available without
		// loyalty gives 2, so the selector row appears with coupon checked first.
		int totalCodeNum = 0;
		if (hasCoupon) {totalCodeNum++;}
		if (isPromoSupport) {totalCodeNum++;}
		if (isReachPointArrived) {totalCodeNum++;}
		
		if (totalCodeNum >= 2) {
			linCouponPromoCode.setVisibility(View.VISIBLE);
			if (hasCoupon) {
				linUseCoupon.setVisibility(View.VISIBLE);
				linUseCoupon.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A row acts only when its box is unchecked, so the rows behave like radio
						// buttons: choosing one unchecks the others through
						// showCouponPromoLoyalty.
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
				linUsePromoCode.setOnClickListener(new OnClickListener() {
					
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
				linUseLoyalty.setOnClickListener(new OnClickListener() {
					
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
			
			// Default selection prefers coupon, then promo, then loyalty, matching the first
			// available kind.
			if (hasCoupon) {
				showCouponPromoLoyalty(true, false, false);
			}else if (isPromoSupport) {
				showCouponPromoLoyalty(false, true, false);
			}else { // if loyalty true ==> coupon and promo false
				showCouponPromoLoyalty(false, false, true);
			}
		}else{
			// With one or no kind available the selector is hidden and that kind's section, if
			// any, is shown directly.
			linCouponPromoCode.setVisibility(View.GONE);
			showCouponPromoLoyalty(hasCoupon, isPromoSupport, isReachPointArrived);
		}
	}
	
	
	/**
	 * Sets the checkboxes and section visibility, then makes the first true flag, in coupon,
	 * promo, loyalty order, the active type, and reapplies that type's stored result so the
	 * discount, tax and total match the section now visible.
	 */
	private void showCouponPromoLoyalty(boolean showCoupon, boolean showPromo, boolean showLoyalty) {
		cbUseCoupon.setChecked(showCoupon);
		cbUsePromoCode.setChecked(showPromo);
		cbUseLoyalty.setChecked(showLoyalty);
		linOrderUseCoupon.setVisibility(showCoupon?View.VISIBLE:View.GONE);
		linOrderUsePromoCode.setVisibility(showPromo?View.VISIBLE:View.GONE);
		linOrderUseLoyalty.setVisibility(showLoyalty?View.VISIBLE:View.GONE);
		
		if (showCoupon) {
			curCodeType = CODE_TYPE_COUPON;
			setSaveDollar(curCodeType, curUsedCouponVO);
		}else if(showPromo){
			curCodeType = CODE_TYPE_PROMO;
			setSaveDollar(curCodeType, curUsedPromoVO);
		}else if(showLoyalty){
			curCodeType = CODE_TYPE_LOYALTY;
			setSaveDollar(curCodeType, curUsedLoyaltyVO);
		}else{
			curCodeType = CODE_TYPE_NONE;
			setSaveDollar(curCodeType, null);
		}
	}
	
	
	
	private void initView() {
		vGuide = (GuideView) findViewById(R.id.vGuide);
		
		 //coupon promo loyalty
		layoutCouponPromotionLoyalty = (LinearLayout) findViewById(R.id.layout_coupon_promotion_loyalty);
		relCartDiscount = findViewById(R.id.relCartDiscount);

		txtDineInTime = (TextView) findViewById(R.id.txtPlaceOrderPickupTime);
		
		linPlaceOrderPickUpTime = findViewById(R.id.linPlaceOrderPickUpTime);
		linPlaceOrderPickUpTime.setOnClickListener(this);
		
		linAdvancedPickUpTime = findViewById(R.id.linAdvancedPickUpTime);
		tvAdvancedPickUpDate = (TextView) findViewById(R.id.tvAdvancedPickUpDate);
		tvAdvancedPickUpTime = (TextView) findViewById(R.id.tvAdvancedPickUpTime);
		tvAdvancedPickUpDate.setOnClickListener(this);
		tvAdvancedPickUpTime.setOnClickListener(this);
		linAdvancedPickUpTime.setOnClickListener(this);
		
		// Exactly one of the two time rows is visible, matching the picker flow that loadTime
		// opens.
		if (isAllowAdvancedOrder) {
			linPlaceOrderPickUpTime.setVisibility(View.GONE);
			linAdvancedPickUpTime.setVisibility(View.VISIBLE);
		} else {
			linPlaceOrderPickUpTime.setVisibility(View.VISIBLE);
			linAdvancedPickUpTime.setVisibility(View.GONE);
		}
		
		txtTitle = (TextView) findViewById(R.id.txtPlaceOrderTitle);
		txtPlace = (TextView) findViewById(R.id.txtPlaceOrderGps);
		txtPhone = (TextView) findViewById(R.id.txtPlaceOrderPhone);
		txtSubTotal = (TextView) findViewById(R.id.txtPlaceordersubTotal);
		txtTax = (TextView) findViewById(R.id.txtPlaceorderTax);
		txtTotal = (TextView) findViewById(R.id.txtPlaceOrderTotal);
		TextView txtTimeName = (TextView) findViewById(R.id.txtPlaceOrderTime);
		// Reuses the shared order layout but relabels the time field for dine-in.
		txtTimeName.setText(R.string.txt_dinein_order_pickuptime);

		txtCheckoutSelecCoupon = (TextView) findViewById(R.id.txtCheckoutSelecCoupon);
		// Opens the coupon list popup through onClick.
		txtCheckoutSelecCoupon.setOnClickListener(this);

		// coupon ======
		linCheckOutCouponView = (LinearLayout) findViewById(R.id.linCheckOutCouponView);
		linCheckOutCouponView.setOnClickListener(this);
		
		linOrderUseCoupon = (LinearLayout) findViewById(R.id.linOrderUseCoupon);
		linCouponPromoCode = findViewById(R.id.linCouponPromoCode);
		linOrderUsePromoCode = (LinearLayout) findViewById(R.id.linOrderUsePromoCode);
		
		linUseCoupon = findViewById(R.id.linUseCoupon);
		linUsePromoCode = findViewById(R.id.linUsePromoCode);
		linUseLoyalty = findViewById(R.id.linUseLoyalty);
		
		cbUseCoupon = (CheckBox) findViewById(R.id.cbUseCoupon);
		cbUsePromoCode = (CheckBox) findViewById(R.id.cbUsePromoCode);
		cbUseLoyalty = (CheckBox) findViewById(R.id.cbUseLoyalty);
		
		// promo =======
		linInputPromo = findViewById(R.id.linInputPromo);
		etPromoCode = (EditText) findViewById(R.id.etPromoCode);
		
		linCheckOutPromoView = findViewById(R.id.linCheckOutPromoView);
		txtCheckoutPromoTitle = (TextView) findViewById(R.id.txtCheckoutPromoTitle);
		txtCheckoutPromoDiscount = (TextView) findViewById(R.id.txtCheckoutPromoDiscount);
		txtPlaceorderDiscount = (TextView) findViewById(R.id.txtPlaceorderDiscount);
		
		findViewById(R.id.linPlaceOrderPickUpTime).setOnClickListener(this);

		btnPlaceOrdercheckout = (Button) findViewById(R.id.btnPlaceOrdercheckout);
		btnPlaceOrdercheckout.setOnClickListener(this);
		btnPlaceOrderContinue = (Button) findViewById(R.id.btnPlaceOrderContinue);
		btnPlaceOrderContinue.setOnClickListener(this);
		vDivide = findViewById(R.id.vDivide);

		// PAYMENT_OPTION "3" shows both buttons, "2" shows only continue, restyled as the main
		// button, and "1" shows only checkout; any other value leaves the layout defaults.
		String paymentOption = ServerConfig.getBrandsParamValue(this, "PAYMENT_OPTION");
		if ("3".equals(paymentOption)) {
			btnPlaceOrdercheckout.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setVisibility(View.VISIBLE);
			vDivide.setVisibility(View.VISIBLE);
		} else if ("2".equals(paymentOption)) {
			btnPlaceOrdercheckout.setVisibility(View.GONE);
			btnPlaceOrderContinue.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setTextAppearance(this, R.style.fonth_sgin_in_style);
			btnPlaceOrderContinue.setBackgroundResource(R.drawable.btnd_sign_in);
			vDivide.setVisibility(View.GONE);
		} else if ("1".equals(paymentOption)) {
			btnPlaceOrdercheckout.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setVisibility(View.GONE);
			vDivide.setVisibility(View.GONE);
		}

		findViewById(R.id.imvCheckOutDelete).setOnClickListener(this);
		findViewById(R.id.btnApplyPromo).setOnClickListener(this);
		findViewById(R.id.imvCheckOutPromoDelete).setOnClickListener(this);
		
		// loyalty =======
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
		
		// With REWARD_OPTIONS "2", tapping the applied loyalty view reopens the reward picker;
		// setSaveDollar treats "1" as typed points and other values as picker mode.
		String REWARD_OPTIONS = ServerConfig.getBrandsParamValue(this, "REWARD_OPTIONS");
		if ("2".equals(REWARD_OPTIONS)) {
			linCheckOutLoyaltyView.setOnClickListener(this);
		}
		
		imvCheckOutLoyaltyDelete = (ImageView) findViewById(R.id.imvCheckOutLoyaltyDelete);
		imvCheckOutLoyaltyDelete.setOnClickListener(this);
		
		txtCheckoutLoyaltyTitle = (TextView) findViewById(R.id.txtCheckoutLoyaltyTitle);
		txtCheckoutLoyaltyDiscount = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount);
		txtCheckoutLoyaltyDiscount2 = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount2);
		
		etFirstName = (EditText) findViewById(R.id.etFirstName);
		etPhone = (EditText) findViewById(R.id.etPhone);
		
		etPhone.setHint(R.string.hintOrderPhoneNumber);
		
		
		// formats the phone number as xxx-xxx-xxxx while typing
		etPhone.addTextChangedListener(new TextWatcher() {
	
			String temp = "";
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String last = s.toString().replaceAll("-", "");
				if (last.length() > 6) {
					last = last.substring(0, 3) + "-" + last.substring(3, 6) + "-" + last.substring(6, last.length());
				}else if (last.length() > 3) {
					last = last.substring(0, 3) + "-" + last.substring(3, last.length());
				}
				// temp holds the last formatted text; setText fires this watcher again, and on
				// that second pass s equals temp, so it only moves the cursor to the end instead
				// of formatting again.
				if (!temp.equals(s.toString())) {
					temp = last;
					etPhone.setText(last);
				}else{
					if (s.toString().length() > 0) {
						Selection.setSelection(s,s.toString().length());
					}
				}
			}
			
		});
		
		// Prefills the name as first plus space plus last when either part is non-empty.
		String firstName = SessionManager.getInstance(this).getFirstName();
		String lastName = SessionManager.getInstance(this).getLastName();
		if (!StringTools.isEmpty(firstName) || !StringTools.isEmpty(lastName)) {
			etFirstName.setText(firstName + " " + lastName);
		}
		
		// Setting the text runs the watcher above, so the stored phone appears already formatted.
		etPhone.setText(SessionManager.getInstance(this).getPhone());

		linchbUpload = (LinearLayout) findViewById(R.id.linchbUpload);
		linchbUploadMargin = findViewById(R.id.linchbUploadMargin);
		// The sync checkbox row appears only when the time data asks for it, and a spacer takes
		// its place otherwise.
		if (mPickTimeVo.getIsShowSyncBtn() == 0) {
			linchbUpload.setVisibility(View.GONE);
			linchbUploadMargin.setVisibility(View.VISIBLE);
		} else {
			linchbUpload.setVisibility(View.VISIBLE);
			linchbUploadMargin.setVisibility(View.GONE);
			linchbUpload.setOnClickListener(this);
		}
		chbUpLoad = (CheckBox) findViewById(R.id.chbUploadUser);

		// The table number row is hidden by default in the shared layout and is always shown for
		// dine-in.
		LinearLayout linTableNumber = (LinearLayout) findViewById(R.id.linTableNumber);
		linTableNumber.setVisibility(LinearLayout.VISIBLE);
		etNumber = (EditText) findViewById(R.id.etTableNumber);
		
		// tip
		linTip = findViewById(R.id.linTip);
		etTip = (EditText) findViewById(R.id.etTip);
		tvTip10 = (TextView) findViewById(R.id.tvTip10);
		tvTip15 = (TextView) findViewById(R.id.tvTip15);
		tvTip20 = (TextView) findViewById(R.id.tvTip20);
		
		relCartTip = findViewById(R.id.relCartTip);
		txtPlaceorderTip = (TextView) findViewById(R.id.txtPlaceorderTip);
		
		// Tip controls exist only when SHOW_TIP is "1"; otherwise curTip stays 0 and totals ignore
		// tips.
		if ("1".equals(ServerConfig.getBrandsParamValue(this, "SHOW_TIP"))) {
			linTip.setVisibility(View.VISIBLE);
			relCartTip.setVisibility(View.VISIBLE);
			
			//default choose 15%
			initTipChoose(1);
			// Computes 15 percent of the subtotal and writes it into etTip; for example, a 40.00
			// subtotal gives 6.00.
			initTipValue(false,false);
			
			etTip.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String temp = s.toString();
					int posDot = temp.indexOf(".");
					// keep at most two decimals
					if (posDot > 0 && temp.length()-posDot-1>2) {
						s.delete(posDot+3, posDot+4);
					}

					etTip.setSelection(s.length());
					
					
					// Text equal to the current formatted tip is the echo of initTipValue's own
					// setText and changes nothing; any other edit switches to a custom tip by
					// clearing the preset and parsing the typed value.
					if (!s.toString().equals(String.format("%.2f", curTip))) {
						initTipChoose(-1);
						initTipValue(true,false);
					}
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
	 * With isInput the typed text is parsed and rounded, and empty or invalid text gives 0;
	 * otherwise the tip is subtotal times curTipPercent, and resetEtTip clears the field instead
	 * of writing the value.
	 */
	private void initTipValue(boolean isInput, boolean resetEtTip) {
		if (isInput) {
			try {
				curTip = MathUtil.round(Double.parseDouble(etTip.getText().toString()),2);
			} catch (Exception e) {
				curTip = 0;
			}
		}else{
			if (mShoppingCarVo != null) {
				curTip = MathUtil.round(mShoppingCarVo.getSubTotal()*curTipPercent,2);
			}
			if (resetEtTip) {
				etTip.setText("");
			}else{
				etTip.setText(String.format("%.2f", curTip));
			}
		}
		
		txtPlaceorderTip.setText("$"+String.format("%.2f", curTip));
		
		initTotalText();
	}
	
	/**
	 * Dims the checkout button to alpha 80 when disabled; does nothing while the button is hidden
	 * by PAYMENT_OPTION.
	 */
	private void enableBtnPlaceOrdercheckout(boolean enable) {
		if (btnPlaceOrdercheckout.getVisibility() == View.VISIBLE) {
			btnPlaceOrdercheckout.getBackground().setAlpha(enable?255:80);
			btnPlaceOrdercheckout.invalidate();
			btnPlaceOrdercheckout.setEnabled(enable);
		}
	}

	/**
	 * Uses the server's payment figure for the active discount type when a result is stored, and
	 * the cart total otherwise, then adds the tip; for example, a payment of 25.50 plus a 3.83 tip
	 * shows $29.33.
	 */
	private void initTotalText() {
		
		double total;
		if (curCodeType == CODE_TYPE_COUPON && curUsedCouponVO != null) {
			total = MathUtil.round(curUsedCouponVO.getPayment()+curTip,2);
		}else if(curCodeType == CODE_TYPE_PROMO && curUsedPromoVO!=null){
			total = MathUtil.round(curUsedPromoVO.getPayment()+curTip,2);
		}else if(curCodeType == CODE_TYPE_LOYALTY && curUsedLoyaltyVO != null){
			total = MathUtil.round(curUsedLoyaltyVO.getPayment()+curTip,2);
		}else{
			total = MathUtil.round(mShoppingCarVo.getTotal()+curTip,2);
		}
		txtTotal.setText("$" + String.format("%.2f", total));
		// A total of 0 or less, such as a fully covering discount with no tip, disables checkout,
		// while the continue button is left as it is.
		enableBtnPlaceOrdercheckout(total>0);
	}

	/**
	 * The highlight colours are reloaded on every call; an index outside 0 to 2 and -1 leaves
	 * curTipPercent unchanged.
	 */
	private void initTipChoose(int index) {
		COLOR_TIP_CHOOSE = getResources().getColor(R.color.color_tip_select_bg);
		COLOR_TIP_NOT_CHOOSE = getResources().getColor(R.color.system_round_bg_color);
		curTipChooseIndex = index;
		tvTip10.setBackgroundColor((curTipChooseIndex==0)?COLOR_TIP_CHOOSE:COLOR_TIP_NOT_CHOOSE);
		tvTip15.setBackgroundColor((curTipChooseIndex==1)?COLOR_TIP_CHOOSE:COLOR_TIP_NOT_CHOOSE);
		tvTip20.setBackgroundColor((curTipChooseIndex==2)?COLOR_TIP_CHOOSE:COLOR_TIP_NOT_CHOOSE);
		
		if (curTipChooseIndex == 0) {
			curTipPercent = 0.1;
		}else if(curTipChooseIndex == 1){
			curTipPercent = 0.15;
		}else if(curTipChooseIndex == 2){
			curTipPercent = 0.2;
		}else if(curTipChooseIndex == -1){
			curTipPercent = 0;
		}
	}

	private void initData() {
		if (mShoppingCarVo != null) {
			// The store name is inserted into a localised format string for the title.
			String storeName = getResources().getString(R.string.txt_dinein_order_storeName);
			String name = String.format(storeName, mShoppingCarVo.getStoreName());
			txtTitle.setText(name);

			txtPlace.setText(mShoppingCarVo.getDetailAddress());
			txtPhone.setText(mShoppingCarVo.getDisplayPhone());
			txtSubTotal.setText(mShoppingCarVo.getDisplaySubTotal());
			txtTotal.setText(mShoppingCarVo.getDisplayTotal());
			txtTax.setText(mShoppingCarVo.getDisplayTax());

			// Created here and used later by loadCoupon's callback, loadTime and onClick, so
			// initData must run before those.
			mPopupWindowUtil = new PopupWindowUtil(this);
			// 高级预订
			if (isAllowAdvancedOrder) {
				// Choosing a date immediately opens the time popup, and only the time callback
				// sets mDineInTime.
				mPopupWindowUtil.initAdvancedDatePW(new PopupWindowUtil.onDateOkClickListener() {

					@Override
					public void onDateOkClick(String name, int index) {
						tvAdvancedPickUpDate.setText(name);
						mPopupWindowUtil.showAdvancedTimePW(txtTitle);
					}
				});

				mPopupWindowUtil.initAdvancedTimePW(new PopupWindowUtil.onTimeOkClickListener() {

					@Override
					public void onTimeOkClick(String name, long time, int index) {
						mDineInTime = time;
						tvAdvancedPickUpTime.setText(name);
					}
				});
			} else {
				// The single-list picker reports both the time value and the text to display.
				mPopupWindowUtil.initPickupTimePW(new PopupWindowUtil.onPickupTimeOkClickListener() {

					@Override
					public void onPickupTimeOkClick(long time, String displayStr) {
						mDineInTime = time;
						txtDineInTime.setText(displayStr);
					}
				});
			}

			// A picked coupon is stored and then priced by the server before it affects totals.
			mPopupWindowUtil.initCouponPW(new PopupWindowUtil.onCouponkClickListener() {

				@Override
				public void onCouponOkClick(CouponVO vo) {
					mCouponVO = vo;
					loadCouponPromoLoyaltyUse(CODE_TYPE_COUPON);
				}
			});
			
			// The loyalty popup gets the user's balance and reward list from the time data.
			mPopupWindowUtil.setLoyaltyPoint(mPickTimeVo.getPoint());
			mPopupWindowUtil.initLoyaltyPW(LOYALTY_NAME,mPickTimeVo.getRewardList(),new PopupWindowUtil.onLoyaltyClickListener() {
				
				@Override
				public void onLoyaltyOkClick(LoyaltyRewadrListVO vo) {
					mLoyaltyVO = vo;
					loadCouponPromoLoyaltyUse(CODE_TYPE_LOYALTY);
				}
			});
			
			// already discounted carts hide coupon/promo/loyalty
			if (mShoppingCarVo.getOriginalPrice()-mShoppingCarVo.getSubTotal()>0) {
				layoutCouponPromotionLoyalty.setVisibility(View.GONE);
			}else{
				layoutCouponPromotionLoyalty.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Wheel dialog used for delivery-source carts; a selection counts only when its time is above
	 * 0 and its display text is non-empty, so closing without a choice keeps the previous time.
	 */
	private void initCateringTimeDialog(final PickTimeVO vo) {
		final TimeWheelDialog cateringTimeDialog = new TimeWheelDialog(this, vo);
		cateringTimeDialog.show();
		cateringTimeDialog.setOnFinishListener(new OnFinishListener() {

			@Override
			public void finish() {
				String showTime = cateringTimeDialog.getSelectTimeDisplay();
				long selectTime = cateringTimeDialog.getSelectTimeLong();
				if (selectTime > 0 && !StringTools.isEmpty(showTime)) {
					txtDineInTime.setText(showTime);
					mDineInTime = selectTime;
				}
			}
		});
	}

	private void initActionBar() {
		// The action bar back arrow follows the same path as the back key.
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
	}

	/** Loads the available times and shows the matching time picker. */
	private void loadTime() {
		showProgress("Loading Time");
		// A null or non-numeric strAllowAdvancedOrder, as on delivery carts, falls back to 0.
		int allowAdvancedOrder = 0;
		try {
			allowAdvancedOrder = Integer.parseInt(strAllowAdvancedOrder);
		} catch (Exception e) {

		}
		addOperation(shopService.getPickupTime(mShoppingCarVo.getStoreId(),
				String.valueOf(mShoppingCarVo.getType()),
				mShoppingCarVo.getSource(), allowAdvancedOrder, mIsContinue,
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// A response saying the account is signed in on another phone stops all
						// further handling.
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}

						PickTimeVO vo = PickTimeVO.parseVO(result,
								isAllowAdvancedOrder,
								mShoppingCarVo.getSource());
						if (vo.isSuccess()) {
							// The fresh time data replaces the old one, so later loyalty math uses
							// the updated points.
							mPickTimeVo = vo;
							mPopupWindowUtil.setLoyaltyPoint(mPickTimeVo.getPoint());

							// Pick-up carts open the date or time popup and delivery carts open
							// the wheel dialog; any other source value opens no picker.
							if (mShoppingCarVo.getSource() == TYPE_PICK) {
								if (isAllowAdvancedOrder) {
									mPopupWindowUtil.showAdvancedDatePW(
											txtTitle, vo);
								} else {
									mPopupWindowUtil.showPickupTimePW(txtTitle,
											vo);
								}
							} else if (mShoppingCarVo.getSource() == TYPE_DELIVERY) {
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
		}else{
			finish();
		}
	}

	/**
	 * 1-onlypay;2-checkout
	 * 
	 * @param payType
	 */
	private void checkValue(final int payType) {
		// With advanced ordering, both labels must differ from their "Date" and "Time"
		// placeholders, which the time-error dialog restores, and a time must be set.
		if (isAllowAdvancedOrder) {
			String d = tvAdvancedPickUpDate.getText().toString();
			String t = tvAdvancedPickUpTime.getText().toString();
			if (mDineInTime <= 0 || StringUtil.isEmpty(d)
					|| "Date".equals(d) || StringUtil.isEmpty(t)
					|| "Time".equals(t)) {
				toast(getString(R.string.alertPlaceOrderDineTime));
				return;
			}
		} else {
			if (mDineInTime <= 0
					|| StringTools.isEmpty(txtDineInTime.getText().toString())) {
				toast(getString(R.string.alertPlaceOrderDineTime));
				return;
			}
		}
		// Only the name is required; phone and table number are sent as entered.
		if (StringTools.isEmpty(String.valueOf(etFirstName.getText()))) {
			toast(getString(R.string.alertPlaceOrderPickupFirstN));
		} else {
			
			showProgress("Loading");
			String cartId = "";
			// Cart ids are joined with a trailing comma; for example, carts 12 and 15 give
			// "12,15,".
			for (int i = 0; i < mShoppingCarVo.getArrCars().size(); i++) {
				final CarVo ojOb = mShoppingCarVo.getArrCars().get(i);
				cartId += ojOb.getCarId() + ",";
			}
			// The phone is sent as digits only, without the dashes the watcher inserted.
			String phone = etPhone.getText().toString().replace("-", "");
			
			String cId = "";
			String pId = "";
			int point = 0;
			
			// Only the active discount type's value is sent; the other two stay empty or 0.
			if (curCodeType == CODE_TYPE_COUPON) {
				cId = mShoppingCarVo.getBeUseCouponId();
				if (StringTools.isEmpty(cId)) {
					cId = "";
				}
			}else if (curCodeType == CODE_TYPE_PROMO) {
				pId = mShoppingCarVo.getBeUsePromoCode();
				if (StringTools.isEmpty(pId)) {
					pId = "";
				}
			}else if(curCodeType == CODE_TYPE_LOYALTY){
				point = mShoppingCarVo.getBeUseLoyaltyPoints();
			}
			
			addOperation(shopService.addOrder(cartId,
					etNumber.getText().toString(), mDineInTime, payType,
					etFirstName.getText().toString(), phone, TYPE_DINE_IN, "",
					chbUpLoad.isChecked(), 0, cId,
					pId, curTip, mShoppingCarVo.getSource(),
					point,
					"", new AsyncCallback() {

						@Override
						public void success(Object result, Object id) {
							Response response = Response.parse(result);
							closeProgress();
							if (SsoCheckUtil.isLoginOtherPhone(result)) {
								return;
							}
							// When sync is checked the user profile is reloaded before navigating;
							// otherwise navigation follows at once.
							if (response.isSuccess()) {
								if (chbUpLoad.isChecked()) {
									loadUser(payType, result,response.getRespDesc());
								} else {
									afterLoadOrAdd(payType, result,response.getRespDesc());
								}
							} else {
								try {
									String errorType = response
											.getParam("errorType")
											.toString();
									// errorType "1" opens a modal dialog that clears the chosen
									// time and reopens the picker through loadTime, so the user
									// must choose a new time.
									if ("1".equals(errorType)) {
										SweetAlertDialog d = App
												.buildSweetDialog()
												.setContentText(
														response.getRespDesc())
												.setConfirmText("OK")
												.setConfirmClickListener(
														new SweetAlertDialog.OnSweetClickListener() {
															@Override
															public void onClick(
																	SweetAlertDialog sweetAlertDialog) {
																if (isAllowAdvancedOrder) {
																	tvAdvancedPickUpDate.setText("Date");
																	tvAdvancedPickUpTime.setText("Time");
																} else {
																	txtDineInTime
																			.setText("");
																}
																mDineInTime = 0;
																loadTime();
															}
														});
										// The dialog cannot be cancelled, and the key listener
										// consumes the search key so it cannot close the dialog
										// either.
										d.setCancelable(false);
										d.setOnKeyListener(new DialogInterface.OnKeyListener() {
													@Override
													public boolean onKey(
															DialogInterface arg0,
															int keyCode,
															KeyEvent arg2) {
														return keyCode == KeyEvent.KEYCODE_SEARCH;
													}
												});
										d.show();
									} else {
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
	 * Copies name, phone and the order response into the cart; payType 2 opens checkout, and
	 * payType 1 shows the message, exits the tracked activities, opens order history and closes
	 * this screen.
	 */
	private void afterLoadOrAdd(int payType, Object result, String orderRespDesc) {
		mShoppingCarVo.setFirstName(etFirstName.getText().toString());
		mShoppingCarVo.setPhone(etPhone.getText().toString());
		mShoppingCarVo.updateData(result);
		if (payType == 2) {// 1-onlypay;2-checkout

			OrderNavigator.gotoCheckOutActivity(mShoppingCarVo);
		} else {
			toast(orderRespDesc);
			QISApplication.getInstance().exit();
			OrderNavigator.goToOrderHistoryActivity();
			backKeyCallBack();
		}
	}

	/**
	 * Refreshes the user after an order with sync checked, saves id and email to Profile,
	 * reinitialises the session, and continues navigation only when the load succeeds.
	 */
	private void loadUser(final int payType, final Object orderResult, final String orderRespDesc) {
		String imei = AccessToken.getDeviceId(this);
		addOperation(userService.loadUser(imei, new AsyncCallback() {
			@Override
			public void success(Object result, Object id) {
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				UserVO user = UserVO.parse(result);
				if (user.isSuccess()) {
					Profile.getInstance(DineInOrderActivity.this).setUserId(user.getId());
					Profile.getInstance(DineInOrderActivity.this).setEmail(user.getEmail());
					Profile.getInstance(DineInOrderActivity.this).save();
					SessionManager.getInstance(DineInOrderActivity.this).init(user);
					afterLoadOrAdd(payType, orderResult,orderRespDesc);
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

	@Override
	public void onClick(View arg0) {
		// Checkout sends payType 2 and continue sends payType 1, matching the branches in
		// afterLoadOrAdd.
		if (arg0.getId() == R.id.btnPlaceOrdercheckout) {
			checkValue(2);
		} else if (arg0.getId() == R.id.btnPlaceOrderContinue) {
			checkValue(1);
		} else if (arg0.getId() == R.id.linPlaceOrderPickUpTime) {
			loadTime();
		} else if (arg0.getId() == R.id.tvAdvancedPickUpDate) {
			loadTime();
		} else if (arg0.getId() == R.id.tvAdvancedPickUpTime) {
			// When a date is already chosen the time popup opens directly; otherwise times are
			// fetched first, which leads to the date popup.
			if (mPopupWindowUtil.hasChoosedDate()) {
				mPopupWindowUtil.showAdvancedTimePW(txtTitle);
			} else {
				loadTime();
			}
		} else if (arg0.getId() == R.id.linchbUpload) {
			// update
			if (chbUpLoad.isChecked()) {
				chbUpLoad.setChecked(false);
			} else {
				chbUpLoad.setChecked(true);
			}
		}
		// ================coupon================
		else if (arg0.getId() == R.id.txtCheckoutSelecCoupon) {
			mPopupWindowUtil.showCouponPW(txtCheckoutSelecCoupon);
		} else if (arg0.getId() == R.id.imvCheckOutDelete) {
			// Clearing the selection and stored result resets the coupon section; curCodeType
			// stays as it was, so initTotalText falls back to the cart total.
			mCouponVO = null;
			setSaveDollar(CODE_TYPE_COUPON, null);
			
		}
		// ================promo================
		 else if (arg0.getId() == R.id.imvCheckOutPromoDelete) {
			mPromoCodeVO = null;
			setSaveDollar(CODE_TYPE_PROMO, null);
		} else if (arg0.getId() == R.id.btnApplyPromo) {

			String code = etPromoCode.getText().toString();

			// An empty code is ignored without a message.
			if (!StringTools.isEmpty(code)) {
				
				showWaitingProgress();

				// The code is checked against the subtotal and store first, and only a valid code
				// goes on to pricing.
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
		} else if (arg0.getId() == R.id.btnApplyLoyalty) {

			String loyStr = etInputLoyalty.getText().toString();
			try {
				// Non-numeric input or 0 and below is ignored silently; the typed value is already
				// capped by the loyalty watcher.
				int pts = Integer.parseInt(loyStr);
				if (pts > 0) {
					mLoyaltyVO = new LoyaltyRewadrListVO();
					mLoyaltyVO.setPts(pts);
					loadCouponPromoLoyaltyUse(CODE_TYPE_LOYALTY);
				}
			} catch (Exception e) {

			}
		}
		// ================loyalty================		
		else if(arg0.getId() == R.id.tvLoyaltyExpand || arg0.getId() == R.id.linCheckOutLoyaltyView){
			mPopupWindowUtil.showLoyaltyPW(tvLoyaltyExpand);
		}else if(arg0.getId() == R.id.imvCheckOutLoyaltyDelete){
			mLoyaltyVO = null;
			setSaveDollar(CODE_TYPE_LOYALTY,null);		
		}
		// ================tip================
		else if (arg0.getId() == R.id.tvTip10) {
			// Tapping the chosen preset again deselects it, and with resetEtTip the field is
			// cleared and the tip becomes 0.
			if (curTipChooseIndex != 0) {
				initTipChoose(0);
				initTipValue(false,false);
			}else{
				initTipChoose(-1);
				initTipValue(false,true);
			}
		} else if (arg0.getId() == R.id.tvTip15) {
			if (curTipChooseIndex != 1) {
				initTipChoose(1);
				initTipValue(false,false);
			}else{
				initTipChoose(-1);
				initTipValue(false,true);
			}
		} else if (arg0.getId() == R.id.tvTip20) {
			if (curTipChooseIndex != 2) {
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
	 * Builds the intent with the current activity as context and the three extras that onCreate
	 * reads.
	 */
	public static Intent createIntent(ShoppingCarVO spco, PickTimeVO pto, int isContinue) {
		Intent intent = new Intent(App.getCurrentActivity(), DineInOrderActivity.class);
		intent.putExtra(EXTRA_CARTEGORY, spco);
		intent.putExtra(EXTRA_PICKUPTIMEVO, pto);
		intent.putExtra(EXTRA_ISCONTINUE, isContinue);
		return intent;
	}

	// =============coupon======================

	private void loadCoupon() {
		showProgress("Loading coupon...");
		// Failure leaves the discount selector unbuilt and skips the guide.
		addOperation(shopService.loadCoupon(true, mShoppingCarVo.getStoreId(), 1, 15, new AsyncCallback() {

			@Override
			public void success(Object result, Object id) {
				closeProgress();
				if (SsoCheckUtil.isLoginOtherPhone(result)) {
					return;
				}
				Response response = Response.parse(result);
				if (response.isSuccess()) {
					List<CouponVO> coupons = CouponVO.parseAll(response);
					// Either branch sets hasCoupon before building the selector, and the guide
					// waits 200 ms so the positions it measures are read after layout.
					if (coupons.isEmpty()) {
						hasCoupon = false;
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
	 * Converts points to dollars as points divided by the rate; for example, 250 points at 100 per
	 * dollar shows ($2.50), values above the subtotal show the subtotal, and empty or invalid text
	 * shows ($0.00).
	 */
	private void initLoyaltySwitchValue(String point) {
		try {
			if (StringTools.isEmpty(point)) {
				tvSwitchedLoyalty.setText("($0.00)");
				return ;
			}
			
			int curSwitchPoint = Integer.parseInt(point);
			double switchedValue = curSwitchPoint/Double.valueOf(mPickTimeVo.getPointsOfPerDollar());
			if (switchedValue>mShoppingCarVo.getSubTotal()) {
				tvSwitchedLoyalty.setText("("+mShoppingCarVo.getDisplaySubTotal()+")");
			}else{
				tvSwitchedLoyalty.setText("($"+String.format("%.2f", MathUtil.round(switchedValue, 2))+")");
			}
		} catch (Exception e) {
			tvSwitchedLoyalty.setText("($0.00)");
		}
	}

	/**
	 * Stores the result for codeType and redraws that type's section; a null result, or a null
	 * selection, shows the input or select state and clears the cart's chosen id or points.
	 */
	private void setSaveDollar(int codeType, BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo) {
		if(codeType == CODE_TYPE_PROMO){
			curUsedPromoVO = usedCouponPromoLoyaltyVo;
			if (mPromoCodeVO != null) {
				
				linCheckOutPromoView.setVisibility(View.VISIBLE);
				linInputPromo.setVisibility(View.GONE);
				
				txtCheckoutPromoTitle.setText(mPromoCodeVO.getCode());
				txtCheckoutPromoDiscount.setText(getString(R.string.txtPromoDiscount, mPromoCodeVO.getDiscount()));
				
				relCartDiscount.setVisibility(View.VISIBLE);
				
				mShoppingCarVo.setBeUsePromoCode(mPromoCodeVO.getPromotionId());
			}else{
				linCheckOutPromoView.setVisibility(View.GONE);
				linInputPromo.setVisibility(View.VISIBLE);
				relCartDiscount.setVisibility(View.GONE);
				
				mShoppingCarVo.setBeUsePromoCode("");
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
				linCheckOutCouponView.setVisibility(View.GONE);
				txtCheckoutSelecCoupon.setVisibility(View.VISIBLE);

				relCartDiscount.setVisibility(View.GONE);

				mShoppingCarVo.setBeUseCouponId("");
			}
		}else if(codeType == CODE_TYPE_LOYALTY){
			curUsedLoyaltyVO = usedCouponPromoLoyaltyVo;
			
			tvCurrentPoints.setVisibility(View.VISIBLE);
			// The current balance line is shown whether or not points are applied.
			tvCurrentPoints.setText(getString(R.string.txt_current_loyalty_point, LOYALTY_NAME,mPickTimeVo.getPoint()+""));
			
			// Applied state needs both the user's choice and a priced result.
			if(mLoyaltyVO != null && usedCouponPromoLoyaltyVo != null){
				linCheckOutLoyaltyView.setVisibility(View.VISIBLE);
				linApplyLoyalty.setVisibility(View.GONE);
				
				txtCheckoutLoyaltyTitle.setText(mLoyaltyVO.getPts()+" "+LOYALTY_NAME);
				
			    String REWARD_OPTIONS = ServerConfig.getBrandsParamValue(this, "REWARD_OPTIONS");				
				if ("1".equals(REWARD_OPTIONS)) {
					txtCheckoutLoyaltyDiscount.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount2.setVisibility(View.GONE);
					// The result is non-null here; without one the section shows the
					// "enter/select" view instead.
					txtCheckoutLoyaltyDiscount.setText("("+usedCouponPromoLoyaltyVo.getDisplayDiscount()+")");
				}else{
					txtCheckoutLoyaltyDiscount2.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount.setVisibility(View.GONE);
					txtCheckoutLoyaltyDiscount2.setText("("+usedCouponPromoLoyaltyVo.getDisplayDiscount()+")");
				}
				
				mShoppingCarVo.setBeUseLoyaltyPoints(mLoyaltyVO.getPts());
				
				relCartDiscount.setVisibility(View.VISIBLE);
			}else{
				mShoppingCarVo.setBeUseLoyaltyPoints(0);
				
				linApplyLoyalty.setVisibility(View.VISIBLE);
				String REWARD_OPTIONS = ServerConfig.getBrandsParamValue(this, "REWARD_OPTIONS");				
				if ("1".equals(REWARD_OPTIONS)) {
					etInputLoyalty.setVisibility(View.VISIBLE);
					tvSwitchedLoyalty.setVisibility(View.VISIBLE);
					
					// points needed to cover the subtotal, rounded up and capped at the user's points
					double douSubPoint = mShoppingCarVo.getSubTotal()*Double.valueOf(mPickTimeVo.getPointsOfPerDollar());
					int intSubPoint = (int) douSubPoint;
					if (douSubPoint>intSubPoint) {
						intSubPoint++;
					}
					
					if (intSubPoint > mPickTimeVo.getPoint()) {
						intSubPoint = mPickTimeVo.getPoint();
					}
					
					maxSwitchLoyalty = intSubPoint;
					
	        		initLoyaltySwitchValue(etInputLoyalty.getText().toString());
	        		
					// Replaces the old watcher so each refresh leaves exactly one on the field.
					etInputLoyalty.removeTextChangedListener(loyaltyWatcher);
					loyaltyWatcher = new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							try {
								int va = Integer.parseInt(s.toString());
								// A value above the cap is replaced with the cap; that setText
								// runs the watcher again with a value that passes, and empty or
								// non-numeric text goes to the catch and shows ($0.00).
								if (va>maxSwitchLoyalty) {
									etInputLoyalty.setText(""+maxSwitchLoyalty);
									initLoyaltySwitchValue(""+maxSwitchLoyalty);
								}else{
									initLoyaltySwitchValue(s.toString());
								}
								
								if (s.toString().length() > 0) {
									Selection.setSelection(s,s.toString().length());
								}
							} catch (Exception e) {
								initLoyaltySwitchValue(etInputLoyalty.getText().toString());
							}
						}
					};
					etInputLoyalty.addTextChangedListener(loyaltyWatcher);
					btnApplyLoyalty.setVisibility(View.VISIBLE);
					tvLoyaltyExpand.setVisibility(View.GONE);
				}else{
					etInputLoyalty.setVisibility(View.GONE);
					tvSwitchedLoyalty.setVisibility(View.GONE);
					
					btnApplyLoyalty.setVisibility(View.GONE);
					tvLoyaltyExpand.setVisibility(View.VISIBLE);
				}
				
				linCheckOutLoyaltyView.setVisibility(View.GONE);
				
				relCartDiscount.setVisibility(View.GONE);
			}
		}
		
		// Discount and tax lines come from the result when present and fall back to the cart's tax
		// otherwise.
		if (usedCouponPromoLoyaltyVo != null) {
			txtPlaceorderDiscount.setText("("+usedCouponPromoLoyaltyVo.getDisplayDiscount()+")");
			txtTax.setText(usedCouponPromoLoyaltyVo.getDisplayTax());
		}else{
			txtPlaceorderDiscount.setText("");
			txtTax.setText(mShoppingCarVo.getDisplayTax());
		}
		
		
		// A preset tip is recomputed through initTipValue, which also refreshes the total, while a
		// custom tip is left alone and only the total is redrawn.
		if (curTipChooseIndex >= 0) {
			initTipChoose(curTipChooseIndex);
			initTipValue(false, false);
		}else{
			initTotalText();
		}
		
		// The discount row is titled with the loyalty name for points and with the generic
		// discount label otherwise.
		TextView txtPlaceorderDiscountTitle = (TextView) findViewById(R.id.txtPlaceorderDiscountTitle);
		if (codeType == CODE_TYPE_LOYALTY) {
			txtPlaceorderDiscountTitle.setText(LOYALTY_NAME);
		}else{
			txtPlaceorderDiscountTitle.setText(getString(R.string.txt_shopping_cart_discount));
		}
	}
	
	
	
	/**
	 * Builds the code or points for the requested type; without a selection for that type, or with
	 * an unknown type, it returns without sending a request.
	 */
	private void loadCouponPromoLoyaltyUse(final int useCodeType) {
		
		 String code = "";
		 int point = 0;
		 if (useCodeType == CODE_TYPE_COUPON) {
			if (mCouponVO == null) {
				return;
			}
			code = mCouponVO.getFavoriteId();
		 }else if(useCodeType == CODE_TYPE_PROMO){
			 if (mPromoCodeVO == null) {
				return;
			 }
			 code = mPromoCodeVO.getPromotionId();
		 } else if(useCodeType == CODE_TYPE_LOYALTY){
			 if (mLoyaltyVO==null) {
				return;
			 }
			 point = mLoyaltyVO.getPts();
		 } else {
			 return;
		 }
		 showProgress("Loading");
		addOperation(shopService.getCouponPromoLoyaltyUse(useCodeType, code, 3,
				0.0, point,"", new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo = BeUsedCouponPromoLoyaltyVO.parseAll(result);
						// A successful result is stored and shown, and this type becomes the
						// active one used for the total and the order.
						if (usedCouponPromoLoyaltyVo.isSuccess()) {
							setSaveDollar(useCodeType,usedCouponPromoLoyaltyVo);
							curCodeType = useCodeType;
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
