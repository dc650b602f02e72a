/*
 * Shows stores near the user in a pull-to-refresh list, lets the user tick some of them, and
 * submits the ticked store ids as favorites, as SMS-authorization stores, or both, depending on
 * the mode passed in the launching intent. The location for the search is a cached "lat,lng"
 * string in Profile or the session zipcode. onResume either reloads at once or first tries for a
 * GPS fix through GpsService, with a ten-second timer on gpsHandler that falls back to a reload.
 * Each successful load replaces checkFav with a fresh all-zero array; row clicks flip its slots,
 * checkNum counts them, and the handler h enables or dims the done button from that count. On
 * submit, addFav joins the ticked ids and calls StoreService, and on success either finishes with
 * a result or refreshes the user through loadUser before finishing.
 */
package com.taltador.android.qis.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.R;
import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.service.UserService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.UserVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.system.AndroidSettings;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.utils.StringTools;

import java.math.BigDecimal;
import java.util.List;

/**
 * Runs in one of three modes held in authFlag. Only the favorite-only mode offers skip, a back
 * action and paged loading. Both auth modes cap the ticks at MAX_CHECK_NUM, and their back
 * handling here does nothing.
 */
public class AddFavoriteStoresActivity extends AppActivity implements View.OnClickListener {
    public static final String TYPE_REGIST = "regist";
    private PullToRefreshListView lvStores;
    private TextView tvEmpty, txtAddFavorite;
    private Button btnAddFavSkip, btnAddFavDone;
    /**
     * Holds the loaded rows and the current page number. reload rewinds it, pull-up advances it,
     * and a failed response steps it back with prevPage.
     */
    private Page<StoreVO> page = new Page<>();
    private SimpleListAdapter<StoreVO> adapter;
    private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
    /**
     * Set just before the user is sent to location settings, so that the next onResume retries the
     * fix instead of taking its normal path.
     */
    private Boolean isFromSetGps = false;
    /**
     * Becomes true once a location callback delivered a fix in the current attempt. The timer
     * posted in waitSecond and refreshCompleted both read it.
     */
    private boolean isGetGPS = false;
    /**
     * Carries only the stop timer posted by waitSecond. onPause and each new waitSecond call clear
     * it.
     */
    private final Handler gpsHandler = new Handler();
    /**
     * Read from the COME_FROM extra, defaulting to 1. Only used to choose what happens after
     * addMoreFav succeeds.
     */
    private int comeFlag;
    /**
     * One slot per loaded row, indexed by adapter position. It is null until the first successful
     * load, so addFav does nothing before then.
     */
    private int checkFav[] = null; // 1:選  0:沒選
    /**
     * Stays 1 when the config value is missing or not a number, because onCreate swallows the
     * parse failure. Enforced only in the two auth modes.
     */
    private int MAX_CHECK_NUM = 1; // 最多選的數量 (從config撈參數)
    /**
     * Kept equal to the number of 1s in checkFav; it decides whether the done button is enabled.
     */
    private int checkNum = 0;
    /**
     * Read from the FAV_OR_AUTH extra and defaults to ADD_TYPE_ONLY_FAV when the extra is absent.
     */
    private int authFlag; //0:有選最愛&驗證, 1:本來就有選最愛, 只驗證, 2:只選最愛不驗證

    public static final int ADD_TYPE_FAV_AUTH = 0; // 同時選最愛、驗證
    public static final int ADD_TYPE_ONLY_AUTH = 1; // 之前已選最愛, 送出驗證
    public static final int ADD_TYPE_ONLY_FAV = 2; // 只是選最愛而已

    public static final String FAV_OR_AUTH = "fav_or_auth";
    /**
     * Passed as the second argument of addMoreFav. Only ADD_TYPE_FAV_AUTH sends SEND_AUTH; every
     * other mode sends SEND_NOT_AUTH.
     */
    public static final String SEND_AUTH = "1"; // 自動送出驗證
    public static final String SEND_NOT_AUTH = ""; // 不自動送驗證

