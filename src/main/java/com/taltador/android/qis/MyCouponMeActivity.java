/*
 * Shows the user's coupons in a pull-to-refresh list that loads 15 at a time. Resuming or pulling
 * down reloads from page one and replaces the entries; pulling up advances the page and appends.
 * Each response is checked with SsoCheckUtil, parsed into CouponVO rows that the adapter draws
 * from the shared Page, and then the refresh state ends. Tapping a row opens the coupon detail
 * screen. The screen is launched on its own through createIntent, and back simply finishes it.
 */
package com.taltador.android.qis;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.CouponVO;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.qiscoupon.CouponNavigator;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

public class MyCouponMeActivity extends AppActivity {

    /**
     * Proxy for the coupon REST service, taken from the shared RESTfulClient.
     */
    private CouponService couponService = RESTfulClient.getInstance().getClientProxy(
            CouponService.class);
    private PullToRefreshListView lvCoupons;
    /**
     * Holds the page number used by requests and the entries the adapter draws; the adapter is
     * created on page.getEntries().
     */
    private Page<CouponVO> page = new Page<>();
    private SimpleListAdapter<CouponVO> adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon_me);
        initActionBar();
        initView();
    }

    private void initView() {
        lvCoupons = (PullToRefreshListView) findViewById(R.id.lvMyCoupon);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        adapter = new SimpleListAdapter<>(page.getEntries(), new ListViewCreator<CouponVO>() {
            @Override
            public View createView(final CouponVO entry, View convertView, int position) {
                // Recycled rows are reused, so each field is written on every bind to replace the
                // previous entry's text, image and listener.
                if (convertView == null) {
                    convertView = App.getLayoutInflater().inflate(R.layout.adapter_coupon_item,
                            null);
                }
                ImageView ivCouponLogo = (ImageView) convertView.findViewById(R.id.ivCouponLogo);
                TextView tvCouponName = (TextView) convertView.findViewById(R.id.tvCouponName);
                TextView tvDiscountInfo = (TextView) convertView.findViewById(R.id.tvDiscountInfo);
                TextView tvExpireDate = (TextView) convertView.findViewById(R.id.tvExpireDate);

                tvCouponName.setText(entry.getName());
                tvDiscountInfo.setText(entry.getDiscountInfo());

                // The validity line comes from the tvOfferValidValue string resource, with the
                // begin and end dates as its two format arguments, after a leading space.
                tvExpireDate.setText(" " + getString(R.string.tvOfferValidValue, entry.getValidBeginDate(), entry.getValidEndDate()));
                // The logo URL is passed to loadImage as it is, with no empty check in this
                // method.
                loadImage(entry.getLogoUrl(), ivCouponLogo);
                // Opens the detail screen for the coupon bound to this row, passing its favorite
                // id and the "mycoupon" tag.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CouponNavigator.goToCouponDetailActivity(entry.getFavoriteId(), "mycoupon");
                    }
                });
                return convertView;
            }
        });
        lvCoupons.setAdapter(adapter);
        lvCoupons.setEmptyView(tvEmpty);
        lvCoupons.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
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

    /**
     * Resets to page one and loads with clearing, so the results replace what is shown.
     */
    private void reload() {
        page.firstPage();
        loadData(true);
    }

    /**
     * Advances the page before loading, so the request asks for the next number; the callbacks
     * step back if it fails.
     */
    private void refreshHistoryDate() {
        page.nextPage();
        loadData(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }

    /**
     * Requests page.getPageNo() with a page size of 15. isClear picks between replacing and
     * appending, and it also decides whether a failure rolls the page counter back.
     */
    private void loadData(final boolean isClear) {
        showProgress("Loading data");
        addOperation(couponService.myCouponList(page.getPageNo(), 15,
                new AsyncCallback() {
                    @Override
                    public void success(Object result, Object id) {
                        closeProgress();
                        // When SsoCheckUtil.isLoginOtherPhone matches the result, this returns
                        // before parsing, leaving the list and the refresh state as they are.
                        if (SsoCheckUtil.isLoginOtherPhone(result)) {
                            return;
                        }
                        Response response = Response.parse(result);
                        boolean hastMore = true;
                        if (response.isSuccess()) {
                            List<CouponVO> events = CouponVO.parseAll(response);
                            // An empty result ends paging. Past page one it also toasts the
                            // server's description, for example after a pull-up to page 3 that
                            // returns nothing. The same text fills the empty view.
                            if (events.isEmpty()) {
                                hastMore = false;
                                if (1 < page.getPageNo()) {
                                    // no more results.
                                    toast(response.getRespDesc());
                                }
                                tvEmpty.setText(response.getRespDesc());
                            } else {
                                int current = response.getCurrentPage();
                                int totalPage = response.getTotalPage();
                                // No further pages once current >= total, for example current 2
                                // with total 2.
                                if (current >= totalPage) {
                                    hastMore = false;
                                }
                            }
                            // This also runs for an empty result, so a reload that returns nothing
                            // empties the list.
                            updateList(isClear, events);
                        } else {
                            // Only a next-page request advanced the counter, so only that case
                            // steps it back, letting the next pull-up ask for the same page again.
                            if (!isClear) {
                                page.prevPage();
                            }
                            toast(response.getRespDesc());
                        }
                        refreshCompleted(hastMore);
                    }

                    @Override
                    public void error(Exception ex, Object id) {
                        closeProgress();
                        if (!isClear) {
                            page.prevPage();
                        }
                        App.toastNetworkError();
                        refreshCompleted(isClear);
                    }
                }));
    }

    /**
     * A reload clears the current entries and then swaps in the results; a next page appends to
     * them. The adapter is notified afterwards so the list redraws.
     */
    private void updateList(boolean isClear, List<CouponVO> results) {
        if (isClear) {
            page.getEntries().clear();
        }
        if (isClear) {
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks for a null list view, so a call made before initView has bound it does nothing.
     */
    private void refreshCompleted(boolean hasMore) {
        if (null != lvCoupons) {
            lvCoupons.onRefreshComplete();
        }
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

    /**
     * Adds no extras, since the screen loads everything it shows from the coupon service.
     */
    public static final Intent createIntent() {
        Intent intent = new Intent(App.getCurrentActivity(), MyCouponMeActivity.class);
        return intent;
    }
}
