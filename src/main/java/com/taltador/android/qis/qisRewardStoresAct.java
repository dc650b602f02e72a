/*
 * Lists stores page by page from a keyword search and returns the store the user taps to the
 * calling activity. search fetches a page into the shared Page object, updateList merges the
 * results into the list the adapter draws, and refreshCompleted stops the pull indicator and
 * enables pull-up only while more pages remain. Pull-down, the search button and the keyboard
 * search action restart from page 1 with the current text; pull-up asks for the next page with the
 * stored keyword. The search field starts as TYPE_NULL, so the keyboard stays closed until the
 * field is tapped, and it shows a clear icon while it holds text.
 */
package com.taltador.android.qis;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltador.android.qis.app.App;
import com.taltador.android.qis.app.AppActivity;
import com.taltador.android.qis.rewards.R;
import com.taltador.android.qis.service.RewardsService;
import com.taltador.android.qis.utils.ResourceImageUtil;
import com.taltador.android.qis.utils.SsoCheckUtil;
import com.taltador.android.qis.vo.Response;
import com.taltador.android.qis.vo.StoreVO;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshBase;
import com.taltador.android.qis.widget.pulltorefresh.PullToRefreshListView;
import com.taltador.android.ui.adapter.ListViewCreator;
import com.taltador.android.ui.adapter.Page;
import com.taltador.android.ui.adapter.SimpleListAdapter;
import com.taltador.android.utils.restful.RESTfulClient;
import com.taltador.android.utils.thread.AsyncCallback;

import java.util.List;

/**
 * 类功能描述: 显示所有参与过reward的店的列表页
 * <p/>
 */
public class qisRewardStoresAct extends AppActivity {

    /**
     * Result extra key under which a tapped row returns its StoreVO with RESULT_OK.
     */
    public static final String DATA_STORE = "data_store";

    private PullToRefreshListView lvStores;
    /**
     * Built over page.getEntries(); updateList changes those entries and then notifies the
     * adapter.
     */
    private SimpleListAdapter<StoreVO> adapter;
    private TextView tvEmpty;

    private EditText etSearch;
    /**
     * Clear icon drawn at the right end of etSearch while it has text; the touch handler uses its
     * intrinsic width to find the tap zone.
     */
    private Drawable icoClose;
    /**
     * Keyword sent with every page request; it is replaced only when a search restarts from page
     * 1.
     */
    private String mKeyword;

    /**
     * Holds the current page number and the loaded entries; search moves it before each request,
     * and the failure paths step it back.
     */
    private Page<StoreVO> page = new Page<StoreVO>();