    public static final String COME_FROM = "signup_from";

    /**
     * The extras and the config limit are read before any views are built, because initActionBar
     * and initView branch on authFlag and initView writes MAX_CHECK_NUM into the heading. Loading
     * itself does not start here; it starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfavorite_stores);
        comeFlag = getIntent().getIntExtra(COME_FROM, 1);
        authFlag = getIntent().getIntExtra(FAV_OR_AUTH, ADD_TYPE_ONLY_FAV);
        try {
            // Any exception, whether from a missing value or non-numeric text, leaves the default
            // of 1 in place.
            MAX_CHECK_NUM = Integer.parseInt(ServerConfig.getBrandsParamValue(this, "MAX_AUTHORZIE_STORE_NUM"));
        } catch (Exception e) {
        }
        initActionBar();
        initView();
        initAdapter();
    }

    /**
     * 初始化title bar相關資訊
     */
    private void initActionBar() {
        // Both auth modes get a title and lose the left arrow, with no back listener. Only
        // favorite-only mode gets a back action; like skip, it returns the incoming user extra
        // with RESULT_OK.
        if (authFlag != ADD_TYPE_ONLY_FAV) {
            setBarTitle(getString(R.string.titileAddAuthStore));
            hideBarLeftArrow();
        } else {
            hideBarHome();
            setBarBackOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toastLong(getString(R.string.alertaddskip));
                    Intent temp = new Intent();
                    UserVO user = (UserVO) getIntent().getSerializableExtra("extra_user");
                    temp.putExtra("extra_user", user);
                    setResult(RESULT_OK, temp);
                    finish();
                }
            });
        }
    }

    /**
     * Leaves the screen only in favorite-only mode. In both auth modes this does nothing, so the
     * Skip buttons in detectGPS and loadAgainLat also leave the user on the screen there.
     */
    @Override
    protected void backKeyCallBack() {
        if (authFlag == ADD_TYPE_ONLY_FAV) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * With both the GPS and network providers off, a saved abort choice leads straight to reload,
     * which uses whatever cached location or zipcode exists; otherwise a dialog offers settings or
     * skip. With either provider on, it starts a ten-second fix attempt.
     */
    private void detectGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (Profile.getInstance(this).isAbortGps()) {
                isGetGPS = false;
                reload();
            } else {
                App.buildSweetDialog().setTitleText("My Location Source")
                        .setContentText("\"" + getString(R.string.app_text_name) + "\" would like to use your current location to find stores near you.")
                        .setConfirmText("Enable").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            isFromSetGps = true;
                            // The abort flag is saved before leaving, so later calls with the
                            // providers still off skip this dialog. isFromSetGps sends the return
                            // through the retry branch of onResume.
                            Profile.getInstance(AddFavoriteStoresActivity.this).setAbortGps(true);
                            Profile.getInstance(AddFavoriteStoresActivity.this).save();
                            startActivity(AndroidSettings.GPS_ACTION);
                        } catch (Exception e) {
                        }
                    }
                }).setCancelText("Skip").showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Profile.getInstance(AddFavoriteStoresActivity.this).setAbortGps(true);
                        Profile.getInstance(AddFavoriteStoresActivity.this).save();
                        isGetGPS = false;
                        toastLong(getString(R.string.alertaddskip));
                        // In favorite-only mode this closes the screen. In the auth modes nothing
                        // further happens and no reload is started.
                        backKeyCallBack();
                    }
                }).show();
            }
        } else {
            waitSecond(10);
        }
    }

    /**
     * Starts location updates and, after the given seconds (10 gives 10000 ms), stops them. If no
     * fix arrived by then, it reloads using the cached lat/lng or zipcode. A new call replaces a
     * pending timer.
     */
    private void waitSecond(int second) {
        loadGpsData();
        gpsHandler.removeCallbacksAndMessages(null);
        gpsHandler.postDelayed(new Runnable() {
            public void run() {
                GpsService.getInstance().stopGetLocation();
                // The fix listener sets isGetGPS and reloads by itself. This check keeps the timer
                // from starting a second reload after that.
                if (!isGetGPS) {
                    reload();
                }
            }
        }, second * 1000);
    }

    /**
     * Clears isGetGPS and shows progress before checking the providers. If both are off by now, it
     * falls back to a reload with cached data.
     */
    private void loadGpsData() {
        isGetGPS = false;
        showWaitingProgress();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            isGetGPS = false;
            reload();
        } else {
            GpsService.getInstance().startGetLocation();
            // Updates are started before the listener is set. The listener acts only when
            // GpsService reports a location, and then stops updates itself, so one fix leads to
            // one reload.
            GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (GpsService.getInstance().hasLocation()) {
                        isGetGPS = true;
                        Location mLocation = GpsService.getInstance().getLocation();
                        double lat = mLocation.getLatitude();
                        BigDecimal bd = new BigDecimal(lat);
                        // Rounded half up to six decimals before caching; for example, 25.0339639
                        // becomes 25.033964.
                        bd = bd.setScale(6, BigDecimal.ROUND_HALF_UP);
                        lat = bd.doubleValue();
                        double lon = mLocation.getLongitude();
                        BigDecimal bd1 = new BigDecimal(lon);
                        bd1 = bd1.setScale(6, BigDecimal.ROUND_HALF_UP);
                        lon = bd1.doubleValue();
                        // A 0,0 reading is not cached. reload still runs, though, and searches
                        // with the previous cache or the zipcode.
                        if (lat != 0 || lon != 0) {
                            String currenLatlng = String.valueOf(lat) + "," + String.valueOf(lon);
                            Profile.getInstance(AddFavoriteStoresActivity.this).setCacheLatLng(currenLatlng);
                            Profile.getInstance(AddFavoriteStoresActivity.this).save();
                        }
                        reload();
                        GpsService.getInstance().stopGetLocation();
                    }
                }
            });
        }
    }

    private void initView() {
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        txtAddFavorite = (TextView) findViewById(R.id.txtAddFavorite);
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        btnAddFavSkip = (Button) findViewById(R.id.btnAddFavSkip);

        // Only favorite-only mode wires the skip button. The auth modes hide it and show a heading
        // with MAX_CHECK_NUM filled in.
        if (authFlag == ADD_TYPE_ONLY_FAV) {
            btnAddFavSkip.setOnClickListener(this);
        } else {
            txtAddFavorite.setText(getString(R.string.txtaddAuthStores, MAX_CHECK_NUM));
            btnAddFavSkip.setVisibility(View.GONE);
        }

        btnAddFavDone = (Button) findViewById(R.id.btnAddFavDone);
        btnAddFavDone.setOnClickListener(this);
        // Done starts at alpha 80 out of 255, the same dimmed look that H_CHANGE_BTN_CANCEL gives.
        // Only the look is set here; setEnabled is not called.
        btnAddFavDone.getBackground().setAlpha(80);
    }

    private void initAdapter() {
        // Rows are recycled, so each bind rewires the click listener with the current position and
        // reapplies the tick from checkFav. Otherwise a reused view would show the tick of an
        // earlier row.
        adapter = new SimpleListAdapter(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(StoreVO entry, View convertView, final int position) {
                if (convertView == null)
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_fav_store_item, null);
                final TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                final TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                final TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                final ImageView imvStoreClose = (ImageView) convertView.findViewById(R.id.imvStoreClose);
                imvStoreClose.setVisibility(View.GONE);
                final CheckBox chb = (CheckBox) convertView.findViewById(R.id.chbAddFav);
                tvStoreName.setText(entry.getName());
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());
                // The checkbox is disabled so taps reach the row listener. The whole row toggles
                // the tick, which keeps checkFav and checkNum in step.
                chb.setEnabled(false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chb.isChecked()) {
                            checkNum--;
                            chb.setChecked(false);
                            checkFav[position] = 0;
                        } else {
                            //驗證模式下最多只能選 MAX_CHECK_NUM 個
                            if (authFlag != ADD_TYPE_ONLY_FAV && checkNum >= MAX_CHECK_NUM) {
                                if (authFlag != ADD_TYPE_ONLY_FAV && checkNum >= MAX_CHECK_NUM) {
                                    toast(getString(R.string.txtToastAddAuthStores, MAX_CHECK_NUM));
                                }
                            } else {
                                // For example, with MAX_CHECK_NUM 2 in an auth mode, ticking rows
                                // 0 and 3 makes checkNum 2, and a third tick only shows a toast.
                                // Favorite-only mode has no cap.
                                checkNum++;
                                chb.setChecked(true);
                                checkFav[position] = 1;
                                h.sendEmptyMessage(H_CHANGE_BTN_OK);
                            }
                        }
                        // The button state is recomputed from the count after either branch, so
                        // unticking the last row dims and disables done.
                        if (checkNum == 0) {
                            h.sendEmptyMessage(H_CHANGE_BTN_CANCEL);
                        } else {
                            h.sendEmptyMessage(H_CHANGE_BTN_OK);
                        }
                        // Redraws the rows; each bind re-reads its tick from checkFav.
                        adapter.notifyDataSetChanged();
                    }
                });
                //init checkbox
                if (checkFav != null) {
                    if (checkFav[position] == 1)
                        chb.setChecked(true);
                    else
                        chb.setChecked(false);
                }
                return convertView;
            }
        });
        lvStores.setAdapter(adapter);
        lvStores.setEmptyView(tvEmpty);
        // Pull-down starts over at the first page, and pull-up fetches the next page and appends
        // it. refreshCompleted decides which of the two directions stays available.
        lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshHistoryDate();
            }
        });
    }

    /**
     * Only records the abortAlertGps flag in Profile. refreshCompleted calls it when a load
     * finished without a fix and the flag was not yet set.
     */
    private void abortGpsView() {
        Profile.getInstance(this).setAbortAlertGps(true);
        Profile.getInstance(this).save();
    }

    /**
     * Every location path ends here; it rewinds to the first page and replaces the list.
     */
    private void reload() {
        page.firstPage();
        search(true);
    }

    /**
     * Advances the page and appends. search steps the page back on a failed response, so the next
     * pull asks for the same page again.
     */
    private void refreshHistoryDate() {
        page.nextPage();
        search(false);
    }

    private void search(final boolean isClear) {
        showProgress("Loading data");
        // With neither a cached location nor a zipcode, no request is made. H_LOAD_LA opens the
        // loadAgainLat prompt instead.
        if (StringUtil.isEmpty(Profile.getInstance(this).getCacheLatLng()) && StringUtil.isEmpty(SessionManager.getInstance(this).getZipcode())) {
            closeProgress();
            lvStores.onRefreshComplete();
            h.sendEmptyMessage(H_LOAD_LA);
        } else if (authFlag != ADD_TYPE_ONLY_FAV) {
            // Auth mode loads a single list without paging arguments, so pull-up is turned off
            // after every load.
            addOperation(storeService.getSmsAuthStores(Profile.getInstance(this).getCacheLatLng(), new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    // When SsoCheckUtil reports the account logged in on another phone, the
                    // callback stops after closing progress and leaves the list and pull mode as
                    // they were.
                    if (SsoCheckUtil.isLoginOtherPhone(result))
                        return;
                    Response response = Response.parse(result);
                    boolean hasMore = false;
                    if (response.isSuccess()){
                        List<StoreVO> events = StoreVO.parseAll(response);
                        if (events.isEmpty()) {
                            hasMore = false;
                            tvEmpty.setText(response.getRespDesc());
                        }
                        // Auth mode sizes checkFav by the new rows only. After reload, where
                        // isClear is true, that matches the list length.
                        initCheckItem(events.size());
                        updateList(isClear, events);
                    } else {
                        page.prevPage();
                        toast(response.getRespDesc());
                    }
                    refreshCompleted(hasMore);
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                    // After a failed load, only pull-down remains.
                    refreshCompleted(false);
                }
            }));
        } else {
            // Favorite-only mode sends the cached lat/lng and the zipcode together with the page
            // number and a page size of 30.
            addOperation(storeService.allGuideStoreFavList(Profile.getInstance(AddFavoriteStoresActivity.this).getCacheLatLng(), SessionManager.getInstance(AddFavoriteStoresActivity.this).getZipcode(), page.getPageNo(), 30, "", new AsyncCallback() {
                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    if (SsoCheckUtil.isLoginOtherPhone(result))
                        return;
                    Response response = Response.parse(result);
                    boolean hasMore = true;
                    if (response.isSuccess()) {
                        List<StoreVO> events = StoreVO.parseAll(response);
                        if (events.isEmpty()) {
                            hasMore = false;
                            // An empty first page only sets the empty-view text. An empty later
                            // page also shows the server message as a toast, since the rows
                            // already shown keep the empty view hidden.
                            if (1 < page.getPageNo())
                                toast(response.getRespDesc());
                            tvEmpty.setText(response.getRespDesc());
                        } else {
                            int current = response.getCurrentPage();
                            int totalPage = response.getTotalPage();
                            // For example, current page 3 of 3 turns pull-up off, while page 2 of
                            // 3 keeps it on.
                            if (current >= totalPage) {
                                hasMore = false;
                            }
                        }
                        // The array covers the rows after the update: 30 rows already shown plus
                        // 12 appended gives 42 slots. Because the array is recreated, earlier
                        // ticks are cleared on every load, including pull-up.
                        initCheckItem(isClear ? events.size() : page.getEntries().size() + events.size());
                        updateList(isClear, events);
                    } else {
                        page.prevPage();
                        toast(response.getRespDesc());
                    }
                    refreshCompleted(hasMore);
                }

                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    page.prevPage();
                    App.toastNetworkError();
                    // After a failed first-page load isClear is true, so both pull directions stay
                    // on. After a failed next page only pull-down remains.
                    refreshCompleted(isClear);
                }
            }));
        }
    }

    /**
     * Loading starts here. On return from settings, providers that are still off lead to reload,
     * and otherwise a ten-second fix attempt begins. On other resumes, a stored zipcode reloads
     * right away, and without one detectGPS decides. A reload resets all ticks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isFromSetGps) {
            isFromSetGps = false;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isGetGPS = false;
                reload();
            } else {
                GpsService.getInstance().startGetLocation();
                waitSecond(10);
            }
        } else {
            if (StringUtil.isEmpty(SessionManager.getInstance(AddFavoriteStoresActivity.this).getZipcode()))
                detectGPS();
            else
                reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates and removes the pending timer, so no reload fires while paused; the next
        // onResume starts over.
        GpsService.getInstance().stopGetLocation();
        gpsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces the array and resets the count to zero so both agree. Rows redraw unticked after
     * updateList notifies the adapter.
     */
    private void initCheckItem(int row) {
        checkFav = new int[row];
        checkNum = 0;
        for (int i = 0; i < checkFav.length; i++) {
            checkFav[i] = 0;
        }
    }

    /**
     * When isClear is set, the entries are replaced by the results; otherwise the results are
     * appended to the current page entries.
     */
    private void updateList(final boolean isClear, final List<StoreVO> results) {
        if (isClear) {
            page.getEntries().clear();
            page.setEntries(results);
        } else
            page.addAllEntries(results);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mode BOTH keeps pull-up for another page, while PULL_FROM_START allows pull-down only. When
     * the current attempt got no fix, the alert flag is recorded once.
     */
    private void refreshCompleted(boolean hasMore) {
        if (lvStores != null) {
            lvStores.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
            lvStores.onRefreshComplete();
        }
        if (!isGetGPS && !Profile.getInstance(this).isAbortAlertGps()) {
            abortGpsView();
        }

    }

    /**
     * comefrom decides the routing after a successful submit, and favAuthType is one of the
     * ADD_TYPE constants. The user extra is handed back by skip, by back, and by favorite-only
     * finishes.
     */
    public static Intent createIntent(Context context, int comefrom, int favAuthType, UserVO user) {
        Intent intent = new Intent(context, AddFavoriteStoresActivity.class);
        intent.putExtra(AddFavoriteStoresActivity.COME_FROM, comefrom);
        intent.putExtra(AddFavoriteStoresActivity.FAV_OR_AUTH, favAuthType);
        intent.putExtra("extra_user", user);
        return intent;
    }

    /**
     * Skip returns the same user extra with RESULT_OK. Done submits at once in ADD_TYPE_ONLY_AUTH;
     * the other two modes first ask for confirmation in a dialog.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddFavSkip) {
            toastLong(getString(R.string.alertaddskip));
            Intent temp = new Intent();
            UserVO user = (UserVO) getIntent().getSerializableExtra("extra_user");
            temp.putExtra("extra_user", user);
            setResult(RESULT_OK, temp);
            finish();
        } else if (v.getId() == R.id.btnAddFavDone) {
            if (authFlag == ADD_TYPE_ONLY_AUTH) { // 僅驗證
                addFav(page.getEntries());
            } else if (authFlag == ADD_TYPE_ONLY_FAV) { // 僅加最愛
                alertFav();
            } else if (authFlag == ADD_TYPE_FAV_AUTH) { //加最愛+驗證
                alertFavAndAuth();
            }
        }
    }

    /**
     * Collects the ids of ticked rows in list order and relies on checkFav slots matching list
     * positions. Example: with rows 0 and 2 ticked and ids 11 and 42, the loop builds "11,42,",
     * and the trailing comma is cut to give "11,42". With no ticks nothing is sent and no message
     * appears.
     */
    private void addFav(List<StoreVO> list) {
        if (checkFav == null)
            return;
        String ids = "";
        for (int i = 0; i < checkFav.length; i++) {
            if (checkFav[i] == 1) {
                ids += list.get(i).getStoreId() + ",";
            }
        }
        if (!StringTools.isEmpty(ids)) {
            ids = ids.substring(0, ids.length() - 1);
            showWaitingProgress();
            // Auth-only mode sends the ids through updateSmsAuthStores and, on success, reloads
            // the user before finishing.
            if (authFlag == ADD_TYPE_ONLY_AUTH) {
                addOperation(storeService.updateSmsAuthStores(ids, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (SsoCheckUtil.isLoginOtherPhone(result))
                            return;
                        Response response = Response.parse(result);
                        toast(response.getRespDesc());
                        if (response.isSuccess()) {
                            loadUser();
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkError();
                    }
                }));
            } else {
                String sendAuth = SEND_NOT_AUTH;
                if (authFlag == ADD_TYPE_FAV_AUTH)
                    sendAuth = SEND_AUTH;
                addOperation(storeService.addMoreFav(ids, sendAuth, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (SsoCheckUtil.isLoginOtherPhone(result))
                            return;
                        Response response = Response.parse(result);
                        toast(response.getRespDesc());
                        if (response.isSuccess()) {
                            // With comeFlag 1, favorite-only mode returns the user extra, while
                            // the other modes go through loadUser. With 2 or 3, fav-and-auth
                            // finishes with RESULT_OK and no extras, while the other modes go
                            // through loadUser. 0 and any other value finish directly. A failed
                            // response only shows a toast; the screen and the ticks stay.
                            switch (comeFlag) {
                                case 1:
                                    if (authFlag == ADD_TYPE_ONLY_FAV) { // 僅最愛
                                        Intent temp = new Intent();
                                        UserVO user = (UserVO) getIntent().getSerializableExtra("extra_user");
                                        temp.putExtra("extra_user", user);
                                        setResult(RESULT_OK, temp);
                                        finish();
                                    } else {
                                        loadUser();
                                    }
                                    break;
                                case 2:
                                case 3:
                                    if (authFlag == ADD_TYPE_FAV_AUTH) { // 加最愛+驗證
                                        setResult(RESULT_OK);
                                        finish();
                                    } else { // 僅加最愛
                                        loadUser();
                                    }
                                    break;
                                case 0:
                                default:
                                    setResult(RESULT_OK);
                                    finish();
                                    break;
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
        }
    }

    /**
     * Fetches the user record by the device MAC from ServerConfig. On success it stores the id and
     * email in Profile, re-initialises SessionManager with the record and finishes with RESULT_OK
     * and no extra. On failure it shows a toast and stays.
     */
    private void loadUser() {
        showProgress("Loading");
        addOperation(userService.loadUser(ServerConfig.getMacAddress(this), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result))
                    return;
                UserVO user = UserVO.parse(result);
                if (user.isSuccess()) {
                    saveTodayUpdateUser();
                    Profile.getInstance(AddFavoriteStoresActivity.this).setUserId(user.getId());
                    Profile.getInstance(AddFavoriteStoresActivity.this).setEmail(user.getEmail());
                    Profile.getInstance(AddFavoriteStoresActivity.this).save();
                    SessionManager.getInstance(AddFavoriteStoresActivity.this).init(user);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    toast(user.getRespDesc());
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
     * Confirm passes every loaded entry to addFav, which then sends only the ticked ones. This
     * dialog has no cancel listener.
     */
    private void alertFavAndAuth() {
        App.buildSweetDialog().setTitleText(getString(R.string.titleMessage))
                .setContentText(getString(R.string.alertaddfavs))
                .setCancelText(getString(R.string.btnNo)).showCancelButton(true)
                .setConfirmText(getString(R.string.btnYes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                addFav(page.getEntries());
            }
        }).show();
    }

    /**
     * Same text and behaviour as alertFavAndAuth; kept separate for favorite-only mode.
     */
    private void alertFav() {
        App.buildSweetDialog().setTitleText(getString(R.string.titleMessage))
                .setContentText(getString(R.string.alertaddfavs))
                .setCancelText(getString(R.string.btnNo)).showCancelButton(true)
                .setConfirmText(getString(R.string.btnYes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                addFav(page.getEntries());
            }
        }).show();
    }

    /**
     * Shown through H_LOAD_LA when search finds neither a cached location nor a zipcode. Yes tries
     * detectGPS again. Skip calls backKeyCallBack, which closes the screen only in favorite-only
     * mode.
     */
    private void loadAgainLat() {
        App.buildSweetDialog().setTitleText(getString(R.string.titleMessage))
                .setContentText(getString(R.string.alertLatNotLoad))
                .setCancelText("Skip").showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                toastLong(getString(R.string.alertaddskip));
                backKeyCallBack();
            }
        }).setConfirmText(getString(R.string.btnYes)).setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                detectGPS();
            }
        }).show();
    }

    /**
     * Values for Message.what that the handler h accepts; any other value is ignored.
     */
    private static final int H_LOAD_LA = 1;
    private static final int H_CHANGE_BTN_OK = 2;
    private static final int H_CHANGE_BTN_CANCEL = 3;

    /**
     * Created during field initialisation on the main thread, so messages sent from row clicks and
     * from search run on the main looper, where the views are changed.
     */
    private Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case H_LOAD_LA:
                    loadAgainLat();
                    break;
                case H_CHANGE_BTN_OK:
                    // Enables done and restores full opacity; H_CHANGE_BTN_CANCEL below reverses
                    // both.
                    btnAddFavDone.setEnabled(true);
                    btnAddFavDone.getBackground().setAlpha(255);
                    btnAddFavDone.invalidate();
                    break;
                case H_CHANGE_BTN_CANCEL:
                    btnAddFavDone.setEnabled(false);
                    btnAddFavDone.getBackground().setAlpha(80);
                    btnAddFavDone.invalidate();
                    break;
            }
        }
    };

    /**
     * Field initialisers run at construction, before onCreate, so this proxy is ready when
     * loadUser runs even though it is declared last.
     */
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);
}
