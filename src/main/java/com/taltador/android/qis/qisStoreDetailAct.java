/*
 * Shows one store's details, loaded by ID from a REST service. Each optional section is hidden
 * when its field is empty. onCreate reads the ID, builds the service proxy, then runs
 * initActionBar, initView and loadData in that order, and the fetch callback hands the parsed
 * store to initData. initData fills the views and refreshes two grid adapters. Those adapters read
 * the activity's workHoursList, selectIndex and orderTypes directly. A favorite checkbox adds or
 * removes the store through the same service, sends a signed-out user to sign-in, and reloads the
 * store when sign-in returns OK.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.BaseNavigator;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.service.StoreLocatorService;
import com.taltador.android.qis.store.R;
import com.taltador.android.qis.utils.ResourceNavigator;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.vo.WorkFromToVO;
import com.taltador.android.qis.vo.WorkHoursVO;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.view.MeasuredGridView;
import com.taltador.utils.StringTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the address row, phone row, favorite checkbox and menu button,
 * telling them apart by view ID in onClick.
 */
public class qisStoreDetailAct extends AppActivity implements View.OnClickListener {

    /**
     * Intent extra key shared by createIntent, which writes the store ID, and onCreate, which
     * reads it back.
     */
    private final static String EXTRA_STORE_ID = "extra_store_id";

    private StoreVO mStore;

    private StoreLocatorService storeService;//门店服务
    private CheckBox cbFav;
    private TextView tvDescription;
    private TextView tvWarn, tvStoreName, tvStoreAddress, tvStorePhone, tvDeliveryInstruction;

    private View linStoreAddress, linStorePhone, vWarnDiv, linDeliveryInstruction, linStoreDetailDescription, linOrderType;

    private List<WorkHoursVO> workHoursList = new ArrayList<WorkHoursVO>();// 营业时间周表
    private MeasuredGridView mgvOpenHours;// 营业周期
    private LinearLayout linOpenHours;// 营业时间
    private OpenHoursAdapter openHoursAdapter;
    private MeasuredGridView mgvOrderType;
    private OrderTypeAdapter orderTypeAdapter;
    private String[] orderTypes;
    private int selectIndex = 0;//默认星期的下标
    /**
     * Makes only the first initData call pick the weekday that matches the store's working flag;
     * it stays true for the life of the activity.
     */
    private boolean checkWeek = false;

    /**
     * Request code passed to the sign-in screen from the favorite click and matched in
     * onActivityResult to trigger a reload.
     */
    private static final int REQUEST_CODE_FAV = 0x3c2;

