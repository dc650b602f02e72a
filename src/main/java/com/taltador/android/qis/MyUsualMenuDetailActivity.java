/*
 * Shows the items of one saved usual order and lets the user put them into the shopping cart. The
 * order is identified by the "usualId" intent extra written by createIntent; both the item request
 * and the add-to-cart request read it from the intent. Adding to the cart first asks the server
 * without clearing. A response code of "1" opens a dialog with the server's message, and the
 * listener passed to it repeats the request with clearing turned on. A response code of "0" opens
 * the cart and closes this screen.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.DialogUtils;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UDetialsVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

public class MyUsualMenuDetailActivity extends AppActivity {
    private PullToRefreshListView lsvOrderList;
    private TextView tvEmpty;
    /**
     * Holds the entries the adapter draws. reload resets its page number, but the number is never
     * sent, since the item request carries only the usualId.
     */
    private Page<UDetialsVO> page = new Page<>();
    private SimpleListAdapter<UDetialsVO> adapter;
    private MenuService service = RESTfulClient.getInstance().getClientProxy(MenuService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myusual_menu_detail);
        initActionBar();
        initView();
        initAdapter();
        reload();
    }

    private void initActionBar() {
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backKeyCallBack();
            }
        });
        hideBarHome();
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    private void initView() {
        lsvOrderList = (PullToRefreshListView) findViewById(R.id.lsvMyusualMenuList);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        Button btnAdd=(Button)findViewById(R.id.btnOrderLogAddTocart);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts with isClear false. Clearing is only requested after the user answers the
                // dialog shown for response code "1".
                addtoCart(false);
            }
        });
    }

    private void reload() {
        page.firstPage();
        loadData();
    }

    private void initAdapter() {
        adapter =
                new SimpleListAdapter<UDetialsVO>(page.getEntries(),
                        new ListViewCreator<UDetialsVO>() {
                            @Override
                            public View createView(final UDetialsVO entry, View convertView, int position) {
                                if (convertView == null) {
                                    convertView = App.getLayoutInflater().inflate(
                                            R.layout.adapter_myusual_menu_details, null);
                                }
                                TextView txtName = (TextView) convertView.findViewById(R.id.txtMyUsualMenuName);
                                TextView txtInfo = (TextView) convertView.findViewById(R.id.txtMyusualMenuInfo);
                                txtName.setText(entry.getProductName());
                                txtInfo.setText(entry.getAdditionInfo());
                                return convertView;
                            }
                        });
        lsvOrderList.setAdapter(adapter);
        lsvOrderList.setEmptyView(tvEmpty);
        // Both pull directions do the same full reload. The request has no page parameter, so
        // there is no next page to append.
        lsvOrderList.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener2() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                        reload();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                        reload();
                    }
                });
    }

    private void loadData() {
        showProgress("Loading");
        addOperation(
                service.getFavoriteOrderDetails(getIntent().getStringExtra("usualId"), new AsyncCallback() {
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            Response response = Response.parse(result);
                            if (response.isSuccess()) {
                                UDetialsVO arr = UDetialsVO.parseVo(response);
                                // An empty result only changes the empty view's text and leaves
                                // any entries from an earlier load in place.
                                if (!arr.getArrUDetials().isEmpty()) {
                                    page.setEntries(arr.getArrUDetials());
                                    adapter.notifyDataSetChanged();
                                } else {
                                    tvEmpty.setText(response.getRespDesc());
                                }
                                response.getTotalPage();
                                response.getCurrentPage();
                                lsvOrderList.onRefreshComplete();
                            } else {
                                lsvOrderList.onRefreshComplete();
                                toast(response.getRespDesc());
                            }
                        }
                    }

                    public void error(Exception ex, Object id) {
                        closeProgress();
                        lsvOrderList.onRefreshComplete();
                        App.toastNetworkError();
                    }
                }));
    }

    private void addtoCart(final boolean isClear) {
        // Uses showWaitingProgress rather than the labelled progress used for loading; both
        // success and error call closeProgress.
        showWaitingProgress();
        addOperation(
                service.addFromUsual(getIntent().getStringExtra("usualId"),isClear, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            Response response = Response.parse(result);
                            // Only codes "0" and "1" are handled. For any other code the progress
                            // indicator closes and the screen stays as it is, with no message.
                            if (response.getRespCode().equals("0")) {
                                toast(response.getRespDesc());
                                // The cart is opened and then this screen finishes, so going back
                                // from the cart does not return here.
                                OrderNavigator.gotoShoppingCartActivity();
                                MyUsualMenuDetailActivity.this.finish();
                            }else if(response.getRespCode().equals("1")){
                                resutlClearOrder(response.getRespDesc());
                            }
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        toast(getString(R.string.network_not_available));
                        closeProgress();
                    }
                })
        );
    }
    /**
     * Shows the server's message in a clear-goods dialog whose listener resends with isClear true.
     * If the server answers "1" again, the dialog appears again.
     */
    private void resutlClearOrder(String messgae){
        DialogUtils.showAskClearGoodsDialog(this, "Add to Cart", messgae
                ,
                new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        addtoCart(true);
                    }
                });
    }
    /**
     * The key "usualId" must match the one read in loadData and addtoCart. The intent is built
     * against App.getCurrentActivity().
     */
    public static Intent createIntent(String usualId) {
        Intent intent = new Intent(App.getCurrentActivity(), MyUsualMenuDetailActivity.class);
        intent.putExtra("usualId", usualId);
        return intent;
    }
}
