/*
 * Runs the delivery checkout screen. It takes the cart and pickup-time data passed in through
 * createIntent and loads the default address, the store delivery fee and the coupon list from
 * remote services. The user then picks a delivery time, one discount kind (coupon, promo code or
 * loyalty points) and a tip, and places the order. Each network reply comes back through an
 * AsyncCallback and writes shared fields such as mAddressVo, mDeliveryFeeVO, the three curUsed
 * results, curCodeType and curTip, which initTotalText combines into the shown total. The
 * first-run guide overlay is started only after both the delivery-fee step and the coupon load
 * have completed. checkValue validates the address and time before calling addOrder.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.MathUtil;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.popupwindow.PopupWindowUtil;
import com.taltador.android.qis.popupwindow.PopupWindowUtil.onCouponkClickListener;
import com.taltador.android.qis.popupwindow.PopupWindowUtil.onDateOkClickListener;
import com.taltador.android.qis.popupwindow.PopupWindowUtil.onLoyaltyClickListener;
import com.taltador.android.qis.popupwindow.PopupWindowUtil.onPickupTimeOkClickListener;
import com.taltador.android.qis.popupwindow.PopupWindowUtil.onTimeOkClickListener;
import com.taltador.android.qis.service.AddressService;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.view.ImeEditText;
import com.taltador.android.qis.view.ImeEditText.OnKeyPreImeListener;
import com.taltador.android.qis.view.OnFinishListener;
import com.taltador.android.qis.view.TimeWheelDialog;
import com.taltador.android.qis.vo.BeUsedCouponPromoLoyaltyVO;
import com.taltador.android.qis.vo.CarVo;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.DeliveryAddressVO;
import com.taltador.android.qis.vo.DeliveryFeeVO;
import com.taltador.android.qis.vo.LoyaltyRewadrListVO;
import com.taltador.android.qis.vo.PickTimeVO;
import com.taltador.android.qis.vo.PromoCodeVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.ShoppingCarVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qis.widget.view.GuideView;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.util.List;

public class DeliverOrderActivity extends AppActivity implements OnClickListener {

	/**
	 * Intent extra keys. createIntent writes them and onCreate reads them back, so both sides must
	 * use these same constants.
	 */
	private static final String EXTRA_CARTEGORY = "extra_cartegory";
	private static final String EXTRA_PICKUPTIMEVO = "extra_picktimevo";
	private static final String EXTRA_ISCONTINUE = "extra_iscontinue";
	/**
	 * Passed to the address picker. onActivityResult does not compare the request code; it only
	 * checks RESULT_OK and non-null data.
	 */
	public static final int REQUEST_CHOOSE_DELIVERY_ADDRESS = 1101;
	/**
	 * Order types. This screen always sends TYPE_DELIVERY to the server, and initData compares the
	 * cart's own type against it to choose the total label.
	 */
	public static final int TYPE_PICK = 1;
	public static final int TYPE_DELIVERY = 2;
	public static final int TYPE_DINE_IN = 3;
	/**
	 * Active discount kind, kept in curCodeType and passed to getCouponPromoLoyaltyUse and
	 * setSaveDollar. With CODE_TYPE_NONE, initTotalText uses the plain cart total and checkValue
	 * sends no coupon, promo or points.
	 */
	public static final int CODE_TYPE_NONE = 0, CODE_TYPE_COUPON = 1,
			CODE_TYPE_PROMO = 2, CODE_TYPE_LOYALTY = 3;
	/**
	 * Service proxies are taken from the RESTfulClient singleton when the field is initialised.
	 * The object each call returns is handed to addOperation together with its callback.
	 */
	private ShoppingService shopService = RESTfulClient.getInstance()
			.getClientProxy(ShoppingService.class);
	private AddressService addressService = RESTfulClient.getInstance()
			.getClientProxy(AddressService.class);

	private TextView txtAddress;
	private TextView txtStoreDeliveryInfo;
	private TextView txtTitle;
	private TextView txtSubTotal;
	private TextView txtTax;
	private TextView txtTotal;
	private TextView txtDeliveryScheduled;
	private TextView txtPlaceOrderPickupTime;
	private TextView txtPlaceorderDeliver;

	private TextView txtCheckoutSelecCoupon;

	private TextView txtPlaceorderDiscount;

	private TextView txtPlaceorderTip;

	private TextView tvTip10;
	private TextView tvTip15;
	private TextView tvTip20;

	private EditText etTip;

	private View relCartDiscount;

	private View relCartTip;

	private Button btnPlaceOrdercheckout;
	private Button btnPlaceOrderContinue;

	private Button btnApplyLoyalty;

	private View vDivide;

	/**
	 * Null until getDefaultAddress succeeds or the address picker returns a result; checkValue
	 * refuses to place an order while it is null or has no address id.
	 */
	private DeliveryAddressVO mAddressVo;
	private ShoppingCarVO mShoppingCarVo;
	/**
	 * Starts as the intent extra and is replaced whenever loadTime succeeds. It supplies the ASAP
	 * flag, the point balance, the reward list and the points-per-dollar rate.
	 */
	private PickTimeVO mPickTimeVo;

	private RadioButton rbtDeliveryASAP;
	private RadioButton rbtDeliveryScheduled;

	private View linAsapOrScheduled;

	private LinearLayout linScheduledPickUpTime;

	private View linAdvancedPickUpTime;

	private TextView tvAdvancedPickUpDate;

	private TextView tvAdvancedPickUpTime;

	private TextView tvInstructionToDriver;

	private ImeEditText etInstructionToDriver;

	/**
	 * Coupon picked in the coupon popup and cleared by its delete icon; the server's pricing for
	 * it is held separately in curUsedCouponVO.
	 */
	private CouponVO mCouponVO;

	/**
	 * True only when the brand parameter IS_SUPPORT_PROMOTION_CODE equals "1"; it counts as one of
	 * the discount options in initCouponPromoLoyaltyCheckbox.
	 */
	private boolean isPromoSupport;
	/**
	 * Chooses the two-step date-then-time popups over the single pickup-time popup; it is forced
	 * false for carts whose source is 2.
	 */
	private boolean isAllowAdvancedOrder;

	private PromoCodeVO mPromoCodeVO;
	private LoyaltyRewadrListVO mLoyaltyVO;
	/**
	 * Each kind keeps its own last server result, so switching tabs in showCouponPromoLoyalty can
	 * reapply a kind's earlier pricing through setSaveDollar without a new request.
	 */
	private BeUsedCouponPromoLoyaltyVO curUsedCouponVO, curUsedPromoVO,
			curUsedLoyaltyVO; // 当前选择的折扣数据

	private EditText etPromoCode;

	/* 下面为点击后显示的checkout界面上的view */
	private ImageView imvCheckOutLoyaltyDelete;
	private TextView txtCheckoutPromoTitle;
	private TextView txtCheckoutPromoDiscount;
	private TextView txtCheckoutLoyaltyDiscount;
	private TextView txtCheckoutLoyaltyDiscount2;
	private TextView txtCheckoutLoyaltyTitle;
	private View linCheckOutPromoView;
	private View linInputPromo;
	private View linCheckOutLoyaltyView;
	private View linTip;
	private View linOrderUseLoyalty;
	private View linUsePromoCode;
	private View linUseLoyalty;
	private View linUseCoupon;
	private View linApplyLoyalty;
	private View linCouponPromoCode;
	private View vMarginLinCouponPromoLoyalty;
	private LinearLayout linCheckOutCouponView;
	private LinearLayout linOrderUseCoupon;
	private LinearLayout linOrderUsePromoCode;
	private CheckBox cbUseCoupon;
	private CheckBox cbUsePromoCode;
	private CheckBox cbUseLoyalty;
	private TextView tvLoyaltyExpand;
	private TextView tvSwitchedLoyalty;

	/**
	 * Upper bound for typed loyalty points, set in setSaveDollar as the smaller of ceil(subtotal ×
	 * points per dollar) and the balance; e.g. 12.25 × 10 = 122.5 gives 123, then a balance of 100
	 * caps it at 100.
	 */
	private int maxSwitchLoyalty;

	/**
	 * Set in onCreate only when the brand switch ARRIVED_WITH_POINT is "1" and the pick-time flag
	 * is 1; it makes loyalty one of the discount options.
	 */
	private boolean isReachPointArrived; // 是否到达全场+LOYALTY的点数标准
	/* 以上为点击后显示的checkout界面上的view */

	private double curTipPercent = 0;
	/**
	 * Rounded to two decimals, added to the displayed total and sent with addOrder; it stays 0
	 * when the tip UI is hidden.
	 */
	private double curTip; // 当前选择的小费
	/**
	 * -1 means no preset; 0, 1 and 2 map to the 10, 15 and 20 percent buttons.
	 */
	private int curTipChooseIndex = -1;

	/**
	 * Loaded from resources on every initTipChoose call and used to highlight the selected tip
	 * button.
	 */
	private int COLOR_TIP_CHOOSE;
	private int COLOR_TIP_NOT_CHOOSE;

	/**
	 * Message 1 is sent after mAddressVo changes, both from getDefaultAddress and from
	 * onActivityResult. It refreshes the address text and the delivery fee. The no-argument
	 * constructor binds the handler to the Looper of the thread that creates the activity.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// With an address, show its name, phone and detail, then request a fee quote for
				// it; that request decides when the guide may start.
				if (mAddressVo != null) {
					txtAddress.setText("Name: " + mAddressVo.getFirstName()
							+ "\n" + "Phone: "
							+ StringUtil.foramtTelephone(mAddressVo.getPhone())
							+ "\n" + mAddressVo.getDetailAddress());
					getStoreDeliveryFee();
				} else {
					txtAddress
							.setText(R.string.txt_deliver_order_address);
					getStoreDeliveryFeeComplete = true;
					mDeliveryFeeVO = null;
					initDeleveryFeeTxt();
					initTotalText();
					if (loadCouponCompleted)
						startGuideRunnable();
				}

			default:
				break;
			}
		}

	};

	/**
	 * Chosen delivery time from the popups or the catering dialog; 0 means none chosen. checkValue
	 * requires a positive value for scheduled delivery, and it is reset to 0 when the server
	 * rejects the time.
	 */
	private long mDeliveryOrderTime;

	private PopupWindowUtil mPopupWindowUtil;
	/**
	 * Read from the intent and forwarded unchanged to getPickupTime.
	 */
	private int mIsContinue;
	private boolean getStoreDeliveryFeeComplete = false; // 获取storeDeliveryFee正常返回後，才启动GuideRunnable
	/**
	 * Fee quote for the current address; when it is null, the fee and total fall back to the
	 * cart's delivery fee.
	 */
	private DeliveryFeeVO mDeliveryFeeVO;

	/**
	 * Raw ALLOW_ADVANCED_ORDER value. It stays null for source-2 carts, so the parse in loadTime
	 * fails and 0 is sent.
	 */
	private String strAllowAdvancedOrder;
	private GuideView vGuide;
	private String LOYALTY_NAME;
	private LinearLayout layoutCouponPromotionLoyalty;
	/**
	 * Set at the start of showGuide so the guide is built at most once, even though both the fee
	 * path and the coupon path may call startGuideRunnable.
	 */
	private boolean isShowing = false;

	/**
	 * Only called from the handler when mAddressVo is non-null. The completion flag is cleared
	 * first so the guide waits for this reply.
	 */
	private void getStoreDeliveryFee() {
		showWaitingProgress();
		getStoreDeliveryFeeComplete = false;
		addOperation(shopService.getStoreDeliveryFee(mAddressVo.getAddressId(),
				mShoppingCarVo.getStoreId(), mShoppingCarVo.getSubTotal(),
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// Replies for which isLoginOtherPhone returns true are ignored here,
						// leaving the flag false and the labels unchanged.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							DeliveryFeeVO vo = DeliveryFeeVO.parseVo(result);
							// A successful quote is stored and may start the guide. A failed one
							// is toasted and dropped, and the flag stays false, so the coupon path
							// will not start the guide either.
							if (vo.isSuccess()) {
								getStoreDeliveryFeeComplete = true;
								mDeliveryFeeVO = vo;
								if (loadCouponCompleted)
									startGuideRunnable();
							} else {
								toastShort(vo.getRespDesc());
								mDeliveryFeeVO = null;
							}
							// The labels are refreshed in both branches, so a failed quote shows
							// the cart's own fee again.
							initDeleveryFeeTxt();
							initTotalText();
						}
					}

					@Override
					public void error(Exception ex, Object id) {
						// A network error only closes the progress; the fee flag stays false and
						// the labels keep their previous values.
						closeProgress();
					}
				}));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deliver_order);
		QISApplication.getInstance().addActivity(this);
		initActionBar();
		// Promo codes are offered only when the brand parameter equals "1".
		isPromoSupport = "1".equals(ServerConfig.getBrandsParamValue(this,
				"IS_SUPPORT_PROMOTION_CODE"));
		mShoppingCarVo = (ShoppingCarVO) getIntent().getSerializableExtra(
				EXTRA_CARTEGORY);
		mPickTimeVo = (PickTimeVO) getIntent().getSerializableExtra(
				EXTRA_PICKUPTIMEVO);
		mIsContinue = getIntent().getIntExtra(EXTRA_ISCONTINUE, 0);

		// The loyalty option needs both the brand switch and the pick-time flag set to 1.
		if (ServerConfig
				.getBrandsParamValue(this, "ARRIVED_WITH_POINT").equals("1")
				&& mPickTimeVo.getIsReachPointArrived() == 1) {
			isReachPointArrived = true;
		} else {
			isReachPointArrived = false;
		}
		// Source-2 carts use the catering TimeWheelDialog in loadTime and never advanced ordering,
		// so the parameter is not read for them.
		if (mShoppingCarVo.getSource() == 2) {
			isAllowAdvancedOrder = false;
		} else {
			strAllowAdvancedOrder = ServerConfig.getBrandsParamValue(this,
					"ALLOW_ADVANCED_ORDER");
			if ("1".equals(strAllowAdvancedOrder)) {
				isAllowAdvancedOrder = true;
			} else {
				isAllowAdvancedOrder = false;
			}
		}

		// Both calls read mShoppingCarVo and mPickTimeVo, so they must run after the intent extras
		// above are read.
		initView();
		initData();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 默认不打开键盘

		// The popup listeners below write into views found by initView, and the loyalty popup uses
		// LOYALTY_NAME set there, so this must follow initView.
		mPopupWindowUtil = new PopupWindowUtil(this);

		// In advanced mode, picking a date opens the time popup at once, and only the time step
		// sets mDeliveryOrderTime. Otherwise a single pickup popup sets both the time and its
		// label.
		if (isAllowAdvancedOrder) {
			mPopupWindowUtil
					.initAdvancedDatePW(new onDateOkClickListener() {

						@Override
						public void onDateOkClick(
								String displayDate, int dateChooseIndex) {
							tvAdvancedPickUpDate.setText(displayDate);
							mPopupWindowUtil
									.showAdvancedTimePW(txtTitle);
						}
					});
			mPopupWindowUtil
					.initAdvancedTimePW(new onTimeOkClickListener() {

						@Override
						public void onTimeOkClick(String displayTime,
								long time, int position) {
							mDeliveryOrderTime = time;
							tvAdvancedPickUpTime.setText(displayTime);
						}
					});

		} else {
			mPopupWindowUtil
					.initPickupTimePW(new onPickupTimeOkClickListener() {
						@Override
						public void onPickupTimeOkClick(long time,
								String displayTime) {
							mDeliveryOrderTime = time;
							txtPlaceOrderPickupTime.setText(displayTime);
						}
					});
		}

		// A chosen coupon is not applied locally; it is priced by the server through
		// loadCouponPromoLoyaltyUse.
		mPopupWindowUtil.initCouponPW(new onCouponkClickListener() {
			@Override
			public void onCouponOkClick(CouponVO couponVO) {
				mCouponVO = couponVO;
				loadCouponPromoLoyaltyUse(CODE_TYPE_COUPON);
			}
		});

		mPopupWindowUtil.setLoyaltyPoint(mPickTimeVo.getPoint());

		mPopupWindowUtil.initLoyaltyPW(LOYALTY_NAME, mPickTimeVo
				.getRewardList(), new onLoyaltyClickListener() {
			@Override
			public void onLoyaltyOkClick(LoyaltyRewadrListVO loyaltyVO) {
				mLoyaltyVO = loyaltyVO;
				loadCouponPromoLoyaltyUse(CODE_TYPE_LOYALTY);
			}
		});

		// The coupon list and the default address load in parallel; the address reply in turn
		// triggers the fee request. Pickup times load only on demand in loadTime.
		loadCoupon();

		getDefaultAddress();
	}

	/**
	 * showGuide reads on-screen view positions, so running it 200 ms later gives the visibility
	 * changes made by the callbacks time to be laid out.
	 */
	private void startGuideRunnable() {
		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				showGuide();
			}
		}, 200);
	}
	
	/**
	 * isShowing is set before the early returns, so once the guide has been considered it is never
	 * rebuilt in this activity.
	 */
	private void showGuide() {
		if (!isShowing) {
			isShowing = true;
			 isGuidingTime = false;
			 isGuidingPay = false;
			sp = getSharedPreferences(
					getString(R.string.guide_order_preferences),
					Context.MODE_PRIVATE);
			// Above SDK 9 the same preferences file is reopened in multi-process mode; the two
			// keys are written by dismissGuide.
			if (Build.VERSION.SDK_INT > 9) {
				 sp = getSharedPreferences(
							getString(R.string.guide_order_preferences),
							Context.MODE_MULTI_PROCESS);
			}
			 boolean guideTime = sp.getBoolean("DinePickDeliveryTime", false);
			 boolean guidePay = sp.getBoolean("DinePickDeliveryPay", false);
			// Both steps were already seen, so no overlay is shown.
			if (guideTime && guidePay) {
				return;
			}
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Offsets are measured from the header top; e.g. a header at y=75 and the time row at
			// y=400 place the first hint at 325.
			int[] headerLoc = new int[2];
			findViewById(R.id.pageHeader).getLocationOnScreen(headerLoc);
			int[] linScheduledPickUpTimeLoc = new int[2];
			boolean showPickupTime = false;
			  // The row measured depends on the mode, and the time step is shown only if that row
			  // is visible; it is hidden while ASAP is selected.
			  if (isAllowAdvancedOrder) {
				  linAdvancedPickUpTime.getLocationOnScreen(linScheduledPickUpTimeLoc);
				  if (linAdvancedPickUpTime.getVisibility() == View.VISIBLE) {
					  showPickupTime = true;
				  }
			  }else {
				  linScheduledPickUpTime.getLocationOnScreen(linScheduledPickUpTimeLoc);
				  if (linScheduledPickUpTime.getVisibility() == View.VISIBLE) {
					  showPickupTime = true;
				  }
			}

			vGuide.initScreenWidth(dm.widthPixels, dm.heightPixels);
			// The time hint is shown only if not yet seen and the row is visible. The pay hint
			// sits at the screen bottom minus the header offset.
			if (!guideTime && showPickupTime) {
				vGuide.initParams1(linScheduledPickUpTimeLoc[1] - headerLoc[1], R.drawable.guide_choose_time, 1);
				isGuidingTime = true;
			}
			if (!guidePay) {
				vGuide.initParams2(dm.heightPixels - headerLoc[1], R.drawable.guide_pay, 2);
				isGuidingPay = true;
			}else if (!isGuidingTime) {
				vGuide.releasePics();
				return;
			}

			vGuide.setVisibility(View.VISIBLE);
			// A tap anywhere on the overlay closes it and records the steps that were shown.
			vGuide.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissGuide();
				}
			});
		}
	}

	/**
	 * Record which steps were displayed, so dismissGuide marks only those as seen. sp is set in
	 * showGuide, and the overlay becomes visible only after that assignment.
	 */
	private boolean isGuidingTime;
	private SharedPreferences sp;
	private boolean isGuidingPay;
	private void dismissGuide() {
		vGuide.setVisibility(View.GONE);
		vGuide.releasePics();
		Editor edit = sp.edit();
		
		if (isGuidingTime) {
			edit.putBoolean("DinePickDeliveryTime", true);
		}
		if (isGuidingPay) {
			edit.putBoolean("DinePickDeliveryPay", true);
		}
		
		// commit writes synchronously, so the seen flags are stored before the screen can close.
		edit.commit();
	}

	/**
	 * Used for source-2 carts. A selection is accepted only with a positive time and a non-empty
	 * label; otherwise the earlier choice is kept.
	 */
	private void initCateringTimeDialog(PickTimeVO vo) {
		final TimeWheelDialog cateringTimeDialog = new TimeWheelDialog(this, vo);
		cateringTimeDialog.show();
		cateringTimeDialog.setOnFinishListener(new OnFinishListener() {
			@Override
			public void finish() {
				long timeLong = cateringTimeDialog.getSelectTimeLong();
				String timeDisplay = cateringTimeDialog.getSelectTimeDisplay();
				if (timeLong > 0 && !StringTools.isEmpty(timeDisplay)) {
					txtPlaceOrderPickupTime.setText(timeDisplay);
					mDeliveryOrderTime = timeLong;
				}
			}
		});
	}

	/**
	 * 优惠券、Promotion、LOYALTY CHECK BOX的状态和显示控制
	 */
	private void initCouponPromoLoyaltyCheckbox() {
		// Counts the available discount kinds; e.g. coupons plus promo support without loyalty
		// gives 2, which shows the tab row with the coupon tab selected.
		int showCount = (hasCoupon ? 1 : 0) + (isPromoSupport ? 1 : 0)
				+ (isReachPointArrived ? 1 : 0);
		// With two or more kinds, a tab row is shown. Each tab's click acts only when its checkbox
		// is not already checked, so tapping the active tab does nothing.
		if (showCount >= 2) {
			linCouponPromoCode.setVisibility(View.VISIBLE);
			vMarginLinCouponPromoLoyalty.setVisibility(View.VISIBLE);
			if (hasCoupon) {
				linUseCoupon.setVisibility(View.VISIBLE);
				linUseCoupon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!cbUseCoupon.isChecked())
							showCouponPromoLoyalty(true, false, false);
					}
				});
			} else {
				linUseCoupon.setVisibility(View.GONE);
			}

			if (isPromoSupport) {
				linUsePromoCode.setVisibility(View.VISIBLE);
				linUsePromoCode.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!cbUsePromoCode.isChecked())
							showCouponPromoLoyalty(false, true, false);
					}
				});
			} else {
				linUsePromoCode.setVisibility(View.GONE);
			}

			if (isReachPointArrived) {
				linUseLoyalty.setVisibility(View.VISIBLE);
				linUseLoyalty.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!cbUseLoyalty.isChecked())
							showCouponPromoLoyalty(false, false, true);
					}
				});
			} else {
				linUseLoyalty.setVisibility(View.GONE);
			}

			// Initial tab priority is coupon, then promo, then loyalty.
			if (hasCoupon) {
				showCouponPromoLoyalty(true, false, false);
			} else if (isPromoSupport) {
				showCouponPromoLoyalty(false, true, false);
			} else {
				showCouponPromoLoyalty(false, false, true);
			}

		} else {
			linCouponPromoCode.setVisibility(View.GONE);
			if (showCount == 1) {
				vMarginLinCouponPromoLoyalty.setVisibility(View.VISIBLE);
			} else {
				vMarginLinCouponPromoLoyalty.setVisibility(View.GONE);
			}
			showCouponPromoLoyalty(hasCoupon, isPromoSupport, isReachPointArrived);
		}
	}

	/**
	 * 优惠券、Promotion、LOYALTY 的显示切换
	 */
	private void showCouponPromoLoyalty(boolean showCoupon,
			boolean showPromo, boolean showLoyalty) {
		// Checkboxes and panels follow the flags. Then curCodeType is set to the first true kind,
		// and that kind's stored server result, which may be null, is reapplied so discount, tax
		// and total follow the switch.
		cbUseCoupon.setChecked(showCoupon);
		cbUsePromoCode.setChecked(showPromo);
		cbUseLoyalty.setChecked(showLoyalty);
		linOrderUseCoupon.setVisibility(showCoupon ? View.VISIBLE : View.GONE);
		linOrderUsePromoCode.setVisibility(showPromo ? View.VISIBLE : View.GONE);
		linOrderUseLoyalty.setVisibility(showLoyalty ? View.VISIBLE : View.GONE);

		if (showCoupon) {
			curCodeType = CODE_TYPE_COUPON;
			setSaveDollar(curCodeType, curUsedCouponVO);
		} else if (showPromo) {
			curCodeType = CODE_TYPE_PROMO;
			setSaveDollar(curCodeType, curUsedPromoVO);
		} else if (showLoyalty) {
			curCodeType = CODE_TYPE_LOYALTY;
			setSaveDollar(curCodeType, curUsedLoyaltyVO);
		} else {
			curCodeType = CODE_TYPE_NONE;
			setSaveDollar(curCodeType, null);
		}
	}

	private void initView() {

		vGuide = (GuideView) findViewById(R.id.vGuide);
		layoutCouponPromotionLoyalty = (LinearLayout) findViewById(R.id.layout_coupon_promotion_loyalty);
		relCartDiscount = findViewById(R.id.relCartDiscount);
		txtPlaceorderDiscount = (TextView) findViewById(R.id.txtPlaceorderDiscount);
		txtTitle = (TextView) findViewById(R.id.txtDeliverOrderTitle);
		txtAddress = (TextView) findViewById(R.id.txtDeliverAddress);

		txtSubTotal = (TextView) findViewById(R.id.txtPlaceordersubTotal);
		txtTax = (TextView) findViewById(R.id.txtPlaceorderTax);
		txtTotal = (TextView) findViewById(R.id.txtPlaceOrderTotal);
		txtPlaceOrderPickupTime = (TextView) findViewById(R.id.txtPlaceOrderPickupTime);
		txtPlaceorderDeliver = (TextView) findViewById(R.id.txtPlaceorderDeliver);
		txtStoreDeliveryInfo = (TextView) findViewById(R.id.txtStoreDeliveryInfo);
		btnPlaceOrdercheckout = (Button) findViewById(R.id.btnPlaceOrdercheckout);
		btnPlaceOrdercheckout.setOnClickListener(this);
		btnPlaceOrderContinue = (Button) findViewById(R.id.btnPlaceOrderContinue);
		btnPlaceOrderContinue.setOnClickListener(this);
		vDivide = findViewById(R.id.vDivide);
		// "3" shows both buttons, "2" shows only the restyled continue button, and "1" shows only
		// checkout; any other value leaves the layout defaults. Continue maps to checkValue(1) and
		// checkout to checkValue(2).
		String paymentOption = ServerConfig.getBrandsParamValue(this,
				"PAYMENT_OPTION");
		if ("3".equals(paymentOption)) {
			btnPlaceOrdercheckout.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setVisibility(View.VISIBLE);
			vDivide.setVisibility(View.VISIBLE);
		} else if ("2".equals(paymentOption)) {
			btnPlaceOrdercheckout.setVisibility(View.GONE);
			btnPlaceOrderContinue.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue
					.setTextAppearance(DeliverOrderActivity.this,
							R.style.fonth_sgin_in_style);
			btnPlaceOrderContinue
					.setBackgroundResource(R.drawable.btnd_sign_in);
			vDivide.setVisibility(View.GONE);
		} else if ("1".equals(paymentOption)) {
			btnPlaceOrdercheckout.setVisibility(View.VISIBLE);
			btnPlaceOrderContinue.setVisibility(View.GONE);
			vDivide.setVisibility(View.GONE);
		}

		findViewById(R.id.imvCheckOutDelete).setOnClickListener(this);
		findViewById(R.id.btnApplyPromo).setOnClickListener(this);
		findViewById(R.id.imvCheckOutPromoDelete).setOnClickListener(this);

		// Tapping the address opens the address picker; its result comes back through
		// onActivityResult.
		txtAddress.setOnClickListener(this);
		String storeInfo = mShoppingCarVo.getDeliveryInstruction();
		txtStoreDeliveryInfo.setText(storeInfo);

		txtDeliveryScheduled = (TextView) findViewById(R.id.txtDeliveryScheduled);

		linCheckOutCouponView = (LinearLayout) findViewById(R.id.linCheckOutCouponView);
		linCheckOutCouponView.setOnClickListener(this);
		txtCheckoutSelecCoupon = (TextView) findViewById(R.id.txtCheckoutSelecCoupon);
		txtCheckoutSelecCoupon.setOnClickListener(this);

		rbtDeliveryASAP = (RadioButton) findViewById(R.id.rbtDeliveryASAP);
		rbtDeliveryScheduled = (RadioButton) findViewById(R.id.rbtDeliveryScheduled);
		linAsapOrScheduled = findViewById(R.id.linAsapOrScheduled);
		linScheduledPickUpTime = (LinearLayout) findViewById(R.id.linScheduledPickUpTime);
		linScheduledPickUpTime.setOnClickListener(this);

		linAdvancedPickUpTime = findViewById(R.id.linAdvancedPickUpTime);
		tvAdvancedPickUpDate = (TextView) findViewById(R.id.tvAdvancedPickUpDate);
		tvAdvancedPickUpTime = (TextView) findViewById(R.id.tvAdvancedPickUpTime);
		tvAdvancedPickUpDate.setOnClickListener(this);
		tvAdvancedPickUpTime.setOnClickListener(this);
		linAdvancedPickUpTime.setOnClickListener(this);

		tvInstructionToDriver = (TextView) findViewById(R.id.tvInstructionToDriver);
		etInstructionToDriver = (ImeEditText) findViewById(R.id.etInstructionToDriver);
		// The instruction label and edit field swap places. The field swaps back and copies its
		// text to the label on focus loss, Enter or Back. onKeyPreIme returns false, so the key is
		// still handled normally afterwards.
		tvInstructionToDriver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tvInstructionToDriver.setVisibility(View.GONE);
				etInstructionToDriver.setVisibility(View.VISIBLE);
				etInstructionToDriver.requestFocus();
				etInstructionToDriver.setSelection(etInstructionToDriver
						.getText().length());
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etInstructionToDriver, 0);
			}
		});
		etInstructionToDriver.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					tvInstructionToDriver.setText(etInstructionToDriver.getText()
							.toString());
					tvInstructionToDriver.setVisibility(View.VISIBLE);
					etInstructionToDriver.setVisibility(View.GONE);
				}
			}
		});
		etInstructionToDriver.setOnKeyPreImeListener(new OnKeyPreImeListener() {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK)
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					tvInstructionToDriver.setText(etInstructionToDriver.getText()
							.toString());
					tvInstructionToDriver.setVisibility(View.VISIBLE);
					etInstructionToDriver.setVisibility(View.GONE);
				}
				return false;
			}
		});

		// The listener is registered before the setChecked call below, so that call also updates
		// the time rows if it changes the check state.
		rbtDeliveryASAP
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						showScheduledOrAdvancedTime(!isChecked);
					}
				});

		// With no ASAP button, or for a source-2 cart, a time is mandatory and its row is shown.
		// Otherwise the choice is hidden when timed delivery is off or the time is invalid, and
		// offered with ASAP preselected when neither applies.
		if (mPickTimeVo.getIsShowASAPBtn() == 0
				|| mShoppingCarVo.getSource() == 2) {
			linAsapOrScheduled.setVisibility(View.GONE);
			showScheduledOrAdvancedTime(true);
		} else {
			if (mShoppingCarVo.getTimingDelivery() == 0
					|| mPickTimeVo.isInvalidTime()) {
				linAsapOrScheduled.setVisibility(View.GONE);
			} else {
				linAsapOrScheduled.setVisibility(View.VISIBLE);
				rbtDeliveryASAP.setChecked(true);
			}
		}

		linOrderUseCoupon = (LinearLayout) findViewById(R.id.linOrderUseCoupon);
		linOrderUsePromoCode = (LinearLayout) findViewById(R.id.linOrderUsePromoCode);
		linCouponPromoCode = findViewById(R.id.linCouponPromoCode);
		vMarginLinCouponPromoLoyalty = findViewById(R.id.vMarginLinCouponPromoLoyalty);
		// Used for hints and titles here and by the loyalty popup set up in onCreate after
		// initView returns.
		LOYALTY_NAME = ServerConfig.getBrandsParamValue(this,
				"loyaltyName");

		linOrderUseLoyalty = findViewById(R.id.linOrderUseLoyalty);
		linApplyLoyalty = findViewById(R.id.linApplyLoyalty);
		tvSwitchedLoyalty = (TextView) findViewById(R.id.tvSwitchedLoyalty);
		etInputLoyalty = (EditText) findViewById(R.id.etInputLoyalty);
		String txtUseLoyaltyPoint = getString(R.string.txt_use_loyalty_point,
				LOYALTY_NAME);
		etInputLoyalty.setHint(txtUseLoyaltyPoint);

		btnApplyLoyalty = (Button) findViewById(R.id.btnApplyLoyalty);
		btnApplyLoyalty.setOnClickListener(this);
		tvLoyaltyExpand = (TextView) findViewById(R.id.tvLoyaltyExpand);
		tvLoyaltyExpand.setText(txtUseLoyaltyPoint);
		tvLoyaltyExpand.setOnClickListener(this);
		tvCurrentPoints = (TextView) findViewById(R.id.tvCurrentPoints);

		imvCheckOutLoyaltyDelete = (ImageView) findViewById(R.id.imvCheckOutLoyaltyDelete);
		linCheckOutLoyaltyView = findViewById(R.id.linCheckOutLoyaltyView);
		// Only when REWARD_OPTIONS is "2" does tapping the applied-loyalty summary reopen the
		// reward popup.
		if ("2".equals(ServerConfig.getBrandsParamValue(this,
				"REWARD_OPTIONS")))
			linCheckOutLoyaltyView.setOnClickListener(this);
		imvCheckOutLoyaltyDelete.setOnClickListener(this);
		txtCheckoutLoyaltyTitle = (TextView) findViewById(R.id.txtCheckoutLoyaltyTitle);
		txtCheckoutLoyaltyDiscount = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount);
		txtCheckoutLoyaltyDiscount2 = (TextView) findViewById(R.id.txtCheckoutLoyaltyDiscount2);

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

		linTip = findViewById(R.id.linTip);
		etTip = (EditText) findViewById(R.id.etTip);
		tvTip10 = (TextView) findViewById(R.id.tvTip10);
		tvTip15 = (TextView) findViewById(R.id.tvTip15);
		tvTip20 = (TextView) findViewById(R.id.tvTip20);
		relCartTip = findViewById(R.id.relCartTip);
		txtPlaceorderTip = (TextView) findViewById(R.id.txtPlaceorderTip);

		// When SHOW_TIP is "1", the 15 percent preset (index 1) is preselected and computed from
		// the subtotal. Otherwise the tip UI is hidden and curTip stays 0.
		if ("1".equals(ServerConfig.getBrandsParamValue(this,
				"SHOW_TIP"))) {
			linTip.setVisibility(View.VISIBLE);
			relCartTip.setVisibility(View.VISIBLE);
			initTipChoose(1);
			initTipValue(false, false);
			etTip.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Keeps at most two decimals by deleting the first character beyond them; e.g.
					// "3.456" has a dot at index 1 and three decimals, so delete(4, 5) leaves
					// "3.45". A dot in the first position skips the check.
					String temp = s.toString();
					int posDot = temp.indexOf(".");
					if (posDot > 0 && posDot != temp.length() - 1) {
						if (temp.length() - posDot - 1 > 2) {
							s.delete(posDot + 3, posDot + 4);
						}
					}
					// The text is mutated inside afterTextChanged, so this watcher runs again on
					// the edited text before continuing.
					etTip.setSelection(s.length());
					// 如果为手动输入值时，再到initTipValue时再赋值
					if (!s.toString().equals(
							String.format("%.2f", curTip))) {
						initTipChoose(-1);
						initTipValue(true, false);
					}
				}
			});
			tvTip10.setOnClickListener(this);
			tvTip15.setOnClickListener(this);
			tvTip20.setOnClickListener(this);
		} else {
			linTip.setVisibility(View.GONE);
			relCartTip.setVisibility(View.GONE);
		}

	}

	/**
	 * true shows the advanced or the simple time row depending on the mode; false hides both,
	 * which is the ASAP case.
	 */
	private void showScheduledOrAdvancedTime(boolean show) {
		if (show) {
			if (isAllowAdvancedOrder) {
				linScheduledPickUpTime.setVisibility(View.GONE);
				linAdvancedPickUpTime.setVisibility(View.VISIBLE);
			} else {
				linScheduledPickUpTime.setVisibility(View.VISIBLE);
				linAdvancedPickUpTime.setVisibility(View.GONE);
			}
		} else {
			linScheduledPickUpTime.setVisibility(View.GONE);
			linAdvancedPickUpTime.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示小费值
	 * 
	 * @param input
	 *            是否手动输入
	 */
	private void initTipValue(boolean input, boolean clearEtTip) {
		// Manual input parses the field; unparsable text, including empty, gives 0. Preset input
		// is subtotal × percent rounded by MathUtil.round, e.g. 20.00 × 0.1 = 2.00. The field text
		// it writes matches curTip, so the watcher leaves the preset selected.
		if (input) {
			try {
				curTip = MathUtil.round(Double.parseDouble(etTip.getText()
						.toString()), 2);
			} catch (Exception e) {
				curTip = 0;
			}

		} else {
			if (mShoppingCarVo != null)
				curTip = MathUtil.round(
						mShoppingCarVo.getSubTotal() * curTipPercent, 2);
			// Writing "" makes the watcher see text that differs from curTip formatted, so it runs
			// the manual path, which parses nothing and leaves the tip at 0.
			if (clearEtTip) {
				etTip.setText("");
			} else {
				etTip.setText(String.format("%.2f", curTip));
			}
		}
		txtPlaceorderTip.setText("$" + String.format("%.2f", curTip));
		initTotalText();
	}

	/**
	 * Only a visible checkout button is changed; alpha 80 dims it while disabled.
	 */
	private void enableBtnPlaceOrdercheckout(boolean enable) {
		if (btnPlaceOrdercheckout.getVisibility() == View.VISIBLE) {
			btnPlaceOrdercheckout.getBackground().setAlpha(enable ? 255 : 80);
			btnPlaceOrdercheckout.invalidate();
			btnPlaceOrdercheckout.setEnabled(enable);
		}
	}

	/**
	 * 显示最终总额
	 */
	private void initTotalText() {
		// The fee quote takes priority over the cart's fee. If the active kind has a server
		// result, its payment replaces the cart total; e.g. payment 18.50 + fee 3.00 + tip 2.00 =
		// 23.50. A total of 0 or less disables checkout.
		double deliveryFee = 0;
		if (mDeliveryFeeVO != null) {
			deliveryFee = mDeliveryFeeVO.getDeliveryFee();
		} else if (mShoppingCarVo != null)
			deliveryFee = mShoppingCarVo.getDeliveryFee();
		double total;
		if (curCodeType == CODE_TYPE_COUPON && curUsedCouponVO != null) {
			total = MathUtil.round(
					curUsedCouponVO.getPayment() + deliveryFee + curTip, 2);
		} else if (curCodeType == CODE_TYPE_PROMO && curUsedPromoVO != null) {
			total = MathUtil.round(
					curUsedPromoVO.getPayment() + deliveryFee + curTip, 2);
		} else if (curCodeType == CODE_TYPE_LOYALTY && curUsedLoyaltyVO != null) {
			total = MathUtil.round(
					curUsedLoyaltyVO.getPayment() + deliveryFee + curTip, 2);
		} else {
			total = MathUtil.round(
					mShoppingCarVo.getTotal() + deliveryFee + curTip, 2);

		}
		txtTotal.setText("$" + String.format("%.2f", total));
		enableBtnPlaceOrdercheckout(total > 0);
	}

	/**
	 * 记录选中小费
	 */
	private void initTipChoose(int index) {
		// Indexes outside -1 to 2 change the highlights but leave curTipPercent unchanged.
		COLOR_TIP_CHOOSE = getResources().getColor(R.color.color_tip_select_bg);
		COLOR_TIP_NOT_CHOOSE = getResources().getColor(
				R.color.system_round_bg_color);
		curTipChooseIndex = index;
		tvTip10.setBackgroundColor(curTipChooseIndex == 0 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		tvTip15.setBackgroundColor(curTipChooseIndex == 1 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		tvTip20.setBackgroundColor(curTipChooseIndex == 2 ? COLOR_TIP_CHOOSE
				: COLOR_TIP_NOT_CHOOSE);
		if (curTipChooseIndex == 0) {
			curTipPercent = 0.1;
		} else if (curTipChooseIndex == 1) {
			curTipPercent = 0.15;
		} else if (curTipChooseIndex == 2) {
			curTipPercent = 0.2;
		} else if (curTipChooseIndex == -1) {
			curTipPercent = 0;
		}
	}

	private void initDeleveryFeeTxt() {
		if (mDeliveryFeeVO != null) {
			txtPlaceorderDeliver.setText(mDeliveryFeeVO.getDisplayDeliveryFee());
		} else if (mShoppingCarVo != null)
			txtPlaceorderDeliver
					.setText(mShoppingCarVo.getDisplayDeliveryFee());

	}

	/**
	 * Fills the initial labels from the cart. The discount block is hidden when the original price
	 * exceeds the subtotal, e.g. 25.00 against 22.00.
	 */
	private void initData() {
		if (mShoppingCarVo != null) {
			initDeleveryFeeTxt();
			txtSubTotal.setText(mShoppingCarVo.getDisplaySubTotal());
			if (mShoppingCarVo.getType() == TYPE_DELIVERY) {
				txtTotal.setText(mShoppingCarVo.getDisplayDeliveryTotal());
			} else {
				txtTotal.setText(mShoppingCarVo.getDisplayTotal());
			}
			txtTax.setText(mShoppingCarVo.getDisplayTax());

			if (mShoppingCarVo.getOriginalPrice()
					- mShoppingCarVo.getSubTotal() > 0) {
				layoutCouponPromotionLoyalty.setVisibility(View.GONE);
			} else {
				layoutCouponPromotionLoyalty.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initActionBar() {
		setBarBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backKeyCallBack();
			}
		});
	}

	@Override
	protected void backKeyCallBack() {
		if (vGuide != null && vGuide.getVisibility() == View.VISIBLE) {
			dismissGuide();
		} else {
			this.finish();
		}
	}

	private int curCodeType;

	/**
	 * @param payType
	 *            1 is Prepay, 2 is checkout
	 */
	private void checkValue(final int payType) {
		if (mAddressVo == null) {
			toast(getString(R.string.alertPlaceOrderAddress));
			return;
		} else if (StringUtil.isEmpty(mAddressVo.getAddressId())) {
			toast(getString(R.string.alertPlaceOrderAddress));
			return;
		} else {
			int deliveryType = 1;// ASAP
			if (mPickTimeVo.getIsShowASAPBtn() != 0 && mShoppingCarVo
					.getSource() != 2) {

				if (mShoppingCarVo.getTimingDelivery() == 0) {
					deliveryType = 1;
				} else if (rbtDeliveryASAP.isChecked()) {
					deliveryType = 1;
				} else {
					deliveryType = 2;
				}

			} else {
				// 必选配送时间
				deliveryType = 2;
			}

			// A scheduled order needs a positive time and non-empty labels. The placeholders
			// "Date" and "Time", which are also written after a rejected time, count as unset.
			if (deliveryType == 2) {
				if (isAllowAdvancedOrder) {
					String d = tvAdvancedPickUpDate.getText().toString();
					String t = tvAdvancedPickUpTime.getText().toString();
					if (mDeliveryOrderTime <= 0 || StringUtil.isEmpty(d) || "Date".equals(d)
							|| StringUtil.isEmpty(t) || "Time".equals(t)) {
						toast(getString(R.string.alertPlaceOrderDeliveryTime));
						return;
					}
				} else {
					if (mDeliveryOrderTime <= 0
							|| StringTools.isEmpty(txtPlaceOrderPickupTime.getText().toString())) {
						toast(getString(R.string.alertPlaceOrderDeliveryTime));
						return;
					}
				}
			}

			showProgress("Loading");
			// Cart ids are joined with a trailing comma; e.g. ids 5 and 9 give "5,9,".
			String cartId = "";
			for (int i = 0; i < mShoppingCarVo.getArrCars().size(); i++) {
				CarVo ojOb = mShoppingCarVo.getArrCars().get(i);
				cartId = cartId + ojOb.getCarId() + ",";
			}

			// Only the active kind's identifier is sent; the others stay "" or 0.
			String cId = "";
			String pId = "";
			int point = 0;
			if (curCodeType == CODE_TYPE_COUPON) {
				cId = mShoppingCarVo.getBeUseCouponId();
				if (StringTools.isEmpty(cId))
					cId = "";
			} else if (curCodeType == CODE_TYPE_PROMO) {
				pId = mShoppingCarVo.getBeUsePromoCode();
				if (StringTools.isEmpty(pId))
					pId = "";
			} else if (curCodeType == CODE_TYPE_LOYALTY) {
				point = mShoppingCarVo.getBeUseLoyaltyPoints();
			}
			addOperation(shopService.addOrder(cartId, "", mDeliveryOrderTime,
					payType, mAddressVo.getFirstName(), mAddressVo.getPhone(),
					TYPE_DELIVERY, mAddressVo.getAddressId(), false,
					deliveryType, cId, pId, curTip, mShoppingCarVo.getSource(),
					point, etInstructionToDriver.getText().toString(), new AsyncCallback() {
						@Override
						public void success(Object result, Object id) {
							Response response = Response.parse(result);
							closeProgress();
							if (!SsoCheckUtil.isLoginOtherPhone(result)) {
								// The address name and phone are copied into the cart and the
								// reply is merged through updateData. Pay type 2 goes to checkout;
								// otherwise the app's activities are exited, order history opens
								// and this screen closes.
								if (response.isSuccess()) {
									mShoppingCarVo
											.setFirstName(mAddressVo
													.getFirstName());
									mShoppingCarVo.setPhone(mAddressVo
											.getPhone());
									mShoppingCarVo.updateData(result);
									toast(response.getRespDesc());
									if (payType == 2) {
										OrderNavigator
												.gotoCheckOutActivity(mShoppingCarVo);
									} else {
										QISApplication.getInstance().exit();
										OrderNavigator
												.goToOrderHistoryActivity();
										backKeyCallBack();
									}
								} else {
									// errorType "1" shows a dialog that cannot be cancelled. Its
									// OK clears the time, resets mDeliveryOrderTime and reloads
									// times. Any exception while reading errorType falls back to a
									// plain toast.
									try {
										String errorType = response
												.getParam("errorType")
												.toString();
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
																	sweetAlertDialog
																			.dismiss();
																	if (isAllowAdvancedOrder) {
																		tvAdvancedPickUpDate
																				.setText("Date");
																		tvAdvancedPickUpTime
																				.setText("Time");
																	} else {
																		txtPlaceOrderPickupTime
																				.setText("");
																	}
																	mDeliveryOrderTime = 0;
																	loadTime();
																}
															});
											d.setCancelable(false);
											d.setOnKeyListener(new OnKeyListener() {
												@Override
												public boolean onKey(
														DialogInterface dialog,
														int keyCode,
														KeyEvent event) {
													// Only the search key is consumed, so it cannot act
													// on the dialog while it is open.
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
						}

						@Override
						public void error(Exception ex, Object id) {
							toast(getString(R.string.network_not_available));
							closeProgress();
						}
					}));
		}

	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.btnPlaceOrdercheckout) {
			checkValue(2);

		} else if (arg0.getId() == R.id.btnPlaceOrderContinue) {
			checkValue(1);

		} else if (arg0.getId() == R.id.txtDeliverAddress) {
			ResourceNavigator.gotoDeliveryAddressAct(mAddressVo, REQUEST_CHOOSE_DELIVERY_ADDRESS);

		} else if (arg0.getId() == R.id.linScheduledPickUpTime) {
			loadTime();

		} else if (arg0.getId() == R.id.tvAdvancedPickUpDate) {
			loadTime();

		} else if (arg0.getId() == R.id.tvAdvancedPickUpTime) {
			// Tapping the time opens the time popup only after a date is chosen; otherwise it
			// reloads times, starting at the date popup.
			if (mPopupWindowUtil.hasChoosedDate()) {
				mPopupWindowUtil.showAdvancedTimePW(txtTitle);
			}else {
				loadTime();
			}
		} else if (arg0.getId() == R.id.txtCheckoutSelecCoupon
				|| arg0.getId() == R.id.linCheckOutCouponView) {
			mPopupWindowUtil.showCouponPW(txtCheckoutSelecCoupon);
		} else if (arg0.getId() == R.id.imvCheckOutDelete) {// 选择相应的优惠券后,点击红叉后把优惠券数据置为空
			mCouponVO = null;
			setSaveDollar(CODE_TYPE_COUPON, null);
		} else if (arg0.getId() == R.id.imvCheckOutPromoDelete) {// 同上
			mPromoCodeVO = null;
			setSaveDollar(CODE_TYPE_PROMO, null);
		} else if (arg0.getId() == R.id.btnApplyPromo) {// 点击checkout等按钮后弹出来的界面的提交按钮
			// The promo code is validated against the subtotal and store. A valid code is then
			// priced through loadCouponPromoLoyaltyUse; an empty field does nothing.
			final String code = etPromoCode.getText().toString();
			if (!StringTools.isEmpty(code)) {
				showWaitingProgress();
				addOperation(shopService.checkPromotioncode(code,
						mShoppingCarVo.getSubTotal(),
						mShoppingCarVo.getStoreId(), new AsyncCallback() {
							@Override
							public void success(Object r, Object id) {
								closeProgress();
								PromoCodeVO vo = PromoCodeVO.parseAll(r);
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
			// Only a positive integer is applied, as an ad-hoc reward carrying just the points;
			// non-numeric input is silently ignored.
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
		} else if (arg0.getId() == R.id.tvLoyaltyExpand
				|| arg0.getId() == R.id.linCheckOutLoyaltyView) {
			mPopupWindowUtil.showLoyaltyPW(tvLoyaltyExpand);
		} else if (arg0.getId() == R.id.imvCheckOutLoyaltyDelete) {
			mLoyaltyVO = null;
			setSaveDollar(CODE_TYPE_LOYALTY, null);
		} else if (arg0.getId() == R.id.tvTip10) {
			// The three tip buttons toggle. Tapping the selected preset clears it and empties the
			// field, which sets the tip to 0.
			if (curTipChooseIndex != 0) {
				initTipChoose(0);
				initTipValue(false, false);
			} else {
				initTipChoose(-1);
				initTipValue(false, true);
			}
		} else if (arg0.getId() == R.id.tvTip15) {
			if (curTipChooseIndex != 1) {
				initTipChoose(1);
				initTipValue(false, false);
			} else {
				initTipChoose(-1);
				initTipValue(false, true);
			}
		} else if (arg0.getId() == R.id.tvTip20) {
			if (curTipChooseIndex != 2) {
				initTipChoose(2);
				initTipValue(false, false);
			} else {
				initTipChoose(-1);
				initTipValue(false, true);
			}
		}
	}

	/**
	 * An unparsable or null ALLOW_ADVANCED_ORDER sends 0. On success, source 1 opens the advanced
	 * or simple popup, source 2 opens the catering dialog, and other sources show nothing.
	 */
	private void loadTime() {
		showProgress("Loading Time");
		int allowAdvancedOrder = 0;
		try {
			allowAdvancedOrder = Integer.parseInt(strAllowAdvancedOrder);
		} catch (Exception e) {
		}

		addOperation(shopService.getPickupTime(
				mShoppingCarVo.getStoreId(),
				String.valueOf(mShoppingCarVo.getType()),
				mShoppingCarVo.getSource(), allowAdvancedOrder, mIsContinue,
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							PickTimeVO vo = PickTimeVO.parseVO(result,
									isAllowAdvancedOrder, mShoppingCarVo
											.getSource());
							if (vo.isSuccess()) {
								// The new pick-time data replaces the old, and the loyalty popup's
								// balance is refreshed to match.
								mPickTimeVo = vo;
								mPopupWindowUtil
										.setLoyaltyPoint(mPickTimeVo
												.getPoint());
								if (mShoppingCarVo.getSource() == 1) {
									if (isAllowAdvancedOrder) {
										mPopupWindowUtil
												.showAdvancedDatePW(
														txtTitle, vo);
									} else {
										mPopupWindowUtil
												.showPickupTimePW(
														txtTitle, vo);
									}
								} else if (mShoppingCarVo.getSource() == 2) {
									initCateringTimeDialog(vo);
								}
							} else {
								toast(vo.getRespDesc());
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

	/**
	 * Set by loadCoupon before initCouponPromoLoyaltyCheckbox reads it.
	 */
	private boolean hasCoupon = false;

	private void getDefaultAddress() {
		showProgress("Loading data");
		addOperation(addressService
				.getDefaultAddress(new AsyncCallback() {
					@Override
					public void success(Object result, final Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							// An unsuccessful parse becomes null, so the handler shows the address
							// prompt and the cart's delivery fee.
							mAddressVo = DeliveryAddressVO.parseAll(result);
							if (!mAddressVo.isSuccess())
								mAddressVo = null;
							// The refresh is done by h's case 1, the same path onActivityResult
							// uses.
							h.sendEmptyMessage(1);
						}

					}

					@Override
					public void error(Exception ex, final Object id) {

						closeProgress();
					}
				}));

	}

	private EditText etInputLoyalty;
	/**
	 * Kept so setSaveDollar can remove the previous watcher before adding a new one; without that,
	 * repeated calls would stack watchers on the field.
	 */
	private TextWatcher loyaltyWatcher;

	/**
	 * Pairs with getStoreDeliveryFeeComplete: whichever reply arrives second starts the guide.
	 */
	private boolean loadCouponCompleted = false;

	private TextView tvCurrentPoints;

	/**
	 * The flag is cleared first. Only a successful reply sets it and builds the discount panels,
	 * so after a failure the discount section is never initialised.
	 */
	private void loadCoupon() {
		showProgress("Loading coupon...");
		loadCouponCompleted = false;
		addOperation(shopService.loadCoupon(true, mShoppingCarVo.getStoreId(),
				1, 15, new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							if (response.isSuccess()) {
								loadCouponCompleted = true;
								List<CouponVO> coupons = CouponVO.parseAll(response);
								if (coupons.isEmpty()) {
									hasCoupon = false;
									initCouponPromoLoyaltyCheckbox();

									if (getStoreDeliveryFeeComplete)
										startGuideRunnable();
								} else {
									hasCoupon = true;
									initCouponPromoLoyaltyCheckbox();
									mPopupWindowUtil.initCouponPage(coupons);

									if (getStoreDeliveryFeeComplete)
										startGuideRunnable();
								}
							} else {
								toast(response.getRespDesc());
							}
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
	 * Converts points to dollars as points ÷ points per dollar, e.g. 250 at 100 per dollar shows
	 * "($2.50)". Values above the subtotal show the subtotal instead, and unparsable text shows
	 * "($0.00)".
	 */
	private void initLoyaltySwitchValue(String s) {
		try {
			if (StringTools.isEmpty(s)) {
				tvSwitchedLoyalty.setText("($0.00)");
			} else {
				int curSwitchPoint = Integer.parseInt(s);
				double switchedValue = (double) (curSwitchPoint)
						/ mPickTimeVo.getPointsOfPerDollar();
				if (switchedValue > mShoppingCarVo.getSubTotal()) {
					tvSwitchedLoyalty.setText("("
							+ mShoppingCarVo.getDisplaySubTotal() + ")");
				} else {
					tvSwitchedLoyalty.setText("($"
							+ String.format("%.2f", MathUtil.round(
									switchedValue, 2)) + ")");
				}
			}

		} catch (Exception e) {
			tvSwitchedLoyalty.setText("($0.00)");
		}
	}

	/**
	 * 将优惠设置到shoppingCartVo中
	 * 
	 * @param codeType
	 *            1是优惠券,2是促销码,3是积分
	 */
	private void setSaveDollar(int codeType,
			BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo) {
		if (codeType == CODE_TYPE_PROMO) {
			curUsedPromoVO = usedCouponPromoLoyaltyVo;
			if (mPromoCodeVO != null) {
				linCheckOutPromoView.setVisibility(View.VISIBLE);
				linInputPromo.setVisibility(View.GONE);
				txtCheckoutPromoTitle.setText(mPromoCodeVO.getCode());
				txtCheckoutPromoDiscount.setText(getString(
						R.string.txtPromoDiscount,
						mPromoCodeVO.getDiscount()));
				relCartDiscount.setVisibility(View.VISIBLE);
				mShoppingCarVo.setBeUsePromoCode(mPromoCodeVO
						.getPromotionId());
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
				linCheckOutCouponView.setVisibility(View.GONE);
				txtCheckoutSelecCoupon.setVisibility(View.VISIBLE);
				relCartDiscount.setVisibility(View.GONE);
				mShoppingCarVo.setBeUseCouponId("");
			}
		} else if (codeType == CODE_TYPE_LOYALTY) {
			curUsedLoyaltyVO = usedCouponPromoLoyaltyVo;
			tvCurrentPoints.setVisibility(View.VISIBLE);
			tvCurrentPoints.setText(getString(
					R.string.txt_current_loyalty_point, LOYALTY_NAME, ""
							+ mPickTimeVo.getPoint()));
			// Loyalty is shown as applied only when both the user's selection and a server result
			// exist.
			if (mLoyaltyVO != null && usedCouponPromoLoyaltyVo != null) {
				linCheckOutLoyaltyView.setVisibility(View.VISIBLE);
				linApplyLoyalty.setVisibility(View.GONE);
				txtCheckoutLoyaltyTitle.setText(mLoyaltyVO.getPts() + " "
						+ LOYALTY_NAME);
				if ("1".equals(ServerConfig.getBrandsParamValue(this,
						"REWARD_OPTIONS"))) {
					txtCheckoutLoyaltyDiscount.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount2.setVisibility(View.GONE);
					txtCheckoutLoyaltyDiscount
							.setText("("
									+ usedCouponPromoLoyaltyVo.getDisplayDiscount()
									+ ")");
				} else {
					txtCheckoutLoyaltyDiscount2.setVisibility(View.VISIBLE);
					txtCheckoutLoyaltyDiscount.setVisibility(View.GONE);
					txtCheckoutLoyaltyDiscount2
							.setText("("
									+ usedCouponPromoLoyaltyVo
											.getDisplayDiscount() + ")");
				}
				mShoppingCarVo.setBeUseLoyaltyPoints(mLoyaltyVO.getPts());
				relCartDiscount.setVisibility(View.VISIBLE);
			} else {
				mShoppingCarVo.setBeUseLoyaltyPoints(0);
				linApplyLoyalty.setVisibility(View.VISIBLE);
				if ("1".equals(ServerConfig.getBrandsParamValue(this,
						"REWARD_OPTIONS"))) {
					etInputLoyalty.setVisibility(View.VISIBLE);
					tvSwitchedLoyalty.setVisibility(View.VISIBLE);
					// Points needed for the whole subtotal are rounded up, e.g. 12.25 × 10 = 122.5
					// becomes 123, then capped at the balance.
					double douSubPoint = mShoppingCarVo.getSubTotal()
							* mPickTimeVo.getPointsOfPerDollar();
					int intSubPoint = (int) douSubPoint;
					if (douSubPoint > intSubPoint)
						intSubPoint++;
					if (intSubPoint > mPickTimeVo.getPoint()) {
						intSubPoint = mPickTimeVo.getPoint();
					}
					maxSwitchLoyalty = intSubPoint;
					initLoyaltySwitchValue(etInputLoyalty.getText().toString());

					// removeTextChangedListener is called with the old watcher first, so only one
					// watcher is ever attached.
					etInputLoyalty.removeTextChangedListener(loyaltyWatcher);
					loyaltyWatcher = new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s,
								int start, int before, int count) {
						}

						@Override
						public void beforeTextChanged(
								CharSequence s, int start, int count,
								int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							try {
								int va = Integer.parseInt(s.toString());

								// Input above the maximum is replaced by the maximum. That setText
								// runs this watcher again with a value that passes, and the cursor
								// is moved to the end.
								if (va > maxSwitchLoyalty) {
									etInputLoyalty
											.setText("" + maxSwitchLoyalty);
									initLoyaltySwitchValue(""
											+ maxSwitchLoyalty);
								} else {
									initLoyaltySwitchValue(s.toString());
								}
								if (s.toString().length() > 0) {
									Selection.setSelection(s, s.toString()
											.length());
								}

							} catch (Exception e) {
								initLoyaltySwitchValue(etInputLoyalty.getText()
										.toString());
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

		if (usedCouponPromoLoyaltyVo != null) {
			txtPlaceorderDiscount.setText("("
					+ usedCouponPromoLoyaltyVo.getDisplayDiscount()
					+ ")");
			txtTax.setText(usedCouponPromoLoyaltyVo.getDisplayTax());
		} else {
			txtPlaceorderDiscount.setText("");
			txtTax.setText(mShoppingCarVo.getDisplayTax());
		}

		// A preset tip is recomputed from the subtotal. Both branches end in initTotalText, so the
		// total reflects the new discount.
		if (curTipChooseIndex >= 0) {
			initTipChoose(curTipChooseIndex);
			initTipValue(false, false);
		} else {
			initTotalText();
		}

		TextView txtPlaceorderDiscountTitle = (TextView) findViewById(R.id.txtPlaceorderDiscountTitle);
		// The discount row is titled with the loyalty name for points and with the generic
		// discount label otherwise.
		if (codeType == CODE_TYPE_LOYALTY) {
			txtPlaceorderDiscountTitle.setText(LOYALTY_NAME);
		} else {
			txtPlaceorderDiscountTitle.setText(getString(R.string.txt_shopping_cart_discount));
		}

	}

	/**
	 * 用户选择优惠券，促销码，LOYALTY后跳转下面的方法
	 */
	private void loadCouponPromoLoyaltyUse(final int codeType) {
		String id = "";
		int points = 0;
		if (codeType == CODE_TYPE_COUPON) {
			if (mCouponVO == null)
				return;
			id = mCouponVO.getFavoriteId();
		} else if (codeType == CODE_TYPE_PROMO) {
			if (mPromoCodeVO == null)
				return;
			id = mPromoCodeVO.getPromotionId();
		} else {
			if (codeType != CODE_TYPE_LOYALTY || mLoyaltyVO == null)
				return;
			points = mLoyaltyVO.getPts();
		}
		showProgress("Loading");
		addOperation(shopService.getCouponPromoLoyaltyUse(codeType, id,
				TYPE_DELIVERY, 0.0, points, "", new AsyncCallback() {
					@Override
					public void success(Object result, final Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							BeUsedCouponPromoLoyaltyVO usedCouponPromoLoyaltyVo = BeUsedCouponPromoLoyaltyVO
									.parseAll(result);
							if (usedCouponPromoLoyaltyVo.isSuccess()) {
								setSaveDollar(codeType, usedCouponPromoLoyaltyVo);
								curCodeType = codeType;
							} else {
								toast(usedCouponPromoLoyaltyVo.getRespDesc());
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; any OK result carrying data is read as the chosen
		// address and refreshed through h.
		if (Activity.RESULT_OK == resultCode && data != null) {
			mAddressVo = (DeliveryAddressVO) data
					.getSerializableExtra("deliveryAddressVO");
			h.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Builds the launch intent with the current activity as context, carrying the cart, pick-time
	 * data and continue flag under the keys onCreate reads.
	 */
	public static Intent createIntent(ShoppingCarVO spco,
			PickTimeVO pto, int isContinue) {
		Intent intent = new Intent(App.getCurrentActivity(),
				DeliverOrderActivity.class);
		intent.putExtra(EXTRA_CARTEGORY, spco);
		intent.putExtra(EXTRA_PICKUPTIMEVO, pto);
		intent.putExtra(EXTRA_ISCONTINUE, isContinue);
		return intent;
	}
}
