/*
 * Shows a paged, pull-to-refresh list of coupons fetched from CouponService, optionally filtered
 * by a chosen store and by the device's rounded latitude and longitude. On resume it either starts
 * a GpsService location request with a 10-second fallback timer or, when neither the GPS nor the
 * network provider is enabled, loads at once without a location. The fix listener, the timer and
 * the refresh controls all end in loadData, which shares the Page, storeId and currenLatlng fields
 * with them. A selected store arrives through the result callbacks, which set store and
 * isFromStores, and onResume applies it through initStore before reloading.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.GpsService.GpsListener;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.utils.ImageSize;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.qiscoupon.OnTabActivityResultListener;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.math.BigDecimal;
import java.util.List;

public class CouponActivity extends AppActivity implements
		OnTabActivityResultListener {
	/**
	 * Holds the loaded entries and the current page number; the adapter is built over
	 * page.getEntries() and redraws when updateList calls notifyDataSetChanged.
	 */
	private Page<CouponVO> page = new Page<CouponVO>();
	private SimpleListAdapter<CouponVO> adapter;
	private PullToRefreshListView lvCoupons;
	private View btnRefresh, layoutEmpty;
	private TextView tvEmpty, tvCategory;
	private static final int REQUEST_CODE_STORES = 2001;
	/**
	 * An empty id means no store filter; initStore resets it to empty whenever store is null.
	 */
	private String storeId = "";
	private CouponService couponService = RESTfulClient.getInstance()
			.getClientProxy(CouponService.class);
	private Button btnAll;
	private View viewCouponLine;
	private Boolean isHead = false;
	/**
	 * Either "lat,lon" with six decimals or empty until a non-zero fix arrives; it is sent both to
	 * allCouponList and to store selection.
	 */
	private String currenLatlng = "";
	/**
	 * Becomes true once a fix has been received after the latest loadGpsData; the fallback timer
	 * and updateList read it.
	 */
	private boolean isGetGPS = false;
	/**
	 * Runs the fallback timer on the main thread; onPause and every new timer clear its pending
	 * callbacks first.
	 */
	private final Handler gpsHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		initActionBar();
		initView();
		// The location tip is offered only when both providers are off; toastView still hides it
		// if the user dismissed it before.
		if (!getGpsEndable()) {
			toastView(true);
		} else {
			toastView(false);
		}
	}

	/**
	 * True when either the GPS or the network provider is enabled, so network-only positioning
	 * also counts.
	 */
	private boolean getGpsEndable() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Used only on the first resume; it follows the same choice between waiting for a fix and
	 * loading at once as later resumes.
	 */
	private void detectGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			this.waitSecond(10);
		} else {
			isGetGPS = false;
			this.loadData(true);
		}
		isHead = true;
	}

	/**
	 * The tip text depends on ServerConfig.STORE_TYPE, and closing the tip stores false under
	 * "couponToast", so it stays hidden on later visits.
	 */
	private void toastView(boolean needShow) {
		final LinearLayout mTxtRQToast = (LinearLayout) this
				.findViewById(R.id.txtLoyaltyToast);
		TextView txtCouponToast = (TextView) this
				.findViewById(R.id.txtCouponToast);
		if (ServerConfig.STORE_TYPE == 1) {
			txtCouponToast.setText(R.string.txtCouponToastGPS);
		} else {
			txtCouponToast.setText(R.string.txtCouponToastGPS_morestore);
		}
		Button mBtnTosatClose = (Button) this
				.findViewById(R.id.btnLoyaltyToastDel);
		mBtnTosatClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferencesUtils.getInstent(CouponActivity.this)
						.setBooleanSP("couponToast", false);
				mTxtRQToast.setVisibility(View.GONE);

			}
		});
		if (needShow
				&& SharedPreferencesUtils.getInstent(this).getBooleanSP(
						"couponToast")) {

			mTxtRQToast.setVisibility(View.VISIBLE);
		} else {

			mTxtRQToast.setVisibility(View.GONE);
		}
	}

	// Loads without a location if no fix has arrived after the given delay.
	private void waitSecond(int second) {
		this.loadGpsData();
		// The delay is given in seconds, so 10 becomes 10000 ms. A new call replaces a pending timer.
		gpsHandler.removeCallbacksAndMessages(null);
		gpsHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				GpsService.getInstance().stopGetLocation();
				// If the fix listener has already set isGetGPS and loaded, the timer only stops
				// location updates and skips a second load.
				if (!isGetGPS) {
					CouponActivity.this.loadData(true);
				}
			}
		}, second * 1000);
	}

	/**
	 * Resets isGetGPS, starts location updates and shows the waiting progress before registering
	 * the listener; with no provider enabled it falls back to a load without location.
	 */
	private void loadGpsData() {
		isGetGPS = false;
		GpsService.getInstance().startGetLocation();
		showWaitingProgress();
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			this.logDebug("Load GPS data");
			GpsService.getInstance().setGpsListener(new GpsListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (GpsService.getInstance().hasLocation()) {
						isGetGPS = true;
						Location mLocation = GpsService.getInstance()
								.getLocation();
						double lat = mLocation.getLatitude();
						// BigDecimal takes the exact double and rounds half-up to six places, so
						// 37.42199836 becomes 37.421998.
						BigDecimal bd = new BigDecimal(lat);
						lat = bd.setScale(6, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						double lon = mLocation.getLongitude();
						BigDecimal bd1 = new BigDecimal(lon);
						lon = bd1.setScale(6, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						// A 0,0 pair counts as no fix: currenLatlng keeps its earlier value, but
						// the list is still reloaded.
						if (lat != 0f || lon != 0f) {
							currenLatlng = lat + "," + lon;
						}
						// Reloads from page one using the new position and then stops location
						// updates.
						loadData(true);
						GpsService.getInstance().stopGetLocation();
					}
				}
			});

		} else {
			isGetGPS = false;
			loadData(true);
		}
	}

	/**
	 * On the first onResume this triggers detectGPS; on later resumes the pending store choice is
	 * applied instead.
	 */
	private boolean isInit = true;

	private void initView() {

		btnAll = (Button) this.findViewById(R.id.btnAll);
		viewCouponLine = this.findViewById(R.id.viewCouponLine);
		tvCategory = (TextView) this.findViewById(R.id.tvCategory);
		if (ServerConfig.STORE_TYPE == 1) {
			tvCategory.setVisibility(View.GONE);
			viewCouponLine.setVisibility(View.GONE);
		} else {
			tvCategory.setVisibility(View.VISIBLE);
			viewCouponLine.setVisibility(View.VISIBLE);
		}
		tvEmpty = (TextView) this.findViewById(R.id.tvEmpty);
		lvCoupons = (PullToRefreshListView) this.findViewById(R.id.lvCoupon);
		layoutEmpty = this.findViewById(R.id.layoutEmpty);
		btnRefresh = this.findViewById(R.id.btnRefresh);

		// Rows reuse convertView but look up their child views on each call; an empty logo URL
		// shows the no_image placeholder, and any other URL loads a 100x100 image.
		adapter = new SimpleListAdapter<CouponVO>(page.getEntries(),
				new ListViewCreator<CouponVO>() {

					@Override
					public View createView(final CouponVO entry,
							View convertView, int position) {
						if (convertView == null) {
							convertView = App.getLayoutInflater().inflate(
									R.layout.adapter_coupon_item, null);
						}

						TextView tvCouponName = (TextView) convertView
								.findViewById(R.id.tvCouponName);
						TextView tvDiscountInfo = (TextView) convertView
								.findViewById(R.id.tvDiscountInfo);
						TextView tvExpireDate = (TextView) convertView
								.findViewById(R.id.tvExpireDate);
						tvCouponName.setText(entry.getName());
						tvDiscountInfo.setText(entry.getDiscountInfo());
						tvExpireDate.setText(" "
								+ entry.getValidBeginDate() + " - "
								+ entry.getValidEndDate());
						ImageView ivCouponLogo = (ImageView) convertView
								.findViewById(R.id.ivCouponLogo);
						if (StringTools.isEmpty(entry.getLogoUrl())) {
							ivCouponLogo
									.setImageResource(R.drawable.no_image);
						} else {
							loadImageSimpleTarget(
									entry.getLogoUrl(),
									ivCouponLogo,
									new ImageSize(100, 100));
						}

						convertView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Opens the coupon detail screen for this row's coupon id with the
								// source tag "coupon".
								CouponNavigator
										.goToCouponDetailActivity(
												entry.getCouponId(),
												"coupon");

							}
						});

						return convertView;
					}
				});
		lvCoupons.setAdapter(adapter);
		lvCoupons.setEmptyView(layoutEmpty);
		// Pulling down reloads from page one, while pulling up appends the next page.
		lvCoupons
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase refreshView) {
						loadData(true);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						loadData(false);
					}
				});

		// Hides the keyboard, then waits up to 10 seconds for a fix when a provider is enabled;
		// otherwise loadGpsData ends in a load without location.
		btnRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View currentFocus = CouponActivity.this.getCurrentFocus();
				if (currentFocus != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				showProgress("Loading...");
				if (getGpsEndable()) {
					waitSecond(10);
				} else {
					loadGpsData();
				}
			}
		});
		// Clears the store filter, which hides this button and shows "All", then reloads from page
		// one.
		btnAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				store = null;
				initStore();
				loadData(true);
			}
		});
	}

	/**
	 * Stores the abort flag in Profile so updateList records it only once.
	 */
	private void abortGps() {
		Profile.getInstance(this).setAbortCouponGps(true);
		Profile.getInstance(this).save();
	}

	private class ViewHolder {
		private TextView tvCouponName;
		private ImageView ivCouponLogo;
		private TextView tvDiscountInfo;
		private TextView tvExpireDate;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (isInit) {
			detectGPS();
			isInit = false;
		} else {
			// isFromStores is set by the action-bar tap and by an OK result, so the chosen store
			// is applied before the reload below.
			if (isFromStores) {
				this.initStore();
			}
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				this.waitSecond(10);
			} else {
				isGetGPS = false;
				this.loadData(true);
			}
		}
	}

	/**
	 * isClear true resets to the first page, and false advances one page; pages hold 15 items. A
	 * failed append calls prevPage, so if page 2 is shown and the pull to page 3 fails, the next
	 * pull asks for page 3 again.
	 */
	private void loadData(boolean isClear) {
		if (isClear) {
			page.firstPage();
		} else {
			page.nextPage();
		}
		// Cleared here so that a later resume does not apply the same store choice again.
		isFromStores = false;
		showProgress("Loading data");
		addOperation(couponService.allCouponList(storeId, currenLatlng,
				SessionManager.getInstance(this).getZipcode(),
				page.getPageNo(), 15, new AsyncCallback() {
					@Override
					public void error(Exception ex, Object id) {
						closeProgress();
						if (!isClear) {
							page.prevPage();
						}
						App.toastNetworkError();
						lvCoupons.onRefreshComplete();
					}

					@Override
					public void success(Object result, Object id) {
						closeProgress();
						// When the session is reported as active on another phone, handling stops
						// here and the list is left as it was.
						if (SsoCheckUtil.isLoginOtherPhone(result)) {
							return;
						}
						Response response = Response.parse(result);
						if (response.isSuccess()) {
							List<CouponVO> events = CouponVO
									.parseAll(response);
							updateList(isClear, events);
							if (events.isEmpty()) {
								if (1 < page.getPageNo()) {
								}
								// On an empty result the empty view shows the server's description
								// text.
								tvEmpty.setText(response.getRespDesc());
							}
						} else {
							if (!isClear) {
								page.prevPage();
							}
							toast(response.getRespDesc());
						}
						lvCoupons.onRefreshComplete();
						int totalPage = response.getTotalPage();
						int current = response.getCurrentPage();
						// Pulling up stays enabled only while pages remain: page 3 of 3 allows
						// pulling from the start only, while page 2 of 3 allows both directions.
						lvCoupons
								.setMode((current >= totalPage) ? Mode.PULL_FROM_START
										: Mode.BOTH);
					}
				}));
	}

	/**
	 * Null store means all stores: the "All" label, a hidden reset button and an empty storeId;
	 * otherwise it shows the store's name and id.
	 */
	private void initStore() {
		if (store == null) {
			btnAll.setVisibility(View.GONE);
			tvCategory.setText("All");
			storeId = "";
		} else {
			btnAll.setVisibility(View.VISIBLE);
			tvCategory.setText(store.getName());
			storeId = store.getStoreId();
		}

	}

	/**
	 * A fresh load replaces the entries and an append adds to them; a fresh load that ran without
	 * a fix also records the abort flag if it is not set yet.
	 */
	private void updateList(boolean isClear, List<CouponVO> results) {
		if (isClear) {
			page.setEntries(results);
			if (!isGetGPS && !Profile.getInstance(this).isAbortCouponGps()) {
				this.abortGps();
			}
		} else {
			page.addAllEntries(results);
		}
		adapter.notifyDataSetChanged();
	}

	private void initActionBar() {
		setBarBackOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backKeyCallBack();
			}
		});
		// Only STORE_TYPE 2 shows the filter icon and makes the home tap open store selection with
		// the current location and zipcode.
		if (ServerConfig.STORE_TYPE == 2) {
			setRightBarDrawable(R.drawable.filter);
		}
		setBarHomeOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ServerConfig.STORE_TYPE == 2) {
					isFromStores = true;
					CouponNavigator.goToSelectStoreActivity(
							CouponActivity.this, currenLatlng,
							SessionManager.getInstance(CouponActivity.this)
									.getZipcode(), "");
				}
			}
		});
	}

	private StoreVO store = null;
	private static final int CODE_COUPON_DETAIL = 3001;
	private boolean isFromStores = false;

	/**
	 * For CODE_COUPON_DETAIL, an OK result reads a StoreVO from "extra_store" and marks it for
	 * onResume; any other result code clears the mark, and other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CODE_COUPON_DETAIL:
			Logger.e("bs", "On result");
			if (RESULT_OK == resultCode) {
				Logger.e("bs", "Result ok");
				isFromStores = true;
				store = (StoreVO) data.getSerializableExtra("extra_store");
			} else {
				isFromStores = false;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CODE_COUPON_DETAIL:
			Logger.e("bs", "On result");
			if (RESULT_OK == resultCode) {
				Logger.e("bs", "Result ok");
				isFromStores = true;
				store = (StoreVO) data.getSerializableExtra("extra_store");
			} else {
				isFromStores = false;
			}
			break;

		default:
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates and drops any pending timer so that no load starts while paused,
		// then resets the empty-view text to tvNoGPS.
		GpsService.getInstance().stopGetLocation();
		gpsHandler.removeCallbacksAndMessages(null);
		tvEmpty.setText(getString(R.string.tvNoGPS));
	}

	@Override
	protected void backKeyCallBack() {
		// Finishes the parent activity rather than this one.
		getParent().finish();
	}

}