    private Button btnViewMenu;
    private String mStoreId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_store_detail);
        mStoreId = getIntent().getStringExtra(EXTRA_STORE_ID);//获取门店数据 ID

        // The proxy must exist before loadData runs, since every store and favorite request goes
        // through it.
        storeService = RESTfulClient.getInstance().getClientProxy(StoreLocatorService.class);

        initActionBar();
        initView();
        loadData();
    }

    private void initView() {
        tvStoreName = (TextView) findViewById(R.id.tvStoreName);
        cbFav = (CheckBox) findViewById(R.id.cbFav);
        // A store type of 1 hides the favorite checkbox and leaves it without a listener, so
        // favorite clicks cannot reach onClick.
        if (ServerConfig.STORE_TYPE == 1) {
            cbFav.setVisibility(View.GONE);
        } else {
            cbFav.setVisibility(View.VISIBLE);
            cbFav.setOnClickListener(this);
        }

        linStoreAddress = findViewById(R.id.linStoreAddress);
        linStoreAddress.setOnClickListener(this);

        vWarnDiv = findViewById(R.id.vWarnDiv);

        linStorePhone = findViewById(R.id.linStorePhone);
        linStorePhone.setOnClickListener(this);

        tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddress);
        tvStorePhone = (TextView) findViewById(R.id.tvStorePhone);
        linOpenHours = (LinearLayout) findViewById(R.id.linOpenHours);
        tvWarn = (TextView) findViewById(R.id.tvWarn);
        tvDeliveryInstruction = (TextView) findViewById(R.id.tvDeliveryInstruction);
        tvDescription = (TextView) findViewById(R.id.tvStoreDetailDescription);

        linDeliveryInstruction = findViewById(R.id.linDeliveryInstruction);
        linStoreDetailDescription = findViewById(R.id.linStoreDetailDescription);

        linOrderType = findViewById(R.id.linOrderType);

        mgvOrderType = (MeasuredGridView) findViewById(R.id.mgvOrderType);
        orderTypeAdapter = new OrderTypeAdapter();
        mgvOrderType.setAdapter(orderTypeAdapter);

        // 营业时间
        mgvOpenHours = (MeasuredGridView) findViewById(R.id.mgvOpenHours);
        openHoursAdapter = new OpenHoursAdapter();
        mgvOpenHours.setAdapter(openHoursAdapter);

        btnViewMenu = (Button) findViewById(R.id.btnViewMenu);
        btnViewMenu.setOnClickListener(this);
        String homeMenu = ServerConfig.HOME_MENU_NAME;
        // An empty menu name leaves the button with its layout visibility. Otherwise it is shown
        // only when the name contains "order" or "menu", e.g. "home_menu" shows it and "home"
        // hides it.
        if (!StringUtil.isEmpty(homeMenu)) {
            if ((homeMenu.contains("order") || homeMenu.contains("menu"))) {
                btnViewMenu.setVisibility(View.VISIBLE);
            } else {
                btnViewMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds one text view listing several time ranges, one per line. The caller passes back the
     * view it got from the previous call, so the first call inflates it and later calls append to
     * its existing text.
     */
    private View getWorkHourFromToView(View convertView, final WorkFromToVO fromToVO) {
        if (convertView == null) {
            convertView = App.getLayoutInflater().inflate(R.layout.adapter_open_hours_fromto, null);
        }

        TextView tvOpenHours = (TextView) convertView.findViewById(R.id.tvOpenHours);
        View vDiv = convertView.findViewById(R.id.vDiv);
        // The current text is read first so a new range goes on a new line. For example, ranges
        // 09:00–12:00 and 14:00–18:00 give "09:00 -- 12:00\n14:00 -- 18:00".
        String content = tvOpenHours.getText().toString();
        if (!content.equals("")) {
            content += "\n";
        }

        String from = fromToVO.getWorkingFrom();
        String to = fromToVO.getWorkingTo();
        // If either end is empty, the two values are joined without the " -- " separator, so a
        // lone value shows as is.
        if (StringTools.isEmpty(from) || StringTools.isEmpty(to)) {
            tvOpenHours.setText(content + from + to);
        } else {
            tvOpenHours.setText(content + from + " -- " + to);
        }
        // The divider is hidden on every call, as all ranges share this single view.
        vDiv.setVisibility(View.GONE);

        return convertView;
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backKeyCallBack();
            }
        });
    }

    /**
     * Shows a progress indicator until the callback closes it on both the success and the error
     * path. Results are applied only when the login check and the response's success flag both
     * pass; otherwise the server's description is toasted.
     */
    private void loadData() {
        showWaitingProgress();

        addOperation(storeService.getStoreDetail(mStoreId, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();

                // When this check returns true, the result is dropped here without parsing.
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    StoreVO store = StoreVO.parseDetail(result);
                    if (store.isSuccess()) {
                        initData(store);
                    } else {
                        toast(store.getRespDesc());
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
     * Stores the loaded store in mStore, which onClick and the favorite calls rely on. It then
     * shows or hides each section based on whether its field is empty.
     */
    private void initData(StoreVO store) {
        mStore = store;
        tvStoreName.setText(mStore.getName());

        if (StringUtil.isEmpty(mStore.getDetailAddress())) {
            linStoreAddress.setVisibility(View.GONE);
        } else {
            tvStoreAddress.setText(mStore.getDetailAddress());
            linStoreAddress.setVisibility(View.VISIBLE);
        }

        if (StringUtil.isEmpty(mStore.getPhone())) {
            linStorePhone.setVisibility(View.GONE);
        } else {
            tvStorePhone.setText(mStore.getPhone());
            linStorePhone.setVisibility(View.VISIBLE);
        }

        if (StringUtil.isEmpty(mStore.getDeliveryInstruction())) {
            linDeliveryInstruction.setVisibility(View.GONE);
        } else {
            linDeliveryInstruction.setVisibility(View.VISIBLE);
            tvDeliveryInstruction.setText(mStore.getDeliveryInstruction());
        }

        if (StringUtil.isEmpty(mStore.getDescription())) {
            linStoreDetailDescription.setVisibility(View.GONE);
        } else {
            linStoreDetailDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(mStore.getDescription());
        }

        // The list is cleared on each load, so a disabled store, or one with no working hours,
        // leaves the weekday grid with zero items.
        workHoursList.clear();
        if (!mStore.isEnabled()) {
            mgvOpenHours.setVisibility(View.GONE);
            linOpenHours.setVisibility(View.GONE);
        } else if (mStore.getWorkingHours() != null) {// 有营业时间才显示营业时间设定 星期
            mgvOpenHours.setVisibility(View.VISIBLE);
            linOpenHours.setVisibility(View.VISIBLE);
            workHoursList.addAll(mStore.getWorkingHours());
            // One column per day, so all days share a single row; seven entries give seven
            // columns.
            mgvOpenHours.setNumColumns(workHoursList.size());
        }

        if (StringUtil.isEmpty(mStore.getOrderingTip())) {
            vWarnDiv.setVisibility(View.GONE);
            tvWarn.setVisibility(View.GONE);
        } else {
            vWarnDiv.setVisibility(View.VISIBLE);
            tvWarn.setVisibility(View.VISIBLE);
            tvWarn.setText(mStore.getOrderingTip());
        }

        // Reset before the scan so that, if no day's flag matches, the first day is highlighted.
        selectIndex = 0;

        // On later calls, such as a reload after sign-in, the scan is skipped and selectIndex
        // stays 0.
        if (!checkWeek) {
            checkWeek = true;
            for (int i = 0; i < workHoursList.size(); i++) {
                // The first day whose flag equals the store's working flag becomes selected, and
                // its ranges fill the panel below the grid; the loop then stops.
                if (workHoursList.get(i).getFlag() == mStore.getWorkingFlag()) {
                    selectIndex = i;

                    // 显示当天的营业时间
                    linOpenHours.removeAllViews();
                    final List<WorkFromToVO> fromToList = workHoursList.get(selectIndex).getWorkingTimeList();
                    int size = fromToList.size();
                    View view = null;
                    for (int j = 0; j < size; j++) {
                        // Each call receives the view from the previous iteration, so all ranges
                        // collect into one view added once below.
                        view = getWorkHourFromToView(view, fromToList.get(j));
                    }

                    // A day without ranges leaves the panel empty.
                    if (view != null) {
                        linOpenHours.addView(view);
                    }
                    break;
                }
            }

        }
        // Redraws the weekday cells so the highlight follows the selectIndex just set.
        openHoursAdapter.notifyDataSetChanged();

        if (!StringUtil.isEmpty(mStore.getOrderType())) {
            linOrderType.setVisibility(View.VISIBLE);
            // A comma-separated value such as "A,B" yields two grid cells; split drops trailing
            // empty pieces, so "A,B," also yields two.
            orderTypes = mStore.getOrderType().split(",");
            orderTypeAdapter.notifyDataSetChanged();
        } else {
            linOrderType.setVisibility(View.GONE);
        }

        if (!mStore.isEnabled()) {
            cbFav.setEnabled(false);
        } else {
            cbFav.setEnabled(true);
            // A non-empty favorite ID means the store is already a favorite for this user.
            cbFav.setChecked(!StringUtil.isEmpty(mStore.getFavoriteId()));
        }

    }

    @Override
    public void onClick(View v) {
        // All actions need loaded data, so any click before initData has run only shows a toast.
        if (mStore == null) {
            toast(getString(R.string.alertDataNotLoad));
        } else if (v.getId() == R.id.linStoreAddress) {
            openMap();
        } else if (v.getId() == R.id.linStorePhone) {
            dialPhone();
        } else if (v.getId() == R.id.cbFav) {
            // A CheckBox toggles itself before its click listener runs, so this undoes that
            // toggle. The box then shows its state before the click, and changes only after the
            // server confirms.
            cbFav.setChecked(!cbFav.isChecked());
            if (!SessionManager.getInstance(this).isLogin()) {
                BaseNavigator.goToSignInActivity(REQUEST_CODE_FAV);
            } else {
                // Checked here means already a favorite, so the click removes it; otherwise a
                // confirmation dialog comes before adding.
                if (cbFav.isChecked()) {
                    deleteFav();
                } else {
                    alertFav();
                }
            }
        } else if (v.getId() == R.id.btnViewMenu) {
            ResourceNavigator.gotoOrderMenuActivity(mStore.getStoreId(), mStore.getName());
        }
    }

    /**
     * 营业时间适配器
     */
    class OpenHoursAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One cell per weekday entry; it returns zero while nothing is loaded.
            return workHoursList != null ? workHoursList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is not reused; the cell at
            // selectIndex gets the highlight color and a visible dot.
            View view = App.getLayoutInflater().inflate(R.layout.adapter_open_hours, null);
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            ImageView ivPoint = (ImageView) view.findViewById(R.id.ivPoint);

            if (workHoursList != null && workHoursList.get(position) != null) {
                tvTitle.setText(workHoursList.get(position).getWeekDisplay());
            }

            if (selectIndex == position) {
                tvTitle.setTextColor(getResources().getColor(R.color.work_hours_color));
                ivPoint.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setTextColor(getResources().getColor(R.color.system_content_color));
                ivPoint.setVisibility(View.INVISIBLE);
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clicking the selected day does nothing. Another day becomes selected, and
                    // its ranges replace the panel's contents.
                    if (selectIndex != position) {
                        selectIndex = position;

                        linOpenHours.removeAllViews();

                        List<WorkFromToVO> fromToList = workHoursList.get(position).getWorkingTimeList();
                        int size = fromToList.size();
                        View view = null;
                        for (int j = 0; j < size; j++) {
                            view = getWorkHourFromToView(view, fromToList.get(j));
                        }

                        if (view != null) {
                            linOpenHours.addView(view);
                        }
                        // Redraws all cells so the highlight moves from the old day to the new
                        // one.
                        notifyDataSetChanged();

                    }
                }
            });

            return view;
        }
    }

    /**
     * 支持 order type
     */
    class OrderTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows orderTypes, which stays null until initData finds a non-empty
            // order type.
            return orderTypes != null ? orderTypes.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each cell shows one split order-type value at its position, with a fresh inflate per
            // call.
            View view = App.getLayoutInflater().inflate(R.layout.adapter_order_type, null);
            TextView tvOrderType = (TextView) view.findViewById(R.id.tvOrderType);

            if (orderTypes != null) {
                tvOrderType.setText(orderTypes[position]);
            }

            return view;
        }
    }

    private void openMap() {

        // A geo URI at 0,0 with the address as the search query lets a map app look up the
        // location. The chooser lets the user pick which app opens it.
        String url = String.format("geo:0,0?q=%s", mStore.getDetailAddress());
        Uri uri = Uri.parse(url);
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri),
                "Locating Map"));
    }

    @SuppressWarnings("unused")
    private void sendEmail() {
        try {
            Intent email = new Intent();
            email.setType("message/rfc822");
            email.setAction(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mStore.getEmail()});
            email.putExtra(Intent.EXTRA_SUBJECT, "");
            startActivity(Intent.createChooser(email, "Sending  mail..."));
        } catch (Exception e) {
            logError("Send Error:", e);
        }
    }

    private void dialPhone() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + mStore.getPhone()));
        startActivity(intent);
    }

    /**
     * Asks the user to confirm. Only the confirm button calls addFav, and cancel leaves the
     * favorite unchanged.
     */
    private void alertFav() {
        App.buildSweetDialog()
                .setTitleText(getString(R.string.titleMessage))
                .setContentText(getString(R.string.alertSubscribeStore))
                .setCancelText(getString(R.string.btnNo))
                .showCancelButton(true)
                .setConfirmText(getString(R.string.btnYes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        addFav();
                    }
                })
                .show();
    }

    /**
     * Sends the store ID and the session's user ID. On success it saves the returned favorite ID
     * on mStore, which later clicks use to decide between adding and removing.
     */
    private void addFav() {
        showWaitingProgress();

        addOperation(storeService.addFav(mStore.getStoreId(), SessionManager.getInstance(this).getUserId(),
                new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();

                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            Response response = Response.parse(result);
                            toast(response.getRespDesc());
                            if (response.isSuccess()) {
                                // The response carries the new favorite ID and the user's updated
                                // points. Points arrive as a Long and are narrowed to int for the
                                // session, which is then saved.
                                final String favId = (String) response.getParam("favoriteId");
                                long points = (Long) response.getParam("points");
                                SessionManager.getInstance(qisStoreDetailAct.this).setPoints((int) points);
                                SessionManager.getInstance(qisStoreDetailAct.this).save(qisStoreDetailAct.this);
                                mStore.setFavoriteId(favId);
                                cbFav.setChecked(true);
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

    private void deleteFav() {
        showWaitingProgress();

        // Removes the favorite by the ID saved from the load or from addFav, not by store ID.
        addOperation(storeService.deleteFav(mStore.getFavoriteId(), new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();

                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    toast(response.getRespDesc());

                    if (response.isSuccess()) {
                        cbFav.setChecked(false);
                        if (mStore != null) {
                            // Clearing the ID to an empty string makes the next click treat the
                            // store as not a favorite.
                            mStore.setFavoriteId("");
                        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the sign-in started by a favorite click reloads the store,
        // so favorite state reflects the now signed-in user.
        if (requestCode == REQUEST_CODE_FAV && resultCode == RESULT_OK) {
            loadData();
        }
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    public static Intent createIntent(String storeId) {
        // Uses the app's current activity as the intent's context and stores the ID under the key
        // onCreate reads.
        Intent intent = new Intent(App.getCurrentActivity(), qisStoreDetailAct.class);
        intent.putExtra(EXTRA_STORE_ID, storeId);

        return intent;
    }

}
