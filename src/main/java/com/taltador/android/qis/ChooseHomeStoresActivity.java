/*
 * Lets the user pick a home store from a server list ordered around a cached position, then saves
 * the choice and moves on to an ordering screen. onCreate builds the views and calls
 * getDefaultStore, whose callback posts message 1 to handler on success or network error. That
 * message starts detectGPS, which either loads the list at once or waits up to 10 seconds for a
 * location fix that is cached in Profile; both outcomes lead to reload. Paging state lives in
 * page, which search, updateList and the adapter share. A row tap sets chooseStoreId, and the Done
 * button consumes it.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.GpsService;
import com.taltador.android.qis.app.QISApplication;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.ShoppingService;
import com.taltador.android.qis.service.StoreService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SharedPreferencesUtils;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.DefaultStoreVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.math.BigDecimal;
import java.util.List;

public class ChooseHomeStoresActivity extends AppActivity {

    /**
     * Paging cursor and backing rows. Its entry list is handed to the adapter in initAdapter.
     * search moves the cursor: firstPage on reload, nextPage on pull-up, and prevPage to undo that
     * move when a request fails.
     */
    private Page<StoreVO> page = new Page<StoreVO>();

    private PullToRefreshListView lvStores;
    private SimpleListAdapter<StoreVO> adapter;

    private TextView tvEmpty;
    /**
     * REST proxies are created when the activity object is constructed. storeService serves the
     * store list, and shoppingService reads and writes the user's default store.
     */
    private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
    private ShoppingService shoppingService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);

    /**
     * Id of the row the user tapped. It stays null until a tap, so Done shows a toast until then,
     * and the adapter compares each row against it to draw the selection marker.
     */
    private String chooseStoreId;
    private Button btnDone;

    /**
     * Becomes true once a location fix arrives in the current round, and loadGpsData resets it.
     * The 10-second timer reads it to skip a second load, and refreshCompleted reads it to decide
     * whether to persist the abort flag.
     */
    private boolean isGetGPS = false;
    /**
     * Holds only the location timeout, so onPause can drop it without touching messages on
     * handler.
     */
    private final Handler gpsHandler = new Handler();

    /**
     * The server's current default store, filled by getDefaultStore; rows with this id show the
     * default flag.
     */
    private String defaultStoreId;
    private TextView txtStoreToast;

    /**
     * When true, the tip banner stays hidden, a logged-in save shows a toast instead of
     * navigating, and the bar button opens the all-stores chooser in its profile mode.
     */
    private boolean fromMyProfile = false;
    /**
     * Name passed to the menu screens. A row tap sets it, and so does the server default in
     * getDefaultStore before any tap.
     */
    private String chooseStoreName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QISApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_choose_home_store);
        fromMyProfile = getIntent().getBooleanExtra("fromMyProfile", false);

        initActionBar();
        initView();
        initAdapter();
        // This must run after initAdapter, because its success path calls
        // adapter.notifyDataSetChanged. GPS detection and the first list load are chained off its
        // callback rather than started here.
        getDefaultStore();
    }

    /**
     * Runs from handler message 1. With at least one provider on, waitSecond(10) requests a fix
     * with a timeout. With none on, the list loads at once with whatever coordinates Profile
     * already caches.
     */
    private void detectGPS() {
        showWaitingProgress();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGPSEnabled || isNetworkEnabled) {
            waitSecond(10);
        } else {
            isGetGPS = false;
            reload();
        }
    }

    /**
     * Starts location updates, then schedules a timeout of second*1000 ms (10 gives 10000 ms).
     * When it fires, updates stop and, if no fix arrived, the list loads with the cached
     * coordinates. If a fix did arrive, the listener already reloaded, and isGetGPS prevents a
     * second load.
     */
    private void waitSecond(final int second) {
        loadGpsData();
        gpsHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                GpsService.getInstance().stopGetLocation();
                if (!isGetGPS) {
                    reload();
                }
            }
        }, second * 1000);
    }

    private void loadGpsData() {
        isGetGPS = false;
        showWaitingProgress();
        // Provider state is read again here; if both providers are off by now, the list loads
        // immediately instead.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting network status
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGPSEnabled || isNetworkEnabled) {
            GpsService.getInstance().startGetLocation();
            logDebug("Load GPS data");
            // After a usable fix, the listener caches it, reloads the list and stops updates.
            GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (GpsService.getInstance().hasLocation()) {
                        isGetGPS = true;
                        Location mLocation = GpsService.getInstance().getLocation();
                        double lat = mLocation.getLatitude();
                        BigDecimal latDecimal = new BigDecimal(lat);
                        // Coordinates are rounded half up to 6 decimal places through BigDecimal,
                        // e.g. 37.12345678 becomes 37.123457 and -122.0000004 becomes -122.0.
                        lat = latDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double lon = mLocation.getLongitude();
                        BigDecimal lonDecimal = new BigDecimal(lon);
                        lon = lonDecimal.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // Caching is skipped only when both values are exactly 0; the list still
                        // reloads below.
                        if (lat != 0.0 || lon != 0) {

                            // Cached as "lat,lon", e.g. "37.123457,-122.0", and search sends this
                            // string as it stands.
                            String currenLatlng = "" + lat + "," + lon;
                            Profile.getInstance(ChooseHomeStoresActivity.this).setCacheLatLng(
                                    currenLatlng);
                            Profile.getInstance(ChooseHomeStoresActivity.this).save();

                        }
                        // isGetGPS was set above before this call, so the pending timeout sees it
                        // and does not reload again.
                        reload();
                        GpsService.getInstance().stopGetLocation();
                    }
                }
            });
        } else {
            reload();
        }
    }

    private void initView() {
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        txtStoreToast = (TextView) findViewById(R.id.txtStoreToast);
        // The banner is offered only when neither provider is on, and toastView can still keep it
        // hidden.
        if (!getGpsEndable()) {
            toastView(true);
        }
        btnDone = (Button) findViewById(R.id.btnChooseStoreDone);
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (StringUtil.isEmpty(chooseStoreId)) {
                    toast("Please choose a store.");
                } else {
                    // Logged-in users save the choice on the server and navigate from its
                    // callback. Guests store it only under "storeId" in shared preferences and
                    // navigate right away.
                    if (SessionManager.getInstance(ChooseHomeStoresActivity.this).isLogin()) {
                        setDefaultStore(chooseStoreId);
                    } else {
                        SharedPreferencesUtils.getInstent(ChooseHomeStoresActivity.this).setSP(
                                "storeId", chooseStoreId);
                        // Callers from the menu or desktop screens open a menu for the chosen
                        // store: the multi-menu when the brand parameter ORDER_FLOW is "3",
                        // otherwise the group menu. Any other caller goes to the find-food screen
                        // with the store id.
                        if ("OrderMenuActivity".equals(
                                getIntent().getStringExtra("comeFrom"))) {
                            if ("3".equals(ServerConfig.getBrandsParamValue(
                                    ChooseHomeStoresActivity.this, "ORDER_FLOW"))) {
                                OrderNavigator.gotoMultiMenuActivity(
                                        chooseStoreId,
                                        chooseStoreName,
                                        ChooseHomeStoresActivity.class.getSimpleName(),
                                        1);
                            } else {
                                OrderNavigator
                                        .gotoGroupMenuActivity(
                                                chooseStoreId,
                                                chooseStoreName,
                                                ChooseHomeStoresActivity.class
                                                        .getSimpleName());
                            }
                        } else {
                            if ("DesktopActivity".equals(
                                    getIntent().getStringExtra("comeFrom"))) {
                                if ("3".equals(ServerConfig.getBrandsParamValue(
                                        ChooseHomeStoresActivity.this, "ORDER_FLOW"))) {
                                    OrderNavigator.gotoMultiMenuActivity(
                                            chooseStoreId,
                                            chooseStoreName,
                                            ChooseHomeStoresActivity.class.getSimpleName(),
                                            1);
                                } else {
                                    OrderNavigator
                                            .gotoGroupMenuActivity(
                                                    chooseStoreId,
                                                    chooseStoreName,
                                                    ChooseHomeStoresActivity.class
                                                            .getSimpleName());
                                }
                            } else {
                                OrderNavigator.gotoFindFoodActivity(chooseStoreId);
                            }
                        }
                        // The chooser finishes after starting the next screen, so going back from
                        // there skips it.
                        backKeyCallBack();
                    }
                }
            }
        });
    }

    /**
     * Returns true when either the GPS or the network provider is enabled.
     */
    private boolean getGpsEndable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled || isNetworkEnabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the GPS alert only when isToast is true and the "mGpsToast" preference is true.
     * Closing it writes false there, so it stays hidden on later visits.
     */
    private void toastView(boolean isToast) {
        final LinearLayout mGpsToast = (LinearLayout) findViewById(R.id.layoutAlertGps);
        final ImageButton mBtnTosatClose = (ImageButton) findViewById(R.id.btnClose);
        mBtnTosatClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferencesUtils.getInstent(ChooseHomeStoresActivity.this).setBooleanSP(
                        "mGpsToast", false);
                mGpsToast.setVisibility(View.GONE);
            }
        });
        if (!isToast || !SharedPreferencesUtils.getInstent(ChooseHomeStoresActivity.this)
                .getBooleanSP("mGpsToast")) {
            mGpsToast.setVisibility(View.GONE);
        } else {
            mGpsToast.setVisibility(View.VISIBLE);
        }
    }

    private void initAdapter() {
        // convertView is reused when the list recycles a row and is only inflated when null.
        adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {

            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(
                            R.layout.adapter_choose_store_item, null);
                }
                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView
                        .findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                ImageView imvStoreClose = (ImageView) convertView.findViewById(R.id.imvStoreClose);
                ImageView imvStoreSelect = (ImageView) convertView.findViewById(R.id.imvStoreSelect);
                LinearLayout linView = (LinearLayout) convertView.findViewById(R.id.linChooseStore);
                // The close icon marks stores that are not currently open.
                if (entry.isOpenning()) {
                    imvStoreClose.setVisibility(View.GONE);
                } else {
                    imvStoreClose.setVisibility(View.VISIBLE);
                }
                // Only the tapped row matches here; before any tap chooseStoreId is null, so no
                // row matches.
                if (entry.getStoreId().equals(chooseStoreId)) {
                    imvStoreSelect.setVisibility(View.VISIBLE);
                    linView.setSelected(true);
                } else {
                    imvStoreSelect.setVisibility(View.GONE);
                    linView.setSelected(false);
                }
                // default store
                ImageView imvStoreFlagDefault = (ImageView) convertView
                        .findViewById(R.id.imvStoreFlagDefault);
                if (entry.getStoreId().equals(defaultStoreId)) {
                    imvStoreFlagDefault.setVisibility(View.VISIBLE);
                } else {
                    imvStoreFlagDefault.setVisibility(View.GONE);
                }
                tvStoreName.setText(entry.getName());
                // The address line is filled from the tvStoreAddress resource with address, city,
                // state and zipcode, in that order.
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(),
                        entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());
                // A tap records the name and id, and notifyDataSetChanged redraws so the marker
                // moves to that row.
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        chooseStoreName = entry.getName();
                        seeDetail(entry.getStoreId());
                    }
                });
                return convertView;
            }
        });

        lvStores.setAdapter(adapter);

        lvStores.setEmptyView(tvEmpty);
        // Pulling down restarts from the first page and replaces the list. Pulling up advances a
        // page and appends.
        lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                refreshHistoryDate();
            }
        });
    }

    private void abortGpsView() {
        // Persists a Profile flag recording that a search finished without a location fix.
        Profile.getInstance(this).setAbortParticGps(true);
        Profile.getInstance(this).save();
    }

    private void seeDetail(String storeId) {
        this.chooseStoreId = storeId;
        adapter.notifyDataSetChanged();
    }

    private void reload() {
        page.firstPage();
        search(true);
    }

    private void refreshHistoryDate() {
        page.nextPage();
        search(false);
    }

    /**
     * When isClear is true the results replace the list, and when false they are appended. The
     * request carries the cached "lat,lon" string and "true" or "false" for whether the "menu"
     * state check passes.
     */
    private void search(final boolean isClear) {
        hideKeyboard();
        String isMenu = "false";
        if (checkMenuState("menu")) {
            isMenu = "true";
        }
        addOperation(storeService.selectHomeStoreList(Profile.getInstance(this).getCacheLatLng(),
                isMenu, new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        // Returning here skips ending the pull-to-refresh and rolling back the
                        // page.
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }
                        Response response = Response.parse(result);
                        // hasMore turns false when the result is empty or the current page has
                        // reached the total, e.g. page 2 of 2 gives false while page 1 of 3 keeps
                        // true.
                        boolean hasMore = true;
                        if (response.isSuccess()) {
                            List<StoreVO> events = StoreVO.parseAll(response);
                            if (events.isEmpty()) {
                                hasMore = false;
                                if (1 < page.getPageNo()) {
                                } else {
                                }
                                // For an empty result, the server's description becomes the text
                                // of the empty view.
                                tvEmpty.setText(response.getRespDesc());
                            } else {
                                int current = response.getCurrentPage();
                                int totalPage = response.getTotalPage();
                                if (current >= totalPage) {
                                    hasMore = false;
                                }
                            }
                            // The response's tip message appears above the list unless the screen
                            // was opened from the profile.
                            if (fromMyProfile) {
                                txtStoreToast.setVisibility(View.GONE);
                            } else {
                                txtStoreToast.setText(response.getTipMsg());
                                txtStoreToast.setVisibility(View.VISIBLE);
                            }
                            updateList(isClear, events);
                        } else {
                            // Undoes the page move made by reload or refreshHistoryDate, so the
                            // next pull asks for the same page again.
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
                        // refreshCompleted does not read its argument; this call only ends the
                        // refresh.
                        refreshCompleted(isClear);
                    }
                }));
    }

    /**
     * Saves the choice on the server for logged-in users, and an empty id returns without a
     * request. On success the id is also stored locally, then the screen navigates and finishes. A
     * server refusal shows its description and leaves the screen open for another try.
     */
    private void setDefaultStore(final String storeId) {
        if (StringUtil.isEmpty(storeId))
            return;
        showProgress("Loading data");
        addOperation(shoppingService.setDefaultStore(storeId, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                // This response is read with parseOther, while search uses Response.parse.
                Response response = Response.parseOther(result);
                if (response.isSuccess()) {
                    SharedPreferencesUtils.getInstent(ChooseHomeStoresActivity.this).setSP(
                            "storeId", storeId);
                    // A menu caller opens the multi-menu (ORDER_FLOW "3") or the group menu,
                    // tagged "DesktopActivity". Other callers go to find-food, except a profile
                    // caller, which gets the server message as a toast.
                    if ("OrderMenuActivity".equals(
                            getIntent().getStringExtra("comeFrom"))) {
                        if ("3".equals(ServerConfig.getBrandsParamValue(
                                ChooseHomeStoresActivity.this, "ORDER_FLOW"))) {
                            OrderNavigator.gotoMultiMenuActivity(chooseStoreId, chooseStoreName,
                                    "DesktopActivity", 1);
                        } else {
                            OrderNavigator.gotoGroupMenuActivity(chooseStoreId, chooseStoreName,
                                    "DesktopActivity");
                        }
                    } else {
                        if (!fromMyProfile) {
                            OrderNavigator.gotoFindFoodActivity();
                        } else {
                            toast(response.getRespDesc());
                        }
                    }
                    backKeyCallBack();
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
     * Fetches the server default to flag its row. Both success and network error post message 1,
     * which starts GPS detection and then the first list load. Only the other-phone login check
     * returns before that message.
     */
    private void getDefaultStore() {
        showProgress("Loading data");
        addOperation(shoppingService.getDefaultStore(new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result);
                if (storeVo.isSuccess()) {
                    // An empty id means no default is set, so nothing changes.
                    if (!StringUtil.isEmpty(storeVo.getStoreId())) {
                        defaultStoreId = storeVo.getStoreId();
                        chooseStoreName = storeVo.getName();
                        adapter.notifyDataSetChanged();
                    }
                }
                handler.sendEmptyMessage(1);
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
                handler.sendEmptyMessage(1);
            }
        }));
    }

    /**
     * Only what == 1 is handled, and it starts detectGPS.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 1:
                    detectGPS();
                    break;

                default:
                    break;
            }
        };
    };

    /**
     * With isClear, the current entries are cleared and the results become the entries; otherwise
     * the results are appended after the existing rows. Either way the adapter redraws.
     */
    private void updateList(boolean isClear, List<StoreVO> results) {
        if (isClear) {
            this.page.getEntries().clear();
            this.page.setEntries(results);

        } else {
            this.page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Ends the pull-to-refresh animation. When the search finished with no fix this round and the
     * flag is not yet set, abortGpsView stores it, so only the first such search writes it.
     */
    private void refreshCompleted(boolean hasMore) {
        lvStores.onRefreshComplete();
        if (!isGetGPS && !Profile.getInstance(this).isAbortParticGps()) {
            abortGpsView();
        }
    }

    /**
     * Back finishes the screen. The right-hand button opens the full store chooser: the profile
     * variant when fromMyProfile is true, tagged "OrderMenuActivity" for that caller, and the
     * default variant otherwise. The screen finishes after starting it.
     */
    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });

        setRightBarText(R.string.choose_store_more);
        setBarHomeOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fromMyProfile) {
                    OrderNavigator.goToChooseAllStoreActFromMyProfile();
                } else if ("OrderMenuActivity".equals(
                        getIntent().getStringExtra("comeFrom"))) {
                    OrderNavigator.goToChooseAllStoreAct("OrderMenuActivity");
                } else {
                    OrderNavigator.goToChooseAllStoreAct();
                }
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for good: the timer and the location updates stop before the next screen
        // resumes and sets its own listener.
        if (isFinishing()) {
            // A null token removes every pending callback, so the 10-second timeout cannot stop
            // updates or reload after the screen is gone.
            gpsHandler.removeCallbacksAndMessages(null);
            GpsService.getInstance().stopGetLocation();
        }
    }

    /**
     * Only comeFrom is set, so fromMyProfile reads false unless a caller adds it. The values
     * "OrderMenuActivity" and "DesktopActivity" change where Done and the bar button lead.
     */
    public static Intent createIntentIn(String comeFrom) {
        Intent intent = new Intent(App.getCurrentActivity(), ChooseHomeStoresActivity.class);
        intent.putExtra("comeFrom", comeFrom);
        return intent;
    }
}
