/*
 * Lists the stores where a coupon or a saved favorite can be redeemed, fetched page by page from
 * the store service with the search keyword, a cached lat/lng and the session zipcode. On create
 * and on every resume it checks whether GPS or network location is enabled: if neither is, it
 * loads at once; otherwise it starts a location lookup and reloads either when a fix arrives or
 * when a ten-second timer fires without one. Pull-down repeats that location wait, pull-up fetches
 * the next page, and tapping a store asks for confirmation and then redeems. The location
 * callback, the timer and the search callbacks share mHandler, isGetGPS and page.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.UseCouponVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.math.BigDecimal;
import java.util.List;

public class CouponStoresActivity extends AppActivity {

    private final static String EXTRA_COUPON = "extra_coupon";
    private final static String EXTRA_IS_FAV = "extra_is_fav";

    private EditText etSearch;
    private PullToRefreshListView lvStores;
    private View btnCLose;
    private Drawable icoClose;
    private TextView tvEmpty;
    private View layoutAlertGps;
    private SimpleListAdapter<StoreVO> adapter;
    /**
     * Tracks the page number sent to the server and holds the entries the adapter is built on;
     * reload rewinds it to the first page and a pull-up advances it.
     */
    private Page<StoreVO> page = new Page<StoreVO>();
    private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
    private CouponService couponService = RESTfulClient.getInstance().getClientProxy(CouponService.class);
    private CouponVO coupon;
    /**
     * Reset to false by loadGpsData and set true only by a location callback that has a fix; the
     * timer and refreshCompleted read it to decide whether to reload and whether to show the GPS
     * banner.
     */
    private boolean isGetGPS = false;
    private boolean isFav;
    /**
     * Used only for the fallback timer, so clearing all of its callbacks in waitSecond and onPause
     * cancels just that timer.
     */
    private final Handler mHandler = new Handler();
    /**
     * Captured only when page 1 is requested, so later pages are fetched with the same keyword
     * even if the field has been edited since.
     */
    private String mKeyword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participating_stores);
        // Every request reads the coupon's or favorite's id from this object, so the activity must
        // be started with an intent from createIntent.
        coupon = (CouponVO) getIntent().getSerializableExtra(EXTRA_COUPON);
        isFav = getIntent().getBooleanExtra(EXTRA_IS_FAV, false);
        initActionBar();
        initView();
        initAdapter();
        initSearchButton();
        // Because onResume runs after onCreate, its waitSecond call replaces the timer this may
        // post.
        this.detectGPS();
    }

    /**
     * With no location provider enabled no fix can arrive, so the list loads at once with isGetGPS
     * false, which lets refreshCompleted decide whether to show the GPS banner.
     */
    private void detectGPS() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            isGetGPS = false;
            this.reload();
        } else {
            waitSecond(10);
        }
    }

    /**
     * Starts a location lookup and schedules a fallback. After second * 1000 ms (10 gives 10000
     * ms), the lookup stops and the list reloads, but only if no fix arrived. A new call replaces
     * a pending timer.
     */
    private void waitSecond(final int second) {
        loadGpsData();
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsService.getInstance().stopGetLocation();
                if (!isGetGPS)
                    reload();
            }
        }, second * 1000);
    }

    /**
     * Shows the waiting progress and resets isGetGPS before any callback can fire, so a fix from
     * an earlier lookup is not counted for this one.
     */
    private void loadGpsData() {
        isGetGPS = false;
        this.showWaitingProgress();
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            this.reload();
        } else {
            GpsService.getInstance().startGetLocation();
            logDebug("Load GPS data");
            GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A callback can arrive before GpsService holds a location; only a stored
                    // location is used.
                    if (GpsService.getInstance().hasLocation()) {
                        isGetGPS = true;
                        Location mLocation = GpsService.getInstance().getLocation();
                        double lat = mLocation.getLatitude();
                        BigDecimal b0 = new BigDecimal(lat);
                        // Rounds to six decimal places half-up, e.g. 40.71277769 becomes
                        // 40.712778, before the value is cached as text.
                        lat = b0.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();

                        double lon = mLocation.getLongitude();
                        BigDecimal b1 = new BigDecimal(lon);
                        lon = b1.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // A rounded 0,0 pair is not cached, so the previously cached lat/lng stays
                        // in use for the search.
                        if (lat != 0 || lon != 0) {
                            String currenLatlng = lat + "," + lon;
                            Profile.getInstance(CouponStoresActivity.this).setCacheLatLng(currenLatlng);
                            Profile.getInstance(CouponStoresActivity.this).save();
                        }
                        // The cache is saved before reload, so the search reads the new lat/lng
                        // through Profile.getCacheLatLng.
                        reload();
                        // Stops after the first usable fix; the pending timer still runs later,
                        // but because isGetGPS is now true it does not reload again.
                        GpsService.getInstance().stopGetLocation();
                    }
                }
            });
        }
    }

    private void initView() {
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        layoutAlertGps = findViewById(R.id.layoutAlertGps);
        btnCLose = findViewById(R.id.btnClose);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        etSearch = (EditText) findViewById(R.id.etSearch);
        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
        // Dismissing the banner also stores the abort flag, so refreshCompleted keeps it hidden on
        // later refreshes.
        btnCLose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutAlertGps.setVisibility(View.GONE);
                abortGpsView();
            }
        });
    }

    private void initAdapter() {
        // The adapter is built on the page's entry list, and updateList notifies it after changing
        // that list.
        adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                // Reuses a recycled row and inflates the layout only when none is given.
                if (null == convertView) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_store_item, null);
                }

                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);

                tvStoreName.setText(entry.getName());
                // The format string takes address, city, state and zipcode in that order.
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(),
                        entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());

                // The listener is set again on each bind, so a recycled row always redeems at the
                // store it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertUseCoupon(entry);
                    }
                });

                return convertView;
            }
        });

        lvStores.setAdapter(adapter);
        lvStores.setEmptyView(tvEmpty);
        // Pull-down starts a new location wait, which ends in a page-1 reload; pull-up appends the
        // next page.
        lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                waitSecond(10);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshHistoryDate();
            }
        });
        // Runs a page-1 search with whatever text the field holds now.
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    /**
     * Only the confirm button starts redemption; cancelling just closes the dialog.
     */
    private void alertUseCoupon(final StoreVO store) {
        App.buildSweetDialog()
                .setTitleText(getString(R.string.titleMessage))
                .setContentText(getString(R.string.alertRedeemCoupon))
                .setCancelText(getString(R.string.btnNo))
                .showCancelButton(true)
                .setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        useCoupon(store);
                    }
                })
                .show();
    }

    /**
     * A favorite is redeemed through its favorite id, and any other coupon through its coupon id;
     * both paths end in goRedeem on success.
     */
    private void useCoupon(StoreVO store) {
        if (isFav) {
            useFav(store);
        } else {
            useNormalCoupon(store);
        }
    }

    private void useNormalCoupon(StoreVO store) {
        showProgress("Loading data");
        // The request is passed to addOperation, and its callback closes the progress shown above
        // on both success and error.
        addOperation(couponService.useCoupon(coupon.getCouponId(), "1", store.getStoreId(), new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When the session check reports a login on another phone, the result is not
                // parsed and nothing more is shown here.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }

                // On success the redemption screen opens; otherwise the server's own description
                // is shown as a toast.
                UseCouponVO vo = UseCouponVO.parseVO(result);
                if (vo.isSuccess()) {
                    goRedeem(vo);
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

    private void useFav(StoreVO store) {
        showProgress("Loading data");
        // Same flow as useNormalCoupon, but the request carries the favorite id.
        addOperation(couponService.useFav(coupon.getFavoriteId(), "1", store.getStoreId(), new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }

                UseCouponVO vo = UseCouponVO.parseVO(result);
                if (vo.isSuccess()) {
                    goRedeem(vo);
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

    /**
     * Opens the redemption screen first, then closes the coupon detail screen and this one, so
     * neither is left on the back stack behind the redemption.
     */
    private void goRedeem(UseCouponVO vo) {
        CouponNavigator.goToCouponRedemption(vo, coupon);
        CouponDetailsActivity.closeCouponDetail();
        finish();
    }

    private void initSearchButton() {
        // The left padding is read once and is used as the right-hand margin in the hit test
        // below.
        final int padding = etSearch.getPaddingLeft();
        etSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isClear = false;
                int x = (int) event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A tap on the clear icon empties the field without popping up the keyboard
                        if (icoClose != null) {
                            // Treats a touch as a hit on the clear icon when x is inside the right
                            // strip of the icon's width plus padding, e.g. width 600, padding 20
                            // and icon 48 give x >= 532.
                            if (x >= v.getWidth() - padding - icoClose.getIntrinsicWidth()) {
                                if (!TextUtils.isEmpty(etSearch.getText())) {
                                    etSearch.setText("");
                                    int cacheInputType = etSearch.getInputType();
                                    etSearch.setInputType(InputType.TYPE_NULL);
                                    etSearch.onTouchEvent(event);
                                    // The saved input type is put back so typing works again after
                                    // the clear.
                                    etSearch.setInputType(cacheInputType);
                                    isClear = true;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returns true, consuming the event, only when the field was cleared; every other
                // touch falls through to normal EditText handling.
                return isClear;
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    reload();
                }
                // Returning false lets the editor's default action handling run after the search.
                return false;
            }

        });

        etSearch.addTextChangedListener(twClearSearch);
    }

    /**
     * Shows the clear icon while the field has text and removes it when the field is empty.
     */
    private TextWatcher twClearSearch = new TextWatcher() {

        // True while the clear icon is set, so the drawable is set once per non-empty stretch
        // instead of on every keystroke.
        private boolean isNull = false;

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                if (!isNull) {
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, icoClose, null);
                    isNull = true;
                }
            } else {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                isNull = false;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    /**
     * Restarts from the first page with isClear true, which recaptures the keyword and replaces
     * the list.
     */
    private void reload() {
        page.firstPage();
        search(true);
    }

    /**
     * Advances the page and appends its results to the current list.
     */
    private void refreshHistoryDate() {
        page.nextPage();
        search(false);
    }

    private void search(final boolean isClear) {
        hideKeyboard();
        // The keyword is read when page 1 is requested, so a pull-up keeps the same query.
        if (isClear) {
            mKeyword = etSearch.getText().toString();
        }
        showProgress("Loading data");
        // Requests 15 stores per page for the current coupon id, keyword, cached lat/lng, session
        // zipcode and page number.
        addOperation(storeService.couponDetailStoreList(coupon.getCouponId(), mKeyword,
                Profile.getInstance(this).getCacheLatLng(),
                SessionManager.getInstance(this).getZipcode(),
                page.getPageNo(), 15,
                new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }

                        boolean hasMore = true;

                        Response response = Response.parse(result);
                        if (response.isSuccess()) {
                            List<StoreVO> events = StoreVO.parseAll(response);
                            // An empty page ends paging; the server's message is toasted only past
                            // page 1, while on page 1 it is shown through the empty view.
                            if (events.isEmpty()) {
                                hasMore = false;
                                if (1 < page.getPageNo()) {
                                    toast(response.getRespDesc());
                                }
                                tvEmpty.setText(response.getRespDesc());
                            } else {
                                // For example current 3 of total 3 ends paging and switches to
                                // pull-down only, which turns off pull-up; current 2 of 3 keeps
                                // both directions.
                                int current = response.getCurrentPage();
                                int totalPage = response.getTotalPage();
                                if (current >= totalPage) {
                                    hasMore = false;
                                }
                                lvStores.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                            }
                            updateList(isClear, events);
                        } else {
                            // A failed response steps the page back so the next pull-up asks for
                            // the same page again.
                            page.prevPage();
                            toast(response.getRespDesc());
                        }
                        refreshCompleted(hasMore);
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        // Steps the page back as in the failed-response branch, so the page that
                        // failed is requested again on the next pull-up.
                        page.prevPage();
                        App.toastNetworkError();
                        refreshCompleted(isClear);
                    }

                }));
    }

    /**
     * A page-1 result replaces the current entries and any later page is appended; the adapter is
     * notified either way.
     */
    private void updateList(boolean isClear, List<StoreVO> results) {
        if (isClear) {
            page.getEntries().clear();
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Persists the flag through Profile so the GPS banner stays hidden on later refreshes.
     */
    private void abortGpsView() {
        Profile.getInstance(this).setAbortParticGps(true);
        Profile.getInstance(this).save();
    }

    /**
     * Ends the pull-to-refresh animation, then shows the GPS banner only when no fix was obtained
     * and the flag is not yet stored; showing it stores the flag, so it shows on just one refresh.
     */
    private void refreshCompleted(boolean hasMore) {
        lvStores.onRefreshComplete();
        if (!isGetGPS) {
            if (Profile.getInstance(this).isAbortParticGps()) {
                layoutAlertGps.setVisibility(View.GONE);
            } else {
                layoutAlertGps.setVisibility(View.VISIBLE);
                abortGpsView();
            }
        } else {
            layoutAlertGps.setVisibility(View.GONE);
        }
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        // Reports a cancel to the caller, unlike goRedeem, which finishes without setting a
        // result.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the provider check on each resume, so a provider turned on while away is picked
        // up on return.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            this.reload();
        } else {
            GpsService.getInstance().startGetLocation();
            // waitSecond calls loadGpsData, which starts the lookup again and registers the
            // listener that onPause removes.
            waitSecond(10);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the timer and drops the listener, so no reload runs while the activity is
        // paused.
        mHandler.removeCallbacksAndMessages(null);
        GpsService.getInstance().stopGetLocation();
        GpsService.getInstance().setGpsListener(null);
    }

    public static Intent createIntent(CouponVO coupon, boolean isFav) {
        // Built from the current activity, and carries the coupon and the favorite flag that
        // onCreate reads back.
        Intent intent = new Intent(App.getCurrentActivity(), CouponStoresActivity.class);
        intent.putExtra(EXTRA_COUPON, coupon);
        intent.putExtra(EXTRA_IS_FAV, isFav);
        return intent;
    }

}
