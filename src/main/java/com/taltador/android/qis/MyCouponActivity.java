/*
 * Shows the user's coupons page by page in a pull-to-refresh list. Pulling down, or resuming the
 * screen, reloads from page one; pulling up requests the next page. Each service response either
 * replaces or extends the entries held in one shared Page, which the SimpleListAdapter renders as
 * rows with name, discount, validity dates and logo. Tapping a row opens that coupon's detail
 * screen. When a next-page request fails, the page counter is stepped back so the same page is
 * asked for again.
 */
package com.taltador.android.qis;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.coupon.R;
import com.taltador.android.qis.service.CouponService;
import com.taltador.android.qis.utils.ImageSize;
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
import com.taltador.utils.StringTools;

import java.util.List;

public class MyCouponActivity extends AppActivity {

    /**
     * Proxy for the coupon REST service, taken from the shared RESTfulClient.
     */
    private CouponService couponService = RESTfulClient.getInstance().getClientProxy(CouponService.class);
    private PullToRefreshListView lvCoupons;
    /**
     * Holds both the current page number and the loaded entries; the adapter is created on
     * page.getEntries().
     */
    private Page<CouponVO> page = new Page<>();
    private SimpleListAdapter<CouponVO> adapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon);
        initActionBar();
        initView();
        toastView();
    }

    private void initView() {
        lvCoupons = (PullToRefreshListView) findViewById(R.id.lvMyCoupon);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        adapter = new SimpleListAdapter<>(page.getEntries(), new ListViewCreator<CouponVO>() {
            @Override
            public View createView(final CouponVO entry,
                                   View convertView, int position) {
                // A recycled row is reused when the list supplies one, so every field below is set
                // on each call to overwrite the previous entry's values.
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
                // Validity is shown as " begin - end" with a leading space.
                tvExpireDate.setText(" " + entry.getValidBeginDate() + " - " + entry.getValidEndDate());

                // Entries without a logo URL show the no_image placeholder; all others load the
                // logo at 100 by 100.
                if (StringTools.isEmpty(entry.getLogoUrl())) {
                    ivCouponLogo.setImageResource(R.drawable.no_image);
                } else {
                    loadImageSimpleTarget(entry.getLogoUrl(), ivCouponLogo , new ImageSize(100 ,100));
                }
                // The listener is set again on each bind, so a recycled row opens the coupon it
                // now shows; "mycoupon" is passed along with the favorite id.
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

    private void toastView() {
    }

    /**
     * Resets to the first page and asks loadData to replace the list.
     */
    private void reload() {
        page.firstPage();
        loadData(true);
    }

    /**
     * Moves the page forward before loading, so the request carries the next number; loadData
     * steps it back if the request fails.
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
     * Requests 15 coupons for the current page number. When isClear is true, the results replace
     * the list; otherwise they are appended. Both callbacks close the progress dialog first.
     */
    private void loadData(final boolean isClear) {
        showProgress("Loading data");
        addOperation(couponService.myCouponList(page.getPageNo(), 15, new AsyncCallback() {
            @Override
            public void success(Object result, Object id) {
                closeProgress();
                // When SsoCheckUtil.isLoginOtherPhone matches the result, this returns at once
                // without touching the list or ending the refresh.
                if (SsoCheckUtil.isLoginOtherPhone(result)) {
                    return;
                }
                Response response = Response.parse(result);
                boolean hastMore = true;
                if (response.isSuccess()) {
                    List<CouponVO> events = CouponVO.parseAll(response);
                    // An empty page ends paging, and the server's description goes into the empty
                    // view, which shows only when the list has no rows.
                    if (events.isEmpty()) {
                        hastMore = false;
                        if (1 < page.getPageNo()) {
                            // no more results.
                        }
                        tvEmpty.setText(response.getRespDesc());
                    } else {
                        int current = response.getCurrentPage();
                        int totalPage = response.getTotalPage();
                        // The last page is reached when current >= total, for example page 3 of 3.
                        // The list then allows only pull-down; before that it allows both
                        // directions.
                        if (current >= totalPage) {
                            hastMore = false;
                        }
                        lvCoupons.setMode(current >= totalPage ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.BOTH);
                    }
                    // This also runs for an empty result, so a reload that returns nothing clears
                    // the old rows.
                    updateList(isClear, events);
                } else {
                    // Only a next-page request moved the counter forward, so only that case steps
                    // it back; for example, a failed page 2 returns the counter to 1.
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
     * A reload clears the current entries and swaps in the new results; a next page appends them.
     * Either way the adapter is then notified to redraw.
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

    private void refreshCompleted(boolean hasMore) {
        // Ends the pull-to-refresh animation on the list.
        lvCoupons.onRefreshComplete();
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
        getParent().finish();
    }
}
