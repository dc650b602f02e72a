/*
 * Shows a paged, searchable list of stores from the store service and lets the user pick one, then
 * saves that choice and opens an ordering screen. onCreate builds the views; a logged-in user
 * first gets the server's default store to preselect, and then message 1 on handler h runs
 * detectGPS. detectGPS either waits up to 10 seconds for a location fix, which is cached in
 * Profile as "lat,lon", or loads page 1 at once. A row tap only records chooseStoreIdSP; the Done
 * button branches on ServerConfig.STORE_TYPE and the comeFrom extra to store the id locally or as
 * the server default, then navigates and finishes. The page, the two chosen ids and the isGetGPS
 * flag are shared by the callbacks.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.taltador.android.qis.utils.ResourceImageUtil;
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
import com.taltador.android.utils.Logger;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.math.BigDecimal;
import java.util.List;

public class ChooseAllStoresActivity extends AppActivity {

    /**
     * When this is the comeFrom extra and STORE_TYPE is 2, Done saves the store id locally, even
     * for a logged-in user, and opens the find-food screen.
     */
    public static final String EXTRA_FROM_CHANGESTORE = "extra_from_changestore";
    /**
     * Shared-preferences key that every save path writes the chosen store id under.
     */
    public static final String SP_STORE_ID = "storeId";
    private PullToRefreshListView lvStores;
    private TextView tvEmpty;
    /**
     * Holds the current page number and the entry list that the adapter is built on; reload and
     * refreshHistoryDate move the page number before each request.
     */
    private Page<StoreVO> page = new Page<StoreVO>();
    private SimpleListAdapter<StoreVO> adapter;
    private StoreService storeService;
    private ShoppingService shoppingService;
    private EditText etSearch;
    private BitmapDrawable icoClose;
    /**
     * chooseStoreId is the server's default store and drives the default flag on a row;
     * chooseStoreIdSP is the user's current pick, drives the tick and is what Done uses. The two
     * can differ.
     */
    private String chooseStoreId, chooseStoreIdSP,chooseStoreName, comeFrom;
    private Button btnDone;
    private boolean fromMyProfile;
    /**
     * Set true by the location listener when a fix arrives; the timeout and refreshCompleted read
     * it to decide whether to reload or set the abort flag.
     */
    private boolean isGetGPS = false;
    /**
     * Keyword of the current query, captured only when page 1 is requested.
     */
    private String mKeyword;
    /**
     * Carries the location timeout so that onPause can remove it when the activity finishes.
     */
    private final Handler gpsHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_a_store);
        fromMyProfile = getIntent().getBooleanExtra("fromMyProfile", false);
        comeFrom = getIntent().getStringExtra("comeFrom");
        this.storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
        this.shoppingService = RESTfulClient.getInstance().getClientProxy(ShoppingService.class);

        initActionBar();
        initView();
        initAdapter();
        initSearchButton();
        // Both callbacks of getDefaultStore post message 1, so location detection and the first
        // load follow whether that request succeeds or fails; guests go straight to detection.
        if(SessionManager.getInstance(ChooseAllStoresActivity.this).isLogin()){
            getDefaultStore();
        }else{
            h.sendEmptyMessage(1);
        }
    }

    /**
     * Detect whether gps is on or off
     */
    private void detectGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // With either provider on, the list waits for a fix; otherwise it loads at once using
        // whatever lat/lng Profile already holds.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            //Gps state on
            waitSecond(10);
        } else {
            //Gps state off
            isGetGPS = false;
            showWaitingProgress();
            reload();
        }
    }

    /**
     * Wait the given seconds for a location, then reload if none was received
     */
    private void waitSecond(int s) {
        // Registers the listener first, then posts the timeout: s=10 gives 10000 ms. After it,
        // updates stop, and the list reloads only if no fix came, because a fix has already
        // reloaded it.
        loadGpsData();
        gpsHandler.postDelayed(new Runnable(){
            public void run() {
                GpsService.getInstance().stopGetLocation();
                if(!isGetGPS){
                    reload();
                }
            }
        }, s*1000);
    }

    private void loadGpsData() {
        // Cleared so that a fix from an earlier attempt doesn't stop this timeout from reloading.
        isGetGPS = false;
        showWaitingProgress();
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Rechecked here because providers can change; with both off it loads at once, and the
        // timeout posted by waitSecond still runs afterwards.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            GpsService.getInstance().startGetLocation();
            logDebug("Load GPS data" );
            GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The callback acts only once the service reports a stored location, and it
                    // reads the coordinates from the service, not from the argument.
                    if(GpsService.getInstance().hasLocation()){
                        isGetGPS = true;

                        Location mLocation = GpsService.getInstance().getLocation();
                        double lat = mLocation.getLatitude();
                        BigDecimal b1 = new BigDecimal(lat);
                        // Rounds half-up to 6 decimal places (rounding mode 4 is
                        // BigDecimal.ROUND_HALF_UP), e.g. 37.42199849 becomes 37.421998.
                        lat = b1.setScale(6, 4).doubleValue();

                        double lon  = mLocation.getLongitude();
                        BigDecimal b2 = new BigDecimal(lon);
                        lon = b2.setScale(6, 4).doubleValue();

                        // A 0,0 pair is treated as no fix and isn't cached. Otherwise the value is
                        // stored as, e.g., "37.421998,-122.084", which search sends as the
                        // location.
                        if(lat!=0||lon!=0){
                            String currenLatlng = lat+","+lon;
                            Profile.getInstance(ChooseAllStoresActivity.this).setCacheLatLng(currenLatlng);
                            Profile.getInstance(ChooseAllStoresActivity.this).save();
                        }

                        // Reloads before stopping updates; isGetGPS is already true, so the
                        // pending timeout won't reload a second time.
                        reload();
                        GpsService.getInstance().stopGetLocation();
                    }
                }
            });
        }else{
            reload();
        }

    }

    private void initView() {
        this.lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        this.tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        etSearch = (EditText) findViewById(R.id.etSearch);
        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);

        // Runs only when both providers are off; passing true leaves the banner's visibility to
        // the stored "mGpsToast" flag alone.
        if(!getGpsEndable()){
            toastView(true);
        }
        btnDone = (Button)findViewById(R.id.btnChooseStoreDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done needs a tapped store; the preselected default also counts, because
                // getDefaultStore copies it into chooseStoreIdSP.
                if (StringUtil.isEmpty(chooseStoreIdSP)){
                    toast("Please choose a store.");
                }else if(ServerConfig.STORE_TYPE==2){
                    Logger.e("bs","comeFrom." + comeFrom);
                    if(EXTRA_FROM_CHANGESTORE.equals(comeFrom)){
                        SharedPreferencesUtils.getInstent(ChooseAllStoresActivity.this).setSP(SP_STORE_ID, chooseStoreIdSP);
                        OrderNavigator.gotoFindFoodActivity();
                        backKeyCallBack();

                    }else if("OrderMenuActivity".equals(comeFrom)){
                        if(SessionManager.getInstance(ChooseAllStoresActivity.this).isLogin()){
                            //set the selected store as default(server side)
                            setDefaultStore(chooseStoreIdSP);
                        }

                        // An ORDER_FLOW value of "3" picks the multi-store menu; any other value,
                        // or none, picks the single-store group menu.
                        if("3".equals(ServerConfig.getBrandsParamValue(ChooseAllStoresActivity.this, "ORDER_FLOW"))){ //multi-stores
                            OrderNavigator.gotoMultiMenuActivity(chooseStoreIdSP, chooseStoreName, "DesktopActivity", 1);
                        }else {// single store
                            OrderNavigator.gotoGroupMenuActivity(chooseStoreIdSP, chooseStoreName, "DesktopActivity");
                        }
                        QISApplication.getInstance().exit();
                        backKeyCallBack();

                    }else if ("OrderMenuActivity_change_store".equals(comeFrom)){
                        if("3".equals(ServerConfig.getBrandsParamValue(ChooseAllStoresActivity.this, "ORDER_FLOW"))){
                            OrderNavigator.gotoMultiMenuActivity(chooseStoreIdSP, chooseStoreName, "DesktopActivity", 1);
                        }else {// single store
                            OrderNavigator.gotoGroupMenuActivity(chooseStoreIdSP, chooseStoreName, "DesktopActivity");
                        }
                        QISApplication.getInstance().exit();
                        backKeyCallBack();

                    }else{
                        // A logged-in user's navigation and finish happen in setDefaultStore's
                        // success callback, so a failed request leaves this screen open. A guest's
                        // choice is only saved locally.
                        if(SessionManager.getInstance(ChooseAllStoresActivity.this).isLogin()){
                            //set the selected store as default(server side)
                            setDefaultStore(chooseStoreIdSP);
                        }else{
                            SharedPreferencesUtils.getInstent(ChooseAllStoresActivity.this).setSP(SP_STORE_ID ,chooseStoreIdSP);

                            if("3".equals(ServerConfig.getBrandsParamValue(ChooseAllStoresActivity.this, "ORDER_FLOW"))){ //multi-stores
                                OrderNavigator.gotoMultiMenuActivity(chooseStoreIdSP,chooseStoreName,"ChooseAllStoresActivity",1);
                            }else {// single store
                                OrderNavigator.gotoGroupMenuActivity(chooseStoreIdSP, chooseStoreName, "ChooseAllStoresActivity", 1);
                            }
                            backKeyCallBack();

                        }
                    }
                }else{
                    // Same as the default store-type-2 case, except that the group-menu call gets
                    // no trailing page argument.
                    if(SessionManager.getInstance(ChooseAllStoresActivity.this).isLogin()){
                        //set the selected store as default(server side)
                        setDefaultStore(chooseStoreIdSP);
                    }else{
                        SharedPreferencesUtils.getInstent(ChooseAllStoresActivity.this).setSP(SP_STORE_ID ,chooseStoreIdSP);

                        if("3".equals(ServerConfig.getBrandsParamValue(ChooseAllStoresActivity.this, "ORDER_FLOW"))){ //multi-stores
                            OrderNavigator.gotoMultiMenuActivity(chooseStoreIdSP,chooseStoreName,"ChooseAllStoresActivity",1);
                        }else {// single store
                            OrderNavigator.gotoGroupMenuActivity(chooseStoreIdSP, chooseStoreName, "ChooseAllStoresActivity");
                        }

                        backKeyCallBack();
                    }
                }
            }
        });
    }

    /**
     * get whether Gps enable
     * @return true if gps setting is enabled
     */
    private boolean getGpsEndable() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            //Gps state on
            return true;
        } else {
            //Gps state off
            return false;
        }
    }

    /**
     * show prompt view
     */
    private void toastView(boolean isGpsEnable) {
        // Looks up the banner views each time this runs and rebinds the close listener.
        final LinearLayout mGpsToast = (LinearLayout) findViewById(R.id.layoutAlertGps);
        ImageButton mBtnTosatClose = (ImageButton) findViewById(R.id.btnClose);
        mBtnTosatClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the banner writes false under "mGpsToast", so later visits don't show it
                // again.
                SharedPreferencesUtils.getInstent(ChooseAllStoresActivity.this).setBooleanSP("mGpsToast",false);
                mGpsToast.setVisibility(View.GONE);
            }
        });

        // Visible only when the caller passes true and the stored flag is set; in every other case
        // it is hidden.
        if(isGpsEnable&&SharedPreferencesUtils.getInstent(ChooseAllStoresActivity.this).getBooleanSP("mGpsToast")){
            mGpsToast.setVisibility(View.VISIBLE);
        }else {
            mGpsToast.setVisibility(View.GONE);
        }
    }

    //init store list
    private void initAdapter() {
        // Rows are built from the page's entry list, and notifyDataSetChanged is called after the
        // list or a chosen id changes.
        this.adapter = new SimpleListAdapter<StoreVO>(this.page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                // Recycles the row view when the list passes one, and inflates a new row only when
                // it doesn't.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_choose_store_item, null);
                }

                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                ImageView imvStoreClose = (ImageView) convertView.findViewById(R.id.imvStoreClose);
                ImageView imvStoreSelect = (ImageView) convertView.findViewById(R.id.imvStoreSelect);
                LinearLayout linView = (LinearLayout) convertView.findViewById(R.id.linChooseStore);

                ImageView imvStoreFlagDefault = (ImageView)convertView.findViewById(R.id.imvStoreFlagDefault);

                // The closed marker shows only for stores the entry reports as not open.
                if(entry.isOpenning()){
                    imvStoreClose.setVisibility(View.INVISIBLE);
                } else {
                    imvStoreClose.setVisibility(View.VISIBLE);
                }

                // The default flag and the row's selected state follow the server default; the
                // tick is decided separately below from the user's pick.
                if(entry.getStoreId().equals(chooseStoreId)){
                        imvStoreFlagDefault.setVisibility(View.VISIBLE);
                        linView.setSelected(true);
                } else {
                    imvStoreSelect.setVisibility(View.INVISIBLE);
                    imvStoreFlagDefault.setVisibility(View.GONE);
                    linView.setSelected(false);
                }

                if(entry.getStoreId().equals(chooseStoreIdSP)){
                    imvStoreSelect.setVisibility(View.VISIBLE);
                } else {
                    imvStoreSelect.setVisibility(View.INVISIBLE);
                }
                tvStoreName.setText(entry.getName());
                // The address line is formatted from the string resource with four arguments:
                // address, city, state and zipcode.
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(),entry.getCity(),entry.getState(),entry.getZipcode()));
                tvDistance.setText(entry.getDistance());

                // A tap only marks the store; nothing is saved and no screen opens until Done is
                // pressed.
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
        this.lvStores.setAdapter(this.adapter);
        this.lvStores.setEmptyView(this.tvEmpty);
        // A pull down reloads from page 1 and replaces the rows; a pull up requests the next page
        // and appends it.
        this.lvStores.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshHistoryDate();
            }
        });

        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

    }

    /**
     * Persists a flag in Profile; refreshCompleted calls this at most once, after a load that
     * finished without a fix.
     */
    private void abortGpsView(){
        Profile.getInstance(this).setAbortParticGps(true);
        Profile.getInstance(this).save();
    }

    /**
     * click store item
     */
    private void seeDetail(String storeId) {
        // Records the pick and redraws the rows so the tick moves to this store.
        this.chooseStoreIdSP = storeId;
        adapter.notifyDataSetChanged();
    }

    //seek store from list
    private void initSearchButton() {
        // The left padding is used as the inset on the right edge when finding where the clear
        // icon sits.
        final int padding = this.etSearch.getPaddingLeft();
        this.etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int x = (int) event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touches within the icon's width of the right edge, minus padding, hit
                        // it: a width of 600, padding 20 and a 40 px icon give x >= 540. Text must
                        // be present.
                        if (ChooseAllStoresActivity.this.icoClose != null && x >= v.getWidth() - padding - ChooseAllStoresActivity.this.icoClose.getIntrinsicWidth() && !TextUtils.isEmpty(ChooseAllStoresActivity.this.etSearch.getText())) {
                            ChooseAllStoresActivity.this.etSearch.setText("");
                            // The down event is passed on with input type TYPE_NULL, so the field
                            // takes the touch without opening the soft keyboard; the old type is
                            // then restored and the event consumed.
                            final int cacheInputType = ChooseAllStoresActivity.this.etSearch.getInputType();
                            ChooseAllStoresActivity.this.etSearch.setInputType(InputType.TYPE_NULL);
                            ChooseAllStoresActivity.this.etSearch.onTouchEvent(event);
                            ChooseAllStoresActivity.this.etSearch.setInputType(cacheInputType);
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        this.etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action starts a fresh query; returning false keeps the
                // default editor handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    ChooseAllStoresActivity.this.reload();
                }
                return false;
            }
        });
        this.etSearch.addTextChangedListener(this.twClearSearch);
    }

    /**
     * Resets to page 1 and asks search to replace the list and read a new keyword.
     */
    private void reload() {
        this.page.firstPage();
        search(true);
    }

    /**
     * Advances the page and asks search to append the results under the stored keyword.
     */
    private void refreshHistoryDate() {
        this.page.nextPage();
        search(false);
    }

    private void search(final boolean isClear) {
        hideKeyboard();
        // The keyword is read when page 1 is requested, so a pull-up keeps the same query.
        if (isClear) {
            mKeyword = etSearch.getText().toString();
        }

        // Sends the cached "lat,lon", the session zipcode, the page number, a page size of 15, the
        // filter "all" and the keyword; the operation is registered with addOperation.
        addOperation(this.storeService.allStoreList(Profile.getInstance(this).getCacheLatLng(), SessionManager.getInstance(this).getZipcode(), this.page.getPageNo(), 15, "all", mKeyword, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                //If account logged in in another device,then will exit the current account,and jump to the login page
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                final Response response = Response.parse(result);

                boolean hasMore = true;
                if (response.isSuccess()) {
                    final List<StoreVO> events = StoreVO.parseAll(response);
                    // An empty page turns off pull-up, and the empty view shows the server's
                    // description.
                    if (events.isEmpty()) {
                        hasMore = false;
                        lvStores.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        if (1 < page.getPageNo()) {
                        }
                        tvEmpty.setText(response.getRespDesc());
                    } else {
                        // More pages exist while current < total: page 2 of 3 allows both pulls,
                        // while page 3 of 3 allows only pull down.
                        final int current = response.getCurrentPage();
                        final int totalPage = response.getTotalPage();
                        hasMore = current < totalPage;
                        lvStores.onRefreshComplete();
                        lvStores.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                    }
                    // Runs for an empty result too, so an empty page 1 clears the rows.
                    updateList(isClear, events);
                } else {
                    // On a failed response the page number is moved back, so the next pull-up asks
                    // for the same page again.
                    page.prevPage();
                    toast(response.getRespDesc());
                }
                refreshCompleted(hasMore);
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // Network errors move the page back the same way, so paging stays in step with
                // what was actually loaded.
                page.prevPage();
                App.toastNetworkError();
                refreshCompleted(isClear);
            }
        }));
    }

    private void updateList(final boolean isClear, List<StoreVO> results) {
        // A fresh query empties the entries and sets the new results; a next page is appended.
        if (isClear) {
            page.getEntries().clear();
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshCompleted(boolean hasMore) {

        // Ends the pull animation on every outcome.
        lvStores.onRefreshComplete();

        // A load that ended with no location fix sets the abort flag, and only if it isn't already
        // set.
        if(!isGetGPS&&!Profile.getInstance(this).isAbortParticGps()){
            abortGpsView();
        }
    }

    //set the selected store as default(server side)
    private void setDefaultStore(final String storeIds) {

        // An empty id sends no request.
        if (StringUtil.isEmpty(storeIds)) return;
        this.showProgress("Loading data");

        addOperation(this.shoppingService.setDefaultStore(storeIds, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                //If account logged in in another device,then will exit the current account,and jump to the login page
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                Response response = Response.parse(result);
                if (response.isSuccess()) {
                    // On success the id is also saved locally. Then, by comeFrom, the user goes to
                    // a menu or to find-food, or stays with a toast when opened from the profile;
                    // the activity finishes in every success case.
                    SharedPreferencesUtils.getInstent(ChooseAllStoresActivity.this).setSP(SP_STORE_ID ,storeIds);
                    if ("OrderMenuActivity".equals(comeFrom)) {
                        if("3".equals(ServerConfig.getBrandsParamValue(ChooseAllStoresActivity.this, "ORDER_FLOW"))){
                            OrderNavigator.gotoMultiMenuActivity(storeIds,chooseStoreName,"OrderMenuActivity",1);
                        }else {// single store
                            OrderNavigator.gotoGroupMenuActivity(storeIds, chooseStoreName, "OrderMenuActivity");
                        }
                    } else {
                        if (!fromMyProfile) {
                            OrderNavigator.gotoFindFoodActivity();
                            QISApplication.getInstance().exit();
                        } else {
                            toast(response.getRespDesc());
                        }
                    }
                    backKeyCallBack();
                } else {
                    // On failure the activity stays open so another store can be chosen.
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

    //get the default store info from server
    private void getDefaultStore() {
        this.showProgress("Loading data");

        this.addOperation(this.shoppingService.getDefaultStore(new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                //If account logged in in another device,then will exit the current account,and jump to the login page
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                // The server's default store becomes the flagged row, and its name is used unless
                // a row tap sets another name.
                final DefaultStoreVO storeVo = DefaultStoreVO.parseDetail(result);
                if (storeVo.isSuccess()) {
                    if(!StringUtil.isEmpty(storeVo.getStoreId())) {
                        chooseStoreId = storeVo.getStoreId();
                        // A store the user has already tapped isn't replaced by the server
                        // default.
                        if(StringUtil.isEmpty(chooseStoreIdSP)){
                            chooseStoreIdSP = chooseStoreId;
                        }
                        chooseStoreName = storeVo.getName();
                        adapter.notifyDataSetChanged();
                    }
                }
                // Sent whether or not a default store came back, so the GPS step and the first
                // load still run.
                h.sendEmptyMessage(1);
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                h.sendEmptyMessage(1);
            }
        }));

    }

    /**
     * Message 1 runs detectGPS on the main thread; all other message codes are ignored.
     */
    private Handler h = new Handler() {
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
        }
    };

    /**
     * Shows the clear icon while the search field has text, and removes it when the field is
     * emptied.
     */
    private TextWatcher twClearSearch = new TextWatcher() {

        // True while the clear icon is set, so that each further keystroke doesn't set the
        // drawable again.
        private boolean isNull = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                if (!isNull) {
                    ChooseAllStoresActivity.this.etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, ChooseAllStoresActivity.this.icoClose, null);
                    isNull = true;
                }
            } else {
                // Emptying the field removes the icon and resets the flag, so the next typed
                // character adds the icon back.
                ChooseAllStoresActivity.this.etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                isNull = false;
            }
        }
    };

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
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for good: the timer and the location updates stop before the next screen
        // resumes and sets its own listener.
        if (isFinishing()) {
            gpsHandler.removeCallbacksAndMessages(null);
            GpsService.getInstance().stopGetLocation();
        }
    }

    /**
     * Builds the intent from the current activity with no extras, so comeFrom is null and
     * fromMyProfile is false.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), ChooseAllStoresActivity.class);
        return intent;
    }

    /**
     * Passes comeFrom, which selects the Done and setDefaultStore branches; fromMyProfile stays
     * false.
     */
    public static Intent createIntent(String comeFrom) {
        Intent intent = new Intent(App.getCurrentActivity(), ChooseAllStoresActivity.class);
        intent.putExtra("comeFrom",comeFrom);
        return intent;
    }

    /**
     * Sets only fromMyProfile. When true, a successful server save shows a toast and finishes
     * instead of opening find-food.
     */
    public static Intent createIntent(boolean fromMyProfile) {
        Intent intent = new Intent(App.getCurrentActivity(), ChooseAllStoresActivity.class);
        intent.putExtra("fromMyProfile", fromMyProfile);
        return intent;
    }

}
