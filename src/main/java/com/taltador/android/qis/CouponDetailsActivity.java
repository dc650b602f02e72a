/*
 * Shows one coupon's details and drives its save and redeem flows. Whether the coupon is one of
 * the user's own is read from the launch intent, and that choice decides which service endpoints
 * are called and which id is sent. The detail request runs once, on the first onResume. Its parsed
 * CouponVO is stored in mCoupon and used by the tabs and every later action. Redeeming first calls
 * the service with "0" and an empty store id. On success, ServerConfig.STORE_TYPE 1 makes a second
 * call with "1" and the user's single store id; any other type opens a store picker.
 */
package com.taltador.android.qis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.push.NotifyHelper;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UseCouponVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

/**
 * Also handles the description tabs and the three click targets. Sign-in detours are remembered in
 * flags and picked up again in onResume.
 */
public class CouponDetailsActivity extends AppActivity implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private static final String EXTRA_COUPON_ID = "extra_coupon_id";
	private static final String EXTRA_IS_MY_COUPON = "extra_is_my_coupon";
	private static final String EXTRA_WHERE = "extra_where";

	/**
	 * Holds the most recently created instance so closeCouponDetail can finish it from a static
	 * context. onDestroy sets it back to null.
	 */
	private static Activity instance;

	private String couponId;

	private TextView tvCouponTitle;
	private TextView tvDiscount;
	private TextView tvOfferValid;
	private TextView tvContent;
	private ImageView ivLogo;
	private Button btnRedeem;
	private Button btnLaterUse;
	private RadioGroup rgDesc;	
	private View viewCouponTabCursor1;
	private View viewCouponTabCursor2;
	private View viewCouponTabCursor3;
	private LinearLayout linGotoStore;
	/**
	 * True only when the intent flag says so. It then selects myCouponDetail and useFav, keyed by
	 * the favourite id, instead of couponDetail and useCoupon, keyed by the coupon id. It also
	 * hides the use-later button.
	 */
	private boolean isMyCoupon;

	private String where;

	/**
	 * Stays null until a successful detail response arrives. The tab listener and the store link
	 * read it, so they are wired or guarded with that in mind.
	 */
	private CouponVO mCoupon;

	/**
	 * Set when use-later is tapped while signed out. onResume then adds the favourite once the
	 * session reports a login.
	 */
	private boolean signinForFav = false;
	/**
	 * Set when redeem is tapped while signed out. onResume then shows the redeem confirmation
	 * once, whether or not the user signed in.
	 */
	private boolean useCoupon = false;

	private static final int REQUEST_CODE_SIGNIN_FAV = 3001;
	/**
	 * Request code passed to the store picker when STORE_TYPE is not 1.
	 */
	public static final int REQUEST_CODE_SELECT_STORE = 4001;

	private CouponService couponService = RESTfulClient.getInstance().getClientProxy(
			CouponService.class);

	/**
	 * Makes the detail request happen only on the first onResume, not on every return to the
	 * screen.
	 */
	private boolean isInit = true;

	/**
	 * Reads the launch extras before building views. The detail data is fetched later, in
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon_details);

		instance = this;
		couponId = getIntent().getStringExtra(EXTRA_COUPON_ID);
		isMyCoupon = getIntent().getBooleanExtra(EXTRA_IS_MY_COUPON, false);
		where = getIntent().getStringExtra("where");
		initActionBar();
		initView();
	}

	private void initView() {
		tvCouponTitle = (TextView) findViewById(R.id.tvCouponTitle);
		tvDiscount = (TextView) findViewById(R.id.tvDiscount);
		tvOfferValid = (TextView) findViewById(R.id.tvOfferValid);
		tvContent = (TextView) findViewById(R.id.tvContent);
		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		btnRedeem = (Button) findViewById(R.id.btnRedeem);
		btnLaterUse = (Button) findViewById(R.id.btnUseLater);
		rgDesc = (RadioGroup) findViewById(R.id.rgDesc);
		linGotoStore = (LinearLayout) findViewById(R.id.linCouponDetailToStore);
		linGotoStore.setOnClickListener(this);
		viewCouponTabCursor1 = findViewById(R.id.viewCouponTabCursor1);
		viewCouponTabCursor2 = findViewById(R.id.viewCouponTabCursor2);
		viewCouponTabCursor3 = findViewById(R.id.viewCouponTabCursor3);

		// The store link is hidden for store type 1 and shown for every other value.
		if (ServerConfig.STORE_TYPE != 1) {
			linGotoStore.setVisibility(View.VISIBLE);
		} else {
			linGotoStore.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the detail endpoint by isMyCoupon; both branches end in the same parsing and initData.
	 */
	private void loadCoupon() {
		if (isMyCoupon) {
			loadMyCoupon();
		} else {
			loadData();
		}
	}

	private void loadData() {
		showWaitingProgress();
		addOperation(couponService.couponDetail(couponId,
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// A response flagged by isLoginOtherPhone is dropped without parsing or a
						// toast. Otherwise a failed status shows the server's description.
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							CouponVO coupon = CouponVO.parseDetail(result);
							if (coupon.isSuccess()) {
								initData(coupon);
							} else {
								toast(coupon.getRespDesc());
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
	 * Same handling as loadData, but calls the my-coupon detail endpoint.
	 */
	private void loadMyCoupon() {
		showWaitingProgress();
		addOperation(couponService.myCouponDetail(couponId,
				new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							CouponVO coupon = CouponVO.parseDetail(result);
							if (coupon.isSuccess()) {
								initData(coupon);
							} else {
								toast(coupon.getRespDesc());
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
	 * Stores the coupon and fills the fixed fields. Server-supplied button captions replace the
	 * layout defaults only when they are non-empty.
	 */
	private void initData(CouponVO coupon) {
		this.mCoupon = coupon;
		// The listener is attached only now, because onCheckedChanged dereferences mCoupon.
		rgDesc.setOnCheckedChangeListener(this);
		if (!StringUtil.isEmpty(coupon.getSaveBtnDesc())) {
			btnLaterUse.setText(coupon.getSaveBtnDesc());
		}
		if (!StringUtil.isEmpty(coupon.getRedeemBtnDesc())) {
			btnRedeem.setText(coupon.getRedeemBtnDesc());
		}
		tvCouponTitle.setText(mCoupon.getName());
		tvDiscount.setText(mCoupon.getDiscountInfo());
		tvOfferValid.setText(getString(R.string.tvOfferValidValue,
				mCoupon.getValidBeginDate(), mCoupon.getValidEndDate()));
		// Checking the first tab after the listener is attached fires onCheckedChanged, which
		// fills tvContent with the description.
		rgDesc.check(R.id.rbDesc);

		String logo = mCoupon.getLogoUrl();
		if (StringTools.isEmpty(logo)) {
			// Errors from setting the placeholder image are ignored, so the rest of initData still
			// runs.
			try {
				ivLogo.setImageResource(R.drawable.no_image);
			} catch (Exception e) {

			}
		} else {
			loadImage(mCoupon.getLogoUrl(), ivLogo);
		}

		// My-coupon views get no use-later button. The redeem button is wired in both cases.
		if (isMyCoupon) {
			btnLaterUse.setVisibility(View.GONE);
		} else {
			btnLaterUse.setVisibility(View.VISIBLE);
			btnLaterUse.setOnClickListener(this);
		}
		btnRedeem.setOnClickListener(this);
	}

	/**
	 * 初始化actionbar
	 */
	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
	}

	/**
	 * Each tab writes its text into the shared tvContent. It highlights its own cursor view and
	 * clears the other two by setting background resource 0. An id outside the three tabs changes
	 * nothing.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rbDesc) {
			tvContent.setText(mCoupon.getDescription());
			viewCouponTabCursor1
					.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
			viewCouponTabCursor2.setBackgroundResource(0);
			viewCouponTabCursor3.setBackgroundResource(0);
		
		} else if (checkedId == R.id.rbFinePrint) {
			tvContent.setText(mCoupon.getFinePrint());
			viewCouponTabCursor2
					.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
			viewCouponTabCursor1.setBackgroundResource(0);
			viewCouponTabCursor3.setBackgroundResource(0);
		} else if (checkedId == R.id.rbDisclaimer) {
			tvContent.setText(mCoupon.getDisclaimer());
			viewCouponTabCursor3
					.setBackgroundResource(R.color.system_sign_in_bg_color_normal);
			viewCouponTabCursor2.setBackgroundResource(0);
			viewCouponTabCursor1.setBackgroundResource(0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears the coupon notification count only when the entry value is "push".
		if ("push".equals(where)) {
			NotifyHelper.clearCouponCount(this);
		}

		if (isInit) {
			loadCoupon();
			isInit = false;
		}

		// Resumes at most one pending action per onResume. A pending favourite takes priority, and
		// the redeem flag is checked only when no favourite is pending.
		if (signinForFav) {
			SessionManager session = SessionManager.getInstance(this);
			if (session.isLogin()) {
				addFav();
				signinForFav = false;
			}
		} else if (useCoupon) {
			SessionManager session = SessionManager.getInstance(this);
			if (session.isLogin()) {
				App.buildSweetDialog()
						.setContentText(
								getString(R.string.coupon_redeem_confirm))
						.setCancelText(getString(R.string.btnNo))
						.showCancelButton(true)
						.setConfirmText(getString(R.string.btnYes))
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {

									@Override
									public void onClick(
											SweetAlertDialog sweetAlertDialog) {
										useCoupon();
									}
								}).show();
			}
			useCoupon = false;
		}
	}

	/**
	 * A non-OK result for either request code cancels the matching pending action, so onResume has
	 * nothing to act on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1001:
			if (RESULT_OK != resultCode) {
				useCoupon = false;
			}
			break;
		case REQUEST_CODE_SIGNIN_FAV:
			if (RESULT_OK != resultCode) {
				signinForFav = false;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Redeem and use-later both require a session. When signed out, they set their pending flag
	 * and open sign-in instead of calling the service.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnRedeem) {
			SessionManager session = SessionManager.getInstance(this);
			if (session.isLogin()) {
				App.buildSweetDialog()
						.setContentText(
								getString(R.string.coupon_redeem_confirm))
						.setCancelText(getString(R.string.btnNo))
						.showCancelButton(true)
						.setConfirmText(getString(R.string.btnYes))
						.setConfirmClickListener(
								new SweetAlertDialog.OnSweetClickListener() {

									@Override
									public void onClick(
											SweetAlertDialog sweetAlertDialog) {
										useCoupon();
									}
								}).show();
			} else {
				useCoupon = true;
				BaseNavigator.goToSignInActivity();
			}
		} else if (v.getId() == R.id.btnUseLater) {
			SessionManager session = SessionManager.getInstance(this);
			if (session.isLogin()) {
				addFav();
			} else {
				signinForFav = true;
				BaseNavigator.goToSignInActivity();
			}
		} else if (v.getId() == R.id.linCouponDetailToStore) {
			// Opening the store page drops any pending redeem.
			useCoupon = false;
			// Store type 1 opens a detail activity found by class name; if that class is missing,
			// the stack trace is printed and nothing opens. Other types open the participating
			// stores for the loaded coupon, and nothing happens while mCoupon is null.
			if (ServerConfig.STORE_TYPE == 1) {
				try {
					Intent intent = new Intent(App.getCurrentActivity(),Class.forName("com.taltador.android.qis.qisStoreDetailAct"));
					intent.setAction("store");
					startActivity(intent);
					
				} catch (ClassNotFoundException e) {
					
					e.printStackTrace();
				}
			} else if (mCoupon != null) {
				CouponNavigator.goToCouponParticipatingStoresActivity(mCoupon.getCouponId());
			}

		}
	}

	/**
	 * Finishes first. Going to the desktop also requires the entry value "push" and
	 * App.isStartApp() to return false.
	 */
	@Override
	protected void backKeyCallBack() {
		finish();
		if ("push".equals(where) && !App.isStartApp()) {
			BaseNavigator.gotoDesktopActivity();
		}
	}

	/**
	 * Clears the pending flag before the request, so a later onResume does not add the favourite
	 * twice. Success and failure both end in a toast of the server's description.
	 */
	private void addFav() {
		signinForFav = false;
		showProgress("Loading data");

		addOperation(couponService.addFav(mCoupon.getCouponId(),
				new AsyncCallback() {
					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							UseCouponVO useVO = UseCouponVO.parseVO(result);

							toast(useVO.getRespDesc());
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
	 * Clears the pending flag and starts the first redeem call with an empty store id.
	 */
	private void useCoupon() {
		useCoupon = false;
		if (isMyCoupon) {
			useMyCoupon("");
		} else {
			useNormalCoupon("");
		}
	}

	/**
	 * First redeem call for a coupon that is not the user's own, keyed by coupon id with "0".
	 */
	private void useNormalCoupon(String storeId) {
		showProgress("Loading data");
		addOperation(couponService.useCoupon(mCoupon.getCouponId(), "0",
				storeId, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							// On success with store type 1, goRedeem issues the second call with
							// the user's store. Other types open the store picker with
							// REQUEST_CODE_SELECT_STORE.
							if (response.isSuccess()) {
								if (ServerConfig.STORE_TYPE == 1) {
									goRedeem(vo);
								} else {
									CouponNavigator.goToCouponStoresActivity(
											mCoupon, isMyCoupon,
											REQUEST_CODE_SELECT_STORE);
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
	 * Same first call as useNormalCoupon, but through useFav keyed by the coupon's favourite id.
	 */
	private void useMyCoupon(String storeId) {
		showProgress("Loading data");
		addOperation(couponService.useFav(mCoupon.getFavoriteId(), "0",
				storeId, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							if (response.isSuccess()) {
								if (ServerConfig.STORE_TYPE == 1) {
									goRedeem(vo);
								} else {
									CouponNavigator.goToCouponStoresActivity(
											mCoupon, isMyCoupon,
											REQUEST_CODE_SELECT_STORE);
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
	 * The vo argument is not read. The store id comes from the signed-in user's single store, and
	 * isMyCoupon again picks useFav or useCoupon.
	 */
	private void goRedeem(UseCouponVO vo) {
		if (isMyCoupon) {
			useRedeemMyCoupon(SessionManager.getInstance(this).getUser()
					.getSingleStoreId());
		} else {
			useRedeemCoupon(SessionManager.getInstance(this).getUser()
					.getSingleStoreId());
		}
	}

	/**
	 * Second redeem call, with "1" and a real store id.
	 */
	private void useRedeemCoupon(String storeId) {
		showProgress("Loading data");
		addOperation(couponService.useCoupon(mCoupon.getCouponId(), "1",
				storeId, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							// On success it opens the redemption screen with the response and the
							// coupon, then finishes this screen.
							if (response.isSuccess()) {
								CouponNavigator.goToCouponRedemption(vo,
										mCoupon);
								// closeCouponDetail finishes whatever instance is stored, which
								// can be an instance other than this one. The explicit finish
								// after it makes sure this one closes as well.
								CouponDetailsActivity.closeCouponDetail();
								CouponDetailsActivity.this.finish();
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
	 * Same second step as useRedeemCoupon, but for my coupons via useFav and the favourite id.
	 */
	private void useRedeemMyCoupon(String storeId) {
		showProgress("Loading data");
		addOperation(couponService.useFav(mCoupon.getFavoriteId(), "1",
				storeId, new AsyncCallback() {

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						if (!SsoCheckUtil.isLoginOtherPhone(result)) {
							Response response = Response.parse(result);
							UseCouponVO vo = UseCouponVO.parseVO(result);
							if (response.isSuccess()) {
								CouponNavigator.goToCouponRedemption(vo,
										mCoupon);
								CouponDetailsActivity.closeCouponDetail();
								CouponDetailsActivity.this.finish();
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
	 * Does nothing when no instance is live. Otherwise finishes the latest one created.
	 */
	public static void closeCouponDetail() {
		if (instance != null) {
			instance.finish();
		}
	}

	/**
	 * Releases the static reference so closeCouponDetail cannot reach a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	/**
	 * Convenience overload that builds the intent from App.getCurrentActivity().
	 */
	public static Intent createIntent(String couponId, String where) {
		Intent intent = createIntent(App.getCurrentActivity(), couponId, where);
		return intent;
	}

	/**
	 * Stores the coupon id and entry value. Only the exact value "mycoupon" marks the coupon as
	 * the user's own. For example, "push" or null both give false.
	 */
	public static Intent createIntent(Context context, String couponId,
			String where) {
		Intent intent = new Intent(context, CouponDetailsActivity.class);
		intent.putExtra(EXTRA_COUPON_ID, couponId);
		intent.putExtra(EXTRA_WHERE, where);

		if ("mycoupon".equals(where)) {
			intent.putExtra(EXTRA_IS_MY_COUPON, true);
		} else {
			intent.putExtra(EXTRA_IS_MY_COUPON, false);
		}
		return intent;
	}

}
