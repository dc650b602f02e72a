/*
 * Shows the user's favorite stores in a paged pull-to-refresh list and opens a store's details
 * when a row is tapped. Each request sends the cached location, the session zipcode, the page
 * number and a page size of 15. search moves the page cursor before the request and moves it back
 * on failure. updateList either replaces or appends entries, and refreshCompleted then enables
 * pull-up only while more pages remain.
 */
package com.taltador.android.qis.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.SessionManager;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.service.MeService;
import com.taltador.android.qis.utils.Profile;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qisstartup.app.Navigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class FavoriteStoresActivity extends AppActivity {
    private PullToRefreshListView lvPtr;
    private TextView tvEmpty;
    private Page<StoreVO> page = new Page<StoreVO>();
    private SimpleListAdapter<StoreVO> adapter;
    private MeService meService = RESTfulClient.getInstance().getClientProxy(MeService.class);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_stores);
        // initView must come before initAdapter, which binds to lvPtr and tvEmpty. The first
        // search runs last, once the adapter exists.
        initView();
        initAdapter();
        initActionBar();
        search(true);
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
        finish();
    }

    private void initView() {
        lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<StoreVO>(page.getEntries(), new ListViewCreator<StoreVO>() {
            @Override
            public View createView(final StoreVO entry, View convertView, int position) {
                // Reuses a recycled row if one is given. The click listener is reset each time, so
                // a reused row opens the store it now shows.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_favorite_stores_item, null);
                }
                TextView tvStoreName = (TextView) convertView.findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView.findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                tvStoreName.setText(entry.getName());
                // Builds one address line from the tvStoreAddress string resource, filled with
                // address, city, state and zipcode in that order.
                tvDetailAddress.setText(getString(R.string.tvStoreAddress, entry.getAddress(),
                        entry.getCity(), entry.getState(), entry.getZipcode()));
                tvDistance.setText(entry.getDistance());
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.gotoStoreDetailsActivity(entry.getStoreId());
                    }
                });
                return convertView;
            }
        });
        lvPtr.setAdapter(adapter);
        lvPtr.setEmptyView(tvEmpty);
        lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                search(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                search(false);
            }
        });

    }

    /**
     * Unlike the favorite-orders screen, the cursor moves before the request is sent. Failure
     * paths must therefore call prevPage to undo the move.
     */
    private void search(final boolean isClear) {
        if (isClear) {
            page.firstPage();
        } else {
            page.nextPage();
        }
        showProgress("Loading data");
        addOperation(meService.getFavoriteStores(
                Profile.getInstance(this).getCacheLatLng(),
                SessionManager.getInstance(this).getZipcode(), page.getPageNo(),
                15, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            Response response = Response.parse(result);
                            // Assumed true until the response shows an empty page or the last
                            // page.
                            boolean hasMore = true;
                            if (response.isSuccess()) {
                                List<StoreVO> events = StoreVO.parseAll(response);
                                if (events.isEmpty()) {
                                    hasMore = false;
                                    // On page one, the empty view already shows the description,
                                    // so the toast appears only when a later page comes back
                                    // empty.
                                    if (1 < page.getPageNo()) {
                                        toast(response.getRespDesc());
                                    }
                                    tvEmpty.setText(response.getRespDesc());
                                } else {
                                    int current = response.getCurrentPage();
                                    int totalPage = response.getTotalPage();
                                    // For example, current 2 of total 2 means the last page has
                                    // arrived and pull-up is turned off.
                                    if (current >= totalPage) {
                                        hasMore = false;
                                    }
                                }
                                // Runs even for an empty result. On a clearing load this empties
                                // the list, which lets the empty view appear.
                                updateList(isClear, events);
                            } else {
                                // Undoes the earlier cursor move. For example, a pull-up from page
                                // 2 moved the cursor to 3, and this returns it to 2.
                                page.prevPage();
                                toast(response.getRespDesc());
                            }

                            refreshCompleted(hasMore);
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        page.prevPage();
                        App.toastNetworkError();
                        // Passes isClear as hasMore. After a failed pull-down both directions stay
                        // enabled, and after a failed pull-up only pull-down remains.
                        refreshCompleted(isClear);
                    }
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void updateList(boolean isClear, List<StoreVO> results) {
        if (isClear) {
            // The existing entries are emptied before the new results are set.
            page.getEntries().clear();
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshCompleted(boolean hasMore) {
        // Checks for null first, since this is reached from network callbacks.
        if (lvPtr != null) {
            lvPtr.onRefreshComplete();
            lvPtr.setMode(hasMore ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Takes the caller's context, unlike the other screens here, which use the current activity.
     */
    public static Intent createIntent(Context cotext) {
        Intent intent = new Intent(cotext, FavoriteStoresActivity.class);
        return intent;
    }

}
