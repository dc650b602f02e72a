/*
 * Shows the signed-in user's past orders as a paged, pull-to-refresh list. Each row also holds a
 * nested list of that order's line items, and tapping either one opens OrderDetailsActivity.
 * onCreate binds the views and builds the adapter before calling reload, because the adapter and
 * the refresh listeners need the bound list view. Pulling down calls reload and pulling up calls
 * refreshHistoryDate; both move the shared page number and then call loadData. The loadData
 * callback replaces or appends entries in that page, sets whether pull-up is offered, and steps
 * the page number back when a later page fails to load.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.order.R;
import com.taltador.android.qis.service.MenuService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.utils.StringUtil;
import com.taltador.android.qis.vo.ODetails;
import com.taltador.android.qis.vo.OrderHistoryVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;
import com.taltador.android.view.MeasuredListView;

import java.util.ArrayList;

public class OrderHistoryActivity extends AppActivity {

    public static final int FROM_CHECKOUT = 2;

    /**
     * Shared paging state: loadData reads its page number and size for each request, and the outer
     * list adapter is built over its entry list.
     */
    private Page<OrderHistoryVO> page = new Page<OrderHistoryVO>();
    /**
     * REST proxy for the order-list request; each call's returned operation is handed to
     * addOperation in loadData.
     */
    private MenuService meService = RESTfulClient.getInstance().getClientProxy(MenuService.class);
    private PullToRefreshListView lsvOrderList;
    private SimpleListAdapter<OrderHistoryVO> adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before initAdapter runs, since that method binds the adapter, empty
        // view and refresh listener to lsvOrderList and tvEmpty.
        setContentView(R.layout.activity_order_history);
        initActionBar();
        initView();
        initAdapter();
        // The first page is requested at once, so the list fills without any pull from the user.
        reload();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initActionBar() {

        // The action-bar back button goes through the same callback as the hardware back key, so
        // both simply finish the screen.
        this.setBarBackOnClickListener(new View.OnClickListener() {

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
        lsvOrderList = (PullToRefreshListView) findViewById(R.id.lvPtr);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
    }

    /**
     * Adapter for one order's line items in the nested MeasuredListView of a history row; a new
     * instance is made each time that row is bound, so it always reflects the current entry's
     * details.
     */
    public class EmbedAdapter extends BaseAdapter {
        private LayoutInflater myInflater = null;
        private ArrayList<ODetails> arrDetails;
        
        public EmbedAdapter(ArrayList<ODetails> arr) {
            arrDetails = arr;
            myInflater = (LayoutInflater) OrderHistoryActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
        	return arrDetails.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // On fresh inflation the child views are looked up once and stored as the row's tag. A
            // recycled convertView reuses the holder from its tag, so this new holder is only kept
            // when the row is inflated.
            ViewHolder holder = new ViewHolder();

            if (convertView == null) {
                convertView = myInflater.inflate(
                        R.layout.adapter_order_history_detail_item, null);
                holder.tvFoodName = (TextView) convertView
                        .findViewById(R.id.tvFoodName);
                holder.tvFoodContent = (TextView) convertView
                        .findViewById(R.id.tvFoodContent);
                holder.tvFoodPrice = (TextView) convertView
                        .findViewById(R.id.tvFoodPrice);
                holder.tvFoodCount = (TextView) convertView
                        .findViewById(R.id.tvFoodCount);
                holder.vDiv = convertView.findViewById(R.id.vDiv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ODetails odetails = arrDetails.get(position);

            holder.tvFoodName.setText(odetails.getName());
            // The addition-info line collapses when empty. It is shown again explicitly otherwise,
            // because a recycled row may have been hidden by an earlier item.
            if (StringUtil.isEmpty(odetails.getAdditionInfo())) {
            	holder.tvFoodContent.setVisibility(View.GONE);
            } else {
            	holder.tvFoodContent.setVisibility(View.VISIBLE);
            	holder.tvFoodContent.setText(odetails.getAdditionInfo());
            }
            holder.tvFoodPrice.setText(odetails.getDisplayPrice());
            holder.tvFoodCount.setText(odetails.getQuantity());
            
            // No divider below the last item
            if (position == getCount() - 1)
            	holder.vDiv.setVisibility(View.GONE);
            else
            	holder.vDiv.setVisibility(View.VISIBLE);

            return convertView;
        }

        class ViewHolder {
            private TextView tvFoodName;
            private TextView tvFoodContent;
            private TextView tvFoodPrice;
            private TextView tvFoodCount;
            private View vDiv;
        }
    }
    
    private void initAdapter() {
        // Each outer row binds one OrderHistoryVO: its time, payment, a status-dependent icon and
        // the nested detail list.
        adapter = new SimpleListAdapter<OrderHistoryVO>(page.getEntries(),
                new ListViewCreator<OrderHistoryVO>() {

                    @Override
                    public View createView(final OrderHistoryVO entry,
                            View convertView, int position) {

                        // Only a null convertView is inflated; the child views are looked up again
                        // on every bind, including recycled rows.
                        if (convertView == null) {
                            convertView = App.getLayoutInflater().inflate(
                                    R.layout.adapter_order_history, null);
                        }

                        ImageView imgPay = (ImageView)convertView.findViewById(R.id.imvOrderHistorypay);
                        TextView txtTime = (TextView)convertView.findViewById(R.id.txtOrderHistoryTime);                        
                        TextView txtPrice = (TextView)convertView.findViewById(R.id.txtOrderHistoryPrice);
                        txtTime.setText(entry.getDisplayTime());
                        txtPrice.setText(entry.getDisplayPayment());
                        // Only status "3" shows the imvOrderHistorypay icon. Every other value
                        // hides it, which also resets a recycled row.
                        if (entry.getStatus().equals("3")) {
                        	imgPay.setVisibility(View.VISIBLE);
                    	} else {
                    		imgPay.setVisibility(View.GONE);
                    	}

                        
                        MeasuredListView lsvDetails = (MeasuredListView)convertView.findViewById(R.id.lsvOrderHistroyDetails);
                        
                        EmbedAdapter adapter = new EmbedAdapter(entry.getArrDetails());
                        lsvDetails.setAdapter(adapter);
                        
                        // Both the nested items and the whole row open the details of the same
                        // order. entry is final, so each listener captures the order of the row it
                        // was bound with.
                        lsvDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							startActivity(OrderDetailsActivity
	                                .createIntent(entry.getOrderId()));
						}
                        });
                        convertView.setOnClickListener(new View.OnClickListener() {
                            
                            @Override
                            public void onClick(View v) {
                                startActivity(OrderDetailsActivity
                                        .createIntent(entry.getOrderId()));
                            }
                        });
                        
                        return convertView;
                    }
                });

        lsvOrderList.setAdapter(adapter);
        lsvOrderList.setEmptyView(tvEmpty);
        // Pull-down restarts from the first page and replaces the list; pull-up requests the next
        // page and appends to it.
        lsvOrderList
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        reload();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        refreshHistoryDate();
                    }
                });
    }

    /**
     * Resets the page to the first one and loads with isFirst true, so the results replace
     * whatever is listed.
     */
    private void reload() {
        page.firstPage();
        loadData(true);
    }

    /**
     * The page number is advanced before the request. If the request fails, the callback calls
     * prevPage so the next pull-up asks for the same page again.
     */
    private void refreshHistoryDate() {
        page.nextPage();
        loadData(false);
    }

    private void loadData(final boolean isFirst) {
        showProgress("Loading");
        // Page number and size are read at call time, so they reflect the firstPage or nextPage
        // call just made.
        addOperation(meService.getOrderList(page.getPageNo(),page.getPageSize(),new AsyncCallback() {

                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        // When the login check reports the account is active elsewhere, the
                        // callback returns before parsing, leaving the entries and page number as
                        // they were.
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }
                        Response response = Response.parse(result);
                        if (response.isSuccess()) {
                            ArrayList<OrderHistoryVO> arr = OrderHistoryVO
                                    .parseVo(response);
                            boolean isMore = true;
                            // An empty result keeps the loaded entries and puts the server's
                            // description into the empty view, which appears only while the list
                            // has no entries.
                            if (!arr.isEmpty()) {
                                if (isFirst) {
                                    page.setEntries(arr);
                                } else {
                                    page.addAllEntries(arr);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                tvEmpty.setText(response.getRespDesc());
                            }
                            // Pull-up is offered only while the server's current page is below its
                            // total. For example, page 2 of 3 keeps Mode.BOTH, while page 3 of 3
                            // switches to PULL_FROM_START.
                            int totalPage = response.getTotalPage();
                            int current = response.getCurrentPage();
                            if (current >= totalPage) {
                                isMore = false;
                            }
                            lsvOrderList.onRefreshComplete();
                            lsvOrderList
                                    .setMode(isMore ? PullToRefreshBase.Mode.BOTH
                                            : PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            // On a failed response, only a later page is rolled back. The first
                            // page stays at its reset value.
                            if (!isFirst) {
                                page.prevPage();
                            }
                            lsvOrderList.onRefreshComplete();
                            toast(response.getRespDesc());
                        }
                        
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        // Network errors undo the page advance in the same way before the refresh
                        // indicator is stopped.
                        if (!isFirst) {
                            page.prevPage();
                        }
                        lsvOrderList.onRefreshComplete();
                        App.toastNetworkError();
                    }
                }));
    }

    /**
     * Builds an intent with the current activity as context; no extras are needed because the list
     * is fetched from the server.
     */
    public static Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(),
                OrderHistoryActivity.class);
        return intent;
    }

}