    private RewardsService rewardsService = RESTfulClient
            .getInstance().getClientProxy(RewardsService.class);

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reward_stores);

        initActionBar();
        initView();
        initAdapter();
        initSearchButton();
        // The first page is requested as soon as the screen opens, with whatever text the field
        // holds.
        search(true);

        // The real input type is saved in the cacheInputType field before it is replaced with
        // TYPE_NULL, so the click listener can restore it when the user taps the field.
        cacheInputType = etSearch.getInputType();
        etSearch.setInputType(InputType.TYPE_NULL);
    }

    private void initView() {
        lvStores = (PullToRefreshListView) findViewById(R.id.lvStores);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        etSearch = (EditText) findViewById(R.id.etSearch);
        icoClose = ResourceImageUtil.getFromResource(getResources(), R.drawable.img_clear);
    }

    private void initAdapter() {
        adapter = new SimpleListAdapter<StoreVO>(
                page.getEntries(), new ListViewCreator<StoreVO>() {

            @Override
            public View createView(final StoreVO entry, View convertView,
                                   int position) {
                // Rows are recycled: only a null convertView is inflated, and the child lookups
                // and click listener are redone on every bind, so a reused row reports its current
                // entry.
                if (convertView == null) {
                    convertView = App.getLayoutInflater()
                            .inflate(R.layout.adapter_reward_store_item, null);
                }

                TextView tvStoreName = (TextView) convertView
                        .findViewById(R.id.tvStoreName);
                TextView tvDetailAddress = (TextView) convertView
                        .findViewById(R.id.tvDetailAddress);
                TextView tvDistance = (TextView) convertView
                        .findViewById(R.id.tvDistance);

                tvStoreName.setText(entry.getName());

                // The address line is formatted by the tvStoreAddress string from the address,
                // city, state and zip code, in that order.
                tvDetailAddress.setText(getString(R.string.tvStoreAddress,
                        entry.getAddress(),
                        entry.getCity(), entry.getState(),
                        entry.getZipcode()));

                tvDistance.setText(entry.getDistance());

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tapped row ends the screen with RESULT_OK and the entry under
                        // DATA_STORE; the back path sets RESULT_CANCELED instead.
                        Intent data = new Intent();
                        data.putExtra(DATA_STORE, entry);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });

                return convertView;
            }
        });

        lvStores.setAdapter(adapter);
        lvStores.setEmptyView(tvEmpty);
        lvStores
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        search(true);
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        search(false);
                    }
                });

        findViewById(R.id.btnSearch).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        search(true);
                    }
                });
    }

    private void initSearchButton() {
        // 提供搜索栏清除小图标的点击功能
        final int padding = etSearch.getPaddingLeft();
        // The left padding is used as the inset from the right edge when the handler locates the
        // clear icon.
        etSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A tap hits the icon when it lands within the last padding plus icon
                        // width of the view; for example, width 600, padding 20 and icon 40 give x
                        // of 540 or more. It only acts when there is text to clear.
                        if (icoClose != null
                                && x >= (v.getWidth() - padding - icoClose
                                .getIntrinsicWidth())
                                && !TextUtils.isEmpty(etSearch.getText())) {
                            etSearch.setText("");

                            // 关闭输入法弹出
                            int cacheInputType = etSearch.getInputType();
                            // The local cacheInputType shadows the field of the same name.
                            // Forwarding the event while TYPE_NULL is set lets the view handle the
                            // touch without opening the keyboard, and the type is restored right
                            // after.
                            etSearch.setInputType(InputType.TYPE_NULL);
                            etSearch.onTouchEvent(event); // Call native handler
                            etSearch.setInputType(cacheInputType); // Restore input type

                            // Returning true keeps the view from handling this touch a second
                            // time, since it was already forwarded above.
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the search action starts a reload; returning false leaves the default
                // editor handling in place.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    search(true);
                }
                return false;
            }
        });
        etSearch.addTextChangedListener(twClearSearch);

        // 点击时恢复输入类型并弹出软键盘
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the field is still TYPE_NULL restores the cached type, focuses the
                // field and asks for the soft keyboard.
                if (etSearch.getInputType() == InputType.TYPE_NULL) {
                    etSearch.setInputType(cacheInputType);
                    etSearch.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etSearch, 0);
                }
            }
        });
    }

    /**
     * Input type saved in onCreate before the field is switched to TYPE_NULL, and read when a tap
     * turns typing back on.
     */
    private int cacheInputType;

    /**
     * isClear true restarts at page 1 and replaces the list; false requests the next page and
     * appends to it.
     */
    private void search(boolean isClear) {
        hideKeyboard();

        if (isClear) {
            page.firstPage();
        } else {
            page.nextPage();
        }

        // The keyword is read when page 1 is requested, so a pull-up keeps the same query.
        if (isClear) {
            mKeyword = etSearch.getText().toString();
        }
        showProgress("Loading data");
        // Pages are requested 15 rows at a time.
        addOperation(rewardsService.getRewardStores(mKeyword,
                page.getPageNo(), 15, new AsyncCallback() {

            @Override
            public void success(Object result, Object id) {
                closeProgress();
                if (!SsoCheckUtil.isLoginOtherPhone(result)) {
                    Response response = Response.parse(result);
                    // hasMore starts true and is cleared by an empty page, or when the reported
                    // current page reaches the total, for example current 3 of total 3.
                    boolean hasMore = true;
                    if (response.isSuccess()) {
                        List<StoreVO> events = StoreVO
                                .parseAll(response);
                        if (events.isEmpty()) {
                            hasMore = false;
                            // On page 1 an empty result shows only in the empty view; on later
                            // pages the server's message is also shown as a toast.
                            if (1 < page.getPageNo()) {
                                toast(response.getRespDesc());
                            }

                            tvEmpty.setText(response.getRespDesc());
                        } else {
                            int current = response
                                    .getCurrentPage();
                            int totalPage = response.getTotalPage();
                            if (current >= totalPage) {
                                hasMore = false;
                            }

                        }
                        updateList(isClear, events);
                    } else {
                        // An unsuccessful reply steps the page back, so the next pull-up requests
                        // the same page number again.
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

                // isClear is passed as the more-pages flag, so a failed reload leaves pull-up
                // enabled and a failed pull-up turns it off.
                refreshCompleted(isClear);
            }
        }));
    }

    private void updateList(boolean isClear, List<StoreVO> results) {
        if (isClear) {
            // A fresh search empties the existing entries before handing the new results to the
            // page, while a pull-up appends to them.
            page.getEntries().clear();
            page.setEntries(results);
        } else {
            page.addAllEntries(results);
        }
        adapter.notifyDataSetChanged();
    }

    private void refreshCompleted(boolean hasMore) {
        if (lvStores != null) {
            lvStores.onRefreshComplete();

            // BOTH allows pull-up for the next page; PULL_FROM_START turns it off once no more
            // pages are expected.
            lvStores
                    .setMode(hasMore ? PullToRefreshBase.Mode.BOTH
                            : PullToRefreshBase.Mode.PULL_FROM_START);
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
        // Back reports RESULT_CANCELED, so the caller receives no DATA_STORE extra.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * 搜索框监听--x删除功能
     */
    private TextWatcher twClearSearch = new TextWatcher() {

        // True while the clear icon is attached, so the icon is set once per stretch of non-empty
        // text rather than on every keystroke.
        private boolean isNull = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s)) {
                if (!isNull) {
                    etSearch.setCompoundDrawablesWithIntrinsicBounds(
                            null, null, icoClose, null);
                    isNull = true;
                }
            } else {
                etSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                        null);
                isNull = false;
            }
        }
    };

    public static Intent createIntent() {
        // The screen is launched against the activity App reports as current, with no extras; the
        // chosen store comes back under DATA_STORE.
        Intent intent = new Intent(App.getCurrentActivity(),
                qisRewardStoresAct.class);
        return intent;
    }
}
