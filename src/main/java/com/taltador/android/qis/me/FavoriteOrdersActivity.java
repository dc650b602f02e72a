/*
 * Lists the user's saved favorite orders in pages and opens one in FavOrderDetailActivity when
 * tapped. In edit mode, a row can be deleted after a confirmation dialog. initView creates the
 * page, binds the adapter and loads page one. Pull-down reloads from the start and pull-up asks
 * for the next page, and the page cursor moves only after a successful response. The action-bar
 * home button toggles isEdit and redraws the rows so the delete icons appear or hide.
 */
package com.taltador.android.qis.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.app.ServerConfig;
import com.taltador.android.qis.desktop.R;
import com.taltador.android.qis.service.MeService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.FavoriteOrderVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qis.widget.sweetdialog.SweetAlertDialog;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class FavoriteOrdersActivity extends AppActivity {
    private MeService meService = RESTfulClient.getInstance()
            .getClientProxy(MeService.class);
    /**
     * Created in initView before bindNewsAdapter, since the adapter is built over this page's
     * entry list.
     */
    private Page<FavoriteOrderVO> page;
    private SimpleListAdapter<FavoriteOrderVO> adapter;
    private PullToRefreshListView lvPtr;
    private TextView tvEmpty;
    /**
     * Read by every row as it is drawn. The list must be redrawn after toggling for the delete
     * icons to change.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_orders);
        // The action bar is wired before the adapter exists. This is harmless because its listener
        // only touches the adapter when tapped.
        initActionBar();
        initView();
    }

    private void initView() {
        lvPtr = (PullToRefreshListView) findViewById(R.id.lvPtr);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        page = new Page<FavoriteOrderVO>();
        bindNewsAdapter();
        loadData(true);
    }

    /**
     * With isFirst, the cursor resets to page one. Otherwise the next page number is requested
     * without moving the cursor yet.
     */
    public void loadData(final boolean isFirst) {
        if (isFirst) {
            page.firstPage();
        }
        // For example, with the cursor on page 2, a pull-up requests page 3. The cursor only moves
        // to 3 in the success branch, so a failed request retries page 3 on the next pull-up.
        final int pageNo = isFirst ? page.getPageNo() : page.getPageNo() + 1;
        showWaitingProgress();
        addOperation(
            meService.getFavoriteOrders(
                    pageNo, page.getPageSize(), new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response resp = Response.parse(result);
                    if (resp.isSuccess()) {
                        // The cursor advances only once the server has answered successfully,
                        // keeping it in step with what is actually loaded.
                        if (!isFirst)
                            page.nextPage();
                        List<FavoriteOrderVO> entries = FavoriteOrderVO.parseList(resp);
                        // A null or empty result keeps the current entries and shows the server's
                        // description in the empty view.
                        if (entries != null && entries.size() > 0) {
                            if (isFirst)
                                page.setEntries(entries);
                            else
                                page.addAllEntries(entries);
                        } else {
                            tvEmpty.setText(resp.getRespDesc());
                        }
                        adapter.notifyDataSetChanged();
                        lvPtr.onRefreshComplete();
                        int totalPage = resp.getTotalPage();
                        int current = resp.getCurrentPage();
                        // Turns off pull-up once the last page has arrived. For example, current 3
                        // of total 3 leaves only pull-down, while 2 of 3 allows both directions.
                        lvPtr.setMode(current >= totalPage ?
                                PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                    } else {
                        toast(resp.getRespDesc());
                        lvPtr.onRefreshComplete();
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                App.toastNetworkError();
                lvPtr.onRefreshComplete();
            }
        }));
    }

    private void bindNewsAdapter() {
        adapter = new SimpleListAdapter<FavoriteOrderVO>(page.getEntries(), new ListViewCreator<FavoriteOrderVO>() {
            @Override
            public View createView(final FavoriteOrderVO entry, View convertView, final int position) {
                // Inflates a new row on every call instead of reusing convertView. Each row
                // therefore gets fresh listeners bound to its own entry and position.
                View view = getLayoutInflater().inflate(R.layout.adapter_favorite_orders, null);
                TextView tvName = (TextView) view.findViewById(R.id.tvName);
                TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
                TextView tvStoreName = (TextView) view.findViewById(R.id.tvStoreName);
                ImageView ivDel = (ImageView) view.findViewById(R.id.ivDel);
                // Store type 1 hides the store name on every row. Any other value shows the
                // entry's store name.
                if (ServerConfig.STORE_TYPE == 1) {
                    tvStoreName.setVisibility(View.GONE);
                } else {
                    tvStoreName.setVisibility(View.VISIBLE);
                    tvStoreName.setText(entry.getStoreName());
                }

                if (isEdit) {
                    ivDel.setVisibility(View.VISIBLE);
                    ivDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new SweetAlertDialog(FavoriteOrdersActivity.this)
                                    .setTitleText(getString(R.string.dialogDeleteOrderTitle))
                                    .setContentText(getString(R.string.dialogDeleteOrderMsg))
                                    .setCancelText("No").showCancelButton(true).
                                    setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            // Deletes using the position captured when this row
                                            // was drawn, together with the entry's favorite id.
                                            delete(position, entry.getFavoriteId());
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    ivDel.setVisibility(View.GONE);
                }
                tvName.setText(entry.getName());
                tvTime.setText(entry.getDisplayTime());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent it = FavOrderDetailActivity.createIntent(entry.getFavoriteId(), entry.getName());
                        startActivity(it);
                    }
                });
                return view;

            }
        });
        lvPtr.setEmptyView(tvEmpty);
        lvPtr.setAdapter(adapter);
        // The two-way listener separates pull-down, which reloads page one, from pull-up, which
        // appends the next page.
        lvPtr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadData(false);
            }
        });
    }

    /**
     * Asks the server to delete the favorite first, and removes the row locally only after a
     * successful reply.
     */
    private void delete(final int position, String favoriteId) {
        showWaitingProgress();
        addOperation(
            meService.delFavoriteOrder(
                    favoriteId, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response res = Response.parse(result);
                    if (res.isSuccess()) {
                        // Removes by the index captured at draw time, so the list must not have
                        // changed between drawing the row and this reply.
                        page.getEntries().remove(position);
                        adapter.notifyDataSetChanged();
                    } else {
                        toast(res.getRespDesc());
                    }
                }
            }

            @Override
            public void error(Exception ex, Object id) {
                closeProgress();
                // A network failure leaves the row in place and shows the network-unavailable
                // message.
                App.toastNetworkNotAvailable();
            }
        }));
    }

    private void initActionBar() {
        setBarHomeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips edit mode, swaps the bar text between Cancel and Edit, and redraws the
                // rows so each one rereads isEdit.
                isEdit = !isEdit;
                setRightBarText(isEdit ?
                        R.string.btnCancel : R.string.btnEdit);
                adapter.notifyDataSetChanged();
            }
        });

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

    /**
     * Uses the current foreground activity as the context, so no caller context is needed.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), FavoriteOrdersActivity.class);
        return intent;
    }
}
