/*
 * Shows the items of one saved favorite order and lets the user add that order to the cart.
 * createIntent puts the favorite id and name into the intent. onCreate titles the bar with the
 * name, binds a list adapter to the page entries, then loadData fetches the details for the id
 * through meService and fills the page. The add button passes product and store ids from the last
 * loaded details to checkAddToCart. doAfterChecked, an override of the parent's hook, then asks
 * the service to add the favorite to the cart.
 */
package com.taltador.android.qis.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.FavOrderDetailsItemVO;
import com.taltador.android.qis.vo.FavOrderDetailsVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.thread.AsyncCallback;

public class FavOrderDetailActivity extends CommonAddToCartActivity {
    private PullToRefreshListView lvPtr;
    private TextView tvEmpty;
    /**
     * Backs the adapter. Only loadData replaces its entries, and always with the full list from
     * one response, so this screen never pages.
     */
    private Page<FavOrderDetailsItemVO> page = new Page<>();
    private SimpleListAdapter<FavOrderDetailsItemVO> adapter;
    /**
     * Holds the most recent parsed details response, whether or not it reported success. It stays
     * null until the first response arrives, so taps on the add button before then do nothing.
     */
    private FavOrderDetailsVO mFODetialsVO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_order_detail);
        initActionBar();
        // The views must be looked up first, because initAdapter attaches to lvPtr and tvEmpty.
        // loadData runs last because its callbacks touch the adapter.
        initView();
        initAdapter();
        loadData();
    }

    private void initActionBar() {
        String name = getIntent().getStringExtra("favoriteName");
        setBarTitle(name);
        setBarBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        Button btnAdd = (Button) findViewById(R.id.btnOrderLogAddTocart);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guards against a tap before any details response has been parsed.
                if (mFODetialsVO != null)
                    checkAddToCart(mFODetialsVO.getProductId(), mFODetialsVO.getStoreId());
            }
        });
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<FavOrderDetailsItemVO>(page.getEntries(), new ListViewCreator<FavOrderDetailsItemVO>() {
            @Override
            public View createView(final FavOrderDetailsItemVO entry, View convertView, int position) {
                // Reuses a recycled row when the list supplies one and inflates a new layout only
                // when it does not.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_fav_order_detail, null);
                }
                TextView tvName = (TextView) convertView.findViewById(R.id.tvMenuName);
                TextView tvInfo = (TextView) convertView.findViewById(R.id.tvMenuInfo);
                tvName.setText(entry.getProductName());
                // The additional info is rendered as HTML markup rather than shown as raw text.
                tvInfo.setText(Html.fromHtml(entry.getAdditionInfo()));
                return convertView;
            }
        });
        lvPtr.setAdapter(adapter);
        lvPtr.setEmptyView(tvEmpty);
        // Pull-to-refresh has a single listener here and simply reloads the whole detail list.
        lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData();
            }
        });
    }

    private void loadData() {
        showProgress("Loading");
        addOperation(
            meService.getFavOrderDetail(
                    getIntent().getStringExtra("favoriteId"), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // If the response signals a login from another phone, nothing here is updated,
                // including the refresh indicator.
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    mFODetialsVO = FavOrderDetailsVO.parseVo(result);
                    if (mFODetialsVO.isSuccess()) {
                        // A non-empty list replaces the entries. An empty list leaves any earlier
                        // entries in place and only puts the server's description into the empty
                        // view.
                        if (!mFODetialsVO.getArrUDetials().isEmpty()) {
                            page.setEntries(mFODetialsVO.getArrUDetials());
                            adapter.notifyDataSetChanged();
                        } else {
                            tvEmpty.setText(mFODetialsVO.getRespDesc());
                        }
                        lvPtr.onRefreshComplete();
                    } else {
                        toast(mFODetialsVO.getRespDesc());
                        lvPtr.onRefreshComplete();
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // Every failure closes the progress and ends the refresh, so the pull indicator
                // does not stay spinning.
                App.toastNetworkError();
                lvPtr.onRefreshComplete();
            }
        }));
    }

    @Override
    protected void doAfterChecked() {
        showWaitingProgress();
        // Sends the favorite id from the intent together with a fixed true flag to the service.
        addOperation(meService.addFromFavorite(
                getIntent().getStringExtra("favoriteId"), true,
                new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    // Both outcomes show the server's description to the user.
                    if (response.isSuccess() && response.getRespCode().equals("0")) {
                        toast(response.getRespDesc());
                    } else {
                        toast(response.getRespDesc());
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
     * Uses the current foreground activity as the context, so callers need only the favorite's id
     * and display name.
     */
    public static Intent createIntent(String favoriteId, String favoriteName) {
        Intent it = new Intent(App.getCurrentActivity(), FavOrderDetailActivity.class);
        it.putExtra("favoriteId", favoriteId);
        it.putExtra("favoriteName", favoriteName);
        return it;
    }
}
