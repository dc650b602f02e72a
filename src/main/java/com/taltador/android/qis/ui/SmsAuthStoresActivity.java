/*
 * Lists stores near the user's position or zipcode, lets the user pick up to a configured number
 * of them, and sends the picks to the server. On resume it either loads the list at once when the
 * session has a zipcode, or first tries for a location fix, possibly asking the user to turn
 * location on, with a 10-second timeout before loading anyway. The selection lives in checkFav and
 * checkNum, rebuilt from each store's auth flag after each successful search. Row clicks update
 * that selection and enable or dim the done button through handler h. Submitting joins the
 * selected store ids; on success it reloads the user into Profile and SessionManager and finishes
 * with RESULT_OK.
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

public class SmsAuthStoresActivity extends AppActivity implements View.OnClickListener {
    private TextView txtAddFavorite;
    private PullToRefreshListView lvStores;
    private SimpleListAdapter<StoreVO> adapter;
    private Page<StoreVO> page = new Page<StoreVO>();
    private TextView tvEmpty;
    private StoreService storeService = RESTfulClient.getInstance().getClientProxy(StoreService.class);
    private Button btnAddFavDone;
    /**
     * Set just before opening the location settings screen, so the next onResume knows the user is
     * coming back from there and restarts location instead of running the normal resume path.
     */
    private Boolean isFromSetGps = false;
    /**
     * True once the location listener has seen a fix. The timeout in waitSecond reads it to avoid
     * a second reload, and refreshCompleted reads it to decide whether to record the location
     * alert flag.
     */
    private boolean isGetGPS = false;
    /**
     * Kept apart from h so removeCallbacksAndMessages(null) in waitSecond and onPause clears only
     * the location timeout and leaves button and dialog messages alone.
     */
    private final Handler gpsHandler = new Handler();
    /**
     * One slot per listed store: 1 when selected, 0 otherwise, indexed by list
     * position. Stays null until the first successful search.
     */
    private int[] checkFav = null;
    /**
     * Upper bound on how many stores can be selected at once. It starts at 1 and is replaced in
     * onCreate by the brand parameter when that parses.
     */
    private int MAX_CHECK_NUM = 1;
    /**
     * Number of 1 entries in checkFav, kept in step by initCheckItem and by row clicks; it decides
     * whether another store may be selected and whether the done button is enabled.
     */
    private int checkNum = 0;
    private static final int H_LOAD_LA = 1;
    private static final int H_CHANGE_BTN_OK = 2;
    private static final int H_CHANGE_BTN_CANCEL = 3;
    private boolean fromSms;

    /**
     * Created while the activity is constructed, so its messages run on the main thread; search
     * posts H_LOAD_LA and row clicks post the two button messages.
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
                    btnAddFavDone.setEnabled(true);
                    btnAddFavDone.getBackground().setAlpha(255);
                    break;
                case H_CHANGE_BTN_CANCEL:
                    btnAddFavDone.setEnabled(false);
                    // Alpha 80 out of 255 gives the disabled button a faded look while nothing is
                    // selected.
                    btnAddFavDone.getBackground().setAlpha(80);

                    break;
            }
        }
    };
    private UserService userService = RESTfulClient.getInstance().getClientProxy(UserService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfavorite_stores);
        // When true, the back arrow is hidden and backKeyCallBack never finishes the activity, so
        // the skip and cancel paths below leave the user on this screen.
        fromSms = getIntent().getBooleanExtra("fromSms", false);
        try {
            // If reading or parsing the value throws, the exception is swallowed and the default
            // of 1 stays. This must run before initView, which puts the limit into the header
            // text.
            MAX_CHECK_NUM = Integer.parseInt(ServerConfig.getBrandsParamValue(this, "MAX_AUTHORZIE_STORE_NUM"));
        } catch (Exception e) {
        }
        // initView must run before initAdapter, because initAdapter attaches the adapter and
        // listeners to lvStores, which initView looks up.
        initView();
        initAdapter();
        if (fromSms) {
            hideBarLeftArrow();
        } else {
            initActionBar();
        }
    }

    private void initActionBar() {
        hideBarHome();
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        // Opened from SMS, the back key does nothing.
        if (!fromSms) {
            finish();
        }
    }

    private void detectGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Neither GPS nor network location is on: the list loads without a fix if the user was
        // already asked once, otherwise a dialog asks.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            //没有GPS或无线网络
            if (Profile.getInstance(this).isAbortGps()) {//已经问过用户一次了，不在问
                isGetGPS = false;
                reload();
            } else {
                // Both buttons save the "already asked" flag to Profile, so this prompt is shown
                // at most once; only the confirm button opens the settings screen.
                App.buildSweetDialog().setTitleText("My Location Source").setContentText("\"" + getString(R.string.app_text_name) + "\" would like to use your current location to find stores near you.")
                        .setConfirmText("Enable").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            isFromSetGps = true;
                            Profile.getInstance(SmsAuthStoresActivity.this).setAbortGps(true);
                            Profile.getInstance(SmsAuthStoresActivity.this).save();
                            // Any exception while opening settings is ignored, and isFromSetGps
                            // stays true for the next onResume.
                            startActivity(AndroidSettings.GPS_ACTION);
                        } catch (Exception e) {
                        }
                    }
                }).setCancelText("Cancel").showCancelButton(true).setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Profile.getInstance(SmsAuthStoresActivity.this).setAbortGps(true);
                        Profile.getInstance(SmsAuthStoresActivity.this).save();
                        isGetGPS = false;
                        toastLong(getString(R.string.alertaddskip));
                        // This path does not load the list; the user is only sent back, which
                        // finishes the activity only when it was not opened from SMS.
                        backKeyCallBack();
                    }
                }).show();
            }
        } else {//有GPS或无线网络
            // At least one provider is on, so start a location request with a 10-second timeout.
            waitSecond(10);
        }
    }

    /**
     * Starts a location request. After `second` seconds (10 gives 10000 ms) it stops the request
     * and reloads only if no fix arrived, because the listener already reloads when a fix comes
     * in. A new call replaces a pending timer.
     */
    private void waitSecond(int second) {
        loadGpsData();
        gpsHandler.removeCallbacksAndMessages(null);
        gpsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GpsService.getInstance().stopGetLocation();
                //second 后,还没获取到自己位置
                if (!isGetGPS) {
                    reload();
                }
            }

        }, second * 1000);
    }

    /**
     * Shows the waiting progress, then reloads at once if no provider is on, or starts GpsService
     * and registers a listener that caches the fix and reloads when it arrives.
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
            GpsService.getInstance().setGpsListener(new GpsService.GpsListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The callback acts only once GpsService reports it holds a location; until
                    // then the timeout in waitSecond covers the reload.
                    if (GpsService.getInstance().hasLocation()) {
                        isGetGPS = true;
                        Location mLocation = GpsService.getInstance().getLocation();
                        double lat = mLocation.getLatitude();
                        BigDecimal bd = new BigDecimal(lat);
                        // Coordinates are rounded half-up to 6 decimals, for example 37.12345678
                        // becomes 37.123457.
                        lat = bd.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        double lon = mLocation.getLongitude();
                        BigDecimal bd1 = new BigDecimal(lon);
                        lon = bd1.setScale(6, BigDecimal.ROUND_HALF_UP).doubleValue();
                        // A fix of exactly 0,0 is not cached, but reload below still runs, using
                        // whatever coordinates were cached before.
                        if (lat == 0 && lon == 0) {
                            //位置是空的，不处理
                        } else {
                            // Cached as "lat,lon", for example "37.123457,-122.0"; search sends
                            // this string to the server.
                            String currenLatlng = lat + "," + lon;
                            Profile.getInstance(SmsAuthStoresActivity.this).setCacheLatLng(currenLatlng);
                            Profile.getInstance(SmsAuthStoresActivity.this).save();
                        }
                        // isGetGPS is already true here, so the pending timeout in waitSecond will
                        // not reload a second time.
                        reload();
                        GpsService.getInstance().stopGetLocation();
                    }
                }
            });
        }
    }

    private void initView() {
        txtAddFavorite = (TextView) findViewById(R.id.txtAddFavorite);
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        // The limit is formatted into the header, so the config value must already be parsed.
        txtAddFavorite.setText(getString(R.string.txtaddAuthStores, MAX_CHECK_NUM));
        // The skip button is hidden on this screen.
        findViewById(R.id.btnAddFavSkip).setVisibility(View.GONE);
        btnAddFavDone = (Button) findViewById(R.id.btnAddFavDone);
        btnAddFavDone.setOnClickListener(this);
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(StoreVO entry, View convertView, final int position) {
                // Rows are recycled, so every field and listener below is set on each bind, not
                // only when the row is inflated.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_fav_store_item, null);
                }
                final TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                final TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                final ImageView imvStoreClose = (ImageView) convertView.findViewById(R.id.imvStoreClose);
                imvStoreClose.setVisibility(View.GONE);
                final CheckBox chb = (CheckBox) convertView.findViewById(R.id.chbAddFav);
                tvStoreName.setText(entry.getName());
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(), entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());
                // The checkbox itself is disabled so only the row click changes it; its state
                // comes from isAuth, then is overridden by checkFav once that exists.
                chb.setEnabled(false);
                if (entry.isAuth()) {
                    chb.setChecked(true);
                } else {
                    chb.setChecked(false);
                }
                // A new listener is attached on each bind so it captures this row's position and
                // checkbox.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Three cases: a checked row is unselected; an unchecked row is selected
                        // while under the limit; otherwise the limit toast shows. With a limit of
                        // 1 and one store picked, tapping another row only shows the toast.
                        if (chb.isChecked()) {
                            checkNum--;
                            chb.setChecked(false);
                            checkFav[position] = 0;
                        } else if (checkNum < MAX_CHECK_NUM) {
                            checkNum++;
                            chb.setChecked(true);
                            checkFav[position] = 1;
                        } else {
                            toast(getString(R.string.txtToastAddAuthStores, MAX_CHECK_NUM));
                        }
                        // The done button is enabled whenever at least one store is selected and
                        // dimmed when none is.
                        if (checkNum == 0) {
                            h.sendEmptyMessage(H_CHANGE_BTN_CANCEL);
                        } else {
                            h.sendEmptyMessage(H_CHANGE_BTN_OK);
                        }
                        // Rebinding all rows makes every checkbox reflect checkFav again.
                        adapter.notifyDataSetChanged();
                    }
                });
                // checkFav is null only before the first successful search; after that it wins
                // over the store's isAuth flag.
                if (checkFav != null) {
                    if (checkFav[position] == 1) {
                        chb.setChecked(true);
                    } else {
                        chb.setChecked(false);
                    }
                }
                return convertView;
            }
        });
        lvStores.setAdapter(adapter);
        lvStores.setEmptyView(tvEmpty);
        // Pull-down reloads the first page and pull-up asks for the next; refreshCompleted sets
        // the mode back to pull-down only after each load.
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
     * Records in Profile that the location alert has been handled and saves it; refreshCompleted
     * calls this once, when no fix was obtained.
     */
    private void abortGpsView() {
        Profile.getInstance(this).setAbortAlertGps(true);
        Profile.getInstance(this).save();
    }


    /**
     * Resets paging and replaces the list with the first page.
     */
    private void reload() {
        page.firstPage();
        search(true);
    }

    /**
     * Advances paging and appends the next page to the list.
     */
    private void refreshHistoryDate() {
        page.nextPage();
        search(false);
    }

    /**
     * With neither cached coordinates nor a session zipcode it stops the spinners and asks,
     * through h, whether to retry location. Otherwise it requests the stores, passing only the
     * cached coordinates.
     */
    private void search(final boolean isClear) {
        showProgress("Loading data");
        if (StringUtil.isEmpty(Profile.getInstance(SmsAuthStoresActivity.this).getCacheLatLng())
                && StringUtil.isEmpty(SessionManager.getInstance(this).getZipcode())) {
            closeProgress();
            lvStores.onRefreshComplete();
            h.sendEmptyMessage(H_LOAD_LA);
        } else {//有缓存的经纬度或邮编
            addOperation(storeService.getSmsAuthStores(Profile.getInstance(SmsAuthStoresActivity.this).getCacheLatLng(),
                    new AsyncCallback() {

                        @Override
                        public void error(Exception ex, Object id) {
                            closeProgress();
                            // Stepping the page back means the next pull asks for the same page
                            // again.
                            page.prevPage();
                            App.toastNetworkError();
                            refreshCompleted(false);
                        }

                        @Override
                        public void success(Object result, Object id) {
                            closeProgress();
                            if (SsoCheckUtil.isLoginOtherPhone(result))
                                return;
                            Response response = Response.parse(result);
                            // The list is not paged, so pull-up stays off after every load.
                            boolean hasMore = false;
                            if (response.isSuccess()) {
                                List<StoreVO> events = StoreVO.parseAll(response);
                                if (events.isEmpty()) {
                                    if (tvEmpty != null) {
                                        tvEmpty.setText(response.getRespDesc());
                                    }
                                }
                                // checkFav is rebuilt before the adapter is notified, so the
                                // rebind shows the server's current selection.
                                initCheckItem(events);
                                updateList(isClear, events);
                            } else {
                                // A failed response also steps the page back.
                                page.prevPage();
                                toast(response.getRespDesc());
                            }
                            refreshCompleted(hasMore);
                        }

                    }));
        }
    }

    /**
     * Coming back from settings, providers are checked again: reload without a fix if both are
     * still off, otherwise wait up to 10 seconds for one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isFromSetGps) {
            isFromSetGps = false;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {//没有GPS或无线网络
                isGetGPS = false;
                reload();
            } else {//有GPS或无线网络
                GpsService.getInstance().startGetLocation();
                waitSecond(10);
            }
        } else {
            // With a session zipcode the list loads without location; without one, location is
            // tried first. This runs on every resume, so returning to the screen reloads the list.
            if (StringUtil.isEmpty(SessionManager.getInstance(this).getZipcode())) {
                detectGPS();
            } else {
                reload();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops location and drops a pending timeout so no reload fires while paused; onResume
        // starts the flow again.
        GpsService.getInstance().stopGetLocation();
        gpsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds the selection from the server's auth flags. For example, three stores flagged
     * false, true, false give checkFav [0,1,0] and checkNum 1.
     */
    private void initCheckItem(List<StoreVO> events) {
        int count = events.size();
        checkFav = new int[count];
        checkNum = 0;
        for (int i = 0; i < checkFav.length; i++) {
            if (events.get(i).isAuth()) {
                checkFav[i] = 1;
                checkNum++;
            } else {
                checkFav[i] = 0;
            }
        }
    }

    /**
     * isClear true replaces the page's entries with the results; false appends them.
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
     * hasMore switches the list between pull-both-ways and pull-down only, and then refreshing
     * ends.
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

    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), AddFavoriteStoresActivity.class);
        return intent;
    }

    /**
     * The fromSms extra is read in onCreate and decides whether the screen can be left by back.
     */
    public static Intent createIntent(Context context, boolean fromSms) {
        Intent intent = new Intent(context, SmsAuthStoresActivity.class);
        intent.putExtra("fromSms", fromSms);
        return intent;
    }

    @Override
    public void onClick(View v) {
        // The skip branch passes the "extra_user" object received in the intent back with
        // RESULT_OK before calling backKeyCallBack.
        if (v.getId() == R.id.btnAddFavSkip) {
            toastLong(getString(R.string.alertaddskip));
            Intent temp = new Intent();
            UserVO user = (UserVO) getIntent().getSerializableExtra("extra_user");
            temp.putExtra("extra_user", user);
            setResult(RESULT_OK, temp);
            backKeyCallBack();
        } else if (v.getId() == R.id.btnAddFavDone) {
            addFav(page.getEntries());
        }
    }

    /**
     * Joins the ids of selected rows by position. For example, checkFav [1,0,1] over stores 11,
     * 12, 13 gives "11,13," and the trailing comma is cut to "11,13". With nothing selected, or
     * checkFav still null, only the progress is closed and no request is sent.
     */
    private void addFav(List<StoreVO> list) {
        showWaitingProgress();
        String ids = "";
        for (int i = 0; checkFav != null && i < checkFav.length; i++) {
            if (checkFav[i] == 1) {
                ids += list.get(i).getStoreId() + ",";
            }
        }
        if (!StringTools.isEmpty(ids)) {
            ids = ids.substring(0, ids.length() - 1);
            addOperation(storeService.updateSmsAuthStores(ids, new AsyncCallback() {
                @Override
                public void error(Exception ex, Object id) {
                    closeProgress();
                    App.toastNetworkError();
                }

                @Override
                public void success(Object result, Object id) {
                    closeProgress();
                    if (SsoCheckUtil.isLoginOtherPhone(result))
                        return;
                    Response response = Response.parse(result);
                    // The server's message is shown whether the update succeeded or not; only on
                    // success is the user reloaded.
                    toast(response.getRespDesc());
                    if (response.isSuccess()) {
                        //成功
                        loadUser();
                    }
                }
            }));

        } else {
            closeProgress();
        }
    }

    /**
     * Fetches the user by the device MAC address. On success it saves the id and email to Profile,
     * initializes the session with the user, and finishes with RESULT_OK; otherwise it shows the
     * server's message and stays.
     */
    private void loadUser() {
        showProgress("Loading");
        addOperation(userService.loadUser(ServerConfig.getMacAddress(this),
                new AsyncCallback() {

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkError();
                    }

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (SsoCheckUtil.isLoginOtherPhone(result))
                            return;
                        UserVO user = UserVO.parse(result);
                        if (user.isSuccess()) {
                            saveTodayUpdateUser();
                            Profile.getInstance(SmsAuthStoresActivity.this).setUserId(user.getId());
                            Profile.getInstance(SmsAuthStoresActivity.this).setEmail(user.getEmail());
                            Profile.getInstance(SmsAuthStoresActivity.this).save();
                            SessionManager.getInstance(SmsAuthStoresActivity.this).init(user);
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            toast(user.getRespDesc());
                        }
                    }

                }));
    }

    /**
     * Asks for confirmation; Yes submits the current selection through addFav.
     */
    private void alertFav() {
        App.buildSweetDialog().setTitleText(getString(R.string.titleMessage))
                .setContentText(getString(R.string.alertaddfavs))
                .setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        addFav(page.getEntries());
                    }
                }).setCancelText(getString(R.string.btnNo)).showCancelButton(true).show();
    }

    /**
     * Shown when search has neither coordinates nor zipcode: Skip calls backKeyCallBack, and Yes
     * runs detectGPS again.
     */
    private void loadAgainLat() {
        App.buildSweetDialog()
                .setTitleText(getString(R.string.titleMessage))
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
}
