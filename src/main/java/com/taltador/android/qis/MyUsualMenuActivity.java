/*
 * Shows the user's saved usual orders in a pull-to-refresh list, loaded page by page from
 * MenuService. Each row opens its detail screen, or in edit mode can be deleted. The Page object
 * holds both the current page number and the entries the adapter draws. Callers move the page
 * counter before each request, and loadData moves it back when a later page fails. The action
 * bar's home button toggles edit mode, and a successful delete leaves edit mode and reloads from
 * the first page.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.orderUtils.OrderNavigator;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.UsualVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.ArrayList;

public class MyUsualMenuActivity extends AppActivity {

    private PullToRefreshListView lsvOrderList;
    private TextView tvEmpty;
    private Page<UsualVO> page = new Page<>();
    private SimpleListAdapter<UsualVO> adapter;
    private MenuService service = RESTfulClient.getInstance().getClientProxy(MenuService.class);
    /**
     * Read by createView on every bind. A change only shows on screen after notifyDataSetChanged
     * rebinds the rows.
     */
    private boolean isEditState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myusual_menu);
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
        setBarHomeText("Edit");
        setBarHomeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips edit mode and redraws the list so that each row's delete icon is shown or
                // hidden to match.
                if(isEditState==false){
                    isEditState = true;
                }else {
                    isEditState = false;
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void backKeyCallBack() {
        finish();
    }

    private void initView() {
        lsvOrderList = (PullToRefreshListView) findViewById(R.id.lsvMyusualMenuList);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
    }

    private void reload() {
        page.firstPage();
        loadData(true);
    }

    /**
     * Advances the page counter before requesting, so loadData(false) appends the next page.
     * loadData rolls the counter back if that page cannot be loaded.
     */
    private void refreshHistoryDate() {
        page.nextPage();
        loadData(false);
    }

    private void initAdapter() {
        adapter =
                new SimpleListAdapter<UsualVO>(page.getEntries(),
                        new ListViewCreator<UsualVO>() {
                            @Override
                            public View createView(final UsualVO entry, View convertView, int position) {
                                // Rows are recycled, so every view reaching this point, new or
                                // reused, gets its texts, icon visibility and click listeners
                                // rebound to the current entry. Skipping any of these would leave
                                // a recycled row showing or acting on an earlier entry.
                                if (convertView == null) {
                                    convertView = App.getLayoutInflater().inflate(
                                            R.layout.adapter_my_usual_menu, null);
                                }
                                ImageView imgDetel = (ImageView) convertView.findViewById(R.id.imgMyUsualDetel);
                                TextView txtName = (TextView) convertView.findViewById(R.id.txtMyUsualMenuName);
                                TextView txtTime = (TextView) convertView.findViewById(R.id.txtMyusualMenuTime);
                                TextView txtStore = (TextView) convertView.findViewById(R.id.txtMyUsualMenustore);
                                txtName.setText(entry.getName());
                                txtTime.setText(entry.getDisplayTime());
                                txtStore.setText(entry.getStoreName());

                                if(isEditState){
                                    imgDetel.setVisibility(View.VISIBLE);
                                }else {
                                    imgDetel.setVisibility(View.GONE);
                                }

                                // Deletes by usualId with no confirmation step; the icon can only
                                // be tapped while edit mode makes it visible.
                                imgDetel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        delete(entry.getUsualId());
                                    }
                                });

                                convertView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        OrderNavigator.goToMyUsualMenuDetailActivity(entry.getUsualId());
                                    }
                                });

                                return convertView;
                            }
                        });
        lsvOrderList.setAdapter(adapter);
        lsvOrderList.setEmptyView(tvEmpty);
        // Pulling down fetches the next page and appends it, while pulling up reloads from the
        // first page and replaces the list.
        lsvOrderList.setOnRefreshListener(
                new PullToRefreshBase.OnRefreshListener2() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                        refreshHistoryDate();
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                        reload();
                    }
                });
    }

    /**
     * isFirst decides how results are merged (replace or append) and whether a failure must undo
     * the page advance made by refreshHistoryDate.
     */
    private void loadData(final boolean isFirst) {
        showProgress("Loading");

        addOperation(
                service.getFavoriteOrder(page.getPageNo(), page.getPageSize(), new AsyncCallback() {
                    public void success(Object result, Object id) {
                        closeProgress();
                        // The refresh indicator is stopped before the login check, so it stops
                        // even when the rest of the result is skipped.
                        lsvOrderList.onRefreshComplete();
                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            Response response = Response.parse(result);

                            if (response.isSuccess()) {
                                ArrayList<UsualVO> arr = UsualVO.parseVo(response);

                                // An empty later page leaves the existing entries in place. An
                                // empty first page clears them, so the empty view shows, with its
                                // text set to the server's description.
                                if (!arr.isEmpty()) {
                                    if (isFirst)
                                        page.setEntries(arr);
                                    else
                                        page.addAllEntries(arr);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    if (isFirst)
                                        page.getEntries().clear();
                                    adapter.notifyDataSetChanged();
                                    tvEmpty.setText(response.getRespDesc());
                                }
                            } else {
                                // Example: on page N, a pull advances the counter to N+1. If the
                                // server rejects that request, prevPage returns the counter to N,
                                // so the next pull asks for N+1 again instead of skipping it.
                                if (!isFirst)
                                    page.prevPage();
                                toast(response.getRespDesc());
                            }
                        }
                    }

                    public void error(Exception ex, Object id) {
                        closeProgress();
                        // Network errors undo the page advance in the same way as rejected
                        // responses.
                        if (!isFirst)
                            page.prevPage();
                        lsvOrderList.onRefreshComplete();
                        App.toastNetworkError();
                    }
                }));
    }

    private void delete(String id){
        showProgress("Loading");
        addOperation(
                service.detelMyUsual(id, new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        Response  response = Response.parse(result);
                        closeProgress();
                        if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                            if(response.isSuccess()){
                                toast(response.getRespDesc());
                                // A successful delete ends edit mode and reloads from the first
                                // page. The entries are replaced with fresh server data, so the
                                // deleted row disappears without any change to the local list.
                                isEditState = false;
                                reload();
                            }else {
                                toast(response.getRespDesc());
                            }
                        }
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        App.toastNetworkError();
                    }
                })
        );
    }

    /**
     * The intent is built against App.getCurrentActivity() rather than a context passed in by the
     * caller, and carries no extras.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), MyUsualMenuActivity.class);
        return intent;
    }
}
